/*
 * Registers this library's XMLSignatureFactory and KeyInfoFactory classes under the JCA service
 * names "XMLSignatureFactory.DOM" and "KeyInfoFactory.DOM". It also owns one URI dereferencer and
 * hands the same instance to every caller.
 */
package iaik.xml.crypto;

import java.security.Provider;

import javax.xml.crypto.URIDereferencer;

/**
 * The provider of this library's <code>XMLSignatureFactory</code> and <code>KeyInfoFactory</code> for the
 * DOM mechanism, e.g. <code>XMLSignatureFactory.getInstance("DOM", new XSecProvider())</code>.
 */
public class XSecProvider extends Provider {

    /**
     * Created once per provider instance. URIDereferencerImpl has no fields, so every caller can
     * share it.
     */
    private final URIDereferencer dereferencer_ = new URIDereferencerImpl();

    /**
     * Constructor
     */
    public XSecProvider() {
        super("XSecProvider", "1.0", "XML Signature provider for the DOM mechanism");
        // The values are class names that the Provider framework loads by reflection, so renaming
        // or moving a factory class means changing these strings too.
        put("XMLSignatureFactory.DOM", "iaik.xml.crypto.dsig.XMLSignatureFactory");
        put("KeyInfoFactory.DOM", "iaik.xml.crypto.dsig.keyinfo.KeyInfoFactory");
    }

    /**
     * Returns the URI dereferencer of this provider.
     */
    public URIDereferencer getURIDereferencer() {
        return dereferencer_;
    }
}
