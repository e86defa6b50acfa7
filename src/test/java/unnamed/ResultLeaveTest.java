package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Leave, the last row of the success page after a won stage round, leaves the page, the fight
 * and the stage for the play menu, with no match running and the fighter's figures as credited.
 */
public class ResultLeaveTest {
    /** The picked fighter's points and stat points. */
    static String figures() throws Exception {
        int fighter = ((Integer) BetTest.get("levelId")).intValue();
        return DrawUtil.getPoints(fighter) + " " + DrawUtil.pendingBonus(fighter);
    }

    /** Child JVM: plays the steps, wins a round, then chooses Leave on the success page. */
    public static void main(final String[] steps) throws Exception {
        StartDriver.playUntil(steps, GameState.STATE_COUNTDOWN);
        StartDriver.fireUntil(States.STATE_SUCCESS, 400);
        String credited;
        synchronized (StartDriver.frame()) {
            credited = figures();
        }
        // Next is chosen first; down goes on to Leave.
        StartDriver.press(-2, 150, 350);
        StartDriver.press(-5, 150, 350);
        StartDriver.awaitState(-1);
        synchronized (StartDriver.frame()) {
            System.out.println("left " + BetTest.get("queue") + ", match " + BetTest.get("adFlag")
                    + ", figures kept " + credited.equals(figures()));
        }
        System.exit(0);
    }

    @Test
    public void leaveOnTheSuccessPageGoesBackToThePlayMenu() throws Exception {
        File home = StartDriver.newHome();
        StartDriver.answerPrompts(home);
        List<String> seen = new ArrayList<String>();
        for (String line : StartDriver.output(home, ResultLeaveTest.class.getName(), "key:-5", "key:-6",
                "key:-5", "key:-5", "key:-5", "key:-4", "key:-5", "key:-5")) {
            if (line.startsWith("left ")) {
                seen.add(line);
            }
        }
        assertEquals(Arrays.asList("left [1, 2, 28, " + GameState.FIELD_MENU + "], match false, figures kept true"), seen);
    }
}
