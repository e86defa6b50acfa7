package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alvazo.project.GameMIDlet;

/**
 * Pause and resume as the phone does them, in a JVM of its own (main): after the load,
 * GameMIDlet.pauseApp stops the game clock for a second, startApp lets it run on from there.
 */
public class PauseTest {
    public static void main(String[] args) throws Exception {
        StartDriver.startGame("memory");
        StartDriver.awaitLoaded();
        Thread.sleep(500);
        GameMIDlet.getInstance().pauseApp();
        int start = DrawUtil.currentTime();
        Thread.sleep(1000);
        System.out.println("paused " + (DrawUtil.currentTime() - start));
        GameMIDlet.getInstance().startApp();
        Thread.sleep(1000);
        System.out.println("resumed " + (DrawUtil.currentTime() - start) + " " + StartDriver.canvasField("paused"));
        System.exit(0);
    }

    @Test
    public void theGameClockStandsWhilePausedAndRunsOnAfterTheResume() throws Exception {
        String paused = null;
        String[] resumed = null;
        for (String line : StartDriver.output(null, PauseTest.class.getName())) {
            if (line.startsWith("paused ")) {
                paused = line;
            } else if (line.startsWith("resumed ")) {
                resumed = line.split(" ");
            }
        }
        assertEquals("paused 0", paused);
        int ran = Integer.parseInt(resumed[1]);
        assertTrue("ran " + ran, ran > 500 && ran < 1800);
        assertEquals("false", resumed[2]);
    }
}
