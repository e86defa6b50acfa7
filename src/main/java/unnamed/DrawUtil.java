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

/**
 * Keeps all mode and menu state in static fields, so each call of processModeEvents sees what
 * earlier calls and the listener handlers left behind. The class implements Enumeration itself,
 * and its shared instance supplies the listener ids through enumerateListeners.
 */
public class DrawUtil implements Enumeration {
    private static final char[][] charTables;
    private static final char[] charBuffer;
    private static final byte[] byteTable;
    private static final short[] shortTable;
    private static final int[][] gridTable;
    /**
     * One row per state, indexed by the value peekState returns. Entry 0 is the mode title, entry
     * 1 the subtitle, and entries from 2 on are modeItems slots to show; negative entries are
     * skipped. For a row {t, s, 9, -1, 1} the loop builds or reuses slot 9, skips -1, then handles
     * slot 1.
     */
    private static final int[][] modeLayouts;
    private static final int[] costTable;
    private static final int[] rewardTable;
    private static final int[] limitTable;
    private static final int[] stepTable;
    private static final int[] offsetTable;
    private static final int[] weightTable;
    public static final String[] texts;
    /**
     * Each entry becomes one highlight of the slot 85 menu item and one entry of the slot 86 list,
     * in array order.
     */
    public static final int[] keyCodes;
    /**
     * Shared instance whose enumerateListeners result drives the listener dispatch in
     * processModeEvents.
     */
    private static DrawUtil instance;
    /**
     * Current round of a multi-round stage. It is set to -1 when the stage completes or a round
     * fails. A value of 0 or more, together with levelSelectLocked, makes a return from STATE_MENU
     * enter STATE_CONTINUE instead of closing.
     */
    private static int roundIndex;
    private static Vector entries;
    private static boolean active;
    private static String title;
    private static RecordStore recordStore;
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
    private static int counter;
    private static boolean loaded;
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
    private static int[] queue;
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
    private static boolean dirty;
    /**
     * Level shown as the start of the progress range when a stage round is lost.
     */
    private static int levelAtStart;
    private static int[] buffer;
    /**
     * Set true on the paths that close the stage menu from STATE_MENU or STATE_CONTINUE, and false
     * when STATE_CONTINUE restarts from defaultLevelId.
     */
    private static boolean menuExitRequested;
    private static int[] colors;
    /**
     * When set, leaving any pick state only pops the state and ignores pickedId and pickedArg.
     */
    private static boolean cancelPick;
    private static int[] weights;
    private static int selectedIndex;
    /**
     * Id chosen in the last pick state, copied into levelId, trainingTarget, focusId, betTarget or
     * battleTarget depending on the mode.
     */
    private static int pickedId;
    private static boolean betLevelUp;
    private static boolean battleLocked;
    /**
     * Item handle cached per layout slot. The value 0 means nothing usable, so a slot whose
     * creation failed is tried again on the next call.
     */
    private static int[] modeItems;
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
    private static int pickedArg;
    private static int focusId;
    private static int scrollOffset;
    private static int[] scrollTable;
    private static int cursorIndex;
    private static int[] cursorTable;
    private static int frameCount;
    /**
     * When above 0, every dispatch in MODE_OPTIONS_DETAIL first calls chooseOption with
     * choiceIndex.
     */
    private static int pendingChoices;
    private static int baseValue;
    /**
     * Set to 0, 1 or 2 for the first, second or third option, always before resetStage runs.
     */
    private static int optionIndex;
    private static int backgroundId;
    private static int linkCount;
    private static int levelId;
    private static int trainingTarget;
    private static int nodeCount;
    private static int orderIndex;
    private static int betSlot;
    private static int trainingArg;
    private static int modeSubtitle;
    private static int[] rankValues;
    private static int tickCount;
    private static int betTarget;
    private static int[] slotValues;
    private static int[] entryIds;
    private static int[] targetIds;
    private static int[] selection;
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
     * Value copied for a result screen: the bet total when a bet series is settled, or the battle
     * reward derived from rankValues[1].
     */
    private static int displayedTotal;
    private static int displayedStake;
    private static int transferLength;
    private static int transferOffset;
    private static int sceneIndex;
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
     * Copy of selection[0], taken when the slot 7 panel is created and passed to createLabel.
     */
    private static int primarySelection;
    private static int itemTotal;
    private static int labelId;
    private static int attemptCount;
    private static int scrollSpeed = 2;
    private static int secondarySelection;
    /**
     * Chooses what leaving STATE_AFTER_BATTLE does: 0 closes the battle menu unless battleLocked
     * is set, and 1 pops back.
     */
    private static int afterBattleStep;
    private static int battleArg;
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
    public static int height;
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
     * Style passed to layoutText for the slot 7 label.
     */
    public static int labelStyle;
    /**
     * Taken from entry 0 of the layout row on every call; modeSubtitle comes from entry 1.
     */
    public static int modeTitle;
    public static int pendingState;
    private byte[] data;

    /**
     * Meant to run after each state change. The layout for the new state is rebuilt first, and
     * then every listener is handed the previous and new state. Listener handlers move on through
     * enterState, popState, popAndPush and the close methods, using flags that other code set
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
        int state = peekState();
        updatePhase = 3;
        currentState = state;
        resetGroup(groupId, 0);
        int group = groupId;
        // Starts at 2 because entries 0 and 1 of the row are the title and subtitle, not slots.
        int layoutIndex = 2;
        // The row is picked by the value of this second peekState call, so modeLayouts needs a row
        // for every state that call can return.
        int layout = peekState();
        modeTitle = modeLayouts[layout][0];
        modeSubtitle = modeLayouts[layout][1];
        // Ends in one of two ways. After the last slot of the row, it takes the hiding pass below.
        // Earlier, a break fires when a slot yields no item or cannot join the group, and then the
        // later slots and the hiding pass are skipped.
        while (true) {
            if (layoutIndex >= modeLayouts[layout].length) {
                // hide shown items of this mode that are not part of the group
                int count = getItemCount(group);
                // Every cached slot is checked, not only those in this row, so items left from an
                // earlier layout are hidden when they are not group members.
                for (int slot = 0; slot < modeItems.length; slot++) {
                    if (modeItems[slot] != 0 && isItemShown(modeItems[slot])) {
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
                            hideItem(modeItems[slot]);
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
                        case 1: // '\001'
                            item = createList();
                            addListEntry(item, 2);
                            addListLink(item, 6, States.STATE_OPTION_ENTRY);
                            addListLink(item, 10, States.STATE_RECORDS);
                            addListLink(item, 16, States.STATE_SETTINGS);
                            addListEntry(item, 26);
                            break;

                        case 3: // '\003'
                            item = GameHud.loadLevelId();
                            break;

                        case 6: // '\006'
                            item = MenuScreen.openMenuItem(119);
                            MenuScreen.setHighlight(item, 107);
                            MenuScreen.setAnchor(item, 33);
                            break;

                        case 7: // '\007'
                            // primarySelection is taken from selection[0] before the label is
                            // built, and the label handle is kept in labelId.
                            item = createPanel(24, 19);
                            primarySelection = selection[0];
                            labelId = createLabel(380, primarySelection);
                            layoutText(labelId, labelStyle);
                            break;

                        case 8: // '\b'
                            item = createList();
                            break;

                        case 9: // '\t'
                            item = createList();
                            addListLink(item, 7, States.STATE_OPTION_FIRST);
                            addListLink(item, 8, States.STATE_OPTION_SECOND);
                            addListLink(item, 303, States.STATE_OPTION_THIRD);
                            addListLink(item, 9, States.STATE_ABOUT);
                            break;

                        case 10: // '\n'
                            item = createList();
                            addListEntry(item, 11);
                            addListEntry(item, 12);
                            addListLink(item, 13, States.STATE_SOUND);
                            addListEntry(item, 14);
                            addListLink(item, 15, States.STATE_EXIT);
                            break;

                        case 11: // '\013'
                            item = createList();
                            break;

                        case 12: // '\f'
                            item = createList();
                            addListEntry(item, 27);
                            addListEntry(item, 28);
                            addListEntry(item, 29);
                            addListEntry(item, 30);
                            addListEntry(item, 31);
                            break;

                        case 13: // '\r'
                            item = createList();
                            addListLink(item, 22, States.STATE_LIST);
                            addListLink(item, 9, States.STATE_GRID);
                            addListLink(item, 24, States.STATE_SUMMARY);
                            addListLink(item, 25, States.STATE_EXTRA);
                            addListLink(item, 10, States.STATE_EXIT);
                            break;

                        case 14: // '\016'
                            item = createList();
                            addListLink(item, 23, States.STATE_PROFILE);
                            addListLink(item, 3, States.STATE_HISTORY);
                            addListLink(item, 4, States.STATE_RANKING);
                            addListLink(item, 5, States.STATE_AWARDS);
                            addListLink(item, 297, States.STATE_STATS);
                            break;

                        case 15: // '\017'
                            item = createList();
                            addListEntry(item, 27);
                            addListEntry(item, 28);
                            addListEntry(item, 29);
                            addListEntry(item, 30);
                            addListEntry(item, 31);
                            break;

                        case 16: // '\020'
                            item = createWithStyle(35);
                            break;

                        case 17: // '\021'
                            item = createWithStyle(50);
                            break;

                        case 19: // '\023'
                            item = createWithStyle(51);
                            break;

                        case 20: // '\024'
                            item = createWithStyle(52);
                            break;

                        case 21: // '\025'
                            item = createWithStyle(53);
                            break;

                        case 23: // '\027'
                            item = createWithStyle(55);
                            break;

                        case 24: // '\030'
                            item = createWithStyle(56);
                            break;

                        case 25: // '\031'
                            item = createWithStyle(57);
                            break;

                        case 26: // '\032'
                            item = createWithStyle(58);
                            break;

                        case 27: // '\033'
                            item = createWithStyle(59);
                            break;

                        case 28: // '\034'
                            item = createWithStyle(60);
                            break;

                        case 29: // '\035'
                            item = createWithStyle(61);
                            break;

                        case 30: // '\036'
                            item = createWithStyle(62);
                            break;

                        case 31: // '\037'
                            // Slots 31 and 32 differ only in the flag passed to allocSlot, just as
                            // slots 33 and 66 differ only in the flag passed to ItemBuilder.build.
                            item = allocSlot(true);
                            break;

                        case 32: // ' '
                            item = allocSlot(false);
                            break;

                        case 33: // '!'
                            item = ItemBuilder.build(false);
                            break;

                        case 34: // '"'
                            // Creating this panel also drops any pending transfer: offset, data
                            // and length are reset so it starts empty.
                            item = createPanel(30, 11);
                            transferOffset = 0;
                            transferData = null;
                            transferLength = 0;
                            break;

                        case 35: // '#'
                            item = MenuScreen.openMenuItem(347);
                            MenuScreen.setAnchor(item, 36);
                            break;

                        case 36: // '$'
                            item = MenuScreen.openMenuItem(346);
                            MenuScreen.setAnchor(item, 36);
                            break;

                        case 37: // '%'
                            item = MenuScreen.openMenuItem(349);
                            MenuScreen.setHighlight(item, 358);
                            break;

                        case 38: // '&'
                            item = MenuScreen.openMenuItem(348);
                            MenuScreen.setHighlight(item, 358);
                            break;

                        case 39: // '\''
                            item = MenuScreen.openMenuItem(350);
                            MenuScreen.setHighlight(item, 351);
                            MenuScreen.setAnchor(item, 45);
                            break;

                        case 40: // '('
                            item = MenuScreen.openMenuItem(352);
                            MenuScreen.setHighlight(item, 66);
                            MenuScreen.setAnchor(item, 48);
                            break;

                        case 41: // ')'
                            item = MenuScreen.openMenuItem(353);
                            break;

                        case 42: // '*'
                            item = MenuScreen.openMenuItem(354);
                            break;

                        case 43: // '+'
                            item = MenuScreen.openMenuItem(355);
                            MenuScreen.setHighlight(item, 49);
                            MenuScreen.setAnchor(item, 48);
                            break;

                        case 44: // ','
                            item = createList();
                            break;

                        case 45: // '-'
                            item = createPanel(32, 5);
                            if (item == 0)
                                item = 0;
                            break;

                        case 46: // '.'
                            item = MenuScreen.openMenuItem(70);
                            MenuScreen.setAnchor(item, 72);
                            MenuScreen.setAnchor(item, 71);
                            break;

                        case 47: // '/'
                            item = createPanel(33, 5);
                            // A panel that exists but is not enabled counts as a failure: the slot
                            // stays 0 and the layout loop stops there. Slots 54, 55, 58 and 75
                            // follow the same rule.
                            if (item == 0 || !isItemEnabled(item))
                                item = 0;
                            break;

                        case 48: // '0'
                            item = MenuScreen.openMenuItem(356);
                            MenuScreen.setAnchor(item, 36);
                            break;

                        case 49: // '1'
                            item = createPanel(34, 5);
                            if (item == 0)
                                item = 0;
                            break;

                        case 50: // '2'
                            // Slots 50, 52 and 53 each take a free SliderPanel item and add three
                            // pairs to it. Slots 52 and 53 add the same pairs and differ only in
                            // the calls that follow.
                            item = SliderPanel.findFreeItem();
                            SliderPanel.addItem(item, 117, 113);
                            SliderPanel.addItem(item, 98, 94);
                            SliderPanel.addItem(item, 118, 115);
                            SliderPanel.setItemFlag(item, 100);
                            SliderPanel.setItemY(item, 101);
                            break;

                        case 52: // '4'
                            item = SliderPanel.findFreeItem();
                            SliderPanel.addItem(item, 96, 92);
                            SliderPanel.addItem(item, 97, 93);
                            SliderPanel.addItem(item, 99, 95);
                            SliderPanel.setItemFlag(item, 100);
                            SliderPanel.setItemY(item, 101);
                            break;

                        case 53: // '5'
                            item = SliderPanel.findFreeItem();
                            SliderPanel.addItem(item, 96, 92);
                            SliderPanel.addItem(item, 97, 93);
                            SliderPanel.addItem(item, 99, 95);
                            SliderPanel.setItemY(item, 364);
                            SliderPanel.setItemY(item, 101);
                            break;

                        case 54: // '6'
                            item = createPanel(36, 5);
                            if(item == 0 || !isItemEnabled(item))
                                item = 0;
                            break;

                        case 55: // '7'
                            item = createPanel(37, 5);
                            if(item == 0 || !isItemEnabled(item))
                                item = 0;
                            break;

                        case 56: // '8'
                            item = MenuScreen.openMenuItem(105);
                            MenuScreen.setAnchor(item, 100);
                            MenuScreen.setAnchor(item, 101);
                            break;

                        case 57: // '9'
                            item = MenuScreen.openMenuItem(106);
                            MenuScreen.setAnchor(item, 100);
                            MenuScreen.setAnchor(item, 101);
                            break;

                        case 58: // ':'
                            item = createPanel(38, 5);
                            if (item == 0 || !isItemEnabled(item))
                                item = 0;
                            break;

                        case 59: // ';'
                            item = MenuScreen.openMenuItem(330);
                            break;

                        case 60: // '<'
                            item = createPanel(39, 11);
                            break;

                        case 63: // '?'
                            item = MenuScreen.openMenuItem(122);
                            MenuScreen.setHighlight(item, 123);
                            MenuScreen.setHighlight(item, 124);
                            break;

                        case 64: // '@'
                            item = MenuScreen.openMenuItem(400);
                            MenuScreen.setAnchor(item, 126);
                            break;

                        case 65: // 'A'
                            item = createList();
                            break;

                        case 66: // 'B'
                            item = ItemBuilder.build(true);
                            break;

                        case 67: // 'C'
                            item = createWithStyle(127);
                            break;

                        case 68: // 'D'
                            item = createWithStyle(128);
                            break;

                        case 69: // 'E'
                            item = createWithStyle(136);
                            break;

                        case 71: // 'G'
                            item = MenuScreen.openMenuItem(140);
                            MenuScreen.setItemSlot(item, 123, States.STATE_OPTION_FIRST);
                            MenuScreen.setItemSlot(item, 124, States.STATE_MENU);
                            break;

                        case 72: // 'H'
                            item = MenuScreen.openMenuItem(142);
                            MenuScreen.setHighlight(item, 123);
                            MenuScreen.setHighlight(item, 124);
                            break;

                        case 74: // 'J'
                            item = createPanel(42, 59);
                            // If the menu cannot be opened on the panel, the slot is treated as
                            // failed and stays 0.
                            if (item == 0 || !MenuScreen.tryOpenMenu(item, 104))
                                item = 0;
                            MenuScreen.setHighlight(item, 123);
                            MenuScreen.setHighlight(item, 124);
                            break;

                        case 75: // 'K'
                            item = createPanel(43, 5);
                            if(item == 0 ||!isItemEnabled(item))
                                item = 0;
                            break;

                        case 76: // 'L'
                            item = createPanel(44, 19);
                            // selection[0] is copied only when the panel is first created; later
                            // calls reuse the cached panel without copying again.
                            secondarySelection = selection[0];
                            break;

                        case 77: // 'M'
                            item = createWithStyle(54);
                            break;

                        case 78: // 'N'
                            item = MenuScreen.openMenuItem(395);
                            MenuScreen.setAnchor(item, 36);
                            break;

                        case 79: // 'O'
                            item = createWithStyle(341);
                            break;

                        case 80: // 'P'
                            item = MenuScreen.openMenuItem(357);
                            MenuScreen.setAnchor(item, 36);
                            break;

                        case 81: // 'Q'
                            item = createWithStyle(331);
                            break;

                        case 82: // 'R'
                            item = createWithStyle(363);
                            // Slots 82 and 83 bind their styled item to the first and second
                            // target state.
                            setItemTarget(item, States.STATE_FIRST_TARGET);
                            break;

                        case 83: // 'S'
                            item = createWithStyle(361);
                            setItemTarget(item, States.STATE_SECOND_TARGET);
                            break;

                        case 84: // 'T'
                            item = MenuScreen.openMenuItem(367);
                            MenuScreen.setHighlight(item, 123);
                            MenuScreen.setAnchor(item, 124);
                            break;

                        case 85: // 'U'
                            item = MenuScreen.openMenuItem(374);
                            // One highlight per key code; with an empty keyCodes array the menu
                            // gets none.
                            for (int k = 0; k != keyCodes.length; k++) {
                                MenuScreen.setHighlight(item, keyCodes[k]);
                            }
                            break;

                        case 86: // 'V'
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
                int count = getItemCount(group);
                for (int k = 0; k < count; k++) {
                    if (readField(group, k) != wanted) {
                        continue;
                    }
                    inGroup = true;
                    break;
                }

                if (!inGroup) {
                    // resizeGroup's result becomes the loop's continue flag, so false stops the
                    // layout at this slot.
                    added = resizeGroup(group, modeItems[slot]);
                }
                if (!added) {
                    break;
                }
            }
            layoutIndex++;
        }

        // After the layout, every group member that is not yet shown goes to handleItem, whether
        // it was added now or was already present.
        int count = getItemCount(groupId);
        for (int k = 0; k < count; k++) {
            int member = readField(groupId, k);
            if (!isItemShown(member)) {
                handleItem(member);
            }
        }

        // Each element is an Integer listener id, and every listener is given the same prevState
        // and state pair.
        Enumeration enumeration = instance.enumerateListeners();
        do {
            // Only an exhausted enumeration leaves the loop normally and reaches the modeReady
            // assignment.
            if (!enumeration.hasMoreElements()) break;
            int listenerId = ((Integer) enumeration.nextElement()).intValue();
            // Each handler ends with continue to move on to the next listener. prevState does not
            // change inside the loop, so every if below tests the same value.
            switch (listenerType(listenerId)) {
                case 18: // '\022'
                    // Type 18 listeners receive both states without any mode check.
                    GameHud.onStateChange(listenerId, prevState, state);
                    continue;

                case 33: // '!'
                    // Stage listener: acts only when the new state is MODE_STAGE, and chooses the
                    // next step from the state that was left.
                    if (state == States.MODE_STAGE) {

                        if (prevState == States.STATE_TITLE) {
                            popState();
                        }

                        if (prevState == States.STATE_MENU) {
                            // A locked level select with a round in progress, such as roundIndex 1
                            // after round 0 was won, offers STATE_CONTINUE; otherwise the stage
                            // menu closes with menuExitRequested set.
                            boolean resume = levelSelectLocked && roundIndex >= 0;
                            if (resume) {
                                enterState(States.STATE_CONTINUE);
                            } else {
                                menuExitRequested = true;
                                closeStageMenu();
                            }
                        }

                        if (prevState == States.STATE_CONTINUE) {
                            // Choice 71 gives up the run: it unlocks level select, saves and
                            // closes. Choice 72 restarts at defaultLevelId without closing. Any
                            // other choice pops back.
                            switch (MenuScreen.getSelectedIndex()) {
                                case 71:
                                    menuExitRequested = true;
                                    levelSelectLocked = false;
                                    saveProgress();
                                    closeStageMenu();
                                    break;

                                case 72:
                                    menuExitRequested = false;
                                    stageLevelUp = false;
                                    levelId = defaultLevelId;
                                    advanceLevel();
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
                            levelId = pickedId;
                            // A pending bonus on the picked level shows its help first; otherwise
                            // the level starts at once.
                            if (pendingBonus(levelId) > 0) {
                                GameHud.drawHelp(levelId);
                            } else {
                                advanceLevel();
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
                                advanceLevel();
                            }
                        }

                        if (prevState == States.STATE_STAGE_RESULT) {
                            // resultCode 1 means the round was won. Its points go to the timer and
                            // to pointsTotal, and attemptTotal grows by attemptCount - 1, so 3
                            // attempts on top of a total of 2 give 4.
                            if (resultCode == 1) {
                                advanceTimer(earnedPoints(), false);
                                int nextRound = roundIndex + 1;
                                int rounds = roundCount;
                                attemptTotal = attemptCount - 1 + attemptTotal;
                                pointsTotal += earnedPoints();
                                saveProgress();
                                // With roundCount 3, a win in round 2 makes nextRound 3 and ends
                                // the stage; a win in round 0 or 1 only moves roundIndex on.
                                if (nextRound >= rounds) {
                                    int flagIndex = -1;
                                    advanceTimer(bonusPoints(), true);
                                    int rank = rankFor(defaultLevelId);
                                    // The rank picks the flag to set: 0 sets flag 4, 2 and 3 set
                                    // the flag of the same number, 1 sets perfectRank instead, and
                                    // other values set nothing. The grade recorded is rank + 1, so
                                    // rank 2 stores grade 3.
                                    switch (rank) {
                                        case 0: // '\0'
                                            flagIndex = 4;
                                            break;
                                        case 1: // '\001'
                                            perfectRank = true;
                                            break;
                                        case 2: // '\002'
                                            flagIndex = 2;
                                            break;
                                        case 3: // '\003'
                                            flagIndex = 3;
                                            break;
                                        default:
                                            break;
                                    }

                                    if(flagIndex != -1)
                                        setFlag(flagIndex, true);
                                    enterState(States.STATE_COMPLETE);
                                    SliderPanel.updateDirty();
                                    recordGrade(levelId, rank + 1);
                                    // Clearing roundIndex ends the run, so a later return from
                                    // STATE_MENU no longer offers to continue.
                                    roundIndex = -1;
                                    saveProgress();
                                } else {
                                    roundIndex = nextRound;
                                    enterState(States.STATE_SUCCESS);
                                    SliderPanel.updateDirty();
                                    // Locking level select makes a later return from STATE_MENU
                                    // resume through STATE_CONTINUE.
                                    levelSelectLocked = true;
                                    saveProgress();
                                }
                            } else {
                                // Lost round: its points still reach the timer but not
                                // pointsTotal. The range runs from levelAtStart and current points
                                // minus pointsTotal up to countBelow of the current points and the
                                // current points, so with 500 points and pointsTotal 120 it starts
                                // at 380.
                                advanceTimer(earnedPoints(), false);
                                int startLevel = levelAtStart;
                                int below = countBelow(getPoints(levelId));
                                int points = getPoints(levelId);
                                SliderPanel.setRange(startLevel, points - pointsTotal, below, points);
                                roundIndex = -1;
                                enterState(States.STATE_FAILURE);
                                SliderPanel.updateDirty();
                            }
                        }

                        if (prevState == States.STATE_SUCCESS) {
                            continueLevel(true);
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
                                continueLevel(false);
                            }
                        }

                        // Restart returns to the pick state with restartRequested set, unless
                        // returnAfterBack turns it into a plain pop.
                        if (prevState == States.STATE_RESTART) {
                            if (!returnAfterBack) {
                                restartRequested = true;
                                enterState(States.STATE_PICK);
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

                case 36: // '$'
                    // Training listener: the same shape as the stage one, but keyed on
                    // trainingTarget and without rounds.
                    if (state == States.MODE_TRAINING) {
                        if(prevState == States.STATE_TITLE) {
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
                            trainingTarget = pickedId;
                            // pickedArg is kept in trainingArg alongside the target; a pending
                            // bonus shows help before training starts.
                            trainingArg = pickedArg;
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
                            int earned = earnedPoints();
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
                                enterState(States.STATE_SUCCESS);
                                SliderPanel.updateDirty();
                            } else {
                                trainingFailed = true;
                                enterState(States.STATE_FAILURE);
                                SliderPanel.updateDirty();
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

                case 37: // '%'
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
                        resetStage();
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
                            // The picked id becomes focusId. A transition is shown, sceneIndex is
                            // set to -1 and the counters are reset before the scene for that id
                            // starts with MODE_OPTIONS_DETAIL.
                            focusId = pickedId;
                            resetStage();
                            levelOf(focusId);
                            GameHud.showTransition(focusId, 0, 1);
                            int target = focusId;
                            int focusCopy = focusId;
                            sceneIndex = -1;
                            sceneTarget = target;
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
                            resetFlag();
                        }

                        if (prevState == States.STATE_DETAIL_SECOND) {
                            // Selection 101 pops twice and resumes GameHud; any other choice moves
                            // to option 1 and resets the stage and flag.
                            if(MenuScreen.getSelectedIndex() == 101) {
                                popState();
                                popState();
                                GameHud.resumeIfReady();
                            } else {
                                optionIndex = 1;
                                resetStage();
                                resetFlag();
                            }

                        }
                        if (prevState == States.STATE_DETAIL_THIRD) {

                            // Same handling for the third detail state, except that the other
                            // choice switches to option 2.
                            if(MenuScreen.getSelectedIndex() == 101) {
                                popState();
                                popState();
                                GameHud.resumeIfReady();
                                continue;
                            }
                            optionIndex = 2;
                            resetStage();
                            resetFlag();

                        }
                    }
                    continue;

                case 38: // '&'
                    if(state == States.MODE_BET) {
                        if (prevState == States.STATE_TITLE) {
                            // A multiplier other than 1 goes through the bet prompt instead of
                            // closing straight away.
                            if (betMultiplier != 1) {
                                enterState(States.STATE_BET_PROMPT);
                                continue;
                            }
                            closeBetMenu();
                        }

                        if (prevState == States.STATE_BET_PROMPT) {
                            showBetPrompt(false);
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
                            betTarget = pickedId;

                            // betSlot and betRound start at -1 for a new pick; a won round later
                            // sets betSlot from slotValues[1].
                            betSlot = -1;

                            betRound = -1;
                            // A pending bonus on the target shows its help first; otherwise
                            // resetAll prepares a fresh bet.
                            if (pendingBonus(betTarget) > 0) {
                                GameHud.drawHelp(betTarget);
                            } else
                                resetAll();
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
                                resetAll();
                            } else {
                                popState();
                            }
                        }

                        if (prevState == States.STATE_BET_RESULT) {
                            // Bet mode reads resultCode the other way round: any value except 1
                            // settles the series. It applies the bet, saves, copies stake and
                            // total winnings for display and shows STATE_SUCCESS, and it sets
                            // betLevelUp if the target's level changed.
                            if(resultCode != 1) {
                                adjustBalance(0);
                                int oldPoints = getPoints(betTarget);
                                int oldLevel = levelOf(betTarget);
                                applyBet();
                                int newLevel = levelOf(betTarget);
                                saveProgress();
                                if (newLevel != oldLevel) {
                                    betLevelUp = true;
                                }
                                SliderPanel.setRange(oldLevel, oldPoints, newLevel, getPoints(betTarget));
                                displayedStake = stake;
                                displayedTotal = totalWinnings;
                                enterState(States.STATE_SUCCESS);
                                SliderPanel.updateDirty();
                            } else
                            {
                                betSlot = slotValues[1];
                                // 1 means the round was won and play goes on. With betMultiplier 2
                                // and stakeFor(0) 50 the change is 100, added both to
                                // totalWinnings and to the balance before the next round begins.
                                int change = betMultiplier * stakeFor(0);
                                totalWinnings = change + totalWinnings;
                                adjustBalance(change);

                                beginRound();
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
                case 39: // '\''
                    continue;

                case 43: // '+'
                    // Battle listener: a won battle leaves through STATE_AFTER_BATTLE, and other
                    // exits close or pop.
                    if (state == States.MODE_BATTLE) {
                        if (prevState == States.STATE_TITLE) {
                            closeBattleMenu();
                        }
                        if (prevState == States.STATE_MENU) {
                            // Leaving STATE_MENU always starts the after-battle step at 0.
                            afterBattleStep = 0;
                            enterState(States.STATE_AFTER_BATTLE);
                        }
                        if (prevState == States.STATE_AFTER_BATTLE) {
                            switch (afterBattleStep) {
                                case 0: // '\0'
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
                                case 1: // '\001'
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
                            battleTarget = pickedId;
                            battleArg = pickedArg;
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
                                enterState(States.STATE_AFTER_BATTLE);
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
                            int earned = earnedPoints();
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
                                // The reward shown on a win is 10000 plus 3500 for each step that
                                // rankValues[1] lies below 14: a value of 4 gives 10 * 3500 +
                                // 10000 = 45000, and 14 gives 10000.
                                displayedTotal = (15 - rankValues[1] - 1) * 3500 + 10000;
                                enterState(States.STATE_SUCCESS);
                                SliderPanel.updateDirty();
                            } else {
                                enterState(States.STATE_FAILURE);
                                SliderPanel.updateDirty();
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
                                    enterState(States.STATE_AFTER_BATTLE);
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
                            .append(listenerType(listenerId)).toString());
                    throw new NullPointerException();
            }
        } while (true);
        // Reached only after every listener has been dispatched without an exception.
        modeReady = true;
    }
}
