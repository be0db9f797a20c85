/*
 * Holds the references of a manifest as ContentStructure content. Built directly, the list must be
 * present and non-empty. Read from XML, any child elements are kept.
 */
package iaik.xml.crypto.dsig;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;

import org.w3c.dom.Node;

/**
 * A <code>ds:Manifest</code>: a list of references.
 */
public class ManifestImpl extends ContentStructure implements Manifest {

  /**
   * Creates a manifest; the list of one or more references is copied.
   */
  public ManifestImpl(List references, String id) {
    // Passing false makes the list required, so it may be neither null nor empty, under the
    // ContentStructure rule.
    super(references, Reference.class, "references", false, id);
  }

  /**
   * Unmarshals a manifest from a <code>ds:Manifest</code> element.
   */
  public ManifestImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "Manifest";
  }

  /**
   * Returns the whole content list, so an unmarshalled manifest also yields any child elements
   * that were wrapped rather than parsed as references.
   */
  public List getReferences() {
    return getContent();
  }
}
