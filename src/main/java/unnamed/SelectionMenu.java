package unnamed;

/**
 * The two-step pick panel opened by DrawUtil.openSelection.
 */
public class SelectionMenu {
    public static void show() {
        DrawUtil.pushState(States.STATE_PICK);
    }
}
