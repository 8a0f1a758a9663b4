import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * c_ reads the table that b_ stored and goes on from the ratings screen (state 14) that b_ left
 * open.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoreTest {
    @Test
    public void b_aQualifyingScoreAsksForANameTypedByMultiTap() {
        Game.toMainMenu(false);
        // The table must be in place before the game ends, because the game reads it only then.
        Game.putScoreTable();
        Game.newGame();
        // SubmitTest's chain of three: 150 points, between 200 and 100 in the table
        Game.press(Game.digit(8), Game.digit(8), Game.FIRE, Game.digit(7), Game.digit(1));
        Game.awaitChain(74, 73, 72);
        Game.press(Game.FIRE);
        Emulator.await("the score", () -> MainCanvas.currentScore == 150, 10000);
        // Setting levelTime one second short of the limit makes time run out almost at once.
        MainCanvas.levelTime = MainCanvas.levelTimeLimit - 1000;
        fireAtSummary();
        Emulator.await("the name entry", () -> MainCanvas.editing, 10000);
        Emulator.waitFor(() -> false, 500); // it drops the keys sent while it opens
        type("B", 2, 2); // the same key again cycles A, B
        type("BO", 6, 6, 6); // another key starts a new character
        type("BOA", 2);
        Emulator.waitFor(() -> false, 1500);
        type("BOAA", 2); // so does a pause of a second
        type("BOAADGJM", 3, 4, 5, 6);
        type("BOAADGJP", 7); // at 8 characters a new one replaces the last
        Game.press(Game.LEFT_SOFT);
        type("BOAADGJ"); // the left soft key deletes
        Game.press(Game.FIRE);
        // the ratings: labels[35] rows under the title labels[37]
        Emulator.await("the ratings", () -> !MainCanvas.editing && Game.state() == 14, 10000);
        assertEquals(37, MainCanvas.titleLabel);
        // 150 ranks ninth, between HAL's 200 and IDA's 100; JO's 50 falls off the table.
        assertTrue(MainCanvas.laidOutText, MainCanvas.laidOutText.contains("8. HAL - 200\n9. BOAADGJ - 150\n10. IDA - 100\n"));
    }

    @Test
    public void c_theStoredTableHasTheRowAtItsRankAndTheLastDropped() throws Exception {
        Game.fireThrough(14); // a key sent while the entry is being closed can be dropped
        Game.awaitMenu(0);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Game.record("4200")));
        int[] ints = new int[20];
        String[] names = new String[10];
        for (int i = 0; i < 20; i++) ints[i] = in.readInt();
        // 120 bytes skips the 30 ints of the time, date and tag columns.
        in.skipBytes(120);
        for (int i = 0; i < 10; i++) names[i] = in.readUTF();
        // Only the scores shift; the rank column stays 1 to 10.
        assertEquals("[900, 800, 700, 600, 500, 400, 300, 200, 150, 100, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10]", Arrays.toString(ints));
        assertEquals(Game.SCORE_NAMES.replace("IDA, JO", "BOAADGJ, IDA"), Arrays.toString(names));
        // the menu's page shows it too (the game freed the table when it ended)
        Game.highlight(4);
        Game.press(Game.FIRE);
        Game.awaitMenu(4);
        assertTrue(MainCanvas.laidOutText, MainCanvas.laidOutText.contains("\u00149 BOAADGJ\u0015150\u001410 IDA"));
    }

    /** Waits for the summary after time up (9), then presses fire once it takes keys. */
    static void fireAtSummary() {
        Game.fireUntil(9);
        Game.awaitKeys();
        Game.press(Game.FIRE);
    }

    static void type(String name, int... digits) {
        for (int d : digits) Game.press(Game.digit(d));
        Emulator.await("the name " + name, () -> name.equals(MainCanvas.entryText), 10000);
    }
}
