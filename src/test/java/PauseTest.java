import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The tests share one start of the game (in trial mode), in name order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    static void waitForPause() throws Exception {
        Game.waitFor("the pause menu", new Game.Check() {
            public boolean ok() throws Exception {
                return GameScreen.transitioning && GameScreen.screenState == 1
                        && Game.get("actionTable") == Game.get("pauseMenuTable");
            }
        });
    }

    // Opens the pause menu with the play screen's soft key and chooses root item `item`.
    static void choose(int item) throws Exception {
        Game.press(-7);
        waitForPause();
        pick(item);
    }

    static void pick(int item) throws Exception {
        while (((Byte) Game.get("currentStep")) != item) {
            Game.press(((Byte) Game.get("currentStep")) < item ? -2 : -1);
        }
        Game.press(-5);
    }

    static boolean contains(byte[] row, int item) {
        for (int i = 4; i < row.length; i++) {
            if (row[i] == item) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_pauseItemsResumeSelectLevelsLeaveAndRestart() throws Exception {
        // Level 1 opens under the first-play hint; fire closes it.
        LevelSelectTest.openFirstLevel();
        Game.press(-5);
        LevelSelectTest.waitForPlay();
        // Resume.
        choose(0);
        LevelSelectTest.waitForPlay();
        // Select level: cancel comes back to the pause menu; fire on level 1 starts it.
        choose(2);
        LevelSelectTest.waitForSelector();
        Game.press(-7);
        waitForPause();
        Game.press(-5);
        LevelSelectTest.waitForSelector();
        Game.press(-5);
        LevelSelectTest.waitForPlay();
        // Main menu, after its confirmation: the continue record is written; in trial mode the
        // menu does not offer it.
        choose(3);
        Game.press(-5);
        Game.waitForMenu();
        assertTrue(FrameTimer.exists("NLGDASH_con"));
        assertFalse(contains(((byte[][]) Game.get("mainMenuTable"))[1], 25));
        Game.press(-5);
        LevelSelectTest.waitForSelector();
        Game.press(-5);
        LevelSelectTest.waitForPlay();
        // Restart, after its confirmation: the player is back at the level's start with no score,
        // and the saved progress stays.
        int startX = (Integer) Game.get("pointerX");
        Game.set("pointerX", startX + 4000);
        Game.set("starsTaken", 3);
        choose(1);
        Game.press(-5);
        LevelSelectTest.waitForPlay();
        assertEquals(startX, Game.get("pointerX"));
        assertEquals(0, Game.get("starsTaken"));
        assertTrue(FrameTimer.exists("NLGDASH_con"));
        boolean[] open = (boolean[]) Game.get("levelOpen");
        assertTrue(open[0] && open[1] && open[2]);
    }

    @Test
    public void b_hidingPausesSilentlyUntilResumed() throws Exception {
        Display display = Display.getDisplay(NET_Lizard.instance);
        display.setCurrent(new Form("call"));
        waitForPause();
        assertFalse((Boolean) Game.get("isPlaying"));
        display.setCurrent(Game.screen);
        Game.waitFor("shown", new Game.Check() {
            public boolean ok() {
                return GameScreen.hideCount == 2;
            }
        });
        Thread.sleep(500);
        // Still in the pause menu, with sound and music held back (hideCount is not 0).
        waitForPause();
        assertSame(Game.screen, display.getCurrent());
        pick(0);
        LevelSelectTest.waitForPlay();
        assertEquals(0, GameScreen.hideCount);
    }
}
