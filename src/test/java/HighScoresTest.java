/*
 * On a first run with no table stored, opening the high-score page stores a default table. The
 * test checks that the page lists the ten rows built from that record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import org.junit.Test;

public class HighScoresTest {
    @Test
    public void firstRunListsTheTenRowsOfTheDefaultTable() throws IOException {
        Game.toMainMenu(false);
        assertNull(Game.record("4200"));
        Game.select(4);
        Game.awaitMenu(4);
        byte[] table = Game.record("4200");
        assertNotNull("the default table is stored", table);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(table));
        int[] ints = new int[50];
        // The record's first ten ints are scores and the next ten are ranks; its UTF names follow
        // the 50 ints and are read inside the loop in row order.
        for (int i = 0; i < 50; i++) ints[i] = in.readInt();
        String text = Game.text();
        String[] rows = text.substring(1).split("\u0014");
        assertEquals(text, 10, rows.length);
        for (int r = 0; r < 10; r++) {
            assertEquals(r + 1, ints[10 + r]);
            assertTrue(r == 0 || ints[r] < ints[r - 1]);
            assertEquals((r + 1) + " " + in.readUTF() + "\u0015" + ints[r], rows[r]);
        }
        // Up and down on a table that fits one page move nothing; the left soft key goes back.
        Game.press(Game.DOWN, Game.UP, Game.DOWN);
        assertEquals(0, MainCanvas.pageTopLine);
        Game.press(Game.LEFT_SOFT);
        Game.awaitMenu(0);
        // Going back keeps the high-score item highlighted.
        assertEquals(4, Game.item());
    }
}
