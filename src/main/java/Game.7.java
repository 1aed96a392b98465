import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    static final int[] RESOURCE_IDS = {163, 164, 165, 185, 168};
    static final int[] LEVEL_TABLE;
    static final int TABLE_SIZE;
    static Graphics graphics;
    static boolean running;
    static int tickCount;
    static int inputState;
    static int inputEvents;
    static boolean placeChanged;
    static int mode;
    static int[] targetTimes;
    static boolean finished;
    static String message;
    static int dirtyFlags;
    static int shownPlace;
    static boolean cameraLocked;
    static int focal;
    static int cameraHeight;
    static int cameraDistance;
    static int cameraYaw;
    static int cameraPitch;
    static int cameraSegment;
    static int cameraOffset;
    static int cameraLateral;
    static int cameraNudge;
    static int cameraLift;
    static int skyScrollX;
    static int skyScrollY;
    static int horizonY;
    static int farLayerX;
    static int farLayerBaseY;
    static int farLayerY;
    static int nearLayerX;
    static int nearLayerBaseY;
    static int nearLayerY;
    static int farLayerScale;
    static int nearLayerScale;
    static int horizonShift;
    static int roadFogColor;
    static int sideFogColor;
    static int fogStart;
    static Image[][] roadStrips;
    static int roadColorEven;
    static int roadColorOdd;
    static int roadHalfWidth;
    static byte laneCount;
    static short[] stripLaneWidth;
    static int segmentCount;
    static int[] segmentCurve;
    static int[] segmentSlope;
    static byte[] segmentLanes;
    static int[] sideWidths;
    static int[][] sideColors;
    static byte[] sideFlags;
    static int[] sceneryHeights;
    static byte[] sceneryTypes;
    static short[] sceneryOffsets;
    static short[] segmentScenery;
    static byte[] segmentSides;
    static int[] sliceSegment;
    static int[] sliceX;
    static int[] sliceDepth;
    static int[] sliceY;
    static int[] sliceDirX;
    static int[] sliceDirDepth;
    static int[] sliceDirY;
    static int[] sliceScale;
    static int[] sliceClipBottom;
    static int[] sliceClipLeft;
    static int[] sliceClipWidth;
    static short[] sliceFrontCount;
    static Entity[][] sliceFront;
    static short[] sliceBackCount;
    static Entity[][] sliceBack;
    static int roadTop;
    static int[] sliceScreenX;
    static int[] sliceScreenY;
    static int[] sliceScreenWidth;
    static int wallColorEven;
    static int wallColorOdd;
    static Entity player;
    static Entity traffic;
    static Entity pursuer;
    static Entity overlay;
    static Entity rival;
    static Entity follower;
    static Entity[] props;
    static int place;
    static int raceTime;
    static long penaltySeconds;
    static int curveDrift;
    static boolean inLongBend;
    static int viewOffsetX;

    // Projects the eight road slices ahead of the camera onto the screen.
    private static void projectSlices() throws Exception {
        int endX = 0;
        int endDepth = 0;
        int endY = 0;
        int segment = cameraSegment;
        int yaw = cameraYaw;
        int pitch = segmentSlope[segment] - cameraPitch;
        int x = -cameraLateral;
        int depth = -cameraOffset;
        int baseY = -cameraHeight;
        // Rises by the player's offset along its segment, tilted by the slope difference. If the
        // player is one segment ahead of the camera, a full 1024-long segment is added.
        int playerLift = player.offset * Trig.sin[512 - (segmentSlope[player.segment] - cameraPitch) & 0x7ff] >> 12;
        if (player.segment != cameraSegment) {
            playerLift += Trig.sin[512 - (segmentSlope[cameraSegment] - cameraPitch) & 0x7ff] << 10 >> 12;
        }
        int y = baseY - (playerLift + cameraLift);
        int roadWidth = roadHalfWidth << 1;
        int dirDepth = 0;
        int slice;
        for (slice = 0; slice < 8; slice++) {
            sliceFrontCount[slice] = 0;
            sliceBackCount[slice] = 0;
            int dirX = -Trig.sin[512 - yaw & 0x7ff];
            dirDepth = Trig.sin[yaw & 0x7ff] * Trig.sin[pitch & 0x7ff] >> 12;
            short dirY = Trig.sin[512 - pitch & 0x7ff];
            sliceSegment[slice] = segment;
            sliceX[slice] = x;
            sliceDepth[slice] = depth;
            sliceY[slice] = y;
            sliceDirX[slice] = dirX;
            sliceDirDepth[slice] = dirDepth;
            sliceDirY[slice] = dirY;
            int startX = x - roadHalfWidth;
            int startDepth = depth;
            int startY = y;
            // Each slice advances by a quarter of the direction values. Since the >>12 products
            // treat table values as 12-bit fixed point, a unit step of 4096 moves 1024, one
            // segment length.
            x += dirX >> 2;
            depth += dirDepth >> 2;
            y += dirY >> 2;
            endX = x - roadHalfWidth;
            endDepth = depth;
            endY = y;
            sliceScreenWidth[slice] = 0;
            sliceScale[slice] = 0;
            // Slices that end before the near plane at depth 500 keep width 0 and scale 0.
            // drawRoad skips any slice where either end has width 0.
            if (endDepth >= 500) {
                // clip the slice start against the near plane
                if (startDepth < 500) {
                    // Interpolates the start to depth 500. The divisor is positive here because
                    // endDepth >= 500 > startDepth.
                    startX = (endX - startX) * (500 - startDepth) / (endDepth - startDepth) + startX;
                    startY = (endY - startY) * (500 - startDepth) / (endDepth - startDepth) + startY;
                    startDepth = 500;
                }
                // Depth is at least 500 here, so there is no division by zero. For example, focal
                // 200 at depth 1000 gives scale 819, about 0.2 in 12-bit fixed point.
                int scale = (focal << 12) / startDepth;
                int screenY = horizonY - (startY * scale >> 12);
                int screenX = 120 + (startX * scale >> 12);
                int width = roadWidth * scale >> 12;
                // Rounds up to an even row because strips are drawn two rows at a time, stepping
                // by 2. For example, 101 becomes 102 and 100 stays 100.
                int evenY = screenY + 1 & ~1;
                if (width < 22) {
                    screenX += width - 22 >> 1;
                    width = 22;
                } else if (width > 712) {
                    int excess = width - 712;
                    // When clamping an oversized road, shifts it by half the excess plus a share
                    // set by the camera's lateral position, so it stays aligned. This needs
                    // roadHalfWidth to be nonzero.
                    screenX += (excess >> 1) + excess * cameraLateral / (roadHalfWidth << 1);
                    width = 712;
                }
                sliceScreenX[slice] = screenX;
                sliceScreenY[slice] = evenY;
                sliceScreenWidth[slice] = width;
                sliceScale[slice] = scale;
            }
            segment++;
            if (segment >= segmentCount) {
                segment = 0;
            }
            yaw += segmentCurve[segment];
            pitch = segmentSlope[segment] - cameraPitch;
        }
        // After the loop, slice is 8, so these arrays need nine entries. Entry 8 is the far end of
        // the last slice. It is only set when that end is past the near plane and the road still
        // heads away (dirDepth > 0), and it gets no upper width clamp.
        sliceScreenWidth[slice] = 0;
        sliceScale[slice] = 0;
        if (endDepth >= 500 && dirDepth > 0) {
            int scale = (focal << 12) / endDepth;
            int screenY = horizonY - (endY * scale >> 12);
            int screenX = 120 + (endX * scale >> 12);
            int width = roadWidth * scale >> 12;
            int evenY = screenY + 1 & ~1;
            sliceX[slice] = x;
            sliceDepth[slice] = depth;
            sliceY[slice] = y;
            if (width < 22) {
                screenX += width - 22 >> 1;
                width = 22;
            }
            sliceScreenX[slice] = screenX;
            sliceScreenY[slice] = evenY;
            sliceScreenWidth[slice] = width;
            sliceScale[slice] = scale;
        }
    }

    // Draws road surface, walls and roadside strips slice by slice, front to back.
    private static void drawRoad() {
        int prevLeftLanes = 0;
        int prevRightLanes = 0;
        int leftEdge = 0;
        int rightEdge = 0;
        int continuing = 0;
        int hasLeft = 0;
        int hasRight = 0;
        int segment = cameraSegment;
        roadTop = 289;
        int clipBottom = 289;
        int clipLeft = 0 - viewOffsetX;
        int clipWidth = 240;
        int clipRight = clipLeft + 240;
        graphics.setColor(16711680);
        resetClip();
        for (int slice = 0; slice < 8; slice++) {
            int leftDone = 0;
            int rightDone = 0;
            // A slice is drawn only when both its near and far ends were projected. This is why
            // entry 8 is also needed.
            if (sliceScreenWidth[slice] != 0 && sliceScreenWidth[slice + 1] != 0) {
                sliceClipBottom[slice] = clipBottom;
                sliceClipLeft[slice] = clipLeft;
                sliceClipWidth[slice] = clipWidth;
                int nearX = sliceScreenX[slice];
                int nearY = sliceScreenY[slice];
                int nearW = sliceScreenWidth[slice];
                int farX = sliceScreenX[slice + 1];
                int farY = sliceScreenY[slice + 1];
                int farW = sliceScreenWidth[slice + 1];
                // Bits 2-3 give lanes trimmed from the left, and bits 4-5 give lanes trimmed from
                // the right.
                int leftLanes = segmentLanes[segment] >> 2 & 3;
                int rightLanes = segmentLanes[segment] >> 4 & 3;
                int roadNearX;
                int roadFarX;
                int roadNearW;
                int roadFarW;
                if (leftLanes <= 0 && rightLanes <= 0) {
                    roadNearX = nearX;
                    roadFarX = farX;
                    roadNearW = nearW;
                    roadFarW = farW;
                } else if (leftLanes + rightLanes >= laneCount) {
                    roadNearX = nearX + (nearW >> 1);
                    roadFarX = farX + (farW >> 1);
                    roadNearW = 0;
                    roadFarW = 0;
                } else {
                    // This branch needs 0 < leftLanes + rightLanes < laneCount, so laneCount is at
                    // least 2 and the division is safe.
                    int nearLaneW = nearW / laneCount;
                    int farLaneW = farW / laneCount;
                    int nearSkip = nearLaneW * leftLanes;
                    int farSkip = farLaneW * leftLanes;
                    roadNearX = nearX + nearSkip;
                    roadNearW = nearW - (nearSkip + nearLaneW * rightLanes);
                    roadFarX = farX + farSkip;
                    roadFarW = farW - (farSkip + farLaneW * rightLanes);
                }
                // A change in lane layout ends the current roadside run, so sides restart from
                // this slice.
                if (leftLanes != prevLeftLanes || rightLanes != prevRightLanes) {
                    continuing = 0;
                }
                prevLeftLanes = leftLanes;
                prevRightLanes = rightLanes;
                byte sideType = segmentSides[segment];
                if (nearY >= 54 && farY <= 289) {
                    int depth = sliceDepth[slice];
                    // Fog runs from 0 at fogStart toward 256 at depth 8192. For example, with
                    // fogStart 4096, depth 6144 gives (2048<<8)/4096 = 128, a half blend.
                    int fog = depth > fogStart ? (depth - fogStart << 8) / (8192 - fogStart) : 0;
                    // The top two bits of sideType select 128 for walls or 64 for sloped strips.
                    // Bit 0x20 ends a run after the slice.
                    if ((sideType & 0xc0) == 128) {
                        // solid walls beside the road
                        if (continuing == 0) {
                            // Which walls exist is read only at the start of a run and then kept
                            // for the slices that continue it.
                            hasLeft = (sideType & 1) != 0 ? 1 : 0;
                            hasRight = (sideType & 2) != 0 ? 1 : 0;
                        }
                        int wallColor = (segment & 1) == 0 ? wallColorEven : wallColorOdd;
                        int color = blendColor(sideFogColor, wallColor, fog);
                        graphics.setColor(color);
                        int top = roadTop;
                        if (hasLeft != 0) {
                            int outer;
                            int inner;
                            if (roadNearX < roadFarX) {
                                outer = roadNearX;
                                inner = roadFarX;
                            } else {
                                outer = roadFarX;
                                inner = roadNearX;
                                // When the road bends so its far edge lies left of the near edge,
                                // this slice's own clip is narrowed so its strips do not paint
                                // over the wall.
                                if (roadNearX > clipLeft) {
                                    sliceClipWidth[slice] += sliceClipLeft[slice] - inner;
                                    sliceClipLeft[slice] = inner;
                                }
                            }
                            if (inner > clipRight) {
                                inner = clipRight;
                            }
                            if (inner > clipLeft) {
                                if (continuing == 0 || slice == 0) {
                                    // At the start of a run, or on the nearest slice, the wall
                                    // reaches the left screen edge.
                                    outer = 0 - viewOffsetX;
                                }
                                if (outer < clipLeft) {
                                    outer = clipLeft;
                                }
                                graphics.fillRect(outer, 54, inner - outer, top - 54);
                                // The wall shrinks the running clip, so every farther slice is
                                // hidden behind it.
                                clipWidth += clipLeft - inner;
                                clipLeft = inner;
                            }
                            leftDone = 1;
                        }
                        if (hasRight != 0) {
                            int outer = roadNearX + roadNearW;
                            int inner = roadFarX + roadFarW;
                            if (inner > outer) {
                                int swap = outer;
                                outer = inner;
                                inner = swap;
                                if (swap < clipRight) {
                                    sliceClipWidth[slice] = inner - sliceClipLeft[slice];
                                }
                            }
                            if (inner < clipLeft) {
                                inner = clipLeft;
                            }
                            if (inner < clipRight) {
                                if (continuing == 0 || slice == 0) {
                                    outer = 240 - viewOffsetX;
                                }
                                if (outer > clipRight) {
                                    outer = clipRight;
                                }
                                graphics.fillRect(inner, 54, outer - inner, top - 54);
                                clipWidth = inner - clipLeft;
                            }
                            rightDone = 1;
                        }
                        continuing = 1;
                    }
                    clipRight = clipLeft + clipWidth;
                    // If the far end projects lower than the near end, the slice faces away and is
                    // not filled. It only caps later slices at row nearY + 1.
                    if (nearY < farY) {
                        if (nearY < clipBottom) {
                            clipBottom = nearY + 1;
                        }
                        sliceClipBottom[slice] = clipBottom;
                    } else if (nearY >= farY) {
                        // Starts at the near edge but at most two rows above roadTop, so nearer
                        // road already drawn is not overdrawn.
                        int row = nearY;
                        if (nearY >= roadTop) {
                            row = roadTop - 2;
                        } else if (row >= 289) {
                            row = 287;
                        }
                        if (farY < 54) {
                            farY = 54;
                        }
                        if (row >= farY && sliceClipWidth[slice] > 0) {
                            int roadColor = (segment & 1) == 0 ? roadColorEven : roadColorOdd;
                            int roadFill = blendColor(roadFogColor, roadColor, fog);
                            if ((sideType & 0xc0) == 64) {
                                // sloped strips beside the road
                                int sideIndex = sideType & 0xf;
                                int sideColor = sideColors[sideIndex][segment & 1];
                                int sideFill = blendColor(sideFogColor, sideColor, fog);
                                int sideWidth = sideWidths[sideIndex];
                                int farScale = sliceScale[slice + 1];
                                if (continuing == 0) {
                                    hasLeft = 0;
                                    hasRight = 0;
                                    byte flags = sideFlags[sideIndex];
                                    int nearSideW = sideWidth * sliceScale[slice] >> 12;
                                    if ((flags & 1) != 0) {
                                        leftEdge = roadNearX - nearSideW;
                                        hasLeft = 1;
                                    }
                                    if ((flags & 2) != 0) {
                                        rightEdge = roadNearX + roadNearW + nearSideW;
                                        hasRight = 1;
                                    }
                                    continuing = 1;
                                }
                                int farSideW = sideWidth * farScale >> 12;
                                int leftExtent = 0;
                                if (hasLeft != 0) {
                                    int prevEdge = leftEdge;
                                    leftEdge = roadFarX - farSideW;
                                    drawLeftSide(prevEdge, leftEdge, roadNearX + 4, roadFarX + 4, nearY, farY, clipLeft, roadFill, sideFill);
                                    leftDone = 1;
                                    leftExtent = Math.max(roadNearX, roadFarX);
                                }
                                if (hasRight != 0) {
                                    int prevEdge = rightEdge;
                                    rightEdge = roadFarX + roadFarW + farSideW;
                                    drawRightSide(prevEdge, rightEdge, roadNearX + roadNearW - 4, roadFarX + roadFarW - 4, nearY, farY, leftExtent, clipRight, roadFill, sideFill);
                                    rightDone = 1;
                                }
                            }
                            if (leftDone == 0) {
                                int right = Math.min(Math.max(roadNearX, roadFarX) + 4, clipRight);
                                if (clipLeft < right) {
                                    graphics.setColor(roadFill);
                                    graphics.fillRect(clipLeft, farY, right - clipLeft, nearY - farY);
                                }
                            }
                            if (rightDone == 0) {
                                int left = Math.max(Math.min(roadNearX + roadNearW, roadFarX + roadFarW) - 4, clipLeft);
                                if (clipRight > left) {
                                    graphics.setColor(roadFill);
                                    graphics.fillRect(left, farY, clipRight - left, nearY - farY);
                                }
                            }
                            // 16.16 fixed-point interpolation of strip position and width per row pair
                            int xStep = (farX - nearX << 16) / (farY - nearY - 1);
                            int wStep = (farW - nearW << 16) / (farY - nearY - 1);
                            int xFixed = (nearX << 16) + (row - nearY) * xStep;
                            int wFixed = (nearW << 16) + (row - nearY) * wStep;
                            int xStep2 = xStep << 1;
                            int wStep2 = wStep << 1;
                            int newTop;
                            if (leftLanes + rightLanes < laneCount) {
                                Image[] strips = roadStrips[segment & 1];
                                while (row >= farY) {
                                    int stripW = wFixed >> 16;
                                    // Picks the strip image by projected width. Widths are clamped
                                    // to 22..712, so the index runs 0..86: 22 gives 0, 30 gives 1,
                                    // 712 gives 86.
                                    int strip = stripW - 22 >> 3;
                                    int imageWidth = strips[strip].getWidth();
                                    int x = (xFixed >> 16) - (imageWidth - stripW >> 1);
                                    int srcX = stripLaneWidth[strip] * leftLanes;
                                    int dstX = x + srcX;
                                    int regionW = imageWidth - (srcX + stripLaneWidth[strip] * rightLanes);
                                    // Horizontal clipping to the slice rectangle is done by hand
                                    // on the source region, because the graphics clip stays reset
                                    // here.
                                    int overflowLeft = dstX - sliceClipLeft[slice];
                                    if (overflowLeft < 0) {
                                        regionW += overflowLeft;
                                        srcX -= overflowLeft;
                                        dstX = sliceClipLeft[slice];
                                    }
                                    int overflowRight = sliceClipLeft[slice] + sliceClipWidth[slice] - (dstX + regionW);
                                    if (overflowRight < 0) {
                                        regionW += overflowRight;
                                    }
                                    if (regionW > 0) {
                                        // Anchor 20 is TOP | LEFT and transform 0 draws the image
                                        // unrotated.
                                        graphics.drawRegion(strips[strip], srcX, 0, regionW, 2, 0, dstX, row, 20);
                                    }
                                    row -= 2;
                                    xFixed -= xStep2;
                                    wFixed -= wStep2;
                                }
                                // The last row drawn becomes roadTop, the lower limit for the
                                // next, farther slice.
                                newTop = row + 2;
                            } else {
                                newTop = farY;
                            }
                            roadTop = newTop;
                        }
                    }
                }
                if (++segment >= segmentCount) {
                    segment = 0;
                }
                // Bit 0x20 forces the next slice to start a new roadside run.
                if ((sideType & 0x20) != 0) {
                    continuing = 0;
                }
            } else if (++segment >= segmentCount) {
                segment = 0;
            }
        }
        // Stores the final clip as entry 8 for the far end.
        sliceClipLeft[8] = clipLeft;
        sliceClipWidth[8] = clipWidth;
    }

    private static void updateRace(int delta) throws Exception {
        inLongBend = false;
        // A bend counts as long only when the next 8 segments all curve the same way. A product of
        // 0 or less means a straight or reversing segment, which ends it.
        if (segmentCurve[player.segment] != 0) {
            int bendEnds = 0;
            for (int ahead = 1; ahead <= 8; ahead++) {
                int curve = segmentCurve[(player.segment + ahead) % segmentCount];
                if (segmentCurve[player.segment] * curve <= 0) {
                    bendEnds = 1;
                    break;
                }
            }
            if (bendEnds == 0) {
                inLongBend = true;
            }
        }
        player.updatePlayer(delta);
        player.move(delta);
        // Modes 2 and 3 leave out traffic, rival, pursuer and follower. All movers update before
        // any collision is tested.
        if (mode != 2 && mode != 3) {
            traffic.updateTraffic(delta);
            traffic.move(delta);
        }
        if (mode != 2 && mode != 3) {
            rival.updateRival(delta);
            rival.move(delta);
        }
        if (mode != 2 && mode != 3) {
            pursuer.updatePursuer(delta);
            pursuer.move(delta);
        }
        overlay.updateOverlay(delta);
        for (int index = 0; index < props.length; index++) {
            props[index].update(delta);
        }
        player.prepareCollision();
        // No collisions are tested while the player is frozen.
        if (!player.frozen) {
            for (int index = 0; index < props.length; index++) {
                if (props[index].active) {
                    props[index].collide();
                }
            }
            if (mode != 2 && mode != 3 && rival.active) {
                rival.prepareCollision();
                rival.collide();
            }
            if (mode != 2 && mode != 3 && traffic.active) {
                traffic.collide();
            }
        }
        if (mode != 2 && mode != 3) {
            follower.updateFollower(delta);
        }
        if (mode != 2 && mode != 3 && !player.frozen && pursuer.active) {
            pursuer.prepareCollision();
            pursuer.collide();
        }
        if (!finished) {
            if (mode == 5) {
                if (!rival.active) {
                    place = rival.pending() <= 0 ? 0 : 1;
                } else {
                    place = 0;
                    // A gap above -100 adds one place.
                    if (rival.gapTo(player) > -100) {
                        place = place + 1;
                    }
                }
            } else if (mode == 2) {
                // Place steps down one each time raceTime reaches a target. Place 3 checks
                // targetTimes[0], 2 checks [1] and 1 checks [2], and it never goes below 0.
                if (place > 0 && raceTime >= targetTimes[3 - place]) {
                    place--;
                    if (shownPlace != place) {
                        placeChanged = true;
                    }
                    if (place < 0) {
                        place = 0;
                    }
                }
            } else if (mode == 3) {
                // Penalty seconds are added as milliseconds. For example, raceTime 61000 plus 2 s
                // is 63000; with targets {60000, 65000, 70000} that gives place 1. A total equal
                // to targetTimes[2] gives place 3.
                if (raceTime + penaltySeconds * 1000L < targetTimes[2]) {
                    for (int rank = 0; rank < 3; rank++) {
                        int target = targetTimes[0 + rank];
                        if (raceTime + penaltySeconds * 1000L <= target) {
                            place = rank;
                            break;
                        }
                    }
                } else {
                    place = 3;
                }
                if (shownPlace != place) {
                    placeChanged = true;
                }
            } else {
                place = rival.place;
                if (rival.active && rival.gapTo(player) > -100) {
                    place = place + 1;
                }
            }
        }
        if (shownPlace != place) {
            // The 0x10 redraw flag is raised only outside modes 1, 2 and 3.
            if (mode != 1 && mode != 3 && mode != 2) {
                dirtyFlags |= 0x10;
            }
            shownPlace = place;
        }
        horizonY = 190 + (horizonShift >> 1);
        cameraNudge = 0;
        // Eases the lift toward player.height by delta*5/4096 of the gap, clamped to 0..4096. For
        // example, delta 100 closes about 12%, and a delta of 820 or more snaps it.
        cameraLift += Math.min(Math.max(delta * 5, 0), 4096) * (player.height - cameraLift) >> 12;
        cameraSegment = player.segment;
        // The camera sits 640 + cameraDistance behind the player within a 1024-long segment.
        cameraOffset = player.offset - (640 + cameraDistance);
        int lateral;
        int angle;
        if (cameraOffset < 0) {
            // camera sits in the segment behind the player
            cameraOffset += 1024;
            cameraSegment--;
            if (cameraSegment < 0) {
                cameraSegment += segmentCount;
            }
            cameraYaw = -(segmentCurve[player.segment] * player.offset) >> 10;
            cameraLateral = player.lateral;
            cameraLateral -= Trig.sin[512 - cameraYaw & 0x7ff] << 10 >> 12;
            lateral = cameraLateral;
            angle = cameraYaw + segmentCurve[player.segment];
        } else {
            cameraYaw = segmentCurve[player.segment] * (1024 - player.offset) >> 10;
            lateral = player.lateral;
            angle = cameraYaw;
        }
        cameraLateral = lateral - (Trig.sin[512 - angle & 0x7ff] * player.offset >> 12);
        if (!cameraLocked) {
            cameraLateral += cameraNudge;
        }
        // Pitch eases toward the slope of the camera's segment at delta*3/4096 per call.
        cameraPitch += Math.min(Math.max(delta * 3, 0), 4096) * (segmentSlope[cameraSegment] - cameraPitch) >> 12;
        int scrollX = skyScrollX + (segmentCurve[player.segment] * player.offset >> 10);
        // Masking to 0..2047 and scaling by 240/2048 wraps the layer across a 240-pixel width. The
        // layer scales must be nonzero.
        farLayerX = 240 * ((scrollX << 7) / farLayerScale & 0x7ff) >> 11;
        nearLayerX = 240 * ((scrollX << 7) / nearLayerScale & 0x7ff) >> 11;
        int scrollY = skyScrollY + (segmentSlope[player.segment] * player.offset >> 10);
        int farShift = ((Trig.sin[512 - cameraPitch & 0x7ff] << 13) / farLayerScale >> 12) + horizonShift;
        int nearShift = ((Trig.sin[512 - cameraPitch & 0x7ff] << 13) / nearLayerScale >> 12) + horizonShift;
        farLayerY = farLayerBaseY + (scrollY << 2) / farLayerScale + farShift;
        nearLayerY = nearLayerBaseY + (scrollY << 2) / nearLayerScale + nearShift;
        updateEffects(delta);
        updateHud(delta);
        if (mode == 5) {
            // Fires only on the update that enters state 2.
            if (player.state == 2 && player.state != player.lastState) {
                onStateEntered();
            }
            // The check holds for the whole duration the player is on a segment whose number
            // divides by 50.
            if (!rival.active && rival.pending() > 0 && player.segment % 50 == 0) {
                triggerEvent(15);
            }
        }
    }

    // Draws scenery and entities of each slice, back to front.
    private static void drawSlices() throws Exception {
        // Sideways shift across the first three slices, scaled down by 10.
        curveDrift = (sliceX[3] - sliceX[0]) / 10;
        // Back to front, so nearer slices paint over farther ones.
        for (int slice = 7; slice >= 0; slice--) {
            resetClip();
            // Each slice is clipped to the rectangle drawRoad left for it, which hides anything
            // behind walls and nearer road.
            graphics.clipRect(sliceClipLeft[slice], 54, sliceClipWidth[slice], sliceClipBottom[slice] - 54);
            int segment = sliceSegment[slice];
            int x = sliceX[slice];
            int depth = sliceDepth[slice];
            int y = sliceY[slice];
            int scale = sliceScale[slice];
            if (segment == 0 && depth > 500) {
                // checkered banner over the start line
                int bannerTop = y + 800;
                int bannerBottom = y + 500;
                int left = sliceScreenX[slice];
                int right = left + sliceScreenWidth[slice];
                int top = horizonY - (bannerTop * scale >> 12);
                int bottom = horizonY - (bannerBottom * scale >> 12);
                for (int row = 0; row < 2; row++) {
                    int shade = row & 1;
                    for (int column = 0; column < 8; column++) {
                        graphics.setColor(shade == 0 ? 0 : 16777215);
                        // Two rows by eight columns of alternating black and white. The +1 covers
                        // gaps left by integer rounding.
                        fillBox(((right - left) * column >> 3) + left, ((bottom - top) * row >> 1) + top, (right - left >> 3) + 1,
                                (bottom - top >> 1) + 1);
                        shade = shade + 1 & 1;
                    }
                }
                graphics.setColor(0);
                graphics.drawLine(left, top, left, sliceScreenY[slice]);
                graphics.drawLine(right, top, right, sliceScreenY[slice]);
            }
            // The overlay is drawn at slice 2, before that slice's scenery and entities.
            if (overlay.active && slice == 2) {
                overlay.drawOverlay();
            }
            short scenery = segmentScenery[segment];
            // The top nibble must be 1. Bit 11 flips the sprite, and the low 11 bits index the
            // scenery tables.
            if (scenery != 0 && depth > 500 && (scenery & 0xf000) == 4096) {
                int flipped = (scenery & 0x800) != 0 ? 1 : 0;
                int index = scenery & 0x7ff;
                short offsetX = sceneryOffsets[index];
                int type = sceneryTypes[index] & 0xff;
                int sceneryX = offsetX + x;
                int sceneryY = sceneryHeights[type] + y;
                // Size is 4096 at the player's distance and is capped there. For example, with
                // cameraDistance 0, depth 1280 gives 2048, half size.
                drawScenery(10 + type, Math.min(4096, (640 + cameraDistance << 12) / depth), 120 + (sceneryX * scale >> 12), horizonY - (sceneryY * scale >> 12),
                        flipped != 0 ? 1 : 0);
            }
            if (slice <= 12) {
                Entity[] back = sliceBack[slice];
                short backCount = sliceBackCount[slice];
                // Back entities are drawn before front ones within the same slice.
                for (int index = 0; index < backCount; index++) {
                    back[index].drawBack();
                }
                Entity[] front = sliceFront[slice];
                short frontCount = sliceFrontCount[slice];
                for (int index = 0; index < frontCount; index++) {
                    front[index].drawFront();
                }
            }
        }
        resetClip();
    }
}
