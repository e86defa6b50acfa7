package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alvazo.project.GameMIDlet;

/**
 * Pause and resume as the phone does them, in a JVM of its own (main): after the load,
 * GameMIDlet.pauseApp stops the game clock for a second, startApp lets it run on from where it
 * stood (its next frame resumes the game), so the paused second does not count.
 */
public class PauseTest {
    public static void main(String[] args) throws Exception {
        StartDriver.startGame("memory");
        StartDriver.awaitLoaded();
        StartDriver.awaitState(-1);
        GameMIDlet.getInstance().pauseApp();
        final int start = DrawUtil.currentTime();
        Thread.sleep(1000);
        System.out.println("paused " + (DrawUtil.currentTime() - start));
        long resume = System.currentTimeMillis();
        GameMIDlet.getInstance().startApp();
        StartDriver.awaitState(-1);
        final int ran;
        long since;
        synchronized (StartDriver.frame()) {
            ran = DrawUtil.currentTime() - start;
            since = System.currentTimeMillis() - resume;
        }
        // From where it stood: no more game time since the pause than wall time since startApp.
        boolean runsOn = StartDriver.awaitFrame(60000, new StartDriver.Check() {
            public boolean holds() {
                return DrawUtil.currentTime() > start + ran;
            }
        });
        System.out.println("resumed " + (ran <= since) + " " + runsOn + " " + StartDriver.canvasField("paused"));
        System.exit(0);
    }

    @Test
    public void theGameClockStandsWhilePausedAndRunsOnAfterTheResume() throws Exception {
        String paused = null;
        String resumed = null;
        for (String line : StartDriver.output(null, PauseTest.class.getName())) {
            if (line.startsWith("paused ")) {
                paused = line;
            } else if (line.startsWith("resumed ")) {
                resumed = line;
            }
        }
        assertEquals("paused 0", paused);
        assertEquals("resumed true true false", resumed);
    }
}
