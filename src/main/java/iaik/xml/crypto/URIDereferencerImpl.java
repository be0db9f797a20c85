/*
 * Maps a reference URI to the data it points at, either a node set from the reference's own
 * document or octets read from a resolved URI. Same-document forms choose a root node, which
 * DOMUtils.collectNodes expands into a DOMNodeSetData. Id lookups go first to the context's
 * registry and then to the DOM, where DOMStructure.registerID records Id attributes in both places
 * during marshalling and unmarshalling. Every failure reaches the caller as a
 * URIReferenceException.
 */
package iaik.xml.crypto;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The URI dereferencer of this provider. Same-document URIs (<code>""</code>, <code>#id</code>,
 * <code>#xpointer(/)</code> and <code>#xpointer(id('id'))</code>) give node sets; the xpointer forms keep
 * comments. Any other URI is resolved against the context's base URI and read as an octet stream.
 */
public class URIDereferencerImpl implements javax.xml.crypto.URIDereferencer {

    public Data dereference(URIReference uriReference, XMLCryptoContext context) throws URIReferenceException {
        String uri = uriReference.getURI();
        if (uri == null) {
            throw new URIReferenceException("The reference has no URI.");
        }
        try {
            if (uri.isEmpty() || uri.startsWith("#")) {
                // The cast needs a reference from this provider; any other reference type fails
                // here with a ClassCastException, which the catch below wraps into a
                // URIReferenceException.
                Document document = DOMUtils.getOwnerDocument(((DOMStructure)uriReference).getNode());
                // True for both "#xpointer(/)" and "#xpointer(id(...))", and it is passed on to
                // collectNodes, while "" and "#id" pass false.
                boolean xpointer = uri.startsWith("#xpointer(");
                Node root = document;
                // The substring skips the 13 characters of "#xpointer(id(" plus the opening quote,
                // and drops the closing quote and two parentheses. For example
                // "#xpointer(id('a'))" has length 18, so substring(14, 15) gives "a".
                if (uri.startsWith("#xpointer(id(")) {
                    root = getElementById(document, uri.substring(14, uri.length() - 3), context);
                }
                else if (!uri.isEmpty() && !uri.equals("#xpointer(/)")) {
                    // A plain fragment such as "#sig1" looks up the Id "sig1". Both "" and
                    // "#xpointer(/)" keep the whole document as the root.
                    root = getElementById(document, uri.substring(1), context);
                }
                return new DOMNodeSetData(DOMUtils.collectNodes(root, xpointer, new ArrayList()).iterator());
            }
            // Relative URIs are resolved against the base URI with java.net.URI rules, so base
            // "file:/a/b.xml" and uri "c.bin" give "file:/a/c.bin". Without a base URI the
            // reference must already be absolute for toURL to work.
            URI resolved = context.getBaseURI() == null ? new URI(uri) : new URI(context.getBaseURI()).resolve(uri);
            try (InputStream in = resolved.toURL().openStream()) {
                // The whole resource is read into memory before the stream closes, so the returned
                // data stays readable afterwards.
                return new OctetStreamData(new ByteArrayInputStream(in.readAllBytes()), uri, null);
            }
        }
        catch (URIReferenceException ex) {
            // Rethrown unchanged so that the message from getElementById is not wrapped a second
            // time by the general catch below.
            throw ex;
        }
        catch (Exception ex) {
            throw new URIReferenceException("Cannot dereference '" + uri + "': " + ex, ex, uriReference);
        }
    }

    private static Element getElementById(Document document, String id, XMLCryptoContext context) throws URIReferenceException {
        // Only a DOMCryptoContext keeps an Id registry; other contexts skip straight to the DOM
        // lookup.
        Element element = context instanceof DOMCryptoContext ? ((DOMCryptoContext)context).getElementById(id) : null;
        if (element == null) {
            element = document.getElementById(id);
        }
        if (element == null) {
            throw new URIReferenceException("No element with the Id '" + id + "'.");
        }
        return element;
    }
}
