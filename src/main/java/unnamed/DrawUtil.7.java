/*
 * Paints every kind of screen item through one switch on the item's type. Simple kinds draw from
 * the item's own properties, and containers call drawItem again for their children under a clip.
 * Whole screens, such as the loading page, stage select, slot carousel, item stats panel and intro
 * sequence, are drawn inline from the class's static fields. Those fields are shared by all cases,
 * and several cases also move them forward while drawing: the loading cell, the intro frame and
 * step, and the sliding image's offset. Timing therefore depends on currentTime together with how
 * often paint runs, and the intro ends by writing nextState.
 */
package unnamed;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DrawUtil implements Enumeration
{
    private static final char[][] charGrid;
    private static final char[] charList;
    private static final byte[] byteList;
    private static final int[][] intTable;
    private static final byte[] byteValues;
    private static final int[] itemNameTextIds;
    private static final int[] introDurations;
    private static final int[] introPauses;
    private static final int[] introFrameCounts;
    private static final int[] slotImageIds;
    public static final String[] labelTexts;
    public static final int[] valueTable;
    public static final int[] slotOrder;
    public static final int[] crossIndex;
    /**
     * Rows matched by position: the row at index c belongs to the image id at slotImageIds[c], and
     * the stage select case scans only the first five pairs.
     */
    private static byte[][] slotData;
    /**
     * Start time for the sliding image in type 44; while dragState is 1, ballX is derived from the
     * milliseconds since this value.
     */
    private static long lastTapTime;
    /**
     * Wall-clock mark used by the intro in two ways: during steps 2 and 4 it records frame 0 so
     * sprite launches can wait a fixed number of milliseconds, and once a step's frames run out it
     * records the start of that step's pause.
     */
    private static long stepStartTime;
    private static Vector queue;
    /**
     * Intro frame clock with three states: 0 means the step has not started and is set to now on
     * the next paint, a positive value is the step's start time from which introFrame is computed,
     * and -1 means the frames are done and only the pause is running.
     */
    private static long frameClockStart;
    /**
     * Time of the last loading-screen cell change; pageIndex advances once more than 300 ms have
     * passed since it.
     */
    private static long frameTime;
    private static short[] shortValues;
    private static int[][] entryTable;
    /**
     * Loading-animation cell, kept in 0..2 by the wrap in the type 24 case.
     */
    private static byte pageIndex;
    private static boolean singlePreview;
    private static int stateIndex;
    private static int[][] intGrid;
    private static int[] counts;
    /**
     * Written with GameState.AFTER_INTRO once the last intro step's pause has passed; drawItem
     * never reads it.
     */
    private static int nextState;
    private static int scrollMax;
    private static int[] xPositions;
    private static boolean visible;
    private static boolean fullRepaint;
    private static int[] columnValues;
    private static int[] slotIcons;
    private static int itemLevel;
    private static int[] extraTable;
    /**
     * Side being picked on the type 32 screen. Phase 0 gives the left slot flag 4 and the right
     * slot 0x20. Phase 1 gives the left 8 and the right 0x10. Other phases give the left 8 and the
     * right 0x20 unless confirmPending is set. Phase 2 also switches the previews to leftChoice
     * and rightChoice.
     */
    private static int pickPhase;
    private static int leftSlot;
    private static int rightSlot;
    private static int[] statValues;
    private static int leftChoice;
    /**
     * Focused control on the type 34 panel: values 0 to 2 highlight the three stat rows, 3 and 4
     * the two checkboxes.
     */
    private static int focusedRow;
    private static int scrollPos;
    /**
     * Switches the type 32 screen from the slot carousel to a single centered text line.
     */
    private static boolean infoMode;
    private static int keyCount;
    private static int entryCount;
    private static boolean confirmPending;
    private static int[] bounds;
    private static int[] statMaxValues;
    private static int rowCount;
    /**
     * Per-mille share of the content that fits in view for type 25. At 1000 or more no scroll bar
     * is drawn; below that the thumb length is scrollTrackHeight times this over 1000.
     */
    private static int scrollVisibleRatio;
    private static int rightChoice;
    private static int pageCount;
    private static int itemTotal;
    private static int statPoints;
    private static int frameTotal;
    private static int selectedItem;
    private static int infoNumber;
    /**
     * Press timestamp for type 32; -1 means no press, and it returns to -1 once 200 ms have
     * passed.
     */
    private static int pressTime;
    private static int scrollBarTop;
    private static int[] scores;
    private static int scrollBarLeft;
    private static int infoTextId;
    private static int barHeight;
    private static int barTop;
    /**
     * Per-mille length of the type 14 gauge's thumb relative to the bar's inner height.
     */
    private static int fillRatio;
    private static int barLeft;
    private static int barWidth;
    private static int[] fontIds;
    private static int gaugeMin;
    /**
     * Scroll offset against the gaugeMin..gaugeMax range; it is negated before scaling, so offsets
     * from 0 down to -(gaugeMax - gaugeMin) move the thumb from top to bottom.
     */
    private static int gaugeScroll;
    private static int gaugeMax;
    private static int secondSpriteFrame;
    /**
     * introFrame at which the first rising sprite of step 2 or 4 appeared; 0 means not yet
     * recorded, and it is cleared whenever a step ends.
     */
    private static int firstSpriteFrame;
    /**
     * Value of z at which the step 4 blink began, 0 until recorded; the blink cell is counted from
     * it.
     */
    private static int blinkStartFrame;
    private static int markCount;
    /**
     * Number of stage slots, counted back from the last one, drawn with locked flag 1.
     */
    private static int lockedCount;
    /**
     * Index of the highlighted stage slot; only 0..4 match a slot, and any other value highlights
     * none and leaves activeImage unchanged.
     */
    private static int selectedSlot;
    private static int boardY;
    private static int cellGap;
    private static int boardX;
    /**
     * Frame within the current intro step, recomputed from the clock after each intro paint, so
     * each paint draws the frame computed by the previous one.
     */
    private static int introFrame;
    /**
     * Current intro step, 0 to 5; it indexes introDurations, introFrameCounts and introPauses.
     */
    private static int introStep;
    private static int titleId;
    private static int titleFont;
    /**
     * Top of the list text on the loading screen, recomputed on each paint so the text stays
     * centered between the two tiled bars.
     */
    private static int listY;
    private static int listId;
    /**
     * Horizontal offset of the sliding image in type 44, updated after it is drawn, so a new value
     * shows on the following paint.
     */
    private static int ballX;
    private static int topTextY;
    private static int frameDelay;
    private static int dragState;
    private static int bottomTextY;
    private static int topTextId;
    private static int topTextX;
    private static int bottomTextId;
    private static int bottomTextX;
    private static int panelWidth;
    private static int pageNumber;
    private static int scrollTrackHeight;
    private static int scrollMin;
    private static int gapSize;
    public static int columnIndex;
    public static int statsTop;
    public static int hoverIndex;
    public static int previewTop;
    public static int panelMiddleY;
    public static int statRowGap;
    public static int panelHeight;
    public static int footerMargin;
    public static int titleGap;
    public static int checkboxGap;
    public static int infoTextY;
    public static int statsLineWidth;
    public static int footerBottom;
    /**
     * Set by the stage select case to the slotData row whose image id matches the highlighted
     * slot, or null when none of the five ids match.
     */
    public static byte[] activeImage;
    public static int selectedIndex;
    public static int checkboxY;
    public static int itemRowOffset;
    public static int statsLineX;
    public static int slotRowY;
    public static int headerOffset;
    public static int statsNoteY;
    public static int infoAreaWidth;
    public static int statsLeft;
    public static int statRowX;
    public static int rowSpacing;
    private byte[] cellFlags;

    /**
     * Paints one item at parent offset x, y by switching on its type. Most kinds add their own
     * position to the offset, type 17 passes 0, 0 instead, and the screen-sized kinds use fixed or
     * field-based positions. Types 19, 33, 36, 38 and 43 draw nothing. Any unlisted type is
     * printed and then raises a NullPointerException, so every new item kind needs a case here.
     */
    public static void drawItem(int id, int x, int y)
    {
        switch (getItemType(id)) {
            case 0:
                drawImageItem(id, x, y);
                return;
            case 1:
                drawShapeItem(id, x, y);
                return;
            case 2:
                {
                    // The image id comes from int property 5 and is drawn with the item's
                    // transform, positioned relative to the parent offset.
                    int drawX = x + getItemX(id);
                    int drawY = y + getItemY(id);
                    drawImageTransformed(GameCanvas.getInstance().getGraphics(), getItemInt(id, 5), getItemTransform(id), drawX, drawY, 0);
                    return;
                }
            case 3:
                {
                    int drawX = x + getItemX(id);
                    int drawY = y + getItemY(id);
                    // Same as type 2, plus the item's frame offsets, so only part of the image is
                    // drawn.
                    drawImageCropped(GameCanvas.getInstance().getGraphics(), getItemInt(id, 5), getItemTransform(id), drawX, drawY,
                            getItemFrameX(id), getItemFrameY(id), 0, 0, -1, -1);
                    return;
                }
            case 4:
                // Containers get their own drawContainer call; the parent offset is not passed on.
                drawContainer(id, true);
                return;
            case 6: // filled box in the item's color
                // Int property 9 supplies the fill color.
                GameCanvas.getInstance().getGraphics().setColor(getItemInt(id, 9));
                GameCanvas.getInstance().getGraphics().fillRect(x + getItemX(id), y + getItemY(id), getItemWidth(id), getItemHeight(id));
                return;
            case 12:
                drawText(id, x, y);
                return;
            case 13: // clipped container drawing its children
                {
                    Graphics g = GameCanvas.getInstance().getGraphics();
                    // The current clip is saved before the box's rectangle is set and restored
                    // after the children. Content lying outside the box is cut off without
                    // clipping whatever is drawn next, so the push and pop must stay paired.
                    GameCanvas.pushClip(g);
                    int x0 = getItemX(id);
                    int y0 = getItemY(id);
                    GameCanvas.setClipRect(g, x + x0, y + y0, getItemWidth(id), getItemHeight(id));
                    int count = getChildCount(id);
                    for (int c = 0; c < count; c++)
                    {
                        // Every child shares the same origin: box position plus the content X
                        // offset and short property 29, so changing either moves all children
                        // together.
                        drawItem(getChild(id, c), x + x0 + getContentX(id), y + y0 + getItemShort(id, 29));
                    }
                    GameCanvas.popClip(g);
                    return;
                }
            case 14: // gauge bar
                {
                    // The frame, inner fill and grey thumb use the shared barLeft, barTop,
                    // barWidth and barHeight fields rather than item properties, so every gauge
                    // has the same geometry.
                    Graphics g6 = GameCanvas.getInstance().getGraphics();
                    g6.setColor(0x000000);
                    g6.drawRect(x + barLeft, y + barTop, barWidth, barHeight);
                    g6.setColor(0xFFFFFF);
                    g6.fillRect(x + barLeft + 1, y + barTop + 1, barWidth - 1, barHeight - 1);
                    g6.setColor(0x707070);
                    // Example: barHeight 101 and fillRatio 250 give a thumb of 100 * 250 / 1000 =
                    // 25 pixels, leaving 75 pixels of travel.
                    int filled = (barHeight - 1) * fillRatio / 1000;
                    int fillX = x + barLeft + 1;
                    int fillTop = y + barTop;
                    int freeSpace = barHeight - 1 - filled;
                    int range = gaugeMax - gaugeMin;
                    // Per-mille position clamped to 0..1000. With gaugeScroll -50 over a range of
                    // 100 it is 500, so the thumb sits 75 * 500 / 1000 = 37 pixels down.
                    int ratio = -1000 * gaugeScroll / range;
                    if (ratio < 0)
                        ratio = 0;
                    if (ratio > 1000)
                        ratio = 1000;
                    // The extra pixel keeps the thumb below the frame's top edge.
                    g6.fillRect(fillX, fillTop + freeSpace * ratio / 1000 + 1, barWidth - 1, filled);
                    return;
                }
            case 17:
                drawImageItem(id, 0, 0);
                return;
            case 18:
                GameHud.drawMenu(id, x, y);
                return;
            case 19:
            case 33:
            case 36:
            case 38:
            case 43:
                break;
            case 21:
                KeyHandler.drawField(id, x, y);
                return;
            case 22: // text input box
                {
                    int startX = getItemX(id);
                    int startY = getItemY(id);
                    int index;
                    // index chooses the look: 0 for unfocused, 1 for focused, 2 for focused and
                    // pressed.
                    if (isItemFocused(id))
                    {
                        if (!isItemPressed(id))
                        {
                            index = 1;
                        } else
                        {
                            index = 2;
                        }
                    } else
                    {
                        index = 0;
                    }
                    switch (getItemType(id))
                    {
                        case 22:
                            {
                                int sx = x + startX;
                                int c1 = 0x494949;
                                int c2 = 0x8A8A8A;
                                Graphics g = GameCanvas.getInstance().getGraphics();
                                int sy = y + startY;
                                // Unfocused keeps a dark fill with a grey surround, focus turns
                                // the surround white with a grey fill, and pressing turns the fill
                                // red.
                                switch (index)
                                {
                                    case 1:
                                        c2 = 0xFFFFFF;
                                        c1 = 0x8A8A8A;
                                        break;
                                    case 2:
                                        c2 = 0xFFFFFF;
                                        c1 = 0xE30000;
                                        break;
                                    default:
                                        break;
                                }
                                g.setColor(c2);
                                // The unfocused surround is inset one pixel on each side, so focus
                                // shows as a white border one pixel wider around the 85-pixel box;
                                // the black outline and inner fill are the same in all three
                                // looks.
                                if (index == 0)
                                    g.fillRect(sx + 1, sy + 1, 85, 20);
                                else
                                    g.fillRect(sx, sy, 85 + 2, 22);
                                g.setColor(0);
                                g.drawRect(sx + 2, sy + 2, 85 - 3, 17);
                                g.setColor(c1);
                                g.fillRect(sx + 3, sy + 3, 85 - 4, 16);
                                break;
                            }
                        default:
                            break;
                    }
                    switch (getItemType(id))
                    {
                        case 22:
                            {
                                String s = getItemText(id);
                                int caretPos = getCaretPosition(id);
                                // Int property 26 holds when the caret blink began; -1 turns the
                                // caret off.
                                int blinkStart = getItemInt(id, 26);
                                boolean flag1;
                                // The caret shows during even 300 ms periods: 650 ms elapsed gives
                                // 650 / 300 = 2, so it is drawn, while 950 ms gives 3, so it is
                                // hidden.
                                if (blinkStart != -1)
                                {
                                    // caret blinks every 300 ms
                                    flag1 = (currentTime() - blinkStart) / 300 % 2 == 0;
                                } else
                                {
                                    flag1 = false;
                                }
                                int startY2 = y + startY;
                                int startX2 = x + startX;
                                int font = fontIds[0];
                                // A non-zero byte property 30 marks a masked field.
                                boolean masked = getItemByte(id, 30) != 0;
                                if (masked)
                                {
                                    // password field: hide all characters except the one just typed
                                    int visibleIndex = -1;
                                    StringBuffer stringbuffer = new StringBuffer(s);
                                    // Only when a caret exists and is not hidden does the
                                    // character left of the caret stay readable, so "abcd" with
                                    // caret 4 becomes "***d". Otherwise every character becomes
                                    // '*'.
                                    boolean showTyped = hasCaret(id) && !isCaretHidden(id);
                                    if (showTyped)
                                        visibleIndex = caretPos - 1;
                                    for (int letter = 0; letter < stringbuffer.length(); letter++)
                                        if (letter != visibleIndex)
                                            stringbuffer.setCharAt(letter, '*');

                                    s = stringbuffer.toString();
                                }
                                // Measured on the string as drawn, masked or not, so the caret
                                // lines up with the visible characters; caretPos serves as a
                                // character count from index 0.
                                int width = substringWidth(font, s, 0, caretPos);
                                // Centers the text in the inner width: an inner width of 81 and a
                                // text width of 41 give a margin of 20. The vertical term centers
                                // the font height and adds one pixel.
                                int margin = (getItemInnerWidth(id) - stringWidth(font, s)) / 2;
                                drawLabelAt(font, s, startX2 + margin, startY2 + (getItemInnerHeight(id) - fontHeight(font)) / 2 + 1);
                                // The caret is a one-pixel white bar as tall as the font, placed
                                // at the end of the text before caretPos.
                                if (flag1)
                                {
                                    GameCanvas.getInstance().getGraphics().setColor(0xFFFFFF);
                                    GameCanvas.getInstance().getGraphics().fillRect(startX2 + margin + width, startY2 +
                                            (getItemInnerHeight(id) - fontHeight(font)) / 2, 1, fontHeight(font));
                                    return;
                                }
                                return;
                            }
                        default:
                            return;
                    }
                }
            case 24: // loading screen
                {
                    // Once the entity list is ready, text 395 is built from text 365 by replacing
                    // 366 with stageValue times ten, and the title shows it. Before then the title
                    // shows text 39.
                    if (GameCanvas.getInstance().entities.ready)
                    {
                        replaceTextInt(365, 395, 366, EntityList.stageValue * 10);
                        setPosition(titleId, 395);
                    } else
                    {
                        setPosition(titleId, 39);
                    }
                    Graphics g3 = GameCanvas.getInstance().getGraphics();
                    int top = contentTop() + headerOffset;
                    // msgX centers the title item, and msgY puts it titleGap below the header
                    // image.
                    int msgX = screenWidth() / 2 - getItemWidth(titleId) / 2;
                    int msgY = top + imageHeight(1376258) + titleGap;
                    drawImage(g3, 1376258, screenWidth() / 2 - imageWidth(1376258) / 2, contentTop() + headerOffset, 0);
                    // The frame image holds three cells side by side. frameOffsetY centers it
                    // vertically on the header, and screenWidth/2 - width/6 centers one cell. A
                    // 96-pixel strip has 32-pixel cells, so pageIndex 2 reads from source x 64.
                    int frameOffsetY = (imageHeight(1376259) - imageHeight(1376258)) / 2;
                    int frameWidth = imageWidth(1376259) / 3;
                    drawImagePart(g3, 1376259, 0, screenWidth() / 2 - imageWidth(1376259) / 6, contentTop() + headerOffset - frameOffsetY,
                            pageIndex * frameWidth, 0, frameWidth, imageHeight(1376259), 0);
                    drawItem(titleId, msgX, msgY);
                    // The lower bar sits footerMargin above footerBottom. The upper bar leaves 2
                    // pixels plus two lines of titleFont between the bars.
                    int y_5 = footerBottom - footerMargin - imageHeight(1376256);
                    int y_6 = y_5 - 2 - fontHeight(titleFont) * 2 - imageHeight(1376256);
                    int z = screenWidth() / 2;
                    // Centers the list text in the span from the top of the upper bar to the
                    // bottom of the lower bar.
                    listY = (y_5 + y_6 + imageHeight(1376256) - getTextHeight(listId)) / 2;
                    drawImageTiled(g3, 1376256, 0, y_5, screenWidth(), -1);
                    drawImageTiled(g3, 1376256, 0, y_6, screenWidth(), -1);
                    drawText(listId, 0, listY);
                    // The cell advances at most once per paint and after drawing, so slow paints
                    // slow the animation rather than skipping cells.
                    if (currentTime() - frameTime > 300)
                    {
                        frameTime = currentTime();
                        pageIndex++;
                    }
                    // Wraps 3 back to 0 so the index stays within the strip's three cells.
                    if (pageIndex > 2)
                    {
                        pageIndex = 0;
                        return;
                    }
                    break;
                }
            case 25: // scroll bar
                // No bar is drawn when all content fits, that is when the ratio is 1000 or more.
                if (scrollVisibleRatio < 1000)
                {
                    Graphics g4 = GameCanvas.getInstance().getGraphics();
                    // Example: track 200 and ratio 400 give an 80-pixel thumb with 120 pixels of
                    // travel; scrollPos -30 over a range of 60 puts it 60 pixels down.
                    int totMoved = (scrollTrackHeight - 0) * scrollVisibleRatio / 1000;
                    int thumbWidth = imageWidth(655366);
                    int trackTop = y + scrollBarTop;
                    int freeSpace = scrollTrackHeight - 0 - totMoved;
                    int range = scrollMax - scrollMin;
                    // scrollPos is negated like gaugeScroll and clamped to 0..1000 before it
                    // places the thumb.
                    int curSelected = -1000 * scrollPos / range;
                    if (curSelected < 0)
                        curSelected = 0;
                    if (curSelected > 1000)
                        curSelected = 1000;
                    int barY = trackTop + freeSpace * curSelected / 1000 + 0;
                    int h1 = imageHeight(655366);
                    int h2 = imageHeight(655363);
                    // Short property 5 sets the height of the drawn track, while the thumb's
                    // travel comes from scrollTrackHeight.
                    short h3 = getItemShort(id, 5);
                    int scrollHW = imageWidth(655362) / 2;
                    int scrollbarWidth = thumbWidth / 2;
                    int trackX = x + scrollBarLeft;
                    // The track is a top cap, a bottom cap ending at h3, and the middle image
                    // tiled over h3 minus both caps.
                    drawImage(g4, 655363, trackX, y + scrollBarTop, 0);
                    drawImage(g4, 655361, trackX, y + scrollBarTop + h3 - h2, 0);
                    drawImageTiled(g4, 655362, trackX, y + scrollBarTop + h2, -1, h3 - h2 * 2);
                    // Centers the thumb on the track: half the track image width minus half the
                    // thumb width.
                    int i3 = trackX + scrollHW - scrollbarWidth;
                    drawImage(g4, 655366, i3, barY, 0);
                    // The thumb is two caps of h1 around a tiled middle of totMoved - 2 * h1. When
                    // the thumb is 2 * h1 or shorter, only the caps are drawn.
                    int j3 = totMoved - h1 * 2;
                    drawImage(g4, 655364, i3, barY + totMoved - h1, 0);
                    if (j3 > 0)
                    {
                        drawImageTiled(g4, 655365, i3, barY + h1, -1, j3);
                        return;
                    }
                }
                break;
            case 26:
                ItemRowPainter.drawItemRow(id, x, y);
                return;
            case 27:
                drawViewport(id, x, y);
                return;
            // Draws the same way as type 27; the break ends the method just as return would.
            case 28:
                drawViewport(id, x, y);
                break;
            case 29:
                LabelRenderer.drawLabel(id, x, y);
                return;
            case 30: // select stage
                {
                    Graphics g2 = GameCanvas.getInstance().getGraphics();
                    // A loaded stage image is drawn with a border sized to its width; without one,
                    // frame 7 is drawn at the board origin.
                    if (EntityList.displayImage != null)
                    {
                        Image image = EntityList.displayImage;
                        int xOff = boardX;
                        int yOff = boardY;
                        g2.drawImage(image, xOff, yOff, 0);
                        drawBorder(g2, image.getWidth(), 0, xOff, yOff);
                    } else
                    {
                        drawFrame(g2, 7, 0, boardX, boardY);
                    }
                    int font1 = fontIds[0];
                    g2.setColor(0x8A8A8A);
                    // Grey rule 90 pixels long, half a gap below the board top; the stage name is
                    // right-aligned to its end.
                    g2.drawLine(boardX + cellGap, boardY + cellGap / 2, boardX + cellGap + 90, boardY + cellGap / 2);
                    drawLabelAt(font1, EntityList.displayName, boardX + 90 - stringWidth(font1, EntityList.displayName), boardY + 3);
                    // five slots of {image, x, y, flags, scale}
                    int regsl[] = new int[25];
                    // With cellGap 4, the three upper slots sit at x offsets 0, 13 and 26 with y
                    // offset 22, and the two lower slots at x offsets 23 and 36 with y offset 35.
                    // Each group starts with the image id that drawFrame and the slotImageIds scan
                    // use.
                    regsl[0] = 6;
                    regsl[1] = boardX;
                    regsl[2] = boardY + cellGap + 18;
                    regsl[3] = 0;
                    regsl[4] = 1;
                    regsl[5] = 2;
                    regsl[6] = boardX + 9 + cellGap;
                    regsl[7] = boardY + cellGap + 18;
                    regsl[8] = 0;
                    regsl[9] = 1;
                    regsl[10] = 3;
                    regsl[11] = boardX + (9 + cellGap) * 2;
                    regsl[12] = boardY + cellGap + 18;
                    regsl[13] = 0;
                    regsl[14] = 1;
                    regsl[15] = 4;
                    regsl[16] = boardX + 23;
                    regsl[17] = boardY + cellGap * 2 + 18 + 9;
                    regsl[18] = 0;
                    regsl[19] = 1;
                    regsl[20] = 5;
                    regsl[21] = boardX + 23 + cellGap + 9;
                    regsl[22] = boardY + cellGap * 2 + 18 + 9;
                    regsl[23] = 0;
                    regsl[24] = 1;
                    for (int k1 = 0; k1 < 5; k1++)
                    {
                        int regionFlags = 0;
                        // The last lockedCount slots are locked: lockedCount 2 flags slots 3 and
                        // 4, and 0 flags none.
                        if (k1 >= 5 - lockedCount)
                            regionFlags = 0 | 1;
                        if (selectedSlot == k1)
                        {
                            // Looks up the selected slot's image id among the first five
                            // slotImageIds; a match publishes that slotData row through
                            // activeImage, and a miss sets it to null.
                            int imageId = regsl[k1 * 5];
                            int c = 0;
                            byte[] data;
                            while (true)
                            {
                                if (c == 5)
                                {
                                    data = null;
                                    break;
                                }
                                if (slotImageIds[c] == imageId)
                                {
                                    data = slotData[c];
                                    break;
                                }
                                c++;
                            }
                            activeImage = data;
                            regionFlags |= 2;
                        }
                        drawFrame(g2, regsl[k1 * 5], regionFlags, regsl[k1 * 5 + 1], regsl[k1 * 5 + 2]);
                    }
                    break;
                }
            case 31:
                MenuScreen.layoutMenu(id, x, y);
                return;
            case 32:
                {
                    // A press older than 200 ms is cleared here before drawing.
                    if (pressTime >= 0 && currentTime() - pressTime >= 200)
                    {
                        pressTime = -1;
                    }
                    Graphics g5 = GameCanvas.getInstance().getGraphics();
                    drawScreenBackground(g5);
                    if (!infoMode)
                    {
                        // Works out where the first cell starts so that the selected cell lands at
                        // screenWidth/2 - 16. With a width of 240: startX is 104 and one whole
                        // 57-pixel cell fits left of it. Drawing therefore starts two cells back,
                        // at x -10. Cells then go at -10, 47, 104, 161 and 218.
                        int startX = screenWidth() / 2 - 16;
                        int iC1 = startX / 57;
                        int iN = selectedIndex - iC1 - 1;
                        int newX = startX - (selectedIndex - iN) * 57;
                        // Wraps a negative start index into range by adding the list length;
                        // slotOrder must be non-empty for this to finish.
                        for (; iN < 0; iN += slotOrder.length) {}
                        do
                        {
                            int regionFlags = 0;
                            // Flags combine: 1 when the slot's entry is not unlocked, 2 for the
                            // cursor, then the pick markers set by pickPhase.
                            if (!isSlotUnlocked(slotOrder[iN]))
                            {
                                regionFlags = 1;
                            }
                            if (iN == selectedIndex)
                            {
                                regionFlags |= 2;
                            }
                            if (leftSlot == iN)
                            {
                                if (pickPhase != 0)
                                {
                                    regionFlags |= 8;
                                } else
                                {
                                    regionFlags |= 4;
                                }
                            }
                            if (rightSlot == iN)
                            {
                                if (pickPhase != 1)
                                {
                                    if (!confirmPending)
                                    {
                                        regionFlags |= 0x20;
                                    }
                                } else
                                {
                                    regionFlags |= 0x10;
                                }
                            }
                            int icon;
                            // -1 marks an empty slot and goes to drawFrame unchanged; any other
                            // entry picks its icon from slotIcons.
                            if (slotOrder[iN] != -1)
                            {
                                int entry = slotOrder[iN];
                                icon = slotIcons[entry];
                            } else
                            {
                                icon = slotOrder[iN];
                            }
                            drawFrame(g5, icon, regionFlags, newX, slotRowY);
                            newX += 57;
                            // The index wraps, so slotOrder repeats across the row until a cell
                            // starts past the right edge.
                            iN = (iN + 1) % slotOrder.length;
                        } while (newX <= screenWidth());
                    } else
                    {
                        int font = fontIds[0];
                        // With no number set, an entry of leftChoice is read at a random index.
                        // The result counts the names written into ai and picks the template: 2
                        // uses text 198, 3 uses 199, and anything else uses 197.
                        if (infoNumber == -1)
                        {
                            int i_42 = randomBetween(0, 10);
                            int ai[] = new int[3];
                            int i_43 = readRawEntry(leftChoice, i_42, ai);
                            int i_44;
                            switch (i_43)
                            {
                                case 2:
                                    i_44 = 198;
                                    break;
                                case 3:
                                    i_44 = 199;
                                    break;
                                default:
                                    i_44 = 197;
                                    break;
                            }
                            // Text 384 is rebuilt from the template with 214 replaced by the entry
                            // text. Then placeholders 200, 201 and 202 are each filled with one
                            // name, as many as the count says.
                            replaceText(i_44, 384, 214, getEntryText(leftChoice, i_42));
                            if (i_43 > 0)
                            {
                                replaceText(384, 384, 200, getNameText(toNameId(ai[0])));
                            }
                            if (i_43 > 1)
                            {
                                replaceText(384, 384, 201, getNameText(toNameId(ai[1])));
                            }
                            if (i_43 > 2)
                            {
                                replaceText(384, 384, 202, getNameText(toNameId(ai[2])));
                            }
                        } else
                        {
                            // With a number set, text 384 becomes infoTextId with 134 replaced by
                            // infoNumber.
                            replaceTextInt(infoTextId, 384, 134, infoNumber);
                        }
                        int y_45 = infoTextY;
                        // Centered within infoAreaWidth rather than the full screen width.
                        int textX = infoAreaWidth / 2 - stringWidth(font, getText(384)) / 2;
                        drawLabelAt(font, getText(384), textX, y_45);
                    }
                    int y_6 = previewTop + 26;
                    int x_6 = screenWidth() / 2;
                    // Slot indexes become entry ids through slotOrder; a negative index means
                    // nothing is chosen and gives -1.
                    int iN = leftSlot;
                    int i_46;
                    if (iN >= 0)
                    {
                        i_46 = slotOrder[iN];
                    } else
                    {
                        i_46 = -1;
                    }
                    int iC1 = rightSlot;
                    int i_47;
                    if (iC1 >= 0)
                    {
                        i_47 = slotOrder[iC1];
                    } else
                    {
                        i_47 = -1;
                    }
                    // In phase 2 the chosen values replace both the indexes and the ids, so the
                    // non-negative checks below test the choices themselves.
                    if (pickPhase == 2)
                    {
                        iN = leftChoice;
                        iC1 = rightChoice;
                        i_47 = iC1;
                        i_46 = iN;
                    }
                    if (!singlePreview)
                    {
                        drawImage(g5, 655369, x_6, y_6, 3);
                        // Each side's entry is shown once it has a value. While that side is still
                        // being picked, canShowPreview also has to allow it.
                        if (iN >= 0 && (pickPhase != 0 || canShowPreview()))
                        {
                            drawMenuEntry(g5, i_46, x_6 - 25 - 22, y_6, true, 382, false);
                        }
                        if (iC1 >= 0 && (pickPhase != 1 || canShowPreview()))
                        {
                            // Entries sit 47 pixels either side of center; the right one is
                            // flagged when both sides hold the same id.
                            int rightX = x_6 + 25 + 22;
                            boolean same = i_47 == i_46;
                            drawMenuEntry(g5, i_47, rightX, y_6, false, 383, same);
                            return;
                        }
                        break;
                    }
                    // With a single preview, only the left entry is drawn, centered.
                    if (iN >= 0 && canShowPreview())
                    {
                        drawMenuEntry(g5, i_46, x_6, y_6, true, 382, false);
                        return;
                    }
                    break;
                }
            case 34:
                {
                    Graphics g10 = GameCanvas.getInstance().getGraphics();
                    // The panel column sits at x 14: a tiled background down to panelHeight, one
                    // image at panelMiddleY, and one at y 23 behind the item icon.
                    drawImageTiled(g10, 1376267, 14, 0, -1, panelHeight);
                    drawImage(g10, 1376266, 14, panelMiddleY, 0);
                    drawImage(g10, 1376268, 14, 23, 0);
                    drawItemEntry(g10, selectedItem, true, 39, 23 + itemRowOffset, false);
                    int font2 = fontIds[0];
                    // The item name is centered over the column's width at y 56, with the level
                    // line one font height below.
                    int sWidth = stringWidth(font2, getText(itemNameTextIds[selectedItem]));
                    int sx1 = 14 + imageWidth(1376267) / 2 - sWidth / 2;
                    drawLabelAt(font2, getText(itemNameTextIds[selectedItem]), sx1, 56);
                    // Text 385 is text 73 with 69 replaced by the level plus one, so itemLevel 0
                    // shows as 1.
                    replaceTextInt(73, 385, 69, itemLevel + 1);
                    int font3 = fontIds[0];
                    int levelWidth = stringWidth(font3, getText(385));
                    int levelX = 14 + imageWidth(1376267) / 2 - levelWidth / 2;
                    drawLabelAt(font3, getText(385), levelX, 56 + fontHeight(font2));
                    // Runs before statsLineX, statsTop and the other stats layout fields are read
                    // below.
                    layoutStats();
                    int font4 = fontIds[3];
                    g10.setColor(0x8A8A8A);
                    // A one-pixel divider directly under the points heading.
                    g10.fillRect(statsLineX, statsTop + fontHeight(font4) + 1, statsLineWidth, 1);
                    // Text 387 is text 75 with 82 replaced by statPoints; text 74 is drawn 10
                    // pixels to its right at statsNoteY.
                    replaceTextInt(75, 387, 82, statPoints);
                    drawLabelAt(font4, getText(387), statsLeft, statsTop);
                    drawLabelAt(fontIds[0], getText(74), statsLeft + stringWidth(font4, getText(387)) + 10, statsNoteY);
                    // Rows step by rowSpacing + 13, and the first starts two pixels below the
                    // divider plus statRowGap. With statsTop 100, font height 12, gap 4 and
                    // rowSpacing 10, the divider is at 113 and the rows are at 118, 141 and 164.
                    int s3x = rowSpacing + 13;
                    int sy2 = statRowX;
                    int sy3 = statsTop + fontHeight(fontIds[3]) + 1 + 1 + statRowGap;
                    int sa1 = statValues[0];
                    int sa2 = statMaxValues[0];
                    boolean sa3 = focusedRow == 0;
                    int secondRowY = sy3 + s3x;
                    drawStatRow(g10, sy2, sy3, 76, 77, 83, 387, sa1, sa2, sa3);
                    sa1 = statValues[1];
                    sa2 = statMaxValues[1];
                    sa3 = focusedRow == 1;
                    drawStatRow(g10, sy2, secondRowY, 78, 79, 84, 388, sa1, sa2, sa3);
                    sa1 = statValues[2];
                    sa2 = statMaxValues[2];
                    int thirdRowY = secondRowY + s3x;
                    sa3 = focusedRow == 2;
                    drawStatRow(g10, sy2, thirdRowY, 80, 81, 85, 389, sa1, sa2, sa3);
                    int checkY = checkboxY;
                    // Checkboxes step by checkboxGap plus the height of fontIds[1], starting at
                    // checkboxY.
                    int checkStep = checkboxGap + fontHeight(fontIds[1]);
                    sa3 = focusedRow == 3;
                    drawCheckbox(g10, checkY, 86, sa3);
                    sa3 = focusedRow == 4;
                    drawCheckbox(g10, checkY + checkStep, 87, sa3);
                    return;
                }
            case 35:
                SliderPanel.paintSlider(id, x, y);
                return;
            case 37:
                drawScrollList(id, x, y);
                return;
            case 39: // intro sequence
                {
                    fullRepaint = true;
                    Graphics g7 = GameCanvas.getInstance().getGraphics();
                    // Each step draws one picture for the current introFrame. The clock code after
                    // this switch then computes the next frame and moves between steps.
                    switch (introStep)
                    {
                        case 0:
                            {
                                g7.setColor(0x000000);
                                g7.fillRect(0, 0, screenWidth(), screenHeight());
                                int i_57 = imageHeight(1966084);
                                int i_58 = imageWidth(1966084);
                                int i_59 = screenWidth() / 2 - i_58 / 2;
                                int j1 = screenHeight() / 2 - i_57 / 2;
                                drawImage(g7, 1966084, i_59, j1, 0);
                                // Each third of the logo is covered by two black strips that
                                // shrink from the band's middle outward. The rows introFrame deep
                                // at each band edge show first, and the logo is whole once
                                // introFrame reaches half a band.
                                int k1 = i_57 / 3;
                                for (int i_61 = 0; i_61 < 3; i_61++)
                                {
                                    g7.setColor(0x000000);
                                    g7.fillRect(i_59, j1 + k1 * i_61 + introFrame, i_58, k1 / 2 - introFrame);
                                    g7.fillRect(i_59, j1 + k1 / 2 + k1 * i_61, i_58, k1 / 2 - introFrame);
                                }
                                break;
                            }
                        case 1:
                            {
                                // The colored block narrows toward the center as frames pass. With
                                // a width of 240 and 10 frames, the inset grows by (147 / 2) / 10
                                // = 7 pixels per frame, so frame 5 leaves a block 170 wide.
                                int i_95 = (screenWidth() - 93) / 2 / introFrameCounts[introStep] * introFrame;
                                // The color fades from white: while the step value stays at or
                                // under 255, it is subtracted from the low byte, so a value of 120
                                // gives 0xFFFF87. Past 255, it is shifted up a byte and subtracted
                                // from 0xFFFF00.
                                int i_96 = (16777215 - 16776960 + 147) / introFrameCounts[introStep];
                                int i_98;
                                if (i_96 * introFrame <= 255)
                                    i_98 = 16777215 - i_96 * introFrame;
                                else
                                    i_98 = 16776960 - (i_96 * introFrame << 8);
                                g7.setColor(0x000000);
                                g7.fillRect(0, 0, screenWidth(), screenHeight());
                                g7.setColor(i_98);
                                g7.fillRect(i_95, 0, screenWidth() - i_95 * 2, screenHeight());
                                break;
                            }
                        case 2:
                            {
                                // Frame 0 records the step's start, so the sprite launches below
                                // are timed from it.
                                if (introFrame == 0)
                                    stepStartTime = currentTime();
                                g7.setColor(0x000000);
                                g7.fillRect(0, 0, screenWidth(), screenHeight());
                                int u2 = imageHeight(1966085);
                                int v2 = imageWidth(1966085);
                                int w2x = screenWidth() / 2 - v2 / 2;
                                for (int i_89x = 0; i_89x <= screenHeight() / u2; i_89x++)
                                    drawImage(g7, 1966085, w2x, i_89x * u2, 0);

                                // The stripe period is twice the stripe height. Stripes move up by
                                // 345 pixels over the whole step, and the offset wraps once it
                                // passes one period.
                                int u3 = imageHeight(1966088) * 2;
                                int v3 = 345 * introFrame / introFrameCounts[introStep];
                                int w3 = screenHeight() / u3 + 2;
                                int stripeX = screenWidth() / 2 - imageWidth(1966088) / 2;
                                for (int i_90x = 0; i_90x < w3; i_90x++)
                                {
                                    int y2x = -v3;
                                    if (-y2x > u3)
                                        y2x %= u3;
                                    drawImage(g7, 1966088, stripeX, y2x + u3 * i_90x, 0);
                                }

                                // Rising sprites take 500 ms: with 50 ms per frame that is 10
                                // frames, so each frame moves them a tenth of screenHeight plus
                                // the sprite height.
                                int k5x = introDurations[introStep] / introFrameCounts[introStep];
                                int k5xx = screenHeight() + imageHeight(1966083);
                                int k5xxx2 = 500 / k5x;
                                int k5xxx = k5xx / k5xxx2;
                                // The first sprite launches 750 ms into the step and the second at
                                // 1500 ms; each is drawn only while it is still rising.
                                if (currentTime() - stepStartTime > 750)
                                {
                                    if (firstSpriteFrame == 0)
                                        firstSpriteFrame = introFrame;
                                    int k5xxx3x = introFrame - firstSpriteFrame;
                                    if (k5xxx3x < k5xxx2)
                                        drawImage(g7, 1966083, w2x + 20, screenHeight() - k5xxx3x * k5xxx, 0);
                                }
                                if (currentTime() - stepStartTime > 1500)
                                {
                                    if (secondSpriteFrame == 0)
                                        secondSpriteFrame = introFrame;
                                    int k5xxx3x = introFrame - secondSpriteFrame;
                                    if (k5xxx3x < k5xxx2)
                                        drawImage(g7, 1966083, w2x + 67, screenHeight() - k5xxx3x * k5xxx, 0);
                                }
                                // This image moves up from y 220 at frame 0 toward y 60 by the
                                // step's end.
                                drawImage(g7, 1966081, w2x, 220 - 160 * introFrame / introFrameCounts[introStep], 0);
                                for (int i_93x = 0; i_93x < w3; i_93x++)
                                {
                                    // The second stripe set is offset by half a period, so it
                                    // alternates with the first.
                                    int y2x = u3 / 2 - v3 + 2;
                                    if (-y2x > u3)
                                        y2x %= u3;
                                    drawImage(g7, 1966087, stripeX, y2x + u3 * i_93x, 0);
                                }
                                break;
                            }
                        case 3:
                            // Step 3 fills the screen with white for its whole duration.
                            g7.setColor(0xFFFFFF);
                            g7.fillRect(0, 0, screenWidth(), screenHeight());
                            break;
                        case 4:
                            {
                                if (introFrame == 0)
                                    stepStartTime = currentTime();
                                // The door rises from y 140 by 103 pixels spread over the frames,
                                // minus one more pixel on the next-to-last frame and two on the
                                // last. With 10 frames, frame 8 gives y 59 and frame 9 gives y 50.
                                int pos = (140 - 40 + 3) * introFrame / introFrameCounts[introStep];
                                if (introFrame == introFrameCounts[introStep] - 2)
                                    pos--;
                                if (introFrame == introFrameCounts[introStep] - 1)
                                    pos -= 2;
                                int z = -1;
                                int doorY = 140 - pos;
                                int i_700 = imageWidth(1769472);
                                // The image and its transform-1 copy form a pair 2 * i_700 wide,
                                // centered horizontally.
                                int i_71 = (screenWidth() - i_700 * 2) / 2;
                                g7.setColor(0x000000);
                                g7.fillRect(0, 0, screenWidth(), screenHeight());
                                drawImageTiled(g7, 1966086, i_71, 0, i_700 * 2, screenHeight());
                                int spriteHeight = imageHeight(524288);
                                int i_73 = 0;
                                int i_74 = introDurations[introStep] / introFrameCounts[introStep];
                                int i_75 = screenHeight() + spriteHeight * 2;
                                // i_76 is the number of frames in 500 ms, and i7x is the distance
                                // per frame needed to cross screenHeight plus two sprite heights
                                // in that time.
                                int i_76 = 500 / i_74;
                                int i7x = i_75 / i_76;
                                if (currentTime() - stepStartTime > 600)
                                {
                                    if (firstSpriteFrame == 0)
                                        firstSpriteFrame = introFrame;
                                    z = introFrame - firstSpriteFrame;
                                    i_73 = i_71 + 40;
                                }
                                // After 1300 ms the second position takes over and z counts from
                                // the second launch, so only one sprite is drawn at a time.
                                if (currentTime() - stepStartTime > 1300)
                                {
                                    if (secondSpriteFrame == 0)
                                        secondSpriteFrame = introFrame;
                                    i_73 = i_71 + 170;
                                    z = introFrame - secondSpriteFrame;
                                }
                                if (z != -1)
                                {
                                    // The sprite and a transform-2 copy directly below it rise
                                    // together until z reaches i_76.
                                    int spriteY = screenHeight() - z * i7x;
                                    if (z < i_76)
                                    {
                                        drawImage(g7, 524288, i_73, spriteY, 0);
                                        drawImageTransformed(g7, 524288, 2, i_73, spriteY + spriteHeight, 0);
                                    }
                                }
                                drawImage(g7, 1769472, i_71, doorY, 0);
                                drawImageTransformed(g7, 1769472, 1, i_71 + i_700, doorY, 0);
                                // Once a sprite is past half its rise, a five-cell strip plays on
                                // both door halves, advancing one cell every three frames.
                                if (z != -1 && z > i_76 / 2)
                                {
                                    if (blinkStartFrame == 0)
                                        blinkStartFrame = z;
                                    int i_79x = z - blinkStartFrame;
                                    int i_82x = imageWidth(1769474) / 5;
                                    int i_83x = imageHeight(1769474);
                                    if (i_79x <= 15)
                                    {
                                        drawImagePart(g7, 1769474, 0, i_71 + 58, doorY + 20, i_79x / 3 * i_82x, 0, i_82x, i_83x, 0);
                                        drawImagePart(g7, 1769474, 1, i_71 + 125, doorY + 20, i_79x / 3 * i_82x, 0, i_82x, i_83x, 0);
                                    }
                                }
                                // Black fill below the door's bottom edge hides anything that
                                // would show beneath it.
                                int i_85x = doorY + imageHeight(1769472);
                                g7.setColor(0x000000);
                                g7.fillRect(0, i_85x, screenWidth(), screenHeight() - i_85x);
                                break;
                            }
                        case 5:
                            {
                                int w = imageWidth(1769472);
                                int doorX = (screenWidth() - w * 2) / 2;
                                int w2 = w;
                                drawImageTiled(g7, 1966086, doorX, 0, w2 * 2, screenHeight());
                                drawImage(g7, 1769472, doorX, 40, 0);
                                drawImageTransformed(g7, 1769472, 1, doorX + w2, 40, 0);
                                int l2 = imageWidth(1769473) / 3;
                                int l3 = imageHeight(1769473);
                                int i_70;
                                // The cell index stops at 2, so the third cell stays up from frame
                                // 2 on.
                                if (introFrame > 2)
                                {
                                    i_70 = 2;
                                } else
                                {
                                    i_70 = introFrame;
                                }
                                drawImagePart(g7, 1769473, 0, doorX + 71, 40 + 22, i_70 * l2, 0, l2, l3, 0);
                                drawImagePart(g7, 1769473, 1, doorX + 114, 40 + 22, i_70 * l2, 0, l2, l3, 0);
                                int l4 = 40 + imageHeight(1769472);
                                g7.setColor(0x000000);
                                g7.fillRect(0, l4, screenWidth(), screenHeight() - l4);
                                // From frame 6, an image is drawn near the bottom of the screen.
                                if (introFrame >= 6)
                                {
                                    int i_77 = imageWidth(1966080);
                                    int i_78 = imageHeight(1966080) / 3;
                                    int i_79 = imageHeight(1966082);
                                    int i_80 = imageWidth(1966082);
                                    int j3 = screenWidth() / 2 - i_80 / 2;
                                    int k3 = screenHeight() - i_79 - 4;
                                    drawImage(g7, 1966082, j3, k3, 0);
                                    // Frames 6 to 8 also show cell introFrame - 6 of a three-row
                                    // strip and cover the lower image with shrinking bands as in
                                    // step 0; frame 9 shows the image alone.
                                    if (introFrame != 9)
                                    {
                                        int i_83 = screenWidth() / 2 - i_77 / 2;
                                        if (introFrame < 9)
                                        {
                                            drawImagePart(g7, 1966080, 0, i_83, screenHeight() - i_78 - 7, 0, (introFrame - 6) * i_78, i_77, i_78, 0);
                                        }
                                        int bandHeight = i_79 / 4;
                                        for (int i_84 = 0; i_84 < 4; i_84++)
                                        {
                                            g7.setColor(0x000000);
                                            g7.fillRect(j3, k3 + bandHeight * i_84 + (introFrame - 6), i_80,
                                                    bandHeight / 2 - (introFrame - 6));
                                            g7.fillRect(j3, k3 + bandHeight / 2 + bandHeight * i_84, i_80, bandHeight / 2 - (introFrame - 6));
                                        }
                                    }
                                }
                                break;
                            }
                        default:
                            break;
                    }

                    // introFrame is elapsed ms divided by ms per frame: 1000 ms over 10 frames
                    // with 350 ms elapsed gives frame 3. A zero clock starts the step, and -1
                    // leaves introFrame at its last value during the pause.
                    if (introStep != -1)
                    {
                        if (frameClockStart != 0L)
                        {
                            if (frameClockStart > 0L)
                                introFrame = (int) ((currentTime() - frameClockStart) / (introDurations[introStep] / introFrameCounts[introStep]));
                        } else
                        {
                            frameClockStart = currentTime();
                        }
                    }
                    // When the frames run out, the clock becomes -1 and stepStartTime restarts
                    // once, so introPauses[introStep] counts from the end of the frames.
                    if (introFrame >= introFrameCounts[introStep])
                    {
                        if (frameClockStart != -1)
                        {
                            frameClockStart = -1;
                            stepStartTime = currentTime();
                        }
                        if (currentTime() - stepStartTime >= introPauses[introStep])
                        {
                            // Step 5 is the last; after its pause, the state moves on instead of
                            // the step. The frame, clock and sprite markers all reset so the next
                            // step starts cleanly from frame 0.
                            if (introStep >= 5)
                            {
                                nextState = GameState.AFTER_INTRO;
                            } else
                            {
                                introStep++;
                            }
                            introFrame = 0;
                            frameClockStart = 0L;
                            secondSpriteFrame = 0;
                            firstSpriteFrame = 0;
                            blinkStartFrame = 0;
                            return;
                        }
                    }
                    break;
                }
            case 41:
                KeyHandler.drawField(id, x, y);
                return;
            case 42:
                MenuScreen.layoutMenu(id, x, y);
                return;
            case 44:
                {
                    Graphics g8 = GameCanvas.getInstance().getGraphics();
                    contentTop();
                    int offset = headerOffset;
                    // The image and a transform-2 copy stack to height h2, right-aligned and
                    // vertically centered in the screen height below contentTop.
                    int h2 = imageHeight(1048576) * 2;
                    int m1x = screenWidth() - imageWidth(1048576);
                    int b2 = contentTop() + (screenHeight() - h2) / 2;
                    drawImage(g8, 1048576, m1x, b2, 0);
                    drawImageTransformed(g8, 1048576, 2, m1x, b2 + h2 / 2, 0);
                    int m2x = screenWidth() - imageWidth(1376257);
                    // The sliding image rests on the bottom of the stack, shifted right by ballX.
                    int b3 = b2 + h2 - imageHeight(1376257);
                    drawImage(g8, 1376257, m2x + ballX, b3, 0);
                    drawText(topTextId, topTextX, topTextY);
                    drawText(bottomTextId, bottomTextX, bottomTextY);
                    long aTime = currentTime();
                    // While dragState is 1 and less than 5 s have passed since lastTapTime, ballX
                    // grows one pixel per frameDelay ms: 1200 ms with frameDelay 40 gives 30. The
                    // cast applies to the difference, which stays below 5000.
                    if (dragState == 1 && aTime - lastTapTime < 5000)
                    {
                        ballX = (int) (aTime - lastTapTime) / frameDelay;
                    }
                    fullRepaint = true;
                    return;
                }
            default:
                // Any type without a case is printed, then stops painting with an exception.
                System.out.println(new StringBuffer().append("unrecognized Item type ").append(getItemType(id)).toString());
                throw new NullPointerException();
        }
    }
}
