/*
 * Holds two kinds of state: static tables indexed by slot, where slots 0 and 1 stand for two sides
 * and `1 - slot` is always the other one, and per-instance image and sound state. An instance
 * takes a PNG byte buffer and finds its palette and image data. It then builds one Image for each
 * wanted palette set (0 to 3) and frame by changing the buffer through applySet and shiftPalette
 * before each Image.createImage. Once both constructors finish, the working buffer is dropped and
 * setFrame and setSet use the prebuilt images; otherwise they rebuild from the buffer. Static
 * methods fill slot tables, substitute text placeholders, draw tile runs from dataBytes and route
 * KeyMap actions to game actions.
 */
package unnamed;

import com.alvazo.project.GameMIDlet;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class DrawUtil implements Enumeration {
    private static final char[][] charTable;
    private static final char[] charBuffer;
    private static final byte[] byteTable;
    private static final byte[] magicBytes;
    private static final int[][] columnTable;
    private static final byte[] keyBytes;
    private static final int[] blockOffsets;
    public static final String[] labels;
    public static final int[] offsets;
    public static final int[] crossIndex;
    public static final int SLOT_LIMIT;
    private static byte[][] animData;
    private static short[] frameFlags;
    private static int[] animIndex;
    private static boolean[] frameLoaded;
    private static int[] startPositions;
    private static boolean[] boolTable;
    private static DrawUtil[] instances;
    private static int[] animSet;
    private static Vector queue;
    private static int[] blockState;
    private static int[][] entityStates;
    private static short[] frameStarts;
    private static int[][] frameTable;
    private static RecordStore recordStore;
    private static boolean[] disabled;
    private static int[] weights;
    private static boolean paused;
    private static boolean[] doneFlags;
    private static boolean altLayout;
    private static boolean[] activeFlags;
    private static int[][] fieldTable;
    private static boolean[] active;
    private static int[] levels;
    private static int[] layerDepths;
    private static boolean muted;
    private static int[] queueValues;
    private static boolean pending;
    /**
     * Per-slot state row; setupSlot writes columns 1 to 6 and then calls chooseBranch.
     */
    private static int[][] stateLengths;
    private static int[] rowValues;
    private static int maxScroll;
    private static boolean visible;
    private static int[] widths;
    private static boolean canMoveTo;
    private static boolean enabled;
    private static int[] auxTable;
    private static boolean repeatMode;
    private static int moveQueueMax;
    private static int[] actionTable;
    private static int cursorPos;
    /**
     * Horizontal scroll offset, clamped by scrollHorizontal to the range from scrollRange -
     * maxScroll up to 0.
     */
    private static int activeCount;
    private static int keyCount;
    private static int ownerCount;
    private static int selectedIndex;
    private static int pageIndex;
    private static int verticalIndex;
    private static int backgroundIndex;
    private static int[] sizes;
    private static int[] aiMode;
    private static int branchCount;
    private static int[] ids;
    private static int[] kinds;
    private static int baseValue;
    private static int[] columnWidths;
    private static int[] categories;
    private static int[] cueIds;
    private static int activeRow;
    private static int[] keyStates;
    private static int columnCount;
    private static int[] pageLabelIds;
    /**
     * Vertical scroll offset, clamped by scrollVertical to the range from columnCount - gaugeMax
     * up to 0.
     */
    private static int cursorPos2;
    private static int gaugeMax;
    private static int[] codes;
    private static int entryTotal;
    private static int valueLimit;
    private static int tickValue;
    private static int soundState;
    private static int clearedSlot;
    private static int fieldIndex;
    private static int pageValue;
    private static int scrollRange;
    private static int playerIndex;
    private static int collectCount;
    public static int highlightValue;
    public static int keyValue;
    public static StringBuffer[] textBuffers;
    public static boolean[] canAct;
    /**
     * Shared animation data: a set's records sit at the set's base offset plus a relative offset,
     * and bytes that stand for 0-255 values are read as signed and corrected.
     */
    public static byte[] dataBytes;
    public static boolean[] cyclic;
    public static boolean[] activeSlot;
    public static boolean[] mirrorFlags;
    public static int[][] attackValues;
    public static boolean[] controlFlags;
    public static int sceneId;
    public static int[] actionIndex;
    public static int[] actionType;
    public static int eventCount;
    private byte[] cellFlags;
    /**
     * Images indexed by palette set (0-3) and then frame; a set that was not requested stays null.
     */
    private Image[][] frameImages;
    /**
     * Current frame index for the palette state, and in advance a call counter whose value 0
     * triggers the item transfer.
     */
    private int cursor;
    /**
     * Current palette set (0-3) for images; update reuses it as the index of the playing player,
     * with -1 meaning none.
     */
    private int activeSlot3;
    private int frameCount;
    /**
     * Offset of the image data chunk after parseData; update reuses it as a pending player index,
     * with -1 meaning nothing pending.
     */
    private int imageStart;
    private long startTime;
    private int[] frameDurations;
    private Player[] players;
    private int frameTotal;
    /**
     * Working copy of the image file that palette changes are made in; null once the constructors
     * have built their images.
     */
    private byte[] deltaX;
    private int height;
    private Image currentImage;
    /**
     * Frame count taken from the first palette byte, or 1 without a palette; update reuses it as a
     * remaining-repeat counter.
     */
    private int rangeCount;
    /**
     * Offset of the palette chunk's data, or -1 if none was found.
     */
    public int cellX;
    public DrawUtil parent;
    public Vector items;
    public boolean cached;

    private static void setupSlot(int slot, int type, int isAux1) {
        // Tier from type: 65 and up gives 3, 43-64 gives 2, 35-42 gives 1, lower gives 0; for
        // example type 50 gives 2.
        stateLengths[slot][1] = type >= 43 ?
                (type >= 65 ?
                        3 :
                        2) :
                type >= 35 ?
                        1 :
                        0;
        stateLengths[slot][2] = isAux1;
        stateLengths[slot][3] = currentValue(slot) == maxValue(slot) ? 0 : 1;
        // Quarter of the maximum reached: current 30 of max 100 gives 30 / 25 = 1, and a full
        // value gives 4.
        stateLengths[slot][4] = currentValue(slot) / (maxValue(slot) / 4);
        if (active[slot])
            stateLengths[slot][5] = 0;
        else
            stateLengths[slot][5] = 1;
        // Column 6 codes the other slot's status: kind 0 with action 8 or 9 gives 4, kind 2 gives
        // 2 and kind 1 gives 3. Every other case falls to the line below and gives 1 or 0 by
        // whether the other slot is active. Every path calls chooseBranch after writing it.
        switch (kinds[1 - slot]) {
            case 0:
                switch (actionType[1 - slot]) {
                    case 9:
                    case 8:
                        stateLengths[slot][6] = 4;
                        chooseBranch(slot, 0);
                        return;
                    default:
                        break;
                }
                break;
            case 2:
                stateLengths[slot][6] = 2;
                chooseBranch(slot, 0);
                return;
            case 1:
                stateLengths[slot][6] = 3;
                chooseBranch(slot, 0);
                return;
        }

        stateLengths[slot][6] = active[1 - slot] ? 1 : 0;
        chooseBranch(slot, 0);
    }

    private static void drawSummary(int shortId, int value, int stringId, int value2) {
        // Holds up to three entries that readRawEntry fills; the returned count decides how many
        // placeholders are filled.
        int[] entries = new int[3];
        int frame = frameValue(shortId, value);
        int entryCount = readRawEntry(shortId, value, entries);
        int textId;
        // The template depends on the count: 2 uses text 327, 3 uses text 328, anything else uses
        // 326.
        switch (entryCount) {
            case 2:
                textId = 327;
                break;
            case 3:
                textId = 328;
                break;
            default:
                textId = 326;
                break;
        }
        // Text 399 must hold the template before the substitutions, because each replaceText(399,
        // 399, ...) reads text 399 and rewrites buffer 399, replacing one placeholder (200, 201 or
        // 202) per pass.
        setText(399, getText(textId));
        if (entryCount >= 1)
            replaceText(399, 399, 200, textIdFor(toExternalId(entries[0])));
        if (entryCount >= 2)
            replaceText(399, 399, 201, textIdFor(toExternalId(entries[1])));
        if (entryCount >= 3)
            replaceText(399, 399, 202, textIdFor(toExternalId(entries[2])));
        // The frame value is passed as a text id, so the text with that id replaces placeholder
        // stringId in text 377.
        replaceText(377, 377, stringId, frame);
        // Inserts the summary built in 399 into 377 at placeholder value2.
        replaceText(377, 377, value2, 399);
    }

    /**
     * Replaces only the first occurrence of the key text in the template and writes the result
     * into the target buffer, which is cleared first. If the key is absent the template is copied
     * unchanged. For example, template "Hit %a now" with key "%a" and value "5" gives "Hit 5 now".
     */
    public static void replaceText(int textId, int bufferId, int keyId, int valueId) {
        String text = getText(textId);
        StringBuffer stringBuffer = getTextBuffer(bufferId);
        String key = getText(keyId);
        int index = text.indexOf(key);
        int keyLength = key.length();
        stringBuffer.delete(0, stringBuffer.length());
        if (index < 0)
            stringBuffer.append(text);
        else {
            stringBuffer.append(text.substring(0, index));
            stringBuffer.append(getText(valueId));
            stringBuffer.append(text.substring(index + keyLength, text.length()));
        }
    }

    /**
     * Same first-occurrence substitution as replaceText, but inserts the decimal form of value;
     * for example, key "%a" with value 12 turns "x%a" into "x12".
     */
    public static void replaceTextInt(int textId, int bufferId, int keyId, int value) {
        String text = getText(textId);
        StringBuffer stringBuffer = getTextBuffer(bufferId);
        String key = getText(keyId);
        int index = text.indexOf(key);
        int keyLength = key.length();
        stringBuffer.delete(0, stringBuffer.length());
        if (index < 0)
            stringBuffer.append(text);
        else {
            stringBuffer.append(text.substring(0, index));
            stringBuffer.append(value);
            stringBuffer.append(text.substring(index + keyLength, text.length()));
        }
    }

    public static void setAnimation(int slot, int counter, int category, int requestedSize, boolean bool, int num) {
        // Marks the slot's frames as not loaded so the new animation is picked up afresh.
        frameLoaded[slot] = false;
        sizes[slot] = requestedSize;
        boolTable[slot] = bool;
        categories[slot] = category;
        aiMode[slot] = 0;
        // These read back the values just stored, so they equal requestedSize, bool and whether
        // category is 1.
        int size = sizes[slot];
        boolean flag = boolTable[slot];
        boolean isCyclic = categories[slot] == 1;
        animSet[slot] = size;
        weights[slot] = counter;
        doneFlags[slot] = false;
        mirrorFlags[slot] = flag;
        cyclic[slot] = isCyclic;
        // The start index depends on the mirror flag through mirrorIndex, and blockState is then
        // read from that entry, so the flag must be stored first.
        animIndex[slot] = mirrorIndex(animSet[slot], num, mirrorFlags[slot]);
        blockState[slot] = entryByte(animSet[slot], animIndex[slot]);
    }

    public static boolean initEntry(int slot, int id, boolean control) {
        ids[slot] = id;
        // Only slot 1 is marked as the active slot.
        activeSlot[slot] = slot == 1;
        controlFlags[slot] = control;
        actionIndex[slot] = id;
        aiMode[slot] = -1;
        activeFlags[slot] = false;
        startPositions[slot] = id;
        mirrorFlags[slot] = false;
        cyclic[slot] = false;
        animSet[slot] = 0;
        // Loads frames before the attack table is read, and the load result is what the method
        // returns.
        boolean loaded = loadFrames(slot, id);
        // Id 3 reads its entries 14, 16, 15 and 20 from sources 21, 23, 22 and 24; every other id
        // reads the source with the same number.
        int attack14 = id == 3 ? 21 : 14;
        int attack20 = id == 3 ? 24 : 20;
        int attack16 = id == 3 ? 23 : 16;
        int attack15 = id == 3 ? 22 : 15;
        // Fills 21 attack values per slot; entries 0-13, 17, 18 and 19 always come from the source
        // with the same number.
        attackValues[slot][0] = readAttack(slot, 0);
        attackValues[slot][1] = readAttack(slot, 1);
        attackValues[slot][2] = readAttack(slot, 2);
        attackValues[slot][3] = readAttack(slot, 3);
        attackValues[slot][4] = readAttack(slot, 4);
        attackValues[slot][5] = readAttack(slot, 5);
        attackValues[slot][6] = readAttack(slot, 6);
        attackValues[slot][7] = readAttack(slot, 7);
        attackValues[slot][8] = readAttack(slot, 8);
        attackValues[slot][9] = readAttack(slot, 9);
        attackValues[slot][10] = readAttack(slot, 10);
        attackValues[slot][11] = readAttack(slot, 11);
        attackValues[slot][12] = readAttack(slot, 12);
        attackValues[slot][13] = readAttack(slot, 13);
        attackValues[slot][14] = readAttack(slot, attack14);
        attackValues[slot][15] = readAttack(slot, attack15);
        attackValues[slot][16] = readAttack(slot, attack16);
        attackValues[slot][17] = readAttack(slot, 17);
        attackValues[slot][18] = readAttack(slot, 18);
        attackValues[slot][19] = readAttack(slot, 19);
        attackValues[slot][20] = readAttack(slot, attack20);
        return loaded;
    }

    /**
     * Searches the 4-byte records stored after the rows of the set's last entry; byte 0 must equal
     * the slot's current animIndex and byte 1 the frame. Returns the offset relative to the set,
     * or 0 when no record matches.
     */
    public static int findFrameOffset(int slot, int frame) {
        int set = animSet[slot];
        int index = animIndex[slot];
        int count = dataBytes[set + 3];
        int lastEntry = entryCount(set) - 1;
        // Rows are 3 bytes each, so the record table starts right after the last entry's rows.
        int start = entryOffset(set, lastEntry) + rowCount(set, lastEntry) * 3;
        for (int i = 0; i < count; i++) {
            int offset = start + i * 4;
            if (dataBytes[set + offset + 1] == frame
                    && dataBytes[set + offset + 0] == index)
                return offset;
        }
        return 0;
    }

    public static void drawRun(int slot, Graphics graphics, boolean mirror, int[] tileStarts, int[] tiles, int group, int offsetX, int offsetY, int mirrorWidth) {
        // Each row is 3 bytes: tile index, x and y, starting at the group's entry offset.
        int rows = rowCount(slot, group);
        int offset = entryOffset(slot, group) + 3 * 0;
        int tilePos = offset + slot + 0;
        int xPos = offset + slot + 1;
        int yPos = slot + offset + 2;
        for (int row = 0; row < rows; row++) {
            int tileIndex = dataBytes[tilePos];
            // Maps a signed byte back to 0-255; for example -3 becomes 253.
            if (tileIndex < 0)
                tileIndex += 256;
            int frame = -1;
            // Picks the highest group whose start is at or below the tile and packs the frame as
            // tiles[j] << 16 plus the index within the group. For example, tileStarts {0, 40},
            // tiles {5, 7} and tile 45 give frame 7 << 16 | 5. A group whose tile entry is -1
            // draws nothing.
            for (int j = tiles.length - 1; j != -1; j--) {
                if (j < tileStarts.length && tileIndex >= tileStarts[j]) {
                    if (tiles[j] != -1)
                        frame = tiles[j] << 16 | tileIndex - tileStarts[j];
                    break;
                }
            }
            if (frame != -1) {
                int x = dataBytes[xPos];
                int y = dataBytes[yPos];
                if (x < 0)
                    x += 256;
                if (y < 0)
                    y += 256;
                yPos += 3;
                int flip = 0;
                tilePos += 3;
                xPos += 3;
                if (mirror) {
                    // Mirrors across mirrorWidth: width 64, x 10 and frame width 16 give x = 38,
                    // drawn with flip 1.
                    x = mirrorWidth - (x + gapWidth(frame));
                    flip = 1;
                }
                drawFrame(graphics, frame, flip, offsetX + x, offsetY + y, 0);
            }
        }
    }

    private void parseData(byte[] bs, int length, int sets, byte[] palette) {
        deltaX = bs;
        for (int i = 0; i < 8; i++) {
            if (deltaX[i] != magicBytes[i])
                ;
        }
        // Reads the ints at offsets 16 and 20, where a PNG file keeps its image width and height.
        frameCount = bytesToInt(deltaX, 16);
        height = bytesToInt(deltaX, 20);
        cellX = -1;
        int pos = 8;
        imageStart = -1;
        int chunkLength;
        int dataStart;
        // Walks chunks as 4-byte length, 4-byte type, data and a 4-byte CRC, so the next chunk
        // starts at dataStart + length + 4. The walk stops once both wanted chunks are found.
        for (; pos < length; pos = dataStart + (chunkLength + 4)) {
            chunkLength = bytesToInt(deltaX, pos);
            int typePos = pos + 4;
            dataStart = typePos + 4;
            int chunkType = bytesToInt(deltaX, typePos);
            // 1347179589 is the "PLTE" chunk, 1229209940 the "IDAT" chunk
            if (cellX == -1 && chunkType == 1347179589) {
                // Palette entries take 3 bytes each, so a 48-byte palette gives 16 entries.
                frameTotal = chunkLength / 3;
                cellX = dataStart;
            } else if (imageStart == -1 && chunkType == 1229209940) {
                imageStart = dataStart;
            } else if (imageStart != -1 && cellX != -1)
                break;
        }
        if (cellX == -1)
            ;
        if (imageStart == -1)
            ;
        int start = imageStart;
        int cmf = deltaX[start] & 255;
        int flg = deltaX[start + 1] & 255;
        int blockType = deltaX[start + 2];
        // zlib header followed by a stored block
        int compressed = (cmf == 120 && flg == 156 && blockType == 1) ? 0 : 1;
        rangeCount = 1;
        // The first palette byte sets how many frames exist (0-255); with no palette there is one
        // frame.
        if (palette != null)
            rangeCount = palette[0] & 255;
        // The palette stays referenced until the constructors null it, and setFrame rebuilds
        // frames only while both it and the buffer are present.
        cellFlags = palette;
    }

    public static void drawLayers(Graphics graphics, int x, int y, boolean[] shown) {
        // The background is drawn first so both slots appear over it.
        Background.draw(graphics, x, y);
        int first;
        // The slot with the lower depth is drawn first, and slot 0 is drawn first when the depths
        // are equal. Inside each of the 4 layers the other slot lands on top.
        if (layerDepths[1] >= layerDepths[0])
            first = 0;
        else
            first = 1;
        int second = 1 - first;
        // The layer loop is outermost, so both slots finish a layer before either draws the next
        // one.
        for (int layer = 0; layer != 4; layer++) {
            if (shown[first])
                drawSlot(first, graphics, x, y, layer);
            if (shown[second])
                drawSlot(second, graphics, x, y, layer);
        }
    }

    public DrawUtil(byte[] bs, int length, int sets, byte[] palette,
                    boolean singleImage, boolean cached) {
        // parseData must run first, because it sets the chunk offsets and rangeCount that image
        // building uses.
        parseData(bs, length, sets, palette);
        this.cached = cached;
        if (!singleImage) {
            frameImages = new Image[4][];
            for (int set = 0; set < 4; set++) {
                // Set s is built when all its bits are in sets, so set 0 is always built; for
                // example, sets = 2 builds sets 0 and 2 only.
                if ((set & sets) == set) {
                    frameImages[set] = new Image[rangeCount];
                    // applySet gets the XOR of the new and current set, so it changes the buffer
                    // by the difference from the state already applied. Then shiftPalette moves
                    // from the previous frame to the next one.
                    applySet(set ^ activeSlot3);
                    activeSlot3 = set;
                    for (int frame = 0; frame < rangeCount; frame++) {
                        shiftPalette(cursor, frame);
                        cursor = frame;
                        frameImages[set][frame] = Image.createImage(deltaX, 0, deltaX.length);
                    }
                } else
                    frameImages[set] = null;
            }
            // Dropping the buffer makes later setFrame and setSet calls use the prebuilt images.
            deltaX = null;
            cellFlags = null;
            System.gc();
            currentImage = frameImages[0][0];
        } else {
            // One image from the buffer unchanged; the buffer is kept so setFrame and setSet can
            // rebuild images on demand.
            currentImage = Image.createImage(deltaX, 0, deltaX.length);
            System.gc();
        }
        // Records set 0 and frame 0 as current, matching the image chosen above.
        activeSlot3 = 0;
        cursor = 0;
    }

    public DrawUtil(byte[] bs, int length, int[] entries, int entryCount,
                    byte[] palette, boolean cached) {
        int i = 0;
        // sort the requested entries in ascending order
        for (/**/; i != entryCount; i++) {
            int minIndex = -1;
            int minValue = Integer.MAX_VALUE;
            for (int j = i; j != entryCount; j++) {
                if (minValue > entries[j]) {
                    minIndex = j;
                    minValue = entries[j];
                }
            }
            int swap = entries[i];
            entries[i] = entries[minIndex];
            entries[minIndex] = swap;
        }
        int setMask = 0;
        int frameMask = 0;
        for (int j = 0; j != entryCount; j++) {
            // One bit per requested set and one per requested frame, so frame numbers must stay
            // below 32.
            setMask |= 1 << (entries[j] & 3);
            frameMask |= 1 << (entries[j] >> 2);
        }
        parseData(bs, length, setMask >> 1, palette);
        this.cached = cached;
        frameImages = new Image[4][];
        for (int set = 0; set < 4; set++) {
            if (flagSet(set, setMask))
                frameImages[set] = new Image[rangeCount];
            else
                frameImages[set] = null;
        }
        int next = 0;
        for (int frame = 0; frame < rangeCount; frame++) {
            if (flagSet(frame, frameMask)) {
                shiftPalette(cursor, frame);
                cursor = frame;
                for (int set = 0; set < 4; set++) {
                    // Builds an image only when the next sorted entry names this frame and set,
                    // moving the palette from the current state by difference as in the other
                    // constructor.
                    if (entries[next] >> 2 == frame
                            && (entries[next] & 3) == set) {
                        applySet(set ^ activeSlot3);
                        activeSlot3 = set;
                        frameImages[set][frame] = Image.createImage(deltaX, 0, deltaX.length);
                        currentImage = frameImages[set][frame];
                        next++;
                        // Returns as soon as the last requested entry is built, dropping the
                        // buffer early.
                        if (next == entryCount) {
                            deltaX = null;
                            cellFlags = null;
                            System.gc();
                            return;
                        }
                    }
                }
            }
        }
        deltaX = null;
        cellFlags = null;
        System.gc();
    }

    public void setFrame(int frame) {
        if (frame < rangeCount && frame < 0)
            ;
        // Frames at or above rangeCount are ignored, and so is a call for the current frame when
        // an image already exists.
        if (frame < rangeCount && (frame != cursor || currentImage == null)) {
            if (deltaX != null && cellFlags != null) {
                // The old image is released and collected before the new one is created, so both
                // never have to fit in memory at once.
                currentImage = null;
                System.gc();
                shiftPalette(cursor, frame);
                currentImage = Image.createImage(deltaX, 0, deltaX.length);
            } else {
                // Without the buffer, takes the prebuilt image of the current set.
                currentImage = frameImages[activeSlot3][frame];
            }
            cursor = frame;
        }
    }

    public void setSet(int set) {
        if (set != activeSlot3) {
            // Without the buffer, switches to the prebuilt image of the new set at the current
            // frame, so that set must have been built.
            if (deltaX == null) {
                if (set >= 0 && set < 4 && frameImages[set] == null)
                    ;
                currentImage = frameImages[set][cursor];
            } else {
                currentImage = null;
                System.gc();
                // With the buffer, applies the XOR difference to the new set and recreates the
                // image.
                applySet(set ^ activeSlot3);
                activeSlot3 = set;
                currentImage = Image.createImage(deltaX, 0, deltaX.length);
            }
            activeSlot3 = set;
        }
    }

    public void update() {
        // When cached is set, any pending start request is simply cleared.
        if (!cached) {
            if (imageStart != -1) {
                // Stops the player that is playing before starting the pending one.
                if (activeSlot3 != -1)
                    stopPlayer(activeSlot3);
                try {
                    activeSlot3 = imageStart;
                    imageStart = -1;
                    // The repeat count for the new sound is taken from cursor.
                    rangeCount = cursor;
                    // Player state 200 is REALIZED, so the player is prefetched and the code waits
                    // for PREFETCHED (300) before starting.
                    if (players[activeSlot3].getState() == 200) {
                        players[activeSlot3].prefetch();
                        waitForPlayerState(players[activeSlot3], 300);
                    }
                    try {
                        players[activeSlot3].setMediaTime(0L);
                    } catch (Exception ignored) {
                    }
                    waitForPlayerState(players[activeSlot3], 300);
                    try {
                        players[activeSlot3].start();
                    } catch (Exception exception) {
                        // Retries start once; a second failure reaches the outer catch, which
                        // calls stop2.
                        players[activeSlot3].start();
                    }
                    startTime = System.currentTimeMillis();
                } catch (Exception exception) {
                    new StringBuffer().append("start sound in tick ").append(exception).toString();
                    stop2();
                }
            } else if (activeSlot3 != -1 && (System.currentTimeMillis() - startTime >= frameDurations[activeSlot3])) {
                if (rangeCount > 0)
                    rangeCount--;
                if (rangeCount == 0) {
                    stop2();
                } else {
                    setDirection(activeSlot3, true);
                }
            }
        } else
            imageStart = -1;
    }

    public void advance() {
        // Runs only on the first call after cursor returns to 0; it moves all items into the
        // parent and then empties this list. The parent must be set whenever items is not empty.
        if (cursor == 0 && items.size() != 0) {
            Enumeration enumeration = items.elements();
            while (enumeration.hasMoreElements()) {
                DrawUtil parent = this.parent;
                Object element = enumeration.nextElement();
                // A nonzero parent activeSlot3 counts null holes: the element fills the first null
                // one and the count drops by one. Otherwise it is appended.
                if (parent.activeSlot3 != 0) {
                    // fill the first free slot of the parent
                    for (int i = 0; i < parent.items.size(); i++) {
                        if (parent.items.elementAt(i) == null) {
                            parent.items.setElementAt(element, i);
                            parent.activeSlot3--;
                            break;
                        }
                    }
                    continue;
                }
                parent.items.addElement(element);
            }
            items.removeAllElements();
        }
        cursor++;
    }

    public static void resetFlag(int slot, int value) {
        // Clears field 11 only when it currently equals value.
        if (readInt2(slot, 11) == value)
            writeField(slot, 11, 0);
    }

    private static int readCounter(int slot2) {
        return readShort(slot2, 27);
    }

    /**
     * Reads the same field (short 6) as readPageValue.
     */
    public static int readBaseValue(int slot2) {
        return readShort(slot2, 6);
    }

    public static int readPageValue(int slot2) {
        return readShort(slot2, 6);
    }

    public static void applyAction(int slot, int type) {
        // Acts only when the slot's current action type equals the requested one; type 5 also
        // calls updateEntity(slot, 0, -1).
        if (actionType[slot] == type) {
            switch (type) {
                case 5:
                    setBgIndex(slot, currentEntity());
                    updateEntity(slot, 0, -1);
                    break;
                default:
                    setBgIndex(slot, currentEntity());
            }
        }
    }

    /* ---------------- Keys ---------------- */

    public static void handleKeyState(int slot, int code) {
        // Actions 5 and 12 clear repeatMode, and actions 6 and 14 clear altLayout; other actions
        // change nothing.
        int key = KeyMap.toAction(code);
        switch (key) {
            case 5:
            case 12:
                repeatMode = false;
                break;
            case 6:
            case 14:
                altLayout = false;
                break;
        }
    }

    public static void handleKeyAction(int slot, int code) {
        int key = KeyMap.toAction(code);
        int bank = bankOf(slot);
        int value = readShortField(slot, bank);
        // Acts only when the low byte of the slot's bank field is 4; actions 5, 14, 6 and 12 all
        // dispatch the same stored value.
        if (readLowByte(slot, bank) == 4) {
            switch (key) {
                case 5:
                case 14:
                    dispatchCode(slot, value);
                    break;
                case 6:
                case 12:
                    dispatchCode(slot, value);
                    break;
            }
        }
    }

    public static boolean handleCommand(int slot, int code) {
        int cmd = KeyMap.toAction(code);
        // Any action other than 18 returns to the menu state, while 18 stops the main loop; both
        // paths report the key as handled.
        if (cmd != 18) {
            popAndPush(GameState.MENU);
            return true;
        } else {
            GameMIDlet.getInstance().stopLoop();
            return true;
        }
    }

    public static boolean handleInput(int slot, int code) {
        // Input is ignored while the slot is disabled or the scene's timer runs, and acts only
        // when canAct is false. Mapped ids 9, 12 and 14 request actions 5, 1 and 2. The method
        // always returns false.
        if (!disabled[slot] && !isTimerRunning(sceneId)) {
            int key = KeyMap.toAction(code);
            if (!canAct[slot]) {
                switch (toInternalId(key)) {
                    case 9:
                        applyAction(slot, 5);
                        break;
                    case 12:
                        applyAction(slot, 1);
                        break;
                    case 14:
                        applyAction(slot, 2);
                        break;
                }
            }
        }
        return false;
    }

    private static void playCue(int id) {
        // Id 1 starts HUD animation 294, and any other id starts 295.
        if (id == 1) {
            id = 294;
        } else {
            id = 295;
        }
        GameHud.startAnimation(id, 0);
    }

    private static void selectNext(int selected) {
        int sc = highlightOf(selected);
        // Moves the cursor back one step without going below 0, for example from 3 to 2; the
        // entity is reset either way.
        if (sc > 0) {
            setCursorPos(selected, sc - 1);
        }
        resetEntity(selected);
    }

    private static void selectPage(int slot, int counter) {
        MenuScreen.setLabel(slot, pageLabelIds[counter]);
        MenuScreen.drawMenuHeader(slot);
        pageIndex = counter;
        clearSlot2(slot);
        // The last page gets anchor 245 and others get 244; for example, with moveQueueMax 5, page
        // 4 gets 245.
        int offset = pageIndex >= moveQueueMax - 1 ? 245 : 244;
        MenuScreen.setAnchor(slot, offset);
        canMoveTo = true;
    }

    public static void scrollHorizontal(int dm, int offset) {
        // The lower limit is scrollRange - maxScroll, and the offset never goes above 0. For
        // example, range 100 and max 300 give a limit of -200, so -190 moved by -20 is clamped to
        // -200.
        int pixels = scrollRange - maxScroll;
        activeCount += offset;
        if (activeCount < pixels) {
            activeCount = pixels;
        }
        if (activeCount > 0) {
            activeCount = 0;
        }
        setCellPair(fieldIndex, readOwner(fieldIndex), activeCount);
        canMoveTo = true;
    }

    private static void scrollVertical(int dm, int pixels) {
        // Same clamp as scrollHorizontal: the offset stays between columnCount - gaugeMax and 0.
        int row = columnCount - gaugeMax;
        cursorPos2 += pixels;
        if (cursorPos2 < row) {
            cursorPos2 = row;
        }
        if (cursorPos2 > 0) {
            cursorPos2 = 0;
        }
        setCellPair(activeRow, readOwner(activeRow), cursorPos2);
        canMoveTo = true;
    }

    public static void setFlag2(int slot, boolean newMode) {
        byte clicked;
        if (newMode) {
            clicked = 1;
        } else {
            clicked = 0;
        }
        // Sends 1 or 0 as action 30 depending on newMode.
        receiveAction(slot, 30, clicked);
    }

    public static int allocateSlot() {
        int slot = loadRecord(25, 14);
        // The comparison is always true, so action 13 is always sent 0 for the loaded slot.
        boolean oldMode = 0 == 0;
        byte clicked;
        if (oldMode) {
            clicked = 0;
        } else {
            clicked = 1;
        }
        receiveAction(slot, 13, clicked);
        return slot;
    }
}
