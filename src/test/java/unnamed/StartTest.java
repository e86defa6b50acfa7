package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The start job, from GameMIDlet as MicroEmulator runs it: each start is a JVM of its own (the
 * game keeps its state in static fields), with a home folder of its own for the record stores.
 */
public class StartTest {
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
            if (line.equals("loaded") || line.equals("timeout") || line.startsWith("state ")) {
                lines.add(line);
            }
        }
        process.waitFor();
        return lines;
    }

    private static File newHome() {
        File home = new File(System.getProperty("java.io.tmpdir"), "game-home-" + System.nanoTime());
        assertTrue(home.mkdirs());
        return home;
    }

    @Test
    public void firstStartAsksAndSavesTheAnswersAndTheSecondSkipsThePrompts() throws Exception {
        File home = newHome();
        // Fire picks the one language, then answers the sound prompt; the intro follows.
        List<String> first = start(home, "state", "key:-5", "wait:500", "state", "key:-5", "wait:1000", "state");
        assertEquals(Arrays.asList("loaded", "state " + GameState.CHOICE_PROMPT, "state " + GameState.SOUND_PROMPT,
                "state " + GameState.START_SEQUENCE), first);
        List<String> second = start(home, "state");
        assertEquals(Arrays.asList("loaded", "state " + GameState.MAIN_MENU), second);
    }
}
