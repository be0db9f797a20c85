/*
 * Tests how the provider handles Object, Manifest and SignatureProperties content and how
 * References are resolved and digested. The cases cover same-document IDs and XPointers, external
 * files, a digest value given up front, transforms already applied, and failures. Each test builds
 * a small DOM, signs it with TestSupport.sign, and checks either the XML that was written or the
 * outcome of validation. Some checks validate with this provider and some with the JDK's "XMLDSig"
 * provider. Any test that resolves an Id other than an Object's registers the Id attribute on both
 * the sign context and the validate context, so the '#' URI can be found.
 */
package iaik.xml.crypto.dsig;

import static iaik.xml.crypto.dsig.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class ObjectAndReferenceTest {

  /**
   * Puts the element in the "urn:test" namespace so it cannot be mistaken for an element of the
   * signature namespace when the tests search by namespace.
   */
  private static Element element(Document document, String name, String text) {
    Element element = document.createElementNS("urn:test", name);
    element.setTextContent(text);
    return element;
  }

  /**
   * Unlike TestSupport.validate, this only unmarshals, so a test can inspect the parsed XMLObject
   * without running validation.
   */
  private static XMLSignature unmarshal(Document document) throws Exception {
    return FAC.unmarshalXMLSignature(new DOMValidateContext(new KeyValueSelector(), signatureElement(document)));
  }

  @Test
  void envelopingObjectWithMimeTypeAndEncoding() throws Exception {
    Document document = parse("<root/>");
    // The Id "obj" is what the reference "#obj" points at, so the signed data is the Object
    // element itself.
    XMLObject object = FAC.newXMLObject(List.of(new DOMStructure(element(document, "data", "signed"))), "obj",
        "text/xml", "urn:encoding");
    sign(FAC, new DOMSignContext(RSA.getPrivate(), document.getDocumentElement()), List.of(reference(FAC, "#obj")),
        List.of(object));

    // The attribute checks read the marshalled DOM, and the getter checks after them read the
    // unmarshalled object, so both directions are covered.
    Element objectElement = (Element) document.getElementsByTagNameNS(XMLSignature.XMLNS, "Object").item(0);
    assertEquals("text/xml", objectElement.getAttribute("MimeType"));
    assertEquals("urn:encoding", objectElement.getAttribute("Encoding"));
    XMLObject read = (XMLObject) unmarshal(document).getObjects().get(0);
    assertEquals("text/xml", read.getMimeType());
    assertEquals("urn:encoding", read.getEncoding());
    assertTrue(validate(document));
  }

  /**
   * Asserts core validation first, then validates the first Reference inside the Manifest on its
   * own and returns that result. The manifest is wrapped in the first Object, and its reference is
   * cast out of it. Without setIdAttributeNS the URI "#t" could not be resolved during validation.
   */
  private static boolean validateManifestReference(Document document, Element target) throws Exception {
    DOMValidateContext context = new DOMValidateContext(new KeyValueSelector(), signatureElement(document));
    context.setIdAttributeNS(target, null, "Id");
    XMLSignature signature = FAC.unmarshalXMLSignature(context);
    assertTrue(signature.validate(context));
    return ((Reference) ((Manifest) ((XMLObject) signature.getObjects().get(0)).getContent().get(0))
        .getReferences().get(0)).validate(context);
  }

  @Test
  void manifestReferencesAreDigestedAndValidatedApart() throws Exception {
    Document document = parse("<root><target Id='t'>data</target></root>");
    Element target = (Element) document.getDocumentElement().getFirstChild();
    Manifest manifest = FAC.newManifest(List.of(reference(FAC, "#t")), "m");
    DOMSignContext context = new DOMSignContext(RSA.getPrivate(), document.getDocumentElement());
    context.setIdAttributeNS(target, null, "Id");
    // The signed reference has type Manifest.TYPE and points at the Manifest's Id "m", so its
    // digest covers the Manifest element and not the target that the manifest refers to.
    sign(FAC, context, List.of(FAC.newReference("#m", FAC.newDigestMethod(DigestMethod.SHA256, null), null,
        Manifest.TYPE, null)), List.of(FAC.newXMLObject(List.of(manifest), null, null, null)));

    assertTrue(validateManifestReference(document, target));
    // After this change core validation still succeeds inside the helper, because the Manifest
    // element itself is unchanged. Only the manifest's own reference to "#t" then fails.
    target.setTextContent("changed");
    assertFalse(validateManifestReference(document, target));
  }

  @Test
  void signatureProperties() throws Exception {
    Document document = parse("<root/>");
    SignatureProperty property = FAC.newSignatureProperty(List.of(new DOMStructure(element(document, "time", "now"))),
        "#sig", "p1");
    SignatureProperties properties = FAC.newSignatureProperties(List.of(property), "props");
    sign(FAC, new DOMSignContext(RSA.getPrivate(), document.getDocumentElement()),
        List.of(reference(FAC, "#props")), List.of(FAC.newXMLObject(List.of(properties), null, null, null)));

    Element propertyElement = (Element) document.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureProperty")
        .item(0);
    assertEquals("#sig", propertyElement.getAttribute("Target"));
    assertEquals("p1", propertyElement.getAttribute("Id"));
    assertTrue(validate(document));
  }

  @Test
  void detachedSameDocumentReferencesKeepCommentsOnlyForXPointers() throws Exception {
    XMLSignatureFactory jdk = XMLSignatureFactory.getInstance("DOM", "XMLDSig");
    // The comment inside <a> is what separates the references below. The empty <sig/> element is
    // the parent of the signature, so the signature ends up inside the signed document.
    Document document = parse("<root xmlns:n='urn:n'><a id='x'>text<!-- note --></a><sig/></root>");
    Element a = (Element) document.getDocumentElement().getFirstChild();
    DOMSignContext context = new DOMSignContext(RSA.getPrivate(), document.getElementsByTagName("sig").item(0));
    context.setIdAttributeNS(a, null, "id");
    Transform withComments = FAC.newTransform(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS,
        (TransformParameterSpec) null);
    // All four references use a with-comments transform. The bare-name "#x" still drops comments,
    // as XML-DSig requires for such URIs, while "#xpointer(id('x'))" keeps them, so digests 0 and
    // 1 must differ. The two whole-document references need the enveloped transform because the
    // signature lies inside the root.
    List references = List.of(reference(FAC, "#x", withComments), reference(FAC, "#xpointer(id('x'))", withComments),
        reference(FAC, "#xpointer(/)", enveloped(FAC), withComments), reference(FAC, "", enveloped(FAC), withComments));
    // Passing null objects produces a signature with no Object elements.
    XMLSignature signature = sign(FAC, context, references, null);

    List<byte[]> digests = signature.getSignedInfo().getReferences().stream()
        .map(reference -> ((Reference) reference).getDigestValue()).toList();
    assertFalse(MessageDigest.isEqual(digests.get(0), digests.get(1)));
    DOMValidateContext validateContext = new DOMValidateContext(RSA.getPublic(), signatureElement(document));
    validateContext.setIdAttributeNS(a, null, "id");
    // The JDK provider must reach the same digests. The Id is registered again on the validate
    // context for the same reason as on the sign context.
    XMLSignature theirs = jdk.unmarshalXMLSignature(validateContext);
    for (Object reference : theirs.getSignedInfo().getReferences()) {
      // Each reference is checked on its own and reports its URI on failure. The SignatureValue is
      // not validated in this loop.
      assertTrue(((Reference) reference).validate(validateContext), ((Reference) reference).getURI());
    }
  }

  @Test
  void externalFileResolvedAgainstTheBaseUri(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("data.txt"), "external data");
    Document document = parse("<root/>");
    DOMSignContext context = new DOMSignContext(RSA.getPrivate(), document.getDocumentElement());
    // For an existing directory Path.toUri ends in '/', so the relative URI "data.txt" resolves to
    // the file inside the temporary directory.
    context.setBaseURI(dir.toUri().toString());
    XMLSignature signature = sign(FAC, context, List.of(reference(FAC, "data.txt")), null);

    // With no transforms, the digest is taken over the file's raw bytes.
    byte[] expected = MessageDigest.getInstance("SHA-256").digest("external data".getBytes());
    assertArrayEquals(expected, ((Reference) signature.getSignedInfo().getReferences().get(0)).getDigestValue());
  }

  @Test
  void givenDigestValueAndAppliedTransforms() throws Exception {
    Document document = parse("<root/>");
    // Thirty-two bytes is the SHA-256 output length. Passing a digest value means signing keeps it
    // instead of resolving "#nothing", which matches no element. By contrast, "#missing" in
    // errorPaths fails because it is resolved.
    byte[] given = new byte[32];
    Reference withValue = FAC.newReference("#nothing", FAC.newDigestMethod(DigestMethod.SHA256, null), null, null,
        null, given);
    Transform c14n = FAC.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null);
    // Enveloped is recorded as already applied, and the octet stream is the data that resulted
    // from it. Only the inclusive c14n transform then runs, so the digest is SHA-256 of the
    // canonical form <a b="1"></a>.
    Reference applied = FAC.newReference("#nothing", FAC.newDigestMethod(DigestMethod.SHA256, null),
        List.of(enveloped(FAC)), new OctetStreamData(new ByteArrayInputStream("<a   b='1'/>".getBytes())),
        List.of(c14n), null, null);
    sign(FAC, new DOMSignContext(RSA.getPrivate(), document.getDocumentElement()), List.of(withValue, applied), null);

    assertArrayEquals(given, withValue.getDigestValue());
    // References are marshalled in list order, so the first DigestValue belongs to withValue and
    // holds the given bytes, Base64-encoded.
    assertEquals(Base64.getEncoder().encodeToString(given),
        document.getElementsByTagNameNS(XMLSignature.XMLNS, "DigestValue").item(0).getTextContent());
    assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("<a b=\"1\"></a>".getBytes()),
        applied.getDigestValue());
    Element transforms = (Element) document.getElementsByTagNameNS(XMLSignature.XMLNS, "Transforms").item(0);
    // Transforms lists the already-applied transform first and the remaining transform last, which
    // is the order the data went through them.
    assertEquals(Transform.ENVELOPED, ((Element) transforms.getFirstChild()).getAttribute("Algorithm"));
    assertEquals(CanonicalizationMethod.INCLUSIVE, ((Element) transforms.getLastChild()).getAttribute("Algorithm"));
  }

  @Test
  void errorPaths() throws Exception {
    // Empty Manifest, SignatureProperties and SignatureProperty contents are refused when they are
    // built, before anything is signed.
    assertThrows(IllegalArgumentException.class, () -> FAC.newManifest(Collections.emptyList()));
    assertThrows(IllegalArgumentException.class, () -> FAC.newSignatureProperties(Collections.emptyList(), null));
    assertThrows(IllegalArgumentException.class,
        () -> FAC.newSignatureProperty(Collections.emptyList(), "#sig", null));

    Document document = parse("<root/>");
    XMLSignatureException thrown = assertThrows(XMLSignatureException.class,
        () -> sign(FAC, new DOMSignContext(RSA.getPrivate(), document.getDocumentElement()),
            List.of(reference(FAC, "#missing")), null));
    // A same-document ID that does not exist fails while signing, and the failure is wrapped as an
    // XMLSignatureException whose cause is a URIReferenceException.
    assertTrue(thrown.getCause() instanceof URIReferenceException);
  }
}
