import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {

    static final int[] keyCodes = {163, 164, 165, 185, 168};

    static final int[] menuIdsExtended = {
            163, 164, 169, 170, 165, 185, 166, 167, 168
    };

    static final int[] longIds = {163, 164, 165, 169, 185, 168};

    static final int[] mainMenuIds = {15, 25, 349, 166, 167, 30};

    static final int[] fadeSteps;

    static final int[] indexList;

    static final int[][] bonusTable2;

    static boolean paused2;

    static int frameCounter;

    static int screenState;

    static boolean needsRedraw;

    static boolean initialized;

    static int[] menuState;

    static boolean[] itemChanged;

    static int activeSlot;

    static int[] bestTimes2;

    static byte[] cachedTiles;
    static int[][] cellValues;
    static byte[][] compressedTexts;
    static int[][] boxTable;
    static int[][][] animParams;

    static boolean bonusUnlocked;

    static Sprite[] sprites2;

    static int[] pixelBuffer;

    static int[][] pedestrianTable;

    public static String deviceInfo;

    private static String[][] mapGrid;
    static int cursorCol;
    static int cursorCol2;

    static byte[] blockC;

    public static int dragX;
    public static int dragY;

    /**
     * Maps the pointer state for the current screenState onto menu selection and synthetic key
     * presses, so touch reuses the key handling. Every path ends in clearPointerState, except the
     * early return in the grid screen.
     */
    private void updatePointerEvents() {
        handleBackButton();
        System.out.println(new StringBuffer().append("______________UpdatePointerEvents___").append(screenState)
                .toString());
        int offset;
        int cols;
        int rowWidth;
        switch (screenState) {
            case 12:
                needsRedraw = true;

                break;
            case 53:
                // Buttons shift left as property 24 of sprite 47 grows. For example, a property of
                // 240 gives offset 0 and x = 56 - 0 - 75 = -19.
                offset = (sprites2[47].getProperty(24) >> 1) - 120;
                if (isPointerOver(56 - offset - 75, 123, 178, 40)) {
                    menuState[0] = 0;
                } else if (isPointerOver(56 - offset - 75, 168, 178, 40)) {
                    menuState[0] = 1;
                }

                if (consumePointerInRect(56 - offset - 75, 123, 178, 40)) {
                    keyPressed(-505);
                    keyReleased(-505);
                    menuState[0] = 0;
                } else if (consumePointerInRect(56 - offset - 75, 168, 178, 40)) {
                    keyPressed(-505);
                    keyReleased(-505);
                    menuState[0] = 1;
                }

                itemChanged[0] = true;
                break;

            case 15:

                // The two buttons are 35 high and 37 apart, which leaves a 2-pixel gap where
                // neither reacts.
                if (isPointerOver(65, 150,
                        110, 35)) {
                    menuState[0] = 0;
                } else if (isPointerOver(65, 150 + 37, 110, 35)) {
                    menuState[0] = 1;
                }
                if (consumePointerInRect(65, 150,
                        110, 35)) {
                    keyPressed(-505);
                    keyReleased(-505);
                    menuState[0] = 0;
                } else if (consumePointerInRect(65, 150 + 37, 110, 35)) {
                    keyPressed(-505);
                    keyReleased(-505);
                    menuState[0] = 1;
                }

                itemChanged[0] = true;
                break;
            case 16:

                // The whole 240x320 screen is the target, so any tap advances.
                if (consumePointerInRect(0, 0, 240, 320)) {
                    keyPressed(-505);
                    keyReleased(-505);
                }

                break;
            case 18:

                // Buttons selection
                if (isTouchInRect(3, 148, 109, 30)) {
                    menuState[1] = 0;
                }
                if (isTouchInRect(122, 148, 109, 30)) {
                    menuState[1] = 1;
                }

                // Buttons selection
                if (consumePointerInRect(3, 148, 109, 30)) {
                    menuState[1] = 0;
                    keyPressed(-505);
                    keyReleased(-505);
                } else if (consumePointerInRect(122, 148, 109, 30)) {
                    menuState[1] = 1;
                    keyPressed(-505);
                    keyReleased(-505);
                }

                itemChanged[1] = true;

                break;
            case 19:
                // Only the length of mainMenuIds matters here. Entry 0 is handled alone, entries 3
                // and 4 have no touch area, and entry 5 uses its own box near the bottom.
                for (int i = 0; i < mainMenuIds.length; i++) {
                    if (i == 0) {
                        // Row top is 120 + i*25 - 13 and the height is 23. For i = 1 that gives
                        // 132..155, leaving 2 pixels before the next row.
                        if (consumePointerInRect(121, 120 + (i * 25) - 13, 116, 23)) {
                            System.out.print("RRRRRRRRRRR");
                            keyPressed(-505);
                            keyReleased(-505);

                            menuState[1] = i;
                            itemChanged[1] = true;
                        }
                        continue;
                    } else {
                        System.out.println(new StringBuffer().append("I:").append(i).append(" length:")
                                .append(mainMenuIds.length).toString());

                        // The last entry sits apart at the bottom of the screen
                        if (i == 5) {
                            System.out.println(new StringBuffer().append("aaaaaaaaaaa:").append(i).toString());
                            if (consumePointerInRect(40, 265, 155, 29)) {
                                System.out.println(new StringBuffer().append("bbbbbbbbbbbbbb:").append(i).toString());
                                menuState[1] = i;
                                itemChanged[1] = true;
                                keyPressed(-505);
                                keyReleased(-505);
                            }
                            continue;
                        } else if ((i == 3) || (i == 4)) {
                            continue;
                        }
                        if (consumePointerInRect(121, 120 + (i * 25) - 13, 116, 23)) {
                            menuState[1] = i;
                            itemChanged[1] = true;

                            if (i != 0) {
                                keyPressed(-505);
                                keyReleased(-505);
                            }
                            break; // Only once
                        }
                    }
                }

                break;

            case 20:
                if (consumePointerInRect(0, 144, 50, 40)) {
                    keyPressed(-303);
                    keyReleased(-303);
                } else if (consumePointerInRect(190, 144, 50, 40)) {
                    keyPressed(-404);
                    keyReleased(-404);
                }

                break;
            case 22:

                int rows = mapGrid.length;
                // All rows are taken to be as long as row 0. An empty mapGrid would fail here.
                cols = mapGrid[0].length;
                // For example, cols = 5 gives rowWidth = 108. The shift binds looser than the
                // subtraction, so the start is (240 - 108) / 2 + 108 - 20 = 154.
                rowWidth = 22 * cols - 2;
                // Cells are laid out right to left, starting at the right edge of the centred row
                int cellX = (240 - rowWidth >> 1) + rowWidth - 20;
                int cellY = 110;
                int cellW = 20;
                for (int y = 0; y < rows; ++y) {
                    for (int x = cols - 1; x >= 0; --x) {
                        // An empty cell adds its 20 pixels plus the 2-pixel gap to cellW. The next
                        // filled cell to its left then gets a box stretching right over it, for
                        // example 42 wide with one empty neighbour.
                        if (mapGrid[y][x] != null) {
                            if (consumePointerInRect(cellX, cellY, cellW, 24)) {
                                // cursorCol receives the row and cursorCol2 the column.
                                cursorCol = y;
                                cursorCol2 = x;
                                keyPressed(-505);
                                // This return skips both the key release and clearPointerState.
                                return;
                            }
                            cellW = 0;
                        } else {
                            cellW += 2;
                        }
                        cellX -= 22;
                        cellW += 20;
                    }
                    cellX = (240 - rowWidth >> 1) + rowWidth - 20;
                    cellW = 20;
                    cellY += 26;
                }

                break;

            case 28:
                detectMenuArrowsLR(42, 198, 122);

                if (!(paused2 == true)) {
                    if (consumePointerInRect(0x32, 0x00BA, 140, 60)) {
                        keyPressed(-505);
                        keyReleased(-505);
                    }
                }

                // Option buttons appear only when blockC for the current entry is neither 0 nor 1.
                // Rows are 24 pixels apart, starting at y = 160.
                if ((blockC[menuState[activeSlot]] != 0)
                        && (blockC[menuState[activeSlot]] != 1)) {
                    // Buttons selection
                    for (int i = 0; i < boxTable[menuState[activeSlot]].length; i++) {
                        // When the touch test matches, the consume test for the same box is not
                        // evaluated in that pass.
                        if (isTouchInRect(200, 160 + (24 * i), 20, 20)) {
                            menuState[activeSlot + 1] = i;
                        } else if (consumePointerInRect(200, 160 + (24 * i), 20, 20)) {
                            menuState[activeSlot + 1] = i;
                            // Any exception from saving is dropped, and the new selection stays in
                            // menuState.
                            try {
                                saveGameData();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                break;
            case 32:
                if (consumePointerInRect(0, 239, 240, 38)) {
                    keyPressed(-505);
                    keyReleased(-505);
                }

                detectMenuArrowsLR(42, 198, 112);
                break;
            case 23:

                // Each row is tried as a tap, then a hover, then a drag position, and the first
                // matching row ends the loop. Rows are 28 high and 30 apart.
                for (int i = 0; i < GameConstants.listEntries.length; i++) {
                    if (consumePointerInRect(8,
                            135 + (i * 30) - 12, 150, 28)) {
                        keyPressed(-505);
                        keyReleased(-505);
                        menuState[activeSlot] = i;
                        itemChanged[activeSlot] = true;

                        break;
                    } else if (isPointerOver(8,
                            135 + (i * 30) - 12, 150, 28)) {
                        menuState[activeSlot] = i;
                        itemChanged[activeSlot] = true;
                        break;
                    } else if ((dragX > 8
                            && dragX < 8 + 150 && dragY > 135
                            + (i * 30) - 12
                            && dragY < 135
                            + (i * 30) - 12 + 28)) {

                        menuState[activeSlot] = i;
                        itemChanged[activeSlot] = true;
                        break;
                    }
                }

                break;
            case 26:
                detectMenuArrowsLR(42, 198, 147);
                if (consumePointerInRect(0, 239,
                        240, 38)) {
                    keyPressed(-505);
                    keyReleased(-505);
                }

                break;
            case 27:
                // Tiles sit 48 pixels apart, starting at x = 1, with 46-pixel hit boxes. For
                // example, i = 2 covers x 97..142.
                for (int i = 0; i < animParams[0].length; i++) {

                    if (consumePointerInRect(0 + (48 * i) + 1, 45, 46, 48)) {
                        // A second tap on the selected entry confirms it
                        if (menuState[activeSlot] == i) {
                            keyPressed(-505);
                            keyReleased(-505);
                        } else {
                            menuState[activeSlot] = i;
                        }
                        itemChanged[activeSlot] = true;

                        break; // Only once
                    }
                    if (isPointerOver(0 + (48 * i) + 1, 45, 46, 48)) {
                        menuState[activeSlot] = i;
                        itemChanged[activeSlot] = true;
                        break; // Only once
                    }
                }

                detectMenuArrowsLR(42, 198, 112);

                break;
            case 30:
                detectMenuArrowsLR(40, 200, 177);

                if (consumePointerInRect(45, 145 + 22, 30, 30)) {
                    keyPressed(-61);
                    keyReleased(-61);
                }

                break;
            case 31:
                // While paused2 is set, none of the three zones react.
                if (!(paused2 == true)) {

                    if (consumePointerInRect(28, 195, 40, 60)) {
                        keyPressed(-303);
                        keyReleased(-303);
                    } else if (consumePointerInRect(172, 195, 40, 60)) {
                        keyPressed(-404);
                        keyReleased(-404);
                    } else if (consumePointerInRect(68, 195, 104, 60)) {
                        keyPressed(-505);
                        keyReleased(-505);
                    }
                }
                break;
            case 34:

                for (int i = 0; i < GameConstants.iconEntries.length; i++) {

                    // Boxes start at x = 64*i and are 48 wide. For example, i = 3 covers x
                    // 192..239.
                    if (consumePointerInRect(24 + (64 * i) - 24, 119, 48, 74)) {

                        // A second tap on the selected entry confirms it
                        if (menuState[activeSlot] == i) {
                            keyPressed(-505);
                            keyReleased(-505);
                        } else {
                            menuState[activeSlot] = i;
                        }

                        itemChanged[activeSlot] = true;

                        break; // Only once
                    }
                }
                detectMenuArrowsLR(42, 198, 232);
                break;
            case 36:
                if (consumePointerInRect(0, 0, 240, 320)) {
                    keyPressed(-505);
                    keyReleased(-505);
                }
                break;
            case 37:
                if (consumePointerInRect(0, 0, 240, 320)) {
                    keyPressed(-505);
                    keyReleased(-505);
                }

                break;
            case 38:
                if (consumePointerInRect(0, 290, 240, 30)) {
                    keyPressed(-505);
                    keyReleased(-505);
                }

                if (consumePointerInRect(115, 110, 20, 20)) {
                    keyPressed(-101);
                    keyReleased(-101);
                }
                if (consumePointerInRect(115, 260, 20, 20)) {
                    keyPressed(-202);
                    keyReleased(-202);
                }

                break;

            case 44:
                System.out.println("bbbbbbbbbbbbbbbb");
                // Left and right arrows cycle through entries 0..6
                if (consumePointerInRect(5, 131, 30, 45)) {
                    if (menuState[0] > 0) {
                        menuState[0] = menuState[0] - 1;
                    } else {
                        menuState[0] = 6;
                    }
                } else if (consumePointerInRect(206, 132, 30, 45)) {
                    if (menuState[0] < 6) {
                        menuState[0] = menuState[0] + 1;
                    } else {
                        menuState[0] = 0;
                    }
                } else if (menuState[0] == 2) {
                    if (consumePointerInRect(44, 163, 155, 32)) {
                        keyPressed(-505);
                        keyReleased(-505);
                    }

                } else if (menuState[0] == 3) {

                    if (consumePointerInRect(44, 163, 155, 32)) {
                        keyPressed(-505);
                        keyReleased(-505);
                    }

                } else {

                    if (consumePointerInRect(44, 155, 155, 32)) {
                        keyPressed(-505);
                        keyReleased(-505);
                    }
                }

                break;

            case 35:
                // A tap is tested before hover so that it confirms rather than only highlighting.
                // The key handling runs before menuState[2] is written, so it sees the value from
                // before this tap.
                if (consumePointerInRect(3, 148, 109, 30)) {
                    System.out.println("reset 111111111111111111111");
                    keyPressed(-505);
                    keyReleased(-505);
                    menuState[2] = 0;

                } else if (consumePointerInRect(122, 148, 109, 30)) {
                    keyPressed(-505);
                    keyReleased(-505);
                    menuState[2] = 1;

                } else if (isPointerOver(3, 148, 109, 30)) {
                    menuState[2] = 0;
                    System.out.println("reset 333333333333");

                } else if (isPointerOver(122, 148, 109, 30)) {
                    menuState[2] = 1;
                    System.out.println("reset 4444444444444444444444");
                }

                break;

            case 45:
            case 46:
                // Buttons selection

                if (consumePointerInRect(3, 164, 109, 30)) {
                    keyPressed(-505);
                    keyReleased(-505);
                    menuState[1] = 0;
                    itemChanged[1] = true;

                } else if (consumePointerInRect(122, 164, 109, 30)) {
                    keyPressed(-505);
                    keyReleased(-505);
                    menuState[1] = 1;
                    itemChanged[1] = true;

                } else if (isPointerOver(3, 164, 109, 30)) {
                    menuState[1] = 0;
                    itemChanged[1] = true;

                } else if (isPointerOver(122, 164, 109, 30)) {
                    menuState[1] = 1;
                    itemChanged[1] = true;
                }

                break;

            case 47:

                // Most left
                if (consumePointerInRect(0, 145, 22, 42)) {
                    keyPressed(-303);
                    keyReleased(-303);

                    // Most right
                } else if (consumePointerInRect(218, 145, 22, 42)) {
                    keyPressed(-404);
                    keyReleased(-404);
                }

                break;
            case 48:

                // Only a press is sent for these zones; no release follows in this method.
                if (isTouchInRect(0, 125, 60, 90)) {
                    keyPressed(-303);

                }

                if (isTouchInRect(180, 125, 60, 90)) {
                    keyPressed(-404);
                }

                if (consumePointerInRect(0, 228, 60, 60)) {
                    keyPressed(-505);
                }

                if (isTouchInRect(180, 228, 60, 60)) {
                    keyPressed(-202);
                }

                if (consumePointerInRect(1, 54, 36, 39)) {
                    keyPressed(-61);
                    keyReleased(-61);
                }

                break;
            case 17:

                // The entries shown depend on the device configuration
                int[] c = deviceInfo.indexOf("ON") != -1 ? longIds
                        : Device.hasExtendedEntries() && Device.hasOptionalEntries() ? menuIdsExtended
                        : Device.hasOptionalEntries() ? longIds : keyCodes;
                for (int i = 0; i < c.length; ++i) {

                    // Row top is 77 + (i+1)*35 - 20 and the height is 30. For i = 0 that gives
                    // 92..122.
                    if ((dragX > 39) && (dragX < 204) && (dragY > (77 + (i + 1) * 35) - 20)
                            && (dragY < ((77 + (i + 1) * 35) - 20) + 30)) {
                        menuState[0] = i;
                        itemChanged[0] = true;
                        break;
                    } else if (isPointerOver(39, (77 + (i + 1) * 35) - 20,
                            165, 30)) {
                        menuState[0] = i;
                        itemChanged[0] = true;
                        break;

                    } else if (consumePointerInRect(39,
                            (77 + (i + 1) * 35) - 20, 165, 30)) {
                        keyPressed(-505);
                        keyReleased(-505);

                        // Entry 3 clears initialized and saves before the selection is recorded.
                        if (i == 3) {
                            initialized = false;
                            try {
                                saveGameData();
                            } catch (Exception e) {
                            }
                        }
                        menuState[0] = i;
                        itemChanged[0] = true;
                        break; // Only once
                    }

                }

                break;
            default:
                break;
        }
        clearPointerState();
    }

    /**
     * Fills the first 5 rows of pedestrianTable, so the table needs at least 5 rows of at least 2
     * ints each.
     */
    private static void initRandomTable() {
        for (int i = 0; i < 5; ++i) {
            pedestrianTable[i][0] = (DataReader.randomInt(0, 2048));
            pedestrianTable[i][1] = (DataReader.randomInt(0, 50));
        }
    }

    /**
     * Overwrites the image in place with gray levels. A factor of 4096 keeps brightness, 2048
     * halves it, and above 4096 a channel can pass 255 and spill into the next one.
     */
    private static void grayscaleImage(Image image, int factor) {
        Graphics graphics = image.getGraphics();
        // This is how many whole rows fit in pixelBuffer. For example, a 1200-int buffer with a
        // width of 240 gives bands of 5 rows.
        int rowsPerChunk = pixelBuffer.length / image.getWidth();
        int width = image.getWidth();
        int height = image.getHeight();
        int end = 0;
        int y = 0;

        // The image is processed in bands of rows that fit into pixelBuffer
        while (y < height) {
            if ((end += rowsPerChunk) > height)
                end = height;
            shiftPixels(image, pixelBuffer, 0, width, 0, y, width, end - y);
            for (int p = 0; p < (end - y) * width; ++p) {
                // Average of the three channels, scaled by factor in 12-bit fixed point
                int gray = ((pixelBuffer[p] & 255) + (pixelBuffer[p] >> 8 & 255) + (pixelBuffer[p] >> 16 & 255)) / 3;
                gray = (gray * factor) >> 12;
                // The alpha byte is left at zero. drawRGB is called with processAlpha false, so
                // the pixels are drawn opaque anyway.
                pixelBuffer[p] = gray + (gray << 8) + (gray << 16);
            }

            graphics.drawRGB(pixelBuffer, 0, width, 0, y, width, end - y, false);
            y = end;
        }
    }


    /**
     * Multiplies by 3.6 when bonusUnlocked is set and by 2.237 otherwise, then drops 12 fraction
     * bits. For example, 4096 gives 3 with the bonus and 2 without. The product overflows int
     * above roughly 960000 for 2237 and roughly 59 million for 36. Negative inputs round toward
     * minus infinity in the final shift.
     */
    private static int scaleFixed(int value) {
        if (value == 0) {
            return 0;
        } else {
            int scaled = (bonusUnlocked ? (value * 36) / 10 : (value * 2237) / 1000);
            return (scaled >> 12);
        }
    }

}
