/*
 * Fixes the namespace of its subclasses to XMLSignature.XMLNS and handles their Id and Algorithm
 * attributes through the DOMStructure hooks. On unmarshal it reads both attributes and registers
 * Id as an ID. On marshal it writes Algorithm and hands back the Id attribute, which
 * DOMStructure.marshal attaches and registers. It also offers helpers for creating child elements
 * and for base64 element content.
 */
package iaik.xml.crypto.dom;

import iaik.xml.crypto.utils.DOMUtils;

import java.util.Base64;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A structure in the XML Signature namespace. It also reads and writes the optional
 * <code>Id</code> and <code>Algorithm</code> attributes that many of these elements carry.
 */
public abstract class XmldsigDOMStructure extends DOMStructure {

    /**
     * The value of the Id attribute (may be <code>null</code>).
     */
    protected String id_;

    /**
     * The value of the Algorithm attribute (may be <code>null</code>).
     */
    protected String algorithm_;

    /**
     * Constructor
     */
    protected XmldsigDOMStructure() {
    }

    /**
     * Constructor
     */
    protected XmldsigDOMStructure(Node node) throws MarshalException {
        super(node);
    }

    public String getNamespace() {
        return XMLSignature.XMLNS;
    }

    public String getId() {
        return id_;
    }

    public String getAlgorithm() {
        return algorithm_;
    }

    protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
        super.unmarshalAttributes(attributes, context);
        // Registered as an ID so that same-document "#id" references can resolve to this element.
        id_ = unmarshalIDAttribute(attributes, context, "Id");
        algorithm_ = getAttributeValue(attributes, "Algorithm");
    }

    protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
        super.marshalAttributes(context, element);
        // A null algorithm writes nothing. The attribute is written unqualified, matching how
        // getAttributeValue reads it.
        if (algorithm_ != null) {
            element.setAttributeNS(null, "Algorithm", algorithm_);
        }
    }

    protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
        if (id_ == null) {
            return null;
        }
        // The attribute is only created here; DOMStructure.marshal sets it on the element and
        // registers it, so doing either here would do it twice.
        Attr id = element.getOwnerDocument().createAttributeNS(null, "Id");
        id.setValue(id_);
        return id;
    }

    /**
     * Appends a new child element of this namespace, with the context's prefix, to <code>parent</code>.
     */
    protected Element createElement(DOMCryptoContext context, Node parent, String localName) {
        // Uses the same prefix rule as marshalElement but adds no xmlns declaration and always
        // appends at the end. It therefore depends on the binding that marshalElement placed on
        // the structure's own element. An empty prefix gives an unprefixed name through
        // getQualifiedName.
        String prefix = context.getNamespacePrefix(XMLSignature.XMLNS, context.getDefaultNamespacePrefix());
        Element element = DOMUtils.getOwnerDocument(parent).createElementNS(XMLSignature.XMLNS, getQualifiedName(prefix, localName));
        parent.appendChild(element);
        return element;
    }

    /**
     * Adds the bytes as base64 text to the element.
     */
    protected void addBytesToElement(Element element, byte[] bytes, DOMCryptoContext context) {
        // For example the bytes {1, 2, 3} become the text "AQID".
        DOMUtils.addTextToElement(element, Base64.getEncoder().encodeToString(bytes));
    }

    /**
     * Decodes the base64 text of the element, ignoring white space.
     */
    protected byte[] getBytesFromElement(Element element) throws MarshalException {
        try {
            // The MIME decoder skips line breaks and other characters outside the base64 alphabet,
            // so "AQ\nID" still decodes to {1, 2, 3}.
            return Base64.getMimeDecoder().decode(DOMUtils.getAllTextFromChildren(element));
        }
        catch (IllegalArgumentException ex) {
            throw new MarshalException("Invalid base64 content in element '" + element.getLocalName() + "'.", ex);
        }
    }
}
