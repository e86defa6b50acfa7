package unnamed;

/**
 * The effect a fighter runs in state 9 is the step sequence that TurnController drives for it.
 */
public class FighterEffects {

    /**
     * Ends the fighter's running sequence when its stance clears the stance effects. A fighter
     * whose sequence is not running is left alone, so TurnController's start and end calls stay
     * paired; the effect id names the sequence the fighter was given.
     */
    public static void release(int fighter, int effect) {
        // opponentIdle(1 - fighter) holds exactly when the fighter's own side is inactive.
        if (!TurnController.opponentIdle(1 - fighter)) {
            TurnController.endTurn(fighter);
        }
    }
}
