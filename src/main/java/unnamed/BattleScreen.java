/*
 * Loads rule and cell tables from record streams, and draws sprite frames: whole, partial, tiled
 * across an area or anchored. It also draws slot borders and part-built poses, wraps text into
 * cached line spans, picks weighted random dialog choices and handles multi-tap keypad text entry.
 * Frame ids select a sheet in fontCache and a rectangle in frameFlags, and a sheet supplies the
 * image plus its width and height for mirroring. drawWrappedText keeps its layout in static fields
 * keyed by currentId. loadActionData writes into actionRules and cellData, so both outer arrays
 * must already hold at least five slots.
 */
package unnamed;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An instance acts as one sprite sheet: currentImage is what gets drawn, and frameCount and height
 * are used as the sheet's width and height when a region is mirrored.
 */
public class BattleScreen implements Enumeration
{

	public BattleScreen parent;

	private static final char[][] charTable;
	private static final char[] charBuffer;
	private static final byte[] byteTable;
	private static final byte[] flagBytes;
	private static final int[] flagTable;
	private static final int[] paddingOffsets;
	private static final int[] bannerY;
	public static final int[] levelCounts;
	public static final String[] labels;
	private byte[] cellFlags;
	/**
	 * Sheet width, used to mirror a source x when transform bit 1 is set.
	 */
	private int frameCount;
	/**
	 * Sheet height, used to mirror a source y when transform bit 2 is set.
	 */
	private int height;
	private Image currentImage;
	/**
	 * Sheets indexed by the high 16 bits of a frame id; a null entry makes every draw call for
	 * that sheet draw nothing.
	 */
	private static BattleScreen[] fontCache;

	/**
	 * Four shorts per frame: source x, source y, width and height within its sheet.
	 */
	private static short[] frameFlags;
	private static short[] lineSpans; // start and length of each laid-out line
	private static StringBuffer[] textBuffers2;
	private static int[][] intGrid;
	private static short isUnlocked; // number of lines held in lineSpans
	private static short[] branchStarts;
	private static int[][] hitTable;
	private static byte[][] cellData;
	private static byte[] dialogTree;
	private static boolean dirty;
	private static String currentText;
	/**
	 * Index in frameFlags of each sheet's first frame.
	 */
	private static short[] frameStarts;
	private static boolean paused;
	private static int counter;
	private static int[][] fontMetrics;
	private static int selectedIndex;
	private static int[] levels;
	private static boolean dirty3;
	private static int[][] stateLengths;
	private static boolean visible;
	private static int[] weights2;
	private static int[] xPositions;
	private static int cursorPos;
	private static boolean wrapping;
	private static int[] heights;
	private static int[] pendingIds;
	private static int activeCount;
	private static int keyCount;
	private static int fullWidth;
	private static int anchorOffsetX;
	private static int[] bounds;
	private static int[] palette;
	private static int secondaryIndex;
	private static int[] cursorStates;
	private static int bgIndex;
	private static int activeSlot;
	private static int fontSize;
	private static int activeCount2;
	private static int[] scores;
	private static int[] scratchValues;
	private static int[] categories;
	private static int[] poseSprites;
	private static int displayCount;
	private static int boardX;
	private static int textLeft;
	/**
	 * Item whose layout is held in lineSpans; a different item forces a new layout.
	 */
	private static int currentId;
	private static int marginX2;
	private static int fontId;
	private static int rowHeight;
	private static int gapSize;
	private static int textWidth;
	public static int chunkSize;
	public static int highlight;
	public static int lastKey;
	public static int clickCount;
	public static byte[][] actionRules;
	/**
	 * Per actor; when true, pickBranch swaps the states chosen for actions 1 and 2.
	 */
	public static boolean[] directionFlags;
	public static int[][] frameTable2;
	public static Random random;

	public static void loadActionData()
	{
		// Record 14 starts with a count byte, then holds five rule sets of count * 7 bytes each; a
		// count of 3 gives 21 bytes per set.
		DataInputStream stream = openRecordStream(14);
		try
		{
			int length = stream.readUnsignedByte() * 7;
			for (int set = 0; set != 5; set++)
			{
				actionRules[set] = new byte[length];
				stream.read(actionRules[set]);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Record 15 holds five sets of 130 bytes each. An IOException on either stream is printed
		// and loading stops there.
		DataInputStream cellStream = openRecordStream(15);
		// maps stored cell codes (-1..6) to their runtime values
		byte[] remap = new byte[8];
		remap[0] = -1;
		remap[1] = 14;
		remap[2] = 12;
		remap[3] = 10;
		remap[4] = 16;
		remap[5] = 13;
		remap[6] = 11;
		remap[7] = 9;
		try
		{
			for (int set = 0; set != 5; set++)
			{
				int row = 0;
				cellData[set] = new byte[130];
				cellStream.read(cellData[set]);
				// Each set is read as 10 rows of 13 bytes, and only columns 5 to 7 of each row are
				// remapped; row 2, col 1 is byte 2*13+5+1 = 32. The stored value plus one indexes
				// remap, so a stored 0 becomes 14. A value outside -1..6 throws
				// ArrayIndexOutOfBoundsException, which is not caught here.
				for (; row != 10; row++)
				{
					for (int col = 0; col != 3; col++)
					{
						byte[] cells = cellData[set];
						int pos = row * 13 + 5 + col;
						cells[pos] = remap[cellData[set][pos] + 1];
					}
				}
			}
			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return;
		}
	}

	// frame ids hold the sheet index in the high 16 bits and the frame in the low 16 bits
	public static void drawFrame(Graphics g, int frame, int flags, int x, int y, int anchor)
	{
		// Only the low 8 bits of flags matter: bit 1 mirrors horizontally, bit 2 vertically.
		int transform = flags & 0xff;
		BattleScreen sheet = fontCache[frame >> 16];
		if (sheet != null)
		{
			// Sheet start 40 and frame 3 give index 40 + 3*4 = 52.
			int ind = frameStarts[frame >> 16] + (frame & 0xffff) * 4;
			int srcX = frameFlags[ind + 0];
			int srcY = frameFlags[ind + 1];
			short width = frameFlags[ind + 2];
			short frameHeight = frameFlags[ind + 3];
			if ((transform & 1) != 0)
			{
				// Mirrors the region inside the sheet: sheet width 100, srcX 10 and width 20 give
				// srcX 70.
				srcX = sheet.frameCount - srcX - width;
			}
			if ((transform & 2) != 0)
			{
				srcY = sheet.height - srcY - frameHeight;
			}
			sheet.setSet(transform);
			// Any exception while drawing is dropped, so a bad frame simply draws nothing.
			try
			{
				sheet.drawAligned(g, x, y, srcX, srcY, width, frameHeight, anchor);
				return;
			}
			catch (Exception e)
			{
			}
		}
	}

	public static void drawFramePart(Graphics g, int frame, int flags, int x, int y, int offsetX, int offsetY, int width, int partHeight, int anchor)
	{
		BattleScreen sheet = fontCache[frame >> 16];
		int transform = flags & 0xff;
		if (sheet != null)
		{
			int ind = frameStarts[frame >> 16] + (frame & 0xffff) * 4;
			// The offsets pick a sub-rectangle of the frame before mirroring, so the mirror uses
			// the part's width, not the frame's.
			int srcX = frameFlags[ind + 0] + offsetX;
			int srcY = frameFlags[ind + 1] + offsetY;
			if ((transform & 1) != 0)
			{
				srcX = sheet.frameCount - srcX - width;
			}
			if ((transform & 2) != 0)
			{
				srcY = sheet.height - srcY - partHeight;
			}
			sheet.setSet(transform);
			try
			{
				sheet.drawAligned(g, x, y, srcX, srcY, width, partHeight, anchor);
				return;
			}
			catch (Exception e)
			{
			}
		}
	}

	public static void drawFrameTiled(Graphics g, int frame, int flags, int x, int y, int areaWidth, int areaHeight, int offsetX, int offsetY,
			int tileWidth, int tileHeight)
	{
		// The index is computed before the null check, so the frame id must address a valid
		// frameStarts entry even when its sheet is not loaded.
		int ind = frameStarts[frame >> 16] + (frame & 0xffff) * 4;
		int transform = flags & 0xff;
		int sheetIndex = frame >> 16;
		// A negative tile size means the frame's own size; a negative area size means exactly one
		// tile.
		if (tileWidth < 0)
		{
			tileWidth = spriteWidth(frame);
		}
		if (tileHeight < 0)
		{
			tileHeight = spriteHeight(frame);
		}
		if (areaWidth < 0)
		{
			areaWidth = tileWidth;
		}
		if (areaHeight < 0)
		{
			areaHeight = tileHeight;
		}
		int srcX = frameFlags[ind + 0] + offsetX;
		int srcY = frameFlags[ind + 1] + offsetY;
		BattleScreen sheet = fontCache[sheetIndex];
		if (sheet != null)
		{
			if ((transform & 1) != 0)
			{
				srcX = sheet.frameCount - srcX - tileWidth;
			}
			if ((transform & 2) != 0)
			{
				srcY = sheet.height - srcY - tileHeight;
			}
			sheet.setSet(transform);
			try
			{
				int right = x + areaWidth;
				int bottom = y + areaHeight;
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();
				// Rows run top to bottom, skipping rows that end above the clip and stopping once
				// past the clip's bottom; columns do the same horizontally.
				for (; y < bottom && y <= clipY + clipHeight; y += tileHeight)
				{
					if (y + tileHeight >= clipY)
					{
						for (int tileX = x; tileX < right && tileX <= clipX + clipWidth; tileX += tileWidth)
						{
							if (tileX + tileWidth >= clipX)
							{
								// Each tile's clip is the saved clip intersected with the tile and
								// the area's right and bottom edges. An area 50 wide with 20-wide
								// tiles clips the third tile to 10 pixels.
								int cellX;
								if (tileX >= clipX)
								{
									cellX = tileX;
								}
								else
								{
									cellX = clipX;
								}
								int cellY;
								if (y >= clipY)
								{
									cellY = y;
								}
								else
								{
									cellY = clipY;
								}
								int cellWidth;
								if (clipX + clipWidth <= tileX + tileWidth)
								{
									cellWidth = clipX + clipWidth - cellX;
								}
								else
								{
									cellWidth = tileX + tileWidth - cellX;
								}
								int cellHeight;
								if (clipY + clipHeight > y + tileHeight)
								{
									cellHeight = y + tileHeight - cellY;
								}
								else
								{
									cellHeight = clipY + clipHeight - cellY;
								}
								if (cellX + cellWidth > right)
								{
									cellWidth = right - cellX;
								}
								if (cellY + cellHeight > bottom)
								{
									cellHeight = bottom - cellY;
								}
								g.setClip(cellX, cellY, cellWidth, cellHeight);
								// The whole sheet is drawn shifted so that the frame's source
								// point lands on the tile's origin; the clip leaves only the tile
								// visible.
								g.drawImage(sheet.currentImage, tileX - srcX, y - srcY, 0);
							}
						}
					}
				}
				// Restores the caller's clip after all tiles.
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				return;
			}
			catch (Exception e)
			{
			}
		}
	}

	public void drawAligned(Graphics g, int x, int y, int srcX, int srcY, int width, int regionHeight, int anchor)
	{
		// Anchor bits use the Graphics values: 8 right, 1 horizontal centre, 0x20 bottom, 2
		// vertical centre. Right and bottom win over centring, and 0 means top-left.
		if (anchor != 0)
		{
			if ((anchor & 8) == 0)
			{
				if ((anchor & 1) != 0)
				{
					x -= width >> 1;
				}
			}
			else
			{
				x -= width;
			}
			if ((anchor & 0x20) == 0)
			{
				if ((anchor & 2) != 0)
				{
					y -= regionHeight >> 1;
				}
			}
			else
			{
				y -= regionHeight;
			}
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// clipRect intersects with the current clip, so only the region shows; the saved clip is
		// restored afterwards.
		g.clipRect(x, y, width, regionHeight);
		g.drawImage(currentImage, x - srcX, y - srcY, 0);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public static void drawSlotFrame(Graphics g, int size, int flags, int x, int y)
	{
		// Bit 1 centres frame 5 of sheet 21 (21 << 16 | 5 = 1376261) on x+16, y+16, a fixed point
		// that does not depend on size.
		if ((flags & 1) != 0)
		{
			drawSprite(g, 1376261, x + 16 - spriteWidth(1376261) / 2, y + 16 - spriteHeight(1376261) / 2, 0);
		}
		g.setColor(0);
		g.drawRect(x - 1, y - 1, size + 1, size + 1);
		// Bit 2 draws two white rings; otherwise one gray (0x8A8A8A) ring sits outside the black
		// border.
		if ((flags & 2) != 0)
		{
			g.setColor(-1);
			g.drawRect(x - 2, y - 2, size + 3, size + 3);
			g.drawRect(x - 3, y - 3, size + 5, size + 5);
		}
		else
		{
			g.setColor(9079434);
			g.drawRect(x - 2, y - 2, size + 3, size + 3);
		}
		// Bits 4 and 8 draw a marker just below the square; bit 4 takes precedence.
		if ((flags & 0xc) != 0)
		{
			int marker;
			if ((flags & 4) != 0)
			{
				marker = 1376274;
			}
			else
			{
				marker = 1376275;
			}
			drawSprite(g, marker, x - 2, y + size + 4, 0);
		}
		// Bits 0x10 and 0x20 draw a sprite whose bottom edge (anchor 32) sits at y - 4.
		if ((flags & 0x30) != 0)
		{
			drawSprite(g, 1376273, x - 2, y - 4, 32);
		}
	}

	public static void drawWrappedText(int item, int x, int y)
	{
		// lay the text out again only when another item is drawn
		if (item != currentId)
		{
			currentId = item;
			textWidth = readTextWidth(item);
			textLeft = readTextLeft(item);
			marginX2 = readTextTop(item);
			fontId = readInt2(item, 5);
			currentText = getText(readTimeout(item));
			rowHeight = fontLineHeight(fontId);
			int lines = 0;
			int pos = 0;
			String text = currentText;
			int font = fontId;
			int width = textWidth;
			// A line ends at the later of the next CR and LF if that falls within the characters
			// that fit. Otherwise it ends at a word break found from the last fitting character,
			// if that lies inside the span, and the break character is skipped. Otherwise it ends
			// after the fitting characters.
			while (pos < text.length())
			{
				int fit = countFittingChars(text, font, pos, width);
				int cr = text.indexOf(13, pos);
				int lf = text.indexOf(10, pos);
				int breakAt;
				if (cr >= 0 && lf >= 0)
				{
					breakAt = Math.max(cr, lf);
					lf = Math.max(cr, lf);
				}
				else if (cr >= 0)
				{
					breakAt = cr;
					lf = cr;
				}
				else
				{
					breakAt = lf;
				}
				if (breakAt >= 0 && breakAt <= pos + fit)
				{
					lineSpans[lines * 2 + 0] = (short) pos;
					lineSpans[lines * 2 + 1] = (short) (lf - pos);
					lines++;
					pos = lf + 1;
					continue;
				}
				if (pos + fit < text.length())
				{
					int wordBreak = findWordBreak(text, pos + fit - 1);
					if (wordBreak >= pos && wordBreak < pos + fit)
					{
						lineSpans[lines * 2 + 0] = (short) pos;
						lineSpans[lines * 2 + 1] = (short) (wordBreak - pos);
						lines++;
						pos = wordBreak + 1;
						continue;
					}
				}
				lineSpans[lines * 2 + 0] = (short) pos;
				lineSpans[lines * 2 + 1] = (short) fit;
				pos += fit;
				lines++;
			}
			// Stored so later calls with the same item reuse the spans without a new layout.
			isUnlocked = (short) lines;
		}
		// Every call draws each cached line, whether or not the layout was rebuilt.
		for (int line = 0; line < isUnlocked; line++)
		{
			drawLabel(item, line, lineSpans[line * 2 + 0], lineSpans[line * 2 + 1], x, y);
		}
	}

	public static void measureWrappedText(int item, int width)
	{
		int pos = 0;
		// Stores the width on the item before layout; line breaking follows the same rules as
		// drawWrappedText, but lines are only counted.
		receiveAction(item, 13, (short) width);
		String text = getText(readTimeout(item));
		int lines = 0;
		int font = readInt2(item, 5);
		while (pos < text.length())
		{
			int fit = countFittingChars(text, font, pos, width);
			int cr = text.indexOf(13, pos);
			int lf = text.indexOf(10, pos);
			int lineEnd;
			if (cr >= 0 && lf >= 0)
			{
				int last = Math.max(cr, lf);
				lineEnd = Math.max(cr, lf);
				cr = last;
			}
			else if (cr < 0)
			{
				lineEnd = lf;
				cr = lf;
			}
			else
			{
				lineEnd = cr;
			}
			if (cr >= 0 && cr <= pos + fit)
			{
				if (1 == 0)
				{
					drawLabel(item, lines, pos, lineEnd - pos, 0, 0);
				}
				pos = lineEnd + 1;
				lines++;
				continue;
			}
			if (pos + fit < text.length())
			{
				int wordBreak = findWordBreak(text, pos + fit - 1);
				if (wordBreak >= pos && wordBreak < pos + fit)
				{
					if (1 == 0)
					{
						drawLabel(item, lines, pos, wordBreak - pos, 0, 0);
					}
					lines++;
					pos = wordBreak + 1;
					continue;
				}
			}
			if (1 == 0)
			{
				drawLabel(item, lines, pos, fit, 0, 0);
			}
			lines++;
			pos += fit;
		}
		// Stores the total height: 3 lines with a line height of 12 give 36.
		receiveAction(item, 15, (short) (lines * itemLineHeight(item)));
	}

	public static void drawPose(Graphics g, int pose, boolean flipped, int x, int y, boolean highlighted)
	{
		int partSet = 0;
		// Poses 1 and 4 use part set 1 and all others use set 0; pose 4 also shifts x by 7,
		// rightward when flipped and leftward otherwise.
		switch (pose)
		{
			case 4:
			{
				int shift;
				if (flipped)
				{
					shift = 7;
				}
				else
				{
					shift = -7;
				}
				x += shift;
			}
			// falls through
			case 1:
				partSet = 1;
				break;
			default:
				break;
		}
		int width = fullWidth;
		int anchorX = anchorOffsetX;
		int anchorY = keyCount;
		if (flipped)
		{
			// Mirrors the anchor: width 40 and anchor 10 give 30 when flipped.
			anchorX = width - anchorX;
		}
		int left = x - anchorX;
		int spriteIndex = -1;
		int top = y - anchorY;
		int variant;
		// Variant 2 applies only when highlighted and not flipped; pose -1 forces variant 1.
		if (!flipped && highlighted)
		{
			variant = 2;
		}
		else
		{
			variant = 0;
		}
		// Pose -1 or 0 uses sprite 1 and slot 12, pose 1 or 3 uses sprite 2 and slot 13, pose 2
		// uses sprite 0 and slot 9, and pose 4 uses sprite 3 and slot 11. Any other pose leaves
		// spriteIndex at -1, and poseSprites[-1] throws.
		int slot = 12;
		switch (pose)
		{
			case -1:
				variant = 1;
				// falls through
			case 0:
				spriteIndex = 1;
				break;
			case 1:
			case 3:
				spriteIndex = 2;
				slot = 13;
				break;
			case 2:
				slot = 9;
				spriteIndex = 0;
				break;
			case 4:
				slot = 11;
				spriteIndex = 3;
				break;
			default:
				break;
		}
		// Parts whose kind matches the slot, or is 15, get a frame for this variant; a result of
		// -1 leaves that part unchanged.
		for (int part = 0; part != hitTable[partSet].length; part++)
		{
			int kind = hitTable[partSet][part];
			if (kind == slot || kind == 15)
			{
				int partFrame = findPartFrame(partSet + 5, part, variant);
				if (partFrame != -1)
				{
					setPartFrame(kind, partFrame);
				}
			}
		}
		drawParts(poseSprites[spriteIndex], g, flipped, palette, hitTable[partSet], 0, left, top, fullWidth);
	}

	// first pass sums the weights of all choices, second pass picks one at random by weight
	private static void pickBranch(int actor, int branch)
	{
		int total = 0;
		for (int pass = 0; pass != 2; pass++)
		{
			int next;
			// A choice is a target byte followed by rule entries ended by -1; the choice list ends
			// with -1 where the next choice would start.
			for (int pos = branchStarts[branch]; dialogTree[pos] != -1; pos = next + 1)
			{
				int weight = 0;
				next = pos + 1;
				for (byte rule = dialogTree[next]; rule != -1; rule = dialogTree[next])
				{
					// A rule's weight is the byte at offset stateLengths[actor][rule] + 1 within
					// its entry, and the entry spans byteTable[rule] + 1 bytes.
					weight += dialogTree[next + stateLengths[actor][rule] + 1];
					next += byteTable[rule] + 1;
				}
				if (weight > 0)
				{
					if (pass != 0)
					{
						total -= weight;
						if (total <= 0)
						{
							byte target = dialogTree[pos];
							// A negative target jumps to branch -1 - target, so -1 gives branch 0
							// and -3 gives branch 2.
							if (target < 0)
							{
								pickBranch(actor, -1 - target);
								return;
							}
							byte action = dialogTree[pos];
							int state = -1;
							// Actions 1 and 2 pick states 1 and 2, swapped by directionFlags.
							// Action 3 picks 4 on any nonzero remainder, including -1, and 3
							// otherwise. Action 4 picks 5, and action 5 ends the branch. Any other
							// action may clear status 6 when the actor's checks pass.
							switch (action)
							{
								case 0:
									break;
								case 1:
									if (directionFlags[actor])
									{
										state = 2;
										break;
									}
									state = 1;
									break;
								case 2:
									if (directionFlags[actor])
									{
										state = 1;
										break;
									}
									state = 2;
									break;
								case 3:
									if (random.nextInt() % 2 != 0)
									{
										state = 4;
										break;
									}
									state = 3;
									break;
								case 4:
									state = 5;
									break;
								case 5:
									endBranch(actor);
									break;
								default:
									if (hasType(actor, 6) && testFlag(actor, 4, action - 10) && hasRemaining(actor))
									{
										setStatus(actor, 6, -1);
									}
									break;
							}
							if (state != -1)
							{
								int enter;
								// State 5 restarts the item but does not enter the state.
								if (state != 5)
								{
									enter = 1;
								}
								else
								{
									enter = 0;
								}
								restartItem(actor, state, -1);
								if (enter != 0)
								{
									enterState(actor, state);
									return;
								}
							}
							return;
						}
					}
					else
					{
						total += weight;
					}
				}
			}
			// Pass 0 leaves the weight sum; it becomes a random value below that sum. With weights
			// 3 and 5 the sum is 8: values 0 to 2 pick the first choice and 3 to 7 the second. A
			// sum of 0 picks nothing.
			if (total != 0)
			{
				total = Math.abs(random.nextInt()) % total;
			}
		}
	}

	public static boolean handleTextInput(int item, int key)
	{
		// Edits the child field selected by byte 5 of the item.
		int field = childItem(item, readByte(item, 5));
		int changed = 0;
		StringBuffer buffer = findBuffer(field);
		int digit = -1;
		// Actions 1 and 7 toggle editing, 5 deletes before the cursor, 6 moves right, 8 to 17 give
		// digits 0 to 9, 18 is handled elsewhere, and 19 cycles the input mode.
		switch (KeyMapper.toAction(key))
		{
			case 1:
			case 7:
			{
				boolean enable;
				if (isEnabledFlag(field))
				{
					enable = false;
				}
				else
				{
					enable = true;
				}
				setCursorEnabled(field, enable);
				return true;
			}
			case 5:
				if (isEnabledFlag(field))
				{
					if (cursorOf(field) <= 0)
					{
						resetKeyTimer(field);
						return true;
					}
					deleteBeforeCursor(field);
					return true;
				}
				break;
			case 6:
				if (isEnabledFlag(field))
				{
					if (cursorOf(field) < buffer.length())
					{
						int cursor = cursorOf(field);
						if (cursor < findBuffer(field).length())
						{
							setCursorPos(field, cursor + 1);
						}
						resetKeyTimer(field);
						return true;
					}
					resetKeyTimer(field);
					return true;
				}
				break;
			case 8:
				digit = 0;
				break;
			case 9:
				digit = 1;
				break;
			case 10:
				digit = 2;
				break;
			case 11:
				digit = 3;
				break;
			case 12:
				digit = 4;
				break;
			case 13:
				digit = 5;
				break;
			case 14:
				digit = 6;
				break;
			case 15:
				digit = 7;
				break;
			case 16:
				digit = 8;
				break;
			case 17:
				digit = 9;
				break;
			case 18:
				return handleExtraKey(field);
			case 19:
				if (isEnabledFlag(field))
				{
					switch (inputModeOf(field))
					{
						// Mode 0 moves to mode 2 once the cursor is past the start, and to mode 1
						// at the start.
						case 0:
							if (cursorOf(field) != 0)
							{
								setInputMode(field, 2);
								break;
							}
							setInputMode(field, 1);
							break;
						case 1:
							setInputMode(field, 2);
							break;
						case 2:
							setInputMode(field, 1);
							break;
						default:
							break;
					}
					resetKeyTimer(field);
					return true;
				}
				break;
			default:
				break;
		}
		// A digit pressed while not editing clears the buffer and starts a fresh edit.
		if (!isEnabledFlag(field) && digit != -1)
		{
			buffer.setLength(0);
			beginEdit(field);
			changed = 1;
			setCursorEnabled(field, true);
		}
		if (isEnabledFlag(field) && digit != -1)
		{
			// pressing the same key again in time cycles the last character instead of inserting
			int insert = 1;
			// The stored last key minus one must equal this digit, and the field must allow
			// cycling within the time limit.
			if (lastTableOf(field) != -1 && readBitsAt(field, 245760, (byte) 14) - 1 == digit && canCycleChar(field) && !tapTimedOut(field))
			{
				insert = 0;
			}
			int offset = 0;
			int mode = inputModeOf(field);
			char[] chars;
			if (insert != 0)
			{
				// Table 1 is used in mode 1, or in mode 0 with the cursor past the start;
				// otherwise table 0 is used.
				if (mode != 1 && (mode != 0 || cursorOf(field) == 0))
				{
					chars = charTable[0];
					setCharTable(field, 0);
				}
				else
				{
					chars = charTable[1];
					setCharTable(field, 1);
				}
				// each key's characters are stored as a zero-terminated run
				for (int run = 0; run < digit; run++)
				{
					for (; chars[offset] != '\0'; offset++)
					{
					}
					offset++;
				}
			}
			else
			{
				chars = charTable[lastTableOf(field)];
				offset = readByte(field, 21);
			}
			setTableOffset(field, offset);
			int numeric;
			if (readByte(field, 31) != 0)
			{
				numeric = 1;
			}
			else
			{
				numeric = 0;
			}
			// Cycling replaces the character before the cursor with the next one in the run,
			// wrapping at the terminator: in a run "abc", tap 2+1 = 3 reaches the terminator and
			// wraps to 'a'.
			if (insert == 0 && numeric == 0)
			{
				int at = cursorOf(field) - 1;
				int tap = readBitsAt(field, 16128, (byte) 8) + 1;
				if (chars[tap + offset] == '\0')
				{
					tap = 0;
				}
				changed = 1;
				setTapIndex(field, tap);
				buffer.setCharAt(at, chars[tap + offset]);
			}
			else if (buffer.length() < maxLengthOf(field))
			{
				char c = chars[offset];
				int at = cursorOf(field);
				if (numeric != 0)
				{
					c = charBuffer[digit];
				}
				buffer.insert(at, c);
				setCursorPos(field, at + 1);
				changed = 1;
				setTapIndex(field, 0);
			}
			else
			{
				resetKeyTimer(field);
			}
		}
		setLastKey(field, digit);
		if (digit != -1)
		{
			// The tap deadline is one second after now; non-digit keys clear it.
			writeField(field, 22, currentTime() + 1000);
		}
		else
		{
			clearTapTimer(field);
		}
		if (changed != 0)
		{
			onTextChanged(field);
		}
		// Returns false only when the key reached here without giving a digit.
		if (digit == -1)
		{
			return false;
		}
		return true;
	}
}
