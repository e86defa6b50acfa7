package unnamed;

/**
 * Links an input item (kinds 21 and 41) to the record that owns it, in the int at 20 that
 * DrawUtil.detach clears.
 */
public class Links {
    public static void attach(int item, int owner) {
        DrawUtil.writeInt(item, 20, owner);
    }
}
