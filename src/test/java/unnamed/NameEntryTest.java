package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * Name entry by keypad in the started game: an input box from createNamed under a key handler
 * (type 21) takes the phone keys through the canvas. A key tapped again cycles its letters, a
 * pause or another key keeps the letter, and clear (-8) deletes the last one.
 */
public class NameEntryTest {
    /** Child JVM: builds the box once the game has loaded, plays the keys, prints the name. */
    public static void main(String[] keys) throws Exception {
        try {
            play(keys);
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        } finally {
            System.exit(0);
        }
    }

    private static void play(String[] keys) throws Exception {
        StartDriver.startGame("memory");
        if (!StartDriver.awaitLoaded()) {
            return;
        }
        Thread.sleep(500);
        int box;
        synchronized (GameCanvas.getInstance()) {
            box = DrawUtil.createNamed();
            int handler = DrawUtil.allocate(21, 24);
            DrawUtil.addToLayer(handler, box);
            DrawUtil.writeByte(handler, 5, (byte) 0);
            DrawUtil.initItem(box);
            DrawUtil.initItem(handler);
            DrawUtil.handleItem(box);
            DrawUtil.handleItem(handler);
        }
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].startsWith("wait:")) {
                Thread.sleep(Long.parseLong(keys[i].substring(5)));
                continue;
            }
            int code = Integer.parseInt(keys[i]);
            GameCanvas.getInstance().keyPressed(code);
            Thread.sleep(100);
            GameCanvas.getInstance().keyReleased(code);
            Thread.sleep(300);
        }
        System.out.println("name " + DrawUtil.slotText(box));
    }

    @Test
    public void keysSpellTheName() throws Exception {
        // 2: A; 6 6: n; a pause; 6 6: n again; 2: a; 9: w, taken back by clear.
        List<String> lines = StartDriver.output(null, NameEntryTest.class.getName(), "50", "54", "54",
                "wait:1500", "54", "54", "50", "57", "-8", "wait:300");
        assertTrue(lines.toString(), lines.contains("name Anna"));
    }
}
