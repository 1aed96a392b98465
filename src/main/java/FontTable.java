/** The game's languages: pack suffixes and the text ids that name them. */
final class FontTable {
    /**
     * Suffix of each language's text pack "/3" + suffix, in the order of Game.languageCodes.
     * Callers compare entries with == against literals, so these stay interned literals.
     */
    static final String[] languageSuffixes = {"_EN", "_FR", "_DE", "_IT", "_ES", "_PT", "_BR", "_RU", "_PL"};

    /** Text id of each language's own name, shown on the language screen. */
    static final int[] nameIds = {340, 341, 342, 343, 344, 345, 346, 347, 348};

    /** Text id of each language's name as the value of the options row. */
    static final int[] labelIds = {340, 341, 342, 343, 344, 345, 346, 347, 348};

    private FontTable() {
    }
}
