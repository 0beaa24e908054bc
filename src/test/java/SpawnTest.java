import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** Job 2: actors spawn from the level's lists near the player, once each; the pool reuses them. */
public class SpawnTest {
    /** A cut main list hangs a frame's walk; the limit turns that into a failure. */
    @Rule
    public Timeout limit = Timeout.seconds(20);

    /** Live actors of the main list standing at (x, y) with type state[0] == type. */
    private static int liveAt(int type, int x, int y) {
        int n = 0;
        for (Actor a = Actor.firstActor; a != null; a = a.nextActor) {
            if (a.stats[0] != -1 && a.state[0] == type && MathUtil.fromFixed(a.posX) == x
                    && MathUtil.fromFixed(a.posY) == y) {
                n++;
            }
        }
        return n;
    }

    private static Actor find(int type, int x, int y) {
        for (Actor a = Actor.firstActor; a != null; a = a.nextActor) {
            if (a.stats[0] != -1 && a.state[0] == type && MathUtil.fromFixed(a.posX) == x
                    && MathUtil.fromFixed(a.posY) == y) {
                return a;
            }
        }
        return null;
    }

    private static void moveTo(int x, int y) {
        Game.player.posX = MathUtil.toFixed(x);
        Game.player.posY = MathUtil.toFixed(y);
        Game.centerOn(Game.player.posX, Game.player.posY);
    }

    @Test
    public void actorsSpawnOnceNearThePlayerAndTheNextSpawnReusesAReleasedOne() throws Exception {
        GameHarness game = new GameHarness();
        game.frames(3);
        // Cell 5's parked car, pedestrian and officer are in reach and off screen: they spawned.
        assertEquals(1, liveAt(2, 420, 364));
        assertEquals(1, liveAt(4, 392, 340));
        assertEquals(1, liveAt(4, 400, 432));
        // The pedestrian of cell 4 would appear on screen: released at once, its entry kept open.
        assertEquals(0, liveAt(4, 100, 436));
        assertEquals(0, Game.spawnPoints[4][6]);
        game.hold(GameHarness.RIGHT, 45);
        assertEquals(1, liveAt(4, 100, 436));
        assertEquals(1, Game.spawnPoints[4][6]);
        assertEquals(1, liveAt(2, 420, 364));

        // Far away the parked car is released, and the next spawn takes it from the pool.
        Actor car = find(2, 420, 364);
        moveTo(900, 355);
        game.frames(3);
        assertEquals(0, liveAt(2, 420, 364));
        assertSame("the first spawn there (cell 6's pedestrian) is the released car", car, find(4, 700, 340));

        // Back again: the car's entry spawns it anew, once; the pedestrians stayed and are not doubled.
        moveTo(200, 340);
        game.frames(3);
        assertEquals(1, liveAt(2, 420, 364));
        assertEquals(1, liveAt(4, 392, 340));
        assertEquals(1, liveAt(4, 400, 432));
        assertEquals(1, liveAt(4, 100, 436));
    }

    @Test
    public void thePoolIsAStackThatTakesAnActorOnceHoweverOftenItIsReleased() throws Exception {
        GameHarness game = new GameHarness();
        game.frames(1);
        Actor a = find(7, 300, 344);
        Actor b = find(7, 150, 432);
        Actor below = Actor.current;
        a.release2();
        a.release2();
        assertSame(a, Actor.current);
        assertSame(below, a.nextNode);
        b.release2();
        assertSame(b, Game.spawnActor(500, 340, 1, 0, -1));
        assertSame(a, Game.spawnActor(520, 340, 1, 0, -1));
        assertSame(below, Actor.current);
        assertEquals(null, a.nextNode);
        assertEquals(4, a.state[0]);
        assertEquals(520, MathUtil.fromFixed(a.posX));
    }

    @Test
    public void propsOfTheCellsStayOutOfTheMainListAsThePlayerComesDownTheRoad() throws Exception {
        GameHarness game = new GameHarness();
        moveTo(600, 40);
        // Near the junction the police car of cell 2 is tried and released every frame while
        // cell 5 and 6 come into reach.
        game.hold(GameHarness.DOWN, 80);
        assertTrue(MathUtil.fromFixed(Game.player.posY) > 140);
        boolean listed = false;
        for (Actor x = Actor.firstActor; x != null; x = x.nextActor) {
            listed |= x == Game.player;
        }
        assertTrue("the player is still in the main list", listed);
        assertEquals(5, Actor.allUnits[5].state[0]);
        assertEquals(5, Actor.allUnits[6].state[0]);
    }
}
