package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A stage fought with the second fighter: its first won round credits that fighter (not fighter
 * 0) with the round's points and the level-up reward, and the success page lists its figures.
 */
public class StageCreditTest {
    /**
     * Child JVM: plays the steps, presses fire until the success page is up and its rows are
     * filled, then prints the rows and the level bar's texts, and both fighters' figures.
     */
    public static void main(final String[] steps) throws Exception {
        StartDriver.playUntil(steps, GameState.STATE_COUNTDOWN);
        StartDriver.fireUntil(States.STATE_SUCCESS, 400);
        // showPanel fills the rows (texts 390..392) and the paint the bar's ends (396, 397).
        for (int i = 0; i < 600 && (DrawUtil.getText(392).length() == 0
                || DrawUtil.getText(397).length() == 0); i++) {
            Thread.sleep(50);
        }
        Field items = DrawUtil.class.getDeclaredField("modeItems");
        items.setAccessible(true);
        int panel = ((int[]) items.get(null))[50];
        StringBuffer rows = new StringBuffer("rows");
        for (int i = 0; i < 3; i++) {
            rows.append(" | ").append(DrawUtil.getText(DrawUtil.getTextId(SliderPanel.getRowLabel(panel, i))));
            rows.append(" = ").append(DrawUtil.getText(DrawUtil.getTextId(SliderPanel.getValueLabel(panel, i))));
        }
        System.out.println(rows);
        System.out.println("bar | " + DrawUtil.getText(143) + " | " + DrawUtil.getText(396) + " | "
                + DrawUtil.getText(397) + " | " + DrawUtil.getText(100));
        System.out.println("fighter " + BetTest.get("levelId") + " " + DrawUtil.getPoints(1) + " "
                + DrawUtil.pendingBonus(1) + " " + BetTest.get("stageLevelUp") + ", fighter 0 "
                + DrawUtil.getPoints(0) + " " + DrawUtil.pendingBonus(0));
        System.exit(0);
    }

    @Test
    public void aWonStageRoundCreditsThePickedFighterAndTheSuccessPageShowsIt() throws Exception {
        File home = StartDriver.newHome();
        StartDriver.answerPrompts(home);
        List<String> seen = new ArrayList<String>();
        for (String line : StartDriver.output(home, StageCreditTest.class.getName(), "key:-5", "key:-6",
                "key:-5", "key:-5", "key:-5", "key:-4", "key:-5", "key:-5")) {
            if (line.startsWith("rows ") || line.startsWith("bar ") || line.startsWith("fighter ")) {
                seen.add(line);
            }
        }
        assertEquals(seen.toString(), 3, seen.size());
        String[] fighter = seen.get(2).split("[ ,]+");
        int points = Integer.parseInt(fighter[2]);
        int pending = Integer.parseInt(fighter[3]);
        assertEquals(seen.get(2), "fighter 1", fighter[0] + " " + fighter[1]);
        assertTrue(seen.get(2), points > 0 && pending > 0 && fighter[4].equals("true"));
        assertTrue(seen.get(2), seen.get(2).endsWith(", fighter 0 0 0"));
        assertTrue(seen.get(0), seen.get(0).endsWith("| Points = " + points + " | Stat points = " + pending));
        assertTrue(seen.get(0), seen.get(0).indexOf("Text ") < 0 && seen.get(0).indexOf('{') < 0);
        assertTrue(seen.get(1), seen.get(1).indexOf("Text ") < 0 && seen.get(1).indexOf('{') < 0);
    }
}
