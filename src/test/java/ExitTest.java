/*
 * Checks that answering yes to the exit question on the main menu ends the MIDlet, clears the game
 * thread and canvas, and writes the options to "ropt".
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {
    @Test
    public void yesOnTheExitQuestionEndsTheMidletWithTheOptionsSaved() {
        Game.toMainMenu(true);
        // The record is absent before the exit, so the copy read below must have been written by
        // it.
        assertNull(Game.record("ropt"));
        Game.select(5);
        Emulator.await("the exit question", () -> MainCanvas.confirmOpen, 5000);
        Game.press(Game.RIGHT_SOFT);
        Emulator.await("the MIDlet ends", () -> Emulator.canvas() == null, 10000);
        assertNull(MainCanvas.gameThread);
        assertNull(MainMidlet.canvas);
        byte[] saved = Game.record("ropt");
        assertArrayEquals(MainCanvas.optionBytes, saved);
        assertEquals(1, saved[0]);
    }
}
