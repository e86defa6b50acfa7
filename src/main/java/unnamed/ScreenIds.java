package unnamed;

/**
 * The three states that the menu key handling pushes or compares by name: the title at the
 * bottom of the menu stack, the main menu above it, and the exit prompt shown on back at the
 * title.
 */
public class ScreenIds {
    public static final int TITLE = States.STATE_TITLE;
    public static final int MAIN_MENU = States.MAIN_MENU;
    /** Slot 6: exit the application, or pop. */
    public static final int EXIT_PROMPT = States.STATE_EXIT;
}
