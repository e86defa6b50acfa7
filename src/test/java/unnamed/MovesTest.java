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
 * HUD's side 0 meter, 67 pixels at full health, shrinks with it. Each attack shows its first
 * frame for that frame's share of the animation (400 ms over 3 frames): the frame timer starts
 * with the animation, so the first frame is not skipped.
 */
public class MovesTest {
    /**
     * Runs StartDriver's steps while it watches side 0's health and the width of its HUD meter,
     * then prints the lowest of each: the practice opponent gets its health back a second after
     * the last hit. It reads between two frames, so the fields it compares are of one frame.
     */
    public static class Probe {
        static int health = 100;
        static int meter = 67;
        /** Game time from an attack's start (state 6) to its first frame change, the shortest seen. */
        static int firstFrame = 1000;

        public static void main(String[] args) throws Exception {
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    System.out.println("health " + health + " meter " + meter + " first " + firstFrame);
                }
            });
            Thread watch = new Thread() {
                public void run() {
                    while (true) {
                        try {
                            Thread.sleep(5);
                            synchronized (StartDriver.frame()) {
                                probe();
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

        /** Takes the lowest health and meter and the first frame's time from the last frame's fields. */
        static void probe() throws Exception {
            int[] scores = (int[]) field(DrawUtil.class, "scores");
            if (scores != null) {
                health = Math.min(health, scores[0]);
                int bar = ((Integer) field(GameHud.class, "meter0Bar")).intValue();
                meter = Math.min(meter, DrawUtil.readShort(bar, 10));
                int[] type = (int[]) field(DrawUtil.class, "actionType");
                // The frame shown, in display order: a mirrored animation starts at its last index.
                int shown = DrawUtil.mirrorIndex(((int[]) field(DrawUtil.class, "animSet"))[1],
                        ((int[]) field(DrawUtil.class, "animIndex"))[1], ((boolean[]) field(DrawUtil.class, "requestedMirrored"))[1]);
                int changed = ((int[]) field(DrawUtil.class, "frameStartTimes"))[1];
                int started = ((int[]) field(DrawUtil.class, "actionStartTimes"))[1];
                if (type[1] == 6 && shown != 0 && changed >= started) {
                    firstFrame = Math.min(firstFrame, changed - started);
                }
            }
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
        StartDriver.answerPrompts(home);
        List<String> steps = new ArrayList<String>();
        for (String step : new String[] {"key:-5", "key:-6", "key:-5", "key:-2", "key:-5", "key:-2", "key:-2",
                "key:-5", "key:-5", "key:-5"}) {
            steps.add(step);
        }
        for (int i = 0; i != 10; i++) {
            steps.add("key:-5");
        }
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
        assertTrue("an attack's first frame was cut short: " + probe, Integer.parseInt(words[5]) >= 120);
    }
}
