package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/**
 * A bet from the main menu, won round after round with the fire key: each won round rolls the
 * next opponent's stats (beginRound), and their power goes to the computer's side 0, while the
 * player's side 1 keeps its own strength of one. The next round's fight is a new match.
 */
public class BetRoundStatsTest {
    /**
     * Child JVM: in the bet fight it presses fire until a won round has started the next and
     * rolled a power above one, which it reads with the sides' strengths between two frames.
     */
    public static void main(final String[] steps) throws Exception {
        StartDriver.playUntil(steps, GameState.STATE_COUNTDOWN);
        fireUntilRolled();
        synchronized (StartDriver.frame()) {
            int[] scale = (int[]) BetTest.get("strengthScale");
            System.out.println("stats power " + BetTest.get("power") + ", computer " + scale[0] + ", player " + scale[1]);
        }
        // The next round's fight starts as a new match: full health, no round won.
        StartDriver.awaitState(GameState.STATE_COUNTDOWN);
        synchronized (StartDriver.frame()) {
            int[] health = (int[]) BetTest.get("scores");
            System.out.println("next " + health[0] + " " + health[1] + ", won " + DrawUtil.roundsWon(0) + " "
                    + DrawUtil.roundsWon(1));
        }
        System.exit(0);
    }

    /** In a bet fight, presses fire until a won round has started the next and rolled a power above one. */
    static void fireUntilRolled() throws Exception {
        StartDriver.Check rolled = new StartDriver.Check() {
            public boolean holds() throws Exception {
                return ((Integer) BetTest.get("betRound")).intValue() >= 1
                        && ((Integer) BetTest.get("power")).intValue() > 1;
            }
        };
        for (int i = 0; i < 320 && !StartDriver.awaitFrame(0, rolled); i++) {
            StartDriver.press(-5, 100, 150);
        }
    }

    @Test
    public void aWonBetRoundGivesTheRolledPowerToTheComputer() throws Exception {
        File home = StartDriver.newHome();
        StartDriver.answerPrompts(home);
        String line = null;
        String next = null;
        for (String out : StartDriver.output(home, BetRoundStatsTest.class.getName(), "key:-5", "key:-6", "key:-5",
                "key:-5", "key:-2", "key:-2", "key:-5", "key:-5", "key:-5")) {
            if (out.startsWith("stats ")) {
                line = out;
            }
            if (out.startsWith("next ")) {
                next = out;
            }
        }
        String power = line.substring(12, line.indexOf(','));
        assertEquals("stats power " + power + ", computer " + power + ", player 1", line);
        assertEquals("next 100 100, won 0 0", next);
    }
}
