import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Game extends Canvas implements Runnable {
    static final int[] keyCodes = {163, 164, 165, 185, 168};
    static final int[] fadeSteps;
    static final int[] indexList;
    static final int[][] stageData;
    static final int slotCount;
    static final int[][] bonusTable2;
    static boolean paused2;
    static Graphics graphics;
    static byte[] keyStates;
    static byte[] bufferA;
    static int screenState;
    static int cameraOffset;
    static int gameState;
    static byte hintState;
    static boolean needsRedraw;
    static boolean confirming;
    static int languageIndex;
    static boolean initialized;
    static boolean allowAdvance;
    static byte[] settings;
    static boolean hasExtra;
    static boolean paused;
    static int[] scores;
    static boolean bonusMode;
    static int[] bonusScores;
    static int[] bestTimes2;
    static byte[] cachedTiles;
    static int[][] cellValues;
    static byte[][] compressedTexts;
    static byte[][][] levelData;
    static byte[] bitmapBytes;
    static int[] menuOrder;
    static byte[][] slotData;
    static byte[] currentSlot;
    static boolean bonusUnlocked;
    static boolean hardMode;
    static int difficulty;
    static int achievements;
    static byte[][] bestRanks;
    static int[][] bestScores;
    static int bestTime;
    static int ammo;
    static int counter;
    static Sprite[] sprites2;
    static int[] pixelBuffer;
    static byte[][] frameOffsets;
    static Image[][] frames;
    static int fadeCounter;
    static int hoverIndex;
    static Image bufferImage;
    static Graphics bufferGraphics;
    static int fadeStep;
    static Sprite[] fonts;
    static int brakeTimer;
    static boolean brakeFlag;
    static int eventCount;
    static boolean cheatMode;
    public static BitmapFont activeFont;
    public static BitmapFont largeFont;
    public static BitmapFont mediumFont;
    public static BitmapFont primaryFont;
    public static BitmapFont secondaryFont;
    public static SpriteSheet menu;
    public static String deviceInfo;
    public static String moreGamesUrl;
    static int[] maxStatTotals;
    static final byte[] digitBuffer;
    static int digitStart;
    static int digitEnd;
    public static String levelName;
    static byte[][] unlocked;
    static byte[] blockC;
    static byte[] itemFlags;
    static byte[][] carSlotData;
    static int progress;
    static int barWidth;

    private static void updateCodes() {
        for (int i = 0; i < 20; i++) {
            // keyStates gets this frame's snapshot before bufferA advances. Positive entries count
            // held frames up to 126, below the byte limit; negative entries are seen once and then
            // cleared.
            keyStates[i] = bufferA[i];
            if (bufferA[i] != 0) {
                if (bufferA[i] < 0) {
                    bufferA[i] = 0;
                } else if (bufferA[i] < 126) {
                    bufferA[i] = (byte) (bufferA[i] + 1);
                    if (i < 18) continue;
                    // Entries 18 and 19 read positive for one frame, negative for the next, then
                    // zero.
                    bufferA[i] = (byte) (bufferA[i] * -1);
                }
            }
        }
    }

    private static void clearCodes() {
        for (int i = 0; i < 20; i++) {
            bufferA[i] = 0;
            keyStates[i] = 0;
        }
    }

    private static boolean hasNegativeFlag() {
        // Index 0 is not checked.
        for (int i = 1; i < 20; i++) {
            if (keyStates[i] >= 0) continue;
            return true;
        }
        return false;
    }

    private static void setScreen(int screen) {
        // Only one step of history is kept: restorePreviousScreen overwrites cameraOffset, so
        // calling it twice returns to where it started.
        cameraOffset = screenState;
        screenState = screen;
        hintState = 0;
        needsRedraw = true;
        confirming = true;
        if (screen == 17) {
            try {
                // Pack 0 is reloaded on every entry to screen 17; a load failure is dropped and
                // the screen still switches.
                if (DataReader.isPackOpen(0)) DataReader.closePack(0);
                DataReader.loadPack(0, 0, 1);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    static void openScreen(int screen, int savedScreen) {
        setScreen(screen);
        // Must follow setScreen; restoreSavedScreen later returns to this screen.
        gameState = savedScreen;
    }

    private static void restoreSavedScreen() {
        setScreen(gameState);
    }

    private static void restorePreviousScreen() {
        setScreen(cameraOffset);
    }

    private static void initGameData() throws Exception {
        Game.largeFont = new BitmapFont("/text_large");
        Game.mediumFont = new BitmapFont("/text_medium");
        Game.secondaryFont = Game.largeFont;
        Game.primaryFont = Game.mediumFont;
        Game.activeFont = Game.mediumFont;
        menu = new SpriteSheet();
        // Without more_games_status the URL is not read and deviceInfo becomes "OFF".
        String appProperty = ((MIDlet) GloftASP4.instance).getAppProperty("more_games_status");
        if (appProperty != null) {
            Game.deviceInfo = appProperty.toUpperCase();
            appProperty = ((MIDlet) GloftASP4.instance).getAppProperty("more_games_url");
        } else {
            Game.deviceInfo = "OFF";
            appProperty = null;
        }
        Game.moreGamesUrl = appProperty;
        Vehicle.cachedTable = (int[][]) null;
        brakeTimer = 0;
        brakeFlag = false;
        Game.hasExtra = false;
        Game.paused = true;
        Game.sprites2 = new Sprite[51];
        Game.fonts = new Sprite[3];
        pixelBuffer = new int[15000];
        // Shared with Sprite as scratch space; buildSpriteFrames also overwrites it.
        Sprite.scratchPixels = pixelBuffer;
        Game.settings = new byte[6];
        Game.slotData = new byte[slotCount][9];
        Game.scores = new int[22];
        initArrays();
        Game.menuOrder = new int[5];
        Game.languageIndex = -1;
        DataReader.init(8, 50);
        Game.allowAdvance = false;
        Game.hardMode = false;
        Game.bestRanks = new byte[6][5];
        Game.bestScores = new int[6][5];
        // Runs after settings, slotData and the rank and score arrays exist, since it writes them.
        // initialized is set only after everything above succeeded.
        resetGameData();
        Game.initialized = true;
    }

    private static void resetGameData() {
        System.out.println("in reset data");
        Game.bestTime = 0;
        progress = 0;
        barWidth = 0;
        Game.ammo = 0;
        Game.achievements = 0;
        updateRank();
        Game.settings[4] = -1;
        Game.settings[1] = 0;
        Game.settings[2] = 0;
        Game.settings[0] = 1;
        Game.settings[3] = 0;
        Game.settings[5] = 0;
        for (int i = 0; i < slotCount; i++) {
            for (int j = 0; j < 9; j++) Game.slotData[i][j] = 0;
        }
        Game.counter = 0;
        Game.bonusUnlocked = true;
        Game.eventCount = 0;
        Game.cheatMode = false;
        Game.levelName = null;
    }

    static void showTextPanel(int textId) {
        fadeCounter = 0;
        fadeStep = 2;
        hoverIndex = textId;
    }

    // Renders the header panel into the buffer over several frames, counting fadeStep down.
    private static void drawTransitionStep() {
        // showTextPanel sets fadeStep to 2. Step 2 draws the 191x26 box, step 1 the title and step
        // 0 sets fadeCounter; below zero nothing runs.
        if (fadeStep < 0) return;
        switch (fadeStep) {
            case 0:
                fadeCounter = 16384;
                break;
            case 1:
                Game.fonts[2].applyTheme(0);
                // Identity comparison: it matches only if languageCodes holds these same interned
                // literals. These three languages skip the buffered title, and drawHeader draws it
                // over the panel instead.
                if (FontTable.languageCodes[Game.languageIndex] != "_TC" && FontTable.languageCodes[Game.languageIndex] != "_SC" && FontTable.languageCodes[Game.languageIndex] != "_PL")
                    Game.fonts[2].drawText(Game.bufferGraphics, DataReader.getText(hoverIndex), 95, 13, 3);
                break;
            case 2:
                Game.bufferGraphics.setColor(2244064);
                Game.bufferGraphics.fillRect(0, 0, 191, 26);
                Game.bufferGraphics.setColor(0xffffff);
                Game.bufferGraphics.drawRect(0, 0, 190, 25);
                break;
            default:
                break;
        }
        fadeStep--;
    }

    private static void drawHeader(int x, int y) {
        Game.graphics.drawImage(bufferImage, x, y, 0);
        if (FontTable.languageCodes[Game.languageIndex] == "_TC" || FontTable.languageCodes[Game.languageIndex] == "_SC" || FontTable.languageCodes[Game.languageIndex] == "_PL") {
            // The previous palette is restored afterwards, so later text keeps its theme.
            int currentPalette = Game.fonts[1].getCurrentPalette();
            Game.fonts[1].applyTheme(1);
            drawIconAt(hoverIndex, 1, 120, y + 15, 3);
            Game.fonts[1].applyTheme(currentPalette);
        }
    }

    private static void loadTrackData(int section) throws Exception {
        DataReader.openSection(section);
        Game.bitmapBytes = new byte[5];
        // Byte 0 is never read and stays 0, so stat 0 always scales to 0 in computeStats.
        for (int i = 1; i < 5; i++) Game.bitmapBytes[i] = (byte) DataReader.readByte();
        Game.bonusScores = new int[9];
        Game.bestTimes2 = new int[9];
        Game.cachedTiles = new byte[9];
        Game.cellValues = new int[9][];
        Game.compressedTexts = new byte[9][];
        Game.levelData = new byte[9][][];
        for (int i = 0; i < 9; i++) {
            Game.bonusScores[i] = DataReader.readShort();
            Game.bestTimes2[i] = DataReader.readByte();
            Game.cachedTiles[i] = (byte) DataReader.readByte();
            // cachedTiles is a signed byte, so each of the nine groups must hold 1..127 entries. A
            // count of 0 fails on entry 0 below, and larger counts become negative array sizes.
            Game.cellValues[i] = new int[Game.cachedTiles[i]];
            Game.levelData[i] = new byte[Game.cachedTiles[i]][5];
            Game.compressedTexts[i] = new byte[Game.cachedTiles[i]];
            // Entry 0 carries only a full 16-bit value; its stat row and text byte stay zero,
            // which computeStatTotals uses as a floor.
            Game.cellValues[i][0] = DataReader.readShort();
            for (int j = 1; j < Game.cachedTiles[i]; j++) {
                int packed = DataReader.readShort();
                Game.cellValues[i][j] = packed & 0xFFF;
                Game.compressedTexts[i][j] = (byte) DataReader.readByte();
                Game.levelData[i][j][0] = (byte) DataReader.readByte();
                // the top four bits hold the sign of each stat
                packed >>= 12;
                int nibbles = DataReader.readShort();
                // Stat k is nibble k-1, negated when bit k-1 of the top nibble is set. For
                // example, packed 0x2123 gives value 0x123, and nibbles 0x0345 then give stats 5,
                // -4, 3, 0.
                for (int k = 1; k < 5; k++) {
                    Game.levelData[i][j][k] = (byte) (nibbles >> (k - 1) * 4 & 0xF);
                    if ((packed >> k - 1 & 0x1) != 0) {
                        Game.levelData[i][j][k] = (byte) (-Game.levelData[i][j][k]);
                    }
                }
            }
        }
        // Freshly zeroed because computeStatTotals accumulates with +=; a second run on the same
        // array would double the totals.
        Game.maxStatTotals = new int[5];
        computeStatTotals();
    }

    private static void computeStatTotals() {
        for (int i = 1; i < 5; i++) {
            for (int j = 0; j < 9; j++) {
                // Starts from entry 0, whose stats are zero, so a group with only negative options
                // adds 0. Stat 0 is never totalled.
                byte best = Game.levelData[j][0][i];
                for (int k = 1; k < Game.cachedTiles[j]; k++) {
                    if (best < Game.levelData[j][k][i]) {
                        best = Game.levelData[j][k][i];
                    }
                }
                Game.maxStatTotals[i] += best;
            }
        }
    }

    private static void computeStats(int[] stats, byte[] parts) {
        for (int i = 0; i < 5; i++) stats[i] = 0;
        for (int j = 0; j < 9; j++) {
            // parts[j] selects one entry of group j; parts needs 9 elements, each below
            // cachedTiles[j].
            for (int k = 0; k < 5; k++) stats[k] += Game.levelData[j][parts[j]][k];
        }
        for (int l = 0; l < 5; l++) {
            // Turns the summed stat into a 12-bit fixed-point factor scaled by a per-stat
            // percentage. For example, sum 5 with bitmapBytes 20 gives 4096 * 100 / 100 = 4096,
            // i.e. 1.0.
            stats[l] = 4096 * (stats[l] * Game.bitmapBytes[l]) / 100;
        }
    }

    private static int applyStat(int value, int statIndex, int[] stats) {
        int modifier = stats[statIndex];
        if (statIndex == 3) modifier = -modifier;
        // Adds value * modifier / 4096, so 1000 with 2048 gives 1500. Stat 3 is inverted, and the
        // same modifier there gives 500. value * modifier must fit in an int.
        return value + (value * modifier >> 12);
    }

    private static void copySlot(int slot) {
        for (int i = 0; i < 9; i++) Game.currentSlot[i] = Game.slotData[slot][i];
    }

    private static void applyStatsToCar(Vehicle vehicle, int[] stats) {
        // All four step values follow stat 1; baseValue follows stat 3, so it drops as that stat
        // rises.
        for (int i = 0; i < 4; i++) vehicle.stepValues[i] = applyStat(vehicle.stepValues[i], 1, stats);
        vehicle.baseValue = applyStat(vehicle.baseValue, 3, stats);
    }

    // Pre-renders a sprite frame (optionally with an overlay) at several zoom levels.
    private static void buildSpriteFrames(int slot, int spriteIndex, int frame, int overlayIndex, int overlayFrame, int steps) {
        int overlayOffsetX = 0;
        int overlayOffsetY = 0;
        int[] bounds = new int[4];
        Game.sprites2[spriteIndex].computeBounds(bounds, frame, 0, 0, 0);
        int left = bounds[0];
        int top = bounds[1];
        int width = bounds[2] - left;
        int height = bounds[3] - top;
        if (overlayIndex >= 0) {
            Game.sprites2[overlayIndex].computeBounds(bounds, overlayFrame, 0, 0, 0);
            // The overlay is placed relative to the main frame's top-left, then the box grows to
            // cover both.
            overlayOffsetX = left;
            overlayOffsetY = top;
            bounds[0] += overlayOffsetX;
            bounds[2] += overlayOffsetX;
            bounds[1] += overlayOffsetY;
            bounds[3] += overlayOffsetY;
            if (bounds[0] < left) {
                width += left - bounds[0];
                left = bounds[0];
            }
            if (bounds[1] < top) {
                height += top - bounds[1];
                top = bounds[1];
            }
            if (bounds[2] > left + width) {
                width = bounds[2] - left;
            }
            if (bounds[3] > top + height) {
                height = bounds[3] - top;
            }
        }
        final Image mutableImage = Image.createImage(width, height);
        final Graphics graphics = mutableImage.getGraphics();
        // getDisplayColor gives the colour the mutable image really stores, so background pixels
        // are still recognised on displays with fewer colour bits.
        final int keyColor = graphics.getDisplayColor(0xff00ff) & 0xFFFFFF;
        graphics.setColor(0xff00ff);
        graphics.fillRect(0, 0, width, height);
        if (overlayIndex >= 0) {
            Game.sprites2[overlayIndex].drawFrame(graphics, overlayFrame, -left + overlayOffsetX, -top + overlayOffsetY, 0);
        }
        Game.sprites2[spriteIndex].drawFrame(graphics, frame, -left, -top, 0);
        // pixelBuffer holds 15000 ints, so width * height of the combined box must not exceed
        // that.
        shiftPixels(mutableImage, pixelBuffer, 0, width, 0, 0, width, height);
        // Sized for the full frame and reused for every step; createRGBImage reads only the first
        // scaledWidth * scaledHeight entries.
        final int[] pixels = new int[width * height];
        final byte[] offsets = new byte[steps << 1];
        final Image[] images = new Image[steps];
        for (int i = 0; i < steps; ++i) {
            // Frame i is (i + 1) / steps of full size in 12-bit fixed point. For example, steps 4
            // gives 1024, 2048, 3072 and 4096, so the last frame is unscaled.
            final int scale = (i + 1 << 12) / steps;
            int scaledWidth = width * scale >> 12;
            int scaledHeight = height * scale >> 12;
            if (scaledWidth < 1) {
                scaledWidth = 1;
            }
            if (scaledHeight < 1) {
                scaledHeight = 1;
            }
            // Offsets are kept as bytes, so scaled offsets must stay within -128..127.
            offsets[i << 1] = (byte) (bounds[0] * scale >> 12);
            offsets[(i << 1) + 1] = (byte) (bounds[1] * scale >> 12);
            for (int j = 0; j < scaledHeight; ++j) {
                for (int k = 0; k < scaledWidth; ++k) {
                    // Nearest-neighbour sampling around the centre; source coordinates outside the
                    // image are clamped to the edge pixels below.
                    int srcX = (k - (scaledWidth >> 1) << 12) / scale + (width >> 1);
                    int srcY = (j - (scaledHeight >> 1) << 12) / scale + (height >> 1);
                    if (srcX < 0) {
                        srcX = 0;
                    }
                    if (srcX >= width) {
                        srcX = width - 1;
                    }
                    if (srcY < 0) {
                        srcY = 0;
                    }
                    if (srcY >= height) {
                        srcY = height - 1;
                    }
                    int pixel = pixelBuffer[srcX + srcY * width];
                    if ((pixel & 0xFFFFFF) == keyColor) {
                        // 0xFF00FF has a zero alpha byte, so createRGBImage with processAlpha true
                        // makes the background transparent.
                        pixel = 0xFF00FF;
                    }
                    pixels[k + j * scaledWidth] = pixel;
                }
            }
            images[i] = Image.createRGBImage(pixels, scaledWidth, scaledHeight, true);
        }
        Game.frameOffsets[slot] = offsets;
        Game.frames[slot] = images;
    }

    static int drawSpriteFrame(final int slot, int amount, final int x, final int y, final int transform) {
        final Image[] images = Game.frames[slot];
        final int length = images.length;
        if (amount > 4096) {
            amount = 4096;
        }
        // amount is a 12-bit fraction of the largest frame. With 4 frames, 1024 picks 0, 1025
        // picks 1 and 4096 picks 3. amount must be at least 1, since 0 gives index -1.
        final int frameIndex = length * amount - 1 >> 12;
        final int offsetIndex = frameIndex << 1;
        final byte[] offsets = Game.frameOffsets[slot];
        final int drawX = x + offsets[offsetIndex];
        final int drawY = y + offsets[offsetIndex + 1];
        final Image image = images[frameIndex];
        // transform is mapped through Sprite.flipOrder before reaching drawRegion.
        Game.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.flipOrder[transform], drawX, drawY, 0);
        return frameIndex;
    }

    private static void fillClipRect(int x, int y, int width, int height) {
        final int clipX = Game.graphics.getClipX();
        final int clipRight = clipX + Game.graphics.getClipWidth();
        final int clipY = Game.graphics.getClipY();
        final int clipBottom = clipY + Game.graphics.getClipHeight();
        // Rectangles fully outside the clip are skipped; the rest is trimmed to the clip before
        // filling.
        if (x >= clipRight || x + width < clipX || y >= clipBottom || y + height < clipY) {
            return;
        }
        if (x < clipX) {
            final int overlap = clipX - x;
            x += overlap;
            width -= overlap;
        }
        if (x + width >= clipRight) {
            width -= x + width - clipRight;
        }
        if (y < clipY) {
            final int overlap = clipY - y;
            y += overlap;
            height -= overlap;
        }
        if (y + height >= clipBottom) {
            height -= y + height - clipBottom;
        }
        Game.graphics.fillRect(x, y, width, height);
    }

    static void fillTriangle(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
        Game.graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    // Writes the number right to left into digitBuffer, followed by an optional unit label.
    private static void formatNumber(int value, final int unitText, final int decimals) {
        int digitCount = 0;
        int negative = 0;
        if (value < 0) {
            value = -value;
            negative = 1;
        }
        int pos = Game.digitBuffer.length - 1;
        if (unitText >= 0) {
            final byte[] label = DataReader.getTextBytes(unitText);
            final int length = label.length;
            final int labelStart = pos - length;
            System.arraycopy(label, 0, Game.digitBuffer, labelStart + 1, length);
            // One space (32) separates the number from its unit label.
            Game.digitBuffer[labelStart] = 32;
            pos = labelStart - 1;
        }
        while (true) {
            ++digitCount;
            // Digits are written right to left from the end of digitBuffer, so only
            // digitStart..digitEnd holds the result and earlier bytes are stale.
            Game.digitBuffer[pos--] = (byte) (value % 10 + 48);
            value /= 10;
            if (decimals == digitCount) {
                // A point follows the first `decimals` digits, so 1234 with decimals 2 gives
                // "12.34"; decimals 0 never places one.
                Game.digitBuffer[pos--] = 46;
            }
            // Only for texts 328 and 112: a space every three digits while more remain, e.g.
            // 1234567 gives "1 234 567".
            if (value > 0 && (unitText == 328 || unitText == 112) && digitCount % 3 == 0) {
                Game.digitBuffer[pos--] = 32;
            }
            // A full buffer drops the remaining high digits, and the minus sign is written only if
            // room is left.
            if (pos < 0) {
                break;
            }
            if (value <= 0) {
                break;
            }
        }
        if (negative != 0 && pos >= 0) {
            Game.digitBuffer[pos--] = 45;
        }
        Game.digitStart = pos + 1;
        Game.digitEnd = Game.digitBuffer.length;
    }

    private static int drawNumber(final int value, final int unitText, final int decimals, final int font, final int x, final int y, final int anchor) {
        formatNumber(value, unitText, decimals);
        Sprite.lineStart = Game.digitStart;
        Sprite.lineEnd = Game.digitEnd;
        drawUtf8Text(Game.digitBuffer, font, x, y, anchor);
        // Reset to -1 so later text draws are not limited to this range.
        Sprite.lineStart = -1;
        Sprite.lineEnd = -1;
        return Sprite.textWidth;
    }

    // Returns the position at which the line starting at pos has to be broken to fit maxWidth.
    private static int findWrapIndex(final String s, final int font, int pos, final int maxWidth) {
        int start;
        int breakPos = start = pos;
        final int length = s.length();
        int inWord = 1;
        int wordStart = breakPos;
        int width = 0;
        while (width < maxWidth) {
            if (pos != length && s.charAt(pos) != 10) {
                if (inWord != 0) {
                    if (s.charAt(pos) != ' ') {
                        ++pos;
                        continue;
                    }
                    Game.fonts[font].layoutText(s, wordStart, pos);
                    if ((width += Sprite.textWidth) >= maxWidth) {
                        if (breakPos == start) {
                            return pos;
                        }
                        return breakPos;
                    } else {
                        breakPos = pos;
                        inWord = 0;
                    }
                } else if (s.charAt(pos) == ' ') {
                    width += Game.fonts[font].fontMetrics[3];
                    ++pos;
                } else {
                    wordStart = pos;
                    inWord = 1;
                }
            } else {
                if (inWord != 0) {
                    Game.fonts[font].layoutText(s, wordStart, pos);
                    width += Sprite.textWidth;
                }
                if (width >= maxWidth && breakPos != start) {
                    return breakPos;
                }
                return pos;
            }
        }
        return breakPos;
    }

    private static byte[] wrapBytes(final byte[] text, final int font, final int maxWidth) {
        try {
            return wrapText(new String(text, "UTF-8"), font, maxWidth).getBytes("UTF-8");
        } catch (Exception ex) {
            // Null when the UTF-8 conversion fails.
            return null;
        }
    }

    private static String wrapText(final String s, final int font, final int maxWidth) {
        final int length = s.length();
        String result = new String(s);
        int breakIndex;
        for (int i = 0; i < length; i = breakIndex + 1) {
            // A result equal to its own start, on anything but a newline, means no progress is
            // possible. The rest of the text is then left unbroken, and this is what ends the loop
            // instead of spinning.
            if ((breakIndex = findWrapIndex(s, font, i, maxWidth)) == i && s.charAt(breakIndex) != '\n') {
                breakIndex = length;
            }
            if (breakIndex < length) {
                // The character at breakIndex (a space or newline) is replaced, not inserted
                // before. So result keeps the length of s, and positions found by scanning s stay
                // valid in result.
                result = new StringBuffer().append(result.substring(0, breakIndex)).append('\n').append(result.substring(breakIndex + 1)).toString();
            }
        }
        return result;
    }

    private static void drawIconAt(final int textId, final int font, final int x, final int y, final int anchor) {
        Game.fonts[font].drawTextLine(Game.graphics, DataReader.getText(textId), x, y, anchor, false);
    }

    private static void drawIcon(final int textId, final int font, final int x, final int y, final int anchor, final boolean flag) {
        Game.fonts[font].drawTextLine(Game.graphics, DataReader.getText(textId), x, y, anchor, flag);
    }

    private static void drawText(final String s, final int font, final int x, final int y, final int anchor) {
        Game.fonts[font].drawTextLine(Game.graphics, s, x, y, anchor, false);
    }

    private static void drawTextFlag(final String s, final int font, final int x, final int y, final int anchor, final boolean flag) {
        Game.fonts[font].drawTextLine(Game.graphics, s, x, y, anchor, flag);
    }

    private static void drawUtf8Text(final byte[] text, final int font, final int x, final int y, final int anchor) {
        try {
            Game.fonts[font].drawTextLine(Game.graphics, new String(text, "UTF-8"), x, y, anchor, false);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private static int measureUtf8Text(final byte[] text, final int font, final int x, final int y, final int anchor) {
        try {
            return Game.fonts[font].drawMultiline(Game.graphics, new String(text, "UTF-8"), x, y, anchor);
        } catch (Exception ex) {
            // 0 when the UTF-8 conversion fails.
            return 0;
        }
    }

    private static int measureText(final String s, final int font, final int x, final int y, final int anchor) {
        return Game.fonts[font].drawMultiline(Game.graphics, s, x, y, anchor);
    }

    // Writes the whole save state into record 1 of the record store.
    private static boolean saveGameData() throws Exception {
        final Object array = null;
        final byte[] data = new byte[LayoutConstants.SCORE_Y];
        // The record store is created on first use.
        final RecordStore store = RecordStore.openRecordStore("Asphalt4", true);
        // Byte 0 is always 1 and bytes 1-5 hold flags. Bytes 6..35 hold bestRanks (6 x 5), 36..155
        // hold bestScores as 30 big-endian ints, and from 156 each slot takes nine bytes. Every
        // LayoutConstants offset must fall inside data.
        data[0] = 1;
        data[1] = (byte) Game.languageIndex;
        data[2] = (byte) (Game.bonusUnlocked ? 1 : 0);
        data[4] = (byte) Game.difficulty;
        data[3] = (byte) (Game.hardMode ? 1 : 0);
        data[5] = (byte) (Game.initialized ? 1 : 0);
        for (int i = 0; i < Game.bestRanks.length; ++i) {
            System.arraycopy(Game.bestRanks[i], 0, data, 6 + i * 5, 5);
        }
        for (int j = 0; j < Game.bestScores.length; ++j) {
            for (int k = 0; k < Game.bestScores[j].length; ++k) {
                data[36 + (j * Game.bestScores[j].length + k) * 4] = (byte) (Game.bestScores[j][k] >>> 24);
                data[36 + (j * Game.bestScores[j].length + k) * 4 + 1] = (byte) (Game.bestScores[j][k] >>> 16);
                data[36 + (j * Game.bestScores[j].length + k) * 4 + 2] = (byte) (Game.bestScores[j][k] >>> 8);
                data[36 + (j * Game.bestScores[j].length + k) * 4 + 3] = (byte) (Game.bestScores[j][k] & 0xFF);
            }
        }
        for (int i = 0; i < slotCount; ++i) System.arraycopy(Game.slotData[i], 0, data, 156 + i * 9, 9);
        System.arraycopy(Game.itemFlags, 0, data, LayoutConstants.BUTTON_X, LayoutConstants.TITLE_Y);
        for (int i = 0; i < 9; ++i) System.arraycopy(Game.carSlotData[i], 0, data, LayoutConstants.PANEL_X + i * 4, 4);
        for (int i = 0; i < Game.unlocked.length; ++i) System.arraycopy(Game.unlocked[i], 0, data, LayoutConstants.BUTTON_Y + i * Game.unlocked[i].length, Game.unlocked[i].length);
        System.arraycopy(Game.blockC, 0, data, LayoutConstants.PANEL_Y, LayoutConstants.ROW_COUNT);
        data[LayoutConstants.FOOTER_Y] = (byte) (Game.progress >>> 24);
        data[LayoutConstants.FOOTER_Y + 1] = (byte) (Game.progress >>> 16);
        data[LayoutConstants.FOOTER_Y + 2] = (byte) (Game.progress >>> 8);
        data[LayoutConstants.FOOTER_Y + 3] = (byte) (Game.progress & 0xFF);
        data[LayoutConstants.LABEL_X] = (byte) (Game.bestTime >>> 24);
        data[LayoutConstants.LABEL_X + 1] = (byte) (Game.bestTime >>> 16);
        data[LayoutConstants.LABEL_X + 2] = (byte) (Game.bestTime >>> 8);
        data[LayoutConstants.LABEL_X + 3] = (byte) (Game.bestTime & 0xFF);
        data[LayoutConstants.ICON_Y] = (byte) (Game.ammo >>> 24);
        data[LayoutConstants.ICON_Y + 1] = (byte) (Game.ammo >>> 16);
        data[LayoutConstants.ICON_Y + 2] = (byte) (Game.ammo >>> 8);
        data[LayoutConstants.ICON_Y + 3] = (byte) (Game.ammo & 0xFF);
        data[LayoutConstants.ICON_X] = (byte) (Game.achievements >>> 24);
        data[LayoutConstants.ICON_X + 1] = (byte) (Game.achievements >>> 16);
        data[LayoutConstants.ICON_X + 2] = (byte) (Game.achievements >>> 8);
        data[LayoutConstants.ICON_X + 3] = (byte) (Game.achievements & 0xFF);
        if (Game.levelName != null && Game.levelName.length() > 0) {
            // One length byte followed by the name bytes; a null or empty name leaves the length
            // byte 0.
            data[LayoutConstants.LABEL_Y] = (byte) Game.levelName.length();
            System.arraycopy(Game.levelName.getBytes(), 0, data, LayoutConstants.LABEL_Y + 1, Game.levelName.length());
        }
        System.arraycopy(Game.settings, 0, data, LayoutConstants.SCORE_X, 6);
        // If records exist, record 1 is overwritten and true is returned. Otherwise resetRecords
        // runs before the first add and false is returned.
        if (store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
            return true;
        }
        resetRecords();
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
        return false;
    }
}
