/*
 * Holds the list-argument check shared by the constructors: it copies a caller's list, applies the
 * null and empty rules, and verifies every entry's type.
 */
package iaik.xml.crypto.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Static helpers.
 */
public class Utils {

    private Utils() {
    }

    /**
     * Copies a list argument, checked as the JSR 105 factory methods require.
     * @param list   the list to copy.
     * @param type   the type every entry must have.
     * @param argName   the argument name for exception messages.
     * @param nullAllowed   whether a <code>null</code> list is taken as empty.
     * @param emptyAllowed   whether the list may be empty.
     * @return a new, modifiable copy.
     * @throws NullPointerException if the list, where not allowed, or an entry is <code>null</code>
     * @throws IllegalArgumentException if the list is empty where not allowed
     * @throws ClassCastException if an entry is not of the type
     */
    public static List copyList(List list, Class type, String argName, boolean nullAllowed, boolean emptyAllowed) {
        // A null list that is allowed returns a new empty list before the empty check. For
        // example, null with emptyAllowed false still yields an empty list.
        if (list == null && nullAllowed) {
            return new ArrayList();
        }
        if (list == null) {
            throw new NullPointerException("Argument '" + argName + "' must not be null.");
        }
        if (list.isEmpty() && !emptyAllowed) {
            throw new IllegalArgumentException("Argument '" + argName + "' must not be empty.");
        }
        // The list is copied before its entries are checked, so later changes by the caller cannot
        // reach the returned list. The first null or wrongly typed entry throws.
        List copy = new ArrayList(list);
        for (Iterator it = copy.iterator(); it.hasNext(); ) {
            Object entry = it.next();
            if (entry == null) {
                throw new NullPointerException("Argument '" + argName + "' must not contain null.");
            }
            if (!type.isInstance(entry)) {
                throw new ClassCastException("Argument '" + argName + "' must contain " + type.getName() + " only.");
            }
        }
        return copy;
    }
}
