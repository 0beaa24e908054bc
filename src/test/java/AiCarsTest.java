import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9 (issue 15): cars the game drives follow the road segments and the level's route, and chase. */
public class AiCarsTest {
    /** Moves the player 8 px a frame towards (x, y) with the camera, so spawns come as on a walk. */
    static void walkTo(GameHarness game, int x, int y) throws Exception {
        int px = MathUtil.fromFixed(Game.player.posX);
        int py = MathUtil.fromFixed(Game.player.posY);
        // Each axis moves at most 8 px a frame, and the walk ends only when both coordinates are
        // reached exactly.
        while (px != x || py != y) {
            px += Math.max(-8, Math.min(8, x - px));
            py += Math.max(-8, Math.min(8, y - py));
            Game.player.posX = MathUtil.toFixed(px);
            Game.player.posY = MathUtil.toFixed(py);
            // The camera follows every step, so cells enter the view one at a time as on a real
            // walk.
            Game.scrollTo(px, py, 0, 0);
            game.frames(1);
        }
    }

    /** The driven car (state 3) with the given route (-1 none) and police flag. */
    static Actor car(int route, boolean police) {
        for (Actor a = Actor.firstActor; a != null; a = a.nextActor) {
            // The flag 0x20 marks a police car. This returns the first match in list order, or
            // null if none has spawned.
            if (a.state[0] == 3 && a.state[2] == route && ((a.flags & 0x20) != 0) == police) {
                return a;
            }
        }
        return null;
    }

    /** The police car of cell 7 driving (action 13) to the point (dx, dy) px from where it stands. */
    static Actor policeDrivingTo(GameHarness game, int dx, int dy) throws Exception {
        walkTo(game, 640, 340);
        Actor police = car(-1, true);
        // The target is relative to where the car stands, in fixed point like posX.
        police.targetX = police.posX + MathUtil.toFixed(dx);
        police.targetY = police.posY + MathUtil.toFixed(dy);
        police.setAction((byte) 13, null);
        return police;
    }

    @Test
    public void aCarOnTheLevelsRouteDrivesAlongItByItselfAndTakesTheNextPairAtTheJunction() throws Exception {
        GameHarness game = new GameHarness();
        // This walk brings the car of route 0 into spawn range. Two more frames let it spawn.
        walkTo(game, 740, 340);
        game.frames(2);
        Actor car = car(0, false);
        assertNotNull("the car of route 0 spawned", car);
        int x = car.posX;
        game.frames(100);
        assertEquals("still a driven car", 3, car.state[0]);
        assertEquals("heading for the route's first element, the junction (cell 6)", 6, car.state[5]);
        // Facing 8 is west in the 16-step numbering, where 0 is east and 4 is north.
        assertEquals(8, car.state[1]);
        assertTrue("drove west by itself", car.posX < x - MathUtil.toFixed(30));
        int y = MathUtil.fromFixed(car.posY);
        assertTrue("stayed on the road", y >= 352 && y < 416);

        // At the junction it takes the route's next pair.
        car.posX = MathUtil.toFixed(670);
        car.posY = MathUtil.toFixed(368);
        game.frames(60);
        // The route is read in pairs, so the index moves from 0 to 2.
        assertEquals("next route pair", 2, car.state[16]);
        assertEquals("bound for cell 2, north of the junction", 2, car.state[5]);
        assertEquals("wants to turn north", 4, car.state[15]);
    }

    @Test
    public void aCarWithoutARouteIsPutOnTheRoadAndFollowsIt() throws Exception {
        GameHarness game = new GameHarness();
        walkTo(game, 560, 340);
        // This is done in two legs, east first and then south, so the spawn checks follow the
        // road.
        walkTo(game, 560, 470);
        game.frames(2);
        Actor car = car(-1, false);
        assertNotNull("the traffic car of cell 10 spawned", car);
        assertEquals("heads north to the cell's road element", 4, car.state[15]);
        int y = car.posY;
        game.frames(120);
        assertEquals(3, car.state[0]);
        assertTrue("drove north along the road", car.posY < y - MathUtil.toFixed(30));
        int x = MathUtil.fromFixed(car.posX);
        assertTrue("on the road", x >= 576 && x < 640);
    }

    @Test
    public void aPoliceCarChasesThePlayerWhenWantedAndGivesUpWhenNot() throws Exception {
        GameHarness game = new GameHarness();
        walkTo(game, 640, 340);
        game.frames(2);
        Actor police = car(-1, true);
        assertNotNull("the police car of cell 7 spawned", police);
        assertEquals("not chasing while not wanted", 0, police.state[6]);
        // Wanted while it still stands where it spawned. (A car already rolling in gear 0 takes
        // the chase's first down step into reverse gear and then backs after the player.)
        assertEquals(0, police.speed);
        int gap = police.approxDistanceToUnit(Game.player);
        Actor.setCombatPhase(2);
        // From a stop it backs a little, then shifts into first gear and drives at the player
        // (a few seconds).
        for (int i = 0; i < 300 && police.approxDistanceToUnit(Game.player) >= gap - MathUtil.toFixed(30); i++) {
            game.frames(1);
        }
        assertEquals("chasing (action 9)", 9, police.state[6]);
        assertTrue("drew closer to the player", police.approxDistanceToUnit(Game.player) < gap - MathUtil.toFixed(30));
        // Game.alertLevel is static, so clearing it here also ends the wanted state seen by the
        // car.
        Game.alertLevel = 0;
        game.frames(10);
        assertEquals("back to driving (action 13)", 13, police.state[6]);
    }

    @Test
    public void aCarDrivingToAPointFarNorthSteersNorth() throws Exception {
        GameHarness game = new GameHarness();
        Actor police = policeDrivingTo(game, 0, -300);
        game.frames(20);
        assertEquals("wants to turn north, towards the point", 4, police.state[15]);
    }

    @Test
    public void aCarTurnsTheShortWayToItsPoint() throws Exception {
        GameHarness game = new GameHarness();
        // direction 15, a step south of east, from facing 1: two steps back through 0
        Actor police = policeDrivingTo(game, 200, 100);
        // Set after setAction so the turn starts from facing 1.
        police.setDirection(1);
        for (int i = 0; i < 60 && police.state[1] == 1; i++) {
            game.frames(1);
        }
        // From 1 to 15 is 2 steps back through 0 but 14 steps forward, as the 16 directions wrap.
        assertEquals("turned towards 0, not 2", 0, police.state[1]);
    }
}
