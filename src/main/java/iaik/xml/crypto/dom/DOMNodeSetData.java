/*
 * Drains the given iterator once, at construction, into its own list, so the set can be iterated
 * any number of times. Each iterator it returns is read-only, so calling remove on it throws
 * UnsupportedOperationException.
 */
package iaik.xml.crypto.dom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.NodeSetData;

/**
 * A node set of DOM nodes, in document order.
 */
public class DOMNodeSetData implements NodeSetData {

    private final List nodes_ = new ArrayList();

    /**
     * Constructor
     * @param nodes   the nodes of the set, in document order.
     */
    public DOMNodeSetData(Iterator nodes) {
        nodes.forEachRemaining(nodes_::add);
    }

    public Iterator iterator() {
        return Collections.unmodifiableList(nodes_).iterator();
    }
}
