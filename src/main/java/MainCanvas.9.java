import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
    public static int[] cellValues;
    public static int bufferPos;
    public static int dataEnd;
    public static final byte[] chunkTypeTrns = "tRNS".getBytes();
    public static final byte[] chunkTypeIend = "IEND".getBytes();
    public static final byte[] chunkTypeIdat = "IDAT".getBytes();
    public static boolean isPaused = false;
    public static byte[] chunkBuffer = new byte[4096];
    public static byte[] imageData = new byte[91291];
    public static byte[] decodeBuffer = new byte[91291];
    public static Image[] sprites = new Image[225];
    public static int cursorPos = 0;
    public static int bitOffset = 0;
    public static int bitIndex = 0;
    public static boolean isLoading = false;
    public static int selectedCell = -1;
    public static int boardOffsetX2;
    public static int boardOffsetY2;
    public static int frameDelta;
    public static int frameDuration;
    public static int lastPhaseSwitch;
    public static int currentElapsed;
    public static int animFrame;
    public static int animStep;
    public static int flashTimer;
    public static byte[] levelBytes;
    public static short[] spriteIndexTable;
    public static int[] cellOffsets;
    public static boolean gameOver;
    public static String[] labels = new String[204];
    public static boolean[] buttonPressed = new boolean[20];
    public static boolean dirty;
    public static Graphics drawGraphics;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream saveStream;
    public static ByteArrayInputStream loadBuffer;
    public static DataInputStream loadStream;
    public static boolean gameStarted;
    public static boolean firstFrame;
    public static Thread gameThread;
    public static Object lock = new Object();
    public static String dialogText;
    public static int[] penaltyCounts = new int[5];
    public static int[] hintCounts = new int[9];
    public static int boardOffsetY;
    public static int cellSize;
    public static int cellHeight;
    public static int bonus;
    public static int pendingKeyB;
    public static int pendingReset;
    public static int comboCount;
    public static int cacheKey;
    public static int[] candidateMasks;
    public static short[] cellLayout = new short[80];
    public static int commandCount;
    public static int moveIndex;
    public static int lineCount;
    public static int bonusPoints;
    public static int comboCount2;
    public static int lastMoveTick;
    public static int fadeAlpha;
    public static int maxSelection;
    public static int flashTimer2;
    public static int panelWidth;
    public static int panelHeight;
    public static int dialogX;
    public static int dialogWidth;
    public static int dialogHeight;
    public static int drawX;
    public static int maxLineWidth;
    public static String currentMessage;
    public static int cycleIndex;
    public static int[] coordTable;
    public static int animStep2;
    public static byte[] boardPieces;
    public static byte[] cellFlags;
    public static int[] comboSlots;
    public static int extraCount;
    public static byte[] pieceWeights9;
    public static int levelSeed;
    public static byte[] flagBytes;
    public static int scoreSeed;
    public static boolean boardDirty;
    public static int[] multipliers;
    public static int timeLeft;
    public static int animFrame2;
    public static int stepTick;
    public static String[] lineStrings;
    public static int menuX;
    public static int menuY;
    public static int bestScore2;
    public static int lastMove;
    public static int cursorAnimFrame;
    public static int bestTime;
    public static int shakeX;
    public static int lastTouchX;
    public static int fadeLevel;
    public static int flashLevel;
    public static int effectTimer;
    public static int pressStartTick;
    public static int activeEffect;
    public static int dragStartY;
    public static int cursorX;
    public static int chunkCount;
    public static int chunkSize;
    public static int chunkIndex;
    public static int bufferLength;
    public static int cachedLength;
    public static int cellWidth;
    public static int cellHeight2;
    public static int cooldown;
    public static int frameSkip;
    public static int alertUntilTick;
    public static int alertSound;
    public static int currentFrame;
    public static int hudAlpha;
    public static int hudY;
    public static int hudX;
    public static int hintLevel;
    public static int colCount;
    public static int boxCount;
    public static int[] boxIndexes;
    public static int cursorCell;
    public static boolean hasSavedGame;
    public static int targetPoints;
    public static int earnedPoints;
    public static int bonusTime;
    public static int timeLimit;
    public static byte difficultyByte;
    public static byte revision;
    public static boolean needsSave;
    public static int displayScore;
    public static String statusTitle;
    public static String statusSubtitle;
    public static boolean showStatus;
    public static boolean hasPendingInput;
    public static byte[] saveData;
    public static int currentScore;
    public static boolean isLevelEnded;
    public static int easeStep;
    public static int nowTick;
    public static int screenWidth;
    public static int screenHeight;
    public static int pendingKey;
    public static int holdTimer;
    public static int holdCount;
    public static byte[] difficultyTable;
    public static int countTotal;
    public static int countRight;
    public static int countWrong;
    public static int countHint;
    public static int countErased;
    public static int bonusRate;
    public static int pieceScore;
    public static boolean needsSetup;

    private static void loadLevel(int level) {
        // Each level owns three consecutive cellOffsets entries starting at 31 + (level + 1) * 3;
        // level 1 uses 37, 38 and 39.
        byte[] chunk = readChunk(cellOffsets[31 + (2 + (level - 1)) * 3],
                cellOffsets[31 + ((2 + (level - 1)) * 3 + 1)],
                cellOffsets[31 + ((2 + (level - 1)) * 3 + 2)],
                (byte[]) null);
        int offset = 0;
        // Chunk layout: byte 0 difficulty, bytes 1-2 target in thousands (big-endian), byte 3 time
        // limit, byte 4 revision, then the weight tables and 81 cell bytes.
        difficultyByte = chunk[0];
        targetPoints = (chunk[1] & 255) << 8;
        targetPoints |= chunk[2] & 255;
        // Example: bytes 0x01, 0x2C give 300, so the target becomes 300000.
        targetPoints *= 1000;
        timeLimit = chunk[3] & 255;
        revision = chunk[4];
        earnedPoints = 0;
        bonusTime = 0;
        needsSave = false;
        // Both weight tables are read first, so the returned offset points at the first of the 9x9
        // cell bytes.
        offset = readThreeWeights(chunk, readNineWeights(chunk, 5));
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

    /**
     * Field order and widths must mirror readSaveState exactly. All 90 board slots are written,
     * plus the per-level settings from loadLevel and the running progress.
     */
    private static void writeSaveState() {
        try {
            int index;
            for (index = 0; index < 90; ++index) {
                saveStream.writeByte(boardPieces[index]);
                saveStream.writeByte(cellFlags[index]);
            }
            // Written as one byte, so extraCount must stay within 0..127 for the count to read
            // back unchanged.
            saveStream.writeByte(extraCount);
            for (index = 0; index < extraCount; ++index)
                saveStream.writeInt(comboSlots[index]);
            for (index = 0; index < 9; ++index)
                saveStream.writeByte(pieceWeights9[index]);
            saveStream.writeInt(levelSeed);
            for (index = 0; index < 3; ++index)
                saveStream.writeByte(flagBytes[index]);
            saveStream.writeInt(scoreSeed);
            saveStream.writeByte(difficultyByte);
            saveStream.writeByte(revision);
            saveStream.writeInt(targetPoints);
            saveStream.writeInt(timeLimit);
            saveStream.writeInt(earnedPoints);
            saveStream.writeInt(bonusTime);
            saveStream.writeInt(cursorCell);
        } catch (Exception e) {
        }
    }

    /**
     * Any read failure is swallowed, leaving the fields read so far overwritten and the remaining
     * ones unchanged.
     */
    private static void readSaveState() {
        try {
            int i;
            for (i = 0; i < 90; ++i) {
                boardPieces[i] = loadStream.readByte();
                cellFlags[i] = loadStream.readByte();
            }

            // extraCount is zeroed before each stored value is replayed through selectCell.
            extraCount = 0;
            byte count = loadStream.readByte();
            for (i = 0; i < count; ++i)
                selectCell(loadStream.readInt());

            for (i = 0; i < 9; ++i)
                pieceWeights9[i] = loadStream.readByte();
            levelSeed = loadStream.readInt();
            for (i = 0; i < 3; ++i)
                flagBytes[i] = loadStream.readByte();
            scoreSeed = loadStream.readInt();
            difficultyByte = loadStream.readByte();
            revision = loadStream.readByte();

            targetPoints = loadStream.readInt();
            timeLimit = loadStream.readInt();
            earnedPoints = loadStream.readInt();
            bonusTime = loadStream.readInt();
            cursorCell = loadStream.readInt();

            markDirty();
            // Recomputed rather than stored, so a game saved near its target does not raise the
            // low-time alert again after loading.
            needsSave = isTimeLow();
        } catch (Exception e) {
        }
    }

    private static void advanceLevel() {
        displayScore = currentScore;
        resetSelection();
        spawnPiece(revision * 100, difficultyByte);
        selectFirstValidCell();
        // every tenth level gets a quarter more points, credited up front
        if (levelBytes[3] % 10 == 0) {
            // Example: a target of 300000 gives 75000, so the target becomes 375000 with 75000
            // already earned.
            int bonusAmount = targetPoints >> 2;
            targetPoints += bonusAmount;
            earnedPoints = bonusAmount;
            return;
        }
        earnedPoints = 0;
    }

    private static void tickPlayTime() {
        // Progress accrues only while playing (state 6) and the board is not dirty, by the elapsed
        // frame time.
        if (peekUndo() == 6 && !boardDirty) {
            earnedPoints += easeStep;
            // needsSave latches so applyMove(20, 0, 0) fires once per level when the remaining gap
            // first drops to 15000 or less.
            if (!needsSave && isTimeLow()) {
                needsSave = true;
                applyMove(20, 0, 0);
            }
        }
    }

    private static boolean isTimeLow() {
        if (targetPoints - earnedPoints <= 15000)
            return true;
        return false;
    }

    /**
     * Returns 1 when the target is reached, 2 when the level is lost, 0 while it continues.
     * Reaching the target is checked first, so it wins when both hold.
     */
    private static int checkLevelResult() {
        if (levelBytes[3] % 10 != 0) {
            if (earnedPoints >= targetPoints)
                return 1;
            if (bonusTime >= timeLimit)
                return 2;
            return 0;
        }
        if (earnedPoints >= targetPoints)
            return 1;
        // On tenth levels the loss test compares pieceScore / timeLimit with earnedPoints /
        // targetPoints, cross-multiplied to avoid integer division.
        if (pieceScore * targetPoints >= timeLimit * earnedPoints)
            return 2;
        return 0;
    }

    private static void resetProgress() {
        resetCurrentScore();
    }

    private static void startLevel(int level) {
        resetLevelCounters();
        loadLevel(level);
        advanceLevel();
        showStatus = true;
        layoutScreen();
        initTrack();
    }

    private static void updateLevelTitle() {
        // Ten stages per world: level 23 gives world 3, stage 3; level 30 gives world 3, stage 10.
        int world = (levelBytes[3] - 1) / 10 + 1;
        int stage = (levelBytes[3] - 1) % 10 + 1;
        statusTitle = replacePlaceholder(labels[108], world + "", 1);
        // Stage 10, every level divisible by 10, uses its own label instead of a numbered one.
        statusSubtitle = stage > 9 ? labels[110] : replacePlaceholder(labels[109], stage + "", 1);
        hasPendingInput = false;
    }

    /**
     * The first matching key wins, so the order of these checks decides which action a key bound
     * twice receives.
     */
    private static void handleKeyPress(int key) {
        expireAlert();
        if (containsShort(key, 131099)) {
            resetCursor(true);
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
            handleSpecialCell(0, true);
            return;
        }
        if (containsShort(key, 81)) {
            handleSpecialCell(1, true);
            return;
        }
        if (containsShort(key, 87)) {
            handleSpecialCell(2, true);
            return;
        }
        if (containsShort(key, 86)) {
            handleSpecialCell(3, true);
            return;
        }
        if (containsShort(key, 85)) {
            handleSpecialCell(4, true);
            return;
        }
        if (containsShort(key, 79)) {
            handleSpecialCell(5, true);
            return;
        }
        // These codes repeat the horizontal moves and confirm bound above.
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
        tickGravity();
        // Nothing is recomputed while cooldown is still running. In state 7 a lost level runs
        // updateChecks and any other result recomputes everything.
        if (cooldown <= 0) {
            if (peekUndo() != 7) {
                if (hasPendingInput) {
                    hasPendingInput = false;
                    refreshMoves();
                } else if (isDirty()) {
                    recomputeAll(false);
                }
            } else if (checkLevelResult() == 2) {
                updateChecks();
            } else {
                recomputeAll(true);
            }
        }
        firstFrame = true;
    }

    private static void requestPendingInput() {
        hasPendingInput = true;
    }

    private static void paintMenu() {
        int state = peekUndo();
        boolean overlay = false;
        // Every state except 8 and 9 draws the frame with the overlay.
        if (state != 9 && state != 8)
            overlay = true;
        drawFrame(overlay);
        if (state == 6) {
            if (isMessageShown())
                drawSprite(127, 237, 317, 40, 0);
            return;
        }
        if (state == 5) {
            if (showStatus) {
                showStatus = false;
            }
            drawPanel(26, 8, 118, 224, 84, 4341354);
            drawAnimatedText(statusTitle, 1024, -2, animFrame2, 2800, false);
            drawAnimatedText(statusSubtitle, 1024, 0, animFrame2 - 200, 2800, false);
            return;
        }
        if (state == 7) {
            String text;
            if (checkLevelResult() == 2) {
                text = levelBytes[3] % 10 == 0 ? labels[130] : labels[127];
            } else {
                text = levelBytes[3] % 10 == 0 ? labels[131] : labels[128];
            }
            drawAnimatedText(text, pickFontSize(text, 240), 0, animFrame2, 4096, false);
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
        resetCounters();
        saveData = null;
        saveData = null;
    }

    /**
     * levelBytes[2] is the highest unlocked level, [3] the current one, [4] the last level whose
     * milestone was shown, [9..13] the best stats.
     */
    private static void resetCounters() {
        levelBytes[2] = 0;
        levelBytes[3] = 0;
        levelBytes[4] = 0;
        for (int i = 0; i < 5; ++i)
            levelBytes[9 + i] = 0;
        writeOptionInt(5, 0);
    }

    private static void storeSaveData() {
        writeRecord("did", saveData);
    }

    /**
     * Write order here must match the read order in restoreSaveData field for field: stack, level,
     * animFrame2, score, the five counters, then writeSaveState and saveState.
     */
    private static void buildSaveData() {
        releaseSaveData();
        try {
            byteOut = new ByteArrayOutputStream();
            saveStream = new DataOutputStream(byteOut);

            // state stack first; the rest is only written when a game is in progress
            saveStream.writeByte(timeLeft);

            if (timeLeft > 0) {
                for (int index = 0; index < timeLeft; ++index)
                    saveStream.writeInt(multipliers[index]);

                saveStream.writeByte(levelBytes[3]);
                saveStream.writeInt(animFrame2);
                saveStream.writeInt(currentScore);
                saveStream.writeInt(countTotal);
                saveStream.writeInt(countRight);
                saveStream.writeInt(countWrong);
                saveStream.writeInt(countHint);
                saveStream.writeInt(countErased);

                writeSaveState();
                saveState();
            }
            saveData = byteOut.toByteArray();
            byteOut = null;
            saveStream = null;
        } catch (Exception e) {
        }
        clearCache();
        storeSaveData();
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
        timeLeft = 0;
        try {
            loadBuffer = new ByteArrayInputStream(saveData);
            loadStream = new DataInputStream(loadBuffer);
            int count;
            if ((count = loadStream.readByte()) > 0) {
                while (count-- > 0)
                    multipliers[timeLeft++] = loadStream.readInt();

                levelBytes[3] = loadStream.readByte();
                animFrame2 = loadStream.readInt();
                currentScore = loadStream.readInt();
                countTotal = loadStream.readInt();
                countRight = loadStream.readInt();
                countWrong = loadStream.readInt();
                countHint = loadStream.readInt();
                countErased = loadStream.readInt();

                readSaveState();
                loadState();
            }
            loadBuffer = null;
            loadStream = null;

            // An empty stack leaves timeLeft at 0, so this index is -1 and throws; the catch then
            // returns false, and initGameAssets starts fresh with pushUndo(0).
            if (multipliers[timeLeft - 1] == 6) {
                multipliers[timeLeft - 1] = 5;
            } else if (multipliers[timeLeft - 1] == 8) {
                --timeLeft;
            }
            enterState(multipliers[timeLeft - 1], false);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only a higher value is kept, and options are saved only when it changes. The value is stored
     * as a byte, so it must stay within -128..127.
     */
    private static void raiseStat(int index, int value) {
        if (levelBytes[9 + index] < value) {
            levelBytes[9 + index] = (byte) value;
            saveOptions();
        }
    }

    private static void resetGame() {
        saveTickMark();
        resetSelection2();
        clearSaveData();
        resetUndo();
        initCoordTable();
        releaseSprites();
        resetPending();
        boxIndexes = null;
        lineStrings = null;
    }

    /**
     * spriteIndexTable 359 and 403 are set here and cleared in disposeGameAssets; the two must
     * stay paired.
     */
    private static void initGameAssets() {
        spriteIndexTable[359] = 2;
        spriteIndexTable[403] = 2;
        loadStrings(3);
        loadGroup(2);
        loadSound(1);
        allocBoardArrays();
        initSprites();
        initMenuItems();
        resetSelection2();
        initMessages();
        difficultyTable = readChunk(0, 6188, 8, (byte[]) null);
        isLevelEnded = false;
        // Level 0 is never used as the current level, so the minimum is 1.
        if (levelBytes[3] < 1) {
            levelBytes[3] = 1;
        }
        holdTimer = 0;
        nowTick = 0;
        // Falls back to a new game when saving is off, no game is stored, or the stored data
        // cannot be restored.
        if (!hasSavedGame || !hasSaveData() || !restoreSaveData()) {
            pushUndo(0);
        }
        initTrack();
    }

    private static void disposeGameAssets() {
        // The game is saved before any of the data it serializes is released.
        buildSaveData();
        difficultyTable = null;
        clearStrings(3);
        unloadGroup(2);
        unloadSound(1);
        releaseBoardData();
        releaseMessages();
        clearSprites();
        releaseLabels();
        releaseCache();
        spriteIndexTable[359] = 0;
        spriteIndexTable[403] = 0;
    }

    private static void markLevelEnded() {
        isLevelEnded = true;
    }

    private static void markLevelWon() {
        timeLeft = 0;
        isLevelEnded = true;
    }

    private static void handleKeyInput(final int keyCode) {
        // The start key is handled the same way in every state except 14.
        if (peekUndo() != 14 && containsShort(keyCode, 9)) {
            handleStartKey();
            return;
        }
        // First auto-repeat comes 500 ms after the press; updateFrame then repeats every 200 ms.
        holdTimer = nowTick + 500;
        pendingKey = keyCode;
        holdCount = 0;
        boolean hit = isFireKey(keyCode);
        switch (peekUndo()) {
            case 1: {
                adjustLevel(keyCode, 1);
                return;
            }
            case 3: {
                if (hit) {
                    popUndo(5);
                } else {
                    handleDirectionKey(keyCode);
                }
                return;
            }
            case 5: {
                if (hit)
                    popUndo(6);
                return;
            }
            case 6: {
                handleKeyPress(keyCode);
                return;
            }
            case 7: {
                if (hit)
                    popUndo(9);
                return;
            }
            case 8: {
                if (hit) {
                    takeUndo();
                    return;
                }
                handleDirectionKey(keyCode);
                break;
            }
            case 9: {
                if (hit) {
                    if (checkLevelResult() == 2) {
                        popUndo(10);
                    } else {
                        popUndo(14);
                    }
                } else {
                    handleDirectionKey(keyCode);
                }
                return;
            }
            case 10: {
                if (hit) {
                    // Levels ending in 0, 3, 6 or 9 pass through state 12 before moving on.
                    if (levelBytes[3] % 10 % 3 == 0) {
                        popUndo(12);
                    } else {
                        takeUndo();
                    }
                } else {
                    handleDirectionKey(keyCode);
                }
                return;
            }
            case 11: {
                if (hit)
                    takeUndo();
                else
                    handleDirectionKey(keyCode);
                return;
            }
            case 12: {
                if (hit) {
                    // Level 60 is the last one and leads into the closing states 20-22.
                    if (levelBytes[3] == 60) {
                        popUndo(20);
                    } else {
                        tryAdvanceLevel(true);
                    }
                }
                return;
            }
            case 14: {
                if (hit)
                    markLevelWon();
                else
                    handleDirectionKey(keyCode);
                return;
            }
            case 18: {
                if (hit)
                    popUndo(1);
                else
                    handleDirectionKey(keyCode);
                return;
            }
            case 20:
            case 21:
            case 22: {
                if (hit)
                    popUndo(peekUndo() + 1);
                else
                    handleDirectionKey(keyCode);
                return;
            }
            case 23: {
                if (hit)
                    popUndo(14);
                else
                    handleDirectionKey(keyCode);
                return;
            }
            default:
                break;
        }
    }

    private static void tryAdvanceLevel(boolean force) {
        // Levels ending in 9 go to state 11. Without force this waits until the state has run for
        // more than 2048 ms.
        if (levelBytes[3] % 10 == 9) {
            if (force || animFrame2 > 2048) {
                popUndo(11);
            }
            return;
        }
        if (force) {
            takeUndo();
        }
    }

    private static void resetHoldTimer(int skip) {
        holdTimer = 0;
    }

    private static void repeatMove(int keyCode, int step) {
        if (peekUndo() == 1)
            adjustLevel(keyCode, step);
    }

    /**
     * Left and right move the level by step within 1..min(levelBytes[2], 60). With 5 unlocked and
     * level 5 selected, right stays at 5.
     */
    private static void adjustLevel(int keyCode, int step) {
        int delta = 0;
        if (isLeftKey(keyCode)) {
            delta = -step;
        } else if (isRightKey(keyCode)) {
            delta = step;
        }

        if (delta != 0) {
            int level;
            if ((level = levelBytes[3] + delta) < 1) {
                level = 1;
            } else if (level > min(levelBytes[2], 60)) {
                level = min(levelBytes[2], 60);
            }
            // step grows with holdCount during auto-repeat, so a held key moves 1, then 2, then 3
            // levels per repeat.
            levelBytes[3] = (byte) level;
            return;
        }
        if (isFireKey(keyCode)) {
            popUndo(4);
        }
    }

    private static void handleStartKey() {
        if (peekUndo() == 1) {
            markLevelEnded();
            return;
        }
        hideScreen();
        needsSetup = true;
        endGame();
    }

    private static boolean updateFrame() {
        if (isLevelEnded) {
            return false;
        }
        if (needsSetup) {
            repaintScreen();
            needsSetup = false;
        }

        easeStep = frameDuration;
        nowTick += easeStep;
        animFrame2 += easeStep;
        // key auto-repeat every 200 ms once the initial delay has passed
        if (holdTimer > 0 && holdTimer < nowTick) {
            holdTimer += 200;
            ++holdCount;
            repeatMove(pendingKey, holdCount);
        }

        int state;
        switch (state = peekUndo()) {
            // With 3000 ms or less elapsed, case 5 falls through to case 7: the 4096 ms test fails
            // there, so the game state is updated.
            case 5:
                if (animFrame2 > 3000) {
                    popUndo(6);
                    break;
                }
            case 7:
                if (animFrame2 > 4096) {
                    popUndo(9);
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
                    // The result is acted on only after pending messages have finished, so the
                    // last message of a level is not cut short.
                    switch (checkLevelResult()) {
                        case 1:
                            popUndo(7);
                            showScreen(8, 1);
                            break;
                        case 2:
                            popUndo(7);
                            applyMove(12, 0, 0);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 10:
                showScreen(6, 0);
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
            updateStep(state, stepTick);
        }
        firstFrame = true;
        return true;
    }

    private static void drawSoftKeys(int left, int right) {
        // -2 draws the soft-key sprite instead of a label and then passes -1, meaning no label,
        // on.
        if (left == -2) {
            left = -1;
            drawSprite(127, 237, 317, 40, 0);
        }
        if (right == -2) {
            right = -1;
            drawSprite(126, 3, 317, 36, 0);
        }
        drawSoftKeys2(left, right);
    }

    private static void paintFrame() {
        // Layout is fixed at 240x320 and redone only when the stored size differs.
        if (240 != screenWidth || 320 != screenHeight) {
            screenWidth = 240;
            screenHeight = 320;
            layoutScreen();
        }
        int left = -1;
        int right = -1;

        int state;
        switch (state = peekUndo()) {
            case 1: {
                drawBackgroundWithBands();
                showLevelNumber(levelBytes[3]);
                left = 31;
                right = 5;
                break;
            }
            case 3:
            case 14: {
                drawBoardBackground();
                stepAnimFrame2();
                left = 31;
                if (state != 14) {
                    right = 34;
                }
                break;
            }
            case 5: {
                left = 129;
                right = -2;
                paintMenu();
                break;
            }
            case 6:
            case 7: {
                paintMenu();
                right = -2;
                break;
            }
            case 8:
            case 9: {
                drawTransition();
                left = 31;
                right = 34;
                break;
            }
            case 10: {
                setFooter(true);
                drawSideBar();
                drawSideInfo();
                left = 31;
                right = 34;
                break;
            }
            case 11: {
                setFooter(false);
                drawSideBar();
                drawSideInfo();
                left = 31;
                right = 34;
                break;
            }
            case 12: {
                drawCounters();
                left = 31;
                right = 34;
                break;
            }
            case 18: {
                drawBoardBackground();
                drawSideBar();
                drawSideInfo();
                left = 31;
                right = 34;
                break;
            }
            case 20: {
                drawBackgroundWithBands();
                drawSideBar();
                drawSideInfo();
                left = 31;
                right = 34;
                break;
            }
            case 22:
            case 24: {
                drawBackgroundWithBands();
                drawSideBar();
                drawSideInfo();
                left = 31;
                right = 34;
                break;
            }
            case 23: {
                drawBackgroundWithBands();
                drawBonusBanner();
                drawSideBar();
                showTimedMessage(labels[193], 10);
                left = 31;
                right = 34;
                break;
            }
            default:
                break;
        }
        drawSoftKeys(left, right);
    }

    /**
     * A milestone is shown at most once per level: levelBytes[4] records the level it was last
     * shown for. The matching index i selects labels 111+i, 119+i and 164+i.
     */
    private static boolean isPieceSetPending() {
        if (levelBytes[4] >= levelBytes[3]) {
            return false;
        }
        int length = difficultyTable.length;
        for (int index = 0; index < length; index++) {
            if (levelBytes[3] == difficultyTable[index]) {
                levelBytes[4] = levelBytes[3];
                showMilestone(111 + index, 119 + index, 164 + index);
                return true;
            }
        }
        return false;
    }

    private static void enterState(int state, boolean forward) {
        // Resetting stepTick to nowTick stops the fixed-step loop from replaying time spent in the
        // previous state.
        animFrame2 = 0;
        stepTick = nowTick;
        resetKeys();
        holdTimer = 0;
        int page = (levelBytes[3] - 1) / 10 + 1;
        switch (state) {
            case 0: {
                // On first run nothing is unlocked yet, so level 1 is unlocked and state 18 is
                // shown before the menu.
                if (levelBytes[2] == 0) {
                    ++levelBytes[2];
                    pushUndo(18);
                    break;
                }
                popUndo(1);
                break;
            }
            case 1: {
                resetProgress();
                if (levelBytes[2] < 2) {
                    popUndo(4);
                }
                prepareLevelSelect(levelBytes[3]);
                break;
            }
            case 3: {
                if (!isPieceSetPending()) {
                    popUndo(5);
                }
                break;
            }
            case 4: {
                // Moving forward unlocks the next level, then stores both options and the game
                // before the level starts.
                if (forward) {
                    ++levelBytes[3];
                    page = (levelBytes[3] - 1) / 10 + 1;
                    if (levelBytes[2] < levelBytes[3]) {
                        levelBytes[2] = levelBytes[3];
                    }
                    saveOptions();
                    buildSaveData();
                }
                startLevel(levelBytes[3]);
                pushUndo(3);
                break;
            }
            case 5:
            case 6:
            case 7: {
                updateLevelTitle();
                showMenuScreen();
                break;
            }
            case 9: {
                updateLevelTitle();
                if (tryAdvanceMessage(0)) {
                    break;
                }
                showMessage(resultText());
                break;
            }
            case 10: {
                showLevelSummary(levelBytes[3], false);
                break;
            }
            case 11: {
                showLevelSummary(levelBytes[3], true);
                break;
            }
            case 14: {
                if (!checkHighScore(currentScore)) {
                    markLevelWon();
                }
                break;
            }
            case 18: {
                showDialog(133, false);
                break;
            }
            case 20: {
                // The closing states 20-23 report one page past the current level's world.
                ++page;
                // 61 lies past the last level of 60, so it sets this progress value beyond every
                // normal unlock.
                levelBytes[2] = 61;
                showDialog(134, false);
                break;
            }
            case 21: {
                ++page;
                popUndo(22);
                break;
            }
            case 22: {
                ++page;
                showDialog(135, false);
                break;
            }
            case 23: {
                ++page;
                break;
            }
            default:
                break;
        }
        updatePageCounter(page);
        firstFrame = true;
    }

    private static void resetCurrentScore() {
        currentScore = 0;
    }

    private static void resetLevelCounters() {
        countTotal = 0;
        countRight = 0;
        countWrong = 0;
        countHint = 0;
        countErased = 0;
        bonusRate = 0;
    }

    private static int nextIndex(int index) {
        return index + 1;
    }
}
