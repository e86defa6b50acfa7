package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The training fight from the main menu: round 1 ends, the hold ends and round 2 starts, where a
 * move ends in the idle pose again, and the match goes to training's result state, whose text page
 * has its keys filled. The player does not attack, so a round ends when the computer's hits
 * knock the player out or its 60 s run out (up to about 150 s in all).
 */
public class RoundsTest {
    /** Child JVM: StartDriver plays the steps while this watches the rounds. */
    public static void main(final String[] steps) throws Exception {
        StartDriver.playInBackground(steps);
        for (int seen = 0; seen < 3; Thread.sleep(100)) {
            int state = GameCanvas.getInstance() == null ? 0 : DrawUtil.currentState();
            if (state < GameState.STATE_COUNTDOWN && state != States.STATE_TRAINING_RESULT) {
                continue;
            }
            int won = DrawUtil.entryZone(0) + DrawUtil.entryZone(1);
            if (seen == 0 && won == 1 && DrawUtil.currentTrack() == 0) {
                System.out.println("state round 1 won");
                seen++;
            } else if (seen == 1 && DrawUtil.currentTrack() == 1 && won == 1) {
                Thread.sleep(6000);
                GameCanvas.getInstance().keyPressed(49);
                Thread.sleep(150);
                GameCanvas.getInstance().keyReleased(49);
                Thread.sleep(2000);
                System.out.println("state round 2 in " + state + ", idle " + DrawUtil.matchesValue(1, 0));
                seen++;
            } else if (seen == 2 && state == States.STATE_TRAINING_RESULT) {
                // The result's text page (text 128) is built in scratch text 377.
                Thread.sleep(500);
                String page = DrawUtil.getText(377);
                System.out.println("state result, won " + Math.max(DrawUtil.entryZone(0), DrawUtil.entryZone(1))
                        + ", page filled " + (page.startsWith("Level ") && page.indexOf('{') < 0));
                seen++;
            }
        }
        System.exit(0);
    }

    @Test
    public void theTrainingFightGoesFromRoundOneThroughRoundTwoToTheResult() throws Exception {
        File home = StartDriver.newHome();
        StartDriver.states(home, "key:-5", "wait:500", "key:-5", "wait:1000");
        List<String> states = StartDriver.statesOf(StartDriver.output(home, RoundsTest.class.getName(), "key:-5",
                "key:-6", "key:-5", "key:-5", "key:-2", "key:-5", "key:-5", "key:-5", "wait:4000", "state",
                "wait:180000"));
        assertEquals(Arrays.asList("state " + GameState.STATE_COUNTDOWN, "state round 1 won",
                "state round 2 in " + GameState.STATE_COUNTDOWN + ", idle true", "state result, won 2, page filled true"),
                states);
    }
}
