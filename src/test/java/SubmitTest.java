import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SubmitTest {
    @Test
    public void aSubmittedChainScoresAndItsCellsRefill() {
        Game.toMainMenu(false);
        Game.newGame();
        // level 1 (GenData): cells 72, 73 and 74 hold kind 2
        Game.press(Game.digit(8), Game.digit(8), Game.FIRE, Game.digit(7), Game.digit(1));
        Game.awaitChain(74, 73, 72);
        Game.press(Game.FIRE); // on the last cell: submits
        // three plain pieces: 3 * 2 * 25 (no stars, gold pieces or side-4 pieces)
        Emulator.await("the score", () -> MainCanvas.currentScore == 150, 10000);
        assertEquals(3, MainCanvas.chainedPieces); // the goal counts chained pieces
        Emulator.await("no cell left empty", () -> {
            // Kind 1 marks an emptied cell. The board has settled once none is left, the cooldown
            // has run out and nothing awaits a redraw.
            for (int c = 0; c < 90; c++) if (Game.cell(c) == 1) return false;
            return MainCanvas.cooldown <= 0 && !MainCanvas.boardDirty;
        }, 10000);
        assertEquals("[]", Game.chain().toString());
        // The low four bits are the kind, and 2 or more is a piece, so the chained cells were
        // refilled.
        for (int c = 72; c <= 74; c++) assertTrue("cell " + c, (Game.cell(c) & 15) >= 2);
    }
}
