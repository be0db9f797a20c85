/*
 * Holds the canonicalization method, the signature method and the references that a signature
 * covers. These are given to the constructor or collected one by one through putChildStructure
 * while an element is unmarshalled. canonicalize turns this element's nodes into the octets that
 * are signed or verified and caches them for getCanonicalizedData. getChildStructures returns the
 * parts in ds:SignedInfo order: canonicalization method, signature method, then references.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Node;

/**
 * A <code>ds:SignedInfo</code>: the canonicalization method, the signature method and the references.
 */
public class SignedInfoImpl extends XmldsigDOMStructure implements SignedInfo {

  private CanonicalizationMethod canonicalizationMethod_;

  private AbstractSignatureMethodImpl signatureMethod_;

  private List references_;

  /**
   * Set by canonicalize; getCanonicalizedData returns null until canonicalize has run.
   */
  private byte[] canonicalizedData_;

  /**
   * Creates a SignedInfo; the reference list is copied.
   */
  public SignedInfoImpl(CanonicalizationMethod canonicalizationMethod, AbstractSignatureMethodImpl signatureMethod,
      List references, String id) {
    if (canonicalizationMethod == null || signatureMethod == null)
      throw new NullPointerException("Arguments 'canonicalizationMethod' and 'signatureMethod' must not be null.");
    canonicalizationMethod_ = canonicalizationMethod;
    signatureMethod_ = signatureMethod;
    references_ = Utils.copyList(references, Reference.class, "references", false, false);
    id_ = id;
  }

  /**
   * Unmarshals a SignedInfo from a <code>ds:SignedInfo</code> element.
   */
  public SignedInfoImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    // The list must exist before unmarshal, because putChildStructure appends each Reference to
    // it.
    references_ = new ArrayList();
    unmarshal(context);
    // Unmarshalling fails unless both methods were found and there is at least one reference.
    if (canonicalizationMethod_ == null || signatureMethod_ == null || references_.isEmpty())
      throw new MarshalException("The content of element '" + node + "' is not complete.");
  }

  public String getLocalName() {
    return "SignedInfo";
  }

  public CanonicalizationMethod getCanonicalizationMethod() {
    return canonicalizationMethod_;
  }

  public SignatureMethod getSignatureMethod() {
    return signatureMethod_;
  }

  public List getReferences() {
    return Collections.unmodifiableList(references_);
  }

  public InputStream getCanonicalizedData() {
    // Each call returns a new stream over the cached bytes, so reading one stream does not use up
    // the data.
    return canonicalizedData_ == null ? null : new ByteArrayInputStream(canonicalizedData_);
  }

  /**
   * Canonicalizes the marshalled or unmarshalled element with the canonicalization method.
   */
  byte[] canonicalize(XMLCryptoContext context) throws XMLSignatureException {
    try {
      // Needs an element from marshalling or unmarshalling: its nodes are gathered into a node
      // set, canonicalized, turned into octets and kept.
      canonicalizedData_ = TransformImpl.toOctets(canonicalizationMethod_.transform(
          new DOMNodeSetData(DOMUtils.collectNodes(getNode(), true, new ArrayList()).iterator()), context), context);
      return canonicalizedData_;
    } catch (TransformException ex) {
      throw new XMLSignatureException(ex);
    }
  }

  protected void putChildStructure(DOMStructure structure) throws MarshalException {
    super.putChildStructure(structure);
    // A later structure of the same kind replaces an earlier method; references build up in
    // document order.
    if (structure instanceof CanonicalizationMethod)
      canonicalizationMethod_ = (CanonicalizationMethod) structure;
    else if (structure instanceof AbstractSignatureMethodImpl)
      signatureMethod_ = (AbstractSignatureMethodImpl) structure;
    else if (structure instanceof Reference)
      references_.add(structure);
  }

  protected List getChildStructures() {
    // Appended after the base class's structures, in schema order.
    List structures = super.getChildStructures();
    structures.add(canonicalizationMethod_);
    structures.add(signatureMethod_);
    structures.addAll(references_);
    return structures;
  }
}
