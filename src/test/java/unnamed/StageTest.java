package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * A stage from the main menu, won round after round with the fire key: each won round shows its
 * result and the success page and starts the next, the fourth win completes the stage, and a
 * stage won with no retry unlocks fighter 4 in the picks, which the next start still offers.
 */
public class StageTest {
    /**
     * Child JVM: with steps it plays them and presses fire in the stage until it is complete, then
     * prints the result pages it saw; without steps it prints what the picks offer once loaded.
     */
    public static void main(final String[] steps) throws Exception {
        if (steps.length == 0) {
            StartDriver.startGame("file");
            StartDriver.awaitLoaded();
            System.out.println("offered " + offered());
            System.exit(0);
        }
        StartDriver.playUntil(steps, GameState.STATE_COUNTDOWN);
        System.out.println("offered " + offered());
        List<Integer> states = StartDriver.watchStates();
        StartDriver.fireUntil(States.STATE_COMPLETE, 700);
        List<Integer> pages = new ArrayList<Integer>();
        for (Integer state : new ArrayList<Integer>(states)) {
            if (state == States.STATE_STAGE_RESULT || state == States.STATE_SUCCESS
                    || state == States.STATE_FAILURE || state == States.STATE_COMPLETE) {
                pages.add(state);
            }
        }
        System.out.println("pages " + pages);
        System.out.println("offered " + offered());
        System.exit(0);
    }

    /** The fighters the picks offer. */
    static List<Integer> offered() {
        List<Integer> fighters = new ArrayList<Integer>();
        for (int fighter = 0; fighter < 5; fighter++) {
            if (DrawUtil.isAvailable(fighter)) {
                fighters.add(fighter);
            }
        }
        return fighters;
    }

    @Test
    public void aStageWonRoundAfterRoundCompletesAndUnlocksAFighterForLaterStarts() throws Exception {
        File home = StartDriver.newHome();
        StartDriver.answerPrompts(home);
        List<String> seen = new ArrayList<String>();
        for (String line : StartDriver.output(home, StageTest.class.getName(), "key:-5", "key:-6", "key:-5",
                "key:-5", "key:-5", "key:-5", "key:-5")) {
            if (line.startsWith("offered ") || line.startsWith("pages ")) {
                seen.add(line);
            }
        }
        int result = States.STATE_STAGE_RESULT;
        int success = States.STATE_SUCCESS;
        assertEquals("offered [0, 1]", seen.get(0));
        assertEquals("pages " + Arrays.asList(result, success, result, success, result, success, result,
                States.STATE_COMPLETE), seen.get(1));
        assertEquals("offered [0, 1, 4]", seen.get(2));
        List<String> next = new ArrayList<String>();
        for (String line : StartDriver.output(home, StageTest.class.getName())) {
            if (line.startsWith("offered ")) {
                next.add(line);
            }
        }
        assertEquals(Arrays.asList("offered [0, 1, 4]"), next);
    }
}
