package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The <code>KeyInfoImpl</code> class contains a list of key information
 * items.
 */
public class KeyInfoImpl extends DOMStructure implements KeyInfo {

    /**
     * The local part of the qualified name of the KeyInfo element.
     */
    protected String localname = "KeyInfo";

    /**
     * The namespace of the KeyInfo element.
     */
    protected String namsepace = XMLSignature.XMLNS;

    /**
     * A List of key information items
     */
    protected List content_;

    /**
     * An id for this key info.
     */
    protected String id_;

    /**
     * Constructor
     */
    protected KeyInfoImpl() {
    }

    /**
     * Constructor
     */
    protected KeyInfoImpl(Node node) throws MarshalException {
        // content_ stays null on this path, so it must be assigned before getContent or child
        // handling is used.
        super (node);
    }

    /**
     * Constructor
     */
    public KeyInfoImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(node);

        if (context == null) {
            throw new NullPointerException("Argument 'context' must not be null");
        }
        else {
            // The list must exist before unmarshal runs, because putChildStructure appends to it
            // while the children are read.
            content_ = new ArrayList();
            // unmarshal the data
            unmarshal(context);

            // A KeyInfo element with no child elements is rejected. Text-only content counts as
            // empty.
            if (content_.isEmpty()) {
                throw new MarshalException("The content of element '" + node + "' is not complete.");
            }
        }
    }

    /**
     * Constructor
     */
    public KeyInfoImpl(List content, String id) {
        content_ = Utils.copyList(content, XMLStructure.class, "content", false, false);
        id_ = id;
    }

    /**
     * Returns the local name of the XML structure.
     * @return the local name of the XML structure represented by this element.
     */
    public String getLocalName() {
        return localname;
    }

    /**
     * Sets the name of the KeyInfo element.
     * @param name   the local part of the qualified name of this element.
     */
    public void setLocalname(String name) {
        localname = name;
    }

    /**
     * Returns the namespace of the XML structure.
     * @return the namespace of the XML structure represented by this element.
     */
    public String getNamespace() {
        return namsepace;
    }

    /**
     * Sets the namespace of the KeyInfo element.
     * @param namespace   the namespace of the KeyInfo element.
     */
    public void setNamsepace(String namespace) {
        namsepace = namespace;
    }

    /* (non-Javadoc)
     * @see javax.xml.crypto.dsig.keyinfo.KeyInfo#getContent()
     */
    public List getContent() {
        // Callers get a read-only view. Later additions to content_ still show through it.
        return Collections.unmodifiableList(content_);
    }

    /* (non-Javadoc)
     * @see javax.xml.crypto.dsig.keyinfo.KeyInfo#getId()
     */
    public String getId() {
        return id_;
    }

    /* (non-Javadoc)
     * @see iaik.xml.crypto.dom.DOMStructure#marshalAttributes(javax.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Element)
     */
    protected void marshalAttributes(DOMCryptoContext context, Element parent) throws MarshalException {
        super.marshalAttributes(context, parent);
    }

    /* (non-Javadoc)
     * @see iaik.xml.crypto.dom.DOMStructure#marshalIDAttribute(javax.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Element)
     */
    protected Attr marshalIDAttribute(DOMCryptoContext context, Element parent) {
        // The attribute returned by the superclass is discarded. Only the Id built here is
        // returned.
        super.marshalIDAttribute(context, parent);

        // When no id is set, null is returned and no Id attribute is produced.
        if (id_ != null) {
            Attr id = parent.getOwnerDocument().createAttributeNS("", "Id");
            id.setValue(id_);

            return id;
        }        else {
            return null;
        }
    }

    /* (non-Javadoc)
     * @see iaik.xml.crypto.dom.DOMStructure#unmarshalAttributes(org.w3c.dom.NamedNodeMap, javax.xml.crypto.dom.DOMCryptoContext)
     */
    protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
        super.unmarshalAttributes(attributes, context);

        // Unmarshal the Id attribute.
        id_ = unmarshalIDAttribute(attributes, context, "Id");
    }

    /* (non-Javadoc)
     * @see iaik.xml.crypto.dom.DOMStructure#putChildStructure(iaik.xml.crypto.dom.DOMStructure)
     */
    protected void putChildStructure(DOMStructure structure) throws MarshalException {
        super.putChildStructure(structure);
        // Recognized structures and wrapped unknown elements both land in content_, in document
        // order.
        content_.add(structure);
    }

    /* (non-Javadoc)
     * @see iaik.xml.crypto.dom.DOMStructure#getChildStructures()
     */
    protected List getChildStructures() {
        List structures = super.getChildStructures();
        // Superclass structures come first, followed by the content items in list order.
        structures.addAll(content_);

        return structures;
    }

    /* (non-Javadoc)
     * @see iaik.xml.crypto.dom.DOMStructure#unmarshalStructures(org.w3c.dom.NodeList, javax.xml.crypto.dom.DOMCryptoContext)
     */
    protected void unmarshalStructures(NodeList nodeList, DOMCryptoContext context) throws MarshalException {

        if (nodeList == null) {
            return;
        }

        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);

            // Text, comment and processing-instruction nodes are skipped. Only element children
            // become content.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                DOMStructure structure = getInstance(node, context);

                if (structure != null) {
                    putChildStructure(structure);
                }                else {
                    // Elements with no known structure type are wrapped rather than dropped, so
                    // they remain part of the content.
                    putChildStructure(wrapNode(node));
                }
            }
        }
    }

    protected void unmarshalElement(DOMCryptoContext context, Element element) throws MarshalException {
        super.unmarshalElement(context, element);

        // After unmarshalling, getLocalName and getNamespace report the element as it was read
        // rather than the defaults.
        this.localname = element.getLocalName();
        this.namsepace = element.getNamespaceURI();
    }

    /* (non-Javadoc)
     * @see javax.xml.crypto.dsig.keyinfo.KeyInfo#marshal(javax.xml.crypto.XMLStructure, javax.xml.crypto.XMLCryptoContext)
     */
    public void marshal(XMLStructure parent, XMLCryptoContext context) throws MarshalException {

        if (parent == null) {
            throw new NullPointerException("Argument 'parent' must not be null.");
        }

        // The cast runs before the instanceof check, so a parent that is not a DOM structure fails
        // here with ClassCastException. The context must also be a DOMCryptoContext.
        Node node = ((javax.xml.crypto.dom.DOMStructure)parent).getNode();
        if (parent instanceof DOMStructure) {
            setParentStructure((DOMStructure)parent);
        }

        marshal((DOMCryptoContext)context, node, null);
    }

    /**
     * Returns the parent structure containing this {@link DOMStructure}.
     * @return the parent structure; <code>null</code> if the <code>DOMStructure</code> has no parentNode.
     */
    public DOMStructure getParentStructure() {
        return super.getParentStructure();
    }
}
