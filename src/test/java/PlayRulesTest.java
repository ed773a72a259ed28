import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules play rests on, run on level 1's tables while the game waits in its main menu (the
 * menu loop does not touch them): tiles, stars and the opening of levels.
 */
public class PlayRulesTest {
    static final Class<?>[] NONE = new Class<?>[0];

    @BeforeClass
    public static void loadLevelOne() throws Exception {
        Game.toMenu();
        Game.set("currentIndex", 0);
        Game.call("loadLevel", NONE);
        Game.call("loadUnitImages", NONE);
        Game.call("loadObjectImages", NONE);
        Game.call("updateObjects", NONE);
    }

    /** Puts the player's feet at (x, y), coming from lastY, at the given arc angle, running right. */
    static void place(int x, int y, int lastY, int angle) throws Exception {
        Game.set("playerSpeed", 256);
        Game.set("pointerX", x << 8);
        Game.set("pointerY", y << 8);
        Game.set("offsetX", 0);
        Game.set("offsetY", 0);
        Game.set("lastX", x << 8);
        Game.set("lastY", lastY << 8);
        Game.set("arcAngle", angle);
    }

    @After
    public void backToTheMenu() throws Exception {
        Game.set("cleared", false);
        GameScreen.gameOver = false;
        GameScreen.screenState = 1;
    }

    @Test
    public void tilesHoldTheBodyOnTopAndKillItFromTheSide() throws Exception {
        // Falling (angle past 90) into the floor of row 10 (y 200) lands on it.
        place(100, 203, 198, 120);
        Game.call("moveWithCollisions", new Class<?>[] {boolean.class}, true);
        assertTrue((Boolean) Game.get("onGround"));
        assertEquals(200, PlayTest.y());
        assertFalse((Boolean) Game.get("cleared"));
        // Rising (angle under 90) into the same tile is a side hit: the level is lost.
        place(100, 215, 215, 30);
        Game.call("moveWithCollisions", new Class<?>[] {boolean.class}, true);
        assertTrue((Boolean) Game.get("cleared"));
        assertFalse((Boolean) Game.get("levelWon"));
        assertEquals(16, GameScreen.screenState);
    }

    @Test
    public void starsAreTakenInTheirOrderAndGiveTheStarsOfTheResult() throws Exception {
        // Level 1's stars stand on the floor at columns 8, 18 and 42, 12 px wide.
        Game.set("currentIndex", 0);
        assertEquals(3, Game.get("starTotal"));
        place(18 * 20 + 6, 200, 200, 180);
        Game.call("touchObjects", NONE);
        assertEquals(0, Game.get("starsTaken"));
        place(8 * 20 + 6, 200, 200, 180);
        Game.call("touchObjects", NONE);
        assertEquals(1, Game.get("starsTaken"));
        place(18 * 20 + 6, 200, 200, 180);
        Game.call("touchObjects", NONE);
        assertEquals(2, Game.get("starsTaken"));
        // Two of three stars taken: two of the three result stars.
        Game.call("layoutMenu", NONE);
        assertEquals(2, GameScreen.earnedStars);
        assertEquals(2, ((int[]) Game.get("levelStarsTaken"))[0]);
        assertEquals(3, ((int[]) Game.get("levelStarTotals"))[0]);
        // A level without stars gives none, and its frames do not divide by its star count.
        Game.set("starsTaken", 0);
        Game.set("starTotal", 0);
        Game.call("layoutMenu", NONE);
        assertEquals(0, GameScreen.earnedStars);
        Game.call("updateEffects", NONE);
    }

    @Test
    public void theArcEndsAfterAStepThatMovedLessThanOnePixel() throws Exception {
        // A jump whose last step on the arc stood still (dX 0): the step past the arc's end
        // goes on without a slope, and play goes on.
        int length = (Integer) Game.get("jumpArcLength");
        place(100, 150, 150, 0);
        Game.set("moveMode", 0);
        Game.set("playerSpeed", 0);
        Game.set("targetSpeed", 0);
        Game.call("updatePlayer", new Class<?>[] {int.class}, 1);
        assertEquals(0, Game.get("arcStepX"));
        Game.set("offsetX", length << 8);
        Game.call("updatePlayer", new Class<?>[] {int.class}, 1);
        assertEquals(180, Game.get("arcAngle"));
        assertFalse((Boolean) Game.get("cleared"));
    }

    @Test
    public void theGateFinishesTheLevelWhenCrossedRunningRight() throws Exception {
        Game.set("currentIndex", 10);
        // The gate (kind 186) stands at column 52, its centre at x 1050. Standing in it without
        // crossing the centre does nothing, nor does crossing it against the running direction.
        place(1055, 200, 200, 180);
        Game.set("lastX", 1052 << 8);
        Game.call("touchObjects", NONE);
        assertFalse((Boolean) Game.get("cleared"));
        place(1045, 200, 200, 180);
        Game.set("lastX", 1055 << 8);
        Game.call("touchObjects", NONE);
        assertFalse((Boolean) Game.get("cleared"));
        place(1055, 200, 200, 180);
        Game.set("lastX", 1045 << 8);
        Game.call("touchObjects", NONE);
        assertTrue((Boolean) Game.get("cleared"));
        assertTrue((Boolean) Game.get("levelWon"));
        ((boolean[]) Game.get("levelCompleted"))[10] = false;
        Game.set("currentIndex", 0);
    }

    @Test
    public void onlyAWinOpensLevelsAndOnlyWhenFewOpenAreLeft() throws Exception {
        Game.set("currentIndex", 0);
        boolean[] open = (boolean[]) Game.get("levelOpen");
        // A fresh start opens the first three levels.
        assertTrue(open[0] && open[1] && open[2]);
        assertFalse(open[3]);
        Game.call("finishLevel", new Class<?>[] {boolean.class}, false);
        assertFalse(((boolean[]) Game.get("levelCompleted"))[0]);
        assertFalse(open[3]);
        // The result shows once: a second call in the same run changes nothing.
        Game.call("finishLevel", new Class<?>[] {boolean.class}, true);
        assertFalse(((boolean[]) Game.get("levelCompleted"))[0]);
        // A win with two open levels still to play opens none.
        Game.set("cleared", false);
        Game.call("finishLevel", new Class<?>[] {boolean.class}, true);
        assertTrue(((boolean[]) Game.get("levelCompleted"))[0]);
        assertFalse(open[3]);
    }
}
