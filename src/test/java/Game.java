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
}
