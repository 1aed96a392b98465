import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {

    static final int[] keyCodes = {163, 164, 165, 185, 168};
    static final int[] fadeSteps;
    static final int[] indexList;
    static final int[][] stageData;

    static boolean paused2;
    static Graphics graphics;
    static byte[] keyStates;
    static long currentTime;
    static boolean busy;
    static int frameCounter;
    static int screenState;
    static int lastState;
    static boolean needsRedraw;
    static boolean busy2;
    static boolean needsRedraw3;
    static int languageIndex;
    static int[] menuState;
    static boolean allowAdvance;
    static boolean[] itemChanged;
    static byte[] settings;
    static int gameMode;
    static boolean paused;
    static int[] scores;
    static String infoText;
    static String statusText;
    static int lives;


    static int coins;
    static int level;
    static int score;
    static boolean bonusMode;
    static int bonusIndex;
    static int[] bonusScores;
    static int[] bestTimes2;
    static byte[] cachedTiles;
    static byte[][][] levelData;
    static int[][][] animParams;
    static boolean bonusUnlocked;
    static boolean hardMode;
    static int level2;
    static int achievements;
    static int bestTime;
    static int ammo;
    static int bonus;
    static boolean pendingStart;
    static boolean hasSave;
    static int cash;
    static Sprite[] sprites2;
    static Sprite[] fonts;
    static Vehicle player;
    static boolean hasRivals;
    static Vehicle ghostCar;
    static int bonusIndex2;
    static int startOffset;
    static boolean bonusEnabled;
    public static String deviceInfo;
    static final int[] levelThresholds;
    static final int[] rankLimits;
    static final int[][] unitCosts;
    static final int[][] unitDamage;
    static final int[][] upgradeCosts;
    static final int[][] upgradeBonuses;
    static final int[][] costTable;
    static byte[][] unlocked;
    static byte[] blockC;
    static byte[] itemFlags;
    static byte[][] carSlotData;
    static int[][] cachedImages;
    static int progress;
    static int lives2;
    static int progressBase;
    static int barWidth;
    static int[][] bonusTable;

    public static int lastKey;
    public static int pointerDownX;
    public static int pointerDownY;
    public static int pointerUpX;
    public static int pointerUpY;
    static boolean pointerConsumed;
    public static int dragX;
    public static int dragY;


    /**
     * 菜单页
     */
    private static void showMenu() throws Exception {
        // Only items 0..6 exist. Any other value resets both the current and previous selection.
        if (Game.menuState[0] >= 7 || Game.menuState[0] < 0) {
            Game.menuState[1] = Game.menuState[0] = 0;
        }

        int y;
        Game.needsRedraw = true;

        if (Game.busy2 || Game.needsRedraw3) {
            renderFrame();
            drawInterface();
        }

        setClipRect(0, 0, 240, 320);
        fonts[0].applyTheme(1);
        y = drawDialogBox(3, 0, 2, 1);
        y += 18;

        fonts[2].applyTheme(0);
        drawIconAt(3, 2, 120, y, 17);
        y += 17;

        drawLevelPanel(y, Game.menuState[0]);

        if (menuState[0] == 2) {
            handleMenuAction(0);
        } else if (menuState[0] == 3) {
            itemChanged[0] = handleMenuAction(1);
        }

        // Item 0 is the only one that does not allow advancing, until it is chosen below.
        allowAdvance = menuState[0] != 0;
        // The previous selection is set equal to the current one before key handling.
        menuState[1] = menuState[0];
        if (handleKeyRepeat(0, 7, 13, 14, true)) {
            switch (Game.menuState[0]) {
                case 0:
                    allowAdvance = true;
                    setScreen(43);
                    break;
                case 1:
                    setScreen(45);
                    break;
                case 2:
                // Items 2 and 3 change their value in place through handleMenuAction and stay on
                // this screen.
                case 3:
                    Game.itemChanged[1] = true;
                    break;
                case 4:
                    setScreen(47);
                    break;
                case 5:
                    setScreen(45);
                    break;
                case 6:
                    // Item 6 goes to screen 53 only when deviceInfo contains "ON".
                    if (deviceInfo.indexOf("ON") != -1) {
                        setScreen(53);
                    } else {
                        setScreen(45);
                    }
                    break;
                default:
                    break;
            }
        }
        // A negative state at key index 19 leaves for screen 43 whatever the selection.
        if (Game.keyStates[19] < 0) {
            setScreen(43);
        }
    }

    /**
     * 绘制关卡面板
     */
    private static void drawLevelPanel(int rowY, int kind) {
        // Gives 3, 2, 1, 0, 1, 2 repeating for non-negative frameCounter, so the two arrows swing
        // in mirror image.
        int swing = frameCounter % 6 - 3;
        if (swing <= 0) {
            swing = -swing;
        }

        if (isTouchInRect(5, 131, 30, 45)) {
            sprites2[47].drawFrame(graphics, 22, 25 + swing, rowY - 3, 1);
        } else {
            sprites2[47].drawFrame(graphics, 7, 25 + swing, rowY - 3, 1);
        }

        if (isTouchInRect(206, 132, 30, 45)) {
            sprites2[47].drawFrame(graphics, 22, 215 - swing, rowY - 3, 0);
        } else {
            sprites2[47].drawFrame(graphics, 7, 215 - swing, rowY - 3, 0);
        }

        fonts[0].applyTheme(0);
        String text = null;
        int color = 0;
        int textY = rowY + 17 - 2;
        // Items 2 and 3 show a title plus a value line. Every other item shows one highlighted
        // button and returns before the second line.
        if (kind == 2 || kind == 3) {
            fonts[0].applyTheme(1);
            text = Resources.getString(fadeSteps[kind]);
            color = 0;
            textY = rowY;
        } else {
            if (isTouchInRect(44, 155, 155, 32)) {
                sprites2[47].drawFrame(graphics, 11, 53, rowY + 17 - 13, 0);
            } else {
                sprites2[47].drawFrame(graphics, 10, 53, rowY + 17 - 13, 0);
            }
            if (Lang.suffixes[languageIndex] == "_TC" || Lang.suffixes[languageIndex] == "_SC" || Lang.suffixes[languageIndex] == "_PL") {
                text = Resources.getString(fadeSteps[kind]);
                color = 0;
                textY = rowY + 17 - 3;
            } else {
                text = Resources.getString(fadeSteps[kind]);
                color = 0;
                textY = rowY + 17 - 2;
            }
        }
        drawText(text, color, 120, textY, 17);

        String statusText = null;
        rowY += 17 + 10;
        if (kind == 2) {
            fonts[0].applyTheme(0);
            if (hardMode) {
                if (isTouchInRect(44, 163, 155, 32)) {
                    sprites2[47].drawFrame(graphics, 13, 80, 167, 0);
                } else {
                    sprites2[47].drawFrame(graphics, 12, 80, 167, 0);
                }
                statusText = Resources.getString(15);
            } else {
                if (isTouchInRect(44, 163, 155, 32)) {
                    sprites2[47].drawFrame(graphics, 13, 80, 167, 0);
                } else {
                    sprites2[47].drawFrame(graphics, 12, 80, 167, 0);
                }
                statusText = Resources.getString(14);
            }
        } else if (kind == 3) {
            fonts[0].applyTheme(0);
            if (bonusUnlocked) {
                if (isTouchInRect(44, 163, 155, 32)) {
                    sprites2[47].drawFrame(graphics, 13, 80, 167, 0);
                } else {
                    sprites2[47].drawFrame(graphics, 12, 80, 167, 0);
                }
                statusText = Resources.getString(28);
            } else {
                if (isTouchInRect(44, 163, 155, 32)) {
                    sprites2[47].drawFrame(graphics, 13, 80, 167, 0);
                } else {
                    sprites2[47].drawFrame(graphics, 12, 80, 167, 0);
                }
                if (Lang.suffixes[languageIndex] == "_TC" || Lang.suffixes[languageIndex] == "_SC" || Lang.suffixes[languageIndex] == "_PL") {
                    statusText = Resources.getString(29);
                } else {
                    statusText = Resources.getString(29);
                }
            }
        } else {
            return;
        }
        drawText(statusText, 0, 120, rowY - 2, 17);
    }

    private static void startLevel() throws Exception {
        Resources.playSound(0, hardMode ? 100 : 0);
    }

    private static void spawnPlayer() {
        ghostCar.active = true;
        // startOffset is scaled by 1024. Example: 5 becomes 5120.
        ghostCar.attachTo(player, startOffset << 10);
        ghostCar.state = 2;
        ghostCar.track = player.track;
        hasRivals = false;
    }

    private static int findLevelIndex(int progressValue) {
        int index;
        // Counts the boundaries of indexList that progressValue exceeds, capped at length - 1. A
        // value equal to a boundary stays in the lower index. Example: {0, 100, 300} gives 1 for
        // 150 and 0 for 100.
        for (index = 0; index < indexList.length - 1 && progressValue > indexList[index + 1]; index++) {
        }
        return index;
    }

    /**
     * Reads a width x height block packed at stride width, then moves each row so it starts at row
     * * newStride + offset, zero-filling the vacated source cells. Example: width 3, height 2,
     * newStride 5, offset 0 moves row 1 from index 3 to index 5. pixels must hold (height - 1) *
     * newStride + offset + width entries.
     */
    private static void shiftPixels(Image image, int[] pixels, int offset, int newStride, int x, int y, int width, int height) {
        image.getRGB(pixels, 0, width, x, y, width, height);
        int shift = newStride - width;
        int pos = shift * height + offset;
        // When newStride equals width and offset is 0, the rows already sit in place.
        if (pos == 0) {
            return;
        }
        // Rows are walked bottom-up because each destination lies at or after its source, so
        // earlier rows are not overwritten before they move.
        for (int row = height - 1; row >= 0; row--) {
            pos -= shift;
            int rowStart = row * width;
            for (int col = 0; col < width; col++) {
                pixels[rowStart + pos + col] = pixels[rowStart + col];
                pixels[rowStart + col] = 0;
            }
        }
    }

    private static void resetGrids() {
        int row;
        for (row = 0; row < blockC.length; row++) {
            blockC[row] = (byte) stageData[row][6];
        }
        for (row = 0; row < itemFlags.length; row++) {
            itemFlags[row] = 0;
        }
        for (row = 0; row < unlocked.length; row++) {
            for (int col = 0; col < unlocked[row].length; col++) {
                unlocked[row][col] = 0;
            }
        }
        for (row = 0; row < carSlotData.length; row++) {
            for (int col = 0; col < carSlotData[row].length; col++) {
                // Rows 0 and 1 and the first column start as 2, every other slot as 0.
                carSlotData[row][col] = (byte) ((row == 0 || row == 1 || col == 0) ? 2 : 0);
            }
        }
        // The first entry starts unlocked.
        unlocked[0][0] = 1;
    }

    private static void checkItemUnlocks() {
        for (int row = 0; row < itemFlags.length; row++) {
            // Each item unlocks only once, because its flag must still be 0.
            if (itemFlags[row] == 0 && level2 >= ItemData.table[row][3]) {
                itemFlags[row] = 1;
                recordEvent(4, row);
                achievements += 2;
            }
        }
    }

    private static void checkProgressUnlocks() {
        for (int row = 0; row < unlocked.length; row++) {
            for (int col = 0; col < unlocked[row].length; col++) {
                if (progress >= costTable[row][col] && unlocked[row][col] == 0) {
                    unlocked[row][col] = 1;
                    // Packs row into the high 16 bits. The low part is separable only while
                    // animParams values stay below 65536.
                    recordEvent(1, (row << 16) + animParams[row][col][0]);
                    if (col == 0) {
                        recordEvent(0, row);
                    }
                }
            }
        }
    }

    private static void checkDistanceUnlocks() {
        // Summed as long before comparing against the scaled thresholds.
        long total = bestTime + ammo;
        // Rows 0 and 1 and column 0 are skipped. resetGrids marks them 2, and only cells still at
        // 0 can become 1.
        for (int row = 2; row < carSlotData.length; row++) {
            for (int col = 1; col < carSlotData[row].length; col++) {
                if (total >= levelData[row][col][0] * 10000 && carSlotData[row][col] == 0) {
                    carSlotData[row][col] = 1;
                    recordEvent(3, (row << 16) + col);
                    achievements++;
                }
            }
        }
    }

    private static void advanceProgress() {
        int prog = progress;
        lives2 = 0;
        // No gain is added once progress reaches the last threshold, so the achievement below is
        // counted only once.
        if (prog < levelThresholds[29]) {
            if (gameMode == 5) {
                if (bonusIndex2 == 0) {
                    lives2 = upgradeCosts[settings[1]][0];
                }
            } else if (gameMode == 4) {
                if (bonusEnabled) {
                    lives2 = upgradeBonuses[settings[1]][0];
                }
            } else if (bonusIndex2 < 3) {
                lives2 = unitCosts[gameMode][bonusIndex2];
            }
            if (settings[4] == 2) {
                // Adds a fifth, rounded down. Example: 37 becomes 44.
                lives2 += lives2 / 5;
            }
            progress += lives2;
            if (progress >= levelThresholds[29]) {
                achievements++;
                progress = levelThresholds[29];
            }
            checkProgressUnlocks();
        }
    }

    private static void updateRank() {
        int prevLevel = level2;
        level2 = rankForProgress(progress);
        hasSave = level2 > prevLevel;
        int idx = level2 < 30 ? level2 : 29;
        int pos;
        // Bar fill scaled to 240 pixels within the current rank band. idx is held at 29 so index
        // idx stays in range, and rankForProgress never returns below 1, so idx - 1 is never
        // negative.
        barWidth = pos = 240 * (progress - levelThresholds[idx - 1]) / (levelThresholds[idx] - levelThresholds[idx - 1]);
        if (level2 != 30) {
            for (int r = 0; r < rankLimits.length; r++) {
                if (level2 < rankLimits[r]) {
                    bonus = r;
                    break;
                }
            }
        } else {
            bonus = rankLimits.length;
        }
        checkItemUnlocks();
    }

    /**
     * Returns the first i in 1..29 whose threshold exceeds value, or 30 past them all. Example:
     * thresholds {0, 100, 250, ...} give 1 for 50 and 2 for 100.
     */
    private static int rankForProgress(int value) {
        int result = 30;
        for (int i = 1; i < 30; i++) {
            if (value < levelThresholds[i]) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Animates the bar 4 pixels per call toward seg. Returns true once the bar has caught up with
     * progress.
     */
    private static boolean advanceSegment() {
        int idx = level2 < 30 ? level2 : 29;
        int seg = 240 * (progress - levelThresholds[idx - 1]) / (levelThresholds[idx] - levelThresholds[idx - 1]);
        barWidth += 4;
        progressBase = barWidth * (levelThresholds[idx] - levelThresholds[idx - 1]) / 240;
        // Filling the bar raises the rank. The bar resets to 0 only if there is still a next rank,
        // so it stays full at rank 30.
        if (barWidth >= 240 && level2 < 30) {
            level2++;
            pendingStart = true;
            if (level2 < 30) {
                barWidth = 0;
            }
            hasSave = true;
        }
        if (barWidth >= seg) {
            barWidth = seg;
            progressBase = progress - levelThresholds[idx - 1];
            return true;
        }
        return false;
    }

    private static void updateMovement() {
        if (gameMode == 5) {
            if (bonusIndex2 == 0) {
                bonusTable[0][1] = upgradeCosts[settings[1]][1];
            }
        } else if (gameMode == 4) {
            if (bonusEnabled) {
                bonusTable[0][1] = upgradeBonuses[settings[1]][1];
            }
        } else if (bonusIndex2 < 3) {
            bonusTable[0][1] = unitDamage[gameMode][bonusIndex2];
        }
        // If no branch above applied, the previous bonusTable value is added again.
        cash += bonusTable[0][1];
        // bestTime grows by the running cash total, not just this call's gain.
        bestTime += cash;
        checkDistanceUnlocks();
    }

    /**
     * counter[0] is the current value and counter[1] the target. A non-positive step jumps
     * straight to the target. Returns true once the target is reached, clamping any overshoot.
     */
    private static boolean advanceCounter(int[] counter, int step) {
        if (step <= 0) {
            counter[0] = counter[1];
            return true;
        }
        counter[0] += step;
        if (counter[0] >= counter[1]) {
            counter[0] = counter[1];
            return true;
        }
        return false;
    }

    /**
     * type must be 0..4. Each type keeps at most 10 values in first-free order. Further events are
     * dropped, and -1 marks an empty slot.
     */
    private static void recordEvent(int type, int value) {
        if (cachedImages == null) {
            cachedImages = new int[5][];
        }
        if (cachedImages[type] == null) {
            cachedImages[type] = new int[10];
            for (int slot = 0; slot < cachedImages[type].length; slot++) {
                cachedImages[type][slot] = -1;
            }
        }
        for (int slot = 0; slot < cachedImages[type].length; slot++) {
            if (cachedImages[type][slot] == -1) {
                cachedImages[type][slot] = value;
                return;
            }
        }
    }

    protected final void pointerPressed(int x, int y) {
        Touch.onPress(x, y);
        // On these screens the press still reaches Touch, but the coordinates used by the hit
        // tests are left unchanged.
        if (Game.screenState != 13 && Game.screenState != 60 && Game.screenState != 14
                && Game.screenState != 4 && Game.screenState != 5 && Game.screenState != 7 && Game.screenState != 41 && Game.screenState != 42) {
            pointerUpX = pointerUpY = -1;
            pointerDownX = x;
            pointerDownY = y;
            pointerConsumed = false;
            dragX = x;
            dragY = y;
        }
    }

    protected final void pointerReleased(int x, int y) {
        Touch.onRelease(x, y);

        if (screenState != 13 && Game.screenState != 60 && screenState != 14 && Game.screenState != 4
                && Game.screenState != 5 && Game.screenState != 7 && Game.screenState != 41 && Game.screenState != 42) {
            pointerUpX = x;
            pointerUpY = y;

            // Clears press and drag so touch highlights stop. The release point stays for
            // consumePointerInRect.
            pointerDownX = pointerDownY = -1;
            dragX = dragY = -1;

            keyReleased(lastKey);
            // -256 is stored after the synthetic release of the previous key.
            lastKey = -256;
            pointerConsumed = true;
        }

    }

    protected final void pointerDragged(int x, int y) {
        if (screenState != 13 && screenState != 60 &&
                Game.screenState != 14 && Game.screenState != 4 && screenState != 5 && screenState != 7 && Game.screenState != 41 && screenState != 42) {

            if (Game.screenState == 48) {
                ;
            }

            pointerDownX = x;
            pointerDownY = y;
            dragX = x;
            dragY = y;
            pointerConsumed = false;
            Touch.onDrag(pointerDownX, pointerDownY);
        }
    }

    private void detectMenuArrowsLR(int x1, int x2, int y) {
        System.out.println("detectMenuArrowsLR");

        // Hit boxes are 40 x 40, placed just left of x1 and just right of x2.
        if (consumePointerInRect(x1 - 42, y - 16, 40, 40)) {
            keyPressed(-303);
            keyReleased(-303);
            keyReleased(5);
        } else if (consumePointerInRect(x2 - 2, y - 16, 40, 40)) {
            keyPressed(-404);
            keyReleased(-404);
            keyReleased(7);
        }
    }

    private void handleBackButton() {
        if (Game.screenState != 48 && Game.screenState != 51 && Game.screenState != 46 && Game.screenState != 45 && Game.screenState != 44 && Game.screenState != 18) {
            // A tap on the 65 x 30 box at the bottom right sends key -71, except on the screens
            // listed.
            if (consumePointerInRect(175, 290, 65, 30)) {
                keyPressed(-71);
                keyReleased(-71);
            }
        }
    }

    private static void clearPointerState() {
        // On screen 48 the pointer state survives until a release has been seen.
        if (Game.screenState != 48 || pointerConsumed) {
            pointerUpX = pointerUpY = -1;
            pointerDownX = pointerDownY = -1;
        }
    }

    private static boolean consumePointerInRect(int x, int y, int w, int h) {
        boolean inside;
        // Edges are inclusive. A hit clears the release point so one tap triggers at most one
        // control.
        if (inside = x <= pointerUpX && pointerUpX <= (x + w) && y <= pointerUpY && pointerUpY <= (y + h)) {
            pointerUpX = pointerUpY = -1;
        }
        return inside;
    }

    private static boolean isTouchInRect(int x, int y, int w, int h) {
        // A rectangle with a negative origin never matches. Widths and heights past the 240 x 320
        // screen are clipped.
        if (x < 0 || y < 0) {
            return false;
        }
        if (x + w > 240) {
            w = 240 - x;
        }
        if (y + h > 320) {
            h = 320 - y;
        }
        if (pointerDownX >= x && pointerDownX <= (x + w) && pointerDownY >= y && pointerDownY <= (y + h)) {
            return true;
        }
        // A drag position also counts, so highlights follow the finger.
        if (dragX >= x && dragX <= (x + w) && dragY >= y && dragY <= (y + h)) {
            return true;
        }
        return false;
    }

    private static boolean isPointerInArea(int[] area) {
        // area must be {x, y, w, h}. Any other length never matches.
        if (area.length != 4) {
            return false;
        }
        int x = area[0];
        int y = area[1];
        int w = area[2];
        int h = area[3];
        boolean inside;
        return inside = x <= pointerDownX && pointerDownX <= (x + w)
                && y <= pointerDownY && pointerDownY <= (y + h);
    }

    private static boolean isPointerOver(int x, int y, int w, int h) {
        boolean inside;
        return inside = x <= pointerDownX && pointerDownX <= (x + w)
                && y <= pointerDownY && pointerDownY <= (y + h);
    }
}
