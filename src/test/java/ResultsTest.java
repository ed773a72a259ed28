import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The results' quit paths, "Select level" and Back, as a player reaches them from the main menu. */
public class ResultsTest {
    static void waitForLevel(final int index) throws Exception {
        Game.waitFor("level " + (index + 1), new Game.Check() {
            public boolean ok() throws Exception {
                return GameScreen.screenState == 2 && (Integer) Game.get("currentIndex") == index;
            }
        });
    }

    @Test
    public void selectLevelAndBackOpenTheSelectorOnTheLastOpenLevel() throws Exception {
        LevelSelectTest.openFirstLevel();
        Game.press(-5);
        // Level 1's spike ends the run.
        LevelSelectTest.waitForScreen(16);
        // Back opens the selector on level 3, the last open one; level 4 is locked.
        Game.press(-7);
        LevelSelectTest.waitForSelector();
        assertEquals(2, Game.get("selectedSlot"));
        Game.press(-4);
        Game.press(-5);
        Thread.sleep(500);
        assertEquals(6, GameScreen.screenState);
        // An open level picked there plays.
        Game.press(-3);
        Game.press(-3);
        Game.press(-5);
        waitForLevel(1);
        LevelSelectTest.waitForScreen(16);
        // "Select level", the last row, opens it too; Back from it reaches the main menu.
        Game.press(-2);
        Game.press(-5);
        LevelSelectTest.waitForSelector();
        Game.press(-7);
        Game.waitForMenu();
    }
}
