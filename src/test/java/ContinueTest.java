import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void outsideTrialALeftLevelIsKeptAndPlayStartsAtIt() throws Exception {
        DeviceInfo.setPaid(true);
        Game.toMenu();
        assertFalse(PauseTest.contains(((byte[][]) Game.get("mainMenuTable"))[1], 25));
        Game.press(-5);
        LevelSelectTest.waitForSelector();
        Game.press(-5);
        LevelSelectTest.waitForPlay();
        // Leave through the pause menu's Main menu and its confirmation.
        PauseTest.choose(3);
        Game.press(-5);
        Game.waitForMenu();
        assertTrue(FrameTimer.exists("NLGDASH_con"));
        // The menu, built again as on a new start, offers item 25 (in the options row) for the record.
        assertTrue(PauseTest.contains(((byte[][]) Game.get("mainMenuTable"))[1], 25));
        // Play reads the record: the select screen opens on the kept level (not on the level the
        // game last held), and fire starts it.
        GameScreen.currentIndex = 5;
        Game.press(-5);
        LevelSelectTest.waitForSelector();
        assertEquals(0, Game.call("getSelectedLevel", new Class<?>[0]));
        Game.press(-5);
        LevelSelectTest.waitForPlay();
        assertEquals(0, GameScreen.currentIndex);
    }
}
