package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * FightTest's way into the options fight, then the player's fire key (move 1, whose attack frame
 * lands a hit four times in five) pressed ten times: the opponent (side 0) loses health and the
 * HUD's side 0 meter, 67 pixels at full health, shrinks with it.
 */
public class MovesTest {
    /**
     * Runs StartDriver's steps while it watches side 0's health and the width of its HUD meter,
     * then prints the lowest of each: the practice opponent gets its health back a second after
     * the last hit.
     */
    public static class Probe {
        static int health = 100;
        static int meter = 67;

        public static void main(String[] args) throws Exception {
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    System.out.println("health " + health + " meter " + meter);
                }
            });
            Thread watch = new Thread() {
                public void run() {
                    while (true) {
                        try {
                            Thread.sleep(20);
                            int[] scores = (int[]) field(DrawUtil.class, "scores");
                            if (scores != null) {
                                health = Math.min(health, scores[0]);
                                int bar = ((Integer) field(GameHud.class, "barMeter0")).intValue();
                                meter = Math.min(meter, DrawUtil.readShort(bar, 10));
                            }
                        } catch (Exception e) {
                            // the fight is not loaded yet
                        }
                    }
                }
            };
            watch.setDaemon(true);
            watch.start();
            StartDriver.main(args);
        }

        static Object field(Class<?> owner, String name) throws Exception {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        }
    }

    @Test
    public void fireInTheFightHitsTheOpponentAndItsMeterShrinks() throws Exception {
        File home = StartDriver.newHome();
        StartDriver.states(home, "key:-5", "wait:500", "key:-5", "wait:1000");
        List<String> steps = new ArrayList<String>();
        for (String step : new String[] {"key:-5", "key:-5", "key:-5", "key:-2", "key:-5", "key:-5", "key:-5",
                "key:-5", "wait:3000"}) {
            steps.add(step);
        }
        for (int i = 0; i != 10; i++) {
            steps.add("key:-5");
        }
        steps.add("wait:500");
        String probe = null;
        for (String line : StartDriver.output(home, Probe.class.getName(), steps.toArray(new String[0]))) {
            if (line.startsWith("health ")) {
                probe = line;
            }
        }
        String[] words = probe.split(" ");
        int health = Integer.parseInt(words[1]);
        assertTrue("no hit landed: " + probe, health < 100);
        assertEquals(probe, (health * 67 + 99) / 100, Integer.parseInt(words[3]));
    }
}
