/*
 * Static helper state and routines for a MIDP game, plus an Enumeration over a Vector of items.
 * Packed records addressed by an int id are read and written through readByteAt, readIntAt,
 * readShortAt and the write*Field helpers at fixed byte offsets. Resource records are fetched
 * through per-file DataInputStreams that only move forward and are reopened to seek backward.
 * Other routines build commands in a shared int buffer, keep a stack of state codes in a Vector,
 * run per-id timers that can be frozen, and parse int and byte arrays packed into String
 * characters.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Instances enumerate their items Vector from the cursor position, skipping slots that were nulled
 * by removeItem.
 */
public class DrawUtil implements Enumeration
{
	private static final char[][] charTable;
	private static final char[] charBuffer;
	private static final int[][] idPairs;
	private static final byte[] byteTable;
	private static final int[][] pairTable;
	private static final int[][] intTable;
	private static final byte[] flagBytes;
	private static final int[][] columnTable;
	private static final byte[] keyBytes;
	private static final int[] bannerX;
	private static final int[] blockOffsets;
	public static final int[] levelCounts;
	public static final String[] labels;
	public static final int[] valueTable;
	public static final int[] barHeights;
	public static final int[] cellQueue;
	private static String[] names;
	/**
	 * Entries are set to null by releaseMatching unless their index is listed as one to keep.
	 */
	private static DrawUtil[] fontCache;
	private static byte[][] animData;
	private static long lastTapTime;
	private static short[] frameFlags;
	private static int[] animIndex;
	private static boolean[] frameLoaded;
	private static boolean hitPending;
	private static RecordStore recordStore;
	private static boolean[] loopFlags;
	private static int[][] intGrid;
	private static DrawUtil activeGame;
	private static int[] animSet;
	/**
	 * Next free position in commandBuffer; writeIntArray and writeGroup append there and advance
	 * it.
	 */
	private static int commandLength;
	private static long[] lastTimes;
	private static int[] commandBuffer;
	/**
	 * One input stream per resource file, lazily opened by ensureStream and shared by every
	 * openRecordStream call for that file.
	 */
	private static DataInputStream[] streams;
	/**
	 * Stack of Integer state codes; the last element is the top read by peekState.
	 */
	private static Vector queue;
	private static boolean gameOver;
	private static int[] blockState;
	private static boolean dirty;
	private static long frameTime;
	private static String currentText;
	private static short[] frameStarts;
	private static RecordStore recordStore2;
	private static boolean paused;
	private static int[] counts;
	private static boolean[] doneFlags;
	private static int counter;
	private static long[] stampTimes;
	private static int[][] fontMetrics;
	private static int[] jumpCounts;
	private static int[] keyCounts;
	private static int[] lengths;
	private static int lastValue;
	private static int[][] historyIds;
	private static DrawUtil current;
	private static int[] counts2;
	private static int[] outcomes;
	private static boolean dirty2;
	private static int selectedIndex;
	private static int[] levels;
	private static int[][] stateLengths;
	/**
	 * Per-id flag for the timers: while nonzero, elapsedTime returns the snapshot held in
	 * keyCounts instead of a live value.
	 */
	private static int[] averageCount;
	private static boolean flagSet;
	private static int[] entryTable;
	private static int[] ratingHalf;
	private static int[] actionState;
	private static boolean visible;
	private static int[] weights2;
	private static int[] xPositions;
	private static boolean inputLocked;
	private static boolean enabled;
	private static int baseOffset;
	private static int[] actionQueue;
	private static boolean altLayout;
	private static int scrollOffset;
	/**
	 * Byte position of each file stream, measured past the file's index block, so openRecordStream
	 * knows how far to skip.
	 */
	private static int[] streamOffsets;
	private static boolean exitRequested;
	private static int choiceState;
	private static int[] levelCodes;
	private static int cursorPos;
	private static int anchor;
	private static boolean wrapping;
	private static int actionType;
	private static int[] heights;
	private static boolean hovered;
	private static int activeCount;
	private static boolean leftAvailable;
	private static int keyCount;
	private static int[] actionInput;
	private static int gameMode;
	private static int rowCount;
	private static int animProgress;
	private static int[] scrollSprites;
	private static int[] advances;
	private static int baseIndex;
	private static int[] cursorStates;
	private static int bgIndex;
	private static int blockIndex;
	private static int activeCount2;
	private static int modeState;
	private static int[] ids;
	private static int[] lastScores;
	private static int bgColor;
	private static int[] scores;
	private static int boxY;
	private static int[] yValues;
	private static int[] hitCounts;
	private static int[] actionIds;
	private static int[] itemCounts;
	private static int[] cachedFlags;
	private static int[] fontIds;
	private static int[] baseHits;
	private static int[] attackDelays;
	private static int viewHeight;
	private static int[] flagArray;
	private static int markCount;
	private static int downCount;
	private static int moveDelta;
	private static int eventCount;
	private static int effectOffset;
	private static int initialDepth = 2;
	private static int frameDelay;
	private static int fieldIndex;
	private static int fontId;
	private static int freezeIndex;
	private static int gapSize;
	private static int groupIndex;
	private static int cleanupCount;
	public static int highlight;
	public static byte[] dataBytes;
	public static int[][] frameTable2;
	public static Random random;
	public static int[] actionQueueRef;
	public static int[] actionTypeRef;
	public static int defaultIndex;
	public static int entrySize;
	public static int eventTotal;
	public static int contentY;
	private byte[] cellFlags;
	/**
	 * Index of the next items slot to examine; setDirection stores -1 or 1 here.
	 */
	private int cursor;
	/**
	 * Counts slots nulled through removeItem on the parent; stopPlayer resets it to -1 when the
	 * stopped player index matches it.
	 */
	private int activeSlot3;
	private int imageStart;
	private Player[] players;
	public DrawUtil parent;
	public Vector items;
	
	/**
	 * These accessors read a fixed offset of the packed record for id; bankOf and cellBank both
	 * read byte 11.
	 */
	public static int fontStyle(int id)
	{
		return readByteAt(id, 9);
	}
	
	public static int bankOf(int id)
	{
		return readByteAt(id, 11);
	}
	
	public static int cellBank(int id)
	{
		return readByteAt(id, 11);
	}
	
	private static int lowBits(int id)
	{
		return readIntAt(id, 32);
	}
	
	public static int fontWidth(int id)
	{
		return findFontOffset(readIntAt(id, 5));
	}
	
	public static int byteOf(int id)
	{
		return lengthOfEntry(readIntAt(id, 5));
	}
	
	public static int bodyExtra(int id)
	{
		return fontIds[id];
	}
	
	public static int entryCount(int id)
	{
		return ids[id];
	}
	
	public static int entryValue(int id)
	{
		return scores[id];
	}
	
	public static int entryZone(int id)
	{
		return itemCounts[id];
	}
	
	public static int offsetOf(int id)
	{
		return outcomes[id];
	}
	
	/**
	 * Returns the last index whose threshold in column 0 is <= inputValue, assuming ascending
	 * thresholds, and returns 0 when the input is below the first threshold or the table is empty.
	 * With thresholds {0, 100, 250}, input 120 stops at index 2 and yields 1.
	 */
	public static int countBelow(int inputValue)
	{
		int result = 0;
		int index = 0;
		
		while (index < idPairs.length && inputValue >= idPairs[index][0])
		{
			result = index;
			index++;
		}
		
		return result;
	}
	
	/**
	 * Sums column 1 of fontMetrics, stopping at the first row whose value is not positive, so a
	 * zero row ends the list.
	 */
	private static int totalLength()
	{
		int total = 0;
		
		for (int i = 0; i < fontMetrics.length && fontMetrics[i][1] > 0; i++)
		{
			total += fontMetrics[i][1];
		}
		
		return total;
	}
	
	public static int shiftedValue(int id)
	{
		// Moves the stored value into the upper 16 bits, so a stored 3 gives 196608.
		return actionQueue[id] << 16;
	}
	
	public static int valueAt(int id)
	{
		return actionQueue[id];
	}
	
	public static int sizeAt(int id)
	{
		return animIndex[id];
	}
	
	private static int lengthAt(int id)
	{
		return blockState[id];
	}
	
	public static int lengthOf(int id)
	{
		return blockState[id];
	}
	
	public static int widthAt(int id)
	{
		return actionQueueRef[id];
	}
	
	/**
	 * Before reading the record linked at offset 20, the held key is released, the group is reset
	 * and the entry is added. Code 1 selects menu state 11. Any other code scrolls the linked item
	 * and selects state 12.
	 */
	public static void drawItem(int id)
	{
		byte code = readByteAt(id, 19);
		KeyEventQueue.removeHeldKey(id);
		resetGroup(id);
		addEntry(id);
		int next = readIntAt(id, 20);
		short width = readShortAt(next, 5);
		
		if (code == 1)
		{
			setMenuState(11);
		}
		else
		{
			int baseX = GameCanvas.getInstance().textBox.lineCount;
			// Offset centers a line within half the linked width and moves up one line height per
			// extra text line: width 100, lineHeight 10 and 3 lines give 50 - 5 - 20 = 25.
			scrollHorizontal(next, width / 2 - LabelRenderer.lineHeight / 2 - LabelRenderer.lineHeight * (baseX - 1));
			setMenuState(12);
		}
	}
	
	private static void scheduleSound(int keyCode, int base, int multiplier)
	{
		// Assign a free sprite slot if not yet assigned for this key
		if (scrollSprites[keyCode] < 0)
		{
			scrollSprites[keyCode] = SpriteTable.findFreeSlot();
		}
		
		int spriteId = scrollSprites[keyCode];
		
		// Select random frame
		SpriteTable.ensureSpriteType(spriteId, 4);
		int totalFrames = SpriteTable.getFrameCount(4);
		// Math.abs of a remainder gives 0 to totalFrames - 1. A zero frame count, multiplier or
		// view height minus sprite height would throw ArithmeticException on the modulus below.
		int frame = Math.abs(random.nextInt() % totalFrames);
		SpriteTable.setCurrentFrame(spriteId, frame);
		
		// Compute timing parameters
		int elapsed = currentTime() - boxY;
		// Elapsed milliseconds become a growing x shift: 1500 ms gives 1500 * 20 / 1000 = 30,
		// doubled to 60.
		int timeFactor = Math.abs((elapsed * 20) / 1000) * 2;
		int spriteHeight = SpriteTable.getSpriteHeight(4);
		
		// Random position past the elapsed-time offset, within the view height
		int startX = base + timeFactor + Math.abs(random.nextInt() % multiplier);
		int startY = Math.abs(random.nextInt() % (viewHeight - spriteHeight));
		
		SpriteTable.setSpritePosition(spriteId, startX, startY);
	}
	
	public static void setFlag(int id, boolean finished)
	{
		// flagArray holds 8 ints per id and slot 5 is the finished flag, read back by isEnabled2.
		flagArray[(id * 8) + 5] = finished ? 1 : 0;
	}
	
	/**
	 * Layout from start: one char holds the count, one holds a bit width, then one char per value.
	 * A value above 2^bits - 1 becomes negative: with width 4, neg is 15, so char 17 decodes to 15
	 * - 17 = -2 and char 15 stays 15.
	 */
	public static int[] readIntArray(int start, String data)
	{
		int count = data.charAt(start++);
		int maxValue = 1 << data.charAt(start++);
		int neg = maxValue - 1;
		int[] result = new int[count];
		
		for (int i = 0; i < count; i++)
		{
			result[i] = data.charAt(start++);
			
			if (result[i] > neg)
			{
				result[i] = neg - result[i];
			}
		}
		
		return result;
	}
	
	/**
	 * First char is the count. Chars above 127 map to 127 - value, so 130 becomes -3, before the
	 * cast to byte.
	 */
	public static byte[] readByteArray(int start, String data)
	{
		int offset = start++;
		int count = data.charAt(offset);
		byte[] result = new byte[count];
		
		for (int i = 0; i < count; i++)
		{
			int value = data.charAt(start++);
			
			if (value > 127)
			{
				value = 127 - value;
			}
			
			result[i] = (byte) value;
		}
		
		return result;
	}
	
	/**
	 * Appends [eventId, length, values...] at commandLength, so commandBuffer must have room for
	 * length + 2 more ints.
	 */
	public static void writeIntArray(int eventId, int[] list, int length)
	{
		int start = commandLength;
		commandBuffer[start++] = eventId;
		commandBuffer[start++] = length;
		
		for (int i = 0; i != length; i++)
		{
			commandBuffer[start++] = list[i];
		}
		
		commandLength = start;
	}
	
	/**
	 * Field code 0 is always written; bit 0 and bit 1 of optFlags add codes 1 and 2. With optFlags
	 * 3, the count slot gets 3 and commandLength advances by 5.
	 */
	public static void writeGroup(int eventId, int optFlags)
	{
		int startPos = commandLength;
		commandBuffer[startPos] = eventId;
		// The slot after the event id receives the number of values written
		int countPos = startPos + 1;
		int pos = countPos + 1;
		commandBuffer[pos] = setFieldCode(0, 0);
		pos++;
		
		if ((optFlags & 1) != 0)
		{
			commandBuffer[pos++] = setFieldCode(1, 0);
		}
		if ((optFlags & 2) != 0)
		{
			commandBuffer[pos++] = setFieldCode(2, 0);
		}
		
		commandBuffer[countPos] = pos - countPos - 1;
		commandLength = pos;
	}
	
	/**
	 * The total length is read before and after moving the line offset by delta. The weight of
	 * that change is added to the text height, and hovered is set if the length changed. immediate
	 * sends only the new values to SliderPanel; otherwise it gets old and new values as a range.
	 */
	private static void advanceTimer(int delta, boolean immediate)
	{
		int totalLength = lengthOfCurrent(blockIndex);
		int fixedLength = lengthAtCurrent(blockIndex);
		setLineOffset(blockIndex, fixedLength + delta);
		int finalLength = lengthOfCurrent(blockIndex);
		int weight = sumWeights(totalLength, finalLength);
		setTextHeight(blockIndex, getTextHeight(blockIndex) + weight);
		
		if (totalLength != finalLength)
		{
			hovered = true;
		}
		
		if (!immediate)
		{
			SliderPanel.setRange(totalLength, fixedLength, finalLength, lengthAtCurrent(blockIndex));
		}
		else
		{
			SliderPanel.setCurrentValue(finalLength, lengthAtCurrent(blockIndex));
		}
	}
	
	public void setDirection(int start, boolean forward)
	{
		cursor = forward ? -1 : 1;
		imageStart = start;
	}
	
	/**
	 * An item found in the parent's list is nulled rather than removed, so indices of the other
	 * slots, and the enumeration cursor, stay valid. parent must be non-null, because its items
	 * are read without a check.
	 */
	public void removeItem(Object id)
	{
		DrawUtil root = parent;
		int index = root.items.indexOf(id);
		boolean found = index != -1;
		
		if (found)
		{
			root.items.setElementAt(null, index);
			root.activeSlot3 += 1;
		}
		if (!found)
		{
			items.removeElement(id);
		}
	}
	
	/**
	 * Skips null slots and leaves cursor on the first non-null one, returning false once the end
	 * of items is reached.
	 */
	private boolean advanceToItem()
	{
		while (cursor < items.size())
		{
			Object obj = items.elementAt(cursor);
			
			if (obj != null)
			{
				return true;
			}
			
			cursor += 1;
		}
		
		return false;
	}
	
	/**
	 * The returned item is the one advanceToItem settled on; the cursor then moves past it so the
	 * next call resumes after it.
	 */
	public Object nextElement()
	{
		if (advanceToItem())
		{
			Object item = items.elementAt(cursor);
			cursor++;
			return item;
		}
		else
		{
			throw new NoSuchElementException();
		}
	}
	
	private static int indexOfCode(String code)
	{
		for (int i = 0; i != labels.length; i++)
		{
			if (code.equals(labels[i]))
			{
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Tries the full code, then its first two chars, so "DE_AT" falls back to "DE", then "EN". The
	 * result is -1 only if "EN" is also absent. A code shorter than two chars that misses the
	 * exact match makes substring throw.
	 */
	private static int languageIndex(String code)
	{
		int index = indexOfCode(code);
		
		if (index == -1)
		{
			index = indexOfCode(code.substring(0, 2));
			
			if (index == -1)
			{
				return indexOfCode("EN");
			}
		}
		
		return index;
	}
	
	/**
	 * Inverting counts from the end: with 5 frames, index 0 maps to 4 and index 4 to 0.
	 */
	public static int mirrorIndex(int id, int imageIndex, boolean invert)
	{
		if (invert)
		{
			imageIndex = (frameCount(id) - imageIndex) - 1;
		}
		
		return imageIndex;
	}
	
	/**
	 * Each id has a 2-byte pair starting 4 bytes into the data at imageIndex. The first byte is
	 * widened to 0..255, and the result skips a 4-byte header, 2 bytes per frame plus one more
	 * pair, then 3 bytes per entry. With 3 frames and byte -2: 4 + 8 + 254 * 3 = 774.
	 */
	public static int entryOffset(int imageIndex, int id)
	{
		int number = dataBytes[imageIndex + 4 + (id * 2) + 0];
		
		if (number < 0)
		{
			number = 256 + number;
		}
		
		return 4 + ((frameCount(imageIndex) + 1) * 2) + (number * 3);
	}
	
	public static int entryByte(int imageIndex, int id)
	{
		return dataBytes[imageIndex + 4 + (id * 2) + 1];
	}
	
	/**
	 * Byte pairs start at offset 33; readByte returns the second byte of the pair and readShort
	 * the first.
	 */
	private static int readByte(int id, int offset)
	{
		return readByteAt(id, 33 + (2 * offset) + 1);
	}
	
	private static int readShort(int id, int offset)
	{
		return readByteAt(id, 33 + (2 * offset) + 0);
	}
	
	/**
	 * readField steps 4 bytes per slot from offset 11; readShortField steps 2 bytes per slot from
	 * offset 13.
	 */
	public static int readField(int id, int slot)
	{
		return readIntAt(id, 11 + (slot * 4));
	}
	
	public static int readShortField(int id, int slot)
	{
		return readShortAt(id, 13 + (slot * 2));
	}
	
	public static int indexOfKey(int id, String s)
	{
		return searchText(id, s, 0, s.length());
	}
	
	private static void setByteMask8(int id, int value)
	{
		// Mask 16128 covers bits 8 to 13, matching the shift 8; mask 48 covers bits 4 to 5 and
		// mask 15 bits 0 to 3 below.
		writeMaskedField(id, 16128, (byte) 8, value);
	}
	
	private static void setByteMask4(int id, int value)
	{
		writeMaskedField(id, 48, (byte) 4, value);
	}
	
	private static void setByteMask0(int id, int value)
	{
		writeMaskedField(id, 15, (byte) 0, value);
	}
	
	public static void setByte10(int id, int value)
	{
		writeByteField(id, 10, (byte) value);
	}
	
	public static void setByte10Alt(int id, int value)
	{
		writeByteField(id, 10, (byte) value);
	}
	
	public static void setByte17(int id, int value)
	{
		writeByteField(id, 17, (byte) value);
	}
	
	private static void setByte21(int id, int value)
	{
		writeByteField(id, 21, (byte) value);
	}
	
	private static void setByte12(int id, int value)
	{
		writeByteField(id, 12, (byte) value);
	}
	
	private static void setByte12Alt(int id, int value)
	{
		writeByteField(id, 12, (byte) value);
	}
	
	private static void setByte11(int id, int value)
	{
		writeByteField(id, 11, (byte) value);
	}
	
	public static void setByte11Alt(int id, int value)
	{
		writeByteField(id, 11, (byte) value);
	}
	
	public static void setShort29(int id, int value)
	{
		writeShortField(id, 29, (short) value);
	}
	
	public static void setShort31(int id, int value)
	{
		writeShortField(id, 31, (short) value);
	}
	
	public static void setShort27(int id, int value)
	{
		writeShortField(id, 27, (short) value);
	}
	
	public static void setShort5(int id, int value)
	{
		writeShortField(id, 5, (short) value);
	}
	
	public static void setWord7(int imageIndex, int value)
	{
		writeWord(imageIndex, 7, value);
	}
	
	public static void setWord11(int imageIndex, int value)
	{
		writeWord(imageIndex, 11, value);
	}
	
	public static void setWord33(int imageIndex, int value)
	{
		writeWord(imageIndex, 33, value);
	}
	
	public static void setWord32(int imageIndex, int value)
	{
		writeWord(imageIndex, 32, value);
	}
	
	private static int flagBits(int id)
	{
		// Gives 0 for a done id and otherwise 3 << 9, which is 1536.
		return doneFlags[id] ? 0 : 3 << 9;
	}

	/**
	 * Zero means no slot here and in the other claim and create helpers. A found slot is returned
	 * only if it also has capacity 4, and it is then given 10 at offset 31.
	 */
	public static int claimSlot13()
	{
		int id = findRecordSlot(13, 33);

		if ((id != 0) && (hasSlotCapacity(id, 4)))
		{
			setShort31(id, 10);
			return id;
		}

		return 0;
	}

	public static int claimSlot26()
	{
		int id = findRecordSlot(26, 49);
		return (id != 0) && (ItemRowPainter.isItemActive(id)) ? id : 0;
	}

	public static int openTextEntry(int id, int inputId)
	{
		// Byte 17 of the new slot is set to 2 before loading, so it stays set even when
		// loadTextSlot fails and 0 is returned.
		int id2 = findRecordSlot(12, 18);
		String text = getText(id);

		if (id2 != 0)
		{
			setByte17(id2, 2);

			if (loadTextSlot(id2, id, 0, text.length(), inputId))
			{
				return id2;
			}
		}

		return 0;
	}

	public static int createTextRecord(int id, int inputFlag)
	{
		int length = getText(id).length();
		int id2 = findRecordSlot(1, 13);
		return ((id2 != 0) && (loadTextSlot(id2, id, 0, length, inputFlag))) ? id2 : 0;
	}

	public static int createSlotEntry(int first, int second)
	{
		int id = findRecordSlot(2, 10);
		return (id != 0) && (loadIdSlot(id, first, second)) ? id : 0;
	}
	
	private static boolean isOverdue(int id)
	{
		// Compares the hit count with column 2 of the idPairs row chosen by the id's last score.
		int count = hitCounts[id];
		int level = lastScores[id];
		return count < idPairs[level][2];
	}
	
	public static boolean isEnabled2(int id)
	{
		return flagArray[(id * 8) + 5] == 1;
	}
	
	public static boolean clearSlot(int id)
	{
		if (isAvailable(id))
		{
			// Byte 5 gets the slot's kind and bytes 10 to 12 are zeroed, only when the slot is
			// available.
			writeByteField(id, 5, (byte) kindOf(id));
			setByte10Alt(id, 0);
			setByte11Alt(id, 0);
			setByte10Alt(id, 0);
			setByte12Alt(id, 0);
			return true;
		}
		
		return false;
	}
	
	public static boolean appendStep(int id, int second)
	{
		// The count from readStatus is both the write position and, plus one, the new value of
		// byte 10; a ninth step is refused.
		int len = readStatus(id);
		
		if (len < 8)
		{
			writeEntry(id, len, second);
			setByte10Alt(id, len + 1);
			return true;
		}
		
		return false;
	}
	
	public static void restartItem(int id, int name, int depth)
	{
		if (hasType(id, name))
		{
			// Clears the entry and its action state, sets actionInput to -1 and resets the default
			// index before applying the new entry, only if the id has this type.
			clearEntry(id);
			actionState[id] = 0;
			actionInput[id] = -1;
			resetDefaultIndex(id);
			applyEntry(id, name, depth);
		}
	}
	
	public static void pauseTimer(int id)
	{
		// Clearing the flag resumes live time; the span since the snapshot is added to jumpCounts
		// so elapsedTime continues from where it froze. Example: lastTimes 1000, frozen at 5000
		// (snapshot 4000) and resumed at 8000, so jumpCounts grows by 3000 and at 9000 elapsedTime
		// gives 5000.
		if (averageCount[id] != 0)
		{
			averageCount[id] = 0;
			jumpCounts[id] += System.currentTimeMillis() - stampTimes[id];
		}
	}
	
	public static void startTimer2(int id)
	{
		// Takes a snapshot only on the first call while not frozen; later calls leave the snapshot
		// and stamp alone. The snapshot is also copied into outcomes.
		if (averageCount[id] == 0)
		{
			keyCounts[id] = elapsedTime(id);
			stampTimes[id] = System.currentTimeMillis();
			outcomes[id] = keyCounts[id];
		}
		
		averageCount[id] = 1;
	}
	
	public static int elapsedTime(int id)
	{
		return averageCount[id] > 0 ? (int) (keyCounts[id]) : (int) (System.currentTimeMillis() - lastTimes[id] - jumpCounts[id]);
	}
	
	public static void popAndPush(int dest)
	{
		// Replaces the top state, or just pushes when the stack is empty, then runs mode events.
		if (queue.size() != 0)
		{
			queue.removeElementAt(queue.size() - 1);
		}
		
		addElement(dest);
		processModeEvents(true);
	}
	
	public static void popState()
	{
		// wrapping records whether a state was actually popped; mode events run only in that case.
		if (queue.size() != 0)
		{
			queue.removeElementAt(queue.size() - 1);
			wrapping = true;
			processModeEvents(true);
		}
		else
		{
			wrapping = false;
		}
	}
	
	public static int peekState()
	{
		// An empty stack reads as state 0.
		return queue.size() != 0 ? ((Integer) queue.elementAt(queue.size() - 1)).intValue() : 0;
	}
	
	public static int createWithStyle(int flags)
	{
		int result = findRecordSlot(17, 37);
		
		// Requires capacity 4 like claimSlot13; flags go to offset 27 and the word at 33 is
		// cleared.
		if (result != 0 && hasSlotCapacity(result, 4))
		{
			writeShortField(result, 27, (short) flags);
			setWord33(result, 0);
			return result;
		}
		
		return 0;
	}
	
	public static boolean matchesValue(int id, int index)
	{
		return animSet[id] != frameTable2[id][index] ? false : true;
	}
	
	private static boolean testBit(int bit, int bits)
	{
		// Example: bits 5 (binary 101) and bit 2 give 1, so true; bit 1 gives false.
		return (bits >> bit & 1) == 0 ? false : true;
	}
	
	public static boolean isTimerRunning(int id)
	{
		return averageCount[id] > 0;
	}
	
	public static boolean hasRemaining(int id)
	{
		return actionState[id] > 0;
	}
	
	private static boolean isValidIndex(int id)
	{
		// -1 stands for no id and always counts as valid; other ids need their finished flag set.
		return id == -1 ? true : isEnabled2(id);
	}
	
	public boolean hasSelection()
	{
		return activeSlot3 != -1;
	}
	
	public static boolean isNegativeState()
	{
		return modeState < 0;
	}
	
	public static boolean loadCurrentLanguage()
	{
		// lastValue -1 means no language chosen, so the device locale, upper-cased, is matched
		// instead.
		int language = lastValue;

		if (language == -1)
		{
			language = languageIndex(getLocale().toUpperCase());
		}

		if (language != -1)
		{
			loadStrings(language);
			return true;
		}

		return false;
	}
	
	public static boolean deleteCharAt(int id)
	{
		StringBuffer buffer = findBuffer(id);
		
		if (isEnabledFlag(id))
		{
			// A nonzero highlight position removes the character there. At position 0 only the
			// frame flag is cleared, and true is still returned.
			if (highlightAt(id) != 0)
			{
				clearBufferAt(id);
				buffer.deleteCharAt(highlightAt(id));
				resetCursor(id);
				return true;
			}
			
			setFrameFlag(id, false);
			return true;
		}
		
		return false;
	}
	
	public static byte[][] readRecordPair(int index, String text)
	{
		// Record format: one marker byte, which when it equals 14 is followed by an int length and
		// name bytes; then an int size and the data bytes. The result is {data, name}, with name
		// null when the marker differs; any IOException yields null.
		DataInputStream dis = openRecordStream(lengths[index]);
		byte[] name = null;

		try
		{
			if (dis.readByte() == 14)
			{
				int length = dis.readInt();
				name = new byte[length];
				dis.read(name, 0, length);
			}

			int size = dis.readInt();
			byte[] data = new byte[size];
			dis.read(data, 0, size);
			return new byte[][] {
				data, name
			};
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			return null;
		}
	}
	
	private static DrawUtil loadArchive(int streamIndex, int ptr)
	{
		byte[] buffer;
		// The span at ptr is read fully before the stream for streamIndex is opened, because both
		// may share one file stream and the second call can rewind or move it. An IOException
		// leaves buffer null, and that null is still passed on.
		DataInputStream dataStream = openRecordStream(ptr);

		try
		{
			buffer = new byte[getSpanLength(ptr)];
			dataStream.read(buffer);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			buffer = null;
		}

		dataStream = openRecordStream(streamIndex);

		try
		{
			DrawUtil result = new DrawUtil(dataStream, buffer);
			result.cursor = -1;
			return result;
		}
		catch (IOException ex)
		{
			return null;
		}
	}
	
	private static void deleteAllRecords(RecordStore store)
	{
		try
		{
			// Enumerates every record with no filter or ordering and deletes each one. Errors are
			// printed, and the records not yet deleted stay in the store.
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			
			while (records.hasNextElement())
			{
				store.deleteRecord(records.nextRecordId());
			}
			
			records.destroy();
		}
		catch (RecordStoreNotOpenException ex)
		{
			ex.printStackTrace();
		}
		catch (InvalidRecordIDException ex)
		{
			ex.printStackTrace();
		}
		catch (RecordStoreException ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void stopPlayer(int index)
	{
		try
		{
			// Failures from stop are ignored, so the slot reset below always runs.
			players[index].stop();
		}
		catch (Exception ex)
		{
		}
		
		if (index == activeSlot3)
		{
			activeSlot3 = -1;
		}
	}
	
	public static void ensureStream(int file)
	{
		if (streams[file] == null)
		{
			openResourceStream(file);
			try
			{
				// A freshly opened file starts with its index of 4 bytes per entry, counts[file]
				// to counts[file + 1]. This is skipped so offsets count from the data: counts 10
				// and 25 skip 60 bytes.
				streams[file].skipBytes(4 * (counts[file + 1] - counts[file]));
			}
			catch (Exception ex)
			{
			}
			streamOffsets[file] = 0;
		}
	}
	
	public static DataInputStream openRecordStream(int id)
	{
		// The id packs the file number in the upper 16 bits and the entry in the lower 16, so
		// 0x20005 is entry 5 of file 2.
		int entry = id & 65535;
		int file = id >> 16;
		int start = entryTable[counts[file] + entry];
		
		// Reopen the stream when the wanted record lies behind the current position
		if (streamOffsets[file] > start)
		{
			try
			{
				streams[file].close();
			}
			catch (IOException ex)
			{
			}
			streams[file] = null;
		}
		
		ensureStream(file);
		
		try
		{
			if (start != streamOffsets[file])
			{
				streams[file].skipBytes(start - streamOffsets[file]);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		// The offset is set to the record's end, assuming the caller reads exactly this record;
		// reading more or less throws off the next skip.
		streamOffsets[file] = entryTable[counts[file] + entry + 1];
		return streams[file];
	}
	
	public static void releaseStreams()
	{
		int i = 0;
		// Exactly 10 file streams are closed and forgotten; the gc call and short sleep give the
		// VM a chance to reclaim memory.
		while (i != 10)
		{
			if (streams[i] != null)
			{
				try
				{
					streams[i].close();
				}
				catch (IOException ex)
				{
				}
				
				streams[i] = null;
				streamOffsets[i] = 0;
			}
			
			i++;
		}
		
		System.gc();
		
		try
		{
			Thread.sleep(10L);
		}
		catch (Exception ex)
		{
		}
	}
	
	public static void releaseMatching(int[] keepIndices, int count)
	{
		int i = 0;
		
		// Every cache index not among the first count entries of keepIndices is nulled: keep {2,
		// 5} with count 2 clears all others.
		while (i != fontCache.length)
		{
			int j = 0;
			
			while (true)
			{
				if (j != count)
				{
					if (keepIndices[j] != i)
					{
						j++;
						continue;
					}
					
					break;
				}
				
				fontCache[i] = null;
				break;
			}
			
			i++;
		}
		
		System.gc();
		
		try
		{
			Thread.sleep(10L);
		}
		catch (Exception ex)
		{
		}
	}
	
	public static void dispatchCode(int id, int value)
	{
		// Only these six codes are forwarded to handleCommand2; all others are ignored.
		boolean match = value == 18 ||
		                value == 17 ||
		                value == 343 ||
		                value == 342 ||
		                value == 19 ||
		                value == 20;
		                
		if (match)
		{
			handleCommand2(id, value);
		}
	}
}
