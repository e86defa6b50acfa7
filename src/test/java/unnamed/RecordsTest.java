package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * RECORDS from the title menu, as StartTest starts the game: the profile and the stats screens
 * open, paint without a fault and close back to the records list.
 */
public class RecordsTest {
    private static List<String> start(File home, String... steps) throws Exception {
        List<String> lines = new ArrayList<String>();
        boolean loaded = false;
        for (String line : StartDriver.output(home, StartDriver.class.getName(), steps)) {
            loaded |= line.equals("loaded");
            if (line.startsWith("state ") || loaded && line.contains("Exception")) {
                lines.add(line);
            }
        }
        return lines;
    }

    @Test
    public void profileAndStatsOpenAndClose() throws Exception {
        File home = StartDriver.newHome();
        StartDriver.answerPrompts(home);
        // Back to the title menu, down to RECORDS; its first row is the profile, its last the stats.
        List<String> seen = start(home, "key:-7", "key:-2", "key:-2", "key:-5", "state", "key:-5", "wait:1000",
                "state", "key:-7", "state", "key:-2", "key:-2", "key:-2", "key:-2", "key:-5", "wait:1000", "state",
                "key:-7", "state");
        assertEquals(Arrays.asList("state " + States.STATE_RECORDS, "state " + States.STATE_PROFILE,
                "state " + States.STATE_RECORDS, "state " + States.STATE_STATS, "state " + States.STATE_RECORDS),
                seen);
    }
}
