import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12 (issue 18): breakable props, the ramp's flight and landing, the landing-zone bonus. */
public class PropsTest {
    /** Puts the stopped car at pixel (x, y) with the heading byte given, the camera on it. */
    static void place(GameHarness game, Actor car, int x, int y, int heading) throws Exception {
        // Position, heading and facing are set together so that drawing and movement agree from
        // the first frame.
        car.posX = MathUtil.toFixed(x);
        car.posY = MathUtil.toFixed(y);
        car.heading = MathUtil.toFixed(heading);
        // savedAngle is kept equal to heading, so nothing turns the car back.
        car.savedAngle = car.heading;
        // Heading byte to one of 16 facings: 192 gives 64 / 16 = 4; 64 gives 12; 0 gives 16 & 15 =
        // 0.
        car.state[1] = (byte) ((256 - heading) / 16 & 15);
        car.speed = 0;
        // Centring the camera decides what counts as on screen for breaking and restoring.
        Game.centerOn(car.posX, car.posY);
        game.frames(2);
    }

    /** Drives the car ahead until a ramp has launched it and it has landed, at most 400 frames. */
    static boolean driveOverRamp(GameHarness game, Actor car) throws Exception {
        boolean flew = false;
        game.canvas.keyPressed(GameHarness.UP);
        // flew stays true once set, so the loop ends on the first frame after landing; if the car
        // never flies, it runs all 400 frames and returns false.
        for (int i = 0; i < 400 && (!flew || car.isAirborne); i++) {
            game.frames(1);
            flew |= car.isAirborne;
        }
        game.canvas.keyReleased(GameHarness.UP);
        return flew;
    }

    /** The placed object of state 5 at pixel (x, y), or null. */
    static Actor unitAt(int x, int y) {
        // Searches the per-cell lists, not the main list; the first exact whole-pixel match in
        // cell order wins.
        for (int c = 0; c < Actor.cellActorLists.length; c++) {
            for (Actor a = Actor.cellActorLists[c]; a != null; a = a.nextActor) {
                if (MathUtil.fromFixed(a.posX) == x && MathUtil.fromFixed(a.posY) == y) {
                    return a;
                }
            }
        }
        return null;
    }

    @Test
    public void aCarBreaksThePropWhichComesBackAfterSixteenSecondsOffScreenAndJumpsTheRampIntoTheLandingZone() throws Exception {
        GameHarness game = new GameHarness();
        // Taken before entering the car, so the assertion shows that frames advance the clock.
        int clock = Actor.effectClock;
        Actor car = game.enterParkedCar();
        assertTrue("the frame loop runs the launch clock", Actor.effectClock > clock);
        place(game, car, 440, 400, 192);
        Actor prop = unitAt(440, 330);
        assertNotNull(prop);
        game.canvas.keyPressed(GameHarness.UP);
        for (int i = 0; i < 150 && prop.breakState == 0; i++) {
            game.frames(1);
        }
        game.canvas.keyReleased(GameHarness.UP);
        assertEquals("the prop broke", 1, prop.breakState);
        Actor debris = prop.linkedPartner;
        assertNotNull(debris);
        int y = debris.posY;
        game.frames(5);
        assertTrue("the debris flies away from the car", debris.posY < y);
        for (int i = 0; i < 100 && prop.linkedPartner != null; i++) {
            game.frames(1);
        }
        assertNull("the debris came down and went", prop.linkedPartner);
        // As if the launch clock had run 16 s since the break.
        prop.breakTime -= 16000;
        game.frames(3);
        // The prop is still on screen, so it stays broken even though its time has passed.
        assertEquals("not while it is on screen", 1, prop.breakState);
        // Moving the car and camera away takes the prop off screen.
        place(game, car, 620, 200, 192);
        game.frames(3);
        assertEquals("restored off screen", 0, prop.breakState);
        // Once restored, its flags are 0x81 again.
        assertEquals(0x81, prop.flags);

        // North onto the ramp on the road above the junction.
        place(game, car, 592, 420, 192);
        Actor ramp = unitAt(588, 260);
        assertNotNull(ramp);
        assertTrue("the ramp launched the car", driveOverRamp(game, car));
        assertFalse("the car landed", car.isAirborne);
        assertTrue("north of the ramp", MathUtil.fromFixed(car.posY) < 240);
        assertEquals("the landing zone paid", 1, Game.zonesCleared);
        assertNull(car.chained);
    }

    @Test
    public void theRampTakesOnlyCarsComingUpItsLowSide() throws Exception {
        GameHarness game = new GameHarness();
        Actor car = game.enterParkedCar();
        assertNotNull("the ramp is out", unitAt(588, 260));
        // Facing south, the car meets the ramp's top edge.
        place(game, car, 592, 150, 64);
        int hp = car.stats[0];
        boolean taken = false;
        game.canvas.keyPressed(GameHarness.UP);
        for (int i = 0; i < 250 && MathUtil.fromFixed(car.posY) < 300; i++) {
            game.frames(1);
            // A bounce or any time airborne counts as the ramp taking the car.
            taken |= car.bounceCount != 0 || car.isAirborne;
        }
        game.canvas.keyReleased(GameHarness.UP);
        assertFalse("not taken from the high side", taken);
        assertTrue("it crashed into the ramp instead", car.stats[0] < hp);
    }

    @Test
    public void aRampTurnedEastLandsTheCarOnThePavementItsBodyIsOver() throws Exception {
        GameHarness game = new GameHarness();
        Actor car = game.enterParkedCar();
        // The ramp turned to take cars driving east (its left side low), on the road's north lane.
        Actor ramp = unitAt(588, 260);
        ramp.posX = MathUtil.toFixed(540);
        ramp.posY = MathUtil.toFixed(358);
        ramp.state[1] = 2;
        // Rebuilt after moving and turning, so collisions use the ramp's new place.
        Actor.updateHitPolygon(ramp);
        place(game, car, 440, 358, 0);
        assertTrue("the ramp launched the car", driveOverRamp(game, car));
        // Layer 1 is the pavement level.
        assertEquals("it came down on the pavement, a level above the road", 1, car.layer);
    }
}
