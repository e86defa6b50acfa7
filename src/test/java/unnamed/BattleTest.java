package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * A battle from the main menu, won by the fire key: the fighter picked gets the battle's points
 * win or lose, and a first win raises its level, so the result and success pages lead to the
 * info page, then the after-battle page, whose leaving closes the battle back to the play menu.
 */
public class BattleTest {
    /**
     * Child JVM: plays the steps, presses fire until the battle has closed, then prints the pages
     * it saw, the picked fighter's points and level, and the state stack.
     */
    public static void main(final String[] steps) throws Exception {
        StartDriver.playUntil(steps, GameState.STATE_COUNTDOWN);
        List<Integer> states = StartDriver.watchStates();
        StartDriver.fireUntil(GameState.FIELD_MENU, 200);
        List<Integer> pages = new ArrayList<Integer>();
        for (Integer state : new ArrayList<Integer>(states)) {
            if (state != GameState.STATE_COUNTDOWN && state != States.MODE_BATTLE) {
                pages.add(state);
            }
        }
        int target = ((Integer) BetTest.get("battleTarget")).intValue();
        System.out.println("pages " + pages);
        System.out.println("points " + DrawUtil.getPoints(target) + " level " + DrawUtil.levelOf(target)
                + ", stack " + BetTest.get("queue"));
        System.exit(0);
    }

    @Test
    public void aWonBattleCreditsThePickedFighterAndClosesThroughItsPages() throws Exception {
        File home = StartDriver.newHome();
        StartDriver.answerPrompts(home);
        List<String> seen = new ArrayList<String>();
        for (String line : StartDriver.output(home, BattleTest.class.getName(), "key:-5", "key:-5", "key:-5",
                "key:-5", "key:-2", "key:-2", "key:-2", "key:-5", "key:-5", "key:-5")) {
            if (line.startsWith("pages ") || line.startsWith("points ")) {
                seen.add(line);
            }
        }
        assertEquals("pages " + Arrays.asList(States.STATE_BATTLE_RESULT, States.STATE_SUCCESS, States.STATE_INFO,
                States.STATE_AFTER_BATTLE, GameState.FIELD_MENU), seen.get(0));
        String[] words = seen.get(1).split(" ");
        assertTrue(seen.get(1), Integer.parseInt(words[1]) > 0 && Integer.parseInt(words[3].replace(",", "")) > 0);
        assertTrue(seen.get(1), seen.get(1).endsWith(", stack [1, 2, 28, 21]"));
    }
}
