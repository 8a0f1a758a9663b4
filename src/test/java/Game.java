// Test helper: starts MainMidlet in the emulator (Emulator.java) and reads the game's own state.
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

final class Game {
    static final int LEFT_SOFT = -21, RIGHT_SOFT = -22, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private Game() {}

    /** Raw code of a digit key. */
    static int digit(int n) {
        return '0' + n;
    }

    /** Starts the game (options go to the emulator) and waits for the sound prompt shown over the splash. */
    static void start(String... options) {
        if (Emulator.canvas() != null) stop();
        Emulator.start("MainMidlet", options);
        Emulator.await("the sound prompt", () -> MainCanvas.splashActive && MainCanvas.inMenuPage, 20000);
        // the prompt shows before it is laid out, and the game then clears the keys once: a key sent sooner is lost
        Emulator.waitFor(() -> false, 500);
    }

    /** Ends the game (destroyApp) and waits until its thread has ended. A destroyed canvas is not
     *  painted, so a thread waiting for a frame would wake in the next run beside the new thread. */
    static void stop() {
        Thread old = MainCanvas.gameThread;
        Emulator.stop();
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
        for (int i = 0; i < 5 && MainCanvas.inMenuPage; i++) {
            press(sound ? RIGHT_SOFT : LEFT_SOFT);
        }
        // with sound on, the first music starts Java Sound's synthesizer here: slow on a busy machine
        Emulator.await("the splash", () -> !MainCanvas.inMenuPage && MainCanvas.buyPending, 30000);
        press(FIRE);
        awaitMenu(0);
    }

    static void press(int... keys) {
        for (int key : keys) {
            Emulator.press(key);
            // the game thread reads its key queue on its next frame and empties it after handling it
            Emulator.await("the game reads key " + key, () -> MainCanvas.focusIndex == 0, 20000);
        }
    }

    static void awaitMenu(int id) {
        Emulator.await("menu " + id, () -> !MainCanvas.splashActive && !MainCanvas.inGame && !MainCanvas.inMenuPage
            && menu() == id, 10000);
    }

    /** Id of the menu page shown. */
    static int menu() {
        int depth = MainCanvas.currentMenu; // -1 while the menu is rebuilt
        return depth < 0 ? -1 : MainCanvas.dirCounts[depth];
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

    /** Highlights a menu item and presses select on it. */
    static void select(int item) {
        highlight(item);
        press(FIRE);
    }

    /** Top of the game's state stack, -1 when empty. */
    static int state() {
        return MainCanvas.timeLeft <= 0 ? -1 : MainCanvas.multipliers[MainCanvas.timeLeft - 1];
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
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            int s = MainCanvas.inGame ? state() : -1;
            if (seen.isEmpty() || seen.get(seen.size() - 1) != s) seen.add(s);
            if (s == target) return seen;
            // 300 ms into a screen it has opened and takes keys (entering a state drops queued keys)
            if (s > 0 && s != 4 && (s < 5 || s > 7) && MainCanvas.animFrame2 > 300) {
                press(FIRE);
                Emulator.await("the game to read fire", () -> MainCanvas.focusIndex == 0, 10000);
            }
            Emulator.waitFor(() -> false, 20);
        }
        throw new AssertionError("game state " + target + " not reached; states seen: " + seen);
    }

    /** Piece code of a board cell (row * 10 + column): kind in the low 4 bits, side above them. */
    static int cell(int c) {
        return MainCanvas.boardPieces[c];
    }

    /** Cells of the chain being built, oldest first. */
    static java.util.List<Integer> chain() {
        java.util.List<Integer> cells = new java.util.ArrayList<>();
        for (int i = 0; i < MainCanvas.extraCount; i++) cells.add(MainCanvas.comboSlots[i]);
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
        return MainCanvas.defaultName;
    }

    /** Record 1 of a record store, or null when the store does not exist. */
    static byte[] record(String store) {
        try {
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
            if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
            else rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the item is highlighted (a page is filled in just after its id is set). */
    static void awaitItem(int item) {
        Emulator.await("item " + item + " highlighted", () -> item() == item, 5000);
    }

    /** Presses fire until the game leaves the state (a key sent while the game starts up can be dropped). */
    static void fireThrough(int state) {
        awaitState(state, 10000);
        for (int i = 0; i < 20 && state() == state; i++) {
            press(FIRE);
            Emulator.waitFor(() -> state() != state, 1000);
        }
    }

    /** The board, score, chain and cursor the game holds. */
    static String snapshot() {
        return java.util.Arrays.toString(MainCanvas.boardPieces) + java.util.Arrays.toString(MainCanvas.cellFlags)
            + " score " + MainCanvas.currentScore + " chain " + java.util.Arrays.toString(
            java.util.Arrays.copyOf(MainCanvas.comboSlots, MainCanvas.extraCount)) + " cursor " + MainCanvas.cursor;
    }
}
