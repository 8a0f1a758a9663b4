import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
    public static final byte[] PLTE_TYPE = "PLTE".getBytes();
    public static final byte[] chunkTypeIdat = "IDAT".getBytes();
    public static byte[] imageData = new byte[91291];
    public static int[] cellValues;
    public static int bufferPos;
    public static int  fontHeight;
    public static int  frameHeight;
    public static int  bitMask = 1 << 0;
    public static int  dataEnd;
    public static boolean isLoading = false;
    public static int selectedCell = -1;
    public static Graphics  graphics = null;
    public static int  animFrame3;
    public static int  animPhase2;
    public static int  currentPage;
    public static boolean  frozen;
    public static int  animPhase;
    public static int  animStep;
    public static int  flashTimer;
    public static byte[]  levelBytes;
    public static short[]  spriteIndexTable;
    public static String[]  labels = new String[204];
    public static boolean[]  buttonPressed = new boolean[20];
    public static boolean  dirty;
    public static boolean  hasPendingInput2 = false;
    public static boolean  frameReady;
    public static DataOutputStream  saveStream;
    public static DataInputStream  loadStream;
    public static boolean  hidden;
    public static boolean  firstFrame;
    public static boolean  dirty2;
    public static MainMidlet host;
    public static Thread  gameThread;
    public static MainCanvas  instance;
    public static boolean  boardDirty2;
    public static boolean endingShown;
    public static String  dialogText;
    public static int[] dirCounts = new int[5];
    public static int  currentMenu;
    public static int  bonus;
    public static int  bestScore;
    public static int  highlightY;
    public static int  menuRow;
    public static int  comboCount;
    public static int[] candidateMasks;
    public static String[]  labels2;
    public static String  defaultName;
    public static String  currentHint;
    public static Random  random;
    public static byte[] packedData;
    public static byte[] boardPieces;
    public static int[]  multipliers;
    public static int  animFrame2;
    public static String[]  lineStrings;
    public static int[]  spriteOffsets;
    public static int  cooldown;
    public static int  hintLevel;
    public static int  colCount;
    public static int  menuColumn;
    public static int  boxCount;
    public static int  cursorCell;
    public static int  frameIndex;
    public static int  earnedPoints;
    public static int  bonusTime;
    public static int  timeLimit;
    public static byte difficultyByte;
    public static boolean  needsSave;
    public static int  displayScore;
    public static String  hint;
    public static int  currentScore;
    public static int  easeStep;
    public static int  nowTick;
    public static int  countTotal;
    public static int  countRight;
    public static int  countWrong;
    public static int  countHint;
    public static int  countErased;
    public static int  bonusRate;
    public static int  bonusTarget;
    public static int  cursorPiece;
    public static int  pieceScore;
    public static int  lockTimer;
    public static int  dropAccum;
    public static int  rotation;
    public static int  dropInterval;
    public static int  lockedCount;
    public static int  shiftX;
    public static int  shiftY;
    public static int  gravityTimer;
    public static int  scrollTimer;
    public static int  scrollStage;
    public static int  scrollX2;
    public static boolean scrollDone;
    public static boolean  needsSetup;
    public static int  currentScreen;

    private static void onEvent(int paramInt1, int paramInt2, int paramInt3)
    {
        if (paramInt1 == 1 && paramInt2 > 0)
        {
            int count;
            if ((count = selectionCount()) > countTotal)
                countTotal = count;
            if (count >= 6)
            {
                // Up to 8 cells gives 1, 9 to 11 gives 2, 12 gives 3, and each further 3 cells
                // adds one.
                int amount = 1 + (count - 6) / 3;
                int level = 0;
                // A tier is granted only if the stored level in levelBytes is below it. The
                // highest qualifying tier wins, so a big jump can skip lower levels.
                if (amount >= 10 && levelBytes[11] < 3)
                    level = 3;
                else if (amount >= 5 && levelBytes[11] < 2)
                    level = 2;
                else if (amount >= 3 && levelBytes[11] < 1)
                    level = 1;
                if (level > 0)
                    unlockItem(2, level);
                placePieces(10, amount);
            }
            int bombs = 0;
            int specials = 0;
            int extra = 0;
            for (int n = 0; n < count; n++)
            {
                int cell;
                if ((pieceAt(cell = selectedAt(n)) & 0xf) == 10)
                    bombs++;
                byte piece;
                byte side = pieceSide(piece = pieceAt(cell));
                // The piece - 2 >= 7 test lets only codes of 9 and up reach the kind check.
                if (piece - 2 >= 7 && pieceKind(piece) == 9)
                    specials++;
                if (side == 4)
                    extra += 500;
            }
            int score;
            // Move score is extra + (count*(count-1)*25 + specials*1000) * nextIndex(bombs). With
            // 10 cells and no specials the base is 10*9*25 = 2250 before the multiplier; the 500
            // per side-4 piece is added after it and is not multiplied.
            if ((score = extra + (count * (count - 1) * 25 + specials * 1000) * nextIndex(bombs)) > countRight)
                countRight = score;
            currentScore += score;
            countErased += score;
            applyMove(19, selectedAt(-1), score);
            addScore(score);
            int scoreLevel = 0;
            if (score >= 150000 && levelBytes[12] < 3)
                scoreLevel = 3;
            else if (score >= 100000 && levelBytes[12] < 2)
                scoreLevel = 2;
            else if (score >= 35000 && levelBytes[12] < 1)
                scoreLevel = 1;
            if (scoreLevel > 0)
                unlockItem(3, scoreLevel);
            int specialLevel = 0;
            if (specials >= 9 && levelBytes[10] < 3)
                specialLevel = 3;
            else if (specials >= 6 && levelBytes[10] < 2)
                specialLevel = 2;
            else if (specials >= 3 && levelBytes[10] < 1)
                specialLevel = 1;
            if (specialLevel > 0)
                unlockItem(1, specialLevel);
            int countLevel = 0;
            if (count >= 40 && levelBytes[9] < 3)
                countLevel = 3;
            else if (count >= 20 && levelBytes[9] < 2)
                countLevel = 2;
            else if (count >= 10 && levelBytes[9] < 1)
                countLevel = 1;
            if (countLevel > 0)
                unlockItem(0, countLevel);
            return;
        }
        if (paramInt1 == 6)
        {
            byte side;
            if ((side = pieceSide((byte) paramInt2)) == 1)
            {
                placePieces(9, 3);
            }
            else if (side == 2)
            {
                earnedPoints -= 10000;
                int floor = 0;
                // The floor is a fifth of frameIndex only when levelBytes[3] is a multiple of 10;
                // otherwise it is zero. With frameIndex 50000 the penalty cannot take earnedPoints
                // below 10000.
                if (levelBytes[3] % 10 == 0)
                    floor = frameIndex / 5;
                if (earnedPoints < floor)
                    earnedPoints = floor;
                if (needsSave && !isTimeLow())
                {
                    needsSave = false;
                    applyMove(24, 0, 0);
                }
            }
            return;
        }
        if (paramInt1 != 8)
        {
            if (paramInt1 == 11)
            {
                showMessage(new StringBuffer().append(labels[132]).append('\n').append(labels[38 + paramInt3 - 1]).append(' ')
                        .append(labels[41 + paramInt2]).append("\n\u0019").append(paramInt2 * 4 + paramInt3 + 100).append(":\n")
                        .append(labels[141 + paramInt2 * 3 + paramInt3 - 1]).toString(), nowTick + 1000);
                return;
            }
            if (paramInt1 == 12)
            {
                int total = frameIndex;
                int earned = earnedPoints;
                if (levelBytes[3] % 10 == 0)
                {
                    int cut = total / 5;
                    total -= cut;
                    earned -= cut;
                }
                // This is 5% of the gap. Total 100000 and earned 40000 give 3000. The optional cut
                // removes the same amount from both, so the gap and the payout stay the same; only
                // the ratio tests below see the cut values.
                countHint = (total - earned) * 50 / 1000;
                currentScore += countHint;
                countErased += countHint;
                addScore(countHint);
                int level = 0;
                // Every tier here requires levelBytes[13] < 1, so no level is granted once this
                // award has been recorded at any level.
                if (earned * 4 < total && levelBytes[13] < 1)
                    level = 3;
                else if (earned * 3 < total && levelBytes[13] < 1)
                    level = 2;
                else if (earned * 2 < total && levelBytes[13] < 1)
                    level = 1;
                if (level > 0)
                    unlockItem(4, level);
                return;
            }
            if (paramInt1 == 16)
            {
                showMessage(labels[200 + paramInt2 - 1], nowTick + 1000);
                return;
            }
            if (paramInt1 == 4)
            {
                int count = selectionCount();
                int previous = bonusRate;
                bonusRate = 0;
                // bonusRate counts selected cells whose low nibble is 10. bonusTarget ends on the
                // last such cell in selection order.
                for (int n = 0; n < count; n++)
                {
                    int cell;
                    if ((pieceAt(cell = selectedAt(n)) & 0xf) == 10)
                    {
                        bonusTarget = cell;
                        bonusRate++;
                    }
                }
                // The event fires only when the count changes. countWrong keeps the largest
                // bonusRate + 1 seen.
                if (previous != bonusRate)
                {
                    if (bonusRate + 1 > countWrong)
                        countWrong = bonusRate + 1;
                    applyMove(14, previous, bonusRate + 1);
                }
                return;
            }
        }
    }

    private static void addScore(int points)
    {
        int stored = getStat(5);
        setStat(5, stored + points);
        int rank;
        // The rank event fires only when this addition crosses a threshold, not on every score.
        if ((rank = scoreRank(stored + points)) != scoreRank(stored))
            applyMove(16, rank, 0);
    }

    private static void unlockItem(int item, int level)
    {
        setAward(item, level);
        applyMove(11, item, level);
    }

    private static int scoreRank(int paramInt)
    {
        int i = 5000000;
        // Rank thresholds halve from the top: 5,000,000 gives 4, 2,500,000 gives 3, 1,250,000
        // gives 2, 625,000 gives 1, and anything lower gives 0.
        for (int j = 4; j > 0; j--)
        {
            if (paramInt >= i)
                return j;
            i >>= 1;
        }
        return 0;
    }

    private static String resultText()
    {
        if (levelBytes[3] % 10 == 0)
        {
            if (resultState() == 2)
                return summaryText(130, false);
            return summaryText(131, true);
        }
        if (resultState() == 2)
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
        // The leading partial group is taken first. For "1234567", pos is 1, giving "1", then
        // ",234" and ",567".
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
        buffer.append(new StringBuffer("$").append(formatNumber(countErased)).append('\n').toString());
        if (!showTotal)
        {
            buffer.append(labels[139]);
            buffer.append(new StringBuffer("$").append(formatNumber(countHint)).append('\n').toString());
        }
        buffer.append(labels[137]);
        buffer.append(new StringBuffer().append(countTotal).append('\n').toString());
        buffer.append(labels[138]);
        buffer.append(new StringBuffer("$").append(formatNumber(countRight)).toString());
        if (showTotal)
        {
            buffer.append(new StringBuffer("\n\n").append(labels[140]).toString());
            buffer.append(new StringBuffer("  $").append(formatNumber(getStat(5))).toString());
        }
        return buffer.toString();
    }

    private static void startCursor(int interval, int cell)
    {
        pieceScore = 0;
        // A negative interval turns the cursor off (cursorPiece -1) and leaves the other cursor
        // fields as they were.
        if (interval < 0)
        {
            cursorPiece = -1;
            return;
        }
        if (cell < 0)
        {
            cursorPiece = randomNonNegative() % 90;
            // The scan steps forward from a random cell and wraps at 90 until it finds a piece in
            // 2..8. At least one such cell must exist or this never ends.
            for (byte piece = pieceAt(cursorPiece); piece <= 1 || piece >= 9; piece = pieceAt(cursorPiece))
            {
                if (++cursorPiece >= 90)
                    cursorPiece = 0;
            }
        }
        else
        {
            cursorPiece = cell;
        }
        rotation = randomNonNegative() % 6;
        lockedCount = 0;
        setPiece(cursorPiece, 15);
        dropAccum = 0;
        dropInterval = interval;
        shiftX = 0;
        shiftY = 0;
        gravityTimer = 0;
        // A lockTimer of -1 means no warning is counting.
        lockTimer = -1;
    }

    /**
     * The write order must match loadState's read order exactly. A write failure is swallowed and
     * leaves a short record.
     */
    private static void saveState()
    {
        try
        {
            saveStream.writeInt(cursorPiece);
            saveStream.writeInt(pieceScore);
            saveStream.writeInt(dropAccum);
            saveStream.writeInt(rotation);
            saveStream.writeInt(dropInterval);
            saveStream.writeInt(lockedCount);
            return;
        }
        catch (Exception localException)
        {
        }
    }

    private static void loadState()
    {
        try
        {
            cursorPiece = loadStream.readInt();
            pieceScore = loadStream.readInt();
            dropAccum = loadStream.readInt();
            rotation = loadStream.readInt();
            dropInterval = loadStream.readInt();
            lockedCount = loadStream.readInt();
        }
        catch (Exception localException)
        {
        }
        // The jitter state is reset even when the read fails part way, and any fields read before
        // the failure keep their new values.
        shiftX = 0;
        shiftY = 0;
        gravityTimer = 0;
    }

    private static void onMove(int paramInt1, int paramInt2, int paramInt3)
    {
        if (cursorPiece < 0)
            return;
        if (paramInt1 == 2)
        {
            // This makes the cursor follow the cell that moved onto it: if the neighbour of
            // paramInt2 in direction paramInt3 was the cursor, the cursor becomes paramInt2.
            if (cellAtOffset(paramInt2, paramInt3) == cursorPiece)
                cursorPiece = paramInt2;
            return;
        }
        if (paramInt1 == 1)
        {
            int count = selectionCount();
            int bombs = 0;
            int specials = 0;
            int found = 0;
            for (int n = 0; n < count; n++)
            {
                int cell = selectedAt(n);
                if (cursorPiece == cell)
                {
                    found = 1;
                    // The loop stops at the cursor cell, so bombs and specials are counted only
                    // among cells selected before it.
                    break;
                }
                byte piece;
                if (((piece = pieceAt(cell)) & 0xf) == 10)
                    bombs++;
                if (pieceKind(piece) == 9)
                    specials++;
            }
            if (found != 0)
            {
                // With 8 cells and 1 special, the base is (4 + 1 + 5) = 10 before the multiplier.
                int points = ((count >> 1) + 1 + specials * 5) * nextIndex(bombs);
                pieceScore += points;
                applyMove(23, cursorPiece, count);
                // A value above 400 makes the next tickGravity shake the piece (overshoot) without
                // the usual reset to 400.
                gravityTimer = 912;
            }
            return;
        }
    }

    private static int getCursorPiece()
    {
        return cursorPiece;
    }

    private static void movePiece(int paramInt)
    {
        byte piece = pieceAt(paramInt);
        // The target cell is emptied to 15 and its piece moves into the old cursor cell, so the
        // two trade places.
        setPiece(paramInt, 15);
        setPiece(cursorPiece, piece);
        cursorPiece = paramInt;
        lockedCount += 1;
        // (rotation + 3) % 6 is the opposite of the six directions, so direction 1 reports 4.
        applyMove(7, cursorPiece, (rotation + 3) % 6);
    }

    private static void stepPiece()
    {
        if (cursorPiece < 0)
        {
            cursorPiece = randomNonNegative() % 90;
            for (byte piece = pieceAt(cursorPiece); piece <= 1 || piece >= 9; piece = pieceAt(cursorPiece))
            {
                if (++cursorPiece >= 90)
                    cursorPiece = 0;
            }
            applyMove(18, cursorPiece, 0);
            setPiece(cursorPiece, 15);
            return;
        }
        // After four moves the cursor locks into a rolled piece and clears itself. dropAccum
        // starts 1000 short of the interval, so the respawn comes after about 1000 more time.
        if (lockedCount == 4)
        {
            applyMove(17, cursorPiece, 0);
            setPiece(cursorPiece, rollPieceCode());
            cursorPiece = -1;
            lockedCount = 0;
            dropAccum = (dropInterval - 1000);
            return;
        }
        if (hasFlag(cursorPiece, 1))
            return;
        int turnFirst = 0;
        // A 1 in 3 chance rotates before the first try; otherwise the current direction is tried
        // first. All six directions are tried at most once, stepping the same way each time.
        if (randomNonNegative() % 3 == 0)
            turnFirst = 1;
        int step = (randomNonNegative() & 1) == 0 ? -1 : 1;
        for (int i = 0; i < 6; i++)
        {
            if (turnFirst != 0 || i > 0)
            {
                rotation += step;
                if (rotation < 0)
                    rotation = 5;
                else if (rotation > 5)
                    rotation = 0;
            }
            int next;
            byte piece;
            byte kind;
            byte side;
            // The target must be inside 0..89 with kind 2..10, not side 3 or 4, and not carry flag
            // 1.
            if ((next = cellAtOffset(cursorPiece, rotation)) >= 0 && next < 90
                    && ((kind = pieceKind(piece = pieceAt(next))) >= 2 && kind <= 10)
                    && ((side = pieceSide(piece)) != 4 && side != 3) && !hasFlag(next, 1))
            {
                movePiece(next);
                return;
            }
        }
    }

    private static void tickGravity()
    {
        // Gravity and drops run only on levels where levelBytes[3] is a multiple of 10.
        if (levelBytes[3] % 10 != 0)
            return;
        gravityTimer -= easeStep;
        int overshoot = 0;
        if (gravityTimer > 400)
            overshoot = 1;
        if (cursorPiece >= 0 && (gravityTimer < 0 || overshoot != 0))
        {
            // An expired timer restarts at 400. The piece jitters only if it is blocked; otherwise
            // its offsets are cleared.
            if (overshoot == 0)
                gravityTimer = 400;
            if (overshoot == 0 && !hasFlag(cursorPiece, 1))
            {
                shiftX = 0;
                shiftY = 0;
            }
            else
            {
                // The values run -8..8 and are halved toward zero, giving offsets of -4..4.
                shiftX = ((randomNonNegative() % 17 - 8) / 2);
                shiftY = ((randomNonNegative() % 17 - 8) / 2);
            }
        }
        // The lock warning counts only while peekUndo() is 6.
        if (peekUndo() != 6)
        {
            lockTimer = -1;
            return;
        }
        boolean blocked = false;
        if (cursorPiece > 0)
            blocked = hasFlag(cursorPiece, 1);
        int warnTime = 600;
        // The warning starts 600 before a drop, or 1800 before the lock that follows the fourth
        // move.
        if (lockedCount == 4)
            warnTime = 1800;
        if (dropAccum > dropInterval - warnTime && !blocked)
            lockTimer += easeStep;
        else
            lockTimer = -1;
        // A cooldown or dirty board pauses drop time, but the warning above still advances.
        if (cooldown > 0)
            return;
        if (isDirty())
            return;
        dropAccum += easeStep;
        if (dropAccum > dropInterval)
        {
            // dropInterval must be positive or this loop never ends. Several elapsed intervals
            // still give only one step.
            while (dropAccum > dropInterval)
                dropAccum -= dropInterval;
            if (blocked)
                return;
            stepPiece();
        }
    }

    private static int currentLevelScore()
    {
        // The display eases linearly over 1500. From 1000 to 4000 at animFrame2 750 it shows 2500.
        if (animFrame2 < 1500)
            return displayScore + animFrame2 * (currentScore - displayScore) / 1500;
        return currentScore;
    }

    private static int colorFor(int paramInt)
    {
        if (paramInt == 1)
            return 8257587;
        if (paramInt == 2)
            return 6291532;
        if (paramInt == 3)
            return 8323150;
        if (paramInt == 4)
            return 4980787;
        if (paramInt == 5)
            return 8257587;
        if (paramInt == 6)
            return 8257598;
        if (paramInt == 7)
            return 4980787;
        if ((paramInt >= 10) && (paramInt <= 15))
            return (getFrameWidth(14 + (paramInt - 10)) << 16) | getFrameHeight(14 + (paramInt - 10)) + 10;
        if (paramInt == 21)
            return 1966110;
        if (paramInt == 22)
            return 2359332;
        if (paramInt == 23)
            return 2359332;
        if (paramInt == 24)
            return 2228258;
        if (paramInt == 25)
            return 2097184;
        if (paramInt == 26)
            return 2359332;
        if ((paramInt >= 30) && (paramInt <= 33))
            return (getFrameWidth(paramInt - 30 + 56) << 16) | getFrameHeight(paramInt - 30 + 56);
        if ((paramInt >= 100) && (paramInt <= 124))
            return (getFrameWidth(paramInt - 100 + 31) << 16) | getFrameHeight(paramInt - 100 + 31);
        if ((paramInt >= 200) && (paramInt <= 209))
            return 786471;
        if (paramInt == 210)
            return 393235;
        if (paramInt == 211)
            return 786451;
        if (paramInt == 300)
            return 8650789;
        return 0;
    }

    private static void drawItem(int paramInt1, int paramInt2, int paramInt3)
    {
        String str;
        int i;
        // Clipping is set when this menu's dirCounts entry is 8 and cleared at the end. The
        // returns for 200..209 and 300 leave this method before the reset line.
        if (dirCounts[currentMenu] == 8)
            setClipRect(7, 91, 226, 319 - fontHeight(0) - 91);
        if (paramInt1 == 1)
            drawFrame(164, paramInt2, paramInt3, 20, 0);
        if (paramInt1 == 2)
            drawFrame(165, paramInt2, paramInt3, 20, 0);
        if (paramInt1 == 3)
            drawFrame(166, paramInt2, paramInt3, 20, 0);
        if (paramInt1 == 4)
            drawFrame(167, paramInt2, paramInt3, 20, 0);
        if (paramInt1 == 5)
            drawFrame(168, paramInt2, paramInt3, 20, 0);
        if (paramInt1 == 6)
            drawFrame(169, paramInt2, paramInt3, 20, 0);
        if (paramInt1 == 7)
            drawFrame(170, paramInt2, paramInt3, 20, 0);
        if ((paramInt1 >= 10) && (paramInt1 <= 15))
            drawFrame(14 + (paramInt1 - 10), paramInt2, paramInt3 + 5, 20, 0);
        if (paramInt1 == 21)
            drawFrame(20, paramInt2, paramInt3, 20, 0);
        if (paramInt1 == 22)
            drawFrame(21, paramInt2, paramInt3, 20, 0);
        if (paramInt1 == 23)
            drawFrame(22, paramInt2, paramInt3, 20, 0);
        if (paramInt1 == 24)
            drawFrame(23, paramInt2, paramInt3, 20, 0);
        if (paramInt1 == 25)
            drawFrame(24, paramInt2, paramInt3, 20, 0);
        if (paramInt1 == 26)
            drawFrame(25, paramInt2, paramInt3, 20, 0);
        if ((paramInt1 >= 30) && (paramInt1 <= 33))
            drawFrame(paramInt1 - 30 + 56, paramInt2, paramInt3, 20, 0);
        if ((paramInt1 >= 100) && (paramInt1 <= 124))
            drawFrame(paramInt1 - 100 + 31, paramInt2, paramInt3, 20, 0);
        if ((paramInt1 >= 200) && (paramInt1 <= 209))
        {
            drawFrame(paramInt1 - 200 + 147, paramInt2, paramInt3 + 10, 20, 0);
            return;
        }
        if (paramInt1 == 210)
            drawFrame(158, paramInt2, paramInt3, 20, 0);
        if (paramInt1 == 211)
            drawFrame(159, paramInt2, paramInt3, 20, 0);
        if (paramInt1 == 300)
        {
            str = new StringBuffer().append(":").append(formatNumber(currentLevelScore())).toString();
            // The score is centred in a 132-pixel slot. Text 60 wide starts 36 right of paramInt2.
            i = paramInt2 + (132 - measureText(str)) / 2;
            paramInt3 += 9;
            drawText(str, i, paramInt3, 20);
            return;
        }
        if (dirCounts[currentMenu] == 8)
            setClipRect(0, 0, 240, 320);
    }

    private static int flagsFor(int paramInt)
    {
        if (paramInt == 2)
            return 1025;
        return 1024;
    }

    private static int backgroundColor(int paramInt)
    {
        switch (paramInt)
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

    private static void resetScroll()
    {
        scrollTimer = 0;
        scrollStage = 0;
        // Each stage starts half its frame width past the right edge (240), so the centred frame
        // begins fully off screen.
        scrollX2 = (240 + scrollStepFor(1) / 2);
        scrollDone = false;
        showScreen(0, 0);
    }

    private static int scrollStepFor(int paramInt)
    {
        if ((paramInt = scrollSpeedFor(paramInt)) < 0)
            return -1;
        return getFrameWidth(paramInt);
    }

    private static int scrollSpeedFor(int paramInt)
    {
        switch (paramInt)
        {
        default:
            return -1;
        case 1:
            return 60;
        case 2:
        }
        return 30;
    }

    private static void updateScroll()
    {
        drawScrollingBackground();
        // Stage 0 waits 25 before the first frame scrolls in.
        scrollTimer += currentPage;
        if (scrollStage == 0)
        {
            if (scrollTimer < 25)
                return;
            scrollStage += 1;
            scrollTimer -= 25;
        }
        int frame;
        if ((frame = scrollSpeedFor(scrollStage)) < 0)
        {
            // Once a stage has no frame, the sequence ends by sending the key from
            // spriteIndexTable[14] minus 30.
            if (scrollTimer >= 25)
                instance.keyPressed(spriteIndexTable[14] - 30);
            return;
        }
        int width = scrollStepFor(scrollStage);
        // The frame moves 1 pixel per 8 time and passes the next stage once it is fully off the
        // left edge.
        while (!scrollDone && scrollTimer > 8)
        {
            if (--scrollX2 < -width)
            {
                scrollStage += 1;
                scrollX2 = (240 + scrollStepFor(scrollStage) / 2);
                frame = -1;
            }
            // At the centre (120) it stops and holds for 750 before moving on.
            if (scrollX2 == 120)
                scrollDone = true;
            scrollTimer -= 8;
        }
        if (scrollDone && scrollTimer > 750)
        {
            scrollDone = false;
            scrollTimer -= 750;
        }
        if (frame > 0)
            drawFrame(frame, scrollX2, 160, 3, 0);
    }

    private static int targetScore(int paramInt)
    {
        // 0 gives 1,000,000 and each step below 4 takes 200,000. From 4 each step takes 50,000, so
        // 3 and 4 give 400,000 and 350,000.
        if (paramInt < 4)
            paramInt = 1000000 - paramInt * 200000;
        else
            paramInt = 400000 - (paramInt - 3) * 50000;
        return paramInt;
    }

    private static int getBaseValue()
    {
        return 0;
    }

    private static String getSignature()
    {
        return "MrG";
    }

    private static String buildRatingLines()
    {
        StringBuffer localStringBuffer = new StringBuffer();
        // Each of the ten rows fills placeholders 1..3 in labels[35], reading candidateMasks at i
        // and i+10, so that array needs 20 entries.
        for (int i = 0; i < 10; i++)
            localStringBuffer.append(replacePlaceholder(replacePlaceholder(replacePlaceholder(labels[35], new StringBuffer().append(candidateMasks[(i + 10)]).toString(), 1), labels2[i], 2), formatNumber(candidateMasks[i]), 3));
        return localStringBuffer.toString();
    }

    private static void showRatings()
    {
        showText(buildRatingLines(), 37, -1);
    }

    private static boolean checkHighScore(int paramInt)
    {
        // A rank of -1 means the score does not qualify, so no name is asked for.
        if (findHighScoreRank(0, paramInt) > -1)
        {
            String str = editText(labels[33], "", 31, 8);
            insertHighScore(0, str, paramInt, 0, 0, null);
            showRatings();
            return true;
        }
        return false;
    }

    private static void resetSelection2()
    {
        needsSetup = false;
        // -1 matches no screen, so the next showScreen plays even if its id is unchanged.
        currentScreen = -1;
    }

    private static void handleMenuExit(int paramInt)
    {
        switch (paramInt)
        {
        default:
            return;
        case 20:
            showMenuScreen();
            return;
        case 24:
            showMenuScreen();
            return;
        case 12:
        }
        showScreen(7, 1);
    }

    private static void showMenuScreen()
    {
        // levelBytes[3] 1..10 map to 1, 11..20 to 2, and so on. Low time comes first, then every
        // tenth level, then the rest fold into 1..3.
        int i = (levelBytes[3] - 1) / 10 + 1;
        if (isTimeLow())
            i = 5;
        else if (levelBytes[3] % 10 == 0)
            i = 4;
        else if ((i == 3) || (i == 6))
            i = 3;
        else if ((i == 2) || (i == 5))
            i = 2;
        else
            i = 1;
        showScreen(i, 0);
    }

    private static void showScreen(int paramInt1, int paramInt2)
    {
        // The sound restarts only when the screen changes; repaintScreen replays the current one.
        if (currentScreen != paramInt1)
        {
            currentScreen = paramInt1;
            stopSound();
            playSound(paramInt1, 160, paramInt2);
        }
    }

    private static void hideScreen()
    {
        stopSound();
    }

    private static void repaintScreen()
    {
        if (currentScreen >= 0)
            playSound(currentScreen, 160, 0);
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
        // The thread is created here but not started.
        gameThread = new Thread(this);
    }

}
