/*
 * Reads, writes and applies one ds:Transform. A JDK TransformService of the DOM mechanism is
 * created for the algorithm and owns the parameters: it parses them from the element, writes them
 * on marshal and yields the parameter spec. transform applies the enveloped signature, XPath,
 * XPath Filter 2.0, XSLT and base64 algorithms here on node sets or octets, and passes any other
 * algorithm to the service. The static helper toOctets turns any result into bytes, and
 * SignedInfoImpl and ReferenceType use the same helpers.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;
import javax.xml.crypto.dsig.spec.XSLTTransformParameterSpec;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A <code>Transform</code>. The JDK's <code>TransformService</code> for the algorithm reads and writes the
 * parameters and canonicalizes; the enveloped signature, XPath, XPath Filter 2.0, XSLT and base64 transforms
 * are applied here.
 */
public class TransformImpl extends XmldsigDOMStructure implements Transform {

  /**
   * The JDK's transform service for the algorithm.
   */
  protected TransformService service_;

  /**
   * Creates a transform with parameters given as a spec.
   */
  public TransformImpl(String algorithm, TransformParameterSpec params) throws NoSuchAlgorithmException,
      InvalidAlgorithmParameterException {
    // init with the spec validates it for the algorithm; an unknown algorithm or a wrong spec
    // throws.
    service_ = TransformService.getInstance(algorithm, "DOM");
    service_.init(params);
    algorithm_ = algorithm;
  }

  /**
   * Creates a transform with its parameter element (e.g. <code>ds:XPath</code>) given as a structure.
   */
  public TransformImpl(String algorithm, DOMStructure params) throws NoSuchAlgorithmException,
      InvalidAlgorithmParameterException {
    service_ = TransformService.getInstance(algorithm, "DOM");
    if (params == null) {
      // The cast picks the spec overload of init.
      service_.init((TransformParameterSpec) null);
    } else {
      // the service reads its parameters from the children of a Transform element
      Node node = params.getNode();
      // The parameter node is deep-cloned into a new ds:Transform of its own document, so the
      // caller's node keeps its place.
      Element transform = DOMUtils.getOwnerDocument(node).createElementNS(XMLSignature.XMLNS, "Transform");
      transform.appendChild(node.cloneNode(true));
      service_.init(new DOMStructure(transform), null);
    }
    algorithm_ = algorithm;
  }

  /**
   * Unmarshals a transform from its element.
   */
  public TransformImpl(DOMCryptoContext context, Node node) throws MarshalException {
    // unmarshal sets algorithm_ from the element before the service is looked up.
    super(node);
    unmarshal(context);
    try {
      service_ = TransformService.getInstance(algorithm_, "DOM");
      service_.init(new DOMStructure(node), context);
    } catch (GeneralSecurityException | NullPointerException ex) {
      throw new MarshalException("Cannot read transform " + algorithm_ + ": " + ex, ex);
    }
  }

  public String getLocalName() {
    return "Transform";
  }

  public AlgorithmParameterSpec getParameterSpec() {
    return service_.getParameterSpec();
  }

  protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Element element = super.marshalElement(context, parent, nextSibling);
    // The service writes the parameter children into the newly created element.
    service_.marshalParams(new DOMStructure(element), context);
    return element;
  }

  public Data transform(Data data, XMLCryptoContext context) throws TransformException {
    switch (algorithm_) {
    case Transform.ENVELOPED:
      Node signature = getSignatureElement();
      // Drops every node of the subtree of the ds:Signature that encloses this transform's
      // element, keeping the rest in input order.
      return filter(data, node -> !isInside(node, signature));
    case Transform.XPATH:
      XPathFilterParameterSpec xpath = (XPathFilterParameterSpec) getParameterSpec();
      XPathExpression expression = compile(xpath.getXPath(), xpath.getNamespaceMap());
      // A node is kept when the expression, evaluated with that node as context, is true.
      return filter(data, node -> (Boolean) expression.evaluate(node, XPathConstants.BOOLEAN));
    case Transform.XPATH2:
      return filter(data, xpath2Filter(data));
    case Transform.XSLT:
      return xslt(data, context);
    case Transform.BASE64:
      return base64(data);
    default:
      // Other algorithms, such as canonicalization, are done entirely by the JDK service.
      return service_.transform(data, context);
    }
  }

  public Data transform(Data data, XMLCryptoContext context, OutputStream os) throws TransformException {
    // The result is turned into octets and written out; null is returned because the data has gone
    // to the stream.
    Data result = transform(data, context);
    try {
      os.write(toOctets(result, context));
      return null;
    } catch (IOException ex) {
      throw new TransformException(ex);
    }
  }

  /**
   * Returns the octets of the data; a node set is canonicalized with inclusive C14N.
   */
  static byte[] toOctets(Data data, XMLCryptoContext context) throws TransformException {
    try {
      // A node set becomes octets through a new inclusive C14N service without comments, so the
      // same nodes always give the same bytes.
      if (data instanceof NodeSetData) {
        TransformService c14n = TransformService.getInstance(CanonicalizationMethod.INCLUSIVE, "DOM");
        c14n.init(null);
        data = c14n.transform(data, context);
      }
      // Non-node-set data must be octet data; its stream is read to the end.
      return ((OctetStreamData) data).getOctetStream().readAllBytes();
    } catch (GeneralSecurityException | IOException ex) {
      throw new TransformException(ex);
    }
  }

  private interface NodeTest {
    boolean test(Node node) throws XPathExpressionException;
  }

  /**
   * XPath-based transforms accept only node sets; octet input throws TransformException.
   */
  private static Iterator nodes(Data data) throws TransformException {
    if (!(data instanceof NodeSetData))
      throw new TransformException("A node set is required as input.");
    return ((NodeSetData) data).iterator();
  }

  private static Data filter(Data data, NodeTest test) throws TransformException {
    // Input order is kept, and a failing XPath evaluation becomes a TransformException.
    List nodes = new ArrayList();
    try {
      for (Iterator it = nodes(data); it.hasNext();) {
        Node node = (Node) it.next();
        if (test.test(node))
          nodes.add(node);
      }
    } catch (XPathExpressionException ex) {
      throw new TransformException(ex);
    }
    return new DOMNodeSetData(nodes.iterator());
  }

  private static boolean isInside(Node node, Node ancestor) {
    // Walks up from node through DOMUtils.getParent; true when ancestor is met, including node
    // itself.
    for (; node != null; node = DOMUtils.getParent(node))
      if (node == ancestor)
        return true;
    return false;
  }

  /**
   * Returns the ds:Signature element that contains this transform's element.
   */
  private Node getSignatureElement() {
    Node node = getNode();
    // Climbs parent nodes until a Signature element in the XML Signature namespace, or null if
    // none encloses it.
    while (node != null && !("Signature".equals(node.getLocalName()) && XMLSignature.XMLNS.equals(node.getNamespaceURI())))
      node = node.getParentNode();
    return node;
  }

  private static XPathExpression compile(String expression, Map namespaces) throws TransformException {
    javax.xml.xpath.XPath xpath = XPathFactory.newInstance().newXPath();
    xpath.setNamespaceContext(new NamespaceContext() {
      public String getNamespaceURI(String prefix) {
        // Prefixes come only from the given map; an unmapped prefix resolves to
        // XMLConstants.NULL_NS_URI, meaning no namespace.
        return namespaces.containsKey(prefix) ? (String) namespaces.get(prefix) : XMLConstants.NULL_NS_URI;
      }

      public String getPrefix(String namespaceURI) {
        // Compiling needs only prefix-to-URI lookup, so the reverse lookups return null.
        return null;
      }

      public Iterator getPrefixes(String namespaceURI) {
        return null;
      }
    });
    try {
      return xpath.compile(expression);
    } catch (XPathExpressionException ex) {
      throw new TransformException(ex);
    }
  }

  /**
   * Builds the XPath Filter 2.0 filter: all nodes of the document, then each expression's subtrees
   * intersected, subtracted or united in turn.
   */
  private NodeTest xpath2Filter(Data data) throws TransformException {
    Iterator it = nodes(data);
    // Empty input gives a filter that rejects everything, and no expression is evaluated.
    if (!it.hasNext())
      return node -> false;
    // The expressions are evaluated against the owner document of the first input node, not
    // against the input set.
    Node document = DOMUtils.getOwnerDocument((Node) it.next());
    // The filter starts as every node of the document, so a first SUBTRACT of //ds:Signature
    // leaves all nodes but that subtree.
    Set filter = new HashSet(DOMUtils.collectNodes(document, true, new ArrayList()));
    for (Iterator types = ((XPathFilter2ParameterSpec) getParameterSpec()).getXPathList().iterator(); types.hasNext();) {
      XPathType type = (XPathType) types.next();
      List subtrees = new ArrayList();
      try {
        NodeList result = (NodeList) compile(type.getExpression(), type.getNamespaceMap()).evaluate(document,
            XPathConstants.NODESET);
        for (int i = 0; i < result.getLength(); i++)
          DOMUtils.collectNodes(result.item(i), true, subtrees);
      } catch (XPathExpressionException ex) {
        throw new TransformException(ex);
      }
      // INTERSECT keeps only the subtrees, SUBTRACT removes them, and any other filter type adds
      // them, applied in list order.
      if (type.getFilter() == XPathType.Filter.INTERSECT)
        filter.retainAll(subtrees);
      else if (type.getFilter() == XPathType.Filter.SUBTRACT)
        filter.removeAll(subtrees);
      else
        filter.addAll(subtrees);
    }
    // The returned test keeps an input node only if it is still in the set, so the result is the
    // input narrowed by the filter.
    return filter::contains;
  }

  private Data xslt(Data data, XMLCryptoContext context) throws TransformException {
    Node stylesheet = ((DOMStructure) ((XSLTTransformParameterSpec) getParameterSpec()).getStylesheet()).getNode();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      // the XSLT processor takes a stylesheet as a document of its own
      Document document = DocumentBuilderFactory.newNSInstance().newDocumentBuilder().newDocument();
      document.appendChild(document.importNode(stylesheet, true));
      // The input is first turned into octets (node sets through C14N) and parsed again as a
      // stream; the output is returned as octets.
      TransformerFactory.newInstance().newTransformer(new DOMSource(document))
          .transform(new StreamSource(new ByteArrayInputStream(toOctets(data, context))), new StreamResult(out));
    } catch (javax.xml.transform.TransformerException | ParserConfigurationException ex) {
      throw new TransformException(ex);
    }
    return new OctetStreamData(new ByteArrayInputStream(out.toByteArray()));
  }

  private static Data base64(Data data) throws TransformException {
    String text;
    // For a node set, only text nodes are joined and element markup is ignored.
    if (data instanceof NodeSetData) {
      StringBuilder builder = new StringBuilder();
      for (Iterator it = ((NodeSetData) data).iterator(); it.hasNext();) {
        Node node = (Node) it.next();
        if (node.getNodeType() == Node.TEXT_NODE)
          builder.append(node.getNodeValue());
      }
      text = builder.toString();
    } else {
      // Octet input is read as US-ASCII text; no context is needed because octets are not
      // canonicalized.
      text = new String(toOctets(data, null), java.nio.charset.StandardCharsets.US_ASCII);
    }
    try {
      // The MIME decoder skips line breaks and other characters outside the base64 alphabet;
      // malformed input becomes a TransformException.
      return new OctetStreamData(new ByteArrayInputStream(Base64.getMimeDecoder().decode(text)));
    } catch (IllegalArgumentException ex) {
      throw new TransformException(ex);
    }
  }
}
