// Test helper: starts MainMidlet in the emulator (Emulator.java) and reads the game's own state.
import static org.junit.Assert.assertEquals;

import java.util.ArrayDeque;
import java.util.Arrays;
import javax.microedition.rms.RecordStore;

final class Game {
    static final int LEFT_SOFT = -21, RIGHT_SOFT = -22, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private Game() {}

    /** Raw code of a digit key. */
    static int digit(int n) {
        return '0' + n;
    }

    /** Starts the game and waits for the sound prompt shown over the splash. */
    static void start() {
        Emulator.start("MainMidlet");
        Emulator.await("the sound prompt", () -> MainCanvas.splashActive && MainCanvas.inMenuPage, 20000);
        Emulator.waitFor(() -> false, 300); // the game clears its keys just after showing the prompt
    }

    /** Starts the game, answers the sound prompt, skips the splash and waits for the main menu. */
    static void toMainMenu(boolean sound) {
        start();
        press(sound ? RIGHT_SOFT : LEFT_SOFT);
        Emulator.await("the splash", () -> !MainCanvas.inMenuPage && MainCanvas.buyPending, 10000);
        press(FIRE);
        awaitMenu(0);
    }

    static void press(int... keys) {
        for (int key : keys) {
            Emulator.press(key);
            // the game thread reads keys on its next frame
            Emulator.waitFor(() -> false, 120);
        }
    }

    static void awaitMenu(int id) {
        Emulator.await("menu " + id, () -> !MainCanvas.splashActive && !MainCanvas.inGame && !MainCanvas.inMenuPage
            && menu() == id, 10000);
    }

    /** Id of the menu page shown. */
    static int menu() {
        return MainCanvas.currentMenu < 0 ? -1 : MainCanvas.dirCounts[MainCanvas.currentMenu]; // -1 while rebuilt
    }

    /** Menu item highlighted on a list page. */
    static int item() {
        return MainCanvas.hintCounts[MainCanvas.boardOffsetX];
    }

    /** Presses down until the item is highlighted. */
    static void highlight(int item) {
        for (int i = 0; i < 10 && item() != item; i++) {
            press(DOWN);
        }
        assertEquals(item, item());
    }

    /** Top of the game's state stack, -1 when empty. */
    static int state() {
        return MainCanvas.timeLeft <= 0 ? -1 : MainCanvas.multipliers[MainCanvas.timeLeft - 1];
    }

    static void awaitState(int state, long ms) {
        Emulator.await("game state " + state, () -> MainCanvas.inGame && state() == state, ms);
    }

    /** The 14 option bytes ("ropt", MainCanvas.levelBytes): highest open level, current level,
     *  last milestone shown, total score. */
    static byte[] options(int open, int level, int milestone, int total) {
        byte[] b = new byte[14];
        b[2] = (byte) open;
        b[3] = (byte) level;
        b[4] = (byte) milestone;
        for (int i = 0; i < 4; i++) b[5 + i] = (byte) (total >> 24 - 8 * i);
        return b;
    }

    /** Stores the option record "ropt" as the game saves it, then starts the game (which reads it)
     *  and goes to the main menu. The game writes its options when it ends, so the record is
     *  written after stopping it. */
    static void toMainMenu(byte[] ropt) throws Exception {
        toMainMenu(false); // not left at the prompt: its flags would still be set when the game restarts
        Emulator.stop();
        RecordStore rs = RecordStore.openRecordStore("ropt", true);
        if (rs.getNumRecords() == 0) rs.addRecord(ropt, 0, ropt.length);
        else rs.setRecord(1, ropt, 0, ropt.length);
        rs.closeRecordStore();
        toMainMenu(false);
    }

    /** The option record "ropt" as stored. */
    static byte[] storedOptions() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("ropt", false);
        byte[] b = rs.getRecord(1);
        rs.closeRecordStore();
        return b;
    }

    /** New game from the main menu, then fire on the level choice (state 1). */
    static void playChosenLevel() {
        press(FIRE);
        awaitState(1, 10000);
        // the game drops keys pressed while it sets up (resetKeys), so fire until the level starts
        for (int i = 0; i < 10 && state() == 1; i++) {
            press(FIRE);
            Emulator.waitFor(() -> state() != 1, 500);
        }
    }

    // hex directions 0..5 (up, then clockwise) and their keys
    static final int[] HEX_KEYS = {'2', '3', '9', '8', '7', '1'};

    /** The cell next to cell in direction dir, as the game's cellAtOffset; odd columns sit lower. */
    static int neighbour(int cell, int dir) {
        byte[] d = MainCanvas.tileColors;
        return cell + d[dir * 2] + (d[dir * 2 + 1] - (1 & d[dir * 2] & cell - 1)) * 10;
    }

    static boolean onBoard(int cell) {
        return cell >= 0 && cell < 90 && cell % 10 != 9;
    }

    static int direction(int from, int to) {
        for (int d = 0; d < 6; d++) if (neighbour(from, d) == to) return d;
        return -1;
    }

    /** In play (state 6) with no piece falling and no chain waiting to be cleared. */
    static boolean settled() {
        return MainCanvas.inGame && state() == 6 && MainCanvas.cooldown == 0 && !MainCanvas.boardDirty
            && !MainCanvas.hasPendingInput;
    }

    static void awaitSettled() {
        Emulator.await("a settled board", Game::settled, 30000);
    }

    /** Walks the cursor over occupied cells to cell with the hex keys; true once it is there. */
    static boolean cursorTo(int cell) {
        int[] prev = new int[90];
        Arrays.fill(prev, -2);
        int from = MainCanvas.cursor;
        prev[from] = -1;
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(from);
        while (!queue.isEmpty()) {
            int c = queue.poll();
            for (int d = 0; d < 6; d++) {
                int n = neighbour(c, d);
                if (onBoard(n) && MainCanvas.boardPieces[n] >= 1 && prev[n] == -2) {
                    prev[n] = c;
                    queue.add(n);
                }
            }
        }
        if (prev[cell] == -2) return false;
        ArrayDeque<Integer> path = new ArrayDeque<>();
        for (int c = cell; c != from; c = prev[c]) path.push(c);
        for (int at = from; !path.isEmpty(); ) {
            int c = path.pop();
            press(HEX_KEYS[direction(at, c)]);
            at = c;
        }
        return MainCanvas.cursor == cell;
    }

    /** Picks the cells in order (fire, then the hex keys) and submits them with fire on the last;
     *  drops the picks ('0') and returns false when the board changed under the keys. */
    static boolean chain(int... cells) {
        while (MainCanvas.extraCount > 0) press('0'); // picks left by a lost key
        if (!cursorTo(cells[0])) return false;
        press(FIRE);
        for (int i = 1; i < cells.length; i++) press(HEX_KEYS[direction(cells[i - 1], cells[i])]);
        if (MainCanvas.extraCount != cells.length || MainCanvas.cursor != cells[cells.length - 1]) {
            while (MainCanvas.extraCount > 0) press('0');
            return false;
        }
        press(FIRE);
        return true;
    }

    /** The longest path (at most max cells) of touching plain pieces of one kind. */
    static int[] pathOfOneKind(int max) {
        int[] best = {};
        for (int c = 0; c < 90 && best.length < max; c++) {
            int kind = MainCanvas.boardPieces[c];
            if (onBoard(c) && kind >= 2 && kind <= 8) {
                int[] p = extend(new int[] {c}, kind, max);
                if (p.length > best.length) best = p;
            }
        }
        return best;
    }

    private static int[] extend(int[] path, int kind, int max) {
        int[] best = path;
        for (int d = 0; d < 6 && best.length < max; d++) {
            int n = neighbour(path[path.length - 1], d);
            if (onBoard(n) && MainCanvas.boardPieces[n] == kind && Arrays.stream(path).noneMatch(c -> c == n)) {
                int[] next = Arrays.copyOf(path, path.length + 1);
                next[path.length] = n;
                int[] p = extend(next, kind, max);
                if (p.length > best.length) best = p;
            }
        }
        return best;
    }

    /** Chains a plain piece next to the wandering piece with the wandering piece; false when there
     *  is none or it moved away under the keys. */
    static boolean chainThroughWanderer() {
        int w = MainCanvas.cursorPiece;
        for (int d = 0; w >= 0 && d < 6; d++) {
            int a = neighbour(w, d);
            if (onBoard(a) && MainCanvas.boardPieces[a] >= 2 && MainCanvas.boardPieces[a] <= 8) return chain(a, w);
        }
        return false;
    }

    /** Presses fire and waits until the state changes. */
    static void next() {
        int s = state();
        press(FIRE);
        Emulator.await("a state after " + s, () -> state() != s, 10000);
    }
}
