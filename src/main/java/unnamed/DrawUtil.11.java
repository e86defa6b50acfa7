/*
 * Provides static helpers for a screen layer built on integer element handles whose fields are
 * read and written at fixed byte offsets, with font caching, glyph lookup, per-player timers and
 * effects, key remapping, and a scrolling backdrop. Elements are built with createElement, filled
 * through setByte/setShort/setInt, and linked into trees by addChild, which the show, hide, move
 * and readiness helpers then walk. Text drawing depends on shared static state (textX, textY,
 * textWidth, textFont, lineHeight, currentText) that must be set before drawTextLine runs.
 * Instances of the class are fonts kept in fontCache and indexed by font id.
 */
package unnamed;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Each instance is one loaded font; the static members are shared by every caller and are not
 * synchronized.
 */
public class DrawUtil implements Enumeration
{
	private static final char[][] charTables;
	private static final int[][] valueTables;
	private static final char[] charset;
	private static final int[][] segments;
	private static final byte[] byteData;
	private static final int[][] keyRemap;
	private static final int[][] allowedLists;
	private static final byte[] slotParams;
	private static final byte[] statData;
	private static final int[][] layoutData;
	private static final int[] defaultOptions;
	private static final int[] baseValues;
	private static final int[] offsets;
	private static final int[] preloadFontIds;
	public static final String[] texts;
	public static final int[] thresholds;
	public static final int[] limits;
	public static final int[] steps;
	public static final int configValue;
	public static final int configLimit;
	/**
	 * Loaded fonts indexed by font id; a null slot means not loaded yet, which loadFont checks
	 * before reading.
	 */
	private static DrawUtil[] fontCache;
	private static byte[][] preloadedFontData;
	private static int[] currentY;
	private static boolean[] activeFlags;
	private static boolean resourcesReady;
	private static DrawUtil[] fontPair;
	private static StringBuffer[] lineBuffers;
	private static int[][] partFonts;
	private static int[] currentX;
	private static boolean demoMode;
	private static Vector pendingItems;
	private static int[] stateFlags;
	private static int[][] cellGrid;
	private static byte[][] entryData;
	private static boolean paused;
	private static String currentText;
	private static short[] shortData;
	private static int[][] partOffsets;
	private static RecordStore recordStore;
	private static int[] targetValues;
	private static int tickCount;
	private static boolean[] confirmed;
	private static int selectedIndex;
	private static boolean[] started;
	private static int[][] slotRanges;
	private static boolean[] timerRunning;
	private static boolean visible;
	/**
	 * Per-player ring buffers of the last three events, filled by recordHistory and reset by
	 * startTimer.
	 */
	private static int[][] historyY;
	private static int[][] historyTime;
	private static int[][] historyValue;
	private static long[] crcTable;
	private static int[][] historyX;
	private static int[] queueIds;
	private static boolean redraw;
	private static int[][] historyType;
	private static boolean remapKeys;
	private static int[] itemValues;
	private static boolean enabled;
	private static int[] xValues;
	private static int[] accumulators;
	private static int[] auxValues;
	private static boolean loaded;
	private static int errorState;
	private static int gameMode;
	private static int titleElement;
	private static int anchorOffset;
	private static int lastKey;
	private static int animFrame;
	private static int scrollCount;
	private static int scrollIndex;
	private static int[] markers;
	private static int animTimer;
	private static int[] slotOwners;
	private static int menuState;
	private static int[] itemCounts;
	private static int[] scrollerParticles;
	private static int[] widths;
	private static int pressTime;
	private static int[] historyCount;
	private static int holdTime;
	private static int[] lastEventTime;
	private static int frameCount;
	private static int[] historyStart;
	private static int[] playerStates;
	private static int level;
	private static int round;
	private static int[] timerValues;
	private static int titleTextId;
	private static int selectedOption;
	private static int scrollerY;
	private static int[] maxValues;
	private static int scrollerStart;
	private static int scrollerWidth;
	private static int[] itemIds;
	private static int[] timerStart;
	private static int[] slotElements;
	private static int[] channelValues;
	private static int channel;
	private static int[] modes;
	private static int cursorRow;
	private static int[] overrideMax;
	private static int[] poseFrames;
	private static int columns;
	private static int scrollerHeight;
	private static int delay;
	private static int dropCount;
	private static int direction;
	private static int scrollerX;
	private static int depth;
	private static int dropRate;
	private static int borderSize;
	private static int textX;
	private static int itemIndex;
	private static int itemLimit;
	private static int menuDepth;
	private static int frameMode;
	private static int textY;
	private static int rotation;
	private static int fadeStep;
	private static int textFont;
	private static int lineHeight;
	private static int gap;
	private static int textWidth;
	private static int gridCols;
	public static StringBuffer[] textBuffers;
	public static String[] textCache;
	public static boolean[] facingLeft;
	public static boolean[] toggles;
	public static int[][] layouts;
	public static int statusFlags;
	public static int modifierValue;
	public static int[] characterIds;
	public static int[] restrictions;
	public static int visibleCount;
	public static int screenWidth;
	public static int keyFlags;
	private byte[] imageData;
	/**
	 * Sorted, non-overlapping character ranges that glyphIndex searches; entry i covers
	 * rangeStarts[i] up to rangeStarts[i] + rangeLengths[i] - 1.
	 */
	private char[] rangeStarts;
	private int[] rangeGlyphBase;
	private int[] rangeLengths;
	private int rangeCount;

	/**
	 * The element kind depends on the flag (27 when checked, 28 when not), and byte 19 stores the
	 * state as 1 or 0.
	 */
	public static int createSwitch(boolean checked) {
		int state = 0;
		int element;
		if (!checked) {
			element = createElement(28, 24);
		} else {
			state = 1;
			element = createElement(27, 24);
		}
		setByte(element, 19, (byte) state);
		return element;
	}

	public static int createImageElement(int image, int frame, int width, int height) {
		// A negative width or height falls back to the image's own size.
		if (width < 0) {
			width = imageWidth(image);
		}
		if (height < 0) {
			height = imageHeight(image);
		}
		int element = createElement(3, 14);
		if (element != 0) {
			int assigned;
			// Returns 0, the no-element value, when creation fails or the image can't be assigned.
			if (assignImage(element, image, frame)) {
				resize(element, width, height);
				assigned = 1;
			} else {
				assigned = 0;
			}
			if (assigned != 0) {
				return element;
			}
		}
		return 0;
	}

	/**
	 * Returns 0 for an element with no children.
	 */
	public static int maxChildHeight(int element) {
		int max = 0;
		int count = getChildCount(element);
		for (int index = 0; index < count; index++) {
			int height = outerHeight(getChild(element, index));
			if (max < height) {
				max = height;
			}
		}
		return max;
	}

	/**
	 * Children are hidden before the element itself, only those that are currently visible.
	 */
	public static void hideTree(int element) {
		int count = getChildCount(element);
		for (int index = 0; index < count; index++) {
			int child = getChild(element, index);
			if (isVisible(child)) {
				hide(child);
			}
		}
		hideSelf(element);
	}

	/**
	 * Every visible child is moved to the same point, the parent's position plus the offset, not
	 * shifted by its own offset.
	 */
	public static void moveChildren(int element, int dx, int dy) {
		int count = getChildCount(element);
		int x = getX(element);
		int y = getY(element);
		for (int index = 0; index < count; index++) {
			int child = getChild(element, index);
			if (isVisible(child)) {
				moveTo(child, x + dx, y + dy);
			}
		}
	}

	/**
	 * Grows the parent to at least the child's outer width and height, then appends the child id;
	 * the parent's size never shrinks. Always returns true, and no capacity check is made before
	 * writing.
	 */
	public static boolean addChild(int parent, int child) {
		int width = getShort(parent, 5);
		int height = getContentHeight(parent);
		if (width < outerWidth(child)) {
			width = outerWidth(child);
		}
		if (height < outerHeight(child)) {
			height = outerHeight(child);
		}
		setSize(parent, width, height);
		int count = getChildCount(parent);
		// child ids are stored as ints after an 11 byte header
		setInt(parent, count * 4 + 11, child);
		setChildCount(parent, count + 1);
		// Keeps visibility consistent: a child added to a shown parent is shown as well.
		if (isVisible(parent) && !isVisible(child)) {
			show(child);
		}
		return true;
	}

	/**
	 * Returns false when the key was used and true when it wasn't. Selection wraps around: with 4
	 * options, moving back from 0 gives 3, and moving forward from 3 gives 0.
	 */
	public static boolean handleSpinnerKey(int element, int key) {
		int spinner = getElement(element, getByte(element, 5));
		int selection = getSelection(spinner);
		int count = getOptionCount(spinner);
		switch (InputMap.actionFor(key)) {
			case 3:
			case 10:
				if (selection > 0) {
					setSelection(spinner, selection - 1);
					return false;
				}
				setSelection(spinner, count - 1);
				return false;
			case 4:
			case 16:
				if (selection < count - 1) {
					setSelection(spinner, selection + 1);
					return false;
				}
				setSelection(spinner, 0);
				return false;
			default:
				return true;
		}
	}

	/**
	 * Relies on the shared text state set beforehand; the line's top is textY + yOffset + line *
	 * lineHeight.
	 */
	public static void drawTextLine(int element, int line, int start, int length, int x, int yOffset) {
		byte alignment = getByte(element, 17);
		int width = textWidth;
		int left = textX;
		int top = textY + yOffset;
		int font = textFont;
		int height = lineHeight;
		int lineTop = height * line + top;
		int lineBottom = height + lineTop;
		String text = currentText;
		Graphics graphics = GameCanvas.getInstance().getGraphics();
		// Lines fully outside the current clip are skipped without measuring or drawing.
		if (lineBottom > graphics.getClipY() && lineTop < graphics.getClipY() + graphics.getClipHeight()) {
			int lineWidth = textWidthOf(font, text, start, length);
			int drawX;
			switch (alignment) {
				case 0:
					drawX = x + left;
					break;
				case 1:
					drawX = x + left + width - lineWidth;
					break;
				default:
					drawX = x + left + width / 2 - lineWidth / 2;
					break;
			}
			drawString(font, text, start, length, drawX, lineTop);
		}
	}

	/**
	 * Builds two fonts and four slot elements whose two parameter bytes come from consecutive
	 * pairs in slotParams; always returns true.
	 */
	public static boolean initSlots() {
		try {
			int slot = 0;
			fontPair[1] = createFont(1, 0);
			fontPair[0] = createFont(3, 2);
			for (; slot < 4; slot++) {
				int[] elements = slotElements;
				byte first = slotParams[slot * 2];
				byte second = slotParams[slot * 2 + 1];
				int element = createElement(8, 2);
				setByte(element, 0, first);
				setByte(element, 1, second);
				if (1 == 0) {
					element = 0;
				}
				elements[slot] = element;
			}
		} catch (NegativeArraySizeException ex) {
			ex.printStackTrace();
		}
		return true;
	}

	/**
	 * Entries hold 13-byte blocks starting at offset 5, one per kind. values must hold at least
	 * three items, and the return value is how many were filled.
	 */
	public static int getEntryValues(int entry, int kind, int[] values) {
		switch (kind) {
			case 2:
			case 3:
				// Kind 2 reads offset 5 and kind 3 reads offset 18; either way the single byte is
				// written to both values[0] and values[1].
				values[0] = values[1] = entryData[entry][(kind - 2 + 0) * 13 + 5];
				return 2;
			case 10:
				values[0] = 9;
				return 1;
			default:
				{
					int offset = kind * 13 + 5;
					int count = 0;
					// Reads up to three bytes and stops early at a -1 terminator, so a block
					// starting with -1 yields 0.
					while (count != 3) {
						byte value = entryData[entry][offset];
						if (value == -1) {
							return count;
						}
						values[count] = value;
						count++;
						offset++;
					}
					return 3;
				}
		}
	}

	/**
	 * Actions 3 to 7 have fixed codes; other actions go through keyRemap pairs of [action, code]
	 * only when remapKeys is set, and otherwise come back unchanged.
	 */
	private static int toKeyCode(int action) {
		switch (action) {
			case 3:
				return 10;
			case 4:
				return 16;
			case 5:
				return 12;
			case 6:
				return 14;
			case 7:
				return 13;
			default:
				if (remapKeys) {
					for (int i = 0; i < keyRemap.length; i++) {
						if (keyRemap[i][0] == action) {
							return keyRemap[i][1];
						}
					}
				}
				return action;
		}
	}

	/**
	 * The reverse lookup uses only the keyRemap table, so fixed codes such as 10 or 16 come back
	 * as they are.
	 */
	public static int fromKeyCode(int code) {
		if (remapKeys) {
			for (int i = 0; i < keyRemap.length; i++) {
				if (keyRemap[i][1] == code) {
					return keyRemap[i][0];
				}
			}
		}
		return code;
	}

	/**
	 * Sums the second column of segments for indices 0 through last, inclusive.
	 */
	public static int sumUpTo(int last) {
		int sum = 0;
		for (int i = 0; i <= last; i++) {
			sum += segments[i][1];
		}
		return sum;
	}

	/**
	 * Excludes index from, so for from < to the result equals sumUpTo(to) - sumUpTo(from); it is 0
	 * when to <= from.
	 */
	public static int sumBetween(int from, int to) {
		int sum = 0;
		for (int i = from + 1; i <= to; i++) {
			sum += segments[i][1];
		}
		return sum;
	}

	private static void clearSlotRange(int slot) {
		int first = slotRanges[slot][0];
		int length = slotRanges[slot][1];
		// The range is marked empty with -1 before its owned cells are released, and a range that
		// is already empty frees nothing.
		slotRanges[slot][0] = -1;
		slotRanges[slot][1] = -1;
		if (first >= 0 && length > 0) {
			for (int i = first; i < first + length; i++) {
				slotOwners[i] = -1;
			}
		}
	}

	/**
	 * The element is shown before its children, the reverse of hideTree's order.
	 */
	public static void showTree(int element) {
		showSelf(element);
		int count = getChildCount(element);
		for (int index = 0; index < count; index++) {
			show(getChild(element, index));
		}
	}

	/**
	 * A non-container is never ready, while a container with no children is.
	 */
	public static boolean isTreeReady(int element) {
		if (isContainer(element)) {
			int count = getChildCount(element);
			for (int index = 0; index < count; index++) {
				if (!isReady(getChild(element, index))) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public static boolean isAllowed(int player, int value) {
		// A restriction of 0 means any value is allowed.
		if (restrictions[player] != 0) {
			// allowed values start at index 4 and end with -1
			for (int i = 4; allowedLists[restrictions[player]][i] != -1; i++) {
				if (allowedLists[restrictions[player]][i] == value) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Modes 2 and 3 are applied as base modes 0 and 1, the requested mode is kept in modes and the
	 * player refreshed, and 3 is returned; every other mode is applied directly and returns 5.
	 */
	private static int applyMode(int player, int mode) {
		if (mode != 2 && mode != 3) {
			setMode(player, mode);
			return 5;
		}
		int baseMode;
		if (mode != 2) {
			baseMode = 1;
		} else {
			baseMode = 0;
		}
		setMode(player, baseMode);
		modes[player] = mode;
		refresh(player);
		return 3;
	}

	/**
	 * Each call flips the player's toggle and clears its confirmation, so two calls in a row
	 * restore the toggle.
	 */
	public static void setTarget(int index, int value) {
		targetValues[index] = value;
		confirmed[index] = false;
		boolean[] flags = toggles;
		boolean toggled;
		if (!toggles[index]) {
			toggled = true;
		} else {
			toggled = false;
		}
		flags[index] = toggled;
	}

	public static void resetTimer(int player) {
		int[] maxima = maxValues;
		int max;
		// A positive override wins over the default maximum.
		if (overrideMax[player] > 0) {
			max = overrideMax[player];
		} else {
			max = defaultMax(player);
		}
		maxima[player] = max;
		timerValues[player] = 0;
		timerRunning[player] = false;
	}

	public static void startTimer(int player) {
		// Starts only a stopped timer that has time left; starting also clears the event history
		// and stamps the last event time.
		if (!timerRunning[player] && timerValues[player] > 0) {
			SoundManager.play(7, false);
			timerRunning[player] = true;
			timerStart[player] = currentTime();
			started[player] = true;
			historyStart[player] = 0;
			historyCount[player] = 0;
			lastEventTime[player] = currentTime();
			if (!demoMode) {
				int side;
				// Player 1 signals side 1, and every other player signals side 2; no signal is
				// sent in demo mode.
				if (player != 1) {
					side = 2;
				} else {
					side = 1;
				}
				Feedback.signal(109, side);
			}
		}
	}

	public static int remainingTime(int player) {
		if (timerRunning[player]) {
			// The rate is divided by 10 before multiplying, so the fractional part is dropped.
			// With drainRate 10, timerValues 60 and 5000 ms elapsed, this gives 60 - 1 * 5000 /
			// 1000 = 55, and the result is clamped at 0.
			int remaining = timerValues[player] - drainRate(player) / 10 * (currentTime() - timerStart[player]) / 1000;
			if (remaining <= 0) {
				return 0;
			}
			return remaining;
		}
		return timerValues[player];
	}

	// angles are fixed point with 360 degrees = 368640, normalized to [-184320, 184320]
	public static int normalizeAngle(int angle) {
		// Worked example: 200000 stays 200000 after the remainder, is above 184320, and becomes
		// 200000 - 368640 = -168640.
		int wrapped = angle % 368640;
		if (wrapped >= -184320) {
			if (wrapped <= 184320) {
				return wrapped;
			}
			return wrapped - 368640;
		}
		return wrapped + 368640;
	}

	private static void playSelectSound(int player) {
		switch (characterIds[player]) {
			case 4:
				SoundManager.play(4, false);
				return;
			default:
				SoundManager.play(3, false);
				return;
		}
	}

	/**
	 * A locked option stores -1 instead of its default.
	 */
	private static void updateSelectedOption(int option) {
		int selection;
		if (!isLocked(option)) {
			selection = defaultOptions[option];
		} else {
			selection = -1;
		}
		selectedOption = selection;
	}

	/**
	 * Replaces any existing buffers and cache, so text stored earlier is dropped.
	 */
	public static void initTextBuffers() {
		textBuffers = new StringBuffer[26];
		for (int i = 0; i != 26; i++) {
			textBuffers[i] = new StringBuffer();
		}
		textCache = new String[375];
	}

	public static boolean preloadFonts() {
		for (int i = 0; i != 5; i++) {
			// Each preloaded font keeps its own copy of the raw data and starts on palette 1; font
			// 7 is loaded afterwards on palette 0.
			byte[][] data = readFontData(preloadFontIds[i], null);
			preloadedFontData[i] = new byte[data[0].length];
			System.arraycopy(data[0], 0, preloadedFontData[i], 0, data[0].length);
			int fontId = preloadFontIds[i];
			fontCache[fontId] = new DrawUtil(data[0], data[0].length, 1 & 0xff, data[1], false, true);
		}
		loadFont(7, 0);
		return true;
	}

	/**
	 * A font that is already cached is kept as it is, whatever palette is passed. Returns false
	 * only when the font data can't be read.
	 */
	public static boolean loadFont(int fontId, int palette) {
		if (fontCache[fontId] == null) {
			// Only the low 8 bits of the palette are used.
			int paletteIndex = palette & 0xff;
			byte[][] data = readFontData(fontId, null);
			if (data == null) {
				return false;
			}
			fontCache[fontId] = new DrawUtil(data[0], data[0].length, paletteIndex, data[1], false, true);
			// The local references are dropped before System.gc so the raw buffers can be freed
			// right after the font is built.
			data[0] = null;
			data[1] = null;
			data = null;
			System.gc();
		}
		return true;
	}

	/**
	 * Does nothing for a font that isn't loaded.
	 */
	public static void setFontPalette(int fontId, int palette) {
		DrawUtil font = fontCache[fontId];
		if (font != null) {
			font.selectPalette(palette);
		}
	}

	/**
	 * The int at offset 22 holds a deadline; the element counts as expired only once uptime has
	 * passed it.
	 */
	private static boolean isExpired(int element) {
		if (getInt(element, 22) >= uptime()) {
			return false;
		}
		return true;
	}

	/**
	 * Only state 3 counts as finished.
	 */
	public static boolean isFinished(int player) {
		if (playerStates[player] != 3) {
			return false;
		}
		return true;
	}

	private static boolean isMirrored(int element) {
		if ((getByte(element, 16) & 1) == 0) {
			return false;
		}
		return true;
	}

	public static boolean hasModifierKey() {
		// True when either modifier bit (0x400 or 0x800) is set.
		if ((keyFlags & 0x400) == 0 && (keyFlags & 0x800) == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Reads the modifier when either bit is set, and returns 0 otherwise.
	 */
	public static int activeModifier() {
		if ((keyFlags & 0x400) == 0) {
			if ((keyFlags & 0x800) != 0) {
				return readModifier();
			}
			return 0;
		}
		return readModifier();
	}

	private static void updateStatusFlags() {
		// Bit 0 of statusFlags is set for game modes 3 and 4 and cleared for all others, leaving
		// the other bits untouched.
		switch (gameMode) {
			case 3:
			case 4:
				statusFlags |= 1;
				return;
			default:
				statusFlags &= ~1;
				return;
		}
	}

	public static void layoutTitle() {
		// Falls back to text 104 when no title text is set, then centres the element at y = 8.
		// With screenWidth 240 and a width of 100, x is 70.
		if (titleTextId >= 0) {
			setText(titleElement, titleTextId);
		} else {
			setText(titleElement, 104);
		}
		setPosition(titleElement, screenWidth / 2 - outerWidth(titleElement) / 2, 8);
	}

	public static void drawCharacter(int player, Graphics graphics, boolean highlighted, int paletteMode, int pose, int x, int y, int anchor) {
		// both players using the same character: use the alternative palette
		if (paletteMode == 0 && !highlighted && characterIds[1 - player] == characterIds[player]) {
			paletteMode = 2;
		}
		int character = characterIds[player];
		int[] fonts = partFonts[player];
		int[] shifts = partOffsets[player];
		int frame = poseFrames[player];
		// A part whose palette comes back as -1 keeps the palette it already has.
		for (int part = 0; part != fonts.length; part++) {
			int palette = paletteFor(character, part, paletteMode);
			if (palette != -1) {
				setFontPalette(fonts[part], palette);
			}
		}
		drawParts(pose, graphics, highlighted, shifts, fonts, x, y, anchor, frame);
	}

	public static void drawScrollArrows(Graphics graphics, int x, int y) {
		boolean[] arrows = new boolean[2];
		boolean secondVisible;
		// The second arrow shows when scrollIndex or scrollCount is non-zero.
		if (scrollIndex == 0 && (scrollIndex != 0 || scrollCount == 0)) {
			secondVisible = false;
		} else {
			secondVisible = true;
		}
		arrows[1] = secondVisible;
		boolean firstVisible;
		// The first arrow shows when scrollIndex is non-zero or scrollCount is neither 0 nor 1.
		if (scrollIndex == 0 && (scrollIndex != 0 || scrollCount == 0 || scrollCount == 1)) {
			firstVisible = false;
		} else {
			firstVisible = true;
		}
		arrows[0] = firstVisible;
		drawArrows(graphics, x, y, arrows);
	}

	public static void drawIcon(Graphics graphics, int fontId, int flags, int x, int y) {
		// Bit 0 of flags picks palette 1 over palette 0; a fontId of -1 means font 7 with no
		// palette change.
		if (fontId != -1) {
			if ((flags & 1) == 0) {
				setFontPalette(fontId, 0);
			} else {
				setFontPalette(fontId, 1);
			}
		} else {
			fontId = 7;
		}
		// The font id goes into the upper 16 bits, and the lower 16 bits, left at zero, select the
		// frame.
		int icon = fontId << 16;
		drawImage(graphics, icon, x, y, 0);
		drawIconLabel(graphics, imageWidth(icon), flags, x, y);
	}

	// binary search over the character ranges of this font
	private int glyphIndex(char ch) {
		// Returns 0 for a character outside every range. For example, with one range starting at
		// 'A' of length 26 and glyph base 10, 'C' maps to 12.
		int high = rangeCount - 1;
		int low = 0;
		while (low <= high) {
			int mid = high + low >> 1;
			if (ch >= rangeStarts[mid]) {
				if (ch >= rangeStarts[mid] + rangeLengths[mid]) {
					low = mid + 1;
					continue;
				}
				return rangeGlyphBase[mid] + ch - rangeStarts[mid];
			}
			high = mid - 1;
		}
		return 0;
	}

	/**
	 * Follows the table-driven reflected CRC-32 pattern: it starts from all ones, folds in one
	 * byte per step with the byte masked to 0 to 255, and inverts the result.
	 */
	private static int crc32(byte[] data, int offset, int length) {
		int crc = -1;
		for (int i = offset; i < offset + length; i++) {
			crc = (int) (crcTable[(crc ^ data[i]) & 0xff] ^ crc >>> 8);
		}
		return ~crc;
	}

	private static boolean spawnEffect(int player, int kind) {
		// Returns false when the player has no anchor (0), and true otherwise, even for kinds that
		// spawn nothing.
		int anchor = findAnchor(player, 0);
		if (anchor != 0) {
			int x = anchorX(player, anchor);
			int y = anchorY(player, anchor);
			int effect = 1 + player;
			// Anchor x is mirrored for a player facing left.
			if (facingLeft[player]) {
				x = -x;
			}
			switch (kind) {
				case 0:
					{
						Effects.spawn(effect, 1, x, y);
						return true;
					}
				case 1:
					{
						Effects.spawn(effect, 2, x, y);
						break;
					}
				case 2:
					{
						SoundManager.play(5, false);
						Effects.spawn(effect, 8, x, y);
						return true;
					}
				default:
					break;
			}
			return true;
		}
		return false;
	}

	private static void updateEffect(int player) {
		// Runs only while bit value 4 of the player's state flags is set; with no anchor, the
		// effect is placed at 0, 0.
		if ((stateFlags[player] & 4) != 0) {
			int y = 0;
			Effects.clear(0 + player, 0);
			int anchor = findAnchor(player, 1);
			int x = 0;
			if (anchor != 0) {
				x = anchorX(player, anchor);
				y = anchorY(player, anchor);
				if (facingLeft[player]) {
					x = -x;
				}
			}
			Effects.place(0 + player, x, y);
			if (hasFlag(player, 3)) {
				Feedback.pulse(10, 10, 400);
			}
		}
	}

	// keeps the last three events per player in a ring buffer
	private static void recordHistory(int player, int type, int value) {
		// When the buffer is full, the oldest slot is overwritten and historyStart moves on. For
		// example, with start 0 and count 3, slot 0 is reused and start becomes 1. historyStart is
		// not wrapped, so readers must take (start + i) % 3.
		int slot = (historyStart[player] + historyCount[player]) % 3;
		if (historyCount[player] != 3) {
			historyCount[player]++;
		} else {
			historyStart[player]++;
		}
		int x = currentX[player];
		int y = currentY[player];
		historyX[player][slot] = x;
		historyY[player][slot] = y;
		historyType[player][slot] = type;
		historyValue[player][slot] = value;
		historyTime[player][slot] = currentTime();
	}

	/**
	 * Records are 26 bytes apart, and the five stats sit at offsets 1, 6, 11, 16 and 21 within
	 * each one.
	 */
	private static void readStats(int index, int[] stats) {
		for (int i = 0; i != 5; i++) {
			stats[i] = statData[index * 26 + 1 + i * 5];
		}
	}

	public static void setScroller(int x, int y, int width, int height) {
		scrollerX = x;
		scrollerY = y;
		scrollerWidth = width;
		scrollerHeight = height;
		// Scrolling is measured from this moment, and every particle is re-seeded across the new
		// area.
		scrollerStart = uptime();
		for (int i = 0; i < scrollerParticles.length; i++) {
			resetParticle(i, x, width);
		}
	}

	public static void drawScroller(Graphics graphics) {
		int tileWidth = imageWidth(1376263);
		// Scrolls at 20 pixels per second, with particles moving twice as fast. After 2500 ms with
		// a 32-pixel tile, distance is 50, the tile shift is 18 and the particle shift is 100.
		int distance = Math.abs((uptime() - scrollerStart) * 20 / 1000);
		int particleShift = distance * 2;
		int tileShift = distance % tileWidth;
		// Only the tiled background is clipped to the scroller; the clip is restored before
		// particles and edge strips are drawn.
		GameCanvas.saveClip(graphics);
		GameCanvas.clipRect(graphics, scrollerX, scrollerY, scrollerWidth, scrollerHeight);
		fillImage(graphics, 1376263, scrollerX - tileShift, scrollerY, scrollerWidth + tileShift, scrollerHeight);
		GameCanvas.restoreClip(graphics);
		int particleWidth = Effects.width(4);
		for (int i = 0; i < scrollerParticles.length; i++) {
			Effects.draw(scrollerParticles[i], graphics, -particleShift, scrollerY, 0);
			// A particle that has moved more than its own width past the left edge is re-seeded
			// just beyond the right edge.
			if (Effects.getX(scrollerParticles[i]) - particleShift < -particleWidth) {
				resetParticle(i, scrollerX + scrollerWidth + particleWidth, scrollerWidth);
			}
		}
		fillImage(graphics, 1376265, scrollerX, scrollerY, scrollerWidth, -1);
		fillImage(graphics, 1376264, scrollerX, scrollerY + scrollerHeight - imageHeight(1376264), scrollerWidth, -1);
	}

	/**
	 * Reads the same field as getContentWidth, and addChild grows it.
	 */
	public static int getWidth(int element) {
		return getShort(element, 5);
	}

	public static int getContentWidth(int element) {
		return getShort(element, 5);
	}

	public static int getY(int element) {
		return getShort(element, 3);
	}

	public static int getX(int element) {
		return getShort(element, 1);
	}

	public static int getStyle(int element) {
		return getShort(element, 8);
	}

	public static int getStyleBits(int element) {
		return getShort(element, 8);
	}

	public static int getHeight(int element) {
		return getShort(element, 7);
	}

	public static int getContentHeight(int element) {
		return getShort(element, 7);
	}

	public static int getAction(int element) {
		return getShort(element, 27);
	}

	public static int getBackground(int element) {
		return getShort(element, 12);
	}

	public static int getTextId(int element) {
		return getShort(element, 9);
	}

	public static int getForeground(int element) {
		return getShort(element, 13);
	}

	public static int getBorder(int element) {
		return getShort(element, 15);
	}

	public static int getImageId(int element) {
		return getShort(element, 31);
	}

	public static int getFont(int element) {
		return getShort(element, 10);
	}

	public static int getOptionCount(int element) {
		return getByte(element, 10);
	}

	/**
	 * Shares byte 10 with getOptionCount; addChild keeps child ids as 4-byte ints from offset 11.
	 */
	public static int getChildCount(int element) {
		return getByte(element, 10);
	}

	public static int getFocus(int element) {
		return getByte(element, 12);
	}

	private static int getFocusIndex(int element) {
		return getByte(element, 12);
	}
}
