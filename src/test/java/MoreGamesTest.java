import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.microemu.app.ui.Message;

public class MoreGamesTest {
    @Test
    public void moreGamesHandsTheLinkToThePhoneAndCloses() throws IOException {
        String link = "X-Mrg-GMG-URL: http://localhost/";
        // The test depends on the build writing this exact line into target/game.jad. Without it
        // the game has no link to hand over.
        assertTrue(Files.readAllLines(Paths.get("target/game.jad")).contains(link));
        // MicroEmulator's platformRequest reports the link in an info message (a dialog) from a
        // thread of its own and returns false; the game then exits, as checkPromoUrl says.
        List<String> messages = new CopyOnWriteArrayList<>();
        Message.addListener((level, title, text, e) -> messages.add(text));
        Game.toMainMenu(true, "--propertiesjad", "target/game.jad");
        Game.select(15);
        Emulator.await("the MIDlet ends", () -> Emulator.canvas() == null, 10000);
        Emulator.await("the link reaches the phone", () -> messages.stream().anyMatch(m -> m.endsWith(": http://localhost/")), 10000);
        assertNull(MainCanvas.gameThread);
        // Byte 0 is the sound setting, on (1) here. Reading 1 back shows that the options record
        // was written as the MIDlet ended.
        assertEquals("options saved", 1, Game.record("ropt")[0]);
    }
}
