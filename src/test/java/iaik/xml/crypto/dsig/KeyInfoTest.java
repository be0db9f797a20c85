/*
 * Runs round-trip and dereferencing tests for KeyInfo content. Each round trip marshals a KeyInfo
 * into a parent element and unmarshals the last child again, then compares names, keys, X.509
 * entries and RetrievalMethod attributes. The signing helper builds a document with an Id-bearing
 * KeyValue and a signature whose KeyInfo holds only a RetrievalMethod pointing at it.
 * RetrievalMethodSelector then resolves the key through that RetrievalMethod during validation,
 * and the later tests check what dereferencing returns with and without transforms.
 */
package iaik.xml.crypto.dsig;

import static iaik.xml.crypto.dsig.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import iaik.xml.crypto.utils.DOMUtils;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyName;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class KeyInfoTest {

  /**
   * The factory comes from the shared FAC, so the test exercises the same provider's KeyInfo
   * implementations.
   */
  static final KeyInfoFactory KIF = FAC.getKeyInfoFactory();

  /**
   * Marshals the KeyInfo into the parent and unmarshals it again.
   */
  static KeyInfo roundTrip(KeyInfo keyInfo, Element parent, XMLCryptoContext context) throws Exception {
    keyInfo.marshal(new DOMStructure(parent), context);
    // The new KeyInfo is appended as the parent's last child. Repeated calls on one parent
    // therefore each read back the newest KeyInfo.
    return KIF.unmarshalKeyInfo(new DOMStructure(parent.getLastChild()));
  }

  static X509Certificate certificate(Path dir) throws Exception {
    Path store = dir.resolve("test.p12");
    // Runs the JDK keytool to create a PKCS12 store with a self-signed RSA certificate for
    // CN=Test. The exit code must be zero before the store is loaded.
    Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-keyalg", "RSA", "-alias", "test", "-dname", "CN=Test", "-storetype", "PKCS12",
        "-keystore", store.toString(), "-storepass", "changeit").start();
    assertEquals(0, keytool.waitFor());
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    keyStore.load(Files.newInputStream(store), "changeit".toCharArray());
    return (X509Certificate) keyStore.getCertificate("test");
  }

  @Test
  void keyInfoContentRoundTrips(@TempDir Path dir) throws Exception {
    KeyPair dsa = generate("DSA", 1024);
    X509Certificate certificate = certificate(dir);
    // The content order KeyName, RSA KeyValue, DSA KeyValue, X509Data must survive the round trip.
    // The asserts below read the entries back by index.
    KeyInfo keyInfo = roundTrip(KIF.newKeyInfo(List.of(KIF.newKeyName("alice"), KIF.newKeyValue(RSA.getPublic()),
        KIF.newKeyValue(dsa.getPublic()), KIF.newX509Data(List.of(certificate, "CN=Alice",
            KIF.newX509IssuerSerial("CN=Test", BigInteger.valueOf(42))))), "ki"),
        parse("<root/>").getDocumentElement(), new iaik.xml.crypto.dom.DOMCryptoContext());

    assertEquals("ki", keyInfo.getId());
    List content = keyInfo.getContent();
    assertEquals("alice", ((KeyName) content.get(0)).getName());
    assertEquals(RSA.getPublic(), ((KeyValue) content.get(1)).getPublicKey());
    assertEquals(dsa.getPublic(), ((KeyValue) content.get(2)).getPublicKey());
    // Inside X509Data, the certificate, the String subject name and the issuer-serial have to come
    // back in the same order and with the same types.
    List x509 = ((X509Data) content.get(3)).getContent();
    assertEquals(certificate, x509.get(0));
    assertEquals("CN=Alice", x509.get(1));
    assertEquals("CN=Test", ((X509IssuerSerial) x509.get(2)).getIssuerName());
    assertEquals(BigInteger.valueOf(42), ((X509IssuerSerial) x509.get(2)).getSerialNumber());
  }

  @Test
  void retrievalMethodRoundTrips() throws Exception {
    Element root = parse("<root/>").getDocumentElement();
    XMLCryptoContext context = new iaik.xml.crypto.dom.DOMCryptoContext();
    Transform xpath = FAC.newTransform(Transform.XPATH, new XPathFilterParameterSpec("self::*"));
    // Covers a RetrievalMethod carrying only a URI, followed by one with a Type and an XPath
    // transform.
    RetrievalMethod plain = (RetrievalMethod) roundTrip(KIF.newKeyInfo(List.of(KIF.newRetrievalMethod("#a"))), root,
        context).getContent().get(0);
    assertEquals("#a", plain.getURI());
    RetrievalMethod full = (RetrievalMethod) roundTrip(KIF.newKeyInfo(List.of(KIF.newRetrievalMethod("#k",
        KeyValue.RSA_TYPE, List.of(xpath)))), root, context).getContent().get(0);
    assertEquals("#k", full.getURI());
    assertEquals(KeyValue.RSA_TYPE, full.getType());
    assertEquals("self::*", ((XPathFilterParameterSpec) ((Transform) full.getTransforms().get(0))
        .getParameterSpec()).getXPath());

    ((Element) root.getLastChild().getFirstChild()).removeAttribute("URI");
    assertThrows(MarshalException.class, () -> KIF.unmarshalKeyInfo(new DOMStructure(root.getLastChild())));
  }

  /**
   * Signs a document whose KeyInfo holds only a RetrievalMethod for a KeyValue with the Id "k" beside it.
   */
  private static Document signWithRetrievalMethod() throws Exception {
    RSAPublicKey key = (RSAPublicKey) RSA.getPublic();
    Base64.Encoder base64 = Base64.getEncoder();
    // The key is written as unsigned base64 Modulus and Exponent, so the KeyValue parsed later
    // equals the RSA public key.
    Document document = parse("<root xmlns:ds='" + XMLSignature.XMLNS + "' xmlns:x='urn:x'><ds:KeyValue Id='k'>"
        + "<ds:RSAKeyValue><ds:Modulus>" + base64.encodeToString(DOMUtils.bigInteger2byteArray(key.getModulus()))
        + "</ds:Modulus><ds:Exponent>" + base64.encodeToString(DOMUtils.bigInteger2byteArray(key.getPublicExponent()))
        + "</ds:Exponent></ds:RSAKeyValue></ds:KeyValue></root>");
    DOMSignContext context = new DOMSignContext(RSA.getPrivate(), document.getDocumentElement());
    // Registers Id as an ID attribute so that "#k" resolves to the KeyValue while signing.
    context.setIdAttributeNS((Element) document.getDocumentElement().getFirstChild(), null, "Id");
    // The signature is appended to the document element after the KeyValue, which therefore stays
    // its first child. Its one reference and its RetrievalMethod both point at "#k".
    FAC.newXMLSignature(FAC.newSignedInfo(
        inclusive(FAC),
        FAC.newSignatureMethod(javax.xml.crypto.dsig.SignatureMethod.RSA_SHA256, null), List.of(reference(FAC, "#k"))),
        KIF.newKeyInfo(List.of(KIF.newRetrievalMethod("#k", KeyValue.RSA_TYPE, null)))).sign(context);
    return document;
  }

  private static DOMValidateContext validateContext(Document document) {
    DOMValidateContext context = new DOMValidateContext(new RetrievalMethodSelector(), signatureElement(document));
    // A new context needs the Id registered again for "#k" to resolve during validation and
    // dereferencing.
    context.setIdAttributeNS((Element) document.getDocumentElement().getFirstChild(), null, "Id");
    return context;
  }

  /**
   * Takes the key from the KeyValue that the first RetrievalMethod of the KeyInfo names.
   */
  static class RetrievalMethodSelector extends KeySelector {
    public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
        XMLCryptoContext context) throws KeySelectorException {
      try {
        // Dereferencing yields a node set whose first node is the KeyValue element.
        // DOMStructure.getInstance turns that element into a KeyValue structure, and its key is
        // returned through a lambda, since KeySelectorResult has only getKey. Any failure becomes
        // a KeySelectorException.
        NodeSetData data = (NodeSetData) ((RetrievalMethod) keyInfo.getContent().get(0)).dereference(context);
        PublicKey key = ((KeyValue) iaik.xml.crypto.dom.DOMStructure.getInstance((Node) data.iterator().next(),
            (javax.xml.crypto.dom.DOMCryptoContext) context)).getPublicKey();
        return () -> key;
      } catch (Exception ex) {
        throw new KeySelectorException(ex);
      }
    }
  }

  @Test
  void retrievalMethodDereferencesTheElement() throws Exception {
    Document document = signWithRetrievalMethod();
    Element keyValue = (Element) document.getDocumentElement().getFirstChild();
    // Records the attribute count so the test can confirm that validating and dereferencing leave
    // the KeyValue's attributes as they were.
    int attributes = keyValue.getAttributes().getLength();

    DOMValidateContext context = validateContext(document);
    XMLSignature signature = FAC.unmarshalXMLSignature(context);
    assertTrue(signature.validate(context));
    RetrievalMethod method = (RetrievalMethod) signature.getKeyInfo().getContent().get(0);
    Iterator nodes = ((NodeSetData) method.dereference(context)).iterator();
    // The node set holds exactly one node, the KeyValue element itself rather than a copy.
    assertSame(keyValue, nodes.next());
    assertFalse(nodes.hasNext());
    assertEquals(attributes, keyValue.getAttributes().getLength());
  }

  @Test
  void retrievalMethodTransformChains() throws Exception {
    Document document = signWithRetrievalMethod();
    Element keyValue = (Element) document.getDocumentElement().getFirstChild();
    DOMValidateContext context = validateContext(document);
    // The RetrievalMethods are marshalled into the signature's KeyInfo, so they sit inside the
    // document where "#k" resolves.
    Element keyInfo = (Element) document.getElementsByTagNameNS(XMLSignature.XMLNS, "KeyInfo").item(0);

    // The XPath true() keeps every node, so the first node is still the KeyValue element.
    Transform xpath = FAC.newTransform(Transform.XPATH, new XPathFilterParameterSpec("true()"));
    RetrievalMethod method = (RetrievalMethod) roundTrip(KIF.newKeyInfo(List.of(KIF.newRetrievalMethod("#k", null,
        List.of(xpath)))), keyInfo, context).getContent().get(0);
    assertSame(keyValue, ((NodeSetData) method.dereference(context)).iterator().next());

    // A canonicalization transform turns the node set into octets. Inclusive canonicalization
    // renders the in-scope ds prefix declaration on the KeyValue.
    Transform c14n = FAC.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null);
    method = (RetrievalMethod) roundTrip(KIF.newKeyInfo(List.of(KIF.newRetrievalMethod("#k", null, List.of(c14n)))),
        keyInfo, context).getContent().get(0);
    String octets = new String(((OctetStreamData) method.dereference(context)).getOctetStream().readAllBytes());
    assertTrue(octets.startsWith("<ds:KeyValue xmlns:ds="), octets);

    // An Id that no element carries unmarshals without complaint and fails only on dereference,
    // with URIReferenceException.
    RetrievalMethod missing = (RetrievalMethod) roundTrip(KIF.newKeyInfo(List.of(KIF.newRetrievalMethod("#none"))),
        keyInfo, context).getContent().get(0);
    assertThrows(URIReferenceException.class, () -> missing.dereference(context));
  }
}
