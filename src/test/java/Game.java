// Test helper: starts MainMidlet in the emulator (Emulator.java) and reads the game's own state.
import static org.junit.Assert.assertEquals;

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
        // the prompt shows before it is laid out, and the game then clears the keys once: a key sent sooner is lost
        Emulator.waitFor(() -> false, 500);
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
        int menu = MainCanvas.currentMenu; // -1 for a moment while the game rebuilds its menu stack
        return menu < 0 ? -1 : MainCanvas.dirCounts[menu];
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

    /** From the main menu on a first run: New game, past the welcome and level 1's text screen, into play. */
    static void newGameToPlay() {
        highlight(1);
        press(FIRE);
        fireThrough(18); // first run: the welcome dialog
        fireThrough(3); // level 1's how-to-play text
        awaitState(6, 10000); // the level title (state 5) gives way to play after 3 s
    }

    /** The board, score, chain and cursor the game holds. */
    static String snapshot() {
        return java.util.Arrays.toString(MainCanvas.boardPieces) + java.util.Arrays.toString(MainCanvas.cellFlags)
            + " score " + MainCanvas.currentScore + " chain " + java.util.Arrays.toString(
            java.util.Arrays.copyOf(MainCanvas.comboSlots, MainCanvas.extraCount)) + " cursor " + MainCanvas.cursor;
    }
}
