/*
 * Models ds:SignatureProperties as a ContentStructure whose content is the list of
 * SignatureProperty entries, built from arguments or read from an element.
 */
package iaik.xml.crypto.dsig;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;

import org.w3c.dom.Node;

/**
 * A <code>ds:SignatureProperties</code>: a list of signature properties.
 */
public class SignaturePropertiesImpl extends ContentStructure implements SignatureProperties {

  /**
   * Creates the properties; the list of one or more properties is copied.
   */
  public SignaturePropertiesImpl(List properties, String id) {
    // Every list entry must be a SignatureProperty; the list is copied into the base content.
    super(properties, SignatureProperty.class, "properties", false, id);
  }

  /**
   * Unmarshals the properties from a <code>ds:SignatureProperties</code> element.
   */
  public SignaturePropertiesImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "SignatureProperties";
  }

  public List getProperties() {
    // The properties are the base class's content list.
    return getContent();
  }
}
