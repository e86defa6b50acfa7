package unnamed;

/**
 * Items of type 29: a wrapped text label laid out as a text block (type 12), with short 13 the
 * wrap width and short 15 the laid-out height. It is drawn by DrawUtil.drawWrappedText.
 */
public class LabelRenderer {
    /**
     * Outer width: the wrap width at short 13.
     */
    public static int getItemWidth(int id) {
        return DrawUtil.readShort(id, 13);
    }

    /**
     * Outer height: the height at short 15 that the last layout stored.
     */
    public static int getItemHeight(int id) {
        return DrawUtil.readShort(id, 15);
    }

    /**
     * Showing marks the label shown and clears DrawUtil.currentId, so the next draw lays the
     * text out again even when this label was the last one drawn.
     */
    public static void initField(int id) {
        DrawUtil.currentId = -1;
        DrawUtil.markActive(id);
    }
}
