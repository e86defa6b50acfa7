/*
 * Keeps two slots of per-slot state in parallel static arrays, indexed by slot 0 or 1, and uses it
 * to match timed key sequences against byte command tables, to draw a slot's layers with a fading
 * three-entry trail, and to draw menu widgets: item cards, value gauges, arrowed titles and a
 * self-scrolling key bar. Instances own a byte image buffer, deltaX, that can be recoloured
 * through palette tables or flipped in place. After each such edit the embedded Adler-32 and
 * CRC-32 checksums are rewritten, so the buffer stays consistent.
 */
package unnamed;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public class DrawUtil implements Enumeration {
    private static final char[][] charTable;
    private static final char[] charBuffer;
    private static final int[][] columnTable;
    private static final int[] itemNameIds;
    private static final int[] spacingTable;
    private static final int[] sizeTable;
    public static final String[] labels;
    public static final int[] crossIndex;
    private static long lastTapTime;
    private static int[] currentIds;
    private static DrawUtil[] instances;
    private static int[] currentKinds;
    private static int[] slotStates;
    private static int[][] slotGrid;
    private static byte[][] cellData;
    private static boolean dirty;
    /**
     * Holds up to three buffered inputs per slot, counted by inputCount; matchSequence never
     * stores a fourth.
     */
    private static int[][] inputBuffer;
    private static boolean rightHighlighted;
    private static boolean[] historyVisible;
    private static int[][] keyGroups;
    private static boolean[] overrideFlags;
    private static boolean enabled;
    /**
     * historyIds, historyTimes, historyX, historyY and historyKinds form a ring of three per slot;
     * historyStart only grows and is read modulo 3.
     */
    private static int[][] historyIds;
    private static boolean pending;
    private static int[][] historyTimes;
    private static int[][][] layoutTable;
    private static int[] posY;
    private static int[][] historyY;
    private static int[][] historyKinds;
    private static int[][] historyX;
    private static boolean busy;
    /**
     * Holds the time of the first input of the slot's current partial sequence, used for the 1000
     * ms timeout.
     */
    private static int[] weights2;
    private static boolean leftHighlighted;
    private static int[] inputCount;
    private static int[] pivotX;
    private static int selection;
    private static boolean showAll;
    private static int counter;
    private static int mode;
    private static int[] pivotY;
    private static boolean restricted;
    /**
     * keyGroups entries are {first index, length} ranges into keySlots; a negative first or a
     * non-positive length ends the list.
     */
    private static int[] keySlots;
    private static int stage;
    private static int[] pendingTextIds;
    private static int step;
    private static int[] historyCount;
    private static int lastFrameTime;
    private static int pendingCount;
    private static int scrollOffset;
    private static int[] historyStart;
    private static int layoutIndex;
    /**
     * Scroll speed in pixels per second, recomputed by drawKeyBar; it is only ever set to zero or
     * a negative value there.
     */
    private static int scrollSpeed;
    private static int[] orderTable;
    private static int[] fonts;
    private static int[] bodyWidth;
    private static int[] bodyHeight;
    private static int[] posX;
    private static int messageSlot;
    private static int index;
    private static int layoutVariant;
    private static int total;
    public static int barWidth;
    public static int barFrameWidth;
    public static int barFrameWidthSelected;
    public static int screenHeight;
    public static boolean[] directionFlags;
    public static int[] actionIndex;
    public static int scrollLimit;
    public static int labelWidth;
    /**
     * Palette table: byte 0 is read as a width, byte 1 is the colours per palette, and palettes of
     * that many RGB triples follow from offset 2.
     */
    private byte[] cellFlags;
    /**
     * Used by flipImage as the pixel bytes per scanline, excluding the leading filter byte.
     */
    private int frameCount;
    private int imageStart;
    private int paletteSize;
    /**
     * Image bytes edited in place; palette triples start at cellX and scanlines start 7 bytes
     * after imageStart.
     */
    private byte[] deltaX;
    private int height;
    public int cellX;
    public boolean cached;

    /**
     * Feeds one input value into the slot's command table, whose entries are 13 bytes with the
     * sequence starting at byte 5 and ending at -1 or after three inputs. Returns true when some
     * unfilled entry's stored prefix matches the buffer and its next byte equals value. Example:
     * buffer [a], value b, entry bytes 5..7 = a, b, -1, so the count becomes 2, byte 7 is -1, and
     * the sequence is applied and the entry consumed.
     */
    private static boolean matchSequence(int slot, int value) {
        int now = currentTime();
        // A partial sequence expires 1000 ms after its first input, so a slow key starts fresh.
        if (inputCount[slot] > 0 && now - weights2[slot] > 1000) {
            inputCount[slot] = 0;
        }
        if (hasType(slot, 6)) {
            for (int i = 0; i < (cellData[actionIndex[slot]].length / 13); i++) {
                if (!isEntryFilled(slot, i)) {
                    boolean match = true;
                    for (int key = 0; key < inputCount[slot]; key++) {
                        if (cellData[actionIndex[slot]][13 * i + 5 + key] != inputBuffer[slot][key]) {
                            match = false;
                            break;
                        }
                    }
                    if (match) {
                        if (cellData[actionIndex[slot]][13 * i + 5 + inputCount[slot]] == value) {
                            if (inputCount[slot] == 0) {
                                weights2[slot] = now;
                            }
                            inputBuffer[slot][inputCount[slot]] = value;
                            inputCount[slot] = inputCount[slot] + 1;
                            // The count check comes first, so with three inputs the byte after the
                            // sequence area is never read.
                            if (inputCount[slot] == 3
                                    || cellData[actionIndex[slot]][13 * i + 5 + inputCount[slot]] == -1) {
                                applySequence(slot, inputBuffer[slot], inputCount[slot]);
                                inputCount[slot] = 0;
                                consumeEntry(slot, i);
                                setFlagState(slot, 1);
                            }
                            return true;
                        }
                    }
                }
            }
            // No entry accepted value after a nonempty prefix, so the prefix is dropped and value
            // is retried as a first input; the retry cannot recurse again because the count is
            // then zero.
            if (inputCount[slot] > 0) {
                inputCount[slot] = 0;
                return matchSequence(slot, value);
            }
        } else {
            // Slots without type 6 keep no partial input.
            inputCount[slot] = 0;
        }
        return false;
    }

    /**
     * Draws one layer of a slot at camera-adjusted coordinates. boxX and boxY are the body box's
     * top-left corner, mirrored around the pivot when directionFlags is set. Example: screenX 100,
     * width 40, pivot 10 gives left 90 when unmirrored and 70 when mirrored.
     */
    public static void drawLayer(int slot, Graphics graphics, int x, int y, int layer) {
        int width = bodyWidth[slot];
        int bodyH = bodyHeight[slot];
        int pivotOffsetX = pivotX[slot];
        int pivotOffsetY = pivotY[slot];
        int cameraX = Camera.offsetX;
        int cameraY = Camera.offsetY;
        int screenX = posX[slot] + cameraX;
        int screenY = posY[slot] + cameraY;
        int left;
        if (directionFlags[slot]) {
            left = screenX - (width - pivotOffsetX);
        } else {
            left = screenX - pivotOffsetX;
        }
        int boxX = x + left;
        int boxY = y + screenY - pivotOffsetY;
        switch (layer) {
            case 0:
                {
                    int sprite = Effects.spriteFor(slot);
                    if (sprite != -1) {
                        int dy = 0;
                        int dx = 0;
                        int action = currentAction(slot, 1);
                        if (action != 0) {
                            // The action's frame offset is negated horizontally for mirrored
                            // slots, so the sprite follows the flipped body.
                            dx = frameOffsetX(slot, action);
                            dy = frameOffsetY(slot, action);
                            if (directionFlags[slot]) {
                                dx = -dx;
                            }
                        }
                        if (!overrideFlags[slot]) {
                            int other;
                            if (slot == 0) {
                                other = 1;
                            } else {
                                other = 0;
                            }
                            // An override from the effects module or from the other slot replaces
                            // this slot's sprite; endOverride runs after that draw and ends the
                            // layer.
                            boolean overriding = Effects.isOverriding() || overrideFlags[other];
                            if (overriding) {
                                sprite = Effects.overrideSprite();
                            }
                            drawSprite(graphics, sprite, screenX + x + dx, screenY + y + dy, 3);
                            if (overriding) {
                                Effects.endOverride();
                                return;
                            }
                            break;
                        }
                        // A slot with its own override flag set draws through Animations instead
                        // of the sprite.
                        Animations.draw(3 + slot, graphics, screenX + x + dx, screenY + y + dy, 3);
                    }
                    break;
                }
            case 1:
                if (historyVisible[slot]) {
                    if (historyCount[slot] == 0) {
                        // An empty ring gets an entry before the newest index is read below.
                        recordHistory(slot, boxX, boxY);
                    }
                    int now = currentTime();
                    // Newest ring index; e.g. start 4 and count 2 give (4+2-1)%3 = 2.
                    int last = (historyStart[slot] + historyCount[slot] - 1) % 3;
                    int kind = currentKinds[slot];
                    int id = currentIds[slot];
                    // A new entry is recorded only when the kind or id changed since the newest
                    // one.
                    if (historyKinds[slot][last] != kind || historyIds[slot][last] != id) {
                        recordHistory(slot, boxX, boxY);
                    }
                    // Drop trail entries older than 500 ms from the ring of three.
                    for (int i = historyStart[slot]; i < historyStart[slot] + historyCount[slot] && now - historyTimes[slot][i % 3] >= 500; i++) {
                        historyStart[slot]++;
                        historyCount[slot]--;
                    }
                }
                if (historyVisible[slot]) {
                    // Draws from oldest to newest, each at the position stored when it was
                    // recorded plus the caller's offset.
                    for (int i = historyStart[slot]; i < historyStart[slot] + historyCount[slot]; i++) {
                        int entry = i % 3;
                        drawFrames(slot, graphics, directionFlags[slot], 3, historyKinds[slot][entry], historyIds[slot][entry], historyX[slot][entry] + x, historyY[slot][entry] + y);
                    }
                }
                break;
            case 2:
                Effects.draw(slot, graphics, screenX + x, screenY + y, boxX, boxY);
                return;
            case 3:
                Animations.drawBase(0 + slot, graphics, screenX + x, screenY + y, 3);
                Animations.draw(1 + slot, graphics, screenX + x, screenY + y, 3);
                return;
            default:
                break;
        }
    }

    /**
     * Swaps colours from palette orig to palette now and returns without changes when they are
     * equal. In cached mode palette now is copied over the last height colours of the palette
     * area, at (last table byte - height) * 3 + cellX. Otherwise each of the paletteSize colours
     * is looked up in palette orig and replaced by the same index in palette now; colours not
     * found stay as they are.
     */
    private void shiftPalette(int orig, int now) {
        if (orig != now && deltaX != null && cellFlags != null) {
            byte width = cellFlags[0];
            byte height = cellFlags[1];
            if (cached) {
                int p = 2 + now * height * 3;
                int str = (cellFlags[cellFlags.length - 1] - height) * 3 + this.cellX;
                for (int i = 0; i < height; i++) {
                    deltaX[str] = cellFlags[p];
                    deltaX[str + 1] = cellFlags[p + 1];
                    deltaX[str + 2] = cellFlags[p + 2];
                    str += 3;
                    p += 3;
                }
                // The CRC covers the 4 bytes before the palette plus all palette bytes and is
                // written right after them.
                writeChecksum(crc32(deltaX, this.cellX - 4, paletteSize * 3 + 4), this.cellX + paletteSize * 3);
                return;
            }
            int p = 2 + orig * height * 3;
            // Byte distance between the two palettes; e.g. height 4, orig 1, now 3 gives (3-1)*4*3
            // = 24.
            int m = (now - orig) * height * 3;
            int ptr = this.cellX;
            for (int i = 0; i < paletteSize; i++) {
                byte red = deltaX[ptr];
                byte green = deltaX[ptr + 1];
                byte blue = deltaX[ptr + 2];
                int pp = p;
                int j = height;
                while (j > 0) {
                    if (cellFlags[pp] == red && cellFlags[pp + 1] == green && cellFlags[pp + 2] == blue) {
                        deltaX[ptr] = cellFlags[pp + m];
                        deltaX[ptr + 1] = cellFlags[pp + m + 1];
                        deltaX[ptr + 2] = cellFlags[pp + m + 2];
                        break;
                    }
                    j--;
                    pp += 3;
                }
                ptr += 3;
            }
            writeChecksum(crc32(deltaX, this.cellX - 4, ptr - this.cellX + 4), this.cellX + paletteSize * 3);
        }
    }

    /**
     * Flips the scanline block in place: t 1 mirrors each row, t 2 swaps rows top to bottom, t 3
     * reverses all pixels, and t 0 does nothing. Every row starts with a filter byte that never
     * moves. Afterwards the Adler-32 and CRC are recomputed.
     */
    private void flipImage(int t) {
        if (t != 0 && this.deltaX != null) {
            int str = imageStart + 7;
            if (t != 3) {
                if (t != 2) {
                    if (t == 1) {
                        int rows = this.height;
                        int row = str;
                        for (; rows > 0; rows--) {
                            // Skip the filter byte at the start of each scanline.
                            int j = row + 1;
                            int k = row + this.frameCount;
                            int pairs = this.frameCount >> 1;
                            while (pairs > 0) {
                                pairs--;
                                byte temp = this.deltaX[j];
                                this.deltaX[j] = this.deltaX[k];
                                j++;
                                this.deltaX[k] = temp;
                                k--;
                            }
                            row += this.frameCount + 1;
                        }
                    }
                } else {
                    int j = str + 1;
                    // k starts at the last row's first pixel; e.g. frameCount 4 and height 3 give
                    // str + 5*2 + 1 = str + 11.
                    int k = str + (this.frameCount + 1) * (this.height - 1) + 1;
                    int pairs = this.height >> 1;
                    while (pairs > 0) {
                        for (int cols = this.frameCount; cols > 0; cols--) {
                            byte temp = this.deltaX[j];
                            this.deltaX[j] = this.deltaX[k];
                            j++;
                            this.deltaX[k] = temp;
                            k++;
                        }
                        pairs--;
                        j++;
                        // After a row, j skips the next filter byte and k moves back from one past
                        // its row's end to the previous row's first pixel: 2*frameCount+1 bytes,
                        // e.g. 9 for frameCount 4.
                        k -= (this.frameCount << 1) + 1;
                    }
                }
            } else {
                int j = str + 1;
                int size = this.frameCount * this.height;
                int pairs = size >> 1;
                // k starts at the last pixel of the last row; e.g. 4 by 3 gives str + 12 + 3 - 1 =
                // str + 14.
                int k = str + size + this.height - 1;
                int cols = this.frameCount;
                while (pairs >= 0) {
                    byte temp = this.deltaX[k];
                    this.deltaX[k] = this.deltaX[j];
                    k--;
                    cols--;
                    this.deltaX[j] = temp;
                    j++;
                    pairs--;
                    // j and k move in step over rows of equal width, so both cross a filter byte
                    // at the same time.
                    if (cols == 0) {
                        k--;
                        j++;
                        cols = this.frameCount;
                    }
                }
            }
            // Pixel bytes plus one filter byte per row; e.g. 4 by 3 gives 15.
            int size = this.frameCount * this.height + this.height;
            int end = str + size;
            int s1 = 1;
            byte[] buffer = this.deltaX;
            int s2 = 0;
            // Adler-32 over the raw scanlines.
            for (int i = str; i < str + size; i++) {
                if (buffer[i] < 0) {
                    s1 = (s1 + (buffer[i] + 256)) % 65521;
                } else {
                    s1 = (s1 + buffer[i]) % 65521;
                }
                s2 = (s2 + s1) % 65521;
            }
            // The Adler value goes right after the scanlines, and the returned count advances the
            // write position for the CRC.
            int n = end + writeChecksum(s2 * 65536 + s1, end);
            // The CRC starts 4 bytes before imageStart and spans those 4, the 7 header bytes, the
            // scanlines and the 4 Adler bytes, hence size + 11 + 4.
            writeChecksum(crc32(this.deltaX, imageStart - 4, size + 11 + 4), n);
        }
    }

    /**
     * Draws one menu card centred on x. An unavailable item is hidden, shown as -1, unless the
     * menu is restricted and the card unselected, or showAll is set. A shown item gets its centred
     * name and a caption; a hidden one gets a wrapped message centred on the card. A negative item
     * draws only text 146.
     */
    private static void drawItemCard(Graphics graphics, int item, int x, int y, boolean selected, int captionId, boolean flag) {
        int shown;
        if (item >= 0) {
            if (!isAvailable(item)) {
                if (restricted && !selected) {
                    shown = item;
                } else if (showAll) {
                    shown = item;
                } else {
                    shown = -1;
                }
            } else {
                shown = item;
            }
        } else {
            shown = item;
        }
        drawMenuEntry(graphics, shown, selected, x, y + 27, flag);
        if (item >= 0) {
            if (shown >= 0) {
                int textY = y + 35;
                String name = getText(itemNameIds[item]);
                int font = fonts[0];
                drawString(font, name, x - textWidth(font, name) / 2, textY);
                String caption;
                if (restricted && !selected) {
                    // Restricted unselected cards format text 383 with the value 15 before reading
                    // it.
                    formatText(68, 383, 69, 15);
                    caption = getText(383);
                } else {
                    caption = getText(captionId);
                }
                int captionFont = fonts[1];
                drawString(captionFont, caption, x - textWidth(captionFont, caption) / 2, textY + fontHeight(font) + 1);
            } else if (!restricted || selected) {
                int value;
                switch (item) {
                    case 2:
                        value = 2;
                        break;
                    case 3:
                        value = 3;
                        break;
                    case 4:
                        value = 0;
                        break;
                    default:
                        value = 0;
                        break;
                }
                // Items 2 and 3 insert 3 and 4 into the message; any other item inserts 1.
                formatText(138, 395, 139, value + 1);
                prepareText(messageSlot, 395);
                setWrapWidth(messageSlot, 70);
                drawTextBlock(messageSlot, x - blockWidth(messageSlot) / 2, y - blockHeight(messageSlot) / 2);
                return;
            }
            return;
        }
        int font = fonts[0];
        int textX = x - textWidth(font, getText(146)) / 2;
        drawString(font, getText(146), textX, y + 35);
    }

    /**
     * Draws a labelled bar whose fill scales to a maximum of 50. Example: barWidth 52 gives inner
     * 50, and current 25 gives 25*100/50 = 50, then 50*50/100 = 25 pixels. The target bar is drawn
     * first, with the current bar over it.
     */
    private static void drawGauge(Graphics graphics, int x, int y, int labelId, int keyId, int valueKeyId, int valueTextId, int current, int target, boolean selected) {
        int width = barWidth;
        int frameColor;
        int font;
        int frameWidth;
        int frameHeight;
        if (!selected) {
            frameColor = 9079434;
            font = fonts[1];
            frameWidth = barFrameWidth;
            frameHeight = 11;
        } else {
            frameHeight = 13;
            font = fonts[0];
            frameWidth = barFrameWidthSelected;
            frameColor = 16777215;
        }
        int barY = y + fontHeight(font) - 1;
        graphics.setColor(frameColor);
        int barX = x + 1;
        // The frame rectangle is centred on the 9-pixel bar, which is drawn over it, so only the
        // frame edges stay visible.
        graphics.fillRect(barX + width / 2 - frameWidth / 2, barY + 9 / 2 - frameHeight / 2, frameWidth, frameHeight);
        graphics.setColor(0);
        graphics.fillRect(barX, barY, width, 9);
        int inner = width - 2;
        int currentLength = inner * (current * 100 / 50) / 100;
        int targetLength = inner * (target * 100 / 50) / 100;
        // When target exceeds current but both round to the same length, current is shortened by
        // one pixel so the gap stays visible.
        if (target > current && targetLength == currentLength) {
            currentLength--;
        }
        drawBar(graphics, 655371, barX + 1, barY + 1, targetLength, -1);
        drawBar(graphics, 655370, barX + 1, barY + 1, currentLength, -1);
        if (selected) {
            int leftSprite;
            int leftX;
            int leftY;
            if (!leftHighlighted) {
                leftSprite = 1376269;
                leftX = barX - spriteWidth(1376269) - 3;
                leftY = barY + 9 / 2 - spriteHeight(1376269) / 2;
            } else {
                leftSprite = 1376270;
                leftX = barX - spriteWidth(1376270) - 3;
                leftY = barY + 9 / 2 - spriteHeight(1376270) / 2;
            }
            int rightX;
            int rightSprite;
            int rightY;
            if (!rightHighlighted) {
                rightX = barX + width + 3;
                rightSprite = 1376271;
                rightY = barY + 9 / 2 - spriteHeight(1376271) / 2;
            } else {
                rightX = barX + width + 3;
                rightSprite = 1376272;
                rightY = barY + 9 / 2 - spriteHeight(1376272) / 2;
            }
            drawSprite(graphics, leftSprite, leftX, leftY, 0);
            drawSprite(graphics, rightSprite, rightX, rightY, 0);
        }
        // formatText must run before getText(valueTextId), which is right-aligned to labelWidth.
        formatText(keyId, valueTextId, valueKeyId, target);
        drawString(font, getText(labelId), x, y);
        int valueX = x + labelWidth - textWidth(font, getText(valueTextId));
        drawString(font, getText(valueTextId), valueX, y);
    }

    /**
     * Centres the text horizontally and, when selected, draws arrow sprites 6 pixels from each
     * side, vertically centred on the text.
     */
    private static void drawCenteredTitle(Graphics graphics, int y, int textId, boolean selected) {
        int font;
        if (!selected) {
            font = fonts[1];
        } else {
            font = fonts[0];
        }
        int textW = textWidth(font, getText(textId));
        int textH = fontHeight(font);
        int textX = screenWidth() / 2 - textW / 2;
        drawString(font, getText(textId), textX, y);
        if (selected) {
            int arrowX = textX - 6 - spriteWidth(655367);
            int arrowY = y + textH / 2 - spriteHeight(655367) / 2;
            drawSprite(graphics, 655367, arrowX, arrowY, 0);
            drawSprite(graphics, 655368, textX + textW + 6, arrowY, 0);
        }
    }

    /**
     * Draws the pending entries as a row at the top, then the key groups along the bottom,
     * scrolled by scrollOffset. It also derives the next scrollSpeed from how far the content
     * overshoots. Call it once per frame, since elapsed time is measured from the previous call.
     */
    public static void drawKeyBar(int first, int second, int third) {
        Graphics graphics = ScreenCanvas.getInstance().getGraphics();
        if (pendingCount > 0) {
            int font = fonts[0];
            drawString(font, getText(398), 4, 36);
            int rowY = 36 + (fontHeight(font) + 1);
            int cellWidth = spriteWidth(917504);
            int cellHeight = spriteHeight(917504);
            int textHeight = fontHeight(font);
            int left = 4;
            for (int i = 0; i < pendingCount; i++) {
                drawSprite(graphics, 917504, left, rowY, 0);
                int textW = textWidth(font, getText(pendingTextIds[i]));
                drawString(font, getText(pendingTextIds[i]), left + cellWidth / 2 - textW / 2, rowY + cellHeight / 2 - textHeight / 2);
                left = left + cellWidth + layoutTable[layoutIndex][layoutVariant][3];
            }
        }
        int now = currentTime();
        int elapsed = now - lastFrameTime;
        lastFrameTime = now;
        int delta = elapsed * scrollSpeed / 1000;
        // A nonzero speed that rounds to no movement is forced to one pixel, e.g. speed -30 over
        // 20 ms gives -600/1000 = 0 and so -1.
        if (scrollSpeed != 0 && delta == 0 && elapsed != 0) {
            delta = -1;
        }
        scrollOffset += delta;
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        int start = 4 + scrollOffset;
        int font = fonts[0];
        int cellWidth = spriteWidth(917504);
        int cellHeight = spriteHeight(917504);
        int textHeight = fontHeight(font);
        int end = start;
        int barY = screenHeight - 4 - cellHeight;
        // Measure the total width of all key groups.
        for (int group = 0; group < keyGroups.length; group++) {
            int first2 = keyGroups[group][0];
            int length = keyGroups[group][1];
            if (first2 < 0 || length <= 0) {
                break;
            }
            for (int k = first2; k < first2 + length; k++) {
                end += cellWidth;
                textWidth(font, getText(keyLabelId(mapKey(keySlots[k]))));
            }
            end += 7;
        }
        // Content running past scrollLimit pulls the offset back by the overflow.
        if (end > scrollLimit) {
            scrollOffset -= end - scrollLimit;
        }
        int drawX = 4 + scrollOffset;
        int group = 0;
        while (group < keyGroups.length) {
            int first2 = keyGroups[group][0];
            int length = keyGroups[group][1];
            if (first2 < 0 || length <= 0) {
                break;
            }
            for (int k = first2; k < first2 + length; k++) {
                int labelId = keyLabelId(mapKey(keySlots[k]));
                int textW = textWidth(font, getText(labelId));
                drawSprite(graphics, 917504, drawX, barY, 0);
                drawString(font, getText(labelId), drawX + cellWidth / 2 - textW / 2, barY + cellHeight / 2 - textHeight / 2);
                drawX += cellWidth;
            }
            group++;
            drawX += 7;
        }
        // fromEnd goes negative when drawn content ends past maxEnd, and fromStart goes negative
        // when the offset is positive; each is twice the distance. The more negative one becomes
        // the speed, e.g. drawX 150 against 130 gives -40, and start 10 gives -12, so the speed is
        // -40.
        int maxEnd = 6 * cellWidth + 42 + 4;
        int fromStart = 0;
        int fromEnd = 0;
        if (drawX > maxEnd) {
            fromEnd = (maxEnd - drawX) * 2;
        }
        if (start > 4) {
            fromStart = (4 - start) * 2;
        }
        if (fromEnd < fromStart) {
            scrollSpeed = fromEnd;
            return;
        }
        scrollSpeed = fromStart;
    }
}
