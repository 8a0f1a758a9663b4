import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends GameCanvas implements Runnable {

    public static int[] cellValues;
    public static int menuCursor;
    public static int cooldown;
    // PNG chunk tags
    public static final byte[] trnsTag = "tRNS".getBytes();
    public static final byte[] iendTag = "IEND".getBytes();
    public static final byte[] idatTag = "IDAT".getBytes();
    public static short[][] shortTables;
    public static boolean isPaused = false;
    public static byte[] workBuffer = new byte[4096];
    public static byte[] sourceBuffer = new byte[91291];
    public static int cellHeight2;
    public static int cursorCell;
    public static byte[] targetBuffer = new byte[91291];
    public static int dataEnd;
    public static Image[] images = new Image[225];
    public static int cursorPos = 0;
    public static int menuCursor2 = 0;
    public static int bootStage = 0;
    public static int frameSkip = 1;
    public static boolean[] flags;
    public static int hudAlpha;
    public static byte[][] soundData;
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object eventData) {
            // player events are ignored
        }
    };
    public static boolean active = false;
    public static Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font fontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font boldMonoFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int bufferPos;
    public static int cachedFontKey = 0xFFFFFFFF;  // invalid key - forces first call to set font
    public static int selectedCell = -1;
    public static Graphics graphics = null;
    public static int animFrame3;
    public static int animPhase2;
    public static int boardOffsetX2;
    public static int boardOffsetY2;
    public static int cellSize2;
    public static int frameDelta;
    public static int accumulator;
    public static int currentPage;
    public static boolean needsRedraw;
    public static int lastPhaseSwitch;
    public static boolean frozen;
    public static int currentElapsed;
    public static int animFrame;
    public static int animPhase;
    public static int animStep;
    public static int flashTimer;
    public static int[] frameTimes = new int[4];
    public static byte[] levelBytes;
    public static byte[] header;
    public static short[] spriteIndexTable;
    public static int[] cellOffsets;
    public static boolean initialized;
    public static boolean gameOver;
    public static boolean isLoading2;
    public static int menuIndex;
    public static DataInputStream dataStream;
    public static String[] labels = new String[204];
    public static int[] cellScores = new int[20];
    public static boolean[] itemEnabled = new boolean[135];
    public static boolean[] buttonPressed = new boolean[20];
    public static int focusIndex = 0;
    public static boolean dirty;
    public static Graphics drawGraphics;
    public static boolean hasPendingInput2 = false;
    public static boolean frameReady;
    public static boolean gameStarted;
    public static boolean inGame;
    public static boolean inTransition;
    public static boolean hidden;
    public static boolean firstFrame;
    public static boolean dirty2;
    public static MainMidlet host;
    public static Thread gameThread;
    public static MainCanvas instance;
    public static int lastAction;
    public static Object lock = new Object();
    public static boolean boardDirty2;
    public static boolean endingShown;
    public static boolean splashActive;
    public static boolean inMenuPage;
    public static boolean buyPending;
    public static boolean menuBuilt;
    public static int highlightCell;
    public static String dialogText;
    public static int boardOffsetX;
    public static int cellSize;
    public static int cellHeight;
    public static int bonus;
    public static int pendingKeyB;
    public static int bestScore;
    public static int themeIdx;
    public static int bonusRange;
    public static int comboCount;
    public static int cacheKey;
    public static int comboCount2;
    public static int flashTimer2;
    public static int panelWidth;
    public static int panelHeight;
    public static String currentTitle;
    public static boolean savedFlag;
    public static boolean editing;
    public static int animPhase3;
    public static int frameHeight;
    public static int lastKeyTime;
    public static int flashTimer3;
    public static int score2;
    public static int animPhase4;
    public static int highlightY;

    private static int stringWidth2(int textStyle, String text) {
        Font font;
        return (font = fontForStyle(textStyle)).stringWidth(text);
    }

    private static Font fontForStyle(int textStyle) {
        int key;
        switch (key = textStyle & 0x7F) {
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
        // The cached font holds only for the same Graphics, the same frame count (cellSize2,
        // bumped by updateTiming) and the same style. paint resets cachedFontKey, so each paint
        // sets the font again.
        if (graphics == gx && selectedCell == cellSize2 && cachedFontKey == key) {
            return;
        }
        graphics = gx;
        selectedCell = cellSize2;
        cachedFontKey = key;
        gx.setFont(fontForStyle(key));
    }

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

    private static void setClipRect(int x, int y, int width, int height) {
        animFrame3 = x;
        animPhase2 = y;
        boardOffsetX2 = width;
        boardOffsetY2 = height;
        applyClip();
    }

    private static void applyClip() {
        drawGraphics.setClip(animFrame3, animPhase2, boardOffsetX2, boardOffsetY2);
    }

    /**
     * Clips to the overlap with the stored clip and leaves the stored clip as it is, so applyClip
     * restores it.
     */
    private static void intersectClip(int x, int y, int width, int height) {
        int right = x + width;
        int bottom = y + height;

        if (x < animFrame3) {
            x = animFrame3;
        }
        if (y < animPhase2) {
            y = animPhase2;
        }
        int clipRight = animFrame3 + boardOffsetX2;
        if (right > clipRight) {
            right = clipRight;
        }
        int clipBottom = animPhase2 + boardOffsetY2;
        if (bottom > clipBottom) {
            bottom = clipBottom;
        }
        width = right - x;
        height = bottom - y;
        drawGraphics.setClip(x, y, width, height);
    }

    /**
     * The line covers x1 up to x2 with x2 excluded, so equal ends draw nothing.
     */
    private static void drawHLine(int x1, int y, int x2) {
        if (x2 < x1) {
            int tmp = x1;
            x1 = x2;
            x2 = tmp;
        }
        drawGraphics.fillRect(x1, y, x2 - x1, 1);
    }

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

        // Skips triangles that lie wholly above row 0 or below row 320. Partly visible ones are
        // still drawn row by row.
        if (y3 < 0 || y1 > 320) {
            return;
        }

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

    private static void initTiming() {
        flashTimer = (int) System.currentTimeMillis();
        frameDelta = 0;
        currentElapsed = 0;
        animFrame = 0;
        resetTiming();
    }

    private static void resetTiming() {
        cellSize2 = 0;
        animPhase = 0;
        currentPage = 0;
        accumulator = 0;
        frozen = false;
        frameDelta = (int) System.currentTimeMillis() - flashTimer;
        for (int i = 0; i < frameTimes.length; i++) {
            frameTimes[i] = 0;
        }
        needsRedraw = true;
        lastPhaseSwitch = 0;
    }

    /**
     * Smooths the clock: frameDelta advances by the average frame interval of the last four
     * samples plus a quarter of its lag behind real time. With samples 100,150,200,250 and
     * frameDelta 240, animStep is 50, frameDelta goes to 290, then 290 + ((250 - 290) >> 2) = 280,
     * so currentPage is 40.
     */
    private static void updateTiming() {
        cellSize2++;

        int prevElapsed = frameDelta;
        animFrame = prevElapsed;

        int now = (int) System.currentTimeMillis();
        currentElapsed = now - flashTimer;

        int delta = currentElapsed - prevElapsed;
        for (int i = 0; i < frameTimes.length - 1; i++) {
            frameTimes[i] = frameTimes[i + 1];
        }
        frameTimes[frameTimes.length - 1] = currentElapsed;

        if (animPhase < frameTimes.length) {
            animPhase++;
        }

        if (animPhase > 1) {
            animStep = (currentElapsed - frameTimes[frameTimes.length - animPhase]) / (animPhase - 1);
        } else {
            animStep = 0;
        }

        currentPage = frameDelta;
        frameDelta += animStep;
        frameDelta += (currentElapsed - frameDelta) >> 2;
        currentPage = frameDelta - currentPage;

        // A jump of more than a second either way, such as a stalled or adjusted clock, counts as
        // a single 10 ms step. A negative smoothed step is clamped to 0, so accumulator never runs
        // backwards.
        if (delta < -1000 || delta > 1000) {
            currentPage = 10;
        }
        if (currentPage < 0) {
            currentPage = 0;
        }

        if (inGame && !frozen) {
            accumulator += currentPage;
        }

        // needsRedraw flips every 300 ms of smoothed time, which gives a steady blink phase no
        // matter the frame rate.
        if (frameDelta - lastPhaseSwitch > 300) {
            needsRedraw = !needsRedraw;
            lastPhaseSwitch = frameDelta;
        }
    }

    /**
     * A record that is missing or not exactly 14 bytes is replaced by zeros. Byte 0 always ends up
     * 0 after loading.
     */
    private static void loadOptions() {
        levelBytes = readRecord("ropt");
        if (levelBytes == null || levelBytes.length != 14) {
            levelBytes = new byte[14];
            for (int i = 0; i < levelBytes.length; i++) {
                levelBytes[i] = 0;
            }
            levelBytes[0] = 1;
        }
        levelBytes[0] = 0;
    }

    private static void saveOptions() {
        writeRecord("ropt", levelBytes);
    }

    /**
     * Big-endian, 4 bytes, so offset can be at most 10 in the 14-byte buffer.
     */
    private static void writeOptionInt(int offset, int value) {
        levelBytes[offset] = (byte) (value >> 24);
        levelBytes[offset + 1] = (byte) ((value >> 16) & 0xFF);
        levelBytes[offset + 2] = (byte) ((value >> 8) & 0xFF);
        levelBytes[offset + 3] = (byte) (value & 0xFF);
    }

    private static int readOptionInt(int offset) {
        return ((levelBytes[offset] & 0xFF) << 24)
                | ((levelBytes[offset + 1] & 0xFF) << 16)
                | ((levelBytes[offset + 2] & 0xFF) << 8)
                | (levelBytes[offset + 3] & 0xFF);
    }

    /**
     * Resource "i" has a fixed layout: a 9-byte header, 421 shorts, then 235 ints. An IOException
     * leaves the tables partly filled.
     */
    private static void loadDataTables() {
        try {
            openResource("i", 0L);
            header = new byte[9];
            readFully(0, 9, header);
            spriteIndexTable = new short[421];
            for (int i = 0; i < 421; i++) {
                spriteIndexTable[i] = dataStream.readShort();
            }
            cellOffsets = new int[235];
            for (int i = 0; i < 235; i++) {
                cellOffsets[i] = dataStream.readInt();
            }
            closeResourceStream();
        } catch (IOException ex) {
        }
    }

    private static void drawCurrentScreen() {
        if (inTransition) {
            if (isLoading2) {
                String papa = labels[18];
                // Cycles through one to three dots. The box is 1.25 times the width of the label
                // with "..." (80 gives 100), centered on x = 120, two lines tall, with a black
                // shadow shifted 2 px down.
                for (int i = 0; i < 1 + menuIndex % 3; i++) {
                    papa = new StringBuffer().append(papa).append('.').toString();
                }
                menuIndex++;

                int base = stringWidth2(0, new StringBuffer().append(labels[18]).append("...").toString());
                int mama = base + (base >> 2);
                int hauf = textFont.getHeight();
                int lepe = 160 - (hauf >> 1) - hauf;

                drawGraphics.setColor(0);
                drawGraphics.fillRect(120 - (mama >> 1) - 1, lepe + 2, mama, hauf << 1);
                drawGraphics.setColor(0x777777);
                drawGraphics.fillRect(120 - (mama >> 1), lepe, mama, hauf << 1);
                drawGraphics.setColor(0xffffff);
                drawGraphics.drawRect(120 - (mama >> 1), lepe, mama, hauf << 1);

                drawText(0, papa, 120 - (stringWidth2(0, new StringBuffer().append(labels[18]).append("...").toString()) >> 1), 160, 0x24);
                // Cleared so each showLoading draws one loading frame.
                isLoading2 = false;
                return;
            }
            drawTitleScreen();
            return;
        }
        if (editing) {
            drawEditing();
        } else if (!inGame) {
            drawMenu();
        } else {
            paintFrame();
        }
    }

    private static void onTimer(int timerId, int intervalMs) {
        if (!initialized) {
            return;
        }
        updateTiming();
        checkTickTimeout();
        dirty2 = true;
    }

    private static void showLoading() {
        isLoading2 = true;
        waitForPaint();
    }

    public final void hideNotify() {
        if (splashActive && !inMenuPage) {
            // Sends spriteIndexTable[14] as a key, since keyPressed adds the 30 back, but only
            // while the splash is up and no message page is shown.
            instance.keyPressed(spriteIndexTable[14] - 30);
        }
        dirty2 = true;
        stopSound();
        if (inGame) {
            endGame();
        }
        hidden = true;
    }

    public final void showNotify() {
        // Key releases during the hidden time are lost, so the held-key state is cleared.
        resetKeys();
        dirty2 = true;
        firstFrame = true;
        if (splashActive && !inMenuPage) {
            instance.keyPressed(spriteIndexTable[14] - 30);
        }
        hidden = false;
    }

    /**
     * Uses record 1 only and returns null on any failure. The store is always closed.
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
            // In a new store, addRecord gives the first record id 1, which later writes overwrite.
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

    private static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception ex) {
        }
    }

    private static void closeResourceStream() {
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception ex) {
            }
            dataStream = null;
        }
    }

    private static void openResource(String name, long offset) {
        try {
            // Keeps the clock moving during long loads once the game is initialized.
            onTimer(4, (int) offset);
            closeResourceStream();
            long remaining = offset;
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer("/").append(name).toString()));
            // skip may consume fewer bytes than asked, so it repeats until the offset is reached.
            for (; remaining > 0L; remaining -= stream.skip(remaining)) {
            }
            dataStream = stream;
        } catch (Exception ignored) {
        }
    }

    private static void readFully(int off, int len, byte[] buf) throws IOException {
        // read may return fewer bytes than asked, so it loops until len bytes are in.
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
     * Reads from resource "b<fileIndex>". A buffer that is already large enough is reused and may
     * be longer than length.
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
     * Decodes big-endian ints, so length should be a multiple of 4. The returned array may hold
     * more than length / 4 entries.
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
     * spriteIndexTable[29 + s] and [30 + s] give the label index range of section s, end excluded.
     * Clearing it makes loadStrings read the section again.
     */
    private static void clearStrings(int section) {
        for (int i = spriteIndexTable[29 + section]; i < spriteIndexTable[29 + (section + 1)]; i++) {
            labels[i] = null;
        }
    }

    private static void loadStrings(int section) {
        // A section counts as loaded if its first label is non-null.
        if (labels[spriteIndexTable[29 + section]] != null) {
            return;
        }
        try {
            openResource("l", (long) cellOffsets[section]);
            for (int i = spriteIndexTable[29 + section]; i < spriteIndexTable[29 + (section + 1)]; i++) {
                labels[i] = dataStream.readUTF();
            }
            closeResourceStream();
        } catch (Exception ex) {
        }
    }

    /**
     * Replaces only the first "%index" and removes exactly two characters, so it fits one-digit
     * indices: "Lv %1" with "5" gives "Lv 5".
     */
    private static String replacePlaceholder(String source, String replacement, int index) {
        int pos;
        if ((pos = source.indexOf(new StringBuffer("%").append(index).toString())) == -1) {
            return source;
        }
        String replaced;
        return replaced = new StringBuffer()
                .append(source.substring(0, pos))
                .append(replacement)
                .append(source.substring(pos + 2, source.length()))
                .toString();
    }

    private static void resetKeys() {
        focusIndex = 0;
        for (int i = 0; i < 135; i++) {
            itemEnabled[i] = false;
        }
    }

    // Key codes are shifted by 30 so that they index the 135-entry key state table.
    public final void keyPressed(int keyCode) {
        lastAction = (int) System.currentTimeMillis();
        synchronized (lock) {
            lock.notifyAll();
        }
        int code = keyCode;
        int hi = 0;
        if (code + 30 >= 135) hi = 1;
        int lo = 0;
        if (code < -30) lo = 1;
        if ((hi | lo) != 0) return;

        dirty = true;
        if (focusIndex >= buttonPressed.length - 1) {
            resetKeys();
        }
        code += 30;
        cellScores[focusIndex] = code;
        buttonPressed[focusIndex] = true;
        focusIndex++;
    }

    public final void keyReleased(int keyCode) {
        int code = keyCode;
        int hi = 0;
        if (code + 30 >= 135) hi = 1;
        int lo = 0;
        if (code < -30) lo = 1;
        if ((hi | lo) != 0) return;

        dirty = true;
        if (focusIndex >= buttonPressed.length - 1) {
            resetKeys();
        }
        code += 30;
        cellScores[focusIndex] = code;
        buttonPressed[focusIndex] = false;
        focusIndex++;
    }

    /**
     * A press marks the key held and sends it to the handler for the current mode. A release
     * counts only if the key was held. In game it also resets the key's hold timer, and in editing
     * mode it does nothing more.
     */
    private static void processKeys() {
        for (int i = 0; i < focusIndex; i++) {
            int key = cellScores[i];
            if (buttonPressed[i]) {
                itemEnabled[key] = true;
                if (editing) {
                    handleKey(key);
                } else if (!inGame) {
                    handleKeyInput2(key);
                } else {
                    handleKeyInput(key);
                }
            } else if (itemEnabled[key]) {
                itemEnabled[key] = false;
                if (editing) {
                    continue;
                }
                if (inGame) {
                    resetHoldTimer(key);
                }
            }
        }
        focusIndex = 0;
    }

    // Values of 65536 and up describe a list in spriteIndexTable: count in the high half, start in the low half.
    private static boolean containsShort(int value, int listDescriptor) {
        if (listDescriptor < 65536) {
            boolean eq = false;
            if (value == listDescriptor) {
                eq = true;
            }
            return eq;
        }
        for (int j = 0; j < listDescriptor >> 16; j++) {
            if (spriteIndexTable[(listDescriptor & (char) -1) + j] == value) {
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

    private void requestRepaint() {
        frameReady = false;
        hasPendingInput2 = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics graphics) {
        cachedFontKey = 0xFFFFFFFF;
        // Only repaints asked for by requestRepaint draw anything. A paint started by the system
        // is ignored.
        if (!hasPendingInput2) {
            return;
        }
        hasPendingInput2 = false;
        drawGraphics = graphics;
        drawCurrentScreen();
        frameReady = true;
    }

    /**
     * Returns at once while an earlier paint is still pending. Otherwise it sets inTransition so
     * drawCurrentScreen draws the loading box or title, then spins until paint has run.
     */
    private static void waitForPaint() {
        if (!frameReady) {
            return;
        }
        firstFrame = false;
        inTransition = true;
        instance.requestRepaint();
        do {
            try {
                Thread.yield();
            } catch (Exception ignored) {
            }
        } while (!frameReady);
        inTransition = false;
        dirty2 = true;
    }

    /**
     * A true result from platformRequest means the MIDlet must exit before the request is handled,
     * so it exits.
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

    private static void initGame() {
        if (initialized) {
            return;
        }
        initTiming();
        loadOptions();
        loadSound(0);
        initState();
        // initialized is set only after the startup loads, so the onTimer calls made by
        // openResource while they run do not advance timing.
        resetGame();
        loadStrings(0);
        initialized = true;
        loadGroup(0);
        gameOver = true;
    }

    public final void run() {
        initialized = false;
        cacheKey = -1;
        frameReady = true;
        loadDataTables();
        initGame();
        gameStarted = false;
        inGame = false;
        inTransition = false;
        firstFrame = false;
        dirty2 = true;
        editing = false;
        isLoading2 = false;
        hidden = false;
        updateMenu();
        resetKeys();

        mainLoop:
        while (true) {
            // shutdown clears gameThread. It is checked again after every step that may take long,
            // so the loop stops soon after.
            if (gameThread == null) {
                return;
            }
            boardDirty2 = false;
            do {
                if (!hidden) {
                    updateTiming();
                    processKeys();
                    if (gameThread == null) {
                        return;
                    }
                    if (editing) {
                        dirty2 = false;
                        firstFrame = true;
                    } else if (inGame) {
                        // A false result ends the game: assets are released, timing restarts and
                        // the menu is rebuilt.
                        if (!updateFrame()) {
                            if (gameThread == null) {
                                return;
                            }
                            disposeGameAssets();
                            resetTiming();
                            gameStarted = false;
                            inGame = false;
                            dirty2 = true;
                            firstFrame = false;
                            updateMenu();
                            resetKeys();
                        }
                    } else if (!handlePending()) {
                        if (gameThread == null) {
                            return;
                        }
                        firstFrame = false;
                        dirty2 = true;
                        inGame = true;
                        if (!gameStarted) {
                            clearDialog();
                            resetTiming();
                            gameStarted = true;
                            initGameAssets();
                        } else if (currentTitle != null) {
                            layoutText(comboCount2, flashTimer2, currentTitle, panelWidth, panelHeight, false, savedFlag);
                        }
                        resetKeys();
                    }
                    if (gameThread == null) {
                        return;
                    }
                    // Repaints and waits until the frame is drawn and no key arrived while
                    // drawing; keyPressed sets dirty again, which keeps the loop waiting.
                    if (firstFrame) {
                        instance.requestRepaint();
                        do {
                            dirty = false;
                            try {
                                Thread.yield();
                            } catch (Exception ignored) {
                            }
                        } while (!frameReady || dirty);
                        firstFrame = false;
                    } else {
                        if (gameThread == null) {
                            return;
                        }
                        try {
                            Thread.yield();
                        } catch (Exception ignored) {
                        }
                    }
                    // Outside a game, once boardDirty2 is set and no key has come for 10 s, the
                    // thread blocks for up to 10 s or until keyPressed notifies lock.
                    boolean idleEligible = (inGame ^ true) & boardDirty2;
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
                // While hidden, no timing, input or drawing happens; the thread only polls every
                // 100 ms.
                try {
                    Thread.sleep(100L);
                } catch (Exception ignored) {
                }
            } while (gameThread != null);
            return;
        }
    }

    /**
     * Stops the loop and sound, then saves the options.
     */
    public static void shutdown() {
        gameThread = null;
        stopSound();
        saveOptions();
    }

    private static void exitApp() {
        host.shutdown();
    }

    private static void returnToMenu(boolean stopAudio) {
        if (stopAudio) {
            stopSound();
        }
        inGame = false;
        dirty2 = true;
        updateMenu();
    }

    private static void endGame() {
        returnToMenu(true);
    }

    private static void initState() {
        splashActive = true;
        pendingKeyB = -1;
        buyPending = false;
        menuBuilt = false;
        cellHeight = -1;
        bestScore = -1;
        inMenuPage = false;
    }

    private static void updateMenu() {
        // While the splash is active, message 9 is shown in place of the menu.
        if (splashActive) {
            loadGroup(1);
            loadStrings(1);
            levelBytes[0] = 0;
            showMessage(9);
            return;
        }
        endingShown = false;
        resetMenuIndex();
        if (gameStarted) {
            // bestScore and pendingKeyB each pick the menu to push once and are then reset to -1.
            if (bestScore != -1) {
                pushMenu(bestScore);
                bestScore = -1;
            } else {
                pushMenu(2);
            }
            stopSound();
            return;
        }
        loadStrings(2);
        if (!menuBuilt) {
            resetNavigation();
            if (!menuBuilt) {
                refreshBoardState();
                menuBuilt = true;
            }
        }
        pushMenu(0);
        if (pendingKeyB != -1) {
            pushMenu(pendingKeyB);
            pendingKeyB = -1;
        }
    }

    private static void clearDialog() {
        clearStrings(2);
        dialogText = null;
    }

    private static boolean handlePending() {
        if (splashActive) {
            if (!buyPending && !inMenuPage) {
                resetScroll();
                buyPending = true;
            }
            firstFrame = true;
            return true;
        }
        if (endingShown) {
            return false;
        }
        // Moves bonus until boardOffsetX lies in [bonus, bonus + bonusRange). With range 5, offset
        // 7 and bonus 0, bonus ends at 3.
        while (bonus > boardOffsetX) {
            bonus--;
        }
        while (bonus + bonusRange <= boardOffsetX) {
            bonus++;
        }
        if (cellSize == 0) {
            fontHeight(1024);
        }
        firstFrame = true;
        return true;
    }

    /**
     * Each message has four shorts at spriteIndexTable[329 + 4 * index]. Slot 1 equal to 1 opens
     * it as a page, and slot 3 is the label put into labels[3] when no hint text exists. Returns
     * false only when a page was opened.
     */
    private static boolean showMessage(int index) {
        short index2 = spriteIndexTable[329 + (index * 4 + 1)];
        if (!inMenuPage && index2 == 1) {
            inMenuPage = true;
            highlightCell = index;
            dialogText = getHintText(index);
            if (dialogText == null) {
                dialogText = replacePlaceholder(labels[3], labels[spriteIndexTable[329 + (index * 4 + 3)]], 1);
            }
            layoutPages(1024, dialogText, 226, 319 - fontHeight(0) - 91, false);
            comboCount = 0;
            return false;
        }
        return true;
    }

}
