/*
 * Accepts exactly the five algorithm URIs in ALGORITHMS, whether built directly or read from an
 * element, and never takes parameters. The JCA name that URI maps to is resolved only when
 * getMessageDigest is called, and each call returns a new MessageDigest, so callers never share
 * digest state.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.XmldsigDOMStructure;

import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.spec.DigestMethodParameterSpec;

import org.w3c.dom.Node;

/**
 * A <code>DigestMethod</code>: SHA-1, SHA-224, SHA-256, SHA-384 or SHA-512.
 */
public class DigestMethodImpl extends XmldsigDOMStructure implements DigestMethod {

  /**
   * Maps each algorithm URI to its JCA MessageDigest name. The map is immutable, and a null key
   * given to containsKey throws NullPointerException.
   */
  private static final Map<String, String> ALGORITHMS = Map.of(DigestMethod.SHA1, "SHA-1", DigestMethod.SHA224,
      "SHA-224", DigestMethod.SHA256, "SHA-256", DigestMethod.SHA384, "SHA-384", DigestMethod.SHA512, "SHA-512");

  /**
   * Creates a digest method for the algorithm URI; it takes no parameters.
   */
  public DigestMethodImpl(String algorithm, DigestMethodParameterSpec params) throws NoSuchAlgorithmException,
      InvalidAlgorithmParameterException {
    // For example DigestMethod.SHA256 is accepted and later maps to "SHA-256", while any other URI
    // fails here.
    if (!ALGORITHMS.containsKey(algorithm))
      throw new NoSuchAlgorithmException("Unsupported digest algorithm: " + algorithm);
    if (params != null)
      throw new InvalidAlgorithmParameterException("Digest method " + algorithm + " takes no parameters.");
    algorithm_ = algorithm;
  }

  /**
   * Unmarshals a digest method from a <code>ds:DigestMethod</code> element.
   */
  public DigestMethodImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
    // Checked after unmarshal because only unmarshal reads the Algorithm attribute. A missing
    // attribute leaves algorithm_ null and is reported as "null".
    if (algorithm_ == null || !ALGORITHMS.containsKey(algorithm_))
      throw new MarshalException("Unsupported digest algorithm: " + algorithm_);
  }

  public String getLocalName() {
    return "DigestMethod";
  }

  public AlgorithmParameterSpec getParameterSpec() {
    return null;
  }

  /**
   * Returns a new message digest for this algorithm.
   */
  MessageDigest getMessageDigest() throws NoSuchAlgorithmException {
    // A new instance on every call; ReferenceImpl.calculateDigest uses it for one digest.
    return MessageDigest.getInstance(ALGORITHMS.get(algorithm_));
  }
}
