package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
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
        List<String> lines = new ArrayList<String>();
        for (String line : StartDriver.output(home, StartDriver.class.getName(), steps)) {
            // The sound lines (no audio device) are the host's, not the game's drawing.
            if (line.startsWith("state ") || line.startsWith("java.lang.") || line.startsWith("Exception")) {
                lines.add(line);
            }
        }
        return lines;
    }

    @Test
    public void aFightFrameDrawsTheHudTheSceneAndBothFightersWithoutThrowing() throws Exception {
        File home = StartDriver.newHome();
        StartDriver.answerPrompts(home);
        List<String> lines = start(home, "key:-5", "key:-6", "key:-5", "key:-2", "key:-5", "key:-2",
                "key:-2", "key:-5", "key:-5", "key:-5", "state", "key:-3", "key:-4", "key:-5", "wait:2000", "state");
        assertEquals(Arrays.asList("state " + States.MODE_OPTIONS_DETAIL, "state " + States.MODE_OPTIONS_DETAIL),
                lines);
    }
}
