import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7 (issue 13): driving the player's car with the keys. */
public class DrivingTest {
    /** From the start: the hero walks to the parked car and takes it. */
    static Actor enterCar(GameHarness game) throws Exception {
        game.enterParkedCar();
        // The people near the start (walking pedestrians, the orbit-and-shoot attacker) would
        // run into the car or shoot it; this class is about driving, so they are taken away.
        for (Actor a = Actor.firstActor; a != null; a = a.nextActor) {
            // Actors in state 4 are the people near the start.
            if (a.state[0] == 4) {
                a.returnToPool();
            }
        }
        return Game.player;
    }

    /** Holds right until the heading is in the south bucket; on release it snaps to 64. */
    static void turnSouth(GameHarness game, Actor car) throws Exception {
        game.canvas.keyPressed(GameHarness.RIGHT);
        // heading is fixed point, with 0 east and 64 south. Holding until 56 reaches the south
        // bucket, and the frame after the release snaps it to 64.
        for (int i = 0; i < 60 && MathUtil.fromFixed(car.heading) < 56; i++) {
            game.frames(1);
        }
        game.canvas.keyReleased(GameHarness.RIGHT);
        game.frames(1);
    }

    @Test
    public void theCarAcceleratesTurnsCrashesIntoAWallAndBrakes() throws Exception {
        GameHarness game = new GameHarness();
        Actor car = enterCar(game);
        int x = car.posX;
        game.hold(GameHarness.UP, 40);
        assertTrue("accelerated", car.speed > 500);
        assertTrue("moved east", car.posX > x);

        // Right turns the car clockwise, from east towards south.
        turnSouth(game, car);
        assertEquals("turned south", 64, MathUtil.fromFixed(car.heading));

        // South over the kerb and the grass into the building wall at y 512. Road (terrain 0) to
        // pavement (terrain 1) at y 416 is a hard bump in the bump table: it locks the controls.
        int hp = car.stats[0];
        int topGear = 0;
        int lockedAt = -1;
        game.canvas.keyPressed(GameHarness.UP);
        // This ends on the first frame the crash lowers health, after at most 200 frames.
        for (int i = 0; i < 200 && car.stats[0] == hp; i++) {
            game.frames(1);
            topGear = Math.max(topGear, car.state[17]);
            // 0xFF means every control is locked. Only the first locked frame's y is kept.
            if (lockedAt < 0 && Actor.controlLockMask == 0xFF) {
                lockedAt = MathUtil.fromFixed(car.posY);
            }
        }
        game.canvas.keyReleased(GameHarness.UP);
        assertTrue("the bump locked the controls", lockedAt >= 0);
        // The terrain changes at y 416, and this window allows for the speed carrying the car a
        // little either side.
        assertTrue("at the kerb", lockedAt >= 400 && lockedAt < 440);
        assertTrue("changed up a gear", topGear >= 2);
        assertTrue("the crash damaged the car", car.stats[0] < hp);
        assertTrue("stopped at the wall", MathUtil.fromFixed(car.posY) < 512);

        // Holding down while moving only brakes. Reversing needs a fresh press.
        game.hold(GameHarness.DOWN, 80);
        assertEquals("braked to a stop", 0, car.speed);

        // A new press of down reverses west; steering right swings the rear into the south wall,
        // and the car scrapes along it backwards: the contacts never raise its health.
        hp = car.stats[0];
        int most = hp;
        game.canvas.keyPressed(GameHarness.DOWN);
        // The car reverses for 30 frames before steering, so it has room to swing into the wall.
        game.frames(30);
        game.canvas.keyPressed(GameHarness.RIGHT);
        for (int i = 0; i < 150; i++) {
            game.frames(1);
            most = Math.max(most, car.stats[0]);
        }
        game.canvas.keyReleased(GameHarness.RIGHT);
        game.canvas.keyReleased(GameHarness.DOWN);
        // Within 14 px of the wall at y 512.
        assertTrue("against the wall", MathUtil.fromFixed(car.posY) > 498);
        assertEquals("backing into the wall raised no health", hp, most);
    }

    @Test
    public void afterStoppingANewPressOfDownReverses() throws Exception {
        GameHarness game = new GameHarness();
        Actor car = enterCar(game);
        game.hold(GameHarness.UP, 30);
        // The first hold of down only brakes. hold releases the key, so the next hold is a new
        // press that selects reverse.
        game.hold(GameHarness.DOWN, 60);
        assertEquals("held down only brakes", 0, car.speed);
        int x = car.posX;
        game.hold(GameHarness.DOWN, 30);
        assertEquals("reverse gear", -1, car.state[17]);
        assertTrue("backed away west", car.posX < x);
    }

    @Test
    public void theCarFollowsASlopeToTheFarEndOfTheLinkedShape() throws Exception {
        GameHarness game = new GameHarness();
        Actor car = enterCar(game);
        // Cell type 7 (x 512..767) gets a slope: a 32-wide shape on the road, linked to one 128
        // wide, 64 px east and 8 px lower. The car east along it goes 1 px down for 8 until x 704.
        Game.tileShapes[7] = new short[] {0, 96, 32, 48, 1, 64, 104, 128, 48, 1};
        game.canvas.keyPressed(GameHarness.UP);
        // This runs past x 704, where the descent ends, for at most 400 frames.
        for (int i = 0; i < 400 && car.posX < MathUtil.toFixed(720); i++) {
            game.frames(1);
        }
        game.canvas.keyReleased(GameHarness.UP);
        assertTrue("24 px down from y 364", MathUtil.fromFixed(car.posY) >= 385);
    }

    @Test
    public void whileSteeringIsFrozenASlowCarKeepsItsHeading() throws Exception {
        GameHarness game = new GameHarness();
        Actor car = enterCar(game);
        game.hold(GameHarness.UP, 5);
        // A speed up to half of speedTable[level][2] counts as slow.
        assertTrue("slow: half the turn rate", car.speed > 0 && car.speed <= Actor.speedTable[car.level][2] / 2);
        // steerFreezeTime is static, so it is put back to 0 at once, before the assertion and the
        // next test.
        Actor.steerFreezeTime = 5000;
        game.hold(GameHarness.RIGHT, 20);
        Actor.steerFreezeTime = 0;
        // Heading 0 is east, which is where the car faced on entering.
        assertEquals("still heading east", 0, car.heading);
    }
}
