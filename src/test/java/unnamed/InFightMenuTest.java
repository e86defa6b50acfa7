package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The menu over the fight (state 37), in the training fight from the main menu: while it is up
 * the match stands still, its rows switch sound and vibration and open the move details page,
 * back resumes the fight, which goes on, and its last row leaves the fight for the play menu with
 * no match running.
 */
public class InFightMenuTest {
    /** The keys from the main menu to the training fight, after the prompts are answered. */
    static final String[] TRAINING = {"key:-5", "key:-6", "key:-5", "key:-5", "key:-2", "key:-5", "key:-5", "key:-5"};

    static Object field(String name) throws Exception {
        Field field = DrawUtil.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static String match() throws Exception {
        int[] scores = (int[]) field("scores");
        return scores[0] + " " + scores[1] + " " + DrawUtil.currentTime() + " " + DrawUtil.elapsedMillis();
    }

    static void key(int code) throws InterruptedException {
        GameCanvas.getInstance().keyPressed(code);
        Thread.sleep(100);
        GameCanvas.getInstance().keyReleased(code);
        Thread.sleep(100);
    }

    /** Presses the keys, then waits until the flag reads other than it did. */
    static void switchFlag(String flag, int... codes) throws Exception {
        Object was = field(flag);
        for (int code : codes) {
            key(code);
        }
        while (field(flag).equals(was)) {
            Thread.sleep(50);
        }
    }

    /** Child JVM: StartDriver plays the steps up to the training fight, this uses its menu. */
    public static void main(final String[] steps) throws Exception {
        StartDriver.playUntil(steps, GameState.STATE_COUNTDOWN);
        while (DrawUtil.elapsedMillis() < 1000) {
            Thread.sleep(50);
        }
        key(-6);
        while (DrawUtil.currentState() != States.STATE_MENU) {
            Thread.sleep(50);
        }
        // Row 2 switches the sound, row 3 the vibration; each switch is a frame with the menu up.
        switchFlag("soundOn", -2, -2, -5);
        String held = match();
        switchFlag("vibrateOn", -2, -5);
        switchFlag("soundOn", -1, -5);
        switchFlag("vibrateOn", -2, -5);
        System.out.println("state held " + held.equals(match()));
        // Row 1 opens the move details, the page of text 50 that drawSummary fills (in text 377).
        key(-1);
        key(-1);
        key(-5);
        while (DrawUtil.currentState() != GameState.DETAIL_BASIC) {
            Thread.sleep(50);
        }
        String page = DrawUtil.getText(377);
        System.out.println("state details " + (page.indexOf("Jab (Keys: Fire)") >= 0 && page.indexOf('{') < 0));
        key(-7);
        while (DrawUtil.currentState() != States.STATE_MENU) {
            Thread.sleep(50);
        }
        // Back resumes: the fight is on top again and its round clock runs on.
        int round = DrawUtil.elapsedMillis();
        key(-7);
        while (DrawUtil.currentState() != GameState.STATE_COUNTDOWN || DrawUtil.elapsedMillis() <= round) {
            Thread.sleep(50);
        }
        System.out.println("state resumed " + DrawUtil.currentState());
        // The last row leaves the fight: the menu keeps its row (1, the details), and up twice
        // goes round to it.
        key(-6);
        while (DrawUtil.currentState() != States.STATE_MENU) {
            Thread.sleep(50);
        }
        key(-1);
        key(-1);
        key(-5);
        while (DrawUtil.currentState() == States.STATE_MENU) {
            Thread.sleep(50);
        }
        System.out.println("state left " + field("queue") + ", match " + field("adFlag"));
        System.exit(0);
    }

    /**
     * Child JVM: in the training fight, opens the menu and resumes, leaves through the menu's last
     * row and starts the training fight again, then prints the HUD item's child count.
     */
    public static class SecondFight {
        public static void main(final String[] steps) throws Exception {
            StartDriver.playUntil(steps, GameState.STATE_COUNTDOWN);
            for (int code : new int[] {-6, -7, -6, -1, -5, -5, -5, -5}) {
                StartDriver.press(code, 150, 350);
            }
            StartDriver.awaitState(GameState.STATE_COUNTDOWN);
            synchronized (StartDriver.frame()) {
                System.out.println("state hud " + DrawUtil.getChildCount(((Integer) ResultLeaveTest.hud("hudItem")).intValue()));
            }
            System.exit(0);
        }
    }

    /**
     * Child JVM: in the training fight, while round 1's banner runs (gameMode 0), opens the menu,
     * its move list, goes back and resumes, then prints whether the round starts (gameMode 2).
     */
    public static class BannerCut {
        public static void main(final String[] steps) throws Exception {
            StartDriver.playUntil(steps, GameState.STATE_COUNTDOWN);
            StartDriver.press(-6, 150, 0);
            StartDriver.awaitState(States.STATE_MENU);
            synchronized (StartDriver.frame()) {
                System.out.println("state banner running " + field("gameMode"));
            }
            for (int code : new int[] {-2, -5, -7, -1, -5}) {
                StartDriver.press(code, 150, 350);
            }
            System.out.println("state round started " + StartDriver.awaitFrame(60000, new StartDriver.Check() {
                public boolean holds() throws Exception {
                    return DrawUtil.currentState() == GameState.STATE_COUNTDOWN && ((Integer) field("gameMode")).intValue() == 2;
                }
            }));
            System.exit(0);
        }
    }

    @Test
    public void aRoundWhoseBannerTheMoveListCutStartsOnResume() throws Exception {
        File home = StartDriver.newHome();
        StartDriver.answerPrompts(home);
        assertEquals(Arrays.asList("state banner running 0", "state round started true"), StartDriver.statesOf(StartDriver.output(home,
                BannerCut.class.getName(), TRAINING)));
    }

    @Test
    public void aSecondFightReusesTheHudLoadedForTheFirst() throws Exception {
        File home = StartDriver.newHome();
        StartDriver.answerPrompts(home);
        assertEquals(Arrays.asList("state hud 2"), StartDriver.statesOf(StartDriver.output(home,
                SecondFight.class.getName(), TRAINING)));
    }

    @Test
    public void theMenuHoldsTheFightResumesItAndLeavesIt() throws Exception {
        File home = StartDriver.newHome();
        StartDriver.answerPrompts(home);
        List<String> states = StartDriver.statesOf(StartDriver.output(home, InFightMenuTest.class.getName(), TRAINING));
        assertEquals(Arrays.asList("state held true", "state details true", "state resumed " + GameState.STATE_COUNTDOWN,
                "state left [1, 2, 28, " + GameState.FIELD_MENU + "], match false"), states);
    }
}
