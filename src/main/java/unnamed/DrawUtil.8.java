/*
 * Routes menu key presses and fighter state changes to listener handles, using static state that
 * is shared by every method here. handleKey reads menuFlags, turns the key into an action, and
 * passes confirm or back actions to every handle enumerated from uiListeners. The fighter methods
 * enumerate handles from current instead, and only handle type 37 accepts their events.
 * processAction records each accepted move into hitQueue, a move history split into segments by
 * frameTable2. setFighterState and setStance update per-fighter arrays indexed by fighter number
 * and stamp them with entityStatesTick. Any listener handle of an unknown type is printed and then
 * a NullPointerException is thrown, which ends the dispatch loop.
 */
package unnamed;

import com.alvazo.project.GameMIDlet;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Instances act as listener containers: enumerate() yields boxed Integer handles, which callers
 * unbox and dispatch on typeOf; cellFlags is the only per-instance field declared here.
 */
public class DrawUtil implements Enumeration {
    private static final char[][] charTables;
    /**
     * Column 1 of each row is read by setStance; a zero there makes the stance clear the fighter's
     * stance effects.
     */
    private static final int[][] moveTable;
    private static final char[] charTable;
    /**
     * Indexed by action state. Column 0 is the default animation frame (-1 means none), column 1
     * is 1 for a looping animation, column 2 is the frame count, and column 3 is an event id (-1
     * means none).
     */
    private static final int[][] frameData;
    private static final byte[] cmdBytes;
    private static final byte[] cmdBytesAlt;
    private static int[] flagValues;
    private static boolean hitPending;
    private static boolean muted;
    private static Vector queue;
    private static int[][] eventTable;
    private static boolean finished;
    /**
     * Holds the listener handles that handleKey walks for confirm and back actions.
     */
    private static DrawUtil uiListeners;
    private static boolean[] disabled;
    private static boolean quickPick;
    /**
     * Never read or written in the code here.
     */
    private static int selection;
    /**
     * Each row is {start, length}, a segment of hitQueue. The first row with start < 0 or length
     * <= 0 ends the list of segments in use, so segments must be stored contiguously from row 0.
     */
    private static int[][] frameTable2;
    private static boolean counterPending;
    private static boolean modeFlag;
    /**
     * Holds the listener handles that get fighter events; only type 37 is accepted.
     */
    private static DrawUtil current;
    private static int[][][] eventCounters;
    private static boolean[] comboFlags;
    private static int[] timers;
    private static int[] prevStance;
    private static int[] stanceTimers;
    private static boolean enabled;
    private static int[] auxValues;
    private static int pageCount;
    private static int[] comboCounters;
    /**
     * Two-step pick state used in handleKey: 0 waits for the first pick, 1 waits for the second
     * pick, 2 means the selection is complete.
     */
    private static int selectionPhase;
    private static boolean selectionCancelled;
    private static int[] defenseValues;
    private static int firstPick;
    private static int returnMode;
    private static boolean dialogCancelled;
    private static int pendingValue;
    private static int stepCount;
    private static int[] pendingActions;
    private static boolean opponentFixed;
    private static boolean listCancelled;
    private static int screenCounter;
    /**
     * A two-slot scratch buffer that changeState refills before each markMatch call, so it must
     * hold at least two entries.
     */
    private static int[] transitionMoves;
    private static int secondPick;
    /**
     * Flat history of accepted moves. Segment lengths in frameTable2 say which slots are filled,
     * and the length of this array caps the total.
     */
    private static int[] hitQueue;
    private static int pageIndex;
    private static int transitionToB;
    private static int scrollOffset;
    private static int transitionFromB;
    private static int activeSide;
    private static int[] recoveryFrames;
    private static int backgroundId;
    private static int bonusCount;
    private static int[] attackKinds;
    private static int[] guardTimers;
    private static int[] hitstunTimers;
    private static int[] baseValues;
    private static int[] speedFactors;
    private static int[] cooldowns;
    private static int[] chargeLevels;
    private static int pickingPlayer;
    private static int delayTicks;
    private static int displayPhase;
    private static int drawCounter;
    private static int effectId;
    private static int highlightIndex;
    private static int focusIndex;
    private static int phaseIndex;
    /**
     * transitionFromA/transitionToA and transitionFromB/transitionToB are the state pairs that
     * changeState treats as tracked transitions.
     */
    private static int transitionToA;
    private static int transitionFromA;
    public static boolean[] canAct;
    /**
     * frameTable[fighter][frame] gives the animation handed to startFighterAnim.
     */
    public static int[][] frameTable;
    public static int cursorIndex;
    public static int sceneId;
    public static int[] effectIds;
    /**
     * Current action state of each fighter, used as the row index into frameData.
     */
    public static int[] actionType;
    public static boolean menuCancelled;
    /**
     * Per-fighter state. changeState writes it only after every listener and flushFighter have
     * run, so they still see the old value.
     */
    public static int[] fighterStates;
    /**
     * Bit mask read by handleKey: 0x2000 and 0x4000 enable actions 13 and 7, 0x99 enables confirm
     * dispatch, 0x46 enables back dispatch, and 0x20 enables exit handling.
     */
    public static int menuFlags;
    public static int menuRefresh;
    private byte[] cellFlags;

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
                    Enumeration listeners = uiListeners.enumerate();
                    while (listeners.hasMoreElements()) {
                        int listener = (Integer) listeners.nextElement();
                        switch (typeOf(listener)) {
                            case 5:
                                {
                                    menuCancelled = false;
                                    // The linked menu comes from the byte at offset 5 of the
                                    // listener, and the chosen value comes from that menu's
                                    // selected index.
                                    int menu = resolveLink(listener, readByte(listener, 5));
                                    int item = itemValue(menu, selectedIndex(menu));
                                    // Every branch of this inner switch ends in continue or throw,
                                    // so control never falls through into case 17.
                                    switch (typeOf(menu)) {
                                        case 19:
                                            continue;
                                        case 26:
                                            openOptionMenu(menu, item);
                                            continue;
                                        case 31:
                                            SettingsMenu.select(menu, item);
                                            continue;
                                        case 35:
                                            ControlsMenu.select(menu, item);
                                            continue;
                                        case 42:
                                            // For example, with pageCount 3 the menu closes at
                                            // pageIndex 2, while at pageIndex 1 it shows page 2.
                                            if (pageIndex >= pageCount - 1) {
                                                closeMenu();
                                                continue;
                                            }
                                            showPage(menu, pageIndex + 1);
                                            continue;
                                        default:
                                            System.out.println("unrecognized Menu type " + typeOf(menu));
                                            throw new NullPointerException();
                                    }
                                }
                            case 17:
                                {
                                    listCancelled = false;
                                    // Field 33 holds a target screen; zero means there is none,
                                    // and the menu closes instead.
                                    int target = readField(listener, 33);
                                    if (target != 0) {
                                        showScreen(target);
                                        continue;
                                    }
                                    closeMenu();
                                    continue;
                                }
                            case 18:
                                GameHud.onListSelect(listener);
                                continue;
                            case 24:
                            case 30:
                                continue;
                            case 27:
                                closeMenu();
                                continue;
                            case 28:
                                closeMenu();
                                continue;
                            case 32:
                                // two-step pick: first choice, then second choice unless the pick is fixed
                                switch (selectionPhase) {
                                    case 0:
                                        // An unavailable entry is skipped through continue, which
                                        // leaves selectionPhase as it was and the menu open.
                                        if (isAvailable(entryAt(cursorIndex))) {
                                            // pickingPlayer keeps the cursor position, while
                                            // firstPick keeps the entry found at that position.
                                            pickingPlayer = cursorIndex;
                                            if (!quickPick && !opponentFixed) {
                                                selectionPhase = 1;
                                            } else {
                                                selectionPhase = 2;
                                                startMatch();
                                            }
                                            firstPick = entryAt(cursorIndex);
                                            refreshSelection();
                                            // break leaves only the phase switch so that the
                                            // selectionPhase == 2 check below runs; continue skips
                                            // that check.
                                            break;
                                        }
                                        continue;
                                    case 1:
                                        if (isAvailable(entryAt(cursorIndex))) {
                                            selectionPhase = 2;
                                            secondPick = entryAt(cursorIndex);
                                            refreshSelection();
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
                                    SoundManager.stopAll();
                                    closeMenu();
                                }
                                continue;
                            case 34:
                                openDialog(listener);
                                continue;
                            case 39:
                                showScreen(ScreenIds.TITLE);
                                continue;
                            case 44:
                                dialogCancelled = false;
                                closeMenu();
                                continue;
                            default:
                                System.out.println("unrecognized UIListener type " + typeOf(listener));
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
                    Enumeration listeners = uiListeners.enumerate();
                    while (listeners.hasMoreElements()) {
                        int listener = (Integer) listeners.nextElement();
                        switch (typeOf(listener)) {
                            case 5:
                                menuCancelled = true;
                                // Flag bit 2 of the listener resets the HUD and menus and pushes
                                // TITLE then MAIN_MENU. Otherwise, bit 1 keeps the menu open on
                                // back.
                                if ((flagsOf(listener) & 2) != 0) {
                                    GameHud.reset();
                                    clearMenus();
                                    pushScreen(ScreenIds.TITLE);
                                    pushScreen(ScreenIds.MAIN_MENU);
                                    setMenuVisible(false);
                                    continue;
                                }
                                if ((flagsOf(listener) & 1) == 0) {
                                    closeMenu();
                                }
                                continue;
                            case 17:
                                listCancelled = true;
                                closeMenu();
                                continue;
                            case 18:
                                GameHud.onListBack(listener);
                                continue;
                            case 24:
                                GameCanvas.getInstance().controller.cancel();
                                closeMenu();
                                continue;
                            case 27:
                                closeMenu();
                                continue;
                            case 28:
                                closeMenu();
                                continue;
                            case 30:
                                continue;
                            case 32:
                                selectionCancelled = true;
                                closeMenu();
                                continue;
                            case 34:
                                // Back sets returnMode to 4 before opening the dialog, while
                                // confirm opens it with returnMode left unchanged.
                                returnMode = 4;
                                openDialog(listener);
                                continue;
                            case 39:
                                GameMIDlet.getInstance().quit();
                                continue;
                            case 44:
                                dialogCancelled = true;
                                closeMenu();
                                continue;
                            default:
                                System.out.println("unrecognized UIListener type " + typeOf(listener));
                                throw new NullPointerException();
                        }
                    }
                    // When any 0x46 bit is set, this break skips the 0x20 exit handling below.
                    break;
                }
                if ((flags & 0x20) != 0) {
                    // With exit handling enabled, back from any screen other than TITLE quits at
                    // once, while on TITLE it shows EXIT_PROMPT instead.
                    if (currentScreenId() != ScreenIds.TITLE) {
                        GameMIDlet.getInstance().quit();
                        break;
                    }
                    showPrompt(ScreenIds.EXIT_PROMPT);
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
        Enumeration listeners = current.enumerate();
        while (listeners.hasMoreElements()) {
            int listener = (Integer) listeners.nextElement();
            switch (typeOf(listener)) {
                case 37:
                    markMatch(listener, fighter, moves, count);
                    continue;
                default:
                    System.out.println("unrecognized FighterListener type " + typeOf(listener));
                    throw new NullPointerException();
            }
        }
    }

    /**
     * Listeners get the old and new state before fighterStates is updated. flushFighter also runs
     * before the store, so it sees the old state too.
     */
    private static void changeState(int fighter, int newState) {
        int oldState = fighterStates[fighter];
        Enumeration listeners = current.enumerate();
        while (listeners.hasMoreElements()) {
            int listener = (Integer) listeners.nextElement();
            switch (typeOf(listener)) {
                case 37:
                    // Transition A reports moves 13 then 11, and transition B reports 11 then 13.
                    // If both state pairs match, both reports are sent.
                    if (oldState == transitionFromA && newState == transitionToA) {
                        transitionMoves[0] = 13;
                        transitionMoves[1] = 11;
                        markMatch(listener, fighter, transitionMoves, 2);
                    }
                    if (oldState == transitionFromB && newState == transitionToB) {
                        transitionMoves[0] = 11;
                        transitionMoves[1] = 13;
                        markMatch(listener, fighter, transitionMoves, 2);
                    }
                    // These checks run only while activeSide is 1; phaseIndex selects which check
                    // applies.
                    if (activeSide == 1) {
                        switch (phaseIndex) {
                            case 5:
                                // In phase 5, reaching the state stored at eventCounters[1][5][4]
                                // clears enabled, and then the transition-A check below still
                                // runs.
                                if (newState == eventCounters[activeSide][phaseIndex][4]) {
                                    enabled = false;
                                }
                                break;
                            case 6:
                                break;
                            case 7:
                                // In phase 7, counterPending is recalculated on every change: it
                                // is true only right after transition B.
                                if (oldState == transitionFromB && newState == transitionToB) {
                                    counterPending = true;
                                    continue;
                                }
                                counterPending = false;
                                continue;
                            default:
                                continue;
                        }
                        // Reached only from phases 5 and 6. hitPending is true only right after
                        // transition A and is cleared by any other change.
                        if (oldState == transitionFromA && newState == transitionToA) {
                            hitPending = true;
                            continue;
                        }
                        hitPending = false;
                    }
                    continue;
                default:
                    System.out.println("unrecognized FighterListener type " + typeOf(listener));
                    throw new NullPointerException();
            }
        }
        flushFighter(fighter);
        fighterStates[fighter] = newState;
    }

    private static void setStance(int fighter, int stance) {
        // A stance whose moveTable column 1 is zero clears stance effects. It also releases the
        // fighter's effect when fighterStates is 9.
        if (moveTable[stance][1] == 0) {
            clearStanceEffects(fighter);
            if (fighterStates[fighter] == 9) {
                FighterEffects.release(fighter, effectIds[fighter]);
            }
        }
        // Stance 0 reports the current fighter state to listeners, then resets the pending action
        // to -1, the speed factor to 1 and the combo counter to 0.
        if (stance == 0) {
            int state = fighterStates[fighter];
            Enumeration listeners = current.enumerate();
            while (listeners.hasMoreElements()) {
                int listener = (Integer) listeners.nextElement();
                switch (typeOf(listener)) {
                    case 37:
                        onFighterEvent(listener, fighter, state);
                        continue;
                    default:
                        System.out.println("unrecognized FighterListener type " + typeOf(listener));
                        throw new NullPointerException();
                }
            }
            flushFighter(fighter);
            pendingActions[fighter] = -1;
            speedFactors[fighter] = 1;
            comboCounters[fighter] = 0;
        }
        // prevStance and its timestamp are written for every stance, including ones that skip both
        // blocks above.
        prevStance[fighter] = stance;
        stanceTimers[fighter] = entityStatesTick();
    }

    public static boolean processAction(int fighter, int keyCode) {
        // Input is ignored while the fighter is disabled or while isEnabled2(sceneId) holds. Past
        // that point, only a fighter whose canAct is false goes on.
        if (!disabled[fighter] && !isEnabled2(sceneId)) {
            int action = KeyEventQueue.mapKeyCode(keyCode);
            if (!canAct[fighter]) {
                int move = toInternalId(action);
                Enumeration listeners = current.enumerate();
                while (listeners.hasMoreElements()) {
                    int listener = (Integer) listeners.nextElement();
                    switch (typeOf(listener)) {
                        // The history update below runs once for each type-37 handle, so the
                        // number of such handles sets how many times one move is recorded.
                        case 37:
                            // history full: drop the oldest segment and shift the rest down
                            if (totalLength() >= hitQueue.length) {
                                // shift is the length of the first segment. For example, rows
                                // {0,2},{2,3} with shift 2 move hitQueue down by two slots, and
                                // row 0 becomes {0,3}.
                                int shift = frameTable2[0][1];
                                scrollOffset += shift * scaleValue(917504) + 7;
                                for (int k = shift; k < hitQueue.length; k++) {
                                    hitQueue[k - shift] = hitQueue[k];
                                }
                                for (int k = 1; k < frameTable2.length; k++) {
                                    frameTable2[k - 1][0] = frameTable2[k][0] - shift;
                                    frameTable2[k - 1][1] = frameTable2[k][1];
                                }
                                // clearRange is given the last row index, since that row is left
                                // over after the shift.
                                clearRange(frameTable2.length - 1);
                            }
                            // Only moves for which mapKey returns a non-negative value enter the
                            // history.
                            if (mapKey(toExternalId(move)) >= 0) {
                                int end = 0;
                                int k = 0;
                                // end adds up the lengths of the segments in use. For example,
                                // rows {0,2},{2,1} and then an unused row give end 3, so the
                                // unused row becomes {3,1} and the move goes into hitQueue[3].
                                while (k < frameTable2.length) {
                                    int start = frameTable2[k][0];
                                    int length = frameTable2[k][1];
                                    if (start < 0 || length <= 0) {
                                        frameTable2[k][0] = end;
                                        frameTable2[k][1] = 1;
                                        break;
                                    }
                                    k++;
                                    end += length;
                                }
                                hitQueue[end] = move;
                            }
                            for (int k = 0; k < frameTable2.length; k++) {
                                int start = frameTable2[k][0];
                                int length = frameTable2[k][1];
                                if (start < 0 || length <= 0) {
                                    break;
                                }
                            }
                            continue;
                        default:
                            System.out.println("unrecognized FighterListener type " + typeOf(listener));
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
        // applies only when fighterStates is 9.
        if (state == 6 && actionType[fighter] != 6) {
            hitstunTimers[fighter] = 0;
            if (fighterStates[fighter] == 9) {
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
                Enumeration listeners = current.enumerate();
                while (listeners.hasMoreElements()) {
                    int listener = (Integer) listeners.nextElement();
                    switch (typeOf(listener)) {
                        case 37:
                            onFighterEvent(listener, fighter, oldEvent);
                            continue;
                        default:
                            System.out.println("unrecognized FighterListener type " + typeOf(listener));
                            throw new NullPointerException();
                    }
                }
            }
        }
        actionType[fighter] = state;
        // The tick is recorded for every call, even when the state does not change.
        recoveryFrames[fighter] = entityStatesTick();
        if (frame == -1) {
            // A frame of -1 means the state's default frame. If that default is -1 too, no
            // animation starts.
            frame = frameData[actionType[fighter]][0];
        }
        if (frame != -1) {
            int tick = entityStatesTick();
            int frameCount = frameData[actionType[fighter]][2];
            int animation = frameTable[fighter][frame];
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
}
