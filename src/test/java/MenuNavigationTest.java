/*
 * Drives the main menu through the emulator with simulated key presses and checks the highlighted
 * item, the open menu and the exit question. The two tests run in name order and share one
 * emulator session: the second test relies on the first having opened the main menu with no saved
 * game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order makes a_ run before c_, and c_ starts from the menu a_ left open.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuNavigationTest {
    @Test
    public void a_upAndDownMoveTheHighlightAndWrap() {
        Game.toMainMenu(false);
        // Continue (item 16) is hidden with no saved game, so New game (1) is first.
        assertEquals(1, Game.item());
        Game.press(Game.DOWN);
        assertEquals(2, Game.item());
        // The first UP moves from 2 to 1 and the second wraps to the last item, 5; DOWN from 5
        // then wraps back to 1.
        Game.press(Game.UP, Game.UP);
        assertEquals(5, Game.item());
        Game.press(Game.DOWN);
        assertEquals(1, Game.item());
    }

    @Test
    public void c_selectOpensLeftSoftKeyGoesBackAndAtTheRootAsksToExit() {
        Game.highlight(2);
        // Left and right run actions 2 and 3 of an item, which do nothing.
        Game.press(Game.LEFT, Game.RIGHT);
        assertEquals(0, Game.menu());
        Game.press(Game.FIRE);
        Game.awaitMenu(1);
        Game.press(Game.LEFT_SOFT);
        Game.awaitMenu(0);
        assertEquals(2, Game.item());
        // At the root the soft key asks whether to exit instead of going back, with item 5 as the
        // question's item; the next LEFT_SOFT answers No, so the game thread keeps running.
        Game.press(Game.LEFT_SOFT);
        Emulator.await("the exit question", () -> MainCanvas.confirmOpen, 5000);
        assertEquals(5, MainCanvas.confirmItem);
        Game.press(Game.LEFT_SOFT);
        Game.awaitMenu(0);
        assertFalse(MainCanvas.confirmOpen);
        assertTrue(MainCanvas.gameThread != null);
    }
}
