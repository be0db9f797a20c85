/*
 * Provides stateless DOM helpers used by the structures: appending and collecting text, finding
 * owner documents and parents, unsigned BigInteger bytes, and collecting node sets.
 * distributeNSDeclarations and withdrawDistributedNSDeclarations form a pair: the first copies the
 * root's namespace declarations down to its child elements and returns what it added, and the
 * second takes that list and removes exactly those attributes again.
 */
package iaik.xml.crypto.utils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Static helpers for DOM nodes.
 */
public class DOMUtils {

    private DOMUtils() {
    }

    /**
     * Appends a text node to the element.
     */
    public static void addTextToElement(Element element, String text) {
        // The text node is created by the element's own document, so the element must already
        // belong to one.
        element.appendChild(element.getOwnerDocument().createTextNode(text));
    }

    /**
     * Returns the text of the element's text and CDATA children, joined.
     */
    public static String getAllTextFromChildren(Element element) {
        StringBuilder text = new StringBuilder();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Only direct children count. Text inside nested elements, comments and processing
            // instructions are skipped, so <a>x<b>y</b>z</a> gives "xz".
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
            }
        }
        return text.toString();
    }

    /**
     * Returns the document of the node, or the node itself if it is a document.
     */
    public static Document getOwnerDocument(Node node) {
        // A Document has no owner document, so it is returned itself instead.
        return node.getNodeType() == Node.DOCUMENT_NODE ? (Document)node : node.getOwnerDocument();
    }

    /**
     * Returns the parent of a node; for an attribute its element.
     */
    public static Node getParent(Node node) {
        // Attributes have no parent node in the DOM, so their owner element stands in as the
        // parent.
        return node.getNodeType() == Node.ATTRIBUTE_NODE ? ((Attr)node).getOwnerElement() : node.getParentNode();
    }

    /**
     * Returns the unsigned big-endian bytes of the value, without a sign byte.
     */
    public static byte[] bigInteger2byteArray(BigInteger value) {
        byte[] bytes = value.toByteArray();
        // toByteArray adds a leading zero when the top bit is set. For example, 128 gives [0x00,
        // 0x80] and is cut to [0x80], while zero stays [0x00] because of the length check.
        return (bytes.length > 1 && bytes[0] == 0) ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    /**
     * Adds the node and all nodes below it, attributes included, in document order.
     * @param withComments   whether comment nodes are added.
     */
    public static List collectNodes(Node node, boolean withComments, List nodes) {
        // A comment is skipped itself but still searched for children, and the recursion applies
        // the same rule below it. Attributes follow their element and come before its children, in
        // NamedNodeMap order.
        if (node.getNodeType() != Node.COMMENT_NODE || withComments) {
            nodes.add(node);
        }
        NamedNodeMap attributes = node.getAttributes();
        for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
            nodes.add(attributes.item(i));
        }
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            collectNodes(child, withComments, nodes);
        }
        return nodes;
    }

    /**
     * Copies the namespace declarations of the root element to each of its child elements that does
     * not declare that prefix itself.
     * @return the attributes added, for {@link #withdrawDistributedNSDeclarations}.
     */
    public static List distributeNSDeclarations(Element root) {
        // Only xmlns attributes, including the default-namespace one, are copied, and only to
        // direct child elements. Each copy is a clone, so the root keeps its own declaration.
        List added = new ArrayList();
        NamedNodeMap attributes = root.getAttributes();
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            for (int i = 0; i < attributes.getLength(); i++) {
                Attr attr = (Attr)attributes.item(i);
                if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attr.getNamespaceURI())
                    && !((Element)child).hasAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, attr.getLocalName())) {
                    Attr copy = (Attr)attr.cloneNode(true);
                    ((Element)child).setAttributeNodeNS(copy);
                    added.add(copy);
                }
            }
        }
        return added;
    }

    /**
     * Removes the declarations that {@link #distributeNSDeclarations} added.
     */
    public static void withdrawDistributedNSDeclarations(Element root, List declarations) {
        for (Iterator it = declarations.iterator(); it.hasNext(); ) {
            Attr attr = (Attr)it.next();
            // Each attribute is removed from the element it was set on, so the list must come from
            // distributeNSDeclarations and those elements must still hold the attributes.
            attr.getOwnerElement().removeAttributeNode(attr);
        }
    }
}
