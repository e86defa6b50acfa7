/*
 * Draws the fight backdrop each frame: a randomly chosen theme's scrolling sky and foreground
 * strips, per-theme animated scenery, a perspective grid on the floor, and rain drops while a side
 * moves or turns. render reads the camera heading and centre from DrawUtil and keeps scroll
 * offsets and last-frame camera values in static fields. It projects grid points through a matrix
 * that is rebuilt only when the angle changes. reset picks the theme, sets the camera basis values
 * that the matrix is built from, and clears scenery sprites and drops. All state is static, so
 * callers share one scene.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class SceneRenderer {
    /**
     * Each theme row: [0] font palette for setFontPalette, [1] foreground strip image, [2] sky
     * image, [3] image for the lower half, [4] grid line colour, and [6] and [7] the two floor
     * gradient colours.
     */
    private static final int[][] THEMES;
    private static int themeIndex;
    private static int lastTheme;
    /**
     * Both scroll values accumulate in 10-bit fixed point; render shifts them right by 10 to get
     * pixels.
     */
    private static int foregroundScroll;
    private static int backgroundScroll;
    private static final int FLOOR_HEIGHT;
    public static final int viewWidth;
    public static final int centerX;
    public static final int centerY;
    /**
     * Each phase row: [0] nonzero if a sprite is shown, [1] sprite id, [2] x offset from the sky
     * tile, [3] height above the horizon, [4] how long the phase lasts in currentTime units.
     */
    private static final int[][] PHASES;
    private static int phaseIndex;
    private static int lastPhaseTime;
    private static int lastPulseTime;
    private static int blockStart;
    /**
     * Stays -1 while a block event runs and otherwise holds the time its cooldown began; reset
     * sets 0, so the first block spawns once currentTime reaches 2000.
     */
    private static int blockCooldownStart;
    private static int blockSprite;
    private static int[] blockPath;
    private static int lastFlashTime;
    private static int viewAngle;
    private static int cachedAngle;
    private static int gridCamX;
    private static int gridCamZ;
    private static final int CAM_RADIUS;
    private static int CAM_AX;
    private static int CAM_AZ;
    private static int CAM_H;
    private static int lastAngle;
    private static int lastCenterX;
    private static int lastCenterY;
    /**
     * Cached projection matrix; the fourth entry of each row computes to 0, so projectPoint shifts
     * by exactly 10.
     */
    private static int m00, m01, m02, m03;
    private static int m10, m11, m12, m13;
    private static int m20, m21, m22, m23;
    /**
     * For example, a screenHeight of 119 gives 15360, so each of the ten grid steps is 1536.
     */
    private static final int GRID_SPAN_X = 15360 * DrawUtil.screenHeight / 119;
    private static final int GRID_SPAN_Z;
    private static int CAM_X;
    private static int CAM_Z;
    private static int CAM_SIN;
    private static final int HORIZON_Y;
    private static int CAM_COS;
    private static int TILT_Y1;
    private static int PROJ_X;
    private static int PROJ_Y;
    private static int PROJ_Z;
    private static int CLIP_X1;
    private static int CLIP_Y1;
    private static int CLIP_X2;
    private static int CLIP_Y2;
    private static final int HORIZON_CAMERA_OFFSET;
    private static final int RAIN_DELAY = 20;
    private static final int RAIN_DROP_SPRITE_1 = 1179649;
    private static final int RAIN_DROP_SPRITE_2 = 1179650;
    /**
     * X positions use -4096 as a respawn sentinel; reset also fills the Y positions with it.
     */
    private static int[] dropPosX = new int[10];
    private static int[] dropPosY = new int[10];
    private static int lastRainTime=0;
    private static final int SCENERY_OWNER = 5;  // owner id of the scenery's sprites
    private static final int BLOCK_SPRITE = 6;  // sprite type of the block

    /**
     * Slots 0 to 9 hold lines of constant grid x and slots 10 to 19 hold lines of constant z; all
     * four values at -1 mark a line clipped away.
     */
    private static int[] lineX1 = new int[20];
    private static int[] lineX2 = new int[20];
    private static int[] lineY1 = new int[20];
    private static int[] lineY2 = new int[20];


    /**
     * Clips a camera-space segment against the plane z = zPlane, then divides both ends by z into
     * CLIP_X1..CLIP_Y2. It returns false when both ends are at or behind the plane. Example:
     * z1=512, z2=3072, zPlane=1024 gives t=(2048<<10)/2560=819, and z2+819*(512-3072)/1024 is
     * about 1024, so point 1 moves onto the plane.
     */
    private static boolean clipLine(int x1, int y1, int z1, int x2, int y2, int z2, int zPlane) {
        if (z1 <= zPlane && z2 <= zPlane) return false;
        if (z1 <= zPlane) {
            int t = (z2 - zPlane << 10) / (z2 - z1);
            x1 = (t * (x1 - x2) >> 10) + x2;
            y1 = y2 + ((y1 - y2) * t >> 10);
            z1 = zPlane;
        }
        if (z2 <= zPlane) {
            int t = (z1 - zPlane << 10) / (z1 - z2);
            x2 = (t * (x2 - x1) >> 10) + x1;
            y2 = y1 + ((y2 - y1) * t >> 10);
            z2 = zPlane;
        }
        // Both z values are now above zPlane (1024 in every call), so these divisions never divide
        // by zero; (v<<10)/z>>10 yields v/z as a whole number.
        CLIP_X1 = (x1 << 10) / z1 >> 10;
        CLIP_Y1 = (y1 << 10) / z1 >> 10;
        CLIP_X2 = (x2 << 10) / z2 >> 10;
        CLIP_Y2 = (y2 << 10) / z2 >> 10;
        return true;
    }
    /**
     * Projects a world point relative to the camera into PROJ_X/Y/Z, rebuilding the cached matrix
     * only when viewAngle changes.
     */
    private static void projectPoint(int px, int py, int pz) {
        int dx;
        int dy;
        int dz;
        // cachedAngle starts at -1, so the first call always builds the matrix.
        if (viewAngle != cachedAngle) {
            cachedAngle = viewAngle;
            // rotation about the vertical axis applied to the camera basis
            int c = DrawUtil.cos(viewAngle), s = DrawUtil.sin(viewAngle);
            // Camera basis rotated about the vertical axis by viewAngle; the terms multiplied by 0
            // drop out, so only CAM_COS, CAM_SIN, CAM_X, CAM_Z and TILT_Y1 contribute.
            int r00 = c*CAM_COS + (-s)*0 + 0*CAM_SIN >> 10;
            int r01 = c*0 + (-s)*TILT_Y1 + 0*0 >> 10;
            int r02 = c*CAM_X + (-s)*0 + 0*CAM_Z >> 10;
            int r10 = s*CAM_COS + c*0 + 0*CAM_SIN >> 10;
            int r11 = s*0 + c*TILT_Y1 + 0*0 >> 10;
            int r12 = s*CAM_X + c*0 + 0*CAM_Z >> 10;
            int r20 = 0*CAM_COS + 0*0 + 1024*CAM_SIN >> 10;
            int r21 = 0*0 + 0*TILT_Y1 + 1024*0 >> 10;
            int r22 = 0*CAM_X + 0*0 + 1024*CAM_Z >> 10;

            // perspective frustum with near plane 5 and far plane 15 (10-bit fixed point)
            int near = 5 * 1024, far = 15 * 1024;
            int top = near * DrawUtil.fovTan(2048 / 2) >> 10;
            // Because left is -top and right is -left, xScale equals yScale and both xOffset and
            // yOffset come out as 0.
            int left = -top * 1024 >> 10;
            int right = -left;
            int xScale = 2 * ((near << 10) / (right - left));
            int bot = -top;
            int yScale = 2 * ((near << 10) / (top - bot));
            int A = -(far + near << 10) / (far - near);
            int xOffset = (right + left << 10) / (right - left);
            int yOffset = (top + bot << 10) / (top - bot);
            int B = -2 * (far * near) / (far - near);

            m00 = xScale * r00 + 0 * r01 + xOffset * r02 + 0 * 0 >> 10;
            m01 = xScale * r10 + 0 * r11 + xOffset * r12 + 0 * 0 >> 10;
            m02 = xScale * r20 + 0 * r21 + xOffset * r22 + 0 * 0 >> 10;
            m03 = xScale * 0 + 0 * 0 + xOffset * 0 + 0 * 1024 >> 10;

            m10 = 0 * r00 + yScale * r01 + yOffset * r02 + 0 * 0 >> 10;
            m11 = 0 * r10 + yScale * r11 + yOffset * r12 + 0 * 0 >> 10;
            m12 = 0 * r20 + yScale * r21 + yOffset * r22 + 0 * 0 >> 10;
            m13 = 0 * 0 + yScale * 0 + yOffset * 0 + 0 * 1024 >> 10;

            m20 = 0 * r00 + 0 * r01 + -1024 * r02 + 0 * 0 >> 10;
            m21 = 0 * r10 + 0 * r11 + -1024 * r12 + 0 * 0 >> 10;
            m22 = 0 * r20 + 0 * r21 + -1024 * r22 + 0 * 0 >> 10;
            m23 = 0 * 0 + 0 * 0 + -1024 * 0 + 0 * 1024 >> 10;

            // The camera sits CAM_RADIUS away from the saved grid centre in the direction of
            // viewAngle, at height HORIZON_CAMERA_OFFSET.
            CAM_AX = CAM_RADIUS * DrawUtil.cos(viewAngle) >> 10;
            CAM_AZ = CAM_RADIUS * DrawUtil.sin(viewAngle) >> 10;
            CAM_H = HORIZON_CAMERA_OFFSET;
        }

        // gridCamX and gridCamZ hold the camera position saved by render, so render must
        // update them before projecting.
        dx = px - (CAM_AX + (gridCamX ));
        dy = py - (CAM_AZ + (gridCamZ));
        dz = pz - (CAM_H);

        // The x-scale row feeds PROJ_Y (negated) and the y-scale row feeds PROJ_X; PROJ_Z is the
        // depth that clipLine tests and divides by.
        PROJ_Y = -(dx * m00 + dy * m01 + dz * m02 >> (10 + m03));
        PROJ_X = dx * m10 + dy * m11 + dz * m12 >> (10 + m13);
        PROJ_Z = dx * m20 + dy * m21 + dz * m22 >> (10 + m23);


    }
    /**
     * Draws one frame at the given offset, in this order: backdrop or colour bands, end of the
     * block event, floor grid, then rain. The pushClip here is balanced by the popClip after the
     * grid.
     */
    public static void render(Graphics g, int offsetX, int offsetY) {
        viewAngle = DrawUtil.normalizeAngle(DrawUtil.heading);
        // Adding 368640 brings a negative normalized heading into the non-negative range.
        if (viewAngle < 0) viewAngle += 368640;
        GameCanvas.pushClip(g);
        boolean isMoving=false;

        // Counts as moving when holdsLeftOrRight is true for argument 0 or 1.
        if (!DrawUtil.holdsLeftOrRight(1) && !DrawUtil.holdsLeftOrRight(0)) {
            isMoving=false;
        } else {
            isMoving=true;
        }
        boolean isTurning=TurnController.isActive();


        // The scrolling backdrop is drawn only when nothing moves or turns; otherwise the colour
        // bands replace it.
        if (!isMoving&&!isTurning) {
            GameCanvas.pushClip( g);
            GameCanvas.setClipRect(g, 0, 32, viewWidth,  DrawUtil.screenHeight-offsetY);
            int relAngle = lastAngle - viewAngle;
            // dx is the camera centre's shift since last frame, taken along the heading. Example:
            // with cos 1024 and sin 0, a centre X moving from 50 to 40 gives dx = 10*1024>>10 =
            // 10.
            int dx = (lastCenterX - DrawUtil.centerX) * DrawUtil.cos(viewAngle) + (lastCenterY - DrawUtil.centerY) * DrawUtil.sin(viewAngle) >> 10;

            int w = DrawUtil.imageWidth(THEMES[themeIndex][2]);
            if (w <= DrawUtil.imageWidth(THEMES[themeIndex][1])) {
            }
            int h = DrawUtil.imageHeight(THEMES[themeIndex][2]);
            int angleCompensation = 94;
            // Example: relAngle 3600 gives 3600*94/360=940, then *4*3/2=5640, and dx 10 adds 50,
            // for 5690 in total, about 5 pixels after the >>10.
            backgroundScroll += relAngle * angleCompensation / 360 * 4 * 3 / 2 + dx * 5;
            // The tiling start is moved to or left of the screen edge. Example: offsetX 0, scroll
            // 130 px and w 100 give 30, then -70.
            int startX = offsetX + (backgroundScroll >> 10) % w;
            while(startX>0)
                startX-=w;

            int startY = HORIZON_Y - h + offsetY;
            // When the sky image ends below the bar at y=32, the gap above it is filled with
            // black.
            if (startY > 32) {
                int emptyHeight = startY - 32;
                GameCanvas.pushClip( g);
                GameCanvas.setClipRect(g, 0, 32,DrawUtil.screenWidth, emptyHeight);
                g.setColor(0x00000000);
                g.fillRect(0, 32,DrawUtil.screenWidth, emptyHeight);
                GameCanvas.popClip( g);
            }
            // repaint region

            DrawUtil.drawFrameTiled(g, THEMES[themeIndex][2], 0, startX, startY, viewWidth - startX, -1, 0, 0, -1, -1);
            // repaint down half
            DrawUtil.drawFrameTiled(g, THEMES[themeIndex][3], 0, startX, HORIZON_Y + offsetY, viewWidth - startX, -1, 0, 0, -1, -1);
            int time = DrawUtil.currentTime();
            switch (themeIndex) {
                case 0: {
                    if (time - lastPhaseTime >= PHASES[phaseIndex][4]) {
                        phaseIndex = (phaseIndex + 1) % PHASES.length;
                        lastPhaseTime = time;
                    }
                    if (PHASES[phaseIndex][0] != 0) {
                        int moon = PHASES[phaseIndex][1];
                        int mh = DrawUtil.imageHeight(moon);
                        // The sprite is placed relative to startX + w, so it scrolls with the sky.
                        DrawUtil.drawSprite(g, moon, PHASES[phaseIndex][2] + startX + w, HORIZON_Y - PHASES[phaseIndex][3] - mh, 0);
                    }
                }
                break;

            case 1: {
                // A new block spawns once 2000 currentTime units have passed since its cooldown
                // began, at a random x made relative to the sky's scroll.
                if (blockCooldownStart >= 0 &&time-blockCooldownStart>=2*1000) {
                    blockCooldownStart = -1;
                    blockStart = time;
                    blockSprite = SpriteTable.spawnSprite(SCENERY_OWNER, BLOCK_SPRITE, DrawUtil.randomBetween(0,viewWidth)-startX, HORIZON_Y-20-46);
                }
                if (blockStart > 0) {
                    int frame=SpriteTable.getCurrentFrame(blockSprite);
                    // blockPath holds x,y pairs per animation frame, so frame f reads entries 2f
                    // and 2f+1.
                    SpriteTable.paintOwnedSprites(SCENERY_OWNER,g,blockPath[frame*2]+startX,blockPath[frame*2+1],0);
                }
            }
            break;

            case 2: {
                int div = DrawUtil.randomBetween(0, time - lastPulseTime + 1);
                if (div > 1000) {
                    lastPulseTime = time;
                    SpriteTable.spawnSprite(SCENERY_OWNER, 5, DrawUtil.randomBetween(0, viewWidth), startY);
                }
                SpriteTable.paintOwnedSprites(SCENERY_OWNER,g,0,offsetY,0);
            }
            break;
            case 3: {
                // A flash sprite spawns at most once every 4000 currentTime units.
                if(time-lastFlashTime>4000) {
                    SpriteTable.spawnSprite(SCENERY_OWNER, 7, DrawUtil.randomBetween(0,viewWidth)-startX, HORIZON_Y - 16 - 88);
                    lastFlashTime=time;
                }
                SpriteTable.paintOwnedSprites(SCENERY_OWNER,g,startX,offsetY,0);
            }
            break;
            default: break;
            }

            // remember the camera for the next frame's scrolling
            lastAngle = viewAngle;
            lastCenterX = DrawUtil.centerX;
            lastCenterY=DrawUtil.centerY;
            int h2 = DrawUtil.imageHeight(THEMES[themeIndex][1]);
            // Compared with the sky, the strip gains dx*10 instead of dx*5 and relAngle*94/360*4
            // instead of *6, so it moves further on shifts and less on turns.
            foregroundScroll += (relAngle * angleCompensation / 360) * 4 + (dx * 10);
            int startXR = offsetX + (foregroundScroll >> 10) % w;
            while(startXR>0)
                startXR-=w;

            int startYR = HORIZON_Y - h2 + offsetY;
            // Copies of the strip are drawn w apart, starting at startXR.
            for (int x = startXR; x < viewWidth - startXR; x += w) {
                DrawUtil.drawSprite(g, THEMES[themeIndex][1], x, startYR, 0);
            }
            GameCanvas.popClip( g);
            int floorType = 3;
            switch (floorType) {
                case 0:
                    g.setColor(0x000000);
                    g.fillRect(0, HORIZON_Y + offsetY,viewWidth,  HORIZON_Y + FLOOR_HEIGHT + offsetY);
                    break;
                case 2: {
                    int[] floorColor1 = THEMES[themeIndex];
                    int r1 = (floorColor1[7] & 0xFF0000) >> 16;
                    int g1 = (floorColor1[7] & 0x00FF00) >> 8;
                    int b1 = (floorColor1[7] & 0x0000FF) >> 0;
                    int[] floorColor2 = THEMES[themeIndex];
                    int r2 = (floorColor2[6] & 0xFF0000) >> 16;
                    int g2 = (floorColor2[6] & 0x00FF00) >> 8;
                    int b2 = (floorColor2[6] & 0x0000FF) >> 0;
                    int step=3;
                    int bandHeight =FLOOR_HEIGHT / step;
                    for (int i = 0; i < step; ++i) {
                        g.setColor(
                                r1 + (r2-r1)*i/(step-1) ,
                                g1 + (g2-g1)*i/(step-1),
                                b1 + (b2-b1)*i/(step-1)
                        );
                        g.fillRect(0, HORIZON_Y + i * bandHeight +offsetY,viewWidth,  HORIZON_Y + (i+1) * bandHeight+offsetY);
                    }
                    g.fillRect(0, HORIZON_Y + bandHeight*step +offsetY,viewWidth,  FLOOR_HEIGHT+20);
                    break;
                }
                default:
                    break;
            }


        }else{
            // Band colours come from set A while moving without turning and from set B while
            // turning.
            boolean movingBands=!isTurning;


            int bandY = 32;
            int bandAreaHeight = DrawUtil.screenHeight - 32;
            for (int b = 0; b < 13; ++b) {
                if(movingBands) {
                    g.setColor(DrawUtil.transitionColorsA[b]);
                } else {
                    g.setColor(DrawUtil.transitionColorsB[b]);
                }
                // Each band's height is a percentage of the area below y=32; for example, 10 of a
                // 100-pixel area is 10 pixels.
                int bandH = bandAreaHeight * DrawUtil.transitionSizes[b] / 100;
                g.fillRect(0, bandY+offsetY, viewWidth, bandY + bandH+offsetY);
                bandY += bandH;
            }

        }
        // This check runs on band frames too, so a block event still ends and its cooldown starts
        // while the backdrop is hidden.
        switch (themeIndex) {
            case 1:
                // stop block, if it has reached the end of the animation frame
                if(blockStart>0) {
                    int frame=SpriteTable.getCurrentFrame(blockSprite);
                    // blockPath has length 18, so the last frame index is 8; reaching it ends the
                    // block event and starts the 2 s cooldown.
                    if(frame==blockPath.length/2-1){
                        blockStart=-1;
                        blockCooldownStart=DrawUtil.currentTime();
                        SpriteTable.removeSpritesOwnedBy(SCENERY_OWNER);
                    }
                }
                break;
        }
        // horizon grid line
        switch (0) {
            case 0:
            default: {
                int color = THEMES[themeIndex][4];

                if(isMoving) {
                    color=0xff7700;
                }
                // Turning is checked last, so its red overrides the moving orange.
                if(isTurning) {
                    color=0xff0000;
                }
                // The grid treats centerY as its x axis and -centerX as its z axis.
                int camX=DrawUtil.centerY;
                int camZ=-DrawUtil.centerX;
                GameCanvas.setClipRect( g, 0, HORIZON_Y + offsetY,viewWidth,  FLOOR_HEIGHT-offsetY);
                GameCanvas.getInstance().getGraphics().setColor(color);
                // Camera Z is negated for the grid, so gridCamZ stores -cameraZ.
                if (viewAngle == cachedAngle && camX==gridCamX && camZ!=gridCamZ) {
                }

                // projectPoint reads these, so they are saved before any grid point is projected.
                gridCamX=camX;
                gridCamZ=camZ;


                int stepSize = GRID_SPAN_X / 10;
                int stepSize2 = GRID_SPAN_X / 10;
                int currentX=DrawUtil.centerY<<10;
                int currentZ=-DrawUtil.centerX<<10;

                // grid origin snapped to whole cells around the camera
                int snapX = (currentX / stepSize >> 10) * stepSize;
                int snapZ = (currentZ / stepSize2 >> 10) * stepSize2;

                int startingZMin=snapZ-GRID_SPAN_Z/2;
                int startingZMax=snapZ+GRID_SPAN_Z/2;
                int lineX=snapX-GRID_SPAN_X/2;

                // lineX is advanced before the clip test, so a line that is clipped away still
                // keeps the spacing of the lines after it.
                for (int i = 0; i < 10; i++) {
                    projectPoint(lineX,startingZMin,0);
                    int dx1 = PROJ_X, dy1 = PROJ_Y, dz1 = PROJ_Z;
                    projectPoint(lineX,startingZMax, 0);
                    lineX+=stepSize;
                    if (!clipLine(dx1, dy1, dz1, PROJ_X, PROJ_Y, PROJ_Z, 1024)) {
                        lineX1[i]=-1;
                        lineY1[i]=-1;
                        lineX2[i]=-1;
                        lineY2[i]=-1;
                        continue;
                    }
                    // Clipped offsets are relative to the view centre, so the floor centre is
                    // added to turn them into screen positions.
                    lineX1[i]=CLIP_X1 + (centerX);
                    lineY1[i]= CLIP_Y1 + (centerY);
                    lineX2[i]= CLIP_X2 + (centerX);
                    lineY2[i]= CLIP_Y2 + (centerY);
                }
                int startingXMin=snapX-GRID_SPAN_X/2;
                int startingXMax=snapX+GRID_SPAN_X/2;
                int lineZ=snapZ-GRID_SPAN_Z/2;
                for (int i = 0; i < 10; i++) {
                    projectPoint(startingXMin,lineZ, 0);
                    int dx1 = PROJ_X, dy1 = PROJ_Y, dz1 = PROJ_Z;
                    projectPoint(startingXMax,lineZ, 0);
                    lineZ+=stepSize2;
                    if (!clipLine(dx1, dy1, dz1, PROJ_X, PROJ_Y, PROJ_Z, 1024)) {
                        lineX1[10+i]=-1;
                        lineY1[10+i]=-1;
                        lineX2[10+i]=-1;
                        lineY2[10+i]=-1;
                        continue;
                    }
                    lineX1[10+i]=CLIP_X1 + (centerX);
                    lineY1[10+i]= CLIP_Y1 + (centerY);
                    lineX2[10+i]= CLIP_X2 + (centerX);
                    lineY2[10+i]= CLIP_Y2 + (centerY);
                }


                for (int i = 0; i < lineX1.length; i++) {
                    if(lineX1[i]==-1&&lineX2[i]==-1&&lineY1[i]==-1&&lineY2[i]==-1){
                        continue;
                    }

                    g.drawLine(offsetX+lineX1[i], offsetY+lineY1[i], offsetX+lineX2[i],  offsetY+lineY2[i]);
                }

                break;
            }
        }


        // Restores the clip saved at the start of render, so the rain is drawn unclipped by the
        // floor rectangle.
        GameCanvas.popClip(g);
        if(isMoving||isTurning) {
            // drop generator
            int advanceDrops = 0;
            int maxDropWidth=Math.max(DrawUtil.imageWidth(RAIN_DROP_SPRITE_1),DrawUtil.imageWidth(RAIN_DROP_SPRITE_2));
            // A zero lastRainTime, set by reset, makes the first rain frame only stamp the time;
            // drops appear from the next frame on.
            if (lastRainTime != 0) {
                if (DrawUtil.currentTime() - lastRainTime > RAIN_DELAY) {
                    advanceDrops = 1;
                    lastRainTime = DrawUtil.currentTime();
                }
                for (int i = 0; i < dropPosX.length; i++) {

                    // Drops travel along dropPosX up to viewWidth, then are reset to the sentinel
                    // -4096 for respawn.
                    if (dropPosX[i] >= viewWidth) {
                        dropPosX[i] = -4096;
                    }
                    if (-4096 == dropPosX[i]) {
                        // A respawned drop starts between viewWidth and 0 pixels left of the
                        // screen, less the widest drop sprite, so it enters from the left fully
                        // hidden.
                        dropPosX[i] =  -Math.abs(DrawUtil.random.nextInt() % viewWidth);
                        dropPosX[i]-=maxDropWidth;
                        boolean spaced = false;
                        // Draws a new Y until it is at least 10 pixels from every other drop's Y.
                        while (!spaced) {
                            dropPosY[i] = Math.abs(DrawUtil.random.nextInt() % (DrawUtil.screenHeight-32));
                            spaced = true;
                            for (int j = 0; j < dropPosX.length; j++) {
                                if (j == i) continue;
                                if (Math.abs(dropPosY[i] - dropPosY[j]) < 10) {
                                    spaced = false;
                                    break;
                                }
                            }
                        }
                    }
                }
                for (int i = 0; i < dropPosX.length; i++) {
                    // The first half of the drops use sprite 1 and move 10 pixels per step; the
                    // rest use sprite 2 and move 5.
                    boolean small = i < dropPosX.length / 2;
                    if (small)
                        DrawUtil.drawFrame(g, RAIN_DROP_SPRITE_1, 0, dropPosX[i], 32+dropPosY[i], 4);
                    else
                        DrawUtil.drawFrame(g, RAIN_DROP_SPRITE_2, 0, dropPosX[i], 32+dropPosY[i], 4);
                    if (advanceDrops != 0) {


                        if (small) dropPosX[i] += 10;
                        else dropPosX[i] += 5;
                    }

                }
            } else {
                lastRainTime = DrawUtil.currentTime();
            }
        }


    }

    public static int getThemeIndex() {
        return themeIndex;
    }

    /**
     * Clears the scenery sprites, picks a theme other than the previous one, and restarts the
     * timers, the camera basis and the drops for a new scene.
     */
    public static void reset() {
        SpriteTable.removeSpritesOwnedBy(SCENERY_OWNER);
        do {
            themeIndex = Math.abs(DrawUtil.random.nextInt()) % THEMES.length;
        } while (themeIndex == lastTheme);
        lastTheme = themeIndex;
        lastPulseTime=0;
        blockStart=-1;
        blockCooldownStart=0;
        lastFlashTime=0;
        DrawUtil.setFontPalette(THEMES[themeIndex][0], 0);
        // The camera basis comes from one fixed angle; viewAngle's rotation is applied later in
        // projectPoint.
        int c = DrawUtil.cos(35840), s = DrawUtil.sin(35840);
        CAM_X=s;
        CAM_Z =c;
        CAM_COS=-c;
        CAM_SIN=s;
        TILT_Y1=-1024;
        for (int i2 = 0; i2 < dropPosX.length; i2++) {
            dropPosX[i2] = -4096;
            dropPosY[i2] = -4096;
        }
        lastRainTime=0;

    }

    static {
        // Example with screenHeight 160: HORIZON_Y = 32+128*60/100 = 108, FLOOR_HEIGHT = 52,
        // centerY = (108+108+52)/2 = 134, and GRID_SPAN_Z = 2457600/119 = 20652.
        GRID_SPAN_Z = 15360 * DrawUtil.screenHeight / 119;
        THEMES = new int[][]{{24, 1572865, 1572864, 1572866, 5725020, 3486770, 5856342, 3947320}, {22, 1441793, 1441792, 1441795, 5133629, 5133629, 11577735, 6776900}, {28, 1835009, 1835008, 1835010, 16768148, 16768148, 16500864, 14240308}, {29, 1900547, 1900544, 1900548, 11441262, 11441262, 11046251, 6115423}};
        // Starting at -1 lets the first reset accept any theme.
        lastTheme = -1;
        themeIndex = 0;
        viewAngle = 0;
        cachedAngle = -1;
        gridCamX = -1;
        gridCamZ = -1;
        HORIZON_Y = 32 + (DrawUtil.screenHeight - 32) * 60 / 100;
        viewWidth = DrawUtil.screenWidth-0;
        FLOOR_HEIGHT = DrawUtil.screenHeight - HORIZON_Y;
        centerX = (0 + viewWidth) / 2;
        centerY = (HORIZON_Y+HORIZON_Y + FLOOR_HEIGHT) / 2;
        CAM_RADIUS = 3 * 1024 * DrawUtil.sin(35840) >> 10;
        HORIZON_CAMERA_OFFSET = 3 * 1024 * DrawUtil.cos(35840) >> 10;
        PHASES = new int[][]{{1, 1572867, 4, 70, 100}, {0, 0, 0, 0, 100}, {1, 1572867, 4, 70, 100}, {0, 0, 0, 0, 100}, {1, 1572868, 70, 75, 100}, {0, 0, 0, 0, 100}, {1, 1572868, 70, 75, 100}, {0, 0, 0, 0, 100}, {0, 0, 0, 0, 2000}};
        blockPath = new int[]{0, 15 - 2, 11, 7 + 2, 3, 15, 0+0, 20 + 2, 4, 28 + 2, 10, 33 + 2, 12, 41 + 2, 8, 46, 4, 46};
        phaseIndex = 0;
    }
}
