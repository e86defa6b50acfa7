package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * What DrawUtil.drawLayer draws on and around a fighter's body: the prop sprite held at the body's
 * anchor 1 (layer 0), which a one-shot override sprite can replace, and the body itself (layer 2),
 * which TurnController draws with the layers of a running sequence.
 */
public class Effects {
    /**
     * Per slot, the image id of the prop drawn at anchor 1, or -1 for none.
     */
    private static int[] sprites = {-1, -1};
    /**
     * Image id that replaces the props of both slots for their next draw, or -1 for none.
     */
    private static int override = -1;

    public static void setSprite(int slot, int sprite) {
        sprites[slot] = sprite;
    }

    public static void setOverride(int sprite) {
        override = sprite;
    }

    public static int spriteFor(int slot) {
        return sprites[slot];
    }

    public static boolean isOverriding() {
        return override != -1;
    }

    public static int overrideSprite() {
        return override;
    }

    /**
     * The override lasts for one draw: drawLayer ends it right after drawing it.
     */
    public static void endOverride() {
        override = -1;
    }

    /**
     * Draws the body of a slot: x and y are its screen position, boxX and boxY the top-left
     * corner of its body box, where the sprite goes.
     */
    public static void draw(int slot, Graphics graphics, int x, int y, int boxX, int boxY) {
        TurnController.renderPlayer(slot, graphics, x, y, boxX, boxY);
    }
}
