package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The training fight from the main menu runs its rounds: the first round ends, the hold after it
 * ends and round 2 starts, and once a side has won more than half the rounds the match is handed
 * to training's result state. No KO is dealt yet, so both rounds end on time-out (about 150 s).
 */
public class RoundsTest {
    /** Child JVM: StartDriver plays the steps while this watches the rounds. */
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
        int seen = 0;
        while (seen < 3) {
            Thread.sleep(100);
            if (GameCanvas.getInstance() == null || DrawUtil.currentState() < GameState.STATE_COUNTDOWN
                    && DrawUtil.currentState() != States.STATE_TRAINING_RESULT) {
                continue;
            }
            int won = DrawUtil.entryZone(0) + DrawUtil.entryZone(1);
            if (seen == 0 && won == 1 && DrawUtil.currentTrack() == 0) {
                System.out.println("state round 1 won");
                seen++;
            } else if (seen == 1 && DrawUtil.currentTrack() == 1 && won == 1) {
                System.out.println("state round 2 in " + DrawUtil.currentState());
                seen++;
            } else if (seen == 2 && DrawUtil.currentState() == States.STATE_TRAINING_RESULT) {
                System.out.println("state result, rounds won "
                        + Math.max(DrawUtil.entryZone(0), DrawUtil.entryZone(1)));
                seen++;
            }
        }
        System.exit(0);
    }

    @Test
    public void theTrainingFightGoesFromItsFirstRoundThroughRoundTwoToTheResult() throws Exception {
        File home = StartDriver.newHome();
        StartDriver.states(home, "key:-5", "wait:500", "key:-5", "wait:1000");
        List<String> states = new ArrayList<String>();
        for (String line : StartDriver.output(home, RoundsTest.class.getName(), "key:-5", "key:-5",
                "key:-5", "key:-5", "key:-2", "key:-5", "key:-5", "key:-5", "wait:4000", "state",
                "wait:180000")) {
            if (line.startsWith("state ")) {
                states.add(line);
            }
        }
        assertEquals(Arrays.asList("state " + GameState.STATE_COUNTDOWN, "state round 1 won",
                "state round 2 in " + GameState.STATE_COUNTDOWN, "state result, rounds won 2"), states);
    }
}
