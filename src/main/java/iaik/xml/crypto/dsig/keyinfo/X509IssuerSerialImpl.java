/*
 * Represents ds:X509IssuerSerial as an issuer name plus a serial number, both always present once
 * built. Unmarshalling reads the two children through putChildStructure and then rejects the
 * element if either is missing. Marshalling writes them back as text, with the serial in decimal.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import java.math.BigInteger;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The <code>X509IssuerSerialImpl</code> names a certificate by its issuer and serial number.
 */
public class X509IssuerSerialImpl extends XmldsigDOMStructure implements X509IssuerSerial {

    protected String issuerName_;

    protected BigInteger serialNumber_;

    /**
     * Constructor
     */
    public X509IssuerSerialImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(node);
        unmarshal(context);
        // Checked after all children are read, so a missing X509IssuerName or X509SerialNumber
        // fails here instead of leaving a null.
        if (issuerName_ == null || serialNumber_ == null) {
            throw new MarshalException("The content of element '" + node + "' is not complete.");
        }
    }

    /**
     * Constructor
     */
    public X509IssuerSerialImpl(String issuerName, BigInteger serialNumber) {
        if (issuerName == null || serialNumber == null) {
            throw new NullPointerException("Arguments 'issuerName' and 'serialNumber' must not be null.");
        }
        issuerName_ = issuerName;
        serialNumber_ = serialNumber;
    }

    public String getLocalName() {
        return "X509IssuerSerial";
    }

    public String getIssuerName() {
        return issuerName_;
    }

    public BigInteger getSerialNumber() {
        return serialNumber_;
    }

    protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
        Element element = super.marshalElement(context, parent, nextSibling);
        DOMUtils.addTextToElement(createElement(context, element, "X509IssuerName"), issuerName_);
        // BigInteger.toString gives the decimal form, which is what the unmarshalling side parses
        // back.
        DOMUtils.addTextToElement(createElement(context, element, "X509SerialNumber"), serialNumber_.toString());
        return element;
    }

    protected void putChildStructure(DOMStructure structure) throws MarshalException {
        super.putChildStructure(structure);
        // Text is read for every child before the name is checked. A repeated child overwrites the
        // earlier value.
        String text = DOMUtils.getAllTextFromChildren((Element)structure.getNode());
        if ("X509IssuerName".equals(structure.getLocalName())) {
            issuerName_ = text;
        }
        else if ("X509SerialNumber".equals(structure.getLocalName())) {
            try {
                // Surrounding whitespace is trimmed before parsing in decimal. For example, "
                // 42\n" gives 42, while "0x2A" throws and is reported as MarshalException.
                serialNumber_ = new BigInteger(text.trim());
            }
            catch (NumberFormatException ex) {
                throw new MarshalException("Invalid X509SerialNumber.", ex);
            }
        }
    }
}
