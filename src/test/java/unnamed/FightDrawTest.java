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
 * FightTest's way into the options fight, then a few seconds of the fight with keys: every frame
 * paints the HUD, the scene and both fighters, and none of them throws (GameCanvas.paint prints
 * what it catches, the host what it does not).
 */
public class FightDrawTest {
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
            // The sound lines (no audio device) are the host's, not the game's drawing.
            if (line.startsWith("state ") || line.startsWith("java.lang.") || line.startsWith("Exception")) {
                lines.add(line);
            }
        }
        process.waitFor();
        return lines;
    }

    @Test
    public void aFightFrameDrawsTheHudTheSceneAndBothFightersWithoutThrowing() throws Exception {
        File home = new File(System.getProperty("java.io.tmpdir"), "game-home-" + System.nanoTime());
        home.mkdirs();
        start(home, "key:-5", "wait:500", "key:-5", "wait:1000");
        List<String> lines = start(home, "key:-5", "key:-5", "key:-5", "key:-2", "key:-5", "key:-5",
                "key:-5", "key:-5", "wait:3000", "state", "key:-3", "key:-4", "key:-5", "wait:2000", "state");
        assertEquals(Arrays.asList("state " + States.MODE_OPTIONS_DETAIL, "state " + States.MODE_OPTIONS_DETAIL),
                lines);
    }
}
