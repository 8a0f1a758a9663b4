import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RankAwardTest {
    @Test
    public void aRankAndAnAwardAreGrantedAtTheirThresholdsAndStored() throws Exception {
        // 50 points short of rank 1 (625,000): a chain of two plain pieces scores 2 * 1 * 25
        Game.toMainMenu(Game.options(1, 1, 1, 625000 - 50));
        Game.press(Game.FIRE);
        Game.awaitSettled();
        assertTrue(Game.chain(Game.pathOfOneKind(2)));
        Game.awaitState(8, 10000);
        assertEquals(MainCanvas.labels[200], MainCanvas.messageQueue[MainCanvas.lastShownMessage]);
        // This is exactly the threshold: 50 points short plus the chain's 2 * 1 * 25 = 50.
        assertEquals(625000, score(MainCanvas.optionBytes));
        Game.next();
        // "Long chain" (award 0) is granted at 10 pieces in one chain; shorter chains make a new board
        int[] path;
        do {
            Game.awaitSettled();
            path = Game.pathOfOneKind(10);
        } while (!Game.chain(path) || path.length < 10);
        Game.awaitState(8, 10000);
        assertTrue(MainCanvas.messageQueue[MainCanvas.lastShownMessage].contains(MainCanvas.labels[41]));
        assertEquals(1, MainCanvas.optionBytes[9]);
        byte[] stored = Game.record("ropt");
        assertEquals(1, stored[9]);
        assertTrue(score(stored) > 625000);
    }

    private static int score(byte[] b) {
        // Bytes 5 to 8 hold the score big-endian, and & 255 stops sign extension. For example,
        // 625000 is 0x00098968, stored as 0, 9, 137, 104.
        return (b[5] & 255) << 24 | (b[6] & 255) << 16 | (b[7] & 255) << 8 | b[8] & 255;
    }
}
