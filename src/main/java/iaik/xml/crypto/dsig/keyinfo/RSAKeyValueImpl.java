/*
 * Converts between an RSA public key and an RSAKeyValue element whose Modulus and Exponent
 * children hold the key's two numbers. Marshalling lets the superclass create the root element and
 * then appends Modulus followed by Exponent, each written through addBytesToElement. Unmarshalling
 * runs the other way: unmarshalStructures collects both numbers from the child elements and
 * rebuilds the key through a JCA KeyFactory. The node constructor then rejects the element if no
 * key resulted.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.utils.DOMUtils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The <code>RSAKeyValueImpl</code> implements the RSA public key payload of the KeyValue element.
 */
public class RSAKeyValueImpl extends KeyValueType {

    /**
     * Constructor
     */
    public RSAKeyValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(node);

        if (context == null) {
            throw new NullPointerException("Argument 'context' must not be null");
        }
        else {
            // unmarshal the data
            unmarshal(context);

            // publicKey_ is set only at the end of a successful unmarshalStructures run; every
            // other path leaves it null here.
            if (publicKey_ == null) {
                throw new MarshalException("The content of element '" + node + "' is not complete.");
            }
        }
    }

    /**
     * Constructor
     */
    public RSAKeyValueImpl(RSAPublicKey publicKey) {
        // The parameter type restricts this constructor to RSA keys, which marshal relies on when
        // it casts publicKey_.
        super(publicKey);
    }

    public String getLocalName() {
        return "RSAKeyValue";
    }

    /* (non-Javadoc)
     * @see iaik.xml.crypto.dom.XmldsigDOMStructure#marshal(javax.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Node, org.w3c.dom.Node)
     */
    public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
        // marshal 'RSAKeyValue' element
        Node root = super.marshal(context, parent, nextSibling);

        Document doc = DOMUtils.getOwnerDocument(parent);

        // Children use the prefix the context maps to the XML signature namespace, falling back to
        // the context's default prefix.
        String dsPrefix = context.getNamespacePrefix(XMLSignature.XMLNS, context.getDefaultNamespacePrefix());

        RSAPublicKey rsaPublicKey = (RSAPublicKey)publicKey_;
        BigInteger modulus = rsaPublicKey.getModulus();
        BigInteger exponent = rsaPublicKey.getPublicExponent();

        Element modulusElement = doc.createElementNS(XMLSignature.XMLNS, getQualifiedName(dsPrefix, "Modulus"));
        Element exponentElement = doc.createElementNS(XMLSignature.XMLNS, getQualifiedName(dsPrefix, "Exponent"));

        // Each number becomes a byte array through DOMUtils before addBytesToElement writes it
        // into its element.
        addBytesToElement(modulusElement, DOMUtils.bigInteger2byteArray(modulus), context);
        addBytesToElement(exponentElement, DOMUtils.bigInteger2byteArray(exponent), context);

        // Modulus is appended before Exponent.
        root.appendChild(modulusElement);
        root.appendChild(exponentElement);

        return root;
    }

    /* (non-Javadoc)
     * @see iaik.xml.crypto.dom.XmldsigDOMStructure#unmarshalStructures(org.w3c.dom.NodeList, javax.xml.crypto.dom.DOMCryptoContext)
     */
    protected void unmarshalStructures(NodeList nodeList, DOMCryptoContext context) throws MarshalException {

        if (nodeList == null) {
            return;
        }

        BigInteger modulus = null;
        BigInteger exponent = null;

        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);

            // Only element children in the XML signature namespace are considered; other nodes and
            // other local names are skipped, and a repeated Modulus or Exponent overwrites the
            // earlier one.
            if ((node.getNodeType() == Node.ELEMENT_NODE) && XMLSignature.XMLNS.equals(node.getNamespaceURI())) {
                if (node.getLocalName().equals("Modulus")) {
                    // Signum 1 reads the bytes as an unsigned magnitude, so a leading byte 0x80
                    // gives 128 rather than -128 and the value cannot come out negative.
                    modulus = new BigInteger(1, getBytesFromElement((Element)node));
                }
                else if (node.getLocalName().equals("Exponent")) {
                    exponent = new BigInteger(1, getBytesFromElement((Element)node));
                }
            }
        }

        // Both values are required; a missing Modulus or Exponent fails here, before any key is
        // built.
        if ((modulus == null) || (exponent == null)) {
            throw new MarshalException("Failed to create RSA key.");
        }

        RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, exponent);

        try {
            // The RSA KeyFactory comes from the installed JCA providers; its two checked failures
            // are both reported as the same MarshalException, without the cause.
            KeyFactory factory = KeyFactory.getInstance("RSA");
            publicKey_ = (RSAPublicKey)factory.generatePublic(spec);
        }
        catch (NoSuchAlgorithmException ex) {
            throw new MarshalException("Failed to create RSA key.");
        }
        catch (InvalidKeySpecException ex) {
            throw new MarshalException("Failed to create RSA key.");
        }
    }
}
