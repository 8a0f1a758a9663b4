import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Game canvas: static state plus the menu, navigation and high-score handling.
public final class MainCanvas extends GameCanvas implements Runnable {
    public static int[] cellValues;
    public static int bufferPos;
    public static int dataEnd;
    public static final byte[] chunkTypeIend = "IEND".getBytes();
    public static final byte[] chunkTypeIdat = "IDAT".getBytes();
    public static byte[] chunkBuffer = new byte[4096];
    public static byte[] imageData = new byte[91291];
    public static int lineHeight;
    public static Image[] sprites = new Image[225];
    public static int[] frameFlags = new int[225];
    public static int cursorPos = 0;
    public static int bitIndex = 0;
    public static int bitMask = 1;
    public static boolean[] flags;
    public static int currentSound;
    /**
     * Player events are ignored.
     */
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object eventData) {
        }
    };
    public static Player currentPlayer;
    public static Font bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font boldMonoFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int drawCount;
    public static int selectedCell = -1;
    public static int cellSize2;
    public static int frameDelta;
    public static int accumulator;
    public static int gridSize;
    public static boolean needsRedraw;
    public static int lastPhaseSwitch;
    public static boolean inMenu;
    public static int currentElapsed;
    public static int animFrame;
    public static int animPhase;
    public static int animStep;
    public static int flashTimer;
    public static int[] frameTimes = new int[4];
    public static byte[] levelBytes;
    public static short[] spriteIndexTable;
    public static boolean frozen;
    public static int menuIndex;
    public static String[] labels = new String[204];
    public static int[] cellScores = new int[20];
    public static boolean[] itemEnabled = new boolean[135];
    public static int focusIndex = 0;
    public static Graphics drawGraphics;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream saveStream;
    public static ByteArrayInputStream loadBuffer;
    public static DataInputStream loadStream;
    public static boolean gameStarted;
    public static MainMidlet host;
    public static int lastAction;
    public static boolean boardDirty2;
    public static boolean endingShown;
    public static boolean splashActive;
    public static boolean inMenuPage;
    public static boolean buyPending;
    public static int highlightCell;
    /**
     * Menu stack: dirCounts holds the menu id at each depth, and penaltyCounts holds the selected
     * row saved for each depth.
     */
    public static int[] dirCounts = new int[5];
    public static int[] penaltyCounts = new int[5];
    public static int[] hintCounts = new int[9];
    public static int currentMenu;
    public static int boardOffsetX;
    public static int boardOffsetY;
    public static int cellSize;
    public static int cellHeight;
    public static int bonus;
    public static int highlightY;
    public static int visibleRows;
    public static int comboCount;
    public static int cacheKey;
    public static int[] candidateMasks;
    public static String[] labels2;
    public static String defaultName;
    public static short[] lineStarts = new short[200];
    public static int boardWidth;
    public static int lineCount;
    public static int checkFlag;
    public static int lastMoveTick;
    public static int fadeAlpha;
    public static int maxSelection;
    public static int currentPageIdx;
    public static int dirtyFlag;
    public static int frameIndex;

    private static void applyMenuAction(int menuItem, int action) {
        // Each menu item takes four shorts from index 329: kind, argument, state, label.
        short kind = spriteIndexTable[329 + menuItem * 4];
        short arg = spriteIndexTable[329 + (menuItem * 4 + 1)];
        if (!checkItemAction(menuItem, action)) {
            return;
        }

        if (kind == 1 && action == 1) {
            pushMenu(arg);
        }

        if (kind == 4 && action == 1) {
            // Flips the option between 0 and 1. Option 0 also stops the sound that is playing.
            levelBytes[arg] = (byte) (1 - levelBytes[arg]);
            updateSelectionDisplay();
            if (arg == 0) {
                stopSound();
            }
        }

        // Kinds 2 and 3 go through only when showMessage returns true for the item.
        if (kind == 2 && action == 1 && showMessage(menuItem)) {
            handleMenuCommand(menuItem);
        }

        if (kind == 3 && action == 1 && showMessage(menuItem)) {
            handleCommand(menuItem);
        }

    }

    private static void handleMenuCommand(int command) {
        if (command == 10) {
            endingShown = true;
        }

        if (command == 5) {
            exitApp();
        }

        if (command == 12) {
            popMenu();
        }

        if (command == 13) {
            // Confirms the page by re-running the item stored in highlightCell, then closes the
            // page.
            applyMenuAction(highlightCell, 1);
            inMenuPage = false;
        }

        if (command == 14) {
            inMenuPage = false;
        }

        if (command == 7) {
            reloadScores();
        }

        if (command == 9) {
            levelBytes[0] = 1;
        }

    }

    private static void handleKeyInput2(int key) {
        if (!endingShown) {
            if (inMenuPage) {
                if (containsShort(key, 196622)) {
                    applyMenuAction(13, 1);
                }

                if (containsShort(key, 9)) {
                    applyMenuAction(14, 1);
                }

                // comboCount is the page shown in paged mode, kept within 0 .. fadeAlpha - 1,
                // where fadeAlpha is the page count from layoutPages.
                if (containsShort(key, 131082)) {
                    --comboCount;
                    if (comboCount < 0) {
                        comboCount = 0;
                    }
                }

                if (containsShort(key, 131084)) {
                    ++comboCount;
                    if (comboCount >= fadeAlpha - 1) {
                        comboCount = fadeAlpha - 1;
                    }
                }

            } else {
                if (splashActive) {
                    // The splash is dismissed only when buyPending is set.
                    if (buyPending && containsShort(key, 262163)) {
                        splashActive = false;
                        unloadGroup(1);
                        clearStrings(1);
                        updateMenu();
                        resetKeys();
                    }

                } else {
                    switch (cellSize) {
                        case 0: {
                            int step = 0;
                            if (containsShort(key, 131082)) {
                                step = -1;
                            }

                            if (containsShort(key, 131084)) {
                                step = 1;
                            }

                            // Move the selection, skipping items whose state is not 0.
                            while (step != 0) {
                                needsRedraw = true;
                                lastPhaseSwitch = frameDelta;
                                boardOffsetX += step;
                                if (boardOffsetX < 0) {
                                    // Wraps the selection around the boardOffsetY visible items.
                                    boardOffsetX = boardOffsetY - 1;
                                }

                                if (boardOffsetX >= boardOffsetY) {
                                    boardOffsetX = 0;
                                }

                                short state = spriteIndexTable[329 + (hintCounts[boardOffsetX] * 4 + 2)];
                                if (state == 0) {
                                    step = 0;
                                }
                            }

                            int item = hintCounts[boardOffsetX];
                            if (!containsShort(key, 196622) && !containsShort(key, 131095) && !containsShort(key, 131097)) {
                                break;
                            }

                            // The select key gives action 1. The two other keys give actions 2 and
                            // 3, and applyMenuAction acts only on action 1.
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
                            if (handleSpecialItem(key, dirCounts[currentMenu])) {
                                return;
                            }

                            // currentPageIdx serves as scratch for moveSelectionLine. The result
                            // is then clamped to 0 .. maxSelection.
                            if (containsShort(key, 131084)) {
                                currentPageIdx = highlightY;
                                moveSelectionLine(1);
                                highlightY = currentPageIdx;
                            }

                            if (containsShort(key, 131082)) {
                                currentPageIdx = highlightY;
                                moveSelectionLine(3);
                                highlightY = currentPageIdx;
                            }

                            if (highlightY > maxSelection) {
                                highlightY = maxSelection;
                            }

                            if (highlightY < 0) {
                                highlightY = 0;
                            }

                            break;
                        case 2:
                            handleKeyInput(key, dirCounts[currentMenu]);
                            if (containsShort(key, 131082) || containsShort(key, 131084)) {
                                needsRedraw = true;
                                lastPhaseSwitch = frameDelta;
                            }
                            // Custom pages handle back themselves, so the shared back-key handling
                            // below is skipped.
                            return;
                        default:
                            break;
                    }

                    if (containsShort(key, 9)) {
                        // Back at the root runs item 10 (ending screen) once a game has started,
                        // otherwise item 5 (exit).
                        if (currentMenu == 0) {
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

    private static void resetMenuIndex() {
        currentMenu = -1;
    }

    private static void loadMenuPage() {
        int menuId = dirCounts[currentMenu];
        // Page records start at 261 + page: page kind, title label, entry count, then that many
        // entries from offset 3.
        short page = spriteIndexTable[318 + menuId];
        cellSize = spriteIndexTable[261 + page];
        cellHeight = spriteIndexTable[261 + (page + 1)];
        boardOffsetY = 0;
        bonus = 0;
        int scale = fontHeight(1024);
        // Rows that fit between the list top at y 91 and the soft-key line. With fontHeight(0) =
        // 20 and fontHeight(1024) = 16 this gives (319 - 20 - 91) / 16 = 13.
        visibleRows = (319 - fontHeight(0) - 91) / scale;
        if (isMenuLocked(menuId)) {
            return;
        }
        if (cellSize == 0) {
            int firstKey = -1;
            for (int slot = 3; slot < spriteIndexTable[261 + (page + 2)] + 3; slot++) {
                short key = spriteIndexTable[261 + (page + slot)];
                // Items in state 2 are hidden. Only state 0 counts as selectable, and only visible
                // items are copied into hintCounts, so a page can list at most nine.
                if (key != -1 && spriteIndexTable[329 + (key * 4 + 2)] != 2) {
                    hintCounts[boardOffsetY] = key;
                    if (firstKey == -1 && spriteIndexTable[329 + (key * 4 + 2)] == 0) {
                        firstKey = boardOffsetY;
                    }
                    boardOffsetY++;
                }
            }
            // Uses the selection restored by popMenu, or 0 after pushMenu. If that row is not
            // selectable, it moves to the first selectable row.
            if (spriteIndexTable[329 + (hintCounts[boardOffsetX] * 4 + 2)] != 0 && firstKey > -1) {
                boardOffsetX = firstKey;
            }
        } else if (cellSize == 1) {
            String text = "";
            short textKind = spriteIndexTable[261 + (page + 2)];
            short textArg = spriteIndexTable[261 + (page + 3)];
            switch (textKind) {
                case 1:
                    text = labels[textArg];
                    if (menuId == 3) {
                        text += "\n\n" + labels[63];
                    }
                    break;
                case 2:
                    // Only arguments below 256 are resolved, and anything else leaves the page
                    // text empty.
                    if (textArg < 256) {
                        text = serializeScores(textArg);
                    }
                    break;
                case 3:
                    if (textArg < 256) {
                        text = readLabel(textArg);
                    }
                    break;
                default:
                    break;
            }
            layoutPages(1024, text, 226, 319 - fontHeight(0) - 91, false);
            highlightY = 0;
            // A text page counts as one entry.
            boardOffsetY++;
        } else if (cellSize == 2) {
            handleMenuKey(menuId);
        }
        onMenuOpened(menuId);
    }

    private static void pushMenu(int menuId) {
        // currentMenu is -1 at the root, so nothing is saved for the first push. Depth is limited
        // by the five-slot dirCounts and penaltyCounts.
        if (currentMenu >= 0) {
            penaltyCounts[currentMenu] = boardOffsetX;
        }
        currentMenu++;
        dirCounts[currentMenu] = menuId;
        boardOffsetX = 0;
        loadMenuPage();
    }

    private static void popMenu() {
        // Restores the selection saved when this level was pushed.
        currentMenu--;
        boardOffsetX = penaltyCounts[currentMenu];
        loadMenuPage();
    }

    private static int findItemIndex(int menuId, int key) {
        short page = spriteIndexTable[318 + menuId];
        for (int slot = 0; slot < spriteIndexTable[261 + (page + 2)]; slot++) {
            if (spriteIndexTable[261 + (page + 3 + slot)] == key) {
                return slot;
            }
        }
        return -1;
    }

    private static void insertMenuItem(int menuId, int value, int position) {
        short page = spriteIndexTable[318 + menuId];
        // The count stays the same. Entries from position shift down one, the last entry is
        // overwritten, and value lands at position. Growing a menu therefore needs a spare
        // trailing entry, such as -1, which loadMenuPage skips.
        for (int slot = spriteIndexTable[261 + (page + 2)] - 1; slot > position; slot--) {
            spriteIndexTable[261 + (page + slot + 3)] = spriteIndexTable[261 + (page + slot + 2)];
        }
        spriteIndexTable[261 + (page + position + 3)] = (short) value;
    }

    private static void insertItemAfterKey(int menuId, int value, int key) {
        // The value takes key's own index, so key ends up one slot below it.
        insertMenuItem(menuId, value, findItemIndex(menuId, key));
    }

    private static void insertItemAfterValue(int menuId, int value, int key) {
        int slotIndex = findItemIndex(menuId, key);
        short page = spriteIndexTable[318 + menuId];
        // page + 4 + slotIndex is the entry after key, so value is placed directly after key and
        // that entry moves down.
        insertItemAfterKey(menuId, value, spriteIndexTable[261 + (page + 4 + slotIndex)]);
    }

    private static boolean handleSpecialItem(int key, int value) {
        if (value == 6) {
            handleNavKey(key, dirCounts[currentMenu]);
            return true;
        }
        return false;
    }

    private static boolean checkItemAction(int menuId, int action) {
        if (action == 1) {
            if (menuId == 15) {
                onPromoAction();
            }
            return true;
        }
        return true;
    }

    private static void handleNavKey(int key, int value) {
        if (containsShort(key, 131084)) {
            if (currentPageIdx < boardWidth - 1) {
                stepSelection(2);
            }
            return;
        }
        if (containsShort(key, 131082)) {
            if (currentPageIdx > 0) {
                stepSelection(4);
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

    private static void checkPromoUrl() {
        int unused = 0;
        // When openUrl reports that the request was accepted, the application exits.
        boolean opened = openUrl(host.getAppProperty("X-Mrg-GMG-URL"));
        if (opened) {
            exitApp();
        }
    }

    private static void onPromoAction() {
        checkPromoUrl();
    }

    private static void resetNavigation() {
        // Places item 15 right after item 3 in menu 0.
        insertItemAfterValue(0, 15, 3);
    }

    private static void drawScrollArrows(boolean up, boolean down) {
        if (frozen) {
            return;
        }
        // Subtraction binds tighter than the shift, so this is (1 + fontHeight) >> 1. A 16-pixel
        // font gives 8, and baseY is then 312.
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
        // The coloured arrows are drawn one pixel right of and above the black ones, which leaves
        // a shadow.
        baseY--;
        drawGraphics.setColor(14933366);
        if (up) {
            fillTriangle(121 - halfWidth, baseY - 1, 121, baseY - arrowSize - 1, 121 + halfWidth, baseY - 1);
        }
        if (down) {
            fillTriangle(121 - halfWidth, baseY + 1, 121, baseY + arrowSize + 1, 121 + halfWidth, baseY + 1);
        }
    }

    private static void drawSoftKeys2(int rightKey, int leftKey) {
        if (frozen) {
            return;
        }
        drawCount = 0;
        drawGraphics.setColor(14933366);
        if (leftKey != -1) {
            // Anchor 20 is TOP|LEFT and anchor 24 is TOP|RIGHT. The first argument is drawn on the
            // right, and -1 hides a side.
            drawText(1024, labels[leftKey], 3, 319 - fontHeight(1024), 20);
        }
        if (rightKey != -1) {
            drawText(1024, labels[rightKey], 237, 319 - fontHeight(1024), 24);
        }
    }

    private static void drawTitle() {
        drawCount = 0;
        drawGraphics.setColor(14933924);
        drawText(1025, labels[cellHeight], 120, 33, 17);
    }

    private static void drawMenu() {
        setClipRect(0, 0, 240, 320);
        if (inMenuPage) {
            drawMenuBackground();
            int y = 0;
            drawGraphics.setColor(14933366);
            // In paged mode each page begins lastMoveTick lines further down.
            drawTextLines(1024, 7, 91, comboCount * lastMoveTick);
            drawScrollArrows(comboCount > 0, comboCount < fadeAlpha - 1);
            drawSoftKeys2(1, 2);
        } else if (splashActive) {
            updateScroll();
            drawSoftKeys2(60, -1);
        } else {
            boardDirty2 = true;
            drawMenuBackground();
            int y = 91;
            int selectedKey = -1;
            int column = 0;
            // Soft-key label: 5 inside a submenu, 8 at the root once a game has started, 7 before
            // that.
            int right = currentMenu > 0 ? 5 : (gameStarted ? 8 : 7);
            switch (cellSize) {
                case 0:
                    for (int row = bonus; row < boardOffsetY && row - bonus < visibleRows; row++) {
                        int base = hintCounts[row] * 4;
                        short kind = spriteIndexTable[329 + base];
                        short arg = spriteIndexTable[329 + (base + 1)];
                        short enabledFlag = spriteIndexTable[329 + (base + 2)];
                        short labelIndex = spriteIndexTable[329 + (base + 3)];
                        String label = labels[labelIndex];
                        int color = 14933366;
                        if (kind == 4) {
                            String prefix = label + " : ";
                            if (levelBytes[arg] == 1) {
                                label = prefix + labels[9];
                            } else {
                                label = prefix + labels[10];
                            }
                        }
                        // Items with state 1 are never highlighted and get no action label.
                        if (enabledFlag == 1) {
                            color = 14933366;
                        } else if (row == boardOffsetX) {
                            color = 16777215;
                            if (kind == 4) {
                                selectedKey = 6;
                            } else if (kind == 5) {
                                // Kind 5 shows label 10 when its option is set and label 9
                                // otherwise.
                                int bump = levelBytes[arg] != 0 ? 1 : 0;
                                selectedKey = 9 + bump;
                            } else {
                                selectedKey = 4;
                            }
                        }
                        drawCount = 0;
                        drawGraphics.setColor(color);
                        drawText(1024, label, 120, y, 17);
                        y += fontHeight(1024);
                    }
                    drawScrollArrows(bonus > 0, bonus < boardOffsetY - visibleRows);
                    drawSoftKeys2(selectedKey, right);
                    break;
                case 1:
                    drawGraphics.setColor(14933366);
                    drawTextLines(1024, 7, 91, highlightY);
                    drawScrollArrows(highlightY > 0, highlightY < maxSelection);
                    drawSoftKeys2(-1, right);
                    break;
                case 2:
                    handleMenuExit(dirCounts[currentMenu]);
                    break;
                default:
                    break;
            }
        }
    }

    private static int findHighScoreRank(int index, int score) {
        if (cacheKey != index || candidateMasks == null) {
            loadScores(index);
        }
        for (int slot = 0; slot < 10; slot++) {
            // Strictly greater, so a tie places the new score below the existing ones. The method
            // returns -1 when the score misses the top ten.
            if (score > candidateMasks[slot]) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Score rows use five int columns of ten in candidateMasks (score at 0, rank at 10, time at
     * 20, epoch seconds at 30, tag at 40) and two string columns in labels2 (name at 0, extra at
     * 10). Rows stay sorted by score, highest first.
     */
    private static int insertHighScore(int index, String name, int score, int time, int tag, String extra) {
        if (cacheKey != index || candidateMasks == null) {
            loadScores(index);
        }
        int insertedAt = -1;
        int slot = 0;
        while (slot < 10) {
            if (score <= candidateMasks[slot]) {
                slot++;
                continue;
            }
            // With tag 0 every entry is new. Rows slot..8 shift down one, so row 9 drops off the
            // table.
            if (tag == 0) {
                for (int shift = 8; shift >= slot; shift--) {
                    for (int col = 0; col < 5; col++) {
                        candidateMasks[shift + 1 + 10 * col] = candidateMasks[shift + 10 * col];
                    }
                    for (int col = 0; col < 2; col++) {
                        labels2[shift + 1 + 10 * col] = labels2[shift + 10 * col];
                    }
                }
            } else {
                // A non-zero tag keeps one row per tag. If the same tag appears more than once,
                // the last match wins.
                int existing = -1;
                for (int row = 0; row < 10; row++) {
                    if (candidateMasks[row + 40] == tag) {
                        existing = row;
                    }
                }
                if (existing == -1) {
                    for (int shift = 8; shift >= slot; shift--) {
                        for (int col = 0; col < 5; col++) {
                            candidateMasks[shift + 1 + 10 * col] = candidateMasks[shift + 10 * col];
                        }
                        for (int col = 0; col < 2; col++) {
                            labels2[shift + 1 + 10 * col] = labels2[shift + 10 * col];
                        }
                    }
                } else {
                    // The tag already ranks at or above this slot, so the break leaves insertedAt
                    // at -1 and nothing is saved.
                    if (existing < slot) {
                        break;
                    }
                    // Only rows between the new slot and the old row move, so the old row for this
                    // tag is overwritten rather than duplicated.
                    if (existing > slot) {
                        for (int shift = existing - 1; shift >= slot; shift--) {
                            for (int col = 0; col < 5; col++) {
                                candidateMasks[shift + 1 + 10 * col] = candidateMasks[shift + 10 * col];
                            }
                            for (int col = 0; col < 2; col++) {
                                labels2[shift + 1 + 10 * col] = labels2[shift + 10 * col];
                            }
                        }
                    }
                }
            }
            candidateMasks[slot] = score;
            candidateMasks[slot + 10] = slot;
            candidateMasks[slot + 20] = time;
            candidateMasks[slot + 30] = (int) (System.currentTimeMillis() / 1000L);
            candidateMasks[slot + 40] = tag;
            labels2[slot] = name;
            // DataOutputStream.writeUTF throws on null, so extra is stored as an empty string to
            // keep saveScores from failing.
            labels2[slot + 10] = extra == null ? "" : extra;
            insertedAt = slot;
            break;
        }
        if (insertedAt < 0) {
            return -1;
        }
        // Equal scores share a rank only on tagged rows. Tagged scores 50, 40, 40, 30 get ranks 1,
        // 2, 2, 4. Untagged rows always get row + 1.
        int rank = 1;
        int lastScore = -1;
        for (int row = 0; row < 10; row++) {
            if (candidateMasks[row] == lastScore && candidateMasks[row + 40] != 0) {
                candidateMasks[row + 10] = rank;
            } else {
                candidateMasks[row + 10] = row + 1;
                rank = row + 1;
                lastScore = candidateMasks[row];
            }
        }
        saveScores();
        return insertedAt;
    }

    private static boolean loadScores(int index) {
        if (candidateMasks == null) {
            candidateMasks = new int[50];
            labels2 = new String[20];
        }
        cacheKey = index;
        byte[] data;
        // Stored under the record name "420" plus the table index. The method returns true
        // whenever a record exists, even if reading it throws part way. A missing record is
        // replaced by defaults and gives false.
        if ((data = readRecord("420" + cacheKey)) != null) {
            try {
                loadBuffer = new ByteArrayInputStream(data);
                loadStream = new DataInputStream(loadBuffer);

                int i;
                for (i = 0; i < candidateMasks.length; ++i) {
                    candidateMasks[i] = loadStream.readInt();
                }

                for (i = 0; i < labels2.length; ++i) {
                    labels2[i] = loadStream.readUTF();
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

    private static boolean saveScores() {
        // A negative cacheKey means no table is loaded, so nothing is written.
        if (cacheKey < 0) {
            return false;
        } else {
            boolean result = false;

            try {
                byteOut = new ByteArrayOutputStream();
                saveStream = new DataOutputStream(byteOut);

                int i;
                for (i = 0; i < candidateMasks.length; ++i) {
                    saveStream.writeInt(candidateMasks[i]);
                }

                for (i = 0; i < labels2.length; ++i) {
                    saveStream.writeUTF(labels2[i]);
                }

                byte[] bytes = byteOut.toByteArray();
                byteOut = null;
                saveStream = null;
                result = writeRecord("420" + cacheKey, bytes);
            } catch (Exception e) {
            }

            return result;
        }
    }

    private static void reloadScores() {
        // Resets stored table 0 to defaults, then restores cacheKey.
        int saved = cacheKey;

        for (int i = 0; i < 1; ++i) {
            createDefaultScores(i);
        }

        cacheKey = saved;
    }

    private static void createDefaultScores(int index) {
        if (candidateMasks == null) {
            candidateMasks = new int[50];
            labels2 = new String[20];
        }

        cacheKey = index;

        // Default rows are ranked 1..10 and untagged.
        for (int slot = 0; slot < 10; ++slot) {
            candidateMasks[slot + 10] = slot + 1;
            candidateMasks[slot] = targetScore(slot);
            candidateMasks[slot + 20] = getBaseValue();
            labels2[slot] = getSignature();
            candidateMasks[slot + 40] = 0;
            candidateMasks[slot + 30] = (int) (System.currentTimeMillis() / 1000L);
            labels2[slot + 10] = "";
        }

        saveScores();
    }

    private static void clearScores() {
        if (candidateMasks != null) {
            for (int i = 0; i < 20; ++i) {
                labels2[i] = null;
            }

            // Dropping the arrays forces the next lookup to load from storage.
            candidateMasks = null;
            labels2 = null;
        }
    }

    private static String serializeScores(int index) {
        if (cacheKey != index) {
            loadScores(index);
        }

        StringBuffer buffer = new StringBuffer();

        for (int slot = 0; slot < 10; ++slot) {
            // Each row is the rank and name, then the score, with each part introduced by its own
            // control character. The text layout receives them unchanged.
            buffer.append('\u0014');
            buffer.append(candidateMasks[slot + 10]);
            buffer.append(' ');
            buffer.append(labels2[slot]);
            buffer.append('\u0015');
            buffer.append(candidateMasks[slot]);
        }

        return buffer.toString();
    }

    private static void layoutPages(int font, String text, int width, int height, boolean center) {
        layoutText(-1, font, text, width - 2, height, center, true);
        // lastMoveTick is the number of lines per page, at least one.
        lastMoveTick = height / fontHeight(font);
        if (lastMoveTick < 1) {
            lastMoveTick = 1;
        }

        fadeAlpha = 1;

        // A new page begins once a line starts checkFlag or more positions past the current page
        // start, and fadeAlpha counts the pages.
        for (int i = 1; i < lineCount; ++i) {
            if (lineStarts[i] - lineStarts[currentPageIdx] >= checkFlag) {
                currentPageIdx = i - 1;
                ++fadeAlpha;
            }
        }

        maxSelection = boardWidth - 1;
    }

}
