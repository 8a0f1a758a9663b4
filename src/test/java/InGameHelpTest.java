import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InGameHelpTest {
    @Test
    public void helpShowsOverTheBoardAndGoesBackToTheSameGame() {
        Game.toMainMenu(false);
        Game.newGame();
        Game.press(Game.LEFT_SOFT);
        Game.awaitMenu(2);
        // The stack is included, so the check also covers the return to the same states.
        String game = Game.snapshot() + Game.stack();
        Game.highlight(22); // Help
        Game.press(Game.FIRE);
        Game.awaitState(8, 5000); // the game's message box over the board
        assertEquals(MainCanvas.labels[21], MainCanvas.savedText); // holds the help text
        // opened again from the menu over its own box, it stays one box
        int depth = MainCanvas.stateDepth;
        Game.awaitKeys(); // keys sent while the game takes over from the menu are dropped
        Game.press(Game.LEFT_SOFT);
        Game.awaitMenu(2);
        Game.highlight(22);
        Game.press(Game.FIRE);
        Game.awaitState(8, 5000);
        Emulator.waitFor(() -> false, 500); // the menu's command has run
        assertEquals(depth, MainCanvas.stateDepth);
        Game.next();
        Game.awaitState(6, 5000);
        assertEquals(game, Game.snapshot() + Game.stack());
    }
}
