import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    static final int[] keyCodes = {163, 164, 165, 185, 168};
    static final int[] fadeSteps;
    static final int[] indexList;
    static final int[][] levelInfo;
    static final int[][] stageData;
    static final int[][] bonusTable2;
    static boolean soundOn;
    static Graphics graphics;
    static long lastFrameTime;
    static byte[] keyStates;
    static byte[] bufferA;
    static byte[] bufferB;
    static boolean running;
    static byte hintState;
    static boolean needsRedraw;
    static Graphics backBuffer;
    static Image screenImage;
    static int languageIndex;
    static Image backgroundImage;
    static Sprite activeWidget;
    static Sprite[] sprites;
    static int[] menuState;
    static byte[] settings;
    static int gameMode;
    static boolean paused;
    static int[] scores;
    static String infoText;
    static String statusText;
    static int lives;
    static int coins;
    static int level;
    static boolean bonusMode;
    static int bonusIndex;
    static int[] bonusScores;
    static int[] bestTimes2;
    static byte[] cachedTiles;
    static int[][] cellValues;
    static byte[][] compressedTexts;
    static byte[][][] levelData;
    static byte[] bitmapBytes;
    static int[] menuOrder;
    static int[] colorTable;
    static byte[][] slotData;
    static byte[] currentSlot;
    static int[][] frameMasks;
    static byte[] activeFlags;
    static byte[][][] animData;
    static int[][][] animParams;
    static int[] slotTimers;
    static Image buttonImage;
    static Sprite[] sprites2;
    static byte[][] frameOffsets;
    static Image[][] frames;
    static int[][] spriteCoords;
    static Image bufferImage;
    static Graphics bufferGraphics;
    static int[] bonusQueueTypes;
    static int[] bonusQueueTimers;
    static boolean[] bonusQueueFlags;
    static Sprite[] fonts;
    static Sprite backgroundSprite;
    static boolean brakeFlag;
    static short[][] shortTable;
    static int stepIndex;
    static int loopIndex;
    static int[] headerParams;
    static int[] loadBuffer;
    static Image[] frameImages;
    static Image backgroundImage2;
    static Image fgImage;
    static Image[][] frameImageSets;
    static byte layerCount;
    static short[] stripeOffsets;
    static int[] curveRates;
    static int[] objectYs;
    static byte[] objectFlags;
    static byte[] animFrameCounts;
    static short[][][] animFrames2;
    static short[][] animFrameDurations;
    static int[] cellBuffer;
    static int[][] cellGrid;
    static byte[] cellBytes;
    static short[][] hitBoxes;
    static short[][] hitBoxesAlt;
    static int[] boxX;
    static int[] boxY;
    static byte[] byteBuffer;
    static short[] effectValues;
    static short[] objectStates;
    static byte[] byteSpans;
    static int[] frameTimers;
    static int[] frameDelays;
    static int[] frameXs;
    static int[] frameYs;
    static int[] frameWidths;
    static int[] frameHeights;
    static int[] frameFlags;
    static int[] frameIds;
    static int[] frameOrders;
    static int[] clipLeft;
    static int[] clipHeights;
    static short[] frameSizes;
    static Vehicle[][] frameCells;
    static short[] farCount;
    static Vehicle[][] farObjs;
    static int[] quadTopX;
    static int[] quadTopY;
    static int[] quadHeight;
    static int[] paletteColors;
    static short[] paletteA;
    static short[] paletteB;
    static int[] cameraTableX;
    static int[] cameraTableY;
    static int[] cameraTableZ;
    static int panelIndex;
    static Vehicle player;
    static Vehicle aiCar;
    static Vehicle panelTop;
    static Vehicle hazard;
    static Vehicle ghostCar;
    static Vehicle fuelGauge;
    static Vehicle[] panelList;
    static boolean cleared;
    static boolean[] dirtyFlags;
    static int shakeAmplitude;
    static int shakeTicks;
    static int shakeX;
    static int shakeY;
    static int shakeSign;
    static int shakeDuration;
    static int scrollOffset2;
    static int shiftY;
    static int[] edgeData;
    static int[][] bonusTable;

    /**
     * Releases the level's sprites, sounds and tables, except the sprite for the current
     * selection, which stays loaded.
     */
    private static void unloadLevel() throws Exception {
        Game.screenImage = null;
        Game.backBuffer = null;
        // A negative selection setting falls back to set 1, as in the load steps, so the same
        // sprite is spared.
        final byte selection = (byte) ((Game.settings[4] < 0) ? 1 : Game.settings[4]);
        final int keptSprite = GameConstants.spriteSets[selection][1];
        for (int index = 0; index < 51; ++index) {
            if (index != keptSprite) {
                clearSprite(index);
            }
        }
        DataReader.stopSound(0);
        DataReader.resetChannel(0);
        DataReader.unloadSound(0);
        DataReader.unloadSound(1);
        DataReader.unloadSound(7);
        Game.bitmapBytes = null;
        Game.bonusScores = null;
        Game.bestTimes2 = null;
        Game.cachedTiles = null;
        Game.cellValues = (int[][]) null;
        Game.compressedTexts = (byte[][]) null;
        Game.levelData = (byte[][][]) null;
        Game.colorTable = null;
        Game.frameMasks = (int[][]) null;
        Game.currentSlot = null;
        Game.activeFlags = null;
        Game.animData = (byte[][][]) null;
        Game.animParams = (int[][][]) null;
        Game.slotTimers = null;
        clearSprites();
        DataReader.freeMemory();
        if (Game.sprites != null) {
            for (int index = 0; index < Game.sprites.length; ++index) {
                // Each sprite's data is freed before the array slot is cleared.
                Game.sprites[index].freeData();
                Game.sprites[index] = null;
            }
            Game.sprites = null;
        }
        Game.statusText = null;
        Game.activeWidget = null;
    }

    /**
     * Runs one loading step per call and returns true only when step 28 is reached. Every
     * non-returning step falls through to the increment at the end. A step that decrements
     * stepIndex first is therefore repeated on the next call, and step numbers with no case simply
     * advance.
     */
    private static boolean runLoadStep2() throws Exception {
        switch (Game.stepIndex) {
            case 1 -> {
                saveGameData();
                Game.dirtyFlags = new boolean[51];
                DataReader.openPack(new StringBuffer().append("/3").append(Common.languageCodes[Game.languageIndex]).toString());
                System.out.println(new StringBuffer().append("22222222222 s_selectedLanguage=").append(Game.languageIndex).toString());
                DataReader.loadTexts(1);
                Game.bonusTable = new int[10][3];
            }
            case 2 -> {
                DataReader.openPack("/6");
                DataReader.loadSound(2 + Game.settings[5]);
                DataReader.loadSound(5);
                DataReader.loadSound(6);
                DataReader.loadSound(7);
                DataReader.playSound(2 + Game.settings[5], 0);
                Game.frameTimers = new int[8];
                Game.frameDelays = new int[9];
                Game.frameXs = new int[9];
                Game.frameYs = new int[9];
                Game.frameWidths = new int[8];
                Game.frameHeights = new int[8];
                Game.frameFlags = new int[8];
                Game.frameIds = new int[9];
                Game.frameOrders = new int[8];
                Game.clipLeft = new int[9];
                Game.clipHeights = new int[9];
                Game.frameSizes = new short[8];
                Game.frameCells = new Vehicle[8][10];
                Game.farCount = new short[8];
                Game.farObjs = new Vehicle[8][10];
                Game.quadTopX = new int[9];
                Game.quadTopY = new int[9];
                Game.quadHeight = new int[9];
                Game.buttonImage = Image.createImage(120, 100);
            }
            case 3 -> {
                if (Game.bonusMode) {
                    loadLevel(Game.levelInfo[Game.bonusIndex][0], 0);
                } else {
                    loadLevel(Game.levelInfo[Game.settings[1]][0], Game.settings[2]);
                }
            }
            case 5 -> {
                DataReader.openPack("/4");
                Game.backgroundImage2 = DataReader.loadImage(Game.headerParams[0]);
                Game.fgImage = DataReader.loadImage(Game.headerParams[1]);
                Game.loadBuffer = new int[1024];
                Game.frameImages = new Image[2];
                Game.frameImageSets = new Image[2][87];
                Game.loopIndex = 0;
            }
            case 6 -> {
                Game.frameImages[Game.loopIndex] = DataReader.loadImage(Game.headerParams[2 + Game.loopIndex]);
                ++Game.loopIndex;
                if (Game.loopIndex < 2) {
                    // Cancels the trailing increment so this step runs again for the second of the
                    // two images. loopIndex is reset once both are loaded.
                    --Game.stepIndex;
                } else {
                    Game.loopIndex = 0;
                }
            }
            case 7 -> {
                System.out.println("IN LOADING 444444444444444444444444");
                // Runs for loopIndex 0 and 1 on consecutive calls. It needs headerParams and
                // loadBuffer, which step 8 drops.
                renderFrame(Game.loopIndex++);
                if (Game.loopIndex < 2) {
                    --Game.stepIndex;
                }
            }
            case 8 -> {
                Game.stripeOffsets = new short[87];
                for (int index = 0; index < 87; ++index) {
                    if (Game.frameImageSets[0][index] != null) {
                        // Each frame's width is split evenly across the layers, for example 240 /
                        // 3 gives 80. Missing frames keep 0, and a layerCount of 0 would throw
                        // ArithmeticException.
                        Game.stripeOffsets[index] = (short) (Game.frameImageSets[0][index].getWidth() / (int) Game.layerCount);
                    }
                }
                // Steps 5 to 7 are the last users of the header parameters and load buffer, so
                // both are released here.
                Game.headerParams = null;
                Game.loadBuffer = null;
            }
            case 9 -> {
                DataReader.closePack();
            }
            case 10 -> {
                refreshSprites(false);
            }
            case 11 -> {
                markFlag(6);
                markFlag(8);
                markFlag(7);
            }
            case 12 -> {
                markFlag(26);
                markFlag(47);
                markFlag(28);
                markFlag(27);
            }
            case 13 -> {
                Game.player = new Vehicle(0);
                // The returned index is the sprite used for the player's body. Steps 17 to 20
                // depend on it.
                Game.panelIndex = loadVehicle(Game.stageData[Game.settings[0]][0], Game.player);
                markFlag(Game.panelIndex);
                if (!Game.player.noDetailSprite) {
                    markFlag(9);
                }
                Game.panelList = new Vehicle[2];
                for (int index = 0; index < 2; ++index) {
                    Game.panelList[index] = new Vehicle(4);
                }
                // Game modes 2 and 3 run without the AI car, ghost car, panel top and fuel gauge.
                // The same mode test guards their sprite work in steps 15, 18, 22 and 24.
                if (Game.gameMode != 2 && Game.gameMode != 3) {
                    markFlag(5);
                    Game.aiCar = new Vehicle(2);
                    Game.aiCar.params = new short[12];
                    Game.aiCar.params[6] = 120;
                    Game.aiCar.params[9] = 200;
                }
                if (Game.gameMode != 2 && Game.gameMode != 3) {
                    int index = 0;
                    Game.ghostCar = new Vehicle(1);
                    Game.ghostCar.copyFrom(Game.player);
                    final short[] ghostParams = Game.ghostCar.params;
                    int paramIndex = 9;
                    // The ghost copies the player's parameters but keeps only half of entry 9, for
                    // example 240 becomes 120.
                    ghostParams[paramIndex] /= 2;
                }
                if (Game.gameMode != 2 && Game.gameMode != 3) {
                    Game.panelTop = new Vehicle(3);
                    loadVehicle(10, Game.panelTop);
                    Game.panelTop.params[9] /= 2;
                    markFlag(11);
                }
                Game.hazard = new Vehicle(5);
                markFlag(4);
                if (Game.gameMode != 2 && Game.gameMode != 3) {
                    Game.fuelGauge = new Vehicle(6);
                    Game.fuelGauge.params = new short[12];
                    Game.fuelGauge.params[6] = 200;
                    Game.fuelGauge.params[9] = 200;
                    markFlag(23);
                }
                if (Game.gameMode != 2 && Game.gameMode != 3) {
                    markFlag(23);
                }
                markFlag(3);
                Game.loopIndex = 0;
                // The pack stays open so step 14 can cache every sprite marked above from it.
                DataReader.openPack("/5");
            }
            case 14 -> {
                // Skips unmarked indices and caches one marked sprite per call, repeating the step
                // until all 51 indices have been checked. Then the pack is closed.
                while (Game.loopIndex < 51 && !Game.dirtyFlags[Game.loopIndex]) {
                    ++Game.loopIndex;
                }
                if (Game.loopIndex < 51) {
                    cacheSprite(Game.loopIndex, false);
                    ++Game.loopIndex;
                    --Game.stepIndex;
                } else {
                    Game.loopIndex = 0;
                    DataReader.closePack();
                }
            }
            case 15 -> {
                // any colour that is not fully transparent becomes a translucent shadow tone
                for (int index = 0; index < Game.sprites2[7].palettes[0].length; ++index) {
                    if ((Game.sprites2[7].palettes[0][index] & ~0xffffff) != 0) {
                        Game.sprites2[7].palettes[0][index] = 1711276032;
                    }
                }
                // Images are built before freeData in every pair here, because the source data is
                // gone afterwards.
                if (Game.gameMode != 2 && Game.gameMode != 3) {
                    Game.sprites2[11].buildImages(0, 0, -1, -1);
                    Game.sprites2[11].freeData();
                }
                Game.sprites2[6].buildImages(0, 0, -1, -1);
                Game.sprites2[6].freeData();
                Game.sprites2[8].buildImages(0, 0, -1, -1);
                Game.sprites2[8].freeData();
                Game.sprites2[7].buildImages(0, 0, -1, -1);
                Game.sprites2[7].freeData();
            }
            case 16 -> {
                Game.sprites2[4].buildImages(0, 0, -1, -1);
                Game.sprites2[4].freeData();
                Game.sprites2[26].buildImages(0, 0, -1, -1);
                Game.sprites2[26].freeData();
                Game.sprites2[47].buildImages(0, 0, -1, -1);
                Game.sprites2[47].freeData();
                Game.sprites2[28].buildImages(0, 0, -1, -1);
                Game.sprites2[28].freeData();
                Game.sprites2[27].buildImages(0, 0, -1, -1);
                Game.sprites2[27].freeData();
                // A negative selection setting is treated as set 1. unloadLevel and
                // releaseResources use the same rule to spare this sprite.
                final byte selection = (byte) ((Game.settings[4] < 0) ? 1 : Game.settings[4]);
                final int selectedSprite = GameConstants.spriteSets[selection][1];
                Game.sprites2[selectedSprite].buildImages(0, 0, -1, -1);
                Game.sprites2[selectedSprite].freeData();
            }
            case 17 -> {
                // The font slot shares the sprite object with sprites2[3] rather than holding a
                // separate copy.
                Game.fonts[2] = Game.sprites2[3];
                Game.fonts[2].fontMetrics = Game.shortTable[2];
                Game.fonts[2].buildImages(0, 0, -1, -1);
                Game.backgroundSprite = Game.sprites2[26];
                // The Vehicle sprite references are set only after steps 15 and 16 built the
                // images they draw from. releaseResources clears them again.
                Vehicle.bodySprite = Game.sprites2[Game.panelIndex];
                Vehicle.panelTopSprite = Game.sprites2[11];
                Vehicle.effectSprite = Game.sprites2[6];
                Vehicle.overlaySprite = Game.sprites2[8];
                Vehicle.shadowSprite = Game.sprites2[7];
                Vehicle.hazardSprite = Game.sprites2[4];
            }
            case 18 -> {
                if (Game.gameMode != 2 && Game.gameMode != 3) {
                    int color;
                    // The random colour is pushed one step on when it matches the player's slot
                    // colour, wrapping at the palette count. With 4 palettes, a draw of 3 that
                    // matches becomes 0.
                    if ((color = DataReader.random(0, Game.player.paletteCount)) == Game.slotData[Game.settings[0]][0]) {
                        color = (color + 1) % Game.player.paletteCount;
                    }
                    Game.sprites2[Game.panelIndex].applyTheme(color);
                    final Sprite bodySprite = Game.sprites2[Game.panelIndex];
                    final boolean noDetail = Game.player.noDetailSprite;
                    final int firstRecord = bodySprite.getRecordKind(2, 0);
                    // Frame sets 0 and 1 are built in this different colour. Step 20 later
                    // restores the slot's own colour on the same sprite.
                    buildSpriteFrames(0, Game.panelIndex, firstRecord, -1, -1, 4);
                    final Sprite bodySprite2 = Game.sprites2[Game.panelIndex];
                    final boolean noDetail2 = Game.player.noDetailSprite;
                    final int secondRecord = bodySprite2.getRecordKind(1, 0);
                    int frameSet;
                    int spriteIndex;
                    int recordKind;
                    int detailIndex;
                    int detailRecord;
                    if (Game.player.noDetailSprite) {
                        frameSet = 1;
                        spriteIndex = Game.panelIndex;
                        recordKind = secondRecord;
                        detailIndex = -1;
                        detailRecord = -1;
                    } else {
                        Game.sprites2[9].applyTheme(0);
                        frameSet = 1;
                        spriteIndex = Game.panelIndex;
                        recordKind = secondRecord;
                        detailIndex = 9;
                        detailRecord = Game.sprites2[9].getRecordKind(Game.player.params[10], 0);
                    }
                    buildSpriteFrames(frameSet, spriteIndex, recordKind, detailIndex, detailRecord, 1);
                }
                if (Game.player.noDetailSprite) {
                    // Together with the trailing increment, this skips step 19, which only builds
                    // the detail sprite.
                    ++Game.stepIndex;
                } else {
                    Game.loopIndex = 0;
                }
            }
            case 19 -> {
                final Sprite detailSprite = Game.sprites2[9];
                final byte palette = Game.slotData[Game.settings[0]][1];
                // The first pass uses the part set from params[10] and the second the set from
                // params[11].
                final int slot = Game.loopIndex == 0 ? Game.player.params[10] : Game.player.params[11];
                for (int slotIndex = 0; slotIndex < detailSprite.getSlotKind(slot); ++slotIndex) {
                    final int record = detailSprite.getRecordKind(slot, slotIndex);
                    for (int partIndex = 0; partIndex < detailSprite.getPartCount(record); ++partIndex) {
                        final int part = detailSprite.getPartSrcX(record, partIndex);
                        detailSprite.buildImages(palette, part, part, -1);
                    }
                }
                ++Game.loopIndex;
                if (Game.loopIndex < 2) {
                    --Game.stepIndex;
                } else {
                    // The source data is freed only after both passes, since each pass builds
                    // images from it.
                    detailSprite.freeData();
                    detailSprite.applyTheme(palette);
                    // Vehicle keeps its own reference to the detail sprite before index 9 is
                    // cleared.
                    Vehicle.detailSprite = detailSprite;
                    clearSprite(9);
                }
            }
            case 20 -> {
                final Sprite bodySprite = Game.sprites2[Game.panelIndex];
                final byte palette = Game.slotData[Game.settings[0]][0];
                bodySprite.applyTheme(palette);
                bodySprite.buildImages(palette, 0, -1, -1);
                bodySprite.freeData();
            }
            case 22 -> {
                if (Game.gameMode != 2 && Game.gameMode != 3) {
                    buildSpriteFrames(3, 5, 2, -1, -1, 3);
                    buildSpriteFrames(2, 5, 1, -1, -1, 3);
                    clearSprite(5);
                }
            }
            case 23 -> {
                buildSpriteFrames(5, 7, 1, -1, -1, 1);
                refreshSprites(true);
            }
            case 24 -> {
                if (Game.gameMode != 2 && Game.gameMode != 3) {
                    final Sprite gaugeSprite;
                    (gaugeSprite = Game.sprites2[23]).buildImages(0, 0, -1, -1);
                    gaugeSprite.freeData();
                    buildSpriteFrames(4, 23, 0, -1, -1, 3);
                    for (int frame = 0; frame < gaugeSprite.frameCount; ++frame) {
                        // Only frames 3 and 4 of the gauge stay cached in the current palette. All
                        // others are dropped after the frame sets are built.
                        if (frame < 3 || frame > 4) {
                            gaugeSprite.cachedImages[gaugeSprite.currentPalette][frame] = null;
                        }
                    }
                }
            }
            case 25 -> {
                applyStatsToCar(Game.player, Game.menuOrder);
            }
            case 26 -> {
                Game.bufferImage = Image.createImage(191, 26);
                Game.bufferGraphics = Game.bufferImage.getGraphics();
                Game.bonusQueueTypes = new int[1];
                Game.bonusQueueTimers = new int[1];
                Game.bonusQueueFlags = new boolean[1];
                resetLevel();
            }
            case 27 -> {
                // The marks are only needed between steps 13 and 14.
                Game.dirtyFlags = null;
            }
            case 28 -> {
                return true;
            }
        }
        ++Game.stepIndex;
        return false;
    }

    /**
     * Undoes the allocations of runLoadStep2. It also keeps the sprite for the current selection.
     */
    private static void releaseResources() throws Exception {
        Game.headerParams = null;
        Game.buttonImage = null;
        DataReader.stopSound(0);
        DataReader.resetChannel(0);
        // The same sound index loaded in step 2 must be unloaded here, so settings[5] must not
        // change while the level is loaded.
        DataReader.unloadSound(2 + Game.settings[5]);
        DataReader.unloadSound(5);
        DataReader.unloadSound(6);
        DataReader.unloadSound(7);
        Game.frameTimers = null;
        Game.frameDelays = null;
        Game.frameXs = null;
        Game.frameYs = null;
        Game.frameWidths = null;
        Game.frameHeights = null;
        Game.frameFlags = null;
        Game.frameIds = null;
        Game.frameOrders = null;
        Game.clipLeft = null;
        Game.clipHeights = null;
        Game.frameSizes = null;
        Game.farCount = null;
        Game.edgeData = null;
        if (Game.frameCells != null) {
            // Inner arrays are cleared before the outer reference is dropped.
            for (int index = 0; index < Game.frameCells.length; ++index) {
                Game.frameCells[index] = null;
            }
            Game.frameCells = (Vehicle[][]) null;
        }
        if (Game.farObjs != null) {
            for (int index = 0; index < Game.farObjs.length; ++index) {
                Game.farObjs[index] = null;
            }
            Game.farObjs = (Vehicle[][]) null;
        }
        Game.quadTopX = null;
        Game.quadTopY = null;
        Game.quadHeight = null;
        Game.backgroundImage2 = null;
        Game.fgImage = null;
        Game.curveRates = null;
        Game.objectYs = null;
        Game.objectFlags = null;
        Game.paletteColors = null;
        Game.paletteA = null;
        Game.paletteB = null;
        Game.boxX = null;
        Game.boxY = null;
        Game.stripeOffsets = null;
        if (Game.hitBoxes != null) {
            for (int index = 0; index < Game.hitBoxes.length; ++index) {
                Game.hitBoxes[index] = null;
            }
            Game.hitBoxes = (short[][]) null;
        }
        if (Game.hitBoxesAlt != null) {
            for (int index = 0; index < Game.hitBoxesAlt.length; ++index) {
                Game.hitBoxesAlt[index] = null;
            }
            Game.hitBoxesAlt = (short[][]) null;
        }
        Game.byteBuffer = null;
        Game.effectValues = null;
        Game.objectStates = null;
        Game.byteSpans = null;
        if (Game.frameImageSets != null) {
            for (int set = 0; set < Game.frameImageSets.length; ++set) {
                if (Game.frameImageSets[set] != null) {
                    for (int frame = 0; frame < Game.frameImageSets[set].length; ++frame) {
                        Game.frameImageSets[set][frame] = null;
                    }
                }
                Game.frameImageSets[set] = null;
            }
            Game.frameImageSets = (Image[][]) null;
        }
        Game.animFrameCounts = null;
        Game.animFrameDurations = (short[][]) null;
        if (Game.animFrames2 != null) {
            for (int anim = 0; anim < Game.animFrames2.length; ++anim) {
                if (Game.animFrames2[anim] != null) {
                    for (int frame = 0; frame < Game.animFrames2[anim].length; ++frame) {
                        Game.animFrames2[anim][frame] = null;
                    }
                    Game.animFrames2[anim] = (short[][]) null;
                }
            }
            Game.animFrames2 = (short[][][]) null;
        }
        Game.cameraTableX = null;
        Game.cameraTableY = null;
        Game.cameraTableZ = null;
        Vehicle.bodySprite = null;
        Vehicle.detailSprite = null;
        Vehicle.panelTopSprite = null;
        Vehicle.effectSprite = null;
        Vehicle.overlaySprite = null;
        Vehicle.shadowSprite = null;
        Vehicle.hazardSprite = null;
        Game.backgroundSprite = null;
        if (Game.player != null) {
            Game.player.release();
            Game.player = null;
        }
        if (Game.fuelGauge != null) {
            Game.fuelGauge.release();
            Game.fuelGauge = null;
        }
        if (Game.hazard != null) {
            Game.hazard.release();
            Game.hazard = null;
        }
        if (Game.panelTop != null) {
            Game.panelTop.release();
            Game.panelTop = null;
        }
        if (Game.aiCar != null) {
            Game.aiCar.release();
            Game.aiCar = null;
        }
        if (Game.ghostCar != null) {
            Game.ghostCar.release();
            Game.ghostCar = null;
        }
        if (Game.panelList != null) {
            for (int index = 0; index < Game.panelList.length; ++index) {
                if (Game.panelList[index] != null) {
                    Game.panelList[index].release();
                    Game.panelList[index] = null;
                }
            }
            Game.panelList = null;
        }
        if (Vehicle.sharedTable != null) {
            for (int index = 0; index < Vehicle.sharedTable.length; ++index) {
                Vehicle.sharedTable[index] = null;
            }
            Vehicle.sharedTable = (int[][]) null;
        }
        Game.bonusQueueTypes = null;
        Game.bonusQueueTimers = null;
        Game.bonusQueueFlags = null;
        if (Game.frameOffsets != null) {
            for (int index = 0; index < Game.frameOffsets.length; ++index) {
                Game.frameOffsets[index] = null;
            }
            Game.frameOffsets = (byte[][]) null;
        }
        if (Game.frames != null) {
            for (int index = 0; index < Game.frames.length; ++index) {
                Game.frames[index] = null;
            }
            Game.frames = (Image[][]) null;
        }
        if (Game.spriteCoords != null) {
            for (int index = 0; index < Game.spriteCoords.length; ++index) {
                Game.spriteCoords[index] = null;
            }
            Game.spriteCoords = (int[][]) null;
        }
        Game.bufferImage = null;
        Game.bufferGraphics = null;
        Vehicle.frameCache = null;
        Vehicle.imageCache = null;
        DataReader.freeMemory();
        final byte selection = (byte) ((Game.settings[4] < 0) ? 1 : Game.settings[4]);
        final int keptSprite = GameConstants.spriteSets[selection][1];
        for (int index = 0; index < 51; ++index) {
            if (index != keptSprite) {
                clearSprite(index);
            }
        }
        Game.cellBuffer = null;
        Game.cellBytes = null;
        Game.cellGrid = (int[][]) null;
        Vehicle.byteTables = (byte[][]) null;
        clearSprites();
    }

    /**
     * Title loading in the same one-step-per-call scheme. Numbers without a case only advance, and
     * true is returned at step 17.
     */
    private static boolean runTitleStep() throws Exception {
        switch (Game.stepIndex) {
            case 1 -> {
                DataReader.openPack(new StringBuffer().append("/3").append(Common.languageCodes[Game.languageIndex]).toString());
                System.out.println(new StringBuffer().append("3333333 s_selectedLanguage=").append(Game.languageIndex).toString());
                DataReader.loadTexts(0);
                System.out.println(new StringBuffer().append("----333 s_selectedLanguage=").append(Game.languageIndex).toString());
                DataReader.closePack();
            }
            case 3 -> {
                saveGameData();
                // The 240 x 320 screen buffer is created once and reused on later passes through
                // the title.
                if (Game.screenImage == null) {
                    Game.screenImage = Image.createImage(240, 320);
                    Game.backBuffer = Game.screenImage.getGraphics();
                }
            }
            case 5 -> {
                DataReader.openPack("/4");
            }
            case 9 -> {
                DataReader.openPack("/5");
            }
            case 10 -> {
                Game.fonts[0] = null;
                loadSpriteSheet(0, 0);
                // Builds palettes 0, 4 and 1 of the first font before its source data is freed.
                Game.fonts[0].buildImages(0, 0, -1, -1);
                Game.fonts[0].buildImages(4, 0, -1, -1);
                Game.fonts[0].buildImages(1, 0, -1, -1);
                Game.fonts[0].freeData();
            }
            case 12 -> {
                Game.fonts[1] = null;
                loadSpriteSheet(2, 1);
            }
            case 13 -> {
                Game.loopIndex = 0;
                // Resets the counter that later steps may use.
                Game.sprites2[9] = loadSprite(9, false, 8, 21);
            }
            case 14 -> {
                cacheSprite(33, true);
            }
            case 15 -> {
                cacheSprite(47, true);
            }
            case 16 -> {
                DataReader.closePack();
            }
            case 17 -> {
                return true;
            }
        }
        ++Game.stepIndex;
        return false;
    }

    static void startShake(final int amplitude, final int offsetX, final int offsetY, final int duration) {
        // A new shake replaces the running one only when none is active or its duration is at
        // least the current one's. A weaker request never cuts a stronger shake short.
        if (Game.shakeTicks <= 0 || Game.shakeDuration <= duration) {
            Game.shakeAmplitude = amplitude;
            Game.shakeX = offsetX;
            Game.shakeY = offsetY;
            Game.shakeDuration = duration;
            Game.shakeSign = 1;
            // The amplitude doubles as the shake length in the same units as the elapsed time
            // subtracted per update.
            Game.shakeTicks = Game.shakeAmplitude;
        }
    }

    private static void resetShake() {
        // Ticks are zeroed before the view is recentred, so updateShake cannot re-apply an offset
        // afterwards.
        Game.shakeTicks = 0;
        translateView(0, 0);
    }

    private static void updateShake(final int elapsed) throws Exception {
        // While braking or after clearing, the shake is frozen. Any offset already applied stays
        // until the shake resumes or is reset.
        if (Game.brakeFlag) {
            return;
        }
        if (Game.cleared) {
            return;
        }
        if (Game.shakeTicks > 0) {
            // 12-bit fixed point factor that fades out as the remaining ticks run down
            final int scaled = Game.shakeTicks * Game.shakeDuration << 12;
            // Ticks start equal to the amplitude, so the factor begins at the duration in 12-bit
            // fixed point and shrinks linearly to zero. With amplitude 100 and duration 4, ticks
            // 100 give 16384 (4.0) and ticks 50 give 8192 (2.0). An amplitude of 0 sets ticks to
            // 0, so this division is never reached with a zero divisor.
            final int factor = scaled / Game.shakeAmplitude;
            final int dx = Game.shakeX * factor >> 12;
            final int dy = Game.shakeY * factor >> 12;
            // The sign flips every update, so with offsetX 3 and factor 4.0 the view alternates
            // between +12 and -12 pixels while the factor decays.
            translateView(dx * Game.shakeSign, dy * Game.shakeSign);
            Game.shakeSign = -Game.shakeSign;
            Game.shakeTicks -= elapsed;
            if (Game.shakeTicks <= 0) {
                // Returns the view to the origin once the shake ends, so no residual offset stays
                // on screen.
                translateView(0, 0);
            }
        }
    }

    private static void translateView(final int x, final int y) {
        // Graphics.translate adds to the current origin, so the previous offset is subtracted
        // first to make x and y absolute. Moving from (3, 0) to (-3, 0) translates by (-6, 0).
        Game.graphics.translate(x - Game.scrollOffset2, y - Game.shiftY);
        Game.scrollOffset2 = x;
        Game.shiftY = y;
    }

    private static void resetClip() {
        // Limits drawing to the 240 x 235 band starting at y 54.
        setClipRect(0, 54, 240, 235);
    }

    private static void setClipRect(final int x, final int y, final int width, final int height) {
        // The shake offset is subtracted so the clip stays fixed on screen while the drawn content
        // moves.
        Game.graphics.setClip(x - Game.scrollOffset2, y - Game.shiftY, width, height);
    }

    private static void intersectClip(final int x, final int y, final int width, final int height) {
        // Narrows the existing clip. Like setClipRect, it takes screen coordinates and cancels the
        // current shake offset.
        Game.graphics.clipRect(x - Game.scrollOffset2, y - Game.shiftY, width, height);
    }
}
