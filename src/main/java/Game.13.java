import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements Runnable
{
	static final int[] keyCodes = {
		163
		, 164, 165, 185, 168
	};
	static final int[] longIds = {
		163
		, 164, 165, 169, 185
		, 168
	};
	static final int[] mainMenuIds = {
		15
		, 25, 349, 166, 167
		, 30
	};
	static final int[] optionMenuIds;
	static final int[] fadeSteps;
	static final int[] levelIds;
	static final int[] indexList;
	static final int[][] itemInfo;
	static final int levelCount;
	static final int[][] stageData;
	static final int slotCount;
	static final int[][] bonusTable2;
	static final int[] costs;
	static boolean paused2;
	static int frameCount;
	static boolean soundOn;
	public static Image logoImage;
	static Graphics graphics;
	static long lastFrameTime;
	static byte[] keyStates;
	static byte[] keyStates2;
	static byte[] keyActions;
	static boolean hasNegBytes;
	static long currentTime;
	static boolean busy;
	static int frameCounter;
	static int frameDelta;
	static long elapsedTicks;
	static int screenState;
	static int lastState;
	static int gameState;
	static int resumeState;
	static byte hintState;
	static boolean needsRedraw;
	static boolean refreshPending;
	static boolean busy2;
	static boolean needsRedraw2;
	static boolean confirming;
	static int frameDelta2;
	static Graphics backBuffer;
	static Image backImage;
	static Graphics overlayGraphics;
	static int languageIndex;
	static int screenMode;
	static Image backgroundImage;
	static Sprite activeSprite;
	static Sprite activeWidget;
	static Sprite[] sprites;
	static byte[] bannerData;
	static boolean initialized;
	static int debugX;
	static int debugY;
	static int[] menuState;
	static boolean dirty;
	static boolean allowAdvance;
	static boolean[] itemChanged;
	static int[] selectionHistory;
	static int scrollOffset;
	static int savedSelection;
	static byte[] settings;
	static int gameMode;
	static int[] goals;
	static boolean raceWon;
	static boolean raceOver;
	static int[] stats;
	static String infoText;
	static String statusText;
	static int statusPos;
	static int infoStart;
	static int infoScroll;
	static int statusTimer;
	static boolean bonusMode;
	static int bonusIndex;
	static int[] counters;
	static byte[] cachedTiles;
	static byte[][] compressedTexts;
	static byte[] activeFlags;
	static int[] itemWidths;
	static byte itemCount;
	static int[][][] raceTable;
	static boolean metricUnits;
	static boolean soundEnabled;
	static int rewardPoints;
	static byte[][] bestRanks;
	static int[][] bestScores;
	static int totalMoney;
	static int counter;
	static int progressPercent;
	static int cash;
	static int bonusValue;
	static int alertTimer;
	static long elapsedTime;
	static int achievements;
	static int bonusMeter;
	static int bonusPulse;
	static int bonusTrail;
	static int cameraZoom;
	static int launchRevs;
	static int popupTimer;
	static boolean cameraLocked;
	static int imageIndex;
	static Image buttonImage;
	static boolean snapshotReady;
	static Sprite[] spriteSheets;
	static int bonusAccum;
	static int bonusTimer;
	static int bonusCount;
	static int countdown;
	static Sprite[] fonts;
	static Sprite hudSprite;
	static int collected;
	static int brakeTimer;
	static boolean brakeFlag;
	static byte[] trackTextData;
	static byte[] messageData;
	static Sprite currentWidget;
	static int stepIndex;
	static int loopIndex;
	static int cameraY;
	static int cameraHeight;
	static int gravityTicks;
	static int cameraX2;
	static int boostTicks;
	static int bobOffset;
	static int colorBackground;
	static int trackId;
	static short[] trackFlags;
	static int[] cameraTableX;
	static int[] cameraTableY;
	static int[] cameraTableZ;
	static Vehicle player;
	static Vehicle aiCar;
	static int endX;
	static Vehicle rival;
	static Vehicle ghostCar;
	static Vehicle escortCar;
	static int bonusIndex2;
	static int elapsedMs;
	static long crashTime;
	static int introTimer;
	static int distanceB;
	static int distanceC;
	static int startTimer;
	static boolean cleared;
	static int gameOverTimer;
	static int startOffset;
	static int escapeTarget;
	static boolean bonusEnabled;
	static boolean cheatMode;
	static int animFrame;
	static boolean menuMode;
	public static String deviceInfo;
	public static String moreGamesUrl;
	static boolean exitFlag;
	static final int[] bonusValues;
	public static boolean leftSelected;
	public static boolean rightSelected;
	static boolean leftPressed;
	static boolean rightPressed;
	public static int[] activeItemIds;
	public static int lastLevelIndex;
	static String[] languageNames;
	public static long lastSecond;
	public static long currentTimeMs;
	public static int fpsCounter;
	public static int pendingSound;
	public static boolean soundDone;
	static final int[] linkedIds;
	static byte[] visitedFlags;
	static int[][] bonusTable;
	
	/**
	 * Runs one frame of the screen state machine, updating and drawing the current screenState,
	 * then paces the frame.
	 */
	private static void updateGameState() throws Exception
	{
		long frameStart = System.currentTimeMillis();
		int left = 0;
		int top = 0;
		int itemY = 0;
		int right = 0;
		int bottom = 0;
		// While soundOn is set, this draws the portrait warning, anchored HCENTER|BASELINE (65),
		// and pauses the app. It returns before the frame pacing and frame counters below run.
		if (soundOn)
		{
			graphics.setClip(0, 0, 320, 320);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 320, 320);
			graphics.setColor(16777215);
			graphics.drawString("This game cannot run", ((Displayable) GloftASP4.gameScreen)
			                    .getWidth() / 2, ((Displayable) GloftASP4.gameScreen)
			                    .getHeight() / 2, 65);
			graphics.drawString("in portrait mode", ((Displayable) GloftASP4.gameScreen).getWidth() / 2,
			                    ((Displayable) GloftASP4.gameScreen).getHeight() / 2 + 17, 65);
			GloftASP4.instance.pauseApp();
			needsRedraw = true;
			return;
		}
		// Converts the millisecond frame time into 12-bit fixed point, where 4096 is one second.
		// For example, 33 ms gives 33*4096/1000 = 135. While busy2 is set, a fixed step of 273
		// (about 1/15 s) is used instead, so a stalled frame cannot produce a huge jump.
		frameDelta2 = busy2 ? 273 : frameDelta * 4096 / 1000;
		// In-race states (48 and up, except 53) open the pause screen when busy2 is set or key 18
		// is triggered, and remember resumeState to return to. State 49 records resumeState but
		// keeps its screen.
		if ((screenState >= 48) && screenState != 53)
		{
			if (busy2 || (keyStates[18] < 0))
			{
				DataReader.stopSound(0);
				resumeState = screenState;
				menuState[1] = (menuState[0] = 0);
				if (screenState != 49)
					setScreen(44);
				clearCodes();
			}
		}
		
		System.out.println("s_game_state______________" + screenState);
		// only states 4 and 7 leave this block through the device launch code at its end
		update:
		{
		switch (screenState)
		{
		// A four-frame exit: clear the screen, save, wait for sound channel 0 to stop, then leave
		// unless exitFlag is set.
		case 0: 
			if (hintState == 0)
			{
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				if (DataReader.soundStates[0] < 7)
					DataReader.stopAllSounds();
				hintState = (byte)(hintState + 1);
			}
			else if (hintState == 1)
			{
				saveGameData();
				hintState = (byte)(hintState + 1);
			}
			else if (hintState == 2)
			{
				if (!DataReader.isPlaying(0))
					hintState = (byte)(hintState + 1);
			}
			else if (!exitFlag)
			{
				setScreen(-1);
			}
			break update;
		case 1: 
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			// Loading happens on the second frame, so the black screen is shown once before the
			// work starts.
			if (hintState == 1)
			{
				initGameData();
				DataReader.openPack("/4");
				backgroundImage = DataReader.loadImage(1);
				DataReader.closePack();
				screenMode = 0;
				setScreen(2);
			}
			hintState = (byte)(hintState + 1);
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
				activeItemIds = Device.isEnabled() ? longIds : keyCodes;
				loadGame();
				break;
			case 2: 
				DataReader.openPack("/1");
				break;
			case 3: 
				DataReader.loadEntries(0, -1, -1);
				break;
			case 4: 
				loadFrameTables();
				DataReader.closePack();
				break;
			case 5: 
				// An out-of-range saved language is discarded and detected again from the locale.
				// Pack selection falls back to suffix 0 while the index is still negative.
				if (languageIndex >= languageNames.length)
				{
					languageIndex = -1;
				}
				if (languageIndex < 0)
				{
					languageIndex = findLocaleIndex(languageNames);
				}
				DataReader.openPack("/3" + FontTable.suffixes[(languageIndex < 0 ? 0 : languageIndex)]);
				break;
			case 6: 
				try
				{
					DataReader.loadStringPack(2);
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
				loadSpriteSheet(0, 0);
				fonts[0].buildImages(0, 0, -1, -1);
				fonts[0].clearCache();
				break;
			case 10: 
				loadSpriteSheet(2, 1);
				fonts[1].buildImages(0, 0, -1, -1);
				fonts[1].buildImages(1, 0, -1, -1);
				fonts[1].clearCache();
				loadSpriteSheet(0, 0);
				fonts[0].buildImages(4, 0, -1, -1);
				fonts[0].buildImages(0, 0, -1, -1);
				fonts[0].clearCache();
				break;
			case 11: 
				drawCredits();
				break;
			default:
				break;
			}
			
			screenMode += frameDelta2;
			// After step 13 loading is done, but the splash stays until screenMode has accumulated
			// 16384 ticks, four seconds at 4096 per second.
			if (stepIndex > 13)
			{
				if (screenMode <= 16384)
					break update;
				if (languageIndex == -1)
				{
					languageIndex = 0;
					cacheSprite(46, false);
					cacheSprite(47, true);
					int localeIndex = findLocaleIndex(languageNames);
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
					bannerData = DataReader.getText(2);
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
			// Only with "ON" in deviceInfo and a URL set does this open the URL and go back.
			// Without "ON" it falls through to the device launch code below.
			if (deviceInfo.indexOf("ON") != -1)
			{
				if (moreGamesUrl != null)
				{
					DataReader.stopAllSounds();
					((MIDlet) GloftASP4.instance).platformRequest(moreGamesUrl);
					goBack();
				}
				break update;
			}
			break;
		case 6: 
		case 8: 
		{
			byte var6 = 0;
			// When several keys are triggered, the last index wins.
			for (int var4 = 0; var4 != keyActions.length; var4++)
			{
				if (keyStates[var4] < 0)
					var6 = keyActions[var4];
			}
			Device.paint(graphics);
			// == compares references, so these tests match only when FontTable.suffixes holds
			// these same interned literals.
			if (((FontTable.suffixes[languageIndex] == "_TC") || (FontTable.suffixes[languageIndex] == "_SC") || (FontTable.suffixes[languageIndex] == "_PL")) && Device.getState() == 0)
			{
				fonts[0].applyTheme(1);
				drawUtf8Text(bannerData, 0, 240 / 2, 145, 17);
			}
			if (Device.handleKey(var6))
				openScreen(13, 17);
			break update;
		}
		case 7: 
			break;
		case 11: 
			if (hintState == 0)
			{
				drawTitle2();
				hintState = (byte)(hintState + 1);
			}
			else if (hintState == 1)
			{
				activeSprite = null;
				backImage = Image.createImage(240, 320);
				backBuffer = backImage.getGraphics();
				hintState = (byte)(hintState + 1);
			}
			else if (hintState == 2)
			{
				DataReader.openPack("/3" + FontTable.suffixes[languageIndex]);
				DataReader.loadStringTable(0);
				DataReader.closePack();
				hintState = (byte)(hintState + 1);
			}
			else if (hintState == 3)
			{
				setScreen(19);
				saveGameData();
			}
			drawProgressBar(240 / 2, 50, hintState, 4);
			break update;
		case 12: 
		{
			System.out.println("STATE_SELECT_LANGUAGEaaaaaaaaaaaaaaaaa");
			int selection = 0;
			if (needsRedraw)
			{
				pushGraphics();
				setClipRect(0, 0, 240, 320);
				graphics.setColor(14607345);
				fillClipRect(0, 0, 240, 320);
				int var5 = 26;
				if (isTouchInRect(65, 95, 105, 40))
					var5 = 27;
				spriteSheets[47].drawFrame(graphics, var5, 83, 102, 0);
				fonts[0].applyTheme(4);
				if ((FontTable.suffixes[languageIndex] != "_TC") && (FontTable.suffixes[languageIndex] != "_SC")
				    && (FontTable.suffixes[languageIndex] != "_PL"))
				{
					drawIconAt(FontTable.nameIds[languageIndex], 0, 240 / 2, 112, 17);
				}
				else
				{
					drawIconAt(FontTable.nameIds[languageIndex], 0, 240 / 2, 110, 17);
				}
				popGraphics();
				needsRedraw = false;
				dirty = false;
				if (needsRedraw2)
				{
					savedSelection = languageIndex;
				}
			}
			drawBackImage();
			fonts[1].applyTheme(1);
			measureUtf8Text(wrapBytes(DataReader.getText(19), 1, 240), 1, 240 / 2, 50, 17);
			if (lastState != 2)
				drawIconAt(1, 1, 240 - 3, 320 - 3, 40);
			drawToggle(false, 240 / 2 - 60, 110, false);
			drawToggle(true, 240 / 2 + 60, 110, false);
			if (consumePointerInRect(65, 95, 105, 40))
				dirty = true;
			if ((keyStates[13] < 0) || (keyStates[5] < 0) || leftPressed)
			{
				languageIndex -= 1;
				// The language list has 9 entries and wraps in both directions; for example, -1
				// becomes 8.
				if (languageIndex < 0)
					languageIndex += 9;
				DataReader.openPack("/3" + FontTable.suffixes[(languageIndex == -1 ? 0 : languageIndex)]);
				DataReader.loadStringPack(2);
				needsRedraw = true;
				leftPressed = false;
			}
			if ((keyStates[14] < 0) || (keyStates[7] < 0) || rightPressed)
			{
				languageIndex += 1;
				if (languageIndex >= 9)
					languageIndex -= 9;
				DataReader.openPack("/3" + FontTable.suffixes[(languageIndex == -1 ? 0 : languageIndex)]);
				DataReader.loadStringPack(2);
				needsRedraw = true;
				rightPressed = false;
			}
			// Back restores the language held on entry; it is not offered when coming from state
			// 2.
			if ((lastState != 2) && (keyStates[19] < 0))
			{
				languageIndex = savedSelection;
				dirty = true;
			}
			if ((keyStates[15] < 0) || (keyStates[18] < 0) || (keyStates[6] < 0))
				dirty = true;
			// Once confirmed, the strings are reloaded for the chosen language and the back buffer
			// is released before loading continues to gameState.
			if (dirty)
			{
				messageData = null;
				DataReader.openPack("/3" + FontTable.suffixes[(languageIndex == -1 ? 0 : languageIndex)]);
				DataReader.loadStringPack(2);
				bannerData = DataReader.getText(2);
				DataReader.releaseStrings();
				backImage = null;
				backBuffer = null;
				openScreen(13, gameState);
			}
			break update;
		}
		case 13: 
			if (currentWidget != null)
				drawTitle2();
			if (hintState == 0)
			{
				if (currentWidget == null)
				{
					hintState = 1;
					break update;
				}
				drawTitle2();
				hintState = 2;
				loopIndex = (stepIndex = 0);
			}
			else if (hintState == 1)
			{
				if (currentWidget == null)
				{
					DataReader.openPack("/5");
					drawCredits();
					DataReader.closePack();
				}
				drawTitle2();
				loopIndex = (stepIndex = 0);
				hintState = (byte)(hintState + 1);
				loopIndex = 0;
			}
			else if (hintState == 2)
			{
				if (needsRedraw)
					needsRedraw = false;
				if (menuMode)
				{
					drawProgressBar(240 / 2, 50, stepIndex, 17);
				}
				else
				{
					drawProgressBar(240 / 2, 50, stepIndex, 39);
				}
				if (menuMode)
				{
					if (loadMenuStep())
					{
						clearCodes();
						restoreSavedScreen();
						currentWidget = null;
					}
				}
				else if (loadGameStep())
				{
					// gameState 36 also advances progress and saves. States 15 and 19 get no start
					// sound, and 15 does not set allowAdvance.
					if (gameState == 36)
					{
						updateMovement();
						advanceProgress();
						saveGameData();
						DataReader.playSound(1, 0, 1);
					}
					else if ((gameState != 15) && (gameState != 19))
					{
						DataReader.playSound(0, 0, 1);
					}
					if (gameState != 15)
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
			// hintState 0 waits for channel 0 to go silent before the unload runs on the next
			// frame.
			if (hintState == 1)
			{
				unloadLevel();
				restoreSavedScreen();
			}
			else if (!DataReader.isPlaying(0))
			{
				hintState = (byte)(hintState + 1);
			}
			break update;
		case 15: 
			if (needsRedraw)
			{
				menuState[0] = 1;
				needsRedraw = false;
			}
			if (needsRedraw2 || busy2)
				menuState[0] = 1;
			graphics.setColor(14607345);
			fillClipRect(0, 0, 240, 320);
			fonts[1].applyTheme(1);
			measureUtf8Text(wrapBytes(DataReader.getText(12), 1, 240), 1, 240 / 2, 130, 3);
			for (int var3 = 0; var3 < 2; var3++)
			{
				int dy2 = 165 + var3 * 36;
				if (var3 == menuState[0])
				{}
				fonts[0].applyTheme(0);
				if (var3 != menuState[0])
				{
					spriteSheets[47].drawFrame(graphics, 26, 83, dy2 - 10 - 3, 0);
				}
				else
				{
					spriteSheets[47].drawFrame(graphics, 27, 83, dy2 - 10 - 3, 0);
				}
				drawIcon(13 + var3, 0, 240 / 2, dy2, 3, false);
			}
			showMessageById(-1, 1, 0);
			if (handleKeyRepeat(0, 2, 11, 12, true))
			{
				clearPointerState();
				clearCodes();
				// Row 1 of this two-row choice turns sound on; it is also the row selected on
				// entry.
				soundEnabled = menuState[0] == 1;
				startLevel();
				allowAdvance = true;
				openScreen(13, 16);
				menuMode = false;
			}
			break update;
		case 16: 
			if (needsRedraw)
				needsRedraw = false;
			setClipRect(0, 0, 240, 320);
			drawBackImage();
			// Blinks the prompt: shown for the first 256 of every 512 ticks.
			if ((elapsedTicks & 0x1FF) <= 255L)
			{
				fonts[1].applyTheme(1);
				measureUtf8Text(wrapBytes(DataReader.getText(4), 1, 230), 1, 240 / 2, 240 + 30, 33);
			}
			drawCopyright(true);
			drawHelp();
			System.out.println("88888888888888888 " + hasNegativeFlag());
			if ((keyStates[15] < 0) || (keyStates[6] < 0))
				setScreen(17);
			break update;
		case 17: 
			updateNameEntry();
			break update;
		case 18: 
			if (drawOptionsMenu(1))
			{
				if (deviceInfo.indexOf("ON") == -1)
				{
					// Without "ON", row 1 quits and the other row goes to name entry.
					if (menuState[1] == 1)
					{
						setScreen(-1);
					}
					else
					{
						setScreen(17);
					}
				}
				else
				{
					enterSubmenu(menuState[1]);
				}
			}
			break update;
		case 19: 
			if (needsRedraw2 || needsRedraw)
			{
				if (needsRedraw2)
				{
					// Returning from the reset dialog (35) selects row 3.
					menuState[1] = (lastState == 35 ? 3 : 0);
					if (DataReader.soundStates[0] == 0)
					{
						DataReader.stopSound(0);
					}
					System.out.println("with reset");
					itemCount = (byte)mainMenuIds.length;
				}
				pushGraphics();
				setClipRect(0, 0, 240, 320);
				drawTransitionStep();
				graphics.setColor(0);
				fonts[1].applyTheme(1);
				drawIconAt(165, 1, 240 / 2, 95, 3);
				drawText(DataReader.getString(2), DataReader.getString(1));
				popGraphics();
				needsRedraw = false;
				itemChanged[1] = true;
			}
			drawBackImage();
			for (int var3 = 0; var3 < itemCount; var3++)
			{
				fonts[0].applyTheme(0);
				fonts[0].applyTheme(0);
				// Rows 3, 4 and 5 are buttons 35 px apart starting at y 90. Rows 0 to 2 are
				// toggles 25 px apart. For example, row 3 occupies y 165 to 194.
				if ((var3 == 5) || (var3 == 3) || (var3 == 4))
				{
					if (isTouchInRect(40, 120 + var3 * 35 - 30, 155, 29))
						menuState[1] = var3;
					if (menuState[1] == var3)
					{
						spriteSheets[47].drawFrame(graphics, 11, 54, 120 + var3 * 35 - 30, 0);
					}
					else
					{
						spriteSheets[47].drawFrame(graphics, 10, 54, 120 + var3 * 35 - 30, 0);
					}
					if ((FontTable.suffixes[languageIndex] != "_TC") && (FontTable.suffixes[languageIndex] != "_SC")
					    && (FontTable.suffixes[languageIndex] != "_PL"))
					{
						drawIconAt(mainMenuIds[var3], 0, 118, 120 + var3 * 35 - 18, 3);
					}
					else
					{
						drawIconAt(mainMenuIds[var3], 0, 114, 120 + var3 * 35 - 18, 3);
					}
					// Tapping row 3 or 4 opens its screen at once, without the confirm key.
					if ((var3 == 3) && (consumePointerInRect(40, 120 + var3 * 35 - 30, 155, 29)))
					{
						menuState[1] = var3;
						setScreen(20);
					}
					if ((var3 == 4) && (consumePointerInRect(40, 120 + var3 * 35 - 30, 155, 29)))
					{
						menuState[1] = var3;
						setScreen(21);
					}
				}
				else
				{
					drawIconAt(mainMenuIds[var3], 0, 240 / 2 - 85, 120 + var3 * 25, 6);
				}
				itemWidths[var3] = (Sprite.textWidth + fonts[0].fontMetrics[3]);
				itemWidths[var3] = Sprite.textWidth;
			}
			for (int var3 = 0; var3 < itemCount; var3++)
			{
				fonts[0].applyTheme(0);
				fonts[0].applyTheme(0);
				int var5 = -1;
				if (var3 == 0)
				{
					var5 = soundEnabled ? 16 : 17;
				}
				else if (var3 == 1)
				{
					var5 = metricUnits ? 20 : 21;
				}
				else if (var3 == 2)
				{
					var5 = FontTable.labelIds[languageIndex];
				}
				if (var5 != -1)
					if (var3 == 0)
					{
						if (isTouchInRect(240 / 2 + 1, 120 + var3 * 25 - 13, 116, 23))
						{
							menuState[1] = var3;
							dirty = true;
						}
						if (menuState[1] == var3)
						{
							spriteSheets[47].drawFrame(graphics, 13, 240 / 2 + 20, 120 + var3 * 25 - 13, 0);
						}
						else
						{
							spriteSheets[47].drawFrame(graphics, 12, 240 / 2 + 20, 120 + var3 * 25 - 13, 0);
						}
						if (soundEnabled)
						{
							drawTextAt(DataReader.getString(16), 0, 240 / 2 + 60, 120 + var3 * 25, 3);
						}
						else
						{
							drawTextAt(DataReader.getString(17), 0, 240 / 2 + 60, 120 + var3 * 25, 3);
						}
					}
					else
					{
						if (isTouchInRect(240 / 2 + 1, 120 + var3 * 25 - 13, 116, 23))
							menuState[1] = var3;
						if (menuState[1] == var3)
						{
							spriteSheets[47].drawFrame(graphics, 13, 240 / 2 + 20, 120 + var3 * 25 - 13, 0);
						}
						else
						{
							spriteSheets[47].drawFrame(graphics, 12, 240 / 2 + 20, 120 + var3 * 25 - 13, 0);
						}
						
						if ((FontTable.suffixes[languageIndex] != "_TC") && (FontTable.suffixes[languageIndex] != "_SC")
						    && (FontTable.suffixes[languageIndex] != "_PL"))
						{
							drawUtf8Text(DataReader.getText(var5), 0, 240 / 2 + 60, 120 + var3 * 25, 3);
						}
						else
						{
							drawUtf8Text(DataReader.getText(var5), 0, 240 / 2 + 60, 120 + var3 * 25 + 2, 3);
						}
					}
			}
			drawHelp();
			itemChanged[1] = handleMenuAction(menuState[1]);
			if (handleKeyRepeat(1, itemCount, 11, 12, true))
			{
				if (menuState[1] == 5)
				{
					setScreen(35);
				}
				else if (menuState[1] == 3)
				{
					setScreen(20);
				}
				else if (menuState[1] == 4)
				{
					setScreen(21);
				}
			}
			pushGraphics();
			drawText(DataReader.getString(2), DataReader.getString(1));
			if (keyStates[19] < 0)
				goBack();
			break update;
		case 20: 
		{
			if (menuState[0] < 0)
			{
				menuState[0] = 0;
			}
			if (needsRedraw2)
			{
				menuState[0] = 0;
				if (DataReader.soundStates[0] == 0)
					DataReader.stopSound(0);
			}
			// Forced true, so this page is repainted every frame.
			itemChanged[0] = true;
			needsRedraw = false;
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
				    DataReader.getText(levelIds[menuState[0]]), 0, 110), 0, 240 / 2, 160, 3);
				String var8 = "" + (menuState[0] + 1) + "/" + levelIds.length;
				fonts[0].applyTheme(1);
				drawTextAt(var8, 0, 240 / 2, 320 - 40, 17);
				lastLevelIndex = menuState[0];
				popGraphics();
				itemChanged[0] = false;
			}
			drawBackImage();
			// The arrow is hidden at the first and last page.
			if (menuState[0] != 0)
				drawCursor(false, 40, 160, true);
			if (menuState[0] != levelIds.length - 1)
				drawCursor(true, 240 - 40, 160, true);
			handleKeyRepeat(0, levelIds.length, 13, 14, false);
			if (keyStates[19] < 0)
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
			needsRedraw = false;
			if (needsRedraw2)
			{
				pushGraphics();
				setClipRect(0, 0, 240, 320);
				graphics.setColor(0);
				fillClipRect(0, 0, 240, 320);
				popGraphics();
				infoScroll = -1;
				infoStart = 32;
				statusPos = 0;
				infoText = DataReader.getString(infoStart);
				statusTimer = 0;
				if (DataReader.soundStates[0] == 0)
				{
					DataReader.stopSound(0);
				}
				statusText = ((MIDlet) GloftASP4.instance)
				    .getAppProperty("MIDlet-Version");
				// The version text falls back to "0.0.0" when the JAD or manifest has no
				// MIDlet-Version.
				if ((statusText == null) || (statusText.length() == 0))
					statusText = "0.0.0";
			}
			// The credits scroll 3 px per frame and wrap at 315. var9 is the 15-px text row; a new
			// line is rendered only on a frame where the row index changes.
			int var7 = (infoScroll + 3) % 315;
			int var9 = var7 / 15;
			if (statusTimer > 0)
			{
				pushGraphics();
				if (statusTimer == 59)
				{
					// Only a frame where statusTimer is exactly 59 paints the block. When the
					// block would run past the bottom at y 320, its overflow is repainted at the
					// top of the back image, because that image is scrolled as a ring.
					fillClipRect(0, var7, 240, 59);
					statusPos = (infoText.length() + 1);
					graphics.setColor(16777215);
					graphics.fillRect(240 / 2 - 60, var7, 120, 40);
					spriteSheets[48].drawFrame(graphics, 9, 240 / 2, var7 + fonts[0].fontMetrics[1], 0);
					if (var7 + statusTimer > 320)
					{
						int var10 = 320 - var7 - fonts[0].fontMetrics[1];
						graphics.setColor(0);
						fillClipRect(0, 0, 240, 59 - var10);
						graphics.setColor(16777215);
						fillClipRect(240 / 2 - 60, 0, 120, 40 - var10);
						spriteSheets[48].drawFrame(graphics, 9, 240 / 2, -var10, 0);
					}
					graphics.setColor(0);
				}
				popGraphics();
				statusTimer -= 1;
			}
			else if (infoScroll / 15 != var9)
			{
				if (statusPos >= infoText.length())
				{
					infoStart += 1;
					// Strings 32 to 161 are the credit lines. From 162 to 182 nothing is drawn, so
					// the scroll shows 21 blank rows before restarting at 32.
					if (infoStart <= 161)
					{
						infoText = null;
						String var11 = DataReader.getString(infoStart);
						if (infoStart == 33)
							var11 = var11 + " " + statusText;
						infoText = var11;
						statusPos = 0;
					}
					else if (infoStart > 182)
					{
						infoScroll = -1;
						infoStart = 32;
						statusPos = 0;
						infoText = DataReader.getString(infoStart);
					}
				}
				pushGraphics();
				int lineY = var9 * 15;
				fillClipRect(0, lineY, 240, 15);
				if ((infoText.length() != 0) && (infoStart <= 161) && (statusTimer == 0))
				{
					int idx;
					for (idx = statusPos; (idx < infoText.length()) && (infoText
					                                                    .charAt(idx) == ' '); idx++) {}
					statusPos = findWrapIndex(infoText, 0, idx, 230);
					Sprite.lineStart = idx;
					Sprite.lineEnd = statusPos;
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
					statusPos += 1;
				}
				popGraphics();
			}
			infoScroll = var7;
			// Two blits wrap the ring-buffered back image: the part above the wrap point and the
			// part below it. The visible band runs from y 36 to y 291.
			if (var7 < 255)
			{
				setClipRect(0, 36, 240, 255 - var7);
				graphics.drawImage(backImage, 0, 36 - var7 - 60, 0);
			}
			int visible = Math.min(var7, 255);
			setClipRect(0, 291 - visible, 240, visible);
			graphics.drawImage(backImage, 0, 291 - var7, 0);
			if (keyStates[19] < 0)
			{
				statusText = null;
				setScreen(19);
			}
			break update;
		}
		case 22: 
			updateSetupScreen();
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
			drawUpgradeScreen();
			break update;
		case 27: 
			handleSelect();
			break update;
		case 28: 
			try
			{
				drawLevelMenu();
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
			drawShop();
			break update;
		case 35: 
			if (drawOptionsMenu(2))
			{
				if (menuState[2] == 1)
				{
					resetGameData();
					resetUnlocks();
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
			bonusMode = true;
			itemCount = 0;
			for (int var3 = 0; var3 < levelCount; var3++)
			{
				if (raceTable[var3][0][2] <= counter)
				{
					activeFlags[var3] = 1;
					itemCount++;
				}
				else
				{
					activeFlags[var3] = 0;
				}
			}
			// Picks the remaining-th active level and stores its index. For example, with flags
			// 1,0,1 and remaining 2, var12 ends at 3 and bonusIndex is 2. At least one level must
			// pass the counter check for the scan to stop inside the array.
			int remaining = DataReader.randomInt(0, itemCount) + 1;
			int var12 = 0;
			while (remaining > 0)
			{
				if (activeFlags[var12] == 1)
					remaining--;
				var12++;
			}
			bonusIndex = ((byte)(var12 - 1));
			setScreen(40);
			break update;
		}
		case 40: 
		{
			System.out.println("_____________STATE_START_GAME");
			int var13 = bonusMode ? bonusIndex : settings[1];
			byte var14 = bonusMode ? 0 : settings[2];
			if ((DataReader.soundStates[0] == 0) || (!DataReader.isPlaying(0)))
			{
				DataReader.stopSound(0);
				DataReader.playSound(7, 0, 1);
			}
			// settings[5] cycles 0,1,2 and selects race music 2+settings[5].
			settings[5] = ((byte)((settings[5] + 1) % 3));
			gameMode = raceTable[var13][var14][0];
			goals[0] = raceTable[var13][var14][6];
			goals[1] = raceTable[var13][var14][7];
			goals[2] = raceTable[var13][var14][8];
			escapeTarget = raceTable[var13][var14][9];
			trackTextData = DataReader.getText(itemInfo[gameMode][2]);
			trackId = raceTable[var13][var14][5];
			loadMessage();
			drawTitle2();
			loopIndex = 0;
			openScreen(14, 41);
			break update;
		}
		case 41: 
			if (currentWidget != null)
				drawTitle2();
			if (hintState == 0)
			{
				if (currentWidget == null)
				{
					// With settings[4] negative, sheet 31 is used.
					int var5 = settings[4] >= 0 ? GameConstants.carInfo[settings[4]][1] : 31;
					if ((spriteSheets != null) && (spriteSheets[var5] != null))
					{
						currentWidget = spriteSheets[var5];
						currentWidget.buildImages(0, 0, -1, -1);
					}
				}
				if (loopIndex == 0)
				{
					drawTitle2();
					hintState = (byte)(hintState + 1);
					loopIndex = (stepIndex = 0);
					loopIndex = 0;
				}
			}
			else
			{
				if (needsRedraw)
					needsRedraw = false;
				drawProgressBar(240 / 2, 50, stepIndex, 28);
				// Cancelling drops the widget and restarts at the intro (51).
				if (cancelPending())
				{
					currentWidget = null;
					setScreen(51);
				}
			}
			break update;
		case 42: 
			drawTitle2();
			if (hintState == 1)
			{
				releaseResources();
				trackTextData = null;
				if ((raceOver) && (!bonusMode))
				{
					openScreen(13, 36);
				}
				else
				{
					openScreen(13, 17);
					scrollOffset = 0;
					savedSelection = 0;
					selectionHistory[0] = 0;
				}
			}
			else if (!DataReader.isPlaying(0))
			{
				hintState = (byte)(hintState + 1);
			}
			break update;
		case 43: 
		{
			if (busy2)
			{
				menuState[1] = (menuState[0] = 0);
				setScreen(44);
				clearCodes();
				break update;
			}
			// Between 0 and 20480 ticks after finishing, the result jingle resumes; during the
			// race, the race music does. If playing fails, state 48 retries pendingSound.
			if ((elapsedTime > 0L) && (elapsedTime < 20480L))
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
				if ((elapsedTime > 0L) && (elapsedTime < 20480L))
				{
					pendingSound = raceWon ? 5 : 6;
					soundReady = DataReader.playSound(pendingSound, 0, 1);
				}
				else if (!raceOver)
				{
					pendingSound = 2 + settings[5];
					soundReady = DataReader.playSound(pendingSound, 0, 0);
				}
			}
			soundDone = soundReady;
			setScreen(resumeState);
			clearCodes();
			break update;
		}
		case 44: 
			updatePauseMenu();
			break update;
		case 45: 
			if (needsRedraw)
			{
				drawInterface();
				drawHud();
				menuState[1] = 0;
				itemChanged[1] = true;
				needsRedraw = false;
			}
			itemChanged[1] = true;
			if (itemChanged[1])
			{
				setClipRect(0, 0, 240, 320);
				int var16 = drawDialogBox(3, 0, 2, 1) + 18;
				if ((menuState[0] == 5) || (menuState[0] == 6) || (menuState[0] == 1)
				    || (screenState == 45))
				{
					fonts[2].applyTheme(0);
					drawIconAt(fadeSteps[menuState[0]], 2, 240 / 2, var16, 17);
					lastLevelIndex = menuState[0];
					var16 += 17;
				}
				fonts[0].applyTheme(1);
				if ((isTouchInRect(122, 164, 109, 30)) || (menuState[1] == 1))
				{
					spriteSheets[47].drawFrame(graphics, 13, 139, 167, 0);
				}
				else
				{
					spriteSheets[47].drawFrame(graphics, 12, 139, 167, 0);
				}
				if ((isTouchInRect(3, 164, 109, 30)) || (menuState[1] == 0))
				{
					spriteSheets[47].drawFrame(graphics, 13, 22, 167, 0);
				}
				else
				{
					spriteSheets[47].drawFrame(graphics, 12, 22, 167, 0);
				}
				drawIconAt(21, 0, 240 / 2, var16, 17);
				var16 += 27;
				fonts[0].applyTheme(0);
				if ((FontTable.suffixes[languageIndex] != "_TC") && (FontTable.suffixes[languageIndex] != "_SC")
				    && (FontTable.suffixes[languageIndex] != "_PL"))
				{
					drawIconAt(22, 0, 65, var16, 17);
					drawIconAt(23, 0, 175, var16, 17);
				}
				else
				{
					drawIconAt(22, 0, 60, var16, 17);
					drawIconAt(23, 0, 170, var16, 17);
				}
				itemChanged[1] = false;
			}
			if (keyStates[19] < 0)
			{
				menuState[0] = 0;
				setScreen(44);
				break update;
			}
			// The confirm action is blocked only for action 1 (restart) while the second button is
			// selected.
			allowAdvance = menuState[0] != 1 || menuState[1] == 0;
			if (handleKeyRepeat(1, 2, 13, 14, true))
			{
				allowAdvance = true;
				if (menuState[1] == 0)
				{
					menuState[1] = (menuState[0] = 0);
					setScreen(44);
				}
				else
				{
					raceWon = false;
					raceOver = false;
					// menuState[0] holds the action: 5 leaves the race, 6 exits to state 0, 1
					// restarts.
					if (menuState[0] == 5)
					{
						setScreen(42);
					}
					else if (menuState[0] == 6)
					{
						setScreen(0);
					}
					else if (menuState[0] == 1)
					{
						resetLevel();
						setScreen(51);
					}
				}
			}
			break update;
		case 46: 
			if (needsRedraw)
			{
				DataReader.stopSound(0);
				drawInterface();
				drawHud();
				menuState[1] = 1;
				itemChanged[1] = true;
				needsRedraw = false;
			}
			if (itemChanged[1])
			{
				setClipRect(0, 0, 240, 320);
				int var16 = drawDialogBox(3, 0, -1, 1) + 18;
				fonts[2].applyTheme(0);
				drawUtf8Text(wrapBytes(DataReader.getText(27), 2, 240), 2, 240 / 2, var16, 17);
				var16 += 44;
				fonts[0].applyTheme(0);
				if ((keyStates[13] < 0) || (keyStates[5] < 0) || (isTouchInRect(3, 164, 109, 30)))
				{
					rightSelected = true;
					leftSelected = false;
					menuState[1] = 1;
				}
				if ((keyStates[14] < 0) || (keyStates[7] < 0) || (isTouchInRect(122, 164, 109, 30)))
				{
					rightSelected = false;
					leftSelected = true;
					menuState[1] = 0;
				}
				if (leftSelected)
				{
					spriteSheets[47].drawFrame(graphics, 13, 139, 165, 0);
				}
				else
				{
					spriteSheets[47].drawFrame(graphics, 12, 139, 165, 0);
				}
				if (rightSelected)
				{
					spriteSheets[47].drawFrame(graphics, 13, 22, 165, 0);
				}
				else
				{
					spriteSheets[47].drawFrame(graphics, 12, 22, 165, 0);
				}
				if ((FontTable.suffixes[languageIndex] != "_TC") && (FontTable.suffixes[languageIndex] != "_SC")
				    && (FontTable.suffixes[languageIndex] != "_PL"))
				{
					drawIconAt(22, 0, 65, var16, 17);
					drawIconAt(23, 0, 175, var16, 17);
				}
				else
				{
					drawIconAt(22, 0, 65, var16 - 3, 17);
					drawIconAt(23, 0, 175, var16 - 3, 17);
				}
			}
			allowAdvance = menuState[1] == 0;
			if (handleKeyRepeat(1, 2, 13, 14, true))
			{
				allowAdvance = true;
				if (menuState[1] == 0)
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
			if (needsRedraw)
			{
				if (needsRedraw2)
					menuState[1] = 0;
				drawInterface();
				drawHud();
				itemChanged[1] = true;
				needsRedraw = false;
			}
			showMessageById(2, -1, 0);
			if (itemChanged[1])
			{
				byte[] source;
				byte[] var17 = wrapBytes(source = menuState[1] == 0 ? DataReader.getText(24) : trackTextData, 0, 240 - 55);
				int var18 = 1;
				for (int var3 = 0; var3 < var17.length; var3++)
					if (var17[var3] == 10)
						var18++;
				drawInterface();
				needsRedraw = true;
				drawHud();
				needsRedraw = false;
				setClipRect(0, 0, 240, 320);
				int var16 = drawDialogBox(var18 + 1, 0, 2, -1) + 18;
				fonts[2].applyTheme(0);
				drawIconAt(fadeSteps[menuState[0]], 2, 240 / 2, var16, 3);
				lastLevelIndex = menuState[0];
				int textY = var16 + (17 * var18 / 2 + 17);
				fonts[0].applyTheme(1);
				measureUtf8Text(var17, 0, 240 / 2, textY, 3);
				itemChanged[1] = false;
			}
			// The arrows bob between 0 and 3 px with |frameCounter%6 - 3|.
			int var7 = frameCounter % 6 - 3;
			int var8 = spriteSheets[47].getBoundsBottom(7);
			int var3 = spriteSheets[47].getBoundsRight(7);
			int var0 = var7 > 0 ? var7 : -var7;
			graphics.setColor(0);
			if (menuState[1] >= 1)
			{
				graphics.fillRect(0, 160 - var8, var3 * 2, var8 * 3);
				if (isTouchInRect(0, 145, 22, 42))
				{
					spriteSheets[47].drawFrame(graphics, 22, 22 - 4 - var0, 160, 1);
				}
				else
				{
					spriteSheets[47].drawFrame(graphics, 7, 22 - 4 - var0, 160, 1);
				}
			}
			if (menuState[1] < 1)
			{
				graphics.fillRect(240 - 2 * var3 + 9, 160 - var8, var3 * 2, var8 * 3);
				if (isTouchInRect(218, 145, 22, 42))
				{
					spriteSheets[47].drawFrame(graphics, 22, 218 + 4 + var0, 160, 0);
				}
				else
				{
					spriteSheets[47].drawFrame(graphics, 7, 218 + 4 + var0, 160, 0);
				}
			}
			// Two pages: 0 is the general help and 1 the track text.
			if (((keyStates[13] < 0) || (keyStates[5] < 0)) && (menuState[1] >= 1))
			{
				menuState[1] -= 1;
				itemChanged[1] = true;
			}
			if (((keyStates[14] < 0) || (keyStates[7] < 0)) && (menuState[1] < 1))
			{
				menuState[1] += 1;
				itemChanged[1] = true;
			}
			if (keyStates[19] < 0)
				restorePreviousScreen();
			break update;
		}
		case 48: 
		{
			if ((pendingSound != -1) && (!soundDone))
			{
				DataReader.prepareSound(pendingSound, 0);
				soundDone = DataReader.playSound(pendingSound, 0, pendingSound == 2 + settings[5] ? 0 : 1);
				if (soundDone)
					pendingSound = -1;
			}
			if (cheatMode)
			{
				if (keyStates[10] < 0)
				{
					player.lap = (escapeTarget + 1);
					if ((gameMode != 0) && (gameMode != 3) && (gameMode != 2))
					{
						if (gameMode != 5)
						{
							if (gameMode == 1)
							{
								bonusIndex2 = 0;
								collected = goals[DataReader.randomInt(0, 3)];
							}
							else if (gameMode == 4)
							{
								bonusEnabled = true;
								bonusIndex2 = 0;
							}
						}
						else
						{
							bonusIndex2 = 0;
						}
					}
					else
					{
						bonusIndex2 = ((byte)DataReader.randomInt(0, 3));
					}
				}
				if (keyStates[8] < 0)
				{
					player.lap = (escapeTarget + 1);
					if ((gameMode != 0) && (gameMode != 3) && (gameMode != 2))
					{
						if (gameMode == 5)
						{
							bonusIndex2 = 1;
						}
						else if (gameMode == 1)
						{
							collected = 0;
						}
						else if (gameMode == 4)
						{
							Vehicle.timers[0][0] = Vehicle.timers[0][1];
						}
					}
					else
					{
						bonusIndex2 = 4;
					}
				}
			}
			// The race ends when the player passes escapeTarget laps; in mode 4 when the brake
			// time has run out with the bonus enabled; or in mode 1 when the top goal is
			// collected.
			raceOver = (player.lap > escapeTarget) || ((gameMode == 4) && (brakeTimer <= 0) && (bonusEnabled)) || ((gameMode == 1) && (collected >= goals[0]));
			if ((!raceOver) && (player.viewMode != -1) && ((gameMode == 3) || (gameMode == 4) || (gameMode == 5)))
				elapsedMs += frameDelta;
			if (startTimer >= 0)
				startTimer -= frameDelta2;
			if (brakeTimer > 0)
			{
				brakeTimer -= frameDelta2;
				if ((brakeTimer > 0) && (!raceOver))
				{
					// From here to the end of the frame the delta is divided by three, so the race
					// logic, timers and camera below all run in slow motion while brakeTimer
					// lasts. startTimer was already decremented above with the full delta.
					frameDelta2 /= 3;
					brakeFlag = true;
				}
				else
				{
					brakeTimer = 0;
					needsRedraw = true;
					brakeFlag = false;
				}
			}
			updateRaceState();
			if (bonusTimer > 0)
			{
				bonusTimer -= frameDelta2;
				if (bonusTimer <= 0)
				{
					int tier = 0;
					boolean rivalActive = rival.active;
					// Finds the first tier whose value is not below bonusAccum, capped at the last
					// tier; the cap keeps the index in range. For example, with tiers 100 and 200
					// and an accumulated 150, tier 1 is chosen and 50 is paid. An active rival
					// pays the tier value once more.
					while ((bonusAccum > bonusValues[tier]) && (tier < bonusValues.length - 1))
					{
						tier++;
					}
					cash += bonusValues[tier] - bonusAccum;
					stats[13] += bonusValues[tier] - bonusAccum;
					if (rivalActive)
					{
						cash += bonusValues[tier];
						stats[13] += bonusValues[tier];
					}
					achievements |= 0x40;
					drawPopups(tier, rivalActive);
					bonusCount = 0;
					bonusAccum = 0;
				}
			}
			if ((!brakeFlag) && (alertTimer > 0))
			{
				alertTimer -= frameDelta2;
				if (alertTimer <= 0)
					achievements |= 0x80;
			}
			if (gravityTicks > 0)
			{
				// Decays by 200 per second of game time and never goes below zero.
				gravityTicks -= 200 * frameDelta2 >> 12;
				if (gravityTicks < 0)
					gravityTicks = 0;
			}
			updateFrame(frameDelta2);
			if (snapshotReady)
			{
				grayscaleImage(buttonImage, 4096);
				snapshotReady = false;
			}
			updateDrift(frameDelta2);
			computeStatTotals();
			if (raceOver)
			{
				bonusMeter = bonusValue;
				bonusPulse = bonusValue;
				bonusTrail = bonusValue;
			}
			else if ((!brakeFlag) && (Vehicle.recoveryTime <= 0))
			{
				if (bonusMeter != bonusValue)
				{
					bonusMeter = bonusValue;
				}
				else
				{
					bonusPulse = bonusMeter;
				}
				bonusTrail = bonusMeter;
			}
			else
			{
				bonusMeter = bonusValue;
				if (brakeFlag)
				{
					int gap;
					// brakeFlag is set only while brakeTimer > 0, so the division cannot be by
					// zero. Each frame closes gap*dt/brakeTimer of the gap, which makes bonusPulse
					// reach bonusMeter just as brakeTimer runs out.
					if ((gap = bonusMeter - bonusPulse) > 0)
					{
						bonusPulse += frameDelta2 * gap / brakeTimer;
					}
					if (bonusPulse > bonusMeter)
					{
						bonusPulse = bonusMeter;
					}
				}
				else
				{
					bonusPulse = bonusMeter;
				}
				if (Vehicle.recoveryTime <= 0)
				{
					bonusTrail = bonusMeter;
				}
				else
				{
					int gap;
					if ((gap = bonusTrail - bonusMeter) > 0)
					{
						// recoveryTime is positive in this branch. The step is the gap per unit of
						// remaining recovery time, so bonusTrail reaches bonusMeter as recovery
						// ends. The clamp below stops any overshoot.
						int step = (gap << 12) / Vehicle.recoveryTime;
						bonusTrail -= step * frameDelta2 >> 12;
					}
					if (bonusTrail < bonusMeter)
					{
						bonusTrail = bonusMeter;
					}
				}
			}
			drawInterface();
			drawHud();
			if (popupTimer > 0)
			{
				popupTimer -= frameDelta2;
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
				drawNumber(bonusValues[imageIndex], 112, 0, 1, 160 + slideX, 178 - slideY, 33);
			}
			if (boostTicks > 0)
			{
				boostTicks -= frameDelta2;
				if (boostTicks < 0)
					boostTicks = 0;
				int tx;
				// Over 6144 ticks the camera blends linearly from its current values to the view
				// mode's table values. At boostTicks 0 it sits exactly on the table.
				cameraHeight = (tx = cameraTableX[player.viewMode]) + (cameraHeight - tx) * boostTicks / 6144;
				int ty;
				cameraY = (ty = cameraTableY[player.viewMode]) + (cameraY - ty) * boostTicks / 6144;
				int tz;
				bobOffset = (tz = cameraTableZ[player.viewMode]) + (bobOffset - tz) * boostTicks / 6144;
			}
			if (raceOver)
			{
				raceWon = false;
				if (gameMode == 5)
				{
					raceWon = bonusIndex2 == 0;
				}
				else if (gameMode == 1)
				{
					raceWon = collected >= goals[2];
				}
				else if (gameMode == 0)
				{
					raceWon = bonusIndex2 <= 2;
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
					raceWon = bonusIndex2 < 3;
				}
				else if (gameMode == 2)
				{
					raceWon = bonusIndex2 < 3;
				}
				graphics.setColor(0);
				for (int lineY = 159; lineY < 174; lineY += 2)
					graphics.drawLine(0, lineY, 240, lineY);
				resetClip();
				if ((raceWon) && (gameMode != 4))
				{
					int rank = bonusIndex2;
					byte raceIndex = settings[1];
					if ((gameMode == 5) && (visitedFlags[linkedIds[raceIndex] + 1] == 0))
					{
						visitedFlags[(linkedIds[raceIndex] + 1)] = 1;
						recordEvent(2, linkedIds[raceIndex] + 1);
						rewardPoints += 2;
					}
					if (gameMode == 1)
					{
						if (collected >= goals[0])
							rank = 0;
						else if (collected >= goals[1])
							rank = 1;
						else if (collected >= goals[2])
							rank = 2;
					}
					// Rank 0 is best, so rank 0 draws frame 19 and rank 2 draws frame 17.
					hudSprite.drawFrame(graphics, 17 + (2 - rank), 240 / 2, 163, 0);
				}
				if ((gameMode == 4) || (!raceWon))
					drawIconAt(raceWon ? 65 : 66, 2, 240 / 2, 166, 3);
				if (player.speed == 0)
				{
					if ((gameMode != 1) && (gameMode == 4) && (raceWon) && (animFrame % 4 < 2))
					{
						drawNumber(cash, 112, 0, 2, 240 / 2, 320 / 4, 17);
					}
					// elapsedTime only advances while the car is stopped, so the result jingle
					// starts on the first stopped frame only.
					if (elapsedTime == 0L)
					{
						DataReader.playSound(raceWon ? 5 : 6, 0, 1);
					}
					// The result screen waits until the jingle has ended and 20480 ticks (5 s)
					// have passed, or at most 40960 ticks (10 s). After that, key 15, key 6 or a
					// touch continues.
					if (((!DataReader.isPlaying(0)) && (elapsedTime > 20480L)) || (elapsedTime > 40960L))
					{
						DataReader.stopSound(0);
						if ((!raceWon) && (!bonusMode))
						{
							if (gameMode == 5)
							{
								if (frameCounter % 16 < 8)
								{
									fonts[2].applyTheme(0);
									drawTextLines(wrapText(DataReader.getString(106), 2, 240 - 20), 2, 240 / 2, 320 - 80, 17);
								}
								if ((keyStates[15] >= 0) && (keyStates[6] >= 0) && (!consumePointerInRect(0, 0, 240, 320)))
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
								stats[16] = cash;
								if (totalMoney > 99999999)
								{
									totalMoney = 99999999;
								}
								setScreen(42);
								break update;
							}
							setScreen(46);
							break update;
						}
						if (frameCounter % 16 < 8)
						{
							fonts[2].applyTheme(0);
							drawTextLines(wrapText(DataReader.getString(106), 2, 240 - 20), 2, 240 / 2, 320 - 80, 17);
						}
						if ((keyStates[15] >= 0) && (keyStates[6] >= 0) && (!consumePointerInRect(0, 0, 240, 320)))
						{
							break update;
						}
						if (!bonusMode)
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
								else if ((gameMode == 1) && ((bestScores[raceIndex][stageIndex] == -1) || (collected > bestScores[raceIndex][stageIndex])))
								{
									bestScores[raceIndex][stageIndex] = collected;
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
								if (collected >= goals[0])
									bonusIndex2 = 0;
								else if (collected >= goals[1])
									bonusIndex2 = 1;
								else if (collected >= goals[2])
									bonusIndex2 = 2;
							}
							stats[16] = cash;
							// Ranks are lower-is-better. The first clear of a stage also grants 2
							// reward points.
							if (bestRanks[raceIndex][stageIndex] == -1)
							{
								rewardPoints += 2;
								bestRanks[raceIndex][stageIndex] = (byte)bonusIndex2;
							}
							else if (bestRanks[raceIndex][stageIndex] > (byte)bonusIndex2)
							{
								bestRanks[raceIndex][stageIndex] = (byte)bonusIndex2;
							}
							if (totalMoney > 99999999)
							{
								totalMoney = 99999999;
							}
						}
						setScreen(42);
						break update;
					}
					elapsedTime += (long)frameDelta2;
				}
			}
			needsRedraw = false;
			graphics.setColor(colorBackground);
			// Repaints a 2-px line at y 288 in colorBackground.
			graphics.fillRect(0, 288, 240, 2);
			break update;
		}
		case 49: 
			resetShake();
			drawInterface();
			drawHud();
			gameOverTimer -= frameDelta2;
			if (gameOverTimer <= 0)
			{
				keyStates[15] = 0;
				progressPercent = 0;
				Vehicle.resetState();
				Vehicle.resetEffects();
				escortCar.active = false;
				cleared = false;
				countdown = 819;
				openScreen(52, 48);
				// The crash penalty is half the cash, rounded down, or just 1 when settings[4] is
				// 1. For example, 301 cash loses 150.
				int var20 = settings[4] == 1 ? 1 : cash / 2;
				cash -= var20;
				stats[14] -= var20;
				stats[15] += 1;
			}
			break update;
		case 50: 
		{
			Graphics gg = graphics;
			graphics.setColor(16777215);
			setClipRect(0, 0, 240, 320);
			fillClipRect(0, 0, 240, 320);
			graphics = buttonImage.getGraphics();
			// Shifts the origin so the area just above y 289, centred horizontally, lands in
			// buttonImage. The shift is undone before the speed is drawn at the image's own
			// origin. snapshotReady makes state 48 grey the image on its next frame.
			graphics.translate(-(240 / 2 - buttonImage.getWidth() / 2), -(289 - buttonImage.getHeight()));
			drawInterface();
			graphics.translate(240 / 2 - buttonImage.getWidth() / 2, 289 - buttonImage.getHeight());
			drawNumber(scaleFixed(player.speed), metricUnits ? 28 : 29, 0, 1, 0, 0, 20);
			graphics = gg;
			snapshotReady = true;
			cameraLocked = false;
			setScreen(48);
			break update;
		}
		case 51: 
		{
			if (distanceB >= 3)
				introTimer += frameDelta2;
			Vehicle.updateAll(frameDelta2);
			int var19 = -1;
			startTimer = 0;
			player.throttle = 200;
			intro:
			{
				lastPhase:
				{
					switch (distanceB)
					{
					case 0: 
						startTimer = 0;
						distanceB += 1;
						cameraZoom = 1024;
						break intro;
					case 1: 
						if (DataReader.isPlaying(0))
							DataReader.stopSound(0);
						DataReader.playSound(2 + settings[5], 0, 0);
						distanceB += 1;
						break intro;
					case 2: 
						distanceB += 1;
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
								bonusPulse = 4096;
								bonusValue = 4096;
							}
							introTimer = 0;
							distanceB += 1;
						}
						break intro;
					}
					case 4: 
						cameraHeight = 420;
						if (distanceC < 3276)
						{
							if (bonusMeter < bonusPulse)
							{
								introTimer = 0;
								bonusMeter += (frameDelta2 >> 1);
								if (bonusMeter > bonusPulse)
									bonusMeter = bonusPulse;
								bonusTrail = bonusMeter;
							}
							distanceC += (frameDelta2 >> 1);
							break intro;
						}
						if (introTimer > 2457)
						{
							introTimer = 0;
							// Modes 2 and 3 skip the countdown phases and jump straight to the
							// start step 8.
							if ((gameMode != 2) && (gameMode != 3))
							{
								distanceB += 1;
							}
							else
							{
								distanceB = 8;
							}
						}
						break intro;
					case 5: 
						cameraHeight = 420;
						var19 = 17;
						if (introTimer > 2457)
						{
							introTimer = 0;
							distanceB += 1;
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
						var19 = -1;
						if ((gameMode == 1) || (gameMode == 5) || (gameMode == 0))
							player.speed = 0;
						startTimer = 3000;
						int launch;
						// The shift binds after the subtraction, so this is
						// (launchRevs-1024)*4096/512. The range 2048..4096 therefore means
						// launchRevs between 1280 and 1536 when the race starts. Hitting that
						// window fills the meter and sets achievement bit 0x80000.
						if ((launch = (launchRevs - 1024 << 12) / 512) >= 2048 && launch <= 4096)
						{
							bonusValue = 4096;
							achievements |= 0x80000;
						}
						setScreen(48);
						achievements |= 0x40000;
						break intro;
					}
					default:
						break intro;
					}
					cameraHeight = 420;
					var19 = 18;
					// Each of phases 5, 6 and 7 shows one HUD frame (17, 18, 19) for 2457 ticks,
					// about 0.6 s. The last phase clears var19 so no frame is drawn on the frame
					// it ends.
					if (introTimer <= 2457)
						break intro;
					introTimer = 0;
					distanceB += 1;
				}
				if (player.viewMode != -1)
					player.viewMode = 1;
				var19 = 19;
				if (introTimer > 2457)
				{
					introTimer = 0;
					distanceB += 1;
					var19 = -1;
				}
			}
			if ((gameMode == 2) || (gameMode == 3))
				updateFrame(frameDelta2);
			drawInterface();
			drawHud();
			resetClip();
			if ((var19 != -1) && (player.viewMode != -1))
			{
				hudSprite.drawFrame(graphics, var19, 240 / 2, 320 / 2, 0);
			}
			if ((keyStates[15] <= 0) && (keyStates[11] <= 0) && (keyStates[6] <= 0) && (keyStates[3] <= 0))
			{
				// With none of the start keys positive, the zoom eases back toward 1024. Revving
				// (below) eases it toward 1792. Each frame moves it min(3*dt, 4096)/4096 of the
				// remaining distance.
				cameraZoom += Math.min(Math.max(frameDelta2 * 3, 0), 4096) * (1024 - cameraZoom) >> 12;
				break update;
			}
			// A key state of exactly 1 plays the rev sound once; any positive state keeps revving
			// the engine.
			if ((keyStates[15] == 1) || (keyStates[11] == 1) || (keyStates[6] == 1) || (keyStates[3] == 1))
			{
				Vehicle.playSoundEffect(18, 4096, false, 10);
			}
			player.revEngine(frameDelta2);
			cameraZoom += Math.min(Math.max(frameDelta2 * 3, 0), 4096) * (1792 - cameraZoom) >> 12;
			break update;
		}
		case 52: 
			graphics.setColor(0);
			setClipRect(0, 0, 240, 320);
			graphics.fillRect(0, 0, 240, 320);
			countdown -= frameDelta2;
			if (countdown < 0)
			{
				player.placeAt(player.lap, player.segment, player.lateral, 0);
				// Moves the respawned car forward in quarter steps (1024) while the top nibble of
				// its segment's flags is 0x8, so it never restarts on such a segment.
				while ((trackFlags[player.segment] & 0xF000) == 32768)
				{
					player.advance(4096 >> 2);
				}
				cameraX2 = player.throttle;
				player.collided = false;
				player.skidding = false;
				player.crashTimer = 0;
				Vehicle.recoveryTime = 0;
				Vehicle.targetIndex = -1;
				Vehicle.resetCamera();
				if ((gameMode != 2) && (gameMode != 3) && (ghostCar.active))
				{
					// The ghost is placed 2304*4 = 9216 ahead of the player.
					ghostCar.placeAt(player.lap, player.segment, player.lateral, 2304 * 4);
					ghostCar.speed = 0;
					ghostCar.throttle = 0;
					ghostCar.progress = 0;
					ghostCar.reset();
				}
				if ((gameMode == 5) && (player.lap < 2))
				{
					// In mode 5, respawning before lap 2 adds 30 to startOffset.
					startOffset += 30;
					showNotice(15);
				}
				if ((gameMode != 2) && (gameMode != 3))
					aiCar.active = false;
				endX = 204;
				clearCodes();
				restoreSavedScreen();
			}
			break update;
		case 53: 
			if (needsRedraw)
			{
				menuState[0] = 0;
				needsRedraw = false;
			}
			if (needsRedraw2 || busy2)
				menuState[0] = 0;
			graphics.setColor(14607345);
			graphics.setClip(0, 0, 240, 320);
			fillClipRect(0, 0, 240, 320);
			// itemY ends at the last row's y, which the labels below are positioned from.
			for (int var3 = 0; var3 < optionMenuIds.length; var3++)
			{
				itemY = 150 + var3 * 31;
				if (var3 == menuState[0])
				{}
				fonts[0].applyTheme(0);
				if (var3 != menuState[0])
				{
					spriteSheets[47].drawFrame(graphics, 10, 56, itemY - 10 - 2, 0);
				}
				else
				{
					spriteSheets[47].drawFrame(graphics, 11, 56, itemY - 10 - 2, 0);
				}
			}
			if ((Device.isEnabled()) && (initialized) && (frameCounter % 10 < 5))
			{
				System.out.println(logoImage == null ? "imageis null" : "create");
				Device.drawImage(graphics, logoImage, debugX, debugY, 0);
			}
			if (lastState == 44)
			{
				if ((FontTable.suffixes[languageIndex] != "_TC") && (FontTable.suffixes[languageIndex] != "_SC")
				    && (FontTable.suffixes[languageIndex] != "_PL"))
				{
					fonts[0].applyTheme(4);
					drawIconAt(130, 0, 120, itemY - 30, 3);
					fonts[0].applyTheme(0);
					drawIconAt(131, 0, 120, itemY, 3);
				}
				else
				{
					fonts[0].applyTheme(4);
					drawIconAt(130, 0, 120, itemY - 30 + 2, 3);
					fonts[0].applyTheme(0);
					drawIconAt(131, 0, 120, itemY + 2, 3);
				}
			}
			else
			{
				fonts[0].applyTheme(4);
				drawIcon(169, 0, 120, itemY - 30, 3, false);
				fonts[0].applyTheme(0);
				drawIcon(350, 0, 120, itemY, 3, false);
			}
			showMessageById(2, 1, 0);
			if (handleKeyRepeat(0, 2, 11, 12, true))
			{
				if (menuState[0] == 0)
				{
					((MIDlet) GloftASP4.instance).platformRequest(moreGamesUrl);
				}
				else
				{
					// Set before setScreen so the change starts from state -1.
					screenState = -1;
					setScreen(-1);
				}
			}
			if (keyStates[19] < 0)
				if (lastState == 17)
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
		DataReader.openPack("/3" + FontTable.suffixes[languageIndex]);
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
		String var10 = DataReader.getString(171);
		unloadLevel();
		saveGameData();
		int nextScreen;
		// State 4 moves on to 6 and state 7 to 8.
		if (screenState == 4)
		{
			initialized = false;
			// CJK and Polish suffixes pass an empty title to the device screen.
			Device.open(FontTable.suffixes[languageIndex] != "_TC"
			         && FontTable.suffixes[languageIndex] != "_SC"
			         && FontTable.suffixes[languageIndex] != "_PL" ? var10 : "", languageIndex);
			saveGameData();
			nextScreen = 6;
		}
		else
		{
			Device.openDefault();
			nextScreen = 8;
		}
		int selectedScreen = nextScreen;
		setScreen(nextScreen);
		}
		animFrame++;
		fpsCounter++;
		currentTimeMs = System.currentTimeMillis();
		// Frames are paced to at least 33 ms, about 30 per second. If a frame took 20 ms, it
		// sleeps 13. States 13 and 48 run unthrottled.
		if ((screenState != 13) && (screenState != 48) && (currentTimeMs - frameStart < 33L))
		{
			try
			{
				Thread.sleep(33L - (currentTimeMs - frameStart));
			}
			catch (Exception e) {}
			currentTimeMs = System.currentTimeMillis();
		}
		// fpsCounter restarts once a second.
		if (currentTimeMs - lastSecond >= 1000L)
		{
			fpsCounter = 0;
			lastSecond = currentTimeMs;
		}
	}
}
