package unnamed;

/**
 * The registered UI listeners: an entity that is discarded stops receiving confirm and back
 * actions.
 */
public class Registry {
    public static void remove(int id) {
        DrawUtil.removeListener(id);
    }
}
