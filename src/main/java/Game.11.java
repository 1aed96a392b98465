import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements Runnable {
    static final int[] textIds = {163, 164, 165, 185, 168};
    static final int[] indexTable;
    static final int[][] itemInfo;
    static final int[][] levelInfo;
    static final int[][] bonusTable2;
    static final int[] valueTable;
    static Graphics graphics;
    static long lastFrameTime;
    static byte[] keyStates;
    static boolean busy;
    static int frameCounter;
    static long elapsedTicks;
    static int screenState;
    static boolean needsRedraw3;
    static boolean confirming;
    static int frameDelta;
    static Graphics backBuffer;
    static int languageIndex;
    static int[] menuState;
    static boolean dirty;
    static boolean[] itemChanged;
    static int[] bestTimes;
    static int activeSlot;
    static int loadStage;
    static byte[] settings;
    static int gameMode;
    static boolean hasExtra;
    static int[] scores;
    static int lives;
    static boolean bonusMode;
    static int bonusIndex;
    static byte[][][] animData;
    static int[][][] animParams;
    static int level2;
    static byte[][] bestRanks;
    static int[][] bestScores;
    static boolean pendingStart;
    static boolean hasSave;
    static long timerMs;
    static int cash;
    static Sprite[] sprites2;
    static Sprite[] fonts;
    static int bonusIndex2;
    static int animFrame;
    public static String deviceInfo;
    public static int sortMode;
    public static int firstRow;
    public static int rowCount;
    static final int[] levelThresholds;
    static final int[][] costTable;
    static byte[][] unlocked;
    static int pendingAction;
    static int pendingArg;
    static int progress;
    static int lives2;
    static int progressBase;
    static int barWidth;
    static boolean gaugeBlink;
    static int introY;
    static int[][] bonusTable;
    static boolean showTotal;
    static int rowMask;

    private static void drawUpgradeDetail(int selected)
            throws Exception {
        // settings[1] selects the game-mode row of unlocked, animParams, bestScores, bestRanks,
        // costTable and levelInfo.
        byte gameModeIndex = settings[1];
        // The static layer is rebuilt only on a full redraw or when this slot's item changed.
        // Clearing the flag stops a rebuild every frame.
        if (needsRedraw3 || itemChanged[activeSlot]) {
            pushGraphics();
            drawStatusScreen(graphics, Resources.getText(177), 4, 11, 110,
                    Resources.getText(2), unlocked[gameModeIndex][selected] == 0 ? null
                    : Resources.getText(1), true, true);
            sprites2[33].drawFrame(graphics, 8, 120, 45, 0);
            // A negative scene setting falls back to 1 so that spriteIds is never indexed with a
            // negative value.
            byte screenKind = settings[4] < 0 ? (byte) 1 : settings[4];
            int spriteIndex = Scenery.spriteIds[screenKind][1];
            sprites2[spriteIndex].applyTheme(0);
            // The clip keeps the sprite drawn at y 272 above the 280 px soft-key strip. It is then
            // reset to the full 240x320 screen.
            setClipRect(0, 0, 240, 280);
            sprites2[spriteIndex].drawFrame(graphics, 0, 0, 272, 0);
            setClipRect(0, 0, 240, 320);
            itemChanged[activeSlot] = false;
            popGraphics();
        }
        if (screenState == 34)
            pushGraphics();
        else
            drawBackImage();
        int rowY = 24;
        for (int row = 0; row < animParams[gameModeIndex].length; row++) {
            int itemId = animParams[gameModeIndex][row][0];
            Sprite spriteLocal;
            Graphics g1;
            int frame;
            // An unlocked value of 0 means locked and shows frame 10. Otherwise the frame comes
            // from the item's second itemInfo field, tinted with theme 0 when selected and 1 when
            // not.
            if (unlocked[gameModeIndex][row] == 0) {
                spriteLocal = sprites2[33];
                g1 = graphics;
                frame = 10;
            } else {
                int cost = itemInfo[itemId][1];
                Sprite sprite2;
                int sel;
                if (selected == row) {
                    sprite2 = sprites2[49];
                    sel = 0;
                } else {
                    sprite2 = sprites2[49];
                    sel = 1;
                }
                sprite2.applyTheme(sel);
                spriteLocal = sprites2[49];
                g1 = graphics;
                frame = cost;
            }
            spriteLocal.drawFrame(g1, frame, rowY, 45, 0);
            if (selected == row)
                sprites2[33].drawFrame(graphics, 9, rowY, 45, 0);
            // An unlocked value of 1 makes the marker blink: 5 frames on, 5 off.
            if (unlocked[gameModeIndex][row] == 1
                    && frameCounter % 10 < 5)
                sprites2[33]
                        .drawFrame(graphics, 24, rowY + 0, 85, 0);
            rowY += 48;
        }
        int itemIdx = animParams[gameModeIndex][selected][0];
        int iconId = unlocked[gameModeIndex][selected] == 0 ? 236
                : itemInfo[itemIdx][0];
        fonts[1].applyTheme(1);
        drawIconAt(iconId, 1, 120, 112, 17);
        if (unlocked[gameModeIndex][selected] != 0 && screenState != 34) {
            if (dirty) {
                // shaded 3D curve built from the selected slot's animation data
                int prevX = 0, prevY = 0;
                byte[] animDataLocal2 = animData[settings[1]][menuState[activeSlot]];
                // Runs 33 times, but idx wraps, so point 32 reuses sample 0 and closes the loop;
                // iteration 0 only seeds prevX/prevY.
                for (int i = 0; i <= 32; i++) {
                    // Because + binds tighter than <<, this is ((elapsedTicks >> 7) + i) << 6:
                    // points sit 64 steps apart, so the 32 samples span the whole 2048-step table
                    // masked below, and the curve turns one point every 128 ticks.
                    int angle = (int) (elapsedTicks >> 7) + i << 6;
                    int idx = i & 0x1F;
                    // The low 5 bits give an amplitude of 0..31 in 12-bit fixed point, divided by
                    // 12; a value of 12 gives 4096, which is 1.0.
                    int amplitude = ((animDataLocal2[idx] & 0x1F) << 12) / 12;
                    // The byte is signed, so >> 5 yields -4..3; after the -1 the offset is an
                    // eighth of that in 12-bit fixed point, e.g. 2 gives (1 << 12) >> 3 = 512.
                    int phaseOffset = ((animDataLocal2[idx] >> 5) - 1) << 12 >> 3;
                    int xOffset = amplitude * Resources.sinTable[angle & 0x7FF] >> 12;
                    // On a 2048-step circle 512 is a quarter turn, so this samples the same table
                    // a quarter turn away from xOffset.
                    int sinTerm = amplitude * Resources.sinTable[512 - angle & 0x7FF] >> 12;
                    int ty = phaseOffset + (sinTerm >> 2);
                    // 67108864 is 2^26, so sinTerm 0 gives depth 2048. Amplitude is at most 31 *
                    // 4096 / 12 = 10581, so the divisor stays at or above 22187 and never reaches
                    // zero.
                    int depth = 67108864 / (sinTerm + 32768);
                    // The curve is centred on (155, 180). Depth 2048 with xOffset 4096 gives 2^28
                    // >> 24 = 16 px. The largest product, about 3024 * 10581 * 32, still fits in
                    // an int.
                    int px = 155 + (depth * xOffset * 32 >> 12 >> 12);
                    int py = 180 - (depth * ty * 32 >> 12 >> 12);
                    if (i > 0) {
                        // The squared depth is clamped to 0..4096 and halved, so bright runs from
                        // 2048 to 4096: the base colour at half to full strength. Depth 2048 gives
                        // 3072.
                        int bright = 2048 + (Math.min(Math.max(
                                depth * depth << 1 >> 12, 0), 4096) << 11 >> 12);
                        graphics.setColor((251 * bright >> 12 << 16)
                                + (210 * bright >> 12 << 8) + (45 * bright >> 12));
                        graphics.drawLine(prevX, prevY, px, py);
                        // The same segment is drawn again one pixel down and one pixel right to
                        // thicken the line.
                        graphics.drawLine(prevX, prevY + 1, px, py + 1);
                        graphics.drawLine(prevX + 1, prevY, px + 1, py);
                    }
                    prevX = px;
                    prevY = py;
                }
            }
            fonts[0].applyTheme(0);
            drawTextFlag(new StringBuffer().append(animParams[gameModeIndex][selected][3]).append(" ")
                    .append(Resources.getText(233)).toString(), 0, 160, 210, 17, false);
            // -1 means no best is recorded. Item 0 shows rank text, items 2..5 a time, item 1 a
            // count; other ids print nothing.
            if (bestScores[gameModeIndex][selected] != -1) {
                drawText(Resources.getText(234), 0, 160, 225, 17);
                String text = null;
                if (animParams[gameModeIndex][selected][0] == 0)
                    text = Resources.getText(275 + bestRanks[gameModeIndex][selected]);
                else if (animParams[gameModeIndex][selected][0] == 4
                        || animParams[gameModeIndex][selected][0] == 3
                        || animParams[gameModeIndex][selected][0] == 2
                        || animParams[gameModeIndex][selected][0] == 5)
                    text = formatTime(bestScores[gameModeIndex][selected], 11);
                else if (animParams[gameModeIndex][selected][0] == 1)
                    text = new StringBuffer().append(" ").append(bestScores[gameModeIndex][selected]).append(" ").append(Resources.getText(278)).toString();
                if (text != null)
                    drawTextFlag(text, 0, 160, 240, 17, false);
            }
        } else {
            String label = new StringBuffer().append(Resources.getText(266)).append(formatCost(costTable[gameModeIndex][selected])).toString();
            fonts[0].applyTheme(0);
            fonts[0].applyTheme(0);
            measureText(wrapText(label, 0, 120), 0, 160, 160, 17);
        }
        fonts[1].applyTheme(1);
        drawIconAt(levelInfo[gameModeIndex][1],
                1, 160, 140, 17);
        if (bestRanks[gameModeIndex][selected] != -1) {
            int frameLen = sprites2[50].getSlotKind(0);
            int offset;
            // The animation cycles over frameLen + 20 steps and holds frame 0 for the last 20,
            // which gives a pause between plays.
            if ((offset = animFrame % (frameLen + 20)) >= frameLen)
                offset = 0;
            sprites2[50].applyTheme(bestRanks[gameModeIndex][selected]);
            sprites2[50].drawRecord(graphics, 0, offset, 220, 272, 0);
        }
    }

    // flags: 1 minutes, 2 seconds, 4 milliseconds, 8 hundredths, 16 tenths; 0 gives the raw value
    private static String formatTime(long millis, int flags) {
        int minutes = (int) (millis / 60000L);
        int seconds = (int) (millis % 60000L / 1000L);
        int totalSeconds = (int) (millis / 1000L);
        // The cast applies before the division, so centis and deci use the low 32 bits of millis.
        int centis = (int) millis / 10;
        int deci = (int) millis / 100;
        int msPart = (int) (millis % 1000L);
        int centiPart = (int) (millis % 1000L) / 10;
        int deciPart = (int) (millis % 1000L) / 100;
        String text = "";
        StringBuffer buffer;
        if (flags == 0)
            buffer = new StringBuffer().append(text).append(millis);
        else {
            if ((flags & 1) != 0)
                text = new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).toString();
            if ((flags & 2) != 0) {
                StringBuffer part;
                int value;
                if ((flags & 1) != 0) {
                    part = new StringBuffer().append(text).append(":").append(seconds < 10 ? "0" : "");
                    value = seconds;
                } else {
                    part = new StringBuffer().append("");
                    value = totalSeconds;
                }
                text = part.append(value).toString();
            }
            StringBuffer part;
            int value;
            if ((flags & 4) != 0)
                if ((flags & 2) == 0)
                    buffer = new StringBuffer().append("").append(millis);
                else
                    buffer = new StringBuffer().append(text).append(".")
                            .append(msPart < 10 ? "00"
                                    : msPart < 100 ? "0" : "").append(msPart);
            else {
                if ((flags & 8) != 0) {
                    if ((flags & 2) != 0) {
                        part = new StringBuffer().append(text).append(".")
                                .append(centiPart < 10 ? "0" : "");
                        value = centiPart;
                    } else {
                        part = new StringBuffer().append("");
                        value = centis;
                    }
                } else {
                    if ((flags & 0x10) == 0)
                        return text;
                    if ((flags & 2) != 0) {
                        part = new StringBuffer().append(text).append(".");
                        value = deciPart;
                    } else {
                        part = new StringBuffer().append("");
                        value = deci;
                    }
                }
                buffer = part.append(value);
            }
        }
        text = buffer.toString();
        return text;
    }

    // digits grouped by threes with spaces, followed by a dollar sign
    private static String formatScore(int score) {
        String sign = score < 0 ? "-" : "";
        int abs = Math.abs(score);
        String digits = "";
        int rest = abs;
        int group = 0;
        while (rest >= 10) {
            int digit = rest % 10;
            digits = new StringBuffer().append(digit).append(group % 3 == 0 && rest != abs ? " " : "")
                    .append(digits).toString();
            rest /= 10;
            group++;
        }
        String result;
        result = new StringBuffer().append(sign).append(rest).append(group % 3 == 0 && rest != abs ? " " : "")
                .append(digits).append(" $").toString();
        return result;
    }

    private static void drawHighScores() throws Exception {
        if (needsRedraw3) {
            firstRow = 0;
            rowCount = 10;
            sortMode = 0;
            // Bit n marks that row n's label icon still has to go into the static layer. Bit n +
            // 16 marks that its score is still counting.
            rowMask = -1;
            showTotal = false;
            timerMs = 0L;
            bonusTable[0][0] = 0;
            // Rows 1..8 count up from 0 towards the score they map to in bonusTable2. Row 0 only
            // has its current value cleared.
            for (int row = 1; row <= 8; row++) {
                bonusTable[row][0] = 0;
                bonusTable[row][1] = scores[bonusTable2[row][2]];
            }
            pushGraphics();
            drawStatusScreen(graphics, Resources.getText(184), 15, 11, 97, null,
                    Resources.getText(0), false, false);
            int titleId = 274;
            int yPos = 45;
            if (hasExtra) {
                titleId = 273;
                if (gameMode != 4 && gameMode != 5 && gameMode != 1) {
                    int bonus = bonusIndex2;
                    fonts[2].getBoundsRight(189 + bonus);
                    fonts[2].applyTheme(0);
                    drawIconAt(314 + bonus, 2,
                            120, 77, 17);
                    yPos = 50;
                }
            }
            fonts[1].applyTheme(0);
            drawText(Resources.getText(titleId), 1, 120, yPos,
                    17);
            popGraphics();
        }
        drawBackImage();
        fonts[0].applyTheme(0);
        fonts[1].applyTheme(2);
        // == compares references, so these match only when the codes entry is the same interned
        // literal.
        if (Language.codes[languageIndex] == "_TC"
                || Language.codes[languageIndex] == "_SC"
                || Language.codes[languageIndex] == "_PL")
            fonts[1].applyTheme(1);
        for (int entry = firstRow; entry < rowCount; entry++) {
            // Row 9 is shown only in game mode 5.
            if (entry != 9 || gameMode == 5) {
                int rowGap = 0;
                if (Language.codes[languageIndex] == "_TC"
                        || Language.codes[languageIndex] == "_SC"
                        || Language.codes[languageIndex] == "_PL")
                    rowGap = 2;
                if ((rowMask & 1 << entry) != 0) {
                    pushGraphics();
                    drawIcon(318 + entry, 0, 20, 110
                            + (entry - firstRow) * (16 + rowGap), 20, false);
                    popGraphics();
                    rowMask &= ~(1 << entry);
                }
                if ((rowMask & 1 << (entry + 16)) != 0)
                    drawText(formatScore(bonusTable[0 + entry][0]), 1,
                            220, 110 + (entry - firstRow)
                            * (16 + rowGap), 24);
                // A false return stops the loop, so each row's counter must finish before later
                // rows are drawn. Each row steps by a twentieth of its target value.
                if (!advanceCounter(bonusTable[0 + entry],
                        bonusTable[0 + entry][1]
                                / 20))
                    break;
                pushGraphics();
                drawText(formatScore(bonusTable[0 + entry][0]), 1,
                        220, 110 + (entry - firstRow)
                        * (16 + rowGap), 24);
                popGraphics();
                // The row's score text goes into the static layer once the counter is done, and
                // its bit is cleared so it is not redrawn every frame.
                rowMask &= ~(1 << (entry + 16));
            }
            if ((sortMode == 0 && entry == rowCount - 1)
                    || (sortMode == 1 && entry == 9))
                showTotal = true;
        }
        if (showTotal) {
            fonts[1].applyTheme(0);
            drawText(Resources.getText(240), 1, 20, 289, 20);
            drawText(formatScore(cash), 1, 220, 294, 24);
        }
        if (Language.codes[languageIndex] == "_PL") {
            // For Polish the prompt jumps between x = 20 and x = -65 every 10 frames. Other
            // languages blink it centred for 10 of every 15 frames.
            int pulseX = 0
                    + ((frameCounter % 20 > 10) ? 20 : -65);
            fonts[0].applyTheme(4);
            drawText(Resources.getText(4), 0, pulseX, 308, 20);
        } else if (frameCounter % 15 < 10) {
            fonts[0].applyTheme(4);
            drawText(Resources.getText(4), 0, 120, 308, 17);
        }
        // A negative key state counts as pressed. The first press runs all ten counters with a
        // step of 0 and shows the total. The next press saves and moves to screen 37 if lives2 is
        // positive, otherwise to 38.
        if (keyStates[15] < 0 || keyStates[18] < 0
                || keyStates[6] < 0) {
            if (showTotal) {
                sortMode = 0;
                saveGameData();
                if (lives2 > 0) {
                    setScreen(37);
                    return;
                }
                setScreen(38);
                pendingAction = 0;
                pendingArg = 0;
                return;
            }
            for (int i = 0; i < 10; i++)
                advanceCounter(bonusTable[0 + i], 0);
            showTotal = true;
        }
    }

    private static void drawGameOver() throws Exception {
        // In scene kind 2 the text is shifted 35 px right, clear of the intro sprite.
        int offset = settings[4] == 2 ? 35 : 0;
        if (needsRedraw3 || pendingStart) {
            pendingStart = false;
            pushGraphics();
            timerMs = 0L;
            introY = 0;
            gaugeBlink = true;
            drawStatusScreen(graphics, Resources.getText(184), 15, 11, 97, null, Resources.getText(0), false, true);
            if (settings[4] != 2) {
                int rowStart = 0;
                int titleY = 45;
                if (gameMode != 4 && gameMode != 5 && gameMode != 5 && gameMode != 1) {
                    int bonus = bonusIndex2;
                    fonts[2].getBoundsRight(189 + bonus);
                    int spare1 = 0;
                    int spare2 = rowStart;
                    int spare3 = 0;
                    fonts[2].applyTheme(spare2);
                    drawIconAt(314 + bonus, 2, 120, 77, 17);
                    titleY = 50;
                }
                fonts[0].applyTheme(1);
                drawText(Resources.getText(273), 0, 120, titleY, 17);
            } else {
                fonts[0].applyTheme(1);
                measureText(wrapText(Resources.getMessage(303), 0, 240), 0, 120, 60, 17);
                setClipRect(0, 0, 240, 280);
                sprites2[30].applyTheme(0);
                sprites2[30].drawFrame(graphics, 0, introY, 310, 0);
                setClipRect(0, 0, 240, 320);
            }
            fonts[0].applyTheme(0);
            drawIconAt(301, 0, 120 + offset, 130, 17);
            // lives2 is shown as up to three glyphs from 188 + digit, so it must stay below 1000.
            // Without hundreds, hundredsWidth = -6 makes tensX equal startX.
            int hundreds = lives2 / 100;
            int tens = lives2 % 100 / 10;
            int ones = lives2 % 10;
            int hundredsWidth = fonts[2].getBoundsRight(188 + hundreds);
            int tensWidth = fonts[2].getBoundsRight(188 + tens);
            int onesWidth = fonts[2].getBoundsRight(188 + ones);
            fonts[2].applyTheme(0);
            int startX;
            if (hundreds > 0) {
                startX = (240 - (hundredsWidth + tensWidth + onesWidth + 12) >> 1) + offset;
                fonts[2].drawFrame(graphics, 188 + hundreds, startX, 145, 0);
            } else {
                startX = (240 - (tensWidth + onesWidth + 6) >> 1) + offset;
                hundredsWidth = -6;
            }
            int tensX;
            int onesX = (tensX = startX + hundredsWidth + 6) + tensWidth + 6;
            fonts[2].drawFrame(graphics, 188 + tens, tensX, 145, 0);
            fonts[2].drawFrame(graphics, 188 + ones, onesX, 145, 0);
            // Anchor 24 is RIGHT | TOP, so the "+" ends 6 px before the first digit.
            drawText("+", 2, startX - 6, 150, 24);
            popGraphics();
        }
        drawBackImage();
        // The level is capped at 29 to keep levelThresholds[levelIdx] in range, and level2 must be
        // at least 1. Thresholds 100 and 200 with progress 150 give 120 px.
        int levelIdx = level2 < 30 ? level2 : 29;
        int barPx = 240 * (progress - levelThresholds[levelIdx - 1])
                / (levelThresholds[levelIdx] - levelThresholds[levelIdx - 1]);
        graphics.setColor(7639706);
        graphics.fillRect(0, 280, 240, 5);
        graphics.setColor(0);
        graphics.fillRect(1, 281, 238, 3);
        graphics.setColor(6610664);
        graphics.fillRect(1, 281, barWidth - 2, 3);
        // While the drawn bar still lags its target width, a sparkle animates at its leading edge.
        if (barWidth < barPx && gaugeBlink) {
            int frameLen = sprites2[33].getSlotKind(0);
            sprites2[33].drawRecord(graphics, 0, animFrame % frameLen,
                    barWidth, 281, 0);
        }
        // Tick marks at x = 40, 80 … 200 split the 240 px bar into sixths.
        for (int tick = 1; tick < 6; tick++) {
            graphics.setColor(7639706);
            graphics.fillRect(tick * 40, 281, 1, 3);
        }
        fonts[0].applyTheme(0);
        int shownLevel = level2 < 30 ? level2 : 29;
        int lowBound = levelThresholds[shownLevel - 1] + progressBase;
        int highBound = levelThresholds[shownLevel];
        drawText(new StringBuffer().append(Resources.getText(301)).append(": ").append(lowBound).append("/")
                .append(highBound).toString(),
                0, 120 + offset, 260, 17);
        if (gaugeBlink) {
            if (advanceSegment() && hasSave) {
                gaugeBlink = false;
                // This starts a 12288 ms level banner, and only when hasSave is set. Otherwise the
                // gauge keeps running until a key is pressed.
                timerMs = 12288L;
            }
        } else if (timerMs > 0L) {
            graphics.setColor(0);
            graphics.fillRect(0, 105, 240, 70);
            fonts[0].applyTheme(1);
            drawIconAt(302, 0, 120, 120, 17);
            // Two-digit levels put the tens glyph so that it ends 2 px left of the centre line and
            // the ones glyph 2 px right of it.
            if (level2 >= 10) {
                int tensGlyph = 188 + level2 / 10;
                int tensY = 120 - fonts[2].getBoundsRight(tensGlyph) - 2;
                fonts[2].drawFrame(graphics, tensGlyph, tensY, 135,
                        0);
                int onesGlyph = 188 + level2 % 10;
                fonts[2].drawFrame(graphics, onesGlyph,
                        122, 135, 0);
            } else {
                int glyph = 188 + level2;
                int glyphX = (240 - fonts[2]
                        .getBoundsRight(glyph)) >> 1;
                fonts[2].drawFrame(graphics, glyph, glyphX,
                        135, 0);
            }
            timerMs -= frameDelta;
            // Landing exactly on 0 would match neither the countdown branch nor the exit check
            // below, so 0 becomes -1 to make the screen leave.
            if (timerMs == 0L)
                timerMs = -1L;
        }
        if (Language.codes[languageIndex] == "_PL") {
            int pulseX = 0
                    + ((frameCounter % 20 > 10) ? 20 : -65);
            fonts[0].applyTheme(4);
            drawText(Resources.getText(331), 0, pulseX, 308, 20);
        } else if (frameCounter % 15 < 10) {
            fonts[0].applyTheme(4);
            drawText(Resources.getText(331), 0, 120, 308, 17);
        }
        // The first press ends the gauge animation and the intro slide. A later press while the
        // banner is up cuts its timer to -1.
        if (keyStates[15] < 0 || keyStates[18] < 0
                || keyStates[6] < 0) {
            updateRank();
            advanceSegment();
            if (!gaugeBlink
                    && (settings[4] != 2 || introY >= -9)) {
                if (timerMs > 0L)
                    timerMs = -1L;
            } else {
                introY = -9;
                gaugeBlink = false;
                timerMs = hasSave ? 12288L : -1L;
            }
        }
        // Any negative timer ends the screen: unlocks are checked and saved before going to screen
        // 38.
        if (timerMs < 0L) {
            checkItemUnlocks();
            saveGameData();
            setScreen(38);
            pendingAction = 0;
            pendingArg = 0;
        }
    }

    private static void startApp() throws Exception {
        if (Resources.loadStep[0] < 7)
            Resources.finishLoading();
        setScreen(17);
        // In bonus mode startup stops at screen 17 without building the menu.
        if (bonusMode)
            return;
        // Menu 25 is used only when the device has both touch and audio. Audio alone, or "ON" in
        // deviceInfo, gives 24, otherwise 0.
        resetMenu(deviceInfo.indexOf("ON") != -1 ? 24
                : (Device.hasTouch() && Device.hasAudio()
                ? 25 : Device.hasAudio() ? 24
                : 0));
        enterSubmenu(1);
    }
}
