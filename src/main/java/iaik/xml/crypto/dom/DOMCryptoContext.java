package iaik.xml.crypto.dom;

/**
 * A plain DOM crypto context, used where the caller gives none.
 */
public class DOMCryptoContext extends javax.xml.crypto.dom.DOMCryptoContext {

    /**
     * Constructor
     */
    public DOMCryptoContext() {
    }
}
