/*
 * Represents a RetrievalMethod element as a reference, reusing ReferenceType for its URI, Type and
 * transforms, and adds its own dereference step. For an empty or reference URI on a DOM-bound
 * object, it distributes the document element's namespace declarations into the content before
 * dereferencing. It withdraws them again on every path: octet stream, node set or exception. Octet
 * results are buffered completely before the withdrawal, and node-set results are narrowed to
 * their first element node.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dsig.ReferenceType;
import iaik.xml.crypto.utils.DOMUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The <code>RetrievalMethodImpl</code> element is used as a replacement for KeyValue in
 * an inefficient-to-represent key or a key identified by a KeyName in KeyInfo takes time
 * or has processing costs.
 */
public class RetrievalMethodImpl extends ReferenceType implements RetrievalMethod {

    /**
     * A URI that identifies the type of resource pointed to by this RetrievalMethod
     */
    public static final String TYPE_RAW_X509_CERTIFICATE = "http://www.w3.org/2000/09/xmldsig#rawX509Certificate";

    /**
     * A URI that identifies the unparsed octets of the EncrypedKey element of a ds:KeyInfo element.
     */
    public static final String TYPE_ENCRYPTEDKEY_ = "http://www.w3.org/2001/04/xmlenc#EncryptedKey";

    /**
     * Constructor
     */
    public RetrievalMethodImpl(DOMCryptoContext context, Node node) throws MarshalException {
        // The superclass constructor must run first, so the context check can only follow it;
        // unmarshal is then expected to fill uri_.
        super(node);

        if (context == null) {
            throw new NullPointerException("Argument 'context' must not be null.");
        }
        else {
            // unmarshal the data
            unmarshal(context);

            // A RetrievalMethod element whose URI was not read is rejected as incomplete.
            if (uri_ == null) {
                throw new MarshalException("The content of element '" + node + "' is not complete.");
            }
        }
    }

    /**
     * Constructor
     */
    public RetrievalMethodImpl(String uri, String type, List transforms) {
        // ReferenceType receives the arguments in its own order (uri, transforms, type) with null
        // as its fourth; the null check on uri can only come after this call.
        super(uri, transforms, type, null);

        if (uri == null) {
            throw new NullPointerException("The argument 'uri' must not be null.");
        }
    }

    public String getLocalName() {
        return "RetrievalMethod";
    }

    public String getNamespace() {
        return XMLSignature.XMLNS;
    }

    /* (non-Javadoc)
     * @see iaik.xml.crypto.dsig.ReferenceType#dereference(javax.xml.crypto.XMLCryptoContext)
     */
    public Data dereference(XMLCryptoContext context) throws URIReferenceException {

        // distribute namespace declarations of an enclosing root element of a
        // standalone transform chain to the content of this element
        List namespaces = null;
        Element documentElement = null;

        // Declarations are distributed only when uri_ isEmpty or isReference and this object is
        // bound to a DOM node, because the document element is reached through that node's owner
        // document.
        if ((uri_.isEmpty() || uri_.isReference()) && (getNode() != null)) {
            documentElement = getNode().getOwnerDocument().getDocumentElement();
            namespaces = DOMUtils.distributeNSDeclarations(documentElement);
        }

        Data data;

        try {
            data = super.dereference(context);
        }
        catch (URIReferenceException | TransformException ex) {
            if (namespaces != null) {
                DOMUtils.withdrawDistributedNSDeclarations(documentElement, namespaces);
            }
            // A TransformException is wrapped with its message and cause, so callers see only
            // URIReferenceException; the withdrawal above runs first so the distributed
            // declarations do not stay in the document.
            throw (ex instanceof URIReferenceException) ? (URIReferenceException)ex : new URIReferenceException(ex.getMessage(), ex);
        }

        // now withdraw all pushed down namespace declarations
        if (namespaces != null) {
            if (data instanceof OctetStreamData) {
                OctetStreamData octetStreamData = (OctetStreamData)data;

                try {
                    InputStream octetStream = octetStreamData.getOctetStream();

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    byte[] buffer = new byte[1024];

                    int size;
                    // The stream is drained while the declarations are still in place; for
                    // example, 2500 bytes arrive as reads of 1024, 1024 and 452. Only then are the
                    // declarations withdrawn and the bytes served again from memory with the
                    // original URI and MIME type.
                    while ((size = octetStream.read(buffer)) != -1) {
                        baos.write(buffer, 0, size);
                    }

                    DOMUtils.withdrawDistributedNSDeclarations(documentElement, namespaces);

                    return new OctetStreamData(new ByteArrayInputStream(baos.toByteArray()), octetStreamData.getURI(), octetStreamData.getMimeType());
                }
                catch (IOException ex) {
                    // On a read failure the declarations are withdrawn before the IOException is
                    // rethrown, wrapped in a URIReferenceException.
                    DOMUtils.withdrawDistributedNSDeclarations(documentElement, namespaces);
                    throw new URIReferenceException(ex.getMessage(), ex);
                }
            }
            else {
                DOMUtils.withdrawDistributedNSDeclarations(documentElement, namespaces);

                // Any data other than OctetStreamData is taken to be a DOMNodeSetData.
                DOMNodeSetData nodeSetData = (DOMNodeSetData)data;

                Iterator iterator = nodeSetData.iterator();
                Node firstElement = null;
                // Scans in iteration order and stops at the first element node; text or other
                // nodes before it are skipped, and later elements are dropped.
                while (iterator.hasNext() && (firstElement == null)) {
                    Node node = (Node)iterator.next();
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        firstElement = node;
                    }
                }

                if (firstElement != null) {
                    // The result is a one-node set holding just that element.
                    List filteredChildren = Collections.nCopies(1, firstElement);

                    return new DOMNodeSetData(filteredChildren.iterator());
                }
                else {
                    // A node set with no element node in it ends the dereference with this
                    // exception.
                    throw new URIReferenceException("Failed to dereferencing an XML element from this RetrievalMethod.");
                }
            }
        }
        else {
            // Without distributed declarations the superclass result is returned unchanged,
            // whatever its type.
            return data;
        }
    }
}
