/*
 * Models a ds:Object element whose arbitrary content and Id are handled by the ContentStructure
 * superclass, while this class adds only the optional MimeType and Encoding attributes. The values
 * come either from the building constructor or from unmarshalAttributes, and marshalAttributes
 * writes them back out.
 */
package iaik.xml.crypto.dsig;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLObject;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A <code>ds:Object</code>.
 */
public class XMLObjectImpl extends ContentStructure implements XMLObject {

  private String mimeType_;

  private String encoding_;

  /**
   * Creates an object; the content list (may be <code>null</code> or empty) is copied.
   */
  public XMLObjectImpl(List content, String id, String mimeType, String encoding) {
    // The superclass gets the content together with XMLStructure as the required entry type; the
    // two attribute values are stored exactly as given, and null is allowed for each.
    super(content, XMLStructure.class, "content", true, id);
    mimeType_ = mimeType;
    encoding_ = encoding;
  }

  /**
   * Unmarshals an object from a <code>ds:Object</code> element.
   */
  public XMLObjectImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "Object";
  }

  public String getMimeType() {
    return mimeType_;
  }

  public String getEncoding() {
    return encoding_;
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    // Runs after the superclass has read its own attributes. Each value stays whatever
    // getAttributeValue returns when that attribute is missing.
    mimeType_ = getAttributeValue(attributes, "MimeType");
    encoding_ = getAttributeValue(attributes, "Encoding");
  }

  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    super.marshalAttributes(context, element);
    // A null value writes no attribute at all, so an absent MimeType or Encoding stays absent
    // after a round trip. The null namespace keeps both attributes unqualified.
    if (mimeType_ != null)
      element.setAttributeNS(null, "MimeType", mimeType_);
    if (encoding_ != null)
      element.setAttributeNS(null, "Encoding", encoding_);
  }
}
