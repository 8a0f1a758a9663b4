import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;

public final class MainCanvas extends GameCanvas implements Runnable {
    public static int[]   cellValues;
    public static int     crc;
    public static int     bufferPos;
    public static int     dataEnd;
    public static final byte[] chunkTypeIhdr = "IHDR".getBytes();
    public static final byte[] PLTE_TYPE = "PLTE".getBytes();
    public static final byte[] chunkTypeTrns = "tRNS".getBytes();
    public static final byte[] chunkTypeIend = "IEND".getBytes();
    public static final byte[] chunkTypeIdat = "IDAT".getBytes();
    public static short[][] frameData;
    public static boolean isPaused = false;
    /**
     * This buffer bounds the stored-block size in encodePng.
     */
    public static byte[] chunkBuffer = new byte[4096];
    public static byte[] imageData = new byte[91291];
    public static int     paletteIndex;
    public static boolean flipFlag;
    public static int     fontHeight;
    public static int     frameHeight;
    public static byte[] decodeBuffer = new byte[91291];
    public static int     decodeOffset;
    /**
     * sprites and frameFlags are indexed by the same slot.
     */
    public static Image[] sprites = new Image[225];
    public static int[]   frameFlags = new int[225];
    public static int     imageIndex;
    public static int      cursorPos       = 0;
    public static int      bitOffset       = 0;
    public static int      bitIndex        = 0;
    public static int      bitMask         = 1;
    public static boolean[] flags;
    public static int      currentSound;
    public static byte[][] soundData;
    public static PlayerListener    playerListener    = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object data) {
        }
    };
    public static Player   currentPlayer;
    public static boolean  isLoading = false;
    public static Font textFont = Font.getFont(
        Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font fontMedium = Font.getFont(
        Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font boldMonoFont = Font.getFont(
        Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font bodyFont = Font.getFont(
        Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int drawCount;
    public static int cachedFontKey = -1;
    public static int selectedCell = -1;
    public static Graphics screenGraphics = null;
    public static int stateIndex;
    public static int stateCount;
    public static int stateValue;
    public static int stateOffset;
    public static int stateLimit;
    public static int frameDelta;
    public static int stateTimer;
    public static int stateStep;
    public static boolean stateActive;
    public static int stateDelay;
    public static boolean statePending;
    public static int phaseIndex;
    public static int phaseCount;
    public static int phaseValue;
    public static int phaseOffset;
    public static int phaseLimit;
    public static int[] stateTable = new int[4];
    public static boolean phaseActive;
    public static boolean phasePending;
    public static boolean modeActive;
    public static int phaseTimer;
    public static String[] stateStrings = new String[204];
    public static int[] phaseTable = new int[20];
    public static boolean[] stateFlags = new boolean[135];
    public static boolean[] phaseFlags = new boolean[20];
    public static int phaseStep = 0;
    public static boolean modePending;
    public static Graphics graphics;
    public static boolean slotActive = false;
    public static boolean slotPending;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static boolean cycleActive;
    public static boolean cyclePending;
    public static boolean trackActive;
    public static boolean trackPending;
    public static boolean stageActive;
    public static boolean stagePending;
    public static GameApp app;
    public static Thread thread;
    public static MainCanvas instance;
    public static int phaseDelay;
    public static Object lock = new Object();
    public static boolean roundActive;
    public static boolean roundPending;
    public static boolean levelActive;
    public static boolean levelPending;
    public static boolean blockActive;
    public static boolean blockPending;
    public static int modeIndex;
    public static String stateText;
    public static int[] modeTable = new int[5];
    public static int[] slotTable = new int[5];
    public static int[] cycleTable = new int[9];
    public static int modeCount;
    public static int modeValue;
    public static int modeOffset;
    public static int modeLimit;
    public static int modeTimer;
    public static int modeStep;
    public static int modeDelay;
    public static int slotIndex;
    public static int slotCount;
    public static int slotValue;
    public static int slotOffset;
    public static int slotLimit;
    public static int[] trackTable;
    public static String[] phaseStrings;
    public static String phaseText;
    public static short[] stateBuffer = new short[1200];
    public static short[] phaseBuffer = new short[200];
    public static short[] modeBuffer = new short[80];
    public static int slotTimer;
    public static int slotStep;
    public static int slotDelay;
    public static int cycleIndex;
    public static int cycleCount;
    public static int cycleValue;
    public static int cycleOffset;
    public static int cycleLimit;
    public static int cycleTimer;
    public static int cycleStep;
    public static int cycleDelay;
    public static int trackIndex;
    public static int trackCount;
    public static int trackValue;
    public static String modeText;
    public static boolean layerActive;
    public static int trackOffset;
    public static int trackLimit;
    public static int trackTimer;
    public static int trackStep;
    public static int trackDelay;
    public static int stageIndex;
    public static int stageCount;
    public static int stageValue;
    public static int stageOffset;
    public static boolean layerPending;
    public static String slotText;
    public static int stageLimit;
    public static String cycleText;
    public static boolean tileActive;
    public static int stageTimer;
    public static int stageStep;
    public static int stageDelay;
    public static int roundIndex;
    public static byte[] stateData;
    public static byte[] phaseData;
    public static boolean tilePending;
    public static Random random;
    public static int[] stageTable;
    public static int roundCount;
    public static byte[] modeData;
    public static byte[] slotData;
    public static byte[] cycleData;
    public static byte[] trackData;
    public static int[] roundTable;
    public static int roundValue;
    public static byte[] stageData;
    public static int roundOffset;
    public static byte[] roundData;
    public static int roundLimit;
    public static boolean rowActive;
    public static int[] levelTable;
    public static int roundTimer;
    public static int roundStep;
    public static int roundDelay;
    public static String[] modeStrings;
    public static int levelIndex;
    public static int levelCount;
    public static int levelValue;
    public static byte[] levelData;
    public static int levelOffset;
    public static int levelLimit;
    public static int levelTimer;
    public static int levelStep;
    public static String trackText;
    public static int levelDelay;
    public static int blockIndex;
    public static int blockCount;
    public static int blockValue;
    public static int blockOffset;
    public static int blockLimit;
    public static int[] blockTable;
    public static int blockTimer;
    public static int blockStep;
    public static int blockDelay;
    public static int layerIndex;
    public static int layerCount;
    public static int layerValue;
    public static int layerOffset;
    public static int layerLimit;
    public static int layerTimer;
    public static int layerStep;
    public static int layerDelay;
    public static int tileIndex;
    public static int tileCount;
    public static int tileValue;
    public static int[] layerTable;
    public static int[] tileTable;
    public static int[] rowTable;
    public static int tileOffset;
    public static int tileLimit;
    public static int tileTimer;
    public static int tileStep;
    public static int tileDelay;
    public static byte[] blockData;
    public static int rowIndex;
    public static boolean rowPending;
    public static int rowCount;
    public static int rowValue;
    public static int rowOffset;
    public static int rowLimit;
    public static int[] columnTable;
    public static int rowTimer;
    public static boolean columnActive;
    public static boolean columnPending;
    public static int rowStep;
    public static int rowDelay;
    public static int columnIndex;
    public static int columnCount;
    public static byte stateByte;
    public static byte phaseByte;
    public static boolean viewActive;
    public static int columnValue;
    public static String stageText;
    public static String roundText;
    public static boolean viewPending;
    public static boolean scrollActive;
    public static byte[] layerData;
    public static int columnOffset;
    public static boolean scrollPending;
    public static int columnLimit;
    public static int columnTimer;
    public static int columnStep;
    public static int columnDelay;
    public static int viewIndex;
    public static int viewCount;
    public static int viewValue;
    public static byte[] tileData;
    public static int viewOffset;
    public static int viewLimit;
    public static int viewTimer;
    public static int viewStep;
    public static int viewDelay;
    public static int scrollIndex;
    public static int scrollCount;
    public static int scrollValue;
    public static int scrollOffset;
    public static int scrollLimit;
    public static int scrollTimer;
    public static int scrollStep;
    public static int scrollDelay;
    public static int menuIndex;
    public static int menuCount;
    public static int menuValue;
    public static int menuOffset;
    public static int menuLimit;
    public static int menuTimer;
    public static int menuStep;
    public static boolean menuActive;
    public static boolean menuPending;
    public static int menuDelay;

    private static void buildCrcTable() {
        cellValues = new int[256];
        for (int n = 0; n < 256; n++) {
            int crcValue = n;
            for (int k = 0; k < 8; k++) {
                if ((crcValue & 1) != 0) {
                    // This is the reflected CRC-32 polynomial used by PNG chunk CRCs.
                    crcValue = 0xedb88320 ^ (crcValue >>> 1);
                } else {
                    crcValue = crcValue >>> 1;
                }
            }

            cellValues[n] = crcValue;
        }
    }
    
    private static void updateCrc(byte[] data, int length) {
        if (cellValues == null) {
            buildCrcTable();
        }

        for (int i = 0; i < length; i++) {
            // The sign extension of data[i] only touches bits the 0xff mask drops. crc carries
            // across calls, so callers preset it.
            crc = cellValues[(crc ^ data[i]) & 0xff] ^ (crc >>> 8);
        }
    }
    
    private static void putInt(int offset, int value) {
        chunkBuffer[offset]     = (byte) (value >>> 24);
        chunkBuffer[offset + 1] = (byte) ((value >>> 16) & 0xff);
        chunkBuffer[offset + 2] = (byte) ((value >>> 8) & 0xff);
        chunkBuffer[offset + 3] = (byte) (value & 0xff);
    }
    
    private static void appendBytes(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            imageData[bufferPos++] = data[i];
        }
    }
    
    private static void appendInt(int value) {
        imageData[bufferPos++] = (byte) (value >>> 24);
        imageData[bufferPos++] = (byte) (value >>> 16);
        imageData[bufferPos++] = (byte) (value >>> 8);
        imageData[bufferPos++] = (byte) value;
    }

    private static void writeChunk(byte[] type, int length) {
        // The CRC covers type and data, not the length. It starts from all ones and is inverted at
        // the end, and the payload must already be in chunkBuffer.
        crc = -1;
        appendInt(length);
        appendBytes(type, 4);
        appendBytes(chunkBuffer, length);
        updateCrc(type, 4);
        updateCrc(chunkBuffer, length);
        appendInt(~crc);
    }

    // Builds an indexed PNG at the start of imageData from the raw pixels at srcPos,
    // using stored (uncompressed) deflate blocks and an Adler-32 trailer.
    private static int encodePng(int srcPos) throws Exception {
        bufferPos = 0;
        byte[] signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
        appendBytes(signature, 8);
        // fontHeight is the pixel count per source row and frameHeight the row count; a rotated
        // copy swaps them.
        int width = flipFlag ? frameHeight : fontHeight;
        int height = flipFlag ? fontHeight : frameHeight;
        int palette = paletteIndex;
        putInt(0, width);
        putInt(4, height);
        // IHDR sets bit depth 8 and colour type 3 (indexed); compression, filter and interlace are
        // 0.
        chunkBuffer[8] = 8;
        chunkBuffer[9] = 3;
        chunkBuffer[10] = 0;
        chunkBuffer[11] = 0;
        chunkBuffer[12] = 0;
        writeChunk(chunkTypeIhdr, 13);
        int entry;
        // Palette entries are stored as RGB565
        for (entry = 1; entry < frameData[palette].length; entry++) {
            short color = frameData[palette][entry];
            int red = color >> 11 & 0x1f;
            // Each channel is widened by repeating its top bits, so full scale maps to 255: red 31
            // gives 248 + 7, green 63 gives 252 + 3.
            chunkBuffer[entry * 3] = (byte) ((red << 3) + (red >> 2));
            int green = color >> 5 & 0x3f;
            chunkBuffer[entry * 3 + 1] = (byte) ((green << 2) + (green >> 4));
            int blue = color & 0x1f;
            chunkBuffer[entry * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
        }

        writeChunk(PLTE_TYPE, frameData[palette].length * 3 + 3);
        // One tRNS byte gives only palette index 0 an alpha, taken from chunkBuffer[0]. That byte
        // still holds the top byte of width from IHDR, which is 0 for any width below 16777216, so
        // index 0 is fully transparent. Its PLTE colour likewise comes from the leftover width
        // bytes.
        writeChunk(chunkTypeTrns, 1);
        imageIndex = srcPos - decodeOffset;
        // 0x78 0xDA is the zlib header, and 0x78DA is divisible by 31 as the header check
        // requires. IDAT payloads join into one zlib stream, so the header may sit in a chunk of
        // its own.
        chunkBuffer[0] = 120;
        chunkBuffer[1] = -38;
        writeChunk(chunkTypeIdat, 2);
        int adlerA = 1;
        int adlerB = 0;
        int total;
        total = width + 1;
        int remaining;
        // There is one filter byte per scanline; width 10 and height 4 give 11 * 4 = 44 bytes.
        remaining = total * height;
        int row = 0;
        int value;
    
        int sumA;
        // The do-while still emits one empty final block when height is 0.
        do {
            int remainLocal = remaining;
            int blockLen = remaining;
            // Blocks are capped at 4087 bytes so the 5-byte stored-block header plus data, 4092
            // bytes, fits in the 4096-byte chunkBuffer. Each block goes out as its own IDAT chunk.
            if (remaining > 4087) {
                blockLen = 4087;
            }

            remaining = remainLocal - blockLen;

            for (int j = 0; j < blockLen; j++) {
                // Each scanline starts with a zero filter byte
                if (row % total == 0) {
                    value = 0;
                } else {
                    value = imageData[srcPos];
                    srcPos++;
                }

                row++;
                byte[] block = chunkBuffer;
                int blockPos = j + 5;
                block[blockPos] = (byte) value;

                // Adler-32 needs the byte as 0 to 255, so the sign from the byte cast is undone.
                // Both sums are reduced by 65521 on every step and cannot overflow.
                if (value < 0) {
                    value += 256;
                }

                sumA = adlerA + value;
                int sumB = adlerB + sumA;
                adlerA = sumA % 65521;
                adlerB = sumB % 65521;
            }

            if (remaining == 0) {
                // In the stored-block header byte, BFINAL is set only on the last block, and BTYPE
                // 00 means no compression.
                chunkBuffer[0] = 1;
            } else {
                chunkBuffer[0] = 0;
            }

            chunkBuffer[1] = (byte) (blockLen & 255);
            chunkBuffer[2] = (byte) (blockLen >>> 8 & 255);
            // NLEN is the one's complement of LEN, little-endian like LEN. For 4087 (0x0FF7) the
            // four header bytes are F7 0F 08 F0.
            int remaining2 = (char) '\uffff' - blockLen;
            chunkBuffer[3] = (byte) (remaining2 & 255);
            chunkBuffer[4] = (byte) (remaining2 >>> 8 & 255);
            writeChunk(chunkTypeIdat, blockLen + 5);
        } while (remaining > 0);

        // The zlib trailer is the Adler-32 of all scanline bytes, filter bytes included,
        // big-endian with B in the high half.
        putInt(0, (adlerB << 16) + adlerA);
        writeChunk(chunkTypeIdat, 4);
        writeChunk(chunkTypeIend, 0);
        // dataEnd is the PNG length, and the return value is the position just past the last pixel
        // read.
        dataEnd = bufferPos;
        return srcPos;
    }

    private static void loadFrameTable() {
        // isPaused is set only after every palette is read, so a failed read is retried on the
        // next call.
        if (isPaused) {
            return;
        }
        try {
            openResource("p", 0L);
            int count;
            // The count and lengths are unsigned bytes, 0 to 255.
            if ((count = dataStream.readByte()) < 0) {
                count += 256;
            }

            frameData = new short[count][];
            int i = 0;
            while (true) {
                int len;

                if (i >= count) {
                    isPaused = true;
                    return;
                }

                if ((len = dataStream.readByte()) < 0) {
                    len += 256;
                }

                frameData[i] = new short[len];
                // Index 0 of each palette is never read and stays 0; encodePng also starts at 1.
                for (int j = 1; j < len; j++) {
                    frameData[i][j] = dataStream.readShort();
                }

                i++;
            }
        } catch (Exception e1) {
            return;
        }
    }
    
    public static byte[] levelBytes;
    public static byte[] header;
    public static short[] spriteIndexTable;
    public static int[] cellOffsets;
    public static DataInputStream dataStream;
    
    private static Image decodeImage(byte[] data, int offset, int length) {
        Image image;
        return image = Image.createImage(data, offset, length);
    }
    
    private static void fillTempBuffer(int offset, int length) {
        decodeOffset = offset;
        for (int i = 0; i < length; i++) {
            decodeBuffer[i] = imageData[i + offset];
        }
    }
    
    private static void copyFlipped(boolean flipH, boolean flipV) {
        // The dimensions are kept, so encodePng must not swap them.
        flipFlag = false;
        int step = 1;
        int skip = 0;
        int pos = imageIndex + decodeOffset;
        int src = imageIndex;
        // Mirroring starts at a row's last pixel and steps back, leaving pos one before the row
        // start. Skipping 2 * width then lands on the next row's end: width 4 writes 3, 2, 1, 0,
        // then -1 + 8 = 7.
        if (flipH) {
            step = -1;
            pos += fontHeight - 1;
            if (!flipV) {
                skip = fontHeight * 2;
            }
        }

        // A vertical flip starts at the last row, and -2 * width moves from the next row's start
        // to the row above. With both flips the pixels are written in full reverse, a 180 degree
        // turn, and skip stays 0.
        if (flipV) {
            pos += fontHeight * (frameHeight - 1);
            if (!flipH) {
                skip = -fontHeight * 2;
            }
        }

        for (int row = 0; row < frameHeight; row++) {
            for (int col = 0; col < fontHeight; col++) {
                imageData[pos] = decodeBuffer[src];
                pos += step;
                src++;
            }

            pos += skip;
        }
    }
    
    private static void copyRotated(boolean flipH, boolean flipV) {
        // The output is frameHeight pixels wide and fontHeight high. encodePng swaps width and
        // height because of this flag.
        flipFlag = true;
        // Swap the two 16-bit dimensions in the frame header
        imageData[decodeOffset] = decodeBuffer[2];
        imageData[decodeOffset + 1] = decodeBuffer[3];
        imageData[decodeOffset + 2] = decodeBuffer[0];
        imageData[decodeOffset + 3] = decodeBuffer[1];
        // With no flips this is a transpose: source row r becomes output column r, written top to
        // bottom. colStep brings pos from below one column back to the top of the next.
        int rowStep = frameHeight;
        int colStep = -fontHeight * frameHeight + 1;
        int pos = imageIndex + decodeOffset;
        int src = imageIndex;

        // Both flips give the transpose across the other diagonal. flipH alone fills columns right
        // to left, a clockwise quarter turn. flipV alone writes each column bottom to top, a
        // counter-clockwise turn.
        if (flipH && flipV) {
            rowStep = -frameHeight;
            colStep = frameHeight * fontHeight - 1;
            pos += fontHeight * frameHeight - 1;
        } else if (flipH) {
            colStep = -frameHeight * fontHeight - 1;
            pos += frameHeight - 1;
        } else if (flipV) {
            colStep = frameHeight * fontHeight + 1;
            rowStep = -frameHeight;
            pos += frameHeight * (fontHeight - 1);
        }

        for (int row = 0; row < frameHeight; row++) {
            for (int col = 0; col < fontHeight; col++) {
                imageData[pos] = decodeBuffer[src];
                pos += rowStep;
                src++;
            }

            pos += colStep;
        }
    }
    
    private static void transformAndEncode(int mode) throws Exception {
        // The first imageIndex bytes are copied unchanged before the transformed pixels.
        int i = 0; while (true) {

            if (i >= imageIndex) {
                // Kinds 1, 3, 6 and 7 are rotations that swap dimensions, the same set drawFrame
                // swaps. 2 turns the frame 180 degrees, and 4 and 5 mirror it horizontally and
                // vertically.
                switch (mode) {
                    case 1:
                        copyRotated(true, false);
                        break;
                    case 2:
                        copyFlipped(true, true);
                        break;
                    case 3:
                        copyRotated(false, true);
                        break;
                    case 4:
                        copyFlipped(true, false);
                        break;
                    case 5:
                        copyFlipped(false, true);
                        break;
                    case 6:
                        copyRotated(false, false);
                        break;
                    case 7:
                        copyRotated(true, true);
                }

                encodePng(decodeOffset);
                return;
            }

            imageData[i + decodeOffset] = decodeBuffer[i];
            i++;
        }
    }
    
    // Returns the sprite slot of a frame; a non-zero kind looks for its transformed copy,
    // the list of copies ending with the marker 15.
    private static int findFrameIndex(int frame, int kind) {
        int idx = spriteIndexTable[45 + frame];
        if (kind != 0) {
            int flag;

            // A match on frameFlags[idx] returns the following slot, which holds that kind's copy.
            // Reaching the marker 15 returns the marker's own slot.
            do {
                if ((flag = frameFlags[idx]) == 15) {
                    return idx;
                }
                idx++;
            } while (flag != kind);
        }
        return idx;
    }

    private static int getFrameHeight(int frame) {
        int index = findFrameIndex(frame, 0);
        return sprites[index].getHeight();
    }

    private static int getFrameWidth(int frame) {
        int index = findFrameIndex(frame, 0);
        return sprites[index].getWidth();
    }

    private static void loadGroup(int group) {
        int idx = spriteIndexTable[34 + group];
        // Palettes must be present before encodePng can build a frame.
        loadFrameTable();
        // Only the first slot is checked: if it holds an image, the whole group counts as loaded.
        if (sprites[idx] != null) {
            return;
        }
        try {
            openResource("g" + group, 0L);
            // Group g covers slots spriteIndexTable[34+g] up to, but not including,
            // spriteIndexTable[35+g].
            for (; idx < spriteIndexTable[34 + (group + 1)]; idx = readFrame(idx)) {
                onTimer(2, idx);
            }
            closeResourceStream();
        } catch (Exception e1) {
            return;
        }
    }
    
    private static void unloadGroup(int group) {
        // Clearing the first slot lets loadGroup read the group again.
        for (int i = spriteIndexTable[34 + group]; i < spriteIndexTable[34 + (group + 1)]; i++) {
            sprites[i] = null;
        }
    }
    
    private static int readFrame(int idx) {
        try {
            fontHeight = dataStream.readUnsignedShort();
            frameHeight = dataStream.readUnsignedShort();
            paletteIndex = dataStream.readUnsignedByte();
            // Four bytes per pixel when paletteIndex is 255, one otherwise.
            int size = (paletteIndex == 255 ? fontHeight * 4 : fontHeight) * frameHeight;
            // Raw pixels go to the end of imageData, the PNG is built at its start
            int pos = 91291 - size - 1;
            // The PNG is written from index 0 upward in the same array, so while encodePng runs
            // its output must stay behind the pixels it has yet to read.
            readFully(pos, size, imageData);
            flipFlag = false;
            // decodeBuffer keeps an untouched copy of the pixels. Every transform reads from it,
            // so each kind is built from the original frame, not from the previous kind's result.
            fillTempBuffer(pos, size);
            encodePng(pos);
            sprites[idx] = decodeImage(imageData, 0, dataEnd);
            byte flagsByte;
            int kindCount;
            // The low four bits give the number of copies, 0 to 15, and the high bits are ignored.
            // For base slot s, copy k goes to slot s+k+1 while frameFlags[s+k] holds its kind. The
            // slot of the last copy then gets the end marker 15.
            if ((kindCount = (flagsByte = dataStream.readByte()) & 15) > 0) {
                int[] kinds = new int[kindCount];
                for (int k = 0; k < kindCount; k++) {
                    kinds[k] = dataStream.readByte();
                }

                for (int k = 0; k < kindCount; k++) {
                    transformAndEncode(kinds[k]);
                    sprites[idx + 1] = decodeImage(imageData, 0, dataEnd);
                    frameFlags[idx] = kinds[k];
                    idx++;
                }

                frameFlags[idx] = 15;
            }
        } catch (Exception e1) {

        }

        // A frame at slot 10 with two copies returns 13. Errors are swallowed and at least idx+1
        // still comes back, so loadGroup's loop always advances.
        return idx + 1;
    }
    
    private static void drawFrameOffset(int frame, int x, int y, int anchor, int width, int height, int offsetX, int offsetY) {
        int px = x - alignX(anchor, width);
        int py = y - alignY(anchor, height);
        // Nothing is drawn when the box lies entirely outside a 240 by 320 area.
        if (px < 240 && py < 320 && px + width >= 0 && py + height >= 0) {
            intersectClip(px, py, width, height);
            // The shift puts point (offsetX, offsetY) of the frame at the box's top-left corner.
            drawFrame(frame, px - offsetX, py - offsetY, 0, 0);
            applyClip();
        }
    }
    
    private static void drawFrame(int frame, int x, int y, int anchor, int transform) {
        int width = getFrameWidth(frame);
        int height = getFrameHeight(frame);
        // These kinds are stored rotated, so the anchor works on swapped dimensions.
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int tmp = width;
            width = height;
            height = tmp;
        }

        int dx = x - alignX(anchor, width);
        int dy = y - alignY(anchor, height);
        int index = findFrameIndex(frame, transform);
        // dx and dy already include the anchor, so anchor 0 is passed, which MIDP treats as
        // top-left.
        graphics.drawImage(sprites[index], dx, dy, 0);
    }
    
    private static void initSounds() {
        currentPlayer = null;
        currentSound = -1;
        // There is one flag per group, so idx must be 0 or 1.
        flags = new boolean[2];
        soundData = new byte[9][];
        for (int i = 0; i < 2; i++) {
            flags[i] = false;
        }

        isLoading = true;
    }
    
    private static void loadSound(int idx) {
        if (!isLoading) {
            initSounds();
        }

        if (flags[idx]) {
            return;
        }

        short first = spriteIndexTable[250 + idx];
        short count = spriteIndexTable[248 + idx];
        int size = cellOffsets[4 + first];
        try {
            openResource("s", size);

            for (int i = first; i < first + count; i++) {
                onTimer(3, i);
                byte type = header[i];
                int len = cellOffsets[22 + i];
                // Other types are skipped so the stream stays aligned with the next entry.
                switch (type) {
                    case 1:
                    case 3:
                    case 4:
                    case 9:
                    case 11:
                        short slot = spriteIndexTable[252 + i];
                        soundData[slot] = new byte[len];
                        readFully(0, len, soundData[slot]);
                        break;
                    default:
                        skipBytes(len);
                }
            }

            // This is set only when every entry was read, so after an error the group is read
            // again on the next call.
            flags[idx] = true;
        } catch (Exception e1) {

        }
    }

    private static void unloadSound(int idx) {
        if (!isLoading) {
            return;
        }

        // A sound playing from this group is stopped before its data is dropped.
        stopIfPlaying(idx);
        if (flags[idx]) {
            short first = spriteIndexTable[250 + idx];
            short count = spriteIndexTable[248 + idx];
            for (int i = first; i < first + count; i++) {
                byte type;
                switch (type = header[i]) {
                    case 1:
                    case 3:
                    case 4:
                    case 9:
                        short slot = spriteIndexTable[252 + i];
                        soundData[slot] = null;
                    case 2:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 10:
                    default:
                        break;
                }
            }

            flags[idx] = false;
        }
    }

    private static void playPlayer(int slot, String mime, int loops) {
        stopSound();

        try {
            currentPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[slot]), mime);
            currentPlayer.prefetch();
            currentPlayer.addPlayerListener(playerListener);
            // A loops value of 1 keeps the default single play. 0 becomes -1, which MMAPI treats
            // as endless, and any other value is the play count.
            if (loops != 1) {
                if (loops == 0) {
                    loops = -1;
                }

                currentPlayer.setLoopCount(loops);
            }

            currentPlayer.start();
        } catch (Exception e1) {

        }
    }

    private static void playTone(int slot) {
        stopSound();
        try {
            currentPlayer = Manager.createPlayer("device://tone");
            currentPlayer.realize();
            ToneControl control;
            (control = (ToneControl) currentPlayer.getControl("ToneControl")).setSequence(soundData[slot]);
            currentPlayer.start();
        } catch (Exception e1) {

        }
    }

    // A sound of lower priority does not interrupt the current one while it is still playing.
    private static void playSound(int idx, int priority, int loops) {
        byte type = header[idx];
        // Nothing plays while levelBytes[0] is 0 or the sound's type is 0.
        if (levelBytes[0] != 0 && type != 0) {
            // A current sound blocks lower priorities while it loops endlessly (bitMask 0 or less)
            // or until frameDelta reaches cursorPos + bitMask * bitIndex. Started at 100 with
            // bitIndex 30 and 2 loops, it blocks until 160. Equal or higher priority always
            // interrupts.
            if (priority < bitOffset && (bitMask <= 0 || frameDelta < cursorPos + bitMask * bitIndex)) {
                return;
            }

            stopSound();
            short slot = spriteIndexTable[252 + idx];
            switch (type) {
                case 1:
                    playPlayer(slot, "audio/midi", loops);
                    break;
                case 2:
                case 5:
                case 6:
                case 7:
                case 8:
                case 10:
                default:
                    break;
                case 3:
                    playPlayer(slot, "audio/x-wav", loops);
                    break;
                case 4:
                    playPlayer(slot, "audio/amr", loops);
                    break;
                case 9:
                    playPlayer(slot, "audio/mpeg", loops);
                    break;
                case 11:
                    playTone(slot);
            }

            // The state is recorded even for types that start no player, so those still hold off
            // lower priorities.
            currentSound = idx;
            cursorPos = frameDelta;
            bitOffset = priority;
            bitIndex = cellOffsets[13 + idx];
            bitMask = loops;
        }
    }

    private static void stopIfPlaying(int idx) {
        if (flags[idx]) {
            short first = spriteIndexTable[250 + idx];
            short count = spriteIndexTable[248 + idx];
            if (first <= currentSound && first + count > currentSound) {
                stopSound();
            }
        }
    }

    private static void stopSound() {
        cursorPos = 0;
        bitOffset = 0;
        bitIndex = 0;
        // currentPlayer is null when the recorded sound started no player. The exception this
        // raises is caught, and the state is still cleared.
        if (currentSound != -1 && isLoading) {
            try {
                currentPlayer.stop();
                currentPlayer.close();
            } catch (Exception e1) {

            }

            currentPlayer = null;
            currentSound = -1;
        }
    }

    /**
     * Bits match Graphics.HCENTER (1) and RIGHT (8). Centring wins when both are set and rounds
     * down, so width 5 gives 2.
     */
    private static int     alignX(int anchor, int width) {
        if ((anchor & 1) != 0) {
            return width >> 1;
        }
        if ((anchor & 8) != 0) {
            return width;
        }
        return 0;
    }
    
    /**
     * Bits match Graphics.VCENTER (2) and BOTTOM (32), with centring first.
     */
    private static int     alignY(int anchor, int height) {
        if ((anchor & 2) != 0) {
            return height >> 1;
        }
        if ((anchor & 32) != 0) {
            return height;
        }
        return 0;
    }
    
    // Bit 1024 of font draws an outline in the drawCount colour first
    private static void     drawText(int font, String text, int x, int y, int anchor) {
        // Only the low 7 bits choose the style.
        setFontStyle(graphics, font & 127);
        // The caller's colour is saved and restored for the main text.
        int color = graphics.getColor();
        graphics.setColor(drawCount);

        if ((font & 1024) != 0) {
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }

        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }
}
