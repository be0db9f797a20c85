/*
 * Represents ds:KeyValue as a wrapper around a single RSA or DSA key structure. It is built either
 * from a PublicKey, which picks the matching key-value implementation, or by unmarshalling, where
 * putChildStructure catches the key child. getPublicKey and getChildStructures both delegate to
 * that one inner value.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;

import java.security.KeyException;
import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyValue;

import org.w3c.dom.Node;

/**
 * The <code>KeyValueImpl</code> holds an RSA or a DSA public key value.
 */
public class KeyValueImpl extends XmldsigDOMStructure implements KeyValue {

    /**
     * The RSA or DSA key value inside.
     */
    protected KeyValueType value_;

    /**
     * Constructor
     */
    public KeyValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
        // value_ is set only if unmarshal reports a KeyValueType child. Otherwise it stays null
        // and getPublicKey throws later.
        super(node);
        unmarshal(context);
    }

    /**
     * Constructor
     * @throws KeyException if the key is neither an RSA nor a DSA public key.
     */
    public KeyValueImpl(PublicKey key) throws KeyException {
        // null fails both instanceof tests, so the null check can sit third and still be reached
        // for a null key.
        if (key instanceof RSAPublicKey) {
            value_ = new RSAKeyValueImpl((RSAPublicKey)key);
        }
        else if (key instanceof DSAPublicKey) {
            value_ = new DSAKeyValueImpl((DSAPublicKey)key);
        }
        else if (key == null) {
            throw new NullPointerException("Argument 'key' must not be null.");
        }
        else {
            // Any other key type, such as EC, is refused with its algorithm name in the message.
            throw new KeyException("Unsupported key type: " + key.getAlgorithm());
        }
    }

    public String getLocalName() {
        return "KeyValue";
    }

    /* (non-Javadoc)
     * @see javax.xml.crypto.dsig.keyinfo.KeyValue#getPublicKey()
     */
    public PublicKey getPublicKey() throws KeyException {
        // This happens for an unmarshalled KeyValue whose child was not an RSA or DSA key value.
        if (value_ == null) {
            throw new KeyException("The KeyValue holds no RSA or DSA key.");
        }
        return value_.getPublicKey();
    }

    protected void putChildStructure(DOMStructure structure) throws MarshalException {
        super.putChildStructure(structure);
        // If more than one key child appears, the last one wins. Other children are left to the
        // superclass.
        if (structure instanceof KeyValueType) {
            value_ = (KeyValueType)structure;
        }
    }

    protected List getChildStructures() {
        List structures = super.getChildStructures();
        if (value_ != null) {
            structures.add(value_);
        }
        return structures;
    }
}
