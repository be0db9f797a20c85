package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.XmldsigDOMStructure;

import java.security.PublicKey;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Node;

/**
 * The <code>KeyValueType</code> contains a single public key that may be useful
 * in validating the signature.
 */
public abstract class KeyValueType extends XmldsigDOMStructure {

    /**
     * The public key.
     */
    protected PublicKey publicKey_;

    /**
     * Constructor
     */
    protected KeyValueType() {
    }

    /**
     * Constructor
     */
    protected KeyValueType(Node node) throws MarshalException {
        // publicKey_ stays null on this path. Subclasses must set it while unmarshalling, and
        // RSAKeyValueImpl rejects the element when they do not.
        super(node);
    }

    /**
     * Constructor
     */
    protected KeyValueType(PublicKey publicKey) {
        // A null key is refused up front, so getPublicKey is never null for directly constructed
        // values.
        if (publicKey == null) {
            throw new NullPointerException("Argument 'publicKey' must not be null");
        }
        else {
            publicKey_ = publicKey;
        }
    }

    /**
     * Returns the public key.
     * @return the public key.
     */
    public PublicKey getPublicKey() {
        return publicKey_;
    }
}
