/** Constant tables of the career: unlock items, bets, menu rows and stat labels. */
final class GameConstants {
    /** Unlock items: {name text, sprite, description text, level needed}. */
    static final int[][] unlockItems = {
        {352, 29, 355, 1},
        {353, 30, 356, 5},
        {354, 31, 357, 10},
    };

    /** Number of unlock items, the length of the saved item flags. */
    static final int UNLOCK_ITEM_COUNT = unlockItems.length;

    /** Sprites 29 and on that the menu loader loads: one for each unlock item. */
    static final int extraSpriteCount = 3;

    /** Money at stake in a bet duel, chosen in settings[3]. */
    static final int[] betValues = {1000, 2500, 5000, 10000};

    /** Sprite-33 frame of each bet tile. */
    static final int[] betIcons = {5, 6, 7, 22};

    /** Text id of each garage row: car, tuning, items, location. */
    static final int[] garageRowTextIds = {175, 180, 179, 176};

    /** Sprite-33 frame of each garage row. */
    static final int[] garageRowIcons = {16, 17, 18, 19};

    /** Text ids of the rows of the player stats screen. */
    static final int[] statLabelIds = {189, 190, 191, 192, 193};

    /** Names of the four car stats in the tuning shop. */
    static final String[] statLabels = {"SPEED", "POWER", "0-100", "NITRO"};

    private GameConstants() {
    }
}
