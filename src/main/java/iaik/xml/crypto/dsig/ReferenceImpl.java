/*
 * Reads a Reference's DigestMethod and base64 DigestValue when unmarshalling. When marshalling it
 * writes the superclass children, then DigestMethod, then a DigestValue element that is filled now
 * if a value is known. digest later fills that element during signing, so marshal must run first.
 * calculateDigest either dereferences the URI through ReferenceType or continues from an already
 * transformed result. It then converts the data to octets and digests them, optionally caching the
 * data and octets. validate compares the calculated digest with the stored one once and caches the
 * answer.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A <code>ds:Reference</code>: the digest of the data that its URI and transforms give.
 */
public class ReferenceImpl extends ReferenceType implements Reference {

  /**
   * Set by the constructors, or by putChildStructure when read from XML.
   */
  private DigestMethodImpl digestMethod_;

  /**
   * The stored digest, which is given, read from XML or filled in by digest. It is null until one
   * of these happens.
   */
  private byte[] digestValue_;

  /**
   * Overwritten by every calculateDigest call.
   */
  private byte[] calculatedDigestValue_;

  /**
   * Null until the first validate; afterwards validate returns this cached answer, even when
   * called with another context.
   */
  private Boolean validity_;

  // the result of the applied transforms, and the transforms still to apply to it
  private Data appliedResult_;

  /**
   * The transforms still to run on appliedResult_, a copy of the caller's list.
   */
  private List remainingTransforms_;

  /**
   * Only set by marshal, so digest needs the reference to be marshalled first.
   */
  private Element digestValueElement_;

  /**
   * Filled only when the "javax.xml.crypto.dsig.cacheReference" property is TRUE.
   */
  private Data dereferencedData_;

  /**
   * The exact octets that were digested, kept under the same caching rule.
   */
  private byte[] digestInput_;

  /**
   * Creates a reference whose digest is calculated on signing.
   */
  public ReferenceImpl(String uri, DigestMethodImpl digestMethod, List transforms, String type, String id) {
    // A null digest value means digest calculates one during signing.
    this(uri, digestMethod, transforms, type, id, null);
  }

  /**
   * Creates a reference with a given digest value, which signing keeps.
   */
  public ReferenceImpl(String uri, DigestMethodImpl digestMethod, List transforms, String type, String id,
      byte[] digestValue) {
    super(uri, transforms, type, id);
    if (digestMethod == null)
      throw new NullPointerException("Argument 'digestMethod' must not be null.");
    digestMethod_ = digestMethod;
    // Cloned so that later changes to the caller's array do not affect this reference.
    digestValue_ = digestValue == null ? null : digestValue.clone();
  }

  /**
   * Creates a reference whose digest is calculated from the result of the applied transforms, through the
   * remaining transforms. Both lists are written, the applied ones first.
   */
  public ReferenceImpl(String uri, DigestMethodImpl digestMethod, List appliedTransforms, Data result,
      List transforms, String type, String id) {
    // Both lists are joined for marshalling, while only the remaining ones are applied. With
    // applied [A] and transforms [B], the element lists A then B and the digest is B applied to
    // result.
    this(uri, digestMethod, join(appliedTransforms, transforms), type, id, null);
    appliedResult_ = result;
    remainingTransforms_ = Utils.copyList(transforms, Transform.class, "transforms", true, true);
  }

  /**
   * Unmarshals a reference from a <code>ds:Reference</code> element.
   */
  public ReferenceImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
    // A Reference element without DigestMethod or DigestValue children cannot be validated, so it
    // is rejected here.
    if (digestMethod_ == null || digestValue_ == null)
      throw new MarshalException("The content of element '" + node + "' is not complete.");
  }

  private static List join(List appliedTransforms, List transforms) {
    List all = Utils.copyList(appliedTransforms, Transform.class, "appliedTransforms", true, true);
    all.addAll(Utils.copyList(transforms, Transform.class, "transforms", true, true));
    return all;
  }

  public String getLocalName() {
    return "Reference";
  }

  public DigestMethod getDigestMethod() {
    return digestMethod_;
  }

  public byte[] getDigestValue() {
    // Returns a copy, so callers cannot change the stored digest.
    return digestValue_ == null ? null : digestValue_.clone();
  }

  public byte[] getCalculatedDigestValue() {
    return calculatedDigestValue_ == null ? null : calculatedDigestValue_.clone();
  }

  public Data getDereferencedData() {
    return dereferencedData_;
  }

  public InputStream getDigestInputStream() {
    // Each call returns a fresh stream over the cached octets, and null when caching was off.
    return digestInput_ == null ? null : new ByteArrayInputStream(digestInput_);
  }

  /**
   * Calculates the digest of the referenced data.
   */
  private byte[] calculateDigest(XMLCryptoContext context) throws XMLSignatureException {
    try {
      // With an applied result only the remaining transforms run on it; otherwise
      // dereference(context) from ReferenceType supplies the data.
      Data data = appliedResult_ != null ? transform(appliedResult_, remainingTransforms_, context)
          : dereference(context);
      byte[] octets = TransformImpl.toOctets(data, context);
      // Boolean.TRUE.equals treats an absent or non-Boolean property as off.
      if (Boolean.TRUE.equals(context.getProperty("javax.xml.crypto.dsig.cacheReference"))) {
        dereferencedData_ = data;
        digestInput_ = octets;
      }
      calculatedDigestValue_ = digestMethod_.getMessageDigest().digest(octets);
      return calculatedDigestValue_;
    } catch (URIReferenceException | TransformException | NoSuchAlgorithmException ex) {
      // Dereferencing, transform and unknown-algorithm failures all reach the caller as
      // XMLSignatureException.
      throw new XMLSignatureException(ex);
    }
  }

  /**
   * Calculates the digest value, unless one was given, and writes it into the marshalled element.
   */
  void digest(XMLCryptoContext context) throws XMLSignatureException {
    // A digest value given at construction is kept and was already written by marshal, so only a
    // missing one is calculated and written now.
    if (digestValue_ == null) {
      digestValue_ = calculateDigest(context);
      addBytesToElement(digestValueElement_, digestValue_, null);
    }
  }

  public boolean validate(XMLValidateContext context) throws XMLSignatureException {
    if (context == null)
      throw new NullPointerException("Argument 'context' must not be null.");
    if (validity_ == null)
      validity_ = MessageDigest.isEqual(calculateDigest(context), digestValue_);
    return validity_;
  }

  protected void putChildStructure(DOMStructure structure) throws MarshalException {
    super.putChildStructure(structure);
    // DigestValue is not mapped by DOMStructure.getInstance, so it arrives wrapped and is
    // recognised by its local name and decoded from base64.
    if (structure instanceof DigestMethodImpl)
      digestMethod_ = (DigestMethodImpl) structure;
    else if ("DigestValue".equals(structure.getLocalName()))
      digestValue_ = getBytesFromElement((Element) structure.getNode());
  }

  protected List getChildStructures() {
    List structures = super.getChildStructures();
    // DigestMethod is written after the children that ReferenceType supplies; DigestValue is not
    // in this list because marshal adds it last.
    structures.add(digestMethod_);
    return structures;
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Element element = (Element) super.marshal(context, parent, nextSibling);
    // Created after super.marshal has appended all other children, so DigestValue ends up as the
    // last child, after DigestMethod.
    digestValueElement_ = createElement(context, element, "DigestValue");
    if (digestValue_ != null)
      addBytesToElement(digestValueElement_, digestValue_, context);
    return element;
  }
}
