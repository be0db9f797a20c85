/*
 * Creates the KeyInfo building blocks of an XML signature, either from values or, in
 * unmarshalKeyInfo, from an existing DOM node. Each new* method hands its arguments to the
 * matching Impl constructor, and the shorter overloads fill the missing arguments with null and
 * delegate to the longest one. Parsing goes through iaik.xml.crypto.dom.DOMStructure.getInstance
 * with a fresh DOMCryptoContext. The URI dereferencer is taken from the XSecProvider this factory
 * is registered with.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMCryptoContext;

import java.math.BigInteger;
import java.security.KeyException;
import java.security.PublicKey;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyName;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.PGPData;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

import org.w3c.dom.Node;

/**
 * The <code>KeyInfoFactory</code> allows to create key info elements.
 */
public class KeyInfoFactory extends javax.xml.crypto.dsig.keyinfo.KeyInfoFactory {

    /**
     * Constructor
     */
    public KeyInfoFactory() {
    }

    /* (non-Javadoc)
     * @see javax.xml.crypto.dsig.keyinfo.KeyInfoFactory#newKeyInfo(java.util.List)
     */
    public KeyInfo newKeyInfo(List content) {
        // Same as the two-argument form with a null Id, so KeyInfoImpl writes no Id attribute when
        // it is marshalled.
        return newKeyInfo(content, null);
    }

    /* (non-Javadoc)
     * @see javax.xml.crypto.dsig.keyinfo.KeyInfoFactory#newKeyInfo(java.util.List, java.lang.String)
     */
    public KeyInfo newKeyInfo(List content, String id) {
        // KeyInfoImpl passes the list to Utils.copyList with XMLStructure as the element type; id
        // may be null.
        return new KeyInfoImpl(content, id);
    }

    /* (non-Javadoc)
     * @see javax.xml.crypto.dsig.keyinfo.KeyInfoFactory#newKeyName(java.lang.String)
     */
    public KeyName newKeyName(String name) {
        // KeyNameImpl throws NullPointerException for a null name and accepts any other string.
        return new KeyNameImpl(name);
    }

    /* (non-Javadoc)
     * @see javax.xml.crypto.dsig.keyinfo.KeyInfoFactory#newKeyValue(java.security.PublicKey)
     */
    public KeyValue newKeyValue(PublicKey key) throws KeyException {
        return new KeyValueImpl(key);
    }

    /* (non-Javadoc)
     * @see javax.xml.crypto.dsig.keyinfo.KeyInfoFactory#newPGPData(byte[])
     */
    public PGPData newPGPData(byte[] keyId) {
        // Routes to the three-argument overload, which throws for every input, so every PGPData
        // overload ends in a RuntimeException.
        return newPGPData(keyId, null, null);
    }

    /* (non-Javadoc)
     * @see javax.xml.crypto.dsig.keyinfo.KeyInfoFactory#newPGPData(byte[], byte[], java.util.List)
     */
    public PGPData newPGPData(byte[] keyId, byte[] keyPacket, List other) {
        throw new RuntimeException("PGPData is not supported.");
    }

    /* (non-Javadoc)
     * @see javax.xml.crypto.dsig.keyinfo.KeyInfoFactory#newPGPData(byte[], java.util.List)
     */
    public PGPData newPGPData(byte[] keyPacket, List other) {
        return newPGPData(null, keyPacket, other);
    }

    /* (non-Javadoc)
     * @see javax.xml.crypto.dsig.keyinfo.KeyInfoFactory#newRetrievalMethod(java.lang.String)
     */
    public RetrievalMethod newRetrievalMethod(String uri) {
        // A null type and null transforms are passed on to RetrievalMethodImpl, and from there to
        // ReferenceType.
        return newRetrievalMethod(uri, null, null);
    }

    /* (non-Javadoc)
     * @see javax.xml.crypto.dsig.keyinfo.KeyInfoFactory#newRetrievalMethod(java.lang.String, java.lang.String, java.util.List)
     */
    public RetrievalMethod newRetrievalMethod(String uri, String type, List transforms) {
        // RetrievalMethodImpl rejects a null uri with NullPointerException, but only after
        // ReferenceType has been constructed.
        return new RetrievalMethodImpl(uri, type, transforms);
    }

    /* (non-Javadoc)
     * @see javax.xml.crypto.dsig.keyinfo.KeyInfoFactory#newX509Data(java.util.List)
     */
    public X509Data newX509Data(List content) {
        return new X509DataImpl(content);
    }

    /* (non-Javadoc)
     * @see javax.xml.crypto.dsig.keyinfo.KeyInfoFactory#newX509IssuerSerial(java.lang.String, java.math.BigInteger)
     */
    public X509IssuerSerial newX509IssuerSerial(String issuerName, BigInteger serialNumber) {
        return new X509IssuerSerialImpl(issuerName, serialNumber);
    }

    /* (non-Javadoc)
     * @see javax.xml.crypto.dsig.keyinfo.KeyInfoFactory#isFeatureSupported(java.lang.String)
     */
    public boolean isFeatureSupported(String feature) {
        // Answers false for any feature name, including null.
        return false;
    }

    /* (non-Javadoc)
     * @see javax.xml.crypto.dsig.keyinfo.KeyInfoFactory#getURIDereferencer()
     */
    public URIDereferencer getURIDereferencer() {
        // getProvider() must return an XSecProvider, or the cast throws ClassCastException; the
        // dereferencer returned is the one that provider holds.
        return ((XSecProvider)getProvider()).getURIDereferencer();
    }

    /* (non-Javadoc)
     * @see javax.xml.crypto.dsig.keyinfo.KeyInfoFactory#unmarshalKeyInfo(javax.xml.crypto.XMLStructure)
     */
    public KeyInfo unmarshalKeyInfo(XMLStructure xmlStructure) throws MarshalException {

        // Only DOM-backed structures are accepted; any other XMLStructure is rejected before a
        // node is read.
        if (!(xmlStructure instanceof DOMStructure)) {
            throw new MarshalException("This XMLSignatureFactory supports the DOM mechanism only.");
        }

        Node node = ((DOMStructure)xmlStructure).getNode();
        // A new context is made on each call, so nothing set on an earlier call's context reaches
        // this one.
        DOMCryptoContext context = new DOMCryptoContext();

        try {
            // getInstance picks the structure class from the node; when it yields anything other
            // than a KeyInfoImpl, the cast fails and is reported below as a MarshalException.
            return (KeyInfoImpl)iaik.xml.crypto.dom.DOMStructure.getInstance(node, context);
        }
        catch (ClassCastException ex) {
            throw new MarshalException("Node specified in context is not a valid KeyInfo element.");
        }
    }
}
