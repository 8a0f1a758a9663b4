import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MilestoneTest {
    @Test
    public void aMilestoneShowsOnceAndIsStored() throws Exception {
        // level 4 (milestone 1 of the table: stars) open and chosen
        Game.toMainMenu(Game.options(4, 4, 1, 0));
        Game.playChosenLevel();
        Game.awaitState(3, 10000);
        assertEquals(112, MainCanvas.textLabel);
        assertEquals(119 + 1, MainCanvas.titleLabel);
        assertEquals(4, MainCanvas.optionBytes[4]);
        Game.next();
        Game.awaitState(5, 10000);
        // a new session (the game saves its options when it ends): level 4 again, no milestone
        Game.toMainMenu(false);
        // This reads the stored record, so it checks that the milestone outlived the restart, not
        // just the bytes in memory.
        assertEquals(4, Game.record("ropt")[4]);
        Game.highlight(1);
        Game.playChosenLevel();
        Game.awaitState(5, 10000);
        assertEquals(4, MainCanvas.optionBytes[3]);
    }
}
