package unnamed;

/**
 * Sound indices (SoundManager) of the cues played by the award sequence.
 */
public class Cues {
    /** Played once when the focus animation starts. */
    public static final int focusCue = 0;
    /** Looped while the player's tier is shown. */
    public static final int playerCue = 1;
    /** Looped while the target's tier is shown. */
    public static final int targetCue = 2;
}
