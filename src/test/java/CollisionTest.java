import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: actors collide with each other instead of passing through. */
public class CollisionTest {
    private static Actor find(int type, int x, int y) {
        for (Actor a = Actor.firstActor; a != null; a = a.nextActor) {
            if (a.stats[0] != -1 && a.state[0] == type && MathUtil.fromFixed(a.posX) == x
                    && MathUtil.fromFixed(a.posY) == y) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void aWalkingPlayerIsStoppedByAStandingPedestrian() throws Exception {
        GameHarness game = new GameHarness();
        game.frames(2);
        Actor ped = find(4, 392, 340);
        // Walking at the pedestrian's line, the player's probe meets its 14 px box: the player
        // stops (then steps aside) and never stands inside it; the pedestrian turns to it.
        game.canvas.keyPressed(GameHarness.RIGHT);
        for (int i = 0; i < 100; i++) {
            game.frames(1);
            int x = MathUtil.fromFixed(Game.player.posX);
            int y = MathUtil.fromFixed(Game.player.posY);
            assertTrue("inside the pedestrian at " + x + "," + y, y >= 347 || x + 7 < 385);
        }
        game.canvas.keyReleased(GameHarness.RIGHT);
        assertEquals(45, ped.state[6]);
        assertEquals(392, MathUtil.fromFixed(ped.posX));
    }

    @Test
    public void aCarSeesThePedestrianAtTheHeadOfTheActorList() throws Exception {
        GameHarness game = new GameHarness();
        Game.player.posX = MathUtil.toFixed(760);
        Game.player.posY = MathUtil.toFixed(330);
        Game.centerOn(Game.player.posX, Game.player.posY);
        game.frames(2);
        Actor car = find(3, 960, 376);
        // The newest actor heads the main list; the car's scan must not start after it.
        Actor ped = Game.spawnActor(880, 378, 1, 0, -1);
        assertSame(ped, Actor.firstActor);
        game.frames(130);
        assertTrue("the car stays behind the pedestrian", MathUtil.fromFixed(car.posX) > 892);
        assertEquals(40, ped.stats[0]);
    }
}
