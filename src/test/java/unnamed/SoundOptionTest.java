package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The sound option from the menus, as StartTest starts the game: sound off is chosen in the
 * options, saved from the title menu, and read back by the next start, whose toggle turns it on.
 */
public class SoundOptionTest {
    private static List<String> start(File home, String... steps) throws Exception {
        List<String> states = new ArrayList<String>();
        for (String line : StartDriver.states(home, steps)) {
            states.add(line.substring(6));
        }
        return states;
    }

    /** The options record is the store's one record, its last ten bytes; sound is the first. */
    private static int savedSound(File home) throws Exception {
        byte[] store = Files.readAllBytes(new File(home, ".microemulator/suite-null/Options.rs").toPath());
        return store[store.length - 10];
    }

    @Test
    public void soundOffIsSavedAndReadBackByTheNextStart() throws Exception {
        File home = StartDriver.newHome();
        // Language, sound on, intro: the title menu. Options, sound off, back, save.
        assertEquals(Arrays.asList("1", "8", "1", "13"), start(home, "key:-5", "key:-5",
                "key:-5", "state", "key:-2", "key:-2", "key:-2", "key:-5",
                "state", "key:-5", "key:-7", "state", "key:-2", "key:-5", "state"));
        assertEquals(0, savedSound(home));
        // Main menu, back to the title; the toggle now offers sound on, which is saved.
        assertEquals(Arrays.asList("2", "1", "8", "13"), start(home, "state", "key:-7", "state",
                "key:-2", "key:-2", "key:-2", "key:-5", "state", "key:-5", "key:-7", "key:-2", "key:-5",
                "state"));
        assertEquals(1, savedSound(home));
    }
}
