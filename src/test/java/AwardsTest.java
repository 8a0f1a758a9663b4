import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AwardsTest {
    @Test
    public void leftAndRightTurnFromTheRankPageThroughOnePagePerAwardAndBackLeaves() {
        Game.toMainMenu(false);
        // Item 17 opens menu 7. Page 0 there is the rank page and pages 1..5 are the awards.
        Game.select(17);
        Game.awaitMenu(7);
        assertEquals(0, MainCanvas.infoPage);
        assertTrue(Game.text(), Game.text().startsWith(MainCanvas.labels[98])); // lowest rank, no score
        Game.press(Game.LEFT); // already on the first page
        assertEquals(0, MainCanvas.infoPage);
        for (int award = 1; award <= 5; award++) {
            Game.press(Game.RIGHT);
            assertEquals(award, MainCanvas.infoPage);
            assertEquals("not earned yet", MainCanvas.labels[78 + (award - 1) * 4], Game.text());
        }
        Game.press(Game.RIGHT); // no page after the last award
        assertEquals(5, MainCanvas.infoPage);
        Game.press(Game.LEFT);
        assertEquals(4, MainCanvas.infoPage);
        Game.press(Game.LEFT_SOFT);
        Game.awaitMenu(0);
        // Leaving puts the highlight back on the Awards item, so FIRE below reopens it.
        assertEquals(17, Game.item());
        // Opened again, the rank page shows and right turns to the first award.
        Game.press(Game.FIRE);
        Game.awaitMenu(7);
        assertEquals(0, MainCanvas.infoPage);
        Game.press(Game.RIGHT);
        assertEquals(1, MainCanvas.infoPage);
    }
}
