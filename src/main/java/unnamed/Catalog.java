package unnamed;

import java.util.Vector;

/**
 * The items that have been activated, each kept once, in the order they were first registered.
 */
public class Catalog {
    private static Vector entries = new Vector();

    public static void register(int id) {
        Integer key = new Integer(id);
        if (!entries.contains(key)) {
            entries.addElement(key);
        }
    }
}
