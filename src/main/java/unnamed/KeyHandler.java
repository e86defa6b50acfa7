package unnamed;

/**
 * Items of types 21 and 41: a key handler for text entry. It points at its input boxes (type 22)
 * through the ints at 11 + 4i, and byte 5 picks the box that takes the keys, the one
 * DrawUtil.handleTextInput edits. It is drawn and measured as that box.
 */
public class KeyHandler {
    /**
     * Set when the main menu is built; the next showing starts again from the first box.
     */
    public static boolean restartAtFirstBox;

    /**
     * The input box byte 5 picks.
     */
    private static int fieldOf(int id) {
        return DrawUtil.readField(id, DrawUtil.readByte(id, 5));
    }

    /**
     * The first call, before bit 1 of the status is set, initialises the item. Later calls come
     * when it is shown: it then takes key events and is marked shown.
     */
    public static boolean initItem(int id) {
        if ((DrawUtil.readByte(id, 0) & 2) == 0) {
            return DrawUtil.markDone(id);
        }
        if (restartAtFirstBox) {
            DrawUtil.writeByte(id, 5, (byte) 0);
            restartAtFirstBox = false;
        }
        KeyEventQueue.addKeyListener(id);
        DrawUtil.markActive(id);
        return true;
    }

    /**
     * Hiding undoes the showing: the key events are given back and the shown bit cleared. Leaving
     * the page keeps the box's text as the player's name, text 375, saved with the profile.
     */
    public static void applyItem(int id) {
        KeyEventQueue.removeKeyListener(id);
        DrawUtil.clearActive(id);
        DrawUtil.setText(375, DrawUtil.slotText(fieldOf(id)));
        DrawUtil.saveGame();
    }

    /**
     * Outer width, the box's (DrawUtil.getItemWidth gives widths).
     */
    public static int getItemWidth(int id) {
        return DrawUtil.getItemWidth(fieldOf(id));
    }

    /**
     * Outer height, the box's (DrawUtil.getItemHeight gives heights).
     */
    public static int getItemHeight(int id) {
        return DrawUtil.getItemHeight(fieldOf(id));
    }

    /**
     * Draws the box at the handler's position plus the parent offset.
     */
    public static void drawField(int id, int x, int y) {
        DrawUtil.drawItem(fieldOf(id), x + DrawUtil.getX(id), y + DrawUtil.getY(id));
    }
}
