package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

/**
 * The computer opponent: in the options fight, with no key pressed, side 0 walks and steps as its
 * tree picks, only side 0 is the computer's, and its moves hurt the player.
 */
public class OpponentTest {
    static int[] ints(String name) throws Exception {
        Field field = DrawUtil.class.getDeclaredField(name);
        field.setAccessible(true);
        return (int[]) field.get(null);
    }

    /** Child JVM: StartDriver plays the steps while this watches both sides. */
    public static void main(final String[] steps) throws Exception {
        StartDriver.playUntil(steps, States.MODE_OPTIONS_DETAIL);
        TreeSet<Integer> types = new TreeSet<Integer>();
        TreeSet<Integer> places = new TreeSet<Integer>();
        boolean hurt = false;
        // Up to 40 s of game time, read between frames: the tree picks walks, steps and guard
        // (types 1 to 4) and the computer's moves hurt the player (its combo's first move counts
        // as one hit).
        int end = DrawUtil.currentTime() + 40000;
        while (DrawUtil.currentTime() < end && (types.size() < 2 || places.size() < 2 || !hurt)) {
            Thread.sleep(100);
            synchronized (StartDriver.frame()) {
                int type = ints("actionType")[0];
                if (type >= 1 && type <= 4) {
                    types.add(type);
                }
                places.add(ints("posX")[0]);
                hurt |= ints("scores")[1] < 100;
            }
        }
        System.out.println("state computer " + DrawUtil.computerControlled[0] + ", player " + DrawUtil.computerControlled[1]);
        System.out.println("state tree steps " + (types.size() >= 2) + ", moved " + (places.size() > 1)
                + ", player hurt " + hurt);
        System.exit(0);
    }

    @Test
    public void withNoKeyPressedTheOpponentWalksAndStepsAsItsTreeDecides() throws Exception {
        File home = StartDriver.newHome();
        StartDriver.answerPrompts(home);
        List<String> states = StartDriver.statesOf(StartDriver.output(home, OpponentTest.class.getName(), "key:-5",
                "key:-6", "key:-5", "key:-2", "key:-5", "key:-2", "key:-2", "key:-5", "key:-5", "key:-5"));
        assertEquals(java.util.Arrays.asList("state computer true, player false", "state tree steps true, moved true, player hurt true"), states);
    }
}
