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
        assertTrue(MainCanvas.earnedPoints >= MainCanvas.targetPoints / 5);
        int start = MainCanvas.cursorPiece;
        assertEquals(15, MainCanvas.boardPieces[start]);
        Emulator.await("a move", () -> MainCanvas.lockedCount == 1, 15000);
        int moved = MainCanvas.cursorPiece;
        assertNotEquals(start, moved);
        assertEquals(15, MainCanvas.boardPieces[moved]);
        assertNotEquals(15, MainCanvas.boardPieces[start]);
        Emulator.await("the warning before the lock", () -> MainCanvas.lockedCount == 4 && MainCanvas.lockTimer > 0, 20000);
        int last = MainCanvas.cursorPiece;
        Emulator.await("the lock", () -> MainCanvas.cursorPiece < 0, 10000);
        int kind = MainCanvas.boardPieces[last] & 15;
        assertTrue("locked into a piece, not " + kind, kind >= 2 && kind <= 10);
        Emulator.await("its return", () -> MainCanvas.cursorPiece >= 0
            && MainCanvas.boardPieces[MainCanvas.cursorPiece] == 15, 10000);
    }
}
