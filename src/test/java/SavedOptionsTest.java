import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SavedOptionsTest {
    /** write then read back, the reverse order of the fields, and a missing store. */
    @Test
    public void optionsRecordLayout() throws Exception {
        Game.start();
        // At the sound prompt the options are loaded and nothing else saves them.
        Game.waitFor("the sound prompt", () -> GameScreen.screenState == 3);
        GameScreen.volume = 30;
        GameScreen.vibrationActive = false;
        GameScreen.isLocked = true;
        GameScreen.firstPlayTextShown = true;
        GameScreen.bestTimes = new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        Game.set("hasSound", true);
        boolean[] won = new boolean[GameScreen.levelTotal];
        won[0] = won[19] = true;
        Game.set("levelCompleted", won);
        MainMenuTest.call("saveState", (byte) 0);

        // The record starts with the field written last: write() puts each chunk in front.
        assertTrue(FrameTimer.openForRead("NLGDASH_opt", 0));
        assertTrue(FrameTimer.readBoolean());          // firstPlayTextShown
        assertEquals(30, FrameTimer.readInt(1));       // volume
        FrameTimer.close();

        GameScreen.volume = 70;
        GameScreen.vibrationActive = true;
        GameScreen.isLocked = false;
        GameScreen.firstPlayTextShown = false;
        Game.set("hasSound", false);
        Game.set("levelCompleted", new boolean[GameScreen.levelTotal]);
        assertEquals(Boolean.TRUE, MainMenuTest.call("loadState", (byte) 0));
        assertEquals(30, GameScreen.volume);
        assertFalse(GameScreen.vibrationActive);
        assertTrue(GameScreen.isLocked && GameScreen.firstPlayTextShown && (Boolean) Game.get("hasSound"));
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, GameScreen.bestTimes);
        assertArrayEquals(won, (boolean[]) Game.get("levelCompleted"));

        // No store: the defaults, written at once.
        FrameTimer.deleteStore("NLGDASH_opt");
        assertEquals(Boolean.FALSE, MainMenuTest.call("loadState", (byte) 0));
        assertEquals(100, GameScreen.volume);
        assertTrue(GameScreen.vibrationActive);
        assertFalse(GameScreen.isLocked);
        assertEquals(10, GameScreen.bestTimes.length);
        assertTrue(FrameTimer.exists("NLGDASH_opt"));
    }
}
