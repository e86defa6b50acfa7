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
 * one line each. "key:CODE" presses and releases a phone key, "wait:MS" sleeps and "state" prints
 * the state on top of the stack. The first line is "loaded" once the loader finished.
 * The tests start such JVMs through output, each start with the record stores of its home folder.
 */
public class StartDriver {
    /** Plays main's steps on a thread of its own, for a child JVM that watches the game meanwhile. */
    static void playInBackground(final String[] steps) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    main(steps);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /** Plays main's steps in the background and waits until the state is on top of the stack. */
    static void playUntil(String[] steps, int state) throws InterruptedException {
        playInBackground(steps);
        while (GameCanvas.getInstance() == null || DrawUtil.currentState() != state) {
            Thread.sleep(50);
        }
    }

    public static void main(String[] args) throws Exception {
        startGame("file");
        if (!awaitLoaded()) {
            System.out.println("timeout");
            System.exit(1);
        }
        System.out.println("loaded");
        Thread.sleep(500);
        for (int i = 0; i < args.length; i++) {
            String step = args[i];
            if (step.startsWith("key:")) {
                int code = Integer.parseInt(step.substring(4));
                GameCanvas.getInstance().keyPressed(code);
                Thread.sleep(150);
                GameCanvas.getInstance().keyReleased(code);
                Thread.sleep(350);
            } else if (step.startsWith("wait:")) {
                Thread.sleep(Long.parseLong(step.substring(5)));
            } else if (step.equals("state")) {
                System.out.println("state " + DrawUtil.currentState());
            }
        }
        System.out.flush();
        System.exit(0);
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

    /** Waits up to a minute for the loading screen to go; false when it did not. */
    static boolean awaitLoaded() throws Exception {
        long end = System.currentTimeMillis() + 60000;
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

    /** Records, from now on, each state that comes on top of the stack, in the order they come. */
    static List<Integer> watchStates() {
        final List<Integer> states = Collections.synchronizedList(new ArrayList<Integer>());
        Thread watch = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    int state = DrawUtil.currentState();
                    if (states.isEmpty() || states.get(states.size() - 1).intValue() != state) {
                        states.add(Integer.valueOf(state));
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        watch.setDaemon(true);
        watch.start();
        return states;
    }

    /** Presses fire four times a second until the state is on top, at most presses times. */
    static void fireUntil(int state, int presses) throws InterruptedException {
        for (int i = 0; i < presses && DrawUtil.currentState() != state; i++) {
            GameCanvas.getInstance().keyPressed(-5);
            Thread.sleep(100);
            GameCanvas.getInstance().keyReleased(-5);
            Thread.sleep(150);
        }
    }
}
