/*
 * Runs Game's race code directly on a hand-built track, with the game loop paused. The track is a
 * straight 40-segment, three-lane road in Game's statics, carrying the player, traffic, rival,
 * cop, helicopter, escort and two roadblock cars. frames calls updateCodes and then updateRace
 * with 273, so key presses reach the cars through the same per-frame snapshot the game reads.
 * Tests set speeds, lanes and positions, run frames and read back laps, places, cash, scores, heat
 * and the boost meter. The state saved before each test is put back after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The cars through Game's race code (updateRace, the respawn of state 52) on a straight road. */
public class VehicleTest {
    /**
     * The time step passed to every updateRace call.
     */
    private static final int FRAME = 273;
    private Game game;
    private int savedState;
    private Vehicle p;

    /** A straight three-lane road of 40 segments and the cars runLoadStep2 makes, from the shipped "/7". */
    @Before
    public void race() throws Exception {
        game = Emulator.start();
        Game.paused = true;
        Thread.sleep(200);
        savedState = Game.state;
        Emulator.call("clearCodes");
        Game.segmentCount = 40;
        Game.segmentCurves = new int[40];
        Game.segmentSlopes = new int[40];
        Game.segmentLengths = new byte[40];
        Game.segmentFlags = new byte[40];
        Game.trackFlags = new short[40];
        Game.laneCount = 3;
        Game.roadHalfWidth = 600;
        Game.roadLayout = 4;
        Game.roadStyle = 2;
        Game.scores = new int[22];
        Game.musicEnabled = false;
        // settings is made only when no earlier test or start has made it.
        if (Game.settings == null) {
            Game.settings = new byte[6];
        }
        Game.gameMode = 0;
        Game.state = 48;
        Game.lapCount = 2;
        Game.raceOver = false;
        Game.hasRivals = false;
        Game.progressPercent = 0;
        Game.cash = 0;
        Game.slowMotionTimer = 0;
        Game.takedownCount = 0;
        Game.racePlace = 3;
        Game.elapsedMs = 0;
        Game.crashTime = 0;
        Game.alertTimer = 0;
        Game.cleared = false;
        // The player comes from vehicle entry 0 and the cop from entry 10. The rival copies the
        // player with stats[9] halved, and traffic keeps a stats[6] of 120, the speed that
        // trafficAhead overwrites.
        p = Game.player = car(0, 0);
        Game.trafficCar = new Vehicle(2);
        Game.trafficCar.stats = new short[12];
        Game.trafficCar.stats[6] = 120;
        Game.rivalCar = new Vehicle(1);
        Game.rivalCar.copyFrom(p);
        Game.rivalCar.stats[9] /= 2;
        Game.copCar = car(3, 10);
        Game.helicopter = new Vehicle(5);
        Game.escortCar = new Vehicle(6);
        Game.roadblockCars = new Vehicle[] {new Vehicle(4), new Vehicle(4)};
        for (int i = 0; i < 7; i++) {
            Vehicle.racerSpeeds[i][0] = 20;
        }
        // Lap 0, segment 39 at 1023: the first frame crosses the line into lap 1.
        p.setPosition(0, 39, 1023, 0);
        p.active = true;
        Vehicle.resetTraffic();
    }

    @After
    public void restore() throws Exception {
        Emulator.call("clearCodes");
        Game.state = savedState;
    }

    /**
     * loadVehicleData fills the car from the given entry of the vehicle data.
     */
    private static Vehicle car(int type, int entry) throws Exception {
        Vehicle car = new Vehicle(type);
        Emulator.call("loadVehicleData", entry, car);
        return car;
    }

    private static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            Emulator.call("updateCodes");
            Emulator.call("updateRace", FRAME);
        }
    }

    /** Traffic in the player's lane, gap ahead, slower than the player by kmh. */
    private void trafficAhead(int gap, int kmh) {
        // km/h from the speed: at 40 << 12, 40 × 4096 × 36 / 10 >> 12 = 144, so kmh 44 sets the
        // traffic to 100.
        Game.trafficCar.stats[6] = (short) ((p.speed * 36 / 10 >> 12) - kmh);
        Vehicle.spawnTraffic();
        Game.trafficCar.setPosition(p.lap, p.segment, p.segmentPos, gap);
        Game.trafficCar.lane = 1;
    }

    @Test
    public void theThrottleGainsSpeedAlongTheSegmentsAndLaps() throws Exception {
        Game.gameMode = 2;
        frames(1);
        assertEquals("over the line", 1, p.lap);
        frames(25);
        int speed = p.speed;
        int segment = p.segment;
        assertTrue(speed > 0);
        assertTrue(segment > 0);
        assertEquals(1, Vehicle.gear);
        frames(90);
        assertTrue(p.speed > speed);
        assertTrue(p.segment > segment);
        assertTrue("gears follow the speed", Vehicle.gear > 1);
        // Runs up to 2000 frames for the second lap; with lapCount 2, the car then reports state
        // 2.
        for (int i = 0; i < 2000 && p.lap == 1; i++) {
            frames(1);
        }
        assertEquals(2, p.lap);
        assertEquals("the last lap", 2, p.state);
    }

    @Test
    public void theKeysSteerBrakeAndBoost() throws Exception {
        Game.gameMode = 2;
        frames(60);
        int lateral = p.lateral;
        game.keyPressed('4');
        frames(3);
        assertTrue("left", p.lateral < lateral);
        game.keyReleased('4');
        int speed = p.speed;
        game.keyPressed('8');
        frames(3);
        assertTrue("brake", p.speed < speed - 10000);
        game.keyReleased('8');
        Game.boostMeter = 4096;
        game.keyPressed('5');
        frames(1);
        // One frame of 5 with a full meter of 4096 spends a quarter, 1024.
        assertEquals("a quarter of the bar", 3072, Game.boostMeter);
        assertTrue(Vehicle.nitroTime > 0);
        assertEquals("the boost view", 2, p.viewMode);
        assertEquals(2, p.effectLevel);
    }

    @Test
    public void hittingTrafficReachesOnCollision() throws Exception {
        frames(60);
        trafficAhead(400, 30);
        int speed = p.speed;
        frames(1);
        // event 7, the tourist: a prize of 50, heat 5 and its alert
        assertEquals(50, Game.cash);
        assertEquals(1, Game.scores[4]);
        assertEquals(5, Game.progressPercent);
        assertEquals(7 + 76, Game.alertTextId);
        assertTrue(p.speed < speed);
        assertFalse(p.collided);
    }

    @Test
    public void rammingTrafficWrecksAndTheCarRespawns() throws Exception {
        frames(150);
        // 90 km/h slower wrecks the car, where 30 slower only paid; the wreck pays nothing.
        trafficAhead(400, 90);
        int cash = Game.cash;
        frames(1);
        assertTrue(p.collided);
        assertEquals(cash, Game.cash);
        for (int i = 0; i < 30 && Game.state == 48; i++) {
            frames(1);
        }
        assertEquals("finishRace", 49, Game.state);
        assertTrue(Game.player.frozen);
        // state 49 ends in the respawn of 52; its segment may not be respawned on
        Vehicle.resetState();
        // With 0x8000 on the wreck's segment, the car comes back on the next one, (s + 1) % 40, so
        // a wreck on 39 respawns on 0.
        Game.trackFlags[p.segment] = (short) 0x8000;
        int segment = p.segment;
        Emulator.call("openScreen", 52, 48);
        // countdown -1 and an off-screen 240 × 320 image as Game.graphics let updateGameState run
        // state 52 and draw it here.
        Game.countdown = -1;
        Game.graphics = Image.createImage(240, 320).getGraphics();
        Emulator.call("updateGameState");
        assertEquals(48, Game.state);
        assertFalse(p.collided);
        assertEquals(0, p.speed);
        assertEquals((segment + 1) % 40, p.segment);
        assertEquals("on the road", 0, p.lateral);
        frames(10);
        assertTrue("drives on", p.speed > 0);
    }

    /** Traffic in lane 2 just ahead, 44 km/h slower, passed with side units between the cars. */
    private void passTraffic(int side) throws Exception {
        // At 40 << 12 the traffic runs at 100 km/h; placed 100 ahead in lane 2 at lateral 400, it
        // is passed within four frames.
        p.speed = 40 << 12;
        trafficAhead(100, 44);
        Game.trafficCar.lane = 2;
        Game.trafficCar.lateral = 400;
        // The player's lateral is 180 + side short of the traffic's: side 120 gives 100, 50 gives
        // 170 and 200 gives 20.
        p.lateral = 400 - 180 - side;
        frames(4);
        assertTrue("passed", Game.trafficCar.z < p.z);
    }

    @Test
    public void nearMissesCloseCallsJumpsTopSpeedAndOvertakesPay() throws Exception {
        for (int i = 0; i < 7; i++) {
            // All seven racers are put 50000 ahead, so no overtake is counted before the ones this
            // test sets below.
            Vehicle.racerProgress[i][0] = p.z + 50000;
        }
        Game.rivalCar.active = false;
        Vehicle.targetIndex = -1;
        // boostGainRate 4096 and an empty meter make the final meter the sum of what each event
        // adds.
        Game.boostGainRate = 4096;
        Game.boostMeter = 0;
        frames(1);
        passTraffic(120);
        passTraffic(50);
        passTraffic(200);
        // Segment 20, flagged 0x8000 and reached from segment 19 at 30 << 12, gives the small jump
        // scored 10 below.
        Game.trackFlags[20] = (short) 0x8000;
        p.placeAt(p.lap, 19, 0, 1000);
        p.speed = 30 << 12;
        frames(1);
        // Starting 100 under 227555 and ending above it counts top speed once.
        p.speed = 227555 - 100;
        frames(1);
        assertTrue(p.speed > 227555);
        // racers 2 and 5, in lane 2, just ahead of the player in lane 0
        Game.trafficCar.active = false;
        p.speed = 40 << 12;
        p.lateral = -400;
        Vehicle.racerProgress[2][0] = p.z + 100;
        Vehicle.racerProgress[5][0] = p.z + 200;
        frames(5);
        assertEquals("near misses, of 25", 1, Game.scores[6]);
        assertEquals(25, Game.scores[5]);
        assertEquals("close calls, of 50", 1, Game.scores[8]);
        assertEquals(50, Game.scores[7]);
        assertEquals("the small jump", 10, Game.scores[13]);
        assertEquals("top speed", 1, Game.scores[12]);
        assertEquals("overtakes", 2, Game.scores[10]);
        assertEquals(100, Game.scores[9]);
        assertEquals("heat", 2 + 3 + 2 + 3 + 2, Game.progressPercent);
        assertEquals("nitro", 10 + 20 + 25 + 512 + 2 * 16, Game.boostMeter);
    }

    @Test
    public void takedownsOfRivalsCountInModeOne() throws Exception {
        Game.gameMode = 1;
        frames(2);
        Vehicle rival = Game.rivalCar;
        assertTrue("the racer ahead is on the road", rival.active);
        int racer = Vehicle.targetIndex;
        // Nitro time and 40000 more speed, with the rival moved 400 ahead in the player's line,
        // make the contact a takedown.
        Vehicle.nitroTime = 8192;
        p.speed = rival.speed + 40000;
        p.lateral = rival.lateral;
        rival.advance(p.z - rival.z + 400);
        frames(1);
        assertEquals(3, rival.state);
        assertEquals(1, Game.takedownCount);
        assertEquals("the slow motion of startSlowMotion", 12288, Game.slowMotionTimer);
        assertEquals("out of the race", -1, Vehicle.targetIndex);
        assertTrue(Vehicle.racerProgress[racer][0] < 0);
    }

    @Test
    public void thePlaceCountsTheRacersAhead() throws Exception {
        frames(1);
        // racePlace counts the racers ahead: all seven at the start gives 7, and three ahead gives
        // 3.
        assertEquals("last of eight", 7, Game.racePlace);
        for (int i = 0; i < 7; i++) {
            Vehicle.racerProgress[i][0] = p.z + (i < 3 ? 50000 : -50000);
        }
        Game.rivalCar.active = false;
        Vehicle.targetIndex = -1;
        frames(2);
        assertFalse(Game.rivalCar.active);
        assertEquals(3, Game.racePlace);
    }

    @Test
    public void theBetDuelOpponentComesOnLapTwoAndIsBeatenByATakedown() throws Exception {
        Game.gameMode = 5;
        // Mode 5 keeps the rival off the road through lap 1, with the place held at 1. On lap 2 it
        // spawns the rival about 2048 ahead, within 1000.
        Game.startOffset = 2;
        Vehicle rival = Game.rivalCar;
        frames(1);
        assertFalse(rival.active);
        assertEquals("still to come", 1, Game.racePlace);
        p.lap = 2;
        frames(1);
        assertTrue("spawnPlayer", rival.active);
        assertEquals(2048, rival.gapTo(p), 1000);
        assertEquals("ahead", 1, Game.racePlace);
        // Damage equal to stats[9] lets the next contact take the rival down; 40 frames later it
        // has left, and the place is 0.
        rival.damage = rival.stats[9];
        p.lateral = rival.lateral;
        rival.advance(p.z - rival.z + 400);
        frames(1);
        assertEquals(3, rival.state);
        frames(40);
        assertFalse(rival.active);
        assertEquals("won", 0, Game.racePlace);
    }

    @Test
    public void pastTheFinishTheCarStopsUnderTheResults() throws Exception {
        Game.gameMode = 2;
        frames(60);
        Game.raceOver = true;
        frames(1);
        assertEquals(-1, p.viewMode);
        frames(60);
        assertEquals(0, p.speed);
    }

    @Test
    public void aWallInTimeTrialCostsASecond() throws Exception {
        Game.gameMode = 3;
        frames(40);
        // Flags 0x81 on every segment and lateral -2000 put the car into a wall. Mode 3 adds one
        // to crashTime and sets lateral back to -roadHalfWidth + 90 = -510.
        java.util.Arrays.fill(Game.segmentFlags, (byte) 0x81);
        p.lateral = -2000;
        frames(1);
        assertEquals(1, Game.crashTime);
        assertEquals(-600 + 90, p.lateral);
    }
}
