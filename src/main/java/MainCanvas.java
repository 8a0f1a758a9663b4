/*
 * Runs a board game on a 240x320 full-screen MIDP GameCanvas. The code in run() loads resource
 * tables, decodes raw indexed sprites into PNG images built in memory, and loads sounds. It then
 * loops over timing, queued keys, menu or game updates and a repaint handshake with paint. Nearly
 * all state lives in static fields shared by the game thread and the platform's key and paint
 * callbacks, and the key queue is guarded by lock. Menus are driven by page and item tables in
 * dataShorts, while the game runs on a state stack entered through enterState, with board changes
 * sent as events through postEvent to several handlers. Options, high scores and a saved game
 * persist in record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends GameCanvas implements Runnable {

    /**
     * Lookup table for the CRC-32 that every PNG chunk carries, 256 entries. It stays null until
     * the first updateCrc call builds it.
     */
    public static int[]   crcTable;
    /**
     * Running CRC register shared by writeChunk and updateCrc. writeChunk presets it for each
     * chunk and appends its complement.
     */
    public static int     crc;
    /**
     * Write position in imageData while encodePng assembles a PNG. appendBytes and appendInt
     * advance it.
     */
    public static int     bufferPos;
    /**
     * Length in bytes of the last PNG built, passed to decodeImage as the byte count.
     */
    public static int     dataEnd;
    public static final byte[] chunkTypeIhdr = "IHDR".getBytes();
    public static final byte[] chunkTypePlte = "PLTE".getBytes();
    public static final byte[] chunkTypeTrns = "tRNS".getBytes();
    public static final byte[] chunkTypeIend = "IEND".getBytes();
    public static final byte[] chunkTypeIdat = "IDAT".getBytes();
    /**
     * Palettes read by loadPalettes as RGB565 shorts, indexed by a frame's palette byte. Entry 0
     * of each stays 0 because reading starts at index 1.
     */
    public static short[][] palettes;
    public static boolean palettesLoaded = false;
    /**
     * Scratch data area for one PNG chunk. 4096 bytes hold the largest chunk encodePng writes: a
     * 4087-byte stored block plus its 5-byte header.
     */
    public static byte[] chunkBuffer = new byte[4096];
    /**
     * Shared work area. Raw frame pixels are read into its tail and the PNG is written from its
     * head, so a frame's raw bytes plus its PNG must fit in 91291 bytes together.
     */
    public static byte[] imageData = new byte[91291];
    public static int     paletteIndex;
    /**
     * Set by copyRotated so that encodePng writes height and width exchanged. readFrame and
     * copyFlipped clear it.
     */
    public static boolean dimensionsSwapped;
    public static int     rawWidth;
    public static int     frameHeight;
    /**
     * Untouched copy of the current frame's raw block. Because of it, every transformed copy
     * starts from the original pixels rather than from the previous transform.
     */
    public static byte[] decodeBuffer = new byte[91291];
    /**
     * Index in imageData where the current raw block starts. fillTempBuffer sets it, and the copy
     * routines write back from there.
     */
    public static int     decodeOffset;
    /**
     * sprites and copyKinds are indexed by the same slot.
     */
    public static Image[] sprites = new Image[225];
    /**
     * copyKinds[s+k] names the transform held in sprites[s+k+1]. The last copy's own index holds
     * the marker 15 that stops findFrameIndex.
     */
    public static int[]   copyKinds = new int[225];
    /**
     * Offset of the pixel bytes within the raw block, set by encodePng as srcPos - decodeOffset.
     * transformAndEncode restores the bytes before it, and the copy routines read pixels from
     * there.
     */
    public static int     imageIndex;
    /**
     * soundStartTime, soundPriority, soundDuration and soundLoops describe the sound last started
     * by playSound. Together they decide whether a lower-priority request may interrupt it, and
     * stopSound zeroes the first three.
     */
    public static int      soundStartTime       = 0;
    public static int      soundPriority       = 0;
    public static int      soundDuration        = 0;
    public static int      soundLoops         = 1;
    /**
     * One flag per sound group (two groups), set once loadSound has read the whole group.
     */
    public static boolean[] soundGroupLoaded;
    /**
     * Index of the sound being played, or -1. stopSound only touches the player when this is not
     * -1.
     */
    public static int      currentSound;
    /**
     * Loaded sound bytes by slot, where dataShorts[252 + sound] gives the slot. An entry stays
     * null until its group is loaded.
     */
    public static byte[][] soundData;
    /**
     * Listener attached to every player; it ignores all events.
     */
    public static PlayerListener    playerListener    = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object data) {
        }
    };
    public static Player   currentPlayer;
    /**
     * False until initSounds allocates the sound arrays. unloadSound and stopSound check it before
     * touching them.
     */
    public static boolean  soundsReady = false;
    /**
     * Fonts selected by text style: 0 small proportional, 1 medium proportional, 2 bold medium
     * monospace, 0x10 small system (see fontForStyle).
     */
    public static Font textFont = Font.getFont(
        Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font fontMedium = Font.getFont(
        Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font boldMonoFont = Font.getFont(
        Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font bodyFont = Font.getFont(
        Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Colour drawText uses for the four offset copies it draws when bit 1024 is set in the font
     * argument.
     */
    public static int outlineColor;
    /**
     * Style last set by setFontStyle. Together with fontCacheFrame and fontCacheGraphics, it lets
     * repeated calls skip Graphics.setFont.
     */
    public static int cachedFontKey = -1;
    public static int fontCacheFrame = -1;
    public static Graphics screenGraphics = null;
    public static int stateIndex;
    public static int stateCount;
    public static int stateValue;
    public static int stateOffset;
    public static int stateLimit;
    public static int smoothedTime;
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
    public static Graphics fontCacheGraphics;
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
    public static MainMidlet app;
    public static Thread thread;
    public static MainCanvas instance;
    public static int phaseDelay;
    /**
     * Monitor for the key queue. keyPressed also notifies it to wake the idle wait in run.
     */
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
    /**
     * Tick at which the last queued message may be shown, or 0 when it may show at once.
     */
    public static int messageDueTick;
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
    /**
     * Time accumulated by updateSplash between splash steps.
     */
    public static int splashTimer;
    public static int scrollStep;
    public static int scrollDelay;
    /**
     * Counts loading-box draws; loadingDots % 3 picks one to three dots.
     */
    public static int loadingDots;
    public static int menuCount;
    public static int menuValue;
    public static int menuOffset;
    public static int menuLimit;
    public static int menuTimer;
    public static int menuStep;
    public static boolean menuActive;
    public static boolean menuPending;
    public static int menuDelay;

    /**
     * Fills crcTable with the reflected CRC-32 table for polynomial 0xedb88320. Each entry is its
     * index run through eight shift steps, with the polynomial XORed in whenever the bit shifted
     * out is 1.
     */
    private static void buildCrcTable() {
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int crcValue = n;
            for (int k = 0; k < 8; k++) {
                if ((crcValue & 1) != 0) {
                    crcValue = 0xedb88320 ^ (crcValue >>> 1);
                } else {
                    crcValue = crcValue >>> 1;
                }
            }

            crcTable[n] = crcValue;
        }
    }
    
    /**
     * Folds the first length bytes of data into the running crc, one table lookup per byte. The
     * caller must preset crc and invert the result, as writeChunk does. The table is built on
     * first use.
     */
    private static void updateCrc(byte[] data, int length) {
        if (crcTable == null) {
            buildCrcTable();
        }

        for (int i = 0; i < length; i++) {
            // Masking with 0xff turns the XOR of the sign-extended byte and the register into a
            // table index 0..255.
            crc = crcTable[(crc ^ data[i]) & 0xff] ^ (crc >>> 8);
        }
    }
    
    /**
     * Stores value big-endian at chunkBuffer[offset..offset+3], the byte order PNG uses for
     * widths, heights and checksums.
     */
    private static void putInt(int offset, int value) {
        chunkBuffer[offset]     = (byte) (value >>> 24);
        chunkBuffer[offset + 1] = (byte) ((value >>> 16) & 0xff);
        chunkBuffer[offset + 2] = (byte) ((value >>> 8) & 0xff);
        chunkBuffer[offset + 3] = (byte) (value & 0xff);
    }
    
    /**
     * Copies length bytes to imageData at bufferPos and advances bufferPos past them.
     */
    private static void appendBytes(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            imageData[bufferPos++] = data[i];
        }
    }
    
    /**
     * Appends value big-endian at bufferPos. The byte casts keep only the low eight bits of each
     * shift, so no mask is needed.
     */
    private static void appendInt(int value) {
        imageData[bufferPos++] = (byte) (value >>> 24);
        imageData[bufferPos++] = (byte) (value >>> 16);
        imageData[bufferPos++] = (byte) (value >>> 8);
        imageData[bufferPos++] = (byte) value;
    }

    /**
     * Emits one PNG chunk: a 4-byte length, the 4-byte type, length data bytes taken from
     * chunkBuffer, then a CRC. The CRC covers the type and data but not the length. The data must
     * already be in chunkBuffer, and a zero length still emits the type and CRC.
     */
    private static void writeChunk(byte[] type, int length) {
        // The CRC starts at all ones and is complemented at the end, as PNG requires.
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
        // Output always starts at imageData[0] and overwrites the previous PNG. The return value
        // is the source index just past the last pixel read.
        bufferPos = 0;
        // The fixed 8-byte signature that opens every PNG file.
        byte[] signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
        appendBytes(signature, 8);
        // rawWidth is the pixel count per source row and frameHeight the row count; a rotated
        // copy swaps them.
        int width = dimensionsSwapped ? frameHeight : rawWidth;
        int height = dimensionsSwapped ? rawWidth : frameHeight;
        int palette = paletteIndex;
        // IHDR data is width and height big-endian, bit depth 8, colour type 3 (indexed), then
        // compression, filter and interlace methods all 0, 13 bytes in total.
        putInt(0, width);
        putInt(4, height);
        chunkBuffer[8] = 8;
        chunkBuffer[9] = 3;
        chunkBuffer[10] = 0;
        chunkBuffer[11] = 0;
        chunkBuffer[12] = 0;
        writeChunk(chunkTypeIhdr, 13);
        int entry;
        // Palette entries are stored as RGB565
        for (entry = 1; entry < palettes[palette].length; entry++) {
            short color = palettes[palette][entry];
            // Each channel is widened to 8 bits by shifting it up and copying its top bits into
            // the freed low bits, so full scale maps to 255. Red 31 gives (31 << 3) + (31 >> 2) =
            // 248 + 7 = 255, and green 63 gives 252 + 3 = 255.
            int red = color >> 11 & 0x1f;
            chunkBuffer[entry * 3] = (byte) ((red << 3) + (red >> 2));
            int green = color >> 5 & 0x3f;
            chunkBuffer[entry * 3 + 1] = (byte) ((green << 2) + (green >> 4));
            int blue = color & 0x1f;
            chunkBuffer[entry * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
        }

        writeChunk(chunkTypePlte, palettes[palette].length * 3 + 3);
        // For an indexed image, a tRNS of length 1 gives an alpha value for palette index 0 only;
        // all other indices stay opaque.
        writeChunk(chunkTypeTrns, 1);
        // With the raw block as read by readFrame, srcPos equals decodeOffset, so this is 0.
        imageIndex = srcPos - decodeOffset;
        // The two zlib stream header bytes go in their own IDAT chunk. PNG decoders join all IDAT
        // chunks into one stream, so the split does not matter.
        chunkBuffer[0] = 120;
        chunkBuffer[1] = -38;
        writeChunk(chunkTypeIdat, 2);
        int adlerA = 1;
        int adlerB = 0;
        int total;
        // Each scanline is one filter byte plus width index bytes, so the stream holds (width + 1)
        // * height bytes. Width 10 and height 3 give 33.
        total = width + 1;
        int remaining;
        remaining = total * height;
        int row = 0;
        int value;
    
        int sumA;
        // Splits the stream into stored deflate blocks of at most 4087 bytes, each sent as its own
        // IDAT chunk so that the block and its 5-byte header fit in chunkBuffer. A 9000-byte
        // stream becomes blocks of 4087, 4087 and 826.
        do {
            int remainLocal = remaining;
            int blockLen = remaining;
            if (remaining > 4087) {
                blockLen = 4087;
            }

            remaining = remainLocal - blockLen;

            // The counter row runs over the whole stream, not per block, so scanline starts are
            // found correctly even when a block boundary falls inside a row.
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
                // Block data starts at chunkBuffer[5], after the header bytes filled in below.
                int blockPos = j + 5;
                block[blockPos] = (byte) value;

                // Adler-32 must see each byte as 0..255, so negative Java bytes are raised by 256.
                if (value < 0) {
                    value += 256;
                }

                // Adler-32 runs over the uncompressed bytes, filter bytes included. A starts at 1
                // and adds each byte, B adds each new A, and both are reduced modulo 65521.
                sumA = adlerA + value;
                int sumB = adlerB + sumA;
                adlerA = sumA % 65521;
                adlerB = sumB % 65521;
            }

            // Stored block header: byte 0 is 1 only for the final block, followed by LEN
            // little-endian and NLEN, its ones' complement 0xffff - LEN. LEN 4087 gives bytes 0xF7
            // 0x0F and NLEN 61448.
            if (remaining == 0) {
                chunkBuffer[0] = 1;
            } else {
                chunkBuffer[0] = 0;
            }

            chunkBuffer[1] = (byte) (blockLen & 255);
            chunkBuffer[2] = (byte) (blockLen >>> 8 & 255);
            int remaining2 = 0xffff - blockLen;
            chunkBuffer[3] = (byte) (remaining2 & 255);
            chunkBuffer[4] = (byte) (remaining2 >>> 8 & 255);
            writeChunk(chunkTypeIdat, blockLen + 5);
        } while (remaining > 0);

        // The zlib stream ends with the Adler-32 value big-endian, B in the high half and A in the
        // low half, in one more IDAT chunk. An empty IEND chunk closes the file.
        putInt(0, (adlerB << 16) + adlerA);
        writeChunk(chunkTypeIdat, 4);
        writeChunk(chunkTypeIend, 0);
        dataEnd = bufferPos;
        return srcPos;
    }

    /**
     * Reads resource p: an unsigned count byte, then for each palette an unsigned length byte
     * followed by length - 1 big-endian shorts stored from index 1 on. loadGroup calls it before
     * decoding any frame.
     */
    private static void loadPalettes() {
        // palettesLoaded is set only after every palette is read, so a failed read is retried on the
        // next call.
        if (palettesLoaded) {
            return;
        }
        try {
            openResource("p", 0L);
            int count;
            // readByte is signed, so counts of 128..255 come back negative and are corrected by
            // adding 256.
            if ((count = dataStream.readByte()) < 0) {
                count += 256;
            }

            palettes = new short[count][];
            int i = 0;
            while (true) {
                int len;

                if (i >= count) {
                    palettesLoaded = true;
                    return;
                }

                if ((len = dataStream.readByte()) < 0) {
                    len += 256;
                }

                palettes[i] = new short[len];
                for (int j = 1; j < len; j++) {
                    palettes[i][j] = dataStream.readShort();
                }

                i++;
            }
        } catch (Exception e1) {
            return;
        }
    }
    
    /**
     * Fourteen persisted option bytes from record ropt. Index 0 gates all sound, 2 to 4 hold level
     * progress, 5 to 8 a big-endian total score, and 9 to 13 award grades.
     */
    public static byte[] optionBytes;
    /**
     * Type code per sound from resource i. 0 plays nothing, 1, 3, 4 and 9 pick a player MIME type,
     * and 11 picks a tone sequence.
     */
    public static byte[] soundTypes;
    /**
     * 421 shorts from resource i used as lookup tables at fixed bases. They hold sprite group and
     * string ranges, key lists, menu pages, menu items and sound slots.
     */
    public static short[] dataShorts;
    /**
     * 235 ints from resource i. They hold string section offsets, sound offsets, lengths and
     * durations, and chunk file/offset/length triples.
     */
    public static int[] dataInts;
    /**
     * The one open resource stream. openResource replaces it and closeResourceStream closes it, so
     * only one resource can be read at a time.
     */
    public static DataInputStream dataStream;
    
    /**
     * Hands the PNG bytes to the platform decoder, which returns an immutable Image.
     */
    private static Image decodeImage(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }
    
    /**
     * Saves length bytes from imageData[offset] into decodeBuffer and records offset as
     * decodeOffset. The original survives the in-place transforms that write back over imageData.
     */
    private static void fillTempBuffer(int offset, int length) {
        decodeOffset = offset;
        for (int i = 0; i < length; i++) {
            decodeBuffer[i] = imageData[i + offset];
        }
    }
    
    /**
     * Writes the pixels from decodeBuffer back into imageData, mirrored horizontally, vertically
     * or both, with width and height unchanged. pos walks the destination by step per pixel and
     * skip per row, while src reads the source in order.
     */
    private static void copyFlipped(boolean flipH, boolean flipV) {
        dimensionsSwapped = false;
        int step = 1;
        int skip = 0;
        int pos = imageIndex + decodeOffset;
        int src = imageIndex;
        // For a horizontal flip each row is written right to left from its last column. After a
        // row, pos is one before the row start, and a skip of 2 * rawWidth reaches the next row's
        // last column. With rawWidth 4, row 0 ends at -1, and adding 8 gives 7.
        if (flipH) {
            step = -1;
            pos += rawWidth - 1;
            if (!flipV) {
                skip = rawWidth * 2;
            }
        }

        // For a vertical flip rows go bottom-up: skip -2 * rawWidth moves from one past a finished
        // row to the start of the row above. With both flips pos simply runs backwards from the
        // last pixel, so skip stays 0.
        if (flipV) {
            pos += rawWidth * (frameHeight - 1);
            if (!flipH) {
                skip = -rawWidth * 2;
            }
        }

        for (int row = 0; row < frameHeight; row++) {
            for (int col = 0; col < rawWidth; col++) {
                imageData[pos] = decodeBuffer[src];
                pos += step;
                src++;
            }

            pos += skip;
        }
    }
    
    private static void copyRotated(boolean flipH, boolean flipV) {
        // The output is frameHeight pixels wide and rawWidth high. encodePng swaps width and
        // height because of this flag.
        dimensionsSwapped = true;
        // Swap the two 16-bit dimensions in the frame header
        imageData[decodeOffset] = decodeBuffer[2];
        imageData[decodeOffset + 1] = decodeBuffer[3];
        imageData[decodeOffset + 2] = decodeBuffer[0];
        imageData[decodeOffset + 3] = decodeBuffer[1];
        // With the default steps, source row r is written down destination column r. Each pixel
        // moves frameHeight ahead (one output row), and after a row colStep rewinds rawWidth *
        // frameHeight and moves one column right. With rawWidth 3 and frameHeight 2, pixel (r, c)
        // lands at r + 2c.
        int rowStep = frameHeight;
        int colStep = -rawWidth * frameHeight + 1;
        int pos = imageIndex + decodeOffset;
        int src = imageIndex;

        // The flip cases start at another corner and reverse rowStep, colStep or both, so the same
        // loop yields the other rotations and transposes.
        if (flipH && flipV) {
            rowStep = -frameHeight;
            colStep = frameHeight * rawWidth - 1;
            pos += rawWidth * frameHeight - 1;
        } else if (flipH) {
            colStep = -frameHeight * rawWidth - 1;
            pos += frameHeight - 1;
        } else if (flipV) {
            colStep = frameHeight * rawWidth + 1;
            rowStep = -frameHeight;
            pos += frameHeight * (rawWidth - 1);
        }

        for (int row = 0; row < frameHeight; row++) {
            for (int col = 0; col < rawWidth; col++) {
                imageData[pos] = decodeBuffer[src];
                pos += rowStep;
                src++;
            }

            pos += colStep;
        }
    }
    
    /**
     * Builds one transformed copy of the current frame. It restores the imageIndex bytes before
     * the pixels from decodeBuffer, writes the pixels rearranged for mode, and encodes the result
     * as a PNG. Modes 1, 3, 6 and 7 rotate, which is why drawFrame swaps width and height for
     * them; modes 2, 4 and 5 flip. Every mode reads the original pixels in decodeBuffer, whatever
     * mode ran before.
     */
    private static void transformAndEncode(int mode) throws Exception {
        int i = 0; while (true) {

            if (i >= imageIndex) {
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
        // dataShorts[45 + frame] maps a frame number to its base sprite slot.
        int idx = dataShorts[45 + frame];
        if (kind != 0) {
            int flag;

            // A match on copyKinds[idx] returns the following slot, which holds that kind's copy.
            // Reaching the marker 15 returns the marker's own slot.
            do {
                if ((flag = copyKinds[idx]) == 15) {
                    return idx;
                }
                idx++;
            } while (flag != kind);
        }
        return idx;
    }

    /**
     * Sizes always come from the untransformed base image; drawFrame swaps them for rotated kinds.
     */
    private static int getFrameHeight(int frame) {
        int index = findFrameIndex(frame, 0);
        return sprites[index].getHeight();
    }

    private static int getFrameWidth(int frame) {
        int index = findFrameIndex(frame, 0);
        return sprites[index].getWidth();
    }

    /**
     * Decodes every frame of sprite group group from resource g<group>, unless the group's first
     * slot is already filled. Palettes are loaded first because readFrame needs them. If a read
     * fails, the slots after it stay null.
     */
    private static void loadGroup(int group) {
        int idx = dataShorts[34 + group];
        loadPalettes();
        if (sprites[idx] != null) {
            return;
        }
        try {
            openResource("g" + group, 0L);
            // Group g covers slots dataShorts[34+g] up to, but not including,
            // dataShorts[35+g].
            for (; idx < dataShorts[34 + (group + 1)]; idx = readFrame(idx)) {
                // Reports progress; after startup, onLoadStep then keeps the loading screen
                // painted.
                onLoadStep(2, idx);
            }
            closeResourceStream();
        } catch (Exception e1) {
            return;
        }
    }
    
    /**
     * Drops the group's images, transformed copies included since they sit in the same slot range,
     * so loadGroup rebuilds them on its next call.
     */
    private static void unloadGroup(int group) {
        for (int i = dataShorts[34 + group]; i < dataShorts[34 + (group + 1)]; i++) {
            sprites[i] = null;
        }
    }
    
    /**
     * Reads one frame record from dataStream: width, height, palette byte, raw pixels and a copy
     * list. It stores the PNG image in sprites[idx] with any copies after it and returns the next
     * free slot. A read or decode error is swallowed, and idx + 1 is still returned.
     */
    private static int readFrame(int idx) {
        try {
            rawWidth = dataStream.readUnsignedShort();
            frameHeight = dataStream.readUnsignedShort();
            paletteIndex = dataStream.readUnsignedByte();
            // A frame with palette 255 occupies rawWidth * 4 * frameHeight bytes; any other
            // palette takes one byte per pixel.
            int size = (paletteIndex == 255 ? rawWidth * 4 : rawWidth) * frameHeight;
            // Raw pixels go to the end of imageData, the PNG is built at its start
            int pos = 91291 - size - 1;
            readFully(pos, size, imageData);
            dimensionsSwapped = false;
            fillTempBuffer(pos, size);
            // The base image is encoded straight from the raw bytes, with no transform.
            encodePng(pos);
            sprites[idx] = decodeImage(imageData, 0, dataEnd);
            int kindCount;
            // The low four bits give the number of copies, 0 to 15, and the high bits are ignored.
            // For base slot s, copy k goes to slot s+k+1 while copyKinds[s+k] holds its kind. The
            // slot of the last copy then gets the end marker 15.
            if ((kindCount = dataStream.readByte() & 15) > 0) {
                int[] kinds = new int[kindCount];
                for (int k = 0; k < kindCount; k++) {
                    kinds[k] = dataStream.readByte();
                }

                for (int k = 0; k < kindCount; k++) {
                    // Each copy overwrites the previous PNG at the start of imageData, so it is
                    // decoded into an Image straight away.
                    transformAndEncode(kinds[k]);
                    sprites[idx + 1] = decodeImage(imageData, 0, dataEnd);
                    copyKinds[idx] = kinds[k];
                    idx++;
                }

                copyKinds[idx] = 15;
            }
        } catch (Exception e1) {

        }

        // Without copies this returns idx + 1; with n copies idx has advanced by n, so it returns
        // the slot after the last copy.
        return idx + 1;
    }
    
    /**
     * Draws only a width by height window of frame, anchored at (x, y), by clipping to the window
     * and shifting the image up and left by (offsetX, offsetY). Nothing is drawn when the window
     * lies wholly off the 240x320 screen. Afterwards applyClip restores the stored clip.
     */
    private static void drawFrameOffset(int frame, int x, int y, int anchor, int width, int height, int offsetX, int offsetY) {
        int px = x - alignX(anchor, width);
        int py = y - alignY(anchor, height);
        if (px < 240 && py < 320 && px + width >= 0 && py + height >= 0) {
            intersectClip(px, py, width, height);
            drawFrame(frame, px - offsetX, py - offsetY, 0, 0);
            applyClip();
        }
    }
    
    /**
     * Draws a frame, or one of its transformed copies, at (x, y) using the anchor bits read by
     * alignX and alignY. The image itself is drawn with anchor 0, which Graphics treats as
     * top-left. Transform 0 draws the base image.
     */
    private static void drawFrame(int frame, int x, int y, int anchor, int transform) {
        int width = getFrameWidth(frame);
        int height = getFrameHeight(frame);
        // Rotated kinds are drawn with width and height exchanged, so alignment must use the
        // exchanged sizes.
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int tmp = width;
            width = height;
            height = tmp;
        }

        int dx = x - alignX(anchor, width);
        int dy = y - alignY(anchor, height);
        int index = findFrameIndex(frame, transform);
        drawGraphics.drawImage(sprites[index], dx, dy, 0);
    }
    
    /**
     * Allocates the per-group flags and nine sound slots; loadSound calls it on first use.
     */
    private static void initSounds() {
        currentPlayer = null;
        currentSound = -1;
        soundGroupLoaded = new boolean[2];
        soundData = new byte[9][];
        for (int i = 0; i < 2; i++) {
            soundGroupLoaded[i] = false;
        }

        soundsReady = true;
    }
    
    /**
     * Reads sound group idx from resource s, starting at the byte offset dataInts[4 + first] of
     * the group's first sound. Sounds are stored back to back, so each is either read into
     * soundData[dataShorts[252 + i]] or skipped by its length dataInts[22 + i]. The group flag is
     * set only after the whole group was read.
     */
    private static void loadSound(int idx) {
        if (!soundsReady) {
            initSounds();
        }

        if (soundGroupLoaded[idx]) {
            return;
        }

        // dataShorts[250 + idx] is the group's first sound index, and dataShorts[248 + idx] is its
        // sound count.
        short first = dataShorts[250 + idx];
        short count = dataShorts[248 + idx];
        int size = dataInts[4 + first];
        try {
            openResource("s", size);

            for (int i = first; i < first + count; i++) {
                onLoadStep(3, i);
                byte type = soundTypes[i];
                int len = dataInts[22 + i];
                switch (type) {
                    case 1:
                    case 3:
                    case 4:
                    case 9:
                    case 11:
                        short slot = dataShorts[252 + i];
                        soundData[slot] = new byte[len];
                        readFully(0, len, soundData[slot]);
                        break;
                    default:
                        skipBytes(len);
                }
            }

            soundGroupLoaded[idx] = true;
        } catch (Exception e1) {

        }
    }

    /**
     * Stops playback first if the current sound belongs to this group, then frees the group's data
     * slots so that loadSound reads them again.
     */
    private static void unloadSound(int idx) {
        if (!soundsReady) {
            return;
        }

        stopIfPlaying(idx);
        if (soundGroupLoaded[idx]) {
            short first = dataShorts[250 + idx];
            short count = dataShorts[248 + idx];
            for (int i = first; i < first + count; i++) {
                switch (soundTypes[i]) {
                    case 1:
                    case 3:
                    case 4:
                    case 9:
                    case 11:
                        short slot = dataShorts[252 + i];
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

            soundGroupLoaded[idx] = false;
        }
    }

    /**
     * Plays soundData[slot] through a new player of the given MIME type. loops 1 keeps the default
     * single play, 0 becomes -1 (play until stopped), and any other value becomes the loop count.
     * Errors are swallowed.
     */
    private static void playPlayer(int slot, String mime, int loops) {
        stopSound();

        try {
            currentPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[slot]), mime);
            // prefetch acquires the player's resources before start.
            currentPlayer.prefetch();
            currentPlayer.addPlayerListener(playerListener);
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

    /**
     * Plays soundData[slot] through the device tone player. The bytes must form a ToneControl
     * sequence, which is set after realize and before start.
     */
    private static void playTone(int slot) {
        stopSound();
        try {
            currentPlayer = Manager.createPlayer("device://tone");
            currentPlayer.realize();
            ((ToneControl) currentPlayer.getControl("ToneControl")).setSequence(soundData[slot]);
            currentPlayer.start();
        } catch (Exception e1) {

        }
    }

    // A sound of lower priority does not interrupt the current one while it is still playing.
    private static void playSound(int idx, int priority, int loops) {
        byte type = soundTypes[idx];
        // Nothing plays while optionBytes[0] is 0 or the sound's type is 0.
        if (optionBytes[0] != 0 && type != 0) {
            // A current sound blocks lower priorities while it loops endlessly (soundLoops 0 or less)
            // or until smoothedTime reaches soundStartTime + soundLoops * soundDuration. Started at 100 with
            // soundDuration 30 and 2 loops, it blocks until 160. Equal or higher priority always
            // interrupts.
            if (priority < soundPriority && (soundLoops <= 0 || smoothedTime < soundStartTime + soundLoops * soundDuration)) {
                return;
            }

            stopSound();
            short slot = dataShorts[252 + idx];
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

            // The bookkeeping is stored even for types that start nothing, so such a sound still
            // blocks lower priorities for its duration.
            currentSound = idx;
            soundStartTime = smoothedTime;
            soundPriority = priority;
            // dataInts[13 + idx] is the length of one play of sound idx, in smoothedTime units.
            soundDuration = dataInts[13 + idx];
            soundLoops = loops;
        }
    }

    /**
     * Stops playback only when currentSound lies in group idx's range [first, first + count).
     */
    private static void stopIfPlaying(int idx) {
        if (soundGroupLoaded[idx]) {
            short first = dataShorts[250 + idx];
            short count = dataShorts[248 + idx];
            if (first <= currentSound && first + count > currentSound) {
                stopSound();
            }
        }
    }

    /**
     * Clears the priority record first, so the next playSound is never blocked. Then, if a sound
     * is marked as playing, stops and closes the player. Errors from stop and close are ignored.
     */
    private static void stopSound() {
        soundStartTime = 0;
        soundPriority = 0;
        soundDuration = 0;
        if (currentSound != -1 && soundsReady) {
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
     * Returns the amount to subtract from x for the anchor. Bit 1 (Graphics.HCENTER) centres, bit
     * 8 (Graphics.RIGHT) right-aligns, and anything else counts as left. Width 30 with anchor 17
     * gives 15.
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
     * Does the same for y: bit 2 (Graphics.VCENTER) centres, bit 32 (Graphics.BOTTOM)
     * bottom-aligns, and other anchors act as top.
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
    
    // Bit 1024 of font draws an outline in the outlineColor colour first
    private static void     drawText(int font, String text, int x, int y, int anchor) {
        // Only the low seven bits pick the font; bit 1024 and other high bits are flags.
        setFontStyle(drawGraphics, font & 127);
        // The caller's colour is saved, the outline is drawn in outlineColor one pixel left, up,
        // right and down, and the saved colour is restored for the main text.
        int color = drawGraphics.getColor();
        drawGraphics.setColor(outlineColor);

        if ((font & 1024) != 0) {
            drawGraphics.drawString(text, x - 1, y, anchor);
            drawGraphics.drawString(text, x, y - 1, anchor);
            drawGraphics.drawString(text, x + 1, y, anchor);
            drawGraphics.drawString(text, x, y + 1, anchor);
        }

        drawGraphics.setColor(color);
        drawGraphics.drawString(text, x, y, anchor);
    }

    public static int menuCursor;
    public static int cooldown;
    // PNG chunk tags
    public static final byte[] trnsTag = "tRNS".getBytes();
    public static final byte[] iendTag = "IEND".getBytes();
    public static final byte[] idatTag = "IDAT".getBytes();
    public static short[][] shortTables;
    public static byte[] sourceBuffer = new byte[91291];
    public static int boardTop;
    public static int cursor;
    public static byte[] targetBuffer = new byte[91291];
    public static Image[] images = new Image[225];
    public static int menuCursor2 = 0;
    public static int bootStage = 0;
    public static int fallEffectAccum = 1;
    public static int hudAlpha;
    public static boolean active = false;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int frameNumber;
    public static int accumulator;
    public static int frameStep;
    public static boolean blinkOn;
    public static int lastBlinkSwitch;
    public static boolean frozen;
    public static int currentElapsed;
    public static int animFrame;
    public static int sampleCount;
    public static int averageStep;
    public static int clockStart;
    public static int[] frameTimes = new int[4];
    public static boolean initialized;
    public static boolean baseFramesLoaded;
    public static boolean loadingBoxPending;
    /**
     * Localised strings by index. Sections are read from resource l by loadStrings and dropped by
     * clearStrings.
     */
    public static String[] labels = new String[204];
    /**
     * keyQueueCodes and keyQueuePressed form a 20-entry queue of shifted key codes and
     * press/release flags. keyPressed and keyReleased fill it and processKeys drains it; keysHeld
     * records which of the 135 codes are down.
     */
    public static int[] keyQueueCodes = new int[20];
    public static boolean[] keysHeld = new boolean[135];
    public static boolean[] keyQueuePressed = new boolean[20];
    public static int keyQueueLength = 0;
    public static boolean keyArrived;
    /**
     * Graphics of the paint call in progress. Every draw helper uses it, so they may only run
     * inside paint.
     */
    public static Graphics drawGraphics;
    /**
     * paintRequested and frameReady form the paint handshake. requestRepaint clears frameReady and
     * sets paintRequested; paint draws only when paintRequested is set, then sets frameReady.
     */
    public static boolean paintRequested = false;
    public static boolean frameReady;
    public static boolean gameStarted;
    /**
     * inGame selects the game screens over the menus in drawCurrentScreen and processKeys.
     * gameStarted says game assets are loaded, so updateMenu opens resumeMenu or menu 2 instead of
     * the main menu.
     */
    public static boolean inGame;
    /**
     * Set while waitForPaint forces a repaint, which makes paint draw the loading box or loading
     * bar instead of the current screen.
     */
    public static boolean inTransition;
    /**
     * Set between hideNotify and showNotify; meanwhile the run loop only sleeps.
     */
    public static boolean hidden;
    public static boolean repaintNeeded;
    public static boolean backgroundDirty;
    /**
     * The MIDlet, used for platformRequest, getAppProperty and shutdown.
     */
    public static MainMidlet host;
    /**
     * The loop thread. Clearing it in shutdown makes run and editText return at their next check.
     */
    public static Thread gameThread;
    /**
     * Time of the last key press in milliseconds, used for the idle wait in run.
     */
    public static int lastAction;
    /**
     * Set when drawMenu draws an item list; the run loop only idles after that.
     */
    public static boolean menuListShown;
    /**
     * Set by menu commands to leave the menus. handlePending then returns false and run starts or
     * resumes the game.
     */
    public static boolean leaveMenu;
    public static boolean splashActive;
    public static boolean confirmOpen;
    public static boolean splashStarted;
    public static boolean menuBuilt;
    public static int confirmItem;
    public static String dialogText;
    public static int selectedRow;
    /**
     * Kind of the page on top of the menu stack: 0 is an item list, 1 scrolling text, 2 a custom
     * page drawn by drawCustomPage.
     */
    public static int pageKind;
    public static int pageTitleLabel;
    public static int firstVisibleRow;
    public static int pendingMenu;
    public static int resumeMenu;
    public static int themeIdx;
    public static int visibleRows;
    public static int confirmPage;
    /**
     * Index of the score table held in scoreInts, or -1 when none is loaded.
     */
    public static int loadedScoreTable;
    /**
     * These fields hold the arguments of the last layoutText call made with keepArgs; run replays
     * them when a started game resumes.
     */
    public static int savedPageNum;
    public static int savedFontKey;
    public static int savedWidth;
    public static int savedHeight;
    public static String savedText;
    public static boolean savedCentered;
    /**
     * True while editText runs its modal loop; keys then go to handleKey and paint draws the name
     * entry.
     */
    public static boolean editing;
    public static int animPhase3;
    public static int lastKeyTime;
    public static int flashTimer3;
    public static int score2;
    public static int animPhase4;
    public static int pageTopLine;

    /**
     * Pixel width of text in the font for textStyle. Only the low seven bits count, so 1024
     * measures like style 0.
     */
    private static int stringWidth(int textStyle, String text) {
        return fontForStyle(textStyle).stringWidth(text);
    }

    /**
     * Styles other than 0, 1, 2 and 0x10 return null.
     */
    private static Font fontForStyle(int textStyle) {
        switch (textStyle & 0x7F) {
            case 0:
                return textFont;
            case 1:
                return fontMedium;
            case 2:
                return boldMonoFont;
            case 0x10:
                return bodyFont;
            default:
                return null;
        }
    }

    private static void setFontStyle(Graphics gx, int textStyle) {
        int key = textStyle & 0x7F;
        // The cached font holds only for the same Graphics, the same frame count (frameNumber,
        // bumped by updateTiming) and the same style. paint resets cachedFontKey, so each paint
        // sets the font again.
        if (fontCacheGraphics == gx && fontCacheFrame == frameNumber && cachedFontKey == key) {
            return;
        }
        fontCacheGraphics = gx;
        fontCacheFrame = frameNumber;
        cachedFontKey = key;
        gx.setFont(fontForStyle(key));
    }

    /**
     * Line height of the style's font, or -1 for an unknown style. Style 1024 gives the small
     * proportional font's height, the value used for menu rows and soft keys.
     */
    private static int fontHeight(int textStyle) {
        switch (textStyle & 0x7F) {
            case 0:
                return textFont.getHeight();
            case 1:
                return fontMedium.getHeight();
            case 2:
                return boldMonoFont.getHeight();
            case 0x10:
                return bodyFont.getHeight();
            default:
                return -1;
        }
    }

    /**
     * Stores the rectangle as the base clip that applyClip and intersectClip refer to, then
     * applies it.
     */
    private static void setClipRect(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        applyClip();
    }

    private static void applyClip() {
        drawGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Sets the Graphics clip to the overlap of the given rectangle and the stored base clip,
     * without changing the stored clip.
     */
    private static void intersectClip(int x, int y, int width, int height) {
        int right = x + width;
        int bottom = y + height;

        if (x < clipX) {
            x = clipX;
        }
        if (y < clipY) {
            y = clipY;
        }
        int clipRight = clipX + clipWidth;
        if (right > clipRight) {
            right = clipRight;
        }
        int clipBottom = clipY + clipHeight;
        if (bottom > clipBottom) {
            bottom = clipBottom;
        }
        width = right - x;
        height = bottom - y;
        drawGraphics.setClip(x, y, width, height);
    }

    /**
     * Fills from the smaller x up to, but not including, the larger, one pixel high; equal ends
     * draw nothing.
     */
    private static void drawHLine(int x1, int y, int x2) {
        if (x2 < x1) {
            int tmp = x1;
            x1 = x2;
            x2 = tmp;
        }
        drawGraphics.fillRect(x1, y, x2 - x1, 1);
    }

    /**
     * Fills from the smaller y up to, but not including, the larger, one pixel wide.
     */
    private static void drawVLine(int x, int y1, int y2) {
        if (y2 < y1) {
            int tmp = y1;
            y1 = y2;
            y2 = tmp;
        }
        drawGraphics.fillRect(x, y1, 1, y2 - y1);
    }

    // Scanline fill; edge slopes are kept in 8.8 fixed point.
    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        // Three compare-and-swap steps sort the vertices so that y1 <= y2 <= y3.
        if (y2 < y1) {
            int tmp = y2;
            int tx = x2;
            y2 = y1;
            x2 = x1;
            y1 = tmp;
            x1 = tx;
        }

        if (y3 < y2) {
            int tmp = y3;
            int tx = x3;
            y3 = y2;
            x3 = x2;
            y2 = tmp;
            x2 = tx;
        }

        if (y2 < y1) {
            int tmp = y2;
            int tx = x2;
            y2 = y1;
            x2 = x1;
            y1 = tmp;
            x1 = tx;
        }

        // Triangles wholly above or below the 320-pixel screen are skipped; partly visible ones
        // are still filled row by row.
        if (y3 < 0 || y1 > 320) {
            return;
        }

        // The slopes are x change per row times 256, and a flat edge gets slope 0 so there is no
        // division by zero. An edge from x 0 to x 10 over 4 rows gives (10 << 8) / 4 = 640, or 2.5
        // pixels a row.
        int da = y2 - y1;
        int db = y3 - y1;
        int dc = y3 - y2;
        int ia = 0;
        int ib = 0;
        int ic = 0;

        if (da != 0) ia = (x2 - x1 << 8) / da;
        if (db != 0) ib = (x3 - x1 << 8) / db;
        if (dc != 0) ic = (x3 - x2 << 8) / dc;

        int xa = 0;
        int xb = 0;

        // The upper part spans from edge 1-2 to the long edge 1-3, and the lower part from edge
        // 2-3 to the same long edge. Row y3 itself is not filled.
        for (int y = y1; y < y2; y++) {
            drawHLine(x1 + (xa >> 8), y, x1 + (xb >> 8));
            xa += ia;
            xb += ib;
        }

        int xc = 0;
        for (int y = y2; y < y3; y++) {
            drawHLine(x2 + (xc >> 8), y, x1 + (xb >> 8));
            xc += ic;
            xb += ib;
        }
    }

    /**
     * Sets the clock origin for all timing; smoothedTime counts from here.
     */
    private static void initTiming() {
        clockStart = (int) System.currentTimeMillis();
        smoothedTime = 0;
        currentElapsed = 0;
        animFrame = 0;
        resetTiming();
    }

    /**
     * Restarts frame counting and smoothing without moving the clock origin. smoothedTime jumps to
     * the real elapsed time, so a pause does not leave it behind.
     */
    private static void resetTiming() {
        frameNumber = 0;
        sampleCount = 0;
        frameStep = 0;
        accumulator = 0;
        frozen = false;
        smoothedTime = (int) System.currentTimeMillis() - clockStart;
        for (int i = 0; i < frameTimes.length; i++) {
            frameTimes[i] = 0;
        }
        blinkOn = true;
        lastBlinkSwitch = 0;
    }

    /**
     * Smooths the clock: smoothedTime advances by the average frame interval of the last four
     * samples plus a quarter of its lag behind real time. With samples 100,150,200,250 and
     * smoothedTime 240, averageStep is 50, smoothedTime goes to 290, then 290 + ((250 - 290) >> 2) = 280,
     * so frameStep is 40.
     */
    private static void updateTiming() {
        frameNumber++;

        int prevElapsed = smoothedTime;
        // animFrame keeps the smoothed time of the previous frame.
        animFrame = prevElapsed;

        int now = (int) System.currentTimeMillis();
        currentElapsed = now - clockStart;

        // delta, the real time minus the last smoothed time, is only used to detect jumps of more
        // than a second.
        int delta = currentElapsed - prevElapsed;
        for (int i = 0; i < frameTimes.length - 1; i++) {
            frameTimes[i] = frameTimes[i + 1];
        }
        frameTimes[frameTimes.length - 1] = currentElapsed;

        // sampleCount grows up to four. With n samples the average step is (newest - oldest) / (n
        // - 1).
        if (sampleCount < frameTimes.length) {
            sampleCount++;
        }

        if (sampleCount > 1) {
            averageStep = (currentElapsed - frameTimes[frameTimes.length - sampleCount]) / (sampleCount - 1);
        } else {
            averageStep = 0;
        }

        frameStep = smoothedTime;
        smoothedTime += averageStep;
        smoothedTime += (currentElapsed - smoothedTime) >> 2;
        frameStep = smoothedTime - frameStep;

        // A jump of more than a second either way counts as a single 10-unit step, so game time
        // does not leap. Negative steps are then clamped to 0.
        if (delta < -1000 || delta > 1000) {
            frameStep = 10;
        }
        if (frameStep < 0) {
            frameStep = 0;
        }

        // accumulator sums game time only while a game runs and is not frozen.
        if (inGame && !frozen) {
            accumulator += frameStep;
        }

        // blinkOn flips every 300 ms of smoothed time, which gives a steady blink phase no
        // matter the frame rate.
        if (smoothedTime - lastBlinkSwitch > 300) {
            blinkOn = !blinkOn;
            lastBlinkSwitch = smoothedTime;
        }
    }

    /**
     * Loads the 14 option bytes, falling back to all zeros when the record is missing or has
     * another length. Either way byte 0 ends at 0, so playSound plays nothing after a start until
     * byte 0 is set again.
     */
    private static void loadOptions() {
        optionBytes = readRecord("ropt");
        if (optionBytes == null || optionBytes.length != 14) {
            optionBytes = new byte[14];
            for (int i = 0; i < optionBytes.length; i++) {
                optionBytes[i] = 0;
            }
            optionBytes[0] = 1;
        }
        optionBytes[0] = 0;
    }

    /**
     * Writes all 14 bytes back to record ropt; shutdown, raiseStat and enterState call it.
     */
    private static void saveOptions() {
        writeRecord("ropt", optionBytes);
    }

    /**
     * Stores value big-endian in optionBytes[offset..offset+3], and readOptionInt reverses it.
     * Offset 5 holds the total score.
     */
    private static void writeOptionInt(int offset, int value) {
        optionBytes[offset] = (byte) (value >> 24);
        optionBytes[offset + 1] = (byte) ((value >> 16) & 0xFF);
        optionBytes[offset + 2] = (byte) ((value >> 8) & 0xFF);
        optionBytes[offset + 3] = (byte) (value & 0xFF);
    }

    private static int readOptionInt(int offset) {
        return ((optionBytes[offset] & 0xFF) << 24)
                | ((optionBytes[offset + 1] & 0xFF) << 16)
                | ((optionBytes[offset + 2] & 0xFF) << 8)
                | (optionBytes[offset + 3] & 0xFF);
    }

    /**
     * Reads resource i in a fixed order: 9 sound type bytes, 421 shorts, then 235 ints. Every
     * table lookup elsewhere depends on this layout, and on an IOException the arrays stay partly
     * filled.
     */
    private static void loadDataTables() {
        try {
            openResource("i", 0L);
            soundTypes = new byte[9];
            readFully(0, 9, soundTypes);
            dataShorts = new short[421];
            for (int i = 0; i < 421; i++) {
                dataShorts[i] = dataStream.readShort();
            }
            dataInts = new int[235];
            for (int i = 0; i < 235; i++) {
                dataInts[i] = dataStream.readInt();
            }
            closeResourceStream();
        } catch (IOException ex) {
        }
    }

    /**
     * Chooses what paint draws. During a forced repaint it draws the one-shot loading box, or else
     * the loading bar; otherwise the name entry, the menus or the game screen.
     */
    private static void drawCurrentScreen() {
        if (inTransition) {
            if (loadingBoxPending) {
                String loadingText = labels[18];
                // One to three dots are appended, cycling with each draw: loadingDots 0 gives one
                // dot, 2 gives three and 3 gives one again.
                for (int i = 0; i < 1 + loadingDots % 3; i++) {
                    loadingText = new StringBuffer().append(loadingText).append('.').toString();
                }
                loadingDots++;

                // The box width is set by the text with three dots plus a quarter, so the box does
                // not resize as the dots change; a text width of 80 gives a 100-pixel box.
                int base = stringWidth(0, new StringBuffer().append(labels[18]).append("...").toString());
                int boxWidth = base + (base >> 2);
                int boxLineHeight = textFont.getHeight();
                // The box is two lines high, centred on the screen's middle point (120, 160), with
                // a black shadow one pixel left and two down.
                int boxTopY = 160 - (boxLineHeight >> 1) - boxLineHeight;

                drawGraphics.setColor(0);
                drawGraphics.fillRect(120 - (boxWidth >> 1) - 1, boxTopY + 2, boxWidth, boxLineHeight << 1);
                drawGraphics.setColor(0x777777);
                drawGraphics.fillRect(120 - (boxWidth >> 1), boxTopY, boxWidth, boxLineHeight << 1);
                drawGraphics.setColor(0xffffff);
                drawGraphics.drawRect(120 - (boxWidth >> 1), boxTopY, boxWidth, boxLineHeight << 1);

                drawText(0, loadingText, 120 - (stringWidth(0, new StringBuffer().append(labels[18]).append("...").toString()) >> 1), 160, 0x24);
                // The box is drawn once per request; later forced repaints show the loading bar
                // instead.
                loadingBoxPending = false;
                return;
            }
            drawLoadingBar();
            return;
        }
        if (editing) {
            drawNameEntry();
        } else if (!inGame) {
            drawMenu();
        } else {
            paintFrame();
        }
    }

    /**
     * Called on every resource open and load step. After startup it advances timing and, at most
     * once per 200 units of smoothed time, forces a repaint so the loading display keeps
     * animating.
     */
    private static void onLoadStep(int kind, int index) {
        if (!initialized) {
            return;
        }
        updateTiming();
        checkTickTimeout();
        backgroundDirty = true;
    }

    /**
     * Asks for the loading box on the next forced repaint and waits for that paint. layoutText
     * calls it when a layout runs long outside a game.
     */
    private static void showLoading() {
        loadingBoxPending = true;
        waitForPaint();
    }

    public final void hideNotify() {
        if (splashActive && !confirmOpen) {
            // Sends dataShorts[14] as a key, since keyPressed adds the 30 back, but only
            // while the splash is up and no message page is shown.
            instance.keyPressed(dataShorts[14] - 30);
        }
        backgroundDirty = true;
        // Leaving the screen stops audio and, during a game, returns to the menus through
        // pauseGame.
        stopSound();
        if (inGame) {
            pauseGame();
        }
        hidden = true;
    }

    /**
     * On return, stale key state is discarded and a full redraw is requested; the splash is
     * skipped in the same way as in hideNotify.
     */
    public final void showNotify() {
        resetKeys();
        backgroundDirty = true;
        repaintNeeded = true;
        if (splashActive && !confirmOpen) {
            instance.keyPressed(dataShorts[14] - 30);
        }
        hidden = false;
    }

    /**
     * Returns record 1 of the named store, or null when the store is missing or unreadable. The
     * store is closed in either case.
     */
    private static byte[] readRecord(String name) {
        RecordStore recordstore = null;
        byte[] buf = null;
        try {
            recordstore = RecordStore.openRecordStore(name, false);
            buf = recordstore.getRecord(1);
        } catch (Exception ex) {
        }
        try {
            if (recordstore != null) {
                recordstore.closeRecordStore();
            }
        } catch (Exception ex) {
        }
        return buf;
    }

    /**
     * Saves data as record 1 of the named store, creating the store when needed: addRecord for an
     * empty store, setRecord otherwise. Returns false if any step throws.
     */
    private static boolean writeRecord(String name, byte[] data) {
        RecordStore recordstore = null;
        ByteArrayOutputStream bytearrayoutputstream = null;
        byte[] buf = null;
        boolean flag = true;
        try {
            recordstore = RecordStore.openRecordStore(name, true);
            bytearrayoutputstream = new ByteArrayOutputStream();
            bytearrayoutputstream.write(data, 0, data.length);
            buf = bytearrayoutputstream.toByteArray();
            if (recordstore.getNumRecords() == 0) {
                recordstore.addRecord(buf, 0, buf.length);
            } else {
                recordstore.setRecord(1, buf, 0, buf.length);
            }
        } catch (Exception ex) {
            flag = false;
        }
        try {
            if (recordstore != null) {
                recordstore.closeRecordStore();
            }
        } catch (Exception ex) {
        }
        return flag;
    }

    /**
     * Deletes the named store, ignoring a missing one.
     */
    private static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception ex) {
        }
    }

    /**
     * Closes the current resource stream, if any, and forgets it; errors on close are ignored.
     */
    private static void closeResourceStream() {
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception ex) {
            }
            dataStream = null;
        }
    }

    /**
     * Opens the class resource /name as dataStream, after closing the previous one, and skips
     * offset bytes. Failures are swallowed and leave dataStream null, so the caller's next read
     * fails.
     */
    private static void openResource(String name, long offset) {
        try {
            onLoadStep(4, (int) offset);
            closeResourceStream();
            long remaining = offset;
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer("/").append(name).toString()));
            // skip may skip fewer bytes than asked, so it is repeated until offset bytes are gone.
            for (; remaining > 0L; remaining -= stream.skip(remaining)) {
            }
            dataStream = stream;
        } catch (Exception ignored) {
        }
    }

    /**
     * Loops because read may return fewer bytes than requested.
     */
    private static void readFully(int off, int len, byte[] buf) throws IOException {
        while (len > 0) {
            int read = dataStream.read(buf, off, len);
            off += read;
            len -= read;
        }
    }

    private static void skipBytes(long count) throws IOException {
        while (count > 0L) {
            count -= dataStream.skip(count);
        }
    }

    /**
     * Reads length bytes at offset from resource b<fileIndex> into buf. A new array is made when
     * buf is null or too small, and the array is returned even if reading fails part way.
     */
    private static byte[] readChunk(int fileIndex, int offset, int length, byte[] buf) {
        if (buf == null || buf.length < length) {
            buf = new byte[length];
        }
        try {
            openResource(new StringBuffer("b").append(fileIndex).toString(), (long) offset);
            readFully(0, length, buf);
            closeResourceStream();
        } catch (IOException ex) {
        }
        return buf;
    }

    /**
     * Reads length bytes and packs them as big-endian ints into buf, length / 4 of them. Bytes 00
     * 00 01 2C give 300.
     */
    private static int[] readIntChunk(int fileIndex, int offset, int length, int[] buf) {
        if (buf == null || buf.length < length >> 2) {
            buf = new int[length >> 2];
        }
        byte[] raw = readChunk(fileIndex, offset, length, (byte[]) null);
        for (int i = 0; i < length; i += 4) {
            buf[i >> 2] = ((raw[i] & 0xFF) << 24)
                    + ((raw[i + 1] & 0xFF) << 16)
                    + ((raw[i + 2] & 0xFF) << 8)
                    + (raw[i + 3] & 0xFF);
        }
        return buf;
    }

    /**
     * dataShorts[29 + s] and [30 + s] give the label index range of section s, end excluded.
     * Clearing it makes loadStrings read the section again.
     */
    private static void clearStrings(int section) {
        for (int i = dataShorts[29 + section]; i < dataShorts[29 + (section + 1)]; i++) {
            labels[i] = null;
        }
    }

    /**
     * Reads label section section from resource l at byte offset dataInts[section]. The UTF
     * strings go to indices dataShorts[29 + section] up to dataShorts[30 + section]. A section
     * counts as loaded when its first label is non-null.
     */
    private static void loadStrings(int section) {
        if (labels[dataShorts[29 + section]] != null) {
            return;
        }
        try {
            openResource("l", (long) dataInts[section]);
            for (int i = dataShorts[29 + section]; i < dataShorts[29 + (section + 1)]; i++) {
                labels[i] = dataStream.readUTF();
            }
            closeResourceStream();
        } catch (Exception ex) {
        }
    }

    /**
     * Replaces the first %index in source with replacement. Only two characters are removed, so
     * index must be a single digit, and with no match source comes back unchanged. 'Level %1' with
     * '7' gives 'Level 7'.
     */
    private static String replaceParam(String source, String replacement, int index) {
        int pos;
        if ((pos = source.indexOf(new StringBuffer("%").append(index).toString())) == -1) {
            return source;
        }
        return new StringBuffer()
                .append(source.substring(0, pos))
                .append(replacement)
                .append(source.substring(pos + 2, source.length()))
                .toString();
    }

    /**
     * Empties the key queue and marks every key released. It runs on screen and state changes so
     * that stale presses do not carry over.
     */
    private static void resetKeys() {
        keyQueueLength = 0;
        for (int i = 0; i < 135; i++) {
            keysHeld[i] = false;
        }
    }

    // Key codes are shifted by 30 so that they index the 135-entry key state table.
    public final void keyPressed(int keyCode) {
        // The time stamp and notifyAll wake run from its idle wait, even for key codes that are
        // then rejected.
        lastAction = (int) System.currentTimeMillis();
        synchronized (lock) {
            lock.notifyAll();
        }
        int code = keyCode;
        int hi = 0;
        // Accepted codes run from -30 to 104; adding 30 maps them onto keysHeld's 135 entries.
        if (code + 30 >= 135) hi = 1;
        int lo = 0;
        if (code < -30) lo = 1;
        if ((hi | lo) != 0) return;

        keyArrived = true;
        synchronized (lock) {
            // Once the queue holds 19 entries it is cleared, dropping unprocessed keys, before the
            // new one is added.
            if (keyQueueLength >= keyQueuePressed.length - 1) {
                resetKeys();
            }
            code += 30;
            keyQueueCodes[keyQueueLength] = code;
            keyQueuePressed[keyQueueLength] = true;
            keyQueueLength++;
        }
    }

    /**
     * Queues a release with the same range check and overflow rule as keyPressed, without waking
     * the idle wait.
     */
    public final void keyReleased(int keyCode) {
        int code = keyCode;
        int hi = 0;
        if (code + 30 >= 135) hi = 1;
        int lo = 0;
        if (code < -30) lo = 1;
        if ((hi | lo) != 0) return;

        keyArrived = true;
        synchronized (lock) {
            if (keyQueueLength >= keyQueuePressed.length - 1) {
                resetKeys();
            }
            code += 30;
            keyQueueCodes[keyQueueLength] = code;
            keyQueuePressed[keyQueueLength] = false;
            keyQueueLength++;
        }
    }

    /**
     * Runs on the game thread. Each queued press marks its key held and goes to the name editor,
     * menu or game handler. Each release of a held key clears it and, in a game, stops
     * auto-repeat. A release of a key not marked held, as after resetKeys, is ignored.
     */
    private static void processKeys() {
        for (int i = 0; ; i++) {
            // The queue ends and empties under the lock that keyPressed and keyReleased add
            // under, so a key queued just as the last one is handled is not lost.
            synchronized (lock) {
                if (i >= keyQueueLength) {
                    keyQueueLength = 0;
                    break;
                }
            }
            int key = keyQueueCodes[i];
            if (keyQueuePressed[i]) {
                keysHeld[key] = true;
                if (editing) {
                    handleKey(key);
                } else if (!inGame) {
                    handleMenuInput(key);
                } else {
                    handleKeyInput(key);
                }
            } else if (keysHeld[key]) {
                keysHeld[key] = false;
                if (editing) {
                    continue;
                }
                if (inGame) {
                    stopKeyRepeat(key);
                }
            }
        }
    }

    // Values of 65536 and up describe a list in dataShorts: count in the high half, start in the low half.
    private static boolean containsShort(int value, int listDescriptor) {
        if (listDescriptor < 65536) {
            return value == listDescriptor;
        }
        // 196622 is 3 << 16 | 14, so it matches dataShorts[14], [15] and [16]. A plain 9 is below
        // 65536 and matches only key 9.
        for (int j = 0; j < listDescriptor >> 16; j++) {
            if (dataShorts[(listDescriptor & 0xFFFF) + j] == value) {
                return true;
            }
        }
        return false;
    }

    // 78 is the '0' key code after the +30 shift.
    private static int digitIndex(int keyCode) {
        int idx;
        if ((idx = keyCode - 78) >= 0 && idx <= 9) {
            return idx;
        }
        return -1;
    }

    /**
     * Starts the paint handshake. frameReady is cleared so callers can wait on it, and
     * serviceRepaints makes the platform run the pending paint before returning.
     */
    private void requestRepaint() {
        frameReady = false;
        paintRequested = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Resetting cachedFontKey makes the next setFontStyle set the font on this call's Graphics.
     * Paints not started by requestRepaint, such as system repaints, draw nothing.
     */
    public final void paint(Graphics graphics) {
        cachedFontKey = 0xFFFFFFFF;
        if (!paintRequested) {
            return;
        }
        paintRequested = false;
        drawGraphics = graphics;
        drawCurrentScreen();
        frameReady = true;
    }

    /**
     * Forces one repaint with inTransition set, so the loading box or bar is drawn, then yields
     * until paint has finished. Does nothing while a paint is already pending (frameReady false).
     */
    private static void waitForPaint() {
        if (!frameReady) {
            return;
        }
        repaintNeeded = false;
        inTransition = true;
        instance.requestRepaint();
        do {
            try {
                Thread.yield();
            } catch (Exception ignored) {
            }
        } while (!frameReady);
        inTransition = false;
        backgroundDirty = true;
    }

    /**
     * Asks the platform to open url. When platformRequest returns true the MIDlet has to exit
     * before the request is served, so the app shuts down. Returns false only if the request
     * throws.
     */
    private static boolean openUrl(String url) {
        try {
            if (host.platformRequest(url)) {
                exitApp();
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * One-time startup: timing, options, the first sound group, menu state, a game reset, the
     * first label section and sprite group 0.
     */
    private static void initGame() {
        if (initialized) {
            return;
        }
        initTiming();
        loadOptions();
        loadSound(0);
        initState();
        // initialized is set only after the startup loads, so the onLoadStep calls made by
        // openResource while they run do not advance timing.
        resetGame();
        loadStrings(0);
        initialized = true;
        loadGroup(0);
        baseFramesLoaded = true;
    }

    /**
     * Game thread body. After loading, each pass advances timing and keys, then the name editor,
     * the game or the menus, repaints and waits for paint, and may idle. When updateFrame reports
     * that the game has ended, the game is saved and freed and the menus come back.
     */
    public final void run() {
        initialized = false;
        loadedScoreTable = -1;
        frameReady = true;
        loadDataTables();
        initGame();
        gameStarted = false;
        inGame = false;
        inTransition = false;
        repaintNeeded = false;
        backgroundDirty = true;
        editing = false;
        loadingBoxPending = false;
        hidden = false;
        updateMenu();
        resetKeys();

        mainLoop:
        while (true) {
            // Clearing gameThread in shutdown is checked after every step that can take time, so
            // the loop ends promptly.
            if (gameThread == null) {
                return;
            }
            // The labelled continue below restarts here and clears menuListShown, so each idle
            // wait needs a fresh menu draw.
            menuListShown = false;
            do {
                if (!hidden) {
                    updateTiming();
                    processKeys();
                    if (gameThread == null) {
                        return;
                    }
                    if (editing) {
                        backgroundDirty = false;
                        repaintNeeded = true;
                    } else if (inGame) {
                        // updateFrame returns false once leavingGame is set. The game is then
                        // saved (disposeGameAssets calls buildSaveData) and the menus rebuilt.
                        if (!updateFrame()) {
                            if (gameThread == null) {
                                return;
                            }
                            disposeGameAssets();
                            resetTiming();
                            gameStarted = false;
                            inGame = false;
                            backgroundDirty = true;
                            repaintNeeded = false;
                            updateMenu();
                            resetKeys();
                        }
                    } else if (!handlePending()) {
                        if (gameThread == null) {
                            return;
                        }
                        repaintNeeded = false;
                        backgroundDirty = true;
                        inGame = true;
                        if (!gameStarted) {
                            clearDialog();
                            resetTiming();
                            gameStarted = true;
                            initGameAssets();
                        } else if (savedText != null) {
                            layoutText(savedPageNum, savedFontKey, savedText, savedWidth, savedHeight, false, savedCentered);
                        }
                        resetKeys();
                    }
                    if (gameThread == null) {
                        return;
                    }
                    // Repaints and waits until the frame is drawn and no key arrived while
                    // drawing; keyPressed sets keyArrived again, which keeps the loop waiting.
                    if (repaintNeeded) {
                        instance.requestRepaint();
                        do {
                            keyArrived = false;
                            try {
                                Thread.yield();
                            } catch (Exception ignored) {
                            }
                        } while (!frameReady || keyArrived);
                        repaintNeeded = false;
                    } else {
                        if (gameThread == null) {
                            return;
                        }
                        try {
                            Thread.yield();
                        } catch (Exception ignored) {
                        }
                    }
                    // Outside a game, once menuListShown is set and no key has come for 10 s, the
                    // thread blocks for up to 10 s or until keyPressed notifies lock.
                    boolean idleEligible = !inGame && menuListShown;
                    boolean timedOut = lastAction + 10000 < (int) System.currentTimeMillis();
                    if (idleEligible & timedOut) {
                        synchronized (lock) {
                            try {
                                lock.wait(10000L);
                            } catch (Exception ex) {
                                lastAction = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    continue mainLoop;
                }
                // Reached only while hidden: each pass sleeps 100 ms until the screen returns or
                // the thread is cleared.
                try {
                    Thread.sleep(100L);
                } catch (Exception ignored) {
                }
            } while (gameThread != null);
            return;
        }
    }

    /**
     * Clearing gameThread ends run and editText at their next checks; audio is stopped and the
     * options saved.
     */
    public static void shutdown() {
        gameThread = null;
        stopSound();
        saveOptions();
    }

    /**
     * Leaves exiting to the MIDlet's shutdown.
     */
    private static void exitApp() {
        host.shutdown();
    }

    /**
     * Shows the menus over a running game; gameStarted stays set, so updateMenu pushes resumeMenu
     * or menu 2.
     */
    private static void returnToMenu(boolean stopAudio) {
        if (stopAudio) {
            stopSound();
        }
        inGame = false;
        backgroundDirty = true;
        updateMenu();
    }

    private static void pauseGame() {
        returnToMenu(true);
    }

    /**
     * Resets the menu state so that the splash shows first; -1 means no pending menu, no resume
     * menu and no page title.
     */
    private static void initState() {
        splashActive = true;
        pendingMenu = -1;
        splashStarted = false;
        menuBuilt = false;
        pageTitleLabel = -1;
        resumeMenu = -1;
        confirmOpen = false;
    }

    /**
     * Rebuilds the menu stack for the current situation. During the splash it loads splash assets
     * and opens message 9 instead. In a started game it opens resumeMenu or menu 2. Otherwise it
     * builds the main menu once and opens menu 0 plus any pending menu.
     */
    private static void updateMenu() {
        if (splashActive) {
            loadGroup(1);
            loadStrings(1);
            // Sound is off while message 9 is open; command 9 turns it on.
            optionBytes[0] = 0;
            confirm(9);
            return;
        }
        leaveMenu = false;
        resetMenuIndex();
        if (gameStarted) {
            // resumeMenu and pendingMenu each pick the menu to push once and are then reset to -1.
            if (resumeMenu != -1) {
                pushMenu(resumeMenu);
                resumeMenu = -1;
            } else {
                pushMenu(2);
            }
            stopSound();
            return;
        }
        loadStrings(2);
        if (!menuBuilt) {
            // The more-games item is added and refreshMenu run only on the first build of the main
            // menu.
            addMoreGamesItem();
            if (!menuBuilt) {
                refreshMenu();
                menuBuilt = true;
            }
        }
        // The continue item's visibility is worked out again each time from the saved game.
        updateContinueItem();
        pushMenu(0);
        if (pendingMenu != -1) {
            pushMenu(pendingMenu);
            pendingMenu = -1;
        }
    }

    private static void clearDialog() {
        clearStrings(2);
        dialogText = null;
    }

    /**
     * Per-pass menu update. It returns true to stay in the menus and false once leaveMenu is set.
     * During the splash it starts the splash animation once, unless a message page is open.
     */
    private static boolean handlePending() {
        if (splashActive) {
            if (!splashStarted && !confirmOpen) {
                startSplash();
                splashStarted = true;
            }
            repaintNeeded = true;
            return true;
        }
        if (leaveMenu) {
            return false;
        }
        // Moves firstVisibleRow until selectedRow lies in [firstVisibleRow, firstVisibleRow + visibleRows). With range 5, offset
        // 7 and firstVisibleRow 0, firstVisibleRow ends at 3.
        while (firstVisibleRow > selectedRow) {
            firstVisibleRow--;
        }
        while (firstVisibleRow + visibleRows <= selectedRow) {
            firstVisibleRow++;
        }
        if (pageKind == 0) {
            fontHeight(1024);
        }
        repaintNeeded = true;
        return true;
    }

    /**
     * Each message has four shorts at dataShorts[329 + 4 * index]. Slot 1 equal to 1 opens
     * it as a page, and slot 3 is the label put into labels[3] when no hint text exists. Returns
     * false only when a page was opened.
     */
    private static boolean confirm(int index) {
        short index2 = dataShorts[329 + (index * 4 + 1)];
        if (!confirmOpen && index2 == 1) {
            confirmOpen = true;
            confirmItem = index;
            dialogText = confirmText(index);
            if (dialogText == null) {
                dialogText = replaceParam(labels[3], labels[dataShorts[329 + (index * 4 + 3)]], 1);
            }
            // The text is split into pages 226 wide and as tall as the menu area: 319, less one
            // soft-key line, less the 91-pixel header. confirmPage starts on the first page.
            layoutPages(1024, dialogText, 226, 319 - fontHeight(0) - 91, false);
            confirmPage = 0;
            return false;
        }
        return true;
    }

    public static int lineHeight;
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int gridSize;
    public static boolean inMenu;
    public static DataOutputStream saveStream;
    public static ByteArrayInputStream loadBuffer;
    public static DataInputStream loadStream;
    /**
     * Menu stack: menuStack holds the menu id at each depth, and savedRows holds the selected
     * row saved for each depth.
     */
    public static int[] menuStack = new int[5];
    public static int[] savedRows = new int[5];
    /**
     * Item ids of the rows of an item page, filled by loadMenuPage; there are nine slots.
     */
    public static int[] rowItems = new int[9];
    /**
     * Index of the top of menuStack, or -1 when the stack is empty.
     */
    public static int menuLevel;
    public static int pageRowCount;
    public static int[] scoreInts;
    public static String[] scoreStrings;
    public static String laidOutText;
    /**
     * lineStarts[i] is the top y of line i of the laid-out text; layoutText fills lineCount
     * entries.
     */
    public static short[] lineStarts = new short[200];
    /**
     * Number of lines that can be the top line, chosen so that the last view still fills the area.
     */
    public static int topLineCount;
    public static int lineCount;
    public static int textAreaHeight;
    public static int linesPerPage;
    public static int pageCount;
    public static int maxTopLine;
    public static int topLine;
    public static int dirtyFlag;
    public static int frameIndex;

    /**
     * Runs item menuItem for action 1 (select), 2 or 3. Kind 1 opens submenu arg, and kind 4 flips
     * optionBytes[arg] between 0 and 1 (arg 0 also stops sound). Kinds 2 and 3 run menu or game
     * commands, behind a message page when the item asks for one.
     */
    private static void applyMenuAction(int menuItem, int action) {
        // Each menu item takes four shorts from index 329: kind, argument, state, label.
        short kind = dataShorts[329 + menuItem * 4];
        short arg = dataShorts[329 + (menuItem * 4 + 1)];
        if (!checkItemAction(menuItem, action)) {
            return;
        }

        if (kind == 1 && action == 1) {
            pushMenu(arg);
        }

        if (kind == 4 && action == 1) {
            // 1 - value flips the stored byte between 0 and 1.
            optionBytes[arg] = (byte) (1 - optionBytes[arg]);
            updateSelectionDisplay();
            if (arg == 0) {
                stopSound();
            }
        }

        // Kinds 2 and 3 go through only when confirm returns true for the item.
        if (kind == 2 && action == 1 && confirm(menuItem)) {
            handleMenuCommand(menuItem);
        }

        if (kind == 3 && action == 1 && confirm(menuItem)) {
            handleCommand(menuItem);
        }

    }

    /**
     * Menu commands by item id: 10 leaves the menus, 5 exits, 12 goes back one level, 13 confirms
     * and 14 cancels the open page, 7 resets high scores and 9 turns sound on. Each test is
     * separate, so only the matching id acts.
     */
    private static void handleMenuCommand(int command) {
        if (command == 10) {
            leaveMenu = true;
        }

        if (command == 5) {
            exitApp();
        }

        if (command == 12) {
            popMenu();
        }

        if (command == 13) {
            // Confirms the page by re-running the item stored in confirmItem, then closes the
            // page.
            applyMenuAction(confirmItem, 1);
            confirmOpen = false;
        }

        if (command == 14) {
            confirmOpen = false;
        }

        if (command == 7) {
            resetHighScores();
        }

        if (command == 9) {
            optionBytes[0] = 1;
        }

    }

    /**
     * Handles menu keys in priority order. An open message page takes select, back and page keys,
     * and the splash waits for a key from dataShorts[19..22]. Otherwise the page kind decides, and
     * back (9) finally leaves, exits or pops a level.
     */
    private static void handleMenuInput(int key) {
        if (!leaveMenu) {
            if (confirmOpen) {
                // 196622 covers the three codes at dataShorts[14..16], 131082 the two at [10..11],
                // and 131084 the two at [12..13].
                if (containsShort(key, 196622)) {
                    applyMenuAction(13, 1);
                }

                if (containsShort(key, 9)) {
                    applyMenuAction(14, 1);
                }

                // confirmPage is the page shown in paged mode, kept within 0 .. pageCount - 1,
                // where pageCount is the page count from layoutPages.
                if (containsShort(key, 131082)) {
                    --confirmPage;
                    if (confirmPage < 0) {
                        confirmPage = 0;
                    }
                }

                if (containsShort(key, 131084)) {
                    ++confirmPage;
                    if (confirmPage >= pageCount - 1) {
                        confirmPage = pageCount - 1;
                    }
                }

            } else {
                if (splashActive) {
                    // The splash is dismissed only when splashStarted is set.
                    if (splashStarted && containsShort(key, 262163)) {
                        splashActive = false;
                        unloadGroup(1);
                        clearStrings(1);
                        updateMenu();
                        resetKeys();
                    }

                } else {
                    switch (pageKind) {
                        case 0: {
                            int step = 0;
                            // Step is -1 or 1 for the two scroll lists and stays 0 for any other
                            // key, so the selection only moves on those keys.
                            if (containsShort(key, 131082)) {
                                step = -1;
                            }

                            if (containsShort(key, 131084)) {
                                step = 1;
                            }

                            // Move the selection, skipping items whose state is not 0.
                            while (step != 0) {
                                blinkOn = true;
                                lastBlinkSwitch = smoothedTime;
                                selectedRow += step;
                                if (selectedRow < 0) {
                                    // Wraps the selection around the pageRowCount visible items.
                                    selectedRow = pageRowCount - 1;
                                }

                                if (selectedRow >= pageRowCount) {
                                    selectedRow = 0;
                                }

                                // The loop ends on the first row whose item state is 0.
                                short state = dataShorts[329 + (rowItems[selectedRow] * 4 + 2)];
                                if (state == 0) {
                                    step = 0;
                                }
                            }

                            int item = rowItems[selectedRow];
                            // Select (dataShorts[14..16]) acts as action 1, the list at [23..24]
                            // as action 2 and [25..26] as action 3; any other key leaves the item
                            // alone.
                            if (!containsShort(key, 196622) && !containsShort(key, 131095) && !containsShort(key, 131097)) {
                                break;
                            }

                            int action = 1;
                            if (!containsShort(key, 196622)) {
                                if (containsShort(key, 131095)) {
                                    action = 2;
                                } else if (containsShort(key, 131097)) {
                                    action = 3;
                                }
                            }

                            applyMenuAction(item, action);
                            break;
                        }
                        case 1:
                            // Menu 6 handles its own keys and skips the back handling below.
                            if (handleSpecialItem(key, menuStack[menuLevel])) {
                                return;
                            }

                            // topLine serves as scratch for scrollPage. The result
                            // is then clamped to 0 .. maxTopLine.
                            if (containsShort(key, 131084)) {
                                topLine = pageTopLine;
                                scrollPage(1);
                                pageTopLine = topLine;
                            }

                            if (containsShort(key, 131082)) {
                                topLine = pageTopLine;
                                scrollPage(3);
                                pageTopLine = topLine;
                            }

                            if (pageTopLine > maxTopLine) {
                                pageTopLine = maxTopLine;
                            }

                            if (pageTopLine < 0) {
                                pageTopLine = 0;
                            }

                            break;
                        case 2:
                            handleMenuKeys(key, menuStack[menuLevel]);
                            // Page kind 2 returns here, so the back handling below never runs for
                            // it; handleMenuKeys pops the menu itself.
                            if (containsShort(key, 131082) || containsShort(key, 131084)) {
                                blinkOn = true;
                                lastBlinkSwitch = smoothedTime;
                            }
                            return;
                        default:
                            break;
                    }

                    if (containsShort(key, 9)) {
                        // Back at the root returns to a started game (command 10) or else exits
                        // (command 5); deeper in the stack it pops one level (command 12).
                        if (menuLevel == 0) {
                            if (gameStarted) {
                                applyMenuAction(10, 1);
                                return;
                            }

                            applyMenuAction(5, 1);
                            return;
                        }

                        applyMenuAction(12, 1);
                    }

                }
            }
        }
    }

    /**
     * Empties the menu stack; the next pushMenu fills depth 0.
     */
    private static void resetMenuIndex() {
        menuLevel = -1;
    }

    /**
     * Loads the page of the top menu from dataShorts[318 + menuId] into the page fields: title,
     * rows and scroll window, or text, or the custom setup. Item pages keep selectedRow and move
     * it to the first selectable row only when the kept row is not selectable.
     */
    private static void loadMenuPage() {
        int menuId = menuStack[menuLevel];
        short page = dataShorts[318 + menuId];
        pageKind = dataShorts[261 + page];
        pageTitleLabel = dataShorts[261 + (page + 1)];
        pageRowCount = 0;
        firstVisibleRow = 0;
        int rowHeight = fontHeight(1024);
        // The visible rows fit between the 91-pixel header and the soft-key line; with a 15-pixel
        // font that is (319 - 15 - 91) / 15 = 14.
        visibleRows = (319 - fontHeight(0) - 91) / rowHeight;
        if (isMenuLocked(menuId)) {
            return;
        }
        if (pageKind == 0) {
            int firstSelectableRow = -1;
            for (int slot = 3; slot < dataShorts[261 + (page + 2)] + 3; slot++) {
                short item = dataShorts[261 + (page + slot)];
                // Items in state 2 are hidden. Only state 0 counts as selectable, and only visible
                // items are copied into rowItems, so a page can list at most nine.
                if (item != -1 && dataShorts[329 + (item * 4 + 2)] != 2) {
                    rowItems[pageRowCount] = item;
                    if (firstSelectableRow == -1 && dataShorts[329 + (item * 4 + 2)] == 0) {
                        firstSelectableRow = pageRowCount;
                    }
                    pageRowCount++;
                }
            }
            // selectedRow comes from pushMenu (0) or popMenu (the saved row).
            if (dataShorts[329 + (rowItems[selectedRow] * 4 + 2)] != 0 && firstSelectableRow > -1) {
                selectedRow = firstSelectableRow;
            }
        } else if (pageKind == 1) {
            String text = "";
            short textKind = dataShorts[261 + (page + 2)];
            short textArg = dataShorts[261 + (page + 3)];
            switch (textKind) {
                case 1:
                    text = labels[textArg];
                    // Menu 3's text gets label 63 appended after a blank line.
                    if (menuId == 3) {
                        text += "\n\n" + labels[63];
                    }
                    break;
                case 2:
                    if (textArg < 256) {
                        text = highScoreText(textArg);
                    }
                    break;
                case 3:
                    if (textArg < 256) {
                        text = menuText(textArg);
                    }
                    break;
                default:
                    break;
            }
            // Text pages are laid out at the size of message pages and start at their top;
            // pageRowCount becomes 1, so the page counts as one row.
            layoutPages(1024, text, 226, 319 - fontHeight(0) - 91, false);
            pageTopLine = 0;
            pageRowCount++;
        } else if (pageKind == 2) {
            handleMenuInit(menuId);
        }
        handleMenuEnter(menuId);
    }

    private static void pushMenu(int menuId) {
        // menuLevel is -1 at the root, so nothing is saved for the first push. Depth is limited
        // by the five-slot menuStack and savedRows.
        if (menuLevel >= 0) {
            savedRows[menuLevel] = selectedRow;
        }
        menuLevel++;
        menuStack[menuLevel] = menuId;
        selectedRow = 0;
        loadMenuPage();
    }

    /**
     * Returns to the previous level, restores the row saved by pushMenu and reloads that page;
     * menuLevel must be above 0.
     */
    private static void popMenu() {
        menuLevel--;
        selectedRow = savedRows[menuLevel];
        loadMenuPage();
    }

    /**
     * Returns the slot of item key in menuId's page list, or -1.
     */
    private static int findItemIndex(int menuId, int key) {
        short page = dataShorts[318 + menuId];
        for (int slot = 0; slot < dataShorts[261 + (page + 2)]; slot++) {
            if (dataShorts[261 + (page + 3 + slot)] == key) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Moves the entries from position to count - 2 one slot later and stores value at position.
     * The item count is unchanged, so the entry in the last slot is overwritten; loadMenuPage
     * skips -1 entries.
     */
    private static void insertMenuItem(int menuId, int value, int position) {
        short page = dataShorts[318 + menuId];
        for (int slot = dataShorts[261 + (page + 2)] - 1; slot > position; slot--) {
            dataShorts[261 + (page + slot + 3)] = dataShorts[261 + (page + slot + 2)];
        }
        dataShorts[261 + (page + position + 3)] = (short) value;
    }

    private static void insertItemBefore(int menuId, int value, int key) {
        insertMenuItem(menuId, value, findItemIndex(menuId, key));
    }

    /**
     * Inserts value in the slot after key, by inserting before the item that now follows key.
     * addMoreGamesItem uses it to put item 15 after item 3 in menu 0.
     */
    private static void insertItemAfter(int menuId, int value, int key) {
        int slotIndex = findItemIndex(menuId, key);
        short page = dataShorts[318 + menuId];
        insertItemBefore(menuId, value, dataShorts[261 + (page + 4 + slotIndex)]);
    }

    private static boolean handleSpecialItem(int key, int menuId) {
        if (menuId == 6) {
            handleNavKey(key, menuStack[menuLevel]);
            return true;
        }
        return false;
    }

    private static void updateSelectionDisplay() {
        // The toggled value shows on the next full redraw.
        backgroundDirty = true;
    }

    /**
     * Selecting item 15 opens the link from the application property; every action is allowed.
     */
    private static boolean checkItemAction(int menuItem, int action) {
        if (action == 1) {
            if (menuItem == 15) {
                onPromoAction();
            }
            return true;
        }
        return true;
    }

    /**
     * Keys for menu 6: the two scroll lists move one line unless already at the end, back pops the
     * menu, and select opens the link. The list at dataShorts[23..24] is ignored.
     */
    private static void handleNavKey(int key, int value) {
        if (containsShort(key, 131084)) {
            if (topLine < topLineCount - 1) {
                scrollLine(2);
            }
            return;
        }
        if (containsShort(key, 131082)) {
            if (topLine > 0) {
                scrollLine(4);
            }
            return;
        }
        if (!containsShort(key, 131095)) {
            if (containsShort(key, 9)) {
                popMenu();
                return;
            }
            if (containsShort(key, 196622)) {
                onSelectAction();
            }
        }
    }

    private static void onSelectAction() {
        checkPromoUrl();
    }

    private static boolean isMenuLocked(int menuId) {
        return false;
    }

    /**
     * Opens the URL named by an application property. openUrl returns true whenever the request
     * did not throw, so the app exits here after any accepted request.
     */
    private static void checkPromoUrl() {
        boolean opened = openUrl(host.getAppProperty("X-Mrg-GMG-URL"));
        if (opened) {
            exitApp();
        }
    }

    private static void onPromoAction() {
        checkPromoUrl();
    }

    private static void addMoreGamesItem() {
        insertItemAfter(0, 15, 3);
    }

    /**
     * Draws up and down triangles centred on x 120 in the bottom soft-key strip, each first in
     * black and then one pixel right and up in the text colour. The shift applies to the whole
     * difference, so arrowSize is (1 + h) >> 1; a 15-pixel font gives 8. Nothing is drawn while
     * frozen.
     */
    private static void drawScrollArrows(boolean up, boolean down) {
        if (frozen) {
            return;
        }
        int arrowSize = 320 - (319 - fontHeight(1024)) >> 1;
        int baseY = 320 - arrowSize;
        int halfWidth = arrowSize;
        drawGraphics.setColor(0);
        if (up) {
            fillTriangle(120 - halfWidth, baseY - 1, 120, baseY - arrowSize - 1, 120 + halfWidth, baseY - 1);
        }
        if (down) {
            fillTriangle(120 - halfWidth, baseY + 1, 120, baseY + arrowSize + 1, 120 + halfWidth, baseY + 1);
        }
        baseY--;
        drawGraphics.setColor(14933366);
        if (up) {
            fillTriangle(121 - halfWidth, baseY - 1, 121, baseY - arrowSize - 1, 121 + halfWidth, baseY - 1);
        }
        if (down) {
            fillTriangle(121 - halfWidth, baseY + 1, 121, baseY + arrowSize + 1, 121 + halfWidth, baseY + 1);
        }
    }

    /**
     * Draws labels[leftKey] at the bottom left and labels[rightKey] at the bottom right; -1 leaves
     * that side empty.
     */
    private static void drawSoftKeyLabels(int rightKey, int leftKey) {
        if (frozen) {
            return;
        }
        outlineColor = 0;
        drawGraphics.setColor(14933366);
        if (leftKey != -1) {
            drawText(1024, labels[leftKey], 3, 319 - fontHeight(1024), 20);
        }
        if (rightKey != -1) {
            drawText(1024, labels[rightKey], 237, 319 - fontHeight(1024), 24);
        }
    }

    private static void drawMenuBackground() {
        drawScrollingBackground();
        // The splash prompt comes before any page has set a title.
        if (pageTitleLabel >= 0) {
            drawTitle();
        }
    }

    private static void drawTitle() {
        outlineColor = 0;
        drawGraphics.setColor(14933924);
        drawText(1025, labels[pageTitleLabel], 120, 33, 17);
    }

    /**
     * Draws the menu screen: an open message page, the splash, or the current page by kind. On
     * item pages the selected row gets another colour and sets the soft key label, and toggle
     * items show their state after ' : '.
     */
    private static void drawMenu() {
        setClipRect(0, 0, 240, 320);
        if (confirmOpen) {
            drawMenuBackground();
            int y = 0;
            drawGraphics.setColor(14933366);
            // In paged mode each page begins linesPerPage lines further down.
            drawTextLines(1024, 7, 91, confirmPage * linesPerPage);
            drawScrollArrows(confirmPage > 0, confirmPage < pageCount - 1);
            drawSoftKeyLabels(1, 2);
        } else if (splashActive) {
            updateSplash();
            drawSoftKeyLabels(60, -1);
        } else {
            menuListShown = true;
            drawMenuBackground();
            int y = 91;
            int actionLabel = -1;
            int column = 0;
            // The left soft key reads label 5 inside submenus, and at the root label 8 with a game
            // started or 7 without one.
            int backLabel = menuLevel > 0 ? 5 : (gameStarted ? 8 : 7);
            switch (pageKind) {
                case 0:
                    // At most visibleRows rows are drawn, starting at firstVisibleRow, 91 pixels
                    // down and one font line apart.
                    for (int row = firstVisibleRow; row < pageRowCount && row - firstVisibleRow < visibleRows; row++) {
                        int base = rowItems[row] * 4;
                        short kind = dataShorts[329 + base];
                        short arg = dataShorts[329 + (base + 1)];
                        short itemState = dataShorts[329 + (base + 2)];
                        short labelIndex = dataShorts[329 + (base + 3)];
                        String label = labels[labelIndex];
                        int color = 14933366;
                        if (kind == 4) {
                            String prefix = label + " : ";
                            if (optionBytes[arg] == 1) {
                                label = prefix + labels[9];
                            } else {
                                label = prefix + labels[10];
                            }
                        }
                        // Rows in state 1 keep the normal colour even when selected and set no
                        // soft key label.
                        if (itemState == 1) {
                            color = 14933366;
                        } else if (row == selectedRow) {
                            color = 16777215;
                            if (kind == 4) {
                                actionLabel = 6;
                            } else if (kind == 5) {
                                int bump = optionBytes[arg] != 0 ? 1 : 0;
                                actionLabel = 9 + bump;
                            } else {
                                actionLabel = 4;
                            }
                        }
                        outlineColor = 0;
                        drawGraphics.setColor(color);
                        drawText(1024, label, 120, y, 17);
                        y += fontHeight(1024);
                    }
                    // Arrows show when rows are hidden above or below the window.
                    drawScrollArrows(firstVisibleRow > 0, firstVisibleRow < pageRowCount - visibleRows);
                    drawSoftKeyLabels(actionLabel, backLabel);
                    break;
                case 1:
                    drawGraphics.setColor(14933366);
                    drawTextLines(1024, 7, 91, pageTopLine);
                    drawScrollArrows(pageTopLine > 0, pageTopLine < maxTopLine);
                    drawSoftKeyLabels(-1, backLabel);
                    break;
                case 2:
                    drawCustomPage(menuStack[menuLevel]);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns the first slot of table index whose score is strictly lower than score, or -1 when
     * it would not enter the top ten. Equal scores rank below existing entries.
     */
    private static int findHighScoreRank(int index, int score) {
        if (loadedScoreTable != index || scoreInts == null) {
            loadScores(index);
        }
        for (int slot = 0; slot < 10; slot++) {
            if (score > scoreInts[slot]) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Score rows use five int columns of ten in scoreInts (score at 0, rank at 10, time at
     * 20, epoch seconds at 30, tag at 40) and two string columns in scoreStrings (name at 0, extra at
     * 10). Rows stay sorted by score, highest first.
     */
    private static int insertHighScore(int index, String name, int score, int time, int tag, String extra) {
        if (loadedScoreTable != index || scoreInts == null) {
            loadScores(index);
        }
        int insertedAt = -1;
        int slot = 0;
        while (slot < 10) {
            if (score <= scoreInts[slot]) {
                slot++;
                continue;
            }
            // A tag of 0 always shifts rows slot..8 down one, dropping row 9. A nonzero tag
            // replaces the row with the same tag instead. If that row already ranks above slot
            // nothing is inserted; otherwise rows slot..existing-1 move down over it.
            if (tag == 0) {
                for (int shift = 8; shift >= slot; shift--) {
                    for (int col = 0; col < 5; col++) {
                        scoreInts[shift + 1 + 10 * col] = scoreInts[shift + 10 * col];
                    }
                    for (int col = 0; col < 2; col++) {
                        scoreStrings[shift + 1 + 10 * col] = scoreStrings[shift + 10 * col];
                    }
                }
            } else {
                int existing = -1;
                for (int row = 0; row < 10; row++) {
                    if (scoreInts[row + 40] == tag) {
                        existing = row;
                    }
                }
                if (existing == -1) {
                    for (int shift = 8; shift >= slot; shift--) {
                        for (int col = 0; col < 5; col++) {
                            scoreInts[shift + 1 + 10 * col] = scoreInts[shift + 10 * col];
                        }
                        for (int col = 0; col < 2; col++) {
                            scoreStrings[shift + 1 + 10 * col] = scoreStrings[shift + 10 * col];
                        }
                    }
                } else {
                    if (existing < slot) {
                        break;
                    }
                    if (existing > slot) {
                        for (int shift = existing - 1; shift >= slot; shift--) {
                            for (int col = 0; col < 5; col++) {
                                scoreInts[shift + 1 + 10 * col] = scoreInts[shift + 10 * col];
                            }
                            for (int col = 0; col < 2; col++) {
                                scoreStrings[shift + 1 + 10 * col] = scoreStrings[shift + 10 * col];
                            }
                        }
                    }
                }
            }
            scoreInts[slot] = score;
            scoreInts[slot + 10] = slot;
            scoreInts[slot + 20] = time;
            scoreInts[slot + 30] = (int) (System.currentTimeMillis() / 1000L);
            scoreInts[slot + 40] = tag;
            scoreStrings[slot] = name;
            scoreStrings[slot + 10] = extra == null ? "" : extra;
            insertedAt = slot;
            break;
        }
        if (insertedAt < 0) {
            return -1;
        }
        // Ranks are renumbered: a tagged row that ties the previous score shares its rank, and
        // every other row gets its position. Scores 900 and 900, with tag 5 on the second, give
        // ranks 1 and 1.
        int rank = 1;
        int lastScore = -1;
        for (int row = 0; row < 10; row++) {
            if (scoreInts[row] == lastScore && scoreInts[row + 40] != 0) {
                scoreInts[row + 10] = rank;
            } else {
                scoreInts[row + 10] = row + 1;
                rank = row + 1;
                lastScore = scoreInts[row];
            }
        }
        saveScores();
        return insertedAt;
    }

    /**
     * Loads table index from its record into scoreInts and scoreStrings (50 ints, then 20 UTF
     * strings). When no record exists, it creates and stores default scores instead. Returns true
     * whenever a record was found, even if reading it failed part way.
     */
    private static boolean loadScores(int index) {
        if (scoreInts == null) {
            scoreInts = new int[50];
            scoreStrings = new String[20];
        }
        loadedScoreTable = index;
        byte[] data;
        if ((data = readRecord("420" + loadedScoreTable)) != null) {
            try {
                loadBuffer = new ByteArrayInputStream(data);
                loadStream = new DataInputStream(loadBuffer);

                int i;
                for (i = 0; i < scoreInts.length; ++i) {
                    scoreInts[i] = loadStream.readInt();
                }

                for (i = 0; i < scoreStrings.length; ++i) {
                    scoreStrings[i] = loadStream.readUTF();
                }

                loadBuffer = null;
                loadStream = null;
            } catch (Exception e) {
            }

            return true;
        } else {
            createDefaultScores(index);
            return false;
        }
    }

    /**
     * Writes the loaded table back in the order loadScores reads it and returns writeRecord's
     * result.
     */
    private static boolean saveScores() {
        // A negative loadedScoreTable means no table is loaded, so nothing is written.
        if (loadedScoreTable < 0) {
            return false;
        } else {
            boolean result = false;

            try {
                byteOut = new ByteArrayOutputStream();
                saveStream = new DataOutputStream(byteOut);

                int i;
                for (i = 0; i < scoreInts.length; ++i) {
                    saveStream.writeInt(scoreInts[i]);
                }

                for (i = 0; i < scoreStrings.length; ++i) {
                    saveStream.writeUTF(scoreStrings[i]);
                }

                byte[] bytes = byteOut.toByteArray();
                byteOut = null;
                saveStream = null;
                result = writeRecord("420" + loadedScoreTable, bytes);
            } catch (Exception e) {
            }

            return result;
        }
    }

    private static void resetHighScores() {
        // Resets stored table 0 to defaults, then restores loadedScoreTable.
        int saved = loadedScoreTable;

        for (int i = 0; i < 1; ++i) {
            createDefaultScores(i);
        }

        loadedScoreTable = saved;
    }

    /**
     * Fills table index with ten default rows, ranks 1 to 10 with scores from defaultHighScore,
     * and saves it; loadedScoreTable ends set to index.
     */
    private static void createDefaultScores(int index) {
        if (scoreInts == null) {
            scoreInts = new int[50];
            scoreStrings = new String[20];
        }

        loadedScoreTable = index;

        for (int slot = 0; slot < 10; ++slot) {
            scoreInts[slot + 10] = slot + 1;
            scoreInts[slot] = defaultHighScore(slot);
            scoreInts[slot + 20] = defaultHighScoreTime();
            scoreStrings[slot] = defaultHighScoreName();
            scoreInts[slot + 40] = 0;
            scoreInts[slot + 30] = (int) (System.currentTimeMillis() / 1000L);
            scoreStrings[slot + 10] = "";
        }

        saveScores();
    }

    /**
     * Drops the score arrays. loadedScoreTable keeps its value, but the null checks in the readers
     * force a reload.
     */
    private static void clearScores() {
        if (scoreInts != null) {
            for (int i = 0; i < 20; ++i) {
                scoreStrings[i] = null;
            }

            scoreInts = null;
            scoreStrings = null;
        }
    }

    /**
     * Builds one line per row for text layout. Code 0x14 switches to left alignment for the rank
     * and name, and code 0x15 to right alignment for the score.
     */
    private static String highScoreText(int index) {
        if (loadedScoreTable != index || scoreInts == null) {
            loadScores(index);
        }

        StringBuffer buffer = new StringBuffer();

        for (int slot = 0; slot < 10; ++slot) {
            buffer.append('\u0014');
            buffer.append(scoreInts[slot + 10]);
            buffer.append(' ');
            buffer.append(scoreStrings[slot]);
            buffer.append('\u0015');
            buffer.append(scoreInts[slot]);
        }

        return buffer.toString();
    }

    private static void layoutPages(int font, String text, int width, int height, boolean keepArgs) {
        // The text is laid out 2 pixels narrower than width and centred; keepArgs is passed on so
        // the layout can be replayed.
        layoutText(-1, font, text, width - 2, height, keepArgs, true);
        // linesPerPage is the number of lines per page, at least one.
        linesPerPage = height / fontHeight(font);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }

        pageCount = 1;

        // A new page begins once a line starts textAreaHeight or more positions past the current page
        // start, and pageCount counts the pages.
        for (int i = 1; i < lineCount; ++i) {
            if (lineStarts[i] - lineStarts[topLine] >= textAreaHeight) {
                topLine = i - 1;
                ++pageCount;
            }
        }

        maxTopLine = topLineCount - 1;
    }

	public static int[] intTable;
	public static int state;
	public static int subState;
	public static byte[] resourceData = new byte[91291];
	public static int resourceOffset;
	public static int imageCount;
	public static int frameCount = 0;
	public static int keyState;
	public static int pressedKey = -1;
	public static int releasedKey = -1;
	public static Graphics bufferGraphics = null;
	public static int heldKeys;
	public static int newKeys;
	public static byte[] byteData;
	public static short[] shortData;
	public static boolean stateFlag;
	public static boolean optionFlag;
	public static DataInputStream dataInput;
	public static int[] intSlots = new int[20];
	/**
	 * Layout output: six shorts per text run (text start, length, x, y, width, height), with
	 * single negative shorts for font and colour changes.
	 */
	public static short[] commands = new short[1200];
	/**
	 * Layout output for images, four shorts each: image id, x, y and height.
	 */
	public static short[] imageLayout = new short[80];
	public static int commandCount;
	public static int imageLayoutLength;
	/**
	 * Total height of the laid-out text in pixels.
	 */
	public static int textHeight;
	public static int cursorX2;
	/**
	 * Box computed by drawTextBox. dialogX to dialogHeight give the panel including padding, and
	 * drawX and drawY give the text origin.
	 */
	public static int dialogX;
	public static int dialogY;
	public static int dialogWidth;
	public static int dialogHeight;
	public static int drawX;
	public static int drawY;
	/**
	 * Widest line of the last layout, used to trim boxes sideways.
	 */
	public static int maxLineWidth;
	public static int boxFontKey;
	public static boolean laidOut;
	/**
	 * Name entry state: entryText is the text so far, entryTitle the prompt, inputLimit the
	 * maximum length, lastKeyIndex the digit key of the current character, and keyChars with
	 * keyCharStarts the multi-tap tables.
	 */
	public static String entryText;
	public static int softKeyLabel;
	public static String entryTitle;
	public static int inputLimit;
	public static int lastKeyIndex;
	public static byte[] keyCharStarts;
	public static byte[] keyChars;
	public static boolean finished;
	public static Random random2;
	public static byte[] extraData;

	/**
	 * Lays out text into commands, imageLayout and lineStarts. width bounds each line; areaHeight is
	 * a visible height in pixels, not a line count. With keepArgs set, the arguments are also kept
	 * in the panel fields.
	 */
	private static void layoutText(int pageNum, int fontKey, String text, int width, int areaHeight, boolean keepArgs, boolean centered) {
		// Resets all layout output. laidOut stays false until the end, so drawTextLines draws
		// nothing from a half-built layout.
		topLine = 0;
		lineCount = 0;
		int loadingTime = (int) System.currentTimeMillis();
		laidOut = false;
		if (keepArgs) {
			savedPageNum = pageNum;
			savedFontKey = fontKey;
			savedWidth = width;
			savedHeight = areaHeight;
			savedText = text;
			savedCentered = centered;
		}
		cursorX2 = pageNum;
		laidOutText = text;
		textAreaHeight = areaHeight;
		commandCount = 0;
		topLineCount = 0;
		maxLineWidth = 0;
		int commandIndex = 0;
		int pos = 0;
		int itemX = 0;
		int lineY = 0;
		int fontH = fontHeight(fontKey);
		int spaceWidth = stringWidth(fontKey, " ");
		int lineHeight = 0;
		// 0 = left, 1 = right, 2 = centered
		int align = centered ? 2 : 0;
		// lineStarts[0] is 0 and each finished line appends its bottom, so lineStarts[i] is the
		// top of line i.
		lineStarts[0] = 0;
		int lineStartCount = 1;
		int cursorX = 0;
		int rightEdge = width;
		// wrapLeft and wrapRight bound lines beside a floating image. rightEdge is the current
		// line's limit, which right-aligned parts shrink.
		int layoutIndex = 0;
		int wrapLeft = 0;
		int wrapRight = rightEdge;
		int imageBottom = -1;
		int vAlignLayoutStart = 0;
		int hAlignLayoutStart = 0;
		int wordWidth = 0;
		int vAlignCommandStart = 0;
		int alignChanged = 0;
		int hAlignCommandStart = 0;
		int lineStartX = 0;
		int lineEndX = 0;
		int nextAlign = align;
		int textLength = text.length();
		// Walks the text once. Each character or tag adds a word run, an image or a command, or
		// else ends the line (lineBreak) or the aligned part (alignChanged).
		while (pos < textLength) {
			// Long layouts outside a running game keep the loading box up, refreshing it every 250
			// ms.
			if ((!inGame || !gameStarted) && (int) (System.currentTimeMillis() - loadingTime) > 250) {
				showLoading();
				loadingTime = (int) System.currentTimeMillis();
			}
			char ch = text.charAt(pos);
			pos++;
			int lineBreak = 0;
			switch (ch) {
				case '\n':
					// A newline below a floating image skips past the image's bottom, so the next
					// line starts clear of it.
					if (lineY < imageBottom - lineHeight) {
						lineY = imageBottom - lineHeight;
					}
					imageBottom = -1;
					lineBreak = 1;
					break;
				// control codes followed by a decimal number and ':'
				case '\u0013':
				case '\u0019':
				case '\u001b':
				case '\u001c': {
					int tagStart = pos - 1;
					int tagValue = 0;
					// The tag value is the decimal digits up to ':' (300: gives 300), and pos then
					// steps past the colon.
					for (; text.charAt(pos) != ':'; pos++) {
						tagValue = tagValue * 10 + (text.charAt(pos) - 48);
					}
					pos++;
					if (ch != '\u0019' && ch != '\u001c') {
						if (ch == '\u001b') {
							// color change
							commands[commandIndex++] = (short) -(tagValue + 1 + 16383);
							break;
						}
						// font change
						commands[commandIndex++] = (short) -(tagValue + 1);
						spaceWidth = stringWidth(fontKey = tagFont(tagValue), " ");
						fontH = fontHeight(fontKey);
						// If the line has no content yet, its height becomes the new font's
						// height.
						if (cursorX == lineStartX) {
							lineHeight = fontH;
						}
						break;
					}
					// image size packed as width << 16 | height
					int packedSize = inlineImageSize(tagValue);
					int imageWidth = packedSize >> 16 & 0xFFFF;
					int imageHeight = packedSize & 0xFFFF;
					if (ch == '\u0019') {
						// image inside the line
						itemX = cursorX;
						// An inline image that does not fit goes to the next line, with pos
						// rewound to its tag, unless it is wider than a whole line, in which case
						// it stays.
						if ((cursorX += imageWidth) > rightEdge && width >= imageWidth) {
							pos = tagStart;
							lineBreak = 1;
							break;
						}
						imageLayout[layoutIndex++] = (short) tagValue;
						imageLayout[layoutIndex++] = (short) itemX;
						imageLayout[layoutIndex++] = (short) lineY;
						imageLayout[layoutIndex++] = (short) imageHeight;
						if (lineHeight < imageHeight) {
							lineHeight = imageHeight;
						}
						lineEndX = cursorX;
						// An image at the very end of the text also ends the line.
						if (pos == textLength) {
							lineBreak = 1;
						}
						break;
					}
					// floating image, only placed at the start of a line
					if (cursorX == 0) {
						// A left float pushes text to the image's right and a right float pulls in
						// the right edge. A centred float takes its own line and reserves a line
						// start for each font line it covers.
						switch (align) {
							case 0:
								itemX = 0;
								wrapLeft = imageWidth;
								cursorX = imageWidth;
								break;
							case 1: {
								int imageLeft = width - imageWidth;
								itemX = imageLeft;
								wrapRight = imageLeft;
								rightEdge = imageLeft;
								break;
							}
							case 2:
								itemX = (width - imageWidth) / 2;
								lineHeight = imageHeight;
								lineBreak = 1;
								for (int y = fontH; y < imageHeight; y += fontH) {
									lineStarts[lineStartCount] = (short) (lineY + y);
									lineStartCount++;
								}
								break;
							default:
								break;
						}
						lineStartX = cursorX;
						// imageBottom, two pixels below the image, is where text may use the full
						// width again.
						imageBottom = lineY + imageHeight + 2;
						imageLayout[layoutIndex++] = (short) tagValue;
						imageLayout[layoutIndex++] = (short) itemX;
						imageLayout[layoutIndex++] = (short) lineY;
						imageLayout[layoutIndex++] = (short) imageHeight;
						// The image entry is already placed, so later alignment and centring
						// passes start after it.
						vAlignLayoutStart = layoutIndex;
						hAlignLayoutStart = layoutIndex;
						break;
					}
					// A floating image not at a line start ends the line and is parsed again at
					// the start of the next one.
					lineBreak = 1;
					pos = tagStart;
					break;
				}
				// alignment change
				case '\u0014':
				case '\u0015':
				case '\u0016':
					// Codes 0x14, 0x15 and 0x16 ask for left, right and centre alignment of the
					// text that follows (ch - 20). Leaving centre, or going from right to left in
					// centred mode, forces a line break when the line already has text.
					alignChanged = 1;
					nextAlign = ch - 20;
					if (centered && align == 1 && nextAlign == 0 && cursorX > lineStartX) {
						lineBreak = 1;
					}
					if (align == 2 && nextAlign != 2 && cursorX > lineStartX) {
						lineBreak = 1;
					}
					break;
				// A space adds one space width only after content on the line, and a run of spaces
				// collapses into one.
				case ' ':
					if (cursorX > lineStartX) {
						cursorX += spaceWidth;
					}
					for (; pos < textLength && text.charAt(pos) == ' '; pos++) {}
					break;
				default: {
					// A word: pos steps back to its first character, and the scan below finds
					// where the run ends or must break.
					pos--;
					int wordStart = pos;
					int lastFit = -1;
					int available = rightEdge - cursorX;
					int breakAfter = 0;
					int lineWidth = wrapRight - wrapLeft;
					// Break points are spaces, newlines, tabs, control codes 19 to 28 and the text
					// end. At each, the text from wordStart is measured; if it fits, lastFit
					// records the point. Words joined by spaces are collected into one run as long
					// as it fits, and a non-space separator ends the run.
					for (; pos <= textLength; pos++) {
						int next;
						if ((next = pos == textLength ? -1 : (int) text.charAt(pos)) == 32 || next == 10 || next == 9
								|| next >= 19 && next <= 28 || next == -1) {
							int fullWidth;
							if ((fullWidth = stringWidth(fontKey, text.substring(wordStart, pos))) > available) {
								// On overflow after an earlier fit, the run ends at the last
								// fitting point. When a space follows and the rest could fit a
								// fresh line, breakAfter ends the line after this run.
								if (lastFit >= 0) {
									pos = lastFit;
									if (next == 32 && fullWidth - wordWidth < lineWidth) {
										breakAfter = 1;
									}
									break;
								}
								// When nothing fit yet but the word fits on a fresh line, the line
								// breaks first and the word is tried again there.
								if (available < lineWidth && fullWidth < lineWidth) {
									pos = wordStart;
									lineBreak = 1;
									break;
								}
								// the word is wider than a line: split it where it stops fitting
								pos = wordStart + 1;
								int partWidth;
								int fitWidth = partWidth = stringWidth(fontKey, text.substring(wordStart, pos));
								for (; partWidth < available; partWidth = stringWidth(fontKey, text.substring(wordStart, pos))) {
									pos++;
									fitWidth = partWidth;
								}
								wordWidth = fitWidth;
								// If not even one character fits, the line breaks when a fresh
								// line could take it. Otherwise one character is forced in, so
								// layout always advances.
								if (wordStart == --pos) {
									if (partWidth < lineWidth) {
										lineBreak = 1;
										break;
									}
									pos++;
									wordWidth = stringWidth(fontKey, text.substring(wordStart, pos));
								}
								break;
							}
							lastFit = pos;
							wordWidth = fullWidth;
							if (next != 32) {
								// Before a non-space separator, trailing spaces are dropped from
								// the run and its width is measured again.
								for (; text.charAt(pos - 1) == ' '; pos--) {}
								int trimmedWidth = 0;
								if (pos > wordStart) {
									trimmedWidth = stringWidth(fontKey, text.substring(wordStart, pos));
								}
								wordWidth = trimmedWidth;
								break;
							}
						}
					}
					// A word run becomes a six-short command. Its y is the line top for now and is
					// centred vertically when the line ends.
					if (lineBreak == 0) {
						itemX = cursorX;
						lineEndX = cursorX += wordWidth;
						commands[commandIndex++] = (short) wordStart;
						commands[commandIndex++] = (short) (pos - wordStart);
						commands[commandIndex++] = (short) itemX;
						commands[commandIndex++] = (short) lineY;
						commands[commandIndex++] = (short) wordWidth;
						commands[commandIndex++] = (short) fontH;
						if (breakAfter != 0) {
							lineBreak = 1;
						}
						if (lineHeight < fontH) {
							lineHeight = fontH;
						}
					}
					break;
				}
			}
			// The end of the text always closes the last line.
			if (pos == textLength) {
				lineBreak = 1;
			}
			// horizontal alignment of the finished segment
			if (alignChanged != 0 || lineBreak != 0) {
				if (maxLineWidth < cursorX) {
					maxLineWidth = cursorX;
				}
				// For right or centre alignment, every command and image added since the part
				// began moves right by the free space, rounded up to half when centred. rightEdge
				// 200 and lineEndX 150 give 50, or 25 centred. Single-short commands are skipped
				// one at a time, word commands six at a time.
				if (align != 0) {
					int shift = rightEdge - lineEndX;
					if (align == 2) {
						shift = (shift + 1) / 2;
					}
					while (hAlignCommandStart < commandIndex) {
						if (commands[hAlignCommandStart] >= 0) {
							commands[hAlignCommandStart + 2] += shift;
							hAlignCommandStart += 6;
							continue;
						}
						hAlignCommandStart++;
					}
					for (; hAlignLayoutStart < layoutIndex; hAlignLayoutStart += 4) {
						imageLayout[hAlignLayoutStart + 1] += shift;
					}
					// The cursor and right edge are then reset so that the text which follows uses
					// the space left on this line.
					if (align == 1) {
						maxLineWidth = rightEdge;
						cursorX = lineStartX;
						rightEdge = lineStartX + shift;
					} else if (nextAlign == 1) {
						cursorX = lineEndX;
					} else {
						cursorX = lineStartX;
						rightEdge -= lineEndX;
					}
				} else {
					hAlignCommandStart = commandIndex;
					hAlignLayoutStart = layoutIndex;
				}
				lineStartX = cursorX;
				alignChanged = 0;
				align = nextAlign;
			}
			// vertical centering inside the finished line
			if (lineBreak != 0) {
				while (vAlignCommandStart < commandIndex) {
					if (commands[vAlignCommandStart] >= 0) {
						// Each item moves down by half the difference between the line height and
						// its own height; a 12-pixel word on a 20-pixel line moves 4.
						commands[vAlignCommandStart + 3] += (lineHeight - commands[vAlignCommandStart + 5]) / 2;
						vAlignCommandStart += 6;
						continue;
					}
					vAlignCommandStart++;
				}
				for (; vAlignLayoutStart < layoutIndex; vAlignLayoutStart += 4) {
					imageLayout[vAlignLayoutStart + 2] += (lineHeight - imageLayout[vAlignLayoutStart + 3]) / 2;
				}
				lineY += lineHeight;
				lineHeight = fontH;
				// Below a floating image the next line gets the full width again; beside it, the
				// wrap bounds still apply.
				if (lineY > imageBottom) {
					cursorX = 0;
					rightEdge = width;
					wrapLeft = 0;
					wrapRight = width;
				} else {
					cursorX = wrapLeft;
					rightEdge = wrapRight;
				}
				lineStartX = cursorX;
				lineEndX = cursorX;
				lineStarts[lineStartCount] = (short) lineY;
				lineStartCount++;
			}
		}
		// Lines are added until the text passes the last floating image, so the layout always ends
		// below it.
		while (lineY <= imageBottom) {
			lineY += fontH;
			lineStarts[lineStartCount] = (short) lineY;
			lineStartCount++;
		}
		textHeight = lineY;
		commandCount = commandIndex;
		imageLayoutLength = layoutIndex;
		lineCount = lineStartCount;
		// first line from which the rest of the text fits into the visible height
		while (lineStartCount > 1) {
			lineStartCount--;
			if (lineStarts[lineCount - 1] - lineStarts[lineStartCount - 1] > areaHeight) {
				lineStartCount++;
				break;
			}
		}
		topLineCount = lineStartCount;
		laidOut = true;
		loadingBoxPending = false;
	}

	/**
	 * Draws the text laid out by layoutText, starting at line startLine and within textAreaHeight
	 * pixels of height. Does nothing until a layout has finished.
	 */
	private static void drawTextLines(int fontKey, int destX, int destY, int startLine) {
		if (!laidOut) {
			return;
		}
		int color = drawGraphics.getColor();
		int baseFontKey = fontKey;
		int commandIndex = 0;
		// Positions are relative to the top of startLine, and only items lying wholly within
		// textAreaHeight below it are drawn.
		short clipTop = lineStarts[startLine];
		while (commandIndex < commandCount) {
			if (commands[commandIndex] >= 0) {
				int relY;
				if ((relY = commands[commandIndex + 3] - clipTop) >= 0 && relY <= textAreaHeight - commands[commandIndex + 5]) {
					int baseY = relY + destY;
					int destX2 = destX + commands[commandIndex + 2];
					short start = commands[commandIndex];
					drawText(fontKey, laidOutText.substring(start, start + commands[commandIndex + 1]), destX2, baseY, 20);
				} else if (relY >= 0) {
					break;
				}
				commandIndex += 6;
				continue;
			}
			int value;
			// Font and colour commands are applied even for hidden words, and value 0 restores the
			// caller's font or colour. Command -3 gives value 2, so tagFont(2) = 1025.
			if ((value = -commands[commandIndex] - 1) < 16383) {
				fontKey = value == 0 ? baseFontKey : tagFont(value);
			} else {
				value -= 16383;
				drawGraphics.setColor(value == 0 ? color : tagColor(value));
			}
			commandIndex++;
		}
		// Images are drawn after the text, partly visible ones included, down to relY of minus
		// their height.
		for (int layoutIndex = 0; layoutIndex < imageLayoutLength; layoutIndex += 4) {
			int relY;
			if ((relY = imageLayout[layoutIndex + 2] - clipTop) >= -imageLayout[layoutIndex + 3] && relY < textAreaHeight) {
				int imageX = destX + imageLayout[layoutIndex + 1];
				drawInlineImage(imageLayout[layoutIndex], imageX, relY + destY);
			} else if (relY >= 0) {
				break;
			}
		}
		drawGraphics.setColor(color);
	}

	/**
	 * Lays out s inside the padded box, then fits the dialog* rectangle to the content when
	 * modFlags is set. Bits 1 and 2 trim the left and right sides; bits 4 and 8 trim top and
	 * bottom, only when pageCount is 1. Padding is added back at the end.
	 */
	private static void drawTextBox(int fontKey, String s, int left, int top, int width, int height, int paddingX, int paddingY, int modFlags, boolean keepArgs) {
		layoutPages(fontKey, s, width - (paddingX << 1), height - (paddingY << 1), keepArgs);
		dialogX = left + paddingX;
		dialogY = top + paddingY;
		dialogWidth = width - (paddingX << 1);
		dialogHeight = height - (paddingY << 1);
		drawX = dialogX;
		drawY = dialogY;
		int contentHeight;
		// Text shorter than the box is centred vertically; a box 100 high holding 60 pixels of
		// text starts the text 20 lower.
		if ((contentHeight = textHeight) < dialogHeight) {
			drawY = drawY + (dialogHeight >> 1) - (contentHeight >> 1);
		}
		if (modFlags != 0) {
			if (pageCount == 1) {
				int verticalSpare = height - (paddingY << 1) - contentHeight;
				if ((modFlags & 4) != 0 && (modFlags & 8) != 0) {
					dialogY += verticalSpare >> 1;
					dialogHeight -= verticalSpare;
				} else if ((modFlags & 4) != 0) {
					drawY = dialogY + dialogHeight - contentHeight;
					dialogY = drawY;
					dialogHeight = contentHeight;
				} else if ((modFlags & 8) != 0) {
					drawY = dialogY;
					dialogHeight = contentHeight;
				}
			}
			// Horizontal trimming uses the widest line; with both bits set the box shrinks around
			// the text and stays centred.
			int horizontalSpare = width - (paddingX << 1) - maxLineWidth;
			if ((modFlags & 1) != 0 && (modFlags & 2) != 0) {
				dialogX += horizontalSpare >> 1;
				dialogWidth -= horizontalSpare;
			} else if ((modFlags & 1) != 0) {
				dialogX += horizontalSpare >> 1;
				dialogWidth -= horizontalSpare >> 1;
			} else if ((modFlags & 2) != 0) {
				dialogWidth -= horizontalSpare >> 1;
			}
		}
		dialogX -= paddingX;
		dialogY -= paddingY;
		dialogWidth += paddingX << 1;
		dialogHeight += paddingY << 1;
		boxFontKey = fontKey;
		topLine = 0;
	}

	/**
	 * Key 2 moves topLine forward and key 4 moves it back, clamped to 0..maxTopLine.
	 * Returns false only when clamped.
	 */
	private static boolean scrollLine(int direction) {
		if (direction == 2 && ++topLine > maxTopLine) {
			topLine = maxTopLine;
			return false;
		}
		if (direction == 4 && --topLine < 0) {
			topLine = 0;
			return false;
		}
		return true;
	}

	/**
	 * Scrolls by a page. Key 1 jumps to the last line still within textAreaHeight pixels of the current
	 * top, or moves one line if that is the current line. Key 3 goes back as far as one page
	 * allows. Returns false when nothing moves.
	 */
	private static boolean scrollPage(int direction) {
		if (direction == 1) {
			for (int line = topLine + 1; line < lineCount; line++) {
				if (lineStarts[line] - lineStarts[topLine] > textAreaHeight) {
					line--;
					if (topLine != line) {
						topLine = line;
					} else {
						topLine++;
					}
					return true;
				}
			}
		}
		if (direction == 3) {
			if (topLine == 0) {
				return false;
			}
			int startIdx = topLine;
			// Going back, topLine moves up while the old top stays within textAreaHeight below it,
			// then steps down one. If that lands on the old top, it moves up one line anyway.
			do {
				if (topLine <= 0) {
					topLine = 0;
					return true;
				}
				topLine--;
			} while (lineStarts[startIdx] - lineStarts[topLine] <= textAreaHeight);
			topLine++;
			if (startIdx == topLine) {
				topLine--;
			}
			return true;
		}
		return false;
	}

	/**
	 * Runs a modal text entry loop on the calling thread until entry finishes or gameThread is
	 * cleared, then returns the text. keyChars holds the characters and keyCharStarts the start of
	 * each key's range in it.
	 */
	private static String editText(String title, String currentValue, int softKeyLabel, int maxLength) {
		entryTitle = title;
		MainCanvas.softKeyLabel = softKeyLabel;
		// The key character tables come from resource b0: 51 characters at offset 0, and 11 start
		// indices at offset 51, one more than the ten digit keys, so each key's range has an end.
		keyChars = readChunk(0, 0, 51, (byte[]) null);
		keyCharStarts = readChunk(0, 51, 11, (byte[]) null);
		inputLimit = maxLength;
		if (currentValue == null) {
			entryText = "";
		} else {
			entryText = currentValue;
		}
		cycleIndex = 0;
		editing = true;
		finished = false;
		lastKeyIndex = -1;
		lastKeyTime = smoothedTime;
		boolean wasStarted = gameStarted;
		gameStarted = false;
		resetKeys();
		repaintNeeded = true;
		backgroundDirty = true;
		// While hidden the loop sleeps. Otherwise each pass processes keys and repaints, waiting
		// for paint as run does.
		while (!finished && gameThread != null) {
			while (hidden) {
				try {
					Thread.sleep(100L);
				} catch (Exception e) {}
				if (gameThread == null) {
					break;
				}
			}
			updateTiming();
			processKeys();
			if (gameThread == null) {
				break;
			}
			instance.requestRepaint();
			// wait until the frame has been painted
			do {
				keyArrived = false;
				try {
					Thread.yield();
				} catch (Exception e) {}
			} while (!frameReady || keyArrived);
			repaintNeeded = false;
		}
		keyChars = null;
		keyCharStarts = null;
		editing = false;
		gameStarted = wasStarted;
		return entryText;
	}

	private static void handleKey(int keyCode) {
		if (containsShort(keyCode, 26)) {
			lastKeyIndex = -1;
			return;
		}
		int keyIndex;
		if ((keyIndex = digitIndex(keyCode)) != -1) {
			// repeated presses of the same key within a second cycle through its characters
			if (lastKeyIndex == keyIndex && smoothedTime - lastKeyTime < 1000) {
				// Key k cycles from keyChars[keyCharStarts[k]] up to just before keyCharStarts[k+1], then
				// wraps to the first character.
				if (++cycleIndex == keyCharStarts[keyIndex + 1] - keyCharStarts[keyIndex]) {
					cycleIndex = 0;
				}
				if (entryText.length() > 0) {
					entryText = entryText.substring(0, entryText.length() - 1);
				}
				entryText = new StringBuffer().append(entryText).append((char) keyChars[keyCharStarts[keyIndex] + cycleIndex]).toString();
			} else if (lastKeyIndex != keyIndex || smoothedTime - lastKeyTime >= 1000) {
				cycleIndex = 0;
				if (entryText.length() == inputLimit) {
					entryText = entryText.substring(0, entryText.length() - 1);
				}
				entryText = new StringBuffer().append(entryText).append((char) keyChars[keyCharStarts[keyIndex] + cycleIndex]).toString();
			}
			lastKeyTime = smoothedTime;
			lastKeyIndex = keyIndex;
			return;
		}
		if (containsShort(keyCode, 196622)) {
			finished = true;
			return;
		}
		if (containsShort(keyCode, 9)) {
			if (entryText.length() > 0) {
				entryText = entryText.substring(0, entryText.length() - 1);
				cycleIndex = 0;
				blinkOn = true;
			}
			lastKeyTime = smoothedTime;
			lastKeyIndex = -1;
		}
	}

	private static void fillGradientRect(int x, int y, int width, int height, int colorUp, int colorDown, int partHeight) {
		if (x >= 240 || x + width < 0 || y >= 320 || y + height < 0 || width < 0 || height < 0) {
			return;
		}
		// 8-bit fixed point
		int step = (height << 8) / partHeight;
		int bandHeight = (step >> 8) + 1;
		int redUp = colorUp >> 16 & 0xff;
		int greenUp = colorUp >> 8 & 0xff;
		int blueUp = colorUp & 0xff;
		int redStep = ((colorDown >> 16 & 0xff) - redUp << 8) / partHeight;
		int greenStep = ((colorDown >> 8 & 0xff) - greenUp << 8) / partHeight;
		int blueStep = ((colorDown & 0xff) - blueUp << 8) / partHeight;
		int red = redUp << 8;
		int green = greenUp << 8;
		int blue = blueUp << 8;
		for (int fixedY = y << 8; fixedY < y + height << 8; fixedY += step) {
			if (fixedY >> 8 >= 320) {
				break;
			}
			drawGraphics.setColor(red << 8 & 0xff0000 | green & 0xff00 | blue >> 8 & 0xff);
			drawGraphics.fillRect(x, fixedY >> 8, width, bandHeight);
			red += redStep;
			green += greenStep;
			blue += blueStep;
		}
	}

	private static int blendColor(int color1, int color2, int ppQuality) {
		return (((color1 & 0xff00ff) * (256 - ppQuality) + (color2 & 0xff00ff) * ppQuality) & 0xff00ff00 | ((color1 & 0xff00) * (256 - ppQuality) + (color2 & 0xff00) * ppQuality) & 0xff0000) >> 8;
	}

	private static int abs(int arg) {
		if (arg < 0)
			return -arg;
		else
			return arg;
	}

	private static int randomNonNegative() {
		if (random2 == null)
			random2 = new Random();
		return abs(random2.nextInt());
	}

	/**
	 * Width in drawDigits's glyph set: a digit takes its frame width, '.' and ':' take 12, ',' 6 and
	 * a space 4. Other characters count zero and are never drawn. Must stay in step with drawDigits.
	 */
	private static int measureDigits(String text) {
		int width = 0;
		for (int index = 0; index < text.length(); index++) {
			char ch = text.charAt(index);
			if ((ch >= '0') && (ch <= '9'))
				width += getFrameWidth(147 + (ch - 48));
			else if (ch == '.')
				width += 12;
			else if (ch == ',')
				width += 6;
			else if (ch == ':')
				width += 12;
			else if (ch == ' ')
				width += 4;
		}
		return width;
	}

	private static void drawDigits(String text, int x, int y, int anchor) {
		y += 19;
		int textWidth = measureDigits(text);
		if ((anchor & 8) != 0)
			x -= textWidth;
		else if ((anchor & 1) != 0)
			x -= textWidth >> 1;
		if ((anchor & 0x20) != 0)
			y -= 19;
		else if ((anchor & 2) != 0)
			y -= 9;
		for (int i = 0; i < text.length(); i++) {
			int frame = -1;
			char ch = text.charAt(i);
			if ((ch >= '0') && (ch <= '9')) {
				frame = 147 + (ch - 48);
				textWidth = getFrameWidth(frame);
			} else if (ch == ' ') {
				x += 4;
			} else if (ch == '.') {
				frame = 157;
				textWidth = 12;
			} else if (ch == ',') {
				frame = 158;
				textWidth = 6;
			} else if (ch == ':') {
				frame = 159;
				textWidth = 12;
			}
			if (frame != -1) {
				drawFrame(frame, x, y, 36, 0);
				x += textWidth;
			}
		}
	}

	private static int max(int a, int b) {
		if (a > b)
			return a;
		else
			return b;
	}

	private static int min(int a, int b) {
		if (a < b)
			return a;
		else
			return b;
	}

	private static int absoluteValue(int n) {
		return (n < 0 ? -n : n);
	}

	private static int fixedMul(int a, int b) {
		return (a >> 6) * (b >> 6);
	}

	private static int fixedDiv(int a, int b) {
		return (a << 6) / b << 6;
	}

	private static int moveTowards(int pos, int target, int speed, int delta) {
		int diff;
		int d = ((diff = target - pos) >> 6) * (speed >> 6);
		int moved;
		if (diff < 0) {
			if ((moved = d - delta) < diff)
				return target;
		} else if ((moved = d + delta) > diff)
			return target;
		return pos + moved;
	}

   public static int pixelsLeft;
   
   public static int stateTime;
   public static int[] pageOffsets;
   
   public static boolean submitRequested;
   public static int pendingCount;
   
   static final int CELL_SETTLED = 4;
   static final int CELL_SELECTED = 1;
   public static int bonusPoints;
   
   public static int[] coordTable;
   
   public static int lastTickMark;
   
   public static byte[] neighbourOffsets;
   public static byte[] rotationTable;
   public static byte[] boardPieces;
   public static byte[] cellFlags;
   public static int[] selectedCells;
   public static int selectedCount;
   public static byte[] kindWeights;
   public static int kindWeightTotal;
   public static byte[] sideWeights;
   public static int sideWeightTotal;
   public static boolean boardDirty;

	private static void stepTowardTarget(int[] point, int targetX, int targetY, int fraction, int minStep) {
		int targetFx = targetX << 12;
		int targetFy = targetY << 12;
		int dx = targetFx - point[0];
		int dy = targetFy - point[1];
		int absDx = absoluteValue(dx);
		int absDy = absoluteValue(dy);
		if(absDx > 0 || absDy > 0) {
			int step = (fraction + fixedDiv(minStep, (absDx <= absDy) ? absDy : absDx));
			if(step < 4096) {
				point[0] += fixedMul(step, dx);
				point[1] += fixedMul(step, dy);
				return;
			}
		}
		point[0] = (int)targetFx;
		point[1] = (int)targetFy;
	}
   
	// linear congruential step reduced to [0, bound)
	private static int randomBelow(int seed, int bound) {
		return (1103515245 * seed + 12345 & 0x07ffffff) % bound;
	}
	
	private static void initCoordTable() {
    	  coordTable = new int[] {
    	    0, 1, 2, 3, 20, 17, 24, 10, 40, 33, 36, 6
    	  };
	}

   private static void drawRotatedFrame(int imgId, int cox, int coy, int rx, int ry, int rot, int ofs) {
		byte cosV = rotationTable[rot << 2];
		byte sinV = rotationTable[(rot << 2) + 1];
		int x = cox + (-cosV * ry - sinV * rx);
		int y = coy + (cosV * rx - sinV * ry);
		drawFrame(imgId, x, y, coordTable[4 + (rot << 1)], coordTable[ofs]);
	}
   
   static private void clipRotatedRect(int cox, int coy, int coxx, int coyy, int width, int height, int dir) {
		byte cosV = rotationTable[dir << 2];
		byte sinV = rotationTable[(dir << 2) + 1];
		int rx = cox + (-cosV * coyy - sinV * coxx);
		int ry = coy + (cosV * coxx - sinV * coyy);
		int rw = -cosV * height - sinV * width;
		int rh = cosV * width - sinV * height;
		if(rw < 0) {rx += (rw + 1); rw = -rw;}
		if(rh < 0) {ry += (rh + 1); rh = -rh;}
		setClipRect(rx, ry, rw, rh);
	}
   
  private static void rotateSpriteRect(int originX, int originY, int[] rect, int dir) {
		byte cosV = rotationTable[dir << 2];
		byte sinV = rotationTable[(dir << 2) + 1];
		int x = originX + (-cosV * rect[1] - sinV * rect[0]);
		int y = originY + (cosV * rect[0] - sinV * rect[1]);
		int width = -cosV * rect[3] - sinV * rect[2];
		int height = cosV * rect[2] - sinV * rect[3];
		if(width < 0) { x += width + 1; width = -width; }
		if(height < 0) { y += height + 1; height = -height; }
		rect[0] = x;
		rect[1] = y;
		rect[2] = width;
		rect[3] = height;
	}
   
   private static void drawBackground() {
	   fillGradientRect(0, 0, 240, 320, 2695308, 11050737, 256);
   }
  
   private static void drawBackgroundWithBands() {
		fillGradientRect(0, 0, 240, 320, 2695308, 11050737, 256);
		for(int x = -480; x < 240; x += 400) {
			drawFrame(28, x, 147, 0, 0);
		}
		for(int x = -480; x < 240; x += 400) {
			drawFrame(29, x, 194, 0, 0);
		}
	}
   
   private static void drawScrollingBackground() {
		drawBackground();
		int backOffset = smoothedTime * 400 * 4 >> 16;
		backOffset = (backOffset < 0) ? (backOffset % 400 + 400) : (backOffset % 400);
		for(int x = -backOffset; x < 240; x += 400) {
			drawFrame(28, x, 320, 32, 0);
		}
		int frontOffset = smoothedTime * 400 * 6 >> 16;
		frontOffset = (frontOffset < 0) ? (frontOffset % 400 + 400) : (frontOffset % 400);
		for(int x = -frontOffset; x < 240; x += 400) {
			drawFrame(29, x, 320, 32, 0);
		}
	}
   
	private static void drawBoardBackground(int frame, int fillColor) {
		int frameWidth = getFrameWidth(frame);
		int frameHeight = getFrameHeight(frame);
		if(frameHeight < 320) {
			drawGraphics.setColor(fillColor);
			drawGraphics.fillRect(0, 0, 240, 320 - frameHeight);
		}

		int tileY = 320 - frameHeight;
		for(int x = (240 - frameWidth >> 1) % frameWidth - frameWidth; x < 240; x += frameWidth) {
			drawFrame(frame, x, tileY, 0, 0);
		}
	}

	private static int interpolateColor(int[] colors, int offset, int count, int position, int range) {
		// Position in 8-bit fractions across count entries. count must be at least 2 and range
		// nonzero.
		int scaled = (position * (count - 1) << 8) / range;
		int index = scaled >> 8;
		if(index == count - 1) index--;
		return blendColor(colors[offset + index], colors[offset + index + 1], scaled - (index << 8));
	}
	
	private static int pickFontSize(final String text, final int maxWidth) {
		return (stringWidth(1026, text) < maxWidth) ? 1026 : (stringWidth(1025, text) < maxWidth) ? 1025 : 1024;
	}

	private static void drawRoundedFrame(int x, int y, int width, int height, int thickness, int corner, int fillColor, int edgeColor) {
		drawGraphics.setColor(fillColor);
		drawGraphics.fillRect(x + corner, y + 1, width - 2 * corner, thickness + 1);
		drawGraphics.fillRect(x + corner, y + height - thickness - 2, width - 2 * corner, thickness + 1);
		drawGraphics.fillRect(x + 1, y + corner, thickness, height - 2 * corner);
		drawGraphics.fillRect(x + width - thickness - 1, y + corner, thickness, height - 2 * corner);
		drawGraphics.setColor(edgeColor);
		drawHLine(x + corner, y, x + width - corner);
		drawHLine(x + thickness + 2, y + thickness + 1, x + width - thickness - 2);
		drawHLine(x + corner, y + height - 1, x + width - corner);
		drawHLine(x + thickness + 2, y + height - thickness - 2, x + width - thickness - 2);
		drawVLine(x, y + corner, y + height - corner);
		drawVLine(x + thickness + 1, y + thickness + 2, y + height - thickness - 2);
		drawVLine(x + width - 1, y + corner, y + height - corner);
		drawVLine(x + width - thickness - 2, y + thickness + 2, y + height - thickness - 2);
		if(corner > 1) {
			for(int n = 1; n < corner; ++n) {
				drawHLine(x + n, y + corner - n, x + n + 1);
				drawHLine(x + width - 1 - n, y + corner - n, x + width - n);
				drawHLine(x + n, y + height - 1 - corner + n, x + n + 1);
				drawHLine(x + width - 1 - n, y + height - 1 - corner + n, x + width - n);
			}
			drawGraphics.setColor(fillColor);
			for(int m = 1; m < corner - 1; ++m) {
				drawHLine(x + m + 1, y + corner - m, x + corner);
				drawHLine(x + width - 1 - m, y + corner - m, x + width - corner);
				drawHLine(x + m + 1, y + height - 1 - corner + m, x + corner);
				drawHLine(x + width - 1 - m, y + height - 1 - corner + m, x + width - corner);
			}
		}
	}

  private static void saveTickMark() {
		lastTickMark = smoothedTime;
	}
	
   private static void checkTickTimeout() {
		if(smoothedTime - lastTickMark > 200) {
			lastTickMark = smoothedTime;
			waitForPaint();
		}
	}
	private static void drawLoadingBar() {
		if(backgroundDirty) {
			drawBackground();
		}
		if(baseFramesLoaded) {
			int fillX = 19;
			int timeBarX = 19;
			drawFrame(2, timeBarX, 160, 6, 0);
			timeBarX += 18;
			for(int i = 0; i < 5; ++i) {
				drawFrame(3, timeBarX, 160, 6, 0);
				timeBarX += 33;
			}
			drawFrame(4, timeBarX, 160, 6, 0);
			int lastSegment = (smoothedTime >> 9) % 6;
			for(int segment = 0; segment <= lastSegment; ++segment) {
				if(segment == 0) {
					drawFrame(5, fillX, 160, 6, 0);
					fillX += 18;
				} else if(segment > 0 && segment < lastSegment) {
					drawFrame(6, fillX, 160, 6, 0);
					fillX += 33;
				} else if(segment == lastSegment) {
					drawFrame(7, fillX, 160, 6, 0);
				}
			}
		}
		else {
			int squareX = 16;
			for(int square = 0; square < 26; ++square) {
				int phase = smoothedTime - ((square - 13) * (square - 13) << 6) / 26;
				phase &= 0x7ff;
				if(phase > 1024) {
					phase = 2048 - phase;
				}
				phase = phase * phase * phase >> 22;
				drawGraphics.setColor(blendColor(589932, 12103423, phase));
				drawGraphics.fillRect(squareX, 159, 7, 7);
				squareX += 8;
			}
		}
	}
	
	private static void postEvent(int action, int arg1, int arg2) {
		onEvent(action, arg1, arg2);
		onWandererEvent(action, arg1, arg2);
		countChainedPieces(action);
		applyEvent(action, arg1, arg2);
		applyCellEvent(action, arg1, arg2);
		onTrackEvent(action);
	}
	
	private static void releaseBoardArrays() {
		boardPieces = null;
		kindWeights = null;
		sideWeights = null;
		cellFlags = null;
		selectedCells = null;
		neighbourOffsets = null;
		rotationTable = null;
	}

	private static void allocBoardArrays() {
		boardPieces = new byte[90];
		for(int num10 = 0; num10 < 9; ++num10) {
			boardPieces[10 * (num10 + 1) - 1] = 0;
		}
		kindWeights = new byte[9];
		sideWeights = new byte[3];
		cellFlags = new byte[90];
		selectedCells = new int[90];
		neighbourOffsets = readChunk(0, 5948, 12, (byte[])null);
		rotationTable = readChunk(0, 5960, 16, (byte[])null);
		selectedCount = 0;
	}
	
	private static void clearBoardArrays() {
		boardPieces = null;
		cellFlags = null;
		kindWeights = null;
		sideWeights = null;
		selectedCells = null;
		rotationTable = null;
		neighbourOffsets = null;
	}

	private static int readKindWeights(byte[] data, int offset) {
		kindWeightTotal = 0;
		for(int kind = 0; kind < 9; ++kind) {
			byte weight = data[offset++];
			kindWeights[kind] = weight;
			kindWeightTotal += weight;
		}
		return offset;
	}
	
	private static int readSideWeights(byte[] data, int offset) {
		sideWeightTotal = 0;
		for(int side = 0; side < 3; ++side) {
			byte weight = data[offset++];
			sideWeights[side] = weight;
			sideWeightTotal += weight;
		}
		return offset;
	}

	private static void markDirty() {
		boardDirty = true;
	}
	
	private static int toCellIndex(int col, int row) {
		return (col < 0 || col >= 10 || row < 0 || row >= 9) ? -1 : (row * 10 + col);
	}
	
	// cell reached from cell by the offset pair dir of neighbourOffsets; odd columns shift the row
	private static int cellAtOffset(int cell, int dir) {
		return cell + neighbourOffsets[dir * 2] + (neighbourOffsets[dir * 2 + 1] - (1 & neighbourOffsets[dir * 2] & cell - 1)) * 10;
	}
	
	private static boolean isReachable(int from, int to) {
		for(int dir = 0; dir < 6; ++dir) {
			if(cellAtOffset(from, dir) == to) {
				return true;
			}
		}
		return false;
	}
	
	private static byte pieceAt(int cell) {
		return (cell < 0 || cell >= 90) ? -1 : boardPieces[cell];
	}
	
	private static byte pieceKind(byte code) {
		return (code < 0) ? code : (byte)(code & 0xf);
	}
	
	private static byte pieceSide(byte code) {
		return (byte)((code & 0x70) >> 4);
	}
	
	private static void setPiece(int cell, int code) {
		if(cell >= 0 && cell < 90) {
			boardPieces[cell] = (byte)code;
		}
	}
	
	private static void addFlag(int cell, int flag) {
		cellFlags[cell] |= (byte)flag;
	}
	
	private static boolean hasFlag(int cell, int flag) {
		boolean set = false;
		if((cellFlags[cell] & flag) != 0x0) {
			set = true;
		}
		return set;
	}
	
	 private static void submitChain() {
		postEvent(1, selectionCount(), 0);
		boardDirty = true;
		for(int cell = 0; cell < 90; ++cell) {
			cellFlags[cell] = 0;
		}
		while(selectedCount > 0) {
			int cell = selectedCells[--selectedCount];
			if(boardPieces[cell] == 15) {
				continue;
			}
			postEvent(6, (int)boardPieces[cell], cell);
		}
	} 
	
	private static boolean isDirty() {
		return boardDirty;
	}
	
	private static boolean isChaining() {
		boolean chaining = false;
		if(selectedCount > 0) {
			chaining = true;
		}
		return chaining;
	}

	private static int selectionCount() {
		return selectedCount;
	}
	
	private static int firstSelectedKind() {
		for(int i = 0; i < selectedCount; ++i) {
			byte piece;
			if((piece = pieceAt(selectedCells[i])) < 9) {
				return (int)piece;
			}
		}
		return 2;
	}

	private static int selectedAt(int index) {
		return selectedCells[(index < 0) ? (selectedCount + index) : index];
	}
	
	private static boolean isLegalTarget(byte code) {
		if(code < 2) {
			return false;
		}
		byte side = pieceSide(code);
		if(side == 3) {
			return false;
		}
		if(side == 5) {
			return true;
		}
		byte kind = pieceKind(code);
		if(kind == 15) {
			return true;
		}
		if(kind == 9 || kind == 10) {
			return true;
		}
		for(int i = selectedCount - 1; i >= 0; --i) {
			byte piece = pieceAt(selectedCells[i]);
			byte selectedKind = pieceKind(piece);
			byte selectedSide = pieceSide(piece);
			if(selectedKind == 15) {
				continue;
			}
			if(selectedSide == 5 && selectedKind == kind) {
				return true;
			}
			if(selectedKind != 9 && selectedKind != 10 && kind != selectedKind) {
				return false;
			}
		}
		return true;
	}
	
	private static boolean canAddToChain(int cell) {
		if(cell < 0 || cell >= 90 || cell % 10 == 9) {
			return false;
		}
		if(!hasFlag(cell, CELL_SETTLED)) {
			return false;
		}
		byte piece = pieceAt(cell);
		if(!isLegalTarget(piece)) {
			return false;
		}
		if(!isChaining()) {
			byte b4 = pieceKind(piece);
			return b4 >= 2 && b4 <= 10;
		}
		return !hasFlag(cell, CELL_SELECTED) && isReachable(selectedAt(-1), cell);
	}
	
	private static void selectCell(int cell) {
		cellFlags[cell] |= CELL_SELECTED;
		selectedCells[selectedCount++] = cell;
		postEvent(4, 0, cell);
	}
	
	private static void deselectCell(int cell) {
		if((cellFlags[cell] & CELL_SELECTED) != 0x0) {
			cellFlags[cell] &= (byte)-2;
			postEvent(4, 1, cell);
		}
	}
	
	private static void undoSelection() {
		if(selectedCount > 0) {
			deselectCell(selectedCells[--selectedCount]);
		}
	}
	
	private static void resetSelection() {
		for(int cell = 0; cell < 90; ++cell) {
			cellFlags[cell] = 0;
		}
		selectedCount = 0;
		clearPinFlags();
		postEvent(4, 2, 0);
	} 
	
   private static byte weightedRoll(byte[] weights, int count, int total) {
		// kindWeightTotal and sideWeightTotal hold the weight sums, so with a non-negative roll the loop
		// always returns. Example: weights {3, 1} and total 4 give 0 for rolls 0..2 and 1 for roll
		// 3. A total of 0 would divide by zero.
		int roll = randomNonNegative() % total;
		for(int i = 0; i < count; ++i) {
			roll -= (int)weights[i];
			if(roll < 0) {
				return (byte)i;
			}
		}
		return -1;
	}
   
	private static byte rollPieceCode() {
		byte kindIndex = weightedRoll(kindWeights, 9, kindWeightTotal);
		byte side = 0;
		if(kindIndex < 7) {
			side = weightedRoll(sideWeights, 3, sideWeightTotal);
		}
		// kindIndex is 0..8, so the kind is 2..10. Only kinds 2..8 get a side rolled; kinds 9 and 10 keep
		// side 0.
		return (byte)((kindIndex + 2) | side << 4);
	}
	
	private static void clearPinFlags() {
		for(int cell = 0; cell < 9 * 10; ++cell) {
			// -5 clears only bit 4, CELL_SETTLED.
			cellFlags[cell] &= (byte)-5;
		}
		boardDirty = true;
	}
	
	// walks the board bottom-up: lets pieces fall into empty cells and marks cells that cannot move any more
	private static void settleBoard(boolean dropOut) {
		boardDirty = false;
		for(int index = 0; index < 90; ++index) {
			cellFlags[index] &= (byte)-3;
		}
		for(int row = 9 - 1; row >= 0; --row) {
			for(int i = 0; i < 10; ++i) {
				// Visits columns 1, 3, 5, 7, 9 and then 0, 2, 4, 6, 8; for example i = 5 gives
				// (11 - 1) % 10 = 0.
				int col = ((i * 2 + 1) - (i * 2 + 1) / 10) % 10;
				int cell = row * 10 + col;
				if(dropOut && pieceSide(pieceAt(cell)) != 4 && pieceSide(pieceAt(cell)) != 3 && pieceKind(pieceAt(cell)) >= 2) {
					boolean unsupported = true;
					for(int dir = 2; dir <= 4; ++dir) {
						if(pieceAt(cellAtOffset(cell, dir)) >= 1) {
							unsupported = false;
							break;
						}
					}
					if(unsupported) {
						postEvent(22, (int)boardPieces[cell], cell);
					}
				}
				if(pieceAt(cell) == 1) {
					byte above = pieceAt(cell - 10);
					if(pieceSide(above) != 4 && pieceSide(above) != 3 && pieceKind(above) >= 2) {
						postEvent(2, (int)cell, 0);
						cellFlags[cell] |= 2;
					}
					else if(above != 1 && (pieceSide(above) == 4 || pieceSide(above) == 3 || pieceKind(above) < 2)) {
						boolean nothingAbove = true;
						for(int dir = 5; dir != 2; dir = (dir + 1) % 6) {
							if(pieceAt(cellAtOffset(cell, dir)) >= 1) {
								nothingAbove = false;
								break;
							}
						}
						// New pieces are rolled only when dropOut is false and every cell in
						// directions 5, 0 and 1 is below 1.
						if(nothingAbove && !dropOut) {
							byte code = rollPieceCode();
							postEvent(5, (int)cell, (int)code);
							cellFlags[cell] |= 2;
						}
						else {
							boolean pulled = false;
							for(int n = cell; !pulled && pieceAt(n) == 1; n += 10) {
								for(int dx = -1; dx < 2; dx += 2) {
									if(col + dx >= 0 && col + dx < 10) {
										int dir = (dx < 0) ? 5 : 1;
										int neighbour = cellAtOffset(n, dir);
										byte neighbourPiece = pieceAt(neighbour);
										if(pieceSide(neighbourPiece) != 4 && pieceSide(neighbourPiece) != 3 && pieceKind(neighbourPiece) >= 2 && (cellFlags[neighbour] & 2) == 0x0) {
											postEvent(2, n, dir);
											cellFlags[n] |= 2;
											pulled = true;
											break;
										}
									}
								}
							}
						}
					}
				}
				else {
					if(pieceSide(pieceAt(cell)) != 4 && pieceSide(pieceAt(cell)) != 3 && pieceKind(pieceAt(cell)) >= 2) {
						if(hasFlag(cell, CELL_SETTLED)) {
							continue;
						}
						// A movable piece gets bit CELL_SETTLED only if no in-board neighbour
						// in directions 2 to 4 is empty (1) or an unflagged movable piece. Rows
						// run bottom-up, so lower rows are already decided.
						boolean settled = true;
						for(int dir = 2; dir <= 4; ++dir) {
							int neighbour = cellAtOffset(cell, dir);
							if(neighbour >= 0 && neighbour < 90 && neighbour % 10 != 9) {
								byte neighbourPiece = pieceAt(neighbour);
								if(neighbourPiece == 1 || (pieceSide(neighbourPiece) != 4 && pieceSide(neighbourPiece) != 3 && pieceKind(neighbourPiece) >= 2 && !hasFlag(neighbour, CELL_SETTLED))) {
									settled = false;
									break;
								}
							}
						}
						if(settled) {
							addFlag(cell, CELL_SETTLED);
						}
					}
					else {
						addFlag(cell, CELL_SETTLED);
					}
				}
			}
		}
		postEvent(0, 0, 0);
	}

	private static void placeRandomPiece(int code) {
		int cell = randomNonNegative() % 90;
		for(int i = 0; i < 90; ++i) {
			byte piece;
			byte kind = pieceKind(piece = pieceAt(cell));
			if(kind >= 2 && kind < 9 && pieceSide(piece) == 0 && !hasFlag(cell, CELL_SELECTED)) {
				setPiece(cell, code);
				postEvent((code == 9) ? 8 : 21, cell, (int)kind);
				return;
			}
			cell = (cell + 1 < 90) ? (cell + 1) : ((cell + 1) % 90);
		}
	}

	private static void placePieces(int code, int count) {
		while(--count >= 0) {
			placeRandomPiece(code);
		}
	}

	private static void clearNextDiagonal() {
		boolean started = false;
		// Walks staggered diagonals. For diagonal = 3 it visits rows 3, 2, 2, 1, 1, 0, 0 in columns
		// 0..6, because the row drops after each even column.
		for(int diagonal = 0; diagonal < 9 + 9 - 2; ++diagonal) {
			int row = diagonal;
			NextCell:
			for(int col = 0; col < 9; ++col) {
				if(row < 9) {
					int cell = toCellIndex(col, row);
					byte piece = pieceAt(cell);
					if(piece >= 2) {
						if(!started) {
							started = true;
							postEvent(1, 0, 0);
						}
						postEvent(6, (int)piece, cell);
					}
				}
				if((col & 0x1) == 0x0) {
					--row;
				}
				if(row < 0) {
					break NextCell;
				}
			}
			if(started) {
				break;
			}
		}
	}

public static int[] tableValues;
public static int loadLength;
public static int loadOffset;
// PNG chunk type names
public static final byte[] IEND_CHUNK = "IEND".getBytes();
public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
public static byte[] pngBuffer = new byte[91291];
public static byte[] pngBackBuffer = new byte[91291];
public static int readPos = 0;
public static int writePos = 0;
public static int chunkPos = 0;
public static int stepSize = 1;
public static int keyCode;
public static int heldKey = -1;
public static int lastKey = -1;
public static int frameTime;
public static int lastFrameTime;
public static int deltaTime;
public static int elapsedTime;
public static int nowTick;
public static int pointerX;
public static int pointerY;
public static int pointerState;
public static boolean pausedFlag;
public static boolean soundFlag;
public static boolean vibrateFlag;
public static DataInputStream resourceInput;
public static boolean loadingFlag;
public static boolean exitRequested = false;
public static DataOutputStream saveOutput;
public static DataInputStream saveInput;
public static boolean running;
public static int[] counters = new int[5];
public static int cursorIndex;
public static int menuTop;
public static int menuScroll;
public static int menuLeft;
public static int menuRight;
public static int menuItemHeight;
public static int menuItemWidth;
public static int textWidth;
public static String statusText;
public static int boxLeft;
public static int boxTop;
public static int boxBottom;
// state stack, stateDepth is its depth
public static int[] stateStack;
public static int stateDepth;
// ring buffer of queued messages
public static String[] messageQueue;
public static int lastShownMessage;
public static int nextMessageSlot;
// per-cell animation flags: high nibble is the effect, low nibble its direction or kind
public static byte[] cellAnimFlags;
public static int cooldownStart;
public static int nextFlashTick;
public static int nextRingTick;
public static int displayedScore;
public static String scoreText;
public static int timeBarFill;
public static int goalBarFill;
public static int popupProgress;
public static int slideProgress;
public static int pulseSize;
public static int titleProgress;
public static int[] cursorDrawPos;
public static int effectTimer;
public static int resultIndex;
public static int goalBarX;
public static int goalBarY;
public static int goalBarOrientation;
public static int goalBarLength;
public static int timeBarX;
public static int timeBarY;
public static int timeBarOrientation;
public static int timeBarLength;
public static int boardLeft;
public static int[] rectBuffer;
public static int[] frameTable;
public static int[] paletteTable;
public static int alertStartTick;
public static int alertLabel;
public static int currentWorld;
public static byte[] sceneryOffsets;
public static int textLabel;
public static int titleLabel;
public static int titleFrame;
public static int levelTimeLimit;
public static int levelTime;
public static int chainedPieces;
public static int goalPieces;
public static String levelName;
public static int currentScore;
public static int tickStep;
public static int selectedGold;
public static int lastGoldCell;

private static void applyEvent(int action, int arg1, int arg2) {
	if (action == 2) {
		int neighbor = cellAtOffset(arg1, arg2);
		setPiece(arg1, pieceAt(neighbor));
		setPiece(neighbor, 1);
		boardDirty = true;
		return;
	}
	if (action == 5) {
		setPiece(arg1, arg2);
		boardDirty = true;
		return;
	}
	if (action == 6) {
		byte v;
		if (pieceSide(v = pieceAt(arg2)) == 4) {
			postEvent(15, arg2, 0);
		}

		for (int i = 0; i < 6; ++i) {
			int n;
			if ((n = cellAtOffset(arg2, i)) >= 0 &&
			    n < 90 && pieceSide(v =
			        pieceAt(n)) == 3) {
				setPiece(n,
				    pieceKind(v));
				postEvent(9, n, 0);
			}
		}

		boardPieces[arg2] = 1;
		boardDirty = true;
		return;
	}
	if (action == 22) {
		setPiece(arg2, 1);
	}
}

// trade a tenth of the time limit for rerolling every plain piece
private static void advanceQueue() {
	// Does nothing unless more than a tenth of the time remains; with limit 1000 and 950
	// run, 50 <= 100, so no reroll.
	if(levelTimeLimit- levelTime<=(levelTimeLimit/10)){
		return;
	}
	levelTime+=(levelTimeLimit/10);
	resetSelection();
	for(int i=0;i<90;i++){
		byte piece;
		if((piece=pieceAt(i))>=2&&pieceSide(piece)==0){
			setPiece(i,rollPieceCode());
			postEvent(10,0,0);
		}
	}
}
// start an empty state stack
private static void clearStates() {
	stateDepth = 0;
	stateStack = new int[16];
}
// replace the top state
private static void replaceState(int state) {
	stateDepth--;

	pushState(state);
}
private static void pushState(int state) {
	stateStack[stateDepth++] = state;

	enterState(state, false);
}
// step back to the previous state and return it
private static int popState() {
	// Removes the top and re-enters the state under it with the flag set; with an empty stack
	// currentState gives -1.
	stateDepth--;

	int state;
	enterState(state = currentState(), true);

	return state;
}
private static int currentState() {
	if (stateDepth <= 0) {
		return -1;
	}

	return stateStack[stateDepth - 1];
}
private static void initMessages() {
	messageQueue = new String[8];
	for (int i = 0; i < 8; ++i) {
		messageQueue[i] = "";
	}
	lastShownMessage = 0;
	nextMessageSlot = 1;
	messageDueTick = 0;
}
private static void releaseMessages() {
	for (int i = 0; i < 8; ++i) {
		messageQueue[i] = null;
	}
	messageQueue = null;
}
// draw the message dialog, growing it from the centre while it opens
private static void drawMessageDialog() {
	drawPlayScreen();

	int x = dialogX;
	int y = dialogY;
	int width = dialogWidth;
	int height = dialogHeight;
	if (stateTime < 250) {
		x += width / 2;
		width = 18 + (stateTime * (width - 18)) / 250;
		x -= width / 2;
		y += height / 2;
		height = 18 + (stateTime * (height - 18)) / 250;
		y -= height / 2;
	}
	drawBorderedBox(26, x, y, width, height,
	    4341354);
	if (stateTime >= 250) {
		x += 9;
		y += 9;
		width -= 18;
		height -= 18;
		setClipRect(x, y, width, height);
		drawGraphics.setColor(14933653);
		drawTextLines(boxFontKey, drawX, drawY, topLine);
		setClipRect(0, 0, 240, 320);
	}
	boolean flag = false;
	if (topLine > 0) {
		flag = true;
	}
	boolean flag1 = false;
	// The right arrow shows while a later line can still be the top line.
	if (topLine < topLineCount - 1) {
		flag1 = true;
	}
	drawScrollArrows(flag, flag1);
}
private static boolean tryAdvanceMessage(int now) {
	// The ring is empty when the slot after lastShownMessage (last shown) is nextMessageSlot (next free); initMessages
	// starts at 0 and 1 for that reason.
	if ((lastShownMessage + 1) % 8 == nextMessageSlot) {
		return false;
	}

	// A nonzero now must reach the delay stored with the last queued message; now = 0 skips the wait.
	if (now != 0 && messageDueTick > 0) {
		if (now < messageDueTick) {
			return false;
		}

	}

	messageDueTick = 0;
	++lastShownMessage;
	lastShownMessage %= 8;

	showMessageBox(messageQueue[lastShownMessage]);
	pushState(
	    8);
	return true;
}
private static void showMessageBox(String s) {
	drawTextBox(0, s, 4, 53, 232, 213,
		    13, 13, 0, true);
}
private static void enqueueMessage(String s, int dueTick) {
	messageQueue[nextMessageSlot] = s;
	messageDueTick = dueTick;
	++nextMessageSlot;
	nextMessageSlot %= 8;

	if (dueTick == 0) {
		tryAdvanceMessage(0);
	}
}
private static boolean hasPendingMessage() {
	boolean flag = false;
	if (messageDueTick != 0 || (lastShownMessage + 1) % 8 != nextMessageSlot) {
		flag = true;
	}

	return flag;
}
// free the board buffers
private static void releaseBoardView() {
	cellAnimFlags = null;
	rectBuffer = null;
	cursorDrawPos = null;
	frameTable = null;
	paletteTable = null;
	sceneryOffsets = null;
}
// allocate the board buffers and load the frame tables
private static void initBoardView() {
	if (cellAnimFlags == null) {
		cellAnimFlags = new byte[10 * 9];
	}

	for (int i = 0; i < 10 * 9; ++i) {
		cellAnimFlags[i] = 0;
	}

	if (rectBuffer == null) {
		rectBuffer = new int[4];
	}

	if (cursorDrawPos == null) {
		cursorDrawPos = new int[2];
	}

	if (frameTable == null) {
		frameTable = readIntChunk(dataInts[229],
		    dataInts[230],
		    dataInts[231],
		    null);
	}
	if (paletteTable == null) {
		paletteTable = readIntChunk(dataInts[226],
		    dataInts[227],
		    dataInts[228],
		    null);
	}
	if (sceneryOffsets == null) {
		sceneryOffsets = readChunk(0, 5942, 6, null);
	}

	currentWorld = 0;
	refreshStateView();
}
// free the board buffers
private static void clearBoardView() {
	cellAnimFlags = null;
	rectBuffer = null;
	cursorDrawPos = null;
	frameTable = null;
	paletteTable = null;
	sceneryOffsets = null;
}
// lay out the board panel and refresh the view of the current state
private static void refreshStateView() {
	layoutHud();

	switch (currentState()) {
		default :
		break;
		case 3 :
		showTextScreen(textLabel, titleLabel,
			    titleFrame);
		break;
		case 13 :
		setResultMessage(resultIndex, false);
		break;
		case 10 :
		showLevelMessage(optionBytes[3], false);
		break;
		case 11 :
		showLevelMessage(optionBytes[3], true);
		break;
	}

}
private static void layoutHud() {
	int i = 0;
	// Levels whose code is a multiple of 10 use wider spacing and have no goal row, so goalBarY
	// is set only otherwise.
	if ((optionBytes[3] % 10) == 0) {
		i = 11;
	} else {
		i = 8;
	}

	int l = 21 + i;
	if ((optionBytes[3] % 10) != 0) {
		goalBarY = l;
		l +=
		    13 + i;
	}

	boardTop = l;
	timeBarY = l +
	    (238 + i);

	goalBarY +=
	    6;
	timeBarY += (((optionBytes[3] % 10) == 0) ? 27 : 15) >> 1;
	boardLeft = 7;
	goalBarLength = 210;
	goalBarX = (240 - goalBarLength) >> 1;
	timeBarLength = (goalBarLength - 15) - 14;
	timeBarX =
	    goalBarX +
	    15;
	goalBarOrientation = 0;
	timeBarOrientation = 0;
}
// apply a board event to the per-cell animation flags
private static void applyCellEvent(int action, int arg1, int arg2) {
	if(action==1){
		refreshEffectsUntil(nowTick);
		cooldownStart = nowTick;
		if(arg1 >0) cooldown =nowTick+512;
		else cooldown =nowTick+128;
		return;
	}
	if(action==6){
		cellAnimFlags[arg2]=(byte)(0x70|arg1);
		return ;
	}
	if(action==0){
		return;
	}
	if(action==2){
		cooldown =nowTick+128;
		cellAnimFlags[arg1]=(byte)(0x20|arg2);
		cooldownStart = nowTick;
		return;
	}
	if(action==4){
		int size=selectionCount();
		if(arg1==1){
			size++;
		}
		boolean onWave = false;
		if(size>=6){
			size-=6;
			if(size%3==0){
				onWave =true;
			}
		}
		if(arg1==0){
			addPulseEffect(arg2,nowTick);
			if(onWave){
				addWaveEffect(arg2);
			}
		}else if(arg1==1 && onWave){
			removeWaveEffect(arg2);
		}
		return;
	}
	if(action==5){
		cellAnimFlags[arg1]=38;
		return;
	}
	if (action == 7) {
		cooldown = nowTick + 128;
		cooldownStart = nowTick;
		cellAnimFlags[arg1] = (byte) (0x20 | arg2);
		int destIdx;
		if ((destIdx = cellAtOffset(arg1, arg2)) >= 0 &&
		    destIdx < 90) {
			cellAnimFlags[destIdx]= (byte)(0x20|((arg2+3)%6));
		}

		return;
	}
	if(action==8){
		cellAnimFlags[arg1]= (byte)(0x40|arg2);
		return ;
	}
	if(action==21){
		cellAnimFlags[arg1]= (byte)(0x80|arg2);
		return ;
	}
	if(action==9){
		cellAnimFlags[arg1]=(byte)(80);
		return ;
	}
	if(action==15){
		addGlowEffect(arg1,nowTick);
		return ;
	}
	if(action==10){
		for(int i=0;i<90;i++){
			cellAnimFlags[i]=0;
		}
		return ;
	}
	if(action==14){
		addScoreEffect(nowTick,lastGoldCell,multiplierFor(selectedGold));
		return;
	}
	if(action==19){
		alertStartTick =nowTick;
		if(arg2 >=500000){
			alertLabel =106;
		}else if(arg2 >=100000){
			alertLabel =105;
		}else if(arg2 >=25000){
			alertLabel =104;
		}else alertStartTick =0;
		addComboEffect(nowTick,arg1, arg2);
		if ((optionBytes[3] % 10) != 0) {
			drawClippedBlock(134, goalBarX, goalBarY,
				     goalBarOrientation,
				     goalBarLength,
				     chainedPieces,
				     chainedPieces +
				     selectionCount(), goalPieces);

		}
		return ;
	}
	if(action==17){
		addBlinkEffect(arg1, nowTick);
		return;
	}
	if(action==18){
		addBlinkEffect(arg1, nowTick);
		return;
	}
	if(action==22){
		addLabelEffect(arg2,arg1, nowTick);
		return;
	}
}
private static void resetHud() {
	displayedScore = currentScore;
	scoreText = ":";
	scoreText += formatNumber(displayedScore);
	if (goalPieces > 0) {
		goalBarFill = chainedPieces * 4096
		    /
		    goalPieces;
	}
	if (levelTimeLimit > 0) {
		timeBarFill = (levelTime * 4096)
		    /
		    levelTimeLimit;
	}
	cooldown = 1;
	nextFlashTick = 0;
	nextRingTick = 0;
	popupProgress = 0;
	slideProgress = 0;
	pulseSize = 4096 * 240;
	titleProgress = 0;
	alertStartTick = 0;
	alertLabel = -1;
	fallEffectAccum = 0;

	int j = cursor % 10;
	cursorDrawPos[1] = (cursor /
			    10) * 25
	    + (j & 1) * 12 + boardTop;

	cursorDrawPos[0] = (j * 25) + boardLeft;

	// kept in fixed point with 12 fraction bits
	cursorDrawPos[0] <<= 12;
	cursorDrawPos[1] <<= 12;
	effectTimer = 0;
}
// advance board animations and time based state
private static void updateTimers() {

	if (cooldown > 0 && nowTick > cooldown) {
		cooldown = 0;
		cooldownStart = 0;
		for (int i = 0; i < (9 * 10); ++i) {
			cellAnimFlags[i] = 0;
		}
	}

	// Unlike resetHud this divides without a guard, so goalPieces must be nonzero, and levelTimeLimit
	// too unless the level result is 2.
	int k = (chainedPieces * 4096)
	    /
	    goalPieces;

	// Bars are 12-bit fixed point fractions that rise by 2 * tickStep and fall by tickStep per
	// call.
	if (goalBarFill < k) {
		goalBarFill =
		    min(
		    goalBarFill + 2 * tickStep, k);
	}
	if(checkLevelResult()!=2){
		k = (levelTime * 4096)
		    /
		    levelTimeLimit;
		if (timeBarFill < k) {
			timeBarFill = min(timeBarFill+2*tickStep,k);
		}else if(timeBarFill>k){
			timeBarFill =max(timeBarFill-tickStep,k);
		}
	}else{
		timeBarFill+=2*tickStep;
		if(timeBarFill>4096) timeBarFill=4096;
	}
	if(cooldown<=0){
		int k2;
		byte piece;
		if ((nextFlashTick < nowTick) &&
		    ((piece = pieceAt(k2 = randomNonNegative() % (9 * 10))) >= 2) &&
		    (pieceSide(piece) == 0)) {
			{
				nextFlashTick =
				    (nowTick +
				     2048);
				addFlashEffect(k2, nowTick);

			}
		}if(nextRingTick<nowTick&&pieceSide(pieceAt(k2= randomNonNegative()%(9*10)))==3){
				nextRingTick = (nowTick + 2048);
				addRingEffect(k2,nowTick);
			}
	}
}
// advance the per-state animations, now is the current tick
private static void updateStateEffects(int state, int now) {
	switch (state) {
		default :
		break;
		case 5 :
		case 6 :
		case 7 :
		case 8 :
		case 9 :
		{
			int count = selectionCount();
			if (selectedGold > 0 && count > 0) {
				// Accumulates selectedGold percent per selected cell in 4096ths; each whole 4096
				// spawns one effect, e.g. 5 cells at rate 10 add 2048, one effect every two calls.
				fallEffectAccum += count * selectedGold * 4096 / 100;
				while (fallEffectAccum >= 4096) {
					addFallEffect(now, selectedAt(randomNonNegative() % count));
					fallEffectAccum -= 4096;
				}
			}
			if (displayedScore < currentScore) {
				displayedScore = moveTowards(displayedScore, currentScore, 128, 10);
				scoreText = ":";
				scoreText += formatNumber(displayedScore);
			}
			updateEffects(now, 25);
			int col = cursor % 10;
			int y = cursor / 10 * 25 + (col & 1) * 12 + boardTop;
			int x = col * 25 + boardLeft;
			stepTowardTarget(cursorDrawPos, x, y, 1024, 4096);
			return;
		}
		case 10 :
		case 11 :
		case 18 :
		case 20 :
		case 22 :
		case 24 :
		popupProgress = moveTowards(popupProgress, 4096, 409, 64);
		slideProgress = moveTowards(slideProgress, 0, 409, 64);
		titleProgress = moveTowards(titleProgress, 0, 409, 64);
		return;
		case 12 :
		case 21 :
		case 23 :
		popupProgress = moveTowards(popupProgress, 0, 409, 64);
		slideProgress = moveTowards(slideProgress, 4096, 409, 64);
		pulseSize = moveTowards(pulseSize, 0, 1024, 7680);
		titleProgress = moveTowards(titleProgress, 4096, 409, 64);
		break;
	}

}
private static void expireAlert() {
	if (alertStartTick > 0) {
		if (alertStartTick + 400 < nowTick) {

			int j;
			if ((j = nowTick - 3000) < alertStartTick) {
				alertStartTick = j;
			}
		}
	}
}
// draw the cell board with overlay drawn on top
private static void drawBoard(boolean withHud) {
	drawBoardLayers();

	drawOverlay(withHud);
}
private static void drawBoardLayers() {
	drawBoardBackground();

	drawCells(false);
	drawCellIcons();
}
// draw overlays on top of the cursor layer
private static void drawOverlay(boolean withHud) {
	int state = currentState();

	drawCellEffects();
	int selecting = selectionCount() > 0 ? 1 : 0;

	if (state == 6 &&
	    selecting != 0) {
		drawSelectionHighlights();
		drawCursorFrame(2, 9,
			    4);
	}
	drawEffects(nowTick, 0);

	if (state == 6 &&
	    selecting != 0) {
		refreshSelectedCells();
	}
	if (state == 6 &&
	    selecting == 0) {
		drawCursorFrame(2, 3,
			    4);
	}
	drawEffects(nowTick, 1);
	if (withHud) {
		drawHudBars();
		drawEffects(nowTick,3);
	}

	drawEffects(nowTick, 2);
	if (alertStartTick > 0 && nowTick < alertStartTick + 3000) {
		drawAnimatedText(labels[alertLabel],
		    1024, 0,
		    nowTick - alertStartTick, 3000,
		    true);
	}
}
// paint the decorated board background tile
private static void drawBoardBackground() {
	// Indexes with currentWorld - 1, so currentWorld must be at least 1 here.
	drawBoardBackground(frameTable[currentWorld - 1] + 4,
	    paletteTable[35 + currentWorld - 1]);

}
// draw the occupied cells; with onlyAnimating set only those that are animating
private static void drawCells(boolean onlyAnimating) {
	for (int row = 0; row < 9; ++row) {
		for (int col = 0; col < 10; ++col) {
			int cell = col + row * 10;
			byte piece;
			if ((piece = boardPieces[cell]) < 1) {
				continue;
			}
			byte animFlags;
			// With onlyAnimating set, cells with no effect in the high nibble are skipped.
			if (((animFlags = cellAnimFlags[cell]) & 0xf0) == 0 &&
			    onlyAnimating) {
				continue;
			}

			drawFrame(61, boardLeft +
			            (col * 25),
			           boardTop +
			            (row *
			             25)
			            +
			            ((col & 1) * 12), 0, 0);
		}

	}

}
// sprite of a dropped-out piece code, as drawn on the board
private static int labelSprite(int code) {
	return cellSpriteIndex(pieceKind((byte) code));
}
private static int cellSpriteIndex(int kind) {
	if (kind == 10) {
		// Kind 10 cycles through 5 variants every 100 of nowTick and then holds variant 0, e.g.
		// 320 gives sprite 73.
		int variant = (nowTick / 100) % 10;
		if (variant >= 5) {
			variant = 0;
		}
		return 62 + (kind - 2) + variant;
	}
	return 62 + (kind - 2);
}
// draw a single piece sprite
private static void drawCell(int index) {
	byte kind;
	if ((kind = pieceKind(pieceAt(index)))
	    <= 1) {
		return;
	}

	int col = index % 10;
	int y = boardTop + ((index /
	            10) *
	           25) +
	    ((col & 1) * 12);
	int x = boardLeft + (col * 25);

	if (kind == 15) {
		drawWanderer(x - 2, y - 2);
		return;
	}
	byte side = pieceSide(pieceAt(index));
	drawFrame(cellSpriteIndex(kind), x + 1, y + 1, 0, 0);
	if(side >=1&&side <=5) drawFrame(75+(side-1),x+1,y+1,0,0);
}
private static void drawCellIcons() {
	for (int row = 0; row < 9; row++) {
		for (int col = 0; col < 10; col++) {
			int cellIndex;
			byte kind = pieceKind(pieceAt(cellIndex = toCellIndex(col, row)));
			if ((cellAnimFlags[cellIndex] & 0xf0) != 0) {
				continue;
			}
			int x = boardLeft + (col * 25);
			int y = boardTop + ((row * 25)) +
			    ((col & 1) * 12);
			if (kind == 15) {
				continue;
			}
			if (kind <= 1 || kind > 10) {
				continue;
			}
			byte side = pieceSide(pieceAt(cellIndex));
			drawFrame(cellSpriteIndex(kind), x + 1, y + 1, 0, 0);
			if (side >= 1 && side <= 5) {
				drawFrame(75 + (side - 1), x + 1, y + 1, 0, 0);
			}
		}
	}
}
private static void drawCellEffects() {
	int wandererX = -1;
	int wandererY = -1;
	for (int cell = 0; cell < 9 * 10; ++cell) {
		byte animFlags;
		if (((animFlags = cellAnimFlags[cell]) == 0)) {
			byte kind;
			if ((kind = pieceKind(pieceAt(cell))) == 10) {
				int col = cell % 10;
				int y = boardTop + ((cell /
				            10) *
				           25) +
				    ((col & 1) * 12);
				int x = boardLeft + (col * 25);
				drawFrame(cellSpriteIndex(kind), x + 1, y + 1, 0, 0);
			} else if (kind == 15) {
				int col = cell % 10;
				int y = boardTop + ((cell /
				            10) *
				           25) +
				    ((col & 1) * 12);
				int x = boardLeft + (col * 25);
				drawWanderer(x - 2, y - 2);
			}
		}
	}

	if (cooldown > 0) {
		int now = nowTick;
		if (now >= cooldown) {
			now = cooldown - 1;
		}
		// animation progress from 0 to 64
		int progress = ((now - cooldownStart) << 6) /
		    (cooldown - cooldownStart);
		int remaining = 64 - progress;
		for (int i = 0; i < 9; ++i) {
			for (int j = 0; j < 10; ++j) {
				int cellIndex;
				byte kind = pieceKind(pieceAt(cellIndex = toCellIndex(j, i)));
				byte flags;
				if ((flags = cellAnimFlags[cellIndex]) == 0) {
					continue;
				}
				int effect = flags & 0xf0;
				int x = boardLeft + (j * 25);
				int y = boardTop + ((i * 25)) +
				    ((j & 1) * 12);
				if (effect == 32) {
					if (kind <= 1) {
						continue;
					}
					int dir = flags & 0xf;
					++x;
					++y;
					if (dir == 6) {
						int step = ((((24) * (remaining))) >> 6);
						byte side = pieceSide(pieceAt(cellIndex));
						drawFrameOffset(cellSpriteIndex(kind),
						    x, y, 0, 24, 24 - step, 0,
						    step);
						if(side>=1&&side<=5) drawFrameOffset(75+(side-1),x,y,0,24,24-step,0,step);
						continue;
					}

					// slide in from the neighbouring cell in direction dir
					int idx;
					int destCol = (idx = cellAtOffset(cellIndex, dir)) % 10;
					int destY = (idx / 10) * 25 + (destCol & 1) * 12 + boardTop;
					int destX = (destCol * 25) + boardLeft;
					++destX;
					++destY;

					// Blends own cell and neighbour by progress/64, so the sprite starts on the
					// neighbour and slides home; at progress = 16 it has gone a quarter of the way.
					int slideX = (progress * x + remaining * destX) >> 6;
					int slideY = (progress * y + remaining * destY) >> 6;
					if (kind == 15) {
						wandererX = slideX - 2;
						wandererY = slideY - 2;
						continue;
					}
					byte side =pieceSide(pieceAt(cellIndex));
					drawFrame(cellSpriteIndex(kind), slideX, slideY, 0, 0);
					if(side>=1&&side<=5) drawFrame(75+(side-1),slideX,slideY,0,0);
					continue;
				}
				if (effect == 112) {
					++x;
					++y;
					int burstStep;
					// burstStep = progress * 6 >> 6 steps through frames 79..84; the piece sprite shows only
					// for the first two steps, e.g. progress = 21 gives burstStep = 1.
					if ((burstStep = (((progress * 6)) >> 6)) < 2) {
						drawFrame(62 +
						    ((flags & 0xf) -
						    2), x, y, 0, 0);
					}

					drawFrame(79 + burstStep, x, y, 0, 0);
				} else if ((effect == 64) || (effect == 128)) {
					++x;
					++y;
					// Runs the frames backwards as remaining falls: remaining = 64 gives step = 5, and below 2 the
					// piece gives way to sprite 69 or 70.
					int step = (((((remaining) - (1)) * (6)) >>
					           6));
					if (step >= 6) {
						step = 5;
					}
					int frame;
					if (step >= 2) {
						frame = 62 + ((flags & 0xf) -
						    2);
					} else {
						int frameShift = 0;
						if (effect == 64) {
							frameShift = 1;
						}

						frame = 70 -
						    frameShift;
					}

					drawFrame(frame, x, y, 0, 0);
					drawFrame(79 + step, x, y, 0, 0);
				} else if (effect == 80) {
					int burstStep;
					int frame;
					if ((burstStep =
					            (((progress
					           * 6)) >>
					          6)) < 2) {
						frame = 77;
					} else {
						frame = 62 +
						    (kind - 2);
					}

					drawFrame(frame, x + 1, y + 1, 0, 0);
					{
						drawFrame(85 + burstStep, x - 6, y - 6, 0, 0);
					}
				}
			}

		}

		if (wandererX >= 0 && wandererY >= 0) {
			drawWanderer(wandererX,
			    wandererY);
		}

	}

}

    public static int[] workInts;
    public static int readEnd;
    public static int chunkLength;
    public static int chunkOffset;
    public static int loadedPercent = 0;
    public static int loadingDrawn = 0;
    public static int screenState;
    public static int nextState;
    public static int keyStates;
    public static int lastTick;
    public static int keyRepeat;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean paused = false;
    public static int menuColumn;
    public static int selectionX;
    public static int selectionY;
    public static int dragStartX;
    public static int dragStartY;
    public static int hudX;
    public static int hudY;
    public static int fadeLevel;
    public static int blinkCounter;
    public static int currentMusic;
    public static int arrowSpacing;
    public static int arrowY;
    public static int messageIndex;
    public static boolean messageWithRank;
    public static int infoPage;
    public static int[] effectSlots;
    public static int markerPoints;
    public static int warningTime;
    public static int shiftX;
    public static int shiftY;

    private static void drawWanderer(int x, int y) {
        int drawX = x + shiftX;
        int drawY = y + shiftY;
        // For example, optionBytes[3] of 25 gives frame 129.
        drawFrame(128 + optionBytes[3] / 10 - 1, drawX, drawY, 0, 0);
        int cell = getWandererCell();
        if (hasFlag(cell, CELL_SELECTED)) {
            drawFrame(105 + nowTick / 96 % 4, drawX, drawY, 0, 0);
        }
        if (warningTime > 0) {
            int phase = warningTime % 600;
            drawFrame(109 + phase * 4 / 600, drawX, drawY, 0, 0);
        }
    }

    private static void drawCursorFrame(int margin, int lineWidth, int corner) {
        int phase;
        if ((phase = nowTick % 1024) > 512) {
            phase = 1024 - phase;
        }
        int color;
        if (selectionCount() > 0) {
            int kind = firstSelectedKind() - 2;
            color = interpolateColor(paletteTable, kind * 5, 5, phase, 512);
        } else {
            color = blendColor(0, 16777215, phase * 256 / 512);
        }
        // cursorDrawPos holds 12-bit fixed point. The box is 25 pixels plus margin on each side plus
        // 1; for example, margin 2 gives 30.
        drawRoundedFrame((cursorDrawPos[0] >> 12) - margin, (cursorDrawPos[1] >> 12) - margin, 25 + (margin << 1) + 1, 25 + (margin << 1) + 1, lineWidth, corner, color, 0);
    }

    private static int cellIntensity(int index, int limit) {
        // Cells further along the chain swing further, up to limit, which keeps wave * limit / 8
        // within the five gradient colours.
        return min(index, limit);
    }

    private static void drawSelectionHighlights() {
        int count;
        if ((count = selectionCount()) > 0) {
            for (int i = 0; i < count; i++) {
                int cell = selectedAt(i);
                int column = cell % 10;
                // odd columns are shifted down by half a cell
                int y = cell / 10 * 25 + (column & 1) * 12 + boardTop;
                int x = column * 25 + boardLeft;
                drawGraphics.setColor(0);
                drawGraphics.drawRect(x, y, 25, 25);
                int intensity;
                if ((intensity = cellIntensity(i, 8)) > 4096) {
                    intensity = 4096;
                }
                int wave;
                if ((wave = ((nowTick - i * 200) % 2000 << 12) * 4 / 2000) > 8192) {
                    wave = 16384 - wave;
                }
                wave -= 4096;
                int shift = wave * intensity / 8;
                int kind;
                if ((kind = firstSelectedKind() - 2) >= 0 && kind < 7) {
                    int color = interpolateColor(paletteTable, kind * 5, 5, shift + 4096, 8192);
                    drawGraphics.setColor(color);
                    drawGraphics.fillRect(x + 1, y + 1, 24, 24);
                }
            }
        }
    }

    private static void refreshSelectedCells() {
        int count;
        if ((count = selectionCount()) > 0) {
            for (int i = 0; i < count; i++) {
                drawCell(selectedAt(i));
            }
        }
    }

    private static void drawHudBars() {
        drawScore();
        boolean blinkOff = false;
        if (isTimeLow() && currentState() == 6) {
            // the blink interval shortens as the remaining time runs out
            if (abs(blinkCounter) <= tickStep) {
                blinkCounter = -(blinkCounter < 0 ? -1 : 1) * ((levelTimeLimit - levelTime) * 900 / 15000 + 100);
            } else {
                blinkCounter -= (blinkCounter < 0 ? -1 : 1) * tickStep;
            }
            blinkOff = blinkCounter < 0;
        }
        if (optionBytes[3] % 10 == 0) {
            drawBarFrame(143, timeBarX, timeBarY, timeBarOrientation, timeBarLength);
            drawRotatedFrame(143, timeBarX, timeBarY, 0, -4, timeBarOrientation, timeBarOrientation);
            // goalPieces and levelTimeLimit must be nonzero. Only the score marker is clamped to the
            // bar's end.
            int timePos = timeBarLength * levelTime / levelTimeLimit;
            timePos -= 7;
            if (!blinkOff) {
                drawRotatedFrame(128 + optionBytes[3] / 10 - 1, timeBarX, timeBarY, timePos, -15, timeBarOrientation, 0);
            }
            int scorePos;
            if ((scorePos = timeBarLength * markerPoints / goalPieces) > timeBarLength) {
                scorePos = timeBarLength;
            }
            scorePos -= 7;
            drawRotatedFrame(146, timeBarX, timeBarY, scorePos, -13, timeBarOrientation, 0);
            return;
        }
        drawBarWithFill(139, timeBarX, timeBarY, timeBarOrientation, timeBarLength, timeBarFill, 4096, false, blinkOff);
        drawBarWithFill(134, goalBarX, goalBarY, goalBarOrientation, goalBarLength, goalBarFill, 4096, true, false);
    }

    private static void drawScore() {
        drawDigits(scoreText, 120, 1, 17);
    }

    private static void drawBarFrame(int frame, int x, int y, int orientation, int length) {
        int capWidth = getFrameWidth(frame);
        getFrameWidth(frame);
        int endWidth = getFrameWidth(frame + 2);
        int segmentWidth = getFrameWidth(frame + 1);
        int segmentHeight = getFrameHeight(frame + 1);
        int pos = length - endWidth;
        int top = -(segmentHeight >> 1);
        drawRotatedFrame(frame + 2, x, y, pos, top, orientation, orientation);
        while (true) {
            // Segments are tiled leftwards from the end piece until one passes capWidth / 2. That
            // last segment is drawn again after clipRotatedRect, and the full 240x320 clip is
            // restored so later drawing is not cut.
            if ((pos -= segmentWidth) < capWidth / 2) {
                clipRotatedRect(x, y, capWidth / 2, -(segmentHeight >> 1), segmentWidth, segmentHeight, orientation);
                drawRotatedFrame(frame + 1, x, y, pos, top, orientation, orientation);
                setClipRect(0, 0, 240, 320);
                return;
            }
            drawRotatedFrame(frame + 1, x, y, pos, top, orientation, orientation);
        }
    }

    private static void drawProgressBar(int frame, int x, int y, int orientation, int length, int value, int maxValue, boolean withKnob, boolean solid) {
        int capWidth = getFrameWidth(frame);
        int capOffset = getFrameWidth(frame);
        int endWidth = getFrameWidth(frame + 2);
        getFrameWidth(frame + 4);
        int segmentWidth = getFrameWidth(frame + 3);
        int segmentHeight = getFrameHeight(frame + 3);
        int top = -(segmentHeight >> 1);
        int pos;
        if (withKnob) {
            pos = (capWidth >> 1) + (length - (capWidth >> 1) - endWidth) * value / maxValue;
            drawRotatedFrame(frame + 4, x, y, pos, top, orientation, orientation);
        } else {
            pos = capWidth + (length - endWidth - capWidth) * value / maxValue;
        }
        if (solid) {
            drawGraphics.setColor(12554080);
            if (orientation == 0) {
                drawGraphics.fillRect(x, y - segmentHeight / 2, pos, segmentHeight);
            } else {
                drawGraphics.fillRect(x - segmentHeight / 2, y - pos, segmentHeight, pos);
            }
            drawRotatedFrame(frame, x, y, 0, -capOffset / 2, orientation, 0);
            return;
        }
        while (true) {
            if ((pos -= segmentWidth) < capWidth / 2) {
                clipRotatedRect(x, y, capWidth / 2, -(segmentHeight >> 1), segmentWidth, segmentHeight, orientation);
                drawRotatedFrame(frame + 3, x, y, pos, top, orientation, orientation);
                setClipRect(0, 0, 240, 320);
                drawRotatedFrame(frame, x, y, 0, -capOffset / 2, orientation, 0);
                return;
            }
            drawRotatedFrame(frame + 3, x, y, pos, top, orientation, orientation);
        }
    }

    private static void drawBarWithFill(int frame, int x, int y, int orientation, int length, int value, int maxValue, boolean withKnob, boolean solid) {
        drawBarFrame(frame, x, y, orientation, length);
        drawProgressBar(frame, x, y, orientation, length, value, max(value, maxValue), withKnob, solid);
    }

    private static void drawClippedBlock(int frame, int x, int y, int orientation, int length, int start, int end, int total) {
        int capWidth = getFrameWidth(frame);
        int height = getFrameWidth(frame);
        int span = length - capWidth;
        if (end >= total) {
            end = total;
            start = 0;
        }
        rectBuffer[0] = capWidth + start * span / total;
        rectBuffer[1] = -(height >> 1);
        int width;
        if ((width = (end - start) * span / total) == 0) {
            return;
        }
        rectBuffer[2] = width;
        rectBuffer[3] = height;
        rotateSpriteRect(x, y, rectBuffer, orientation);
        addTransformEffect(nowTick, rectBuffer, 2048, 2048 / width + 1);
    }

    private static void drawLevelIntro() {
        fillGradientRect(0, 0, 240, 320, 527136, 5463967, 256);
        byte level = optionBytes[3];
        drawLevelScenery(level, 240 - ((4096 - slideProgress) * 110 >> 12), true, false);
        drawFrame(160, 240 - (popupProgress * 100 >> 12), 0, 0, 0);
        int stage;
        String title;
        if ((stage = (level - 1) % 10) >= 9) {
            title = labels[194 + (level - 1) / 10];
        } else {
            title = labels[190];
        }
        drawTitleText(title, 10);
        if (stage >= 9) {
            int font = pickFontSize(labels[191], 208);
            int width = stringWidth(font, labels[191]);
            int height = fontHeight(font);
            drawGraphics.setColor(16711680);
            drawText(font, labels[191], 120, 148, 17);
            int padding = (pulseSize >> 12) + 12;
            int frameWidth = width + (padding << 1);
            drawBracketFrame(120 - (frameWidth >> 1), 148 - padding, frameWidth, height + (padding << 1), 8);
        }
    }

    private static void drawBracketFrame(int x, int y, int width, int height, int thickness) {
        int gap = height / 5;
        int halfWidth = width >> 1;
        drawGraphics.fillRect(x, y, halfWidth - gap, thickness);
        drawGraphics.fillRect(x + halfWidth + gap, y, halfWidth - gap, thickness);
        drawGraphics.fillRect(x, y + height - thickness, halfWidth - gap, thickness);
        drawGraphics.fillRect(x + halfWidth + gap, y + height - thickness, halfWidth - gap, thickness);
        int halfHeight = height >> 1;
        drawGraphics.fillRect(x, y, thickness, halfHeight - gap);
        drawGraphics.fillRect(x, y + halfHeight + gap, thickness, halfHeight - gap);
        drawGraphics.fillRect(x + width - thickness, y, thickness, halfHeight - gap);
        drawGraphics.fillRect(x + width - thickness, y + halfHeight + gap, thickness, halfHeight - gap);
    }

    private static void drawLevelScenery(int level, int position, boolean blink, boolean previous) {
        int stage = (level - 1) % 10 + 1;
        // During the first 1024 ticks of stateTime, the previous stage's scenery is shown on
        // every other 128-tick slice, so the two alternate.
        if (previous || blink && stateTime < 1024 && (stateTime / 128 & 1) == 1) {
            stage--;
        }
        int baseFrame = frameTable[(level - 1) / 10];
        int layers;
        if ((layers = stage / 3) < 0) {
            layers = 0;
        } else if (layers > 3) {
            layers = 3;
        }
        getFrameWidth(baseFrame);
        int baseHeight = getFrameHeight(baseFrame);
        int centerX = position >> 1;
        int top = (320 - baseHeight) >> 1;
        top += 21;
        for (int layer = 0; layer <= layers; layer++) {
            int layerY = top;
            if (layer == 1) {
                layerY += baseHeight - getFrameHeight(baseFrame + layer);
            } else if (layer == 2) {
                layerY += sceneryOffsets[(level - 1) / 10];
            }
            drawFrame(baseFrame + layer, centerX, layerY, 17, 0);
        }
    }

    private static void drawBorderedBox(int frame, int x, int y, int width, int height, int fillColor) {
        int corner = getFrameHeight(frame);
        int step = getFrameWidth(frame);
        int cornerFrameHeight = getFrameHeight(frame + 1);
        int extra = 0;
        if (corner < cornerFrameHeight) {
            extra = cornerFrameHeight - corner;
        }
        if (fillColor > 0) {
            drawGraphics.setColor(fillColor);
            drawGraphics.fillRect(x + corner, y + corner, width - 2 * corner + extra, height - 2 * corner + extra);
        }
        drawFrame(frame + 1, x, y, 0, 0);
        drawFrame(frame + 1, x + width - corner, y, 0, 1);
        drawFrame(frame + 1, x + width - corner, y + height - corner, 0, 2);
        drawFrame(frame + 1, x, y + height - corner, 0, 3);
        setClipRect(x + corner, y, width - 2 * corner + extra, height + extra);
        for (int pos = width - corner + extra; pos > corner; pos -= step) {
            drawFrame(frame, x + pos - step, y, 0, 0);
            drawFrame(frame, x + pos - step, y + height - corner + extra, 0, 2);
        }
        setClipRect(x, y + corner, width + extra, height - 2 * corner + extra);
        for (int pos = height - corner + extra; pos > corner; pos -= step) {
            drawFrame(frame, x, y + pos - step, 0, 3);
            drawFrame(frame, x + width - corner + extra, y + pos - step, 0, 1);
        }
        setClipRect(0, 0, 240, 320);
    }

    private static void drawSceneryBackground(boolean previous) {
        fillGradientRect(0, 0, 240, 320, 527136, 5463967, 256);
        drawLevelScenery(optionBytes[3], 240 - ((4096 - slideProgress) * 110 >> 12), false, previous);
    }

    private static void drawTitleText(String text, int offset) {
        int y = titleProgress * (21 + offset) >> 12;
        drawGraphics.setColor(14933653);
        drawText(0, text, 120, y, 33);
    }

    private static void drawPopup() {
        drawFrame(160, 240 - (popupProgress * 110 >> 12), 14, 0, 0);
    }

    private static void drawMessageBox() {
        int height;
        if (stateTime < 250) {
            height = 22 + stateTime * (dialogHeight - 22) / 250;
        } else {
            height = dialogHeight;
        }
        drawBorderedBox(161, dialogX, dialogY, dialogWidth, height, 16777215);
        int iconX = 140;
        if (140 > dialogX + dialogWidth - 11 - 25) {
            iconX = dialogX + dialogWidth - 11 - 25;
        }
        drawFrame(163, iconX, dialogY - 31 + 11, 0, 0);
        drawGraphics.setColor(0);
        if (stateTime >= 250) {
            drawTextLines(boxFontKey, drawX, drawY, topLine);
        }
        drawScrollArrows(topLine > 0, topLine < topLineCount - 1);
    }

    private static void showLevelMessage(int level, boolean alternate) {
        int world = level / 10;
        int stage = level % 10;
        boolean withRank = false;
        int message;
        if (stage == 0) {
            message = 164 + (world - 1) * 5;
        } else if (stage % 3 == 0) {
            int part = stage / 3;
            if (alternate) {
                message = 163 + world * 5;
            } else {
                message = 160 + world * 5 + part - 1;
                if (part <= 3) {
                    withRank = true;
                }
            }
        } else {
            message = 157 + randomBelow(level, 3);
            withRank = true;
        }
        showDialog(message, withRank);
    }

    private static void showDialog(int index, boolean withRank) {
        if (index > 0) {
            messageIndex = index;
            messageWithRank = withRank;
        }
        String text = labels[messageIndex];
        if (messageWithRank) {
            int rankLabel = 25 + rankForScore(readOptionInt(5));
            text = replaceParam(text, labels[rankLabel], 1);
        }
        drawTextBox(0, text, 4, 118, 232, 319 - fontHeight(1024) - 118 - 4, 15, 15, 11, true);
    }

    private static void playMusic(int track) {
        if (track > 0 && track != currentMusic) {
            stopMusic();
            currentMusic = track;
            playSound(3 + currentMusic - 1, 160, 0);
        }
    }

    private static void stopMusic() {
        if (currentMusic > 0) {
            stopSound();
            currentMusic = 0;
        }
    }

    private static void drawClosingScreen() {
        drawFrame(202, 120, 160, 3, 0);
        drawSpriteBurst(63, 107, 114, 105, 22, stateTime, 1048576, 0, 0);
    }

    private static void setArrowLayout(int spacing, int y) {
        arrowSpacing = spacing;
        arrowY = y;
    }

    private static void drawPageArrows(boolean left, boolean right) {
        if (left) {
            drawFrame(0, 120 - arrowSpacing / 2, arrowY, 10, 0);
        }
        if (right) {
            drawFrame(1, 120 + arrowSpacing / 2, arrowY, 6, 0);
        }
    }

    private static void layoutInfoPage(int page) {
        infoPage = page;
        String text;
        if (infoPage == 0) {
            int rank = rankForScore(readOptionInt(5));
            String rankName = new StringBuffer().append(labels[98 + rank]).append(' ').toString();
            text = new StringBuffer().append(rankName).append(replaceParam(labels[103], formatNumber(readOptionInt(5)), 1)).toString();
        } else {
            // Pages 1..5 each group four entries, selected by optionBytes[9 + page - 1]. For example,
            // page 2 with value 3 gives label 78 + 7 = 85.
            byte grade = optionBytes[9 + (infoPage - 1)];
            int entry = (infoPage - 1) * 4 + grade;
            text = labels[78 + entry];
        }
        int height = 319 - fontHeight(1024) - 77 - 4;
        setArrowLayout(73, 32);
        drawTextBox(0, text, 4, 68, 232, height, 13, 13, 0, true);
    }

    private static void drawInfoPage() {
        drawBackground();
        int frame;
        if (infoPage == 0) {
            frame = 55 + rankForScore(readOptionInt(5));
        } else {
            // The frame index must follow the same page and entry arithmetic as layoutInfoPage.
            byte grade = optionBytes[9 + (infoPage - 1)];
            frame = 31 + ((infoPage - 1) * 4 + grade);
        }
        drawFrame(frame, 120, 0, 17, 0);
        drawBorderedBox(26, dialogX, dialogY, dialogWidth, dialogHeight, 15459058);
        drawPageArrows(infoPage > 0, infoPage < 5);
        setClipRect(dialogX + 9, dialogY + 9, dialogWidth - 18, dialogHeight - 18);
        drawGraphics.setColor(14933653);
        drawTextLines(boxFontKey, drawX, drawY, topLine);
        setClipRect(0, 0, 240, 320);
        drawScrollArrows(topLine > 0, topLine < topLineCount - 1);
    }

    private static void showTextScreen(int label, int title, int frame) {
        textLabel = label;
        layoutTextScreen(labels[textLabel], title, frame);
    }

    private static void layoutTextScreen(String text, int title, int frame) {
        titleLabel = title;
        titleFrame = frame;
        int top = 0;
        if (title >= 0) {
            top += 33;
        }
        if (frame >= 0) {
            top += getFrameHeight(frame) + 4;
        }
        drawTextBox(1024, text, 0, top, 240, 319 - fontHeight(1024) - top, 4, 4, 0, true);
    }

    private static void drawPanelBackground() {
        drawBorderedBox(26, dialogX, dialogY, dialogWidth, dialogHeight, 4341354);
    }

    private static void drawTextScreen() {
        drawPanelBackground();
        drawGraphics.setColor(14933653);
        int y = 4;
        if (titleLabel >= 0) {
            drawText(1025, labels[titleLabel], 120, 4, 17);
            y += 29;
        }
        if (titleFrame >= 0) {
            drawFrame(titleFrame, 120, y, 17, 0);
            getFrameHeight(titleFrame);
        }
        drawTextLines(boxFontKey, drawX, drawY, topLine);
        drawScrollArrows(topLine > 0, topLine < topLineCount - 1);
    }

    private static void setResultMessage(int result, boolean success) {
        // Once optionBytes[2] exceeds 10, a negative result is treated as result 0.
        if (result < 0 && optionBytes[2] > 10) {
            result = 0;
        }
        resultIndex = result;
        int label;
        if (resultIndex >= 0 && success) {
            label = 52 + resultIndex;
        } else {
            if (resultIndex < 0 || success) {
                drawTextBox(0, labels[58], 4, 4, 232, 319 - fontHeight(1024) - 8, 13, 13, 0, true);
                return;
            }
            label = 46 + resultIndex;
        }
        int height = 319 - fontHeight(1024) - 80 - 4;
        setArrowLayout(78, 33);
        drawTextBox(0, labels[label], 4, 75, 232, height, 13, 13, 0, true);
    }

    private static void layoutLevelSelect(int level) {
        int world = (level - 1) / 10 + 1;
        int stage = (level - 1) % 10 + 1;
        String worldText = replaceParam(labels[108], new StringBuffer().append(world).toString(), 1);
        String stageText = stage > 9 ? labels[110] : replaceParam(labels[109], new StringBuffer().append(stage).toString(), 1);
        setArrowLayout(max(stringWidth(0, worldText), stringWidth(0, stageText)) + 7, 170);
    }

    private static void drawLevelSelect(int level) {
        int world = (level - 1) / 10 + 1;
        int stage = (level - 1) % 10 + 1;
        String worldText = replaceParam(labels[108], new StringBuffer().append(world).toString(), 1);
        String stageText = stage > 9 ? labels[110] : replaceParam(labels[109], new StringBuffer().append(stage).toString(), 1);
        drawBackground();
        drawBorderedBox(26, 7, 103, 225, 103, 4341354);
        drawGraphics.setColor(14933653);
        drawText(1024, labels[107], 120, 118, 17);
        drawText(1024, worldText, 120, 149, 17);
        drawText(1024, stageText, 120, 170, 17);
        stringWidth(0, worldText);
        stringWidth(0, stageText);
        // The right arrow shows only while level is below optionBytes[2].
        drawPageArrows(level > 1, level < optionBytes[2]);
    }

    private static void drawNameEntry() {
        if (backgroundDirty) {
            drawBackground();
        }
        int contentHeight = fontHeight(0) + fontHeight(0);
        contentHeight += 12;
        int top = (320 - contentHeight) / 2;
        stringWidth(0, entryTitle);
        String text = entryText;
        int inputWidth = stringWidth(0, text);
        int boxY = top - 9;
        int boxHeight = contentHeight + 18;
        if (80 > boxHeight) {
            boxHeight = 80;
            boxY = 120;
        }
        drawBorderedBox(26, 4, boxY, 232, boxHeight, 4341354);
        int labelY = (top - 46) / 2;
        drawGraphics.setColor(16777215);
        drawText(1024, labels[36], 120, labelY, 17);
        labelY += 25;
        drawDigits(new StringBuffer(":").append(formatNumber(currentScore)).toString(), 120, labelY, 17);
        top += 4;
        drawGraphics.setColor(14933653);
        drawText(0, entryTitle, 120, top, 17);
        int inputY = top + (4 + fontHeight(0));
        drawText(0, text, 120, inputY, 17);
        if (blinkOn) {
            drawText(0, "_", 120 + inputWidth / 2, inputY, 0);
        }
        drawSoftKeys(softKeyLabel, 24);
    }

    private static void initEffects() {
        effectSlots = new int[56];
        // effectSlots is null after releaseEffects, so this must run before the buffer is used
        // again.
        clearEffects();
    }

    private static void releaseEffects() {
        effectSlots = null;
    }

  // Global mutable state declared as statics (used heavily across the class).
  public static int[] workTable;
  public static int gameState;
  public static final byte[] IEND_TAG = "IEND".getBytes();
  public static int fontIndex;
  public static int screen = 0;
  public static int stage = 1;
  public static int tick;
  public static int score;
  public static int selectedItem = -1;
  public static int highlightedItem = -1;
  public static int scrollY;
  public static int scrollX;
  public static int combo;
  public static int level;
  public static int moves;
  public static int[] softKeys = new int[4];
  public static int[] chainCells;
  public static int chainStart;
  public static int[] highScores = new int[20];
  public static int pauseCount = 0;
  public static boolean soundOn;
  public static boolean vibrationOn;
  public static int menuMode;
  public static boolean menuOpen;
  public static int[] modeAvailable = new int[5];
  public static int[] stats = new int[9];
  public static int menuDepth;
  public static int pendingAction;
  public static int dialogId;
  public static int[] randomTable;
  public static String[] menuItems;
  public static short[] scoreTable = new short[80];
  public static int chainScore;
  public static int playTime;
  public static String playerName;
  public static byte[] labelData;
  public static byte[] boardData;
  public static int[] colorTable;
  public static byte[] recordData;
  public static int[] scoreBuffer;
  public static int dropCount;
  public static String[] messages;
  public static int viewX;
  public static int viewY;
  public static int viewWidth;
  public static int viewHeight;
  public static String titleText;
  public static int messageTimer;
  public static int clearedCount;
  public static int remainingCount;
  public static int targetCount;
  public static int settingLevel;
  public static boolean rowFlip;
  public static boolean continueRequested;

  private static int allocEffect()
  {
    int oldSize = effectSlots.length;
    for(int i = 0; i < oldSize; i += 7) //* search free box position
      if(effectSlots[i] == 0) return i;
    int[] oldSlots = effectSlots;
    effectSlots = new int[oldSize * 2];
    for(int i = 0; i < oldSize; i++) effectSlots[i] = oldSlots[i];
    oldSlots = null;
    return oldSize;
  }
  private static void freeEffect(int pos)
  {
    effectSlots[pos] = 0;
  }
  private static void clearEffects()
  {
    for(int i = 0, s = effectSlots.length; i < s; i += 7)
      effectSlots[i] = 0;
  }
  private static void updateEffects(int now, int stepMs)
  {
    int posMax = effectSlots.length;
    for(int i = 0; i < posMax; i += 7)
    {
      if(effectSlots[i] == 0) continue;
      // A duration of 0 means unlimited. A timed effect is freed once start plus duration reaches
      // now.
      if(effectSlots[i + 2] != 0 && effectSlots[i + 1] + effectSlots[i + 2] <= now)
      {
        freeEffect(i);
        continue;
      }
      switch(effectSlots[i])
      {
        case 5:
          if(effectSlots[i + 2] == 0) //* unlimited: rise
          {
            // Offset is fixed point with 12 fractional bits, and the pull toward 51200 (12.5
            // pixels) shrinks as the offset nears it. From rest with stepMs 100 the velocity gains
            // 512.
            effectSlots[i + 6] += ((51200 - effectSlots[i + 5]) * stepMs) / 10000;
            if(effectSlots[i + 6] > 1024) effectSlots[i + 6] = 1024; //* speed limit
          }
          else //* timed: fall back
            effectSlots[i + 6] -= stepMs * 10;
          effectSlots[i + 5] += effectSlots[i + 6];
          break;
        case 6:
          // Velocity grows by stepMs*5 each update, and drawEffects subtracts offset >> 12 from y, so
          // the label speeds upward.
          effectSlots[i + 6] += stepMs * 5;
          effectSlots[i + 5] += effectSlots[i + 6];
          break;
        case 11: // Wave
          effectSlots[i + 4] += stepMs;
          // Every 136 units of accumulated stepMs the offset steps by the velocity and reverses at
          // magnitude 2. From 0 with velocity -1 it runs 0,-1,-2,-1,0,1,2,1. The loop catches up
          // after a long frame.
          while(effectSlots[i + 4] >= 136)
          {
            effectSlots[i + 4] -= 136;
            effectSlots[i + 5] += effectSlots[i + 6];
            if(absoluteValue(effectSlots[i + 5]) >= 2) effectSlots[i + 6] = -effectSlots[i + 6];
          }
          break;
      }
    }
  }
  private static void refreshEffect(int type, int now, int time)
  {
    int posMax = effectSlots.length;
    for(int i = 0; i < posMax; i += 7)
    {
      if(effectSlots[i] == type)
      {
        // Time 0 removes matching effects. Otherwise they end at now + time, unless already
        // timed to end later, and unlimited effects always become timed.
        if(time == 0) freeEffect(i);
        else if(effectSlots[i + 2] == 0 || effectSlots[i + 1] + effectSlots[i + 2] < now + time)
          effectSlots[i + 2] = now + time - effectSlots[i + 1];
      }
    }
  }
  private static void refreshEffectsUntil(int now)
  {
    refreshEffect(1, now, 0); //* flash
    refreshEffect(2, now, 0); //* ring
    refreshEffect(5, now, 512); //* +1
    refreshEffect(11, now, 0); //* Wave
  }
  private static void addFlashEffect(int cell, int start)
  {
    // start becomes the start time and cell the cell, as in the pulse, ring, blink and glow helpers.
    int offset = allocEffect();
    effectSlots[offset] = 1; //* flash
    effectSlots[offset + 1] = start;
    effectSlots[offset + 2] = 512;
    effectSlots[offset + 3] = cell;
  }
  private static void addPulseEffect(int cell, int start)
  {
    int offset = allocEffect();
    effectSlots[offset] = 7;
    effectSlots[offset + 1] = start;
    effectSlots[offset + 2] = 512;
    effectSlots[offset + 3] = cell;
  }
  private static void addRingEffect(int cell, int start)
  {
    int offset = allocEffect();
    effectSlots[offset] = 2; //* ring
    effectSlots[offset + 1] = start;
    effectSlots[offset + 2] = 512;
    effectSlots[offset + 3] = cell;
  }
  private static void addBlinkEffect(int cell, int start)
  {
    int offset = allocEffect();
    effectSlots[offset] = 3; //* blink
    effectSlots[offset + 1] = start;
    effectSlots[offset + 2] = 512;
    effectSlots[offset + 3] = cell;
  }
  private static void addGlowEffect(int cell, int start)
  {
    int offset = allocEffect();
    effectSlots[offset] = 4; //* Glow to Cross
    effectSlots[offset + 1] = start;
    effectSlots[offset + 2] = 512;
    effectSlots[offset + 3] = cell;
  }
  private static void addLabelEffect(int cell, int code, int start)
  {
    int offset = allocEffect();
    effectSlots[offset] = 10; //* label
    // start is the start time, cell the cell and code the argument for labelSprite.
    effectSlots[offset + 1] = start;
    effectSlots[offset + 2] = 128;
    effectSlots[offset + 3] = cell;
    effectSlots[offset + 4] = code;
  }
  private static void addScoreEffect(int start, int cell, int count)
  {
    // Here start is the start time and cell the cell. Running +1 counters switch to a 512-unit
    // fall-back first. A new one is added only when count exceeds 1.
    refreshEffect(5, start, 512);
    if(count > 1)
    {
      int offset = allocEffect();
      effectSlots[offset] = 5; //* +1
      effectSlots[offset + 1] = start;
      effectSlots[offset + 2] = 0; //* unlimited
      effectSlots[offset + 3] = cell;
      effectSlots[offset + 4] = count;
      effectSlots[offset + 5] = 0;
      effectSlots[offset + 6] = 0;
    }
  }
  private static void addComboEffect(int start, int cell, int score)
  {
    int offset = allocEffect();
    effectSlots[offset] = 6; //* combo
    effectSlots[offset + 1] = start;
    effectSlots[offset + 2] = 1024;
    effectSlots[offset + 3] = cell;
    effectSlots[offset + 4] = score;
    effectSlots[offset + 5] = 0;
    effectSlots[offset + 6] = 0;
  }
  private static void addFallEffect(int start, int cell)
  {
    int offset = allocEffect();
    effectSlots[offset] = 8; //* Fall
    effectSlots[offset + 1] = start;
    effectSlots[offset + 2] = 512;
    effectSlots[offset + 3] = cell;
    effectSlots[offset + 5] = 0;
    effectSlots[offset + 6] = 0;
  }
  private static void addTransformEffect(int start, int[] rect, int duration, int step)
  {
    int offset = allocEffect();
    effectSlots[offset] = 9; //* transform
    effectSlots[offset + 1] = start;
    effectSlots[offset + 2] = duration;
    effectSlots[offset + 3] = -1;
    // The step lands in the argument field, which drawEffects passes to drawSpriteBurst as the
    // spawn step.
    effectSlots[offset + 4] = step;
    effectSlots[offset + 5] = (rect[0] << 16) | rect[1];
    effectSlots[offset + 6] = (rect[2] << 16) | rect[3];
  }
  private static void addWaveEffect(int cell)
  {
    int offset = allocEffect();
    effectSlots[offset] = 11; //* Wave
    effectSlots[offset + 1] = nowTick;
    effectSlots[offset + 2] = 0; //* unlimited
    effectSlots[offset + 3] = cell;
    effectSlots[offset + 4] = 0;
    effectSlots[offset + 5] = 0;
    effectSlots[offset + 6] = -1; //* Vector
  }
  private static void removeWaveEffect(int cell)
  {
    for (int i = 0, max = effectSlots.length; i < max; i += 7)
    {
      if (effectSlots[i] == 11 && effectSlots[i + 3] == cell) // Wave
      {
        freeEffect(i);
        return;
      }
    }
  }
  private static void drawEffects(int now, int layer)
  {
    int posMax = effectSlots.length;
    for(int i = 0; i < posMax; i += 7)
    {
      int type;
      if((type = effectSlots[i]) == 0) continue; //* free slot
      int elapsed = now - effectSlots[i + 1];
      if(elapsed < 0) continue; //* Not Show

      int duration = effectSlots[i + 2];
      int cell = effectSlots[i + 3];
      int x = 0, y = 0;
      if(cell >= 0)
      {
        // Cells number row*10 + column, and odd columns sit 12 pixels lower. Cell 37 gives x = 175
        // + boardLeft, y = 87 + boardTop.
        int col = effectSlots[i + 3] % 10;
        y = (effectSlots[i + 3] / 10) * 25 + (col & 1) * 12 + boardTop;
        x = col * 25 + boardLeft;
      }

      int ex;
      switch(layer)
      {
        case 0:
          int frame;
          switch(type)
          {
            case 1: //* Flash
              // The clamp holds the last frame when elapsed equals duration, which can be drawn before
              // updateEffects frees the slot.
              if((frame = elapsed * 6 / duration) >= 6) frame = 5;
              drawFrame(113 + frame, x - 7, y - 7, 0, 0);
              break;
            case 7: //* Pulse
              if((frame = elapsed * 7 / duration) >= 7) frame = 6;
              drawFrame(91 + frame, x, y, 0, 0);
              break;
            case 2: //* Ring
              ex = (elapsed * 6 / duration) - 4; // ring width
              drawGraphics.setColor(0xffffff);
              drawGraphics.drawRect(x - ex, y - ex, 25 + (ex * 2), 25 + (ex * 2));
              drawGraphics.setColor(0xffff00);
              drawGraphics.drawRect(x - ex + 1, y - ex + 1, 25 + (ex * 2) - 2, 25 + (ex * 2) - 2);
              break;
            case 3: //* Blink
              ex = elapsed * 12 / duration;
              drawFrameOffset(78, x + 1, y + 1, 0, 24, 12 - ex, 0, ex); // open
              drawFrameOffset(78, x + 1, y + 1 + 12 + ex, 0, 24, 12 - ex, 0, 12); // close
              break;
            case 10: //* label
              ex = elapsed * 24 / duration;
              drawFrameOffset(labelSprite(effectSlots[i + 4]), x, y + ex, 0, 24, 24 - ex, 0, 0); // label
              break;
            case 4: //* Circle of Light
              if((frame = 7 * elapsed / duration) >= 7) frame = 6;
              if(frame < 3) drawFrame(128 + (optionBytes[3] / 10 - 1), x - 2, y - 2, 0, 0); // halo
              drawFrame(98 + frame, x - 5, y - 5, 0, 0); // Circle of Light
              break;
          }
          break;
        case 1:
          switch(type)
          {
            case 8: //* fall
              int seed = (1103515245 * ((((effectSlots[i + 1] + cell) << 9)) + (effectSlots[i + 1] << 1)) + 12345) & 0x7ffffff;
              int ax = x + (seed >> 8) % 25;
              int ay = y + ((seed % 25) - (effectSlots[i + 5] >> 12));
              if((frame = elapsed * 6 / 512) >= 6) frame = 5;
              drawFrame(119 + frame, ax, ay, 3, 0);
              break;
          }
          break;
        case 2:
          switch(type)
          {
            case 5: //* add 1
              y -= (effectSlots[i + 5] >> 12);
              x += 13;
              drawDigits(new StringBuffer(".").append(effectSlots[i + 4]).toString(), x, y, 17);
              break;
            case 6: //* add combo 1
              y -= (effectSlots[i + 5] >> 12);
              String str = new StringBuffer().append(":").append(formatNumber(effectSlots[i + 4])).toString();
              ex = measureDigits(str) / 2;
              if((x += 13) <= ex)
                x = ex + 1;
              else if(x + ex >= 240)
                x = 240 - (ex + 1);
              drawDigits(str, x, y, 17);
              break;
            case 11: // Wave
              if (pieceKind(pieceAt(cell)) < 2) break;
              x += 13;
              y += 13;
              drawFrame(125, x, y + (effectSlots[i + 5]), 3, 0); // wing
              break;
          }
          break;
        case 3:
          if(type == 9) //* transform
          {
            drawSpriteBurst((effectSlots[i + 5] >> 16) & 0xffff, effectSlots[i + 5] & 0xffff, (effectSlots[i + 6] >> 16) & 0xffff, effectSlots[i + 6] & 0xffff, effectSlots[i + 4], elapsed, duration, 0, 0);
          }
          break;
      } 
    }
  }
  private static void drawSpriteBurst(int x, int y, int rangeX, int rangeY, int step, int elapsed, int duration, int speedX, int speedY)
  {
    int seed = 0;
    int t = 0;
    drawGraphics.setColor(0xffffff);
    for(; t < elapsed; t += step)
    {
      seed = 1103515245 * seed + 12345 & 0x7ffffff;
      if(t + 512 > elapsed && t + 512 < duration) //* particle still alive
      {
        int age = elapsed - t;
        int px = x + (seed >> 8) % rangeX + age * speedX / 1000;
        int py = y + seed % rangeY + age * speedY / 1000;
        drawFrame(119 + age * 6 / 512, px, py, 3, 0);
      }
    }
  }
  private static void drawAnimatedText(String str, int font, int lineOffset, int elapsed, int duration, boolean rising)
  {
    if(elapsed < 0) return;
    int color;
    int h = fontHeight(font);
    int y = 160 + lineOffset * (h >> 1);
    if(rising) y -= elapsed / 100; //* Jump Up
    int len = str.length();
    int size = stringWidth(font, str);
    int fadeOutStart = duration - 200 - 200; //* Fade-out start
    int x = (240 - size) >> 1;
    for(int i = 0; i < len; i++)
    {
      int charElapsed = elapsed - ((i * 200) / len); //* Appearance difference
      String tmp = str.substring(i, i + 1); //* 1 character
      int size2 = stringWidth(font, tmp);
      if(charElapsed > 0 && charElapsed < duration)
      {
        color = 0xe3de95; //* Fade-in Color
        if(charElapsed < 200) //* Fade-in
        {
          // The clip reveals the character left to right in step with charElapsed while it fades from
          // black to white.
          setClipRect(x, 0, (size2 * charElapsed) / 200, 320); //* Only 1 Character
          color = blendColor(0x000000, 0xffffff, (charElapsed * 256) / 200);
        }
        else if(charElapsed > fadeOutStart) //* Fade-out
        {
          int out = charElapsed - fadeOutStart;
          setClipRect(x + (size2 * out) / 200, 0, size2, 320); //* Only 1 Character
          color = blendColor(0xe3de95, 0x000000, (out * 256) / 200);
        }
        else if(charElapsed < 400) //* Fade-in Color
          color = blendColor(0xffffff, 0xe3de95, ((charElapsed - 200) * 256) / 200);
        drawGraphics.setColor(0x000000);
        drawText(font, tmp, x + (h >> 3), y + (h >> 3), 20);
        drawGraphics.setColor(color);
        drawText(font, tmp, x, y, 20);
        setClipRect(0, 0, 240, 320);
      }
      x += size2;
    }
  }
  private static boolean isFireKey(int key)
  {
    if(containsShort(key, 83)) return true;
    boolean fire = false;
    if(containsShort(key, 131080) || containsShort(key, 8)) fire = true;
    return fire;
  }
  private static boolean isDecreaseKey(int key)
  {
    if(containsShort(key, 131076)) return true;
    return false;
  }
  private static boolean isIncreaseKey(int key)
  {
    if(containsShort(key, 131078)) return true;
    return false;
  }
  private static void checkSoftKeys(int key)
  {
    if(containsShort(key, 131072))
    {
      handleCommand(3);
      return;
    }
    if(containsShort(key, 131074)) handleCommand(1);
  }
  private static int offsetCursor(int dx, int dy)
  {
    return cursor + dx + dy * 10;
  }
  private static int stepTarget(int dx, int dy, boolean flip)
  {
    if(dy != 0) return cursor + dy * 10;
    int from = cursor;
    int dir = 3 - dx;
    int shift = 0;
    if(flip) shift = dx;
    return cellAtOffset(from, dir - shift);
  }
  private static boolean isSelectable(int cell)
  {
    byte piece = pieceAt(cell);
    if(isChaining())
    {
      int last = selectedAt(-1);
      if(isLegalTarget(piece) && (cell == last || isReachable(cell, last)))
        return !hasFlag(cell, CELL_SELECTED);
      return false;
    }
    boolean selectable = false;
    if(piece >= 1) selectable = true;
    return selectable;
  }
  private static boolean trySelect(int cell)
  {
    if(canAddToChain(cell))
    {
      selectCell(cell);
      return true;
    }
    return false;
  }
  private static void confirmSelection()
  {
    if(isChaining())
    {
      if(cursor == selectedAt(-1) && selectionCount() >= 2) requestSubmit();
      else if(!trySelect(cursor)) resetSelection();
      return;
    }
    if(canAddToChain(cursor)) selectCell(cursor);
  }
  private static void backOutSelection(boolean undoLast)
  {
    if(isChaining())
    {
      if(undoLast) undoSelection();
      else
      {
        cursor = selectedAt(0);
        resetSelection();
      }
      if(isChaining()) cursor = selectedAt(-1);
    }
  }
  private static void moveCursor(int target)
  {
    if(isChaining())
    {
      if(trySelect(target)) cursor = target;
      return;
    }
    cursor = target;
  }
  private static boolean scanLine(int dx, int dy)
  {
    int pos = cursor;
    while(pos >= 0 && pos < 90)
    {
      int col;
      if((col = pos % 10) == 0 && dx < 0) return false;
      if(col >= 9 && dx > 0) return false;
      int row;
      if((row = pos / 10) < 0 || row >= 9) return false;
      if(isSelectable(pos += dx + dy * 10))
      {
        moveCursor(pos);
        return true;
      }
    }
    return false;
  }
  private static void navigateCursor(int dx, int dy, boolean force)
  {
    if(!force && isChaining()) return;
    int target = stepTarget(dx, dy, rowFlip);
    int parity = cursor % 10 & 1;
    int found = -1;
    if(isSelectable(target)) found = target;
    else if(dx != 0)
    {
      rowFlip = !rowFlip;
      int alt;
      if(isSelectable(alt = stepTarget(dx, dy, rowFlip))) found = alt;
      else if(pieceAt(alt) == 0 && !isChaining() && scanLine(dx, 0)) return;
    }
    else if(dy != 0)
    {
      if(pieceAt(target) == 0 && !isChaining() && scanLine(dx, dy)) return;
      dx = dy;
      int rowShift = dy < 0 ? parity - 1 : parity; //* odd columns sit half a cell lower
      for(int i = 0; i < 2; i++)
      {
        int cell;
        if(isSelectable(cell = offsetCursor(dx, rowShift)))
        {
          found = cell;
          break;
        }
        dx = -dx;
      }
    }
    if(found >= 0)
    {
      moveCursor(found);
      if(dx != 0) rowFlip = !rowFlip;
    }
  }
  private static boolean scanDirection(int dir)
  {
    int pos = cursor;
    while(pos >= 0 && pos < 90)
    {
      int col;
      if((col = pos % 10) == 0 && (dir == 4 || dir == 5)) return false;
      if(col >= 8 && (dir == 1 || dir == 2)) return false;
      int row;
      if((row = pos / 10) < 0 || row >= 9) return false;
      if(isSelectable(pos = cellAtOffset(pos, dir)))
      {
        moveCursor(pos);
        return true;
      }
      if(pieceAt(pos) != 0) return false;
    }
    return false;
  }
  private static void moveCursorDirection(int dir, boolean force)
  {
    if(!force && isChaining()) return;
    int next = cellAtOffset(cursor, dir);
    if(!tryMoveDirection(dir))
    {
      if(pieceAt(next) == 0)
      {
        scanDirection(dir);
        return;
      }
      //* stepping back onto the previous chain cell ends the chain
      if(!tryMoveDirection((dir + 1) % 6) && !tryMoveDirection((dir + 5) % 6) && selectionCount() > 1 && next == selectedAt(-2))
        backOutSelection(true);
    }
  }
  private static boolean tryMoveDirection(int dir)
  {
    int cell;
    if(isSelectable(cell = cellAtOffset(cursor, dir)))
    {
      moveCursor(cell);
      return true;
    }
    return false;
  }
  private static void resetCursor()
  {
    int cell = 44;
    while(true)
    {
      byte piece;
      byte state = pieceSide(piece = pieceAt(cell));
      if(piece >= 2 && piece <= 10 && state != 3 && state != 4)
      {
        cursor = cell;
        return;
      }
      if(++cell >= 90) cell = 0;
    }
  }
  private static void refreshMenu()
  {
    ensureSaveData();
    updateContinueItem();
  }
  private static void handleMenuEnter(int id)
  {
    if(id == 0) playTrack(0, 0);
  }
  private static void handleCommand(int id)
  {
    // Ids are checked independently, not as alternatives. Id 16 sets continueRequested and id 1 clears
    // it.
    if(id == 1 || id == 16)
    {
      boolean cont = false;
      if(id == 16) cont = true;
      continueRequested = cont;
      leaveMenu = true;
    }
    if(id == 11)
    {
      leaveMenu = true;
      leaveToMainMenu();
    }
    if(id == 22)
    {
      openHelp();
      leaveMenu = true;
    }
    if(id == 18)
    {
      clearScores();
      resetProgress();
      // updateContinueItem runs last so the flag reflects the cleared data.
      resetSaveData();
      updateContinueItem();
    }
  }
  private static void updateContinueItem()
  {
    // 0 when saved data exists, 2 otherwise. dataShorts needs more than 395 entries.
    dataShorts[395] = (short)(hasSaveData() ? 0 : 2);
  }
  private static void leaveToMainMenu()
  {
    // Leaves the running game; the game loop then saves it and returns to the main menu.
    leaveGame();
  }
  private static void openHelp()
  {
    // Shows the help text in the game's message box (state 8) over the state that was running, or
    // in the box already open; fire takes it off again. State 3 would go on to the level's title
    // screen instead.
    if (currentState() != 8) pushState(8);
    showMessageBox(labels[21]);
  }
  private static void closeOverlay()
  {
    // Only closeMenu calls this, and nothing calls closeMenu.
  }
  private static void applyPending()
  {
    // Only closeMenu calls this, and nothing calls closeMenu.
  }
  private static void closeMenu()
  {
    menuOpen = false;
    closeOverlay();
    if(modeAvailable[modeIndex] == 0)
    {
      drawFrame(30, 120, 4, 17, 0);
      return;
    }
    if(pendingAction != -1) applyPending();
  }
  private static void prepareRecord(int record)
  {
    openResource(new StringBuffer("r").append(record).toString(), 0L);
  }
  private static String readRecordText()
  {
    try
    {
      return dataStream.readUTF();
    }
    catch(Exception e)
    {
      return "";
    }
  }
  private static String menuText(int id)
  {
    if(id == 1)
    {
      // Id 1 reads its text from record 0 between prepareRecord and closeResourceStream, and other ids get
      // an empty string.
      prepareRecord(0);
      String str = readRecordText();
      closeResourceStream();
      return str;
    }
    return "";
  }
  private static void handleMenuInit(int id)
  {
    if(id == 7) layoutInfoPage(settingLevel = 0);
  }
  private static void drawCustomPage(int id)
  {
    if(id == 7) drawInfoPage();
    drawSoftKeyLabels(-1, 5);
  }
  private static void handleMenuKeys(int key, int id)
  {
    if(id == 7)
    {
      if(isDecreaseKey(key))
      {
        if(--settingLevel < 0) settingLevel = 0;
        layoutInfoPage(settingLevel);
      }
      else if(isIncreaseKey(key))
      {
        if(++settingLevel > 5) settingLevel = 5;
        layoutInfoPage(settingLevel);
      }
    }
    if(containsShort(key, 9)) popMenu();
    checkSoftKeys(key);
  }
  private static String confirmText(int id)
  {
    if(id == 18) return labels[23];
    return null;
  }
  private static void countChainedPieces(int id)
  {
    if(id == 1) chainedPieces += selectionCount();
  }

    public static int pendingReset;
    public static int stepTick;
    public static int cursorAnimFrame;
    public static int bestTime;
    public static int shakeX;
    public static int lastTouchX;
    public static int flashLevel;
    public static int pressStartTick;
    public static int activeEffect;
    public static int cursorX;
    public static int chunkCount;
    public static int chunkSize;
    public static int chunkIndex;
    public static int bufferLength;
    public static int cachedLength;
    public static int hintLevel;
    public static int colCount;
    public static int boxCount;
    public static byte wandererStartCell;
    public static byte wandererDelay;
    public static boolean lowTimeWarned;
    public static int levelStartScore;
    public static String statusTitle;
    public static String statusSubtitle;
    public static boolean showStatus;
    public static byte[] saveData;
    public static boolean leavingGame;
    public static int screenWidth;
    public static int screenHeight;
    public static int nextRepeatTick;
    public static int holdCount;
    public static byte[] milestoneLevels;
    public static int longestChain;
    public static int bestMoveScore;
    public static int bestMultiplier;
    public static int timeBonus;
    public static int levelScore;
    public static boolean replayTrackPending;

    private static void loadLevel(int level) {
        // Each level owns three consecutive dataInts entries starting at 31 + (level + 1) * 3;
        // level 1 uses 37, 38 and 39.
        byte[] chunk = readChunk(dataInts[31 + (2 + (level - 1)) * 3],
                dataInts[31 + ((2 + (level - 1)) * 3 + 1)],
                dataInts[31 + ((2 + (level - 1)) * 3 + 2)],
                (byte[]) null);
        int offset = 0;
        // Chunk layout: byte 0 wanderer start cell, bytes 1-2 time limit in seconds (big-endian), byte
        // 3 goal, byte 4 wanderer delay in 100 ms, then the weight tables and 81 cell bytes.
        wandererStartCell = chunk[0];
        levelTimeLimit = (chunk[1] & 255) << 8;
        levelTimeLimit |= chunk[2] & 255;
        // Example: bytes 0x01, 0x2C give 300, so the time limit becomes 300000 ms.
        levelTimeLimit *= 1000;
        goalPieces = chunk[3] & 255;
        wandererDelay = chunk[4];
        levelTime = 0;
        chainedPieces = 0;
        lowTimeWarned = false;
        offset = readSideWeights(chunk, readKindWeights(chunk, 5));
        for (int row = 0; row < 9; ++row) {
            for (int col = 0; col < 9; ++col) {
                byte value;
                // negative entries are replaced by a random piece
                if ((value = chunk[offset++]) < 0)
                    value = rollPieceCode();
                setPiece(toCellIndex(col, row), value);
            }
        }
        markDirty();
    }

    private static void writeSaveState() {
        try {
            int index;
            for (index = 0; index < 90; ++index) {
                saveStream.writeByte(boardPieces[index]);
                saveStream.writeByte(cellFlags[index]);
            }
            // Written as one byte, so selectedCount must stay within 0..127 for the count to read
            // back unchanged.
            saveStream.writeByte(selectedCount);
            for (index = 0; index < selectedCount; ++index)
                saveStream.writeInt(selectedCells[index]);
            for (index = 0; index < 9; ++index)
                saveStream.writeByte(kindWeights[index]);
            saveStream.writeInt(kindWeightTotal);
            for (index = 0; index < 3; ++index)
                saveStream.writeByte(sideWeights[index]);
            saveStream.writeInt(sideWeightTotal);
            saveStream.writeByte(wandererStartCell);
            saveStream.writeByte(wandererDelay);
            saveStream.writeInt(levelTimeLimit);
            saveStream.writeInt(goalPieces);
            saveStream.writeInt(levelTime);
            saveStream.writeInt(chainedPieces);
            saveStream.writeInt(cursor);
        } catch (Exception e) {
        }
    }

    private static void readSaveState() {
        try {
            int i;
            for (i = 0; i < 90; ++i) {
                boardPieces[i] = loadStream.readByte();
                cellFlags[i] = loadStream.readByte();
            }

            // selectedCount is zeroed before each stored value is replayed through selectCell.
            selectedCount = 0;
            byte count = loadStream.readByte();
            for (i = 0; i < count; ++i)
                selectCell(loadStream.readInt());

            for (i = 0; i < 9; ++i)
                kindWeights[i] = loadStream.readByte();
            kindWeightTotal = loadStream.readInt();
            for (i = 0; i < 3; ++i)
                sideWeights[i] = loadStream.readByte();
            sideWeightTotal = loadStream.readInt();
            wandererStartCell = loadStream.readByte();
            wandererDelay = loadStream.readByte();

            levelTimeLimit = loadStream.readInt();
            goalPieces = loadStream.readInt();
            levelTime = loadStream.readInt();
            chainedPieces = loadStream.readInt();
            cursor = loadStream.readInt();

            markDirty();
            lowTimeWarned = isTimeLow();
        } catch (Exception e) {
        }
    }

    private static void prepareLevel() {
        levelStartScore = currentScore;
        resetSelection();
        startWanderer(wandererDelay * 100, wandererStartCell);
        resetCursor();
        // every tenth level gets a quarter more time, already run at the start
        if (optionBytes[3] % 10 == 0) {
            // Example: a limit of 300000 gives 75000, so the limit becomes 375000 with 75000
            // already run.
            int bonusAmount = levelTimeLimit >> 2;
            levelTimeLimit += bonusAmount;
            levelTime = bonusAmount;
            return;
        }
        levelTime = 0;
    }

    private static void tickPlayTime() {
        if (currentState() == 6 && !boardDirty) {
            levelTime += tickStep;
            // lowTimeWarned latches so postEvent(20, 0, 0) fires once per level when the remaining gap
            // first drops to 15000 or less.
            if (!lowTimeWarned && isTimeLow()) {
                lowTimeWarned = true;
                postEvent(20, 0, 0);
            }
        }
    }

    private static boolean isTimeLow() {
        if (levelTimeLimit - levelTime <= 15000)
            return true;
        return false;
    }

    /**
     * Returns 1 when the time is up, 2 when the goal is reached, 0 while it continues.
     * Running out of time is checked first, so it wins when both hold.
     */
    private static int checkLevelResult() {
        if (optionBytes[3] % 10 != 0) {
            if (levelTime >= levelTimeLimit)
                return 1;
            if (chainedPieces >= goalPieces)
                return 2;
            return 0;
        }
        if (levelTime >= levelTimeLimit)
            return 1;
        // On tenth levels the goal test compares markerPoints / goalPieces with levelTime /
        // levelTimeLimit, cross-multiplied to avoid integer division.
        if (markerPoints * levelTimeLimit >= goalPieces * levelTime)
            return 2;
        return 0;
    }

    private static void resetProgress() {
        resetCurrentScore();
    }

    private static void startLevel(int level) {
        resetLevelCounters();
        loadLevel(level);
        prepareLevel();
        showStatus = true;
        refreshStateView();
        resetHud();
    }

    private static void updateLevelTitle() {
        int world = (optionBytes[3] - 1) / 10 + 1;
        int stage = (optionBytes[3] - 1) % 10 + 1;
        statusTitle = replaceParam(labels[108], world + "", 1);
        statusSubtitle = stage > 9 ? labels[110] : replaceParam(labels[109], stage + "", 1);
        submitRequested = false;
    }

    private static void handleKeyPress(int key) {
        expireAlert();
        if (containsShort(key, 131099)) {
            backOutSelection(true);
            return;
        }
        if (containsShort(key, 27)) {
            navigateCursor(-1, 0, true);
            return;
        }
        if (containsShort(key, 26)) {
            navigateCursor(1, 0, true);
            return;
        }
        if (containsShort(key, 29)) {
            navigateCursor(0, -1, true);
            return;
        }
        if (containsShort(key, 28)) {
            navigateCursor(0, 1, true);
            return;
        }
        if (containsShort(key, 25)) {
            confirmSelection();
            return;
        }
        if (containsShort(key, 80)) {
            moveCursorDirection(0, true);
            return;
        }
        if (containsShort(key, 81)) {
            moveCursorDirection(1, true);
            return;
        }
        if (containsShort(key, 87)) {
            moveCursorDirection(2, true);
            return;
        }
        if (containsShort(key, 86)) {
            moveCursorDirection(3, true);
            return;
        }
        if (containsShort(key, 85)) {
            moveCursorDirection(4, true);
            return;
        }
        if (containsShort(key, 79)) {
            moveCursorDirection(5, true);
            return;
        }
        if (containsShort(key, 84)) {
            navigateCursor(1, 0, true);
            return;
        }
        if (containsShort(key, 82)) {
            navigateCursor(-1, 0, true);
            return;
        }
        if (containsShort(key, 83))
            confirmSelection();
    }

    private static void updateGameState() {
        updateTimers();
        tickPlayTime();
        updateWanderer();
        // Nothing is recomputed while cooldown is still running. In state 7 a cleared level runs
        // clearNextDiagonal and any other result recomputes everything.
        if (cooldown <= 0) {
            if (currentState() != 7) {
                if (submitRequested) {
                    submitRequested = false;
                    submitChain();
                } else if (isDirty()) {
                    settleBoard(false);
                }
            } else if (checkLevelResult() == 2) {
                clearNextDiagonal();
            } else {
                settleBoard(true);
            }
        }
        repaintNeeded = true;
    }

    private static void requestSubmit() {
        submitRequested = true;
    }

    private static void drawPlayScreen() {
        int state = currentState();
        boolean overlay = false;
        if (state != 9 && state != 8)
            overlay = true;
        drawBoard(overlay);
        if (state == 6) {
            if (hasPendingMessage())
                drawFrame(127, 237, 317, 40, 0);
            return;
        }
        if (state == 5) {
            if (showStatus) {
                showStatus = false;
            }
            drawBorderedBox(26, 8, 118, 224, 84, 4341354);
            drawAnimatedText(statusTitle, 1024, -2, stateTime, 2800, false);
            drawAnimatedText(statusSubtitle, 1024, 0, stateTime - 200, 2800, false);
            return;
        }
        if (state == 7) {
            String text;
            if (checkLevelResult() == 2) {
                text = optionBytes[3] % 10 == 0 ? labels[130] : labels[127];
            } else {
                text = optionBytes[3] % 10 == 0 ? labels[131] : labels[128];
            }
            drawAnimatedText(text, pickFontSize(text, 240), 0, stateTime, 4096, false);
            showStatus = true;
        }
    }

    private static void clearSaveData() {
        saveData = null;
    }

    private static void ensureSaveData() {
        if (saveData == null) {
            saveData = readRecord("did");
        }
    }

    private static void resetSaveData() {
        deleteStore("did");
        resetProgressData();
        saveData = null;
        saveData = null;
    }

    /**
     * optionBytes[2] is the highest unlocked level, [3] the current one, [4] the last level whose
     * milestone was shown, [9..13] the best stats.
     */
    private static void resetProgressData() {
        optionBytes[2] = 0;
        optionBytes[3] = 0;
        optionBytes[4] = 0;
        for (int i = 0; i < 5; ++i)
            optionBytes[9 + i] = 0;
        writeOptionInt(5, 0);
    }

    private static void storeSaveData() {
        writeRecord("did", saveData);
    }

    /**
     * Write order here must match the read order in restoreSaveData field for field: stack, level,
     * stateTime, score, the five counters, then writeSaveState and saveWanderer.
     */
    private static void buildSaveData() {
        releaseSaveData();
        try {
            byteOut = new ByteArrayOutputStream();
            saveStream = new DataOutputStream(byteOut);

            // state stack first; the rest is only written when a game is in progress
            saveStream.writeByte(stateDepth);

            if (stateDepth > 0) {
                for (int index = 0; index < stateDepth; ++index)
                    saveStream.writeInt(stateStack[index]);

                saveStream.writeByte(optionBytes[3]);
                saveStream.writeInt(stateTime);
                saveStream.writeInt(currentScore);
                saveStream.writeInt(longestChain);
                saveStream.writeInt(bestMoveScore);
                saveStream.writeInt(bestMultiplier);
                saveStream.writeInt(timeBonus);
                saveStream.writeInt(levelScore);

                writeSaveState();
                saveWanderer();
            }
            saveData = byteOut.toByteArray();
            byteOut = null;
            saveStream = null;
        } catch (Exception e) {
        }
        clearCache();
        storeSaveData();
    }

    private static void clearCache() {
        // buildSaveData has already dropped its streams, and nothing else is cached with the
        // blob, so there is nothing left to free here.
    }

    private static void releaseSaveData() {
        if (saveData != null) {
            saveData = null;
            saveData = null;
        }
    }

    private static boolean hasSaveData() {
        boolean result = false;
        if (saveData != null && saveData[0] > 0) {
            result = true;
        }
        return result;
    }

    private static boolean restoreSaveData() {
        if (saveData == null) {
            return false;
        }
        stateDepth = 0;
        try {
            loadBuffer = new ByteArrayInputStream(saveData);
            loadStream = new DataInputStream(loadBuffer);
            int count;
            if ((count = loadStream.readByte()) > 0) {
                while (count-- > 0)
                    stateStack[stateDepth++] = loadStream.readInt();

                optionBytes[3] = loadStream.readByte();
                stateTime = loadStream.readInt();
                currentScore = loadStream.readInt();
                longestChain = loadStream.readInt();
                bestMoveScore = loadStream.readInt();
                bestMultiplier = loadStream.readInt();
                timeBonus = loadStream.readInt();
                levelScore = loadStream.readInt();

                readSaveState();
                loadWanderer();
            }
            loadBuffer = null;
            loadStream = null;

            // An empty stack leaves stateDepth at 0, so this index is -1 and throws; the catch then
            // returns false, and initGameAssets starts fresh with pushState(0).
            if (stateStack[stateDepth - 1] == 6) {
                stateStack[stateDepth - 1] = 5;
            } else if (stateStack[stateDepth - 1] == 8) {
                --stateDepth;
            }
            enterState(stateStack[stateDepth - 1], false);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void raiseStat(int index, int value) {
        if (optionBytes[9 + index] < value) {
            optionBytes[9 + index] = (byte) value;
            saveOptions();
        }
    }

    private static void resetGame() {
        saveTickMark();
        resetTrack();
        clearSaveData();
        clearStates();
        initCoordTable();
        releaseBoardView();
        clearBoardArrays();
        effectSlots = null;
        messageQueue = null;
    }

    /**
     * dataShorts 359 and 403 are set here and cleared in disposeGameAssets; the two must
     * stay paired.
     */
    private static void initGameAssets() {
        dataShorts[359] = 2;
        dataShorts[403] = 2;
        loadStrings(3);
        loadGroup(2);
        loadSound(1);
        allocBoardArrays();
        initBoardView();
        initEffects();
        resetTrack();
        initMessages();
        milestoneLevels = readChunk(0, 6188, 8, (byte[]) null);
        leavingGame = false;
        if (optionBytes[3] < 1) {
            optionBytes[3] = 1;
        }
        nextRepeatTick = 0;
        nowTick = 0;
        // Falls back to a new game, on an empty state stack, when saving is off, no game is stored,
        // or the stored data cannot be restored.
        if (!continueRequested || !hasSaveData() || !restoreSaveData()) {
            clearStates();
            pushState(0);
        }
        resetHud();
    }

    private static void disposeGameAssets() {
        buildSaveData();
        milestoneLevels = null;
        clearStrings(3);
        unloadGroup(2);
        unloadSound(1);
        releaseBoardArrays();
        releaseMessages();
        clearBoardView();
        clearScores();
        releaseEffects();
        dataShorts[359] = 0;
        dataShorts[403] = 0;
    }

    private static void leaveGame() {
        leavingGame = true;
    }

    private static void finishGame() {
        stateDepth = 0;
        leavingGame = true;
    }

    private static void handleKeyInput(final int keyCode) {
        if (currentState() != 14 && containsShort(keyCode, 9)) {
            handleLeftSoftKey();
            return;
        }
        nextRepeatTick = nowTick + 500;
        heldKey = keyCode;
        holdCount = 0;
        boolean fire = isFireKey(keyCode);
        switch (currentState()) {
            case 1: {
                adjustLevel(keyCode, 1);
                return;
            }
            case 3: {
                if (fire) {
                    replaceState(5);
                } else {
                    handleDirectionKey(keyCode);
                }
                return;
            }
            case 5: {
                if (fire)
                    replaceState(6);
                return;
            }
            case 6: {
                handleKeyPress(keyCode);
                return;
            }
            case 7: {
                if (fire)
                    replaceState(9);
                return;
            }
            case 8: {
                if (fire) {
                    popState();
                    return;
                }
                handleDirectionKey(keyCode);
                break;
            }
            case 9: {
                if (fire) {
                    if (checkLevelResult() == 2) {
                        replaceState(10);
                    } else {
                        replaceState(14);
                    }
                } else {
                    handleDirectionKey(keyCode);
                }
                return;
            }
            case 10: {
                if (fire) {
                    if (optionBytes[3] % 10 % 3 == 0) {
                        replaceState(12);
                    } else {
                        popState();
                    }
                } else {
                    handleDirectionKey(keyCode);
                }
                return;
            }
            case 11: {
                if (fire)
                    popState();
                else
                    handleDirectionKey(keyCode);
                return;
            }
            case 12: {
                if (fire) {
                    if (optionBytes[3] == 60) {
                        replaceState(20);
                    } else {
                        tryAdvanceLevel(true);
                    }
                }
                return;
            }
            case 14: {
                if (fire)
                    finishGame();
                else
                    handleDirectionKey(keyCode);
                return;
            }
            case 18: {
                if (fire)
                    replaceState(1);
                else
                    handleDirectionKey(keyCode);
                return;
            }
            case 20:
            case 21:
            case 22: {
                if (fire)
                    replaceState(currentState() + 1);
                else
                    handleDirectionKey(keyCode);
                return;
            }
            case 23: {
                if (fire)
                    replaceState(14);
                else
                    handleDirectionKey(keyCode);
                return;
            }
            default:
                break;
        }
    }

    private static void handleDirectionKey(int keyCode) {
        // Scrolls the shown text by a page, as handleNavKey does on menu text pages.
        if (containsShort(keyCode, 131082)) {
            if (topLine > 0) {
                scrollLine(4);
            }
        } else if (containsShort(keyCode, 131084) && topLine < topLineCount - 1) {
            scrollLine(2);
        }
    }

    private static void tryAdvanceLevel(boolean force) {
        if (optionBytes[3] % 10 == 9) {
            if (force || stateTime > 2048) {
                replaceState(11);
            }
            return;
        }
        if (force) {
            popState();
        }
    }

    private static void stopKeyRepeat(int keyCode) {
        nextRepeatTick = 0;
    }

    private static void repeatHeldKey(int keyCode, int step) {
        if (currentState() == 1)
            adjustLevel(keyCode, step);
    }

    /**
     * Left and right move the level by step within 1..min(optionBytes[2], 60). With 5 unlocked and
     * level 5 selected, right stays at 5.
     */
    private static void adjustLevel(int keyCode, int step) {
        int delta = 0;
        if (isDecreaseKey(keyCode)) {
            delta = -step;
        } else if (isIncreaseKey(keyCode)) {
            delta = step;
        }

        if (delta != 0) {
            int level;
            if ((level = optionBytes[3] + delta) < 1) {
                level = 1;
            } else if (level > min(optionBytes[2], 60)) {
                level = min(optionBytes[2], 60);
            }
            optionBytes[3] = (byte) level;
            return;
        }
        if (isFireKey(keyCode)) {
            replaceState(4);
        }
    }

    private static void handleLeftSoftKey() {
        if (currentState() == 1) {
            leaveGame();
            return;
        }
        stopTrack();
        replayTrackPending = true;
        pauseGame();
    }

    private static boolean updateFrame() {
        if (leavingGame) {
            return false;
        }
        if (replayTrackPending) {
            replayTrack();
            replayTrackPending = false;
        }

        tickStep = frameStep;
        nowTick += tickStep;
        stateTime += tickStep;
        // key auto-repeat every 200 ms once the initial delay has passed
        if (nextRepeatTick > 0 && nextRepeatTick < nowTick) {
            nextRepeatTick += 200;
            ++holdCount;
            repeatHeldKey(heldKey, holdCount);
        }

        int state;
        switch (state = currentState()) {
            case 5:
                if (stateTime > 3000) {
                    replaceState(6);
                    break;
                }
            case 7:
                if (stateTime > 4096) {
                    replaceState(9);
                } else {
                    updateGameState();
                }
                break;
            case 6:
                if (tryAdvanceMessage(nowTick)) {
                    break;
                }
                updateGameState();
                if (!hasPendingMessage()) {
                    switch (checkLevelResult()) {
                        case 1:
                            replaceState(7);
                            playTrack(8, 1);
                            break;
                        case 2:
                            replaceState(7);
                            postEvent(12, 0, 0);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 10:
                playTrack(6, 0);
                break;
            case 12:
                tryAdvanceLevel(false);
                break;
            default:
                break;
        }
        // fixed 25 ms logic steps
        while (stepTick < nowTick) {
            stepTick += 25;
            updateStateEffects(state, stepTick);
        }
        repaintNeeded = true;
        return true;
    }

    private static void drawSoftKeys(int rightLabel, int leftLabel) {
        if (rightLabel == -2) {
            rightLabel = -1;
            drawFrame(127, 237, 317, 40, 0);
        }
        if (leftLabel == -2) {
            leftLabel = -1;
            drawFrame(126, 3, 317, 36, 0);
        }
        drawSoftKeyLabels(rightLabel, leftLabel);
    }

    private static void paintFrame() {
        if (240 != screenWidth || 320 != screenHeight) {
            screenWidth = 240;
            screenHeight = 320;
            refreshStateView();
        }
        int rightLabel = -1;
        int leftLabel = -1;

        int state;
        switch (state = currentState()) {
            case 1: {
                drawBackgroundWithBands();
                drawLevelSelect(optionBytes[3]);
                rightLabel = 31;
                leftLabel = 5;
                break;
            }
            case 3:
            case 14: {
                drawBoardBackground();
                drawTextScreen();
                rightLabel = 31;
                if (state != 14) {
                    leftLabel = 34;
                }
                break;
            }
            case 5: {
                rightLabel = 129;
                leftLabel = -2;
                drawPlayScreen();
                break;
            }
            case 6:
            case 7: {
                drawPlayScreen();
                leftLabel = -2;
                break;
            }
            case 8:
            case 9: {
                drawMessageDialog();
                rightLabel = 31;
                leftLabel = 34;
                break;
            }
            case 10: {
                drawSceneryBackground(true);
                drawPopup();
                drawMessageBox();
                rightLabel = 31;
                leftLabel = 34;
                break;
            }
            case 11: {
                drawSceneryBackground(false);
                drawPopup();
                drawMessageBox();
                rightLabel = 31;
                leftLabel = 34;
                break;
            }
            case 12: {
                drawLevelIntro();
                rightLabel = 31;
                leftLabel = 34;
                break;
            }
            case 18: {
                drawBoardBackground();
                drawPopup();
                drawMessageBox();
                rightLabel = 31;
                leftLabel = 34;
                break;
            }
            case 20: {
                drawBackgroundWithBands();
                drawPopup();
                drawMessageBox();
                rightLabel = 31;
                leftLabel = 34;
                break;
            }
            case 22:
            case 24: {
                drawBackgroundWithBands();
                drawPopup();
                drawMessageBox();
                rightLabel = 31;
                leftLabel = 34;
                break;
            }
            case 23: {
                drawBackgroundWithBands();
                drawClosingScreen();
                drawPopup();
                drawTitleText(labels[193], 10);
                rightLabel = 31;
                leftLabel = 34;
                break;
            }
            default:
                break;
        }
        drawSoftKeys(rightLabel, leftLabel);
    }

    /**
     * A milestone is shown at most once per level: optionBytes[4] records the level it was last
     * shown for. The matching index i selects labels 111+i, 119+i and 164+i.
     */
    private static boolean showMilestoneIfDue() {
        if (optionBytes[4] >= optionBytes[3]) {
            return false;
        }
        int length = milestoneLevels.length;
        for (int index = 0; index < length; index++) {
            if (optionBytes[3] == milestoneLevels[index]) {
                optionBytes[4] = optionBytes[3];
                showTextScreen(111 + index, 119 + index, 164 + index);
                return true;
            }
        }
        return false;
    }

    private static void enterState(int state, boolean returning) {
        stateTime = 0;
        stepTick = nowTick;
        resetKeys();
        nextRepeatTick = 0;
        int world = (optionBytes[3] - 1) / 10 + 1;
        switch (state) {
            case 0: {
                if (optionBytes[2] == 0) {
                    ++optionBytes[2];
                    pushState(18);
                    break;
                }
                replaceState(1);
                break;
            }
            case 1: {
                resetProgress();
                if (optionBytes[2] < 2) {
                    replaceState(4);
                }
                layoutLevelSelect(optionBytes[3]);
                break;
            }
            case 3: {
                if (!showMilestoneIfDue()) {
                    replaceState(5);
                }
                break;
            }
            case 4: {
                if (returning) {
                    ++optionBytes[3];
                    world = (optionBytes[3] - 1) / 10 + 1;
                    if (optionBytes[2] < optionBytes[3]) {
                        optionBytes[2] = optionBytes[3];
                    }
                    saveOptions();
                    buildSaveData();
                }
                startLevel(optionBytes[3]);
                pushState(3);
                break;
            }
            case 5:
            case 6:
            case 7: {
                updateLevelTitle();
                playLevelTrack();
                break;
            }
            case 9: {
                updateLevelTitle();
                if (tryAdvanceMessage(0)) {
                    break;
                }
                showMessageBox(resultText());
                break;
            }
            case 10: {
                showLevelMessage(optionBytes[3], false);
                break;
            }
            case 11: {
                showLevelMessage(optionBytes[3], true);
                break;
            }
            case 14: {
                if (!checkHighScore(currentScore)) {
                    finishGame();
                }
                break;
            }
            case 18: {
                showDialog(133, false);
                break;
            }
            case 20: {
                // The closing states 20-23 report one world past the current level's world.
                ++world;
                optionBytes[2] = 61;
                showDialog(134, false);
                break;
            }
            case 21: {
                ++world;
                replaceState(22);
                break;
            }
            case 22: {
                ++world;
                showDialog(135, false);
                break;
            }
            case 23: {
                ++world;
                break;
            }
            default:
                break;
        }
        setWorld(world);
        repaintNeeded = true;
    }

    private static void setWorld(int world) {
        // world is the world whose board tile and colour drawBoardBackground uses.
        currentWorld = world;
    }

    private static void resetCurrentScore() {
        currentScore = 0;
    }

    private static void resetLevelCounters() {
        longestChain = 0;
        bestMoveScore = 0;
        bestMultiplier = 0;
        timeBonus = 0;
        levelScore = 0;
        selectedGold = 0;
    }

    private static int multiplierFor(int index) {
        return index + 1;
    }

    public static int  menuRow;
    public static String  hint;
    public static int  wandererCell;
    public static int  wandererTimer;
    public static int  wandererDir;
    public static int  wandererInterval;
    public static int  wandererMoves;
    public static int  jitterTimer;
    public static int  splashStage;
    public static int  splashX;
    public static boolean splashHolding;
    public static int  currentTrack;

    private static void onEvent(int action, int arg1, int arg2)
    {
        if (action == 1 && arg1 > 0)
        {
            int count;
            if ((count = selectionCount()) > longestChain)
                longestChain = count;
            if (count >= 6)
            {
                int amount = 1 + (count - 6) / 3;
                int level = 0;
                // A tier is granted only if the stored level in optionBytes is below it. The
                // highest qualifying tier wins, so a big jump can skip lower levels.
                if (amount >= 10 && optionBytes[11] < 3)
                    level = 3;
                else if (amount >= 5 && optionBytes[11] < 2)
                    level = 2;
                else if (amount >= 3 && optionBytes[11] < 1)
                    level = 1;
                if (level > 0)
                    grantAward(2, level);
                placePieces(10, amount);
            }
            int goldCount = 0;
            int starCount = 0;
            int cornerBonus = 0;
            for (int n = 0; n < count; n++)
            {
                int cell;
                if ((pieceAt(cell = selectedAt(n)) & 0xf) == 10)
                    goldCount++;
                byte piece;
                byte side = pieceSide(piece = pieceAt(cell));
                if (piece - 2 >= 7 && pieceKind(piece) == 9)
                    starCount++;
                if (side == 4)
                    cornerBonus += 500;
            }
            int score;
            // Move score is cornerBonus + (count*(count-1)*25 + starCount*1000) * multiplierFor(goldCount). With
            // 10 cells and no stars the base is 10*9*25 = 2250 before the multiplier; the 500
            // per side-4 piece is added after it and is not multiplied.
            if ((score = cornerBonus + (count * (count - 1) * 25 + starCount * 1000) * multiplierFor(goldCount)) > bestMoveScore)
                bestMoveScore = score;
            currentScore += score;
            levelScore += score;
            postEvent(19, selectedAt(-1), score);
            addScore(score);
            int scoreLevel = 0;
            if (score >= 150000 && optionBytes[12] < 3)
                scoreLevel = 3;
            else if (score >= 100000 && optionBytes[12] < 2)
                scoreLevel = 2;
            else if (score >= 35000 && optionBytes[12] < 1)
                scoreLevel = 1;
            if (scoreLevel > 0)
                grantAward(3, scoreLevel);
            int specialLevel = 0;
            if (starCount >= 9 && optionBytes[10] < 3)
                specialLevel = 3;
            else if (starCount >= 6 && optionBytes[10] < 2)
                specialLevel = 2;
            else if (starCount >= 3 && optionBytes[10] < 1)
                specialLevel = 1;
            if (specialLevel > 0)
                grantAward(1, specialLevel);
            int countLevel = 0;
            if (count >= 40 && optionBytes[9] < 3)
                countLevel = 3;
            else if (count >= 20 && optionBytes[9] < 2)
                countLevel = 2;
            else if (count >= 10 && optionBytes[9] < 1)
                countLevel = 1;
            if (countLevel > 0)
                grantAward(0, countLevel);
            return;
        }
        if (action == 6)
        {
            byte side;
            if ((side = pieceSide((byte) arg1)) == 1)
            {
                placePieces(9, 3);
            }
            else if (side == 2)
            {
                levelTime -= 10000;
                int floor = 0;
                // The floor is a fifth of levelTimeLimit only when optionBytes[3] is a multiple of 10;
                // otherwise it is zero. With levelTimeLimit 50000 the penalty cannot take levelTime
                // below 10000.
                if (optionBytes[3] % 10 == 0)
                    floor = levelTimeLimit / 5;
                if (levelTime < floor)
                    levelTime = floor;
                if (lowTimeWarned && !isTimeLow())
                {
                    lowTimeWarned = false;
                    postEvent(24, 0, 0);
                }
            }
            return;
        }
        if (action != 8)
        {
            if (action == 11)
            {
                enqueueMessage(new StringBuffer().append(labels[132]).append('\n').append(labels[38 + arg2 - 1]).append(' ')
                        .append(labels[41 + arg1]).append("\n\u0019").append(arg1 * 4 + arg2 + 100).append(":\n")
                        .append(labels[141 + arg1 * 3 + arg2 - 1]).toString(), nowTick + 1000);
                return;
            }
            if (action == 12)
            {
                int total = levelTimeLimit;
                int earned = levelTime;
                if (optionBytes[3] % 10 == 0)
                {
                    int cut = total / 5;
                    total -= cut;
                    earned -= cut;
                }
                timeBonus = (total - earned) * 50 / 1000;
                currentScore += timeBonus;
                levelScore += timeBonus;
                addScore(timeBonus);
                int level = 0;
                // A tier is granted only if the stored level in optionBytes[13] is below it.
                if (earned * 4 < total && optionBytes[13] < 3)
                    level = 3;
                else if (earned * 3 < total && optionBytes[13] < 2)
                    level = 2;
                else if (earned * 2 < total && optionBytes[13] < 1)
                    level = 1;
                if (level > 0)
                    grantAward(4, level);
                return;
            }
            if (action == 16)
            {
                enqueueMessage(labels[200 + arg1 - 1], nowTick + 1000);
                return;
            }
            if (action == 4)
            {
                int count = selectionCount();
                int previous = selectedGold;
                selectedGold = 0;
                // selectedGold counts selected cells whose low nibble is 10. lastGoldCell ends on the
                // last such cell in selection order.
                for (int n = 0; n < count; n++)
                {
                    int cell;
                    if ((pieceAt(cell = selectedAt(n)) & 0xf) == 10)
                    {
                        lastGoldCell = cell;
                        selectedGold++;
                    }
                }
                // The event fires only when the count changes. bestMultiplier keeps the largest
                // selectedGold + 1 seen.
                if (previous != selectedGold)
                {
                    if (selectedGold + 1 > bestMultiplier)
                        bestMultiplier = selectedGold + 1;
                    postEvent(14, previous, selectedGold + 1);
                }
                return;
            }
        }
    }

    private static void addScore(int points)
    {
        int stored = readOptionInt(5);
        writeOptionInt(5, stored + points);
        int rank;
        if ((rank = rankForScore(stored + points)) != rankForScore(stored))
            postEvent(16, rank, 0);
    }

    private static void grantAward(int award, int grade)
    {
        raiseStat(award, grade);
        postEvent(11, award, grade);
    }

    private static int rankForScore(int score)
    {
        int threshold = 5000000;
        for (int rank = 4; rank > 0; rank--)
        {
            if (score >= threshold)
                return rank;
            threshold >>= 1;
        }
        return 0;
    }

    private static String resultText()
    {
        if (optionBytes[3] % 10 == 0)
        {
            if (checkLevelResult() == 2)
                return summaryText(130, false);
            return summaryText(131, true);
        }
        if (checkLevelResult() == 2)
            return summaryText(127, false);
        return summaryText(128, true);
    }

    private static String formatNumber(int value)
    {
        return groupDigits(new StringBuffer().append(value).toString());
    }

    // Inserts a comma between every group of three digits.
    private static String groupDigits(String digits)
    {
        StringBuffer buffer = new StringBuffer();
        int length = digits.length();
        int pos = length % 3;
        buffer.append(digits.substring(0, pos));
        for (; pos < length; pos += 3)
        {
            if (pos > 0)
                buffer.append(",");
            buffer.append(digits.substring(pos, pos + 3));
        }
        return buffer.toString();
    }

    private static String summaryText(int titleIndex, boolean showTotal)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append('\u0013');
        buffer.append("2:");
        buffer.append(labels[titleIndex]);
        buffer.append('\u0013');
        buffer.append("1:\n");
        buffer.append("\u0016");
        buffer.append("\u0019300:");
        buffer.append("\n");
        buffer.append(labels[136]);
        buffer.append(new StringBuffer("$").append(formatNumber(levelScore)).append('\n').toString());
        if (!showTotal)
        {
            buffer.append(labels[139]);
            buffer.append(new StringBuffer("$").append(formatNumber(timeBonus)).append('\n').toString());
        }
        buffer.append(labels[137]);
        buffer.append(new StringBuffer().append(longestChain).append('\n').toString());
        buffer.append(labels[138]);
        buffer.append(new StringBuffer("$").append(formatNumber(bestMoveScore)).toString());
        if (showTotal)
        {
            buffer.append(new StringBuffer("\n\n").append(labels[140]).toString());
            buffer.append(new StringBuffer("  $").append(formatNumber(readOptionInt(5))).toString());
        }
        return buffer.toString();
    }

    private static void startWanderer(int interval, int cell)
    {
        markerPoints = 0;
        // A negative interval turns the wanderer off (wandererCell -1) and leaves the other wanderer
        // fields as they were.
        if (interval < 0)
        {
            wandererCell = -1;
            return;
        }
        if (cell < 0)
        {
            wandererCell = randomNonNegative() % 90;
            for (byte piece = pieceAt(wandererCell); piece <= 1 || piece >= 9; piece = pieceAt(wandererCell))
            {
                if (++wandererCell >= 90)
                    wandererCell = 0;
            }
        }
        else
        {
            wandererCell = cell;
        }
        wandererDir = randomNonNegative() % 6;
        wandererMoves = 0;
        setPiece(wandererCell, 15);
        wandererTimer = 0;
        wandererInterval = interval;
        shiftX = 0;
        shiftY = 0;
        jitterTimer = 0;
        // A warningTime of -1 means no warning is counting.
        warningTime = -1;
    }

    /**
     * The write order must match loadWanderer's read order exactly. A write failure is swallowed and
     * leaves a short record.
     */
    private static void saveWanderer()
    {
        try
        {
            saveStream.writeInt(wandererCell);
            saveStream.writeInt(markerPoints);
            saveStream.writeInt(wandererTimer);
            saveStream.writeInt(wandererDir);
            saveStream.writeInt(wandererInterval);
            saveStream.writeInt(wandererMoves);
            return;
        }
        catch (Exception localException)
        {
        }
    }

    private static void loadWanderer()
    {
        try
        {
            wandererCell = loadStream.readInt();
            markerPoints = loadStream.readInt();
            wandererTimer = loadStream.readInt();
            wandererDir = loadStream.readInt();
            wandererInterval = loadStream.readInt();
            wandererMoves = loadStream.readInt();
        }
        catch (Exception localException)
        {
        }
        shiftX = 0;
        shiftY = 0;
        jitterTimer = 0;
    }

    private static void onWandererEvent(int action, int arg1, int arg2)
    {
        if (wandererCell < 0)
            return;
        if (action == 2)
        {
            // This makes the wanderer follow the cell that moved onto it: if the neighbour of
            // arg1 in direction arg2 was the wanderer, the wanderer becomes arg1.
            if (cellAtOffset(arg1, arg2) == wandererCell)
                wandererCell = arg1;
            return;
        }
        if (action == 1)
        {
            int count = selectionCount();
            int goldCount = 0;
            int starCount = 0;
            int found = 0;
            for (int n = 0; n < count; n++)
            {
                int cell = selectedAt(n);
                if (wandererCell == cell)
                {
                    found = 1;
                    // The loop stops at the wanderer's cell, so goldCount and starCount are counted only
                    // among cells selected before it.
                    break;
                }
                byte piece;
                if (((piece = pieceAt(cell)) & 0xf) == 10)
                    goldCount++;
                if (pieceKind(piece) == 9)
                    starCount++;
            }
            if (found != 0)
            {
                int points = ((count >> 1) + 1 + starCount * 5) * multiplierFor(goldCount);
                markerPoints += points;
                postEvent(23, wandererCell, count);
                // A value above 400 makes the next updateWanderer shake the piece (overshoot) without
                // the usual reset to 400.
                jitterTimer = 912;
            }
            return;
        }
    }

    private static int getWandererCell()
    {
        return wandererCell;
    }

    private static void moveWanderer(int cell)
    {
        byte piece = pieceAt(cell);
        // The target cell is emptied to 15 and its piece moves into the wanderer's old cell, so the
        // two trade places.
        setPiece(cell, 15);
        setPiece(wandererCell, piece);
        wandererCell = cell;
        wandererMoves += 1;
        // (wandererDir + 3) % 6 is the opposite of the six directions, so direction 1 reports 4.
        postEvent(7, wandererCell, (wandererDir + 3) % 6);
    }

    private static void stepWanderer()
    {
        if (wandererCell < 0)
        {
            wandererCell = randomNonNegative() % 90;
            for (byte piece = pieceAt(wandererCell); piece <= 1 || piece >= 9; piece = pieceAt(wandererCell))
            {
                if (++wandererCell >= 90)
                    wandererCell = 0;
            }
            postEvent(18, wandererCell, 0);
            setPiece(wandererCell, 15);
            return;
        }
        // After four moves the wanderer turns into a rolled piece and clears itself. wandererTimer
        // starts 1000 short of the interval, so the respawn comes after about 1000 more time.
        if (wandererMoves == 4)
        {
            postEvent(17, wandererCell, 0);
            setPiece(wandererCell, rollPieceCode());
            wandererCell = -1;
            wandererMoves = 0;
            wandererTimer = (wandererInterval - 1000);
            return;
        }
        if (hasFlag(wandererCell, CELL_SELECTED))
            return;
        int turnFirst = 0;
        if (randomNonNegative() % 3 == 0)
            turnFirst = 1;
        int step = (randomNonNegative() & 1) == 0 ? -1 : 1;
        for (int i = 0; i < 6; i++)
        {
            if (turnFirst != 0 || i > 0)
            {
                wandererDir += step;
                if (wandererDir < 0)
                    wandererDir = 5;
                else if (wandererDir > 5)
                    wandererDir = 0;
            }
            int next;
            byte piece;
            byte kind;
            byte side;
            if ((next = cellAtOffset(wandererCell, wandererDir)) >= 0 && next < 90
                    && ((kind = pieceKind(piece = pieceAt(next))) >= 2 && kind <= 10)
                    && ((side = pieceSide(piece)) != 4 && side != 3) && !hasFlag(next, CELL_SELECTED))
            {
                moveWanderer(next);
                return;
            }
        }
    }

    private static void updateWanderer()
    {
        // The wanderer runs only on levels where optionBytes[3] is a multiple of 10.
        if (optionBytes[3] % 10 != 0)
            return;
        jitterTimer -= tickStep;
        int overshoot = 0;
        if (jitterTimer > 400)
            overshoot = 1;
        if (wandererCell >= 0 && (jitterTimer < 0 || overshoot != 0))
        {
            if (overshoot == 0)
                jitterTimer = 400;
            if (overshoot == 0 && !hasFlag(wandererCell, CELL_SELECTED))
            {
                shiftX = 0;
                shiftY = 0;
            }
            else
            {
                shiftX = ((randomNonNegative() % 17 - 8) / 2);
                shiftY = ((randomNonNegative() % 17 - 8) / 2);
            }
        }
        // The lock warning counts only while currentState() is 6.
        if (currentState() != 6)
        {
            warningTime = -1;
            return;
        }
        boolean blocked = false;
        if (wandererCell >= 0)
            blocked = hasFlag(wandererCell, CELL_SELECTED);
        int warnTime = 600;
        // The warning starts 600 before a step, or 1800 before the lock that follows the fourth
        // move.
        if (wandererMoves == 4)
            warnTime = 1800;
        if (wandererTimer > wandererInterval - warnTime && !blocked)
            warningTime += tickStep;
        else
            warningTime = -1;
        // A cooldown or dirty board pauses the step time, but the warning above still advances.
        if (cooldown > 0)
            return;
        if (isDirty())
            return;
        wandererTimer += tickStep;
        if (wandererTimer > wandererInterval)
        {
            // wandererInterval must be positive or this loop never ends. Several elapsed intervals
            // still give only one step.
            while (wandererTimer > wandererInterval)
                wandererTimer -= wandererInterval;
            if (blocked)
                return;
            stepWanderer();
        }
    }

    private static int currentLevelScore()
    {
        // The display eases linearly over 1500. From 1000 to 4000 at stateTime 750 it shows 2500.
        if (stateTime < 1500)
            return levelStartScore + stateTime * (currentScore - levelStartScore) / 1500;
        return currentScore;
    }

    private static int inlineImageSize(int id)
    {
        if (id == 1)
            return 8257587;
        if (id == 2)
            return 6291532;
        if (id == 3)
            return 8323150;
        if (id == 4)
            return 4980787;
        if (id == 5)
            return 8257587;
        if (id == 6)
            return 8257598;
        if (id == 7)
            return 4980787;
        if ((id >= 10) && (id <= 15))
            return (getFrameWidth(14 + (id - 10)) << 16) | getFrameHeight(14 + (id - 10)) + 10;
        if (id == 21)
            return 1966110;
        if (id == 22)
            return 2359332;
        if (id == 23)
            return 2359332;
        if (id == 24)
            return 2228258;
        if (id == 25)
            return 2097184;
        if (id == 26)
            return 2359332;
        if ((id >= 30) && (id <= 33))
            return (getFrameWidth(id - 30 + 56) << 16) | getFrameHeight(id - 30 + 56);
        if ((id >= 100) && (id <= 124))
            return (getFrameWidth(id - 100 + 31) << 16) | getFrameHeight(id - 100 + 31);
        if ((id >= 200) && (id <= 209))
            return 786471;
        if (id == 210)
            return 393235;
        if (id == 211)
            return 786451;
        if (id == 300)
            return 8650789;
        return 0;
    }

    private static void drawInlineImage(int id, int x, int y)
    {
        String text;
        int textX;
        // Clipping is set when this menu's menuStack entry is 8 and cleared at the end. The
        // returns for 200..209 and 300 leave this method before the reset line.
        if (menuStack[menuLevel] == 8)
            setClipRect(7, 91, 226, 319 - fontHeight(0) - 91);
        if (id == 1)
            drawFrame(164, x, y, 20, 0);
        if (id == 2)
            drawFrame(165, x, y, 20, 0);
        if (id == 3)
            drawFrame(166, x, y, 20, 0);
        if (id == 4)
            drawFrame(167, x, y, 20, 0);
        if (id == 5)
            drawFrame(168, x, y, 20, 0);
        if (id == 6)
            drawFrame(169, x, y, 20, 0);
        if (id == 7)
            drawFrame(170, x, y, 20, 0);
        if ((id >= 10) && (id <= 15))
            drawFrame(14 + (id - 10), x, y + 5, 20, 0);
        if (id == 21)
            drawFrame(20, x, y, 20, 0);
        if (id == 22)
            drawFrame(21, x, y, 20, 0);
        if (id == 23)
            drawFrame(22, x, y, 20, 0);
        if (id == 24)
            drawFrame(23, x, y, 20, 0);
        if (id == 25)
            drawFrame(24, x, y, 20, 0);
        if (id == 26)
            drawFrame(25, x, y, 20, 0);
        if ((id >= 30) && (id <= 33))
            drawFrame(id - 30 + 56, x, y, 20, 0);
        if ((id >= 100) && (id <= 124))
            drawFrame(id - 100 + 31, x, y, 20, 0);
        if ((id >= 200) && (id <= 209))
        {
            drawFrame(id - 200 + 147, x, y + 10, 20, 0);
            return;
        }
        if (id == 210)
            drawFrame(158, x, y, 20, 0);
        if (id == 211)
            drawFrame(159, x, y, 20, 0);
        if (id == 300)
        {
            text = new StringBuffer().append(":").append(formatNumber(currentLevelScore())).toString();
            // The score is centred in a 132-pixel slot. Text 60 wide starts 36 right of x.
            textX = x + (132 - measureDigits(text)) / 2;
            y += 9;
            drawDigits(text, textX, y, 20);
            return;
        }
        if (menuStack[menuLevel] == 8)
            setClipRect(0, 0, 240, 320);
    }

    private static int tagFont(int tag)
    {
        if (tag == 2)
            return 1025;
        return 1024;
    }

    private static int tagColor(int tag)
    {
        switch (tag)
        {
        default:
            return 14933653;
        case 1:
            return 16513503;
        case 2:
            return 16579294;
        case 3:
            return 6773106;
        case 4:
            return 7565769;
        case 5:
        }
        return 10713790;
    }

    private static void startSplash()
    {
        splashTimer = 0;
        splashStage = 0;
        splashX = (240 + splashFrameWidth(1) / 2);
        splashHolding = false;
        playTrack(0, 0);
    }

    private static int splashFrameWidth(int paramInt)
    {
        if ((paramInt = splashFrame(paramInt)) < 0)
            return -1;
        return getFrameWidth(paramInt);
    }

    private static int splashFrame(int stage)
    {
        switch (stage)
        {
        default:
            return -1;
        case 1:
            return 60;
        case 2:
        }
        return 30;
    }

    private static void updateSplash()
    {
        drawScrollingBackground();
        splashTimer += frameStep;
        if (splashStage == 0)
        {
            if (splashTimer < 25)
                return;
            splashStage += 1;
            splashTimer -= 25;
        }
        int frame;
        if ((frame = splashFrame(splashStage)) < 0)
        {
            // Once a stage has no frame, the sequence ends by sending the key from
            // dataShorts[14] minus 30.
            if (splashTimer >= 25)
                instance.keyPressed(dataShorts[14] - 30);
            return;
        }
        int width = splashFrameWidth(splashStage);
        while (!splashHolding && splashTimer > 8)
        {
            if (--splashX < -width)
            {
                splashStage += 1;
                splashX = (240 + splashFrameWidth(splashStage) / 2);
                frame = -1;
            }
            if (splashX == 120)
                splashHolding = true;
            splashTimer -= 8;
        }
        if (splashHolding && splashTimer > 750)
        {
            splashHolding = false;
            splashTimer -= 750;
        }
        if (frame > 0)
            drawFrame(frame, splashX, 160, 3, 0);
    }

    private static int defaultHighScore(int paramInt)
    {
        if (paramInt < 4)
            paramInt = 1000000 - paramInt * 200000;
        else
            paramInt = 400000 - (paramInt - 3) * 50000;
        return paramInt;
    }

    private static int defaultHighScoreTime()
    {
        return 0;
    }

    private static String defaultHighScoreName()
    {
        return "MrG";
    }

    private static String buildHighScoreLines()
    {
        StringBuffer buffer = new StringBuffer();
        // Each of the ten rows fills placeholders 1..3 in labels[35], reading scoreInts at i
        // and i+10, so that array needs 20 entries.
        for (int i = 0; i < 10; i++)
            buffer.append(replaceParam(replaceParam(replaceParam(labels[35], new StringBuffer().append(scoreInts[(i + 10)]).toString(), 1), scoreStrings[i], 2), formatNumber(scoreInts[i]), 3));
        return buffer.toString();
    }

    private static void showHighScores()
    {
        layoutTextScreen(buildHighScoreLines(), 37, -1);
    }

    private static boolean checkHighScore(int score)
    {
        if (findHighScoreRank(0, score) > -1)
        {
            String name = editText(labels[33], "", 31, 8);
            insertHighScore(0, name, score, 0, 0, null);
            showHighScores();
            return true;
        }
        return false;
    }

    private static void resetTrack()
    {
        replayTrackPending = false;
        // -1 matches no screen, so the next playTrack plays even if its id is unchanged.
        currentTrack = -1;
    }

    private static void onTrackEvent(int event)
    {
        switch (event)
        {
        default:
            return;
        case 20:
            playLevelTrack();
            return;
        case 24:
            playLevelTrack();
            return;
        case 12:
        }
        playTrack(7, 1);
    }

    private static void playLevelTrack()
    {
        // optionBytes[3] 1..10 map to 1, 11..20 to 2, and so on. Low time comes first, then every
        // tenth level, then the rest fold into 1..3.
        int i = (optionBytes[3] - 1) / 10 + 1;
        if (isTimeLow())
            i = 5;
        else if (optionBytes[3] % 10 == 0)
            i = 4;
        else if ((i == 3) || (i == 6))
            i = 3;
        else if ((i == 2) || (i == 5))
            i = 2;
        else
            i = 1;
        playTrack(i, 0);
    }

    private static void playTrack(int track, int loops)
    {
        // The sound restarts only when the screen changes; replayTrack replays the current one.
        if (currentTrack != track)
        {
            currentTrack = track;
            stopSound();
            playSound(track, 160, loops);
        }
    }

    private static void stopTrack()
    {
        stopSound();
    }

    private static void replayTrack()
    {
        if (currentTrack >= 0)
            playSound(currentTrack, 160, 0);
    }

    public MainCanvas()
    {
        super(false);
    }

    public MainCanvas(MainMidlet host)
    {
        super(false);
        MainCanvas.host = host;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }
}
