/*
 * Parses a packed little-endian resource into frames, part sets, slot records, palettes and
 * palette-indexed pixels, then draws them through MIDP Graphics with horizontal and vertical
 * flips. A slot record places a part set, a part set is a list of parts, and each part places one
 * frame at an offset with its own flip bits; at every level the flip bits combine by XOR.
 * loadFrames must run before any drawing; buildImages can then cache an Image per palette and
 * frame, and clearCache drops the raw data so only those cached images still draw. The same class
 * lays out and draws bitmap text, with slot 0 records serving as glyphs. Layout results, scratch
 * buffers and the line range are static, so all instances share them.
 */
import javax.microedition.lcdui.Graphics;

class Sprite {
	/**
	 * Maps flip bits (1 horizontal, 2 vertical) to MIDP Sprite transforms: 1 to TRANS_MIRROR, 2 to
	 * TRANS_MIRROR_ROT180, 3 to TRANS_ROT180; drawSprite indexes it, so trans must be 0 to 3
	 * there.
	 */
	static int[] flipOrder = { 0, 2, 1, 3 };

	/**
	 * Shared output buffer for decodePixels; it must hold at least width*height ints of the
	 * largest frame, and each decode overwrites the last.
	 */
	static int[] scratchPixels;
	int frameCount;
	/**
	 * Signed per-frame offsets, present only when flag bit 2 is set.
	 */
	byte[] offsetX;
	byte[] offsetY;
	/**
	 * Unsigned sizes read with & 0xff; a width byte of 0xFF marks a frame without an image, which
	 * drawSprite skips.
	 */
	byte[] frameWidth;
	byte[] frameHeight;
	byte[] partCount;
	/**
	 * Index of each part set's first 4-byte part in partFields, so part p of set s starts at byte
	 * (partStart[s] + p) * 4.
	 */
	short[] partStart;
	/**
	 * Four bytes per part: frame, signed x offset, signed y offset, flip bits.
	 */
	byte[] partFields;
	byte[] slotKind;
	short[] slotStart;
	/**
	 * Five bytes per record: part set index, a byte not read here, signed dx, signed dy, and flip
	 * bits in the low nibble.
	 */
	byte[] partRecords;
	/**
	 * Up to 16 palettes of ARGB colours, indexed by currentPalette.
	 */
	int[][] palettes;
	int paletteCount;
	int currentPalette;
	/**
	 * True when any loaded palette entry is transparent; it sets alpha processing for frames drawn
	 * without a cached image.
	 */
	boolean hasAlpha;
	int flags;
	short pixelFormat;
	byte[] pixelData;
	/**
	 * Start of each frame in pixelData, or -1 for frames left out of the loaded range; it is read
	 * as unsigned, so offsets up to 65535 fit.
	 */
	short[] frameOffset;
	javax.microedition.lcdui.Image[][] cachedImages;
	/**
	 * Four-int scratch area for getBoundsRight and getBoundsBottom, created on the first load that
	 * has part sets.
	 */
	static int[] boundsTemp = null;

	/**
	 * Rows are indexed by palette id in applyTheme; each row holds two 0xRRGGBB values copied into
	 * SpriteSheet.highlightColors[0].
	 */
	int[][] selectedColors = { { 16711680, 10399411 }, { 16777215, 3892075 }, { 16777215, 4924891 } };
	int[][] pressedColors = { { 3892075, 12969712 }, { 16777215, 3892075 }, { 16306392, 10485768 }, { 15663361, 12969712 }, { 1421077, 12969712 } };
	int[][] disabledColors = { { 0, 16777215 }, { 16777215, 16777215 }, { 16766976, 4351601 }, { 65280, 16711680 }, { 16711680, 10485768 } };
	int[][] focusColors = { { 16777215, 4351601 }, { 16766976, 4351601 }, { 16306392, 10485768 }, { 255, 480924 } };
	static boolean shadowOn = false;
	static int textWidth;
	static int textHeight;
	static int charCount;
	/**
	 * Per-glyph positions and glyph indices filled by layoutText; one call can place at most 80
	 * visible characters.
	 */
	static int[] charX = new int[80];
	static int[] charY = new int[80];
	static byte[] charIndex = new byte[80];
	/**
	 * Indices 0 to 3 are used: 0 trims the width, 1 is the gap between lines, 2 is the line
	 * height, and 3 minus 0 gives the width of a space.
	 */
	short[] fontMetrics;
	/**
	 * Character range of the line drawText lays out; -1 means the whole string. drawMultiline sets
	 * it and then resets it.
	 */
	static int lineStart = -1;
	static int lineEnd = -1;

	public static int charToGlyph(char c) {
		try {
			// The glyph number is the character's position in this table, so the table order must
			// match the order of slot 0 records.
			int glyph = " !\"#$%&'()*+,-./012345689:?@ABCDEFGHIJKLMNOPQRSTUVWXYZertxz\ufffd<>\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u03b2\u00a1\u00bf\u0410\u0411\u0412\u0413\u0414\u0415\u0401\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u00a9\u060c\u061f\u0621\u0640\u064b\u064e\u0650\u0661\u0663\u0664\u06f1\u06f2\u06f3\ufe79\ufe7c\ufe7d\ufe80\ufe81\ufe82\ufe83\ufe84\ufe87\ufe88\ufe89\ufe8a\ufe8b\ufe8c\ufe8d\ufe8e\ufe8f\ufe90\ufe91\ufe92\ufe93\ufe94\ufe95\ufe96\ufe97\ufe98\ufe99\ufe9a\ufe9b\ufe9c\ufe9d\ufe9e\ufe9f\ufea0\ufea2\ufea3\ufea4\ufea7\ufea8\ufea9\ufeaa\ufeab\ufeac\ufead\ufeae\ufeaf\ufeb0\ufeb1\ufeb2\ufeb3\ufeb4\ufeb6\ufeb7\ufeb8\ufeb9\ufeba\ufebb\ufebc\ufebe\ufebf\ufec0\ufec1\ufec2\ufec3\ufec4\ufec7\ufec8\ufec9\ufeca\ufecb\ufecc\ufece\ufecf\ufed0\ufed1\ufed2\ufed3\ufed4\ufed5\ufed6\ufed7\ufed8\ufed9\ufeda\ufedb\ufedc\ufedd\ufede\ufedf\ufee0\ufee1\ufee2\ufee3\ufee4\ufee5\ufee6\ufee7\ufee8\ufee9\ufeea\ufeeb\ufeec\ufeed\ufeee\ufeef\ufef0\ufef1\ufef2\ufef3\ufef4\ufefb\ufefc7\ufec5".indexOf(c);
			glyph = c == 0x6D4 ? 14 : glyph;

			// Characters missing from the table are logged and drawn as glyph 0 rather than
			// failing.
			if (glyph == -1) {
				glyph = 0;
				System.out.println((new StringBuffer()).append(".... unknown char: ").append(c).append("Code: ").append((int) c).toString());
			}

			return glyph;
		} catch (Exception e) {
			System.out.println((new StringBuffer()).append(e.getMessage()).append(" getModule char").toString());
		}
		return 31;
	}

	/**
	 * Any exception, such as reading past the end of data, ends loading silently and keeps the
	 * fields set so far.
	 */
	void loadFrames(byte data[], int read, int rangeStart, int rangeEnd) {
		try {
			// The first two bytes of the header are skipped.
			read++;
			read++;
			flags = (data[read++] & 0xff) + ((data[read++] & 0xff) << 8) + ((data[read++] & 0xff) << 16) + ((data[read++] & 0xff) << 24);
			frameCount = (data[read++] & 0xff) + ((data[read++] & 0xff) << 8);

			if (rangeEnd == -1) {
				rangeEnd = frameCount - 1;
			}
			if (frameCount > 0) {
				if ((flags & 2) != 0) {
					offsetX = new byte[frameCount];
					offsetY = new byte[frameCount];
				}
				frameWidth = new byte[frameCount];
				frameHeight = new byte[frameCount];
				for (int i = 0; i < frameCount; i++) {
					if ((flags & 2) != 0) {
						offsetX[i] = data[read++];
						offsetY[i] = data[read++];
					}
					frameWidth[i] = data[read++];
					// A 0xFF width record carries 6 more bytes in place of a height byte, and its
					// height stays 0.
					if (frameWidth[i] == -1) {
						read += 6;
					} else {
						frameHeight[i] = data[read++];
					}
				}
			}
			int nParts;
			if ((nParts = (data[read++] & 0xff) + ((data[read++] & 0xff) << 8)) > 0) {
				partFields = new byte[nParts << 2];
				System.arraycopy(data, read, partFields, 0, partFields.length);
				read += partFields.length;
			}
			int nPartSets;
			if ((nPartSets = (data[read++] & 0xff) + ((data[read++] & 0xff) << 8)) > 0) {
				partCount = new byte[nPartSets];
				partStart = new short[nPartSets];
				for (int i = 0; i < nPartSets; i++) {
					partCount[i] = data[read++];
					read++;
					partStart[i] = (short) ((data[read++] & 0xff) + ((data[read++] & 0xff) << 8));
				}

				if (boundsTemp == null) {
					boundsTemp = new int[4];
				}
				// Each part set has 4 further bytes that are skipped.
				read += nPartSets << 2;
			}
			int nRecords;
			if ((nRecords = (data[read++] & 0xff) + ((data[read++] & 0xff) << 8)) > 0) {
				partRecords = new byte[nRecords * 5];
				System.arraycopy(data, read, partRecords, 0, partRecords.length);
				read += partRecords.length;
			}
			int nSlots;
			if ((nSlots = (data[read++] & 0xff) + ((data[read++] & 0xff) << 8)) > 0) {
				slotKind = new byte[nSlots];
				slotStart = new short[nSlots];
				for (int i = 0; i < nSlots; i++) {
					slotKind[i] = data[read++];
					read++;
					slotStart[i] = (short) ((data[read++] & 0xff) + ((data[read++] & 0xff) << 8));
				}
			}
			if (frameCount <= 0) {
				return;
			}
			if ((flags & 0x1000000) == 0) {
				return;
			}

			short format = (short) ((data[read++] & 0xff) + ((data[read++] & 0xff) << 8));
			paletteCount = data[read++] & 0xff;
			int paletteSize;
			// A stored palette size of 0 stands for 256 entries.
			if ((paletteSize = data[read++] & 0xff) == 0) {
				paletteSize = 256;
			}
			palettes = new int[16][];
			for (int p = 0; p < paletteCount; p++) {
				palettes[p] = new int[paletteSize];
				// Only format 0x5515 fills entries; under other formats each palette stays all
				// zero, which is fully transparent black.
				if (format == 0x5515) {
					for (int c = 0; c < paletteSize; c++) {
						// 15-bit colour, top bit set means opaque
						int color;
						int alpha = 0xff000000;
						if (((color = (data[read++] & 0xff) + ((data[read++] & 0xff) << 8)) & 0x8000) != 0x8000) {
							alpha = 0;
							hasAlpha = true;
						}
						// Each 5-bit channel moves to the top of its 8-bit byte, so 0x801F has bit
						// 15 set and becomes opaque 0xFF0000F8.
						palettes[p][c] = alpha | (color & 0x7c00) << 9 | (color & 0x3e0) << 6 | (color & 0x1f) << 3;
					}
				}
			}
			pixelFormat = (short) ((data[read++] & 0xff) + ((data[read++] & 0xff) << 8));

			if (frameCount > 0) {
				// only frames inside the requested range keep their pixel data
				frameOffset = new short[frameCount];
				int total = 0;
				int pos = read;
				int f = 0;

				// First pass measures the frames, each stored as a 2-byte size plus data; sizes
				// 10, 20 and 30 with a range of 1 to 2 give offsets -1, 0 and 20 and a total of
				// 50.
				while (f < rangeStart) {
					int frameSize = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
					pos += 2;
					pos += frameSize;
					frameOffset[f++] = -1;
				}
				while (f <= rangeEnd) {
					int frameSize = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
					pos += 2;
					frameOffset[f++] = (short) total;
					pos += frameSize;
					total += frameSize;
				}
				while (f < frameCount) {
					frameOffset[f++] = -1;
				}
				pixelData = new byte[total];
				// Second pass copies only the frames that have an offset, packing them into the
				// smaller buffer.
				for (int i = 0; i < frameCount; i++) {
					int frameSize = (data[read] & 0xff) + ((data[read + 1] & 0xff) << 8);
					read += 2;
					if (frameOffset[i] != -1) {
						System.arraycopy(data, read, pixelData, frameOffset[i] & 0xffff, frameSize);
					}
					read += frameSize;
				}
			}
			return;
		} catch (Exception e) {
		}
	}

	/**
	 * With sharePaletteIndex of 0 or more, images are copied by reference from that palette's row,
	 * which must already be built for the range; otherwise frames are decoded under paletteIndex
	 * and the current palette is restored afterwards.
	 */
	void buildImages(int paletteIndex, int rangeStart, int rangeEnd, int sharePaletteIndex) {
		if (frameCount == 0) {
			return;
		}
		if (rangeEnd == -1) {
			rangeEnd = frameCount - 1;
		}
		if (cachedImages == null) {
			// The outer array is sized by paletteCount on the first call, so every later
			// paletteIndex must be below that count.
			cachedImages = new javax.microedition.lcdui.Image[paletteCount][];
		}
		if (cachedImages[paletteIndex] == null) {
			cachedImages[paletteIndex] = new javax.microedition.lcdui.Image[frameCount];
		}
		if (sharePaletteIndex >= 0) {
			for (int i = rangeStart; i <= rangeEnd; i++) {
				cachedImages[paletteIndex][i] = cachedImages[sharePaletteIndex][i];
			}
		} else {
			int origPalette = currentPalette;
			currentPalette = paletteIndex;
			for (int f = rangeStart; f <= rangeEnd; f++) {
				if (frameWidth[f] != -1) {
					int w = frameWidth[f] & 0xff;
					int h = frameHeight[f] & 0xff;
					int[] argb;
					if (w != 0 && h != 0 && (argb = decodePixels(f, 0)) != null) {
						boolean alpha = false;
						// Alpha processing is turned on only when some pixel is not fully opaque.
						for (int i = 0, to = w * h; i < to; i++) {
							if ((argb[i] & 0xff000000) != 0xff000000) {
								alpha = true;
								break;
							}

						}
						cachedImages[paletteIndex][f] = javax.microedition.lcdui.Image.createRGBImage(argb, w, h, alpha);
					}
				}
			}
			currentPalette = origPalette;
		}

	}

	/**
	 * After this, decodePixels returns null, so only frames already in cachedImages can still be
	 * drawn.
	 */
	void clearCache() {
		palettes = null;
		pixelData = null;
		frameOffset = null;
	}

	int getSlotKind(int i) {
		return slotKind[i] & 0xff;
	}

	int getPartCount(int i) {
		return partCount[i] & 0xff;
	}

	int getFrameWidth(int f) {
		return frameWidth[f] & 0xff;
	}

	/**
	 * Bounds of the part set at the origin with no flip; the & 0xff makes a negative edge wrap
	 * into 0 to 255.
	 */
	int getBoundsRight(int partSet) {
		computeBounds(boundsTemp, partSet, 0, 0, 0);
		return boundsTemp[2] & 0xff;
	}

	int getBoundsBottom(int partSet) {
		computeBounds(boundsTemp, partSet, 0, 0, 0);
		return boundsTemp[3] & 0xff;
	}

	int getPartFrame(int partSet, int p) {
		int i = (partStart[partSet] + p) << 2;
		// Returns the raw signed byte, unlike the frame-size getters, which mask.
		return partFields[i];
	}

	int getPartOffsetX(int partSet, int p) {
		int i = (partStart[partSet] + p) << 2;
		return partFields[i + 1];
	}

	int getPartOffsetY(int partSet, int p) {
		int i = (partStart[partSet] + p) << 2;
		return partFields[i + 2];
	}

	int getPartTransform(int partSet, int p) {
		int i = (partStart[partSet] + p) << 2;
		return partFields[i + 3];
	}

	int getPartFrameWidth(int partSet, int p) {
		int i = (partStart[partSet] + p) << 2;
		int frame = partFields[i] & 0xff;
		return frameWidth[frame] & 0xff;
	}

	int getPartFrameHeight(int partSet, int p) {
		int i = (partStart[partSet] + p) << 2;
		int frame = partFields[i] & 0xff;
		return frameHeight[frame] & 0xff;
	}

	int getRecordKind(int slot, int p) {
		int i = (slotStart[slot] + p) * 5;
		return partRecords[i] & 0xff;
	}

	/**
	 * Record offsets are added only when bit 0x20 is set; the flip bits then go to computeBounds
	 * with the record's own bits XORed in.
	 */
	void fillPartRecord(int[] bounds, int slot, int p, int x, int y, int trans) {
		int i = (slotStart[slot] + p) * 5;
		int frame = partRecords[i] & 0xff;
		// Bit 0x20 applies the record offset, with its sign set by the flip bits as in drawRecord.
		if ((trans & 0x20) != 0) {
			x = (trans & 1) != 0 ? x - partRecords[i + 2] : x + partRecords[i + 2];
			y = (trans & 2) != 0 ? y - partRecords[i + 3] : y
					+ partRecords[i + 3];
		}
		computeBounds(bounds, frame, x, y, trans ^ (partRecords[i + 4] & 0xf));
	}

	/**
	 * Grows the box of part 0 to the union of all parts, then places it at (x, y); parts
	 * (0,0)-(4,4) and (-2,1)-(3,6) give a 6x6 box from (-2,0), which is 8..14 at x=10 without flip
	 * and 6..12 with horizontal flip.
	 */
	void computeBounds(int[] bounds, int partSet, int x, int y, int trans) {
		getPartBounds(bounds, partSet, 0);
		int partCount = this.partCount[partSet] & 0xff;
		int minX = bounds[0];
		int minY = bounds[1];
		int width = bounds[2] - bounds[0];
		int height = bounds[3] - bounds[1];
		for (int p = 1; p < partCount; p++) {
			getPartBounds(bounds, partSet, p);
			if (bounds[0] < minX) {
				width += minX - bounds[0];
				minX = bounds[0];
			}
			if (bounds[1] < minY) {
				height += minY - bounds[1];
				minY = bounds[1];
			}
			if (bounds[2] > minX + width) {
				width = bounds[2] - minX;
			}
			if (bounds[3] > minY + height) {
				height = bounds[3] - minY;
			}
		}

		// A flip mirrors the box about x or y, so its far edge becomes the near one.
		minX = (trans & 1) != 0 ? x - (minX + width) : x + minX;
		minY = (trans & 2) != 0 ? y - (minY + height) : y + minY;
		bounds[0] = minX;
		bounds[1] = minY;
		bounds[2] = bounds[0] + width;
		bounds[3] = bounds[1] + height;
	}

	void getPartBounds(int[] bounds, int partSet, int p) {
		bounds[0] = getPartOffsetX(partSet, p);
		bounds[1] = getPartOffsetY(partSet, p);
		bounds[2] = bounds[0] + getPartFrameWidth(partSet, p);
		bounds[3] = bounds[1] + getPartFrameHeight(partSet, p);
	}

	/**
	 * Record offsets are mirrored by the flip bits, and the record's flip nibble is XORed into
	 * trans before drawing its part set.
	 */
	void drawRecord(Graphics g, int slot, int index, int x, int y, int trans) {
		int k = (slotStart[slot] + index) * 5;
		drawFrame(g, partRecords[k] & 0xff, (trans & 1) != 0 ? x
				- partRecords[k + 2] : x + partRecords[k + 2],
				(trans & 2) != 0 ? y - partRecords[k + 3] : y
						+ partRecords[k + 3], trans ^ (partRecords[k + 4] & 0xf));
	}

	void drawFrame(Graphics g, int f, int x, int y, int trans) {
		int nParts = partCount[f] & 0xff;
		for (int p = 0; p < nParts; p++) {
			drawPart(g, f, p, x, y, trans);
		}

	}

	void drawPart(Graphics graphics, int chunkSet, int chunk, int posX, int posY, int trans) {
		int index = (partStart[chunkSet] + chunk) << 2;

		int partTrans = partFields[(index + 3)] & 0xff;
		int srcY = partFields[(index + 2)];
		int srcX = partFields[(index + 1)];

		int frame = partFields[index] & 0xff;
		int frameW = frameWidth[frame] & 0xff;
		int frameH = frameHeight[frame] & 0xff;

		// Under a flip the part is mirrored about the anchor: posX 100, srcX 5 and width 10 give
		// left 105 without flip and 85 with it.
		drawSprite(graphics, frame, ((trans & 1) != 0 ? (posX - (frameW + srcX))
				: (posX + srcX)), ((trans & 2) != 0 ? (posY - (frameH + srcY))
				: (posY + srcY)), trans ^ (partTrans & 0xf));
	}

	void drawSprite(Graphics g, int frame, int x, int y, int trans) {
		int w;
		// A 0xFF width marks a frame without an image, which is skipped.
		if ((w = frameWidth[frame] & 0xff) == 255) {
			return;
		}
		javax.microedition.lcdui.Image img = null;
		if (cachedImages != null && cachedImages[currentPalette] != null) {
			img = cachedImages[currentPalette][frame];
		}
		if (img == null) {
			int h = frameHeight[frame] & 0xff;
			int[] pixels;
			if ((pixels = decodePixels(frame, 0)) == null) {
				return;
			}
			// Unflipped frames without a cached image go straight to drawRGB; flipped ones need a
			// temporary Image so drawRegion can transform them.
			if (trans == 0) {
				try {
					drawPixels(g, pixels, w, 0, 0, x, y, w, h, hasAlpha);
				} catch (Exception e) {
				}

				return;
			}
			img = javax.microedition.lcdui.Image.createRGBImage(pixels, w, h, hasAlpha);
		}
		// Height is re-read because h is only set on the decode path.
		g.drawRegion(img, 0, 0, w, frameHeight[frame] & 0xff, flipOrder[trans], x, y, 0);
	}

	/**
	 * Expands the frame into scratchPixels from position ptr using the current palette; it returns
	 * the shared buffer itself, and that buffer's contents change on the next call.
	 */
	int[] decodePixels(int frame, int ptr) {
		if (pixelData == null || frameOffset == null) {
			return null;
		}
		int w = frameWidth[frame] & 0xff;
		int h = frameHeight[frame] & 0xff;
		int[] out = scratchPixels;
		int[] palette;
		if ((palette = palettes[currentPalette]) == null) {
			return null;
		}
		byte[] in = pixelData;
		int i = frameOffset[frame] & 0xffff;
		int to = ptr + w * h;

		if (pixelFormat == 0x27F1) {
			// run-length: a byte above 0x7F repeats the following palette entry
			while (ptr < to) {
				int b;
				// For example, bytes 0x83 0x05 write palette[5] three times, while a byte of 0x7F
				// or less is a single palette index.
				if ((b = in[i++] & 0xff) > 0x7F) {
					int c = palette[in[i++] & 0xff];
					for (b -= 0x80; b-- > 0;) {
						out[ptr++] = c;
					}
				} else {
					out[ptr++] = palette[b];
				}
			}
		} else if (pixelFormat == 0x1600) {
			// 4 bits per pixel
			while (ptr < to) {
				// The high nibble is the first pixel, so each byte gives two pixels.
				out[ptr++] = palette[(in[i] >> 4) & 0xf];
				out[ptr++] = palette[in[i] & 0xf];
				i++;
			}
		} else if (pixelFormat == 0x400) {
			// 2 bits per pixel
			while (ptr < to) {
				out[ptr++] = palette[(in[i] >> 6) & 3];
				out[ptr++] = palette[(in[i] >> 4) & 3];
				out[ptr++] = palette[(in[i] >> 2) & 3];
				out[ptr++] = palette[in[i] & 3];
				i++;
			}
		} else if (pixelFormat == 0x200) {
			// 1 bit per pixel
			while (ptr < to) {
				out[ptr++] = palette[(in[i] >> 7) & 1];
				out[ptr++] = palette[(in[i] >> 6) & 1];
				out[ptr++] = palette[(in[i] >> 5) & 1];
				out[ptr++] = palette[(in[i] >> 4) & 1];
				out[ptr++] = palette[(in[i] >> 3) & 1];
				out[ptr++] = palette[(in[i] >> 2) & 1];
				out[ptr++] = palette[(in[i] >> 1) & 1];
				out[ptr++] = palette[in[i] & 1];
				i++;
			}
		} else if (pixelFormat == 0x5602) {
			// one byte per pixel
			while (ptr < to) {
				out[ptr++] = palette[in[i++] & 0xff];
			}
		}
		return out;
	}

	/**
	 * Sets the palette used for drawing and, for three language suffixes, copies the matching
	 * colour pair for this font into the shared highlight state.
	 */
	void applyTheme(int colorSetId) {
		currentPalette = colorSetId;

		if (FontTable.languageSuffixes[Game.languageIndex] == "_TC" || FontTable.languageSuffixes[Game.languageIndex] == "_SC" || FontTable.languageSuffixes[Game.languageIndex] == "_PL") {

			// Each block compares this instance against a slot in Game.fonts; the row chosen is
			// the one at the new palette index, which must exist in that table.
			if (this == Game.fonts[1]) {
				SpriteSheet.highlightColors[0][0] = selectedColors[currentPalette][0];
				SpriteSheet.highlightColors[0][1] = selectedColors[currentPalette][1];
				SpriteSheet.outlineOn = true;
				Game.activeColors = selectedColors;
			}
			if (this == Game.fonts[0]) {
				SpriteSheet.highlightColors[0][0] = pressedColors[currentPalette][0];
				SpriteSheet.highlightColors[0][1] = pressedColors[currentPalette][1];
				SpriteSheet.outlineOn = true;
				Game.activeColors = pressedColors;
			}
			if (this == Game.fonts[0]) {
				SpriteSheet.highlightColors[0][0] = disabledColors[currentPalette][0];
				SpriteSheet.highlightColors[0][1] = disabledColors[currentPalette][1];
				SpriteSheet.outlineOn = false;
				Game.activeColors = disabledColors;
			}
			if (this == Game.fonts[2]) {
				SpriteSheet.highlightColors[0][0] = focusColors[currentPalette][0];
				SpriteSheet.highlightColors[0][1] = focusColors[currentPalette][1];
				SpriteSheet.outlineOn = true;
				Game.activeColors = focusColors;
			}
		}
	}

	int getCurrentPalette() {
		return currentPalette;
	}

	/**
	 * Fills charX, charY and charIndex, sets charCount and measures textWidth and textHeight;
	 * start0 or end0 below 0 means the start or end of the string.
	 */
	void layoutText(String text, int start0, int end0) {
		textWidth = 0;
		textHeight = 0;
		int pX = 0;
		int[] bounds = new int[4];
		int i = start0 >= 0 ? start0 : 0;

		int end = end0 >= 0 ? end0 : text.length();
		int count = 0;
		while (i < end && i < text.length()) {
			char c = text.charAt(i);

			// Lower-case a to z is shifted to upper case before lookup; control characters other
			// than newline add nothing.
			if (c > ' ') {
				if (c >= 'a' && c <= 'z') {
					c -= 32;
				}
				int glyph = charToGlyph(c);
				charX[count] = pX;
				charY[count] = textHeight;
				charIndex[count] = (byte) glyph;
				count++;
				// Glyph width is the width of its slot 0 record at the origin, plus the advance
				// from charAdvance and one pixel when shadowOn is set.
				fillPartRecord(bounds, 0, glyph, 0, 0, 0);
				pX += (bounds[2] - bounds[0]) + charAdvance(c, bounds[2] - bounds[0]);

				if (shadowOn) {
					pX++;
				}
			} else if (c == ' ') {
				// A newline saves the widest line so far, returns x to 0 and moves down by gap
				// plus line height.
				pX += fontMetrics[3] - fontMetrics[0];
			} else if (c == '\n') {
				if (pX > textWidth) {
					textWidth = pX;
				}
				pX = 0;
				textHeight += fontMetrics[1] + fontMetrics[2];
			}
			i++;
		}

		if (pX > textWidth) {
			textWidth = pX;
		}
		if (textWidth > 0) {
			// The final width loses fontMetrics[0], matching the reduced space width.
			textWidth -= fontMetrics[0];
		}
		textHeight += fontMetrics[2];
		charCount = count;
	}

	void drawText(Graphics g, String text, int x, int y, int anchor) {
		drawText(g, text, x, y, anchor, false);
	}

	/**
	 * For the seven listed codes with font 1 or 2, the advance is negative; width 6 gives -4, so
	 * the next glyph overlaps this one. Otherwise codes from 1548 (0x60C) upward get 2 when the
	 * glyph is 1 pixel wide and 0 otherwise, and lower codes get 1, or 0 and -1 for fonts 1 and 2.
	 */
	final int charAdvance(int c, int glyphWidth) {
		switch (c) {
		case 0x64B:
		case 0x64D:
		case 0x64E:
		case 0x650:
		case 0xFE79:
		case 0xFE7C:
		case 0xFE7D:
			if (Game.fonts[1] == this || Game.fonts[2] == this) {
				return -glyphWidth / 2 - 1;
			} else {
				return -2;
			}

		default:
			if ((Game.fonts[1] == this || Game.fonts[2] == this) && c < 1548) {
				return 0;
			}

			if ((Game.fonts[1] == this || Game.fonts[2] == this) && c >= 1548) {
				return -1;
			}

			if (c < 1548) {
				return 1;
			}
			if (glyphWidth == 1) {
				return 2;
			} else {
				return 0;
			}
		}
	}

	void drawText(Graphics g, String text, int x0, int y0, int anchor, boolean shadow) {
		if (FontTable.languageSuffixes[Game.languageIndex] == "_TC" || FontTable.languageSuffixes[Game.languageIndex] == "_SC" || FontTable.languageSuffixes[Game.languageIndex] == "_PL") {

			// For these suffixes the line range is handed to Game.overlay; layoutText still runs
			// so textWidth and textHeight are up to date for callers.
			Sprite.shadowOn = shadow;
			int start = lineStart >= 0 ? lineStart : 0;

			int end = lineEnd >= 0 ? lineEnd : text.length();
			layoutText(text, lineStart, lineEnd);

			if ((anchor & 1) != 0) {
				Game.overlay.drawText(g, text.substring(start, end), x0 - 4, y0, anchor, shadow);
			} else {
				Game.overlay.drawText(g, text.substring(start, end), x0, y0, anchor, shadow);
			}
			return;
		}

		Sprite.shadowOn = shadow;
		layoutText(text, lineStart, lineEnd);
		// Anchor bits follow Graphics: RIGHT 8, HCENTER 1, BOTTOM 32, VCENTER 2; a width of 40
		// centred on 100 starts at x 80.
		int x = ((anchor & 8) != 0) ? (x0 - textWidth) : ((anchor & 1) != 0 ? (x0 - (textWidth >> 1)) : x0);
		int y = ((anchor & 32) != 0) ? (y0 - textHeight) : ((anchor & 2) != 0 ? (y0 - (textHeight >> 1))
				: y0);
		for (int i = 0; i < charCount; i++) {
			drawRecord(g, 0, charIndex[i] & 0xff, x + charX[i], y + charY[i], 0);

			if (shadow) {
				// The shadow is a second copy one pixel to the right.
				drawRecord(g, 0, charIndex[i] & 0xff, x + charX[i] + 1, y + charY[i], 0);
				Sprite.shadowOn = false;
			}
		}

	}

	int drawMultiline(Graphics g, String text, int x, int y, int anchor) {
		int linesAmount = 0;
		int tLen = text.length();
		// Holds each line's end index, so the text can have at most 99 newlines.
		int[] nextEnd = new int[100];
		for (int i = 0; i < tLen; i++) {
			if (text.charAt(i) == '\n') {
				nextEnd[linesAmount++] = i;
			}
		}

		nextEnd[linesAmount++] = tLen;
		int lineH = FontTable.languageSuffixes[Game.languageIndex] == "_TC" || FontTable.languageSuffixes[Game.languageIndex] == "_SC" ? (fontMetrics[2] + 4)
				: fontMetrics[2];

		int gap = fontMetrics[1];
		// Three lines of height 10 with a gap of 2 give 34.
		int height = (lineH * linesAmount) + (gap * (linesAmount - 1));
		y = ((anchor & 32) != 0) ? (y - height) : ((anchor & 2) != 0 ? (y - (height >> 1))
				: y);
		// Vertical placement is already applied, so the vertical bits are replaced by TOP (0x10)
		// and only the horizontal bits are kept.
		anchor = 0x10 | (anchor & 0xd);
		for (int l = 0; l < linesAmount; l++) {
			// Each line runs from just after the previous newline up to the next one; drawText
			// reads these static fields.
			lineStart = l > 0 ? nextEnd[l - 1] + 1 : 0;
			lineEnd = nextEnd[l];
			drawText(g, text, x, y + (l * (lineH + gap)), anchor, false);
		}

		// Reset so later drawText calls cover the whole string again.
		lineStart = -1;
		lineEnd = -1;
		return height;
	}

	public static final void drawPixels(Graphics g, int[] pixels, int scanlen, int offset, int srcY,
			int x, int y, int width, int height, boolean processalpha) {
		// Clips against a fixed 240 by 320 area.
		drawPixelsClipped(g, 240, 320, pixels, scanlen, offset, srcY, x, y, width, height, processalpha);
	}

	/**
	 * Trims the rectangle to the area gw by gh before drawRGB, which fails if given a region
	 * outside the target.
	 */
	public static final void drawPixelsClipped(Graphics g, int gw, int gh, int[] pixels, int scanlen,
			int offset, int srcY, int x,
			int y, int width, int height, boolean processalpha) {
		if (x >= gw || x + width <= 0 || y >= gh || y + height <= 0) {
			return;
		}

		int startoffset = offset + (srcY * scanlen);
		// Left clipping moves the start of each row in the source: x -5 with width 20 gives start
		// +5, width 15 and x 0.
		if (x <= 0) {
			startoffset -= x;
			width += x;
			x = 0;
		}
		if ((x + width) >= gw) {
			width = gw - x;
		}
		if ((y + height) >= gh) {
			height = gh - y;
		}
		// Top clipping skips whole source rows, each scanlen ints long.
		if (y <= 0) {
			startoffset -= y * scanlen;
			height += y;
			y = 0;
		}

		try {
			g.drawRGB(pixels, startoffset, scanlen, x, y, width, height, processalpha);
		} catch (Exception ex) {
		}
	}
}
