import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueAfterTimeUpTest {
    @Test
    public void aRunThatEndsOnTimeUpLeavesNothingToContinue() throws Exception {
        Game.toMainMenu(false);
        Game.newGame();
        Game.press(Game.LEFT_SOFT);
        Game.awaitMenu(2);
        Game.highlight(11); // Main menu: the game is saved
        Game.press(Game.FIRE);
        Game.awaitMenu(0);
        Game.awaitItem(16);
        Game.press(Game.FIRE); // Continue
        Game.awaitState(5, 10000);
        Game.awaitState(6, 10000);
        // the level's time runs out (its clock is moved on rather than waited for)
        MainCanvas.levelTime = MainCanvas.levelTimeLimit;
        Game.fireThrough(9); // "Time is up!"
        Game.awaitMenu(0);
        Game.awaitItem(1); // Continue is hidden: New game comes first
        // This is the state field of item 16 (Continue) in the items table. GenData ships it as 2,
        // and it must be 2 again once no game is saved.
        assertEquals(2, MainCanvas.dataShorts[329 + 16 * 4 + 2]);
        assertEquals(0, Game.record("did")[0]); // an empty state stack
    }
}
