/*
 * Manages 16 sound slots played through one DrawUtil player. initSlots marks every slot unloaded,
 * copies the priorities and loads each slot, while play loads a slot lazily if it is still
 * unloaded. A looping sound becomes the current sound, which another sound must match or exceed in
 * priority to start while the player has a selection; stopPlayback clears it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.MediaException;

public class SoundManager
{
    private static DrawUtil player = new DrawUtil(false);
    // Loaded player handles per sound slot, -1 when not loaded
    private static int[] soundIds = new int[16];
    private static int[] priorities = new int[16];
    /**
     * Slot of the last looping sound started, or -1 when there is none; play ignores requests for
     * this slot.
     */
    private static int currentSound = -1;

    public static void resumeAll()
    {
        SoundManager.player.resume();
    }

    public static void tick()
    {
        SoundManager.player.update();
    }

    public static void stopPlayback()
    {
        SoundManager.player.stopAll();
        SoundManager.currentSound = -1;
    }

    public static void pauseAll()
    {
        SoundManager.player.pause();
    }

    public static boolean initSlots()
    {
        for (int i = 0; i < SoundManager.soundIds.length; ++i)
        {
            SoundManager.soundIds[i] = -1;
            SoundManager.priorities[i] = DrawUtil.soundPriorities[i];
        }
        for (int j = 0; j != 16; ++j)
        {
            loadSound(j);
        }
        return true;
    }

    public static void play(final int index, final boolean loop)
    {
        if (DrawUtil.isSoundEnabled() && SoundManager.currentSound != index)
        {
            try
            {
                // A slot whose earlier load failed is retried here.
                if (SoundManager.soundIds[index] < 0)
                {
                    loadSound(index);
                }
                // Any exception in this attempt is swallowed, and the sound is skipped.
                if (SoundManager.soundIds[index] >= 0 && (!SoundManager.player.hasSelection() || SoundManager.priorities[index] >= SoundManager.priorities[SoundManager.currentSound]))
                {
                    SoundManager.player.setDirection(SoundManager.soundIds[index], loop);
                    // Only looping sounds are remembered, so a one-shot sound can be replayed at
                    // once.
                    if (loop)
                    {
                        SoundManager.currentSound = index;
                    }
                }
            }
            catch (Exception ex)
            {}
        }
    }

    public static void loadSound(final int index)
    {
        // Slots with resource -1 have no sound. A null stream, a read error or a media error
        // leaves the slot at -1.
        if (SoundManager.soundIds[index] < 0 && DrawUtil.soundResources[index] != -1)
        {
            final DataInputStream stream = DrawUtil.openRecordStream(DrawUtil.soundResources[index]);
            if (stream != null)
            {
                try
                {
                    final DataInputStream dataInputStream = new DataInputStream(stream);
                    SoundManager.soundIds[index] = SoundManager.player.loadPlayer(dataInputStream, dataInputStream.readShort());
                }
                catch (IOException ex)
                {
                    System.out.println("SoundManager.load #7");
                    ex.printStackTrace();
                }
                catch (MediaException ex2)
                {
                    System.out.println("SoundManager.load #8");
                    ex2.printStackTrace();
                }
            }
        }
    }
}
