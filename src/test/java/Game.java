// Test helper: starts MainMidlet in the emulator (Emulator.java) and reads the game's own state.
import static org.junit.Assert.assertEquals;

import java.util.ArrayDeque;
import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

final class Game {
    /**
     * Soft, fire and arrow keys use these negative codes; digit keys use their character codes
     * (see digit).
     */
    static final int LEFT_SOFT = -21, RIGHT_SOFT = -22, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private Game() {}

    /** Raw code of a digit key. */
    static int digit(int n) {
        // For example, digit(8) is 56.
        return '0' + n;
    }

    /** Starts the game (options go to the emulator) and waits for the sound prompt shown over the splash. */
    static void start(String... options) {
        // A run left open is ended first, so two game threads never share the static fields read
        // below.
        if (Emulator.canvas() != null) stop();
        Emulator.start("MainMidlet", options);
        Emulator.await("the sound prompt", () -> MainCanvas.splashActive && MainCanvas.confirmOpen, 20000);
        // the prompt shows before it is laid out, and the game then clears the keys once: a key sent sooner is lost
        Emulator.waitFor(() -> false, 500);
    }

    /** Ends the game (destroyApp) and waits until its thread has ended. A destroyed canvas is not
     *  painted, so a thread waiting for a frame would wake in the next run beside the new thread. */
    static void stop() {
        Thread old = MainCanvas.gameThread;
        Emulator.stop();
        // Up to 100 rounds of 50 ms, about five seconds, before the thread counts as stuck.
        for (int i = 0; i < 100 && old != null && old.isAlive(); i++) {
            old.interrupt(); // ends a wait in serviceRepaints
            MainCanvas.frameReady = true; // and the wait for that frame's paint
            Emulator.waitFor(() -> false, 50);
        }
        if (old != null && old.isAlive()) throw new AssertionError("the game thread does not end");
    }

    /** Starts the game, answers the sound prompt, skips the splash and waits for the main menu. */
    static void toMainMenu(boolean sound, String... options) {
        start(options);
        // The prompt shows just before the game thread empties its key queue once (run(): updateMenu,
        // resetKeys), so an answer given in between is lost: answer again once the queue is read.
        for (int i = 0; i < 5 && MainCanvas.confirmOpen; i++) {
            press(sound ? RIGHT_SOFT : LEFT_SOFT);
        }
        // with sound on, the first music starts Java Sound's synthesizer here: slow on a busy machine
        Emulator.await("the splash", () -> !MainCanvas.confirmOpen && MainCanvas.splashStarted, 30000);
        press(FIRE);
        awaitMenu(0);
    }

    static void press(int... keys) {
        for (int key : keys) {
            Emulator.press(key);
            // the game thread reads its key queue on its next frame and empties it after handling it
            Emulator.await("the game reads key " + key, () -> MainCanvas.keyQueueLength == 0, 20000);
        }
    }

    static void awaitMenu(int id) {
        Emulator.await("menu " + id, () -> !MainCanvas.splashActive && !MainCanvas.inGame && !MainCanvas.confirmOpen
            && menu() == id, 10000);
    }

    /** Id of the menu page shown. */
    static int menu() {
        int depth = MainCanvas.menuLevel; // -1 while the menu is rebuilt
        return depth < 0 ? -1 : MainCanvas.menuStack[depth];
    }

    /** Menu item highlighted on a list page. */
    static int item() {
        return MainCanvas.rowItems[MainCanvas.selectedRow];
    }

    /** Presses down until the item is highlighted. */
    static void highlight(int item) {
        // At most ten presses down, so a missing item ends in the assertion rather than a loop.
        for (int i = 0; i < 10 && item() != item; i++) {
            press(DOWN);
        }
        assertEquals(item, item());
    }

    /** Highlights a menu item and presses select on it. */
    static void select(int item) {
        highlight(item);
        int menu = menu();
        press(FIRE);
        // a key that comes while the game is still handling the one before can be dropped: again
        if (!Emulator.waitFor(() -> menu() != menu || MainCanvas.confirmOpen || MainCanvas.inGame
            || MainCanvas.gameThread == null, 2000)) press(FIRE);
    }

    /** Top of the game's state stack, -1 when empty. */
    static int state() {
        // stateDepth counts entries, so the top sits at stateDepth - 1.
        return MainCanvas.stateDepth <= 0 ? -1 : MainCanvas.stateStack[MainCanvas.stateDepth - 1];
    }

    static void awaitState(int state, long ms) {
        Emulator.await("game state " + state, () -> MainCanvas.inGame && state() == state, ms);
    }

    /** From the main menu, starts a new game and answers its screens until play (state 6). */
    static void newGame() {
        highlight(1);
        press(FIRE);
        fireUntil(6);
    }

    /**
     * Presses fire on each screen the game shows until it shows the target state (-1: the game has
     * ended): the intro (18), the level choice (1), text, message and result screens. The level
     * title (5) and the end of a level (7) pass by themselves; play (6) is never answered. Returns
     * the states seen, in order.
     */
    static java.util.List<Integer> fireUntil(int target) {
        java.util.List<Integer> seen = new java.util.ArrayList<>();
        // One minute for the whole walk through the screens.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // Outside a game the state counts as -1, which is how fireUntil(-1) waits for the game
            // to end.
            int s = MainCanvas.inGame ? state() : -1;
            // A state is listed once per visit, so the list shows the order of the screens.
            if (seen.isEmpty() || seen.get(seen.size() - 1) != s) seen.add(s);
            if (s == target) return seen;
            // 300 ms into a screen it has opened and takes keys (entering a state drops queued keys)
            if (s > 0 && s != 4 && (s < 5 || s > 7) && MainCanvas.stateTime > 300) {
                press(FIRE);
                Emulator.await("the game to read fire", () -> MainCanvas.keyQueueLength == 0, 10000);
            }
            Emulator.waitFor(() -> false, 20);
        }
        throw new AssertionError("game state " + target + " not reached; states seen: " + seen);
    }

    /** Piece code of a board cell (row * 10 + column): kind in the low 4 bits, side above them. */
    static int cell(int c) {
        // For example, cell 74 is row 7, column 4.
        return MainCanvas.boardPieces[c];
    }

    /** Cells of the chain being built, oldest first. */
    static java.util.List<Integer> chain() {
        java.util.List<Integer> cells = new java.util.ArrayList<>();
        for (int i = 0; i < MainCanvas.selectedCount; i++) cells.add(MainCanvas.selectedCells[i]);
        return cells;
    }

    static void awaitChain(Integer... cells) {
        Emulator.await("chain " + java.util.Arrays.toString(cells) + " (it is " + chain() + ")",
            () -> chain().equals(java.util.Arrays.asList(cells)), 10000);
    }

    static void awaitCursor(int cell) {
        Emulator.await("the cursor on cell " + cell + " (it is on " + MainCanvas.cursor + ")", () -> MainCanvas.cursor == cell, 10000);
    }

    /** Text last laid out by the game (a text page, a confirmation, the awards box). */
    static String text() {
        return MainCanvas.laidOutText;
    }

    /** Record 1 of a record store, or null when the store does not exist. */
    static byte[] record(String store) {
        try {
            // Passing false does not create the store, so a missing store becomes null below.
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try {
                return rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreNotFoundException e) {
            return null;
        } catch (RecordStoreException e) {
            throw new AssertionError(e);
        }
    }

    /** Writes record 1 of a record store as the game does, e.g. to stand for an earlier run. */
    static void putRecord(String store, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            // A new store gets its first record by add; an existing one has record 1 overwritten.
            if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
            else rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            throw new AssertionError(e);
        }
    }

    static final String SCORE_NAMES = "[ADA, BO, CY, DI, ED, FAY, GUS, HAL, IDA, JO]";

    /** Stores a high-score table, lowest 50, for earlier games (the game reads it only when a game
     *  ends or its page opens) and returns it. Format of loadScores: 50 ints (ten scores, ten
     *  ranks, then time, date and tag columns), then 20 strings (ten names, ten extras). */
    static byte[] putScoreTable() {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        try {
            // Scores run 900, 800, ..., 100, then for i = 9: 900 - 900 + 50 = 50. Ranks are 1 to
            // 10 for i = 10..19, and the other 30 ints are 0.
            for (int i = 0; i < 50; i++) out.writeInt(i < 10 ? 900 - 100 * i + (i / 9) * 50 : i < 20 ? i - 9 : 0);
            // The brackets are stripped and the list split at ", ", giving the ten names in order.
            for (String name : SCORE_NAMES.substring(1, SCORE_NAMES.length() - 1).split(", ")) out.writeUTF(name);
            // Ten empty extras complete the 20 strings.
            for (int i = 0; i < 10; i++) out.writeUTF("");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        byte[] table = bytes.toByteArray();
        // "4200" is the store the game reads the table from.
        putRecord("4200", table);
        return table;
    }

    /** Waits until the item is highlighted (a page is filled in just after its id is set). */
    static void awaitItem(int item) {
        Emulator.await("item " + item + " highlighted", () -> item() == item, 5000);
    }

    /** Presses fire until the game leaves the state (a key sent while the game starts up can be dropped). */
    static void fireThrough(int state) {
        awaitState(state, 10000);
        // Up to 20 presses, each given a second for the state to change.
        for (int i = 0; i < 20 && state() == state; i++) {
            press(FIRE);
            Emulator.waitFor(() -> state() != state, 1000);
        }
    }

    /** The board, score, chain and cursor the game holds. */
    static String snapshot() {
        return java.util.Arrays.toString(MainCanvas.boardPieces) + java.util.Arrays.toString(MainCanvas.cellFlags)
            + " score " + MainCanvas.currentScore + " chain " + java.util.Arrays.toString(
            java.util.Arrays.copyOf(MainCanvas.selectedCells, MainCanvas.selectedCount)) + " cursor " + MainCanvas.cursor;
    }

    /** The 14 option bytes ("ropt", MainCanvas.optionBytes): highest open level, current level,
     *  last milestone shown, total score. */
    static byte[] options(int open, int level, int milestone, int total) {
        byte[] b = new byte[14];
        b[2] = (byte) open;
        b[3] = (byte) level;
        b[4] = (byte) milestone;
        // The total is big-endian in bytes 5 to 8. For example, 1000 (0x3E8) becomes 0, 0, 3, -24.
        for (int i = 0; i < 4; i++) b[5 + i] = (byte) (total >> 24 - 8 * i);
        return b;
    }

    /** Stores the option record "ropt" as the game saves it, then starts the game (which reads it)
     *  and goes to the main menu. The game writes its options when it ends, so the record is
     *  written after stopping it. */
    static void toMainMenu(byte[] ropt) {
        toMainMenu(false); // not left at the prompt: its flags would still be set when the game restarts
        stop();
        putRecord("ropt", ropt);
        toMainMenu(false);
    }

    /** New game from the main menu, then fire on the level choice (state 1). */
    static void playChosenLevel() {
        press(FIRE);
        fireThrough(1); // the game drops keys pressed while it sets up (resetKeys)
    }

    // hex directions 0..5 (up, then clockwise) and their keys
    static final int[] HEX_KEYS = {'2', '3', '9', '8', '7', '1'};

    /** The cell next to cell in direction dir, as the game's cellAtOffset; odd columns sit lower. */
    static int neighbour(int cell, int dir) {
        byte[] d = MainCanvas.neighbourOffsets;
        // d holds a column step and a row step per direction. The term (1 & dx & (cell - 1)) is 1
        // only for an odd column step from an even column, so the row step is one less. The cell's
        // parity is the column's parity, because row * 10 is even.
        return cell + d[dir * 2] + (d[dir * 2 + 1] - (1 & d[dir * 2] & cell - 1)) * 10;
    }

    static boolean onBoard(int cell) {
        // Nine rows of ten codes; column 9 is never on the board, so for example 79 is off it.
        return cell >= 0 && cell < 90 && cell % 10 != 9;
    }

    static int direction(int from, int to) {
        for (int d = 0; d < 6; d++) if (neighbour(from, d) == to) return d;
        // -1 when to does not touch from.
        return -1;
    }

    /** In play (state 6) with no piece falling and no chain waiting to be cleared. */
    static boolean settled() {
        return MainCanvas.inGame && state() == 6 && MainCanvas.cooldown == 0 && !MainCanvas.boardDirty
            && !MainCanvas.submitRequested;
    }

    static void awaitSettled() {
        Emulator.await("a settled board", Game::settled, 30000);
    }

    /** Walks the cursor over occupied cells to cell with the hex keys; true once it is there. */
    static boolean cursorTo(int cell) {
        // Breadth-first search from the cursor: -2 marks a cell not reached, -1 marks the start.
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
                // Only cells holding a piece (code 1 or more) are walked through.
                if (onBoard(n) && MainCanvas.boardPieces[n] >= 1 && prev[n] == -2) {
                    prev[n] = c;
                    queue.add(n);
                }
            }
        }
        // Nothing is pressed when the target cannot be reached.
        if (prev[cell] == -2) return false;
        ArrayDeque<Integer> path = new ArrayDeque<>();
        // Pushing while walking back from the target leaves the first step on top.
        for (int c = cell; c != from; c = prev[c]) path.push(c);
        for (int at = from; !path.isEmpty(); ) {
            int c = path.pop();
            press(HEX_KEYS[direction(at, c)]);
            at = c;
        }
        // False when a key was dropped or the board changed during the walk.
        return MainCanvas.cursor == cell;
    }

    /** Picks the cells in order (fire, then the hex keys) and submits them with fire on the last;
     *  drops the picks ('0') and returns false when the board changed under the keys. */
    static boolean chain(int... cells) {
        while (MainCanvas.selectedCount > 0) press('0'); // picks left by a lost key
        if (!cursorTo(cells[0])) return false;
        press(FIRE);
        for (int i = 1; i < cells.length; i++) press(HEX_KEYS[direction(cells[i - 1], cells[i])]);
        // A dropped key or a changed board leaves fewer picks or the cursor elsewhere.
        if (MainCanvas.selectedCount != cells.length || MainCanvas.cursor != cells[cells.length - 1]) {
            while (MainCanvas.selectedCount > 0) press('0');
            return false;
        }
        press(FIRE);
        return true;
    }

    /** The longest path (at most max cells) of touching plain pieces of one kind. */
    static int[] pathOfOneKind(int max) {
        int[] best = {};
        // The search stops as soon as a path of max cells is found.
        for (int c = 0; c < 90 && best.length < max; c++) {
            int kind = MainCanvas.boardPieces[c];
            // Only plain kinds 2 to 8 start a path.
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
            // Depth-first search that never visits a cell twice; max bounds both its length and
            // its cost.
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
        int w = MainCanvas.wandererCell;
        // A negative cell means there is no wanderer, and the method returns false.
        for (int d = 0; w >= 0 && d < 6; d++) {
            int a = neighbour(w, d);
            // The first plain neighbour found is used, picked first and the wanderer second.
            if (onBoard(a) && MainCanvas.boardPieces[a] >= 2 && MainCanvas.boardPieces[a] <= 8) return chain(a, w);
        }
        return false;
    }

    /** Waits until the screen shown has run 300 ms: entering a state drops queued keys. */
    static void awaitKeys() {
        Emulator.await("state " + state() + " to take keys", () -> MainCanvas.stateTime > 300, 10000);
    }

    /** The game's state stack, bottom first. */
    static String stack() {
        return Arrays.toString(Arrays.copyOf(MainCanvas.stateStack, MainCanvas.stateDepth));
    }

    /** Presses fire and waits until the state changes. */
    static void next() {
        int s = state();
        // Entering a state drops queued keys, so wait until it has run 300 ms.
        awaitKeys();
        fireThrough(s); // and again while a key is dropped
        // a state can pass on at once as it is entered (21 to 22): read it once it has run, or at the menu
        Emulator.await("a state after " + s, () -> (MainCanvas.stateTime > 0 || !MainCanvas.inGame) && state() != s, 10000);
    }
}
