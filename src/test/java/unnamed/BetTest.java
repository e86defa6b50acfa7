package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * A bet from the main menu: the play menu's bet link, both picks, the first round's fight loads
 * against another fighter than the bet target, each won round adds one stake (multiplier 1) and
 * the next round's opponent is taken already, another one again.
 */
public class BetTest {
    /** Child JVM: plays the steps; once the fight is on top it prints the stack and the bet. */
    public static void main(final String[] steps) throws Exception {
        StartDriver.playUntil(steps, GameState.STATE_COUNTDOWN);
        synchronized (StartDriver.frame()) {
            System.out.println("bet " + get("queue") + " " + get("betTarget") + " " + get("betSlot") + " "
                    + ((int[]) get("betOpponents"))[1] + " " + get("betMultiplier"));
        }
        System.exit(0);
    }

    /**
     * Child JVM: in the bet fight it presses fire until a won round has rolled the next round's
     * power above one, leaves that round from the in-fight menu, starts a stage from the play menu
     * and prints the stack and the computer's strength once its fight is on.
     */
    public static class RolledRoundLeft {
        public static void main(final String[] steps) throws Exception {
            StartDriver.playUntil(steps, GameState.STATE_COUNTDOWN);
            BetRoundStatsTest.fireUntilRolled();
            StartDriver.awaitState(GameState.STATE_COUNTDOWN);
            synchronized (StartDriver.frame()) {
                System.out.println("rolled " + ((int[]) get("strengthScale"))[0] + " " + get("power"));
            }
            // The in-fight menu opens on its first row; up goes round to Leave, its last.
            StartDriver.press(-6, 150, 350);
            StartDriver.awaitState(States.STATE_MENU);
            StartDriver.press(-1, 150, 350);
            StartDriver.press(-5, 150, 350);
            // The play menu keeps Bet's row: up twice goes to Stage, which the picks start.
            for (int code : new int[] {-1, -1, -5, -5, -5}) {
                StartDriver.press(code, 150, 350);
            }
            StartDriver.awaitState(GameState.STATE_COUNTDOWN);
            synchronized (StartDriver.frame()) {
                System.out.println("stage " + get("queue") + " " + ((int[]) get("strengthScale"))[0]);
            }
            System.exit(0);
        }
    }

    @Test
    public void aStageAfterARolledBetRoundFightsAtTheStartUpStrength() throws Exception {
        File home = StartDriver.newHome();
        StartDriver.answerPrompts(home);
        List<String> seen = new ArrayList<String>();
        for (String out : StartDriver.output(home, RolledRoundLeft.class.getName(), "key:-5", "key:-6", "key:-5",
                "key:-5", "key:-2", "key:-2", "key:-5", "key:-5", "key:-5")) {
            if (out.startsWith("rolled ") || out.startsWith("stage ")) {
                seen.add(out);
            }
        }
        String power = seen.get(0).substring(seen.get(0).lastIndexOf(' ') + 1);
        assertEquals(Arrays.asList("rolled " + power + " " + power, "stage [1, 2, 28, 21, " + States.MODE_STAGE
                + ", " + GameState.STATE_COUNTDOWN + "] 1"), seen);
    }

    static Object get(String name) throws Exception {
        Field field = DrawUtil.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    public void aBetFromThePlayMenuFightsAnotherFighterAndHasItsNextOpponentAndStake() throws Exception {
        File home = StartDriver.newHome();
        StartDriver.answerPrompts(home);
        String line = null;
        for (String out : StartDriver.output(home, BetTest.class.getName(), "key:-5", "key:-6", "key:-5", "key:-5",
                "key:-2", "key:-2", "key:-5", "key:-5", "key:-5")) {
            if (out.startsWith("bet ")) {
                line = out;
            }
        }
        String[] bet = line.substring(line.indexOf(']') + 2).split(" ");
        assertEquals("bet [1, 2, 28, 21, " + States.MODE_BET + ", " + GameState.STATE_COUNTDOWN + "]",
                line.substring(0, line.indexOf(']') + 1));
        int target = Integer.parseInt(bet[0]), opponent = Integer.parseInt(bet[1]), next = Integer.parseInt(bet[2]);
        assertTrue(line, opponent != target && next != target && next != opponent && next >= 0 && next < 5);
        assertEquals(line, "1", bet[3]);
    }
}
