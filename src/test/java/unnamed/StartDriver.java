package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Test helper run in a JVM of its own: starts the MIDlet in MicroEmulator's Headless host, waits
 * until the loading screen has gone, then plays its arguments as steps and prints what it sees,
 * one line each. "key:CODE" presses and releases a phone key once the game takes keys, "wait:MS"
 * lets the game run that long and "state" prints the state on top of the stack once the game takes keys (so a fight
 * that a key started has loaded). The first line is "loaded" once the loader finished.
 * The tests start such JVMs through output, each start with the record stores of its home folder.
 * Nothing here waits a fixed time for the game: the game runs each frame under the canvas's lock
 * (GameCanvas.processPending is synchronized), so what is read holding it (frame) stands as a
 * whole frame left it, and the waits are for states read so.
 */
public class StartDriver {
    /**
     * Plays main's steps on a thread of its own, for a child JVM that watches the game meanwhile
     * and exits once it has seen what it waits for, or when its watching thread throws.
     */
    static void playInBackground(final String[] steps) {
        Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable e) {
                e.printStackTrace();
                System.exit(1);
            }
        });
        new Thread(new Runnable() {
            public void run() {
                try {
                    play(steps);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /** Plays main's steps in the background and waits until the state is on top and takes keys. */
    static void playUntil(String[] steps, int state) throws Exception {
        playInBackground(steps);
        awaitState(state);
    }

    /** The lock each frame of the game runs under: held, the game's fields stand as a frame left them. */
    static Object frame() throws InterruptedException {
        while (GameCanvas.getInstance() == null) {
            Thread.sleep(20);
        }
        return GameCanvas.getInstance();
    }

    /**
     * Whether the game takes keys: GameCanvas drops them while a load runs and in the paused frame
     * after it, and a loaded fight's state is pushed with its first frame.
     */
    static boolean takesKeys() throws Exception {
        return canvasField("loading") == Boolean.FALSE && canvasField("paused") == Boolean.FALSE
                && ((Integer) canvasField("pendingAction")).intValue() == -1;
    }

    /** What a wait waits for, read between two frames. */
    interface Check {
        boolean holds() throws Exception;
    }

    /** Waits, up to ms, until a frame has ended with check holding; false when it did not come. */
    static boolean awaitFrame(long ms, Check check) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            synchronized (frame()) {
                if (check.holds()) {
                    return true;
                }
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /**
     * Waits, up to two minutes, until a frame has ended with the state on top (any, for -1) and
     * the game taking keys; false when it did not come.
     */
    static boolean awaitState(final int state) throws Exception {
        return awaitFrame(120000, new Check() {
            public boolean holds() throws Exception {
                return (state == -1 || DrawUtil.currentState() == state) && takesKeys();
            }
        });
    }

    /** Waits, up to two minutes, until the frames have handed every key queued to the screens. */
    static void awaitKeysHandled() throws Exception {
        long end = System.currentTimeMillis() + 120000;
        Field pending = KeyEventQueue.class.getDeclaredField("pending");
        Field events = KeyEventQueue.class.getDeclaredField("events");
        pending.setAccessible(true);
        events.setAccessible(true);
        while (System.currentTimeMillis() < end) {
            synchronized (frame()) {
                if (((List<?>) pending.get(null)).isEmpty() && ((List<?>) events.get(null)).isEmpty()) {
                    return;
                }
            }
            Thread.sleep(10);
        }
    }

    /**
     * Once the game takes keys, presses the key for hold ms and lets it go, then leaves gap ms
     * before the next; each half goes on once the game has handed it to the screens.
     */
    static void press(int code, long hold, long gap) throws Exception {
        awaitState(-1);
        note();
        GameCanvas.getInstance().keyPressed(code);
        awaitKeysHandled();
        Thread.sleep(hold);
        GameCanvas.getInstance().keyReleased(code);
        awaitKeysHandled();
        Thread.sleep(gap);
    }

    public static void main(String[] args) throws Exception {
        play(args);
        System.out.flush();
        System.exit(0);
    }

    /** Starts the game with the record stores of the home folder and plays the steps. */
    static void play(String[] args) throws Exception {
        startGame("file");
        if (!awaitLoaded()) {
            System.out.println("timeout");
            System.exit(1);
        }
        System.out.println("loaded");
        for (int i = 0; i < args.length; i++) {
            String step = args[i];
            if (step.startsWith("key:")) {
                press(Integer.parseInt(step.substring(4)), 150, 350);
            } else if (step.startsWith("wait:")) {
                Thread.sleep(Long.parseLong(step.substring(5)));
            } else if (step.equals("state")) {
                awaitState(-1);
                synchronized (frame()) {
                    System.out.println("state " + DrawUtil.currentState());
                }
            }
        }
    }

    /** Starts the MIDlet in the Headless host on a daemon thread, with record stores kept by rms. */
    static void startGame(final String rms) {
        Thread host = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", rms,
                        "com.alvazo.project.GameMIDlet"});
            }
        });
        host.setDaemon(true);
        host.start();
    }

    /** Waits up to three minutes (a loaded machine) for the loading screen to go; false when it did not. */
    static boolean awaitLoaded() throws Exception {
        long end = System.currentTimeMillis() + 180000;
        while (GameCanvas.getInstance() == null || canvasField("loadingImage") != null
                || canvasField("loading") == Boolean.TRUE) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    static Object canvasField(String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(GameCanvas.getInstance());
    }

    /** A new, empty home folder: the record stores of the starts given it. */
    static File newHome() {
        File home = new File(System.getProperty("java.io.tmpdir"), "game-home-" + System.nanoTime());
        if (!home.mkdirs()) {
            throw new IllegalStateException("cannot make " + home);
        }
        return home;
    }

    /**
     * Runs main in a JVM of its own with the steps as arguments and returns every line it printed;
     * home, when given, is that JVM's home folder.
     */
    static List<String> output(File home, String main, String... steps) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Dmicroedition.locale=en-US"));
        if (home != null) {
            command.add("-Duser.home=" + home.getAbsolutePath());
        }
        command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), main));
        command.addAll(Arrays.asList(steps));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        List<String> lines = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            lines.add(line);
        }
        process.waitFor();
        return lines;
    }

    /** A first start in home: fire picks the one language and answers the sound prompt, which saves. */
    static void answerPrompts(File home) throws Exception {
        states(home, "key:-5", "key:-5");
    }

    /** The "state" lines of a start of this driver in home. */
    static List<String> states(File home, String... steps) throws Exception {
        return statesOf(output(home, StartDriver.class.getName(), steps));
    }

    /** The "state" lines of a child JVM's output. */
    static List<String> statesOf(List<String> output) {
        List<String> states = new ArrayList<String>();
        for (String line : output) {
            if (line.startsWith("state ")) {
                states.add(line);
            }
        }
        return states;
    }

    /** The states watchStates records, null until it is called. */
    private static List<Integer> watched;

    /**
     * Records, from now on, each state that comes on top of the stack, in the order they come:
     * a state is read every 10 ms and by each press before its key, so one that waits for a key
     * is never missed.
     */
    static List<Integer> watchStates() {
        watched = Collections.synchronizedList(new ArrayList<Integer>());
        Thread watch = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        note();
                        Thread.sleep(10);
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        watch.setDaemon(true);
        watch.start();
        return watched;
    }

    /** Adds the state on top to watchStates' list when it is another, read and added between frames. */
    private static void note() throws InterruptedException {
        if (watched != null) {
            synchronized (frame()) {
                int state = DrawUtil.currentState();
                if (watched.isEmpty() || watched.get(watched.size() - 1).intValue() != state) {
                    watched.add(Integer.valueOf(state));
                }
            }
        }
    }

    /** Presses fire four times a second until the state is on top, at most presses times. */
    static void fireUntil(int state, int presses) throws Exception {
        for (int i = 0; i < presses && DrawUtil.currentState() != state; i++) {
            press(-5, 100, 150);
        }
        awaitState(state);
        note();
    }
}
