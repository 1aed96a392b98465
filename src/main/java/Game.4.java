import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
	static final int[] KEY_IDS = { 163, 164, 165, 185, 168 };
	static final int[] lookupTable;
	static final int[][] trackEntries;
	static final int trackCount;
	static final int[][] racerInfo;
	static final int racerCount;
	static final int[][] layoutTable;
	public static Image screenImage;
	static Graphics screenGraphics;
	static long timestamp;
	static int modeId;
	static boolean activeFlag;
	static int frameCounter;
	static Graphics bufferGraphics;
	static Image bufferImage;
	static int selectedLanguage;
	static SpriteSheet loadingSprite;
	static SpriteSheet frameSprite;
	static SpriteSheet[] iconSprites;
	static byte[] selection;
	static int raceType;
	static int[] tempValues;
	static boolean refreshNeeded;
	static byte[] groupSizes;
	static int[] stats;
	static byte[][] groups;
	static byte[] slots;
	static int[][] racerValues;
	static int[][] racerPaths;
	static byte[] racerSpriteIds;
	static short[][] racerParams;
	static byte[] order;
	static int[] orderValues;
	static byte orderCount;
	static byte[][][] trackLabels;
	static int[][][] trackParams;
	static int[] racerScores;
	static int searchKey;
	static int searchResult;
	static SpriteSheet[] sprites;
	static int[] pixelBuffer;
	static byte[][] spriteData;
	static Image[][] spriteImages;
	static SpriteSheet[] menuSprites;
	static int loadingStep;
	static int loadingIndex;
	static int[] roadParams;
	static int[] textureBuffer;
	static Image[] textureImages;
	static int roadTop;
	static int roadBottom;
	static int roadLayout;
	static int roadStyle;
	static int topColor;
	static int bottomColor;
	static int roadColorA;
	static int roadColorB;
	static int lineColor;
	static int trackLength;
	static Image[][] roadImages;
	static int stripeColor;
	static int stripeColor2;
	static int roadHalfWidth;
	static int roadDepth;
	static int laneColor;
	static int laneColor2;
	static int markColor;
	static byte laneCount;
	static int laneWidth;
	static int laneOffset;
	static int activeLaneCount;
	static int laneMask;
	static int segmentCount;
	static int[] segmentCurves;
	static int[] segmentSlopes;
	static byte[] segmentLengths;
	static int ambientIndex;
	static boolean trafficEnabled;
	static int trafficCount;
	static int scriptCount;
	static byte[] scriptLengths;
	static short[][][] scriptCommands;
	static short[][] scriptPoints;
	static int zoneCount;
	static int[] zoneStarts;
	static int[][] zoneColors;
	static byte[] zoneTypes;
	static short[][] objectSprites;
	static short[][] objectShadows;
	static int[] objectX;
	static int[] objectY;
	static int propCount;
	static byte[] propTypes;
	static short[] propValues;
	static short[] segmentObjects;
	static byte[] segmentFlags;
	static int lightCount;
	static int[] lightColors;
	static short[] lightX;
	static short[] lightY;
	static int fogColor;
	static int fogColor2;
	static int[] viewDistances;
	static int[] viewScales;
	static int[] viewOffsets;
	static boolean[] spriteRequested;
	static int[] checkpointData;
	static int checkpointCount;

	/**
	 * Reads one track from the "/2" resource; only the given variant's
	 * checkpoints and segment objects are kept, the others are skipped.
	 */
	private static void loadTrack(int entry, int variant) {
		// Any read failure ends the load silently: fields read before it are updated, the rest
		// keep the previous track's values, and close() is only reached on success.
		try {
			ResourceReader.open("/2");
			ResourceReader.openEntry(entry);
			// Every variant block is parsed in full, even when skipped, so the reader stays
			// aligned for the shared data that follows.
			int variantTotal = ResourceReader.readUByte();
			int skippedBlocks = 0;
			for (int v = 0; v < variantTotal; v++) {
				// Each variant starts with 7 bytes and then the byte that runLoadingStep stores as
				// trackParams[..][1]; 38 more bytes lead to the checkpoint count.
				ResourceReader.skip(7);
				if (v == variant) {
					skippedBlocks = ResourceReader.readUByte();
				} else {
					ResourceReader.readUByte();
				}
				ResourceReader.skip(38);
				int pointTotal = ResourceReader.readUByte();
				if (v == variant) {
					checkpointCount = pointTotal;
					// Three ints per checkpoint from a ushort, a byte and a ushort, the same 5
					// bytes per point that other variants skip.
					checkpointData = new int[checkpointCount * 3];
					for (int p = 0; p < checkpointCount; p++) {
						checkpointData[p * 3 + 0] = ResourceReader.readUShort();
						checkpointData[p * 3 + 1] = ResourceReader.readUByte();
						checkpointData[p * 3 + 2] = ResourceReader.readUShort();
					}
				} else {
					ResourceReader.skip(5 * pointTotal);
				}
				int objectTotal = ResourceReader.readUShort();
				if (v == variant) {
					segmentObjects = new short[objectTotal];
					for (int p = 0; p < objectTotal; p++) {
						short object = (short) ResourceReader.readUShort();
						segmentObjects[p] = object;
					}
				} else {
					ResourceReader.skip(objectTotal * 2);
				}
			}
			roadParams = new int[7];
			roadParams[0] = ResourceReader.readUByte();
			roadParams[1] = ResourceReader.readUByte();
			roadTop = 66 + ResourceReader.readUByte();
			roadBottom = 66 + ResourceReader.readUByte();
			roadLayout = ResourceReader.readUByte();
			roadStyle = ResourceReader.readUByte();
			// Three bytes R, G, B packed with opaque alpha: 0x12, 0x34, 0x56 give 0xff123456.
			topColor = 0xff000000 | ResourceReader.readUByte() << 16 | (ResourceReader.readUByte() & 0xff) << 8 | ResourceReader.readUByte() & 0xff;
			bottomColor = 0xff000000 | ResourceReader.readUByte() << 16 | (ResourceReader.readUByte() & 0xff) << 8 | ResourceReader.readUByte() & 0xff;
			roadColorA = 0xff000000 | ResourceReader.readUByte() << 16 | (ResourceReader.readUByte() & 0xff) << 8 | ResourceReader.readUByte() & 0xff;
			roadColorB = 0xff000000 | ResourceReader.readUByte() << 16 | (ResourceReader.readUByte() & 0xff) << 8 | ResourceReader.readUByte() & 0xff;
			lineColor = 0xff000000 | ResourceReader.readUByte() << 16 | (ResourceReader.readUByte() & 0xff) << 8 | ResourceReader.readUByte() & 0xff;
			trackLength = ResourceReader.readUShort();
			roadParams[2] = ResourceReader.readUByte();
			roadParams[3] = ResourceReader.readUByte();
			roadParams[4] = ResourceReader.readUShort();
			roadParams[5] = ResourceReader.readUShort();
			roadParams[6] = ResourceReader.readUShort();
			stripeColor = 0xff000000 | ResourceReader.readUByte() << 16 | (ResourceReader.readUByte() & 0xff) << 8 | ResourceReader.readUByte() & 0xff;
			stripeColor2 = 0xff000000 | ResourceReader.readUByte() << 16 | (ResourceReader.readUByte() & 0xff) << 8 | ResourceReader.readUByte() & 0xff;
			ResourceReader.readUByte();
			ResourceReader.readUByte();
			ResourceReader.readUByte();
			roadHalfWidth = ResourceReader.readUShort();
			roadDepth = ResourceReader.readUShort();
			laneColor = 0xff000000 | ResourceReader.readUByte() << 16 | (ResourceReader.readUByte() & 0xff) << 8 | ResourceReader.readUByte() & 0xff;
			laneColor2 = 0xff000000 | ResourceReader.readUByte() << 16 | (ResourceReader.readUByte() & 0xff) << 8 | ResourceReader.readUByte() & 0xff;
			// high nibble: lane count, low nibble: bit mask of active lanes
			byte laneByte;
			laneCount = (byte) (((laneByte = (byte) ResourceReader.readUByte()) & 0x70) >> 4);
			laneMask = (byte) (laneByte & 0xf);
			// A lane count of zero throws here, and the catch returns with the rest of the track
			// unread. Example: roadHalfWidth 300 and 3 lanes give laneWidth 200 and laneOffset
			// -200, so lane centres lie at -200, 0 and 200.
			laneWidth = roadHalfWidth * 2 / laneCount;
			laneOffset = -(laneWidth * laneCount) / 2 + laneWidth / 2;
			activeLaneCount = 0;
			// Only the first laneCount bits of the mask are counted.
			for (int lane = 0; lane < laneCount; lane++) {
				if ((laneMask >> lane & 1) == 1) {
					activeLaneCount++;
				}
			}
			markColor = 0xff000000 | ResourceReader.readUByte() << 16 | (ResourceReader.readUByte() & 0xff) << 8 | ResourceReader.readUByte() & 0xff;
			ResourceReader.readUByte();
			ResourceReader.readUByte();
			ResourceReader.readUByte();
			ambientIndex = ResourceReader.readUByte();
			// 255 in the file means none, stored as -1.
			if (ambientIndex == 255) {
				ambientIndex = -1;
			}
			// Read only to advance the reader; their order and widths must match the file.
			ResourceReader.readUByte();
			ResourceReader.readUByte();
			ResourceReader.readUByte();
			ResourceReader.readUByte();
			ResourceReader.readUByte();
			ResourceReader.readUByte();
			ResourceReader.readUByte();
			ResourceReader.readUByte();
			ResourceReader.readUByte();
			ResourceReader.readUByte();
			ResourceReader.readUByte();
			ResourceReader.readUByte();
			ResourceReader.readUByte();
			ResourceReader.readUByte();
			ResourceReader.readUByte();
			ResourceReader.readUShort();
			ResourceReader.readUShort();
			ResourceReader.readUShort();
			fogColor = 0xff000000 | ResourceReader.readUByte() << 16 | (ResourceReader.readUByte() & 0xff) << 8 | ResourceReader.readUByte() & 0xff;
			fogColor2 = 0xff000000 | ResourceReader.readUByte() << 16 | (ResourceReader.readUByte() & 0xff) << 8 | ResourceReader.readUByte() & 0xff;
			ResourceReader.readUShort();
			ResourceReader.readUByte();
			ResourceReader.readUByte();
			ResourceReader.readUByte();
			lightCount = ResourceReader.readUByte();
			// With no lights the arrays are null, so users must check lightCount first.
			if (lightCount != 0) {
				lightColors = new int[lightCount];
				lightX = new short[lightCount];
				lightY = new short[lightCount];
				for (int n = 0; n < lightCount; n++) {
					lightColors[n] = 0xff000000 | ResourceReader.readUByte() << 16 | (ResourceReader.readUByte() & 0xff) << 8 | ResourceReader.readUByte() & 0xff;
					lightX[n] = (short) ResourceReader.readUShort();
					lightY[n] = (short) ResourceReader.readUShort();
				}
			} else {
				lightColors = null;
				lightX = null;
				lightY = null;
			}
			int objectTypeTotal;
			// With zero object types the object arrays keep whatever the previous track left.
			if ((objectTypeTotal = ResourceReader.readUShort()) > 0) {
				objectX = new int[objectTypeTotal];
				objectY = new int[objectTypeTotal];
				objectSprites = new short[objectTypeTotal][];
				objectShadows = new short[objectTypeTotal][];
				for (int n = 0; n < objectTypeTotal; n++) {
					// 255 stands for "none"
					int raw1;
					int sprite = (raw1 = ResourceReader.readUByte()) == 255 ? -1 : raw1;
					int raw2;
					int frame = (raw2 = ResourceReader.readUByte()) == 255 ? -1 : raw2;
					int raw3;
					int shadowSprite = (raw3 = ResourceReader.readUByte()) == 255 ? -1 : raw3;
					int raw4;
					int shadowFrame = (raw4 = ResourceReader.readUByte()) == 255 ? -1 : raw4;
					// A type gets a sprite entry only when both sprite and frame are given,
					// otherwise it stays null; the shadow works the same way.
					if (sprite >= 0 && frame >= 0) {
						objectSprites[n] = new short[2];
						objectSprites[n][0] = (short) sprite;
						objectSprites[n][1] = (short) frame;
					}
					if (shadowSprite >= 0 && shadowFrame >= 0) {
						objectShadows[n] = new short[3];
						objectShadows[n][0] = (short) shadowSprite;
						objectShadows[n][1] = (short) shadowFrame;
						objectShadows[n][2] = 0;
					}
					objectX[n] = ResourceReader.readUShort();
					objectY[n] = ResourceReader.readUShort();
				}
			}
			scriptCount = ResourceReader.readUShort();
			if (scriptCount > 0) {
				scriptLengths = new byte[scriptCount];
				scriptCommands = new short[scriptCount][][];
				scriptPoints = new short[scriptCount][];
				for (int n = 0; n < scriptCount; n++) {
					int pointTotal;
					if ((pointTotal = ResourceReader.readUByte()) > 0) {
						scriptPoints[n] = new short[pointTotal * 2];
						for (int p = 0; p < scriptPoints[n].length; p++) {
							scriptPoints[n][p] = (short) ResourceReader.readUShort();
						}
					}
					// The length is stored as a byte, so a count above 127 turns negative and the
					// allocation below throws.
					scriptLengths[n] = (byte) ResourceReader.readUByte();
					scriptCommands[n] = new short[scriptLengths[n]][];
					for (int cmd = 0; cmd < scriptLengths[n]; cmd++) {
						byte type;
						short[] command;
						int lastIndex;
						int lastValue;
						// Operand layouts: type 0 has three byte operands, types 1 and 3 four
						// ushorts, type 2 six ushorts; the last operand of each is stored after
						// the branches.
						if ((type = (byte) ResourceReader.readUByte()) == 0) {
							scriptCommands[n][cmd] = new short[4];
							scriptCommands[n][cmd][0] = (short) type;
							scriptCommands[n][cmd][1] = (short) ResourceReader.readUByte();
							scriptCommands[n][cmd][2] = (short) ResourceReader.readUByte();
							command = scriptCommands[n][cmd];
							lastIndex = 3;
							lastValue = ResourceReader.readUByte();
						} else {
							readCommand: {
								if (type != 1) {
									if (type == 2) {
										scriptCommands[n][cmd] = new short[7];
										scriptCommands[n][cmd][0] = (short) type;
										scriptCommands[n][cmd][1] = (short) ResourceReader.readUShort();
										scriptCommands[n][cmd][2] = (short) ResourceReader.readUShort();
										scriptCommands[n][cmd][3] = (short) ResourceReader.readUShort();
										scriptCommands[n][cmd][4] = (short) ResourceReader.readUShort();
										scriptCommands[n][cmd][5] = (short) ResourceReader.readUShort();
										command = scriptCommands[n][cmd];
										lastIndex = 6;
										break readCommand;
									}
									// Any other type reads no operands and leaves the command
									// null.
									if (type != 3) {
										continue;
									}
								}
								scriptCommands[n][cmd] = new short[5];
								scriptCommands[n][cmd][0] = (short) type;
								scriptCommands[n][cmd][1] = (short) ResourceReader.readUShort();
								scriptCommands[n][cmd][2] = (short) ResourceReader.readUShort();
								scriptCommands[n][cmd][3] = (short) ResourceReader.readUShort();
								command = scriptCommands[n][cmd];
								lastIndex = 4;
							}
							lastValue = ResourceReader.readUShort();
						}
						command[lastIndex] = (short) lastValue;
					}
				}
			}
			zoneCount = ResourceReader.readUShort();
			if (zoneCount > 0) {
				zoneStarts = new int[zoneCount];
				zoneTypes = new byte[zoneCount];
				zoneColors = new int[zoneCount][2];
				for (int n = 0; n < zoneCount; n++) {
					zoneStarts[n] = ResourceReader.readUShort();
					zoneTypes[n] = (byte) ResourceReader.readUByte();
					for (int c = 0; c < 2; c++) {
						zoneColors[n][c] = 0xff000000 | ResourceReader.readUByte() << 16 | (ResourceReader.readUByte() & 0xff) << 8 | ResourceReader.readUByte() & 0xff;
					}
				}
			}
			propCount = ResourceReader.readUShort();
			if (propCount > 0) {
				propTypes = new byte[propCount];
				propValues = new short[propCount];
				for (int n = 0; n < propCount; n++) {
					propTypes[n] = (byte) ResourceReader.readUByte();
					propValues[n] = (short) ResourceReader.readUShort();
				}
			}
			// Eight two-int point buffers, reallocated on every track load.
			Entity.pointBuffer = new int[8][];
			for (int n = 0; n < 8; n++) {
				Entity.pointBuffer[n] = new int[2];
			}
			ResourceReader.readUByte();
			// Each segment takes five bytes across the three lists below (packed ushort, object
			// ushort, flag byte), so skipping count * 5 passes one whole earlier block.
			for (int n = 0; n < skippedBlocks; n++) {
				segmentCount = ResourceReader.readUShort();
				ResourceReader.skip(segmentCount * 5);
			}
			segmentCount = ResourceReader.readUShort();
			segmentCurves = new int[segmentCount];
			segmentSlopes = new int[segmentCount];
			segmentLengths = new byte[segmentCount];
			for (int n = 0; n < segmentCount; n++) {
				// bits 11-15 and 6-10 are signed 5-bit angles, bits 0-5 the length
				int packed;
				int curve;
				// Sign-extends the 5-bit field, so 17 becomes -15; (-15 << 11) / 360 then
				// truncates toward zero to -85.
				if ((curve = (packed = ResourceReader.readUShort()) >> 11 & 0x1f) > 15) {
					curve -= 32;
				}
				segmentCurves[n] = (curve << 11) / 360;
				int slope;
				if ((slope = packed >> 6 & 0x1f) > 15) {
					slope -= 32;
				}
				segmentSlopes[n] = (slope << 11) / 360;
				segmentLengths[n] = (byte) (packed & 0x3f);
			}
			for (int n = 0; n < segmentCount; n++) {
				short object = (short) ResourceReader.readUShort();
				// The variant's own object list is indexed by segment, so it needs at least
				// segmentCount entries; a nonzero variant entry wins and the shared list only
				// fills zeros.
				if (segmentObjects[n] == 0) {
					segmentObjects[n] = object;
				}
				// 0x4000 in the top nibble marks a prop; the low 11 bits index propTypes, whose
				// value indexes objectSprites. For race types 4 and 5 such props are removed
				// unless their frame is 1.
				if ((segmentObjects[n] & 0xf000) == 16384) {
					int objectType = propTypes[segmentObjects[n] & 0x7ff] & 0xff;
					short frame = objectSprites[objectType][1];
					if ((raceType == 5 || raceType == 4) && frame != 1) {
						segmentObjects[n] = 0;
					}
				}
			}
			segmentFlags = new byte[segmentCount];
			for (int n = 0; n < segmentCount; n++) {
				segmentFlags[n] = (byte) ResourceReader.readUByte();
			}
			// Slots 0 to 9 come first; object type n uses slot 10 + n, matching
			// prepareObjectSprites.
			spriteImages = new Image[10 + objectTypeTotal][];
			spriteData = new byte[10 + objectTypeTotal][];
			// Traffic is off for race types 2, 3 and 5.
			trafficEnabled = raceType != 5 && raceType != 2 && raceType != 3;
			trafficCount = 0;
			// The four view arrays are parallel; index i of each belongs to the same preset.
			viewDistances = new int[4];
			viewDistances[0] = 420;
			viewDistances[1] = 420;
			viewDistances[2] = 400;
			viewDistances[3] = 390;
			viewScales = new int[4];
			viewScales[0] = 128;
			viewScales[1] = 128;
			viewScales[2] = 120;
			viewScales[3] = 115;
			viewOffsets = new int[4];
			viewOffsets[0] = 0;
			viewOffsets[1] = 0;
			viewOffsets[2] = 10;
			viewOffsets[3] = 20;
			ResourceReader.close();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * With load set, loads the roadside object sprites and then frees them
	 * again after building their images; otherwise marks them as needed.
	 */
	private static void prepareObjectSprites(boolean load) {
		for (int n = 0; n < objectSprites.length; n++) {
			if (objectSprites[n] != null) {
				short spriteId = objectSprites[n][0];
				short frame = objectSprites[n][1];
				if (load) {
					int mode = 4;
					if (spriteId == 22) {
						mode = 1;
					}
					loadObjectSprite(10 + n, spriteId, frame, -1, -1, mode);
				} else {
					requestSprite(spriteId);
				}
				short shadowId;
				if (objectShadows[n] != null && (shadowId = objectShadows[n][0]) >= 0 && !load) {
					requestSprite(shadowId);
				}
			}
		}
		// Sheets are released only after every object type has been built, so a sheet shared by
		// several types is not dropped before its last user.
		if (load) {
			for (int n = 0; n < objectSprites.length; n++) {
				if (objectSprites[n] != null) {
					freeSprite(objectSprites[n][0]);
				}
				SpriteSheet shadow;
				// With load true each shadow sheet must already be in sprites[]; only those still
				// holding imageData are built and then freed.
				if (objectShadows[n] != null && (shadow = sprites[objectShadows[n][0]]).imageData != null) {
					shadow.buildImageSet(0, 0, -1, -1);
					shadow.freeData();
				}
			}
		}
	}

	/**
	 * Copies the 64x16 texture into textureBuffer and drops the source image; widths 22 to 712 in
	 * steps of 8 give 87 strips, so roadImages[index] needs at least that many slots.
	 */
	private static void buildRoadImages(int index) throws Exception {
		grabImagePixels(textureImages[index], textureBuffer, 0, 64, 0, 0, 64, 16);
		textureImages[index] = null;
		createRoadImages(textureBuffer, roadImages[index], 22, 712, roadColorA, roadColorB, roadParams[5], roadParams[6], roadParams[4]);
	}

	/**
	 * Builds one 2-pixel-high road strip for every width from minWidth to
	 * maxWidth in steps of 8, tinting the narrowest and widest strips.
	 */
	private static void createRoadImages(int[] texture, Image[] images, int minWidth, int maxWidth, int wideColor, int narrowColor, int narrowLimit, int wideLimit, int scale) {
		int rowIndex = 0;
		int imageIndex = 0;
		// pixelBuffer must hold width * 2 ints, up to 1424 for the widths used here.
		for (int width = minWidth; width <= maxWidth; width += 8) {
			int blend = 0;
			int color = 0;
			// blend is 0 at a limit and reaches 256 at the matching end width. Example: wideLimit
			// 500, maxWidth 712, width 606 gives (106 << 8) / 212 = 128, half tint. A limit equal
			// to its end width divides by zero once a width reaches it.
			if (width >= wideLimit) {
				blend = (width - wideLimit << 8) / (maxWidth - wideLimit);
				color = wideColor;
			} else if (width <= narrowLimit) {
				blend = (width - narrowLimit << 8) / (minWidth - narrowLimit);
				color = narrowColor;
			}
			int distance;
			int scaled;
			// Example: width 256 gives 1000; with scale 100 that is 150, so texture row 6.
			int textureRow = (scaled = (distance = 256000 / width) * 15 / scale) % 16;
			renderRoadRows(texture, pixelBuffer, width, textureRow, 2, color, blend);
			images[imageIndex++] = Image.createRGBImage(pixelBuffer, width, 2, false);
		}
	}

	/**
	 * Stretches rows of a 64-pixel-wide texture to the given width, mirrored
	 * around the centre, and blends them towards the tint colour.
	 */
	private static void renderRoadRows(int[] texture, int[] out, int width, int startRow, int rows, int tint, int tintAmount) {
		// 8.8 fixed-point texel step; half the width spans one 64-texel row. Example: width 256
		// gives step 128, half a texel per pixel over 128 pixels.
		int step = 32768 / width;
		for (int r = 0; r < rows; r++) {
			int row;
			// Wraps the row into 0..15.
			for (row = startRow + r; row >= 16; row -= 16) {}
			int position = 64 * row << 8;
			int base = r * width;
			// Only the left half is sampled and mirrored; for an odd width the centre pixel is not
			// written. Widths from createRoadImages are always even.
			for (int x = 0; x < width >> 1; x++) {
				int pixel = texture[position >> 8];
				// The last texel of a row is not blended with the first texel of the next row.
				if (((position >> 8) + 1) % 64 != 0) {
					int next;
					pixel = blendColor(next = texture[(position >> 8) + 1], pixel, position & 0xff);
				}
				int color = blendColor(tint, pixel, tintAmount);
				out[base + x] = color;
				out[base + (width - x - 1)] = color;
				position += step;
			}
		}
	}

	/**
	 * Mixes two opaque RGB colours; amount runs from 0 (second colour) to 256
	 * (first colour).
	 */
	private static int blendColor(int colorA, int colorB, int amount) {
		int mask = 16711680;
		int result = -16777216;
		// Out-of-range amounts return an input unchanged, alpha included; blended results are
		// always opaque.
		if (amount <= 0) {
			return colorB;
		}
		if (amount >= 256) {
			return colorA;
		}
		for (; mask > 0; mask >>= 8) {
			// The red product can exceed Integer.MAX_VALUE and turn negative; the sign-extending
			// shift only disturbs bits above the channel, which the mask removes. Example:
			// 0xffffffff with 0xff000000 at 128 gives 0xff7f7f7f.
			result |= (colorA & mask) * amount + (colorB & mask) * (256 - amount) >> 8 & mask;
		}
		return result;
	}

	private static void requestSprite(int id) {
		spriteRequested[id] = true;
	}

	/**
	 * With buildAll every image set is built and the raw data freed; otherwise the caller builds
	 * what it needs.
	 */
	private static SpriteSheet loadSprite(int id, boolean buildAll, int paletteFrom, int paletteTo) throws Exception {
		SpriteSheet sprite;
		(sprite = new SpriteSheet()).load(ResourceReader.loadEntry(id), 0, paletteFrom, paletteTo);
		if (buildAll) {
			for (int n = 0; n < sprite.imageSetCount; n++) {
				sprite.buildImageSet(n, paletteFrom, paletteTo, -1);
			}
			sprite.freeData();
		}
		return sprite;
	}

	private static void loadSpriteSlot(int id, boolean buildAll) throws Exception {
		sprites[id] = loadSprite(id, buildAll, 0, -1);
	}

	private static void freeSprite(int id) {
		sprites[id] = null;
	}

	/**
	 * Performs one step of resource loading; returns true once everything is
	 * loaded.
	 */
	private static boolean runLoadingStep() throws Exception {
		// Each call runs one step and then advances loadingStep; looping steps decrement it first
		// so the same step repeats with the next loadingIndex, one item per call. Step numbers
		// without a case just advance.
		switch (loadingStep) {
			case 1:
				{
					ResourceReader.open(new StringBuffer().append("/3").append(Language.suffixes[selectedLanguage]).toString());
					System.out.println(new StringBuffer().append("111111111111s_selectedLanguage=").append(selectedLanguage).toString());
					ResourceReader.loadText(0);
					System.out.println(new StringBuffer().append("----111111111111s_selectedLanguage=").append(selectedLanguage)
							.toString());
					ResourceReader.close();
					break;
				}
			case 3:
				{
					prepareRace();
					if (bufferImage == null) {
						bufferImage = Image.createImage(240, 320);
						bufferGraphics = bufferImage.getGraphics();
					}
					racerValues = new int[racerCount][9];
					racerPaths = new int[racerCount][];
					racerSpriteIds = new byte[racerCount];
					racerParams = new short[racerCount][6];
					slots = new byte[9];
					stats = new int[5];
					racerScores = new int[racerCount];
					ResourceReader.open("/7");
					loadingIndex = 0;
					break;
				}
			case 4:
				// The "/7" reader opened in step 3 stays open across these calls and is closed
				// once every racer is read.
				if (loadingIndex < racerCount) {
					loadRacer(loadingIndex);
					loadingStep--;
					loadingIndex++;
					break;
				}
				ResourceReader.close();
				break;
			case 5:
				{
					// Steps 6 to 8 read from this reader and step 8 closes it; "/5" opened in step
					// 9 likewise stays open until step 25.
					ResourceReader.open("/4");
					break;
				}
			case 6:
				loadingSprite = new SpriteSheet();
				loadingSprite = loadSprite(26, false, 0, -1);
				loadingSprite.buildImageSet(1, 0, -1, -1);
				loadingSprite.select(0);
				beginLoadingDraw();
				loadingSprite.drawFrame(screenGraphics, 0, 120, 120, 0);
				endLoadingDraw();
				loadingSprite.freeData();
				break;
			case 7:
				System.out.println("IN LOADING 333333333333");
				frameSprite = loadSprite(27, false, 0, -1);
				frameSprite.buildImageSet(0, 0, -1, -1);
				frameSprite.freeData();
				break;
			case 8:
				iconSprites = new SpriteSheet[6];
				for (int n = 0; n < 6; n++) {
					iconSprites[n] = loadSprite(28 + n, false, 0, -1);
				}
				ResourceReader.close();
				break;
			case 9:
				{
					ResourceReader.open("/5");
					break;
				}
			case 10:
				menuSprites[0] = null;
				loadMenuSprite(0, 0);
				menuSprites[0].buildImageSet(0, 0, -1, -1);
				menuSprites[0].buildImageSet(4, 0, -1, -1);
				menuSprites[0].buildImageSet(1, 0, -1, -1);
				menuSprites[0].freeData();
				break;
			case 12:
				menuSprites[1] = null;
				loadMenuSprite(2, 1);
				break;
			case 13:
				loadMenuSprite(3, 2);
				menuSprites[2].buildImageSet(0, 0, -1, -1);
				menuSprites[2].freeData();
				break;
			case 14:
				loadingIndex = 0;
				sprites[9] = loadSprite(9, false, 8, 21);
				break;
			case 16:
				if (loadingIndex < racerCount) {
					// An id of -1 means the racer has no sprite to load.
					if (racerSpriteIds[loadingIndex] != -1) {
						loadSpriteSlot(racerSpriteIds[loadingIndex], false);
					}
					loadingStep--;
					loadingIndex++;
					break;
				}
				loadingIndex = 0;
				break;
			case 17:
				if (loadingIndex < Settings.extraSpriteCount) {
					loadSpriteSlot(29 + loadingIndex, false);
					loadingIndex++;
					loadingStep--;
					break;
				}
				loadingIndex = 0;
				break;
			case 18:
				loadSpriteSlot(32, true);
				break;
			case 19:
				loadSpriteSlot(33, true);
				break;
			case 20:
				loadSpriteSlot(34, true);
				loadSpriteSlot(49, true);
				break;
			case 21:
				{
					if (loadingIndex < racerCount) {
						loadSpriteSlot(racerInfo[loadingIndex][2], false);
						loadingIndex++;
						loadingStep--;
						break;
					}
					byte group;
					// After all racers, the first entry of the selected group is selected.
					selectGroup(group = selection[0], groups[group][0]);
					loadingIndex = 0;
					break;
				}
			case 22:
				loadSpriteSlot(45, true);
				break;
			case 23:
				loadSpriteSlot(46, false);
				loadSpriteSlot(47, true);
				break;
			case 24:
				loadSpriteSlot(48, false);
				break;
			case 25:
				loadSpriteSlot(50, true);
				ResourceReader.close();
				break;
			case 31:
				{
					ResourceReader.open("/1");
					readGroups(5);
					byte largestGroup = 0;
					for (int n = 0; n < 9; n++) {
						if (largestGroup < groupSizes[n]) {
							largestGroup = groupSizes[n];
						}
					}
					// The order arrays must hold the largest group, all racers, all tracks, or 9
					// entries, whichever is most.
					int size = Math.max(Math.max(Math.max(largestGroup, racerCount), trackCount), 9);
					order = new byte[size];
					orderCount = 0;
					orderValues = new int[size];
					ResourceReader.close();
					break;
				}
			case 32:
				{
					trackLabels = new byte[trackCount][][];
					trackParams = new int[trackCount][][];
					ResourceReader.open("/2");
					for (int track = 0; track < trackCount; track++) {
						ResourceReader.openEntry(trackEntries[track][0]);
						int variantTotal = ResourceReader.readUByte();
						trackLabels[track] = new byte[variantTotal][32];
						trackParams[track] = new int[variantTotal][10];
						for (int v = 0; v < variantTotal; v++) {
							// Fields are stored out of file order; these 14 bytes plus the 32-byte
							// label are the 7 + 1 + 38 bytes loadTrack steps over.
							trackParams[track][v][0] = ResourceReader.readUByte();
							trackParams[track][v][6] = ResourceReader.readUShort();
							trackParams[track][v][7] = ResourceReader.readUShort();
							trackParams[track][v][8] = ResourceReader.readUShort();
							trackParams[track][v][1] = ResourceReader.readUByte();
							trackParams[track][v][9] = ResourceReader.readUByte();
							trackParams[track][v][2] = ResourceReader.readUByte();
							trackParams[track][v][3] = ResourceReader.readUShort();
							trackParams[track][v][4] = ResourceReader.readUByte();
							trackParams[track][v][5] = ResourceReader.readUByte();
							ResourceReader.readBytes(trackLabels[track][v], 0, 32);
							// Checkpoints (5 bytes each) and objects (2 bytes each) are skipped as
							// in loadTrack.
							ResourceReader.skip(5 * ResourceReader.readUByte());
							ResourceReader.skip(ResourceReader.readUShort() * 2);
							// For types 2 and 3 these three values are scaled by 1000.
							if (trackParams[track][v][0] == 3 || trackParams[track][v][0] == 2) {
								trackParams[track][v][6] *= 1000;
								trackParams[track][v][7] *= 1000;
								trackParams[track][v][8] *= 1000;
							}
						}
					}
					ResourceReader.close();
					break;
				}
			case 33:
				{
					ResourceReader.open("/6");
					ResourceReader.loadPart(0);
					ResourceReader.loadPart(1);
					ResourceReader.loadPart(7);
					ResourceReader.close();
					break;
				}
			case 34:
				ResourceReader.setup(modeId == 36 ? 1 : 0, 0);
				setupRace();
				break;
			case 35:
				searchResult = lookupIndex(searchKey);
				break;
			case 37:
				finishLoading();
				break;
			// Returns without advancing, so later calls keep returning true.
			case 39:
				return true;
			default:
				break;
		}
		loadingStep++;
		return false;
	}
}
