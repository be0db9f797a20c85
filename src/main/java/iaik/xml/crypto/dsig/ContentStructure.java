/*
 * Keeps the child structures of an element as one ordered list, for use by Object, Manifest and
 * the SignatureProperty types. Built from a list, it copies the list; unmarshalled, every child
 * element, known or wrapped, is appended in document order. Marshalling writes the list back in
 * the same order after whatever the superclass supplies.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * An element with an Id whose content is a list of structures: Object, Manifest, SignatureProperties and
 * SignatureProperty.
 */
abstract class ContentStructure extends XmldsigDOMStructure {

  /**
   * The structures inside the element, in order.
   */
  protected List content_;

  /**
   * Copies the content list; if <code>optional</code>, it may be <code>null</code> or empty.
   */
  ContentStructure(List content, Class type, String argName, boolean optional, String id) {
    // The single optional flag is passed for both Utils.copyList options, following the rule in
    // the constructor comment.
    content_ = Utils.copyList(content, type, argName, optional, optional);
    id_ = id;
  }

  ContentStructure(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    content_ = new ArrayList();
    // content_ must exist before unmarshal runs, because putChildStructure adds each child to it.
    unmarshal(context);
  }

  /**
   * Returns the content, unmodifiable.
   */
  public List getContent() {
    return Collections.unmodifiableList(content_);
  }

  protected void putChildStructure(DOMStructure structure) throws MarshalException {
    super.putChildStructure(structure);
    // Every child element becomes content, including wrapped ones from other namespaces.
    content_.add(structure);
  }

  protected List getChildStructures() {
    List structures = super.getChildStructures();
    // Content is marshalled in list order, so the output keeps the input order.
    structures.addAll(content_);
    return structures;
  }
}
