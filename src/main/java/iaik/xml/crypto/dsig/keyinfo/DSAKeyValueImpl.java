package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.utils.DOMUtils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * KeyValue content of DSA type. It marshals P, Q, G and Y as child elements, and rebuilds a
 * DSAPublicKey from those children through the JCA "DSA" KeyFactory.
 */
public class DSAKeyValueImpl extends KeyValueType {

  /**
   * Creates an instance of {@link KeyValue} from the specified DOM node.
   * 
   * @param context
   *          the <code>context</code> contains additional algorithm specific or implementaiton specific data.
   * @param node
   *          from this {@link Node} the {@link KeyValue} is created.
   * @throws MarshalException
   *           if the <code>node</code> does not contain a valid {@link KeyValue}.
   * @throws NullPointerException
   *           If <code>context</code> is <code>null</code>.
   */
  public DSAKeyValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
    // The superclass constructor must run first, so the null check on context only follows it.
    super(node);
    if (context == null)
      throw new NullPointerException("Argument 'context' must not be null");
    unmarshal(context);
    // A key left unset by unmarshalling is reported as incomplete content, so no instance exists
    // without a key.
    if (publicKey_ == null)
      throw new MarshalException("The content of element '" + node + "' is not complete.");
  }

  /**
   * Creates an instance of {@link KeyValue}.
   * 
   * @param publicKey
   *          the {@link PublicKey} from which the {@link KeyValue} is initialised.
   */
  public DSAKeyValueImpl(DSAPublicKey publicKey) {
    super(publicKey);
  }

  public String getLocalName() {

    return "DSAKeyValue";
  }

  /**
   * Marshals the {@link XMLStructure} into the parent node.
   * 
   * @param context
   *          the {@link DOMCryptoContext}
   * @param parent
   *          the node into which the {@link XMLStructure} is marshalled.
   * @param nextSibling
   *          the node before which the {@link XMLStructure} is marshalled (may be <code>null</code>)
   * @return the marshalled key value node
   * @throws MarshalException
   */
  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {

    // Children are appended in schema order P, Q, G, Y. Keep this order when adding elements,
    // because DSAKeyValue is defined as a sequence.
    Node keyValue = super.marshal(context, parent, nextSibling);
    Document document = DOMUtils.getOwnerDocument(parent);
    // Uses the prefix the context maps to the XML Signature namespace, falling back to the
    // context's default prefix.
    String prefix = context.getNamespacePrefix(XMLSignature.XMLNS, context.getDefaultNamespacePrefix());

    DSAPublicKey pubKey = (DSAPublicKey) publicKey_;
    DSAParams params = pubKey.getParams();
    // Without domain parameters only Y is written.
    if (params != null) {
      BigInteger p = params.getP();
      BigInteger q = params.getQ();
      // P and Q are written as a pair or not at all, since the schema allows them only together.
      if (p != null && q != null) {
        // P + Q
        Element pElem = document.createElementNS(XMLSignature.XMLNS, getQualifiedName(prefix, "P"));
        Element qElem = document.createElementNS(XMLSignature.XMLNS, getQualifiedName(prefix, "Q"));
        addBytesToElement(pElem, DOMUtils.bigInteger2byteArray(p), context);
        addBytesToElement(qElem, DOMUtils.bigInteger2byteArray(q), context);
        keyValue.appendChild(pElem);
        keyValue.appendChild(qElem);
      }
      // G (optional)
      BigInteger g = params.getG();
      // G may be written even when P and Q are not.
      if (g != null) {
        Element gElem = document.createElementNS(XMLSignature.XMLNS, getQualifiedName(prefix, "G"));
        addBytesToElement(gElem, DOMUtils.bigInteger2byteArray(g), context);
        keyValue.appendChild(gElem);
      }
    }
    // Y
    BigInteger y = pubKey.getY();
    Element yElem = document.createElementNS(XMLSignature.XMLNS, getQualifiedName(prefix, "Y"));
    addBytesToElement(yElem, DOMUtils.bigInteger2byteArray(y), context);
    keyValue.appendChild(yElem);
    return keyValue;
  }

  /**
   * Parses the content of a <code>&lt;KeyValue&gt;</code> element of type specific <code>&lt;DSAKeyValue&gt;</code>.
   * 
   * @param nodes
   *          the nodes to parse
   * @param context
   *          the context of the operation.
   */
  protected void unmarshalStructures(NodeList nodes, DOMCryptoContext context) throws MarshalException {
    // Returning here leaves the key unset.
    if (nodes == null)
      return;

    BigInteger p = null;
    BigInteger q = null;
    BigInteger g = null;
    BigInteger y = null;
    // The order of the children is not checked. A repeated element overwrites the earlier value,
    // and other names such as J or Seed are skipped.
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      // Non-element nodes and elements outside the XML Signature namespace are ignored.
      if (node.getNodeType() != Node.ELEMENT_NODE || !XMLSignature.XMLNS.equals(node.getNamespaceURI()))
        continue;

      // The bytes are read as an unsigned big-endian magnitude: {0x00, 0x80} and {0x80} both give
      // 128, and no bytes give 0.
      if (node.getLocalName().equals("P"))
        p = new BigInteger(1, getBytesFromElement((Element) node));
      else if (node.getLocalName().equals("Q"))
        q = new BigInteger(1, getBytesFromElement((Element) node));
      else if (node.getLocalName().equals("G"))
        g = new BigInteger(1, getBytesFromElement((Element) node));
      else if (node.getLocalName().equals("Y"))
        y = new BigInteger(1, getBytesFromElement((Element) node));
    } // for each node

    // A component absent from the input leaves no key to build
    if (p == null || q == null || g == null || y == null)
      throw new MarshalException("Failed to create DSA key.");

    // Generate and set the new PublicKey
    DSAPublicKeySpec publicKeySpec = new DSAPublicKeySpec(y, p, q, g);
    try {
      // The factory is looked up among the installed providers, so the resulting key class depends
      // on provider order.
      KeyFactory keyFactory = KeyFactory.getInstance("DSA");
      publicKey_ = (DSAPublicKey) keyFactory.generatePublic(publicKeySpec);
    } catch (NoSuchAlgorithmException e) {
      throw new MarshalException("Failed to create DSA key.");
    } catch (InvalidKeySpecException e) {
      throw new MarshalException("Failed to create DSA key.");
    } // catch
  }

}
