/*
 * Keeps a large pool of static screen state and uses it to prepare menu and screen items, react to
 * chosen commands, redraw marked screen regions and load lookup tables from resource streams.
 * handleItem initializes an item according to its type, and addMenuOptions fills option lists
 * whose entries depend on the current game state. handleCommand2 then turns a chosen entry into
 * state-stack moves or settings toggles. Static flags such as mirror, flipped, fromMenu and
 * prevScreen are written by command handling and read back when menus are rebuilt. refreshDirty
 * and drawDirtyRows read bits of dirtyFlags, and loadStrings and loadIntTables fill the static
 * tables at load time.
 */
package unnamed;

import com.alvazo.project.GameMIDlet;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Nearly all state is static and shared by every screen; only menuLabels belongs to an instance,
 * and the instance held in current receives pushed item ids from handleItem.
 */
public class DrawUtil implements Enumeration {
    /**
     * Chooses the target of main menu option 121: EXTRA_OPEN when set, EXTRA_LOCKED otherwise.
     */
    private static boolean dirty;
    /**
     * Chooses the target of main menu option 120: RESUME_SCREEN when set, START_SCREEN otherwise.
     */
    private static boolean dirty2;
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
     * Index into keyCodes of the last choice applied by handleCommand2; the CHOICE_OPTION menu
     * preselects it.
     */
    private static int lastValue;
    /**
     * Records which confirm screen is open: 32 for ADVANCE_CONFIRM and 34 for RETURN_CONFIRM.
     * Command 358 reads it and resets it to 0.
     */
    public static int prevScreen;

    private static final char[][] charTable;
    private static final char[] charBuffer;
    private static final byte[] byteTable;
    private static final int[][] intTable;
    private static final byte[] flagBytes;
    private static final int[] iconIds;
    private static final int[] flagTable;
    private static String[] names;

    private static long frameTime;
    /**
     * keyCodes and barHeights are parallel arrays: a command matched at keyCodes[k] applies
     * barHeights[k] as the session setting.
     */
    public static final int[] getRemainingSpace;
    public static final int[] widths;
    public static final int[] barHeights;
    public static final int[] keyCodes;
    private static int[] lengths;
    /**
     * Set by command 64 and cleared by command 379. While set, advancing or going back first opens
     * a confirm screen, and the pause menu shows the extra option 379.
     */
    private static boolean fromMenu;

    private String[] menuLabels;

    private static short[] frameStarts;
    private static short[] frameFlags;
    private static int[][] fontMetrics;
    private static int[] entryTable;
    private static int[] counts;
    public static final int dataDirectory;
    private static String[] pathCache;
    private static DrawUtil current;

    public static final String[] labels;
    private static DrawUtil[] fontCache;
    private static long lastTapTime;
    private static DrawUtil[] instances;
    private static DataInputStream[] streams;
    private static Vector pending;
    private static long isBonusActive;
    private static boolean[] loadedFlags;
    private static int[][] tableRows;
    private static boolean keyPressed;
    private static boolean refreshPending;
    private static int displayCount;
    private static int[] values;
    private static boolean flagSet;
    private static int maxScroll;
    private static int[] targets;
    private static boolean flipped;
    private static boolean mirror;
    private static boolean needsRepaint;
    private static boolean scrolled;
    private static boolean paused2;
    private static boolean locked;
    private static boolean active;
    private static int choiceState;
    private static boolean acFlag;
    private static int cursorPos;
    private static int anchor;
    private static int pendingIndex;
    private static int[] groups;
    private static int scrollOffset;
    private static int scrollPos;
    private static boolean leftAvailable;
    private static int animFrame;
    private static boolean confirmed;
    private static int[] positions;
    private static int animProgress;
    private static int argument;
    private static int labelId;
    private static int offsetX;
    private static int offsetY;
    private static int buttonCount;
    private static int fontSize;
    private static int bankCount;
    private static int activeCount;
    private static int extraValue;
    private static int[] widthTable;
    private static int activeSlot;
    private static int frameIndex;
    private static int[] buttonIds;
    private static int barHeight;
    private static int[] cellTable;
    private static int barTop;
    private static int[] cellCounts;
    private static int fillRatio;
    private static int barLeft;
    private static int barWidth;
    private static int activeRow;
    private static int columnCount;
    private static int cursorPos2;
    private static int gaugeMax;
    private static int mana;
    private static int gold;
    private static int startPage;
    private static int[] colors;
    private static int chimeStamp;
    private static int csCount;
    private static int listTop;
    private static int listBottom;
    private static int dnCount;
    private static int queueSize;
    private static int eventCount;
    private static int boxIndex;
    private static int focusIndex;
    private static int highlightIndex;
    private static int tickCount;
    private static int listId;
    private static int ballX;
    private static int bounceX;
    private static int frameDelay;
    private static int dragState;
    private static int footerY;
    private static int firstTab;
    private static int firstTabCounter;
    private static int ballAimX;
    private static int ballAimY;
    private static int selectedSlot;
    private static int menuIndex2;
    private static int currentId;
    private static int scrollRow;
    private static int scrollWidth;
    private static int activeCount2;
    private static int groupCount;
    public static byte[] activeImage;
    public static int selectedFighter;
    public static int mapFlags;
    public static int[] actionQueue;
    public static int holdDelay;
    public static int dirtyFlags;
    public static int lineCount;
    public static int titleId;
    public static int stackDepth;
    public static int counterId;

    /**
     * Initializes an item according to its type code; most cases end in initPlainItem or
     * initFramedItem after setting the shared fields the item needs. An
     * ArrayIndexOutOfBoundsException raised while reading item data is printed and swallowed, so
     * the caller continues with a partly initialized item.
     */
    public static void handleItem(int itemId) {
        try {
            switch (itemType(itemId)) {
                case 0:
                    initPlainItem(itemId);
                    break;

                case 1:
                    initListItem(itemId);
                    break;

                case 2:
                case 3:
                case 6:
                case 22:
                    initFramedItem(itemId);
                    break;

                case 4:
                    initPlainItem(itemId);
                    break;

                case 12:
                    currentId = -1;
                    initListItem(itemId);
                    break;

                case 13:
                    setScrollX(itemId, 0);
                    setScrollY(itemId, 0);
                    initPlainItem(itemId);
                    break;

                case 14:
                    KeyEventQueue.removeHeldKey(itemId);
                    // Reads the bar geometry from the item; field 9 names a row whose depth and
                    // span feed the fill ratio below.
                    barLeft = readX(itemId);
                    barTop = readY(itemId);
                    barWidth = readShort(itemId, 5);
                    barHeight = readLives(itemId);
                    cursorPos2 = 0;
                    activeRow = readInt2(itemId, 9);
                    columnCount = readDepth(activeRow);
                    gaugeMax = maxSpan(activeRow);
                    // Fill in per-mille of the span, capped at 1000. For example, columnCount 3
                    // and gaugeMax 12 give 250; 15 of 12 would give 1250, capped to 1000.
                    int ratio = columnCount * 1000 / gaugeMax;
                    if (ratio > 1000) {
                        ratio = 1000;
                    }
                    fillRatio = ratio;
                    initFramedItem(itemId);
                    break;

                default:
                    System.out.println("unrecognized Item type " + itemType(itemId));
                    throw new NullPointerException();

                case 17: {
                    // Builds the item's text in scratch text 377. Each replaceText call reads a
                    // source id and writes into 377, so later calls in a chain use 377 as both
                    // source and target and keep earlier substitutions.
                    addEntry(itemId);
                    int heightId = readInt2(itemId, 29);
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

                    if ((state == GameState.SCORE_SCREEN) || (state == GameState.BONUS_SCORE_SCREEN)) {
                        int level;
                        // Without a selected slot the level is -1, so the text shows level 0;
                        // otherwise it shows levelOf(selectedSlot) plus one.
                        if (selectedSlot >= 0) {
                            level = levelOf(selectedSlot);
                        } else {
                            level = -1;
                        }
                        replaceTextInt(msg1Id, 377, 129, level + 1);
                        replaceTextInt(377, 377, 130, displayCount);
                        // The bonus screen shows the computed bonus as a number, while the plain
                        // score screen substitutes extraValue through replaceText instead.
                        if (state == GameState.BONUS_SCORE_SCREEN) {
                            replaceTextInt(377, 377, 132, computeBonus());
                        } else {
                            replaceText(377, 377, 131, extraValue);
                        }
                        msgId = 377;
                    }

                    if (state == GameState.INFO_SCREEN) {
                        replaceTextInt(msg1Id, 377, 137, 2);
                        msgId = 377;
                    }

                    if (menuIndex2 >= 0) {
                        // Resets buffer 377 to the item's own text before the summary calls. Any
                        // substitution made above is discarded, and msgId ends up at 377.
                        StringBuffer msg = getBuffer(377);
                        msg.delete(0, msg.length());
                        msg.append(getText(msg1Id));
                        drawSummary(menuIndex2, 0, 304, 305);
                        drawSummary(menuIndex2, 1, 306, 307);
                        drawSummary(menuIndex2, 2, 308, 309);
                        drawSummary(menuIndex2, 3, 310, 311);
                        drawSummary(menuIndex2, 4, 312, 313);
                        drawSummary(menuIndex2, 5, 314, 315);
                        drawSummary(menuIndex2, 6, 316, 317);
                        drawSummary(menuIndex2, 7, 318, 319);
                        msgId = 377;
                        // The index and text-id pairs do not run in order: index 9 uses 320/321,
                        // index 8 uses 324/325 and index 10 uses 322/323. Keep each pairing as it
                        // stands when editing.
                        drawSummary(menuIndex2, 9, 320, 321);
                        drawSummary(menuIndex2, 8, 324, 325);
                        drawSummary(menuIndex2, 10, 322, 323);
                    }

                    bindText(heightId, msgId);
                    // Wrap width is the screen width minus configValue(655365), minus one pixel,
                    // minus marginX.
                    layoutText(heightId, screenWidth() - configValue(655365) - 1 - marginX);
                    initPlainItem(itemId);
                    break;
                }

                case 18:
                    GameHud.enter(itemId);
                    break;

                case 19:
                    break;

                case 21:
                    KeyHandler.initItem(itemId);
                    break;

                case 24:
                    initPlainItem(itemId);
                    addEntry(itemId);
                    setTitle(40);
                    // Records the moment the item opened; label 380 is laid out to holdDelay
                    // pixels.
                    frameTime = currentTime();
                    setLabel(listId, 380);
                    layoutText(listId, holdDelay);
                    break;

                case 25:
                    KeyEventQueue.removeHeldKey(itemId);
                    activeSlot = readX(itemId);
                    activeCount = readY(itemId);
                    configValue(655365);
                    scrollWidth = readShort(itemId, 5);
                    scrollPos = 0;
                    scrollRow = readInt2(itemId, 7);
                    activeCount2 = readDepth(scrollRow);
                    maxScroll = maxSpan(scrollRow);
                    int modelRatio;
                    if (maxScroll != 0) {
                        modelRatio = activeCount2 * 1000 / maxScroll;
                    } else {
                        modelRatio = 1;
                    }
                    if (modelRatio > 1000) {
                        modelRatio = 1000;
                    }
                    animProgress = modelRatio;
                    initFramedItem(itemId);
                    break;

                case 26:
                    addMenuOptions(itemId);
                    break;

                case 27:
                case 28:
                    initMenuList(itemId);
                    break;

                case 29:
                    LabelRenderer.initField(itemId);
                    break;

                case 30:
                    initPlainItem(itemId);
                    addEntry(itemId);
                    KeyEventQueue.removeHeldKey(itemId);
                    setTitle(46);
                    // Counts down from 3 for each unlocked entry among 2, 3 and 4. For example,
                    // with 3 and 4 unlocked, dnCount becomes 1.
                    int i = 3;
                    if (isUnlocked(4)) {
                        i--;
                    }
                    if (isUnlocked(3)) {
                        i--;
                    }
                    if (isUnlocked(2)) {
                        i--;
                    }
                    dnCount = i;
                    break;

                case 31:
                    MenuScreen.closeMenu(itemId);
                    break;

                case 32:
                    // Restores the fighter from startPage and clears every cursor, anchor and
                    // choice field to -1 or false, so no selection carries over from an earlier
                    // visit.
                    selectedFighter = startPage;
                    cursorPos = -1;
                    anchor = -1;
                    pendingIndex = -1;
                    argument = -1;
                    acFlag = false;
                    leftAvailable = false;
                    fontSize = -1;
                    confirmed = false;
                    choiceState = 0;
                    initFramedItem(itemId);
                    KeyEventQueue.removeHeldKey(itemId);
                    addEntry(itemId);
                    // Full-width region of 53 pixels starting at topOffset; playback stops before
                    // the screen shows.
                    defineRegion(0, topOffset, screenWidth(), 53);
                    refreshLayout();
                    SoundManager.stopPlayback();
                    break;

                case 33:
                    initFramedItem(itemId);
                    initSelectable(itemId);
                    break;

                case 34:
                    scrollOffset = 0;
                    paused2 = false;
                    initFramedItem(itemId);
                    KeyEventQueue.removeHeldKey(itemId);
                    addEntry(itemId);
                    resetList();
                    break;

                case 35:
                    SliderPanel.commitItems(itemId);
                    break;

                case 36:
                    initFramedItem(itemId);
                    initSelectable(itemId);
                    break;

                case 37:
                    initFramedItem(itemId);
                    initSelectable(itemId);
                    // Only type 37 also pushes its id, boxed, onto the instance in current.
                    current.push(new Integer(itemId));
                    break;

                case 38:
                    initFramedItem(itemId);
                    break;

                case 39:
                    // Clears the counters and the bonus timestamp so each visit starts from zero.
                    tickCount = 0;
                    isBonusActive = 0L;
                    mana = 0;
                    gold = 0;
                    chimeStamp = 0;
                    initPlainItem(itemId);
                    addEntry(itemId);
                    KeyEventQueue.removeHeldKey(itemId);
                    break;

                case 41:
                    KeyHandler.initItem(itemId);
                    break;

                case 42:
                    selectSlot(itemId, 0);
                    MenuScreen.closeMenu(itemId);
                    break;

                case 43:
                    initFramedItem(itemId);
                    initSelectable(itemId);
                    break;

                case 44:
                    initPlainItem(itemId);
                    addEntry(itemId);
                    setTitle(297);
                    int curr1 = 0;
                    int prev1 = 0;
                    ballX = 0;
                    // dragState 0 or 1 picks a label pair; any other value leaves both ids at 0.
                    switch (dragState) {
                        case 0:
                            curr1 = 299;
                            prev1 = 298;
                            break;

                        case 1:
                            curr1 = 301;
                            prev1 = 300;
                            break;
                    }
                    setLabel(firstTab, prev1);
                    setLabel(ballAimX, curr1);
                    layoutText(firstTab, 107);
                    layoutText(ballAimX, 107);
                    firstTabCounter = 10;
                    ballAimY = 10;
                    // Total width of both labels plus the 15 pixel gap, used for centring.
                    int elementWidth = readRange(firstTab) + readRange(ballAimX) + 15;
                    // centre both labels side by side with a 15 pixel gap
                    bounceX = contentLeft() + (contentWidth() - elementWidth) / 2;
                    // x of the second label: the first label's left edge plus its width plus the
                    // gap. With contentLeft 0, contentWidth 176 and widths 40 and 50, elementWidth
                    // is 105, bounceX is 35 and footerY is 90.
                    footerY = bounceX + 15 + readRange(firstTab);
                    // Delay shrinks as the configured value grows: a value of 0 gives 1000 and a
                    // value of 5 gives 500.
                    frameDelay = 5000 / (configValue(1376257) + 5);
                    lastTapTime = currentTime();
                    break;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the option list of a menu item for the current game state. Each state block starts
     * with beginMenu, then adds commands (ids that handleCommand2 acts on) and links (a text id
     * plus a target state). Afterwards the held key is dropped, rows are laid out, prompt states
     * get a preselected option, and looping sound 6 starts unless the state is one of those
     * excluded at the end or the HUD is showing.
     */
    public static void addMenuOptions(int itemId) {
        int state = currentState();
        if (state == GameState.PAUSE_MENU) {
            prevScreen = 0;
        }
        if (state == GameState.MAIN_MENU) {
            KeyHandler.needsRefresh = true;
        }
        if (state == GameState.RETURN_CONFIRM) {
            // Remembered so that command 358 pops three states and calls goBack.
            prevScreen = 34;

            beginMenu(itemId);
            // Option 47 leads to SESSION_MENU once a session has started and to MAIN_MENU before
            // that; the advance confirm below checks the same flag in reverse order.
            if (!GameCanvas.getInstance().session.started) {
                MenuScreen.tryOpenMenu(itemId, 47, GameState.MAIN_MENU);
            } else {
                MenuScreen.tryOpenMenu(itemId, 47, GameState.SESSION_MENU);
            }
            MenuScreen.setAnchor(itemId, 48);
        }
        if (state == GameState.ADVANCE_CONFIRM) {
            // Remembered so that command 358 pops three states and calls advance.
            prevScreen = 32;

            beginMenu(itemId);
            if (GameCanvas.getInstance().session.started) {
                MenuScreen.tryOpenMenu(itemId, 47, GameState.SESSION_MENU);
            } else {
                MenuScreen.tryOpenMenu(itemId, 47, GameState.MAIN_MENU);
            }
            MenuScreen.setAnchor(itemId, 48);
        }
        if (state == GameState.PAUSE_MENU) {
            beginMenu(itemId);
            addCommand(itemId, 64);
            if (GameCanvas.getInstance().session.started) {
                addLink(itemId, 43, GameState.SESSION_MENU);
            } else {
                addLink(itemId, 43, GameState.MAIN_MENU);
            }
            // The resume option appears only inside a started session reached through command 64;
            // its text 379 is built from 65 with 375 substituted.
            if (GameCanvas.getInstance().session.started && fromMenu) {
                replaceText(65, 379, 63, 375);
                addCommand(itemId, 379);
            }
        }
        if (state == GameState.PLAY_MENU && !GameHud.isOpen() && !GameHud.isBusy()) {}
        if (state == GameState.FIELD_MENU) {
            beginMenu(itemId);
            addLink(itemId, 3, GameState.FIELD_MAP);
            addLink(itemId, 4, GameState.ITEM_LIST);
            if (!flagSet) {
                addLink(itemId, 5, GameState.INFO_SCREEN);
            } else {
                addLink(itemId, 5, GameState.ALT_INFO_SCREEN);
            }
            addLink(itemId, 297, GameState.DESTINATION_SELECT);
        }
        if (state == GameState.OPTIONS_MENU) {
            beginMenu(itemId);
            // The option always offers the opposite action: with mirror on, command 17 is shown,
            // which turns it off, and 18 turns it on. The flipped pair 19/20 works the same way.
            if (mirror) {
                addCommand(itemId, 17);
            } else {
                addCommand(itemId, 18);
            }
            if (!flipped) {
                addCommand(itemId, 19);
            } else {
                addCommand(itemId, 20);
            }
            addLink(itemId, 21, GameState.SETTINGS_SCREEN);
            addLink(itemId, 141, GameState.RESET_CONFIRM);
            addLink(itemId, 372, GameState.CHOICE_OPTION);
            addLink(itemId, 34, GameState.INTRO_SCREEN);
        }
        if (state == GameState.MAIN_MENU) {
            beginMenu(itemId);
            if (dirty2) {
                addLink(itemId, 120, GameState.RESUME_SCREEN);
            } else {
                addLink(itemId, 120, GameState.START_SCREEN);
            }
            if (dirty) {
                addLink(itemId, 121, GameState.EXTRA_OPEN);
            } else {
                addLink(itemId, 121, GameState.EXTRA_LOCKED);
            }
        }
        if (state == GameState.PLAY_MENU) {
            beginMenu(itemId);
            MenuScreen.setAnchor(itemId, 33);
            MenuScreen.setHighlight(itemId, 9);
            if (mirror) {
                addCommand(itemId, 17);
            } else {
                addCommand(itemId, 18);
            }
            if (!flipped) {
                addCommand(itemId, 19);
            } else {
                addCommand(itemId, 20);
            }
            MenuScreen.setAnchor(itemId, 101);
        }
        KeyEventQueue.removeHeldKey(itemId);
        ItemRowPainter.layoutRows(itemId);
        int state_2 = currentState();
        if (state_2 == GameState.SOUND_PROMPT) {
            // The sound prompt preselects option 1 while mirror is off and option 0 while it is
            // on.
            if (!mirror) {
                selectOption(itemId, 1);
            } else {
                selectOption(itemId, 0);
            }
        }
        if (state_2 == GameState.CHOICE_OPTION) {
            // Reselects the choice last applied through the keyCodes search in handleCommand2.
            selectOption(itemId, lastValue);
        }
        if (state_2 == GameState.CHOICE_PROMPT) {
            selectOption(itemId, getMenuLabel());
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
                && (!GameHud.isShowing())) {
            SoundManager.play(6, true);
        }
    }

    /**
     * Acts on the option chosen in a menu item. The entry for the item's bank holds an action in
     * its low byte and a target state in its high byte: actions 0 to 3 move the state stack using
     * that target, and action 4 dispatches on the command id. needsRepaint is set after every
     * call, whichever branch ran.
     */
    public static void handleCommand2(int itemId, int command) {
        int stateIndex = bankOf(itemId);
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
                // Maps actionQueue[1], from 0 to 4, to a detail state; menuIndex2 takes the same
                // index so type 17 items can build the matching summary.
                int[] rollNext = new int[5];
                rollNext[0] = GameState.DETAIL_BASIC;
                rollNext[1] = GameState.DETAIL_ADVANCED;
                rollNext[2] = GameState.DETAIL_SPECIAL;
                rollNext[3] = GameState.DETAIL_EXTRA;
                rollNext[4] = GameState.DETAIL_BONUS;

                GameCanvas canvas = GameCanvas.getInstance();
                int prevState = currentState();
                // Category menus map commands 27 to 31 to list states. Command 29 sets index 3 and
                // command 31 sets index 2, so menuIndex2 does not follow command order.
                if ((prevState == GameState.CATEGORY_MENU)
                        || (prevState == GameState.CATEGORY_MENU_ALT)) {
                    switch (command) {
                        case 27:
                            menuIndex2 = 0;
                            pushState(GameState.LIST_BASIC);
                            break;

                        case 28:
                            menuIndex2 = 1;
                            pushState(GameState.LIST_ADVANCED);
                            break;

                        case 29:
                            menuIndex2 = 3;
                            pushState(GameState.LIST_EXTRA);
                            break;

                        case 30:
                            menuIndex2 = 4;
                            pushState(GameState.LIST_BONUS);
                            break;

                        case 31:
                            menuIndex2 = 2;
                            pushState(GameState.LIST_SPECIAL);
                            break;
                    }
                } else {
                    switch (command) {
                        case 2:
                            // The notice shows only once: the flag is cleared and saved, so later
                            // command 2 goes straight to FIELD_MENU.
                            if (keyPressed) {
                                pushState(GameState.FIRST_TIME_NOTICE);
                                keyPressed = false;
                                saveOptions();
                                break;
                            }
                            pushState(GameState.FIELD_MENU);
                            break;

                        case 9:
                            MenuScreen.isActive = false;
                            menuIndex2 = actionQueue[1];
                            pushState(rollNext[actionQueue[1]]);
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
                            setCommand(itemId, bankOf(itemId), 18);
                            mirror = false;
                            break;

                        case 18:
                            mirror = true;
                            // Turning mirror on starts sound 6, except on PLAY_MENU.
                            if (currentState() != GameState.PLAY_MENU) {
                                SoundManager.play(6, true);
                            }
                            setCommand(itemId, bankOf(itemId), 17);
                            break;

                        case 19:
                            setCommand(itemId, bankOf(itemId), 20);
                            flipped = true;
                            break;

                        case 20:
                            setCommand(itemId, bankOf(itemId), 19);
                            flipped = false;
                            break;

                        case 26:
                            saveOptions();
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
                            GameHud.setEnabled(true);
                            break;

                        case 107:
                            GameMIDlet.getInstance().exitApp();
                            break;

                        // Positive answer, chosen by the screen it came from: the sound prompt
                        // turns mirror on, the reset confirm resets and saves options, and the
                        // quit confirm moves to TITLE_SCREEN before popping.
                        case 123:
                            if (prevState == GameState.SOUND_PROMPT) {
                                mirror = true;
                                saveOptions();
                                popState();
                            }
                            if (prevState == GameState.RESET_CONFIRM) {
                                resetOptions();
                                saveOptions();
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
                                mirror = false;
                                saveOptions();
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
                            // Linear search of keyCodes for the command, giving k = -1 when
                            // absent. For example, if the command equals keyCodes[1], k is 1,
                            // choice 1 is applied and barHeights[1] is passed to the session.
                            int k;
                            int reqCmd = command;
                            int i3 = 0;
                            while (true) {
                                if (i3 == keyCodes.length) {
                                    k = -1;
                                    break;
                                }
                                if (keyCodes[i3] == reqCmd) {
                                    k = i3;
                                    break;
                                }
                                i3++;
                            }
                            if (k != -1) {
                                applyChoice(k);
                                canvas = GameCanvas.getInstance();
                                canvas.session.applySetting(barHeights[k]);
                                lastValue = k;
                            }
                            // Runs whether or not a match was found. From CHOICE_PROMPT it queues
                            // START_SEQUENCE and opens the sound prompt; from anywhere else it
                            // closes the current state.
                            if (prevState == GameState.CHOICE_PROMPT) {
                                addElement(GameState.START_SEQUENCE);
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
     * Redraws according to dirtyFlags: bits 8 and 9 clear the region (bit 8 also requests a
     * repaint), and bit 15 ticks and renders the HUD. The item group is always moved by
     * groupOffset, and rows are drawn only when isPaused is true.
     */
    public static void refreshDirty(int itemId, boolean isPaused) {
        int dirty = dirtyFlags;
        boolean topItemsDirty = (dirty & (1 << 8)) != 0;
        boolean bottomItemsDirty = (dirty & (1 << 9)) != 0;
        boolean topBarDirty = (dirty & (1 << 15)) != 0;
        if (topItemsDirty) {
            clearRegion();
            needsRepaint = true;
        }
        if (bottomItemsDirty) {
            clearRegion();
        }
        if (topBarDirty) {
            GameHud.tick();
            GameHud.render(true, isPaused);
        }

        // Reads dirtyFlags again so bits 10 and 11 reflect any change made by the calls above.
        dirty = dirtyFlags;
        boolean bottomBarDirty1 = (dirty & (1 << 10)) != 0;
        boolean bottomBarDirty2 = (dirty & (1 << 11)) != 0;
        if (bottomBarDirty1) {
            renderBackground();
        }
        if (bottomBarDirty2) {
            renderBackground();
        }
        moveGroup(itemId, 0, groupOffset());
        if (isPaused) {
            drawDirtyRows();
        }
    }

    /**
     * Places sprite element csCount on the left and right edges according to dirtyFlags; bit 12
     * suppresses all of it. Each side also needs its own mapFlags bit, bit 0 for the left and bit
     * 1 for the right.
     */
    public static void drawDirtyRows() {
        int dirty = dirtyFlags;
        int i = baseSize;
        if ((dirty & (1 << 12)) == 0) {
            // bits 0x99 mark the left side, bits 0x66 the right side
            boolean bottomItemsDirty = (dirty & (1 << 0)) != 0
                    || (dirty & (1 << 3)) != 0
                    || (dirty & (1 << 4)) != 0
                    || (dirty & (1 << 7)) != 0;
            boolean bottomBarDirty = (dirty & (1 << 1)) != 0
                    || (dirty & (1 << 2)) != 0
                    || (dirty & (1 << 5)) != 0
                    || (dirty & (1 << 6)) != 0;
            if ((bottomItemsDirty) || (bottomBarDirty)) {
                // Bottom-aligns the sprite one pixel above baseSize. For example, baseSize 208 and
                // element height 16 give y 191.
                int b2 = (i - elementHeight(csCount)) - 1;
                if (bottomBarDirty && (mapFlags & (1 << 1)) != 0) {
                    // A case matches only when exactly one right-side bit is set. With two set, no
                    // sprite is chosen, but the element is still moved.
                    switch (dirty & 0x66) {
                        case 1 << 1:
                            setSprite(csCount, 655372);
                            break;

                        case 1 << 2:
                            setSprite(csCount, 655372);
                            break;

                        case 1 << 5:
                            setSprite(csCount, 655372);
                            break;

                        case 1 << 6:
                            setSprite(csCount, 655373);
                            break;
                    }
                    // Right-aligned, one pixel inside holdDelay.
                    moveElement(csCount, (holdDelay - elementWidth(csCount)) - 1, b2);
                }
                // Both sides use the same element, so when both are dirty the left placement runs
                // last and decides where it ends up.
                if (bottomItemsDirty && (mapFlags & (1 << 0)) != 0) {
                    switch (dirty & 0x99) {
                        case 1 << 0:
                            setSprite(csCount, 655374);
                            break;

                        case 1 << 3:
                            setSprite(csCount, 655374);
                            break;

                        case 1 << 4:
                            setSprite(csCount, 655374);
                            break;

                        case 1 << 7:
                            setSprite(csCount, 655374);
                            break;
                    }
                    moveElement(csCount, 1, b2);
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
    public static boolean loadStrings() {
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
                pathCache[i] = "/" + i;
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
}
