package unnamed;

/**
 * Shows a screen over the current one and redraws it all.
 */
public class ScreenManager {
    public static void show(int screen) {
        DrawUtil.changeState(screen);
    }
}
