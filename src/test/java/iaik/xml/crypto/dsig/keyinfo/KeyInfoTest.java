package iaik.xml.crypto.dsig.keyinfo;

import static org.junit.jupiter.api.Assertions.*;

import iaik.xml.crypto.XSecProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import iaik.xml.crypto.utils.DOMUtils;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyName;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class KeyInfoTest {

  static final javax.xml.crypto.dsig.keyinfo.KeyInfoFactory KIF = XMLSignatureFactory.getInstance("DOM",
      new XSecProvider()).getKeyInfoFactory();

  static Document newDocument() throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(new ByteArrayInputStream("<root/>".getBytes()));
  }

  /**
   * Marshals the KeyInfo into a new document and unmarshals it again.
   */
  static KeyInfo roundTrip(KeyInfo keyInfo) throws Exception {
    Document document = newDocument();
    keyInfo.marshal(new DOMStructure(document.getDocumentElement()), new iaik.xml.crypto.dom.DOMCryptoContext());
    return KIF.unmarshalKeyInfo(new DOMStructure(document.getDocumentElement().getFirstChild()));
  }

  static X509Certificate certificate(Path dir) throws Exception {
    File store = dir.resolve("test.p12").toFile();
    Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-keyalg", "RSA", "-alias", "test", "-dname", "CN=Test", "-storetype", "PKCS12",
        "-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start();
    assertEquals(0, keytool.waitFor());
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    keyStore.load(Files.newInputStream(store.toPath()), "changeit".toCharArray());
    return (X509Certificate) keyStore.getCertificate("test");
  }

  @Test
  void keyInfoContentRoundTrips(@TempDir Path dir) throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair rsa = generator.generateKeyPair();
    generator = KeyPairGenerator.getInstance("DSA");
    generator.initialize(1024);
    KeyPair dsa = generator.generateKeyPair();
    X509Certificate certificate = certificate(dir);

    KeyInfo keyInfo = roundTrip(KIF.newKeyInfo(List.of(KIF.newKeyName("alice"), KIF.newKeyValue(rsa.getPublic()),
        KIF.newKeyValue(dsa.getPublic()), KIF.newX509Data(List.of(certificate, "CN=Alice",
            KIF.newX509IssuerSerial("CN=Test", BigInteger.valueOf(42))))), "ki"));

    assertEquals("ki", keyInfo.getId());
    List content = keyInfo.getContent();
    assertEquals("alice", ((KeyName) content.get(0)).getName());
    assertEquals(rsa.getPublic(), ((KeyValue) content.get(1)).getPublicKey());
    assertEquals(dsa.getPublic(), ((KeyValue) content.get(2)).getPublicKey());
    List x509 = ((X509Data) content.get(3)).getContent();
    assertEquals(certificate, x509.get(0));
    assertEquals("CN=Alice", x509.get(1));
    assertEquals("CN=Test", ((X509IssuerSerial) x509.get(2)).getIssuerName());
    assertEquals(BigInteger.valueOf(42), ((X509IssuerSerial) x509.get(2)).getSerialNumber());
  }

  @Test
  void retrievalMethodRoundTrips() throws Exception {
    XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
    Transform xpath = fac.newTransform(Transform.XPATH, new XPathFilterParameterSpec("self::*"));
    RetrievalMethod plain = (RetrievalMethod) roundTrip(KIF.newKeyInfo(List.of(KIF.newRetrievalMethod("#a"))))
        .getContent().get(0);
    assertEquals("#a", plain.getURI());
    RetrievalMethod full = (RetrievalMethod) roundTrip(KIF.newKeyInfo(List.of(KIF.newRetrievalMethod("#k",
        KeyValue.RSA_TYPE, List.of(xpath))))).getContent().get(0);
    assertEquals("#k", full.getURI());
    assertEquals(KeyValue.RSA_TYPE, full.getType());
    assertEquals(Transform.XPATH, ((Transform) full.getTransforms().get(0)).getAlgorithm());
    assertEquals("self::*", ((XPathFilterParameterSpec) ((Transform) full.getTransforms().get(0))
        .getParameterSpec()).getXPath());

    Document document = newDocument();
    document.getDocumentElement().appendChild(document.createElementNS(XMLSignature.XMLNS, "ds:KeyInfo"))
        .appendChild(document.createElementNS(XMLSignature.XMLNS, "ds:RetrievalMethod"));
    assertThrows(MarshalException.class,
        () -> KIF.unmarshalKeyInfo(new DOMStructure(document.getDocumentElement().getFirstChild())));
  }

  private static final String SIGNED = "<root xmlns:ds='" + XMLSignature.XMLNS + "' xmlns:x='urn:x'>"
      + "<ds:KeyValue Id='k'><ds:RSAKeyValue><ds:Modulus>%s</ds:Modulus><ds:Exponent>%s</ds:Exponent>"
      + "</ds:RSAKeyValue></ds:KeyValue></root>";

  /**
   * Signs a document whose KeyInfo holds only a RetrievalMethod for the KeyValue with the Id "k".
   */
  private static Document signWithRetrievalMethod(KeyPair rsa) throws Exception {
    RSAPublicKey key = (RSAPublicKey) rsa.getPublic();
    Base64.Encoder base64 = Base64.getEncoder();
    String xml = String.format(SIGNED, base64.encodeToString(DOMUtils.bigInteger2byteArray(key.getModulus())),
        base64.encodeToString(DOMUtils.bigInteger2byteArray(key.getPublicExponent())));
    Document document = javax.xml.parsers.DocumentBuilderFactory.newNSInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(xml.getBytes()));
    XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
    XMLSignature signature = fac.newXMLSignature(fac.newSignedInfo(
        fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
        fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(fac.newReference("#k",
            fac.newDigestMethod(DigestMethod.SHA256, null)))),
        KIF.newKeyInfo(List.of(KIF.newRetrievalMethod("#k", KeyValue.RSA_TYPE, null))));
    DOMSignContext context = new DOMSignContext(rsa.getPrivate(), document.getDocumentElement());
    context.setIdAttributeNS((Element) document.getDocumentElement().getFirstChild(), null, "Id");
    signature.sign(context);
    return document;
  }

  private static DOMValidateContext validateContext(Document document, KeySelector selector) {
    Element signature = (Element) document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
    DOMValidateContext context = new DOMValidateContext(selector, signature);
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
        NodeSetData data = (NodeSetData) ((RetrievalMethod) keyInfo.getContent().get(0)).dereference(context);
        Node node = (Node) data.iterator().next();
        PublicKey key = ((KeyValue) iaik.xml.crypto.dom.DOMStructure.getInstance(node,
            (javax.xml.crypto.dom.DOMCryptoContext) context)).getPublicKey();
        return () -> key;
      } catch (Exception ex) {
        throw new KeySelectorException(ex);
      }
    }
  }

  @Test
  void retrievalMethodDereferencesTheElement() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    Document document = signWithRetrievalMethod(generator.generateKeyPair());
    Element keyValue = (Element) document.getDocumentElement().getFirstChild();
    int attributes = keyValue.getAttributes().getLength();

    DOMValidateContext context = validateContext(document, new RetrievalMethodSelector());
    XMLSignature signature = XMLSignatureFactory.getInstance("DOM", new XSecProvider()).unmarshalXMLSignature(context);
    assertTrue(signature.validate(context));
    RetrievalMethod method = (RetrievalMethod) signature.getKeyInfo().getContent().get(0);
    Iterator nodes = ((NodeSetData) method.dereference(context)).iterator();
    assertSame(keyValue, nodes.next());
    assertFalse(nodes.hasNext());
    assertEquals(attributes, keyValue.getAttributes().getLength());
  }

  @Test
  void retrievalMethodTransformChains() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    Document document = signWithRetrievalMethod(generator.generateKeyPair());
    Element keyValue = (Element) document.getDocumentElement().getFirstChild();
    XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
    DOMValidateContext context = validateContext(document, new RetrievalMethodSelector());
    Element keyInfo = (Element) document.getElementsByTagNameNS(XMLSignature.XMLNS, "KeyInfo").item(0);

    Transform xpath = fac.newTransform(Transform.XPATH, new XPathFilterParameterSpec("true()"));
    KIF.newKeyInfo(List.of(KIF.newRetrievalMethod("#k", null, List.of(xpath)))).marshal(new DOMStructure(keyInfo),
        context);
    RetrievalMethod method = (RetrievalMethod) KIF.unmarshalKeyInfo(new DOMStructure(keyInfo.getLastChild()))
        .getContent().get(0);
    assertSame(keyValue, ((NodeSetData) method.dereference(context)).iterator().next());

    Transform c14n = fac.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null);
    KIF.newKeyInfo(List.of(KIF.newRetrievalMethod("#k", null, List.of(c14n)))).marshal(new DOMStructure(keyInfo),
        context);
    method = (RetrievalMethod) KIF.unmarshalKeyInfo(new DOMStructure(keyInfo.getLastChild())).getContent().get(0);
    String octets = new String(((OctetStreamData) method.dereference(context)).getOctetStream().readAllBytes());
    assertTrue(octets.startsWith("<ds:KeyValue xmlns:ds="), octets);

    KIF.newKeyInfo(List.of(KIF.newRetrievalMethod("#nothing"))).marshal(new DOMStructure(keyInfo), context);
    RetrievalMethod missing = (RetrievalMethod) KIF.unmarshalKeyInfo(new DOMStructure(keyInfo.getLastChild()))
        .getContent().get(0);
    assertThrows(URIReferenceException.class, () -> missing.dereference(context));
  }
}
