package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The options list past sound, as SoundOptionTest reaches it: vibration, the settings page,
 * language and intro open and close back to the options; vibration off is saved; reset progress
 * puts the options back and saves them. The settings page's panel shows a text of its own and
 * ends above the screen's bottom.
 */
public class OptionsTest {
    private static List<String> start(File home, String... steps) throws Exception {
        List<String> states = new ArrayList<String>();
        for (String line : StartDriver.states(home, steps)) {
            states.add(line.substring(6));
        }
        return states;
    }

    /** Byte k of the options record, the store's last ten bytes: 0 sound, 4 vibration. */
    private static int saved(File home, int k) throws Exception {
        byte[] store = Files.readAllBytes(new File(home, ".microemulator/suite-null/Options.rs").toPath());
        return store[store.length - 10 + k];
    }

    @Test
    public void optionsOpenCloseAndSave() throws Exception {
        File home = StartDriver.newHome();
        // Title menu, options; vibration off; settings left by back and by fire; language (its
        // one choice) and intro; back to the title and save.
        assertEquals(Arrays.asList("8", "9", "8", "9", "8", "11", "8", "12", "8", "13"),
                start(home, "key:-5", "key:-5", "key:-5",
                        "key:-2", "key:-2", "key:-2", "key:-5", "state", "key:-2", "key:-5",
                        "key:-2", "key:-5", "state", "key:-7", "state", "key:-5", "state",
                        "key:-5", "state", "key:-2", "key:-2", "key:-5", "state", "key:-5", "state",
                        "key:-2", "key:-5", "state", "key:-7", "state", "key:-7", "key:-2",
                        "key:-5", "state"));
        assertEquals(Arrays.asList(1, 0), Arrays.asList(saved(home, 0), saved(home, 4)));
        // Next start: sound off, then reset progress, yes: sound and vibration on, saved.
        assertEquals(Arrays.asList("8", "10", "8"), start(home, "key:-7", "key:-2", "key:-2",
                "key:-2", "key:-5", "key:-5", "state", "key:-2", "key:-2", "key:-2", "key:-5",
                "state", "key:-5", "state"));
        assertEquals(Arrays.asList(1, 1), Arrays.asList(saved(home, 0), saved(home, 4)));
    }

    /** Child JVM: the text the settings page's panel (slot 31) lays out, and the link's label. */
    public static void main(String[] steps) throws Exception {
        StartDriver.playUntil(steps, GameState.SETTINGS_SCREEN);
        Field items = DrawUtil.class.getDeclaredField("modeItems");
        items.setAccessible(true);
        synchronized (StartDriver.frame()) {
            int panel = DrawUtil.readField(((int[]) items.get(null))[31], 1);
            System.out.println("body " + DrawUtil.getText(DrawUtil.getTextId(DrawUtil.readField(panel, 0))));
            System.out.println("link " + DrawUtil.getText(21));
            // The panel's scroll bar (its node) runs from below the title to 4 above the bottom.
            int node = DrawUtil.readInt(((int[]) items.get(null))[31], 20);
            System.out.println("ends " + (DrawUtil.getY(node) + DrawUtil.readShort(node, 5)) + " of "
                    + (DrawUtil.screenHeight - 4));
        }
        System.exit(0);
    }

    @Test
    public void theSettingsPageShowsATextOfItsOwn() throws Exception {
        String body = null;
        String link = null;
        String ends = null;
        for (String line : StartDriver.output(StartDriver.newHome(), OptionsTest.class.getName(), "key:-5",
                "key:-5", "key:-5", "key:-2", "key:-2", "key:-2", "key:-5", "key:-2", "key:-2", "key:-5")) {
            if (line.startsWith("body ")) {
                body = line.substring(5);
            } else if (line.startsWith("link ")) {
                link = line.substring(5);
            } else if (line.startsWith("ends ")) {
                ends = line.substring(5);
            }
        }
        assertEquals("Settings", link);
        assertNotNull(body);
        assertNotEquals(link, body);
        assertEquals(ends, ends.substring(ends.indexOf(" of ") + 4), ends.substring(0, ends.indexOf(" of ")));
    }
}
