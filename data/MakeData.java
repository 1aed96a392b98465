import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the resources the game opens into src/main/resources, in the formats that the readers
 * in src/main/java parse (pack layout: DataReader). Everything is placeholder data: art is boxes
 * of one colour per sheet, texts are short English labels, sounds are short blips.
 *
 * Run from the project root: java data/MakeData.java
 */
public class MakeData {
    static final Path OUT = Path.of("src/main/resources");

    public static void main(String[] args) throws Exception {
        Files.createDirectories(OUT);
        write("1", pack(packOne()));
        write("2", pack(packTwo()));
        for (String suffix : new String[] {"_EN", "_FR", "_DE", "_IT", "_ES", "_PT", "_BR", "_RU", "_PL"}) {
            write("3" + suffix, pack(List.of(texts(MENU_TEXTS), texts(RACE_TEXTS), texts(LANGUAGE_TEXTS))));
        }
        write("4", pack(packFour()));
        write("5", pack(packFive()));
        write("6", pack(packSix()));
        write("7", pack(packSeven()));
        write("text_large", bitmapFont(14, 9));
        write("text_medium", bitmapFont(12, 8));
    }

    static void write(String name, byte[] data) throws Exception {
        Files.write(OUT.resolve(name), data);
    }

    /** Little-endian writer. */
    static final class Out extends ByteArrayOutputStream {
        Out u8(int v) {
            write(v);
            return this;
        }

        Out u16(int v) {
            return u8(v).u8(v >> 8);
        }

        Out u32(int v) {
            return u16(v).u16(v >> 16);
        }

        Out rgb(int c) {
            return u8(c >> 16).u8(c >> 8).u8(c);
        }

        Out bytes(byte[] b) {
            write(b, 0, b.length);
            return this;
        }
    }

    /** u16 count, u32 offsets (count + 1, from the end of the table), then the entries. */
    static byte[] pack(List<byte[]> entries) {
        Out o = new Out().u16(entries.size()).u32(0);
        int end = 0;
        for (byte[] e : entries) {
            o.u32(end += e.length);
        }
        entries.forEach(o::bytes);
        return o.toByteArray();
    }

    // --------------------------------------------------------------------------------- sheets

    /** Where a box sits relative to the point it is drawn at. */
    static final int TL = 0, C = 1, BC = 2, BL = 3, TC = 4, BR = 5, TR = 6;

    /**
     * A sprite sheet (Sprite.loadFrames): every set is one box of the sheet's colour; boxes too
     * big for one frame (w * h above 15000) are split into tiles. Record r shows set r modulo
     * the set count, or recordSet for all; slot s holds records s .. s + slotLength - 1.
     */
    static final class Sheet {
        final int rgb;
        final List<int[]> sets = new ArrayList<>();
        int palettes = 8, gap, frameBase, frameTotal, recordSet = -1, slots = 16, slotLength = 8;

        Sheet(int rgb, int count, int w, int h, int anchor) {
            this.rgb = rgb;
            for (int i = 0; i < count; i++) {
                sets.add(new int[] {w, h, anchor});
            }
        }

        Sheet box(int from, int to, int w, int h, int anchor) {
            for (int i = from; i <= to; i++) {
                sets.set(i, new int[] {w, h, anchor});
            }
            return this;
        }

        byte[] bytes() {
            List<String> sizes = new ArrayList<>();
            List<int[]> parts = new ArrayList<>();
            Out setTable = new Out();
            for (int[] s : sets) {
                int w = s[0], h = s[1], anchor = s[2];
                int dx = anchor == C || anchor == BC || anchor == TC ? -w / 2 : anchor == BR || anchor == TR ? -w : 0;
                int dy = anchor == C ? -h / 2 : anchor == BC || anchor == BL || anchor == BR ? -h : 0;
                int tw = Math.min(w, 254), th = Math.min(Math.min(h, 254), 15000 / tw);
                setTable.u8(((w + tw - 1) / tw) * ((h + th - 1) / th)).u8(0).u16(parts.size());
                for (int y = 0; y < h; y += th) {
                    for (int x = 0; x < w; x += tw) {
                        String size = Math.min(tw, w - x) + "x" + Math.min(th, h - y);
                        if (!sizes.contains(size)) {
                            sizes.add(size);
                        }
                        if (dx + x < -128 || dx + x > 127 || dy + y < -128 || dy + y > 127) {
                            throw new IllegalStateException("part offset out of byte range");
                        }
                        parts.add(new int[] {frameBase + sizes.indexOf(size), dx + x, dy + y});
                    }
                }
            }
            List<String> frames = new ArrayList<>();
            while (frames.size() < frameBase) {
                frames.add(sizes.get(0));
            }
            frames.addAll(sizes);
            while (frames.size() < frameTotal) {
                frames.add(sizes.get(0));
            }
            Out o = new Out().u16(0).u32(0x01000000).u16(frames.size());
            for (String f : frames) {
                o.u8(width(f)).u8(height(f));
            }
            o.u16(parts.size());
            for (int[] p : parts) {
                o.u8(p[0]).u8(p[1]).u8(p[2]).u8(0);
            }
            o.u16(sets.size()).bytes(setTable.toByteArray()).bytes(new byte[sets.size() * 4]);
            o.u16(slots + slotLength - 1);
            for (int r = 0; r < slots + slotLength - 1; r++) {
                o.u8(recordSet >= 0 ? recordSet : r % sets.size()).u8(0).u8(0).u8(0).u8(0);
            }
            o.u16(slots);
            for (int s = 0; s < slots; s++) {
                o.u8(slotLength).u8(0).u16(s);
            }
            int colour = 0x8000 | (rgb >> 19 & 31) << 10 | (rgb >> 11 & 31) << 5 | (rgb >> 3 & 31);
            o.u16(0x5515).u8(palettes).u8(2);
            for (int p = 0; p < palettes; p++) {
                o.u16(0).u16(colour);
            }
            o.u16(0x27F1);
            for (String f : frames) {
                byte[] pixels = rle(width(f), height(f), gap);
                o.u16(pixels.length).bytes(pixels);
            }
            return o.toByteArray();
        }
    }

    static int width(String size) {
        return Integer.parseInt(size.substring(0, size.indexOf('x')));
    }

    static int height(String size) {
        return Integer.parseInt(size.substring(size.indexOf('x') + 1));
    }

    /** Run-length pixels: colour 1, with gap transparent (0) columns on the right. */
    static byte[] rle(int w, int h, int gap) {
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            px[i] = i % w < w - gap ? 1 : 0;
        }
        Out o = new Out();
        for (int i = 0; i < px.length; ) {
            int j = i;
            while (j < px.length && px[j] == px[i] && j - i < 127) {
                j++;
            }
            if (j - i > 1) {
                o.u8(0x80 + j - i);
            }
            o.u8(px[i]);
            i = j;
        }
        return o.toByteArray();
    }

    /** A sprite font: glyph record i shows set i, a box with a transparent column after it. */
    static Sheet font(int rgb, int w, int h) {
        Sheet s = new Sheet(rgb, 256, w + 1, h, TL);
        s.gap = 1;
        s.slots = 1;
        s.slotLength = 250;
        return s;
    }

    static byte[] png(int w, int h, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** BitmapFont: count, cell height, depth 1, then per glyph char, advance and 1-bit pixels. */
    static byte[] bitmapFont(int cell, int advance) {
        String chars = "\u00a9";
        for (char c = 33; c < 127; c++) {
            chars += c;
        }
        Out o = new Out().u16(chars.length()).u8(cell).u8(1);
        for (char c : chars.toCharArray()) {
            byte[] data = new byte[1 + (advance * cell >> 3)];
            for (int p = 0; p < advance * cell; p++) {
                if (p % advance < advance - 1) {
                    data[p >> 3] |= 1 << (p & 7);
                }
            }
            o.u16(c).u8(advance).bytes(data);
        }
        return o.toByteArray();
    }

    // ----------------------------------------------------------------------------------- "/4"

    /** Menu art: 1 splash, 2-5 track sky, hills and road textures, sheets 26-33. */
    static List<byte[]> packFour() throws Exception {
        List<byte[]> entries = new ArrayList<>();
        for (int i = 0; i < 34; i++) {
            entries.add(new byte[0]);
        }
        entries.set(1, png(240, 320, 0x203860));
        entries.set(2, png(240, 94, 0x90C0F0));
        entries.set(3, png(240, 40, 0x507040));
        entries.set(4, png(64, 16, 0x707070));
        entries.set(5, png(64, 16, 0x808080));
        entries.set(26, new Sheet(0x284878, 1, 240, 240, C).bytes());
        entries.set(27, new Sheet(0xE08020, 1, 200, 60, TC).bytes());
        int[] locationColours = {0xA04040, 0xA07040, 0x40A040, 0x4070A0, 0x7040A0, 0xA04090};
        for (int i = 0; i < 6; i++) {
            entries.set(28 + i, new Sheet(locationColours[i], 1, 120, 90, TL).bytes());
        }
        return entries;
    }

    // ----------------------------------------------------------------------------------- "/5"

    /** All 51 sheets; ids that no code draws get a generic one. */
    static List<byte[]> packFive() {
        List<byte[]> entries = new ArrayList<>();
        for (int id = 0; id < 51; id++) {
            entries.add(sheetFive(id).bytes());
        }
        return entries;
    }

    static Sheet sheetFive(int id) {
        switch (id) {
            case 0: return font(0xF8C040, 5, 8);
            case 2: return font(0x40D0F8, 7, 11);
            case 3: return font(0xF86080, 6, 9).box(188, 199, 13, 17, TL);
            case 4: return new Sheet(0xD0D020, 64, 48, 24, BC);
            case 5: return new Sheet(0x2080D0, 64, 56, 36, BC);
            case 6: return new Sheet(0xF0F0F0, 64, 24, 24, C);
            case 7: return new Sheet(0x202020, 64, 60, 12, C);
            case 8: return new Sheet(0xF0A000, 64, 32, 32, C);
            case 9: {
                // Car details: only frames 8-21 keep pixels (loadSprite(9, false, 8, 21)).
                Sheet s = new Sheet(0xE0E0E0, 64, 24, 10, BC);
                s.frameBase = 8;
                s.frameTotal = 22;
                return s;
            }
            case 10: return new Sheet(0xD02020, 64, 64, 40, BC);
            case 11: return new Sheet(0x2020D0, 64, 64, 40, BC);
            case 12: return new Sheet(0x208020, 64, 40, 100, BC).box(1, 1, 48, 60, BC);
            case 23: return new Sheet(0x20D0D0, 64, 32, 24, BC);
            case 26: return new Sheet(0x606060, 64, 24, 24, C).box(6, 6, 104, 14, BL).box(7, 8, 80, 26, BR)
                    .box(17, 19, 48, 48, C).box(20, 20, 160, 40, C).box(23, 23, 40, 35, TL).box(24, 24, 40, 35, TR)
                    .box(25, 26, 104, 20, TL);
            case 28: {
                Sheet s = new Sheet(0x303030, 64, 24, 24, C).box(0, 0, 240, 40, TL).box(1, 1, 240, 35, TL);
                s.recordSet = 1;
                return s;
            }
            case 29: return new Sheet(0x40A0A0, 64, 100, 120, BL);
            case 30: return new Sheet(0xA0A040, 64, 100, 120, BL);
            case 31: return new Sheet(0xA040A0, 64, 100, 120, BL);
            case 32: return new Sheet(0x805020, 64, 24, 24, C).box(0, 0, 200, 20, C).box(1, 1, 240, 60, TC);
            case 33: {
                Sheet s = new Sheet(0x308040, 64, 24, 24, C).box(0, 0, 16, 16, C).box(1, 1, 240, 34, TC)
                        .box(2, 2, 240, 20, BC).box(3, 3, 240, 4, C).box(5, 7, 40, 40, C).box(8, 8, 240, 50, TC)
                        .box(9, 10, 44, 44, TL).box(11, 11, 240, 34, TC).box(20, 20, 14, 16, TL)
                        .box(21, 21, 70, 6, TL).box(22, 22, 40, 40, C).box(24, 24, 14, 10, TL)
                        .box(25, 25, 200, 30, TC).box(32, 32, 200, 30, TC).box(40, 40, 6, 6, C);
                s.recordSet = 40;
                return s;
            }
            case 47: return new Sheet(0x3060C0, 64, 24, 24, C).box(6, 6, 20, 10, C).box(7, 7, 14, 24, C)
                    .box(9, 9, 36, 36, TL).box(10, 11, 130, 26, TL).box(12, 13, 80, 26, TL).box(14, 15, 65, 30, BR)
                    .box(20, 21, 52, 24, TL).box(22, 22, 14, 24, C).box(26, 27, 74, 26, TL).box(28, 29, 65, 30, BR);
            case 48: return new Sheet(0xC04040, 64, 56, 56, C).box(9, 9, 120, 40, TC);
            case 49: return new Sheet(0x8040C0, 64, 28, 28, TL).box(0, 0, 44, 44, TL).box(2, 3, 44, 44, TL)
                    .box(5, 6, 44, 44, TL).box(19, 19, 44, 44, TL);
            case 50: {
                Sheet s = new Sheet(0xE0E040, 64, 28, 28, C);
                s.recordSet = 0;
                return s;
            }
            default:
                if (id >= 35 && id <= 44) {
                    // menu car previews, one colour each
                    return new Sheet(0x404040 + (id - 35) * 0x140A06, 64, 96, 48, C);
                }
                return new Sheet(0x909090, 64, 24, 24, C);
        }
    }

    // ----------------------------------------------------------------------------------- "/1"

    /** Entries 1-3: metrics of fonts 0-2; entry 5: the nine car-part groups. */
    static List<byte[]> packOne() {
        Out groups = new Out().u8(5).u8(5).u8(5).u8(5);
        for (int g = 0; g < 9; g++) {
            // name text, sprite-49 icon, 4 entries (entry 0 is the stock part)
            groups.u16(241 + g).u8(7 + g).u8(4).u16(250);
            for (int part = 1; part < 4; part++) {
                // name text, unlock amount, price in thousands, one stat nibble raised by part
                groups.u16(360 + g).u8(part).u8(5 * part).u16(part << 4 * (g % 4));
            }
        }
        return List.of(new byte[0], metrics(1, 2, 8, 5), metrics(0, 2, 11, 5), metrics(0, 2, 9, 5), new byte[0],
                groups.toByteArray());
    }

    static byte[] metrics(int trim, int gap, int height, int space) {
        return new Out().u16(trim).u16(gap).u16(height).u16(space).toByteArray();
    }

    // ----------------------------------------------------------------------------------- "/2"

    /**
     * Segments a lap: 256 (2.6 km) is the most, as a weather keypoint names its segment in a byte.
     * The ramp is on segment 107, the first of the layout's part 20, where the hill starts down.
     */
    static final int SEGMENTS = 256, RAMP = 107;

    /** The part of the lap's 48-part layout that segment s falls in. */
    static int part(int s) {
        return s * 48 / SEGMENTS;
    }

    /** One track per location (Game.modeInfo entries 0-5), five event variants each. */
    static List<byte[]> packTwo() {
        List<byte[]> entries = new ArrayList<>();
        for (int entry = 0; entry < 6; entry++) {
            entries.add(track(entry));
        }
        return entries;
    }

    static byte[] track(int t) {
        Out o = new Out().u8(5);
        int[][] goals = {{1, 2, 3}, {5, 3, 1}, {30, 45, 60}, {60, 75, 90}, {1, 2, 3}, {1, 2, 3}};
        for (int v = 0; v < 5; v++) {
            int mode = (t + v) % 6;
            // mode, three goals, segment list, laps, unlock need, shown laps, unused, traffic speed
            o.u8(mode).u16(goals[mode][0]).u16(goals[mode][1]).u16(goals[mode][2]).u8(0).u8(2).u8(0).u16(2).u8(0)
                    .u8(128);
            for (int i = 0; i < 32; i++) {
                o.u8(1 << 5 | 12 + (i + t) % 4); // preview outline: radius samples
            }
            // weather keypoints (level, segment, offset): rain above 140 on track 3
            o.u8(3).u16(100).u8(0).u16(0).u16(t == 3 ? 200 : 100).u8(SEGMENTS / 2).u16(0).u16(100)
                    .u8(SEGMENTS - 1).u16(0);
            o.u16(SEGMENTS).bytes(new byte[SEGMENTS * 2]);
        }
        // Shared part. Sky and hill images ("/4"), their rows (66 + n), their scroll dividers:
        o.u8(2).u8(3).u8(30).u8(84).u8(4).u8(2);
        // HUD top, unused, wide-strip tint, off-road and haze colours:
        o.rgb(0x203040).rgb(0x405060).rgb(0x808080).rgb(0x50A050).rgb(0xB0C0D0);
        // fog start depth, road textures ("/4"), texture scale, no narrow or wide tint:
        o.u16(5000).u8(4).u8(5).u16(100).u16(0).u16(800);
        // off-road stripes, 3 unused, road half width and depth, lane colours:
        o.rgb(0x40A040).rgb(0x50B050).u8(0).u8(0).u8(0).u16(600).u16(1024).rgb(0xFFFFFF).rgb(0xFFFF00);
        // 3 lanes all open, HUD bottom colour, 3 unused, no ambient sound:
        o.u8(0x37).rgb(0x203040).u8(0).u8(0).u8(0).u8(255);
        // 21 unused bytes, wall colours, 5 unused bytes, no lights:
        o.bytes(new byte[21]).rgb(0x806040).rgb(0x907050).bytes(new byte[5]).u8(0);
        // object types: sheet 12 set 0 (tree) and set 1 (sign), no shadows; no scripts
        o.u16(2).u8(12).u8(0).u8(255).u8(255).u16(0).u16(0).u8(12).u8(1).u8(255).u8(255).u16(0).u16(0);
        o.u16(0);
        o.u16(1).u16(400).u8(3).rgb(0xC08040).rgb(0xD09050); // verge zone 0, both sides
        o.u16(3).u8(0).u16(-900).u8(1).u16(900).u8(0).u16(1000); // scenery: tree left, sign right, tree
        o.u8(0).u16(SEGMENTS); // no other segment lists before this one
        int bend = 2 + t % 3;
        int[] hill = {2, 4, 4, 2, -2, -4, -4, -2};
        for (int s = 0; s < SEGMENTS; s++) {
            int at = part(s);
            int curve = at >= 8 && at < 16 ? bend : at >= 24 && at < 32 ? -bend : 0;
            int slope = at >= 16 && at < 24 ? hill[at - 16] : 0;
            int lanes = at >= 36 && at < 40 ? 0x04 : 0; // left lane closed
            o.u16((curve & 31) << 11 | (slope & 31) << 6 | lanes);
        }
        for (int s = 0; s < SEGMENTS; s++) {
            // scenery every fourth segment; a ramp (0x8000) over the hill's crest
            o.u16(s % 4 == 2 ? 0x1000 | (s / 4) % 3 | (s % 8 == 2 ? 0x800 : 0) : s == RAMP ? 0x8000 : 0);
        }
        for (int s = 0; s < SEGMENTS; s++) {
            o.u8(part(s) >= 40 ? 0x83 : 0x40); // walls on both sides at the end, verges elsewhere
        }
        return o.toByteArray();
    }

    // ----------------------------------------------------------------------------------- "/7"

    /** Entries 0-9: the cars of Game.carInfo (race body sheet 10); entry 10: the cop (sheet 11). */
    static List<byte[]> packSeven() {
        List<byte[]> entries = new ArrayList<>();
        for (int car = 0; car < 11; car++) {
            // accelerates at 8 m/s² to 80 km/h, less past 80, 150 and 220, up to 300 km/h
            Out o = new Out().u8(car < 10 ? 10 : 11).u8(0).u16(60 + car).u16(2048);
            o.u16(80).u16(150).u16(220).u16(300).u8(5).u16(60).u16(120).u16(180).u16(240).u16(300);
            o.u8(50).u8(50).u8(10).u8(10).u8(10).u8(120).u8(10).u8(10).u8(24).u8(0).u8(1);
            for (int p = 0; p < 6; p++) {
                o.u8(2).rgb(0xC02020).rgb(0x202020); // player recolouring
            }
            o.u8(4).rgb(0xC02020).rgb(0x2040C0).rgb(0xE0E0E0).rgb(0x202020); // paint choices
            o.u8(255).u16(200 + 5 * car).u16(150).u8(80).u8(100); // no menu sprite; stat bar scales
            o.u8(8);
            for (int slot = 1; slot < 9; slot++) {
                o.u8(slot).u16(0xF); // every part allowed
            }
            entries.add(o.toByteArray());
        }
        return entries;
    }

    // ----------------------------------------------------------------------------------- "/6"

    /** Sounds 0-6 (menu, results, three race tunes, win, lose) as MIDI, 7-18 effects as WAV. */
    static List<byte[]> packSix() {
        List<byte[]> entries = new ArrayList<>();
        for (int id = 0; id < 19; id++) {
            entries.add(id < 7 ? midi(60 + id) : wav(400 + 50 * id));
        }
        return entries;
    }

    static byte[] midi(int note) {
        byte[] track = {0, (byte) 0x90, (byte) note, 100, 96, (byte) 0x80, (byte) note, 64, 0, (byte) 0xFF, 0x2F, 0};
        Out o = new Out().bytes("MThd".getBytes(StandardCharsets.US_ASCII)).bytes(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, 0, 96});
        o.bytes("MTrk".getBytes(StandardCharsets.US_ASCII)).bytes(new byte[] {0, 0, 0, (byte) track.length});
        return o.bytes(track).toByteArray();
    }

    static byte[] wav(int frequency) {
        int samples = 800;
        Out o = new Out().bytes("RIFF".getBytes(StandardCharsets.US_ASCII)).u32(36 + samples);
        o.bytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).u32(16).u16(1).u16(1).u32(8000).u32(8000).u16(1).u16(8);
        o.bytes("data".getBytes(StandardCharsets.US_ASCII)).u32(samples);
        for (int i = 0; i < samples; i++) {
            o.u8(i * frequency * 2 / 8000 % 2 == 0 ? 160 : 96);
        }
        return o.toByteArray();
    }

    // ----------------------------------------------------------------------------------- "/3"

    /** A string table: u16 count, then u16 length and UTF-8 bytes for each id; gaps are empty. */
    static byte[] texts(String[] lines) {
        List<String> table = new ArrayList<>();
        for (String line : lines) {
            int id = Integer.parseInt(line.substring(0, line.indexOf('=')));
            while (table.size() <= id) {
                table.add("");
            }
            table.set(id, line.substring(line.indexOf('=') + 1));
        }
        Out o = new Out().u16(table.size());
        for (String s : table) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            o.u16(b.length).bytes(b);
        }
        return o.toByteArray();
    }

    static final String[] LANGUAGE_NAMES = {"340=English", "341=French", "342=German", "343=Italian", "344=Spanish",
        "345=Portuguese", "346=Brazilian", "347=Russian", "348=Polish"};

    /** Table 2: the language screen and the loading banner. */
    static final String[] LANGUAGE_TEXTS = concat(LANGUAGE_NAMES, "1=Back", "2=Loading", "19=Choose your language");

    /** Table 0: menus, results and the texts a race takes along (mode help). */
    static final String[] MENU_TEXTS = concat(LANGUAGE_NAMES,
        "0=OK", "1=Select", "2=Back", "3=Info", "4=Press 5", "5=Quit the game?", "6=Buy this part?",
        "9=This event needs the car:", "10=Pick that car in the garage first.", "11=Not enough money",
        "12=Enable sound?", "13=No", "14=Yes", "15=Sound", "16=On", "17=Off", "19=Choose your language",
        "20=km/h", "21=mph", "22=hp", "23=s", "24=%", "25=Units", "30=Reset progress",
        "32=Credits", "33=Version", "34=Placeholder art, texts and sounds",
        "163=Quick race", "164=Career", "165=Options", "166=Help", "167=About", "168=Exit", "169=More games",
        "170=New games", "171=More games", "174=Garage", "175=Car", "176=Location", "177=Events", "179=Items",
        "180=Tuning", "182=Enter your name", "184=Results", "185=Stats", "186=Done", "187=Level",
        "188=Completion", "189=1st places", "190=2nd places", "191=3rd places", "192=Cars", "193=Items", "195=Next",
        "197=Car 1", "200=Car 2", "205=Car 3", "202=Car 4", "201=Car 5", "204=Car 6", "199=Car 7", "203=Car 8",
        "206=Car 9", "198=Car 10",
        "214=Location 1", "215=Location 2", "216=Location 3", "217=Location 4", "218=Location 5", "219=Location 6",
        "227=Race", "228=Takedowns", "231=Time trial", "229=Penalty run", "230=Bonus run", "232=Duel",
        "233=laps", "234=Best:", "236=Locked", "237=Reset all progress?", "240=Total",
        "241=Paint", "242=Body kit", "243=Engine", "244=Gearbox", "245=Tyres", "246=Brakes", "247=Turbo",
        "248=Nitro", "249=Suspension", "250=Stock", "257=Unlocked",
        "259=Tip: press 2 to speed up", "260=Tip: hit cops for bonus money", "261=Tip: buy parts in Tuning",
        "262=Tip: nitro fills as you drive", "263=Tip: XP unlocks new events", "264=Tip: items help in races",
        "265=Tip: crashes cost money", "266=Needs level ", "267=New:", "268=Locations", "269=Events",
        "270=Cars", "271=Parts", "272=Items", "273=Race won", "274=Race over", "275=1st", "276=2nd", "277=3rd",
        "278=takedowns",
        "279=Help: 4 and 6 steer, 2 drives, 8 brakes.", "280=Help: 5 confirms, back returns.",
        "281=Help: races pay money and XP.", "282=Help: buy parts in Tuning.",
        "285=Help: levels unlock events and items.", "286=Help: pick an item in Items.",
        "288=Help: hit rivals and cops for bonuses.", "289=Help: a full bar gives nitro.",
        "290=Help: quick race picks a location.",
        "292=Race: finish the laps first.", "293=Takedowns: take down the rivals.",
        "294=Time trial: beat the clock.", "295=Penalty run: each crash adds seconds.",
        "296=Bonus run: keep the bonus going.", "297=Duel: beat the rival to win the bet.",
        "301=XP", "302=Level up!", "303=Item bonus: 20% more XP", "304=Rank", "305=Rookie", "306=Driver",
        "307=Racer", "308=Pro", "309=Expert", "310=Champion", "314=1st place", "315=2nd place", "316=3rd place",
        "317=4th place", "318=Race prize", "319=Takedowns", "320=Traffic hits", "321=Near misses",
        "322=Close calls", "323=Overtakes", "324=Top speed", "325=Chain bonus", "326=Jumps", "327=Bet",
        "331=Press 5 to continue", "332=Press 5 for next", "333=Press 5 to pick", "334=4 and 6: part group",
        "349=Language", "350=Exit game", "351=",
        "352=Coach", "353=Navigator", "354=Sponsor", "355=Gives tips in races", "356=Comments on your finish",
        "357=Gives 20% more XP",
        "360=Paint", "361=Body kit", "362=Engine part", "363=Gearbox", "364=Tyre set", "365=Brake set",
        "366=Turbo", "367=Nitro", "368=Suspension");

    /** Table 1: pause menu, dialogs and the HUD during a race. */
    static final String[] RACE_TEXTS = {
        "0=OK", "1=Select", "2=Back", "3=Paused", "4=Resume", "5=Help", "7=Units", "8=Restart", "9=Quit race",
        "10=Exit game", "13=Sound", "14=Off", "15=On", "21=Are you sure?", "22=No", "23=Yes",
        "24=Race help: 4 and 6 steer, 2 drives, 8 brakes.", "26=Lap", "27=Try again?", "28=km/h", "29=mph",
        "50=Time", "51=Time", "52=Results", "65=You win!", "66=You lose", "69=Gold", "70=Silver", "71=Bronze",
        "72=Penalty", "75=Finish",
        "76=Near miss!", "77=Close call!", "78=Jump!", "79=Top speed!", "80=Overtake!", "81=Big jump!",
        "82=Traffic hit!", "83=Traffic hit!", "84=Rival hit!", "85=Rival wrecked!", "86=Rival hit!",
        "87=Cop hit!", "88=Traffic hit!", "89=Rival hit!", "90=Rival hit!", "91=Distance ", "92=Takedown!",
        "93=Cop takedown!", "94=Takedown!", "95=Takedown!", "96=Bonus!", "114=Rival hit!",
        "97=Item: the boost bar is filling", "98=Item: well driven!", "106=Press 5 to continue", "110=m",
        "111=yd", "112=$", "130=More games", "131=Exit game"};

    static String[] concat(String[] first, String... rest) {
        List<String> all = new ArrayList<>(List.of(first));
        all.addAll(List.of(rest));
        return all.toArray(new String[0]);
    }
}
