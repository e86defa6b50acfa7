/*
 * Measures and draws text with bitmap fonts kept in the shared instances array, and routes each
 * slot's item operations (apply, value, width, init) by the type code that fontType returns for
 * that slot. The font methods accept only type 8. They take the font instance from byte 0 of the
 * slot and then read that instance's per-glyph arrays. cursor is the spacing added after each
 * glyph. drawString also reads byte 1 of the slot and sets it as the frame of the font's
 * subResource before drawing from its currentImage. All the switches share one type code space,
 * and any code a switch does not list is printed and then raised as a NullPointerException. Nearly
 * all state is static, so every caller sees the same font, layout and board values.
 */
package unnamed;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Bitmap font measuring and drawing, and dispatch of item operations by item type.
public class DrawUtil implements Enumeration {
    private static final char[][] charTable;
    private static final char[] charBuffer;
    private static final byte[] byteTable;
    private static final int[][] intTable;
    private static final int[] flagTable;
    private static final int[] offsetTable;
    private static final int[] bannerY;
    public static final String[] labels;
    public static final int[] releaseQueue;
    public static final int[] barHeightTable;
    public static final int[] cellQueue;
    public static final int dataDirectory;
    /**
     * Font instances; the font methods index this array with readByte(slot, 0), so that byte must
     * be a valid index.
     */
    private static DrawUtil[] instances;
    private static short[] frameStarts;
    private static byte pageIndex;
    private static int activeIndex;
    private static int[][] rowTable;
    private static int lastResult;
    private static boolean muted;
    private static DrawUtil current;
    private static int[] valueTable;
    private static boolean mirror;
    private static int baseShift;
    private static int scrollPos;
    private static int[] links;
    private static boolean adEnabled;
    private static int anchor;
    private static int[] actionInputs;
    private static int anchor2;
    private static int statusCount;
    private static int focusIndex;
    private static int doneCount;
    private static int levelValue;
    private static int[] aiModes;
    private static int baseIndex;
    private static int baseValue;
    private static int[] cells;
    private static int[] byteOffsets;
    private static int viewTop;
    private static int[] damageTable;
    private static int barSize;
    private static int[] bankTable;
    /**
     * fontIds[0] is the font slot that initItem passes to getHeight and lastValue for its text
     * layout.
     */
    private static int[] fontIds;
    private static int cursorPos2;
    private static int gaugeMax;
    private static int columnCount2;
    private static int activeFont;
    private static int heightValue;
    private static int boardY;
    private static int cellSize2;
    private static int boardX;
    private static int groupCount;
    private static int minHeight;
    private static int titleId;
    private static int elementCount;
    private static int deleteIndex;
    private static int firstTab;
    private static int ballAimX;
    private static int menuIndex2;
    private static int currentStage;
    private static int pageValueIndex;
    private static int itemState;
    private static int widthValue;
    private static int gapValue;
    /**
     * X is subtracted from the right edge to get the text width in the type 17 layout, and Z
     * bounds the text height there.
     */
    public static int X;
    public static int Z;
    public static boolean[] flags;
    public static int entryOffset;
    /**
     * Per-glyph vertical offset that drawString adds to the string's y for each glyph.
     */
    private byte[] cellFlags;
    private DrawUtil subResource;
    /**
     * Gap in pixels that the measuring and drawing loops add after each glyph.
     */
    private int cursor;
    /**
     * drawString subtracts this from the caller's y before it culls or draws.
     */
    private int activeSlot3;
    /**
     * Per-glyph y position inside the strip image, subtracted so that glyph's pixels land at its
     * cell.
     */
    private short[] frameTimes;
    /**
     * Per-glyph height, used as the height of the clip cell.
     */
    private byte[] frameNums;
    /**
     * Returned by getHeight as the font height, and used by drawString's vertical cull test.
     */
    private int imageStart;
    /**
     * Per-glyph width, used both as the clip cell width and as the x advance in drawString.
     */
    private byte[] deltaX;
    /**
     * Per-glyph x position inside the strip image, subtracted from the pen x when the image is
     * drawn.
     */
    private short[] deltaY;
    private Image currentImage;
    public int cellX;

    /**
     * Counts how many characters from start fit in maxWidth. Each glyph width is added and checked
     * before it is counted, and the gap is added only afterwards. The gap after the last glyph
     * that fits is therefore never tested against the limit. Example with widths 5, 5, 5, gap 1
     * and maxWidth 11: width goes 5 (count 1), then 6, then 11 (count 2), then 12, then 17, which
     * breaks and gives 2. If start equals the text length the result is 0.
     */
    private static int countFittingChars(String text, int slot, int start, int maxWidth) {
        switch (fontType(slot)) {
            case 8:
                int i = DrawUtil.readByte(slot, 0);
                DrawUtil f = DrawUtil.instances[i];
                int cellX = f.cellX;
                int gap = f.cursor;
                int count = 0;
                int width = 0;
                int len = text.length();
                for (int j = start; j != len; j++) {
                    width += f.glyphWidth(text.charAt(j));
                    if (width > maxWidth) break;
                    ++count;
                    width += gap;
                }
                return count;
        }
        // Types other than 8 give no result: callers get an unchecked exception after the message.
        System.out.println(new StringBuffer().append("unrecognized Font type ").append(DrawUtil.fontType(slot)).toString());
        throw new NullPointerException();
    }

    /**
     * The height is the font instance's imageStart, the same value drawString uses to cull a
     * string's band against the clip.
     */
    public static int getHeight(int slot) {
        switch (fontType(slot)) {
            case 8:
                int i = DrawUtil.readByte(slot, 0);
                DrawUtil f = DrawUtil.instances[i];
                return f.imageStart;
        }
        System.out.println(new StringBuffer().append("unrecognized Font type ").append(DrawUtil.fontType(slot)).toString());
        throw new NullPointerException();
    }

    /**
     * Sums glyph width plus gap for each of the count characters, then drops the gap after the
     * final one when there is more than one character. Example with widths 4 and 6 and gap 2: w =
     * 8 + 6 = 14, and the result is 12. With count 0 the loop does not run and 0 is returned.
     */
    public static int getStringWidth(int slot, String text, int start, int count) {
        switch (fontType(slot)) {
            case 8:
                int w = 0;
                int i = DrawUtil.readByte(slot, 0);
                DrawUtil f = DrawUtil.instances[i];
                int cellX = f.cellX;
                int gap = f.cursor;
                for (int j = start + count - 1; j >= start; j--)
                    w += f.glyphWidth(text.charAt(j)) + gap;
                if (count <= 1) {
                    return w;
                }
                return w - gap;
        }
        System.out.println(new StringBuffer().append("unrecognized Font type ").append(DrawUtil.fontType(slot)).toString());
        throw new NullPointerException();
    }

    /**
     * Draws count characters from start, each cut out of the font strip image by narrowing the
     * clip to that glyph's cell. The caller's clip is saved first and restored at the end.
     */
    public static void drawString(int slot, String text, int start, int count, int x, int y) {
        switch (fontType(slot)) {
            case 8:
                int i = DrawUtil.readByte(slot, 0);
                DrawUtil f = DrawUtil.instances[i];
                // The strip image drawn below is subResource's currentImage, so the frame must be
                // set before any glyph is drawn.
                byte sub = DrawUtil.readByte(slot, 1);
                f.subResource.setFrame(sub);
                Graphics g = GameCanvas.getInstance().getGraphics();
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipW = g.getClipWidth();
                int clipH = g.getClipHeight();
                y -= f.activeSlot3;
                // The whole string is skipped when its band from y to y + imageStart lies fully
                // above or below the clip.
                if (y > clipY + clipH || y + f.imageStart < clipY) {
                    return;
                }
                int idx;
                // Each glyph is drawn from the shared strip image, clipped to its own cell.
                for (int k = start; k < start + count && x <= clipX + clipW; ++k, x += f.deltaX[idx] + f.cursor) {
                    idx = f.glyphIndex(text.charAt(k));
                    int y2 = y + f.cellFlags[idx];
                    byte char_w = f.deltaX[idx];
                    byte char_h = f.frameNums[idx];
                    // A glyph lying wholly left of the clip is skipped, but the loop update still
                    // advances x past it.
                    if (x + char_w <= clipX) continue;
                    // These four lines intersect the glyph cell with the clip. Example: x = 10,
                    // char_w = 6, clipX = 12, clipW = 100 gives x3 = 12 and x4 = 16 - 12 = 4, so
                    // only the right 4 columns show.
                    int y3 = (clipY > y2 ? clipY : y2);
                    int y4 = (clipY + clipH > y2 + char_h ? y2 + char_h - y3 : clipY + clipH - y3);
                    int x3 = (clipX > x ? clipX : x);
                    int x4 = (clipX + clipW > x + char_w ? x + char_w - x3 : clipX + clipW - x3);
                    // An empty intersection would give a zero or negative clip size, so that glyph
                    // is not drawn.
                    if (y4 <= 0 || x4 <= 0) continue;
                    GameCanvas.setClipRect(g, x3, y3, x4, y4);
                    DrawUtil image = f.subResource;
                    // With anchor 0, which MIDP treats as top-left, drawing the image at this
                    // offset puts the glyph's strip pixels at (x, y2).
                    int fx = x - f.deltaY[idx];
                    int fy = y2 - f.frameTimes[idx];
                    g.drawImage(image.currentImage, fx, fy, 0);
                }
                // Each glyph narrowed the clip, so restoring it here keeps later drawing from
                // being confined to the last glyph cell.
                GameCanvas.setClipRect(g, clipX, clipY, clipW, clipH);
                return;
        }
        System.out.println(new StringBuffer().append("unrecognized Font type ").append(DrawUtil.fontType(slot)).toString());
        throw new NullPointerException();
    }

    /**
     * Applies the item action for the slot's type. Most types run a fixed mix of viewY,
     * clearGroup, removeEntry, addRecord and KeyEventQueue.addHeldKey, and the rest hand off to
     * another class. Type 19 does nothing. The unused codes listed before default share its error
     * path.
     */
    public static void applyItemType(int slot) {
        Integer slotInteger;
        switch (fontType(slot)) {
            case 0:
                clearGroup(slot);
                break;
            case 1:
                viewY(slot);
                break;
            case 2:
                viewY(slot);
                break;
            case 3:
                viewY(slot);
                break;
            case 4:
                clearGroup(slot);
                break;
            case 6:
                viewY(slot);
                break;
            case 12:
                viewY(slot);
                break;
            case 13:
                clearGroup(slot);
                break;
            case 14:
                viewY(slot);
                KeyEventQueue.addHeldKey(slot);
                break;
            case 17:
                // menuIndex2 is reset before the entry is removed and the group cleared.
                menuIndex2 = -1;
                removeEntry(slot);
                clearGroup(slot);
                break;
            case 18:
                GameHud.onStop(slot);
                break;
            case 19:
                break;
            case 32:
                removeEntry(slot);
                KeyEventQueue.addHeldKey(slot);
                viewY(slot);
                break;
            case 33:
                addRecord(slot);
                viewY(slot);
                break;
            case 34:
                removeEntry(slot);
                KeyEventQueue.addHeldKey(slot);
                viewY(slot);
                break;
            case 36:
                addRecord(slot);
                viewY(slot);
                break;
            case 37:
                // removeItem takes an object, so the slot is boxed first. It is taken out of
                // current before the record is added.
                slotInteger = new Integer(slot);
                DrawUtil.current.removeItem(slotInteger);
                addRecord(slot);
                viewY(slot);
                break;
            case 21:
            case 41:
                KeyHandler.applyItem(slot);
                break;
            case 22:
                viewY(slot);
                break;
            case 24:
                removeEntry(slot);
                clearGroup(slot);
                break;
            case 25:
                viewY(slot);
                KeyEventQueue.addHeldKey(slot);
                break;
            case 26:
                releaseCell(slot);
                break;
            case 27:
            case 28:
                barHeight(slot);
                break;
            case 29:
                LabelRenderer.applyItem(slot);
                break;
            case 30:
                removeEntry(slot);
                KeyEventQueue.addHeldKey(slot);
                clearGroup(slot);
                break;
            case 31:
            case 42:
                MenuScreen.applyItem(slot);
                break;
            case 35:
                SliderPanel.applyItem(slot);
                break;
            case 38:
                viewY(slot);
                break;
            case 39:
                removeEntry(slot);
                KeyEventQueue.addHeldKey(slot);
                clearGroup(slot);
                // Beyond the usual entry steps, type 39 releases against the whole releaseQueue
                // and then resets the cells.
                DrawUtil.releaseMatching(DrawUtil.releaseQueue, DrawUtil.releaseQueue.length);
                resetCells();
                break;
            case 43:
                addRecord(slot);
                viewY(slot);
                break;
            case 44:
                removeEntry(slot);
                clearGroup(slot);
                break;
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 15:
            case 16:
            case 20:
            case 23:
            case 40:
            default:
                System.out.println(new StringBuffer().append("unrecognized Item type ").append(fontType(slot)).toString());
                throw new NullPointerException();
        }
    }

    /**
     * Returns the item's value for its type. For type 1 the value is a pixel width: the text
     * picked by readTimeout is measured from offset cellBank for readCategory characters, using
     * the font slot stored at field 5. Types 19, 32 to 38 and 43 always return 0. Type 25 asks
     * readGap with a fixed argument instead of reading from the slot. The group from 0 to 44 reads
     * a short at field 5.
     */
    public static int getItemValue(int slot) {
        switch (fontType(slot)) {
            case 1:
                String string = indexOfCode(readTimeout(slot));
                int offset = cellBank(slot);
                int len = readCategory(slot);
                return getStringWidth(readInt2(slot, 5), string, offset, len);
            case 2:
                return readGap(readInt2(slot, 5));
            case 3:
                return readLevel(slot);
            case 12:
                return readDamage(slot);
            case 22:
                return readPageValue(slot);
            case 25:
                return readGap(655365);
            case 26:
                return readBaseValue(slot);
            case 27:
            case 28:
                return readCols(slot);
            case 29:
                return LabelRenderer.getItemValue(slot);
            case 31:
            case 42:
                return MenuScreen.getItemValue(slot);
            case 35:
                return SliderPanel.getItemValue(slot);
            case 41:
            case 21:
                return KeyHandler.getItemValue(slot);
            case 18:
                return GameHud.getSlot(slot);
            case 19:
            case 32:
            case 33:
            case 34:
            case 36:
            case 37:
            case 38:
            case 43:
                return 0;
            case 0:
            case 4:
            case 6:
            case 13:
            case 14:
            case 17:
            case 24:
            case 30:
            case 39:
            case 44:
                return readShort(slot, 5);
        }
        System.out.println(new StringBuffer().append("unrecognized Item type ").append(fontType(slot)).toString());
        throw new NullPointerException();
    }

    /**
     * Returns the item's width for its type, mostly through a per-type reader or a delegate class.
     * Type 6 reads a short at field 7, type 25 reads it at field 5, and the types that return 0
     * match those in getItemValue.
     */
    public static int getItemWidth(int slot) {
        switch (fontType(slot)) {
            case 1:
                return byteOf(slot);
            case 2:
                return fontWidth(slot);
            case 3:
                return readCount(slot);
            case 12:
                return readRange(slot);
            case 22:
                return readFlags(slot);
            case 26:
                return readSpeed(slot);
            case 29:
                return LabelRenderer.getItemWidth(slot);
            case 31:
            case 42:
                return MenuScreen.getItemWidth(slot);
            case 35:
                return SliderPanel.getItemWidth(slot);
            case 41:
            case 21:
                return KeyHandler.getItemWidth(slot);
            case 18:
                return GameHud.getTileIndex(slot);
            case 19:
            case 32:
            case 33:
            case 34:
            case 36:
            case 37:
            case 38:
            case 43:
                return 0;
            case 0:
            case 4:
            case 13:
            case 17:
            case 24:
            case 27:
            case 28:
            case 30:
            case 39:
            case 44:
                return readDepth(slot);
            case 6:
                return readShort(slot, 7);
            case 14:
                return readLives(slot);
            case 25:
                return readShort(slot, 5);
        }
        System.out.println(new StringBuffer().append("unrecognized Item type ").append(fontType(slot)).toString());
        throw new NullPointerException();
    }

    /**
     * Prepares the slot for its type and reports whether it is ready. The
     * ArrayIndexOutOfBoundsException handler makes bad slot data return false instead of
     * propagating. The NullPointerException for an unknown type is not caught, so it still reaches
     * the caller.
     */
    public static boolean initItem(int slot) {
        try {
            boolean a;
            switch (fontType(slot)) {
                case 0:
                case 4:
                case 13:
                case 39:
                    a = allDone(slot);
                    break;
                case 1:
                    a = adFlag(slot);
                    break;
                case 2:
                    a = adFlag(slot);
                    break;
                case 3:
                    a = adFlag(slot);
                    break;
                case 12:
                    a = adFlag(slot);
                    break;
                case 14:
                    a = adFlag(slot);
                    break;
                case 6:
                    a = adFlag(slot);
                    break;
                case 25:
                    a = adFlag(slot);
                    break;
                case 22:
                    a = adFlag(slot);
                    // Type 22 sets its two action fields only after adFlag succeeds, and otherwise
                    // returns false without touching them.
                    if (a) {
                        receiveAction(slot, 6, (short) 85);
                        receiveAction(slot, 8, (short) 20);
                        return true;
                    }
                    return false;
                case 21:
                    return KeyHandler.initItem(slot);
                case 24:
                    a = allDone(slot);
                    // titleId and pageIndex are set whatever allDone returned.
                    titleId = currentEntry(39, elementCount);
                    pageIndex = 0;
                    break;
                case 41:
                    return KeyHandler.initItem(slot);
                case 29:
                    a = LabelRenderer.initItem(slot);
                    break;
                case 17:
                    // Lays out a text panel: a bar and a group are allocated, the text row is
                    // built from the slot's counter in the fontIds[0] font, and the sizes come
                    // from X, Z, focus() and readGap.
                    int bar = barHeights();
                    int row = lastValue(readCounter(slot), fontIds[0]);
                    setRowOffset(row, 0);
                    int textRow = row;
                    int group = allocateSlot();
                    scrollOffset(bar, getHeight(fontIds[0]));
                    linkRows(group, bar);
                    int gap = readGap(655365);
                    // Example: Z = 200 and a font height of 12 give avail = 155 and textHeight =
                    // 155 - 11 = 144, that is 12 lines.
                    int avail = Z - 30 - 15;
                    // Round the text area down to whole lines of the current font.
                    int textHeight = avail - avail % getHeight(fontIds[0]);
                    int right = focus() - gap - 1;
                    int textWidth = right - X;
                    boolTable(group, right, 30);
                    boolTable(bar, 2, 30);
                    baseOffset(group, textHeight);
                    // layoutText and setArea both use the same textWidth, so the wrapped text
                    // matches the area the bar is given.
                    layoutText(textRow, textWidth);
                    resizeGroup(bar, textRow);
                    setArea(bar, textWidth, textHeight);
                    // The slot is linked to group and bar only after both have been sized.
                    resizeGroup(slot, group);
                    resizeGroup(slot, bar);
                    levels(slot, 29, textRow);
                    a = allDone(slot);
                    break;
                case 18:
                    return GameHud.initItem(slot);
                case 19:
                    return false;
                case 35:
                    return SliderPanel.initItem(slot);
                case 32:
                    // activeFont is looked up before adFlag runs, and it is set even when adFlag
                    // returns false.
                    activeFont = lastValue(104, fontIds[0]);
                    a = adFlag(slot);
                    break;
                case 33:
                    a = adFlag(slot);
                    break;
                case 34:
                    a = adFlag(slot);
                    break;
                case 36:
                    a = adFlag(slot);
                    break;
                case 37:
                    a = adFlag(slot);
                    break;
                case 38:
                    // addStatus runs before adFlag and regardless of its result.
                    addStatus(slot);
                    a = adFlag(slot);
                    break;
                case 43:
                    a = adFlag(slot);
                    break;
                case 44:
                    a = allDone(slot);
                    // The two lookups use entry 298 and entry 299 of the deleteIndex table, and
                    // happen only on success. On failure the case breaks and returns false.
                    if (a) {
                        DrawUtil.firstTab = lastValue(298, DrawUtil.deleteIndex);
                        DrawUtil.ballAimX = lastValue(299, DrawUtil.deleteIndex);
                        return a;
                    }
                    break;
                case 27:
                case 28:
                    a = actionInput(slot);
                    break;
                case 30:
                    a = allDone(slot);
                    // Centres the board: width is cellSize2 + 90 and height is three cells plus
                    // 27. Example: cellSize2 = 12 gives 102 by 63, and with focus() = 176, boardX
                    // = 74 / 2 = 37. These values are computed even when allDone is false.
                    cellSize2 = gapSize(131072) + 2;
                    int boardWidth = cellSize2 + 90;
                    int boardHeight = cellSize2 * 3 + 18 + 9;
                    boardX = (focus() - boardWidth) / 2;
                    boardY = muted2() + (getRemainingSpace() - boardHeight) / 2;
                    break;
                case 26:
                    a = aiMode(slot);
                    break;
                case 31:
                case 42:
                    a = MenuScreen.isItemActive(slot);
                    break;
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 15:
                case 16:
                case 20:
                case 23:
                case 40:
                default:
                    System.out.println(new StringBuffer().append("unrecognized Item type ").append(fontType(slot)).toString());
                    throw new NullPointerException();
            }
            return a;
        } catch (ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
