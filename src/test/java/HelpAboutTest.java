/*
 * Opens Help and About from the main menu, checks that up and down turn whole pages only within
 * each text, and checks that the left soft key returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest {
    @Test
    public void helpScrollsPageByPageAndAboutEndsWithItsExtraLine() {
        Game.toMainMenu(false);
        Game.select(6);
        Game.awaitMenu(8);
        assertEquals(MainCanvas.labels[21], Game.text());
        assertEquals(0, MainCanvas.pageTopLine);
        Game.press(Game.UP); // already on the first page
        assertEquals(0, MainCanvas.pageTopLine);
        Game.press(Game.DOWN);
        // The top line after one down depends on layout, so it is kept for comparison rather than
        // fixed.
        int second = MainCanvas.pageTopLine;
        assertTrue("down turns to the next page", second > 0);
        Game.press(Game.DOWN); // the text has two pages
        assertEquals(second, MainCanvas.pageTopLine);
        Game.press(Game.UP);
        assertEquals(0, MainCanvas.pageTopLine);
        Game.press(Game.LEFT_SOFT);
        Game.awaitMenu(0);

        Game.select(3);
        Game.awaitMenu(3);
        // About's text is two labels joined by a blank line.
        assertEquals(MainCanvas.labels[69] + "\n\n" + MainCanvas.labels[63], Game.text());
        Game.press(Game.DOWN); // one page only
        assertEquals(0, MainCanvas.pageTopLine);
        Game.press(Game.LEFT_SOFT);
        Game.awaitMenu(0);
    }
}
