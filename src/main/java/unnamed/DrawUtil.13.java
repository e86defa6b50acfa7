/*
 * Holds the shared state and helpers for a two-sided match, plus a small per-instance sound-slot
 * player and a pooled Enumeration. Most data lives in static arrays indexed by side (0 or 1), and
 * in a packed stateTable with eight ints per id. The class also uses bit fields packed into field
 * 17 of an id's record, and status bytes whose bit 0 means active and bit 1 means done. Match
 * setup must call initSide before resetSide, because resetSide derives part of its state from the
 * levelValues that initSide stores. Screen changes are deferred: setNextScreen records a target,
 * and processPending applies it once and clears it.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Instances take different roles depending on the constructor: the one-boolean form is a sound
 * player that registers itself as current, the two- and three-boolean forms are item holders with
 * Vectors, and the int form only records cellX and cached.
 */
public class DrawUtil implements Enumeration {
	private static final char[][] charRows;
	private static final char[] charSet;
	private static final int[][] channelTable;
	private static final byte[] cycleLengths;
	private static final short[] shortValues;
	private static final int[][] gridTable;
	private static final byte[] statusBytes;
	private static final byte[] keyBytes;
	private static final byte[] outcomeTable;
	private static final int[][] offsetTable;
	private static final int[] stepValues;
	private static final int[] baseValues;
	private static final int[] extraValues;
	public static final String[] labels;
	public static final int[] presetValues;
	public static final int[] checkValues;
	public static final int[] selectionMap;
	public static final int[] rankValues;
	public static final int presetCount;
	private String[] mimeTypes;
	private static DrawUtil[] entries;
	private static boolean[] frameLoaded;
	/**
	 * Recycled round-robin by elements(), using counter as the next index.
	 */
	private static DrawUtil[] enumerationPool;
	private static DrawUtil current;
	private static int entryCount;
	private static boolean scrollStarted;
	private static Vector queue;
	private static int[][] gridValues;
	private static boolean dirty;
	private static DrawUtil activeItems;
	private static String currentText;
	private static boolean[] waiting;
	private static boolean pendingExit;
	private static int lastInput;
	private static int[] heights;
	private static int counter;
	private static long[] timestamps;
	private static boolean enabled;
	private static boolean[] selected;
	private static int storedIndex;
	private static int[][] valueGrid;
	private static boolean optionFlag;
	private static boolean loaded;
	private static int[][] layers;
	private static boolean shown;
	private static DrawUtil rootNode;
	private static int[] levels;
	private static int[] offsets;
	private static boolean open;
	private static boolean[] pressed;
	private static boolean dirty2;
	private static int firstPetIndex;
	private static int[] queueValues;
	private static boolean confirmRequested;
	private static int nextScreen;
	private static boolean running;
	private static int[] targets;
	private static int nextIdCounter;
	private static int[] progress;
	private static boolean visible;
	private static int[] widths;
	private static boolean canMoveTo;
	private static boolean alternateMode;
	private static boolean locked;
	private static int yOffset;
	private static int[] attributes;
	private static int paramStyle;
	private static int[] slots;
	private static int[] accumulators;
	private static int editMode;
	private static int[] adjustments;
	private static int firstChoice;
	private static boolean started;
	private static int secondChoice;
	private static boolean wrapping;
	private static int[] initialComponents;
	private static int firstSelection;
	private static boolean fireHeld;
	private static int[] actionInput;
	private static int groupIndex;
	private static boolean grouped;
	private static int[] history;
	private static int[] inputs;
	private static int adjustment;
	private static boolean selectionActive;
	private static int[] lastKeys;
	private static boolean moved;
	private static int pendingMessage;
	private static boolean confirmPending;
	private static int alignMode;
	private static int gameMode;
	private static int[] positions;
	private static int countdown;
	private static int[] components;
	private static int elapsed;
	private static int secondSelection;
	private static int auxValue;
	private static int lastStepTime;
	private static int[] weights;
	private static int yPosition;
	private static int initialSize;
	private static int stepProgress;
	private static int paramMode;
	private static int background;
	private static int paramSize;
	private static int selectionFlags;
	private static int[] aiMode;
	private static int baseLevel;
	private static int[] moveTimers;
	private static int bonus;
	private static int[] speedFactors;
	private static int cachedValue;
	private static int[] flagValues;
	private static int bonusRemaining;
	private static int[] startValues;
	private static int[] states;
	private static int border;
	private static int[] guardTimers;
	private static int[] levelValues;
	private static int[] counters;
	private static int baseScreen;
	private static int[] speeds;
	private static int[] values;
	private static int extraIndex;
	private static int[] startTimes;
	private static int[] multipliers;
	private static int selectionStyle;
	private static int[] categories;
	private static int[] resetTimes;
	private static int[] cols;
	private static int columnIndex;
	private static int[] lockedTargets;
	private static int scale;
	private static int[] hits;
	private static int[] counts;
	private static int columnCount;
	private static int[] pendingActions;
	// Eight ints per entry.
	private static int[] stateTable;
	private static int[] tiles;
	private static int[] slotLeft;
	private static int delay;
	private static int dirtyFlags;
	private static int streak;
	private static int moveCount;
	private static int depth;
	private static int doneCount;
	private static int queueLength;
	private static int duration;
	private static int lastSelection;
	private static int distance;
	private static int lastCycleTime;
	private static int energy;
	private static int dropCount;
	private static int effect;
	private static int health;
	private static int savedFactor;
	private static int savedLevel;
	private static int savedStart;
	private static int savedScreen;
	private static int cycleLength;
	/**
	 * Starts at 2; beginPhase moves it to 3.
	 */
	private static int phase = 2;
	private static int savedFlags;
	private static int exitCode;
	private static int frameCount;
	private static int fillValue;
	private static int stepIndex;
	private static int currentLevel;
	private static int gapSize;
	private static int savedSpeed;
	private static int goalValue;
	public static int[] alphaValues;
	public static int height;
	public static int screenBottom;
	public static StringBuffer[] textBuffers;
	public static String[] stringTable;
	public static byte[] dataBytes;
	public static boolean[] disabled;
	public static int[][] attackTable;
	public static int cursorIndex;
	public static int baseLine;
	public static int[] zones;
	public static int[] effects;
	public static int hitCount;
	public static int awardCount;
	public static int[] stateTimes;
	public static int[] outcomes;
	public static int comboTotal;
	public static int turnTime;
	public static int dbIndex;
	public static int listWidth;
	public static int lineCount;
	public static int menuRefresh;
	/**
	 * Position within items for a pooled enumeration; elements() resets it to 0 on each reuse.
	 */
	private int cursor;
	/**
	 * Index of the playing sound slot, or -1 when none; pause keeps it so resume can rebase
	 * timing.
	 */
	private int activeSlot;
	private int[] glyphIndices;
	private int imageStart;
	private long startTime;
	/**
	 * Per-slot durations for the 16 slots allocated by the sound constructor; resume reads the
	 * entry for activeSlot.
	 */
	private int[] frameDurations;
	private Player[] players;
	public int cellX;
	public DrawUtil child;
	public Vector items;
	public boolean cached;

	/**
	 * Sets phase 3 and clears cycleLength, then releases controls before rebuilding side 0 from
	 * the saved* values, so those must already hold the wanted setup. The screen is redrawn
	 * through Screen with the given highlight only after side 0 is reinitialised.
	 */
	public static void beginPhase(int highlight, boolean render) {
		phase = 3;
		started = true;
		cycleLength = 0;
		releaseControls();
		if (render) {
			showScreen(savedScreen);
		}
		// initSide also sets lockedTargets[0] to -1 and clears the side, so any lock from the
		// previous phase is dropped.
		initSide(0, savedStart, savedLevel, savedFlags, savedSpeed, savedFactor);

		Screen.getInstance().show(savedScreen, savedStart, highlight, true);
	}

	/**
	 * Optionally restores entryCount to the full entries length, reserves two ranges, then defines
	 * five animations from three frame-id lists and finishes with selectAnimation(-1).
	 */
	public static void loadAnimations(boolean render) {
		if (render) {
			resetEntries();
		}

		reserve(21, 0);
		reserve(16, 2);

		// The same charIds array object is passed to animations 15, 9 and 11, so changing it after
		// definition would affect all three if defineAnimation keeps the reference.
		int[] charIds = {frameId(0, 0), frameId(1, 0), frameId(0, 1), frameId(0, 3), frameId(1, 3), frameId(0, 2), frameId(1, 2)};
		int[] highIds = {frameId(0, 0), frameId(1, 0), frameId(0, 1), frameId(0, 3), frameId(1, 3), frameId(0, 2), frameId(1, 2)};
		int[] nums = {frameId(0, 0), frameId(1, 0), frameId(0, 2), frameId(1, 2), frameId(0, 1), frameId(0, 3), frameId(0, 4), frameId(1, 4),
				frameId(0, 5), frameId(1, 5)};

		// The length minus zero passes the full frame count, so every id in the list is used.
		defineAnimation(15, charIds, charIds.length - 0);

		defineAnimation(12, highIds, highIds.length - 0);

		defineAnimation(13, nums, nums.length - 0);

		defineAnimation(9, charIds, charIds.length - 0);

		defineAnimation(11, charIds, charIds.length - 0);

		selectAnimation(-1);
	}

	/**
	 * Every new sound instance replaces current, so the most recently constructed one is the one
	 * reachable through the static field.
	 */
	public DrawUtil(boolean withDelay) {
		mimeTypes = new String[]{
			"audio/x-wav", "audio/midi", "", "audio/amr", "", "audio/mpeg", "audio/vnd.qcelp"
		};
		if (DrawUtil.current != null) {
		}

		current = this;

		// Sixteen slots; players, glyphIndices and frameDurations are indexed by the same slot
		// number.
		players = new Player[16];
		glyphIndices = new int[16];
		frameDurations = new int[16];
		// Java zero-fills new int arrays, so -1 is written to tell unused slots apart from slot
		// index 0.
		for (int i = 0; i < 16; i++) {
			glyphIndices[i] = -1;
		}
		activeSlot = -1;
		imageStart = -1;

		startTime = 0;
	}

	/**
	 * Stops only when a slot is active, and always resets imageStart to -1 afterwards.
	 */
	public void stopAll() {
		if (activeSlot != -1) {
			stopSound(activeSlot);
		}
		imageStart = -1;
	}

	/**
	 * The slot index is saved before stopSound and written back afterwards, so activeSlot still
	 * names the paused slot whatever stopSound did to it. resume relies on this.
	 */
	public void pause() {
		cached = true;
		if (activeSlot != -1) {
			int songId = activeSlot;
			stopSound(songId);
			activeSlot = songId;
		}
	}

	/**
	 * Rebases startTime so that the time since start equals the slot's duration minus 30 ms; e.g.
	 * now 10000 and frameDurations 2000 give startTime 8030.
	 */
	public void resume() {
		cached = false;
		if (activeSlot != -1) {
			startTime = System.currentTimeMillis() - frameDurations[activeSlot] + 30;
		}
	}

	public static void setLastInput(int slot) {
		lastInput = slot;
	}

	public static void setNextScreen(int screen) {
		nextScreen = screen;
	}

	public static void setStoredIndex(int index) {
		storedIndex = index;
	}

	public static void setOptionFlag(boolean flag) {
		optionFlag = flag;
	}

	public static void setAlternateMode(boolean bool) {
		alternateMode = bool;
	}

	private DrawUtil() {
	}

	public boolean hasMoreElements() {
		return hasMore();
	}

	public static boolean isSpecial(int b) {
		return specialCheck(b);
	}

	public static boolean isLocked(int b) {
		return lockedCheck(b);
	}

	public static boolean isWide(int b) {
		return wideCheck(b);
	}

	public static boolean isBlocked(int i) {
		return ItemRowPainter.contains(i);
	}

	public static int lookupPrimary(int i) {
		return primaryValue(i);
	}

	public static int lookupSecondary(int v) {
		return secondaryValue(v);
	}

	public static String textOf(int i) {
		return getText(i);
	}

	public static void hide() {
		visible = false;
	}

	public static void clearDirty() {
		dirty = false;
	}

	public static void clearSecondaryDirty() {
		dirty2 = false;
	}

	public static void allowMove() {
		canMoveTo = true;
	}

	/**
	 * Records the tick before resetting sides, so lastCycleTime precedes both sides' startTimes;
	 * side 1 is reset before side 0.
	 */
	public static void startScrolling() {
		lastCycleTime = currentTick();
		resetSide(1);
		resetSide(0);
		gameMode = 2;
	}

	/**
	 * After clearing both sides, holdSide marks each as waiting and elapsed restarts at 0, so
	 * timeRemaining reports the full 60000.
	 */
	private static void startPlaying() {
		resetCounters();
		MoveChooser.reset();
		clearSide(1);
		clearSide(0);

		countdown = currentTick();
		gameMode = 0;
		alignMode = 0;
		holdSide(1);
		holdSide(0);
		elapsed = 0;
		EffectPlayer.stopAll();
	}

	/**
	 * Side 1 starts at currentLevel with speed 1, and side 0 starts at 0 with speed 0. Both take
	 * level, flags and factor from the stateTable entry of currentLevel. initSide runs first
	 * because resetSide reads levelValues.
	 */
	public static void setupMatch() {
		initSide(1, currentLevel, levelOf(getKind(currentLevel)), getFlags(currentLevel), 1, getBase(currentLevel));
		initSide(0, 0, levelOf(getKind(currentLevel)), getFlags(currentLevel), 0, getBase(currentLevel));
		resetMoves();
		resetCounters();
		MoveChooser.reset();
		resetSideState(1);
		resetSideState(0);
		resetSide(1);
		resetSide(0);
		setGuardTimer(1, guardTimeFor(1));
		// Set only after resetSideState, which clears scrollStarted for each side it resets.
		scrollStarted = true;
		setGuardTimer(1, guardTimeFor(1));
	}

	/**
	 * Clears the list area, then bottom-aligns the items by starting them at visibleHeight minus
	 * their total height.
	 */
	public static void drawList() {
		Graphics g = Screen.getInstance().getGraphics();
		int itemsHeight = heightOf(655360);
		g.setColor(0);
		g.fillRect(0, 0, listWidth, visibleHeight());
		drawListItems(g, 655360, 0, visibleHeight() - itemsHeight, listWidth, -1);
		finishDraw();
	}

	/**
	 * Blacks out everything below the header: from topOffset down, for screenBottom minus
	 * headerHeight pixels.
	 */
	private static void clearBottom() {
		Graphics g = Screen.getInstance().getGraphics();
		g.setColor(0);
		g.fillRect(0, topOffset(), screenWidth(), screenBottom - headerHeight());
	}

	public static void resetEntries() {
		entryCount = entries.length;
	}

	private static void resetSteps() {
		stepIndex = 0;
		refreshVisibility();
	}

	/**
	 * canSelect, canUse, canDrop and canSwap always return false and canView and canChallenge
	 * always return true, whatever their arguments.
	 */
	public static boolean canSelect(int slot, int type) {
		return false;
	}

	public static boolean canUse(int slot, int type) {
		return false;
	}

	public static boolean canDrop(int slot, int type) {
		return false;
	}

	public static boolean canSwap(int slot, int type) {
		return false;
	}

	public static boolean canView(int slot, int type) {
		return true;
	}

	public static boolean canChallenge(int dropType, int challengeId) {
		return true;
	}

	/**
	 * Maps a character type to an effect id; types 7 and 13 share 208, and any type not listed,
	 * such as 18, yields -1. For example, 10 gives 205.
	 */
	public static int effectIdFor(int charType) {
		switch (charType) {
			case 7:
			case 13:
				return 208;
			case 8:
				return 203;
			case 9:
				return 204;
			case 10:
				return 205;
			case 11:
				return 206;
			case 12:
				return 207;
			case 14:
				return 209;
			case 15:
				return 210;
			case 16:
				return 211;
			case 17:
				return 212;
			case 19:
				return 213;
			default:
				return -1;
		}
	}

	/**
	 * Clears both sides' slot, move-timer and action-input entries and takes turnTime from
	 * GameTuning. firstPetIndex and lastSelection use -1 to mean nothing chosen.
	 */
	public static void resetCounters() {
		turnTime = GameTuning.defaultTurnTime;
		slotLeft[0] = 0;
		slotLeft[1] = 0;
		moveTimers[0] = 0;
		moveTimers[1] = 0;
		actionInput[0] = 0;
		actionInput[1] = 0;
		comboTotal = 0;
		baseLine = 0;
		menuRefresh = 0;
		moved = true;
		firstPetIndex = -1;
		lastSelection = -1;
	}

	public static void releaseControls() {
		cols[1] = 0;
		cols[0] = 0;
		fireHeld = false;
	}

	public static void resetMoves() {
		moveCount = 0;
		dirtyFlags = 0;
	}

	public static void refreshSides() {
		refreshSide(1);
		refreshSide(0);
	}

	/**
	 * Draws the whole string; a null text throws NullPointerException at length().
	 */
	public static void drawString(int font, String text, int x, int y) {
		drawSubstring(font, text, 0, text.length(), x, y);
	}

	/**
	 * Clears the counters before showing baseScreen and loading the level; bonusRemaining is then
	 * timeUnit times side 1's speed factor.
	 */
	private static void resetBonus() {
		scale = 0;
		grouped = false;
		columnCount = 0;
		dropCount = 0;
		moveCount = 0;
		dirtyFlags = 0;
		showScreen(baseScreen);
		loadLevel();
		bonusRemaining = bonusTimeFor(1);
	}

	public static void clearQueue() {
		queue.removeAllElements();
		wrapping = false;
	}

	/**
	 * Sum of the two counters that resetMoves and resetBonus both zero.
	 */
	public static int totalMoves() {
		return moveCount + dirtyFlags;
	}

	/**
	 * The two-boolean constructor also creates a child through the three-boolean constructor, so
	 * the root and its child each start with an empty Vector.
	 */
	public static void createRoot() {
		rootNode = new DrawUtil(false, false);
	}

	/**
	 * Counts down from 60000; the result goes negative once elapsed passes 60000.
	 */
	public static int timeRemaining() {
		return 60000 - elapsed;
	}

	/**
	 * Post-increment: the first call returns 0 and the next returns 1.
	 */
	public static int nextId() {
		nextIdCounter++;
		return nextIdCounter - 1;
	}

	public static int topOffset() {
		if (hasHeader()) {
			return headerHeight();
		} else {
			return 0;
		}
	}

	/**
	 * Marks the frame loaded for side n, then acts on aiMode. Mode 1 always launches; mode 0
	 * launches for category 0 or 2 and only re-enables for category 1. Any other mode, such as 3
	 * set by finishSide, just records the load.
	 */
	public static void onFrameLoaded(int n, int value) {
		frameLoaded[n] = true;
		switch (aiMode[n]) {

			case 1: {
				launch(n, value);
				aiMode[n] = 2;
				break;
			}
			case 0: {
				if (categories[n] == 0 || categories[n] == 2) {
					launch(n, value);
					aiMode[n] = 2;
				} else if (categories[n] == 1) {
					disabled[n] = false;
				}
				break;
			}
		}
	}

	/**
	 * Rows are 26 bytes apart and columns 5 bytes apart, skipping 2 leading bytes; e.g. row 1,
	 * column 2, offset 0 reads index 26 + 10 + 2 = 38.
	 */
	public static int tableValue(int row, int column, int offset) {
		return keyBytes[row * 26 + column * 5 + 1 + 1 + offset];
	}

	/**
	 * Enumerates the child's items, not this holder's. Pool entries are reused round-robin, so a
	 * pool of n returns the same object again after n calls and resets its cursor; callers must
	 * finish with an enumeration before then. A null child throws NullPointerException.
	 */
	public Enumeration elements() {
		Vector childItems = child.items;
		DrawUtil result = enumerationPool[counter];
		counter = ((counter + 1) % enumerationPool.length);
		result.items = childItems;
		result.cursor = 0;
		return PooledEnumeration.wrap(this, result);
	}

	public DrawUtil(boolean first, boolean second) {
		child = new DrawUtil(false, false, false);
		items = new Vector<>();
	}

	public DrawUtil(boolean first, boolean second, boolean third) {
		items = new Vector<>();
	}

	public DrawUtil(int cellX, boolean cached) {
		this.cellX = cellX;
		this.cached = cached;
	}

	public static void drawFramed(Graphics g, int x, int y) {
		drawFrame(g, x, y, new boolean[]{true, true});
		setInset(0, 0, 0);
	}

	/**
	 * Position adds the id's x and y offsets, the font comes from field 5, and only the id's text
	 * range is drawn.
	 */
	public static void drawLabel(int id, int x, int y) {
		int drawX = x + offsetX(id);
		int drawY = y + offsetY(id);
		String text = stringFor(textIdOf(id));
		drawSubstring(readField(id, 5), text, textStart(id), textLength(id), drawX, drawY);
	}

	// Replaces the bits selected by mask in field 17 with value shifted left by shift.
	static private void writeBits(int id, int mask, byte shift, int value) {
		// The shifted value is masked, so bits outside mask are dropped; e.g. mask 192, shift 6
		// and value 3 store 0xC0, leaving the other bits of field 17 unchanged.
		writeField(id, 17, (readField(id, 17) & ~mask) | (value << shift & mask));
	}

	public static void setFont(int a, int b) {
		writeField(a, 5, b);
	}

	/**
	 * Performs the same write to field 5 as setFont.
	 */
	public static void changeFont(int a, int b) {
		writeField(a, 5, b);
	}

	public static void setGuardTimer(int n, int ticks) {
		guardTimers[n] = ticks;
	}

	/**
	 * stateTable layout per id: 0 base, 1 flags, 2 repeats, 3 kind, 4 count, 6 timer, 7 owner;
	 * e.g. id 3's kind is at index 27.
	 */
	public static void setKind(int id, int kind) {
		stateTable[id * 8 + 3] = kind;
	}

	public static void setRepeats(int id, int repeats) {
		stateTable[id * 8 + 2] = repeats;
	}

	public static void setFlags(int id, int flag) {
		stateTable[id * 8 + 1] = flag;
	}

	public static void setCount(int id, int count) {
		stateTable[id * 8 + 4] = count;
	}

	public static void setBase(int id, int base) {
		stateTable[id * 8 + 0] = base;
	}

	public static void setTimer(int id, int tick) {
		stateTable[id * 8 + 6] = tick;
	}

	public static void setOwner(int id, int owner) {
		stateTable[id * 8 + 7] = owner;
	}

	public static int getFlags(int id) {
		return stateTable[id * 8 + 1] + 0;
	}

	public static int getBase(int id) {
		return stateTable[id * 8 + 0];
	}

	public static int getKind(int id) {
		return stateTable[id * 8 + 3];
	}

	public static int getRepeats(int id) {
		return stateTable[id * 8 + 2];
	}

	public static int getCount(int id) {
		return stateTable[id * 8 + 4];
	}

	public static int getTimer(int id) {
		return stateTable[id * 8 + 6];
	}

	/**
	 * setMode stores its value plus one under this mask and shift, and the -1 here removes that
	 * offset, so a zero field reads as -1.
	 */
	private static int modeOf(int id) {
		return readBits(id, 192, (byte) 6) - 1;
	}

	/**
	 * The low four bits of the same packed field, giving 0 to 15.
	 */
	private static int typeOf(int id) {
		return readBits(id, 15, (byte) 0);
	}

	/**
	 * Bits 4 and 5, giving 0 to 3.
	 */
	private static int stageOf(int id) {
		return readBits(id, 48, (byte) 4);
	}

	/**
	 * Indices are offset by two, so dataAt(0) reads dataBytes[2].
	 */
	public static int dataAt(int i) {
		return dataBytes[i + 2];
	}

	public static int channelOf(int ch) {
		return channelTable[ch][0];
	}

	/**
	 * Takes bits 17 to 22, giving 0 to 63; 0x7E0000 itself yields 63.
	 */
	public static int extractIndex(int a) {
		return (a & 0x7E0000) >> 17;
	}

	public static int scaledValue(int id) {
		return fixedValue(id - 92160);
	}

	public static int kindLevel(int id) {
		return levelOf(getKind(id));
	}

	public static String getText(int id) {
		return slotBuffer(id).toString();
	}

	/**
	 * Ids below 375 read the fixed stringTable, and ids from 375 up read the editable textBuffers;
	 * e.g. 380 reads textBuffers[5]. bufferFor uses the same offset.
	 */
	public static String stringFor(int id) {
		if (id < 375) {
			return stringTable[id];
		} else {
			return textBuffers[id - 375].toString();
		}
	}

	/**
	 * -1 means nothing pending and -2 means finish the current transition; anything else is a
	 * screen id. The reset to -1 makes each request run once.
	 */
	public static void processPending(int code) {
		if (nextScreen != -1) {
			if (nextScreen == -2) {
				finishTransition();
			} else {
				goToScreen(nextScreen);
			}
			nextScreen = -1;
		}

		if (canMoveTo) {
			clearMove();
		}
	}

	/**
	 * Trigger is skipped while wrapping is set, but the id is always marked active, and its value
	 * 5 is registered with Catalog and then removed from activeItems.
	 */
	public static void activate(int num) {
		if (!wrapping) {
			trigger(num, 0);
		}
		markActive(num);

		Catalog.register(readValue(num, 5));

		removeActive(readValue(num, 5));
	}

	/**
	 * Records the new state with the current tick and zeroes the side's counter; the switch has no
	 * cases, so no state gets extra handling.
	 */
	public static void changeState(int side, int slot, int state) {
		states[slot] = state;
		stateTimes[slot] = currentTick();
		counters[side] = 0;
		switch (state) {
			default:
				return;
		}
	}

	/**
	 * Values are boxed so that removePending removes by value equality instead of treating the int
	 * as an index.
	 */
	public static void addPending(int itemToAdd) {
		pendingItems.add(new Integer(itemToAdd));
	}

	public static void removePending(int itemToAdd) {
		pendingItems.remove(new Integer(itemToAdd));
	}

	public static void removeActive(int itemToAdd) {
		activeItems.remove(new Integer(itemToAdd));
	}

	public static void addActive(int itemToAdd) {
		activeItems.add(new Integer(itemToAdd));
	}

	public static void handlePress(int n, int value) {
	}

	public static void handleRelease(int n, int value) {
	}

	public static void handleRepeat(int n, int value) {
	}

	/**
	 * A negative cachedValue means not yet computed; computeCached runs again only while the
	 * result stays negative.
	 */
	public static void ensureCached() {
		if (cachedValue < 0) {
			cachedValue = computeCached();
		}
	}

	/**
	 * A pending confirmation takes priority: it shows the confirm dialog, clears the request and
	 * commits without setting pendingExit. Otherwise the quit dialog is shown with pendingExit
	 * set.
	 */
	private static void confirmExit() {
		if (confirmRequested) {
			showDialog(Dialogs.confirm);
			confirmRequested = false;
			commit();
			return;
		}
		pendingExit = true;
		showDialog(Dialogs.quit);
	}

	private static void quitFromMenu() {
		pendingExit = true;
		showDialog(Dialogs.quit);
	}

	private static void quitFromGame() {
		pendingExit = true;
		showDialog(Dialogs.quit);
	}

	private static void resumeGame() {
		pendingExit = false;
		showDialog(Dialogs.resume);
	}

	/**
	 * Preselects choice 4 as the second selection through selectionMap.
	 */
	private static void quitWithConfirm() {
		pendingExit = false;
		showDialog(Dialogs.quit);
		confirmPending = true;
		secondChoice = 4;
		secondSelection = selectionMap[secondChoice];
	}

	/**
	 * editMode 0 edits the first choice and 1 the second; mode 2, set by openSelection, leaves
	 * both unchanged. Text 382 shows the first selection's level plus one, or is cleared when no
	 * selection (negative) is set.
	 */
	private static void applySelection() {
		switch (editMode) {
			case 0:
				firstChoice = cursorIndex;
				firstSelection = selectionMap[firstChoice];
				break;
			case 1:
				secondChoice = cursorIndex;
				secondSelection = selectionMap[secondChoice];
				break;
			default:
				break;
		}
		if (firstSelection >= 0) {
			setTextParam(68, 382, 69, kindLevel(firstSelection) + 1);
		} else {
			clearText(382);
		}
		if (secondSelection >= 0) {
			clearText(383);
			return;
		}
		clearText(383);
	}

	/**
	 * editMode 2 keeps applySelection from overwriting the two given selections; levels are
	 * displayed one-based.
	 */
	public static void openSelection(int first, int firstLevel, int second, int secondLevel, int style, int flags) {
		firstSelection = first;
		secondSelection = second;
		editMode = 2;
		setTextParam(68, 382, 69, firstLevel + 1);
		setTextParam(68, 383, 69, secondLevel + 1);
		selectionStyle = style;
		pendingExit = false;
		selectionActive = true;
		selectionFlags = flags;
		SelectionMenu.show();
	}

	/**
	 * Stores each value twice, in the working and initial copies, so the starting components and
	 * size stay available after edits.
	 */
	public static void setParameters(int mode, int style, int size, int first, int second, int third) {
		paramMode = mode;
		paramStyle = style;
		paramSize = size;
		initialSize = size;
		components[0] = initialComponents[0] = first;
		components[1] = initialComponents[1] = second;
		components[2] = initialComponents[2] = third;
	}

	public static void initSide(int side, int start, int level, int flags, int speed, int factor) {
		startValues[side] = start;
		levelValues[side] = level;
		flagValues[side] = flags;
		speeds[side] = speed;
		speedFactors[side] = factor;
		lockedTargets[side] = -1;
		clearSide(side);
	}

	/**
	 * Resets one side to defaults: level 9, multiplier 1, and -1 for no pending action, key or
	 * outcome. Sound channel 3 + side is configured, so side 0 uses 3 and side 1 uses 4. It also
	 * clears the shared scrollStarted, lineCount and streak.
	 */
	public static void resetSideState(int side) {
		hits[side] = 0;
		pendingActions[side] = -1;
		levels[side] = 9;
		SoundChannels.configure(3 + side, 3, 0, 0);
		scrollStarted = false;
		states[side] = 0;
		clearSide(side);
		lineCount = 0;
		streak = 0;
		int zone = zones[side];
		progress[side] = 0;
		lastKeys[side] = -1;
		multipliers[side] = 1;
		outcomes[side] = -1;
		scheduleEvent(side, 10, -1);
		resetTimes[side] = currentTick();
	}

	/**
	 * Entry 7 is the side's level divided by 3, wrapped by cycleLengths[7]; e.g. level 10 with a
	 * cycle of 4 gives 3 % 4 = 3. It reads levelValues, so initSide must run first.
	 */
	public static void resetSide(int side) {
		boolean facingDefault = defaultFacing[side];
		facing[side] = facingDefault;
		startTimes[side] = currentTick();
		sideState[side][0] = 0;
		sideState[side][7] = levelValues[side] / 3 % cycleLengths[7];
		scheduleEvent(side, 0, -1);
		waiting[side] = false;
	}

	public static void holdSide(int side) {
		waiting[side] = true;
		scheduleEvent(side, 0, -1);
	}

	public static void finishSide(int side) {
		aiMode[side] = 3;
		finished[side] = true;
	}

	public static void deselect(int side) {
		highlighted[side] = false;
		selected[side] = false;
	}

	/**
	 * Sets bit 0 while keeping the other status bits.
	 */
	public static void markActive(int id) {
		writeStatus(id, (byte) (readByte(id, 0) | 1));
	}

	public static void clearActive(int id) {
		writeStatus(id, (byte) (readByte(id, 0) & 0xfe));
	}

	/**
	 * Clears bit 0 and sets bit 1, so status 1 or 3 becomes 2; the return is always true.
	 */
	public static boolean markDone(int id) {
		writeStatus(id, (byte) ((byte) (readByte(id, 0) & 0xfe) | 2));
		return true;
	}

	/**
	 * Zeroes every status bit and moves the id to 0,0; the return is always true.
	 */
	public static boolean resetStatus(int id) {
		writeStatus(id, (byte) 0);
		setPosition(id, 0, 0);
		return true;
	}

	/**
	 * Fixed-point ratio with 1024 meaning equal; e.g. 512 over 1024 gives 512. A zero divisor
	 * throws ArithmeticException.
	 */
	public static int ratio(int id) {
		return (scaledValue(id) << 10) / fixedValue(id);
	}

	/**
	 * Same product as bonusTimeFor; both scale the side's speed factor by GameTuning.timeUnit.
	 */
	public static int guardTimeFor(int side) {
		return speedFactors[side] * GameTuning.timeUnit;
	}

	public static int bonusTimeFor(int side) {
		return GameTuning.timeUnit * speedFactors[side];
	}

	public static StringBuffer bufferFor(int id) {
		return textBuffers[id - 375];
	}

	/**
	 * Byte 15 of the id's record selects which shared slot buffer holds its text.
	 */
	private static StringBuffer slotBuffer(int id) {
		return slotBuffers[readByte(id, 15)];
	}

	public static void clearSlot(int id) {
		slotBuffers[readByte(id, 15)].setLength(0);
		onSlotCleared(id);
	}

	/**
	 * Adding an element also clears wrapping, like clearQueue.
	 */
	public static void enqueue(int value) {
		queue.addElement(new Integer(value));
		wrapping = false;
	}

	/**
	 * outcomes[n] must be a valid index; resetSideState sets it to -1, and reading the table with
	 * -1 throws.
	 */
	private static void continueAction(int n) {
		byte outcome = outcomeTable[outcomes[n]];
		startAction(n, currentTick(), 3, attackTable[n][outcome], false);
	}

	/**
	 * Mask 245760 covers bits 14 to 17, so time plus one must fit in four bits, giving times 0 to
	 * 14.
	 */
	private static void setDelay(int n, int time) {
		writeBits(n, 245760, (byte) 14, time + 1);
	}

	/**
	 * Two bits at shift 6 hold time plus one, so only 0 to 2 survive the mask.
	 */
	private static void setMode(int n, int time) {
		writeBits(n, 192, (byte) 6, time + 1);
	}

	/**
	 * Restarts the progress for the new step and records its start tick before the sound plays.
	 */
	private static void advanceStep() {
		stepIndex++;

		lastStepTime = currentTick();
		stepProgress = 0;
		EffectPlayer.play(296, 0);
	}

	/**
	 * Clears the move request and shows whatever pendingMessage holds.
	 */
	public static void clearMove() {
		canMoveTo = false;
		showMessage(pendingMessage, true);
	}

	public static void applyPresets() {
		loadPresets(presetValues, presetCount);
	}

	public static void showDefault() {
		setState(10, 0);
	}

	public static void update() {
	}
}
