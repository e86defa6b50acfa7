/*
 * Draws and animates a fight HUD: a 32-pixel top band with two score meters, two timer bars, round
 * icons, a seconds label, sliding slot labels and a round banner, plus a shake offset for the
 * scene drawn below the band. loadResources builds the unflipped layout holding side 1's widgets
 * and the mirrored one holding side 0's. enter resets the sampled values. tick then runs
 * updateHud, which turns game values into bar widths, dirty flags and animation state, and render
 * or drawMenu calls paintOverlay to draw whatever those flags mark. onStateChange, onStop,
 * resumeIfReady and leaveMatch tie the key listener, sound and restart to the game's state stack,
 * all through shared static fields.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * In-game HUD renderer/controller.
 *
 * <ul>
 *   <li>{@code sceneA/sceneB} are the two prebuilt HUD layouts, the second one mirrored</li>
 *   <li>{@code tick()} updates timers/counters and animated widgets</li>
 *   <li>{@code render(...)} performs low-level paint operations</li>
 *   <li>{@code startAnimation(...)} implements slot effect bring-up</li>
 * </ul>
 */
public class GameHud {

    /**
     * The four slot arrays are indexed by slot 0 to 2, matching slotSprites and DrawUtil's
     * per-slot alignment, offset and centre tables; startAnimation fills one index at a time.
     */
    private static int[] slotStartTimes = new int[3]; // Time each slot effect started.
    private static int[] slotHitTimes = new int[3]; // Time the moving marker reached the slot sprite, -1 before.
    private static int[] slotDurations = new int[3]; // How long a slot sprite stays after being reached.
    private static int[] slotBaseSprites = new int[3]; // Label sprites created for each slot.

    /**
     * Measured once in loadResources; paintOverlay fills a black box of this size at (timeLabelX,
     * 16) before drawing the digits, to erase the previous value.
     */
    private static int timeLabelFont; // Font handle used for the time label.
    private static int timeLabelWidth; // Width of "99" in that font.
    private static int timeLabelHeight; // Height of that font.

    /**
     * Both are created with createLayer(40) and attached to the root at the end of loadResources;
     * side 1 widgets sit in sceneA at their layout positions and side 0 widgets in sceneB, placed
     * by mirrorItem.
     */
    private static int sceneA; // Unflipped layout container.
    private static int sceneB; // Mirrored layout container.
    /**
     * Side 0 score bar in sceneB; updateMeter0 resets it to x 34 and mirrors it again whenever its
     * width changes, so its right end stays at screenWidth - 34.
     */
    private static int meter0Bar;
    /**
     * Handle stored by createHudItem; tick and render do nothing until it is positive, and its
     * isFlagged state gates updating, painting and the restart in resumeIfReady.
     */
    private static int hudItem;
    private static boolean ending; // True while the ending state is active.
    private static boolean demoRunning; // True while the demo state is active.
    /**
     * Lives in sceneB; enter gives it the image of source slot 0 while backgroundSprite gets the
     * image of source slot 1.
     */
    private static int flipSprite; // Flipped version of primary background sprite.
    /**
     * A slot is active from startAnimation until updateHud clears it 2000 ms after its marker
     * arrived, or until clearSlot or enter zero it.
     */
    private static int[] slotSprites = new int[3]; // Active slot sprites, 0 when empty.

    /**
     * Set by startShake; cleared by updateHud once shakeDuration has passed, or by onStateChange
     * when a play state is left.
     */
    private static boolean isShaking;

    /**
     * Set back to -1 by onStateChange when a play state is left, so the next updateHud sees a
     * different round and starts the banner again.
     */
    private static int shownRound = -1; // Round count the transition text last showed.
    private static int lastSecond; // Last rendered second value in HUD.
    private static int maxCount0; // Highest icon count drawn for side 0.
    private static int backgroundSprite; // Primary background sprite.
    /**
     * 0 means no banner; 1 opens the text, 2 waits for intro step 3, 3 slides the images in and
     * closes the text, and 4 holds for a second; see updateEffects.
     */
    private static int phase; // Internal animation phase selector.
    private static int textClipTop; // Cropped top position for transition text.
    private static int textClipHeight; // Cropped height for transition text.
    private static int firstImageX; // X position of the first transition image.
    private static int secondImageX; // X position of the second transition image.
    /**
     * shakeX falls in (-shakeRangeX, shakeRangeX) and shakeY in [0, shakeRangeY); render passes
     * both as offsets to the scene drawing.
     */
    private static int shakeRangeX; // Shake horizontal amplitude.
    private static int shakeRangeY; // Shake vertical amplitude.
    private static int shakeStart; // Timestamp when current shake started.
    private static int shakeDuration; // Duration of current shake.
    private static int shakeX; // Current horizontal shake offset.
    private static int shakeY; // Current vertical shake offset.

    /**
     * Set by resetState; the next render that paints draws the whole top band through drawMenu
     * instead of only the overlay.
     */
    private static boolean needsInit; // True until the next full render pass.
    /**
     * Each last* value is set to -1 by resetState or enter, so that the next update sees a change
     * and recomputes that bar.
     */
    private static int lastMeter1; // Last sampled progress value of side 1.
    private static int lastTimer1; // Last sampled timer value of side 1.
    private static int maxCount1; // Highest icon count drawn for side 1.
    /**
     * Each side has Back, Trail and Bar tiles, which paintOverlay paints in that order, so the bar
     * lands over the trail.
     */
    private static int timer1Back;
    private static int timer1Bar;
    private static int meter0Back;
    private static int meter0Trail;
    private static int lastMeter0; // Last sampled progress value of side 0.
    private static int timer0Bar;
    private static int meter1Trail;
    private static int meter1Bar;
    private static int timer0Back;
    private static int meter1Back;

    /**
     * Each dirty flag is set when updateHud or resetState notes a change, and paintOverlay clears
     * it only once the widget has settled, so a widget keeps repainting through its animation.
     */
    private static boolean timeLabelDirty; // Time label must be repainted.
    private static int timeLabelX; // X position of time label.
    private static int lastTimer0; // Last sampled timer value of side 0.
    private static int lastIconCount0; // Last sampled icon count of side 0.
    private static int lastIconCount1; // Last sampled icon count of side 1.
    /**
     * After a play state ends these stamps are -10000, so now minus the stamp is far past the 500
     * ms trail delay and the 2000 ms blink window, and neither effect fires at once.
     */
    private static int meter0ChangeTime; // Timestamp of last side 0 progress change.
    private static int timer0FullTime; // Timestamp when the side 0 timer became full.
    private static int timer1FullTime; // Timestamp when the side 1 timer became full.
    private static int meter1ChangeTime; // Timestamp of last side 1 progress change.
    private static boolean icons0Dirty; // Icons of side 0 must be drawn.
    private static boolean icons1Dirty; // Icons of side 1 must be drawn.
    /**
     * Two characters, tens then units, rebuilt in updateHud when the whole second changes.
     */
    private static String timeText = new String(); // Cached formatted time string.
    private static int phaseStart; // Timestamp of the last transition phase change.
    private static boolean meter0Dirty; // Side 0 progress meter must be repainted.
    private static boolean meter1Dirty; // Side 1 progress meter must be repainted.
    private static boolean timer0Dirty; // Side 0 timer bar must be repainted.
    private static boolean timer1Dirty; // Side 1 timer bar must be repainted.

    /**
     * Set by resumeIfReady while the HUD item is flagged; onStop consumes it by running the
     * deferred restart, and enter clears it.
     */
    private static boolean restartPending = false;

    /**
     * True while the hud is registered with KeyEventQueue; it keeps each addKeyListener paired
     * with exactly one removeKeyListener.
     */
    private static boolean keysListening = false;

    /**
     * Both size getters pass straight through to DrawUtil for any item handle.
     */
    public static int getItemWidth(int id) {
        return DrawUtil.getWidth(id);
    }


    /**
     * Marks every widget dirty and every sampled value stale, so the next updateHud and render
     * redraw the whole HUD; render calls it when forced, and onStateChange calls it on returning
     * to a menu.
     */
    public static void resetState() {
        needsInit = true;
        lastMeter1 = -1;
        lastTimer1 = -1;
        lastMeter0 = -1;
        lastTimer0 = -1;
        lastSecond = -1;
        meter1Dirty = true;
        timer1Dirty = true;
        icons1Dirty = true;
        meter0Dirty = true;
        timer0Dirty = true;
        icons0Dirty = true;
        timeLabelDirty = true;
    }


    /**
     * Because force is false, this paints only while the HUD item is flagged, and then requests a
     * redraw.
     */
    public static void refreshScreen() {
        render(false, true);
    }


    public static int getItemHeight(int id) {
        return DrawUtil.getHeight(id);
    }


    /**
     * Goes through drawSprite with anchor 8 and number -1, so it also pushes the draw-sprite state
     * and presents the frame immediately.
     */
    public static void showTransition(int item, int x, int y) {
        drawSprite(item, x, y, 8, -1, false);
    }

    /**
     * Starts a new shake window timed from now, replacing any running one; updateHud rolls offsets
     * while the elapsed time is at most duration, then zeroes the offsets and ranges.
     */
    public static void startShake(int rangeX, int rangeY, int duration) {
        isShaking = true;
        shakeRangeX = rangeX;
        shakeRangeY = rangeY;
        shakeStart = DrawUtil.currentTime();
        shakeDuration = duration;
    }


    // Mirrors the sprite horizontally across the screen.
    private static void mirrorItem(int sprite) {
        // x becomes screenWidth - x - width, so applying it twice with an unchanged width puts the
        // sprite back where it was; on a 176-pixel screen, a 67-wide tile at x 34 moves to x 75.
        DrawUtil.setPosition(sprite, DrawUtil.screenWidth - DrawUtil.getX(sprite) - DrawUtil.getWidth(sprite), DrawUtil.getY(sprite));
    }

    public static boolean isDemoRunning() {
        return demoRunning;
    }

    /**
     * Key releases go to the demo handler while the demo runs and to the normal handler otherwise;
     * both paths return false.
     */
    public static boolean handleKeyUp(int source, int key) {
        if (demoRunning) {
            DrawUtil.demoKeyUp(key);
            return false;
        }
        DrawUtil.keyUp(key);
        return false;
    }


    /**
     * Key presses reach DrawUtil.keyDown in either state, and the method returns false.
     */
    public static boolean handleKeyDown(int source, int key) {
        if (demoRunning) {
            DrawUtil.keyDown(key);
            return false;
        }
        DrawUtil.keyDown(key);
        return false;
    }


    /**
     * An inclusive range test, which relies on the in-game state ids being consecutive numbers.
     */
    public static boolean isInGame() {
        int state = DrawUtil.currentState();
        return state >= GameState.IN_GAME_FIRST && state <= GameState.IN_GAME_LAST;
    }


    /**
     * Allocates the HUD item and sets its slot value to 40; returns the handle, or 0 if the
     * allocation gave 0 or setSlotValue reported failure, but the field keeps whatever allocate
     * returned.
     */
    public static int createHudItem() {
        hudItem = DrawUtil.allocate(18, 171);
        if (hudItem != 0 && DrawUtil.setSlotValue(hudItem, 40))
            return hudItem;
        return 0;
    }


    /**
     * Does nothing unless the listener was added, so it can be called on every non-active state
     * change.
     */
    private static void stopListening(int hud) {
        if (keysListening) {
            KeyEventQueue.removeKeyListener(hud);
            keysListening = false;
        }
    }


    /**
     * Tears the HUD down in order: stops sound, hides the tree, drops the key listener and
     * unfreezes the item, then runs any restart deferred by resumeIfReady.
     */
    public static void onStop(int hud) {
        SoundManager.stopPlayback();
        DrawUtil.hideTree(hud);
        stopListening(hud);
        DrawUtil.unfreezeItem(hud);
        if (restartPending) {
            restartPending = false;
            DrawUtil.prepareRestart();
            DrawUtil.commitRestart();
        }
    }


    /**
     * While the HUD item is flagged, the restart is deferred to onStop; otherwise it runs now.
     */
    public static void resumeIfReady() {
        if (!DrawUtil.isFlagged(hudItem)) {
            DrawUtil.prepareRestart();
            DrawUtil.commitRestart();
        }
        else
            restartPending = true;
    }


    /**
     * Runs only while the HUD item exists and is flagged; player input is enabled for a match and
     * disabled for the demo before the HUD values are sampled.
     */
    public static void tick() {
        if (hudItem > 0 && DrawUtil.isFlagged(hudItem)) {
            if (!demoRunning)
                DrawUtil.enablePlayerInput();
            else
                DrawUtil.disablePlayerInput();
            updateHud();
        }
    }


    public static void leaveMatch(boolean flag) {
        // The main screen is shown for a match and hidden for the demo before the restart and
        // render reset run.
        if (!demoRunning)
            DrawUtil.showMainScreen();
        else
            DrawUtil.hideMainScreen();
        resumeIfReady();
        DrawUtil.resetRender();
        // The fight, or the result page whose Leave row (command 101) runs this, gives way to the
        // blank picture state, so the mode below does not take a page of its own as left (a result
        // page left onto the mode goes on to what comes next). That state and what lies between it
        // and the menu the mode was entered from (the mode, and the options' transition picture)
        // then leave the stack, as the options listener leaves a lesson on 101: that menu is on
        // top, and hiding the HUD ends the match (onStop).
        DrawUtil.popAndPush(GameState.CUTSCENE);
        // State ids are compared as numbers, so every state from CUTSCENE through MODE_BATTLE is
        // popped until one outside that range is on top.
        while (DrawUtil.currentState() >= GameState.CUTSCENE && DrawUtil.currentState() <= States.MODE_BATTLE)
            DrawUtil.popState();
        DrawUtil.setBusy(false);
    }


    public static boolean isEnding() {
        return ending;
    }


    /**
     * Both callbacks ignore the id; advanceState acts only when the HUD item is flagged.
     */
    public static void onCallback(int id) {
        advanceState();
    }


    public static void onAction(int id) {
        advanceState();
    }


    /**
     * Stops drawing the slot's label and marker at once; the slot's timing arrays keep their
     * values until the next startAnimation.
     */
    public static void clearSlot(int slotIndex) {
        slotSprites[slotIndex] = 0;
    }


    /**
     * Draws one item synchronously: it pushes the draw-sprite state, paints the item's image at
     * (x, y) with the given anchor and number, runs a begin and end frame pair, repaints the
     * canvas and commits the frame.
     */
    public static void drawSprite(int item, int x, int y, int anchor, int number, boolean flag) {
        DrawUtil.pushState(GameState.STATE_DRAW_SPRITE);
        DrawUtil.drawSlotImage(item, DrawUtil.imageOf(item), x, y, anchor, number);
        DrawUtil.beginFrame();
        DrawUtil.endFrame();
        GameCanvas.getInstance().repaint();
        DrawUtil.commitFrame();
    }


    public static void onStateChange(int hud, int nextState, int newState) {
        // Entering the countdown turns demo mode off and resets the timers, before the listener
        // logic below reads the current state.
        if (newState == GameState.STATE_COUNTDOWN) {
            DrawUtil.setDemoMode(false);
            DrawUtil.resetTimers();
        }
        int current = DrawUtil.currentState();

        // The key listener is registered while the current state is one of the six match-related
        // states and removed in any other state.
        boolean active = current == GameState.STATE_LOADING || current == GameState.STATE_COUNTDOWN
                    || current == GameState.STATE_PLAYING || current == GameState.STATE_SHOW_RESULT
                    || current == GameState.STATE_DEMO || current == GameState.STATE_ENDING;

        if (active) {
            if (!keysListening) {
                KeyEventQueue.addKeyListener(hud);
                keysListening = true;
            }
        }
        else
            stopListening(hud);
        if (current == GameState.STATE_MENU)
            SoundManager.stopPlayback();
        // Returning to a menu from outside the in-game range either resets the HUD for a
        // transition of kind 1 or, when the menu choice is 101, leaves the match; either way the
        // main layer is flushed.
        if (nextState == GameState.STATE_MENU && !isInGame()) {
            if (MenuScreen.getChoice() != 101) {
                resetState();
                DrawUtil.setTransitionKind(1);
            }
            else {
                leaveMatch(false);
            }
            DrawUtil.flushLayer(DrawUtil.mainLayer);
        }
        else if (nextState != GameState.STATE_RESUME && (current == GameState.STATE_PLAYING
                                                         || current == GameState.STATE_COUNTDOWN
                                                         || current == GameState.STATE_SHOW_RESULT
                                                         || current == GameState.STATE_DEMO || current == GameState.STATE_ENDING)) {
            // Leaving a play state for anything but RESUME clears the banner, shake and round-icon
            // maxima, so the next match starts its effects fresh.
            phase = 0;
            shownRound = -1;
            lastSecond = -1;
            // For example, at time 0 the blink test sees 10000 ms elapsed, which is not below
            // 2000, so no bar blinks and the trail catches up on the next tick.
            timer1FullTime = -10000;
            timer0FullTime = -10000;
            isShaking = false;
            meter1ChangeTime = -10000;
            meter0ChangeTime = -10000;
            maxCount1 = 0;
            maxCount0 = 0;
        }
    }


    /**
     * Pushes the after-level-up info state and blacks out the whole screen with the canvas
     * graphics.
     */
    public static void clearScreen() {
        DrawUtil.pushState(GameState.INFO_AFTER_LEVEL_UP);
        GameCanvas.getInstance().getGraphics().setColor(0);
        GameCanvas.getInstance().getGraphics().fillRect(0, 0, DrawUtil.screenWidth, DrawUtil.screenHeight);
    }


    /**
     * Paints the 32-pixel top band: clears it to black, draws the overlay on it, then draws the
     * HUD item at (x, y); it is skipped in the in-game states, as render is.
     */
    public static void drawMenu(int item, int x, int y) {
        if (!isInGame()) {
            Graphics g = GameCanvas.getInstance().getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, DrawUtil.screenWidth, 32);
            paintOverlay(g);
            DrawUtil.drawImageItem(item, x, y);
        }
    }


    /**
     * Toggles help: if nothing is shown, it shows the slot's level, base power, speed, guard and
     * pending bonus and pushes STATE_HELP; otherwise it pushes the after-help state, clears the
     * help and resets timers.
     */
    public static void drawHelp(int slot) {
        if (!DrawUtil.isShown()) {
            DrawUtil.showHelpItem(slot, DrawUtil.levelOf(slot), DrawUtil.getBasePower(slot), DrawUtil.getBaseSpeed(slot),
                                  DrawUtil.getBaseGuard(slot), DrawUtil.pendingBonus(slot));
            DrawUtil.pushState(GameState.STATE_HELP);
        }
        else {
            DrawUtil.pushState(GameState.INFO_AFTER_HELP);
            DrawUtil.clearHelp();
            DrawUtil.resetTimers();
        }
    }


    /**
     * Polls the main layer whenever the HUD item is flagged, but pushes the menu state only from
     * the five play-related states.
     */
    public static void advanceState() {
        if (DrawUtil.isFlagged(hudItem)) {
            DrawUtil.pollLayer(DrawUtil.mainLayer);
            int state = DrawUtil.currentState();
            if (state == GameState.STATE_PLAYING || state == GameState.STATE_COUNTDOWN || state == GameState.STATE_SHOW_RESULT
                    || state == GameState.STATE_DEMO || state == GameState.STATE_ENDING) {
                DrawUtil.pushState(GameState.STATE_MENU);
            }
        }
    }


    /**
     * Samples the game once per call: the seconds text, both meters and timers, the round counts,
     * slot expiry, banner progress and shake; it sets the matching dirty flags and leaves the
     * drawing to paintOverlay.
     */
    private static void updateHud() {
        if (!demoRunning && !ending) {
            // Seconds come from elapsedMillis and keep only the last two digits; for example,
            // 125000 ms gives 125 s, so tens is '2', units is '5' and the label shows "25".
            int remaining = DrawUtil.elapsedMillis() / 1000;
            if (lastSecond != remaining) {
                char unit = (char) ((remaining % 10 & 0xF) + '0');
                char tens = (char) ((remaining / 10 % 10 & 0xF) + '0');
                timeText = "";
                timeText += tens;
                timeText += unit;
                lastSecond = remaining;
                timeLabelDirty = true;
            }
        }
        updateMeter0();
        int timer0 = DrawUtil.remainingTime(0);
        if (lastTimer0 != timer0) {
            // The timer is shown in whole percent and scaled to the 54-pixel bar; for example, 30
            // remaining of a 60 maximum gives 50 percent and a width of 27. A full timer also
            // stamps the time that starts the two-second blink.
            int percent = DrawUtil.remainingTime(0) * 100 / DrawUtil.getTimerMax(0);
            if (percent >= 100)
                timer0FullTime = DrawUtil.currentTime();
            int barWidth = percent * 54 / 100;
            DrawUtil.setBarValue(timer0Bar, barWidth, DrawUtil.getBarMax(timer0Bar));
            // The bar is reset to its unmirrored x before mirroring, because mirrorItem works from
            // the current x and the new width, so the bar stays right-aligned at screenWidth - 34.
            DrawUtil.setPosition(timer0Bar, 34, 18);
            mirrorItem(timer0Bar);
            lastTimer0 = timer0;
            timer0Dirty = true;
        }
        boolean changed0;
        // The icon flag is sticky: a changed round count sets it, and in this class only enter
        // sets it back to false.
        int count0 = DrawUtil.roundsWon(0);
        if (icons0Dirty || count0 != lastIconCount0)
            changed0 = true;
        else
            changed0 = false;
        icons0Dirty = changed0;
        lastIconCount0 = count0;
        updateMeter1();
        int timer1 = DrawUtil.remainingTime(1);
        if (lastTimer1 != timer1) {
            int percent = DrawUtil.remainingTime(1) * 100 / DrawUtil.getTimerMax(1);
            if (percent >= 100)
                timer1FullTime = DrawUtil.currentTime();
            int barWidth = percent * 54 / 100;
            DrawUtil.setBarValue(timer1Bar, barWidth, DrawUtil.getBarMax(timer1Bar));
            lastTimer1 = timer1;
            timer1Dirty = true;
        }
        boolean changed1;
        int count1 = DrawUtil.roundsWon(1);
        if (icons1Dirty || count1 != lastIconCount1)
            changed1 = true;
        else
            changed1 = false;
        icons1Dirty = changed1;
        lastIconCount1 = count1;
        int i;
        // A slot expires once its marker has arrived and more than its duration (2000 ms from
        // startAnimation) has passed since then; slots whose marker is still moving stay.
        for (i = 0; i < slotSprites.length; i++) {
            if (slotSprites[i] != 0 && slotDurations[i] > 0 && slotHitTimes[i] > 0
                    && DrawUtil.currentTime() - slotHitTimes[i] > slotDurations[i]) {
                slotSprites[i] = 0;
            }
        }
        updateEffects();
        if (isShaking) {
            // Both ranges are zeroed when the shake ends; a later startShake must pass nonzero
            // values, since the modulo divides by them.
            if (DrawUtil.currentTime() - shakeStart <= shakeDuration) {
                // Offsets are re-rolled only while the main layer is idle, so the shake freezes in
                // place while the layer is busy.
                if (!DrawUtil.isLayerBusy(DrawUtil.mainLayer)) {
                    shakeX = DrawUtil.random.nextInt() % shakeRangeX;
                    shakeY = Math.abs(DrawUtil.random.nextInt() % shakeRangeY);
                }
            }
            else {
                isShaking = false;
                shakeX = 0;
                shakeY = 0;
                shakeRangeX = 0;
                shakeRangeY = 0;
            }
        }
        // A round number not yet announced starts the banner at phase 1, except during the demo.
        if (DrawUtil.currentRound() != shownRound && !demoRunning) {
            shownRound = DrawUtil.currentRound();
            DrawUtil.currentRound();
            // Text 394 receives the round counted from 1, which paintOverlay draws as the banner.
            DrawUtil.replaceTextInt(102, 394, 103, shownRound + 1);
            phaseStart = DrawUtil.currentTime();
            phase = 1;
            // Running updateEffects now sets the text clip for progress 0 before the banner's
            // first paint.
            updateEffects();
        }
    }


    /**
     * Side 0 meter: on a score change it sets the bar width and re-mirrors the bar; after 500 ms
     * without a change it snaps the trail to the bar, so the trail shows the old score for half a
     * second.
     */
    private static void updateMeter0() {
        int value = DrawUtil.scoreOf(0);
        if (lastMeter0 != value) {
            // The width is the score's share of 67 pixels rounded up, so any nonzero score shows
            // at least 1 pixel; for example, 10 of 30 gives 670 / 30 = 22 remainder 10, so the
            // width is 23. fullScore must be nonzero.
            int barWidth = DrawUtil.scoreOf(0) * 67 / DrawUtil.fullScore(0)
                           + (DrawUtil.scoreOf(0) * 67 % DrawUtil.fullScore(0) == 0 ? 0 : 1);
            DrawUtil.setBarValue(meter0Bar, barWidth, DrawUtil.getBarMax(meter0Bar));
            DrawUtil.setPosition(meter0Bar, 34, 5);
            mirrorItem(meter0Bar);
            lastMeter0 = value;
            meter0Dirty = true;
            meter0ChangeTime = DrawUtil.currentTime();
        }
        else {
            // The trail also copies the bar's position, because the mirrored bar's x moves
            // whenever its width changes.
            if (DrawUtil.currentTime() - meter0ChangeTime >= 500) {
                DrawUtil.setBarValue(meter0Trail, DrawUtil.getWidth(meter0Bar), -1);
                DrawUtil.setPosition(meter0Trail, DrawUtil.getX(meter0Bar), DrawUtil.getY(meter0Bar));
            }
        }
    }


    /**
     * Side 1 uses the same rounded-up width, but its bar grows rightward from x 34 in sceneA, so
     * neither the bar nor the trail needs repositioning.
     */
    private static void updateMeter1() {
        int value = DrawUtil.scoreOf(1);
        if (lastMeter1 != value) {
            int barWidth = DrawUtil.scoreOf(1) * 67 / DrawUtil.fullScore(1)
                           + (DrawUtil.scoreOf(1) * 67 % DrawUtil.fullScore(1) == 0 ? 0 : 1);
            DrawUtil.setBarValue(meter1Bar, barWidth, -1);
            lastMeter1 = value;
            meter1Dirty = true;
            meter1ChangeTime = DrawUtil.currentTime();
        }
        else
            if (DrawUtil.currentTime() - meter1ChangeTime >= 500)
                DrawUtil.setBarValue(meter1Trail, DrawUtil.getWidth(meter1Bar), -1);
    }


    /**
     * Paints the scene and HUD overlay once; force paints even when the item is not flagged or the
     * main layer is busy, and resets all state first so that everything is redrawn.
     */
    public static void render(boolean force, boolean present) {
        // Only paints once the HUD item exists, and not in one of the in-game states.
        if (hudItem > 0 && !isInGame()) {
            if (DrawUtil.isFlagged(hudItem) || force) {
                if (force)
                    resetState();
                // While the main layer is busy, nothing is painted unless forced, but a redraw may
                // still be requested.
                if (!DrawUtil.isLayerBusy(DrawUtil.mainLayer) || force) {
                    Graphics g = GameCanvas.getInstance().getGraphics();
                    GameCanvas.pushClip(g);
                    // The scene is clipped to the area below the 32-pixel HUD band and drawn with
                    // the current shake offsets.
                    GameCanvas.setClipRect(g, 0, 32, DrawUtil.screenWidth, DrawUtil.screenHeight - 32);
                    if (demoRunning)
                        DrawUtil.drawDemoScene(g, shakeX, shakeY);
                    else
                        DrawUtil.drawFightScene(g, shakeX, shakeY);
                    GameCanvas.popClip(g);
                    // The first paint after resetState draws the full band through drawMenu; later
                    // paints draw only the overlay widgets.
                    if (needsInit) {
                        needsInit = false;
                        // A non-free item is frozen around drawMenu and unfrozen right after.
                        if (!DrawUtil.isItemFree(hudItem)) {
                            DrawUtil.freezeItem(hudItem);
                            drawMenu(hudItem, 0, 0);
                            DrawUtil.unfreezeItem(hudItem);
                        }
                        else {
                            drawMenu(hudItem, 0, 0);
                        }
                    }
                    else {
                        paintOverlay(g);
                    }
                }
                if (present)
                    DrawUtil.requestRedraw(false);
            }
        }
    }


    /**
     * Shows slot's label with text textId: aligns it to the left offset, the right offset or the
     * screen centre, centres it vertically on the slot's y below the band, and restarts its
     * marker. The label stays hidden until the marker reaches it.
     */
    public static void startAnimation(int textId, int slot) {
        slotSprites[slot] = slotBaseSprites[slot];
        int positionX = 0;
        DrawUtil.assignName(slotSprites[slot], textId);
        // For alignment 1, x = screenWidth - offset - width; for example, on a 176-pixel screen
        // with offset 10 and a width 40 label, x is 126.
        switch (DrawUtil.slotAlignments[slot]) {
            case 0:
                positionX = DrawUtil.slotOffsets[slot];
                break;
            case 1:
                positionX = DrawUtil.screenWidth - DrawUtil.slotOffsets[slot]
                            - DrawUtil.getWidth(slotSprites[slot]);
                break;
            case 2:
                positionX = DrawUtil.screenWidth / 2 - DrawUtil.getWidth(slotSprites[slot]) / 2;
                break;
        }
        // The 32 shifts the slot's centre below the top band, whose height is also the clip top
        // used in render.
        DrawUtil.setPosition(slotSprites[slot], positionX,
                             DrawUtil.slotCenterY[slot] - DrawUtil.getHeight(slotSprites[slot]) / 2 + 32);
        // -1 marks the marker as not yet arrived, which paintOverlay tests before drawing the
        // label and updateHud tests before expiring the slot.
        slotHitTimes[slot] = -1;
        slotStartTimes[slot] = DrawUtil.currentTime();
        slotDurations[slot] = 2000;
    }


    /**
     * Builds both layouts: every part added to sceneA has a matching part for sceneB created
     * with flip 1 and mirrored by mirrorItem.
     */
    public static boolean loadResources(int root) {
        // Creates both layouts once, then measures the time label and makes one text record per
        // slot; it returns the result of allDone on the root.
        demoRunning = false;
        sceneA = DrawUtil.createLayer(40);
        DrawUtil.allDone(sceneA);
        sceneB = DrawUtil.createLayer(40);
        DrawUtil.allDone(sceneB);
        boolean loaded = DrawUtil.allDone(root);
        backgroundSprite = DrawUtil.makeTile(DrawUtil.getSourceImage(0), 0, -1, -1);
        DrawUtil.setPosition(backgroundSprite, 0, 0);
        DrawUtil.addToLayer(sceneA, backgroundSprite);
        int frameTop = DrawUtil.makeTile(65540, 0, 30, -1);
        DrawUtil.setPosition(frameTop, 0, 0);
        DrawUtil.addToLayer(sceneA, frameTop);
        int frameBottom = DrawUtil.makeTile(65536, 0, 30, -1);
        DrawUtil.setPosition(frameBottom, 0, 30);
        DrawUtil.addToLayer(sceneA, frameBottom);
        int frameSide = DrawUtil.makeTile(65539, 0, -1, 28);
        DrawUtil.setPosition(frameSide, 30, 2);
        DrawUtil.addToLayer(sceneA, frameSide);
        int frameTopCorner = DrawUtil.makeTile(65538, 0, -1, -1);
        DrawUtil.setPosition(frameTopCorner, 30, 0);
        DrawUtil.addToLayer(sceneA, frameTopCorner);
        int frameBottomCorner = DrawUtil.makeTile(65537, 0, -1, -1);
        DrawUtil.setPosition(frameBottomCorner, 30, 30);
        DrawUtil.addToLayer(sceneA, frameBottomCorner);
        flipSprite = DrawUtil.makeTile(DrawUtil.getSourceImage(0), 1, -1, -1);
        DrawUtil.setPosition(flipSprite, 0, 0);
        // The mirror must run after setPosition, because mirrorItem reads the current x and width.
        mirrorItem(flipSprite);
        DrawUtil.addToLayer(sceneB, flipSprite);
        int mirroredFrameTop = DrawUtil.makeTile(65540, 1, 30, -1);
        DrawUtil.setPosition(mirroredFrameTop, 0, 0);
        mirrorItem(mirroredFrameTop);
        DrawUtil.addToLayer(sceneB, mirroredFrameTop);
        int mirroredFrameBottom = DrawUtil.makeTile(65536, 1, 30, -1);
        DrawUtil.setPosition(mirroredFrameBottom, 0, 30);
        mirrorItem(mirroredFrameBottom);
        DrawUtil.addToLayer(sceneB, mirroredFrameBottom);
        int mirroredFrameSide = DrawUtil.makeTile(65539, 1, -1, 28);
        DrawUtil.setPosition(mirroredFrameSide, 30, 2);
        mirrorItem(mirroredFrameSide);
        DrawUtil.addToLayer(sceneB, mirroredFrameSide);
        int mirroredFrameTopCorner = DrawUtil.makeTile(65538, 1, -1, -1);
        DrawUtil.setPosition(mirroredFrameTopCorner, 30, 0);
        mirrorItem(mirroredFrameTopCorner);
        DrawUtil.addToLayer(sceneB, mirroredFrameTopCorner);
        int mirroredFrameBottomCorner = DrawUtil.makeTile(65537, 1, -1, -1);
        DrawUtil.setPosition(mirroredFrameBottomCorner, 30, 30);
        mirrorItem(mirroredFrameBottomCorner);
        DrawUtil.addToLayer(sceneB, mirroredFrameBottomCorner);
        // The score meter frame pieces sit at (33,3) and (33,11) with the end piece at x 99; the
        // back, trail and bar tiles all start at (34,5) with width 67, the same 67 that
        // updateMeter scales scores to.
        int meterPanelTop = DrawUtil.makeTile(65540, 0, 66, -1);
        DrawUtil.setPosition(meterPanelTop, 33, 3);
        DrawUtil.addToLayer(sceneA, meterPanelTop);
        int meterPanelBottom = DrawUtil.makeTile(65536, 0, 66, -1);
        DrawUtil.setPosition(meterPanelBottom, 33, 11);
        DrawUtil.addToLayer(sceneA, meterPanelBottom);
        meter1Back = DrawUtil.makeTile(65542, 0, 67, -1);
        DrawUtil.setPosition(meter1Back, 34, 5);
        DrawUtil.addToLayer(sceneA, meter1Back);
        meter1Trail = DrawUtil.makeTile(65541, 0, 67, -1);
        DrawUtil.setPosition(meter1Trail, 34, 5);
        DrawUtil.addToLayer(sceneA, meter1Trail);
        meter1Bar = DrawUtil.makeTile(65543, 0, 67, -1);
        DrawUtil.setPosition(meter1Bar, 34, 5);
        DrawUtil.addToLayer(sceneA, meter1Bar);
        int meterPanelEnd = DrawUtil.makeTile(65544, 0, -1, -1);
        DrawUtil.setPosition(meterPanelEnd, 99, 3);
        DrawUtil.addToLayer(sceneA, meterPanelEnd);
        int mirroredMeterPanelTop = DrawUtil.makeTile(65540, 1, 66, -1);
        DrawUtil.setPosition(mirroredMeterPanelTop, 33, 3);
        mirrorItem(mirroredMeterPanelTop);
        DrawUtil.addToLayer(sceneB, mirroredMeterPanelTop);
        int mirroredMeterPanelBottom = DrawUtil.makeTile(65536, 1, 66, -1);
        DrawUtil.setPosition(mirroredMeterPanelBottom, 33, 11);
        mirrorItem(mirroredMeterPanelBottom);
        DrawUtil.addToLayer(sceneB, mirroredMeterPanelBottom);
        meter0Back = DrawUtil.makeTile(65542, 1, 67, -1);
        DrawUtil.setPosition(meter0Back, 34, 5);
        mirrorItem(meter0Back);
        DrawUtil.addToLayer(sceneB, meter0Back);
        meter0Trail = DrawUtil.makeTile(65541, 1, 67, -1);
        DrawUtil.setPosition(meter0Trail, 34, 5);
        mirrorItem(meter0Trail);
        DrawUtil.addToLayer(sceneB, meter0Trail);
        meter0Bar = DrawUtil.makeTile(65543, 1, 67, -1);
        DrawUtil.setPosition(meter0Bar, 34, 5);
        mirrorItem(meter0Bar);
        DrawUtil.addToLayer(sceneB, meter0Bar);
        int mirroredMeterPanelEnd = DrawUtil.makeTile(65544, 1, -1, -1);
        DrawUtil.setPosition(mirroredMeterPanelEnd, 99, 3);
        mirrorItem(mirroredMeterPanelEnd);
        DrawUtil.addToLayer(sceneB, mirroredMeterPanelEnd);
        // The timer panel uses the same scheme: the frame at y 16 and 21, the end piece at x 87,
        // and back and bar tiles at (34,18) with width 54, matching the 54 in updateHud.
        int timerPanelTop = DrawUtil.makeTile(65540, 0, 54, -1);
        DrawUtil.setPosition(timerPanelTop, 33, 16);
        DrawUtil.addToLayer(sceneA, timerPanelTop);
        int timerPanelBottom = DrawUtil.makeTile(65536, 0, 54, -1);
        DrawUtil.setPosition(timerPanelBottom, 33, 21);
        DrawUtil.addToLayer(sceneA, timerPanelBottom);
        timer1Back = DrawUtil.makeTile(65545, 0, 54, -1);
        DrawUtil.setPosition(timer1Back, 34, 18);
        DrawUtil.addToLayer(sceneA, timer1Back);
        timer1Bar = DrawUtil.makeTile(65546, 0, 54, -1);
        DrawUtil.setPosition(timer1Bar, 34, 18);
        DrawUtil.addToLayer(sceneA, timer1Bar);
        int timerPanelEnd = DrawUtil.makeTile(65547, 0, -1, -1);
        DrawUtil.setPosition(timerPanelEnd, 87, 16);
        DrawUtil.addToLayer(sceneA, timerPanelEnd);
        int mirroredTimerPanelTop = DrawUtil.makeTile(65540, 1, 54, -1);
        DrawUtil.setPosition(mirroredTimerPanelTop, 33, 16);
        mirrorItem(mirroredTimerPanelTop);
        DrawUtil.addToLayer(sceneB, mirroredTimerPanelTop);
        int mirroredTimerPanelBottom = DrawUtil.makeTile(65536, 1, 54, -1);
        DrawUtil.setPosition(mirroredTimerPanelBottom, 33, 21);
        mirrorItem(mirroredTimerPanelBottom);
        DrawUtil.addToLayer(sceneB, mirroredTimerPanelBottom);
        timer0Back = DrawUtil.makeTile(65545, 1, 54, -1);
        DrawUtil.setPosition(timer0Back, 34, 18);
        mirrorItem(timer0Back);
        DrawUtil.addToLayer(sceneB, timer0Back);
        timer0Bar = DrawUtil.makeTile(65546, 1, 54, -1);
        DrawUtil.setPosition(timer0Bar, 34, 18);
        mirrorItem(timer0Bar);
        DrawUtil.addToLayer(sceneB, timer0Bar);
        int mirroredTimerPanelEnd = DrawUtil.makeTile(65547, 1, -1, -1);
        DrawUtil.setPosition(mirroredTimerPanelEnd, 87, 16);
        mirrorItem(mirroredTimerPanelEnd);
        DrawUtil.addToLayer(sceneB, mirroredTimerPanelEnd);
        // The label is centred on the screen using the width of "99" in font 3.
        timeLabelFont = DrawUtil.fontIdAt(3);
        timeLabelWidth = DrawUtil.getStringWidth(timeLabelFont, "99");
        timeLabelHeight = DrawUtil.fontHeight(timeLabelFont);
        timeLabelX = DrawUtil.screenWidth / 2 - timeLabelWidth / 2;
        // Each slot gets its own text record in font 0; startAnimation only renames and moves it.
        for (int i = 0; i < slotBaseSprites.length; i++)
            slotBaseSprites[i] = DrawUtil.createTextRecord(33, DrawUtil.fontIdAt(0));
        DrawUtil.setupScene(root);
        // The two layouts are attached to the root only after all their parts exist.
        DrawUtil.addToLayer(root, sceneA);
        DrawUtil.addToLayer(root, sceneB);
        return loaded;
    }


    public static void enter(int layer) {
        // Mode 1 is the demo, 2 is the ending and 0 is a normal match, taken from the current
        // state.
        int mode = DrawUtil.currentState() == GameState.STATE_DEMO ? 1
                : DrawUtil.currentState() == GameState.STATE_ENDING ? 2 : 0;
        boolean demo = mode == 1;
        DrawUtil.setVisible(DrawUtil.getChild(4), 0);
        DrawUtil.setVisible(DrawUtil.getChild(3), 0);
        DrawUtil.setVisible(DrawUtil.getChild(2), 0);
        // The unflipped background gets the image of source slot 1 and the flipped one the image
        // of source slot 0.
        DrawUtil.setSpriteImage(backgroundSprite,
                                DrawUtil.getSourceImage(DrawUtil.getSourceSlot(1)));
        DrawUtil.setSpriteImage(flipSprite,
                                DrawUtil.getSourceImage(DrawUtil.getSourceSlot(0)));
        demoRunning = demo;
        ending = (mode == 2);
        restartPending = false;
        // The layer stays frozen while the HUD is primed below, and showTree makes it visible only
        // at the end.
        DrawUtil.freezeItem(layer);
        // A round banner cut short (the move list hid the HUD) starts again, since its end starts
        // the round.
        if (phase != 0)
            shownRound = -1;
        phase = 0;
        // Sampled values go to -1 and icon counts to 0 with their flags clear, so the updateHud
        // below recomputes every bar, and icons redraw only if a side has already won a round.
        lastMeter1 = -1;
        lastTimer1 = -1;
        lastIconCount1 = 0;
        lastMeter0 = -1;
        lastTimer0 = -1;
        lastIconCount0 = 0;
        icons0Dirty = false;
        icons1Dirty = false;
        for (int i = 0; i < slotBaseSprites.length; i++)
            slotSprites[i] = 0;
        updateHud();
        updateMeter1();
        updateMeter0();
        DrawUtil.showTree(layer);
    }


    /**
     * Draws each widget whose dirty flag is set, directly on g, then the slot markers and labels
     * and the round banner; it also starts a slot label when a side's round count passes its
     * highest count so far.
     */
    private static void paintOverlay(Graphics g) {
        if (!demoRunning && !ending && timeLabelDirty) {
            // The label is repainted only while DrawUtil reports pending flags, and its flag stays
            // set while the main layer is busy, so the repaint repeats until the layer is idle.
            if (DrawUtil.pendingFlags() != 0) {
                if (!DrawUtil.isLayerBusy(DrawUtil.mainLayer))
                    timeLabelDirty = false;
                g.setColor(0x000000);
                g.fillRect(timeLabelX, 16, timeLabelWidth, timeLabelHeight);
                DrawUtil.drawString(timeLabelFont, timeText, 0, 2, timeLabelX, 16);
            }
        }
        if (meter0Dirty) {
            DrawUtil.drawItem(meter0Back, 0, 0);
            DrawUtil.drawItem(meter0Trail, 0, 0);
            DrawUtil.drawItem(meter0Bar, 0, 0);
            // The meter stays dirty until updateMeter has moved the trail to the bar's width.
            if (DrawUtil.getWidth(meter0Trail) == DrawUtil.getWidth(meter0Bar))
                meter0Dirty = false;
        }
        if (timer0Dirty) {
            // Blink the full bar for two seconds.
            boolean visible = true;
            // Within 2000 ms of filling up, the bar shows for 200 ms and is covered in white for
            // the next 200 ms; for example, at 250 ms elapsed, 250 % 400 = 250, so it is hidden.
            // After that the flag clears.
            int elapsed = DrawUtil.currentTime() - timer0FullTime;
            if (elapsed < 2000) {
                visible = elapsed % 400 < 200;
            }
            else {
                timer0Dirty = false;
            }
            DrawUtil.drawItem(timer0Back, 0, 0);
            if (!visible) {
                g.setColor(0xFFFFFF);
                g.fillRect(DrawUtil.getX(timer0Bar), DrawUtil.getY(timer0Bar),
                           DrawUtil.getWidth(timer0Bar), DrawUtil.getHeight(timer0Bar));
            }
            else {
                DrawUtil.drawItem(timer0Bar, 0, 0);
            }
        }
        // Side 0 icons run leftward from the right edge, 2 pixels apart; for example, with a
        // 176-pixel screen and 8-pixel icons they are drawn at x 133, 123, 113.
        if (icons0Dirty) {
            int count = DrawUtil.roundsWon(0);
            int iconWidth = DrawUtil.imageWidth(65548);
            int step = iconWidth + 2;
            int x = DrawUtil.screenWidth - 35 - iconWidth;
            for (int i = 0; i < count; i++) {
                DrawUtil.drawSprite(g, 65548, x, 25, 0);
                x -= step;
            }
            if (count > maxCount0) {
                maxCount0 = count;
                // A count above the highest seen starts slot 0's label; the maximum is reset only
                // in onStateChange, so a round win is announced once.
                startAnimation(112, 0);
            }
        }
        if (meter1Dirty) {
            DrawUtil.drawItem(meter1Back, 0, 0);
            DrawUtil.drawItem(meter1Trail, 0, 0);
            DrawUtil.drawItem(meter1Bar, 0, 0);
            if (DrawUtil.getWidth(meter1Trail) == DrawUtil.getWidth(meter1Bar))
                meter1Dirty = false;
        }
        if (timer1Dirty) {
            int elapsed = DrawUtil.currentTime() - timer1FullTime;
            boolean visible = true;
            if (elapsed < 2000) {
                visible = elapsed % 400 < 200;
            }
            else {
                timer1Dirty = false;
            }
            DrawUtil.drawItem(timer1Back, 0, 0);
            if (!visible) {
                g.setColor(0xFFFFFF);
                g.fillRect(DrawUtil.getX(timer1Bar), DrawUtil.getY(timer1Bar),
                           DrawUtil.getWidth(timer1Bar), DrawUtil.getHeight(timer1Bar));
            }
            else {
                DrawUtil.drawItem(timer1Bar, 0, 0);
            }
        }
        // Each active slot's marker moves at 600 pixels per second, just below its label.
        int viewWidth = DrawUtil.getViewWidth();
        int now = DrawUtil.currentTime();
        int markerWidth = DrawUtil.imageWidth(917507);
        for (int i = 0; i < slotSprites.length; i++) {
            if (slotSprites[i] != 0) {
                int elapsed = now - slotStartTimes[i];
                int markerY = DrawUtil.getY(slotSprites[i]) + DrawUtil.getHeight(slotSprites[i]) + 3;
                switch (DrawUtil.slotAlignments[i]) {
                    case 0: {
                        // Alignment 0 markers come in from the right; for example, with a view
                        // width of 176, after 100 ms the marker is at x 116. It arrives once its x
                        // reaches the label's right edge.
                        int markerX = viewWidth - elapsed * 600 / 1000;
                        if (markerX + markerWidth >= 0)
                            DrawUtil.drawSprite(g, 917507, markerX, markerY, 0);
                        if (slotHitTimes[i] < 0 && markerX <= DrawUtil.getX(slotSprites[i])
                                                       + DrawUtil.getWidth(slotSprites[i]))
                            slotHitTimes[i] = now;
                        break;
                    }
                    case 1:
                    case 2: {
                        // Markers for alignments 1 and 2 start just off the left edge and arrive
                        // when their right edge reaches the label's x.
                        int markerX = -markerWidth + elapsed * 600 / 1000;
                        if (markerX <= viewWidth)
                            DrawUtil.drawSprite(g, 917507, markerX, markerY, 0);
                        if (slotHitTimes[i] < 0 && markerX + markerWidth >= DrawUtil.getX(slotSprites[i]))
                            slotHitTimes[i] = now;
                        break;
                    }
                }
                if (slotHitTimes[i] >= 0)
                    DrawUtil.drawItem(slotSprites[i], 0, 0);
            }
        }
        // The banner text is centred on y 63 and clipped to the band that updateEffects grows and
        // shrinks; the first image's bottom and the second image's top both sit on y 63.
        if (phase != 0) {
            GameCanvas.pushClip(g);
            GameCanvas.setClipRect(g, 0, textClipTop, DrawUtil.getViewWidth(), textClipHeight);
            int textFont = DrawUtil.fontIdAt(0);
            int textX = DrawUtil.getViewWidth() / 2
                        - DrawUtil.getStringWidth(textFont, DrawUtil.getText(394)) / 2;
            int textY = 63 - DrawUtil.fontHeight(textFont) / 2;
            DrawUtil.drawString(textFont, DrawUtil.getText(394), textX, textY);
            GameCanvas.popClip(g);
            DrawUtil.drawSprite(g, 917506, firstImageX, 63 - DrawUtil.imageHeight(917506), 0);
            DrawUtil.drawSprite(g, 917505, secondImageX, 63, 0);
        }
        // Side 1 icons run rightward from x 35; a new maximum starts slot 1's label with text 111.
        if (icons1Dirty) {
            int x = 35;
            int count = DrawUtil.roundsWon(1);
            int step = DrawUtil.imageWidth(65548) + 2;
            for (int i = 0; i < count; i++) {
                DrawUtil.drawSprite(g, 65548, x, 25, 0);
                x += step;
            }
            if (count > maxCount1) {
                maxCount1 = count;
                startAnimation(111, 1);
            }
        }
    }


    /**
     * Advances the round banner by time: it opens the text over 500 ms, waits for intro step 3,
     * slides both images in over 500 ms while the text closes and plays sound 15, then after 1000
     * ms more ends the transition.
     */
    private static void updateEffects() {
        if (phase != 0) {
            int progress = DrawUtil.currentTime() - phaseStart;
            int textHeightPx = DrawUtil.fontHeight(DrawUtil.fontIdAt(0));
            int viewWidth = DrawUtil.getViewWidth();
            // The first image stops 3 pixels right of centred, and the second stops 7 pixels left
            // of that; the second starts fully off the left edge, the first at the right edge.
            int stopX = DrawUtil.getViewWidth() / 2 - DrawUtil.imageWidth(917506) / 2 + 3;
            int startX = -DrawUtil.imageWidth(917505);
            int endX = stopX - 7;
            switch (phase) {
                case 1:
                    if (progress > 500) {
                        phase = 2;
                        phaseStart = DrawUtil.currentTime();
                        progress = 500;
                    }
                    // The clip grows around y 63; for example, with a 12-pixel font at progress
                    // 250, the top is 63 - 6 * 250 / 500 = 60 and the height is 6. At 500 the
                    // whole line shows.
                    textClipTop = 63 - textHeightPx / 2 * progress / 500;
                    textClipHeight = textHeightPx * progress / 500;
                    firstImageX = viewWidth;
                    secondImageX = startX;
                    break;
                case 2:
                    // Phase 2 does not depend on time; it holds the full text until DrawUtil's
                    // intro step reaches 3.
                    if (DrawUtil.getIntroStep() == 3) {
                        phase = 3;
                        phaseStart = DrawUtil.currentTime();
                    }
                    break;
                case 3:
                    if (progress > 500) {
                        progress = 500;
                        phase = 4;
                        phaseStart = DrawUtil.currentTime();
                        SoundManager.play(15, false);
                    }
                    // Progress is capped at 500 first, so the images end exactly on their stops;
                    // for example, with a view width of 176 and stopX 60, at 250 the first image
                    // is at 176 - 116 * 250 / 500 = 118.
                    firstImageX = viewWidth - (viewWidth - stopX) * progress / 500;
                    secondImageX = startX + (endX - startX) * progress / 500;
                    if (progress > 500)
                        progress = 500;
                    // The text clip shrinks toward y 63 in the mirror image of phase 1, reaching
                    // zero height at 500.
                    textClipTop = 63 - textHeightPx / 2 + textHeightPx / 2 * progress / 500;
                    textClipHeight = textHeightPx - textHeightPx * progress / 500;
                    break;
                case 4:
                    // Phase 4 leaves the images where phase 3 put them; after 1000 ms the banner
                    // is turned off and finishTransition is called.
                    if (progress > 1000) {
                        phase = 0;
                        phaseStart = DrawUtil.currentTime();
                        DrawUtil.finishTransition();
                    }
                default:
                    break;
            }
        }
    }
}
