/*
 * Hands out reusable Enumeration wrappers from a fixed ring of fifteen, so that obtaining one
 * calls the DrawUtil owner's advance and exhausting the wrapped enumeration calls its end.
 */
package unnamed;

import java.util.Enumeration;

/**
 * Enumeration wrapper that calls owner.advance when handed out and owner.end exactly once when
 * the wrapped enumeration is exhausted.
 */
public class PooledEnumeration implements Enumeration {
    /**
     * Next pool slot to hand out; it wraps after the last slot, so a wrapper stays bound to its
     * enumeration only until fifteen later obtain calls come back round to it.
     */
    private static int nextIndex;
    private static PooledEnumeration[] pool = {
            new PooledEnumeration(),
            new PooledEnumeration(),
            new PooledEnumeration(),
            new PooledEnumeration(),
            new PooledEnumeration(),
            new PooledEnumeration(),
            new PooledEnumeration(),
            new PooledEnumeration(),
            new PooledEnumeration(),
            new PooledEnumeration(),
            new PooledEnumeration(),
            new PooledEnumeration(),
            new PooledEnumeration(),
            new PooledEnumeration(),
            new PooledEnumeration(),
    };

    public Enumeration wrapped;
    public boolean active;
    public DrawUtil owner;

    /**
     * Private, so every instance comes from the pool array.
     */
    private PooledEnumeration(){}

    public boolean hasMoreElements() {
        if (!wrapped.hasMoreElements()) {
            // release the owner once, when the wrapped enumeration runs out
            if (active) {
                // Clearing active before calling end means later hasMoreElements calls after
                // exhaustion return false without ending the owner again.
                active=false;
                owner.end();
            }
            return false;
        }
        return true;
    }
    public Object nextElement() {
        return wrapped.nextElement();
    }
    public static Enumeration obtain(DrawUtil drawUtil, Enumeration enumeration) {
        PooledEnumeration pooledEnumeration = pool[nextIndex];
        // For example, slot 14 is followed by slot 0.
        nextIndex = (nextIndex + 1) % pool.length;
        pooledEnumeration.wrapped = enumeration;
        pooledEnumeration.owner = drawUtil;
        pooledEnumeration.owner.advance();
        pooledEnumeration.active = true;
        return pooledEnumeration;
    }
}
