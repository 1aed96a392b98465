interface Palettes {
    /**
     * Three rows of 11 RGB colours each.
     */
    int[][] PALETTES = {
            {
                    16316664, 16316664, 15790320, 15790320, 13164776, 13164776,
                    10531000, 11053248, 11053232, 11053248, 11053232

            }, {
            0xf8c800, 0xf8c800, 0xf8c800, 0xf8c800, 0xf8c800, 0xf8c800,
            0xf8e010, 0xf8e010, 0xf8e010, 0xf8e010, 0xf8e010
    }, {
            0xc800, 0xc800, 0xc800, 0xc800, 0xc800, 0xc800,
            0xe010, 0xe010, 0xe010, 0xe010, 0xe010
    }
    };
    /**
     * Rain drops drawn at each rain level; createRainDropCounts always returns these same five.
     */
    int[] RAIN_DROP_COUNTS = createRainDropCounts();

    static int[] createRainDropCounts() {
        return new int[] { 0, 15, 25, 35, 45 };
    }

    /** Splashes drawn at each rain level. */
    int[] RAIN_SPLASH_COUNTS = {0, 9, 12, 15, 18};
}
