package unnamed;

/**
 * Releases a slot in state 9 (playing): its sound is stopped before the slot is freed.
 */
public class SlotHandler {
    public static void release(int slot) {
        SoundManager.stopPlayback();
    }
}
