/*
 * Reuses TransformImpl entirely, for building from an algorithm and parameters and for
 * unmarshalling from an element. Only the element name differs, so the same algorithm handling
 * reads and writes ds:CanonicalizationMethod instead of ds:Transform. DOMStructure.getInstance
 * maps that element name back to this class.
 */
package iaik.xml.crypto.dsig;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;

import org.w3c.dom.Node;

/**
 * The <code>CanonicalizationMethod</code> of a SignedInfo: a transform written as
 * <code>ds:CanonicalizationMethod</code>.
 */
public class CanonicalizationMethodImpl extends TransformImpl implements CanonicalizationMethod {

  /**
   * Creates a canonicalization method with parameters given as a spec.
   */
  public CanonicalizationMethodImpl(String algorithm, C14NMethodParameterSpec params) throws NoSuchAlgorithmException,
      InvalidAlgorithmParameterException {
    // All validation of the algorithm and the spec happens in TransformImpl.
    super(algorithm, params);
  }

  /**
   * Creates a canonicalization method with its parameter element given as a structure.
   */
  public CanonicalizationMethodImpl(String algorithm, DOMStructure params) throws NoSuchAlgorithmException,
      InvalidAlgorithmParameterException {
    // The parameter element is handed to TransformImpl unchanged.
    super(algorithm, params);
  }

  /**
   * Unmarshals a canonicalization method from its element.
   */
  public CanonicalizationMethodImpl(DOMCryptoContext context, Node node) throws MarshalException {
    // TransformImpl does the unmarshalling, and the getLocalName override below makes it read the
    // correct element name.
    super(context, node);
  }

  /**
   * The only behaviour this class changes; marshalling writes this name in place of "Transform".
   */
  public String getLocalName() {
    return "CanonicalizationMethod";
  }
}
