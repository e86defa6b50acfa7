package unnamed;

import javax.microedition.lcdui.Display;

import com.alvazo.project.GameMIDlet;

/**
 * Short feedback for a confirmed menu choice: a brief vibration, given only while the vibration
 * option is on.
 */
public class Feedback
{
    public static void click()
    {
        if (DrawUtil.vibrationEnabled())
        {
            Display.getDisplay(GameMIDlet.getInstance()).vibrate(30);
        }
    }
}
