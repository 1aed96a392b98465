import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

public final class Game extends Canvas implements Runnable {
	static final int[] resourceIds = {163, 164, 165, 185, 168};
	static final int[] valueTable;
	static final int[][] carResourceIds;
	static final int carCount;
	static final int[][] offsetTable;
	static final int[] paramTable;
	static boolean stateFlag;
	static int stateValue;
	static boolean stateToggle;
	static int frameTime;
	static int savedOption;
	static boolean savedToggle;
	static byte[] savedLevels;
	static int gameMode;
	static int[] raceStats;
	static String statusText;
	static byte[][] carUpgrades;
	static int[][] carUnlockMasks;
	static int[][] carColors;
	static byte[] carTypes;
	static short[][] carStats;
	static int[] carIds;
	static boolean savedFlag;
	static boolean savedSwitch;
	static int savedMode;
	static int recordCount;
	static byte[][] rankingCars;
	static int[][] rankingScores;
	static int recordTime;
	static int recordDistance;
	static int heatLevel;
	static int cash;
	static int boostMeter;
	static int boostGainRate;
	static int messageTimer;
	static int messageId;
	static int progress;
	static int hudFlags;
	static int jumpTimer;
	static boolean jumpActive;
	static int jumpBonusIndex;
	// bonus text popups shown above the HUD
	static int popupIndex;
	static int[] popupIds;
	static int[] popupTimers;
	static boolean[] popupChained;
	static int chainTotal;
	static int chainTimer;
	static int chainCount;
	static Sprite[] sprites;
	static int hitCount;
	static int shakeTimer;
	static boolean shaking;
	static short[] charMap;
	static short[][] fontMetrics;
	static int finishZ;
	static int jumpTime;
	static int trackEnd;
	static boolean pendingBonus;
	static Vehicle player;
	static boolean bonusActive;
	static Vehicle leadCar;
	static Vehicle chaseCar;
	static Vehicle escortCar;
	static boolean raceFinished;
	static int finishTimer;
	static int trackOffset;
	static int targetLap;
	static boolean specialHit;
	static final int[] bonusValues;
	static int lastHeat;
	static int copSpawnTimer;
	static int rivalSpawnTimer;
	static final int[] fontChars;
	public static String playerName;
	static byte[][] trackRecords;
	static byte[] trackFlags;
	static byte[] unlockFlags;
	static byte[][] cupResults;
	static int recordCash;

	// reads the saved progress; creates default data when no valid record exists
	private static boolean loadGame() throws Exception {
		Object unusedRecord = null;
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
				savedOption = data[1];
				savedFlag = data[2] != 0;
				savedSwitch = data[3] != 0;
				savedMode = data[4];
				savedToggle = data[5] != 0;
				for (int i = 0; i < rankingCars.length; i++)
					System.arraycopy(data, 6 + i * 5, rankingCars[i], 0, 5);

				for (int row = 0; row < rankingScores.length; row++) {
					for (int col = 0; col < rankingScores[row].length; col++)
						rankingScores[row][col] = (data[36 + (row * rankingScores[row].length + col) * 4] & 0xff) << 24 | (data[36 + (row * rankingScores[row].length + col) * 4 + 1] & 0xff) << 16 | (data[36 + (row * rankingScores[row].length + col) * 4 + 2] & 0xff) << 8 | data[36 + (row * rankingScores[row].length + col) * 4 + 3] & 0xff;

				}

				for (int car = 0; car < carCount; car++)
					System.arraycopy(data, 156 + car * 9, carUpgrades[car], 0, 9);

				System.arraycopy(data, LayoutConstants.BUTTON_X, unlockFlags, 0, LayoutConstants.BUTTON_COUNT);
				for (int cup = 0; cup < 9; cup++)
					System.arraycopy(data, LayoutConstants.PANEL_X + cup * 4, cupResults[cup], 0, 4);

				for (int track = 0; track < trackRecords.length; track++)
					System.arraycopy(data, LayoutConstants.BUTTON_Y + track * trackRecords[track].length, trackRecords[track], 0, trackRecords[track].length);

				System.arraycopy(data, LayoutConstants.PANEL_Y, trackFlags, 0, LayoutConstants.ROW_COUNT);
				recordCash = (data[LayoutConstants.FOOTER_Y] & 0xff) << 24 | (data[LayoutConstants.FOOTER_Y + 1] & 0xff) << 16 | (data[LayoutConstants.FOOTER_Y + 2] & 0xff) << 8 | data[LayoutConstants.FOOTER_Y + 3] & 0xff;
				recordTime = (data[LayoutConstants.LABEL_X] & 0xff) << 24 | (data[LayoutConstants.LABEL_X + 1] & 0xff) << 16 | (data[LayoutConstants.LABEL_X + 2] & 0xff) << 8 | data[LayoutConstants.LABEL_X + 3] & 0xff;
				recordDistance = (data[LayoutConstants.ICON_Y] & 0xff) << 24 | (data[LayoutConstants.ICON_Y + 1] & 0xff) << 16 | (data[LayoutConstants.ICON_Y + 2] & 0xff) << 8 | data[LayoutConstants.ICON_Y + 3] & 0xff;
				recordCount = (data[LayoutConstants.ICON_X] & 0xff) << 24 | (data[LayoutConstants.ICON_X + 1] & 0xff) << 16 | (data[LayoutConstants.ICON_X + 2] & 0xff) << 8 | data[LayoutConstants.ICON_X + 3] & 0xff;
				byte nameLength;
				// One length byte precedes the name; a negative value makes the array allocation
				// throw.
				byte[] nameBytes = new byte[nameLength = data[LayoutConstants.LABEL_Y]];
				System.arraycopy(data, LayoutConstants.LABEL_Y + 1, nameBytes, 0, nameLength);
				playerName = new String(nameBytes);
				System.arraycopy(data, LayoutConstants.SCORE_X, savedLevels, 0, 6);
			}
			recordstore.closeRecordStore();
			return true;
		}
		resetRecords();
		saveGameData();
		recordstore.closeRecordStore();
		return false;
	}

	private static void resetRecords() throws Exception {
		// The bounds come from rankingCars, so rankingScores must be at least as large in both
		// dimensions.
		for (int i = 0; i < rankingCars.length; i++) {
			for (int j = 0; j < rankingCars[i].length; j++) {
				rankingCars[i][j] = -1;
				rankingScores[i][j] = -1;
			}

		}

		resetSettings();
	}

	// mark the race as finished once and switch to screen 49
	static void finishRace() {
		// The guard makes repeated calls harmless; the timer 14336 is 3.5 in the same 12-bit
		// scale.
		if (!raceFinished) {
			finishZ = player.z;
			raceFinished = true;
			boostMeter = 0;
			finishTimer = 14336;
			Vehicle.freezeTraffic();
			player.hitState = 1;
			setScreen(49);
		}
	}

	// awards (or, in mode 4 with spendable set, takes away) a bonus and updates the stats
	private static void applyEffect(boolean spendable, int index, int progressDelta, int meterDelta, int slotIndex, int bonusSlot, boolean chain) {
		int bonus = bonusValues[index];
		heatLevel += progressDelta;
		// Multiplication binds before the shift, so with rate 4096 a delta of 512 adds 512; 4096
		// is the cap and 1.0 in this 12-bit scale.
		boostMeter += meterDelta * boostGainRate >> 12;
		if (boostMeter > 4096)
			boostMeter = 4096;
		hudFlags |= 0x80000;
		if (gameMode != 4 && gameMode != 5 && gameMode != 3 && gameMode != 2)
			hudFlags |= 4;
		if (gameMode == 4 && spendable) {
			// Spending is capped at the current cash, so cash never goes below zero here.
			if (bonus > cash)
				bonus = cash;
			cash -= bonus;
			hudFlags |= 0x40;
			raceStats[slotIndex] -= bonus;
			if (bonusSlot < 0)
				return;
		} else {
			boolean flag = chaseCar.active;
			if (chain) {
				// Chain bonuses are added to the running chain total instead of flagging the HUD.
				chainTotal += bonus;
				chainCount++;
				chainTimer = 8192;
			} else {
				// While the chase car is active, a non-chain bonus is paid twice, with the extra
				// share counted in raceStats[13].
				if (flag) {
					cash += bonus;
					raceStats[13] += bonus;
				}
				hudFlags |= 0x40;
			}
			cash += bonus;
			raceStats[slotIndex] += bonus;
			if (bonusSlot < 0)
				return;
		}
		raceStats[bonusSlot]++;
	}

	// queue bonus popup
	static void queueBonus(int bonusIndex, boolean chain) {
		popupIds[popupIndex] = bonusIndex;
		popupTimers[popupIndex] = 4096;
		popupChained[popupIndex] = chain;
		popupIndex++;
		// The index wraps at 1, so only slot 0 is used and each new popup replaces the previous
		// one.
		if (popupIndex == 1)
			popupIndex = 0;
	}

	// draw floating +bonus text rising above HUD
	static void drawBonusPopups(int x, int y) {
		for (int i = 0; i < 1; i++) {
			if (popupTimers[i] <= 0)
				continue;
			// The text rises from 0 to 30 pixels as the timer falls from 4096; at 2048 it sits 15
			// pixels up.
			int dy = (4096 - popupTimers[i]) * 30 / 4096;
			sprites[2].setPalette(0);
			drawText(new StringBuffer().append("+").append(bonusValues[popupIds[i]]).toString(), 2, x, y - dy, 17);
			popupTimers[i] -= frameTime;
		}
	}

	// gameplay event: applies the bonus for the given event kind and shows its message
	static void triggerEvent(int i) {
		switch (i) {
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
					jumpBonusIndex = 4 + (Math.min(Math.max(k, 0), 4096) * 6 >> 12);
					applyEffect(true, jumpBonusIndex, 2 + (Math.min(Math.max(k, 0), 4096) * 8 >> 12), 512 + (Math.min(Math.max(k, 0), 4096) * 512 >> 12), 13, -1, false);
					jumpActive = true;
					jumpTime = 0;
					// 16384 is 4.0 in the 12-bit scale used by the other timers.
					jumpTimer = 16384;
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
				applyEffect(i != 14, 5, 5, 256, 3, 4, true);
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
				progress = trackEnd - player.x + trackOffset;
				progress <<= 10;
				progress /= 100;
				break;
			case 20:
				// Sets the flag, then pays the same bonus as event 16.
				specialHit = true;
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
		if (heatLevel > 250)
			heatLevel = 250;
		if (boostMeter > 4096)
			boostMeter = 4096;
		// A running message is replaced only by one with an equal or higher event number; modes 2
		// and 3 never show one.
		if ((messageTimer <= 0 || i + 76 >= messageId) && gameMode != 3 && gameMode != 2) {
			if (messageTimer > 0)
				hudFlags |= 0x80;
			hudFlags |= 1;
			messageId = i + 76;
			messageTimer = 16384;
		}
	}

	static void enableShake() {
		shakeTimer = 12288;
		shaking = true;
	}

	// counts hits on cops and enemies
	private static void countCop(Vehicle vehicle) {
		if (vehicle.type == 3 || vehicle.type == 1)
			hitCount++;
		// The HUD flag is set for any vehicle, but only types 3 and 1 add to the count.
		hudFlags |= 0x10;
	}

	// impact handler: maps the hit vehicle's type and the collision kind to an event
	static void onCollision(Vehicle vehicle, int typeOfCollision) {
		int event;
		// In mode 4 every vehicle type is handled for kind 0; otherwise only cops and enemies are,
		// after mode 1 has already counted the hit.
		if (typeOfCollision == 0) {
			if (gameMode == 4) {
				event = vehicle.type == 3 ? 17 : vehicle.direction == 0 ? 20 : 19;
			} else {
				if (gameMode == 1)
					countCop(vehicle);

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

	// spawns cops and rivals over time, depending on the game mode and heat level
	private static void updateTimers(int delta) throws Exception {
		if (gameMode == 5) {
			byte level = savedLevels[3];
			if (!leadCar.active) {
				copSpawnTimer += delta;
				if (copSpawnTimer >= 20480) {
					Vehicle.spawnCop();
					copSpawnTimer = 0;
				}
			}
			if (!chaseCar.active) {
				// The rival timer runs faster with the saved level: level 0 spawns after 40960,
				// level 3 four times sooner.
				rivalSpawnTimer += delta * (level + 1);
				if (rivalSpawnTimer >= 40960) {
					Vehicle.spawnRival();
					rivalSpawnTimer = 0;
				}
			}
			if (player.lap >= 2 && !escortCar.active)
				bonusActive = pendingBonus;
			return;
		}
		if (gameMode == 0 || gameMode == 1) {
			// Lowering lastHeat after heat drops lets the 95 and 172 thresholds fire again on the
			// next rise.
			if (lastHeat > heatLevel)
				lastHeat = heatLevel;
			int unused = 0;
			if (heatLevel >= 95 && lastHeat < 95)
				Vehicle.spawnCop();
			if (heatLevel >= 172 && lastHeat < 172)
				Vehicle.spawnBlockade();
			if (heatLevel >= 210) {
				if (rivalSpawnTimer >= 20480) {
					// Near the end of the final lap the timer is left full, so a rival spawns as
					// soon as the check passes again.
					if (player.lap < targetLap || player.x <= trackEnd - 20) {
						Vehicle.spawnRival();
						rivalSpawnTimer = 0;
					}
				} else {
					rivalSpawnTimer += delta;
				}
			}
			if (heatLevel >= 250 && gameMode != 2 && gameMode != 3) {
				// While the lead car is active, the cop timer is held at zero.
				if (leadCar.active)
					copSpawnTimer = 0;
				else if (copSpawnTimer >= 40960) {
					Vehicle.spawnCop();
					copSpawnTimer = 0;
				} else {
					copSpawnTimer += delta;
				}
			}
			lastHeat = heatLevel;
		}
	}

	// reads a vehicle's handling data from pack "/7"; returns its first byte or -1
	private static int loadVehicleData(int entry, Vehicle vehicle) {
		int result = -1;
		try {
			Pack.open("/7");
			Pack.openEntry(entry);
			vehicle.place(0, 0, 0, 0);
			result = Pack.readByte();
			vehicle.boosted = Pack.readByte() != 0;
			vehicle.topSpeed = Pack.readShort() << 12;
			vehicle.acceleration = Pack.toFixed(Pack.readShort(), 8);
			for (int gear = 0; gear < 4; gear++) {
				int value = Pack.readShort();
				// Values are scaled by 10/36 into 12-bit fixed point; 36 becomes 40960.
				vehicle.gearSpeeds[gear] = (value << 12) * 10 / 36;
			}
			int stepCount = Pack.readByte();
			vehicle.speedSteps = new int[stepCount + 1];
			vehicle.speedSteps[0] = 0;
			for (int step = 0; step < stepCount; step++) {
				int value = Pack.readShort();
				vehicle.speedSteps[step + 1] = (value << 12) * 10 / 36;
			}
			vehicle.stats = new short[12];
			int first = Pack.readByte();
			// A byte of 50 becomes 2048, that is 0.5 in 12-bit fixed point.
			vehicle.stats[0] = (short) ((first * 10 << 12) / 1000);
			int second = Pack.readByte();
			vehicle.stats[1] = (short) ((second * 10 << 12) / 1000);
			vehicle.stats[2] = (short) (Pack.readByte() * 400);
			vehicle.handling = vehicle.stats[2];
			vehicle.stats[4] = (short) Pack.readByte();
			vehicle.stats[5] = (short) Pack.readByte();
			vehicle.stats[6] = (short) Pack.readByte();
			vehicle.stats[7] = (short) Pack.readByte();
			vehicle.stats[8] = (short) Pack.readByte();
			int ninth = Pack.readByte();
			vehicle.stats[9] = (short) (ninth * 10);
			vehicle.stats[10] = (short) Pack.readByte();
			vehicle.stats[11] = (short) Pack.readByte();
			if (vehicle.type == 0) {
				// only the player keeps its six palettes of RGB triples
				Vehicle.playerPalettes = new byte[6][];
				for (int palette = 0; palette < 6; palette++) {
					int colorCount = Pack.readByte();
					Vehicle.playerPalettes[palette] = new byte[colorCount * 3];
					if (colorCount > 0)
						Pack.readBytes(Vehicle.playerPalettes[palette], 0, colorCount * 3);
				}
			} else {
				// Other vehicles skip the palette bytes so the following variant byte is still
				// read from the right place.
				for (int palette = 0; palette < 6; palette++) {
					int colorCount = Pack.readByte();
					Pack.skip(colorCount * 3);
				}
			}
			vehicle.variant = (byte) Pack.readByte();
		} catch (Exception ignored) {
		}
		return result;
	}

	// reads the menu data of one car: id, colors, type, stats and unlock masks
	private static void loadCarInfo(int car) throws Exception {
		Pack.openEntry(carResourceIds[car][0]);
		carIds[car] = Pack.readByte();
		Pack.skip(13);
		// The skips mirror the layout read by loadVehicleData: id plus 13 bytes cover the 14
		// header bytes up to the step count, then two bytes per step plus the 11 stat bytes.
		Pack.skip(2 * Pack.readByte() + 11);
		for (int palette = 0; palette < 6; palette++) {
			int colorCount = Pack.readByte();
			Pack.skip(colorCount * 3);
		}
		int colorCount = Pack.readByte();
		carColors[car] = new int[colorCount];
		for (int color = 0; color < colorCount; color++)
			carColors[car][color] = 0xff000000 | Pack.readByte() << 16 | (Pack.readByte() & 0xff) << 8 | Pack.readByte() & 0xff;
		carTypes[car] = (byte) Pack.readByte();
		carStats[car][0] = (short) Pack.readShort();
		carStats[car][1] = (short) Pack.readShort();
		carStats[car][2] = (short) Pack.readByte();
		carStats[car][3] = (short) Pack.readByte();
		int maskCount = Pack.readByte();
		for (int mask = 0; mask < maskCount; mask++) {
			int slot = Pack.readByte();
			carUnlockMasks[car][slot] = Pack.readShort();
		}
		for (int slot = 0; slot < 9; slot++)
			carUnlockMasks[car][slot] |= 1;
		// Slot 0 gets one bit per color, so 3 colors give 0b111 = 7; the other eight slots always
		// keep bit 0.
		carUnlockMasks[car][0] = (1 << colorCount) - 1;
	}

	// builds the character map and reads the metrics of the three fonts
	private static void loadFontTables() {
		charMap = new short[560];
		fontMetrics = new short[3][4];
		try {
			int length = fontChars.length;
			for (int i = 0; i < charMap.length; i++)
				charMap[i] = 0;
			for (int i = 0; i < length; i++)
				charMap[fontChars[i]] = (short) (byte) i;
			for (int font = 0; font < 3; font++) {
				// Pack entries 1 to 3 hold four metric shorts per font.
				Pack.openEntry(1 + font);
				for (int value = 0; value < 4; value++)
					fontMetrics[font][value] = (short) Pack.readShort();
			}
			return;
		} catch (Exception ignored) {
			return;
		}
	}

	private static void loadSprite(int entry, int slot) throws Exception {
		sprites[slot] = new Sprite();
		sprites[slot].load(Pack.loadEntry(entry), 0, 0, -1);
		// The slot also picks the font metrics, so only slots 0 to 2 fit.
		sprites[slot].metrics = fontMetrics[slot];
	}

	// frees the frames of sprite 1 and, except frames 0, 1 and 4, of sprite 0
	private static void releaseSprites() {
		Sprite sprite;
		if ((sprite = sprites[1]) != null) {
			if (sprite.frames != null) {
				for (int i = 0; i < sprite.frameCount; i++) {
					if (sprite.frames[i] != null) {
						for (int j = 0; j < sprite.frames[i].length; j++)
							sprite.frames[i][j] = null;
						sprite.frames[i] = null;
					}
				}
			}
			sprite.releaseCache();
		}
		Sprite mainSprite;
		if ((mainSprite = sprites[0]) != null) {
			if (mainSprite.frames != null) {
				for (int i = 0; i < mainSprite.frameCount; i++) {
					// Frames 0, 1 and 4 stay loaded; other frames have their contents cleared but
					// keep their arrays.
					if (i != 1 && i != 0 && i != 4 && mainSprite.frames[i] != null) {
						for (int j = 0; j < mainSprite.frames[i].length; j++)
							mainSprite.frames[i][j] = null;
					}
				}
			}
			mainSprite.releaseCache();
		}
	}
}
