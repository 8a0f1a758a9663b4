import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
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
public static int keyState;
public static int pendingKey = -1;
public static int lastKey = -1;
public static Graphics screenGraphics = null;
public static int frameCount;
public static int frameTime;
public static int lastFrameTime;
public static int deltaTime;
public static int elapsedTime;
public static int animFrame3;
public static int pointerX;
public static int pointerY;
public static int pointerState;
public static byte[] levelBytes;
public static int[] cellOffsets;
public static boolean pausedFlag;
public static boolean soundFlag;
public static boolean vibrateFlag;
public static DataInputStream resourceInput;
public static String[] labels = new String[204];
public static boolean loadingFlag;
public static Graphics drawGraphics;
public static boolean exitRequested = false;
public static DataOutputStream saveOutput;
public static DataInputStream saveInput;
public static boolean running;
public static Thread gameThread;
public static MainCanvas instance;
public static int[] counters = new int[5];
public static int boardWidth;
public static int cursorIndex;
public static int menuIndex;
public static int menuCount;
public static int menuTop;
public static int menuScroll;
public static int menuLeft;
public static int menuRight;
public static int menuItemHeight;
public static int menuItemWidth;
public static int dialogX;
public static int dialogY;
public static int dialogWidth;
public static int dialogHeight;
public static int drawX;
public static int drawY;
public static int textWidth;
public static int textIndex;
public static int currentPageIdx;
public static String statusText;
public static int boxLeft;
public static int boxTop;
public static int boxBottom;
public static byte[] levelData;
public static byte[] boardPieces;
public static boolean boardDirty;
// state stack, timeLeft is its depth
public static int[] multipliers;
public static int timeLeft;
public static int animFrame2;
// ring buffer of queued messages
public static String[] lineStrings;
public static int menuX;
public static int menuY;
public static int levelTimer;
// per-cell animation flags: high nibble is the effect, low nibble its direction or kind
public static byte[] cellFlags2;
public static int bestScore2;
public static int lastMove;
public static int lastMoveTick;
public static int displayedScore;
public static String scoreText;
public static int dirtyFlag;
public static int bestTime;
public static int shakeX;
public static int lastTouchX;
public static int fadeLevel;
public static int flashLevel;
public static int[] spriteOffsets;
public static int effectTimer;
public static int pressStartTick;
public static int selectionX;
public static int dragStartY;
public static int cursorX;
public static int maxLineWidth;
public static int panelWidth;
public static int cursorX2;
public static int bufferLength;
public static int panelInnerWidth;
public static int cellWidth;
public static int cellHeight2;
public static int cooldown;
public static int frameSkip;
public static int[] frameIndices;
public static int[] frameTable;
public static int[] paletteTable;
public static int alertUntilTick;
public static int alertSound;
public static int currentFrame;
public static byte[] imageData2;
public static int colCount;
public static int menuColumn;
public static int boxCount;
public static int cursorCell;
public static int bonusTarget;
public static int earnedPoints;
public static int bonusTime;
public static int timeLimit;
public static String levelName;
public static int currentScore;
public static int easeStep;
public static int nowTick;
public static int bonusRate;
public static int pendingScore;

private static void applyMove(int action, int arg1, int arg2) {
	if (action == 2) {
		// Moves the piece from the neighbour in direction arg2 into arg1 and leaves 1 there, which
		// drawing treats as no piece.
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
		// A side-4 piece posts a glow event before the cell is cleared.
		if (pieceSide(v = pieceAt(arg2)) == 4) {
			postCellEvent(15, arg2, 0);
		}

		// Neighbours with side 3 fall back to their plain kind and get a flash event.
		for (int i = 0; i < 6; ++i) {
			int n;
			if ((n = cellAtOffset(arg2, i)) >= 0 &&
			    n < 90 && pieceSide(v =
			        pieceAt(n)) == 3) {
				setPiece(n,
				    pieceKind(v));
				postCellEvent(9, n, 0);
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

// trade a tenth of the bonus target for rerolling every plain piece
private static void advanceQueue() {
	// Does nothing unless more than a tenth of the target remains; with target 1000 and 950
	// earned, 50 <= 100, so no reroll.
	if(bonusTarget- earnedPoints<=(bonusTarget/10)){
		return;
	}
	earnedPoints+=(bonusTarget/10);
	resetSelection();
	for(int i=0;i<90;i++){
		byte piece;
		if((piece=pieceAt(i))>=2&&pieceSide(piece)==0){
			setPiece(i,rollPieceCode());
			postCellEvent(10,0,0);
		}
	}
}
// start an empty state stack
private static void resetUndo() {
	timeLeft = 0;
	multipliers = new int[16];
}
// replace the top state
private static void popUndo(int i) {
	// Dropping the top and pushing again replaces the top state without changing the depth.
	timeLeft--;

	pushUndo(i);
}
private static void pushUndo(int i) {
	multipliers[timeLeft++] = i;

	enterState(i, false);
}
// step back to the previous undo entry and return its type
private static int takeUndo() {
	// Removes the top and re-enters the state under it with the flag set; with an empty stack
	// peekUndo gives -1.
	timeLeft--;

	int i;
	enterState(i = peekUndo(), true);

	return i;
}
private static int peekUndo() {
	if (timeLeft <= 0) {
		return -1;
	}

	return multipliers[timeLeft - 1];
}
private static void initMessages() {
	lineStrings = new String[8];
	for (int i = 0; i < 8; ++i) {
		lineStrings[i] = "";
	}
	menuX = 0;
	menuY = 1;
	levelTimer = 0;
}
private static void releaseMessages() {
	for (int i = 0; i < 8; ++i) {
		lineStrings[i] = null;
	}
	lineStrings = null;
}
// draw the message dialog, growing it from the centre while it opens
private static void drawTransition() {
	paintMenu();

	int j = dialogX;
	int k = dialogY;
	int l = dialogWidth;
	int i1 = dialogHeight;
	// Below 250 the box grows from 18 by 18 about its centre, e.g. width 232 at 125 gives 125.
	if (animFrame2 < 250) {
		j += l / 2;
		l = 18 + (animFrame2 * (l - 18)) / 250;
		j -= l / 2;
		k += i1 / 2;
		i1 = 18 + (animFrame2 * (i1 - 18)) / 250;
		k -= i1 / 2;
	}
	fillBox(26, j, k, l, i1,
	    4341354);
	// Text is drawn only once fully open, inset 9 pixels, and the clip goes back to the 240 by 320
	// screen.
	if (animFrame2 >= 250) {
		j += 9;
		k += 9;
		l -= 18;
		i1 -= 18;
		setClipRect(j, k, l, i1);
		drawGraphics.setColor(14933653);
		drawTextLines(textIndex, drawX, drawY, currentPageIdx);
		setClipRect(0, 0, 240, 320);
	}
	boolean flag = false;
	if (currentPageIdx > 0) {
		flag = true;
	}
	boolean flag1 = false;
	// boardWidth is used here as the page count for the right arrow.
	if (currentPageIdx < boardWidth - 1) {
		flag1 = true;
	}
	drawScrollArrows(flag, flag1);
}
private static boolean tryAdvanceMessage(int i) {
	// The ring is empty when the slot after menuX (last shown) is menuY (next free); initMessages
	// starts at 0 and 1 for that reason.
	if ((menuX + 1) % 8 == menuY) {
		return false;
	}

	// A nonzero i must reach the delay stored with the last queued message; i = 0 skips the wait.
	if (i != 0 && levelTimer > 0) {
		if (i < levelTimer) {
			return false;
		}

	}

	levelTimer = 0;
	++menuX;
	menuX %= 8;

	showMessage(lineStrings[menuX]);
	pushUndo(
	    8);
	return true;
}
private static void showMessage(String s) {
	drawTextBox(0, s, 4, 53, 232, 213,
		    13, 13, 0, true);
}
private static void enqueueMessage(String s, int i) {
	lineStrings[menuY] = s;
	levelTimer = i;
	++menuY;
	menuY %= 8;

	// A message queued with no delay is shown at once.
	if (i == 0) {
		tryAdvanceMessage(0);
	}
}
private static boolean hasPendingMessage() {
	boolean flag = false;
	if (levelTimer != 0 || (menuX + 1) % 8 != menuY) {
		flag = true;
	}

	return flag;
}
// free the board buffers
private static void releaseSprites() {
	cellFlags2 = null;
	frameIndices = null;
	spriteOffsets = null;
	frameTable = null;
	paletteTable = null;
	imageData2 = null;
}
// allocate the board buffers and load the frame tables
private static void initSprites() {
	// Arrays already allocated are reused, but the flags are zeroed each time.
	if (cellFlags2 == null) {
		cellFlags2 = new byte[10 * 9];
	}

	for (int i = 0; i < 10 * 9; ++i) {
		cellFlags2[i] = 0;
	}

	if (frameIndices == null) {
		frameIndices = new int[4];
	}

	if (spriteOffsets == null) {
		spriteOffsets = new int[2];
	}

	if (frameTable == null) {
		frameTable = stepTowardTargetArray(cellOffsets[229],
		    cellOffsets[230],
		    cellOffsets[231],
		    null);
	}
	if (paletteTable == null) {
		paletteTable = stepTowardTargetArray(cellOffsets[226],
		    cellOffsets[227],
		    cellOffsets[228],
		    null);
	}
	if (imageData2 == null) {
		imageData2 = readRecordBytes(0, 5942, 6, null);
	}

	currentFrame = 0;
	drawMenuRow();
}
// free the board buffers
private static void clearSprites() {
	cellFlags2 = null;
	frameIndices = null;
	spriteOffsets = null;
	frameTable = null;
	paletteTable = null;
	imageData2 = null;
}
// lay out the board panel and refresh the view of the current state
private static void drawMenuRow() {
	layoutMenu();

	// Rebuilds the view for the state on top of the stack; an empty stack redraws nothing.
	switch (peekUndo()) {
		default :
		break;
		case 3 :
		insertPiece(colCount, menuColumn,
			    boxCount);
		break;
		case 13 :
		resetPressTimer(pressStartTick, false);
		break;
		case 10 :
		enterLevel(levelBytes[3], false);
		break;
		case 11 :
		enterLevel(levelBytes[3], true);
		break;
	}

}
private static void layoutMenu() {
	int i = 0;
	// Levels whose code is a multiple of 10 use wider spacing and have no timer row, so dragStartY
	// is set only otherwise.
	if ((levelBytes[3] % 10) == 0) {
		i = 11;
	} else {
		i = 8;
	}

	int l = 21 + i;
	if ((levelBytes[3] % 10) != 0) {
		dragStartY = l;
		l +=
		    13 + i;
	}

	cellHeight2 = l;
	cursorX2 = l +
	    (238 + i);

	dragStartY +=
	    6;
	cursorX2 += (((levelBytes[3] % 10) == 0) ? 27 : 15) >> 1;
	cellWidth = 7;
	maxLineWidth = 210;
	// Centres the 210 pixel panel: (240 - 210) >> 1 = 15.
	selectionX = (240 - maxLineWidth) >> 1;
	panelInnerWidth = (maxLineWidth - 15) - 14;
	panelWidth =
	    selectionX +
	    15;
	cursorX = 0;
	bufferLength = 0;
}
// apply a board event to the per-cell animation flags
private static void applyCellEvent(int action, int arg1, int arg2) {
	if(action==1){
		startMoveEffect(nowTick);
		bestScore2 = nowTick;
		if(arg1 >0) cooldown =nowTick+512;
		else cooldown =nowTick+128;
		return;
	}
	if(action==6){
		cellFlags2[arg2]=(byte)(0x70|arg1);
		return ;
	}
	if(action==0){
		return;
	}
	if(action==2){
		cooldown =nowTick+128;
		cellFlags2[arg1]=(byte)(0x20|arg2);
		bestScore2 = nowTick;
		return;
	}
	if(action==4){
		int size=selectionCount();
		if(arg1==1){
			size++;
		}
		// A wave fires at selection sizes 6, 9, 12 and so on; when arg1 is 1 the size is counted
		// one higher.
		boolean onWave = false;
		if(size>=6){
			size-=6;
			if(size%3==0){
				onWave =true;
			}
		}
		if(arg1==0){
			drawRect(arg2,nowTick);
			if(onWave){
				addPulseEffectCell(arg2);
			}
		}else if(arg1==1 && onWave){
			removeWaveEffect(arg2);
		}
		return;
	}
	if(action==5){
		cellFlags2[arg1]=38;
		return;
	}
	if (action == 7) {
		cooldown = nowTick + 128;
		bestScore2 = nowTick;
		cellFlags2[arg1] = (byte) (0x20 | arg2);
		int destIdx;
		// cellAtOffset can return a cell outside 0..89 near the edge, so only in-range cells are
		// flagged.
		if ((destIdx = cellAtOffset(arg1, arg2)) >= 0 &&
		    destIdx < 90) {
			// The neighbour slides the opposite way, since directions are 0..5 and (d + 3) % 6 is
			// the reverse of d.
			cellFlags2[destIdx]= (byte)(0x20|((arg2+3)%6));
		}

		return;
	}
	if(action==8){
		cellFlags2[arg1]= (byte)(0x40|arg2);
		return ;
	}
	if(action==21){
		cellFlags2[arg1]= (byte)(0x80|arg2);
		return ;
	}
	if(action==9){
		cellFlags2[arg1]=(byte)(80);
		return ;
	}
	if(action==15){
		addGlowEffect(arg1,nowTick);
		return ;
	}
	if(action==10){
		for(int i=0;i<90;i++){
			cellFlags2[i]=0;
		}
		return ;
	}
	if(action==14){
		addScoreEffect(nowTick,pendingScore,nextIndex(bonusRate));
		return;
	}
	if(action==19){
		alertUntilTick =nowTick;
		if(arg2 >=100000){
			alertSound =106;
		}else if(arg2 >=500000){
			alertSound =105;
		}else if(arg2 >=25000){
			alertSound =104;
		}else alertUntilTick =0;
		addComboEffect(nowTick,arg1, arg2);
		// The timer bar exists only on levels whose code is not a multiple of 10.
		if ((levelBytes[3] % 10) != 0) {
			drawTimerBar(134, selectionX, dragStartY,
				     cursorX,
				     maxLineWidth,
				     bonusTime,
				     bonusTime +
				     selectionCount(), timeLimit);

		}
		return ;
	}
	if(action==17){
		addWaveEffect(arg1, nowTick);
		return;
	}
	if(action==18){
		addWaveEffect(arg1, nowTick);
		return;
	}
	if(action==22){
		addLabelEffect(arg2,arg1, nowTick);
		return;
	}
}
private static void initTrack() {
	displayedScore = currentScore;
	scoreText = ":";
	scoreText += formatNumber(displayedScore);
	if (timeLimit > 0) {
		// Fraction of the limit in 4096ths, e.g. 30 of 120 gives 1024; zero limits leave the old
		// value.
		bestTime = bonusTime * 4096
		    /
		    timeLimit;
	}
	if (bonusTarget > 0) {
		dirtyFlag = (earnedPoints * 4096)
		    /
		    bonusTarget;
	}
	cooldown = 1;
	lastMove = 0;
	lastMoveTick = 0;
	shakeX = 0;
	lastTouchX = 0;
	// Full screen width, 240 pixels, in 12-bit fixed point.
	fadeLevel = 4096 * 240;
	flashLevel = 0;
	alertUntilTick = 0;
	alertSound = -1;
	frameSkip = 0;

	// Board cells are 25 pixels apart and odd columns sit 12 pixels lower.
	int j = cursorCell % 10;
	spriteOffsets[1] = (cursorCell /
			    10) * 25
	    + (j & 1) * 12 + cellHeight2;

	spriteOffsets[0] = (j * 25) + cellWidth;

	// kept in fixed point with 12 fraction bits
	spriteOffsets[0] <<= 12;
	spriteOffsets[1] <<= 12;
	effectTimer = 0;
}
// advance board animations and time based state
private static void updateTimers() {

	// Once the move animation ends all per-cell flags are cleared.
	if (cooldown > 0 && nowTick > cooldown) {
		cooldown = 0;
		bestScore2 = 0;
		for (int i = 0; i < (9 * 10); ++i) {
			cellFlags2[i] = 0;
		}
	}

	// Unlike initTrack this divides without a guard, so timeLimit must be nonzero, and bonusTarget
	// too unless the level result is 2.
	int k = (bonusTime * 4096)
	    /
	    timeLimit;

	// Bars are 12-bit fixed point fractions that rise by 2 * easeStep and fall by easeStep per
	// call.
	if (bestTime < k) {
		bestTime =
		    min(
		    bestTime + 2 * easeStep, k);
	}
	if(checkLevelResult()!=2){
		k = (earnedPoints * 4096)
		    /
		    bonusTarget;
		if (dirtyFlag < k) {
			dirtyFlag = min(dirtyFlag+2*easeStep,k);
		}else if(dirtyFlag>k){
			dirtyFlag =max(dirtyFlag-easeStep,k);
		}
	}else{
		// When the level result is 2 the bonus bar fills to 4096.
		dirtyFlag+=2*easeStep;
		if(dirtyFlag>4096) dirtyFlag=4096;
	}
	// Idle effects only run while no move animation is playing, at most once per 2048 ticks each,
	// on a random cell.
	if(cooldown<=0){
		int k2;
		byte piece;
		if ((lastMove < nowTick) &&
		    ((piece = pieceAt(k2 = randomNonNegative() % (9 * 10))) >= 2) &&
		    (pieceSide(piece) == 0)) {
			{
				lastMove =
				    (nowTick +
				     2048);
				addFlashEffect(k2, nowTick);

			}
		}if(lastMoveTick<nowTick&&pieceSide(pieceAt(k2= randomNonNegative()%(9*10)))==3){
				lastMoveTick = (nowTick + 2048);
				addRingEffect(k2,nowTick);
			}
	}
}
// advance the per-state animations, j is the current tick
private static void handleKey(int i, int j) {
	switch (i) {
		default :
		break;
		case 5 :
		case 6 :
		case 7 :
		case 8 :
		case 9 :
		{
			int count = selectionCount();
			if (bonusRate > 0 && count > 0) {
				// Accumulates bonusRate percent per selected cell in 4096ths; each whole 4096
				// spawns one effect, e.g. 5 cells at rate 10 add 2048, one effect every two calls.
				frameSkip += count * bonusRate * 4096 / 100;
				while (frameSkip > 4096) {
					addBonusEffect(j, selectedCell(randomNonNegative() % count));
					frameSkip -= 4096;
				}
			}
			if (displayedScore < currentScore) {
				displayedScore = moveTowards(displayedScore, currentScore, 128, 10);
				scoreText = ":";
				scoreText += formatNumber(displayedScore);
			}
			updateEffects(j, 25);
			int col = cursorCell % 10;
			int y = cursorCell / 10 * 25 + (col & 1) * 12 + cellHeight2;
			int x = col * 25 + cellWidth;
			moveTowardsPoint(spriteOffsets, x, y, 1024, 4096);
			return;
		}
		case 10 :
		case 11 :
		case 18 :
		case 20 :
		case 22 :
		case 24 :
		shakeX = moveTowards(shakeX, 4096, 409, 64);
		lastTouchX = moveTowards(lastTouchX, 0, 409, 64);
		flashLevel = moveTowards(flashLevel, 0, 409, 64);
		return;
		case 12 :
		case 21 :
		case 23 :
		shakeX = moveTowards(shakeX, 0, 409, 64);
		lastTouchX = moveTowards(lastTouchX, 4096, 409, 64);
		fadeLevel = moveTowards(fadeLevel, 0, 1024, 7680);
		flashLevel = moveTowards(flashLevel, 4096, 409, 64);
		break;
	}

}
private static void expireAlert() {
	if (alertUntilTick > 0) {
		// After 400 ticks the start is pushed back to nowTick - 3000, so drawOverlay's 3000-tick
		// window has already closed.
		if (alertUntilTick + 400 < nowTick) {

			int j;
			if ((j = ((nowTick - 3000) - 200) +
			     200) < alertUntilTick) {
				alertUntilTick = j;
			}
		}
	}
}
// draw the cell board with overlay drawn on top
private static void drawBoard(boolean flag) {
	drawBoardLayers();

	drawOverlay(flag);
}
private static void drawBoardLayers() {
	drawBoardBackground();

	drawCells(false);
	drawCellIcons();
}
// draw overlays on top of the cursor layer
private static void drawOverlay(boolean flag) {
	int i = peekUndo();

	drawCellEffects();
	int k = selectionCount() > 0 ? 1 : 0;

	// The selection head, effects layer 0 and tail are drawn in this order so layer 0 sits between
	// them.
	if (i == 6 &&
	    k != 0) {
		drawTextBoxHead();
		drawSpark2(2, 9,
			    4);
	}
	drawEffects(nowTick, 0);

	if (i == 6 &&
	    k != 0) {
		drawTextBoxTail();
	}
	if (i == 6 &&
	    k == 0) {
		drawSpark2(2, 3,
			    4);
	}
	drawEffects(nowTick, 1);
	if (flag) {
		drawTextBoxCursor();
		drawEffects(nowTick,3);
	}

	drawEffects(nowTick, 2);
	if (alertUntilTick > 0 && nowTick < alertUntilTick + 3000) {
		drawAnimatedText(labels[alertSound],
		    1024, 0,
		    nowTick - alertUntilTick, 3000,
		    true);
	}
}
// paint the decorated board background tile
private static void drawBoardBackground() {
	// Indexes with currentFrame - 1, so currentFrame must be at least 1 here.
	drawBackgroundTile(frameTable[currentFrame - 1] + 4,
	    paletteTable[35 + currentFrame - 1]);

}
// draw the occupied cells; with flag set only those that are animating
private static void drawCells(boolean flag) {
	for (int i = 0; i < 9; ++i) {
		for (int j = 0; j < 10; ++j) {
			int k = j + i * 10;
			byte byte0;
			if ((byte0 = boardPieces[k]) < 1) {
				continue;
			}
			byte byte1;
			// With flag set, cells with no effect in the high nibble are skipped.
			if (((byte1 = cellFlags2[k]) & 0xf0) == 0 &&
			    flag) {
				continue;
			}

			drawFrame(61, cellWidth +
			            (j * 25),
			           cellHeight2 +
			            (i *
			             25)
			            +
			            ((j & 1) * 12), 0, 0);
		}

	}

}
private static int cellSpriteIndex(int kind) {
	if (kind == 10) {
		// Kind 10 cycles through 5 variants every 100 of animFrame3 and then holds variant 0, e.g.
		// 320 gives sprite 73.
		int variant = (animFrame3 / 100) % 10;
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
	int y = cellHeight2 + ((index /
	            10) *
	           25) +
	    ((col & 1) * 12);
	int x = cellWidth + (col * 25);

	if (kind == 15) {
		drawSpark(x - 2, y - 2);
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
			// Animating cells are left to drawCellEffects.
			if ((cellFlags2[cellIndex] & 0xf0) != 0) {
				continue;
			}
			int x = cellWidth + (col * 25);
			int y = cellHeight2 + ((row * 25)) +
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
	int sparkCol = -1;
	int sparkRow = -1;
	for (int i1 = 0; i1 < 9 * 10; ++i1) {
		byte byte2;
		if (((byte2 = cellFlags2[i1]) == 0)) {
			byte kind;
			if ((kind = pieceKind(pieceAt(i1))) == 10) {
				int col = i1 % 10;
				int y = cellHeight2 + ((i1 /
				            10) *
				           25) +
				    ((col & 1) * 12);
				int x = cellWidth + (col * 25);
				drawFrame(cellSpriteIndex(kind), x + 1, y + 1, 0, 0);
			} else if (kind == 15) {
				int col = i1 % 10;
				int y = cellHeight2 + ((i1 /
				            10) *
				           25) +
				    ((col & 1) * 12);
				int x = cellWidth + (col * 25);
				drawSpark(x - 2, y - 2);
			}
		}
	}

	if (cooldown > 0) {
		int k1 = nowTick;
		if (k1 >= cooldown) {
			k1 = cooldown - 1;
		}
		// animation progress from 0 to 64
		int j2 = ((k1 - bestScore2) << 6) /
		    (cooldown - bestScore2);
		int j3 = 64 - j2;
		for (int i = 0; i < 9; ++i) {
			for (int j = 0; j < 10; ++j) {
				int cellIndex;
				byte kind = pieceKind(pieceAt(cellIndex = toCellIndex(j, i)));
				byte flags;
				if ((flags = cellFlags2[cellIndex]) == 0) {
					continue;
				}
				int k = flags & 0xf0;
				int x = cellWidth + (j * 25);
				int y = cellHeight2 + ((i * 25)) +
				    ((j & 1) * 12);
				if (k == 32) {
					if (kind <= 1) {
						continue;
					}
					int l1 = flags & 0xf;
					++x;
					++y;
					if (l1 == 6) {
						int k3 = ((((24) * (j3))) >> 6);
						byte side = pieceSide(pieceAt(cellIndex));
						drawFrameOffset(cellSpriteIndex(kind),
						    x, y, 0, 24, 24 - k3, 0,
						    k3);
						if(side>=1&&side<=5) drawFrameOffset(75+(side-1),x,y,0,24,24-k3,0,k3);
						continue;
					}

					// slide in from the neighbouring cell in direction l1
					int idx;
					int k2 = (idx = cellAtOffset(cellIndex, l1)) % 10;
					int destY = (idx / 10) * 25 + (k2 & 1) * 12 + cellHeight2;
					int destX = (k2 * 25) + cellWidth;
					++destX;
					++destY;

					// Blends own cell and neighbour by j2/64, so the sprite starts on the
					// neighbour and slides home; at j2 = 16 it has gone a quarter of the way.
					int i4 = (j2 * x + j3 * destX) >> 6;
					int j4 = (j2 * y + j3 * destY) >> 6;
					if (kind == 15) {
						sparkCol = i4 - 2;
						sparkRow = j4 - 2;
						continue;
					}
					byte side =pieceSide(pieceAt(cellIndex));
					drawFrame(cellSpriteIndex(kind), i4, j4, 0, 0);
					if(side>=1&&side<=5) drawFrame(75+(side-1),i4,j4,0,0);
					continue;
				}
				if (k == 112) {
					++x;
					++y;
					int l3;
					// l3 = j2 * 6 >> 6 steps through frames 79..84; the piece sprite shows only
					// for the first two steps, e.g. j2 = 21 gives l3 = 1.
					if ((l3 = (((j2 * 6)) >> 6)) < 2) {
						drawFrame(62 +
						    ((flags & 0xf) -
						    2), x, y, 0, 0);
					}

					drawFrame(79 + l3, x, y, 0, 0);
				} else if ((k == 64) || (k == 128)) {
					++x;
					++y;
					// Runs the frames backwards as j3 falls: j3 = 64 gives k3 = 5, and below 2 the
					// piece gives way to sprite 69 or 70.
					int k3 = (((((j3) - (1)) * (6)) >>
					           6));
					if (k3 >= 6) {
						k3 = 5;
					}
					int l2;
					if (k3 >= 2) {
						l2 = 62 + ((flags & 0xf) -
						    2);
					} else {
						int byte2 = 0;
						if (k == 64) {
							byte2 = 1;
						}

						l2 = 70 -
						    byte2;
					}

					drawFrame(l2, x, y, 0, 0);
					drawFrame(79 + k3, x, y, 0, 0);
				} else if (k == 80) {
					int l3;
					int l2;
					if ((l3 =
					            (((j2
					           * 6)) >>
					          6)) < 2) {
						l2 = 77;
					} else {
						l2 = 62 +
						    (kind - 2);
					}

					drawFrame(l2, x + 1, y + 1, 0, 0);
					{
						drawFrame(85 + l3, x - 6, y - 6, 0, 0);
					}
				}
			}

		}

		// The sliding spark is drawn after every cell so it stays on top of them.
		if (sparkCol >= 0 && sparkRow >= 0) {
			drawSpark(sparkCol,
			    sparkRow);
		}

	}

}
}
