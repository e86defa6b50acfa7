package unnamed;

/**
 * Keeps the screen alive while a stage script waits: each tick asks for a redraw, a full one in
 * mode 1.
 */
public class Scheduler {
    private static int mode;
    private static int ticks;

    public static void setMode(int newMode) {
        mode = newMode;
    }

    public static void tick() {
        ticks++;
        DrawUtil.requestRedraw(mode == 1);
    }
}
