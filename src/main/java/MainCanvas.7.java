import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
    public static int[] workInts;
    public static int readPos;
    public static int readEnd;
    public static final byte[] PLTE_TYPE = "PLTE".getBytes();
    public static final byte[] chunkTypeTrns = "tRNS".getBytes();
    public static final byte[] chunkTypeIend = "IEND".getBytes();
    public static byte[] chunkBuffer = new byte[4096];
    public static byte[] imageData = new byte[91291];
    public static int chunkLength;
    public static int chunkOffset;
    public static int loadedPercent = 0;
    public static int loadingDrawn = 0;
    public static int screenState;
    public static Font smallFont = Font.getFont(64, 0, 8);
    public static int nextState;
    public static int keyStates;
    public static int tick;
    public static int lastTick;
    public static int frameTime;
    public static boolean caretVisible;
    public static int keyRepeat;
    public static byte[] saveData;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static String[] labels = new String[204];
    public static Graphics g;
    public static boolean paused = false;
    public static DataInputStream loadStream;
    public static boolean needsClear;
    public static int drawCount;
    public static short[] lineStarts = new short[200];
    public static int pageCount;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static int textX;
    public static int textY;
    public static int scrollOffset;
    public static int textFont;
    public static int currentPage;
    public static String inputText;
    public static int softKeyMode;
    public static String inputPrompt;
    public static int menuCursor;
    public static int menuColumn;
    public static int menuX;
    public static int menuY;
    public static int selectionX;
    public static int selectionY;
    public static int dragStartX;
    public static int dragStartY;
    public static int animFrame;
    public static int stateTimer;
    public static int hudX;
    public static int hudY;
    public static int hudAlpha;
    public static int fadeLevel;
    public static String headerText;
    public static int barValue;
    public static int bar2Value;
    public static int popupProgress;
    public static int slideProgress;
    public static int pulseSize;
    public static int titleProgress;
    public static int[] cursorPos;
    public static int blinkCounter;
    public static int resultIndex;
    public static int bar2X;
    public static int bar2Y;
    public static int bar2Orientation;
    public static int bar2Length;
    public static int barX;
    public static int barY;
    public static int barOrientation;
    public static int barLength;
    public static int gridX;
    public static int gridY;
    public static int[] rectBuffer;
    public static int[] worldFrames;
    public static int[] gradientColors;
    public static int currentMusic;
    public static int arrowSpacing;
    public static int arrowY;
    public static byte[] worldOffsets;
    public static int messageIndex;
    public static boolean messageWithRank;
    public static int infoPage;
    public static int textLabel;
    public static int titleLabel;
    public static int titleFrame;
    public static int[] workBuffer;
    public static int timeLimit;
    public static int timeElapsed;
    public static int targetScore;
    public static int finalScore;
    public static int frameDelta;
    public static int stripeFrame;
    public static int currentScore;
    public static int flashTimer;
    public static int offsetX;
    public static int offsetY;

    private static void drawAvatar(int x, int y) {
        int drawX = x + offsetX;
        int drawY = y + offsetY;
        // For example, saveData[3] of 25 gives frame 129.
        drawFrame(128 + saveData[3] / 10 - 1, drawX, drawY, 0, 0);
        int flags = statusFlags();
        if (hasBit(flags, 1)) {
            // Four frames, each held 96 ticks, repeat every 384 ticks.
            drawFrame(105 + tick / 96 % 4, drawX, drawY, 0, 0);
        }
        if (flashTimer > 0) {
            int phase = flashTimer % 600;
            // phase * 4 / 600 selects frames 109..112. For example, phase 450 gives frame 112.
            drawFrame(109 + phase * 4 / 600, drawX, drawY, 0, 0);
        }
    }

    private static void drawCursorFrame(int margin, int lineWidth, int lineStyle) {
        int phase;
        // Phase is a triangle wave 0..512..0 over 1024 ticks. For example, tick 700 gives 324.
        if ((phase = tick % 1024) > 512) {
            phase = 1024 - phase;
        }
        int color;
        if (selectionCount() > 0) {
            int kind = firstSelectedKind() - 2;
            color = interpolateArray(gradientColors, kind * 5, 5, phase, 512);
        } else {
            color = blendColor(0, 16777215, phase * 256 / 512);
        }
        // cursorPos holds 12-bit fixed point. The box is 25 pixels plus margin on each side plus
        // 1; for example, margin 2 gives 30.
        drawFrameRect((cursorPos[0] >> 12) - margin, (cursorPos[1] >> 12) - margin, 25 + (margin << 1) + 1, 25 + (margin << 1) + 1, lineWidth, lineStyle, color, 0);
    }

    private static void drawSelectionHighlights() {
        int count;
        if ((count = selectionCount()) > 0) {
            for (int i = 0; i < count; i++) {
                int cell = selectedCell(i);
                int column = cell % 10;
                // odd columns are shifted down by half a cell
                int y = cell / 10 * 25 + (column & 1) * 12 + gridY;
                int x = column * 25 + gridX;
                g.setColor(0);
                g.drawRect(x, y, 25, 25);
                int intensity;
                // Capping intensity at 4096 (1.0 in 12-bit fixed point) keeps wave * intensity
                // within int range: 4096 * 4096 = 16,777,216.
                if ((intensity = cellIntensity(i, 8)) > 4096) {
                    intensity = 4096;
                }
                int wave;
                // Each cell's wave starts 200 ticks after the previous one's, and the 2000-tick
                // period is scaled to 0..16383 in 12-bit fixed point. Values above 8192 fold back,
                // giving a triangle wave. After subtracting 4096 it runs from -4096 to 4096.
                if ((wave = ((tick - i * 200) % 2000 << 12) * 4 / 2000) > 8192) {
                    wave = 16384 - wave;
                }
                wave -= 4096;
                int shift = wave * intensity / 8;
                int kind;
                // Only kinds 0..6 have gradient entries, five colours each. Any other kind leaves
                // the cell with just its black outline.
                if ((kind = firstSelectedKind() - 2) >= 0 && kind < 7) {
                    int color = interpolateArray(gradientColors, kind * 5, 5, shift + 4096, 8192);
                    g.setColor(color);
                    g.fillRect(x + 1, y + 1, 24, 24);
                }
            }
        }
    }

    private static void refreshSelectedCells() {
        int count;
        if ((count = selectionCount()) > 0) {
            for (int i = 0; i < count; i++) {
                refreshCell(selectedCell(i));
            }
        }
    }

    private static void drawHudBars() {
        drawHeader();
        boolean blinkOff = false;
        if (isTimerRunning() && currentMode() == 6) {
            // the blink interval shortens as the remaining time runs out
            if (abs(blinkCounter) <= frameDelta) {
                // The counter flips sign each time it reaches zero, and its magnitude is remaining
                // time * 900 / 15000 + 100. For example, 15000 remaining gives 1000, and 0
                // remaining gives 100.
                blinkCounter = -(blinkCounter < 0 ? -1 : 1) * ((timeLimit - timeElapsed) * 900 / 15000 + 100);
            } else {
                blinkCounter -= (blinkCounter < 0 ? -1 : 1) * frameDelta;
            }
            // The time marker is hidden for the half of the cycle in which the counter is
            // negative.
            blinkOff = blinkCounter < 0;
        }
        // Levels that are multiples of 10 use the marker bar. All other levels use the two fill
        // bars.
        if (saveData[3] % 10 == 0) {
            drawBarFrame(143, barX, barY, barOrientation, barLength);
            drawRotatedFrame(143, barX, barY, 0, -4, barOrientation, barOrientation);
            // timeLimit and targetScore must be nonzero. Only the score marker is clamped to the
            // bar's end.
            int timePos = barLength * timeElapsed / timeLimit;
            timePos -= 7;
            if (!blinkOff) {
                drawRotatedFrame(128 + saveData[3] / 10 - 1, barX, barY, timePos, -15, barOrientation, 0);
            }
            int scorePos;
            if ((scorePos = barLength * currentScore / targetScore) > barLength) {
                scorePos = barLength;
            }
            scorePos -= 7;
            drawRotatedFrame(146, barX, barY, scorePos, -13, barOrientation, 0);
            return;
        }
        drawBarWithFill(139, barX, barY, barOrientation, barLength, barValue, 4096, false, blinkOff);
        drawBarWithFill(134, bar2X, bar2Y, bar2Orientation, bar2Length, bar2Value, 4096, true, false);
    }

    private static void drawHeader() {
        drawString(headerText, 120, 1, 17);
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
            // last segment is drawn again after drawClippedSprite, and the full 240x320 clip is
            // restored so later drawing is not cut.
            if ((pos -= segmentWidth) < capWidth / 2) {
                drawClippedSprite(x, y, capWidth / 2, -(segmentHeight >> 1), segmentWidth, segmentHeight, orientation);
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
            // With a knob, the fill spans capWidth / 2 to length - endWidth. For example, capWidth
            // 10, endWidth 6, length 100 and value at half of maxValue give 5 + 89 / 2 = 49.
            // maxValue must be nonzero.
            pos = (capWidth >> 1) + (length - (capWidth >> 1) - endWidth) * value / maxValue;
            drawRotatedFrame(frame + 4, x, y, pos, top, orientation, orientation);
        } else {
            // Without a knob the fill starts after the full cap. The same numbers give 10 + 84 / 2
            // = 52.
            pos = capWidth + (length - endWidth - capWidth) * value / maxValue;
        }
        if (solid) {
            g.setColor(12554080);
            if (orientation == 0) {
                g.fillRect(x, y - segmentHeight / 2, pos, segmentHeight);
            } else {
                // When orientation is not 0, the fill grows upwards from y.
                g.fillRect(x - segmentHeight / 2, y - pos, segmentHeight, pos);
            }
            // The cap is drawn after the fill so that it covers the fill's start.
            drawRotatedFrame(frame, x, y, 0, -capOffset / 2, orientation, 0);
            return;
        }
        while (true) {
            if ((pos -= segmentWidth) < capWidth / 2) {
                drawClippedSprite(x, y, capWidth / 2, -(segmentHeight >> 1), segmentWidth, segmentHeight, orientation);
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
        // Passing max(value, maxValue) as the range makes any value above maxValue draw as a full
        // bar, not an overflowing one.
        drawProgressBar(frame, x, y, orientation, length, value, max(value, maxValue), withKnob, solid);
    }

    private static void drawClippedBlock(int frame, int x, int y, int orientation, int length, int start, int end, int total) {
        int capWidth = getFrameWidth(frame);
        int height = getFrameWidth(frame);
        int span = length - capWidth;
        // Once end reaches total the whole span is drawn, whatever start was.
        if (end >= total) {
            end = total;
            start = 0;
        }
        // rectBuffer is laid out as x, y, width, height before rotateSpriteRect.
        rectBuffer[0] = capWidth + start * span / total;
        rectBuffer[1] = -(height >> 1);
        int width;
        // The early return on zero width is required because width is the divisor in 2048 / width
        // below. total must be nonzero.
        if ((width = (end - start) * span / total) == 0) {
            return;
        }
        rectBuffer[2] = width;
        rectBuffer[3] = height;
        rotateSpriteRect(x, y, rectBuffer, orientation);
        addTransformEffect(stripeFrame, rectBuffer, 2048, 2048 / width + 1);
    }

    private static void drawLevelIntro() {
        fillGradient(0, 0, 240, 320, 527136, 5463967, 256);
        byte level = saveData[3];
        // slideProgress is 12-bit fixed point. At 0 the scenery is centred at 65, and at 4096 at
        // 120.
        drawLevelScenery(level, 240 - ((4096 - slideProgress) * 110 >> 12), true, false);
        drawFrame(160, 240 - (popupProgress * 100 >> 12), 0, 0, 0);
        int stage;
        String title;
        // The tenth stage of each world gets a per-world title and a red label in a bracket that
        // pulses with pulseSize.
        if ((stage = (level - 1) % 10) >= 9) {
            title = labels[194 + (level - 1) / 10];
        } else {
            title = labels[190];
        }
        drawTitleText(title, 10);
        if (stage >= 9) {
            int font = pickFont(labels[191], 208);
            int width = textWidth(font, labels[191]);
            int height = fontHeight(font);
            g.setColor(16711680);
            drawFontString(font, labels[191], 120, 148, 17);
            // For example, a pulseSize of 8192 gives a padding of 14.
            int padding = (pulseSize >> 12) + 12;
            int frameWidth = width + (padding << 1);
            drawBracketFrame(120 - (frameWidth >> 1), 148 - padding, frameWidth, height + (padding << 1), 8);
        }
    }

    private static void drawBracketFrame(int x, int y, int width, int height, int thickness) {
        // Only the corners are drawn. Each edge leaves a gap of height / 5 on both sides of its
        // midpoint. For example, width 100 and height 50 give top segments 0..40 and 60..100.
        int gap = height / 5;
        int halfWidth = width >> 1;
        g.fillRect(x, y, halfWidth - gap, thickness);
        g.fillRect(x + halfWidth + gap, y, halfWidth - gap, thickness);
        g.fillRect(x, y + height - thickness, halfWidth - gap, thickness);
        g.fillRect(x + halfWidth + gap, y + height - thickness, halfWidth - gap, thickness);
        int halfHeight = height >> 1;
        g.fillRect(x, y, thickness, halfHeight - gap);
        g.fillRect(x, y + halfHeight + gap, thickness, halfHeight - gap);
        g.fillRect(x + width - thickness, y, thickness, halfHeight - gap);
        g.fillRect(x + width - thickness, y + halfHeight + gap, thickness, halfHeight - gap);
    }

    private static void drawLevelScenery(int level, int position, boolean blink, boolean previous) {
        int stage = (level - 1) % 10 + 1;
        // During the first 1024 ticks of stateTimer, the previous stage's scenery is shown on
        // every other 128-tick slice, so the two alternate.
        if (previous || blink && stateTimer < 1024 && (stateTimer / 128 & 1) == 1) {
            stage--;
        }
        int baseFrame = worldFrames[(level - 1) / 10];
        // Layer count is stage / 3, clamped to 0..3. Stages 1-2 draw only the base, 3-5 add one
        // layer, 6-8 add two, and 9-10 add three.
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
            // Layer 1 is bottom-aligned with the base frame. Layer 2 uses a per-world vertical
            // offset, and layers 0 and 3 sit at the base's top.
            if (layer == 1) {
                layerY += baseHeight - getFrameHeight(baseFrame + layer);
            } else if (layer == 2) {
                layerY += worldOffsets[(level - 1) / 10];
            }
            drawFrame(baseFrame + layer, centerX, layerY, 17, 0);
        }
    }

    private static void drawBorderedBox(int frame, int x, int y, int width, int height, int fillColor) {
        int corner = getFrameHeight(frame);
        int step = getFrameWidth(frame);
        int cornerFrameHeight = getFrameHeight(frame + 1);
        int extra = 0;
        // A corner frame taller than the edge frame widens the fill and the clip regions by the
        // difference.
        if (corner < cornerFrameHeight) {
            extra = cornerFrameHeight - corner;
        }
        // A fillColor of 0 means no fill, so black cannot be used as a fill.
        if (fillColor > 0) {
            g.setColor(fillColor);
            g.fillRect(x + corner, y + corner, width - 2 * corner + extra, height - 2 * corner + extra);
        }
        drawFrame(frame + 1, x, y, 0, 0);
        drawFrame(frame + 1, x + width - corner, y, 0, 1);
        drawFrame(frame + 1, x + width - corner, y + height - corner, 0, 2);
        drawFrame(frame + 1, x, y + height - corner, 0, 3);
        setClipRect(x + corner, y, width - 2 * corner + extra, height + extra);
        // Edge tiles run right to left, and the clip keeps the last partial tile from overdrawing
        // the corners.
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
        fillGradient(0, 0, 240, 320, 527136, 5463967, 256);
        drawLevelScenery(saveData[3], 240 - ((4096 - slideProgress) * 110 >> 12), false, previous);
    }

    private static void drawTitleText(String text, int offset) {
        // The title slides down from 0 to 21 + offset as titleProgress goes from 0 to 4096.
        int y = titleProgress * (21 + offset) >> 12;
        g.setColor(14933653);
        drawFontString(0, text, 120, y, 33);
    }

    private static void drawPopupSprite() {
        drawFrame(160, 240 - (popupProgress * 110 >> 12), 14, 0, 0);
    }

    private static void drawMessageBox() {
        int height;
        // The box grows from 22 pixels to dialogHeight over the first 250 ticks. For example, at
        // tick 125 with dialogHeight 122 it is 22 + 125 * 100 / 250 = 72 high. Text appears only
        // once the box is fully open.
        if (stateTimer < 250) {
            height = 22 + stateTimer * (dialogHeight - 22) / 250;
        } else {
            height = dialogHeight;
        }
        drawBorderedBox(161, dialogX, dialogY, dialogWidth, height, 16777215);
        int iconX = 140;
        // The icon is moved left so that it and an 11-pixel margin stay inside the box's right
        // edge.
        if (140 > dialogX + dialogWidth - 11 - 25) {
            iconX = dialogX + dialogWidth - 11 - 25;
        }
        drawFrame(163, iconX, dialogY - 31 + 11, 0, 0);
        g.setColor(0);
        if (stateTimer >= 250) {
            drawTextPage(textFont, textX, textY, currentPage);
        }
        drawScrollIndicators(currentPage > 0, currentPage < pageCount - 1);
    }

    private static void showLevelMessage(int level, boolean alternate) {
        int world = level / 10;
        int stage = level % 10;
        boolean withRank = false;
        int message;
        // Here level is world * 10 + stage. Stage 0 (levels 10, 20, ...) picks 159 + world * 5,
        // and stages 3, 6 and 9 pick 160 + world * 5 + part - 1. For example, level 26 gives 160 +
        // 10 + 1 = 171.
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
            // Other stages pick one of three shared messages, 157..159.
            message = 157 + pickVariant(level, 3);
            withRank = true;
        }
        setMessage(message, withRank);
    }

    private static void setMessage(int index, boolean withRank) {
        // An index of 0 or below keeps the previous message and rank flag and only lays the text
        // out again.
        if (index > 0) {
            messageIndex = index;
            messageWithRank = withRank;
        }
        String text = labels[messageIndex];
        if (messageWithRank) {
            int rankLabel = 25 + rankForScore(getRecord(5));
            text = replaceParam(text, labels[rankLabel], 1);
        }
        layoutText(0, text, 4, 118, 232, 319 - fontHeight(1024) - 118 - 4, 15, 15, 11, true);
    }

    private static void playMusic(int track) {
        // Asking for the track already playing does nothing, so a restart needs stopMusic first.
        // Track n plays sound 2 + n.
        if (track > 0 && track != currentMusic) {
            stopMusic();
            currentMusic = track;
            playSound(3 + currentMusic - 1);
        }
    }

    private static void stopMusic() {
        // currentMusic 0 means nothing is playing.
        if (currentMusic > 0) {
            stopSound(3 + currentMusic - 1);
            currentMusic = 0;
        }
    }

    private static void drawLoadingScreen() {
        drawFrame(202, 120, 160, 3, 0);
        drawProgressSprite(63, 107, 114, 105, 22, stateTimer, 1048576, 0, 0);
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

    private static void setInfoPage(int page) {
        infoPage = page;
        String text;
        if (infoPage == 0) {
            int rank = rankForScore(getRecord(5));
            String rankName = new StringBuffer().append(labels[98 + rank]).append(' ').toString();
            text = new StringBuffer().append(rankName).append(replaceParam(labels[103], formatNumber(getRecord(5)), 1)).toString();
        } else {
            // Pages 1..5 each group four entries, selected by saveData[9 + page - 1]. For example,
            // page 2 with value 3 gives label 78 + 7 = 85.
            byte level = saveData[9 + (infoPage - 1)];
            int entry = (infoPage - 1) * 4 + level;
            text = labels[78 + entry];
        }
        int height = 319 - fontHeight(1024) - 77 - 4;
        setArrowLayout(73, 32);
        layoutText(0, text, 4, 68, 232, height, 13, 13, 0, true);
    }

    private static void drawInfoPage() {
        drawBackground();
        int frame;
        if (infoPage == 0) {
            frame = 55 + rankForScore(getRecord(5));
        } else {
            // The frame index must follow the same page and entry arithmetic as setInfoPage.
            byte level = saveData[9 + (infoPage - 1)];
            frame = 31 + ((infoPage - 1) * 4 + level);
        }
        drawFrame(frame, 120, 0, 17, 0);
        drawBorderedBox(26, dialogX, dialogY, dialogWidth, dialogHeight, 15459058);
        drawPageArrows(infoPage > 0, infoPage < 5);
        setClipRect(dialogX + 9, dialogY + 9, dialogWidth - 18, dialogHeight - 18);
        g.setColor(14933653);
        drawTextPage(textFont, textX, textY, currentPage);
        setClipRect(0, 0, 240, 320);
        drawScrollIndicators(currentPage > 0, currentPage < pageCount - 1);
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
        layoutText(1024, text, 0, top, 240, 319 - fontHeight(1024) - top, 4, 4, 0, true);
    }

    private static void drawTextScreen() {
        drawPanelBackground();
        g.setColor(14933653);
        int y = 4;
        if (titleLabel >= 0) {
            drawFontString(1025, labels[titleLabel], 120, 4, 17);
            y += 29;
        }
        if (titleFrame >= 0) {
            drawFrame(titleFrame, 120, y, 17, 0);
            getFrameHeight(titleFrame);
        }
        drawTextPage(textFont, textX, textY, currentPage);
        drawScrollIndicators(currentPage > 0, currentPage < pageCount - 1);
    }

    private static void setResultMessage(int result, boolean success) {
        // Once saveData[2] exceeds 10, a negative result is treated as result 0.
        if (result < 0 && saveData[2] > 10) {
            result = 0;
        }
        resultIndex = result;
        int label;
        if (resultIndex >= 0 && success) {
            label = 52 + resultIndex;
        } else {
            // This is reached only with a negative result. That case uses labels[58] laid out from
            // the top, with no arrow layout.
            if (resultIndex < 0 || success) {
                layoutText(0, labels[58], 4, 4, 232, 319 - fontHeight(1024) - 8, 13, 13, 0, true);
                return;
            }
            label = 46 + resultIndex;
        }
        int height = 319 - fontHeight(1024) - 80 - 4;
        setArrowLayout(78, 33);
        layoutText(0, labels[label], 4, 75, 232, height, 13, 13, 0, true);
    }

    private static void layoutLevelSelect(int level) {
        int world = (level - 1) / 10 + 1;
        int stage = (level - 1) % 10 + 1;
        String worldText = replaceParam(labels[108], new StringBuffer().append(world).toString(), 1);
        // These strings must match the ones in drawLevelSelect, since the arrow spacing is sized
        // from them.
        String stageText = stage > 9 ? labels[110] : replaceParam(labels[109], new StringBuffer().append(stage).toString(), 1);
        // The spacing is the wider of the two lines plus 7, so the arrows clear the text.
        setArrowLayout(max(textWidth(0, worldText), textWidth(0, stageText)) + 7, 170);
    }

    private static void drawLevelSelect(int level) {
        int world = (level - 1) / 10 + 1;
        int stage = (level - 1) % 10 + 1;
        String worldText = replaceParam(labels[108], new StringBuffer().append(world).toString(), 1);
        String stageText = stage > 9 ? labels[110] : replaceParam(labels[109], new StringBuffer().append(stage).toString(), 1);
        drawBackground();
        drawBorderedBox(26, 7, 103, 225, 103, 4341354);
        g.setColor(14933653);
        drawFontString(1024, labels[107], 120, 118, 17);
        drawFontString(1024, worldText, 120, 149, 17);
        drawFontString(1024, stageText, 120, 170, 17);
        textWidth(0, worldText);
        textWidth(0, stageText);
        // The right arrow shows only while level is below saveData[2].
        drawPageArrows(level > 1, level < saveData[2]);
    }

    private static void drawNameEntry() {
        if (needsClear) {
            drawBackground();
        }
        int contentHeight = fontHeight(0) + fontHeight(0);
        contentHeight += 12;
        int top = (320 - contentHeight) / 2;
        textWidth(0, inputPrompt);
        String text = inputText;
        int inputWidth = textWidth(0, text);
        int boxY = top - 9;
        int boxHeight = contentHeight + 18;
        // Below a height of 80 the box is fixed at y 120 rather than centred.
        if (80 > boxHeight) {
            boxHeight = 80;
            boxY = 120;
        }
        drawBorderedBox(26, 4, boxY, 232, boxHeight, 4341354);
        int labelY = (top - 46) / 2;
        g.setColor(16777215);
        drawFontString(1024, labels[36], 120, labelY, 17);
        labelY += 25;
        drawString(new StringBuffer(":").append(formatNumber(finalScore)).toString(), 120, labelY, 17);
        top += 4;
        g.setColor(14933653);
        drawFontString(0, inputPrompt, 120, top, 17);
        int inputY = top + (4 + fontHeight(0));
        drawFontString(0, text, 120, inputY, 17);
        if (caretVisible) {
            // The caret sits at the right end of the centred input text.
            drawFontString(0, "_", 120 + inputWidth / 2, inputY, 0);
        }
        drawSoftKeys(softKeyMode, 24);
    }

    private static void initWorkBuffer() {
        workBuffer = new int[56];
        // workBuffer is null after releaseWorkBuffer, so this must run before the buffer is used
        // again.
        resetWorkBuffer();
    }

    private static void releaseWorkBuffer() {
        workBuffer = null;
    }
}
