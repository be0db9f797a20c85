/*
 * Tests whole XMLSignature behaviour on one namespaced document with an enveloped reference. It
 * covers which factories the provider supplies, RSA signatures with KeyValue, detecting a change,
 * and DSA and HMAC signing with a key passed directly. It also checks that signatures signed by
 * this provider validate with the JDK's "XMLDSig" provider and the reverse, and which inputs are
 * refused. When a validation fails, the test checks the SignatureValue and each Reference on their
 * own to locate the cause.
 */
package iaik.xml.crypto.dsig;

import static iaik.xml.crypto.dsig.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import iaik.xml.crypto.XSecProvider;

import java.security.KeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.HMACParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class XMLSignatureTest {

  private static final String XML = "<doc xmlns:a='urn:a'><a:item id='1'>hello</a:item></doc>";

  @Test
  void factoriesComeFromTheProvider() {
    assertTrue(FAC.getKeyInfoFactory() instanceof iaik.xml.crypto.dsig.keyinfo.KeyInfoFactory);
    // The URI dereferencer the factory returns must be the very instance that the provider
    // exposes.
    assertSame(((XSecProvider) FAC.getProvider()).getURIDereferencer(), FAC.getURIDereferencer());
  }

  @Test
  void envelopedRsaSignatureValidatesAndDetectsAChange() throws Exception {
    Document document = parse(XML);
    sign(FAC, new DOMSignContext(RSA.getPrivate(), document.getDocumentElement()),
        List.of(reference(FAC, "", enveloped(FAC))), null);
    assertTrue(validate(document));

    // The first child's first child is the text "hello", which the enveloped "" reference covers.
    document.getDocumentElement().getFirstChild().getFirstChild().setNodeValue("hellO");
    DOMValidateContext context = new DOMValidateContext(new KeyValueSelector(), signatureElement(document));
    XMLSignature signature = FAC.unmarshalXMLSignature(context);
    assertFalse(signature.validate(context));
    // SignedInfo is untouched, so the SignatureValue still verifies. Only the reference digest
    // fails, and that is enough to make core validation false.
    assertTrue(signature.getSignatureValue().validate(context));
    assertFalse(((Reference) signature.getSignedInfo().getReferences().get(0)).validate(context));

    // Unmarshalling from a bare DOMStructure, with no context, must parse the same algorithm and
    // digest as the context-based unmarshal.
    XMLSignature fromStructure = FAC.unmarshalXMLSignature(new DOMStructure(signatureElement(document)));
    assertEquals(signature.getSignedInfo().getSignatureMethod().getAlgorithm(),
        fromStructure.getSignedInfo().getSignatureMethod().getAlgorithm());
    assertArrayEquals(((Reference) signature.getSignedInfo().getReferences().get(0)).getDigestValue(),
        ((Reference) fromStructure.getSignedInfo().getReferences().get(0)).getDigestValue());
  }

  /**
   * Builds the signature without KeyInfo, so the key for validation is passed directly. This is
   * needed because TestSupport.sign would always add the RSA KeyValue.
   */
  private static boolean signAndValidate(String method, SignatureMethodParameterSpec params, java.security.Key signKey,
      java.security.Key verifyKey) throws Exception {
    Document document = parse(XML);
    XMLSignature signature = FAC.newXMLSignature(FAC.newSignedInfo(
        inclusive(FAC),
        FAC.newSignatureMethod(method, params), List.of(reference(FAC, "", enveloped(FAC)))), null);
    signature.sign(new DOMSignContext(signKey, document.getDocumentElement()));
    DOMValidateContext context = new DOMValidateContext(verifyKey, signatureElement(document));
    return FAC.unmarshalXMLSignature(context).validate(context);
  }

  @Test
  void dsaAndHmacSignaturesValidate() throws Exception {
    KeyPair dsa = generate("DSA", 1024);
    assertTrue(signAndValidate(SignatureMethod.DSA_SHA1, null, dsa.getPrivate(), dsa.getPublic()));
    SecretKeySpec secret = new SecretKeySpec("secret-key-of-the-test".getBytes(), "HmacSHA1");
    assertTrue(signAndValidate(SignatureMethod.HMAC_SHA1, null, secret, secret));
    // HMACParameterSpec(128) limits the HMAC output to 128 bits. Validation must still pass with
    // the same key and fail with a different one.
    assertTrue(signAndValidate(SignatureMethod.HMAC_SHA1, new HMACParameterSpec(128), secret, secret));
    assertFalse(signAndValidate(SignatureMethod.HMAC_SHA1, new HMACParameterSpec(128), secret,
        new SecretKeySpec("another-key".getBytes(), "HmacSHA1")));
  }

  @Test
  void interoperatesWithTheJdkProvider() throws Exception {
    XMLSignatureFactory jdk = XMLSignatureFactory.getInstance("DOM", "XMLDSig");

    Document ours = parse(XML);
    sign(FAC, new DOMSignContext(RSA.getPrivate(), ours.getDocumentElement()),
        List.of(reference(FAC, "", enveloped(FAC))), null);
    DOMValidateContext context = new DOMValidateContext(RSA.getPublic(), signatureElement(ours));
    assertTrue(jdk.unmarshalXMLSignature(context).validate(context));

    Document theirs = parse(XML);
    sign(jdk, new DOMSignContext(RSA.getPrivate(), theirs.getDocumentElement()),
        List.of(reference(jdk, "", enveloped(jdk))), null);
    assertTrue(validate(theirs));
  }

  @Test
  void errorPaths() throws Exception {
    assertThrows(NoSuchAlgorithmException.class, () -> FAC.newDigestMethod("urn:unknown", null));
    assertThrows(NoSuchAlgorithmException.class, () -> FAC.newSignatureMethod("urn:unknown", null));
    assertThrows(NoSuchAlgorithmException.class,
        () -> FAC.newCanonicalizationMethod("urn:unknown", (C14NMethodParameterSpec) null));
    // newKeyValue refuses an EC public key with a KeyException.
    assertThrows(KeyException.class,
        () -> FAC.getKeyInfoFactory().newKeyValue(generate("EC", 256).getPublic()));
    // Both a null context and an XMLStructure that is not DOM-based are reported as
    // MarshalException.
    assertThrows(MarshalException.class, () -> FAC.unmarshalXMLSignature((DOMValidateContext) null));
    assertThrows(MarshalException.class, () -> FAC.unmarshalXMLSignature(new XMLStructure() {
      public boolean isFeatureSupported(String feature) {
        return false;
      }
    }));
    // SignedInfo needs at least one Reference, so an empty list is refused when the object is
    // built.
    assertThrows(IllegalArgumentException.class, () -> FAC.newSignedInfo(
        inclusive(FAC),
        FAC.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.emptyList()));
  }
}
