import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A race as a player runs it: the quick race, the race itself, its pause menu and a lost race. */
public class RaceJobsTest {
    private Game game;

    @Before
    public void boot() throws Exception {
        game = Emulator.boot();
        Game.dialogOpen = false;
        Game.frameDelta = 66;
        Game.musicEnabled = false;
    }

    /** Back to the main menu, which loads the menus again. */
    @After
    public void leave() throws Exception {
        Game.justResumed = false;
        if (Game.state >= 40 || Game.state == 0) {
            Game.raceOver = false;
            DataReader.stopSound(0);
            Emulator.call("setScreen", 42);
            until(17);
        } else if (Game.state == 13) {
            // The results (36) are the career's; the menu takes over from there.
            until(36);
            DataReader.stopSound(0);
            Emulator.call("setScreen", 17);
        }
    }

    private static void press(char... keys) throws Exception {
        Emulator.press(keys);
    }

    private static void until(int state) throws Exception {
        for (int i = 0; i < 3000 && Game.state != state; i++) {
            Emulator.frame();
            // 5 continues the result overlay once it waits for a key.
            if (Game.state == 48 && Game.raceOver && i % 50 == 49) {
                Emulator.press('5');
            }
        }
        assertEquals(state, Game.state);
    }

    /** Event 0 of location 0 (a mode-0 race) as the career starts it, up to the race. */
    private static void race() throws Exception {
        race(0, 0);
    }

    /** An event of a location as the career starts it, up to the race. */
    private static void race(int location, int event) throws Exception {
        Game.quickRace = false;
        Game.settings[1] = (byte) location;
        Game.settings[2] = (byte) event;
        Emulator.call("setScreen", 40);
        until(48);
    }

    /** Over the ramp of segment 107: the jump photo (50), then the race again. */
    private static void jump(Vehicle p) throws Exception {
        p.placeAt(p.lap, 106, 0, 1000);
        Emulator.frame();
        assertEquals(50, Game.state);
        Emulator.frame();
        assertEquals(48, Game.state);
    }

    /** The player's car wrecks (49), respawns (52) and races on. */
    private static void wreckAndRespawn() throws Exception {
        Game.player.collided = true;
        Game.player.crashTimer = 0;
        Emulator.frame();
        assertEquals(49, Game.state);
        until(52);
        until(48);
    }

    private static void finishLost() throws Exception {
        Game.player.lap = Game.lapCount + 1;
        Game.racePlace = 7;
        until(46);
        assertFalse(Game.raceWon);
    }

    @Test
    public void aQuickRaceLoadsAnUnlockedLocationCountsDownAndEndsInTheMenu() throws Exception {
        // Only location 0 is unlocked.
        int[] event = Game.animParams[0][0];
        int need = event[2];
        Game.rankTier = -1;
        event[2] = -1;
        Game.settings[4] = -1;
        try {
            Emulator.call("setScreen", 17);
            Emulator.entered();
            Emulator.press('5');
            until(51);
        } finally {
            event[2] = need;
            Game.rankTier = 0;
        }
        assertTrue(Game.quickRace);
        assertEquals(0, Game.quickRaceIndex);
        assertEquals(event[0], Game.gameMode);
        // Launch revs: 5 held over the last four frames of the count (270 ticks each) reaches
        // the launch window; held longer or not at all, it misses.
        while (Game.introPhase < 7 || Game.introTimer <= 2457 - 4 * 270) {
            Emulator.frame();
        }
        game.keyPressed('5');
        until(48);
        game.keyReleased('5');
        assertEquals(4096, Game.boostMeter);
        assertTrue((Game.hudDirtyFlags & 0x80000) != 0);
        until(42);
        assertTrue(Game.raceOver);
        until(17);
        assertFalse("the menus end the quick race", Game.quickRace);
    }

    @Test
    public void aRaceSteersBrakesJumpsWrecksRespawnsAndEndsByItsRule() throws Exception {
        race();
        Vehicle p = Game.player;
        Emulator.frames(60);
        assertTrue("it drives off", p.speed > 0);
        int lateral = p.lateral;
        game.keyPressed('4');
        Emulator.frames(3);
        game.keyReleased('4');
        assertTrue("4 steers left", p.lateral < lateral);
        int speed = p.speed;
        game.keyPressed('8');
        Emulator.frames(3);
        game.keyReleased('8');
        assertTrue("8 brakes", p.speed < speed);
        // Over the ramp at 200 km/h: the photo, its prize and its popup.
        int cash = Game.cash;
        p.speed = 56 << 12;
        jump(p);
        assertTrue(Game.cash > cash);
        assertTrue(Game.popupTimer > 0);
        // A wreck costs half the cash; the car respawns and races on.
        cash = Game.cash;
        wreckAndRespawn();
        assertEquals(cash - cash / 2, Game.cash);
        assertFalse(p.collided);
        // Mode 0 ends past the last lap; a place in the first three wins.
        p.lap = Game.lapCount + 1;
        Game.racePlace = 2;
        Emulator.frame();
        assertTrue(Game.raceOver);
        assertTrue(Game.raceWon);
        until(42);
    }

    @Test
    public void nitroPastTopGearDrawsTheSpeedArrowsInTheRaceAndInTheJumpPhoto() throws Exception {
        race();
        Vehicle p = Game.player;
        Emulator.frames(60);
        Vehicle.nitroTime = 20000;
        p.speed = p.gearSpeeds[3] + (20 << 12);
        Emulator.frames(3);
        assertEquals(3, p.effectLevel);
        assertEquals(48, Game.state);
        jump(p);
    }

    @Test
    public void rainFallsOnItsStretchOfLocation1() throws Exception {
        race(1, 3);
        Vehicle p = Game.player;
        p.placeAt(p.lap, 128, 0, 0);
        Emulator.frame();
        assertEquals("the keypoints rise to 200 at segment 128", 2, Game.rainMode);
        p.placeAt(p.lap, 20, 0, 0);
        Emulator.frame();
        assertEquals(0, Game.rainMode);
    }

    @Test
    public void aMode5RespawnBeforeLap2ShowsItsPanel() throws Exception {
        race(1, 2);
        assertEquals(5, Game.gameMode);
        int offset = Game.startOffset;
        wreckAndRespawn();
        assertEquals(offset + 30, Game.startOffset);
        Emulator.frames(3);
        assertTrue(Game.fadeCounter > 0);
    }

    @Test
    public void thePauseMenuResumesRestartsTogglesHelpsQuitsAndExitsWithItsConfirmations() throws Exception {
        race();
        Emulator.tap(18, 72);
        assertEquals(44, Game.state);
        press('5');
        Emulator.frame();
        assertEquals("resumed", 48, Game.state);
        // Restart: no keeps the race, yes starts it again.
        Emulator.tap(18, 72);
        press('6', '5');
        assertEquals(45, Game.state);
        press('5');
        assertEquals(44, Game.state);
        press('6', '5', '6', '5');
        assertEquals(51, Game.state);
        until(48);
        // Sound and units change in place.
        Emulator.tap(18, 72);
        boolean sound = Game.musicEnabled;
        boolean units = Game.metricUnits;
        press('6', '6', '5', '6', '5');
        assertEquals(44, Game.state);
        assertEquals(!sound, Game.musicEnabled);
        assertEquals(!units, Game.metricUnits);
        press('5', '4', '5');
        // Instructions: two pages, back returns.
        press('6', '6', '5');
        assertEquals(47, Game.state);
        press('6');
        assertEquals(1, Game.menuSelection[1]);
        Emulator.tap(210, 305);
        assertEquals(44, Game.state);
        // Exit: no stays, yes goes to the exit sequence (0).
        press('6', '6', '5');
        assertEquals(45, Game.state);
        press('5', '4', '5', '6');
        // The release is seen on the third frame; the exit sequence itself is not run.
        game.keyPressed('5');
        Emulator.frame();
        game.keyReleased('5');
        Emulator.frames(2);
        assertEquals(0, Game.state);
        // Quit race, confirmed, leaves for the menu.
        Game.state = 44;
        Game.menuSelection[0] = 5;
        press('5', '6', '5');
        assertEquals(42, Game.state);
        until(17);
        assertEquals(sound, Game.musicEnabled);
        assertEquals(units, Game.metricUnits);
    }

    @Test
    public void aLostRaceOffersRetryOrLeave() throws Exception {
        race();
        finishLost();
        press('6', '5');
        assertEquals("retry", 51, Game.state);
        assertFalse(Game.raceOver);
        assertEquals(0, Game.player.lap);
        until(48);
        finishLost();
        press('4', '5');
        assertEquals("leave", 42, Game.state);
        until(13);
        assertEquals("to the results", 36, Game.returnScreen);
    }

    @Test
    public void aRaceHiddenAndShownAgainOpensItsPauseMenu() throws Exception {
        race();
        // The loop thread draws nothing while started is off, so the test runs the frames.
        Game.started = false;
        GloftASP4.instance.pauseApp();
        assertTrue(Game.paused);
        Emulator.resumeApp();
        assertFalse(Game.paused);
        Game.paused = true;
        Game.started = true;
        // as drawFrame hands the resume to the next frame
        Game.justResumed = Game.resumed;
        Game.resumed = false;
        Emulator.frame();
        Game.justResumed = false;
        assertEquals(44, Game.state);
        press('5');
        Emulator.frame();
        assertEquals(48, Game.state);
    }
}
