import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseResumeTest {
    @Test
    public void theLeftSoftKeyPausesAndResumeGoesOnWithTheSameGame() {
        Game.toMainMenu(true);
        Game.newGame();
        Game.press(Game.FIRE); // start a chain at the cursor
        Emulator.await("a chain", () -> MainCanvas.selectedCount == 1, 5000);
        assertTrue(MainCanvas.currentSound != -1); // the level's music plays
        Game.press(Game.LEFT_SOFT);
        Game.awaitMenu(2);
        Game.awaitItem(10); // Resume game
        assertEquals(-1, MainCanvas.currentSound); // the music stopped
        // Comparing this after each way of resuming proves that neither one starts a new game.
        String game = Game.snapshot();
        int time = MainCanvas.levelTime;
        // Nothing is awaited here. The half second only gives the clock time to move if it were
        // running.
        Emulator.waitFor(() -> false, 500);
        assertEquals(time, MainCanvas.levelTime); // the level clock stands still
        Game.press(Game.FIRE); // Resume game
        Game.awaitState(6, 5000);
        assertEquals(game, Game.snapshot());
        Emulator.await("the music again", () -> MainCanvas.currentSound != -1, 5000);
        Game.press(Game.LEFT_SOFT);
        Game.awaitMenu(2);
        Game.press(Game.LEFT_SOFT); // back at the root resumes too
        Game.awaitState(6, 5000);
        assertEquals(game, Game.snapshot());
    }
}
