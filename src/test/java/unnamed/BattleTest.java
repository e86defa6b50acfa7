package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * A battle from the main menu, won by the fire key: the result page shows the rounds won and the
 * reward, the fighter picked gets the battle's points win or lose, and a first win raises its
 * level, so the result and success pages lead to the info page, then the after-battle page, whose
 * leaving closes the battle back to the play menu.
 */
public class BattleTest {
    /**
     * Child JVM: plays the steps, presses fire until two rounds are won and prints the result
     * page's text (slot 68's text panel), then until the battle has closed, then prints the pages
     * it saw, the picked fighter's points and level, and the state stack.
     */
    public static void main(final String[] steps) throws Exception {
        StartDriver.playUntil(steps, GameState.STATE_COUNTDOWN);
        List<Integer> states = StartDriver.watchStates();
        // Fire wins the rounds; once two are won no press is left to leave the result page unread.
        while (Math.max(DrawUtil.roundsWon(0), DrawUtil.roundsWon(1)) < 2) {
            StartDriver.fireUntil(States.STATE_BATTLE_RESULT, 1);
        }
        while (DrawUtil.currentState() != States.STATE_BATTLE_RESULT) {
            Thread.sleep(50);
        }
        Thread.sleep(500);
        int panel = DrawUtil.readInt(((int[]) BetTest.get("modeItems"))[68], 29);
        System.out.println("result page " + DrawUtil.getText(DrawUtil.getTextId(panel)));
        StartDriver.fireUntil(GameState.FIELD_MENU, 200);
        List<Integer> pages = new ArrayList<Integer>();
        for (Integer state : new ArrayList<Integer>(states)) {
            if (state != GameState.STATE_COUNTDOWN && state != States.MODE_BATTLE) {
                pages.add(state);
            }
        }
        int target = ((Integer) BetTest.get("battleTarget")).intValue();
        // A battle the computer won ends on the failure page, which leads back to the pick, and
        // fire fights again: the pages are those after the last pick.
        System.out.println("pages " + pages.subList(pages.lastIndexOf(States.STATE_PICK) + 1, pages.size()));
        System.out.println("points " + DrawUtil.getPoints(target) + " level " + DrawUtil.levelOf(target)
                + ", stack " + BetTest.get("queue"));
        System.exit(0);
    }

    @Test
    public void aWonBattleShowsItsRoundsAndRewardCreditsThePickedFighterAndClosesThroughItsPages() throws Exception {
        File home = StartDriver.newHome();
        StartDriver.answerPrompts(home);
        List<String> seen = new ArrayList<String>();
        for (String line : StartDriver.output(home, BattleTest.class.getName(), "key:-5", "key:-6", "key:-5",
                "key:-5", "key:-2", "key:-2", "key:-2", "key:-5", "key:-5", "key:-5")) {
            if (line.startsWith("result page ") || line.startsWith("pages ") || line.startsWith("points ")) {
                seen.add(line);
            }
        }
        // Two rounds won, and the reward of a level 0 fighter: (15 - 0 - 1) * 3500 + 10000.
        String page = seen.get(0);
        assertTrue(page, page.matches("result page .*\\b2\\b.*") && page.contains("59000") && page.indexOf('{') < 0);
        assertEquals("pages " + Arrays.asList(States.STATE_BATTLE_RESULT, States.STATE_SUCCESS, States.STATE_INFO,
                States.STATE_AFTER_BATTLE, GameState.FIELD_MENU), seen.get(1));
        String[] words = seen.get(2).split(" ");
        assertTrue(seen.get(2), Integer.parseInt(words[1]) > 0 && Integer.parseInt(words[3].replace(",", "")) > 0);
        assertTrue(seen.get(2), seen.get(2).endsWith(", stack [1, 2, 28, 21]"));
    }
}
