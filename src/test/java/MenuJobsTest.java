/*
 * Plays the menus end to end through the emulator with key presses and taps, and asserts Game's
 * state numbers and the values saved with it. Each test starts with no key or pointer held and a
 * frameDelta of 100. Afterwards each test sets the more-games text back to "PORTAL", clears
 * digitsReady and reopens the main menu (17), so the tests do not depend on their order.
 * Persistence is checked by changing a static, calling loadGame and seeing the saved value come
 * back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start, the options (sound, units, language, help, about, reset), the stats, the exit
 * dialogs, the save on exit and the pause of the MIDlet, played with keys and taps.
 */
public class MenuJobsTest {
    /**
     * Booted once for the whole class, so the tests share Game's statics and the record store.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Emulator.boot();
    }

    @Before
    public void clearKeys() throws Exception {
        Emulator.call("clearCodes");
        Emulator.call("clearPointerState");
        Game.frameDelta = 100;
    }

    @After
    public void backToTheMenu() throws Exception {
        Game.inputText = "PORTAL";
        Game.digitsReady = false;
        Emulator.call("setScreen", 17);
        Emulator.entered();
    }

    private static void press(char key) throws Exception {
        Emulator.press(key);
    }

    private static void tap(int x, int y) throws Exception {
        Emulator.tap(x, y);
    }

    /**
     * Reads a private static of DataReader by reflection, such as packNames or volumes.
     */
    private static Object reader(String name) throws Exception {
        Field f = DataReader.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Runs frames until a state, and returns the states passed on the way, as "2 12 13". */
    private static String until(int state) throws Exception {
        StringBuilder seen = new StringBuilder();
        // At most 400 frames are run, and a state is added only when it differs from the last one
        // added. So states 2, 2, 12 give "2 12", and the assert fails if the target state is never
        // reached.
        for (int i = 0; i < 400 && Game.state != state; i++) {
            Emulator.frame();
            if (!seen.toString().endsWith(" " + Game.state)) {
                seen.append(' ').append(Game.state);
            }
        }
        assertEquals(state, Game.state);
        return seen.toString().trim();
    }

    /** Taps a main-menu row by its text id. */
    private static void menu(int item) throws Exception {
        Emulator.call("setScreen", 17);
        Emulator.entered();
        // Rows start at y 92 and are 35 apart, and the tap lands 15 below a row's top, so row 2 is
        // tapped at y 177. An id that is not in activeItemIds runs the search past the array's
        // end.
        int row = 0;
        while (Game.activeItemIds[row] != item) {
            row++;
        }
        tap(120, 92 + row * 35 + 15);
    }

    private static void options() throws Exception {
        // Text id 165 is the options row, which opens state 19; one frame then runs on it.
        menu(165);
        assertEquals(19, Game.state);
        Emulator.frame();
    }

    /** Starts the game afresh from state 1; statics a new start would have are set back. */
    private static void restart() throws Exception {
        // stepIndex 0 and firstLaunch true let state 1 run its start-up steps again without a new
        // MIDlet.
        Game.stepIndex = 0;
        Game.firstLaunch = true;
        Emulator.call("setScreen", 1);
    }

    @Test
    public void firstStartShowsSplashLanguageAndSoundPromptsThenTitleAndMenu() throws Exception {
        // With no saved record, the start passes the language prompt (12) and later the sound
        // prompt (15).
        RecordStore.deleteRecordStore("Asphalt4");
        restart();
        assertEquals("1 2 12", until(12));
        assertEquals(0, Game.languageIndex);
        // 4 from language 0 wraps to the last language, 8; two presses of 6 then wrap through 0 to
        // 1 before 5 confirms.
        press('4');
        assertEquals(8, Game.languageIndex);
        press('6');
        press('6');
        press('5');
        assertEquals("13 15", until(15));
        Emulator.frame();
        assertEquals(1, Game.languageIndex);
        // The sound prompt opens with its cursor on row 1, which 5 takes as music on.
        assertEquals(1, Game.menuSelection[0]);
        press('5');
        assertTrue(Game.musicEnabled);
        assertEquals("13 16", until(16));
        assertEquals(0, DataReader.soundStates[0]);
        press('5');
        assertEquals(17, Game.state);
        assertEquals(6, Game.activeItemIds.length);
    }

    @Test
    public void languageRowCyclesTheLanguagesLoadsTheirPackAndSavesTheChoice() throws Exception {
        Game.languageIndex = 0;
        options();
        // A tap on the language row moves to the next language and reloads its text pack, here
        // "/3_FR".
        tap(180, 168);
        assertEquals(1, Game.languageIndex);
        assertEquals("/3_FR", ((String[]) reader("packNames"))[0]);
        assertEquals("Quick race", DataReader.getString(163));
        Game.languageIndex = 8;
        // The tap leaves the cursor on the language row, so 5 steps the language too; from 8 it
        // wraps to 0.
        press('5');
        assertEquals(0, Game.languageIndex);
        assertEquals("/3_EN", ((String[]) reader("packNames"))[0]);
        Game.languageIndex = 5;
        Emulator.call("loadGame");
        assertEquals(0, Game.languageIndex);
    }

    @Test
    public void soundPromptAndOptionsTurnTheMusicOnAndOff() throws Exception {
        Emulator.call("setScreen", 15);
        Emulator.entered();
        // This tap on the prompt turns the music off; the menu track still plays, at volume 0.
        tap(120, 167);
        assertFalse(Game.musicEnabled);
        until(16);
        assertEquals(0, DataReader.soundStates[0]);
        assertTrue(DataReader.isPlaying(0));
        assertEquals(0, ((int[]) reader("volumes"))[0]);
        options();
        // Opening the options stops the track, and the sound row turns music on with volume 100.
        assertFalse(DataReader.isPlaying(0));
        tap(180, 118);
        assertTrue(Game.musicEnabled);
        assertEquals(100, ((int[]) reader("volumes"))[0]);
        Game.musicEnabled = false;
        // loadGame restores true, so the toggle was saved; 5 on the still-selected row turns it
        // off again.
        Emulator.call("loadGame");
        assertTrue(Game.musicEnabled);
        press('5');
        assertFalse(Game.musicEnabled);
        assertEquals(0, ((int[]) reader("volumes"))[0]);
    }

    @Test
    public void unitsRowSwitchesTheSpeedShownBetweenKmhAndMph() throws Exception {
        Game.metricUnits = true;
        options();
        // 100 << 12 reads 360 in km/h and 223 in mph.
        assertEquals(360, Emulator.call("scaleFixed", 100 << 12));
        // 8 moves to the units row before 5 toggles it; the tap at y 143 toggles it back.
        press('8');
        press('5');
        assertFalse(Game.metricUnits);
        assertEquals(223, Emulator.call("scaleFixed", 100 << 12));
        Game.metricUnits = true;
        Emulator.call("loadGame");
        assertFalse(Game.metricUnits);
        tap(180, 143);
        assertTrue(Game.metricUnits);
    }

    @Test
    public void helpPagesStopAtBothEndsAboutShowsTheVersionAndTheMenuCursorStaysOnItsRows()
            throws Exception {
        options();
        tap(120, 205);
        assertEquals(20, Game.state);
        // Paging stops at both ends: 4 keeps page 0, and fifteen presses of 6 stop on the last
        // page.
        press('4');
        assertEquals(0, Game.menuSelection[0]);
        tap(210, 160);
        assertEquals(1, Game.menuSelection[0]);
        for (int i = 0; i < 15; i++) {
            press('6');
        }
        assertEquals(Game.helpPageIds.length - 1, Game.menuSelection[0]);
        tap(205, 305);
        assertEquals(19, Game.state);
        tap(120, 242);
        assertEquals(21, Game.state);
        Emulator.frames(20);
        assertEquals("1.0.0", Game.statusText);
        assertTrue(Game.infoScroll > 0);
        tap(205, 305);
        assertEquals(19, Game.state);
        // Back in the main menu, the cursor the help pages turned is on a row again.
        tap(205, 305);
        assertEquals(17, Game.state);
        // One frame on the menu puts the cursor, which was left on the last help page, back on row
        // 0.
        Emulator.frame();
        assertEquals(0, Game.menuSelection[0]);
        press('8');
        assertEquals(1, Game.menuSelection[0]);
    }

    @Test
    public void resetProgressAsksFirstAndClearsTheSavedProgress() throws Exception {
        Game.money = 50000;
        Game.progress = 900;
        Game.bestRanks[0][0] = 0;
        Game.settings[1] = 2;
        options();
        // The reset row asks first (35). 5 on the default answer returns without a change, while 6
        // then 5 confirms.
        tap(120, 275);
        assertEquals(35, Game.state);
        press('5');
        assertEquals(19, Game.state);
        assertEquals(50000, Game.money);
        tap(120, 275);
        press('6');
        press('5');
        assertEquals(19, Game.state);
        Game.money = 1;
        // Setting money to 1 after the reset shows that loadGame reads the cleared save: zeros and
        // a best rank of -1.
        Emulator.call("loadGame");
        assertEquals(0, Game.money);
        assertEquals(0, Game.progress);
        assertEquals(-1, Game.bestRanks[0][0]);
        assertEquals(0, Game.settings[1]);
    }

    @Test
    public void statsScreenCountsPlacesCarsAndItemsAndGoesBack() throws Exception {
        Emulator.call("resetRecords");
        Game.bestRanks[0][0] = 0;
        Game.bestRanks[1][2] = 0;
        Game.bestRanks[2][0] = 2;
        // Ranks 0, 0 and 2 count as 2, 0 and 1 in the first three counts; one owned car (2) and
        // one set entry flag give the last two counts.
        java.util.Arrays.fill(Game.carOwnership, (byte) 0);
        Game.carOwnership[0] = 2;
        java.util.Arrays.fill(Game.entryFlags, (byte) 0);
        Game.entryFlags[1] = 1;
        menu(185);
        assertEquals(24, Game.state);
        Emulator.frame();
        assertEquals(2, Game.statCounts[0]);
        assertEquals(0, Game.statCounts[1]);
        assertEquals(1, Game.statCounts[2]);
        assertEquals(1, Game.statCounts[3]);
        assertEquals(1, Game.statCounts[4]);
        tap(205, 305);
        assertEquals(17, Game.state);
    }

    @Test
    public void exitDialogsBackOutOrQuitThroughTheExitSequence() throws Exception {
        // inputText picks the exit dialog, as the comments below show. The tap at (60, 163)
        // answers no, and 6 then 5 answers yes, reaching the exit sequence (0).
        Game.digitsReady = true;
        // more_games_status other than "ON": the yes/no dialog (18).
        Game.inputText = "PORTAL";
        menu(168);
        assertEquals(18, Game.state);
        tap(60, 163);
        assertEquals(17, Game.state);
        menu(168);
        press('6');
        press('5');
        assertEquals(0, Game.state);
        // "ON": the more games / exit dialog (53).
        Game.inputText = "ON";
        menu(168);
        assertEquals(53, Game.state);
        // Back at (205, 305) closes dialog 53; 8 then 5 takes its exit row.
        tap(205, 305);
        assertEquals(17, Game.state);
        menu(168);
        press('8');
        press('5');
        assertEquals(0, Game.state);
    }

    @Test
    public void exitSavesAndTheNextStartBringsBackProgressNameAndOptions() throws Exception {
        Game.digitsReady = true;
        Game.levelName = "ANNA";
        Game.languageIndex = 3;
        Game.metricUnits = false;
        Game.money = 12345;
        menu(168);
        press('6');
        press('5');
        Emulator.frames(4);
        assertEquals(0, Game.state);
        restart();
        // With a save present, the start skips the language prompt (12): "1 2 13 15".
        assertEquals("1 2 13 15", until(15));
        assertEquals("ANNA", Game.levelName);
        assertEquals(3, Game.languageIndex);
        assertFalse(Game.metricUnits);
        assertEquals(12345, Game.money);
        press('5');
        until(16);
    }

    @Test
    public void pausingTheMidletHoldsTheMenuClearsKeysAndPausesTheMusic() throws Exception {
        Emulator.call("setScreen", 17);
        Emulator.entered();
        int row = Game.menuSelection[0];
        Game.musicEnabled = true;
        DataReader.playSound(0, 0, 1);
        // An 8 held while the MIDlet pauses must not move the cursor; pauseApp clears keyStates,
        // and slot 9 is '8'.
        GloftASP4.gameScreen.keyPressed('8');
        GloftASP4.instance.pauseApp();
        assertTrue(Game.paused);
        assertEquals(0, Game.keyStates[9]);
        assertFalse(DataReader.isPlaying(0));
        Emulator.resumeApp();
        assertFalse(Game.paused);
        Game.paused = true;
        // paused is set again, and the 300 ms wait checks that the menu, its cursor and the
        // resumed music hold.
        Thread.sleep(300);
        assertEquals(17, Game.state);
        assertEquals(row, Game.menuSelection[0]);
        assertTrue(DataReader.isPlaying(0));
    }
}
