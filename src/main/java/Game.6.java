import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements Runnable {

    static final int[] keyCodes = { 163, 164, 165, 185, 168 };
    static final int[] fadeSteps;
    static final int[] indexList;
    static final int[][] stageData;
    static Graphics graphics;
    static long currentTime;
    static boolean busy;
    static int frameCounter;
    static int frameDelta;
    static long elapsedTicks;
    static int screenState;
    static boolean needsRedraw;
    static int frameDelta2;
    static int languageIndex;
    static byte[] settings;
    static int gameMode;
    static int[] lapTimes;
    static boolean bonusUnlocked;
    static int progressPercent;
    static int cash;
    static int alertTimer;
    static int alertUntil;
    static int progressBar;
    static int cameraX;
    static int barValueA;
    static int barValueB;
    static int barValueC;
    static int cachedBarB;
    static int cachedBarC;
    static int cameraZoom;
    static int heightLimit;
    static Sprite[] sprites2;
    static int fadeCounter;
    static int bonusCount;
    static Sprite[] fonts;
    static Sprite backgroundSprite;
    static int copCount;
    static boolean brakeFlag;
    static int colorPrimary;
    static int colorBackground;
    static int lanesCount;
    static Vehicle player;
    static int bonusIndex2;
    static int elapsedMs;
    static int bonusCount2;
    static int bonusPending;
    static String bannerText;
    static int bannerTimer;
    static long crashTime;
    static int distanceC;
    static int popupTimer;
    static boolean cleared;
    static int gameOverTimer;
    static int escapeTarget;
    static int animFrame;
    static final byte[] digitBuffer;
    static int digitStart;
    static int digitEnd;

    private static void drawInterface() throws Exception {
        System.out.println("________________Interface_draw()");
        translateView(0, 0);
        // 3276 is about 0.8 of 4096. The marker moves from y = 140 toward 240. For example, 1638
        // gives 190.
        if (distanceC < 3276 && settings[4] == 0) {
            if (barValueA < barValueB) {
                fonts[2].applyTheme(0);
                measureText(layoutText(DataReader.getString(97), 2, 160), 2, 120, 150, 17);
            }

            int markerY = 140 + 100 * distanceC / 3276;
            sprites2[GameConstants.modeSprites[0][1]].drawFrame(graphics, 0, markerY, 320, 0);
        }

        if (popupTimer > 0) {
            backgroundSprite.drawFrame(graphics, 20, 120, 160, 0);
        }

        if (cleared) {
            drawTransition();
        } else if (brakeFlag) {
            setClipRect(0, 0, 240, 320);
            drawMessage(DataReader.getBytes(alertUntil), 292, 17);
            cachedBarB = 4096;
            cachedBarC = 0;
        } else {
            // Each HUD group is redrawn on its own frame out of six
            int lastFrame = 1 << frameCounter % 6;
            setClipRect(0, 0, 240, 320);
            if (needsRedraw) {
                cachedBarB = 4096;
                cachedBarC = 0;
                // Each group test below also includes 0x40 (66, 68, 72, 80, 65, 96), so setting it
                // makes every group draw on this frame.
                lastFrame |= 0x40;
                graphics.setColor(colorPrimary);
                fillClipRect(0, 0, 240, 54);
                graphics.setColor(colorBackground);
                fillClipRect(0, 289, 240, 31);
                if (gameMode == 0 || gameMode == 1) {
                    backgroundSprite.drawFrame(graphics, 25, 132, 15, 0);
                }

                if (gameMode == 3 || gameMode == 2) {
                    // Mode 2 and 3 layout sets bits 8, 64, 128, 2048, 4096, 8192 and 65536.
                    cameraX |= 80072;
                } else {
                    // Other modes set bits 8, 16, 32, 64, 128 and 65536.
                    cameraX |= 65784;
                }

                if (gameMode != 4 && gameMode != 5 && gameMode != 3 && gameMode != 2) {
                    cameraX |= 4;
                }

                if (alertTimer > 0 && gameMode != 3 && gameMode != 2) {
                    cameraX |= 1;
                }

                if ((cameraX & 16) != 0) {
                    fonts[2].applyTheme(0);
                    // Language suffixes are compared by reference here and below. This matches
                    // only while Language.suffixes holds the same string literals, which Java
                    // interns.
                    drawText("/", 2, Language.suffixes[languageIndex] == "_PL" ? 36 : 34, 3, 17);
                }

                fonts[2].applyTheme(0);
                int textX = gameMode != 2 && gameMode != 3 ? 60 : 3;
                int textY = gameMode == 2 || gameMode == 3 ? 9 : 69;
                drawIconAt(26, 2, textX, 5, 20);
                drawText(new StringBuffer().append("/").append(escapeTarget).toString(), 2, textY, 20, 20);
            }

            // Each bit marks a HUD element that still has to be redrawn
            if (cameraX != 0) {
                graphics.setColor(colorPrimary);
                if ((lastFrame & 66) != 0) {
                    if ((cameraX & 2) != 0) {
                        cameraX &= -3;
                    }

                    if ((cameraX & 4) != 0) {
                        int barWidth = progressPercent * 104 / 250;
                        if (barWidth > 0) {
                            setClipRect(132, 0, barWidth, 54);
                            backgroundSprite.drawFrame(graphics, 26, 132, 15, 0);
                            setClipRect(0, 0, 240, 320);
                            fonts[2].applyTheme(0);
                        }

                        cameraX &= -5;
                    }
                }

                if ((cameraX & 8) != 0 && (lastFrame & 68) != 0) {
                    // Clamped to 1..escapeTarget, so an unset or out-of-range position never
                    // prints 0 or a value above the target.
                    int number = Math.min(Math.max(player.position, 1), escapeTarget);
                    fonts[2].applyTheme(0);
                    int numberY = gameMode != 3 && gameMode != 2 ? 69 : 9;
                    fillClipRect(numberY - 7, 20, 7, 9);
                    if (Language.suffixes[languageIndex] != "_TC" && Language.suffixes[languageIndex] != "_SC" && Language.suffixes[languageIndex] != "_PL") {
                        drawText(new StringBuffer().append("").append(number).toString(), 2, numberY, 20, 24);
                    } else {
                        drawText(new StringBuffer().append("").append(number).toString(), 2, numberY - 3, 20, 24);
                    }

                    cameraX &= -9;
                }

                if (gameMode != 3 && gameMode != 2 && (cameraX & 16) != 0 && (lastFrame & 72) != 0) {
                    fillClipRect(1, 3, 30, 29);
                    int copsLeft;
                    if (gameMode == 1) {
                        copsLeft = copCount;
                    } else {
                        copsLeft = bonusIndex2 + 1;
                        if (bonusIndex2 < 3) {
                        }
                    }

                    fonts[2].applyTheme(0);
                    // The frame index is 188 plus the count, so the font sheet must hold a glyph
                    // for every reachable count.
                    fonts[2].drawFrame(graphics, 188 + copsLeft, 1, 3, 0);
                    cameraX &= -17;
                }

                if (gameMode != 3 && gameMode != 2 && (cameraX & 32) != 0 && (lastFrame & 72) != 0) {
                    int lapCurrent = gameMode == 1 ? lapTimes[0] - 1 : lanesCount;
                    fillClipRect(39, 3, 12, 9);
                    fonts[2].applyTheme(0);
                    drawText(new StringBuffer().append("").append(lapCurrent + 1).toString(), 2, 39, 3, 20);
                    cameraX &= -33;
                }

                if ((cameraX & 64) != 0 && (lastFrame & 80) != 0) {
                    fillClipRect(168, 0, 70, 12);
                    fonts[2].applyTheme(0);
                    if (Language.suffixes[languageIndex] != "_TC" && Language.suffixes[languageIndex] != "_SC" && Language.suffixes[languageIndex] != "_PL") {
                        drawNumber(cash, 112, 0, 2, 238, 0, 24);
                    } else {
                        drawNumber(cash, 112, 0, 2, 233, 0, 24);
                    }

                    cameraX &= -65;
                    fonts[2].applyTheme(0);
                }

                if ((cameraX & 512) != 0) {
                    cameraX &= -513;
                }

                if ((cameraX & 1024) != 0) {
                    fillClipRect(0, 33, 30, 25);
                    cameraX &= -1025;
                }

                if ((lastFrame & 65) != 0) {
                    if ((cameraX & 128) != 0) {
                        int x = gameMode != 4 && gameMode != 5 ? 30 : 0;
                        int width = gameMode != 4 && gameMode != 5 ? 210 : 240;
                        fillClipRect(x, 33, width, 25);
                        cameraX &= -129;
                    }

                    if ((cameraX & 1) != 0) {
                        if (alertUntil != -1) {
                            String label = DataReader.getString(alertUntil);
                            fonts[2].layoutText(label, 0, label.length());
                            int labelWidth = Sprite.textWidth;
                            int labelX = 120 - (labelWidth >> 1);
                            if (gameMode != 4 && gameMode != 5 && labelX < 30) {
                                labelX = 30;
                            }

                            if (alertUntil == 91) {
                                int shownValue = progressBar;
                                if (!bonusUnlocked) {
                                    // Rescaled by 1000/914 when bonusUnlocked is false. For
                                    // example, 457 shows as 500.
                                    shownValue = progressBar * 1000 / 914;
                                }

                                formatNumber(shownValue, bonusUnlocked ? 110 : 111, 0);
                                fonts[2].layoutText(new String(digitBuffer, "UTF-8"), digitStart, digitEnd);
                                // Shifts the label left by half the number's width, so label and
                                // number together stay centred.
                                labelX -= Sprite.textWidth >> 1;
                                // Limits drawing to the digit range formatNumber produced. It must
                                // be reset to -1 afterwards, or later text draws only that slice.
                                Sprite.lineStart = digitStart;
                                Sprite.lineEnd = digitEnd;
                                if (Language.suffixes[languageIndex] != "_TC" && Language.suffixes[languageIndex] != "_SC" && Language.suffixes[languageIndex] != "_PL") {
                                    drawUtf8Text(digitBuffer, 2, labelX + labelWidth, 40, 20);
                                } else {
                                    drawUtf8Text(digitBuffer, 2, labelX + labelWidth + 50, 40, 20);
                                }

                                Sprite.lineStart = -1;
                                Sprite.lineEnd = -1;
                            }

                            if (Language.suffixes[languageIndex] != "_TC" && Language.suffixes[languageIndex] != "_SC") {
                                drawIconAt(alertUntil, 2, labelX, 40, 20);
                            } else {
                                drawIconAt(alertUntil, 2, labelX - labelWidth, 39, 20);
                            }

                            if (alertUntil != 91) {
                                Math.min(bonusCount, 3);
                            }
                        }

                        cameraX &= -2;
                    }
                }

                if (player.raceState != -1) {
                    if ((cameraX & 2048) != 0) {
                        int bonusSolved;
                        if (gameMode == 3) {
                            bonusSolved = bonusIndex2;
                            if (bonusIndex2 > 2) {
                                bonusSolved = 2;
                            }

                            fonts[2].applyTheme(0);
                            drawIconAt(69 + bonusSolved, 2, 120, 5, 17);
                            // bonusSolved is capped at 2, so lapTimes is read only at indices 0 to
                            // 2. Mode 3 reads them in order, mode 2 in reverse.
                            drawText(formatTime((long) lapTimes[0 + bonusSolved], 11), 2, 120, 22, 17);
                        } else if (gameMode == 2) {
                            bonusSolved = bonusIndex2;
                            if (bonusIndex2 > 0) {
                                bonusSolved = bonusIndex2 - 1;
                            }

                            if (bonusSolved > 2) {
                                bonusSolved = 2;
                            }

                            fonts[2].applyTheme(0);
                            drawIconAt(69 + bonusSolved, 2, 120, 5, 17);
                            drawText(formatTime((long) lapTimes[2 - bonusSolved], 11), 2, 120, 22, 17);
                        }

                        cameraX &= -2049;
                    }

                    if ((cameraX & 4096) != 0) {
                        fonts[2].applyTheme(0);
                        if (gameMode == 3) {
                            fonts[2].applyTheme(0);
                            if (Language.suffixes[languageIndex] != "_TC" && Language.suffixes[languageIndex] != "_SC" && Language.suffixes[languageIndex] != "_PL") {
                                drawIconAt(50, 2, 120, 40, 17);
                            } else {
                                drawIconAt(50, 2, 120, 38, 17);
                            }

                            fonts[2].applyTheme(0);
                            if (Language.suffixes[languageIndex] != "_TC" && Language.suffixes[languageIndex] != "_SC" && Language.suffixes[languageIndex] != "_PL") {
                                drawIconAt(72, 2, 235, 40, 24);
                            } else {
                                drawIconAt(72, 2, 233, 38, 24);
                            }
                        } else if (gameMode == 2) {
                            fonts[2].applyTheme(0);
                            drawIconAt(51, 2, 120, 40, 17);
                        }

                        fonts[2].applyTheme(0);
                        drawText(formatTime((long) elapsedMs, 11), 2, 120, 58, 17);
                    }

                    if ((cameraX & 8192) != 0) {
                        if (gameMode == 3) {
                            if (crashTime > 0L) {
                                drawText(new StringBuffer().append("+").append(crashTime).append(".0 S").toString(), 2, 233, 58, 24);
                            } else {
                                drawText("0.0 S", 2, 233, 58, 24);
                            }
                        } else if (gameMode == 2) {
                            if (bonusPending > 0) {
                                fonts[2].applyTheme(0);
                                drawText(new StringBuffer().append("").append(bonusCount2).toString(), 2, 120, 80, 17);
                            }

                            if (bannerText != null && bannerTimer > 0) {
                                fonts[2].applyTheme(0);
                                drawText(bannerText, 2, 120, 120, 17);
                                // Counts down only while this branch runs. The banner disappears
                                // once it reaches 0.
                                --bannerTimer;
                            }
                        }
                    }
                }

                if ((cameraX & 65536) != 0 && (lastFrame & 96) != 0) {
                    drawTimerHand();
                    cameraX &= -65537;
                }
            }

            if (screenState == 48) {
                if (isTouchInRect(2, 54, 36, 39)) {
                    sprites2[47].drawFrame(graphics, 9, 5, 57, 0);
                } else {
                    sprites2[47].drawFrame(graphics, 9, 2, 54, 0);
                }

                if (isTouchInRect(0, 125, 60, 90)) {
                    sprites2[47].drawFrame(graphics, 18, 40, 163, 0);
                } else {
                    sprites2[47].drawFrame(graphics, 2, 35, 160, 0);
                }

                if (isTouchInRect(180, 125, 60, 90)) {
                    sprites2[47].drawFrame(graphics, 16, 202, 163, 0);
                } else {
                    sprites2[47].drawFrame(graphics, 0, 205, 160, 0);
                }

                if (isTouchInRect(0, 228, 60, 60)) {
                    sprites2[26].drawFrame(graphics, 23, 3, 288, 0);
                } else {
                    sprites2[26].drawFrame(graphics, 23, 0, 285, 0);
                }

                if (isTouchInRect(180, 228, 60, 60)) {
                    sprites2[26].drawFrame(graphics, 24, 237, 288, 0);
                } else {
                    sprites2[26].drawFrame(graphics, 24, 240, 285, 0);
                }
            }

            drawProgressBar();
            setClipRect(0, 0, 240, 320);
            if ((gameMode == 0 || gameMode == 1) && progressPercent == 250 && (screenState == 48 || screenState == 49 || screenState == 50 || screenState == 52)) {
                if ((animFrame >> 3 & 1) == 0) {
                }

                fonts[2].applyTheme(0);
            }

            fonts[2].applyTheme(0);
            if (fadeCounter > 0) {
                // Can go below zero when frameDelta2 overshoots. The prompt is drawn only while
                // the counter is still positive.
                fadeCounter -= frameDelta2;
                drawPrompt(25, 114);
            }
        }

        // raceState -1 shows the result table. Mode 4 shows only the heading and returns before
        // the rows.
        if (player.raceState == -1) {
            fonts[2].applyTheme(0);
            drawIconAt(52, 2, 120, 40, 17);
            int lineY = 70;
            String lineText = "";
            if (gameMode == 4) {
                fonts[2].applyTheme(0);
                return;
            }

            for (int row = 0; row < 3; ++row) {
                fonts[2].applyTheme(0);
                drawIconAt(69 + row, 2, 110, lineY, 24);
                if (gameMode == 1) {
                    lineText = new StringBuffer().append("").append(lapTimes[2 - row]).append(" ").toString();
                } else if (gameMode == 2) {
                    lineText = formatTime((long) lapTimes[2 - row], 11);
                } else if (gameMode == 3) {
                    lineText = formatTime((long) lapTimes[0 + row], 11);
                }

                drawText(lineText, 2, 130, lineY, 20);
                // These three languages need 17-pixel rows instead of 15.
                if (Language.suffixes[languageIndex] == "_TC" || Language.suffixes[languageIndex] == "_SC" || Language.suffixes[languageIndex] == "_PL") {
                    lineY += 17;
                    continue;
                }

                lineY += 15;
            }
        }

    }

    private static void updateClockAngle(int speed) {
        cameraZoom = 1024;
        int min = player.gearLimits[Vehicle.gear - 1];
        int max = player.gearLimits[Vehicle.gear];
        // Position of the speed within the current gear, where 512 is the gear's top. For example,
        // min 20, max 60 and speed 40 gives 256.
        int turn = (player.speed - min) * 512 / (max - min);
        // Capped at 768, so cameraZoom stays between 1024 and 1792.
        if (turn > 768) {
            turn = 768;
        } else if (turn < 0) {
            turn = 0;
        }

        cameraZoom += turn;
        // Ease towards the new angle while the speed is changing, with a slight jitter
        if (player.speed != player.lastSpeed) {
            // heightLimit is the angle drawn last frame (set in drawTimerHand). The weight speed*5
            // is Q12, capped at 4096. For example, speed 410 gives 2050, about halfway from the
            // old angle to the new one.
            cameraZoom = heightLimit + (Math.min(Math.max(speed * 5, 0), 4096) * ((cameraZoom & 2047) - heightLimit) >> 12);
            cameraZoom += animFrame & 16;
        }

    }

    private static void drawTransition() {
        int topHeight = 0;
        int bottomHeight = 0;
        int lineLength = 0;
        // gameOverTimer counts down from 14336, so elapsed starts at 0.
        int elapsed = 14336 - gameOverTimer;
        setClipRect(0, 0, 240, 320);
        byte barSize;
        // For the first 2048 units, the top bar grows to 40 and the bottom to 35. At 1024, that is
        // 20 and 17.
        if (elapsed < 2048) {
            barSize = 40;
            topHeight = barSize * elapsed / 2048;
            barSize = 35;
            bottomHeight = barSize * elapsed / 2048;
        } else {
            topHeight = 40;
            bottomHeight = 35;
            if (elapsed < 3686) {
                // Then the line grows to 169 pixels over 1638 units. At 2867, it is 84.
                lineLength = 169 * (elapsed - 2048) / 1638;
            } else {
                lineLength = 169;
            }
        }

        byte hintMode = settings[4];
        if (hintMode == 1) {
            fonts[2].applyTheme(0);
            measureText(layoutText(DataReader.getString(98), 2, 160), 2, 120, 60, 17);
            sprites2[GameConstants.modeSprites[hintMode][1]].drawFrame(graphics, 0, -20, 320, 0);
        }

        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, topHeight);
        graphics.fillRect(0, 320 - bottomHeight, 240, 320);
        sprites2[28].drawFrame(graphics, 0, 0, topHeight - 40, 0);
        graphics.setColor(7704471);
        graphics.drawLine(240, 20, 240 - lineLength, 20);
        fonts[0].applyTheme(0);
        if (screenState != 44) {
            fonts[2].applyTheme(0);
            // The text's y follows the bottom bar as it slides in, ending at 303.
            drawIconAt(75, 2, 120, 303 + (35 - bottomHeight), 3);
        }

        if (elapsed > 2048) {
            if (elapsed < 3686) {
                Vehicle.drawProgressive(sprites2[28], 0, 0, 285, elapsed - 2048, 3686);
            } else {
                int frameCount = sprites2[28].getSlotKind(1);
                sprites2[28].drawRecord(graphics, 1, animFrame % frameCount, 0, 285, 0);
            }
        }

    }

    private static void drawMessage(byte[] message, int x, int y) {
        graphics.setColor(0);
        fillClipRect(0, 0, 240, 54);
        fillClipRect(0, 289, 240, 31);
        if (message != null && screenState != 44) {
            drawText(layoutBytes(message, 2, 230), 2, 120, x, y);
        }

        drawHeader();
    }

    private static void drawProgressBar() {
        // cachedBarB mirrors barValueC and cachedBarC mirrors barValueB. The resets to 4096 and 0
        // elsewhere force a redraw unless the values already equal those.
        if (cachedBarB != barValueC || cachedBarC != barValueB) {
            // The clip starts at the smaller of the old and new value, so the area the previous
            // bar covered is repainted too.
            int clipX = Math.min(cachedBarC, barValueB);
            clipX = (clipX * 91 >> 12) + 21;
            int clipWidth = 103;
            setClipRect(clipX, 305, clipWidth, 12);
            backgroundSprite.drawFrame(graphics, 6, 21, 319, 0);
            // Values are Q12 (4096 = full) mapped onto 91 pixels from x = 21, plus 9 for the
            // slant. For example, 2048 gives 21 + 45 + 9 = 75.
            int currentX = 21 + (barValueA * 91 >> 12) + 9;
            int targetX = 21 + (barValueB * 91 >> 12) + 9;
            int previousX = 21 + (barValueC * 91 >> 12) + 9;

            for (int row = 0; row < 9; ++row) {
                graphics.setColor(Palettes.PALETTES[0][row]);
                // Each row starts one pixel further left, which draws the bar as a slanted
                // parallelogram.
                graphics.drawLine(currentX - row, 306 + row, 121 - row, 306 + row);
                if (barValueA != barValueC) {
                    graphics.setColor(Palettes.PALETTES[1][row]);
                    graphics.drawLine(previousX - row, 306 + row, currentX - row, 306 + row);
                }

                if (barValueA != barValueB) {
                    graphics.setColor(Palettes.PALETTES[2][row]);
                    graphics.drawLine(targetX - row, 306 + row, currentX - row, 306 + row);
                }
            }

            cachedBarB = barValueC;
            cachedBarC = barValueB;
        }

    }

    private static int drawDialogBox(int rows, int color, int titleId, int hintId) {
        // One 17-pixel row per entry plus one for the title, plus 20. For example, rows 3 gives 88
        // and y = 116.
        int height = 17 * (rows + 1);
        height += 20;
        int y = (320 - height) / 2;
        graphics.setColor(color);
        fillClipRect(0, y, 240, height);
        if (cleared) {
            fillClipRect(0, 285, 240, 35);
        } else {
            fillClipRect(0, 289, 240, 31);
        }

        String title = null;

        // A lookup failure is swallowed, and the dialog is drawn with a null title.
        try {
            if (hintId >= 0) {
                DataReader.getString(hintId);
            }

            if (titleId >= 0) {
                title = DataReader.getString(titleId);
            }
        } catch (Exception e) {
        }

        // States 44, 45 and 46 get the box without the dialog text.
        if (screenState != 46 && screenState != 45 && screenState != 44) {
            drawDialog(title, 0);
        }

        return y;
    }

    private static void drawHeader() {
        sprites2[47].drawFrame(graphics, 9, 2, 54, 0);
    }

    private static void drawTimerHand() {
        // Outside a full redraw, only the dial area is repainted.
        if (!needsRedraw) {
            setClipRect(148, 294, 70, 24);
        }

        backgroundSprite.drawFrame(graphics, 7, 231, 320, 0);
        if (gameMode == 4) {
            backgroundSprite.drawFrame(graphics, 8, 231, 320, 0);
        }

        if (Language.suffixes[languageIndex] != "_TC" && Language.suffixes[languageIndex] != "_SC" && Language.suffixes[languageIndex] != "_PL") {
            fonts[0].applyTheme(0);
            drawIconAt(bonusUnlocked ? 28 : 29, 0, 190, 313, 20);
            fonts[2].applyTheme(0);
            drawNumber(scaleFixed(player.speed), -1, 0, 2, 182, 307, 24);
            fonts[2].applyTheme(0);
            drawText(new StringBuffer().append("").append(Vehicle.gear).toString(), 2, 207, 299, 24);
        } else {
            fonts[0].applyTheme(0);
            drawIconAt(bonusUnlocked ? 28 : 29, 0, 186, 309, 20);
            fonts[0].applyTheme(1);
            drawNumber(scaleFixed(player.speed), -1, 0, 0, 178, 305, 24);
            fonts[2].applyTheme(0);
            drawText(new StringBuffer().append("").append(Vehicle.gear).toString(), 0, 203, 295, 24);
        }

        // Needle end point from the sine table (512 steps = quarter turn)
        int handX = 201 + (DataReader.sinTable[cameraZoom & 2047] * 11 >> 12);
        // 512 minus the angle reads the same table a quarter turn off, giving the cosine
        // component.
        int handY = 317 + (DataReader.sinTable[512 - cameraZoom & 2047] * 11 >> 12);
        // The black lines offset by one pixel outline the coloured needle drawn next.
        graphics.setColor(0);
        graphics.drawLine(201, 319, handX, handY);
        graphics.drawLine(203, 317, handX, handY);
        graphics.setColor(9575936);
        graphics.drawLine(201, 317, handX, handY);
        graphics.drawLine(201, 318, handX, handY);
        graphics.drawLine(202, 317, handX, handY);
        graphics.drawLine(202, 318, handX, handY);
        // Stores the drawn angle as the start point for the next easing step in updateClockAngle.
        heightLimit = cameraZoom;
        setClipRect(0, 0, 240, 320);
    }
}
