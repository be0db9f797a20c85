/*
 * Holds the URI, the optional Type and the ordered transform chain shared by reference-like
 * elements. It is built either from arguments or from an element, then written back as attributes
 * plus a ds:Transforms child. During unmarshalling, putChildStructure collects every Transform it
 * receives into transforms_ in arrival order. dereference resolves the URI with a dereferencer and
 * feeds the result through that chain, so the list order decides the output.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.URIDereferencerImpl;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The common part of <code>ds:Reference</code> and <code>ds:RetrievalMethod</code>: a URI, a type and a chain
 * of transforms.
 */
public abstract class ReferenceType extends XmldsigDOMStructure implements URIReference {

  /**
   * A URI attribute value.
   */
  public static class URIValue {

    /**
     * The attribute text exactly as given; only prefix tests are made on it.
     */
    private final String uri_;

    URIValue(String uri) {
      uri_ = uri;
    }

    /**
     * Whether this is the URI "", the whole document.
     */
    public boolean isEmpty() {
      return uri_.isEmpty();
    }

    /**
     * Whether this is a same-document reference, "#...".
     */
    public boolean isReference() {
      return uri_.startsWith("#");
    }

    public String toString() {
      return uri_;
    }
  }

  /**
   * The URI; <code>null</code> if there is none.
   */
  protected URIValue uri_;

  /**
   * The type (may be <code>null</code>).
   */
  protected String type_;

  /**
   * The transforms, in order.
   */
  protected List transforms_;

  /**
   * Constructor
   */
  protected ReferenceType(Node node) throws MarshalException {
    super(node);
    // The list must exist before unmarshalling starts, because putChildStructure appends each
    // Transform it receives to it.
    transforms_ = new ArrayList();
  }

  /**
   * Constructor
   */
  protected ReferenceType(String uri, List transforms, String type, String id) {
    // A null uri leaves uri_ null, so no URI attribute is written; any non-null string, including
    // the whole-document URI, is wrapped and written back.
    uri_ = uri == null ? null : new URIValue(uri);
    transforms_ = Utils.copyList(transforms, Transform.class, "transforms", true, true);
    type_ = type;
    id_ = id;
  }

  public String getURI() {
    return uri_ == null ? null : uri_.toString();
  }

  public String getType() {
    return type_;
  }

  public List getTransforms() {
    // A read-only view, so the chain can only be changed through putChildStructure.
    return Collections.unmodifiableList(transforms_);
  }

  /**
   * Dereferences the URI with the context's dereferencer, or the provider's, and applies the transforms.
   */
  public Data dereference(XMLCryptoContext context) throws URIReferenceException, TransformException {
    // A context without its own dereferencer falls back to a new provider dereferencer on every
    // call.
    URIDereferencer dereferencer = context.getURIDereferencer();
    if (dereferencer == null) {
      dereferencer = new URIDereferencerImpl();
    }
    // The dereferenced data is the input to the first transform; with no transforms it is returned
    // unchanged.
    return transform(dereferencer.dereference(this, context), transforms_, context);
  }

  /**
   * Applies the transforms to the data in order.
   */
  static Data transform(Data data, List transforms, XMLCryptoContext context) throws TransformException {
    // Each transform's output is the next one's input. For example, [enveloped, C14N] first drops
    // the signature's nodes and then canonicalizes what is left.
    for (Iterator it = transforms.iterator(); it.hasNext();) {
      data = ((Transform) it.next()).transform(data, context);
    }
    return data;
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    Node uri = attributes.getNamedItem("URI");
    // A missing attribute gives null, unlike a present but empty one, which keeps the
    // whole-document meaning.
    uri_ = uri == null ? null : new URIValue(uri.getNodeValue());
    type_ = getAttributeValue(attributes, "Type");
  }

  protected void unmarshalStructures(NodeList nodeList, DOMCryptoContext context) throws MarshalException {
    // the transforms are read from inside ds:Transforms
    for (int i = 0; i < nodeList.getLength(); i++) {
      // Children of ds:Transforms are handed to the base unmarshalling first, so the Transform
      // structures reach transforms_ before the other children are processed.
      if ("Transforms".equals(nodeList.item(i).getLocalName())) {
        super.unmarshalStructures(nodeList.item(i).getChildNodes(), context);
      }
    }
    super.unmarshalStructures(nodeList, context);
  }

  protected void putChildStructure(DOMStructure structure) throws MarshalException {
    super.putChildStructure(structure);
    // Every child structure still goes to the base class; only Transforms are also added to the
    // chain.
    if (structure instanceof Transform) {
      transforms_.add(structure);
    }
  }

  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    super.marshalAttributes(context, element);
    if (uri_ != null) {
      element.setAttributeNS(null, "URI", uri_.toString());
    }
    if (type_ != null) {
      element.setAttributeNS(null, "Type", type_);
    }
  }

  protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Element element = super.marshalElement(context, parent, nextSibling);
    // ds:Transforms is written only when there is at least one transform; each transform is
    // appended to it in list order, since the next sibling is null.
    if (!transforms_.isEmpty()) {
      Element transforms = createElement(context, element, "Transforms");
      for (Iterator it = transforms_.iterator(); it.hasNext();) {
        ((DOMStructure) it.next()).marshal(context, transforms, null);
      }
    }
    return element;
  }
}
