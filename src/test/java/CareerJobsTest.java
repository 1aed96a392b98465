import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The career as a player runs it: from the name to the race setup, and from a race's end to the save. */
public class CareerJobsTest {
    @Before
    public void boot() throws Exception {
        Emulator.boot();
        Game.dialogOpen = false;
    }

    private static void press(char... keys) throws Exception {
        Emulator.press(keys);
    }

    private static void until(int state) throws Exception {
        for (int i = 0; i < 3000 && Game.state != state; i++) {
            Emulator.frame();
            // 5 continues the result overlay at the end of a race.
            if (Game.state == 48 && i % 100 == 99) {
                Emulator.press('5');
            }
        }
        assertEquals(state, Game.state);
    }

    @Test
    public void aNewCareerChoosesCarPartItemEventAndBetForTheRace() throws Exception {
        Emulator.set("levelName", null);
        Game.settings[0] = 1;
        Game.settings[1] = 0;
        Game.settings[3] = 0;
        Game.settings[4] = -1;
        Game.carOwnership[0] = 2;
        Game.entryFlags[0] = 1;
        Game.partOwnership[2][1] = 1;
        Game.carParts[0][2] = 0;
        Game.eventResults[1][0] = 1;
        Game.eventResults[1][2] = 1;
        Emulator.call("setScreen", 17);
        Emulator.entered();
        press('8', '5');
        Emulator.frames(2);
        assertEquals(22, Game.state);
        // OK with no name stays; each tap on a key types it.
        Emulator.tap(186, 226);
        assertEquals(22, Game.state);
        Emulator.tap(32, 122);
        Emulator.tap(54, 122);
        Emulator.tap(186, 226);
        Emulator.frames(2);
        assertEquals("AB", Emulator.get("levelName"));
        assertEquals(23, Game.state);
        // Car 0.
        press('5', '4', '5');
        Emulator.frames(2);
        assertEquals(0, Game.settings[0]);
        // Tuning, group 2, part 1: refused at 1000, bought at 60000, then fitted.
        Game.money = 1000;
        press('8', '5', '6', '6', '5', '6', '5');
        assertTrue(Game.dialogOpen);
        press('5');
        assertEquals(1, Game.partOwnership[2][1]);
        Game.money = 60000;
        press('5', '6', '5');
        assertEquals(2, Game.partOwnership[2][1]);
        assertEquals(55000, Game.money);
        press('5');
        assertEquals(1, Game.carParts[0][2]);
        Emulator.tap(205, 305);
        Emulator.frames(2);
        assertEquals(23, Game.state);
        // Item 0.
        press('8', '8', '5', '5');
        Emulator.frames(2);
        assertEquals(0, Game.settings[4]);
        // Location 1, event 2 (a duel): the 5000 bet is refused at 3000, 2500 is taken.
        Game.money = 3000;
        press('8', '8', '8', '5', '6', '5', '6', '6', '5');
        Emulator.frames(2);
        assertEquals(34, Game.state);
        press('6', '6', '5');
        assertEquals(34, Game.state);
        press('4', '5');
        assertEquals(40, Game.state);
        Emulator.set("installedStats", new int[5]);
        until(41);
        assertEquals(5, Emulator.get("gameMode"));
        assertEquals("[0, 1, 2, 1, 0]", java.util.Arrays.toString(java.util.Arrays.copyOf(Game.settings, 5)));
        // The fitted part reaches the race's stats.
        assertTrue(((int[]) Emulator.get("installedStats"))[3] > 0);
        // Leave as the pause menu's quit does, back to the loaded menus.
        Emulator.set("raceOver", false);
        Emulator.call("setScreen", 42);
        until(17);
    }

    @Test
    public void aWonRaceIsTalliedRankedReportedAndSaved() throws Exception {
        Emulator.set("levelName", "AB");
        Game.settings[1] = 0;
        Game.settings[2] = 0;
        Game.settings[4] = 0;
        Game.money = 1000;
        Game.progress = 0;
        Game.bestRanks[0][0] = -1;
        Game.eventResults[0][1] = 0;
        Emulator.set("quickRace", false);
        Emulator.call("updateRank");
        Emulator.call("setScreen", 40);
        until(48);
        // The game's own cheat: 9 ends the race with a random place.
        Emulator.set("trailVisible", true);
        press('9');
        Emulator.set("trailVisible", false);
        until(36);
        int place = Game.racePlace;
        int cash = (Integer) Emulator.get("cash");
        assertEquals(((int[][]) Emulator.get("eventRewards"))[0][place], ((int[][]) Emulator.get("bonusTable"))[0][1]);
        assertEquals(1000 + cash, Game.money);
        int xp = ((int[][]) Emulator.get("eventTargets"))[0][place];
        assertEquals(xp, Game.progress);
        press('5', '5');
        assertEquals(37, Game.state);
        press('5');
        until(38);
        // Event 1 unlocked at 10 XP is in the news.
        assertTrue(((int[][]) Emulator.get("unlockEvents"))[1][0] >= 0);
        // Empty pages are skipped a frame each; the last page leaves for the garage.
        for (int i = 0; i < 6 && Game.state == 38; i++) {
            press('5');
            Emulator.frames(8);
        }
        until(23);
        RecordStore store = RecordStore.openRecordStore("Asphalt4", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
        in.skipBytes(LayoutConstants.PROGRESS_OFFSET);
        assertEquals(xp, in.readInt());
        in.skipBytes(8);
        assertEquals(1000 + cash, in.readInt());
        assertEquals(place, data[6]);
        assertEquals(1, data[LayoutConstants.EVENT_RESULTS_OFFSET + 1]);
        assertEquals(Emulator.get("playerLevel"), (int) data[4]);
    }
}
