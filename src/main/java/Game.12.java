import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements Runnable
{
	static final int[] menuTextIds = { 163, 164, 165, 185, 168 };
	static final int[] menuItems;
	static final int[][] itemInfo;
	static final int[][] levelInfo;
	static final int[][] trackInfo;
	static final int[][] tableData;
	static final int[] textIds;

	/***************** GLOBALS ********************/
	static Graphics graphics;
	static byte[] keyStates;
	static byte[] keyMap, storageBuffer;
	static boolean isRunning;
	static int frameCount;
	static int matchIndex;
	static boolean growFlag, needsRedraw3, isDialog;
	static int seed;
	static Graphics g2;
	static int languageIndex;
	static Sprite[] carSprites;
	/*************************************/
	static int gameMode;
	static byte[] settings;
	static int spriteIndex;
	static int[] sectorOffset;
	static int[] bonusScores;
	static int[] bestTimes2;
	static String[][] bonusNames;

	/*************************************/
	static Sprite[] sprites, fonts;

	/***** road vars *****/
	static int cameraHeight;
	static int trackSection;
	static int horizonY;
	static int roadHalfWidth;
	static int segmentLength;
	static byte[] roadFlags;
	static int[] visibleSegments;
	static int[] segmentX, segmentZ, segmentY;
	static int[] segmentDirX, segmentDirZ, segmentDirY;

	static Vehicle playerCar;
	static int segmentCount;

	/***** name entry *****/
	private static String[][] mapGrid;
	static int cursorCol, cursorCol2;
	public static String levelName;

	/* ----- Particles  ----- */
	static int[] edgeData;
	static int edgeCount;
	static int weatherLevel;
	static final int[] palette;
	static int[] particleX, particleY;
	static byte[] particleColor;
	static byte[] particleDx, particleDy;
	static int currentTick, lastTick, currentParticle;
	static int B_POCKMODE; // mode {	0 - off, 2 - rain	}
	static int B_POCKFREQ;
	static int particleCount;
	static int[] particle_dx, particle_dy;
	static short[] particle_shape, particle_frame;
	static int min0;

	/* ----- Stage menu  ----- */
	static int[][] menuFormsData;
	static int stageMenuPage;
	static int stageMenuScroll;

	/**
	 * A menuFormsData entry packs a row index in its upper 16 bits and a column in its lower 16,
	 * and -1 ends a page early. Pages 0 to 4 are shown in order, and leaving page 4 calls
	 * startApp.
	 */
	private static void updateStageMenu() throws Exception 
	{
		if (menuFormsData == null)
		{
			startApp();
			return;
		}

		// A null page is skipped one frame at a time, so a run of empty pages costs one frame
		// each.
		if (menuFormsData[stageMenuPage] == null)
		{
			if (stageMenuPage == 4) // last page
			{
				startApp();
				return;
			}
			// skip empty page
			stageMenuPage ++;
			stageMenuScroll = 0;
			return;
		}

		/***************** DRAW BACKGROUND ********************/
		drawStatusScreen(graphics, Util.getText(257), 15, 11, 107, null, Util.getText(195), false, true);

		fonts[1].setPalette(1);

		/***************** DRAW TEXT ********************/
		drawText(Util.getText(267), 1, 120, 55, 17);
		drawTextBlock(wrapText(Util.getText(268 + stageMenuPage), 1, 240), 1, 120, 70, 17);

		String text = null;
		int x = 0;
		int hPos = 0;
		int hPos2 = 0;
		int imageIndex = 0;
		int frameStart = 0;
		int hPos3 = 0;
		int ii = 0;
		int drawn = 0;
		int itemCount = 0;

		// Every entry is counted in itemCount, but only three, starting at stageMenuScroll, are
		// drawn. The scroll limits and arrows depend on that count.
		for(int k = 0; k < menuFormsData[stageMenuPage].length && menuFormsData[stageMenuPage][k] != -1; k++)
		{	
			if (k >= stageMenuScroll && k < stageMenuScroll + 3)
			{
				final int modeIndex = menuFormsData[stageMenuPage] [k] >> 16;
				final int modeValue = menuFormsData[stageMenuPage] [k] & 0xFFFF;

				if (stageMenuPage == 0)
				{
					text = Util.getText(levelInfo[modeValue][1]);
					imageIndex = modeValue;
					frameStart = 0;
					
					x = 120;
					hPos = 145;
					hPos2 = 17;
					
					hPos3 = (240 - carSprites[imageIndex].getModuleWidth(0)) >> 1;
					ii = 170;
				}
				else if (stageMenuPage == 1)
				{
					text = Util.getText(levelInfo[modeIndex][1]) + "\n" + Util.getText(itemInfo[modeValue][0]);
					x = 80;
					hPos = 145 + drawn * 40;
					hPos2 = 20;

					imageIndex = 49;
					frameStart = itemInfo[modeValue][1];

					hPos3 = 50;
					ii = hPos - 6;
				}
				else if (stageMenuPage == 2)
				{
					text = Util.getText(trackInfo[modeValue][3]);
					x = 120;
					hPos = 145;
					hPos2 = 17;

					imageIndex = trackInfo[modeValue][2];
					frameStart = 0;

					hPos3 = 120;
					ii = 240;
				}
				else if (stageMenuPage == 3)
				{
					text = Util.getText(bonusScores[modeIndex]) + "\n" + Util.getText(bonusNames[modeIndex][modeValue]) + " " + modeValue;
					x = 80;
					hPos = 145 + drawn * 40;
					hPos2 = 20;

					imageIndex = 49;
					frameStart = bestTimes2[modeIndex];

					hPos3 = 50;
					ii = hPos + 0;
				}
				else if (stageMenuPage == 4)
				{
					text = Util.getText(GameConstants.cars[modeValue][0]);
					x = 120;
					hPos = 122;
					hPos2 = 17;

					imageIndex = GameConstants.cars[modeValue][1];
					frameStart = 0;

					hPos3 = (240 - sprites[imageIndex].getFrameWidth(0)) >> 1;
					ii = 260;
				}

				fonts[0].setPalette(1);
				fonts[0].setPalette(0);
				drawText(text, 0, x, hPos, hPos2);
				
				clip(0, 0, 240, 320);
				
				// Page 0 draws a carSprites module over the full 320-pixel height. The other pages
				// draw a sprites frame clipped to 280 pixels.
				if (stageMenuPage == 0)
				{					
					carSprites[imageIndex].setPalette(0);
					carSprites[imageIndex].drawModule(graphics, frameStart, hPos3, ii, 0);
				}
				else
				{
					clip(0, 0, 240, 280);
					sprites[imageIndex].drawFrame(graphics, frameStart, hPos3, ii, 0);
				}
				
				clip(0, 0, 240, 320);

				drawn++;
			}
			itemCount++;
		}

		/***************** SCROLL BAR ****************/
		if (stageMenuScroll > 0)
			sprites[47].drawFrame(graphics, 6, 120, 115, 2);
		
		if (stageMenuScroll + 3 < itemCount)
			sprites[47].drawFrame(graphics, 6, 120, 270, 0);
		
		/***************** PUSH START *******************/
		if (FontTable.languages[languageIndex] == "_PL") // Polish text is placed differently
		{
			// Polish text never hides. It jumps between x 20 and x -35, and is at 20 only when
			// frameCount % 15 is 11 to 14. Other languages show for 10 of every 15 frames.
			int startX = frameCount % 15 > 10 ? 20 : -35;
				
			fonts[0].setPalette(4);
			drawText(Util.getText(332), 0, startX, 308, 20); 
		}
		else if (frameCount % 15 < 10)
		{
			fonts[0].setPalette(4);
			drawText(Util.getText(332), 0, 120, 308, 17);		
		}

		// A negative key state counts as pressed. Confirm moves to the next page and resets the
		// scroll, except on page 4.
		if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) // confirm
		{
			if (stageMenuPage == 4)
				startApp();
			else
			{
				stageMenuPage ++;
				stageMenuScroll = 0;
			}
		}
		
		/***************** KEYS  ****************/
		if (keyStates[11] < 0 || keyStates[3] < 0) // key_up
		{
			if (stageMenuScroll > 0)
				stageMenuScroll--;
		}
		else if (keyStates[12] < 0 || keyStates[9] < 0) // key_down
		{
			if (stageMenuScroll + 3 < itemCount)
				stageMenuScroll++;
		}					
	}

	/**
	 * Returns the first code in systemLang found inside the upper-cased locale, or -1 if none is
	 * found or the property is null. The codes must be upper case to match.
	 */
	private static int findLocaleIndex(String[] systemLang) {
		final String pl = System.getProperty("microedition.locale");
		if (pl == null)
			return -1;

		int i = 0;
		final String pl_locale = pl.toUpperCase();
		while (i < systemLang.length && pl_locale.indexOf(systemLang[i]) == -1) {
			i++;
		}
		return i < systemLang.length ? i : -1;
	}

	private static void updateNameEntry() throws Exception 
	{
		final int ROALL = mapGrid.length ;
		final int COALL = mapGrid[0].length ;
		
		levelName = Util.getText(351);
 
		// A non-empty stored name skips the entry screen entirely. Otherwise the grid's fixed keys
		// are set before the first drawing.
		if (needsRedraw3)
		{			
			if (levelName != null && levelName.length() > 0)
			{
				if (matchIndex == 17)
					enterState(0);
				else
					setJunction();
				return;
			}

			cursorCol = 0;
			cursorCol2 = 0;

			levelName = new String();

			mapGrid[ROALL-1][0] = " ";
			mapGrid[ROALL-2][2] = Util.getText(2);
			mapGrid[ROALL-2][COALL-3] = Util.getText(0);

			pushGraphics();

			sprites[33].drawFrame(graphics, 11, 120, 320, 2);
			sprites[33].drawFrame(graphics, 11, 120, 0, 0);

			fonts[1].setPalette(1);				
			drawText(Util.getText(182), 1, 120, 35, 17);

			sprites[33].drawFrame(graphics, 32, 120, 60, 0);
			sprites[33].drawFrame(graphics, 25, 120, 60, 0);

			popGraphics();
		}
		
		/******************** UPDATE ****************/
		drawBackImage();
 
		// Each cell is 20 pixels plus a 2-pixel gap, and xx0 is the rightmost cell. For example,
		// COALL 10 gives rowWidth 218 and xx0 = 11 + 218 - 20 = 209.
		final int rowWidth = 22 * COALL - 2;
		final int xx0 = ((240 - rowWidth) >> 1) + rowWidth - 20;
		int xx = xx0;
		int yy = 110;
		int cellWidth = 20;
		// keys are drawn right to left; an empty cell widens the key to its left
		for(int k=0;k < ROALL;k++)
		{
			for(int s=COALL-1;s>=0;s--)
			{
				if (mapGrid[k][s] != null)
				{
					if (cursorCol == k && cursorCol2 == s)
					{
						graphics.setColor(0x183038);
						graphics.fillRect(xx, yy, cellWidth, 24);
						fonts[0].setPalette(1);
					}
					else
						fonts[0].setPalette(0);

					graphics.setColor(0xFFFFFF);
					graphics.drawRect(xx, yy, cellWidth - 1, 23);

					drawText(mapGrid[k][s], 0, xx + (cellWidth >> 1), yy + 12, 3);
					cellWidth = 0;
				}
				else
					cellWidth += 2;
				xx -= 22;
				cellWidth += 20;
			}
			xx = xx0;
			cellWidth = 20;
			yy += 26;
		}

		fonts[1].setPalette(1);
		drawText(levelName, 1, 120, 66, 17);
		
		// The cursor blinks for 5 of every 10 frames, and only while the name is under the
		// 8-character limit. An empty name centres it at 120.
		if (levelName.length() < 8 && (frameCount % 10 < 5))
		{
			fonts[1].layoutText(levelName, 0, levelName.length());
			final int x = Sprite.textWidth;
			
			int cursorX = ((240 - x) >> 1) + x + 2;
			int anchor = 20;

			if (x <= 0)
			{
				cursorX = 120;
				anchor = 17;
			}
			
			drawText("_", 1, cursorX, 66, anchor);
		}		
		
		showText(Util.getText(2), Util.getText(1));
		
		/**************** KEYS ***************/
		if (keyStates[18] < 0 || keyStates[15] < 0 || keyStates[6] < 0) // Zatwierdz
		{
			final String elem = mapGrid[cursorCol][cursorCol2];
			final int len = levelName.length();

			if (elem.equals(Util.getText(0))) // |zatwierdz|
			{
				// A space is only added after a first character, so the name never starts with
				// one. That stops the trim loop before the string is empty.
				if (len > 0)
				{
					//check spaces
					while (levelName.substring(levelName.length()-1).equals(" "))
						levelName = levelName.substring(0,levelName.length()-1);

					// A failed save is only logged, and the screen still returns to state 0.
					try
					{
						saveGameData();
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}

					enterState(0);
				}
			}
			else
			{
				if (elem.equals(" ")) // |spacja|
				{
					if (len > 0 && len < 8)
						levelName += " ";
				}
				else if (elem.equals(Util.getText(2))) //|usun| 
				{
					if (len > 0)
						levelName = levelName.substring(0, len - 1);
				}
				else
				{
					if (len < 8)
						levelName += elem;
				}
			}
		}

		if (keyStates[11] < 0 || keyStates[3] < 0) // góra
		{
			// Rows and columns wrap around. Every move except right then slides left off an empty
			// cell.
			cursorCol = (cursorCol + ROALL - 1) % ROALL;		
			moveCursorSkipEmpty(-1);
		}
		else if (keyStates[12] < 0 || keyStates[9] < 0) // down
		{
			cursorCol = (cursorCol + 1) % ROALL;		
			moveCursorSkipEmpty(-1);
		}
		else if (keyStates[13] < 0 || keyStates[5] < 0) // left
		{
			cursorCol2 = (cursorCol2 + COALL - 1) % COALL;
			moveCursorSkipEmpty(-1);
		}
		else if (keyStates[14] < 0 || keyStates[7] < 0) // right
		{
			cursorCol2 = (cursorCol2 + 1) % COALL;		
			moveCursorSkipEmpty(1);
		}

		if (keyStates[19] < 0) // back
		{
			setJunction();
			levelName = null;
		}
	}

	/**
	 * Steps through the current row, wrapping, until it finds a non-null cell. If the whole row is
	 * empty, the cursor stays where it is.
	 */
	private static void moveCursorSkipEmpty(int step) 
	{
		if  (mapGrid[cursorCol][cursorCol2] == null)
		{				
			final int COALL = mapGrid[0].length ;
			int k = cursorCol2;
			while (true)
			{
				k +=step;
				k = (k + COALL) % COALL;
				if ( k ==cursorCol2 )
					break;//nie ma zadnego do wybrania
				if (mapGrid[cursorCol][k] != null)
				{
					cursorCol2 = k;
					break;
				}
			}
		}
	}

	private static void resetParticle(int p) {
		particle_shape[p] = (short)Util.random(0, 2);
		// particle_shape picks one of the first segments. dx spreads splashes 300 units beyond
		// each road edge, and dy is scaled by >>12 against the segment direction.
		particle_dx[p] = Util.random(-(roadHalfWidth + 300), roadHalfWidth + 300);
		particle_dy[p] = Util.random(0, 1024);
		
		particle_frame[p] = 0;
	}

	private static void spawnParticle(int p) {
		if (B_POCKMODE == 2) {				

			int speedFactor = 1;
			// Faster cars spread the rain more. For x = 200 at factor 3, the drift is 80 * 3 / 80
			// = 3 pixels per frame.
			if (playerCar.speed > 341333) {
				speedFactor = 3;
			} else if (playerCar.speed > 227555) {
				speedFactor = 2;
			}
			
			particleX[p] = Util.random(0, 240);
			// Drops start at or above y 54 and are only drawn once they fall past it.
			particleY[p] = Util.random(-100, 54); 
			
			int offsetX = particleX[p] - 120; 
		 
			particleDx[p] = (byte)(offsetX * speedFactor / 80);			
			particleDy[p] = 15;  			

			particleColor[p] = (byte)Util.random(0, palette.length - 1);
		}
	}
	
	private static void spawnParticleBatch(int v) {
		// Slots come in blocks of 15 within 0..104, so the rain arrays need 105 entries. A batch
		// fills B_POCKFREQ*15/4 slots: 3, 7, 11 or 15.
		int g3 = ((v + currentParticle) * 15) % 105;

		for(int k = 0; k < 15; k++) {			
			if (k < B_POCKFREQ * 15 / 4) {
				spawnParticle(g3+k);
			}
		}
	}

	private static void initParticles()
	{
		B_POCKMODE = 0;
		// Both ticks start equal, so the first update does not count as a section change.
		currentTick = trackSection;
		lastTick = trackSection;
		currentParticle = 0;

		for(int k=0;k< 8;k++)
			spawnParticleBatch(k);

		for(int k = 0; k < 15; k++)
			resetParticle(k);
	}

	private static void updateEffects(boolean M) 
	{
		if (!M) return;

		currentTick = trackSection;

		if (currentTick != lastTick) { 
			currentParticle ++;							
			currentParticle %= 8;
			
			lastTick = currentTick;
			spawnParticleBatch(7);
		}
		
		B_POCKMODE = 0;
		
		if (playerCar.segment > 0 && playerCar.segment <= segmentCount) {

			// edgeData holds triples of (level, segment, offset), and the level is interpolated
			// linearly. For b0 1000, b1 2000, levels 100 to 200 and g3 1500, the level is 150.
			int g3 = playerCar.segment * segmentLength + playerCar.x;
			for(int k = 0; k < edgeCount - 1; k++) {
				final int x0 = edgeData[k * 3 + 0], d0 = edgeData[k * 3 + 1], sec1 = edgeData[k * 3 + 2];
				final int b0 = d0 * segmentLength + sec1;
				final int x1 = edgeData[(k + 1) * 3 + 0], d1 = edgeData[(k + 1) * 3 + 1], sec2 = edgeData[(k + 1) * 3 + 2];
				final int b1 = d1 * segmentLength + sec2;
			 
				if (g3 >= b0 && g3 <= b1) { 
					weatherLevel = (g3 - b0) * (x1 - x0) / (b1 - b0) + x0;
					
					if (weatherLevel >= 140)  
						Util.random(0, 100);
					
					if (weatherLevel >= 155)
					{
						B_POCKMODE = 2;						
						
						if (weatherLevel >= 200) 
							B_POCKFREQ = Util.random(3, 4);					
						else					
							B_POCKFREQ = Util.random(1, 2);					
					}	
					else
					{
						B_POCKMODE = 0;
					}
					break;
				}
			}		
		} 

		// B_POCKFREQ keeps its last value when rain stops, and it indexes both tables.
		particleCount = Palettes.TAB_STOPS[B_POCKFREQ];	
		min0 = Palettes.LETTER_OFFSETS[B_POCKFREQ];	
	}
	
	// true = also advance the particles
	private static void drawEffects(Graphics g, boolean M) {
		if (B_POCKMODE == 0 || B_POCKFREQ == 0)
			return;

		resetClip();
		
		if (B_POCKMODE == 2) {		
			int g3 = visibleSegments[0];
			byte b8 = roadFlags[g3];
			// No weather is drawn when both top flag bits of the nearest visible segment are set.
			if ((b8 & 0xc0) == 0xc0)
				return;

			for(int k = 0; k < particleCount;k++)
			{	
				if (k < particleCount && particleY[k] > 54)
				{
					g.setColor(palette[particleColor[k]]);
					int lineLength = Util.random(20, 25) - particleDx[k];
					g.drawLine(particleX[k], particleY[k], particleX[k] + particleDx[k], particleY[k] + lineLength);	
				}
					
				if (M) {
					particleX[k] += particleDx[k];	
					// Drops accelerate by 2 per frame and respawn once they leave 0..240
					// horizontally or pass y 289.
					particleDy[k] += 2;
					particleY[k] += particleDy[k];				
					
					if (particleX[k] < 0 || particleX[k] > 240 ||
						particleY[k] > 289)
					{	
						spawnParticle(k);
					}
				}
				
				if (k < min0)
				{
					final short tile = particle_shape[k];
					final int b4 = (segmentDirZ[tile] * particle_dy[k] >> 12) + segmentZ[tile];	
					// Splashes are projected only in front of the camera: x = 120 +
					// X*cameraHeight/Z and y = horizonY - Y*cameraHeight/Z.
					if(b4 > 0)
					{
						int h = 120 + ((segmentDirX[tile] * particle_dy[k] >> 12) + particle_dx[k] + segmentX[tile]) * cameraHeight / b4;

						final int v25 = (segmentDirY[tile] * particle_dy[k] >> 12) + segmentY[tile];

						final int sy = horizonY - v25 * cameraHeight / b4;

						Vehicle.splashSprite.drawAnimationFrame(graphics, 2, particle_frame[k], h, sy, 0);		

						if (M) {
							particle_frame[k]++;
							
							// A splash shows frames 0 and 1, then is placed somewhere new.
							if (particle_frame[k] == 2) {
								resetParticle(k);
							}
						}
					}
				}
			} // for
		} //mode 
	}
}
