package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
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
        List<String> lines = new ArrayList<String>();
        for (String line : StartDriver.output(home, StartDriver.class.getName(), steps)) {
            if (line.equals("loaded") || line.equals("timeout") || line.startsWith("state ")) {
                lines.add(line);
            }
        }
        return lines;
    }

    @Test
    public void firstStartAsksAndSavesTheAnswersAndTheSecondSkipsThePrompts() throws Exception {
        File home = StartDriver.newHome();
        // Fire picks the one language, then answers the sound prompt; the intro follows.
        List<String> first = start(home, "state", "key:-5", "state", "key:-5", "state");
        assertEquals(Arrays.asList("loaded", "state " + GameState.CHOICE_PROMPT, "state " + GameState.SOUND_PROMPT,
                "state " + GameState.START_SEQUENCE), first);
        List<String> second = start(home, "state");
        assertEquals(Arrays.asList("loaded", "state " + GameState.MAIN_MENU), second);
    }

    @Test
    public void theIntroPlaysPastItsDoorStepWithNoKey() throws Exception {
        List<String> output = StartDriver.output(StartDriver.newHome(), Intro.class.getName(), "key:-5", "key:-5");
        assertEquals(Arrays.asList("state intro step 5 true"), StartDriver.statesOf(output));
    }

    /** Answers the prompts, then waits, up to a minute, for the intro's last step (5), pressing no key. */
    public static class Intro {
        public static void main(String[] args) throws Exception {
            StartDriver.playUntil(args, GameState.START_SEQUENCE);
            boolean reached = StartDriver.awaitFrame(60000, new StartDriver.Check() {
                public boolean holds() throws Exception {
                    return ((Integer) InFightMenuTest.field("introStep")).intValue() == 5;
                }
            });
            System.out.println("state intro step 5 " + reached);
            System.exit(0);
        }
    }
}
