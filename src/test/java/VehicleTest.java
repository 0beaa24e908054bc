/*
 * Checks entering and leaving a car with the select key by tapping it and running frames through
 * GameHarness. Near the parked car, a tap starts a take-over (action mode 11), and once it
 * finishes the car becomes Game.player while the hero waits in Game.partnerUnit. A second tap
 * swaps control back and clears partnerUnit and Actor.playerUnit. Further cases cover a tap with
 * no car in reach, a take-over whose target is cleared, and leaving a car that is still moving.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6 (issue 12): entering and leaving a vehicle with the select key. */
public class VehicleTest {
    static final int SELECT = -6;

    @Test
    public void selectTakesTheParkedCarAndSelectAgainLeavesIt() throws Exception {
        GameHarness game = new GameHarness();
        Actor hero = Game.player;
        game.walkToCar();
        game.tap(SELECT);
        assertEquals("the take-over started", 11, Actor.actionMode);
        game.waitForCar(150);
        Actor car = Game.player;
        assertEquals("the player drives the car", 2, car.state[0]);
        assertSame("the hero is parked", hero, Game.partnerUnit);
        assertSame(car, Actor.playerUnit);

        game.tap(SELECT);
        game.frames(2);
        assertSame("the hero is back in control", hero, Game.player);
        assertNull(Game.partnerUnit);
        assertNull(Actor.playerUnit);
        assertEquals(1, hero.state[0]);
        // Positions are fixed-point, so the 48 px bound is converted with toFixed; gap > 0 shows
        // the hero was not left on the car's own spot.
        int gap = Actor.approxMagnitude(hero.posX - car.posX, hero.posY - car.posY);
        assertTrue("on foot beside the car", gap > 0 && gap < MathUtil.toFixed(48));
    }

    @Test
    public void selectWithNoCarInReachDoesNothing() throws Exception {
        GameHarness game = new GameHarness();
        Actor hero = Game.player;
        int x = hero.posX;
        game.tap(SELECT);
        game.frames(10);
        assertSame(hero, Game.player);
        assertNull(hero.altTarget);
        assertEquals(0, Actor.actionMode);
        assertEquals(x, hero.posX);
        assertNull(Game.partnerUnit);
    }

    @Test
    public void aTakeOverWhoseCarIsGoneEnds() throws Exception {
        GameHarness game = new GameHarness();
        game.walkToCar();
        game.tap(SELECT);
        assertEquals(11, Actor.actionMode);
        // Clearing altTarget takes the car away from the take-over under way; one frame later the
        // mode must be back at 0.
        Game.player.altTarget = null;
        game.frames(1);
        assertEquals("back on foot", 0, Actor.actionMode);
    }

    @Test
    public void leavingAMovingCarBrakesItFirst() throws Exception {
        GameHarness game = new GameHarness();
        Actor car = game.enterParkedCar();
        game.hold(GameHarness.UP, 30);
        assertTrue(car.speed > 0);
        game.tap(SELECT);
        assertSame("still driving while the car moves", car, Game.player);
        // carExitState 2 marks the exit as pending while the car still has speed; the loop then
        // waits up to 100 frames for the swap.
        assertEquals(2, Actor.carExitState);
        for (int i = 0; i < 100 && Game.player == car; i++) {
            game.frames(1);
        }
        assertEquals("stopped before the hero got out", 0, car.speed);
        assertEquals(1, Game.player.state[0]);
    }
}
