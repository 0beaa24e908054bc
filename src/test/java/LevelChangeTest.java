import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 23: the end phase starts the level again (an arrest: PeopleTest); a door loads its area. */
public class LevelChangeTest {
    /** On foot at the start point (x, y), give or take the step of the frame that loaded it. */
    static void assertAtStart(int x, int y) {
        assertEquals("on foot", 1, Game.player.state[0]);
        // Within 4 px either way, for the step taken in the frame that loaded the level.
        assertEquals(x, MathUtil.fromFixed(Game.player.posX), 4);
        assertEquals(y, MathUtil.fromFixed(Game.player.posY), 4);
    }

    @Test
    public void aFewSecondsAfterDeathTheLevelStartsAgain() throws Exception {
        GameHarness game = new GameHarness();
        Actor dead = Game.player;
        game.hold(GameHarness.RIGHT, 10);
        Actor.setCombatPhase(2);
        // A blow of 255 points (event 9) kills him.
        dead.actOn(255 << 8 | 9, null);
        assertEquals(1, Game.endPhase);
        // About 1.2 s in, the end phase is still running.
        game.frames(60);
        assertTrue("the end phase runs for a while", Game.playerDead);
        for (int i = 0; i < 200 && Game.playerDead; i++) {
            game.frames(1);
        }
        assertEquals("the end phase is over", 0, Game.endPhase);
        assertTrue("a new player", Game.player != dead && Game.player.stats[0] > 0);
        assertEquals("no wanted level", 0, Game.alertLevel);
        for (Actor a = Actor.firstActor; a != null; a = a.nextActor) {
            assertTrue("the old actors are gone", a != dead);
        }
        assertAtStart(200, 340);
        game.hold(GameHarness.RIGHT, 10);
        assertTrue("he walks again", MathUtil.fromFixed(Game.player.posX) > 200);
    }

    @Test
    public void theDoorLeadsIntoTheInteriorAndBack() throws Exception {
        GameHarness game = new GameHarness();
        // East along the pavement to the door tile's column, then up into it.
        for (int i = 0; i < 200 && MathUtil.fromFixed(Game.player.posX) < 376; i++) {
            game.hold(GameHarness.RIGHT, 1);
        }
        game.canvas.keyPressed(GameHarness.UP);
        // The town has 3 rows and the interior 2, so a change in the row count means the door has
        // loaded its area.
        for (int i = 0; i < 200 && TileMap.rows == 3; i++) {
            game.frames(1);
        }
        game.canvas.keyReleased(GameHarness.UP);
        assertEquals("the interior: one cell by two", 2, TileMap.rows);
        assertEquals(1, TileMap.cols);
        // Reset once the area is loaded.
        assertEquals(-1, Game.nextArea);
        assertAtStart(120, 470);

        game.canvas.keyPressed(GameHarness.DOWN);
        for (int i = 0; i < 200 && TileMap.rows == 2; i++) {
            game.frames(1);
        }
        game.canvas.keyReleased(GameHarness.DOWN);
        assertEquals("back in the town", 3, TileMap.rows);
        assertAtStart(200, 340);
    }
}
