package com.alvazo.project;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * MIDlet entry point that runs the game loop on its own thread and exposes a static instance so
 * other classes can read application properties.
 */
public class GameMIDlet extends MIDlet implements Runnable {
    private static GameMIDlet instance;

    private Display display;            // Class that manages all the Displays operations.
    private GameCanvas gameCanvas;          // Draws the game and runs its frames.
    private boolean firstLaunch;    // True while the MIDlet is being launched.
    public volatile boolean running = false;
    private  static Thread thread;
    public GameMIDlet() {
        instance = this;
        firstLaunch = true;
        gameCanvas = new GameCanvas(this);
        display = Display.getDisplay(this); // Reference to the Display Class
    }

    /**
     * Stops the game loop.
     * @param unconditional handled by Application Management Process
     */
    public void destroyApp(boolean unconditional) {
        stopLoop();
    }

    public String getStringProperty(String key) {
        return getAppProperty(key);
    }

    /**
     * Returns the application property, or the default value when it is missing.
     */
    public String getStringPropertyOrDefault(String key, String defValue) {
        String value = getAppProperty(key);
        if (value == null) return defValue;
        return value;
    }

    public static GameMIDlet getInstance() {
        return instance;
    }

    public int getIntProperty(String key, int defValue) {
        try {
            // A missing property reaches parseInt as null, which it rejects with
            // NumberFormatException, so absent and malformed values both fall back to defValue.
            return Integer.parseInt(getAppProperty(key));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /**
     * Errors of the canvas's shutdown are swallowed so notifyDestroyed is always reached and the
     * MIDlet still exits.
     */
    private synchronized void shutdown() {
        try {
            Thread.yield();
            gameCanvas.shutdown();
        } catch (Exception e) {
        }
        notifyDestroyed();              // Notify that the MIDlet has been destroyed

    }

    public void pauseApp() {        // Pauses the game canvas.
        try {
            gameCanvas.pauseGame();
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyPaused();
    }

    public void stopLoop() {
        if (!running) return;
        // Only clears the flag; the loop thread sees it after its current frame and then calls
        // shutdown itself.
        running = false;
    }

    public synchronized void startApp() {
        // startApp is called again after each resume, so the thread is created only once and later
        // calls just request a repaint.
        if (firstLaunch) {
            firstLaunch = false;
            running = true;
            thread = new Thread(this);
            thread.start();
        } else {
            gameCanvas.requestRepaint();
        }
    }

    public void run() {
        display.setCurrent(gameCanvas);
        // If the game canvas fails to initialize, the MIDlet exits before the loop ever runs.
        if(!gameCanvas.initialize(false)){
            shutdown();
            return;
        }

        while(running){
            try {
                gameCanvas.repaint();           // Informs to repaint
                // serviceRepaints blocks until paint finishes, so each iteration renders exactly
                // one frame.
                gameCanvas.serviceRepaints();   // Calls paint(g)
                Thread.sleep(10);}  // Idle around 10 ms
            catch (Exception e){
                e.printStackTrace();
            }
        }
        shutdown();


    }
}
