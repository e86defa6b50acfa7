package unnamed;

/**
 * Builds the gauge items of mode layout slots 33 and 66 (type 14): a header, the row it measures
 * as int 9, set by the owner, and byte 13, which handleMoveKey reads, 1 blocking key moves.
 */
public class ItemBuilder {

    /**
     * Writes byte 13 the way allocateSlot does for its item: 0 when movable is set, 1 otherwise.
     * Returns 0 when the heap has no room.
     */
    public static int build(boolean movable) {
        int item = DrawUtil.allocate(14, 14);
        if (item != 0) {
            byte locked;
            if (movable) {
                locked = 0;
            } else {
                locked = 1;
            }
            DrawUtil.writeByte(item, 13, locked);
        }
        return item;
    }
}
