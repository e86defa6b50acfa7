package unnamed;

/**
 * Per-channel settings: a mode, the sound assigned and its position. Channels 3 and 4 belong to
 * the two sides.
 */
public class SoundChannels {
    private static int[] modes = new int[8];
    private static int[] sounds = new int[8];
    private static int[] positions = new int[8];

    public static void configure(int channel, int mode, int sound, int position) {
        modes[channel] = mode;
        sounds[channel] = sound;
        positions[channel] = position;
    }
}
