package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Name entry by keypad on the game's new-game page: the main menu's first link opens
 * START_SCREEN, whose name box (an input box under a type 21 key handler) takes the phone keys.
 * A key tapped again cycles its letters, the right key ends a letter, key 5 types and clear
 * deletes; fire ends the edit. None of them leaves the page: the left soft key does, and keeps
 * the name (text 375) with the profile, which the next start's page shows in its box.
 */
public class NameEntryTest {
    /**
     * Child JVM: from the main menu to the new-game page, then plays the keys and prints, after
     * each one not marked "~", what the page shows once it changed.
     */
    public static void main(String[] keys) throws Exception {
        try {
            StartDriver.startGame("file");
            if (StartDriver.awaitLoaded()) {
                // The main menu, once the game takes keys: a key pressed before is dropped.
                StartDriver.awaitState(GameState.MAIN_MENU);
                String shown = shown();
                for (int i = 0; i < keys.length; i++) {
                    int code = Integer.parseInt(keys[i].replace("~", ""));
                    GameCanvas.getInstance().keyPressed(code);
                    GameCanvas.getInstance().keyReleased(code);
                    if (!keys[i].startsWith("~")) {
                        long end = System.currentTimeMillis() + 20000;
                        while (shown().equals(shown) && System.currentTimeMillis() < end) {
                            Thread.sleep(20);
                        }
                        shown = shown();
                        System.out.println("shown " + shown);
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        } finally {
            System.out.flush();
            System.exit(0);
        }
    }

    /**
     * The state, and where a name box is shown its text, with "|" while it has a caret; read
     * between two frames.
     */
    private static String shown() throws Exception {
        synchronized (GameCanvas.getInstance()) {
            Field field = DrawUtil.class.getDeclaredField("groupId");
            field.setAccessible(true);
            int group = field.getInt(null);
            String shown = String.valueOf(DrawUtil.currentState());
            for (int k = 0; k < DrawUtil.getChildCount(group); k++) {
                int item = DrawUtil.readField(group, k);
                if (DrawUtil.extractIndex(item) == 21) {
                    int box = DrawUtil.readField(item, 0);
                    shown += " " + DrawUtil.slotText(box) + (DrawUtil.hasCaret(box) ? "|" : "");
                }
            }
            return shown;
        }
    }

    private static List<String> start(File home, String... keys) throws Exception {
        List<String> lines = new ArrayList<String>();
        for (String line : StartDriver.output(home, NameEntryTest.class.getName(), keys)) {
            if (line.startsWith("shown ")) {
                lines.add(line.substring(6));
            }
        }
        return lines;
    }

    @Test
    public void theNewGamePageTakesTheNameByKeypadAndTheNextStartShowsIt() throws Exception {
        File home = StartDriver.newHome();
        StartDriver.answerPrompts(home);
        // Fire opens the page; 2: A; 6 6: n; right ends it; 6 6: n; 2: a; 5: j; clear takes it
        // back; fire ends the edit; the left soft key leaves for the lobby.
        assertEquals(Arrays.asList("30 ", "30 A|", "30 Am|", "30 An|", "30 Anm|", "30 Ann|", "30 Anna|",
                "30 Annaj|", "30 Anna|", "30 Anna", "29"), start(home, "-5", "50", "54", "54", "~-4", "54",
                "54", "50", "53", "-8", "-5", "-6"));
        assertEquals(Arrays.asList("30 Anna"), start(home, "-5"));
    }
}
