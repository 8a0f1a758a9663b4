import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Cell numbers here are row * 10 + column; GenData lists the same cells as row * 9 + column.
 */
public class ChainTest {
    // Level 1 (GenData): cells 70..77 and 80..87 hold kind 2, 88 kind 3, 54 kind 2 and 64 is no cell.
    @Test
    public void aChainRefusesAnotherKindAndANonNeighbour() {
        Game.toMainMenu(false);
        Game.newGame();
        assertEquals(44, MainCanvas.cursor);
        Game.press(Game.digit(8), Game.digit(8)); // down to 54, then over the gap at 64 to 74
        Game.awaitCursor(74);
        Game.press(Game.FIRE);
        Game.awaitChain(74);
        // up crosses the gap to 54: same kind, not next to 74; down to 84 joins
        Game.press(Game.digit(2), Game.digit(8));
        Game.awaitChain(74, 84);
        Game.press(Game.digit(9), Game.digit(3), Game.digit(3), Game.digit(8)); // 85, 86, 77, 87
        Game.awaitChain(74, 84, 85, 86, 77, 87);
        // up-right is 88, of kind 3; its flanking cells are 77 (in the chain) and off the board.
        // 0 then takes back the last cell: 87, not 88.
        Game.press(Game.digit(3), Game.digit(0));
        Game.awaitChain(74, 84, 85, 86, 77);
        assertEquals(77, MainCanvas.cursor);
    }
}
