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

    /**
     * Checked before every frame of a walk, so a condition that already holds stops it at once.
     */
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
        // One more frame after the release, so the game sees the key go up.
        game.frames(1);
    }

    /** Puts the player at world pixel (x, y) on the height of the tile there. */
    private static void place(GameHarness game, int x, int y) throws Exception {
        Game.player.posX = MathUtil.toFixed(x);
        Game.player.posY = MathUtil.toFixed(y);
        // The tile's flags with the top three bits cleared give its height, the layer the player
        // must stand on.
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
        // The trail holds six entries of four longs; the second long is the print's y, the third
        // its time stamp in milliseconds, 0 when the entry is unused.
        for (int k = 0; k < 24; k += 4) {
            if (Game.player.footprintTrail[k + 2] != 0L) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void thePlayerPicksUpAnItemGoesThroughAPortalAndLeavesFootprintsThatFadeAfterSevenSeconds() throws Exception {
        GameHarness game = new GameHarness();
        final Actor item = GameHarness.find(7, 300, 344);
        assertNotNull("the item at (300, 344) is placed", item);
        walk(game, GameHarness.RIGHT, 80, new Until() {
            public boolean reached() {
                return !listed(item);
            }
        });
        assertFalse("walking over the item picked it up", listed(item));
        assertEquals("no footprints on the pavement", 0, footprints());
        // Back to the portal at the wall foot (x 256..304) and up into the wall.
        walk(game, GameHarness.LEFT, 80, new Until() {
            public boolean reached() {
                // Stops inside the portal's span, x 256 to 304.
                return x() < 282;
            }
        });
        walk(game, GameHarness.UP, 40, new Until() {
            public boolean reached() {
                // Only the warp moves him below y 400, so this ends the walk on arrival.
                return y() > 400;
            }
        });
        assertEquals("landed beyond the grass strip's portal", 80, x());
        assertEquals(472, y());
        assertEquals(1, Game.player.layer);
        // The view went with him at once: centred on him, held at the map's left edge.
        assertEquals("the view jumped to him", 0, TileMap.getScrollX(0));
        // 160 is half the 320 px screen height; x is held at 0 because 80 lies less than half a
        // screen from the map's left edge.
        assertEquals(472 - 160, TileMap.getScrollY(0));
        game.hold(GameHarness.RIGHT, 25);
        int n = footprints();
        assertTrue("footprints on the grass", n > 1);
        int oldest = -1;
        for (int k = 0; k < 24; k += 4) {
            long stamp = Game.player.footprintTrail[k + 2];
            if (stamp != 0L) {
                // a foot's point lies a pixel below the player's
                assertEquals("a footprint lies on the path", 473, Game.player.footprintTrail[k + 1]);
                if (oldest < 0 || stamp < Game.player.footprintTrail[oldest + 2]) {
                    oldest = k;
                }
            }
        }
        // As if seven seconds had gone by since the oldest was laid.
        Game.player.footprintTrail[oldest + 2] = System.currentTimeMillis() - 7000L;
        game.frames(1);
        // The expired print's entry is cleared to the unused value.
        assertEquals(0L, Game.player.footprintTrail[oldest + 2]);
        assertEquals("the younger ones stay", n - 1, footprints());
    }

    @Test
    public void anItemWithAStaticFrameIsDrawnAndPickedUp() throws Exception {
        GameHarness game = new GameHarness();
        final Actor item = GameHarness.find(7, 300, 344);
        item.sprite = null; // as set up from a static frame (animation -1)
        walk(game, GameHarness.RIGHT, 80, new Until() {
            public boolean reached() {
                return !listed(item);
            }
        });
        assertFalse("walking over the item picked it up", listed(item));
    }

    @Test
    public void wallsStopThePlayerAndLedgesAreClimbedAndDropped() throws Exception {
        GameHarness game = new GameHarness();
        // Grass (height 1) south of the step (2) in front of the low roof (3).
        place(game, 136, 262);
        // A one-element array, because the anonymous Until can only capture final locals but must
        // record into them.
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
        // The exact stop depends on where the last step lands against the wall.
        assertTrue("stopped at the wall", stopped >= 16 && stopped < 30);
        game.hold(GameHarness.LEFT, 10);
        // Holding on against the wall moves him no further.
        assertEquals(stopped, x());
        assertEquals(1, Game.player.layer);
    }

    @Test
    public void aParkedCarIsPassedAfterFourBlockedSteps() throws Exception {
        GameHarness game = new GameHarness();
        game.frames(2);
        final Actor car = GameHarness.find(2, 420, 364);
        int carX = car.posX;
        // On the road west of the car parked at (420, 364); its box reaches x 439. Each step
        // into the car holds the player back and counts on the car (2, 4, 6); the fourth
        // (8 >= 7) sets him sliding past it (action mode 1). One step a frame.
        place(game, 370, 366);
        // steps[0] counts frames in which the car holds him back; steps[1] records the number of
        // the step that started the slide.
        final int[] steps = {0, 0};
        walk(game, GameHarness.RIGHT, 80, new Until() {
            public boolean reached() {
                if (Actor.actionMode == 1 && steps[1] == 0) {
                    // Set once: the blocked steps so far plus the current one.
                    steps[1] = steps[0] + 1;
                }
                if (car.actionPhase > 0) {
                    steps[0]++;
                }
                // 445 is past the car's box, which ends at x 439.
                return x() > 445 && Actor.actionMode == 0;
            }
        });
        assertEquals("three blocked steps held the player", 3, steps[0]);
        assertEquals("the fourth slid him past the car", 4, steps[1]);
        assertTrue(x() > 439);
        assertEquals("the car stays", carX, car.posX);
    }

    @Test
    public void aStepBlockedOutsideThePortalRectangleDoesNotWarp() throws Exception {
        GameHarness game = new GameHarness();
        // Blocked by the wall east of the pavement's portal (x 256..304): no warp.
        place(game, 340, 335);
        game.hold(GameHarness.UP, 20);
        assertTrue("still at the wall foot", y() >= 320 && y() < 340 && x() > 304);
    }

    @Test
    public void aPortalArrivingEastLandsTwoWidthsPastItsTarget() throws Exception {
        GameHarness game = new GameHarness();
        // The grass strip's portal (centre x 80, 32 wide) turned west: the arrival quarter is 0.
        Game.portalRects[5][2] = 2;
        place(game, 280, 335);
        walk(game, GameHarness.UP, 40, new Until() {
            public boolean reached() {
                return y() > 400;
            }
        });
        assertEquals(80 + 2 * 32, x());
        assertEquals(504, y());
    }
}
