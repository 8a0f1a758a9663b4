/*
 * Plays a tenth level and follows the wanderer, a piece marked 15 in the board. The test watches
 * it move off its start cell, raise a warning after its fourth move, lock into an ordinary piece
 * and appear again on a cell holding 15. Each stage is awaited on the game's own statics with a
 * timeout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WandererTest {
    @Test
    public void onATenthLevelTheWandererMovesWarnsLocksAndComesBack() throws Exception {
        Game.toMainMenu(Game.options(10, 10, 10, 0));
        Game.playChosenLevel();
        Game.awaitState(6, 15000);
        // the extra quarter of time is credited up front: the time marker starts at a fifth
        assertTrue(MainCanvas.levelTime >= MainCanvas.levelTimeLimit / 5);
        int start = MainCanvas.wandererCell;
        assertEquals(15, MainCanvas.boardPieces[start]);
        Emulator.await("a move", () -> MainCanvas.wandererMoves == 1, 15000);
        int moved = MainCanvas.wandererCell;
        assertNotEquals(start, moved);
        assertEquals(15, MainCanvas.boardPieces[moved]);
        // A move leaves the old cell holding something other than the wanderer's 15.
        assertNotEquals(15, MainCanvas.boardPieces[start]);
        Emulator.await("the warning before the lock", () -> MainCanvas.wandererMoves == 4 && MainCanvas.warningTime > 0, 20000);
        int last = MainCanvas.wandererCell;
        Emulator.await("the lock", () -> MainCanvas.wandererCell < 0, 10000);
        // The low four bits hold the piece kind, and a lock must leave an ordinary kind from 2 to
        // 10 on its last cell.
        int kind = MainCanvas.boardPieces[last] & 15;
        assertTrue("locked into a piece, not " + kind, kind >= 2 && kind <= 10);
        Emulator.await("its return", () -> MainCanvas.wandererCell >= 0
            && MainCanvas.boardPieces[MainCanvas.wandererCell] == 15, 10000);
    }
}
