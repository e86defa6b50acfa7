/*
 * Buffers key presses and releases and hands them, in order, to the widgets registered for keys.
 * queueKeyEvent only appends to pending. dispatchEvents first moves pending into events under the
 * same class lock, then offers every event to every registered widget id and picks a handler by
 * the widget's type. Because only the two synchronized methods touch pending, queueing never
 * changes the events list while it is being walked. mapKeyCode turns platform key codes and game
 * actions into the small internal key numbers.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public class KeyEventQueue {
    /**
     * A DrawUtil instance used as the listener list of Integer widget ids. addKeyListener and
     * removeKeyListener change it, and dispatchEvents enumerates it.
     */
    private static DrawUtil keyListeners = new DrawUtil(false, false);
    /**
     * Only flushPending fills events and only dispatchEvents reads and empties it. pending
     * collects new events between dispatches.
     */
    private static Vector events;
    private static Vector pending;
    
    static {
        events = new Vector();
        pending = new Vector();
    }

    /**
     * Appends each pending event to events in arrival order, then empties pending. It holds the
     * same lock as queueKeyEvent, so nothing queued during the copy is lost by removeAllElements.
     */
    private static synchronized void flushPending() {
        for (int i = 0; i < pending.size(); i++) {
            int count = 0;
            DrawUtil event = (DrawUtil) pending.elementAt(i);
            // Scans newest first. When a third matching event is counted, it is removed before the
            // new one is added, so at most three events that match each other stay queued.
            // Example: five equal pending events leave three.
            for (int j = events.size() - 1; j >= 0; j--) {
                if (((DrawUtil) events.elementAt(j)).matches(event) && ++count > 2) {
                    events.removeElementAt(j);
                    break;
                }
            }
            events.addElement(event);
        }
        pending.removeAllElements();
    }

    /**
     * Widget ids are stored as Integer objects, so the list's remove finds them through equals.
     */
    /**
     * Stops a widget taking keys: it leaves the list of widgets that dispatchEvents hands keys to.
     * Hiding a widget does this.
     */
    public static void removeKeyListener(int id) {
        keyListeners.remove(new Integer(id));
    }

    /**
     * Lets a widget take keys: it joins the list dispatchEvents walks. Showing a widget does this.
     */
    public static void addKeyListener(int id) {
        keyListeners.add(new Integer(id));
    }

    public static void queueKeyRelease(int keyCode) {
        queueKeyEvent(keyCode, false);
    }

    public static void queueKeyPress(int keyCode) {
        queueKeyEvent(keyCode, true);
    }

    /**
     * Returns true in every case.
     */
    public static boolean isInputEnabled() {
        return true;
    }

    /**
     * Each event is created here with its key code and pressed flag and waits in pending until the
     * next dispatchEvents.
     */
    public static synchronized void queueKeyEvent(int keyCode, boolean pressed) {
        pending.addElement(new DrawUtil(keyCode, pressed));
    }

    /**
     * Internal numbers: 1 for -6 or GAME_A, 2 for -7 or GAME_B, 3 to 7 for up, down, left, right
     * and fire, 8 to 17 for digits 0 to 9, 18 for -8, 19 for star and 20 for pound.
     */
    public static int mapKeyCode(int keyCode) {
        // Raw codes -1 to -8 are taken as fixed keys and never go through getGameAction.
        switch (keyCode) {
            case -1: {
                return 3;
            }
            case -2: {
                return 4;
            }
            case -3: {
                return 5;
            }
            case -4: {
                return 6;
            }
            case -5: {
                return 7;
            }
            case -6: {
                return 1;
            }
            case -7: {
                return 2;
            }
            case -8: {
                return 18;
            }
        }
        // Any other negative code becomes a game action. getGameAction throws
        // IllegalArgumentException for a code the device does not know, and that case yields 0.
        try {
            if (keyCode < 0) {
                keyCode = GameCanvas.getInstance().getGameAction(keyCode);
            }
        }
        catch (Exception ex) {
            return 0;
        }
        // Positive codes skip the lookup and are matched as they are, so KEY_NUM5 (53) becomes 13.
        // A value that neither switch matches, such as a game action of 0, is returned unchanged.
        switch (keyCode) {
            case Canvas.UP: {
                keyCode = 3;
                break;
            }
            case Canvas.DOWN: {
                keyCode = 4;
                break;
            }
            case Canvas.RIGHT: {
                keyCode = 6;
                break;
            }
            case Canvas.FIRE: {
                keyCode = 7;
                break;
            }
            case Canvas.LEFT: {
                keyCode = 5;
                break;
            }
            case Canvas.GAME_B: {
                keyCode = 2;
                break;
            }
            case Canvas.GAME_A: {
                keyCode = 1;
                break;
            }
            case Canvas.KEY_STAR: {
                keyCode = 19;
                break;
            }
            case Canvas.KEY_POUND: {
                keyCode = 20;
                break;
            }
            case Canvas.KEY_NUM0: {
                keyCode = 8;
                break;
            }
            case Canvas.KEY_NUM1: {
                keyCode = 9;
                break;
            }
            case Canvas.KEY_NUM2: {
                keyCode = 10;
                break;
            }
            case Canvas.KEY_NUM3: {
                keyCode = 11;
                break;
            }
            case Canvas.KEY_NUM4: {
                keyCode = 12;
                break;
            }
            case Canvas.KEY_NUM5: {
                keyCode = 13;
                break;
            }
            case Canvas.KEY_NUM6: {
                keyCode = 14;
                break;
            }
            case Canvas.KEY_NUM7: {
                keyCode = 15;
                break;
            }
            case Canvas.KEY_NUM8: {
                keyCode = 16;
                break;
            }
            case Canvas.KEY_NUM9: {
                keyCode = 17;
                break;
            }
        }
        return keyCode;
    }

    /**
     * Every queued event is delivered to every listening widget in queue order, and the queue is
     * then emptied. Widget types not listed receive nothing.
     */
    public static void dispatchEvents(int unused) {
        // Drains pending first. Events queued while this loop runs stay in pending until the next
        // call.
        flushPending();
        for (int i = 0; i < events.size(); ++i) {
            DrawUtil event = (DrawUtil) events.elementAt(i);
            // A fresh enumeration is taken for each event, so every event meets the listeners in
            // list order.
            Enumeration listeners = keyListeners.elements();
            // every queued key event goes to each listening widget, by widget type
            while (listeners.hasMoreElements()) {
                // Each branch below takes exactly one listener with nextElement, which keeps the
                // loop in step with the hasMoreElements check.
                int key = event.cellX;
                // The cached flag picks one of two tables. This one sends most types to
                // handlePress, type 0x22 to handleKeyState and type 0x12 to GameHud.handleKeyDown.
                // Types 0x1F and 0x23 are absent here, so they receive only the other branch's
                // events.
                if (event.cached) {
                    int listener = (Integer) listeners.nextElement();
                    switch (DrawUtil.extractIndex(listener)) {
                        case 0x05: {
                            DrawUtil.handlePress(listener, key);
                            // continue goes back to the while loop and on to the next listener.
                            continue;
                        }
                        case 0x0B: {
                            DrawUtil.handlePress(listener, key);
                            continue;
                        }
                        case 0x0E: {
                            DrawUtil.handlePress(listener, key);
                            continue;
                        }
                        // Types 0x15 and 0x29 are KeyHandler's items, and type 0x12 goes to
                        // GameHud.
                        case 0x12: {
                            GameHud.handleKeyDown(listener, key);
                            continue;
                        }
                        case 0x14: {
                            DrawUtil.handlePress(listener, key);
                            continue;
                        }
                        case 0x15: {
                            DrawUtil.handlePress(listener, key);
                            continue;
                        }
                        case 0x19: {
                            DrawUtil.handlePress(listener, key);
                            continue;
                        }
                        case 0x1A: {
                            DrawUtil.handlePress(listener, key);
                            continue;
                        }
                        case 0x1E: {
                            DrawUtil.handlePress(listener, key);
                            continue;
                        }
                        case 0x20: {
                            DrawUtil.handlePress(listener, key);
                            continue;
                        }
                        case 0x22: {
                            DrawUtil.handleKeyState(listener, key);
                            continue;
                        }
                        case 0x27: {
                            DrawUtil.handlePress(listener, key);
                            continue;
                        }
                        case 0x29: {
                            DrawUtil.handlePress(listener, key);
                            continue;
                        }
                    }
                    // Types that no case matches are passed over.
                    continue;
                }
                // This table gives most types their own handler. Types 0x15 and 0x29 share
                // handleTextInput, and 0x1A, 0x1F and 0x23 share handleMenuKeys.
                int listener = (Integer) listeners.nextElement();
                switch (DrawUtil.extractIndex(listener)) {
                    case 0x05: {
                        DrawUtil.handleSpinnerKey(listener, key);
                        continue;
                    }
                    case 0x0B: {
                        DrawUtil.handleKey(listener, key);
                        continue;
                    }
                    case 0x0E: {
                        DrawUtil.handleMoveKey(listener, key);
                        continue;
                    }
                    case 0x12: {
                        GameHud.handleKeyUp(listener, key);
                        continue;
                    }
                    case 0x14: {
                        DrawUtil.acceptsKey(listener, key);
                        continue;
                    }
                    case 0x15: {
                        DrawUtil.handleTextInput(listener, key);
                        continue;
                    }
                    case 0x19: {
                        DrawUtil.handleShiftKey(listener, key);
                        continue;
                    }
                    case 0x1A: {
                        DrawUtil.handleMenuKeys(listener, key);
                        continue;
                    }
                    // Windows (types 0x1F and 0x23) keep their rows as lists do.
                    case 0x1F: {
                        DrawUtil.handleMenuKeys(listener, key);
                        continue;
                    }
                    case 0x23: {
                        DrawUtil.handleMenuKeys(listener, key);
                        continue;
                    }
                    case 0x1E: {
                        DrawUtil.handleMenuKey(listener, key);
                        continue;
                    }
                    case 0x20: {
                        DrawUtil.handleCycleKey(listener, key);
                        continue;
                    }
                    case 0x22: {
                        DrawUtil.handleKeyInput(listener, key);
                        continue;
                    }
                    case 0x27: {
                        DrawUtil.handleCommand(listener, key);
                        continue;
                    }
                    case 0x29: {
                        DrawUtil.handleTextInput(listener, key);
                        continue;
                    }
                }
            }
        }
        // Clears only events. Anything queued since flushPending is still in pending for the next
        // dispatch.
        events.removeAllElements();
    }
}
