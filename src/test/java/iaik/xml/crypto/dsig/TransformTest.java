/*
 * Tests the provider's transforms and canonicalization methods by signing a small document,
 * changing part of it and checking whether validation still succeeds. The changed part is either
 * covered by the transform, so validation fails, or filtered out, so it still succeeds. Each
 * signature is first cross-checked with the JDK's "XMLDSig" provider with secure validation turned
 * off, then validated again here after the change. The local sign helper writes no KeyInfo, so
 * both validators receive the RSA public key directly. Parameter specs are also read back from
 * their marshalled elements.
 */
package iaik.xml.crypto.dsig;

import static iaik.xml.crypto.dsig.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.ExcC14NParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;
import javax.xml.crypto.dsig.spec.XSLTTransformParameterSpec;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class TransformTest {

  /**
   * Test input: <keep> holds text and a comment, which decide the comment and filter tests, and
   * <skip> holds text that filters can exclude.
   */
  private static final String XML = "<root xmlns:n='urn:n'><keep>text<!--c--></keep><skip>x</skip></root>";

  /**
   * Binds the prefix "ds" to the signature namespace for XPath expressions that must exclude the
   * Signature element.
   */
  private static final Map DS = Map.of("ds", XMLSignature.XMLNS);

  /**
   * Signs the document's root with the canonicalization method and a "" reference with the transforms.
   */
  private static XMLSignature sign(Document document, CanonicalizationMethod c14n, String uri,
      Transform... transforms) throws Exception {
    // Uses the given canonicalization method for SignedInfo and one SHA-256 reference carrying the
    // given transforms. KeyInfo is null, so validation must be given the key directly.
    XMLSignature signature = FAC.newXMLSignature(FAC.newSignedInfo(c14n,
        FAC.newSignatureMethod(javax.xml.crypto.dsig.SignatureMethod.RSA_SHA256, null),
        List.of(reference(FAC, uri, transforms))), null);
    signature.sign(new DOMSignContext(RSA.getPrivate(), document.getDocumentElement()));
    return signature;
  }

  private static boolean validateHere(Document document) throws Exception {
    DOMValidateContext context = new DOMValidateContext(RSA.getPublic(), signatureElement(document));
    return FAC.unmarshalXMLSignature(context).validate(context);
  }

  private static boolean validateWithJdk(Document document) throws Exception {
    DOMValidateContext context = new DOMValidateContext(RSA.getPublic(), signatureElement(document));
    // With secure validation off, the JDK provider's restrictions do not reject transforms
    // exercised here, such as XSLT.
    context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
    return XMLSignatureFactory.getInstance("DOM", "XMLDSig").unmarshalXMLSignature(context).validate(context);
  }

  private static Transform transform(String algorithm, TransformParameterSpec params) throws Exception {
    return FAC.newTransform(algorithm, params);
  }

  @Test
  void canonicalizationCoversCommentsOnlyWithComments() throws Exception {
    // Each algorithm is used both for SignedInfo and as the reference transform. The
    // "#xpointer(/)" URI keeps comments, so only the algorithm decides whether they are digested.
    for (String algorithm : List.of(CanonicalizationMethod.INCLUSIVE, CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS,
        CanonicalizationMethod.EXCLUSIVE, CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS)) {
      Document document = parse(XML);
      sign(document, FAC.newCanonicalizationMethod(algorithm, (C14NMethodParameterSpec) null), "#xpointer(/)",
          enveloped(FAC),
          transform(algorithm, null));
      assertTrue(validateWithJdk(document), algorithm);
      // The last child of <keep> is the comment. Changing it breaks validation only for the two
      // "#WithComments" algorithms, and the assertion expects exactly that.
      document.getElementsByTagName("keep").item(0).getLastChild().setNodeValue("changed");
      assertEquals(!algorithm.endsWith("#WithComments"), validateHere(document), algorithm);
    }
  }

  @Test
  void exclusivePrefixListIsWrittenAndReadBack() throws Exception {
    Document document = parse(XML);
    // Putting "n" in the inclusive prefix list makes exclusive canonicalization treat xmlns:n on
    // the root like inclusive canonicalization would.
    ExcC14NParameterSpec spec = new ExcC14NParameterSpec(List.of("n"));
    sign(document, FAC.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, spec), "", enveloped(FAC),
        transform(CanonicalizationMethod.EXCLUSIVE, spec));
    // The InclusiveNamespaces element sits in the exclusive c14n namespace. SignedInfo's
    // CanonicalizationMethod comes before the Reference's transforms in the document, so item(0)
    // is the one in SignedInfo.
    Element prefixes = (Element) document.getElementsByTagNameNS(CanonicalizationMethod.EXCLUSIVE,
        "InclusiveNamespaces").item(0);
    assertEquals("n", prefixes.getAttribute("PrefixList"));
    assertTrue(validateWithJdk(document));

    DOMValidateContext context = new DOMValidateContext(RSA.getPublic(), signatureElement(document));
    CanonicalizationMethod read = FAC.unmarshalXMLSignature(context).getSignedInfo().getCanonicalizationMethod();
    assertEquals(List.of("n"), ((ExcC14NParameterSpec) read.getParameterSpec()).getPrefixList());

    // A spec built from the marshalled element must give back the same prefix list as the parsed
    // signature.
    CanonicalizationMethod fromStructure = FAC.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE,
        new DOMStructure(prefixes));
    assertEquals(List.of("n"), ((ExcC14NParameterSpec) fromStructure.getParameterSpec()).getPrefixList());
  }

  @Test
  void xpathFilterDecidesNodeByNode() throws Exception {
    Document document = parse(XML);
    // The XPath filter is tested against each node in turn. Excluding the Signature element stands
    // in for the enveloped transform, which this reference does not use.
    XPathFilterParameterSpec spec = new XPathFilterParameterSpec(
        "not(ancestor-or-self::ds:Signature) and not(ancestor-or-self::skip)", DS);
    sign(document, inclusive(FAC),
        "", transform(Transform.XPATH, spec));
    assertTrue(validateWithJdk(document));
    // <skip> is filtered out, so replacing its text keeps the signature valid. Changing the text
    // of <keep> afterwards must break it.
    document.getElementsByTagName("skip").item(0).setTextContent("dropped");
    assertTrue(validateHere(document));
    document.getElementsByTagName("keep").item(0).getFirstChild().setNodeValue("kept");
    assertFalse(validateHere(document));

    Element xpath = (Element) document.getElementsByTagNameNS(XMLSignature.XMLNS, "XPath").item(0);
    XPathFilterParameterSpec fromStructure = (XPathFilterParameterSpec) FAC
        .newTransform(Transform.XPATH, new DOMStructure(xpath)).getParameterSpec();
    assertEquals(spec.getXPath(), fromStructure.getXPath());
    // Reading the spec from the XPath element must keep both the expression and the "ds" namespace
    // binding.
    assertEquals(DS, fromStructure.getNamespaceMap());
  }

  @Test
  void xpathFilter2IntersectSubtractUnion() throws Exception {
    Document document = parse("<root><a><b><c>1</c>2</b>3</a>4</root>");
    // The intersect with //a keeps the subtree of a, which drops "4" and the root. The subtract of
    // //b removes b, including c. The union with //c adds c back. So "1" and "3" stay signed and
    // "2" does not.
    sign(document, inclusive(FAC),
        "", transform(Transform.XPATH2, new XPathFilter2ParameterSpec(List.of(
            new XPathType("//a", XPathType.Filter.INTERSECT), new XPathType("//b", XPathType.Filter.SUBTRACT),
            new XPathType("//c", XPathType.Filter.UNION)))));
    assertTrue(validateWithJdk(document));
    // The last child of <b> is the text "2", which was subtracted, so changing it still validates.
    // Changing "1" in <c> afterwards fails, because the union added it back.
    document.getElementsByTagName("b").item(0).getLastChild().setNodeValue("subtracted");
    assertTrue(validateHere(document));
    document.getElementsByTagName("c").item(0).setTextContent("united");
    assertFalse(validateHere(document));
  }

  @Test
  void xsltDigestsTheStylesheetOutput() throws Exception {
    Document document = parse(XML);
    Document stylesheet = parse("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:output method='text'/><xsl:template match='/'>[<xsl:value-of select='//keep'/>]</xsl:template>"
        + "</xsl:stylesheet>");
    // The enveloped transform runs before XSLT, so the stylesheet sees the document without the
    // signature.
    XMLSignature signature = sign(document,
        inclusive(FAC),
        "", enveloped(FAC), transform(Transform.XSLT,
            new XSLTTransformParameterSpec(new DOMStructure(stylesheet.getDocumentElement()))));
    // The string value of <keep> skips its comment, so the text-output stylesheet yields "[text]",
    // and that output is what gets digested.
    assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("[text]".getBytes()),
        ((Reference) signature.getSignedInfo().getReferences().get(0)).getDigestValue());
    assertTrue(validateWithJdk(document));
  }

  @Test
  void base64DigestsTheDecodedText() throws Exception {
    // The line break and space inside the Base64 text are ignored when it is decoded, so the
    // digest equals SHA-256 of the plain bytes compared against below.
    Document document = parse("<root><data Id='d'>aGVs\n bG8=</data></root>");
    DOMSignContext context = new DOMSignContext(RSA.getPrivate(), document.getDocumentElement());
    context.setIdAttributeNS((Element) document.getDocumentElement().getFirstChild(), null, "Id");
    // Goes through TestSupport.sign, which adds a KeyValue. An empty object list is passed instead
    // of null.
    XMLSignature signature = TestSupport.sign(FAC, context, List.of(reference(FAC, "#d",
        transform(Transform.BASE64, null))), new ArrayList());
    assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("hello".getBytes()),
        ((Reference) signature.getSignedInfo().getReferences().get(0)).getDigestValue());
  }

  @Test
  void errorPaths() {
    assertThrows(NoSuchAlgorithmException.class, () -> transform("urn:unknown", null));
    // The XPath filter refuses a null spec and refuses a spec of the wrong kind, here an XPath
    // Filter 2.0 spec.
    assertThrows(InvalidAlgorithmParameterException.class, () -> transform(Transform.XPATH, null));
    assertThrows(InvalidAlgorithmParameterException.class, () -> transform(Transform.XPATH,
        new XPathFilter2ParameterSpec(List.of(new XPathType("//a", XPathType.Filter.UNION)))));
  }
}
