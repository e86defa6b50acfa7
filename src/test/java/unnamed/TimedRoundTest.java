package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The timed training fight from the main menu (session hub, play menu, training link, both
 * picks): its first round ends when its 60 s run out, and one side is counted a won round.
 */
public class TimedRoundTest {
    /** Child JVM: StartDriver plays the steps while this watches the rounds won. */
    public static void main(final String[] steps) throws Exception {
        new Thread(new Runnable() {
            public void run() {
                try {
                    StartDriver.main(steps);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        while (GameCanvas.getInstance() == null || DrawUtil.currentState() != GameState.STATE_COUNTDOWN
                || DrawUtil.entryZone(0) + DrawUtil.entryZone(1) == 0) {
            Thread.sleep(200);
        }
        System.out.println("state rounds won " + (DrawUtil.entryZone(0) + DrawUtil.entryZone(1)));
        System.exit(0);
    }

    private static List<String> start(File home, String main, String... steps) throws Exception {
        List<String> lines = new ArrayList<String>();
        for (String line : StartDriver.output(home, main, steps)) {
            if (line.startsWith("state ")) {
                lines.add(line);
            }
        }
        return lines;
    }

    @Test
    public void theTrainingFightEndsItsFirstRoundWhenTheClockRunsOut() throws Exception {
        File home = StartDriver.newHome();
        start(home, StartDriver.class.getName(), "key:-5", "wait:500", "key:-5", "wait:1000");
        List<String> states = start(home, TimedRoundTest.class.getName(), "key:-5", "key:-5", "key:-5",
                "key:-5", "state", "key:-2", "key:-5", "state", "key:-5", "key:-5", "wait:4000", "state",
                "wait:90000");
        assertEquals(Arrays.asList("state " + GameState.FIELD_MENU, "state " + States.STATE_TRAINING_PICK,
                "state " + GameState.STATE_COUNTDOWN, "state rounds won 1"), states);
    }
}
