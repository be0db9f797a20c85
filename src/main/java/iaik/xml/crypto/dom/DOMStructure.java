/*
 * Gives every structure one path in each direction. To unmarshal, a subclass constructor stores
 * the node and calls unmarshal, which reads the attributes and then turns each child element into
 * a structure through getInstance, or through wrapNode for unknown elements, and hands it to
 * putChildStructure. To marshal, marshal creates and inserts the element, adds the attributes and
 * any ID, and then marshals getChildStructures in order. Subclasses override the empty hooks and
 * always call super. node_ holds whichever element was read or written last, and IDs are
 * registered on both the DOM element and the context.
 */
package iaik.xml.crypto.dom;

import iaik.xml.crypto.dsig.CanonicalizationMethodImpl;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.dsig.ManifestImpl;
import iaik.xml.crypto.dsig.ReferenceImpl;
import iaik.xml.crypto.dsig.SignatureMethodImpl;
import iaik.xml.crypto.dsig.SignaturePropertiesImpl;
import iaik.xml.crypto.dsig.SignaturePropertyImpl;
import iaik.xml.crypto.dsig.SignedInfoImpl;
import iaik.xml.crypto.dsig.TransformImpl;
import iaik.xml.crypto.dsig.XMLObjectImpl;
import iaik.xml.crypto.dsig.XMLSignatureImpl;
import iaik.xml.crypto.dsig.keyinfo.DSAKeyValueImpl;
import iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl;
import iaik.xml.crypto.dsig.keyinfo.KeyNameImpl;
import iaik.xml.crypto.dsig.keyinfo.KeyValueImpl;
import iaik.xml.crypto.dsig.keyinfo.RSAKeyValueImpl;
import iaik.xml.crypto.dsig.keyinfo.RetrievalMethodImpl;
import iaik.xml.crypto.dsig.keyinfo.X509DataImpl;
import iaik.xml.crypto.dsig.keyinfo.X509IssuerSerialImpl;
import iaik.xml.crypto.utils.DOMUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base of all structures of this provider that marshal to and unmarshal from a DOM element.
 */
public abstract class DOMStructure implements XMLStructure {

    /**
     * The element this structure was unmarshalled from or last marshalled to.
     */
    protected Node node_;

    /**
     * The structure that contains this one.
     */
    protected DOMStructure parent_;

    /**
     * Constructor
     */
    protected DOMStructure() {
    }

    /**
     * Constructor
     */
    protected DOMStructure(Node node) throws MarshalException {
        // Only stores the node; the subclass constructor must call unmarshal itself, after setting
        // up whatever state putChildStructure fills.
        node_ = node;
    }

    /**
     * Creates the structure for an element of a known namespace and local name.
     * @return the structure, or <code>null</code> if the element is not known.
     */
    public static DOMStructure getInstance(Node node, DOMCryptoContext context) throws MarshalException {
        // Null nodes, non-elements and elements of any other namespace give null, which
        // unmarshalStructures answers with wrapNode.
        if (node == null || node.getNodeType() != Node.ELEMENT_NODE || !XMLSignature.XMLNS.equals(node.getNamespaceURI())) {
            return null;
        }
        // Each constructor unmarshals its own subtree, so this recurses down the tree. XML
        // Signature elements not listed here, such as DigestValue, give null and end up wrapped;
        // ReferenceImpl relies on that.
        switch (node.getLocalName()) {
        case "Signature": return new XMLSignatureImpl(context, node);
        case "SignedInfo": return new SignedInfoImpl(context, node);
        case "CanonicalizationMethod": return new CanonicalizationMethodImpl(context, node);
        case "SignatureMethod": return new SignatureMethodImpl(context, node);
        case "Reference": return new ReferenceImpl(context, node);
        case "Transform": return new TransformImpl(context, node);
        case "DigestMethod": return new DigestMethodImpl(context, node);
        case "SignatureValue": return new XMLSignatureImpl.SignatureValueImpl(context, node);
        case "Object": return new XMLObjectImpl(context, node);
        case "Manifest": return new ManifestImpl(context, node);
        case "SignatureProperties": return new SignaturePropertiesImpl(context, node);
        case "SignatureProperty": return new SignaturePropertyImpl(context, node);
        case "KeyInfo": return new KeyInfoImpl(context, node);
        case "KeyName": return new KeyNameImpl(context, node);
        case "KeyValue": return new KeyValueImpl(context, node);
        case "RSAKeyValue": return new RSAKeyValueImpl(context, node);
        case "DSAKeyValue": return new DSAKeyValueImpl(context, node);
        case "RetrievalMethod": return new RetrievalMethodImpl(context, node);
        case "X509Data": return new X509DataImpl(context, node);
        case "X509IssuerSerial": return new X509IssuerSerialImpl(context, node);
        default: return null;
        }
    }

    /**
     * Returns the local name of the element of this structure.
     */
    public abstract String getLocalName();

    /**
     * Returns the namespace of the element of this structure.
     */
    public abstract String getNamespace();

    /**
     * Returns the DOM node of this structure.
     */
    public Node getNode() {
        return node_;
    }

    public DOMStructure getParentStructure() {
        return parent_;
    }

    public void setParentStructure(DOMStructure parent) {
        parent_ = parent;
    }

    /**
     * For any non-null feature this always answers false.
     */
    public boolean isFeatureSupported(String feature) {
        if (feature == null) {
            throw new NullPointerException("Argument 'feature' must not be null.");
        }
        return false;
    }

    /**
     * Returns the qualified name for a prefix and a local name; without a prefix the local name.
     */
    protected String getQualifiedName(String prefix, String localName) {
        // Prefix "ds" with "Signature" gives "ds:Signature"; a null or empty prefix gives
        // "Signature".
        return (prefix == null || prefix.isEmpty()) ? localName : prefix + ":" + localName;
    }

    //
    // Unmarshalling
    //

    /**
     * Reads this structure from its node.
     */
    protected void unmarshal(DOMCryptoContext context) throws MarshalException {
        // node_ must be an Element here; for any other node type the cast fails.
        unmarshalElement(context, (Element)node_);
    }

    protected void unmarshalElement(DOMCryptoContext context, Element element) throws MarshalException {
        // Attributes are read before children, so the Id of this element is registered before any
        // child is built.
        unmarshalAttributes(element.getAttributes(), context);
        unmarshalStructures(element.getChildNodes(), context);
    }

    protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    }

    /**
     * Hands each child element, as a known structure or wrapped, to {@link #putChildStructure}.
     */
    protected void unmarshalStructures(NodeList nodeList, DOMCryptoContext context) throws MarshalException {
        // Only element children count; text, comments and white space between elements are skipped
        // here.
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                DOMStructure structure = getInstance(node, context);
                // putChildStructure never receives null, because unknown elements are wrapped
                // rather than dropped.
                putChildStructure(structure != null ? structure : wrapNode(node));
            }
        }
    }

    protected void putChildStructure(DOMStructure structure) throws MarshalException {
        // The base only links the child to this parent. Overrides call super and then record the
        // child.
        structure.setParentStructure(this);
    }

    /**
     * Reads the named attribute and registers it as an ID.
     * @return its value, or <code>null</code> if it is absent.
     */
    protected String unmarshalIDAttribute(NamedNodeMap attributes, DOMCryptoContext context, String name) {
        // The attribute is looked up by its unprefixed name, for example "Id".
        Attr attr = (Attr)attributes.getNamedItem(name);
        if (attr == null) {
            return null;
        }
        // Registering here lets same-document references such as "#id" find the element through
        // either lookup in URIDereferencerImpl.getElementById.
        registerID(attr, context);
        return attr.getValue();
    }

    /**
     * Returns the value of the named attribute, or <code>null</code> if it is absent.
     */
    protected static String getAttributeValue(NamedNodeMap attributes, String name) {
        Node attribute = attributes.getNamedItem(name);
        // An absent attribute gives null, while one present with an empty value gives "".
        return attribute == null ? null : attribute.getNodeValue();
    }

    private static void registerID(Attr attr, DOMCryptoContext context) {
        Element element = attr.getOwnerElement();
        // Marking the attribute as an ID makes Document.getElementById find the element, and the
        // context registration makes DOMCryptoContext.getElementById find it as well.
        element.setIdAttributeNode(attr, true);
        context.setIdAttributeNS(element, attr.getNamespaceURI(), attr.getLocalName());
    }

    /**
     * Wraps an element that no structure class knows, so that it is kept as content.
     */
    protected DOMStructure wrapNode(Node node) {
        // The anonymous structure takes its name and namespace from the wrapped node. Its marshal
        // inserts a deep copy imported into the target document, so the source node may belong to
        // another document and is left untouched. It writes no ID and no children, and node_ keeps
        // pointing at the source node.
        DOMStructure structure = new DOMStructure() {
            public String getLocalName() {
                return node_.getLocalName();
            }

            public String getNamespace() {
                return node_.getNamespaceURI();
            }

            public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) {
                return parent.insertBefore(DOMUtils.getOwnerDocument(parent).importNode(node_, true), nextSibling);
            }
        };
        // Set directly because the no-argument constructor used above stores no node.
        structure.node_ = node;
        return structure;
    }

    //
    // Marshalling
    //

    /**
     * Marshals this structure as a new element into <code>parent</code> before <code>nextSibling</code>.
     * @return the new element
     */
    public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
        // The element is inserted before attributes and children are added. Nested marshalElement
        // calls can then see this element's namespace declaration through lookupNamespaceURI and
        // avoid declaring it again.
        Element element = marshalElement(context, parent, nextSibling);
        marshalAttributes(context, element);
        Attr id = marshalIDAttribute(context, element);
        if (id != null) {
            // The ID attribute is attached here rather than in marshalIDAttribute so that
            // registerID receives an attribute that already has an owner element.
            element.setAttributeNodeNS(id);
            registerID(id, context);
        }
        // Children are appended in the order getChildStructures returns them.
        for (Iterator it = getChildStructures().iterator(); it.hasNext(); ) {
            marshalChild(context, element, it.next());
        }
        return element;
    }

    /**
     * Marshals a structure of this provider, or appends the node of a javax DOMStructure, at the end of the element.
     */
    protected void marshalChild(DOMCryptoContext context, Element element, Object child) throws MarshalException {
        // A null nextSibling appends the child after any content already marshalled.
        if (child instanceof DOMStructure) {
            ((DOMStructure)child).setParentStructure(this);
            ((DOMStructure)child).marshal(context, element, null);
        }
        else if (child instanceof javax.xml.crypto.dom.DOMStructure) {
            // The caller's node is appended as is, not imported, so DOM rules require it to belong
            // to the same document, and it is moved away from any current parent.
            element.appendChild(((javax.xml.crypto.dom.DOMStructure)child).getNode());
        }
        else {
            // Any other object, for example a String in a content list, is rejected here.
            throw new MarshalException("Cannot marshal structure " + child + ".");
        }
    }

    /**
     * Creates the element with the context's prefix for its namespace and inserts it.
     */
    protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
        String namespace = getNamespace();
        // The context's mapping for the namespace wins; otherwise the default prefix is used. With
        // no mapping and default "ds", a Reference becomes "ds:Reference".
        String prefix = context.getNamespacePrefix(namespace, context.getDefaultNamespacePrefix());
        // An empty prefix is treated as no prefix, so the element is unprefixed and declared with
        // a plain xmlns attribute.
        if (prefix != null && prefix.isEmpty()) {
            prefix = null;
        }
        Element element = DOMUtils.getOwnerDocument(parent).createElementNS(namespace, getQualifiedName(prefix, getLocalName()));
        // declare the prefix unless the parent already binds it to this namespace
        if (!namespace.equals(parent.lookupNamespaceURI(prefix))) {
            // With prefix "ds" this writes xmlns:ds; with no prefix it writes xmlns, each bound to
            // the structure's namespace.
            element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, prefix == null ? "xmlns" : "xmlns:" + prefix, namespace);
        }
        // node_ now points at the new element, so getNode returns the most recently marshalled
        // element.
        node_ = parent.insertBefore(element, nextSibling);
        return element;
    }

    protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    }

    /**
     * Returns the ID attribute to set on the element, or <code>null</code>.
     */
    protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
        // The base writes no ID; XmldsigDOMStructure supplies one from its Id value.
        return null;
    }

    /**
     * Returns the structures to marshal as children, in order.
     */
    protected List getChildStructures() {
        // A fresh mutable list on every call, so overrides can call super and append to it.
        return new ArrayList();
    }
}
