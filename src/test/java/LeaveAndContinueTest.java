import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LeaveAndContinueTest {
    @Test
    public void mainMenuSavesTheGameAndContinueRestoresIt() throws Exception {
        Game.toMainMenu(false);
        Game.newGame();
        Game.press(Game.FIRE); // start a chain at the cursor
        Emulator.await("a chain", () -> MainCanvas.selectedCount == 1, 5000);
        Game.press(Game.LEFT_SOFT);
        Game.awaitMenu(2);
        String game = Game.snapshot();
        // The level clock is saved and restored with the board.
        int time = MainCanvas.levelTime;
        Game.highlight(11); // Main menu
        Game.press(Game.FIRE);
        Game.awaitMenu(0);
        Game.awaitItem(16); // Continue, first and selectable
        assertTrue(Game.record("did")[0] > 0); // a state stack: a game to continue
        // a new session reads the game back from the record
        Game.toMainMenu(false);
        Game.awaitItem(16);
        Game.press(Game.FIRE);
        Game.awaitState(5, 10000); // saved in play, it goes on at the level's title screen
        assertEquals(game, Game.snapshot());
        assertEquals(time, MainCanvas.levelTime);
        Game.awaitState(6, 10000);
        // leaving again and starting a new game: the new game's states alone, the level (4) under its title (5)
        Game.press(Game.LEFT_SOFT);
        Game.awaitMenu(2);
        Game.highlight(11);
        Game.press(Game.FIRE);
        Game.awaitMenu(0);
        Game.awaitItem(16);
        // A new game must replace the saved states rather than stack on them.
        Game.select(1); // New game
        Game.awaitState(5, 10000);
        assertEquals("[4, 5]", Game.stack());
    }
}
