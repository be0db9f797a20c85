/*
 * Shared fixtures for the provider tests: a factory built on a new XSecProvider instance, one RSA
 * key pair for the whole test run, and namespace-aware parsing. It also has shortcuts for SHA-256
 * references and for inclusive or enveloped algorithms. Signing goes through sign, which always
 * adds the shared RSA public key as a KeyValue. That key is why validate can use KeyValueSelector
 * rather than a fixed key. Tests that sign with other keys build their own signatures and pass the
 * key to the validate context directly.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Shared setup of the tests: the factory of this provider, documents, keys and a KeyValue key selector.
 */
class TestSupport {

  /**
   * The factory is built on a provider instance passed in directly, so the provider does not have
   * to be registered with the Security class.
   */
  static final XMLSignatureFactory FAC = XMLSignatureFactory.getInstance("DOM", new XSecProvider());

  /**
   * One RSA key pair is generated when the class loads and reused by every test.
   */
  static final KeyPair RSA = generate("RSA", 2048);

  /**
   * Checked exceptions are rethrown as IllegalStateException, which lets this method run inside a
   * static field initializer.
   */
  static KeyPair generate(String algorithm, int size) {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
      generator.initialize(size);
      return generator.generateKeyPair();
    } catch (Exception ex) {
      throw new IllegalStateException(ex);
    }
  }

  static Document parse(String xml) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Namespace awareness is needed so that getElementsByTagNameNS and the signature code can find
    // elements by namespace URI.
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  static String serialize(Node node) throws Exception {
    StringWriter writer = new StringWriter();
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(writer));
    return writer.toString();
  }

  /**
   * Returns the first Signature element of the document, or null when there is none.
   */
  static Element signatureElement(Document document) {
    return (Element) document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
  }

  static Reference reference(XMLSignatureFactory fac, String uri, Transform... transforms) throws Exception {
    // Always uses SHA-256, with no type and no Id. Calling it with no transforms gives an empty
    // transform list.
    return fac.newReference(uri, fac.newDigestMethod(DigestMethod.SHA256, null), List.of(transforms), null, null);
  }

  static CanonicalizationMethod inclusive(XMLSignatureFactory fac) throws Exception {
    return fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null);
  }

  static Transform enveloped(XMLSignatureFactory fac) throws Exception {
    return fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null);
  }

  /**
   * Signs with RSA-SHA256 and inclusive C14N, the public key as KeyValue; returns the signature.
   */
  static XMLSignature sign(XMLSignatureFactory fac, javax.xml.crypto.dsig.dom.DOMSignContext context,
      List references, List objects) throws Exception {
    // The KeyInfo always holds the shared RSA public key, whatever key the context signs with. A
    // null objects list leaves out Object elements.
    XMLSignature signature = fac.newXMLSignature(fac.newSignedInfo(inclusive(fac), fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null), references),
        fac.getKeyInfoFactory().newKeyInfo(Collections.singletonList(
            fac.getKeyInfoFactory().newKeyValue(RSA.getPublic()))), objects, null, null);
    signature.sign(context);
    return signature;
  }

  /**
   * Unmarshals the first signature of the document with this provider and validates it.
   */
  static boolean validate(Document document) throws Exception {
    // Relies on the KeyValue that sign wrote, so it only suits signatures whose KeyInfo begins
    // with a matching KeyValue.
    DOMValidateContext context = new DOMValidateContext(new KeyValueSelector(), signatureElement(document));
    return FAC.unmarshalXMLSignature(context).validate(context);
  }

  /**
   * Takes the key from the first KeyValue of the KeyInfo.
   */
  static class KeyValueSelector extends KeySelector {
    /**
     * Ignores purpose, method and context. The lambda runs only when getKey is called, so a
     * missing KeyInfo, a first entry that is not a KeyValue, or a failing getPublicKey surfaces
     * then as an IllegalStateException.
     */
    public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
        XMLCryptoContext context) {
      return () -> {
        try {
          return (Key) ((KeyValue) keyInfo.getContent().get(0)).getPublicKey();
        } catch (Exception ex) {
          throw new IllegalStateException(ex);
        }
      };
    }
  }
}
