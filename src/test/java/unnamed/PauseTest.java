package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

import org.junit.Test;

import com.alvazo.project.GameMIDlet;

/**
 * Pause and resume as the phone does them, in a JVM of its own (main): after the load,
 * GameMIDlet.pauseApp stops the game clock for a second, startApp lets it run on from there.
 */
public class PauseTest {
    public static void main(String[] args) throws Exception {
        Thread host = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                        "com.alvazo.project.GameMIDlet"});
            }
        });
        host.setDaemon(true);
        host.start();
        while (GameCanvas.getInstance() == null || canvasField("loadingImage") != null
                || canvasField("loading") == Boolean.TRUE) {
            Thread.sleep(50);
        }
        Thread.sleep(500);
        GameMIDlet.getInstance().pauseApp();
        int start = DrawUtil.currentTime();
        Thread.sleep(1000);
        System.out.println("paused " + (DrawUtil.currentTime() - start));
        GameMIDlet.getInstance().startApp();
        Thread.sleep(1000);
        System.out.println("resumed " + (DrawUtil.currentTime() - start) + " " + canvasField("paused"));
        System.exit(0);
    }

    private static Object canvasField(String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(GameCanvas.getInstance());
    }

    @Test
    public void theGameClockStandsWhilePausedAndRunsOnAfterTheResume() throws Exception {
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Dmicroedition.locale=en-US", "-cp", System.getProperty("java.class.path"), PauseTest.class.getName())
                .redirectErrorStream(true).start();
        String paused = null;
        String[] resumed = null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            if (line.startsWith("paused ")) {
                paused = line;
            } else if (line.startsWith("resumed ")) {
                resumed = line.split(" ");
            }
        }
        process.waitFor();
        assertEquals("paused 0", paused);
        int ran = Integer.parseInt(resumed[1]);
        assertTrue("ran " + ran, ran > 500 && ran <= 1000);
        assertEquals("false", resumed[2]);
    }
}
