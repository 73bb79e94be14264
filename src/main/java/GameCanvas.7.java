/*
 * Draws one frame of a pseudo-3D road scene on a 128-pixel-wide display into the shared static
 * graphics object gfx. renderScene first walks eight road bands ahead of the camera. For each band
 * boundary it stores the world position and the projected screen left edge, row and width in the
 * parallel band arrays. A second pass paints road, grass, edges and lane markings from the nearest
 * band to the farthest, using roadTopY so farther bands paint only above what nearer ones covered.
 * Racers follow, then a far-to-near pass adds banners, shapes, buildings, sprites and each band's
 * queued RacerKart objects, so nearer scenery overlaps farther scenery.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    private static byte[] rankThresholds;
    static Graphics gfx = null;
    /**
     * When equal to 50, the start banner's checks are drawn 15 pixels lower; no other value
     * changes the drawing here.
     */
    static int currentScene;
    /**
     * Makes renderScene draw the background even when bandClipWidth[8] is not positive.
     */
    private static boolean sceneEntered;
    private static String playerName;
    private static boolean creditsShown;
    static boolean isLoaded;
    /**
     * Numerator of every projection scale: scale = (focalLength << 12) / depth, so a screen offset
     * is the world offset times focalLength over depth.
     */
    static int focalLength;
    private static int cameraDistance;
    /**
     * Added to 640 in the roadside sprite scale (640 + camOffset << 12) / dist, which is
     * then capped at 4096.
     */
    static int camOffset;
    /**
     * Heading of the first band; each later band adds its segment's entry of curveDelta to it.
     */
    static int hudY;
    /**
     * Subtracted from every segmentPitch entry, so slopes are measured relative to it.
     */
    private static int pitchBase;
    /**
     * Segment under the first band; the walk ahead wraps back to 0 after segmentCount - 1.
     */
    private static int currentSegment;
    private static int cameraCol;
    private static int camX;
    /**
     * Extra camera height, subtracted from the first boundary's ground height together with the
     * climb term.
     */
    private static int cameraHeight;
    /**
     * Screen row of height zero; a point lands at horizonY minus height times scale >> 12, so
     * greater heights go up the screen.
     */
    static int horizonY;
    private static Image pauseImage;
    /**
     * Horizontal position of the background image; a second copy is drawn 128 pixels to its left.
     */
    private static int backgroundX;
    private static int backgroundY;
    private static int colorTop;
    private static int groundColor;
    private static int horizonColor;
    private static int fogColor;
    /**
     * Depth where roadside fog starts; the fog weight rises linearly from 0 there to 256 at depth
     * 8192.
     */
    private static int fogStart;
    private static int grassColorEven;
    private static int grassColorOdd;
    /**
     * Half the road width in world units; a boundary's road spans its x minus to plus this value.
     */
    static int roadHalfWidth;
    /**
     * Number of lanes; projected widths are divided by it for closed lanes and markings, so it
     * must not be zero.
     */
    static byte laneCount;
    static int segmentCount;
    /**
     * Heading change per segment, added to the angle when the band walk enters that segment.
     */
    static int[] curveDelta;
    static int[] segmentPitch;
    /**
     * Bits 2-3 hold the number of lanes closed on the left and bits 4-5 those closed on the right,
     * each 0 to 3.
     */
    static byte[] segmentLaneFlags;
    private static byte[] shapePartCounts;
    /**
     * Indexed by shape then part; part[0] selects the kind: 0 sets a colour, 1 draws a rectangle,
     * 2 a triangle, 3 a line.
     */
    private static short[][][] shapeParts;
    /**
     * Edge width in world units per edge type, turned into pixels with a boundary's scale.
     */
    private static int[] gradientPositions;
    /**
     * Two colours per edge type, chosen by segment parity so neighbouring segments alternate.
     */
    private static int[][] gradientColors;
    /**
     * Per edge type, bit 0 puts an edge on the left of the road and bit 1 one on the right.
     */
    private static byte[] gradientTypes;
    static int[] objectHeights;
    static byte[] placementObjects;
    static short[] placementOffsets;
    /**
     * Object code per segment: the top four bits pick the kind (0x1000 sprite, 0x2000 building,
     * 0x3000 shape), bit 0x800 mirrors it and the low 11 bits index its table; 0 means none.
     */
    static short[] segmentObjects;
    /**
     * The top two bits set to 01 enable a roadside edge, bit 0x20 breaks edge continuity after the
     * segment, and the low four bits give the edge type.
     */
    static byte[] segmentShades;
    /**
     * Band arrays are indexed by boundary 0 to 8, where 8 is the far end of band 7, so each needs
     * at least nine entries.
     */
    static int[] bandSegment;
    static int[] bandX;
    static int[] bandDepth;
    static int[] bandGroundY;
    static int[] bandDirX;
    static int[] bandDirDepth;
    static int[] bandDirY;
    static int[] bandAngle;
    /**
     * (focalLength << 12) / depth for each boundary, or 0 when its band lies wholly before the
     * near plane at depth 500; triangle and line parts skip zero scales.
     */
    private static int[] bandScale;
    /**
     * Per-band clip top, left and width; the road pass sets left 0 and width 128 for every band it
     * draws.
     */
    private static int[] bandClipTop;
    private static int[] bandClipLeft;
    private static int[] bandClipWidth;
    /**
     * Reset to zero at the start of every renderScene call; the last pass draws this many entries
     * of enemyGrid for each band.
     */
    private static short[] brightness;
    private static RacerKart[][] enemyGrid;
    private static short[] ammoCounts;
    /**
     * Highest screen row reached so far by painted road, starting at 117, the bottom of the play
     * area; a farther band's strips start above it.
     */
    private static int roadTopY;
    /**
     * Projected screen left edge, even row and width of each boundary; width 0 marks a boundary
     * that was not projected.
     */
    private static int[] bandLeft;
    private static int[] bandY;
    private static int[] bandWidth;
    /**
     * Gap in world units between the road edge and a building's near face.
     */
    private static int buildingGap;
    /**
     * Shade amounts passed to blendColor: the front and left side are blended towards black, the
     * right side towards white.
     */
    private static int buildingFrontShade;
    private static int buildingLeftShade;
    private static int buildingRightShade;
    /**
     * Base colour per building; two particular values select stripe patterns 1 and 2.
     */
    private static int[] buildingColors;
    private static short[] paletteStart;
    private static short[] paletteEnd;
    private static int roadColor;
    private static int laneMarkColor;
    /**
     * Drawn last among the racers so it stays on top; its segment and progress also set the climb
     * term of the camera height.
     */
    static RacerKart player;
    static RacerKart auxObject;
    static RacerKart ghost;
    static RacerKart[] aiRacers;
    static boolean hasRecord;
    /**
     * Per pattern, entry 0 is the stripe count and entry 1 the colour of the odd stripes.
     */
    private static int[][] stripePatterns;

    // Projects the eight road bands ahead of the camera, then draws the background,
    // the road surface with its edges, the racers and the roadside scenery.
    private static void renderScene() {
        // World position of the far end of the latest band; after the loop they feed the
        // projection of boundary 8.
        int lastX = 0;
        int lastDepth = 0;
        int lastY = 0;
        int segment = currentSegment;
        int angle = hudY;
        // Slope of the current segment relative to pitchBase.
        int pitch = segmentPitch[segment] - pitchBase;
        // Starting at the negated camera coordinates puts the camera at the origin of all band
        // positions.
        int roadX = -camX;
        int roadDepth = -cameraCol;
        int baseY = -cameraDistance;
        // Height the player has risen along its own segment: progress times the segment's slope
        // factor, with >> 12 removing the 4096 scale of Assets.sin results.
        int climb = player.segProgress * Assets.sin(512 - (segmentPitch[player.segment] - pitchBase)) >> 12;
        if (player.segment != currentSegment) {
            // When the player is on another segment than currentSegment, one full band length
            // (1024 units) of the current segment's rise is added too.
            climb += Assets.sin(512 - (segmentPitch[currentSegment] - pitchBase)) << 10 >> 12;
        }
        // Ground height of boundary 0 relative to the camera; subtracting climb and lift lowers
        // the road as the player rises.
        int roadY = baseY - (climb + cameraHeight);
        int roadWidth = roadHalfWidth << 1;
        int band;
        for (band = 0; band < 8; band++) {
            brightness[band] = 0;
            ammoCounts[band] = 0;
            // Direction of this band from its heading and slope; each component carries the 4096
            // scale of Assets.sin.
            int dirX = -Assets.sin(512 - angle);
            bandAngle[band] = angle;
            int dirDepth = Assets.sin(angle) * Assets.sin(pitch) >> 12;
            int dirY = Assets.sin(512 - pitch);
            bandSegment[band] = segment;
            bandX[band] = roadX;
            bandDepth[band] = roadDepth;
            bandGroundY[band] = roadY;
            bandDirX[band] = dirX;
            bandDirDepth[band] = dirDepth;
            bandDirY[band] = dirY;
            int prevLeft = roadX - roadHalfWidth;
            int prevDepth = roadDepth;
            int prevY = roadY;
            // Each band spans 1024 units along its direction: dir << 10 >> 12 is dir / 4 with dir
            // scaled by 4096.
            roadX += dirX << 10 >> 12;
            roadDepth += dirDepth << 10 >> 12;
            roadY += dirY << 10 >> 12;
            lastX = roadX - roadHalfWidth;
            lastDepth = roadDepth;
            lastY = roadY;
            // Cleared first, so a band wholly before the near plane keeps width 0 and scale 0,
            // which the later passes treat as not drawn.
            bandWidth[band] = 0;
            bandScale[band] = 0;
            // Only bands whose far end lies past the near plane at depth 500 are projected.
            if (lastDepth >= 500) {
                // clip the near end of the band against the near plane
                if (prevDepth < 500) {
                    // Linear interpolation to depth 500: with prevDepth 200 and lastDepth 1200 the
                    // near end moves 300 / 1000, 30% of the way towards the far end.
                    prevLeft = (lastX - prevLeft) * (500 - prevDepth) / (lastDepth - prevDepth) + prevLeft;
                    prevY = (lastY - prevY) * (500 - prevDepth) / (lastDepth - prevDepth) + prevY;
                    prevDepth = 500;
                }
                // For example, with focalLength 100 and depth 1000, scale = 409600 / 1000 = 409,
                // and a point 500 units right of the centre lands at 64 + (500 * 409 >> 12) = 113.
                int scale = (focalLength << 12) / prevDepth;
                int screenY = horizonY - (prevY * scale >> 12);
                int left = 64 + (prevLeft * scale >> 12);
                int width = roadWidth * scale >> 12;
                // Rounds up to an even row because the road is painted in two-row strips: 37
                // becomes 38 and 38 stays 38.
                int evenY = screenY + 1 & ~1;
                // Widens a narrow road to 22 pixels about its centre: width 10 moves the left edge
                // by (10 - 22) >> 1 = -6.
                if (width < 22) {
                    left += width - 22 >> 1;
                    width = 22;
                } else if (width > 686) {
                    // Caps the width at 686 pixels and shifts the left edge by half the excess
                    // plus a share set by camX; with camX 0 and excess 100 it moves 50
                    // pixels.
                    int excess = width - 686;
                    left += (excess >> 1) + excess * camX / (roadHalfWidth << 1);
                    width = 686;
                }
                bandLeft[band] = left;
                bandY[band] = evenY;
                bandWidth[band] = width;
                bandScale[band] = scale;
            }
            // The next band belongs to the following segment, wrapping to 0; its curve and slope
            // apply only after the move, so band 0 uses hudY unchanged.
            segment++;
            if (segment >= segmentCount) {
                segment = 0;
            }
            angle += curveDelta[segment];
            pitch = segmentPitch[segment] - pitchBase;
        }
        // Projects boundary 8, the far end of band 7; unlike the loop there is no near-plane clip
        // or upper width cap, and lastDepth 0 leaves it at width 0.
        if (lastDepth != 0) {
            int scale = (focalLength << 12) / lastDepth;
            int screenY = horizonY - (lastY * scale >> 12);
            int left = 64 + (lastX * scale >> 12);
            int width = roadWidth * scale >> 12;
            int evenY = screenY + 1 & ~1;
            bandX[band] = roadX;
            bandDepth[band] = roadDepth;
            bandGroundY[band] = roadY;
            if (width < 22) {
                left += width - 22 >> 1;
                width = 22;
            }
            bandLeft[band] = left;
            bandY[band] = evenY;
            bandWidth[band] = width;
            bandScale[band] = scale;
        } else {
            bandWidth[band] = 0;
        }
        // bandClipWidth[8] is set to 128 at the end of every call, so from the second call on this
        // test passes.
        if (bandClipWidth[8] > 0 || sceneEntered) {
            int height = pauseImage.getHeight();
            int bottom;
            // roadTopY still holds the previous call's value here, since it is reset to 117 only
            // after this block; the image height is cut to end there.
            if ((bottom = backgroundY + height) > roadTopY) {
                height = roadTopY - backgroundY;
                bottom = roadTopY;
            }
            // Fills sky from the play area top at row 20 down to the image top or the old road
            // top, whichever is higher.
            if (backgroundY > 20) {
                gfx.setColor(colorTop);
                gfx.fillRect(0, 20, 128, Math.min(backgroundY, roadTopY) - 20);
            }
            gfx.setColor(groundColor);
            if (height > 0) {
                // Limits drawing to rows 20 to 116; this clip stays in force for everything drawn
                // later in the call.
                gfx.setClip(0, 20, 128, 97);
                // The image top sits 48 rows above the projected far end of the road, and sky
                // fills any rows above it.
                if (20 < bandY[8] - 48) {
                    gfx.setColor(colorTop);
                    gfx.fillRect(0, 20, 128, bandY[8] - 48 - 20);
                }
                int imageY = bandY[8] - 48;
                // Anchor 20 is Graphics.TOP | Graphics.LEFT; the second copy, one screen width to
                // the left, covers the area left of backgroundX.
                gfx.drawImage(pauseImage, backgroundX, imageY, 20);
                gfx.drawImage(pauseImage, backgroundX - 128, imageY, 20);
            }
            if (bottom < roadTopY) {
                gfx.setColor(horizonColor);
            }
        }
        // Edge state carried between bands, so an edge's far end in one band becomes its near end
        // in the next.
        int prevClosedLeft = 0;
        int prevClosedRight = 0;
        int leftEdgeX = 0;
        int rightEdgeX = 0;
        int edgeStarted = 0;
        int hasLeftEdge = 0;
        int hasRightEdge = 0;
        int segmentIndex = currentSegment;
        // Reset to the play area bottom before the road pass walks forward from the nearest band.
        roadTopY = 117;
        int topY = 117;
        gfx.setColor(16711680);
        // road surface, front band first
        for (int row = 0; row < 8; row++) {
            int leftDone = 0;
            int rightDone = 0;
            // A band of width 0 was not projected, but the segment index still advances so later
            // bands stay on their own segments.
            if (bandWidth[row] == 0) {
                segmentIndex++;
                if (segmentIndex >= segmentCount) {
                    segmentIndex = 0;
                }
            } else {
                bandClipTop[row] = topY;
                bandClipLeft[row] = 0;
                bandClipWidth[row] = 128;
                int nearLeft = bandLeft[row];
                int nearY = bandY[row];
                int nearWidth = bandWidth[row];
                // Far values come from the next boundary, so drawing band 7 reads boundary 8.
                int farLeft = bandLeft[row + 1];
                int farY = bandY[row + 1];
                int farWidth = bandWidth[row + 1];
                // lanes closed on the left and on the right of this segment
                int closedLeft = segmentLaneFlags[segmentIndex] >> 2 & 3;
                int closedRight = segmentLaneFlags[segmentIndex] >> 4 & 3;
                int roadLeftNear;
                int roadLeftFar;
                int roadWidthNear;
                int roadWidthFar;
                // With no closed lanes the open road is the whole projected road.
                if (closedLeft <= 0 && closedRight <= 0) {
                    roadLeftNear = nearLeft;
                    roadLeftFar = farLeft;
                    roadWidthNear = nearWidth;
                    roadWidthFar = farWidth;
                } else if (closedLeft + closedRight >= laneCount) {
                    roadLeftNear = nearLeft + (nearWidth >> 1);
                    roadLeftFar = farLeft + (farWidth >> 1);
                    roadWidthNear = 0;
                    roadWidthFar = 0;
                } else {
                    // For example, with 4 lanes, 1 closed on the left and width 80, each lane is
                    // 20 pixels, so the open road starts 20 pixels in and is 60 wide.
                    int laneWidthNear = nearWidth / laneCount;
                    int laneWidthFar = farWidth / laneCount;
                    int cutLeftNear = laneWidthNear * closedLeft;
                    int cutLeftFar = laneWidthFar * closedLeft;
                    roadLeftNear = nearLeft + cutLeftNear;
                    roadWidthNear = nearWidth - (cutLeftNear + laneWidthNear * closedRight);
                    roadLeftFar = farLeft + cutLeftFar;
                    roadWidthFar = farWidth - (cutLeftFar + laneWidthFar * closedRight);
                }
                // A change in the closed lanes restarts the edges, since their carried positions
                // no longer match the road.
                if (closedLeft != prevClosedLeft || closedRight != prevClosedRight) {
                    edgeStarted = 0;
                }
                prevClosedLeft = closedLeft;
                prevClosedRight = closedRight;
                byte edgeFlags = segmentShades[segmentIndex];
                // The band is drawn only when its near row is at or below row 20 and its far row
                // at or above row 117, so it reaches the play area.
                if (nearY >= 20 && farY <= 117) {
                    // A far row below the near row means the road falls away past a crest; nothing
                    // is painted and only the clip top is recorded.
                    if (nearY < farY) {
                        if (nearY < topY) {
                            topY = nearY + 1;
                        }
                        bandClipTop[row] = topY;
                    } else if (nearY >= farY) {
                        // Strips start two rows above the road already painted by nearer bands, or
                        // at row 115 if the near row lies past the play area bottom.
                        int lineY = nearY;
                        if (nearY >= roadTopY) {
                            lineY = roadTopY - 2;
                        } else if (lineY >= 117) {
                            lineY = 115;
                        }
                        // Strips stop at the play area top, row 20.
                        if (farY < 20) {
                            farY = 20;
                        }
                        if (lineY >= farY && bandClipWidth[row] > 0) {
                            // Grass alternates with segment parity, like the edge colours.
                            int grassColor = (segmentIndex & 1) == 0 ? grassColorEven : grassColorOdd;
                            // An edge is drawn only when the top two flag bits are 01.
                            if ((edgeFlags & 0xc0) == 64) {
                                int edgeType = edgeFlags & 0xf;
                                int edgeColor = gradientColors[edgeType][segmentIndex & 1];
                                int edgeWidth = gradientPositions[edgeType];
                                int farScale = bandScale[row + 1];
                                // A fresh edge takes its near end from this band's own near road
                                // edge; otherwise leftEdgeX and rightEdgeX still hold the previous
                                // band's far ends.
                                if (edgeStarted == 0) {
                                    hasLeftEdge = 0;
                                    hasRightEdge = 0;
                                    byte sides = gradientTypes[edgeType];
                                    int nearEdgeWidth = edgeWidth * bandScale[row] >> 12;
                                    if ((sides & 1) != 0) {
                                        leftEdgeX = roadLeftNear - nearEdgeWidth;
                                        hasLeftEdge = 1;
                                    }
                                    if ((sides & 2) != 0) {
                                        rightEdgeX = roadLeftNear + roadWidthNear + nearEdgeWidth;
                                        hasRightEdge = 1;
                                    }
                                    edgeStarted = 1;
                                }
                                int farEdgeWidth = edgeWidth * farScale >> 12;
                                int leftCover = 0;
                                // With all lanes closed the whole span between the band's rows
                                // takes the edge colour and no grass is needed.
                                if (roadWidthNear == 0 && roadWidthFar == 0) {
                                    gfx.setColor(edgeColor);
                                    gfx.fillRect(0, farY, 128, nearY - farY);
                                    leftDone = 1;
                                    rightDone = 1;
                                } else {
                                    // The left edge boundary runs from (nearX, bottom) to (farX,
                                    // top); grass is painted up to four pixels inside the road
                                    // first, then the edge area over it.
                                    if (hasLeftEdge != 0) {
                                        int edgeNear = leftEdgeX;
                                        int edgeFar;
                                        leftEdgeX = edgeFar = roadLeftFar - farEdgeWidth;
                                        int fillColor = edgeColor;
                                        int outerColor = grassColor;
                                        int top = farY;
                                        int bottom = nearY;
                                        int innerFar = roadLeftFar + 4;
                                        int innerNear = roadLeftNear + 4;
                                        int farX = edgeFar;
                                        int nearX = edgeNear;
                                        int cutY = bottom;
                                        int stripX;
                                        int stripY;
                                        int outerX;
                                        // When the boundary slants right going up, the slanted
                                        // piece spans nearX to farX and the solid fill covers 0 to
                                        // nearX.
                                        if (farX > nearX) {
                                            if (nearX < 0) {
                                                // Cuts the boundary where it crosses x 0: with top
                                                // 60, bottom 100, farX 10 and nearX -30, cutY = 60 +
                                                // 40 * -10 / -40 + 1 = 71.
                                                cutY = top + (bottom - top) * (0 - farX) / (nearX - farX) + 1;
                                                nearX = 0;
                                            }
                                            stripX = nearX;
                                            stripY = top;
                                            outerX = farX;
                                        } else {
                                            if (farX < 0) {
                                                farX = 0;
                                            }
                                            stripX = farX;
                                            stripY = bottom;
                                            outerX = nearX;
                                        }
                                        int max;
                                        // Nothing is drawn when the road's inner edge, four pixels
                                        // in, lies at or left of x 0.
                                        if ((max = Math.max(innerNear, innerFar)) > 0) {
                                            if (max > outerX) {
                                                gfx.setColor(outerColor);
                                                gfx.fillRect(stripX, top, max - stripX, bottom - top);
                                            }
                                            gfx.setColor(fillColor);
                                            if (outerX > 0) {
                                                // Passes the three corners of the slanted piece: the
                                                // near point, possibly cut at the screen side, the
                                                // far point and the strip corner.
                                                drawAnimFrame(nearX, cutY, farX, top, stripX, stripY);
                                            }
                                            if (stripX > 0) {
                                                gfx.fillRect(0, top, stripX, bottom - top);
                                            }
                                        }
                                        leftDone = 1;
                                        // Rightmost x of the left road edge, used to keep the
                                        // right side's grass from painting over the left side.
                                        leftCover = Math.max(roadLeftNear, roadLeftFar);
                                    }
                                    if (hasRightEdge != 0) {
                                        int edgeNear = rightEdgeX;
                                        int edgeFar;
                                        rightEdgeX = edgeFar = roadLeftFar + roadWidthFar + farEdgeWidth;
                                        int fillColor = edgeColor;
                                        int outerColor = grassColor;
                                        int minX = leftCover;
                                        int top = farY;
                                        int bottom = nearY;
                                        int innerFar = roadLeftFar + roadWidthFar - 4;
                                        int innerNear = roadLeftNear + roadWidthNear - 4;
                                        int farX = edgeFar;
                                        int nearX = edgeNear;
                                        int cutY = bottom;
                                        int stripX;
                                        int outerX;
                                        int stripY;
                                        if (farX < nearX) {
                                            if (nearX > 128) {
                                                // Cuts at x 128, mirroring the left side: with top
                                                // 60, bottom 100, farX 120 and nearX 160, cutY = 60
                                                // + 40 * 8 / 40 + 1 = 69.
                                                cutY = top + (bottom - top) * (128 - farX) / (nearX - farX) + 1;
                                                nearX = 128;
                                            }
                                            stripX = nearX;
                                            outerX = farX;
                                            stripY = top;
                                        } else {
                                            if (farX > 128) {
                                                farX = 128;
                                            }
                                            stripX = farX;
                                            outerX = nearX;
                                            stripY = bottom;
                                        }
                                        int min;
                                        if ((min = Math.min(innerNear, innerFar)) < 128) {
                                            if (min < outerX) {
                                                gfx.setColor(outerColor);
                                                // Right-side grass never starts left of the left
                                                // edge's cover.
                                                if (min < minX) {
                                                    min = minX;
                                                }
                                                gfx.fillRect(min, top, stripX - min, bottom - top);
                                            }
                                            gfx.setColor(fillColor);
                                            if (outerX < 128) {
                                                drawAnimFrame(nearX, cutY, farX, top, stripX, stripY);
                                            }
                                            if (stripX < 128) {
                                                gfx.fillRect(stripX, top, 128 - stripX, bottom - top);
                                            }
                                        }
                                        rightDone = 1;
                                    }
                                }
                            }
                            // Without a drawn left edge, grass fills from x 0 to four pixels
                            // inside the road; the road strips painted next cover the overlap.
                            if (leftDone == 0) {
                                int grassRight = Math.max(roadLeftNear, roadLeftFar) + 4;
                                int min = Math.min(grassRight, 128);
                                if (0 < min) {
                                    gfx.setColor(grassColor);
                                    gfx.fillRect(0, farY, min, nearY - farY);
                                }
                            }
                            if (rightDone == 0) {
                                int grassLeft = Math.min(roadLeftNear + roadWidthNear, roadLeftFar + roadWidthFar) - 4;
                                int max = Math.max(grassLeft, 0);
                                if (128 > max) {
                                    gfx.setColor(grassColor);
                                    gfx.fillRect(max, farY, 128 - max, nearY - farY);
                                }
                            }
                            // 16.16 fixed-point steps of the road's left edge and width per scanline
                            int leftStep = (farLeft - nearLeft << 16) / (farY - nearY - 1);
                            int widthStep = (farWidth - nearWidth << 16) / (farY - nearY - 1);
                            // With nearLeft 30, farLeft 40, nearY 100 and farY 60, leftStep is (10
                            // << 16) / -41, about -0.24 pixel per row, so each two-row step up
                            // adds about 0.49 pixel.
                            int lineLeft = (nearLeft << 16) + (lineY - nearY) * leftStep;
                            int lineWidth = (nearWidth << 16) + (lineY - nearY) * widthStep;
                            int leftStep2 = leftStep << 1;
                            int widthStep2 = widthStep << 1;
                            // With every lane closed no strips are painted and the road top
                            // becomes the band's far row.
                            if (closedLeft + closedRight < laneCount) {
                                while (lineY >= farY) {
                                    int width = lineWidth >> 16;
                                    int fullWidth = width;
                                    int openWidth = width;
                                    int left = lineLeft >> 16;
                                    // Closed lanes are cut from each row's interpolated width, as
                                    // for the band ends.
                                    int cut = fullWidth / laneCount * closedLeft;
                                    int openLeft = left + cut;
                                    int openW = openWidth - (cut + fullWidth / laneCount * closedRight);
                                    // Clips the open span to the band clip, which the road pass
                                    // set to 0 and 128 wide.
                                    int overLeft = openLeft - bandClipLeft[row];
                                    int laneStart = openLeft;
                                    if (overLeft < 0) {
                                        openW += overLeft;
                                        openLeft = bandClipLeft[row];
                                    }
                                    int overRight;
                                    if ((overRight = bandClipLeft[row] + bandClipWidth[row] - (openLeft + openW)) < 0) {
                                        openW += overRight;
                                    }
                                    int surfaceColor = roadColor;
                                    int markColor = laneMarkColor;
                                    gfx.setColor(surfaceColor);
                                    // Each strip is two rows high, matching the two-row step of
                                    // lineY.
                                    fillClippedRect(openLeft, lineY, openW, 2);
                                    int openLanes = laneCount - closedLeft - closedRight;
                                    // lane markings on every other segment
                                    if (bandSegment[row] % 2 == 1 && openLanes > 1) {
                                        gfx.setColor(markColor);
                                        int laneWidth;
                                        int markWidth;
                                        // Markings are a tenth of a lane wide, at least one pixel.
                                        if ((markWidth = (laneWidth = fullWidth / laneCount) / 10) < 1) {
                                            markWidth = 1;
                                        }
                                        for (int lane = 1; lane < openLanes; lane++) {
                                            // Positions come from laneStart, the unclipped open
                                            // left edge, so markings stay on lane boundaries when
                                            // the strip is clipped.
                                            fillClippedRect(laneStart + laneWidth * lane - markWidth / 2, lineY, markWidth, 2);
                                        }
                                    }
                                    lineY -= 2;
                                    lineLeft -= leftStep2;
                                    lineWidth -= widthStep2;
                                }
                                // The last painted strip's row becomes the limit for farther
                                // bands.
                                roadTopY = lineY + 2;
                            } else {
                                roadTopY = farY;
                            }
                        }
                    }
                }
                // Advances with wraparound for drawn and skipped bands alike.
                segmentIndex++;
                if (segmentIndex >= segmentCount) {
                    segmentIndex = 0;
                }
                // Flag 0x20 makes the next band restart its edges.
                if ((edgeFlags & 0x20) != 0) {
                    edgeStarted = 0;
                }
            }
        }
        // Boundary 8 gets no clip from the road pass, so it is set here; the next call's
        // background test reads this width.
        bandClipLeft[8] = 0;
        bandClipWidth[8] = 128;
        // Racers are queued after the road and before roadside scenery: AI racers unless hidden,
        // the auxiliary object when its phase is not negative, the rival unless hidden, then the
        // player.
        if (!hasRecord) {
            for (int racer = 0; racer < aiRacers.length; racer++) {
                insertSprite(aiRacers[racer]);
            }
        }
        if (ghost.phase >= 0) {
            insertSprite(ghost);
        }
        if (!isLoaded) {
            insertSprite(auxObject);
        }
        insertSprite(player);
        // roadside objects, far band first
        for (int row = 7; row >= 0; row--) {
            int bandSeg = bandSegment[row];
            int groundX = bandX[row];
            int dist = bandDepth[row];
            int groundY = bandGroundY[row];
            int scale = bandScale[row];
            int fog;
            // For example, with fogStart 4096, depth 6144 gives (2048 << 8) / 4096 = 128, a half
            // weight.
            if (dist > fogStart) {
                fog = (dist - fogStart << 8) / (8192 - fogStart);
            } else {
                fog = 0;
            }
            // checkered banner over the start segment
            if (bandSeg == 0 && dist > 500) {
                // The banner spans heights 500 to 800 above the band's ground and the road's
                // projected width.
                int bannerTop = groundY + 800;
                int bannerBottom = groundY + 500;
                int bannerLeft;
                int bannerRight = (bannerLeft = bandLeft[row]) + bandWidth[row];
                int topScreen = horizonY - (bannerTop * scale >> 12);
                int bottomScreen = horizonY - (bannerBottom * scale >> 12);
                // Two rows of eight checks; shade starts at the row's parity and flips each
                // column, so the checks alternate black and white.
                for (int checkRow = 0; checkRow < 2; checkRow++) {
                    int shade = checkRow & 1;
                    for (int checkCol = 0; checkCol < 8; checkCol++) {
                        if (shade == 0) {
                            gfx.setColor(0);
                        } else {
                            gfx.setColor(16777215);
                        }
                        if (currentScene == 50) {
                            fillClippedRect(((bannerRight - bannerLeft) * checkCol >> 3) + bannerLeft, ((bottomScreen - topScreen) * checkRow >> 1) + topScreen + 15, (bannerRight - bannerLeft >> 3) + 1,
                                    (bottomScreen - topScreen >> 1) + 1);
                        } else {
                            fillClippedRect(((bannerRight - bannerLeft) * checkCol >> 3) + bannerLeft, ((bottomScreen - topScreen) * checkRow >> 1) + topScreen, (bannerRight - bannerLeft >> 3) + 1,
                                    (bottomScreen - topScreen >> 1) + 1);
                        }
                        shade = shade + 1 & 1;
                    }
                }
            }
            short object;
            // Objects at or before the near plane depth 500 are skipped.
            if ((object = segmentObjects[bandSeg]) != 0 && dist > 500) {
                // vector shape made of colour, rectangle, triangle and line parts
                if ((object & 0xf000) == 12288 && row != 0 && row < 15) {
                    // The mirror bit negates every x offset, putting the shape on the other side
                    // of the band's centre.
                    int mirrored = (object & 0x800) != 0 ? 1 : 0;
                    int shapeIndex = object & 0x7ff;
                    int color = 0;
                    for (int p = 0; p < shapePartCounts[shapeIndex]; p++) {
                        short[] part;
                        // Colour parts pack part[1], part[2] and part[3] as red, green and blue
                        // for the parts that follow; color starts at 0 for each shape.
                        if ((part = shapeParts[shapeIndex][p])[0] == 0) {
                            color = part[3] + (part[2] << 8) + (part[1] << 16);
                        } else if (part[0] == 1) {
                            int right;
                            int left;
                            if (mirrored != 0) {
                                left = (right = -part[1] + groundX) - part[3];
                            } else {
                                right = (left = part[1] + groundX) + part[3];
                            }
                            int lowY;
                            int highY = (lowY = part[2] + groundY) + part[4];
                            int screenLeft = 64 + (left * scale >> 12);
                            int screenRight = 64 + (right * scale >> 12);
                            int screenTop = horizonY - (highY * scale >> 12);
                            int screenBottom = horizonY - (lowY * scale >> 12);
                            gfx.setColor(color);
                            fillClippedRect(screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);
                        } else if (part[0] == 2) {
                            int rowA = row + (part[2] >> 14);
                            int rowB = row + (part[4] >> 14);
                            int rowC = row + (part[6] >> 14);
                            // All three vertices must fall on boundaries before 8 that have a
                            // non-zero scale.
                            if (rowA < 8 && rowB < 8 && rowC < 8) {
                                int scaleA = bandScale[rowA];
                                int scaleB = bandScale[rowB];
                                int scaleC = bandScale[rowC];
                                if (scaleA != 0 && scaleB != 0 && scaleC != 0) {
                                    int yA = (part[2] & 0x1fff) + bandGroundY[rowA];
                                    int yB = (part[4] & 0x1fff) + bandGroundY[rowB];
                                    int yC = (part[6] & 0x1fff) + bandGroundY[rowC];
                                    int xA;
                                    int xB;
                                    int xC;
                                    if (mirrored != 0) {
                                        xA = -part[1] + bandX[rowA];
                                        xB = -part[3] + bandX[rowB];
                                        xC = -part[5] + bandX[rowC];
                                    } else {
                                        xA = part[1] + bandX[rowA];
                                        xB = part[3] + bandX[rowB];
                                        xC = part[5] + bandX[rowC];
                                    }
                                    int sxA = 64 + (xA * scaleA >> 12);
                                    int sxB = 64 + (xB * scaleB >> 12);
                                    int sxC = 64 + (xC * scaleC >> 12);
                                    int syA = horizonY - (yA * scaleA >> 12);
                                    int syB = horizonY - (yB * scaleB >> 12);
                                    int syC = horizonY - (yC * scaleC >> 12);
                                    gfx.setColor(color);
                                    drawAnimFrame(sxA, syA, sxB, syB, sxC, syC);
                                }
                            }
                        } else if (part[0] == 3) {
                            int rowA = row + (part[2] >> 14);
                            int rowB = row + (part[4] >> 14);
                            if (rowA <= 8 && rowB <= 8) {
                                int scaleA = bandScale[rowA];
                                int scaleB = bandScale[rowB];
                                if (scaleA != 0 && scaleB != 0) {
                                    int yA = (part[2] & 0x1fff) + bandGroundY[rowA];
                                    int yB = (part[4] & 0x1fff) + bandGroundY[rowB];
                                    int xA;
                                    int xB;
                                    if (mirrored != 0) {
                                        xA = -part[1] + bandX[rowA];
                                        xB = -part[3] + bandX[rowB];
                                    } else {
                                        xA = part[1] + bandX[rowA];
                                        xB = part[3] + bandX[rowB];
                                    }
                                    int sxA = 64 + (xA * scaleA >> 12);
                                    int sxB = 64 + (xB * scaleB >> 12);
                                    int syA = horizonY - (yA * scaleA >> 12);
                                    int syB = horizonY - (yB * scaleB >> 12);
                                    gfx.setColor(color);
                                    gfx.drawLine(sxA, syA, sxB, syB);
                                }
                            }
                        }
                    }
                }
                // building: striped front face plus a side face towards the road
                if ((object & 0xf000) == 8192) {
                    // Buildings are drawn only in bands 0 to 6; a building's back edge uses the
                    // next boundary's projection.
                    if (row >= 7) {
                        continue;
                    }
                    int mirrored = (object & 0x800) != 0 ? 1 : 0;
                    int buildingIndex = object & 0x7ff;
                    int nearSide = roadHalfWidth + buildingGap;
                    short buildingWidth = paletteStart[buildingIndex];
                    if (mirrored != 0) {
                        // Mirroring moves the building left of the road: with half width 300, gap
                        // 100 and width 200, nearSide becomes -600 and farSide -400.
                        nearSide = -nearSide - buildingWidth;
                    }
                    int farSide = nearSide + buildingWidth;
                    int frontLeft = 64 + ((groundX + nearSide) * scale >> 12);
                    int frontRight = 64 + ((groundX + farSide) * scale >> 12);
                    int frontTop = horizonY - ((groundY + paletteEnd[buildingIndex]) * scale >> 12);
                    int frontBottom = horizonY - (groundY * scale >> 12);
                    // The back bottom edge is projected on boundary row + 1, so the side face
                    // narrows with distance.
                    int nextScale = bandScale[row + 1];
                    int nextY = bandGroundY[row + 1];
                    int backBottom = horizonY - (nextY * nextScale >> 12);
                    int backFar = 64 + ((bandX[row + 1] + farSide) * nextScale >> 12);
                    int backNear = 64 + ((bandX[row + 1] + nearSide) * nextScale >> 12);
                    int buildingColor = buildingColors[buildingIndex];
                    int fogAmount = fog;
                    int colorIndex = buildingIndex;
                    int sideBottom = backBottom;
                    int sideNearX = backNear;
                    int sideFarX = backFar;
                    int faceBottom = frontBottom;
                    int faceRight = frontRight;
                    int faceTop = frontTop;
                    int faceLeft = frontLeft;
                    int rectX = faceLeft;
                    int rectY = faceTop;
                    int rectW = faceRight - faceLeft;
                    int rectH = faceBottom - faceTop;
                    int clipX;
                    // The front face is clipped by hand against the current Graphics clip and
                    // skipped when it lies outside it.
                    int clipRight = (clipX = gfx.getClipX()) + gfx.getClipWidth();
                    int clipY;
                    int clipBottom = (clipY = gfx.getClipY()) + gfx.getClipHeight();
                    if (rectX < clipRight && rectX + rectW >= clipX && rectY < clipBottom && rectY + rectH >= clipY) {
                        if (rectX < clipX) {
                            int trim = clipX - rectX;
                            rectX += trim;
                            rectW -= trim;
                        }
                        if (rectX + rectW >= clipRight) {
                            rectW -= rectX + rectW - clipRight;
                        }
                        if (rectY < clipY) {
                            int trim = clipY - rectY;
                            rectY += trim;
                            rectH -= trim;
                        }
                        if (rectY + rectH >= clipBottom) {
                            rectH -= rectY + rectH - clipBottom;
                        }
                        // Two particular base colours choose stripe patterns 1 and 2; all others
                        // use pattern 0.
                        int pattern;
                        switch (buildingColor & 0xffffff) {
                            case 3427168:
                                pattern = 1;
                                break;
                            case 4281704:
                                pattern = 2;
                                break;
                            default:
                                pattern = 0;
                                break;
                        }
                        int patternIndex = pattern;
                        int stripeCount = stripePatterns[patternIndex][0];
                        int stripeColor = stripePatterns[patternIndex][1];
                        // The front is the base colour blended by buildingFrontShade, then with
                        // fogColor when fogAmount is not zero.
                        int frontColor = blendColor(buildingColors[colorIndex], 0, buildingFrontShade);
                        if (fogAmount != 0) {
                            frontColor = blendColor(fogColor, frontColor, fogAmount);
                        }
                        // Stripes alternate front and stripe colour; with rectH 50 and 4 stripes
                        // each stripe is 12 rows.
                        int stripeHeight = rectH / stripeCount;
                        for (int stripe = 0; stripe < stripeCount; stripe++) {
                            gfx.setColor(stripe % 2 == 0 ? frontColor : stripeColor);
                            gfx.fillRect(rectX, rectY + stripe * stripeHeight, rectW, stripeHeight);
                        }
                        int x0 = rectX;
                        int y0 = rectY;
                        int x1 = rectX + rectW;
                        int y1 = rectY + rectH;
                        // If the back far edge lies right of the front's right edge the side face
                        // shows on the right and is lightened; otherwise it shows on the left and
                        // is darkened.
                        if (sideFarX > x1) {
                            int sideColor = blendColor(buildingColors[colorIndex], 16777215, buildingRightShade);
                            if (fogAmount != 0) {
                                sideColor = blendColor(fogColor, sideColor, fogAmount);
                            }
                            drawStripes(x1, y0, sideFarX, sideBottom - (y1 - y0), y1, sideColor, stripeColor, stripeCount);
                        } else {
                            int sideColor = blendColor(buildingColors[colorIndex], 0, buildingLeftShade);
                            if (fogAmount != 0) {
                                sideColor = blendColor(fogColor, sideColor, fogAmount);
                            }
                            drawStripes(sideNearX, sideBottom - (y1 - y0), x0, y0, sideBottom, sideColor, stripeColor, stripeCount);
                        }
                    }
                }
                // scaled sprite standing beside the road
                if ((object & 0xf000) == 4096) {
                    // facing is 1 when the mirror bit is clear and is passed as drawScaledImage's
                    // last argument.
                    int facing = (object & 0x800) == 0 ? 1 : 0;
                    int spriteIndex = object & 0x7ff;
                    short offset = placementOffsets[spriteIndex];
                    int type = placementObjects[spriteIndex] & 0xff;
                    int spriteX = offset + groundX;
                    int spriteY = objectHeights[type] + groundY;
                    // The scale is capped at 4096: with camOffset 0 and dist 1280 it is (640
                    // << 12) / 1280 = 2048. The image index is the sprite type plus 6.
                    drawScaledImage(type + 6, Math.min(4096, (640 + camOffset << 12) / dist), 64 + (spriteX * scale >> 12), horizonY - (spriteY * scale >> 12),
                            facing != 0 ? 1 : 0);
                }
            }
            // Sprites queued for this band are drawn after its scenery, so nearer bands painted
            // later cover them.
            if (row <= 12) {
                RacerKart[] sprites = enemyGrid[row];
                short count = brightness[row];
                for (int k = 0; k < count; k++) {
                    sprites[k].draw();
                }
            }
        }
    }
}
