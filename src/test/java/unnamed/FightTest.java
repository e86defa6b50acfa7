package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The fight from the main menu, as StartTest drives the game: play, the lobby's new session,
 * the session hub's link to the options fights, the third (free practice, with no lesson script),
 * both picks, then the fight load, after which the fight state (the HUD's untimed state) is on
 * top; a soft key opens the menu over the fight and back returns to the fight.
 */
public class FightTest {
    @Test
    public void theMainMenuLeadsThroughTheOptionsPickIntoALoadedFight() throws Exception {
        File home = StartDriver.newHome();
        // First run: the language and the sound prompt.
        StartDriver.answerPrompts(home);
        List<String> states = StartDriver.states(home, "key:-5", "key:-6", "key:-5", "state", "key:-2", "key:-5",
                "state", "key:-2", "key:-2", "key:-5", "state", "key:-5", "key:-5", "state", "key:-6", "state", "key:-7", "state");
        assertEquals(Arrays.asList("state " + GameState.SESSION_MENU, "state " + States.STATE_OPTION_ENTRY,
                "state " + States.STATE_PICK, "state " + States.MODE_OPTIONS_DETAIL, "state " + States.STATE_MENU,
                "state " + States.MODE_OPTIONS_DETAIL), states);
    }
}
