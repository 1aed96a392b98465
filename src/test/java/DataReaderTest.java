/*
 * Builds small packs in the layout that DataReader reads and checks the values read back from
 * them. writePack writes a 2-byte entry count, then the offset table, then the entry bytes back to
 * back. Each test opens a pack, reads from it and then closes it. The readers are static, so there
 * is no reader object to pass between calls.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/** A pack written in DataReader's documented layout reads back, and a bad name fails. */
public class DataReaderTest {

    /** Writes a pack of the given entries next to the test classes, as a MIDlet resource. */
    private static void writePack(String name, byte[]... entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The entry count is written low byte first, so only counts up to 65535 come out intact.
        out.write(entries.length);
        out.write(entries.length >> 8);
        int offset = 0;
        // The loop runs one time more than there are entries, so the table ends with the offset
        // where the data ends. Entries of 1 and 5 bytes give the offsets 0, 1 and 6.
        for (int i = 0; i <= entries.length; i++) {
            for (int b = 0; b < 4; b++) {
                // write keeps only the low 8 bits, so shifts of 0, 8, 16 and 24 emit the offset
                // little-endian.
                out.write(offset >> 8 * b);
            }
            offset += i < entries.length ? entries[i].length : 0;
        }
        for (byte[] e : entries) {
            out.write(e);
        }
        // The pack is written beside the compiled test class, so "/name" finds it as a classpath
        // resource.
        File dir = new File(DataReaderTest.class.getResource("/DataReaderTest.class").toURI()).getParentFile();
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
            f.write(out.toByteArray());
        }
    }

    @Test
    public void entriesReadBackLittleEndian() throws Exception {
        // 200 tests the unsigned read, 0x34 then 0x12 form 0x1234, and 9 is the byte that skip
        // passes over.
        writePack("test_pack", new byte[] {7}, new byte[] {(byte) 200, 0x34, 0x12, 9, 5});
        DataReader.openPack("/test_pack");
        DataReader.openEntry(1);
        assertEquals(200, DataReader.readUByte());
        assertEquals(0x1234, DataReader.readShort());
        DataReader.skip(1);
        assertEquals(5, DataReader.readByte());
        // Entry 0 loads in full after entry 1 has been read.
        assertArrayEquals(new byte[] {7}, DataReader.loadEntry(0));
        DataReader.closePack();
    }

    @Test
    public void aStringTableGivesItsTextsById() throws Exception {
        byte[] cafe = "Café".getBytes("UTF-8");
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        // The table holds a 2-byte count of 2, then each text as a 2-byte little-endian byte
        // length and its bytes.
        table.write(new byte[] {2, 0, 2, 0, 'O', 'K'});
        // The length counts UTF-8 bytes, and "é" adds two of them.
        table.write(cafe.length);
        table.write(0);
        table.write(cafe);
        // The empty entry 0 puts the table at entry index 1, which is the index loadStringTable is
        // given.
        writePack("test_texts", new byte[0], table.toByteArray());
        DataReader.openPack("/test_texts");
        DataReader.loadStringTable(1);
        DataReader.closePack();
        // The texts stay readable after closePack.
        assertEquals("OK", DataReader.getString(0));
        assertEquals("Café", DataReader.getString(1));
        assertArrayEquals(cafe, DataReader.getTextBytes(1));
    }

    @Test
    public void aMissingPackOrEntryThrows() throws Exception {
        try {
            DataReader.openPack("/no_such_pack");
            fail("opened a missing pack");
        } catch (Exception expected) {
            // the loaders catch it and retry or skip the step
        }
        // A one-byte entry allows exactly one readByte before the entry ends.
        writePack("test_small", new byte[] {1});
        DataReader.openPack("/test_small");
        try {
            DataReader.openEntry(1);
            fail("opened a missing entry");
        } catch (Exception expected) {
            // an index past the entry count
        }
        DataReader.openEntry(0);
        DataReader.readByte();
        try {
            DataReader.readByte();
            fail("read past the entry");
        } catch (Exception expected) {
            // the entry's end
        }
        DataReader.closePack();
    }
}
