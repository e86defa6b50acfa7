package unnamed;

/**
 * The wrapped text of a switch panel (items 27 and 28): the current state's text laid out as one
 * text block to the panel's width, scrolled one line height at a time.
 */
public class TextLayout {
    /**
     * Height of one line of the body font, set once the fonts are loaded.
     */
    public static int lineHeight;

    /**
     * Lays the current state's text out to width and returns the text block, or 0 when none could
     * be made. maxHeight is the height the panel shows at once; longer text is scrolled by it.
     */
    public static int wrap(int width, int maxHeight) {
        int block = DrawUtil.openTextEntry(DrawUtil.modeTitle, DrawUtil.fontIdAt(0));
        if (block != 0) {
            DrawUtil.measureWrappedText(block, width);
        }
        return block;
    }
}
