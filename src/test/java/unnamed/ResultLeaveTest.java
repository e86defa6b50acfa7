package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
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

    /** GameHud's field of that name. */
    static Object hud(String name) throws Exception {
        Field field = GameHud.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Child JVM: plays the steps, wins a round, then chooses Leave on the success page. Meanwhile
     * it prints which HUD slots hold an effect once the HUD has drawn the player's first won round.
     */
    public static void main(final String[] steps) throws Exception {
        StartDriver.playUntil(steps, GameState.STATE_COUNTDOWN);
        new Thread(new Runnable() {
            public void run() {
                try {
                    StartDriver.awaitFrame(200000, new StartDriver.Check() {
                        public boolean holds() throws Exception {
                            int[] slots = (int[]) hud("slotSprites");
                            if (((Integer) hud("maxCount1")).intValue() > 0) {
                                System.out.println("slots " + (slots[0] != 0) + " " + (slots[1] != 0));
                                return true;
                            }
                            return false;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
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
            if (line.startsWith("left ") || line.startsWith("slots ")) {
                seen.add(line);
            }
        }
        // The player's won round starts the effect of the player's slot (1), not the computer's (0).
        assertEquals(Arrays.asList("slots false true",
                "left [1, 2, 28, " + GameState.FIELD_MENU + "], match false, figures kept true"), seen);
    }
}
