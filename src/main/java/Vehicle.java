import javax.microedition.lcdui.Image;

/** A car on the road: the player, rivals, traffic and cops. */
final class Vehicle {
    // Sprites shared by all cars, set by the race loader.
    static Sprite bodySprite;
    static Sprite detailSprite;
    static Sprite panelTopSprite;
    static Sprite effectSprite;
    static Sprite overlaySprite;
    static Sprite shadowSprite;
    static Sprite hazardSprite;
    static Sprite splashSprite;

    static byte[][] playerPalettes;
    static int[][] cachedTable;
    static int[][] sharedTable;
    static byte[][] byteTables;
    static Image[] frameCache;
    static Image[] imageCache;
    static int[][] laneSpeeds;
    static int[][] timers;
    static int[][] pointBuffer;

    static int gear;
    static int recoveryTime;
    static int targetIndex;
    static int hitCount;
    static int lastHitIndex;
    static int bumpTimer;
    static int bumpOffset;
    static int scaleX;
    static int scaleY;
    static int phase;

    boolean active;
    boolean boosted;
    boolean frozen;
    boolean collided;
    boolean skidding;
    boolean noDetailSprite;
    int type;
    int kind;
    int direction;
    byte variant;
    int state;
    int lastState;
    int hitState;
    int place;
    int segment;
    int segmentPos;
    int x;
    int z;
    int lateral;
    int lap;
    int track;
    int height;
    int screenX;
    int screenY;
    int speed;
    int lastSpeed;
    int velocity;
    int maxSpeed;
    int topSpeed;
    int acceleration;
    int handling;
    int baseValue;
    int throttle;
    int steer;
    int[] gearSpeeds = new int[4];
    int[] gearLimits;
    short[] stats;
    int effectLevel;
    int viewMode;
    int crashTimer;
    int progress;
    int paletteCount;

    Vehicle(int type) {
        this.type = type;
    }

    void setPosition(int lap, int segment, int lateral, int segmentPos) {
        throw new UnsupportedOperationException();
    }

    void attachTo(Vehicle other, int offset) {
        throw new UnsupportedOperationException();
    }

    void copyFrom(Vehicle other) {
        throw new UnsupportedOperationException();
    }

    void release() {
        throw new UnsupportedOperationException();
    }

    void reset() {
        throw new UnsupportedOperationException();
    }

    void advance(int delta) {
        throw new UnsupportedOperationException();
    }

    void revEngine(int delta) {
        throw new UnsupportedOperationException();
    }

    boolean isVisibleAt(int segment) {
        throw new UnsupportedOperationException();
    }

    void update(int delta) {
        throw new UnsupportedOperationException();
    }

    void updatePlayer(int delta) {
        throw new UnsupportedOperationException();
    }

    void updateTraffic(int delta) {
        throw new UnsupportedOperationException();
    }

    void updateRival(int delta) {
        throw new UnsupportedOperationException();
    }

    void updatePursuer(int delta) {
        throw new UnsupportedOperationException();
    }

    void updateFollower(int delta) {
        throw new UnsupportedOperationException();
    }

    void updateOverlay(int delta) {
        throw new UnsupportedOperationException();
    }

    void move(int delta) {
        throw new UnsupportedOperationException();
    }

    void prepareCollision() {
        throw new UnsupportedOperationException();
    }

    void collide() {
        throw new UnsupportedOperationException();
    }

    int gapTo(Vehicle other) {
        throw new UnsupportedOperationException();
    }

    int pending() {
        throw new UnsupportedOperationException();
    }

    void drawBack() {
        throw new UnsupportedOperationException();
    }

    void drawFront() {
        throw new UnsupportedOperationException();
    }

    void drawOverlay() {
        throw new UnsupportedOperationException();
    }

    static void updateAll(int delta) {
        throw new UnsupportedOperationException();
    }

    static void resetState() {
        throw new UnsupportedOperationException();
    }

    static void resetEffects() {
        throw new UnsupportedOperationException();
    }

    static void resetCamera() {
        throw new UnsupportedOperationException();
    }

    static void resetTraffic() {
        throw new UnsupportedOperationException();
    }

    static void spawnTraffic() {
        throw new UnsupportedOperationException();
    }

    static void spawnCop() {
        throw new UnsupportedOperationException();
    }

    static void spawnRival() {
        throw new UnsupportedOperationException();
    }

    static void spawnBlockade() {
        throw new UnsupportedOperationException();
    }

    static void freezeTraffic() {
        throw new UnsupportedOperationException();
    }

    static void playSoundEffect(int id, int channel, boolean loop, int volume) {
        throw new UnsupportedOperationException();
    }

    static void drawProgressive(Sprite sprite, int frame, int x, int y, int transform, int total) {
        throw new UnsupportedOperationException();
    }
}
