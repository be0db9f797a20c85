/*
 * Signs and verifies bytes for the RSA, DSA and HMAC algorithm URIs by mapping each URI to a JCA
 * algorithm name. HMAC methods use javax.crypto.Mac and may be truncated by an HMACParameterSpec,
 * which is read from and written to a ds:HMACOutputLength child. The other methods use
 * java.security.Signature with a private key to sign and a public key to verify. Both constructors
 * reject URIs outside the table, so every later lookup finds a name.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Mac;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.spec.HMACParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The RSA, DSA and HMAC signature methods. An HMAC method may carry an <code>HMACParameterSpec</code>, written
 * as <code>ds:HMACOutputLength</code>.
 */
public class SignatureMethodImpl extends AbstractSignatureMethodImpl {

  /**
   * Algorithm URI to JCA name. The DSA names ask for the P1363 form, which gives the fixed-length
   * r||s value that XML Signature stores rather than a DER sequence.
   */
  private static final Map<String, String> ALGORITHMS = Map.of(SignatureMethod.RSA_SHA1, "SHA1withRSA",
      SignatureMethod.RSA_SHA256, "SHA256withRSA", SignatureMethod.RSA_SHA512, "SHA512withRSA",
      SignatureMethod.DSA_SHA1, "SHA1withDSAinP1363Format", SignatureMethod.DSA_SHA256, "SHA256withDSAinP1363Format",
      SignatureMethod.HMAC_SHA1, "HmacSHA1", SignatureMethod.HMAC_SHA256, "HmacSHA256", SignatureMethod.HMAC_SHA512,
      "HmacSHA512");

  private HMACParameterSpec params_;

  /**
   * Creates a signature method for the algorithm URI.
   */
  public SignatureMethodImpl(String algorithm, SignatureMethodParameterSpec params) throws NoSuchAlgorithmException,
      InvalidAlgorithmParameterException {
    // The URI must be a key of ALGORITHMS before isHMAC can be called, because isHMAC looks the
    // URI up.
    if (!ALGORITHMS.containsKey(algorithm))
      throw new NoSuchAlgorithmException("Unsupported signature algorithm: " + algorithm);
    algorithm_ = algorithm;
    // Parameters are allowed only as an HMACParameterSpec on an HMAC method; for example,
    // RSA_SHA256 with any non-null spec is rejected.
    if (params != null && !(isHMAC() && params instanceof HMACParameterSpec))
      throw new InvalidAlgorithmParameterException("Inappropriate parameters for " + algorithm);
    params_ = (HMACParameterSpec) params;
  }

  /**
   * Unmarshals a signature method from a <code>ds:SignatureMethod</code> element.
   */
  public SignatureMethodImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
    // Checked after unmarshal, which sets algorithm_ from the element; a missing Algorithm
    // attribute leaves it null.
    if (algorithm_ == null || !ALGORITHMS.containsKey(algorithm_))
      throw new MarshalException("Unsupported signature algorithm: " + algorithm_);
  }

  public AlgorithmParameterSpec getParameterSpec() {
    return params_;
  }

  private boolean isHMAC() {
    // HMAC methods are recognised by their JCA name prefix, for example "HmacSHA256".
    return ALGORITHMS.get(algorithm_).startsWith("Hmac");
  }

  protected void putChildStructure(DOMStructure structure) throws MarshalException {
    super.putChildStructure(structure);
    if ("HMACOutputLength".equals(structure.getLocalName())) {
      try {
        // The element's text is trimmed before parsing, so "\n 128 \n" gives 128; text that is not
        // a number becomes a MarshalException.
        params_ = new HMACParameterSpec(Integer.parseInt(DOMUtils.getAllTextFromChildren((Element) structure.getNode()).trim()));
      } catch (NumberFormatException ex) {
        throw new MarshalException("Invalid HMACOutputLength.", ex);
      }
    }
  }

  protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Element element = super.marshalElement(context, parent, nextSibling);
    // ds:HMACOutputLength is written only when a spec is present, holding the length in bits.
    if (params_ != null)
      DOMUtils.addTextToElement(createElement(context, element, "HMACOutputLength"),
          String.valueOf(params_.getOutputLength()));
    return element;
  }

  public byte[] sign(Key key, byte[] data) throws XMLSignatureException {
    try {
      if (isHMAC()) {
        Mac mac = Mac.getInstance(ALGORITHMS.get(algorithm_));
        mac.init(key);
        byte[] value = mac.doFinal(data);
        // The output length is in bits and is cut to whole bytes: 128 on HmacSHA256 keeps the
        // first 16 of 32 bytes.
        return params_ == null ? value : Arrays.copyOf(value, params_.getOutputLength() / 8);
      }
      Signature signature = Signature.getInstance(ALGORITHMS.get(algorithm_));
      // A key of the wrong type throws ClassCastException, which is reported like a JCA failure.
      signature.initSign((PrivateKey) key);
      signature.update(data);
      return signature.sign();
    } catch (GeneralSecurityException | ClassCastException ex) {
      throw new XMLSignatureException("Cannot sign with " + algorithm_ + ": " + ex, ex);
    }
  }

  public boolean verify(Key key, byte[] data, byte[] value) throws XMLSignatureException {
    if (isHMAC())
      return MessageDigest.isEqual(sign(key, data), value);
    try {
      Signature signature = Signature.getInstance(ALGORITHMS.get(algorithm_));
      // For RSA and DSA the key must be a PublicKey; any other key ends in the
      // XMLSignatureException below.
      signature.initVerify((PublicKey) key);
      signature.update(data);
      return signature.verify(value);
    } catch (GeneralSecurityException | ClassCastException ex) {
      throw new XMLSignatureException("Cannot verify with " + algorithm_ + ": " + ex, ex);
    }
  }
}
