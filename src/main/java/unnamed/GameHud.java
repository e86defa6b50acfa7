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

    private static int[] slotStartTimes = new int[3]; // Time each slot effect started.
    private static int[] slotHitTimes = new int[3]; // Time the moving marker reached the slot sprite, -1 before.
    private static int[] slotDurations = new int[3]; // How long a slot sprite stays after being reached.
    private static int[] slotBaseSprites = new int[3]; // Label sprites created for each slot.

    private static int font; // Font handle used for the time label.
    private static int textWidth; // Width of "99" in that font.
    private static int textHeight; // Height of that font.

    private static int sceneA; // Unflipped layout container.
    private static int sceneB; // Mirrored layout container.
    private static int barMeter0;
    private static int levelId;
    private static boolean isDemo; // True while the ending state is active.
    private static boolean paused; // True while the demo state is active.
    private static int flipSprite; // Flipped version of primary background sprite.
    private static int[] slotSprites = new int[3]; // Active slot sprites, 0 when empty.

    private static boolean isShaking;

    private static int selectedIndex = -1; // Currently selected track index.
    private static int lastSecond; // Last rendered second value in HUD.
    private static int maxCount0; // Highest icon count drawn for side 0.
    private static int backgroundSprite; // Primary background sprite.
    private static int phase; // Internal animation phase selector.
    private static int effectTop; // Cropped top position for transition text.
    private static int effectHeight; // Cropped height for transition text.
    private static int effectX; // X position of the first transition image.
    private static int effectY; // X position of the second transition image.
    private static int shakeRange; // Shake horizontal amplitude.
    private static int shakeAmplitude; // Shake vertical amplitude.
    private static int shakeStart; // Timestamp when current shake started.
    private static int shakeDuration; // Duration of current shake.
    private static int shakeX; // Current horizontal shake offset.
    private static int shakeOffset; // Current vertical shake offset.

    private static boolean needsInit; // True until the next full render pass.
    private static int lastValue1; // Last sampled progress value of side 1.
    private static int lastProgress1; // Last sampled timer value of side 1.
    private static int maxCount1; // Highest icon count drawn for side 1.
    private static int selector1;
    private static int bar1Sprite;
    private static int bar0Back;
    private static int bar0Fill;
    private static int lastValue0; // Last sampled progress value of side 0.
    private static int bar0Sprite;
    private static int timerFrame;
    private static int bar1Fill;
    private static int bar1Back;
    private static int timerBack;

    private static boolean needsRedraw; // Time label must be repainted.
    private static int labelX; // X position of time label.
    private static int lastProgress0; // Last sampled timer value of side 0.
    private static int lastRawValue0; // Last sampled icon count of side 0.
    private static int lastRawValue1; // Last sampled icon count of side 1.
    private static int lastChangeTime0; // Timestamp of last side 0 progress change.
    private static int fullTime0; // Timestamp when the side 0 timer became full.
    private static int fullTime1; // Timestamp when the side 1 timer became full.
    private static int changeTime1; // Timestamp of last side 1 progress change.
    private static boolean forceUpdateVisual0; // Icons of side 0 must be drawn.
    private static boolean forceUpdateVisual1; // Icons of side 1 must be drawn.
    private static String timeText = new String(); // Cached formatted time string.
    private static int stateTime; // Timestamp of the last transition phase change.
    private static boolean meter0Dirty; // Side 0 progress meter must be repainted.
    private static boolean meter1Dirty; // Side 1 progress meter must be repainted.
    private static boolean bar0Dirty; // Side 0 timer bar must be repainted.
    private static boolean bar1Dirty; // Side 1 timer bar must be repainted.

    private static boolean pendingRedraw = false;

    private static boolean musicStarted = false;

    public static int getSlot(int id) {
        return DrawUtil.getWidth(id);
    }


    public static void resetState() {
        needsInit = true;
        lastValue1 = -1;
        lastProgress1 = -1;
        lastValue0 = -1;
        lastProgress0 = -1;
        lastSecond = -1;
        meter1Dirty = true;
        bar1Dirty = true;
        forceUpdateVisual1 = true;
        meter0Dirty = true;
        bar0Dirty = true;
        forceUpdateVisual0 = true;
        needsRedraw = true;
    }


    public static void refreshScreen() {
        render(false, true);
    }


    public static int getTileIndex(int id) {
        return DrawUtil.getHeight(id);
    }


    public static void showTransition(int gx, int gy, int gz) {
        drawSprite(gx, gy, gz, 8, -1, false);
    }

    public static void startCountdown(int range, int amplitude, int duration) {
        isShaking = true;
        shakeRange = range;
        shakeAmplitude = amplitude;
        shakeStart = DrawUtil.currentTime();
        shakeDuration = duration;
    }


    // Mirrors the sprite horizontally across the screen.
    private static void placeItem(int sprite) {
        DrawUtil.setPosition(sprite, DrawUtil.screenWidth - DrawUtil.getX(sprite) - DrawUtil.getWidth(sprite), DrawUtil.getY(sprite));
    }

    public static boolean isPaused() {
        return paused;
    }

    public static boolean handleKeyDown(int source, int key) {
        if (paused) {
            DrawUtil.pausedKeyDown(key);
            return false;
        }
        DrawUtil.keyDown(key);
        return false;
    }


    public static boolean handleKeyUp(int source, int key) {
        if (paused) {
            DrawUtil.keyUp(key);
            return false;
        }
        DrawUtil.keyUp(key);
        return false;
    }


    public static boolean isInGame() {
        int state = DrawUtil.currentState();
        return state >= GameState.IN_GAME_FIRST && state <= GameState.IN_GAME_LAST;
    }


    public static int loadLevelId() {
        levelId = DrawUtil.allocate(18, 171);
        if (levelId != 0 && DrawUtil.setSlotValue(levelId, 40))
            return levelId;
        return 0;
    }


    private static void flushPending(int key) {
        if (musicStarted) {
            KeyEventQueue.addHeldKey(key);
            musicStarted = false;
        }
    }


    public static void onStop(int key) {
        SoundManager.stopPlayback();
        DrawUtil.hideTree(key);
        flushPending(key);
        DrawUtil.unfreezeLayer(key);
        if (pendingRedraw) {
            pendingRedraw = false;
            DrawUtil.prepareRestart();
            DrawUtil.commitRestart();
        }
    }


    public static void resumeIfReady() {
        if (!DrawUtil.isFlagged(levelId)) {
            DrawUtil.prepareRestart();
            DrawUtil.commitRestart();
        }
        else
            pendingRedraw = true;
    }


    public static void tick() {
        if (levelId > 0 && DrawUtil.isFlagged(levelId)) {
            if (!paused)
                DrawUtil.enablePlayerInput();
            else
                DrawUtil.disablePlayerInput();
            updateHud();
        }
    }


    public static void redraw(boolean flag) {
        if (!paused)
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
        while (DrawUtil.currentState() >= GameState.CUTSCENE && DrawUtil.currentState() <= States.MODE_BATTLE)
            DrawUtil.popState();
        DrawUtil.setBusy(false);
    }


    public static boolean isDemo() {
        return isDemo;
    }


    public static void onCallback(int id) {
        advanceState();
    }


    public static void onAction(int id) {
        advanceState();
    }


    public static void clearSlot(int slotIndex) {
        slotSprites[slotIndex] = 0;
    }


    public static void drawSprite(int gx, int gy, int gz, int anchor, int extra, boolean flag) {
        DrawUtil.pushState(GameState.STATE_DRAW_SPRITE);
        DrawUtil.drawSlotImage(gx, DrawUtil.imageOf(gx), gy, gz, anchor, extra);
        DrawUtil.beginFrame();
        DrawUtil.endFrame();
        GameCanvas.getInstance().repaint();
        DrawUtil.commitFrame();
    }


    public static void onStateChange(int key, int nextState, int newState) {
        if (newState == GameState.STATE_COUNTDOWN) {
            DrawUtil.setPausedFlag(false);
            DrawUtil.resetTimers();
        }
        int current = DrawUtil.currentState();

        boolean active = current == GameState.STATE_LOADING || current == GameState.STATE_COUNTDOWN
                    || current == GameState.STATE_PLAYING || current == GameState.STATE_SHOW_RESULT
                    || current == GameState.STATE_DEMO || current == GameState.STATE_ENDING;

        if (active) {
            if (!musicStarted) {
                KeyEventQueue.removeHeldKey(key);
                musicStarted = true;
            }
        }
        else
            flushPending(key);
        if (current == GameState.STATE_MENU)
            SoundManager.stopPlayback();
        if (nextState == GameState.STATE_MENU && !isInGame()) {
            if (MenuScreen.getChoice() != 101) {
                resetState();
                DrawUtil.setTransitionKind(1);
            }
            else {
                redraw(false);
            }
            DrawUtil.flushLayer(DrawUtil.mainLayer);
        }
        else if (nextState != GameState.STATE_RESUME && (current == GameState.STATE_PLAYING
                                                         || current == GameState.STATE_COUNTDOWN
                                                         || current == GameState.STATE_SHOW_RESULT
                                                         || current == GameState.STATE_DEMO || current == GameState.STATE_ENDING)) {
            phase = 0;
            selectedIndex = -1;
            lastSecond = -1;
            fullTime1 = -10000;
            fullTime0 = -10000;
            isShaking = false;
            changeTime1 = -10000;
            lastChangeTime0 = -10000;
            maxCount1 = 0;
            maxCount0 = 0;
        }
    }


    public static void showMenuNone() {
        DrawUtil.pushState(GameState.INFO_AFTER_LEVEL_UP);
        GameCanvas.getInstance().getGraphics().setColor(0);
        GameCanvas.getInstance().getGraphics().fillRect(0, 0, DrawUtil.screenWidth, DrawUtil.screenHeight);
    }


    public static void drawMenu(int level, int gx, int gy) {
        if (!isInGame()) {
            Graphics g = GameCanvas.getInstance().getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, DrawUtil.screenWidth, 32);
            paintOverlay(g);
            DrawUtil.drawImageItem(level, gx, gy);
        }
    }


    public static void drawHelp(int slot) {
        if (!DrawUtil.isShown()) {
            DrawUtil.showHelpItem(slot, DrawUtil.levelOf(slot), DrawUtil.getSlotX(slot), DrawUtil.getSlotY(slot),
                                  DrawUtil.getSlotW(slot), DrawUtil.pendingBonus(slot));
            DrawUtil.pushState(GameState.STATE_HELP);
        }
        else {
            DrawUtil.pushState(GameState.INFO_AFTER_HELP);
            DrawUtil.clearHelp();
            DrawUtil.resetTimers();
        }
    }


    public static void advanceState() {
        if (DrawUtil.isFlagged(levelId)) {
            DrawUtil.pollLayer(DrawUtil.mainLayer);
            int state = DrawUtil.currentState();
            if (state == GameState.STATE_PLAYING || state == GameState.STATE_COUNTDOWN || state == GameState.STATE_SHOW_RESULT
                    || state == GameState.STATE_DEMO || state == GameState.STATE_ENDING) {
                DrawUtil.pushState(GameState.STATE_MENU);
            }
        }
    }


    private static void updateHud() {
        if (!paused && !isDemo) {
            int remaining = DrawUtil.elapsedMillis() / 1000;
            if (lastSecond != remaining) {
                // The "& 0xF" is a no-op for 0..9 but keeps the char inside the digit range if the
                // count is ever negative.
                char unit = (char) ((remaining % 10 & 0xF) + '0');
                char tens = (char) ((remaining / 10 % 10 & 0xF) + '0');
                timeText = "";
                timeText += tens;
                timeText += unit;
                lastSecond = remaining;
                needsRedraw = true;
            }
        }
        updateClock();
        // The HUD clock is rebuilt only when the whole second changes, so the string is not
        // reallocated every frame; only the last two digits are shown, e.g. 125 seconds shows
        // "25".
        int timer0 = DrawUtil.remainingTime(0);
        if (lastProgress0 != timer0) {
            // Progress is scaled to a 54 pixel bar, e.g. timer 30 of 40 gives 75 percent and a
            // width of 40 pixels.
            int percent = DrawUtil.remainingTime(0) * 100 / DrawUtil.getTimerMax(0);
            // Reaching 100 percent stamps the time so paintOverlay can blink the full bar for two
            // seconds.
            if (percent >= 100)
                fullTime0 = DrawUtil.currentTime();
            int barWidth = percent * 54 / 100;
            DrawUtil.setBarValue(bar0Sprite, barWidth, DrawUtil.getBarMax(bar0Sprite));
            // The bar is placed at its unflipped position first and then mirrored, so the side 0
            // bar sits on the right of the screen.
            DrawUtil.setPosition(bar0Sprite, 34, 18);
            placeItem(bar0Sprite);
            lastProgress0 = timer0;
            bar0Dirty = true;
        }
        boolean changed0;
        int count0 = DrawUtil.entryZone(0);
        // The flag stays set until something else clears it; this only adds a new reason to
        // repaint the side 0 icons.
        if (forceUpdateVisual0 || count0 != lastRawValue0)
            changed0 = true;
        else
            changed0 = false;
        forceUpdateVisual0 = changed0;
        lastRawValue0 = count0;
        updateScoreBar();
        int timer1 = DrawUtil.remainingTime(1);
        if (lastProgress1 != timer1) {
            int percent = DrawUtil.remainingTime(1) * 100 / DrawUtil.getTimerMax(1);
            if (percent >= 100)
                fullTime1 = DrawUtil.currentTime();
            int barWidth = percent * 54 / 100;
            DrawUtil.setBarValue(bar1Sprite, barWidth, DrawUtil.getBarMax(bar1Sprite));
            lastProgress1 = timer1;
            bar1Dirty = true;
        }
        boolean changed1;
        int count1 = DrawUtil.entryZone(1);
        if (forceUpdateVisual1 || count1 != lastRawValue1)
            changed1 = true;
        else
            changed1 = false;
        forceUpdateVisual1 = changed1;
        lastRawValue1 = count1;
        int i;
        // A slot sprite is dropped once the marker reached it and its duration has run out; slots
        // not yet reached have a hit time of -1 and are kept.
        for (i = 0; i < slotSprites.length; i++) {
            if (slotSprites[i] != 0 && slotDurations[i] > 0 && slotHitTimes[i] > 0
                    && DrawUtil.currentTime() - slotHitTimes[i] > slotDurations[i]) {
                slotSprites[i] = 0;
            }
        }
        updateEffects();
        if (isShaking) {
            // Both ranges are zeroed when the shake ends; a later startCountdown must pass nonzero
            // values, since the modulo divides by them.
            if (DrawUtil.currentTime() - shakeStart <= shakeDuration) {
                if (!DrawUtil.isLayerBusy(DrawUtil.mainLayer)) {
                    // The shake is recomputed only while the main layer is idle, so a busy frame
                    // keeps the previous offset; the horizontal offset can be negative, the
                    // vertical one never is.
                    shakeX = DrawUtil.random.nextInt() % shakeRange;
                    shakeOffset = Math.abs(DrawUtil.random.nextInt() % shakeAmplitude);
                }
            }
            else {
                isShaking = false;
                shakeX = 0;
                shakeOffset = 0;
                shakeRange = 0;
                shakeAmplitude = 0;
            }
        }
        // A new track number starts the transition text at phase 1 and records when it began.
        if (DrawUtil.currentTrack() != selectedIndex && !paused) {
            selectedIndex = DrawUtil.currentTrack();
            DrawUtil.currentTrack();
            DrawUtil.replaceTextInt(102, 394, 103, selectedIndex + 1);
            stateTime = DrawUtil.currentTime();
            phase = 1;
            updateEffects();
        }
    }


    private static void updateClock() {
        int value = DrawUtil.entryValue(0);
        if (lastValue0 != value) {
            // The 67 pixel meter rounds up, so any nonzero value shows at least one pixel, e.g. 1
            // of 100 gives 0 plus 1 = 1, and 100 of 100 gives exactly 67.
            int barWidth = DrawUtil.entryValue(0) * 67 / DrawUtil.playerWeight(0)
                           + (DrawUtil.entryValue(0) * 67 % DrawUtil.playerWeight(0) == 0 ? 0 : 1);
            DrawUtil.setBarValue(barMeter0, barWidth, DrawUtil.getBarMax(barMeter0));
            DrawUtil.setPosition(barMeter0, 34, 5);
            placeItem(barMeter0);
            lastValue0 = value;
            meter0Dirty = true;
            lastChangeTime0 = DrawUtil.currentTime();
        }
        else {
            // Half a second after the last change the trailing bar catches up with the current
            // meter width, which lets paintOverlay stop repainting it.
            if (DrawUtil.currentTime() - lastChangeTime0 >= 500) {
                DrawUtil.setBarValue(bar0Fill, DrawUtil.getWidth(barMeter0), -1);
                DrawUtil.setPosition(bar0Fill, DrawUtil.getX(barMeter0), DrawUtil.getY(barMeter0));
            }
        }
    }


    private static void updateScoreBar() {
        int value = DrawUtil.entryValue(1);
        if (lastValue1 != value) {
            int barWidth = DrawUtil.entryValue(1) * 67 / DrawUtil.playerWeight(1)
                           + (DrawUtil.entryValue(1) * 67 % DrawUtil.playerWeight(1) == 0 ? 0 : 1);
            DrawUtil.setBarValue(bar1Fill, barWidth, -1);
            lastValue1 = value;
            meter1Dirty = true;
            changeTime1 = DrawUtil.currentTime();
        }
        else
            if (DrawUtil.currentTime() - changeTime1 >= 500)
                DrawUtil.setBarValue(timerFrame, DrawUtil.getWidth(bar1Fill), -1);
    }


    public static void render(boolean force, boolean present) {
        // Only paints while a level is set and the game is not in one of its in-game states.
        if (levelId > 0 && !isInGame()) {
            if (DrawUtil.isFlagged(levelId) || force) {
                // A forced render resets every cached value so each HUD part is drawn from
                // scratch.
                if (force)
                    resetState();
                if (!DrawUtil.isLayerBusy(DrawUtil.mainLayer) || force) {
                    Graphics g = GameCanvas.getInstance().getGraphics();
                    GameCanvas.pushClip(g);
                    // The scene is clipped below the top 32 pixels, which belong to the HUD strip
                    // painted by drawMenu and paintOverlay.
                    GameCanvas.setClipRect(g, 0, 32, DrawUtil.screenWidth, DrawUtil.screenHeight - 32);
                    if (paused)
                        DrawUtil.drawSceneA(g, shakeX, shakeOffset);
                    else
                        DrawUtil.drawSceneB(g, shakeX, shakeOffset);
                    GameCanvas.popClip(g);
                    // The first pass after a reset draws the whole strip; later passes only
                    // repaint the parts marked dirty.
                    if (needsInit) {
                        needsInit = false;
                        if (!DrawUtil.isLevelCached(levelId)) {
                            DrawUtil.clearLayer(levelId);
                            drawMenu(levelId, 0, 0);
                            DrawUtil.unfreezeLayer(levelId);
                        }
                        else {
                            drawMenu(levelId, 0, 0);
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


    public static void startAnimation(int layer, int index) {
        // The slot reuses the label created for it in loadResources, so starting it again restarts
        // the same sprite.
        slotSprites[index] = slotBaseSprites[index];
        int positionX = 0;
        DrawUtil.assignName(slotSprites[index], layer);
        // Alignment 0 offsets from the left, 1 from the right edge and 2 centres the sprite; any
        // other value leaves it at x 0.
        switch (DrawUtil.slotAlignments[index]) {
            case 0:
                positionX = DrawUtil.slotOffsets[index];
                break;
            case 1:
                positionX = DrawUtil.screenWidth - DrawUtil.slotOffsets[index]
                            - DrawUtil.getWidth(slotSprites[index]);
                break;
            case 2:
                positionX = DrawUtil.screenWidth / 2 - DrawUtil.getWidth(slotSprites[index]) / 2;
                break;
        }
        DrawUtil.setPosition(slotSprites[index], positionX,
                             DrawUtil.slotCenterY[index] - DrawUtil.getHeight(slotSprites[index]) / 2 + 32);
        // A hit time of -1 hides the sprite until the moving marker reaches it.
        slotHitTimes[index] = -1;
        slotStartTimes[index] = DrawUtil.currentTime();
        slotDurations[index] = 2000;
    }


    /**
     * Builds both layouts: every piece added to sceneA has a matching piece for sceneB created
     * with flip 1 and mirrored by placeItem.
     */
    public static boolean loadResources(int root) {
        paused = false;
        sceneA = DrawUtil.createLayer(40);
        DrawUtil.allDone(sceneA);
        sceneB = DrawUtil.createLayer(40);
        DrawUtil.allDone(sceneB);
        boolean loaded = DrawUtil.allDone(root);
        backgroundSprite = DrawUtil.makeTile(DrawUtil.getSourceImage(0), 0, -1, -1);
        DrawUtil.setPosition(backgroundSprite, 0, 0);
        DrawUtil.addToLayer(sceneA, backgroundSprite);
        int backTopRight = DrawUtil.makeTile(65540, 0, 30, -1);
        DrawUtil.setPosition(backTopRight, 0, 0);
        DrawUtil.addToLayer(sceneA, backTopRight);
        int backBottomRight = DrawUtil.makeTile(65536, 0, 30, -1);
        DrawUtil.setPosition(backBottomRight, 0, 30);
        DrawUtil.addToLayer(sceneA, backBottomRight);
        int backSideLeft = DrawUtil.makeTile(65539, 0, -1, 28);
        DrawUtil.setPosition(backSideLeft, 30, 2);
        DrawUtil.addToLayer(sceneA, backSideLeft);
        int backTopLeft = DrawUtil.makeTile(65538, 0, -1, -1);
        DrawUtil.setPosition(backTopLeft, 30, 0);
        DrawUtil.addToLayer(sceneA, backTopLeft);
        int backBottomLeft = DrawUtil.makeTile(65537, 0, -1, -1);
        DrawUtil.setPosition(backBottomLeft, 30, 30);
        DrawUtil.addToLayer(sceneA, backBottomLeft);
        flipSprite = DrawUtil.makeTile(DrawUtil.getSourceImage(0), 1, -1, -1);
        DrawUtil.setPosition(flipSprite, 0, 0);
        // The mirror must run after setPosition, because placeItem reads the current x and width.
        placeItem(flipSprite);
        DrawUtil.addToLayer(sceneB, flipSprite);
        int mirroredFrFrame = DrawUtil.makeTile(65540, 1, 30, -1);
        DrawUtil.setPosition(mirroredFrFrame, 0, 0);
        placeItem(mirroredFrFrame);
        DrawUtil.addToLayer(sceneB, mirroredFrFrame);
        int mirroredFiFrame = DrawUtil.makeTile(65536, 1, 30, -1);
        DrawUtil.setPosition(mirroredFiFrame, 0, 30);
        placeItem(mirroredFiFrame);
        DrawUtil.addToLayer(sceneB, mirroredFiFrame);
        int mirroredSideLeft = DrawUtil.makeTile(65539, 1, -1, 28);
        DrawUtil.setPosition(mirroredSideLeft, 30, 2);
        placeItem(mirroredSideLeft);
        DrawUtil.addToLayer(sceneB, mirroredSideLeft);
        int mirroredSeFrame = DrawUtil.makeTile(65538, 1, -1, -1);
        DrawUtil.setPosition(mirroredSeFrame, 30, 0);
        placeItem(mirroredSeFrame);
        DrawUtil.addToLayer(sceneB, mirroredSeFrame);
        int mirroredFrameD = DrawUtil.makeTile(65537, 1, -1, -1);
        DrawUtil.setPosition(mirroredFrameD, 30, 30);
        placeItem(mirroredFrameD);
        DrawUtil.addToLayer(sceneB, mirroredFrameD);
        int panelTopLeft = DrawUtil.makeTile(65540, 0, 66, -1);
        DrawUtil.setPosition(panelTopLeft, 33, 3);
        DrawUtil.addToLayer(sceneA, panelTopLeft);
        int panelBottomLeft = DrawUtil.makeTile(65536, 0, 66, -1);
        DrawUtil.setPosition(panelBottomLeft, 33, 11);
        DrawUtil.addToLayer(sceneA, panelBottomLeft);
        timerBack = DrawUtil.makeTile(65542, 0, 67, -1);
        DrawUtil.setPosition(timerBack, 34, 5);
        DrawUtil.addToLayer(sceneA, timerBack);
        timerFrame = DrawUtil.makeTile(65541, 0, 67, -1);
        DrawUtil.setPosition(timerFrame, 34, 5);
        DrawUtil.addToLayer(sceneA, timerFrame);
        bar1Fill = DrawUtil.makeTile(65543, 0, 67, -1);
        DrawUtil.setPosition(bar1Fill, 34, 5);
        DrawUtil.addToLayer(sceneA, bar1Fill);
        int panelTopRight = DrawUtil.makeTile(65544, 0, -1, -1);
        DrawUtil.setPosition(panelTopRight, 99, 3);
        DrawUtil.addToLayer(sceneA, panelTopRight);
        int mirroredBackLeft = DrawUtil.makeTile(65540, 1, 66, -1);
        DrawUtil.setPosition(mirroredBackLeft, 33, 3);
        placeItem(mirroredBackLeft);
        DrawUtil.addToLayer(sceneB, mirroredBackLeft);
        int mirroredBackBottom = DrawUtil.makeTile(65536, 1, 66, -1);
        DrawUtil.setPosition(mirroredBackBottom, 33, 11);
        placeItem(mirroredBackBottom);
        DrawUtil.addToLayer(sceneB, mirroredBackBottom);
        bar0Back = DrawUtil.makeTile(65542, 1, 67, -1);
        DrawUtil.setPosition(bar0Back, 34, 5);
        placeItem(bar0Back);
        DrawUtil.addToLayer(sceneB, bar0Back);
        bar0Fill = DrawUtil.makeTile(65541, 1, 67, -1);
        DrawUtil.setPosition(bar0Fill, 34, 5);
        placeItem(bar0Fill);
        DrawUtil.addToLayer(sceneB, bar0Fill);
        barMeter0 = DrawUtil.makeTile(65543, 1, 67, -1);
        DrawUtil.setPosition(barMeter0, 34, 5);
        placeItem(barMeter0);
        DrawUtil.addToLayer(sceneB, barMeter0);
        int mirroredTopRight = DrawUtil.makeTile(65544, 1, -1, -1);
        DrawUtil.setPosition(mirroredTopRight, 99, 3);
        placeItem(mirroredTopRight);
        DrawUtil.addToLayer(sceneB, mirroredTopRight);
        int panelThBack = DrawUtil.makeTile(65540, 0, 54, -1);
        DrawUtil.setPosition(panelThBack, 33, 16);
        DrawUtil.addToLayer(sceneA, panelThBack);
        int panelThFill = DrawUtil.makeTile(65536, 0, 54, -1);
        DrawUtil.setPosition(panelThFill, 33, 21);
        DrawUtil.addToLayer(sceneA, panelThFill);
        selector1 = DrawUtil.makeTile(65545, 0, 54, -1);
        DrawUtil.setPosition(selector1, 34, 18);
        DrawUtil.addToLayer(sceneA, selector1);
        bar1Sprite = DrawUtil.makeTile(65546, 0, 54, -1);
        DrawUtil.setPosition(bar1Sprite, 34, 18);
        DrawUtil.addToLayer(sceneA, bar1Sprite);
        int panelD = DrawUtil.makeTile(65547, 0, -1, -1);
        DrawUtil.setPosition(panelD, 87, 16);
        DrawUtil.addToLayer(sceneA, panelD);
        int mirroredFthBack = DrawUtil.makeTile(65540, 1, 54, -1);
        DrawUtil.setPosition(mirroredFthBack, 33, 16);
        placeItem(mirroredFthBack);
        DrawUtil.addToLayer(sceneB, mirroredFthBack);
        int mirroredFthFill = DrawUtil.makeTile(65536, 1, 54, -1);
        DrawUtil.setPosition(mirroredFthFill, 33, 21);
        placeItem(mirroredFthFill);
        DrawUtil.addToLayer(sceneB, mirroredFthFill);
        bar1Back = DrawUtil.makeTile(65545, 1, 54, -1);
        DrawUtil.setPosition(bar1Back, 34, 18);
        placeItem(bar1Back);
        DrawUtil.addToLayer(sceneB, bar1Back);
        bar0Sprite = DrawUtil.makeTile(65546, 1, 54, -1);
        DrawUtil.setPosition(bar0Sprite, 34, 18);
        placeItem(bar0Sprite);
        DrawUtil.addToLayer(sceneB, bar0Sprite);
        int mirroredPanelD = DrawUtil.makeTile(65547, 1, -1, -1);
        DrawUtil.setPosition(mirroredPanelD, 87, 16);
        placeItem(mirroredPanelD);
        DrawUtil.addToLayer(sceneB, mirroredPanelD);
        font = DrawUtil.bodyExtra(3);
        textWidth = DrawUtil.getStringWidth(font, "99");
        textHeight = DrawUtil.fontHeight(font);
        // The time label is centred using the width of "99", the widest two digit value it is
        // sized for.
        labelX = DrawUtil.screenWidth / 2 - textWidth / 2;
        for (int i = 0; i < slotBaseSprites.length; i++)
            slotBaseSprites[i] = DrawUtil.createTextRecord(33, DrawUtil.bodyExtra(0));
        DrawUtil.setupScene(root);
        // The two layouts are attached to the root only after all their pieces exist.
        DrawUtil.addToLayer(root, sceneA);
        DrawUtil.addToLayer(root, sceneB);
        return loaded;
    }


    public static void enter(int layer) {
        // Mode 1 is the demo state and mode 2 the ending state; both freeze the clock label in
        // updateHud and paintOverlay.
        int mode = DrawUtil.currentState() == GameState.STATE_DEMO ? 1
                : DrawUtil.currentState() == GameState.STATE_ENDING ? 2 : 0;
        boolean demo = mode == 1;
        DrawUtil.setVisible(DrawUtil.getChild(4), 0);
        DrawUtil.setVisible(DrawUtil.getChild(3), 0);
        DrawUtil.setVisible(DrawUtil.getChild(2), 0);
        DrawUtil.setSpriteImage(backgroundSprite,
                                DrawUtil.getSourceImage(DrawUtil.getSourceSlot(1)));
        DrawUtil.setSpriteImage(flipSprite,
                                DrawUtil.getSourceImage(DrawUtil.getSourceSlot(0)));
        paused = demo;
        isDemo = (mode == 2);
        pendingRedraw = false;
        DrawUtil.clearLayer(layer);
        phase = 0;
        // All cached values go to -1 so the next update sees a change and rebuilds every bar.
        lastValue1 = -1;
        lastProgress1 = -1;
        lastRawValue1 = 0;
        lastValue0 = -1;
        lastProgress0 = -1;
        lastRawValue0 = 0;
        forceUpdateVisual0 = false;
        forceUpdateVisual1 = false;
        for (int i = 0; i < slotBaseSprites.length; i++)
            slotSprites[i] = 0;
        // The HUD is brought up to date before the layer is finished so the first frame shows
        // current values.
        updateHud();
        updateScoreBar();
        updateClock();
        DrawUtil.showTree(layer);
    }


    private static void paintOverlay(Graphics g) {
        if (!paused && !isDemo && needsRedraw) {
            if (DrawUtil.pendingFlags() != 0) {
                // The label stays dirty while the main layer is busy, so it is drawn again on the
                // next pass.
                if (!DrawUtil.isLayerBusy(DrawUtil.mainLayer))
                    needsRedraw = false;
                g.setColor(0x000000);
                // The old digits are cleared with black before the new text is drawn over them.
                g.fillRect(labelX, 16, textWidth, textHeight);
                DrawUtil.drawString(font, timeText, 0, 2, labelX, 16);
            }
        }
        if (meter0Dirty) {
            DrawUtil.drawItem(bar0Back, 0, 0);
            DrawUtil.drawItem(bar0Fill, 0, 0);
            DrawUtil.drawItem(barMeter0, 0, 0);
            // The meter stays dirty until the trailing bar has caught up with it.
            if (DrawUtil.getWidth(bar0Fill) == DrawUtil.getWidth(barMeter0))
                meter0Dirty = false;
        }
        if (bar0Dirty) {
            // Blink the full bar for two seconds.
            boolean visible = true;
            int elapsed = DrawUtil.currentTime() - fullTime0;
            if (elapsed < 2000) {
                // With a 400 ms period the bar is shown for the first 200 ms and hidden for the
                // next, five blinks in the two seconds.
                visible = elapsed % 400 < 200;
            }
            else {
                bar0Dirty = false;
            }
            DrawUtil.drawItem(bar1Back, 0, 0);
            if (!visible) {
                g.setColor(0xFFFFFF);
                // The hidden half of a blink paints the bar area white instead of drawing the
                // sprite.
                g.fillRect(DrawUtil.getX(bar0Sprite), DrawUtil.getY(bar0Sprite),
                           DrawUtil.getWidth(bar0Sprite), DrawUtil.getHeight(bar0Sprite));
            }
            else {
                DrawUtil.drawItem(bar0Sprite, 0, 0);
            }
        }
        if (forceUpdateVisual0) {
            int count = DrawUtil.entryZone(0);
            int iconWidth = DrawUtil.imageWidth(65548);
            int step = iconWidth + 2;
            // Side 0 icons are laid out right to left from 35 pixels before the right edge, with 2
            // pixels between them.
            int x = DrawUtil.screenWidth - 35 - iconWidth;
            for (int i = 0; i < count; i++) {
                DrawUtil.drawSprite(g, 65548, x, 25, 0);
                x -= step;
            }
            // A new highest count starts the slot 0 effect once; lower counts do not restart it.
            if (count > maxCount0) {
                maxCount0 = count;
                startAnimation(112, 0);
            }
        }
        if (meter1Dirty) {
            DrawUtil.drawItem(timerBack, 0, 0);
            DrawUtil.drawItem(timerFrame, 0, 0);
            DrawUtil.drawItem(bar1Fill, 0, 0);
            if (DrawUtil.getWidth(timerFrame) == DrawUtil.getWidth(bar1Fill))
                meter1Dirty = false;
        }
        if (bar1Dirty) {
            int elapsed = DrawUtil.currentTime() - fullTime1;
            boolean visible = true;
            if (elapsed < 2000) {
                visible = elapsed % 400 < 200;
            }
            else {
                bar1Dirty = false;
            }
            DrawUtil.drawItem(selector1, 0, 0);
            if (!visible) {
                g.setColor(0xFFFFFF);
                g.fillRect(DrawUtil.getX(bar1Sprite), DrawUtil.getY(bar1Sprite),
                           DrawUtil.getWidth(bar1Sprite), DrawUtil.getHeight(bar1Sprite));
            }
            else {
                DrawUtil.drawItem(bar1Sprite, 0, 0);
            }
        }
        int viewWidth = DrawUtil.getViewWidth();
        int now = DrawUtil.currentTime();
        int markerWidth = DrawUtil.imageWidth(917507);
        for (int i = 0; i < slotSprites.length; i++) {
            if (slotSprites[i] != 0) {
                int elapsed = now - slotStartTimes[i];
                int markerY = DrawUtil.getY(slotSprites[i]) + DrawUtil.getHeight(slotSprites[i]) + 3;
                switch (DrawUtil.slotAlignments[i]) {
                    case 0: {
                        // The marker moves at 600 pixels per second, e.g. after 500 ms it has
                        // travelled 300 pixels.
                        int markerX = viewWidth - elapsed * 600 / 1000;
                        if (markerX + markerWidth >= 0)
                            DrawUtil.drawSprite(g, 917507, markerX, markerY, 0);
                        // Alignment 0 markers enter from the right and reach the slot when they
                        // pass its right edge.
                        if (slotHitTimes[i] < 0 && markerX <= DrawUtil.getX(slotSprites[i])
                                                       + DrawUtil.getWidth(slotSprites[i]))
                            slotHitTimes[i] = now;
                        break;
                    }
                    case 1:
                    case 2: {
                        // Other alignments enter from the left, starting fully off screen, and
                        // reach the slot at its left edge.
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
        if (phase != 0) {
            GameCanvas.pushClip(g);
            // The text is clipped to the height set by updateEffects, which opens and closes it
            // around y 63.
            GameCanvas.setClipRect(g, 0, effectTop, DrawUtil.getViewWidth(), effectHeight);
            int textFont = DrawUtil.bodyExtra(0);
            int textX = DrawUtil.getViewWidth() / 2
                        - DrawUtil.getStringWidth(textFont, DrawUtil.getText(394)) / 2;
            int textY = 63 - DrawUtil.fontHeight(textFont) / 2;
            DrawUtil.drawString(textFont, DrawUtil.getText(394), textX, textY);
            GameCanvas.popClip(g);
            DrawUtil.drawSprite(g, 917506, effectX, 63 - DrawUtil.imageHeight(917506), 0);
            DrawUtil.drawSprite(g, 917505, effectY, 63, 0);
        }
        if (forceUpdateVisual1) {
            // Side 1 icons run left to right from x 35, mirroring side 0.
            int x = 35;
            int count = DrawUtil.entryZone(1);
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


    private static void updateEffects() {
        if (phase != 0) {
            int progress = DrawUtil.currentTime() - stateTime;
            int textHeightPx = DrawUtil.fontHeight(DrawUtil.bodyExtra(0));
            int viewWidth = DrawUtil.getViewWidth();
            int stopX = DrawUtil.getViewWidth() / 2 - DrawUtil.imageWidth(917506) / 2 + 3;
            int startX = -DrawUtil.imageWidth(917505);
            int endX = stopX - 7;
            // Phases: 1 opens the text over 500 ms, 2 waits for run mode 3, 3 slides the images in
            // and closes the text over 500 ms, 4 holds for one second and then ends the
            // transition.
            switch (phase) {
                case 1:
                    if (progress > 500) {
                        phase = 2;
                        stateTime = DrawUtil.currentTime();
                        progress = 500;
                    }
                    // After 250 ms of a 20 pixel font the text area is 10 pixels tall, centred on
                    // y 63.
                    effectTop = 63 - textHeightPx / 2 * progress / 500;
                    effectHeight = textHeightPx * progress / 500;
                    effectX = viewWidth;
                    effectY = startX;
                    break;
                case 2:
                    if (DrawUtil.getRunMode() == 3) {
                        phase = 3;
                        stateTime = DrawUtil.currentTime();
                    }
                    break;
                case 3:
                    if (progress > 500) {
                        progress = 500;
                        phase = 4;
                        stateTime = DrawUtil.currentTime();
                        SoundManager.play(15, false);
                    }
                    // Progress is capped at 500 first, so both images stop at their end positions.
                    effectX = viewWidth - (viewWidth - stopX) * progress / 500;
                    // The second image stops 7 pixels left of the first one's stop position.
                    effectY = startX + (endX - startX) * progress / 500;
                    if (progress > 500)
                        progress = 500;
                    effectTop = 63 - textHeightPx / 2 + textHeightPx / 2 * progress / 500;
                    effectHeight = textHeightPx - textHeightPx * progress / 500;
                    break;
                case 4:
                    if (progress > 1000) {
                        phase = 0;
                        stateTime = DrawUtil.currentTime();
                        DrawUtil.finishTransition();
                    }
                // Phase 4 falls through on purpose; the default only ends the switch.
                default:
                    break;
            }
        }
    }
}
