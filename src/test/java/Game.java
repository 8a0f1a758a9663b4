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
        return MainCanvas.dirCounts[MainCanvas.currentMenu];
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
}
