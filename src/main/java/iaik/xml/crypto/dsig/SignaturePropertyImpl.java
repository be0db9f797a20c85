/*
 * Models ds:SignatureProperty as content structures plus a Target attribute naming the signature
 * the property belongs to. The base ContentStructure holds the content, and this class adds only
 * reading and writing of Target.
 */
package iaik.xml.crypto.dsig;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.SignatureProperty;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A <code>ds:SignatureProperty</code>: content about the signature that its Target names.
 */
public class SignaturePropertyImpl extends ContentStructure implements SignatureProperty {

  private String target_;

  /**
   * Creates a property; the list of one or more structures is copied.
   */
  public SignaturePropertyImpl(List content, String id, String target) {
    super(content, XMLStructure.class, "content", false, id);
    // Target is required when a property is built from arguments.
    if (target == null)
      throw new NullPointerException("Argument 'target' must not be null.");
    target_ = target;
  }

  /**
   * Unmarshals a property from a <code>ds:SignatureProperty</code> element.
   */
  public SignaturePropertyImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "SignatureProperty";
  }

  public String getTarget() {
    return target_;
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    // When unmarshalling, Target is taken from the attribute and replaces any earlier value.
    target_ = getAttributeValue(attributes, "Target");
  }

  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    super.marshalAttributes(context, element);
    // The attribute is written on every marshal.
    element.setAttributeNS(null, "Target", target_);
  }
}
