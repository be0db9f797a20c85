/*
 * Represents ds:X509Data as one ordered list that mixes Java objects and XML structures.
 * Marshalling maps certificates, CRLs, String subject names and byte[] SKIs to their elements and
 * passes anything else, such as an issuer-serial, to marshalChild. Unmarshalling reverses the
 * mapping by local name, parsing certificates and CRLs with an X.509 CertificateFactory. The entry
 * order is kept both ways, so content read back lines up with content written.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Utils;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.keyinfo.X509Data;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The <code>X509DataImpl</code> holds certificates, CRLs, subject names, subject key identifiers, issuer
 * serials and other structures about an X.509 key.
 */
public class X509DataImpl extends XmldsigDOMStructure implements X509Data {

    /**
     * The content: X509Certificate, X509CRL, String, byte[] or XMLStructure entries.
     */
    protected List content_;

    /**
     * Constructor
     */
    public X509DataImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(node);
        // The list must exist before unmarshal runs, since putChildStructure appends to it.
        content_ = new ArrayList();
        unmarshal(context);
    }

    /**
     * Constructor
     */
    public X509DataImpl(List content) {
        // A null list throws NullPointerException and an empty list throws
        // IllegalArgumentException. Any non-null entry type passes here, and the type dispatch
        // happens only when marshalling.
        content_ = Utils.copyList(content, Object.class, "content", false, false);
    }

    public String getLocalName() {
        return "X509Data";
    }

    public List getContent() {
        return Collections.unmodifiableList(content_);
    }

    protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
        Element element = super.marshalElement(context, parent, nextSibling);
        try {
            // Each entry becomes one child element in list order. For example, a certificate
            // followed by "CN=Alice" yields X509Certificate, then X509SubjectName.
            for (Iterator it = content_.iterator(); it.hasNext(); ) {
                Object item = it.next();
                if (item instanceof X509Certificate) {
                    addBytesToElement(createElement(context, element, "X509Certificate"), ((X509Certificate)item).getEncoded(), context);
                }
                else if (item instanceof X509CRL) {
                    addBytesToElement(createElement(context, element, "X509CRL"), ((X509CRL)item).getEncoded(), context);
                }
                else if (item instanceof String) {
                    DOMUtils.addTextToElement(createElement(context, element, "X509SubjectName"), (String)item);
                }
                else if (item instanceof byte[]) {
                    addBytesToElement(createElement(context, element, "X509SKI"), (byte[])item, context);
                }
                else {
                    // Entries that are not one of the four value types are marshalled as
                    // structures themselves, for instance an X509IssuerSerial.
                    marshalChild(context, element, item);
                }
            }
        }
        catch (GeneralSecurityException ex) {
            // getEncoded failures on a certificate or CRL are GeneralSecurityExceptions, so they
            // surface as MarshalException.
            throw new MarshalException("Cannot marshal the X509Data content: " + ex, ex);
        }
        return element;
    }

    protected void putChildStructure(DOMStructure structure) throws MarshalException {
        super.putChildStructure(structure);
        // Every child is treated as an element, and its text or bytes are read according to its
        // local name.
        Element element = (Element)structure.getNode();
        try {
            switch (structure.getLocalName()) {
            case "X509Certificate":
                // The element bytes are parsed as an X.509 certificate, and malformed data ends in
                // the MarshalException below.
                content_.add(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(getBytesFromElement(element))));
                break;
            case "X509CRL":
                content_.add(CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(getBytesFromElement(element))));
                break;
            case "X509SubjectName":
                // The subject name is the joined text of the element's direct text and CDATA
                // children, stored as a String.
                content_.add(DOMUtils.getAllTextFromChildren(element));
                break;
            case "X509SKI":
                content_.add(getBytesFromElement(element));
                break;
            // Children with other names, for example X509IssuerSerial, are kept as their
            // unmarshalled structure objects.
            default:
                content_.add(structure);
            }
        }
        catch (GeneralSecurityException ex) {
            throw new MarshalException("Cannot read the X509Data content: " + ex, ex);
        }
    }
}
