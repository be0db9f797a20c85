/*
 * Carries a key name as the text content of a KeyName element, built either from a string or by
 * unmarshalling a DOM node. On unmarshalling, the unmarshalElement override reads the child text
 * into name_, and the node constructor rejects the node if name_ is still null afterwards.
 * Marshalling lets the superclass create the element and then appends name_ to it as text.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyName;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The <code>KeyNameImpl</code> contains a string value which may be used by the signer
 * to communicate a key identifier to the recipient.
 */
public class KeyNameImpl extends XmldsigDOMStructure implements KeyName {

    /**
     * The string specifying the name.
     */
    protected String name_;


    /**
     * Constructor
     */
    public KeyNameImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(node);

        if (context == null) {
            throw new NullPointerException("Argument 'context' must not be null");
        }
        else {
            // unmarshal the data
            unmarshal(context);

            // name_ is still null here if unmarshalElement never assigned it, or if the text
            // lookup returned null.
            if (name_ == null) {
                throw new MarshalException("The content of element '" + node + "' is not complete.");
            }
        }
    }

    /**
     * Constructor
     */
    public KeyNameImpl(String name) {
        // Null is refused so that getName and marshalling always have a value; an empty string is
        // accepted.
        if (name == null) {
            throw new NullPointerException("Argument 'name' must not be null.");
        }
        else {
            name_ = name;
        }
    }

    public String getLocalName() {
        return "KeyName";
    }

    /* (non-Javadoc)
     * @see javax.xml.crypto.dsig.keyinfo.KeyName#getName()
     */
    public String getName() {
        return name_;
    }

    /* (non-Javadoc)
     * @see iaik.xml.crypto.dom.XmldsigDOMStructure#marshalElement(javax.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Node, org.w3c.dom.Node)
     */
    protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {

        Element element = super.marshalElement(context, parent, nextSibling);

        // The superclass creates and attaches the element first; only then is the name added to it
        // as text.
        DOMUtils.addTextToElement(element, name_);

        return element;
    }

    /* (non-Javadoc)
     * @see iaik.xml.crypto.dom.XmldsigDOMStructure#unmarshalElement(javax.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Element)
     */
    protected void unmarshalElement(DOMCryptoContext context, Element element) throws MarshalException {

        super.unmarshalElement(context, element);

        // name_ is replaced by whatever text DOMUtils gathers from the element's children.
        name_ = DOMUtils.getAllTextFromChildren(element);
    }
}
