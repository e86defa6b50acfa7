/*
 * Drives the game's display: it shows a loading screen with a timed progress bar while a load
 * runs, and later paints run game frames. initialize performs the startup load on the calling
 * thread and starts a thread that repaints until the loading image is dropped. startScene instead
 * runs DrawUtil.startGame on a new thread, and paint advances the bar itself. Each
 * setProgressTarget call re-estimates the bar's speed, and a target of 100 makes the next paint
 * that sees it drop the loading screen and pass through resumeGame. Visibility callbacks pause and
 * resume timers and sound, and keys reach KeyEventQueue only when neither paused nor loading.
 */
package unnamed;

import com.alvazo.project.GameMIDlet;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main canvas: draws the loading screen with its progress bar, runs the
 * loading steps, handles pause/resume and forwards key events.
 */
public class GameCanvas extends Canvas implements Runnable
{
    /**
     * Created as new EntityList(10) during initialize, so it is null until that step has run.
     */
    public EntityList session;

    private GameMIDlet midlet;
    /**
     * Percent shown on the bar, from 0 to 100; updateProgress moves it forward in whole steps and
     * caps it at 100.
     */
    private int progress;
    /**
     * Non-null while the loading screen is up; paint then draws only the loading screen, and
     * setting it to null ends the loop of the threadMode 0 thread.
     */
    private Image loadingImage = null;
    /**
     * Time up to which progress has been counted; -1 until loadAssets first starts a load, which
     * keeps updateProgress idle.
     */
    private long progressTime;
    private Image backImage;
    private long loadStart;
    /**
     * Set by initialize; before that, paint only handles a pending size and draws nothing.
     */
    private boolean loadingActive;
    /**
     * Makes the full black clear happen once after initialize instead of on every loading frame.
     */
    private boolean backgroundCleared;
    /**
     * True after a load started by startScene, where no thread runs the threadMode 0 loop, so
     * paint advances the bar itself.
     */
    private boolean progressInPaint;
    /**
     * Milliseconds per percent of bar movement. setProgressTarget keeps it at least 1, and
     * loadAssets and the constructor start it at 10000, so updateProgress never divides by zero.
     */
    private int msPerPercent;
    /**
     * -1 means nothing is pending and -2 means a cancel; any other value is a state that
     * processPending pushes on the next frame.
     */
    private int pendingAction;
    /**
     * Last target given to setProgressTarget; paint compares this value, not the bar's progress,
     * with 100.
     */
    private int progressTarget;
    /**
     * Count of saved clips; pushClip and popClip must be paired.
     */
    private static int clipDepth;
    /**
     * Set by initialize, so the first paint reads the real screen size from the clip before
     * anything is drawn.
     */
    private static boolean sizePending;
    /**
     * Graphics of the paint in progress and null otherwise, so getGraphics, resumeGame and drawing
     * helpers that use it must be called from within paint.
     */
    private static Graphics currentGraphics;
    // Saved clip rectangles, up to 5 nested levels
    private static int[] clipHeight;
    private static int[] clipWidth;
    private static int[] clipX;
    private static int[] clipY;
    /**
     * While the loading screen is up, a set flag blacks out every frame. After loading, the next
     * shown paint clears it and calls resumeGame.
     */
    private static boolean needsRefresh;
    /**
     * 0 runs the progress-bar loop and 1 runs DrawUtil.startGame; -1 runs neither.
     */
    private int threadMode;
    private int sceneId;
    private int sceneParam;
    private int sceneExtra;
    private boolean sceneFlag;
    /**
     * Checked by checkInterrupt on each setProgressTarget call; loadAssets clears it when a new
     * load starts.
     */
    private boolean interruptRequested;
    /**
     * True while a load runs. Keys are then not queued, and a key mapped to 2 asks to cancel.
     */
    private boolean loading;
    /**
     * Set by pauseGame, and by paint when a load finishes; resumeGame clears it. While it is set,
     * paint runs no game frame and keys are dropped.
     */
    private boolean paused;
    /**
     * Last canvas constructed, which getInstance returns.
     */
    private static GameCanvas canvasInstance;

    static
    {
        Runtime.getRuntime().freeMemory();
        currentGraphics = null;
        clipX = new int[5];
        clipY = new int[5];
        clipWidth = new int[5];
        clipHeight = new int[5];
        sizePending = false;
        needsRefresh = false;
    }

    /**
     * Non-null only while paint is running, because paint clears the field in its finally block.
     */
    public Graphics getGraphics()
    {
        return currentGraphics;
    }

    public static GameCanvas getInstance()
    {
        return canvasInstance;
    }

    public void shutdown()
    {
        DrawUtil.releaseStreams();
        DrawUtil.exitApplication();
    }

    /**
     * The platform calls this when the canvas leaves the screen; showNotify followed by the next
     * paint undoes it.
     */
    public void hideNotify()
    {
        pauseGame();
    }

    /**
     * Needs a matching earlier pushClip, whose saved rectangle it restores.
     */
    public static void popClip(Graphics graphics)
    {
        GameCanvas.clipDepth--;
        setClipRect(graphics, GameCanvas.clipX[GameCanvas.clipDepth], GameCanvas.clipY[GameCanvas.clipDepth], GameCanvas.clipWidth[GameCanvas.clipDepth], GameCanvas.clipHeight[GameCanvas.clipDepth]);
    }

    public static void setClipRect(Graphics graphics, int x, int y, int width, int height)
    {
        graphics.setClip(x, y, width, height);
    }

    /**
     * Saves the current clip at the top of the stack. Up to five saves can be open before popClip
     * must run.
     */
    public static void pushClip(Graphics graphics)
    {
        GameCanvas.clipX[GameCanvas.clipDepth] = graphics.getClipX();
        GameCanvas.clipY[GameCanvas.clipDepth] = graphics.getClipY();
        GameCanvas.clipWidth[GameCanvas.clipDepth] = graphics.getClipWidth();
        GameCanvas.clipHeight[GameCanvas.clipDepth] = graphics.getClipHeight();
        GameCanvas.clipDepth++;
    }

    /**
     * Storing the Graphics in a static field lets helpers reach this frame's Graphics, and the
     * finally block clears it so it is not used after paint returns.
     */
    public void paint(Graphics graphics)
    {
        GameCanvas.currentGraphics = graphics;
        try
        {
            // The first paint after initialize only adopts the clip size and redoes the layout,
            // drawing nothing.
            if (!GameCanvas.sizePending)
            {
                setClipRect(graphics, 0, 0, DrawUtil.screenWidth, DrawUtil.screenHeight);
                if (this.loadingActive)
                {
                    if (this.loadingImage != null)
                    {
                        // needsRefresh is not cleared on this path, so every loading frame is
                        // blacked out until the loading screen is gone.
                        if (GameCanvas.needsRefresh)
                        {
                            GameCanvas.currentGraphics.setColor(0);
                            GameCanvas.currentGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                        }
                        // In a startScene load no thread runs the bar loop, so the bar advances
                        // here.
                        if (this.progressInPaint)
                        {
                            this.updateProgress();
                        }
                        // The bar is 140 pixels wide, centred, 13 pixels above the bottom, with
                        // the loading image 2 pixels above it. For example, a 240x320 screen puts
                        // the bar at x 50, y 307.
                        final int barX = (DrawUtil.screenWidth - 140) / 2;
                        final int barY = DrawUtil.screenHeight - 13;
                        final int imageY = barY - this.loadingImage.getHeight() - 2;
                        // The fill starts 2 pixels inside the frame; at progress 50 it is
                        // 136*50/100 = 68 pixels wide.
                        final int fillX = barX + 1 + 1;
                        final int fillY = barY + 2;
                        if (!this.backgroundCleared)
                        {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                            this.backgroundCleared = true;
                        }
                        graphics.drawImage(this.loadingImage, barX, imageY, 0);
                        graphics.drawImage(this.backImage, DrawUtil.screenWidth - this.backImage.getWidth() - 1, DrawUtil.screenHeight - this.backImage.getHeight() - 1, 0);
                        graphics.setColor(10617856);
                        graphics.drawRect(barX, barY, 139, 5);
                        graphics.setColor(16187392);
                        graphics.fillRect(fillX, fillY, 136 * this.progress / 100, 2);
                        // At target 100 the loading screen goes on this frame even if the bar has
                        // not yet reached 100.
                        if (this.progressTarget == 100)
                        {
                            this.loadingImage = null;
                            this.progressTarget = 0;
                            // The next frame is spent on resumeGame, as after a pause: it blacks
                            // out the loading screen and draws the state the load ended in.
                            this.paused = true;
                            GameCanvas.needsRefresh = true;
                        }
                        return;
                    }
                    // After loading, a shown canvas either runs a pending resume or, if not
                    // paused, runs one game frame through processPending.
                    if (this.isShown())
                    {
                        if (!GameCanvas.needsRefresh)
                        {
                            if (!this.paused)
                            {
                                if (GameCanvas.currentGraphics != null)
                                {
                                    this.processPending(null);
                                }
                                if (this.paused || !this.isShown())
                                {
                                    return;
                                }
                            }
                        }
                        else
                        {
                            GameCanvas.needsRefresh = false;
                            this.resumeGame();
                        }
                    }
                }
            }
            else
            {
                // Sizes only grow here; the height becomes one more than the larger of the stored
                // and clip heights.
                DrawUtil.screenWidth = Math.max(DrawUtil.screenWidth, graphics.getClipWidth());
                DrawUtil.screenHeight = Math.max(DrawUtil.screenHeight, graphics.getClipHeight()) + 1;
                DrawUtil.computeLayout();
                setClipRect(graphics, 0, 0, DrawUtil.screenWidth, DrawUtil.screenHeight);
                GameCanvas.sizePending = false;
            }
        }
        catch (NullPointerException ex)
        {
            // A null reference in a frame only drops that frame, after the stack trace is printed.
            ex.printStackTrace();
        }
        finally
        {
            GameCanvas.currentGraphics = null;
        }
    }

    /**
     * Like showNotify, this makes the next shown paint after loading call resumeGame, which
     * redraws only if paused. During loading it blacks out every frame instead.
     */
    public void requestRepaint()
    {
        GameCanvas.needsRefresh = true;
    }

    public void showNotify()
    {
        GameCanvas.needsRefresh = true;
    }

    /**
     * Must run inside paint because it clears the screen through currentGraphics. It does nothing
     * unless paused, and it resets the HUD state only when no load is running.
     */
    public synchronized void resumeGame()
    {
        if (this.paused)
        {
            SoundManager.resumeAll();
            DrawUtil.resumeTimers();
            if (!this.loading)
            {
                GameHud.resetState();
            }
            GameCanvas.currentGraphics.setColor(0);
            GameCanvas.currentGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            DrawUtil.redrawScreen();
            this.paused = false;
        }
    }

    /**
     * Ignores the given size and widens to the canvas size, so here the screen size only grows.
     */
    public void sizeChanged(final int width, final int height)
    {
        DrawUtil.screenWidth = Math.max(DrawUtil.screenWidth, this.getWidth());
        DrawUtil.screenHeight = Math.max(DrawUtil.screenHeight, this.getHeight());
        DrawUtil.computeLayout();
    }

    /**
     * Lets keys reach the queue again after a load and forgets any earlier cancel request.
     */
    public void clearFlags()
    {
        this.interruptRequested = false;
        this.loading = false;
    }

    /**
     * Does nothing while already paused or while the midlet is not running.
     */
    public synchronized void pauseGame()
    {
        if (!this.paused && this.midlet.running)
        {
            this.paused = true;
            DrawUtil.pauseTimers();
            SoundManager.pauseAll();
        }
    }

    // Asks the running load to stop: the next setProgressTarget throws InterruptedException, as
    // when the back key is pressed during loading.
    public void cancel()
    {
        this.interruptRequested = true;
    }

    /**
     * Runs at each progress step, so a cancel takes effect at the next step of the load, not at
     * once.
     */
    public void checkInterrupt() throws InterruptedException
    {
        if (this.interruptRequested)
        {
            throw new InterruptedException("interrupt");
        }
    }

    @Override
    public void run()
    {
        // Each thread started by this canvas runs the mode that was set just before it started.
        switch (this.threadMode)
        {
        case 0:
            // Animates the bar while initialize loads on another thread. serviceRepaints waits for
            // the paint, and the loop ends once the loading image is dropped.
            while (true)
            {
                this.updateProgress();
                this.repaint();
                this.serviceRepaints();
                Thread.yield();
                if (this.loadingImage == null)
                {
                    break;
                }
            }
            break;
        case 1:
            DrawUtil.startGame(this.sceneId, this.sceneParam, this.sceneExtra, this.sceneFlag);
            break;
        }
    }

    /**
     * Adds whole percents only and keeps the remainder in progressTime. For example, with 18 ms
     * per percent and 40 ms elapsed, steps is 2, progressTime moves 36 ms, and 4 ms carry over.
     */
    private void updateProgress()
    {
        try
        {
            if (this.progressTime != -1L)
            {
                final long elapsed = System.currentTimeMillis() - this.progressTime;
                if (elapsed > this.msPerPercent)
                {
                    final int steps = (int)(elapsed / this.msPerPercent);
                    this.progressTime += steps * this.msPerPercent;
                    this.progress += steps;
                    if (this.progress >= 100)
                    {
                        this.progress = 100;
                    }
                }
            }
        }
        catch (Exception ex)
        {}
    }

    @Override
    public void keyReleased(int keyCode)
    {
        // Releases are dropped while paused or loading, as presses are.
        if (!this.paused && !this.loading)
        {
            KeyEventQueue.queueKeyRelease(keyCode);
        }
    }

    @Override
    public void keyPressed(int keyCode)
    {
        if (!this.paused)
        {
            // During a load, a key that KeyEventQueue maps to 2 requests a cancel and is not
            // queued.
            if (this.loading && KeyEventQueue.mapKeyCode(keyCode) == 2)
            {
                this.interruptRequested = true;
            }
            if (!this.loading)
            {
                KeyEventQueue.queueKeyPress(keyCode);
            }
        }
    }

    /**
     * -2 also drops the loading screen at once, so paint stops drawing it and the loader loop
     * ends; processPending then runs the cancel on the next frame.
     */
    public void setPendingAction(int action)
    {
        if (action == -2)
        {
            this.loadingImage = null;
        }
        this.pendingAction = action;
    }

    public void setProgressTarget(int target) throws InterruptedException
    {
        // Throws before changing anything when a cancel was requested.
        this.checkInterrupt();
        this.progressTarget = target;
        final long elapsed = System.currentTimeMillis() - this.loadStart;
        // This projects the total load time from the share completed so far. For example, 500 ms
        // at target 25 projects 2000 ms, so with progress at 20 each remaining percent gets
        // (2000-500)/80 = 18 ms. Target 0 would divide by zero.
        // The argument is read, not the field: a paint that sees 100 sets the field back to 0.
        final long projected = 100L * elapsed / target;
        int interval;
        // At progress 100 the interval is large enough that the bar effectively stops.
        if (this.progress != 100)
        {
            interval = (int)((projected - elapsed) / (100 - this.progress));
        }
        else
        {
            interval = 1000000;
        }
        // A load faster than 1 ms a percent still moves on, 1 percent a millisecond.
        this.msPerPercent = Math.max(interval, 1);
        Thread.yield();
    }

    /**
     * The load runs on a new thread in run mode 1 while paint advances the bar. loading stays
     * true, blocking keys, until clearFlags or processPending resets it.
     */
    public void startScene(int id, int param, int extra, boolean flag)
    {
        this.sceneId = id;
        this.sceneParam = param;
        this.sceneFlag = flag;
        this.sceneExtra = extra;
        // Must be set before the thread starts, since run reads it.
        this.threadMode = 1;
        this.loading = true;
        this.loadAssets(true);
        new Thread(this).start();
        Thread.yield();
    }

    public GameCanvas(final GameMIDlet midlet)
    {
        this.backImage = null;
        this.progressTarget = 0;
        this.progress = 0;
        this.msPerPercent = 10000;
        this.loadStart = 0L;
        this.progressTime = -1L;
        this.loading = true;
        this.backgroundCleared = false;
        this.pendingAction = -1;
        this.progressInPaint = false;
        this.threadMode = -1;
        this.paused = false;
        this.midlet = midlet;
        GameCanvas.canvasInstance = this;
        Display.getDisplay(this.midlet);
        GameCanvas.currentGraphics = null;
        this.progressInPaint = false;
        this.threadMode = -1;
        this.loadingActive = false;
        this.interruptRequested = false;
    }

    /**
     * Resets the bar and the interrupt flag for a new load. If either image fails to load, it
     * returns early, leaving the bar unreset and starting no thread.
     */
    public void loadAssets(final boolean inPaint)
    {
        this.interruptRequested = false;
        try
        {
            this.loadingImage = Image.createImage("/loading.png");
            this.backImage = Image.createImage("/softb_back.png");
        }
        catch (IOException ex)
        {
            return;
        }
        this.progressTarget = 0;
        this.progress = 0;
        this.msPerPercent = 10000;
        this.loadStart = System.currentTimeMillis();
        this.progressTime = this.loadStart;
        // For initialize, a bar thread is started; for startScene, paint advances the bar instead.
        if (!inPaint)
        {
            new Thread(this).start();
            Thread.yield();
            return;
        }
        this.progressInPaint = true;
    }

    /**
     * Runs one game frame, applying a pending state change first. A cancel pushes the cancel state
     * and returns without running the frame.
     */
    public synchronized void processPending(Graphics graphics)
    {
        if (this.pendingAction != -1)
        {
            if (this.pendingAction == -2)
            {
                this.loading = false;
                DrawUtil.pushState(GameState.cancelState);
                DrawUtil.finishCancel();
                this.pendingAction = -1;
                return;
            }
            // The reset state gets its own preparation; every other state goes through
            // prepareStateChange before being pushed.
            if (this.pendingAction == GameState.resetState)
            {
                DrawUtil.prepareReset();
            }
            else
            {
                DrawUtil.prepareStateChange();
            }
            this.loading = false;
            DrawUtil.pushState(this.pendingAction);
            this.pendingAction = -1;
        }
        // Frame order is update, key dispatch, animations, HUD, render, then sound.
        DrawUtil.updateFrame();
        KeyEventQueue.dispatchEvents(0);
        SpriteTable.advanceAnimations();
        GameHud.tick();
        GameHud.refreshScreen();
        DrawUtil.renderFrame(0);
        SoundManager.tick();
    }

    /**
     * Runs the whole startup load on the calling thread while the bar thread animates. It returns
     * false on a failed step, a cancel or a caught error, leaving loading true, and returns true
     * only after every step.
     */
    public boolean initialize(final boolean flag)
    {
        this.loading = true;
        this.backgroundCleared = false;
        GameCanvas.sizePending = true;
        this.setFullScreenMode(true);
        DrawUtil.screenWidth = Math.max(DrawUtil.screenWidth, this.getWidth());
        DrawUtil.screenHeight = Math.max(DrawUtil.screenHeight, this.getHeight());
        DrawUtil.computeLayout();
        this.threadMode = 0;
        this.loadingActive = true;
        this.loadAssets(false);
        try
        {
            DrawUtil.initPlatform();
            if (!SoundManager.initSlots())
            {
                return false;
            }
            // Each target is the share of the load done so far, and the bar's speed is
            // re-estimated from it.
            this.setProgressTarget(10);
            DrawUtil.collectGarbage();
            DrawUtil.loadStrings(0);
            if (!DrawUtil.loadSheetIndex())
            {
                return false;
            }
            DrawUtil.initTables();
            this.setProgressTarget(11);
            DrawUtil.loadFonts();
            this.setProgressTarget(25);
            DrawUtil.loadImages();
            this.setProgressTarget(35);
            DrawUtil.loadSprites();
            this.setProgressTarget(37);
            DrawUtil.loadAnimations(false);
            DrawUtil.loadLevels();
            this.setProgressTarget(39);
            DrawUtil.loadImageSlot(30, 0, 1);
            DrawUtil.loadImageSlot(27, 1, 1);
            DrawUtil.loadImageSlot(8, 2, 3);
            this.setProgressTarget(44);
            DrawUtil.initPlayers();
            this.setProgressTarget(49);
            DrawUtil.initEffects();
            this.setProgressTarget(51);
            this.session = new EntityList(10);
            this.setProgressTarget(55);
            KeyEventQueue.isInputEnabled();
            this.setProgressTarget(58);
            DrawUtil.loadGame();
            DrawUtil.initMenus();
            this.setProgressTarget(61);
            DrawUtil.initHud();
            this.setProgressTarget(65);
            DrawUtil.initSettings();
            this.setProgressTarget(67);
            DrawUtil.loadCodes(DrawUtil.openRecordStream(16));
            this.setProgressTarget(70);
            this.setProgressTarget(75);
            DrawUtil.reportProgress(75);
            DrawUtil.collectGarbage();
            // A saved language skips the first-run prompts: the main menu is shown over the
            // title. Otherwise the start state is entered.
            if (DrawUtil.getLanguageChoice() != -1)
            {
                DrawUtil.enqueue(GameState.resumeBaseState);
                DrawUtil.pushState(GameState.resumeMenuState);
            }
            else
            {
                DrawUtil.pushState(GameState.startState);
            }
            this.setProgressTarget(100);
        }
        catch (InterruptedException ex)
        {
            // The loading screen goes with the cancelled load, which ends the loader thread.
            this.loadingImage = null;
            return false;
        }
        catch (NullPointerException ex3)
        {
            ex3.printStackTrace();
            return false;
        }
        catch (ArrayIndexOutOfBoundsException ex2)
        {
            ex2.printStackTrace();
            return false;
        }
        catch (OutOfMemoryError outOfMemoryError)
        {
            return false;
        }
        // Caught runtime errors and out-of-memory report failure, as the steps above do.
        this.loading = false;
        return true;
    }
}
