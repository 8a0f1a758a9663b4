import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;

public class TimeOutTest {
    @Test
    public void runningOutOfTimeEndsTheRunAndAScoreThatDoesNotQualifyAsksForNothing() {
        Game.toMainMenu(false);
        // The table is kept to compare afterwards. The run ends with no points, so it cannot
        // qualify.
        byte[] table = Game.putScoreTable();
        Game.newGame();
        // The level lasts 90 s: rather than wait, move the game's own clock (ms played) to 1 s
        // before the limit.
        MainCanvas.levelTime = MainCanvas.levelTimeLimit - 1000;
        // time up (7), summary (9), high-score check (14), then the menu
        List<Integer> seen = Game.fireUntil(-1);
        // State 7 must come after the first state seen and before 9, and -1 marks the return to
        // the menu.
        assertTrue(seen.toString(), seen.indexOf(7) > 0 && seen.indexOf(7) < seen.indexOf(9) && seen.indexOf(9) < seen.indexOf(-1));
        Game.awaitMenu(0);
        assertEquals(1, MainCanvas.optionBytes[2]);
        // no points: no name entry, and the high-score table is unchanged
        assertFalse(MainCanvas.editing);
        assertArrayEquals(table, Game.record("4200"));
    }
}
