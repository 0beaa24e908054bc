import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** Job 2: actors spawn from the level's lists near the player, once each; the pool reuses them. */
public class SpawnTest {
    /** A cut main list hangs a frame's walk; the limit turns that into a failure. */
    @Rule
    public Timeout limit = Timeout.seconds(20);

    /** Live actors of the main list within 2 px of (x, y) with type state[0] == type. */
    private static int liveAt(int type, int x, int y) {
        int n = 0;
        for (Actor a = Actor.firstActor; a != null; a = a.nextActor) {
            // stats[0] == -1 marks an actor released to the pool; those are not counted.
            if (a.stats[0] != -1 && a.state[0] == type && Math.abs(MathUtil.fromFixed(a.posX) - x) <= 2
                    && Math.abs(MathUtil.fromFixed(a.posY) - y) <= 2) {
                n++;
            }
        }
        return n;
    }

    /** Live actors of the main list with type state[0] == type. */
    private static int live(int type) {
        int n = 0;
        for (Actor a = Actor.firstActor; a != null; a = a.nextActor) {
            if (a.stats[0] != -1 && a.state[0] == type) {
                n++;
            }
        }
        return n;
    }

    private static void moveTo(int x, int y) {
        Game.player.posX = MathUtil.toFixed(x);
        Game.player.posY = MathUtil.toFixed(y);
        // The camera must move too, because spawning and releasing depend on what is on screen.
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
        // The entry's spawnPoints[...][6] stays 0 while it is open and becomes 1 once it has
        // spawned.
        assertEquals(0, Game.spawnPoints[4][6]);
        // Walking east, the player leaves it off screen behind, in reach: it spawns.
        game.canvas.keyPressed(GameHarness.RIGHT);
        for (int i = 0; i < 200 && MathUtil.fromFixed(Game.player.posX) < 290; i++) {
            game.frames(1);
        }
        game.canvas.keyReleased(GameHarness.RIGHT);
        assertEquals(1, liveAt(4, 100, 436));
        assertEquals(1, Game.spawnPoints[4][6]);
        assertEquals(1, liveAt(2, 420, 364));

        // Far from every entry the parked car and the people (who walk, and go once out of the
        // player's sight) are released into the pool; nothing spawns there.
        Actor car = GameHarness.find(2, 420, 364);
        moveTo(100, 100);
        // Waits at most 100 frames for every car and person to be released.
        for (int i = 0; i < 100 && (live(2) > 0 || live(4) > 0); i++) {
            game.frames(1);
        }
        assertEquals(0, live(2));
        assertEquals(0, live(4));
        assertEquals(-1, car.stats[0]);
        // The next spawn (cell 6's pedestrian) takes the actor released last.
        Actor released = Actor.freeActorHead;
        assertEquals(-1, released.stats[0]);
        moveTo(900, 355);
        // One frame at the new place is enough for the first spawn.
        game.frames(1);
        assertSame("the first spawn there (cell 6's pedestrian) is the last released actor", released, GameHarness.find(4, 700, 340));

        // Back again: the entries of cell 5 spawn anew, once each; cell 4's pedestrian is on
        // screen there, so it waits with its entry open.
        moveTo(200, 340);
        game.frames(3);
        assertEquals(1, liveAt(2, 420, 364));
        assertEquals(1, liveAt(4, 392, 340));
        assertEquals(1, liveAt(4, 400, 432));
        assertEquals(0, liveAt(4, 100, 436));
        assertEquals(0, Game.spawnPoints[4][6]);
    }

    @Test
    public void thePoolIsAStackThatTakesAnActorOnceHoweverOftenItIsReleased() throws Exception {
        GameHarness game = new GameHarness();
        game.frames(1);
        Actor a = GameHarness.find(7, 300, 344);
        Actor b = GameHarness.find(7, 150, 432);
        Actor below = Actor.freeActorHead;
        a.returnToPool();
        // A second release of the same actor must not push it again.
        a.returnToPool();
        assertSame(a, Actor.freeActorHead);
        // Pushing links the old head below, so the pool stays intact.
        assertSame(below, a.nextFreeActor);
        b.returnToPool();
        // Last in, first out: b, released last, comes back first.
        assertSame(b, Game.spawnActor(500, 340, 1, 0, -1));
        assertSame(a, Game.spawnActor(520, 340, 1, 0, -1));
        assertSame(below, Actor.freeActorHead);
        // A taken actor is unlinked from the pool.
        assertEquals(null, a.nextFreeActor);
        assertEquals(4, a.state[0]);
        assertEquals(520, MathUtil.fromFixed(a.posX));
    }
}
