package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The rows of the main menu, the lobby, the title and the records, as a new user meets them on a
 * second start: each row leads to the state it links to, and no text its screen shows reads "Text N".
 */
public class MenuRowsTest {
    private static Object field(String name) throws Exception {
        Field field = DrawUtil.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void awaitState(int state) throws InterruptedException {
        while (DrawUtil.currentState() != state) {
            Thread.sleep(50);
        }
    }

    /** Waits until every slot of the state's modeLayouts row is built, in the group and shown. */
    private static List<Integer> awaitScreen(int state) throws Exception {
        int[] row = ((int[][]) field("modeLayouts"))[state];
        while (true) {
            int[] items = (int[]) field("modeItems");
            int group = ((Integer) field("groupId")).intValue();
            List<Integer> shown = new ArrayList<Integer>();
            for (int k = 0; k < DrawUtil.getChildCount(group); k++) {
                shown.add(Integer.valueOf(DrawUtil.readField(group, k)));
            }
            boolean ready = DrawUtil.currentState() == state;
            for (int i = 2; i < row.length; i++) {
                int item = items[row[i]];
                ready &= item != 0 && shown.contains(Integer.valueOf(item)) && DrawUtil.isFlagged(item);
            }
            if (ready) {
                return shown;
            }
            Thread.sleep(50);
        }
    }

    /** The texts the screen's lists, windows, text pages and title show. */
    private static List<String> texts(List<Integer> shown) throws Exception {
        List<String> texts = new ArrayList<String>();
        for (int item : shown) {
            int type = DrawUtil.extractIndex(item);
            if (type == 26 || type == 31) {
                for (int row = 0; row < DrawUtil.getOptionCount(item); row++) {
                    texts.add(DrawUtil.getText(DrawUtil.readShortField(item, row)));
                }
            }
            if (type == 31) {
                texts.add(DrawUtil.getText(DrawUtil.readShort(item, 57)));
            } else if (type == 17) {
                texts.add(DrawUtil.getText(DrawUtil.getTextId(DrawUtil.readInt(item, 29))));
            } else if (type == 24 || type == 44) {
                texts.add(DrawUtil.getText(((Integer) field("titleTextId")).intValue()));
            }
            if (type == 44) {
                for (String label : new String[] {"leftLabel", "rightLabel"}) {
                    texts.add(DrawUtil.getText(DrawUtil.getTextId(((Integer) field(label)).intValue())));
                }
            }
        }
        return texts;
    }

    private static void press(int key) throws InterruptedException {
        GameCanvas.getInstance().keyPressed(key);
        Thread.sleep(100);
        GameCanvas.getInstance().keyReleased(key);
    }

    /** Presses the key and prints "screen STATE TEXTS" for the screen it leads to. */
    private static void leave(int state, int key) throws Exception {
        press(key);
        while (DrawUtil.currentState() == state) {
            Thread.sleep(50);
        }
        int next = DrawUtil.currentState();
        System.out.println("screen " + next + " " + texts(awaitScreen(next)));
    }

    /** Moves the selection of the list the state shows down to the row. */
    private static void select(int listState, int row) throws Exception {
        awaitScreen(listState);
        int list = ((int[]) field("modeItems"))[((int[][]) field("modeLayouts"))[listState][2]];
        while (DrawUtil.getSelectedRow(list) != row) {
            press(-2);
            Thread.sleep(100);
        }
    }

    /**
     * Chooses each row of the list the state shows from the first on, and goes back to the list
     * from its screen.
     */
    private static void walk(int listState, int first) throws Exception {
        System.out.println("list " + listState + " " + texts(awaitScreen(listState)));
        int list = ((int[]) field("modeItems"))[((int[][]) field("modeLayouts"))[listState][2]];
        for (int row = first; row < DrawUtil.getOptionCount(list); row++) {
            select(listState, row);
            leave(listState, -5);
            press(-7);
            awaitScreen(listState);
        }
    }

    /**
     * From the main menu, PLAY and the new-game page's left soft key lead to the lobby: prints its
     * rows and chooses the row.
     */
    private static void lobby(int row) throws Exception {
        select(GameState.MAIN_MENU, 0);
        press(-5);
        awaitScreen(GameState.START_SCREEN);
        press(-6);
        System.out.println("list " + GameState.LOBBY + " " + texts(awaitScreen(GameState.LOBBY)));
        select(GameState.LOBBY, row);
        leave(GameState.LOBBY, -5);
    }

    /** Child JVM: a start whose language is saved, so it opens on the main menu over the title. */
    public static void main(String[] args) throws Exception {
        // A screen that never comes would keep this JVM waiting: it gives up after five minutes.
        Thread guard = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(300000);
                } catch (InterruptedException e) {
                    return;
                }
                System.out.println("timeout");
                System.exit(1);
            }
        });
        guard.setDaemon(true);
        guard.start();
        StartDriver.startGame("file");
        if (!StartDriver.awaitLoaded()) {
            System.out.println("timeout");
            System.exit(1);
        }
        // PLAY leads to the new-game page, which has no back: NameEntryTest goes there.
        walk(GameState.MAIN_MENU, 1);
        // The lobby's first row opens a session, whose back leads to the main menu; its fourth
        // leaves for the main menu, which takes the lobby's place over the one PLAY left.
        lobby(0);
        press(-7);
        lobby(3);
        StartDriver.press(-7, 100, 150);
        press(-7);
        walk(States.STATE_TITLE, 0);
        // Back on the title asks to exit; back again stays.
        leave(States.STATE_TITLE, -7);
        press(-7);
        // The title's third row, RECORDS.
        select(States.STATE_TITLE, 2);
        press(-5);
        walk(States.STATE_RECORDS, 0);
        System.exit(0);
    }

    @Test
    public void eachRowLeadsWhereItLinksAndNoScreenShowsATextId() throws Exception {
        File home = StartDriver.newHome();
        StartDriver.answerPrompts(home);
        List<Integer> reached = new ArrayList<Integer>();
        List<String> lines = StartDriver.output(home, MenuRowsTest.class.getName());
        for (String line : lines) {
            if (!line.startsWith("screen ") && !line.startsWith("list ")) {
                continue;
            }
            int state = Integer.parseInt(line.split(" ")[1]);
            String shown = line.substring(line.indexOf('['));
            if (line.startsWith("screen ")) {
                reached.add(Integer.valueOf(state));
            }
            assertFalse(line, shown.equals("[]") || shown.contains("[Text ") || shown.contains(", Text "));
        }
        // Main menu: EXTRAS; lobby: a new session, then back to the main menu; title: PLAY, LESSONS,
        // RECORDS, OPTIONS, SAVE, then back: the exit prompt; records: PROFILE, then the stage,
        // training, bet and battle pages.
        assertEquals(lines.toString(), Arrays.asList(GameState.EXTRA_LOCKED, GameState.SESSION_MENU,
                GameState.MAIN_MENU, GameState.FIELD_MENU, States.STATE_OPTION_ENTRY, States.STATE_RECORDS,
                States.STATE_SETTINGS, GameState.OPTIONS_SAVED, States.STATE_EXIT, States.STATE_PROFILE, States.STATE_HISTORY,
                States.STATE_RANKING, States.STATE_AWARDS, States.STATE_STATS), reached);
    }
}
