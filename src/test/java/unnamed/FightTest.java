package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The fight from the main menu, as StartTest drives the game: play, the lobby's new session,
 * the session hub's link to the options fights, the first variant, both picks, then the fight
 * load, after which the fight state (the HUD's untimed state) is on top.
 */
public class FightTest {
    private static List<String> start(File home, String... steps) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Dmicroedition.locale=en-US", "-Duser.home=" + home.getAbsolutePath(),
                "-cp", System.getProperty("java.class.path"), StartDriver.class.getName()));
        command.addAll(Arrays.asList(steps));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        List<String> lines = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            if (line.startsWith("state ")) {
                lines.add(line);
            }
        }
        process.waitFor();
        return lines;
    }

    @Test
    public void theMainMenuLeadsThroughTheOptionsPickIntoALoadedFight() throws Exception {
        File home = new File(System.getProperty("java.io.tmpdir"), "game-home-" + System.nanoTime());
        home.mkdirs();
        // First run: the language and the sound prompt.
        start(home, "key:-5", "wait:500", "key:-5", "wait:1000");
        List<String> states = start(home, "key:-5", "key:-5", "key:-5", "state", "key:-2", "key:-5", "state",
                "key:-5", "state", "key:-5", "key:-5", "wait:4000", "state");
        assertEquals(Arrays.asList("state " + GameState.SESSION_MENU, "state " + States.STATE_OPTION_ENTRY,
                "state " + States.STATE_PICK, "state " + States.MODE_OPTIONS_DETAIL), states);
    }
}
