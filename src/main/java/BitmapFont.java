/*
 * Loads a bitmap font resource and draws its glyphs as ARGB pixels. loadFromFile reads each
 * glyph's character, advance and packed 1- or 2-bit pixels into one byte array, with a table of
 * start offsets per glyph. drawChar finds a glyph by its character, renderGlyph unpacks it into
 * the shared pixelBuffer using the current fill and outline colours, and drawGlyph draws that
 * buffer. setColor, setOutlineColor and disableOutline change state that the next render reads, so
 * they must be called before drawChar.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    static final int[] charColors = {0xffffff, 0xff, 0xff0000, 0xffffff, 0xff, 0xffffff};
    /**
     * Glyph height in pixels, read from the third byte of the file; a glyph's width is its own
     * advance.
     */
    public int cellSize;
    public int color;
    /**
     * Scratch space for one rendered glyph, sized cellSize * cellSize * 2 so that a glyph up to
     * twice as wide as it is tall fits; each drawChar overwrites it.
     */
    private int[] pixelBuffer;
    public int outlineColor;
    public boolean outlineEnabled;
    private int glyphCount;
    private char[] glyphChars;
    private byte[] glyphAdvances;
    /**
     * Base-2 log of pixels per byte: 4 - bitDepth gives 3 (8 pixels) for depth 1 and 2 (4 pixels)
     * for depth 2.
     */
    private int byteShift;
    private int pixelMask;
    private int valueMask;
    private int bitDepth;
    private int pixelBitShift;
    private byte[] glyphData;
    /**
     * Start of each glyph's bytes in glyphData; entry i + 1 is entry i plus that glyph's data
     * length, so it holds glyphCount + 1 entries.
     */
    private int[] glyphOffsets;
    private String glyphString;

    public BitmapFont() {
    }

    public BitmapFont(String filepath) {
        loadFromFile(filepath);
    }

    /**
     * Reads little-endian data: glyph count (2 bytes), cell size, bit depth, then per glyph a char
     * (2 bytes), an advance byte and 1 + (advance * cellSize >> byteShift) data bytes. Returns
     * false on a missing resource, early end or any exception, leaving the font partly set.
     */
    private boolean loadFromFile(String filepath) {
        InputStream filestream;
        ByteArrayOutputStream byteArrayOutputStream;
        int read;
        int advance;

        // Defaults are opaque black for both fill and outline, with the outline on.
        color = 0xff000000;
        outlineColor = 0xff000000;
        outlineEnabled = true;

        bitDepth = 1;

        // Class resources resolve from the jar root, so a missing leading '/' is added.
        if (filepath.charAt(0) != 47) {
            filepath = "/" + filepath;
        }

        try {
            if ((filestream = GloftASP4.class.getResourceAsStream(filepath)) == null) {
                return false;
            }

            int glyphIndex = 0;

            if ((glyphCount = filestream.read()) == -1) {
                return false;
            }

            if ((read = filestream.read()) == -1) {
                return false;
            }

            // The count is little-endian, low byte first, so the bytes 0x2C 0x01 give 300 glyphs.
            glyphCount |= read << 8;
            glyphChars = new char[glyphCount];
            glyphAdvances = new byte[glyphCount];

            if ((cellSize = filestream.read()) == -1) {
                return false;
            }

            pixelBuffer = new int[cellSize * cellSize * 2];

            // The masks below treat any depth other than 1 as 2 bits per pixel.
            bitDepth = filestream.read();
            byteShift = 4 - bitDepth;

            if (bitDepth == 1) {
                pixelMask = 7;
                pixelBitShift = 0;
                valueMask = 1;
            } else {
                pixelMask = 3;
                pixelBitShift = 1;
                valueMask = 3;
            }

            glyphOffsets = new int[glyphCount + 1];
            glyphOffsets[0] = 0;

            byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] charBytes = new byte[2];
            // This caps one glyph's data at 100 bytes. Example: depth
            // 1, cell 12, advance 10 gives 1 + (120 >> 3) = 16 bytes.
            byte[] glyphBytes = new byte[100];

            while (glyphIndex < glyphCount) {
                if ((read = readFully(filestream, charBytes, 2)) == -1) {
                    return false;
                }

                glyphChars[glyphIndex] = (char) ((charBytes[0] & 0xFF) | (charBytes[1] & 0xFF) << 8);

                if ((advance = filestream.read()) == -1) {
                    return false;
                }

                glyphAdvances[glyphIndex] = (byte) advance;

                // Example: depth 2, cell 10, advance 7 gives 1 + (70 >> 2) = 18 bytes.
                int glyphDataLength = 1 + (glyphAdvances[glyphIndex] * cellSize >> byteShift);
                read = readFully(filestream, glyphBytes, glyphDataLength);

                glyphOffsets[glyphIndex + 1] = glyphOffsets[glyphIndex] + glyphDataLength;

                byteArrayOutputStream.write(glyphBytes, 0, glyphDataLength);

                if (read == -1) {
                    return false;
                }

                glyphIndex++;
            }

            filestream.close();

            this.glyphData = byteArrayOutputStream.toByteArray();

            byteArrayOutputStream.close();

            // Built after all glyphs are read so that indexOf can find every character; a
            // duplicate character resolves to its first glyph.
            glyphString = new String(glyphChars);

            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /** Reads length bytes, in as many reads as the stream needs; -1 when it ends first. */
    private static int readFully(InputStream stream, byte[] buffer, int length) throws IOException {
        int total = 0;
        int count = 0;
        // A read may return fewer bytes than asked, so the loop continues until length bytes
        // arrive or the stream ends.
        while (total < length && (count = stream.read(buffer, total, length - total)) != -1) {
            total += count;
        }
        return count == -1 ? -1 : total;
    }

    public final void setColor(int colorVal) {
        // Forces the alpha byte to 0xFF, so glyph pixels are opaque whatever alpha the caller
        // passed.
        color = colorVal | 255 << 24;
    }

    public final void setOutlineColor(int outlineColorVal) {
        outlineEnabled = true;
        outlineColor = outlineColorVal | 255 << 24;
    }

    public final void disableOutline() {
        outlineEnabled = false;
    }

    public final int drawChar(Graphics graphicsContext, char glyph, int x, int y) {
        // A space is not looked up: it takes a fixed 6-pixel advance and draws nothing.
        if (glyph == 32) {
            return 6;
        }

        return drawGlyph(graphicsContext, glyph, x, y, true);
    }

    private int drawGlyph(Graphics graphicsContext, char glyph, int x, int y, boolean inGame) {
        int glyphIndex;

        // A character missing from the font draws nothing and advances 0.
        if ((glyphIndex = getGlyphIndex(glyph)) == -1) {
            return 0;
        }

        renderGlyph(glyphIndex, pixelBuffer);

        byte glyphAdvance = glyphAdvances[glyphIndex];

        if (inGame) {
            // drawRGB reads the buffer as rows of glyphAdvance pixels, which matches the row width
            // renderGlyph used.
            graphicsContext.drawRGB(pixelBuffer, 0, glyphAdvance, x, y, glyphAdvance, cellSize, true);
        } else {
            try {
                // Reached only when inGame is false, which drawChar never passes; a failure here
                // is ignored and the advance is still returned.
                graphicsContext.drawImage(Image.createRGBImage(pixelBuffer, glyphAdvance, cellSize, true), x, y, 0);
            } catch (Exception exception) {
            }
        }

        return glyphAdvance;
    }

    public final int getCharAdvance(char glyph) {
        if (glyph == 32) {
            return 6;
        }

        int glyphIndex;

        if ((glyphIndex = getGlyphIndex(glyph)) == -1) {
            return 0;
        }

        return glyphAdvances[glyphIndex];
    }

    private int getGlyphIndex(char ch) {
        return glyphString.indexOf(ch);
    }

    /**
     * Pixel p sits in byte p >> byteShift at bit (p & pixelMask) << pixelBitShift; with depth 2,
     * pixel 5 is byte 1, bits 2-3. Value 0 is transparent, 1 is fill, and 2 or more is outline, or
     * transparent when the outline is off.
     */
    private void renderGlyph(int glyphIndex, int[] glyphBuffer) {
        // Pixels are row-major with a row width equal to the advance, so p runs from cellSize *
        // advance - 1 down to 0.
        int p = cellSize * glyphAdvances[glyphIndex];

        if (glyphBuffer == null) {
            glyphBuffer = new int[p];
        }

        while (--p >= 0) {
            int pixelAlphaValue = 15;

            int pixelByteOffset = p >> byteShift;
            int bitShiftAmount = (p & pixelMask) << pixelBitShift;
            // The data byte is signed, but applying valueMask after the shift keeps only this
            // pixel's bits.
            int glyphDataByte = glyphData[glyphOffsets[glyphIndex] + pixelByteOffset];

            int colorValue = glyphDataByte >> bitShiftAmount & valueMask;

            // Decrementing maps 1 to 0 for fill, and maps 0 to -1, which falls through to
            // transparent.
            if (--colorValue == 0) {
                pixelAlphaValue = 15;
                // color already carries alpha 0xFF from setColor or the defaults, so ORing in 15
                // << 24 leaves it opaque.
                glyphBuffer[p] = color | pixelAlphaValue << 24;
            } else if (outlineEnabled && colorValue > 0) {
                pixelAlphaValue = 15;
                glyphBuffer[p] = outlineColor | pixelAlphaValue << 24;
            } else {
                glyphBuffer[p] = 0;
            }
        }
    }
}
