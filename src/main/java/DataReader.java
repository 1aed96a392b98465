import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Resource packs, string tables, sounds, random numbers and the fixed-point cosine table.
 *
 * A pack is a resource of the MIDlet ("/1", "/2", "/3_EN", ...). All numbers are little-endian:
 *
 * <pre>
 *   u16 n                     number of entries
 *   u32 offset[n + 1]         where each entry starts, counted from the end of this table;
 *                             entry i is bytes offset[i] .. offset[i + 1]
 *   entry data
 * </pre>
 *
 * A string table is one entry of a "/3" pack: u16 count, then count x (u16 length, UTF-8 bytes).
 * A sound is one entry of "/6" (a MIDI or WAV file); an image is a PNG entry.
 */
final class DataReader {

    /** Q12 cosine of the 2048-step circle: sineTable[a & 0x7FF], sine is sineTable[512 - a & 0x7FF]. */
    static final short[] sineTable = new short[2048];

    /** Id of the sound last started or prepared on each channel, -1 for none. */
    static int[] soundStates = new int[0];

    private static final int PACK_SLOTS = 4;
    private static String[] packNames = new String[PACK_SLOTS];
    private static byte[][] packData = new byte[PACK_SLOTS][];
    private static int[][] packOffsets = new int[PACK_SLOTS][];
    private static int position;
    private static int entryEnd;

    private static byte[][] strings;

    private static byte[][] soundData = new byte[0][];
    private static Player[] players = new Player[0];
    private static int[] volumes = new int[0];
    private static boolean[] paused = new boolean[0];

    private static final java.util.Random random = new java.util.Random();

    static {
        for (int i = 0; i < 2048; i++) {
            sineTable[i] = (short) Math.round(4096 * Math.cos(2 * Math.PI * i / 2048));
        }
    }

    private DataReader() {
    }

    // ----------------------------------------------------------------------------------- packs

    /** Opens a pack in slot 0, the slot that entries are read from. */
    static void openPack(String name) throws Exception {
        open(0, name);
    }

    private static void open(int slot, String name) throws Exception {
        InputStream in = GloftASP4.class.getResourceAsStream(name);
        if (in == null) {
            throw new Exception("no pack " + name);
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        byte[] data = out.toByteArray();
        int count = (data[0] & 0xff) | (data[1] & 0xff) << 8;
        int[] offsets = new int[count + 1];
        int base = 2 + 4 * (count + 1);
        for (int i = 0; i <= count; i++) {
            int p = 2 + 4 * i;
            offsets[i] = base + ((data[p] & 0xff) | (data[p + 1] & 0xff) << 8 | (data[p + 2] & 0xff) << 16
                    | (data[p + 3] & 0xff) << 24);
        }
        packNames[slot] = name;
        packData[slot] = data;
        packOffsets[slot] = offsets;
        position = entryEnd = 0;
    }

    static void closePack() {
        closePack(0);
    }

    static void closePack(int slot) {
        packData[slot] = null;
        packOffsets[slot] = null;
    }

    static boolean isPackOpen(int slot) {
        return packData[slot] != null;
    }

    /** Opens again the pack last opened in a slot, with entries first..last (-1: the end). */
    static void loadPack(int slot, int first, int last) throws Exception {
        if (packNames[slot] == null) {
            return;
        }
        open(slot, packNames[slot]);
        loadEntries(slot, first, last);
    }

    /**
     * Makes entries first..last (-1: from the start, to the end) of the pack in a slot ready to
     * read. A pack is read whole when it opens, so this only checks that the entries exist.
     */
    static void loadEntries(int slot, int first, int last) {
        int count = packOffsets[slot].length - 1;
        if (first >= count || last >= count) {
            throw new ArrayIndexOutOfBoundsException("entries " + first + ".." + last + " of " + packNames[slot]);
        }
    }

    private static int[] entry(int index) {
        int[] offsets = packOffsets[0];
        if (offsets == null || index < 0 || index >= offsets.length - 1) {
            throw new ArrayIndexOutOfBoundsException("entry " + index + " of " + packNames[0]);
        }
        return new int[] {offsets[index], offsets[index + 1]};
    }

    /** Starts reading an entry of the open pack at its first byte. */
    static void openEntry(int index) {
        int[] e = entry(index);
        position = e[0];
        entryEnd = e[1];
    }

    /** A copy of an entry of the open pack. */
    static byte[] loadEntry(int index) {
        int[] e = entry(index);
        byte[] out = new byte[e[1] - e[0]];
        System.arraycopy(packData[0], e[0], out, 0, out.length);
        return out;
    }

    static Image loadImage(int index) {
        byte[] png = loadEntry(index);
        return Image.createImage(png, 0, png.length);
    }

    private static int next() {
        if (position >= entryEnd) {
            throw new ArrayIndexOutOfBoundsException("read past entry end in " + packNames[0]);
        }
        return packData[0][position++] & 0xff;
    }

    static int readByte() {
        return next();
    }

    static int readUByte() {
        return next();
    }

    static int readShort() {
        return next() | next() << 8;
    }

    static int readUShort() {
        return next() | next() << 8;
    }

    static void skip(int count) {
        position += count;
    }

    static void readBytes(byte[] dest, int offset, int length) {
        for (int i = 0; i < length; i++) {
            dest[offset + i] = (byte) next();
        }
    }

    /** A value with the given number of fraction bits as a Q12 fixed-point number. */
    static int toFixed(int value, int fractionBits) {
        return (value << 12) >> fractionBits;
    }

    static void freeMemory() {
        System.gc();
    }

    // ------------------------------------------------------------------------------------ text

    /** Loads an entry of the open pack as the current string table. */
    static void loadStringTable(int index) {
        openEntry(index);
        int count = readUShort();
        strings = new byte[count][];
        for (int i = 0; i < count; i++) {
            strings[i] = new byte[readUShort()];
            readBytes(strings[i], 0, strings[i].length);
        }
    }

    static void releaseStrings() {
        strings = null;
    }

    static byte[] getTextBytes(int id) {
        return strings[id];
    }

    static String getString(int id) {
        try {
            return new String(strings[id], "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return new String(strings[id]);
        }
    }

    static String getLongText(int id) {
        return getString(id);
    }

    /** A random text id from first up to, but not including, end. */
    static int chooseId(int first, int end) {
        return randomInt(first, end);
    }

    // ---------------------------------------------------------------------------------- random

    /** A random number from min up to, but not including, max. */
    static int randomInt(int min, int max) {
        return max <= min ? min : min + random.nextInt(max - min);
    }

    // ----------------------------------------------------------------------------------- sound

    static void init(int channels, int sounds) {
        soundStates = new int[channels];
        players = new Player[channels];
        volumes = new int[channels];
        paused = new boolean[channels];
        for (int i = 0; i < channels; i++) {
            soundStates[i] = -1;
            volumes[i] = 100;
        }
        soundData = new byte[sounds][];
    }

    /** Reads a sound entry of the open "/6" pack into memory. */
    static void loadSound(int id) {
        soundData[id] = loadEntry(id);
    }

    static void unloadSound(int id) {
        for (int ch = 0; ch < soundStates.length; ch++) {
            if (soundStates[ch] == id) {
                resetChannel(ch);
            }
        }
        soundData[id] = null;
    }

    /** Makes a player for a sound on a channel, so that playSound can start it at once. */
    static void prepareSound(int id, int channel) {
        if (soundStates[channel] == id && players[channel] != null) {
            return;
        }
        resetChannel(channel);
        soundStates[channel] = id;
        if (soundData[id] == null) {
            return;
        }
        try {
            byte[] data = soundData[id];
            String type = data.length > 3 && data[0] == 'M' && data[1] == 'T' ? "audio/midi" : "audio/x-wav";
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), type);
            player.realize();
            player.prefetch();
            players[channel] = player;
            applyVolume(channel);
        } catch (Throwable e) {
            // No audio device: the channel keeps its sound id and stays silent.
            players[channel] = null;
        }
    }

    static boolean playSound(int id, int channel) {
        return playSound(id, channel, 0);
    }

    /** Starts a sound; loops is how often it plays, 0 for ever. Returns true when it started. */
    static boolean playSound(int id, int channel, int loops) {
        prepareSound(id, channel);
        paused[channel] = false;
        Player player = players[channel];
        if (player == null) {
            return false;
        }
        try {
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
            player.setMediaTime(0);
            player.setLoopCount(loops == 0 ? -1 : loops);
            player.start();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    static boolean isPlaying(int channel) {
        Player player = players[channel];
        return player != null && player.getState() == Player.STARTED;
    }

    static void stopSound(int channel) {
        paused[channel] = false;
        Player player = players[channel];
        if (player != null) {
            try {
                player.stop();
            } catch (Throwable e) {
                // nothing to stop
            }
        }
    }

    static void stopAllSounds() {
        for (int ch = 0; ch < players.length; ch++) {
            stopSound(ch);
        }
    }

    /** Stops a channel and forgets its sound. */
    static void resetChannel(int channel) {
        stopSound(channel);
        if (players[channel] != null) {
            players[channel].close();
            players[channel] = null;
        }
        soundStates[channel] = -1;
    }

    /** Holds a playing channel where it is; resume goes on from there. */
    static void pause(int channel) {
        if (isPlaying(channel)) {
            stopSound(channel);
            paused[channel] = true;
        }
    }

    static void resume(int channel) {
        if (paused[channel] && players[channel] != null) {
            paused[channel] = false;
            try {
                players[channel].start();
            } catch (Throwable e) {
                // stays silent
            }
        }
    }

    static void setVolume(int channel, int volume) {
        volumes[channel] = volume;
        applyVolume(channel);
    }

    private static void applyVolume(int channel) {
        Player player = players[channel];
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volumes[channel]);
            }
        }
    }
}
