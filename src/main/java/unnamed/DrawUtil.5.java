/*
 * Loads game data from record-store streams into static tables, and runs the per-tick logic of a
 * two-unit round that reads those tables. The constructor parses a resource header of segments,
 * per-entry offsets and character ranges, then parses the trailing data block as a second
 * instance. The static loaders fill shared arrays: frame blocks, the string table, dialog
 * branches, and rating and channel records. updateGameState steps gameMode through its phases,
 * calling resetUnit for both units when a round ends. receiveAction and applyTransition move a
 * unit between action states using actionTables, actionRules and cellData.
 */
package unnamed;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.rms.RecordStore;

public class DrawUtil implements Enumeration {
	private static final char[][] charTable;
	private static final int[][] actionTables;
	private static final char[] charBuffer;
	private static final int[][] channelTable;
	private static final byte[] byteTable;
	private static final int[][] intTable;
	private static final int[][] columnTable;
	private static final byte[] keyBytes;
	private static final int[] animTimes;
	private static final int[] iconIds;
	public static final int getRemainingSpace[];
	public static final int dataDirectory;
	public static final int displayHeight;
	private static RecordStore recordStore;
	private static int currentLevel;
	private static int[][] intGrid;
	private static short[] branchStarts;
	private static short[][] blockOffsets;
	private static Vector queue;
	private static int[][] entityStates;
	private static byte[][] cellData;
	private static byte[] dialogTree;
	private static boolean dirty;
	private static int[][] frameTable;
	private static boolean[] disabled;
	private static boolean paused;
	private static int lastInput;
	private static int[][] inputBuffer;
	private static int counter;
	private static boolean loaded;
	private static boolean muted2;
	private static int[] baseMove;
	private static int[][] historyTimes;
	private static int lastRow;
	private static boolean dirty2;
	private static int[] levels;
	private static int nextScreen;
	private static boolean dirty4;
	private static int[] ratingHalf;
	private static int[] actionState;
	private static boolean visible;
	private static int[] ratingMid;
	private static boolean canMoveTo;
	private static int[] xPositions;
	private static int selectedIndex2;
	private static int[] levelCodes;
	private static boolean adFlag;
	private static boolean fireHeld;
	private static int[] aiValues;
	private static int[] actionInput;
	private static int[] alValues;
	private static int[] comboCounts;
	private static int alignMode;
	private static int gameMode;
	private static int stateStartTime;
	private static int arCount;
	private static int animProgress;
	private static int avIndex;
	private static int beIndex;
	private static int bgIndex;
	private static int chosenSlot;
	private static int holdStart;
	private static int blIndex;
	private static int bonusRemaining;
	private static int[] kinds;
	private static int[] hitPoints;
	private static int[] lastScores;
	private static int baseIndex;
	private static int[] scores;
	private static int[] hitCounts;
	private static int[] itemCounts;
	private static int[] cachedFlags;
	private static int[] ciValues;
	private static int scale;
	private static int[] attackMask;
	private static int[] frameCounts;
	private static int[] cols;
	private static int[] attackDelays;
	private static int dirtyFlags;
	private static int dirtyCount;
	private static int dmCount;
	private static int boardY;
	private static int idleTimer;
	private static int activeSlot2;
	private static int dzCount;
	private static int moveDelta;
	private static int etCount;
	private static int initialDepth = 2;
	private static int targetLevel;
	private static int fjIndex;
	public static int initialState;
	public static String[] stringTable;
	public static byte[][] actionRules;
	public static byte[] dataBytes;
	public static int screenHeight;
	public static int[] actionIndex;
	public static int[] actionType;
	public static int currentActionState[];
	public static int mapIndex;
	public static int bonusPerTick;
	public static int dbSize;
	public static int ejCount;
	private byte[] cellFlags;
	private DrawUtil subResource;
	private char[] rangeStarts;
	private int cursor;
	private int activeSlot3;
	private short[] frameTimes;
	private int[] glyphIndices;
	private byte[] frameNums;
	private int imageStart;
	private int[] frameDurations;
	private byte[] deltaX;
	private short[] deltaY;
	private int rangeCount;

	public DrawUtil(InputStream stream, byte[] table) throws IOException {
		try {
			stream.read();
			stream.read();
			stream.read();
			if (stream.read() != 100) {
			}
			imageStart = stream.read();
			activeSlot3 = stream.read();
			cursor = (byte) stream.read();
			// The header continues with segCount pairs, each a width and the number of entries
			// that segment holds.
			int segCount = stream.read();
			int[] segFirst = new int[segCount];
			int[] segSecond = new int[segCount];
			for (int s = 0; s < segCount; s++) {
				segFirst[s] = stream.read();
				segSecond[s] = stream.read();
			}
			// Counts are 16-bit little-endian with the low byte first, so bytes 0x2C, 0x01 give
			// 300 entries.
			int entryCount = stream.read() | stream.read() << 8;
			deltaX = new byte[entryCount];
			frameNums = new byte[entryCount];
			cellFlags = new byte[entryCount];
			deltaY = new short[entryCount];
			frameTimes = new short[entryCount];
			int maxWidth = segFirst[0];
			int curWidth = maxWidth;
			int segIndex = 0;
			int rowCount = 0;
			int rowOffset = 0;
			int segOffset = 0;
			// Each entry records its segment's width, the sum of earlier segment widths, and the
			// running sum of deltaX inside its own segment. For example, segments (8,2),(10,1)
			// with deltaX 3,4,5 give entries (width 8, segOff 0, row 0), (8, 0, 3), (10, 8, 0).
			for (int entry = 0; entry < entryCount; entry++) {
				deltaX[entry] = (byte) stream.read();
				cellFlags[entry] = (byte) stream.read();
				frameNums[entry] = (byte) curWidth;
				frameTimes[entry] = (short) segOffset;
				deltaY[entry] = (short) rowOffset;
				rowCount++;
				rowOffset += deltaX[entry];
				// a segment is complete once it holds its declared number of entries
				if (rowCount >= segSecond[segIndex]) {
					rowCount = 0;
					rowOffset = 0;
					segIndex++;
					segOffset += curWidth;
					if (segIndex < segCount) {
						curWidth = segFirst[segIndex];
						if (curWidth > maxWidth) {
							maxWidth = curWidth;
						}
					}
				}
			}
			// Each range is a 16-bit little-endian start character followed by a count byte.
			// glyphIndices holds the prefix sums of these counts, so counts 5 and 3 put the
			// ranges' glyphs at 0 and 5.
			rangeCount = stream.read() | stream.read() << 8;
			rangeStarts = new char[rangeCount];
			frameDurations = new int[rangeCount];
			glyphIndices = new int[rangeCount];
			int charOffset = 0;
			for (int idx = 0; idx < rangeCount; idx++) {
				rangeStarts[idx] = (char) (stream.read() | stream.read() << 8);
				frameDurations[idx] = stream.read();
				glyphIndices[idx] = charOffset;
				charOffset += frameDurations[idx];
			}
			// Unlike the counts above, this length is read big-endian, with the high byte first.
			int dataLen = stream.read() << 8 | stream.read();
			byte[] data = new byte[dataLen];
			stream.read(data, 0, dataLen);
			// The trailing block is parsed from the byte array as a nested DrawUtil that shares
			// the same table.
			subResource = new DrawUtil(data, dataLen, 0, table, false, false);
		} catch (ArrayIndexOutOfBoundsException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns false only when the record chosen through keyBytes and iconIds cannot be opened;
	 * read failures are printed and still return true. Kinds 5 and above load at the start of
	 * dataBytes. Lower kinds use a window per index, so index 1 starts at 6100 + 251 = 6351.
	 */
	public static boolean loadFrames(int index, int kind) {
		InputStream stream = openRecordStream(iconIds[keyBytes[(kind * 26) + 0]]);
		if (stream != null) {
			readStats(kind, intGrid[index]);
			int offset;
			if (kind >= 5) {
				offset = 0;
			} else {
				offset = (6100 * index) + 250 + 1;
			}
			try {
				// The bytes are cast to signed and then corrected back to 0..255; 0xC8 reads as
				// -56 and becomes 200.
				int frameW = (byte) stream.read();
				int frameH = (byte) stream.read();
				if (frameW < 0) {
					frameW = 256 + frameW;
				}
				if (frameH < 0) {
					frameH = 256 + frameH;
				}
				int k = 0;
				frameCounts[index] = frameW;
				cols[index] = frameH;
				aiValues[index] = (byte) stream.read();
				comboCounts[index] = (byte) stream.read();
				byte count = (byte) stream.read();
				// header: count unsigned values followed by little-endian block lengths
				byte[] raw = new byte[(2 * (byte) stream.read()) + count];
				stream.read(raw);
				// The first count bytes become unsigned values stored as frameTable[index].
				int[] values = new int[count];
				for (; k != count; k++) {
					int v;
					if (raw[k] < 0) {
						v = 256 + raw[k];
					} else {
						v = raw[k];
					}
					values[k] = v;
				}
				frameTable[index] = values;
				int j = 0;
				// Each pair after the values is a little-endian block length; bytes 0x10, 0x02
				// give 528. Each block is read into dataBytes at offset, its start is kept in
				// blockOffsets[index][j], and offset then advances, so blocks sit back to back.
				while (j < (raw.length - count) / 2) {
					int len = (raw[count + (j * 2) + 1] & 0xff) << 8 | raw[count + (j * 2)] & 0xff;
					try {
						stream.read(dataBytes, offset, len);
					} catch (IOException ex) {
						ex.printStackTrace();
					}
					blockOffsets[index][j] = (short) offset;
					j++;
					offset += len;
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			return true;
		}
		return false;
	}

	/**
	 * Record 12 is a series of blocks, each a 750-byte offset table followed by text. Blocks
	 * before target are skipped by their text size. The target block fills stringTable[0..374].
	 * remaining starts at the record's span length and loses each block's size, so the leftover
	 * bytes can be skipped at the end.
	 */
	public static void loadStrings(int target) {
		int remaining = getSpanLength(12);
		try {
			DataInputStream stream = openRecordStream(12);
			byte[] chunk = new byte[750];
			int[] offsets = new int[376];
			offsets[0] = 0;
			int block = 0;
			int maxLen;
			// each block holds 375 string offsets followed by the string characters
			while (true) {
				stream.read(chunk);
				int left = remaining - chunk.length;
				int pos = 0;
				maxLen = 0;
				int n = 0;
				// Offsets are cumulative character end positions, and offsets[0] is 0, so string n
				// has offsets[n+1] - offsets[n] characters. maxLen keeps the longest string, so
				// one buffer fits every string; ends 4 and 9 give lengths 4 and 5, and maxLen 5.
				while (n != 375) {
					int lo = chunk[pos];
					int pos2 = pos + 1;
					if (lo < 0) {
						lo = 256 + lo;
					}
					pos = pos2 + 1;
					int hi = chunk[pos2];
					if (hi < 0) {
						hi = 256 + hi;
					}
					int value = hi << 8 | lo;
					int len = value - offsets[n];
					if (len <= maxLen) {
						len = maxLen;
					}
					n++;
					offsets[n] = value;
					maxLen = len;
				}
				// Text uses two bytes per character, so a block whose last offset is 1200 holds
				// 2400 bytes of text.
				int size = offsets[375] * 2;
				remaining = left - size;
				if (block == target) {
					break;
				}
				stream.skip(size);
				block++;
			}
			byte[] text = new byte[offsets[375] * 2];
			stream.read(text);
			char[] chars = new char[maxLen];
			int pos = 0;
			// Characters are stored high byte first, the reverse of the offset table. Reusing the
			// single chars buffer works because the String constructor copies the characters it is
			// given.
			for (int s = 0; s != 375; s++) {
				int len = offsets[s + 1] - offsets[s];
				for (int c = 0; c != len; c++) {
					int hi = text[pos];
					pos++;
					if (hi < 0) {
						hi = 256 + hi;
					}
					int lo = text[pos];
					pos++;
					if (lo < 0) {
						lo = 256 + lo;
					}
					chars[c] = (char) (hi << 8 | lo);
				}
				stringTable[s] = new String(chars, 0, len);
			}
			if (remaining > 0) {
				stream.skip(remaining);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads a count, then count big-endian 16-bit end offsets; branch i spans branchStarts[i] to
	 * branchStarts[i+1] of dialogTree. For example, count 2 with ends 10 and 25 gives branchStarts
	 * 0, 10, 25 and a 25-byte dialogTree.
	 */
	public static void loadCodes(DataInputStream stream) {
		try {
			int count = stream.readUnsignedByte();
			byte[] raw = new byte[2 * count];
			branchStarts = new short[count + 1];
			int rawPos = 0;
			int idx = 0;
			stream.read(raw);
			branchStarts[0] = 0;
			for (; idx != count; idx++) {
				int value = 0;
				for (int b = 0; b != 2; b++) {
					int by = raw[rawPos];
					rawPos++;
					if (by < 0) {
						by += 256;
					}
					value = value << 8 | by;
				}
				branchStarts[idx + 1] = (short) value;
			}
			dialogTree = new byte[branchStarts[count]];
			stream.read(dialogTree);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Record 13 is read at a fixed size of 115 bytes. The first 25 signed bytes fill five tables
	 * of five entries, in the order listed; the remaining 90 form fifteen 6-byte channel records.
	 */
	public static void loadRatings() {
		DataInputStream stream = openRecordStream(13);
		int[][] tables = {levels, ratingHalf, xPositions, ratingMid, levelCodes};
		try {
			byte[] raw = new byte[(5 * tables.length) + 90];
			int pos = 0;
			stream.read(raw);
			for (int t = 0; t != tables.length; t++) {
				int j = 0;
				while (j != 5) {
					tables[t][j] = raw[pos];
					j++;
					pos++;
				}
			}
			// Each level code is scaled by 32/100 with integer division, so 50 becomes 1600 / 100
			// = 16.
			for (int t = 0; t != 5; t++) {
				levelCodes[t] = (levelCodes[t] << 5) / 100;
			}
			// 15 records: a 4-byte big-endian value followed by two signed bytes
			for (int t = 0; t != 15; t++) {
				int j = 0;
				channelTable[t] = new int[3];
				int by;
				int value = 0;
				int end;
				while (true) {
					end = pos;
					if (j == 4) {
						break;
					}
					pos = end + 1;
					by = raw[end];
					if (by < 0) {
						by += 256;
					}
					j++;
					value = value << 8 | by;
				}
				channelTable[t][0] = value;
				// The two trailing fields stay signed, unlike the assembled value; bytes 00 00 01
				// 02 FF 03 give the row 258, -1, 3.
				channelTable[t][1] = raw[end];
				int[] row = channelTable[t];
				int after = end + 1;
				int after2 = after + 1;
				row[2] = raw[after];
				pos = after2;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		System.gc();
	}

	/**
	 * Counts the free slots at currentLevel, then walks them to take the pick-th one. With free
	 * slots 1 and 3 and pick 1, the slot is 3. A pick not below the count leaves the slot at -1.
	 */
	private static void advanceLevel(boolean animate) {
		int count = 0;
		int fighter = fjIndex;
		int baseP = baseOf(fighter);
		int level = currentLevel;
		for (int s = 0; s < 5; s++) {
			if (isFree(s, level)) {
				count++;
			}
		}
		int slot = 0;
		int pick = randomBetween(0, count);
		int seen = 0;
		// pick the n-th free slot, or -1 if none
		while (true) {
			if (slot >= 5) {
				slot = -1;
				break;
			}
			if (isFree(slot, level)) {
				if (pick == seen) {
					break;
				}
				seen++;
			}
			slot++;
		}
		chosenSlot = slot;
		// The target level is the fighter's base plus a random offset, passed through clampIndex
		// and then floored at 0.
		targetLevel = clampIndex(baseP + randomBetween(0, 2));
		if (targetLevel < 0) {
			targetLevel = 0;
		}
		distributePoints(fighter, chosenSlot, targetLevel);
		int atLast;
		// Mode 135 marks the last row (lastRow - 1) and 133 any other; drawSprite receives the
		// level counted from one. The LEVEL_UP flag and the selected slot are set before the state
		// is saved.
		if (currentLevel != lastRow - 1) {
			atLast = 0;
		} else {
			atLast = 1;
		}
		int mode;
		if (atLast != 0) {
			mode = 135;
		} else {
			mode = 133;
		}
		GameHud.drawSprite(blIndex, chosenSlot, targetLevel, mode, currentLevel + 1, animate);
		setFlagState(GameState.LEVEL_UP, true);
		selectedIndex2 = chosenSlot;
		saveState();
	}

	/**
	 * Uses the same pick-the-n-th-slot walk as advanceLevel, but over present slots. scale rises
	 * every round, so each later round asks clampIndex for a higher index.
	 */
	private static void beginRound() {
		int slot = 0;
		bgIndex = clampIndex(baseOf(baseIndex) + scale);
		int present = 0;
		for (; slot < 5; slot++) {
			if (isPresent(slot)) {
				present++;
			}
		}
		int found = 0;
		int pick = randomBetween(0, present);
		int seen = 0;
		while (true) {
			if (found >= 5) {
				found = -1;
				break;
			}
			if (isPresent(found)) {
				if (pick == seen) {
					break;
				}
				seen++;
			}
			found++;
		}
		activeSlot2 = found;
		distributePoints(baseIndex, activeSlot2, bgIndex);
		scale++;
		refreshStats(true);
		// Unit 1 gets a tenth of its weight plus bonusRemaining, capped at its full weight; weight
		// 200 and bonus 5 give min(25, 200) = 25.
		if (bonusRemaining >= 0) {
			int points = playerWeight(1);
			awardPoints(1, Math.min((points * 10) / 100 + bonusRemaining, points));
		}
	}

	/**
	 * The winner (unit == other) gets an attack delay of 19. The loser gets 1 when fresh, which
	 * updateGameState passes as timeUp; otherwise it gets 3 and baseMove is set to 11.
	 */
	public static void resetUnit(int unit, int other, boolean fresh) {
		attackMask[unit] = 11;
		if (unit != other) {
			if (!fresh) {
				attackDelays[unit] = 3;
				baseMove[unit] = 11;
			} else {
				attackDelays[unit] = 1;
			}
		} else {
			attackDelays[unit] = 19;
		}
		disabled[unit] = true;
		actionInput[unit] = -1;
		kinds[unit] = 0;
		// updateGameState resets unit 1 before unit 0, so this scoring runs once per round end.
		// When unit 1 won, the bonus is seconds left times 7, plus its score times 3, plus any
		// score lead times its weight. For example, 20000 ms elapsed gives 40 × 7 = 280, scores[1]
		// = 10 adds 30, and a lead of 2 at weight 5 adds 10, for 320.
		if (unit != 0) {
			dirtyCount = 0;
			if (moveDelta == 1) {
				dirtyCount += ((60000 - (nowMillis() - dzCount)) / 1000 * 7) + (scores[1] * 3);
				int diff = lastScores[0] - lastScores[1];
				if (diff > 0) {
					dirtyCount += diff * playerWeight(0);
				}
			}
			int side = 0;
			dirtyFlags += dirtyCount;
			dmCount += dbSize;
			for (; side < 2; side++) {
				hitPoints[side] = remainingTime(side);
				markDirty(side);
			}
		}
		resetAnimation(unit);
		// Units whose action type is 7 keep their current item and are not restarted.
		if (actionType[unit] != 7) {
			restartItem(unit, 11, attackDelays[unit]);
		}
	}

	public static void updateTimers() {
		// avIndex holds a start time, with -1 meaning off. After 2 s the avatar is cleared, unless
		// a round is active; then the timer is moved to now - 1900, so it is checked again 100 ms
		// later.
		if (avIndex >= 0) {
			int now = nowMillis();
			if (now - avIndex > 2000) {
				if (peekState() != GameState.ROUND_ACTIVE) {
					avIndex = -1;
					clearAvatar();
				} else {
					avIndex = now - 1900;
				}
			}
		}
		updateScroll();
		updateFighter(1);
		updateFighter(0);
		TurnController.updateTurns();
		int now = nowMillis();
		// idleTimer also uses -1 for off. One second after it starts, unit 0 is given its full
		// weight. It restarts whenever unit 0's score is below that weight.
		if (idleTimer >= 0 && now - idleTimer >= 1000) {
			awardPoints(0, playerWeight(0));
			idleTimer = -1;
		}
		if (idleTimer < 0 && scores[0] < playerWeight(0)) {
			idleTimer = now;
		}
	}

	public static void updateGameState() {
		// Everything here runs only while adFlag is set. In gameMode 1 the fireHeld latch makes
		// the mover's item count and sound happen once per entry into that mode.
		if (adFlag) {
			if (gameMode == 1 && !fireHeld) {
				int mover = moveDelta;
				itemCounts[mover]++;
				fireHeld = true;
				if (mover != 1) {
					SoundManager.play(8, false);
				} else {
					SoundManager.play(9, false);
				}
			}
			int pressed;
			if (gameMode == 3) {
				pressed = 1;
			} else {
				pressed = 0;
			}
			// In gameMode 3 the latch is released. A mover whose item count exceeds initialDepth /
			// 2 (more than 1 at the default of 2) ends the session unless a round is active, and
			// returns in both cases. Otherwise play advances by one tick.
			if (pressed != 0) {
				fireHeld = false;
				int mover = moveDelta;
				if (itemCounts[mover] > initialDepth / 2) {
					if (peekState() != GameState.ROUND_ACTIVE) {
						int count = itemCounts[mover];
						nextScreen = -2;
						adFlag = false;
					}
					return;
				}
				etCount++;
				tickPlay();
			}
			switch (gameMode) {
				case 0: {
					int elapsed = nowMillis() - stateStartTime;
					// alignMode 0 waits until elapsed × 80 reaches 184320, which is 2304 ms,
					// keeping the progress in ejCount and returning early. Mode 1 then waits 1 s
					// before beginPhase(0), and mode 2 waits for unit 0's action type to reach 0.
					switch (alignMode) {
						case 0:
							if ((ejCount = elapsed * 80) >= 184320) {
								alignMode = 1;
								stateStartTime = nowMillis();
								beginPhase(1);
							} else {
								return;
							}
							break;
						case 1:
							if (elapsed > 1000) {
								alignMode = 2;
								stateStartTime = nowMillis();
								beginPhase(0);
							}
							break;
						case 2:
							if (actionType[0] == 0) {
								alignMode = 3;
							}
							break;
						default:
							break;
					}
					break;
				}
				case 1:
					// holdStart is set on the first tick both units are ready and stays -1 until
					// then. confirmHold runs once they have been ready for more than 2 s.
					if (isReady(1) && isReady(0)) {
						if (holdStart == -1) {
							holdStart = nowMillis();
						}
						if (nowMillis() - holdStart > 2000) {
							confirmHold();
						}
					}
					break;
				case 2: {
					// The round ends when either score reaches zero, or when 60 s pass in any
					// state other than UNTIMED. Elapsed time is capped at 60000 for later scoring.
					arCount = nowMillis() - dzCount;
					boolean timeUp;
					if (peekState() != GameState.UNTIMED) {
						if (arCount >= 60000) {
							timeUp = true;
						} else {
							timeUp = false;
						}
					} else {
						timeUp = false;
					}
					if (scores[0] != 0 && scores[1] != 0 && !timeUp) {
						break;
					}
					int winner;
					arCount = Math.min(arCount, 60000);
					// Scores are compared relative to each unit's weight, and ties go to unit 0.
					// Scores 30 and 20 with weights 100 and 50 give 20 × 100 = 2000 > 30 × 50 =
					// 1500, so unit 1 wins.
					if (scores[1] * playerWeight(0) > scores[0] * playerWeight(1)) {
						winner = 1;
					} else {
						winner = 0;
					}
					moveDelta = winner;
					resetUnit(1, moveDelta, timeUp);
					resetUnit(0, moveDelta, timeUp);
					holdStart = -1;
					gameMode = 1;
					break;
				}
				case 3:
					return;
				default:
					break;
			}
			updateScroll();
			updateFighter(1);
			updateFighter(0);
			TurnController.updateTurns();
		}
	}

	/**
	 * Requires each actionTables row to begin with its own state number, and throws otherwise.
	 * Kind 4 starts a combo from the first of the seven actionRules bytes for that value,
	 * returning false if it is blocked. Kind 2 in state 0 is passed to sequence matching.
	 */
	public static boolean receiveAction(int unit, int kind, int value) {
		if (actionTables[actionState[unit]][0] == actionState[unit]) {
			if (kind != 4) {
				if (actionState[unit] == 0 && kind == 2) {
					return matchSequence(unit, value);
				}
				int[] table = actionTables[actionState[unit]];
				// transitions are stored as groups of five values, terminated by -1
				for (int idx = 2; table[idx] != -1; idx += 5) {
					int tKind = table[idx + 0];
					int tVal = table[idx + 1];
					int tNext = table[idx + 2];
					int hit = 0;
					int tA = table[idx + 3];
					int tB = table[idx + 4];
					// Kinds 0 to 3 match when the stored value is 0, which accepts any value, or
					// equals value; other kinds never match. A hit with a nonzero next state is
					// applied and scanning continues; the first hit with next 0 returns true.
					if (tKind == kind) {
						switch (tKind) {
							case 0:
							case 1:
							case 2:
							case 3:
								if (tVal != 0) {
									if (value == tVal) {
										hit = 1;
									} else {
										hit = 0;
									}
									break;
								}
								hit = 1;
						}
					}
					if (hit != 0) {
						applyTransition(unit, kind, value, tNext, tA, tB);
						if (tNext == 0) {
							return true;
						}
					}
				}
			} else {
				byte code = actionRules[actionIndex[unit]][value * 7];
				if (isBlocked(unit, code)) {
					return false;
				}
				actionInput[unit] = value;
				cachedFlags[unit] = 0;
				setStance(unit, stateFor(unit, code));
				return true;
			}
		} else {
			throw new ArrayIndexOutOfBoundsException((new StringBuffer("ActionStateProcessor.receive: wrong action table configuration; actionState = ")).append(actionState).toString());
		}
		return false;
	}

	/**
	 * Acts only when next is 0. Any mode that leaves handled at 0, including a step refused in
	 * state 9, sets the stance to 7. Mode 3 falls into the -1 branch, and mode 4 is replayed as
	 * mode 2.
	 */
	public static void applyTransition(int unit, int kind, int value, int next, int mode, int arg) {
		if (next == 0) {
			int state = currentActionState[unit];
			int handled = 0;
			switch (mode) {
				case 3:
				case 4:
					if (currentActionState[unit] != 9 || TurnController.advanceStep(unit, actionIndex[unit])) {
						if (mode == 4) {
							applyTransition(unit, kind, value, next, 2, arg);
							return;
						}
					} else {
						break;
					}
				case -1:
					handled = 1;
					if (actionState[unit] == 3) {
						changeState(unit, ciValues[unit]);
					}
					break;
				case 0: {
					// Each state owns 13 bytes in cellData; bytes 8 and 9 give the follow-up state
					// for inputs 13 and 11, with -1 meaning none.
					byte codeOn13 = cellData[actionIndex[unit]][(state * 13) + 8];
					byte codeOn11 = cellData[actionIndex[unit]][(state * 13) + 9];
					if (value == 13 && codeOn13 != -1) {
						ciValues[unit] = codeOn13;
						handled = 1;
					}
					if (value == 11 && codeOn11 != -1) {
						ciValues[unit] = codeOn11;
						handled = 1;
					}
					if (handled != 0) {
						inputBuffer[unit][1] = value;
						notifyHit(unit, inputBuffer[unit], 2);
					}
					break;
				}
				case 1: {
					int[] keys = new int[3];
					keys[0] = 13;
					keys[1] = 11;
					keys[2] = 9;
					int k = 0;
					while (true) {
						if (k >= keys.length) {
							break;
						}
						// Bytes 10 to 12 pair with inputs 13, 11 and 9. The first one that matches
						// while the unit is overdue picks the new stance.
						byte code = cellData[actionIndex[unit]][(state * 13) + 10 + k];
						if (value == keys[k] && code != -1 && isOverdue(unit)) {
							hitCounts[unit]++;
							handled = 1;
							arg = stateFor(unit, code);
							break;
						}
						k++;
					}
					break;
				}
				case 2:
					handled = 1;
					// Mode 2 always counts as handled. Each overdue step moves to the next of the
					// combo's seven actionRules bytes, and a -1 byte ends the combo by clearing
					// actionInput.
					if (actionInput[unit] != -1 && isOverdue(unit)) {
						cachedFlags[unit]++;
						byte code = actionRules[actionIndex[unit]][(actionInput[unit] * 7) + cachedFlags[unit]];
						if (code != -1) {
							hitCounts[unit]++;
							arg = stateFor(unit, code);
						} else {
							actionInput[unit] = -1;
						}
					}
					break;
				default:
					break;
			}
			if (handled == 0) {
				arg = 7;
			}
			setStance(unit, arg);
		}
	}
}
