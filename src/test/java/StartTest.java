import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the start loads the level, spawns the player and runs frames; the camera follows. */
public class StartTest {
    @Test
    public void startLoadsTheLevelAndTheCameraFollowsThePlayer() throws Exception {
        GameHarness game = new GameHarness();
        assertNotNull(Game.player);
        // state[0] 1 is the on-foot player.
        assertEquals(1, Game.player.state[0]);
        // Ten frames let the camera settle before the baseline is read.
        game.frames(10);
        int x = Game.player.posX;
        int scroll = TileMap.getScrollX(0);
        game.hold(GameHarness.RIGHT, 40);
        assertTrue("the player walked right", Game.player.posX > x);
        assertTrue("the camera followed", TileMap.getScrollX(0) > scroll);
    }
}
