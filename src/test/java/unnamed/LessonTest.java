package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The lessons from the session hub's help link, as FightTest reaches the first: each runs its
 * script in the fight. The second lesson's first step asks for three hits with move 2 (fire,
 * then fire again while move 1 runs); once they land, the script loads the next step, shows its
 * picture and takes it down again. Its step 6, planted, counts three hits of the move 4 that the 3
 * key leads a move 1 on to, and moves on as its first step does. The first lesson starts at its
 * step 1, which asks for up and down (keys 2 and 8): once side 1 has done both, the script moves on
 * to step 2. The first lesson's last step counts three hits while side 1 is active; its end shows
 * the lesson's result, and leaving it asks for the next lesson, where leaving goes back to the
 * lesson menu.
 */
public class LessonTest {
    /** Child JVM: "step", "keys" or "end", then StartDriver's steps into the lesson's fight. */
    public static void main(String[] args) throws Exception {
        String[] steps = Arrays.copyOfRange(args, 1, args.length);
        StartDriver.playUntil(steps, States.MODE_OPTIONS_DETAIL);
        System.out.println("lesson " + field("bfMode") + " step " + field("currentStage"));
        if (args[0].equals("step")) {
            System.out.println("text " + DrawUtil.getText(398));
            for (int i = 0; i < 100 && inStep(1) && combo(1, -5); i++) {}
            System.out.println("state " + await(States.STAGE_INTRO));
            System.out.println("state " + await(States.MODE_OPTIONS_DETAIL));
        } else if (args[0].equals("six")) {
            // Step 6 asks for fire then 3 (keys 13, 11): move 1, then the move the 3 key leads it on to.
            Field step = DrawUtil.class.getDeclaredField("currentStage");
            step.setAccessible(true);
            step.set(null, Integer.valueOf(6));
            for (int i = 0; i < 100 && inStep(6) && combo(6, 51); i++) {}
            System.out.println("state " + await(States.STAGE_INTRO));
            System.out.println("state " + await(States.MODE_OPTIONS_DETAIL));
        } else if (args[0].equals("keys")) {
            for (int i = 0; i < 40 && inStep(1) && keyWhen(1, i % 2 == 0 ? -1 : -2); i++) {}
            System.out.println("state " + await(States.STAGE_INTRO));
            System.out.println("state " + await(States.MODE_OPTIONS_DETAIL));
        } else {
            // The first lesson's last step counts hits while side 1 is active (its key * starts
            // that); the test plants the step and keeps side 1 active.
            Field step = DrawUtil.class.getDeclaredField("currentStage");
            step.setAccessible(true);
            step.set(null, Integer.valueOf(7));
            for (int i = 0; i < 100 && inStep(7) && fireWhen(7, new StartDriver.Check() {
                public boolean holds() throws Exception {
                    ((boolean[]) field("active"))[1] = true;
                    return side1(0, 0);
                }
            }); i++) {}
            System.out.println("state " + await(States.FIRST_RESULT));
            StartDriver.fireUntil(States.STATE_DETAIL_SECOND, 20);
            System.out.println("state " + DrawUtil.currentState());
            // Its second row leaves the lesson.
            StartDriver.press(-2, 150, 350);
            StartDriver.fireUntil(States.STATE_OPTION_ENTRY, 20);
            System.out.println("state " + DrawUtil.currentState());
        }
        System.out.println("lesson " + field("bfMode") + " step " + field("currentStage"));
        System.exit(0);
    }

    /**
     * Side 1's combo of fire and key (fire again: move 2, as step 1 asks), by states rather than by
     * pace. Fire once side 1 stands (action type 0) and side 0 is neither stunned nor down (hit kind
     * 0: three hits stun it, the next knocks it down for 3.5 s, and no move lands on it down); press
     * key while the move 1 this started (action type 6, action state 1) runs, once its hit has
     * landed (side 0 reels: action type 7), as side 0 steps out of a move 2 it is free to see coming.
     * Fire after move 1 has ended would start another move 1. False when side 1 did not stand, or
     * its move 1 ran on, for a minute.
     */
    static boolean combo(final int step, final int key) throws Exception {
        if (!fireWhen(step, new StartDriver.Check() {
            public boolean holds() throws Exception {
                return side1(0, 0) && ((int[]) field("kinds"))[0] == 0;
            }
        })) {
            return false;
        }
        boolean ended = StartDriver.awaitFrame(60000, new StartDriver.Check() {
            public boolean holds() throws Exception {
                return !inStep(step) || !side1(6, 1) || ((int[]) field("actionType"))[0] == 7 && tap(key);
            }
        });
        StartDriver.awaitKeysHandled();
        return ended;
    }

    /**
     * Waits, up to a minute, for a frame to end with the step's fight on top and when holding, then
     * taps fire, or for the script to have left the step; then lets the frames hand the keys on.
     * False when neither came.
     */
    static boolean fireWhen(final int step, final StartDriver.Check when) throws Exception {
        boolean came = StartDriver.awaitFrame(60000, new StartDriver.Check() {
            public boolean holds() throws Exception {
                return !inStep(step) || when.holds() && tap();
            }
        });
        StartDriver.awaitKeysHandled();
        return came;
    }

    /**
     * Taps the key once side 1 stands (action type 0) in the step, then waits for side 1 to leave
     * standing (the key's move, or a hit taken) or the script to leave the step. False when
     * either wait took a minute.
     */
    static boolean keyWhen(final int step, final int code) throws Exception {
        boolean came = StartDriver.awaitFrame(60000, new StartDriver.Check() {
            public boolean holds() throws Exception {
                if (!inStep(step) || !side1(0, 0)) {
                    return !inStep(step);
                }
                return tap(code);
            }
        });
        StartDriver.awaitKeysHandled();
        return came && StartDriver.awaitFrame(60000, new StartDriver.Check() {
            public boolean holds() throws Exception {
                return !inStep(step) || !side1(0, 0);
            }
        });
    }

    /**
     * Queues fire pressed and let go, which the next frame hands on together, so that no half of
     * it is left for a page the hit brings up; true.
     */
    static boolean tap() {
        return tap(-5);
    }

    static boolean tap(int key) {
        GameCanvas.getInstance().keyPressed(key);
        GameCanvas.getInstance().keyReleased(key);
        return true;
    }

    /** Whether the lesson's fight is on top at the step, read between two frames. */
    static boolean inStep(int step) throws Exception {
        return DrawUtil.currentState() == States.MODE_OPTIONS_DETAIL
                && ((Integer) field("currentStage")).intValue() == step;
    }

    /** Whether side 1's action type and action state are these, read between two frames. */
    static boolean side1(int type, int state) throws Exception {
        return ((int[]) field("actionType"))[1] == type && ((int[]) field("actionState"))[1] == state;
    }

    /** Waits up to a minute for the state to come on top; returns the state on top then. */
    static int await(int state) throws InterruptedException {
        for (int i = 0; i < 1200 && DrawUtil.currentState() != state; i++) {
            Thread.sleep(50);
        }
        return DrawUtil.currentState();
    }

    static Object field(String name) throws Exception {
        Field field = DrawUtil.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** The lines the child JVM printed for the lesson after the given link of the help page. */
    static List<String> play(String mode, int link) throws Exception {
        File home = StartDriver.newHome();
        StartDriver.answerPrompts(home);
        List<String> steps = new ArrayList<String>(Arrays.asList(mode, "key:-5", "key:-6", "key:-5", "key:-2",
                "key:-5"));
        for (int i = 0; i < link; i++) {
            steps.add("key:-2");
        }
        steps.addAll(Arrays.asList("key:-5", "key:-5", "key:-5"));
        List<String> lines = new ArrayList<String>();
        for (String line : StartDriver.output(home, LessonTest.class.getName(), steps.toArray(new String[0]))) {
            if (line.startsWith("lesson ") || line.startsWith("state ") || line.startsWith("text ")) {
                lines.add(line);
            }
        }
        return lines;
    }

    @Test
    public void theSecondLessonsFirstStepCompletesOnItsHitsAndTheScriptMovesOn() throws Exception {
        assertEquals(Arrays.asList("lesson 1 step 1", "text 3 hits: Fire, then Fire.", "state " + States.STAGE_INTRO,
                "state " + States.MODE_OPTIONS_DETAIL, "lesson 1 step 2"), play("step", 1));
    }

    @Test
    public void theSecondLessonsStepSixCompletesOnFireThenThreeAndTheScriptMovesOn() throws Exception {
        assertEquals(Arrays.asList("lesson 1 step 1", "state " + States.STAGE_INTRO,
                "state " + States.MODE_OPTIONS_DETAIL, "lesson 1 step 7"), play("six", 1));
    }

    @Test
    public void theFirstLessonsStep1CompletesOnUpAndDownAndTheScriptMovesOn() throws Exception {
        assertEquals(Arrays.asList("lesson 0 step 1", "state " + States.STAGE_INTRO,
                "state " + States.MODE_OPTIONS_DETAIL, "lesson 0 step 2"), play("keys", 0));
    }

    @Test
    public void theFirstLessonsEndShowsItsResultAndLeavesToTheLessonMenu() throws Exception {
        assertEquals(Arrays.asList("lesson 0 step 1", "state " + States.FIRST_RESULT,
                "state " + States.STATE_DETAIL_SECOND, "state " + States.STATE_OPTION_ENTRY, "lesson 0 step 8"),
                play("end", 0));
    }
}
