/*
 * Drives the main menu and the car, location and bet screens with the emulator's key presses and
 * taps. It also calls updateRaceState directly on statics set by race. The class boots once, which
 * ends in state 16, and each test clears keys, pointer and any open dialog first. open enters a
 * screen the way a menu row's enterSubmenu does, after resetMenu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main menu, car, location and bet screens through Game's state machine, and the race rules
 * of updateRaceState.
 */
public class ScreensTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emulator.boot();
        assertEquals(16, Game.state);
    }

    @Before
    public void clearKeys() throws Exception {
        Emulator.call("clearCodes");
        Emulator.call("clearPointerState");
        Game.dialogOpen = false;
    }

    private static void frame() throws Exception {
        Emulator.frame();
    }

    private static void press(char key) throws Exception {
        Emulator.press(key);
    }

    private static void tap(int x, int y) throws Exception {
        Emulator.tap(x, y);
    }

    private static void entered() throws Exception {
        Emulator.entered();
    }

    /** Opens a screen as enterSubmenu does from menu row `from`. */
    private static void open(int from, int index) throws Exception {
        // The from row is set before enterSubmenu runs, so the screen opens as it would from that
        // row.
        Emulator.call("resetMenu", from);
        Emulator.call("enterSubmenu", index);
        entered();
    }

    @Test
    public void mainMenuMovesWithKeysAndTouchAndEntersItsRows() throws Exception {
        Emulator.call("setScreen", 17);
        entered();
        int[] rows = Game.activeItemIds;
        press('8');
        assertEquals(1, Game.menuSelection[0]);
        // Two presses of 2 from row 1 wrap past row 0 to the last row.
        press('2');
        press('2');
        assertEquals(rows.length - 1, Game.menuSelection[0]);
        // Row 2 is the options (165), opened by a tap on its box.
        tap(120, 92 + 2 * 35 + 15);
        assertEquals(19, Game.state);
        Emulator.call("goBack");
        entered();
        assertEquals(17, Game.state);
        assertEquals(2, Game.menuSelection[0]);
        // Row 1 is the career, which starts at the name entry.
        press('2');
        press('5');
        assertEquals(22, Game.state);
    }

    @Test
    public void carSelectPicksAnOwnedCarAndItsColour() throws Exception {
        // Ownership 2 is owned, 1 is for sale and 0 is locked, as the buy test below shows;
        // settings[0] = 1 opens the list on car 1.
        Game.carOwnership[0] = 2;
        Game.carOwnership[1] = 2;
        Game.carOwnership[2] = 0;
        Game.carParts[0][0] = 0;
        Game.settings[0] = 1;
        open(15, 0);
        assertEquals(28, Game.state);
        assertEquals(1, Game.menuSelection[Game.activeSlot]);
        // A locked car does nothing on confirm.
        press('6');
        press('5');
        assertEquals(28, Game.state);
        // Each tap at (20, 125) steps the list left, from car 2 to 1 to 0.
        tap(20, 125);
        tap(20, 125);
        assertEquals(0, Game.menuSelection[Game.activeSlot]);
        // 8 changes the colour of car 0, which is read after a frame.
        press('8');
        frame();
        assertEquals(1, Game.carParts[0][0]);
        press('5');
        assertEquals(0, Game.settings[0]);
        assertEquals(23, Game.state);
    }

    @Test
    public void aCarForSaleIsBoughtThroughTheDialog() throws Exception {
        Game.carOwnership[2] = 1;
        Game.settings[0] = 1;
        Game.money = 100000;
        open(15, 0);
        press('6');
        press('5');
        assertTrue(Game.dialogOpen);
        // Right is yes.
        press('6');
        press('5');
        assertFalse(Game.dialogOpen);
        assertEquals(2, Game.carOwnership[2]);
        // The price comes from carInfo[2][7].
        assertEquals(100000 - Game.carInfo[2][7], Game.money);
        assertEquals(28, Game.state);
    }

    @Test
    public void locationSelectOpensOnlyAnUnlockedLocation() throws Exception {
        Game.settings[1] = 0;
        // With these results, location 1 does not open on 5, while location 2 does.
        Game.eventResults[1][0] = 0;
        Game.eventResults[2][0] = 1;
        open(15, 3);
        assertEquals(26, Game.state);
        press('6');
        press('5');
        assertEquals(26, Game.state);
        // The tap at (215, 150) steps right from 1 to 2, and the tap at (120, 260) confirms.
        tap(215, 150);
        assertEquals(2, Game.menuSelection[Game.activeSlot]);
        tap(120, 260);
        assertEquals(2, Game.settings[1]);
        assertEquals(27, Game.state);
    }

    @Test
    public void betSelectPutsTheChosenBetInSettings() throws Exception {
        Game.settings[1] = 0;
        Game.settings[2] = 0;
        Game.settings[3] = 0;
        // settings[3] takes the index of the tile placed, and the race start (40) follows.
        Game.money = 2500;
        open(4, 1);
        assertEquals(34, Game.state);
        // A tap on the second tile selects it, a second tap places the bet.
        tap(88, 150);
        tap(88, 150);
        assertEquals(1, Game.settings[3]);
        assertEquals(40, Game.state);
    }

    /**
     * Sets the statics updateRaceState reads: lap 2 of 3, place 1, the target times 30000, 40000
     * and 50000, the elapsed time, the crash penalty and a frameDelta of 100.
     */
    private static void race(int mode, int elapsed, long penalty) {
        Game.player = new Vehicle(0);
        Game.player.lap = 2;
        Game.lapCount = 3;
        Game.raceOver = false;
        Game.gameMode = mode;
        Game.racePlace = 1;
        Game.cursorPositions = new int[] {30000, 40000, 50000};
        Game.elapsedMs = elapsed;
        Game.crashTime = penalty;
        Game.frameDelta = 100;
    }

    @Test
    public void modeTwoCountsItsClockAndEndsWonAtTheLastTarget() throws Exception {
        race(2, 45000, 0);
        Emulator.call("updateRaceState");
        // Each call adds frameDelta to the clock: 45000 + 100.
        assertEquals(45100, Game.elapsedMs);
        assertEquals(2, Game.player.lap);
        // 49950 + 100 = 50050 passes the last target, 50000, so the race ends won with lap
        // lapCount + 1 = 4.
        race(2, 49950, 0);
        Emulator.call("updateRaceState");
        assertEquals(4, Game.player.lap);
    }

    @Test
    public void modeThreeTimesOutLostPastTheSlowestTarget() throws Exception {
        // 45100 plus 4 seconds of penalty is 49100, under 50000; 46100 plus 4000 passes it, ending
        // lost in place 3.
        race(3, 45000, 4);
        Emulator.call("updateRaceState");
        assertEquals(2, Game.player.lap);
        assertEquals(1, Game.racePlace);
        race(3, 46000, 4);
        Emulator.call("updateRaceState");
        assertEquals(4, Game.player.lap);
        assertEquals(3, Game.racePlace);
    }

    @Test
    public void noRuleRunsOnceTheRaceIsOver() throws Exception {
        race(3, 60000, 0);
        // raceOver stops the time-out and viewMode -1 stops the clock, so neither the lap nor the
        // elapsed time changes.
        Game.raceOver = true;
        Emulator.call("updateRaceState");
        assertEquals(2, Game.player.lap);
        race(2, 60000, 0);
        Game.player.viewMode = -1;
        Emulator.call("updateRaceState");
        assertEquals(60000, Game.elapsedMs);
    }
}
