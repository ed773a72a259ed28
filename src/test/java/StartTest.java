/*
 * Asserts that starting the game leaves its screen shown and the thread stored under "gameThread"
 * alive.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void midletShowsTheGameScreenAndRunsItsThread() throws Exception {
        assertTrue(Game.start().isShown());
        assertTrue(((Thread) Game.get("gameThread")).isAlive());
    }
}
