import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5 (issue 11): bare-handed, the attack key runs the melee combo and the dash. */
public class MeleeTest {
    /**
     * The pedestrian spawned at (392, 340) in the shipped level, after walking right to gap px from
     * it. The people about are held still (aiActive off) until struck: the pedestrian would walk
     * its waypoints onto the road, off the player's layer, the officer would walk nearer and become
     * the target, and the orbit-and-shoot attacker's shots turn the player about; these tests are
     * about the player's strikes.
     */
    private static Actor walkTowardPedestrian(GameHarness game, int gap) throws Exception {
        game.frames(2);
        Actor ped = GameHarness.find(4, 392, 340);
        GameHarness.holdPeopleStill();
        game.canvas.keyPressed(GameHarness.RIGHT);
        // Stops once the gap (the posX difference >> 8) is no more than gap, or after 120 frames.
        for (int i = 0; i < 120 && (ped.posX - Game.player.posX) >> 8 > gap; i++) {
            game.frames(1);
        }
        game.canvas.keyReleased(GameHarness.RIGHT);
        game.frames(1);
        return ped;
    }

    /** Runs frames until the player's melee step is back to idle, at most n frames. */
    private static void untilIdle(GameHarness game, int n) throws Exception {
        for (int i = 0; i < n && Game.player.aiState != 0; i++) {
            game.frames(1);
        }
    }

    @Test
    public void repeatedPressesNextToAPedestrianChainTheCombo() throws Exception {
        GameHarness game = new GameHarness();
        Actor ped = walkTowardPedestrian(game, 26);
        assertNotNull(ped);
        game.tap(GameHarness.FIRE);
        assertEquals("melee mode", 7, Actor.actionMode);
        assertTrue("the pedestrian is the target", Game.player.target == ped);
        int hp = ped.stats[0];
        for (int step = 0; step < 3; step++) {
            // the strike lands, then the next press during the follow-through chains the next
            for (int i = 0; i < 60 && Game.player.aiState == 1; i++) {
                game.frames(1);
            }
            assertEquals("combo step", step, Game.player.comboStep);
            // Each strike of the combo takes comboDamage off.
            assertEquals("strike " + step + " landed", hp - Game.comboDamage, ped.stats[0]);
            hp = ped.stats[0];
            game.tap(GameHarness.FIRE);
            // Wait for the chained strike to begin.
            for (int i = 0; i < 60 && Game.player.aiState != 1; i++) {
                game.frames(1);
            }
        }
        assertEquals("chained to step 3", 3, Game.player.comboStep);
        untilIdle(game, 150);
        assertEquals("the combo winds down without presses", 0, Game.player.aiState);
    }

    @Test
    public void aDashHitsOnceAndKnocksTheTargetBack() throws Exception {
        GameHarness game = new GameHarness();
        Actor ped = walkTowardPedestrian(game, 62);
        game.tap(GameHarness.FIRE);
        assertEquals("dashing", 4, Game.player.aiState);
        untilIdle(game, 100);
        // The pedestrian starts with 40 health; one dash takes dashDamage off it once.
        assertEquals("just one dash strike landed", 40 - Game.dashDamage, ped.stats[0]);
        // The dash leaves the target 24 px beyond the player.
        assertEquals("knocked to the far side", (Game.player.posX >> 8) + 24, ped.posX >> 8);
    }

    @Test
    public void aTapAtADistantTargetStrikesTheAirAndHoldingRunsAtIt() throws Exception {
        GameHarness game = new GameHarness();
        // 102 px is beyond the 62 px gap from which a press dashes.
        Actor ped = walkTowardPedestrian(game, 102);
        int x = Game.player.posX;
        for (int press = 0; press < 2; press++) {
            game.tap(GameHarness.FIRE);
            assertEquals("a strike at the air", 1, Game.player.aiState);
            assertNull(Game.player.target);
            untilIdle(game, 100);
            assertEquals("hit nothing", 40, ped.stats[0]);
        }
        game.frames(10);
        // each strike at the air steps the player on by a frame's walk (more on a slow frame)
        assertTrue("stayed out of dash reach", (ped.posX - Game.player.posX) >> 8 > 70);
        // held on after its first strike at the air, the key runs the player at the target
        game.canvas.keyPressed(GameHarness.FIRE);
        for (int i = 0; i < 120 && Game.player.aiState != 6; i++) {
            game.frames(1);
        }
        game.canvas.keyReleased(GameHarness.FIRE);
        assertEquals("running at it", 6, Game.player.aiState);
        untilIdle(game, 150);
        assertTrue("ran at it", Game.player.posX - x > MathUtil.toFixed(40));
        assertTrue("and dashed into it", ped.stats[0] < 40);
    }
}
