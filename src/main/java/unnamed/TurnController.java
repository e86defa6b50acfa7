package unnamed;

import javax.microedition.lcdui.Graphics;

public class TurnController
{
    /**
     * Per-side state (index 0 and 1, the opponent of side n is 1 - n):
     *   -1 = inactive
     *   otherwise the index of the running step sequence in stepTable;
     *   sequence 2 gets extra handling for the opponent.
     */

    private static final int[] colorTable = {
            13, 16777083, 33,
            14, 16777215, 73,
            13, 16777083, 27,
            14, 16777215, 49
    };

    // stepTable[n*3 + 0] = number of steps in the sequence
    // stepTable[n*3 + 1] = animation parameter passed on each step
    // stepTable[n*3 + 2] = input bit that advances the sequence
    private static final byte[] stepTable = {
            4, 3, 7,
            1, 1, 3,
            2, 4, 7,
            2, 3, 7,
            1, 0, 8
    };

    private static int[] runningSequence = new int[2];
    private static int activeCount;
    private static boolean[] toggled;
    private static boolean[] armed;
    private static int[] stepCounts;
    private static int[] pendingResult;

    // turnPlan[0] = command built from the scene theme at reset
    // turnPlan[1] = command built from direction index 4
    private static int[] turnPlan;

    static
    {
        stepCounts = new int[2];
        pendingResult = new int[2];
        toggled = new boolean[2];
        armed = new boolean[2];
        turnPlan = new int[] {-1, DrawUtil.packPair(0, 4)};
    }

    public static boolean isActive()
    {
        return activeCount != 0;
    }

    public static int getResult(int turn)
    {
        return pendingResult[turn];
    }

    public static boolean opponentIdle(int turn)
    {
        // An opponent with no running sequence (-1) is idle, which includes the state after reset
        // before any startTurn.
        if (runningSequence[1 - turn] == -1)
        {
            return true;
        }
        return false;
    }

    public static boolean canAct(int turn)
    {
        if (runningSequence[1 - turn] == 2)
        {
            return false;
        }
        return true;
    }

    public static boolean reachedEnd(int turn)
    {
        switch (runningSequence[turn])
        {
        case -1:
        case 2:
            break;
        default:
            // This is true one step before completion, when the next advanceStep call will reach
            // the limit. Sequence 2 and an inactive side never report this.
            if (stepCounts[turn] + 1 == getLimit(runningSequence[turn]))
            {
                return true;
            }
            break;
        }
        return false;
    }

    // Called once per game tick. Advances each active side's sequence when
    // its trigger input bit is set.
    public static void updateTurns()
    {
        if (!isActive())
        {
            return;
        }
        for (int turn = 0; turn != 2; ++turn)
        {
            if (runningSequence[turn] == -1)
                continue;
            // Each stepTable row is three bytes, so the row for sequence n starts at n*3; sequence
            // 4, for example, starts at index 12.
            int n = runningSequence[turn] * 3;
            // The trigger byte is a bit position, not a mask: a value of 7 tests bit 7 (128) of
            // the input bits and a value of 8 tests bit 8 (256).
            boolean inputPressed = (DrawUtil.getInputBits(turn) & 1 << stepTable[n + 2]) != 0;
            if (inputPressed)
            {
                advanceStep(turn, runningSequence[turn]);
            }
            // For sides with control type 2, action mode 3 marks the opponent's result
            if (DrawUtil.controlType[turn] == 2)
            {
                switch (DrawUtil.getActionMode(turn))
                {
                case 3:
                    // A result of -1 is cleared back to 0 only when this side's turn ends through
                    // endTurn.
                    pendingResult[1 - turn] = -1;
                    break;
                default:
                    break;
                }
            }
        }
    }

    // Advance step counter. Returns true when the sequence is complete.
    public static boolean advanceStep(int turn, int sequence)
    {
        // The counter is incremented before the comparison, so a sequence with a limit of 4 runs
        // three animation steps and reports completion on the fourth call. A limit of 1 completes
        // on the first call.
        if (++stepCounts[turn] < getLimit(sequence))
        {
            // Each sequence passes its own animation parameter
            DrawUtil.setAnimation(turn, DrawUtil.currentTime(), 3, DrawUtil.attackValues[turn][20], false, stepTable[sequence * 3 + 1]);
            return false;
        }
        switch (sequence)
        {
        case 2:
            // The arming only pays off here. blockOpponent sets armed on the opponent while this
            // side runs sequence 2, and finishing sequence 2 consumes that flag once.
            if (armed[1 - turn])
            {
                armed[1 - turn] = false;
                DrawUtil.setFighterState(1 - turn, 7, 3);
            }
            break;
        }
        return true;
    }

    public static int alternateRecoil(int turn)
    {
        toggled[turn] = !toggled[turn];
        // The flag flips on every call: the first call after reset returns 5, the next returns 6,
        // and so on alternately.
        if (!toggled[turn])
        {
            return 6;
        }
        return 5;
    }

    public static int getSpeed(int turn)
    {
        int duration = DrawUtil.getAnimationLength(turn, 3, DrawUtil.currentTime());
        if (duration > 0)
        {
            // The length is measured in game-tick units per 1000. For example, with fighterDistance -
            // scaledLimitF = 70 and a duration of 400, the result is 2*100*1000/400 = 500. A zero
            // or negative duration returns 0 to avoid division by zero.
            return 2 * (DrawUtil.fighterDistance - GameTuning.scaledLimitF + 30) * 1000 / duration;
        }
        return 0;
    }

    public static boolean blockOpponent(int turn)
    {
        if (runningSequence[1 - turn] == 2)
        {
            DrawUtil.setAnimation(turn, DrawUtil.currentTime(), 4, DrawUtil.attackValues[turn][3], false, 0);
            armed[turn] = true;
            return false;
        }
        return true;
    }

    // Maps the scene theme index to a direction index for DrawUtil.makeCommand(0, N)
    private static int mapDirection()
    {
        switch (SceneRenderer.getThemeIndex())
        {
        case 0:
            return 0;
        case 1:
            return 3;
        case 2:
            return 2;
        case 3:
            return 1;
        default:
            return -1;
        }
    }

    public static void endTurn(int turn)
    {
        // Start and end calls must stay paired, because activeCount is a plain counter with no
        // per-side guard. Ending a side twice, or starting an active side again, skews isActive.
        runningSequence[turn] = -1;
        pendingResult[1 - turn] = 0;
        --activeCount;
    }

    /**
     * The counter restarts at 0 so that the sequence limit is counted from this start.
     */
    public static void startTurn(int turn, int sequence)
    {
        runningSequence[turn] = sequence;
        ++activeCount;
        stepCounts[turn] = 0;
    }

    public static void reset()
    {
        // The direction comes from the current theme. Themes outside 0..3 produce makeCommand(0,
        // -1).
        turnPlan[0] = DrawUtil.packPair(0, mapDirection());
        DrawUtil.writeIntArray(0, turnPlan, turnPlan.length);
        for (int i = 0; i != 2; ++i)
        {
            // The step counts are left untouched because startTurn always zeroes them before
            // use.
            runningSequence[i] = -1;
            pendingResult[i] = 0;
            armed[i] = false;
            toggled[i] = false;
        }
        activeCount = 0;
    }

    // Draws this side's player sprite. While the opponent runs sequence 2,
    // extra layers are drawn around the sprite depending on the opponent's action mode.
    public static void renderPlayer(int turn, Graphics graphics, int x, int y, int boxX, int boxY)
    {
        if (isActive())
        {
            switch (runningSequence[1 - turn])
            {
            case 2:
                {
                    boolean flipX = DrawUtil.directionFlags[turn];
                    int opponentMode = DrawUtil.getActionMode(1 - turn);
                    switch (opponentMode)
                    {
                    case 0:
                        DrawUtil.drawPlayer(turn, graphics, flipX, 0, boxX, boxY);
                        return;
                    case 1:
                        {
                            int frame = 0;
                            int spriteId = 1245192;
                            int anchorX = 11;
                            if (!flipX)
                            {
                                frame = 1;
                                anchorX = DrawUtil.imageWidth(spriteId) - 11;
                            }
                            // Layer behind the sprite
                            DrawUtil.drawFrame(graphics, spriteId, frame, x - anchorX + 14, y - 7, 0);
                            // Draw sprite on top
                            DrawUtil.drawPlayer(turn, graphics, flipX, 0, boxX, boxY);
                            // Layer in front
                            DrawUtil.drawFrame(graphics, spriteId, frame, x - anchorX, y, 0);
                            return;
                        }
                    case 2:
                        {
                            int frame = 0;
                            int spriteId = 1245191;
                            int anchorX = 29;
                            if (!flipX)
                            {
                                anchorX = DrawUtil.imageWidth(spriteId) - 29;
                                frame = 0x1;
                            }
                            // Layer behind the sprite
                            DrawUtil.drawFrame(graphics, spriteId, frame, x - anchorX, y - 24, 0);
                            // Draw sprite
                            DrawUtil.drawPlayer(turn, graphics, flipX, 0, boxX, boxY);
                            return;
                        }
                    case 3:
                        {
                            int frontFrame = 0;
                            int backFrame = 0x1;
                            final int effectY;
                            int spriteId = 1245189;
                            int anchorX = 27;
                            final int color = 16762112;

                            // Draw ellipse under the player
                            drawEllipse(graphics, x, y, color);
                            effectY = y - 52;

                            if (!flipX)
                            {
                                anchorX = DrawUtil.imageWidth(spriteId) - 27;
                                backFrame = 0;
                                frontFrame = 0x1;
                            }
                            // Layer behind the sprite
                            DrawUtil.drawFrame(graphics, spriteId, backFrame, x - anchorX + 8, effectY - 16, 0);
                            // Draw sprite
                            DrawUtil.drawPlayer(turn, graphics, flipX, 0, boxX, boxY);
                            // Layer in front
                            DrawUtil.drawFrame(graphics, spriteId, frontFrame, x - anchorX, effectY, 0);
                            return;
                        }
                    default:
                        {
                            final int anchorBase = 17;
                            // colorTable row: sprite y shift, color, layer y offset
                            int base = (opponentMode - 4) * 3;
                            int color = colorTable[base + 1];
                            // Draw colored ellipse under the player
                            drawEllipse(graphics, x, y, color);

                            // Draw a vertical column in the same color
                            graphics.setColor(color);
                            {
                                int frame = 0;
                                // The column runs from y=33 down to just above the ellipse's top
                                // row and matches its 46-pixel width.
                                graphics.fillRect(x - 23, 33, 46, y - 32 - 1);

                                int spriteId = 1245193;
                                int anchorX = anchorBase;
                                if (!flipX)
                                {
                                    anchorX = DrawUtil.imageWidth(spriteId) - anchorBase;
                                    frame = 1;
                                }

                                int yOff = 0;
                                int clipped = 0;
                                if (armed[turn])
                                {
                                    // The clip limits the effect sprite to the column, and
                                    // pushClip/popClip restore the caller's clip. Nesting is
                                    // limited to the five saved levels in GameCanvas.
                                    GameCanvas.pushClip(graphics);
                                    GameCanvas.setClipRect(graphics, x - 23, 32, 46, y - 32);
                                    DrawUtil.drawFrame(graphics, spriteId, frame, x - anchorX, y - colorTable[base + 2], 32);
                                    GameCanvas.popClip(graphics);

                                    // While armed, the player is drawn shifted down by the row's
                                    // first value, with the clipped flag set.
                                    yOff = colorTable[base + 0];
                                    clipped = 1;
                                }
                                // Draw player sprite
                                DrawUtil.drawPlayer(turn, graphics, flipX, clipped, boxX, boxY + yOff);
                            }
                            return;
                        }
                    }
                }
            // When sequence 2 matches no case above, the switch falls through to the plain draw
            // after the block.
            default:
                break;
            }
        }
        DrawUtil.drawPlayer(turn, graphics, DrawUtil.directionFlags[turn], 0, boxX, boxY);
    }

    // Draws a filled ellipse centered at the given position
    private static void drawEllipse(Graphics graphics, int x, int y, int color)
    {
        graphics.setColor(color);
        // The ellipse is centred on (x, y) and measures 46 by 12 pixels, the same width as the
        // column drawn in mode 4 and above.
        graphics.fillArc(x - 23, y - 6, 46, 12, 0, 360);
    }

    private static int getLimit(int sequence)
    {
        return stepTable[sequence * 3 + 0];
    }

    public static int sendStop()
    {
        DrawUtil.setFontPalette(0, 4);
        return 0;
    }

    public static void sendDirection()
    {
        DrawUtil.setFontPalette(0, mapDirection());
    }
}
