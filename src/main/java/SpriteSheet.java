/*
 * Parses a packed sprite resource into per-frame sizes, part lists, record lists, palettes and
 * pixel data, then turns frames into ARGB pixels and draws them. loadFrames must run first.
 * decodePixels reads the palette chosen by applyTheme, and buildImages caches Images per palette.
 * drawFrame, drawPart and drawSprite build a frame from its parts, combining the horizontal and
 * vertical flip bits at each level, while computeBounds and fillPartRecord measure the same
 * geometry. Text is drawn through Game.titlePanel: layoutText fills the static character arrays
 * that drawText reads, and drawMultiline steers drawText line by line through lineStart2 and
 * lineEnd2.
 */
import javax.microedition.lcdui.Graphics;

final class SpriteSheet extends Sprite {
    /**
     * Shared scratch rectangle {left, top, right, bottom} for getBoundsRight and getBoundsBottom;
     * loadFrames creates it only when a sheet has part sets.
     */
    static int[] boundsBuffer = null;
    /**
     * Row 0 holds the fill and outline colours that drawText passes to Game.titlePanel.
     */
    public static int[][] highlightColors = {{864051, 4615024}};

    /**
     * When false, drawText turns the font outline off for every glyph.
     */
    public static boolean outlineOn = true;
    /**
     * Outputs of layoutText: the block's width and height in pixels, and the number of glyphs laid
     * out.
     */
    static int textWidth2;
    static int textHeight2;
    static int charCount2;
    /**
     * Pen position and uppercased character of each glyph from the last layoutText call, at most
     * 80 entries.
     */
    static int[] charX2 = new int[80];
    static int[] charY2 = new int[80];
    static char[] charCodes = new char[80];
    /**
     * Character range that drawText lays out; -1 for both means the whole string. drawMultiline
     * sets them for each line and resets them to -1 afterwards.
     */
    static int lineStart2 = -1;
    static int lineEnd2 = -1;
    static int[] transformMap;

    static {
        // Maps the flip bits (1 horizontal, 2 vertical) to MIDP Sprite transforms: 1 to
        // TRANS_MIRROR (2), 2 to TRANS_MIRROR_ROT180 (1), and 3 to TRANS_ROT180 (3).
        transformMap = new int[]{0, 2, 1, 3};
    }

    /**
     * Only frames rangeStart..rangeEnd keep pixel data; -1 as the upper bound means the
     * last frame. Any exception, such as truncated data, is swallowed and leaves the sheet partly
     * loaded.
     */
    final void loadFrames(byte[] data, int offset, int rangeStart, int rangeEnd) {
        try {
            int ptr = offset;
            // The first two bytes are skipped unread.
            ++ptr;
            ++ptr;

            // Flags are a little-endian 32-bit value: bit 0x2 adds per-frame offsets, and bit
            // 0x1000000 means palettes and pixel data follow.
            this.flags = (data[ptr++] & 0xFF) + ((data[ptr++] & 0xFF) << 8) + ((data[ptr++] & 0xFF) << 16) + ((data[ptr++] & 0xFF) << 24);
            this.frameCount = (data[ptr++] & 0xFF) + ((data[ptr++] & 0xFF) << 8);

            if (rangeEnd == -1) {
                rangeEnd = this.frameCount - 1;
            }

            if (this.frameCount > 0) {
                if ((this.flags & 2) != 0x0) {
                    this.offsetX = new byte[this.frameCount];
                    this.offsetY = new byte[this.frameCount];
                }
                this.frameWidth = new byte[this.frameCount];
                this.frameHeight = new byte[this.frameCount];

                int i = 0;
                while (i < this.frameCount) {
                    if ((this.flags & 0x2) != 0x0) {
                        this.offsetX[i] = data[ptr++];
                        this.offsetY[i] = data[ptr++];
                    }

                    this.frameWidth[i] = data[ptr++];
                    // A width byte of -1 (255 unsigned) marks a frame that has 6 more bytes and no
                    // height; drawSprite later skips such a frame because its width is 255.
                    if (this.frameWidth[i] == -1) {
                        ptr += 6;
                    } else {
                        this.frameHeight[i] = data[ptr++];
                    }

                    ++i;
                }
            }

            int nParts;

            if ((nParts = (data[ptr++] & 0xFF) + ((data[ptr++] & 0xFF) << 8)) > 0) {
                // Four bytes per part: frame number, signed x offset, signed y offset and flags,
                // read by the getPart accessors.
                this.partFields = new byte[nParts << 2];

                System.arraycopy(data, ptr, this.partFields, 0, this.partFields.length);
                ptr += this.partFields.length;
            }

            int nPartSets;

            if ((nPartSets = (data[ptr++] & 0xFF) + ((data[ptr++] & 0xFF) << 8)) > 0) {
                this.partCount = new byte[nPartSets];
                this.partStart = new short[nPartSets];

                int k = 0;
                while (k < nPartSets) {
                    // Each entry is 4 bytes: a part count, an unused byte, and a 16-bit record
                    // offset into partFields.
                    this.partCount[k] = data[ptr++];
                    ++ptr;
                    this.partStart[k] = (short) ((data[ptr++] & 0xFF) + ((data[ptr++] & 0xFF) << 8));

                    ++k;
                }

                if (boundsBuffer == null) {
                    boundsBuffer = new int[4];
                }

                // After the 4-byte entries, a further 4 bytes per set are skipped.
                ptr += nPartSets << 2;
            }

            int nRecords;

            if ((nRecords = (data[ptr++] & 0xFF) + ((data[ptr++] & 0xFF) << 8)) > 0) {
                // Five bytes per record: frame number, a byte not read here, signed x and y
                // offsets, and flags whose low 4 bits are flip bits.
                this.partRecords = new byte[nRecords * 5];

                System.arraycopy(data, ptr, this.partRecords, 0, this.partRecords.length);
                ptr += this.partRecords.length;
            }

            int nSlots;

            if ((nSlots = (data[ptr++] & 0xFF) + ((data[ptr++] & 0xFF) << 8)) > 0) {
                this.slotKind = new byte[nSlots];
                this.slotStart = new short[nSlots];

                for (int i = 0; i < nSlots; ++i) {
                    this.slotKind[i] = data[ptr++];
                    ++ptr;
                    this.slotStart[i] = (short) ((data[ptr++] & 0xFF) + ((data[ptr++] & 0xFF) << 8));
                }
            }

            // Without frames or the palette flag, palettes and pixel data stay null, so
            // decodePixels returns null and drawSprite draws nothing for frames that are not
            // cached.
            if (this.frameCount <= 0) {
                return;
            }
            if ((this.flags & 0x1000000) == 0x0) {
                return;
            }

            short paletteFormat = (short) ((data[ptr++] & 0xFF) + ((data[ptr++] & 0xFF) << 8));

            this.paletteCount = data[ptr++] & 0xFF;
            int paletteSize;

            // A size byte of 0 stands for 256 entries.
            if ((paletteSize = data[ptr++] & 0xFF) == 0) {
                paletteSize = 256;
            }

            this.palettes = new int[16][];

            for (int paletteIndex = 0; paletteIndex < this.paletteCount; ++paletteIndex) {
                this.palettes[paletteIndex] = new int[paletteSize];

                // 16-bit palette entries: 1 alpha bit and 5 bits per channel
                if (paletteFormat == 21781) {
                    for (int clutIndex = 0; clutIndex < paletteSize; ++clutIndex) {
                        int clutColor = (data[ptr++] & 0xFF) + ((data[ptr++] & 0xFF) << 8);
                        int alpha = -16777216;
                        if ((clutColor & 0x8000) != 0x8000) {
                            alpha = 0;
                            this.hasAlpha = true;
                        }

                        // Each 5-bit channel moves to the top of its 8-bit byte: 0xFFFF becomes
                        // 0xFFF8F8F8, and 0x7C00, with its alpha bit clear, becomes 0x00F80000 and
                        // marks the sheet hasAlpha.
                        this.palettes[paletteIndex][clutIndex] = (alpha | ((clutColor & 0x7C00) << 9) | ((clutColor & 0x3E0) << 6) | ((clutColor & 0x1F) << 3));
                    }
                }
            }
            this.pixelFormat = (short) ((data[ptr++] & 0xFF) + ((data[ptr++] & 0xFF) << 8));

            // Two passes over the length-prefixed frame blocks. The first gives each in-range
            // frame an offset into a compact pixelData and -1 elsewhere, and the second copies
            // only the in-range blocks. Example: lengths 10, 20, 30, 40 with range 1..2 give
            // offsets -1, 0, 20, -1 and 50 bytes.
            if (this.frameCount > 0) {
                this.frameOffset = new short[this.frameCount];
                int size = 0;
                // The sizing pass walks with skipPtr, so ptr still points at the first block for
                // the copy pass.
                int skipPtr = ptr;
                int skipIndex = 0;
                while (skipIndex < rangeStart) {
                    int len = (data[skipPtr] & 0xFF) + ((data[(skipPtr + 1)] & 0xFF) << 8);
                    skipPtr += 2;
                    skipPtr += len;
                    this.frameOffset[skipIndex++] = -1;
                }

                while (skipIndex <= rangeEnd) {
                    int len = (data[skipPtr] & 0xFF) + ((data[(skipPtr + 1)] & 0xFF) << 8);
                    skipPtr += 2;
                    this.frameOffset[skipIndex++] = (short) size;
                    skipPtr += len;
                    size += len;
                }

                while (skipIndex < this.frameCount) {
                    this.frameOffset[skipIndex++] = -1;
                }

                this.pixelData = new byte[size];

                for (int frame = 0; frame < this.frameCount; ++frame) {
                    int pixelDataLen = (data[ptr] & 0xFF) + ((data[(ptr + 1)] & 0xFF) << 8);
                    ptr += 2;

                    if (this.frameOffset[frame] != -1) {
                        // Offsets are stored as short, so & 0xFFFF reads them back as unsigned.
                        System.arraycopy(data, ptr, this.pixelData, this.frameOffset[frame] & 0xFFFF, pixelDataLen);
                    }
                    ptr += pixelDataLen;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Caches Images for frames startIndex..endIndex under palette paletteIndex. With copyFromIndex
     * >= 0 it shares that palette's entries, which must already be built. It switches
     * currentPalette because decodePixels reads it, then restores it.
     */
    final void buildImages(int paletteIndex, int startIndex, int endIndex, int copyFromIndex) {
        if (this.frameCount == 0) {
            return;
        }
        if (endIndex == -1) {
            endIndex = this.frameCount - 1;
        }

        if (this.cachedImages == null) {
            // Sized by paletteCount on the first call, so paletteIndex must stay below it.
            this.cachedImages = new javax.microedition.lcdui.Image[this.paletteCount][];
        }
        if (this.cachedImages[paletteIndex] == null) {
            this.cachedImages[paletteIndex] = new javax.microedition.lcdui.Image[this.frameCount];
        }

        // Copying shares the very same Image objects; paletteIndex gets no pixels of its own.
        if (copyFromIndex >= 0) {
            int i = startIndex;
            while (i <= endIndex) {
                this.cachedImages[paletteIndex][i] = this.cachedImages[copyFromIndex][i];

                ++i;
            }
            return;
        }

        int origPalette = this.currentPalette;
        this.currentPalette = paletteIndex;

        int i = startIndex;
        while (i <= endIndex) {
            if (this.frameWidth[i] != -1) {
                int width = this.frameWidth[i] & 0xFF;
                int height = this.frameHeight[i] & 0xFF;

                int[] pixels;

                if (width != 0 && height != 0 && (pixels = this.decodePixels(i, 0)) != null) {
                    boolean hasAlpha = false;
                    int pixelsLen = width * height;
                    int pixel = 0;

                    // Only a pixel whose alpha is not 0xFF makes the image use alpha; a fully
                    // opaque frame is created without it.
                    while (pixel < pixelsLen) {
                        if ((pixels[pixel] & 0xFF000000) != 0xFF000000) {
                            hasAlpha = true;
                            break;
                        }
                        ++pixel;
                    }
                    this.cachedImages[paletteIndex][i] = javax.microedition.lcdui.Image.createRGBImage(pixels, width, height, hasAlpha);
                }
            }
            ++i;
        }

        // Restored so that buildImages leaves the palette used by drawing unchanged.
        this.currentPalette = origPalette;
    }

    /**
     * Frees palette and pixel data; afterwards decodePixels returns null, so only frames already
     * held in cachedImages still draw.
     */
    final void clearCache() {
        this.palettes = null;
        this.pixelData = null;
        this.frameOffset = null;
    }

    final int getSlotKind(int index) {
        return this.slotKind[index] & 0xFF;
    }

    final int getPartCount(int index) {
        return this.partCount[index] & 0xFF;
    }

    final int getFrameWidth(int index) {
        return this.frameWidth[index] & 0xFF;
    }

    /**
     * Measures frame index at the origin with no flip; the right edge is reduced modulo 256 by &
     * 0xFF.
     */
    final int getBoundsRight(int index) {
        this.computeBounds(boundsBuffer, index, 0, 0, 0);
        return boundsBuffer[2] & 0xFF;
    }

    final int getBoundsBottom(int index) {
        this.computeBounds(boundsBuffer, index, 0, 0, 0);
        return boundsBuffer[3] & 0xFF;
    }

    final int getPartFrame(int frameIndex, int partIndex) {
        // + binds tighter than <<, so the offset is (partStart + partIndex) * 4.
        int offset = (this.partStart[frameIndex] + partIndex << 2);
        return this.partFields[offset];
    }

    final int getPartOffsetX(int frameIndex, int partIndex) {
        int offset = (this.partStart[frameIndex] + partIndex << 2);
        return this.partFields[offset + 1];
    }

    final int getPartOffsetY(int frameIndex, int partIndex) {
        int offset = (this.partStart[frameIndex] + partIndex << 2);
        return this.partFields[offset + 2];
    }

    final int getPartTransform(int frameIndex, int partIndex) {
        int offset = (this.partStart[frameIndex] + partIndex << 2);
        return this.partFields[offset + 3];
    }

    /**
     * Size of the frame that the part refers to, not of the composed frame.
     */
    final int getPartFrameWidth(int frameIndex, int partIndex) {
        int frameOffset = (this.partStart[frameIndex] + partIndex << 2);
        int frameNum = this.partFields[frameOffset] & 0xFF;

        return this.frameWidth[frameNum] & 0xFF;
    }

    final int getPartFrameHeight(int frameIndex, int partIndex) {
        int frameOffset = (this.partStart[frameIndex] + partIndex << 2);
        int frameNum = this.partFields[frameOffset] & 0xFF;

        return this.frameHeight[frameNum] & 0xFF;
    }

    /**
     * Returns a record's first byte, the same byte that drawRecord and fillPartRecord use as the
     * frame number.
     */
    final int getRecordKind(int frameIndex, int recordIndex) {
        int offset = (this.slotStart[frameIndex] + recordIndex) * 5;
        return this.partRecords[offset] & 0xFF;
    }

    final void fillPartRecord(int[] dest, int index, int subIndex, int x, int y, int transform) {
        int recordOffset = (this.slotStart[index] + subIndex) * 5;
        int frameNum = this.partRecords[recordOffset] & 0xFF;

        // Record offsets apply only when bit 0x20 is set, with the signs drawRecord uses; the
        // record's low 4 flag bits are XORed into the transform.
        if ((transform & 0x20) != 0) {
            x = (((transform & 1) != 0) ? (x - this.partRecords[(recordOffset + 2)]) : (x + this.partRecords[(recordOffset + 2)]));
            y = (((transform & 2) != 0) ? (y - this.partRecords[(recordOffset + 3)]) : (y + this.partRecords[(recordOffset + 3)]));
        }
        this.computeBounds(dest, frameNum, x, y, (transform ^ (this.partRecords[(recordOffset + 4)] & 0xF)));
    }

    /**
     * Unions the rectangles of all parts, tracking left and top plus width and height, then places
     * the box at x, y, mirrored by the flip bits. Example: parts (0,0)-(10,5) and (-4,2)-(-1,10)
     * give left -4, width 14, top 0, height 10. At x 100, y 100 with transform 0, dest becomes
     * 96,100,110,110; with transform 1 it becomes 90,100,104,110.
     */
    final void computeBounds(int[] dest, int frameIndex, int x, int y, int transform) {
        // dest also serves as scratch space for each part, so whatever it held on entry is
        // ignored.
        this.getPartBounds(dest, frameIndex, 0);

        int partCount = this.partCount[frameIndex] & 0xFF;
        int left = dest[0];
        int right = dest[2] - dest[0];
        int top = dest[1];
        int bottom = dest[3] - dest[1];
        int i = 1;

        while (i < partCount) {
            this.getPartBounds(dest, frameIndex, i);
            if (dest[0] < left) {
                right += left - dest[0];
                left = dest[0];
            }
            if (dest[1] < top) {
                bottom += top - dest[1];
                top = dest[1];
            }
            if (dest[2] > left + right) {
                right = dest[2] - left;
            }
            if (dest[3] > top + bottom) {
                bottom = dest[3] - top;
            }
            ++i;
        }
        // A horizontal flip mirrors the box about x, so its right edge, left + right, lands at x.
        x = (((transform & 1) != 0) ? (x - (left + right)) : (x + left));
        y = (((transform & 2) != 0) ? (y - (top + bottom)) : (y + top));

        dest[0] = x;
        dest[1] = y;
        dest[2] = dest[0] + right;
        dest[3] = dest[1] + bottom;
    }

    /**
     * Fills dest with {left, top, right, bottom} in the frame's own coordinates.
     */
    final void getPartBounds(int[] dest, int frameIndex, int partIndex) {
        dest[0] = this.getPartOffsetX(frameIndex, partIndex);
        dest[1] = this.getPartOffsetY(frameIndex, partIndex);
        dest[2] = dest[0] + this.getPartFrameWidth(frameIndex, partIndex);
        dest[3] = dest[1] + this.getPartFrameHeight(frameIndex, partIndex);
    }

    final void drawRecord(Graphics g, int index, int recordIndex, int x, int y, int transform) {
        int recordOffset = (this.slotStart[index] + recordIndex) * 5;
        int frameNum = this.partRecords[recordOffset] & 0xFF;

        this.drawFrame(
                g, frameNum, (((transform & 1) != 0) ? (x - this.partRecords[(recordOffset + 2)]) : (x + this.partRecords[(recordOffset + 2)])), (((transform & 2) != 0) ? (y - this.partRecords[(recordOffset + 3)]) : (y + this.partRecords[(recordOffset + 3)])),
                (transform ^ (this.partRecords[(recordOffset + 4)] & 0xF)));
    }

    /**
     * Parts are drawn in stored order, so later parts cover earlier ones.
     */
    final void drawFrame(Graphics g, int index, int x, int y, int transform) {
        int partCount = this.partCount[index] & 0xFF;
        int i = 0;

        while (i < partCount) {
            this.drawPart(g, index, i, x, y, transform);
            ++i;
        }
    }

    /**
     * Under a horizontal flip the part is mirrored about x. Example: dx 3 and width 10 at x 50
     * draw at 53 unflipped and at 50 - (10 + 3) = 37 flipped.
     */
    final void drawPart(Graphics g, int frameIndex, int partIndex, int x, int y, int transform) {
        int offset = (this.partStart[frameIndex] + partIndex << 2);
        int partFlags = this.partFields[(offset + 3)] & 0xFF;
        int index = this.partFields[offset] & 0xFF;

        this.drawSprite(g, index, (((transform & 1) != 0) ? (x - ((this.frameWidth[index] & 0xFF) + this.partFields[(offset + 1)])) : (x + this.partFields[(offset + 1)])),
                (((transform & 2) != 0) ? (y - ((this.frameHeight[index] & 0xFF) + this.partFields[(offset + 2)])) : (y + this.partFields[(offset + 2)])), (transform ^ (partFlags & 0xF)));
    }

    final void drawSprite(Graphics g, int index, int x, int y, int transform) {
        int srcW = this.frameWidth[index] & 0xFF;
        int srcH = this.frameHeight[index] & 0xFF;

        // Width 255 is the marker loadFrames left for a frame without pixels.
        if (srcW == 255) {
            return;
        }

        javax.microedition.lcdui.Image cachedImage = null;
        // Images cached by buildImages for the current palette are used in preference to decoding.
        if (this.cachedImages != null && this.cachedImages[this.currentPalette] != null) {
            cachedImage = this.cachedImages[this.currentPalette][index];
        }

        if (cachedImage == null) {
            int[] pixels = this.decodePixels(index, 0);
            if (pixels == null) {
                return;
            }
            // Without a flip, decoded pixels go straight to the screen; otherwise a temporary
            // Image is made on each call so that drawRegion can flip it.
            if (transform == 0) {
                try {
                    Sprite.drawPixels(g, pixels, srcW, 0, 0, x, y, srcW, srcH, this.hasAlpha);
                } catch (Exception ex2) {
                }
                return;
            }

            cachedImage = javax.microedition.lcdui.Image.createRGBImage(pixels, srcW, srcH, this.hasAlpha);
        }

        // transformMap has 4 entries, so transform must be 0..3 here; MIDP treats anchor 0 as
        // top-left.
        g.drawRegion(cachedImage, 0, 0, srcW, srcH, SpriteSheet.transformMap[transform], x, y, 0);
    }

    /**
     * Decodes frame into Sprite.scratchPixels from index start. It returns null when the
     * pixels are cleared or the palette is missing, and returns the buffer unchanged for an unknown
     * format. The shared array is overwritten by the next decode, and must hold width * height
     * rounded up to the format's pixels per byte.
     */
    final int[] decodePixels(int frame, int start) {
        if (this.pixelData == null || this.frameOffset == null) {
            return null;
        }
        int iWidth = this.frameWidth[frame] & 0xFF;
        int iHeight = this.frameHeight[frame] & 0xFF;

        int[] buffer = Sprite.scratchPixels;
        int[] clut;

        if ((clut = this.palettes[this.currentPalette]) == null) {
            return null;
        }

        byte[] rleData = this.pixelData;
        int rleIndex = this.frameOffset[frame] & 0xFFFF;

        // start lets a caller decode into the shared buffer at an offset.
        int pos = start;
        int end = start + iWidth * iHeight;

        if (this.pixelFormat == 10225) {
            // run-length encoded palette indices
            while (pos < end) {
                int val;

                // A byte above 127 starts a run of (byte - 128) pixels in the colour indexed by
                // the next byte; lower bytes are single palette indices. Example: 0x83 0x05 writes
                // clut[5] three times.
                if ((val = rleData[rleIndex++] & 0xFF) > 127) {
                    int color = clut[rleData[rleIndex++] & 0xFF];
                    int j = val - 128;

                    while (true) {
                        // Repeats j times, so a run byte of exactly 128 writes nothing.
                        int k = j;
                        j += -1;
                        if (k <= 0) {
                            break;
                        }
                        buffer[pos++] = color;
                    }
                } else {
                    buffer[pos++] = clut[val];
                }
            }
        } else if (this.pixelFormat == 5632) {
            // 4 bits per pixel
            while (pos < end) {
                // The high nibble is the left pixel of the pair.
                buffer[pos++] = clut[rleData[rleIndex] >> 4 & 0xF];
                buffer[pos++] = clut[rleData[rleIndex] & 0xF];
                ++rleIndex;
            }
        } else if (this.pixelFormat == 1024) {
            // 2 bits per pixel
            while (pos < end) {
                buffer[pos++] = clut[rleData[rleIndex] >> 6 & 0x3];
                buffer[pos++] = clut[rleData[rleIndex] >> 4 & 0x3];
                buffer[pos++] = clut[rleData[rleIndex] >> 2 & 0x3];
                buffer[pos++] = clut[rleData[rleIndex] & 0x3];
                ++rleIndex;
            }
        } else if (this.pixelFormat == 512) {
            // 1 bit per pixel
            while (pos < end) {
                buffer[pos++] = clut[rleData[rleIndex] >> 7 & 0x1];
                buffer[pos++] = clut[rleData[rleIndex] >> 6 & 0x1];
                buffer[pos++] = clut[rleData[rleIndex] >> 5 & 0x1];
                buffer[pos++] = clut[rleData[rleIndex] >> 4 & 0x1];
                buffer[pos++] = clut[rleData[rleIndex] >> 3 & 0x1];
                buffer[pos++] = clut[rleData[rleIndex] >> 2 & 0x1];
                buffer[pos++] = clut[rleData[rleIndex] >> 1 & 0x1];
                buffer[pos++] = clut[rleData[rleIndex] & 0x1];
                ++rleIndex;
            }
        } else if (this.pixelFormat == 22018) {
            // 8 bits per pixel
            while (pos < end) {
                buffer[pos++] = clut[rleData[rleIndex++] & 0xFF];
            }
        }
        return buffer;
    }

    final void applyTheme(int index) {
        this.currentPalette = index;
    }

    final int getCurrentPalette() {
        return this.currentPalette;
    }

    /**
     * end is an exclusive end index, and -1 means the string's end. Lowercase letters are
     * uppercased, control characters other than newline are skipped, and at most 80 visible
     * characters fit the static arrays.
     */
    final void layoutText(String text, int start, int end) {
        SpriteSheet.textWidth2 = 0;
        SpriteSheet.textHeight2 = 0;
        int penX = 0;
        int to;
        final int from = (start < 0) ? 0 : start;

        to = ((end < 0) ? text.length() : end);
        int count = 0;
        for (int k = from; k < to; ++k) {
            char ch;
            if ((ch = text.charAt(k)) > ' ') {
                if (ch >= 'a' && ch <= 'z') {
                    ch -= ' ';
                }
                SpriteSheet.charX2[count] = penX;
                // Glyph tops sit 4 pixels above each line's top, so the first line draws at y - 4.
                SpriteSheet.charY2[count] = SpriteSheet.textHeight2 - 4;
                SpriteSheet.charCodes[count] = ch;
                ++count;
                // Advances come from Game.titlePanel's font and are measured on the uppercased
                // character that is actually drawn.
                penX += Game.titlePanel.getCharAdvance(ch);
            } else if (ch == ' ') {
                // Spaces advance 3 pixels for the _PL language and 4 otherwise, rather than the
                // font's 6-pixel space.
                if (FontTable.languageSuffixes[Game.languageIndex] == "_PL") {
                    penX += 3;
                } else {
                    penX += 4;
                }
            } else if (ch == '\n') {
                if (penX > SpriteSheet.textWidth2) {
                    SpriteSheet.textWidth2 = penX;
                }
                penX = 0;
                SpriteSheet.textHeight2 += Game.titlePanel.cellSize;
            }
        }

        if (penX > SpriteSheet.textWidth2) {
            SpriteSheet.textWidth2 = penX;
        }
        // Outside _PL, 4 pixels are trimmed from the width.
        if (SpriteSheet.textWidth2 > 0 && FontTable.languageSuffixes[Game.languageIndex] != "_PL") {
            SpriteSheet.textWidth2 -= 4;
        }
        // Height is the number of lines times cellSize, minus 5; with cellSize 12 and one newline
        // it is 12 + 7 = 19.
        SpriteSheet.textHeight2 += Game.titlePanel.cellSize - 5;
        SpriteSheet.charCount2 = count;
    }

    final void drawText(Graphics g, String text, int x, int y, int format) {
        this.drawText(g, text, x, y, format, false);
    }

    final void drawText(Graphics g, String text, int x, int y, int format, boolean shadow) {
        this.layoutText(text, SpriteSheet.lineStart2, SpriteSheet.lineEnd2);
        // Format bits follow the MIDP Graphics anchors: RIGHT (8) shifts left by the full width
        // and HCENTER (1) by half; BOTTOM (0x20) and VCENTER (2) do the same vertically.
        if ((format & 8) != 0x0) {
            x -= SpriteSheet.textWidth2;
        } else if ((format & 1) != 0x0) {
            x -= SpriteSheet.textWidth2 >> 1;
        }
        if ((format & 0x20) != 0x0) {
            y -= SpriteSheet.textHeight2;
        } else if ((format & 2) != 0x0) {
            y -= SpriteSheet.textHeight2 >> 1;
        }

        // glyphs are always drawn to the game's screen graphics
        for (int i = 0; i < SpriteSheet.charCount2; ++i) {
            // Colours and outline are set on titlePanel before every glyph, and they stay set
            // after drawText returns.
            Game.titlePanel.setColor(SpriteSheet.highlightColors[0][0]);
            if (!SpriteSheet.outlineOn) {
                Game.titlePanel.disableOutline();
            } else {
                Game.titlePanel.setOutlineColor(SpriteSheet.highlightColors[0][1]);
            }
            // Each glyph is drawn one pixel to the right of its pen position.
            Game.titlePanel.drawChar(Game.graphics, SpriteSheet.charCodes[i], x + (SpriteSheet.charX2[i] + 1), y + SpriteSheet.charY2[i]);
        }
    }

    /**
     * Splits on '\n', allowing at most 99 newlines, and returns the block height. Example:
     * fontMetrics[2] = 10, fontMetrics[1] = 2 and 3 lines give 30 + 2 * 5 = 40. fontMetrics must be set before
     * calling.
     */
    final int drawMultiline(Graphics g, String text, int x, int y, int format) {
        int lineCount = 0;
        int len = text.length();
        int[] lines = new int[100];

        for (int i = 0; i < len; ++i) {
            if (text.charAt(i) == '\n') {
                lines[lineCount++] = i;
            }
        }
        // The string's end closes the last line, so text without newlines counts as one line.
        lines[lineCount++] = len;

        short lineHeight = this.fontMetrics[2];
        int lineGap = this.fontMetrics[1] + 3;
        int height = lineHeight * lineCount + lineGap * (lineCount - 1);
        if ((format & 0x20) != 0x0) {
            y -= height;
        } else if ((format & 2) != 0x0) {
            y -= height >> 1;
        }
        // Keeps the horizontal anchor bits (1, 4, 8) and forces TOP (0x10), because y has already
        // been adjusted for the whole block.
        int lineFormat = 0x10 | (format & 0xD);

        for (int i = 0; i < lineCount; ++i) {
            // Each line runs from just after the previous newline up to, but not including, the
            // next one.
            SpriteSheet.lineStart2 = ((i > 0) ? (lines[i - 1] + 1) : 0);
            SpriteSheet.lineEnd2 = lines[i];
            this.drawText(g, text, x, y + i * (lineHeight + lineGap), lineFormat, false);
        }

        // Reset so that later drawText calls lay out whole strings again.
        SpriteSheet.lineEnd2 = -1;
        SpriteSheet.lineStart2 = -1;

        return height;
    }
}
