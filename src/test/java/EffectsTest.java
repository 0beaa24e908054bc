/*
 * Runs the shipped level through GameHarness to check aiming and effect bookkeeping. The first
 * test walks the player behind the police officer, arms him and fires so the officer becomes
 * target2. It then watches bracketSize settle, widen on a hit by an amount tied to the weapon, and
 * the target drop while the game is frozen. The second test damages a car until it smokes and
 * fills and frees Actor's 32-slot effect pool through allocEffect and freeEffect.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: effects, dust, the target's bracket bar, the effect pool and the effect clock. */
public class EffectsTest {

    /** Walks to the police officer with a gun in hand and fires: he becomes the target. */
    private static Actor targetTheOfficer(GameHarness game) throws Exception {
        game.frames(5);
        game.hold(GameHarness.DOWN, 50);
        game.hold(GameHarness.RIGHT, 50);
        // he walks his waypoints: catch up with him from behind, still facing east
        Actor cop = GameHarness.person(true);
        // Repeats walks until the officer is 20 to 60 px east of the player. Each walk aims 40 px
        // west of his current spot, so the player ends behind him still facing east.
        while (cop.posX - Game.player.posX < MathUtil.toFixed(20) || cop.posX - Game.player.posX > MathUtil.toFixed(60)) {
            AiCarsTest.walkTo(game, MathUtil.fromFixed(cop.posX) - 40, MathUtil.fromFixed(cop.posY));
        }
        // Weapon 1 in state[3], so the fire key shoots rather than running the bare-handed melee.
        Game.player.state[3] = 1;
        game.tap(GameHarness.FIRE);
        Actor officer = Game.player.target2;
        assertNotNull("firing picked a target", officer);
        assertEquals("the officer", 0x20, officer.flags & 0x20);
        return officer;
    }

    @Test
    public void aTargetedOfficerShowsAShrinkingBarWhileTheDustAndTheClockRunAndTheBracketWidensWithTheWeaponOnAHitAndATargetThatCannotShowItIsDropped() throws Exception {
        GameHarness game = new GameHarness();
        int clock = Actor.effectClock;
        Actor officer = targetTheOfficer(game);
        assertTrue("the effect clock runs", Actor.effectClock > clock);
        int width = officer.bracketSize;
        // A fresh target's bracket starts between 27 and 75.
        assertTrue("the bracket starts wide", width > 26 && width <= 75);
        game.frames(12);
        // Twelve frames are enough for it to narrow to 26.
        assertEquals("the bracket closes in on the target", 26, officer.bracketSize);
        boolean dust = false;
        for (int i = 0; i < Actor.dustParticles.length; i++) {
            dust |= Actor.dustParticles[i] != null;
        }
        assertTrue("aiming kicks up dust", dust);

        // Setting hitFlashTicks stands in for a hit: with weapon 1 the bracket reads 31, five
        // above its resting 26.
        officer.hitFlashTicks = 5;
        game.frames(1);
        assertEquals("a hit with weapon 1 widens it to 31", 31, officer.bracketSize);
        Game.player.state[3] = 7;
        game.frames(1);
        assertEquals("weapon 7 widens it to 42", 42, officer.bracketSize);
        // Only one frozen frame, then restored so later frames run normally.
        Game.frozen = true;
        game.frames(1);
        Game.frozen = false;
        assertNull("while frozen no bar is shown and the target is let go", Game.player.target2);
    }

    @Test
    public void theEffectPoolHandsOutFreeSlotsAndAWreckedCarGivesItsSlotBack() throws Exception {
        GameHarness game = new GameHarness();
        game.frames(5);
        Actor car = null;
        // Keeps the last actor in the list whose state[0] is 2, the type the harness finds parked
        // cars by.
        for (Actor a = Actor.firstActor; a != null; a = a.nextActor) {
            if (a.state[0] == 2) {
                car = a;
            }
        }
        assertNotNull(car);
        // Damage is 60% of the car's health, scaled by 100 over the level table's entry 7. For
        // example, health 100 and entry 50 give 100*60/100*100/50 = 120.
        car.damageVehicle(car.stats[0] * 60 / 100 * 100 / Actor.levelTable[car.level][7]);
        // state[18] holds the car's effect slot, and slot 0 was free.
        assertEquals("a badly damaged car smokes from the first slot", 0, car.state[18]);
        assertEquals("the next effect takes the next slot", 1, Actor.allocEffect(car));
        // Slot 1 is freed again so the fill loop below can hand it out first.
        Actor.freeEffect(1);
        // The lowest free slot comes back each time, so slots 1 to 31 come in order.
        for (int i = 1; i < 32; i++) {
            assertEquals(i, Actor.allocEffect(car));
        }
        assertEquals("all 32 busy", -1, Actor.allocEffect(car));
        Actor.freeEffect(5);
        assertEquals("a freed slot is handed out again", 5, Actor.allocEffect(car));
        // 255 points wreck the car, and two frames let it release its smoke slot.
        car.damageVehicle(255);
        game.frames(2);
        assertEquals("the wreck lets its smoke go", -1, car.state[18]);
        assertEquals("slot 0 is free again", 0, Actor.allocEffect(car));
    }
}
