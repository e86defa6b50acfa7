package unnamed;

/**
 * Bounds of the span between the two arms in updateRotation: the radius stays within half of
 * each.
 */
public class Limits {
    public static final int minSpan = 20;
    public static final int maxSpan = 200;
}
