import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    static final int[] keyCodes = {163, 164, 165, 185, 168};
    static final int[] mainMenuIds = {163, 164, 169, 170, 165, 185, 166, 167, 168};
    static final int[] pauseMenuIds = {163, 164, 165, 169, 185, 168};
    static final int[] extraMenuIds = {15, 25, 349, 166, 167, 30};

    static final int[] optionMenuIds = {169, 168};
    static final int[] fadeSteps = {4, 8, 13, 7, 5, 9, 10};
    static final int[] levelIds = {279, 280, 281, 282, 285, 286, 288, 289, 290, 292, 293, 296, 297, 295, 294};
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

    static boolean soundOn;
    static int interruptState;
    static boolean running = false;
    public static Image screenImage;
    static Graphics graphics;
    static long frameStartTime;
    static byte[] keyBuffer;
    static byte[] keyStates;
    static byte[] prevKeyStates;
    static boolean paused;
    static long currentTime;
    static boolean started;
    static int frameCount;
    static int frameDelta;
    private static long lastFrameTime;
    static long elapsedTime;
    static int state;
    static int nextState;
    static int prevState;
    static int subState;
    static byte stateStep;
    static boolean repaintAll;
    static boolean resumed;
    static boolean justResumed;
    static boolean prevFrameFlag;
    static boolean frameFlag;
    static int loadStep;
    static Graphics bufferGraphics;
    static Image bufferImage;
    static Graphics backGraphics;
    static int bufferWidth;
    static int bufferHeight;
    static Image backImage;
    static Sprite mainSprite;
    static Sprite fontSprite;
    static Sprite[] sprites;
    static byte[] loadBuffer;
    static boolean loading;
    static int loadProgress;
    static int loadTotal;
    static int[] menuSelection;
    static boolean menuActive;
    static boolean menuChanged;
    static boolean[] menuEnabled;
    static int[] menuItems;
    static int menuItemCount;
    static int menuScroll;
    static byte[] textBuffer;
    static int textLength;
    static int[] cursorPositions;
    static boolean textVisible;
    static boolean blinkOn;
    static int[] textOffsets;
    static String titleText;
    static String messageText;
    static int textX;
    static int textY;
    static int textWidth;
    static int textHeight;
    static boolean textScrolling;
    static int textScroll;
    static int[] lineStarts;
    static int[] lineEnds;
    static byte[] trackBytes;
    static int[][] trackSegments;
    static byte[][] segmentData;
    static byte[][][] segmentLayers;
    static byte[] segmentTypes;
    static int[] segmentX;
    static int[] segmentY;
    static byte[][] roadsideData;
    static byte[] roadsideTypes;
    static int[][] curvePoints;
    static int[][] heightPoints;
    static byte[] laneFlags;
    static short[][] meshIndices;
    static byte[] meshFlags;
    static int[] meshOffsets;
    static byte meshMode;
    static int meshCount;
    static int vertexCount;
    static byte[][][] modelData;
    static int[][][] modelVertices;
    static int[] modelSizes;
    static int modelCount;
    static boolean trackLoaded;
    static boolean musicEnabled;
    static int cameraX;
    static int cameraY;
    static int cameraZ;
    static int cameraAngle;
    static int[] projection;
    static byte[][] layerData;
    static int[][] layerOffsets;
    static int horizonY;
    static int horizonOffset;
    static int skyOffset;
    static boolean nightMode;
    static int raceTime;
    static boolean raceStarted;
    static long raceStartTime;
    static int lap;
    static int lapCount;
    static int position;
    static int checkpoint;
    static int checkpointCount;
    static int speed;
    static int topSpeed;
    static long lapStartTime;
    static int bestLapTime;
    static int nitro;
    static int nitroMax;
    static int damage;
    static int steering;
    static int gear;
    static int rpm;
    static int distance;
    static int score;
    static int combo;
    static boolean boosting;
    static int boostTimer;
    static Image hudImage;
    static boolean hudVisible;
    static Sprite[] hudSprites;
    static int[] hudValues;
    static byte[][] iconData;
    static Image[][] iconImages;
    static int[][] iconRects;
    static int iconCount;
    static int iconIndex;
    static Image minimapImage;
    static Graphics minimapGraphics;
    static int minimapX;
    static int minimapY;
    static int[] opponentX;
    static int[] opponentY;
    static boolean[] opponentActive;
    static int opponentCount;
    static int minimapWidth;
    static int minimapHeight;
    static int minimapScale;
    static Sprite[] carSprites;
    static Sprite playerSprite;
    static int carFrame;
    static int carTilt;
    static boolean carFlipped;
    static short[] trafficTypes;
    static short[][] trafficPaths;
    static byte[] trafficLanes;
    static byte[] trafficStates;
    static Sprite effectSprite;
    static int effectX;
    static int effectY;
    static int effectFrame;
    static int effectTimer;
    static int shakeX;
    static int shakeY;
    static int shakeTimer;
    static int flashTimer;
    static int flashColor;
    static int fadeLevel;
    static int fadeTarget;
    static int fadeSpeed;
    static int windowX;
    static int windowY;
    static int windowWidth;
    static int windowHeight;
    static int[] softKeyIds;
    static int[] softKeyPositions;
    static Image[] backgroundImages;
    static Image logoImage;
    static Image splashImage;
    static int splashTimer;
    static int logoX;
    static int logoY;
    static int titleX;
    static int titleY;
    static int arrowX;
    static int arrowY;
    static int arrowFrame;
    static int selectX;
    static int selectY;
    static int selectWidth;
    static int selectHeight;
    static int panelX;
    static int panelY;
    static int panelWidth;
    static Image[][] carPreviewImages;
    static int panelHeight;
    static int previewAngle;
    static int previewFrame;
    static int previewTimer;
    static int previewCar;
    static int previewColor;
    static int previewX;
    static byte previewDirection;
    static short[] carStats;
    static int statIndex;
    static int statCount;
    static int statBarWidth;
    static int statBarX;
    static int statBarY;
    static int[] upgradeLevels;
    static int[] upgradePrices;
    static byte[] ownedCars;
    static int carIndex;
    static int colorIndex;
    static boolean shopOpen;
    static int shopScroll;
    static int shopItem;
    static int shopCount;
    static byte[] raceResults;
    static short[][][] pathNodes;
    static short[][] pathSegments;
    static int pathCount;
    static int[] pathLengths;
    static int[][] pathPoints;
    static byte[] pathTypes;
    static short[][] objectPositions;
    static short[][] objectSizes;
    static int[] objectX;
    static int[] objectY;
    static int objectCount;
    static byte[] objectTypes;
    static short[] objectFrames;
    static short[] objectFlags;
    static byte[] objectStates;
    static int[] carX;
    static int[] carY;
    static int[] carZ;
    static int[] carSpeed;
    static int[] carAngle;
    static int[] carLane;
    static int[] carTargetLane;
    static int[] carDistance;
    static int[] carLap;
    static int[] carPosition;
    static int[] carState;
    static short[] carModels;
    static Entity[][] carEntities;
    static short[] propModels;
    static Entity[][] propEntities;
    static int propCount;
    static int[] projectedX;
    static int[] projectedY;
    static int[] projectedScale;
    static int drawCount;
    static int[] drawOrder;
    static short[] drawDepths;
    static short[] drawIndices;
    static int visibleStart;
    static int visibleEnd;
    static int[] screenX;
    static int[] screenY;
    static int[] screenSize;
    static int cameraSegment;
    static Entity playerEntity;
    static Entity rivalEntity;
    static boolean collision;
    static int collisionTimer;
    static Entity collidedEntity;
    static int targetIndex;
    static Entity targetEntity;
    static Entity chaseEntity;
    static Entity leadEntity;
    static Entity[] entityPool;
    static int poolSize;
    static int poolIndex;
    static int spawnTimer;
    static int spawnDistance;
    static String statusText;
    static int statusTimer;
    static long statusTime;
    static int messageX;
    static int messageY;
    static int messageColor;
    static int messageTimer;
    static boolean messageVisible;
    static int countdown;
    static int countdownTimer;
    static int countdownStep;
    static boolean countdownActive;
    static int[][] trailPoints;
    static int trailIndex;
    static int trailLength;
    static boolean trailVisible;
    static int trailColor;
    static boolean demoMode;
    static boolean cheatMode;
    static boolean firstLaunch;
    public static Panel titlePanel;
    public static Panel menuPanel;
    public static Panel infoPanel;
    public static Panel dialogPanel;
    public static Panel hudPanel;
    public static Overlay overlay;
    public static String inputText;
    public static String confirmText;
    static int[] saveData;
    static int digitCount;
    static int digitOffset;
    static boolean digitsReady;
    static final int[] prizeValues;
    static int prizeIndex;
    static int prizeCount;
    static int prizeTotal;
    static final int[] charCodes;
    static boolean[] charAvailable;
    static int gridX;
    static int gridY;
    static int gridColumns;
    static int gridRows;
    static int gridCell;
    static int gridSelection;
    static int scrollX;
    static int scrollY;
    static int[] arrowOffsets;
    static int[][] neighborLists;
    static int neighborIndex;
    public static boolean showHints;
    public static boolean showTutorial;
    static boolean tutorialDone;
    static boolean tutorialShown;
    static int[] entryValues;
    private static int unlockCount;
    public static boolean unlocked;
    static int cornerIndex;
    static final int[][] touchCorners;
    static int touchCorner;
    public static int[] touchPoints;
    public static int touchStartX;
    public static int touchStartY;
    public static int touchState;
    private static String[][] keyboardLetters;
    static int keyboardRow;
    static int keyboardColumn;
    public static String enteredName;
    static int[] textColors;
    static int textColorIndex;
    static int textShadow;
    static final int[] shadeColors;
    static int[] particleX;
    static int[] particleY;
    static byte[] particleDx;
    static byte[] particleDy;
    static byte[] particleLife;
    static int particleCount;
    static int particleIndex;
    static int particleTimer;
    static int particleRate;
    static int sparkX;
    static int sparkY;
    static int[] smokeX;
    static int[] smokeY;
    static short[] smokeSize;
    static short[] smokeLife;
    static int smokeCount;
    public static int savedSelection;
    static String[] languageCodes;
    public static long startTime;
    public static long pauseTime;
    public static int pauseCount;
    public static int selectedLanguage;
    public static boolean languageChosen;
    static final int[] experienceLevels;
    static final int[] rankThresholds;
    static final int[][] eventTargets;
    static final int[][] eventRewards;
    static final int[][] bonusRewards;
    static final int[][] extraRewards;
    static final int[][] eventExperience;
    static final int[] eventTrackIds;
    static byte[][] eventResults;
    static byte[] carOwnership;
    static byte[] entryFlags;
    static byte[][] medalData;
    static int[][] medalTimes;
    static int careerCash;
    static int careerRank;
    static int careerPoints;
    static int careerEvent;
    static int careerStage;
    static int careerTrack;
    static boolean careerActive;
    static int careerProgress;
    static int[][] careerResults;
    static boolean careerComplete;
    static int careerReward;
    public static int lastKeyCode;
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
    static final int[][] bonusTable2 = new int[][]{{318, -1, 0}, {319, 2, 1}, {320, 4, 3}, {321, 6, 5}, {322, 8, 7}, {323, 10, 9}, {324, 12, 11}, {325, 15, 14}, {326, -1, 13}};

    static {
        int[] menuPair = {15, 25};
        menuLayouts = new int[][]{{17, 10, 1, 7, 14, 9, 16, 26}, {29, 2, 1, 12, 17, 2, 3}, {32, 2, 1, -1}, {26, 2, 1, 4},
                {27, 2, 1, 6, 19}, {33, 2, 1, 6, 1, 2}, {40}, {39}, {0}, {19, 2, 1}, {20, 2, 10}, {21, 2, 10},
                {28, 2, 1, -1}, {18, 10, 1, -1, 8}, {22, 2, 1, 15}, {23, 2, 1, 12, 17, 2, 3}, {24, 2, 10},
                {30, 2, 10, 18, 3}, {31, 2, 10, -1}, {34, 2, 10, 6}, {4, 10, 10, 21}, {6, 10, 10, 0}, {7, 10, 10, 21},
                {8, 10, 10, 0}, {17, 10, 1, 7, 14, 9, 20, 16, 26}, {17, 10, 1, 7, 14, 9, 20, 22, 16, 26},
                {53, 2, 10, 13, 22}};
        int[] bonusSteps = {8000, 4000, 2000};
        int[] prizeSteps = {5000, 10000, 25000};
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
        charAvailable = null;
        scrollX = 0;
        scrollY = 0;
        arrowOffsets = new int[]{-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5,
                14, -20, 15};
        neighborLists = new int[][]{{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
        showHints = true;
        showTutorial = false;
        tutorialDone = false;
        tutorialShown = false;
        // This array has one value for each entry in Tables.entries, so it follows that table's
        // length.
        entryValues = new int[Tables.entries.length];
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
        int[] highlightColors = {16777215, 13434879, 10092543};
        shadeColors = new int[]{13619151, 9408399, 12566463};
        // The particle arrays are parallel and hold 120 entries each. The smoke arrays below hold
        // 15 each, and any index used on one array must fit every array in its group.
        particleX = new int[120];
        particleY = new int[120];
        particleDx = new byte[120];
        particleDy = new byte[120];
        particleLife = new byte[120];
        particleRate = 1;
        smokeX = new int[15];
        smokeY = new int[15];
        smokeSize = new short[15];
        smokeLife = new short[15];
        languageCodes = new String[]{"EN", "FR", "DE", "IT", "ES", "PT", "BR", "RU", "PL"};
        startTime = System.currentTimeMillis();
        System.currentTimeMillis();
        pauseTime = 0L;
        pauseCount = 0;
        selectedLanguage = -1;
        languageChosen = false;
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
        eventTrackIds = new int[]{3, 6, 4, 7, 5, 8};
        // The shape is six events by five results, matching the six rows and five columns of
        // eventExperience.
        eventResults = new byte[6][5];
        // carInfo must be built earlier in this block. carOwnership is sized from carCount, which
        // is read from carInfo.length.
        carOwnership = new byte[carCount];
        // Sized from Tables.entryCount, so it holds one flag per entry.
        entryFlags = new byte[Tables.entryCount];
        medalData = new byte[9][4];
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
        // These fields are set after changeState(1), so they start at -1 and 0 no matter what
        // changeState assigns.
        changeState(1);
        nextState = -1;
        prevState = -1;
        subState = -1;
        stateStep = 0;
        repaintAll = true;
        // Full-screen mode is requested last, after the key arrays exist, so any callback that
        // arrives early finds them ready.
        setFullScreenMode(true);
    }

    public final void hideNotify() {
        onPause();
        // While in state 6 the race is paused as well as the game loop.
        if (state == 6) {
            Race.setPaused(true);
        }
    }

    public final void showNotify() {
        onResume();
        if (state == 6) {
            Race.setPaused(false);
        }
    }

    static void onPause() {
        paused = true;
        // paused is set before any sound call, so the game stays paused even if the sound calls
        // below throw.
        interruptState = 2;
        // Held keys are cleared, so no key is reported as still down after the interruption.
        clearKeys();
        try {
            if (!Sound.isPlaying(0)) {
                return;
            }
            // On channel 0, sounds with an id of 7 or more are stopped rather than paused, so
            // onResume has nothing of theirs to resume.
            if (Sound.currentIds[0] >= 7) {
                Sound.stop(0);
                return;
            }
            Sound.pause(0);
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
        clearKeys();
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
                    Sound.resume(0);
                }
            } else if (state >= 48 && Sound.isPlaying(0)) {
                Sound.stop(0);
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
            graphics.drawString(e.getMessage(), 0, 80, 0);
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
            update();
        } catch (Exception e) {
            graphics.setColor(16711680);
            String head = e.toString().substring(0, 15);
            String tail = e.toString().substring(16, e.toString().length() - 1);
            graphics.drawString(head, 0, 40, 0);
            graphics.drawString(tail, 0, 60, 0);
            graphics.drawString(e.getMessage(), 0, 80, 0);
        }
        System.currentTimeMillis();
        Runtime.getRuntime().freeMemory();
        // Key states are aged only after update has run, so update always sees this frame's
        // presses and releases before they change.
        updateKeys();
        // Overlays are drawn after update, so they appear on top of whatever the current state
        // painted.
        drawOverlays();
        // frameFlag lasts one frame. Its value is kept in prevFrameFlag and then cleared for the
        // next frame.
        prevFrameFlag = frameFlag;
        frameFlag = false;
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
}
