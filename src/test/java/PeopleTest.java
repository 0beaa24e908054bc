import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10 (issue 16): pedestrians and police on foot. */
public class PeopleTest {
    /**
     * Converts a fixed-point coordinate to whole pixels, so spawn points can be compared in
     * pixels.
     */
    static int pixels(int fixed) {
        return MathUtil.fromFixed(fixed);
    }

    @Test
    public void pedestrianWalksItsWaypointsFleesWhenHitAndDiesWithLoot() throws Exception {
        GameHarness game = new GameHarness();
        // Face the pavement to the right, where a pedestrian spawns at 392,340 ahead of the player.
        game.hold(GameHarness.RIGHT, 2);
        game.frames(40);
        Actor ped = GameHarness.person(false, 392, 340);
        assertNotNull("a pedestrian spawned ahead", ped);
        assertEquals("it patrols (action 0)", 0, ped.state[6]);
        assertTrue("it has a waypoint of its cell type", ped.state[5] > 0);
        assertTrue("it walks from its spawn point", Math.abs(pixels(ped.posX) - 392) + Math.abs(pixels(ped.posY) - 340) > 10);

        int before = ped.approxDistanceToUnit(Game.player);
        // Shift binds tighter than |, so the code is 13 in the low byte and 10 in the byte above,
        // 2573 in all; this hit leaves stats[0] at 30.
        ped.actOn(13 | 10 << 8, Game.player);
        assertEquals(30, ped.stats[0]);
        // Twenty frames give it time to switch to fleeing and open distance from the player.
        game.frames(20);
        assertEquals("hit, it flees (action 7)", 7, ped.state[6]);
        assertTrue("running away from the player", ped.approxDistanceToUnit(Game.player) > before);

        // A 40 in the upper byte is more than the 30 left, so this hit kills it.
        ped.actOn(13 | 40 << 8, Game.player);
        game.frames(5);
        assertEquals("it died", 6, ped.state[0]);
        Actor loot = null;
        // Scans the main list; if more than one actor matches, the last one found is kept.
        for (Actor a = Actor.firstActor; a != null; a = a.nextActor) {
            // Loot of state 7 is matched within 2 px across but 40 px vertically of where the body
            // lies.
            if (a.state[0] == 7 && Math.abs(a.posX - ped.posX) <= MathUtil.toFixed(2)
                    && Math.abs(a.posY - ped.posY) <= MathUtil.toFixed(40)) {
                loot = a;
            }
        }
        assertNotNull("it dropped loot where it fell", loot);
        assertTrue("worth something", loot.stats[9] > 0);
    }

    @Test
    public void aPedestrianSpawnedFromThePoolCarriesLootAgain() throws Exception {
        GameHarness game = new GameHarness();
        game.frames(2);
        Actor ped = GameHarness.person(false, 392, 340);
        ped.actOn(13 | 40 << 8, Game.player);
        game.frames(5);
        // After the drop, state[8] is -1; spawning from the pool must reset it.
        assertEquals("its drop is spent", -1, ped.state[8]);
        // released and reused by the next pedestrian the spawn lists bring in
        ped.returnToPool();
        // The released actor is on top of the pool, so this spawn takes that same object.
        Actor again = Game.spawnActor(392, 340, 1, 2, -1);
        assertSame(ped, again);
        assertEquals("it carries cash again", 0, again.state[8]);
    }

    @Test
    public void pedestrianBehindThePlayerDespawnsOnceOutOfReach() throws Exception {
        GameHarness game = new GameHarness();
        game.hold(GameHarness.RIGHT, 2);
        game.frames(30);
        Actor ped = GameHarness.person(false, 392, 340);
        assertNotNull(ped);
        assertTrue("ahead, it lives and walks", ped.posX > MathUtil.toFixed(392));
        // Turned away, the pedestrian about 190 px off is behind the player, past the half-cell
        // reach kept behind him: it is released (and at most spawned afresh at its spawn point).
        game.hold(GameHarness.LEFT, 2);
        game.frames(2);
        // Within two frames it may already be back at its spawn point, standing, so either outcome
        // counts as released.
        assertTrue("released", ped.stats[0] == -1
                || ped.posX == MathUtil.toFixed(392) && ped.posY == MathUtil.toFixed(340) && ped.speed == 0);
    }

    @Test
    public void aPedestrianCutOffFromItsTargetWalksBackToItsPathEntry() throws Exception {
        GameHarness game = new GameHarness();
        game.frames(2);
        // The player is on the grass behind the low roof, out of reach from the road.
        Game.player.posX = MathUtil.toFixed(150);
        Game.player.posY = MathUtil.toFixed(120);
        // Spawned on the road at (60, 380), away from the player on the grass.
        Actor ped = Game.spawnActor(60, 380, 1, 2, -1);
        ped.setAction((byte) 30, Game.player);
        // Its chosen path entry, the cell's stand spot, in pixels.
        ped.pathEntryX = 128;
        ped.pathEntryY = 346;
        int before = ped.approxDistanceToPoint(MathUtil.toFixed(128), MathUtil.toFixed(346));
        game.frames(40);
        // It must have closed at least 20 px on the entry within the 40 frames.
        assertTrue("it walks to the entry",
                ped.approxDistanceToPoint(MathUtil.toFixed(128), MathUtil.toFixed(346)) < before - MathUtil.toFixed(20));
    }

    @Test
    public void policeOfficerChasesAWantedPlayerAndArrestsHimAndTheLevelStartsAgain() throws Exception {
        GameHarness game = new GameHarness();
        game.frames(5);
        Actor cop = GameHarness.person(true, 400, 432);
        assertNotNull("a police officer spawned", cop);
        // The player strikes the officer: a crime, the player is wanted (WantedLevelTest).
        cop.actOn(13 | 5 << 8, Game.player);
        int frames = 0;
        // Flag 0x2000 on the player means he is held for arrest; the chase is capped at 300
        // frames.
        while ((Game.player.flags & 0x2000) == 0 && frames < 300) {
            game.frames(5);
            frames += 5;
        }
        // Looked up afresh after the chase rather than kept from before.
        cop = GameHarness.person(true);
        assertNotNull(cop);
        assertEquals("the officer goes after the player (action 9)", 9, cop.state[6]);
        assertTrue("he caught up with the player", cop.approxDistanceToUnit(Game.player) <= MathUtil.toFixed(60));
        assertTrue("and holds him for arrest", (Game.player.flags & 0x2000) != 0);

        // The arrest ends play; the officer stays beside him, and the end phase runs out all the
        // same (LevelChangeTest).
        Actor arrested = Game.player;
        // The level restart brings in a new player object; the loop stops then, or after 400
        // frames.
        for (int i = 0; i < 400 && Game.player == arrested; i++) {
            game.frames(1);
        }
        assertEquals(0, Game.endPhase);
        assertEquals("no wanted level", 0, Game.alertLevel);
        LevelChangeTest.assertAtStart(200, 340);
    }

    @Test
    public void aStruckPersonOnTheActionSheetReportsTheHitCode() throws Exception {
        GameHarness game = new GameHarness();
        game.frames(2);
        Actor ped = GameHarness.person(false, 392, 340);
        // Flagged as setup flags actions 32 to 41 (sheet 19, 5 frames a facing), facing 1.
        ped.flags |= Integer.MIN_VALUE;
        ped.state[1] = 1;
        ped.actOn(13 | 5 << 8, Game.player);
        game.frames(1);
        // One frame after the hit, the frame shown is 28.
        assertEquals("hit (28)", 28, Actor.getAnimFrame(ped));
    }
}
