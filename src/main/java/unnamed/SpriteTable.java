/*
 * Runs a pool of 20 animated sprite slots, each holding a type from spriteDefs, a position offset,
 * an owner and its frame timing. A slot starts through setSpriteType, ensureSpriteType or
 * spawnSprite, is stepped by advanceAnimations and is drawn by paintSprite or paintOwnedSprites.
 * One-shot sprites that finish, and removeSpritesOwnedBy, mark slots inactive so findFreeSlot can
 * hand them out again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class SpriteTable {
    /**
     * Columns: 0 draw kind (paintSprite handles only 0), 1 end action (0 stops, 1 loops), 2 the
     * clock passed to elapsedTime, 3 the time that must pass between frames, 4 width, 5 height, 6
     * frame count, 7 the source passed to drawFramePart.
     */
    private static final int[][] spriteDefs = new int[][]{
        {0, 0, DrawUtil.gameClock, 100, 36, 34, 5, 1179648},
        {0, 0, DrawUtil.gameClock, 100, 28, 37, 3, 1114114},
        {0, 0, DrawUtil.gameClock, 100, 21, 25, 3, 1114112},
        {0, 1, DrawUtil.gameClock, 100, 34, 5, 3, 1179651},
        {0, 1, 0, 100, 16, 16, 6, 1376260},
        {0, 0, DrawUtil.gameClock, 100, 3, 87, 4, 1835011},
        {0, 0, DrawUtil.gameClock, 200, 3, 3, 9, 1441794},
        {0, 0, DrawUtil.gameClock, 100, 23, 18, 3, 1900546},
        {0, 0, DrawUtil.gameClock, 100, 24, 21, 3, 1114113}
    };
    private static byte[] active = new byte[20];
    /**
     * -1 means no owner; setSpriteType and deactivateSprite both set it.
     */
    private static byte[] owner = new byte[20];
    private static short[] spriteX = new short[20];
    private static short[] spriteY = new short[20];
    private static int[] lastFrameTime = new int[20];
    private static byte[] currentFrame = new byte[20];
    private static byte[] spriteType = new byte[20];

    public static int getSpriteHeight(int type) {
        return spriteDefs[type][5];
    }
    
    public static int getSpriteX(int id) {
        return spriteX[id];
    }

    public static int getSpriteWidth(int type) {
        return spriteDefs[type][4];
    }

    public static int getFrameCount(int type) {
        return spriteDefs[type][6];
    }

    public static int getCurrentFrame(int id) {
        // A stopped one-shot sprite keeps currentFrame equal to the frame count, so this caps the
        // result at the last frame.
        return Math.min(currentFrame[id], spriteDefs[spriteType[id]][6] - 1);
    }

    public static void setCurrentFrame(int id, int frame) {
        currentFrame[id] = (byte)frame;
    }

    public static void setSpriteType(int id, int type) {
        spriteType[id] = (byte) type;
        active[id] = 1;
        setSpritePosition(id, 0, 0);
        owner[id] = -1;
        currentFrame[id] = 0;
        lastFrameTime[id] = DrawUtil.elapsedTime(spriteDefs[type][2]);
    }

    public static void deactivateSprite(int id) {
        active[id] = 0;
        owner[id] = -1;
    }
    
    public static void removeSpritesOwnedBy(int slotIndex) {
        for (int i = 0; i < owner.length; i++) {
            if (owner[i] == slotIndex) {
                deactivateSprite(i);
            }
        }
    }

    public static void advanceAnimations() {
        for (int i = 0; i < lastFrameTime.length; i++) {
            if (active[i] == 0) {
            	// skip
            } else {
	            int[] def = spriteDefs[spriteType[i]];
	            int now = DrawUtil.elapsedTime(def[2]);
	            // Advances at most one frame per call, and the timer restarts at now rather than
	            // adding def[3]. Example: a type 6 sprite steps once more than 200 units have
	            // passed.
	            if (now - lastFrameTime[i] > def[3]) {
	                lastFrameTime[i] = now;
	                ++currentFrame[i];
	                // End action 0 stops the slot and leaves currentFrame at the count. End action
	                // 1 wraps it to 0.
	                if (currentFrame[i] == def[6]) {
	                    switch (def[1]) {
	                        case 0: {
	                            deactivateSprite(i);
	                            break;
	                        }
	                        case 1: {
	                            currentFrame[i] = 0;
	                        }
	                    }
	                }
	            }
            }
        }
    }

    public static void ensureSpriteType(int index, int type) {
        // Restarts only when the slot is inactive or holds another type, so calling this every
        // frame keeps a running animation going.
        if (active[index] != 1 || spriteType[index] != type) {
            setSpriteType(index, type);
        }
    }

    public static void paintSprite(int id, Graphics g, int x, int y, int anchor) {
    	if (active[id] == 0) {
    		return;
    	}
    
        int[] def = spriteDefs[spriteType[id]];
        switch (def[0]) {
            case 0: {
                int w = def[4];
                int h = def[5];
                // Frames sit side by side in one strip. Example: width 36 at frame 2 starts at
                // source x 72.
                int sx = w * currentFrame[id];
                DrawUtil.drawFramePart(g, def[7], 0, spriteX[id] + x, spriteY[id] + y, sx, 0, w, h, anchor);
                
                break;
            }
        }
    }

    public static void paintOwnedSprites(int slotIndex, Graphics graphics, int x, int y, int alignment) {
        for (int i = 0; i < owner.length; i++) {
            if (owner[i] == slotIndex) {
            	paintSprite(i, graphics, x, y, alignment);
            }
        }
    }

    public static int findFreeSlot() {
        // Slots 0 to 5 are never handed out here. When all others are busy, slot 6 is reused.
        for (int i = 6; i < active.length; i++) {
            if (active[i] == 0) {
            	return i;
            }
        }
        return 6;
    }

    public static int spawnSprite(int slotIndex, int spriteType, int x, int y) {
        int index = findFreeSlot();
        setSpriteType(index, spriteType);
        // Owner and position are set after setSpriteType because it resets both.
        owner[index] = (byte) slotIndex;
        setSpritePosition(index, x, y);
        return index;
    }

    public static void setSpritePosition(int id, int x, int y) {
        spriteX[id] = (short) x;
        spriteY[id] = (short) y;
    }
}
