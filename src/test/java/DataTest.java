/*
 * Runs the shipped packs through the same loaders the game uses: sprite sheets and fonts, string
 * tables for each language, event tracks, car records, part data and sounds. Game's static fields
 * are shared with any emulator that another test started. holdTheLoop therefore pauses that loop
 * before these tests fill the fields themselves. Several checks call Game's private loaders
 * through Emulator.call, and these depend on earlier steps having run, such as the loading step
 * that fills the event tables.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.Set;

import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped resources (data/MakeData.java) through the readers the game loads them with. */
public class DataTest {

    /** Keeps a game loop that another test started from opening packs meanwhile. */
    @BeforeClass
    public static void holdTheLoop() throws Exception {
        // Pausing and then sleeping lets a frame that is already running finish before any pack is
        // opened here.
        if (GloftASP4.gameScreen != null) {
            Game.paused = true;
            Thread.sleep(300);
        } else {
            // initGameData gives the sheets this decode buffer.
            Sprite.scratchPixels = new int[15000];
        }
    }

    @Test
    public void everySheetHasTheSetsSlotsPalettesAndPixelsTheScreensUse() throws Exception {
        DataReader.openPack("/5");
        // initGameData makes room for 51 sheets.
        for (int id = 0; id < 51; id++) {
            SpriteSheet sheet = new SpriteSheet();
            // Sheet 9 is loaded with frames 8-21 only, so its sets may use no other frame.
            sheet.loadFrames(DataReader.loadEntry(id), 0, id == 9 ? 8 : 0, id == 9 ? 21 : -1);
            // Each sheet needs at least 41 sets and 5 palettes.
            assertTrue("sheet " + id, sheet.partCount.length >= 41 && sheet.paletteCount >= 5);
            for (int set = 0; set < sheet.partCount.length; set++) {
                for (int part = 0; part < sheet.getPartCount(set); part++) {
                    int frame = sheet.getPartFrame(set, part);
                    // Width and height are read as unsigned bytes. Their product must fit the
                    // 15000-entry scratch buffer.
                    assertTrue((sheet.frameWidth[frame] & 0xff) * (sheet.frameHeight[frame] & 0xff) <= 15000);
                    // Frames are decoded with palette 0.
                    assertNotNull("sheet " + id + " frame " + frame, sheet.decodePixels(frame, 0));
                }
            }
        }
        // The fonts: a glyph record for each character index, and the big digits 188-197 of font 2.
        Sprite font = new Sprite();
        font.loadFrames(DataReader.loadEntry(3), 0, 0, -1);
        // More than 197 sets keeps indices 188 to 197 inside the array.
        assertTrue(font.getSlotKind(0) >= 250 && font.partCount.length > 197);
    }

    @Test
    public void fontsHaveAGlyphForEveryCharacterOfTheTexts() throws Exception {
        BitmapFont medium = new BitmapFont("/text_medium");
        BitmapFont large = new BitmapFont("/text_large");
        // Three tables are checked in each language's pack.
        for (String suffix : FontTable.languageSuffixes) {
            DataReader.openPack("/3" + suffix);
            for (int table = 0; table < 3; table++) {
                DataReader.loadStringTable(table);
                for (char c : allTexts().toUpperCase().toCharArray()) {
                    // Only characters above the space character are checked, so spaces and control
                    // characters need no glyph.
                    if (c > ' ') {
                        assertTrue("'" + c + "'", Sprite.charToGlyph(c) > 0);
                        assertTrue("'" + c + "'", medium.getCharAdvance(c) > 0 && large.getCharAdvance(c) > 0);
                    }
                }
            }
        }
    }

    private static String allTexts() {
        StringBuilder all = new StringBuilder();
        try {
            // Ids are read from 0 upward until getString throws ArrayIndexOutOfBoundsException,
            // which marks the end of the table. A table with no texts gives the empty string.
            for (int id = 0; ; id++) {
                all.append(DataReader.getString(id));
            }
        } catch (ArrayIndexOutOfBoundsException end) {
            return all.toString();
        }
    }

    @Test
    public void everyTextIdOfTheTablesHasAText() throws Exception {
        DataReader.openPack("/3_EN");
        DataReader.loadStringTable(0);
        // Every id in these lists is looked up in table 0 of the English pack.
        int[][] idLists = {Game.keyCodes, Game.mainMenuIds, Game.pauseMenuIds, Game.extraMenuIds, Game.optionMenuIds,
            Game.helpPageIds, GameConstants.garageRowTextIds, GameConstants.statLabelIds, FontTable.labelIds};
        for (int[] ids : idLists) {
            for (int id : ids) {
                hasText(id);
            }
        }
        for (int[] mode : Game.trackInfo) {
            hasText(mode[0]);
            hasText(mode[2]);
        }
        for (int[] location : Game.modeInfo) {
            hasText(location[1]);
        }
        for (int[] car : Game.carInfo) {
            hasText(car[3]);
        }
        for (int[] earning : Game.earningRows) {
            hasText(earning[0]);
        }
        for (int[] item : GameConstants.unlockItems) {
            hasText(item[0]);
            hasText(item[2]);
        }
        // Race menu ids come from table 1 and name ids from table 2, so each table is loaded
        // before its ids are checked.
        DataReader.loadStringTable(1);
        for (int id : Game.raceMenuIds) {
            hasText(id);
        }
        DataReader.loadStringTable(2);
        for (int id : FontTable.nameIds) {
            hasText(id);
        }
    }

    private static void hasText(int id) {
        assertTrue("text " + id, DataReader.getString(id).length() > 0);
    }

    @Test
    public void everyLocationLoadsEachOfItsEventsAndTheEventsCoverAllModes() throws Exception {
        // Menu loading step 32 reads the event tables of "/2".
        Game.stepIndex = 32;
        // Step 32 fills eventResults and animParams, which the loop below reads.
        Emulator.call("runLoadingStep");
        Set<Integer> modes = new HashSet<>();
        for (int location = 0; location < Game.modeCount; location++) {
            // Each location needs one result slot per event.
            assertEquals(Game.eventResults[location].length, Game.animParams[location].length);
            for (int event = 0; event < Game.animParams[location].length; event++) {
                modes.add(Game.animParams[location][event][0]);
                // Clearing frames first stops the array left by the previous event from passing
                // the null check.
                Game.frames = null;
                Emulator.call("loadTrack", Game.modeInfo[location][0], event);
                // frames is allocated only once the whole entry has been read.
                assertNotNull("location " + location + " event " + event, Game.frames);
                assertTrue(Game.trackFlags.length >= Game.segmentCount && Game.edgeCount > 0);
            }
        }
        // Element 0 of each event is its mode. The number of distinct modes must equal the number
        // of trackInfo rows.
        assertEquals(Game.trackInfo.length, modes.size());
    }

    @Test
    public void everyCarAndTheCopReadToTheEndOfTheirRecords() throws Exception {
        // loadCarInfo writes into these per-car arrays, so they are sized to the car count before
        // the loop.
        int cars = Game.carCount;
        Game.carIds = new int[cars];
        Game.carColors = new int[cars][];
        Game.carSpriteIds = new byte[cars];
        Game.carBaseStats = new short[cars][6];
        Game.carUnlockMasks = new int[cars][9];
        for (int car = 0; car < cars; car++) {
            Vehicle vehicle = new Vehicle(0);
            // loadVehicleData returns 10 for every car record. Record 10, loaded into Vehicle(3),
            // returns 11.
            assertEquals(10, Emulator.call("loadVehicleData", Game.carInfo[car][0], vehicle));
            Emulator.call("loadCarInfo", car);
            // The paint choices index the tuning shop's four-entry part rows.
            int colours = Game.carColors[car].length;
            // There must be between 1 colour and as many colours as a part row has slots, and base
            // stat 3 must be positive.
            assertTrue(colours > 0 && colours <= Game.partOwnership[0].length && Game.carBaseStats[car][3] > 0);
            // The colour count is the last byte loadVehicleData reads.
            assertEquals(colours, vehicle.variant);
        }
        assertEquals(11, Emulator.call("loadVehicleData", 10, new Vehicle(3)));
    }

    @Test
    public void packOneHoldsTheFontMetricsAndFourPartsInEachGroup() throws Exception {
        DataReader.openPack("/1");
        // loadFontTables reads from the pack that is open, which is pack 1.
        Emulator.call("loadFontTables");
        for (short[] metrics : Game.fontMetrics) {
            assertTrue(metrics[2] > 0);
        }
        // Every part group's count must equal the length of its ownership row.
        Emulator.call("loadPartData", 5);
        for (int group = 0; group < Game.partCounts.length; group++) {
            assertEquals(Game.partOwnership[group].length, Game.partCounts[group]);
        }
    }

    @Test
    public void everySoundOpensAsMidiOrWave() throws Exception {
        DataReader.openPack("/6");
        // Entries 0 to 18 are checked. Standard MIDI files begin with "MThd", so a leading 'M'
        // selects the MIDI reader and anything else is opened as sampled audio.
        for (int id = 0; id <= 18; id++) {
            byte[] data = DataReader.loadEntry(id);
            if (data[0] == 'M') {
                assertNotNull(MidiSystem.getSequence(new ByteArrayInputStream(data)));
            } else {
                assertTrue(AudioSystem.getAudioInputStream(new ByteArrayInputStream(data)).getFrameLength() > 0);
            }
        }
    }
}
