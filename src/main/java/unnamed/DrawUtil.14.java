/*
 * Holds the shared static state of a MIDP application and the routines that act on it: screen
 * layout as percentages of the screen size, key handling for moving, shifting, menus and candidate
 * cycling, the start and advance of scripted stages, lookup in per-slot byte records, and setters
 * that write packed byte and short fields of entities addressed by an int id. Most methods read or
 * write the same static fields, so their results depend on which were called before. Typically
 * computeLayout fills the public coordinates first, startStage resets stage flags and reads the
 * slot records, and advanceStage then moves through the stage script. Entities are created through
 * allocate and createNamed, and are then changed only by id through putByte and putShort.
 */
package unnamed;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.rms.RecordStore;

/**
 * Instances hold only kind, marked, next, items and rawData; everything else is static and shared
 * across all instances.
 */
public class DrawUtil implements Enumeration {
    private static final char[][] glyphRows;
    private static final char[] glyphChars;
    private static final int[][] lookupGrid;
    private static final byte[] dataBytes;
    private static final int[][] layoutGrid;
    private static final int[][] offsetGrid;
    private static final int[] baseValues;
    private static final int[] extraValues;
    public static final int[] levelValues;
    public static final String[] names;
    public static final int[] params;
    public static final int[] slotValues;
    public static final int[] indexValues;
    public static final int[] candidates;
    public static final int firstColumnValue;
    public static final int unitCount;
    private String[] labels;
    private static boolean stageActive;
    private static DrawUtil sharedInstance;
    private static int selectedSlot;
    private static StringBuffer[] nameBuffers;
    private static DrawUtil secondaryInstance;
    private static short storedShort;
    private static boolean stageLost;
    private static long[] entryTimes;
    private static boolean stageFinished;
    private static long lastTime;
    // One row per slot: 10 records of 13 bytes each.
    private static byte[][] slotRecords;
    private static boolean enabledFlag;
    private static long startTime;
    private static DrawUtil tertiaryInstance;
    private static RecordStore recordStore;
    private static boolean hidden;
    private static int heightValue;
    private static int[] slotHeights;
    private static int activeIndex;
    private static int stepCount;
    private static int[][] entries;
    private static boolean altMode;
    private static int[] velocities;
    private static boolean keyLocked;
    private static int[] accelerations;
    private static boolean stageRetry;
    private static int[] offsets;
    private static int levelIndex;
    private static int[][] levelGrid;
    private static boolean stagePaused;
    private static int[] markers;
    private static int[][] matrix;
    /**
     * Indexed as [stageKind][step][field]: fields 0 and 1 are preloaded by advanceStage, and field
     * 5 is reset to 0 by startStage.
     */
    private static int[][][] stageScripts;
    private static int[][] grid;
    private static int[] positions;
    private static long[] timestamps;
    private static int rowLimit;
    private static int[] initialFirst;
    private static boolean stageWon;
    private static int[] offsetsSecond;
    private static int entryCount;
    private static boolean silent;
    private static int[] initialSecond;
    private static boolean ready;
    private static boolean shown;
    private static int[] widths;
    private static boolean moved;
    private static int[] initialThird;
    private static boolean finished;
    private static boolean editCancelled;
    private static int blockedType;
    private static boolean stageSkipped;
    private static int comboCount;
    private static int pickCount;
    private static int[] costs;
    private static int inputMode;
    private static boolean dirty;
    private static boolean dialogOpen;
    private static int[] savedStats;
    private static int editAction;
    private static boolean guarded;
    private static int[] scratch;
    private static int[] lineValues;
    private static int margin;
    private static int anchor;
    private static int loadState;
    private static int channelState;
    private static int[] editStats;
    private static int rotation;
    private static int[] spans;
    private static int currentSlot;
    private static int[] stepSizes;
    private static int lastPick;
    private static int[] weights;
    private static int horizontal;
    private static int[] columns;
    private static int vertical;
    private static int editLevel;
    private static int pickIndex;
    private static int secondaryValue;
    private static int editSlot;
    private static int secondaryRecord;
    private static int stageKind;
    private static int groupIndex;
    private static int[] groupValues;
    private static int savedLevel;
    private static int layoutMode;
    private static int stepIndex;
    private static int[] mirrorValues;
    private static int extraIndex;
    private static int[] bonusValues;
    private static int pendingRemoval;
    private static int[] lineHeights;
    private static int[] lineWidths;
    private static int scrollStep;
    private static int[] entryFlags;
    private static int[] stageValues;
    private static int[] shadowValues;
    private static int[] slotTimers;
    private static int sideIndex;
    private static int depth;
    private static int displayMode;
    private static int menuIndex;
    private static int disabledCount;
    private static int menuCursor;
    private static int reservedType;
    private static int targetValue;
    private static int entityCount;
    private static int allocOffset;
    private static int clearCount;
    private static int effectCount;
    private static int elapsedTicks;
    private static int pendingType;
    private static int nameIndex;
    private static int stageStep;
    private static int verticalStep;
    private static int primaryValue;
    private static int distanceBase;
    private static int score;
    private static int horizontalStep;
    private static int moveCount;
    private static int marginValue;
    private static int primaryRecord;
    private static int dropCount;
    public static int[] columnValues;
    public static int headerAboveY;
    public static int headerMidY;
    public static int tabThirdX;
    public static int iconX;
    public static int buttonWidth;
    public static int meterX;
    public static int arrowSize;
    public static int footerMid;
    public static int statusX;
    public static int labelX;
    public static int padding;
    public static int tabFirstX;
    public static int headerBelowY;
    public static int gap;
    public static int panelWidth;
    public static int lineGap;
    public static int panelHeight;
    public static int screenWidth;
    public static boolean[] slotFlags;
    public static Random random;
    public static int candidateIndex;
    public static int[] kinds;
    public static int bonusLevel;
    public static int[] tabXs;
    public static int[] records;
    public static int[] tabOrder;
    public static int thirdColumnValue;
    public static int scoreX;
    public static int meterLabelX;
    public static int listTop;
    public static int valueX;
    public static int footerTop;
    public static int indent;
    public static int marginSmall;
    public static int iconWidth;
    public static int screenHeight;
    public static int layoutFlags;
    public static int headerY;
    public static int panelTop;
    public static int soundLevel;
    public static int cursorTop;
    public static int tabSecondX;
    public static int selectedGroup;
    public static int iconGap;
    private byte[] rawData;
    public int kind;
    public DrawUtil next;
    public Vector items;
    public boolean marked;

    /**
     * Allocates a 36-unit entity of type 22, stores defaultKind in byte 5 and copies nameOf(id)
     * into the first free nameBuffers entry, whose index goes to byte 15. It then disables and
     * registers the entity. If allocate returns 0, hasRoom fails or every buffer is taken, the
     * result is 0. In that last case the allocation and the byte-5 write have already happened.
     */
    public static int createNamed() {
        int id = allocate(22, 36);
        if (id != 0) {
            int created;
            if (hasRoom(id)) {
                int slot = 0;
                putByte(id, 5, (byte) defaultKind(id));
                for (; slot != nameBuffers.length; slot++) {
                    if (nameBuffers[slot] == null) {
                        nameBuffers[slot] = new StringBuffer(nameOf(id));
                        break;
                    }
                }
                if (slot != nameBuffers.length) {
                    putByte(id, 15, (byte) slot);
                    setEnabled(id, false);
                    register(id);
                    created = 1;
                } else {
                    created = 0;
                }
            } else {
                created = 0;
            }
            if (created != 0) {
                return id;
            }
        }
        return 0;
    }

    /**
     * Starts from screenWidth, subtracts the scrollbar if it is shown, then subtracts
     * sideMargin(sideIndex) when any bit of 0x99 or 0x66 is set in layoutFlags. Setting bit 0x1000
     * makes that side width 0. Example: flags 0x1002 match mask 0x66, but bit 0x1000 is set, so
     * only the scrollbar is taken off.
     */
    public static int availableWidth() {
        int width = screenWidth;
        if (scrollbarShown()) {
            width -= scrollbarWidth();
        }
        int inFirstGroup;
        if ((layoutFlags & 0x99) != 0) {
            inFirstGroup = 1;
        } else {
            inFirstGroup = 0;
        }
        int hasSide;
        if (inFirstGroup == 0) {
            int inSecondGroup;
            if ((layoutFlags & 0x66) == 0) {
                inSecondGroup = 0;
            } else {
                inSecondGroup = 1;
            }
            if (inSecondGroup == 0) {
                hasSide = 0;
            } else {
                hasSide = 1;
            }
        } else {
            hasSide = 1;
        }
        if (hasSide != 0) {
            int sideWidth;
            if ((layoutFlags & 0x1000) != 0) {
                sideWidth = 0;
            } else {
                sideWidth = sideMargin(sideIndex);
            }
            return width - sideWidth;
        }
        return width;
    }

    /**
     * Byte 13 equal to 1 blocks all movement. Each recognised action or raw key code calls moveBy
     * with a signed step: the vertical pair goes through stepFor(verticalStep), and the horizontal
     * pair uses horizontalStep directly. Always reports the key as handled.
     */
    public static boolean handleMoveKey(int id, int keyCode) {
        int locked;
        if (byteAt(id, 13) == 1) {
            locked = 1;
        } else {
            locked = 0;
        }
        if (locked == 0) {
            int action = Input.actionOf(keyCode);
            if (action == 3 || keyCode == 50) {
                moveBy(id, stepFor(verticalStep));
            }
            if (action == 4 || keyCode == 56) {
                moveBy(id, -stepFor(verticalStep));
            }
            if (action == 5 || keyCode == 52) {
                moveBy(id, horizontalStep);
            }
            if (action == 6 || keyCode == 54) {
                moveBy(id, -horizontalStep);
            }
        }
        return true;
    }

    /**
     * Only the vertical actions shift; the signs are opposite to handleMoveKey, so the same action
     * moves and shifts in opposite directions.
     */
    public static boolean handleShiftKey(int id, int keyCode) {
        int action = Input.actionOf(keyCode);
        if (action == 3 || keyCode == 50) {
            shiftBy(id, -stepFor(scrollStep));
        }
        if (action == 4 || keyCode == 56) {
            shiftBy(id, stepFor(scrollStep));
        }
        return true;
    }

    /**
     * Scans the 10 records of the slot in order and returns the first one that has the wanted type
     * and is still free (byte 6 is -1); returns -1 if none qualifies. Example: a match at record 3
     * means bytes 44 and 45 held the type and -1.
     */
    public static int findRecord(int slot, int type) {
        for (int record = 0; record != 10; record++) {
            if (slotRecords[slot][record * 13 + 5] == type && slotRecords[slot][record * 13 + 6] == -1) {
                return record;
            }
        }
        return -1;
    }

    /**
     * Maps type 9 to byte 12, type 11 to byte 11 and type 13 to byte 10 of the record, so record 2
     * with type 11 reads index 37. Any other type gives -1 without touching the array.
     */
    public static int recordValue(int slot, int record, int type) {
        int offset;
        switch (type) {
            case 9:
                offset = 12;
                break;
            case 11:
                offset = 11;
                break;
            case 13:
                offset = 10;
                break;
            default:
                return -1;
        }
        return slotRecords[slot][record * 13 + offset];
    }

    /**
     * On the last row (row >= rowLimit - 1), sides 0, 2 and 3 accept only their own type: 4, 2 and
     * 3 respectively. On the row before it, that same type is refused. For other sides and rows
     * the check falls through, where blockedType is always refused and anything else is decided by
     * isAvailable. Example: with rowLimit 10 and side 0, row 9 accepts type 4 only, and row 8
     * rejects it.
     */
    private static boolean canPlace(int type, int row) {
        int limit = rowLimit;
        if (row >= limit - 1) {
            switch (sideOf(layoutMode)) {
                case 0:
                    if (type == 4) {
                        return true;
                    }
                    return false;
                case 2:
                    if (type != 2) {
                        return false;
                    }
                    return true;
                case 3:
                    if (type == 3) {
                        return true;
                    }
                    return false;
                default:
                    break;
            }
        }
        if (row >= limit - 2) {
            switch (sideOf(layoutMode)) {
                case 0:
                    if (type == 4) {
                        return false;
                    }
                    break;
                case 2:
                    if (type != 2) {
                        break;
                    }
                    return false;
                case 3:
                    if (type == 3) {
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }
        if (blockedType != type) {
            return isAvailable(type);
        }
        return false;
    }

    /**
     * Works on a menu of 5 - disabledCount entries, indexed 0 to 4 - disabledCount. Confirm
     * actions play a click and switch state, then return true. Unrecognised actions also return
     * true; back and navigation return false.
     */
    public static boolean handleMenuKey(int id, int keyCode) {
        switch (Input.actionOf(keyCode)) {
            case 1:
            case 7:
            case 13:
                {
                    Feedback.click();
                    if (altMode) {
                        changeState(States.ALT_MENU);
                        return true;
                    }
                    changeState(States.MAIN_MENU);
                    return true;
                }
            case 2:
                goBack();
                return false;
            case 3:
            case 10:
                // The pairs 3/1 and 4/2 link entries across rows. Moving from 4 lands on 2 via
                // break, which still returns false.
                switch (menuCursor) {
                    case 3:
                        menuCursor = 1;
                        return false;
                    case 4:
                        menuCursor = 2;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
            case 16:
                switch (menuCursor) {
                    case 0:
                    case 1:
                        // Entry 3 exists only while fewer than 2 entries are disabled, and entry 4
                        // only while none are. This matches the 5 - disabledCount menu length.
                        if (disabledCount < 2) {
                            menuCursor = 3;
                            return false;
                        }
                        break;
                    case 2:
                        if (disabledCount == 0) {
                            menuCursor = 4;
                            return false;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
            case 12:
                if (menuCursor >= 1) {
                    menuCursor--;
                    return false;
                }
                // Wraps from the first entry to the last: with disabledCount 1 the cursor goes
                // from 0 to 3.
                menuCursor = 5 - disabledCount - 1;
                return false;
            case 6:
            case 14:
                if (menuCursor < 5 - disabledCount - 1) {
                    menuCursor++;
                    return false;
                }
                menuCursor = 0;
                return false;
            default:
                return true;
        }
        return false;
    }

    /**
     * Ignored while inputMode is 2. Each direction moves candidateIndex one position with
     * wrap-around: from 0, the backward direction gives candidates.length - 1 and the forward
     * direction gives 1. The new index is then applied through updateSelection and
     * refreshSelection.
     */
    public static void handleCycleKey(int id, int keyCode) {
        if (inputMode != 2) {
            switch (Input.actionOf(keyCode)) {
                case 5:
                case 12:
                    {
                        int tries = 0;
                        int start = candidateIndex;
                        int index = start;
                        while (true) {
                            if (tries >= candidates.length) {
                                index = start;
                                break;
                            }
                            if (--index < 0) {
                                index = candidates.length - 1;
                            }
                            if (1 != 0) {
                                break;
                            }
                            tries++;
                        }
                        candidateIndex = index;
                        updateSelection();
                        refreshSelection();
                        break;
                    }
                case 6:
                case 14:
                    {
                        int start = candidateIndex;
                        int index = start;
                        int tries = 0;
                        int result;
                        while (true) {
                            if (tries >= candidates.length) {
                                result = start;
                                break;
                            }
                            index++;
                            if (index >= candidates.length) {
                                index = 0;
                            }
                            if (1 != 0) {
                                result = index;
                                break;
                            }
                            tries++;
                        }
                        candidateIndex = result;
                        updateSelection();
                        refreshSelection();
                        return;
                    }
                default:
                    break;
            }
        }
    }

    // A fixed candidate is returned as is; -1 picks a random eligible one.
    private static int pickCandidate(int index) {
        // The first pass counts eligible non-negative entries. The second returns the chosen-th of
        // them, and Math.abs keeps chosen within 0 to eligible - 1. Example: candidates {-1, 4, 7,
        // 9} with 4 and 9 eligible gives eligible 2; a random value of -7 gives chosen 1, so 9 is
        // returned.
        if (candidates[index] != -1) {
            return candidates[index];
        }
        int eligible = 0;
        int randomValue = random.nextInt();
        for (int i = 0; i < candidates.length; i++) {
            if (candidates[i] >= 0 && isEligible(candidates[i])) {
                eligible++;
            }
        }
        int chosen = Math.abs(randomValue % eligible);
        int seen = 0;
        for (int i = 0; i < candidates.length; i++) {
            if (candidates[i] >= 0 && isEligible(candidates[i])) {
                if (seen == chosen) {
                    return candidates[i];
                }
                seen++;
            }
        }
        return -1;
    }

    /**
     * All positions are integer percentages of the screen size, truncated. Example: with a 240 by
     * 320 screen, tabFirstX is 38, valueX is 165, panelTop is 147, panelHeight is 173 and
     * footerTop is 224.
     */
    public static void computeLayout() {
        marginSmall = 5 * screenWidth / 100;
        tabFirstX = 16 * screenWidth / 100;
        tabSecondX = 24 * screenWidth / 100;
        tabThirdX = 32 * screenWidth / 100;
        gap = 2 * screenWidth / 100;
        lineGap = 1 * screenHeight / 100;
        indent = 10 * screenWidth / 100;
        padding = 5 * screenWidth / 100;
        labelX = 10 * screenWidth / 100;
        valueX = 69 * screenWidth / 100;
        buttonWidth = 19 * screenWidth / 100;
        panelWidth = 70 * screenWidth / 100;
        iconX = 16 * screenWidth / 100;
        iconWidth = 16 * screenWidth / 100;
        iconGap = 9 * screenWidth / 100;
        arrowSize = 3 * screenWidth / 100;
        scoreX = 79 * screenWidth / 100;
        statusX = 69 * screenWidth / 100;
        meterX = 66 * screenWidth / 100;
        // Depends on meterX having been set on the line above, giving meterX - 16.
        meterLabelX = meterX + 7 - 23;
        panelTop = 46 * screenHeight / 100;
        // iconX, iconWidth, iconGap, arrowSize and scoreX are assigned again here, so these later
        // percentages are the values that remain.
        iconX = 26 * screenWidth / 100;
        iconWidth = 26 * screenWidth / 100;
        listTop = 46 * screenHeight / 100;
        panelHeight = screenHeight - panelTop;
        iconGap = 6 * screenWidth / 100;
        cursorTop = 46 * screenHeight / 100;
        arrowSize = 4 * screenWidth / 100;
        headerY = 43 * screenHeight / 100;
        headerBelowY = 43 * screenHeight / 100 + 2;
        headerMidY = 43 * screenHeight / 100;
        headerAboveY = 43 * screenHeight / 100 - 2;
        scoreX = 79 * screenWidth / 100;
        // footerMid is half of footerTop, not a point between footerTop and the bottom. With a
        // height of 320 it is 112.
        footerTop = screenHeight - 96;
        footerMid = (screenHeight - 96) / 2;
        // The three tab tables share index order: tabXs gives the x position of each tab, and
        // tabOrder gives the tab sequence 2, 0, 1.
        columnValues[0] = firstColumnValue;
        columnValues[1] = 10;
        columnValues[2] = thirdColumnValue;
        tabXs[0] = tabFirstX;
        tabXs[1] = tabSecondX;
        tabXs[2] = tabThirdX;
        tabOrder[0] = 2;
        tabOrder[1] = 0;
        tabOrder[2] = 1;
    }

    /**
     * Does nothing for stageKind 2. For kind 1, steps 1 and 2 first reassign sides; step 1 also
     * sets records[0] to Integer.MAX_VALUE and sets slot entry 0 to (8, 3).
     */
    private static void advanceStage() {
        if (stageKind != 2) {
            if (stageKind == 1) {
                if (stageStep == 1) {
                    assignSides(1 - 0, 0, 1);
                    records[0] = Integer.MAX_VALUE;
                    setSlotEntry(0, 8, 3);
                }
                if (stageStep == 2) {
                    assignSides(1 - 0, 0, 0);
                }
            }
            // Steps 1 to 7 load their stage and preload the two script values of that step before
            // the intro state. From step 8 on, the scheduler is set to mode 1 and a result state
            // is chosen by kind. Kind 1 gets SECOND_RESULT; any other kind reaching here except 0
            // changes no state.
            if (stageStep < 8) {
                loadStage(stageStep);
                // The step is captured before idleWait so the script row that is read matches the
                // stage just loaded.
                int step = stageStep;
                idleWait();
                int first = stageScripts[stageKind][step][0];
                int second = stageScripts[stageKind][step][1];
                pickCount = 0;
                preload(first);
                preload(second);
                changeState(States.STAGE_INTRO);
            } else {
                idleWait();
                Scheduler.setMode(1);
                if (stageKind == 0) {
                    changeState(States.FIRST_RESULT);
                    return;
                }
                if (stageKind == 1) {
                    changeState(States.SECOND_RESULT);
                    return;
                }
            }
        }
    }

    /**
     * Must run before advanceStage, since it resets the step to 1, clears all stage flags and
     * field 5 of every script row.
     */
    public static void startStage() {
        stageStep = 1;
        lastPick = -1;
        pickIndex = 0;
        for (int kindIndex = 0; kindIndex < stageScripts.length; kindIndex++) {
            for (int step = 0; step < stageScripts[kindIndex].length; step++) {
                stageScripts[kindIndex][step][5] = 0;
            }
        }
        stageFinished = false;
        stageWon = false;
        stageLost = false;
        stagePaused = false;
        stageSkipped = false;
        stageActive = false;
        stageRetry = false;
        // The primary pair takes the first free type-13 record and reads its byte 11. The
        // secondary pair takes the first free type-11 record and reads its byte 10.
        primaryRecord = findRecord(currentSlot, 13);
        primaryValue = recordValue(currentSlot, primaryRecord, 11);
        secondaryRecord = findRecord(currentSlot, 11);
        secondaryValue = recordValue(currentSlot, secondaryRecord, 13);
        resetAllEntries();
    }

    /**
     * Action 3 commits the edited three stats and level to editSlot and refreshes. Action 4
     * restores them from savedStats and savedLevel and sets editCancelled. Both then go back; any
     * other action does nothing.
     */
    public static void handleEditAction(int id) {
        switch (editAction) {
            case 3:
                setFirst(editSlot, editStats[0]);
                setSecond(editSlot, editStats[1]);
                setThird(editSlot, editStats[2]);
                setLevel(editSlot, editLevel);
                refresh();
                goBack();
                return;
            case 4:
                for (int i = 0; i < 3; i++) {
                    editStats[i] = savedStats[i];
                }
                editLevel = savedLevel;
                editCancelled = true;
                goBack();
                break;
            default:
                break;
        }
    }

    /**
     * Clears counters and marks rowLimit, pendingType, blockedType and selectedSlot as unset with
     * -1. It then rebuilds exactly 5 slots, so initialFirst, initialSecond and initialThird need
     * at least 5 entries.
     */
    public static void resetBoard() {
        int slot = 0;
        moveCount = 0;
        dropCount = 0;
        finished = false;
        selectedSlot = -1;
        rowLimit = -1;
        pendingType = -1;
        blockedType = -1;
        comboCount = 0;
        clearCount = 0;
        score = 0;
        stepCount = 0;
        for (; slot < 5; slot++) {
            setSlotCounter(slot, 0);
            setThird(slot, initialThird[slot]);
            setFirst(slot, initialFirst[slot]);
            setSecond(slot, initialSecond[slot]);
            setSlotTimer(slot, 0);
            setLevel(slot, baseLevel(typeOf(slot)));
            setSlotBonus(slot, 0);
        }
    }

    /**
     * Loops over entryCount live entries. resetAllEntries instead covers all of entries.length.
     */
    public static void syncPositions() {
        for (int i = 0; i != entryCount; i++) {
            positions[i] = positionOf(i);
        }
    }

    /**
     * Stamps every live entry with the current time and zeroes its motion values, so later
     * elapsed-time reads start from this call.
     */
    public static void resetEntries() {
        for (int i = 0; i != entryCount; i++) {
            entryTimes[i] = System.currentTimeMillis();
            positions[i] = 0;
            velocities[i] = 0;
            accelerations[i] = 0;
            offsetsSecond[i] = 0;
        }
    }

    public static void resumeAll() {
        for (int i = 0; i != entryCount; i++) {
            refreshEntry(i);
        }
    }

    public static void suspendAll() {
        for (int i = 0; i != entryCount; i++) {
            suspendEntry(i);
        }
    }

    private static void resetAllEntries() {
        for (int i = 0; i < entries.length; i++) {
            resetEntry(i);
        }
    }

    /**
     * Runs ten rounds of sleep(1000) followed by Scheduler.tick(), blocking the caller for the
     * whole sequence.
     */
    private static void idleWait() {
        int count = 0;
        while (count < 10) {
            count++;
            sleep(1000);
            Scheduler.tick();
        }
    }

    /**
     * Channels 1 and 0 are started only in channelState 2. The wait loop runs regardless: nothing
     * in this method changes loadState, so it returns only once something else sets it to 3,
     * ticking the scheduler between sleeps.
     */
    public static void startChannels(int value) {
        if (channelState == 2) {
            startChannel(1, value);
            startChannel(0, value);
        }
        while (loadState != 3) {
            sleep(3000);
            Scheduler.tick();
        }
    }

    public static void stopChannels(int value) {
        if (channelState == 2) {
            stopChannel(1, value);
            stopChannel(0, value);
        }
    }

    /**
     * channelState 3 marks the channels as closed, so later calls skip closing them again.
     */
    public static void closeChannels() {
        if (channelState != 3) {
            closeChannel(1);
            closeChannel(0);
            channelState = 3;
        }
    }

    /**
     * Only type 9 can need an update, and only when the current and target values of the entity
     * differ.
     */
    private static boolean needsUpdate(int id, int type) {
        if (type == 9 && currentOf(id) != targetOf(id)) {
            return true;
        }
        return false;
    }

    /**
     * Equality here looks only at kind and marked. next, items and rawData do not affect the
     * result.
     */
    public boolean matches(DrawUtil other) {
        if (kind == other.kind && marked == other.marked) {
            return true;
        }
        return false;
    }

    public static boolean isLocked(int id) {
        if (byteAt(id, 10) == 1) {
            return true;
        }
        return false;
    }

    public static boolean isFlagged(int id) {
        if ((byteAt(id, 0) & 1) != 0) {
            return true;
        }
        return false;
    }

    private static boolean hasLink(int id) {
        if (entryValue(id, 22) != -1) {
            return true;
        }
        return false;
    }

    public static boolean isSpecial(int index) {
        if (kinds[index] == 11) {
            return true;
        }
        return false;
    }

    private static boolean isFree(int type) {
        if (type != reservedType) {
            return isAvailable(type);
        }
        return false;
    }

    /**
     * Reads entry 17, keeps the masked bits and shifts them down. Example: value 0x3A with mask
     * 0x30 and shift 4 gives 3.
     */
    private static int maskedBits(int id, int mask, byte shift) {
        return (entryValue(id, 17) & mask) >> shift;
    }

    public static void setRowColumn(int id, int row, int column) {
        setRow(id, row);
        setColumn(id, column);
    }

    /**
     * Step records sit at byte 33 + 2 * step: the kind byte comes first (0 start, 2 move, 3 hold,
     * 4 end) and the value byte follows. Example: step 2 uses bytes 37 and 38.
     */
    public static void queueMove(int id, int duration, int value) {
        setStepKind(id, currentStep(id), 2);
        setStepValue(id, currentStep(id), value);
        setDuration(id, duration);
    }

    public static void queueStart(int id, int duration, int value) {
        setStepKind(id, currentStep(id), 0);
        setStepValue(id, currentStep(id), value);
        setDuration(id, duration);
    }

    /**
     * End and hold steps write only a kind byte and a duration; their value byte is left
     * unchanged.
     */
    public static void queueEnd(int id, int duration) {
        setStepKind(id, currentStep(id), 4);
        setDuration(id, duration);
    }

    public static void queueHold(int id, int duration) {
        setStepKind(id, currentStep(id), 3);
        setDuration(id, duration);
    }

    /**
     * Integer division truncates toward zero: points 10 and 21 give 11 / 3 = 3.
     */
    public static int averageStep(int id, int index) {
        return (pointAt(id, index + 1) - pointAt(id, index)) / 3;
    }

    /**
     * For max greater than min the result lies in min to max - 1. Example: min 5 and max 8 take
     * the absolute value of a remainder in -2 to 2, giving 5 to 7.
     */
    public static int randomBetween(int min, int max) {
        return Math.abs(random.nextInt() % (max - min)) + min;
    }

    private static int distanceBetween(int first, int second) {
        return distance(first - second);
    }

    /**
     * Bump allocation: the entity is created at the current allocOffset, which then advances by
     * size whether or not createAt succeeded.
     */
    public static int allocate(int type, int size) {
        int id = createAt(type, allocOffset);
        allocOffset += size;
        return id;
    }

    public void add(Object item) {
        items.addElement(item);
    }

    /**
     * Resetting nameIndex to -1 after the name is written marks that no name is pending selection.
     */
    public static void assignNameAndClear(int id, int textId) {
        assignName(id, textId);
        nameIndex = -1;
    }

    public static void placeAndMark(int id, int value) {
        place(id, value);
        moved = true;
    }

    public static void enable(int id, boolean on) {
        setEnabled(id, on);
    }

    public static void setFlags(int id, byte flags) {
        putByte(id, 0, flags);
    }

    public static void resetOrigin(int id, int x, int y) {
        setOriginPoint(id, 0, 0);
    }

    public static void applyPosition(int id, int x, int y) {
        setPosition(id, x, y);
    }

    public static void applyAnchor(int id, int x, int y) {
        setAnchor(id, x, y);
    }

    /**
     * Each short field is written at a byte offset of the entity: range at 10 and 12, offset at 6
     * and 8, anchor at 5 and 7, position at 1 and 3.
     */
    public static void setRange(int id, int first, int second) {
        putShort(id, 10, (short) first);
        putShort(id, 12, (short) second);
    }

    public static void setOffset(int id, int x, int y) {
        putShort(id, 6, (short) x);
        putShort(id, 8, (short) y);
    }

    public static void setAnchor(int id, int x, int y) {
        putShort(id, 5, (short) x);
        putShort(id, 7, (short) y);
    }

    public static void setPosition(int id, int x, int y) {
        putShort(id, 1, (short) x);
        putShort(id, 3, (short) y);
    }

    /**
     * Word index i is stored at byte 13 + 2 * i, so index 2 uses byte 17.
     */
    public static void setSlotWord(int id, int index, int value) {
        putShort(id, 13 + index * 2, (short) value);
    }

    private static void setStepValue(int id, int step, int value) {
        putByte(id, 33 + 2 * step + 1, (byte) value);
    }

    private static void setStepKind(int id, int step, int stepKind) {
        putByte(id, 33 + 2 * step + 0, (byte) stepKind);
    }

    /**
     * mirrorValues and shadowValues always receive the same value at the same index through this
     * method.
     */
    public static void setMirrored(int index, int value) {
        int[] shadow = shadowValues;
        mirrorValues[index] = value;
        shadow[index] = value;
    }

    /**
     * Stores textId as a short at byte 9, moves the text cursor to 0 and records the full length
     * of the text.
     */
    public static void assignName(int id, int textId) {
        String text = textOf(textId);
        putShort(id, 9, (short) textId);
        setTextCursor(id, 0);
        setTextLength(id, text.length());
    }

    /**
     * Recomputes the length from the stored text id before refreshing, so the length stays correct
     * if the text behind that id has changed.
     */
    public static void refreshName(int id) {
        setTextLength(id, textOf(textIdOf(id)).length());
        refreshText(id);
    }

    /**
     * removeEntity also detaches the entity and releases it, while discardEntity only unregisters
     * it and releases its input.
     */
    public static void removeEntity(int id) {
        detach(id);
        Input.release(id);
        releaseEntity(id);
    }

    public static void discardEntity(int id) {
        Registry.remove(id);
        Input.release(id);
    }

    /**
     * Every state change asks for a redraw, so callers never redraw after switching state
     * themselves.
     */
    public static void changeState(int state) {
        setState(state);
        requestRedraw(true);
    }

    public static void selectGroup(int group) {
        applyGroup(group);
    }

    /**
     * Closing the dialog always closes both channels first.
     */
    public static void closeDialog() {
        closeChannels();
        dialogOpen = false;
    }

    /**
     * Returns true whenever constructing a Hashtable does not throw.
     */
    public static boolean checkSupport() {
        new Hashtable<>();
        return true;
    }

    public static boolean isReady() {
        return ready;
    }

    public static boolean isAltMode() {
        return altMode;
    }

    public static boolean isShown() {
        return shown;
    }

    public static int getChannelState() {
        return channelState;
    }

    public static int getLoadState() {
        return loadState;
    }

    public static int getElapsed() {
        return elapsedTicks;
    }

    public static int getMenuIndex() {
        return menuIndex;
    }

    public static int getScore() {
        return score;
    }

    public static int getDisplayMode() {
        return displayMode;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static int getStepCount() {
        return stepCount;
    }

    public static int getLevelIndex() {
        return levelIndex;
    }

    public static int getHeightValue() {
        return heightValue;
    }

    /**
     * The current name is upper-cased before coding, so names differing only in case give the same
     * code.
     */
    public static int nameCode() {
        return codeOf(currentName().toUpperCase());
    }

    public static int defaultOffset() {
        return 0;
    }

    public static boolean acceptsKey(int id, int keyCode) {
        return false;
    }

    /**
     * The unchecked cast to the type variable T is erased, so any Throwable, checked ones
     * included, is thrown without being declared.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
