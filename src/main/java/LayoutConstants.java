interface LayoutConstants {
    // Offsets of the parts of the save record, in the order they are stored
    int SLOTS_LENGTH = Game.carInfo.length * 9;
    int MEDALS_OFFSET = SLOTS_LENGTH + 156;
    int OWNED_CARS_OFFSET = MEDALS_OFFSET + 36;
    int OWNED_CARS_LENGTH = Game.carInfo.length;
    int ITEM_FLAGS_OFFSET = OWNED_CARS_OFFSET + OWNED_CARS_LENGTH;
    int ITEM_FLAGS_LENGTH = GameConstants.UNLOCK_ITEM_COUNT;
    int EVENT_RESULTS_OFFSET = ITEM_FLAGS_OFFSET + ITEM_FLAGS_LENGTH;
    int PROGRESS_OFFSET = EVENT_RESULTS_OFFSET + 30;
    int RECORD_COUNT_OFFSET = PROGRESS_OFFSET + 4;
    int AMMO_OFFSET = RECORD_COUNT_OFFSET + 4;
    int BEST_TIME_OFFSET = AMMO_OFFSET + 4;
    int NAME_OFFSET = BEST_TIME_OFFSET + 4;
    int SETTINGS_OFFSET = NAME_OFFSET + 9;
    int RECORD_LENGTH = SETTINGS_OFFSET + 6;
}
