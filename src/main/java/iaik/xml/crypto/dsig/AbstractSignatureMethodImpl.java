/*
 * Sets the element name of every signature method to "SignatureMethod" and leaves the
 * algorithm-specific work to subclasses. A subclass turns the canonicalized SignedInfo bytes and a
 * key into a raw signature value with sign, and checks such a value with verify. Namespace,
 * Algorithm and Id handling come from XmldsigDOMStructure.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.XmldsigDOMStructure;

import java.security.Key;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Node;

/**
 * Base of the <code>SignatureMethod</code>s that can sign and verify the canonicalized SignedInfo.
 */
public abstract class AbstractSignatureMethodImpl extends XmldsigDOMStructure implements SignatureMethod {

  /**
   * Constructor
   */
  protected AbstractSignatureMethodImpl() {
  }

  /**
   * Constructor
   */
  protected AbstractSignatureMethodImpl(Node node) throws MarshalException {
    super(node);
  }

  public String getLocalName() {
    return "SignatureMethod";
  }

  /**
   * Signs the data with the key.
   * 
   * @return the signature value
   */
  public abstract byte[] sign(Key key, byte[] data) throws XMLSignatureException;

  /**
   * Checks the signature value of the data with the key.
   */
  public abstract boolean verify(Key key, byte[] data, byte[] value) throws XMLSignatureException;
}
