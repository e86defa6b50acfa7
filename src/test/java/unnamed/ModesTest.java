package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Stage, bet and battle from the main menu: session hub, the play menu's first, third or fourth
 * link, the mode opens its pick, whose card of each fighter draws that fighter's icon, both picks,
 * its fight loads over it. The three run side by side, each with a home of its own.
 */
public class ModesTest {
    /**
     * Child JVM: plays the steps; at the pick it prints how many fighter cards draw an icon, once
     * the fight is on top the state stack.
     */
    public static void main(final String[] steps) throws Exception {
        StartDriver.playUntil(steps, States.STATE_PICK);
        // Each fighter's card picture as the pick draws it (bottom centre 20, 30) on white: its
        // icon covers 17, 23, left of the mark a locked card gets at the icon's middle.
        Method card = DrawUtil.class.getDeclaredMethod("drawMenuEntry", Graphics.class, int.class,
                boolean.class, int.class, int.class, boolean.class);
        card.setAccessible(true);
        int drawn = 0;
        // Between two frames: the game draws with the same static fonts and clip stack.
        synchronized (StartDriver.frame()) {
            for (int fighter = 0; fighter < 5; fighter++) {
                Image image = Image.createImage(40, 40);
                card.invoke(null, image.getGraphics(), fighter, false, 20, 30, false);
                int[] middle = new int[1];
                image.getRGB(middle, 0, 1, 17, 23, 1, 1);
                drawn += (middle[0] & 0xffffff) != 0xffffff ? 1 : 0;
            }
        }
        System.out.println("icons drawn " + drawn);
        StartDriver.awaitState(GameState.STATE_COUNTDOWN);
        Field queue = DrawUtil.class.getDeclaredField("queue");
        queue.setAccessible(true);
        synchronized (StartDriver.frame()) {
            System.out.println("state stack " + queue.get(null));
        }
        System.exit(0);
    }

    static List<String> enter(String link) throws Exception {
        File home = StartDriver.newHome();
        StartDriver.answerPrompts(home);
        String steps = "key:-5 key:-6 key:-5 key:-5 " + link + "key:-5 state key:-5 key:-5";
        List<String> states = new ArrayList<String>();
        String icons = null;
        for (String line : StartDriver.output(home, ModesTest.class.getName(), steps.split(" "))) {
            if (line.startsWith("state ")) {
                states.add(line);
            } else if (line.startsWith("icons ")) {
                icons = line;
            }
        }
        states.add(icons);
        return states;
    }

    @Test
    public void stageBetAndBattleOpenTheirPickFromThePlayMenuAndTheirFightLoads() throws Exception {
        final String[] links = {"", "key:-2 key:-2 ", "key:-2 key:-2 key:-2 "};
        final Object[] seen = new Object[3];
        Thread[] starts = new Thread[3];
        for (int m = 0; m < 3; m++) {
            final int mode = m;
            starts[m] = new Thread(new Runnable() {
                public void run() {
                    try {
                        seen[mode] = enter(links[mode]);
                    } catch (Exception e) {
                        seen[mode] = e;
                    }
                }
            });
            starts[m].start();
        }
        int[] modes = {States.MODE_STAGE, States.MODE_BET, States.MODE_BATTLE};
        for (int m = 0; m < 3; m++) {
            starts[m].join();
            assertEquals(Arrays.asList("state " + States.STATE_PICK, "state stack [1, 2, 28, 21, " + modes[m]
                    + ", " + GameState.STATE_COUNTDOWN + "]", "icons drawn 5"), seen[m]);
        }
    }
}
