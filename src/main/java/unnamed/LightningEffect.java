/*
 * Draws lightning-style effects with Graphics, using fixed-point trigonometry and a shared Random.
 * setupLevel builds, for one of three strengths, three chains of short slanted segments placed in
 * stacked vertical bands. drawChains then moves those segments down and to the left each frame,
 * resets them when they reach the lower band or go out of range, and plays ring sparks where they
 * land. drawBolt separately draws a zigzag bolt, single or forked, from the top edge on frames
 * chosen from GameScreen.elapsed. All state is static, so setupLevel must run before drawChains.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class LightningEffect {

  
    /**
     * Quarter-wave tables of 65 entries, index 0 to 0x40, with 4096 standing for 1.0; cosTable is
     * sinTable reversed.
     */
    private static final short[] sinTable = {
        0, 100, 200, 301, 401, 501, 601, 700,
        799, 897, 995, 1092, 1189, 1284, 1379, 1474,
        1567, 1659, 1751, 1841, 1930, 2018, 2105, 2191,
        2275, 2358, 2439, 2519, 2598, 2675, 2750, 2824,
        2896, 2966, 3034, 3101, 3166, 3229, 3289, 3348,
        3405, 3460, 3513, 3563, 3612, 3658, 3702, 3744,
        3784, 3821, 3856, 3889, 3919, 3947, 3973, 3996,
        4017, 4035, 4051, 4065, 4076, 4084, 4091, 4094,
        4096
    };
    private static final short[] cosTable = {
        4096, 4094, 4091, 4084, 4076, 4065, 4051, 4035,
        4017, 3996, 3973, 3947, 3919, 3889, 3856, 3821,
        3784, 3744, 3702, 3658, 3612, 3563, 3513, 3460,
        3405, 3348, 3289, 3229, 3166, 3101, 3034, 2966,
        2896, 2824, 2750, 2675, 2598, 2519, 2439, 2358,
        2275, 2191, 2105, 2018, 1930, 1841, 1751, 1659,
        1567, 1474, 1379, 1284, 1189, 1092, 995, 897,
        799, 700, 601, 501, 401, 301, 200, 100,
        0
    };

    /**
     * Angles run 0..255 for a full turn, so 0x40 is a quarter turn; the result is scale times
     * cosine, with 4096 standing for 1.0.
     */
    public static final int scaledCos(int scale, int angle) {
        // The angle is folded into the first quarter before the lookup: 0xA0 becomes 0x100 - 0xA0
        // = 0x60, then 0x80 - 0x60 = 0x20. cosTable[0x20] is 2896, so scale 10 gives 28960 >> 12 =
        // 7, negated to -7 because 0xA0 lies between 0x40 and 0xC0. The angle must be 0 to 0xFF,
        // since a negative one would index before the table.
        int index = angle;
        if (index >= 0x80) {
            index = 0x100 - angle;
        }
        if (index > 0x40) {
            index = 0x80 - index;
        }
        final int value = (scale * cosTable[index]) >> 12;
        return (angle > 0x40 && angle < 0xc0) ? (-value) : value;
    }

    /**
     * Same folding as scaledCos; sign flips only for angles above 0x80.
     */
    public static final int scaledSin(int scale, int angle) {
        // For example, angle 0x20 with scale 10 reads sinTable[0x20] = 2896 and returns 7; angle
        // 0xE0 folds to the same entry and returns -7.
        int index = angle;
        if (index >= 0x80) {
            index = 0x100 - angle;
        }
        if (index > 0x40) {
            index = 0x80 - index;
        }
        final int value = (scale * sinTable[index]) >> 12;
        return angle > 0x80 ? (-value) : value;
    }

    /**
     * Returns 0 to maxValue - 1 for a positive maxValue, and 0 for maxValue 0, which covers empty
     * ranges.
     */
    public static final int randomBelow(int maxValue) {
        if (maxValue == 0) {
            return 0;
        }

        return Math.abs(random.nextInt()) % maxValue;
    }

    public static final Random random = new Random();
    /**
     * chainSegments[chain][segment] holds x1, y1, x2, y2 of one line, the first point being the
     * upper-right end.
     */
    private static int[][][] chainSegments = null;
    private static int shortMin = 15;
    private static int shortMax = 23;
    private static int mediumMin = 23;
    private static int mediumMax = 35;
    private static int longMin = 37;
    private static int longMax = 55;
    private static int minLen = 0;
    private static int maxLen = 0;
    private static int chainCount = 3;
    private static int segmentCount = 0;
    /**
     * chainBounds[chain] holds xMin, xMax, yMin and yMax for placing that chain's segment starts.
     */
    private static int[][] chainBounds = null;
    /**
     * Length of the most recently generated segment; resetSegment reuses it, so every reset after
     * setup gets the length drawn last.
     */
    private static int segmentLen = 0;
    private static int stepSpeed = 0;
    private static byte sparkWidth = 0;
    private static byte sparkHeight = 0;
    /**
     * Spark slot states: 0 means free, 1 to 3 are animation frames.
     */
    private static byte[] sparkActive = null;
    private static int[][] sparkPos = null;
    public static int colorIndex = 0;
    public static int maxAlpha = 0xff;
    public static boolean enabled = false;
    public static int tick = 0;

    /**
     *创建闪电效果 共三种*
     */
    public static void setupLevel(int level) {
        // Only levels 0, 1 and 2 set sizes; any other level keeps the previous counts, lengths and
        // spark arrays.
        chainSegments = new int[chainCount][][];
        switch (level) {
            case 0:
                // Level 0 gives two segments per chain, lengths 15 to 22, a 4 by 2 spark and one
                // spark slot; levels 1 and 2 increase each of these.
                segmentCount = 2;
                minLen = shortMin;
                maxLen = shortMax;
                sparkWidth = 4;
                sparkHeight = 2;
                sparkActive = new byte[1];
                sparkPos = new int[sparkActive.length][];
                for (int i = 0; i < sparkPos.length; i++) {
                    sparkPos[i] = new int[2];
                }
                break;
            case 1:
                segmentCount = 3;
                minLen = mediumMin;
                maxLen = mediumMax;
                sparkWidth = 6;
                sparkHeight = 4;
                sparkActive = new byte[2];
                sparkPos = new int[sparkActive.length][];
                for (int i = 0; i < sparkPos.length; i++) {
                    sparkPos[i] = new int[2];
                }
                break;
            case 2:
                segmentCount = 4;
                minLen = longMin;
                maxLen = longMax;
                sparkWidth = 8;
                sparkHeight = 6;
                sparkActive = new byte[4];
                sparkPos = new int[sparkActive.length][];
                for (int i = 0; i < sparkPos.length; i++) {
                    sparkPos[i] = new int[2];
                }
                break;
        }
        // chainSegments is replaced on every call, so segments from an earlier level are
        // discarded.
        for (int i = 0; i < chainSegments.length; i++) {
            chainSegments[i] = new int[segmentCount][];
            for (int j = 0; j < chainSegments[i].length; j++) {
                chainSegments[i][j] = new int[4];
            }
        }
        chainBounds = new int[chainCount][];
        // Chains stack down the screen. With a 320-pixel screen at level 0, chain 0 spans y -160
        // to 0, chain 1 spans 0 to 160 and chain 2 spans 160 to 320 - 40 - 8 = 272. The last band
        // is cut by 40 plus the spread of segment lengths, and every band runs in x from 20 to
        // screenWidth + 40.
        for (int i = 0; i < chainCount; i++) {
            chainBounds[i] = new int[4];
            chainBounds[i][0] = 20;
            chainBounds[i][1] = GameScreen.screenWidth + 40;
            if (i == 0) {
                chainBounds[i][2] = -GameScreen.screenHeight / 2;
                chainBounds[i][3] = GameScreen.screenHeight / (chainCount - 1) * i;
            } else if (i == chainCount - 1) {
                chainBounds[i][2] = chainBounds[i - 1][3];
                chainBounds[i][3] = GameScreen.screenHeight / (chainCount - 1) * i - 40 - (maxLen - minLen);
            } else {
                chainBounds[i][2] = chainBounds[i - 1][3];
                chainBounds[i][3] = GameScreen.screenHeight / (chainCount - 1) * i;
            }
        }

        for (int i = 0; i < chainCount; i++) {
            for (int j = 0; j < segmentCount; j++) {
                chainSegments[i][j][0] = randomBelow(chainBounds[i][1] - chainBounds[i][0]) + chainBounds[i][0];
                chainSegments[i][j][1] = randomBelow(chainBounds[i][3] - chainBounds[i][2]) + chainBounds[i][2];
                // Each segment slants down and to the left: length 20 puts the second point 10
                // pixels left of and 16 pixels below the first.
                segmentLen = randomBelow(maxLen - minLen) + minLen;
                chainSegments[i][j][2] = chainSegments[i][j][0] - (segmentLen * 50) / 100;
                chainSegments[i][j][3] = chainSegments[i][j][1] + (segmentLen * 83) / 100;
            }
        }
    }

    /**
     * 绘制闪电火花*
     */
    private static void drawSpark(Graphics g, int x, int y, int state) {
        // State 1 draws the small ellipse, 2 adds one twice its size, and 3 keeps only the large
        // one, so a spark grows over three frames.
        switch (state) {
            case 1:
               g.drawArc(x - (sparkWidth >> 1), y - (sparkHeight >> 1), sparkWidth, sparkHeight, 0, 360);
                break;
            case 2:
                g.drawArc(x - (sparkWidth >> 1), y - (sparkHeight >> 1), sparkWidth, sparkHeight, 0, 360);
                g.drawArc(x - sparkWidth, y - sparkHeight, sparkWidth << 1, sparkHeight << 1, 0, 360);
                break;
            case 3:
                g.drawArc(x - sparkWidth, y - sparkHeight, sparkWidth << 1, sparkHeight << 1, 0, 360);
                break;
        }
    }

    /**
     * 绘制闪电 *
     */
    public static void drawChains(Graphics g, int level) {
        // level only sets the per-frame speed here (7, 13 or 25 pixels); other values keep the
        // last speed.
        g.setColor(0xffffff);
        switch (level) {
            case 0:
                stepSpeed = 7;

                break;
            case 1:
                stepSpeed = 13;

                break;
            case 2:
                stepSpeed = 25;

                break;
        }
        // Active sparks are drawn and moved on one state per call; after state 3 a slot returns to
        // 0 and can be reused.
        for (int i = 0; i < sparkActive.length; i++) {
            if (sparkActive[i] != 0) {
                drawSpark(g, sparkPos[i][0], sparkPos[i][1], sparkActive[i]);
                sparkActive[i]++;
                if (sparkActive[i] > 3) {
                    sparkActive[i] = 0;
                }
            }
        }
        for (int i = 0; i < chainCount; i++) {
            for (int j = 0; j < segmentCount; j++) {
                // Both points move left by stepSpeed and down by stepSpeed * 18 / 10, so at speed
                // 7 a segment moves 7 left and 12 down per frame.
                chainSegments[i][j][0] -= stepSpeed;

                chainSegments[i][j][1] += ((stepSpeed * 18) / 10);
                chainSegments[i][j][2] -= stepSpeed;
                chainSegments[i][j][3] += ((stepSpeed * 18) / 10);

                // When the lower point lies between half the screen height and 40 pixels above the
                // bottom, the first free spark slot is placed there; if no slot is free, no spark
                // is added.
                for (int k = 0; k < sparkActive.length; k++) {
                    if (sparkActive[k] == 0 && chainSegments[i][j][3] > GameScreen.screenHeight / 2 && chainSegments[i][j][3] < GameScreen.screenHeight - 40) {
                        sparkPos[k][0] = chainSegments[i][j][2];
                        sparkPos[k][1] = chainSegments[i][j][3];
                        sparkActive[k]++;
                        break;
                    }
                }
                // A segment whose lower point enters that band is reset, as is one whose upper y
                // is below 20 or whose lower point is past the bottom margin; the line is then
                // drawn at the new position.
                if (chainSegments[i][j][3] > GameScreen.screenHeight / 2 && chainSegments[i][j][3] < GameScreen.screenHeight - 40) {
                    resetSegment(i, j);
                } else if (chainSegments[i][j][1] < 20 || chainSegments[i][j][3] > GameScreen.screenHeight - 40) {
                    resetSegment(i, j);
                }

               g.drawLine(chainSegments[i][j][0], chainSegments[i][j][1], chainSegments[i][j][2], chainSegments[i][j][3]);
            }
        }
    }

    private static void resetSegment(int i, int j) {
        chainSegments[i][j][0] = randomBelow(chainBounds[i][1] - chainBounds[i][0]) + chainBounds[i][0];
        chainSegments[i][j][2] = chainSegments[i][j][0] - (segmentLen * 50) / 100;
        chainSegments[i][j][1] = randomBelow(chainBounds[i][3] - chainBounds[i][2]) + chainBounds[i][2];
        chainSegments[i][j][3] = chainSegments[i][j][1] + (segmentLen * 83) / 100;
    }
    private static boolean strikeRequested = false;
    private static int phase = 0;
    private static int strikeType = -1;
    private static int startX = 0;
    private static int startY = 0;
    private static int endX = 0;
    private static int endY = 0;
    private static int forkX = 0;
    private static int forkY = 0;
    private static int branchX = 0;
    private static int branchY = 0;
    private static int branchEndX = 0;
    private static int branchEndY = 0;
    private static int forkEndX = 0;
    private static int forkEndY = 0;
    /**
     * Evaluated once when the class is initialized, so it uses GameScreen.screenHeight as it is at
     * that time; a 320-pixel screen gives 240.
     */
    private static int totalLength = (GameScreen.screenHeight * 3) / 4;   //计算总长
    private static int stepLength = 10;
    private static int stepCount = 0;
    private static int margin = 20;
    private static int angle = 0;
    private static int angleRange = 60;

    /**
     * Draws a bolt only on frames where GameScreen.elapsed % 50 is 0 or 1; the whole bolt is drawn
     * in that frame.
     */
    public static void drawBolt(Graphics g) {
        //计算步骤数
        stepCount = totalLength / stepLength;
        // stepCount has just become totalLength / stepLength, for example 240 / 10 = 24 steps.
        // Each strike type clears the request after drawing, so the flag carries nothing into
        // later frames.
        if (GameScreen.elapsed % 50 < 2) {
            strikeRequested = true;
        }
        if (strikeRequested) {
            // The type is drawn again for every strike, so the two frames of one trigger can show
            // different bolts.
            strikeType = randomBelow(2);
            //加0则画单条闪电    加1则画双条闪电
            switch (strikeType) {
                case 0:
                    startX = randomBelow(GameScreen.screenWidth - (margin << 1)) + margin;
                    startY = 0;
                    // Degrees convert to 256-unit angles as (deg * 256) / 360: the start range
                    // -60..59 becomes -42..41, and its sign chooses the side the bolt leans to.
                    angle = (((randomBelow(angleRange << 1) - angleRange)) * 256) / 360;
                    for (int i = 0; i < stepCount; i++) {
                        if (i != 0) {
                            startX = endX;
                            startY = endY;
                        }
                        // Each step draws a fresh angle on the current side. The positive side
                        // stays positive, but a negative draw of -1 degree truncates to 0 and
                        // moves the bolt to the positive side from the next step.
                        if (angle >= 0) {
                            angle = (randomBelow(angleRange) * 256) / 360;
                            endX = startX + scaledSin(stepLength, angle);
                            endY = startY + scaledCos(stepLength, angle);
                        } else {
                            angle = ((randomBelow(angleRange) - angleRange) * 256) / 360;
                            // The negative angle is negated before the lookup and the sine
                            // subtracted, mirroring the step to the left while keeping the table
                            // index in range.
                            endX = startX - scaledSin(stepLength, -angle);
                            endY = startY + scaledCos(stepLength, -angle);
                        }
                        // Each step is drawn three pixels wide: a pale core line with a darker
                        // line one pixel to each side.
                        g.setColor(0xccffff);
                        g.drawLine(startX, startY, endX, endY);
                        g.setColor(0x33ccff);
                        g.drawLine(startX - 1, startY, endX - 1, endY);
                        g.drawLine(startX + 1, startY, endX + 1, endY);

                    }
                    strikeRequested = false;
                    break;
                case 1:
                    startX = randomBelow(GameScreen.screenWidth - (margin << 1)) + margin;
                    startY = 0;
                    angle = randomBelow(angleRange << 1) - angleRange;
                    angle = (angle * 256) / 360;
                    // The trunk runs 4 or 5 steps before splitting, and the branches use the rest
                    // of the stepCount steps.
                    int trunkSteps = randomBelow(2) + 4;
                    for (int i = 0; i < stepCount; i++) {
                        if (i != 0) {
                            startX = endX;
                            startY = endY;
                        }
                        if (i < trunkSteps) {
                            if (angle >= 0) {
                                angle = (randomBelow(angleRange) * 256) / 360;
                                endX = startX + scaledSin(stepLength, angle);
                                endY = startY + scaledCos(stepLength, angle);
                            } else {
                                angle = ((randomBelow(angleRange) - angleRange) * 256) / 360;
                                endX = startX - scaledSin(stepLength, -angle);
                                endY = startY + scaledCos(stepLength, -angle);
                            }
                            g.setColor(0xccffff);
                            g.drawLine(startX, startY, endX, endY);
                            g.setColor(0x33ccff);
                            g.drawLine(startX - 1, startY, endX - 1, endY);
                            g.drawLine(startX + 1, startY, endX + 1, endY);
                        } else {
                            // At the split both branches start from the trunk's last end point.
                            // Later, forkX/forkY continue from branchEndX/branchEndY and
                            // branchX/branchY from forkEndX/forkEndY, so each branch grows from
                            // its own last end.
                            if (i == trunkSteps) {
                                forkX = endX;
                                forkY = endY;
                                branchX = endX;
                                branchY = endY;
                            } else {
                                forkX = branchEndX;
                                forkY = branchEndY;
                                branchX = forkEndX;
                                branchY = forkEndY;
                            }
                            // Branch angles are drawn fresh for each step over the full -42..41
                            // range with no side kept, so branches wander both ways.
                            angle = randomBelow(angleRange << 1) - angleRange;
                            angle = (angle * 256) / 360;
                            // An angle of 0 takes the else path, where -0 reads the same entries
                            // and gives a straight step down of stepLength.
                            if (angle > 0) {
                                branchEndX = forkX + scaledSin(stepLength, angle);
                                branchEndY = forkY + scaledCos(stepLength, angle);
                            } else {
                                branchEndX = forkX - scaledSin(stepLength, -angle);
                                branchEndY = forkY + scaledCos(stepLength, -angle);
                            }
                            g.setColor(0xccffff);
                            g.drawLine(forkX, forkY, branchEndX, branchEndY);
                            g.setColor(0x33ccff);
                            g.drawLine(forkX - 1, forkY, branchEndX - 1, branchEndY);
                            g.drawLine(forkX + 1, forkY, branchEndX + 1, branchEndY);
                            angle = randomBelow(angleRange << 1) - angleRange;
                            angle = (angle * 256) / 360;
                            if (angle > 0) {
                                forkEndX = branchX + scaledSin(stepLength, angle);
                                forkEndY = branchY + scaledCos(stepLength, angle);
                            } else {
                                forkEndX = branchX - scaledSin(stepLength, -angle);
                                forkEndY = branchY + scaledCos(stepLength, -angle);
                            }
                            g.setColor(0xccffff);
                            g.drawLine(branchX, branchY, forkEndX, forkEndY);
                            g.setColor(0x33ccff);
                            g.drawLine(branchX - 1, branchY, forkEndX - 1, forkEndY);
                            g.drawLine(branchX + 1, branchY, forkEndX + 1, forkEndY);
                        }

                    }
                    strikeRequested = false;
                    break;
            }
        }
    }
}
