import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 3: the player on foot walks with the keys, is stopped by walls, steps and drops over
 * ledges, passes a parked car, goes through a portal, picks up items and leaves footprints on
 * soft ground that fade after seven seconds.
 */
public class FootTest {

    interface Until {
        boolean reached();
    }

    /** Holds a key until the condition holds, at most max frames. */
    private static void walk(GameHarness game, int key, int max, Until until) throws Exception {
        game.canvas.keyPressed(key);
        for (int i = 0; i < max && !until.reached(); i++) {
            game.frames(1);
        }
        game.canvas.keyReleased(key);
        game.frames(1);
    }

    /** Puts the player at world pixel (x, y) on the height of the tile there. */
    private static void place(GameHarness game, int x, int y) throws Exception {
        Game.player.posX = MathUtil.toFixed(x);
        Game.player.posY = MathUtil.toFixed(y);
        Game.player.layer = Game.tileFlags(0, TileMap.tileAt(0, x, y)) & ~0xE0;
        game.frames(1);
    }

    private static int x() {
        return MathUtil.fromFixed(Game.player.posX);
    }

    private static int y() {
        return MathUtil.fromFixed(Game.player.posY);
    }

    private static boolean listed(Actor a) {
        for (Actor b = Actor.firstActor; b != null; b = b.nextActor) {
            if (b == a) {
                return true;
            }
        }
        return false;
    }

    private static int footprints() {
        int n = 0;
        for (int k = 0; k < 24; k += 4) {
            if (Game.player.timestamps[k + 2] != 0L) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void thePlayerPicksUpAnItemGoesThroughAPortalAndLeavesFootprints() throws Exception {
        GameHarness game = new GameHarness();
        Actor item = null;
        for (Actor a = Actor.firstActor; a != null; a = a.nextActor) {
            if (a.state[0] == 7 && MathUtil.fromFixed(a.posX) == 300) {
                item = a;
            }
        }
        assertNotNull("the item at (300, 344) is placed", item);
        final Actor it = item;
        walk(game, GameHarness.RIGHT, 80, new Until() {
            public boolean reached() {
                return !listed(it);
            }
        });
        assertFalse("walking over the item picked it up", listed(item));
        assertEquals(300, Game.cameraTargetX);
        assertEquals("no footprints on the pavement", 0, footprints());
        // Back to the portal at the wall foot (x 256..304) and up into the wall.
        walk(game, GameHarness.LEFT, 80, new Until() {
            public boolean reached() {
                return x() < 282;
            }
        });
        walk(game, GameHarness.UP, 40, new Until() {
            public boolean reached() {
                return y() > 400;
            }
        });
        assertEquals("landed beyond the grass strip's portal", 80, x());
        assertEquals(472, y());
        assertEquals(1, Game.player.layer);
        game.hold(GameHarness.RIGHT, 25);
        assertTrue("footprints on the grass", footprints() > 0);
    }

    @Test
    public void wallsStopThePlayerAndLedgesAreClimbedAndDropped() throws Exception {
        GameHarness game = new GameHarness();
        // Grass (height 1) south of the step (2) in front of the low roof (3).
        place(game, 136, 262);
        final int[] highest = {0};
        walk(game, GameHarness.UP, 60, new Until() {
            public boolean reached() {
                if (Game.player.layer == 2 && highest[0] < 2) {
                    highest[0] = 2;
                }
                return Game.player.layer == 3;
            }
        });
        assertEquals("up the step first", 2, highest[0]);
        assertEquals("then onto the roof", 3, Game.player.layer);
        // Off the north edge: two levels down to the grass, through the drop (action mode 2).
        final boolean[] dropping = {false};
        walk(game, GameHarness.UP, 80, new Until() {
            public boolean reached() {
                dropping[0] |= Actor.actionMode == 2;
                return Game.player.layer == 1 && Actor.actionMode == 0;
            }
        });
        assertTrue(dropping[0]);
        assertEquals(1, Game.player.layer);
        // Behind the roof's north edge the player walks on at the grass's height.
        game.hold(GameHarness.UP, 15);
        assertTrue("walked on north of the roof", y() < 160);
        assertEquals(1, Game.player.layer);
        // From the west, the roof is two levels up: climbed after a short hold.
        place(game, 80, 201);
        walk(game, GameHarness.RIGHT, 80, new Until() {
            public boolean reached() {
                return Game.player.layer == 3 && Actor.actionMode == 0;
            }
        });
        assertEquals(3, Game.player.layer);
        assertTrue("on the roof", x() >= 96 && y() >= 160 && y() < 224);
        // The wall in column 0 stops a walk to the left.
        place(game, 60, 100);
        game.hold(GameHarness.LEFT, 50);
        int stopped = x();
        assertTrue("stopped at the wall", stopped >= 16 && stopped < 30);
        game.hold(GameHarness.LEFT, 10);
        assertEquals(stopped, x());
        assertEquals(1, Game.player.layer);
    }

    @Test
    public void aParkedCarIsPassedAfterFourBlockedSteps() throws Exception {
        GameHarness game = new GameHarness();
        game.frames(2);
        Actor car = null;
        for (Actor a = Actor.firstActor; a != null; a = a.nextActor) {
            if (a.state[0] == 2) {
                car = a;
            }
        }
        int carX = car.posX;
        // On the road west of the car parked at (420, 364); its box reaches x 439.
        place(game, 370, 366);
        final boolean[] blocked = {false};
        walk(game, GameHarness.RIGHT, 80, new Until() {
            public boolean reached() {
                blocked[0] |= Actor.actionMode == 1;
                return x() > 445 && Actor.actionMode == 0;
            }
        });
        assertTrue("the car held the player, then he slid past it", blocked[0]);
        assertTrue(x() > 439);
        assertEquals("the car stays", carX, car.posX);
    }

    @Test
    public void onlyABlockedStepInsideAPortalWarpsAndThePortalLeadsBack() throws Exception {
        GameHarness game = new GameHarness();
        // Blocked by the wall outside the portal rectangle: no warp.
        place(game, 340, 335);
        game.hold(GameHarness.UP, 20);
        assertTrue("still at the wall foot", y() >= 320 && y() < 340 && x() > 304);
        // Down into the wall from the grass strip's portal: back to the pavement one.
        place(game, 80, 485);
        walk(game, GameHarness.DOWN, 30, new Until() {
            public boolean reached() {
                return y() < 400;
            }
        });
        assertEquals(184, x());
        assertEquals(328, y());
        assertEquals(1, Game.player.layer);
    }

    @Test
    public void footprintsFadeAfterSevenSeconds() throws Exception {
        GameHarness game = new GameHarness();
        place(game, 40, 300);
        game.hold(GameHarness.UP, 30);
        int n = footprints();
        assertTrue(n > 1);
        int oldest = -1;
        for (int k = 0; k < 24; k += 4) {
            long stamp = Game.player.timestamps[k + 2];
            if (stamp != 0L) {
                assertEquals("a footprint lies on the path", 40, Game.player.timestamps[k]);
                if (oldest < 0 || stamp < Game.player.timestamps[oldest + 2]) {
                    oldest = k;
                }
            }
        }
        Game.player.timestamps[oldest + 2] = System.currentTimeMillis() - 7000L;
        game.frames(1);
        assertEquals(0L, Game.player.timestamps[oldest + 2]);
        assertEquals("the younger ones stay", n - 1, footprints());
    }
}
