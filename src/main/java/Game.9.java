import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {

    static final int[] titleIds = {
        163, 164, 165, 185, 168
    };
    static final int[] layoutTable;
    static final int[] indexTable;
    static final int[][] stageData;
    static final int[] scoreTable;
    static boolean dialogOpen;
    static int dialogResult;
    static Graphics screen;
    static long lastTime;
    static byte[] keys;
    static int tick;
    static boolean paused;
    static boolean redraw;
    static boolean loaded;
    static int phase;
    static Graphics bufferGraphics;
    static Graphics savedGraphics;
    static int language;
    static int subState;
    static Image backImage;
    static Sprite cursorSprite;
    static Sprite panelSprite;
    static byte[] loadingText;
    static int[] selection;
    static boolean[] menuDirty;
    static int menuIndex;
    static byte[] profile;
    static byte[] saveBuffer;
    static byte[][] carColors;
    static boolean exitRequested;
    static int level;
    static int completion;
    static int[] statCounts;
    static byte[][] medals;
    static int bestTime;
    static int rank;
    static Sprite[] sprites;
    static Sprite[] fonts;
    static byte[] messageText;
    static Sprite background;
    static int animFrame;
    public static boolean rightSelected;
    public static boolean leftSelected;
    static boolean leftTogglePressed;
    static boolean rightTogglePressed;
    static int[] badgeX;
    public static String statusText;
    static final int[] levelThresholds;
    static byte[] carStates;
    static byte[] trophyStates;
    static byte[][] partStates;
    static int progress;
    static int barWidth;
    static boolean gaugeBlink;

    private static void drawTitle2() {
        setClipRect(0, 0, 240, 320);
        screen.setColor(0xDEE3F1);
        fillClipRect(0, 0, 240, 320);
        Sprite sprite;
        if (background != null) {
            background.applyTheme(0);
            sprite = background;
        } else {
            // A negative profile[4] means no background is set, so entry 1 is used for the title
            // screen.
            final byte car = profile[4] < 0 ? (byte) 1 : profile[4];
            final int index = MenuData.backgrounds[car][1];
            sprites[index].applyTheme(0);
            sprite = sprites[index];
        }
        sprite.drawFrame(screen, 0, 0, 270, 0);

        fonts[0].applyTheme(0);
        if (messageText != null) {
            measureUtf8Text(messageText, 0, 120, 140, 3);
        }

        // Draw loading bar
        drawSlider(120, 50);

        fonts[1].applyTheme(1);
    }

    private static void drawSlider(final int x, final int y) {
        // The bar is 180 pixels wide and centered on x, so x = 120 spans 30 to 210; the outline
        // below is one pixel larger on each side.
        final int left = x - 90;
        final int top = y - 1;
        
        screen.setColor(0);
        screen.drawRect(left - 1, top - 1, 180 + 1, 3);
        screen.setColor(0x484848);
        fillClipRect(left, top, 180, 2);
        
        // Draw progress text centered above slider
        fonts[0].applyTheme(0);
        drawUtf8Text(loadingText, 0, 120, top - 1 - 2, 33);
    }

    private static void drawSliderFill(final int x, final int y, final int value, final int max) {
        final int left = x - 90;
        final int top = y - 1;
        if (value > 0) {
            screen.setColor(0xFF8A31);
            // Multiplying before dividing keeps the fill exact: value 30 of max 60 gives 90 of the
            // 180 pixels. Max must not be zero; nothing is drawn for zero or negative values.
            fillClipRect(left, top, value * 180 / max, 2);
        }
    }

    private static void loadMessage() {
        // Cleared first so that if loading throws, drawTitle2 skips the text instead of showing
        // the previous one.
        messageText = null;
        fonts[0].applyTheme(1);
        messageText = wrapBytes(DataReader.loadText(DataReader.chooseId(259, 266)), 1, 170);
    }

    private static void requestExit() {
        exitRequested = true;
    }

    private static void drawStatusScreen(final Graphics graphics, final String title, final int iconFrame, final int headerFrame, final int height, final String leftLabel, final String rightLabel, final boolean showBack, final boolean showGauge) throws Exception {
        if (headerFrame >= 0) {
            // The header frame is drawn twice, anchored once to the bottom edge and once to the
            // top edge.
            sprites[33].drawFrame(screen, headerFrame, 120, 320, 2);
            sprites[33].drawFrame(screen, headerFrame, 120, 0, 0);
        }
        screen.setColor(0);
        screen.fillRect(0, 34, 240, height - 34);
        screen.setColor(0x183038);
        screen.fillTriangle(0, 34, 0, height, 240, height);
        sprites[33].drawFrame(screen, 3, 120, height, 0);
        sprites[33].drawFrame(screen, 1, 120, 0, 0);
        fonts[1].applyTheme(0);
        // These three language codes need a lower title baseline, 21 instead of 18.
        drawText(title, 1, 140, (FontTable.codes[language] == "_TC" || FontTable.codes[language] == "_SC" || FontTable.codes[language] == "_PL") ? 21 : 18, 3);
        if (iconFrame >= 0) {
            sprites[33].drawFrame(screen, iconFrame, 17, 21, 0);
        }
        if (showBack) {
            sprites[33].drawFrame(screen, 0, 25, height - 3, 0);
        }
        if (showGauge) {
            sprites[33].drawFrame(screen, 2, 120, 304, 0);
            final int capped = (level < 30) ? level : 29;
            // Level must be at least 1, since levelThresholds[capped - 1] is read; levels above 29
            // stay in the last band. The result is the pixel position of progress within the
            // current band, e.g. thresholds 100 and 200 with progress 150 give 240 * 50 / 100 =
            // 120.
            final int target = 240 * (progress - levelThresholds[capped - 1]) / (levelThresholds[capped] - levelThresholds[capped - 1]);
            screen.setColor(7639706);
            screen.fillRect(0, 280, 240, 5);
            screen.setColor(0);
            screen.fillRect(1, 281, 238, 3);
            screen.setColor(6610664);
            // The fill sits inside the 1-pixel border, hence barWidth - 2.
            screen.fillRect(1, 281, barWidth - 2, 3);
            // While the drawn fill is behind the target and the blink flag is on, an animated
            // marker sits at the fill's leading edge; getSlotKind must be nonzero for the modulo.
            if (barWidth < target && gaugeBlink) {
                final int frames = sprites[33].getSlotKind(0);
                sprites[33].drawRecord(screen, 0, animFrame % frames, barWidth, 281, 0);
            }
            int step = 1;
            // Five tick marks at 40-pixel steps divide the 240-pixel gauge into six segments.
            while (step < 6) {
                graphics.setColor(7639706);
                graphics.fillRect(step * 40, 281, 1, 3);
                ++step;
            }
            fonts[1].applyTheme(1);
            drawText(formatScore(bestTime), 1, 10, 289, 20);
            fonts[0].applyTheme(0);
            drawText(DataReader.getString(187), 0, 155, 290, 20);
            drawText(String.valueOf(level), 1, 230, 289, 24);
        }
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 304, 240, 16);
        showText(leftLabel, rightLabel);
    }

    /**
     * Returns 0 while the dialog stays open, 2 for back or the left button, and dialogResult for
     * the right button. Mode 0 shows two buttons, mode 1 a single one. Every close in mode 0
     * leaves the right button selected for the next dialog.
     */
    private static int drawButton(final String text, final int mode, final int y, int width, final int height) {
        screen.setColor(0xFFFFFF);
        screen.fillRect(240 - width >> 1, y, width, height);
        screen.setColor(0);
        screen.fillRect((240 - width >> 1) + 1, y + 1, width - 2, height - 2);
        fonts[0].applyTheme(1);
        measureText(text, 0, 120, y + 10, 17);
        int row = y + height - 26;
        fonts[0].applyTheme(0);
        if (mode == 0) {
            width = 0;
            row += width;
            // The hit rectangles match the drawn button positions, so keys and touch pick the same
            // side.
            if (keys[13] < 0 || keys[5] < 0 || isTouchInRect(22, row - 3, 109, 30)) {
                leftSelected = true;
                rightSelected = false;
            }
            if (keys[14] < 0 || keys[7] < 0 || isTouchInRect(139, row - 3, 109, 30)) {
                leftSelected = false;
                rightSelected = true;
            }
            // Buttons are drawn after the selection update
            sprites[47].drawFrame(screen, leftSelected ? 21 : 20, 39, row + 3 - 5, 0);
            drawIconAt(13, 0, 65, row + 8, 17);
            sprites[47].drawFrame(screen, rightSelected ? 21 : 20, 149, row + 3 - 5, 0);
            drawIconAt(14, 0, 175, row + 8, 17);
        } else if (mode == 1) {
            width = 0;
            row += width;
            // Frame 21 is the pressed look, shown while fire is held or the pointer is over the
            // button.
            sprites[47].drawFrame(screen, (keys[15] >= 0 && keys[6] >= 0 && !isTouchInRect(96, row - 12, 50, 30)) ? 20 : 21, 97, row - 8, 0);
            drawIconAt(0, 0, 128, row, 17);
        }
        if (mode == 1) {
            if (keys[15] < 0 || keys[6] < 0 || consumePointerInRect(96, row - 12, 50, 30)) {
                clearPointerState();
                dialogOpen = false;
                return 2;
            }
        } else {
            // The back key or a tap on the left button cancels.
            if (keys[19] < 0 || consumePointerInRect(22, row - 3, 109, 30)) {
                dialogOpen = false;
                leftSelected = false;
                rightSelected = true;
                return 2;
            }
            if (consumePointerInRect(139, row - 3, 109, 30)) {
                dialogOpen = false;
                leftSelected = false;
                rightSelected = true;
                if (mode == 1) {
                    return 2;
                }
                return dialogResult;
            }
            // Fire acts on whichever side is highlighted; the left side means cancel.
            if (mode == 0 && (keys[15] < 0 || keys[6] < 0)) {
                dialogOpen = false;
                if (leftSelected) {
                    leftSelected = false;
                    rightSelected = true;
                    return 2;
                }
                leftSelected = false;
                rightSelected = true;
                return dialogResult;
            }
        }
        return 0;
    }

    private static void showMessageById(final int textId, final int extraId, final int fontIndex) {
        try {
            String text = (textId < 0) ? null : DataReader.getString(textId);
            if (extraId >= 0) {
                DataReader.getString(extraId);
            }
            drawDialog(text, fontIndex);
        }
        catch (Exception ex) {}
    }

    private static void showText(final String s, final String s2) {
        drawDialog(s, 0);
    }

    private static void drawDialog(final String s, final int fontIndex) {
        fonts[0].applyTheme(fontIndex);
        if (s != null) {
            int shift = 0;
            int normalFrame = 14;
            int pressedFrame = 15;
            // These languages use alternate button frames and a one-pixel shift.
            if (FontTable.codes[language] == "_TC" || FontTable.codes[language] == "_SC" || FontTable.codes[language] == "_PL") {
                shift = 1;
                normalFrame = 28;
                pressedFrame = 29;
            }
            // The hit area is the 65 by 30 corner at the bottom right, where the button is
            // anchored.
            sprites[47].drawFrame(
                screen, 
                isTouchInRect(240 - 65 - 0, 320 - 30 - 0, 65, 30) ? pressedFrame : normalFrame, 
                240 + shift, 320 - 0, 0);
            drawText(s, 0, (FontTable.codes[language] == "_TC" || FontTable.codes[language] == "_SC") ? (240 - 4 - 4) : 
                (FontTable.codes[language] == "_PL" ? (240 - 4) : (240 - 8 - 0)), (FontTable.codes[language] == "_TC" || FontTable.codes[language] == "_SC") ? (320 - 1) : 
                (FontTable.codes[language] == "_PL" ? (320 - 1) : (320 - 5 - 0)), 40);
        }
    }

    private static void drawCursor(final boolean right, final int x, final int y, final boolean blink) {
        int frame = right ? 0 : 2;
        if (blink) {
            // Blinking alternates two frames every 4 ticks; the right cursor uses 0 and 1, the
            // left 2 and 3.
            frame = ((tick % 8 < 4) ? 2 : 3);
            if (right) {
                frame = ((tick % 8 < 4) ? 0 : 1);
            }
        }
        // Adding 16 selects the pressed variant of the frame; touches are ignored while a dialog
        // is open.
        if (!dialogOpen && !right && isTouchInRect(0, y - 8 - 8, 40, 40)) {
            frame += 16;
        }
        if (!dialogOpen && right && isTouchInRect(x - 2, y - 8 - 8, 50, 40)) {
            frame += 16;
        }
        sprites[47].drawFrame(screen, frame, x, y, 0);
    }

    /**
     * Same frames as drawCursor, but a tap is consumed and recorded in leftTogglePressed or
     * rightTogglePressed. This method only ever sets those flags, so the caller has to clear them.
     */
    private static void drawToggle(final boolean right, final int x, final int y, final boolean blink) {
        int frame = right ? 0 : 2;
        if (blink) {
            frame = ((tick % 8 < 4) ? 2 : 3);
            if (right) {
                frame = ((tick % 8 < 4) ? 0 : 1);
            }
        }
        if (!right && isTouchInRect(x - 45, y - 8 - 8, 50, 40)) {
            frame += 16;
        }
        if (right && isTouchInRect(x - 10, y - 8 - 8, 50, 40)) {
            frame += 16;
        }
        if (!right && consumePointerInRect(x - 45, y - 8 - 8, 50, 40)) {
            leftTogglePressed = true;
        }
        if (right && consumePointerInRect(x - 10, y - 8 - 8, 50, 40)) {
            rightTogglePressed = true;
        }
        sprites[47].drawFrame(screen, frame, x, y, 0);
    }

    /**
     * statCounts needs at least five slots. Slots 0 to 2 count medals of value 0, 1 and 2, and
     * other medal values are not counted. Slot 3 counts cars in state 2, slot 4 every trophy with
     * a nonzero state.
     */
    private static void computeStats() {
        // Tallies the values shown on the stats screen
        int n;
        // Counts are rebuilt from zero on every call.
        for (n = 0; n < statCounts.length; ++n) {
            statCounts[n] = 0;
        }
        for (n = 0; n < medals.length; ++n) {
            for (int i = 0; i < medals[n].length; ++i) {
                if (medals[n][i] == 0) {
                    ++statCounts[0];
                } else if (medals[n][i] == 1) {
                    ++statCounts[1];
                } else if (medals[n][i] == 2) {
                    ++statCounts[2];
                }
            }
        }
        for (int i = 0; i < carStates.length; ++i) {
            if (carStates[i] == 2) {
                ++statCounts[3];
            }
        }
        for (int j = 0; j < trophyStates.length; ++j) {
            if (trophyStates[j] != 0) {
                ++statCounts[4];
            }
        }
    }

    private static void updateMenu() throws Exception {
        final byte car = profile[0];
        if (redraw) {
            // A fresh entry puts the highlight back on the first row.
            selection[menuIndex] = 0;
        }
        // The static part is painted only when redraw is set or this menu is marked dirty; each
        // later frame starts from drawBackImage and adds the live overlays.
        if (redraw || menuDirty[menuIndex]) {
            pushGraphics();
            if (redraw) {
                // badgeX is -1 for no badge, 0 for a badge whose position is not yet known, and an
                // x position once the label has been drawn. Only rows 0 to 2 can get a badge.
                for (int n2 = 0; n2 < 4; ++n2) {
                    badgeX[n2] = -1;
                }
                // Index 0 is skipped for cars and for each part list.
                for (int i = 1; i < carStates.length; ++i) {
                    if (carStates[i] == 1) {
                        badgeX[0] = 0;
                        break;
                    }
                }
                for (int j = 0; j < partStates.length; ++j) {
                    for (int k = 1; k < partStates[j].length; ++k) {
                        if (partStates[j][k] == 1) {
                            badgeX[1] = 0;
                            break;
                        }
                    }
                }
                for (int n3 = 0; n3 < trophyStates.length; ++n3) {
                    if (trophyStates[n3] == 1) {
                        badgeX[2] = 0;
                        break;
                    }
                }
                // Draw the menu frame
                drawStatusScreen(
                    screen, 
                    DataReader.getString(174), 
                    13, 11, 110, 
                    DataReader.getString(2), 
                    DataReader.getString(1),
                    false, 
                    true);
                
                // Selected car display
                fonts[1].applyTheme(0);
                final int itemFrame = stageData[car][4];
                final int carSprite = stageData[car][2];
                sprites[carSprite].applyTheme(carColors[car][0]);
                sprites[carSprite].drawFrame(screen, 0, 170, 98, 0);
                
                sprites[48].drawFrame(screen, itemFrame, 45, 60, 0);
                if (stageData[car][5] > 0) {
                    final int partSrcW = sprites[carSprite].getPartSrcW(0, 0);
                    final int partSrcY = sprites[carSprite].getPartSrcY(0, 0);
                    sprites[9].applyTheme(carColors[car][1]);
                    sprites[9].drawFrame(screen, stageData[car][5], 170 + partSrcY, 98 + partSrcW, 0);
                }
            }
            final byte backgroundIndex;
            if ((backgroundIndex = profile[4]) >= 0) {
                final int spriteIndex = MenuData.backgrounds[backgroundIndex][1];
                // Clipping at 280 keeps the background off the gauge and the bottom bar.
                setClipRect(0, 0, 240, 280);
                sprites[spriteIndex].applyTheme(0);
                sprites[spriteIndex].drawFrame(screen, 0, 155, 270, 0);
                setClipRect(0, 0, 240, 320);
            }
            int rowY = 135;
            for (int i = 0; i < MenuData.labels.length; ++i) {
                fonts[1].applyTheme(1);
                sprites[47].drawFrame(screen, (selection[menuIndex] == i) ? 11 : 10, 15, rowY - 10, 0);
                drawIconAt(MenuData.labels[i], 1, 60, (FontTable.codes[language] == "_TC" || FontTable.codes[language] == "_SC" || FontTable.codes[language] == "_PL") ? rowY + 3 : rowY, 6);
                if (badgeX[i] == 0) {
                    // The badge goes 4 pixels past the end of the label, using Sprite.textWidth
                    // from the label just drawn, so this must follow drawIconAt.
                    badgeX[i] = 80 + Sprite.textWidth + 4;
                }
                rowY += 30;
            }
            menuDirty[menuIndex] = false;
            popGraphics();
        }
        drawBackImage();
        int rowY = 135;
        for (int l = 0; l < MenuData.labels.length; ++l) {
            // A touched icon is drawn nudged up and left, and redraw is set so the menu is
            // repainted on the next pass.
            if (isTouchInRect(25, rowY - 8, 30, 23)) {
                sprites[33].drawFrame(screen, MenuData.icons[l], 30, rowY - 1, 0);
                redraw = true;
            } else {
                sprites[33].drawFrame(screen, MenuData.icons[l], 35, rowY + 2, 0);
            }
            rowY += 30;
            // Badges blink, visible for 5 of every 10 ticks.
            if (badgeX[l] > 0 && tick % 10 < 5) {
                if (FontTable.codes[language] == "_TC" || FontTable.codes[language] == "_SC" || FontTable.codes[language] == "_PL") {
                    sprites[33].drawFrame(screen, 24, badgeX[l] + 35, 135 + l * 30 - 4, 0);
                } else {
                    sprites[33].drawFrame(screen, 24, badgeX[l] - 20, 135 + l * 30 - 4, 0);
                }
            }
        }
        if (handleKeyRepeat(menuIndex, MenuData.labels.length, 11, 12, true)) {
            enterSubmenu(selection[menuIndex]);
        }

        pushGraphics();
        showText(DataReader.getString(2), DataReader.getString(1));
        // A negative entry in keys counts as pressed; key 19 is back.
        if (keys[19] < 0) {
            goBack();
        }
    }

    private static void drawStatsScreen() throws Exception {
        if (redraw) {
            computeStats();
            
            pushGraphics();
            
            drawStatusScreen(
                screen, 
                DataReader.getString(185), 
                13, 11, 0, 
                DataReader.getString(2), null,
                false, 
                true);
            statusText = " ";
            
            // Rank
            fonts[1].applyTheme(1);
            drawIconAt(304, 1, 120, 75, 17);
            fonts[1].applyTheme(2);
            // Rank selects the string, so rank 2 reads string 307.
            drawIconAt(305 + rank, 1, 120, 95, 17);
            
            // Percentage
            fonts[1].applyTheme(1);
            drawText(DataReader.getString(188), 1, 145, 260, 24);
            
            drawText(new StringBuffer()
                .append(String.valueOf(completion))
                .append("%")
                .toString(), 1, 150, 259, 20);
            // Stats list labels (right) + values (left)
            fonts[0].applyTheme(0);
            fonts[2].applyTheme(0);
            int rowY = 130;
            for (int i = 0; i < 5; ++i) {
                drawText(DataReader.getString(StatLabels.ids[i]), 2, 145, rowY, 24);
                
                String value = String.valueOf(statCounts[i]);
                
                // Cars are shown out of 10 and trophies out of 3.
                if (i == 3) {
                    value = new StringBuffer()
                            .append(value)
                            .append("/")
                            .append("10")
                            .toString();
                } else if (i == 4) {
                    value = new StringBuffer()
                            .append(value)
                            .append("/")
                            .append("3")
                            .toString();
                }
                drawText(value, 2, 150, rowY + 0, 20);
                rowY += 20;
            }
            popGraphics();
        }
        drawBackImage();
        pushGraphics();
        showText(DataReader.getString(2), DataReader.getString(1));
        if (keys[19] < 0) {
            goBack();
        }
    }

}
