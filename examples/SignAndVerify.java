// Signs an XML file with an enveloped signature, or verifies a signed one, through this library's provider.
// Build the classes once with `mvn -B -q package -DskipTests`, then:
//   java -cp target/classes examples/SignAndVerify.java sign in.xml out.xml
//   java -cp target/classes examples/SignAndVerify.java verify out.xml

import iaik.xml.crypto.XSecProvider;

import java.io.File;
import java.security.KeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class SignAndVerify {

  public static void main(String[] args) throws Exception {
    // The provider instance is passed directly, so it does not have to be registered with
    // java.security.Security.
    XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
    if (args.length == 3 && args[0].equals("sign")) {
      // A namespace-aware parser is required for getElementsByTagNameNS in verify and for the
      // namespaced signature elements.
      Document document = DocumentBuilderFactory.newNSInstance().newDocumentBuilder().parse(new File(args[1]));
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      // A new key pair is made on every run, and its public key goes into the KeyInfo, so verify
      // needs no separate key file.
      KeyPair pair = generator.generateKeyPair();

      // The empty URI references the whole document. The enveloped transform leaves the Signature
      // element out of the digested data, so adding the signature does not change the digest.
      Reference reference = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null),
          List.of(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
      SignedInfo signedInfo = fac.newSignedInfo(
          fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
          fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(reference));
      KeyInfoFactory kif = fac.getKeyInfoFactory();
      // The public key is embedded as a KeyValue, which is where KeyValueSelector looks for it
      // when verifying.
      KeyInfo keyInfo = kif.newKeyInfo(List.of(kif.newKeyValue(pair.getPublic())));
      // The Signature element is added under the document's root element.
      fac.newXMLSignature(signedInfo, keyInfo).sign(new DOMSignContext(pair.getPrivate(), document.getDocumentElement()));

      // A default Transformer copies the DOM, signature included, to the output file unchanged.
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document),
          new StreamResult(new File(args[2])));
      System.out.println("Signed " + args[1] + " into " + args[2]);
    } else if (args.length == 2 && args[0].equals("verify")) {
      Document document = DocumentBuilderFactory.newNSInstance().newDocumentBuilder().parse(new File(args[1]));
      // Only the first Signature element found is checked.
      NodeList signatures = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
      if (signatures.getLength() == 0) {
        System.err.println("No ds:Signature in " + args[1]);
        System.exit(1);
      }
      // The validation key comes from the signed file's own KeyValue, as written by sign.
      DOMValidateContext context = new DOMValidateContext(new KeyValueSelector(), signatures.item(0));
      XMLSignature signature = fac.unmarshalXMLSignature(context);
      // Overall validation runs first; the per-part checks below print the same results, since
      // each Reference caches its validity.
      boolean valid = signature.validate(context);
      System.out.println("SignatureValue valid: " + signature.getSignatureValue().validate(context));
      for (Object reference : signature.getSignedInfo().getReferences()) {
        System.out.println("Reference \"" + ((Reference) reference).getURI() + "\" valid: "
            + ((Reference) reference).validate(context));
      }
      System.out.println(valid ? "Signature valid" : "Signature INVALID");
      // Exit code 0 means valid; 1 means invalid or no signature found; 2 is used for a usage
      // error.
      System.exit(valid ? 0 : 1);
    } else {
      System.err.println("Usage: SignAndVerify sign <in.xml> <out.xml> | verify <signed.xml>");
      System.exit(2);
    }
  }

  /**
   * Takes the key from the KeyValue of the KeyInfo.
   */
  static class KeyValueSelector extends KeySelector {
    public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
        XMLCryptoContext context) throws KeySelectorException {
      // A null KeyInfo is treated as empty and ends in the exception below.
      for (Object content : keyInfo == null ? List.of() : keyInfo.getContent()) {
        // The first KeyValue wins; purpose, method and context are not used in the choice.
        if (content instanceof KeyValue) {
          try {
            PublicKey key = ((KeyValue) content).getPublicKey();
            // KeySelectorResult has one abstract method, getKey, so this lambda returns the found
            // key.
            return () -> key;
          } catch (KeyException ex) {
            // A KeyValue whose key cannot be built makes key selection fail, so validation fails
            // as well.
            throw new KeySelectorException(ex);
          }
        }
      }
      throw new KeySelectorException("No KeyValue in the KeyInfo.");
    }
  }
}
