package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * A won battle levels the picked fighter up and leaves it stat points; picking it again opens the
 * stat-point screen, where right spends a point on the focused stat and fire confirms: the fighter
 * fights on with the raised stat and fewer pending points, after the info page.
 */
public class StatPointsTest {
    /**
     * Child JVM: wins the battle by fire, picks the same fighter again, spends three points on the
     * first stat, confirms and goes on to the next fight; prints the pages from the pick on and the
     * fighter's stats and pending points before and after.
     */
    public static void main(final String[] steps) throws Exception {
        StartDriver.playUntil(steps, GameState.STATE_COUNTDOWN);
        StartDriver.fireUntil(GameState.FIELD_MENU, 200);
        int target = ((Integer) BetTest.get("battleTarget")).intValue();
        System.out.println("before " + stats(target));
        List<Integer> states = StartDriver.watchStates();
        StartDriver.fireUntil(States.STATE_HELP, 6);
        for (int i = 0; i < 3; i++) {
            GameCanvas.getInstance().keyPressed(-4);
            Thread.sleep(100);
            GameCanvas.getInstance().keyReleased(-4);
            Thread.sleep(150);
        }
        StartDriver.fireUntil(GameState.STATE_COUNTDOWN, 6);
        List<Integer> pages = new ArrayList<Integer>();
        for (Integer state : new ArrayList<Integer>(states).subList(1, states.size())) {
            if (state != States.MODE_BATTLE) {
                pages.add(state);
            }
        }
        System.out.println("pages " + pages);
        System.out.println("after " + stats(target));
        System.exit(0);
    }

    /** The three stats that rollStats reads for the fighter, and its pending points. */
    static String stats(int fighter) throws Exception {
        return ((int[]) BetTest.get("basePower"))[fighter] + " " + ((int[]) BetTest.get("baseSpeed"))[fighter] + " "
                + ((int[]) BetTest.get("baseGuard"))[fighter] + ", pending " + DrawUtil.pendingBonus(fighter);
    }

    @Test
    public void confirmedStatPointsRaiseTheFightersStatsForItsNextFight() throws Exception {
        File home = StartDriver.newHome();
        StartDriver.answerPrompts(home);
        List<String> seen = new ArrayList<String>();
        for (String line : StartDriver.output(home, StatPointsTest.class.getName(), "key:-5", "key:-6", "key:-5",
                "key:-5", "key:-2", "key:-2", "key:-2", "key:-5", "key:-5", "key:-5")) {
            if (line.startsWith("before ") || line.startsWith("pages ") || line.startsWith("after ")) {
                seen.add(line);
            }
        }
        assertEquals(3, seen.size());
        int pending = Integer.parseInt(seen.get(0).substring(seen.get(0).indexOf("pending ") + 8));
        assertEquals("before 1 1 1, pending " + pending, seen.get(0));
        assertEquals("pages " + Arrays.asList(States.STATE_PICK, States.STATE_HELP, States.STATE_INFO,
                GameState.STATE_COUNTDOWN), seen.get(1));
        assertEquals("after 4 1 1, pending " + (pending - 3), seen.get(2));
    }
}
