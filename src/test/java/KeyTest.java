/*
 * Checks the key layer through the emulator. mapKey gives each device key code a slot of
 * Game.keyBuffer, and each updateCodes call turns the pending presses and releases into that
 * frame's snapshot. Every test starts and ends with clearCodes so that no held key carries over.
 * Game.paused is set so the test runs the frames itself.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The key rules every screen rests on: slots, the per-frame snapshot, one key at a time. */
public class KeyTest {
    private Game game;

    @Before
    public void stopLoop() throws Exception {
        game = Emulator.start();
        Game.paused = true;
        Emulator.call("clearCodes");
    }

    @After
    public void clear() throws Exception {
        Emulator.call("clearCodes");
    }

    private static byte slot(int keyCode) throws Exception {
        return (Byte) Emulator.call("mapKey", keyCode);
    }

    /**
     * The clone keeps each frame's values, since later updateCodes calls change keyBuffer; the
     * soft-key test holds three snapshots at once.
     */
    private static byte[] frame() throws Exception {
        Emulator.call("updateCodes");
        return Game.keyBuffer.clone();
    }

    @Test
    public void digitsTouchCodesAndSoftKeysHaveTheirSlots() throws Exception {
        for (int digit = 0; digit <= 9; digit++) {
            // Digit d sits in slot d + 1, so '5' reads at index 6 below.
            assertEquals(digit + 1, slot('0' + digit));
        }
        assertEquals(16, slot('*'));
        assertEquals(17, slot('#'));
        int[] touch = {-101, -202, -303, -404, -505};
        for (int i = 0; i < touch.length; i++) {
            assertEquals(11 + i, slot(touch[i]));
        }
        assertEquals(18, slot(-61));
        assertEquals(19, slot(-71));
        // The device's own arrow and soft keys share the unread slot 0.
        assertEquals(0, slot(-1));
        assertEquals(0, slot(-6));
    }

    @Test
    public void aHeldKeyCountsFramesAndItsReleaseIsSeenOnce() throws Exception {
        game.keyPressed('5');
        assertEquals(1, frame()[6]);
        assertEquals(2, frame()[6]);
        assertEquals(3, frame()[6]);
        game.keyReleased('5');
        // Three held frames read 1, 2 and 3; the release frame reads the count plus one, negated,
        // as -4, and the next frame reads 0.
        assertEquals(-4, frame()[6]);
        assertEquals(0, frame()[6]);
    }

    @Test
    public void aSecondKeyReleasesTheFirst() throws Exception {
        game.keyPressed('2');
        frame();
        game.keyPressed('8');
        byte[] keys = frame();
        // Slot 3 is '2' and slot 9 is '8'.
        assertEquals(-2, keys[3]);
        assertEquals(1, keys[9]);
        // Releasing the first key again changes nothing.
        game.keyReleased('2');
        keys = frame();
        assertEquals(0, keys[3]);
        assertEquals(2, keys[9]);
    }

    @Test
    public void softKeysReadDownForOneFrameOnly() throws Exception {
        game.keyPressed(-61);
        byte[] first = frame();
        byte[] second = frame();
        byte[] third = frame();
        assertArrayEquals(new byte[] {1, -2, 0}, new byte[] {first[18], second[18], third[18]});
    }
}
