/*
 * Models ds:Signature, holding the SignedInfo, SignatureValue, an optional KeyInfo and any
 * Objects, and drives signing and validation over them. Signing first marshals the whole tree into
 * the DOM, then digests the Manifest references inside Objects, then the SignedInfo references,
 * and finally writes the signature bytes into the SignatureValue element. Validation checks the
 * SignatureValue, whose result is cached, by re-canonicalizing the parent's SignedInfo, then
 * checks each SignedInfo reference. Both paths select their key through selectKey, which also
 * records the KeySelectorResult. Unmarshalling fills the fields through putChildStructure
 * callbacks, and getChildStructures fixes the marshalling order.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A <code>ds:Signature</code>.
 */
public class XMLSignatureImpl extends XmldsigDOMStructure implements XMLSignature {

  /**
   * The <code>ds:SignatureValue</code> of a signature.
   */
  public static class SignatureValueImpl extends XmldsigDOMStructure implements XMLSignature.SignatureValue {

    /**
     * The raw signature bytes. They are null until the element is unmarshalled or setValue runs
     * after signing.
     */
    private byte[] value_;

    /**
     * Caches the first validation result. null means not yet computed, and once set, later calls
     * return it without rechecking, even for a different context.
     */
    private Boolean validity_;

    /**
     * Used only by the signing constructor. The value is filled in later by setValue, once sign
     * has produced it.
     */
    SignatureValueImpl(String id) {
      id_ = id;
    }

    /**
     * Unmarshals a signature value from its element.
     */
    public SignatureValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
      super(node);
      unmarshal(context);
      value_ = getBytesFromElement((Element) node);
    }

    public String getLocalName() {
      return "SignatureValue";
    }

    public byte[] getValue() {
      // Returns a copy so that callers cannot change the stored signature bytes.
      return value_ == null ? null : value_.clone();
    }

    /**
     * Keeps the caller's array as is and writes the bytes into the already marshalled node. This
     * is why sign marshals the signature before it calls this method.
     */
    void setValue(byte[] value) {
      value_ = value;
      addBytesToElement((Element) getNode(), value, null);
    }

    public boolean validate(XMLValidateContext context) throws XMLSignatureException {
      if (context == null)
        throw new NullPointerException("Argument 'context' must not be null.");
      // On the first call, canonicalizes the parent's SignedInfo, selects a VERIFY key and lets
      // the signature method check value_ against the canonical bytes. The key selection also
      // records the KeySelectorResult on the parent signature.
      if (validity_ == null) {
        XMLSignatureImpl signature = (XMLSignatureImpl) getParentStructure();
        byte[] data = signature.signedInfo_.canonicalize(context);
        AbstractSignatureMethodImpl method = (AbstractSignatureMethodImpl) signature.signedInfo_.getSignatureMethod();
        validity_ = method.verify(signature.selectKey(KeySelector.Purpose.VERIFY, context), data, value_);
      }
      return validity_;
    }
  }

  private SignedInfoImpl signedInfo_;

  private KeyInfo keyInfo_;

  /**
   * XMLObject entries in document order. The unmarshalling constructor has to create this list
   * before unmarshal runs, because putChildStructure appends to it.
   */
  private List objects_;

  private SignatureValueImpl signatureValue_;

  private KeySelectorResult keySelectorResult_;

  /**
   * Creates a signature; the object list is copied.
   */
  public XMLSignatureImpl(SignedInfoImpl signedInfo, KeyInfo keyInfo, List objects, String id,
      String signatureValueId) {
    if (signedInfo == null)
      throw new NullPointerException("Argument 'signedInfo' must not be null.");
    signedInfo_ = signedInfo;
    keyInfo_ = keyInfo;
    // A null list becomes an empty one, and an empty list is accepted. A null entry or a
    // non-XMLObject entry throws.
    objects_ = Utils.copyList(objects, XMLObject.class, "objects", true, true);
    id_ = id;
    signatureValue_ = new SignatureValueImpl(signatureValueId);
    signatureValue_.setParentStructure(this);
  }

  /**
   * Unmarshals a signature from a <code>ds:Signature</code> element.
   */
  public XMLSignatureImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    objects_ = new ArrayList();
    unmarshal(context);
    // SignedInfo and SignatureValue are mandatory children, while KeyInfo and Objects may be
    // missing.
    if (signedInfo_ == null || signatureValue_ == null)
      throw new MarshalException("The content of element '" + node + "' is not complete.");
  }

  public String getLocalName() {
    return "Signature";
  }

  public SignedInfo getSignedInfo() {
    return signedInfo_;
  }

  public KeyInfo getKeyInfo() {
    return keyInfo_;
  }

  public List getObjects() {
    // Read-only view of the internal list, so callers cannot add or remove Objects.
    return Collections.unmodifiableList(objects_);
  }

  public SignatureValue getSignatureValue() {
    return signatureValue_;
  }

  public KeySelectorResult getKeySelectorResult() {
    return keySelectorResult_;
  }

  private java.security.Key selectKey(KeySelector.Purpose purpose, XMLCryptoContext context)
      throws XMLSignatureException {
    try {
      // Stores the result before the key is taken from it, so getKeySelectorResult reports the
      // last selection. A KeySelectorException is rethrown as XMLSignatureException with the cause
      // kept.
      keySelectorResult_ = context.getKeySelector().select(keyInfo_, purpose, signedInfo_.getSignatureMethod(),
          context);
      return keySelectorResult_.getKey();
    } catch (KeySelectorException ex) {
      throw new XMLSignatureException("Cannot select a key: " + ex.getMessage(), ex);
    }
  }

  /**
   * Marshals the signature into the context's parent and signs it: the references inside Manifests of the
   * objects are digested first, then those of the SignedInfo.
   */
  public void sign(XMLSignContext signContext) throws MarshalException, XMLSignatureException {
    if (signContext == null)
      throw new NullPointerException("Argument 'signContext' must not be null.");
    // Only DOM sign contexts are supported; any other XMLSignContext fails with ClassCastException
    // here.
    DOMSignContext context = (DOMSignContext) signContext;
    // Marshalling comes first so that references and the SignatureValue have DOM nodes, and
    // same-document references can resolve against the tree that now contains this signature.
    marshal(context, context.getParent(), context.getNextSibling());
    // Manifest references inside Objects are digested before those of the SignedInfo. This way a
    // SignedInfo reference covering an Object sees the Manifest's final DigestValues.
    for (Iterator objects = objects_.iterator(); objects.hasNext();) {
      for (Iterator content = ((XMLObject) objects.next()).getContent().iterator(); content.hasNext();) {
        Object structure = content.next();
        if (structure instanceof Manifest)
          digest(((Manifest) structure).getReferences(), context);
      }
    }
    digest(signedInfo_.getReferences(), context);
    // Canonicalization runs only after every digest is written, so the signed bytes contain the
    // final DigestValues.
    byte[] data = signedInfo_.canonicalize(context);
    AbstractSignatureMethodImpl method = (AbstractSignatureMethodImpl) signedInfo_.getSignatureMethod();
    signatureValue_.setValue(method.sign(selectKey(KeySelector.Purpose.SIGN, context), data));
  }

  private static void digest(List references, XMLCryptoContext context) throws XMLSignatureException {
    for (Iterator it = references.iterator(); it.hasNext();)
      ((ReferenceImpl) it.next()).digest(context);
  }

  /**
   * Validates the signature value and every reference of the SignedInfo.
   */
  public boolean validate(XMLValidateContext validateContext) throws XMLSignatureException {
    // The non-short-circuit &= validates every reference even after a failure, leaving each
    // reference's own status available. Example: signature value true and references true and
    // false give false, with both references checked.
    boolean valid = signatureValue_.validate(validateContext);
    for (Iterator it = signedInfo_.getReferences().iterator(); it.hasNext();)
      valid &= ((Reference) it.next()).validate(validateContext);
    return valid;
  }

  protected void putChildStructure(DOMStructure structure) throws MarshalException {
    super.putChildStructure(structure);
    // Each recognized child goes into its field, and an Object is appended in the order it
    // appears. Other structures are handled only by the superclass.
    if (structure instanceof SignedInfoImpl)
      signedInfo_ = (SignedInfoImpl) structure;
    else if (structure instanceof SignatureValueImpl)
      signatureValue_ = (SignatureValueImpl) structure;
    else if (structure instanceof KeyInfo)
      keyInfo_ = (KeyInfo) structure;
    else if (structure instanceof XMLObject)
      objects_.add(structure);
  }

  protected List getChildStructures() {
    // Adds the children after those from the superclass in the fixed order SignedInfo,
    // SignatureValue, optional KeyInfo, then Objects, which becomes the element order when
    // marshalling.
    List structures = super.getChildStructures();
    structures.add(signedInfo_);
    structures.add(signatureValue_);
    if (keyInfo_ != null)
      structures.add(keyInfo_);
    structures.addAll(objects_);
    return structures;
  }
}
