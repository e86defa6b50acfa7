package unnamed;

/**
 * The two values that startRound passes to setIndicator: ACTIVE when the round's slot mode gives
 * an automatic delay (autoDelay other than -1), INACTIVE otherwise.
 */
public class Indicators {
    public static final int INACTIVE = 0;
    public static final int ACTIVE = 1;
}
