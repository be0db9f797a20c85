package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMCryptoContext;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.DigestMethodParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Node;

/**
 * Providers must provide an implementation of this abstract class to create new XMLSignature objects from scratch or to
 * unmarshal an XMLSignature from an existing representation.
 * <p>
 * The following code sample demonstrates how to create an XMLSignature: <code><br><br>
 *
 * XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");<br><br>
 *
 * DigestMethod digestMethod<br>
 *   = fac.newDigestMethod(DigestMethod.SHA1, null);<br>
 * Transform transform<br>
 *   = fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null);<br>
 * List transforms = new ArrayList();<br>
 * transforms.add(transform);<br>
 * Reference ref = fac.newReference("", digestMethod, transforms, null,
 * null);<br><br>
 *
 * SignatureMethod signatureMethod<br>
 *   = fac.newSignatureMethod(SignatureMethod.DSA_SHA1, null);<br>
 * CanonicalizationMethod canonicalizationMethod =<br>
 *   fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE,
 * (C14NMethodParameterSpec) null);<br>
 * SignedInfo si = fac.newSignedInfo(canonicalizationMethod,<br>
 * signatureMethod, Collections.singletonList(ref));<br><br>
 *
 * KeyInfoFactory kif = fac.getKeyInfoFactory();<br>
 * KeyValue kv = kif.newKeyValue(pair.getPublic());<br>
 * KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kv));<br><br>
 *
 * XMLSignature signature = fac.newXMLSignature(si, ki);<br><br>
 * </code>
 *
 * To create an XMLSignature that specifies the <code>Object</code>, <code>Manifest</code>, and
 * <code>SignatureProperties</code> content types: <code><br><br>
 *
 * List objects = new ArrayList();<br>
 * objects.add(fac.newXMLObject(Collections.singletonList(new
 * DOMStructure(someElement)), null, null, null));<br><br>
 *
 * List refList = new ArrayList();<br>
 * for (int i = 0; i < 5; i++) {<br>
 *     Reference ref = fac.newReference("#signature-property" + i,<br>
 *     digestMethod, null, null, null);<br>
 *     refList.add(ref);<br>
 * }<br>
 * objects.add(fac.newManifest(refList, null));<br><br>
 *
 * objects.add(fac.newSignatureProperties(refList, null));<br><br>
 *
 * XMLSignature signature = fac.newXMLSignature(si, ki, objects, null, null);
 * <br><br>
 *
 * </code>
 *
 * 
 * @see KeyInfoFactory
 */
public class XMLSignatureFactory extends javax.xml.crypto.dsig.XMLSignatureFactory {

  /**
   * Create a new <code>XMLSignature</code> using the specified <code>SignedInfo</code> and <code>KeyInfo</code>.
   * 
   * @param si
   *          the <code>SignedInfo</code>
   * @param ki
   *          the <code>KeyInfo</code> (may be <code>null</code>)
   * @return a <code>XMLSignature</code>
   * @throws NullPointerException
   *           if <code>si</code> is <code>null</code>
   */
  public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki) {
    // Delegates with no objects, no Signature Id and no SignatureValue Id, so both overloads build
    // the same kind of signature.
    return newXMLSignature(si, ki, null, null, null);
  }

  /**
   * Creates a new <code>XMLSignature</code> using the specified <code>SignedInfo</code>, <code>KeyInfo</code>, list
   * of <code>XMLObject</code>s, and <code>Signature</code> Id.
   * 
   * @param si
   *          the <code>SignedInfo</code>
   * @param ki
   *          the <code>KeyInfo</code> (may be <code>null</code>)
   * @param objs
   *          a list of <code>XMLObject</code>s. If <code>null</code>, then treated as an empty list.
   * @param id
   *          the <code>Signature</code> Id (may be <code>null</code>)
   * @return a <code>XMLSignature</code>
   * @throws NullPointerException
   *           if <code>si</code> is <code>null</code>
   * @throws ClassCastException
   *           if <code>objs</code> contains any entries that are not of type <code>XMLObject</code>
   */
  public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki, List objs, String id, String signatureValueId) {
    // Only a SignedInfo made by this factory is accepted. A SignedInfo from another provider fails
    // the cast with a ClassCastException. A null si passes the cast, so any null check happens in
    // XMLSignatureImpl. The KeyInfo and the object list are handed on uncast.
    return new XMLSignatureImpl((SignedInfoImpl) si, ki, objs, id, signatureValueId);
  }

  /**
   * Creates a <code>Reference</code> specifying an <code>URI</code> and <code>DigestMethod</code>. The optional
   * Reference parameters are set to their default values.
   * 
   * @param uri
   *          the <code>URI</code>-Reference (may be <code>null</code>)
   * @param dm
   *          the <code>DigestMethod</code>
   * @return a <code>Reference</code>
   * @throws NullPointerException
   *           if <code>dm</code> is <code>null</code>
   */
  public Reference newReference(String uri, DigestMethod dm) {
    // Delegates with no Transforms, Type or Id; no digest value is supplied here.
    return newReference(uri, dm, null, null, null);
  }

  /**
   * Creates a <code>Reference</code> specifying an <code>URI</code>, <code>DigestMethod</code>, list of
   * <code>Transform</code>s, and optional <code>Reference</code> type and Id. Note that the <code>Type</code>
   * and Id are for reference only and have not been cryptographically secured.
   * 
   * @param uri
   *          the <code>URI</code>-Reference (may be <code>null</code>)
   * @param dm
   *          the <code>DigestMethod</code>
   * @param transforms
   *          a list of <code>Transform</code>s (may be <code>null</code>). If <code>null</code>, then the
   *          optional <code>Transforms</code> element is omitted.
   * @param type
   *          the reference type (may be <code>null</code>)
   * @param id
   *          the reference Id (may be <code>null</code>)
   * @return a <code>Reference</code>
   * @throws NullPointerException
   *           if <code>dm</code> is <code>null</code> or if <code>transforms</code> contains a <code>null</code>
   *           <code>Transform</code>
   * @throws ClassCastException
   *           if <code>transforms</code> contains any entries that are not of type <code>Transform</code>
   */
  public Reference newReference(String uri, DigestMethod dm, List transforms, String type, String id) {
    // The DigestMethod must come from this factory's newDigestMethod, because anything that is not
    // a DigestMethodImpl fails the cast with a ClassCastException. A null dm passes the cast, so
    // the null rule in the Javadoc is left to ReferenceImpl.
    return new ReferenceImpl(uri, (DigestMethodImpl) dm, transforms, type, id);
  }

  /**
   * Creates a <code>Reference</code> specifying an <code>URI</code>, <code>DigestMethod</code>, list of
   * <code>Transform</code>s, optional <code>Reference</code> type and Id, and a digest value. Note that the
   * <code>Type</code> and Id are for reference only and have not been cryptographically secured.
   * 
   * @param uri
   *          the <code>URI</code>-Reference (may be <code>null</code>)
   * @param dm
   *          the <code>DigestMethod</code>
   * @param transforms
   *          a list of <code>Transform</code>s (may be <code>null</code>). If <code>null</code>, then the
   *          optional <code>Transforms</code> element is omitted.
   * @param type
   *          the reference type (may be <code>null</code>)
   * @param id
   *          the reference Id (may be <code>null</code>)
   * @param digestValue
   *          the digest value
   * @return a <code>Reference</code>
   * @throws NullPointerException
   *           if <code>dm</code> is <code>null</code> or if <code>transforms</code> contains a <code>null</code>
   *           <code>Transform</code>
   * @throws ClassCastException
   *           if <code>transforms</code> contains any entries that are not of type <code>Transform</code>
   */
  public Reference newReference(String uri, DigestMethod dm, List transforms, String type, String id,
      byte[] digestValue) {
    // Same cast rule as the five-argument overload. The digest value is passed on as given, with
    // no check here on its length or on whether it fits the digest method.
    return new ReferenceImpl(uri, (DigestMethodImpl) dm, transforms, type, id, digestValue);
  }

  /**
   * Creates a <code>Reference</code> specifying the applied <code>Transform</code> objects list,
   * <code>DigestMethod</code>, the result of all transformation, the list of <code>Transform</code>
   * objects which were specified in the XML document, and the optional <code>Reference</code> type and Id. Note that
   * the <code>Type</code> and Id are for reference only and have not been cryptographically secured.
   * 
   * @param uri
   *          the <code>URI</code>-Reference (may be <code>null</code>)
   * @param dm
   *          the <code>DigestMethod</code>
   * @param appliedTransforms
   *          the list of applied <code>Transform</code>s (may be <code>null</code>). If <code>null</code> is
   *          supplied, then an empty applied transforms list is assumed.
   * @param result
   *          the result of all transform process (may be <code>null</code>)
   * @param transforms
   *          the list of <code>Transform</code>s to digest (may be <code>null</code>). If <code>null</code> , then
   *          the optional <code>Transforms</code> element is omitted.
   * @param type
   *          the reference type (may be <code>null</code>)
   * @param id
   *          the reference Id (may be <code>null</code>)
   * @return a <code>Reference</code>
   * @throws NullPointerException
   *           if <code>dm</code> is <code>null</code> or if <code>transforms</code> contains a <code>null</code>
   *           <code>Transform</code>
   * @throws ClassCastException
   *           if <code>transforms</code> contains any entries that are not of type <code>Transform</code>
   */
  public Reference newReference(String uri, DigestMethod dm, List appliedTransforms, Data result, List transforms,
      String type, String id) {
    // Same cast rule. Here the applied transforms and the transform result are supplied by the
    // caller rather than produced by this factory.
    return new ReferenceImpl(uri, (DigestMethodImpl) dm, appliedTransforms, result, transforms, type, id);
  }

  /**
   * Creates a <code>SignedInfo</code> specifying a <code>CanonicalizationMethod</code>,
   * <code>SignatureMethod</code>, and list of <code>Reference</code>s. The optional <code>SignedInfo</code> Id is
   * set to <code>null</code>.
   * 
   * @param canonicalizationMethod
   *          the <code>CanonicalizationMethod</code>
   * @param signatureMethod
   *          the <code>SignatureMethod</code>
   * @param references
   *          a list of one or more <code>Reference</code>s. The list is defensively copied to prevent subsequent
   *          modification. The list must be in the correct order over which the signature is calculated.
   * @return a <code>SignedInfo</code>
   * @throws NullPointerException
   *           if <code>canonicalizationMethod</code>, <code>signatureMethod</code>, or <code>references</code> is
   *           <code>null</code>
   * @throws IllegalArgumentException
   *           if <code>references</code> is empty or any of the URI <code>Reference</code>s specified in the list
   *           do not share the same <code>DigestMethod</code> and <code>TransformParameterSpec</code>
   * @throws ClassCastException
   *           if <code>references</code> contains any entries that are not of type <code>Reference</code>
   */
  public SignedInfo newSignedInfo(CanonicalizationMethod canonicalizationMethod, SignatureMethod signatureMethod,
      List references) {
    // Delegates with a null Id; the reference list rules are those of the four-argument overload.
    return newSignedInfo(canonicalizationMethod, signatureMethod, references, null);
  }

  /**
   * Creates a <code>SignedInfo</code> specifying a <code>CanonicalizationMethod</code>,
   * <code>SignatureMethod</code>, list of <code>Reference</code>s, and optional Id.
   * 
   * @param canonicalizationMethod
   *          the <code>CanonicalizationMethod</code>
   * @param signatureMethod
   *          the <code>SignatureMethod</code>
   * @param references
   *          a list of one or more <code>Reference</code>s. The list is defensively copied to prevent subsequent
   *          modification. The list must be in the correct order over which the signature is calculated.
   * @param id
   *          the <code>SignedInfo</code> Id (may be <code>null</code>)
   * @return a <code>SignedInfo</code>
   * @throws NullPointerException
   *           if <code>canonicalizationMethod</code>, <code>signatureMethod</code>, or <code>references</code> is
   *           <code>null</code>
   * @throws IllegalArgumentException
   *           if <code>references</code> is empty or any of the URI <code>Reference</code>s specified in the list
   *           do not share the same <code>DigestMethod</code> and <code>TransformParameterSpec</code>
   * @throws ClassCastException
   *           if <code>references</code> contains any entries that are not of type <code>Reference</code>
   */
  public SignedInfo newSignedInfo(CanonicalizationMethod canonicalizationMethod, SignatureMethod signatureMethod,
      List references, String id) {
    // The SignatureMethod must derive from AbstractSignatureMethodImpl or the cast throws a
    // ClassCastException. The CanonicalizationMethod is passed on uncast. Null, emptiness and
    // copying of the reference list are left to SignedInfoImpl.
    return new SignedInfoImpl(canonicalizationMethod, (AbstractSignatureMethodImpl) signatureMethod, references, id);
  }

  /**
   * Creates an <code>XMLObject</code> from the specified parameters.
   * 
   * @param content
   *          a list of one or more <code>XMLStructure</code>s. The list is defensively copied to prevent subsequent
   *          modification. May be <code>null</code> or empty.
   * @param id
   *          the Id (may be <code>null</code>)
   * @param mimeType
   *          the mime type (may be <code>null</code>)
   * @param encoding
   *          the encoding (may be <code>null</code>)
   * @throws ClassCastException
   *           if <code>content</code> contains any entries that are not of type <code>XMLStructure</code>
   */
  public XMLObject newXMLObject(List content, String id, String mimeType, String encoding) {
    // All four values go straight to XMLObjectImpl in the same order, with no checks here.
    return new XMLObjectImpl(content, id, mimeType, encoding);
  }

  /**
   * Creates a <code>Manifest</code> from the specified list of <code>Reference</code>s. The optional Id is set to
   * <code>null</code>.
   * 
   * @param references
   *          a list of one or more <code>Reference</code>s. The list is defensively copied to prevent subsequent
   *          modification. The list must be in the order of <code>Reference</code>s over which the
   *          <code>DigestValue</code> has been or is to be calculated.
   * @return a <code>Manifest</code>
   * @throws NullPointerException
   *           if <code>references</code> is <code>null</code>
   * @throws IllegalArgumentException
   *           if <code>references</code> is empty
   * @throws ClassCastException
   *           if <code>references</code> contains any entries that are not of type <code>Reference</code>
   */
  public Manifest newManifest(List references) {
    // Delegates with a null Id.
    return newManifest(references, null);
  }

  /**
   * Creates a <code>Manifest</code> from the specified parameters.
   * 
   * @param references
   *          a list of one or more <code>Reference</code>s. The list is defensively copied to prevent subsequent
   *          modification. The list must be in the order of <code>Reference</code>s over which the
   *          <code>DigestValue</code> has been or is to be calculated.
   * @param id
   *          the <code>Manifest</code> Id (may be <code>null</code>)
   * @return a <code>Manifest</code>
   * @throws NullPointerException
   *           if <code>references</code> is <code>null</code>
   * @throws IllegalArgumentException
   *           if <code>references</code> is empty
   * @throws ClassCastException
   *           if <code>references</code> contains any entries that are not of type <code>Reference</code>
   */
  public Manifest newManifest(List references, String id) {
    // The null and non-empty rules on the reference list are left to ManifestImpl.
    return new ManifestImpl(references, id);
  }

  /**
   * Creates a <code>SignatureProperty</code>.
   * 
   * @param content
   *          a list of one or more <code>XMLStructure</code>s. The list is defensively copied to prevent
   *          subsequent modification.
   * @param target
   *          the <code>SignatureProperty</code> target URI
   * @param id
   *          the <code>SignatureProperty</code> Id (may be <code>null</code>)
   * @return a <code>SignatureProperty</code>
   * @throws NullPointerException
   *           if <code>content</code> or <code>target</code> is <code>null</code>
   * @throws IllegalArgumentException
   *           if <code>content</code> is empty
   * @throws ClassCastException
   *           if <code>content</code> contains any entries that are not of type <code>XMLStructure</code>
   */
  public SignatureProperty newSignatureProperty(List content, String target, String id) {
    // The constructor takes the Id before the target, the reverse of this method's parameter
    // order. Keep the swap when changing either signature: both are Strings, so exchanging them
    // would compile and silently swap target and Id.
    return new SignaturePropertyImpl(content, id, target);
  }

  /**
   * Creates a <code>SignatureProperties</code> from the specified parameters.
   * 
   * @param props
   *          a list of one or more <code>SignatureProperty</code>s. The list is defensively copied to prevent
   *          subsequent modification.
   * @param id
   *          the <code>SignatureProperties</code> Id (may be <code>null</code>)
   * @return a <code>SignatureProperties</code>
   * @throws NullPointerException
   *           if <code>props</code> is <code>null</code>
   * @throws IllegalArgumentException
   *           if <code>props</code> is empty
   * @throws ClassCastException
   *           if <code>props</code> contains any entries that are not of type <code>SignatureProperty</code>
   */
  public SignatureProperties newSignatureProperties(List props, String id) {
    // Null and emptiness checks on props are left to SignaturePropertiesImpl.
    return new SignaturePropertiesImpl(props, id);
  }

  /**
   * Creates a <code>DigestMethod</code> from the specified parameters.
   * 
   * @param algorithm
   *          the algorithm URI
   * @param params
   *          algorithm-specific parameters (may be <code>null</code>)
   * @return a <code>DigestMethod</code>
   * @throws NullPointerException
   *           if <code>algorithm</code> is <code>null</code>
   * @throws NoSuchAlgorithmException
   *           if the specified algorithm is not available
   * @throws InvalidAlgorithmParameterException
   *           if the specified parameters are inappropriate for this <code>DigestMethod</code>
   */
  public DigestMethod newDigestMethod(String algorithm, DigestMethodParameterSpec params)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    // Resolving the algorithm URI and checking the parameters happen in the constructor. That is
    // where NoSuchAlgorithmException and InvalidAlgorithmParameterException come from.
    return new DigestMethodImpl(algorithm, params);
  }

  /**
   * Creates a <code>SignatureMethod</code> from the specified parameters.
   * 
   * @param algorithm
   *          the signature algorithm URI
   * @param params
   *          algorithm-specific parameters (may be <code>null</code>)
   * @return a <code>SignatureMethod</code>
   * @throws NullPointerException
   *           if <code>algorithm</code> is <code>null</code>
   * @throws NoSuchAlgorithmException
   *           if the specified algorithm is not available
   * @throws InvalidAlgorithmParameterException
   *           if the specified parameters are inappropriate for this <code>SignatureMethod</code>
   */
  public SignatureMethod newSignatureMethod(String algorithm, SignatureMethodParameterSpec params)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    // As with digest methods, the algorithm URI and parameters are checked by the constructor.
    return new SignatureMethodImpl(algorithm, params);
  }

  /**
   * Creates a <code>Transform</code> from the specified parameters.
   * 
   * @param algorithm
   *          the algorithm URI
   * @param params
   *          algorithm-specific parameters (may be <code>null</code>)
   * @return a <code>Transform</code>
   * @throws NullPointerException
   *           if <code>algorithm</code> is <code>null</code>
   * @throws NoSuchAlgorithmException
   *           if the specified algorithm is not available
   * @throws InvalidAlgorithmParameterException
   *           if the specified parameters are inappropriate for this <code>Transform</code>
   */
  public Transform newTransform(String algorithm, TransformParameterSpec params) throws NoSuchAlgorithmException,
      InvalidAlgorithmParameterException {
    // This is the TransformParameterSpec overload. The XMLStructure overload below is chosen only
    // when the argument's static type is XMLStructure. A bare null would be ambiguous between the
    // two, hence the cast in the class example.
    return new TransformImpl(algorithm, params);
  }

  /**
   * Creates a <code>Transform</code> from the specified parameters.
   * 
   * @param algorithm
   *          the algorithm URI
   * @param params
   *          algorithm-specific parameters. The type of the object that be passed depends on the parameter semantics
   *          required by the specified algorithm.
   * @return a <code>Transform</code>
   * @throws NullPointerException
   *           if <code>algorithm</code> is <code>null</code>
   * @throws NoSuchAlgorithmException
   *           if the specified algorithm is not available
   * @throws InvalidAlgorithmParameterException
   *           if the specified parameters are inappropriate for this <code>Transform</code>
   */
  public Transform newTransform(String algorithm, XMLStructure params) throws NoSuchAlgorithmException,
      InvalidAlgorithmParameterException {
    // params must be a javax.xml.crypto.dom.DOMStructure; any other XMLStructure fails the cast
    // with a ClassCastException. A null params passes the cast and reaches TransformImpl as null.
    return new TransformImpl(algorithm, (DOMStructure) params);
  }

  /**
   * Creates a <code>CanonicalizationMethod</code> from the specified parameters.
   * 
   * @param algorithm
   *          the algorithm URI
   * @param params
   *          algorithm-specific parameters (may be <code>null</code>)
   * @return a <code>CanonicalizationMethod</code>
   * @throws NullPointerException
   *           if <code>algorithm</code> is <code>null</code>
   * @throws NoSuchAlgorithmException
   *           if the specified algorithm is not available
   * @throws InvalidAlgorithmParameterException
   *           if the specified parameters are inappropriate for this <code>CanonicalizationMethod</code>
   */
  public CanonicalizationMethod newCanonicalizationMethod(String algorithm, C14NMethodParameterSpec params)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    // Same overload pair as newTransform. A null passed without a cast does not compile, so
    // callers cast it to C14NMethodParameterSpec or XMLStructure.
    return new CanonicalizationMethodImpl(algorithm, params);
  }

  /**
   * Creates a <code>CanonicalizationMethod</code> from the specified parameters.
   * 
   * @param algorithm
   *          the algorithm URI
   * @param params
   *          algorithm-specific parameters. The type of the object that be passed depends on the parameter semantics
   *          required by the specified algorithm.
   * @return a <code>CanonicalizationMethod</code>
   * @throws NullPointerException
   *           if <code>algorithm</code> is <code>null</code>
   * @throws NoSuchAlgorithmException
   *           if the specified algorithm is not available
   * @throws InvalidAlgorithmParameterException
   *           if the specified parameters are inappropriate for this <code>CanonicalizationMethod</code>
   */
  public CanonicalizationMethod newCanonicalizationMethod(String algorithm, XMLStructure params)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    // Same DOMStructure cast rule as newTransform: a null params passes the cast, and any other
    // XMLStructure throws a ClassCastException.
    return new CanonicalizationMethodImpl(algorithm, (DOMStructure) params);
  }

  /**
   * Unmarshals an <code>XMLSignature</code> from the specified <code>ValidateContext</code>.
   * 
   * @param context
   *          the <code>ValidateContext</code>
   * @return an <code>XMLSignature</code>
   * @throws MarshalException
   *           if <code>context</code> is not a <code>DOMValidateContext</code>, or if the node in the
   *           <code>ValidateContext</code> is not a valid <code>Signature</code> element
   */
  public XMLSignature unmarshalXMLSignature(XMLValidateContext context) throws MarshalException {
    // A null context also fails instanceof and is reported as a MarshalException, not a
    // NullPointerException.
    if (!(context instanceof DOMValidateContext))
      throw new MarshalException("This XMLSignatureFactory supports the DOM mechanism only.");

    Node node = ((DOMValidateContext) context).getNode();

    XMLSignatureImpl signature;
    try {
      // This DOMStructure is the provider's own class, not the imported
      // javax.xml.crypto.dom.DOMStructure. If getInstance yields anything other than a signature
      // for this node, the cast fails and is turned into a MarshalException. The caller's validate
      // context is handed on, unlike in the XMLStructure overload.
      signature = (XMLSignatureImpl) iaik.xml.crypto.dom.DOMStructure.getInstance(node, (DOMValidateContext) context);
    } catch (ClassCastException ex) {
      throw new MarshalException("Node specified in context is not a valid Signature element.");
    }
    return signature;
  }

  /**
   * Unmarshals an <code>XMLSignature</code> instance from a mechanism-specific <code>XMLStructure</code> object.
   * <p>
   * <b>Note that because no <code>KeySelector</code> or <code>URIDereferencer</code> can be specified, the resulting
   * <code>XMLSignature</code> may not be able to validate the signature.</b>
   * 
   * @param xmlStructure
   *          the mechanism-specific <code>XMLStructure</code> from which to unmarshal the <code>XMLSignature</code>
   *          from
   * @return a <code>XMLSignature</code>
   * @throws MarshalException
   *           if <code>xmlStructure</code> is not a <code>DOMStructure</code>, or if the node in the
   *           <code>XMLStructure</code> is not a valid <code>Signature</code> element
   */
  public XMLSignature unmarshalXMLSignature(XMLStructure xmlStructure) throws MarshalException {
    // A null xmlStructure also fails instanceof and ends in a MarshalException.
    if (!(xmlStructure instanceof DOMStructure)) {
      throw new MarshalException("This XMLSignatureFactory supports the DOM mechanism only.");
    }
    Node node = ((DOMStructure) xmlStructure).getNode();

    XMLSignatureImpl signature;
    try {
      // A new DOMCryptoContext is used because the caller supplies none. As the Javadoc notes, no
      // key selector or URI dereferencer can be given this way.
      signature = (XMLSignatureImpl) iaik.xml.crypto.dom.DOMStructure.getInstance(node, new DOMCryptoContext());
    } catch (ClassCastException ex) {
      throw new MarshalException("Node specified in context is not a valid Signature element.");
    }
    return signature;

  }

  /**
   * Indicates whether a specified feature is supported.
   * 
   * @param feature
   *          the feature to check
   * @return <code>true</code> if the specified feature is supported, <code>false</code> otherwise
   */
  public boolean isFeatureSupported(String feature) {
    // we don't support any special features
    return false;
  }

  /**
   * Returns the <code>URIDereferencer</code> that this <code>XMLSignatureFactory</code> exposes.
   * 
   * @return the <code>URIDereferencer</code>
   */
  public URIDereferencer getURIDereferencer() {

    // getProvider must return an XSecProvider, otherwise the cast throws a ClassCastException. The
    // dereferencer comes from the provider, not from this factory.
    return ((XSecProvider) getProvider()).getURIDereferencer();
  }

}
