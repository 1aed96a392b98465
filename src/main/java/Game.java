import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Game extends Canvas implements Runnable {
    static final int[] keyCodes = {163, 164, 165, 185, 168};
    static final int[] mainMenuIds = {163, 164, 169, 170, 165, 185, 166, 167, 168};
    static final int[] pauseMenuIds = {163, 164, 165, 169, 185, 168};
    static final int[] extraMenuIds = {15, 25, 349, 166, 167, 30};

    static final int[] optionMenuIds = {169, 168};
    static final int[] raceMenuIds = {4, 8, 13, 7, 5, 9, 10};
    static final int[] helpPageIds = {279, 280, 281, 282, 285, 286, 288, 289, 290, 292, 293, 296, 297, 295, 294};
    static int[][] menuLayouts;
    /**
     * Rising thresholds from 0 to 1,000000, in steps of 20,000 up to 300,000 and 50,000 after
     * that.
     */
    static final int[] indexList = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 950000, 1000000};
    static final int[][] trackInfo;
    static final int[][] modeInfo;
    static final int modeCount;
    static final int[][] carInfo;
    static final int carCount;
    static final int[] costs = {3, 2, 7, 9};

    static final byte[] digitBuffer = new byte[30];

    static boolean dialogOpen;
    static int interruptState;
    static boolean portraitWarning = false;
    public static Image screenImage;
    static Graphics graphics;
    static long frameStartTime;
    static byte[] keyBuffer;
    static byte[] keyStates;
    static byte[] keyActions;
    static boolean paused;
    static long currentTime;
    static boolean started;
    static int frameCount;
    static int frameDelta;
    private static long lastFrameTime;
    static long elapsedTime;
    static int state;
    static int previousScreen;
    static int returnScreen;
    static int subState;
    static byte stateStep;
    static boolean repaintAll;
    static boolean resumed;
    static boolean justResumed;
    static boolean screenEntered;
    static boolean screenChanged;
    static int frameTicks;
    static Graphics backBuffer;
    static Image backImage;
    static Graphics backGraphics;
    static int languageIndex;
    static int screenMode;
    static Image backgroundImage;
    static Sprite activeSprite;
    static Sprite activeWidget;
    static Sprite[] iconSprites;
    static byte[] bannerData;
    static boolean initialized;
    static int debugX;
    static int debugY;
    static int[] menuSelection;
    static boolean dirty;
    static boolean allowAdvance;
    static boolean[] itemChanged;
    static int[] selectionHistory;
    static int activeSlot;
    static int loadStage;
    static byte[] settings;
    static int gameMode;
    static int[] cursorPositions;
    static boolean raceWon;
    static boolean raceOver;
    static int[] scores;
    static String infoText;
    static String statusText;
    static int infoTextPos;
    static int infoTextId;
    static int infoScroll;
    static int statusTimer;
    static boolean quickRace;
    static int quickRaceIndex;
    static int[] partGroupNameIds;
    static int[] partGroupIcons;
    static byte[] partCounts;
    static int[][] partNameIds;
    static byte[][] compressedTexts;
    static byte[][][] partStats;
    static byte[] statScales;
    static int[] installedStats;
    static int[] previewStats;
    static byte[][] carParts;
    static byte[] currentSlot;
    static int[][] carUnlockMasks;
    static int[][] carColors;
    static byte[] carSpriteIds;
    static short[][] carBaseStats;
    static byte[] activeFlags;
    static int[] itemWidths;
    static byte itemCount;
    static byte[][][] animData;
    static int[][][] animParams;
    static int[] carIds;
    static boolean metricUnits;
    static boolean musicEnabled;
    static int[] statCounts;
    static byte[][] bestRanks;
    static int[][] bestScores;
    static int money;
    static int moneySpent;
    static int rankTier;
    static boolean levelUpRedraw;
    static boolean leveledUp;
    static long levelBannerTimer;
    static int lap;
    static int position;
    static int checkpoint;
    static int speed;
    static int topSpeed;
    static long resultTimer;
    static int hudDirtyFlags;
    static int barValueA;
    static int barValueB;
    static int barValueC;
    static int cachedBarB;
    static int cachedBarC;
    static int needleAngle;
    static int shownPlace;
    static int drawnNeedleAngle;
    static int popupTimer;
    static boolean cameraLocked;
    static int jumpPrizeIndex;
    static Image buttonImage;
    static boolean snapshotReady;
    static Sprite[] sprites;
    static int[] pixelBuffer;
    static byte[][] frameOffsets;
    static Image[][] frames;
    static int[][] spriteCoords;
    static int fadeCounter;
    static int hoverIndex;
    static Image bufferImage;
    static Graphics bufferGraphics;
    static int fadeStep;
    static int popupIndex;
    static int[] popupIds;
    static int[] bonusQueueTimers;
    static boolean[] popupChained;
    static int bonusAccum;
    static int bonusTimer;
    static int bonusCount;
    static int countdown;
    static Sprite[] fonts;
    static Sprite backgroundSprite;
    static int takedownCount;
    static int slowMotionTimer;
    static boolean slowMotion;
    static short[] charMap;
    static short[][] fontMetrics;
    static byte[] trackTextData;
    static byte[] messageData;
    static Sprite currentWidget;
    static int stepIndex;
    static int loopIndex;
    static int focal;
    static int cameraHeight;
    static int gravityTicks;
    static int cameraYaw;
    static int cameraPitch;
    static int cameraSegment;
    static int cameraOffset;
    static int cameraLateral;
    static int cameraNudge;
    static int cameraLift;
    static int skyScrollX;
    static int skyScrollY;
    static int boostTicks;
    static int horizonY;
    static int[] roadParams;
    static int[] textureBuffer;
    static Image[] textureImages;
    static Image farLayerImage;
    static Image fgImage;
    static int farLayerX;
    static int roadTop;
    static int farLayerY;
    static int nearLayerX;
    static int roadBottom;
    static int nearLayerY;
    static int roadLayout;
    static int roadStyle;
    static int bobOffset;
    static int colorPrimary;
    static int bottomColor;
    static int roadColorA;
    static int roadColorB;
    static int lineColor;
    static int trackLength;
    static Image[][] roadImages;
    static int stripeColor;
    static int stripeColor2;
    static int roadHalfWidth;
    static int roadDepth;
    static int speedLineColorA;
    static int speedLineColorB;
    static int colorBackground;
    static byte laneCount;
    static short[] laneImageWidths;
    static int laneWidth;
    static int laneOffset;
    static int activeLaneCount;
    static int laneMask;
    static int segmentCount;
    static int[] segmentCurves;
    static int[] segmentSlopes;
    static byte[] segmentLengths;
    static boolean pendingBonus;
    static byte[] scriptLengths;
    static short[][][] scriptCommands;
    static short[][] scriptPoints;
    static int zoneCount;
    static int[] zoneStarts;
    static int[][] zoneColors;
    static byte[] zoneTypes;
    static short[][] objectSprites;
    static short[][] objectShadows;
    static int[] objectX;
    static int[] objectY;
    static int propCount;
    static byte[] propTypes;
    static short[] propValues;
    static short[] trackFlags;
    static byte[] segmentFlags;
    static int[] sliceSegments;
    static int[] sliceX;
    static int[] sliceDepth;
    static int[] sliceY;
    static int[] sliceDirX;
    static int[] sliceDirDepth;
    static int[] sliceDirY;
    static int[] sliceScale;
    static int[] sliceClipBottom;
    static int[] clipLeft;
    static int[] sliceClipWidth;
    static short[] frameSizes;
    static Vehicle[][] frameCells;
    static short[] farCount;
    static Vehicle[][] farObjs;
    static int clipFloor;
    static int[] quadTopX;
    static int[] quadTopY;
    static int[] sliceWidth;
    static int[] lightColors;
    static short[] lightX;
    static short[] lightY;
    static int wallColorEven;
    static int wallColorOdd;
    static int[] cameraTableX;
    static int[] cameraTableY;
    static int[] cameraTableZ;
    static int bodySpriteId;
    static Vehicle player;
    static Vehicle trafficCar;
    static boolean hasRivals;
    static int endX;
    static Vehicle copCar;
    static int targetIndex;
    static Vehicle helicopter;
    static Vehicle rivalCar;
    static Vehicle escortCar;
    static Vehicle[] roadblockCars;
    static int racePlace;
    static int elapsedMs;
    static int bonusCount2;
    static int bonusPending;
    static String bannerText;
    static int bannerTimer;
    static long crashTime;
    static int introTimer;
    static int introPhase;
    static int introSlideProgress;
    static int startTimer;
    static boolean cleared;
    static int gameOverTimer;
    static int startOffset;
    static int lapCount;
    static boolean bonusEnabled;
    static int[][] trailPoints;
    static int trailIndex;
    static boolean trailVisible;
    static int animFrame;
    static boolean cheatMode;
    static boolean firstLaunch;
    public static BitmapFont titlePanel;
    public static BitmapFont menuPanel;
    public static BitmapFont infoPanel;
    public static BitmapFont dialogPanel;
    public static BitmapFont hudPanel;
    public static SpriteSheet overlay;
    public static String inputText;
    public static String confirmText;
    static int digitCount;
    static int digitOffset;
    static boolean digitsReady;
    static final int[] prizeValues;
    static int lastHeat;
    static int copSpawnTimer;
    static int rivalSpawnTimer;
    static final int[] charCodes;
    static boolean[] spriteRequested;
    static int shakeAmplitude;
    static int shakeTicks;
    static int shakeX;
    static int shakeY;
    static int shakeSign;
    static int shakeDuration;
    static int scrollX;
    static int scrollY;
    static int[] arrowOffsets;
    static int[][] neighborLists;
    public static boolean showHints;
    public static boolean showTutorial;
    static boolean tutorialDone;
    static boolean tutorialShown;
    static int[] entryValues;
    private static int unlockCount;
    public static boolean unlocked;
    static final int[][] touchCorners;
    static int touchCorner;
    public static int touchStartX;
    public static int touchStartY;
    public static int touchState;
    private static String[][] keyboardLetters;
    public static String levelName;
    static int[] edgeData;
    static int edgeCount;
    static int weatherLevel;
    static final int[] shadeColors;
    static int[] particleX;
    static int[] particleY;
    static byte[] particleDx;
    static byte[] particleDy;
    static byte[] particleShade;
    static int particleCount;
    static int particleRate;
    static int[] splashX;
    static int[] splashDepth;
    static short[] splashSlice;
    static short[] splashFrame;
    public static int savedSelection;
    static String[] languageCodes;
    public static long startTime;
    public static long pauseTime;
    public static int pauseCount;
    public static int pendingMusicId;
    public static boolean musicStarted;
    static final int[] experienceLevels;
    static final int[] rankThresholds;
    static final int[][] eventTargets;
    static final int[][] eventRewards;
    static final int[][] bonusRewards;
    static final int[][] extraRewards;
    static final int[][] eventExperience;
    static final int[] eventCarIds;
    static byte[][] eventResults;
    static byte[] carOwnership;
    static byte[] entryFlags;
    static byte[][] partOwnership;
    static int[][] unlockEvents;
    static int pendingAction;
    static int pendingArg;
    static int progress;
    static int raceExperience;
    static int progressBase;
    static int barWidth;
    static boolean gaugeBlink;
    static int introY;
    static int[][] bonusTable;
    public static int lastKeyCode;
    static int[][] activeColors;
    public static int pointerX;
    public static int pointerY;
    public static int pointerDownX;
    public static int pointerDownY;
    static boolean pointerPressed;
    static int listTop;
    private static int listItemHeight;
    private static int listHeight;
    public static int pointerItem;
    public static int pointerPage;
    static final int[][] earningRows = new int[][]{{318, -1, 0}, {319, 2, 1}, {320, 4, 3}, {321, 6, 5}, {322, 8, 7}, {323, 10, 9}, {324, 12, 11}, {325, 15, 14}, {326, -1, 13}};
    static int playerLevel;
    static int recordCount;
    static int eventCount;
    static int[] maxStatTotals;
    static int digitStart;
    static int digitEnd;
    static int progressPercent;
    static int cash;
    static int boostMeter;
    static int boostGainRate;
    static int alertTimer;
    static int alertTextId;
    static int progressBar;
    static int finishZ;
    static int jumpTime;
    static int searchKey;
    static int searchResult;
    static int ambientIndex;
    static int trafficCount;
    static int scriptCount;
    static int lightCount;
    static int lanesCount;
    static boolean placeChanged;
    static int curveDrift;
    static boolean inLongBend;
    static int speedScale;
    static int[][] pathTable;
    public static boolean rightSelected;
    public static boolean leftSelected;
    static boolean leftTogglePressed;
    static boolean rightTogglePressed;
    static int[] badgeX;
    public static String profileStatus;
    private static int tabIndex;
    public static boolean refreshRequested;
    static int slideOffset;
    static long elapsedTicks;
    public static int sortMode;
    public static int firstRow;
    public static int rowCount;
    static boolean showTotal;
    static int rowMask;
    static int trackSection;
    static int segmentLength;
    static int keyboardRow, keyboardCol;
    static int currentTick, lastTick, currentParticle;
    static int rainMode;
    static int rainLevel;
    static int splashCount;
    static int stageMenuPage;
    static int stageMenuScroll;
    public static int[] activeItemIds;
    public static int dragX;
    public static int dragY;

    static {
        menuLayouts = new int[][]{{17, 10, 1, 7, 14, 9, 16, 26}, {29, 2, 1, 12, 17, 2, 3}, {32, 2, 1, -1}, {26, 2, 1, 4},
                {27, 2, 1, 6, 19}, {33, 2, 1, 6, 1, 2}, {40}, {39}, {0}, {19, 2, 1}, {20, 2, 10}, {21, 2, 10},
                {28, 2, 1, -1}, {18, 10, 1, -1, 8}, {22, 2, 1, 15}, {23, 2, 1, 12, 17, 2, 3}, {24, 2, 10},
                {30, 2, 10, 18, 3}, {31, 2, 10, -1}, {34, 2, 10, 6}, {4, 10, 10, 21}, {6, 10, 10, 0}, {7, 10, 10, 21},
                {8, 10, 10, 0}, {17, 10, 1, 7, 14, 9, 20, 16, 26}, {17, 10, 1, 7, 14, 9, 20, 22, 16, 26},
                {53, 2, 10, 13, 22}};
        trackInfo = new int[][]{{227, 5, 292}, {228, 3, 293}, {231, 0, 294}, {229, 2, 295}, {230, 19, 296}, {232, 6, 297}};
        modeInfo = new int[][]{{0, 214, 27, 208, 1}, {3, 217, 27, 208, 1}, {1, 215, 27, 209, 4}, {2, 216, 27, 210, 0},
                {4, 218, 27, 211, 3}, {5, 219, 27, 212, 2}};
        // Both counts come from the table lengths, so adding or removing a row updates them with
        // no other edit.
        modeCount = modeInfo.length;
        carInfo = new int[][]{{0, 0, 35, 197, 8, 39, 2, 0}, {1, 0, 36, 200, 4, 36, 2, 0}, {2, 0, 37, 205, 1, 33, 1, 65000},
                {3, 0, 38, 202, 5, 37, 1, 105000}, {4, 0, 39, 201, 2, -1, 0, 10000}, {5, 0, 40, 204, 6, 32, 0, 350000},
                {6, 0, 41, 199, 7, 38, 0, 135000}, {7, 0, 42, 203, 0, 35, 0, 240000}, {8, 0, 43, 206, 3, 34, 0, 600000},
                {9, 0, 44, 198, 2, -1, 0, 25000}};
        carCount = carInfo.length;
        screenImage = null;
        graphics = null;
        paused = false;
        started = false;
        frameCount = 0;
        frameDelta = 0;
        lastFrameTime = 0L;
        elapsedTime = 0L;
        System.currentTimeMillis();
        backGraphics = null;
        cursorPositions = new int[3];
        trailPoints = new int[5][2];
        trailIndex = 0;
        cheatMode = false;
        firstLaunch = true;
        titlePanel = null;
        menuPanel = null;
        infoPanel = null;
        dialogPanel = null;
        hudPanel = null;
        overlay = null;
        inputText = "";
        confirmText = "";
        digitCount = 0;
        digitOffset = 0;
        digitsReady = false;
        prizeValues = new int[]{5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
        charCodes = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58, 44, 59, 63, 33,
                39, 34, 38, 60, 62, 64, 169, 164, 35, 42, 176, 186, 36, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76,
                77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 192, 193, 194, 195, 196, 199, 200, 201, 202,
                203, 204, 205, 206, 207, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 223, 161, 191, 528, 529, 530,
                531, 532, 533, 513, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544, 545, 546, 547, 548, 549, 550,
                551, 552, 553, 554, 555, 556, 557, 558, 559, 304, 286, 350, 260, 280, 262, 321, 323, 346, 377, 379};
        spriteRequested = null;
        scrollX = 0;
        scrollY = 0;
        arrowOffsets = new int[]{-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5,
                14, -20, 15};
        neighborLists = new int[][]{{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
        showHints = true;
        showTutorial = false;
        tutorialDone = false;
        tutorialShown = false;
        // This array has one value for each entry in GameConstants.unlockItems, so it follows that table's
        // length.
        entryValues = new int[GameConstants.unlockItems.length];
        unlockCount = 0;
        unlocked = false;
        // These are four 25×25 squares in the corners of a 240×320 area. For example, 215 + 25 =
        // 240 and 295 + 25 = 320.
        touchCorners = new int[][]{{0, 0, 25, 25}, {215, 0, 25, 25}, {215, 295, 25, 25}, {0, 295, 25, 25}};
        touchCorner = 0;
        touchStartX = 0;
        touchStartY = 0;
        touchState = 0;
        // Six rows of nine cells. null cells have no key, and the last row is entirely null.
        keyboardLetters = new String[][]{{"A", "B", "C", "D", "E", "F", "G", "H", "I"},
                {"J", "K", "L", "M", "N", "O", "P", "Q", "R"}, {"S", "T", "U", "V", "W", "X", "Y", "Z", "0"},
                {"1", "2", "3", "4", "5", "6", "7", "8", "9"}, {"_", ".", null, null, null, null, null, null, null},
                {null, null, null, null, null, null, null, null, null}};
        shadeColors = new int[]{13619151, 9408399, 12566463};
        // The particle arrays are parallel and hold 120 entries each. The smoke arrays below hold
        // 15 each, and any index used on one array must fit every array in its group.
        particleX = new int[120];
        particleY = new int[120];
        particleDx = new byte[120];
        particleDy = new byte[120];
        particleShade = new byte[120];
        particleRate = 1;
        splashX = new int[15];
        splashDepth = new int[15];
        splashSlice = new short[15];
        splashFrame = new short[15];
        languageCodes = new String[]{"EN", "FR", "DE", "IT", "ES", "PT", "BR", "RU", "PL"};
        startTime = System.currentTimeMillis();
        System.currentTimeMillis();
        pauseTime = 0L;
        pauseCount = 0;
        pendingMusicId = -1;
        musicStarted = false;
        // This is 30 ascending thresholds starting at 0, so a search for the last entry not above
        // a value always finds one.
        experienceLevels = new int[]{0, 10, 30, 50, 60, 100, 125, 140, 190, 220, 240, 300, 330, 360, 420, 440, 500, 530, 560, 620,
                700, 730, 800, 900, 1000, 1200, 1400, 1600, 1800, 2000};
        rankThresholds = new int[]{5, 10, 16, 22, 30};
        // Each row holds three targets in falling order, and the same row in eventRewards holds
        // the matching rewards in the same falling order.
        eventTargets = new int[][]{{30, 20, 10}, {80, 60, 40}, {40, 30, 20}, {60, 40, 20}, {50, 30, 20}, {100, 80, 60}};
        eventRewards = new int[][]{{45000, 30000, 15000}, {120000, 90000, 60000}, {60000, 45000, 30000}, {90000, 60000, 30000},
                {50000, 30000, 20000}, {200000, 150000, 90000}};
        bonusRewards = new int[][]{{60, 90000}, {60, 90000}, {80, 150000}, {80, 150000}, {80, 150000}, {100, 200000}};
        extraRewards = new int[][]{{20, 30000}, {20, 30000}, {30, 45000}, {0, 0}, {30, 45000}, {40, 60000}};
        // There is one row per event, matching the six rows of eventResults. Each value is taken
        // from experienceLevels, and each row rises from left to right.
        eventExperience = new int[][]{{0, 10, 30, 100, 240}, {220, 360, 530, 800, 1000}, {50, 60, 190, 330, 440},
                {420, 560, 730, 1200, 1600}, {125, 140, 300, 500, 620}, {700, 900, 1400, 1800, 2000}};
        eventCarIds = new int[]{3, 6, 4, 7, 5, 8};
        // The shape is six events by five results, matching the six rows and five columns of
        // eventExperience.
        eventResults = new byte[6][5];
        // carInfo must be built earlier in this block. carOwnership is sized from carCount, which
        // is read from carInfo.length.
        carOwnership = new byte[carCount];
        // Sized from GameConstants.UNLOCK_ITEM_COUNT, so it holds one flag per entry.
        entryFlags = new byte[GameConstants.UNLOCK_ITEM_COUNT];
        partOwnership = new byte[9][4];
        // The starting value -256 is not a code mapKey handles.
        lastKeyCode = -256;
        pointerX = 0;
        pointerY = 0;
        pointerDownX = 0;
        pointerDownY = 0;
        pointerPressed = false;
        listTop = 92;
        listItemHeight = 55;
        // The list height starts as one item's height, 55.
        listHeight = listItemHeight;
        pointerItem = -1;
        pointerPage = -1;
    }

    Game() {
        // Both arrays have 20 entries, one for each slot mapKey can return.
        keyBuffer = new byte[20];
        keyStates = new byte[20];
        // These fields are set after setScreen(1), so they start at -1 and 0 no matter what
        // setScreen assigns.
        setScreen(1);
        previousScreen = -1;
        returnScreen = -1;
        subState = -1;
        stateStep = 0;
        repaintAll = true;
        // Full-screen mode is requested last, after the key arrays exist, so any callback that
        // arrives early finds them ready.
        setFullScreenMode(true);
    }

    public final void hideNotify() {
        // MicroEmulator sends this after showNotify when startApp sets this canvas current again
        // on resume; it is still shown then, and the game goes on.
        if (isShown()) {
            return;
        }
        onPause();
        // While in state 6 the race is paused as well as the game loop.
        if (state == 6) {
            Device.setPaused(true);
        }
    }

    public final void showNotify() {
        onResume();
        if (state == 6) {
            Device.setPaused(false);
        }
    }

    static void onPause() {
        paused = true;
        // paused is set before any sound call, so the game stays paused even if the sound calls
        // below throw.
        interruptState = 2;
        // Held keys are cleared, so no key is reported as still down after the interruption.
        clearCodes();
        try {
            if (!DataReader.isPlaying(0)) {
                return;
            }
            // On channel 0, sounds with an id of 7 or more are stopped rather than paused, so
            // onResume has nothing of theirs to resume.
            if (DataReader.soundStates[0] >= 7) {
                DataReader.stopSound(0);
                return;
            }
            DataReader.pause(0);
        } catch (Exception e) {}
    }

    static void onResume() {
        // In states 20, 45 and 47 the first menu selection is restored from savedSelection when
        // play resumes.
        if (state == 20) {
            menuSelection[0] = savedSelection;
        }
        if (state == 45 || state == 47) {
            menuSelection[0] = savedSelection;
        }
        repaintAll = true;
        resumed = true;
        clearCodes();
        // The frame clock is reset here, so the first frame after a resume does not count the time
        // spent paused as frame time.
        lastFrameTime = System.currentTimeMillis();
        frameStartTime = lastFrameTime;
        try {
            // Music resumes only in states below 44 and only if musicEnabled is set. In states 48
            // and above, anything still playing is stopped. States 44 to 47 leave channel 0 as it
            // is.
            if (state < 44) {
                if (musicEnabled) {
                    DataReader.resume(0);
                }
            } else if (state >= 48 && DataReader.isPlaying(0)) {
                DataReader.stopSound(0);
            }
        } catch (Exception e) {}
        // paused is cleared last, so the loop in run and drawFrame only restart after the
        // selection, flags, clock and sound have been set up.
        paused = false;
    }

    static void quit() {
        state = -1;
    }

    public final void run() {
        try {
            setCommandListener(null);
            started = true;
            // The loop runs until state goes negative. quit() sets it to -1, after which the app
            // is destroyed below.
            while (state >= 0) {
                if (!paused) {
                    frameStartTime = System.currentTimeMillis();
                    repaint();
                    serviceRepaints();
                    // hold each frame for at least 66 ms
                    while (System.currentTimeMillis() - frameStartTime < 66L) {
                        Thread.yield();
                    }
                } else {
                    Thread.yield();
                    Thread.sleep(1L);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            graphics.setColor(16711680);
            String head = e.toString().substring(0, 15);
            String tail = e.toString().substring(16, e.toString().length() - 1);
            graphics.drawString(head, 0, 40, 0);
            graphics.drawString(tail, 0, 60, 0);
            graphics.drawString(String.valueOf(e.getMessage()), 0, 80, 0);
        }
        GloftASP4.instance.destroyApp(true);
    }

    public final void paint(Graphics graphics) {
        drawFrame(graphics);
    }

    private void drawFrame(Graphics target) {
        // started is set only in run, so paint calls that come before the loop starts draw
        // nothing.
        if (!started) {
            return;
        }
        if (paused) {
            return;
        }
        // The resumed flag is consumed here, so justResumed is true for exactly one drawn frame
        // after onResume.
        justResumed = resumed;
        resumed = false;
        currentTime = System.currentTimeMillis();
        frameDelta = (int) (currentTime - lastFrameTime);
        lastFrameTime = currentTime;
        // The step is capped at 819 ms, so one long stall moves elapsedTime and any time-driven
        // logic forward by at most 819 ms in a single frame.
        if (frameDelta > 819) {
            frameDelta = 819;
        }
        elapsedTime += frameDelta;
        frameCount++;
        try {
            graphics = target;
            updateGameState();
        } catch (Exception e) {
            graphics.setColor(16711680);
            String head = e.toString().substring(0, 15);
            String tail = e.toString().substring(16, e.toString().length() - 1);
            graphics.drawString(head, 0, 40, 0);
            graphics.drawString(tail, 0, 60, 0);
            graphics.drawString(String.valueOf(e.getMessage()), 0, 80, 0);
        }
        System.currentTimeMillis();
        Runtime.getRuntime().freeMemory();
        // Key states are aged only after update has run, so update always sees this frame's
        // presses and releases before they change.
        updateCodes();
        // Overlays are drawn after update, so they appear on top of whatever the current state
        // painted.
        updatePointerEvents();
        // screenChanged lasts one frame. Its value is kept in screenEntered and then cleared for the
        // next frame.
        screenEntered = screenChanged;
        screenChanged = false;
    }

    protected final void keyPressed(int keyCode) {
        lastKeyCode = keyCode;
        byte slot = mapKey(keyCode);
        // A key that is already down is left as it is, so a repeated press event cannot restart
        // its count from 1.
        if (keyStates[slot] > 0) {
            return;
        }
        // only one key is held at a time; others are marked released
        for (int index = 0; index < 20; index++) {
            if (keyStates[index] > 0 && slot != index) {
                // A second key pressed while one is held turns the held key's positive count
                // negative, so only the newest key reads as down. update sees the other key as
                // released on the next frame.
                keyStates[index] *= -1;
            }
        }
        keyStates[slot] = 1;
    }

    protected final void keyRepeated(int keyCode) {}

    protected final void keyReleased(int keyCode) {
        byte slot = mapKey(keyCode);
        // Only a positive (down) value is flipped. A key already made negative by a later press
        // stays negative and is not turned back to down.
        if (keyStates[slot] > 0) {
            keyStates[slot] *= -1;
        }
    }

    // maps a device key code to its slot in keyStates
    private static byte mapKey(int keyCode) {
        // Codes 48 to 57 are the characters '0' to '9' and fill slots 1 to 10, '*' and '#' take 16
        // and 17, and the negative device codes take 11 to 15, 18 and 19. Every code not listed
        // falls to slot 0, so all unmapped keys share one slot. Results always stay within 0 to
        // 19, the size of keyStates.
        switch (keyCode) {
            case -505:
                return 15;
            case -404:
                return 14;
            case -303:
                return 13;
            case -202:
                return 12;
            case -101:
                return 11;
            case -71:
                return 19;
            case -61:
                return 18;
            case 35:
                return 17;
            case 42:
                return 16;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 3;
            case 51:
                return 4;
            case 52:
                return 5;
            case 53:
                return 6;
            case 54:
                return 7;
            case 55:
                return 8;
            case 56:
                return 9;
            case 57:
                return 10;
            default:
                return 0;
        }
    }

    private static void updateCodes() {
        for (int i = 0; i < 20; i++) {
            // keyBuffer gets this frame's snapshot before keyStates advances. Positive entries count
            // held frames up to 126, below the byte limit; negative entries are seen once and then
            // cleared.
            keyBuffer[i] = keyStates[i];
            if (keyStates[i] != 0) {
                if (keyStates[i] < 0) {
                    keyStates[i] = 0;
                } else if (keyStates[i] < 126) {
                    keyStates[i] = (byte) (keyStates[i] + 1);
                    if (i < 18) continue;
                    // Entries 18 and 19 read positive for one frame, negative for the next, then
                    // zero.
                    keyStates[i] = (byte) (keyStates[i] * -1);
                }
            }
        }
    }

    private static void clearCodes() {
        for (int i = 0; i < 20; i++) {
            keyStates[i] = 0;
            keyBuffer[i] = 0;
        }
    }

    private static boolean hasNegativeFlag() {
        // Index 0 is not checked.
        for (int i = 1; i < 20; i++) {
            if (keyBuffer[i] >= 0) continue;
            return true;
        }
        return false;
    }

    private static void setScreen(int screen) {
        // Only one step of history is kept: restorePreviousScreen overwrites previousScreen, so
        // calling it twice returns to where it started.
        previousScreen = state;
        state = screen;
        stateStep = 0;
        repaintAll = true;
        screenChanged = true;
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
        returnScreen = savedScreen;
    }

    private static void restoreSavedScreen() {
        setScreen(returnScreen);
    }

    private static void restorePreviousScreen() {
        setScreen(previousScreen);
    }

    private static void initGameData() throws Exception {
        Game.menuPanel = new BitmapFont("/text_large");
        Game.infoPanel = new BitmapFont("/text_medium");
        Game.hudPanel = Game.menuPanel;
        Game.dialogPanel = Game.infoPanel;
        Game.titlePanel = Game.infoPanel;
        overlay = new SpriteSheet();
        // Without more_games_status the URL is not read and inputText becomes "OFF".
        String appProperty = ((MIDlet) GloftASP4.instance).getAppProperty("more_games_status");
        if (appProperty != null) {
            Game.inputText = appProperty.toUpperCase();
            appProperty = ((MIDlet) GloftASP4.instance).getAppProperty("more_games_url");
        } else {
            Game.inputText = "OFF";
            appProperty = null;
        }
        Game.confirmText = appProperty;
        Vehicle.cachedTable = null;
        slowMotionTimer = 0;
        slowMotion = false;
        Game.raceWon = false;
        Game.raceOver = true;
        Game.sprites = new Sprite[51];
        Game.fonts = new Sprite[3];
        pixelBuffer = new int[15000];
        // Shared with Sprite as scratch space; buildSpriteFrames also overwrites it.
        Sprite.scratchPixels = pixelBuffer;
        Game.settings = new byte[6];
        Game.carParts = new byte[carCount][9];
        Game.scores = new int[22];
        initArrays();
        Game.installedStats = new int[5];
        Game.languageIndex = -1;
        DataReader.init(8, 50);
        Game.allowAdvance = false;
        Game.musicEnabled = false;
        Game.bestRanks = new byte[6][5];
        Game.bestScores = new int[6][5];
        // Runs after settings, carParts and the rank and score arrays exist, since it writes them.
        // initialized is set only after everything above succeeded.
        resetGameData();
        Game.initialized = true;
    }

    private static void resetGameData() {
        System.out.println("in reset data");
        Game.money = 0;
        progress = 0;
        barWidth = 0;
        Game.moneySpent = 0;
        Game.recordCount = 0;
        updateRank();
        Game.settings[4] = -1;
        Game.settings[1] = 0;
        Game.settings[2] = 0;
        Game.settings[0] = 1;
        Game.settings[3] = 0;
        Game.settings[5] = 0;
        for (int i = 0; i < carCount; i++) {
            for (int j = 0; j < 9; j++) Game.carParts[i][j] = 0;
        }
        Game.rankTier = 0;
        Game.metricUnits = true;
        Game.eventCount = 0;
        Game.trailVisible = false;
        Game.levelName = null;
    }

    static void showTextPanel(int textId) {
        fadeCounter = 0;
        fadeStep = 2;
        hoverIndex = textId;
    }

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
                if (FontTable.languageSuffixes[Game.languageIndex] != "_TC" && FontTable.languageSuffixes[Game.languageIndex] != "_SC" && FontTable.languageSuffixes[Game.languageIndex] != "_PL")
                    Game.fonts[2].drawText(Game.bufferGraphics, DataReader.getString(hoverIndex), 95, 13, 3);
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
        if (FontTable.languageSuffixes[Game.languageIndex] == "_TC" || FontTable.languageSuffixes[Game.languageIndex] == "_SC" || FontTable.languageSuffixes[Game.languageIndex] == "_PL") {
            // The previous palette is restored afterwards, so later text keeps its theme.
            int currentPalette = Game.fonts[1].getCurrentPalette();
            Game.fonts[1].applyTheme(1);
            drawTextById(hoverIndex, 1, 120, y + 15, 3);
            Game.fonts[1].applyTheme(currentPalette);
        }
    }

    private static void loadPartData(int section) throws Exception {
        DataReader.openEntry(section);
        Game.statScales = new byte[5];
        // Byte 0 is never read and stays 0, so stat 0 always scales to 0 in computeStats.
        for (int i = 1; i < 5; i++) Game.statScales[i] = (byte) DataReader.readByte();
        Game.partGroupNameIds = new int[9];
        Game.partGroupIcons = new int[9];
        Game.partCounts = new byte[9];
        Game.partNameIds = new int[9][];
        Game.compressedTexts = new byte[9][];
        Game.partStats = new byte[9][][];
        for (int i = 0; i < 9; i++) {
            Game.partGroupNameIds[i] = DataReader.readShort();
            Game.partGroupIcons[i] = DataReader.readByte();
            Game.partCounts[i] = (byte) DataReader.readByte();
            // partCounts is a signed byte, so each of the nine groups must hold 1..127 entries. A
            // count of 0 fails on entry 0 below, and larger counts become negative array sizes.
            Game.partNameIds[i] = new int[Game.partCounts[i]];
            Game.partStats[i] = new byte[Game.partCounts[i]][5];
            Game.compressedTexts[i] = new byte[Game.partCounts[i]];
            // Entry 0 carries only a full 16-bit value; its stat row and text byte stay zero,
            // which computeStatTotals uses as a floor.
            Game.partNameIds[i][0] = DataReader.readShort();
            for (int j = 1; j < Game.partCounts[i]; j++) {
                int packed = DataReader.readShort();
                Game.partNameIds[i][j] = packed & 0xFFF;
                Game.compressedTexts[i][j] = (byte) DataReader.readByte();
                Game.partStats[i][j][0] = (byte) DataReader.readByte();
                // the top four bits hold the sign of each stat
                packed >>= 12;
                int nibbles = DataReader.readShort();
                // Stat k is nibble k-1, negated when bit k-1 of the top nibble is set. For
                // example, packed 0x2123 gives value 0x123, and nibbles 0x0345 then give stats 5,
                // -4, 3, 0.
                for (int k = 1; k < 5; k++) {
                    Game.partStats[i][j][k] = (byte) (nibbles >> (k - 1) * 4 & 0xF);
                    if ((packed >> k - 1 & 0x1) != 0) {
                        Game.partStats[i][j][k] = (byte) (-Game.partStats[i][j][k]);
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
                byte best = Game.partStats[j][0][i];
                for (int k = 1; k < Game.partCounts[j]; k++) {
                    if (best < Game.partStats[j][k][i]) {
                        best = Game.partStats[j][k][i];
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
            // partCounts[j].
            for (int k = 0; k < 5; k++) stats[k] += Game.partStats[j][parts[j]][k];
        }
        for (int l = 0; l < 5; l++) {
            // Turns the summed stat into a 12-bit fixed-point factor scaled by a per-stat
            // percentage. For example, sum 5 with statScales 20 gives 4096 * 100 / 100 = 4096,
            // i.e. 1.0.
            stats[l] = 4096 * (stats[l] * Game.statScales[l]) / 100;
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
        for (int i = 0; i < 9; i++) Game.currentSlot[i] = Game.carParts[slot][i];
    }

    private static void applyStatsToCar(Vehicle vehicle, int[] stats) {
        // All four step values follow stat 1; coastDrag follows stat 3, so it drops as that stat
        // rises.
        for (int i = 0; i < 4; i++) vehicle.gearSpeeds[i] = applyStat(vehicle.gearSpeeds[i], 1, stats);
        vehicle.coastDrag = applyStat(vehicle.coastDrag, 3, stats);
    }

    private static void buildSpriteFrames(int slot, int spriteIndex, int frame, int overlayIndex, int overlayFrame, int steps) {
        int overlayOffsetX = 0;
        int overlayOffsetY = 0;
        int[] bounds = new int[4];
        Game.sprites[spriteIndex].computeBounds(bounds, frame, 0, 0, 0);
        int left = bounds[0];
        int top = bounds[1];
        int width = bounds[2] - left;
        int height = bounds[3] - top;
        if (overlayIndex >= 0) {
            Game.sprites[overlayIndex].computeBounds(bounds, overlayFrame, 0, 0, 0);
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
            Game.sprites[overlayIndex].drawFrame(graphics, overlayFrame, -left + overlayOffsetX, -top + overlayOffsetY, 0);
        }
        Game.sprites[spriteIndex].drawFrame(graphics, frame, -left, -top, 0);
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
            offsets[i << 1] = (byte) (left * scale >> 12);
            offsets[(i << 1) + 1] = (byte) (top * scale >> 12);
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

    private static void drawTextById(final int textId, final int font, final int x, final int y, final int anchor) {
        Game.fonts[font].drawText(Game.graphics, DataReader.getString(textId), x, y, anchor, false);
    }

    private static void drawTextById(final int textId, final int font, final int x, final int y, final int anchor, final boolean shadow) {
        Game.fonts[font].drawText(Game.graphics, DataReader.getString(textId), x, y, anchor, shadow);
    }

    private static void drawText(final String s, final int font, final int x, final int y, final int anchor) {
        Game.fonts[font].drawText(Game.graphics, s, x, y, anchor, false);
    }

    private static void drawTextFlag(final String s, final int font, final int x, final int y, final int anchor, final boolean shadow) {
        Game.fonts[font].drawText(Game.graphics, s, x, y, anchor, shadow);
    }

    private static void drawUtf8Text(final byte[] text, final int font, final int x, final int y, final int anchor) {
        try {
            Game.fonts[font].drawText(Game.graphics, new String(text, "UTF-8"), x, y, anchor, false);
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

    private static boolean saveGameData() throws Exception {
        final byte[] data = new byte[LayoutConstants.RECORD_LENGTH];
        // The record store is created on first use.
        final RecordStore store = RecordStore.openRecordStore("Asphalt4", true);
        // Byte 0 is always 1 and bytes 1-5 hold flags. Bytes 6..35 hold bestRanks (6 x 5), 36..155
        // hold bestScores as 30 big-endian ints, and from 156 each slot takes nine bytes. Every
        // LayoutConstants offset must fall inside data.
        data[0] = 1;
        data[1] = (byte) Game.languageIndex;
        data[2] = (byte) (Game.metricUnits ? 1 : 0);
        data[4] = (byte) Game.playerLevel;
        data[3] = (byte) (Game.musicEnabled ? 1 : 0);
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
        for (int i = 0; i < carCount; ++i) System.arraycopy(Game.carParts[i], 0, data, 156 + i * 9, 9);
        System.arraycopy(Game.entryFlags, 0, data, LayoutConstants.ITEM_FLAGS_OFFSET, LayoutConstants.ITEM_FLAGS_LENGTH);
        for (int i = 0; i < 9; ++i) System.arraycopy(Game.partOwnership[i], 0, data, LayoutConstants.MEDALS_OFFSET + i * 4, 4);
        for (int i = 0; i < Game.eventResults.length; ++i) System.arraycopy(Game.eventResults[i], 0, data, LayoutConstants.EVENT_RESULTS_OFFSET + i * Game.eventResults[i].length, Game.eventResults[i].length);
        System.arraycopy(Game.carOwnership, 0, data, LayoutConstants.OWNED_CARS_OFFSET, LayoutConstants.OWNED_CARS_LENGTH);
        data[LayoutConstants.PROGRESS_OFFSET] = (byte) (Game.progress >>> 24);
        data[LayoutConstants.PROGRESS_OFFSET + 1] = (byte) (Game.progress >>> 16);
        data[LayoutConstants.PROGRESS_OFFSET + 2] = (byte) (Game.progress >>> 8);
        data[LayoutConstants.PROGRESS_OFFSET + 3] = (byte) (Game.progress & 0xFF);
        data[LayoutConstants.MONEY_OFFSET] = (byte) (Game.money >>> 24);
        data[LayoutConstants.MONEY_OFFSET + 1] = (byte) (Game.money >>> 16);
        data[LayoutConstants.MONEY_OFFSET + 2] = (byte) (Game.money >>> 8);
        data[LayoutConstants.MONEY_OFFSET + 3] = (byte) (Game.money & 0xFF);
        data[LayoutConstants.MONEY_SPENT_OFFSET] = (byte) (Game.moneySpent >>> 24);
        data[LayoutConstants.MONEY_SPENT_OFFSET + 1] = (byte) (Game.moneySpent >>> 16);
        data[LayoutConstants.MONEY_SPENT_OFFSET + 2] = (byte) (Game.moneySpent >>> 8);
        data[LayoutConstants.MONEY_SPENT_OFFSET + 3] = (byte) (Game.moneySpent & 0xFF);
        data[LayoutConstants.RECORD_COUNT_OFFSET] = (byte) (Game.recordCount >>> 24);
        data[LayoutConstants.RECORD_COUNT_OFFSET + 1] = (byte) (Game.recordCount >>> 16);
        data[LayoutConstants.RECORD_COUNT_OFFSET + 2] = (byte) (Game.recordCount >>> 8);
        data[LayoutConstants.RECORD_COUNT_OFFSET + 3] = (byte) (Game.recordCount & 0xFF);
        if (Game.levelName != null && Game.levelName.length() > 0) {
            // One length byte followed by the name bytes; a null or empty name leaves the length
            // byte 0.
            data[LayoutConstants.NAME_OFFSET] = (byte) Game.levelName.length();
            System.arraycopy(Game.levelName.getBytes(), 0, data, LayoutConstants.NAME_OFFSET + 1, Game.levelName.length());
        }
        System.arraycopy(Game.settings, 0, data, LayoutConstants.SETTINGS_OFFSET, 6);
        // If records exist, record 1 is overwritten and true is returned. Otherwise resetRecords
        // runs before the first add and false is returned. The store is closed even when a write
        // fails.
        try {
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
                return true;
            }
            resetRecords();
            store.addRecord(data, 0, data.length);
            return false;
        } finally {
            store.closeRecordStore();
        }
    }

    private static boolean loadGame() throws Exception {
		// The store is created if absent; the save lives in record 1.
		RecordStore recordstore = RecordStore.openRecordStore("Asphalt4", true);
		byte data[] = null;
		if (recordstore.getNumRecords() > 0)
			data = recordstore.getRecord(1);
		// A missing record or one of the wrong length is replaced with defaults; a record of the
		// right length is parsed only for version 1.
		if (data != null && data.length == LayoutConstants.RECORD_LENGTH) {
			byte version = data[0];
			if (version == 1) {
				languageIndex = data[1];
				metricUnits = data[2] != 0;
				musicEnabled = data[3] != 0;
				playerLevel = data[4];
				initialized = data[5] != 0;
				for (int i = 0; i < bestRanks.length; i++)
					System.arraycopy(data, 6 + i * 5, bestRanks[i], 0, 5);

				for (int row = 0; row < bestScores.length; row++) {
					for (int col = 0; col < bestScores[row].length; col++)
						bestScores[row][col] = (data[36 + (row * bestScores[row].length + col) * 4] & 0xff) << 24 | (data[36 + (row * bestScores[row].length + col) * 4 + 1] & 0xff) << 16 | (data[36 + (row * bestScores[row].length + col) * 4 + 2] & 0xff) << 8 | data[36 + (row * bestScores[row].length + col) * 4 + 3] & 0xff;

				}

				for (int car = 0; car < carCount; car++)
					System.arraycopy(data, 156 + car * 9, carParts[car], 0, 9);

				System.arraycopy(data, LayoutConstants.ITEM_FLAGS_OFFSET, entryFlags, 0, LayoutConstants.ITEM_FLAGS_LENGTH);
				for (int group = 0; group < 9; group++)
					System.arraycopy(data, LayoutConstants.MEDALS_OFFSET + group * 4, partOwnership[group], 0, 4);

				for (int event = 0; event < eventResults.length; event++)
					System.arraycopy(data, LayoutConstants.EVENT_RESULTS_OFFSET + event * eventResults[event].length, eventResults[event], 0, eventResults[event].length);

				System.arraycopy(data, LayoutConstants.OWNED_CARS_OFFSET, carOwnership, 0, LayoutConstants.OWNED_CARS_LENGTH);
				progress = (data[LayoutConstants.PROGRESS_OFFSET] & 0xff) << 24 | (data[LayoutConstants.PROGRESS_OFFSET + 1] & 0xff) << 16 | (data[LayoutConstants.PROGRESS_OFFSET + 2] & 0xff) << 8 | data[LayoutConstants.PROGRESS_OFFSET + 3] & 0xff;
				money = (data[LayoutConstants.MONEY_OFFSET] & 0xff) << 24 | (data[LayoutConstants.MONEY_OFFSET + 1] & 0xff) << 16 | (data[LayoutConstants.MONEY_OFFSET + 2] & 0xff) << 8 | data[LayoutConstants.MONEY_OFFSET + 3] & 0xff;
				moneySpent = (data[LayoutConstants.MONEY_SPENT_OFFSET] & 0xff) << 24 | (data[LayoutConstants.MONEY_SPENT_OFFSET + 1] & 0xff) << 16 | (data[LayoutConstants.MONEY_SPENT_OFFSET + 2] & 0xff) << 8 | data[LayoutConstants.MONEY_SPENT_OFFSET + 3] & 0xff;
				recordCount = (data[LayoutConstants.RECORD_COUNT_OFFSET] & 0xff) << 24 | (data[LayoutConstants.RECORD_COUNT_OFFSET + 1] & 0xff) << 16 | (data[LayoutConstants.RECORD_COUNT_OFFSET + 2] & 0xff) << 8 | data[LayoutConstants.RECORD_COUNT_OFFSET + 3] & 0xff;
				byte nameLength;
				// One length byte precedes the name; a negative value makes the array allocation
				// throw.
				byte[] nameBytes = new byte[nameLength = data[LayoutConstants.NAME_OFFSET]];
				System.arraycopy(data, LayoutConstants.NAME_OFFSET + 1, nameBytes, 0, nameLength);
				levelName = new String(nameBytes);
				System.arraycopy(data, LayoutConstants.SETTINGS_OFFSET, settings, 0, 6);
			}
			recordstore.closeRecordStore();
			return true;
		}
		// Closed before saveGameData opens the store again: the host closes a store on the first
		// close, however often it was opened.
		recordstore.closeRecordStore();
		resetRecords();
		saveGameData();
		return false;
	}

    private static void resetRecords() throws Exception {
		// The bounds come from bestRanks, so bestScores must be at least as large in both
		// dimensions.
		for (int i = 0; i < bestRanks.length; i++) {
			for (int j = 0; j < bestRanks[i].length; j++) {
				bestRanks[i][j] = -1;
				bestScores[i][j] = -1;
			}

		}

		resetGrids();
	}

    static void finishRace() {
		// The guard makes repeated calls harmless; the timer 14336 is 3.5 in the same 12-bit
		// scale.
		if (!cleared) {
			finishZ = player.z;
			cleared = true;
			boostMeter = 0;
			gameOverTimer = 14336;
			Vehicle.freezeTraffic();
			player.hitState = 1;
			setScreen(49);
		}
	}

    private static void applyEffect(boolean spendable, int index, int progressDelta, int meterDelta, int slotIndex, int bonusSlot, boolean chain) {
		int bonus = prizeValues[index];
		progressPercent += progressDelta;
		// Multiplication binds before the shift, so with rate 4096 a delta of 512 adds 512; 4096
		// is the cap and 1.0 in this 12-bit scale.
		boostMeter += meterDelta * boostGainRate >> 12;
		if (boostMeter > 4096)
			boostMeter = 4096;
		hudDirtyFlags |= 0x80000;
		if (gameMode != 4 && gameMode != 5 && gameMode != 3 && gameMode != 2)
			hudDirtyFlags |= 4;
		if (gameMode == 4 && spendable) {
			// Spending is capped at the current cash, so cash never goes below zero here.
			if (bonus > cash)
				bonus = cash;
			cash -= bonus;
			hudDirtyFlags |= 0x40;
			scores[slotIndex] -= bonus;
			if (bonusSlot < 0)
				return;
		} else {
			boolean helicopterUp = helicopter.active;
			if (chain) {
				// Chain bonuses are added to the running chain total instead of flagging the HUD.
				bonusAccum += bonus;
				bonusCount++;
				bonusTimer = 8192;
			} else {
				// While the helicopter is up, a non-chain bonus is paid twice, with the extra
				// share counted in scores[13].
				if (helicopterUp) {
					cash += bonus;
					scores[13] += bonus;
				}
				hudDirtyFlags |= 0x40;
			}
			cash += bonus;
			scores[slotIndex] += bonus;
			if (bonusSlot < 0)
				return;
		}
		scores[bonusSlot]++;
	}

    static void queueBonus(int bonusIndex, boolean chain) {
		popupIds[popupIndex] = bonusIndex;
		bonusQueueTimers[popupIndex] = 4096;
		popupChained[popupIndex] = chain;
		popupIndex++;
		// The index wraps at 1, so only slot 0 is used and each new popup replaces the previous
		// one.
		if (popupIndex == 1)
			popupIndex = 0;
	}

    static void drawBonusPopups(int x, int y) {
		for (int i = 0; i < 1; i++) {
			if (bonusQueueTimers[i] <= 0)
				continue;
			// The text rises from 0 to 30 pixels as the timer falls from 4096; at 2048 it sits 15
			// pixels up.
			int dy = (4096 - bonusQueueTimers[i]) * 30 / 4096;
			fonts[2].applyTheme(0);
			drawText(new StringBuffer().append("+").append(prizeValues[popupIds[i]]).toString(), 2, x, y - dy, 17);
			bonusQueueTimers[i] -= frameTicks;
		}
	}

    static void triggerEvent(int event) {
		switch (event) {
			case 0:
				applyEffect(false, 2, 2, 10, 5, 6, false);
				break;
			case 1:
				applyEffect(false, 3, 3, 20, 7, 8, false);
				break;
			case 2:
				applyEffect(true, 1, 2, 25, 13, -1, false);
				break;
			case 3:
				if (player.speed > 227555)
					applyEffect(false, 3, 3, 512, 11, 12, false);
				break;
			case 4:
				applyEffect(false, 3, 1, 16, 9, 10, false);
				break;
			case 5:
				if (gameMode != 4 && player.speed > 170666) {
					// k scales speed linearly from 170666 (0) to 341333 (4096); at speed 256000, k
					// is 2048, giving bonus index 7, heat +6 and meter +768.
					int k = player.speed >= 341333 ? 4096 : (player.speed - 170666 << 12) / 170667;
					jumpPrizeIndex = 4 + (Math.min(Math.max(k, 0), 4096) * 6 >> 12);
					applyEffect(true, jumpPrizeIndex, 2 + (Math.min(Math.max(k, 0), 4096) * 8 >> 12), 512 + (Math.min(Math.max(k, 0), 4096) * 512 >> 12), 13, -1, false);
					cameraLocked = true;
					jumpTime = 0;
					// 16384 is 4.0 in the 12-bit scale used by the other timers.
					popupTimer = 16384;
					setScreen(50);
				}
				break;
			case 6:
				applyEffect(true, 4, 2, 85, 3, 4, false);
				break;
			case 7:
			case 12:
				applyEffect(true, 3, 5, 51, 3, 4, false);
				break;
			case 8:
			case 10:
			case 14:
				applyEffect(event != 14, 5, 5, 256, 3, 4, true);
				break;
			case 11:
				applyEffect(true, 5, 5, 256, 3, 4, true);
				break;
			case 13:
				applyEffect(true, 5, 5, 256, 3, 4, true);
				break;
			case 15:
				if (player.lap >= 2)
					return;
				// Progress is the remaining distance scaled by 1024/100, so 50 gives 512; from lap
				// 2 on this event changes nothing and posts no message.
				progressBar = segmentCount - player.x + startOffset;
				progressBar <<= 10;
				progressBar /= 100;
				break;
			case 20:
				// Sets the flag, then pays the same bonus as event 16.
				bonusEnabled = true;
				// falls through
			case 16:
				applyEffect(false, 8, 15, 1536, 1, 2, true);
				break;
			case 17:
				applyEffect(true, 9, 20, 2048, 1, 2, true);
				break;
			case 18:
				applyEffect(false, 9, 20, 1536, 1, 2, true);
				break;
			case 19:
				applyEffect(true, 8, 15, 768, 1, 2, true);
				break;
			case 38:
				applyEffect(true, 5, 5, 256, 3, 4, true);
				break;
			// Unlisted events change no stats but still post their message.
			default:
				break;
		}
		if (progressPercent > 250)
			progressPercent = 250;
		if (boostMeter > 4096)
			boostMeter = 4096;
		// A running message is replaced only by one with an equal or higher event number; modes 2
		// and 3 never show one.
		if ((alertTimer <= 0 || event + 76 >= alertTextId) && gameMode != 3 && gameMode != 2) {
			if (alertTimer > 0)
				hudDirtyFlags |= 0x80;
			hudDirtyFlags |= 1;
			alertTextId = event + 76;
			alertTimer = 16384;
		}
	}

    static void startSlowMotion() {
		slowMotionTimer = 12288;
		slowMotion = true;
	}

    private static void countTakedown(Vehicle vehicle) {
		if (vehicle.type == 3 || vehicle.type == 1)
			takedownCount++;
		// The HUD flag is set for any vehicle, but only types 3 and 1 add to the count.
		hudDirtyFlags |= 0x10;
	}

    static void onCollision(Vehicle vehicle, int typeOfCollision) {
		int event;
		// In mode 4 every vehicle type is handled for kind 0; otherwise only cops and enemies are,
		// after mode 1 has already counted the hit.
		if (typeOfCollision == 0) {
			if (gameMode == 4) {
				event = vehicle.type == 3 ? 17 : vehicle.direction == 0 ? 20 : 19;
			} else {
				if (gameMode == 1)
					countTakedown(vehicle);

				if (vehicle.type == 3)
					event = 17;
				else if (vehicle.type == 1)
					event = 16;
				else
					return;
			}
		} else if (vehicle.type == 2) {
			System.out.println("in tourist collision");
			event = gameMode == 4 ? 12 : 7;
		} else if (vehicle.type == 1) {
			System.out.println("in enemy collision");
			event = gameMode == 4 ? vehicle.direction == 0 ? 14 : !player.boosted ? 13 : 38 : typeOfCollision == 3 ? player.hitState > 1 ? 9 : 8 : 10;
		} else if (vehicle.type == 3) {
			System.out.println("in cop collision");
			event = 11;
		} else
			return;

		triggerEvent(event);
	}

    private static void updateTimers(int delta) throws Exception {
		if (gameMode == 5) {
			byte level = settings[3];
			if (!copCar.active) {
				copSpawnTimer += delta;
				if (copSpawnTimer >= 20480) {
					Vehicle.spawnCop();
					copSpawnTimer = 0;
				}
			}
			if (!helicopter.active) {
				// The rival timer runs faster with the saved level: level 0 spawns after 40960,
				// level 3 four times sooner.
				rivalSpawnTimer += delta * (level + 1);
				if (rivalSpawnTimer >= 40960) {
					Vehicle.spawnHelicopter();
					rivalSpawnTimer = 0;
				}
			}
			if (player.lap >= 2 && !escortCar.active)
				hasRivals = pendingBonus;
			return;
		}
		if (gameMode == 0 || gameMode == 1) {
			// Lowering lastHeat after heat drops lets the 95 and 172 thresholds fire again on the
			// next rise.
			if (lastHeat > progressPercent)
				lastHeat = progressPercent;
			if (progressPercent >= 95 && lastHeat < 95)
				Vehicle.spawnCop();
			if (progressPercent >= 172 && lastHeat < 172)
				Vehicle.spawnBlockade();
			if (progressPercent >= 210) {
				if (rivalSpawnTimer >= 20480) {
					// Near the end of the final lap the timer is left full, so a rival spawns as
					// soon as the check passes again.
					if (player.lap < lapCount || player.x <= segmentCount - 20) {
						Vehicle.spawnHelicopter();
						rivalSpawnTimer = 0;
					}
				} else {
					rivalSpawnTimer += delta;
				}
			}
			if (progressPercent >= 250 && gameMode != 2 && gameMode != 3) {
				// While the lead car is active, the cop timer is held at zero.
				if (copCar.active)
					copSpawnTimer = 0;
				else if (copSpawnTimer >= 40960) {
					Vehicle.spawnCop();
					copSpawnTimer = 0;
				} else {
					copSpawnTimer += delta;
				}
			}
			lastHeat = progressPercent;
		}
	}

    private static int loadVehicleData(int entry, Vehicle vehicle) {
		int result = -1;
		try {
			DataReader.openPack("/7");
			DataReader.openEntry(entry);
			vehicle.setPosition(0, 0, 0, 0);
			result = DataReader.readByte();
			vehicle.boosted = DataReader.readByte() != 0;
			vehicle.topSpeed = DataReader.readShort() << 12;
			vehicle.acceleration = DataReader.toFixed(DataReader.readShort(), 8);
			for (int gear = 0; gear < 4; gear++) {
				int value = DataReader.readShort();
				// Values are scaled by 10/36 into 12-bit fixed point; 36 becomes 40960.
				vehicle.gearSpeeds[gear] = (value << 12) * 10 / 36;
			}
			int stepCount = DataReader.readByte();
			vehicle.gearLimits = new int[stepCount + 1];
			vehicle.gearLimits[0] = 0;
			for (int step = 0; step < stepCount; step++) {
				int value = DataReader.readShort();
				vehicle.gearLimits[step + 1] = (value << 12) * 10 / 36;
			}
			vehicle.stats = new short[12];
			// A byte of 50 becomes 2048, that is 0.5 in 12-bit fixed point.
			vehicle.stats[0] = (short) ((DataReader.readByte() * 10 << 12) / 1000);
			vehicle.stats[1] = (short) ((DataReader.readByte() * 10 << 12) / 1000);
			vehicle.stats[2] = (short) (DataReader.readByte() * 400);
			vehicle.handling = vehicle.stats[2];
			vehicle.stats[4] = (short) DataReader.readByte();
			vehicle.stats[5] = (short) DataReader.readByte();
			vehicle.stats[6] = (short) DataReader.readByte();
			vehicle.stats[7] = (short) DataReader.readByte();
			vehicle.stats[8] = (short) DataReader.readByte();
			vehicle.stats[9] = (short) (DataReader.readByte() * 10);
			vehicle.stats[10] = (short) DataReader.readByte();
			vehicle.stats[11] = (short) DataReader.readByte();
			if (vehicle.type == 0) {
				// only the player keeps its six palettes of RGB triples
				Vehicle.playerPalettes = new byte[6][];
				for (int palette = 0; palette < 6; palette++) {
					int colorCount = DataReader.readByte();
					Vehicle.playerPalettes[palette] = new byte[colorCount * 3];
					if (colorCount > 0)
						DataReader.readBytes(Vehicle.playerPalettes[palette], 0, colorCount * 3);
				}
			} else {
				// Other vehicles skip the palette bytes so the following variant byte is still
				// read from the right place.
				for (int palette = 0; palette < 6; palette++) {
					int colorCount = DataReader.readByte();
					DataReader.skip(colorCount * 3);
				}
			}
			vehicle.variant = (byte) DataReader.readByte();
		} catch (Exception ignored) {
		}
		return result;
	}

    private static void loadCarInfo(int car) throws Exception {
		DataReader.openEntry(carInfo[car][0]);
		carIds[car] = DataReader.readByte();
		DataReader.skip(13);
		// The skips mirror the layout read by loadVehicleData: id plus 13 bytes cover the 14
		// header bytes up to the step count, then two bytes per step plus the 11 stat bytes.
		DataReader.skip(2 * DataReader.readByte() + 11);
		for (int palette = 0; palette < 6; palette++) {
			int colorCount = DataReader.readByte();
			DataReader.skip(colorCount * 3);
		}
		int colorCount = DataReader.readByte();
		carColors[car] = new int[colorCount];
		for (int color = 0; color < colorCount; color++)
			carColors[car][color] = 0xff000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xff) << 8 | DataReader.readByte() & 0xff;
		carSpriteIds[car] = (byte) DataReader.readByte();
		carBaseStats[car][0] = (short) DataReader.readShort();
		carBaseStats[car][1] = (short) DataReader.readShort();
		carBaseStats[car][2] = (short) DataReader.readByte();
		carBaseStats[car][3] = (short) DataReader.readByte();
		int maskCount = DataReader.readByte();
		for (int mask = 0; mask < maskCount; mask++) {
			int slot = DataReader.readByte();
			carUnlockMasks[car][slot] = DataReader.readShort();
		}
		for (int slot = 0; slot < 9; slot++)
			carUnlockMasks[car][slot] |= 1;
		// Slot 0 gets one bit per color, so 3 colors give 0b111 = 7; the other eight slots always
		// keep bit 0.
		carUnlockMasks[car][0] = (1 << colorCount) - 1;
	}

    private static void loadFontTables() {
		charMap = new short[560];
		fontMetrics = new short[3][4];
		try {
			int length = charCodes.length;
			for (int i = 0; i < charMap.length; i++)
				charMap[i] = 0;
			for (int i = 0; i < length; i++)
				charMap[charCodes[i]] = (short) (byte) i;
			for (int font = 0; font < 3; font++) {
				// Pack entries 1 to 3 hold four metric shorts per font.
				DataReader.openEntry(1 + font);
				for (int value = 0; value < 4; value++)
					fontMetrics[font][value] = (short) DataReader.readShort();
			}
			return;
		} catch (Exception ignored) {
			return;
		}
	}

    private static void loadFont(int entry, int slot) throws Exception {
		fonts[slot] = new Sprite();
		fonts[slot].loadFrames(DataReader.loadEntry(entry), 0, 0, -1);
		// The slot also picks the font metrics, so only slots 0 to 2 fit.
		fonts[slot].fontMetrics = fontMetrics[slot];
	}

    private static void releaseSprites() {
		Sprite sprite;
		if ((sprite = fonts[1]) != null) {
			if (sprite.cachedImages != null) {
				for (int i = 0; i < sprite.frameCount; i++) {
					if (sprite.cachedImages[i] != null) {
						for (int j = 0; j < sprite.cachedImages[i].length; j++)
							sprite.cachedImages[i][j] = null;
						sprite.cachedImages[i] = null;
					}
				}
			}
			sprite.clearCache();
		}
		Sprite mainSprite;
		if ((mainSprite = fonts[0]) != null) {
			if (mainSprite.cachedImages != null) {
				for (int i = 0; i < mainSprite.frameCount; i++) {
					// Frames 0, 1 and 4 stay loaded; other frames have their contents cleared but
					// keep their arrays.
					if (i != 1 && i != 0 && i != 4 && mainSprite.cachedImages[i] != null) {
						for (int j = 0; j < mainSprite.cachedImages[i].length; j++)
							mainSprite.cachedImages[i][j] = null;
					}
				}
			}
			mainSprite.clearCache();
		}
	}

    private static void loadTrack(int entry, int variant) {
		// Any read failure ends the load silently: fields read before it are updated, the rest
		// keep the previous track's values, and close() is only reached on success.
		try {
			DataReader.openPack("/2");
			DataReader.openEntry(entry);
			// Every variant block is parsed in full, even when skipped, so the reader stays
			// aligned for the shared data that follows.
			int variantTotal = DataReader.readUByte();
			int skippedBlocks = 0;
			for (int v = 0; v < variantTotal; v++) {
				// Each variant starts with 7 bytes and then the byte that runLoadingStep stores as
				// animParams[..][1]; 38 more bytes lead to the checkpoint count.
				DataReader.skip(7);
				if (v == variant) {
					skippedBlocks = DataReader.readUByte();
				} else {
					DataReader.readUByte();
				}
				DataReader.skip(38);
				int pointTotal = DataReader.readUByte();
				if (v == variant) {
					edgeCount = pointTotal;
					// Three ints per checkpoint from a ushort, a byte and a ushort, the same 5
					// bytes per point that other variants skip.
					edgeData = new int[edgeCount * 3];
					for (int p = 0; p < edgeCount; p++) {
						edgeData[p * 3 + 0] = DataReader.readUShort();
						edgeData[p * 3 + 1] = DataReader.readUByte();
						edgeData[p * 3 + 2] = DataReader.readUShort();
					}
				} else {
					DataReader.skip(5 * pointTotal);
				}
				int objectTotal = DataReader.readUShort();
				if (v == variant) {
					trackFlags = new short[objectTotal];
					for (int p = 0; p < objectTotal; p++) {
						trackFlags[p] = (short) DataReader.readUShort();
					}
				} else {
					DataReader.skip(objectTotal * 2);
				}
			}
			roadParams = new int[7];
			roadParams[0] = DataReader.readUByte();
			roadParams[1] = DataReader.readUByte();
			roadTop = 66 + DataReader.readUByte();
			roadBottom = 66 + DataReader.readUByte();
			roadLayout = DataReader.readUByte();
			roadStyle = DataReader.readUByte();
			// Three bytes R, G, B packed with opaque alpha: 0x12, 0x34, 0x56 give 0xff123456.
			colorPrimary = 0xff000000 | DataReader.readUByte() << 16 | (DataReader.readUByte() & 0xff) << 8 | DataReader.readUByte() & 0xff;
			bottomColor = 0xff000000 | DataReader.readUByte() << 16 | (DataReader.readUByte() & 0xff) << 8 | DataReader.readUByte() & 0xff;
			roadColorA = 0xff000000 | DataReader.readUByte() << 16 | (DataReader.readUByte() & 0xff) << 8 | DataReader.readUByte() & 0xff;
			roadColorB = 0xff000000 | DataReader.readUByte() << 16 | (DataReader.readUByte() & 0xff) << 8 | DataReader.readUByte() & 0xff;
			lineColor = 0xff000000 | DataReader.readUByte() << 16 | (DataReader.readUByte() & 0xff) << 8 | DataReader.readUByte() & 0xff;
			trackLength = DataReader.readUShort();
			roadParams[2] = DataReader.readUByte();
			roadParams[3] = DataReader.readUByte();
			roadParams[4] = DataReader.readUShort();
			roadParams[5] = DataReader.readUShort();
			roadParams[6] = DataReader.readUShort();
			stripeColor = 0xff000000 | DataReader.readUByte() << 16 | (DataReader.readUByte() & 0xff) << 8 | DataReader.readUByte() & 0xff;
			stripeColor2 = 0xff000000 | DataReader.readUByte() << 16 | (DataReader.readUByte() & 0xff) << 8 | DataReader.readUByte() & 0xff;
			DataReader.readUByte();
			DataReader.readUByte();
			DataReader.readUByte();
			roadHalfWidth = DataReader.readUShort();
			roadDepth = DataReader.readUShort();
			speedLineColorA = 0xff000000 | DataReader.readUByte() << 16 | (DataReader.readUByte() & 0xff) << 8 | DataReader.readUByte() & 0xff;
			speedLineColorB = 0xff000000 | DataReader.readUByte() << 16 | (DataReader.readUByte() & 0xff) << 8 | DataReader.readUByte() & 0xff;
			// high nibble: lane count, low nibble: bit mask of active lanes
			byte laneByte;
			laneCount = (byte) (((laneByte = (byte) DataReader.readUByte()) & 0x70) >> 4);
			laneMask = (byte) (laneByte & 0xf);
			// A lane count of zero throws here, and the catch returns with the rest of the track
			// unread. Example: roadHalfWidth 300 and 3 lanes give laneWidth 200 and laneOffset
			// -200, so lane centres lie at -200, 0 and 200.
			laneWidth = roadHalfWidth * 2 / laneCount;
			laneOffset = -(laneWidth * laneCount) / 2 + laneWidth / 2;
			activeLaneCount = 0;
			// Only the first laneCount bits of the mask are counted.
			for (int lane = 0; lane < laneCount; lane++) {
				if ((laneMask >> lane & 1) == 1) {
					activeLaneCount++;
				}
			}
			colorBackground = 0xff000000 | DataReader.readUByte() << 16 | (DataReader.readUByte() & 0xff) << 8 | DataReader.readUByte() & 0xff;
			DataReader.readUByte();
			DataReader.readUByte();
			DataReader.readUByte();
			ambientIndex = DataReader.readUByte();
			// 255 in the file means none, stored as -1.
			if (ambientIndex == 255) {
				ambientIndex = -1;
			}
			// Read only to advance the reader; their order and widths must match the file.
			DataReader.readUByte();
			DataReader.readUByte();
			DataReader.readUByte();
			DataReader.readUByte();
			DataReader.readUByte();
			DataReader.readUByte();
			DataReader.readUByte();
			DataReader.readUByte();
			DataReader.readUByte();
			DataReader.readUByte();
			DataReader.readUByte();
			DataReader.readUByte();
			DataReader.readUByte();
			DataReader.readUByte();
			DataReader.readUByte();
			DataReader.readUShort();
			DataReader.readUShort();
			DataReader.readUShort();
			wallColorEven = 0xff000000 | DataReader.readUByte() << 16 | (DataReader.readUByte() & 0xff) << 8 | DataReader.readUByte() & 0xff;
			wallColorOdd = 0xff000000 | DataReader.readUByte() << 16 | (DataReader.readUByte() & 0xff) << 8 | DataReader.readUByte() & 0xff;
			DataReader.readUShort();
			DataReader.readUByte();
			DataReader.readUByte();
			DataReader.readUByte();
			lightCount = DataReader.readUByte();
			// With no lights the arrays are null, so users must check lightCount first.
			if (lightCount != 0) {
				lightColors = new int[lightCount];
				lightX = new short[lightCount];
				lightY = new short[lightCount];
				for (int n = 0; n < lightCount; n++) {
					lightColors[n] = 0xff000000 | DataReader.readUByte() << 16 | (DataReader.readUByte() & 0xff) << 8 | DataReader.readUByte() & 0xff;
					lightX[n] = (short) DataReader.readUShort();
					lightY[n] = (short) DataReader.readUShort();
				}
			} else {
				lightColors = null;
				lightX = null;
				lightY = null;
			}
			int objectTypeTotal;
			// With zero object types the object arrays keep whatever the previous track left.
			if ((objectTypeTotal = DataReader.readUShort()) > 0) {
				objectX = new int[objectTypeTotal];
				objectY = new int[objectTypeTotal];
				objectSprites = new short[objectTypeTotal][];
				objectShadows = new short[objectTypeTotal][];
				for (int n = 0; n < objectTypeTotal; n++) {
					// 255 stands for "none"
					int rawSprite;
					int sprite = (rawSprite = DataReader.readUByte()) == 255 ? -1 : rawSprite;
					int rawFrame;
					int frame = (rawFrame = DataReader.readUByte()) == 255 ? -1 : rawFrame;
					int rawShadowSprite;
					int shadowSprite = (rawShadowSprite = DataReader.readUByte()) == 255 ? -1 : rawShadowSprite;
					int rawShadowFrame;
					int shadowFrame = (rawShadowFrame = DataReader.readUByte()) == 255 ? -1 : rawShadowFrame;
					// A type gets a sprite entry only when both sprite and frame are given,
					// otherwise it stays null; the shadow works the same way.
					if (sprite >= 0 && frame >= 0) {
						objectSprites[n] = new short[2];
						objectSprites[n][0] = (short) sprite;
						objectSprites[n][1] = (short) frame;
					}
					if (shadowSprite >= 0 && shadowFrame >= 0) {
						objectShadows[n] = new short[3];
						objectShadows[n][0] = (short) shadowSprite;
						objectShadows[n][1] = (short) shadowFrame;
						objectShadows[n][2] = 0;
					}
					objectX[n] = DataReader.readUShort();
					objectY[n] = DataReader.readUShort();
				}
			}
			scriptCount = DataReader.readUShort();
			if (scriptCount > 0) {
				scriptLengths = new byte[scriptCount];
				scriptCommands = new short[scriptCount][][];
				scriptPoints = new short[scriptCount][];
				for (int n = 0; n < scriptCount; n++) {
					int pointTotal;
					if ((pointTotal = DataReader.readUByte()) > 0) {
						scriptPoints[n] = new short[pointTotal * 2];
						for (int p = 0; p < scriptPoints[n].length; p++) {
							scriptPoints[n][p] = (short) DataReader.readUShort();
						}
					}
					// The length is stored as a byte, so a count above 127 turns negative and the
					// allocation below throws.
					scriptLengths[n] = (byte) DataReader.readUByte();
					scriptCommands[n] = new short[scriptLengths[n]][];
					for (int cmd = 0; cmd < scriptLengths[n]; cmd++) {
						byte type;
						short[] command;
						int lastIndex;
						int lastValue;
						// Operand layouts: type 0 has three byte operands, types 1 and 3 four
						// ushorts, type 2 six ushorts; the last operand of each is stored after
						// the branches.
						if ((type = (byte) DataReader.readUByte()) == 0) {
							scriptCommands[n][cmd] = new short[4];
							scriptCommands[n][cmd][0] = type;
							scriptCommands[n][cmd][1] = (short) DataReader.readUByte();
							scriptCommands[n][cmd][2] = (short) DataReader.readUByte();
							command = scriptCommands[n][cmd];
							lastIndex = 3;
							lastValue = DataReader.readUByte();
						} else {
							readCommand: {
								if (type != 1) {
									if (type == 2) {
										scriptCommands[n][cmd] = new short[7];
										scriptCommands[n][cmd][0] = type;
										scriptCommands[n][cmd][1] = (short) DataReader.readUShort();
										scriptCommands[n][cmd][2] = (short) DataReader.readUShort();
										scriptCommands[n][cmd][3] = (short) DataReader.readUShort();
										scriptCommands[n][cmd][4] = (short) DataReader.readUShort();
										scriptCommands[n][cmd][5] = (short) DataReader.readUShort();
										command = scriptCommands[n][cmd];
										lastIndex = 6;
										break readCommand;
									}
									// Any other type reads no operands and leaves the command
									// null.
									if (type != 3) {
										continue;
									}
								}
								scriptCommands[n][cmd] = new short[5];
								scriptCommands[n][cmd][0] = type;
								scriptCommands[n][cmd][1] = (short) DataReader.readUShort();
								scriptCommands[n][cmd][2] = (short) DataReader.readUShort();
								scriptCommands[n][cmd][3] = (short) DataReader.readUShort();
								command = scriptCommands[n][cmd];
								lastIndex = 4;
							}
							lastValue = DataReader.readUShort();
						}
						command[lastIndex] = (short) lastValue;
					}
				}
			}
			zoneCount = DataReader.readUShort();
			if (zoneCount > 0) {
				zoneStarts = new int[zoneCount];
				zoneTypes = new byte[zoneCount];
				zoneColors = new int[zoneCount][2];
				for (int n = 0; n < zoneCount; n++) {
					zoneStarts[n] = DataReader.readUShort();
					zoneTypes[n] = (byte) DataReader.readUByte();
					for (int c = 0; c < 2; c++) {
						zoneColors[n][c] = 0xff000000 | DataReader.readUByte() << 16 | (DataReader.readUByte() & 0xff) << 8 | DataReader.readUByte() & 0xff;
					}
				}
			}
			propCount = DataReader.readUShort();
			if (propCount > 0) {
				propTypes = new byte[propCount];
				propValues = new short[propCount];
				for (int n = 0; n < propCount; n++) {
					propTypes[n] = (byte) DataReader.readUByte();
					propValues[n] = (short) DataReader.readUShort();
				}
			}
			// Eight two-int point buffers, reallocated on every track load.
			Vehicle.pointBuffer = new int[8][];
			for (int n = 0; n < 8; n++) {
				Vehicle.pointBuffer[n] = new int[2];
			}
			DataReader.readUByte();
			// Each segment takes five bytes across the three lists below (packed ushort, object
			// ushort, flag byte), so skipping count * 5 passes one whole earlier block.
			for (int n = 0; n < skippedBlocks; n++) {
				segmentCount = DataReader.readUShort();
				DataReader.skip(segmentCount * 5);
			}
			segmentCount = DataReader.readUShort();
			segmentCurves = new int[segmentCount];
			segmentSlopes = new int[segmentCount];
			segmentLengths = new byte[segmentCount];
			for (int n = 0; n < segmentCount; n++) {
				// bits 11-15 and 6-10 are signed 5-bit angles, bits 0-5 the length
				int packed;
				int curve;
				// Sign-extends the 5-bit field, so 17 becomes -15; (-15 << 11) / 360 then
				// truncates toward zero to -85.
				if ((curve = (packed = DataReader.readUShort()) >> 11 & 0x1f) > 15) {
					curve -= 32;
				}
				segmentCurves[n] = (curve << 11) / 360;
				int slope;
				if ((slope = packed >> 6 & 0x1f) > 15) {
					slope -= 32;
				}
				segmentSlopes[n] = (slope << 11) / 360;
				segmentLengths[n] = (byte) (packed & 0x3f);
			}
			for (int n = 0; n < segmentCount; n++) {
				short object = (short) DataReader.readUShort();
				// The variant's own object list is indexed by segment, so it needs at least
				// segmentCount entries; a nonzero variant entry wins and the shared list only
				// fills zeros.
				if (trackFlags[n] == 0) {
					trackFlags[n] = object;
				}
				// 0x4000 in the top nibble marks a prop; the low 11 bits index propTypes, whose
				// value indexes objectSprites. For race types 4 and 5 such props are removed
				// unless their frame is 1.
				if ((trackFlags[n] & 0xf000) == 16384) {
					int objectType = propTypes[trackFlags[n] & 0x7ff] & 0xff;
					short frame = objectSprites[objectType][1];
					if ((gameMode == 5 || gameMode == 4) && frame != 1) {
						trackFlags[n] = 0;
					}
				}
			}
			segmentFlags = new byte[segmentCount];
			for (int n = 0; n < segmentCount; n++) {
				segmentFlags[n] = (byte) DataReader.readUByte();
			}
			// Slots 0 to 9 come first; object type n uses slot 10 + n, matching
			// prepareObjectSprites.
			frames = new Image[10 + objectTypeTotal][];
			frameOffsets = new byte[10 + objectTypeTotal][];
			// Traffic is off for race types 2, 3 and 5.
			pendingBonus = gameMode != 5 && gameMode != 2 && gameMode != 3;
			trafficCount = 0;
			// The four view arrays are parallel; index i of each belongs to the same preset.
			cameraTableX = new int[4];
			cameraTableX[0] = 420;
			cameraTableX[1] = 420;
			cameraTableX[2] = 400;
			cameraTableX[3] = 390;
			cameraTableY = new int[4];
			cameraTableY[0] = 128;
			cameraTableY[1] = 128;
			cameraTableY[2] = 120;
			cameraTableY[3] = 115;
			cameraTableZ = new int[4];
			cameraTableZ[0] = 0;
			cameraTableZ[1] = 0;
			cameraTableZ[2] = 10;
			cameraTableZ[3] = 20;
			DataReader.closePack();
			return;
		} catch (Exception e) {
			return;
		}
	}

    private static void prepareObjectSprites(boolean load) {
		for (int n = 0; n < objectSprites.length; n++) {
			if (objectSprites[n] != null) {
				short spriteId = objectSprites[n][0];
				short frame = objectSprites[n][1];
				if (load) {
					int mode = 4;
					if (spriteId == 22) {
						mode = 1;
					}
					buildSpriteFrames(10 + n, spriteId, frame, -1, -1, mode);
				} else {
					requestSprite(spriteId);
				}
				short shadowId;
				if (objectShadows[n] != null && (shadowId = objectShadows[n][0]) >= 0 && !load) {
					requestSprite(shadowId);
				}
			}
		}
		// Sheets are released only after every object type has been built, so a sheet shared by
		// several types is not dropped before its last user.
		if (load) {
			for (int n = 0; n < objectSprites.length; n++) {
				if (objectSprites[n] != null) {
					freeSprite(objectSprites[n][0]);
				}
				Sprite shadow;
				// With load true each shadow sheet must already be in sprites[]; only those still
				// holding pixelData are built and then freed.
				if (objectShadows[n] != null && (shadow = sprites[objectShadows[n][0]]).pixelData != null) {
					shadow.buildImages(0, 0, -1, -1);
					shadow.clearCache();
				}
			}
		}
	}

    private static void buildRoadImages(int index) throws Exception {
		shiftPixels(textureImages[index], textureBuffer, 0, 64, 0, 0, 64, 16);
		textureImages[index] = null;
		createRoadImages(textureBuffer, roadImages[index], 22, 712, roadColorA, roadColorB, roadParams[5], roadParams[6], roadParams[4]);
	}

    private static void createRoadImages(int[] texture, Image[] images, int minWidth, int maxWidth, int wideColor, int narrowColor, int narrowLimit, int wideLimit, int scale) {
		int imageIndex = 0;
		// pixelBuffer must hold width * 2 ints, up to 1424 for the widths used here.
		for (int width = minWidth; width <= maxWidth; width += 8) {
			int blend = 0;
			int color = 0;
			// blend is 0 at a limit and reaches 256 at the matching end width. Example: wideLimit
			// 500, maxWidth 712, width 606 gives (106 << 8) / 212 = 128, half tint. A limit equal
			// to its end width divides by zero once a width reaches it.
			if (width >= wideLimit) {
				blend = (width - wideLimit << 8) / (maxWidth - wideLimit);
				color = wideColor;
			} else if (width <= narrowLimit) {
				blend = (width - narrowLimit << 8) / (minWidth - narrowLimit);
				color = narrowColor;
			}
			// Example: width 256 gives 1000; with scale 100 that is 150, so texture row 6.
			int textureRow = (256000 / width * 15 / scale) % 16;
			renderRoadRows(texture, pixelBuffer, width, textureRow, 2, color, blend);
			images[imageIndex++] = Image.createRGBImage(pixelBuffer, width, 2, false);
		}
	}

    private static void renderRoadRows(int[] texture, int[] out, int width, int startRow, int rows, int tint, int tintAmount) {
		// 8.8 fixed-point texel step; half the width spans one 64-texel row. Example: width 256
		// gives step 128, half a texel per pixel over 128 pixels.
		int step = 32768 / width;
		for (int r = 0; r < rows; r++) {
			int row;
			// Wraps the row into 0..15.
			for (row = startRow + r; row >= 16; row -= 16) {}
			int position = 64 * row << 8;
			int base = r * width;
			// Only the left half is sampled and mirrored; for an odd width the centre pixel is not
			// written. Widths from createRoadImages are always even.
			for (int x = 0; x < width >> 1; x++) {
				int pixel = texture[position >> 8];
				// The last texel of a row is not blended with the first texel of the next row.
				if (((position >> 8) + 1) % 64 != 0) {
					pixel = blendColor(texture[(position >> 8) + 1], pixel, position & 0xff);
				}
				int color = blendColor(tint, pixel, tintAmount);
				out[base + x] = color;
				out[base + (width - x - 1)] = color;
				position += step;
			}
		}
	}

    private static int blendColor(int colorA, int colorB, int amount) {
		int mask = 16711680;
		int result = -16777216;
		// Out-of-range amounts return an input unchanged, alpha included; blended results are
		// always opaque.
		if (amount <= 0) {
			return colorB;
		}
		if (amount >= 256) {
			return colorA;
		}
		for (; mask > 0; mask >>= 8) {
			// The red product can exceed Integer.MAX_VALUE and turn negative; the sign-extending
			// shift only disturbs bits above the channel, which the mask removes. Example:
			// 0xffffffff with 0xff000000 at 128 gives 0xff7f7f7f.
			result |= (colorA & mask) * amount + (colorB & mask) * (256 - amount) >> 8 & mask;
		}
		return result;
	}

    private static void requestSprite(int id) {
		spriteRequested[id] = true;
	}

    private static Sprite loadSprite(int id, boolean buildAll, int paletteFrom, int paletteTo) throws Exception {
		Sprite sprite;
		(sprite = new Sprite()).loadFrames(DataReader.loadEntry(id), 0, paletteFrom, paletteTo);
		if (buildAll) {
			for (int n = 0; n < sprite.paletteCount; n++) {
				sprite.buildImages(n, paletteFrom, paletteTo, -1);
			}
			sprite.clearCache();
		}
		return sprite;
	}

    private static void loadSpriteSlot(int id, boolean buildAll) throws Exception {
		sprites[id] = loadSprite(id, buildAll, 0, -1);
	}

    private static void freeSprite(int id) {
		sprites[id] = null;
	}

    private static boolean runLoadingStep() throws Exception {
		// Each call runs one step and then advances stepIndex; looping steps decrement it first
		// so the same step repeats with the next loopIndex, one item per call. Step numbers
		// without a case just advance.
		switch (stepIndex) {
			case 1:
				{
					DataReader.openPack(new StringBuffer().append("/3").append(FontTable.languageSuffixes[languageIndex]).toString());
					System.out.println(new StringBuffer().append("111111111111s_selectedLanguage=").append(languageIndex).toString());
					DataReader.loadStringTable(0);
					System.out.println(new StringBuffer().append("----111111111111s_selectedLanguage=").append(languageIndex)
							.toString());
					DataReader.closePack();
					break;
				}
			case 3:
				{
					prepareRace();
					if (backImage == null) {
						backImage = Image.createImage(240, 320);
						backBuffer = backImage.getGraphics();
					}
					carUnlockMasks = new int[carCount][9];
					carColors = new int[carCount][];
					carSpriteIds = new byte[carCount];
					carBaseStats = new short[carCount][6];
					currentSlot = new byte[9];
					previewStats = new int[5];
					carIds = new int[carCount];
					DataReader.openPack("/7");
					loopIndex = 0;
					break;
				}
			case 4:
				// The "/7" reader opened in step 3 stays open across these calls and is closed
				// once every racer is read.
				if (loopIndex < carCount) {
					loadCarInfo(loopIndex);
					stepIndex--;
					loopIndex++;
					break;
				}
				DataReader.closePack();
				break;
			case 5:
				{
					// Steps 6 to 8 read from this reader and step 8 closes it; "/5" opened in step
					// 9 likewise stays open until step 25.
					DataReader.openPack("/4");
					break;
				}
			case 6:
				activeSprite = new Sprite();
				activeSprite = loadSprite(26, false, 0, -1);
				activeSprite.buildImages(1, 0, -1, -1);
				activeSprite.applyTheme(0);
				// The title picture goes into the back buffer, which the title screen (16) shows.
				pushGraphics();
				activeSprite.drawFrame(graphics, 0, 120, 120, 0);
				popGraphics();
				activeSprite.clearCache();
				break;
			case 7:
				System.out.println("IN LOADING 333333333333");
				activeWidget = loadSprite(27, false, 0, -1);
				activeWidget.buildImages(0, 0, -1, -1);
				activeWidget.clearCache();
				break;
			case 8:
				iconSprites = new Sprite[6];
				for (int n = 0; n < 6; n++) {
					iconSprites[n] = loadSprite(28 + n, false, 0, -1);
				}
				DataReader.closePack();
				break;
			case 9:
				{
					DataReader.openPack("/5");
					break;
				}
			case 10:
				fonts[0] = null;
				loadFont(0, 0);
				fonts[0].buildImages(0, 0, -1, -1);
				fonts[0].buildImages(4, 0, -1, -1);
				fonts[0].buildImages(1, 0, -1, -1);
				fonts[0].clearCache();
				break;
			case 12:
				fonts[1] = null;
				loadFont(2, 1);
				break;
			case 13:
				loadFont(3, 2);
				fonts[2].buildImages(0, 0, -1, -1);
				fonts[2].clearCache();
				break;
			case 14:
				loopIndex = 0;
				sprites[9] = loadSprite(9, false, 8, 21);
				break;
			case 16:
				if (loopIndex < carCount) {
					// An id of -1 means the racer has no sprite to load.
					if (carSpriteIds[loopIndex] != -1) {
						loadSpriteSlot(carSpriteIds[loopIndex], false);
					}
					stepIndex--;
					loopIndex++;
					break;
				}
				loopIndex = 0;
				break;
			case 17:
				if (loopIndex < GameConstants.extraSpriteCount) {
					loadSpriteSlot(29 + loopIndex, false);
					loopIndex++;
					stepIndex--;
					break;
				}
				loopIndex = 0;
				break;
			case 18:
				loadSpriteSlot(32, true);
				break;
			case 19:
				loadSpriteSlot(33, true);
				break;
			case 20:
				loadSpriteSlot(34, true);
				loadSpriteSlot(49, true);
				break;
			case 21:
				{
					if (loopIndex < carCount) {
						loadSpriteSlot(carInfo[loopIndex][2], false);
						loopIndex++;
						stepIndex--;
						break;
					}
					byte group;
					// After all racers, the chosen car's first frame is built in its chosen colour.
					ensureImage(group = settings[0], carParts[group][0]);
					loopIndex = 0;
					break;
				}
			case 22:
				loadSpriteSlot(45, true);
				break;
			case 23:
				loadSpriteSlot(46, false);
				loadSpriteSlot(47, true);
				break;
			case 24:
				loadSpriteSlot(48, false);
				break;
			case 25:
				loadSpriteSlot(50, true);
				DataReader.closePack();
				break;
			case 31:
				{
					DataReader.openPack("/1");
					loadPartData(5);
					byte largestGroup = 0;
					for (int n = 0; n < 9; n++) {
						if (largestGroup < partCounts[n]) {
							largestGroup = partCounts[n];
						}
					}
					// The order arrays must hold the largest group, all racers, all tracks, or 9
					// entries, whichever is most.
					int size = Math.max(Math.max(Math.max(largestGroup, carCount), modeCount), 9);
					activeFlags = new byte[size];
					itemCount = 0;
					itemWidths = new int[size];
					DataReader.closePack();
					break;
				}
			case 32:
				{
					animData = new byte[modeCount][][];
					animParams = new int[modeCount][][];
					DataReader.openPack("/2");
					for (int track = 0; track < modeCount; track++) {
						DataReader.openEntry(modeInfo[track][0]);
						int variantTotal = DataReader.readUByte();
						animData[track] = new byte[variantTotal][32];
						animParams[track] = new int[variantTotal][10];
						for (int v = 0; v < variantTotal; v++) {
							// Fields are stored out of file order; these 14 bytes plus the 32-byte
							// label are the 7 + 1 + 38 bytes loadTrack steps over.
							animParams[track][v][0] = DataReader.readUByte();
							animParams[track][v][6] = DataReader.readUShort();
							animParams[track][v][7] = DataReader.readUShort();
							animParams[track][v][8] = DataReader.readUShort();
							animParams[track][v][1] = DataReader.readUByte();
							animParams[track][v][9] = DataReader.readUByte();
							animParams[track][v][2] = DataReader.readUByte();
							animParams[track][v][3] = DataReader.readUShort();
							animParams[track][v][4] = DataReader.readUByte();
							animParams[track][v][5] = DataReader.readUByte();
							DataReader.readBytes(animData[track][v], 0, 32);
							// Checkpoints (5 bytes each) and objects (2 bytes each) are skipped as
							// in loadTrack.
							DataReader.skip(5 * DataReader.readUByte());
							DataReader.skip(DataReader.readUShort() * 2);
							// For types 2 and 3 these three values are scaled by 1000.
							if (animParams[track][v][0] == 3 || animParams[track][v][0] == 2) {
								animParams[track][v][6] *= 1000;
								animParams[track][v][7] *= 1000;
								animParams[track][v][8] *= 1000;
							}
						}
					}
					DataReader.closePack();
					break;
				}
			case 33:
				{
					DataReader.openPack("/6");
					DataReader.loadSound(0);
					DataReader.loadSound(1);
					DataReader.loadSound(7);
					DataReader.closePack();
					break;
				}
			case 34:
				DataReader.prepareSound(returnScreen == 36 ? 1 : 0, 0);
				setupRace();
				break;
			case 35:
				searchResult = findLevelIndex(searchKey);
				break;
			case 37:
				finishLoading();
				break;
			// Returns without advancing, so later calls keep returning true.
			case 39:
				return true;
			default:
				break;
		}
		stepIndex++;
		return false;
	}

    private static void unloadLevel() throws Exception {
        Game.backImage = null;
        Game.backBuffer = null;
        // A negative selection setting falls back to set 1, as in the load steps, so the same
        // sprite is spared.
        final byte selection = (byte) ((Game.settings[4] < 0) ? 1 : Game.settings[4]);
        final int keptSprite = GameConstants.unlockItems[selection][1];
        for (int index = 0; index < 51; ++index) {
            if (index != keptSprite) {
                freeSprite(index);
            }
        }
        DataReader.stopSound(0);
        DataReader.resetChannel(0);
        DataReader.unloadSound(0);
        DataReader.unloadSound(1);
        DataReader.unloadSound(7);
        Game.statScales = null;
        Game.partGroupNameIds = null;
        Game.partGroupIcons = null;
        Game.partCounts = null;
        Game.partNameIds = null;
        Game.compressedTexts = null;
        Game.partStats = null;
        Game.previewStats = null;
        Game.carUnlockMasks = null;
        Game.currentSlot = null;
        Game.activeFlags = null;
        Game.animData = null;
        Game.animParams = null;
        Game.carIds = null;
        releaseSprites();
        DataReader.freeMemory();
        if (Game.iconSprites != null) {
            for (int index = 0; index < Game.iconSprites.length; ++index) {
                // Each sprite's data is freed before the array slot is cleared.
                Game.iconSprites[index].clearCache();
                Game.iconSprites[index] = null;
            }
            Game.iconSprites = null;
        }
        Game.statusText = null;
        Game.activeWidget = null;
    }

    private static boolean runLoadStep2() throws Exception {
        switch (Game.stepIndex) {
            case 1 -> {
                saveGameData();
                Game.spriteRequested = new boolean[51];
                DataReader.openPack(new StringBuffer().append("/3").append(FontTable.languageSuffixes[Game.languageIndex]).toString());
                System.out.println(new StringBuffer().append("22222222222 s_selectedLanguage=").append(Game.languageIndex).toString());
                DataReader.loadStringTable(1);
                Game.bonusTable = new int[10][3];
            }
            case 2 -> {
                DataReader.openPack("/6");
                DataReader.loadSound(2 + Game.settings[5]);
                DataReader.loadSound(5);
                DataReader.loadSound(6);
                DataReader.loadSound(7);
                DataReader.playSound(2 + Game.settings[5], 0);
                Game.sliceSegments = new int[8];
                Game.sliceX = new int[9];
                Game.sliceDepth = new int[9];
                Game.sliceY = new int[9];
                Game.sliceDirX = new int[8];
                Game.sliceDirDepth = new int[8];
                Game.sliceDirY = new int[8];
                Game.sliceScale = new int[9];
                Game.sliceClipBottom = new int[8];
                Game.clipLeft = new int[9];
                Game.sliceClipWidth = new int[9];
                Game.frameSizes = new short[8];
                Game.frameCells = new Vehicle[8][10];
                Game.farCount = new short[8];
                Game.farObjs = new Vehicle[8][10];
                Game.quadTopX = new int[9];
                Game.quadTopY = new int[9];
                Game.sliceWidth = new int[9];
                Game.buttonImage = Image.createImage(120, 100);
            }
            case 3 -> {
                if (Game.quickRace) {
                    loadTrack(Game.modeInfo[Game.quickRaceIndex][0], 0);
                } else {
                    loadTrack(Game.modeInfo[Game.settings[1]][0], Game.settings[2]);
                }
            }
            case 5 -> {
                DataReader.openPack("/4");
                Game.farLayerImage = DataReader.loadImage(Game.roadParams[0]);
                Game.fgImage = DataReader.loadImage(Game.roadParams[1]);
                Game.textureBuffer = new int[1024];
                Game.textureImages = new Image[2];
                Game.roadImages = new Image[2][87];
                Game.loopIndex = 0;
            }
            case 6 -> {
                Game.textureImages[Game.loopIndex] = DataReader.loadImage(Game.roadParams[2 + Game.loopIndex]);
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
                // Runs for loopIndex 0 and 1 on consecutive calls. It needs roadParams and
                // textureBuffer, which step 8 drops.
                buildRoadImages(Game.loopIndex++);
                if (Game.loopIndex < 2) {
                    --Game.stepIndex;
                }
            }
            case 8 -> {
                Game.laneImageWidths = new short[87];
                for (int index = 0; index < 87; ++index) {
                    if (Game.roadImages[0][index] != null) {
                        // Each frame's width is split evenly across the layers, for example 240 /
                        // 3 gives 80. Missing frames keep 0, and a laneCount of 0 would throw
                        // ArithmeticException.
                        Game.laneImageWidths[index] = (short) (Game.roadImages[0][index].getWidth() / Game.laneCount);
                    }
                }
                // Steps 5 to 7 are the last users of the header parameters and load buffer, so
                // both are released here.
                Game.roadParams = null;
                Game.textureBuffer = null;
            }
            case 9 -> {
                DataReader.closePack();
            }
            case 10 -> {
                prepareObjectSprites(false);
            }
            case 11 -> {
                requestSprite(6);
                requestSprite(8);
                requestSprite(7);
            }
            case 12 -> {
                requestSprite(26);
                requestSprite(47);
                requestSprite(28);
                requestSprite(27);
            }
            case 13 -> {
                Game.player = new Vehicle(0);
                // The returned index is the sprite used for the player's body. Steps 17 to 20
                // depend on it.
                Game.bodySpriteId = loadVehicleData(Game.carInfo[Game.settings[0]][0], Game.player);
                requestSprite(Game.bodySpriteId);
                if (!Game.player.noDetailSprite) {
                    requestSprite(9);
                }
                Game.roadblockCars = new Vehicle[2];
                for (int index = 0; index < 2; ++index) {
                    Game.roadblockCars[index] = new Vehicle(4);
                }
                // Game modes 2 and 3 run without the AI car, ghost car, panel top and fuel gauge.
                // The same mode test guards their sprite work in steps 15, 18, 22 and 24.
                if (Game.gameMode != 2 && Game.gameMode != 3) {
                    requestSprite(5);
                    Game.trafficCar = new Vehicle(2);
                    Game.trafficCar.stats = new short[12];
                    Game.trafficCar.stats[6] = 120;
                    Game.trafficCar.stats[9] = 200;
                }
                if (Game.gameMode != 2 && Game.gameMode != 3) {
                    Game.rivalCar = new Vehicle(1);
                    Game.rivalCar.copyFrom(Game.player);
                    // The ghost copies the player's parameters but keeps only half of entry 9, for
                    // example 240 becomes 120.
                    Game.rivalCar.stats[9] /= 2;
                }
                if (Game.gameMode != 2 && Game.gameMode != 3) {
                    Game.copCar = new Vehicle(3);
                    loadVehicleData(10, Game.copCar);
                    Game.copCar.stats[9] /= 2;
                    requestSprite(11);
                }
                Game.helicopter = new Vehicle(5);
                requestSprite(4);
                if (Game.gameMode != 2 && Game.gameMode != 3) {
                    Game.escortCar = new Vehicle(6);
                    Game.escortCar.stats = new short[12];
                    Game.escortCar.stats[6] = 200;
                    Game.escortCar.stats[9] = 200;
                    requestSprite(23);
                }
                if (Game.gameMode != 2 && Game.gameMode != 3) {
                    requestSprite(23);
                }
                requestSprite(3);
                Game.loopIndex = 0;
                // The pack stays open so step 14 can cache every sprite marked above from it.
                DataReader.openPack("/5");
            }
            case 14 -> {
                // Skips unmarked indices and caches one marked sprite per call, repeating the step
                // until all 51 indices have been checked. Then the pack is closed.
                while (Game.loopIndex < 51 && !Game.spriteRequested[Game.loopIndex]) {
                    ++Game.loopIndex;
                }
                if (Game.loopIndex < 51) {
                    loadSpriteSlot(Game.loopIndex, false);
                    ++Game.loopIndex;
                    --Game.stepIndex;
                } else {
                    Game.loopIndex = 0;
                    DataReader.closePack();
                }
            }
            case 15 -> {
                // any colour that is not fully transparent becomes a translucent shadow tone
                for (int index = 0; index < Game.sprites[7].palettes[0].length; ++index) {
                    if ((Game.sprites[7].palettes[0][index] & ~0xffffff) != 0) {
                        Game.sprites[7].palettes[0][index] = 1711276032;
                    }
                }
                // Images are built before clearCache in every pair here, because the source data is
                // gone afterwards.
                if (Game.gameMode != 2 && Game.gameMode != 3) {
                    Game.sprites[11].buildImages(0, 0, -1, -1);
                    Game.sprites[11].clearCache();
                }
                Game.sprites[6].buildImages(0, 0, -1, -1);
                Game.sprites[6].clearCache();
                Game.sprites[8].buildImages(0, 0, -1, -1);
                Game.sprites[8].clearCache();
                Game.sprites[7].buildImages(0, 0, -1, -1);
                Game.sprites[7].clearCache();
            }
            case 16 -> {
                Game.sprites[4].buildImages(0, 0, -1, -1);
                Game.sprites[4].clearCache();
                Game.sprites[26].buildImages(0, 0, -1, -1);
                Game.sprites[26].clearCache();
                Game.sprites[47].buildImages(0, 0, -1, -1);
                Game.sprites[47].clearCache();
                Game.sprites[28].buildImages(0, 0, -1, -1);
                Game.sprites[28].clearCache();
                Game.sprites[27].buildImages(0, 0, -1, -1);
                Game.sprites[27].clearCache();
                // A negative selection setting is treated as set 1. unloadLevel and
                // releaseResources use the same rule to spare this sprite.
                final byte selection = (byte) ((Game.settings[4] < 0) ? 1 : Game.settings[4]);
                final int selectedSprite = GameConstants.unlockItems[selection][1];
                Game.sprites[selectedSprite].buildImages(0, 0, -1, -1);
                Game.sprites[selectedSprite].clearCache();
            }
            case 17 -> {
                // The font slot shares the sprite object with sprites[3] rather than holding a
                // separate copy.
                Game.fonts[2] = Game.sprites[3];
                Game.fonts[2].fontMetrics = Game.fontMetrics[2];
                Game.fonts[2].buildImages(0, 0, -1, -1);
                Game.backgroundSprite = Game.sprites[26];
                // The Vehicle sprite references are set only after steps 15 and 16 built the
                // images they draw from. releaseResources clears them again.
                Vehicle.bodySprite = Game.sprites[Game.bodySpriteId];
                Vehicle.copSprite = Game.sprites[11];
                Vehicle.effectSprite = Game.sprites[6];
                Vehicle.nitroSprite = Game.sprites[8];
                Vehicle.shadowSprite = Game.sprites[7];
                Vehicle.helicopterSprite = Game.sprites[4];
            }
            case 18 -> {
                if (Game.gameMode != 2 && Game.gameMode != 3) {
                    int color;
                    // The random colour is pushed one step on when it matches the player's slot
                    // colour, wrapping at the palette count. With 4 palettes, a draw of 3 that
                    // matches becomes 0.
                    if ((color = DataReader.randomInt(0, Game.sprites[Game.bodySpriteId].paletteCount)) == Game.carParts[Game.settings[0]][0]) {
                        color = (color + 1) % Game.sprites[Game.bodySpriteId].paletteCount;
                    }
                    Game.sprites[Game.bodySpriteId].applyTheme(color);
                    final Sprite bodySprite = Game.sprites[Game.bodySpriteId];
                    final int firstRecord = bodySprite.getRecordKind(2, 0);
                    // Frame sets 0 and 1 are built in this different colour. Step 20 later
                    // restores the slot's own colour on the same sprite.
                    buildSpriteFrames(0, Game.bodySpriteId, firstRecord, -1, -1, 4);
                    final int secondRecord = Game.sprites[Game.bodySpriteId].getRecordKind(1, 0);
                    int frameSet;
                    int spriteIndex;
                    int recordKind;
                    int detailIndex;
                    int detailRecord;
                    if (Game.player.noDetailSprite) {
                        frameSet = 1;
                        spriteIndex = Game.bodySpriteId;
                        recordKind = secondRecord;
                        detailIndex = -1;
                        detailRecord = -1;
                    } else {
                        Game.sprites[9].applyTheme(0);
                        frameSet = 1;
                        spriteIndex = Game.bodySpriteId;
                        recordKind = secondRecord;
                        detailIndex = 9;
                        detailRecord = Game.sprites[9].getRecordKind(Game.player.stats[10], 0);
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
                final Sprite detailSprite = Game.sprites[9];
                final byte palette = Game.carParts[Game.settings[0]][1];
                // The first pass uses the part set from stats[10] and the second the set from
                // stats[11].
                final int slot = Game.loopIndex == 0 ? Game.player.stats[10] : Game.player.stats[11];
                for (int slotIndex = 0; slotIndex < detailSprite.getSlotKind(slot); ++slotIndex) {
                    final int record = detailSprite.getRecordKind(slot, slotIndex);
                    for (int partIndex = 0; partIndex < detailSprite.getPartCount(record); ++partIndex) {
                        final int part = detailSprite.getPartFrame(record, partIndex);
                        detailSprite.buildImages(palette, part, part, -1);
                    }
                }
                ++Game.loopIndex;
                if (Game.loopIndex < 2) {
                    --Game.stepIndex;
                } else {
                    // The source data is freed only after both passes, since each pass builds
                    // images from it.
                    detailSprite.clearCache();
                    detailSprite.applyTheme(palette);
                    // Vehicle keeps its own reference to the detail sprite before index 9 is
                    // cleared.
                    Vehicle.detailSprite = detailSprite;
                    freeSprite(9);
                }
            }
            case 20 -> {
                final Sprite bodySprite = Game.sprites[Game.bodySpriteId];
                final byte palette = Game.carParts[Game.settings[0]][0];
                bodySprite.applyTheme(palette);
                bodySprite.buildImages(palette, 0, -1, -1);
                bodySprite.clearCache();
            }
            case 22 -> {
                if (Game.gameMode != 2 && Game.gameMode != 3) {
                    buildSpriteFrames(3, 5, 2, -1, -1, 3);
                    buildSpriteFrames(2, 5, 1, -1, -1, 3);
                    freeSprite(5);
                }
            }
            case 23 -> {
                buildSpriteFrames(5, 7, 1, -1, -1, 1);
                prepareObjectSprites(true);
            }
            case 24 -> {
                if (Game.gameMode != 2 && Game.gameMode != 3) {
                    final Sprite gaugeSprite;
                    (gaugeSprite = Game.sprites[23]).buildImages(0, 0, -1, -1);
                    gaugeSprite.clearCache();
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
                applyStatsToCar(Game.player, Game.installedStats);
            }
            case 26 -> {
                Game.bufferImage = Image.createImage(191, 26);
                Game.bufferGraphics = Game.bufferImage.getGraphics();
                Game.popupIds = new int[1];
                Game.bonusQueueTimers = new int[1];
                Game.popupChained = new boolean[1];
                resetLevel();
            }
            case 27 -> {
                // The marks are only needed between steps 13 and 14.
                Game.spriteRequested = null;
            }
            case 28 -> {
                return true;
            }
        }
        ++Game.stepIndex;
        return false;
    }

    private static void releaseResources() throws Exception {
        Game.roadParams = null;
        Game.buttonImage = null;
        DataReader.stopSound(0);
        DataReader.resetChannel(0);
        // The same sound index loaded in step 2 must be unloaded here, so settings[5] must not
        // change while the level is loaded.
        DataReader.unloadSound(2 + Game.settings[5]);
        DataReader.unloadSound(5);
        DataReader.unloadSound(6);
        DataReader.unloadSound(7);
        Game.sliceSegments = null;
        Game.sliceX = null;
        Game.sliceDepth = null;
        Game.sliceY = null;
        Game.sliceDirX = null;
        Game.sliceDirDepth = null;
        Game.sliceDirY = null;
        Game.sliceScale = null;
        Game.sliceClipBottom = null;
        Game.clipLeft = null;
        Game.sliceClipWidth = null;
        Game.frameSizes = null;
        Game.farCount = null;
        Game.edgeData = null;
        if (Game.frameCells != null) {
            // Inner arrays are cleared before the outer reference is dropped.
            for (int index = 0; index < Game.frameCells.length; ++index) {
                Game.frameCells[index] = null;
            }
            Game.frameCells = null;
        }
        if (Game.farObjs != null) {
            for (int index = 0; index < Game.farObjs.length; ++index) {
                Game.farObjs[index] = null;
            }
            Game.farObjs = null;
        }
        Game.quadTopX = null;
        Game.quadTopY = null;
        Game.sliceWidth = null;
        Game.farLayerImage = null;
        Game.fgImage = null;
        Game.segmentCurves = null;
        Game.segmentSlopes = null;
        Game.segmentLengths = null;
        Game.lightColors = null;
        Game.lightX = null;
        Game.lightY = null;
        Game.objectX = null;
        Game.objectY = null;
        Game.laneImageWidths = null;
        if (Game.objectSprites != null) {
            for (int index = 0; index < Game.objectSprites.length; ++index) {
                Game.objectSprites[index] = null;
            }
            Game.objectSprites = null;
        }
        if (Game.objectShadows != null) {
            for (int index = 0; index < Game.objectShadows.length; ++index) {
                Game.objectShadows[index] = null;
            }
            Game.objectShadows = null;
        }
        Game.propTypes = null;
        Game.propValues = null;
        Game.trackFlags = null;
        Game.segmentFlags = null;
        if (Game.roadImages != null) {
            for (int set = 0; set < Game.roadImages.length; ++set) {
                if (Game.roadImages[set] != null) {
                    for (int frame = 0; frame < Game.roadImages[set].length; ++frame) {
                        Game.roadImages[set][frame] = null;
                    }
                }
                Game.roadImages[set] = null;
            }
            Game.roadImages = null;
        }
        Game.scriptLengths = null;
        Game.scriptPoints = null;
        if (Game.scriptCommands != null) {
            for (int anim = 0; anim < Game.scriptCommands.length; ++anim) {
                if (Game.scriptCommands[anim] != null) {
                    for (int frame = 0; frame < Game.scriptCommands[anim].length; ++frame) {
                        Game.scriptCommands[anim][frame] = null;
                    }
                    Game.scriptCommands[anim] = null;
                }
            }
            Game.scriptCommands = null;
        }
        Game.cameraTableX = null;
        Game.cameraTableY = null;
        Game.cameraTableZ = null;
        Vehicle.bodySprite = null;
        Vehicle.detailSprite = null;
        Vehicle.copSprite = null;
        Vehicle.effectSprite = null;
        Vehicle.nitroSprite = null;
        Vehicle.shadowSprite = null;
        Vehicle.helicopterSprite = null;
        Game.backgroundSprite = null;
        if (Game.player != null) {
            Game.player.release();
            Game.player = null;
        }
        if (Game.escortCar != null) {
            Game.escortCar.release();
            Game.escortCar = null;
        }
        if (Game.helicopter != null) {
            Game.helicopter.release();
            Game.helicopter = null;
        }
        if (Game.copCar != null) {
            Game.copCar.release();
            Game.copCar = null;
        }
        if (Game.trafficCar != null) {
            Game.trafficCar.release();
            Game.trafficCar = null;
        }
        if (Game.rivalCar != null) {
            Game.rivalCar.release();
            Game.rivalCar = null;
        }
        if (Game.roadblockCars != null) {
            for (int index = 0; index < Game.roadblockCars.length; ++index) {
                if (Game.roadblockCars[index] != null) {
                    Game.roadblockCars[index].release();
                    Game.roadblockCars[index] = null;
                }
            }
            Game.roadblockCars = null;
        }
        if (Vehicle.sharedTable != null) {
            for (int index = 0; index < Vehicle.sharedTable.length; ++index) {
                Vehicle.sharedTable[index] = null;
            }
            Vehicle.sharedTable = null;
        }
        Game.popupIds = null;
        Game.bonusQueueTimers = null;
        Game.popupChained = null;
        if (Game.frameOffsets != null) {
            for (int index = 0; index < Game.frameOffsets.length; ++index) {
                Game.frameOffsets[index] = null;
            }
            Game.frameOffsets = null;
        }
        if (Game.frames != null) {
            for (int index = 0; index < Game.frames.length; ++index) {
                Game.frames[index] = null;
            }
            Game.frames = null;
        }
        if (Game.spriteCoords != null) {
            for (int index = 0; index < Game.spriteCoords.length; ++index) {
                Game.spriteCoords[index] = null;
            }
            Game.spriteCoords = null;
        }
        Game.bufferImage = null;
        Game.bufferGraphics = null;
        Vehicle.frameCache = null;
        Vehicle.imageCache = null;
        DataReader.freeMemory();
        final byte selection = (byte) ((Game.settings[4] < 0) ? 1 : Game.settings[4]);
        final int keptSprite = GameConstants.unlockItems[selection][1];
        for (int index = 0; index < 51; ++index) {
            if (index != keptSprite) {
                freeSprite(index);
            }
        }
        Game.zoneStarts = null;
        Game.zoneTypes = null;
        Game.zoneColors = null;
        Vehicle.byteTables = null;
        releaseSprites();
    }

    private static boolean runTitleStep() throws Exception {
        switch (Game.stepIndex) {
            case 1 -> {
                DataReader.openPack(new StringBuffer().append("/3").append(FontTable.languageSuffixes[Game.languageIndex]).toString());
                System.out.println(new StringBuffer().append("3333333 s_selectedLanguage=").append(Game.languageIndex).toString());
                DataReader.loadStringTable(0);
                System.out.println(new StringBuffer().append("----333 s_selectedLanguage=").append(Game.languageIndex).toString());
                DataReader.closePack();
            }
            case 3 -> {
                saveGameData();
                // The 240 x 320 screen buffer is created once and reused on later passes through
                // the title.
                if (Game.backImage == null) {
                    Game.backImage = Image.createImage(240, 320);
                    Game.backBuffer = Game.backImage.getGraphics();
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
                loadFont(0, 0);
                // Builds palettes 0, 4 and 1 of the first font before its source data is freed.
                Game.fonts[0].buildImages(0, 0, -1, -1);
                Game.fonts[0].buildImages(4, 0, -1, -1);
                Game.fonts[0].buildImages(1, 0, -1, -1);
                Game.fonts[0].clearCache();
            }
            case 12 -> {
                Game.fonts[1] = null;
                loadFont(2, 1);
            }
            case 13 -> {
                Game.loopIndex = 0;
                // Resets the counter that later steps may use.
                Game.sprites[9] = loadSprite(9, false, 8, 21);
            }
            case 14 -> {
                loadSpriteSlot(33, true);
            }
            case 15 -> {
                loadSpriteSlot(47, true);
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
        if (Game.slowMotion) {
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
        Game.graphics.translate(x - Game.scrollX, y - Game.scrollY);
        Game.scrollX = x;
        Game.scrollY = y;
    }

    private static void resetClip() {
        // Limits drawing to the 240 x 235 band starting at y 54.
        setClipRect(0, 54, 240, 235);
    }

    private static void setClipRect(final int x, final int y, final int width, final int height) {
        // The shake offset is subtracted so the clip stays fixed on screen while the drawn content
        // moves.
        Game.graphics.setClip(x - Game.scrollX, y - Game.scrollY, width, height);
    }

    private static void intersectClip(final int x, final int y, final int width, final int height) {
        // Narrows the existing clip. Like setClipRect, it takes screen coordinates and cancels the
        // current shake offset.
        Game.graphics.clipRect(x - Game.scrollX, y - Game.scrollY, width, height);
    }

    private static void drawInterface() throws Exception {
        System.out.println("________________Interface_draw()");
        translateView(0, 0);
        // 3276 is about 0.8 of 4096. The marker moves from y = 140 toward 240. For example, 1638
        // gives 190.
        if (introSlideProgress < 3276 && settings[4] == 0) {
            if (barValueA < barValueB) {
                fonts[2].applyTheme(0);
                measureText(wrapText(DataReader.getString(97), 2, 160), 2, 120, 150, 17);
            }

            int markerY = 140 + 100 * introSlideProgress / 3276;
            sprites[GameConstants.unlockItems[0][1]].drawFrame(graphics, 0, markerY, 320, 0);
        }

        if (startTimer > 0) {
            backgroundSprite.drawFrame(graphics, 20, 120, 160, 0);
        }

        if (cleared) {
            drawTransition();
        } else if (slowMotion) {
            setClipRect(0, 0, 240, 320);
            drawMessage(DataReader.getTextBytes(alertTextId), 292, 17);
            cachedBarB = 4096;
            cachedBarC = 0;
        } else {
            // Each HUD group is redrawn on its own frame out of six
            int dueGroups = 1 << frameCount % 6;
            setClipRect(0, 0, 240, 320);
            if (repaintAll) {
                cachedBarB = 4096;
                cachedBarC = 0;
                // Each group test below also includes 0x40 (66, 68, 72, 80, 65, 96), so setting it
                // makes every group draw on this frame.
                dueGroups |= 0x40;
                graphics.setColor(colorPrimary);
                fillClipRect(0, 0, 240, 54);
                graphics.setColor(colorBackground);
                fillClipRect(0, 289, 240, 31);
                if (gameMode == 0 || gameMode == 1) {
                    backgroundSprite.drawFrame(graphics, 25, 132, 15, 0);
                }

                if (gameMode == 3 || gameMode == 2) {
                    // Mode 2 and 3 layout sets bits 8, 64, 128, 2048, 4096, 8192 and 65536.
                    hudDirtyFlags |= 80072;
                } else {
                    // Other modes set bits 8, 16, 32, 64, 128 and 65536.
                    hudDirtyFlags |= 65784;
                }

                if (gameMode != 4 && gameMode != 5 && gameMode != 3 && gameMode != 2) {
                    hudDirtyFlags |= 4;
                }

                if (alertTimer > 0 && gameMode != 3 && gameMode != 2) {
                    hudDirtyFlags |= 1;
                }

                if ((hudDirtyFlags & 16) != 0) {
                    fonts[2].applyTheme(0);
                    // Language suffixes are compared by reference here and below. This matches
                    // only while FontTable.languageSuffixes holds the same string literals, which Java
                    // interns.
                    drawText("/", 2, FontTable.languageSuffixes[languageIndex] == "_PL" ? 36 : 34, 3, 17);
                }

                fonts[2].applyTheme(0);
                int textX = gameMode != 2 && gameMode != 3 ? 60 : 3;
                int targetX = gameMode == 2 || gameMode == 3 ? 9 : 69;
                drawTextById(26, 2, textX, 5, 20);
                drawText(new StringBuffer().append("/").append(lapCount).toString(), 2, targetX, 20, 20);
            }

            // Each bit marks a HUD element that still has to be redrawn
            if (hudDirtyFlags != 0) {
                graphics.setColor(colorPrimary);
                if ((dueGroups & 66) != 0) {
                    if ((hudDirtyFlags & 2) != 0) {
                        hudDirtyFlags &= -3;
                    }

                    if ((hudDirtyFlags & 4) != 0) {
                        int barWidth = progressPercent * 104 / 250;
                        if (barWidth > 0) {
                            setClipRect(132, 0, barWidth, 54);
                            backgroundSprite.drawFrame(graphics, 26, 132, 15, 0);
                            setClipRect(0, 0, 240, 320);
                            fonts[2].applyTheme(0);
                        }

                        hudDirtyFlags &= -5;
                    }
                }

                if ((hudDirtyFlags & 8) != 0 && (dueGroups & 68) != 0) {
                    // Clamped to 1..lapCount, so an unset or out-of-range position never
                    // prints 0 or a value above the target.
                    int number = Math.min(Math.max(player.lap, 1), lapCount);
                    fonts[2].applyTheme(0);
                    int numberX = gameMode != 3 && gameMode != 2 ? 69 : 9;
                    fillClipRect(numberX - 7, 20, 7, 9);
                    if (FontTable.languageSuffixes[languageIndex] != "_TC" && FontTable.languageSuffixes[languageIndex] != "_SC" && FontTable.languageSuffixes[languageIndex] != "_PL") {
                        drawText(new StringBuffer().append("").append(number).toString(), 2, numberX, 20, 24);
                    } else {
                        drawText(new StringBuffer().append("").append(number).toString(), 2, numberX - 3, 20, 24);
                    }

                    hudDirtyFlags &= -9;
                }

                if (gameMode != 3 && gameMode != 2 && (hudDirtyFlags & 16) != 0 && (dueGroups & 72) != 0) {
                    fillClipRect(1, 3, 30, 29);
                    int copsLeft;
                    if (gameMode == 1) {
                        copsLeft = takedownCount;
                    } else {
                        copsLeft = racePlace + 1;
                        if (racePlace < 3) {
                        }
                    }

                    fonts[2].applyTheme(0);
                    // The frame index is 188 plus the count, so the font sheet must hold a glyph
                    // for every reachable count.
                    fonts[2].drawFrame(graphics, 188 + copsLeft, 1, 3, 0);
                    hudDirtyFlags &= -17;
                }

                if (gameMode != 3 && gameMode != 2 && (hudDirtyFlags & 32) != 0 && (dueGroups & 72) != 0) {
                    int lapCurrent = gameMode == 1 ? cursorPositions[0] - 1 : lanesCount;
                    fillClipRect(39, 3, 12, 9);
                    fonts[2].applyTheme(0);
                    drawText(new StringBuffer().append("").append(lapCurrent + 1).toString(), 2, 39, 3, 20);
                    hudDirtyFlags &= -33;
                }

                if ((hudDirtyFlags & 64) != 0 && (dueGroups & 80) != 0) {
                    fillClipRect(168, 0, 70, 12);
                    fonts[2].applyTheme(0);
                    if (FontTable.languageSuffixes[languageIndex] != "_TC" && FontTable.languageSuffixes[languageIndex] != "_SC" && FontTable.languageSuffixes[languageIndex] != "_PL") {
                        drawNumber(cash, 112, 0, 2, 238, 0, 24);
                    } else {
                        drawNumber(cash, 112, 0, 2, 233, 0, 24);
                    }

                    hudDirtyFlags &= -65;
                    fonts[2].applyTheme(0);
                }

                if ((hudDirtyFlags & 512) != 0) {
                    hudDirtyFlags &= -513;
                }

                if ((hudDirtyFlags & 1024) != 0) {
                    fillClipRect(0, 33, 30, 25);
                    hudDirtyFlags &= -1025;
                }

                if ((dueGroups & 65) != 0) {
                    if ((hudDirtyFlags & 128) != 0) {
                        int x = gameMode != 4 && gameMode != 5 ? 30 : 0;
                        int width = gameMode != 4 && gameMode != 5 ? 210 : 240;
                        fillClipRect(x, 33, width, 25);
                        hudDirtyFlags &= -129;
                    }

                    if ((hudDirtyFlags & 1) != 0) {
                        if (alertTextId != -1) {
                            String label = DataReader.getString(alertTextId);
                            fonts[2].layoutText(label, 0, label.length());
                            int labelWidth = Sprite.textWidth;
                            int labelX = 120 - (labelWidth >> 1);
                            if (gameMode != 4 && gameMode != 5 && labelX < 30) {
                                labelX = 30;
                            }

                            if (alertTextId == 91) {
                                int shownValue = progressBar;
                                if (!metricUnits) {
                                    // Rescaled by 1000/914 when metricUnits is false. For
                                    // example, 457 shows as 500.
                                    shownValue = progressBar * 1000 / 914;
                                }

                                formatNumber(shownValue, metricUnits ? 110 : 111, 0);
                                fonts[2].layoutText(new String(digitBuffer, "UTF-8"), digitStart, digitEnd);
                                // Shifts the label left by half the number's width, so label and
                                // number together stay centred.
                                labelX -= Sprite.textWidth >> 1;
                                // Limits drawing to the digit range formatNumber produced. It must
                                // be reset to -1 afterwards, or later text draws only that slice.
                                Sprite.lineStart = digitStart;
                                Sprite.lineEnd = digitEnd;
                                if (FontTable.languageSuffixes[languageIndex] != "_TC" && FontTable.languageSuffixes[languageIndex] != "_SC" && FontTable.languageSuffixes[languageIndex] != "_PL") {
                                    drawUtf8Text(digitBuffer, 2, labelX + labelWidth, 40, 20);
                                } else {
                                    drawUtf8Text(digitBuffer, 2, labelX + labelWidth + 50, 40, 20);
                                }

                                Sprite.lineStart = -1;
                                Sprite.lineEnd = -1;
                            }

                            if (FontTable.languageSuffixes[languageIndex] != "_TC" && FontTable.languageSuffixes[languageIndex] != "_SC") {
                                drawTextById(alertTextId, 2, labelX, 40, 20);
                            } else {
                                drawTextById(alertTextId, 2, labelX - labelWidth, 39, 20);
                            }

                            if (alertTextId != 91) {
                                Math.min(bonusCount, 3);
                            }
                        }

                        hudDirtyFlags &= -2;
                    }
                }

                if (player.viewMode != -1) {
                    if ((hudDirtyFlags & 2048) != 0) {
                        int bonusSolved;
                        if (gameMode == 3) {
                            bonusSolved = racePlace;
                            if (racePlace > 2) {
                                bonusSolved = 2;
                            }

                            fonts[2].applyTheme(0);
                            drawTextById(69 + bonusSolved, 2, 120, 5, 17);
                            // bonusSolved is capped at 2, so cursorPositions is read only at indices 0 to
                            // 2. Mode 3 reads them in order, mode 2 in reverse.
                            drawText(formatTime(cursorPositions[0 + bonusSolved], 11), 2, 120, 22, 17);
                        } else if (gameMode == 2) {
                            bonusSolved = racePlace;
                            if (racePlace > 0) {
                                bonusSolved = racePlace - 1;
                            }

                            if (bonusSolved > 2) {
                                bonusSolved = 2;
                            }

                            fonts[2].applyTheme(0);
                            drawTextById(69 + bonusSolved, 2, 120, 5, 17);
                            drawText(formatTime(cursorPositions[2 - bonusSolved], 11), 2, 120, 22, 17);
                        }

                        hudDirtyFlags &= -2049;
                    }

                    if ((hudDirtyFlags & 4096) != 0) {
                        fonts[2].applyTheme(0);
                        if (gameMode == 3) {
                            fonts[2].applyTheme(0);
                            if (FontTable.languageSuffixes[languageIndex] != "_TC" && FontTable.languageSuffixes[languageIndex] != "_SC" && FontTable.languageSuffixes[languageIndex] != "_PL") {
                                drawTextById(50, 2, 120, 40, 17);
                            } else {
                                drawTextById(50, 2, 120, 38, 17);
                            }

                            fonts[2].applyTheme(0);
                            if (FontTable.languageSuffixes[languageIndex] != "_TC" && FontTable.languageSuffixes[languageIndex] != "_SC" && FontTable.languageSuffixes[languageIndex] != "_PL") {
                                drawTextById(72, 2, 235, 40, 24);
                            } else {
                                drawTextById(72, 2, 233, 38, 24);
                            }
                        } else if (gameMode == 2) {
                            fonts[2].applyTheme(0);
                            drawTextById(51, 2, 120, 40, 17);
                        }

                        fonts[2].applyTheme(0);
                        drawText(formatTime(elapsedMs, 11), 2, 120, 58, 17);
                    }

                    if ((hudDirtyFlags & 8192) != 0) {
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

                if ((hudDirtyFlags & 65536) != 0 && (dueGroups & 96) != 0) {
                    drawTimerHand();
                    hudDirtyFlags &= -65537;
                }
            }

            if (state == 48) {
                if (isTouchInRect(2, 54, 36, 39)) {
                    sprites[47].drawFrame(graphics, 9, 5, 57, 0);
                } else {
                    sprites[47].drawFrame(graphics, 9, 2, 54, 0);
                }

                if (isTouchInRect(0, 125, 60, 90)) {
                    sprites[47].drawFrame(graphics, 18, 40, 163, 0);
                } else {
                    sprites[47].drawFrame(graphics, 2, 35, 160, 0);
                }

                if (isTouchInRect(180, 125, 60, 90)) {
                    sprites[47].drawFrame(graphics, 16, 202, 163, 0);
                } else {
                    sprites[47].drawFrame(graphics, 0, 205, 160, 0);
                }

                if (isTouchInRect(0, 228, 60, 60)) {
                    sprites[26].drawFrame(graphics, 23, 3, 288, 0);
                } else {
                    sprites[26].drawFrame(graphics, 23, 0, 285, 0);
                }

                if (isTouchInRect(180, 228, 60, 60)) {
                    sprites[26].drawFrame(graphics, 24, 237, 288, 0);
                } else {
                    sprites[26].drawFrame(graphics, 24, 240, 285, 0);
                }
            }

            drawProgressBar();
            setClipRect(0, 0, 240, 320);
            if ((gameMode == 0 || gameMode == 1) && progressPercent == 250 && (state == 48 || state == 49 || state == 50 || state == 52)) {
                if ((animFrame >> 3 & 1) == 0) {
                }

                fonts[2].applyTheme(0);
            }

            fonts[2].applyTheme(0);
            drawBonusPopups(120, 120);
            drawTransitionStep();
            if (fadeCounter > 0) {
                // Can go below zero when frameTicks overshoots. The prompt is drawn only while
                // the counter is still positive.
                fadeCounter -= frameTicks;
                drawHeader(25, 114);
            }
        }

        // viewMode -1 shows the result table. Mode 4 shows only the heading and returns before
        // the rows.
        if (player.viewMode == -1) {
            fonts[2].applyTheme(0);
            drawTextById(52, 2, 120, 40, 17);
            int lineY = 70;
            String lineText = "";
            if (gameMode == 4) {
                fonts[2].applyTheme(0);
                return;
            }

            for (int row = 0; row < 3; ++row) {
                fonts[2].applyTheme(0);
                drawTextById(69 + row, 2, 110, lineY, 24);
                if (gameMode == 1) {
                    lineText = new StringBuffer().append("").append(cursorPositions[2 - row]).append(" ").toString();
                } else if (gameMode == 2) {
                    lineText = formatTime(cursorPositions[2 - row], 11);
                } else if (gameMode == 3) {
                    lineText = formatTime(cursorPositions[0 + row], 11);
                }

                drawText(lineText, 2, 130, lineY, 20);
                // These three languages need 17-pixel rows instead of 15.
                if (FontTable.languageSuffixes[languageIndex] == "_TC" || FontTable.languageSuffixes[languageIndex] == "_SC" || FontTable.languageSuffixes[languageIndex] == "_PL") {
                    lineY += 17;
                    continue;
                }

                lineY += 15;
            }
        }

    }

    private static void updateClockAngle(int delta) {
        needleAngle = 1024;
        int min = player.gearLimits[Vehicle.gear - 1];
        int max = player.gearLimits[Vehicle.gear];
        // Position of the speed within the current gear, where 512 is the gear's top. For example,
        // min 20, max 60 and speed 40 gives 256.
        int turn = (player.speed - min) * 512 / (max - min);
        // Capped at 768, so needleAngle stays between 1024 and 1792.
        if (turn > 768) {
            turn = 768;
        } else if (turn < 0) {
            turn = 0;
        }

        needleAngle += turn;
        // Ease towards the new angle while the speed is changing, with a slight jitter
        if (player.speed != player.lastSpeed) {
            // drawnNeedleAngle is the angle drawn last frame (set in drawTimerHand). The weight delta*5
            // is Q12, capped at 4096. For example, delta 410 gives 2050, about halfway from the
            // old angle to the new one.
            needleAngle = drawnNeedleAngle + (Math.min(Math.max(delta * 5, 0), 4096) * ((needleAngle & 2047) - drawnNeedleAngle) >> 12);
            needleAngle += animFrame & 16;
        }

    }

    private static void drawTransition() {
        int topHeight = 0;
        int bottomHeight = 0;
        int lineLength = 0;
        // gameOverTimer counts down from 14336, so elapsed starts at 0.
        int elapsed = 14336 - gameOverTimer;
        setClipRect(0, 0, 240, 320);
        // For the first 2048 units, the top bar grows to 40 and the bottom to 35. At 1024, that is
        // 20 and 17.
        if (elapsed < 2048) {
            topHeight = 40 * elapsed / 2048;
            bottomHeight = 35 * elapsed / 2048;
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

        byte unlockItem = settings[4];
        if (unlockItem == 1) {
            fonts[2].applyTheme(0);
            measureText(wrapText(DataReader.getString(98), 2, 160), 2, 120, 60, 17);
            sprites[GameConstants.unlockItems[unlockItem][1]].drawFrame(graphics, 0, -20, 320, 0);
        }

        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, topHeight);
        graphics.fillRect(0, 320 - bottomHeight, 240, 320);
        sprites[28].drawFrame(graphics, 0, 0, topHeight - 40, 0);
        graphics.setColor(7704471);
        graphics.drawLine(240, 20, 240 - lineLength, 20);
        fonts[0].applyTheme(0);
        if (state != 44) {
            fonts[2].applyTheme(0);
            // The text's y follows the bottom bar as it slides in, ending at 303.
            drawTextById(75, 2, 120, 303 + (35 - bottomHeight), 3);
        }

        if (elapsed > 2048) {
            if (elapsed < 3686) {
                Vehicle.drawProgressive(sprites[28], 0, 0, 285, elapsed - 2048, 3686);
            } else {
                int frameCount = sprites[28].getSlotKind(1);
                sprites[28].drawRecord(graphics, 1, animFrame % frameCount, 0, 285, 0);
            }
        }

    }

    private static void drawMessage(byte[] message, int y, int anchor) {
        graphics.setColor(0);
        fillClipRect(0, 0, 240, 54);
        fillClipRect(0, 289, 240, 31);
        if (message != null && state != 44) {
            measureUtf8Text(wrapBytes(message, 2, 230), 2, 120, y, anchor);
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
        if (state != 46 && state != 45 && state != 44) {
            drawDialog(title, 0);
        }

        return y;
    }

    private static void drawHeader() {
        sprites[47].drawFrame(graphics, 9, 2, 54, 0);
    }

    private static void drawTimerHand() {
        // Outside a full redraw, only the dial area is repainted.
        if (!repaintAll) {
            setClipRect(148, 294, 70, 24);
        }

        backgroundSprite.drawFrame(graphics, 7, 231, 320, 0);
        if (gameMode == 4) {
            backgroundSprite.drawFrame(graphics, 8, 231, 320, 0);
        }

        if (FontTable.languageSuffixes[languageIndex] != "_TC" && FontTable.languageSuffixes[languageIndex] != "_SC" && FontTable.languageSuffixes[languageIndex] != "_PL") {
            fonts[0].applyTheme(0);
            drawTextById(metricUnits ? 28 : 29, 0, 190, 313, 20);
            fonts[2].applyTheme(0);
            drawNumber(scaleFixed(player.speed), -1, 0, 2, 182, 307, 24);
            fonts[2].applyTheme(0);
            drawText(new StringBuffer().append("").append(Vehicle.gear).toString(), 2, 207, 299, 24);
        } else {
            fonts[0].applyTheme(0);
            drawTextById(metricUnits ? 28 : 29, 0, 186, 309, 20);
            fonts[0].applyTheme(1);
            drawNumber(scaleFixed(player.speed), -1, 0, 0, 178, 305, 24);
            fonts[2].applyTheme(0);
            drawText(new StringBuffer().append("").append(Vehicle.gear).toString(), 0, 203, 295, 24);
        }

        // Needle end point from the sine table (512 steps = quarter turn)
        int handX = 201 + (DataReader.sineTable[needleAngle & 2047] * 11 >> 12);
        // 512 minus the angle reads the same table a quarter turn off, giving the cosine
        // component.
        int handY = 317 + (DataReader.sineTable[512 - needleAngle & 2047] * 11 >> 12);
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
        drawnNeedleAngle = needleAngle;
        setClipRect(0, 0, 240, 320);
    }

    private static void projectSlices() throws Exception {
        int endX = 0;
        int endDepth = 0;
        int endY = 0;
        int segment = cameraSegment;
        int yaw = cameraYaw;
        int pitch = segmentSlopes[segment] - cameraPitch;
        int x = -cameraLateral;
        int depth = -cameraOffset;
        int baseY = -cameraHeight;
        // Rises by the player's offset along its segment, tilted by the slope difference. If the
        // player is one segment ahead of the camera, a full 1024-long segment is added.
        int playerLift = player.segmentPos * DataReader.sineTable[512 - (segmentSlopes[player.segment] - cameraPitch) & 0x7ff] >> 12;
        if (player.segment != cameraSegment) {
            playerLift += DataReader.sineTable[512 - (segmentSlopes[cameraSegment] - cameraPitch) & 0x7ff] << 10 >> 12;
        }
        int y = baseY - (playerLift + cameraLift);
        int roadWidth = roadHalfWidth << 1;
        int dirDepth = 0;
        int slice;
        for (slice = 0; slice < 8; slice++) {
            frameSizes[slice] = 0;
            farCount[slice] = 0;
            int dirX = -DataReader.sineTable[512 - yaw & 0x7ff];
            dirDepth = DataReader.sineTable[yaw & 0x7ff] * DataReader.sineTable[pitch & 0x7ff] >> 12;
            short dirY = DataReader.sineTable[512 - pitch & 0x7ff];
            sliceSegments[slice] = segment;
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
            sliceWidth[slice] = 0;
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
                quadTopX[slice] = screenX;
                quadTopY[slice] = evenY;
                sliceWidth[slice] = width;
                sliceScale[slice] = scale;
            }
            segment++;
            if (segment >= segmentCount) {
                segment = 0;
            }
            yaw += segmentCurves[segment];
            pitch = segmentSlopes[segment] - cameraPitch;
        }
        // After the loop, slice is 8, so these arrays need nine entries. Entry 8 is the far end of
        // the last slice. It is only set when that end is past the near plane and the road still
        // heads away (dirDepth > 0), and it gets no upper width clamp.
        sliceWidth[slice] = 0;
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
            quadTopX[slice] = screenX;
            quadTopY[slice] = evenY;
            sliceWidth[slice] = width;
            sliceScale[slice] = scale;
        }
    }

    private static void drawRoad() {
        int prevLeftLanes = 0;
        int prevRightLanes = 0;
        int leftEdge = 0;
        int rightEdge = 0;
        int continuing = 0;
        int hasLeft = 0;
        int hasRight = 0;
        int segment = cameraSegment;
        clipFloor = 289;
        int clipBottom = 289;
        int clipLeft = 0 - scrollX;
        int clipWidth = 240;
        int clipRight = clipLeft + 240;
        graphics.setColor(16711680);
        resetClip();
        for (int slice = 0; slice < 8; slice++) {
            int leftDone = 0;
            int rightDone = 0;
            // A slice is drawn only when both its near and far ends were projected. This is why
            // entry 8 is also needed.
            if (sliceWidth[slice] != 0 && sliceWidth[slice + 1] != 0) {
                sliceClipBottom[slice] = clipBottom;
                Game.clipLeft[slice] = clipLeft;
                sliceClipWidth[slice] = clipWidth;
                int nearX = quadTopX[slice];
                int nearY = quadTopY[slice];
                int nearW = sliceWidth[slice];
                int farX = quadTopX[slice + 1];
                int farY = quadTopY[slice + 1];
                int farW = sliceWidth[slice + 1];
                // Bits 2-3 give lanes trimmed from the left, and bits 4-5 give lanes trimmed from
                // the right.
                int leftLanes = segmentLengths[segment] >> 2 & 3;
                int rightLanes = segmentLengths[segment] >> 4 & 3;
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
                byte sideType = segmentFlags[segment];
                if (nearY >= 54 && farY <= 289) {
                    int depth = sliceDepth[slice];
                    // Fog runs from 0 at trackLength toward 256 at depth 8192. For example, with
                    // trackLength 4096, depth 6144 gives (2048<<8)/4096 = 128, a half blend.
                    int fog = depth > trackLength ? (depth - trackLength << 8) / (8192 - trackLength) : 0;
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
                        int color = blendColor(lineColor, wallColor, fog);
                        graphics.setColor(color);
                        int top = clipFloor;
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
                                    sliceClipWidth[slice] += Game.clipLeft[slice] - inner;
                                    Game.clipLeft[slice] = inner;
                                }
                            }
                            if (inner > clipRight) {
                                inner = clipRight;
                            }
                            if (inner > clipLeft) {
                                if (continuing == 0 || slice == 0) {
                                    // At the start of a run, or on the nearest slice, the wall
                                    // reaches the left screen edge.
                                    outer = 0 - scrollX;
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
                                    sliceClipWidth[slice] = inner - Game.clipLeft[slice];
                                }
                            }
                            if (inner < clipLeft) {
                                inner = clipLeft;
                            }
                            if (inner < clipRight) {
                                if (continuing == 0 || slice == 0) {
                                    outer = 240 - scrollX;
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
                        // Starts at the near edge but at most two rows above clipFloor, so nearer
                        // road already drawn is not overdrawn.
                        int row = nearY;
                        if (nearY >= clipFloor) {
                            row = clipFloor - 2;
                        } else if (row >= 289) {
                            row = 287;
                        }
                        if (farY < 54) {
                            farY = 54;
                        }
                        if (row >= farY && sliceClipWidth[slice] > 0) {
                            int roadColor = (segment & 1) == 0 ? stripeColor : stripeColor2;
                            int roadFill = blendColor(roadColorB, roadColor, fog);
                            if ((sideType & 0xc0) == 64) {
                                // sloped strips beside the road
                                int sideIndex = sideType & 0xf;
                                int sideColor = zoneColors[sideIndex][segment & 1];
                                int sideFill = blendColor(lineColor, sideColor, fog);
                                int sideWidth = zoneStarts[sideIndex];
                                int farScale = sliceScale[slice + 1];
                                if (continuing == 0) {
                                    hasLeft = 0;
                                    hasRight = 0;
                                    byte flags = zoneTypes[sideIndex];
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
                                    drawTriangleLeft(prevEdge, leftEdge, roadNearX + 4, roadFarX + 4, nearY, farY, clipLeft, roadFill, sideFill);
                                    leftDone = 1;
                                    leftExtent = Math.max(roadNearX, roadFarX);
                                }
                                if (hasRight != 0) {
                                    int prevEdge = rightEdge;
                                    rightEdge = roadFarX + roadFarW + farSideW;
                                    drawTriangleRight(prevEdge, rightEdge, roadNearX + roadNearW - 4, roadFarX + roadFarW - 4, nearY, farY, leftExtent, clipRight, roadFill, sideFill);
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
                                Image[] strips = roadImages[segment & 1];
                                while (row >= farY) {
                                    int stripW = wFixed >> 16;
                                    // Picks the strip image by projected width. Widths are clamped
                                    // to 22..712, so the index runs 0..86: 22 gives 0, 30 gives 1,
                                    // 712 gives 86.
                                    int strip = stripW - 22 >> 3;
                                    int imageWidth = strips[strip].getWidth();
                                    int x = (xFixed >> 16) - (imageWidth - stripW >> 1);
                                    int srcX = laneImageWidths[strip] * leftLanes;
                                    int dstX = x + srcX;
                                    int regionW = imageWidth - (srcX + laneImageWidths[strip] * rightLanes);
                                    // Horizontal clipping to the slice rectangle is done by hand
                                    // on the source region, because the graphics clip stays reset
                                    // here.
                                    int overflowLeft = dstX - Game.clipLeft[slice];
                                    if (overflowLeft < 0) {
                                        regionW += overflowLeft;
                                        srcX -= overflowLeft;
                                        dstX = Game.clipLeft[slice];
                                    }
                                    int overflowRight = Game.clipLeft[slice] + sliceClipWidth[slice] - (dstX + regionW);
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
                                // The last row drawn becomes clipFloor, the lower limit for the
                                // next, farther slice.
                                newTop = row + 2;
                            } else {
                                newTop = farY;
                            }
                            clipFloor = newTop;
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
        Game.clipLeft[8] = clipLeft;
        sliceClipWidth[8] = clipWidth;
    }

    private static void updateRace(int delta) throws Exception {
        inLongBend = false;
        // A bend counts as long only when the next 8 segments all curve the same way. A product of
        // 0 or less means a straight or reversing segment, which ends it.
        if (segmentCurves[player.segment] != 0) {
            int bendEnds = 0;
            for (int ahead = 1; ahead <= 8; ahead++) {
                int curve = segmentCurves[(player.segment + ahead) % segmentCount];
                if (segmentCurves[player.segment] * curve <= 0) {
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
        if (gameMode != 2 && gameMode != 3) {
            trafficCar.updateTraffic(delta);
            trafficCar.move(delta);
        }
        if (gameMode != 2 && gameMode != 3) {
            rivalCar.updateRival(delta);
            rivalCar.move(delta);
        }
        if (gameMode != 2 && gameMode != 3) {
            copCar.updatePursuer(delta);
            copCar.move(delta);
        }
        helicopter.updateHelicopter(delta);
        for (int index = 0; index < roadblockCars.length; index++) {
            roadblockCars[index].update(delta);
        }
        player.prepareCollision();
        // No collisions are tested while the player is frozen.
        if (!player.frozen) {
            for (int index = 0; index < roadblockCars.length; index++) {
                if (roadblockCars[index].active) {
                    roadblockCars[index].collide();
                }
            }
            if (gameMode != 2 && gameMode != 3 && rivalCar.active) {
                rivalCar.prepareCollision();
                rivalCar.collide();
            }
            if (gameMode != 2 && gameMode != 3 && trafficCar.active) {
                trafficCar.collide();
            }
        }
        if (gameMode != 2 && gameMode != 3) {
            escortCar.updateFollower(delta);
        }
        if (gameMode != 2 && gameMode != 3 && !player.frozen && copCar.active) {
            copCar.prepareCollision();
            copCar.collide();
        }
        if (!raceOver) {
            if (gameMode == 5) {
                if (!rivalCar.active) {
                    racePlace = rivalCar.pending() <= 0 ? 0 : 1;
                } else {
                    racePlace = 0;
                    // A gap above -100 adds one place.
                    if (rivalCar.gapTo(player) > -100) {
                        racePlace = racePlace + 1;
                    }
                }
            } else if (gameMode == 2) {
                // Place steps down one each time elapsedMs reaches a target. Place 3 checks
                // cursorPositions[0], 2 checks [1] and 1 checks [2], and it never goes below 0.
                if (racePlace > 0 && elapsedMs >= cursorPositions[3 - racePlace]) {
                    racePlace--;
                    if (shownPlace != racePlace) {
                        placeChanged = true;
                    }
                    if (racePlace < 0) {
                        racePlace = 0;
                    }
                }
            } else if (gameMode == 3) {
                // Penalty seconds are added as milliseconds. For example, elapsedMs 61000 plus 2 s
                // is 63000; with targets {60000, 65000, 70000} that gives place 1. A total equal
                // to cursorPositions[2] gives place 3.
                if (elapsedMs + crashTime * 1000L < cursorPositions[2]) {
                    for (int rank = 0; rank < 3; rank++) {
                        int target = cursorPositions[0 + rank];
                        if (elapsedMs + crashTime * 1000L <= target) {
                            racePlace = rank;
                            break;
                        }
                    }
                } else {
                    racePlace = 3;
                }
                if (shownPlace != racePlace) {
                    placeChanged = true;
                }
            } else {
                racePlace = rivalCar.place;
                if (rivalCar.active && rivalCar.gapTo(player) > -100) {
                    racePlace = racePlace + 1;
                }
            }
        }
        if (shownPlace != racePlace) {
            // The 0x10 redraw flag is raised only outside modes 1, 2 and 3.
            if (gameMode != 1 && gameMode != 3 && gameMode != 2) {
                hudDirtyFlags |= 0x10;
            }
            shownPlace = racePlace;
        }
        horizonY = 190 + (bobOffset >> 1);
        cameraNudge = 0;
        // Eases the lift toward player.height by delta*5/4096 of the gap, clamped to 0..4096. For
        // example, delta 100 closes about 12%, and a delta of 820 or more snaps it.
        cameraLift += Math.min(Math.max(delta * 5, 0), 4096) * (player.height - cameraLift) >> 12;
        cameraSegment = player.segment;
        // The camera sits 640 + gravityTicks behind the player within a 1024-long segment.
        cameraOffset = player.segmentPos - (640 + gravityTicks);
        int lateral;
        int angle;
        if (cameraOffset < 0) {
            // camera sits in the segment behind the player
            cameraOffset += 1024;
            cameraSegment--;
            if (cameraSegment < 0) {
                cameraSegment += segmentCount;
            }
            cameraYaw = -(segmentCurves[player.segment] * player.segmentPos) >> 10;
            cameraLateral = player.lateral;
            cameraLateral -= DataReader.sineTable[512 - cameraYaw & 0x7ff] << 10 >> 12;
            lateral = cameraLateral;
            angle = cameraYaw + segmentCurves[player.segment];
        } else {
            cameraYaw = segmentCurves[player.segment] * (1024 - player.segmentPos) >> 10;
            lateral = player.lateral;
            angle = cameraYaw;
        }
        cameraLateral = lateral - (DataReader.sineTable[512 - angle & 0x7ff] * player.segmentPos >> 12);
        if (!cameraLocked) {
            cameraLateral += cameraNudge;
        }
        // Pitch eases toward the slope of the camera's segment at delta*3/4096 per call.
        cameraPitch += Math.min(Math.max(delta * 3, 0), 4096) * (segmentSlopes[cameraSegment] - cameraPitch) >> 12;
        int layerScrollX = skyScrollX + (segmentCurves[player.segment] * player.segmentPos >> 10);
        // Masking to 0..2047 and scaling by 240/2048 wraps the layer across a 240-pixel width. The
        // layer scales must be nonzero.
        farLayerX = 240 * ((layerScrollX << 7) / roadLayout & 0x7ff) >> 11;
        nearLayerX = 240 * ((layerScrollX << 7) / roadStyle & 0x7ff) >> 11;
        int layerScrollY = skyScrollY + (segmentSlopes[player.segment] * player.segmentPos >> 10);
        int farShift = ((DataReader.sineTable[512 - cameraPitch & 0x7ff] << 13) / roadLayout >> 12) + bobOffset;
        int nearShift = ((DataReader.sineTable[512 - cameraPitch & 0x7ff] << 13) / roadStyle >> 12) + bobOffset;
        farLayerY = roadTop + (layerScrollY << 2) / roadLayout + farShift;
        nearLayerY = roadBottom + (layerScrollY << 2) / roadStyle + nearShift;
        updateTimers(delta);
        updateClockAngle(delta);
        if (gameMode == 5) {
            // Fires only on the update that enters state 2.
            if (player.state == 2 && player.state != player.lastState) {
                spawnPlayer();
            }
            // The check holds for the whole duration the player is on a segment whose number
            // divides by 50.
            if (!rivalCar.active && rivalCar.pending() > 0 && player.segment % 50 == 0) {
                triggerEvent(15);
            }
        }
    }

    private static void drawSlices() throws Exception {
        // Sideways shift across the first three slices, scaled down by 10.
        curveDrift = (sliceX[3] - sliceX[0]) / 10;
        // Back to front, so nearer slices paint over farther ones.
        for (int slice = 7; slice >= 0; slice--) {
            resetClip();
            // Each slice is clipped to the rectangle drawRoad left for it, which hides anything
            // behind walls and nearer road.
            graphics.clipRect(clipLeft[slice], 54, sliceClipWidth[slice], sliceClipBottom[slice] - 54);
            int segment = sliceSegments[slice];
            int x = sliceX[slice];
            int depth = sliceDepth[slice];
            int y = sliceY[slice];
            int scale = sliceScale[slice];
            if (segment == 0 && depth > 500) {
                // checkered banner over the start line
                int bannerTop = y + 800;
                int bannerBottom = y + 500;
                int left = quadTopX[slice];
                int right = left + sliceWidth[slice];
                int top = horizonY - (bannerTop * scale >> 12);
                int bottom = horizonY - (bannerBottom * scale >> 12);
                for (int row = 0; row < 2; row++) {
                    int shade = row & 1;
                    for (int column = 0; column < 8; column++) {
                        graphics.setColor(shade == 0 ? 0 : 16777215);
                        // Two rows by eight columns of alternating black and white. The +1 covers
                        // gaps left by integer rounding.
                        fillClipRect(((right - left) * column >> 3) + left, ((bottom - top) * row >> 1) + top, (right - left >> 3) + 1,
                                (bottom - top >> 1) + 1);
                        shade = shade + 1 & 1;
                    }
                }
                graphics.setColor(0);
                graphics.drawLine(left, top, left, quadTopY[slice]);
                graphics.drawLine(right, top, right, quadTopY[slice]);
            }
            // The overlay is drawn at slice 2, before that slice's scenery and entities.
            if (helicopter.active && slice == 2) {
                helicopter.drawHelicopter();
            }
            short scenery = trackFlags[segment];
            // The top nibble must be 1. Bit 11 flips the sprite, and the low 11 bits index the
            // scenery tables.
            if (scenery != 0 && depth > 500 && (scenery & 0xf000) == 4096) {
                int flipped = (scenery & 0x800) != 0 ? 1 : 0;
                int index = scenery & 0x7ff;
                short offsetX = propValues[index];
                int type = propTypes[index] & 0xff;
                int sceneryX = offsetX + x;
                int sceneryY = objectY[type] + y;
                // Size is 4096 at the player's distance and is capped there. For example, with
                // gravityTicks 0, depth 1280 gives 2048, half size.
                drawSpriteFrame(10 + type, Math.min(4096, (640 + gravityTicks << 12) / depth), 120 + (sceneryX * scale >> 12), horizonY - (sceneryY * scale >> 12),
                        flipped != 0 ? 1 : 0);
            }
            if (slice <= 12) {
                Vehicle[] back = farObjs[slice];
                short backCount = farCount[slice];
                // Back entities are drawn before front ones within the same slice.
                for (int index = 0; index < backCount; index++) {
                    back[index].drawBack();
                }
                Vehicle[] front = frameCells[slice];
                short frontCount = frameSizes[slice];
                for (int index = 0; index < frontCount; index++) {
                    front[index].drawFront();
                }
            }
        }
        resetClip();
    }

    private static void drawTriangleLeft(int xA, int xB, int roadXA, int roadXB, int yBottom, int yTop, int clipLeft, int colorFill, int colorEdge)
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
        int maxX = Math.max(roadXA, roadXB);
        // Nothing is drawn when both road edges lie at or left of clipLeft.
        if (maxX > clipLeft)
        {
            if (maxX > xLow)
            {
                // The fill rectangle covers xStart up to max(roadXA, roadXB) over the full
                // height and is drawn first. The triangle and the strip in colorEdge then paint
                // over its left part, so drawing them first would hide the edge.
                graphics.setColor(colorFill);
                graphics.fillRect(xStart, yTop, maxX - xStart, yBottom - yTop);
            }
            graphics.setColor(colorEdge);
            if (xLow > clipLeft)
            {
                graphics.fillTriangle(xA, yCross, xB, yTop, xStart, yStart);
            }
            if (xStart > clipLeft)
            {
                graphics.fillRect(clipLeft, yTop, xStart - clipLeft, yBottom - yTop);
            }
        }
    }

    private static void drawTriangleRight(int xA, int xB, int roadXA, int roadXB, int yBottom, int yTop, int clipLeft, int clipRight, int colorFill, int colorEdge)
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
        int min = Math.min(roadXA, roadXB);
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

    private static void renderFrame() throws Exception
    {
        projectSlices();
        resetClip();
        drawRoad();
        resetClip();
        int fgHeight = fgImage.getHeight();
        int fgBottom = nearLayerY + fgHeight;
        // The foreground layer is cut off at clipFloor.
        if (fgBottom > clipFloor)
        {
            fgHeight = clipFloor - nearLayerY;
            fgBottom = clipFloor;
        }
        updateEffects(true);
        // sliceClipWidth[8] is passed below as the clip width, so the background band is drawn only
        // when it is positive.
        if (sliceClipWidth[8] > 0)
        {
            resetClip();
            // The strips outside rows 54..289 (54 + 235) are filled before clipRect narrows the
            // clip, covering the area exposed when the view shifts by scrollY.
            if (scrollY > 0)
            {
                graphics.setColor(colorPrimary);
                graphics.fillRect(0 - scrollX, 54 - scrollY, 240, scrollY);
            }
            else if (scrollY < 0)
            {
                graphics.setColor(colorBackground);
                graphics.fillRect(0 - scrollX, 289, 240, -scrollY);
            }
            graphics.clipRect(clipLeft[8], 54, sliceClipWidth[8], 235);
            int bgHeight = farLayerImage.getHeight();
            int bgBottom = farLayerY + bgHeight;
            if (bgBottom > clipFloor)
            {
                bgHeight = clipFloor - farLayerY;
                bgBottom = clipFloor;
            }
            if (farLayerY > 54)
            {
                graphics.setColor(colorPrimary);
                graphics.fillRect(0 - scrollX, 54, 240, Math.min(farLayerY, clipFloor) - 54);
            }
            // When the background ends above the foreground's bottom, the gap gets bottomColor.
            // Otherwise the background is cut to end at fgBottom.
            if (bgBottom < fgBottom)
            {
                graphics.setColor(bottomColor);
                fillClipRect(0 - scrollX, bgBottom, 240, fgBottom - bgBottom);
            }
            else
            {
                bgHeight = fgBottom - farLayerY;
            }
            // Both layers wrap horizontally, so each is drawn in two pieces.
            if (bgHeight > 0)
            {
                // Example with farLayerX 40: source columns 0..199 land at x 40 and columns
                // 200..239 at x 0, both shifted left by scrollX. The layers are assumed to
                // be 240 pixels wide.
                graphics.drawRegion(farLayerImage, 0, 0, 240 - farLayerX, bgHeight, 0, farLayerX - scrollX, farLayerY, 0);
                graphics.drawRegion(farLayerImage, 240 - farLayerX, 0, farLayerX, bgHeight, 0, -scrollX, farLayerY, 0);
            }
            if (fgHeight > 0)
            {
                graphics.drawRegion(fgImage, 0, 0, 240 - nearLayerX, fgHeight, 0, nearLayerX - scrollX, nearLayerY, 0);
                graphics.drawRegion(fgImage, 240 - nearLayerX, 0, nearLayerX, fgHeight, 0, -scrollX, nearLayerY, 0);
            }
            if (fgBottom < clipFloor)
            {
                graphics.setColor(roadColorA);
                graphics.fillRect(0 - scrollX, fgBottom, 240, clipFloor - fgBottom);
            }
        }
        // Panels are queued only until the level is cleared. Modes 2 and 3 skip the four traffic
        // actors, as resetLevel does. The player is queued last, so it sorts after every actor
        // with an equal segmentPos.
        if (!cleared)
        {
            for (int i = 0; i < roadblockCars.length; i++)
            {
                enqueueActor(roadblockCars[i]);
            }
        }
        if (gameMode != 2 && gameMode != 3)
        {
            enqueueActor(escortCar);
        }
        if (gameMode != 2 && gameMode != 3)
        {
            enqueueActor(trafficCar);
        }
        if (gameMode != 2 && gameMode != 3)
        {
            enqueueActor(rivalCar);
        }
        if (gameMode != 2 && gameMode != 3)
        {
            enqueueActor(copCar);
        }
        enqueueActor(player);
        drawSlices();
        drawEffects(graphics, true);
        if (!cleared && player.effectLevel > 1)
        {
            resetClip();
            intersectClip(1, 55, 238, 233);
            for (int i = 0; i < 5; i++)
            {
                // Angles are indices masked to the 2048-entry table range, and the 512 offset
                // reads a quarter of that range away. Each line runs from radius 20 to radius
                // outerRadius around (120, 170 + bobOffset).
                int dirX = DataReader.sineTable[(512 - trailPoints[i][0]) & 2047] << 4;
                int dirY = DataReader.sineTable[trailPoints[i][0] & 2047] << 4;
                int outerRadius = (60 - bobOffset + trailPoints[i][1]) / 10;
                int colorV;
                // Angles below 624 or above 1416 use speedLineColorB, and the rest use speedLineColorA.
                if (trailPoints[i][0] < 624 || trailPoints[i][0] > 1416)
                {
                    colorV = speedLineColorB;
                }
                else
                {
                    colorV = speedLineColorA;
                }
                graphics.setColor(colorV);
                graphics.drawLine(120 + (dirX * 20 >> 12), 170 + bobOffset + (dirY * 20 >> 12), 120 + curveDrift + (dirX * outerRadius >> 12), 170 + bobOffset + (dirY * outerRadius >> 12));
            }
            if (player.effectLevel > 2)
            {
                // The shift binds before the mask, so the path changes every second animFrame and
                // cycles through the 8 neighborLists entries.
                int pathIdx = animFrame >> 1 & 7;
                int[] path = neighborLists[pathIdx];
                for (int idx = 0; idx < path.length; idx++)
                {
                    // arrowOffsets holds three values per point. The third is measured upward from
                    // row 289.
                    int pt = path[idx] * 3;
                    int x1 = arrowOffsets[pt] + player.screenX - player.steer * 15;
                    int y1 = arrowOffsets[pt + 1] + player.screenY;
                    int y2 = 289 - arrowOffsets[pt + 2];
                    // Project the line towards the vanishing point at (120, 125).
                    int x2 = y1 == 125 ? x1 : 120 - ((120 - x1 << 12) / (125 - y1) * (125 - y2) >> 12);
                    graphics.setColor(0x00decaa5);
                    graphics.drawLine(x1, y1, x2, y2);
                }
            }
        }
    }

    private static void enqueueActor(Vehicle actor)
    {
        if (!actor.active)
        {
            return;
        }
        // slice is how many segments the actor is ahead of sliceSegments[0], wrapped once by
        // segmentCount, so both values must lie in 0..segmentCount-1.
        int slice = actor.segment - sliceSegments[0];
        if (slice < 0)
        {
            slice += segmentCount;
        }
        // Segments 0 to 6 ahead are queued fully, and segment 7 only while segmentPos <
        // cameraOffset. Index 7 therefore needs at least 8 entries in every per-segment array.
        if (slice < 7 || slice == 7 && actor.segmentPos < cameraOffset)
        {
            if (actor.isVisibleAt(slice))
            {
                short count = frameSizes[slice];
                Vehicle[] lane = frameCells[slice];
                int pos = 0;
                // Each lane stays sorted by segmentPos, largest first. An actor that ties goes
                // after the entries already there. A full lane drops the actor without notice.
                if (count < lane.length)
                {
                    while (pos < count && lane[pos].segmentPos >= actor.segmentPos)
                    {
                        pos++;
                    }
                    for (int shift = count; shift > pos; shift--)
                    {
                        lane[shift] = lane[shift - 1];
                    }
                    lane[pos] = actor;
                    frameSizes[slice]++;
                }
                // Actors of kind 0 are also recorded in farObjs, whether or not the lane had room.
                if (actor.kind == 0)
                {
                    farObjs[slice][farCount[slice]] = actor;
                    farCount[slice]++;
                }
            }
        }
    }

    private static void resetLevel() throws Exception
    {
        // Order matters in this reset. scores are cleared before mode 4 credits its 30000 to
        // scores[13], and the bar values copy boostMeter only after mode 4 may raise it to 4096.
        weatherLevel = edgeData[0];
        if (weatherLevel >= 140)
        {
            DataReader.setVolume(0, 100);
        }
        initParticles();
        focal = 128;
        cameraHeight = 1220;
        bobOffset = 0;
        raceWon = false;
        raceOver = false;
        for (int idx = 0; idx < 2; idx++)
        {
            roadblockCars[idx].active = false;
        }
        if (gameMode != 2 && gameMode != 3)
        {
            trafficCar.active = false;
        }
        if (gameMode != 2 && gameMode != 3)
        {
            rivalCar.active = false;
        }
        if (gameMode != 2 && gameMode != 3)
        {
            copCar.active = false;
        }
        helicopter.active = false;
        if (gameMode != 2 && gameMode != 3)
        {
            escortCar.active = false;
        }
        player.setPosition(0, segmentCount - 1, 1023, 0);
        player.velocity = 0;
        player.steer = 0;
        player.active = true;
        Vehicle.hitCount = 0;
        Vehicle.lastHitIndex = -1;
        cameraYaw = 0;
        cameraPitch = 0;
        cameraSegment = player.segment;
        // The view trails the player by 640 units. One segment is 1024 units, so a negative offset
        // borrows from the previous segment and wraps past segment 0 to the track end. Example:
        // segmentPos 1023 gives 383 in the same segment, and segmentPos 100 gives 484 one segment
        // back.
        cameraOffset = player.segmentPos - 640;
        cameraLateral = player.lateral;
        cameraNudge = 0;
        skyScrollX = 0;
        skyScrollY = 0;
        if (cameraOffset < 0)
        {
            cameraOffset += 1024;
            cameraSegment--;
            if (cameraSegment < 0)
            {
                cameraSegment += segmentCount;
            }
        }
        farLayerX = 0;
        nearLayerX = 0;
        horizonY = 190;
        progressPercent = 0;
        Vehicle.scaleX = 4096;
        Vehicle.scaleY = 4096;
        short baseScale;
        // boostGainRate works out to 4096 / (1 + installedStats[4] / 4096). Example: base 100 and
        // installedStats[4] 4096 give total 200 and boostGainRate 2048.
        int total = (baseScale = carBaseStats[settings[0]][3]) + (baseScale * installedStats[4] >> 12);
        boostGainRate = (baseScale * 4096) / total;
        boostMeter = 1024;
        cash = 0;
        introTimer = 0;
        introPhase = 0;
        introSlideProgress = 0;
        cleared = false;
        cameraLateral = player.lateral;
        takedownCount = 0;
        alertTextId = -1;
        alertTimer = 0;
        hasRivals = pendingBonus;
        endX = 204;
        lanesCount = 7;
        // The first three lanes get base speed 30 and the rest get 20, scaled by speedScale / 128,
        // so speedScale 256 gives 60 and 40. Element 0 is then set equal to element 1.
        for (int idx = 0; idx < 7; idx++)
        {
            int baseSpeed;
            if (idx < 3)
            {
                baseSpeed = 30;
            }
            else
            {
                baseSpeed = 20;
            }
            Vehicle.racerSpeeds[idx][1] = baseSpeed * speedScale >> 7;
            Vehicle.racerSpeeds[idx][0] = Vehicle.racerSpeeds[idx][1];
        }
        if (gameMode != 2 && gameMode != 3)
        {
            Vehicle.spawnTraffic();
        }
        // racePlace is 1 for mode 5, 0 for mode 3, 3 for mode 2 and lanesCount (7) otherwise.
        // shownPlace copies it below.
        racePlace = gameMode == 5 ? 1 : gameMode == 3 ? 0 : gameMode == 2 ? 3 : lanesCount;
        initRandomTable();
        resultTimer = 0L;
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
            boostMeter = 4096;
        }
        else if (gameMode == 3)
        {
            player.setPosition(0, segmentCount - 1, -7168, 0);
            player.maxSpeed = 68266;
            crashTime = 0L;
            // effectLevel -1 keeps the overlays in renderFrame off, since they need a level above
            // 1.
            player.effectLevel = -1;
        }
        else if (gameMode == 2)
        {
            player.setPosition(0, segmentCount - 1, -7168, 0);
            player.maxSpeed = 68266;
            bonusCount2 = 0;
            bonusPending = 0;
            bannerText = "";
            bannerTimer = 0;
            player.effectLevel = -1;
        }
        elapsedMs = 0;
        cameraLocked = false;
        popupTimer = 0;
        fadeCounter = 0;
        fadeStep = -1;
        hoverIndex = -1;
        popupIndex = 0;
        for (int idx = 0; idx < 1; idx++)
        {
            bonusQueueTimers[idx] = 0;
        }
        bonusAccum = 0;
        bonusTimer = 0;
        bonusCount = 0;
        farLayerY = roadTop;
        nearLayerY = roadBottom;
        farLayerX = 0;
        nearLayerX = 0;
        Vehicle.resetTraffic();
        slowMotionTimer = 0;
        slowMotion = false;
        hudDirtyFlags = 0;
        barValueA = boostMeter;
        barValueC = boostMeter;
        barValueB = boostMeter;
        cachedBarB = 0;
        cachedBarC = 4096;
        shownPlace = racePlace;
        drawnNeedleAngle = 1024;
        gravityTicks = 0;
        resetShake();
        animFrame = 0;
        boostTicks = 0;
        cameraLift = 0;
        Vehicle.bumpTimer = 0;
        Vehicle.bumpOffset = 0;
        bonusEnabled = false;
        inLongBend = false;
        if (unlockEvents != null)
        {
            for (int idx = 0; idx < unlockEvents.length; idx++)
            {
                unlockEvents[idx] = null;
            }
            unlockEvents = null;
        }
    }

    private static void initArrays()
    {
        menuSelection = new int[10];
        itemChanged = new boolean[10];
        selectionHistory = new int[10];
        dirty = true;
        statCounts = new int[5];
    }

    private static void resetMenu(int newStage)
    {
        for (int idx = 0; idx < 10; idx++)
        {
            menuSelection[idx] = 0;
            itemChanged[idx] = false;
        }
        activeSlot = 0;
        loadStage = newStage;
        dirty = true;
    }

    private static void enterSubmenu(int index)
    {
        int next;
        if ((next = menuLayouts[loadStage][index + 3]) == -1)
        {
            goBack();
            return;
        }
        int screen = menuLayouts[next][0];
        selectionHistory[activeSlot] = loadStage;
        setScreen(inputText.indexOf("ON") == -1 && screen == 53 ? 18 : screen);
        loadStage = next;
        activeSlot++;
    }

    private static void goBack()
    {
        if (activeSlot > 0)
        {
            activeSlot--;
            loadStage = selectionHistory[activeSlot];
            dirty = true;
            setScreen(menuLayouts[loadStage][0]);
        }
    }

    private static boolean handleKeyRepeat(int index, int count, int keyUp, int keyDown, boolean wrap)
    {
        if (dirty && (keyBuffer[15] < 0 || keyBuffer[18] < 0 || keyBuffer[6] < 0))
        {
            if (allowAdvance)
            {
                try
                {
                    // A failure in sound playback is swallowed so it cannot block the confirm. The
                    // sound is skipped while isSoundPlaying(0) is true or on screen 32.
                    if (!DataReader.isPlaying(0))
                    {
                        System.out.println("play SOUND_FX_MENU_CONFIRM");
                        if (state != 32)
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
            if (keyBuffer[11] < 0 || keyBuffer[3] < 0)
            {
                if (menuSelection[index] == 0)
                {
                    if (wrap)
                    {
                        menuSelection[index] = count - 1;
                    }
                }
                else
                {
                    menuSelection[index] = menuSelection[index] - 1;
                }
                itemChanged[index] = true;
            }
        }
        if (keyUp == 13 || keyUp == 5)
        {
            if (keyBuffer[13] < 0 || keyBuffer[5] < 0)
            {
                if (menuSelection[index] == 0)
                {
                    if (wrap)
                    {
                        menuSelection[index] = count - 1;
                    }
                }
                else
                {
                    menuSelection[index] = menuSelection[index] - 1;
                }
                itemChanged[index] = true;
            }
        }
        if (keyDown == 12 || keyDown == 9)
        {
            if (keyBuffer[12] < 0 || keyBuffer[9] < 0)
            {
                if (menuSelection[index] == count - 1)
                {
                    if (wrap)
                    {
                        menuSelection[index] = 0;
                    }
                }
                else
                {
                    menuSelection[index] = menuSelection[index] + 1;
                }
                itemChanged[index] = true;
            }
        }
        if (keyDown == 14 || keyDown == 7)
        {
            if (keyBuffer[14] < 0 || keyBuffer[7] < 0)
            {
                if (menuSelection[index] == count - 1)
                {
                    if (wrap)
                    {
                        menuSelection[index] = 0;
                    }
                }
                else
                {
                    menuSelection[index] = menuSelection[index] + 1;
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

    private static void drawCopyright(boolean altTheme) {
        // altTheme picks theme 1 instead of 0 for fonts[0]. For the _TC, _SC and _PL suffixes
        // fonts[1] is themed as well and other position values are used.
        int theme;
        if (altTheme) {
            theme = 1;
        } else {
            theme = 0;
        }
        fonts[0].applyTheme(theme);
        String text;
        int font;
        int x;
        if (FontTable.languageSuffixes[languageIndex] != "_TC" && FontTable.languageSuffixes[languageIndex] != "_SC" && FontTable.languageSuffixes[languageIndex] != "_PL") {
            text = "\u00a92011 EXAMPLE STUDIO";
            font = 0;
            x = 120;
        } else {
            fonts[1].applyTheme(1);
            text = "\u00a92011 EXAMPLE STUDIO";
            font = 1;
            x = 115;
        }
        drawText(text, font, x, 309, 17);
    }

    private static boolean handleMenuAction(int action) throws Exception
    {
        boolean handled = false;
        if (action == 0)
        {
            if (keyBuffer[15] < 0 || keyBuffer[18] < 0 || keyBuffer[6] < 0)
            {
                musicEnabled = !musicEnabled;
                // startLevel runs with musicEnabled already flipped and before the save.
                startLevel();
                handled = true;
                saveGameData();
            }
        }
        else if (action == 1)
        {
            if (keyBuffer[15] < 0 || keyBuffer[18] < 0 || keyBuffer[6] < 0)
            {
                metricUnits = !metricUnits;
                handled = true;
                saveGameData();
            }
        }
        else if (action == 2)
        {
            if (keyBuffer[15] < 0 || keyBuffer[18] < 0 || keyBuffer[6] < 0)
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
                DataReader.loadStringTable(2);
                bannerData = DataReader.getTextBytes(2);
                DataReader.loadStringTable(0);
                loadMessage();
                DataReader.closePack();
                handled = true;
                // This makes drawOptionsMenu rebuild its back buffer with the new texts and reset
                // its selection to 0.
                repaintAll = true;
                saveGameData();
            }
        }
        return handled;
    }

    private static void pushGraphics()
    {
        backGraphics = graphics;
        graphics = backBuffer;
    }

    private static void popGraphics()
    {
        graphics = backGraphics;
        backGraphics = null;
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
        if ((sp = sprites[carInfo[index][2]]).cachedImages == null || sp.cachedImages[frame] == null || sp.cachedImages[frame][0] == null)
        {
            sp.buildImages(frame, 0, 0, -1);
            created = true;
        }
        return created;
    }

    private static void clearImages(int index)
    {
        // Only the first image of each frame is dropped and the frameImages arrays are kept, so
        // ensureImage rebuilds that image later. Frames 0 through carColors[index].length are
        // visited.
        Sprite sp;
        if ((sp = sprites[carInfo[index][2]]).cachedImages == null)
        {
            return;
        }
        for (int idx = 0; idx <= carColors[index].length; idx++)
        {
            if (sp.cachedImages[idx] != null)
            {
                sp.cachedImages[idx][0] = null;
            }
        }
    }

    private static boolean drawOptionsMenu(int index)
    {
        if (itemChanged[index] || repaintAll)
        {
            if (repaintAll)
            {
                menuSelection[index] = 0;
            }
            repaintAll = false;
            itemChanged[index] = false;
            // Render the static part into the back buffer once.
            pushGraphics();
            setClipRect(0, 0, 240, 320);
            drawTitle();
            graphics.setColor(0);
            graphics.fillRect(0, 67, 240, 120);
            String text = wrapText(DataReader.getString(state == 35 ? 237 : 5), 2, 220);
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
        int frame;
        // Selection 1 is the right button and 0 the left one. A touch inside a button also
        // highlights it, using frame 13 instead of 12.
        if (isTouchInRect(122, 148, 109, 30) || menuSelection[index] == 1)
        {
            frame = 13;
        }
        else
        {
            frame = 12;
        }
        sprites[47].drawFrame(graphics, frame, 139, 152, 0);
        int frame2;
        if (isTouchInRect(3, 148, 109, 30) || menuSelection[index] == 0)
        {
            frame2 = 13;
        }
        else
        {
            frame2 = 12;
        }
        sprites[47].drawFrame(graphics, frame2, 22, 152, 0);
        int iconX;
        int iconY;
        if (FontTable.languageSuffixes[languageIndex] != "_TC" && FontTable.languageSuffixes[languageIndex] != "_SC" && FontTable.languageSuffixes[languageIndex] != "_PL")
        {
            drawTextById(13, 0, 65, 161, 17);
            iconX = 175;
            iconY = 161;
        }
        else
        {
            drawTextById(13, 0, 56, 159, 17);
            iconX = 171;
            iconY = 159;
        }
        drawTextById(14, 0, iconX, iconY, 17);
        if (keyBuffer[19] < 0)
        {
            menuSelection[index] = 0;
            return true;
        }
        // There are two entries that wrap, changed by keys 13/5 and 14/7.
        return handleKeyRepeat(index, 2, 13, 14, true);
    }

    private static void selectSprite() throws Exception
    {
        // A negative settings[4] selects sprite 31. A loaded sprite is reused, and a freshly
        // loaded one gets its frame 0 images built.
        int spriteId = settings[4] >= 0 ? GameConstants.unlockItems[settings[4]][1] : 31;
        if (sprites != null && sprites[spriteId] != null)
        {
            currentWidget = sprites[spriteId];
        }
        else
        {
            currentWidget = loadSprite(spriteId, false, 0, -1);
            currentWidget.buildImages(0, 0, -1, -1);
        }
    }

    private static void drawTitle2() {
        setClipRect(0, 0, 240, 320);
        graphics.setColor(0xDEE3F1);
        fillClipRect(0, 0, 240, 320);
        Sprite sprite;
        if (currentWidget != null) {
            currentWidget.applyTheme(0);
            sprite = currentWidget;
        } else {
            // A negative settings[4] means no background is set, so entry 1 is used for the title
            // screen.
            final byte unlockItem = settings[4] < 0 ? (byte) 1 : settings[4];
            final int index = GameConstants.unlockItems[unlockItem][1];
            sprites[index].applyTheme(0);
            sprite = sprites[index];
        }
        sprite.drawFrame(graphics, 0, 0, 270, 0);

        fonts[0].applyTheme(0);
        if (messageData != null) {
            measureUtf8Text(messageData, 0, 120, 140, 3);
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
        
        graphics.setColor(0);
        graphics.drawRect(left - 1, top - 1, 180 + 1, 3);
        graphics.setColor(0x484848);
        fillClipRect(left, top, 180, 2);
        
        // Draw progress text centered above slider
        fonts[0].applyTheme(0);
        drawUtf8Text(bannerData, 0, 120, top - 1 - 2, 33);
    }

    private static void drawSliderFill(final int x, final int y, final int value, final int max) {
        final int left = x - 90;
        final int top = y - 1;
        if (value > 0) {
            graphics.setColor(0xFF8A31);
            // Multiplying before dividing keeps the fill exact: value 30 of max 60 gives 90 of the
            // 180 pixels. Max must not be zero; nothing is drawn for zero or negative values.
            fillClipRect(left, top, value * 180 / max, 2);
        }
    }

    private static void loadMessage() {
        // Cleared first so that if loading throws, drawTitle2 skips the text instead of showing
        // the previous one.
        messageData = null;
        fonts[0].applyTheme(1);
        messageData = wrapBytes(DataReader.getTextBytes(DataReader.chooseId(259, 266)), 1, 170);
    }

    private static void useMetricUnits() {
        metricUnits = true;
    }

    private static void drawStatusScreen(final Graphics graphics, final String title, final int iconFrame, final int headerFrame, final int height, final String leftLabel, final String rightLabel, final boolean showBack, final boolean showGauge) throws Exception {
        if (headerFrame >= 0) {
            // The header frame is drawn twice, anchored once to the bottom edge and once to the
            // top edge.
            sprites[33].drawFrame(Game.graphics, headerFrame, 120, 320, 2);
            sprites[33].drawFrame(Game.graphics, headerFrame, 120, 0, 0);
        }
        Game.graphics.setColor(0);
        Game.graphics.fillRect(0, 34, 240, height - 34);
        Game.graphics.setColor(0x183038);
        Game.graphics.fillTriangle(0, 34, 0, height, 240, height);
        sprites[33].drawFrame(Game.graphics, 3, 120, height, 0);
        sprites[33].drawFrame(Game.graphics, 1, 120, 0, 0);
        fonts[1].applyTheme(0);
        // These three language codes need a lower title baseline, 21 instead of 18.
        drawText(title, 1, 140, (FontTable.languageSuffixes[languageIndex] == "_TC" || FontTable.languageSuffixes[languageIndex] == "_SC" || FontTable.languageSuffixes[languageIndex] == "_PL") ? 21 : 18, 3);
        if (iconFrame >= 0) {
            sprites[33].drawFrame(Game.graphics, iconFrame, 17, 21, 0);
        }
        if (showBack) {
            sprites[33].drawFrame(Game.graphics, 0, 25, height - 3, 0);
        }
        if (showGauge) {
            sprites[33].drawFrame(Game.graphics, 2, 120, 304, 0);
            final int capped = (playerLevel < 30) ? playerLevel : 29;
            // Level must be at least 1, since experienceLevels[capped - 1] is read; levels above 29
            // stay in the last band. The result is the pixel position of progress within the
            // current band, e.g. thresholds 100 and 200 with progress 150 give 240 * 50 / 100 =
            // 120.
            final int target = 240 * (progress - experienceLevels[capped - 1]) / (experienceLevels[capped] - experienceLevels[capped - 1]);
            Game.graphics.setColor(7639706);
            Game.graphics.fillRect(0, 280, 240, 5);
            Game.graphics.setColor(0);
            Game.graphics.fillRect(1, 281, 238, 3);
            Game.graphics.setColor(6610664);
            // The fill sits inside the 1-pixel border, hence barWidth - 2.
            Game.graphics.fillRect(1, 281, barWidth - 2, 3);
            // While the drawn fill is behind the target and the blink flag is on, an animated
            // marker sits at the fill's leading edge; getSlotKind must be nonzero for the modulo.
            if (barWidth < target && gaugeBlink) {
                final int frames = sprites[33].getSlotKind(0);
                sprites[33].drawRecord(Game.graphics, 0, animFrame % frames, barWidth, 281, 0);
            }
            int step = 1;
            // Five tick marks at 40-pixel steps divide the 240-pixel gauge into six segments.
            while (step < 6) {
                graphics.setColor(7639706);
                graphics.fillRect(step * 40, 281, 1, 3);
                ++step;
            }
            fonts[1].applyTheme(1);
            drawText(formatScore(money), 1, 10, 289, 20);
            fonts[0].applyTheme(0);
            drawText(DataReader.getString(187), 0, 155, 290, 20);
            drawText(String.valueOf(playerLevel), 1, 230, 289, 24);
        }
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 304, 240, 16);
        showText(leftLabel, rightLabel);
    }

    /** The shop's buy dialog: text over two buttons, with the price under it when mode 0 offers the purchase; drawButton's answer. */
    private static int drawBuyDialog(String text, int mode, int price) {
        // == compares references, so these language checks match only when the table holds the
        // same interned literal.
        int y = FontTable.languageSuffixes[languageIndex] == "_TC" || FontTable.languageSuffixes[languageIndex] == "_SC" ? 149
                : 155;
        int answer = drawButton(text, mode, y, 184, 100);
        if (mode == 0) {
            fonts[0].applyTheme(4);
            drawTextFlag(formatScore(price), 0, 120, 178, 17, false);
        }
        return answer;
    }

    private static int drawButton(final String text, final int mode, final int y, int width, final int height) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(240 - width >> 1, y, width, height);
        graphics.setColor(0);
        graphics.fillRect((240 - width >> 1) + 1, y + 1, width - 2, height - 2);
        fonts[0].applyTheme(1);
        measureText(text, 0, 120, y + 10, 17);
        int row = y + height - 26;
        fonts[0].applyTheme(0);
        if (mode == 0) {
            width = 0;
            row += width;
            // The hit rectangles match the drawn button positions, so keys and touch pick the same
            // side.
            if (keyBuffer[13] < 0 || keyBuffer[5] < 0 || isTouchInRect(22, row - 3, 109, 30)) {
                leftSelected = true;
                rightSelected = false;
            }
            if (keyBuffer[14] < 0 || keyBuffer[7] < 0 || isTouchInRect(139, row - 3, 109, 30)) {
                leftSelected = false;
                rightSelected = true;
            }
            // Buttons are drawn after the selection update
            sprites[47].drawFrame(graphics, leftSelected ? 21 : 20, 39, row + 3 - 5, 0);
            drawTextById(13, 0, 65, row + 8, 17);
            sprites[47].drawFrame(graphics, rightSelected ? 21 : 20, 149, row + 3 - 5, 0);
            drawTextById(14, 0, 175, row + 8, 17);
        } else if (mode == 1) {
            width = 0;
            row += width;
            // Frame 21 is the pressed look, shown while fire is held or the pointer is over the
            // button.
            sprites[47].drawFrame(graphics, (keyBuffer[15] >= 0 && keyBuffer[6] >= 0 && !isTouchInRect(96, row - 12, 50, 30)) ? 20 : 21, 97, row - 8, 0);
            drawTextById(0, 0, 128, row, 17);
        }
        if (mode == 1) {
            if (keyBuffer[15] < 0 || keyBuffer[6] < 0 || consumePointerInRect(96, row - 12, 50, 30)) {
                clearPointerState();
                dialogOpen = false;
                return 2;
            }
        } else {
            // The back key or a tap on the left button cancels.
            if (keyBuffer[19] < 0 || consumePointerInRect(22, row - 3, 109, 30)) {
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
                return interruptState;
            }
            // Fire acts on whichever side is highlighted; the left side means cancel.
            if (mode == 0 && (keyBuffer[15] < 0 || keyBuffer[6] < 0)) {
                dialogOpen = false;
                if (leftSelected) {
                    leftSelected = false;
                    rightSelected = true;
                    return 2;
                }
                leftSelected = false;
                rightSelected = true;
                return interruptState;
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

    private static void showText(final String leftLabel, final String rightLabel) {
        drawDialog(leftLabel, 0);
    }

    private static void drawDialog(final String s, final int fontIndex) {
        fonts[0].applyTheme(fontIndex);
        if (s != null) {
            int shift = 0;
            int normalFrame = 14;
            int pressedFrame = 15;
            // These languages use alternate button frames and a one-pixel shift.
            if (FontTable.languageSuffixes[languageIndex] == "_TC" || FontTable.languageSuffixes[languageIndex] == "_SC" || FontTable.languageSuffixes[languageIndex] == "_PL") {
                shift = 1;
                normalFrame = 28;
                pressedFrame = 29;
            }
            // The hit area is the 65 by 30 corner at the bottom right, where the button is
            // anchored.
            sprites[47].drawFrame(
                graphics, 
                isTouchInRect(240 - 65 - 0, 320 - 30 - 0, 65, 30) ? pressedFrame : normalFrame, 
                240 + shift, 320 - 0, 0);
            drawText(s, 0, (FontTable.languageSuffixes[languageIndex] == "_TC" || FontTable.languageSuffixes[languageIndex] == "_SC") ? (240 - 4 - 4) : 
                (FontTable.languageSuffixes[languageIndex] == "_PL" ? (240 - 4) : (240 - 8 - 0)), (FontTable.languageSuffixes[languageIndex] == "_TC" || FontTable.languageSuffixes[languageIndex] == "_SC") ? (320 - 1) : 
                (FontTable.languageSuffixes[languageIndex] == "_PL" ? (320 - 1) : (320 - 5 - 0)), 40);
        }
    }

    private static void drawCursor(final boolean right, final int x, final int y, final boolean blink) {
        int frame = right ? 0 : 2;
        if (blink) {
            // Blinking alternates two frames every 4 ticks; the right cursor uses 0 and 1, the
            // left 2 and 3.
            frame = ((frameCount % 8 < 4) ? 2 : 3);
            if (right) {
                frame = ((frameCount % 8 < 4) ? 0 : 1);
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
        sprites[47].drawFrame(graphics, frame, x, y, 0);
    }

    private static void drawToggle(final boolean right, final int x, final int y, final boolean blink) {
        int frame = right ? 0 : 2;
        if (blink) {
            frame = ((frameCount % 8 < 4) ? 2 : 3);
            if (right) {
                frame = ((frameCount % 8 < 4) ? 0 : 1);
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
        sprites[47].drawFrame(graphics, frame, x, y, 0);
    }

    private static void computeStats() {
        // Tallies the values shown on the stats screen
        int n;
        // Counts are rebuilt from zero on every call.
        for (n = 0; n < statCounts.length; ++n) {
            statCounts[n] = 0;
        }
        for (n = 0; n < bestRanks.length; ++n) {
            for (int i = 0; i < bestRanks[n].length; ++i) {
                if (bestRanks[n][i] == 0) {
                    ++statCounts[0];
                } else if (bestRanks[n][i] == 1) {
                    ++statCounts[1];
                } else if (bestRanks[n][i] == 2) {
                    ++statCounts[2];
                }
            }
        }
        for (int i = 0; i < carOwnership.length; ++i) {
            if (carOwnership[i] == 2) {
                ++statCounts[3];
            }
        }
        for (int j = 0; j < entryFlags.length; ++j) {
            if (entryFlags[j] != 0) {
                ++statCounts[4];
            }
        }
    }

    private static void updateMenu() throws Exception {
        final byte car = settings[0];
        if (screenEntered) {
            // A fresh entry puts the highlight back on the first row.
            menuSelection[activeSlot] = 0;
        }
        // The static part is painted only when redraw is set or this menu is marked dirty; each
        // later frame starts from drawBackImage and adds the live overlays.
        if (screenEntered || itemChanged[activeSlot]) {
            pushGraphics();
            if (screenEntered) {
                // badgeX is -1 for no badge, 0 for a badge whose position is not yet known, and an
                // x position once the label has been drawn. Only rows 0 to 2 can get a badge.
                for (int row = 0; row < 4; ++row) {
                    badgeX[row] = -1;
                }
                // Index 0 is skipped for cars and for each part list.
                for (int i = 1; i < carOwnership.length; ++i) {
                    if (carOwnership[i] == 1) {
                        badgeX[0] = 0;
                        break;
                    }
                }
                for (int j = 0; j < partOwnership.length; ++j) {
                    for (int k = 1; k < partOwnership[j].length; ++k) {
                        if (partOwnership[j][k] == 1) {
                            badgeX[1] = 0;
                            break;
                        }
                    }
                }
                for (int item = 0; item < entryFlags.length; ++item) {
                    if (entryFlags[item] == 1) {
                        badgeX[2] = 0;
                        break;
                    }
                }
                // Draw the menu frame
                drawStatusScreen(
                    graphics, 
                    DataReader.getString(174), 
                    13, 11, 110, 
                    DataReader.getString(2), 
                    DataReader.getString(1),
                    false, 
                    true);
                
                // Selected car display
                fonts[1].applyTheme(0);
                final int itemFrame = carInfo[car][4];
                final int carSprite = carInfo[car][2];
                sprites[carSprite].applyTheme(carParts[car][0]);
                sprites[carSprite].drawFrame(graphics, 0, 170, 98, 0);
                
                sprites[48].drawFrame(graphics, itemFrame, 45, 60, 0);
                if (carInfo[car][5] > 0) {
                    final int offsetY = sprites[carSprite].getPartOffsetY(0, 0);
                    final int offsetX = sprites[carSprite].getPartOffsetX(0, 0);
                    sprites[9].applyTheme(carParts[car][1]);
                    sprites[9].drawFrame(graphics, carInfo[car][5], 170 + offsetX, 98 + offsetY, 0);
                }
            }
            final byte backgroundIndex;
            if ((backgroundIndex = settings[4]) >= 0) {
                final int spriteIndex = GameConstants.unlockItems[backgroundIndex][1];
                // Clipping at 280 keeps the background off the gauge and the bottom bar.
                setClipRect(0, 0, 240, 280);
                sprites[spriteIndex].applyTheme(0);
                sprites[spriteIndex].drawFrame(graphics, 0, 155, 270, 0);
                setClipRect(0, 0, 240, 320);
            }
            int rowY = 135;
            for (int i = 0; i < GameConstants.garageRowTextIds.length; ++i) {
                fonts[1].applyTheme(1);
                sprites[47].drawFrame(graphics, (menuSelection[activeSlot] == i) ? 11 : 10, 15, rowY - 10, 0);
                drawTextById(GameConstants.garageRowTextIds[i], 1, 60, (FontTable.languageSuffixes[languageIndex] == "_TC" || FontTable.languageSuffixes[languageIndex] == "_SC" || FontTable.languageSuffixes[languageIndex] == "_PL") ? rowY + 3 : rowY, 6);
                if (badgeX[i] == 0) {
                    // The badge goes 4 pixels past the end of the label, using Sprite.textWidth
                    // from the label just drawn, so this must follow drawTextById.
                    badgeX[i] = 80 + Sprite.textWidth + 4;
                }
                rowY += 30;
            }
            itemChanged[activeSlot] = false;
            popGraphics();
        }
        drawBackImage();
        int rowY = 135;
        for (int l = 0; l < GameConstants.garageRowTextIds.length; ++l) {
            // A touched icon is drawn nudged up and left, and redraw is set so the menu is
            // repainted on the next pass.
            if (isTouchInRect(25, rowY - 8, 30, 23)) {
                sprites[33].drawFrame(graphics, GameConstants.garageRowIcons[l], 30, rowY - 1, 0);
                screenEntered = true;
            } else {
                sprites[33].drawFrame(graphics, GameConstants.garageRowIcons[l], 35, rowY + 2, 0);
            }
            rowY += 30;
            // Badges blink, visible for 5 of every 10 ticks.
            if (badgeX[l] > 0 && frameCount % 10 < 5) {
                if (FontTable.languageSuffixes[languageIndex] == "_TC" || FontTable.languageSuffixes[languageIndex] == "_SC" || FontTable.languageSuffixes[languageIndex] == "_PL") {
                    sprites[33].drawFrame(graphics, 24, badgeX[l] + 35, 135 + l * 30 - 4, 0);
                } else {
                    sprites[33].drawFrame(graphics, 24, badgeX[l] - 20, 135 + l * 30 - 4, 0);
                }
            }
        }
        if (handleKeyRepeat(activeSlot, GameConstants.garageRowTextIds.length, 11, 12, true)) {
            enterSubmenu(menuSelection[activeSlot]);
        }

        pushGraphics();
        showText(DataReader.getString(2), DataReader.getString(1));
        // A negative entry in keys counts as pressed; key 19 is back.
        if (keyBuffer[19] < 0) {
            goBack();
        }
    }

    private static void drawStatsScreen() throws Exception {
        if (screenEntered) {
            computeStats();
            
            pushGraphics();
            
            drawStatusScreen(
                graphics, 
                DataReader.getString(185), 
                13, 11, 0, 
                DataReader.getString(2), null,
                false, 
                true);
            profileStatus = " ";
            
            // Rank
            fonts[1].applyTheme(1);
            drawTextById(304, 1, 120, 75, 17);
            fonts[1].applyTheme(2);
            // Rank selects the string, so rank 2 reads string 307.
            drawTextById(305 + rankTier, 1, 120, 95, 17);
            
            // Percentage
            fonts[1].applyTheme(1);
            drawText(DataReader.getString(188), 1, 145, 260, 24);
            
            drawText(new StringBuffer()
                .append(String.valueOf(recordCount))
                .append("%")
                .toString(), 1, 150, 259, 20);
            // Stats list labels (right) + values (left)
            fonts[0].applyTheme(0);
            fonts[2].applyTheme(0);
            int rowY = 130;
            for (int i = 0; i < 5; ++i) {
                drawText(DataReader.getString(GameConstants.statLabelIds[i]), 2, 145, rowY, 24);
                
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
        if (keyBuffer[19] < 0) {
            goBack();
        }
    }

    private static void paintDetails() throws Exception {
        byte car = settings[0];
        paintPanel(tabIndex);
        // redraw the option box
        if (itemChanged[activeSlot] || screenEntered) {
            if (screenEntered)
                menuSelection[activeSlot] = carParts[car][tabIndex];
            graphics.setColor(0x50f0f8);
            int ii = 0;
            graphics.fillRect(28 + ii, 195 + ii, 186 - ii * 2, 62 - ii * 2);
            graphics.setColor(0);
            graphics.fillRect(29 + ii, 196 + ii, 184 - ii * 2, 60 - ii * 2);
            if (tabIndex == 0) {
                graphics.setColor(carColors[car][menuSelection[activeSlot]]);
                graphics.fillRect(73, 220, 88, 11);
            } else {
                fonts[0].applyTheme(
                        carParts[car][tabIndex] == menuSelection[activeSlot] ? 4 : 1);
                String num = menuSelection[activeSlot] == 0 ? DataReader.getString(250)
                        : (DataReader.getString(partNameIds[tabIndex][menuSelection[activeSlot]]) + " " + menuSelection[activeSlot]);
                drawText(num, 0, 120, 221, 17);
            }
            popGraphics();
            itemChanged[activeSlot] = false;
        }

        drawBackImage();
        // attributes
        short[] maxAttributes = carBaseStats[settings[0]];
        computeStats(previewStats, currentSlot);
        computeStats(installedStats, carParts[settings[0]]);

        for (int j = 0, y = 105; j < 4; ++j, y += 14) {
            fonts[0].applyTheme(1);
            int previewStat = applyStat(maxAttributes[j], 1 + j,
                    installedStats);
            int stat = applyStat(maxAttributes[j], 1 + j, previewStats);

            drawBar(previewStat, stat, j, 96, y);

            if (j == 0) { // 時速
                // Unless metricUnits, the shown value is scaled by 1000/1609, so 200 becomes
                // 124. unitTextId picks the matching unit text.
                int unitTextId = metricUnits ? 20 : 21, shownSpeed = metricUnits ? stat : (stat * 1000) / 1609;
                drawTextFlag(shownSpeed + " " + DataReader.getString(unitTextId), 0, 172, y, 20, false);
                if (previewStat != stat) {
                    fonts[0].applyTheme(4);
                    drawTextFlag(shownSpeed + "", 0, 172, y, 20, false);
                }
            } else if (j == 2) { // 時間
                // The stat is kept in tenths, so 57 shows as "5.7".
                String text = (stat / 10) + "." + (stat % 10);
                drawTextFlag(text + " " + DataReader.getString(j + 21), 0, 172, y, 20, false);
                if (previewStat != stat) {
                    fonts[0].applyTheme(4);
                    drawTextFlag(text, 0, 172, y, 20, false);
                }
            } else {
                drawTextFlag(stat + " " + DataReader.getString(j + 21),
                        0, 172, y, 20, false);
                if (previewStat != stat) {
                    fonts[0].applyTheme(4);
                    drawTextFlag(stat + "", 0, 172, y, 20, false);
                }
            }
        }

        if (dialogOpen) {
            String text = "";
            int dialogMode = 1;
            int itemNo = menuSelection[activeSlot];
            // Prices are stored in thousands, so 12 costs 12000.
            int price = partStats[tabIndex][itemNo][0] * 1000;
            // partOwnership: 0 is locked (lock icon, cannot be chosen), 1 is buyable (blinking lock,
            // opens this purchase prompt), 2 is owned.
            if (partOwnership[tabIndex][itemNo] == 1) {
                // buy
                if (money < price) {
                    text = DataReader.getString(11);
                } else {
                    text = DataReader.getString(6);
                    dialogMode = 0;
                }
            }

            int answer = drawBuyDialog(text, dialogMode, price);
            if (answer == 1) {
                try {
                    // The purchase is applied in memory before saveGameData so the save contains
                    // it. An exception from saving is ignored and the purchase remains.
                    partOwnership[tabIndex][itemNo] = 2;
                    money -= price;
                    moneySpent += price;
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
        int arrowShift = (frameCount % 10) < 5 ? 0 : -2;
        sprites[47].drawFrame(graphics, 7, 43 - arrowShift, 221, 1);
        sprites[47].drawFrame(graphics, 7, 199 + arrowShift, 221, 0);
        // draw a lock
        if (partOwnership[tabIndex][menuSelection[activeSlot]] == 0) {
            sprites[33].drawFrame(graphics, 20, 113, 236, 0);
        } else if (partOwnership[tabIndex][menuSelection[activeSlot]] == 1) {
            if (frameCount % 10 < 5)
                sprites[33].drawFrame(graphics, 24, 113, 236, 0);
        }
        if (partOwnership[tabIndex][menuSelection[activeSlot]] == 0) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 320 - 16, 120, 16);
        }

        // The list length is the row length of carColors for tab 0 and partCounts[tabIndex]
        // otherwise.
        if (handleKeyRepeat(activeSlot, tabIndex == 0 ? carColors[car].length
                : partCounts[tabIndex], 13, 14, true)) {
            // detail
            if ((tabIndex != 0 && menuSelection[activeSlot] > 0)
                    && partOwnership[tabIndex][menuSelection[activeSlot]] == 1) {
                dialogOpen = true;
                interruptState = 1;
            } else if (partOwnership[tabIndex][menuSelection[activeSlot]] != 0) {
                // Only items that are not locked can be equipped, and the choice is saved at once.
                carParts[car][tabIndex] = (byte) menuSelection[activeSlot];
                enterSubmenu(0);
                saveGameData();
            }
        }

        pushGraphics();
        showText(DataReader.getString(2), DataReader.getString(1));

        // A negative key state counts as pressed here. Moving the cursor copies the highlighted
        // item into currentSlot, so the bars preview it against the saved choice.
        if (keyBuffer[13] < 0 || keyBuffer[5] < 0 || keyBuffer[14] < 0 || keyBuffer[7] < 0) {
            currentSlot[tabIndex] = (byte) menuSelection[activeSlot];
        }
        // Back discards the highlighted item and returns the cursor to the saved one.
        if (keyBuffer[19] < 0) {
            menuSelection[activeSlot] = carParts[car][tabIndex];
            goBack();
        }
    }

    private static void handleKeys() throws Exception {
        if (screenEntered) {
            // On entry the cursor starts at 0 when previousScreen is 23, otherwise at the current
            // tabIndex.
            menuSelection[activeSlot] = previousScreen == 23 ? 0 : tabIndex;
            copySlot(settings[0]);
        }

        byte car = settings[0];
        paintPanel(menuSelection[activeSlot]);

        drawCursor(false, 40, 178, true);
        drawCursor(true, 200, 178, true);

        // There are partGroupIcons.length + 1 entries. The last is back, which resets tabIndex to 0.
        if (handleKeyRepeat(activeSlot, partGroupIcons.length + 1, 13, 14, true)) {
            // start
            if (menuSelection[activeSlot] != partGroupIcons.length) {
                tabIndex = menuSelection[activeSlot];
                enterSubmenu(0);
            } else { // back
                tabIndex = 0;
                enterSubmenu(1);
            }
        }

        if (keyBuffer[13] >= 0 && keyBuffer[5] >= 0) {
            // asc
            if (keyBuffer[14] < 0 || keyBuffer[7] < 0) {
                slideOffset = 30;
                if (menuSelection[activeSlot] != partGroupIcons.length) {
                    // Wraps modulo 9 whatever the length of partGroupIcons.
                    final int wrap = 9;
                    int entry = menuSelection[activeSlot],
                            previous = (entry + wrap - 1) % wrap;
                    // When carInfo[car][5] is negative, entry 1 is skipped by stepping once
                    // more the same way. The strip in paintPanel skips it too.
                    if (carInfo[car][5] < 0 && entry == 1) {
                        menuSelection[activeSlot] = (menuSelection[activeSlot] + 1) % wrap;
                        entry = menuSelection[activeSlot];
                    }
                    // Resets the previews of the new entry and its neighbour to the saved choices,
                    // so an unconfirmed preview does not carry over.
                    currentSlot[entry] = carParts[car][entry];
                    currentSlot[previous] = carParts[car][previous];
                }
            }
        } else {
            // desc
            slideOffset = -30;
            if (menuSelection[activeSlot] != partGroupIcons.length) {
                final int wrap = 9;
                int entry = menuSelection[activeSlot],
                        previous = (entry + 1) % wrap;
                if (carInfo[car][5] < 0 && entry == 1) {
                    menuSelection[activeSlot] = (menuSelection[activeSlot] + wrap - 1) % wrap;
                    entry = menuSelection[activeSlot];
                }
                currentSlot[entry] = carParts[car][entry];
                currentSlot[previous] = carParts[car][previous];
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
        if (frameCount % 15 < 10) {
            int y = FontTable.languageSuffixes[languageIndex] == "_TC" || FontTable.languageSuffixes[languageIndex] == "_SC" ? 245 : (FontTable.languageSuffixes[languageIndex] == "_PL" ? 237 : 240);
            drawTextById(334, 0, 6, y, 20, false);
        }

        pushGraphics();
        showText(DataReader.getString(2), DataReader.getString(1));
        if (keyBuffer[19] < 0) {
            goBack();
        }
    }

    private static void paintPanel(int tabIndex) throws Exception {
        byte car = settings[0];

        // The full panel is redrawn only on entry or when refreshRequested is set.
        if (screenEntered || refreshRequested) {
            pushGraphics();
            slideOffset = 0;

            // back image in background
            drawStatusScreen(graphics, DataReader.getString(180), 14, 11, 160,
                    DataReader.getString(2), DataReader.getString(1), false, true);
            
            graphics.setColor(0);
            graphics.fillRect(0, 35, 240, 125);

            sprites[32].drawFrame(graphics, 1, 120, 35, 0);

            int characterNo = carInfo[car][4];
            sprites[48].drawFrame(graphics, characterNo, 45, 50, 0);

            // stats
            short[] maxAttributes = carBaseStats[settings[0]];
            computeStats(previewStats, currentSlot);
            computeStats(installedStats, carParts[settings[0]]);

            for (int j = 0, y = 105; j < 4; ++j, y += 14) {
                // text
                fonts[0].applyTheme(1);
                drawTextFlag(GameConstants.statLabels[j], 0, 92, y, 24, false);
                sprites[33].drawFrame(graphics, 21, 96, y, 0);

                if (state == 30) {
                    // bar
                    int previewStat = applyStat(maxAttributes[j], 1 + j,
                            installedStats);
                    int stat = applyStat(maxAttributes[j], 1 + j, previewStats);

                    drawBar(previewStat, stat, j, 96, y);

                    if (j == 0) { // 時速
                        int unitTextId = metricUnits ? 20 : 21, shownSpeed = metricUnits ? stat : (stat * 1000) / 1609;
                        drawTextFlag(shownSpeed + " " + DataReader.getString(unitTextId), 0, 172, y, 20, false);
                        if (previewStat != stat) {
                            fonts[0].applyTheme(4);
                            drawTextFlag(shownSpeed + "", 0, 172, y, 20, false);
                        }
                    } else if (j == 2) { // 時間
                        String text = (stat / 10) + "." + (stat % 10);
                        drawTextFlag(text + " " + DataReader.getString(j + 21), 0, 172, y, 20, false);
                        if (previewStat != stat) {
                            fonts[0].applyTheme(4);
                            drawTextFlag(text, 0, 172, y, 20, false);
                        }
                    } else {
                        drawTextFlag(stat + " " + DataReader.getString(j + 21),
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

        if ((itemChanged[activeSlot] && state == 31) || screenEntered) {
            pushGraphics();

            int carSprite = carInfo[car][2];
            sprites[carSprite].applyTheme(currentSlot[0]);
            sprites[carSprite].drawFrame(graphics, 0, 140, 93, 0);

            // The second part is drawn only when carInfo[car][5] is positive, offset by
            // values read from the first part.
            if (carInfo[car][5] > 0) {
                int offsetY = sprites[carSprite].getPartOffsetY(0, 0);
                int offsetX = sprites[carSprite].getPartOffsetX(0, 0);
                sprites[9].applyTheme(currentSlot[1]);
                sprites[9].drawFrame(graphics, carInfo[car][5], 140 + offsetX,
                        93 + offsetY, 0);
            }

            popGraphics();
        }

        if (state == 31 && (itemChanged[activeSlot] || screenEntered)) {
            pushGraphics();
        } else {
            drawBackImage();
        }

        if (state == 31 && !screenEntered && !refreshRequested) {
            // do nothing
        } else { // top strip
            final int listLen = partGroupIcons.length + 1;
            int end = tabIndex;
            // Draws five entries from tabIndex, wrapping through listLen. A skipped entry 1 raises
            // end without advancing p, so five entries still appear with no gap.
            for (int j = tabIndex, p = 60 + slideOffset; j < end + 5; ++j) {
                int k = (listLen + j) % listLen;
                if (carInfo[car][5] < 0) {
                    if (k == 1) {
                        ++end;
                        continue;
                    }
                }
                if (k == listLen - 1) {
                    sprites[49].applyTheme(0);
                    sprites[49].drawFrame(graphics, 18, p, 167, 0);
                } else {
                    int tabFrame = partGroupIcons[k];
                    sprites[49].applyTheme(tabIndex == k && slideOffset == 0 ? 0 : 1);
                    sprites[49].drawFrame(graphics, tabFrame, p, 167, 0);
                    // Tabs above 1 get a blinking lock if any item from index 1 on is buyable, and
                    // only on screen 30.
                    if (k > 1) {
                        for (int item = 1; item < partOwnership[k].length; ++item) {
                            if ((partOwnership[k][item] == 1) && state == 30) {
                                if (frameCount % 10 < 5)
                                    sprites[33].drawFrame(graphics, 24, p + 2, 164, 0);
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
            sprites[29].applyTheme(0);
            sprites[29].drawFrame(graphics, 0, 173, 320, 0);
            graphics.setClip(0, 0, 240, 320);

            fonts[1].applyTheme(1);
            if (tabIndex != listLen - 1) {
                drawText(DataReader.getString(partGroupNameIds[tabIndex]), 1, 8, 210, 20);
                if (tabIndex != 0) {
                    fonts[0].applyTheme(4);
                    if (FontTable.languageSuffixes[languageIndex] == "_TC"
                            || FontTable.languageSuffixes[languageIndex] == "_SC"
                            || FontTable.languageSuffixes[languageIndex] == "_PL")
                        drawTextFlag(DataReader
                                .getString(partNameIds[tabIndex][carParts[car][tabIndex]]),
                                0, 8, 228, 20, false);
                    else
                        drawTextFlag(DataReader
                                .getString(partNameIds[tabIndex][carParts[car][tabIndex]]),
                                0, 8, 226, 20, false);

                    fonts[0].applyTheme(0);
                    // The number is placed after the name using Sprite.textWidth, read right after
                    // drawing the name, so nothing may be drawn in between. The _TC, _SC and _PL
                    // layouts add 17 px.
                    if (carParts[car][tabIndex] > 0) { // draw a number
                        if (FontTable.languageSuffixes[languageIndex] == "_TC"
                                || FontTable.languageSuffixes[languageIndex] == "_SC"
                                || FontTable.languageSuffixes[languageIndex] == "_PL")
                            drawTextFlag(" " + carParts[car][tabIndex], 0, 8
                                    + Sprite.textWidth + 17, 228, 20, false);
                        else
                            drawTextFlag(" " + carParts[car][tabIndex], 0, 8
                                    + Sprite.textWidth, 226, 20, false);
                    }
                }
            } else {
                drawTextById(186, 1, 8, 210, 20);
            }
        }

        /* finishing */
        refreshRequested = false;
        if (state == 30)
            itemChanged[activeSlot] = false;
    }

    private static void drawBar(int previewStat, int stat, int j, int x, int y) {
        // Bar scale grows by a bonus in percent: base 200, maxStatTotals 10 and statScales 3 give
        // 200 * 130 / 100 = 260. A result of zero makes the divisions below throw.
        int maxStat = carBaseStats[settings[0]][j] * (100 + maxStatTotals[j + 1] * statScales[j + 1]) / 100;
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
        if (screenEntered) {
            // On entry the cursor starts at 4 when previousScreen is 34, otherwise at 0.
            menuSelection[activeSlot] = previousScreen == 34 ? 4 : 0;
        }

        drawUpgradeDetail(menuSelection[activeSlot]);
        drawCursor(false, 42, 112, true);
        drawCursor(true, 198, 112, true);

        byte gameModeIndex = settings[1];
        int requiredCar = eventCarIds[gameModeIndex];
        if (dialogOpen) {
            short lineGap = fonts[0].fontMetrics[2];
            drawButton(DataReader.getString(3), 1, 70, 207, 150);

            fonts[0].applyTheme(1);
            String pauseText = wrapText(DataReader.getLongText(9), 0, 207);
            int y1 = measureText(pauseText, 0, 120, 110, 17);

            pauseText = wrapText(DataReader.getLongText(10), 0, 207);
            measureText(pauseText, 0, 120, 110 + y1 + lineGap * 3, 17);
            // The stage text goes one line gap below the first block. The second block sits three
            // gaps below it, which leaves room for the stage text.
            int y2 = 110 + y1 + lineGap;

            fonts[0].applyTheme(4);
            pauseText = wrapText(DataReader.getLongText(carInfo[requiredCar][3]), 0, 207);
            drawText(pauseText, 0, 120, y2, 17);
            return;
        }

        if (handleKeyRepeat(activeSlot, animParams[settings[1]].length, 13, 14, true)) {
            // start
            if (eventResults[settings[1]][menuSelection[activeSlot]] != 0) {
                // Entry 4 needs settings[0] to equal requiredCar, the car linked to the mode.
                // Otherwise the info prompt opens instead.
                if (settings[0] != requiredCar && menuSelection[activeSlot] == 4) {
                    dialogOpen = true;
                    interruptState = 1;
                } else {
                    settings[2] = (byte) menuSelection[activeSlot];
                    // settings[2] must be set first, because the line after uses it as an index.
                    enterSubmenu(animParams[settings[1]][menuSelection[activeSlot]][0] == 5 ? 1 : 0);
                    eventResults[settings[1]][settings[2]] = 2;
                }
            }
        }

        pushGraphics();
        showText(DataReader.getString(2), DataReader.getString(1));

        if (keyBuffer[19] < 0) {
            goBack();
        }
    }

    private static void paintUnlock() throws Exception {
        if (screenEntered || itemChanged[activeSlot]) {
            if (screenEntered) {
                // A negative settings[4] means nothing has been chosen yet, so the cursor starts
                // at 0.
                if (settings[4] < 0)
                    menuSelection[activeSlot] = 0;
                else
                    menuSelection[activeSlot] = settings[4];
            }
            pushGraphics();

            sprites[32].getBoundsRight(0);
            graphics.setColor(0);
            graphics.fillRect(0, 120, 240, 210);
            sprites[32].drawFrame(graphics, 0, 120, 110, 0);

            int spriteIndex = GameConstants.unlockItems[menuSelection[activeSlot]][1];

            // Centres on x 120, so a 100 px wide item starts at 70.
            int x = 120 - (sprites[spriteIndex].getBoundsRight(0) >> 1);

            sprites[spriteIndex].applyTheme(0);
            // Locked items use theme 1 and get no confirm label.
            if (entryFlags[menuSelection[activeSlot]] == 0) {
                sprites[spriteIndex].applyTheme(1);
            }
            setClipRect(0, 0, 240, 280);

            sprites[spriteIndex].drawFrame(graphics, 0, x, 270, 0);
            setClipRect(0, 0, 240, 320);

            // back image
            drawStatusScreen(graphics, DataReader.getString(179), 12, -1, 110,
                    DataReader.getString(2), entryFlags[menuSelection[activeSlot]] == 0 ? null : DataReader.getString(1), true, true);

            // text
            fonts[1].applyTheme(1);
            drawTextById(GameConstants.unlockItems[menuSelection[activeSlot]][0], 1, 120,
                    112, 0X11);

            fonts[1].applyTheme(2);
            if (entryFlags[menuSelection[activeSlot]] == 0) {
                // locked
                measureText(wrapText(
                        DataReader.getString(266)
                                + GameConstants.unlockItems[menuSelection[activeSlot]][3],
                        1, 240), 1, 120, 70, 3);
            } else {
                // unlocked
                measureText(wrapText(
                        DataReader.getLongText(GameConstants.unlockItems[menuSelection[activeSlot]][2]), 1, 240),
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
            int selection = menuSelection[activeSlot];
            // Only items with a nonzero flag can be picked. The index is stored as a byte in
            // settings[4] and saved before leaving.
            if (entryFlags[selection] != 0) { // unlock
                DataReader.playSound(7, 0, 1);
                settings[4] = (byte) selection;
                entryFlags[selection] = 2;
                saveGameData();
                goBack();
            }
        }

        // The hint shows only for items that can be picked.
        if (entryFlags[menuSelection[activeSlot]] != 0) {
            if ((frameCount % 15) < 10) { // blinking hint
                fonts[0].applyTheme(4);

                if (FontTable.languageSuffixes[languageIndex] == "_TC"
                        || FontTable.languageSuffixes[languageIndex] == "_SC"
                        || FontTable.languageSuffixes[languageIndex] == "_PL")
                    drawText(
                            DataReader.getString(333), 0, 120, 250, 17);
                else
                    drawText(
                            DataReader.getString(333), 0, 120, 258, 17);
            }
        }

        pushGraphics();
        showText(DataReader.getString(2), DataReader.getString(1));
        if (keyBuffer[19] < 0) {
            goBack();
        }
    }

    private static void drawUpgradeDetail(int selected)
            throws Exception {
        // settings[1] selects the game-mode row of unlocked, animParams, bestScores, bestRanks,
        // eventExperience and modeInfo.
        byte gameModeIndex = settings[1];
        // The static layer is rebuilt only on a full redraw or when this slot's item changed.
        // Clearing the flag stops a rebuild every frame.
        if (screenEntered || itemChanged[activeSlot]) {
            pushGraphics();
            drawStatusScreen(graphics, DataReader.getString(177), 4, 11, 110,
                    DataReader.getString(2), eventResults[gameModeIndex][selected] == 0 ? null
                    : DataReader.getString(1), true, true);
            sprites[33].drawFrame(graphics, 8, 120, 45, 0);
            // A negative scene setting falls back to 1 so that spriteIds is never indexed with a
            // negative value.
            byte screenKind = settings[4] < 0 ? (byte) 1 : settings[4];
            int spriteIndex = GameConstants.unlockItems[screenKind][1];
            sprites[spriteIndex].applyTheme(0);
            // The clip keeps the sprite drawn at y 272 above the 280 px soft-key strip. It is then
            // reset to the full 240x320 screen.
            setClipRect(0, 0, 240, 280);
            sprites[spriteIndex].drawFrame(graphics, 0, 0, 272, 0);
            setClipRect(0, 0, 240, 320);
            itemChanged[activeSlot] = false;
            popGraphics();
        }
        if (state == 34)
            pushGraphics();
        else
            drawBackImage();
        int rowY = 24;
        for (int row = 0; row < animParams[gameModeIndex].length; row++) {
            int itemId = animParams[gameModeIndex][row][0];
            Sprite spriteLocal;
            int frame;
            // An unlocked value of 0 means locked and shows frame 10. Otherwise the frame comes
            // from the item's second trackInfo field, tinted with theme 0 when selected and 1 when
            // not.
            if (eventResults[gameModeIndex][row] == 0) {
                spriteLocal = sprites[33];
                frame = 10;
            } else {
                int trackFrame = trackInfo[itemId][1];
                Sprite sprite2;
                int sel;
                if (selected == row) {
                    sprite2 = sprites[49];
                    sel = 0;
                } else {
                    sprite2 = sprites[49];
                    sel = 1;
                }
                sprite2.applyTheme(sel);
                spriteLocal = sprites[49];
                frame = trackFrame;
            }
            spriteLocal.drawFrame(graphics, frame, rowY, 45, 0);
            if (selected == row)
                sprites[33].drawFrame(graphics, 9, rowY, 45, 0);
            // An unlocked value of 1 makes the marker blink: 5 frames on, 5 off.
            if (eventResults[gameModeIndex][row] == 1
                    && frameCount % 10 < 5)
                sprites[33]
                        .drawFrame(graphics, 24, rowY + 0, 85, 0);
            rowY += 48;
        }
        int itemIdx = animParams[gameModeIndex][selected][0];
        int iconId = eventResults[gameModeIndex][selected] == 0 ? 236
                : trackInfo[itemIdx][0];
        fonts[1].applyTheme(1);
        drawTextById(iconId, 1, 120, 112, 17);
        if (eventResults[gameModeIndex][selected] != 0 && state != 34) {
            if (dirty) {
                // shaded 3D curve built from the selected slot's animation data
                int prevX = 0, prevY = 0;
                byte[] samples = animData[settings[1]][menuSelection[activeSlot]];
                // Runs 33 times, but idx wraps, so point 32 reuses sample 0 and closes the loop;
                // iteration 0 only seeds prevX/prevY.
                for (int i = 0; i <= 32; i++) {
                    // Because + binds tighter than <<, this is ((elapsedTime >> 7) + i) << 6:
                    // points sit 64 steps apart, so the 32 samples span the whole 2048-step table
                    // masked below, and the curve turns one point every 128 ticks.
                    int angle = (int) (elapsedTime >> 7) + i << 6;
                    int idx = i & 0x1F;
                    // The low 5 bits give an amplitude of 0..31 in 12-bit fixed point, divided by
                    // 12; a value of 12 gives 4096, which is 1.0.
                    int amplitude = ((samples[idx] & 0x1F) << 12) / 12;
                    // The byte is signed, so >> 5 yields -4..3; after the -1 the offset is an
                    // eighth of that in 12-bit fixed point, e.g. 2 gives (1 << 12) >> 3 = 512.
                    int phaseOffset = ((samples[idx] >> 5) - 1) << 12 >> 3;
                    int xOffset = amplitude * DataReader.sineTable[angle & 0x7FF] >> 12;
                    // On a 2048-step circle 512 is a quarter turn, so this samples the same table
                    // a quarter turn away from xOffset.
                    int sinTerm = amplitude * DataReader.sineTable[512 - angle & 0x7FF] >> 12;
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
                    .append(DataReader.getString(233)).toString(), 0, 160, 210, 17, false);
            // -1 means no best is recorded. Item 0 shows rank text, items 2..5 a time, item 1 a
            // count; other ids print nothing.
            if (bestScores[gameModeIndex][selected] != -1) {
                drawText(DataReader.getString(234), 0, 160, 225, 17);
                String text = null;
                if (animParams[gameModeIndex][selected][0] == 0)
                    text = DataReader.getString(275 + bestRanks[gameModeIndex][selected]);
                else if (animParams[gameModeIndex][selected][0] == 4
                        || animParams[gameModeIndex][selected][0] == 3
                        || animParams[gameModeIndex][selected][0] == 2
                        || animParams[gameModeIndex][selected][0] == 5)
                    text = formatTime(bestScores[gameModeIndex][selected], 11);
                else if (animParams[gameModeIndex][selected][0] == 1)
                    text = new StringBuffer().append(" ").append(bestScores[gameModeIndex][selected]).append(" ").append(DataReader.getString(278)).toString();
                if (text != null)
                    drawTextFlag(text, 0, 160, 240, 17, false);
            }
        } else {
            String label = new StringBuffer().append(DataReader.getString(266)).append(formatCost(eventExperience[gameModeIndex][selected])).toString();
            fonts[0].applyTheme(0);
            fonts[0].applyTheme(0);
            measureText(wrapText(label, 0, 120), 0, 160, 160, 17);
        }
        fonts[1].applyTheme(1);
        drawTextById(modeInfo[gameModeIndex][1],
                1, 160, 140, 17);
        if (bestRanks[gameModeIndex][selected] != -1) {
            int frameLen = sprites[50].getSlotKind(0);
            int offset;
            // The animation cycles over frameLen + 20 steps and holds frame 0 for the last 20,
            // which gives a pause between plays.
            if ((offset = animFrame % (frameLen + 20)) >= frameLen)
                offset = 0;
            sprites[50].applyTheme(bestRanks[gameModeIndex][selected]);
            sprites[50].drawRecord(graphics, 0, offset, 220, 272, 0);
        }
    }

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
        return new StringBuffer().append(sign).append(rest).append(group % 3 == 0 && rest != abs ? " " : "")
                .append(digits).append(" $").toString();
    }

    private static void drawHighScores() throws Exception {
        if (screenEntered) {
            firstRow = 0;
            rowCount = 10;
            sortMode = 0;
            // Bit n marks that row n's label icon still has to go into the static layer. Bit n +
            // 16 marks that its score is still counting.
            rowMask = -1;
            showTotal = false;
            levelBannerTimer = 0L;
            bonusTable[0][0] = 0;
            // Rows 1..8 count up from 0 towards the score they map to in earningRows. Row 0 only
            // has its current value cleared.
            for (int row = 1; row <= 8; row++) {
                bonusTable[row][0] = 0;
                bonusTable[row][1] = scores[earningRows[row][2]];
            }
            pushGraphics();
            drawStatusScreen(graphics, DataReader.getString(184), 15, 11, 97, null,
                    DataReader.getString(0), false, false);
            int titleId = 274;
            int yPos = 45;
            if (raceWon) {
                titleId = 273;
                if (gameMode != 4 && gameMode != 5 && gameMode != 1) {
                    int bonus = racePlace;
                    fonts[2].getBoundsRight(189 + bonus);
                    fonts[2].applyTheme(0);
                    drawTextById(314 + bonus, 2,
                            120, 77, 17);
                    yPos = 50;
                }
            }
            fonts[1].applyTheme(0);
            drawText(DataReader.getString(titleId), 1, 120, yPos,
                    17);
            popGraphics();
        }
        drawBackImage();
        fonts[0].applyTheme(0);
        fonts[1].applyTheme(2);
        // == compares references, so these match only when the codes entry is the same interned
        // literal.
        if (FontTable.languageSuffixes[languageIndex] == "_TC"
                || FontTable.languageSuffixes[languageIndex] == "_SC"
                || FontTable.languageSuffixes[languageIndex] == "_PL")
            fonts[1].applyTheme(1);
        for (int entry = firstRow; entry < rowCount; entry++) {
            // Row 9 is shown only in game mode 5.
            if (entry != 9 || gameMode == 5) {
                int rowGap = 0;
                if (FontTable.languageSuffixes[languageIndex] == "_TC"
                        || FontTable.languageSuffixes[languageIndex] == "_SC"
                        || FontTable.languageSuffixes[languageIndex] == "_PL")
                    rowGap = 2;
                if ((rowMask & 1 << entry) != 0) {
                    pushGraphics();
                    drawTextById(318 + entry, 0, 20, 110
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
            drawText(DataReader.getString(240), 1, 20, 289, 20);
            drawText(formatScore(cash), 1, 220, 294, 24);
        }
        if (FontTable.languageSuffixes[languageIndex] == "_PL") {
            // For Polish the prompt jumps between x = 20 and x = -65 every 10 frames. Other
            // languages blink it centred for 10 of every 15 frames.
            int pulseX = 0
                    + ((frameCount % 20 > 10) ? 20 : -65);
            fonts[0].applyTheme(4);
            drawText(DataReader.getString(4), 0, pulseX, 308, 20);
        } else if (frameCount % 15 < 10) {
            fonts[0].applyTheme(4);
            drawText(DataReader.getString(4), 0, 120, 308, 17);
        }
        // A negative key state counts as pressed. The first press runs all ten counters with a
        // step of 0 and shows the total. The next press saves and moves to screen 37 if raceExperience is
        // positive, otherwise to 38.
        if (keyBuffer[15] < 0 || keyBuffer[18] < 0
                || keyBuffer[6] < 0) {
            if (showTotal) {
                sortMode = 0;
                saveGameData();
                if (raceExperience > 0) {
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
        if (screenEntered || levelUpRedraw) {
            levelUpRedraw = false;
            pushGraphics();
            levelBannerTimer = 0L;
            introY = 0;
            gaugeBlink = true;
            drawStatusScreen(graphics, DataReader.getString(184), 15, 11, 97, null, DataReader.getString(0), false, true);
            if (settings[4] != 2) {
                int titleY = 45;
                if (gameMode != 4 && gameMode != 5 && gameMode != 5 && gameMode != 1) {
                    int bonus = racePlace;
                    fonts[2].getBoundsRight(189 + bonus);
                    fonts[2].applyTheme(0);
                    drawTextById(314 + bonus, 2, 120, 77, 17);
                    titleY = 50;
                }
                fonts[0].applyTheme(1);
                drawText(DataReader.getString(273), 0, 120, titleY, 17);
            } else {
                fonts[0].applyTheme(1);
                measureText(wrapText(DataReader.getLongText(303), 0, 240), 0, 120, 60, 17);
                setClipRect(0, 0, 240, 280);
                sprites[30].applyTheme(0);
                sprites[30].drawFrame(graphics, 0, introY, 310, 0);
                setClipRect(0, 0, 240, 320);
            }
            fonts[0].applyTheme(0);
            drawTextById(301, 0, 120 + offset, 130, 17);
            // raceExperience is shown as up to three glyphs from 188 + digit, so it must stay below 1000.
            // Without hundreds, hundredsWidth = -6 makes tensX equal startX.
            int hundreds = raceExperience / 100;
            int tens = raceExperience % 100 / 10;
            int ones = raceExperience % 10;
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
        // The level is capped at 29 to keep experienceLevels[levelIdx] in range, and playerLevel must be
        // at least 1. Thresholds 100 and 200 with progress 150 give 120 px.
        int levelIdx = playerLevel < 30 ? playerLevel : 29;
        int barPx = 240 * (progress - experienceLevels[levelIdx - 1])
                / (experienceLevels[levelIdx] - experienceLevels[levelIdx - 1]);
        graphics.setColor(7639706);
        graphics.fillRect(0, 280, 240, 5);
        graphics.setColor(0);
        graphics.fillRect(1, 281, 238, 3);
        graphics.setColor(6610664);
        graphics.fillRect(1, 281, barWidth - 2, 3);
        // While the drawn bar still lags its target width, a sparkle animates at its leading edge.
        if (barWidth < barPx && gaugeBlink) {
            int frameLen = sprites[33].getSlotKind(0);
            sprites[33].drawRecord(graphics, 0, animFrame % frameLen,
                    barWidth, 281, 0);
        }
        // Tick marks at x = 40, 80 … 200 split the 240 px bar into sixths.
        for (int tick = 1; tick < 6; tick++) {
            graphics.setColor(7639706);
            graphics.fillRect(tick * 40, 281, 1, 3);
        }
        fonts[0].applyTheme(0);
        int shownLevel = playerLevel < 30 ? playerLevel : 29;
        int lowBound = experienceLevels[shownLevel - 1] + progressBase;
        int highBound = experienceLevels[shownLevel];
        drawText(new StringBuffer().append(DataReader.getString(301)).append(": ").append(lowBound).append("/")
                .append(highBound).toString(),
                0, 120 + offset, 260, 17);
        if (gaugeBlink) {
            if (advanceExperienceBar() && leveledUp) {
                gaugeBlink = false;
                // This starts a 12288 ms level banner, and only when leveledUp is set. Otherwise the
                // gauge keeps running until a key is pressed.
                levelBannerTimer = 12288L;
            }
        } else if (levelBannerTimer > 0L) {
            graphics.setColor(0);
            graphics.fillRect(0, 105, 240, 70);
            fonts[0].applyTheme(1);
            drawTextById(302, 0, 120, 120, 17);
            // Two-digit levels put the tens glyph so that it ends 2 px left of the centre line and
            // the ones glyph 2 px right of it.
            if (playerLevel >= 10) {
                int tensGlyph = 188 + playerLevel / 10;
                int tensX = 120 - fonts[2].getBoundsRight(tensGlyph) - 2;
                fonts[2].drawFrame(graphics, tensGlyph, tensX, 135,
                        0);
                int onesGlyph = 188 + playerLevel % 10;
                fonts[2].drawFrame(graphics, onesGlyph,
                        122, 135, 0);
            } else {
                int glyph = 188 + playerLevel;
                int glyphX = (240 - fonts[2]
                        .getBoundsRight(glyph)) >> 1;
                fonts[2].drawFrame(graphics, glyph, glyphX,
                        135, 0);
            }
            levelBannerTimer -= frameTicks;
            // Landing exactly on 0 would match neither the countdown branch nor the exit check
            // below, so 0 becomes -1 to make the screen leave.
            if (levelBannerTimer == 0L)
                levelBannerTimer = -1L;
        }
        if (FontTable.languageSuffixes[languageIndex] == "_PL") {
            int pulseX = 0
                    + ((frameCount % 20 > 10) ? 20 : -65);
            fonts[0].applyTheme(4);
            drawText(DataReader.getString(331), 0, pulseX, 308, 20);
        } else if (frameCount % 15 < 10) {
            fonts[0].applyTheme(4);
            drawText(DataReader.getString(331), 0, 120, 308, 17);
        }
        // The first press ends the gauge animation and the intro slide. A later press while the
        // banner is up cuts its timer to -1.
        if (keyBuffer[15] < 0 || keyBuffer[18] < 0
                || keyBuffer[6] < 0) {
            updateRank();
            advanceExperienceBar();
            if (!gaugeBlink
                    && (settings[4] != 2 || introY >= -9)) {
                if (levelBannerTimer > 0L)
                    levelBannerTimer = -1L;
            } else {
                introY = -9;
                gaugeBlink = false;
                levelBannerTimer = leveledUp ? 12288L : -1L;
            }
        }
        // Any negative timer ends the screen: unlocks are checked and saved before going to screen
        // 38.
        if (levelBannerTimer < 0L) {
            checkItemUnlocks();
            saveGameData();
            setScreen(38);
            pendingAction = 0;
            pendingArg = 0;
        }
    }

    private static void startApp() throws Exception {
        if (DataReader.soundStates[0] < 7)
            DataReader.stopAllSounds();
        setScreen(17);
        // In bonus mode startup stops at screen 17 without building the menu.
        if (quickRace)
            return;
        // Menu 25 is used only when the device has both touch and audio. Audio alone, or "ON" in
        // inputText, gives 24, otherwise 0.
        resetMenu(inputText.indexOf("ON") != -1 ? 24
                : (Device.hasTouch() && Device.hasAudio()
                ? 25 : Device.hasAudio() ? 24
                : 0));
        enterSubmenu(1);
    }

    private static void updateStageMenu() throws Exception 
	{
		if (unlockEvents == null)
		{
			startApp();
			return;
		}

		// A null page is skipped one frame at a time, so a run of empty pages costs one frame
		// each.
		if (unlockEvents[stageMenuPage] == null)
		{
			if (stageMenuPage == 4) // last page
			{
				startApp();
				return;
			}
			// skip empty page
			stageMenuPage ++;
			stageMenuScroll = 0;
			return;
		}

		/***************** DRAW BACKGROUND ********************/
		drawStatusScreen(graphics, DataReader.getString(257), 15, 11, 107, null, DataReader.getString(195), false, true);

		fonts[1].applyTheme(1);

		/***************** DRAW TEXT ********************/
		drawText(DataReader.getString(267), 1, 120, 55, 17);
		measureText(wrapText(DataReader.getString(268 + stageMenuPage), 1, 240), 1, 120, 70, 17);

		String text = null;
		int textX = 0;
		int textY = 0;
		int textAnchor = 0;
		int imageIndex = 0;
		int frame = 0;
		int imageX = 0;
		int imageY = 0;
		int drawn = 0;
		int itemCount = 0;

		// Every entry is counted in itemCount, but only three, starting at stageMenuScroll, are
		// drawn. The scroll limits and arrows depend on that count.
		for(int k = 0; k < unlockEvents[stageMenuPage].length && unlockEvents[stageMenuPage][k] != -1; k++)
		{	
			if (k >= stageMenuScroll && k < stageMenuScroll + 3)
			{
				final int modeIndex = unlockEvents[stageMenuPage] [k] >> 16;
				final int modeValue = unlockEvents[stageMenuPage] [k] & 0xFFFF;

				if (stageMenuPage == 0)
				{
					text = DataReader.getString(modeInfo[modeValue][1]);
					imageIndex = modeValue;
					frame = 0;
					
					textX = 120;
					textY = 145;
					textAnchor = 17;
					
					imageX = (240 - iconSprites[imageIndex].getFrameWidth(0)) >> 1;
					imageY = 170;
				}
				else if (stageMenuPage == 1)
				{
					text = DataReader.getString(modeInfo[modeIndex][1]) + "\n" + DataReader.getString(trackInfo[modeValue][0]);
					textX = 80;
					textY = 145 + drawn * 40;
					textAnchor = 20;

					imageIndex = 49;
					frame = trackInfo[modeValue][1];

					imageX = 50;
					imageY = textY - 6;
				}
				else if (stageMenuPage == 2)
				{
					text = DataReader.getString(carInfo[modeValue][3]);
					textX = 120;
					textY = 145;
					textAnchor = 17;

					imageIndex = carInfo[modeValue][2];
					frame = 0;

					imageX = 120;
					imageY = 240;
				}
				else if (stageMenuPage == 3)
				{
					text = DataReader.getString(partGroupNameIds[modeIndex]) + "\n" + DataReader.getString(partNameIds[modeIndex][modeValue]) + " " + modeValue;
					textX = 80;
					textY = 145 + drawn * 40;
					textAnchor = 20;

					imageIndex = 49;
					frame = partGroupIcons[modeIndex];

					imageX = 50;
					imageY = textY + 0;
				}
				else if (stageMenuPage == 4)
				{
					text = DataReader.getString(GameConstants.unlockItems[modeValue][0]);
					textX = 120;
					textY = 122;
					textAnchor = 17;

					imageIndex = GameConstants.unlockItems[modeValue][1];
					frame = 0;

					imageX = (240 - sprites[imageIndex].getFrameWidth(0)) >> 1;
					imageY = 260;
				}

				fonts[0].applyTheme(1);
				fonts[0].applyTheme(0);
				drawText(text, 0, textX, textY, textAnchor);
				
				setClipRect(0, 0, 240, 320);
				
				// Page 0 draws a iconSprites module over the full 320-pixel height. The other pages
				// draw a sprites frame clipped to 280 pixels.
				if (stageMenuPage == 0)
				{					
					iconSprites[imageIndex].applyTheme(0);
					iconSprites[imageIndex].drawSprite(graphics, frame, imageX, imageY, 0);
				}
				else
				{
					setClipRect(0, 0, 240, 280);
					sprites[imageIndex].drawFrame(graphics, frame, imageX, imageY, 0);
				}
				
				setClipRect(0, 0, 240, 320);

				drawn++;
			}
			itemCount++;
		}

		/***************** SCROLL BAR ****************/
		if (stageMenuScroll > 0)
			sprites[47].drawFrame(graphics, 6, 120, 115, 2);
		
		if (stageMenuScroll + 3 < itemCount)
			sprites[47].drawFrame(graphics, 6, 120, 270, 0);
		
		/***************** PUSH START *******************/
		if (FontTable.languageSuffixes[languageIndex] == "_PL") // Polish text is placed differently
		{
			// Polish text never hides. It jumps between x 20 and x -35, and is at 20 only when
			// frameCount % 15 is 11 to 14. Other languages show for 10 of every 15 frames.
			int startX = frameCount % 15 > 10 ? 20 : -35;
				
			fonts[0].applyTheme(4);
			drawText(DataReader.getString(332), 0, startX, 308, 20); 
		}
		else if (frameCount % 15 < 10)
		{
			fonts[0].applyTheme(4);
			drawText(DataReader.getString(332), 0, 120, 308, 17);		
		}

		// A negative key state counts as pressed. Confirm moves to the next page and resets the
		// scroll, except on page 4.
		if (keyBuffer[15] < 0 || keyBuffer[18] < 0 || keyBuffer[6] < 0) // confirm
		{
			if (stageMenuPage == 4)
				startApp();
			else
			{
				stageMenuPage ++;
				stageMenuScroll = 0;
			}
		}
		
		/***************** KEYS  ****************/
		if (keyBuffer[11] < 0 || keyBuffer[3] < 0) // key_up
		{
			if (stageMenuScroll > 0)
				stageMenuScroll--;
		}
		else if (keyBuffer[12] < 0 || keyBuffer[9] < 0) // key_down
		{
			if (stageMenuScroll + 3 < itemCount)
				stageMenuScroll++;
		}					
	}

    private static int findLocaleIndex(String[] systemLang) {
		final String locale = System.getProperty("microedition.locale");
		if (locale == null)
			return -1;

		int i = 0;
		final String upperLocale = locale.toUpperCase();
		while (i < systemLang.length && upperLocale.indexOf(systemLang[i]) == -1) {
			i++;
		}
		return i < systemLang.length ? i : -1;
	}

    private static void updateNameEntry() throws Exception 
	{
		final int rows = keyboardLetters.length ;
		final int columns = keyboardLetters[0].length ;
		
		if (levelName == null)
			levelName = DataReader.getString(351);
 
		// A non-empty stored name skips the entry screen entirely. Otherwise the grid's fixed keys
		// are set before the first drawing.
		if (screenEntered)
		{			
			if (levelName != null && levelName.length() > 0)
			{
				if (previousScreen == 17)
					enterSubmenu(0);
				else
					goBack();
				return;
			}

			keyboardRow = 0;
			keyboardCol = 0;

			levelName = new String();

			keyboardLetters[rows-1][0] = " ";
			keyboardLetters[rows-2][2] = DataReader.getString(2);
			keyboardLetters[rows-2][columns-3] = DataReader.getString(0);

			pushGraphics();

			sprites[33].drawFrame(graphics, 11, 120, 320, 2);
			sprites[33].drawFrame(graphics, 11, 120, 0, 0);

			fonts[1].applyTheme(1);				
			drawText(DataReader.getString(182), 1, 120, 35, 17);

			sprites[33].drawFrame(graphics, 32, 120, 60, 0);
			sprites[33].drawFrame(graphics, 25, 120, 60, 0);

			popGraphics();
		}
		
		/******************** UPDATE ****************/
		drawBackImage();
 
		// Each cell is 20 pixels plus a 2-pixel gap, and rightX is the rightmost cell. For example,
		// 10 columns give rowWidth 218 and rightX = 11 + 218 - 20 = 209.
		final int rowWidth = 22 * columns - 2;
		final int rightX = ((240 - rowWidth) >> 1) + rowWidth - 20;
		int cellX = rightX;
		int cellY = 110;
		int cellWidth = 20;
		// keys are drawn right to left; an empty cell widens the key to its left
		for(int row=0;row < rows;row++)
		{
			for(int col=columns-1;col>=0;col--)
			{
				if (keyboardLetters[row][col] != null)
				{
					if (keyboardRow == row && keyboardCol == col)
					{
						graphics.setColor(0x183038);
						graphics.fillRect(cellX, cellY, cellWidth, 24);
						fonts[0].applyTheme(1);
					}
					else
						fonts[0].applyTheme(0);

					graphics.setColor(0xFFFFFF);
					graphics.drawRect(cellX, cellY, cellWidth - 1, 23);

					drawText(keyboardLetters[row][col], 0, cellX + (cellWidth >> 1), cellY + 12, 3);
					cellWidth = 0;
				}
				else
					cellWidth += 2;
				cellX -= 22;
				cellWidth += 20;
			}
			cellX = rightX;
			cellWidth = 20;
			cellY += 26;
		}

		fonts[1].applyTheme(1);
		drawText(levelName, 1, 120, 66, 17);
		
		// The cursor blinks for 5 of every 10 frames, and only while the name is under the
		// 8-character limit. An empty name centres it at 120.
		if (levelName.length() < 8 && (frameCount % 10 < 5))
		{
			fonts[1].layoutText(levelName, 0, levelName.length());
			final int nameWidth = Sprite.textWidth;
			
			int cursorX = ((240 - nameWidth) >> 1) + nameWidth + 2;
			int anchor = 20;

			if (nameWidth <= 0)
			{
				cursorX = 120;
				anchor = 17;
			}
			
			drawText("_", 1, cursorX, 66, anchor);
		}		
		
		showText(DataReader.getString(2), DataReader.getString(1));
		
		/**************** KEYS ***************/
		if (keyBuffer[18] < 0 || keyBuffer[15] < 0 || keyBuffer[6] < 0) // Zatwierdz
		{
			final String elem = keyboardLetters[keyboardRow][keyboardCol];
			final int len = levelName.length();

			if (elem.equals(DataReader.getString(0))) // |zatwierdz|
			{
				// A space is only added after a first character, so the name never starts with
				// one. That stops the trim loop before the string is empty.
				if (len > 0)
				{
					//check spaces
					while (levelName.substring(levelName.length()-1).equals(" "))
						levelName = levelName.substring(0,levelName.length()-1);

					// A failed save is only logged, and the screen still returns to state 0.
					try
					{
						saveGameData();
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}

					enterSubmenu(0);
				}
			}
			else
			{
				if (elem.equals(" ")) // |spacja|
				{
					if (len > 0 && len < 8)
						levelName += " ";
				}
				else if (elem.equals(DataReader.getString(2))) //|usun| 
				{
					if (len > 0)
						levelName = levelName.substring(0, len - 1);
				}
				else
				{
					if (len < 8)
						levelName += elem;
				}
			}
		}

		if (keyBuffer[11] < 0 || keyBuffer[3] < 0) // góra
		{
			// Rows and columns wrap around. Every move except right then slides left off an empty
			// cell.
			keyboardRow = (keyboardRow + rows - 1) % rows;		
			moveCursorSkipEmpty(-1);
		}
		else if (keyBuffer[12] < 0 || keyBuffer[9] < 0) // down
		{
			keyboardRow = (keyboardRow + 1) % rows;		
			moveCursorSkipEmpty(-1);
		}
		else if (keyBuffer[13] < 0 || keyBuffer[5] < 0) // left
		{
			keyboardCol = (keyboardCol + columns - 1) % columns;
			moveCursorSkipEmpty(-1);
		}
		else if (keyBuffer[14] < 0 || keyBuffer[7] < 0) // right
		{
			keyboardCol = (keyboardCol + 1) % columns;		
			moveCursorSkipEmpty(1);
		}

		if (keyBuffer[19] < 0) // back
		{
			goBack();
			levelName = null;
		}
	}

    private static void moveCursorSkipEmpty(int step) 
	{
		if  (keyboardLetters[keyboardRow][keyboardCol] == null)
		{				
			final int columns = keyboardLetters[0].length ;
			int col = keyboardCol;
			while (true)
			{
				col +=step;
				col = (col + columns) % columns;
				if ( col ==keyboardCol )
					break;//nie ma zadnego do wybrania
				if (keyboardLetters[keyboardRow][col] != null)
				{
					keyboardCol = col;
					break;
				}
			}
		}
	}

    private static void resetParticle(int p) {
		splashSlice[p] = (short)DataReader.randomInt(0, 2);
		// splashSlice picks one of the first segments. dx spreads splashes 300 units beyond
		// each road edge, and dy is scaled by >>12 against the segment direction.
		splashX[p] = DataReader.randomInt(-(roadHalfWidth + 300), roadHalfWidth + 300);
		splashDepth[p] = DataReader.randomInt(0, 1024);
		
		splashFrame[p] = 0;
	}

    private static void spawnParticle(int p) {
		if (rainMode == 2) {				

			int speedFactor = 1;
			// Faster cars spread the rain more. For x = 200 at factor 3, the drift is 80 * 3 / 80
			// = 3 pixels per frame.
			if (player.speed > 341333) {
				speedFactor = 3;
			} else if (player.speed > 227555) {
				speedFactor = 2;
			}
			
			particleX[p] = DataReader.randomInt(0, 240);
			// Drops start at or above y 54 and are only drawn once they fall past it.
			particleY[p] = DataReader.randomInt(-100, 54); 
			
			int offsetX = particleX[p] - 120; 
		 
			particleDx[p] = (byte)(offsetX * speedFactor / 80);			
			particleDy[p] = 15;  			

			particleShade[p] = (byte)DataReader.randomInt(0, shadeColors.length - 1);
		}
	}

    private static void spawnParticleBatch(int batch) {
		// Slots come in blocks of 15 within 0..104, so the rain arrays need 105 entries. A batch
		// fills rainLevel*15/4 slots: 3, 7, 11 or 15.
		int firstSlot = ((batch + currentParticle) * 15) % 105;

		for(int k = 0; k < 15; k++) {			
			if (k < rainLevel * 15 / 4) {
				spawnParticle(firstSlot+k);
			}
		}
	}

    private static void initParticles()
	{
		rainMode = 0;
		// Both ticks start equal, so the first update does not count as a section change.
		currentTick = cameraSegment;
		lastTick = cameraSegment;
		currentParticle = 0;

		for(int k=0;k< 8;k++)
			spawnParticleBatch(k);

		for(int k = 0; k < 15; k++)
			resetParticle(k);
	}

    private static void updateEffects(boolean advance) 
	{
		if (!advance) return;

		currentTick = cameraSegment;

		if (currentTick != lastTick) { 
			currentParticle ++;							
			currentParticle %= 8;
			
			lastTick = currentTick;
			spawnParticleBatch(7);
		}
		
		rainMode = 0;
		
		if (player.segment > 0 && player.segment <= segmentCount) {

			// edgeData holds triples of (level, segment, offset), and the level is interpolated
			// linearly. For b0 1000, b1 2000, levels 100 to 200 and trackPos 1500, the level is 150.
			int trackPos = player.segment * roadDepth + player.x;
			for(int k = 0; k < edgeCount - 1; k++) {
				final int x0 = edgeData[k * 3 + 0], d0 = edgeData[k * 3 + 1], sec1 = edgeData[k * 3 + 2];
				final int b0 = d0 * roadDepth + sec1;
				final int x1 = edgeData[(k + 1) * 3 + 0], d1 = edgeData[(k + 1) * 3 + 1], sec2 = edgeData[(k + 1) * 3 + 2];
				final int b1 = d1 * roadDepth + sec2;
			 
				if (trackPos >= b0 && trackPos <= b1) { 
					weatherLevel = (trackPos - b0) * (x1 - x0) / (b1 - b0) + x0;
					
					if (weatherLevel >= 140)  
						DataReader.randomInt(0, 100);
					
					if (weatherLevel >= 155)
					{
						rainMode = 2;						
						
						if (weatherLevel >= 200) 
							rainLevel = DataReader.randomInt(3, 4);					
						else					
							rainLevel = DataReader.randomInt(1, 2);					
					}	
					else
					{
						rainMode = 0;
					}
					break;
				}
			}		
		} 

		// rainLevel keeps its last value when rain stops, and it indexes both tables.
		particleCount = Palettes.RAIN_DROP_COUNTS[rainLevel];	
		splashCount = Palettes.RAIN_SPLASH_COUNTS[rainLevel];	
	}

    private static void drawEffects(Graphics g, boolean advance) {
		if (rainMode == 0 || rainLevel == 0)
			return;

		resetClip();
		
		if (rainMode == 2) {		
			int nearestSegment = sliceSegments[0];
			byte flags = segmentFlags[nearestSegment];
			// No weather is drawn when both top flag bits of the nearest visible segment are set.
			if ((flags & 0xc0) == 0xc0)
				return;

			for(int k = 0; k < particleCount;k++)
			{	
				if (k < particleCount && particleY[k] > 54)
				{
					g.setColor(shadeColors[particleShade[k]]);
					int lineLength = DataReader.randomInt(20, 25) - particleDx[k];
					g.drawLine(particleX[k], particleY[k], particleX[k] + particleDx[k], particleY[k] + lineLength);	
				}
					
				if (advance) {
					particleX[k] += particleDx[k];	
					// Drops accelerate by 2 per frame and respawn once they leave 0..240
					// horizontally or pass y 289.
					particleDy[k] += 2;
					particleY[k] += particleDy[k];				
					
					if (particleX[k] < 0 || particleX[k] > 240 ||
						particleY[k] > 289)
					{	
						spawnParticle(k);
					}
				}
				
				if (k < splashCount)
				{
					final short slice = splashSlice[k];
					final int depth = (sliceDirDepth[slice] * splashDepth[k] >> 12) + sliceDepth[slice];	
					// Splashes are projected only in front of the camera: x = 120 +
					// X*cameraHeight/Z and y = horizonY - Y*cameraHeight/Z.
					if(depth > 0)
					{
						int sx = 120 + ((sliceDirX[slice] * splashDepth[k] >> 12) + splashX[k] + sliceX[slice]) * cameraHeight / depth;

						final int height = (sliceDirY[slice] * splashDepth[k] >> 12) + sliceY[slice];

						final int sy = horizonY - height * cameraHeight / depth;

						Vehicle.effectSprite.drawRecord(graphics, 2, splashFrame[k], sx, sy, 0);		

						if (advance) {
							splashFrame[k]++;
							
							// A splash shows frames 0 and 1, then is placed somewhere new.
							if (splashFrame[k] == 2) {
								resetParticle(k);
							}
						}
					}
				}
			} // for
		} //mode 
	}

    private static void updateGameState() throws Exception
	{
		long frameStart = System.currentTimeMillis();
		int itemY = 0;
		// While portraitWarning is set, this draws the portrait warning, anchored HCENTER|BASELINE (65),
		// and pauses the app. It returns before the frame pacing and frame counters below run.
		if (portraitWarning)
		{
			graphics.setClip(0, 0, 320, 320);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 320, 320);
			graphics.setColor(16777215);
			graphics.drawString("This game cannot run", GloftASP4.gameScreen
			                    .getWidth() / 2, GloftASP4.gameScreen
			                    .getHeight() / 2, 65);
			graphics.drawString("in portrait mode", GloftASP4.gameScreen.getWidth() / 2,
			                    GloftASP4.gameScreen.getHeight() / 2 + 17, 65);
			GloftASP4.instance.pauseApp();
			repaintAll = true;
			return;
		}
		// Converts the millisecond frame time into 12-bit fixed point, where 4096 is one second.
		// For example, 33 ms gives 33*4096/1000 = 135. While justResumed is set, a fixed step of 273
		// (about 1/15 s) is used instead, so a stalled frame cannot produce a huge jump.
		frameTicks = justResumed ? 273 : frameDelta * 4096 / 1000;
		// In-race states (48 and up, except 53) open the pause screen when justResumed is set or key 18
		// is triggered, and remember subState to return to. State 49 records subState but
		// keeps its screen.
		if ((state >= 48) && state != 53)
		{
			if (justResumed || (keyBuffer[18] < 0))
			{
				DataReader.stopSound(0);
				subState = state;
				menuSelection[1] = (menuSelection[0] = 0);
				if (state != 49)
					setScreen(44);
				clearCodes();
			}
		}
		
		System.out.println("s_game_state______________" + state);
		// only states 4 and 7 leave this block through the device launch code at its end
		update:
		{
		switch (state)
		{
		// A four-frame exit: clear the screen, save, wait for sound channel 0 to stop, then leave
		// unless digitsReady is set.
		case 0: 
			if (stateStep == 0)
			{
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				if (DataReader.soundStates[0] < 7)
					DataReader.stopAllSounds();
				stateStep = (byte)(stateStep + 1);
			}
			else if (stateStep == 1)
			{
				saveGameData();
				stateStep = (byte)(stateStep + 1);
			}
			else if (stateStep == 2)
			{
				if (!DataReader.isPlaying(0))
					stateStep = (byte)(stateStep + 1);
			}
			else if (!digitsReady)
			{
				setScreen(-1);
			}
			break update;
		case 1: 
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			// Loading happens on the second frame, so the black screen is shown once before the
			// work starts.
			if (stateStep == 1)
			{
				initGameData();
				DataReader.openPack("/4");
				backgroundImage = DataReader.loadImage(1);
				DataReader.closePack();
				screenMode = 0;
				setScreen(2);
			}
			stateStep = (byte)(stateStep + 1);
			break update;
		case 2: 
			setClipRect(0, 0, 240, 320);
			graphics.setColor(0);
			fillClipRect(0, 0, 240, 320);
			graphics.drawImage(backgroundImage, 240 - backgroundImage
			                   .getWidth() >> 1, (320 - backgroundImage.getHeight()) >> 1, 20);
			switch (stepIndex)
			{
			case 1: 
				Device.init(GloftASP4.instance, GloftASP4.gameScreen, 240, 320);
				activeItemIds = Device.isEnabled() ? pauseMenuIds : keyCodes;
				loadGame();
				break;
			case 2: 
				DataReader.openPack("/1");
				break;
			case 3: 
				DataReader.loadEntries(0, -1, -1);
				break;
			case 4: 
				loadFontTables();
				DataReader.closePack();
				break;
			case 5: 
				// An out-of-range saved language is discarded and detected again from the locale.
				// Pack selection falls back to suffix 0 while the index is still negative.
				if (languageIndex >= languageCodes.length)
				{
					languageIndex = -1;
				}
				if (languageIndex < 0)
				{
					languageIndex = findLocaleIndex(languageCodes);
				}
				DataReader.openPack("/3" + FontTable.languageSuffixes[(languageIndex < 0 ? 0 : languageIndex)]);
				break;
			case 6: 
				try
				{
					DataReader.loadStringTable(2);
					DataReader.closePack();
				}
				catch (Exception e) {} break;
			case 7: 
				backImage = Image.createImage(240, 320);
				backBuffer = backImage.getGraphics();
				break;
			case 8: 
				DataReader.openPack("/5");
				break;
			case 9: 
				loadFont(0, 0);
				fonts[0].buildImages(0, 0, -1, -1);
				fonts[0].clearCache();
				break;
			case 10: 
				loadFont(2, 1);
				fonts[1].buildImages(0, 0, -1, -1);
				fonts[1].buildImages(1, 0, -1, -1);
				fonts[1].clearCache();
				loadFont(0, 0);
				fonts[0].buildImages(4, 0, -1, -1);
				fonts[0].buildImages(0, 0, -1, -1);
				fonts[0].clearCache();
				break;
			case 11: 
				selectSprite();
				break;
			default:
				break;
			}
			
			screenMode += frameTicks;
			// After step 13 loading is done, but the splash stays until screenMode has accumulated
			// 16384 ticks, four seconds at 4096 per second.
			if (stepIndex > 13)
			{
				if (screenMode <= 16384)
					break update;
				if (languageIndex == -1)
				{
					languageIndex = 0;
					loadSpriteSlot(46, false);
					loadSpriteSlot(47, true);
					int localeIndex = findLocaleIndex(languageCodes);
					System.out.println("iCheck" + localeIndex);
					if (localeIndex >= 0)
					{
						languageIndex = localeIndex;
					}
					else
					{
						// When no locale matches, the player is asked to choose a language.
						openScreen(12, 15);
					}
				}
				else
				{
					if (languageIndex == -1)
					{
						languageIndex = 0;
					}
					bannerData = DataReader.getTextBytes(2);
					openScreen(13, 15);
					backgroundImage = null;
				}
			}
			else
			{
				stepIndex += 1;
			}
			break update;
		case 4: 
			// Only with "ON" in inputText and a URL set does this open the URL and go back.
			// Without "ON" it falls through to the device launch code below.
			if (inputText.indexOf("ON") != -1)
			{
				if (confirmText != null)
				{
					DataReader.stopAllSounds();
					GloftASP4.instance.platformRequest(confirmText);
					goBack();
				}
				break update;
			}
			break;
		case 6: 
		case 8: 
		{
			byte action = 0;
			// When several keys are triggered, the last index wins.
			for (int key = 0; key != keyActions.length; key++)
			{
				if (keyBuffer[key] < 0)
					action = keyActions[key];
			}
			Device.paint(graphics);
			// == compares references, so these tests match only when FontTable.suffixes holds
			// these same interned literals.
			if (((FontTable.languageSuffixes[languageIndex] == "_TC") || (FontTable.languageSuffixes[languageIndex] == "_SC") || (FontTable.languageSuffixes[languageIndex] == "_PL")) && Device.getState() == 0)
			{
				fonts[0].applyTheme(1);
				drawUtf8Text(bannerData, 0, 240 / 2, 145, 17);
			}
			if (Device.handleKey(action))
				openScreen(13, 17);
			break update;
		}
		case 7: 
			break;
		case 11: 
			if (stateStep == 0)
			{
				drawTitle2();
				stateStep = (byte)(stateStep + 1);
			}
			else if (stateStep == 1)
			{
				activeSprite = null;
				backImage = Image.createImage(240, 320);
				backBuffer = backImage.getGraphics();
				stateStep = (byte)(stateStep + 1);
			}
			else if (stateStep == 2)
			{
				DataReader.openPack("/3" + FontTable.languageSuffixes[languageIndex]);
				DataReader.loadStringTable(0);
				DataReader.closePack();
				stateStep = (byte)(stateStep + 1);
			}
			else if (stateStep == 3)
			{
				setScreen(19);
				saveGameData();
			}
			drawSliderFill(240 / 2, 50, stateStep, 4);
			break update;
		case 12: 
		{
			System.out.println("STATE_SELECT_LANGUAGEaaaaaaaaaaaaaaaaa");
			if (repaintAll)
			{
				pushGraphics();
				setClipRect(0, 0, 240, 320);
				graphics.setColor(14607345);
				fillClipRect(0, 0, 240, 320);
				int buttonFrame = 26;
				if (isTouchInRect(65, 95, 105, 40))
					buttonFrame = 27;
				sprites[47].drawFrame(graphics, buttonFrame, 83, 102, 0);
				fonts[0].applyTheme(4);
				if ((FontTable.languageSuffixes[languageIndex] != "_TC") && (FontTable.languageSuffixes[languageIndex] != "_SC")
				    && (FontTable.languageSuffixes[languageIndex] != "_PL"))
				{
					drawTextById(FontTable.nameIds[languageIndex], 0, 240 / 2, 112, 17);
				}
				else
				{
					drawTextById(FontTable.nameIds[languageIndex], 0, 240 / 2, 110, 17);
				}
				popGraphics();
				repaintAll = false;
				dirty = false;
				if (screenEntered)
				{
					loadStage = languageIndex;
				}
			}
			drawBackImage();
			fonts[1].applyTheme(1);
			measureUtf8Text(wrapBytes(DataReader.getTextBytes(19), 1, 240), 1, 240 / 2, 50, 17);
			if (previousScreen != 2)
				drawTextById(1, 1, 240 - 3, 320 - 3, 40);
			drawToggle(false, 240 / 2 - 60, 110, false);
			drawToggle(true, 240 / 2 + 60, 110, false);
			if (consumePointerInRect(65, 95, 105, 40))
				dirty = true;
			if ((keyBuffer[13] < 0) || (keyBuffer[5] < 0) || leftTogglePressed)
			{
				languageIndex -= 1;
				// The language list has 9 entries and wraps in both directions; for example, -1
				// becomes 8.
				if (languageIndex < 0)
					languageIndex += 9;
				DataReader.openPack("/3" + FontTable.languageSuffixes[(languageIndex == -1 ? 0 : languageIndex)]);
				DataReader.loadStringTable(2);
				repaintAll = true;
				leftTogglePressed = false;
			}
			if ((keyBuffer[14] < 0) || (keyBuffer[7] < 0) || rightTogglePressed)
			{
				languageIndex += 1;
				if (languageIndex >= 9)
					languageIndex -= 9;
				DataReader.openPack("/3" + FontTable.languageSuffixes[(languageIndex == -1 ? 0 : languageIndex)]);
				DataReader.loadStringTable(2);
				repaintAll = true;
				rightTogglePressed = false;
			}
			// Back restores the language held on entry; it is not offered when coming from state
			// 2.
			if ((previousScreen != 2) && (keyBuffer[19] < 0))
			{
				languageIndex = loadStage;
				dirty = true;
			}
			if ((keyBuffer[15] < 0) || (keyBuffer[18] < 0) || (keyBuffer[6] < 0))
				dirty = true;
			// Once confirmed, the strings are reloaded for the chosen language and the back buffer
			// is released before loading continues to returnScreen.
			if (dirty)
			{
				messageData = null;
				DataReader.openPack("/3" + FontTable.languageSuffixes[(languageIndex == -1 ? 0 : languageIndex)]);
				DataReader.loadStringTable(2);
				bannerData = DataReader.getTextBytes(2);
				DataReader.releaseStrings();
				backImage = null;
				backBuffer = null;
				openScreen(13, returnScreen);
			}
			break update;
		}
		case 13: 
			if (currentWidget != null)
				drawTitle2();
			if (stateStep == 0)
			{
				if (currentWidget == null)
				{
					stateStep = 1;
					break update;
				}
				drawTitle2();
				stateStep = 2;
				loopIndex = (stepIndex = 0);
			}
			else if (stateStep == 1)
			{
				if (currentWidget == null)
				{
					DataReader.openPack("/5");
					selectSprite();
					DataReader.closePack();
				}
				drawTitle2();
				loopIndex = (stepIndex = 0);
				stateStep = (byte)(stateStep + 1);
				loopIndex = 0;
			}
			else if (stateStep == 2)
			{
				if (repaintAll)
					repaintAll = false;
				if (firstLaunch)
				{
					drawSliderFill(240 / 2, 50, stepIndex, 17);
				}
				else
				{
					drawSliderFill(240 / 2, 50, stepIndex, 39);
				}
				if (firstLaunch)
				{
					if (runTitleStep())
					{
						clearCodes();
						restoreSavedScreen();
						currentWidget = null;
					}
				}
				else if (runLoadingStep())
				{
					// returnScreen 36 also advances progress and saves. States 15 and 19 get no start
					// sound, and 15 does not set allowAdvance.
					if (returnScreen == 36)
					{
						awardRaceCash();
						advanceProgress();
						saveGameData();
						DataReader.playSound(1, 0, 1);
					}
					else if ((returnScreen != 15) && (returnScreen != 19))
					{
						DataReader.playSound(0, 0, 1);
					}
					if (returnScreen != 15)
						allowAdvance = true;
					clearCodes();
					restoreSavedScreen();
					currentWidget = null;
				}
			}
			break update;
		case 14: 
			activeSprite = null;
			drawTitle2();
			// stateStep 0 waits for channel 0 to go silent before the unload runs on the next
			// frame.
			if (stateStep == 1)
			{
				unloadLevel();
				restoreSavedScreen();
			}
			else if (!DataReader.isPlaying(0))
			{
				stateStep = (byte)(stateStep + 1);
			}
			break update;
		case 15: 
			if (repaintAll)
			{
				menuSelection[0] = 1;
				repaintAll = false;
			}
			if (screenEntered || justResumed)
				menuSelection[0] = 1;
			graphics.setColor(14607345);
			fillClipRect(0, 0, 240, 320);
			fonts[1].applyTheme(1);
			measureUtf8Text(wrapBytes(DataReader.getTextBytes(12), 1, 240), 1, 240 / 2, 130, 3);
			for (int row = 0; row < 2; row++)
			{
				int rowY = 165 + row * 36;
				if (row == menuSelection[0])
				{}
				fonts[0].applyTheme(0);
				if (row != menuSelection[0])
				{
					sprites[47].drawFrame(graphics, 26, 83, rowY - 10 - 3, 0);
				}
				else
				{
					sprites[47].drawFrame(graphics, 27, 83, rowY - 10 - 3, 0);
				}
				drawTextById(13 + row, 0, 240 / 2, rowY, 3, false);
			}
			showMessageById(-1, 1, 0);
			if (handleKeyRepeat(0, 2, 11, 12, true))
			{
				clearPointerState();
				clearCodes();
				// Row 1 of this two-row choice turns sound on; it is also the row selected on
				// entry.
				musicEnabled = menuSelection[0] == 1;
				startLevel();
				allowAdvance = true;
				openScreen(13, 16);
				firstLaunch = false;
			}
			break update;
		case 16: 
			if (repaintAll)
				repaintAll = false;
			setClipRect(0, 0, 240, 320);
			drawBackImage();
			// Blinks the prompt: shown for the first 256 of every 512 ticks.
			if ((elapsedTime & 0x1FF) <= 255L)
			{
				fonts[1].applyTheme(1);
				measureUtf8Text(wrapBytes(DataReader.getTextBytes(4), 1, 230), 1, 240 / 2, 240 + 30, 33);
			}
			drawCopyright(true);
			drawHelp();
			System.out.println("88888888888888888 " + hasNegativeFlag());
			if ((keyBuffer[15] < 0) || (keyBuffer[6] < 0))
				setScreen(17);
			break update;
		case 17: 
			updateMainMenu();
			break update;
		case 18: 
			if (drawOptionsMenu(1))
			{
				if (inputText.indexOf("ON") == -1)
				{
					// Without "ON", row 1 quits through the exit sequence (0), which saves first,
					// and the other row goes back to the main menu.
					if (menuSelection[1] == 1)
					{
						setScreen(0);
					}
					else
					{
						setScreen(17);
					}
				}
				else
				{
					enterSubmenu(menuSelection[1]);
				}
			}
			break update;
		case 19: 
			if (screenEntered || repaintAll)
			{
				if (screenEntered)
				{
					// Returning from the reset dialog (35) selects row 3.
					menuSelection[1] = (previousScreen == 35 ? 3 : 0);
					if (DataReader.soundStates[0] == 0)
					{
						DataReader.stopSound(0);
					}
					System.out.println("with reset");
					itemCount = (byte)extraMenuIds.length;
				}
				pushGraphics();
				setClipRect(0, 0, 240, 320);
				drawTitle();
				graphics.setColor(0);
				fonts[1].applyTheme(1);
				drawTextById(165, 1, 240 / 2, 95, 3);
				showText(DataReader.getString(2), DataReader.getString(1));
				popGraphics();
				repaintAll = false;
				itemChanged[1] = true;
			}
			drawBackImage();
			for (int row = 0; row < itemCount; row++)
			{
				fonts[0].applyTheme(0);
				fonts[0].applyTheme(0);
				// Rows 3, 4 and 5 are buttons 35 px apart starting at y 90. Rows 0 to 2 are
				// toggles 25 px apart. For example, row 3 occupies y 165 to 194.
				if ((row == 5) || (row == 3) || (row == 4))
				{
					if (isTouchInRect(40, 120 + row * 35 - 30, 155, 29))
						menuSelection[1] = row;
					if (menuSelection[1] == row)
					{
						sprites[47].drawFrame(graphics, 11, 54, 120 + row * 35 - 30, 0);
					}
					else
					{
						sprites[47].drawFrame(graphics, 10, 54, 120 + row * 35 - 30, 0);
					}
					if ((FontTable.languageSuffixes[languageIndex] != "_TC") && (FontTable.languageSuffixes[languageIndex] != "_SC")
					    && (FontTable.languageSuffixes[languageIndex] != "_PL"))
					{
						drawTextById(extraMenuIds[row], 0, 118, 120 + row * 35 - 18, 3);
					}
					else
					{
						drawTextById(extraMenuIds[row], 0, 114, 120 + row * 35 - 18, 3);
					}
					// Tapping row 3 or 4 opens its screen at once, without the confirm key.
					if ((row == 3) && (consumePointerInRect(40, 120 + row * 35 - 30, 155, 29)))
					{
						menuSelection[1] = row;
						setScreen(20);
					}
					if ((row == 4) && (consumePointerInRect(40, 120 + row * 35 - 30, 155, 29)))
					{
						menuSelection[1] = row;
						setScreen(21);
					}
				}
				else
				{
					drawTextById(extraMenuIds[row], 0, 240 / 2 - 85, 120 + row * 25, 6);
				}
				itemWidths[row] = (Sprite.textWidth + fonts[0].fontMetrics[3]);
				itemWidths[row] = Sprite.textWidth;
			}
			for (int row = 0; row < itemCount; row++)
			{
				fonts[0].applyTheme(0);
				fonts[0].applyTheme(0);
				int valueTextId = -1;
				if (row == 0)
				{
					valueTextId = musicEnabled ? 16 : 17;
				}
				else if (row == 1)
				{
					valueTextId = metricUnits ? 20 : 21;
				}
				else if (row == 2)
				{
					valueTextId = FontTable.labelIds[languageIndex];
				}
				if (valueTextId != -1)
					if (row == 0)
					{
						if (isTouchInRect(240 / 2 + 1, 120 + row * 25 - 13, 116, 23))
						{
							menuSelection[1] = row;
							dirty = true;
						}
						if (menuSelection[1] == row)
						{
							sprites[47].drawFrame(graphics, 13, 240 / 2 + 20, 120 + row * 25 - 13, 0);
						}
						else
						{
							sprites[47].drawFrame(graphics, 12, 240 / 2 + 20, 120 + row * 25 - 13, 0);
						}
						if (musicEnabled)
						{
							drawText(DataReader.getString(16), 0, 240 / 2 + 60, 120 + row * 25, 3);
						}
						else
						{
							drawText(DataReader.getString(17), 0, 240 / 2 + 60, 120 + row * 25, 3);
						}
					}
					else
					{
						if (isTouchInRect(240 / 2 + 1, 120 + row * 25 - 13, 116, 23))
							menuSelection[1] = row;
						if (menuSelection[1] == row)
						{
							sprites[47].drawFrame(graphics, 13, 240 / 2 + 20, 120 + row * 25 - 13, 0);
						}
						else
						{
							sprites[47].drawFrame(graphics, 12, 240 / 2 + 20, 120 + row * 25 - 13, 0);
						}
						
						if ((FontTable.languageSuffixes[languageIndex] != "_TC") && (FontTable.languageSuffixes[languageIndex] != "_SC")
						    && (FontTable.languageSuffixes[languageIndex] != "_PL"))
						{
							drawUtf8Text(DataReader.getTextBytes(valueTextId), 0, 240 / 2 + 60, 120 + row * 25, 3);
						}
						else
						{
							drawUtf8Text(DataReader.getTextBytes(valueTextId), 0, 240 / 2 + 60, 120 + row * 25 + 2, 3);
						}
					}
			}
			drawHelp();
			itemChanged[1] = handleMenuAction(menuSelection[1]);
			if (handleKeyRepeat(1, itemCount, 11, 12, true))
			{
				if (menuSelection[1] == 5)
				{
					setScreen(35);
				}
				else if (menuSelection[1] == 3)
				{
					setScreen(20);
				}
				else if (menuSelection[1] == 4)
				{
					setScreen(21);
				}
			}
			pushGraphics();
			showText(DataReader.getString(2), DataReader.getString(1));
			if (keyBuffer[19] < 0)
				goBack();
			break update;
		case 20: 
		{
			if (menuSelection[0] < 0)
			{
				menuSelection[0] = 0;
			}
			if (screenEntered)
			{
				menuSelection[0] = 0;
				if (DataReader.soundStates[0] == 0)
					DataReader.stopSound(0);
			}
			// Forced true, so this page is repainted every frame.
			itemChanged[0] = true;
			repaintAll = false;
			setClipRect(0, 0, 240, 320);
			dirty = false;
			if (itemChanged[0])
			{
				pushGraphics();
				setClipRect(0, 0, 240, 320);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				drawStatusScreen(graphics, DataReader.getString(166), 29, -1, 0, DataReader
				                 .getString(2), null, false, false);
				fonts[0].applyTheme(1);
				measureUtf8Text(wrapBytes(
				    DataReader.getTextBytes(helpPageIds[menuSelection[0]]), 0, 110), 0, 240 / 2, 160, 3);
				String pageLabel = "" + (menuSelection[0] + 1) + "/" + helpPageIds.length;
				fonts[0].applyTheme(1);
				drawText(pageLabel, 0, 240 / 2, 320 - 40, 17);
				savedSelection = menuSelection[0];
				popGraphics();
				itemChanged[0] = false;
			}
			drawBackImage();
			// The arrow is hidden at the first and last page.
			if (menuSelection[0] != 0)
				drawCursor(false, 40, 160, true);
			if (menuSelection[0] != helpPageIds.length - 1)
				drawCursor(true, 240 - 40, 160, true);
			handleKeyRepeat(0, helpPageIds.length, 13, 14, false);
			if (keyBuffer[19] < 0)
			{
				dirty = true;
				setScreen(19);
			}
			break update;
		}
		case 21: 
		{
			setClipRect(0, 0, 240, 320);
			graphics.setColor(0);
			fillClipRect(0, 0, 240, 320);
			drawStatusScreen(graphics, DataReader.getString(167), 30, -1, 0, DataReader
			                 .getString(2), null, false, false);
			repaintAll = false;
			if (screenEntered)
			{
				pushGraphics();
				setClipRect(0, 0, 240, 320);
				graphics.setColor(0);
				fillClipRect(0, 0, 240, 320);
				popGraphics();
				infoScroll = -1;
				infoTextId = 32;
				infoTextPos = 0;
				infoText = DataReader.getString(infoTextId);
				statusTimer = 0;
				if (DataReader.soundStates[0] == 0)
				{
					DataReader.stopSound(0);
				}
				statusText = GloftASP4.instance
				    .getAppProperty("MIDlet-Version");
				// The version text falls back to "0.0.0" when the JAD or manifest has no
				// MIDlet-Version.
				if ((statusText == null) || (statusText.length() == 0))
					statusText = "0.0.0";
			}
			// The credits scroll 3 px per frame and wrap at 315. textRow is the 15-px text row; a new
			// line is rendered only on a frame where the row index changes.
			int scroll = (infoScroll + 3) % 315;
			int textRow = scroll / 15;
			if (statusTimer > 0)
			{
				pushGraphics();
				if (statusTimer == 59)
				{
					// Only a frame where statusTimer is exactly 59 paints the block. When the
					// block would run past the bottom at y 320, its overflow is repainted at the
					// top of the back image, because that image is scrolled as a ring.
					fillClipRect(0, scroll, 240, 59);
					infoTextPos = (infoText.length() + 1);
					graphics.setColor(16777215);
					graphics.fillRect(240 / 2 - 60, scroll, 120, 40);
					sprites[48].drawFrame(graphics, 9, 240 / 2, scroll + fonts[0].fontMetrics[1], 0);
					if (scroll + statusTimer > 320)
					{
						int spaceBelow = 320 - scroll - fonts[0].fontMetrics[1];
						graphics.setColor(0);
						fillClipRect(0, 0, 240, 59 - spaceBelow);
						graphics.setColor(16777215);
						fillClipRect(240 / 2 - 60, 0, 120, 40 - spaceBelow);
						sprites[48].drawFrame(graphics, 9, 240 / 2, -spaceBelow, 0);
					}
					graphics.setColor(0);
				}
				popGraphics();
				statusTimer -= 1;
			}
			else if (infoScroll / 15 != textRow)
			{
				if (infoTextPos >= infoText.length())
				{
					infoTextId += 1;
					// Strings 32 to 161 are the credit lines. From 162 to 182 nothing is drawn, so
					// the scroll shows 21 blank rows before restarting at 32.
					if (infoTextId <= 161)
					{
						infoText = null;
						String line = DataReader.getString(infoTextId);
						if (infoTextId == 33)
							line = line + " " + statusText;
						infoText = line;
						infoTextPos = 0;
					}
					else if (infoTextId > 182)
					{
						infoScroll = -1;
						infoTextId = 32;
						infoTextPos = 0;
						infoText = DataReader.getString(infoTextId);
					}
				}
				pushGraphics();
				int lineY = textRow * 15;
				fillClipRect(0, lineY, 240, 15);
				if ((infoText.length() != 0) && (infoTextId <= 161) && (statusTimer == 0))
				{
					int idx;
					for (idx = infoTextPos; (idx < infoText.length()) && (infoText
					                                                    .charAt(idx) == ' '); idx++) {}
					infoTextPos = findWrapIndex(infoText, 0, idx, 230);
					Sprite.lineStart = idx;
					Sprite.lineEnd = infoTextPos;
					fonts[0].applyTheme(1);
					// A line whose first character is U+00A5 is drawn with theme 4, and that first
					// character is skipped.
					if (infoText.charAt(0) == '\u00a5')
					{
						fonts[0].applyTheme(4);
						fonts[0].applyTheme(4);
						if (Sprite.lineStart == 0)
							Sprite.lineStart += 1;
					}
					drawTextFlag(infoText, 0, 240 / 2, lineY + fonts[0].fontMetrics[1], 17, false);
					Sprite.lineStart = -1;
					Sprite.lineEnd = -1;
					infoTextPos += 1;
				}
				popGraphics();
			}
			infoScroll = scroll;
			// Two blits wrap the ring-buffered back image: the part above the wrap point and the
			// part below it. The visible band runs from y 36 to y 291.
			if (scroll < 255)
			{
				setClipRect(0, 36, 240, 255 - scroll);
				graphics.drawImage(backImage, 0, 36 - scroll - 60, 0);
			}
			int visible = Math.min(scroll, 255);
			setClipRect(0, 291 - visible, 240, visible);
			graphics.drawImage(backImage, 0, 291 - scroll, 0);
			if (keyBuffer[19] < 0)
			{
				statusText = null;
				setScreen(19);
			}
			break update;
		}
		case 22: 
			updateNameEntry();
			break update;
		case 23: 
			try
			{
				updateMenu();
			}
			catch (Exception e) {} break update;
		case 24: 
			drawStatsScreen();
			break update;
		case 26: 
			updateLocationSelect();
			break update;
		case 27: 
			handleSelect();
			break update;
		case 28: 
			try
			{
				updateCarSelect();
			}
			catch (Exception e) {} break update;
		case 30: 
			try
			{
				handleKeys();
			}
			catch (Exception e) {} break update;
		case 31: 
			try
			{
				paintDetails();
			}
			catch (Exception e) {} break update;
		case 32: 
			try
			{
				paintUnlock();
			}
			catch (Exception e) {} break update;
		case 34: 
			updateBetSelect();
			break update;
		case 35: 
			if (drawOptionsMenu(2))
			{
				if (menuSelection[2] == 1)
				{
					resetGameData();
					resetGrids();
					resetRecords();
					saveGameData();
					startLevel();
				}
				setScreen(19);
			}
			break update;
		case 36: 
			drawHighScores();
			break update;
		case 37: 
			drawGameOver();
			break update;
		case 38: 
			updateStageMenu();
			break update;
		case 39: 
		{
			quickRace = true;
			itemCount = 0;
			for (int level = 0; level < modeCount; level++)
			{
				if (animParams[level][0][2] <= rankTier)
				{
					activeFlags[level] = 1;
					itemCount++;
				}
				else
				{
					activeFlags[level] = 0;
				}
			}
			// Picks the remaining-th active level and stores its index. For example, with flags
			// 1,0,1 and remaining 2, scanIndex ends at 3 and quickRaceIndex is 2. At least one level must
			// pass the rankTier check for the scan to stop inside the array.
			int remaining = DataReader.randomInt(0, itemCount) + 1;
			int scanIndex = 0;
			while (remaining > 0)
			{
				if (activeFlags[scanIndex] == 1)
					remaining--;
				scanIndex++;
			}
			quickRaceIndex = ((byte)(scanIndex - 1));
			setScreen(40);
			break update;
		}
		case 40: 
		{
			System.out.println("_____________STATE_START_GAME");
			int raceIndex = quickRace ? quickRaceIndex : settings[1];
			byte stageIndex = quickRace ? 0 : settings[2];
			if ((DataReader.soundStates[0] == 0) || (!DataReader.isPlaying(0)))
			{
				DataReader.stopSound(0);
				DataReader.playSound(7, 0, 1);
			}
			// settings[5] cycles 0,1,2 and selects race music 2+settings[5].
			settings[5] = ((byte)((settings[5] + 1) % 3));
			gameMode = animParams[raceIndex][stageIndex][0];
			cursorPositions[0] = animParams[raceIndex][stageIndex][6];
			cursorPositions[1] = animParams[raceIndex][stageIndex][7];
			cursorPositions[2] = animParams[raceIndex][stageIndex][8];
			lapCount = animParams[raceIndex][stageIndex][9];
			trackTextData = DataReader.getTextBytes(trackInfo[gameMode][2]);
			speedScale = animParams[raceIndex][stageIndex][5];
			// The tuning shop fills installedStats only while it is open; the race (applyStatsToCar)
			// takes the saved parts of the chosen car.
			computeStats(installedStats, carParts[settings[0]]);
			loadMessage();
			drawTitle2();
			loopIndex = 0;
			openScreen(14, 41);
			break update;
		}
		case 41: 
			if (currentWidget != null)
				drawTitle2();
			if (stateStep == 0)
			{
				if (currentWidget == null)
				{
					// With settings[4] negative, sheet 31 is used.
					int sheet = settings[4] >= 0 ? GameConstants.unlockItems[settings[4]][1] : 31;
					if ((sprites != null) && (sprites[sheet] != null))
					{
						currentWidget = sprites[sheet];
						currentWidget.buildImages(0, 0, -1, -1);
					}
				}
				if (loopIndex == 0)
				{
					drawTitle2();
					stateStep = (byte)(stateStep + 1);
					loopIndex = (stepIndex = 0);
					loopIndex = 0;
				}
			}
			else
			{
				if (repaintAll)
					repaintAll = false;
				drawSliderFill(240 / 2, 50, stepIndex, 28);
				// Cancelling drops the widget and restarts at the intro (51).
				if (runLoadStep2())
				{
					currentWidget = null;
					setScreen(51);
				}
			}
			break update;
		case 42: 
			drawTitle2();
			if (stateStep == 1)
			{
				releaseResources();
				trackTextData = null;
				if ((raceOver) && (!quickRace))
				{
					openScreen(13, 36);
				}
				else
				{
					openScreen(13, 17);
					activeSlot = 0;
					loadStage = 0;
					selectionHistory[0] = 0;
				}
			}
			else if (!DataReader.isPlaying(0))
			{
				stateStep = (byte)(stateStep + 1);
			}
			break update;
		case 43: 
		{
			if (justResumed)
			{
				menuSelection[1] = (menuSelection[0] = 0);
				setScreen(44);
				clearCodes();
				break update;
			}
			// Between 0 and 20480 ticks after finishing, the result jingle resumes; during the
			// race, the race music does. If playing fails, state 48 retries pendingMusicId.
			if ((resultTimer > 0L) && (resultTimer < 20480L))
			{
				DataReader.prepareSound(raceWon ? 5 : 6, 0);
			}
			else if (!raceOver)
			{
				DataReader.prepareSound(2 + settings[5], 0);
			}
			boolean soundReady = true;
			if (!DataReader.isPlaying(0))
			{
				if ((resultTimer > 0L) && (resultTimer < 20480L))
				{
					pendingMusicId = raceWon ? 5 : 6;
					soundReady = DataReader.playSound(pendingMusicId, 0, 1);
				}
				else if (!raceOver)
				{
					pendingMusicId = 2 + settings[5];
					soundReady = DataReader.playSound(pendingMusicId, 0, 0);
				}
			}
			musicStarted = soundReady;
			setScreen(subState);
			clearCodes();
			break update;
		}
		case 44: 
			showMenu();
			break update;
		case 45: 
			if (repaintAll)
			{
				renderFrame();
				drawInterface();
				menuSelection[1] = 0;
				itemChanged[1] = true;
				repaintAll = false;
			}
			itemChanged[1] = true;
			if (itemChanged[1])
			{
				setClipRect(0, 0, 240, 320);
				int lineY = drawDialogBox(3, 0, 2, 1) + 18;
				if ((menuSelection[0] == 5) || (menuSelection[0] == 6) || (menuSelection[0] == 1)
				    || (state == 45))
				{
					fonts[2].applyTheme(0);
					drawTextById(raceMenuIds[menuSelection[0]], 2, 240 / 2, lineY, 17);
					savedSelection = menuSelection[0];
					lineY += 17;
				}
				fonts[0].applyTheme(1);
				if ((isTouchInRect(122, 164, 109, 30)) || (menuSelection[1] == 1))
				{
					sprites[47].drawFrame(graphics, 13, 139, 167, 0);
				}
				else
				{
					sprites[47].drawFrame(graphics, 12, 139, 167, 0);
				}
				if ((isTouchInRect(3, 164, 109, 30)) || (menuSelection[1] == 0))
				{
					sprites[47].drawFrame(graphics, 13, 22, 167, 0);
				}
				else
				{
					sprites[47].drawFrame(graphics, 12, 22, 167, 0);
				}
				drawTextById(21, 0, 240 / 2, lineY, 17);
				lineY += 27;
				fonts[0].applyTheme(0);
				if ((FontTable.languageSuffixes[languageIndex] != "_TC") && (FontTable.languageSuffixes[languageIndex] != "_SC")
				    && (FontTable.languageSuffixes[languageIndex] != "_PL"))
				{
					drawTextById(22, 0, 65, lineY, 17);
					drawTextById(23, 0, 175, lineY, 17);
				}
				else
				{
					drawTextById(22, 0, 60, lineY, 17);
					drawTextById(23, 0, 170, lineY, 17);
				}
				itemChanged[1] = false;
			}
			if (keyBuffer[19] < 0)
			{
				menuSelection[0] = 0;
				setScreen(44);
				break update;
			}
			// The confirm action is blocked only for action 1 (restart) while the second button is
			// selected.
			allowAdvance = menuSelection[0] != 1 || menuSelection[1] == 0;
			if (handleKeyRepeat(1, 2, 13, 14, true))
			{
				allowAdvance = true;
				if (menuSelection[1] == 0)
				{
					menuSelection[1] = (menuSelection[0] = 0);
					setScreen(44);
				}
				else
				{
					raceWon = false;
					raceOver = false;
					// menuSelection[0] holds the action: 5 leaves the race, 6 exits to state 0, 1
					// restarts.
					if (menuSelection[0] == 5)
					{
						setScreen(42);
					}
					else if (menuSelection[0] == 6)
					{
						setScreen(0);
					}
					else if (menuSelection[0] == 1)
					{
						resetLevel();
						setScreen(51);
					}
				}
			}
			break update;
		case 46: 
			if (repaintAll)
			{
				DataReader.stopSound(0);
				renderFrame();
				drawInterface();
				menuSelection[1] = 1;
				itemChanged[1] = true;
				repaintAll = false;
			}
			if (itemChanged[1])
			{
				setClipRect(0, 0, 240, 320);
				int lineY = drawDialogBox(3, 0, -1, 1) + 18;
				fonts[2].applyTheme(0);
				drawUtf8Text(wrapBytes(DataReader.getTextBytes(27), 2, 240), 2, 240 / 2, lineY, 17);
				lineY += 44;
				fonts[0].applyTheme(0);
				if ((keyBuffer[13] < 0) || (keyBuffer[5] < 0) || (isTouchInRect(3, 164, 109, 30)))
				{
					rightSelected = true;
					leftSelected = false;
					menuSelection[1] = 1;
				}
				if ((keyBuffer[14] < 0) || (keyBuffer[7] < 0) || (isTouchInRect(122, 164, 109, 30)))
				{
					rightSelected = false;
					leftSelected = true;
					menuSelection[1] = 0;
				}
				if (leftSelected)
				{
					sprites[47].drawFrame(graphics, 13, 139, 165, 0);
				}
				else
				{
					sprites[47].drawFrame(graphics, 12, 139, 165, 0);
				}
				if (rightSelected)
				{
					sprites[47].drawFrame(graphics, 13, 22, 165, 0);
				}
				else
				{
					sprites[47].drawFrame(graphics, 12, 22, 165, 0);
				}
				if ((FontTable.languageSuffixes[languageIndex] != "_TC") && (FontTable.languageSuffixes[languageIndex] != "_SC")
				    && (FontTable.languageSuffixes[languageIndex] != "_PL"))
				{
					drawTextById(22, 0, 65, lineY, 17);
					drawTextById(23, 0, 175, lineY, 17);
				}
				else
				{
					drawTextById(22, 0, 65, lineY - 3, 17);
					drawTextById(23, 0, 175, lineY - 3, 17);
				}
			}
			allowAdvance = menuSelection[1] == 0;
			if (handleKeyRepeat(1, 2, 13, 14, true))
			{
				allowAdvance = true;
				if (menuSelection[1] == 0)
				{
					rightSelected = false;
					leftSelected = true;
					setScreen(42);
				}
				else
				{
					rightSelected = false;
					leftSelected = true;
					resetLevel();
					setScreen(51);
				}
			}
			break update;
		case 47: 
		{
			System.out.println("_________________STATE_GAME_INSTRUCTIONS_______________");
			if (repaintAll)
			{
				if (screenEntered)
					menuSelection[1] = 0;
				renderFrame();
				drawInterface();
				itemChanged[1] = true;
				repaintAll = false;
			}
			showMessageById(2, -1, 0);
			if (itemChanged[1])
			{
				byte[] wrappedText = wrapBytes(menuSelection[1] == 0 ? DataReader.getTextBytes(24) : trackTextData, 0, 240 - 55);
				int lineCount = 1;
				for (int i = 0; i < wrappedText.length; i++)
					if (wrappedText[i] == 10)
						lineCount++;
				renderFrame();
				repaintAll = true;
				drawInterface();
				repaintAll = false;
				setClipRect(0, 0, 240, 320);
				int titleY = drawDialogBox(lineCount + 1, 0, 2, -1) + 18;
				fonts[2].applyTheme(0);
				drawTextById(raceMenuIds[menuSelection[0]], 2, 240 / 2, titleY, 3);
				savedSelection = menuSelection[0];
				int textY = titleY + (17 * lineCount / 2 + 17);
				fonts[0].applyTheme(1);
				measureUtf8Text(wrappedText, 0, 240 / 2, textY, 3);
				itemChanged[1] = false;
			}
			// The arrows bob between 0 and 3 px with |frameCount%6 - 3|.
			int swing = frameCount % 6 - 3;
			int arrowBottom = sprites[47].getBoundsBottom(7);
			int arrowRight = sprites[47].getBoundsRight(7);
			int bob = swing > 0 ? swing : -swing;
			graphics.setColor(0);
			if (menuSelection[1] >= 1)
			{
				graphics.fillRect(0, 160 - arrowBottom, arrowRight * 2, arrowBottom * 3);
				if (isTouchInRect(0, 145, 22, 42))
				{
					sprites[47].drawFrame(graphics, 22, 22 - 4 - bob, 160, 1);
				}
				else
				{
					sprites[47].drawFrame(graphics, 7, 22 - 4 - bob, 160, 1);
				}
			}
			if (menuSelection[1] < 1)
			{
				graphics.fillRect(240 - 2 * arrowRight + 9, 160 - arrowBottom, arrowRight * 2, arrowBottom * 3);
				if (isTouchInRect(218, 145, 22, 42))
				{
					sprites[47].drawFrame(graphics, 22, 218 + 4 + bob, 160, 0);
				}
				else
				{
					sprites[47].drawFrame(graphics, 7, 218 + 4 + bob, 160, 0);
				}
			}
			// Two pages: 0 is the general help and 1 the track text.
			if (((keyBuffer[13] < 0) || (keyBuffer[5] < 0)) && (menuSelection[1] >= 1))
			{
				menuSelection[1] -= 1;
				itemChanged[1] = true;
			}
			if (((keyBuffer[14] < 0) || (keyBuffer[7] < 0)) && (menuSelection[1] < 1))
			{
				menuSelection[1] += 1;
				itemChanged[1] = true;
			}
			if (keyBuffer[19] < 0)
				restorePreviousScreen();
			break update;
		}
		case 48: 
		{
			if ((pendingMusicId != -1) && (!musicStarted))
			{
				DataReader.prepareSound(pendingMusicId, 0);
				musicStarted = DataReader.playSound(pendingMusicId, 0, pendingMusicId == 2 + settings[5] ? 0 : 1);
				if (musicStarted)
					pendingMusicId = -1;
			}
			if (trailVisible)
			{
				if (keyBuffer[10] < 0)
				{
					player.lap = (lapCount + 1);
					if ((gameMode != 0) && (gameMode != 3) && (gameMode != 2))
					{
						if (gameMode != 5)
						{
							if (gameMode == 1)
							{
								racePlace = 0;
								takedownCount = cursorPositions[DataReader.randomInt(0, 3)];
							}
							else if (gameMode == 4)
							{
								bonusEnabled = true;
								racePlace = 0;
							}
						}
						else
						{
							racePlace = 0;
						}
					}
					else
					{
						racePlace = ((byte)DataReader.randomInt(0, 3));
					}
				}
				if (keyBuffer[8] < 0)
				{
					player.lap = (lapCount + 1);
					if ((gameMode != 0) && (gameMode != 3) && (gameMode != 2))
					{
						if (gameMode == 5)
						{
							racePlace = 1;
						}
						else if (gameMode == 1)
						{
							takedownCount = 0;
						}
						else if (gameMode == 4)
						{
							Vehicle.racerProgress[0][0] = Vehicle.racerProgress[0][1];
						}
					}
					else
					{
						racePlace = 4;
					}
				}
			}
			// The race ends when the player passes lapCount laps; in mode 4 when the brake
			// time has run out with the bonus enabled; or in mode 1 when the top goal is
			// collected.
			raceOver = (player.lap > lapCount) || ((gameMode == 4) && (slowMotionTimer <= 0) && (bonusEnabled)) || ((gameMode == 1) && (takedownCount >= cursorPositions[0]));
			if ((!raceOver) && (player.viewMode != -1) && ((gameMode == 3) || (gameMode == 4) || (gameMode == 5)))
				elapsedMs += frameDelta;
			if (startTimer >= 0)
				startTimer -= frameTicks;
			if (slowMotionTimer > 0)
			{
				slowMotionTimer -= frameTicks;
				if ((slowMotionTimer > 0) && (!raceOver))
				{
					// From here to the end of the frame the delta is divided by three, so the race
					// logic, timers and camera below all run in slow motion while slowMotionTimer
					// lasts. startTimer was already decremented above with the full delta.
					frameTicks /= 3;
					slowMotion = true;
				}
				else
				{
					slowMotionTimer = 0;
					repaintAll = true;
					slowMotion = false;
				}
			}
			updateRaceState();
			if (bonusTimer > 0)
			{
				bonusTimer -= frameTicks;
				if (bonusTimer <= 0)
				{
					int tier = 0;
					boolean rivalActive = helicopter.active;
					// Finds the first tier whose value is not below bonusAccum, capped at the last
					// tier; the cap keeps the index in range. For example, with tiers 100 and 200
					// and an accumulated 150, tier 1 is chosen and 50 is paid. An active rival
					// pays the tier value once more.
					while ((bonusAccum > prizeValues[tier]) && (tier < prizeValues.length - 1))
					{
						tier++;
					}
					cash += prizeValues[tier] - bonusAccum;
					scores[13] += prizeValues[tier] - bonusAccum;
					if (rivalActive)
					{
						cash += prizeValues[tier];
						scores[13] += prizeValues[tier];
					}
					hudDirtyFlags |= 0x40;
					queueBonus(tier, rivalActive);
					bonusCount = 0;
					bonusAccum = 0;
				}
			}
			if ((!slowMotion) && (alertTimer > 0))
			{
				alertTimer -= frameTicks;
				if (alertTimer <= 0)
					hudDirtyFlags |= 0x80;
			}
			if (gravityTicks > 0)
			{
				// Decays by 200 per second of game time and never goes below zero.
				gravityTicks -= 200 * frameTicks >> 12;
				if (gravityTicks < 0)
					gravityTicks = 0;
			}
			updateRace(frameTicks);
			if (snapshotReady)
			{
				grayscaleImage(buttonImage, 4096);
				snapshotReady = false;
			}
			updateShake(frameTicks);
			if (raceOver)
			{
				barValueA = boostMeter;
				barValueB = boostMeter;
				barValueC = boostMeter;
			}
			else if ((!slowMotion) && (Vehicle.nitroTime <= 0))
			{
				if (barValueA != boostMeter)
				{
					barValueA = boostMeter;
				}
				else
				{
					barValueB = barValueA;
				}
				barValueC = barValueA;
			}
			else
			{
				barValueA = boostMeter;
				if (slowMotion)
				{
					int gap;
					// slowMotion is set only while slowMotionTimer > 0, so the division cannot be by
					// zero. Each frame closes gap*dt/slowMotionTimer of the gap, which makes barValueB
					// reach barValueA just as slowMotionTimer runs out.
					if ((gap = barValueA - barValueB) > 0)
					{
						barValueB += frameTicks * gap / slowMotionTimer;
					}
					if (barValueB > barValueA)
					{
						barValueB = barValueA;
					}
				}
				else
				{
					barValueB = barValueA;
				}
				if (Vehicle.nitroTime <= 0)
				{
					barValueC = barValueA;
				}
				else
				{
					int gap;
					if ((gap = barValueC - barValueA) > 0)
					{
						// nitroTime is positive in this branch. The step is the gap per unit of
						// remaining nitro time, so barValueC reaches barValueA as nitro
						// ends. The clamp below stops any overshoot.
						int step = (gap << 12) / Vehicle.nitroTime;
						barValueC -= step * frameTicks >> 12;
					}
					if (barValueC < barValueA)
					{
						barValueC = barValueA;
					}
				}
			}
			renderFrame();
			drawInterface();
			if (popupTimer > 0)
			{
				popupTimer -= frameTicks;
				resetClip();
				int slideX = 0;
				int slideY = 0;
				if (popupTimer < 4096)
				{
					// During the last 4096 ticks (1 s) the popup slides 142 px right; for example,
					// popupTimer 2048 gives slideX 71. Above 12288 it drops in from up to 110 px
					// higher.
					slideX = (4096 - popupTimer) * 142 / 4096;
				}
				else if (popupTimer > 12288)
				{
					slideY = (popupTimer - 12288) * 110 / 4096;
				}
				graphics.setColor(16777215);
				fillClipRect(98 + slideX, 60 - slideY, buttonImage.getWidth() + 2 * 2, 100 + 2 * 2);
				graphics.drawImage(buttonImage, 100 + slideX, 60 - slideY + 2, 20);
				fillClipRect(98 + slideX, 60 - slideY + 100 + 4, 124, 16);
				drawNumber(prizeValues[jumpPrizeIndex], 112, 0, 1, 160 + slideX, 178 - slideY, 33);
			}
			if (boostTicks > 0)
			{
				boostTicks -= frameTicks;
				if (boostTicks < 0)
					boostTicks = 0;
				int tx;
				// Over 6144 ticks the camera blends linearly from its current values to the view
				// mode's table values. At boostTicks 0 it sits exactly on the table.
				cameraHeight = (tx = cameraTableX[player.viewMode]) + (cameraHeight - tx) * boostTicks / 6144;
				int ty;
				focal = (ty = cameraTableY[player.viewMode]) + (focal - ty) * boostTicks / 6144;
				int tz;
				bobOffset = (tz = cameraTableZ[player.viewMode]) + (bobOffset - tz) * boostTicks / 6144;
			}
			if (raceOver)
			{
				raceWon = false;
				if (gameMode == 5)
				{
					raceWon = racePlace == 0;
				}
				else if (gameMode == 1)
				{
					raceWon = takedownCount >= cursorPositions[2];
				}
				else if (gameMode == 0)
				{
					raceWon = racePlace <= 2;
				}
				else if (gameMode == 4)
				{
					raceWon = bonusEnabled;
				}
				else if (gameMode == 3)
				{
					// The crash time is scaled by 1000 onto elapsedMs and then cleared, so it is
					// added only once.
					elapsedMs = ((int)(elapsedMs + crashTime * 1000L));
					crashTime = 0L;
					raceWon = racePlace < 3;
				}
				else if (gameMode == 2)
				{
					raceWon = racePlace < 3;
				}
				graphics.setColor(0);
				for (int lineY = 159; lineY < 174; lineY += 2)
					graphics.drawLine(0, lineY, 240, lineY);
				resetClip();
				if ((raceWon) && (gameMode != 4))
				{
					int rank = racePlace;
					byte raceIndex = settings[1];
					if ((gameMode == 5) && (carOwnership[eventCarIds[raceIndex] + 1] == 0))
					{
						carOwnership[(eventCarIds[raceIndex] + 1)] = 1;
						recordEvent(2, eventCarIds[raceIndex] + 1);
						recordCount += 2;
					}
					if (gameMode == 1)
					{
						if (takedownCount >= cursorPositions[0])
							rank = 0;
						else if (takedownCount >= cursorPositions[1])
							rank = 1;
						else if (takedownCount >= cursorPositions[2])
							rank = 2;
					}
					// Rank 0 is best, so rank 0 draws frame 19 and rank 2 draws frame 17.
					backgroundSprite.drawFrame(graphics, 17 + (2 - rank), 240 / 2, 163, 0);
				}
				if ((gameMode == 4) || (!raceWon))
					drawTextById(raceWon ? 65 : 66, 2, 240 / 2, 166, 3);
				if (player.speed == 0)
				{
					if ((gameMode != 1) && (gameMode == 4) && (raceWon) && (animFrame % 4 < 2))
					{
						drawNumber(cash, 112, 0, 2, 240 / 2, 320 / 4, 17);
					}
					// resultTimer only advances while the car is stopped, so the result jingle
					// starts on the first stopped frame only.
					if (resultTimer == 0L)
					{
						DataReader.playSound(raceWon ? 5 : 6, 0, 1);
					}
					// The result screen waits until the jingle has ended and 20480 ticks (5 s)
					// have passed, or at most 40960 ticks (10 s). After that, key 15, key 6 or a
					// touch continues.
					if (((!DataReader.isPlaying(0)) && (resultTimer > 20480L)) || (resultTimer > 40960L))
					{
						DataReader.stopSound(0);
						if ((!raceWon) && (!quickRace))
						{
							if (gameMode == 5)
							{
								if (frameCount % 16 < 8)
								{
									fonts[2].applyTheme(0);
									measureText(wrapText(DataReader.getString(106), 2, 240 - 20), 2, 240 / 2, 320 - 80, 17);
								}
								if ((keyBuffer[15] >= 0) && (keyBuffer[6] >= 0) && (!consumePointerInRect(0, 0, 240, 320)))
								{
									break update;
								}
								System.out.println("s_raceCash=" + cash);
								System.out.println("s_bonus[Game.k_bonus_type_bet][Game.k_bonus_gained]=" + bonusTable[9][1]);
								// A lost bet in mode 5 subtracts the stake from cash, and
								// bonusTable[9][1] records the same signed amount.
								cash += GameConstants.betValues[settings[3]] * -1;
								bonusTable[9][1] = GameConstants.betValues[settings[3]] * -1;
								System.out.println("s_raceCash=" + cash);
								System.out.println("s_bonus[Game.k_bonus_type_bet][Game.k_bonus_gained]=" + bonusTable[9][1]);
								scores[16] = cash;
								if (money > 99999999)
								{
									money = 99999999;
								}
								setScreen(42);
								break update;
							}
							setScreen(46);
							break update;
						}
						if (frameCount % 16 < 8)
						{
							fonts[2].applyTheme(0);
							measureText(wrapText(DataReader.getString(106), 2, 240 - 20), 2, 240 / 2, 320 - 80, 17);
						}
						if ((keyBuffer[15] >= 0) && (keyBuffer[6] >= 0) && (!consumePointerInRect(0, 0, 240, 320)))
						{
							break update;
						}
						if (!quickRace)
						{
							byte raceIndex = settings[1];
							byte stageIndex = settings[2];
							if ((gameMode != 0) && (gameMode != 4) && (gameMode != 3) && (gameMode != 5))
							{
								if (gameMode == 2)
								{
									// -1 marks a stage with no record. Mode 2 keeps the highest
									// elapsedMs, mode 1 the most collected, and the other modes
									// the lowest time.
									if ((bestScores[raceIndex][stageIndex] == -1) || (elapsedMs > bestScores[raceIndex][stageIndex]))
									{
										bestScores[raceIndex][stageIndex] = elapsedMs;
									}
								}
								else if ((gameMode == 1) && ((bestScores[raceIndex][stageIndex] == -1) || (takedownCount > bestScores[raceIndex][stageIndex])))
								{
									bestScores[raceIndex][stageIndex] = takedownCount;
								}
							}
							else if ((bestScores[raceIndex][stageIndex] == -1) || (elapsedMs < bestScores[raceIndex][stageIndex]))
							{
								bestScores[raceIndex][stageIndex] = elapsedMs;
							}
							if (gameMode == 5)
							{
								cash += GameConstants.betValues[settings[3]] * 1;
								bonusTable[9][1] = GameConstants.betValues[settings[3]] * 1;
							}
							else if (gameMode == 1)
							{
								if (takedownCount >= cursorPositions[0])
									racePlace = 0;
								else if (takedownCount >= cursorPositions[1])
									racePlace = 1;
								else if (takedownCount >= cursorPositions[2])
									racePlace = 2;
							}
							scores[16] = cash;
							// Ranks are lower-is-better. The first clear of a stage also grants 2
							// reward points.
							if (bestRanks[raceIndex][stageIndex] == -1)
							{
								recordCount += 2;
								bestRanks[raceIndex][stageIndex] = (byte)racePlace;
							}
							else if (bestRanks[raceIndex][stageIndex] > (byte)racePlace)
							{
								bestRanks[raceIndex][stageIndex] = (byte)racePlace;
							}
							if (money > 99999999)
							{
								money = 99999999;
							}
						}
						setScreen(42);
						break update;
					}
					resultTimer += frameTicks;
				}
			}
			repaintAll = false;
			graphics.setColor(colorBackground);
			// Repaints a 2-px line at y 288 in colorBackground.
			graphics.fillRect(0, 288, 240, 2);
			break update;
		}
		case 49: 
			resetShake();
			renderFrame();
			drawInterface();
			gameOverTimer -= frameTicks;
			if (gameOverTimer <= 0)
			{
				keyBuffer[15] = 0;
				progressPercent = 0;
				Vehicle.resetState();
				Vehicle.resetEffects();
				escortCar.active = false;
				cleared = false;
				countdown = 819;
				openScreen(52, 48);
				// The crash penalty is half the cash, rounded down, or just 1 when settings[4] is
				// 1. For example, 301 cash loses 150.
				int penalty = settings[4] == 1 ? 1 : cash / 2;
				cash -= penalty;
				scores[14] -= penalty;
				scores[15] += 1;
			}
			break update;
		case 50: 
		{
			Graphics screenGraphics = graphics;
			graphics.setColor(16777215);
			setClipRect(0, 0, 240, 320);
			fillClipRect(0, 0, 240, 320);
			graphics = buttonImage.getGraphics();
			// Shifts the origin so the area just above y 289, centred horizontally, lands in
			// buttonImage. The shift is undone before the speed is drawn at the image's own
			// origin. snapshotReady makes state 48 grey the image on its next frame.
			graphics.translate(-(240 / 2 - buttonImage.getWidth() / 2), -(289 - buttonImage.getHeight()));
			renderFrame();
			graphics.translate(240 / 2 - buttonImage.getWidth() / 2, 289 - buttonImage.getHeight());
			drawNumber(scaleFixed(player.speed), metricUnits ? 28 : 29, 0, 1, 0, 0, 20);
			graphics = screenGraphics;
			snapshotReady = true;
			cameraLocked = false;
			setScreen(48);
			break update;
		}
		case 51: 
		{
			if (introPhase >= 3)
				introTimer += frameTicks;
			Vehicle.updateCountdown(frameTicks);
			int hudFrame = -1;
			startTimer = 0;
			player.throttle = 200;
			intro:
			{
				lastPhase:
				{
					switch (introPhase)
					{
					case 0: 
						startTimer = 0;
						introPhase += 1;
						needleAngle = 1024;
						break intro;
					case 1: 
						if (DataReader.isPlaying(0))
							DataReader.stopSound(0);
						DataReader.playSound(2 + settings[5], 0, 0);
						introPhase += 1;
						break intro;
					case 2: 
						introPhase += 1;
						introTimer = 0;
						break intro;
					case 3: 
					{
						cameraHeight = 420;
						int progress;
						// Quadratic ease over 6144 ticks (1.5 s): the camera height starts at
						// 420+800 and settles at 420. For example, introTimer 3072 gives progress
						// 2048, rest 2048, eased 1024, and a height of 420+200 = 620.
						if ((progress = (introTimer << 12) / 6144) > 4096)
							progress = 4096;
						int rest = 4096 - progress;
						int eased = rest * rest >> 12;
						cameraHeight += 800 * eased >> 12;
						if (cameraHeight < 420)
							cameraHeight = 420;
						if (player.viewMode != -1)
							player.viewMode = 0;
						if (introTimer > 6144)
						{
							if (settings[4] == 0)
							{
								barValueB = 4096;
								boostMeter = 4096;
							}
							introTimer = 0;
							introPhase += 1;
						}
						break intro;
					}
					case 4: 
						cameraHeight = 420;
						if (introSlideProgress < 3276)
						{
							if (barValueA < barValueB)
							{
								introTimer = 0;
								barValueA += (frameTicks >> 1);
								if (barValueA > barValueB)
									barValueA = barValueB;
								barValueC = barValueA;
							}
							introSlideProgress += (frameTicks >> 1);
							break intro;
						}
						if (introTimer > 2457)
						{
							introTimer = 0;
							// Modes 2 and 3 skip the countdown phases and jump straight to the
							// start step 8.
							if ((gameMode != 2) && (gameMode != 3))
							{
								introPhase += 1;
							}
							else
							{
								introPhase = 8;
							}
						}
						break intro;
					case 5: 
						cameraHeight = 420;
						hudFrame = 17;
						if (introTimer > 2457)
						{
							introTimer = 0;
							introPhase += 1;
							// This plain break leaves the switch but stays inside lastPhase. Phase
							// 6 (frame 18) then runs in the same frame, and when its timer has
							// also expired, control continues into phase 7 (frame 19).
							break;
						}
						break intro;
					case 6: 
						break;
					case 7: 
						// Skips the phase 6 block and goes straight to the phase 7 code below
						// lastPhase.
						break lastPhase;
					case 8: 
					{
						hudFrame = -1;
						if ((gameMode == 1) || (gameMode == 5) || (gameMode == 0))
							player.speed = 0;
						startTimer = 3000;
						int launch;
						// The shift binds after the subtraction, so this is
						// (drawnNeedleAngle-1024)*4096/512. The range 2048..4096 therefore means
						// drawnNeedleAngle between 1280 and 1536 when the race starts. Hitting that
						// window fills the meter and sets achievement bit 0x80000.
						if ((launch = (drawnNeedleAngle - 1024 << 12) / 512) >= 2048 && launch <= 4096)
						{
							boostMeter = 4096;
							hudDirtyFlags |= 0x80000;
						}
						setScreen(48);
						hudDirtyFlags |= 0x40000;
						break intro;
					}
					default:
						break intro;
					}
					cameraHeight = 420;
					hudFrame = 18;
					// Each of phases 5, 6 and 7 shows one HUD frame (17, 18, 19) for 2457 ticks,
					// about 0.6 s. The last phase clears hudFrame so no frame is drawn on the frame
					// it ends.
					if (introTimer <= 2457)
						break intro;
					introTimer = 0;
					introPhase += 1;
				}
				if (player.viewMode != -1)
					player.viewMode = 1;
				hudFrame = 19;
				if (introTimer > 2457)
				{
					introTimer = 0;
					introPhase += 1;
					hudFrame = -1;
				}
			}
			if ((gameMode == 2) || (gameMode == 3))
				updateRace(frameTicks);
			renderFrame();
			drawInterface();
			resetClip();
			if ((hudFrame != -1) && (player.viewMode != -1))
			{
				backgroundSprite.drawFrame(graphics, hudFrame, 240 / 2, 320 / 2, 0);
			}
			if ((keyBuffer[15] <= 0) && (keyBuffer[11] <= 0) && (keyBuffer[6] <= 0) && (keyBuffer[3] <= 0))
			{
				// With none of the start keys positive, the zoom eases back toward 1024. Revving
				// (below) eases it toward 1792. Each frame moves it min(3*dt, 4096)/4096 of the
				// remaining distance.
				needleAngle += Math.min(Math.max(frameTicks * 3, 0), 4096) * (1024 - needleAngle) >> 12;
				break update;
			}
			// A key state of exactly 1 plays the rev sound once; any positive state keeps revving
			// the engine.
			if ((keyBuffer[15] == 1) || (keyBuffer[11] == 1) || (keyBuffer[6] == 1) || (keyBuffer[3] == 1))
			{
				Vehicle.playSoundEffect(18, 4096, false, 10);
			}
			player.revEngine(frameTicks);
			needleAngle += Math.min(Math.max(frameTicks * 3, 0), 4096) * (1792 - needleAngle) >> 12;
			break update;
		}
		case 52: 
			graphics.setColor(0);
			setClipRect(0, 0, 240, 320);
			graphics.fillRect(0, 0, 240, 320);
			countdown -= frameTicks;
			if (countdown < 0)
			{
				player.placeAt(player.lap, player.segment, player.lateral, 0);
				// Moves the respawned car forward in quarter steps (1024) while the top nibble of
				// its segment's flags is 0x8, so it never restarts on such a segment.
				while ((trackFlags[player.segment] & 0xF000) == 32768)
				{
					player.advance(4096 >> 2);
				}
				cameraLateral = player.throttle;
				player.collided = false;
				player.skidding = false;
				player.crashTimer = 0;
				Vehicle.nitroTime = 0;
				Vehicle.targetIndex = -1;
				Vehicle.resetCamera();
				if ((gameMode != 2) && (gameMode != 3) && (rivalCar.active))
				{
					// The ghost is placed 2304*4 = 9216 ahead of the player.
					rivalCar.placeAt(player.lap, player.segment, player.lateral, 2304 * 4);
					rivalCar.speed = 0;
					rivalCar.throttle = 0;
					rivalCar.damage = 0;
					rivalCar.reset();
				}
				if ((gameMode == 5) && (player.lap < 2))
				{
					// In mode 5, respawning before lap 2 adds 30 to startOffset.
					startOffset += 30;
					showTextPanel(15);
				}
				if ((gameMode != 2) && (gameMode != 3))
					trafficCar.active = false;
				endX = 204;
				clearCodes();
				restoreSavedScreen();
			}
			break update;
		case 53: 
			if (repaintAll)
			{
				menuSelection[0] = 0;
				repaintAll = false;
			}
			if (screenEntered || justResumed)
				menuSelection[0] = 0;
			graphics.setColor(14607345);
			graphics.setClip(0, 0, 240, 320);
			fillClipRect(0, 0, 240, 320);
			// itemY ends at the last row's y, which the labels below are positioned from.
			for (int row = 0; row < optionMenuIds.length; row++)
			{
				itemY = 150 + row * 31;
				if (row == menuSelection[0])
				{}
				fonts[0].applyTheme(0);
				if (row != menuSelection[0])
				{
					sprites[47].drawFrame(graphics, 10, 56, itemY - 10 - 2, 0);
				}
				else
				{
					sprites[47].drawFrame(graphics, 11, 56, itemY - 10 - 2, 0);
				}
			}
			if ((Device.isEnabled()) && (initialized) && (frameCount % 10 < 5))
			{
				System.out.println(screenImage == null ? "imageis null" : "create");
				Device.drawImage(graphics, screenImage, debugX, debugY, 0);
			}
			if (previousScreen == 44)
			{
				if ((FontTable.languageSuffixes[languageIndex] != "_TC") && (FontTable.languageSuffixes[languageIndex] != "_SC")
				    && (FontTable.languageSuffixes[languageIndex] != "_PL"))
				{
					fonts[0].applyTheme(4);
					drawTextById(130, 0, 120, itemY - 30, 3);
					fonts[0].applyTheme(0);
					drawTextById(131, 0, 120, itemY, 3);
				}
				else
				{
					fonts[0].applyTheme(4);
					drawTextById(130, 0, 120, itemY - 30 + 2, 3);
					fonts[0].applyTheme(0);
					drawTextById(131, 0, 120, itemY + 2, 3);
				}
			}
			else
			{
				fonts[0].applyTheme(4);
				drawTextById(169, 0, 120, itemY - 30, 3, false);
				fonts[0].applyTheme(0);
				drawTextById(350, 0, 120, itemY, 3, false);
			}
			showMessageById(2, 1, 0);
			if (handleKeyRepeat(0, 2, 11, 12, true))
			{
				if (menuSelection[0] == 0)
				{
					GloftASP4.instance.platformRequest(confirmText);
				}
				else
				{
					// Quits through the exit sequence (0), which saves first.
					setScreen(0);
				}
			}
			if (keyBuffer[19] < 0)
				if (previousScreen == 17)
				{
					dirty = true;
					goBack();
				}
				else
				{
					dirty = true;
					setScreen(44);
				}
			break update;
		default:
			break update;
		}
		DataReader.stopAllSounds();
		unloadLevel();
		DataReader.openPack("/3" + FontTable.languageSuffixes[languageIndex]);
		DataReader.loadStringTable(0);
		DataReader.closePack();
		// Rebuilds the key table the device screen uses, mapping key index to action code.
		keyActions = new byte[20];
		keyActions[0] = 0;
		keyActions[11] = 21;
		keyActions[12] = 32;
		keyActions[13] = 23;
		keyActions[14] = 24;
		keyActions[15] = 25;
		keyActions[3] = 21;
		keyActions[5] = 23;
		keyActions[6] = 25;
		keyActions[7] = 24;
		keyActions[9] = 32;
		keyActions[16] = 0;
		keyActions[18] = 25;
		keyActions[19] = 26;
		String deviceTitle = DataReader.getString(171);
		unloadLevel();
		saveGameData();
		int nextScreen;
		// State 4 moves on to 6 and state 7 to 8.
		if (state == 4)
		{
			initialized = false;
			// CJK and Polish suffixes pass an empty title to the device screen.
			Device.open(FontTable.languageSuffixes[languageIndex] != "_TC"
			         && FontTable.languageSuffixes[languageIndex] != "_SC"
			         && FontTable.languageSuffixes[languageIndex] != "_PL" ? deviceTitle : "", languageIndex);
			saveGameData();
			nextScreen = 6;
		}
		else
		{
			Device.openDefault();
			nextScreen = 8;
		}
		setScreen(nextScreen);
		}
		animFrame++;
		pauseCount++;
		pauseTime = System.currentTimeMillis();
		// Frames are paced to at least 33 ms, about 30 per second. If a frame took 20 ms, it
		// sleeps 13. States 13 and 48 run unthrottled.
		if ((state != 13) && (state != 48) && (pauseTime - frameStart < 33L))
		{
			try
			{
				Thread.sleep(33L - (pauseTime - frameStart));
			}
			catch (Exception e) {}
			pauseTime = System.currentTimeMillis();
		}
		// pauseCount restarts once a second.
		if (pauseTime - startTime >= 1000L)
		{
			pauseCount = 0;
			startTime = pauseTime;
		}
	}

    private static void showMenu() throws Exception {
        // Only items 0..6 exist. Any other value resets both the current and previous selection.
        if (Game.menuSelection[0] >= 7 || Game.menuSelection[0] < 0) {
            Game.menuSelection[1] = Game.menuSelection[0] = 0;
        }

        int y;
        Game.repaintAll = true;

        if (Game.justResumed || Game.screenEntered) {
            renderFrame();
            drawInterface();
        }

        setClipRect(0, 0, 240, 320);
        fonts[0].applyTheme(1);
        y = drawDialogBox(3, 0, 2, 1);
        y += 18;

        fonts[2].applyTheme(0);
        drawTextById(3, 2, 120, y, 17);
        y += 17;

        drawRaceMenuItem(y, Game.menuSelection[0]);

        if (menuSelection[0] == 2) {
            handleMenuAction(0);
        } else if (menuSelection[0] == 3) {
            itemChanged[0] = handleMenuAction(1);
        }

        // Item 0 is the only one that does not allow advancing, until it is chosen below.
        allowAdvance = menuSelection[0] != 0;
        // The previous selection is set equal to the current one before key handling.
        menuSelection[1] = menuSelection[0];
        if (handleKeyRepeat(0, 7, 13, 14, true)) {
            switch (Game.menuSelection[0]) {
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
                    // Item 6 goes to screen 53 only when inputText contains "ON".
                    if (inputText.indexOf("ON") != -1) {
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
        if (Game.keyBuffer[19] < 0) {
            setScreen(43);
        }
    }

    private static void drawRaceMenuItem(int rowY, int item) {
        // Gives 3, 2, 1, 0, 1, 2 repeating for non-negative frameCount, so the two arrows swing
        // in mirror image.
        int swing = frameCount % 6 - 3;
        if (swing <= 0) {
            swing = -swing;
        }

        if (isTouchInRect(5, 131, 30, 45)) {
            sprites[47].drawFrame(graphics, 22, 25 + swing, rowY - 3, 1);
        } else {
            sprites[47].drawFrame(graphics, 7, 25 + swing, rowY - 3, 1);
        }

        if (isTouchInRect(206, 132, 30, 45)) {
            sprites[47].drawFrame(graphics, 22, 215 - swing, rowY - 3, 0);
        } else {
            sprites[47].drawFrame(graphics, 7, 215 - swing, rowY - 3, 0);
        }

        fonts[0].applyTheme(0);
        String text = null;
        int color = 0;
        int textY = rowY + 17 - 2;
        // Items 2 and 3 show a title plus a value line. Every other item shows one highlighted
        // button and returns before the second line.
        if (item == 2 || item == 3) {
            fonts[0].applyTheme(1);
            text = DataReader.getString(raceMenuIds[item]);
            color = 0;
            textY = rowY;
        } else {
            if (isTouchInRect(44, 155, 155, 32)) {
                sprites[47].drawFrame(graphics, 11, 53, rowY + 17 - 13, 0);
            } else {
                sprites[47].drawFrame(graphics, 10, 53, rowY + 17 - 13, 0);
            }
            if (FontTable.languageSuffixes[languageIndex] == "_TC" || FontTable.languageSuffixes[languageIndex] == "_SC" || FontTable.languageSuffixes[languageIndex] == "_PL") {
                text = DataReader.getString(raceMenuIds[item]);
                color = 0;
                textY = rowY + 17 - 3;
            } else {
                text = DataReader.getString(raceMenuIds[item]);
                color = 0;
                textY = rowY + 17 - 2;
            }
        }
        drawText(text, color, 120, textY, 17);

        String statusText = null;
        rowY += 17 + 10;
        if (item == 2) {
            fonts[0].applyTheme(0);
            if (musicEnabled) {
                if (isTouchInRect(44, 163, 155, 32)) {
                    sprites[47].drawFrame(graphics, 13, 80, 167, 0);
                } else {
                    sprites[47].drawFrame(graphics, 12, 80, 167, 0);
                }
                statusText = DataReader.getString(15);
            } else {
                if (isTouchInRect(44, 163, 155, 32)) {
                    sprites[47].drawFrame(graphics, 13, 80, 167, 0);
                } else {
                    sprites[47].drawFrame(graphics, 12, 80, 167, 0);
                }
                statusText = DataReader.getString(14);
            }
        } else if (item == 3) {
            fonts[0].applyTheme(0);
            if (metricUnits) {
                if (isTouchInRect(44, 163, 155, 32)) {
                    sprites[47].drawFrame(graphics, 13, 80, 167, 0);
                } else {
                    sprites[47].drawFrame(graphics, 12, 80, 167, 0);
                }
                statusText = DataReader.getString(28);
            } else {
                if (isTouchInRect(44, 163, 155, 32)) {
                    sprites[47].drawFrame(graphics, 13, 80, 167, 0);
                } else {
                    sprites[47].drawFrame(graphics, 12, 80, 167, 0);
                }
                if (FontTable.languageSuffixes[languageIndex] == "_TC" || FontTable.languageSuffixes[languageIndex] == "_SC" || FontTable.languageSuffixes[languageIndex] == "_PL") {
                    statusText = DataReader.getString(29);
                } else {
                    statusText = DataReader.getString(29);
                }
            }
        } else {
            return;
        }
        drawText(statusText, 0, 120, rowY - 2, 17);
    }

    private static void startLevel() throws Exception {
        DataReader.setVolume(0, musicEnabled ? 100 : 0);
    }

    private static void spawnPlayer() {
        rivalCar.active = true;
        // startOffset is scaled by 1024. Example: 5 becomes 5120.
        rivalCar.attachTo(player, startOffset << 10);
        rivalCar.state = 2;
        rivalCar.lane = player.lane;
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

    private static void shiftPixels(Image image, int[] pixels, int offset, int newStride, int x, int y, int width, int height) {
        image.getRGB(pixels, 0, width, x, y, width, height);
        int shift = newStride - width;
        int pos = shift * height + offset;
        // When newStride equals width and offset is 0, the rows already sit in place.
        if (pos == 0) {
            return;
        }
        // Rows, and the pixels in each row, are walked backwards because each destination lies at
        // or after its source, so no pixel is overwritten before it moves. A pixel is cleared
        // before its copy is written, so a row that stays in place keeps its pixels.
        for (int row = height - 1; row >= 0; row--) {
            pos -= shift;
            int rowStart = row * width;
            for (int col = width - 1; col >= 0; col--) {
                int pixel = pixels[rowStart + col];
                pixels[rowStart + col] = 0;
                pixels[rowStart + pos + col] = pixel;
            }
        }
    }

    private static void resetGrids() {
        int row;
        for (row = 0; row < carOwnership.length; row++) {
            carOwnership[row] = (byte) carInfo[row][6];
        }
        for (row = 0; row < entryFlags.length; row++) {
            entryFlags[row] = 0;
        }
        for (row = 0; row < eventResults.length; row++) {
            for (int col = 0; col < eventResults[row].length; col++) {
                eventResults[row][col] = 0;
            }
        }
        for (row = 0; row < partOwnership.length; row++) {
            for (int col = 0; col < partOwnership[row].length; col++) {
                // Rows 0 and 1 and the first column start as 2, every other slot as 0.
                partOwnership[row][col] = (byte) ((row == 0 || row == 1 || col == 0) ? 2 : 0);
            }
        }
        // The first entry starts unlocked.
        eventResults[0][0] = 1;
    }

    private static void checkItemUnlocks() {
        for (int row = 0; row < entryFlags.length; row++) {
            // Each item unlocks only once, because its flag must still be 0.
            if (entryFlags[row] == 0 && playerLevel >= GameConstants.unlockItems[row][3]) {
                entryFlags[row] = 1;
                recordEvent(4, row);
                recordCount += 2;
            }
        }
    }

    private static void checkProgressUnlocks() {
        for (int row = 0; row < eventResults.length; row++) {
            for (int col = 0; col < eventResults[row].length; col++) {
                if (progress >= eventExperience[row][col] && eventResults[row][col] == 0) {
                    eventResults[row][col] = 1;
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
        long total = (long) money + moneySpent;
        // Rows 0 and 1 and column 0 are skipped. resetGrids marks them 2, and only cells still at
        // 0 can become 1.
        for (int row = 2; row < partOwnership.length; row++) {
            for (int col = 1; col < partOwnership[row].length; col++) {
                if (total >= partStats[row][col][0] * 10000 && partOwnership[row][col] == 0) {
                    partOwnership[row][col] = 1;
                    recordEvent(3, (row << 16) + col);
                    recordCount++;
                }
            }
        }
    }

    private static void advanceProgress() {
        raceExperience = 0;
        // No gain is added once progress reaches the last threshold, so the achievement below is
        // counted only once.
        if (progress < experienceLevels[29]) {
            if (gameMode == 5) {
                if (racePlace == 0) {
                    raceExperience = bonusRewards[settings[1]][0];
                }
            } else if (gameMode == 4) {
                if (bonusEnabled) {
                    raceExperience = extraRewards[settings[1]][0];
                }
            } else if (racePlace < 3) {
                raceExperience = eventTargets[gameMode][racePlace];
            }
            if (settings[4] == 2) {
                // Adds a fifth, rounded down. Example: 37 becomes 44.
                raceExperience += raceExperience / 5;
            }
            progress += raceExperience;
            if (progress >= experienceLevels[29]) {
                recordCount++;
                progress = experienceLevels[29];
            }
            checkProgressUnlocks();
        }
    }

    private static void updateRank() {
        int prevLevel = playerLevel;
        playerLevel = rankForProgress(progress);
        leveledUp = playerLevel > prevLevel;
        int idx = playerLevel < 30 ? playerLevel : 29;
        // Bar fill scaled to 240 pixels within the current rank band. idx is held at 29 so index
        // idx stays in range, and rankForProgress never returns below 1, so idx - 1 is never
        // negative.
        barWidth = 240 * (progress - experienceLevels[idx - 1]) / (experienceLevels[idx] - experienceLevels[idx - 1]);
        if (playerLevel != 30) {
            for (int r = 0; r < rankThresholds.length; r++) {
                if (playerLevel < rankThresholds[r]) {
                    rankTier = r;
                    break;
                }
            }
        } else {
            rankTier = rankThresholds.length;
        }
        checkItemUnlocks();
    }

    private static int rankForProgress(int value) {
        int result = 30;
        for (int i = 1; i < 30; i++) {
            if (value < experienceLevels[i]) {
                result = i;
                break;
            }
        }
        return result;
    }

    private static boolean advanceExperienceBar() {
        int idx = playerLevel < 30 ? playerLevel : 29;
        int targetWidth = 240 * (progress - experienceLevels[idx - 1]) / (experienceLevels[idx] - experienceLevels[idx - 1]);
        barWidth += 4;
        progressBase = barWidth * (experienceLevels[idx] - experienceLevels[idx - 1]) / 240;
        // Filling the bar raises the rank. The bar resets to 0 only if there is still a next rank,
        // so it stays full at rank 30.
        if (barWidth >= 240 && playerLevel < 30) {
            playerLevel++;
            levelUpRedraw = true;
            if (playerLevel < 30) {
                barWidth = 0;
            }
            leveledUp = true;
        }
        if (barWidth >= targetWidth) {
            barWidth = targetWidth;
            progressBase = progress - experienceLevels[idx - 1];
            return true;
        }
        return false;
    }

    private static void awardRaceCash() {
        if (gameMode == 5) {
            if (racePlace == 0) {
                bonusTable[0][1] = bonusRewards[settings[1]][1];
            }
        } else if (gameMode == 4) {
            if (bonusEnabled) {
                bonusTable[0][1] = extraRewards[settings[1]][1];
            }
        } else if (racePlace < 3) {
            bonusTable[0][1] = eventRewards[gameMode][racePlace];
        }
        // If no branch above applied, the previous bonusTable value is added again.
        cash += bonusTable[0][1];
        // money grows by the running cash total, not just this call's gain.
        money += cash;
        checkDistanceUnlocks();
    }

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

    private static void recordEvent(int type, int value) {
        if (unlockEvents == null) {
            unlockEvents = new int[5][];
        }
        if (unlockEvents[type] == null) {
            unlockEvents[type] = new int[10];
            for (int slot = 0; slot < unlockEvents[type].length; slot++) {
                unlockEvents[type][slot] = -1;
            }
        }
        for (int slot = 0; slot < unlockEvents[type].length; slot++) {
            if (unlockEvents[type][slot] == -1) {
                unlockEvents[type][slot] = value;
                return;
            }
        }
    }

    protected final void pointerPressed(int x, int y) {
        Device.onPress(x, y);
        // On these screens the press still reaches Touch, but the coordinates used by the hit
        // tests are left unchanged.
        if (Game.state != 13 && Game.state != 60 && Game.state != 14
                && Game.state != 4 && Game.state != 5 && Game.state != 7 && Game.state != 41 && Game.state != 42) {
            pointerDownX = pointerDownY = -1;
            pointerX = x;
            pointerY = y;
            pointerPressed = false;
            dragX = x;
            dragY = y;
        }
    }

    protected final void pointerReleased(int x, int y) {
        Device.onRelease(x, y);

        if (state != 13 && Game.state != 60 && state != 14 && Game.state != 4
                && Game.state != 5 && Game.state != 7 && Game.state != 41 && Game.state != 42) {
            pointerDownX = x;
            pointerDownY = y;

            // Clears press and drag so touch highlights stop. The release point stays for
            // consumePointerInRect.
            pointerX = pointerY = -1;
            dragX = dragY = -1;

            keyReleased(lastKeyCode);
            // -256 is stored after the synthetic release of the previous key.
            lastKeyCode = -256;
            pointerPressed = true;
        }

    }

    protected final void pointerDragged(int x, int y) {
        if (state != 13 && state != 60 &&
                Game.state != 14 && Game.state != 4 && state != 5 && state != 7 && Game.state != 41 && state != 42) {

            if (Game.state == 48) {
                ;
            }

            pointerX = x;
            pointerY = y;
            dragX = x;
            dragY = y;
            pointerPressed = false;
            Device.onDrag(pointerX, pointerY);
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
        if (Game.state != 48 && Game.state != 51 && Game.state != 46 && Game.state != 45 && Game.state != 44 && Game.state != 18) {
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
        if (Game.state != 48 || pointerPressed) {
            pointerDownX = pointerDownY = -1;
            pointerX = pointerY = -1;
        }
    }

    private static boolean consumePointerInRect(int x, int y, int w, int h) {
        boolean inside;
        // Edges are inclusive. A hit clears the release point so one tap triggers at most one
        // control.
        if (inside = x <= pointerDownX && pointerDownX <= (x + w) && y <= pointerDownY && pointerDownY <= (y + h)) {
            pointerDownX = pointerDownY = -1;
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
        if (pointerX >= x && pointerX <= (x + w) && pointerY >= y && pointerY <= (y + h)) {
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
        return x <= pointerX && pointerX <= (x + w)
                && y <= pointerY && pointerY <= (y + h);
    }

    private static boolean isPointerOver(int x, int y, int w, int h) {
        return x <= pointerX && pointerX <= (x + w)
                && y <= pointerY && pointerY <= (y + h);
    }

    private void updatePointerEvents() {
        handleBackButton();
        System.out.println(new StringBuffer().append("______________UpdatePointerEvents___").append(state)
                .toString());
        int offset;
        int cols;
        int rowWidth;
        switch (state) {
            case 12:
                repaintAll = true;

                break;
            case 53:
                // Buttons shift left as property 24 of sprite 47 grows. For example, a property of
                // 240 gives offset 0 and x = 56 - 0 - 75 = -19.
                offset = (sprites[47].getBoundsRight(24) >> 1) - 120;
                if (isPointerOver(56 - offset - 75, 123, 178, 40)) {
                    menuSelection[0] = 0;
                } else if (isPointerOver(56 - offset - 75, 168, 178, 40)) {
                    menuSelection[0] = 1;
                }

                if (consumePointerInRect(56 - offset - 75, 123, 178, 40)) {
                    keyPressed(-505);
                    keyReleased(-505);
                    menuSelection[0] = 0;
                } else if (consumePointerInRect(56 - offset - 75, 168, 178, 40)) {
                    keyPressed(-505);
                    keyReleased(-505);
                    menuSelection[0] = 1;
                }

                itemChanged[0] = true;
                break;

            case 15:

                // The two buttons are 35 high and 37 apart, which leaves a 2-pixel gap where
                // neither reacts.
                if (isPointerOver(65, 150,
                        110, 35)) {
                    menuSelection[0] = 0;
                } else if (isPointerOver(65, 150 + 37, 110, 35)) {
                    menuSelection[0] = 1;
                }
                if (consumePointerInRect(65, 150,
                        110, 35)) {
                    keyPressed(-505);
                    keyReleased(-505);
                    menuSelection[0] = 0;
                } else if (consumePointerInRect(65, 150 + 37, 110, 35)) {
                    keyPressed(-505);
                    keyReleased(-505);
                    menuSelection[0] = 1;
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
                    menuSelection[1] = 0;
                }
                if (isTouchInRect(122, 148, 109, 30)) {
                    menuSelection[1] = 1;
                }

                // Buttons selection
                if (consumePointerInRect(3, 148, 109, 30)) {
                    menuSelection[1] = 0;
                    keyPressed(-505);
                    keyReleased(-505);
                } else if (consumePointerInRect(122, 148, 109, 30)) {
                    menuSelection[1] = 1;
                    keyPressed(-505);
                    keyReleased(-505);
                }

                itemChanged[1] = true;

                break;
            case 19:
                // Only the length of extraMenuIds matters here. Entry 0 is handled alone, entries 3
                // and 4 have no touch area, and entry 5 uses its own box near the bottom.
                for (int i = 0; i < extraMenuIds.length; i++) {
                    if (i == 0) {
                        // Row top is 120 + i*25 - 13 and the height is 23. For i = 1 that gives
                        // 132..155, leaving 2 pixels before the next row.
                        if (consumePointerInRect(121, 120 + (i * 25) - 13, 116, 23)) {
                            System.out.print("RRRRRRRRRRR");
                            keyPressed(-505);
                            keyReleased(-505);

                            menuSelection[1] = i;
                            itemChanged[1] = true;
                        }
                        continue;
                    } else {
                        System.out.println(new StringBuffer().append("I:").append(i).append(" length:")
                                .append(extraMenuIds.length).toString());

                        // The last entry sits apart at the bottom of the screen
                        if (i == 5) {
                            System.out.println(new StringBuffer().append("aaaaaaaaaaa:").append(i).toString());
                            if (consumePointerInRect(40, 265, 155, 29)) {
                                System.out.println(new StringBuffer().append("bbbbbbbbbbbbbb:").append(i).toString());
                                menuSelection[1] = i;
                                itemChanged[1] = true;
                                keyPressed(-505);
                                keyReleased(-505);
                            }
                            continue;
                        } else if ((i == 3) || (i == 4)) {
                            continue;
                        }
                        if (consumePointerInRect(121, 120 + (i * 25) - 13, 116, 23)) {
                            menuSelection[1] = i;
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

                int rows = keyboardLetters.length;
                // All rows are taken to be as long as row 0. An empty keyboardLetters would fail here.
                cols = keyboardLetters[0].length;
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
                        if (keyboardLetters[y][x] != null) {
                            if (consumePointerInRect(cellX, cellY, cellW, 24)) {
                                // keyboardRow receives the row and keyboardCol the column.
                                keyboardRow = y;
                                keyboardCol = x;
                                keyPressed(-505);
                                keyReleased(-505);
                                // This return skips clearPointerState.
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

                if (!(dialogOpen == true)) {
                    if (consumePointerInRect(0x32, 0x00BA, 140, 60)) {
                        keyPressed(-505);
                        keyReleased(-505);
                    }
                }

                // Option buttons appear only when carOwnership for the current entry is neither 0 nor 1.
                // Rows are 24 pixels apart, starting at y = 160.
                if ((carOwnership[menuSelection[activeSlot]] != 0)
                        && (carOwnership[menuSelection[activeSlot]] != 1)) {
                    // Buttons selection
                    for (int i = 0; i < carColors[menuSelection[activeSlot]].length; i++) {
                        // When the touch test matches, the consume test for the same box is not
                        // evaluated in that pass.
                        if (isTouchInRect(200, 160 + (24 * i), 20, 20)) {
                            menuSelection[activeSlot + 1] = i;
                        } else if (consumePointerInRect(200, 160 + (24 * i), 20, 20)) {
                            menuSelection[activeSlot + 1] = i;
                            // Any exception from saving is dropped, and the new selection stays in
                            // menuSelection.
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
                for (int i = 0; i < GameConstants.garageRowTextIds.length; i++) {
                    if (consumePointerInRect(8,
                            135 + (i * 30) - 12, 150, 28)) {
                        keyPressed(-505);
                        keyReleased(-505);
                        menuSelection[activeSlot] = i;
                        itemChanged[activeSlot] = true;

                        break;
                    } else if (isPointerOver(8,
                            135 + (i * 30) - 12, 150, 28)) {
                        menuSelection[activeSlot] = i;
                        itemChanged[activeSlot] = true;
                        break;
                    } else if ((dragX > 8
                            && dragX < 8 + 150 && dragY > 135
                            + (i * 30) - 12
                            && dragY < 135
                            + (i * 30) - 12 + 28)) {

                        menuSelection[activeSlot] = i;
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
                        if (menuSelection[activeSlot] == i) {
                            keyPressed(-505);
                            keyReleased(-505);
                        } else {
                            menuSelection[activeSlot] = i;
                        }
                        itemChanged[activeSlot] = true;

                        break; // Only once
                    }
                    if (isPointerOver(0 + (48 * i) + 1, 45, 46, 48)) {
                        menuSelection[activeSlot] = i;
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
                // While dialogOpen is set, none of the three zones react.
                if (!(dialogOpen == true)) {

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

                for (int i = 0; i < GameConstants.betIcons.length; i++) {

                    // Boxes start at x = 64*i and are 48 wide. For example, i = 3 covers x
                    // 192..239.
                    if (consumePointerInRect(24 + (64 * i) - 24, 119, 48, 74)) {

                        // A second tap on the selected entry confirms it
                        if (menuSelection[activeSlot] == i) {
                            keyPressed(-505);
                            keyReleased(-505);
                        } else {
                            menuSelection[activeSlot] = i;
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
                    if (menuSelection[0] > 0) {
                        menuSelection[0] = menuSelection[0] - 1;
                    } else {
                        menuSelection[0] = 6;
                    }
                } else if (consumePointerInRect(206, 132, 30, 45)) {
                    if (menuSelection[0] < 6) {
                        menuSelection[0] = menuSelection[0] + 1;
                    } else {
                        menuSelection[0] = 0;
                    }
                } else if (menuSelection[0] == 2) {
                    if (consumePointerInRect(44, 163, 155, 32)) {
                        keyPressed(-505);
                        keyReleased(-505);
                    }

                } else if (menuSelection[0] == 3) {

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
                // keyPressed only records the key. The screen reads it two frames later, after
                // menuSelection[2] is written here, so the tapped button is the one confirmed.
                if (consumePointerInRect(3, 148, 109, 30)) {
                    System.out.println("reset 111111111111111111111");
                    keyPressed(-505);
                    keyReleased(-505);
                    menuSelection[2] = 0;

                } else if (consumePointerInRect(122, 148, 109, 30)) {
                    keyPressed(-505);
                    keyReleased(-505);
                    menuSelection[2] = 1;

                } else if (isPointerOver(3, 148, 109, 30)) {
                    menuSelection[2] = 0;
                    System.out.println("reset 333333333333");

                } else if (isPointerOver(122, 148, 109, 30)) {
                    menuSelection[2] = 1;
                    System.out.println("reset 4444444444444444444444");
                }

                break;

            case 45:
            case 46:
                // Buttons selection

                if (consumePointerInRect(3, 164, 109, 30)) {
                    keyPressed(-505);
                    keyReleased(-505);
                    menuSelection[1] = 0;
                    itemChanged[1] = true;

                } else if (consumePointerInRect(122, 164, 109, 30)) {
                    keyPressed(-505);
                    keyReleased(-505);
                    menuSelection[1] = 1;
                    itemChanged[1] = true;

                } else if (isPointerOver(3, 164, 109, 30)) {
                    menuSelection[1] = 0;
                    itemChanged[1] = true;

                } else if (isPointerOver(122, 164, 109, 30)) {
                    menuSelection[1] = 1;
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
                int[] entryIds = inputText.indexOf("ON") != -1 ? pauseMenuIds
                        : Device.hasExtendedEntries() && Device.hasOptionalEntries() ? mainMenuIds
                        : Device.hasOptionalEntries() ? pauseMenuIds : keyCodes;
                for (int i = 0; i < entryIds.length; ++i) {

                    // Row top is 77 + (i+1)*35 - 20 and the height is 30. For i = 0 that gives
                    // 92..122.
                    if ((dragX > 39) && (dragX < 204) && (dragY > (77 + (i + 1) * 35) - 20)
                            && (dragY < ((77 + (i + 1) * 35) - 20) + 30)) {
                        menuSelection[0] = i;
                        itemChanged[0] = true;
                        break;
                    } else if (isPointerOver(39, (77 + (i + 1) * 35) - 20,
                            165, 30)) {
                        menuSelection[0] = i;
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
                        menuSelection[0] = i;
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

    private static void initRandomTable() {
        for (int i = 0; i < 5; ++i) {
            trailPoints[i][0] = (DataReader.randomInt(0, 2048));
            trailPoints[i][1] = (DataReader.randomInt(0, 50));
        }
    }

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

    private static int scaleFixed(int value) {
        if (value == 0) {
            return 0;
        } else {
            int scaled = (metricUnits ? (value * 36) / 10 : (value * 2237) / 1000);
            return (scaled >> 12);
        }
    }

    private static void updateMainMenu() throws Exception {
        // Five rows (keyCodes) go through menu row 0, six (with "more games") through row 24.
        // Coming back from a submenu keeps the tree and the cursor; any other way in, as after a
        // race or the exit dialog, starts the tree afresh, and so does a cursor left past the rows
        // by the help pages (20), which turn pages with it.
        int layout = activeItemIds.length == keyCodes.length ? 0 : 24;
        if (screenEntered) {
            if (activeSlot != 0 || loadStage != layout || menuSelection[0] >= activeItemIds.length) {
                resetMenu(layout);
            }
            pushGraphics();
            setClipRect(0, 0, 240, 320);
            drawTitle();
            popGraphics();
        }
        drawBackImage();
        drawHelp();
        for (int i = 0; i < activeItemIds.length; i++) {
            // Rows are 30 high and 35 apart from y 92, the boxes updatePointerEvents taps.
            int top = 92 + i * 35;
            sprites[47].drawFrame(graphics, menuSelection[0] == i ? 11 : 10, 54, top, 0);
            fonts[0].applyTheme(0);
            drawTextById(activeItemIds[i], 0, 118, top + 12, 3);
            // "More games" blinks a badge until it has been opened once.
            if (activeItemIds[i] == 169 && initialized && frameCount % 10 < 5) {
                sprites[33].drawFrame(graphics, 24, 186, top + 4, 0);
            }
        }
        if (handleKeyRepeat(0, activeItemIds.length, 11, 12, true)) {
            // As a tap on row 3 does, entering row 3 clears the badge and saves; a tap has done it
            // already before its key arrives here.
            if (menuSelection[0] == 3 && initialized) {
                initialized = false;
                saveGameData();
            }
            enterSubmenu(menuSelection[0]);
        }
    }

    private static void updateCarSelect() throws Exception {
        if (screenEntered) {
            // The cursor starts on the car in use.
            menuSelection[activeSlot] = settings[0];
            itemChanged[activeSlot] = true;
        }
        int car = menuSelection[activeSlot];
        // Each car shows its own colour; menuSelection[activeSlot + 1] is its colour cursor, which
        // the keys 2/8 and the colour boxes move.
        if (itemChanged[activeSlot]) {
            menuSelection[activeSlot + 1] = carParts[car][0];
        }
        // carOwnership: 0 locked, 1 for sale, 2 owned. Only an owned car takes another colour.
        if (carOwnership[car] == 2 && menuSelection[activeSlot + 1] != carParts[car][0]) {
            carParts[car][0] = (byte) menuSelection[activeSlot + 1];
            itemChanged[activeSlot] = true;
        }
        int carSprite = carInfo[car][2];
        if (itemChanged[activeSlot]) {
            ensureImage(car, carParts[car][0]);
            pushGraphics();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            drawStatusScreen(graphics, DataReader.getString(175), 13, 11, 110, DataReader.getString(2),
                    carOwnership[car] == 0 ? null : DataReader.getString(1), true, true);
            sprites[48].drawFrame(graphics, carInfo[car][4], 45, 60, 0);
            sprites[carSprite].applyTheme(carParts[car][0]);
            sprites[carSprite].drawFrame(graphics, 0, 120, 140, 0);
            if (carInfo[car][5] > 0) {
                sprites[9].applyTheme(carParts[car][1]);
                sprites[9].drawFrame(graphics, carInfo[car][5], 120 + sprites[carSprite].getPartOffsetX(0, 0),
                        140 + sprites[carSprite].getPartOffsetY(0, 0), 0);
            }
            fonts[1].applyTheme(1);
            drawTextById(carOwnership[car] == 0 ? 236 : carInfo[car][3], 1, 120, 190, 17);
            if (carOwnership[car] == 0) {
                sprites[33].drawFrame(graphics, 20, 113, 236, 0);
            } else if (carOwnership[car] == 1) {
                // carInfo column 7 is the car's price.
                fonts[0].applyTheme(4);
                drawText(formatScore(carInfo[car][7]), 0, 120, 212, 17);
            }
            popGraphics();
            itemChanged[activeSlot] = false;
        }
        drawBackImage();
        if (dialogOpen) {
            // The buy dialog, as for a part: "buy?" with the price, or "not enough money".
            int price = carInfo[car][7];
            boolean affordable = money >= price;
            if (drawBuyDialog(DataReader.getString(affordable ? 6 : 11), affordable ? 0 : 1, price) == 1) {
                carOwnership[car] = 2;
                money -= price;
                moneySpent += price;
                saveGameData();
                itemChanged[activeSlot] = true;
            }
            return;
        }
        drawCursor(false, 42, 122, true);
        drawCursor(true, 198, 122, true);
        if (carOwnership[car] == 1 && frameCount % 10 < 5) {
            sprites[33].drawFrame(graphics, 24, 113, 236, 0);
        }
        if (carOwnership[car] == 2) {
            // The colour boxes sit where updatePointerEvents taps them: 20 px, 24 apart from y 160.
            for (int i = 0; i < carColors[car].length; i++) {
                graphics.setColor(menuSelection[activeSlot + 1] == i ? 0xFFFFFF : 0x484848);
                graphics.fillRect(200, 160 + 24 * i, 20, 20);
                graphics.setColor(carColors[car][i]);
                graphics.fillRect(202, 162 + 24 * i, 16, 16);
            }
        }
        if (handleKeyRepeat(activeSlot, carCount, 13, 14, true)) {
            if (carOwnership[car] == 2) {
                settings[0] = (byte) car;
                saveGameData();
                enterSubmenu(0);
            } else if (carOwnership[car] == 1) {
                dialogOpen = true;
                interruptState = 1;
            }
        }
        if (carOwnership[car] == 2) {
            handleKeyRepeat(activeSlot + 1, carColors[car].length, 11, 12, true);
        }
        if (keyBuffer[19] < 0) {
            goBack();
        }
    }

    private static void updateLocationSelect() throws Exception {
        if (screenEntered) {
            // The cursor starts on the location in use.
            menuSelection[activeSlot] = settings[1];
            itemChanged[activeSlot] = true;
        }
        int location = menuSelection[activeSlot];
        // A location opens with its first event (checkProgressUnlocks).
        boolean open = eventResults[location][0] != 0;
        if (itemChanged[activeSlot]) {
            pushGraphics();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            drawStatusScreen(graphics, DataReader.getString(176), 4, 11, 110, DataReader.getString(2),
                    open ? DataReader.getString(1) : null, true, true);
            fonts[1].applyTheme(1);
            drawTextById(open ? modeInfo[location][1] : 236, 1, 120, 75, 17);
            iconSprites[location].applyTheme(0);
            iconSprites[location].drawSprite(graphics, 0, 240 - iconSprites[location].getFrameWidth(0) >> 1, 120, 0);
            if (!open) {
                sprites[33].drawFrame(graphics, 20, 113, 200, 0);
                fonts[0].applyTheme(0);
                measureText(wrapText(DataReader.getString(266) + formatCost(eventExperience[location][0]), 0, 220), 0, 120, 245, 17);
            }
            popGraphics();
            itemChanged[activeSlot] = false;
        }
        drawBackImage();
        drawCursor(false, 42, 147, true);
        drawCursor(true, 198, 147, true);
        // The hint sits on the strip (y 239 to 277) that a tap confirms.
        if (open && frameCount % 15 < 10) {
            fonts[0].applyTheme(4);
            drawText(DataReader.getString(333), 0, 120, 258, 17);
        }
        if (handleKeyRepeat(activeSlot, modeCount, 13, 14, true) && open) {
            settings[1] = (byte) location;
            enterSubmenu(0);
        }
        if (keyBuffer[19] < 0) {
            goBack();
        }
    }

    private static void updateBetSelect() throws Exception {
        if (screenEntered) {
            menuSelection[activeSlot] = settings[3];
            // The chosen event stays behind the bets. In this state drawUpgradeDetail draws into
            // the back buffer and leaves it pushed.
            drawUpgradeDetail(settings[2]);
            popGraphics();
        }
        drawBackImage();
        graphics.setColor(0);
        graphics.fillRect(0, 104, 240, 156);
        fonts[1].applyTheme(1);
        // 327 is the bet row of the results table.
        drawTextById(327, 1, 120, 106, 17);
        // Tiles are 48 wide and 64 apart from x 0, y 119 to 193, the boxes updatePointerEvents taps.
        for (int i = 0; i < GameConstants.betValues.length; i++) {
            if (menuSelection[activeSlot] == i) {
                graphics.setColor(0xFFFFFF);
                graphics.drawRect(64 * i, 119, 47, 73);
            }
            sprites[33].drawFrame(graphics, GameConstants.betIcons[i], 64 * i + 24, 150, 0);
        }
        drawText(formatScore(GameConstants.betValues[menuSelection[activeSlot]]), 1, 120, 205, 17);
        drawCursor(false, 42, 232, true);
        drawCursor(true, 198, 232, true);
        // A lost duel takes the stake from the money, so only a stake the money covers is taken.
        if (handleKeyRepeat(activeSlot, GameConstants.betValues.length, 13, 14, true)
                && GameConstants.betValues[menuSelection[activeSlot]] <= money) {
            settings[3] = (byte) menuSelection[activeSlot];
            enterSubmenu(0);
        }
        if (keyBuffer[19] < 0) {
            goBack();
        }
    }

    private static void updateRaceState() throws Exception {
        // The rules stop once the race is over or the result table is up.
        if (raceOver || player.viewMode == -1) {
            return;
        }
        if (gameMode == 2) {
            // Mode 2 scores the time the race lasts (updateRace raises the place as the clock
            // passes each target), so its clock runs here. The last target is the top place and
            // ends the race won.
            elapsedMs += frameDelta;
            if (elapsedMs >= cursorPositions[2]) {
                player.lap = lapCount + 1;
            }
        } else if (gameMode == 3 && elapsedMs + crashTime * 1000L >= cursorPositions[2]) {
            // Time out: clock and penalty seconds have passed the slowest target, so no place can
            // be won and the race ends lost.
            racePlace = 3;
            player.lap = lapCount + 1;
        }
    }

    private static String formatCost(int experience) {
        // An unlock threshold is shown as the level that reaches it (the level of a player with
        // that much experience).
        return String.valueOf(rankForProgress(experience));
    }

    private static void prepareRace() {
        // The menus load again after every race, so a quick race ends here and the next career
        // race gets its results.
        quickRace = false;
    }

    private static void setupRace() {
        // One badge slot per garage row (updateMenu).
        badgeX = new int[GameConstants.garageRowTextIds.length];
    }

    private static void finishLoading() {
        // Level, rank band and gauge follow the loaded experience: at start from the save, after
        // a race from before its reward, which the level screen (37) then adds. The unlock report
        // (38) starts on its first page.
        updateRank();
        stageMenuPage = 0;
        stageMenuScroll = 0;
    }
}
