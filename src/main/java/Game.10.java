import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    static final int[] keyCodes = { 163, 164, 165, 185, 168 };
    static final int[] fadeSteps;
    static final int[] indexList;
    static final int[][] stageData;
    static final int[][] bonusTable2;
    static final int[] costs;
    static boolean paused2;
    static int frameCount;
    public static Image logoImage;
    static Graphics graphics;
    static long lastFrameTime;
    static byte[] keyStates;
    static int frameCounter;
    static int screenState;
    static int cameraOffset;
    static boolean needsRedraw2;
    static boolean needsRedraw3;
    static boolean confirming;
    static int frameDelta2;
    static Graphics backBuffer;
    static int languageIndex;
    static Sprite[] sprites;
    static byte[] bannerData;
    static boolean initialized;
    static int debugX;
    static int[] menuState;
    static boolean[] itemChanged;
    static int activeSlot;
    static byte[] settings;
    static int[] bonusScores;
    static int[] bestTimes2;
    static byte[] cachedTiles;
    static int[][] cellValues;
    static byte[][][] levelData;
    static byte[] bitmapBytes;
    static int[] menuOrder;
    static int[] colorTable;
    static byte[][] slotData;
    static byte[] currentSlot;
    static int[][] boxTable;
    static short[][] barScales;
    static int[][][] animParams;
    static boolean bonusUnlocked;
    static int bestTime;
    static int ammo;
    static Sprite[] sprites2;
    static Sprite[] fonts;
    static int[] maxStatTotals;
    private static int tabIndex;
    public static boolean refreshRequested;
    static int slideOffset;
    static final int[] linkedIds;
    static byte[][] unlocked;
    static byte[] itemFlags;
    static byte[][] carSlotData;

    private static void paintDetails() throws Exception {
        byte stageIdx = settings[0];
        paintPanel(tabIndex);
        // redraw the option box
        if (itemChanged[activeSlot] || needsRedraw3) {
            if (needsRedraw3)
                menuState[activeSlot] = slotData[stageIdx][tabIndex];
            graphics.setColor(0x50f0f8);
            int ii = 0;
            graphics.fillRect(28 + ii, 195 + ii, 186 - ii * 2, 62 - ii * 2);
            graphics.setColor(0);
            graphics.fillRect(29 + ii, 196 + ii, 184 - ii * 2, 60 - ii * 2);
            if (tabIndex == 0) {
                graphics.setColor(boxTable[stageIdx][menuState[activeSlot]]);
                graphics.fillRect(73, 220, 88, 11);
            } else {
                fonts[0].applyTheme(
                        slotData[stageIdx][tabIndex] == menuState[activeSlot] ? 4 : 1);
                String num = menuState[activeSlot] == 0 ? DataReader.getText(250)
                        : (DataReader.getText(cellValues[tabIndex][menuState[activeSlot]]) + " " + menuState[activeSlot]);
                drawText(num, 0, 120, 221, 17);
            }
            popGraphics();
            itemChanged[activeSlot] = false;
        }

        drawBackImage();
        // attributes
        short[] maxAttributes = barScales[settings[0]];
        computeStats(colorTable, currentSlot);
        computeStats(menuOrder, slotData[settings[0]]);

        for (int j = 0, y = 105; j < 4; ++j, y += 14) {
            fonts[0].applyTheme(1);
            int previewStat = applyStat(maxAttributes[j], 1 + j,
                    menuOrder);
            int stat = applyStat(maxAttributes[j], 1 + j, colorTable);

            drawBar(previewStat, stat, j, 96, y);

            if (j == 0) { // 時速
                // Unless bonusUnlocked, the shown value is scaled by 1000/1609, so 200 becomes
                // 124. k picks the matching unit text.
                int k = bonusUnlocked ? 20 : 21, t = bonusUnlocked ? stat : (stat * 1000) / 1609;
                drawTextFlag(t + " " + DataReader.getText(k), 0, 172, y, 20, false);
                if (previewStat != stat) {
                    fonts[0].applyTheme(4);
                    drawTextFlag(t + "", 0, 172, y, 20, false);
                }
            } else if (j == 2) { // 時間
                // The stat is kept in tenths, so 57 shows as "5.7".
                String text = (stat / 10) + "." + (stat % 10);
                drawTextFlag(text + " " + DataReader.getText(j + 21), 0, 172, y, 20, false);
                if (previewStat != stat) {
                    fonts[0].applyTheme(4);
                    drawTextFlag(text, 0, 172, y, 20, false);
                }
            } else {
                drawTextFlag(stat + " " + DataReader.getText(j + 21),
                        0, 172, y, 20, false);
                if (previewStat != stat) {
                    fonts[0].applyTheme(4);
                    drawTextFlag(stat + "", 0, 172, y, 20, false);
                }
            }
        }

        if (paused2) {
            String text = "";
            int j = 1;
            int itemNo = menuState[activeSlot];
            // Prices are stored in thousands, so 12 costs 12000.
            int price = levelData[tabIndex][itemNo][0] * 1000;
            // carSlotData: 0 is locked (lock icon, cannot be chosen), 1 is buyable (blinking lock,
            // opens this purchase prompt), 2 is owned.
            if (carSlotData[tabIndex][itemNo] == 1) {
                // buy
                if (bestTime < price) {
                    text = DataReader.getText(11);
                } else {
                    text = DataReader.getText(6);
                    j = 0;
                }
            }

            // == compares references, so these language checks match only when the table holds the
            // same interned literal.
            int y = FontTable.languageCodes[languageIndex] == "_TC" || FontTable.languageCodes[languageIndex] == "_SC" ? 149
                    : 155;
            int i = drawButton(text, j, y, 184, 100);
            if (j == 0) {
                fonts[0].applyTheme(4);
                String text2 = formatScore(price);
                drawTextFlag(text2, 0, 120, 178, 17, false);
            }
            if (i == 1) {
                try {
                    // The purchase is applied in memory before saveGameData so the save contains
                    // it. An exception from saving is ignored and the purchase remains.
                    carSlotData[tabIndex][itemNo] = 2;
                    bestTime -= price;
                    ammo += price;
                    saveGameData();
                    itemChanged[activeSlot] = true;
                    // Makes paintPanel redraw the whole panel on its next call.
                    refreshRequested = true;
                } catch (Exception e) {
                }
            }
            return;
        }

        // side arrows
        int seed = (frameCounter % 10) < 5 ? 0 : -2;
        sprites2[47].drawFrame(graphics, 7, 43 - seed, 221, 1);
        sprites2[47].drawFrame(graphics, 7, 199 + seed, 221, 0);
        // draw a lock
        if (carSlotData[tabIndex][menuState[activeSlot]] == 0) {
            sprites2[33].drawFrame(graphics, 20, 113, 236, 0);
        } else if (carSlotData[tabIndex][menuState[activeSlot]] == 1) {
            if (frameCounter % 10 < 5)
                sprites2[33].drawFrame(graphics, 24, 113, 236, 0);
        }
        if (carSlotData[tabIndex][menuState[activeSlot]] == 0) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 320 - 16, 120, 16);
        }

        // The list length is the row length of boxTable for tab 0 and cachedTiles[tabIndex]
        // otherwise.
        if (handleKeyRepeat(activeSlot, tabIndex == 0 ? boxTable[stageIdx].length
                : cachedTiles[tabIndex], 13, 14, true)) {
            // detail
            if ((tabIndex != 0 && menuState[activeSlot] > 0)
                    && carSlotData[tabIndex][menuState[activeSlot]] == 1) {
                paused2 = true;
                frameCount = 1;
            } else if (carSlotData[tabIndex][menuState[activeSlot]] != 0) {
                // Only items that are not locked can be equipped, and the choice is saved at once.
                slotData[stageIdx][tabIndex] = (byte) menuState[activeSlot];
                enterSubmenu(0);
                saveGameData();
            }
        }

        pushGraphics();
        showText(DataReader.getText(2), DataReader.getText(1));

        // A negative key state counts as pressed here. Moving the cursor copies the highlighted
        // item into currentSlot, so the bars preview it against the saved choice.
        if (keyStates[13] < 0 || keyStates[5] < 0 || keyStates[14] < 0 || keyStates[7] < 0) {
            currentSlot[tabIndex] = (byte) menuState[activeSlot];
        }
        // Back discards the highlighted item and returns the cursor to the saved one.
        if (keyStates[19] < 0) {
            menuState[activeSlot] = slotData[stageIdx][tabIndex];
            goBack();
        }
    }

    private static void handleKeys() throws Exception {
        if (needsRedraw3) {
            // On entry the cursor starts at 0 when cameraOffset is 23, otherwise at the current
            // tabIndex.
            menuState[activeSlot] = cameraOffset == 23 ? 0 : tabIndex;
            copySlot(settings[0]);
        }

        byte stageIdx = settings[0];
        paintPanel(menuState[activeSlot]);

        drawCursor(false, 40, 178, true);
        drawCursor(true, 200, 178, true);

        // There are bestTimes2.length + 1 entries. The last is back, which resets tabIndex to 0.
        if (handleKeyRepeat(activeSlot, bestTimes2.length + 1, 13, 14, true)) {
            // start
            if (menuState[activeSlot] != bestTimes2.length) {
                tabIndex = menuState[activeSlot];
                enterSubmenu(0);
            } else { // back
                tabIndex = 0;
                enterSubmenu(1);
            }
        }

        if (keyStates[13] >= 0 && keyStates[5] >= 0) {
            // asc
            if (keyStates[14] < 0 || keyStates[7] < 0) {
                slideOffset = 30;
                if (menuState[activeSlot] != bestTimes2.length) {
                    // Wraps modulo 9 whatever the length of bestTimes2.
                    final int o = 9;
                    int offset = menuState[activeSlot],
                            offset2 = (offset + o - 1) % o;
                    // When stageData[stageIdx][5] is negative, entry 1 is skipped by stepping once
                    // more the same way. The strip in paintPanel skips it too.
                    if (stageData[stageIdx][5] < 0 && offset == 1) {
                        menuState[activeSlot] = (menuState[activeSlot] + 1) % o;
                        offset = menuState[activeSlot];
                    }
                    // Resets the previews of the new entry and its neighbour to the saved choices,
                    // so an unconfirmed preview does not carry over.
                    currentSlot[offset] = slotData[stageIdx][offset];
                    currentSlot[offset2] = slotData[stageIdx][offset2];
                }
            }
        } else {
            // desc
            slideOffset = -30;
            if (menuState[activeSlot] != bestTimes2.length) {
                final int o = 9;
                int offset = menuState[activeSlot],
                        offset2 = (offset + 1) % o;
                if (stageData[stageIdx][5] < 0 && offset == 1) {
                    menuState[activeSlot] = (menuState[activeSlot] + o - 1) % o;
                    offset = menuState[activeSlot];
                }
                currentSlot[offset] = slotData[stageIdx][offset];
                currentSlot[offset2] = slotData[stageIdx][offset2];
            }
        }

        // Moves toward zero by 100 and clamps, so any offset within ±100 is back to 0 by the end
        // of this call.
        if (slideOffset > 0) {
            slideOffset -= 100;
            if (slideOffset < 0)
                slideOffset = 0;
        } else if (slideOffset < 0) {
            slideOffset += 100;
            if (slideOffset > 0)
                slideOffset = 0;
        }

        // blinking hint
        fonts[0].applyTheme(0);
        // Visible for 10 of every 15 frames.
        if (frameCounter % 15 < 10) {
            int y = FontTable.languageCodes[languageIndex] == "_TC" || FontTable.languageCodes[languageIndex] == "_SC" ? 245 : (FontTable.languageCodes[languageIndex] == "_PL" ? 237 : 240);
            drawTextIdFlag(334, 0, 6, y, 20, false);
        }

        pushGraphics();
        showText(DataReader.getText(2), DataReader.getText(1));
        if (keyStates[19] < 0) {
            goBack();
        }
    }
    
    private static void paintPanel(int tabIndex) throws Exception {
        byte stageIdx = settings[0];

        // The full panel is redrawn only on entry or when refreshRequested is set.
        if (needsRedraw3 || refreshRequested) {
            pushGraphics();
            slideOffset = 0;

            // back image in background
            drawStatusScreen(graphics, DataReader.getText(180), 14, 11, 160,
                    DataReader.getText(2), DataReader.getText(1), false, true);
            
            graphics.setColor(0);
            graphics.fillRect(0, 35, 240, 125);

            sprites2[32].drawFrame(graphics, 1, 120, 35, 0);

            int characterNo = stageData[stageIdx][4];
            sprites2[48].drawFrame(graphics, characterNo, 45, 50, 0);

            // stats
            short[] maxAttributes = barScales[settings[0]];
            computeStats(colorTable, currentSlot);
            computeStats(menuOrder, slotData[settings[0]]);

            for (int j = 0, y = 105; j < 4; ++j, y += 14) {
                // text
                fonts[0].applyTheme(1);
                drawTextFlag(GameConstants.statLabels[j], 0, 92, y, 24, false);
                sprites2[33].drawFrame(graphics, 21, 96, y, 0);

                if (screenState == 30) {
                    // bar
                    int previewStat = applyStat(maxAttributes[j], 1 + j,
                            menuOrder);
                    int stat = applyStat(maxAttributes[j], 1 + j, colorTable);

                    drawBar(previewStat, stat, j, 96, y);

                    if (j == 0) { // 時速
                        int k = bonusUnlocked ? 20 : 21, t = bonusUnlocked ? stat : (stat * 1000) / 1609;
                        drawTextFlag(t + " " + DataReader.getText(k), 0, 172, y, 20, false);
                        if (previewStat != stat) {
                            fonts[0].applyTheme(4);
                            drawTextFlag(t + "", 0, 172, y, 20, false);
                        }
                    } else if (j == 2) { // 時間
                        String text = (stat / 10) + "." + (stat % 10);
                        drawTextFlag(text + " " + DataReader.getText(j + 21), 0, 172, y, 20, false);
                        if (previewStat != stat) {
                            fonts[0].applyTheme(4);
                            drawTextFlag(text, 0, 172, y, 20, false);
                        }
                    } else {
                        drawTextFlag(stat + " " + DataReader.getText(j + 21),
                                0, 172, y, 20, false);
                        if (previewStat != stat) {
                            fonts[0].applyTheme(4);
                            drawTextFlag(stat + "", 0, 172, y, 20, false);
                        }
                    }

                }
            }
            popGraphics();
        }

        if ((itemChanged[activeSlot] && screenState == 31) || needsRedraw3) {
            pushGraphics();

            int upperBodyNo = stageData[stageIdx][2];
            sprites2[upperBodyNo].applyTheme(currentSlot[0]);
            sprites2[upperBodyNo].drawFrame(graphics, 0, 140, 93, 0);

            // The second part is drawn only when stageData[stageIdx][5] is positive, offset by
            // values read from the first part.
            if (stageData[stageIdx][5] > 0) {
                int width = sprites2[upperBodyNo].getPartSrcW(0, 0);
                int height = sprites2[upperBodyNo].getPartSrcY(0, 0);
                sprites2[9].applyTheme(currentSlot[1]);
                sprites2[9].drawFrame(graphics, stageData[stageIdx][5], 140 + height,
                        93 + width, 0);
            }

            popGraphics();
        }

        if (screenState == 31 && (itemChanged[activeSlot] || needsRedraw3)) {
            pushGraphics();
        } else {
            drawBackImage();
        }

        if (screenState == 31 && !needsRedraw3 && !refreshRequested) {
            // do nothing
        } else { // top strip
            final int listLen = bestTimes2.length + 1;
            int end = tabIndex;
            // Draws five entries from tabIndex, wrapping through listLen. A skipped entry 1 raises
            // end without advancing p, so five entries still appear with no gap.
            for (int j = tabIndex, p = 60 + slideOffset; j < end + 5; ++j) {
                int k = (listLen + j) % listLen;
                if (stageData[stageIdx][5] < 0) {
                    if (k == 1) {
                        ++end;
                        continue;
                    }
                }
                if (k == listLen - 1) {
                    sprites2[49].applyTheme(0);
                    sprites2[49].drawFrame(graphics, 18, p, 167, 0);
                } else {
                    int no = bestTimes2[k];
                    sprites2[49].applyTheme(tabIndex == k && slideOffset == 0 ? 0 : 1);
                    sprites2[49].drawFrame(graphics, no, p, 167, 0);
                    // Tabs above 1 get a blinking lock if any item from index 1 on is buyable, and
                    // only on screen 30.
                    if (k > 1) {
                        for (int g = 1; g < carSlotData[k].length; ++g) {
                            if ((carSlotData[k][g] == 1) && screenState == 30) {
                                if (frameCounter % 10 < 5)
                                    sprites2[33].drawFrame(graphics, 24, p + 2, 164, 0);
                                break;
                            }
                        }
                    }
                }
                p += 30;
            }

            // Clips to the top 280 px so the sprite stays off the bottom 40 px strip. The clip is
            // restored to the full 240x320 right after.
            graphics.setClip(0, 0, 240, 280);
            sprites2[29].applyTheme(0);
            sprites2[29].drawFrame(graphics, 0, 173, 320, 0);
            graphics.setClip(0, 0, 240, 320);

            fonts[1].applyTheme(1);
            if (tabIndex != listLen - 1) {
                drawText(DataReader.getText(bonusScores[tabIndex]), 1, 8, 210, 20);
                if (tabIndex != 0) {
                    fonts[0].applyTheme(4);
                    if (FontTable.languageCodes[languageIndex] == "_TC"
                            || FontTable.languageCodes[languageIndex] == "_SC"
                            || FontTable.languageCodes[languageIndex] == "_PL")
                        drawTextFlag(DataReader
                                .getText(cellValues[tabIndex][slotData[stageIdx][tabIndex]]),
                                0, 8, 228, 20, false);
                    else
                        drawTextFlag(DataReader
                                .getText(cellValues[tabIndex][slotData[stageIdx][tabIndex]]),
                                0, 8, 226, 20, false);

                    fonts[0].applyTheme(0);
                    // The number is placed after the name using Sprite.textWidth, read right after
                    // drawing the name, so nothing may be drawn in between. The _TC, _SC and _PL
                    // layouts add 17 px.
                    if (slotData[stageIdx][tabIndex] > 0) { // draw a number
                        if (FontTable.languageCodes[languageIndex] == "_TC"
                                || FontTable.languageCodes[languageIndex] == "_SC"
                                || FontTable.languageCodes[languageIndex] == "_PL")
                            drawTextFlag(" " + slotData[stageIdx][tabIndex], 0, 8
                                    + Sprite.textWidth + 17, 228, 20, false);
                        else
                            drawTextFlag(" " + slotData[stageIdx][tabIndex], 0, 8
                                    + Sprite.textWidth, 226, 20, false);
                    }
                }
            } else {
                drawIconAt(186, 1, 8, 210, 20);
            }
        }

        /* finishing */
        refreshRequested = false;
        if (screenState == 30)
            itemChanged[activeSlot] = false;
    }

    private static void drawBar(int previewStat, int stat, int j, int x, int y) {
        // Bar scale grows by a bonus in percent: base 200, maxStatTotals 10 and bitmapBytes 3 give
        // 200 * 130 / 100 = 260. A result of zero makes the divisions below throw.
        int maxStat = barScales[settings[0]][j] * (100 + maxStatTotals[j + 1] * bitmapBytes[j + 1]) / 100;
        int prev, curr, color;
        if (previewStat < stat) {
            // Bars are 64 px wide, so with maxStat 260 a stat of 130 fills 32 px. A stat above
            // maxStat runs past the right end.
            prev = 64 * previewStat / maxStat;
            curr = 64 * stat / maxStat;
            // Only the span between the two values is coloured, and for j == 2 the two colours are
            // swapped.
            color = j == 2 ? 0xff0000 : 0xc800;
        } else {
            prev = 64 * stat / maxStat;
            curr = 64 * previewStat / maxStat;
            color = j == 2 ? 0xc800 : 0xff0000;
        }

        int prevX = x + prev;
        int currX = x + curr;
        int rightX = x + 64;
        // Five rows, each one pixel left of the row above (c runs 5 down to 1), give a slanted
        // bar. The grey part fills from the larger value to the end.
        for (int p = 1; p < 6; ++p) {
            int c = 6 - p;
            if (currX < rightX) {
                graphics.setColor(0xf0f0f0);
                graphics.drawLine(currX + c, y + p, rightX + c, y + p);
            }
            if (prev < curr) {
                graphics.setColor(color);
                graphics.drawLine(prevX + c, y + p, currX + c, y + p);
            }
        }
    }

    private static void handleSelect() throws Exception {
        if (needsRedraw3) {
            // On entry the cursor starts at 4 when cameraOffset is 34, otherwise at 0.
            menuState[activeSlot] = cameraOffset == 34 ? 4 : 0;
        }

        drawResult(menuState[activeSlot]);
        drawCursor(false, 42, 112, true);
        drawCursor(true, 198, 112, true);

        byte bodyNo = settings[1];
        int levelNo = linkedIds[bodyNo];
        if (paused2) {
            short lineGap = fonts[0].fontMetrics[2];
            drawButton(DataReader.getText(3), 1, 70, 207, 150);

            fonts[0].applyTheme(1);
            String pauseText = wrapText(DataReader.getLongText(9), 0, 207);
            int y1 = measureText(pauseText, 0, 120, 110, 17);

            pauseText = wrapText(DataReader.getLongText(10), 0, 207);
            measureText(pauseText, 0, 120, 110 + y1 + lineGap * 3, 17);
            // The stage text goes one line gap below the first block. The second block sits three
            // gaps below it, which leaves room for the stage text.
            int y2 = 110 + y1 + lineGap;

            fonts[0].applyTheme(4);
            pauseText = wrapText(DataReader.getLongText(stageData[levelNo][3]), 0, 207);
            drawText(pauseText, 0, 120, y2, 17);
            return;
        }

        if (handleKeyRepeat(activeSlot, animParams[settings[1]].length, 13, 14, true)) {
            // start
            if (unlocked[settings[1]][menuState[activeSlot]] != 0) {
                // Entry 4 needs settings[0] to equal the level linked to the body. Otherwise the
                // info prompt opens instead.
                if (settings[0] != levelNo && menuState[activeSlot] == 4) {
                    paused2 = true;
                    frameCount = 1;
                } else {
                    settings[2] = (byte) menuState[activeSlot];
                    // settings[2] must be set first, because the line after uses it as an index.
                    enterSubmenu(animParams[settings[1]][menuState[activeSlot]][0] == 5 ? 1 : 0);
                    unlocked[settings[1]][settings[2]] = 2;
                }
            }
        }

        pushGraphics();
        showText(DataReader.getText(2), DataReader.getText(1));

        if (keyStates[19] < 0) {
            goBack();
        }
    }

    private static void paintUnlock() throws Exception {
        if (needsRedraw3 || itemChanged[activeSlot]) {
            if (needsRedraw3) {
                // A negative settings[4] means nothing has been chosen yet, so the cursor starts
                // at 0.
                if (settings[4] < 0)
                    menuState[activeSlot] = 0;
                else
                    menuState[activeSlot] = settings[4];
            }
            pushGraphics();

            sprites2[32].getBoundsRight(0);
            graphics.setColor(0);
            graphics.fillRect(0, 120, 240, 210);
            sprites2[32].drawFrame(graphics, 0, 120, 110, 0);

            int itemNo = GameConstants.unlockItems[menuState[activeSlot]][1];

            // Centres on x 120, so a 100 px wide item starts at 70.
            int x = 120 - (sprites2[itemNo].getBoundsRight(0) >> 1);

            sprites2[itemNo].applyTheme(0);
            // Locked items use theme 1 and get no confirm label.
            if (itemFlags[menuState[activeSlot]] == 0) {
                sprites2[itemNo].applyTheme(1);
            }
            setClipRect(0, 0, 240, 280);

            sprites2[itemNo].drawFrame(graphics, 0, x, 270, 0);
            setClipRect(0, 0, 240, 320);

            // back image
            drawStatusScreen(graphics, DataReader.getText(179), 12, -1, 110,
                    DataReader.getText(2), itemFlags[menuState[activeSlot]] == 0 ? null : DataReader.getText(1), true, true);

            // text
            fonts[1].applyTheme(1);
            drawIconAt(GameConstants.unlockItems[menuState[activeSlot]][0], 1, 120,
                    112, 0X11);

            fonts[1].applyTheme(2);
            if (itemFlags[menuState[activeSlot]] == 0) {
                // locked
                measureText(wrapText(
                        DataReader.getText(266)
                                + GameConstants.unlockItems[menuState[activeSlot]][3],
                        1, 240), 1, 120, 70, 3);
            } else {
                // unlocked
                measureText(wrapText(
                        DataReader.getLongText(GameConstants.unlockItems[menuState[activeSlot]][2]), 1, 240),
                        1, 120, 70, 3);
            }
            itemChanged[activeSlot] = false;

            popGraphics();
        }

        drawBackImage();
        drawCursor(false, 42, 112, true);
        drawCursor(true, 198, 112, true);
        if (handleKeyRepeat(activeSlot, GameConstants.unlockItems.length, 13, 14,
                true)) {
            // start
            int selection = menuState[activeSlot];
            // Only items with a nonzero flag can be picked. The index is stored as a byte in
            // settings[4] and saved before leaving.
            if (itemFlags[selection] != 0) { // unlock
                DataReader.playSound(7, 0, 1);
                settings[4] = (byte) selection;
                itemFlags[selection] = 2;
                saveGameData();
                goBack();
            }
        }

        // The hint shows only for items that can be picked.
        if (itemFlags[menuState[activeSlot]] != 0) {
            if ((frameCounter % 15) < 10) { // blinking hint
                fonts[0].applyTheme(4);

                if (FontTable.languageCodes[languageIndex] == "_TC"
                        || FontTable.languageCodes[languageIndex] == "_SC"
                        || FontTable.languageCodes[languageIndex] == "_PL")
                    drawText(
                            DataReader.getText(333), 0, 120, 250, 17);
                else
                    drawText(
                            DataReader.getText(333), 0, 120, 258, 17);
            }
        }

        pushGraphics();
        showText(DataReader.getText(2), DataReader.getText(1));
        if (keyStates[19] < 0) {
            goBack();
        }
    }
}
