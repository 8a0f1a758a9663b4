import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {

   public static int[] cellValues;
   public static int bufferPos;
   public static int pixelsLeft;
   public static final byte[] PLTE_TYPE = "PLTE".getBytes();
   
   public static byte[] imageData = new byte[91291];
   
   public static byte[] decodeBuffer = new byte[91291];
	
   public static int cursorPos = 0;
   public static int bitOffset = 0;
   public static int bitIndex = 0;
   public static int bitMask = 1;

   public static Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   
   public static int selectedCell = -1;
   
   public static Graphics graphics = null;
   
   public static int animFrame2;
   public static int animFrame3;
   public static int animPhase2;
   public static int frameDelta;
   
   public static byte[] levelBytes;
   public static byte[] header;
   public static int[] pageOffsets;
   public static boolean gameOver;
   public static boolean isLoading;
   public static String[] labels = new String[204];
   public static boolean[] buttonPressed = new boolean[20];
   
   public static boolean hasPendingInput;
   
   public static Graphics drawGraphics;
   
   public static boolean hasPendingInput2 = false;
   
   public static boolean frameReady;
   
   public static ByteArrayOutputStream byteOut;
   public static DataOutputStream saveStream;
   public static ByteArrayInputStream loadBuffer;
   public static DataInputStream loadStream;
   public static boolean dirty2;
   
   public static MainMidlet host;
   public static Thread gameThread;
   public static int[] dirCounts = new int[5];
   
   public static int boardOffsetX;
   public static int boardOffsetY;
   
   public static int cellSize;
   public static int cellHeight;
   public static int bonus;
   public static int pendingKeyB;
   public static int bestScore;
   public static int highlightY;
   public static int pendingCount;

   public static int comboCount;
   
   public static int cacheKey;
   public static short[] lineStarts = new short[200];
   public static short[] cellLayout = new short[80];

   public static int commandCount;

   public static int moveIndex;

   public static int boardWidth;
   
   static final int CELL_VALUE_FILLED = 4;
   static final int CELL_VALUE_EMPTY = 1;
   public static int lineCount;

   public static int checkFlag;
   public static int bonusPoints;
   
   public static String currentHint;
   
   public static int[] coordTable;
   
   public static int animStep2;
   
   public static byte[] tileColors;
   public static byte[] packedData;
   public static byte[] boardPieces;
   public static byte[] cellFlags;
   public static int[] comboSlots;
   public static int extraCount;
   public static byte[] pieceWeights9;
   public static int levelSeed;
   public static byte[] flagBytes;
   public static int scoreSeed;
   public static boolean boardDirty;

	private static void stepTowardTarget(int[] aimPoint, int offX, int offY, int posX, int posY) {
		// Shifts into 12-bit fixed point, where 4096 is 1.0.
		int num34 = offX << 12;
		int num35 = offY << 12;
		int a2 = num34 - aimPoint[0];
		int a3 = num35 - aimPoint[1];
		int num36 = absoluteValue(a2);
		int num37 = absoluteValue(a3);
		// Skipping the step at zero distance keeps the divisor nonzero. The divisor is the larger
		// axis distance.
		if(num36 > 0 || num37 > 0) {
			int num38 = (posX + fixedDiv(posY, (num36 <= num37) ? num37 : num36));
			// A step fraction of 1.0 or more would overshoot, so the point snaps to the target
			// instead.
			if(num38 < 4096) {
				aimPoint[0] += fixedMul(num38, a2);
				aimPoint[1] += fixedMul(num38, a3);
				return;
			}
		}
		aimPoint[0] = (int)num34;
		aimPoint[1] = (int)num35;
	}
   
	// linear congruential step reduced to [0, bound)
	private static int randomBelow(int seed, int bound) {
		// The & binds after the addition. Masking to 27 bits keeps the value non-negative, so %
		// yields 0..bound-1. bound must be positive.
		return (1103515245 * seed + 12345 & 0x07ffffff) % bound;
	}
	
	private static void initCoordTable() {
    	  coordTable = new int[] {
    	    0, 1, 2, 3, 20, 17, 24, 10, 40, 33, 36, 6
    	  };
	}

   private static void drawRotatedFrame(int imgId, int cox, int coy, int rx, int ry, int rot, int ofs) {
		byte cosV = packedData[rot << 2];
		byte sinV = packedData[(rot << 2) + 1];
		int x = cox + (-cosV * ry - sinV * rx);
		int y = coy + (cosV * rx - sinV * ry);
		drawFrame(imgId, x, y, coordTable[4 + (rot << 1)], coordTable[ofs]);
	}
   
   static private void drawClippedSprite(int cox, int coy, int coxx, int coyy, int width, int height, int dir) {
		byte cosV = packedData[dir << 2];
		byte sinV = packedData[(dir << 2) + 1];
		int rx = cox + (-cosV * coyy - sinV * coxx);
		int ry = coy + (cosV * coxx - sinV * coyy);
		int rw = -cosV * height - sinV * width;
		int rh = cosV * width - sinV * height;
		// A negative rotated extent is flipped and the origin moved by extent + 1. For example, rw
		// = -5 gives rx += -4 and rw = 5.
		if(rw < 0) {rx += (rw + 1); rw = -rw;}
		if(rh < 0) {ry += (rh + 1); rh = -rh;}
		setClipRect(rx, ry, rw, rh);
	}
   
  private static void rotateSpriteRect(int num27, int num28, int[] array8, int num29) {
		byte b5 = packedData[num29 << 2];
		byte b6 = packedData[(num29 << 2) + 1];
		int a5 = num27 + (-b5 * array8[1] - b6 * array8[0]);
		int a6 = num28 + (b5 * array8[0] - b6 * array8[1]);
		int a7 = -b5 * array8[3] - b6 * array8[2];
		int a8 = b5 * array8[2] - b6 * array8[3];
		if(a7 < 0) { a5 += a7 + 1; a7 = -a7; }
		if(a8 < 0) { a6 += a8 + 1; a8 = -a8; }
		array8[0] = a5;
		array8[1] = a6;
		array8[2] = a7;
		array8[3] = a8;
	}
   
   private static void drawBackground() {
	   fillGradientRect(0, 0, 240, 320, 2695308, 11050737, 256);
   }
  
   private static void drawBackgroundWithBands() {
		fillGradientRect(0, 0, 240, 320, 2695308, 11050737, 256);
		for(int num6 = -480; num6 < 240; num6 += 400) {
			drawFrame(28, num6, 147, 0, 0);
		}
		for(int num7 = -480; num7 < 240; num7 += 400) {
			drawFrame(29, num7, 194, 0, 0);
		}
	}
   
   private static void drawScrollingBackground() {
		drawBackground();
		int num9 = frameDelta * 400 * 4 >> 16;
		// Java % keeps the dividend's sign, so negative offsets are shifted into 0..399. For
		// example, -50 becomes 350.
		num9 = (num9 < 0) ? (num9 % 400 + 400) : (num9 % 400);
		for(int num10 = -num9; num10 < 240; num10 += 400) {
			drawFrame(28, num10, 320, 32, 0);
		}
		int num11 = frameDelta * 400 * 6 >> 16;
		num11 = (num11 < 0) ? (num11 % 400 + 400) : (num11 % 400);
		for(int num12 = -num11; num12 < 240; num12 += 400) {
			drawFrame(29, num12, 320, 32, 0);
		}
	}
   
	private static void drawBoardBackground(int num19, int num20) {
		int frameWidth = getFrameWidth(num19);
		int frameHeight = getFrameHeight(num19);
		if(frameHeight < 320) {
			drawGraphics.setColor(num20);
			drawGraphics.fillRect(0, 0, 240, 320 - frameHeight);
		}

		int num21 = 320 - frameHeight;
		// Centres the tiles and starts at or left of 0. For width 100: 70 % 100 - 100 = -30,
		// giving tiles at -30, 70 and 170.
		for(int num22 = (240 - frameWidth >> 1) % frameWidth - frameWidth; num22 < 240; num22 += frameWidth) {
			drawFrame(num19, num22, num21, 0, 0);
		}
	}

	private static int interpolateArray(int[] items, int num31, int count, int num32, int num33) {
		// Position in 8-bit fractions across count entries. count must be at least 2 and num33
		// nonzero.
		int num34 = (num32 * (count - 1) << 8) / num33;
		int num35 = num34 >> 8;
		// At the end point the index steps back, so index + 1 stays in range and the fraction
		// becomes 256.
		if(num35 == count - 1) num35--;
		return blendColor(items[num31 + num35], items[num31 + num35 + 1], num34 - (num35 << 8));
	}
	
	private static int pickFontSize(final String text, final int num18) {
		return (stringWidth2(1026, text) < num18) ? 1026 : (stringWidth2(1025, text) < num18) ? 1025 : 1024;
	}

	private static void drawRoundedFrame(int num23, int num24, int num25, int num26, int num27, int num28, int num29, int num30) {
		drawGraphics.setColor(num29);
		drawGraphics.fillRect(num23 + num28, num24 + 1, num25 - 2 * num28, num27 + 1);
		drawGraphics.fillRect(num23 + num28, num24 + num26 - num27 - 2, num25 - 2 * num28, num27 + 1);
		drawGraphics.fillRect(num23 + 1, num24 + num28, num27, num26 - 2 * num28);
		drawGraphics.fillRect(num23 + num25 - num27 - 1, num24 + num28, num27, num26 - 2 * num28);
		drawGraphics.setColor(num30);
		drawHLine(num23 + num28, num24, num23 + num25 - num28);
		drawHLine(num23 + num27 + 2, num24 + num27 + 1, num23 + num25 - num27 - 2);
		drawHLine(num23 + num28, num24 + num26 - 1, num23 + num25 - num28);
		drawHLine(num23 + num27 + 2, num24 + num26 - num27 - 2, num23 + num25 - num27 - 2);
		drawVLine(num23, num24 + num28, num24 + num26 - num28);
		drawVLine(num23 + num27 + 1, num24 + num27 + 2, num24 + num26 - num27 - 2);
		drawVLine(num23 + num25 - 1, num24 + num28, num24 + num26 - num28);
		drawVLine(num23 + num25 - num27 - 2, num24 + num27 + 2, num24 + num26 - num27 - 2);
		if(num28 > 1) {
			for(int n = 1; n < num28; ++n) {
				drawHLine(num23 + n, num24 + num28 - n, num23 + n + 1);
				drawHLine(num23 + num25 - 1 - n, num24 + num28 - n, num23 + num25 - n);
				drawHLine(num23 + n, num24 + num26 - 1 - num28 + n, num23 + n + 1);
				drawHLine(num23 + num25 - 1 - n, num24 + num26 - 1 - num28 + n, num23 + num25 - n);
			}
			drawGraphics.setColor(num29);
			for(int num31 = 1; num31 < num28 - 1; ++num31) {
				drawHLine(num23 + num31 + 1, num24 + num28 - num31, num23 + num28);
				drawHLine(num23 + num25 - 1 - num31, num24 + num28 - num31, num23 + num25 - num28);
				drawHLine(num23 + num31 + 1, num24 + num26 - 1 - num28 + num31, num23 + num28);
				drawHLine(num23 + num25 - 1 - num31, num24 + num26 - 1 - num28 + num31, num23 + num25 - num28);
			}
		}
	}

  private static void saveTickMark() {
		animStep2 = frameDelta;
	}
	
   private static void checkTickTimeout() {
		// Every 200 ticks of long work, waitForPaint is called so the screen keeps updating.
		if(frameDelta - animStep2 > 200) {
			animStep2 = frameDelta;
			waitForPaint();
		}
	}
	private static void drawTitleScreen() {
		if(dirty2) {
			drawBackground();
		}
		if(gameOver) {
			int num12 = 19;
			int num13 = 19;
			drawFrame(2, num13, 160, 6, 0);
			num13 += 18;
			for(int num14 = 0; num14 < 5; ++num14) {
				drawFrame(3, num13, 160, 6, 0);
				num13 += 33;
			}
			drawFrame(4, num13, 160, 6, 0);
			// Advances one segment every 512 ticks and cycles through 0..5.
			int num15 = (frameDelta >> 9) % 6;
			for(int num16 = 0; num16 <= num15; ++num16) {
				if(num16 == 0) {
					drawFrame(5, num12, 160, 6, 0);
					num12 += 18;
				} else if(num16 > 0 && num16 < num15) {
					drawFrame(6, num12, 160, 6, 0);
					num12 += 33;
				} else if(num16 == num15) {
					drawFrame(7, num12, 160, 6, 0);
				}
			}
		}
		else {
			int n4 = 16;
			for(int n6 = 0; n6 < 26; ++n6) {
				// The quadratic phase delay around square 13 curves the wave. & 0x7ff wraps it to
				// a 2048-tick period.
				int n7 = frameDelta - ((n6 - 13) * (n6 - 13) << 6) / 26;
				n7 &= 0x7ff;
				if(n7 > 1024) {
					n7 = 2048 - n7;
				}
				// Folded to 0..1024 and cubed, then >> 22 maps 1024 to 256, the full blend weight.
				n7 = n7 * n7 * n7 >> 22;
				drawGraphics.setColor(blendColor(589932, 12103423, n7));
				drawGraphics.fillRect(n4, 159, 7, 7);
				n4 += 8;
			}
		}
	}
	
	/**
	 * Every event reaches all handlers in this fixed order.
	 */
	private static void applyMove(int num21, int num22, int num23) {
		onEvent(num21, num22, num23);
		onMove(num21, num22, num23);
		addBonus(num21);
		applyEvent(num21, num22, num23);
		applyCellEvent(num21, num22, num23);
		endMove(num21);
	}
	
	private static void releaseBoardArrays() {
		boardPieces = null;
		pieceWeights9 = null;
		flagBytes = null;
		cellFlags = null;
		comboSlots = null;
		tileColors = null;
		packedData = null;
	}

	private static void allocBoardArrays() {
		boardPieces = new byte[90];
		for(int num10 = 0; num10 < 9; ++num10) {
			// Column 9 of every row holds 0, so an offset stepping left off column 0 or right off
			// column 8 lands on this border cell, which counts as below 1 in the neighbour tests.
			boardPieces[10 * (num10 + 1) - 1] = 0;
		}
		pieceWeights9 = new byte[9];
		flagBytes = new byte[3];
		cellFlags = new byte[90];
		comboSlots = new int[90];
		tileColors = readChunk(0, 5948, 12, (byte[])null);
		packedData = readChunk(0, 5960, 16, (byte[])null);
		extraCount = 0;
	}
	
	private static void clearBoardArrays() {
		boardPieces = null;
		cellFlags = null;
		pieceWeights9 = null;
		flagBytes = null;
		comboSlots = null;
		packedData = null;
		tileColors = null;
	}

	private static int readNineWeights(byte[] array5, int num7) {
		levelSeed = 0;
		for(int num8 = 0; num8 < 9; ++num8) {
			byte b = array5[num7++];
			pieceWeights9[num8] = b;
			// The sum becomes the roll total for weightedRoll.
			levelSeed += b;
		}
		return num7;
	}
	
	private static int readThreeWeights(byte[] array6, int num9) {
		scoreSeed = 0;
		for(int num10 = 0; num10 < 3; ++num10) {
			byte b = array6[num9++];
			flagBytes[num10] = b;
			scoreSeed += b;
		}
		return num9;
	}

	private static void markDirty() {
		boardDirty = true;
	}
	
	private static int toCellIndex(int num6, int num7) {
		return (num6 < 0 || num6 >= 10 || num7 < 0 || num7 >= 9) ? -1 : (num7 * 10 + num6);
	}
	
	// cell reached from num8 by the offset pair num9 of tileColors; odd columns shift the row
	private static int cellAtOffset(int num8, int num9) {
		// Example: from cell 22 (column 2, row 2) the pair (1, 0) gives 22 + 1 + (0 - 1) * 10 =
		// 13, and from cell 23 it gives 24, because only an odd dx taken from an even column lifts
		// the row by one. The result is not bounds-checked; pieceAt maps anything outside 0..89 to
		// -1.
		return num8 + tileColors[num9 * 2] + (tileColors[num9 * 2 + 1] - (1 & tileColors[num9 * 2] & num8 - 1)) * 10;
	}
	
	private static boolean isReachable(int num10, int num11) {
		for(int num12 = 0; num12 < 6; ++num12) {
			if(cellAtOffset(num10, num12) == num11) {
				return true;
			}
		}
		return false;
	}
	
	private static byte pieceAt(int num14) {
		return (num14 < 0 || num14 >= 90) ? -1 : boardPieces[num14];
	}
	
	private static byte pieceKind(byte b2) {
		// Off-board -1 passes through unchanged, so callers can still test it with b < 2.
		return (b2 < 0) ? b2 : (byte)(b2 & 0xf);
	}
	
	private static byte pieceSide(byte b3) {
		// The side lives in bits 4 to 6. rollPieceCode builds codes as kind | side << 4.
		return (byte)((b3 & 0x70) >> 4);
	}
	
	private static void setPiece(int num7, int num8) {
		if(num7 >= 0 && num7 < 90) {
			boardPieces[num7] = (byte)num8;
		}
	}
	
	private static void addFlag(int num9, int num10) {
		cellFlags[num9] |= (byte)num10;
	}
	
	private static boolean hasFlag(int num11, int num12) {
		boolean b6 = false;
		if((cellFlags[num11] & num12) != 0x0) {
			b6 = true;
		}
		return b6;
	}
	
	 private static void refreshMoves() {
		applyMove(1, selectionCount(), 0);
		boardDirty = true;
		for(int num13 = 0; num13 < 90; ++num13) {
			cellFlags[num13] = 0;
		}
		// Drains the selection, replaying event 6 newest-first for every selected cell that does
		// not hold 15.
		while(extraCount > 0) {
			int num14 = comboSlots[--extraCount];
			if(boardPieces[num14] == 15) {
				continue;
			}
			applyMove(6, (int)boardPieces[num14], num14);
		}
	} 
	
	private static boolean isDirty() {
		return boardDirty;
	}
	
	private static boolean hasSelection() {
		boolean b20 = false;
		if(extraCount > 0) {
			b20 = true;
		}
		return b20;
	}

	private static int selectionCount() {
		return extraCount;
	}
	
	private static int firstSelectedKind() {
		for(int num28 = 0; num28 < extraCount; ++num28) {
			byte b11;
			if((b11 = pieceAt(comboSlots[num28])) < 9) {
				return (int)b11;
			}
		}
		return 2;
	}

	private static int selectedAt(int num32) {
		// A negative index counts from the end; -1 is the newest selection.
		return comboSlots[(num32 < 0) ? (extraCount + num32) : num32];
	}
	
	private static boolean isLegalTarget(byte b) {
		// Values below 2 are empty (1), border (0) or off-board (-1). Side 5 and kinds 15, 9 and
		// 10 accept anything.
		if(b < 2) {
			return false;
		}
		byte b2 = pieceSide(b);
		if(b2 == 3) {
			return false;
		}
		if(b2 == 5) {
			return true;
		}
		byte b3 = pieceKind(b);
		if(b3 == 15) {
			return true;
		}
		if(b3 == 9 || b3 == 10) {
			return true;
		}
		// Scans the selection from newest to oldest. A side-5 selected piece of the same kind
		// accepts at once, and any non-wildcard of another kind rejects.
		for(int num23 = extraCount - 1; num23 >= 0; --num23) {
			byte b12 = pieceAt(comboSlots[num23]);
			byte b13 = pieceKind(b12);
			byte b14 = pieceSide(b12);
			if(b13 == 15) {
				continue;
			}
			if(b14 == 5 && b13 == b3) {
				return true;
			}
			if(b13 != 9 && b13 != 10 && b3 != b13) {
				return false;
			}
		}
		return true;
	}
	
	private static boolean isValidMove(int num17) {
		// Column 9 is the border and can never be picked.
		if(num17 < 0 || num17 >= 90 || num17 % 10 == 9) {
			return false;
		}
		if(!hasFlag(num17, CELL_VALUE_FILLED)) {
			return false;
		}
		byte b3 = pieceAt(num17);
		if(!isLegalTarget(b3)) {
			return false;
		}
		// The first pick must be kind 2..10. Later picks must be unselected and reachable from the
		// last one.
		if(!hasSelection()) {
			byte b4 = pieceKind(b3);
			return b4 >= 2 && b4 <= 10;
		}
		return !hasFlag(num17, CELL_VALUE_EMPTY) && isReachable(selectedAt(-1), num17);
	}
	
	private static void selectCell(int num32) {
		cellFlags[num32] |= CELL_VALUE_EMPTY;
		comboSlots[extraCount++] = num32;
		applyMove(4, 0, num32);
	}
	
	private static void deselectCell(int num33) {
		if((cellFlags[num33] & CELL_VALUE_EMPTY) != 0x0) {
			// -2 clears only bit 1, the selection bit set in selectCell.
			cellFlags[num33] &= (byte)-2;
			applyMove(4, 1, num33);
		}
	}
	
	private static void undoSelection() {
		if(extraCount > 0) {
			deselectCell(comboSlots[--extraCount]);
		}
	}
	
	private static void resetSelection() {
		for(int num34 = 0; num34 < 90; ++num34) {
			cellFlags[num34] = 0;
		}
		extraCount = 0;
		clearPinFlags();
		applyMove(4, 2, 0);
	} 
	
   private static byte weightedRoll(byte[] array9, int num5, int num6) {
		// levelSeed and scoreSeed hold the weight sums, so with a non-negative roll the loop
		// always returns. Example: weights {3, 1} and total 4 give 0 for rolls 0..2 and 1 for roll
		// 3. A total of 0 would divide by zero.
		int num7 = randomNonNegative() % num6;
		for(int num8 = 0; num8 < num5; ++num8) {
			num7 -= (int)array9[num8];
			if(num7 < 0) {
				return (byte)num8;
			}
		}
		return -1;
	}
   
	private static byte rollPieceCode() {
		byte b3 = weightedRoll(pieceWeights9, 9, levelSeed);
		byte b4 = 0;
		if(b3 < 1 + 1 + 5) {
			b4 = weightedRoll(flagBytes, 3, scoreSeed);
		}
		// b3 is 0..8, so the kind is 2..10. Only kinds 2..8 get a side rolled; kinds 9 and 10 keep
		// side 0.
		return (byte)((b3 + 2) | b4 << 4);
	}
	
	private static void clearPinFlags() {
		for(int num8 = 0; num8 < 9 * 10; ++num8) {
			// -5 clears only bit 4, CELL_VALUE_FILLED.
			cellFlags[num8] &= (byte)-5;
		}
		boardDirty = true;
	}
	
	// walks the board bottom-up: lets pieces fall into empty cells and marks cells that cannot move any more
	private static void recomputeAll(boolean flag2) {
		boardDirty = false;
		for(int num8 = 0; num8 < 90; ++num8) {
			// Clears bit 2, which marks cells that already received a piece in this pass.
			cellFlags[num8] &= (byte)-3;
		}
		for(int num9 = 9 - 1; num9 >= 0; --num9) {
			for(int num10 = 0; num10 < 10; ++num10) {
				// Visits columns 1, 3, 5, 7, 9 and then 0, 2, 4, 6, 8; for example num10 = 5 gives
				// (11 - 1) % 10 = 0.
				int num11 = ((num10 * 2 + 1) - (num10 * 2 + 1) / 10) % 10;
				int num12 = num9 * 10 + num11;
				// Event 22 fires for a movable piece when no cell in directions 2 to 4 holds a
				// value of 1 or more.
				if(flag2 && pieceSide(pieceAt(num12)) != 4 && pieceSide(pieceAt(num12)) != 3 && pieceKind(pieceAt(num12)) >= 2) {
					boolean b4 = true;
					for(int num13 = 2; num13 <= 4; ++num13) {
						if(pieceAt(cellAtOffset(num12, num13)) >= 1) {
							b4 = false;
							break;
						}
					}
					if(b4) {
						applyMove(22, (int)boardPieces[num12], num12);
					}
				}
				if(pieceAt(num12) == 1) {
					byte b5 = pieceAt(num12 - 10);
					if(pieceSide(b5) != 4 && pieceSide(b5) != 3 && pieceKind(b5) >= 2) {
						applyMove(2, (int)num12, 0);
						cellFlags[num12] |= 2;
					}
					else if(b5 != 1 && (pieceSide(b5) == 4 || pieceSide(b5) == 3 || pieceKind(b5) < 2)) {
						boolean b6 = true;
						// Checks directions 5, 0 and 1, then stops when the index wraps to 2.
						for(int num14 = 5; num14 != 2; num14 = (num14 + 1) % 6) {
							if(pieceAt(cellAtOffset(num12, num14)) >= 1) {
								b6 = false;
								break;
							}
						}
						// New pieces are rolled only when flag2 is false and every cell in
						// directions 5, 0 and 1 is below 1.
						if(b6 && !flag2) {
							byte b7 = rollPieceCode();
							applyMove(5, (int)num12, (int)b7);
							cellFlags[num12] |= 2;
						}
						else {
							boolean b8 = false;
							for(int n = num12; !b8 && pieceAt(n) == 1; n += 10) {
								for(int num15 = -1; num15 < 2; num15 += 2) {
									if(num11 + num15 >= 0 && num11 + num15 < 10) {
										int num16 = (num15 < 0) ? 5 : 1;
										int num19 = cellAtOffset(n, num16);
										byte b9 = pieceAt(num19);
										// A neighbour that received a piece in this pass (bit 2)
										// is not pulled again, so one piece cannot move twice in a
										// single sweep.
										if(pieceSide(b9) != 4 && pieceSide(b9) != 3 && pieceKind(b9) >= 2 && (cellFlags[num19] & 2) == 0x0) {
											applyMove(2, n, num16);
											cellFlags[n] |= 2;
											b8 = true;
											break;
										}
									}
								}
							}
						}
					}
				}
				else {
					if(pieceSide(pieceAt(num12)) != 4 && pieceSide(pieceAt(num12)) != 3 && pieceKind(pieceAt(num12)) >= 2) {
						if(hasFlag(num12, CELL_VALUE_FILLED)) {
							continue;
						}
						// A movable piece gets bit CELL_VALUE_FILLED only if no in-board neighbour
						// in directions 2 to 4 is empty (1) or an unflagged movable piece. Rows
						// run bottom-up, so lower rows are already decided.
						boolean b10 = true;
						for(int num17 = 2; num17 <= 4; ++num17) {
							int num18 = cellAtOffset(num12, num17);
							if(num18 >= 0 && num18 < 90 && num18 % 10 != 9) {
								byte b11 = pieceAt(num18);
								if(b11 == 1 || (pieceSide(b11) != 4 && pieceSide(b11) != 3 && pieceKind(b11) >= 2 && !hasFlag(num18, CELL_VALUE_FILLED))) {
									b10 = false;
									break;
								}
							}
						}
						if(b10) {
							addFlag(num12, CELL_VALUE_FILLED);
						}
					}
					else {
						// Immovable cells and cells of kind below 2 are always flagged.
						addFlag(num12, CELL_VALUE_FILLED);
					}
				}
			}
		}
		applyMove(0, 0, 0);
	}

	private static void placeRandomPiece(int num20) {
		// Starts at a random cell and wraps through all 90 at most once. It replaces the first
		// unselected side-0 piece of kind 2..8, or does nothing if there is none.
		int num21 = randomNonNegative() % 90;
		for(int num22 = 0; num22 < 90; ++num22) {
			byte b5;
			byte b6 = pieceKind(b5 = pieceAt(num21));
			if(b6 >= 2 && b6 < 9 && pieceSide(b5) == 0 && !hasFlag(num21, CELL_VALUE_EMPTY)) {
				setPiece(num21, num20);
				applyMove((num20 == 9) ? 8 : 21, num21, (int)b6);
				return;
			}
			num21 = (num21 + 1 < 90) ? (num21 + 1) : ((num21 + 1) % 90);
		}
	}

	private static void placePieces(int num21, int num22) {
		while(--num22 >= 0) {
			placeRandomPiece(num21);
		}
	}

	private static void updateChecks() {
		boolean b2 = false;
		// Walks staggered diagonals. For num23 = 3 it visits rows 3, 2, 2, 1, 1, 0, 0 in columns
		// 0..6, because the row drops after each even column.
		for(int num23 = 0; num23 < 9 + 9 - 2; ++num23) {
			int num24 = num23;
			NextCell:
			for(int num25 = 0; num25 < 9; ++num25) {
				// Starting rows reach 15, so rows below the board are skipped until the diagonal
				// climbs into it.
				if(num24 < 9) {
					int num26 = toCellIndex(num25, num24);
					byte b3 = pieceAt(num26);
					if(b3 >= 2) {
						if(!b2) {
							b2 = true;
							applyMove(1, 0, 0);
						}
						applyMove(6, (int)b3, num26);
					}
				}
				if((num25 & 0x1) == 0x0) {
					--num24;
				}
				if(num24 < 0) {
					break NextCell;
				}
			}
			// Stops after the first diagonal holding any piece of value 2 or more. Event 1 is sent
			// once before that diagonal's event 6 calls.
			if(b2) {
				break;
			}
		}
	}
}
