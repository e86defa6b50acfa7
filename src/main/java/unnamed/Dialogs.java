package unnamed;

/**
 * The dialogs shown during play, by the state each one pushes over the current screen.
 */
public class Dialogs {
    /** Asks to confirm leaving once the progress is saved. */
    public static final int confirm = GameState.RETURN_CONFIRM;
    /** Asks whether to quit. */
    public static final int quit = GameState.QUIT_CONFIRM;
    /** Offers to resume the paused game. */
    public static final int resume = GameState.STATE_RESUME;
}
