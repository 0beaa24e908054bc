/*
 * Checks the attacker whose action number in state[6] runs from 47 to 50. It picks a point on a
 * ring round the player (48), waits there (49) and fires (50). orbiter finds it by scanning the
 * actor list, and inFront moves it 120 px below the player. The tests read Actor's shared
 * orbitPointX, orbitPointY and orbitShotCount to follow its progress.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 13 (issue 19): the orbit-and-shoot attacker, actions 47-50. */
public class OrbitAttackTest {
    static Actor orbiter() {
        for (Actor a = Actor.firstActor; a != null; a = a.nextActor) {
            // The first live pedestrian (state 4, health above 0) whose action is 47 or higher.
            if (a.state[0] == 4 && a.stats[0] > 0 && a.state[6] >= 47) {
                return a;
            }
        }
        return null;
    }

    /**
     * The attacker once spawned, put in front of the player (he faces down), 120 px off: beyond
     * the 99 px close range.
     */
    static Actor inFront(GameHarness game) throws Exception {
        Actor o = null;
        // The attacker may take a few frames to spawn, so this polls up to 20.
        for (int i = 0; i < 20 && o == null; i++) {
            game.frames(1);
            o = orbiter();
        }
        assertNotNull(o);
        o.posX = Game.player.posX;
        o.posY = Game.player.posY + MathUtil.toFixed(120);
        return o;
    }

    @Test
    public void orbiterCirclesThePlayerAndShootsAtHim() throws Exception {
        GameHarness game = new GameHarness();
        // Facing the attacker's spawn point keeps it in his sight range while it comes round.
        game.hold(GameHarness.RIGHT, 1);
        int health = Game.player.stats[0];
        long waitedAt = -1;
        boolean circled = false;
        // Stops once the attacker has circled and the player has lost health, or after 900 frames.
        for (int i = 0; i < 900 && !(circled && Game.player.stats[0] < health); i++) {
            game.frames(1);
            Actor o = orbiter();
            if (o == null) {
                continue;
            }
            // Packs the ring point with X in the high 32 bits and Y in the low. The mask keeps a
            // negative Y from sign-extending over X.
            long ring = (long) Actor.orbitPointX << 32 | Actor.orbitPointY & 0xFFFFFFFFL;
            if (o.state[6] == 49) {
                waitedAt = ring;
            } else if (waitedAt != -1 && o.state[6] == 48 && Actor.orbitPointX != -1 && ring != waitedAt) {
                circled = true;
            }
        }
        assertNotNull("the attacker of the level's spawn list is in actions 47-50", orbiter());
        assertTrue("it reached a point of the ring and waited there (action 49)", waitedAt != -1);
        assertTrue("then it took another point round the player", circled);
        assertTrue("it shot the player", Game.player.stats[0] < health);
    }

    @Test
    public void fromAfarItFiresThreeShotsThenPicksANewPointAndHoldsFireWhenThePlayerIsNear() throws Exception {
        GameHarness game = new GameHarness();
        Actor o = inFront(game);
        o.setAction((byte) 50, Game.player);
        Actor.orbitShotCount = 0;
        int shots = 0;
        for (int i = 0; i < 250 && o.state[6] == 50; i++) {
            game.frames(1);
            // The running maximum is kept because the count drops back to 0 when action 50 ends.
            shots = Math.max(shots, Actor.orbitShotCount);
        }
        assertEquals(3, shots);
        assertEquals("then back to choosing a point (action 48)", 48, o.state[6]);
        assertEquals(0, Actor.orbitShotCount);

        // At 60 px the attacker is inside the 99 px close range, and speed 0 keeps it there.
        o.posX = Game.player.posX;
        o.posY = Game.player.posY + MathUtil.toFixed(60);
        o.speed = 0;
        o.setAction((byte) 50, Game.player);
        for (int i = 0; i < 100 && o.state[6] == 50; i++) {
            game.frames(1);
            assertEquals("no shot at a near player", 0, Actor.orbitShotCount);
        }
        assertEquals(48, o.state[6]);
    }

    @Test
    public void inActionState16ItsRangeCountsSixtyPixelsLess() throws Exception {
        GameHarness game = new GameHarness();
        Actor o = inFront(game);
        o.speed = 0;
        o.setAction((byte) 49, Game.player);
        o.actionState = 16;
        int dealt = Game.player.shotDamage;
        // Waits for a shot to land, which shows as a rise in shotDamage.
        for (int i = 0; i < 200 && Game.player.shotDamage == dealt; i++) {
            game.frames(1);
        }
        // The 120 px distance counts as 60, and integer 60/16 is 3, so 10 - 3 = 7.
        assertEquals("fists' power 10 less (120 - 60) px / 16", 7, Game.player.shotDamage - dealt);
    }
}
