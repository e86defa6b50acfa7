/*
 * Keeps most game state in static fields and works on entities stored inside one shared byte
 * array, `memory`, addressed by int handles. A handle keeps a byte address in its low 17 bits and
 * a 6-bit tag above it; fields are read and written little-endian at fixed offsets through
 * readInt, write32, readShort, writeShort and readByte. Angles are fixed-point whole degrees
 * shifted left by 10, and cosine values are in units of 1/1024, which drives the two-arm model in
 * updateRotation. startGame allocates the root entry and builds the shared state (dataBytes,
 * queue, random, menuIndex) that the other methods rely on, so it must succeed before they are
 * used.
 */
package unnamed;

import com.alvazo.project.GameMIDlet;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Instances carry a byte buffer, a count and a tag used by putInt, byteFor and decrementCount; all
 * other behaviour is static and acts on the shared class fields.
 */
public class Engine implements Enumeration {
	private static final char[][] charTable;
	private static final char[] charList;
	private static final int[][] tierTable;
	private static final byte[] byteTable;
	/**
	 * Indexed by whole degrees 0 to 90 in cos, so it needs at least 91 entries.
	 */
	private static final short[] cosTable;
	private static final int[][] gridTable;
	private static final byte[] flagBytes;
	private static final int[][] columnTable;
	private static final int[][] scoreTable;
	private static final int[] animTimes;
	private static final int[] bandTable;
	public static final String[] labels;
	public static final int[] pieceCounts;
	public static final int[] barHeights;
	public static final int[] keyCodes;
	public static final int[] cellQueue;
	/**
	 * Four shorts per frame, with the width at index 2 and the height at index 3 of each group.
	 */
	private static short[] frameData;
	private static int[] entryStarts;
	private static RecordStore recordStore;
	private static Engine[] instances;
	private static Engine current;
	private static StringBuffer[] textBuffers;
	private static Engine[] pool;
	private static Engine spare;
	/**
	 * Start of each entry's bytes within dataBytes, used by the entry readers and scaleEntry.
	 */
	private static int[] entryOffsets;
	private static RecordStore optionsStore;
	private static short[][] blockOffsets;
	/**
	 * One running total per slot, indexed by currentSlot.
	 */
	private static long[] totals;
	private static DataInputStream[] streams;
	private static Vector queue;
	private static int[] scratchValues;
	private static int[][] slotPresets;
	private static String[] resourceNames;
	private static Engine nextGame;
	private static String currentText;
	private static short[] frameStarts;
	private static int[][] palettePresets;
	private static RecordStore secondaryStore;
	private static int[] entryShifts;
	private static boolean isOpen;
	private static int[] segmentStarts;
	private static int baseIndex;
	private static int activeIndex;
	private static int[][] cellGrid;
	private static boolean[] available;
	private static boolean pending;
	private static int[] levels;
	private static int[][] layerTable;
	private static boolean mapOpen;
	private static Engine secondary;
	private static int[] localY;
	private static boolean dirty;
	private static int[] outcomes;
	private static boolean visible;
	private static int multiplier;
	private static boolean ready;
	private static int alignStart;
	private static int[] slots;
	private static boolean started;
	private static int prevScreen;
	private static int[] segmentBounds;
	private static boolean enabled;
	private static int[] xPositions;
	private static int level;
	private static int tally;
	private static int[] markers;
	private static boolean enabledFlag;
	private static int historyLength;
	private static int[] entryTable;
	private static boolean locked;
	private static int[] attackDelays;
	private static int mode;
	private static boolean gameOver;
	private static int selectedIndex;
	private static boolean showBorders;
	/**
	 * The two arm angles, in degrees shifted left by 10.
	 */
	private static int[] angles;
	private static int[] hitPoints;
	private static int menuIndex;
	private static int[] ratePresets;
	private static int threshold;
	private static int[] spans;
	private static int limit;
	private static int[] modeSequence;
	private static int rate;
	private static boolean adjusting;
	private static int rootEntry;
	private static int[] thresholdPresets;
	private static int tilt;
	private static int rowIndex;
	private static int[] palette;
	private static int cursorPos;
	private static int frameIndex;
	private static int[] pointX;
	private static int columnIndex;
	private static int scrollY;
	private static int zoom;
	private static int bonus;
	private static int[] effects;
	private static int focusY;
	private static int[] pointY;
	private static int[] backups;
	private static int targetHandle;
	private static int[] angleDeltas;
	private static int stepCount;
	private static int targetSlot;
	private static int[] ranks;
	private static int tick;
	private static int focusHandle;
	private static int[] widths;
	private static int baseY;
	private static int[] activeOffsets;
	private static int[] fontIds;
	private static int[] history;
	private static int focusStyle;
	private static int[] limitPresets;
	private static int[] links;
	private static int accumulated;
	private static int[] records;
	private static int timerValue;
	private static int[] localX;
	/**
	 * Per-arm inputs that updateRotation consumes and then zeroes on each pass.
	 */
	private static int[] pushes;
	private static int playerHandle;
	private static int extraAmount;
	private static int depth;
	private static int lastAlignTime;
	private static int prevMode;
	private static int focusX;
	private static int elapsed;
	private static int delay;
	/**
	 * Starts at 2, the same value enterPlayerPhase sets.
	 */
	private static int phase = 2;
	private static int countdown;
	private static int extra;
	private static int fade;
	private static int playerSlot;
	private static int pendingAmount;
	private static int gap;
	private static int duration;
	private static int pendingHandle;
	public static int selection;
	public static int total;
	public static int heightOffset;
	public static StringBuffer[] lines;
	public static byte[] dataBytes;
	public static boolean[] active;
	/**
	 * Entity heap; every handle-based accessor masks the handle to 17 bits before indexing it.
	 */
	public static byte[] memory;
	public static int[][] matrices;
	public static Random random;
	public static int mapFlags;
	public static int currentSlot;
	public static int centerY;
	public static int[] packedValues;
	/**
	 * Counts write32 calls only; writeByte and writeShort do not change it.
	 */
	public static int writeCount;
	public static int activeScreen;
	public static int[] slotStates;
	public static int centerX;
	public static int radius;
	public static int holdDelay;
	public static int version;
	public static int heading;
	private byte[] data;
	private int count;
	private int[] values;
	private byte[] buffer;
	public int tag;

	/**
	 * Little-endian unsigned 16-bit read; bytes 0x34 then 0x12 give 0x1234.
	 */
	public static int readUShort(int offset) {
		return dataBytes[offset + 0] & 0xFF | (dataBytes[offset + 1] & 0xFF) << 8;
	}

	/**
	 * Big-endian, the opposite byte order from readInt, and it needs four readable bytes from pos.
	 */
	private static int DataByte(byte[] data, int pos) {
		return ((data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16
				| (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff);
	}

	/**
	 * Column 10 always returns 329 without touching scoreTable, so rows need no entry for it.
	 */
	public static int getTableValue(int row, int column) {
		if(column == 10)
			return 329;
		return scoreTable[row][column];
	}

	public static int getBlockOffset(int row, int column) {
		return blockOffsets[row][column];
	}

	public static int getOutcome() {
		return outcomes[0];
	}

	public static int getOutcomeCurrent() {
		return outcomes[currentSlot];
	}

	/**
	 * Loads the named resource from the class path through Integer's class and stores the stream
	 * at the same index; resourceNames[offset] must already be set.
	 */
	private static void openResourceStream(int offset) {
		streams[offset] = new DataInputStream(new Integer(0).getClass()
				.getResourceAsStream(resourceNames[offset]));
	}

	/**
	 * Clears the slot, the target at offset 22, the range, the value and the count, in that order.
	 */
	private static void resetEntity(int index) {
		removeSlot(index, -1);
		resetTarget(index);
		setRange(index, -1);
		setValue(index, 0);
		setCount(index, 0);
	}

	public static void sendEntityState(int entity) {
		sendMessage(1, entity, scaleAmount(amountOf(entity)), statusOf(entity), stateOf(entity), flagsOf(entity));
	}

	public static void sendShortFor(int entity) {
		sendShortMessage(1, entity);
	}

	public static void sendNoticeFor(int entity) {
		sendNotice(1, entity);
	}

	public static void showOption(int option) {
		ScreenManager.show(3 + option);
	}

	/**
	 * The cursor is placed just past the last character of the entity's source text before the
	 * entity is reset.
	 */
	private static void moveCursorToEnd(int entity) {
		setCursor(entity, sourceText(entity).length());
		resetEntity(entity);
	}

	public static void clearBasicFlags(int entity) {
		clearFlag(entity, 1);
		clearFlag(entity, 2);
		clearFlag(entity, 5);
	}

	/**
	 * The long total is reduced in the current slot, and onTotalsChanged runs after every change.
	 */
	public static void subtractFromTotal(int amount) {
		totals[currentSlot] -= (long) amount;
		onTotalsChanged();
	}

	/**
	 * Starts the focus animation at the stored focus position and style, then moves to phase 1.
	 */
	private static void enterFocusPhase(boolean flag) {
		Animator.begin(focusHandle, focusX, focusY, 133, focusStyle, flag);
		playCue(Cues.focusCue, false);
		phase = 1;
	}

	/**
	 * The tier is a fixed 14 clamped to the table: with a 10-row tierTable it becomes 9; the
	 * countdown, duration and delay are reloaded before phase 2.
	 */
	private static void enterPlayerPhase() {
		rankOf(playerHandle);
		int tier = clampTier(14);
		configure(4, 0);
		Animator.play(playerHandle, playerSlot, tier);
		assignTier(playerHandle, playerSlot, tier);
		countdown = 27;
		duration = 48;
		delay = 27;
		playCue(Cues.playerCue, true);
		phase = 2;
	}

	/**
	 * The tier is the target's rank plus randomBetween(0, 3), clamped; rank 5 with a roll of 2
	 * gives 7 unless the table is shorter.
	 */
	private static void playTargetAnimation() {
		int tier = clampTier(rankOf(targetHandle) + randomBetween(0, 3));
		Animator.play(targetHandle, targetSlot, tier);
		assignTier(targetHandle, targetSlot, tier);
		playCue(Cues.targetCue, true);
	}

	// Adds the queued amount to the pending entity and credits any rank gained as bonus
	public static void applyPending() {
		int rankBefore = rankOf(pendingHandle);
		setAmount(pendingHandle, pendingAmount + amountOf(pendingHandle));
		// Only the rank change caused by this amount is added to the bonus.
		int gain = rankDelta(rankBefore, rankOf(pendingHandle));
		setBonus(pendingHandle, bonusOf(pendingHandle) + gain);
		// Clearing both empties the queue, so the next queueAmount starts from zero.
		pendingHandle = 0;
		pendingAmount = 0;
	}

	/**
	 * Amounts accumulate until applyPending runs, and the handle is always replaced by
	 * focusHandle; two calls of 10 with extraAmount 2 give pendingAmount 24 and add 4 to
	 * accumulated.
	 */
	private static void queueAmount(int amount) {
		int handle = focusHandle;
		int added = amount + extraAmount;
		pendingHandle = handle;
		pendingAmount += added;
		accumulated += extraAmount;
	}

	/**
	 * Offset 11 holds a linked handle, where 0 means none; kinds 21 and 41 both attach the link to
	 * this entity's owner, and other kinds are ignored.
	 */
	private static void attachLinked(int entity) {
		int linked = readInt(entity, 11);
		if (linked != 0) {
			switch (kindOf(linked)) {
				case 21:
					Links.attach(linked, ownerOf(entity));
					return;
				case 41:
					Links.attach(linked, ownerOf(entity));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * A slot in state 9 is released through SlotHandler before it is marked free with -1.
	 */
	private static void clearSlot(int slot) {
		if (slotStates[slot] == 9) {
			SlotHandler.release(slot);
		}
		slotStates[slot] = -1;
	}

	// Cosine of a fixed-point angle (degrees << 10), read from a 0..90 degree table
	public static int cos(int angle) {
		// Java's % keeps the sign, so negative angles give negative degrees that the two checks
		// below bring into -180..180; 200 degrees becomes -160.
		int degrees = (angle >> 10) % 360;
		if (degrees > 180) {
			degrees -= 360;
		}
		// For example -200 % 360 stays -200 and is raised to 160.
		if (degrees < -180) {
			degrees += 360;
		}
		int abs = Math.abs(degrees);
		if (abs <= 90) {
			return cosTable[abs];
		}
		// Uses cos(180 - x) = -cos(x); an abs of 160 reads cosTable[20] and negates it.
		return -cosTable[180 - abs];
	}

	/**
	 * Bit 0 of the flag byte at offset 16 holds the active state; nothing changes when the entity
	 * is already in the requested state.
	 */
	private static void setActive(int entity, boolean on) {
		if (isActive(entity) != on) {
			byte flags = readByte(entity, 16);
			if (on) {
				writeByte(entity, 16, (byte) (flags | 1));
			} else {
				writeByte(entity, 16, (byte) (flags & ~1));
			}
			// Reset runs both ways, and activation also moves the cursor to the end, which resets
			// a second time.
			resetEntity(entity);
			if (on) {
				moveCursorToEnd(entity);
			}
			setStage(entity, 0);
			if (isActive(entity)) {
				// Offset 26 takes the slot-0 outcome only when it is still -1, so reactivation
				// keeps the earlier value.
				if (readInt(entity, 26) == -1) {
					write32(entity, 26, getOutcome());
					return;
				}
			} else {
				// Deactivation returns offset 26 to the -1 sentinel that the check above looks
				// for.
				write32(entity, 26, -1);
			}
		}
	}

	/**
	 * Deactivates first so the flag bit, the held key and offset 26 are handled, then zeroes the
	 * link and flags and puts -1 back at offsets 22 and 26.
	 */
	public static void clearEntity(int entity) {
		deactivate(entity);
		write32(entity, 11, 0);
		setCursor(entity, 0);
		writeByte(entity, 16, (byte) 0);
		write32(entity, 22, -1);
		write32(entity, 26, -1);
	}

	private static void resetTarget(int entity) {
		write32(entity, 22, -1);
	}

	public static void linkToMenu(int entity) {
		link(menuIndex, entity);
	}

	/**
	 * The tag-5 handle for the same address is freed and queued as a held key before the entity
	 * itself is freed.
	 */
	public static void destroyEntity(int entity) {
		freeEntry(retag(entity, 5));
		KeyEventQueue.addHeldKey(retag(entity, 5));
		freeEntity(entity);
	}

	/**
	 * Byte 10 pairs with the tag-20 held key; activate reverses both but, unlike this method, does
	 * not call setActive.
	 */
	public static void deactivate(int entity) {
		writeByte(entity, 10, (byte) 0);
		KeyEventQueue.addHeldKey(retag(entity, 20));
		setActive(entity, false);
	}

	public static void activate(int entity) {
		writeByte(entity, 10, (byte) 1);
		KeyEventQueue.removeHeldKey(retag(entity, 20));
	}

	/**
	 * The array is never grown, so callers must keep historyLength below history.length.
	 */
	public static void pushHistory(int value) {
		history[historyLength] = value;
		historyLength++;
	}

	public static void clearText(int index) {
		StringBuffer text = textBuffer(index);
		text.delete(0, text.length());
	}

	public static void setText(int index, String value) {
		StringBuffer text = textBuffer(index);
		text.delete(0, text.length());
		text.append(value);
	}

	// Handles keep their memory address in the low 17 bits; values are stored little-endian
	public static void writeByte(int handle, int offset, byte value) {
		memory[(handle & 0x1ffff) + offset] = value;
	}

	/**
	 * Low byte first: 0x1234 is stored as 0x34 then 0x12.
	 */
	public static void writeShort(int handle, int offset, short value) {
		int pos = (handle & 0x1ffff) + offset;
		memory[pos] = (byte) (value & 0xff);
		memory[pos + 1] = (byte) (value >> 8 & 0xff);
	}

	/**
	 * Same little-endian layout that readInt decodes.
	 */
	public static void write32(int handle, int offset, int value) {
		writeCount++;
		int pos = (handle & 0x1ffff) + offset;
		memory[pos] = (byte) (value & 0xff);
		memory[pos + 1] = (byte) (value >> 8 & 0xff);
		memory[pos + 2] = (byte) (value >> 16 & 0xff);
		memory[pos + 3] = (byte) (value >> 24 & 0xff);
	}

	// Stores a big-endian int in the instance buffer and returns the byte count
	private int putInt(int value, int pos) {
		this.buffer[pos] = (byte) (value >> 24 & 0xff);
		this.buffer[pos + 1] = (byte) (value >> 16 & 0xff);
		this.buffer[pos + 2] = (byte) (value >> 8 & 0xff);
		this.buffer[pos + 3] = (byte) (value & 0xff);
		return 4;
	}

	public static int readInt(int handle, int offset) {
		int pos = (handle & 0x1ffff) + offset;
		return (memory[pos + 3] & 0xff) << 24 | (memory[pos + 2] & 0xff) << 16 | (memory[pos + 1] & 0xff) << 8 | memory[pos + 0] & 0xff;
	}

	/**
	 * The result is sign-extended, so bytes 0xFF 0xFF read as -1.
	 */
	public static short readShort(int handle, int offset) {
		int pos = (handle & 0x1ffff) + offset;
		return (short) ((memory[pos + 1] & 0xff) << 8 | memory[pos] & 0xff);
	}

	public static byte readByte(int handle, int offset) {
		return memory[(handle & 0x1ffff) + offset];
	}

	/**
	 * Keeps the address and replaces the tag: retag(0x100, 5) gives 0xA0100.
	 */
	public static int retag(int handle, int tagValue) {
		return packHandle(tagValue, handle & 0x1ffff);
	}

	public int byteFor(char c) {
		return buffer[charIndex(c)];
	}

	public void decrementCount() {
		count--;
	}

	public static void markOption(int entity) {
		setOptionBits(entity, optionBits(entity) | 2);
	}

	/**
	 * Only the upper bound is clamped; negative tiers pass through unchanged.
	 */
	public static int clampTier(int tier) {
		return Math.min(tier, tierTable.length - 1);
	}

	/**
	 * The high 16 bits of id pick a set and the low 16 an index; the length is the gap between
	 * consecutive bounds, so each set needs one bound more than it has segments.
	 */
	public static int segmentLength(int id) {
		int pos = segmentStarts[id >> 16] + (id & 0xffff);
		return segmentBounds[pos + 1] - segmentBounds[pos];
	}

	/**
	 * With frameStarts[2] = 40, id (2 << 16) | 3 reads its width at frameData[54] and its height
	 * at index 55.
	 */
	public static int frameWidth(int id) {
		int pos = frameStarts[id >> 16] + (id & 0xffff) * 4 + 2;
		return frameData[pos];
	}

	public static int frameHeight(int id) {
		int pos = frameStarts[id >> 16] + (id & 0xffff) * 4 + 3;
		return frameData[pos];
	}

	/**
	 * Reserves 11 header bytes plus 4 per slot, so size 5 takes 31 bytes; the size is stored as
	 * one byte at offset 9.
	 */
	public static int allocSlots(int size) {
		int entry = allocEntry(0, 11 + size * 4);
		setSlotValue(entry, size);
		return entry;
	}

	public static void drawSprite(Graphics g, int id, int x, int y, int anchor) {
		drawSpriteFrame(g, id, 0, x, y, anchor);
	}

	public static void placeItem(int handle, int x, int y, int type, boolean flag) {
		placeItemWithExtra(handle, x, y, type, flag, 0);
	}

	/**
	 * Draws the frame's full area from its top-left corner, using the frame's own width and
	 * height.
	 */
	public static void drawSpriteWhole(Graphics g, int id, int x, int y, int anchor, int transform) {
		drawSpriteRegion(g, id, 0, x, y, anchor, transform, 0, 0, frameWidth(id), frameHeight(id));
	}

	public static void drawEntryDefault(int entry, Graphics g, boolean flag, int x, int y, int anchor) {
		drawEntry(entry, g, flag, x, entryOffsets[entry], entryStarts[entry], y, anchor);
	}

	public static boolean resetState(int entity) {
		setState(entity, 0);
		return refresh(entity);
	}

	/**
	 * Stores the value at byte 9, zeroes the position and direction, and returns writeIntAt's
	 * result.
	 */
	public static boolean setSlotValue(int entity, int value) {
		writeByte(entity, 9, (byte) value);
		setPosition(entity, 0, 0);
		setDirection(entity, 0);
		return writeIntAt(entity);
	}

	public static boolean initChild(int entity, int parent, int value) {
		setParent(entity, parent);
		writeByte(entity, 9, (byte) value);
		return writeIntAt(entity);
	}

	public static boolean initLinked(int entity, int target, int width, int height, int style) {
		link(entity, target);
		setWidth(entity, width);
		setHeight(entity, height);
		setStyle(entity, style);
		readInt(entity, 5);
		return writeIntAt(entity);
	}

	/**
	 * Builds a scrolling text panel with a side node: the node handle goes to offset 20, and the
	 * frame width plus one pixel is kept free on the right.
	 */
	public static boolean buildPanel(int entity) {
		int panel = newPanel();
		int node = newNode();
		write32(entity, 20, node);
		attachChild(node, panel);
		setLineHeight(panel, TextLayout.lineHeight);
		int frameW = frameWidth(655365);
		int width = screenWidth() - (frameW + 1);
		int wrapped = TextLayout.wrap(width, TextLayout.lineHeight * 10);
		// With a screen width of 240 and a frame width of 12, the panel is 227 wide and the node
		// sits at x 227; the height leaves a 4-pixel margin at top and bottom.
		setLocation(node, screenWidth() - frameW - 1, headerHeight() + 4);
		setLocation(panel, 4, headerHeight() + 4);
		int height = screenHeight() - 4 - 4;
		setSpan(node, height);
		append(panel, wrapped);
		setSize(panel, width, height);
		append(entity, node);
		append(entity, panel);
		return layout(entity);
	}

	// Finds the last space at or before the given index, skipping spaces that precede punctuation
	private static int findBreak(String text, int from) {
		// lastIndexOf searches backwards from the given index and yields -1 when there is no
		// space.
		int space = text.lastIndexOf(' ', from);
		if (space >= 0 && text.length() > space + 1 && (text.charAt(space + 1) == '.'
				|| text.charAt(space + 1) == ',' || text.charAt(space + 1) == '!'
				|| text.charAt(space + 1) == '?' || text.charAt(space + 1) == ':'
				|| text.charAt(space + 1) == ';')) {
			// For "a b ,c" from index 5, the space at 3 precedes a comma, so the search goes on
			// from 2 and returns 1.
			return findBreak(text, space - 1);
		}
		return space;
	}

	/**
	 * Spins with yields for at most 50 ms and returns whether or not the player reached the state.
	 */
	private void waitForState(Player player, int state) {
		long deadline = System.currentTimeMillis() + 50;
		while (System.currentTimeMillis() < deadline && player.getState() != state) {
			Thread.yield();
		}
	}

	public static void mute() {
		try {
			if (false) {
				throw (InterruptedException) null;
			}
			setMuted(true);
			return;
		} catch (InterruptedException e) {
			return;
		}
	}

	/**
	 * Returns the root handle when every step succeeds, and 0 when allocation, the preset flag or
	 * setSlotValue fails.
	 */
	public static int startGame() {
		int root = allocEntry(11, 91);
		if (root != 0) {
			prevScreen = -1;
			dataBytes = new byte[12450];
			modeSequence = new int[] { 0, 1, 3 };
			boolean loaded = false;
			if (dataBytes != null) {
				// Presets are taken only from row 0, and only when enabled flag (0, 5) is set;
				// otherwise loading stops and 0 is returned.
				if (isEnabledFlag(0, 5)) {
					limit = limitPresets[0];
					rate = ratePresets[0];
					threshold = thresholdPresets[0];
					palette = palettePresets[0];
					// Copies row 0's four block offsets, then applies the two slot presets to
					// slots 5 and 6.
					for (int i2 = 0; i2 != 4; i2++) activeOffsets[i2] = blockOffsets[0][i2];
					for (int i1 = 0; i1 != 2; i1 ++) {
						setSlot(i1 + 5, slotPresets[i1]);
					}
					loaded = true;
				}
			}
			boolean initialized = false;
			if (loaded) {
				setMuted(false);
				queue = new Vector();
				nextGame = new Engine(false, false);
				current = new Engine(false, false);
				rootEntry = root;
				prevMode = 0;
				mapFlags = 3;
				// The root entry gets value 20, and its write result decides whether the rest of
				// setup runs.
				if (setSlotValue(rootEntry, 20)) {
					int hold = holdDelay;
					// A 13-byte entry holds the hold delay as a short at 5, 14 at 7 and an int at
					// 9; when it cannot be allocated, setup goes on without it.
					int slot = allocEntry(6, 13);
					if (slot != 0) {
						writeShort(slot, 5, (short) hold);
						writeShort(slot, 7, (short) 14);
						write32(slot, 9, 16711935);
						writeIntAt(slot);
					}
					timerValue = readTimer(655374, 0);
					menuIndex = createNode(8, fontIds[0]);
					random = new Random();
					activeScreen = 0;
					initialized = true;
					// Removing the root's held key is the last step, done only once setup has
					// succeeded.
					KeyEventQueue.removeHeldKey(root);
				}
			}
			if (initialized) {
				return root;
			}
		}
		return 0;
	}

	/**
	 * Closes in the order opened; one try covers all three, so an exception skips the closes after
	 * it and is only printed.
	 */
	private static void closeStores() {

		try {
			recordStore.closeRecordStore();
			secondaryStore.closeRecordStore();
			optionsStore.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each store is created if it does not exist; true only when all three open, and any
	 * RecordStoreException prints its trace and gives false.
	 */
	private static boolean openStores() {

		try {
			recordStore = RecordStore.openRecordStore("FightersData", true);
			secondaryStore = RecordStore.openRecordStore("Gamarama", true);
			optionsStore = RecordStore.openRecordStore("Options", true);
			return true;
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Falls back to the microedition.locale system property when the app property is null or
	 * empty; the result may still be null.
	 */
	private static String getLocale() {
		String locale = GameMIDlet.getInstance().readProperty("Locale");
		if (locale == null || locale.length() == 0)
			locale = System.getProperty("microedition.locale");
		return locale;
	}

	/**
	 * Only two bits of low survive: packPair(5, 3) is 1 | 12 = 13.
	 */
	public static int packPair(int low, int high) {
		return low & 3 | high << 2;
	}

	// Packs a 6-bit tag above a 17-bit memory address
	private static int packHandle(int tagValue, int address) {
		// Tag 5 with address 0x100 gives 0xA0100; tag bits above the sixth are masked off.
		return tagValue << 17 & 0x7e0000 | address & 0x1ffff;
	}

	public static int entryThirdByte(int entry, int index) {
		int pos = entryOffsets[entry] + index + 2;
		return dataBytes[pos];
	}

	public static int entryFourthByte(int entry, int index) {
		int pos = entryOffsets[entry] + index + 3;
		return dataBytes[pos];
	}

	/**
	 * Counts values from the entry's start inclusive, scales by the ushort at the entry offset
	 * over divisorAt, then subtracts the shift difference: start 3, value 7, ushort 200, divisor
	 * 10, shift 4 and entry shift 1 give 5 * 200 / 10 - 3 = 97.
	 */
	public static int scaleEntry(int entry, int value, int shift) {
		int offset = entryOffsets[entry];
		int steps = value - entryStarts[entry] + 1;
		int adjust = shift - entryShifts[entry];
		return steps * readUShort(offset) / divisorAt(offset) - adjust;
	}

	public static boolean isAvailable(int index) {
		return available[index];
	}

	/**
	 * Level 0 with multiplier 2 gives 200.
	 */
	public static int levelBonus() {
		return (level + 1) * multiplier * 100;
	}

	public static int totalHeight() {
		return frameHeight(655360) + heightOffset;
	}

	/**
	 * Forty times radius in 1/1024 units: a radius of 512 gives 20.
	 */
	public static int scaledRadius() {
		return 40 * radius >> 10;
	}

	/**
	 * Whole degrees between the two arms, dropping the 10 fraction bits.
	 */
	public static int spread() {
		return Math.abs(angleDiff(angles[0], angles[1])) >> 10;
	}

	// Applies the pushes to the two arms, then gradually pulls the arms back together
	// once they have drifted apart for a while
	public static void updateRotation() {
		// Does nothing unless adjusting is set, and clears it once the arms are within 3 degrees.
		if (adjusting) {
			// Pushes of 6 and 2 give a turn of 2 and a growth of 4.
			int turn = (pushes[0] - pushes[1]) / 2;
			int grow = (pushes[0] + pushes[1]) / 2;
			// Radius stays within half the span limits; a change outside them is refused and the
			// turn is cancelled as well.
			if (radius + grow <= Limits.maxSpan / 2 && radius + grow >= Limits.minSpan / 2) {
				radius += grow;
			} else {
				turn = 0;
			}
			// 30720 is 30 degrees in this fixed point, so an arm moves only if it stays within 30
			// degrees of the other.
			if (Math.abs(angleDiff(angles[0] + angleDeltas[0], angles[1])) < 30720) {
				angles[0] += angleDeltas[0];
			}
			if (Math.abs(angleDiff(angles[1] + angleDeltas[1], angles[0])) < 30720) {
				angles[1] += angleDeltas[1];
			}
			int lead;
			// The arm nearer the previous heading leads, and the heading snaps to it.
			if (Math.abs(angleDiff(heading, angles[0])) < Math.abs(angleDiff(heading, angles[1]))) {
				lead = 0;
			} else {
				lead = 1;
			}
			heading = angles[lead];
			int separation = angleDiff(heading, angles[1 - lead]);
			// 3072 is 3 degrees; at or above it the arms count as apart.
			if (Math.abs(separation) >= 3072) {
				// Pulling starts only 150 outcome units after the drift was first seen;
				// lastAlignTime is refreshed on every pass while apart.
				if (alignStart != -1) {
					if (getOutcomeCurrent() - alignStart >= 150) {
						// The pull is 35840 per 1000 units since the last pass, capped at the gap:
						// a 10-degree gap (10240) after 100 units moves 3584, split 1792 to each
						// arm.
						int step = Math.min(Math.abs(separation), 35840 * (getOutcomeCurrent() - lastAlignTime) / 1000);
						int sign;
						if (separation < 0) {
							sign = -1;
						} else {
							sign = 1;
						}
						int move = step * sign;
						angles[lead] = heading -= move / 2;
						angles[1 - lead] += move / 2;
					}
				} else {
					alignStart = getOutcomeCurrent();
				}
				lastAlignTime = getOutcomeCurrent();
			} else {
				// Within 3 degrees the delay timer is reset and adjustment stops.
				alignStart = -1;
				adjusting = false;
			}
			// The turn shifts the centre along the heading; the trig values are divided by 1024
			// through the shift.
			centerX += cos(heading) * turn >> 10;
			centerY += sin(heading) * turn >> 10;
			pointX[0] = (radius * cos(angles[0]) >> 10) + centerX;
			pointY[0] = (radius * sin(angles[0]) >> 10) + centerY;
			pointX[1] = (radius * cos(angles[1]) >> 10) + centerX;
			pointY[1] = (radius * sin(angles[1]) >> 10) + centerY;
			// Arm positions relative to the heading, scaled by 20 and by two 1024 divisions; the
			// second arm is negated.
			localX[0] = 20 * (radius * cos(angles[0] - heading)) >> 10 >> 10;
			localY[0] = 20 * (radius * sin(angles[0] - heading)) >> 10 >> 10;
			localX[1] = 20 * (-radius * cos(angles[1] - heading)) >> 10 >> 10;
			localY[1] = 20 * (-radius * sin(angles[1] - heading)) >> 10 >> 10;
			// Inputs are consumed here, so each push or delta affects only one update.
			pushes[1] = 0;
			pushes[0] = 0;
			angleDeltas[1] = 0;
			angleDeltas[0] = 0;
		}
	}
}
