import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Plays levels from the main menu as a player does: keys and taps, results, retry, next level. */
public class PlayTest {
    /** The player's feet in world pixels: base position plus the arc offset, both fixed point. */
    static int x() throws Exception {
        return ((Integer) Game.get("pointerX") + (Integer) Game.get("offsetX")) >> 8;
    }

    static void runTo(final int at) throws Exception {
        Game.waitFor("the player at x " + at, new Game.Check() {
            public boolean ok() throws Exception {
                return x() >= at;
            }
        });
    }

    /** Runs until the player is past x, then holds key 5 until the player leaves the floor. */
    static void jumpAt(int at) throws Exception {
        runTo(at);
        Game.screen.keyPressed(53);
        for (int i = 0; i < 100 && y() >= 195; i++) {
            Thread.sleep(2);
        }
        Game.screen.keyReleased(53);
        assertTrue(y() < 195);
    }

    static int y() throws Exception {
        return ((Integer) Game.get("pointerY") + (Integer) Game.get("offsetY")) >> 8;
    }

    /** The open levels that level select shows. */
    static boolean[] open() throws Exception {
        return (boolean[]) Game.get("levelOpen");
    }

    @Test
    public void levelsArePlayedToTheirResultsAndTheNextLevelOpens() throws Exception {
        // Level 1 opens under the first-play hint; fire closes it and the player starts running.
        LevelSelectTest.openFirstLevel();
        assertEquals(0, Game.get("currentIndex"));
        assertEquals(50, x());
        Game.press(-5);
        LevelSelectTest.waitForScreen(2);
        // The spike (object kind 1) at column 13 is jumped by key; the three stars on the way are
        // taken, and running off the right edge wins.
        jumpAt(205);
        LevelSelectTest.waitForScreen(16);
        assertTrue((Boolean) Game.get("levelWon"));
        assertEquals(3, Game.get("starsTaken"));
        assertEquals(3, GameScreen.earnedStars);
        assertEquals(3, ((int[]) Game.get("levelStarsTaken"))[0]);
        // The first three levels are open from the first start on.
        assertTrue(open()[1]);
        assertFalse(open()[3]);

        // "Continue" is selected and starts level 2, where the spike ends the run.
        Game.press(-5);
        Game.waitFor("level 2", new Game.Check() {
            public boolean ok() throws Exception {
                return GameScreen.screenState == 2 && (Integer) Game.get("currentIndex") == 1;
            }
        });
        LevelSelectTest.waitForScreen(16);
        assertFalse((Boolean) Game.get("levelWon"));

        // "Restart" loads the level again from its start.
        Game.press(-1);
        Game.press(-5);
        LevelSelectTest.waitForScreen(2);
        assertFalse(GameScreen.gameOver);
        assertTrue(x() < 60);
        jumpAt(205);
        // Level 2 also has a block on the floor at column 22: touching its side would fail.
        jumpAt(365);
        // On the free run behind it a tap on the screen jumps too. The body touches the floor
        // every other frame and a tap lasts one update, so one that falls on a frame off the
        // floor is lost: tap again.
        runTo(560);
        for (int i = 0; i < 120 && y() >= 195 && x() < 1000; i++) {
            Game.screen.pointerPressed(120, 160);
            Thread.sleep(10);
            Game.screen.pointerReleased(120, 160);
            Thread.sleep(20);
        }
        assertTrue(y() < 195);
        // Taken as the last level, its win first shows the game-finished message, then the
        // results.
        Game.set("currentIndex", 19);
        LevelSelectTest.waitForScreen(8);
        assertTrue((Boolean) Game.get("gameFinished"));
        Game.press(-5);
        LevelSelectTest.waitForScreen(16);
        assertTrue((Boolean) Game.get("levelWon"));
        // Two levels won of the three open: the win opens levels 4 and 5, and saves them, so a
        // later start reads them back from the options record.
        assertTrue(open()[3] && open()[4]);
        assertFalse(open()[5]);
        Game.set("levelOpen", new boolean[20]);
        Game.call("loadState", new Class<?>[] {byte.class}, (byte) 0);
        assertTrue(open()[3] && open()[4]);
        assertFalse(open()[5]);
    }
}
