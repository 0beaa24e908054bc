import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: actors collide with each other instead of passing through. */
public class CollisionTest {
    @Test
    public void aWalkingPlayerIsStoppedByAWalkingPedestrian() throws Exception {
        GameHarness game = new GameHarness();
        game.frames(2);
        Actor ped = GameHarness.find(4, 392, 340);
        // The pedestrian sets off east along the pavement to its nearest waypoint (480,336); the
        // player walks head-on at it from 40 px ahead. The player's probe meets its 14 px box:
        // the player stops, steps aside and goes by, never inside it. (The pedestrian turns to
        // it, unless its own random ambush roll came first.)
        Game.player.posX = ped.posX + MathUtil.toFixed(40);
        boolean stopped = false;
        game.canvas.keyPressed(GameHarness.LEFT);
        for (int i = 0; i < 60; i++) {
            int x = Game.player.posX;
            game.frames(1);
            int dx = MathUtil.fromFixed(Game.player.posX - ped.posX);
            int dy = MathUtil.fromFixed(Game.player.posY - ped.posY);
            // 7 px is half the 14 px box. Being inside means under 7 px on both axes.
            assertTrue("inside the pedestrian at " + dx + "," + dy, Math.abs(dx) >= 7 || Math.abs(dy) >= 7);
            // A frame with no change in x counts as the stop.
            stopped |= Game.player.posX == x;
        }
        game.canvas.keyReleased(GameHarness.LEFT);
        assertTrue("the player stopped at the pedestrian", stopped);
        // Ending more than 14 px west of the pedestrian means the player got past its box.
        assertTrue("the player went by", Game.player.posX < ped.posX - MathUtil.toFixed(14));
    }

    @Test
    public void aCarSeesThePedestrianAtTheHeadOfTheActorList() throws Exception {
        GameHarness game = new GameHarness();
        // Placed so the car at (960, 376) and the spot where the pedestrian spawns come into view.
        Game.player.posX = MathUtil.toFixed(760);
        Game.player.posY = MathUtil.toFixed(330);
        Game.centerOn(Game.player.posX, Game.player.posY);
        game.frames(2);
        Actor car = GameHarness.find(3, 960, 376);
        // The newest actor heads the main list; the car's scan must not start after it.
        Actor ped = Game.spawnActor(880, 378, 1, 0, -1);
        assertSame(ped, Actor.firstActor);
        // A new unit (mode 0) acts only once its caller starts it, but an actor from the pool
        // still carries aiActive from an ambient life and would walk off the road: it stands.
        ped.aiActive = false;
        game.frames(130);
        // The pedestrian stands at x 880. A car x above 892 keeps the car east of it.
        assertTrue("the car stays behind the pedestrian", MathUtil.fromFixed(car.posX) > 892);
        // Health still at 40 shows that the car never hit it.
        assertEquals(40, ped.stats[0]);
    }

    @Test
    public void aFrameFlippedInYFlipsTheHitBox() throws Exception {
        GameHarness game = new GameHarness();
        game.frames(2);
        Actor car = GameHarness.find(2, 420, 364);
        // Turned up-right, the parked car shows frame 2 with its front corner at (21,-6); drawn
        // from a record flipped in y, that corner is at (21,6).
        car.state[1] = 2;
        // This flips only record 2 in y. The frames after it rebuild the hit box from that record.
        car.sprite.frame.flipFlags[2] = 2;
        game.frames(2);
        // Vertices 2 and 3 are the x and y of that corner in world pixels: (441, 370) after the
        // flip.
        assertEquals(420 + 21, car.hitboxVertices[2]);
        assertEquals(364 + 6, car.hitboxVertices[3]);
    }
}
