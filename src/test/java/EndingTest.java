import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest {
    @Test
    public void winningLevel60LeadsThroughTheEndingToTheMenuWithEveryLevelOpen() throws Exception {
        // Byte 2 is the highest open level and byte 3 the current one (Game.options), so this run
        // starts on level 60 with a total of 0.
        Game.toMainMenu(Game.options(60, 60, 60, 0));
        Game.playChosenLevel();
        Game.awaitState(6, 15000);
        // Chains through the wanderer move the player's marker (markerPoints) up to the time marker,
        // which wins. The test holds the level clock (levelTime, the game's own clock) at its
        // start value, a fifth, so that the machine's speed does not decide the level.
        for (int i = 0; i < 200 && Game.state() == 6; i++) {
            MainCanvas.levelTime = MainCanvas.levelTimeLimit / 5;
            if (Emulator.waitFor(Game::settled, 2000)) Game.chainThroughWanderer();
        }
        Emulator.await("the result", () -> Game.state() == 9 || Game.state() == 8, 15000);
        Game.fireUntil(10); // through the messages (8) and the summary (9); the result (7) passes on by itself
        // The value is fixed once the ending has started: 164 plus 5 * 5, that is 189.
        assertEquals(164 + 5 * 5, MainCanvas.messageIndex);
        Game.next();
        assertEquals(12, Game.state());
        Game.next();
        assertEquals(20, Game.state());
        assertEquals(134, MainCanvas.messageIndex);
        Game.next();
        assertEquals(22, Game.state());
        assertEquals(135, MainCanvas.messageIndex);
        Game.next();
        assertEquals(23, Game.state());
        Game.next();   // state 14: the high-score check, which this score does not reach
        Game.awaitMenu(0);
        // Only winning level 60 raises the highest open level past 60, to 61.
        assertEquals(61, MainCanvas.optionBytes[2]);
    }
}
