/*
 * Loads a stage and its resources, rolls stat bonuses, resizes recorded spans, builds option lists
 * and round state, saves and restores progress, and creates media players. startGame drives a
 * load: it resets view state, initialises two entries, gathers the distinct keys from the two
 * keyBytes blocks named by actionIndex, builds an encoded path per key for markMatch, writes
 * groups, then hands off to loadResources. loadResources pulls commands from commandBuffer in
 * priority order into fontCache while reporting progress to GameCanvas. Everything shares static
 * buffers and flags, so saveGame and loadGame must keep the same field order. loadPlayer is the
 * one instance method; it keeps three parallel arrays indexed by player slot.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 游戏工具类
 * 提供各种游戏功能和工具方法
 */
public class DrawUtil implements Enumeration {
    private static final char[][] charTable;
    private static final char[] charBuffer;
    private static final int[][] channelTable;
    private static final int[][] intTable;
    /**
     * Read by startGame in 26-byte blocks, one block per actionIndex value; within a block, bytes
     * at offsets 1, 6, 11, 16 and 21 are keys (-1 means none), and the bytes just after each key
     * are picked through alValues offsets.
     */
    private static final byte[] keyBytes;
    private static final int[][] applyKeyEffect;
    public static final int[] cellQueue;
    private String[] getMenuLabel;
    /**
     * Indexed by the resource index taken from a command head; a null entry means the resource is
     * not loaded yet, and loadResources only fills null entries. Its length is also where command
     * data begins in commandBuffer.
     */
    private static DrawUtil[] fontCache;
    private static boolean[] loadedFlags;
    private static RecordStore recordStore;
    private static int roundStep;
    private static DrawUtil[] instancePool;
    /**
     * Exclusive end of the command data in commandBuffer; loadResources walks from
     * fontCache.length up to exactly this position.
     */
    private static int commandLength;
    private static RecordStore optionsStore;
    /**
     * Each command at position ip holds a head value at ip, a count at ip+1, then that many
     * sub-indices. loadResources writes the command start positions into slots 0 to nc-1, below
     * the command data.
     */
    private static int[] commandBuffer;
    private static Vector pendingItems;
    private static boolean confirmOn;
    private static DrawUtil nextGame;
    private static String currentText;
    private static int[][] offsetTable;
    private static RecordStore recordStore2;
    private static int profileCounter;
    private static int[] slotOrder;
    private static int tick;
    private static boolean[] activeFlags;
    private static int profileIndex;
    /**
     * Rows of [start, length] over history; resizeMatchingSpan fills rows moved past the end with
     * -1, -1.
     */
    private static int[][] spans;
    private static boolean firstLaunch;
    private static boolean vibrateOn;
    private static int selectedOption;
    private static int[][] layoutTable;
    private static boolean busy;
    private static int[][][] sceneTable;
    private static int roundLimit;
    private static boolean effectsOn;
    private static int[] basePower;
    private static boolean hintsOn;
    private static boolean autoPlay;
    private static int[] baseSpeed;
    private static boolean setupDone;
    private static boolean soundOn;
    private static boolean musicOn;
    private static int[] baseGuard;
    private static boolean gameInProgress;
    private static int lastChoice;
    private static boolean ready;
    private static int roundGoal;
    private static int[] cellValues;
    private static boolean roundPrepared;
    private static int[] cellCounts;
    private static int cursor;
    /**
     * Scratch output for startGame: the encoded actions for one key, passed to markMatch together
     * with their count.
     */
    private static int[] pathBuffer;
    private static int cursorLimit;
    /**
     * Offsets added to a key's position plus one to choose which following bytes to encode;
     * startGame rewrites element 0 for each group.
     */
    private static int[] alValues;
    private static int pageIndex;
    /**
     * Scratch list in startGame holding the distinct keys found so far, up to ten, since there are
     * two groups of five.
     */
    private static int[] bounds;
    private static int[] history;
    private static int actorIndex;
    /**
     * Option ids built by prepareOptions; only the first baCount entries are meaningful.
     */
    private static int[] auValues;
    private static int baCount;
    private static int frameCounter;
    private static int sceneType;
    private static int selectedSlot;
    private static int autoDelay;
    private static int[] cellOrder;
    private static int[] cellTypes;
    private static int[] cellOwners;
    /**
     * Eight ints per slot; saveGame writes element slot*8+7 directly, and loadGame restores it
     * through setSlotExtra.
     */
    private static int[] slotData;
    private static int delayTicks;
    private static int roundScore;
    private static int guard;
    private static int eqValue;
    private static int statClass;
    private static int statSeed;
    private static int power;
    private static int fadeLevel;
    private static int currentSlot;
    private static int sceneIndex;
    private static int roundBonus;
    private static int viewOffset;
    private static int speed;
    private static int pendingTarget;
    public static int activeIndex;
    public static StringBuffer[] textBuffers;
    /**
     * One flag per group in startGame; a set flag makes that group read from offset 0 and pass 1
     * to combineAction.
     */
    public static boolean[] directionFlags;
    public static Random random;
    /**
     * The two block numbers used to index keyBytes in startGame, as actionIndex*26.
     */
    public static int[] actionIndex;
    public static int[] actionType;
    /**
     * Parallel to players and frameDurations; -1 marks a free player slot, otherwise it holds the
     * id read by loadPlayer.
     */
    private int[] glyphIndices;
    private int[] frameDurations;
    private Player[] players;

    /**
     * Reports progress through GameCanvas in fixed steps (2, 5, 10, 15, then 20 to 100 inside
     * loadResources). Entry 1 is built from stage and entry 0 from action with flag. An
     * InterruptedException clears the canvas flags, the view and the cell queue, and sets the
     * pending action to -2 instead of pending. An OutOfMemoryError ends the load without reaching
     * 100.
     */
    public static void startGame(final int stage, int action, final int pending, final boolean flag) {
        try {
            // 使下方能够捕获加载过程中抛出的中断
            if (false) {
                throw (InterruptedException) null;
            }
            GameCanvas gc = GameCanvas.getInstance();
            int temp = 0;
            resetView();
            resetCount();
            gc.setProgressTarget(2);
            SceneRenderer.reset();
            releaseStreams();
            gc.setProgressTarget(5);
            initEntry(1, stage, false);
            gc.setProgressTarget(10);
            initEntry(0, action, flag);
            gc.setProgressTarget(15);
            releaseStreams();
            int keys;
            int ind;

            // 收集两组中不重复的按键编号
            for (int pos = 0; pos != 2; pos++) {
                ind = actionIndex[pos] * 26 + 1;
                keys = (ind + 25);
                scan:
                for (; ind != keys; ind += 5) {
                    if (keyBytes[ind] != -1) {
                        for (int ni = 0; ni != temp; ni++) {
                            if (bounds[ni] == keyBytes[ind]) {
                                continue scan;
                            }
                        }
                        bounds[temp++] = keyBytes[ind];
                    }
                }
            }

            // For each distinct key, every slot in either group that holds that key adds its
            // encoded actions to pathBuffer, and size counts them.
            for (int pos = 0; pos != temp; pos++) {
                int size = 0;
                int key = bounds[pos];
                // If both groups use the same block, a group without the direction flag starts
                // reading at offset 2 instead of 0.
                int bi = actionIndex[1] == actionIndex[0]
                    ? 2
                    : 0;
                for (int i = 0; i != 2; i++) {
                    ind = actionIndex[i] * 26 + 1;
                    keys = ind + 25;
                    for (; ind != keys; ind += 5) {
                        if (keyBytes[ind] != key) {
                            continue;
                        }
                        int li = ind + 1;
                        alValues[0] = !directionFlags[i]
                            ? bi
                            : 0;
                        int d = !directionFlags[i]
                            ? 0
                            : 1;
                        for (int j = 0; j != alValues.length; j++) {
                            // A -1 byte in the table is encoded as 0.
                            int c0 = combineAction(d, keyBytes[li + alValues[j]] != -1
                                ? keyBytes[li + alValues[j]]
                                : 0);

                            // The first action taken from each key slot is always appended; after
                            // that, an action equal to the one just written is dropped, so repeats
                            // collapse only within one slot.
                            if (j == 0 || pathBuffer[size - 1] != c0) {
                                pathBuffer[size++] = c0;
                            }
                        }
                    }
                }

                if (key == 19 && size == 1) {
                    int next = size + 1;
                    pathBuffer[next] = combineAction((pathBuffer[size] & 3) == 0
                                                     ? 1
                                                     : 0, 0);
                    size = next + 1;
                }

                markMatch(key, pathBuffer, size);
                if (1 == 0) {
                    break;
                }
            }

            releaseStreams();

            writeGroup(18, 0);

            writeGroup(17, 0);

            writeGroup(14, 0);

            writeGroup(1, 1);

            TurnController.reset();

            // Loading resources begins at 20, so the remaining commands share the progress range
            // from 20 to 100.
            loadResources(20);
            releaseStreams();
            // The pending action is set only after every resource is loaded, just before progress
            // is reported as 100.
            gc.setPendingAction(pending);
            gc.setProgressTarget(100);
        } catch (InterruptedException e) {
            GameCanvas.getInstance().clearFlags();
            resetView();
            clearCellQueue();

            GameCanvas.getInstance().setPendingAction(-2);
        } catch (OutOfMemoryError error) {

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads every command in commandBuffer, highest head value first, and marks each one finished
     * with -1. Progress rises by (100-progress)/size per pass. With progress 20 and four commands
     * the step is 20, so the reported targets are 20, 40, 60, 80 and then 100 on the final pass,
     * which finds nothing left. A progress of -1 reports nothing.
     */
    public static void loadResources(int progress) {
        int nc = 0;
        int size = 0;
        int ip = fontCache.length;
        // 记录每条命令在缓冲区中的起始位置
        while (ip != commandLength) {
            commandBuffer[nc++] = ip;
            int next = ip + 1;
            ip = next + (commandBuffer[next] + 1);
            size++;
        }
        // With no commands the step is 0, which avoids dividing by zero.
        int done = size == 0
            ? 0
            : ((100 - progress) / size);
        while (true) {
            int index = -1;
            int maxPriority = -1;
            if (progress != -1) {
                GameCanvas.getInstance().setProgressTarget(progress);
                progress += done;
            }
            
            // 检查中断
            GameCanvas.getInstance().checkInterrupt();
            
            // 查找最高优先级的资源
            for (int i = 0; i < nc; i++) {
                int priority = commandBuffer[commandBuffer[i]];
                if (maxPriority < priority) {
                    index = i;
                    maxPriority = priority;
                }
            }
            
            // 如果没有找到资源，结束加载
            if (maxPriority == -1) {
                break;
            }
            
            // 准备加载资源
            ip = commandBuffer[index];
            // The same head value serves as the priority and as the fontCache index.
            index = commandBuffer[ip];
            int length = commandBuffer[ip + 1];
            int[] subIndices = new int[length];
            for (int i = 0; i < length; i++) {
                subIndices [i] = commandBuffer[ip + i + 2];
            }
            
            // 加载资源
            if (fontCache[index] == null) {
                byte[][] data = readRecordPair(index, null);
                if (data != null) {
                    // Record 0 with its length, the sub-indices and record 1 go to the
                    // constructor. The local references are then dropped and a collection is
                    // requested, so the raw bytes can be freed before the next load.
                    fontCache[index] = new DrawUtil(data[0], data[0].length, subIndices, length, data[1], true);
                    data[0] = null;
                    data[1] = null;
                    data = null;
                    System.gc();
                }
            }
            
            // 标记资源已加载
            commandBuffer[ip] = -1;
        }
        resetCount();
    }

    public static void clearSlot(int slot) {
        updateSlot(slot, 0);
    }

    public static int firstSlotValue(int slot) {
        return lookupSlot(slot, 0);
    }

    /** 按等级点数随机分配三项属性的加成 */
    public static void rollStats(int seed, int statClassIndex, int value) {
        // The level comes from value and the bonus points from that level; seed, class and level
        // are kept in statics next to the final power, speed and guard.
        int level = levelFor(value);
        statSeed = seed;
        statClass = statClassIndex;
        eqValue = level;
        int points = bonusPoints(eqValue);
        int[] shares = new int[3];
        shares[0] = 0;
        shares[1] = 0;
        shares[2] = 0;
        int total = 0;
        for (int i = 0; i < shares.length; i++) {
            // Each share is a random weight from 0 to 99.
            shares[i] = Math.abs(random.nextInt() % 100);
            total += shares[i];
        }
        int given = 0;
        for (int i = 0; i < shares.length; i++) {
            // Weights are scaled to points and truncated. With 10 points and weights 33, 33 and 34
            // (total 100), each share becomes 3, so given is 9 and the loop below adds the one
            // missing point to a random stat.
            shares[i] = points * shares[i] * 100 / total / 100;
            given += shares[i];
        }
        // 把取整丢失的点数随机补上
        for (; given < points; given++) {
            shares[Math.abs(random.nextInt() % shares.length)]++;
        }
        // Base values are taken per class from the three base tables, and the rolled shares are
        // added on top.
        power = basePower[statClass] + shares[0];
        speed = baseSpeed[statClass] + shares[1];
        guard = baseGuard[statClass] + shares[2];
    }

    /** 在历史末尾查找给定序列，并把包含它的区段长度改为序列长度 */
    public static void resizeMatchingSpan(int unusedFirst, int unusedSecond, int[] sequence, int count) {
        // end starts at the last history index and goes no lower than count-1, so a whole sequence
        // always fits before it; the inner loop compares backwards from sequence[count-1]. The
        // first match found is the latest one. Example: history ending 4, 7, 9 and sequence {7, 9}
        // matches at the last two positions, and start is the index of 7.
        for (int end = historySize() - 1; end >= count - 1; end--) {
            int pos = end;
            int seqPos = count - 1;
            int matched = 1;
            for (; pos > end - count; pos--) {
                if (history[pos] != sequence[seqPos]) {
                    matched = 0;
                    break;
                }
                seqPos--;
            }
            if (matched != 0) {
                int spanIndex = 0;
                int start = pos + 1;
                while (true) {
                    if (spanIndex >= spans.length) {
                        spanIndex = -1;
                        break;
                    }
                    // The span that contains the match start is the one whose [start,
                    // start+length) range holds it.
                    int spanStart = spans[spanIndex][0];
                    int spanLength = spans[spanIndex][1];
                    if (start >= spanStart && start < spanStart + spanLength) {
                        break;
                    }
                    spanIndex++;
                }
                // The span's length becomes count, and each later row i takes the values of row
                // i+shift. For example, growing a span from 1 to 3 gives a shift of 2, so the next
                // two rows are replaced by the ones after them; rows that would read past the end
                // become -1, -1.
                int shift = count - spans[spanIndex][1];
                if (shift != 0) {
                    spans[spanIndex][1] = count;
                    for (int i = spanIndex + 1; i < spans.length; i++) {
                        int movedLength = -1;
                        int movedStart = -1;
                        if (i + shift < spans.length) {
                            movedStart = spans[i + shift][0];
                            movedLength = spans[i + shift][1];
                        }
                        spans[i][0] = movedStart;
                        spans[i][1] = movedLength;
                    }
                }
                return;
            }
        }
    }

    /**
     * Certain pairs of sceneType and choice use fixed option lists. Otherwise fillOptions fills
     * auValues from element 4 of the current scene entry, and that entry also selects the text
     * passed to textFor. With fixed options, entry stays 0.
     */
    private static void prepareOptions(int choice) {
        // The count starts at 0 so that only a matching fixed case or fillOptions can set it.
        baCount = 0;
        switch (sceneType) {
            case 0:
                switch (choice) {
                    case 0:
                        auValues[0] = 14;
                        auValues[1] = 12;
                        baCount = 2;
                        break;
                    case 1:
                        auValues[0] = 10;
                        auValues[1] = 16;
                        baCount = 2;
                        break;
                    case 2:
                        auValues[0] = 9;
                        baCount = 1;
                        break;
                    case 7:
                        auValues[0] = 19;
                        auValues[1] = 13;
                        baCount = 2;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (choice) {
                    case 6:
                        auValues[0] = 13;
                        auValues[1] = 11;
                        baCount = 2;
                        break;
                    case 7:
                        auValues[0] = 11;
                        auValues[1] = 13;
                        baCount = 2;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        int entry = 0;
        // 没有固定选项时按场景表生成
        if (baCount <= 0) {
            entry = sceneTable[sceneType][sceneIndex][4];
            baCount = fillOptions(actorIndex, entry, auValues);
        }
        int i = 0;
        showText(sceneTable[sceneType][sceneIndex][2], 398, 214, textFor(actorIndex, entry));
        for (; i < baCount; i++) {
            // Each raw option goes through optionBase and then toOptionId, in place.
            auValues[i] = toOptionId(optionBase(auValues[i]));
        }
    }

    private static void startRound() {
        // The first call only prepares the round and returns; round state is set up on the calls
        // that follow.
        if (!roundPrepared) {
            roundPrepared = true;
            prepareRound(false);
            return;
        }
        int slot = selectedSlot;
        // The limit is the slot level's bonus divided by three, plus three; a bonus of 9 gives 6.
        int limit = levelBonus(getSlotLevel(slot)) / 3 + 3;
        setSlotMode(slot, getSlotMode(slot));
        roundLimit = limit;
        currentSlot = slot;
        roundStep = 0;
        roundGoal = getSlotGoal(slot);
        roundScore = 0;
        roundBonus = 0;
        lastChoice = -1;
        switch (getSlotMode(currentSlot)) {
            case 0:
                selectTactic(4);
                break;
            case 1:
                {
                    int delay;
                    // In mode 1 the delay is 32 ticks unless autoPlay is on, in which case it is
                    // -1.
                    if (!autoPlay) {
                        delay = 32;
                    } else {
                        delay = -1;
                    }
                    autoDelay = delay;
                    break;
                }
            case 2:
                selectTactic(2);
                break;
            case 3:
                selectTactic(3);
                break;
            default:
                autoDelay = -1;
                break;
        }
        int indicator;
        // autoDelay is assigned here only in mode 1 and in the default case, so in modes 0, 2 and
        // 3 the indicator shows whatever value remains after selectTactic.
        if (autoDelay != -1) {
            indicator = Indicators.ACTIVE;
        } else {
            indicator = Indicators.INACTIVE;
        }
        setIndicator(indicator);
    }

    /** 保存进度、档案和设置三条记录 */
    public static void saveGame() {
        // Each of the three stores is cleared and then given one new record, so each holds a
        // single record; loadGame reads fields back in exactly this order.
        openStores();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        try {
            // The progress record is one boolean and seven ints, then five slots of one boolean
            // and seven ints each: 1+28+5*29 = 174 bytes.
            out.writeBoolean(gameInProgress);
            out.writeInt(roundLimit);
            out.writeInt(currentSlot);
            out.writeInt(lastChoice);
            out.writeInt(roundStep);
            out.writeInt(roundGoal);
            out.writeInt(roundScore);
            out.writeInt(roundBonus);
            for (int slot = 0; slot < 5; slot++) {
                out.writeBoolean(isUnlocked(slot));
                out.writeInt(getSlotMode(slot));
                out.writeInt(getSlotCounter(slot));
                out.writeInt(getSlotProgress(slot));
                out.writeInt(getSlotStage(slot));
                out.writeInt(getSlotLevel(slot));
                out.writeInt(getSlotPoints(slot));
                out.writeInt(slotData[slot * 8 + 7]);
            }
        } catch (IOException e) {
            // A write failure is only printed; whatever reached the stream is still stored.
            e.printStackTrace();
        }
        clearStore(recordStore);
        try {
            recordStore.addRecord(stream.toByteArray(), 0, stream.size());
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        ByteArrayOutputStream profileStream = new ByteArrayOutputStream();
        DataOutputStream profileOut = new DataOutputStream(profileStream);
        try {
            // The profile record holds texts 375, 376 and 380 as UTF strings, followed by two
            // ints.
            profileOut.writeUTF(getText(375).toString());
            profileOut.writeUTF(getText(376).toString());
            profileOut.writeUTF(getText(380).toString());
            profileOut.writeInt(profileCounter);
            profileOut.writeInt(profileIndex);
        } catch (IOException e) {
            e.printStackTrace();
        }
        clearStore(recordStore2);
        try {
            recordStore2.addRecord(profileStream.toByteArray(), 0, profileStream.size());
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        ByteArrayOutputStream optionsStream = new ByteArrayOutputStream();
        DataOutputStream optionsOut = new DataOutputStream(optionsStream);
        try {
            optionsOut.writeBoolean(soundOn);
            optionsOut.writeBoolean(firstLaunch);
            optionsOut.writeBoolean(setupDone);
            optionsOut.writeBoolean(autoPlay);
            optionsOut.writeBoolean(vibrateOn);
            optionsOut.writeBoolean(musicOn);
            optionsOut.writeBoolean(hintsOn);
            optionsOut.writeBoolean(effectsOn);
            optionsOut.writeBoolean(confirmOn);
            // The options record is nine booleans and one byte, 10 bytes in all. selectedOption is
            // cut to a byte; its default of -1 survives, because readByte is signed.
            optionsOut.writeByte((byte) selectedOption);
        } catch (IOException e) {
            e.printStackTrace();
        }
        clearStore(optionsStore);
        try {
            optionsStore.addRecord(optionsStream.toByteArray(), 0, optionsStream.size());
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        closeStores();
    }

    /** 先设为默认值，再读取已保存的记录 */
    public static boolean loadGame() {
        // Defaults are set first, so a missing or unreadable record leaves these values in place.
        // Slots 0 and 1 start unlocked and the rest locked.
        StringBuffer buffer = getText(375);
        buffer.delete(0, buffer.length());
        StringBuffer buffer2 = getText(376);
        buffer2.delete(0, buffer2.length());
        setText(380, "");
        profileCounter = 0;
        firstLaunch = true;
        resetFlags();
        for (int slot = 0; slot < 5; slot++) {
            setUnlocked(slot, false);
        }
        setUnlocked(0, true);
        setUnlocked(1, true);
        if (1 != 0) {
            soundOn = true;
            setupDone = false;
            vibrateOn = true;
            musicOn = true;
            hintsOn = true;
            effectsOn = true;
            confirmOn = true;
            selectedOption = -1;
        }
        autoPlay = false;
        // If the stores cannot be opened, only the defaults and the debug text apply.
        if (openStores()) {
            try {
                RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
                // On an empty store nextRecord throws a RecordStoreException subclass, which is
                // caught below. Fields read before a failure keep their new values.
                byte[] record = enumeration.nextRecord();
                ByteArrayInputStream stream = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(stream);
                gameInProgress = in.readBoolean();
                roundLimit = in.readInt();
                currentSlot = in.readInt();
                lastChoice = in.readInt();
                roundStep = in.readInt();
                roundGoal = in.readInt();
                roundScore = in.readInt();
                roundBonus = in.readInt();
                for (int slot = 0; slot < 5; slot++) {
                    setUnlocked(slot, in.readBoolean());
                    setSlotMode(slot, in.readInt());
                    setSlotCounter(slot, in.readInt());
                    setSlotProgress(slot, in.readInt());
                    setSlotStage(slot, in.readInt());
                    setSlotLevel(slot, in.readInt());
                    setSlotPoints(slot, in.readInt());
                    setSlotExtra(slot, in.readInt());
                }
                enumeration.destroy();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                RecordEnumeration enumeration = recordStore2.enumerateRecords(null, null, false);
                byte[] record = enumeration.nextRecord();
                ByteArrayInputStream stream = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(stream);
                StringBuffer first = getText(375);
                first.delete(0, first.length());
                first.append(in.readUTF());
                StringBuffer second = getText(376);
                second.delete(0, second.length());
                second.append(in.readUTF());
                StringBuffer third = getText(380);
                third.delete(0, third.length());
                third.append(in.readUTF());
                profileCounter = in.readInt();
                profileIndex = in.readInt();
                enumeration.destroy();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                RecordEnumeration enumeration = optionsStore.enumerateRecords(null, null, false);
                // Only the options record is checked for existence before reading.
                if (enumeration.hasNextElement()) {
                    byte[] record = enumeration.nextRecord();
                    ByteArrayInputStream stream = new ByteArrayInputStream(record);
                    DataInputStream in = new DataInputStream(stream);
                    soundOn = in.readBoolean();
                    firstLaunch = in.readBoolean();
                    setupDone = in.readBoolean();
                    autoPlay = in.readBoolean();
                    vibrateOn = in.readBoolean();
                    musicOn = in.readBoolean();
                    hintsOn = in.readBoolean();
                    effectsOn = in.readBoolean();
                    confirmOn = in.readBoolean();
                    selectedOption = in.readByte();
                    enumeration.destroy();
                }
            } catch (RecordStoreException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            closeStores();
        }
        try {
            // The debug store is opened with create set to true, so it always exists afterwards;
            // text 395 changes only if the store holds a record. The method always returns true.
            RecordStore store = RecordStore.openRecordStore("DebugData", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                byte[] record = enumeration.nextRecord();
                ByteArrayInputStream stream = new ByteArrayInputStream(record);
                setText(395, new DataInputStream(stream).readUTF());
            }
            enumeration.destroy();
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        refreshText(395);
        return true;
    }

    /** 加载一个 */
    public Integer loadPlayer(InputStream fs, int dataLength) {
        try {
            DataInputStream dis = new DataInputStream(fs);
            byte id = dis.readByte();
            
            // 查找空闲位置
            int freePos = -1;
            for (freePos = 0; freePos < glyphIndices.length; freePos ++) {
                if (glyphIndices[freePos] == -1) {
                    break;
                }
            }
            
            // 扩展播放器数组
            if (freePos >= glyphIndices.length) {
                Player mdiIndex0[] = new Player[glyphIndices.length + 5];
                int[] glyphIndices0 = new int[glyphIndices.length + 5];
                int[] mdiIndex1 = new int[glyphIndices.length + 5];
                
                // 初始化新数组
                for (int jj2 = glyphIndices.length; jj2 < glyphIndices0.length; jj2 ++) {
                    glyphIndices0[jj2] = (byte) -1;
                }
                
                // 复制旧数据
                for (int jj2 = 0; jj2 < glyphIndices.length; jj2 ++) {
                    mdiIndex0[jj2] = this.players[jj2];
                    glyphIndices0[jj2] = this.glyphIndices[jj2];
                    mdiIndex1[jj2] = this.frameDurations[jj2];
                }
                
                // 更新数组引用
                this.players = mdiIndex0;
                this.glyphIndices = glyphIndices0;
                frameDurations = mdiIndex1;
            }
            
            // 读取播放器数据
            this.glyphIndices[freePos] = id;
            this.frameDurations[freePos] = dis.readInt();
            // The id byte, the int and the flag byte make 6 bytes, so dataLength is then the count
            // of raw bytes still to read.
            dataLength -= 6;
            
            InputStream is;
            if (dis.readBoolean()) {
                // 从资源加载
                dis.readShort();
                is = getClass().getResourceAsStream(dis.readUTF());
            } else {
                // 从数据加载
                byte[] soundBytes = new byte[dataLength];
                if (fs.read(soundBytes, 0, dataLength) != dataLength) {
                }
                is = new ByteArrayInputStream(soundBytes);
            }
            
            // 创建播放器
            this.players[freePos] = Manager.createPlayer(is, getMenuLabel[id]);
            this.players[freePos].realize();
            // 200 and 300 are the REALIZED and PREFETCHED player states, and the code waits for
            // each one before the next step.
            waitForPlayerState(this.players[freePos], 200);
            this.players[freePos].prefetch();
            waitForPlayerState(this.players[freePos], 300);
            return new Integer(freePos);
        } catch (Throwable undeclared) {
            throw rethrowUnchecked(undeclared);
        }
    }
}
