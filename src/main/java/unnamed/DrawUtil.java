/*
 * Rebuilds the on-screen item group for the current state and then passes the state change just
 * made to every registered mode listener. processModeEvents reads the new state and walks that
 * state's row of modeLayouts, creating or reusing one cached item per slot in modeItems. It adds
 * each item to the group, hides cached items that are left out, and hands members not yet shown to
 * handleItem. It then dispatches on each listener's type: the stage, training, options, bet and
 * battle branches compare the previous and new state to pick the next screen, credit points, save
 * progress or close the mode. All of this runs through static fields shared across calls, so flags
 * such as cancelPick, returnAfterBack and resultCode must be set before the call that reacts to
 * them, and modeReady is set only after every listener has run.
 */
package unnamed;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.rms.RecordStore;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.alvazo.project.GameMIDlet;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;
import java.util.NoSuchElementException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreNotOpenException;
import java.util.Hashtable;

/**
 * Keeps all mode and menu state in static fields, so each call of processModeEvents sees what
 * earlier calls and the listener handlers left behind. The class implements Enumeration itself,
 * and its shared instance supplies the listener ids through elements.
 */
public class DrawUtil implements Enumeration {
    private static final char[] charBuffer = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
    private static final byte[] byteTable = {0, 4, 2, 2, 5, 2, 5};
    /**
     * One row per state, indexed by the value currentState returns. Entry 0 is the mode title,
     * entry 1 the menuFlags word, and entries from 2 on are modeItems slots to show; negative
     * entries are skipped. For a row {t, s, 9, -1, 1} the loop builds or reuses slot 9, skips -1,
     * then handles slot 1.
     */
    private static final int[][] modeLayouts = {
        // Title -1 falls back to text 104. The second word is the state's menuFlags: 0x01 confirm,
        // 0x02 and 0x40 back, 0x20 exit on back, 0x100 clear, 0x400 background, 0x2000 and 0x4000
        // keep keys 5 and fire from confirming, 0x8000 HUD.
        {-1, 0x0}, // 0: empty stack
        {-1, 0x521, 1}, // 1: States.STATE_TITLE
        {-1, 0x503, 8}, // 2: States.MAIN_MENU
        {-1, 0x503, 13}, // 3: States.ALT_MENU
        {-1, 0x503, 6}, // 4: States.STATE_EXIT
        {374, 0x501, 86}, // 5: GameState.CHOICE_PROMPT
        {-1, 0x501, 63}, // 6: States.STATE_SOUND
        {-1, 0x503, 60}, // 7: GameState.START_SEQUENCE
        {16, 0x503, 11}, // 8: States.STATE_SETTINGS
        // The settings page's one item is slot 31's text panel, which lays out the row's entry 0
        // (TextLayout.wrap): its text of its own, not the link's label 21.
        {32, 0x503, 31}, // 9: GameState.SETTINGS_SCREEN
        {-1, 0x503, 72}, // 10: GameState.RESET_CONFIRM
        {372, 0x503, 86}, // 11: GameState.CHOICE_OPTION
        {34, 0x503, 16}, // 12: GameState.INTRO_SCREEN
        {-1, 0x503, 48}, // 13: GameState.OPTIONS_SAVED
        {-1, 0x503, 84}, // 14: GameState.QUIT_CONFIRM
        {-1, 0x503, 14}, // 15: States.STATE_RECORDS
        {40, 0x503, 7}, // 16: States.STATE_PROFILE
        {3, 0x503, 23}, // 17: States.STATE_HISTORY
        {4, 0x503, 24}, // 18: States.STATE_RANKING
        {5, 0x503, 25}, // 19: States.STATE_AWARDS
        {297, 0x503, 76}, // 20: States.STATE_STATS
        {-1, 0x503, 65}, // 21: GameState.FIELD_MENU
        {-1, 0x503, 29}, // 22: GameState.FIRST_TIME_NOTICE
        {3, 0x503, 26}, // 23: no state
        {4, 0x503, 27}, // 24: no state
        {5, 0x503, 28}, // 25: GameState.ALT_INFO_SCREEN
        {297, 0x503, 76}, // 26: no state
        {-1, 0x503, 69}, // 27: States.STATE_INFO
        {-1, 0x503, 1}, // 28: GameState.SESSION_MENU
        {-1, 0x503, 10}, // 29: GameState.LOBBY
        // The new-game page: slot 37's command 358 leads on to LOBBY, and slot 70's name box takes
        // the keypad, fire and clear, so keys 5 and fire do not confirm and clear is not back.
        {120, 0x6501, 37, 70}, // 30: GameState.START_SCREEN
        {120, 0x503, 43}, // 31: GameState.RESUME_SCREEN
        {121, 0x503, 39}, // 32: GameState.EXTRA_OPEN
        {121, 0x503, 80}, // 33: GameState.EXTRA_LOCKED
        {-1, 0x503, 44}, // 34: GameState.PAUSE_MENU
        {-1, 0x503, 37, 65}, // 35: GameState.ADVANCE_CONFIRM
        {-1, 0x503, 38, 65}, // 36: GameState.RETURN_CONFIRM
        {-1, 0x503, 3, 44}, // 37: States.STATE_MENU
        {22, 0x503, 12}, // 38: States.STATE_LIST
        {22, 0x503, 15}, // 39: GameState.CATEGORY_MENU_ALT
        {-1, 0x503, 30}, // 40: GameState.LIST_BASIC
        {-1, 0x503, 30}, // 41: GameState.LIST_ADVANCED
        {-1, 0x503, 30}, // 42: GameState.LIST_EXTRA
        {-1, 0x503, 30}, // 43: GameState.LIST_BONUS
        {-1, 0x503, 30}, // 44: GameState.LIST_SPECIAL
        {-1, 0x503, 17}, // 45: GameState.DETAIL_BASIC
        {-1, 0x503, 17}, // 46: GameState.DETAIL_ADVANCED
        {-1, 0x503, 17}, // 47: GameState.DETAIL_SPECIAL
        {-1, 0x503, 17}, // 48: GameState.DETAIL_EXTRA
        {-1, 0x503, 17}, // 49: GameState.DETAIL_BONUS
        {-1, 0x503, 19}, // 50: States.STATE_GRID
        {24, 0x503, 20}, // 51: States.STATE_SUMMARY
        {25, 0x503, 21}, // 52: States.STATE_EXTRA
        {-1, 0x503, 77}, // 53: States.STATE_ABOUT
        {-1, 0x503, 49}, // 54: GameState.DIALOG
        {-1, 0x503, 49}, // 55: GameState.RESULT_DIALOG
        {-1, 0x503, 68}, // 56: no state
        {-1, 0x503, 67}, // 57: no state
        {46, 0x503, 34}, // 58: GameState.LEVEL_UP
        {-1, 0x0}, // 59: GameState.STATE_DRAW_SPRITE
        {-1, 0x500, 47}, // 60: States.MODE_STAGE
        {-1, 0x500, 54}, // 61: States.MODE_TRAINING
        {-1, 0x500, 55}, // 62: States.MODE_OPTIONS
        {-1, 0x500, 58}, // 63: States.MODE_BET
        {-1, 0x500, 75}, // 64: States.MODE_BATTLE
        {-1, 0x503, 45}, // 65: States.STATE_PICK
        {-1, 0x503, 45}, // 66: States.STATE_TRAINING_PICK
        {-1, 0x503, 46}, // 67: States.STATE_CONTINUE
        {-1, 0x503, 49}, // 68: States.STATE_HELP
        {-1, 0x503, 67}, // 69: States.STATE_STAGE_RESULT, GameState.BONUS_SCORE_SCREEN
        {-1, 0x503, 68}, // 70: States.STATE_TRAINING_RESULT, GameState.SCORE_SCREEN
        {-1, 0x503, 68}, // 71: States.STATE_BET_RESULT
        {-1, 0x503, 68}, // 72: States.STATE_BATTLE_RESULT
        {-1, 0x503, 50}, // 73: States.STATE_SUCCESS
        {-1, 0x503, 52}, // 74: States.STATE_FAILURE
        {-1, 0x503, 53}, // 75: States.STATE_COMPLETE
        {-1, 0x503, 78}, // 76: States.STATE_RETRY
        {-1, 0x503, 80}, // 77: States.STATE_REPLAY
        {-1, 0x503, 48}, // 78: States.STATE_RESTART
        {-1, 0x503, 35}, // 79: States.STATE_BACK
        {-1, 0x503, 49}, // 80: States.STATE_BET_PROMPT
        {-1, 0x503, 36}, // 81: States.STATE_BET_CONFIRM
        {-1, 0x503, 81}, // 82: States.STATE_AFTER_BATTLE
        {6, 0x503, 9}, // 83: States.STATE_OPTION_ENTRY
        {-1, 0x500, 55}, // 84: States.STATE_OPTION_FIRST
        {-1, 0x500, 55}, // 85: States.STATE_OPTION_SECOND
        {-1, 0x500, 55}, // 86: States.STATE_OPTION_THIRD
        {-1, 0x503, 71}, // 87: States.STATE_OPTION_RETURN
        {-1, 0x503, 56}, // 88: States.STATE_DETAIL_SECOND
        {-1, 0x503, 57}, // 89: States.STATE_DETAIL_THIRD
        {363, 0x503, 31}, // 90: States.FIRST_RESULT
        {361, 0x503, 31}, // 91: States.SECOND_RESULT
        {-1, 0x503, 41}, // 92: States.STATE_FIRST_TARGET
        {-1, 0x503, 42}, // 93: States.STATE_SECOND_TARGET
        {-1, 0xE041, 3}, // 94: GameState.STATE_LOADING
        {-1, 0xE041, 3}, // 95: GameState.STATE_COUNTDOWN
        {-1, 0xE041, 3}, // 96: GameState.STATE_PLAYING
        {-1, 0xE041, 3}, // 97: GameState.STATE_SHOW_RESULT
        {-1, 0xE041, 3}, // 98: GameState.STATE_DEMO
        {-1, 0xE041, 3, 55}, // 99: GameState.STATE_ENDING, States.MODE_OPTIONS_DETAIL
        {-1, 0xE041, 3}, // 100: no state
        {-1, 0xE041, 3}, // 101: States.STATE_RESET
    };
    private static int[] offsetTable;
    /**
     * Each entry becomes one highlight of the slot 85 menu item and one entry of the slot 86 list,
     * in array order.
     */
    public static final int[] keyCodes = {373};
    /**
     * Current round of a multi-round stage. It is set to -1 when the stage completes or a round
     * fails. A value of 0 or more, together with levelSelectLocked, makes a return from STATE_MENU
     * enter STATE_CONTINUE instead of closing.
     */
    private static int roundIndex;
    private static DrawUtil[] entries;
    public static boolean[] active;
    private static String title;
    private static RecordStore progressStore;
    /**
     * Outcome of the last battle, set when STATE_SUCCESS or STATE_FAILURE is left. On a STATE_INFO
     * return after a level-up, a win moves afterBattleStep to 1.
     */
    private static boolean battleWon;
    /**
     * Set when STATE_RESTART is left without returnAfterBack, just before the stage pick state is
     * entered.
     */
    private static boolean restartRequested;
    private static int[] grades;
    private static int nextPoolIndex;
    private static boolean afterTransitionB;
    private static int loadedCount;
    private static int[][] pointTable;
    private static boolean muted;
    /**
     * Set when a training result crosses a level. It sends the end screen to GameHud.clearScreen
     * instead of closing, and it is cleared when STATE_MENU or the following STATE_INFO is left.
     */
    private static boolean trainingLevelUp;
    /**
     * True when the stage end screen just left was STATE_FAILURE. After a level-up it decides, on
     * the STATE_INFO return, whether to pop back or close the stage menu.
     */
    private static boolean stageFailed;
    /**
     * Number of rounds in the stage; when roundIndex + 1 reaches it after a win, the stage ends
     * and is ranked.
     */
    private static int roundCount;
    private static boolean paused;
	/**
	 * Stack of Integer state codes; the last element is the top read by currentState.
	 */
    private static Vector queue = new Vector();
    private static boolean running;
    /**
     * Set when rankFor returns 1 for a finished stage, in place of one of the numbered flags that
     * ranks 0, 2 and 3 set.
     */
    private static boolean perfectRank;
    private static int[] timers;
    private static int[] unlocked;
    private static boolean visible;
    /**
     * Assigned at the very end of processModeEvents, so it stays unchanged if a listener of
     * unknown type makes the method throw.
     */
    private static boolean modeReady;
    private static int[] positions;
    /**
     * Set after a won round that is not the last and cleared by the exit choice of STATE_CONTINUE.
     * With roundIndex 0 or more, it makes leaving STATE_MENU resume through STATE_CONTINUE.
     */
    private static boolean levelSelectLocked;
    /**
     * When set, leaving STATE_INFO with no pending level-up closes the current mode instead of
     * starting the next level, training, bet or battle.
     */
    private static boolean returnAfterInfo;
    /**
     * Chooses the target of main menu option 121: EXTRA_OPEN when set, EXTRA_LOCKED otherwise.
     */
    private static boolean extrasOpen;
    /**
     * Level shown as the start of the progress range when a stage round is lost.
     */
    private static int levelAtStart;
    /**
     * Set true on the paths that close the stage menu from STATE_MENU or STATE_CONTINUE, and false
     * when STATE_CONTINUE restarts from defaultLevelId.
     */
    private static boolean menuExitRequested;
    private static int[] colors;
    /**
     * When set, leaving any pick state only pops the state and ignores firstSelection and
     * secondSelection.
     */
    private static boolean cancelPick;
    /**
     * Per side, its weight in updateFighter's evasion roll (not the animation start time, which
     * setAnimation keeps in frameStartTimes, the frame timer).
     */
    private static int[] weights;
    /**
     * Id chosen for the first side in the last pick state (while that side is picked, the id under
     * the cursor), copied into levelId, trainingTarget, focusId, betTarget or battleTarget
     * depending on the mode.
     */
    private static int firstSelection;
    private static boolean betLevelUp;
    private static boolean battleLocked;
    /**
     * Item handle cached per layout slot. The value 0 means nothing usable, so a slot whose
     * creation failed is tried again on the next call.
     */
    private static int[] modeItems = new int[87];
    /**
     * Cleared whenever a stage pick or a STATE_CONTINUE restart begins. When set, leaving the
     * stage end screen calls GameHud.clearScreen, and the following STATE_INFO return either pops
     * or closes.
     */
    private static boolean stageLevelUp;
    private static boolean trainingFailed;
    /**
     * Handle of the group that collects the items of the current layout; membership is read
     * through getItemCount and readField.
     */
    private static int groupId;
    private static boolean battleLevelUp;
    private static int pageIndex;
    /**
     * Decides whether leaving STATE_BACK, STATE_RETRY, STATE_REPLAY or STATE_RESTART closes or
     * pops the mode instead of continuing it.
     */
    private static boolean returnAfterBack;
    private static int stateCount;
    private static int secondSelection;
    private static int focusId;
    private static int scrollOffset;
    private static int[] scrollTable;
    public static int cursorIndex;
    private static int[] cursorTable;
    /**
     * Sheet width, used to mirror a source x when transform bit 1 is set, and by flipImage as the
     * pixel bytes per scanline, excluding the leading filter byte.
     */
    private int sheetWidth;
    /**
     * When above 0, every dispatch in MODE_OPTIONS_DETAIL first calls chooseOption with
     * choiceIndex.
     */
    private static int pendingChoices;
    private static int baseValue;
    /**
     * Set to 0, 1 or 2 for the first, second or third option, always before startLesson runs.
     */
    private static int optionIndex;
    private static int backgroundId;
    private static int linkCount;
    private static int levelId;
    private static int trainingTarget;
    private static int nodeCount;
    private static int orderIndex;
    private static int betSlot;
    private static int trainingOpponent;
    public static int[] battleLevels;
    private static int tickCount;
    private static int betTarget;
    public static int[] betOpponents;
    private static int[] entryIds;
    private static int[] targetIds;
    private static int[] choices;
    /**
     * Any value other than 1 makes leaving STATE_TITLE in bet mode show STATE_BET_PROMPT first. It
     * also scales the amount added for each won bet round.
     */
    private static int betMultiplier;
    private static int stake;
    private static int[] pointsBuffer;
    private static int balance;
    private static int battleTarget;
    /**
     * Value the bet and battle result pages show: the bet total as the round starts, or the battle
     * reward derived from battleLevels[1].
     */
    private static int displayedTotal;
    private static int displayedStake;
    private static int transferLength;
    private static int transferOffset;
    /**
     * State last read by processModeEvents; its old value becomes prevState for the listener
     * dispatch.
     */
    private static int currentState;
    private static int betRound;
    /**
     * Outcome of the result state just left. In stage, training and battle modes, 1 means success.
     * In bet mode, 1 starts another round and any other value settles the bet.
     */
    private static int resultCode;
    private static int totalWinnings;
    /**
     * Running count of extra attempts; each won stage round adds attemptCount - 1.
     */
    private static int attemptTotal;
    /**
     * Copy of fontIds[0], taken when the slot 7 panel is created and passed to createLabel.
     */
    private static int profileFont;
    private static int itemTotal;
    private static int labelId;
    private static int attemptCount;
    /**
     * Scroll speed in pixels per second, recomputed by drawKeyBar; it is only ever set to zero or
     * a negative value there.
     */
    private static int scrollSpeed = 2;
    private static int statsFont;
    /**
     * Chooses what leaving STATE_AFTER_BATTLE does: 0 closes the battle menu unless battleLocked
     * is set, and 1 pops back.
     */
    private static int afterBattleStep;
    private static int battleOpponent;
    /**
     * Level restored by the restart choice of STATE_CONTINUE, and the level that rankFor grades
     * when the last round is won.
     */
    private static int defaultLevelId;
    private static int choiceIndex;
    /**
     * Points earned over the won rounds of the current stage; on a lost round it is subtracted
     * from the current points to give the start of the progress range.
     */
    private static int pointsTotal;
    private static int sceneTarget;
    public static int originX;
    public static int originY;
    public static int fontHeight;
    public static int gap;
    public static int lineHeight;
    public static int padding;
    public static int quality;
    public static int timeout;
    public static int volume;
    public static int width;
	/**
	 * Sheet height, used to mirror a source y when transform bit 2 is set.
	 */
    public int height;
    /**
     * Cleared together with transferOffset and transferLength whenever the slot 34 panel is
     * created.
     */
    public static byte[] transferData;
    public static int updatePhase;
    public static int[] highlightIds;
    public static int visibleCount;
    /**
     * When set, leaving a training end screen always closes training, even after a level-up.
     */
    public static boolean autoClose;
    /**
     * Wrap width passed to measureWrappedText for the slot 7 label; computeLayout sets it to the
     * screen width.
     */
    public static int labelWrapWidth;
    /**
     * Taken from entry 0 of the layout row on every call; menuFlags comes from entry 1.
     */
    public static int modeTitle;
    public static int pendingState;
    private byte[] data;


    /**
     * Meant to run after each state change. The layout for the new state is rebuilt first, and
     * then every listener is handed the previous and new state. Listener handlers move on through
     * pushState, popState, popAndPush and the close methods, using flags that other code set
     * beforehand.
     */
    public static void processModeEvents(boolean refresh) {
        if (refresh) {
            // Runs before the state is read and the group is reset, so it works on the group as
            // the previous layout left it; passing false skips it.
            refreshDirty(groupId, false);
        }
        // Saved before currentState is overwritten, because every listener branch compares this
        // old value with the new one.
        int prevState = currentState;
        int state = currentState();
        updatePhase = 3;
        currentState = state;
        setByte10(groupId, 0);
        int group = groupId;
        // Starts at 2 because entries 0 and 1 of the row are the title and subtitle, not slots.
        int layoutIndex = 2;
        // The row is picked by the value of this second currentState call, so modeLayouts needs a
        // row for every state that call can return.
        int layout = currentState();
        modeTitle = modeLayouts[layout][0];
        menuFlags = modeLayouts[layout][1];
        // Ends in one of two ways. After the last slot of the row, it takes the hiding pass below.
        // Earlier, a break fires when a slot yields no item or cannot join the group, and then the
        // later slots and the hiding pass are skipped.
        while (true) {
            if (layoutIndex >= modeLayouts[layout].length) {
                // hide shown items of this mode that are not part of the group
                int count = getChildCount(group);
                // Every cached slot is checked, not only those in this row, so items left from an
                // earlier layout are hidden when they are not group members.
                for (int slot = 0; slot < modeItems.length; slot++) {
                    if (modeItems[slot] != 0 && isFlagged(modeItems[slot])) {
                        boolean inGroup = false;
                        // Linear scan of the group's members; with a count of 0, every shown
                        // cached item is hidden.
                        for (int k = 0; k < count; k++) {
                            if (readField(group, k) == modeItems[slot]) {
                                inGroup = true;
                                break;
                            }
                        }
                        if (!inGroup) {
                            applyItemType(modeItems[slot]);
                        }
                    }
                }
                break;
            }
            // Negative entries only move the index on.
            if (modeLayouts[layout][layoutIndex] >= 0) {
                int slot = modeLayouts[layout][layoutIndex];
                boolean added = true;
                // A nonzero cached handle is reused as it is, so the switch runs for a slot only
                // until it has produced an item.
                if (modeItems[slot] == 0) {
                    int item;
                    // Slot numbers that have no case, such as 2, 4, 5, 18 or 22, yield 0 and
                    // therefore stop the layout loop at that slot.
                    switch (slot) {
                        default:
                            item = 0;
                            break;

                        // Mixed list: plain entries built from 2 and 26 placed around links to
                        // STATE_OPTION_ENTRY, STATE_RECORDS and STATE_SETTINGS.
                        case 1:
                            item = createList();
                            addListEntry(item, 2);
                            addListLink(item, 6, States.STATE_OPTION_ENTRY);
                            addListLink(item, 10, States.STATE_RECORDS);
                            addListLink(item, 16, States.STATE_SETTINGS);
                            addListEntry(item, 26);
                            break;

                        case 3:
                            item = GameHud.createHudItem();
                            break;

                        case 6:
                            item = MenuScreen.createMenu(119);
                            MenuScreen.addCommandEntry(item, 107);
                            MenuScreen.addBackEntry(item, 33);
                            break;

                        case 7:
                            // profileFont is taken from fontIds[0] before the label is
                            // built, and the label handle is kept in labelId.
                            item = allocate(24, 19);
                            profileFont = fontIds[0];
                            listId = createTextRecord(380, profileFont);
                            measureWrappedText(listId, labelWrapWidth);
                            break;

                        case 8:
                            item = createList();
                            break;

                        case 9:
                            item = createList();
                            addListLink(item, 7, States.STATE_OPTION_FIRST);
                            addListLink(item, 8, States.STATE_OPTION_SECOND);
                            addListLink(item, 303, States.STATE_OPTION_THIRD);
                            addListLink(item, 9, States.STATE_ABOUT);
                            break;

                        case 10:
                            item = createList();
                            addListEntry(item, 11);
                            addListEntry(item, 12);
                            addListLink(item, 13, States.STATE_SOUND);
                            addListEntry(item, 14);
                            addListLink(item, 15, States.STATE_EXIT);
                            break;

                        case 11:
                            item = createList();
                            break;

                        case 12:
                            item = createList();
                            addListEntry(item, 27);
                            addListEntry(item, 28);
                            addListEntry(item, 29);
                            addListEntry(item, 30);
                            addListEntry(item, 31);
                            break;

                        case 13:
                            item = createList();
                            addListLink(item, 22, States.STATE_LIST);
                            addListLink(item, 9, States.STATE_GRID);
                            addListLink(item, 24, States.STATE_SUMMARY);
                            addListLink(item, 25, States.STATE_EXTRA);
                            addListLink(item, 10, States.STATE_EXIT);
                            break;

                        case 14:
                            item = createList();
                            addListLink(item, 23, States.STATE_PROFILE);
                            addListLink(item, 3, States.STATE_HISTORY);
                            addListLink(item, 4, States.STATE_RANKING);
                            addListLink(item, 5, States.STATE_AWARDS);
                            addListLink(item, 297, States.STATE_STATS);
                            break;

                        case 15:
                            item = createList();
                            addListEntry(item, 27);
                            addListEntry(item, 28);
                            addListEntry(item, 29);
                            addListEntry(item, 30);
                            addListEntry(item, 31);
                            break;

                        case 16:
                            item = createWithStyle(35);
                            break;

                        case 17:
                            item = createWithStyle(50);
                            break;

                        case 19:
                            item = createWithStyle(51);
                            break;

                        case 20:
                            item = createWithStyle(52);
                            break;

                        case 21:
                            item = createWithStyle(53);
                            break;

                        case 23:
                            item = createWithStyle(55);
                            break;

                        case 24:
                            item = createWithStyle(56);
                            break;

                        case 25:
                            item = createWithStyle(57);
                            break;

                        case 26:
                            item = createWithStyle(58);
                            break;

                        case 27:
                            item = createWithStyle(59);
                            break;

                        case 28:
                            item = createWithStyle(60);
                            break;

                        case 29:
                            item = createWithStyle(61);
                            break;

                        case 30:
                            item = createWithStyle(62);
                            break;

                        case 31:
                            // Slots 31 and 32 differ only in the flag passed to createSwitch, just
                            // as slots 33 and 66 differ only in the flag passed to
                            // ItemBuilder.build.
                            item = createSwitch(true);
                            break;

                        case 32:
                            item = createSwitch(false);
                            break;

                        case 33:
                            item = ItemBuilder.build(false);
                            break;

                        case 34:
                            // Creating this panel also drops any pending transfer: offset, data
                            // and length are reset so it starts empty.
                            item = allocate(30, 11);
                            transferOffset = 0;
                            transferData = null;
                            transferLength = 0;
                            break;

                        case 35:
                            item = MenuScreen.createMenu(347);
                            MenuScreen.addBackEntry(item, 36);
                            break;

                        case 36:
                            item = MenuScreen.createMenu(346);
                            MenuScreen.addBackEntry(item, 36);
                            break;

                        case 37:
                            item = MenuScreen.createMenu(349);
                            MenuScreen.addCommandEntry(item, 358);
                            break;

                        case 38:
                            item = MenuScreen.createMenu(348);
                            MenuScreen.addCommandEntry(item, 358);
                            break;

                        case 39:
                            item = MenuScreen.createMenu(350);
                            MenuScreen.addCommandEntry(item, 351);
                            MenuScreen.addBackEntry(item, 45);
                            break;

                        case 40:
                            item = MenuScreen.createMenu(352);
                            MenuScreen.addCommandEntry(item, 66);
                            MenuScreen.addBackEntry(item, 48);
                            break;

                        case 41:
                            item = MenuScreen.createMenu(353);
                            break;

                        case 42:
                            item = MenuScreen.createMenu(354);
                            break;

                        case 43:
                            item = MenuScreen.createMenu(355);
                            MenuScreen.addCommandEntry(item, 49);
                            MenuScreen.addBackEntry(item, 48);
                            break;

                        case 44:
                            item = createList();
                            break;

                        case 45:
                            item = allocate(32, 5);
                            if (item == 0)
                                item = 0;
                            break;

                        case 46:
                            item = MenuScreen.createMenu(70);
                            MenuScreen.addBackEntry(item, 72);
                            MenuScreen.addBackEntry(item, 71);
                            break;

                        case 47:
                            item = allocate(33, 5);
                            // A panel that exists but is not enabled counts as a failure: the slot
                            // stays 0 and the layout loop stops there. Slots 54, 55, 58 and 75
                            // follow the same rule.
                            if (item == 0 || !initItem(item))
                                item = 0;
                            break;

                        case 48:
                            item = MenuScreen.createMenu(356);
                            MenuScreen.addBackEntry(item, 36);
                            break;

                        case 49:
                            item = allocate(34, 5);
                            if (item == 0)
                                item = 0;
                            break;

                        case 50:
                            // Slots 50, 52 and 53 each take a free SliderPanel item and add three
                            // pairs to it. Slots 52 and 53 add the same pairs and differ only in
                            // the calls that follow.
                            item = SliderPanel.createPanel();
                            SliderPanel.addItem(item, 117, 113);
                            SliderPanel.addItem(item, 98, 94);
                            SliderPanel.addItem(item, 118, 115);
                            SliderPanel.addBackEntry(item, 100);
                            SliderPanel.addCommandEntry(item, 101);
                            break;

                        case 52:
                            item = SliderPanel.createPanel();
                            SliderPanel.addItem(item, 96, 92);
                            SliderPanel.addItem(item, 97, 93);
                            SliderPanel.addItem(item, 99, 95);
                            SliderPanel.addBackEntry(item, 100);
                            SliderPanel.addCommandEntry(item, 101);
                            break;

                        case 53:
                            item = SliderPanel.createPanel();
                            SliderPanel.addItem(item, 96, 92);
                            SliderPanel.addItem(item, 97, 93);
                            SliderPanel.addItem(item, 99, 95);
                            SliderPanel.addCommandEntry(item, 364);
                            SliderPanel.addCommandEntry(item, 101);
                            break;

                        case 54:
                            item = allocate(36, 5);
                            if(item == 0 || !initItem(item))
                                item = 0;
                            break;

                        case 55:
                            item = allocate(37, 5);
                            if(item == 0 || !initItem(item))
                                item = 0;
                            break;

                        case 56:
                            item = MenuScreen.createMenu(105);
                            MenuScreen.addBackEntry(item, 100);
                            MenuScreen.addBackEntry(item, 101);
                            break;

                        case 57:
                            item = MenuScreen.createMenu(106);
                            MenuScreen.addBackEntry(item, 100);
                            MenuScreen.addBackEntry(item, 101);
                            break;

                        case 58:
                            item = allocate(38, 5);
                            if (item == 0 || !initItem(item))
                                item = 0;
                            break;

                        case 59:
                            item = MenuScreen.createMenu(330);
                            break;

                        case 60:
                            item = allocate(39, 11);
                            break;

                        case 63:
                            item = MenuScreen.createMenu(122);
                            MenuScreen.addCommandEntry(item, 123);
                            MenuScreen.addCommandEntry(item, 124);
                            break;

                        case 64:
                            item = MenuScreen.createMenu(400);
                            MenuScreen.addBackEntry(item, 126);
                            break;

                        case 65:
                            item = createList();
                            break;

                        case 66:
                            item = ItemBuilder.build(true);
                            break;

                        case 67:
                            item = createWithStyle(127);
                            break;

                        case 68:
                            item = createWithStyle(128);
                            break;

                        case 69:
                            item = createWithStyle(136);
                            break;

                        case 70:
                            // The name box: a key handler (type 21) whose field 0 is an input box
                            // with no edit open (clearEntity's -1 sentinels); hiding the handler
                            // keeps the box's text as the name (text 375). addToLayer writes the
                            // size into short 5, over the handler's byte 5: the box joins before
                            // it has a size, so byte 5 stays 0 and picks it.
                            int box = createNamed();
                            clearEntity(box);
                            item = allocate(21, 15);
                            addToLayer(item, box);
                            initItem(box);
                            setPosition(item, contentLeft() + (getViewWidth() - getItemWidth(box)) / 2, topOffset() + visibleHeight() / 4);
                            break;

                        case 71:
                            item = MenuScreen.createMenu(140);
                            MenuScreen.addSwitchEntry(item, 123, States.STATE_OPTION_FIRST);
                            MenuScreen.addSwitchEntry(item, 124, States.STATE_MENU);
                            break;

                        case 72:
                            item = MenuScreen.createMenu(142);
                            MenuScreen.addCommandEntry(item, 123);
                            MenuScreen.addCommandEntry(item, 124);
                            break;

                        case 74:
                            item = allocate(42, 59);
                            // If the menu cannot be opened on the panel, the slot is treated as
                            // failed and stays 0.
                            if (item == 0 || !MenuScreen.tryOpenMenu(item, 104))
                                item = 0;
                            MenuScreen.addCommandEntry(item, 123);
                            MenuScreen.addCommandEntry(item, 124);
                            break;

                        case 75:
                            item = allocate(43, 5);
                            if(item == 0 ||!initItem(item))
                                item = 0;
                            break;

                        case 76:
                            item = allocate(44, 19);
                            // fontIds[0] is copied only when the panel is first created; later
                            // calls reuse the cached panel without copying again.
                            statsFont = fontIds[0];
                            break;

                        case 77:
                            item = createWithStyle(54);
                            break;

                        case 78:
                            item = MenuScreen.createMenu(395);
                            MenuScreen.addBackEntry(item, 36);
                            break;

                        case 79:
                            item = createWithStyle(341);
                            break;

                        case 80:
                            item = MenuScreen.createMenu(357);
                            MenuScreen.addBackEntry(item, 36);
                            break;

                        case 81:
                            item = createWithStyle(331);
                            break;

                        case 82:
                            item = createWithStyle(363);
                            // Slots 82 and 83 bind their styled item to the first and second
                            // target state.
                            setTargetState(item, States.STATE_FIRST_TARGET);
                            break;

                        case 83:
                            item = createWithStyle(361);
                            setTargetState(item, States.STATE_SECOND_TARGET);
                            break;

                        case 84:
                            item = MenuScreen.createMenu(367);
                            MenuScreen.addCommandEntry(item, 123);
                            MenuScreen.addBackEntry(item, 124);
                            break;

                        case 85:
                            item = MenuScreen.createMenu(374);
                            // One highlight per key code; with an empty keyCodes array the menu
                            // gets none.
                            for (int k = 0; k != keyCodes.length; k++) {
                                MenuScreen.addCommandEntry(item, keyCodes[k]);
                            }
                            break;

                        case 86:
                            item = createList();
                            // One list entry per key code, in the same order as the slot 85
                            // highlights.
                            for (int k = 0; k != keyCodes.length; k++) {
                                addListEntry(item, keyCodes[k]);
                            }
                            break;
                    }
                    // The result is stored even when it is 0, which leaves the slot empty so
                    // creation is retried on a later call.
                    modeItems[slot] = item;
                    if (modeItems[slot] == 0) {
                        added = false;
                        // This break leaves the whole layout loop, not the switch, so the
                        // remaining slots and the hiding pass are skipped.
                        break;
                    }
                }
                // The bit with value 2 in the item's first byte marks it as initialized. For a
                // byte of 3 the bit is set and initItem is skipped; for 1 it runs.
                boolean initialized = (readByte(modeItems[slot], 0) & 2) != 0;
                if (!initialized) {
                    initItem(modeItems[slot]);
                }
                // Membership test that keeps an item already in the group, for example one reused
                // from an earlier call, from being added twice.
                boolean inGroup = false;
                int wanted = modeItems[slot];
                int count = getChildCount(group);
                for (int k = 0; k < count; k++) {
                    if (readField(group, k) != wanted) {
                        continue;
                    }
                    inGroup = true;
                    break;
                }

                if (!inGroup) {
                    // addToLayer's result becomes the loop's continue flag, so false stops the
                    // layout at this slot.
                    added = addToLayer(group, modeItems[slot]);
                }
                if (!added) {
                    break;
                }
            }
            layoutIndex++;
        }

        // After the layout, every group member that is not yet shown goes to handleItem, whether
        // it was added now or was already present.
        int count = getChildCount(groupId);
        for (int k = 0; k < count; k++) {
            int member = readField(groupId, k);
            if (!isFlagged(member)) {
                handleItem(member);
            }
        }

        // Each element is an Integer listener id, and every listener is given the same prevState
        // and state pair.
        Enumeration enumeration = activeItems.elements();
        do {
            // Only an exhausted enumeration leaves the loop normally and reaches the modeReady
            // assignment.
            if (!enumeration.hasMoreElements()) break;
            int listenerId = ((Integer) enumeration.nextElement()).intValue();
            // Each handler ends with continue to move on to the next listener. prevState does not
            // change inside the loop, so every if below tests the same value.
            switch (extractIndex(listenerId)) {
                case 18:
                    // Type 18 listeners receive both states without any mode check.
                    GameHud.onStateChange(listenerId, prevState, state);
                    continue;

                case 33:
                    // Stage listener: acts only when the new state is MODE_STAGE, and chooses the
                    // next step from the state that was left.
                    if (state == States.MODE_STAGE) {

                        if (prevState == States.STATE_TITLE) {
                            popState();
                        }
                        // Entered from the play menu's link, the stage opens its pick at once.
                        if (prevState == GameState.FIELD_MENU) {
                            closeStageMenu();
                        }

                        if (prevState == States.STATE_MENU) {
                            // A locked level select with a round in progress, such as roundIndex 1
                            // after round 0 was won, offers STATE_CONTINUE; otherwise the stage
                            // menu closes with menuExitRequested set.
                            boolean resume = levelSelectLocked && roundIndex >= 0;
                            if (resume) {
                                pushState(States.STATE_CONTINUE);
                            } else {
                                menuExitRequested = true;
                                closeStageMenu();
                            }
                        }

                        if (prevState == States.STATE_CONTINUE) {
                            // Choice 71 gives up the run: it unlocks level select, saves and
                            // closes. Choice 72 restarts at defaultLevelId without closing. Any
                            // other choice pops back.
                            switch (MenuScreen.getChoice()) {
                                case 71:
                                    menuExitRequested = true;
                                    levelSelectLocked = false;
                                    saveGame();
                                    closeStageMenu();
                                    break;

                                case 72:
                                    menuExitRequested = false;
                                    stageLevelUp = false;
                                    levelId = defaultLevelId;
                                    startStageRun();
                                    break;

                                default:
                                    popState();
                                    break;
                            }
                        }

                        if (prevState == States.STATE_PICK) {
                            stageLevelUp = false;
                            stageFailed = false;
                            if (cancelPick) {
                                popState();
                                continue;
                            }
                            levelId = firstSelection;
                            // A pending bonus on the picked level shows its help first; otherwise
                            // the level starts at once.
                            if (pendingBonus(levelId) > 0) {
                                GameHud.drawHelp(levelId);
                            } else {
                                startStageRun();
                            }
                        }

                        if (prevState == States.STATE_INFO) {
                            // After a level-up, the STATE_INFO return pops when the stage had
                            // failed and otherwise closes the stage menu, and both flags are
                            // cleared. Without a level-up, it closes when returnAfterInfo is set
                            // and otherwise starts the next level.
                            if (stageLevelUp) {
                                if (!stageFailed) {
                                    closeStageMenu();
                                } else {
                                    popState();
                                }
                                stageLevelUp = false;
                                stageFailed = false;
                            } else {
                                if (returnAfterInfo) {
                                    closeStageMenu();
                                    continue;
                                }
                                startStageRun();
                            }
                        }

                        if (prevState == States.STATE_STAGE_RESULT) {
                            // resultCode 1 means the round was won. Its points go to the timer and
                            // to pointsTotal, and attemptTotal grows by attemptCount - 1, so 3
                            // attempts on top of a total of 2 give 4.
                            if (resultCode == 1) {
                                advanceTimer(totalMoves(), false);
                                int nextRound = roundIndex + 1;
                                int rounds = roundCount;
                                attemptTotal = attemptCount - 1 + attemptTotal;
                                pointsTotal += totalMoves();
                                saveGame();
                                // With roundCount 3, a win in round 2 makes nextRound 3 and ends
                                // the stage; a win in round 0 or 1 only moves roundIndex on.
                                if (nextRound >= rounds) {
                                    int flagIndex = -1;
                                    advanceTimer(levelBonus(), true);
                                    int rank = rankFor(defaultLevelId);
                                    // The rank picks the flag to set: 0 sets flag 4, 2 and 3 set
                                    // the flag of the same number, 1 sets perfectRank instead, and
                                    // other values set nothing. The grade recorded is rank + 1, so
                                    // rank 2 stores grade 3.
                                    switch (rank) {
                                        case 0:
                                            flagIndex = 4;
                                            break;
                                        case 1:
                                            perfectRank = true;
                                            break;
                                        case 2:
                                            flagIndex = 2;
                                            break;
                                        case 3:
                                            flagIndex = 3;
                                            break;
                                        default:
                                            break;
                                    }

                                    if(flagIndex != -1)
                                        setUnlocked(flagIndex, true);
                                    pushState(States.STATE_COMPLETE);
                                    SliderPanel.updateShowRange();
                                    recordGrade(levelId, rank + 1);
                                    // Clearing roundIndex ends the run, so a later return from
                                    // STATE_MENU no longer offers to continue.
                                    roundIndex = -1;
                                    saveGame();
                                } else {
                                    roundIndex = nextRound;
                                    pushState(States.STATE_SUCCESS);
                                    SliderPanel.updateShowRange();
                                    // Locking level select makes a later return from STATE_MENU
                                    // resume through STATE_CONTINUE.
                                    levelSelectLocked = true;
                                    saveGame();
                                }
                            } else {
                                // Lost round: its points still reach the timer but not
                                // pointsTotal. The range runs from levelAtStart and current points
                                // minus pointsTotal up to countBelow of the current points and the
                                // current points, so with 500 points and pointsTotal 120 it starts
                                // at 380.
                                advanceTimer(totalMoves(), false);
                                int startLevel = levelAtStart;
                                int below = countBelow(getPoints(levelId));
                                int points = getPoints(levelId);
                                SliderPanel.setRange(startLevel, points - pointsTotal, below, points);
                                roundIndex = -1;
                                pushState(States.STATE_FAILURE);
                                SliderPanel.updateShowRange();
                            }
                        }

                        if (prevState == States.STATE_SUCCESS) {
                            startStageRound(true);
                        }

                        if (prevState == States.STATE_FAILURE || prevState == States.STATE_COMPLETE) {
                            // Records which end screen was left. With a pending level-up the
                            // screen is cleared instead of closing the stage menu.
                            stageFailed = prevState == States.STATE_FAILURE;
                            GameHud.resumeIfReady();
                            if (!stageLevelUp) {
                                if (stageFailed) {
                                    closeStageMenu();
                                } else {
                                    closeStageMenu();
                                }
                            } else {
                                GameHud.clearScreen();
                            }
                        }

                        if (prevState == States.STATE_HELP) {
                            GameHud.drawHelp(levelId);
                        }

                        // Retry and replay continue the level with false unless returnAfterBack
                        // asks for a close.
                        if (prevState == States.STATE_RETRY || prevState == States.STATE_REPLAY) {
                            if (returnAfterBack) {
                                closeStageMenu();
                            } else {
                                startStageRound(false);
                            }
                        }

                        // Restart returns to the pick state with restartRequested set, unless
                        // returnAfterBack turns it into a plain pop.
                        if (prevState == States.STATE_RESTART) {
                            if (!returnAfterBack) {
                                restartRequested = true;
                                pushState(States.STATE_PICK);
                            } else {
                                popState();
                            }
                        }

                        if (prevState == States.STATE_BACK) {
                            // Back either closes the stage menu or shows the current level's help
                            // again.
                            if (returnAfterBack) {
                                closeStageMenu();
                                continue;
                            }
                            GameHud.drawHelp(levelId);
                        }
                    }
                    continue;

                case 36:
                    // Training listener: the same shape as the stage one, but keyed on
                    // trainingTarget and without rounds.
                    if (state == States.MODE_TRAINING) {
                        if(prevState == States.STATE_TITLE) {
                            closeTrainingMenu();
                        }
                        // Entered from the play menu's link, training opens its pick at once.
                        if (prevState == GameState.FIELD_MENU) {
                            closeTrainingMenu();
                        }

                        // Leaving STATE_MENU clears both training flags before closing.
                        if(prevState == States.STATE_MENU) {
                            trainingFailed = false;
                            trainingLevelUp = false;
                            closeTrainingMenu();
                        }

                        if (prevState == States.STATE_TRAINING_PICK) {
                            if (cancelPick) {
                                popState();
                                continue;
                            }
                            trainingTarget = firstSelection;
                            // secondSelection is kept in trainingOpponent alongside the target; a
                            // pending bonus shows help before training starts.
                            trainingOpponent = secondSelection;
                            if (pendingBonus(trainingTarget) > 0)
                                GameHud.drawHelp(trainingTarget);
                            else
                                startTraining();
                        }

                        if(prevState == States.STATE_INFO) {
                            if (trainingLevelUp) {
                                if(trainingFailed)
                                    popState();
                                else
                                    closeTrainingMenu();
                                trainingFailed = false;
                                trainingLevelUp = false;
                            } else {
                                if (returnAfterInfo) {
                                    closeTrainingMenu();
                                    continue;
                                }
                                startTraining();
                            }
                        }
                        if (prevState == States.STATE_TRAINING_RESULT) {
                            // Points are credited whether the session was won or lost. With 80 old
                            // points and 30 earned the target reaches 110; if levelOf moves from 1
                            // to 2, sumWeights(1, 2) is added to its pending bonus and
                            // trainingLevelUp is set.
                            int earned = totalMoves();
                            int oldLevel = levelOf(trainingTarget);
                            int oldPoints = getPoints(trainingTarget);
                            setPoints(trainingTarget, oldPoints + earned);
                            int newLevel = levelOf(trainingTarget);
                            int bonus = sumWeights(oldLevel, newLevel);
                            setPendingBonus(trainingTarget, pendingBonus(trainingTarget) + bonus);
                            if (oldLevel != newLevel)
                                trainingLevelUp = true;
                            // The slider gets the old level and points and the new level and
                            // points before the end screen is entered.
                            SliderPanel.setRange(oldLevel, oldPoints, newLevel, getPoints(trainingTarget));
                            if (resultCode == 1) {
                                trainingFailed = false;
                                pushState(States.STATE_SUCCESS);
                                SliderPanel.updateShowRange();
                            } else {
                                trainingFailed = true;
                                pushState(States.STATE_FAILURE);
                                SliderPanel.updateShowRange();
                            }
                        }
                        if (prevState == States.STATE_SUCCESS || prevState == States.STATE_FAILURE) {
                            GameHud.resumeIfReady();
                            // autoClose forces a close; otherwise a pending level-up clears the
                            // screen instead of closing.
                            if (!autoClose) {
                                if (!trainingLevelUp)
                                    closeTrainingMenu();
                                else
                                    GameHud.clearScreen();
                            } else {
                                closeTrainingMenu();
                            }
                        }
                        if (prevState == States.STATE_HELP)
                            GameHud.drawHelp(trainingTarget);
                        if (prevState == States.STATE_BACK) {
                            if (returnAfterBack) {
                                closeTrainingMenu();
                                continue;
                            }
                            GameHud.drawHelp(trainingTarget);
                        }
                    }
                    continue;

                case 37:
                    // Type 37 reacts to a reset and to the option entry states before any mode
                    // check.
                    if (prevState == States.STATE_RESET) {
                        resetSelection();
                        setPage(1);
                    }

                    // Coming from the option entry or return state, the option is recorded as 0, 1
                    // or 2, the stage is reset, and popAndPush is called with MODE_OPTIONS.
                    if (prevState == States.STATE_OPTION_ENTRY || prevState == States.STATE_OPTION_RETURN) {
                        if (state == States.STATE_OPTION_FIRST)
                            optionIndex = 0;
                        if (state == States.STATE_OPTION_SECOND)
                            optionIndex = 1;
                        if (state == States.STATE_OPTION_THIRD)
                            optionIndex = 2;
                        startLesson();
                        popAndPush(States.MODE_OPTIONS);
                    }
                    if (state == States.MODE_OPTIONS) {
                        if (prevState == States.STATE_TITLE)
                            closeOptionsMenu();
                        if (prevState == States.STATE_OPTION_FIRST || prevState == States.STATE_OPTION_SECOND
                                || prevState == States.STATE_OPTION_THIRD) {
                            closeOptionsMenu();
                        }

                        if (prevState == States.STATE_PICK) {
                            if (cancelPick) {
                                popState();
                                continue;
                            }
                            // The picked id becomes focusId. A transition is shown and the counters
                            // are reset before the scene for that id starts with MODE_OPTIONS_DETAIL;
                            // startLesson has started the lesson's script at its first step.
                            focusId = firstSelection;
                            startLesson();
                            levelOf(focusId);
                            GameHud.showTransition(focusId, 0, 1);
                            sceneTarget = focusId;
                            resetCounters();
                            GameCanvas.getInstance().startScene(sceneTarget, 0, States.MODE_OPTIONS_DETAIL, false);
                        }
                    }

                    if(state == States.MODE_OPTIONS_DETAIL) {
                        // Pending choices are applied first, before any prevState branch.
                        if (pendingChoices > 0) {
                            chooseOption(choiceIndex);
                        }
                        if (prevState == States.MODE_OPTIONS) {
                            advanceStage();
                        }
                        // A lesson's result, once left, asks whether to go on to the next lesson.
                        if (prevState == States.FIRST_RESULT) {
                            pushState(States.STATE_DETAIL_SECOND);
                        }
                        if (prevState == States.SECOND_RESULT) {
                            pushState(States.STATE_DETAIL_THIRD);
                        }

                        if (prevState == States.STATE_DETAIL_SECOND) {
                            // Selection 101 pops twice and resumes GameHud; any other choice moves
                            // to option 1 and resets the stage and flag.
                            if(MenuScreen.getChoice() == 101) {
                                popState();
                                popState();
                                GameHud.resumeIfReady();
                            } else {
                                optionIndex = 1;
                                startLesson();
                                advanceStage();
                            }

                        }
                        if (prevState == States.STATE_DETAIL_THIRD) {

                            // Same handling for the third detail state, except that the other
                            // choice switches to option 2.
                            if(MenuScreen.getChoice() == 101) {
                                popState();
                                popState();
                                GameHud.resumeIfReady();
                                continue;
                            }
                            optionIndex = 2;
                            startLesson();
                            advanceStage();

                        }
                    }
                    continue;

                case 38:
                    if(state == States.MODE_BET) {
                        if (prevState == States.STATE_TITLE) {
                            // A multiplier other than 1 goes through the bet prompt instead of
                            // closing straight away.
                            if (betMultiplier != 1) {
                                pushState(States.STATE_BET_PROMPT);
                                continue;
                            }
                            closeBetMenu();
                        }
                        // Entered from the play menu's link, the bet opens its pick at once.
                        if (prevState == GameState.FIELD_MENU) {
                            closeBetMenu();
                        }

                        if (prevState == States.STATE_BET_PROMPT) {
                            leaveBetPrompt(false);
                        }

                        if (prevState == States.STATE_BET_CONFIRM) {
                            // Confirming applies the bet before the bet menu closes.
                            applyBet();
                            closeBetMenu();
                        }

                        if (prevState == States.STATE_MENU) {
                            closeBetMenu();
                        }

                        if (prevState == States.STATE_PICK) {
                            if (cancelPick) {
                                popState();
                                continue;
                            }
                            betTarget = firstSelection;

                            // betSlot and betRound start at -1 for a new pick; a won round later
                            // sets betSlot from betOpponents[1].
                            betSlot = -1;

                            betRound = -1;
                            // A pending bonus on the target shows its help first; otherwise
                            // startBetSeries prepares a fresh bet.
                            if (pendingBonus(betTarget) > 0) {
                                GameHud.drawHelp(betTarget);
                            } else
                                startBetSeries();
                        }

                        if (prevState == States.STATE_INFO) {
                            // Without a level-up, STATE_INFO either closes when returnAfterInfo is
                            // set or resets everything for a new bet; with a level-up it only
                            // pops.
                            if (!betLevelUp) {
                                if (returnAfterInfo) {
                                    closeBetMenu();
                                    continue;
                                }
                                startBetSeries();
                            } else {
                                popState();
                                betLevelUp = false;
                            }
                        }

                        if (prevState == States.STATE_BET_RESULT) {
                            // Bet mode reads resultCode the other way round: any value except 1
                            // settles the series. It applies the bet, saves, copies the stake
                            // and shows STATE_SUCCESS, and it sets betLevelUp if the target's
                            // level changed.
                            if(resultCode != 1) {
                                adjustBalance(0);
                                int oldPoints = getPoints(betTarget);
                                int oldLevel = levelOf(betTarget);
                                applyBet();
                                int newLevel = levelOf(betTarget);
                                saveGame();
                                if (newLevel != oldLevel) {
                                    betLevelUp = true;
                                }
                                SliderPanel.setRange(oldLevel, oldPoints, newLevel, getPoints(betTarget));
                                displayedStake = stake;
                                pushState(States.STATE_SUCCESS);
                                SliderPanel.updateShowRange();
                            } else
                            {
                                betSlot = betOpponents[1];
                                // 1 means the round was won and play goes on. With betMultiplier 2
                                // and stakeFor(0) 50 the change is 100, added both to
                                // totalWinnings and to the balance before the next round begins.
                                int change = betMultiplier * stakeFor(0);
                                totalWinnings = change + totalWinnings;
                                adjustBalance(change);

                                beginRound();
                                startBetRound();
                            }

                        }
                        if(prevState == States.STATE_SUCCESS) {
                            GameHud.resumeIfReady();
                            // Leaving the success screen clears it after a level-up and otherwise
                            // closes the bet menu.
                            if(betLevelUp) {
                                GameHud.clearScreen();
                            } else {
                                closeBetMenu();
                            }
                        }
                        if (prevState == States.STATE_HELP)
                            GameHud.drawHelp(betTarget);
                        if (prevState == States.STATE_BACK) {
                            if (!returnAfterBack) {
                                GameHud.drawHelp(betTarget);
                                continue;
                            }
                            closeBetMenu();
                        }
                    }
                    continue;

                // Type 39 listeners are accepted and ignored.
                case 39:
                    continue;

                case 43:
                    // Battle listener: a won battle leaves through STATE_AFTER_BATTLE, and other
                    // exits close or pop.
                    if (state == States.MODE_BATTLE) {
                        if (prevState == States.STATE_TITLE) {
                            closeBattleMenu();
                        }
                        // Entered from the play menu's link, the battle opens its pick at once.
                        if (prevState == GameState.FIELD_MENU) {
                            closeBattleMenu();
                        }
                        if (prevState == States.STATE_MENU) {
                            // Leaving STATE_MENU always starts the after-battle step at 0.
                            afterBattleStep = 0;
                            pushState(States.STATE_AFTER_BATTLE);
                        }
                        if (prevState == States.STATE_AFTER_BATTLE) {
                            switch (afterBattleStep) {
                                case 0:
                                    // Step 0 clears battleLevelUp and closes the battle menu
                                    // unless battleLocked is set, in which case it pops; step 1
                                    // pops; other steps do nothing.
                                    if (!battleLocked) {
                                        battleLevelUp = false;

                                        closeBattleMenu();
                                        break;
                                    }
                                    popState();
                                    break;
                                case 1:
                                    popState();
                                    break;
                                default:
                                    break;
                            }
                        }

                        if (prevState == States.STATE_PICK) {
                            if (cancelPick) {
                                popState();
                                continue;
                            }
                            battleTarget = firstSelection;
                            battleOpponent = secondSelection;
                            if (pendingBonus(battleTarget) > 0)
                                GameHud.drawHelp(battleTarget);
                            else {
                                startBattle();
                            }
                        }
                        if (prevState == States.STATE_INFO) {
                            // After a level-up screen, the after-battle state follows, with step 1
                            // when the battle was won. Otherwise returnAfterInfo closes the menu
                            // or the next battle starts.
                            if (battleLevelUp) {
                                if (battleWon)
                                    afterBattleStep = 1;
                                pushState(States.STATE_AFTER_BATTLE);
                                battleLevelUp = false;
                            } else {
                                if (returnAfterInfo) {
                                    closeBattleMenu();
                                    continue;
                                }
                                startBattle();
                            }
                        }
                        if (prevState == States.STATE_BATTLE_RESULT) {
                            // Points are credited win or lose, the same way as in training, and
                            // the slider range is set before the end screen.
                            int earned = totalMoves();
                            int oldLevel = levelOf(battleTarget);
                            int oldPoints = getPoints(battleTarget);
                            setPoints(battleTarget, oldPoints + earned);
                            int newLevel = levelOf(battleTarget);
                            int bonus = sumWeights(oldLevel, newLevel);
                            setPendingBonus(battleTarget, pendingBonus(battleTarget) + bonus);
                            if (oldLevel != newLevel)
                                battleLevelUp = true;
                            SliderPanel.setRange(oldLevel, oldPoints, newLevel, getPoints(battleTarget));
                            if (resultCode == 1) {
                                pushState(States.STATE_SUCCESS);
                                SliderPanel.updateShowRange();
                            } else {
                                pushState(States.STATE_FAILURE);
                                SliderPanel.updateShowRange();
                            }
                        }
                        if (prevState == States.STATE_SUCCESS || prevState == States.STATE_FAILURE) {

                            GameHud.resumeIfReady();

                            // A win also sets afterBattleStep to 1, so the after-battle state pops
                            // back when it is left.
                            if (prevState == States.STATE_SUCCESS) {
                                battleWon = true;
                                afterBattleStep = 1;
                            } else {
                                battleWon = false;
                            }
                            // Without a level-up, a win goes on to STATE_AFTER_BATTLE and a loss
                            // closes the menu; a level-up clears the screen instead.
                            if (!battleLevelUp) {
                                if (battleWon)
                                    pushState(States.STATE_AFTER_BATTLE);
                                else
                                    closeBattleMenu();
                            } else {
                                GameHud.clearScreen();
                            }

                        }

                        if (prevState == States.STATE_HELP)
                            GameHud.drawHelp(battleTarget);
                        if (prevState == States.STATE_BACK) {
                            // Back either closes the battle menu or shows the target's help again.
                            if (returnAfterBack) {
                                closeBattleMenu();
                                continue;
                            }
                            GameHud.drawHelp(battleTarget);
                        }
                    }
                    continue;

                default:
                    // Unknown listener types are reported on standard output and end the method
                    // with a NullPointerException, so modeReady is not set.
                    System.out.println(new StringBuffer().append("unrecognized SetModeListener type ")
                            .append(extractIndex(listenerId)).toString());
                    throw new NullPointerException();
            }
        } while (true);
        // Reached only after every listener has been dispatched without an exception.
        modeReady = true;
    }

    /**
     * Pushes a state and runs the mode events for it: the mirror of popAndPush, which replaces the
     * top instead.
     */
    public static void pushState(int state) {
        enqueue(state);
        processModeEvents(true);
    }


    /**
     * The language chosen on a first run, as loadGame reads it back from the options record: -1
     * while none has been saved. Any other value lets the start-up skip the first-run prompts.
     */
    public static int getLanguageChoice() {
        return languageChoice;
    }

    /*
     * Measures and draws text with bitmap fonts kept in the shared instances array, and routes each
     * slot's item operations (apply, value, width, init) by the type code that extractIndex returns
     * for that slot. The font methods accept only type 8. They take the font instance from byte 0
     * of the slot and then read that instance's per-glyph arrays. cursor is the spacing added after
     * each glyph. drawString also reads byte 1 of the slot and sets it as the frame of the font's
     * subResource before drawing from its currentImage. All the switches share one type code space,
     * and any code a switch does not list is printed and then raised as a NullPointerException.
     * Nearly all state is static, so every caller sees the same font, layout and board values.
     */
    private static final char[][] charTable = {{' ', '0', '\0', '.', ',', '?', '!', '1', '\0', 'A', 'B', 'C', '2', '\0', 'D', 'E', 'F', '3', '\0', 'G', 'H', 'I', '4', '\0', 'J', 'K', 'L', '5', '\0', 'M', 'N', 'O', '6', '\0', 'P', 'Q', 'R', 'S', '7', '\0', 'T', 'U', 'V', '8', '\0', 'W', 'X', 'Y', 'Z', '9', '\0'},
            {' ', '0', '\0', '.', ',', '?', '!', '1', '\0', 'a', 'b', 'c', '2', '\0', 'd', 'e', 'f', '3', '\0', 'g', 'h', 'i', '4', '\0', 'j', 'k', 'l', '5', '\0', 'm', 'n', 'o', '6', '\0', 'p', 'q', 'r', 's', '7', '\0', 't', 'u', 'v', '8', '\0', 'w', 'x', 'y', 'z', '9', '\0'}};
    public static String[] languageCodes;
    public static final int[] releaseQueue = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31};
    /**
     * Font instances; the font methods index this array with readByte(slot, 0), so that byte must
     * be a valid index.
     */
    private static DrawUtil[] instances;
	/**
	 * Index in frameFlags of each sheet's first frame.
	 */
    private static short[] frameStarts;
    /**
     * Loading-animation cell, kept in 0..2 by the wrap in the type 24 case.
     */
    private static byte loadingCell;
    public static int activeIndex;
    private static int[][] rowTable;
    private static int lastResult;
    /**
     * Holds the listener handles that get fighter events; only type 37 is accepted.
     */
    private static DrawUtil current;
    public static int[] valueTable;
    private static int baseShift;
    private static int scrollPos;
    private static int[] links;
    private static boolean adEnabled;
    private static int anchor;
    private static int[] actionInputs;
    private static int anchor2;
    private static int statusCount;
    private static int focusIndex;
    private static int doneCount;
    private static int levelValue;
    private static int[] aiModes;
    private static int betFighter;
    private static int[] cells;
    private static int[] byteOffsets;
    private static int viewTop;
    private static int[] damageTable;
    private static int barSize;
    private static int[] bankTable;
    /**
     * fontIds[0] is the font that initItem lays a text panel's row out in, and whose height
     * sizes that panel.
     */
    private static int[] fontIds;
    /**
     * Vertical scroll offset, clamped by scrollVertical to the range from columnCount - gaugeMax
     * up to 0.
     */
    private static int rowScroll;
    private static int gaugeMax;
    private static int columnCount2;
    private static int heightValue;
    private static int boardY;
    private static int boardCellSize;
    private static int boardX;
    private static int groupCount;
    private static int minHeight;
    public static int titleId;
    private static int elementCount;
    private static int deleteIndex;
    private static int leftLabel;
    private static int rightLabel;
    private static int categoryIndex;
    private static int currentStage;
    private static int pageValueIndex;
    private static int itemState;
    private static int widthValue;
    private static int gapValue;
    /**
     * textLeft is subtracted from the right edge to get the text width in the type 17 layout. Z
     * is never read.
     */
    public static int textLeft;
    public static int Z;
    public static boolean[] flags;
    public static int entryOffset;
    /**
     * Per-glyph vertical offset that drawString adds to the string's y for each glyph.
     */
    /**
     * Palette table: byte 0 is read as a width, byte 1 is the colours per palette, and palettes of
     * that many RGB triples follow from offset 2.
     */
    private byte[] cellFlags;
    private DrawUtil subResource;
    /**
     * Gap in pixels that the measuring and drawing loops add after each glyph.
     */
    /**
     * Current frame index for the palette state, and in advance a call counter whose value 0
     * triggers the item transfer.
     */
	/**
	 * Index of the next items slot to examine; setDirection stores -1 or 1 here.
	 */
	/**
	 * Position within items for a pooled enumeration; elements() resets it to 0 on each reuse.
	 */
    private int cursor;
    /**
     * drawString subtracts this from the caller's y before it culls or draws.
     */
    /**
     * Current palette set (0-3) for images; update reuses it as the index of the playing player,
     * with -1 meaning none.
     */
	/**
	 * Counts slots nulled through removeItem on the parent; stopPlayer resets it to -1 when the
	 * stopped player index matches it.
	 */
    private int activeSlot3;
    /**
     * Per-glyph y position inside the strip image, subtracted so that glyph's pixels land at its
     * cell.
     */
    private short[] frameTimes;
    /**
     * Per-glyph height, used as the height of the clip cell.
     */
    private byte[] frameNums;
    /**
     * Returned by getHeight as the font height, and used by drawString's vertical cull test.
     */
    /**
     * Offset of the image data chunk after parseData; update reuses it as a pending player index,
     * with -1 meaning nothing pending.
     */
    private int imageStart;
    /**
     * Per-glyph width, used both as the clip cell width and as the x advance in drawString.
     */
    /**
     * Image bytes edited in place; palette triples start at cellX and scanlines start 7 bytes
     * after imageStart.
     */
    /**
     * Working copy of the image file that palette changes are made in; null once the constructors
     * have built their images.
     */
    private byte[] deltaX;
    /**
     * Per-glyph x position inside the strip image, subtracted from the pen x when the image is
     * drawn.
     */
    private short[] deltaY;
    private Image currentImage;
    /**
     * Offset of the palette chunk's data, or -1 if none was found.
     */
    public int cellX;


    /**
     * Counts how many characters from start fit in maxWidth. Each glyph width is added and checked
     * before it is counted, and the gap is added only afterwards. The gap after the last glyph
     * that fits is therefore never tested against the limit. Example with widths 5, 5, 5, gap 1
     * and maxWidth 11: width goes 5 (count 1), then 6, then 11 (count 2), then 12, then 17, which
     * breaks and gives 2. If start equals the text length the result is 0.
     */
    private static int countFittingChars(String text, int slot, int start, int maxWidth) {
        switch (extractIndex(slot)) {
            case 8:
                DrawUtil f = DrawUtil.instances[DrawUtil.readByte(slot, 0)];
                int gap = f.cursor;
                int count = 0;
                int width = 0;
                int len = text.length();
                for (int j = start; j != len; j++) {
                    width += f.glyphWidth(text.charAt(j));
                    if (width > maxWidth) break;
                    ++count;
                    width += gap;
                }
                return count;
        }
        // Types other than 8 give no result: callers get an unchecked exception after the message.
        System.out.println(new StringBuffer().append("unrecognized Font type ").append(DrawUtil.extractIndex(slot)).toString());
        throw new NullPointerException();
    }


    /**
     * The height is the font instance's imageStart, the same value drawString uses to cull a
     * string's band against the clip.
     */
    public static int fontHeight(int slot) {
        switch (extractIndex(slot)) {
            case 8:
                DrawUtil f = DrawUtil.instances[DrawUtil.readByte(slot, 0)];
                return f.imageStart;
        }
        System.out.println(new StringBuffer().append("unrecognized Font type ").append(DrawUtil.extractIndex(slot)).toString());
        throw new NullPointerException();
    }


    /**
     * Sums glyph width plus gap for each of the count characters, then drops the gap after the
     * final one, a single character's too. Example with widths 4 and 6 and gap 2: w =
     * 8 + 6 = 14, and the result is 12. With count 0 the loop does not run and 0 is returned.
     */
    public static int getStringWidth(int slot, String text, int start, int count) {
        switch (extractIndex(slot)) {
            case 8:
                int w = 0;
                DrawUtil f = DrawUtil.instances[DrawUtil.readByte(slot, 0)];
                int gap = f.cursor;
                for (int j = start + count - 1; j >= start; j--)
                    w += f.glyphWidth(text.charAt(j)) + gap;
                if (count == 0) {
                    return w;
                }
                return w - gap;
        }
        System.out.println(new StringBuffer().append("unrecognized Font type ").append(DrawUtil.extractIndex(slot)).toString());
        throw new NullPointerException();
    }


    /**
     * Draws count characters from start, each cut out of the font strip image by narrowing the
     * clip to that glyph's cell. The caller's clip is saved first and restored at the end.
     */
    public static void drawString(int slot, String text, int start, int count, int x, int y) {
        switch (extractIndex(slot)) {
            case 8:
                DrawUtil f = DrawUtil.instances[DrawUtil.readByte(slot, 0)];
                // The strip image drawn below is subResource's currentImage, so the frame must be
                // set before any glyph is drawn.
                byte sub = DrawUtil.readByte(slot, 1);
                f.subResource.setFrame(sub);
                Graphics g = GameCanvas.getInstance().getGraphics();
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipW = g.getClipWidth();
                int clipH = g.getClipHeight();
                y -= f.activeSlot3;
                // The whole string is skipped when its band from y to y + imageStart lies fully
                // above or below the clip.
                if (y > clipY + clipH || y + f.imageStart < clipY) {
                    return;
                }
                int idx;
                // Each glyph is drawn from the shared strip image, clipped to its own cell.
                for (int k = start; k < start + count && x <= clipX + clipW; ++k, x += f.deltaX[idx] + f.cursor) {
                    idx = f.glyphIndex(text.charAt(k));
                    int glyphY = y + f.cellFlags[idx];
                    byte glyphW = f.deltaX[idx];
                    byte glyphH = f.frameNums[idx];
                    // A glyph lying wholly left of the clip is skipped, but the loop update still
                    // advances x past it.
                    if (x + glyphW <= clipX) continue;
                    // These four lines intersect the glyph cell with the clip. Example: x = 10,
                    // glyphW = 6, clipX = 12, clipW = 100 gives visibleX = 12 and visibleW =
                    // 16 - 12 = 4, so only the right 4 columns show.
                    int visibleY = (clipY > glyphY ? clipY : glyphY);
                    int visibleH = (clipY + clipH > glyphY + glyphH ? glyphY + glyphH - visibleY : clipY + clipH - visibleY);
                    int visibleX = (clipX > x ? clipX : x);
                    int visibleW = (clipX + clipW > x + glyphW ? x + glyphW - visibleX : clipX + clipW - visibleX);
                    // An empty intersection would give a zero or negative clip size, so that glyph
                    // is not drawn.
                    if (visibleH <= 0 || visibleW <= 0) continue;
                    GameCanvas.setClipRect(g, visibleX, visibleY, visibleW, visibleH);
                    DrawUtil image = f.subResource;
                    // With anchor 0, which MIDP treats as top-left, drawing the image at this
                    // offset puts the glyph's strip pixels at (x, glyphY).
                    int stripX = x - f.deltaY[idx];
                    int stripY = glyphY - f.frameTimes[idx];
                    g.drawImage(image.currentImage, stripX, stripY, 0);
                }
                // Each glyph narrowed the clip, so restoring it here keeps later drawing from
                // being confined to the last glyph cell.
                GameCanvas.setClipRect(g, clipX, clipY, clipW, clipH);
                return;
        }
        System.out.println(new StringBuffer().append("unrecognized Font type ").append(DrawUtil.extractIndex(slot)).toString());
        throw new NullPointerException();
    }


    /**
     * Applies the item action for the slot's type. Most types run a fixed mix of hideTree,
     * clearActive, removeEntry, removeActive and KeyEventQueue.removeKeyListener, and the rest hand off
     * to another class. Type 19 does nothing. The unused codes listed before default share its
     * error path.
     */
    public static void applyItemType(int slot) {
        switch (extractIndex(slot)) {
            case 0:
                hideTree(slot);
                break;
            case 1:
                clearActive(slot);
                break;
            case 2:
                clearActive(slot);
                break;
            case 3:
                clearActive(slot);
                break;
            case 4:
                hideTree(slot);
                break;
            case 6:
                clearActive(slot);
                break;
            case 12:
                clearActive(slot);
                break;
            case 13:
                hideTree(slot);
                break;
            case 14:
                clearActive(slot);
                KeyEventQueue.removeKeyListener(slot);
                break;
            case 17:
                // categoryIndex is reset before the entry is removed and the group cleared.
                categoryIndex = -1;
                removeEntry(slot);
                hideTree(slot);
                break;
            case 18:
                GameHud.onStop(slot);
                removeActive(slot);
                removeEntry(slot);
                break;
            case 19:
                break;
            case 32:
                removeEntry(slot);
                KeyEventQueue.removeKeyListener(slot);
                clearActive(slot);
                break;
            case 33:
                removeActive(slot);
                clearActive(slot);
                break;
            case 34:
                removeEntry(slot);
                KeyEventQueue.removeKeyListener(slot);
                clearActive(slot);
                break;
            case 36:
                removeActive(slot);
                clearActive(slot);
                break;
            case 37:
                // removeItem takes an object, so the slot is boxed first. It is taken out of
                // current before the record is added.
                DrawUtil.current.remove(new Integer(slot));
                removeActive(slot);
                clearActive(slot);
                break;
            case 21:
            case 41:
                KeyHandler.applyItem(slot);
                break;
            case 22:
                clearActive(slot);
                break;
            case 24:
                removeEntry(slot);
                hideTree(slot);
                break;
            case 25:
                clearActive(slot);
                KeyEventQueue.removeKeyListener(slot);
                break;
            case 26:
                ItemRowPainter.releaseItem(slot);
                // The band marks the list's selected row, so it goes with the list.
                clearScroller(GameCanvas.getInstance().getGraphics());
                scrollerHeight = 0;
                break;
            case 27:
            case 28:
                hideSwitch(slot);
                break;
            case 29:
                clearActive(slot);
                break;
            case 30:
                removeEntry(slot);
                KeyEventQueue.removeKeyListener(slot);
                hideTree(slot);
                break;
            case 31:
            case 42:
                MenuScreen.hideMenu(slot);
                break;
            case 35:
                SliderPanel.hidePanel(slot);
                break;
            case 38:
                clearActive(slot);
                break;
            case 39:
                removeEntry(slot);
                KeyEventQueue.removeKeyListener(slot);
                hideTree(slot);
                // Beyond the usual entry steps, type 39 releases against the whole releaseQueue
                // and then resets the cells.
                DrawUtil.releaseMatching(DrawUtil.releaseQueue, DrawUtil.releaseQueue.length);
                resetCells();
                break;
            case 43:
                removeActive(slot);
                clearActive(slot);
                break;
            case 44:
                removeEntry(slot);
                hideTree(slot);
                break;
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 15:
            case 16:
            case 20:
            case 23:
            case 40:
            default:
                System.out.println(new StringBuffer().append("unrecognized Item type ").append(extractIndex(slot)).toString());
                throw new NullPointerException();
        }
    }


    /**
     * Returns the item's width for its type. For type 1 it is the pixel width of the text
     * picked by getTextId, measured from offset cellBank for the count at byte 12 in the font
     * slot stored at field 5. Types 19, 32 to 38 and 43 always return 0. Type 25 asks
     * imageWidth with a fixed argument instead of reading from the slot. The group from 0 to 44
     * reads a short at field 5.
     */
    public static int getItemWidth(int slot) {
        switch (extractIndex(slot)) {
            case 1:
                String string = getText(getTextId(slot));
                int offset = cellBank(slot);
                int len = readByte(slot, 12);
                return getStringWidth(readInt(slot, 5), string, offset, len);
            case 2:
                return imageWidth(readInt(slot, 5));
            case 3:
                return readShort(slot, 10);
            case 12:
                return readShort(slot, 13);
            case 22:
                return readPageValue(slot);
            case 25:
                return imageWidth(655365);
            case 26:
                return readBaseValue(slot);
            case 27:
            case 28:
                return readShort(slot, 5);
            case 29:
                return LabelRenderer.getItemWidth(slot);
            case 31:
            case 42:
                return MenuScreen.getWidth(slot);
            case 35:
                return SliderPanel.getItemWidth(slot);
            case 41:
            case 21:
                return KeyHandler.getItemWidth(slot);
            case 18:
                return GameHud.getItemWidth(slot);
            case 19:
            case 32:
            case 33:
            case 34:
            case 36:
            case 37:
            case 38:
            case 43:
                return 0;
            case 0:
            case 4:
            case 6:
            case 13:
            case 14:
            case 17:
            case 24:
            case 30:
            case 39:
            case 44:
                return readShort(slot, 5);
        }
        System.out.println(new StringBuffer().append("unrecognized Item type ").append(extractIndex(slot)).toString());
        throw new NullPointerException();
    }


    /**
     * Returns the item's height for its type, mostly through a per-type reader or a delegate class.
     * Type 6 reads a short at field 7, type 25 reads it at field 5, and the types that return 0
     * match those in getItemWidth.
     */
    public static int getItemHeight(int slot) {
        switch (extractIndex(slot)) {
            case 1:
                return labelHeight(slot);
            case 2:
                return imageItemHeight(slot);
            case 3:
                return readShort(slot, 12);
            case 12:
                return readShort(slot, 15);
            case 22:
                return readShort(slot, 8);
            case 26:
                return readShort(slot, 8);
            case 29:
                return LabelRenderer.getItemHeight(slot);
            case 31:
            case 42:
                return MenuScreen.getHeight(slot);
            case 35:
                return SliderPanel.getItemHeight(slot);
            case 41:
            case 21:
                return KeyHandler.getItemHeight(slot);
            case 18:
                return GameHud.getItemHeight(slot);
            case 19:
            case 32:
            case 33:
            case 34:
            case 36:
            case 37:
            case 38:
            case 43:
                return 0;
            case 0:
            case 4:
            case 13:
            case 17:
            case 24:
            case 27:
            case 28:
            case 30:
            case 39:
            case 44:
                return getHeight(slot);
            case 6:
                return readShort(slot, 7);
            case 14:
                return readShort(slot, 7);
            case 25:
                return readShort(slot, 5);
        }
        System.out.println(new StringBuffer().append("unrecognized Item type ").append(extractIndex(slot)).toString());
        throw new NullPointerException();
    }


    /**
     * Prepares the slot for its type and reports whether it is ready. The
     * ArrayIndexOutOfBoundsException handler makes bad slot data return false instead of
     * propagating. The NullPointerException for an unknown type is not caught, so it still reaches
     * the caller.
     */
    public static boolean initItem(int slot) {
        try {
            boolean ready;
            switch (extractIndex(slot)) {
                case 0:
                case 4:
                case 13:
                case 39:
                    ready = allDone(slot);
                    break;
                case 1:
                    ready = markDone(slot);
                    break;
                case 2:
                    ready = markDone(slot);
                    break;
                case 3:
                    ready = markDone(slot);
                    break;
                case 12:
                    ready = markDone(slot);
                    break;
                case 14:
                    ready = markDone(slot);
                    break;
                case 6:
                    ready = markDone(slot);
                    break;
                case 25:
                    ready = markDone(slot);
                    break;
                case 22:
                    ready = markDone(slot);
                    // Type 22 sets its two action fields only after adFlag succeeds, and otherwise
                    // returns false without touching them.
                    if (ready) {
                        writeShort(slot, 6, (short) 85);
                        writeShort(slot, 8, (short) 20);
                        return true;
                    }
                    return false;
                case 21:
                    return KeyHandler.initItem(slot);
                case 24:
                    ready = allDone(slot);
                    // titleId and loadingCell are set whatever allDone returned.
                    titleId = createTextRecord(39, profileFont);
                    loadingCell = 0;
                    break;
                case 41:
                    return KeyHandler.initItem(slot);
                case 29:
                    ready = markDone(slot);
                    break;
                case 17:
                    // Lays out a text panel: a bar and a group are allocated, the text row is
                    // built from the slot's counter in the fontIds[0] font, and the sizes come
                    // from textLeft, the screen height, the view width and imageWidth(655365).
                    int bar = createClipContainer();
                    int textRow = openTextEntry(readCounter(slot), fontIds[0]);
                    setAlignment(textRow, 0);
                    int group = allocateSlot();
                    setShort31(bar, fontHeight(fontIds[0]));
                    setScrollContent(group, bar);
                    int gap = imageWidth(655365);
                    // Example: a screen height of 200 and a font height of 12 give avail = 155 and
                    // textHeight = 155 - 11 = 144, that is 12 lines.
                    int avail = screenHeight() - 30 - 15;
                    // Round the text area down to whole lines of the current font.
                    int textHeight = avail - avail % fontHeight(fontIds[0]);
                    int right = getViewWidth() - gap - 1;
                    int textWidth = right - textLeft;
                    setPosition(group, right, 30);
                    setPosition(bar, 2, 30);
                    setShort5(group, textHeight);
                    // measureWrappedText and setAnchor both use the same textWidth, so the wrapped
                    // text matches the area the bar is given.
                    measureWrappedText(textRow, textWidth);
                    addToLayer(bar, textRow);
                    setAnchor(bar, textWidth, textHeight);
                    // The slot is linked to group and bar only after both have been sized.
                    addToLayer(slot, group);
                    addToLayer(slot, bar);
                    writeInt(slot, 29, textRow);
                    ready = allDone(slot);
                    break;
                case 18:
                    return GameHud.loadResources(slot);
                case 19:
                    return false;
                case 35:
                    return SliderPanel.initItem(slot);
                case 32:
                    // messageSlot, the text block a locked fighter's card wraps its message in,
                    // is looked up before adFlag runs, and it is set even when adFlag returns
                    // false.
                    messageSlot = openTextEntry(104, fontIds[0]);
                    ready = markDone(slot);
                    break;
                case 33:
                    ready = markDone(slot);
                    break;
                case 34:
                    ready = markDone(slot);
                    break;
                case 36:
                    ready = markDone(slot);
                    break;
                case 37:
                    ready = markDone(slot);
                    break;
                case 38:
                    // addActive runs before markDone, whatever markDone returns.
                    addActive(slot);
                    ready = markDone(slot);
                    break;
                case 43:
                    ready = markDone(slot);
                    break;
                case 44:
                    ready = allDone(slot);
                    // The two text entries open texts 298 and 299 in statsFont,
                    // and only on success. On failure the case breaks and returns false.
                    if (ready) {
                        DrawUtil.leftLabel = openTextEntry(298, DrawUtil.statsFont);
                        DrawUtil.rightLabel = openTextEntry(299, DrawUtil.statsFont);
                        return ready;
                    }
                    break;
                case 27:
                case 28:
                    ready = buildPanel(slot);
                    break;
                case 30:
                    ready = allDone(slot);
                    // Centres the board: width is boardCellSize + 90 and height is three cells
                    // plus 27. Example: boardCellSize = 12 gives 102 by 63, and with a view width
                    // of 176, boardX = 74 / 2 = 37. These values are computed even when allDone is
                    // false.
                    boardCellSize = imageWidth(131072) + 2;
                    int boardWidth = boardCellSize + 90;
                    int boardHeight = boardCellSize * 3 + 18 + 9;
                    boardX = (getViewWidth() - boardWidth) / 2;
                    boardY = topOffset() + (visibleHeight() - boardHeight) / 2;
                    break;
                case 26:
                    ready = ItemRowPainter.initItem(slot);
                    break;
                case 31:
                case 42:
                    ready = MenuScreen.initItem(slot);
                    break;
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 15:
                case 16:
                case 20:
                case 23:
                case 40:
                default:
                    System.out.println(new StringBuffer().append("unrecognized Item type ").append(extractIndex(slot)).toString());
                    throw new NullPointerException();
            }
            return ready;
        } catch (ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
            return false;
        }
    }


    /**
     * Makes the handle of a new item: the type goes in the tag bits and the heap address in the
     * low 17 bits. The status byte starts clear, so the item is neither shown nor initialised.
     * An address outside the heap gives 0, the no-item value.
     */
    public static int createAt(int type, int address) {
        if (address >= memory.length) {
            return 0;
        }
        int id = packHandle(type, address);
        writeByte(id, 0, (byte) 0);
        return id;
    }


    /**
     * The container types, which keep a child count at byte 10 and child ids from byte 11: those
     * that applyItemType hides through hideTree (the HUD, 18, through GameHud.onStop) and
     * getItemHeight measures as containers.
     */
    public static boolean isContainer(int id) {
        switch (extractIndex(id)) {
            case 0:
            case 4:
            case 13:
            case 17:
            case 18:
            case 24:
            case 27:
            case 28:
            case 30:
            case 39:
            case 44:
                return true;
        }
        return false;
    }


    /**
     * A container is initialised only once every child is; it then gets the done bit as a leaf
     * does through markDone.
     */
    public static boolean allDone(int id) {
        if (isTreeReady(id)) {
            return markDone(id);
        }
        return false;
    }


    /**
     * Hides a switch panel (types 27 and 28), undoing what drawItem(int) did to show it: the
     * entry is removed, the panel stops taking keys, and it and its children are hidden.
     */
    public static void hideSwitch(int id) {
        removeEntry(id);
        KeyEventQueue.removeKeyListener(id);
        hideTree(id);
    }


    /**
     * Sets the muted flag that the fighter code checks; startGame clears it and mute sets it.
     */
    public static void setMuted(boolean on) {
        muted = on;
    }

    /*
     * Keeps a large pool of static screen state and uses it to prepare menu and screen items, react
     * to chosen commands, redraw marked screen regions and load lookup tables from resource
     * streams. handleItem initializes an item according to its type, and addMenuOptions fills
     * option lists whose entries depend on the current game state. applyMenuChoice then turns a
     * chosen entry into state-stack moves or settings toggles. Static flags such as mirror,
     * vibrateOn, fromMenu and prevScreen are written by command handling and read back when menus
     * are rebuilt. refreshDirty and drawSoftKeyIcons read bits of menuFlags, and loadSheetIndex and
     * loadIntTables fill the static tables at load time.
     */
    /**
     * Nearly all state is static and shared by every screen; only menuLabels belongs to an instance,
     * and the instance held in current receives pushed item ids from handleItem.
     */
    /**
     * Chooses the target of main menu option 120: RESUME_SCREEN when set, START_SCREEN otherwise.
     */
    private static boolean resumeAvailable;
    /**
     * Subtracted from the screen width when a type 17 item wraps its text, so it narrows the text
     * column.
     */
    public static int marginX;
    public static int baseSize;
    /**
     * Top edge of the 53 pixel high region that type 32 items define across the full screen width.
     */
    public static int topOffset;
    /**
     * Index into keyCodes of the last choice applied by applyMenuChoice; the CHOICE_OPTION menu
     * preselects it.
     */
    private static int languageChoice;
    /**
     * Records which confirm screen is open: 32 for ADVANCE_CONFIRM and 34 for RETURN_CONFIRM.
     * Command 358 reads it and resets it to 0.
     */
    public static int prevScreen;
    private static final int[] iconIds = {17, 18, 19, 20, 21};
    public static String[] names;
    /**
     * Time of the last loading-screen cell change; pageIndex advances once more than 300 ms have
     * passed since it.
     */
    private static long frameTime;
    public static int[] widths;
    public static final int[] barHeights = {373};
    private static int[] lengths;
    /**
     * Set by command 64 and cleared by command 379. While set, advancing or going back first opens
     * a confirm screen, and the pause menu shows the extra option 379.
     */
    private static boolean fromMenu;
    private String[] menuLabels;
	/**
	 * Four shorts per frame: source x, source y, width and height within its sheet.
	 */
    private static short[] frameFlags;
    private static int[] entryTable;
    private static int[] counts;
    /**
     * Indexed by the resource index taken from a command head; a null entry means the resource is
     * not loaded yet, and loadResources only fills null entries. Its length is also where command
     * data begins in commandBuffer.
     */
	/**
	 * Loaded fonts indexed by font id; a null slot means not loaded yet, which loadFont checks
	 * before reading.
	 */
	/**
	 * Entries are set to null by releaseMatching unless their index is listed as one to keep.
	 */
	/**
	 * Sheets indexed by the high 16 bits of a frame id; a null entry makes every draw call for
	 * that sheet draw nothing.
	 */
    private static DrawUtil[] fontCache;
    /**
     * Start time for the sliding image in type 44; while dragState is 1, slideOffset is derived
     * from the milliseconds since this value.
     */
    private static long slideStart;
	/**
	 * One input stream per resource file, lazily opened by ensureStream and shared by every
	 * openRecordStream call for that file.
	 */
    private static DataInputStream[] streams;
    private static Vector pending;
    private static long bonusStamp;
    private static boolean[] loadedFlags;
    private static int[][] tableRows;
    private static boolean firstNoticePending;
    private static boolean refreshPending;
    private static int displayCount;
    private static int[] values;
    private static boolean flagSet;
    private static int maxScroll;
    private static int[] targets;
    private static boolean needsRepaint;
    private static boolean scrolled;
    private static boolean paused2;
    private static boolean locked;
    private static int cursorPos;
    private static int[] groups;
    private static boolean leftAvailable;
    private static int animFrame;
    private static boolean confirmed;
    private static int animProgress;
    private static int offsetX;
    private static int offsetY;
    private static int buttonCount;
    private static int fontSize;
    private static int bankCount;
    /**
     * Vertical scroll offset of the scrolled field, clamped by scrollField to the range from
     * scrollRange - maxScroll up to 0.
     */
    private static int fieldScroll;
    private static int[] widthTable;
    private static int activeX;
    private static int frameIndex;
    private static int[] buttonIds;
    private static int barHeight;
    private static int[] cellTable;
    private static int barTop;
    private static int[] cellCounts;
    /**
     * Per-mille length of the type 14 gauge's thumb relative to the bar's inner height.
     */
    private static int fillRatio;
    private static int barLeft;
    public static int barWidth;
    private static int activeRow;
    private static int columnCount;
    private static int mana;
    private static int gold;
    private static int startPage;
    private static int chimeStamp;
    private static int softKeyIcon;
    public static int listTop;
    private static int listBottom;
    private static int lockedSlotCount;
    private static int queueSize;
    public static int eventCount;
    private static int boxIndex;
    private static int highlightIndex;
    private static int listId;
    /**
     * Horizontal offset of the sliding image in type 44, updated after it is drawn, so a new value
     * shows on the following paint.
     */
    private static int slideOffset;
    private static int leftLabelX;
    private static int msPerPixel;
    private static int dragState;
    private static int rightLabelX;
    private static int leftLabelY;
    private static int rightLabelY;
    /**
     * Index of the highlighted stage slot; only 0..4 match a slot, and any other value highlights
     * none and leaves activeImage unchanged.
     */
    private static int selectedSlot;
	/**
	 * Item whose layout is held in lineSpans; a different item forces a new layout.
	 */
    static int currentId;
    private static int scrollRow;
    private static int scrollWidth;
    private static int scrollRowHeight;
    /**
     * Set by the stage select case to the slotData row whose image id matches the highlighted
     * slot, or null when none of the five ids match.
     */
    public static byte[] activeImage;
    public static int selectedFighter;
    public static int mapFlags;
    public static int[] actionQueue;
    public static int holdDelay;
    public static int bonusTotal;
    public static int lineCount;
    public static int stackDepth;
    public static int counterId;


    /**
     * Initializes an item according to its type code; most cases end in markActive, or in
     * showTree and addEntry, after setting the shared fields the item needs. An
     * ArrayIndexOutOfBoundsException raised while reading item data is printed and swallowed, so
     * the caller continues with a partly initialized item.
     */
    public static void handleItem(int itemId) {
        try {
            switch (extractIndex(itemId)) {
                case 0:
                    showTree(itemId);
                    break;

                case 1:
                    markActive(itemId);
                    break;

                case 2:
                case 3:
                case 6:
                case 22:
                    markActive(itemId);
                    break;

                case 4:
                    showTree(itemId);
                    break;

                case 12:
                    currentId = -1;
                    markActive(itemId);
                    break;

                case 13:
                    setContentX(itemId, 0);
                    setContentY(itemId, 0);
                    showTree(itemId);
                    break;

                case 14:
                    KeyEventQueue.addKeyListener(itemId);
                    // Reads the bar geometry from the item; field 9 names a row whose depth and
                    // span feed the fill ratio below.
                    barLeft = getX(itemId);
                    barTop = getY(itemId);
                    barWidth = readShort(itemId, 5);
                    barHeight = readShort(itemId, 7);
                    rowScroll = 0;
                    activeRow = readInt(itemId, 9);
                    columnCount = getHeight(activeRow);
                    gaugeMax = maxChildHeight(activeRow);
                    // Fill in per-mille of the span, capped at 1000. For example, columnCount 3
                    // and gaugeMax 12 give 250; 15 of 12 would give 1250, capped to 1000, as an
                    // empty row (gaugeMax 0) is.
                    int ratio = gaugeMax == 0 ? 1000 : columnCount * 1000 / gaugeMax;
                    if (ratio > 1000) {
                        ratio = 1000;
                    }
                    fillRatio = ratio;
                    markActive(itemId);
                    break;

                default:
                    System.out.println("unrecognized Item type " + extractIndex(itemId));
                    throw new NullPointerException();

                case 17: {
                    // Builds the item's text in scratch text 377. Each replaceText call reads a
                    // source id and writes into 377, so later calls in a chain use 377 as both
                    // source and target and keep earlier substitutions.
                    addEntry(itemId);
                    int heightId = readInt(itemId, 29);
                    int msg1Id = readCounter(itemId);
                    int msgId;
                    // msgId starts as the item's own text and is switched to 377 only when one of
                    // the screen-specific substitutions below ran.
                    int state = currentState();

                    if (state == GameState.INTRO_SCREEN) {
                        replaceText(msg1Id, 377, 37, 0);
                        replaceText(377, 377, 38, 1);
                        msgId = 377;
                    } else {
                        msgId = msg1Id;
                    }

                    if ((state == GameState.SCORE_SCREEN) || (state == GameState.BONUS_SCORE_SCREEN)
                            || (state == States.STATE_BET_RESULT) || (state == States.STATE_BATTLE_RESULT)) {
                        int level;
                        // Without a picked fighter the level is -1, so the text shows level 0;
                        // otherwise it shows levelOf(firstSelection) plus one.
                        if (firstSelection >= 0) {
                            level = levelOf(firstSelection);
                        } else {
                            level = -1;
                        }
                        replaceTextInt(msg1Id, 377, 129, level + 1);
                        replaceTextInt(377, 377, 130, displayCount);
                        // The stage shows its bonus, bet and battle their total or reward as a
                        // number; training has no figure, so its key is left out of the text.
                        if (state == GameState.BONUS_SCORE_SCREEN) {
                            replaceTextInt(377, 377, 132, levelBonus());
                        } else if (state != GameState.SCORE_SCREEN) {
                            replaceTextInt(377, 377, 131, displayedTotal);
                        } else {
                            String page = getText(377);
                            int at = page.indexOf(getText(131));
                            setText(377, page.substring(0, at) + page.substring(at + getText(131).length()));
                        }
                        msgId = 377;
                    }

                    if (state == GameState.INFO_SCREEN) {
                        replaceTextInt(msg1Id, 377, 137, 2);
                        msgId = 377;
                    }

                    if (categoryIndex >= 0) {
                        // Resets buffer 377 to the item's own text before the summary calls. Any
                        // substitution made above is discarded, and msgId ends up at 377.
                        StringBuffer msg = bufferFor(377);
                        msg.delete(0, msg.length());
                        msg.append(getText(msg1Id));
                        drawSummary(categoryIndex, 0, 304, 305);
                        drawSummary(categoryIndex, 1, 306, 307);
                        drawSummary(categoryIndex, 2, 308, 309);
                        drawSummary(categoryIndex, 3, 310, 311);
                        drawSummary(categoryIndex, 4, 312, 313);
                        drawSummary(categoryIndex, 5, 314, 315);
                        drawSummary(categoryIndex, 6, 316, 317);
                        drawSummary(categoryIndex, 7, 318, 319);
                        msgId = 377;
                        // The index and text-id pairs do not run in order: index 9 uses 320/321,
                        // index 8 uses 324/325 and index 10 uses 322/323. Keep each pairing as it
                        // stands when editing.
                        drawSummary(categoryIndex, 9, 320, 321);
                        drawSummary(categoryIndex, 8, 324, 325);
                        drawSummary(categoryIndex, 10, 322, 323);
                    }

                    assignName(heightId, msgId);
                    // Wrap width is the screen width minus imageWidth(655365), minus one pixel,
                    // minus marginX.
                    measureWrappedText(heightId, screenWidth() - imageWidth(655365) - 1 - marginX);
                    showTree(itemId);
                    break;
                }

                case 18:
                    GameHud.enter(itemId);
                    // The HUD follows the state changes of the fight (GameHud.onStateChange), and
                    // takes confirm and back, which open the menu over the fight (GameHud.onAction).
                    addActive(itemId);
                    addEntry(itemId);
                    break;

                case 19:
                    break;

                case 21:
                    KeyHandler.initItem(itemId);
                    break;

                case 24:
                    showTree(itemId);
                    addEntry(itemId);
                    setTitle(40);
                    // Records the moment the item opened; label 380 is laid out to holdDelay
                    // pixels.
                    frameTime = currentTime();
                    assignName(listId, 380);
                    measureWrappedText(listId, holdDelay);
                    break;

                case 25:
                    KeyEventQueue.addKeyListener(itemId);
                    activeX = getX(itemId);
                    fieldScroll = getY(itemId);
                    imageWidth(655365);
                    scrollWidth = readShort(itemId, 5);
                    scrollPos = 0;
                    scrollRow = readInt(itemId, 7);
                    scrollRowHeight = getHeight(scrollRow);
                    maxScroll = maxChildHeight(scrollRow);
                    int modelRatio;
                    if (maxScroll != 0) {
                        modelRatio = scrollRowHeight * 1000 / maxScroll;
                    } else {
                        modelRatio = 1;
                    }
                    if (modelRatio > 1000) {
                        modelRatio = 1000;
                    }
                    scrollVisibleRatio = modelRatio;
                    markActive(itemId);
                    break;

                case 26:
                    addMenuOptions(itemId);
                    break;

                case 27:
                case 28:
                    drawItem(itemId);
                    break;

                case 29:
                    LabelRenderer.initField(itemId);
                    break;

                case 30:
                    showTree(itemId);
                    addEntry(itemId);
                    KeyEventQueue.addKeyListener(itemId);
                    setTitle(46);
                    // Counts down from 3 for each unlocked entry among 2, 3 and 4. For example,
                    // with 3 and 4 unlocked, lockedSlotCount becomes 1.
                    int i = 3;
                    if (isSlotUnlocked(4)) {
                        i--;
                    }
                    if (isSlotUnlocked(3)) {
                        i--;
                    }
                    if (isSlotUnlocked(2)) {
                        i--;
                    }
                    lockedSlotCount = i;
                    break;

                case 31:
                    MenuScreen.showMenu(itemId);
                    break;

                case 32:
                    // Restores the fighter from startPage and clears every cursor, anchor and
                    // choice field to -1 or false, so no selection carries over from an earlier
                    // visit.
                    selectedFighter = startPage;
                    cursorPos = -1;
                    anchor = -1;
                    firstSelection = -1;
                    secondSelection = -1;
                    cancelPick = false;
                    leftAvailable = false;
                    fontSize = -1;
                    confirmed = false;
                    selectionPhase = 0;
                    markActive(itemId);
                    KeyEventQueue.addKeyListener(itemId);
                    addEntry(itemId);
                    // Full-width region of 53 pixels starting at topOffset; playback stops before
                    // the screen shows.
                    // The band leaves the place the last list gave it.
                    clearScroller(GameCanvas.getInstance().getGraphics());
                    setScroller(0, topOffset, screenWidth(), 53);
                    refreshLayout();
                    SoundManager.stopPlayback();
                    break;

                case 33:
                    markActive(itemId);
                    addActive(itemId);
                    break;

                case 34:
                    scrollOffset = 0;
                    paused2 = false;
                    markActive(itemId);
                    KeyEventQueue.addKeyListener(itemId);
                    addEntry(itemId);
                    resetList();
                    break;

                case 35:
                    SliderPanel.showPanel(itemId);
                    break;

                case 36:
                    markActive(itemId);
                    addActive(itemId);
                    break;

                case 37:
                    markActive(itemId);
                    addActive(itemId);
                    // Only type 37 also pushes its id, boxed, onto the instance in current.
                    current.add(new Integer(itemId));
                    break;

                case 38:
                    markActive(itemId);
                    break;

                case 39:
                    // Clears the counters and the bonus timestamp so each visit starts from zero.
                    tickCount = 0;
                    bonusStamp = 0L;
                    mana = 0;
                    gold = 0;
                    chimeStamp = 0;
                    showTree(itemId);
                    addEntry(itemId);
                    KeyEventQueue.addKeyListener(itemId);
                    break;

                case 41:
                    KeyHandler.initItem(itemId);
                    break;

                case 42:
                    selectPage(itemId, 0);
                    MenuScreen.showMenu(itemId);
                    break;

                case 43:
                    markActive(itemId);
                    addActive(itemId);
                    break;

                case 44:
                    showTree(itemId);
                    addEntry(itemId);
                    setTitle(297);
                    int rightTextId = 0;
                    int leftTextId = 0;
                    slideOffset = 0;
                    // dragState 0 or 1 picks a label pair; any other value leaves both ids at 0.
                    switch (dragState) {
                        case 0:
                            rightTextId = 299;
                            leftTextId = 298;
                            break;

                        case 1:
                            rightTextId = 301;
                            leftTextId = 300;
                            break;
                    }
                    assignName(leftLabel, leftTextId);
                    assignName(rightLabel, rightTextId);
                    measureWrappedText(leftLabel, 107);
                    measureWrappedText(rightLabel, 107);
                    leftLabelY = 10;
                    rightLabelY = 10;
                    // Total width of both label boxes (short 13, the width each is laid out to)
                    // plus the 15 pixel gap, used for centring.
                    int elementWidth = readShort(leftLabel, 13) + readShort(rightLabel, 13) + 15;
                    // centre both labels side by side with a 15 pixel gap
                    leftLabelX = contentLeft() + (getViewWidth() - elementWidth) / 2;
                    // x of the second label: the first label's left edge plus its width plus the
                    // gap. With contentLeft 0, getViewWidth 176 and widths 40 and 50, elementWidth
                    // is 105, leftLabelX is 35 and rightLabelX is 90.
                    rightLabelX = leftLabelX + 15 + readShort(leftLabel, 13);
                    // Delay shrinks as the configured value grows: a value of 0 gives 1000 and a
                    // value of 5 gives 500.
                    msPerPixel = 5000 / (imageWidth(1376257) + 5);
                    slideStart = currentTime();
                    break;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }


    /**
     * Fills the option list of a menu item for the current game state. Each state block starts with
     * setByte10(itemId, 0), then adds commands (ids that applyMenuChoice acts on) and links (a text
     * id plus a target state). Afterwards the item takes keys, rows are laid out, prompt states
     * get a preselected option, and looping sound 6 starts unless the state is one of those
     * excluded at the end or the HUD is showing.
     */
    public static void addMenuOptions(int itemId) {
        int state = currentState();
        if (state == GameState.PAUSE_MENU) {
            prevScreen = 0;
        }
        if (state == GameState.MAIN_MENU) {
            KeyHandler.restartAtFirstBox = true;
        }
        if (state == GameState.RETURN_CONFIRM) {
            // Remembered so that command 358 pops three states and calls goBack.
            prevScreen = 34;

            setByte10(itemId, 0);
            // Option 47 leads to SESSION_MENU once a session has started and to MAIN_MENU before
            // that; the advance confirm below checks the same flag in reverse order.
            if (!GameCanvas.getInstance().session.started) {
                queueStart(itemId, 47, GameState.MAIN_MENU);
            } else {
                queueStart(itemId, 47, GameState.SESSION_MENU);
            }
            MenuScreen.addBackEntry(itemId, 48);
        }
        if (state == GameState.ADVANCE_CONFIRM) {
            // Remembered so that command 358 pops three states and calls advance.
            prevScreen = 32;

            setByte10(itemId, 0);
            if (GameCanvas.getInstance().session.started) {
                queueStart(itemId, 47, GameState.SESSION_MENU);
            } else {
                queueStart(itemId, 47, GameState.MAIN_MENU);
            }
            MenuScreen.addBackEntry(itemId, 48);
        }
        if (state == GameState.PAUSE_MENU) {
            setByte10(itemId, 0);
            addListEntry(itemId, 64);
            if (GameCanvas.getInstance().session.started) {
                addListLink(itemId, 43, GameState.SESSION_MENU);
            } else {
                addListLink(itemId, 43, GameState.MAIN_MENU);
            }
            // The resume option appears only inside a started session reached through command 64;
            // its text 379 is built from 65 with 375 substituted.
            if (GameCanvas.getInstance().session.started && fromMenu) {
                replaceText(65, 379, 63, 375);
                addListEntry(itemId, 379);
            }
        }
        if (state == GameState.PLAY_MENU && !GameHud.isInGame() && !GameHud.isDemoRunning()) {}
        if (state == GameState.FIELD_MENU) {
            setByte10(itemId, 0);
            addListLink(itemId, 3, GameState.MODE_STAGE);
            addListLink(itemId, 4, GameState.MODE_TRAINING);
            if (!flagSet) {
                addListLink(itemId, 5, States.MODE_BET);
            } else {
                addListLink(itemId, 5, GameState.ALT_INFO_SCREEN);
            }
            addListLink(itemId, 297, GameState.MODE_BATTLE);
        }
        if (state == GameState.OPTIONS_MENU) {
            setByte10(itemId, 0);
            // The option always offers the opposite action: with mirror on, command 17 is shown,
            // which turns it off, and 18 turns it on. The vibration pair 19/20 works the same way.
            if (soundOn) {
                addListEntry(itemId, 17);
            } else {
                addListEntry(itemId, 18);
            }
            if (!vibrateOn) {
                addListEntry(itemId, 19);
            } else {
                addListEntry(itemId, 20);
            }
            addListLink(itemId, 21, GameState.SETTINGS_SCREEN);
            addListLink(itemId, 141, GameState.RESET_CONFIRM);
            addListLink(itemId, 372, GameState.CHOICE_OPTION);
            addListLink(itemId, 34, GameState.INTRO_SCREEN);
        }
        if (state == GameState.MAIN_MENU) {
            setByte10(itemId, 0);
            if (resumeAvailable) {
                addListLink(itemId, 120, GameState.RESUME_SCREEN);
            } else {
                addListLink(itemId, 120, GameState.START_SCREEN);
            }
            if (extrasOpen) {
                addListLink(itemId, 121, GameState.EXTRA_OPEN);
            } else {
                addListLink(itemId, 121, GameState.EXTRA_LOCKED);
            }
        }
        if (state == GameState.PLAY_MENU) {
            setByte10(itemId, 0);
            MenuScreen.addBackEntry(itemId, 33);
            MenuScreen.addCommandEntry(itemId, 9);
            if (soundOn) {
                addListEntry(itemId, 17);
            } else {
                addListEntry(itemId, 18);
            }
            if (!vibrateOn) {
                addListEntry(itemId, 19);
            } else {
                addListEntry(itemId, 20);
            }
            MenuScreen.addBackEntry(itemId, 101);
        }
        KeyEventQueue.addKeyListener(itemId);
        ItemRowPainter.resetSelection(itemId);
        MenuScreen.clearSelection();
        int stateNow = currentState();
        if (stateNow == GameState.SOUND_PROMPT) {
            // The sound prompt preselects option 1 while mirror is off and option 0 while it is
            // on.
            if (!soundOn) {
                setSelectedRow(itemId, 1);
            } else {
                setSelectedRow(itemId, 0);
            }
        }
        if (stateNow == GameState.CHOICE_OPTION) {
            // Reselects the choice last applied through the keyCodes search in applyMenuChoice.
            setSelectedRow(itemId, languageChoice);
        }
        if (stateNow == GameState.CHOICE_PROMPT) {
            setSelectedRow(itemId, languageIndex(getLocale().toUpperCase()));
        }

        // Starts looping sound 6 for every state not listed here and only while the HUD is not
        // showing.
        if ((currentState() != GameState.SOUND_PROMPT)
                && (currentState() != GameState.PLAY_MENU)
                && (currentState() != GameState.LOADING)
                && (currentState() != GameState.SPLASH)
                && (currentState() != GameState.LOGO)
                && (currentState() != GameState.CUTSCENE)
                && (currentState() != GameState.ENDING)
                && (currentState() != GameState.DIALOG)
                && (currentState() != GameState.RESULT_DIALOG)
                && (currentState() != GameState.CHOICE_PROMPT)
                && (!GameHud.isInGame())) {
            SoundManager.play(6, true);
        }
    }


    /**
     * Acts on the option chosen in a menu item. The entry for the item's bank holds an action in
     * its low byte and a target state in its high byte: actions 0 to 3 move the state stack using
     * that target, and action 4 dispatches on the command id. needsRepaint is set after every
     * call, whichever branch ran.
     */
    public static void applyMenuChoice(int itemId, int command) {
        int stateIndex = getSelectedRow(itemId);
        switch (readLowByte(itemId, stateIndex)) {
            case 0:
                popAndPush(readHighByte(itemId, stateIndex));
                break;

            case 1:
                // Clears the queue first, so the following move starts from an empty queue.
                clearQueue();
                popAndPush(readHighByte(itemId, stateIndex));
                break;

            case 2:
                pushState(readHighByte(itemId, stateIndex));
                break;

            case 3:
                popState();
                break;

            case 4:
                // Maps actionQueue[1], from 0 to 4, to a detail state; categoryIndex takes the same
                // index so type 17 items can build the matching summary.
                int[] detailStates = new int[5];
                detailStates[0] = GameState.DETAIL_BASIC;
                detailStates[1] = GameState.DETAIL_ADVANCED;
                detailStates[2] = GameState.DETAIL_SPECIAL;
                detailStates[3] = GameState.DETAIL_EXTRA;
                detailStates[4] = GameState.DETAIL_BONUS;

                GameCanvas canvas = GameCanvas.getInstance();
                int prevState = currentState();
                // Category menus map commands 27 to 31 to list states. Command 29 sets index 3 and
                // command 31 sets index 2, so categoryIndex does not follow command order.
                if ((prevState == GameState.CATEGORY_MENU)
                        || (prevState == GameState.CATEGORY_MENU_ALT)) {
                    switch (command) {
                        case 27:
                            categoryIndex = 0;
                            pushState(GameState.LIST_BASIC);
                            break;

                        case 28:
                            categoryIndex = 1;
                            pushState(GameState.LIST_ADVANCED);
                            break;

                        case 29:
                            categoryIndex = 3;
                            pushState(GameState.LIST_EXTRA);
                            break;

                        case 30:
                            categoryIndex = 4;
                            pushState(GameState.LIST_BONUS);
                            break;

                        case 31:
                            categoryIndex = 2;
                            pushState(GameState.LIST_SPECIAL);
                            break;
                    }
                } else {
                    switch (command) {
                        case 2:
                            // The notice shows only once: the flag is cleared and saved, so later
                            // command 2 goes straight to FIELD_MENU.
                            if (firstNoticePending) {
                                pushState(GameState.FIRST_TIME_NOTICE);
                                firstNoticePending = false;
                                saveGame();
                                break;
                            }
                            pushState(GameState.FIELD_MENU);
                            break;

                        case 9:
                            MenuScreen.uncoverOnHide = false;
                            categoryIndex = actionQueue[1];
                            pushState(detailStates[actionQueue[1]]);
                            break;

                        case 11:
                            canvas.session.advance(true);
                            break;

                        case 12:
                            // With fromMenu set, advancing first opens ADVANCE_CONFIRM, whose menu
                            // records prevScreen 32 for command 358 to finish the advance.
                            if (fromMenu) {
                                pushState(GameState.ADVANCE_CONFIRM);
                                break;
                            }
                            canvas.session.advance(false);
                            break;

                        case 14:
                            // The same routing through RETURN_CONFIRM applies to going back, with
                            // prevScreen 34.
                            if (fromMenu) {
                                pushState(GameState.RETURN_CONFIRM);
                                break;
                            }
                            canvas.session.goBack();
                            break;

                        case 17:
                            SoundManager.stopPlayback();
                            // Swaps this row's command to the opposite one, so the same row
                            // toggles between 17 and 18; 19 and 20 swap the same way.
                            setSlotWord(itemId, getSelectedRow(itemId), 18);
                            soundOn = false;
                            break;

                        case 18:
                            soundOn = true;
                            // Turning mirror on starts sound 6, except on PLAY_MENU.
                            if (currentState() != GameState.PLAY_MENU) {
                                SoundManager.play(6, true);
                            }
                            setSlotWord(itemId, getSelectedRow(itemId), 17);
                            break;

                        case 19:
                            setSlotWord(itemId, getSelectedRow(itemId), 20);
                            vibrateOn = true;
                            break;

                        case 20:
                            setSlotWord(itemId, getSelectedRow(itemId), 19);
                            vibrateOn = false;
                            break;

                        case 26:
                            saveGame();
                            pushState(GameState.OPTIONS_SAVED);
                            break;

                        case 49:
                            // Pops the state and runs the collector before restarting the session
                            // from activeImage.
                            popState();
                            System.gc();
                            canvas.session.restart(activeImage);
                            break;

                        case 64:
                            fromMenu = true;
                            popState();
                            break;

                        case 66:
                            popAndPush(GameState.MAIN_MENU);
                            break;

                        case 101:
                            GameHud.leaveMatch(true);
                            break;

                        case 107:
                            GameMIDlet.getInstance().stopLoop();
                            break;

                        // Positive answer, chosen by the screen it came from: the sound prompt
                        // turns mirror on, the reset confirm resets and saves options, and the
                        // quit confirm moves to TITLE_SCREEN before popping.
                        case 123:
                            if (prevState == GameState.SOUND_PROMPT) {
                                soundOn = true;
                                saveGame();
                                popState();
                            }
                            if (prevState == GameState.RESET_CONFIRM) {
                                resetOptions();
                                saveGame();
                                popState();
                            }
                            if (prevState == GameState.QUIT_CONFIRM) {
                                popAndPush(GameState.TITLE_SCREEN);
                                popState();
                            }
                            break;

                        case 124:
                            // Negative answer: the sound prompt saves mirror off, and the reset
                            // confirm only closes.
                            if (prevState == GameState.SOUND_PROMPT) {
                                soundOn = false;
                                saveGame();
                                popState();
                            }
                            if (prevState == GameState.RESET_CONFIRM) {
                                popState();
                            }
                            break;

                        case 351:
                            canvas.session.openExtra();
                            break;

                        case 358:
                            // leave the confirm screen and the menus beneath it
                            switch (prevScreen) {
                                case 32:
                                    int i = 0;
                                    // Removes three states, the confirm screen and the menus
                                    // beneath it, before advancing.
                                    while (i < 3) {
                                        popState();
                                        i++;
                                    }
                                    canvas.session.advance(false);
                                    break;

                                case 34:
                                    for (int i2 = 0; i2 < 3; i2++) {
                                        popState();
                                    }
                                    canvas.session.goBack();
                                    break;

                                default:
                                    popAndPush(GameState.LOBBY);
                                    break;
                            }
                            // Cleared so a later 358 takes the default path unless a confirm menu
                            // sets prevScreen again.
                            prevScreen = 0;
                            break;

                        case 364:
                            popState();
                            break;

                        case 379:
                            fromMenu = false;
                            popState();
                            break;

                        default:
                            // Linear search of keyCodes for the command, giving choice = -1 when
                            // absent. For example, if the command equals keyCodes[1], choice is
                            // 1, choice 1 is applied and barHeights[1] is passed to the session.
                            int choice;
                            int index = 0;
                            while (true) {
                                if (index == keyCodes.length) {
                                    choice = -1;
                                    break;
                                }
                                if (keyCodes[index] == command) {
                                    choice = index;
                                    break;
                                }
                                index++;
                            }
                            if (choice != -1) {
                                loadStrings(choice);
                                canvas = GameCanvas.getInstance();
                                canvas.session.applySetting(barHeights[choice]);
                                languageChoice = choice;
                            }
                            // Runs whether or not a match was found. From CHOICE_PROMPT it queues
                            // START_SEQUENCE and opens the sound prompt; from anywhere else it
                            // closes the current state.
                            if (prevState == GameState.CHOICE_PROMPT) {
                                enqueue(GameState.START_SEQUENCE);
                                pushState(GameState.SOUND_PROMPT);
                            } else {
                                popState();
                            }
                            break;
                    }
                }
                break;
        }
        needsRepaint = true;
    }


    /**
     * Redraws according to menuFlags: bits 8 and 9 clear the region (bit 8 also requests a
     * repaint), and bit 15 ticks and renders the HUD. The item group is always moved by
     * topOffset(), and the soft-key icons are drawn only when fullRedraw is true.
     */
    public static void refreshDirty(int itemId, boolean fullRedraw) {
        int bits = menuFlags;
        boolean clearAndRepaint = (bits & (1 << 8)) != 0;
        boolean clearOnly = (bits & (1 << 9)) != 0;
        boolean drawHud = (bits & (1 << 15)) != 0;
        if (clearAndRepaint) {
            clearBottom();
            needsRepaint = true;
        }
        if (clearOnly) {
            clearBottom();
        }
        if (drawHud) {
            GameHud.tick();
            GameHud.render(true, fullRedraw);
        }

        // Reads menuFlags again so bits 10 and 11 reflect any change made by the calls above.
        bits = menuFlags;
        boolean background = (bits & (1 << 10)) != 0;
        boolean altBackground = (bits & (1 << 11)) != 0;
        if (background) {
            renderBackground();
        }
        if (altBackground) {
            renderBackground();
        }
        moveChildren(itemId, 0, topOffset());
        if (fullRedraw) {
            drawSoftKeyIcons();
        }
    }


    /**
     * Places sprite element softKeyIcon on the left and right edges according to menuFlags; bit 12
     * suppresses all of it. Each side also needs its own mapFlags bit, bit 0 for the left and bit
     * 1 for the right.
     */
    public static void drawSoftKeyIcons() {
        int bits = menuFlags;
        if ((bits & (1 << 12)) == 0) {
            // bits 0x99 mark the left side, bits 0x66 the right side
            boolean leftKey = (bits & (1 << 0)) != 0
                    || (bits & (1 << 3)) != 0
                    || (bits & (1 << 4)) != 0
                    || (bits & (1 << 7)) != 0;
            boolean rightKey = (bits & (1 << 1)) != 0
                    || (bits & (1 << 2)) != 0
                    || (bits & (1 << 5)) != 0
                    || (bits & (1 << 6)) != 0;
            if ((leftKey) || (rightKey)) {
                // Bottom-aligns the sprite one pixel above baseSize. For example, baseSize 208 and
                // element height 16 give y 191.
                int iconY = (baseSize - getItemHeight(softKeyIcon)) - 1;
                if (rightKey && (mapFlags & (1 << 1)) != 0) {
                    // A case matches only when exactly one right-side bit is set. With two set, no
                    // sprite is chosen, but the element is still moved.
                    switch (bits & 0x66) {
                        case 1 << 1:
                            changeFont(softKeyIcon, 655372);
                            break;

                        case 1 << 2:
                            changeFont(softKeyIcon, 655372);
                            break;

                        case 1 << 5:
                            changeFont(softKeyIcon, 655372);
                            break;

                        case 1 << 6:
                            changeFont(softKeyIcon, 655373);
                            break;
                    }
                    // Right-aligned, one pixel inside holdDelay.
                    setPosition(softKeyIcon, (holdDelay - getItemWidth(softKeyIcon)) - 1, iconY);
                    // The one element is drawn at each place it is given, so both keys show.
                    drawItem(softKeyIcon, 0, 0);
                }
                // Both sides use the same element, so when both are set the left placement runs
                // last and decides where it ends up.
                if (leftKey && (mapFlags & (1 << 0)) != 0) {
                    switch (bits & 0x99) {
                        case 1 << 0:
                            changeFont(softKeyIcon, 655374);
                            break;

                        case 1 << 3:
                            changeFont(softKeyIcon, 655374);
                            break;

                        case 1 << 4:
                            changeFont(softKeyIcon, 655374);
                            break;

                        case 1 << 7:
                            changeFont(softKeyIcon, 655374);
                            break;
                    }
                    setPosition(softKeyIcon, 1, iconY);
                    drawItem(softKeyIcon, 0, 0);
                }
            }
        }
    }


    /**
     * Reads record stream 4: a count byte, then for each entry a short that is stored halved (40
     * becomes 20), an int length and a UTF name prefixed with "/". After that comes a byte length
     * followed by length/2 shorts of frame flags, so a length of 10 gives 5 flags. On IOException
     * the trace is printed and false is returned; resetCount runs only after a full read.
     */
    public static boolean loadSheetIndex() {
        DataInputStream stream = openRecordStream(4);
        try {
            byte count = stream.readByte();
            names = new String[count];
            lengths = new int[count];
            fontCache = new DrawUtil[count];
            frameStarts = new short[count];
            for (int i = 0; i < frameStarts.length; i++) {
                frameStarts[i] = (short) (stream.readShort() / 2);
                lengths[i] = stream.readInt();
                names[i] = "/" + stream.readUTF();
            }

            int i = 0;

            int length = stream.readShort();
            frameFlags = new short[length / 2];
            for (; i < frameFlags.length; i++) {
                frameFlags[i] = stream.readShort();
            }

            resetCount();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Joins ten integer resources, "/0" to "/9", into entryTable, each prefixed by a 0 entry.
     * Afterwards counts[i] and counts[i + 1] bracket table i, with counts[0] at 0. Requires counts
     * to hold at least 11 entries and openResourceStream(i) to leave an open stream in streams[i].
     */
    public static boolean loadIntTables() {
        try {
            counts[0] = 0;
            int addSize = 0;
            for (int i = 0; i != 10; i++) {
                resourceNames[i] = "/" + i;
                openResourceStream(i);
                // Stores each table's size plus one for the leading zero. With 3 ints in table 0
                // and 2 in table 1, the sizes are 4 and 3, and the running total grows to 7.
                addSize += counts[i + 1] = streams[i].readInt() + 1;
            }
            entryTable = new int[addSize];

            int index = 0;
            for (int i = 0; i != 10; i++) {
                // every table starts with a zero entry
                entryTable[index++] = 0;
                for (int j = 0, length = counts[i + 1] - 1; j != length; j++) {
                    entryTable[index++] = streams[i].readInt();
                }
                // Replaces the size with the end offset, so in the example counts[1] becomes 4 and
                // counts[2] becomes 7.
                counts[i + 1] = index;
                // Each stream is closed and its slot nulled as soon as its table is copied.
                streams[i].close();
                streams[i] = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        System.gc();
        return true;
    }

    /**
     * Sets the screen title to textId and places it again; layoutTitle falls back to text 104 for
     * a negative id.
     */
    public static void setTitle(int textId) {
        titleTextId = textId;
        layoutTitle();
    }


    /**
     * Hides a type 26 list: the reverse of its show, which marks it shown and makes it take keys,
     * so the shown bit is cleared and the list stops taking keys.
     */
    public static void releaseWidget(int id) {
        clearActive(id);
        KeyEventQueue.removeKeyListener(id);
    }


    /**
     * Lays a text block out to percent of the screen width, the unit computeLayout uses for every
     * position; 100 wraps at the full screen width.
     */
    public static void setWidthPercent(int id, int percent) {
        measureWrappedText(id, percent * screenWidth / 100);
    }


    /**
     * Points needed for a level: column 0 of the idPairs row, the same thresholds countBelow
     * turns points into a level with.
     */
    public static int getLevelThreshold(int level) {
        return idPairs[level][0];
    }


    /**
     * Left edge of the content area. getViewWidth takes one side margin off the width when a
     * side bit is set; only the left side bits (0x99) move the left edge, by that margin, and bit
     * 0x1000 makes the margin 0 as it does there.
     */
    public static int contentLeft() {
        if ((menuFlags & 0x99) != 0 && (menuFlags & 0x1000) == 0) {
            return sideMargin(sideIndex);
        }
        return 0;
    }

    /**
     * Puts progress, profile and options back to the values loadGame starts from before it reads
     * the stores: empty names, first launch, flags cleared, only slots 0 and 1 unlocked and the
     * default switches. The caller saves them afterwards.
     */
    public static void resetOptions() {
        StringBuffer buffer = bufferFor(375);
        buffer.delete(0, buffer.length());
        StringBuffer buffer2 = bufferFor(376);
        buffer2.delete(0, buffer2.length());
        setText(380, "");
        profileCounter = 0;
        firstLaunch = true;
        resetProgress();
        for (int slot = 0; slot < 5; slot++) {
            setUnlocked(slot, false);
        }
        setUnlocked(0, true);
        setUnlocked(1, true);
        soundOn = true;
        setupDone = false;
        vibrateOn = true;
        musicOn = true;
        hintsOn = true;
        effectsOn = true;
        confirmOn = true;
        selectedOption = -1;
        // languageChoice stays: the strings in use are its, and the language list preselects it.
        autoPlay = false;
    }

    /**
     * The text cursor of an input box (type 22) is the byte at 34 of its 36; setCursor writes it.
     * A cursor of 2 in "abc" sits between 'b' and 'c'.
     */
    public static int cursorOf(int id) {
        return readByte(id, 34);
    }


    public static void setCursor(int id, int pos) {
        writeByte(id, 34, (byte) pos);
    }


    /**
     * An input box takes characters until its slot buffer is full: the room the buffer was made
     * with, 16 for the empty buffers initTextBuffers makes.
     */
    private static int maxLengthOf(int id) {
        return slotBuffer(id).capacity();
    }


    /**
     * A repeated key cycles the character before the cursor, so there must be one.
     */
    private static boolean canCycleChar(int id) {
        return cursorOf(id) > 0;
    }


    /**
     * A fresh edit of an emptied buffer starts with the cursor at 0 and no key pending.
     */
    private static void beginEdit(int id) {
        setCursor(id, 0);
        resetEntity(id);
    }


    /**
     * The box's text is drawn from its buffer on the next paint.
     */
    private static void onTextChanged(int id) {
        requestRedraw(false);
    }


    /**
     * Height of the area below the header, the counterpart of getViewWidth: a 320-pixel screen
     * with a 20-pixel header leaves 300.
     */
    public static int visibleHeight() {
        return screenHeight() - topOffset();
    }


    /**
     * Puts the intro sequence back at its first step with the frame, clock and sprite markers
     * cleared, as the step change does, so the next showing starts from the beginning.
     */
    private static void resetCells() {
        introStep = 0;
        introFrame = 0;
        frameClockStart = 0L;
        secondSpriteFrame = 0;
        firstSpriteFrame = 0;
        blinkStartFrame = 0;
    }


    /**
     * The tab dialog (type 34) opens on its first tab with neither arrow held: the state that
     * handleKeyInput moves and handleKeyState releases. It shows its values before the first key.
     */
    private static void resetList() {
        activeTab = 0;
        lowerHeld = false;
        raiseHeld = false;
        refreshStatPanel();
    }


    /**
     * The session's points as the result panel lists them: the base count and the bonus added at
     * each round's end (seconds left, score and lead), the two counters totalMoves sums.
     */
    public static int getPrimaryBase() {
        return moveCount;
    }


    public static int getPrimaryBonus() {
        return bonusTotal;
    }


    /**
     * The picked fighter's saved points and its pending bonus (stat points not yet spent), the
     * second pair of figures the result panel lists: each mode credits the fighter it copied
     * from firstSelection.
     */
    public static int getSecondaryBase() {
        return getPoints(firstSelection);
    }


    public static int getSecondaryBonus() {
        return pendingBonus(firstSelection);
    }


    /**
     * The profile values in the order saveGame writes them: 0 round limit, 1 current slot, 2 last
     * choice, 3 round step, 4 round goal, 5 round score, 6 round bonus.
     */
    public static int profileValue(int index) {
        switch (index) {
            case 0:
                return roundLimit;
            case 1:
                return currentSlot;
            case 2:
                return lastChoice;
            case 3:
                return roundStep;
            case 4:
                return roundGoal;
            case 5:
                return roundScore;
            default:
                return roundBonus;
        }
    }


    /**
     * The level a saved slot has reached, from 0 up to the last threshold.
     */
    public static int reachedLevel(int slot) {
        return levelOf(slot);
    }


    /**
     * Places the pick screen's parts: the icon row inside the 53-pixel band under the header, the
     * previews below it and the info line at the bottom, across the whole width.
     */
    private static void refreshLayout() {
        slotRowY = topOffset() + 53 / 2;
        previewTop = topOffset() + 53 + gap;
        infoTextY = screenHeight() - fontHeight(fontIds[0]) - 4;
        infoAreaWidth = screenWidth();
    }


    /**
     * Draws the moving background band that the menu flags ask for under the items.
     */
    private static void renderBackground() {
        // The band exists once setScroller has placed it and given its particles sprites; a
        // redraw before the first menu row was drawn has none yet, nor one after its list hid.
        if (scrollerParticles[0] < 0 || scrollerHeight == 0) {
            return;
        }
        drawScroller(GameCanvas.getInstance().getGraphics());
    }


    /*
     * Loads a stage and its resources, rolls stat bonuses, resizes recorded spans, builds option
     * lists and round state, saves and restores progress, and creates media players. startGame
     * drives a load: it resets view state, initialises two entries, gathers the distinct keys from
     * the two keyBytes blocks named by actionIndex, builds an encoded path per key for
     * writeIntArray, writes groups, then hands off to loadResources. loadResources pulls commands
     * from commandBuffer in priority order into fontCache while reporting progress to GameCanvas.
     * Everything shares static buffers and flags, so saveGame and loadGame must keep the same field
     * order. loadPlayer is the one instance method; it keeps three parallel arrays indexed by
     * player slot.
     */
    private static final int[][] channelTable = new int[15][];
    /**
     * Read by startGame in 26-byte blocks, one block per actionIndex value; within a block, bytes
     * at offsets 1, 6, 11, 16 and 21 are keys (-1 means none), and the bytes just after each key
     * are picked through actionOffsets.
     */
    private static final byte[] keyBytes = {0, 2, 0, 0, 0, 0, -1, 0, 0, 0, 0, -1, 0, 0, 0, 0, -1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 2, 0, 0, 0, 0, -1, 0, 0, 0, 0, -1, 0, 0, 0, 0, -1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 2, 2, 0, 0, 0, 0, -1, 0, 0, 0, 0, -1, 0, 0, 0, 0, -1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 3, 2, 0, 0, 0, 0, -1, 0, 0, 0, 0, -1, 0, 0, 0, 0, -1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 4, 2, 0, 0, 0, 0, -1, 0, 0, 0, 0, -1, 0, 0, 0, 0, -1, 0, 0, 0, 0, -1, 0, 0, 0, 0};
    private static int roundStep;
    private static DrawUtil[] instancePool;
    /**
     * Exclusive end of the command data in commandBuffer; loadResources walks from
     * fontCache.length up to exactly this position.
     */
	/**
	 * Next free position in commandBuffer; writeIntArray and writeGroup append there and advance
	 * it.
	 */
    private static int commandLength;
    private static RecordStore optionsStore;
    /**
     * Each command at position ip holds a head value at ip, a count at ip+1, then that many
     * sub-indices. loadResources writes the command start positions into slots 0 to nc-1, below
     * the command data.
     */
    private static int[] commandBuffer;
    private static DrawUtil pendingItems;
    private static boolean confirmOn;
    private static DrawUtil nextGame;
    private static String currentText;
    private static RecordStore profileStore;
    private static int profileCounter;
    private static int tick;
    private static boolean[] activeFlags;
    private static int profileIndex;
    private static boolean firstLaunch;
    /**
     * The options' second switch, commands 19 (on) and 20 (off) in the options and in-fight menus,
     * saved with the options; Feedback reads it through vibrationEnabled.
     */
    private static boolean vibrateOn;
    private static int selectedOption;
    private static boolean busy;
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
    /**
     * Scratch output for startGame: the encoded actions for one key, passed to writeIntArray
     * together with their count.
     */
    private static int[] keyActions;
    private static int cursorLimit;
    /**
     * Offsets added to a key's position plus one to choose which following bytes to encode;
     * startGame rewrites element 0 for each group.
     */
    private static int[] actionOffsets;
    /**
     * Scratch list in startGame holding the distinct keys found so far, up to ten, since there are
     * two groups of five.
     */
    private static int[] distinctKeys;
    private static int actorIndex;
    /**
     * Key codes of the current step's move, built by prepareOptions; only the first stepKeyCount
     * entries are meaningful.
     */
    private static int[] stepKeys;
    private static int stepKeyCount;
    private static int frameCounter;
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
    private static int statLevel;
    private static int statClass;
    private static int statSeed;
    private static int power;
    private static int fadeLevel;
    public static int currentSlot;
    private static int roundBonus;
    private static int viewOffset;
    private static int speed;
    private static int pendingTarget;
    public static StringBuffer[] textBuffers;
    /**
     * One flag per group in startGame; a set flag makes that group read from offset 0 and pass 1
     * to packPair.
     */
	/**
	 * Per actor; when true, pickBranch swaps the states chosen for actions 1 and 2.
	 */
    public static boolean[] directionFlags;
    public static Random random;
    /**
     * The two block numbers used to index keyBytes in startGame, as actionIndex*26.
     */
    public static int[] actionIndex;
    /**
     * Current action state of each fighter, used as the row index into frameData.
     */
    public static int[] actionType;
    /**
     * Parallel to players and frameDurations; -1 marks a free player slot, otherwise it holds the
     * id read by loadPlayer.
     */
    private int[] glyphIndices;
	/**
	 * Per-slot durations for the 16 slots allocated by the sound constructor; resume reads the
	 * entry for activeSlot.
	 */
    private int[] frameDurations;
    private Player[] players;


    /**
     * Reports progress through GameCanvas in fixed steps (2, 5, 10, 15, then 20 to 100 inside
     * loadResources). Entry 1 is built from stage and entry 0 from action with flag. An
     * InterruptedException clears the canvas flags, the view and the cell queue, and sets the
     * pending action to -2 instead of pending, and an OutOfMemoryError cancels the load the same
     * way.
     */
    public static void startGame(final int stage, int action, final int pending, final boolean flag) {
        try {
            GameCanvas gc = GameCanvas.getInstance();
            int keyCount = 0;
            resetView();
            resetCount();
            gc.setProgressTarget(2);
            SceneRenderer.reset();
            releaseStreams();
            gc.setProgressTarget(5);
            initEntry(1, stage, false);
            gc.setProgressTarget(10);
            initEntry(0, action, flag);
            loadParts(0);
            loadParts(1);
            // Both fighters are known now, so each meter gets its fighter's full maximum before
            // the HUD first shows it.
            resetTimers();
            gc.setProgressTarget(15);
            releaseStreams();
            int blockEnd;
            int keyAt;

            // Collects the distinct key numbers of the two groups
            for (int pos = 0; pos != 2; pos++) {
                keyAt = actionIndex[pos] * 26 + 1;
                blockEnd = (keyAt + 25);
                scan:
                for (; keyAt != blockEnd; keyAt += 5) {
                    if (keyBytes[keyAt] != -1) {
                        for (int seen = 0; seen != keyCount; seen++) {
                            if (distinctKeys[seen] == keyBytes[keyAt]) {
                                continue scan;
                            }
                        }
                        distinctKeys[keyCount++] = keyBytes[keyAt];
                    }
                }
            }

            // For each distinct key, every slot in either group that holds that key adds its
            // encoded actions to keyActions, and size counts them.
            for (int pos = 0; pos != keyCount; pos++) {
                int size = 0;
                int key = distinctKeys[pos];
                // If both groups use the same block, a group without the direction flag starts
                // reading at offset 2 instead of 0.
                int sharedOffset = actionIndex[1] == actionIndex[0]
                    ? 2
                    : 0;
                for (int i = 0; i != 2; i++) {
                    keyAt = actionIndex[i] * 26 + 1;
                    blockEnd = keyAt + 25;
                    for (; keyAt != blockEnd; keyAt += 5) {
                        if (keyBytes[keyAt] != key) {
                            continue;
                        }
                        int actionsAt = keyAt + 1;
                        actionOffsets[0] = !directionFlags[i]
                            ? sharedOffset
                            : 0;
                        int dirBit = !directionFlags[i]
                            ? 0
                            : 1;
                        for (int j = 0; j != actionOffsets.length; j++) {
                            // A -1 byte in the table is encoded as 0.
                            int packed = packPair(dirBit, keyBytes[actionsAt + actionOffsets[j]] != -1
                                ? keyBytes[actionsAt + actionOffsets[j]]
                                : 0);

                            // The first action taken from each key slot is always appended; after
                            // that, an action equal to the one just written is dropped, so repeats
                            // collapse only within one slot.
                            if (j == 0 || keyActions[size - 1] != packed) {
                                keyActions[size++] = packed;
                            }
                        }
                    }
                }

                if (key == 19 && size == 1) {
                    keyActions[size] = packPair((keyActions[size - 1] & 3) == 0
                                                     ? 1
                                                     : 0, 0);
                    size++;
                }

                writeIntArray(key, keyActions, size);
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
            placeFighters();
            // The pending action is set only after every resource is loaded, just before progress
            // is reported as 100.
            gc.setPendingAction(pending);
            gc.setProgressTarget(100);
        } catch (InterruptedException | OutOfMemoryError e) {
            GameCanvas.getInstance().clearFlags();
            resetView();
            resetCount();

            GameCanvas.getInstance().setPendingAction(-2);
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
    public static void loadResources(int progress) throws InterruptedException {
        int commandCount = 0;
        int size = 0;
        int commandAt = fontCache.length;
        // Records where each command starts in the buffer
        while (commandAt != commandLength) {
            commandBuffer[commandCount++] = commandAt;
            int next = commandAt + 1;
            commandAt = next + (commandBuffer[next] + 1);
            size++;
        }
        // With no commands the step is 0, which avoids dividing by zero.
        int progressStep = size == 0
            ? 0
            : ((100 - progress) / size);
        while (true) {
            int index = -1;
            int maxPriority = -1;
            if (progress != -1) {
                GameCanvas.getInstance().setProgressTarget(progress);
                progress += progressStep;
            }
            
            // Checks for an interrupt
            GameCanvas.getInstance().checkInterrupt();
            
            // Finds the resource of the highest priority
            for (int i = 0; i < commandCount; i++) {
                int priority = commandBuffer[commandBuffer[i]];
                if (maxPriority < priority) {
                    index = i;
                    maxPriority = priority;
                }
            }
            
            // When no resource is left, the load ends
            if (maxPriority == -1) {
                break;
            }
            
            // Prepares to load the resource
            commandAt = commandBuffer[index];
            // The same head value serves as the priority and as the fontCache index.
            index = commandBuffer[commandAt];
            int length = commandBuffer[commandAt + 1];
            int[] subIndices = new int[length];
            for (int i = 0; i < length; i++) {
                subIndices [i] = commandBuffer[commandAt + i + 2];
            }
            
            // Loads the resource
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
            
            // Marks the resource loaded
            commandBuffer[commandAt] = -1;
        }
        resetCount();
    }


    public static void clearSlot(int slot) {
        fillSlot(slot, 0);
    }


    public static int firstSlotValue(int slot) {
        return slotField(slot, 0);
    }


    /** Shares the level's points out at random as bonuses to the three stats */
    public static void rollStats(int seed, int statClassIndex, int value) {
        // The level comes from value and the bonus points from that level; seed, class and level
        // are kept in statics next to the final power, speed and guard.
        int level = countBelow(value);
        statSeed = seed;
        statClass = statClassIndex;
        statLevel = level;
        int points = sumUpTo(statLevel);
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
        // The points lost to rounding are added at random
        for (; given < points; given++) {
            shares[Math.abs(random.nextInt() % shares.length)]++;
        }
        // Base values are taken per class from the three base tables, and the rolled shares are
        // added on top.
        power = basePower[statClass] + shares[0];
        speed = baseSpeed[statClass] + shares[1];
        guard = baseGuard[statClass] + shares[2];
    }


    /**
     * Finds the given sequence at the end of the history and sets the length of the segment that
     * holds it to the sequence length.
     */
    public static void resizeMatchingSpan(int unusedFirst, int unusedSecond, int[] sequence, int count) {
        // end starts at the last history index and goes no lower than count-1, so a whole sequence
        // always fits before it; the inner loop compares backwards from sequence[count-1]. The
        // first match found is the latest one. Example: history ending 4, 7, 9 and sequence {7, 9}
        // matches at the last two positions, and start is the index of 7.
        for (int end = totalLength() - 1; end >= count - 1; end--) {
            int pos = end;
            int seqPos = count - 1;
            int matched = 1;
            for (; pos > end - count; pos--) {
                if (moveHistory[pos] != sequence[seqPos]) {
                    matched = 0;
                    break;
                }
                seqPos--;
            }
            if (matched != 0) {
                int spanIndex = 0;
                int start = pos + 1;
                while (true) {
                    if (spanIndex >= keySpans.length) {
                        spanIndex = -1;
                        break;
                    }
                    // The span that contains the match start is the one whose [start,
                    // start+length) range holds it.
                    int spanStart = keySpans[spanIndex][0];
                    int spanLength = keySpans[spanIndex][1];
                    if (start >= spanStart && start < spanStart + spanLength) {
                        break;
                    }
                    spanIndex++;
                }
                // The span's length becomes count, and each later row i takes the values of row
                // i+shift. For example, growing a span from 1 to 3 gives a shift of 2, so the next
                // two rows are replaced by the ones after them; rows that would read past the end
                // become -1, -1.
                int shift = count - keySpans[spanIndex][1];
                if (shift != 0) {
                    keySpans[spanIndex][1] = count;
                    for (int i = spanIndex + 1; i < keySpans.length; i++) {
                        int movedLength = -1;
                        int movedStart = -1;
                        if (i + shift < keySpans.length) {
                            movedStart = keySpans[i + shift][0];
                            movedLength = keySpans[i + shift][1];
                        }
                        keySpans[i][0] = movedStart;
                        keySpans[i][1] = movedLength;
                    }
                }
                return;
            }
        }
    }


    /**
     * Certain pairs of bfMode and choice use fixed option lists. Otherwise getEntryValues fills
     * stepKeys with the keys of the move in element 4 of the current scene entry, and that entry
     * also selects the text passed to textFor. With fixed options, entry stays 0.
     */
    private static void prepareOptions(int choice) {
        // The count starts at 0 so that only a matching fixed case or getEntryValues can set it.
        stepKeyCount = 0;
        switch (bfMode) {
            case 0:
                switch (choice) {
                    case 0:
                        stepKeys[0] = 14;
                        stepKeys[1] = 12;
                        stepKeyCount = 2;
                        break;
                    case 1:
                        stepKeys[0] = 10;
                        stepKeys[1] = 16;
                        stepKeyCount = 2;
                        break;
                    case 2:
                        stepKeys[0] = 9;
                        stepKeyCount = 1;
                        break;
                    case 7:
                        stepKeys[0] = 19;
                        stepKeys[1] = 13;
                        stepKeyCount = 2;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (choice) {
                    case 6:
                        stepKeys[0] = 13;
                        stepKeys[1] = 11;
                        stepKeyCount = 2;
                        break;
                    case 7:
                        stepKeys[0] = 11;
                        stepKeys[1] = 13;
                        stepKeyCount = 2;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        int entry = 0;
        // A step without keys of its own shows the keys of the move it waits for
        if (stepKeyCount <= 0) {
            entry = lessonSteps[bfMode][currentStage][4];
            stepKeyCount = getEntryValues(actorIndex, entry, stepKeys);
        }
        int i = 0;
        replaceText(lessonSteps[bfMode][currentStage][2], 398, 214, textFor(actorIndex, entry));
        for (; i < stepKeyCount; i++) {
            // Each raw option is turned back into its action and then into that action's key
            // code, in place.
            stepKeys[i] = toKeyCode(fromKeyCode(stepKeys[i]));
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
        int limit = sumUpTo(getSlotLevel(slot)) / 3 + 3;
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


    /** Saves the three records: progress, profile and settings */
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
                out.writeBoolean(isSlotUnlocked(slot));
                out.writeInt(getSlotMode(slot));
                out.writeInt(getSlotCounter(slot));
                out.writeInt(getSlotProgress(slot));
                out.writeInt(getSlotStage(slot));
                out.writeInt(getSlotLevel(slot));
                out.writeInt(getPoints(slot));
                out.writeInt(slotData[slot * 8 + 7]);
            }
        } catch (IOException e) {
            // A write failure is only printed; whatever reached the stream is still stored.
            e.printStackTrace();
        }
        deleteAllRecords(progressStore);
        try {
            progressStore.addRecord(stream.toByteArray(), 0, stream.size());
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
        deleteAllRecords(profileStore);
        try {
            profileStore.addRecord(profileStream.toByteArray(), 0, profileStream.size());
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
            // The options record is nine booleans and one byte, 10 bytes in all. languageChoice is
            // cut to a byte; its default of -1 survives, because readByte is signed.
            optionsOut.writeByte(languageChoice);
        } catch (IOException e) {
            e.printStackTrace();
        }
        deleteAllRecords(optionsStore);
        try {
            optionsStore.addRecord(optionsStream.toByteArray(), 0, optionsStream.size());
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        closeStores();
    }


    /** Sets the defaults first, then reads the saved records */
    public static boolean loadGame() {
        // Defaults are set first, so a missing or unreadable record leaves these values in place.
        // Slots 0 and 1 start unlocked and the rest locked.
        StringBuffer buffer = bufferFor(375);
        buffer.delete(0, buffer.length());
        StringBuffer buffer2 = bufferFor(376);
        buffer2.delete(0, buffer2.length());
        setText(380, "");
        profileCounter = 0;
        firstLaunch = true;
        resetProgress();
        for (int slot = 0; slot < 5; slot++) {
            setUnlocked(slot, false);
        }
        setUnlocked(0, true);
        setUnlocked(1, true);
        soundOn = true;
        setupDone = false;
        vibrateOn = true;
        musicOn = true;
        hintsOn = true;
        effectsOn = true;
        confirmOn = true;
        languageChoice = -1;
        autoPlay = false;
        // If the stores cannot be opened, only the defaults and the debug text apply.
        if (openStores()) {
            try {
                RecordEnumeration enumeration = progressStore.enumerateRecords(null, null, false);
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
                RecordEnumeration enumeration = profileStore.enumerateRecords(null, null, false);
                byte[] record = enumeration.nextRecord();
                ByteArrayInputStream stream = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(stream);
                StringBuffer first = bufferFor(375);
                first.delete(0, first.length());
                first.append(in.readUTF());
                StringBuffer second = bufferFor(376);
                second.delete(0, second.length());
                second.append(in.readUTF());
                StringBuffer third = bufferFor(380);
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
                    languageChoice = in.readByte();
                }
                enumeration.destroy();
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


    /** Loads one sound into a free player slot and returns the slot */
    public Integer loadPlayer(InputStream fs, int dataLength) throws javax.microedition.media.MediaException {
        try {
            DataInputStream dis = new DataInputStream(fs);
            byte id = dis.readByte();
            
            // Finds a free slot
            int freePos = -1;
            for (freePos = 0; freePos < glyphIndices.length; freePos ++) {
                if (glyphIndices[freePos] == -1) {
                    break;
                }
            }
            
            // Grows the player arrays
            if (freePos >= glyphIndices.length) {
                Player grownPlayers[] = new Player[glyphIndices.length + 5];
                int[] grownIds = new int[glyphIndices.length + 5];
                int[] grownDurations = new int[glyphIndices.length + 5];
                
                // Initialises the new array
                for (int i = glyphIndices.length; i < grownIds.length; i ++) {
                    grownIds[i] = -1;
                }
                
                // Copies the old data
                for (int i = 0; i < glyphIndices.length; i ++) {
                    grownPlayers[i] = this.players[i];
                    grownIds[i] = this.glyphIndices[i];
                    grownDurations[i] = this.frameDurations[i];
                }
                
                // Updates the array references
                this.players = grownPlayers;
                this.glyphIndices = grownIds;
                frameDurations = grownDurations;
            }
            
            // Reads the player's data
            this.glyphIndices[freePos] = id;
            this.frameDurations[freePos] = dis.readInt();
            // The id byte, the int and the flag byte make 6 bytes, so dataLength is then the count
            // of raw bytes still to read.
            dataLength -= 6;
            
            InputStream is;
            if (dis.readBoolean()) {
                // Loads from a resource
                dis.readShort();
                is = getClass().getResourceAsStream(dis.readUTF());
            } else {
                // Loads from the data
                byte[] soundBytes = new byte[dataLength];
                dis.readFully(soundBytes, 0, dataLength);
                is = new ByteArrayInputStream(soundBytes);
            }
            
            // Creates the player
            this.players[freePos] = Manager.createPlayer(is, mimeTypes[id]);
            this.players[freePos].realize();
            // The code waits for each state before the next step.
            waitForState(this.players[freePos], Player.REALIZED);
            this.players[freePos].prefetch();
            waitForState(this.players[freePos], Player.PREFETCHED);
            return new Integer(freePos);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /*
     * Loads game data from record-store streams into static tables, and runs the per-tick logic of a
     * two-unit round that reads those tables. The constructor parses a resource header of segments,
     * per-entry offsets and character ranges, then parses the trailing data block as a second
     * instance. The static loaders fill shared arrays: frame blocks, the string table, dialog
     * branches, and rating and channel records. updateGameState steps gameMode through its phases,
     * calling resetUnit for both units when a round ends. receiveAction and applyTransition move a
     * unit between action states using actionTables, actionRules and cellData.
     */
    /**
     * Per stance, its move rules {kind, value, next, mode, arg} after the stance's own number and
     * a free column, ended by -1. Stance 0 takes key sequences (matchSequence); while a move runs
     * (stances 1 to 12), fire, 3 and 1 (inputs 13, 11 and 9) go on to the move's combo move
     * (mode 1, cellData bytes 10 to 12).
     */
    private static final int[][] actionTables = {{0, 0, -1}, {1, 0, 2, 13, 0, 1, 0, 2, 11, 0, 1, 0, 2, 9, 0, 1, 0, -1},
            {2, 0, 2, 13, 0, 1, 0, 2, 11, 0, 1, 0, 2, 9, 0, 1, 0, -1},
            {3, 0, 2, 13, 0, 1, 0, 2, 11, 0, 1, 0, 2, 9, 0, 1, 0, -1},
            {4, 0, 2, 13, 0, 1, 0, 2, 11, 0, 1, 0, 2, 9, 0, 1, 0, -1},
            {5, 0, 2, 13, 0, 1, 0, 2, 11, 0, 1, 0, 2, 9, 0, 1, 0, -1},
            {6, 0, 2, 13, 0, 1, 0, 2, 11, 0, 1, 0, 2, 9, 0, 1, 0, -1},
            {7, 0, 2, 13, 0, 1, 0, 2, 11, 0, 1, 0, 2, 9, 0, 1, 0, -1},
            {8, 0, 2, 13, 0, 1, 0, 2, 11, 0, 1, 0, 2, 9, 0, 1, 0, -1},
            {9, 0, 2, 13, 0, 1, 0, 2, 11, 0, 1, 0, 2, 9, 0, 1, 0, -1},
            {10, 0, 2, 13, 0, 1, 0, 2, 11, 0, 1, 0, 2, 9, 0, 1, 0, -1},
            {11, 0, 2, 13, 0, 1, 0, 2, 11, 0, 1, 0, 2, 9, 0, 1, 0, -1},
            {12, 0, 2, 13, 0, 1, 0, 2, 11, 0, 1, 0, 2, 9, 0, 1, 0, -1}};
    private static int currentLevel;
    private static int[][] intGrid;
 // number of lines held in lineSpans
    private static short[] branchStarts;
    private static short[][] blockOffsets;
    private static int[][] entityStates;
	/**
	 * One row per actionIndex, with 13 bytes per move id (10 moves): offset 0 is the hit kind, 1
	 * the hit threshold, 2 the movement distance, 3 the power, 4 the reaction, 5 the move's first
	 * key, 6 -1 for a one-key move, and 10 and 11 its combo moves.
	 */
    private static byte[][] cellData;
    private static byte[] dialogTree;
    /**
     * frameTable[fighter][frame] gives the animation handed to startFighterAnim.
     */
    public static int[][] frameTable;
    public static boolean[] disabled;
    private static int lastInput;
    /**
     * Holds up to three buffered inputs per slot, counted by inputCount; matchSequence never
     * stores a fourth.
     */
    private static int[][] inputBuffer;
    private static boolean event14Seen;
    private static int[] baseMove;
    private static int[][] historyTimes;
    private static int lastRow;
    private static int[] levels;
    private static int nextScreen = -1;
    private static boolean event11Seen;
    private static int[] ratingHalf;
	/**
	 * Read for the opponent when deciding whether it is attacking; states 0 and 7 count as not
	 * attacking.
	 */
    private static int[] actionState;
    private static int[] ratingMid;
    private static boolean canMoveTo;
    private static int[] xPositions;
    private static int selectedIndex2;
    private static int[] levelCodes;
    private static boolean adFlag;
    private static boolean fireHeld;
    private static int[] aiValues;
    private static int[] actionInput;
    private static int[] comboCounts;
    private static int alignMode;
    private static int gameMode;
    private static int stateStartTime;
    private static int roundElapsed;
    private static int stepPictureStart = -1;
    private static int beIndex;
    private static int roundLevel;
    private static int chosenSlot;
    private static int holdStart;
    private static int blIndex;
    private static int bonusRemaining;
    public static int[] kinds;
    private static int[] hitPoints;
    private static int[] lastScores;
    private static int[] scores;
    private static int[] hitCounts;
    private static int[] itemCounts;
    private static int[] cachedFlags;
    private static int[] followUpStates;
    private static int roundBoost;
    private static int[] attackMask;
    private static int[] loadedBodyWidth;
    private static int[] loadedBodyHeight;
    private static int[] attackDelays;
    private static int roundEndBonus;
    private static int idleTimer;
    private static int roundSlot;
    private static int roundStart;
    private static int moveDelta;
    private static int roundNumber;
    private static int initialDepth = 2;
    private static int targetLevel;
    private static int fjIndex;
    public static int initialState;
    public static String[] stringTable;
    public static byte[][] actionRules;
    /**
     * Shared animation data: a set's records sit at the set's base offset plus a relative offset,
     * and bytes that stand for 0-255 values are read as signed and corrected.
     */
    public static byte[] dataBytes;
    public static int screenHeight;
    public static int currentActionState[];
    public static int mapIndex;
    public static int bonusPerTick;
    public static int dbSize;
    public static int alignProgress;
	/**
	 * Sorted, non-overlapping character ranges that glyphIndex searches; entry i covers
	 * rangeStarts[i] up to rangeStarts[i] + rangeLengths[i] - 1.
	 */
    private char[] rangeStarts;
    /**
     * Frame count taken from the first palette byte, or 1 without a palette; update reuses it as a
     * remaining-repeat counter.
     */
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
			int[] segWidths = new int[segCount];
			int[] segEntryCounts = new int[segCount];
			for (int s = 0; s < segCount; s++) {
				segWidths[s] = stream.read();
				segEntryCounts[s] = stream.read();
			}
			// Counts are 16-bit little-endian with the low byte first, so bytes 0x2C, 0x01 give
			// 300 entries.
			int entryCount = stream.read() | stream.read() << 8;
			deltaX = new byte[entryCount];
			frameNums = new byte[entryCount];
			cellFlags = new byte[entryCount];
			deltaY = new short[entryCount];
			frameTimes = new short[entryCount];
			int maxWidth = segWidths[0];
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
				if (rowCount >= segEntryCounts[segIndex]) {
					rowCount = 0;
					rowOffset = 0;
					segIndex++;
					segOffset += curWidth;
					if (segIndex < segCount) {
						curWidth = segWidths[segIndex];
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
				loadedBodyWidth[index] = frameW;
				loadedBodyHeight[index] = frameH;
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
		int remaining = segmentLength(12);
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
					int hiPos = pos + 1;
					if (lo < 0) {
						lo = 256 + lo;
					}
					pos = hiPos + 1;
					int hi = chunk[hiPos];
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
				channelTable[t][2] = raw[end + 1];
				pos = end + 2;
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
	private static void startStageRun(boolean animate) {
		int count = 0;
		int fighter = fjIndex;
		int baseLevel = levelOf(fighter);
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
		targetLevel = clampIndex(baseLevel + randomBetween(0, 2));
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
		saveGame();
	}


	/**
	 * Uses the same pick-the-n-th-slot walk as startStageRun, but over present slots. roundBoost
	 * rises every round, so each later round asks clampIndex for a higher index.
	 */
	private static void beginRound() {
		int slot = 0;
		roundLevel = clampIndex(levelOf(betFighter) + roundBoost);
		int present = 0;
		for (; slot < 5; slot++) {
			if (isSlotUnlocked(slot)) {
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
			if (isSlotUnlocked(found)) {
				if (pick == seen) {
					break;
				}
				seen++;
			}
			found++;
		}
		roundSlot = found;
		distributePoints(betFighter, roundSlot, roundLevel);
		roundBoost++;
		// Unit 1 gets a tenth of its weight plus bonusRemaining, capped at its full weight; weight
		// 200 and bonus 5 give min(25, 200) = 25.
		if (bonusRemaining >= 0) {
			int points = fullScore(1);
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
			roundEndBonus = 0;
			if (moveDelta == 1) {
				roundEndBonus += ((60000 - (currentTime() - roundStart)) / 1000 * 7) + (scores[1] * 3);
				int diff = lastScores[0] - lastScores[1];
				if (diff > 0) {
					roundEndBonus += diff * fullScore(0);
				}
			}
			int side = 0;
			bonusTotal += roundEndBonus;
			moveCount += dbSize;
			for (; side < 2; side++) {
				timerValues[side] = remainingTime(side);
				rebaseTimer(side);
			}
		}
		resetAnimation(unit);
		// Units whose action type is 7 keep their current item and are not restarted.
		if (actionType[unit] != 7) {
			restartItem(unit, 11, attackDelays[unit]);
		} else {
			// Held once it has run, as startFighterAnim holds the end poses of disabled units.
			categories[unit] = 0;
		}
	}


	public static void updateTimers() {
		// stepPictureStart holds a start time, with -1 meaning off. After 2 s the avatar is
		// cleared, unless a round is active; then the timer is moved to now - 1900, so it is
		// checked again 100 ms later.
		if (stepPictureStart >= 0) {
			int now = currentTime();
			if (now - stepPictureStart > 2000) {
				if (currentState() != GameState.ROUND_ACTIVE) {
					stepPictureStart = -1;
					clearAvatar();
				} else {
					stepPictureStart = now - 1900;
				}
			}
		}
		updateScroll();
		updateFighter(1);
		updateFighter(0);
		TurnController.updateTurns();
		int now = currentTime();
		// idleTimer also uses -1 for off. One second after it starts, unit 0 is given its full
		// weight. It restarts whenever unit 0's score is below that weight.
		if (idleTimer >= 0 && now - idleTimer >= 1000) {
			awardPoints(0, fullScore(0));
			idleTimer = -1;
		}
		if (idleTimer < 0 && scores[0] < fullScore(0)) {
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
			int releasing;
			if (gameMode == 3) {
				releasing = 1;
			} else {
				releasing = 0;
			}
			// In gameMode 3 the latch is released. A mover whose item count exceeds initialDepth /
			// 2 (more than 1 at the default of 2) ends the session unless a round is active, its
			// rounds won kept for the result page, and returns in both cases. Otherwise play
			// advances by one tick.
			if (releasing != 0) {
				fireHeld = false;
				int mover = moveDelta;
				if (itemCounts[mover] > initialDepth / 2) {
					if (currentState() != GameState.ROUND_ACTIVE) {
						displayCount = itemCounts[mover];
						nextScreen = -2;
						adFlag = false;
					}
					return;
				}
				roundNumber++;
				startNextRound();
			}
			switch (gameMode) {
				case 0: {
					int elapsed = currentTime() - stateStartTime;
					// alignMode 0 waits until elapsed × 80 reaches 184320, which is 2304 ms,
					// keeping the progress in alignProgress and returning early. Mode 1 then
					// waits 1 s before beginPhase(0), and mode 2 waits for unit 0's action type to
					// reach 0.
					switch (alignMode) {
						case 0:
							if ((alignProgress = elapsed * 80) >= 184320) {
								alignMode = 1;
								stateStartTime = currentTime();
								playCue(1);
							} else {
								return;
							}
							break;
						case 1:
							if (elapsed > 1000) {
								alignMode = 2;
								stateStartTime = currentTime();
								playCue(0);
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
					if (doneFlags[1] && doneFlags[0]) {
						if (holdStart == -1) {
							holdStart = currentTime();
						}
						if (currentTime() - holdStart > 2000) {
							confirmHold();
						}
					}
					break;
				case 2: {
					// The round ends when either score reaches zero, or when 60 s pass in any
					// state other than UNTIMED. Elapsed time is capped at 60000 for later scoring.
					roundElapsed = currentTime() - roundStart;
					boolean timeUp;
					if (currentState() != GameState.UNTIMED) {
						if (roundElapsed >= 60000) {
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
					roundElapsed = Math.min(roundElapsed, 60000);
					// Scores are compared relative to each unit's weight, and ties go to unit 0.
					// Scores 30 and 20 with weights 100 and 50 give 20 × 100 = 2000 > 30 × 50 =
					// 1500, so unit 1 wins.
					if (scores[1] * fullScore(0) > scores[0] * fullScore(1)) {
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
					int tMode = table[idx + 3];
					int tArg = table[idx + 4];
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
						applyTransition(unit, kind, value, tNext, tMode, tArg);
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
				// The combo's first move is its first hit, as a completed key sequence's is.
				setHitCount(unit, 1);
				return true;
			}
		} else {
			throw new ArrayIndexOutOfBoundsException((new StringBuffer("ActionStateProcessor.receive: wrong action table configuration; actionState = ")).append(actionState[unit]).toString());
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
						changeState(unit, followUpStates[unit]);
					}
					break;
				case 0: {
					// Each state owns 13 bytes in cellData; bytes 8 and 9 give the follow-up state
					// for inputs 13 and 11, with -1 meaning none.
					byte codeOn13 = cellData[actionIndex[unit]][(state * 13) + 8];
					byte codeOn11 = cellData[actionIndex[unit]][(state * 13) + 9];
					if (value == 13 && codeOn13 != -1) {
						followUpStates[unit] = codeOn13;
						handled = 1;
					}
					if (value == 11 && codeOn11 != -1) {
						followUpStates[unit] = codeOn11;
						handled = 1;
					}
					if (handled != 0) {
						inputBuffer[unit][1] = value;
						broadcastMatch(unit, inputBuffer[unit], 2);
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

    /*
     * Keeps two slots of per-slot state in parallel static arrays, indexed by slot 0 or 1, and uses it
     * to match timed key sequences against byte command tables, to draw a slot's layers with a fading
     * three-entry trail, and to draw menu widgets: item cards, value gauges, arrowed titles and a
     * self-scrolling key bar. Instances own a byte image buffer, deltaX, that can be recoloured
     * through palette tables or flipped in place. After each such edit the embedded Adler-32 and
     * CRC-32 checksums are rewritten, so the buffer stays consistent.
     */
    private static final int[] itemNameIds = {215, 216, 217, 218, 219};
    private static int[] currentIds;
    private static int[] currentKinds;
    public static int[] slotStates;
    private static int[][] slotGrid;
    private static boolean rightHighlighted;
    private static boolean[] historyVisible;
    private static boolean[] overrideFlags;
    private static boolean stageFiveCounted;
    /**
     * historyIds, historyTimes, historyX, historyY and historyKinds form a ring of three per slot;
     * historyStart only grows and is read modulo 3.
     */
    private static int[][] historyIds;
    private static int[] posY;
	/**
	 * Per-player ring buffers of the last three events, filled by recordHistory and reset by
	 * startTimer.
	 */
    private static int[][] historyY;
    private static int[][] historyKinds;
    private static int[][] historyX;
    /**
     * Holds the time of the first input of the slot's current partial sequence, used for the 1000
     * ms timeout.
     */
    private static int[] sequenceStart;
    private static boolean leftHighlighted;
    private static int[] inputCount;
    private static int[] pivotX;
    private static boolean showAll;
    private static int mode;
    private static int[] pivotY;
    private static boolean restricted;
    private static int stage;
    private static int[] pendingTextIds;
    private static int step;
    private static int[] historyCount;
    private static int lastFrameTime;
    private static int pendingCount;
    private static int[] historyStart;
    private static int[] orderTable;
    private static int[] bodyWidth;
    private static int[] bodyHeight;
    private static int[] posX;
    private static int messageSlot;
    private static int index;
    public static int total;
    public static int barFrameWidth;
    public static int barFrameWidthSelected;
    public static int scrollLimit;
    public static int labelWidth;
    private int paletteSize;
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
        if (inputCount[slot] > 0 && now - sequenceStart[slot] > 1000) {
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
                                sequenceStart[slot] = now;
                            }
                            inputBuffer[slot][inputCount[slot]] = value;
                            inputCount[slot] = inputCount[slot] + 1;
                            // The count check comes first, so with three inputs the byte after the
                            // sequence area is never read.
                            if (inputCount[slot] == 3
                                    || cellData[actionIndex[slot]][13 * i + 5 + inputCount[slot]] == -1) {
                                broadcastMatch(slot, inputBuffer[slot], inputCount[slot]);
                                inputCount[slot] = 0;
                                consumeEntry(slot, i);
                                setHitCount(slot, 1);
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
        int pivotOffsetX = pivotX[slot];
        int pivotOffsetY = pivotY[slot];
        int cameraX = SceneRenderer.centerX;
        int cameraY = SceneRenderer.centerY;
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
                        int action = findAnchor(slot, 1);
                        if (action != 0) {
                            // The action's frame offset is negated horizontally for mirrored
                            // slots, so the sprite follows the flipped body.
                            dx = anchorX(slot, action);
                            dy = anchorY(slot, action);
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
                        // A slot with its own override flag set draws through SpriteTable instead
                        // of the sprite.
                        SpriteTable.paintOwnedSprites(3 + slot, graphics, screenX + x + dx, screenY + y + dy, 3);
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
                SpriteTable.paintSprite(0 + slot, graphics, screenX + x, screenY + y, 3);
                SpriteTable.paintOwnedSprites(1 + slot, graphics, screenX + x, screenY + y, 3);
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
            byte height = cellFlags[1];
            if (cached) {
                int paletteStart = 2 + now * height * 3;
                int str = (cellFlags[cellFlags.length - 1] - height) * 3 + this.cellX;
                for (int i = 0; i < height; i++) {
                    deltaX[str] = cellFlags[paletteStart];
                    deltaX[str + 1] = cellFlags[paletteStart + 1];
                    deltaX[str + 2] = cellFlags[paletteStart + 2];
                    str += 3;
                    paletteStart += 3;
                }
                // The CRC covers the 4 bytes before the palette plus all palette bytes and is
                // written right after them.
                writeIntBigEndian(crc32(deltaX, this.cellX - 4, paletteSize * 3 + 4), this.cellX + paletteSize * 3);
                return;
            }
            int paletteStart = 2 + orig * height * 3;
            // Byte distance between the two palettes; e.g. height 4, orig 1, now 3 gives (3-1)*4*3
            // = 24.
            int paletteGap = (now - orig) * height * 3;
            int ptr = this.cellX;
            for (int i = 0; i < paletteSize; i++) {
                byte red = deltaX[ptr];
                byte green = deltaX[ptr + 1];
                byte blue = deltaX[ptr + 2];
                int entry = paletteStart;
                int j = height;
                while (j > 0) {
                    if (cellFlags[entry] == red && cellFlags[entry + 1] == green && cellFlags[entry + 2] == blue) {
                        deltaX[ptr] = cellFlags[entry + paletteGap];
                        deltaX[ptr + 1] = cellFlags[entry + paletteGap + 1];
                        deltaX[ptr + 2] = cellFlags[entry + paletteGap + 2];
                        break;
                    }
                    j--;
                    entry += 3;
                }
                ptr += 3;
            }
            writeIntBigEndian(crc32(deltaX, this.cellX - 4, ptr - this.cellX + 4), this.cellX + paletteSize * 3);
        }
    }


    /**
     * Flips the scanline block in place: flip 1 mirrors each row, flip 2 swaps rows top to bottom,
     * flip 3 reverses all pixels, and flip 0 does nothing. Every row starts with a filter byte that
     * never moves. Afterwards the Adler-32 and CRC are recomputed.
     */
    private void flipImage(int flip) {
        if (flip != 0 && this.deltaX != null) {
            int str = imageStart + 7;
            if (flip != 3) {
                if (flip != 2) {
                    if (flip == 1) {
                        int rows = this.height;
                        int row = str;
                        for (; rows > 0; rows--) {
                            // Skip the filter byte at the start of each scanline.
                            int j = row + 1;
                            int k = row + this.sheetWidth;
                            int pairs = this.sheetWidth >> 1;
                            while (pairs > 0) {
                                pairs--;
                                byte temp = this.deltaX[j];
                                this.deltaX[j] = this.deltaX[k];
                                j++;
                                this.deltaX[k] = temp;
                                k--;
                            }
                            row += this.sheetWidth + 1;
                        }
                    }
                } else {
                    int j = str + 1;
                    // k starts at the last row's first pixel; e.g. sheetWidth 4 and height 3 give
                    // str + 5*2 + 1 = str + 11.
                    int k = str + (this.sheetWidth + 1) * (this.height - 1) + 1;
                    int pairs = this.height >> 1;
                    while (pairs > 0) {
                        for (int cols = this.sheetWidth; cols > 0; cols--) {
                            byte temp = this.deltaX[j];
                            this.deltaX[j] = this.deltaX[k];
                            j++;
                            this.deltaX[k] = temp;
                            k++;
                        }
                        pairs--;
                        j++;
                        // After a row, j skips the next filter byte and k moves back from one past
                        // its row's end to the previous row's first pixel: 2*sheetWidth+1 bytes,
                        // e.g. 9 for sheetWidth 4.
                        k -= (this.sheetWidth << 1) + 1;
                    }
                }
            } else {
                int j = str + 1;
                int size = this.sheetWidth * this.height;
                int pairs = size >> 1;
                // k starts at the last pixel of the last row; e.g. 4 by 3 gives str + 12 + 3 - 1 =
                // str + 14.
                int k = str + size + this.height - 1;
                int cols = this.sheetWidth;
                while (pairs > 0) {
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
                        cols = this.sheetWidth;
                    }
                }
            }
            // Pixel bytes plus one filter byte per row; e.g. 4 by 3 gives 15.
            int size = this.sheetWidth * this.height + this.height;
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
            int n = end + writeIntBigEndian(s2 * 65536 + s1, end);
            // The CRC starts 4 bytes before imageStart and spans those 4, the 7 header bytes, the
            // scanlines and the 4 Adler bytes, hence size + 11 + 4.
            writeIntBigEndian(crc32(this.deltaX, imageStart - 4, size + 11 + 4), n);
        }
    }


    /**
     * Draws one menu card centred on x. An unavailable item is hidden, shown as -1, unless the
     * menu is restricted and the card unselected, or showAll is set. A shown item gets its centred
     * name and a caption; a hidden one gets a wrapped message centred on the card. A negative item
     * draws only text 146.
     */
    private static void drawItemCard(Graphics graphics, int item, int x, int y, boolean selected, int captionId, boolean shownLocked) {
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
        drawMenuEntry(graphics, shown, selected, x, y + 27, shownLocked);
        if (item >= 0) {
            if (shown >= 0) {
                int textY = y + 35;
                String name = getText(itemNameIds[item]);
                int font = fontIds[0];
                drawString(font, name, x - getStringWidth(font, name) / 2, textY);
                String caption;
                if (restricted && !selected) {
                    // Restricted unselected cards format text 383 with the value 15 before reading
                    // it.
                    replaceTextInt(68, 383, 69, 15);
                    caption = getText(383);
                } else {
                    caption = getText(captionId);
                }
                int captionFont = fontIds[1];
                drawString(captionFont, caption, x - getStringWidth(captionFont, caption) / 2, textY + fontHeight(font) + 1);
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
                replaceTextInt(138, 395, 139, value + 1);
                assignName(messageSlot, 395);
                measureWrappedText(messageSlot, 70);
                drawWrappedText(messageSlot, x - getItemWidth(messageSlot) / 2, y - getTextHeight(messageSlot) / 2);
                return;
            }
            return;
        }
        int font = fontIds[0];
        int textX = x - getStringWidth(font, getText(146)) / 2;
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
            font = fontIds[1];
            frameWidth = barFrameWidth;
            frameHeight = 11;
        } else {
            frameHeight = 13;
            font = fontIds[0];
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
        drawFrameTiled(graphics, 655371, 0, barX + 1, barY + 1, targetLength, -1, 0, 0, -1, -1);
        drawFrameTiled(graphics, 655370, 0, barX + 1, barY + 1, currentLength, -1, 0, 0, -1, -1);
        if (selected) {
            int leftSprite;
            int leftX;
            int leftY;
            if (!leftHighlighted) {
                leftSprite = 1376269;
                leftX = barX - imageWidth(1376269) - 3;
                leftY = barY + 9 / 2 - imageHeight(1376269) / 2;
            } else {
                leftSprite = 1376270;
                leftX = barX - imageWidth(1376270) - 3;
                leftY = barY + 9 / 2 - imageHeight(1376270) / 2;
            }
            int rightX;
            int rightSprite;
            int rightY;
            if (!rightHighlighted) {
                rightX = barX + width + 3;
                rightSprite = 1376271;
                rightY = barY + 9 / 2 - imageHeight(1376271) / 2;
            } else {
                rightX = barX + width + 3;
                rightSprite = 1376272;
                rightY = barY + 9 / 2 - imageHeight(1376272) / 2;
            }
            drawSprite(graphics, leftSprite, leftX, leftY, 0);
            drawSprite(graphics, rightSprite, rightX, rightY, 0);
        }
        // replaceTextInt must run before getText(valueTextId), which is right-aligned to
        // labelWidth.
        replaceTextInt(keyId, valueTextId, valueKeyId, target);
        drawString(font, getText(labelId), x, y);
        int valueX = x + labelWidth - getStringWidth(font, getText(valueTextId));
        drawString(font, getText(valueTextId), valueX, y);
    }


    /**
     * Centres the text horizontally and, when selected, draws arrow sprites 6 pixels from each
     * side, vertically centred on the text.
     */
    private static void drawCenteredTitle(Graphics graphics, int y, int textId, boolean selected) {
        int font;
        if (!selected) {
            font = fontIds[1];
        } else {
            font = fontIds[0];
        }
        int textW = getStringWidth(font, getText(textId));
        int textH = fontHeight(font);
        int textX = screenWidth() / 2 - textW / 2;
        drawString(font, getText(textId), textX, y);
        if (selected) {
            int arrowX = textX - 6 - imageWidth(655367);
            int arrowY = y + textH / 2 - imageHeight(655367) / 2;
            drawSprite(graphics, 655367, arrowX, arrowY, 0);
            drawSprite(graphics, 655368, textX + textW + 6, arrowY, 0);
        }
    }


    /**
     * Draws the pending entries as a row at the top, then the key groups along the bottom,
     * scrolled by scrollOffset. It also derives the next scrollSpeed from how far the content
     * overshoots. Call it once per frame, since elapsed time is measured from the previous call.
     */
    public static void drawKeyBar(int id, int x, int y) {
        Graphics graphics = GameCanvas.getInstance().getGraphics();
        if (pendingCount > 0) {
            int font = fontIds[0];
            drawString(font, getText(398), 4, 36);
            int rowY = 36 + (fontHeight(font) + 1);
            int cellWidth = imageWidth(917504);
            int cellHeight = imageHeight(917504);
            int textHeight = fontHeight(font);
            int left = 4;
            for (int i = 0; i < pendingCount; i++) {
                drawSprite(graphics, 917504, left, rowY, 0);
                int textW = getStringWidth(font, getText(pendingTextIds[i]));
                drawString(font, getText(pendingTextIds[i]), left + cellWidth / 2 - textW / 2, rowY + cellHeight / 2 - textHeight / 2);
                left = left + cellWidth + lessonSteps[bfMode][currentStage][3];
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
        int font = fontIds[0];
        int cellWidth = imageWidth(917504);
        int cellHeight = imageHeight(917504);
        int textHeight = fontHeight(font);
        int end = start;
        int barY = screenHeight - 4 - cellHeight;
        // Measure the total width of all key groups.
        for (int group = 0; group < keySpans.length; group++) {
            int groupStart = keySpans[group][0];
            int length = keySpans[group][1];
            if (groupStart < 0 || length <= 0) {
                break;
            }
            for (int k = groupStart; k < groupStart + length; k++) {
                end += cellWidth;
                getStringWidth(font, getText(textIdFor(fromKeyCode(moveHistory[k]))));
            }
            end += 7;
        }
        // Content running past scrollLimit pulls the offset back by the overflow.
        if (end > scrollLimit) {
            scrollOffset -= end - scrollLimit;
        }
        int drawX = 4 + scrollOffset;
        int group = 0;
        while (group < keySpans.length) {
            int groupStart = keySpans[group][0];
            int length = keySpans[group][1];
            if (groupStart < 0 || length <= 0) {
                break;
            }
            for (int k = groupStart; k < groupStart + length; k++) {
                int labelId = textIdFor(fromKeyCode(moveHistory[k]));
                int textW = getStringWidth(font, getText(labelId));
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

    /*
     * Paints every kind of screen item through one switch on the item's type. Simple kinds draw from
     * the item's own properties, and containers call drawItem again for their children under a clip.
     * Whole screens, such as the loading page, stage select, slot carousel, item stats panel and intro
     * sequence, are drawn inline from the class's static fields. Those fields are shared by all cases,
     * and several cases also move them forward while drawing: the loading cell, the intro frame and
     * step, and the sliding image's offset. Timing therefore depends on currentTime together with how
     * often paint runs, and the intro ends by writing nextState.
     */
    private static final int[] itemNameTextIds = {215, 216, 217, 218, 219};
    private static final int[] introDurations = {1000, 1000, 3000, 1000, 3000, 1000};
    private static final int[] introPauses = {500, 500, 500, 500, 500, 500};
    private static final int[] introFrameCounts = {20, 20, 60, 20, 60, 20};
    private static final int[] slotImageIds = {2, 3, 4, 5, 6};
    /**
     * Rows matched by position: the row at index c belongs to the image id at slotImageIds[c], and
     * the stage select case scans only the first five pairs.
     */
    private static byte[][] slotImageData;
    /**
     * Wall-clock mark used by the intro in two ways: during steps 2 and 4 it records frame 0 so
     * sprite launches can wait a fixed number of milliseconds, and once a step's frames run out it
     * records the start of that step's pause.
     */
    private static long stepStartTime;
    /**
     * Intro frame clock with three states: 0 means the step has not started and is set to now on
     * the next paint, a positive value is the step's start time from which introFrame is computed,
     * and -1 means the frames are done and only the pause is running.
     */
    private static long frameClockStart;
    private static short[] shortValues;
    private static boolean singlePreview;
    private static int stateIndex;
    /**
     * Written with GameState.AFTER_INTRO once the last intro step's pause has passed; drawItem
     * never reads it.
     */
    private static int nextState;
    private static int scrollMax;
    private static boolean fullRepaint;
    public static int[] columnValues;
    private static int itemLevel;
    private static int[] extraTable;
    private static int[] statValues;
    /**
     * Focused control on the type 34 panel: values 0 to 2 highlight the three stat rows, 3 and 4
     * the two checkboxes.
     */
    private static int focusedRow;
    /**
     * Switches the type 32 screen from the slot carousel to a single centered text line.
     */
    private static boolean infoMode;
    private static int keyCount;
    private static int entryCount;
    private static boolean confirmPending;
    private static int[] statMaxValues;
    private static int rowCount;
    /**
     * Per-mille share of the content that fits in view for type 25. At 1000 or more no scroll bar
     * is drawn; below that the thumb length is scrollTrackHeight times this over 1000.
     */
    private static int scrollVisibleRatio;
    private static int pageCount;
    private static int statPoints;
    private static int selectedItem;
    private static int infoNumber;
    /**
     * Press timestamp for type 32; -1 means no press, and it returns to -1 once 200 ms have
     * passed.
     */
    private static int pressTime;
    private static int scrollBarTop;
    private static int scrollBarLeft;
    private static int infoTextId;
    private static int gaugeMin;
    /**
     * Scroll offset against the gaugeMin..gaugeMax range; it is negated before scaling, so offsets
     * from 0 down to -(gaugeMax - gaugeMin) move the thumb from top to bottom.
     */
    private static int gaugeScroll;
    private static int secondSpriteFrame;
    /**
     * introFrame at which the first rising sprite of step 2 or 4 appeared; 0 means not yet
     * recorded, and it is cleared whenever a step ends.
     */
    private static int firstSpriteFrame;
    /**
     * Value of riseFrame at which the step 4 blink began, 0 until recorded; the blink cell is
     * counted from it.
     */
    private static int blinkStartFrame;
    private static int markCount;
    /**
     * Number of stage slots, counted back from the last one, drawn with locked flag 1.
     */
    private static int lockedCount;
    private static int cellGap;
    /**
     * Frame within the current intro step, recomputed from the clock after each intro paint, so
     * each paint draws the frame computed by the previous one.
     */
    private static int introFrame;
    /**
     * Current intro step, 0 to 5; it indexes introDurations, introFrameCounts and introPauses.
     */
    private static int introStep;
    private static int titleFont;
    /**
     * Top of the list text on the loading screen, recomputed on each paint so the text stays
     * centered between the two tiled bars.
     */
    private static int listY;
    private static int topTextY;
    private static int bottomTextY;
    private static int topTextId;
    private static int topTextX;
    private static int bottomTextId;
    private static int bottomTextX;
    public static int panelWidth;
    private static int pageNumber;
    private static int scrollTrackHeight;
    private static int scrollMin;
    private static int gapSize;
    public static int columnIndex;
    public static int statsTop;
    public static int hoverIndex;
    public static int previewTop;
    public static int panelMiddleY;
    public static int statRowGap;
    public static int panelHeight;
    public static int footerMargin;
    public static int titleGap;
    public static int checkboxGap;
    public static int infoTextY;
    public static int statsLineWidth;
    public static int footerBottom;
    public static int checkboxY;
    public static int itemRowOffset;
    public static int statsLineX;
    public static int slotRowY;
    public static int headerOffset;
    public static int statsNoteY;
    public static int infoAreaWidth;
    public static int statsLeft;
    public static int statRowX;
    public static int rowSpacing;


    /**
     * Paints one item at parent offset x, y by switching on its type. Most kinds add their own
     * position to the offset, type 17 passes 0, 0 instead, and the screen-sized kinds use fixed or
     * field-based positions. Types 19, 33, 36, 38 and 43 draw nothing. Any unlisted type is
     * printed and then raises a NullPointerException, so every new item kind needs a case here.
     */
    public static void drawItem(int id, int x, int y)
    {
        switch (extractIndex(id)) {
            case 0:
                drawImageItem(id, x, y);
                return;
            case 1:
                drawLabel(id, x, y);
                return;
            case 2:
                {
                    // The image id comes from int property 5 and is drawn with the item's
                    // transform, positioned relative to the parent offset.
                    int drawX = x + getX(id);
                    int drawY = y + getY(id);
                    drawFrame(GameCanvas.getInstance().getGraphics(), readInt(id, 5), getItemTransform(id), drawX, drawY, 0);
                    return;
                }
            case 3:
                {
                    int drawX = x + getX(id);
                    int drawY = y + getY(id);
                    // Same as type 2, plus the item's frame offsets, so only part of the image is
                    // drawn.
                    drawFrameTiled(GameCanvas.getInstance().getGraphics(), readInt(id, 5), getItemTransform(id), drawX, drawY,
                            getItemFrameX(id), getItemFrameY(id), 0, 0, -1, -1);
                    return;
                }
            case 4:
                // Containers get their own drawContainer call; the parent offset is not passed on.
                drawContainer(id, true);
                return;
            case 6: // filled box in the item's color
                // Int property 9 supplies the fill color.
                GameCanvas.getInstance().getGraphics().setColor(readInt(id, 9));
                GameCanvas.getInstance().getGraphics().fillRect(x + getX(id), y + getY(id), getItemWidth(id), getItemHeight(id));
                return;
            case 12:
                drawWrappedText(id, x, y);
                return;
            case 13: // clipped container drawing its children
                {
                    Graphics g = GameCanvas.getInstance().getGraphics();
                    // The current clip is saved before the box's rectangle is set and restored
                    // after the children. Content lying outside the box is cut off without
                    // clipping whatever is drawn next, so the push and pop must stay paired.
                    GameCanvas.pushClip(g);
                    int x0 = getX(id);
                    int y0 = getY(id);
                    GameCanvas.setClipRect(g, x + x0, y + y0, getItemWidth(id), getItemHeight(id));
                    int count = getChildCount(id);
                    for (int c = 0; c < count; c++)
                    {
                        // Every child shares the same origin: box position plus the content X
                        // offset and short property 29, so changing either moves all children
                        // together.
                        drawItem(readField(id, c), x + x0 + getAction(id), y + y0 + readShort(id, 29));
                    }
                    GameCanvas.popClip(g);
                    return;
                }
            case 14: // gauge bar
                {
                    // The frame, inner fill and grey thumb use the shared barLeft, barTop,
                    // barWidth and barHeight fields rather than item properties, so every gauge
                    // has the same geometry.
                    Graphics graphics = GameCanvas.getInstance().getGraphics();
                    graphics.setColor(0x000000);
                    graphics.drawRect(x + barLeft, y + barTop, barWidth, barHeight);
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(x + barLeft + 1, y + barTop + 1, barWidth - 1, barHeight - 1);
                    graphics.setColor(0x707070);
                    // Example: barHeight 101 and fillRatio 250 give a thumb of 100 * 250 / 1000 =
                    // 25 pixels, leaving 75 pixels of travel.
                    int filled = (barHeight - 1) * fillRatio / 1000;
                    int fillX = x + barLeft + 1;
                    int fillTop = y + barTop;
                    int freeSpace = barHeight - 1 - filled;
                    int range = gaugeMax - gaugeMin;
                    // Per-mille position clamped to 0..1000. With gaugeScroll -50 over a range of
                    // 100 it is 500, so the thumb sits 75 * 500 / 1000 = 37 pixels down.
                    int ratio = -1000 * gaugeScroll / range;
                    if (ratio < 0)
                        ratio = 0;
                    if (ratio > 1000)
                        ratio = 1000;
                    // The extra pixel keeps the thumb below the frame's top edge.
                    graphics.fillRect(fillX, fillTop + freeSpace * ratio / 1000 + 1, barWidth - 1, filled);
                    return;
                }
            case 17:
                drawImageItem(id, 0, 0);
                return;
            case 18:
                GameHud.drawMenu(id, x, y);
                return;
            case 19:
            case 33:
            case 36:
            case 38:
            case 43:
                break;
            case 21:
                KeyHandler.drawField(id, x, y);
                return;
            case 22: // text input box
                {
                    int startX = getX(id);
                    int startY = getY(id);
                    int style;
                    // style chooses the look: 0 for unfocused, 1 for focused, 2 for focused and
                    // pressed.
                    if (isItemFocused(id))
                    {
                        if (!isActive(id))
                        {
                            style = 1;
                        } else
                        {
                            style = 2;
                        }
                    } else
                    {
                        style = 0;
                    }
                    switch (extractIndex(id))
                    {
                        case 22:
                            {
                                int sx = x + startX;
                                int fillColor = 0x494949;
                                int surroundColor = 0x8A8A8A;
                                Graphics g = GameCanvas.getInstance().getGraphics();
                                int sy = y + startY;
                                // Unfocused keeps a dark fill with a grey surround, focus turns
                                // the surround white with a grey fill, and pressing turns the fill
                                // red.
                                switch (style)
                                {
                                    case 1:
                                        surroundColor = 0xFFFFFF;
                                        fillColor = 0x8A8A8A;
                                        break;
                                    case 2:
                                        surroundColor = 0xFFFFFF;
                                        fillColor = 0xE30000;
                                        break;
                                    default:
                                        break;
                                }
                                g.setColor(surroundColor);
                                // The unfocused surround is inset one pixel on each side, so focus
                                // shows as a white border one pixel wider around the 85-pixel box;
                                // the black outline and inner fill are the same in all three
                                // looks.
                                if (style == 0)
                                    g.fillRect(sx + 1, sy + 1, 85, 20);
                                else
                                    g.fillRect(sx, sy, 85 + 2, 22);
                                g.setColor(0);
                                g.drawRect(sx + 2, sy + 2, 85 - 3, 17);
                                g.setColor(fillColor);
                                g.fillRect(sx + 3, sy + 3, 85 - 4, 16);
                                break;
                            }
                        default:
                            break;
                    }
                    switch (extractIndex(id))
                    {
                        case 22:
                            {
                                String text = slotText(id);
                                int caretPos = cursorOf(id);
                                // Int property 26 holds when the caret blink began; -1 turns the
                                // caret off.
                                int blinkStart = readInt(id, 26);
                                boolean caretVisible;
                                // The caret shows during even 300 ms periods: 650 ms elapsed gives
                                // 650 / 300 = 2, so it is drawn, while 950 ms gives 3, so it is
                                // hidden.
                                if (blinkStart != -1)
                                {
                                    // caret blinks every 300 ms
                                    caretVisible = (currentTime() - blinkStart) / 300 % 2 == 0;
                                } else
                                {
                                    caretVisible = false;
                                }
                                int textY = y + startY;
                                int textX = x + startX;
                                int font = fontIds[0];
                                // A non-zero byte property 30 marks a masked field.
                                boolean masked = readByte(id, 30) != 0;
                                if (masked)
                                {
                                    // password field: hide all characters except the one just typed
                                    int visibleIndex = -1;
                                    StringBuffer maskedText = new StringBuffer(text);
                                    // Only when a caret exists and is not hidden does the
                                    // character left of the caret stay readable, so "abcd" with
                                    // caret 4 becomes "***d". Otherwise every character becomes
                                    // '*'.
                                    boolean showTyped = hasCaret(id) && !isExpired(id);
                                    if (showTyped)
                                        visibleIndex = caretPos - 1;
                                    for (int letter = 0; letter < maskedText.length(); letter++)
                                        if (letter != visibleIndex)
                                            maskedText.setCharAt(letter, '*');

                                    text = maskedText.toString();
                                }
                                // Measured on the string as drawn, masked or not, so the caret
                                // lines up with the visible characters; caretPos serves as a
                                // character count from index 0.
                                int width = getStringWidth(font, text, 0, caretPos);
                                // Centers the text in the inner width: an inner width of 81 and a
                                // text width of 41 give a margin of 20. The vertical term centers
                                // the font height and adds one pixel.
                                int margin = (getItemWidth(id) - getStringWidth(font, text)) / 2;
                                drawString(font, text, textX + margin, textY + (getItemHeight(id) - fontHeight(font)) / 2 + 1);
                                // The caret is a one-pixel white bar as tall as the font, placed
                                // at the end of the text before caretPos.
                                if (caretVisible)
                                {
                                    GameCanvas.getInstance().getGraphics().setColor(0xFFFFFF);
                                    GameCanvas.getInstance().getGraphics().fillRect(textX + margin + width, textY +
                                            (getItemHeight(id) - fontHeight(font)) / 2, 1, fontHeight(font));
                                    return;
                                }
                                return;
                            }
                        default:
                            return;
                    }
                }
            case 24: // loading screen
                {
                    // Once the entity list is ready, text 395 is built from text 365 by replacing
                    // 366 with progress times ten, and the title shows it. Before then the title
                    // shows text 39.
                    if (GameCanvas.getInstance().session.ready)
                    {
                        replaceTextInt(365, 395, 366, EntityList.progress * 10);
                        assignName(titleId, 395);
                    } else
                    {
                        assignName(titleId, 39);
                    }
                    Graphics graphics = GameCanvas.getInstance().getGraphics();
                    int top = topOffset() + headerOffset;
                    // msgX centers the title item, and msgY puts it titleGap below the header
                    // image.
                    int msgX = screenWidth() / 2 - getItemWidth(titleId) / 2;
                    int msgY = top + imageHeight(1376258) + titleGap;
                    drawSprite(graphics, 1376258, screenWidth() / 2 - imageWidth(1376258) / 2, topOffset() + headerOffset, 0);
                    // The frame image holds three cells side by side. frameOffsetY centers it
                    // vertically on the header, and screenWidth/2 - width/6 centers one cell. A
                    // 96-pixel strip has 32-pixel cells, so pageIndex 2 reads from source x 64.
                    int frameOffsetY = (imageHeight(1376259) - imageHeight(1376258)) / 2;
                    int frameWidth = imageWidth(1376259) / 3;
                    drawFramePart(graphics, 1376259, 0, screenWidth() / 2 - imageWidth(1376259) / 6, topOffset() + headerOffset - frameOffsetY,
                            loadingCell * frameWidth, 0, frameWidth, imageHeight(1376259), 0);
                    drawItem(titleId, msgX, msgY);
                    // The lower bar sits footerMargin above footerBottom. The upper bar leaves 2
                    // pixels plus two lines of titleFont between the bars.
                    int lowerBarY = footerBottom - footerMargin - imageHeight(1376256);
                    int upperBarY = lowerBarY - 2 - fontHeight(profileFont) * 2 - imageHeight(1376256);
                    // Centers the list text in the span from the top of the upper bar to the
                    // bottom of the lower bar.
                    listY = (lowerBarY + upperBarY + imageHeight(1376256) - getTextHeight(listId)) / 2;
                    drawFrameTiled(graphics, 1376256, 0, 0, lowerBarY, screenWidth(), -1, 0, 0, -1, -1);
                    drawFrameTiled(graphics, 1376256, 0, 0, upperBarY, screenWidth(), -1, 0, 0, -1, -1);
                    drawWrappedText(listId, 0, listY);
                    // The cell advances at most once per paint and after drawing, so slow paints
                    // slow the animation rather than skipping cells.
                    if (currentTime() - frameTime > 300)
                    {
                        frameTime = currentTime();
                        loadingCell++;
                    }
                    // Wraps 3 back to 0 so the index stays within the strip's three cells.
                    if (loadingCell > 2)
                    {
                        loadingCell = 0;
                        return;
                    }
                    break;
                }
            case 25: // scroll bar
                // No bar is drawn when all content fits, that is when the ratio is 1000 or more.
                if (scrollVisibleRatio < 1000)
                {
                    Graphics graphics = GameCanvas.getInstance().getGraphics();
                    // Example: track 200 and ratio 400 give an 80-pixel thumb with 120 pixels of
                    // travel; scrollPos -30 over a range of 60 puts it 60 pixels down.
                    int thumbLength = scrollTrackHeight * scrollVisibleRatio / 1000;
                    int thumbWidth = imageWidth(655366);
                    int trackTop = y + scrollBarTop;
                    int freeSpace = scrollTrackHeight - thumbLength;
                    int range = scrollMax - scrollMin;
                    // scrollPos is negated like gaugeScroll and clamped to 0..1000 before it
                    // places the thumb.
                    int thumbRatio = -1000 * scrollPos / range;
                    if (thumbRatio < 0)
                        thumbRatio = 0;
                    if (thumbRatio > 1000)
                        thumbRatio = 1000;
                    int barY = trackTop + freeSpace * thumbRatio / 1000;
                    int thumbCapHeight = imageHeight(655366);
                    int trackCapHeight = imageHeight(655363);
                    // Short property 5 sets the height of the drawn track, while the thumb's
                    // travel comes from scrollTrackHeight.
                    short trackHeight = readShort(id, 5);
                    int trackHalfWidth = imageWidth(655362) / 2;
                    int thumbHalfWidth = thumbWidth / 2;
                    int trackX = x + scrollBarLeft;
                    // The track is a top cap, a bottom cap ending at trackHeight, and the middle
                    // image tiled over trackHeight minus both caps.
                    drawSprite(graphics, 655363, trackX, y + scrollBarTop, 0);
                    drawSprite(graphics, 655361, trackX, y + scrollBarTop + trackHeight - trackCapHeight, 0);
                    drawFrameTiled(graphics, 655362, 0, trackX, y + scrollBarTop + trackCapHeight, -1, trackHeight - trackCapHeight * 2, 0, 0, -1, -1);
                    // Centers the thumb on the track: half the track image width minus half the
                    // thumb width.
                    int thumbX = trackX + trackHalfWidth - thumbHalfWidth;
                    drawSprite(graphics, 655366, thumbX, barY, 0);
                    // The thumb is two caps of thumbCapHeight around a tiled middle of
                    // thumbLength - 2 * thumbCapHeight. When the thumb is 2 * thumbCapHeight or
                    // shorter, only the caps are drawn.
                    int thumbMiddle = thumbLength - thumbCapHeight * 2;
                    drawSprite(graphics, 655364, thumbX, barY + thumbLength - thumbCapHeight, 0);
                    if (thumbMiddle > 0)
                    {
                        drawFrameTiled(graphics, 655365, 0, thumbX, barY + thumbCapHeight, -1, thumbMiddle, 0, 0, -1, -1);
                        return;
                    }
                }
                break;
            case 26:
                ItemRowPainter.drawItemRow(id, x, y);
                return;
            case 27:
                drawImageItem(id, x, y);
                return;
            // Draws the same way as type 27; the break ends the method just as return would.
            case 28:
                drawImageItem(id, x, y);
                break;
            case 29:
                drawWrappedText(id, x, y);
                return;
            case 30: // select stage
                {
                    Graphics graphics = GameCanvas.getInstance().getGraphics();
                    // A loaded stage image is drawn with a border sized to its width; without one,
                    // frame 7 is drawn at the board origin.
                    if (EntityList.displayImage != null)
                    {
                        Image image = EntityList.displayImage;
                        int xOff = boardX;
                        int yOff = boardY;
                        graphics.drawImage(image, xOff, yOff, 0);
                        drawSlotFrame(graphics, image.getWidth(), 0, xOff, yOff);
                    } else
                    {
                        drawIcon(graphics, 7, 0, boardX, boardY);
                    }
                    int font = fontIds[0];
                    graphics.setColor(0x8A8A8A);
                    // Grey rule 90 pixels long, half a gap below the board top; the stage name is
                    // right-aligned to its end.
                    graphics.drawLine(boardX + cellGap, boardY + cellGap / 2, boardX + cellGap + 90, boardY + cellGap / 2);
                    drawString(font, EntityList.displayName, boardX + 90 - getStringWidth(font, EntityList.displayName), boardY + 3);
                    // five slots of {image, x, y, flags, scale}
                    int slotRegions[] = new int[25];
                    // With cellGap 4, the three upper slots sit at x offsets 0, 13 and 26 with y
                    // offset 22, and the two lower slots at x offsets 23 and 36 with y offset 35.
                    // Each group starts with the image id that drawFrame and the slotImageIds scan
                    // use.
                    slotRegions[0] = 6;
                    slotRegions[1] = boardX;
                    slotRegions[2] = boardY + cellGap + 18;
                    slotRegions[3] = 0;
                    slotRegions[4] = 1;
                    slotRegions[5] = 2;
                    slotRegions[6] = boardX + 9 + cellGap;
                    slotRegions[7] = boardY + cellGap + 18;
                    slotRegions[8] = 0;
                    slotRegions[9] = 1;
                    slotRegions[10] = 3;
                    slotRegions[11] = boardX + (9 + cellGap) * 2;
                    slotRegions[12] = boardY + cellGap + 18;
                    slotRegions[13] = 0;
                    slotRegions[14] = 1;
                    slotRegions[15] = 4;
                    slotRegions[16] = boardX + 23;
                    slotRegions[17] = boardY + cellGap * 2 + 18 + 9;
                    slotRegions[18] = 0;
                    slotRegions[19] = 1;
                    slotRegions[20] = 5;
                    slotRegions[21] = boardX + 23 + cellGap + 9;
                    slotRegions[22] = boardY + cellGap * 2 + 18 + 9;
                    slotRegions[23] = 0;
                    slotRegions[24] = 1;
                    for (int slot = 0; slot < 5; slot++)
                    {
                        int regionFlags = 0;
                        // The last lockedCount slots are locked: lockedCount 2 flags slots 3 and
                        // 4, and 0 flags none.
                        if (slot >= 5 - lockedCount)
                            regionFlags = 1;
                        if (selectedSlot == slot)
                        {
                            // Looks up the selected slot's image id among the first five
                            // slotImageIds; a match publishes that slotData row through
                            // activeImage, and a miss sets it to null.
                            int imageId = slotRegions[slot * 5];
                            int c = 0;
                            byte[] data;
                            while (true)
                            {
                                if (c == 5)
                                {
                                    data = null;
                                    break;
                                }
                                if (slotImageIds[c] == imageId)
                                {
                                    data = slotImageData[c];
                                    break;
                                }
                                c++;
                            }
                            activeImage = data;
                            regionFlags |= 2;
                        }
                        drawIcon(graphics, slotRegions[slot * 5], regionFlags, slotRegions[slot * 5 + 1], slotRegions[slot * 5 + 2]);
                    }
                    break;
                }
            case 31:
                MenuScreen.paintMenu(id, x, y);
                return;
            case 32:
                {
                    // A press older than 200 ms is cleared here before drawing.
                    if (pressTime >= 0 && currentTime() - pressTime >= 200)
                    {
                        pressTime = -1;
                    }
                    Graphics graphics = GameCanvas.getInstance().getGraphics();
                    drawScroller(graphics);
                    if (!infoMode)
                    {
                        // Works out where the first cell starts so that the selected cell lands at
                        // screenWidth/2 - 16. With a width of 240: startX is 104 and one whole
                        // 57-pixel cell fits left of it. Drawing therefore starts two cells back,
                        // at x -10. Cells then go at -10, 47, 104, 161 and 218.
                        int startX = screenWidth() / 2 - 16;
                        int cellsBefore = startX / 57;
                        int cell = cursorIndex - cellsBefore - 1;
                        int cellX = startX - (cursorIndex - cell) * 57;
                        // Wraps a negative start index into range by adding the list length;
                        // selectionMap must be non-empty for this to finish.
                        for (; cell < 0; cell += selectionMap.length) {}
                        do
                        {
                            int regionFlags = 0;
                            // Flags combine: 1 when the slot's entry is not unlocked, 2 for the
                            // cursor, then the pick markers set by selectionPhase.
                            if (!isAvailable(selectionMap[cell]))
                            {
                                regionFlags = 1;
                            }
                            if (cell == cursorIndex)
                            {
                                regionFlags |= 2;
                            }
                            if (firstChoice == cell)
                            {
                                if (selectionPhase != 0)
                                {
                                    regionFlags |= 8;
                                } else
                                {
                                    regionFlags |= 4;
                                }
                            }
                            if (secondChoice == cell)
                            {
                                if (selectionPhase != 1)
                                {
                                    if (!confirmPending)
                                    {
                                        regionFlags |= 0x20;
                                    }
                                } else
                                {
                                    regionFlags |= 0x10;
                                }
                            }
                            int icon;
                            // -1 marks an empty slot and goes to drawFrame unchanged; any other
                            // entry picks its icon from preloadFontIds.
                            if (selectionMap[cell] != -1)
                            {
                                int entry = selectionMap[cell];
                                icon = preloadFontIds[entry];
                            } else
                            {
                                icon = selectionMap[cell];
                            }
                            drawIcon(graphics, icon, regionFlags, cellX, slotRowY);
                            cellX += 57;
                            // The index wraps, so selectionMap repeats across the row until a
                            // cell starts past the right edge.
                            cell = (cell + 1) % selectionMap.length;
                        } while (cellX <= screenWidth());
                    } else
                    {
                        int font = fontIds[0];
                        // With no number set, an entry of firstSelection is read at a random
                        // index. The result counts the names it writes into names and picks the
                        // template: 2 uses text 198, 3 uses 199, and anything else uses 197.
                        if (infoNumber == -1)
                        {
                            int entryIndex = randomBetween(0, 10);
                            int names[] = new int[3];
                            int nameCount = getEntryValues(firstSelection, entryIndex, names);
                            int templateId;
                            switch (nameCount)
                            {
                                case 2:
                                    templateId = 198;
                                    break;
                                case 3:
                                    templateId = 199;
                                    break;
                                default:
                                    templateId = 197;
                                    break;
                            }
                            // Text 384 is rebuilt from the template with 214 replaced by the entry
                            // text. Then placeholders 200, 201 and 202 are each filled with one
                            // name, as many as the count says.
                            replaceText(templateId, 384, 214, frameValue(firstSelection, entryIndex));
                            if (nameCount > 0)
                            {
                                replaceText(384, 384, 200, textIdFor(fromKeyCode(names[0])));
                            }
                            if (nameCount > 1)
                            {
                                replaceText(384, 384, 201, textIdFor(fromKeyCode(names[1])));
                            }
                            if (nameCount > 2)
                            {
                                replaceText(384, 384, 202, textIdFor(fromKeyCode(names[2])));
                            }
                        } else
                        {
                            // With a number set, text 384 becomes infoTextId with 134 replaced by
                            // infoNumber.
                            replaceTextInt(infoTextId, 384, 134, infoNumber);
                        }
                        // Centered within infoAreaWidth rather than the full screen width.
                        int textX = infoAreaWidth / 2 - getStringWidth(font, getText(384)) / 2;
                        drawString(font, getText(384), textX, infoTextY);
                    }
                    int previewY = previewTop + 26;
                    int centerX = screenWidth() / 2;
                    // Slot indexes become entry ids through selectionMap; a negative index means
                    // nothing is chosen and gives -1.
                    int left = firstChoice;
                    int leftEntry;
                    if (left >= 0)
                    {
                        leftEntry = selectionMap[left];
                    } else
                    {
                        leftEntry = -1;
                    }
                    int right = secondChoice;
                    int rightEntry;
                    if (right >= 0)
                    {
                        rightEntry = selectionMap[right];
                    } else
                    {
                        rightEntry = -1;
                    }
                    // In phase 2 the chosen values replace both the indexes and the ids, so the
                    // non-negative checks below test the choices themselves.
                    if (selectionPhase == 2)
                    {
                        left = firstSelection;
                        right = secondSelection;
                        rightEntry = right;
                        leftEntry = left;
                    }
                    if (!singlePreview)
                    {
                        drawSprite(graphics, 655369, centerX, previewY, 3);
                        // Each side's entry is shown once it has a value. While that side is still
                        // being picked, canShowPreview also has to allow it.
                        if (left >= 0 && (selectionPhase != 0 || canShowPreview()))
                        {
                            drawItemCard(graphics, leftEntry, centerX - 25 - 22, previewY, true, 382, false);
                        }
                        if (right >= 0 && (selectionPhase != 1 || canShowPreview()))
                        {
                            // Entries sit 47 pixels either side of center; the right one is
                            // flagged when both sides hold the same id.
                            int rightX = centerX + 25 + 22;
                            boolean same = rightEntry == leftEntry;
                            drawItemCard(graphics, rightEntry, rightX, previewY, false, 383, same);
                            return;
                        }
                        break;
                    }
                    // With a single preview, only the left entry is drawn, centered.
                    if (left >= 0 && canShowPreview())
                    {
                        drawItemCard(graphics, leftEntry, centerX, previewY, true, 382, false);
                        return;
                    }
                    break;
                }
            case 34:
                {
                    Graphics graphics = GameCanvas.getInstance().getGraphics();
                    // The panel column sits at x 14: a tiled background down to panelHeight, one
                    // image at panelMiddleY, and one at y 23 behind the item icon.
                    drawFrameTiled(graphics, 1376267, 0, 14, 0, -1, panelHeight, 0, 0, -1, -1);
                    drawSprite(graphics, 1376266, 14, panelMiddleY, 0);
                    drawSprite(graphics, 1376268, 14, 23, 0);
                    drawMenuEntry(graphics, selectedItem, true, 39, 23 + itemRowOffset, false);
                    int nameFont = fontIds[0];
                    // The item name is centered over the column's width at y 56, with the level
                    // line one font height below.
                    int nameWidth = getStringWidth(nameFont, getText(itemNameTextIds[selectedItem]));
                    int nameX = 14 + imageWidth(1376267) / 2 - nameWidth / 2;
                    drawString(nameFont, getText(itemNameTextIds[selectedItem]), nameX, 56);
                    // Text 385 is text 73 with 69 replaced by the level plus one, so itemLevel 0
                    // shows as 1.
                    replaceTextInt(73, 385, 69, itemLevel + 1);
                    int levelFont = fontIds[0];
                    int levelWidth = getStringWidth(levelFont, getText(385));
                    int levelX = 14 + imageWidth(1376267) / 2 - levelWidth / 2;
                    drawString(levelFont, getText(385), levelX, 56 + fontHeight(nameFont));
                    // Runs before statsLineX, statsTop and the other stats layout fields are read
                    // below.
                    layoutStats();
                    int pointsFont = fontIds[3];
                    graphics.setColor(0x8A8A8A);
                    // A one-pixel divider directly under the points heading.
                    graphics.fillRect(statsLineX, statsTop + fontHeight(pointsFont) + 1, statsLineWidth, 1);
                    // Text 387 is text 75 with 82 replaced by statPoints; text 74 is drawn 10
                    // pixels to its right at statsNoteY.
                    replaceTextInt(75, 387, 82, statPoints);
                    drawString(pointsFont, getText(387), statsLeft, statsTop);
                    drawString(fontIds[0], getText(74), statsLeft + getStringWidth(pointsFont, getText(387)) + 10, statsNoteY);
                    // Rows step by rowSpacing + 13, and the first starts two pixels below the
                    // divider plus statRowGap. With statsTop 100, font height 12, gap 4 and
                    // rowSpacing 10, the divider is at 113 and the rows are at 118, 141 and 164.
                    int rowStep = rowSpacing + 13;
                    int gaugeX = statRowX;
                    int firstRowY = statsTop + fontHeight(fontIds[3]) + 1 + 1 + statRowGap;
                    int value = statValues[0];
                    int maxValue = statMaxValues[0];
                    boolean focused = focusedRow == 0;
                    int secondRowY = firstRowY + rowStep;
                    drawGauge(graphics, gaugeX, firstRowY, 76, 77, 83, 387, value, maxValue, focused);
                    value = statValues[1];
                    maxValue = statMaxValues[1];
                    focused = focusedRow == 1;
                    drawGauge(graphics, gaugeX, secondRowY, 78, 79, 84, 388, value, maxValue, focused);
                    value = statValues[2];
                    maxValue = statMaxValues[2];
                    int thirdRowY = secondRowY + rowStep;
                    focused = focusedRow == 2;
                    drawGauge(graphics, gaugeX, thirdRowY, 80, 81, 85, 389, value, maxValue, focused);
                    int checkY = checkboxY;
                    // Checkboxes step by checkboxGap plus the height of fontIds[1], starting at
                    // checkboxY.
                    int checkStep = checkboxGap + fontHeight(fontIds[1]);
                    focused = focusedRow == 3;
                    drawCenteredTitle(graphics, checkY, 86, focused);
                    focused = focusedRow == 4;
                    drawCenteredTitle(graphics, checkY + checkStep, 87, focused);
                    return;
                }
            case 35:
                SliderPanel.paintSlider(id, x, y);
                return;
            case 37:
                drawKeyBar(id, x, y);
                return;
            case 39: // intro sequence
                {
                    fullRepaint = true;
                    Graphics graphics = GameCanvas.getInstance().getGraphics();
                    // Each step draws one picture for the current introFrame. The clock code after
                    // this switch then computes the next frame and moves between steps.
                    switch (introStep)
                    {
                        case 0:
                            {
                                graphics.setColor(0x000000);
                                graphics.fillRect(0, 0, screenWidth(), screenHeight());
                                int logoHeight = imageHeight(1966084);
                                int logoWidth = imageWidth(1966084);
                                int logoX = screenWidth() / 2 - logoWidth / 2;
                                int logoY = screenHeight() / 2 - logoHeight / 2;
                                drawSprite(graphics, 1966084, logoX, logoY, 0);
                                // Each third of the logo is covered by two black strips that
                                // shrink from the band's middle outward. The rows introFrame deep
                                // at each band edge show first, and the logo is whole once
                                // introFrame reaches half a band.
                                int bandHeight = logoHeight / 3;
                                for (int band = 0; band < 3; band++)
                                {
                                    graphics.setColor(0x000000);
                                    graphics.fillRect(logoX, logoY + bandHeight * band + introFrame, logoWidth, bandHeight / 2 - introFrame);
                                    graphics.fillRect(logoX, logoY + bandHeight / 2 + bandHeight * band, logoWidth, bandHeight / 2 - introFrame);
                                }
                                break;
                            }
                        case 1:
                            {
                                // The colored block narrows toward the center as frames pass. With
                                // a width of 240 and 10 frames, the inset grows by (147 / 2) / 10
                                // = 7 pixels per frame, so frame 5 leaves a block 170 wide.
                                int inset = (screenWidth() - 93) / 2 / introFrameCounts[introStep] * introFrame;
                                // The color fades from white: while the step value stays at or
                                // under 255, it is subtracted from the low byte, so a value of 120
                                // gives 0xFFFF87. Past 255, it is shifted up a byte and subtracted
                                // from 0xFFFF00.
                                int fadeStep = (16777215 - 16776960 + 147) / introFrameCounts[introStep];
                                int color;
                                if (fadeStep * introFrame <= 255)
                                    color = 16777215 - fadeStep * introFrame;
                                else
                                    color = 16776960 - (fadeStep * introFrame << 8);
                                graphics.setColor(0x000000);
                                graphics.fillRect(0, 0, screenWidth(), screenHeight());
                                graphics.setColor(color);
                                graphics.fillRect(inset, 0, screenWidth() - inset * 2, screenHeight());
                                break;
                            }
                        case 2:
                            {
                                // Frame 0 records the step's start, so the sprite launches below
                                // are timed from it.
                                if (introFrame == 0)
                                    stepStartTime = currentTime();
                                graphics.setColor(0x000000);
                                graphics.fillRect(0, 0, screenWidth(), screenHeight());
                                int tileHeight = imageHeight(1966085);
                                int tileWidth = imageWidth(1966085);
                                int columnX = screenWidth() / 2 - tileWidth / 2;
                                for (int row = 0; row <= screenHeight() / tileHeight; row++)
                                    drawSprite(graphics, 1966085, columnX, row * tileHeight, 0);

                                // The stripe period is twice the stripe height. Stripes move up by
                                // 345 pixels over the whole step, and the offset wraps once it
                                // passes one period.
                                int stripePeriod = imageHeight(1966088) * 2;
                                int stripeShift = 345 * introFrame / introFrameCounts[introStep];
                                int stripeCount = screenHeight() / stripePeriod + 2;
                                int stripeX = screenWidth() / 2 - imageWidth(1966088) / 2;
                                for (int stripe = 0; stripe < stripeCount; stripe++)
                                {
                                    int stripeY = -stripeShift;
                                    if (-stripeY > stripePeriod)
                                        stripeY %= stripePeriod;
                                    drawSprite(graphics, 1966088, stripeX, stripeY + stripePeriod * stripe, 0);
                                }

                                // Rising sprites take 500 ms: with 50 ms per frame that is 10
                                // frames, so each frame moves them a tenth of screenHeight plus
                                // the sprite height.
                                int frameMs = introDurations[introStep] / introFrameCounts[introStep];
                                int riseDistance = screenHeight() + imageHeight(1966083);
                                int riseFrames = 500 / frameMs;
                                int riseStep = riseDistance / riseFrames;
                                // The first sprite launches 750 ms into the step and the second at
                                // 1500 ms; each is drawn only while it is still rising.
                                if (currentTime() - stepStartTime > 750)
                                {
                                    if (firstSpriteFrame == 0)
                                        firstSpriteFrame = introFrame;
                                    int riseFrame = introFrame - firstSpriteFrame;
                                    if (riseFrame < riseFrames)
                                        drawSprite(graphics, 1966083, columnX + 20, screenHeight() - riseFrame * riseStep, 0);
                                }
                                if (currentTime() - stepStartTime > 1500)
                                {
                                    if (secondSpriteFrame == 0)
                                        secondSpriteFrame = introFrame;
                                    int riseFrame = introFrame - secondSpriteFrame;
                                    if (riseFrame < riseFrames)
                                        drawSprite(graphics, 1966083, columnX + 67, screenHeight() - riseFrame * riseStep, 0);
                                }
                                // This image moves up from y 220 at frame 0 toward y 60 by the
                                // step's end.
                                drawSprite(graphics, 1966081, columnX, 220 - 160 * introFrame / introFrameCounts[introStep], 0);
                                for (int stripe = 0; stripe < stripeCount; stripe++)
                                {
                                    // The second stripe set is offset by half a period, so it
                                    // alternates with the first.
                                    int stripeY = stripePeriod / 2 - stripeShift + 2;
                                    if (-stripeY > stripePeriod)
                                        stripeY %= stripePeriod;
                                    drawSprite(graphics, 1966087, stripeX, stripeY + stripePeriod * stripe, 0);
                                }
                                break;
                            }
                        case 3:
                            // Step 3 fills the screen with white for its whole duration.
                            graphics.setColor(0xFFFFFF);
                            graphics.fillRect(0, 0, screenWidth(), screenHeight());
                            break;
                        case 4:
                            {
                                if (introFrame == 0)
                                    stepStartTime = currentTime();
                                // The door rises from y 140 by 103 pixels spread over the frames,
                                // minus one more pixel on the next-to-last frame and two on the
                                // last. With 10 frames, frame 8 gives y 59 and frame 9 gives y 50.
                                int pos = (140 - 40 + 3) * introFrame / introFrameCounts[introStep];
                                if (introFrame == introFrameCounts[introStep] - 2)
                                    pos--;
                                if (introFrame == introFrameCounts[introStep] - 1)
                                    pos -= 2;
                                int riseFrame = -1;
                                int doorY = 140 - pos;
                                int doorWidth = imageWidth(1769472);
                                // The image and its transform-1 copy form a pair 2 * doorWidth
                                // wide, centered horizontally.
                                int doorX = (screenWidth() - doorWidth * 2) / 2;
                                graphics.setColor(0x000000);
                                graphics.fillRect(0, 0, screenWidth(), screenHeight());
                                drawFrameTiled(graphics, 1966086, 0, doorX, 0, doorWidth * 2, screenHeight(), 0, 0, -1, -1);
                                int spriteHeight = imageHeight(524288);
                                int spriteX = 0;
                                int frameMs = introDurations[introStep] / introFrameCounts[introStep];
                                int riseDistance = screenHeight() + spriteHeight * 2;
                                // riseFrames is the number of frames in 500 ms, and riseStep is
                                // the distance per frame needed to cross screenHeight plus two
                                // sprite heights in that time.
                                int riseFrames = 500 / frameMs;
                                int riseStep = riseDistance / riseFrames;
                                if (currentTime() - stepStartTime > 600)
                                {
                                    if (firstSpriteFrame == 0)
                                        firstSpriteFrame = introFrame;
                                    riseFrame = introFrame - firstSpriteFrame;
                                    spriteX = doorX + 40;
                                }
                                // After 1300 ms the second position takes over and riseFrame
                                // counts from the second launch, so only one sprite is drawn at a
                                // time.
                                if (currentTime() - stepStartTime > 1300)
                                {
                                    if (secondSpriteFrame == 0)
                                        secondSpriteFrame = introFrame;
                                    spriteX = doorX + 170;
                                    riseFrame = introFrame - secondSpriteFrame;
                                }
                                if (riseFrame != -1)
                                {
                                    // The sprite and a transform-2 copy directly below it rise
                                    // together until riseFrame reaches riseFrames.
                                    int spriteY = screenHeight() - riseFrame * riseStep;
                                    if (riseFrame < riseFrames)
                                    {
                                        drawSprite(graphics, 524288, spriteX, spriteY, 0);
                                        drawFrame(graphics, 524288, 2, spriteX, spriteY + spriteHeight, 0);
                                    }
                                }
                                drawSprite(graphics, 1769472, doorX, doorY, 0);
                                drawFrame(graphics, 1769472, 1, doorX + doorWidth, doorY, 0);
                                // Once a sprite is past half its rise, a five-cell strip plays on
                                // both door halves, advancing one cell every three frames.
                                if (riseFrame != -1 && riseFrame > riseFrames / 2)
                                {
                                    if (blinkStartFrame == 0)
                                        blinkStartFrame = riseFrame;
                                    int blinkFrame = riseFrame - blinkStartFrame;
                                    int cellWidth = imageWidth(1769474) / 5;
                                    int cellHeight = imageHeight(1769474);
                                    if (blinkFrame < 15)
                                    {
                                        drawFramePart(graphics, 1769474, 0, doorX + 58, doorY + 20, blinkFrame / 3 * cellWidth, 0, cellWidth, cellHeight, 0);
                                        drawFramePart(graphics, 1769474, 1, doorX + 125, doorY + 20, blinkFrame / 3 * cellWidth, 0, cellWidth, cellHeight, 0);
                                    }
                                }
                                // Black fill below the door's bottom edge hides anything that
                                // would show beneath it.
                                int doorBottom = doorY + imageHeight(1769472);
                                graphics.setColor(0x000000);
                                graphics.fillRect(0, doorBottom, screenWidth(), screenHeight() - doorBottom);
                                break;
                            }
                        case 5:
                            {
                                int doorWidth = imageWidth(1769472);
                                int doorX = (screenWidth() - doorWidth * 2) / 2;
                                drawFrameTiled(graphics, 1966086, 0, doorX, 0, doorWidth * 2, screenHeight(), 0, 0, -1, -1);
                                drawSprite(graphics, 1769472, doorX, 40, 0);
                                drawFrame(graphics, 1769472, 1, doorX + doorWidth, 40, 0);
                                int cellWidth = imageWidth(1769473) / 3;
                                int cellHeight = imageHeight(1769473);
                                int cell;
                                // The cell index stops at 2, so the third cell stays up from frame
                                // 2 on.
                                if (introFrame > 2)
                                {
                                    cell = 2;
                                } else
                                {
                                    cell = introFrame;
                                }
                                drawFramePart(graphics, 1769473, 0, doorX + 71, 40 + 22, cell * cellWidth, 0, cellWidth, cellHeight, 0);
                                drawFramePart(graphics, 1769473, 1, doorX + 114, 40 + 22, cell * cellWidth, 0, cellWidth, cellHeight, 0);
                                int doorBottom = 40 + imageHeight(1769472);
                                graphics.setColor(0x000000);
                                graphics.fillRect(0, doorBottom, screenWidth(), screenHeight() - doorBottom);
                                // From frame 6, an image is drawn near the bottom of the screen.
                                if (introFrame >= 6)
                                {
                                    int stripWidth = imageWidth(1966080);
                                    int stripCellHeight = imageHeight(1966080) / 3;
                                    int lowerHeight = imageHeight(1966082);
                                    int lowerWidth = imageWidth(1966082);
                                    int lowerX = screenWidth() / 2 - lowerWidth / 2;
                                    int lowerY = screenHeight() - lowerHeight - 4;
                                    drawSprite(graphics, 1966082, lowerX, lowerY, 0);
                                    // Frames 6 to 8 also show cell introFrame - 6 of a three-row
                                    // strip and cover the lower image with shrinking bands as in
                                    // step 0; frame 9 shows the image alone.
                                    if (introFrame != 9)
                                    {
                                        int stripX = screenWidth() / 2 - stripWidth / 2;
                                        if (introFrame < 9)
                                        {
                                            drawFramePart(graphics, 1966080, 0, stripX, screenHeight() - stripCellHeight - 7, 0, (introFrame - 6) * stripCellHeight, stripWidth, stripCellHeight, 0);
                                        }
                                        int bandHeight = lowerHeight / 4;
                                        for (int band = 0; band < 4; band++)
                                        {
                                            graphics.setColor(0x000000);
                                            graphics.fillRect(lowerX, lowerY + bandHeight * band + (introFrame - 6), lowerWidth,
                                                    bandHeight / 2 - (introFrame - 6));
                                            graphics.fillRect(lowerX, lowerY + bandHeight / 2 + bandHeight * band, lowerWidth, bandHeight / 2 - (introFrame - 6));
                                        }
                                    }
                                }
                                break;
                            }
                        default:
                            break;
                    }

                    // introFrame is elapsed ms divided by ms per frame: 1000 ms over 10 frames
                    // with 350 ms elapsed gives frame 3. A zero clock starts the step, and -1
                    // leaves introFrame at its last value during the pause.
                    if (introStep != -1)
                    {
                        if (frameClockStart != 0L)
                        {
                            if (frameClockStart > 0L)
                                introFrame = (int) ((currentTime() - frameClockStart) / (introDurations[introStep] / introFrameCounts[introStep]));
                        } else
                        {
                            frameClockStart = currentTime();
                        }
                    }
                    // When the frames run out, the clock becomes -1 and stepStartTime restarts
                    // once, so introPauses[introStep] counts from the end of the frames.
                    if (introFrame >= introFrameCounts[introStep])
                    {
                        if (frameClockStart != -1)
                        {
                            frameClockStart = -1;
                            stepStartTime = currentTime();
                        }
                        if (currentTime() - stepStartTime >= introPauses[introStep])
                        {
                            // Step 5 is the last; after its pause, the state moves on instead of
                            // the step. The frame, clock and sprite markers all reset so the next
                            // step starts cleanly from frame 0.
                            if (introStep >= 5)
                            {
                                nextState = GameState.AFTER_INTRO;
                            } else
                            {
                                introStep++;
                            }
                            introFrame = 0;
                            frameClockStart = 0L;
                            secondSpriteFrame = 0;
                            firstSpriteFrame = 0;
                            blinkStartFrame = 0;
                            return;
                        }
                    }
                    break;
                }
            case 41:
                KeyHandler.drawField(id, x, y);
                return;
            case 42:
                MenuScreen.paintMenu(id, x, y);
                return;
            case 44:
                {
                    Graphics graphics = GameCanvas.getInstance().getGraphics();
                    topOffset();
                    // The image and a transform-2 copy stack to height stackHeight, right-aligned
                    // and vertically centered in the screen height below topOffset().
                    int stackHeight = imageHeight(1048576) * 2;
                    int stackX = screenWidth() - imageWidth(1048576);
                    int stackTop = topOffset() + (screenHeight() - stackHeight) / 2;
                    drawSprite(graphics, 1048576, stackX, stackTop, 0);
                    drawFrame(graphics, 1048576, 2, stackX, stackTop + stackHeight / 2, 0);
                    int slideX = screenWidth() - imageWidth(1376257);
                    // The sliding image rests on the bottom of the stack, shifted right by
                    // slideOffset.
                    int slideY = stackTop + stackHeight - imageHeight(1376257);
                    drawSprite(graphics, 1376257, slideX + slideOffset, slideY, 0);
                    drawWrappedText(leftLabel, leftLabelX, leftLabelY);
                    drawWrappedText(rightLabel, rightLabelX, rightLabelY);
                    long now = currentTime();
                    // While dragState is 1 and less than 5 s have passed since slideStart,
                    // slideOffset grows one pixel per msPerPixel ms: 1200 ms with msPerPixel 40
                    // gives 30. The cast applies to the difference, which stays below 5000.
                    if (dragState == 1 && now - slideStart < 5000)
                    {
                        slideOffset = (int) (now - slideStart) / msPerPixel;
                    }
                    fullRepaint = true;
                    return;
                }
            default:
                // Any type without a case is printed, then stops painting with an exception.
                System.out.println(new StringBuffer().append("unrecognized Item type ").append(extractIndex(id)).toString());
                throw new NullPointerException();
        }
    }

    /**
     * Width of the screen in pixels, the largest size GameCanvas has seen (see screenHeight).
     */
    public static int screenWidth() {
        return screenWidth;
    }


    /**
     * Width of the whole string in the slot's font; the same sum as the four-argument form over
     * every character.
     */
    public static int getStringWidth(int slot, String text) {
        return getStringWidth(slot, text, 0, text.length());
    }


    /**
     * Sine of a fixed-point angle (degrees << 10) in units of 1/1024, read through cos as
     * cos(angle - 90 degrees).
     */
    public static int sin(int angle) {
        return cos(angle - (90 << 10));
    }


    /**
     * Signed difference from second to first, brought into -180..180 degrees (fixed point, << 10)
     * by normalizeAngle.
     */
    public static int angleDiff(int first, int second) {
        return normalizeAngle(first - second);
    }


    /**
     * Height of a text block (type 12), kept in short 15 by measureWrappedText.
     */
    public static int getTextHeight(int id) {
        return readShort(id, 15);
    }


    /**
     * Transform of an image item (types 2 and 3), byte 9.
     */
    public static int getItemTransform(int id) {
        return readByte(id, 9);
    }


    /**
     * Area width of a cropped image item (type 3), short 10.
     */
    public static int getItemFrameX(int id) {
        return readShort(id, 10);
    }


    /**
     * Area height of a cropped image item (type 3), short 12.
     */
    public static int getItemFrameY(int id) {
        return readShort(id, 12);
    }


    /**
     * An input box is focused while byte 10 is set; activateEntity sets it and deactivate clears
     * it.
     */
    public static boolean isItemFocused(int id) {
        return readByte(id, 10) != 0;
    }


    /**
     * An input box shows a caret while int 26, the time its blink began, is set; setActive writes
     * -1 there when editing stops.
     */
    public static boolean hasCaret(int id) {
        return readInt(id, 26) != -1;
    }


    /**
     * Draws the children of a container (types 0, 17, 27 and 28) in order, each at the container's
     * position plus the parent offset. Children are the ints at 11 + 4i, count in byte 10.
     */
    public static void drawImageItem(int id, int x, int y) {
        int x0 = x + getX(id);
        int y0 = y + getY(id);
        int count = getChildCount(id);
        for (int c = 0; c < count; c++) {
            drawItem(readField(id, c), x0, y0);
        }
    }


    /**
     * The pick screen (type 32) previews the side still being picked only once no press is
     * pending: pressTime goes back to -1 200 ms after the last press.
     */
    public static boolean canShowPreview() {
        return pressTime == -1;
    }


    /**
     * The three HUD slots: slot 0 sits at slotOffsets[0] from the left edge, slot 1 at
     * slotOffsets[1] from the right edge and slot 2 is centred; slotCenterY is each one's centre
     * below the 32-pixel strip.
     */
    public static final int[] slotAlignments = {0, 1, 2};
    public static final int[] slotOffsets = {4, 4, 0};
    public static final int[] slotCenterY = {40, 40, 40};
    /**
     * The 13 bands of the stage transition: heights in percent of the area below the top bar
     * (summing to 100), with one colour per band for the intro sketch (A) and the turn (B).
     */
    public static final int[] transitionSizes = {8, 8, 8, 8, 8, 8, 8, 8, 8, 7, 7, 7, 7};
    public static final int[] transitionColorsA = {0x101010, 0x202020, 0x303030, 0x404040, 0x505050, 0x606060, 0x707070,
            0x808080, 0x909090, 0xA0A0A0, 0xB0B0B0, 0xC0C0C0, 0xD0D0D0};
    public static final int[] transitionColorsB = {0xD0D0D0, 0xC0C0C0, 0xB0B0B0, 0xA0A0A0, 0x909090, 0x808080, 0x707070,
            0x606060, 0x505050, 0x404040, 0x303030, 0x202020, 0x101010};


    /**
     * Lays out the stats panel (type 34) to the right of the item column at x 14: the points
     * heading and its divider at statsTop, three gauges whose fill scales to 50 (so a 52-pixel
     * bar), then two checkboxes below the last gauge row.
     */
    public static void layoutStats() {
        statsLeft = 14 + imageWidth(1376267) + 8;
        statsLineX = statsLeft;
        statsLineWidth = screenWidth - statsLeft - 8;
        statsTop = 23;
        statsNoteY = statsTop;
        statRowGap = 4;
        rowSpacing = 10;
        // Room for the left arrow sprite that a selected gauge draws 3 pixels before the bar.
        statRowX = statsLeft + imageWidth(1376269) + 3;
        barWidth = 52;
        labelWidth = barWidth;
        barFrameWidth = barWidth + 2;
        barFrameWidthSelected = barWidth + 4;
        checkboxGap = 4;
        checkboxY = statsTop + fontHeight(fontIds[3]) + 2 + statRowGap + (rowSpacing + 13) * 3 + checkboxGap;
    }

    /**
     * A slot is free at a level when it is still locked, or when the fighter it holds is below
     * that level, so a level-up may place a new fighter there.
     */
    private static boolean isFree(int slot, int level) {
        return !isSlotUnlocked(slot) || getSlotLevel(slot) < level;
    }


    /**
     * Raises or clears the pending flag of a result screen. The level-up screen keeps its flag in
     * stageLevelUp, which the stage end screens read before they close the stage menu.
     */
    private static void setFlagState(int state, boolean on) {
        if (state == GameState.LEVEL_UP) {
            stageLevelUp = on;
        }
    }


    /**
     * A completed key sequence starts a new combo: its move is the combo's first, so the slot's
     * combo count (the hits updateFighter scales damage by) starts again at count.
     */
    private static void setHitCount(int slot, int count) {
        hitCounts[slot] = count;
    }


    /**
     * A move's entry is taken while the slot is making that move; it can be entered again once
     * the move is over.
     */
    private static boolean isEntryFilled(int slot, int entry) {
        return hasRemaining(slot) && currentActionState[slot] == entry;
    }


    /**
     * The move whose key sequence was completed starts, as a combo's moves do.
     */
    private static void consumeEntry(int slot, int entry) {
        setStance(slot, stateFor(slot, (byte) entry));
    }


    /**
     * Gives one side the power that rollStats produced: the opponent, the computer's side 0, when
     * opponent is set, otherwise the player, side 1. strengthScale multiplies the side's damage and
     * divides the damage it takes while guarding.
     */
    private static void refreshStats(boolean opponent) {
        int side;
        if (opponent) {
            side = 0;
        } else {
            side = 1;
        }
        strengthScale[side] = power;
    }


    /**
     * Takes down the level-up picture that GameHud.drawSprite pushed, once its time is over.
     */
    private static void clearAvatar() {
        if (currentState() == GameState.STATE_DRAW_SPRITE) {
            popState();
        }
    }


    /**
     * Draws one recorded pose of a slot's fighter: frame of animation anim, with the parts
     * recoloured for paletteMode as drawCharacter does, mirrored across the body width when
     * mirror is set.
     */
    private static void drawFrames(int slot, Graphics graphics, boolean mirror, int paletteMode, int anim, int frame, int x, int y) {
        int[] fonts = partFonts[slot];
        for (int part = 0; part != fonts.length; part++) {
            int palette = paletteFor(characterIds[slot], part, paletteMode);
            if (palette != -1) {
                setFontPalette(fonts[part], palette);
            }
        }
        drawRun(anim, graphics, mirror, partOffsets[slot], fonts, frame, x, y, bodyWidth[slot]);
    }


    /**
     * Draws the picture of a menu card, centred on x with its bottom at y: the item's icon, or the
     * empty icon for a negative item. A locked item, and the second card of a pair holding the
     * same item, are drawn in the icon's second palette; the selected card gets the cursor frame.
     */
    private static void drawMenuEntry(Graphics graphics, int item, boolean selected, int x, int y, boolean shownLocked) {
        int icon = -1;
        int flags = 0;
        if (item >= 0) {
            icon = preloadFontIds[item];
            if (!isAvailable(item)) {
                flags |= 1;
            }
        }
        if (shownLocked) {
            flags |= 1;
        }
        if (selected) {
            flags |= 2;
        }
        int image;
        if (icon != -1) {
            image = icon << 16;
        } else {
            image = 7 << 16;
        }
        drawIcon(graphics, icon, flags, x - imageWidth(image) / 2, y - imageHeight(image));
    }


    /**
     * Draws a container's children from its own position, which replaces the parent offset; with
     * clip set they are cut to the container's box.
     */
    private static void drawContainer(int id, boolean clip) {
        Graphics g = GameCanvas.getInstance().getGraphics();
        int x0 = getX(id);
        int y0 = getY(id);
        if (clip) {
            GameCanvas.pushClip(g);
            GameCanvas.setClipRect(g, x0, y0, getItemWidth(id), getItemHeight(id));
        }
        int count = getChildCount(id);
        for (int c = 0; c < count; c++) {
            drawItem(readField(id, c), x0, y0);
        }
        if (clip) {
            GameCanvas.popClip(g);
        }
    }


    /**
     * Clears a paged window's rows, so the page that selectPage shows gets only the command it
     * adds next.
     */
    private static void clearRows(int id) {
        setByte10(id, 0);
    }


    /**
     * Clears the battle's db fields, as resetBattle does for offsets and loaded data.
     */
    private static void resetDbState() {
        dbSize = 0;
        dbIndex = 0;
    }


    /**
     * Copies the stat screen's editing state into what the type 34 panel draws: the focused row is
     * the tab, each gauge shows its saved value (current) under the tab value (target, the number
     * it prints) and the heading the points left in the pool.
     */
    private static void refreshStatPanel() {
        focusedRow = activeTab;
        statPoints = editLevel;
        for (int i = 0; i != 3; i++) {
            statValues[i] = savedStats[i];
            statMaxValues[i] = editStats[i];
        }
        // The panel's text is drawn over what was there: the state is drawn again from a clear
        // screen.
        redrawScreen();
    }


    /**
     * The meter of a player holds as much as the player's full score, the unit in which the
     * damage that fills it is counted.
     */
    private static int defaultMax(int player) {
        return fullScore(player);
    }


    /**
     * Tenths of meter units drained per second while the meter runs: a full meter drains in ten
     * seconds.
     */
    private static int drainRate(int player) {
        return maxValues[player];
    }


    /**
     * The modifier key held: 1 for bit 0x400, 2 for bit 0x800, 3 for both.
     */
    private static int readModifier() {
        return (keyFlags & 0xc00) >> 10;
    }


    /**
     * Draws the scroll arrows that are set: the first with the left arrow sprite at x, the second
     * with the right arrow sprite just after it.
     */
    private static void drawArrows(Graphics graphics, int x, int y, boolean[] arrows) {
        if (arrows[0]) {
            drawSprite(graphics, 655367, x, y, 0);
        }
        if (arrows[1]) {
            drawSprite(graphics, 655368, x + imageWidth(655367), y, 0);
        }
    }

    /*
     * Routes menu key presses and fighter state changes to listener handles, using static state that
     * is shared by every method here. handleKey reads menuFlags, turns the key into an action, and
     * passes confirm or back actions to every handle enumerated from uiListeners. The fighter methods
     * enumerate handles from current instead, and only handle type 37 accepts their events.
     * processAction records each accepted move into moveHistory, split into segments by keySpans.
     * setFighterState and setStance update per-fighter arrays indexed by fighter number and stamp
     * them with currentTime() (actionStartTimes, stanceStartTimes). Any listener handle of an
     * unknown type is printed and then a NullPointerException is thrown, which ends the dispatch
     * loop.
     */
    /**
     * Instances act as listener containers: enumerate() yields boxed Integer handles, which callers
     * unbox and dispatch on typeOf; cellFlags is the only per-instance field declared here.
     */
    /**
     * Column 1 of each row is read by setStance; a zero there makes the stance clear the fighter's
     * stance effects.
     */
    private static final int[][] moveTable = {{0, 0}, {1, 1}, {2, 1}, {3, 1}, {4, 1}, {5, 1}, {6, 1}, {7, 1}, {8, 1}, {9, 1}, {10, 1}, {11, 1}, {12, 1}};
    /**
     * Indexed by action state. Column 0 is the default animation frame (-1 means none), column 1
     * is 1 for a looping animation, column 2 is the frame count, and column 3 is an event id (-1
     * means none). The states keys 4, 6, 2, 8 and 1 start (processAction: 1 to 5) have the events
     * the first lesson's steps 0 to 2 wait for.
     */
    private static final int[][] frameData = {{0, 1, 1, -1}, {1, 0, 1, 11}, {2, 0, 1, 12}, {3, 0, 1, 13}, {4, 0, 1, 14}, {5, 0, 1, 9}, {6, 0, 1, -1}, {7, 0, 1, -1}, {8, 0, 1, -1}, {9, 0, 1, -1}, {10, 0, 1, -1}, {11, 0, 1, -1}, {12, 0, 1, -1}};
    private static int[] flagValues;
    private static boolean afterTransitionA;
    private static int[][] eventTable;
    private static boolean finished;
    /**
     * Holds the listener handles that handleKey walks for confirm and back actions.
     */
    private static DrawUtil uiListeners;
    private static boolean quickPick;
    /**
     * Each row is {start, length}, a segment of moveHistory. The first row with start < 0 or length
     * <= 0 ends the list of segments in use, so segments must be stored contiguously from row 0.
     */
    public static int[][] keySpans;
    private static boolean modeFlag;
	/**
	 * The lessons' script, indexed [bfMode][currentStage]: elements 0 and 1 are the values
	 * advanceStage preloads, 2 the text the step shows, 4 the move or event id a stage waits for,
	 * and element 5 counts how many times it has been seen (startStage clears it).
	 */
    private static int[][][] lessonSteps;
    private static boolean[] comboFlags;
    private static int[] stanceStartTimes;
    private static int[] auxValues;
    private static int[] comboCounters;
    /**
     * Two-step pick state used in handleKey: 0 waits for the first pick, 1 waits for the second
     * pick, 2 means the selection is complete. On the type 32 screen phase 0 gives the left slot
     * flag 4 and the right slot 0x20. Phase 1 gives the left 8 and the right 0x10. Other phases
     * give the left 8 and the right 0x20 unless confirmPending is set. Phase 2 also switches the
     * previews to firstSelection and secondSelection.
     */
    private static int selectionPhase;
    private static int[] defenseValues;
    private static int returnMode;
    private static boolean dialogCancelled;
    private static int pendingValue;
    private static int stepCount;
    private static int[] pendingActions;
    private static boolean opponentFixed;
    private static boolean listCancelled;
    private static int screenCounter;
    /**
     * A two-slot scratch buffer that changeState refills before each resizeMatchingSpan call, so it
     * must hold at least two entries.
     */
    private static int[] transitionMoves;
    /**
     * Flat history of accepted moves. Segment lengths in keySpans say which slots are filled,
     * and the length of this array caps the total.
     */
    private static int[] moveHistory;
    private static int transitionToB;
    private static int transitionFromB;
    private static int[] actionStartTimes;
    private static int bonusCount;
    private static int[] attackKinds;
    private static int[] guardTimers;
    private static int[] hitstunTimers;
    private static int[] baseValues;
    private static int[] speedFactors;
    private static int[] cooldowns;
    private static int[] chargeLevels;
    private static int displayPhase;
    private static int drawCounter;
    private static int effectId;
    /**
     * transitionFromA/transitionToA and transitionFromB/transitionToB are the state pairs that
     * changeState treats as tracked transitions.
     */
    private static int transitionToA;
    private static int transitionFromA;
    public static boolean[] computerControlled;
    public static int sceneId;
    public static int[] effectIds;
    public static boolean menuCancelled;
    /**
     * Bit mask read by handleKey: 0x2000 and 0x4000 enable actions 13 and 7, 0x99 enables confirm
     * dispatch, 0x46 enables back dispatch, and 0x20 enables exit handling.
     */
    public static int menuFlags;
    public static int menuRefresh;


    /**
     * Every return path gives false. menuFlags is read once at the start, so changes made by
     * listeners during dispatch do not affect this call's checks.
     */
    public static boolean handleKey(int source, int keyCode) {
        int flags = menuFlags;
        int action = KeyEventQueue.mapKeyCode(keyCode);
        // soft keys only act as their own action when the menu enables them
        if (action == 13 && (flags & 0x2000) == 0) {
            // For example, action 13 with menuFlags 0 becomes 1 and is handled as confirm; with
            // bit 0x2000 set it stays 13 and falls to the default case.
            action = 1;
        }
        if (action == 7 && (flags & 0x4000) == 0) {
            action = 1;
        }
        switch (action) {
            case 1:
                // 0x99 covers bits 0, 3, 4 and 7; a value such as 0x08 is enough to dispatch
                // confirm.
                if ((flags & 0x99) != 0) {
                    // All handles are visited, not just the first; each case ends with continue to
                    // move on to the next handle.
                    Enumeration listeners = uiListeners.elements();
                    while (listeners.hasMoreElements()) {
                        int listener = (Integer) listeners.nextElement();
                        switch (extractIndex(listener)) {
                            case 5:
                                {
                                    menuCancelled = false;
                                    // The linked menu comes from the byte at offset 5 of the
                                    // listener, and the chosen value comes from that menu's
                                    // selected index.
                                    int menu = readField(listener, readByte(listener, 5));
                                    int item = readShortField(menu, getSelectedRow(menu));
                                    // Every branch of this inner switch ends in continue or throw,
                                    // so control never falls through into case 17.
                                    switch (extractIndex(menu)) {
                                        case 19:
                                            continue;
                                        case 26:
                                            applyMenuChoice(menu, item);
                                            continue;
                                        case 31:
                                            MenuScreen.selectItem(menu, item);
                                            continue;
                                        case 35:
                                            MenuScreen.selectItem(menu, item);
                                            continue;
                                        case 42:
                                            // For example, with pageCount 3 the menu closes at
                                            // pageIndex 2, while at pageIndex 1 it shows page 2.
                                            if (pageIndex >= pageCount - 1) {
                                                popState();
                                                continue;
                                            }
                                            selectPage(menu, pageIndex + 1);
                                            continue;
                                        default:
                                            System.out.println("unrecognized Menu type " + extractIndex(menu));
                                            throw new NullPointerException();
                                    }
                                }
                            case 17:
                                {
                                    listCancelled = false;
                                    // Field 33 holds a target screen; zero means there is none,
                                    // and the menu closes instead.
                                    int target = readInt(listener, 33);
                                    if (target != 0) {
                                        pushState(target);
                                        continue;
                                    }
                                    popState();
                                    continue;
                                }
                            case 18:
                                GameHud.onAction(listener);
                                continue;
                            case 24:
                            case 30:
                                continue;
                            case 27:
                                popState();
                                continue;
                            case 28:
                                popState();
                                continue;
                            case 32:
                                // two-step pick: first choice, then second choice unless the pick is fixed
                                switch (selectionPhase) {
                                    case 0:
                                        // An unavailable entry is skipped through continue, which
                                        // leaves selectionPhase as it was and the menu open.
                                        if (isAvailable(selectionMap[cursorIndex])) {
                                            // firstChoice keeps the cursor position, while
                                            // firstSelection keeps the entry found at that
                                            // position.
                                            firstChoice = cursorIndex;
                                            if (!quickPick && !opponentFixed) {
                                                selectionPhase = 1;
                                            } else {
                                                selectionPhase = 2;
                                                startMatch();
                                            }
                                            firstSelection = selectionMap[cursorIndex];
                                            applySelection();
                                            // The right card now follows the cursor: drawn
                                            // again from a clear screen, as a cursor move is.
                                            redrawScreen();
                                            // break leaves only the phase switch so that the
                                            // selectionPhase == 2 check below runs; continue skips
                                            // that check.
                                            break;
                                        }
                                        continue;
                                    case 1:
                                        if (isAvailable(selectionMap[cursorIndex])) {
                                            selectionPhase = 2;
                                            secondSelection = selectionMap[cursorIndex];
                                            applySelection();
                                            startMatch();
                                            break;
                                        }
                                        continue;
                                    default:
                                        break;
                                }
                                // Only a completed pick stops all sound and closes the menu; after
                                // the first of two picks the menu stays open for the second.
                                if (selectionPhase == 2) {
                                    SoundManager.stopPlayback();
                                    popState();
                                }
                                continue;
                            case 34:
                                finishStatEdit(listener);
                                continue;
                            case 39:
                                pushState(ScreenIds.TITLE);
                                continue;
                            case 44:
                                dialogCancelled = false;
                                popState();
                                continue;
                            default:
                                System.out.println("unrecognized UIListener type " + extractIndex(listener));
                                throw new NullPointerException();
                        }
                    }
                }
                break;
            case 2:
            case 18:
                // 0x46 covers bits 1, 2 and 6, so back dispatch is independent of the confirm
                // bits.
                if ((flags & 0x46) != 0) {
                    Enumeration listeners = uiListeners.elements();
                    while (listeners.hasMoreElements()) {
                        int listener = (Integer) listeners.nextElement();
                        switch (extractIndex(listener)) {
                            case 5:
                                menuCancelled = true;
                                // Flag bit 2 of the listener resets the HUD and menus and pushes
                                // TITLE then MAIN_MENU. Otherwise, bit 1 keeps the menu open on
                                // back.
                                if ((flagsOf(listener) & 2) != 0) {
                                    GameHud.resetState();
                                    clearQueue();
                                    pushState(ScreenIds.TITLE);
                                    pushState(ScreenIds.MAIN_MENU);
                                    hide();
                                    continue;
                                }
                                if ((flagsOf(listener) & 1) == 0) {
                                    popState();
                                }
                                continue;
                            case 17:
                                listCancelled = true;
                                popState();
                                continue;
                            case 18:
                                GameHud.onCallback(listener);
                                continue;
                            case 24:
                                GameCanvas.getInstance().cancel();
                                popState();
                                continue;
                            case 27:
                                popState();
                                continue;
                            case 28:
                                popState();
                                continue;
                            case 30:
                                continue;
                            case 32:
                                cancelPick = true;
                                popState();
                                continue;
                            case 34:
                                // Back sets returnMode to 4 before opening the dialog, while
                                // confirm opens it with returnMode left unchanged.
                                returnMode = 4;
                                finishStatEdit(listener);
                                continue;
                            case 39:
                                GameMIDlet.getInstance().stopLoop();
                                continue;
                            case 44:
                                dialogCancelled = true;
                                popState();
                                continue;
                            default:
                                System.out.println("unrecognized UIListener type " + extractIndex(listener));
                                throw new NullPointerException();
                        }
                    }
                    // When any 0x46 bit is set, this break skips the 0x20 exit handling below.
                    break;
                }
                if ((flags & 0x20) != 0) {
                    // With exit handling enabled, back from any screen other than TITLE quits at
                    // once, while on TITLE it shows EXIT_PROMPT instead.
                    if (currentState() != ScreenIds.TITLE) {
                        GameMIDlet.getInstance().stopLoop();
                        break;
                    }
                    pushState(ScreenIds.EXIT_PROMPT);
                    return false;
                }
                break;
            default:
                break;
        }
        return false;
    }


    /**
     * count tells how many entries of moves apply. Each type-37 handle gets the same arguments,
     * and any other type aborts with an exception.
     */
    public static void broadcastMatch(int fighter, int[] moves, int count) {
        Enumeration listeners = current.elements();
        while (listeners.hasMoreElements()) {
            int listener = (Integer) listeners.nextElement();
            switch (extractIndex(listener)) {
                case 37:
                    resizeMatchingSpan(listener, fighter, moves, count);
                    continue;
                default:
                    System.out.println("unrecognized FighterListener type " + extractIndex(listener));
                    throw new NullPointerException();
            }
        }
    }


    /**
     * Listeners get the old and new state before currentActionState is updated. flushFighter also
     * runs before the store, so it sees the old state too.
     */
    private static void changeState(int fighter, int newState) {
        int oldState = currentActionState[fighter];
        Enumeration listeners = current.elements();
        while (listeners.hasMoreElements()) {
            int listener = (Integer) listeners.nextElement();
            switch (extractIndex(listener)) {
                case 37:
                    // Transition A reports moves 13 then 11, and transition B reports 11 then 13.
                    // If both state pairs match, both reports are sent.
                    if (oldState == transitionFromA && newState == transitionToA) {
                        transitionMoves[0] = 13;
                        transitionMoves[1] = 11;
                        resizeMatchingSpan(listener, fighter, transitionMoves, 2);
                    }
                    if (oldState == transitionFromB && newState == transitionToB) {
                        transitionMoves[0] = 11;
                        transitionMoves[1] = 13;
                        resizeMatchingSpan(listener, fighter, transitionMoves, 2);
                    }
                    // These checks run only while bfMode is 1; currentStage selects which check
                    // applies.
                    if (bfMode == 1) {
                        switch (currentStage) {
                            case 5:
                                // In phase 5, reaching the state stored at lessonSteps[1][5][4]
                                // clears stageFiveCounted, and then the transition-A check below
                                // still runs.
                                if (newState == lessonSteps[bfMode][currentStage][4]) {
                                    stageFiveCounted = false;
                                }
                                break;
                            case 6:
                                break;
                            case 7:
                                // In phase 7, afterTransitionB is recalculated on every change: it
                                // is true only right after transition B.
                                if (oldState == transitionFromB && newState == transitionToB) {
                                    afterTransitionB = true;
                                    continue;
                                }
                                afterTransitionB = false;
                                continue;
                            default:
                                continue;
                        }
                        // Reached only from phases 5 and 6. afterTransitionA is true only right
                        // after transition A and is cleared by any other change.
                        if (oldState == transitionFromA && newState == transitionToA) {
                            afterTransitionA = true;
                            continue;
                        }
                        afterTransitionA = false;
                    }
                    continue;
                default:
                    System.out.println("unrecognized FighterListener type " + extractIndex(listener));
                    throw new NullPointerException();
            }
        }
        flushFighter(fighter);
        currentActionState[fighter] = newState;
    }


    private static void setStance(int fighter, int stance) {
        // A stance whose moveTable column 1 is zero clears stance effects. It also releases the
        // fighter's effect when currentActionState is 9.
        if (moveTable[stance][1] == 0) {
            clearStanceEffects(fighter);
            if (currentActionState[fighter] == 9) {
                FighterEffects.release(fighter, effectIds[fighter]);
            }
        }
        // Stance 0 reports the current fighter state to listeners, then resets the pending action
        // to -1, the speed factor to 1 and the combo counter to 0.
        if (stance == 0) {
            int state = currentActionState[fighter];
            Enumeration listeners = current.elements();
            while (listeners.hasMoreElements()) {
                int listener = (Integer) listeners.nextElement();
                switch (extractIndex(listener)) {
                    case 37:
                        onFighterEvent(listener, fighter, state);
                        continue;
                    default:
                        System.out.println("unrecognized FighterListener type " + extractIndex(listener));
                        throw new NullPointerException();
                }
            }
            flushFighter(fighter);
            pendingActions[fighter] = -1;
            speedFactors[fighter] = 1;
            comboCounters[fighter] = 0;
        }
        // actionState and its timestamp are written for every stance, including ones that skip
        // both blocks above.
        actionState[fighter] = stance;
        stanceStartTimes[fighter] = currentTime();
    }


    public static boolean processAction(int fighter, int keyCode) {
        // Input is ignored while the fighter is disabled or while the scene's timer runs (the
        // guard handleInput has). Past that point, only a fighter whose computerControlled is
        // false goes on.
        if (!disabled[fighter] && !isClockFrozen(sceneId)) {
            int action = KeyEventQueue.mapKeyCode(keyCode);
            if (!computerControlled[fighter]) {
                int move = toKeyCode(action);
                Enumeration listeners = current.elements();
                while (listeners.hasMoreElements()) {
                    int listener = (Integer) listeners.nextElement();
                    switch (extractIndex(listener)) {
                        // The history update below runs once for each type-37 handle, so the
                        // number of such handles sets how many times one move is recorded.
                        case 37:
                            // history full: drop the oldest segment and shift the rest down
                            if (totalLength() >= moveHistory.length) {
                                // shift is the length of the first segment. For example, rows
                                // {0,2},{2,3} with shift 2 move moveHistory down by two slots, and
                                // row 0 becomes {0,3}.
                                int shift = keySpans[0][1];
                                scrollOffset += shift * imageWidth(917504) + 7;
                                for (int k = shift; k < moveHistory.length; k++) {
                                    moveHistory[k - shift] = moveHistory[k];
                                }
                                for (int k = 1; k < keySpans.length; k++) {
                                    keySpans[k - 1][0] = keySpans[k][0] - shift;
                                    keySpans[k - 1][1] = keySpans[k][1];
                                }
                                // clearRange is given the last row index, since that row is left
                                // over after the shift.
                                clearRange(keySpans.length - 1);
                            }
                            // Only moves for which textIdFor(fromKeyCode(move)) returns a
                            // non-negative value enter the history.
                            if (textIdFor(fromKeyCode(move)) >= 0) {
                                int end = 0;
                                int k = 0;
                                // end adds up the lengths of the segments in use. For example,
                                // rows {0,2},{2,1} and then an unused row give end 3, so the
                                // unused row becomes {3,1} and the move goes into moveHistory[3].
                                while (k < keySpans.length) {
                                    int start = keySpans[k][0];
                                    int length = keySpans[k][1];
                                    if (start < 0 || length <= 0) {
                                        keySpans[k][0] = end;
                                        keySpans[k][1] = 1;
                                        break;
                                    }
                                    k++;
                                    end += length;
                                }
                                moveHistory[end] = move;
                            }
                            for (int k = 0; k < keySpans.length; k++) {
                                int start = keySpans[k][0];
                                int length = keySpans[k][1];
                                if (start < 0 || length <= 0) {
                                    break;
                                }
                            }
                            continue;
                        default:
                            System.out.println("unrecognized FighterListener type " + extractIndex(listener));
                            throw new NullPointerException();
                    }
                }
                // This is the only path that returns true: a fighter of type 6 whose receiveAction
                // accepts the move and that has remaining use enters state 6 with its default
                // frame.
                if (hasType(fighter, 6) && receiveAction(fighter, 2, move) && hasRemaining(fighter)) {
                    setFighterState(fighter, 6, -1);
                    return true;
                }
                // Moves 9, 10, 12, 14 and 16 restart item slots 5, 3, 1, 2 and 4, and move 19
                // starts the timer. Case 10 breaks instead of returning, but it still ends at the
                // final return false.
                switch (move) {
                    case 9:
                        restartItem(fighter, 5, -1);
                        return false;
                    case 10:
                        restartItem(fighter, 3, -1);
                        break;
                    case 12:
                        restartItem(fighter, 1, -1);
                        return false;
                    case 14:
                        restartItem(fighter, 2, -1);
                        return false;
                    case 16:
                        restartItem(fighter, 4, -1);
                        return false;
                    case 19:
                        startTimer(fighter);
                        return false;
                    default:
                        break;
                }
            }
        }
        return false;
    }


    public static void setFighterState(int fighter, int state, int frame) {
        // Entering state 6 from any other state resets the hitstun timer. The extra handling below
        // applies only when currentActionState is 9.
        if (state == 6 && actionType[fighter] != 6) {
            hitstunTimers[fighter] = 0;
            if (currentActionState[fighter] == 9) {
                // Attack kinds 0 to 4 pick sounds 14, 13, 10, 11 and 12; any other kind plays
                // nothing.
                switch (attackKinds[fighter]) {
                    case 0:
                        SoundManager.play(14, false);
                        break;
                    case 1:
                        SoundManager.play(13, false);
                        break;
                    case 2:
                        SoundManager.play(10, false);
                        break;
                    case 3:
                        SoundManager.play(11, false);
                        break;
                    case 4:
                        SoundManager.play(12, false);
                        break;
                    default:
                        break;
                }
                if (!muted) {
                    guardTimers[fighter] = 0;
                    int side;
                    // Fighter 1 maps to side 1 and every other fighter to side 2, so fighter 0
                    // uses side 2.
                    if (fighter != 1) {
                        side = 2;
                    } else {
                        side = 1;
                    }
                    GameHud.startAnimation(110, side);
                }
                clearDash(fighter);
            }
        }
        // Leaving state 6 with the combo flag set plays animation 108 once, because the flag is
        // cleared here. While muted, the flag stays set.
        if (state != 6 && actionType[fighter] == 6 && comboFlags[fighter] && !muted) {
            comboFlags[fighter] = false;
            int side;
            if (fighter == 1) {
                side = 1;
            } else {
                side = 2;
            }
            GameHud.startAnimation(108, side);
        }
        if (actionType[fighter] != state) {
            int newEvent = frameData[state][3];
            int oldEvent = frameData[actionType[fighter]][3];
            // Listeners are told only when the old or the new state has an event, and they get the
            // old state's event id, which may be -1.
            if (newEvent != -1 || oldEvent != -1) {
                Enumeration listeners = current.elements();
                while (listeners.hasMoreElements()) {
                    int listener = (Integer) listeners.nextElement();
                    switch (extractIndex(listener)) {
                        case 37:
                            onFighterEvent(listener, fighter, oldEvent);
                            continue;
                        default:
                            System.out.println("unrecognized FighterListener type " + extractIndex(listener));
                            throw new NullPointerException();
                    }
                }
            }
        }
        actionType[fighter] = state;
        // The tick is recorded for every call, even when the state does not change.
        actionStartTimes[fighter] = currentTime();
        if (frame == -1) {
            // A frame of -1 means the state's default frame. If that default is -1 too, no
            // animation starts.
            frame = frameData[actionType[fighter]][0];
        }
        if (frame != -1) {
            int tick = currentTime();
            int frameCount = frameData[actionType[fighter]][2];
            int animation = attackValues[fighter][frame];
            boolean looping;
            // For example, a frameData row {4, 1, 8, -1} with frame -1 starts
            // frameTable[fighter][4] for 8 frames, looping.
            if (frameData[actionType[fighter]][1] == 1) {
                looping = true;
            } else {
                looping = false;
            }
            startFighterAnim(fighter, tick, frameCount, animation, looping);
        }
    }

    /*
     * Runs a two-fighter battle as shared static state, with arrays indexed by fighter 0 or 1. Each
     * call to updateFighter resolves one fighter's tick in order: timers and meters, an AI reaction to
     * the opponent, hit resolution against the other side, attack start, movement, and then animation
     * frame advance with end-of-action handling. Hits and fighter events drive stage counters held in
     * lessonSteps, which call resolveEvent once a stage goal is met. handleKeyInput moves a five-tab
     * cursor and shifts points between the first three tab values and a shared pool.
     */
    private static final byte[] moveTypeTable = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    private static byte[][] animData;
    private static int[] animIndex;
    private static boolean[] frameLoaded;
    private static int[] animSet;
    private static boolean event13Seen;
    private static boolean event12Seen;
    private static int[] blockState;
    private static int[] frameStartTimes;
    private static boolean[] doneFlags;
    private static boolean raiseHeld;
    private static boolean dirty3;
    /**
     * Per-slot state row; setupSlot writes columns 1 to 6 and then calls pickBranch.
     */
    private static int[][] stateLengths;
    private static boolean lowerHeld;
    private static int activeTab;
    private static boolean moved;
    private static int focus;
    private static int[] advances;
    private static int axCount;
    private static int bfMode;
    private static int[] aiMode;
    private static int[] yOffsets;
    private static int[] strengthScale;
    private static int[] fighterIds;
    private static int[] damageDone;
    private static int[] categories;
	/**
	 * Timestamp of each fighter's previous update; updateFighter always stores now here at the
	 * end, so the next call's elapsed time is measured from it.
	 */
    private static int[] lastUpdateTimes;
    private static int[] cdValues;
    private static int[] baseHits;
	/**
	 * Holds this tick's horizontal displacement (speed times elapsed divided by 1000); it is
	 * overwritten each tick, not accumulated.
	 */
    private static int[] xOffsets;
    public static boolean[] cyclic;
    public static boolean[] requestedMirrored;
    public static int[] hitTimes;
    public static int dgSize;
    public static int defaultIndex;


	/**
	 * The labeled block updateBlock lets the post-hit state changes skip movement by breaking out,
	 * while the animation step and the lastUpdateTimes timestamp below it still run. Action type 11
	 * takes a reduced path that only draws status and may trigger an action.
	 */
	public static void updateFighter(int fighter) {
		int now = currentTime();
		updateBlock: {
			if (actionType[fighter] != 11) {
				if (actionType[fighter] != 11) {
					for (int side = 0; side < 2; side++) {
						// A nonzero kind is cleared once 3500 time units have passed since
						// hitTimes for that side.
						if (kinds[side] != 0 && currentTime() - hitTimes[side] > 3500) {
							kinds[side] = 0;
						}
						if (active[side]) {
							int remaining = remainingTime(side);
							// When an active side's remaining time runs out, the remaining value
							// goes into timerValues before onExhausted. If muted is set,
							// timerValues is then refilled to maxValues.
							if (remaining <= 0) {
								timerValues[side] = remaining;
								onExhausted(side);
								if (muted) {
									timerValues[side] = maxValues[side];
								}
							}
						}
					}
					if (!disabled[fighter] && computerControlled[fighter]) {
						int opponent = 1 - fighter;
						int roll = randomRoll();
						int opponentAttacking;
						// The opponent counts as attacking when its current move is 7, or when its
						// action state is neither 0 nor 7 and the move's threshold byte (offset 1)
						// exceeds this tick's roll.
						if (currentActionState[opponent] != 7) {
							switch (actionState[opponent]) {
								case 0:
								case 7:
									opponentAttacking = 0;
									break;
								default:
									if (cellData[actionIndex[opponent]][currentActionState[opponent] * 13 + 1] > roll) {
										opponentAttacking = 1;
										break;
									}
									opponentAttacking = 0;
									break;
							}
						} else {
							opponentAttacking = 1;
						}
						int shouldReact;
						// A reaction is only triggered while pendingCount is under 4, so a busy
						// queue suppresses AI responses.
						if (opponentAttacking != 0 && totalLength() < 4) {
							shouldReact = 1;
						} else {
							shouldReact = 0;
						}
						// Type 0 always sets up a slot. Type 5 steps out (applyAction 5) only when
						// no reaction is needed. Types 6 to 9 and 12 never react, and every other
						// type reacts only when the opponent is attacking.
						switch (actionType[fighter]) {
							case 0:
								setupSlot(fighter, roll, shouldReact);
								break;
							case 5:
								if (shouldReact == 0) {
									applyAction(fighter, 5);
									setupSlot(fighter, roll, shouldReact);
								}
								break;
							case 6:
							case 7:
							case 8:
							case 9:
							case 12:
								break;
							default:
								if (shouldReact != 0) {
									setupSlot(fighter, roll, shouldReact);
								}
								break;
						}
					}
					int mask = lengthAt(fighter);
					if (mask != 0) {
						// Walks bits 0 to 7 of the mask and stops at the first set bit for which
						// receiveAction succeeds.
						for (int bit = 0; bit < 8 && ((1 << bit & mask) == 0 || !receiveAction(fighter, 1, bit)); bit++) {}
						// The mask is read again after receiveAction; hit resolution only runs
						// when bit 0 is still set.
						if ((1 & lengthAt(fighter)) != 0) {
							int moveId = currentActionState[fighter];
							byte hitThreshold = cellData[actionIndex[fighter]][moveId * 13 + 1];
							byte power = cellData[actionIndex[fighter]][moveId * 13 + 3];
							byte reaction = cellData[actionIndex[fighter]][moveId * 13 + 4];
							byte hitKind = cellData[actionIndex[fighter]][moveId * 13 + 0];
							for (int target = 0; target < 2; target++) {
								if (target != fighter) {
									int hits = hitCounts[fighter];
									int recoil = -1;
									int hitLands;
									// A threshold of -1 makes the hit always land. Otherwise it
									// lands only when a fresh roll is below the threshold.
									if (hitThreshold != -1 && randomRoll() >= hitThreshold) {
										hitLands = 0;
									} else {
										hitLands = 1;
									}
									if (hitLands != 0) {
										int targetDown;
										if (!matchesValue(target, 3) && !matchesValue(target, 12)) {
											targetDown = 0;
										} else {
											targetDown = 1;
										}
										int notSpecial;
										if (currentActionState[fighter] != 8) {
											notSpecial = 1;
										} else {
											notSpecial = 0;
										}
										// The XOR lets move 8 hit only a target matching state 3
										// or 12, and every other move hit only a target matching
										// neither.
										if ((targetDown ^ notSpecial) != 0) {
											int rage;
											if (active[fighter]) {
												rage = GameTuning.rageFactor;
											} else {
												rage = 1;
											}
											// With hits=1 the combo term is 32 and rage 1 gives
											// 32>>5=1, so damage is strengthScale*power. With
											// hits=3 and comboBonus 50, 64*50/100=32 gives
											// 64>>5=2, which doubles it. The rage factor applies
											// only while the attacker is active.
											int damage = strengthScale[fighter] * (rage * (32 + (hits - 1 << 5) * GameTuning.comboBonus / 100) >> 5) * power;
											if (!active[fighter] && currentActionState[fighter] != 9) {
												// Meter gain uses the damage before any guard
												// reduction and is capped at guardLimit; move 9 and
												// active fighters gain nothing.
												timerValues[fighter] += damage * GameTuning.rageGainFactor;
												if (timerValues[fighter] > maxValues[fighter]) {
													timerValues[fighter] = maxValues[fighter];
												}
											}
											if (targetDown == 0 && kinds[target] == 0) {
												int evaded;
												evade: {
													// A target that cannot act never evades. Above 15
													// pending it always evades. Below 3 it may evade
													// only if opponentIdle, and the attacker's weight is
													// tripled. From 3 to 15 the target's weight is
													// doubled.
													if (TurnController.canAct(target)) {
														if (totalLength() <= 15) {
															int targetWeight = weights[target];
															int attackerWeight = weights[fighter];
															if (totalLength() < 3) {
																if (!TurnController.opponentIdle(target)) {
																	evaded = 0;
																	break evade;
																}
																attackerWeight *= 3;
															} else {
																targetWeight *= 2;
															}
															// The roll ranges from 1 to the weight sum, so
															// evasion odds are
															// targetWeight/(targetWeight+attackerWeight). For
															// example, weights 2 and 3 evade on rolls 1 and 2
															// out of 5.
															if (targetWeight >= Math.abs(random.nextInt()) % (targetWeight + attackerWeight) + 1) {
																evaded = 1;
															} else {
																evaded = 0;
															}
														} else {
															evaded = 1;
														}
													} else {
														evaded = 0;
													}
												}
												if (evaded != 0) {
													if (!receiveAction(fighter, 3, 2)) {
														receiveAction(target, 3, 2);
													}
													// On evasion the dispatch falls back from fighter to
													// target as below, and the rest of this hit is
													// skipped.
													continue;
												}
											}
											int targetGuarding;
											if (actionType[target] == 5) {
												targetGuarding = 1;
											} else {
												targetGuarding = 0;
											}
											int guarded;
											// A guarding target (type 5) blunts every move except
											// 9.
											if (targetGuarding != 0 && currentActionState[fighter] != 9) {
												guarded = 1;
											} else {
												guarded = 0;
											}
											if (hits > 1) {
												comboFlags[fighter] = true;
											} else {
												comboFlags[fighter] = false;
											}
											if (targetGuarding != 0) {
												if (currentActionState[fighter] != 9) {
													int level = fighterIds[target];
													int levelCode = levelCodes[level];
													int divisor;
													if (targetGuarding != 0) {
														divisor = strengthScale[target];
													} else {
														divisor = 32;
													}
													// Guarded damage is scaled by the target level's
													// code over its strength and then shifted down by 5.
													// For example, 100*64/2=3200, which gives 100.
													damage = damage * levelCode / divisor >> 5;
												}
											} else if (active[fighter]) {
												GameHud.startShake(5, 5, 200);
											}
											if (fighter == 1) {
												// bonusPerTick accumulates all damage dealt by
												// fighter 1, guarded or not.
												bonusPerTick += damage;
											}
											if (kinds[target] == 0) {
												damageDone[fighter] += damage;
											}
											scores[target] -= damage;
											if (scores[target] < 0) {
												scores[target] = 0;
											}
											switch (kinds[target]) {
												case 2:
													applyHit(fighter, target, 1);
													break;
												default:
													break;
											}
											// Stun triggers once the attacker's running damage
											// reaches stunDamage percent of the target's max
											// health. For example, a max of 200 at 30 percent
											// stuns at 60.
											if (kinds[target] == 0 && damageDone[fighter] >= fullScore(target) * GameTuning.stunDamage / 100) {
												applyHit(fighter, target, 2);
											}
											// notify listeners; type 37 advances the current stage's hit counter
											Enumeration listeners = current.elements();
											while (listeners.hasMoreElements()) {
												int listener = (Integer) listeners.nextElement();
												switch (extractIndex(listener)) {
													case 37:
														// Only the player's hits count, and none while
														// stepPictureStart is 0 or more.
														if (stepPictureStart < 0 && fighter == PLAYER_SIDE) {
															switch (bfMode) {
																case 0:
																	switch (currentStage) {
																		case 3:
																		case 4:
																		case 5:
																		case 6:
																			if (moveId == lessonSteps[bfMode][currentStage][4]) {
																				lessonSteps[bfMode][currentStage][5]++;
																				// The first two matching hits play a cue of 3 minus
																				// the count (2, then 1); the third resolves the
																				// stage.
																				if (lessonSteps[bfMode][currentStage][5] < 3) {
																					playCue(3 - lessonSteps[bfMode][currentStage][5]);
																					continue;
																				}
																				resolveEvent();
																			}
																			continue;
																		case 7:
																			if (active[1]) {
																				lessonSteps[bfMode][currentStage][5]++;
																				if (lessonSteps[bfMode][currentStage][5] < 3) {
																					playCue(3 - lessonSteps[bfMode][currentStage][5]);
																					continue;
																				}
																				resolveEvent();
																			}
																			continue;
																		default:
																			continue;
																	}
																case 1:
																	switch (currentStage) {
																		case 0:
																		case 1:
																		case 2:
																		case 3:
																		case 4:
																		case 5:
																			// Stage 5 counts only once: stageFiveCounted is set
																			// on the first pass and later passes skip it.
																			if (currentStage == 5) {
																				if (stageFiveCounted) {
																					continue;
																				}
																				stageFiveCounted = true;
																			}
																			if (moveId == lessonSteps[bfMode][currentStage][4]) {
																				lessonSteps[bfMode][currentStage][5]++;
																				if (lessonSteps[bfMode][currentStage][5] < 3) {
																					playCue(3 - lessonSteps[bfMode][currentStage][5]);
																					continue;
																				}
																				resolveEvent();
																			}
																			continue;
																		case 6:
																			// The flag is consumed here, so each hit of the
																			// matched move counts only once per setting of
																			// afterTransitionA.
																			if (moveId == transitionToA && afterTransitionA) {
																				afterTransitionA = false;
																				lessonSteps[bfMode][currentStage][5]++;
																				if (lessonSteps[bfMode][currentStage][5] < 3) {
																					playCue(3 - lessonSteps[bfMode][currentStage][5]);
																					continue;
																				}
																				resolveEvent();
																			}
																			continue;
																		case 7:
																			if (moveId == transitionToB && afterTransitionB) {
																				afterTransitionB = false;
																				lessonSteps[bfMode][currentStage][5]++;
																				if (lessonSteps[bfMode][currentStage][5] < 3) {
																					playCue(3 - lessonSteps[bfMode][currentStage][5]);
																					continue;
																				}
																				resolveEvent();
																			}
																			continue;
																		default:
																			continue;
																	}
																default:
																	continue;
															}
														}
														continue;
													default:
														// Any listener type other than 37 aborts the update
														// by throwing after printing its type.
														System.out.println("unrecognized FighterListener type " + extractIndex(listener));
														throw new NullPointerException();
												}
											}
											// Targets of kind 1 always get item 8 with argument 3
											// and go on to dispatch. Other targets get a reaction,
											// and dispatch happens only if blockOpponent allows
											// it.
											if (kinds[target] != 1) {
												if (!TurnController.reachedEnd(fighter)) {
													switch (reaction) {
														case 0:
															if (targetDown == 0) {
																// Hit kinds 0 and 1 map to recoil 5 and 6, and kind
																// 3 takes its recoil from alternateRecoil; any other kind
																// leaves recoil at -1.
																switch (hitKind) {
																	case 0:
																		recoil = 5;
																		break;
																	case 1:
																		recoil = 6;
																		break;
																	case 3:
																		recoil = TurnController.alternateRecoil(target);
																		break;
																	default:
																		break;
																}
																if (guarded == 0) {
																	restartItem(target, 7, recoil);
																}
															}
															if (guarded == 0) {
																// A recoil of 3 plays the target's track; any other
																// value plays one of the random numbered sounds.
																if (recoil != 3) {
																	SoundManager.play(randomBetween(0, 3), false);
																	break;
																}
																playSelectSound(target);
															}
															break;
														case 1:
															if (guarded == 0) {
																playSelectSound(target);
																restartItem(target, 7, 3);
															}
															break;
														default:
															break;
													}
												} else {
													restartItem(target, 7, 3);
												}
												if (!TurnController.blockOpponent(target)) {
													continue;
												}
											} else {
												restartItem(target, 8, 3);
											}
											int dispatchMode;
											if (guarded != 0) {
												dispatchMode = 1;
											} else {
												dispatchMode = 0;
											}
											// Mode 1 marks a guarded hit. The attacker gets the
											// first chance to dispatch, and the target is tried
											// only if that fails.
											if (!receiveAction(fighter, 3, dispatchMode)) {
												receiveAction(target, 3, dispatchMode);
											}
										}
									}
								}
							}
						}
					}
					if (actionType[fighter] == 7 && doneFlags[fighter]) {
						// When a type-7 action finishes, a fighter in state 3 off frame 0 returns
						// to its base move, and a kind-2 fighter switches to item 12. Either case
						// skips attack start and movement for this tick.
						if (matchesValue(fighter, 3) && animIndex[fighter] != 0) {
							restartItem(fighter, baseMove[fighter], -1);
							break updateBlock;
						}
						if (kinds[fighter] == 2) {
							restartItem(fighter, 12, -1);
							break updateBlock;
						}
					}
					attack: {
						// An idle type-6 fighter starts its stored attack; other types start it
						// only when animationEnded holds.
						if (actionType[fighter] == 6) {
							int idle;
							if (actionState[fighter] != 0) {
								idle = 0;
							} else {
								idle = 1;
							}
							if (idle != 0) {
								restartItem(fighter, attackMask[fighter], attackDelays[fighter]);
								break attack;
							}
						}
						if (actionType[fighter] != 6 && animationEnded(fighter)) {
							restartItem(fighter, attackMask[fighter], attackDelays[fighter]);
						}
					}
					int speedX = 0;
					int speedY = 0;
					int elapsed = now - lastUpdateTimes[fighter];
					int direction;
					// directionFlags mirrors every horizontal and vertical speed below.
					if (directionFlags[fighter]) {
						direction = -1;
					} else {
						direction = 1;
					}
					updateEffect(fighter);
					switch (actionType[fighter]) {
						case 1:
							speedX = -2457 * direction;
							break;
						case 2:
							speedX = 3072 * direction;
							break;
						case 3:
							speedY = -35840 * direction;
							break;
						case 4:
							speedY = 35840 * direction;
							break;
						case 6:
							{
								int speed;
								if (actionState[fighter] != 0) {
									// Move 9 on actionIndex 4 takes its speed from TurnController.
									// Other moves spread the distance byte (shifted left 10) over
									// the frame duration. For example, byte 3 over a duration of
									// 20*50=1000 gives 3072.
									if (currentActionState[fighter] == 9 && actionIndex[fighter] == 4) {
										speed = TurnController.getSpeed(fighter);
									} else {
										byte slot = moveTypeTable[currentActionState[fighter]];
										int duration = 20 * readUShort(attackValues[fighter][slot]);
										speed = (cellData[actionIndex[fighter]][currentActionState[fighter] * 13 + 2] << 10) * 1000 / duration;
									}
								} else {
									speed = 0;
								}
								speedX = -speed;
								break;
							}
						case 7:
							// In state 3 the step speed is used; otherwise the fighter drifts at a
							// fixed 512.
							if (matchesValue(fighter, 3)) {
								speedX = stepSpeed(fighter);
								break;
							}
							speedX = 512;
							break;
						case 8:
							// Type 8 lasts only while kind is 1, and type 12 only while kind is 2;
							// otherwise the fighter is sent back to its base move or to item 0.
							if (kinds[fighter] != 1) {
								restartItem(fighter, baseMove[fighter], -1);
								break;
							}
							speedX = stepSpeed(fighter);
							break;
						case 12:
							if (kinds[fighter] != 2) {
								restartItem(fighter, 0, -1);
							}
							break;
						default:
							break;
					}
					// Speeds are per 1000 time units, so speed times elapsed divided by 1000 gives
					// the displacement. Any nonzero value sets the shared moved flag.
					int dx = speedX * elapsed;
					if (dx != 0) {
						moved = true;
						xOffsets[fighter] = dx / 1000;
					}
					int dy = speedY * elapsed;
					if (dy != 0) {
						moved = true;
						yOffsets[fighter] = dy / 1000;
					}
				}
			} else {
				updateEffect(fighter);
				// Type 11 triggers its action from the frameData row for the type, using
				// attackValues entry 19 and looping when column 1 is 1.
				if (animationEnded(fighter) && matchesValue(fighter, 12)) {
					int start = currentTime();
					int frames = frameData[actionType[fighter]][2];
					int frameSlot = attackValues[fighter][19];
					boolean looping;
					if (frameData[actionType[fighter]][1] == 1) {
						looping = true;
					} else {
						looping = false;
					}
					startFighterAnim(fighter, start, frames, frameSlot, looping);
				}
			}
		}
		// Category 4 or an aiMode of -1 skips frame advance and action finishing entirely.
		if (categories[fighter] != 4 && aiMode[fighter] != -1) {
			if (!doneFlags[fighter]) {
				blockState[fighter] = 0;
				int anim = animSet[fighter];
				int frame = animIndex[fighter];
				int frameTime = now - frameStartTimes[fighter];
				boolean mirrored = requestedMirrored[fighter];
				boolean loop = cyclic[fighter];
				int animDuration = readUShort(anim);
				int count = frameCount(anim);
				// Frames are mapped through mirrorIndex before stepping and mapped back after, so
				// advancing works in display order whether or not the animation is mirrored.
				int shown = mirrorIndex(anim, frame, mirrored);
				int frameDuration;
				if (loop) {
					frameDuration = animDuration / count;
				} else {
					frameDuration = animDuration / count;
				}
				int nextFrame;
				if (loop) {
					nextFrame = (shown + 1) % count;
				} else {
					nextFrame = Math.min(shown + 1, count - 1);
				}
				int chosenFrame;
				// The display moves to the next frame once the time on the current frame reaches
				// an equal share of the total duration. Looping animations wrap to 0, and others
				// stop on the last frame.
				if (frameTime < frameDuration) {
					chosenFrame = shown;
				} else {
					chosenFrame = nextFrame;
				}
				int newFrame = mirrorIndex(anim, chosenFrame, mirrored);
				if (newFrame != animIndex[fighter]) {
					animIndex[fighter] = newFrame;
					// A frame change restarts the frame timer and loads that frame's entry byte
					// into blockState for this tick.
					frameStartTimes[fighter] = now;
					blockState[fighter] = entryByte(animSet[fighter], animIndex[fighter]);
				}
				int endAnim = animSet[fighter];
				int endFrame = animIndex[fighter];
				int endTime = now - frameStartTimes[fighter];
				boolean endMirrored = requestedMirrored[fighter];
				boolean endLoop = cyclic[fighter];
				int finished;
				// Only non-looping animations finish, and only after the last frame has been shown
				// for its full share.
				if (!endLoop) {
					int lastCount = frameCount(endAnim);
					if (mirrorIndex(endAnim, endFrame, endMirrored) == lastCount - 1) {
						int endDuration = readUShort(endAnim);
						int lastDuration;
						if (endLoop) {
							lastDuration = endDuration / lastCount;
						} else {
							lastDuration = endDuration / lastCount;
						}
						if (endTime >= lastDuration) {
							finished = 1;
						} else {
							finished = 0;
						}
					} else {
						finished = 0;
					}
				} else {
					finished = 0;
				}
				if (finished != 0) {
					// When a finish is flagged and no frame byte was produced, the -128 marker is
					// reported.
					if (blockState[fighter] == 0) {
						blockState[fighter] = -128;
					}
					doneFlags[fighter] = true;
				}
			} else if (blockState[fighter] != 0 && (blockState[fighter] & 0x80) == 0) {
				blockState[fighter] = -128;
			} else {
				blockState[fighter] = 0;
			}
			// aiMode 3 never auto-finishes. Otherwise a done animation with a loaded frame
			// finishes at once; a done mode-0 action then moves on by category, where category 2
			// starts a timed phase and enters mode 2.
			if (aiMode[fighter] != 3) {
				if (doneFlags[fighter] && frameLoaded[fighter]) {
					finishAction(fighter);
				} else {
					switch (aiMode[fighter]) {
						case 0:
							if (doneFlags[fighter]) {
								switch (categories[fighter]) {
									case 0:
										aiMode[fighter] = 1;
										break;
									case 1:
									case 3:
										finishAction(fighter);
										break;
									case 2:
										startPhase(fighter, now);
										aiMode[fighter] = 2;
										break;
									default:
										break;
								}
							}
							break;
						case 2:
							if (doneFlags[fighter]) {
								finishAction(fighter);
							}
							break;
						default:
							break;
					}
				}
			}
		}
		lastUpdateTimes[fighter] = now;
	}


	/**
	 * Resets offsets, loaded data and the db state, in that order.
	 */
	public static void resetBattle() {
		resetOffsets();
		resetLoaded();
		resetDbState();
	}


	/**
	 * Counts the player's fighter events toward stage goals only when bfMode is not 2 and
	 * stepPictureStart is negative; only mode 0 stages react. Stages 0 and 1 each need two
	 * distinct events seen in any order, and stage 2 counts a single matching event three times,
	 * like the hit counters in updateFighter.
	 */
	private static void onFighterEvent(int source, int target, int eventId) {
		if (bfMode != 2 && stepPictureStart < 0 && target == PLAYER_SIDE) {
			switch (bfMode) {
				case 0:
					switch (currentStage) {
						case 0:
							switch (eventId) {
								case 11:
									event11Seen = true;
									break;
								case 12:
									event12Seen = true;
									break;
								default:
									break;
							}
							if (event12Seen && event11Seen) {
								resolveEvent();
							}
							break;
						case 1:
							switch (eventId) {
								case 13:
									event13Seen = true;
									break;
								case 14:
									event14Seen = true;
									break;
								default:
									break;
							}
							if (event13Seen && event14Seen) {
								resolveEvent();
							}
							break;
						case 2:
							if (eventId == lessonSteps[bfMode][currentStage][4]) {
								lessonSteps[bfMode][currentStage][5]++;
								if (lessonSteps[bfMode][currentStage][5] < 3) {
									playCue(3 - lessonSteps[bfMode][currentStage][5]);
								} else {
									resolveEvent();
								}
							}
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
			if (currentStage < lessonSteps[bfMode].length) {
				return;
			}
		}
	}


	/**
	 * Keys map to four actions: move the tab cursor left, move it right, lower the current value,
	 * or raise it. refreshStatPanel always runs afterwards, even for unmapped keys.
	 */
	public static void handleKeyInput(int keyState, int keyCode) {
		switch (KeyEventQueue.mapKeyCode(keyCode)) {
			case 3:
			case 10:
				lowerHeld = false;
				raiseHeld = false;
				// Five tabs wrap: left from 0 goes to 4, and right from 4 goes to 0. Moving the
				// cursor clears both layout flags.
				--activeTab;
				if (activeTab < 0) {
					activeTab = 4;
				}
				break;
			case 4:
			case 16:
				lowerHeld = false;
				raiseHeld = false;
				++activeTab;
				if (activeTab >= 5) {
					activeTab = 0;
				}
				break;
			case 5:
			case 12:
				// Only tabs 0 to 2 hold values. Lowering stops at savedStats and adds the point to
				// the pool; for example, 10 with a floor of 8 becomes 9 with a pool of 1.
				if (activeTab < 3 && editStats[activeTab] > savedStats[activeTab]) {
					--editStats[activeTab];
					++editLevel;
				}

				lowerHeld = true;
				break;
			case 6:
			case 14:
				// Raising needs a point in the pool and stops at 50, so the 9 with a pool of 1
				// returns to 10 with a pool of 0.
				if (activeTab < 3 && editLevel > 0 && editStats[activeTab] < 50) {
					++editStats[activeTab];
					--editLevel;
				}

				raiseHeld = true;
				break;
			default:
				break;
		}

		refreshStatPanel();
	}

    /*
     * Holds two kinds of state: static tables indexed by slot, where slots 0 and 1 stand for two sides
     * and `1 - slot` is always the other one, and per-instance image and sound state. An instance
     * takes a PNG byte buffer and finds its palette and image data. It then builds one Image for each
     * wanted palette set (0 to 3) and frame by changing the buffer through flipImage and shiftPalette
     * before each Image.createImage. Once both constructors finish, the working buffer is dropped and
     * setFrame and setSet use the prebuilt images; otherwise they rebuild from the buffer. Static
     * methods fill slot tables, substitute text placeholders, draw tile runs from dataBytes and route
     * KeyEventQueue.mapKeyCode actions to game actions.
     */
    public static int[] offsets;
    private static int[] startPositions;
    private static int[][] fieldTable;
    private static int[] layerDepths;
    private static int[] queueValues;
    private static int[] rowValues;
    private static int[] auxTable;
    private static int moveQueueMax;
    private static int[] actionTable;
    private static int ownerCount;
    private static int verticalIndex;
    private static int backgroundIndex;
    private static int[] requestedAnims;
    private static int branchCount;
    private static int[] columnWidths;
    private static int[] cueIds;
    private static int[] keyStates;
    private static int[] pageLabelIds;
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
    public static boolean[] activeSlots;
    public static boolean[] mirrorFlags;
    public static int[][] attackValues;
    public static boolean[] controlFlags;
    /**
     * Images indexed by palette set (0-3) and then frame; a set that was not requested stays null.
     */
    private Image[][] frameImages;
    private long startTime;
    public Vector items;


    private static void setupSlot(int slot, int type, int shouldReact) {
        // Tier from type: 65 and up gives 3, 43-64 gives 2, 35-42 gives 1, lower gives 0; for
        // example type 50 gives 2.
        stateLengths[slot][1] = type >= 43 ?
                (type >= 65 ?
                        3 :
                        2) :
                type >= 35 ?
                        1 :
                        0;
        stateLengths[slot][2] = shouldReact;
        stateLengths[slot][3] = scores[slot] == fullScore(slot) ? 0 : 1;
        // Quarter of the maximum reached: current 30 of max 100 gives 30 / 25 = 1, and a full
        // value gives 4.
        stateLengths[slot][4] = scores[slot] / (fullScore(slot) / 4);
        if (active[slot])
            stateLengths[slot][5] = 0;
        else
            stateLengths[slot][5] = 1;
        // Column 6 codes the other slot's status: kind 0 with action 8 or 9 gives 4, kind 2 gives
        // 2 and kind 1 gives 3. Every other case falls to the line below and gives 1 or 0 by
        // whether the other slot is active. Every path calls pickBranch after writing it.
        switch (kinds[1 - slot]) {
            case 0:
                switch (actionType[1 - slot]) {
                    case 9:
                    case 8:
                        stateLengths[slot][6] = 4;
                        pickBranch(slot, 0);
                        return;
                    default:
                        break;
                }
                break;
            case 2:
                stateLengths[slot][6] = 2;
                pickBranch(slot, 0);
                return;
            case 1:
                stateLengths[slot][6] = 3;
                pickBranch(slot, 0);
                return;
        }

        stateLengths[slot][6] = active[1 - slot] ? 1 : 0;
        pickBranch(slot, 0);
    }


    private static void drawSummary(int selection, int entryIndex, int frameKeyId, int summaryKeyId) {
        // Holds up to three entries that getEntryValues fills; the returned count decides how many
        // placeholders are filled.
        int[] entries = new int[3];
        int frame = frameValue(selection, entryIndex);
        int entryCount = getEntryValues(selection, entryIndex, entries);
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
            replaceText(399, 399, 200, textIdFor(fromKeyCode(entries[0])));
        if (entryCount >= 2)
            replaceText(399, 399, 201, textIdFor(fromKeyCode(entries[1])));
        if (entryCount >= 3)
            replaceText(399, 399, 202, textIdFor(fromKeyCode(entries[2])));
        // The frame value is passed as a text id, so the text with that id replaces placeholder
        // frameKeyId in text 377.
        replaceText(377, 377, frameKeyId, frame);
        // Inserts the summary built in 399 into 377 at placeholder summaryKeyId.
        replaceText(377, 377, summaryKeyId, 399);
    }


    /**
     * Replaces only the first occurrence of the key text in the template and writes the result
     * into the target buffer, which is cleared first. If the key is absent the template is copied
     * unchanged. For example, template "Hit %a now" with key "%a" and value "5" gives "Hit 5 now".
     */
    public static void replaceText(int textId, int bufferId, int keyId, int valueId) {
        String text = getText(textId);
        StringBuffer stringBuffer = bufferFor(bufferId);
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
        StringBuffer stringBuffer = bufferFor(bufferId);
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


    public static void setAnimation(int slot, int startedAt, int category, int animation, boolean mirrored, int imageIndex) {
        // Marks the slot's frames as not loaded so the new animation is picked up afresh.
        frameLoaded[slot] = false;
        requestedAnims[slot] = animation;
        requestedMirrored[slot] = mirrored;
        categories[slot] = category;
        aiMode[slot] = 0;
        // These read back the values just stored, so they equal animation, mirrored and
        // whether category is 1.
        int anim = requestedAnims[slot];
        boolean flag = requestedMirrored[slot];
        boolean isCyclic = categories[slot] == 1;
        animSet[slot] = anim;
        frameStartTimes[slot] = startedAt;
        doneFlags[slot] = false;
        mirrorFlags[slot] = flag;
        cyclic[slot] = isCyclic;
        // The start index depends on the mirror flag through mirrorIndex, and blockState is then
        // read from that entry, so the flag must be stored first.
        animIndex[slot] = mirrorIndex(animSet[slot], imageIndex, mirrorFlags[slot]);
        blockState[slot] = entryByte(animSet[slot], animIndex[slot]);
    }


    public static boolean initEntry(int slot, int id, boolean control) {
        fighterIds[slot] = id;
        // Only slot 1 is marked as the active slot.
        activeSlots[slot] = slot == PLAYER_SIDE;
        // The active slot is the player's, whose keys processAction takes; the other is the
        // computer's, whose tree updateFighter runs.
        computerControlled[slot] = !activeSlots[slot];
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
    public static int findAnchor(int slot, int frame) {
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
        int offset = entryOffset(slot, group);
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
                int flip = 0;
                if (mirror) {
                    // Mirrors across mirrorWidth: width 64, x 10 and frame width 16 give x = 38,
                    // drawn with flip 1.
                    x = mirrorWidth - (x + imageWidth(frame));
                    flip = 1;
                }
                drawFrame(graphics, frame, flip, offsetX + x, offsetY + y, 0);
            }
            // A skipped row is passed over too, so the next row is read at its own bytes.
            yPos += 3;
            tilePos += 3;
            xPos += 3;
        }
    }


    private void parseData(byte[] bs, int length, int sets, byte[] palette) {
        deltaX = bs;
        // Reads the ints at offsets 16 and 20, where a PNG file keeps its image width and height.
        sheetWidth = readIntBigEndian(deltaX, 16);
        height = readIntBigEndian(deltaX, 20);
        cellX = -1;
        int pos = 8;
        imageStart = -1;
        int chunkLength;
        int dataStart;
        // Walks chunks as 4-byte length, 4-byte type, data and a 4-byte CRC, so the next chunk
        // starts at dataStart + length + 4. The walk stops once both wanted chunks are found.
        for (; pos < length; pos = dataStart + (chunkLength + 4)) {
            chunkLength = readIntBigEndian(deltaX, pos);
            int typePos = pos + 4;
            dataStart = typePos + 4;
            int chunkType = readIntBigEndian(deltaX, typePos);
            // 1347179589 is the "PLTE" chunk, 1229209940 the "IDAT" chunk
            if (cellX == -1 && chunkType == 1347179589) {
                // Palette entries take 3 bytes each, so a 48-byte palette gives 16 entries.
                paletteSize = chunkLength / 3;
                cellX = dataStart;
            } else if (imageStart == -1 && chunkType == 1229209940) {
                imageStart = dataStart;
            } else if (imageStart != -1 && cellX != -1)
                break;
        }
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
        SceneRenderer.render(graphics, x, y);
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
                drawLayer(first, graphics, x, y, layer);
            if (shown[second])
                drawLayer(second, graphics, x, y, layer);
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
                    // flipImage gets the XOR of the new and current set, so it changes the buffer
                    // by the difference from the state already applied. Then shiftPalette moves
                    // from the previous frame to the next one.
                    flipImage(set ^ activeSlot3);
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
            if (testBit(set, setMask))
                frameImages[set] = new Image[rangeCount];
            else
                frameImages[set] = null;
        }
        int next = 0;
        for (int frame = 0; frame < rangeCount; frame++) {
            if (testBit(frame, frameMask)) {
                shiftPalette(cursor, frame);
                cursor = frame;
                for (int set = 0; set < 4; set++) {
                    // Builds an image only when the next sorted entry names this frame and set,
                    // moving the palette from the current state by difference as in the other
                    // constructor.
                    if (entries[next] >> 2 == frame
                            && (entries[next] & 3) == set) {
                        flipImage(set ^ activeSlot3);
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
                currentImage = frameImages[set][cursor];
            } else {
                currentImage = null;
                System.gc();
                // With the buffer, applies the XOR difference to the new set and recreates the
                // image.
                flipImage(set ^ activeSlot3);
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
                    // A REALIZED player is prefetched, and the code waits for PREFETCHED before
                    // starting.
                    if (players[activeSlot3].getState() == Player.REALIZED) {
                        players[activeSlot3].prefetch();
                        waitForState(players[activeSlot3], Player.PREFETCHED);
                    }
                    try {
                        players[activeSlot3].setMediaTime(0L);
                    } catch (Exception ignored) {
                    }
                    waitForState(players[activeSlot3], Player.PREFETCHED);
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
                    stopAll();
                }
            } else if (activeSlot3 != -1 && (System.currentTimeMillis() - startTime >= frameDurations[activeSlot3])) {
                if (rangeCount > 0)
                    rangeCount--;
                if (rangeCount == 0) {
                    stopAll();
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
                DrawUtil parent = this.child;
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
        if (readInt(slot, 11) == value)
            writeInt(slot, 11, 0);
    }


    private static int readCounter(int slot) {
        return readShort(slot, 27);
    }


    /**
     * Reads the same field (short 6) as readPageValue.
     */
    public static int readBaseValue(int slot) {
        return readShort(slot, 6);
    }


    public static int readPageValue(int slot) {
        return readShort(slot, 6);
    }


    public static void applyAction(int slot, int type) {
        // Acts only when the slot's current action type equals the requested one; type 5 also
        // calls setFighterState(slot, 0, -1).
        if (actionType[slot] == type) {
            switch (type) {
                case 5:
                    onFrameLoaded(slot, currentTime());
                    setFighterState(slot, 0, -1);
                    break;
                default:
                    onFrameLoaded(slot, currentTime());
            }
        }
    }


    /* ---------------- Keys ---------------- */

    public static void handleKeyState(int slot, int code) {
        // Actions 5 and 12 clear raiseHeld, and actions 6 and 14 clear lowerHeld; other actions
        // change nothing.
        int key = KeyEventQueue.mapKeyCode(code);
        switch (key) {
            case 5:
            case 12:
                raiseHeld = false;
                break;
            case 6:
            case 14:
                lowerHeld = false;
                break;
        }
    }


    /**
     * Keys of a menu: a list (type 26) or a window (types 31 and 35), whose current row is byte
     * 11. Up and down (or keys 2 and 8) move the row round the ends; fire, key 5 and the left soft
     * key choose it through MenuScreen.selectItem, which remembers the choice for the listeners
     * that read it once the menu is left; left and right go on to the row's own toggle in
     * handleKeyAction. Key 5 and fire choose only where menuFlags lets them confirm, as in
     * handleKey (0x2000, 0x4000 keep them for the page).
     */
    public static void handleMenuKeys(int menu, int code) {
        int count = getOptionCount(menu);
        int row = getSelectedRow(menu);
        int action = KeyEventQueue.mapKeyCode(code);
        if (action == 13 && (menuFlags & 0x2000) != 0 || action == 7 && (menuFlags & 0x4000) != 0) {
            return;
        }
        switch (action) {
            case 3:
            case 10:
                setSelectedRow(menu, row > 0 ? row - 1 : count - 1);
                break;
            case 4:
            case 16:
                setSelectedRow(menu, row < count - 1 ? row + 1 : 0);
                break;
            case 1:
            case 7:
            case 13:
                MenuScreen.selectItem(menu, readShortField(menu, row));
                break;
            case 2:
            case 18:
                // Back closes the menu on the states whose flags take back (0x46, as handleKey
                // tests them); on the title it is handleKey's exit prompt instead.
                if ((menuFlags & 0x46) != 0) {
                    popState();
                }
                break;
            default:
                handleKeyAction(menu, code);
                break;
        }
    }


    public static void handleKeyAction(int slot, int code) {
        int key = KeyEventQueue.mapKeyCode(code);
        int row = getSelectedRow(slot);
        int value = readShortField(slot, row);
        // Acts only when the low byte of the selected row's field is 4; actions 5, 14, 6 and 12
        // all dispatch the same stored value.
        if (readLowByte(slot, row) == 4) {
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
        int cmd = KeyEventQueue.mapKeyCode(code);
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
        // Input is ignored while the slot is disabled or the scene's clock is frozen, and acts
        // only when computerControlled is false. Mapped ids 9, 12 and 14 request actions 5, 1 and 2.
        // The method always returns false.
        if (!disabled[slot] && !isClockFrozen(sceneId)) {
            int key = KeyEventQueue.mapKeyCode(code);
            if (!computerControlled[slot]) {
                switch (toKeyCode(key)) {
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
        int position = cursorOf(selected);
        // Moves the cursor back one step without going below 0, for example from 3 to 2; the
        // entity is reset either way.
        if (position > 0) {
            setCursor(selected, position - 1);
        }
        resetEntity(selected);
    }


    private static void selectPage(int slot, int counter) {
        MenuScreen.setTitleText(slot, pageLabelIds[counter]);
        MenuScreen.updateTitle(slot);
        pageIndex = counter;
        clearRows(slot);
        // The last page gets anchor 245 and others get 244; for example, with moveQueueMax 5, page
        // 4 gets 245.
        int offset = pageIndex >= moveQueueMax - 1 ? 245 : 244;
        MenuScreen.addBackEntry(slot, offset);
        canMoveTo = true;
    }


    public static void scrollField(int dm, int offset) {
        // The lower limit is scrollRange - maxScroll, and the offset never goes above 0. For
        // example, range 100 and max 300 give a limit of -200, so -190 moved by -20 is clamped to
        // -200.
        int lowest = scrollRange - maxScroll;
        fieldScroll += offset;
        if (fieldScroll < lowest) {
            fieldScroll = lowest;
        }
        if (fieldScroll > 0) {
            fieldScroll = 0;
        }
        setPosition(fieldIndex, getX(fieldIndex), fieldScroll);
        canMoveTo = true;
    }


    private static void scrollVertical(int dm, int pixels) {
        // Same clamp as scrollField: the offset stays between columnCount - gaugeMax and 0.
        int lowest = columnCount - gaugeMax;
        rowScroll += pixels;
        if (rowScroll < lowest) {
            rowScroll = lowest;
        }
        if (rowScroll > 0) {
            rowScroll = 0;
        }
        setPosition(activeRow, getX(activeRow), rowScroll);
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
        writeByte(slot, 30, clicked);
    }


    public static int allocateSlot() {
        int slot = allocate(25, 14);
        // The comparison is always true, so action 13 is always sent 0 for the loaded slot.
        boolean oldMode = 0 == 0;
        byte clicked;
        if (oldMode) {
            clicked = 0;
        } else {
            clicked = 1;
        }
        writeByte(slot, 13, clicked);
        return slot;
    }

    /*
     * Provides static helpers for a screen layer built on integer element handles whose fields are
     * read and written at fixed byte offsets, with font caching, glyph lookup, per-player timers
     * and effects, key remapping, and a scrolling backdrop. Elements are built with allocate,
     * filled through writeByte/writeShort/writeInt, and linked into trees by addToLayer, which the
     * show, hide, move and readiness helpers then walk. Text drawing depends on shared static state
     * (textX, textY, textWidth, textFont, lineHeight, currentText) that must be set before
     * drawTextLine runs. Instances of the class are fonts kept in fontCache and indexed by font id.
     */
    private static final int[][] segments = {{0, 2}, {1, 2}, {2, 2}, {3, 2}, {4, 2}, {5, 2}, {6, 2}, {7, 2}, {8, 2}, {9, 2}, {10, 2}, {11, 2}, {12, 2}, {13, 2}, {14, 2}};
    private static final int[][] keyRemap = {};
    private static final int[][] allowedLists = {{0, 0, 0, 0, -1}};
    private static final byte[] slotParams = {0, 0, 1, 0, 0, 1, 1, 1};
    private static final int[] defaultOptions = {0};
    private static final int[] preloadFontIds = {1, 2, 10, 14, 21};
    private static byte[][] preloadedFontData;
    private static int[] currentY;
    private static boolean resourcesReady;
    private static StringBuffer[] lineBuffers;
    private static int[][] partFonts;
    private static int[] currentX;
    private static boolean demoMode;
    private static int[] stateFlags;
    private static int[][] cellGrid;
    private static short[] shortData;
    private static int[][] partOffsets;
    private static int[] targetValues;
    private static boolean[] confirmedOptions;
    private static int[][] slotRanges;
    private static boolean[] timerRunning;
    private static int[][] historyTime;
    private static int[][] historyValue;
    private static long[] crcTable;
    private static int[] queueIds;
    private static boolean redraw;
    private static int[][] historyType;
    private static boolean remapKeys;
    private static int[] itemValues;
    private static int[] xValues;
    private static int[] accumulators;
    private static int errorState;
    private static int titleElement;
    private static int anchorOffset;
    public static int lastKey;
    private static int scrollCount;
    private static int scrollIndex;
    private static int[] markers;
    private static int animTimer;
    private static int[] slotOwners;
    private static int menuState;
    private static int[] scrollerParticles;
    private static int holdTime;
    private static int[] lastEventTime;
    private static int[] playerStates;
    private static int level;
    private static int round;
    private static int[] timerValues;
    private static int titleTextId;
    private static int scrollerY;
    private static int[] maxValues;
    private static int scrollerStart;
    private static int scrollerWidth;
    private static int[] itemIds;
    private static int[] timerStart;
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
    private static int textWidth;
    private static int gridCols;
    public static String[] textCache;
    public static boolean[] facingLeft;
    public static boolean[] toggles;
    public static int[][] layouts;
    public static int statusFlags;
    public static int modifierValue;
    public static int[] characterIds;
    public static int[] restrictions;
    public static int screenWidth;
    public static int keyFlags;
    private byte[] imageData;
    private int[] rangeGlyphBase;
    private int[] rangeLengths;


	/**
	 * The element kind depends on the flag (27 when checked, 28 when not), and byte 19 stores the
	 * state as 1 or 0.
	 */
	public static int createSwitch(boolean checked) {
		int state = 0;
		int element;
		if (!checked) {
			element = allocate(28, 24);
		} else {
			state = 1;
			element = allocate(27, 24);
		}
		writeByte(element, 19, (byte) state);
		return element;
	}


	public static int makeTile(int image, int frame, int width, int height) {
		// A negative width or height falls back to the image's own size.
		if (width < 0) {
			width = imageWidth(image);
		}
		if (height < 0) {
			height = imageHeight(image);
		}
		int element = allocate(3, 14);
		if (element != 0) {
			int assigned;
			// Returns 0, the no-element value, when creation fails or the image can't be assigned.
			if (initChild(element, image, frame)) {
				setRange(element, width, height);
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
			int height = getItemHeight(readField(element, index));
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
			int child = readField(element, index);
			if (isFlagged(child)) {
				applyItemType(child);
			}
		}
		clearActive(element);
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
			int child = readField(element, index);
			if (isFlagged(child)) {
				setPosition(child, x + dx, y + dy);
			}
		}
	}


	/**
	 * Grows the parent to at least the child's outer width and height, then appends the child id;
	 * the parent's size never shrinks. Always returns true, and no capacity check is made before
	 * writing.
	 */
	public static boolean addToLayer(int parent, int child) {
		int width = readShort(parent, 5);
		int height = getContentHeight(parent);
		if (width < getItemWidth(child)) {
			width = getItemWidth(child);
		}
		if (height < getItemHeight(child)) {
			height = getItemHeight(child);
		}
		setAnchor(parent, width, height);
		int count = getChildCount(parent);
		// child ids are stored as ints after an 11 byte header
		writeInt(parent, count * 4 + 11, child);
		setByte10(parent, count + 1);
		// Keeps visibility consistent: a child added to a shown parent is shown as well.
		if (isFlagged(parent) && !isFlagged(child)) {
			handleItem(child);
		}
		return true;
	}


	/**
	 * Returns false when the key was used and true when it wasn't. Selection wraps around: with 4
	 * options, moving back from 0 gives 3, and moving forward from 3 gives 0.
	 */
	public static boolean handleSpinnerKey(int element, int key) {
		int spinner = readField(element, readByte(element, 5));
		int selection = getFocus(spinner);
		int count = getOptionCount(spinner);
		switch (KeyEventQueue.mapKeyCode(key)) {
			case 3:
			case 10:
				if (selection > 0) {
					setFocus(spinner, selection - 1);
					return false;
				}
				setFocus(spinner, count - 1);
				return false;
			case 4:
			case 16:
				if (selection < count - 1) {
					setFocus(spinner, selection + 1);
					return false;
				}
				setFocus(spinner, 0);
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
		byte alignment = readByte(element, 17);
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
			int lineWidth = getStringWidth(font, text, start, length);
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
			instances[1] = loadArchive(1, 0);
			instances[0] = loadArchive(3, 2);
			for (; slot < 4; slot++) {
				byte first = slotParams[slot * 2];
				byte second = slotParams[slot * 2 + 1];
				int element = allocate(8, 2);
				writeByte(element, 0, first);
				writeByte(element, 1, second);
				fontIds[slot] = element;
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
				values[0] = values[1] = cellData[entry][(kind - 2 + 0) * 13 + 5];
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
						byte value = cellData[entry][offset];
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
	public static int sumWeights(int from, int to) {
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
		markActive(element);
		int count = getChildCount(element);
		for (int index = 0; index < count; index++) {
			handleItem(readField(element, index));
		}
	}


	/**
	 * A non-container is never ready, while a container with no children is.
	 */
	public static boolean isTreeReady(int element) {
		if (isContainer(element)) {
			int count = getChildCount(element);
			for (int index = 0; index < count; index++) {
				if (!initItem(readField(element, index))) {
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
		refreshSide(player);
		return 3;
	}


	/**
	 * Each call flips the player's toggle and clears its confirmation, so two calls in a row
	 * restore the toggle.
	 */
	public static void setTarget(int index, int value) {
		targetValues[index] = value;
		confirmedOptions[index] = false;
		boolean toggled;
		if (!toggles[index]) {
			toggled = true;
		} else {
			toggled = false;
		}
		toggles[index] = toggled;
	}


	public static void resetTimer(int player) {
		int max;
		// A positive override wins over the default maximum.
		if (overrideMax[player] > 0) {
			max = overrideMax[player];
		} else {
			max = defaultMax(player);
		}
		maxValues[player] = max;
		timerValues[player] = 0;
		timerRunning[player] = false;
	}


	public static void startTimer(int player) {
		// Starts only a stopped timer that has time left; starting also makes the side active,
		// clears the event history and stamps the last event time.
		if (!timerRunning[player] && timerValues[player] > 0) {
			SoundManager.play(7, false);
			timerRunning[player] = true;
			timerStart[player] = currentTime();
			active[player] = true;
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
				GameHud.startAnimation(109, side);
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
		// The input boxes' own buffers: createNamed gives each new box the first free one.
		nameBuffers = new StringBuffer[8];
	}


	public static boolean preloadFonts() {
		for (int i = 0; i != 5; i++) {
			// Each preloaded font keeps its own copy of the raw data and starts on palette 1; font
			// 7 is loaded afterwards on palette 0.
			byte[][] data = readRecordPair(preloadFontIds[i], null);
			preloadedFontData[i] = new byte[data[0].length];
			System.arraycopy(data[0], 0, preloadedFontData[i], 0, data[0].length);
			int fontId = preloadFontIds[i];
			fontCache[fontId] = new DrawUtil(data[0], data[0].length, 1, data[1], false, true);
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
			byte[][] data = readRecordPair(fontId, null);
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
			font.setFrame(palette);
		}
	}


	/**
	 * The int at offset 22 holds a deadline; the element counts as expired only once uptime has
	 * passed it.
	 */
	private static boolean isExpired(int element) {
		if (readInt(element, 22) >= currentTime()) {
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


	private static boolean isActive(int element) {
		if ((readByte(element, 16) & 1) == 0) {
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
			assignName(titleElement, titleTextId);
		} else {
			assignName(titleElement, 104);
		}
		setPosition(titleElement, screenWidth / 2 - getItemWidth(titleElement) / 2, 8);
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
		drawRun(pose, graphics, highlighted, shifts, fonts, x, y, anchor, frame);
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
		drawSprite(graphics, icon, x, y, 0);
		drawSlotFrame(graphics, imageWidth(icon), flags, x, y);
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
				if (ch >= rangeStarts[mid] + frameDurations[mid]) {
					low = mid + 1;
					continue;
				}
				return glyphIndices[mid] + ch - rangeStarts[mid];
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


	/**
	 * The reflected CRC-32 table of polynomial 0xEDB88320 that crc32 reads, one entry per byte
	 * value.
	 */
	static {
		crcTable = new long[256];
		for (int n = 0; n < 256; n++) {
			long c = n;
			for (int k = 0; k < 8; k++) {
				c = (c & 1) != 0 ? 0xEDB88320L ^ (c >>> 1) : c >>> 1;
			}
			crcTable[n] = c;
		}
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
						SpriteTable.spawnSprite(effect, 1, x, y);
						return true;
					}
				case 1:
					{
						SpriteTable.spawnSprite(effect, 2, x, y);
						break;
					}
				case 2:
					{
						SoundManager.play(5, false);
						SpriteTable.spawnSprite(effect, 8, x, y);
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
			SpriteTable.ensureSpriteType(0 + player, 0);
			int anchor = findAnchor(player, 1);
			int x = 0;
			if (anchor != 0) {
				x = anchorX(player, anchor);
				y = anchorY(player, anchor);
				if (facingLeft[player]) {
					x = -x;
				}
			}
			SpriteTable.setSpritePosition(0 + player, x, y);
			if ((stateFlags[player] & 1 << 3) != 0) {
				GameHud.startShake(10, 10, 400);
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
			stats[i] = keyBytes[index * 26 + 1 + i * 5];
		}
	}


	public static void setScroller(int x, int y, int width, int height) {
		scrollerX = x;
		scrollerY = y;
		scrollerWidth = width;
		scrollerHeight = height;
		// Scrolling is measured from this moment, and every particle is re-seeded across the new
		// area.
		scrollerStart = currentTime();
		for (int i = 0; i < scrollerParticles.length; i++) {
			scheduleSound(i, x, width);
		}
	}


	public static void drawScroller(Graphics graphics) {
		int tileWidth = imageWidth(1376263);
		// Scrolls at 20 pixels per second, with particles moving twice as fast. After 2500 ms with
		// a 32-pixel tile, distance is 50, the tile shift is 18 and the particle shift is 100.
		int distance = Math.abs((currentTime() - scrollerStart) * 20 / 1000);
		int particleShift = distance * 2;
		int tileShift = distance % tileWidth;
		// Only the tiled background is clipped to the scroller; the clip is restored before
		// particles and edge strips are drawn.
		GameCanvas.pushClip(graphics);
		GameCanvas.setClipRect(graphics, scrollerX, scrollerY, scrollerWidth, scrollerHeight);
		drawFrameTiled(graphics, 1376263, 0, scrollerX - tileShift, scrollerY, scrollerWidth + tileShift, scrollerHeight, 0, 0, -1, -1);
		GameCanvas.popClip(graphics);
		int particleWidth = SpriteTable.getSpriteWidth(4);
		for (int i = 0; i < scrollerParticles.length; i++) {
			SpriteTable.paintSprite(scrollerParticles[i], graphics, -particleShift, scrollerY, 0);
			// A particle that has moved more than its own width past the left edge is re-seeded
			// just beyond the right edge.
			if (SpriteTable.getSpriteX(scrollerParticles[i]) - particleShift < -particleWidth) {
				scheduleSound(i, scrollerX + scrollerWidth + particleWidth, scrollerWidth);
			}
		}
		drawFrameTiled(graphics, 1376265, 0, scrollerX, scrollerY, scrollerWidth, -1, 0, 0, -1, -1);
		drawFrameTiled(graphics, 1376264, 0, scrollerX, scrollerY + scrollerHeight - imageHeight(1376264), scrollerWidth, -1, 0, 0, -1, -1);
	}


	/**
	 * Fills the band's place with the screen's black, as clearBottom does, before the band moves
	 * on: nothing else paints over it, so it would stay behind.
	 */
	public static void clearScroller(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(scrollerX, scrollerY, scrollerWidth, scrollerHeight);
	}


	/**
	 * Reads the same field as getContentWidth, and addToLayer grows it.
	 */
	public static int getWidth(int element) {
		return readShort(element, 5);
	}


	public static int getContentWidth(int element) {
		return readShort(element, 5);
	}


	public static int getY(int element) {
		return readShort(element, 3);
	}


	public static int getX(int element) {
		return readShort(element, 1);
	}


	public static int getStyle(int element) {
		return readShort(element, 8);
	}


	public static int getStyleBits(int element) {
		return readShort(element, 8);
	}


	public static int getHeight(int element) {
		return readShort(element, 7);
	}


	public static int getContentHeight(int element) {
		return readShort(element, 7);
	}


	public static int getAction(int element) {
		return readShort(element, 27);
	}


	public static int getBackground(int element) {
		return readShort(element, 12);
	}


	public static int getTextId(int element) {
		return readShort(element, 9);
	}


	public static int getForeground(int element) {
		return readShort(element, 13);
	}


	public static int getBorder(int element) {
		return readShort(element, 15);
	}


	public static int getImageId(int element) {
		return readShort(element, 31);
	}


	public static int getFont(int element) {
		return readShort(element, 10);
	}


	public static int getOptionCount(int element) {
		return readByte(element, 10);
	}


	/**
	 * Shares byte 10 with getOptionCount; addToLayer keeps child ids as 4-byte ints from offset 11.
	 */
	public static int getChildCount(int element) {
		return readByte(element, 10);
	}


	public static int getFocus(int element) {
		return readByte(element, 12);
	}


	private static int getFocusIndex(int element) {
		return readByte(element, 12);
	}

    /*
     * Static helper state and routines for a MIDP game, plus an Enumeration over a Vector of items.
     * Packed records addressed by an int id are read and written through readByte, readInt,
     * readShort, writeByte, writeShort and writeInt at fixed byte offsets. Resource records are fetched
     * through per-file DataInputStreams that only move forward and are reopened to seek backward.
     * Other routines build commands in a shared int buffer, keep a stack of state codes in a Vector,
     * run per-id timers that can be frozen, and parse int and byte arrays packed into String
     * characters.
     */
    /**
     * Instances enumerate their items Vector from the cursor position, skipping slots that were nulled
     * by removeItem.
     */
    /**
     * One row per level 0 to 14 (the levels SliderPanel and battleLevels run through): the points
     * a slot needs to reach the level, a unit's full score at that level, and the hit count
     * isOverdue compares with.
     */
    private static final int[][] idPairs = {{0, 100, 3}, {100, 100, 3}, {200, 100, 3}, {300, 100, 3},
            {400, 100, 3}, {500, 100, 3}, {600, 100, 3}, {700, 100, 3}, {800, 100, 3}, {900, 100, 3},
            {1000, 100, 3}, {1100, 100, 3}, {1200, 100, 3}, {1300, 100, 3}, {1400, 100, 3}};
    private static boolean[] loopFlags;
    private static DrawUtil activeGame;
    private static long[] clockStarts;
    private static long[] freezeTimes;
    private static int[] frozenTotals;
    private static int[] frozenTimes;
    private static int[] counts2;
    public static int[] outcomes;
	/**
	 * Per-id flag for the timers: while nonzero, elapsedTime returns the snapshot held in
	 * frozenTimes instead of a live value.
	 */
    private static int[] frozenFlags;
    private static boolean inputLocked;
    private static int baseOffset;
	/**
	 * Byte position of each file stream, measured past the file's index block, so openRecordStream
	 * knows how far to skip.
	 */
    private static int[] streamOffsets;
    private static boolean exitRequested;
    private static boolean wrapping;
    private static int[] heights;
    private static int[] cursorStates;
    private static int modeState;
    private static int bgColor;
    private static int[] yValues;
    private static int[] flagArray;
    private static int downCount;
    private static int effectOffset;
    private static int freezeIndex;
    private static int groupIndex;
    private static int cleanupCount;
    public static int highlight;
    public static int[] actionQueueRef;
    public static int[] actionTypeRef;
    public static int entrySize;
    public static int eventTotal;
    public static int contentY;

	
	/**
	 * These accessors read a fixed offset of the packed record for id; getSelectedRow and cellBank
	 * both read byte 11.
	 */
	public static int fontStyle(int id)
	{
		return readByte(id, 9);
	}

	
	public static int getSelectedRow(int id)
	{
		return readByte(id, 11);
	}

	
	public static int cellBank(int id)
	{
		return readByte(id, 11);
	}

	
	private static int lowBits(int id)
	{
		return readInt(id, 32);
	}

	
	public static int imageItemHeight(int id)
	{
		return imageHeight(readInt(id, 5));
	}

	
	public static int labelHeight(int id)
	{
		return fontHeight(readInt(id, 5));
	}

	
	public static int fontIdAt(int id)
	{
		return fontIds[id];
	}

	
	public static int entryCount(int id)
	{
		return fighterIds[id];
	}

	
	public static int scoreOf(int id)
	{
		return scores[id];
	}

	
	public static int roundsWon(int id)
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
	 * Sums column 1 of keySpans, stopping at the first row whose value is not positive, so a
	 * zero row ends the list.
	 */
	public static int totalLength()
	{
		int total = 0;
		
		for (int i = 0; i < keySpans.length && keySpans[i][1] > 0; i++)
		{
			total += keySpans[i][1];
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
	 * Before reading the record linked at offset 20, the item takes keys, the group is reset
	 * and the entry is added. Code 1 selects menu state 11. Any other code scrolls the linked item
	 * and selects state 12.
	 */
	public static void drawItem(int id)
	{
		byte code = readByte(id, 19);
		KeyEventQueue.addKeyListener(id);
		showTree(id);
		addEntry(id);
		int next = readInt(id, 20);
		short width = readShort(next, 5);
		
		if (code == 1)
		{
			setMenuState(11);
		}
		else
		{
			// Offset centers a line within half the linked width and moves up one line height per
			// extra text line: width 100, lineHeight 10 and 3 lines give 50 - 5 - 20 = 25.
			scrollField(next, width / 2 - lineHeight / 2 - lineHeight * (lineCount - 1));
			setMenuState(12);
		}
	}

	
	private static void scheduleSound(int keyCode, int base, int multiplier)
	{
		// Assign a free sprite slot if not yet assigned for this key
		if (scrollerParticles[keyCode] < 0)
		{
			scrollerParticles[keyCode] = SpriteTable.findFreeSlot();
		}
		
		int spriteId = scrollerParticles[keyCode];
		
		// Select random frame
		SpriteTable.ensureSpriteType(spriteId, 4);
		int totalFrames = SpriteTable.getFrameCount(4);
		// Math.abs of a remainder gives 0 to totalFrames - 1. A zero frame count, multiplier or
		// view height minus sprite height would throw ArithmeticException on the modulus below.
		int frame = Math.abs(random.nextInt() % totalFrames);
		SpriteTable.setCurrentFrame(spriteId, frame);
		
		// Compute timing parameters
		int elapsed = currentTime() - scrollerStart;
		// Elapsed milliseconds become a growing x shift: 1500 ms gives 1500 * 20 / 1000 = 30,
		// doubled to 60.
		int timeFactor = Math.abs((elapsed * 20) / 1000) * 2;
		int spriteHeight = SpriteTable.getSpriteHeight(4);
		
		// Random position past the elapsed-time offset, within the view height
		int startX = base + timeFactor + Math.abs(random.nextInt() % multiplier);
		int startY = Math.abs(random.nextInt() % (scrollerHeight - spriteHeight));
		
		SpriteTable.setSpritePosition(spriteId, startX, startY);
	}

	
	public static void setUnlocked(int id, boolean finished)
	{
		// flagArray holds 8 ints per id and slot 5 is the finished flag, read back by
		// isSlotUnlocked.
		flagArray[(id * 8) + 5] = finished ? 1 : 0;
		// The picks offer only unlocked entries: isAvailable reads this copy.
		available[id] = finished;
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
		commandBuffer[pos] = packPair(0, 0);
		pos++;
		
		if ((optFlags & 1) != 0)
		{
			commandBuffer[pos++] = packPair(1, 0);
		}
		if ((optFlags & 2) != 0)
		{
			commandBuffer[pos++] = packPair(2, 0);
		}
		
		commandBuffer[countPos] = pos - countPos - 1;
		commandLength = pos;
	}

	
	/**
	 * The level of the stage's fighter (levelId) is read before and after delta points are added
	 * to it. The reward for that change is added to its pending bonus, and stageLevelUp is set if
	 * the level changed. immediate
	 * sends only the new values to SliderPanel; otherwise it gets old and new values as a range.
	 */
	private static void advanceTimer(int delta, boolean immediate)
	{
		int totalLength = levelOf(levelId);
		int fixedLength = getPoints(levelId);
		setPoints(levelId, fixedLength + delta);
		int finalLength = levelOf(levelId);
		int weight = sumWeights(totalLength, finalLength);
		setPendingBonus(levelId, pendingBonus(levelId) + weight);
		
		if (totalLength != finalLength)
		{
			stageLevelUp = true;
		}
		
		if (!immediate)
		{
			SliderPanel.setRange(totalLength, fixedLength, finalLength, getPoints(levelId));
		}
		else
		{
			SliderPanel.setCurrentValue(finalLength, getPoints(levelId));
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
	public void remove(Object id)
	{
		DrawUtil root = child;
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
		for (int i = 0; i != languageCodes.length; i++)
		{
			if (code.equals(languageCodes[i]))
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
	private static int readHighByte(int id, int offset)
	{
		return readByte(id, 33 + (2 * offset) + 1);
	}

	
	private static int readLowByte(int id, int offset)
	{
		return readByte(id, 33 + (2 * offset) + 0);
	}

	
	/**
	 * readField steps 4 bytes per slot from offset 11; readShortField steps 2 bytes per slot from
	 * offset 13.
	 */
	public static int readField(int id, int slot)
	{
		return readInt(id, 11 + (slot * 4));
	}

	
	public static int readShortField(int id, int slot)
	{
		return readShort(id, 13 + (slot * 2));
	}

	
	public static int indexOfKey(int id, String s)
	{
		return getStringWidth(id, s, 0, s.length());
	}

	
	private static void setTapIndex(int id, int value)
	{
		// Mask 16128 covers bits 8 to 13, matching the shift 8; mask 48 covers bits 4 to 5 and
		// mask 15 bits 0 to 3 below.
		writeBits(id, 16128, (byte) 8, value);
	}

	
	private static void setLetterCase(int id, int value)
	{
		writeBits(id, 48, (byte) 4, value);
	}

	
	private static void setByteMask0(int id, int value)
	{
		writeBits(id, 15, (byte) 0, value);
	}

	
	public static void setByte10(int id, int value)
	{
		writeByte(id, 10, (byte) value);
	}

	
	public static void setByte10Alt(int id, int value)
	{
		writeByte(id, 10, (byte) value);
	}

	
	public static void setAlignment(int id, int value)
	{
		writeByte(id, 17, (byte) value);
	}

	
	private static void setRunOffset(int id, int value)
	{
		writeByte(id, 21, (byte) value);
	}

	
	private static void setFocus(int id, int value)
	{
		writeByte(id, 12, (byte) value);
	}

	
	private static void setByte12Alt(int id, int value)
	{
		writeByte(id, 12, (byte) value);
	}

	
	private static void setByte11(int id, int value)
	{
		writeByte(id, 11, (byte) value);
	}

	
	public static void setSelectedRow(int id, int value)
	{
		writeByte(id, 11, (byte) value);
	}

	
	public static void setContentY(int id, int value)
	{
		writeShort(id, 29, (short) value);
	}

	
	public static void setShort31(int id, int value)
	{
		writeShort(id, 31, (short) value);
	}

	
	public static void setContentX(int id, int value)
	{
		writeShort(id, 27, (short) value);
	}

	
	public static void setShort5(int id, int value)
	{
		writeShort(id, 5, (short) value);
	}

	
	public static void setScrollContent(int id, int value)
	{
		writeInt(id, 7, value);
	}

	
	public static void setLinked(int id, int value)
	{
		writeInt(id, 11, value);
	}

	
	public static void setTargetState(int id, int value)
	{
		writeInt(id, 33, value);
	}

	
	public static void setWord32(int id, int value)
	{
		writeInt(id, 32, value);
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
	public static int createClipContainer()
	{
		int id = allocate(13, 33);

		if ((id != 0) && (setSlotValue(id, 4)))
		{
			setShort31(id, 10);
			return id;
		}

		return 0;
	}


	public static int createList()
	{
		int id = allocate(26, 49);
		return (id != 0) && (ItemRowPainter.initItem(id)) ? id : 0;
	}


	public static int openTextEntry(int textId, int font)
	{
		// Byte 17 of the new slot is set to 2 before loading, so it stays set even when
		// loadTextSlot fails and 0 is returned.
		int entry = allocate(12, 18);
		String text = getText(textId);

		if (entry != 0)
		{
			setAlignment(entry, 2);

			if (loadTextSlot(entry, textId, 0, text.length(), font))
			{
				return entry;
			}
		}

		return 0;
	}


	public static int createTextRecord(int textId, int font)
	{
		int length = getText(textId).length();
		int label = allocate(1, 13);
		return ((label != 0) && (loadTextSlot(label, textId, 0, length, font))) ? label : 0;
	}


	/**
	 * Binds a label or text block to part of a text: the text id at short 9, the first character
	 * at byte 11, the character count at byte 12 and the font at int 5; the record is then ready.
	 */
	private static boolean loadTextSlot(int id, int textId, int start, int length, int font)
	{
		writeShort(id, 9, (short) textId);
		writeByte(id, 11, (byte) start);
		writeByte(id, 12, (byte) length);
		writeInt(id, 5, font);
		return markDone(id);
	}


	public static int createSlotEntry(int first, int second)
	{
		int id = allocate(2, 10);
		return (id != 0) && (initChild(id, first, second)) ? id : 0;
	}

	
	private static boolean isOverdue(int id)
	{
		// Compares the hit count with column 2 of the idPairs row chosen by the id's last score.
		int count = hitCounts[id];
		int level = lastScores[id];
		return count < idPairs[level][2];
	}

	
	public static boolean isSlotUnlocked(int id)
	{
		return flagArray[(id * 8) + 5] == 1;
	}

	
	public static boolean clearSlotEntry(int id)
	{
		if (isAvailable(id))
		{
			// Byte 5 gets the slot's kind and bytes 10 to 12 are zeroed, only when the slot is
			// available.
			writeByte(id, 5, (byte) extractIndex(id));
			setByte10Alt(id, 0);
			setSelectedRow(id, 0);
			setByte10Alt(id, 0);
			setByte12Alt(id, 0);
			return true;
		}
		
		return false;
	}

	
	public static boolean appendStep(int id, int second)
	{
		// The count from getChildCount is both the write position and, plus one, the new value of
		// byte 10; a ninth step is refused.
		int len = getChildCount(id);
		
		if (len < 8)
		{
			setSlotWord(id, len, second);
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
			setFighterState(id, name, depth);
		}
	}

	
	public static void thawClock(int id)
	{
		// Clearing the flag resumes live time; the span since the snapshot is added to
		// frozenTotals so elapsedTime continues from where it froze. Example: clockStarts 1000,
		// frozen at 5000 (snapshot 4000) and resumed at 8000, so frozenTotals grows by 3000 and at
		// 9000 elapsedTime gives 5000.
		if (frozenFlags[id] != 0)
		{
			frozenFlags[id] = 0;
			frozenTotals[id] += System.currentTimeMillis() - freezeTimes[id];
		}
	}

	
	public static void freezeClock(int id)
	{
		// Takes a snapshot only on the first call while not frozen; later calls leave the snapshot
		// and stamp alone. The snapshot is also copied into outcomes.
		if (frozenFlags[id] == 0)
		{
			frozenTimes[id] = elapsedTime(id);
			freezeTimes[id] = System.currentTimeMillis();
			outcomes[id] = frozenTimes[id];
		}
		
		frozenFlags[id] = 1;
	}

	
	public static int elapsedTime(int id)
	{
		return frozenFlags[id] > 0 ? frozenTimes[id] : (int) (System.currentTimeMillis() - clockStarts[id] - frozenTotals[id]);
	}

	
	public static void popAndPush(int dest)
	{
		// Replaces the top state, or just pushes when the stack is empty, then runs mode events.
		if (queue.size() != 0)
		{
			queue.removeElementAt(queue.size() - 1);
		}
		
		enqueue(dest);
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

	
	public static int currentState()
	{
		// An empty stack reads as state 0.
		return queue.size() != 0 ? ((Integer) queue.elementAt(queue.size() - 1)).intValue() : 0;
	}

	
	public static int createWithStyle(int flags)
	{
		int result = allocate(17, 37);
		
		// Requires capacity 4 like createClipContainer; flags go to offset 27 and the word at 33
		// is cleared.
		if (result != 0 && setSlotValue(result, 4))
		{
			writeShort(result, 27, (short) flags);
			setTargetState(result, 0);
			return result;
		}
		
		return 0;
	}

	
	public static boolean matchesValue(int id, int index)
	{
		return animSet[id] != attackValues[id][index] ? false : true;
	}

	
	private static boolean testBit(int bit, int bits)
	{
		// Example: bits 5 (binary 101) and bit 2 give 1, so true; bit 1 gives false.
		return (bits >> bit & 1) == 0 ? false : true;
	}

	
	public static boolean isClockFrozen(int id)
	{
		return frozenFlags[id] > 0;
	}

	
	public static boolean hasRemaining(int id)
	{
		return actionState[id] > 0;
	}

	
	private static boolean isValidIndex(int id)
	{
		// -1 stands for no id and always counts as valid; other ids need their finished flag set.
		return id == -1 ? true : isSlotUnlocked(id);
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
		// languageChoice -1 means no language chosen, so the device locale, upper-cased, is
		// matched instead.
		int language = languageChoice;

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
		StringBuffer buffer = slotBuffer(id);
		
		if (isActive(id))
		{
			// A nonzero highlight position removes the character there. At position 0 only the
			// frame flag is cleared, and true is still returned.
			if (cursorOf(id) != 0)
			{
				clearBufferAt(id);
				buffer.deleteCharAt(cursorOf(id));
				resetEntity(id);
				return true;
			}
			
			setActive(id, false);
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
				dis.readFully(name, 0, length);
			}

			int size = dis.readInt();
			byte[] data = new byte[size];
			dis.readFully(data, 0, size);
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
			buffer = new byte[segmentLength(ptr)];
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
		// Only these six codes are forwarded to applyMenuChoice; all others are ignored.
		boolean match = value == 18 ||
		                value == 17 ||
		                value == 343 ||
		                value == 342 ||
		                value == 19 ||
		                value == 20;
		                
		if (match)
		{
			applyMenuChoice(id, value);
		}
	}

	/*
	 * Start-up steps, the per-frame work, the game clock, pause, sound and exit, in the order
	 * GameCanvas.initialize, processPending, pauseGame and resumeGame call them.
	 */
	/**
	 * Id of the game clock among the elapsedTime clocks. currentTime reads it, SpriteTable times
	 * its animations on it, and pauseTimers freezes it.
	 */
	public static final int gameClock = 0;
	/**
	 * Raw tuning values that GameTuning turns into 10-bit fixed point over 20: 20 is a factor of
	 * one (1024), the plain default for the step and both limits.
	 */
	public static final int baseStepRaw = 20;
	public static final int baseLimitM = 20;
	public static final int baseLimitF = 20;
	/**
	 * Clocks that pauseTimers froze itself; resumeTimers thaws only these, so a clock the game
	 * froze on purpose stays frozen.
	 */
	private static boolean[] heldClocks;
	/**
	 * Set while updateFrame holds the game clock for a match with another state than a fight
	 * state on top; a pause of the phone meanwhile leaves the clock held.
	 */
	private static boolean matchHeld;
	/**
	 * Resource id of each of SoundManager's sixteen sounds (file 1, entries 0 to 15); -1 would
	 * leave a slot without a sound.
	 */
	public static final int[] soundResources = {
		65536, 65537, 65538, 65539, 65540, 65541, 65542, 65543,
		65544, 65545, 65546, 65547, 65548, 65549, 65550, 65551
	};
	/**
	 * Priority of each sound; a new sound interrupts the current looping one only at equal or
	 * higher priority.
	 */
	public static final int[] soundPriorities = {
		0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0
	};

	
	/**
	 * Milliseconds on the game clock since start-up, less the time spent paused.
	 */
	public static int currentTime()
	{
		return elapsedTime(gameClock);
	}

	
	/**
	 * Milliseconds the current round has run, as the round flow last measured them; capped at
	 * 60000 once the round has ended. The HUD shows it in whole seconds.
	 */
	public static int elapsedMillis()
	{
		return roundElapsed;
	}

	
	/**
	 * First load step: allocates the heap and the tables nothing else allocates, starts the game
	 * clock, then reads the record index of "/0" to "/9" and sets up the text buffers, so
	 * SoundManager.initSlots and loadStrings(0) can read records next.
	 */
	public static void initPlatform()
	{
		// Handles keep a 17-bit address, so the heap spans the whole 128 KB they can reach.
		memory = new byte[1 << 17];
		streams = new DataInputStream[10];
		streamOffsets = new int[10];
		counts = new int[11];
		resourceNames = new String[10];
		stringTable = new String[375];
		instances = new DrawUtil[2];
		fontIds = new int[4];
		enumerationPool = new DrawUtil[15];
		
		for (int i = 0; i != enumerationPool.length; i++)
		{
			enumerationPool[i] = new DrawUtil(false, false, false);
		}
		
		clockStarts = new long[1];
		freezeTimes = new long[1];
		frozenTotals = new int[1];
		frozenTimes = new int[1];
		frozenFlags = new int[1];
		heldClocks = new boolean[1];
		outcomes = new int[5];
		// Five saved slots, then the two preset slots 5 and 6 that startGame() fills.
		slotData = new int[7 * 8];
		clockStarts[gameClock] = System.currentTimeMillis();
		random = new Random();
		loadIntTables();
		initTextBuffers();
	}

	
	/**
	 * Lets the VM reclaim what the previous load step dropped, as releaseStreams does.
	 */
	public static void collectGarbage()
	{
		System.gc();
		
		try
		{
			Thread.sleep(10L);
		}
		catch (Exception ex)
		{
		}
	}

	
	/**
	 * Tables read from records, each allocated just before its loader fills it: ratings (13) and
	 * the action rules and move cells (14, 15), five sets each. The
	 * command buffer is sized here, now that loadSheetIndex has sized fontCache: its first
	 * fontCache.length slots list the commands that follow them, and 1024 more hold the commands.
	 */
	public static void initTables()
	{
		levels = new int[5];
		ratingHalf = new int[5];
		xPositions = new int[5];
		ratingMid = new int[5];
		levelCodes = new int[5];
		loadRatings();
		actionRules = new byte[5][];
		cellData = new byte[5][];
		loadActionData();
		commandBuffer = new int[fontCache.length + 1024];
	}

	
	/**
	 * The five preloaded sheet fonts, then the two text fonts and the four font handles in fontIds.
	 */
	public static void loadFonts()
	{
		preloadedFontData = new byte[5][];
		preloadFonts();
		initSlots();
		TextLayout.lineHeight = fontHeight(fontIds[0]);
	}

	
	/**
	 * Empties the command list: the next command is written right after the fontCache.length
	 * slots that loadResources uses for its list of command starts.
	 */
	public static void resetCount()
	{
		commandLength = fontCache.length;
	}

	
	/**
	 * The fighters' state: every per-side array the match code reads and nothing else allocates
	 * (fighter, side, unit and player all index 0 or 1).
	 */
	public static void initPlayers()
	{
		actionIndex = new int[2];
		actionType = new int[2];
		directionFlags = new boolean[2];
		baseMove = new int[2];
		cachedFlags = new int[2];
		followUpStates = new int[2];
		attackMask = new int[2];
		attackDelays = new int[2];
		disabled = new boolean[2];
		actionInput = new int[2];
		kinds = new int[2];
		lastScores = new int[2];
		scores = new int[2];
		hitCounts = new int[2];
		itemCounts = new int[2];
		flagValues = new int[2];
		comboFlags = new boolean[2];
		actionState = new int[2];
		stanceStartTimes = new int[2];
		comboCounters = new int[2];
		pendingActions = new int[2];
		transitionMoves = new int[2];
		actionStartTimes = new int[2];
		attackKinds = new int[2];
		guardTimers = new int[2];
		hitstunTimers = new int[2];
		speedFactors = new int[2];
		computerControlled = new boolean[2];
		effectIds = new int[2];
		currentActionState = new int[2];
		animIndex = new int[2];
		frameLoaded = new boolean[2];
		animSet = new int[2];
		blockState = new int[2];
		doneFlags = new boolean[2];
		aiMode = new int[2];
		yOffsets = new int[2];
		// Damage is multiplied by strengthScale: one until rollStats gives a side its power.
		strengthScale = new int[] {1, 1};
		damageDone = new int[2];
		categories = new int[2];
		lastUpdateTimes = new int[2];
		xOffsets = new int[2];
		cyclic = new boolean[2];
		requestedMirrored = new boolean[2];
		hitTimes = new int[2];
		startPositions = new int[2];
		requestedAnims = new int[2];
		activeSlots = new boolean[2];
		mirrorFlags = new boolean[2];
		controlFlags = new boolean[2];
		currentY = new int[2];
		stateFlags = new int[2];
		lastEventTime = new int[2];
		playerStates = new int[2];
		timerStart = new int[2];
		modes = new int[2];
		overrideMax = new int[2];
		poseFrames = new int[2];
		facingLeft = new boolean[2];
		characterIds = new int[2];
		restrictions = new int[2];
		maxValues = new int[2];
		waiting = new boolean[2];
		lastKeys = new int[2];
		startValues = new int[2];
		levelValues = new int[2];
		speeds = new int[2];
		startTimes = new int[2];
		multipliers = new int[2];
		resetTimes = new int[2];
		lockedTargets = new int[2];
		slotLeft = new int[2];
		zones = new int[2];
		progress = new int[2];
		states = new int[2];
		hits = new int[2];
		selected = new boolean[2];
		// The fight's per-side clocks, places, bodies and move history: the last three moves of
		// each side (the history is a ring of three) and the up to three keys of a combo.
		timerRunning = new boolean[2];
		timerValues = new int[2];
		posX = new int[2];
		partFonts = new int[2][];
		partOffsets = new int[2][];
		layerDepths = new int[2];
		posY = new int[2];
		pivotX = new int[2];
		pivotY = new int[2];
		bodyWidth = new int[2];
		bodyHeight = new int[2];
		// The evasion roll's weights: nothing gives a side its own, so both weigh the same.
		weights = new int[] {1, 1};
		sequenceStart = new int[2];
		inputCount = new int[2];
		inputBuffer = new int[2][3];
		historyStart = new int[2];
		historyCount = new int[2];
		historyTimes = new int[2][3];
		historyTime = new int[2][3];
		historyValue = new int[2][3];
		historyType = new int[2][3];
		historyIds = new int[2][3];
		historyKinds = new int[2][3];
		historyX = new int[2][3];
		historyY = new int[2][3];
		historyVisible = new boolean[2];
		currentIds = new int[2];
		currentKinds = new int[2];
		overrideFlags = new boolean[2];
		defenseValues = new int[2];
		cooldowns = new int[2];
		chargeLevels = new int[2];
		stateLengths = new int[2][7];
		active = new boolean[2];
		frameStartTimes = new int[2];
		currentX = new int[2];
		// The move history of the options fight: processAction records each move in moveHistory,
		// cut into {start, length} segments in keySpans, and the type 37 panel draws them as
		// its key bar (the same six cells drawKeyBar scrolls).
		moveHistory = new int[6];
		keySpans = new int[6][2];
		for (int row = 0; row != keySpans.length; row++) {
			clearRange(row);
		}
	}

	
	/**
	 * The menus: one cached item per layout slot (slots 0 to 86 of modeLayouts), then the root
	 * entry, queue and random source of startGame, after the offsets it copies row 0's block
	 * offsets into. Last, the group processModeEvents lays each state's slots out in: a shown
	 * container (type 0) with room for the longest modeLayouts row, drawn each frame with the
	 * other shown items.
	 */
	public static void initMenus()
	{
		modeItems = new int[87];
		// No list summary is chosen until a category or roll command picks one; hiding a text
		// page puts it back to -1.
		categoryIndex = -1;
		activeOffsets = new int[4];
		startGame();
		int longest = 0;
		
		for (int row = 0; row != modeLayouts.length; row++)
		{
			longest = Math.max(longest, modeLayouts[row].length - 2);
		}
		
		groupId = createLayer(longest);
		showTree(groupId);
		// The title element setTitle and showMessage lay out, opened on its fallback text 104
		// like the picker's record; nothing else creates it.
		titleElement = openTextEntry(104, fontIds[0]);
	}

	
	/**
	 * Freezes every clock for a pause (the game clock included) and suspends the timed entries.
	 */
	public static void pauseTimers()
	{
		for (int id = 0; id != frozenFlags.length; id++)
		{
			heldClocks[id] = !isClockFrozen(id);
			freezeClock(id);
		}
		
		suspendAll();
	}

	
	/**
	 * Undoes pauseTimers: thaws the clocks it froze, so the paused span does not count, and
	 * resumes the timed entries.
	 */
	public static void resumeTimers()
	{
		for (int id = 0; id != frozenFlags.length; id++)
		{
			if (heldClocks[id])
			{
				heldClocks[id] = false;
				thawClock(id);
			}
		}
		
		resumeAll();
	}

	
	/**
	 * The match logic of one frame: updateGameState runs the round flow and, while adFlag marks a
	 * match in progress, ticks the fighters and turns itself. updateTimers is the other tick, of
	 * play without rounds, which refills unit 0 a second after it is hurt, so a match does not run
	 * it: its rounds end when a side's score reaches 0. A lesson runs it instead, also while the
	 * picture of its next step is up (stepPictureStart set), and it steps the lesson's script.
	 */
	public static void updateFrame()
	{
		// While a match is on and a state outside the fight states (94 to 101) is on top, such as
		// the menu over the fight, the match stands still: its tick is skipped and the game clock
		// (the round clock is currentTime - roundStart) is held until the fight is on top again. A
		// lesson (and its step picture) runs the script tick instead of the round tick.
		int state = currentState();
		boolean picture = state == States.STAGE_INTRO && stepPictureStart >= 0;
		boolean held = adFlag && !picture && (state < GameState.STATE_LOADING || state > States.STATE_RESET);
		if (held != matchHeld)
		{
			matchHeld = held;
			if (held)
			{
				freezeClock(gameClock);
			}
			else
			{
				thawClock(gameClock);
			}
		}
		if (state == States.MODE_OPTIONS_DETAIL || picture)
		{
			updateTimers();
		}
		else if (!held)
		{
			updateGameState();
		}
		// A match decided in updateGameState (nextScreen -2) is finished here. Only a pending
		// screen runs it: its move-request half shows pendingMessage, which nothing sets yet.
		if (nextScreen != -1)
		{
			processPending(0);
		}
	}

	
	/**
	 * The sound option, saved with the options and switched by commands 17 and 18 and the sound
	 * prompt.
	 */
	public static boolean isSoundEnabled()
	{
		return soundOn;
	}

	
	/**
	 * Last step of GameCanvas.shutdown, after releaseStreams closed the file streams: stops the
	 * sound that is playing or looping.
	 */
	public static void exitApplication()
	{
		SoundManager.stopPlayback();
	}

	
	/**
	 * Ends one enumeration that begin (advance) opened on this holder; once none is open, the next
	 * advance moves the pending items into the list.
	 */
	public void end()
	{
		cursor--;
	}

	
	/**
	 * The saved slots keep eight ints each in slotData, in the order saveGame writes them: mode,
	 * counter, progress, stage, level, points, then the extra value at 7.
	 */
	public static void setSlotMode(int slot, int value)
	{
		slotData[slot * 8] = value;
	}

	
	public static void setSlotCounter(int slot, int value)
	{
		slotData[slot * 8 + 1] = value;
	}

	
	public static void setSlotProgress(int slot, int value)
	{
		slotData[slot * 8 + 2] = value;
	}

	
	public static void setSlotStage(int slot, int value)
	{
		slotData[slot * 8 + 3] = value;
	}

	
	public static void setSlotLevel(int slot, int value)
	{
		slotData[slot * 8 + 4] = value;
	}

	
	public static void setSlotPoints(int slot, int value)
	{
		slotData[slot * 8 + 5] = value;
	}

	
	public static void setSlotExtra(int slot, int value)
	{
		slotData[slot * 8 + 7] = value;
	}

	
	/**
	 * Steps the text cursor back onto the character before it, which deleteCharAt then removes.
	 */
	private static void clearBufferAt(int id)
	{
		setCursor(id, cursorOf(id) - 1);
	}


	/**
	 * Draws every shown item: the group processModeEvents lays each state's slots out in, at the
	 * given offset from its own position.
	 */
	public static void renderFrame(int offset)
	{
		drawItem(groupId, offset, offset);
		// The soft-key icons of the state on top, over whatever the items drew.
		drawSoftKeyIcons();
		
		needsRepaint = false;
	}

	
	/**
	 * After a pause blacked the screen: the current state's regions, HUD and rows are redrawn
	 * from scratch, then every shown item.
	 */
	public static void redrawScreen()
	{
		refreshDirty(groupId, true);
		renderFrame(0);
	}

	
	/**
	 * A fight load that was cancelled leaves its streams open and part of its images loaded:
	 * both go, and the state it returned to is drawn again.
	 */
	public static void finishCancel()
	{
		releaseStreams();
		resetView();
		redrawScreen();
	}

	
	/**
	 * Before the reset state: both sides go back to their start values, and the HUD draws
	 * everything again.
	 */
	public static void prepareReset()
	{
		resetSideState(1);
		resetSideState(0);
		GameHud.resetState();
	}

	
	/**
	 * Before the state a finished load queued: the load's streams are closed, the picture that
	 * showTransition put up while it loaded comes down, and the HUD draws everything again on its
	 * next pass.
	 */
	public static void prepareStateChange()
	{
		releaseStreams();
		clearAvatar();
		GameHud.resetState();
	}

	
	/**
	 * The image state: the shown and updated item lists, the image rows of the five stage-select
	 * slots (slotImageIds) and the line spans of the wrapped text, two shorts a line for up to 64
	 * lines. A fighter's icon is its sheet in preloadFontIds: the five
	 * sheets preloadFonts loads at start with all their palettes, which drawIcon switches between
	 * 0 and 1, next to font 7, the icon it draws for no fighter.
	 */
	public static void loadImages()
	{
		pendingItems = new DrawUtil(false, false);
		activeItems = new DrawUtil(false, false);
		slotImageData = new byte[slotImageIds.length][];
		lineSpans = new short[64 * 2];
	}

	
	/**
	 * What the fight load fills for its two slots (initEntry, loadFrames, readAttack): the frame
	 * header values, the frame lists, the offsets of up to 256 blocks in dataBytes (frame values
	 * are unsigned bytes), the 21 attack values and the five key stats of each slot.
	 */
	public static void loadSprites()
	{
		fighterIds = new int[2];
		activeFlags = new boolean[2];
		loadedBodyWidth = new int[2];
		loadedBodyHeight = new int[2];
		aiValues = new int[2];
		comboCounts = new int[2];
		frameTable = new int[2][];
		blockOffsets = new short[2][256];
		attackValues = new int[2][21];
		intGrid = new int[2][5];
	}

	
	/**
	 * The fighters the picks offer and what the fight load builds from their key blocks: the
	 * five fighters in order, their unlock flags (eight ints per fighter, the flag at 5), the
	 * distinct keys of two blocks (two times five), the actions of one key (two blocks, five
	 * slots, four action bytes each) and the offsets of those four bytes after the key. The move
	 * cells the picks read are the ones loadActionData read in initTables.
	 */
	public static void loadLevels()
	{
		available = new boolean[selectionMap.length];
		flagArray = new int[selectionMap.length * 8];
		distinctKeys = new int[2 * 5];
		keyActions = new int[2 * 5 * 4];
		actionOffsets = new int[] {0, 1, 2, 3};
		// The three lessons' script, steps 0 to 7 of each kind: {the texts of the two key cells
		// drawKeyBar shows under the step's text, the step's text, the gap between the cells, the
		// move or event the step waits for, its count}. Kind 0 waits for a pair of events at steps
		// 0 and 1, for event 9 three times at step 2, for three hits with moves 1, 4, 5 and 6 at
		// steps 3 to 6 and for three hits in rage at step 7; kind 1 for three hits with moves 2 to
		// 6 at steps 1 to 5, and with the moves that follow fire, 3 and 3, fire at steps 6 and 7.
		// Kind 2, free practice, has no script.
		lessonSteps = new int[][][] {
				{{209, 207, 266, 16, 0, 0}, {205, 211, 266, 16, 0, 0}, {204, 270, 267, 16, 9, 0},
						{213, 208, 269, 16, 1, 0}, {205, 208, 269, 16, 4, 0}, {211, 206, 269, 16, 5, 0},
						{205, 206, 269, 16, 6, 0}, {213, 208, 274, 16, 1, 0}},
				{{208, 270, 268, 16, 1, 0}, {208, 208, 271, 16, 2, 0}, {208, 208, 272, 16, 3, 0},
						{205, 208, 269, 16, 4, 0}, {211, 206, 269, 16, 5, 0}, {205, 206, 269, 16, 6, 0},
						{208, 206, 273, 16, 0, 0}, {206, 208, 273, 16, 0, 0}},
				new int[8][6]};
		pendingTextIds = new int[2];
		records = new int[1];
		entryRows = new int[1][2];
		entryTimes = new long[1];
		positions = new int[1];
		velocities = new int[1];
		accelerations = new int[1];
		offsetsSecond = new int[1];
		stepKeys = new int[5];
	}

	
	/**
	 * The entity state rows (eight ints per id), for the two sides and the preset slots 5 and 6,
	 * and the preset tables whose row 0 startGame (initMenus, next) applies: one limit, rate,
	 * threshold and palette, and the two slot presets.
	 */
	public static void initEffects()
	{
		stateTable = new int[7 * 8];
		limitPresets = new int[1];
		ratePresets = new int[1];
		thresholdPresets = new int[1];
		palettePresets = new int[1][1];
		slotPresets = new int[2][8];
	}

	
	/**
	 * processModeEvents hands each state change to the shown mode listeners and the HUD
	 * (activeItems, the list addActive fills); the menu keys go to a list of their own
	 * (uiListeners, see addEntry); the list startGame created as current is the options panels'
	 * (the fighter events accept nothing else); register adds entities and slider panels to a list
	 * of their own (sharedInstance). The stat panels show three values each.
	 */
	public static void initHud()
	{
		uiListeners = new DrawUtil(false, false);
		sharedInstance = new DrawUtil(false, false);
		statValues = new int[3];
		statMaxValues = new int[3];
		// stepFor(scrollStep) and stepFor(verticalStep), both index 0: a key scrolls one line of
		// the menu font.
		stepSizes = new int[] {fontHeight(fontIds[0])};
		// The scroller's particles start without a sprite (-1); scheduleSound takes a free one.
		scrollerParticles = new int[4];
		
		for (int i = 0; i != scrollerParticles.length; i++)
		{
			scrollerParticles[i] = -1;
		}
		
		// The soft-key icon that drawSoftKeyIcons gives an image (int 5) and a place on each full
		// redraw: an image item (type 2), 10 bytes up to its transform byte 9.
		softKeyIcon = allocate(2, 10);
		// It starts on the confirm key's image, so the first placement measures an icon.
		changeFont(softKeyIcon, 655374);
	}

	
	/**
	 * What the option and mode screens read: the three edited stats and their saved copy, the
	 * bet and rank values of the two sides, the roll choice of command 9, the best grade and pending
	 * bonus of each of the five slots, the label of the one page a paged
	 * window has (pageCount starts at 0), and the language codes: the one language the strings
	 * record holds, which languageIndex also falls back to.
	 */
	public static void initSettings()
	{
		editStats = new int[3];
		savedStats = new int[3];
		battleLevels = new int[2];
		betOpponents = new int[2];
		// The stat screen's keys (handleKeyInput) change the edited stats, never below the saved
		// ones; the edit actions commit and restore the two arrays.
		// rollStats adds a level's points to these base stats of each of the five slots; power
		// becomes the side's damage factor, which is one without stats.
		basePower = new int[] {1, 1, 1, 1, 1};
		baseSpeed = new int[] {1, 1, 1, 1, 1};
		baseGuard = new int[] {1, 1, 1, 1, 1};
		actionQueue = new int[2];
		grades = new int[5];
		bonusValues = new int[5];
		pageLabelIds = new int[1];
		languageCodes = new String[] {"EN"};
	}

	
	/**
	 * The start-up's progress, in percent, also goes to the session: the loading panel shows it
	 * in steps of ten.
	 */
	public static void reportProgress(int percent)
	{
		EntityList.progress = percent / 10;
	}

	
	/**
	 * The fight view goes back to its start: no scroll offset and no movement left over from the
	 * previous scene.
	 */
	public static void resetView()
	{
		viewOffset = 0;
		
		for (int side = 0; side != 2; side++)
		{
			xOffsets[side] = 0;
		}
		
		fighterDistance = 0;
	}

	
	/**
	 * Text of the key the scene prompt names: the first key of the move at entry, as
	 * getEntryValues lists the move's keys, or, for a fixed list (entry 0), its first key.
	 */
	private static int textFor(int actor, int entry)
	{
		int[] options = new int[3];
		
		if (entry == 0 || getEntryValues(actor, entry, options) == 0)
		{
			return textIdFor(fromKeyCode(stepKeys[0]));
		}
		
		return textIdFor(fromKeyCode(options[0]));
	}

	
	/**
	 * The soft-key icons of a shown switch: the low byte of menuFlags selects which side sprites
	 * drawSoftKeyIcons places, and the rows are drawn again.
	 */
	public static void setMenuState(int state)
	{
		menuFlags = menuFlags & ~0xFF | state & 0xFF;
		needsRepaint = true;
	}

	
	/**
	 * Clears the fighter's queued action entry: -1 is none, as resetSideState leaves it.
	 */
	public static void clearEntry(int fighter)
	{
		pendingActions[fighter] = -1;
	}

	
	/**
	 * The combo step index goes back to its default, the first of the seven actionRules bytes.
	 */
	public static void resetDefaultIndex(int fighter)
	{
		cachedFlags[fighter] = 0;
	}

	/**
	 * A text changed under the wrapped-text layout, given as the text id (loadGame's 395) or as
	 * the item that shows it (refreshName): if the cached layout is of that item or text, the
	 * next drawWrappedText lays it out again.
	 */
	public static void refreshText(int id)
	{
		if (currentId != 0 && (currentId == id || getTextId(currentId) == id))
		{
			currentId = 0;
		}
	}

	
	/**
	 * Whether the round now started runs by itself (Indicators.ACTIVE, an automatic delay) or
	 * waits for the player (Indicators.INACTIVE).
	 */
	private static int roundIndicator;

	
	public static void setIndicator(int state)
	{
		roundIndicator = state;
	}

    /*
     * Holds the shared state and helpers for a two-sided match, plus a small per-instance sound-slot
     * player and a pooled Enumeration. Most data lives in static arrays indexed by side (0 or 1), and
     * in a packed stateTable with eight ints per id. The class also uses bit fields packed into field
     * 17 of an id's record, and status bytes whose bit 0 means active and bit 1 means done. Match
     * setup must call initSide before resetSide, because resetSide derives part of its state from the
     * levelValues that initSide stores. Screen changes are deferred: setNextScreen records a target,
     * and processPending applies it once and clears it.
     */
    private static final byte[] cycleLengths = {1, 1, 1, 1, 1, 1, 1, 1};
    private static final byte[] outcomeTable = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
    public static final int[] presetValues = {0};
    public static final int[] selectionMap = {0, 1, 2, 3, 4};
    public static final int presetCount = 1;
    private String[] mimeTypes;
	/**
	 * Recycled round-robin by elements(), using nextPoolIndex as the next index.
	 */
    private static DrawUtil[] enumerationPool;
    private static boolean scrollStarted;
    private static int[][] gridValues;
    private static DrawUtil activeItems;
    private static boolean[] waiting;
    private static boolean pendingExit;
    private static long[] timestamps;
    private static boolean[] selected;
    private static int storedIndex;
    private static int[][] valueGrid;
    private static boolean optionFlag;
    private static int[][] layers;
    private static boolean shown;
    private static DrawUtil rootNode;
    private static boolean open;
    private static boolean[] pressed;
    private static int firstPetIndex;
    private static boolean confirmRequested;
    private static int nextIdCounter;
    private static int[] progress;
    private static boolean alternateMode;
    private static int yOffset;
    private static int[] attributes;
    private static int paramStyle;
    private static int[] slots;
    private static int[] adjustments;
    private static int firstChoice;
    private static boolean started;
    private static int secondChoice;
    private static int[] initialComponents;
    private static boolean grouped;
    private static int[] inputs;
    private static int adjustment;
    private static boolean selectionActive;
    private static int[] lastKeys;
    private static int pendingMessage;
    private static int countdown;
    private static int[] components;
    private static int elapsed;
    private static int auxValue;
    private static int lastStepTime;
    private static int yPosition;
    private static int initialSize;
    private static int stepProgress;
    private static int paramMode;
    private static int background;
    private static int paramSize;
    private static int selectionFlags;
    private static int baseLevel;
    private static int bonus;
    private static int cachedValue;
    private static int[] startValues;
    private static int[] states;
    private static int border;
    public static int[] levelValues;
    private static int baseScreen;
    private static int[] speeds;
    private static int extraIndex;
    private static int[] startTimes;
    private static int[] multipliers;
    private static int selectionStyle;
    private static int[] resetTimes;
    private static int[] lockedTargets;
    private static int[] hits;
	// Eight ints per entry.
    private static int[] stateTable;
    private static int[] tiles;
    private static int[] slotLeft;
    private static int streak;
    private static int moveCount;
    private static int queueLength;
    private static int duration;
    private static int lastSelection;
    private static int distance;
    private static int lastCycleTime;
    private static int energy;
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
	/**
	 * Starts at 2, the same value enterPlayerPhase sets.
	 */
    private static int phase = 2;
    private static int savedFlags;
    private static int exitCode;
    private static int fillValue;
    private static int stepIndex;
    private static int savedSpeed;
    private static int goalValue;
    public static int[] alphaValues;
    public static int screenBottom;
    public static int baseLine;
    public static int[] zones;
    public static int[] effects;
    public static int hitCount;
    public static int awardCount;
    public static int[] stateTimes;
    public static int comboTotal;
    public static int turnTime;
    public static int dbIndex;
    public static int listWidth;
	/**
	 * Index of the playing sound slot, or -1 when none; pause keeps it so resume can rebase
	 * timing.
	 */
    private int activeSlot;
    public DrawUtil child;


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
			pushState(savedScreen);
		}
		// initSide also sets lockedTargets[0] to -1 and clears the side, so any lock from the
		// previous phase is dropped.
		initSide(0, savedStart, savedLevel, savedFlags, savedSpeed, savedFactor);

		GameCanvas.getInstance().startScene(savedScreen, savedStart, highlight, true);
	}


	/**
	 * Optionally restores entryCount to the full entries length, reserves two ranges, then defines
	 * five animations from three frame-id lists and finishes with loadResources(-1).
	 */
	public static void loadAnimations(boolean render) throws InterruptedException {
		if (render) {
			resetEntries();
		}

		writeGroup(21, 0);
		writeGroup(16, 2);

		// Animations 15, 9 and 11 share the charIds list; writeIntArray copies each list into the
		// command buffer.
		int[] charIds = {packPair(0, 0), packPair(1, 0), packPair(0, 1), packPair(0, 3), packPair(1, 3), packPair(0, 2), packPair(1, 2)};
		int[] highIds = {packPair(0, 0), packPair(1, 0), packPair(0, 1), packPair(0, 3), packPair(1, 3), packPair(0, 2), packPair(1, 2)};
		int[] nums = {packPair(0, 0), packPair(1, 0), packPair(0, 2), packPair(1, 2), packPair(0, 1), packPair(0, 3), packPair(0, 4), packPair(1, 4),
				packPair(0, 5), packPair(1, 5)};

		writeIntArray(15, charIds, charIds.length);

		writeIntArray(12, highIds, highIds.length);

		writeIntArray(13, nums, nums.length);

		writeIntArray(9, charIds, charIds.length);

		writeIntArray(11, charIds, charIds.length);

		loadResources(-1);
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
			stopPlayer(activeSlot);
		}
		imageStart = -1;
	}


	/**
	 * The slot index is saved before stopPlayer and written back afterwards, so activeSlot still
	 * names the paused slot whatever stopPlayer did to it. resume relies on this.
	 */
	public void pause() {
		cached = true;
		if (activeSlot != -1) {
			int songId = activeSlot;
			stopPlayer(songId);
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
		return advanceToItem();
	}


	public static boolean isSpecial(int index) {
		return isSpecialKind(index);
	}


	public static boolean isLocked(int id) {
		return isActivated(id);
	}


	public static boolean isWide(int frame) {
		return widerThanHigh(frame);
	}


	public static boolean isBlocked(int row) {
		return ItemRowPainter.isLastSelected(row);
	}


	public static int lookupPrimary(int index) {
		return primaryValue(index);
	}


	public static int lookupSecondary(int index) {
		return secondaryValue(index);
	}


	public static String textOf(int id) {
		return getText(id);
	}


	public static void hide() {
		visible = false;
	}


	public static void clearExtrasOpen() {
		extrasOpen = false;
	}


	public static void clearResumeAvailable() {
		resumeAvailable = false;
	}


	public static void allowMove() {
		canMoveTo = true;
	}


	/**
	 * Records the tick before resetting sides, so lastCycleTime precedes both sides' startTimes;
	 * side 1 is reset before side 0.
	 */
	public static void startScrolling() {
		lastCycleTime = currentTime();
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

		countdown = currentTime();
		gameMode = 0;
		alignMode = 0;
		holdSide(1);
		holdSide(0);
		elapsed = 0;
		for (int slot = 0; slot != 3; slot++) GameHud.clearSlot(slot);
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
		setGuardTimer(0, guardTimeFor(0));
	}


	/**
	 * Clears the list area, then bottom-aligns the items by starting them at visibleHeight minus
	 * their total height.
	 */
	public static void drawList() {
		Graphics g = GameCanvas.getInstance().getGraphics();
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
		Graphics g = GameCanvas.getInstance().getGraphics();
		g.setColor(0);
		g.fillRect(0, topOffset(), screenWidth(), screenBottom - headerHeight());
	}


	public static void resetEntries() {
		entryCount = entries.length;
	}


	private static void resetSteps() {
		stepIndex = 0;
		restartStepTiming();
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
	public static int textIdFor(int charType) {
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
		yOffsets[0] = 0;
		yOffsets[1] = 0;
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
		loadedBodyHeight[1] = 0;
		loadedBodyHeight[0] = 0;
		fireHeld = false;
	}


	public static void resetMoves() {
		moveCount = 0;
		bonusTotal = 0;
	}


	public static void refreshSides() {
		refreshSide(1);
		refreshSide(0);
	}


	/**
	 * Draws the whole string; a null text throws NullPointerException at length().
	 */
	public static void drawString(int font, String text, int x, int y) {
		drawString(font, text, 0, text.length(), x, y);
	}


	/**
	 * Clears the counters before showing baseScreen and loading the level; bonusRemaining is then
	 * timeUnit times side 1's speed factor.
	 */
	private static void resetBonus() {
		roundBoost = 0;
		grouped = false;
		columnCount = 0;
		dropCount = 0;
		moveCount = 0;
		bonusTotal = 0;
		pushState(baseScreen);
		setupMatch();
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
		return moveCount + bonusTotal;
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
	 * Marks the frame loaded for the side, then acts on aiMode. Mode 1 always launches; mode 0
	 * launches for category 0 or 2 and only re-enables for category 1. Any other mode, such as 3
	 * set by finishSide, just records the load.
	 */
	public static void onFrameLoaded(int side, int value) {
		frameLoaded[side] = true;
		switch (aiMode[side]) {

			case 1: {
				releaseHeldAction(side, value);
				aiMode[side] = 2;
				break;
			}
			case 0: {
				if (categories[side] == 0 || categories[side] == 2) {
					releaseHeldAction(side, value);
					aiMode[side] = 2;
				} else if (categories[side] == 1) {
					disabled[side] = false;
				}
				break;
			}
		}
	}


	/**
	 * Rows are 26 bytes apart and columns 5 bytes apart, skipping 2 leading bytes; e.g. row 1,
	 * column 2, offset 0 reads index 26 + 10 + 2 = 38.
	 */
	public static int paletteFor(int row, int column, int offset) {
		return keyBytes[row * 26 + column * 5 + 1 + 1 + offset];
	}


	/**
	 * Enumerates the child's items, not this holder's. Pool entries are reused round-robin, so a
	 * pool of n returns the same object again after n calls and resets its cursor; callers must
	 * finish with an enumeration before then. A null child throws NullPointerException.
	 */
	public Enumeration elements() {
		Vector childItems = child.items;
		DrawUtil result = enumerationPool[nextPoolIndex];
		nextPoolIndex = ((nextPoolIndex + 1) % enumerationPool.length);
		result.items = childItems;
		result.cursor = 0;
		return PooledEnumeration.obtain(this, result);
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
		drawLayers(g, x, y, new boolean[]{true, true});
		setInset(0, 0, 0);
	}


	/**
	 * Position adds the id's x and y offsets, the font comes from field 5, and only the id's text
	 * range is drawn.
	 */
	public static void drawLabel(int id, int x, int y) {
		int drawX = x + getX(id);
		int drawY = y + getY(id);
		String text = getText(getTextId(id));
		drawString(readInt(id, 5), text, cellBank(id), readByte(id, 12), drawX, drawY);
	}


	// Replaces the bits selected by mask in field 17 with value shifted left by shift.
	static private void writeBits(int id, int mask, byte shift, int value) {
		// The shifted value is masked, so bits outside mask are dropped; e.g. mask 192, shift 6
		// and value 3 store 0xC0, leaving the other bits of field 17 unchanged.
		writeInt(id, 17, (readInt(id, 17) & ~mask) | (value << shift & mask));
	}


	public static void setFont(int id, int font) {
		writeInt(id, 5, font);
	}


	/**
	 * Performs the same write to field 5 as setFont.
	 */
	public static void changeFont(int id, int font) {
		writeInt(id, 5, font);
	}


	public static void setGuardTimer(int side, int ticks) {
		guardTimers[side] = ticks;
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
		return maskedBits(id, 192, (byte) 6) - 1;
	}


	/**
	 * The low four bits of the same packed field, giving 0 to 15.
	 */
	private static int typeOf(int id) {
		return maskedBits(id, 15, (byte) 0);
	}


	/**
	 * Bits 4 and 5, giving 0 to 3.
	 */
	private static int letterCaseOf(int id) {
		return maskedBits(id, 48, (byte) 4);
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
	public static int extractIndex(int handle) {
		return (handle & 0x7E0000) >> 17;
	}


	public static int scaledValue(int id) {
		return cos(id - 92160);
	}


	public static int kindLevel(int id) {
		return levelOf(getKind(id));
	}


	public static String slotText(int id) {
		return slotBuffer(id).toString();
	}


	/**
	 * Ids below 375 read the fixed stringTable, and ids from 375 up read the editable textBuffers;
	 * e.g. 380 reads textBuffers[5]. bufferFor uses the same offset.
	 */
	public static String getText(int id) {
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
				pushState(nextScreen);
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

		Catalog.register(readInt(num, 5));

		removeActive(readInt(num, 5));
	}


	/**
	 * Records the new state with the current tick and zeroes the side's counter; the switch has no
	 * cases, so no state gets extra handling.
	 */
	public static void changeState(int side, int slot, int state) {
		states[slot] = state;
		stateTimes[slot] = currentTime();
		frameStartTimes[side] = 0;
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


	/**
	 * A shown item that takes confirm and back (types 17, 24, 30, 32, 34, 39 and 44): it is drawn
	 * with the other shown items and joins the list handleKey hands those keys to.
	 */
	public static void addEntry(int id) {
		addPending(id);
		uiListeners.add(new Integer(id));
	}


	public static void removeEntry(int id) {
		removePending(id);
		uiListeners.remove(new Integer(id));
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


	public static void handleRelease(int n, int value) {
	}


	public static void handlePress(int n, int value) {
	}


	public static void handleRepeat(int n, int value) {
	}


	/**
	 * A negative cachedValue means not yet computed; componentSum runs again only while the
	 * result stays negative.
	 */
	public static void ensureCached() {
		if (cachedValue < 0) {
			cachedValue = componentSum();
		}
	}


	/**
	 * A pending confirmation takes priority: it shows the confirm dialog, clears the request and
	 * commits without setting pendingExit. Otherwise the quit dialog is shown with pendingExit
	 * set.
	 */
	private static void confirmExit() {
		if (confirmRequested) {
			pushState(Dialogs.confirm);
			confirmRequested = false;
			saveGame();
			return;
		}
		pendingExit = true;
		pushState(Dialogs.quit);
	}


	private static void quitFromMenu() {
		pendingExit = true;
		pushState(Dialogs.quit);
	}


	private static void quitFromGame() {
		pendingExit = true;
		pushState(Dialogs.quit);
	}


	private static void resumeGame() {
		pendingExit = false;
		pushState(Dialogs.resume);
	}


	/**
	 * Preselects choice 4 as the second selection through selectionMap.
	 */
	private static void quitWithConfirm() {
		pendingExit = false;
		pushState(Dialogs.quit);
		confirmPending = true;
		secondChoice = 4;
		secondSelection = selectionMap[secondChoice];
	}


	/**
	 * selectionPhase 0 edits the first choice and 1 the second; phase 2, set by a complete pick or
	 * by openSelection, leaves both unchanged. Texts 382 and 383 show the first and the second
	 * selection's level plus one, each cleared while its selection is not set (negative).
	 */
	private static void applySelection() {
		switch (selectionPhase) {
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
			replaceTextInt(68, 382, 69, kindLevel(firstSelection) + 1);
		} else {
			clearText(382);
		}
		if (secondSelection >= 0) {
			replaceTextInt(68, 383, 69, kindLevel(secondSelection) + 1);
			return;
		}
		clearText(383);
	}


	/**
	 * selectionPhase 2 keeps applySelection from overwriting the two given selections; levels are
	 * displayed one-based.
	 */
	public static void openSelection(int first, int firstLevel, int second, int secondLevel, int style, int flags) {
		firstSelection = first;
		secondSelection = second;
		selectionPhase = 2;
		replaceTextInt(68, 382, 69, firstLevel + 1);
		replaceTextInt(68, 383, 69, secondLevel + 1);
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
		restartItem(side, 10, -1);
		resetTimes[side] = currentTime();
	}


	/**
	 * Entry 7 is the side's level divided by 3, wrapped by cycleLengths[7]; e.g. level 10 with a
	 * cycle of 4 gives 3 % 4 = 3. It reads levelValues, so initSide must run first.
	 */
	public static void resetSide(int side) {
		directionFlags[side] = defaultFacing[side];
		startTimes[side] = currentTime();
		sideState[side][0] = 0;
		sideState[side][7] = levelValues[side] / 3 % cycleLengths[7];
		restartItem(side, 0, -1);
		waiting[side] = false;
	}


	public static void holdSide(int side) {
		waiting[side] = true;
		restartItem(side, 0, -1);
	}


	public static void finishSide(int side) {
		aiMode[side] = 3;
		finishedSides[side] = true;
	}


	public static void deselect(int side) {
		highlighted[side] = false;
		selected[side] = false;
	}


	/**
	 * Sets bit 0 while keeping the other status bits.
	 */
	public static void markActive(int id) {
		writeByte(id, 0, (byte) (readByte(id, 0) | 1));
	}


	public static void clearActive(int id) {
		writeByte(id, 0, (byte) (readByte(id, 0) & 0xfe));
	}


	/**
	 * Clears bit 0 and sets bit 1, so status 1 or 3 becomes 2; the return is always true.
	 */
	public static boolean markDone(int id) {
		writeByte(id, 0, (byte) (readByte(id, 0) & 0xfe | 2));
		return true;
	}


	/**
	 * Zeroes every status bit and moves the id to 0,0; the return is always true.
	 */
	public static boolean resetStatus(int id) {
		writeByte(id, 0, (byte) 0);
		setPosition(id, 0, 0);
		return true;
	}


	/**
	 * Fixed-point ratio with 1024 meaning equal; e.g. 512 over 1024 gives 512. A zero divisor
	 * throws ArithmeticException.
	 */
	public static int ratio(int id) {
		return (scaledValue(id) << 10) / cos(id);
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
		return nameBuffers[readByte(id, 15)];
	}


	public static void clearTextSlot(int id) {
		nameBuffers[readByte(id, 15)].setLength(0);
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
	 * outcomes[side] must be a valid index; resetSideState sets it to -1, and reading the table with
	 * -1 throws.
	 */
	private static void continueAction(int side) {
		byte outcome = outcomeTable[outcomes[side]];
		setAnimation(side, currentTime(), 3, attackValues[side][outcome], false, 0);
	}


	/**
	 * Mask 245760 covers bits 14 to 17, so time plus one must fit in four bits, giving times 0 to
	 * 14.
	 */
	private static void setDelay(int id, int time) {
		writeBits(id, 245760, (byte) 14, time + 1);
	}


	/**
	 * Two bits at shift 6 hold mode plus one, so only 0 to 2 survive the mask.
	 */
	private static void setMode(int id, int mode) {
		writeBits(id, 192, (byte) 6, mode + 1);
	}


	/**
	 * Restarts the progress for the new step and records its start tick before the sound plays.
	 */
	private static void advanceStep() {
		stepIndex++;

		lastStepTime = currentTime();
		stepProgress = 0;
		GameHud.startAnimation(296, 0);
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


	public static void updateStatic() {
	}

    /*
     * The fight: fighter data read from the frame blocks, round scoring, player input and the
     * drawing of the fight scene.
     */
    /**
     * Held keys of each side as bits of their action numbers (KeyEventQueue.mapKeyCode); fire, 7,
     * is bit 7. Only side 1, the player's, is fed from the keypad.
     */
    private static int[] heldActions = new int[2];
    /**
     * Cleared by GameHud while the demo runs, so keys then only end the demo.
     */
    private static boolean playerInputEnabled;
    /**
     * Per side: [0] the step of the side's cycle, [7] its position in cycleLengths[7]; the other
     * entries are cleared with the side.
     */
    private static int[][] sideState = new int[2][8];


    /**
     * Attack n of a slot is the dataBytes offset of the block that frameTable[slot][n] names;
     * loadFrames must have filled both tables for the slot.
     */
    private static int readAttack(int slot, int n) {
        return blockOffsets[slot][frameTable[slot][n]];
    }


    /**
     * The frame count is the third header byte of an animation, after its 16-bit duration.
     */
    public static int frameCount(int anim) {
        return dataBytes[anim + 2] & 0xff;
    }


    /**
     * A frame's rows run from its own row number to the next frame's, so the extra pair after the
     * last frame closes the last one.
     */
    public static int rowCount(int anim, int frame) {
        int first = dataBytes[anim + 4 + frame * 2] & 0xff;
        int next = dataBytes[anim + 4 + (frame + 1) * 2] & 0xff;
        return next - first;
    }


    /**
     * A roll from 0 to 99, compared against the percent thresholds of cellData.
     */
    private static int randomRoll() {
        return randomBetween(0, 100);
    }


    /**
     * The full score of a unit: the score column of the idPairs row for its level.
     */
    public static int fullScore(int unit) {
        return idPairs[lastScores[unit]][1];
    }


    /**
     * Adds points to a unit's score, never above its full score.
     */
    private static void awardPoints(int unit, int points) {
        scores[unit] = Math.min(scores[unit] + points, fullScore(unit));
    }


    /**
     * The full meter of a player, as resetTimer set it.
     */
    public static int getTimerMax(int player) {
        return maxValues[player];
    }


    /**
     * The intro step of the round; 3 once the intro is over.
     */
    public static int getIntroStep() {
        return alignMode;
    }


    /**
     * The number of the round being played, counted from 0.
     */
    public static int currentRound() {
        return roundNumber;
    }


    /**
     * A stage goal was met: the stage moves on to its next step.
     */
    private static void resolveEvent() {
        currentStage++;
        advanceStage();
    }


    public static int getInputBits(int side) {
        return heldActions[side];
    }


    /**
     * True while the side holds left or right (actions 5 and 6).
     */
    public static boolean holdsLeftOrRight(int side) {
        return (heldActions[side] & (1 << 5 | 1 << 6)) != 0;
    }


    public static void enablePlayerInput() {
        playerInputEnabled = true;
    }


    public static void disablePlayerInput() {
        playerInputEnabled = false;
        heldActions[PLAYER_SIDE] = 0;
    }


    /**
     * The player's side: side 1, the fighter startScene's id (the player's pick) loads into, which
     * stands on the left; side 0 is the computer's opponent.
     */
    public static final int PLAYER_SIDE = 1;


    /**
     * A key let go in the fight (queued by GameCanvas.keyReleased and handed here by
     * GameHud.handleKeyUp). The key is dropped from the
     * player's held keys, also while the demo runs, so no key stays held after it; while input is on,
     * the player's fighter hears of it (handleInput ends a walk or a guard).
     */
    public static void keyUp(int key) {
        heldActions[PLAYER_SIDE] &= ~(1 << KeyEventQueue.mapKeyCode(key));
        if (playerInputEnabled) {
            handleInput(PLAYER_SIDE, key);
        }
    }


    /**
     * A key pressed in the fight (queued by GameCanvas.keyPressed and handed here by
     * GameHud.handleKeyDown) is held for the player's fighter, and handed to that fighter's
     * moves (processAction); while input is disabled nothing is taken.
     */
    public static void keyDown(int key) {
        if (playerInputEnabled) {
            heldActions[PLAYER_SIDE] |= 1 << KeyEventQueue.mapKeyCode(key);
            processAction(PLAYER_SIDE, key);
        }
    }


    /**
     * In the demo fire or a soft key ends the demo; other keys do nothing.
     */
    public static void demoKeyUp(int key) {
        switch (KeyEventQueue.mapKeyCode(key)) {
            case 1:
            case 2:
            case 7:
                GameHud.advanceState();
                break;
            default:
                break;
        }
    }


    /**
     * Draws one fighter as a character at x, y: its current animation as the pose, mirrored by
     * flip; a clipped fighter is drawn in palette mode 1.
     */
    public static void drawPlayer(int turn, Graphics g, boolean flip, int clipped, int x, int y) {
        drawFrames(turn, g, flip, clipped, animSet[turn], animIndex[turn], x, y);
    }


    /**
     * A side's body as drawRun draws it: its fighter kind's part sheets (keyBytes groups 1 to 5,
     * up to the first without an image), the first tile of each part when the parts' frames are
     * counted in a row, and the body size loadFrames read, across which the body is mirrored.
     */
    private static void loadParts(int side) {
        int kind = actionIndex[side];
        int count = 0;
        while (count != 5 && keyBytes[kind * 26 + 1 + count * 5] != -1) {
            count++;
        }
        partFonts[side] = new int[count];
        partOffsets[side] = new int[count];
        int tile = 0;
        for (int part = 0; part != count; part++) {
            int sheet = keyBytes[kind * 26 + 1 + part * 5];
            partFonts[side][part] = sheet;
            partOffsets[side][part] = tile;
            int end = sheet + 1 < frameStarts.length ? frameStarts[sheet + 1] : frameFlags.length;
            tile += (end - frameStarts[sheet]) / 4;
        }
        characterIds[side] = kind;
        bodyWidth[side] = loadedBodyWidth[side];
        bodyHeight[side] = loadedBodyHeight[side];
    }


    /**
     * The scene of the demo: the background and both fighters, shaken by dx and dy.
     */
    public static void drawDemoScene(Graphics g, int dx, int dy) {
        drawLayers(g, dx, dy, new boolean[]{true, true});
    }


    /**
     * The fight scene: the stage, then both fighters with their turn effects, the one with the
     * lower depth first, all shaken by dx and dy.
     */
    public static void drawFightScene(Graphics g, int dx, int dy) {
        SceneRenderer.render(g, dx, dy);
        int first = layerDepths[1] >= layerDepths[0] ? 0 : 1;
        for (int i = 0; i != 2; i++) {
            int turn = i == 0 ? first : 1 - first;
            int x = posX[turn] + SceneRenderer.centerX + dx;
            int y = posY[turn] + SceneRenderer.centerY + dy;
            TurnController.renderPlayer(turn, g, x, y, x, y);
        }
    }


    /**
     * Clears one side's cycle state and its selection marks.
     */
    public static void clearSide(int side) {
        for (int i = 0; i < sideState[side].length; i++) {
            sideState[side][i] = 0;
        }
        deselect(side);
    }


    /**
     * Whether each side's fighter is drawn mirrored at the start of a match: side 0, on the right, faces the player.
     */
    private static boolean[] defaultFacing = {true, false};
    /**
     * Per side, whether the side is marked highlighted; deselect clears it with the selection.
     */
    private static boolean[] highlighted = new boolean[2];


    /**
     * Whether a unit has the given state (actionType), one of the rows of frameData that
     * setFighterState plays; the move ids of the unit's cellData rows are another numbering.
     */
    public static boolean hasType(int unit, int move) {
        return move >= 0 && move < frameData.length;
    }


    /**
     * The stance for a move code of a unit: a move the unit has becomes its current move
     * (changeState tells the listeners) and its stance is the move itself; any other code gives
     * stance 7, the one taken for input that does nothing.
     */
    private static int stateFor(int unit, byte code) {
        if (hasType(unit, code)) {
            changeState(unit, code);
            return code;
        }
        return 7;
    }


    /**
     * Both units have been ready long enough after a round: the match moves on to its next step.
     */
    private static void confirmHold() {
        holdStart = -1;
        gameMode = 3;
    }


    /**
     * Sets up the next round: both units get their full score back and stand at their start item,
     * and the intro runs again.
     */
    private static void startNextRound() {
        for (int unit = 0; unit < 2; unit++) {
            awardPoints(unit, fullScore(unit));
            damageDone[unit] = 0;
            disabled[unit] = false;
            kinds[unit] = 0;
            standUnit(unit);
            restartItem(unit, 0, -1);
        }
        placeFighters();
        holdStart = -1;
        gameMode = 0;
        alignMode = 0;
        stateStartTime = currentTime();
    }


    /**
     * Undoes resetUnit's round end for a new round or match: a finished action takes the unit back
     * to its start item (state 0 from its first frame), which is again its base move, so it does
     * not fall back into the round-end state 11.
     */
    private static void standUnit(int unit) {
        attackMask[unit] = 0;
        attackDelays[unit] = 0;
        baseMove[unit] = 0;
    }


    /**
     * Ends the round banner or the match. While the match runs, the banner's end starts the
     * round and its 60 s clock. Once the match is decided, the result is kept in resultCode, 1 when
     * the player's unit 1 won, and the result state is shown.
     */
    public static void finishTransition() {
        if (adFlag) {
            if (gameMode == 0) {
                roundStart = currentTime();
                gameMode = 2;
            }
        } else {
            resultCode = moveDelta == 1 ? 1 : 0;
            SoundManager.stopPlayback();
            if (matchResultState != 0) {
                // The fight state of a timed mode is replaced by the mode's result state, so
                // leaving that returns to the mode with the result as prevState.
                int result = matchResultState;
                matchResultState = 0;
                popAndPush(result);
            } else {
                pushState(GameState.STATE_SHOW_RESULT);
            }
        }
    }


    /**
     * Moves each fighter by the displacement its last update left in xOffsets, then keeps the
     * distance between the two in fighterDistance. Fighters move in the 10-bit fixed point over 20
     * that GameTuning turns pixel lengths into, and stay on the stage: the body, bodyWidth pixels
     * from the point drawFightScene draws it at (posX pixels right of the view's centre), never
     * leaves the view, nor walks into the other body (side 0 keeps to the left of side 1).
     */
    private static void updateScroll() {
        for (int fighter = 0; fighter < 2; fighter++) {
            int left = -SceneRenderer.centerX;
            int right = SceneRenderer.viewWidth - SceneRenderer.centerX - bodyWidth[fighter];
            fighterX[fighter] += xOffsets[fighter];
            int other = 1 - fighter;
            if (fighter == PLAYER_SIDE) {
                fighterX[fighter] = Math.min(fighterX[fighter], fighterX[other] - (bodyWidth[fighter] << 10) / 20);
            } else {
                fighterX[fighter] = Math.max(fighterX[fighter], fighterX[other] + (bodyWidth[other] << 10) / 20);
            }
            fighterX[fighter] = Math.max((left << 10) / 20, Math.min(fighterX[fighter], (right << 10) / 20));
            posX[fighter] = fighterX[fighter] * 20 >> 10;
            xOffsets[fighter] = 0;
        }
        fighterDistance = Math.abs(fighterX[1] - fighterX[0]);
    }


    /**
     * Where each fighter stands, in updateScroll's fixed point.
     */
    private static int[] fighterX = new int[2];


    /**
     * A loaded fight starts with each fighter in its own half of the stage, its body centred in
     * it, facing the other (the player on the left), and in its first stance, whose animation starts.
     */
    private static void placeFighters() {
        for (int side = 0; side < 2; side++) {
            int centre = SceneRenderer.viewWidth * (side == PLAYER_SIDE ? 1 : 3) / 4 - SceneRenderer.centerX;
            fighterX[side] = ((centre - bodyWidth[side] / 2) << 10) / 20;
            xOffsets[side] = 0;
            directionFlags[side] = defaultFacing[side];
            restartItem(side, 0, -1);
        }
        updateScroll();
    }


    /**
     * The unit's animation starts again from its first frame.
     */
    private static void resetAnimation(int unit) {
        animIndex[unit] = 0;
        frameStartTimes[unit] = currentTime();
        doneFlags[unit] = false;
        blockState[unit] = 0;
    }


    /**
     * An active side's meter has run out: the side leaves its active mode and its meter starts
     * again from empty.
     */
    private static void onExhausted(int side) {
        active[side] = false;
        resetTimer(side);
    }


    /**
     * Distance between the two fighters, kept by updateScroll.
     */
    public static int fighterDistance;


    /**
     * Starts an animation of a fighter at the given time, looping or played once, forwards from
     * its first frame. The frames that play are those the animation's header counts; frameCount
     * is the count its state expects and is not checked against it.
     */
    private static void startFighterAnim(int fighter, int time, int frameCount, int animation, boolean looping) {
        // A side whose round has ended (resetUnit disables it) holds its end pose for the hold.
        boolean held = isHeldAction(actionType[fighter]) && !computerControlled[fighter] || disabled[fighter];
        setAnimation(fighter, time, looping ? 1 : held ? 0 : 3, animation, false, 0);
    }


    /**
     * The fighter's animation has run out and nothing holds it any longer: a held action
     * (category 0, a walk or the guard) keeps its last frame until its key is let go.
     */
    private static boolean animationEnded(int fighter) {
        return doneFlags[fighter] && categories[fighter] != 0;
    }


    /**
     * The actions a key starts and its release ends (handleInput: the two walks and the guard):
     * the player's are category 0 (the computer's, which no key holds, finish as others do), held on the last frame until applyAction lets them finish.
     * Other animations that do not loop are category 3 and finish with their last frame.
     */
    private static boolean isHeldAction(int type) {
        return type == 1 || type == 2 || type == 5;
    }


    /**
     * Per side, set by finishSide once the side's play has ended.
     */
    private static boolean[] finishedSides = new boolean[2];


    /**
     * A combo cannot start for a disabled unit, nor when its first move code is -1, no move.
     */
    private static boolean isBlocked(int unit, byte code) {
        return disabled[unit] || code == -1;
    }


    /**
     * A finished action hands the fighter back to its base move.
     */
    private static void finishAction(int fighter) {
        restartItem(fighter, baseMove[fighter], -1);
    }


    /**
     * A timed phase holds the last frame of the finished animation for one more frame share,
     * counted from now.
     */
    private static void startPhase(int fighter, int now) {
        frameStartTimes[fighter] = now;
        doneFlags[fighter] = false;
    }


    /**
     * Puts the target in hit condition kind for the next 3.5 s (updateFighter clears it); a stun,
     * kind 2, also uses up the attacker's running damage.
     */
    private static void applyHit(int attacker, int target, int kind) {
        kinds[target] = kind;
        hitTimes[target] = currentTime();
        if (kind == 2) {
            damageDone[attacker] = 0;
        }
    }


    /**
     * The speed of a step back: the current move's distance byte, shifted left 10, spread over the
     * running animation's duration, like the moves of action type 6.
     */
    private static int stepSpeed(int fighter) {
        int duration = 20 * readUShort(animSet[fighter]);
        if (duration <= 0) {
            return 0;
        }
        return -((cellData[actionIndex[fighter]][currentActionState[fighter] * 13 + 2] << 10) * 1000 / duration);
    }


    private static void resetOffsets() {
        for (int fighter = 0; fighter < 2; fighter++) {
            xOffsets[fighter] = 0;
            yOffsets[fighter] = 0;
        }
    }


    private static void resetLoaded() {
        for (int fighter = 0; fighter < 2; fighter++) {
            frameLoaded[fighter] = false;
        }
    }


    /**
     * A fighter's state change drops its partly entered key sequence.
     */
    private static void flushFighter(int fighter) {
        inputCount[fighter] = 0;
    }



    /**
     * Starts a match once both fighters are picked: no round is won yet, both units get their
     * full score and the first round's intro runs from now. The fighters take their start items
     * in setupMatch. The computer's side 0 fights at the start-up strength of one; only a bet's
     * rolled round gives it its power again (startBetRound).
     */
    private static void startMatch() {
        adFlag = true;
        strengthScale[0] = 1;
        roundNumber = 0;
        moveDelta = 0;
        fireHeld = false;
        for (int unit = 0; unit < 2; unit++) {
            itemCounts[unit] = 0;
            damageDone[unit] = 0;
            disabled[unit] = false;
            kinds[unit] = 0;
            scores[unit] = fullScore(unit);
            standUnit(unit);
        }
        holdStart = -1;
        gameMode = 0;
        alignMode = 0;
        stateStartTime = currentTime();
    }


    /**
     * Prepares the stat screen (the type 34 panel of STATE_HELP) for a fighter: its card, name and
     * level, its three stats, which the keys raise but never lower below these, and its pending
     * points as the pool; handleEditAction commits or restores them. isShown then reports it
     * until clearHelp.
     */
    public static void showHelpItem(int slot, int level, int first, int second, int third, int points) {
        editSlot = slot;
        selectedItem = slot;
        itemLevel = level;
        savedStats[0] = editStats[0] = first;
        savedStats[1] = editStats[1] = second;
        savedStats[2] = editStats[2] = third;
        savedEditLevel = editLevel = points;
        shown = true;
    }


    /**
     * Drops the help picture; the next repaint draws the screen without it.
     */
    public static void clearHelp() {
        shown = false;
        GameCanvas.getInstance().requestRepaint();
    }


    /**
     * What is left of a slot's running animation at time now, when it was started with the given
     * category; 0 for any other animation. The length is 20 per unit of the animation's duration,
     * as in updateFighter: the share of the frames from the shown one on, less the time the shown
     * frame has been up (frameStartTimes, which updateFighter restarts at each frame change).
     */
    public static int getAnimationLength(int slot, int category, int now) {
        if (categories[slot] != category) {
            return 0;
        }
        int anim = animSet[slot];
        int count = frameCount(anim);
        int shown = mirrorIndex(anim, animIndex[slot], requestedMirrored[slot]);
        return 20 * readUShort(anim) * (count - shown) / count - (now - frameStartTimes[slot]);
    }


    /**
     * A side's meter was just written from remainingTime: that value becomes the meter's new base,
     * so a running meter drains on from now instead of counting its earlier drain twice.
     */
    private static void rebaseTimer(int side) {
        timerStart[side] = currentTime();
    }


    /**
     * The game screen that GameHud paints. MenuScreen's menus are drawn over it, so the layer a
     * menu hides while it is up and shows again when it goes is this same layer.
     */
    public static final int mainLayer = 0;
    /**
     * Per layer, whether it is shown, and whether it was shown again since pollLayer last looked.
     */
    private static boolean[] layersShown = {true};
    private static boolean[] layersDirty = new boolean[1];
    /**
     * Set by setTransitionKind: a nonzero kind makes the next flushLayer refresh the whole canvas.
     */
    private static int transitionKind;
    /**
     * HUD items whose picture is being rebuilt: freezeItem adds one and unfreezeItem takes it out.
     */
    private static Vector frozenItems = new Vector();
    /**
     * The HUD item that setupScene was given; getChild reads its children.
     */
    private static int hudRoot;
    /**
     * The full-screen picture that drawSlotImage sets up and endFrame draws; image -1 means none.
     */
    private static int pictureImage = -1;
    private static int pictureX;
    private static int pictureY;
    private static int pictureAnchor;
    private static int pictureNumber;
    /**
     * The sheets loaded at start-up into the source image slots 0, 1 and 2 (GameCanvas loads sheet
     * 30 into slot 0, 27 into 1 and 8 into 2 with loadImageSlot).
     */
    private static int[] sourceSheets = new int[3];
    /**
     * Per side, its kind of control; getSourceSlot shows the portrait slot of that kind, and
     * TurnController lets a side of kind 2 mark the opponent's result.
     */
    public static int[] controlType = new int[2];


    /**
     * The layer is uncovered: it is marked for a full paint and repainted.
     */
    public static void showLayer(int layer) {
        layersShown[layer] = true;
        layersDirty[layer] = true;
        requestRedraw(false);
    }


    public static void hideLayer(int layer) {
        layersShown[layer] = false;
    }


    /**
     * A hidden layer is busy: whatever covers it owns the screen, so its painter leaves it alone.
     */
    public static boolean isLayerBusy(int layer) {
        return !layersShown[layer];
    }


    /**
     * Takes the layer's pending full paint: when it was shown again since the last poll, the HUD
     * drops its cached values so its next render draws every part; true in that case.
     */
    public static boolean pollLayer(int layer) {
        if (layersDirty[layer]) {
            layersDirty[layer] = false;
            GameHud.resetState();
            return true;
        }
        return false;
    }


    /**
     * Shows the layer again and repaints it; after setTransitionKind the whole canvas is
     * refreshed instead. The kind is used once.
     */
    public static void flushLayer(int layer) {
        layersShown[layer] = true;
        layersDirty[layer] = true;
        requestRedraw(transitionKind != 0);
        transitionKind = 0;
    }


    public static void setTransitionKind(int kind) {
        transitionKind = kind;
    }


    public static void showMainScreen() {
        showLayer(mainLayer);
    }


    public static void hideMainScreen() {
        hideLayer(mainLayer);
    }


    /**
     * Holds a HUD item while its picture is rebuilt; isItemFree is false until unfreezeItem.
     */
    public static void freezeItem(int id) {
        Integer key = new Integer(id);
        if (!frozenItems.contains(key)) {
            frozenItems.addElement(key);
        }
    }


    public static void unfreezeItem(int id) {
        frozenItems.removeElement(new Integer(id));
    }


    public static boolean isItemFree(int id) {
        return !frozenItems.contains(new Integer(id));
    }


    /**
     * The next screen starts clean: no HUD item is held, no transition is pending and no
     * full-screen picture is kept.
     */
    public static void resetRender() {
        frozenItems.removeAllElements();
        transitionKind = 0;
        pictureImage = -1;
    }


    public static void setBusy(boolean on) {
        busy = on;
    }


    /**
     * The HUD is entered in the demo (true) or a played match (false); in the demo the meters
     * signal no side when they start.
     */
    public static void setDemoMode(boolean demo) {
        demoMode = demo;
    }


    /**
     * Both sides' meters start again from empty at their full maximum.
     */
    public static void resetTimers() {
        for (int player = 0; player != 2; player++) {
            resetTimer(player);
        }
    }


    /**
     * The match is left: no round runs any more and no key stays held for either side.
     */
    public static void prepareRestart() {
        adFlag = false;
        releaseControls();
        disablePlayerInput();
    }


    /**
     * The fighters and the turn sequences go back to their start, so the next startGame loads
     * them afresh.
     */
    public static void commitRestart() {
        resetBattle();
        TurnController.reset();
    }


    /**
     * The image of an image item (types 2 and 3): int 5.
     */
    public static int imageOf(int id) {
        return readInt(id, 5);
    }


    /**
     * A bar tile is full when it shows its whole image.
     */
    public static int getBarMax(int bar) {
        return imageWidth(imageOf(bar));
    }


    /**
     * Sets the shown width of a bar tile (its area width, short 10), at most max when max is not
     * negative.
     */
    public static void setBarValue(int bar, int value, int max) {
        if (max >= 0 && value > max) {
            value = max;
        }
        writeShort(bar, 10, (short) value);
    }


    public static void setSpriteImage(int id, int image) {
        writeInt(id, 5, image);
    }


    /**
     * Shows (nonzero) or hides (0) an item through its type's show or hide handler, only when
     * that changes it; 0, no item, is left alone.
     */
    public static void setVisible(int id, int visible) {
        if (id != 0) {
            if (visible != 0) {
                if (!isFlagged(id)) {
                    handleItem(id);
                }
            } else if (isFlagged(id)) {
                applyItemType(id);
            }
        }
    }


    /**
     * Keeps the HUD item whose children getChild reads.
     */
    public static void setupScene(int root) {
        hudRoot = root;
    }


    /**
     * Child n of the HUD item, or 0 when it has fewer children.
     */
    public static int getChild(int n) {
        if (hudRoot != 0 && n < getChildCount(hudRoot)) {
            return readField(hudRoot, n);
        }
        return 0;
    }


    /**
     * Frame 0 of the sheet in a source image slot.
     */
    public static int getSourceImage(int slot) {
        return sourceSheets[slot] << 16;
    }


    /**
     * Loads a sheet into a source image slot, built in the sets that are drawn of it (a mask, as
     * the constructor takes it). The HUD shows a slot's sheet for each side, the right side's
     * mirrored (GameHud.flipSprite), so every slot sheet needs its flipped set 1; the intro also
     * draws sheet 8 in set 2 (its door step), so that sheet is built with mask 3.
     */
    public static void loadImageSlot(int sheet, int slot, int sets) {
        loadFont(sheet, sets);
        sourceSheets[slot] = sheet;
    }


    public static int getSourceSlot(int side) {
        return controlType[side];
    }


    /**
     * The redraw flags of the current state (its menuFlags); 0 for a state that redraws nothing,
     * such as the full-screen picture of GameHud.drawSprite.
     */
    public static int pendingFlags() {
        return menuFlags;
    }


    /**
     * The mode of a side's running action: -1 none, 0 running, 2 a timed phase, 3 finished, and
     * the tactic the computer side was given.
     */
    public static int getActionMode(int side) {
        return aiMode[side];
    }


    /**
     * Tangent of a fixed-point angle (degrees << 10) in units of 1/1024, from sin and cos.
     */
    public static int fovTan(int angle) {
        return (sin(angle) << 10) / cos(angle);
    }


    /**
     * Sets up the full-screen picture of a slot: its image at x, y with the anchor, and a number
     * under it when number is not negative. beginFrame and endFrame draw it.
     */
    public static void drawSlotImage(int slot, int image, int x, int y, int anchor, int number) {
        pictureImage = image;
        pictureX = x;
        pictureY = y;
        pictureAnchor = anchor;
        pictureNumber = number;
    }


    /**
     * Clears the screen behind the full-screen picture.
     */
    public static void beginFrame() {
        Graphics g = GameCanvas.getInstance().getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }


    /**
     * Draws the picture drawSlotImage set up, and its number centred below it.
     */
    public static void endFrame() {
        if (pictureImage != -1) {
            Graphics g = GameCanvas.getInstance().getGraphics();
            drawSprite(g, pictureImage, pictureX, pictureY, pictureAnchor);
            if (pictureNumber >= 0) {
                int font = fontIdAt(3);
                String text = String.valueOf(pictureNumber);
                drawString(font, text, screenWidth / 2 - getStringWidth(font, text) / 2,
                           pictureY + imageHeight(pictureImage) + 2);
            }
        }
    }


    /**
     * The picture is on the screen: it is not drawn again by a later frame.
     */
    public static void commitFrame() {
        pictureImage = -1;
    }


    /*
     * Holds the shared static state of a MIDP application and the routines that act on it: screen
     * layout as percentages of the screen size, key handling for moving, shifting, menus and candidate
     * cycling, the start and advance of scripted stages, lookup in per-slot byte records, and setters
     * that write packed byte and short fields of entities addressed by an int id. Most methods read or
     * write the same static fields, so their results depend on which were called before. Typically
     * computeLayout fills the public coordinates first, startStage resets stage flags and reads the
     * slot records, and advanceStage then moves through the stage script. Entities are created through
     * allocate and createNamed, and are then changed only by id through writeByte and writeShort.
     */
    public static final int firstColumnValue = 10;
    private static boolean stageActive;
    private static DrawUtil sharedInstance;
    private static StringBuffer[] nameBuffers;
    private static DrawUtil secondaryInstance;
    private static short storedShort;
    private static boolean stageLost;
    private static long[] entryTimes;
    private static boolean stageFinished;
    private static long lastTime;
    private static boolean enabledFlag;
    private static DrawUtil tertiaryInstance;
    private static boolean hidden;
    private static int[] slotHeights;
    private static int[][] entryRows;
    private static int[] velocities;
    private static boolean keyLocked;
    private static int[] accelerations;
    private static boolean stageRetry;
    private static int levelIndex;
    private static boolean stagePaused;
    private static int[][] matrix;
    private static int[][] grid;
    private static int rowLimit;
    private static int[] initialPower;
    private static boolean stageWon;
    private static int[] offsetsSecond;
    private static boolean silent;
    private static int[] initialSpeed;
    private static int[] initialGuard;
    private static boolean editCancelled;
    private static int blockedType;
    private static boolean stageSkipped;
    private static int comboCount;
    private static int[] costs;
    private static int inputMode;
    private static boolean dialogOpen;
    private static int[] savedStats;
    private static int editAction;
    private static boolean guarded;
    private static int[] scratch;
    private static int[] lineValues;
    private static int margin;
    private static int loadState;
    private static int channelState;
    private static int[] editStats;
    private static int[] stepSizes;
    private static int horizontal;
    private static int vertical;
	/**
	 * Pool of points freed from editStats; lowering a tab value adds one here and raising one takes
	 * one back, so the sum stays constant. savedEditLevel keeps it as the stat screen opened.
	 */
    private static int editLevel;
    private static int savedEditLevel;
    private static int editSlot;
    private static int[] groupValues;
    private static int layoutMode;
    private static int[] mirrorValues;
    private static int[] bonusValues;
    private static int pendingRemoval;
    private static int[] lineHeights;
    private static int[] lineWidths;
    private static int scrollStep;
    private static int[] entryFlags;
    private static int[] shadowValues;
    private static int[] slotTimers;
    private static int sideIndex;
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
    private static int verticalStep;
    private static int distanceBase;
    private static int score;
    private static int horizontalStep;
    private static int marginValue;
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
    public static int tabFirstX;
    public static int headerBelowY;
    public static int lineGap;
    public static boolean[] slotFlags;
    public static int candidateIndex;
    public static int bonusLevel;
    public static int[] tabXs;
    public static int[] records;
    public static int[] tabOrder;
    public static int thirdColumnValue;
    public static int scoreX;
    public static int meterLabelX;
    public static int valueX;
    public static int footerTop;
    public static int indent;
    public static int marginSmall;
    public static int iconWidth;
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
                writeByte(id, 5, (byte) defaultKind(id));
                for (; slot != nameBuffers.length; slot++) {
                    if (nameBuffers[slot] == null) {
                        nameBuffers[slot] = new StringBuffer(nameOf(id));
                        break;
                    }
                }
                if (slot != nameBuffers.length) {
                    writeByte(id, 15, (byte) slot);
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
     * sideMargin(sideIndex) when any bit of 0x99 or 0x66 is set in menuFlags. Setting bit 0x1000
     * makes that side width 0. Example: flags 0x1002 match mask 0x66, but bit 0x1000 is set, so
     * only the scrollbar is taken off.
     */
    public static int getViewWidth() {
        int width = screenWidth;
        if (scrollbarShown()) {
            width -= scrollbarWidth();
        }
        if ((menuFlags & 0x99) != 0 || (menuFlags & 0x66) != 0) {
            int sideWidth;
            if ((menuFlags & 0x1000) != 0) {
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
        if (readByte(id, 13) != 1) {
            int action = KeyEventQueue.mapKeyCode(keyCode);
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
        int action = KeyEventQueue.mapKeyCode(keyCode);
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
            if (cellData[slot][record * 13 + 5] == type && cellData[slot][record * 13 + 6] == -1) {
                return record;
            }
        }
        return -1;
    }


    /**
     * Maps type 9 to byte 12, type 11 to byte 11 and type 13 to byte 10 of the record, so record 2
     * with type 11 reads index 37. Any other type, or no record (findRecord's -1), gives -1
     * without touching the array.
     */
    public static int recordValue(int slot, int record, int type) {
        if (record < 0) {
            return -1;
        }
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
        return cellData[slot][record * 13 + offset];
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
        switch (KeyEventQueue.mapKeyCode(keyCode)) {
            case 1:
            case 7:
            case 13:
                {
                    Feedback.click();
                    if (alternateMode) {
                        changeState(States.ALT_MENU);
                        return true;
                    }
                    changeState(States.MAIN_MENU);
                    return true;
                }
            case 2:
                popState();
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
     * wrap-around: from 0, the backward direction gives selectionMap.length - 1 and the forward
     * direction gives 1. The new index is then applied through updateSelection, and the pick is
     * drawn again from a clear screen, since its cards' names are drawn over what was there.
     */
    public static void handleCycleKey(int id, int keyCode) {
        if (inputMode != 2) {
            switch (KeyEventQueue.mapKeyCode(keyCode)) {
                case 5:
                case 12:
                    {
                        int tries = 0;
                        int start = candidateIndex;
                        int index = start;
                        while (true) {
                            if (tries >= selectionMap.length) {
                                index = start;
                                break;
                            }
                            if (--index < 0) {
                                index = selectionMap.length - 1;
                            }
                            if (1 != 0) {
                                break;
                            }
                            tries++;
                        }
                        candidateIndex = index;
                        updateSelection();
                        redrawScreen();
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
                            if (tries >= selectionMap.length) {
                                result = start;
                                break;
                            }
                            index++;
                            if (index >= selectionMap.length) {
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
                        redrawScreen();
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
        // them, and Math.abs keeps chosen within 0 to eligible - 1. Example: selectionMap
        // {-1, 4, 7, 9} with 4 and 9 eligible gives eligible 2; a random value of -7 gives chosen
        // 1, so 9 is returned.
        if (selectionMap[index] != -1) {
            return selectionMap[index];
        }
        int eligible = 0;
        int randomValue = random.nextInt();
        for (int i = 0; i < selectionMap.length; i++) {
            if (selectionMap[i] >= 0 && isAvailable(selectionMap[i])) {
                eligible++;
            }
        }
        int chosen = Math.abs(randomValue % eligible);
        int seen = 0;
        for (int i = 0; i < selectionMap.length; i++) {
            if (selectionMap[i] >= 0 && isAvailable(selectionMap[i])) {
                if (seen == chosen) {
                    return selectionMap[i];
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
        // The area below the header reaches the bottom of the screen.
        screenBottom = screenHeight;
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
        // The soft-key icons sit in the screen's bottom corners (baseSize, holdDelay), and the
        // profile label is laid out across the screen's width, as that screen draws it from x 0.
        baseSize = screenHeight;
        holdDelay = screenWidth;
        labelWrapWidth = screenWidth;
    }


    /**
     * The three tab tables are filled by computeLayout, which the canvas runs before any load step.
     */
    static {
        columnValues = new int[3];
        tabXs = new int[3];
        tabOrder = new int[3];
    }


    /**
     * Does nothing for bfMode 2. For kind 1, steps 1 and 2 first reassign sides; step 1 also
     * sets records[0] to Integer.MAX_VALUE and sets slot entry 0 to (8, 3).
     */
    private static void advanceStage() {
        if (bfMode != 2) {
            if (bfMode == 1) {
                if (currentStage == 1) {
                    assignSides(1, 0, 1);
                    records[0] = Integer.MAX_VALUE;
                    setSlotEntry(0, 8, 3);
                }
                if (currentStage == 2) {
                    assignSides(1, 0, 0);
                }
            }
            // Steps 1 to 7 load their stage and preload the two script values of that step before
            // the intro state. From step 8 on, the scheduler is set to mode 1 and a result state
            // is chosen by kind. Kind 1 gets SECOND_RESULT; any other kind reaching here except 0
            // changes no state.
            if (currentStage < 8) {
                loadStage(currentStage);
                // The step is captured before idleWait so the script row that is read matches the
                // stage just loaded.
                int step = currentStage;
                idleWait();
                int first = lessonSteps[bfMode][step][0];
                int second = lessonSteps[bfMode][step][1];
                pendingCount = 0;
                preload(first);
                preload(second);
                // The step's picture goes up now; updateTimers takes it down 2 s later, and the
                // fight then builds the step's keys and text (prepareOptions).
                stepPictureStart = currentTime();
                choiceIndex = step;
                pendingChoices = 1;
                changeState(States.STAGE_INTRO);
            } else {
                idleWait();
                Scheduler.setMode(1);
                if (bfMode == 0) {
                    changeState(States.FIRST_RESULT);
                    return;
                }
                if (bfMode == 1) {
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
        currentStage = 1;
        choiceIndex = -1;
        pendingChoices = 0;
        for (int kindIndex = 0; kindIndex < lessonSteps.length; kindIndex++) {
            for (int step = 0; step < lessonSteps[kindIndex].length; step++) {
                lessonSteps[kindIndex][step][5] = 0;
            }
        }
        stageFinished = false;
        stageWon = false;
        stageLost = false;
        stagePaused = false;
        stageSkipped = false;
        stageActive = false;
        stageRetry = false;
        // Transition A is from the move of key 13 alone to its combo move on key 11 (byte 11);
        // transition B from the move of key 11 alone to its combo move on key 13 (byte 10).
        transitionFromA = findRecord(currentSlot, 13);
        transitionToA = recordValue(currentSlot, transitionFromA, 11);
        transitionFromB = findRecord(currentSlot, 11);
        transitionToB = recordValue(currentSlot, transitionFromB, 13);
        resetAllEntries();
    }


    /**
     * Action 3 commits the edited three stats and level to editSlot and refreshes. Action 4
     * restores them from savedStats and savedEditLevel and sets editCancelled. Both then go back; any
     * other action does nothing.
     */
    public static void handleEditAction(int id) {
        switch (editAction) {
            case 3:
                setBasePower(editSlot, editStats[0]);
                setBaseSpeed(editSlot, editStats[1]);
                setBaseGuard(editSlot, editStats[2]);
                setLevel(editSlot, editLevel);
                requestRedraw(true);
                popState();
                return;
            case 4:
                for (int i = 0; i < 3; i++) {
                    editStats[i] = savedStats[i];
                }
                editLevel = savedEditLevel;
                editCancelled = true;
                popState();
                break;
            default:
                break;
        }
    }


    /**
     * Clears counters and marks rowLimit, pendingType, blockedType and selectedSlot as unset with
     * -1. It then rebuilds exactly 5 slots, so initialPower, initialSpeed and initialGuard need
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
            setBaseGuard(slot, initialGuard[slot]);
            setBasePower(slot, initialPower[slot]);
            setBaseSpeed(slot, initialSpeed[slot]);
            setSlotTimer(slot, 0);
            setLevel(slot, baseLevel(typeOf(slot)));
            setPendingBonus(slot, 0);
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
    public static void resetLiveEntries() {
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
        for (int i = 0; i < entryRows.length; i++) {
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


    public static boolean isActivated(int id) {
        if (readByte(id, 10) == 1) {
            return true;
        }
        return false;
    }


    public static boolean isFlagged(int id) {
        if ((readByte(id, 0) & 1) != 0) {
            return true;
        }
        return false;
    }


    private static boolean hasLink(int id) {
        if (readInt(id, 22) != -1) {
            return true;
        }
        return false;
    }


    public static boolean isSpecialKind(int index) {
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
        return (readInt(id, 17) & mask) >> shift;
    }


    public static void setRowColumn(int id, int row, int column) {
        setRow(id, row);
        setColumn(id, column);
    }


    /**
     * Step records sit at byte 33 + 2 * step: the kind byte comes first (0 start, 2 move, 3 hold,
     * 4 end) and the value byte follows. Example: step 2 uses bytes 37 and 38.
     */
    public static void addListLink(int id, int textId, int value) {
        setStepKind(id, currentStep(id), 2);
        setStepValue(id, currentStep(id), value);
        setRowText(id, textId);
    }


    public static void queueStart(int id, int textId, int value) {
        setStepKind(id, currentStep(id), 0);
        setStepValue(id, currentStep(id), value);
        setRowText(id, textId);
    }


    /**
     * End and hold steps write only a kind byte and a text id; their value byte is left
     * unchanged.
     */
    public static void addListEntry(int id, int textId) {
        setStepKind(id, currentStep(id), 4);
        setRowText(id, textId);
    }


    public static void queueHold(int id, int textId) {
        setStepKind(id, currentStep(id), 3);
        setRowText(id, textId);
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
        writeByte(id, 0, flags);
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
        writeShort(id, 10, (short) first);
        writeShort(id, 12, (short) second);
    }


    public static void setOffset(int id, int x, int y) {
        writeShort(id, 6, (short) x);
        writeShort(id, 8, (short) y);
    }


    public static void setAnchor(int id, int x, int y) {
        writeShort(id, 5, (short) x);
        writeShort(id, 7, (short) y);
    }


    public static void setPosition(int id, int x, int y) {
        writeShort(id, 1, (short) x);
        writeShort(id, 3, (short) y);
    }


    /**
     * Word index i is stored at byte 13 + 2 * i, so index 2 uses byte 17.
     */
    public static void setSlotWord(int id, int index, int value) {
        writeShort(id, 13 + index * 2, (short) value);
    }


    private static void setStepValue(int id, int step, int value) {
        writeByte(id, 33 + 2 * step + 1, (byte) value);
    }


    private static void setStepKind(int id, int step, int stepKind) {
        writeByte(id, 33 + 2 * step + 0, (byte) stepKind);
    }


    /**
     * mirrorValues and shadowValues always receive the same value at the same index through this
     * method.
     */
    public static void setMirrored(int index, int value) {
        mirrorValues[index] = value;
        shadowValues[index] = value;
    }


    /**
     * Stores textId as a short at byte 9, moves the text cursor to 0 and records the full length
     * of the text.
     */
    public static void assignName(int id, int textId) {
        String text = textOf(textId);
        writeShort(id, 9, (short) textId);
        setTextCursor(id, 0);
        setTextLength(id, text.length());
    }


    /**
     * Recomputes the length from the stored text id before refreshing, so the length stays correct
     * if the text behind that id has changed.
     */
    public static void refreshName(int id) {
        setTextLength(id, textOf(getTextId(id)).length());
        refreshField(id);
    }


    /**
     * removeEntity also detaches the entity and releases it, while discardEntity only unregisters
     * it and releases its input.
     */
    public static void removeEntity(int id) {
        detach(id);
        KeyEventQueue.addKeyListener(id);
        releaseEntity(id);
    }


    public static void discardEntity(int id) {
        Registry.remove(id);
        KeyEventQueue.addKeyListener(id);
    }


    /**
     * Every state change asks for a redraw, so callers never redraw after switching state
     * themselves.
     */
    public static void changeState(int state) {
        pushState(state);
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
        return alternateMode;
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


    public static int screenHeight() {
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


    /**
     * Folds the characters of a name into one int, the code that nameCode passes on.
     */
    public static int codeOf(String name) {
        return name.hashCode();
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
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * The level of a saved slot follows from its points through the level thresholds, so 0 points
     * is level 0 and every threshold passed adds one.
     */
    public static int levelOf(int id) {
        return countBelow(getPoints(id));
    }


    /**
     * Saved slots keep eight ints each in slotData, in the order saveGame writes them: mode,
     * counter, progress, stage, level, points, then the extra value at 7. Whether a slot is
     * unlocked is kept apart, by setUnlocked and isSlotUnlocked.
     */
    public static int getSlotMode(int slot) {
        return slotData[slot * 8 + 0];
    }


    public static int getSlotCounter(int slot) {
        return slotData[slot * 8 + 1];
    }


    public static int getSlotProgress(int slot) {
        return slotData[slot * 8 + 2];
    }


    public static int getSlotStage(int slot) {
        return slotData[slot * 8 + 3];
    }


    public static int getSlotLevel(int slot) {
        return slotData[slot * 8 + 4];
    }


    /**
     * The points a slot has earned, the field loadGame restores through setSlotPoints.
     */
    public static int getPoints(int slot) {
        return slotData[slot * 8 + 5];
    }


    public static void setPoints(int slot, int value) {
        slotData[slot * 8 + 5] = value;
    }


    /**
     * The goal of a career round is the point threshold of the level above the slot's current
     * one; on the last level it is that level's own threshold.
     */
    public static int getSlotGoal(int slot) {
        return idPairs[clampIndex(levelOf(slot) + 1)][0];
    }


    public static int slotField(int slot, int field) {
        return slotData[slot * 8 + field];
    }


    /**
     * Writes value into all eight fields of the slot; clearSlot passes 0.
     */
    public static void fillSlot(int slot, int value) {
        for (int field = 0; field < 8; field++) {
            slotData[slot * 8 + field] = value;
        }
    }


    /**
     * Stat points earned by levelling up and not yet spent on the stat screen, one per slot.
     */
    public static int pendingBonus(int id) {
        return bonusValues[id];
    }


    public static void setPendingBonus(int slot, int value) {
        bonusValues[slot] = value;
    }


    public static void setSlotTimer(int slot, int value) {
        slotTimers[slot] = value;
    }


    /**
     * Defaults of the progress record, set before loadGame reads it: no game in progress, round
     * values cleared, the last choice unset and every slot zeroed.
     */
    public static void resetProgress() {
        gameInProgress = false;
        roundLimit = 0;
        currentSlot = 0;
        lastChoice = -1;
        roundStep = 0;
        roundGoal = 0;
        roundScore = 0;
        roundBonus = 0;
        for (int slot = 0; slot < 5; slot++) {
            fillSlot(slot, 0);
        }
    }


    /**
     * Marks a career game as running. A fresh round (keep false) also clears the round step,
     * score, bonus and last choice; keep true leaves them as loaded.
     */
    private static void prepareRound(boolean keep) {
        gameInProgress = true;
        if (!keep) {
            roundStep = 0;
            roundScore = 0;
            roundBonus = 0;
            lastChoice = -1;
        }
    }


    /**
     * The tactic is the computer side's AI mode for the round.
     */
    private static void selectTactic(int tactic) {
        aiMode[1] = tactic;
    }


    /**
     * Keeps a level index at or below the last level of the threshold table that levelOf reads;
     * the lower bound is left to the callers.
     */
    private static int clampIndex(int index) {
        return Math.min(index, idPairs.length - 1);
    }


    /**
     * Rolls the stats of slot for the given level: the level's point threshold is handed to
     * rollStats with fighter as the seed, which spreads that level's bonus points over power,
     * speed and guard.
     */
    private static void distributePoints(int fighter, int slot, int level) {
        rollStats(fighter, slot, idPairs[level][0]);
    }


    /**
     * Grades a finished stage by the extra attempts its rounds needed: none gives 0, each extra
     * attempt one more, up to 4.
     */
    private static int rankFor(int level) {
        return Math.min(attemptTotal, 4);
    }


    /**
     * Keeps the best grade per level; a lower number is better and 0 means none yet.
     */
    private static void recordGrade(int level, int grade) {
        if (grades[level] == 0 || grade < grades[level]) {
            grades[level] = grade;
        }
    }


    /**
     * Points at stake for a bet round: 50 for each level of the bet target plus one, and 50 more
     * for each round ahead.
     */
    private static int stakeFor(int round) {
        return (levelOf(betTarget) + round + 1) * 50;
    }


    /**
     * The balance collects what the current bet series has won; the stake follows it and is what
     * applyBet credits.
     */
    private static void adjustBalance(int change) {
        balance += change;
        stake = balance;
    }


    /**
     * Credits the stake to the bet target's points and empties the balance. The stake itself is
     * kept so the result screen can show it.
     */
    private static void applyBet() {
        setPoints(betTarget, getPoints(betTarget) + stake);
        balance = 0;
    }


    /**
     * Leaving the bet prompt with its yes entry (123), or with accept set, goes on to the bet
     * confirmation; otherwise the raised multiplier is dropped and bet mode closes.
     */
    private static void leaveBetPrompt(boolean accept) {
        if (accept || MenuScreen.getChoice() == 123) {
            pushState(States.STATE_BET_CONFIRM);
        } else {
            betMultiplier = 1;
            closeBetMenu();
        }
    }


    /**
     * Starts a fresh bet series for betTarget: round, balance, stake and winnings start at zero,
     * and the first opponent is a random slot other than the target.
     */
    private static void startBetSeries() {
        betRound = 0;
        balance = 0;
        stake = 0;
        totalWinnings = 0;
        betLevelUp = false;
        int opponent = randomBetween(0, 4);
        if (opponent >= betTarget) {
            opponent++;
        }
        betSlot = opponent;
        // Each won round adds one stake; beginRound raises the opponents' level from the target's.
        betMultiplier = 1;
        betFighter = betTarget;
        roundBoost = 0;
        pickNextOpponent();
        displayedTotal = totalWinnings;
        startTimedFight(betTarget, betSlot, States.STATE_BET_RESULT);
    }


    /**
     * The opponent of the round after this one, taken on a win (betOpponents[1]): a random slot
     * other than the bet target and the opponent of this round.
     */
    private static void pickNextOpponent() {
        int next = randomBetween(0, 3);
        for (int slot = 0; slot < 5; slot++) {
            if (slot != betTarget && slot != betSlot) {
                if (next == 0) {
                    betOpponents[1] = slot;
                    break;
                }
                next--;
            }
        }
    }


    /**
     * The next round of a bet series, once a won round has taken its opponent and beginRound
     * has rolled it: the target fights it with the rolled power, which startMatch has just put
     * back to one, and the round after this one gets its opponent.
     */
    private static void startBetRound() {
        betRound++;
        pickNextOpponent();
        displayedTotal = totalWinnings;
        startTimedFight(betTarget, betSlot, States.STATE_BET_RESULT);
        refreshStats(true);
    }


    /**
     * State the current timed fight hands over to when its match is decided (finishTransition);
     * 0 for the untimed option fights, which end in STATE_SHOW_RESULT.
     */
    private static int matchResultState;


    /**
     * Loads a timed fight of player fighter id against opponent: the load ends in the HUD's
     * timed fight state, whose rounds run for 60 s, and the decided match replaces it with result.
     * The counters are cleared and the match starts afresh as after a pick, also for the fights
     * that follow one without a pick (a bet's next round, a stage's next round or retry, a fight
     * again after the info screen).
     */
    private static void startTimedFight(int id, int opponent, int result) {
        // A timed fight runs no lesson script: kind 2, free practice, counts no hits or events.
        bfMode = 2;
        resetCounters();
        startMatch();
        matchResultState = result;
        GameCanvas.getInstance().startScene(id, opponent, GameState.STATE_COUNTDOWN, false);
    }


    /**
     * As in the option fights, the id given first to startScene is the player's fighter (side 1)
     * and the second its opponent. Training fights trainingTarget against trainingOpponent; the
     * fight returns through STATE_TRAINING_RESULT.
     */
    private static void startTraining() {
        startTimedFight(trainingTarget, trainingOpponent, States.STATE_TRAINING_RESULT);
    }


    private static void startBattle() {
        battleWon = false;
        // Each side's rank is its fighter's level: the opponent side 0, the player side 1, whose
        // lower level earns the higher reward on a win.
        battleLevels[0] = levelOf(battleOpponent);
        battleLevels[1] = levelOf(battleTarget);
        // The reward the result page shows is 10000 plus 3500 for each step that battleLevels[1]
        // lies below 14: a value of 4 gives 10 * 3500 + 10000 = 45000, and 14 gives 10000.
        displayedTotal = (15 - battleLevels[1] - 1) * 3500 + 10000;
        startTimedFight(battleTarget, battleOpponent, States.STATE_BATTLE_RESULT);
    }


    /**
     * Opens a new stage run with levelId: one round against each of the four other slots, with
     * the totals cleared and the starting level kept for the progress range, then starts round 0.
     */
    private static void startStageRun() {
        defaultLevelId = levelId;
        levelAtStart = levelOf(levelId);
        roundIndex = 0;
        roundCount = 4;
        pointsTotal = 0;
        attemptTotal = 0;
        startStageRound(true);
    }


    /**
     * Starts the current stage round. A new round (next true) counts its first attempt; a retry
     * adds one. Round n is fought against the n-th slot after levelId.
     */
    private static void startStageRound(boolean next) {
        if (next) {
            attemptCount = 1;
        } else {
            attemptCount++;
        }
        int opponent = (levelId + 1 + roundIndex) % 5;
        startTimedFight(levelId, opponent, States.STATE_STAGE_RESULT);
    }


    /**
     * Points the option fight at the chosen lesson: optionIndex, set just before, picks the
     * script's kind, which startStage starts at its first step; advanceStage then loads that step
     * and its key cells, which free practice has none of.
     */
    private static void startLesson() {
        bfMode = optionIndex;
        startStage();
        pendingCount = 0;
    }


    /**
     * Uses up one pending choice and builds the option list for it.
     */
    private static void chooseOption(int choice) {
        pendingChoices--;
        prepareOptions(choice);
    }


    /**
     * Clears the last pick: not cancelled and no id or argument chosen.
     */
    private static void resetSelection() {
        cancelPick = false;
        firstSelection = -1;
        secondSelection = -1;
    }


    private static void setPage(int page) {
        pageIndex = page;
    }


    /**
     * Each close ends what the mode was showing and takes it back to its pick: the mode's
     * level-up and result flags are cleared and the pick state is entered on top of the mode.
     * Leaving the mode is popState, which the listeners call on their own exit paths, and which a
     * cancelled pick does.
     */
    private static void closeStageMenu() {
        stageLevelUp = false;
        stageFailed = false;
        pushState(States.STATE_PICK);
    }


    private static void closeTrainingMenu() {
        trainingLevelUp = false;
        trainingFailed = false;
        pushState(States.STATE_TRAINING_PICK);
    }


    private static void closeBetMenu() {
        betLevelUp = false;
        balance = 0;
        pushState(States.STATE_PICK);
    }


    private static void closeBattleMenu() {
        battleLevelUp = false;
        afterBattleStep = 0;
        pushState(States.STATE_PICK);
    }


    /**
     * Also runs right after MODE_OPTIONS replaces an option state, so the pick opens as soon as an
     * option is chosen.
     */
    private static void closeOptionsMenu() {
        pushState(States.STATE_PICK);
    }


    /**
     * The flag byte of an entity or listener record, at offset 16.
     */
    public static int flagsOf(int id) {
        return readByte(id, 16);
    }


    /**
     * The stat screen's dialog: returnMode 4, set by back, restores the stats as they were (edit
     * action 4); any other value commits the edited stats (edit action 3). returnMode is used up,
     * so the next confirm commits again.
     */
    private static void finishStatEdit(int listener) {
        if (returnMode == 4) {
            editAction = 4;
        } else {
            editAction = 3;
        }
        dialogCancelled = returnMode == 4;
        returnMode = 0;
        handleEditAction(listener);
    }


    /**
     * Marks the row as unused; segments end at the first such row.
     */
    private static void clearRange(int row) {
        keySpans[row][0] = -1;
        keySpans[row][1] = -1;
    }


    /**
     * A stance without effects takes back what the last one gave: its defence and charge.
     */
    private static void clearStanceEffects(int fighter) {
        defenseValues[fighter] = 0;
        chargeLevels[fighter] = 0;
    }


    private static void clearDash(int fighter) {
        cooldowns[fighter] = 0;
    }


    /**
     * The current step of a step record is its row count at byte 10; step k keeps its kind and
     * value at bytes 33 + 2k and its text id in word k (byte 13 + 2k).
     */
    public static int currentStep(int id) {
        return readByte(id, 10);
    }


    /**
     * Stores the text id of the current step and closes the step, so the next queue call writes
     * the step after it.
     */
    public static void setRowText(int id, int textId) {
        int step = currentStep(id);
        setSlotWord(id, step, textId);
        writeByte(id, 10, (byte) (step + 1));
    }


    public static int stepFor(int index) {
        return stepSizes[index];
    }


    /**
     * Moves the entity's value by delta from its current value.
     */
    public static void moveBy(int id, int delta) {
        place(id, currentOf(id) + delta);
    }


    /**
     * An entity keeps a current value in the short at 30 and the value it moves towards in the
     * short at 32, past the fields up to offset 29; place sets both.
     */
    public static int currentOf(int id) {
        return readShort(id, 30);
    }


    public static int targetOf(int id) {
        return readShort(id, 32);
    }


    public static void place(int id, int value) {
        writeShort(id, 30, (short) value);
        writeShort(id, 32, (short) value);
    }


    /**
     * Point index of an entity: the short at 13 + 2 * index.
     */
    public static int pointAt(int id, int index) {
        return readShort(id, 13 + 2 * index);
    }


    /**
     * A distance has no sign: distanceBase plus the size of the difference.
     */
    public static int distance(int difference) {
        return distanceBase + Math.abs(difference);
    }


    public static void setRow(int id, int row) {
        writeByte(id, 11, (byte) row);
    }


    public static void setColumn(int id, int column) {
        writeByte(id, 12, (byte) column);
    }


    public static void setOriginPoint(int id, int x, int y) {
        setOffset(id, x, y);
    }


    /**
     * Start and length of the shown part of a label's text, the bytes at 11 and 12 that cellBank
     * and getFocus read back.
     */
    public static void setTextCursor(int id, int cursor) {
        writeByte(id, 11, (byte) cursor);
    }


    public static void setTextLength(int id, int length) {
        writeByte(id, 12, (byte) length);
    }


    /**
     * Enabling activates the entity, disabling deactivates it.
     */
    public static void setEnabled(int id, boolean on) {
        if (on) {
            activateEntity(id);
        } else {
            deactivate(id);
        }
    }


    /**
     * Unlinks the entity from the node at offset 20.
     */
    public static void detach(int id) {
        writeInt(id, 20, 0);
    }


    /**
     * A released entity gets a clear status byte, as a new one starts: neither shown nor
     * initialised.
     */
    public static void releaseEntity(int id) {
        writeByte(id, 0, (byte) 0);
    }


    /**
     * The last allocation must still end inside memory.
     */
    private static boolean hasRoom(int id) {
        return allocOffset <= memory.length;
    }


    /**
     * A new named entity starts in the current input mode.
     */
    private static int defaultKind(int id) {
        return inputMode;
    }


    /**
     * The name an input box starts with: the player's name, text 375, which leaving its page sets.
     */
    private static String nameOf(int id) {
        return getText(375);
    }


    /**
     * The name being entered: the name buffer chosen by nameIndex.
     */
    private static String currentName() {
        return nameBuffers[nameIndex].toString();
    }


    /**
     * Adds the entity to the listeners of the shared instance.
     */
    public static void register(int id) {
        sharedInstance.add(new Integer(id));
    }


    /**
     * A full redraw makes the canvas refresh everything on its next paint; otherwise only a
     * repaint is asked for.
     */
    public static void requestRedraw(boolean full) {
        if (full) {
            GameCanvas.getInstance().requestRepaint();
        } else {
            GameCanvas.getInstance().repaint();
        }
    }


    /**
     * The scroll bar is drawn only while the content does not fit, as the scroll bar item checks
     * before drawing; it takes the scroll frame's width plus one pixel.
     */
    private static boolean scrollbarShown() {
        return scrollVisibleRatio < 1000;
    }


    private static int scrollbarWidth() {
        return imageWidth(655365) + 1;
    }


    /**
     * The side margin grows by the small margin for each side index.
     */
    private static int sideMargin(int side) {
        return (side + 1) * marginSmall;
    }


    /**
     * The side a layout mode draws on: its low two bits.
     */
    private static int sideOf(int mode) {
        return mode & 3;
    }


    /**
     * Makes group the selected group and refreshes the screen.
     */
    private static void applyGroup(int group) {
        selectedGroup = group;
        requestRedraw(true);
    }


    /**
     * The selection cursor follows the candidate index, and the side being picked takes it.
     */
    private static void updateSelection() {
        cursorIndex = candidateIndex;
        applySelection();
    }


    /**
     * Level a slot of the given type starts with: the level of that type's saved points.
     */
    private static int baseLevel(int type) {
        return levelOf(type);
    }


    /**
     * Stats of a slot: the base power, speed and guard to which rollStats adds a fight's rolled
     * points, and level, the stat points still pending.
     */
    public static void setBasePower(int slot, int value) {
        basePower[slot] = value;
    }


    public static void setBaseSpeed(int slot, int value) {
        baseSpeed[slot] = value;
    }


    public static void setBaseGuard(int slot, int value) {
        baseGuard[slot] = value;
    }


    public static void setLevel(int slot, int value) {
        setPendingBonus(slot, value);
    }


    public static int getBasePower(int slot) {
        return basePower[slot];
    }


    public static int getBaseSpeed(int slot) {
        return baseSpeed[slot];
    }


    public static int getBaseGuard(int slot) {
        return baseGuard[slot];
    }


    /**
     * Sides 0 and 1 take the key blocks first and second; facing 1 turns side 0 to the right and
     * side 1 to the left, 0 the other way round.
     */
    private static void assignSides(int first, int second, int facing) {
        actionIndex[0] = first;
        actionIndex[1] = second;
        directionFlags[0] = facing == 1;
        directionFlags[1] = facing != 1;
    }


    /**
     * Sets entry row index to the pair (first, second).
     */
    private static void setSlotEntry(int index, int first, int second) {
        entryRows[index][0] = first;
        entryRows[index][1] = second;
    }


    /**
     * Loads script step: it becomes the level index, and its count (field 5 of its row, which
     * startStage clears) starts from 0.
     */
    private static void loadStage(int step) {
        levelIndex = step;
        stageActive = true;
    }


    /**
     * Queues the text of a key cell of the step being loaded, which drawKeyBar shows under the
     * step's text.
     */
    private static void preload(int value) {
        pendingTextIds[pendingCount++] = value;
    }


    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Channel 1 loops its sound, channel 0 plays it once.
     */
    private static void startChannel(int channel, int sound) {
        SoundManager.play(sound, channel == 1);
    }


    private static void stopChannel(int channel, int sound) {
        SoundManager.stopPlayback();
    }


    private static void closeChannel(int channel) {
        SoundManager.stopPlayback();
    }


    /**
     * An entry's position is its start offset plus the motion since its time stamp: velocity in
     * units per second and acceleration in units per second squared.
     */
    private static int positionOf(int index) {
        long elapsed = System.currentTimeMillis() - entryTimes[index];
        return offsetsSecond[index] + (int) (velocities[index] * elapsed / 1000) + (int) (accelerations[index] * elapsed * elapsed / 2000000);
    }


    /**
     * Suspending keeps the reached position; refreshing starts the motion again from it.
     */
    private static void suspendEntry(int index) {
        positions[index] = positionOf(index);
    }


    private static void refreshEntry(int index) {
        offsetsSecond[index] = positions[index];
        entryTimes[index] = System.currentTimeMillis();
    }


    /**
     * Scrolls the entity's children vertically by delta.
     */
    public static void shiftBy(int id, int delta) {
        moveChildren(id, 0, delta);
    }


    /**
     * The vibration option, as saved with the other options.
     */
    public static boolean vibrationEnabled() {
        return vibrateOn;
    }


    private static void resetEntry(int index) {
        entryRows[index][0] = 0;
        entryRows[index][1] = 0;
        entryTimes[index] = System.currentTimeMillis();
        positions[index] = 0;
        velocities[index] = 0;
        accelerations[index] = 0;
        offsetsSecond[index] = 0;
    }


    /**
     * Whether the frame is wider than it is high.
     */
    public static boolean widerThanHigh(int frame) {
        return imageWidth(frame) > imageHeight(frame);
    }


    /**
     * The first fighter's attack value for the given index; secondaryValue reads the second
     * fighter's row.
     */
    public static int primaryValue(int index) {
        return attackValues[0][index];
    }


    public static int secondaryValue(int index) {
        return attackValues[1][index];
    }


    /**
     * The summed height of a group's children, the ints at 11 + 4k for the child count at byte 10.
     */
    public static int heightOf(int group) {
        int total = 0;
        int count = getChildCount(group);
        for (int k = 0; k < count; k++) {
            total += getHeight(readInt(group, 11 + 4 * k));
        }
        return total;
    }


    /**
     * Draws the group's children one under the other from x, y, clipped to the given width and the
     * visible area; the child at index selected gets a frame around it.
     */
    public static void drawListItems(Graphics g, int group, int x, int y, int width, int selected) {
        GameCanvas.pushClip(g);
        GameCanvas.setClipRect(g, x, topOffset(), width, visibleHeight());
        int count = getChildCount(group);
        for (int k = 0; k < count; k++) {
            int child = readInt(group, 11 + 4 * k);
            int height = getHeight(child);
            drawItem(child, x, y);
            if (k == selected) {
                g.setColor(0xffffff);
                g.drawRect(x, y, width - 1, height - 1);
            }
            y += height;
        }
        GameCanvas.popClip(g);
    }


    /**
     * Puts what was drawn into the canvas graphics on the screen now, not on the next paint.
     */
    public static void finishDraw() {
        GameCanvas canvas = GameCanvas.getInstance();
        canvas.repaint();
        canvas.serviceRepaints();
    }


    /**
     * The title element is shown when bit 0 of its status is set.
     */
    public static boolean hasHeader() {
        return titleElement != 0 && isFlagged(titleElement);
    }


    /**
     * The title strip: the title element's height with its top margin kept below it as well.
     */
    public static int headerHeight() {
        return getY(titleElement) * 2 + getHeight(titleElement);
    }


    /**
     * Restarts the timing of the current step, as advanceStep does for a new one, and redraws.
     */
    public static void restartStepTiming() {
        lastStepTime = currentTime();
        stepProgress = 0;
        requestRedraw(true);
    }


    /**
     * Schedules the side's current state again, so its item is shown anew.
     */
    public static void refreshSide(int side) {
        restartItem(side, sideState[side][0], -1);
    }


    /**
     * The side's held action was let go at the given time (onFrameLoaded): as a timed phase does,
     * it holds its frame one more frame share from then and finishes.
     */
    public static void releaseHeldAction(int side, int time) {
        startPhase(side, time);
    }


    private static int insetX;
    private static int insetY;
    private static int insetSize;


    /**
     * The inset the framed drawing keeps from the screen edges.
     */
    public static void setInset(int x, int y, int size) {
        insetX = x;
        insetY = y;
        insetSize = size;
    }


    /**
     * Queues the state bound to the item (int 33, as setTargetState writes it), moved on by step;
     * an item with no bound state queues nothing.
     */
    public static void trigger(int id, int step) {
        int target = readInt(id, 33);
        if (target != 0) {
            enqueue(target + step);
        }
    }


    /**
     * The sum of the three working components.
     */
    public static int componentSum() {
        return components[0] + components[1] + components[2];
    }


    /**
     * A cleared text slot starts again with an empty text: cursor and length go to 0.
     */
    public static void onSlotCleared(int id) {
        setTextCursor(id, 0);
        setTextLength(id, 0);
        requestRedraw(false);
    }


    /**
     * Shows the text as the title, redrawn at once when asked.
     */
    public static void showMessage(int textId, boolean redraw) {
        titleTextId = textId;
        layoutTitle();
        if (redraw) {
            requestRedraw(true);
        }
    }


    /**
     * Copies the first count preset values into the working and initial components.
     */
    public static void loadPresets(int[] values, int count) {
        for (int k = 0; k < count && k < components.length; k++) {
            components[k] = initialComponents[k] = values[k];
        }
    }


    /**
     * The state word of an entry is int 5 of its eight in stateTable; the owner is int 7, written
     * by setOwner.
     */
    public static void setState(int id, int state) {
        stateTable[id * 8 + 5] = state;
    }


    public static int stateOf(int id) {
        return stateTable[id * 8 + 5];
    }


    public static int ownerOf(int id) {
        return stateTable[id * 8 + 7];
    }


    /**
     * The status byte of a record, byte 0.
     */
    public static int statusOf(int id) {
        return readByte(id, 0) & 0xff;
    }


    /**
     * Points in the units of the current multiplier.
     */
    public static int scaleAmount(int points) {
        return points * multiplier;
    }


    private static Vector messages = new Vector();


    /**
     * Messages are kept in order as int rows: kind, entity, then the values sent with them.
     */
    public static void sendMessage(int kind, int entity, int amount, int status, int state, int flags) {
        messages.addElement(new int[] { kind, entity, amount, status, state, flags });
    }


    public static void sendShortMessage(int kind, int entity) {
        messages.addElement(new int[] { kind, entity });
    }


    /**
     * A notice carries the entity's flags with it.
     */
    public static void sendNotice(int kind, int entity) {
        messages.addElement(new int[] { kind, entity, flagsOf(entity) });
    }


    /**
     * The option bits share byte 16 with flagsOf.
     */
    public static void setOptionBits(int id, int bits) {
        writeByte(id, 16, (byte) bits);
    }


    public static void clearFlag(int id, int bit) {
        setOptionBits(id, flagsOf(id) & ~(1 << bit));
    }


    /**
     * Records the tier shown for the slot; ranks grows to hold the slot.
     */
    public static void assignTier(int handle, int slot, int tier) {
        if (ranks == null || ranks.length <= slot) {
            int[] grown = new int[slot + 1];
            if (ranks != null) {
                System.arraycopy(ranks, 0, grown, 0, ranks.length);
            }
            ranks = grown;
        }
        ranks[slot] = tier;
    }


    /**
     * Sets the channel's mode with no sound and no position.
     */
    public static void configure(int channel, int mode) {
        SoundChannels.configure(channel, mode, 0, 0);
    }


    /**
     * Places the item at x, y with the given transform at byte 9 and the extra value at byte 10;
     * the flag shows or hides it.
     */
    public static void placeItemWithExtra(int handle, int x, int y, int transform, boolean shown, int extra) {
        setPosition(handle, x, y);
        writeByte(handle, 9, (byte) transform);
        setByte10(handle, extra);
        if (shown) {
            markActive(handle);
        } else {
            clearActive(handle);
        }
    }


    /**
     * Draws the entry's frame: the sheet is the ushort at the entry offset, the frame index its
     * start; the flag mirrors it.
     */
    public static void drawEntry(int entry, Graphics g, boolean mirror, int x, int offset, int start, int y, int anchor) {
        drawFrame(g, readUShort(offset) << 16 | start, mirror ? 1 : 0, x, y, anchor);
    }


    /**
     * The resource an image element shows: int 5, which drawItem reads for kinds 2 and 3.
     */
    public static void setElementImage(int id, int image) {
        writeInt(id, 5, image);
    }


    public static void setHeight(int id, int height) {
        writeShort(id, 7, (short) height);
    }


    /**
     * Copies the preset into the slot's eight saved fields.
     */
    public static void setSlot(int slot, int[] values) {
        for (int field = 0; field < values.length && field < 8; field++) {
            slotData[slot * 8 + field] = values[field];
        }
    }


    /**
     * One field of a frame's rectangle: 0 x, 1 y, 2 width, 3 height.
     */
    public static int frameField(int frame, int field) {
        return frameFlags[frameStarts[frame >> 16] + (frame & 0xffff) * 4 + field];
    }


    /**
     * The entry's divisor, the unsigned byte after its ushort.
     */
    public static int divisorAt(int offset) {
        return dataBytes[offset + 2] & 0xff;
    }


    /**
     * Keeps a text record's cursor inside its text after the length changed, then redraws.
     * (refreshText, by text id, is another routine.)
     */
    public static void refreshField(int id) {
        int length = readByte(id, 35);
        if (readByte(id, 34) > length) {
            setTextCursor(id, length);
        }
        requestRedraw(false);
    }


    /**
     * Registry of listener handles kept by uiListeners.
     */
    public static void removeListener(int id) {
        uiListeners.remove(new Integer(id));
    }


    /*
     * Keeps most game state in static fields and works on entities stored inside one shared byte
     * array, `memory`, addressed by int handles. A handle keeps a byte address in its low 17 bits and
     * a 6-bit tag above it; fields are read and written little-endian at fixed offsets through
     * readInt, writeInt, readShort, writeShort and readByte. Angles are fixed-point whole degrees
     * shifted left by 10, and cosine values are in units of 1/1024, which drives the two-arm model in
     * updateRotation. startGame allocates the root entry and builds the shared state (dataBytes,
     * queue, random, menuIndex) that the other methods rely on, so it must succeed before they are
     * used.
     */
    /**
     * Instances carry a byte buffer, a count and a tag used by writeIntBigEndian, glyphWidth and
     * decrementCount; all other behaviour is static and acts on the shared class fields.
     */
    private static final int[][] tierTable = {{0}, {1}, {2}, {3}, {4}, {5}, {6}, {7}, {8}, {9}, {10}, {11}, {12}, {13}, {14}};
	/**
	 * Indexed by whole degrees 0 to 90 in cos, so it needs at least 91 entries.
	 */
    private static final short[] cosTable = {1024, 1024, 1023, 1023, 1022, 1020, 1018, 1016, 1014, 1011, 1008, 1005, 1002, 998, 994, 989,
            984, 979, 974, 968, 962, 956, 949, 943, 935, 928, 920, 912, 904, 896, 887, 878,
            868, 859, 849, 839, 828, 818, 807, 796, 784, 773, 761, 749, 737, 724, 711, 698,
            685, 672, 658, 644, 630, 616, 602, 587, 573, 558, 543, 527, 512, 496, 481, 465,
            449, 433, 416, 400, 384, 367, 350, 333, 316, 299, 282, 265, 248, 230, 213, 195,
            178, 160, 143, 125, 107, 89, 71, 54, 36, 18, 0};
    private static final int[][] scoreTable = {{220, 221, 222, 223, 224, 225, 226, 227, 228, 229}, {220, 221, 222, 223, 224, 225, 226, 227, 228, 229}, {220, 221, 222, 223, 224, 225, 226, 227, 228, 229}, {220, 221, 222, 223, 224, 225, 226, 227, 228, 229}, {220, 221, 222, 223, 224, 225, 226, 227, 228, 229}};
    private static int[] entryStarts;
    private static DrawUtil[] pool;
    private static DrawUtil spare;
	/**
	 * Start of each entry's bytes within dataBytes, used by the entry readers and scaleEntry.
	 */
    private static int[] entryOffsets;
	/**
	 * One running total per slot, indexed by currentSlot.
	 */
    private static long[] totals;
    private static int[] scratchValues;
    private static int[][] slotPresets;
    private static String[] resourceNames;
    private static int[][] palettePresets;
    private static int[] entryShifts;
    private static boolean isOpen;
    private static boolean[] available;
    private static int[][] layerTable;
    private static boolean mapOpen;
    private static DrawUtil secondary;
    private static int[] localY;
    private static int multiplier;
    private static int alignStart;
    private static int tally;
    private static int historyLength;
    private static boolean showBorders;
	/**
	 * The two arm angles, in degrees shifted left by 10.
	 */
    private static int[] angles;
    private static int[] ratePresets;
    private static int threshold;
    private static int limit;
    private static int[] modeSequence;
    private static int rate;
    private static boolean adjusting;
    private static int rootEntry;
    private static int[] thresholdPresets;
    private static int tilt;
    private static int rowIndex;
    private static int[] palette;
    private static int[] pointX;
    private static int scrollY;
    private static int zoom;
    private static int focusY;
    private static int[] pointY;
    private static int[] backups;
    private static int targetHandle;
    private static int[] angleDeltas;
    private static int targetSlot;
    private static int[] ranks;
    private static int focusHandle;
    private static int baseY;
    private static int[] activeOffsets;
    private static int focusStyle;
    private static int[] limitPresets;
    private static int accumulated;
    private static int timerValue;
    private static int[] localX;
	/**
	 * Per-arm inputs that updateRotation consumes and then zeroes on each pass.
	 */
    private static int[] pushes;
    private static int playerHandle;
    private static int extraAmount;
    private static int lastAlignTime;
    private static int prevMode;
    private static int focusX;
    private static int extra;
    private static int fade;
    private static int playerSlot;
    private static int pendingAmount;
    private static int pendingHandle;
    public static int heightOffset;
    public static StringBuffer[] lines;
	/**
	 * Entity heap; every handle-based accessor masks the handle to 17 bits before indexing it.
	 */
    public static byte[] memory;
    public static int[][] matrices;
    public static int centerY;
    public static int[] packedValues;
	/**
	 * Counts writeInt calls only; writeByte and writeShort do not change it.
	 */
    public static int writeCount;
    public static int activeScreen;
    public static int centerX;
    public static int radius;
    public static int version;
    public static int heading;
    private int count;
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
	private static int readIntBigEndian(byte[] data, int pos) {
		return ((data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16
				| (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff);
	}


	/**
	 * Column 10 always returns 329 without touching scoreTable, so rows need no entry for it.
	 */
	public static int frameValue(int row, int column) {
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
		streams[offset] = new DataInputStream(DrawUtil.class
				.getResourceAsStream(resourceNames[offset]));
	}


	/**
	 * Clears the slot, the target at offset 22, the range, the value and the count, in that order.
	 */
	private static void resetEntity(int index) {
		setDelay(index, -1);
		resetTarget(index);
		setMode(index, -1);
		setTapIndex(index, 0);
		setByteMask0(index, 0);
	}


	public static void sendEntityState(int entity) {
		sendMessage(1, entity, scaleAmount(getPoints(entity)), statusOf(entity), stateOf(entity), flagsOf(entity));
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
		setCursor(entity, slotText(entity).length());
		resetEntity(entity);
	}


	public static void clearBasicFlags(int entity) {
		clearFlag(entity, 1);
		clearFlag(entity, 2);
		clearFlag(entity, 5);
	}


	/**
	 * The long total is reduced in the current slot, and the screen is redrawn after every change.
	 */
	public static void subtractFromTotal(int amount) {
		totals[currentSlot] -= amount;
		requestRedraw(false);
	}


	/**
	 * Starts the focus animation at the stored focus position and style, then moves to phase 1.
	 */
	private static void enterFocusPhase(boolean flag) {
		GameHud.drawSprite(focusHandle, focusX, focusY, 133, focusStyle, flag);
		SoundManager.play(Cues.focusCue, false);
		phase = 1;
	}


	/**
	 * The tier is a fixed 14 clamped to the table, so tierTable's 15 rows keep it at 14; the
	 * countdown, duration and delay are reloaded before phase 2.
	 */
	private static void enterPlayerPhase() {
		levelOf(playerHandle);
		int tier = clampTier(14);
		configure(4, 0);
		GameHud.showTransition(playerHandle, playerSlot, tier);
		assignTier(playerHandle, playerSlot, tier);
		countdown = 27;
		duration = 48;
		delay = 27;
		SoundManager.play(Cues.playerCue, true);
		phase = 2;
	}


	/**
	 * The tier is the target's rank plus randomBetween(0, 3), clamped; rank 5 with a roll of 2
	 * gives 7 unless the table is shorter.
	 */
	private static void playTargetAnimation() {
		int tier = clampTier(levelOf(targetHandle) + randomBetween(0, 3));
		GameHud.showTransition(targetHandle, targetSlot, tier);
		assignTier(targetHandle, targetSlot, tier);
		SoundManager.play(Cues.targetCue, true);
	}


	// Adds the queued amount to the pending entity and credits any rank gained as bonus
	public static void applyPending() {
		int rankBefore = levelOf(pendingHandle);
		setPoints(pendingHandle, pendingAmount + getPoints(pendingHandle));
		// Only the rank change caused by this amount is added to the bonus.
		int gain = sumWeights(rankBefore, levelOf(pendingHandle));
		setPendingBonus(pendingHandle, pendingBonus(pendingHandle) + gain);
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
		pendingHandle = focusHandle;
		pendingAmount += amount + extraAmount;
		accumulated += extraAmount;
	}


	/**
	 * Offset 11 holds a linked handle, where 0 means none; kinds 21 and 41 both attach the link to
	 * this entity's owner, and other kinds are ignored.
	 */
	private static void attachLinked(int entity) {
		int linked = readInt(entity, 11);
		if (linked != 0) {
			switch (extractIndex(linked)) {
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
	private static void freeSlot(int slot) {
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
			setLetterCase(entity, 0);
			if (isActive(entity)) {
				// Offset 26 takes the slot-0 outcome only when it is still -1, so reactivation
				// keeps the earlier value.
				if (readInt(entity, 26) == -1) {
					writeInt(entity, 26, getOutcome());
					return;
				}
			} else {
				// Deactivation returns offset 26 to the -1 sentinel that the check above looks
				// for.
				writeInt(entity, 26, -1);
			}
		}
	}


	/**
	 * Deactivates first so the flag bit, the key listener and offset 26 are handled, then zeroes the
	 * link and flags and puts -1 back at offsets 22 and 26.
	 */
	public static void clearEntity(int entity) {
		deactivate(entity);
		writeInt(entity, 11, 0);
		setCursor(entity, 0);
		writeByte(entity, 16, (byte) 0);
		writeInt(entity, 22, -1);
		writeInt(entity, 26, -1);
	}


	private static void resetTarget(int entity) {
		writeInt(entity, 22, -1);
	}


	public static void linkToMenu(int entity) {
		setLinked(menuIndex, entity);
	}


	/**
	 * The tag-5 handle for the same address is freed and stops taking keys before the entity
	 * itself is freed.
	 */
	public static void destroyEntity(int entity) {
		detach(retag(entity, 5));
		KeyEventQueue.removeKeyListener(retag(entity, 5));
		releaseEntity(entity);
	}


	/**
	 * Byte 10 pairs with the tag-20 key listener; activate reverses both but, unlike this method, does
	 * not call setActive.
	 */
	public static void deactivate(int entity) {
		writeByte(entity, 10, (byte) 0);
		KeyEventQueue.removeKeyListener(retag(entity, 20));
		setActive(entity, false);
	}


	public static void activateEntity(int entity) {
		writeByte(entity, 10, (byte) 1);
		KeyEventQueue.addKeyListener(retag(entity, 20));
	}


	/**
	 * The array is never grown, so callers must keep historyLength below moveHistory.length.
	 */
	public static void pushHistory(int value) {
		moveHistory[historyLength] = value;
		historyLength++;
	}


	public static void clearText(int index) {
		StringBuffer text = bufferFor(index);
		text.delete(0, text.length());
	}


	public static void setText(int index, String value) {
		StringBuffer text = bufferFor(index);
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
	public static void writeInt(int handle, int offset, int value) {
		writeCount++;
		int pos = (handle & 0x1ffff) + offset;
		memory[pos] = (byte) (value & 0xff);
		memory[pos + 1] = (byte) (value >> 8 & 0xff);
		memory[pos + 2] = (byte) (value >> 16 & 0xff);
		memory[pos + 3] = (byte) (value >> 24 & 0xff);
	}


	// Stores a big-endian int in the instance buffer and returns the byte count
	private int writeIntBigEndian(int value, int pos) {
		this.deltaX[pos] = (byte) (value >> 24 & 0xff);
		this.deltaX[pos + 1] = (byte) (value >> 16 & 0xff);
		this.deltaX[pos + 2] = (byte) (value >> 8 & 0xff);
		this.deltaX[pos + 3] = (byte) (value & 0xff);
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


	public int glyphWidth(char c) {
		return deltaX[glyphIndex(c)];
	}


	public void decrementCount() {
		count--;
	}


	public static void markOption(int entity) {
		setOptionBits(entity, flagsOf(entity) | 2);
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
		int pos = counts[id >> 16] + (id & 0xffff);
		return entryTable[pos + 1] - entryTable[pos];
	}


	/**
	 * With frameStarts[2] = 40, id (2 << 16) | 3 reads its width at frameData[54] and its height
	 * at index 55.
	 */
	public static int imageWidth(int id) {
		return frameFlags[frameStarts[id >> 16] + (id & 0xffff) * 4 + 2];
	}


	public static int imageHeight(int id) {
		return frameFlags[frameStarts[id >> 16] + (id & 0xffff) * 4 + 3];
	}


	/**
	 * Reserves 11 header bytes plus 4 per slot, so size 5 takes 31 bytes; the size is stored as
	 * one byte at offset 9.
	 */
	public static int createLayer(int size) {
		int entry = allocate(0, 11 + size * 4);
		setSlotValue(entry, size);
		return entry;
	}


	public static void drawSprite(Graphics g, int id, int x, int y, int anchor) {
		drawFrame(g, id, 0, x, y, anchor);
	}


	public static void placeItem(int handle, int x, int y, int transform, boolean shown) {
		placeItemWithExtra(handle, x, y, transform, shown, 0);
	}


	/**
	 * Draws the frame's full area from its top-left corner, using the frame's own width and
	 * height.
	 */
	public static void drawSpriteWhole(Graphics g, int id, int x, int y, int anchor, int transform) {
		drawFramePart(g, id, transform, x, y, 0, 0, imageWidth(id), imageHeight(id), anchor);
	}


	public static void drawEntryDefault(int entry, Graphics g, boolean mirror, int x, int y, int anchor) {
		drawEntry(entry, g, mirror, x, entryOffsets[entry], entryStarts[entry], y, anchor);
	}


	public static boolean resetState(int entity) {
		setState(entity, 0);
		return resetStatus(entity);
	}


	/**
	 * Stores the value at byte 9, zeroes the position and direction, and returns resetStatus's
	 * result.
	 */
	public static boolean setSlotValue(int entity, int value) {
		writeByte(entity, 9, (byte) value);
		setPosition(entity, 0, 0);
		setByte10(entity, 0);
		return resetStatus(entity);
	}


	public static boolean initChild(int entity, int image, int value) {
		setElementImage(entity, image);
		writeByte(entity, 9, (byte) value);
		return resetStatus(entity);
	}


	public static boolean initLinked(int entity, int target, int width, int height, int style) {
		setLinked(entity, target);
		setShort5(entity, width);
		setHeight(entity, height);
		setFont(entity, style);
		readInt(entity, 5);
		return resetStatus(entity);
	}


	/**
	 * Builds a scrolling text panel with a side node: the node handle goes to offset 20, and the
	 * frame width plus one pixel is kept free on the right.
	 */
	public static boolean buildPanel(int entity) {
		int panel = createClipContainer();
		int node = allocateSlot();
		writeInt(entity, 20, node);
		setScrollContent(node, panel);
		setShort31(panel, TextLayout.lineHeight);
		int frameW = imageWidth(655365);
		int width = screenWidth() - (frameW + 1);
		int wrapped = TextLayout.wrap(width, TextLayout.lineHeight * 10);
		// With a screen width of 240 and a frame width of 12, the panel is 227 wide and the node
		// sits at x 227; the height leaves a 4-pixel margin at top and bottom.
		setPosition(node, screenWidth() - frameW - 1, headerHeight() + 4);
		setPosition(panel, 4, headerHeight() + 4);
		int height = screenHeight() - headerHeight() - 4 - 4;
		setShort5(node, height);
		addToLayer(panel, wrapped);
		setAnchor(panel, width, height);
		addToLayer(entity, node);
		addToLayer(entity, panel);
		return markDone(entity);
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
		setMuted(true);
	}


	/**
	 * Returns the root handle when every step succeeds, and 0 when allocation, the preset flag or
	 * setSlotValue fails.
	 */
	public static int startGame() {
		int root = allocate(11, 91);
		if (root != 0) {
			prevScreen = -1;
			dataBytes = new byte[12450];
			modeSequence = new int[] { 0, 1, 3 };
			boolean loaded = false;
			if (dataBytes != null) {
				// Presets are taken only from row 0, and only when enabled flag (0, 5) is set;
				// otherwise loading stops and 0 is returned.
				if (isSlotUnlocked(0)) {
					limit = limitPresets[0];
					rate = ratePresets[0];
					threshold = thresholdPresets[0];
					palette = palettePresets[0];
					// Copies row 0's four block offsets, then applies the two slot presets to
					// slots 5 and 6.
					for (int block = 0; block != 4; block++) activeOffsets[block] = blockOffsets[0][block];
					for (int preset = 0; preset != 2; preset++) {
						setSlot(preset + 5, slotPresets[preset]);
					}
					loaded = true;
				}
			}
			boolean initialized = false;
			if (loaded) {
				setMuted(false);
				queue = new Vector();
				nextGame = new DrawUtil(false, false);
				current = new DrawUtil(false, false);
				rootEntry = root;
				prevMode = 0;
				mapFlags = 3;
				// The root entry gets value 20, and its write result decides whether the rest of
				// setup runs.
				if (setSlotValue(rootEntry, 20)) {
					int hold = holdDelay;
					// A 13-byte entry holds the hold delay as a short at 5, 14 at 7 and an int at
					// 9; when it cannot be allocated, setup goes on without it.
					int slot = allocate(6, 13);
					if (slot != 0) {
						writeShort(slot, 5, (short) hold);
						writeShort(slot, 7, (short) 14);
						writeInt(slot, 9, 16711935);
						resetStatus(slot);
					}
					timerValue = frameField(655374, 0);
					menuIndex = openTextEntry(8, fontIds[0]);
					random = new Random();
					activeScreen = 0;
					initialized = true;
					// Adding the root as a key listener is the last step, done only once setup
					// has succeeded.
					KeyEventQueue.addKeyListener(root);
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
			progressStore.closeRecordStore();
			profileStore.closeRecordStore();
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
			progressStore = RecordStore.openRecordStore("FightersData", true);
			profileStore = RecordStore.openRecordStore("Gamarama", true);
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
		String locale = GameMIDlet.getInstance().getStringProperty("Locale");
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


	public static int anchorX(int entry, int index) {
		return dataBytes[animSet[entry] + index + 2];
	}


	public static int anchorY(int entry, int index) {
		return dataBytes[animSet[entry] + index + 3];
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
		return imageHeight(655360) + heightOffset;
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

    /*
     * Loads rule and cell tables from record streams, and draws sprite frames: whole, partial, tiled
     * across an area or anchored. It also draws slot borders and part-built poses, wraps text into
     * cached line spans, picks weighted random dialog choices and handles multi-tap keypad text entry.
     * Frame ids select a sheet in fontCache and a rectangle in frameFlags, and a sheet supplies the
     * image plus its width and height for mirroring. drawWrappedText keeps its layout in static fields
     * keyed by currentId. loadActionData writes into actionRules and cellData, so both outer arrays
     * must already hold at least five slots.
     */
    private static short[] lineSpans;
 // start and length of each laid-out line
    private static StringBuffer[] textBuffers2;
    private static short cachedLines;
    private static int[][] partKinds;
    private static int[] pendingIds;
    private static int fullWidth;
    private static int anchorOffsetX;
    private static int secondaryIndex;
    private static int[] poseSprites;
    public static int chunkSize;
    public static int clickCount;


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
						int pos = row * 13 + 5 + col;
						cellData[set][pos] = remap[cellData[set][pos] + 1];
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
		DrawUtil sheet = fontCache[frame >> 16];
		if (sheet != null)
		{
			// Sheet start 40 and frame 3 give index 40 + 3*4 = 52.
			int rect = frameStarts[frame >> 16] + (frame & 0xffff) * 4;
			int srcX = frameFlags[rect + 0];
			int srcY = frameFlags[rect + 1];
			short width = frameFlags[rect + 2];
			short frameHeight = frameFlags[rect + 3];
			if ((transform & 1) != 0)
			{
				// Mirrors the region inside the sheet: sheet width 100, srcX 10 and width 20 give
				// srcX 70.
				srcX = sheet.sheetWidth - srcX - width;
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
		DrawUtil sheet = fontCache[frame >> 16];
		int transform = flags & 0xff;
		if (sheet != null)
		{
			int rect = frameStarts[frame >> 16] + (frame & 0xffff) * 4;
			// The offsets pick a sub-rectangle of the frame before mirroring, so the mirror uses
			// the part's width, not the frame's.
			int srcX = frameFlags[rect + 0] + offsetX;
			int srcY = frameFlags[rect + 1] + offsetY;
			if ((transform & 1) != 0)
			{
				srcX = sheet.sheetWidth - srcX - width;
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
		int rect = frameStarts[frame >> 16] + (frame & 0xffff) * 4;
		int transform = flags & 0xff;
		int sheetIndex = frame >> 16;
		// A negative tile size means the frame's own size; a negative area size means exactly one
		// tile.
		if (tileWidth < 0)
		{
			tileWidth = imageWidth(frame);
		}
		if (tileHeight < 0)
		{
			tileHeight = imageHeight(frame);
		}
		if (areaWidth < 0)
		{
			areaWidth = tileWidth;
		}
		if (areaHeight < 0)
		{
			areaHeight = tileHeight;
		}
		int srcX = frameFlags[rect + 0] + offsetX;
		int srcY = frameFlags[rect + 1] + offsetY;
		DrawUtil sheet = fontCache[sheetIndex];
		if (sheet != null)
		{
			if ((transform & 1) != 0)
			{
				srcX = sheet.sheetWidth - srcX - tileWidth;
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
		// Anchor bits use the Graphics values. Right and bottom win over centring, and 0 means
		// top-left.
		if (anchor != 0)
		{
			if ((anchor & Graphics.RIGHT) == 0)
			{
				if ((anchor & Graphics.HCENTER) != 0)
				{
					x -= width >> 1;
				}
			}
			else
			{
				x -= width;
			}
			if ((anchor & Graphics.BOTTOM) == 0)
			{
				if ((anchor & Graphics.VCENTER) != 0)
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
			drawSprite(g, 1376261, x + 16 - imageWidth(1376261) / 2, y + 16 - imageHeight(1376261) / 2, 0);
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
			textWidth = readShort(item, 13);
			textX = getX(item);
			textY = getY(item);
			textFont = readInt(item, 5);
			currentText = getText(getTextId(item));
			lineHeight = fontHeight(textFont);
			int lines = 0;
			int pos = 0;
			String text = currentText;
			int font = textFont;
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
					int wordBreak = findBreak(text, pos + fit - 1);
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
			cachedLines = (short) lines;
			lineCount = lines;
		}
		// Every call draws each cached line, whether or not the layout was rebuilt.
		for (int line = 0; line < cachedLines; line++)
		{
			drawTextLine(item, line, lineSpans[line * 2 + 0], lineSpans[line * 2 + 1], x, y);
		}
	}


	public static void measureWrappedText(int item, int width)
	{
		int pos = 0;
		// Stores the width on the item before layout; line breaking follows the same rules as
		// drawWrappedText, but lines are only counted.
		writeShort(item, 13, (short) width);
		String text = getText(getTextId(item));
		int lines = 0;
		int font = readInt(item, 5);
		while (pos < text.length())
		{
			int fit = countFittingChars(text, font, pos, width);
			int cr = text.indexOf(13, pos);
			int lf = text.indexOf(10, pos);
			int lineEnd;
			if (cr >= 0 && lf >= 0)
			{
				lineEnd = Math.max(cr, lf);
				cr = lineEnd;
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
				pos = lineEnd + 1;
				lines++;
				continue;
			}
			if (pos + fit < text.length())
			{
				int wordBreak = findBreak(text, pos + fit - 1);
				if (wordBreak >= pos && wordBreak < pos + fit)
				{
					lines++;
					pos = wordBreak + 1;
					continue;
				}
			}
			lines++;
			pos += fit;
		}
		// Stores the total height: 3 lines with a line height of 12 give 36.
		writeShort(item, 15, (short) (lines * fontHeight(font)));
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
		for (int part = 0; part != partKinds[partSet].length; part++)
		{
			int kind = partKinds[partSet][part];
			if (kind == slot || kind == 15)
			{
				int partFrame = paletteFor(partSet + 5, part, variant);
				if (partFrame != -1)
				{
					setFontPalette(kind, partFrame);
				}
			}
		}
		drawRun(poseSprites[spriteIndex], g, flipped, palette, partKinds[partSet], 0, left, top, fullWidth);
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
						if (total < 0)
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
									finishAction(actor);
									break;
								default:
									if (hasType(actor, 6) && receiveAction(actor, 4, action - 10) && hasRemaining(actor))
									{
										setFighterState(actor, 6, -1);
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
									changeState(actor, state);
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
		int field = readField(item, readByte(item, 5));
		int changed = 0;
		StringBuffer buffer = slotBuffer(field);
		int digit = -1;
		// Actions 1 and 7 toggle editing, 5 deletes before the cursor, 6 moves right, 8 to 17 give
		// digits 0 to 9, 18 is handled elsewhere, and 19 cycles the input mode.
		switch (KeyEventQueue.mapKeyCode(key))
		{
			case 1:
			case 7:
			{
				setActive(field, !isActive(field));
				return true;
			}
			case 5:
				if (isActive(field))
				{
					if (cursorOf(field) <= 0)
					{
						resetEntity(field);
						return true;
					}
					deleteCharAt(field);
					return true;
				}
				break;
			case 6:
				if (isActive(field))
				{
					if (cursorOf(field) < buffer.length())
					{
						int cursor = cursorOf(field);
						if (cursor < slotBuffer(field).length())
						{
							setCursor(field, cursor + 1);
						}
						resetEntity(field);
						return true;
					}
					resetEntity(field);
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
				return deleteCharAt(field);
			case 19:
				if (isActive(field))
				{
					switch (letterCaseOf(field))
					{
						// Mode 0 moves to mode 2 once the cursor is past the start, and to mode 1
						// at the start.
						case 0:
							if (cursorOf(field) != 0)
							{
								setLetterCase(field, 2);
								break;
							}
							setLetterCase(field, 1);
							break;
						case 1:
							setLetterCase(field, 2);
							break;
						case 2:
							setLetterCase(field, 1);
							break;
						default:
							break;
					}
					resetEntity(field);
					return true;
				}
				break;
			default:
				break;
		}
		// A digit pressed while not editing clears the buffer and starts a fresh edit.
		if (!isActive(field) && digit != -1)
		{
			buffer.setLength(0);
			beginEdit(field);
			changed = 1;
			setActive(field, true);
		}
		if (isActive(field) && digit != -1)
		{
			// pressing the same key again in time cycles the last character instead of inserting
			int insert = 1;
			// The stored last key minus one must equal this digit, and the field must allow
			// cycling within the time limit.
			if (modeOf(field) != -1 && maskedBits(field, 245760, (byte) 14) - 1 == digit && canCycleChar(field) && !isExpired(field))
			{
				insert = 0;
			}
			int offset = 0;
			int mode = letterCaseOf(field);
			char[] chars;
			if (insert != 0)
			{
				// Table 1 is used in mode 1, or in mode 0 with the cursor past the start;
				// otherwise table 0 is used.
				if (mode != 1 && (mode != 0 || cursorOf(field) == 0))
				{
					chars = charTable[0];
					setMode(field, 0);
				}
				else
				{
					chars = charTable[1];
					setMode(field, 1);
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
				chars = charTable[modeOf(field)];
				offset = readByte(field, 21);
			}
			setRunOffset(field, offset);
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
				int tap = maskedBits(field, 16128, (byte) 8) + 1;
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
				setCursor(field, at + 1);
				changed = 1;
				setTapIndex(field, 0);
			}
			else
			{
				resetEntity(field);
			}
		}
		setDelay(field, digit);
		if (digit != -1)
		{
			// The tap deadline is one second after now; non-digit keys clear it.
			writeInt(field, 22, currentTime() + 1000);
		}
		else
		{
			resetTarget(field);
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
