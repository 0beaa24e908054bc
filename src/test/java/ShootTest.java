import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Job 4 (issue 10): the player picks up a weapon, aims at a pedestrian and shoots it. */
public class ShootTest {
    /** Holds key until the player has passed coordinate to on the axis (x or y), at most 120 frames. */
    private static void walk(GameHarness game, int key, boolean x, int to) throws Exception {
        game.canvas.keyPressed(key);
        // If the coordinate is never reached, the key is still released after 120 frames, without
        // failing.
        for (int i = 0; i < 120; i++) {
            // Shifting right by 8 reads the fixed-point position in whole pixels.
            int at = (x ? Game.player.posX : Game.player.posY) >> 8;
            // || binds tighter than ?:; RIGHT and DOWN raise the coordinate, so they stop at >=
            // to, while LEFT and UP stop at <= to.
            if (key == GameHarness.RIGHT || key == GameHarness.DOWN ? at >= to : at <= to) {
                break;
            }
            game.frames(1);
        }
        game.canvas.keyReleased(key);
        game.frames(1);
    }

    /**
     * Fists in hand, at x 300 facing the pedestrian, with the given packed pistol ammo. Here and
     * below the people about are held still until shot: the pedestrian at (392, 340) would walk
     * its waypoints off the screen, the officer into the aim, and the orbit-and-shoot attacker
     * draws the player's aim to itself; these tests are about the player's weapon.
     */
    private static GameHarness armed(int ammo) throws Exception {
        GameHarness game = new GameHarness();
        game.frames(2);
        GameHarness.holdPeopleStill();
        walk(game, GameHarness.RIGHT, true, 300);
        // Packed ammo: 1 << 16 | 1 is 65537, with 1 in the upper 16 bits and 1 in the lower.
        Game.weaponAmmo[1] = ammo;
        // Slot 1, the pistol, is put in hand without the switch key.
        Game.player.state[3] = 1;
        return game;
    }

    @Test
    public void pistolFromTheLevelKillsAPedestrian() throws Exception {
        GameHarness game = new GameHarness();
        game.frames(2);
        assertNotNull(GameHarness.find(4, 392, 340));
        GameHarness.holdPeopleStill();
        assertEquals("fists at the start", 0, Game.player.state[3]);
        // the pistol ammo lying at (150, 432)
        walk(game, GameHarness.DOWN, false, 430);
        walk(game, GameHarness.LEFT, true, 150);
        assertTrue("picked up pistol magazines", Game.weaponAmmo[1] > 0);
        // Held for three frames, yet it must switch only once.
        game.hold(Canvas.KEY_STAR, 3);
        assertEquals("one press switched one slot, to the pistol", 1, Game.player.state[3]);

        walk(game, GameHarness.UP, false, 342);
        walk(game, GameHarness.RIGHT, true, 300);
        int ammo = Game.weaponAmmo[1];
        game.tap(GameHarness.FIRE);
        // actionMode 5 is aiming.
        assertEquals("aiming", 5, Actor.actionMode);
        Actor ped = Game.player.target2;
        assertTrue("aimed at a pedestrian", ped != null && ped.state[0] == 4);
        int hp = ped.stats[0];
        game.canvas.keyPressed(GameHarness.FIRE);
        // Fires for at most 200 frames, until the first damage lands.
        for (int i = 0; i < 200 && ped.stats[0] == hp; i++) {
            game.frames(1);
        }
        assertTrue("rounds were spent", Game.weaponAmmo[1] < ammo);
        assertTrue("the pedestrian was hurt", ped.stats[0] < hp);
        for (int i = 0; i < 400 && ped.stats[0] > 0; i++) {
            game.frames(1);
        }
        game.canvas.keyReleased(GameHarness.FIRE);
        game.frames(2);
        assertEquals("the pedestrian is dead", 0, ped.stats[0]);
    }

    @Test
    public void anEmptiedMagazineIsReloadedFromASpare() throws Exception {
        GameHarness game = armed(1 << 16 | 1);
        game.canvas.keyPressed(GameHarness.FIRE);
        // Stops once the packed value changes from 65537, when the last round leaves.
        for (int i = 0; i < 60 && Game.weaponAmmo[1] == (1 << 16 | 1); i++) {
            game.frames(1);
        }
        game.frames(2);
        game.canvas.keyReleased(GameHarness.FIRE);
        game.frames(1);
        // weaponStat(1, 7) is the full-magazine value the reload leaves.
        assertEquals("no spare left, a full magazine in", Game.weaponStat(1, 7), Game.weaponAmmo[1]);
        assertFalse("the reload is over", Game.reloading);
        assertEquals("still the pistol", 1, Game.player.state[3]);
    }

    @Test
    public void theLastRoundLeavesFistsAndNoMoreShots() throws Exception {
        GameHarness game = armed(1);
        Actor ped = GameHarness.find(4, 392, 340);
        game.canvas.keyPressed(GameHarness.FIRE);
        // Fires until the count reaches 0, or for at most 60 frames.
        for (int i = 0; i < 60 && Game.weaponAmmo[1] != 0; i++) {
            game.frames(1);
        }
        game.frames(2);
        game.canvas.keyReleased(GameHarness.FIRE);
        game.frames(2);
        assertEquals("out of ammo", 0, Game.weaponAmmo[1]);
        assertEquals("back to fists", 0, Game.player.state[3]);
        game.tap(Canvas.KEY_STAR);
        // With no other slot holding ammo, the switch key leaves fists in hand.
        assertEquals("no slot with ammo to switch to", 0, Game.player.state[3]);
        int hp = ped.stats[0];
        game.tap(GameHarness.FIRE);
        game.frames(40);
        assertEquals("no shot fired", hp, ped.stats[0]);
        assertEquals(0, Game.weaponAmmo[1]);
    }

    @Test
    public void aTargetThatBlowsUpIsLetGo() throws Exception {
        GameHarness game = armed(12);
        game.tap(GameHarness.FIRE);
        Actor ped = Game.player.target2;
        assertNotNull("aimed at the pedestrian", ped);
        ped.flags |= 0x20000; // a unit that blows up when it dies
        ped.actOn(7, null); // killed, as a script's kill command does
        assertEquals("it blew up and was released", -1, ped.stats[0]);
        assertNull("the player let go of it", Game.player.target2);
    }

    @Test
    public void withFireStockTheAimTakesTheOfficerFirst() throws Exception {
        GameHarness game = armed(5);
        // flag 0x20 outranks the nearer pedestrian (392, 340) while fireStock is positive
        Game.fireStock = 1;
        game.tap(GameHarness.FIRE);
        // Reset straight after the tap, so only the choice of aim sees it.
        Game.fireStock = 0;
        Actor aim = Game.player.target2;
        assertTrue("aimed at the officer (0x20)", aim != null && (aim.flags & 0x20) != 0);
    }
}
