package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The stage pick as a new user meets it: right moves the highlight in the strip of fighters onto
 * the second fighter and the left card onto it, and after fire (the second side's turn) the left
 * card still holds it, and the right card, which follows the cursor, shows its level as the left
 * card does. What the screen shows is read from its pixels: the icon in the cell the
 * white frame marks and the icon on the left card, each matched to the fighter whose card
 * picture has that colour.
 */
public class PickScreenTest {
    /**
     * Child JVM: plays the steps to the pick, then presses right and fire, and after each prints
     * which fighter the screen shows in the highlighted cell and on the left card.
     */
    public static void main(final String[] steps) throws Exception {
        StartDriver.playUntil(steps, States.STATE_PICK);
        StartDriver.press(-4, 100, 150);
        System.out.println("right " + shown());
        StartDriver.press(-5, 100, 150);
        System.out.println("fire " + shown());
        synchronized (StartDriver.frame()) {
            System.out.println("levels " + DrawUtil.getText(382) + " | " + DrawUtil.getText(383));
        }
        System.exit(0);
    }

    /** The fighters whose icons the highlighted cell (framed in white) and the left card show. */
    private static String shown() throws Exception {
        Method card = DrawUtil.class.getDeclaredMethod("drawMenuEntry", Graphics.class, int.class,
                boolean.class, int.class, int.class, boolean.class);
        card.setAccessible(true);
        synchronized (StartDriver.frame()) {
            BufferedImage screen = (BufferedImage) ((J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory
                    .getDevice().getDeviceDisplay()).getDisplayImage()).getImage();
            // The highlighted cell starts at screenWidth / 2 - 16 (the strip scrolls to it); the
            // left card's icon has its bottom centre 47 left of the middle, 53 below previewTop.
            int cellX = DrawUtil.screenWidth / 2 - 16;
            int cell = screen.getRGB(cellX + 4, DrawUtil.slotRowY + 4);
            int ring = screen.getRGB(cellX - 3, DrawUtil.slotRowY + 4);
            int left = screen.getRGB(DrawUtil.screenWidth / 2 - 47, DrawUtil.previewTop + 53 - 4);
            String seen = "ring " + Integer.toHexString(ring & 0xffffff);
            for (int fighter = 0; fighter < 5; fighter++) {
                // Each fighter's card picture as drawMenuEntry draws it, bottom centre 20, 30.
                Image image = Image.createImage(40, 40);
                card.invoke(null, image.getGraphics(), fighter, false, 20, 30, false);
                int[] middle = new int[1];
                image.getRGB(middle, 0, 1, 20, 26, 1, 1);
                if ((middle[0] & 0xffffff) == (cell & 0xffffff)) {
                    seen += " cell " + fighter;
                }
                if ((middle[0] & 0xffffff) == (left & 0xffffff)) {
                    seen += " card " + fighter;
                }
            }
            return seen;
        }
    }

    @Test
    public void rightMovesTheHighlightAndTheLeftCardOntoTheSecondFighterWhichFireKeeps() throws Exception {
        File home = StartDriver.newHome();
        StartDriver.answerPrompts(home);
        List<String> seen = new ArrayList<String>();
        String levels = null;
        for (String line : StartDriver.output(home, PickScreenTest.class.getName(), "key:-5", "key:-6",
                "key:-5", "key:-5", "key:-5")) {
            if (line.startsWith("right ") || line.startsWith("fire ")) {
                seen.add(line);
            }
            if (line.startsWith("levels ")) {
                levels = line;
            }
        }
        // Both cards hold the second fighter, so the right card's level (text 383) reads as the
        // left card's (382).
        assertEquals(levels, levels.substring(7, levels.indexOf(" | ")), levels.substring(levels.indexOf(" | ") + 3));
        assertFalse(levels, levels.endsWith(" | "));
        assertEquals(Arrays.asList("right ring ffffff cell 1 card 1", "fire ring ffffff cell 1 card 1"),
                seen);
    }
}
