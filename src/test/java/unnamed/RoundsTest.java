package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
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
    /**
     * Child JVM: StartDriver plays the steps while this watches the rounds between two frames,
     * each step for up to 200 s.
     */
    public static void main(final String[] steps) throws Exception {
        StartDriver.playUntil(steps, GameState.STATE_COUNTDOWN);
        if (StartDriver.awaitFrame(200000, new StartDriver.Check() {
            public boolean holds() {
                return DrawUtil.roundsWon(0) + DrawUtil.roundsWon(1) == 1 && DrawUtil.currentRound() == 0;
            }
        })) {
            System.out.println("state round 1 won");
        }
        final Field mode = DrawUtil.class.getDeclaredField("gameMode");
        final Field started = DrawUtil.class.getDeclaredField("actionStartTimes");
        mode.setAccessible(true);
        started.setAccessible(true);
        final StartDriver.Check roundTwo = new StartDriver.Check() {
            public boolean holds() throws Exception {
                return DrawUtil.roundsWon(0) + DrawUtil.roundsWon(1) == 1 && DrawUtil.currentRound() == 1
                        && mode.getInt(null) == 2;
            }
        };
        // Round 2 once its banner has ended (mode 2): the player's key 1 starts a move (side 1
        // leaves the idle pose with an action started after the key, actionStartTimes) and, still
        // in round 2, side 1 stands in the idle pose again.
        if (StartDriver.awaitFrame(200000, roundTwo)) {
            int state = DrawUtil.currentState();
            // A key pressed while the computer's hit holds the player starts nothing: it is
            // pressed again, while round 2 runs, until a move has started after it.
            boolean moved = false;
            for (int i = 0; i < 20 && !moved && StartDriver.awaitFrame(0, roundTwo); i++) {
                final int pressed = DrawUtil.currentTime();
                StartDriver.press(49, 150, 0);
                moved = StartDriver.awaitFrame(3000, new StartDriver.Check() {
                    public boolean holds() throws Exception {
                        return ((int[]) started.get(null))[1] >= pressed && !DrawUtil.matchesValue(1, 0);
                    }
                });
            }
            boolean idle = StartDriver.awaitFrame(10000, new StartDriver.Check() {
                public boolean holds() throws Exception {
                    return DrawUtil.matchesValue(1, 0) && roundTwo.holds();
                }
            });
            System.out.println("state round 2 in " + state + ", idle " + (moved && idle));
        }
        // The result's text page (text 128) is built in scratch text 377.
        if (StartDriver.awaitFrame(200000, new StartDriver.Check() {
            public boolean holds() {
                return DrawUtil.currentState() == States.STATE_TRAINING_RESULT;
            }
        })) {
            synchronized (StartDriver.frame()) {
                String page = DrawUtil.getText(377);
                System.out.println("state result, won " + Math.max(DrawUtil.roundsWon(0), DrawUtil.roundsWon(1))
                        + ", page filled " + (page.startsWith("Level ") && page.indexOf('{') < 0));
            }
        }
        System.exit(0);
    }

    @Test
    public void theTrainingFightGoesFromRoundOneThroughRoundTwoToTheResult() throws Exception {
        File home = StartDriver.newHome();
        StartDriver.answerPrompts(home);
        List<String> states = StartDriver.statesOf(StartDriver.output(home, RoundsTest.class.getName(), "key:-5",
                "key:-6", "key:-5", "key:-5", "key:-2", "key:-5", "key:-5", "key:-5", "state"));
        assertEquals(Arrays.asList("state " + GameState.STATE_COUNTDOWN, "state round 1 won",
                "state round 2 in " + GameState.STATE_COUNTDOWN + ", idle true", "state result, won 2, page filled true"),
                states);
    }
}
