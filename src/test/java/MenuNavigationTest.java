import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuNavigationTest {
    @Test
    public void upAndDownMoveTheHighlightAndWrap() {
        Game.toMainMenu(false);
        // Continue (item 16) is hidden with no saved game, so New game (1) is first.
        assertEquals(1, Game.item());
        Game.press(Game.DOWN);
        assertEquals(2, Game.item());
        Game.press(Game.UP, Game.UP);
        assertEquals(5, Game.item());
        Game.press(Game.DOWN);
        assertEquals(1, Game.item());
    }
}
