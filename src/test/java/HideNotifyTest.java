import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class HideNotifyTest {
    @Test
    public void hidingTheGamePausesItAndClearsHeldKeys() throws Exception {
        Game.toMainMenu(false);
        Game.newGame();
        Game.press(Game.FIRE); // start a chain at the cursor
        MainCanvas.instance.keyPressed(Game.DOWN); // held, never released
        // keysHeld is indexed by key code + 30, so DOWN (-2) is index 28.
        Emulator.await("down held", () -> MainCanvas.keysHeld[Game.DOWN + 30], 5000);
        // Taken before the pause, so the board, chain and cursor can be compared after resuming.
        String game = Game.snapshot();
        // as the emulator window does when minimized and restored
        MIDletBridge.getMIDletAccess().pauseApp();
        // Pausing opens menu 2, the pause menu.
        Game.awaitMenu(2);
        MIDletBridge.getMIDletAccess().startApp();
        Emulator.waitFor(() -> false, 1000); // a hideNotify sent late would hide the game again
        assertFalse(MainCanvas.hidden);
        assertFalse(MainCanvas.inGame); // still paused, in the pause menu
        assertFalse(MainCanvas.keysHeld[Game.DOWN + 30]);
        Game.press(Game.LEFT_SOFT); // back at the pause menu's root resumes
        Game.awaitState(6, 5000);
        // Pausing and resuming must leave the game exactly as it was.
        assertEquals(game, Game.snapshot());
    }
}
