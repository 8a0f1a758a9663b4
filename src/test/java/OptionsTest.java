/*
 * Checks the options submenu against records planted as if from an earlier run. The class setup
 * stops the MIDlet, writes the options, saved-game and high-score records, and restarts it on
 * them. It then opens the options menu, which all three tests share in name order: each test
 * starts where the one before it stopped. The tests toggle sound and answer No and then Yes to the
 * two reset questions.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order matters because every test works in the options menu the setup opened and leaves it
 * open for the next.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
    /** Records of an earlier run: level 12 reached, an award, a saved game and a high score by ZED. */
    @BeforeClass
    public static void earlierRun() throws IOException {
        // Records exist once the emulator runs; the game saves its options when it ends, so they are
        // written after it. (It ends at the main menu: a restart keeps the statics, and Game.start
        // must not take the old run's sound prompt for the new one.)
        Game.toMainMenu(false);
        Game.stop();
        // Bytes 2 and 3 hold 12 and byte 9 holds 2; the other bytes stay zero.
        byte[] options = new byte[14];
        options[2] = 12;
        options[3] = 12;
        options[9] = 2;
        Game.putRecord("ropt", options);
        Game.putRecord("did", new byte[] {1, 12});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Writes 50 ints: scores 9999999 down to 9999990, then 1 to 10, then thirty zeros. They
        // are followed by twenty strings, the first ten being "ZED".
        for (int i = 0; i < 50; i++) out.writeInt(i < 10 ? 9999999 - i : i < 20 ? i - 9 : 0);
        for (int i = 0; i < 20; i++) out.writeUTF(i < 10 ? "ZED" : "");
        Game.putRecord("4200", bytes.toByteArray());
        Game.toMainMenu(true); // restarts the MIDlet on these records
        assertEquals("Continue is listed", 16, Game.item());
        // Item 2 opens menu 1, the options, where item 0 is highlighted.
        Game.select(2);
        Game.awaitMenu(1);
    }

    @Test
    public void a_soundTogglesOptionByteZeroAndStopsTheMusic() {
        assertEquals("title music", 0, MainCanvas.currentSound);
        assertEquals(0, Game.item());
        // Each FIRE on item 0 flips option byte 0: 1 to 0 stops the title music (-1), and 0 back
        // to 1 turns sound on again.
        Game.press(Game.FIRE);
        assertEquals(0, MainCanvas.optionBytes[0]);
        assertEquals(-1, MainCanvas.currentSound);
        Game.press(Game.FIRE);
        assertEquals(1, MainCanvas.optionBytes[0]);
    }

    @Test
    public void b_resetHighScoresAsksAndYesRestoresTheDefaultTable() throws IOException {
        Game.select(7);
        Emulator.await("the question", () -> MainCanvas.confirmOpen, 5000);
        assertTrue(MainCanvas.dialogText.contains(MainCanvas.labels[16]));
        Game.press(Game.LEFT_SOFT);
        Emulator.await("No closes it", () -> !MainCanvas.confirmOpen, 5000);
        assertEquals(9999999, topScore());
        // After No the highlight is still on item 7, so FIRE asks again and RIGHT_SOFT answers
        // Yes.
        Game.press(Game.FIRE);
        Game.press(Game.RIGHT_SOFT);
        Emulator.await("Yes resets the table", () -> topScore() != 9999999, 5000);
        assertEquals(1, Game.menu());
        // With the default table restored, the record no longer holds the bytes of "ZED" anywhere.
        assertTrue(!new String(Game.record("4200"), "UTF-8").contains("ZED"));
    }

    @Test
    public void c_resetProgressAsksWithItsOwnTextAndClearsTheSavedGameAndProgress() {
        Game.select(18);
        Emulator.await("the question", () -> MainCanvas.confirmOpen, 5000);
        assertEquals(MainCanvas.labels[23], MainCanvas.dialogText);
        Game.press(Game.LEFT_SOFT);
        Emulator.await("No closes it", () -> !MainCanvas.confirmOpen, 5000);
        assertNotNull(Game.record("did"));
        assertEquals(12, MainCanvas.optionBytes[2]);
        Game.press(Game.FIRE);
        Game.press(Game.RIGHT_SOFT);
        Emulator.await("Yes deletes the saved game", () -> Game.record("did") == null, 5000);
        // Yes zeroes option bytes 2 to 13, which clears the level 12 progress set in the setup.
        assertArrayEquals(new byte[12], java.util.Arrays.copyOfRange(MainCanvas.optionBytes, 2, 14));
        // Back in the main menu, Continue (16) is gone because the saved-game record was deleted,
        // so New game (1) heads the rows.
        Game.press(Game.LEFT_SOFT);
        Game.awaitMenu(0);
        assertEquals("Continue is no longer listed first", 1, MainCanvas.rowItems[0]);
    }

    private static int topScore() {
        try {
            // Reads the first big-endian int, as DataOutputStream wrote it, which is the top entry
            // of the table.
            return new DataInputStream(new ByteArrayInputStream(Game.record("4200"))).readInt();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
