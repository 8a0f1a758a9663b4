import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * b_ depends on the options that a_ saved when it cleared level 1.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelEndTest {
    @Test
    public void a_reachingTheGoalClearsTheLevelAndUnlocksTheNext() throws Exception {
        Game.toMainMenu(false);
        Game.newGame();
        assertEquals(12, MainCanvas.goalPieces); // level 1's goal (GenData)
        // cursor from 44 down to 84 (over the gap at 64), then left along the bottom row to 80
        Game.press(Game.digit(8), Game.digit(8), Game.digit(8), Game.digit(7), Game.digit(1), Game.digit(7), Game.digit(1));
        Game.awaitCursor(80);
        // 80..87, then up to 77 and left to 74: twelve pieces of kind 2
        Game.press(Game.FIRE, Game.digit(9), Game.digit(3), Game.digit(9), Game.digit(3), Game.digit(9), Game.digit(3),
            Game.digit(9), Game.digit(2), Game.digit(1), Game.digit(7), Game.digit(1));
        Game.awaitChain(80, 81, 82, 83, 84, 85, 86, 87, 77, 76, 75, 74);
        Game.press(Game.FIRE);
        // award messages (8), cleared (7), summary (9), then the stage message (10)
        List<Integer> seen = Game.fireUntil(10);
        // The cleared screen (7) must follow an earlier screen and come before the summary (9).
        assertTrue(seen.toString(), seen.indexOf(7) > 0 && seen.indexOf(7) < seen.indexOf(9));
        // 12 * 11 * 25 for the chain, then the bonus for the time left (event 12)
        int score = MainCanvas.currentScore;
        assertTrue(MainCanvas.timeBonus > 0);
        // The chain is worth 12 * 11 * 25 = 3300.
        assertEquals(3300 + MainCanvas.timeBonus, score);
        Game.fireUntil(5); // level 2's title
        assertEquals(2, MainCanvas.optionBytes[3]);
        assertEquals(2, MainCanvas.optionBytes[2]);
        byte[] options = Game.record("ropt");
        // Bytes 2 and 3 of the saved record are both 2 after clearing level 1.
        assertEquals("level, unlocked", "[2, 2]", Arrays.toString(Arrays.copyOfRange(options, 2, 4)));
        // The score does not change between the summary and level 2's title.
        assertEquals(score, MainCanvas.currentScore);
    }

    @Test
    public void b_theLevelChoiceStaysWithinTheUnlockedLevels() {
        Game.toMainMenu(false); // a new run: levels 1 and 2 are unlocked, 2 was played last
        Game.highlight(1);
        Game.press(Game.FIRE);
        Game.awaitState(1, 20000);
        assertEquals(2, MainCanvas.optionBytes[3]);
        Game.awaitKeys();
        Game.press(Game.RIGHT, Game.LEFT); // right stays at 2
        // The chosen level shows in optionBytes[3].
        Emulator.await("level 1", () -> MainCanvas.optionBytes[3] == 1, 10000);
        // Digit 6 moves right, as the wait for level 2 shows.
        Game.press(Game.LEFT, Game.digit(6)); // left stays at 1
        Emulator.await("level 2", () -> MainCanvas.optionBytes[3] == 2, 10000);
        // Digit 4 moves back left to level 1 before fire starts it.
        Game.press(Game.digit(4), Game.FIRE);
        Game.awaitState(5, 20000); // level 1's title
        assertEquals(1, MainCanvas.optionBytes[3]);
    }
}
