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
     * createTabStops always returns these same five fixed stops.
     */
    int[] TAB_STOPS = createTabStops();

    static int[] createTabStops() {
        return new int[] { 0, 15, 25, 35, 45 };
    }

    int[] LETTER_OFFSETS = {0, 9, 12, 15, 18};
}
