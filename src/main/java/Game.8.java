import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable
{
    static final int[] keyCodes = {163,164,165,185,168};
    static int[][] menuTable;

    static final int[] indexList;
    static final int[][] stageData;
    static final int[][] bonusTable2;
    static final int[] costs;

    static boolean paused2;
    static int frameCount;
    static boolean soundOn;

    static Graphics graphics;
    static byte[] keyStates;
    static byte[] bufferB;


    static boolean running;
    static int screenState;

    static int cameraOffset;
    static int gameState;
    static int lastState;
    static byte hintState;

    static boolean needsRedraw;
    static boolean needsRedraw2;
    static boolean busy2;
    static boolean needsRedraw3;
    static boolean confirming;

    static int frameDelta2;

    static Graphics backBuffer;
    static Image backImage;

    static Graphics overlayGraphics;
    static int languageIndex;

    static Sprite activeSprite;
    static Sprite activeWidget;
    static byte[] bannerData;
    static int[] menuState;
    static boolean dirty;
    static boolean allowAdvance;
    static boolean[] itemChanged;

    static int[] bestTimes;
    static int activeSlot;
    static int loadStage;
    static byte[] settings;
    static int gameMode;

    static int[] lapTimes;
    static boolean hasExtra;
    static boolean paused;
    static int[] scores;
    static byte[][] compressedTexts;
    static int[] menuOrder;
    static int[][] boxTable;
    static short[][] barScales;
    static boolean bonusUnlocked;
    static boolean hardMode;
    static int[] bandSizes;
    static int progressPercent;
    static int cash;
    static int bonusMeter;
    static int meterRate;
    static int alertTimer;
    static int alertUntil;
    static long elapsedTime;
    static int cameraX;
    static int barValueA;
    static int barValueB;
    static int barValueC;
    static int cachedBarB;
    static int cachedBarC;
    static int lapCount;
    static int heightLimit;
    static int flashTimer;
    static boolean cameraLocked;
    static Sprite[] sprites2;
    static int fadeCounter;
    static int hoverIndex;

    static int fadeStep;
    static int lastTouchY;
    static int[] bonusQueueTimers;
    static int bonusAccum;
    static int bonusPulse;
    static int bonusCount;
    static Sprite[] fonts;
    static int copCount;
    static int brakeTimer;
    static boolean brakeFlag;
    static Sprite currentWidget;
    static int cameraY;
    static int cameraHeight;
    static int gravityTicks;
    static int curvePhase;
    static int roadYaw;
    static int frameTick;
    static int lateralOffset;
    static int cameraX2;
    static int edgeLeft;
    static int edgeRight;
    static int edgeTop;
    static int edgeBottom;
    static int boostTicks;
    static int horizonY;
    static Image backgroundImage2;
    static Image fgImage;
    static int backOffsetX;
    static int panelX;
    static int backY;
    static int foreOffsetX;
    static int panelY;
    static int foreY;
    static int bobOffset;
    static int colorPrimary;
    static int colorSecondary;
    static int colorDark;
    static int colorHud;
    static int colorHudShadow;
    static int colorBackground;

    static int trackLength;

    static int lanesCount;
    static boolean autoPilot;

    static int speedScale;
    static int[] frameTimers;

    static int[] clipLeft;
    static int[] clipHeights;
    static short[] frameSizes;

    static Vehicle[][] frameCells;
    static short[] farCount;
    static Vehicle[][] farObjs;
    static int clipFloor;
    static Vehicle player;
    static Vehicle aiCar;
    static boolean hasRivals;
    static int endX;
    static Vehicle panelTop;
    static Vehicle hazard;
    static Vehicle ghostCar;
    static Vehicle fuelGauge;
    static Vehicle[] panelList;
    static int bonusIndex2;
    static int elapsedMs;
    static int bonusCount2;
    static int bonusPending;
    static String bannerText;
    static int bannerTimer;
    static long crashTime;
    static int distanceA;
    static int distanceB;
    static int distanceC;
    static boolean cleared;
    static int startOffset;
    static boolean bonusEnabled;
    static int[][] pedestrianTable;
    static int pedestrianOffset;
    static int animFrame;
    static boolean straightAhead;
    public static String deviceInfo;
    static int scrollOffset2;
    static int shiftY;
    static int[] pointTable;
    static int[][] pathTable;
    static int[] edgeData;
    static int curveValue;
    static int[][] cachedImages;

    // Fills the area left of a slanted edge, clipped at clipLeft.
    private static void drawTriangleLeft(int xA, int xB, int wA, int wB, int yBottom, int yTop, int clipLeft, int colorFill, int colorEdge)
    {
        int yCross = yBottom;
        int xStart, yStart, xLow;
        if (xB > xA)
        {
            if (xA < clipLeft)
            {
                // This interpolates along the edge to the row where it crosses clipLeft, plus one
                // row. Example: yTop 100, yBottom 200, xA -20, xB 80, clipLeft 0 gives 100 + 100 *
                // (-80) / (-100) + 1 = 181.
                yCross = yTop + (yBottom - yTop) * (clipLeft - xB) / (xA - xB) + 1;
                xA = clipLeft;
            }
            xStart = xA;
            yStart = yTop;
            xLow = xB;
        }
        else
        {
            // Here the lower end of the edge is xA, so only xB is moved to clipLeft and yCross
            // stays at yBottom.
            if (xB < clipLeft)
            {
                xB = clipLeft;
            }
            xStart = xB;
            yStart = yBottom;
            xLow = xA;
        }
        int xLowEnd = xLow;
        int maxX = Math.max(wA, wB);
        // Nothing is drawn when both widths lie at or left of clipLeft.
        if (maxX > clipLeft)
        {
            if (maxX > xLowEnd)
            {
                // The fill rectangle covers xStart up to the wider of wA and wB over the full
                // height and is drawn first. The triangle and the strip in colorEdge then paint
                // over its left part, so drawing them first would hide the edge.
                graphics.setColor(colorFill);
                graphics.fillRect(xStart, yTop, maxX - xStart, yBottom - yTop);
            }
            graphics.setColor(colorEdge);
            if (xLowEnd > clipLeft)
            {
                graphics.fillTriangle(xA, yCross, xB, yTop, xStart, yStart);
            }
            if (xStart > clipLeft)
            {
                graphics.fillRect(clipLeft, yTop, xStart - clipLeft, yBottom - yTop);
            }
        }
    }

    // Fills the area right of a slanted edge, clipped at clipRight.
    private static void drawTriangleRight(int xA, int xB, int wA, int wB, int yBottom, int yTop, int clipLeft, int clipRight, int colorFill, int colorEdge)
    {
        int yCross = yBottom;
        int xEnd, yEnd, xHigh;
        // This mirrors drawTriangleLeft. The crossing with clipRight is found by the same
        // interpolation, and the left end of the fill is kept at or right of clipLeft.
        if (xB < xA)
        {
            if (xA > clipRight)
            {
                yCross = yTop + (yBottom - yTop) * (clipRight - xB) / (xA - xB) + 1;
                xA = clipRight;
            }
            xEnd = xA;
            yEnd = yTop;
            xHigh = xB;
        }
        else
        {
            if (xB > clipRight)
            {
                xB = clipRight;
            }
            xEnd = xB;
            yEnd = yBottom;
            xHigh = xA;
        }
        int min = Math.min(wA, wB);
        if (min < clipRight)
        {
            if (min < xHigh)
            {
                graphics.setColor(colorFill);
                if (min < clipLeft)
                {
                    min = clipLeft;
                }
                graphics.fillRect(min, yTop, xEnd - min, yBottom - yTop);
            }
            graphics.setColor(colorEdge);
            if (xHigh < clipRight)
            {
                graphics.fillTriangle(xA, yCross, xB, yTop, xEnd, yEnd);
            }
            if (xEnd < clipRight)
            {
                graphics.fillRect(xEnd, yTop, clipRight - xEnd, yBottom - yTop);
            }
        }
    }

    /**
     * Drawing runs in stages: road quads and strips, then the background band, then actor queueing
     * and renderRoad, then the effect overlays. Each stage sets its own clip, hence the resetClip
     * calls between them.
     */
    private static void renderFrame() throws Exception
    {
        Graphics graphics2;
        buildRoadQuads();
        resetClip();
        drawRoadStrips();
        resetClip();
        int fgHeight = fgImage.getHeight();
        int fgBottom = foreY + fgHeight;
        // The foreground layer is cut off at clipFloor.
        if (fgBottom > clipFloor)
        {
            fgHeight = clipFloor - foreY;
            fgBottom = clipFloor;
        }
        updateEffects(true);
        // clipHeights[8] is passed below as the clip width, so the background band is drawn only
        // when it is positive.
        if (clipHeights[8] > 0)
        {
            resetClip();
            // The strips outside rows 54..289 (54 + 235) are filled before clipRect narrows the
            // clip, covering the area exposed when the view shifts by shiftY.
            if (shiftY > 0)
            {
                graphics.setColor(colorPrimary);
                graphics2 = graphics;
                graphics2.fillRect(0 - scrollOffset2, 54 - shiftY, 240, shiftY);
            }
            else if (shiftY < 0)
            {
                graphics.setColor(colorBackground);
                graphics2 = graphics;
                graphics2.fillRect(0 - scrollOffset2, 289, 240, -shiftY);
            }
            graphics.clipRect(clipLeft[8], 54, clipHeights[8], 235);
            int bgHeight = backgroundImage2.getHeight();
            int bgBottom = backY + bgHeight;
            if (bgBottom > clipFloor)
            {
                bgHeight = clipFloor - backY;
                bgBottom = clipFloor;
            }
            if (backY > 54)
            {
                graphics.setColor(colorPrimary);
                graphics.fillRect(0 - scrollOffset2, 54, 240, Math.min(backY, clipFloor) - 54);
            }
            // When the background ends above the foreground's bottom, the gap gets colorSecondary.
            // Otherwise the background is cut to end at fgBottom.
            if (bgBottom < fgBottom)
            {
                graphics.setColor(colorSecondary);
                fillClipRect(0 - scrollOffset2, bgBottom, 240, fgBottom - bgBottom);
            }
            else
            {
                bgHeight = fgBottom - backY;
            }
            // Both layers wrap horizontally, so each is drawn in two pieces.
            if (bgHeight > 0)
            {
                // Example with backOffsetX 40: source columns 0..199 land at x 40 and columns
                // 200..239 at x 0, both shifted left by scrollOffset2. The layers are assumed to
                // be 240 pixels wide.
                graphics.drawRegion(backgroundImage2, 0, 0, 240 - backOffsetX, bgHeight, 0, backOffsetX - scrollOffset2, backY, 0);
                graphics.drawRegion(backgroundImage2, 240 - backOffsetX, 0, backOffsetX, bgHeight, 0, -scrollOffset2, backY, 0);
            }
            if (fgHeight > 0)
            {
                graphics.drawRegion(fgImage, 0, 0, 240 - foreOffsetX, fgHeight, 0, foreOffsetX - scrollOffset2, foreY, 0);
                graphics.drawRegion(fgImage, 240 - foreOffsetX, 0, foreOffsetX, fgHeight, 0, -scrollOffset2, foreY, 0);
            }
            if (fgBottom < clipFloor)
            {
                graphics.setColor(colorDark);
                graphics.fillRect(0 - scrollOffset2, fgBottom, 240, clipFloor - fgBottom);
            }
        }
        // Panels are queued only until the level is cleared. Modes 2 and 3 skip the four traffic
        // actors, as resetLevel does. The player is queued last, so it sorts after every actor
        // with an equal segmentPos.
        if (!cleared)
        {
            for (int i = 0; i < panelList.length; i++)
            {
                enqueueActor(panelList[i]);
            }
        }
        if (gameMode != 2 && gameMode != 3)
        {
            enqueueActor(fuelGauge);
        }
        if (gameMode != 2 && gameMode != 3)
        {
            enqueueActor(aiCar);
        }
        if (gameMode != 2 && gameMode != 3)
        {
            enqueueActor(ghostCar);
        }
        if (gameMode != 2 && gameMode != 3)
        {
            enqueueActor(panelTop);
        }
        enqueueActor(player);
        renderRoad();
        drawEffects(graphics, true);
        if (!cleared && player.effectLevel > 1)
        {
            resetClip();
            setClipRegion(1, 55, 238, 233);
            for (int i = 0; i < 5; i++)
            {
                // Angles are indices masked to the 2048-entry table range, and the 512 offset
                // reads a quarter of that range away. Each line runs from radius 20 to radius
                // scale around (120, 170 + bobOffset).
                int sinV = DataReader.sineTable[(512 - pedestrianTable[i][0]) & 2047] << 4;
                int cosV = DataReader.sineTable[pedestrianTable[i][0] & 2047] << 4;
                int scale = (60 - bobOffset + pedestrianTable[i][1]) / 10;
                Graphics g2;
                int colorV;
                // Angles below 624 or above 1416 use colorHudShadow, and the rest use colorHud.
                if (pedestrianTable[i][0] < 624 || pedestrianTable[i][0] > 1416)
                {
                    g2 = graphics;
                    colorV = colorHudShadow;
                }
                else
                {
                    g2 = graphics;
                    colorV = colorHud;
                }
                g2.setColor(colorV);
                graphics.drawLine(120 + (sinV * 20 >> 12), 170 + bobOffset + (cosV * 20 >> 12), 120 + pedestrianOffset + (sinV * scale >> 12), 170 + bobOffset + (cosV * scale >> 12));
            }
            if (player.effectLevel > 2)
            {
                // The shift binds before the mask, so the path changes every second animFrame and
                // cycles through 8 pathTable entries.
                int pathIdx = animFrame >> 1 & 7;
                int[] path = pathTable[pathIdx];
                for (int idx = 0; idx < path.length; idx++)
                {
                    // pointTable holds three values per point. The third is measured upward from
                    // row 289.
                    int pt = path[idx] * 3;
                    int x1 = pointTable[pt] + player.screenX - player.steer * 15;
                    int y1 = pointTable[pt + 1] + player.screenY;
                    int y2 = 289 - pointTable[pt + 2];
                    // Project the line towards the vanishing point at (120, 125).
                    int x2 = y1 == 125 ? x1 : 120 - ((120 - x1 << 12) / (125 - y1) * (125 - y2) >> 12);
                    graphics.setColor(0x00decaa5);
                    graphics.drawLine(x1, y1, x2, y2);
                }
            }
        }
    }

    // Inserts a visible actor into the draw list of its segment, sorted by position.
    private static void enqueueActor(Vehicle actor)
    {
        if (!actor.active)
        {
            return;
        }
        // relX is how many segments the actor is ahead of frameTimers[0], wrapped once by
        // trackLength, so both values must lie in 0..trackLength-1.
        int relX = actor.segment - frameTimers[0];
        if (relX < 0)
        {
            relX += trackLength;
        }
        // Segments 0 to 6 ahead are queued fully, and segment 7 only while segmentPos <
        // lateralOffset. Index 7 therefore needs at least 8 entries in every per-segment array.
        if (relX < 7 || relX == 7 && actor.segmentPos < lateralOffset)
        {
            if (actor.isVisibleAt(relX))
            {
                short slot = frameSizes[relX];
                Vehicle[] lane = frameCells[relX];
                int pos = 0;
                // Each lane stays sorted by segmentPos, largest first. An actor that ties goes
                // after the entries already there. A full lane drops the actor without notice.
                if (slot < lane.length)
                {
                    while (pos < slot && lane[pos].segmentPos >= actor.segmentPos)
                    {
                        pos++;
                    }
                    for (int shift = slot; shift > pos; shift--)
                    {
                        lane[shift] = lane[shift - 1];
                    }
                    lane[pos] = actor;
                    frameSizes[relX]++;
                }
                // Actors of kind 0 are also recorded in farObjs, whether or not the lane had room.
                if (actor.kind == 0)
                {
                    farObjs[relX][farCount[relX]] = actor;
                    farCount[relX]++;
                }
            }
        }
    }

    private static void resetLevel() throws Exception
    {
        // Order matters in this reset. scores are cleared before mode 4 credits its 30000 to
        // scores[13], and the bar values copy bonusMeter only after mode 4 may raise it to 4096.
        curveValue = edgeData[0];
        if (curveValue >= 140)
        {
            DataReader.setVolume(0, 100);
        }
        initParticles();
        cameraY = 128;
        cameraHeight = 1220;
        bobOffset = 0;
        hasExtra = false;
        paused = false;
        for (int idx = 0; idx < 2; idx++)
        {
            panelList[idx].active = false;
        }
        if (gameMode != 2 && gameMode != 3)
        {
            aiCar.active = false;
        }
        if (gameMode != 2 && gameMode != 3)
        {
            ghostCar.active = false;
        }
        if (gameMode != 2 && gameMode != 3)
        {
            panelTop.active = false;
        }
        hazard.active = false;
        if (gameMode != 2 && gameMode != 3)
        {
            fuelGauge.active = false;
        }
        player.setPosition(0, trackLength - 1, 1023, 0);
        player.velocity = 0;
        player.steer = 0;
        player.active = true;
        Vehicle.hitCount = 0;
        Vehicle.lastHitIndex = -1;
        curvePhase = 0;
        roadYaw = 0;
        frameTick = player.segment;
        // The view trails the player by 640 units. One segment is 1024 units, so a negative offset
        // borrows from the previous segment and wraps past segment 0 to the track end. Example:
        // segmentPos 1023 gives 383 in the same segment, and segmentPos 100 gives 484 one segment
        // back.
        lateralOffset = player.segmentPos - 640;
        cameraX2 = player.lateral;
        edgeLeft = 0;
        edgeTop = 0;
        edgeBottom = 0;
        if (lateralOffset < 0)
        {
            lateralOffset += 1024;
            frameTick--;
            if (frameTick < 0)
            {
                frameTick += trackLength;
            }
        }
        backOffsetX = 0;
        foreOffsetX = 0;
        horizonY = 190;
        progressPercent = 0;
        Vehicle.scaleX = 4096;
        Vehicle.scaleY = 4096;
        short baseScale;
        // meterRate works out to 4096 / (1 + menuOrder[4] / 4096). Example: base 100 and
        // menuOrder[4] 4096 give total 200 and meterRate 2048.
        int total = (baseScale = barScales[settings[0]][3]) + (baseScale * menuOrder[4] >> 12);
        meterRate = (baseScale * 4096) / total;
        bonusMeter = 1024;
        cash = 0;
        distanceA = 0;
        distanceB = 0;
        distanceC = 0;
        cleared = false;
        cameraX2 = player.lateral;
        copCount = 0;
        alertUntil = -1;
        alertTimer = 0;
        hasRivals = autoPilot;
        endX = 204;
        lanesCount = 7;
        // The first three lanes get base speed 30 and the rest get 20, scaled by speedScale / 128,
        // so speedScale 256 gives 60 and 40. Element 0 is then set equal to element 1.
        for (int idx = 0; idx < 7; idx++)
        {
            int[] arr;
            int slotIdx;
            int val;
            if (idx < 3)
            {
                arr = Vehicle.laneSpeeds[idx];
                slotIdx = 1;
                val = 30;
            }
            else
            {
                arr = Vehicle.laneSpeeds[idx];
                slotIdx = 1;
                val = 20;
            }
            arr[slotIdx] = val * speedScale >> 7;
            Vehicle.laneSpeeds[idx][0] = Vehicle.laneSpeeds[idx][1];
        }
        if (gameMode != 2 && gameMode != 3)
        {
            Vehicle.spawnTraffic();
        }
        // bonusIndex2 is 1 for mode 5, 0 for mode 3, 3 for mode 2 and lanesCount (7) otherwise.
        // lapCount copies it below.
        bonusIndex2 = gameMode == 5 ? 1 : gameMode == 3 ? 0 : gameMode == 2 ? 3 : lanesCount;
        initRandomTable();
        elapsedTime = 0L;
        for (int idx = 0; idx < scores.length; idx++)
        {
            scores[idx] = 0;
        }
        player.effectLevel = 0;
        Vehicle.phase = 1;
        if (gameMode == 5)
        {
            startOffset = 20;
        }
        else if (gameMode == 4)
        {
            cash = 30000;
            scores[13] += 30000;
            bonusMeter = 4096;
        }
        else if (gameMode == 3)
        {
            player.setPosition(0, trackLength - 1, -7168, 0);
            player.maxSpeed = 68266;
            crashTime = 0L;
            // effectLevel -1 keeps the overlays in renderFrame off, since they need a level above
            // 1.
            player.effectLevel = -1;
        }
        else if (gameMode == 2)
        {
            player.setPosition(0, trackLength - 1, -7168, 0);
            player.maxSpeed = 68266;
            bonusCount2 = 0;
            bonusPending = 0;
            bannerText = "";
            bannerTimer = 0;
            player.effectLevel = -1;
        }
        elapsedMs = 0;
        cameraLocked = false;
        flashTimer = 0;
        fadeCounter = 0;
        fadeStep = -1;
        hoverIndex = -1;
        lastTouchY = 0;
        for (int idx = 0; idx < 1; idx++)
        {
            bonusQueueTimers[idx] = 0;
        }
        bonusAccum = 0;
        bonusPulse = 0;
        bonusCount = 0;
        backY = panelX;
        foreY = panelY;
        backOffsetX = 0;
        foreOffsetX = 0;
        Vehicle.resetTraffic();
        brakeTimer = 0;
        brakeFlag = false;
        cameraX = 0;
        barValueA = bonusMeter;
        barValueC = bonusMeter;
        barValueB = bonusMeter;
        cachedBarB = 0;
        cachedBarC = 4096;
        lapCount = bonusIndex2;
        heightLimit = 1024;
        gravityTicks = 0;
        resetShake();
        animFrame = 0;
        boostTicks = 0;
        edgeRight = 0;
        Vehicle.bumpTimer = 0;
        Vehicle.bumpOffset = 0;
        bonusEnabled = false;
        straightAhead = false;
        if (cachedImages != null)
        {
            for (int idx = 0; idx < cachedImages.length; idx++)
            {
                cachedImages[idx] = null;
            }
            cachedImages = null;
        }
    }

    /**
     * menuState and itemChanged hold one entry per menu index, and bestTimes is the menu back
     * stack. All three have room for 10 entries.
     */
    private static void initArrays()
    {
        menuState = new int[10];
        itemChanged = new boolean[10];
        bestTimes = new int[10];
        dirty = true;
        bandSizes = new int[5];
    }

    /**
     * This empties the back stack, clears every selection and sets dirty so the next confirm is
     * accepted.
     */
    private static void resetMenu(int newStage)
    {
        for (int idx = 0; idx < 10; idx++)
        {
            menuState[idx] = 0;
            itemChanged[idx] = false;
        }
        activeSlot = 0;
        loadStage = newStage;
        dirty = true;
    }

    /**
     * A menuTable row holds the screen id at [0] and target menus from [3] on, where -1 acts like
     * going back. The current menu is pushed on bestTimes before the switch. Screen 53 is replaced
     * by 18 when deviceInfo lacks "ON".
     */
    private static void enterSubmenu(int index)
    {
        int next;
        if ((next = menuTable[loadStage][index + 3]) == -1)
        {
            goBack();
            return;
        }
        int screen = menuTable[next][0];
        bestTimes[activeSlot] = loadStage;
        setScreen(deviceInfo.indexOf("ON") == -1 && screen == 53 ? 18 : screen);
        loadStage = next;
        activeSlot++;
    }

    /**
     * This pops one level, and at the root it does nothing.
     */
    private static void goBack()
    {
        if (activeSlot > 0)
        {
            activeSlot--;
            loadStage = bestTimes[activeSlot];
            dirty = true;
            setScreen(menuTable[loadStage][0]);
        }
    }

    /**
     * This returns true only for a confirm key while dirty is set. Otherwise it moves
     * menuState[index] within 0..count-1 and returns false. Keys 11/3 and 13/5 step down, and 12/9
     * and 14/7 step up, whichever pairs keyUp and keyDown name. At either end the value wraps if
     * wrap is set and stays otherwise, but itemChanged is set in both cases.
     */
    private static boolean handleKeyRepeat(int index, int count, int keyUp, int keyDown, boolean wrap)
    {
        if (dirty && (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0))
        {
            if (allowAdvance)
            {
                try
                {
                    // A failure in sound playback is swallowed so it cannot block the confirm. The
                    // sound is skipped while isSoundPlaying(0) is true or on screen 32.
                    if (!DataReader.isSoundPlaying(0))
                    {
                        System.out.println("play SOUND_FX_MENU_CONFIRM");
                        if (screenState != 32)
                        {
                            DataReader.playSound(7, 0, 1);
                        }
                    }
                }
                catch (Exception e)
                {
                }
            }
            return true;
        }
        if (keyUp == 11 || keyUp == 3)
        {
            if (keyStates[11] < 0 || keyStates[3] < 0)
            {
                int[] menu;
                int idx2;
                int val;
                if (menuState[index] == 0)
                {
                    if (wrap)
                    {
                        menu = menuState;
                        idx2 = index;
                        val = count;
                        menu[idx2] = val - 1;
                    }
                }
                else
                {
                    menu = menuState;
                    idx2 = index;
                    val = menuState[index];
                    menu[idx2] = val - 1;
                }
                itemChanged[index] = true;
            }
        }
        if (keyUp == 13 || keyUp == 5)
        {
            if (keyStates[13] < 0 || keyStates[5] < 0)
            {
                int[] menu;
                int idx2;
                int val;
                if (menuState[index] == 0)
                {
                    if (wrap)
                    {
                        menu = menuState;
                        idx2 = index;
                        val = count;
                        menu[idx2] = val - 1;
                    }
                }
                else
                {
                    menu = menuState;
                    idx2 = index;
                    val = menuState[index];
                    menu[idx2] = val - 1;
                }
                itemChanged[index] = true;
            }
        }
        if (keyDown == 12 || keyDown == 9)
        {
            if (keyStates[12] < 0 || keyStates[9] < 0)
            {
                int[] menu;
                int idx2;
                int val;
                if (menuState[index] == count - 1)
                {
                    if (wrap)
                    {
                        menu = menuState;
                        idx2 = index;
                        val = 0;
                        menu[idx2] = val;
                    }
                }
                else
                {
                    menu = menuState;
                    idx2 = index;
                    val = menuState[index] + 1;
                    menu[idx2] = val;
                }
                itemChanged[index] = true;
            }
        }
        if (keyDown == 14 || keyDown == 7)
        {
            if (keyStates[14] < 0 || keyStates[7] < 0)
            {
                int[] menu;
                int idx2;
                int val;
                if (menuState[index] == count - 1)
                {
                    if (wrap)
                    {
                        menu = menuState;
                        idx2 = index;
                        val = 0;
                        menu[idx2] = val;
                    }
                }
                else
                {
                    menu = menuState;
                    idx2 = index;
                    val = menuState[index] + 1;
                    menu[idx2] = val;
                }
                itemChanged[index] = true;
            }
        }
        return false;
    }

    private static void drawTitle()
    {
        graphics.setColor(0);
        fillClipRect(0, 0, 240, 320);
        activeSprite.applyTheme(1);
        activeSprite.drawFrame(graphics, 0, 120, 120, 0);
        drawCopyright(false);
    }

    private static void drawHelp()
    {
        activeWidget.drawRecord(graphics, 0, 0, 120, 0, 0);
    }

    private static void drawCopyright(boolean flag) {
        // flag picks theme 1 instead of 0 for fonts[0]. For the _TC, _SC and _PL suffixes fonts[1]
        // is themed as well and other position values are used.
        Sprite sp;
        int theme;
        if (flag) {
            sp = fonts[0];
            theme = 1;
        } else {
            sp = fonts[0];
            theme = 0;
        }
        sp.applyTheme(theme);
        String text;
        int textX;
        int textY;
        if (FontTable.languageSuffixes[languageIndex] != "_TC" && FontTable.languageSuffixes[languageIndex] != "_SC" && FontTable.languageSuffixes[languageIndex] != "_PL") {
            text = "\u00a92011 EXAMPLE STUDIO";
            textX = 0;
            textY = 120;
        } else {
            fonts[1].applyTheme(1);
            text = "\u00a92011 EXAMPLE STUDIO";
            textX = 1;
            textY = 115;
        }
        drawLabel(text, textX, textY, 309, 17);
    }

    /**
     * Each action acts only on a confirm key and calls saveGameData right after the change.
     */
    private static boolean handleMenuAction(int action) throws Exception
    {
        boolean handled = false;
        if (action == 0)
        {
            if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0)
            {
                hardMode = !hardMode;
                // startLevel runs with hardMode already flipped and before the save.
                startLevel();
                handled = true;
                saveGameData();
            }
        }
        else if (action == 1)
        {
            if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0)
            {
                bonusUnlocked = !bonusUnlocked;
                handled = true;
                saveGameData();
            }
        }
        else if (action == 2)
        {
            if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0)
            {
                // Cycle through the nine languages and reload the texts.
                languageIndex++;
                if (languageIndex >= 9)
                {
                    languageIndex -= 9;
                }
                // Every read from the language pack, loadMessage included, happens between
                // openPack and closePack.
                DataReader.openPack(new StringBuffer().append("/3").append(FontTable.languageSuffixes[languageIndex]).toString());
                DataReader.loadEntry(2);
                bannerData = DataReader.getEntryData(2);
                DataReader.loadStrings(0);
                loadMessage();
                DataReader.closePack();
                handled = true;
                // This makes drawOptionsMenu rebuild its back buffer with the new texts and reset
                // its selection to 0.
                needsRedraw = true;
                saveGameData();
            }
        }
        return handled;
    }

    /**
     * pushGraphics and popGraphics must be paired and not nested. A second push would overwrite
     * overlayGraphics and lose the screen context.
     */
    private static void pushGraphics()
    {
        overlayGraphics = graphics;
        graphics = backBuffer;
    }

    private static void popGraphics()
    {
        graphics = overlayGraphics;
        overlayGraphics = null;
    }

    private static void drawBackImage()
    {
        graphics.drawImage(backImage, 0, 0, 0);
    }

    private static boolean ensureImage(int index, int frame)
    {
        // This builds one frame of the stage's sprite only when an image is missing, and returns
        // true when it had to build.
        boolean created = false;
        Sprite sp;
        if ((sp = sprites2[stageData[index][2]]).frameImages == null || sp.frameImages[frame] == null || sp.frameImages[frame][0] == null)
        {
            sp.buildImages(frame, 0, 0, -1);
            created = true;
        }
        return created;
    }

    private static void clearImages(int index)
    {
        // Only the first image of each frame is dropped and the frameImages arrays are kept, so
        // ensureImage rebuilds that image later. Frames 0 through boxTable[index].length are
        // visited.
        Sprite sp;
        if ((sp = sprites2[stageData[index][2]]).frameImages == null)
        {
            return;
        }
        for (int idx = 0; idx <= boxTable[index].length; idx++)
        {
            if (sp.frameImages[idx] != null)
            {
                sp.frameImages[idx][0] = null;
            }
        }
    }

    /**
     * This returns true on a confirm from handleKeyRepeat or on key 19, which also resets the
     * selection to 0. The static screen is rebuilt only after a change or when needsRedraw is set,
     * and the buttons are drawn every frame over the cached image.
     */
    private static boolean drawOptionsMenu(int index)
    {
        if (itemChanged[index] || needsRedraw)
        {
            if (needsRedraw)
            {
                menuState[index] = 0;
            }
            needsRedraw = false;
            itemChanged[index] = false;
            // Render the static part into the back buffer once.
            pushGraphics();
            setClipRect(0, 0, 240, 320);
            drawTitle();
            graphics.setColor(0);
            graphics.fillRect(0, 67, 240, 120);
            String text = wrapText(DataReader.getString(screenState == 35 ? 237 : 5), 2, 220);
            fonts[2].applyTheme(0);
            if (languageIndex == 2)
            {
                fonts[0].applyTheme(1);
                drawText(text, 0, 120, 77, 17);
            }
            else
            {
                drawText(text, 2, 120, 77, 17);
            }
            showMessageById(-1, 1, 0);
            popGraphics();
            setClipRect(0, 0, 240, 320);
            itemChanged[index] = false;
        }
        drawBackImage();
        Sprite sp;
        Graphics gfx;
        int frame;
        // Selection 1 is the right button and 0 the left one. A touch inside a button also
        // highlights it, using frame 13 instead of 12.
        if (isTouchInRect(122, 148, 109, 30) || menuState[index] == 1)
        {
            sp = sprites2[47];
            gfx = graphics;
            frame = 13;
        }
        else
        {
            sp = sprites2[47];
            gfx = graphics;
            frame = 12;
        }
        sp.drawFrame(gfx, frame, 139, 152, 0);
        Sprite sp2;
        Graphics gfx2;
        int frame2;
        if (isTouchInRect(3, 148, 109, 30) || menuState[index] == 0)
        {
            sp2 = sprites2[47];
            gfx2 = graphics;
            frame2 = 13;
        }
        else
        {
            sp2 = sprites2[47];
            gfx2 = graphics;
            frame2 = 12;
        }
        sp2.drawFrame(gfx2, frame2, 22, 152, 0);
        int zero = 0;
        int iconId;
        int iconX;
        int iconY;
        int iconW;
        if (FontTable.languageSuffixes[languageIndex] != "_TC" && FontTable.languageSuffixes[languageIndex] != "_SC" && FontTable.languageSuffixes[languageIndex] != "_PL")
        {
            drawIconAt(13, zero, 65, 161, 17);
            iconId = 14;
            iconX = zero;
            iconY = 175;
            iconW = 161;
        }
        else
        {
            drawIconAt(13, zero, 56, 159, 17);
            iconId = 14;
            iconX = zero;
            iconY = 171;
            iconW = 159;
        }
        drawIconAt(iconId, iconX, iconY, iconW, 17);
        if (keyStates[19] < 0)
        {
            menuState[index] = 0;
            return true;
        }
        // There are two entries that wrap, changed by keys 13/5 and 14/7.
        return handleKeyRepeat(index, 2, 13, 14, true);
    }

    private static void selectSprite() throws Exception
    {
        // A negative settings[4] selects sprite 31. A loaded sprite is reused, and a freshly
        // loaded one gets its frame 0 images built.
        int spriteId = settings[4] >= 0 ? GameConstants.modelTable[settings[4]][1] : 31;
        if (sprites2 != null && sprites2[spriteId] != null)
        {
            currentWidget = sprites2[spriteId];
        }
        else
        {
            currentWidget = loadSprite(spriteId, false, 0, -1);
            currentWidget.buildImages(0, 0, -1, -1);
        }
    }

}
