interface LayoutConstants {
    // screen layout Coordinates
    int GRID_WIDTH = Game.carInfo.length * 9;
    int PANEL_X = GRID_WIDTH + 156;
    int PANEL_Y = PANEL_X + 36;
    int ROW_COUNT = Game.carInfo.length;
    int BUTTON_X = PANEL_Y + ROW_COUNT;
    int TITLE_Y = GameConstants.TITLE_BASE;
    int BUTTON_Y = BUTTON_X + TITLE_Y;
    int FOOTER_Y = BUTTON_Y + 30;
    int ICON_X = FOOTER_Y + 4;
    int ICON_Y = ICON_X + 4;
    int LABEL_X = ICON_Y + 4;
    int LABEL_Y = LABEL_X + 4;
    int SCORE_X = LABEL_Y + 9;
    int SCORE_Y = SCORE_X + 6;
    int RECORD_LENGTH = SCORE_Y;
    int BUTTON_COUNT = TITLE_Y;
}
