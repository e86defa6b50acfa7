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
 * then fire again in the combo); once they land, the script loads the next step, shows its
 * picture and takes it down again. The first lesson's last step counts three hits while side 1
 * is active; its end shows the lesson's result, and leaving it asks for the next lesson, whose
 * default starts the second lesson's script.
 */
public class LessonTest {
    /** Child JVM: "step" or "end", then StartDriver's steps into the lesson's fight. */
    public static void main(String[] args) throws Exception {
        String[] steps = Arrays.copyOfRange(args, 1, args.length);
        StartDriver.playUntil(steps, States.MODE_OPTIONS_DETAIL);
        System.out.println("lesson " + field("bfMode") + " step " + field("currentStage"));
        if (args[0].equals("step")) {
            for (int i = 0; i < 300 && ((Integer) field("currentStage")).intValue() == 1; i++) {
                hit();
            }
            System.out.println("state " + await(States.STAGE_INTRO));
            System.out.println("state " + await(States.MODE_OPTIONS_DETAIL));
        } else {
            // Steps 0 to 2 of the first lesson wait for fighter events the shipped moves do not
            // report; its last step counts hits while side 1 is active, which the test keeps it.
            Field step = DrawUtil.class.getDeclaredField("currentStage");
            step.setAccessible(true);
            step.set(null, Integer.valueOf(7));
            for (int i = 0; i < 300 && ((Integer) field("currentStage")).intValue() == 7; i++) {
                ((boolean[]) field("active"))[1] = true;
                hit();
            }
            System.out.println("state " + await(States.FIRST_RESULT));
            StartDriver.fireUntil(States.STATE_DETAIL_SECOND, 20);
            System.out.println("state " + DrawUtil.currentState());
            StartDriver.fireUntil(States.MODE_OPTIONS_DETAIL, 20);
            System.out.println("state " + DrawUtil.currentState());
        }
        System.out.println("lesson " + field("bfMode") + " step " + field("currentStage"));
        System.exit(0);
    }

    /** Presses fire once, at the pace the fire combo's moves follow each other. */
    static void hit() throws InterruptedException {
        GameCanvas.getInstance().keyPressed(-5);
        Thread.sleep(100);
        GameCanvas.getInstance().keyReleased(-5);
        Thread.sleep(300);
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
            if (line.startsWith("lesson ") || line.startsWith("state ")) {
                lines.add(line);
            }
        }
        return lines;
    }

    @Test
    public void theSecondLessonsFirstStepCompletesOnItsHitsAndTheScriptMovesOn() throws Exception {
        assertEquals(Arrays.asList("lesson 1 step 1", "state " + States.STAGE_INTRO,
                "state " + States.MODE_OPTIONS_DETAIL, "lesson 1 step 2"), play("step", 1));
    }

    @Test
    public void theFirstLessonsEndShowsItsResultAndAsksForTheNextLesson() throws Exception {
        assertEquals(Arrays.asList("lesson 0 step 1", "state " + States.FIRST_RESULT,
                "state " + States.STATE_DETAIL_SECOND, "state " + States.MODE_OPTIONS_DETAIL, "lesson 1 step 1"),
                play("end", 0));
    }
}
