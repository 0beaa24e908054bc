import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 11 (issue 17): crimes raise the wanted level, it holds in sight of police and decays. */
public class WantedLevelTest {
    @Test
    public void hittingAPedestrianInSightOfPoliceRaisesTheLevelWhichFallsBackWithTime() throws Exception {
        GameHarness game = new GameHarness();
        // facing the pavement to the right, where a pedestrian spawns ahead of the player
        game.hold(GameHarness.RIGHT, 2);
        AiCarsTest.walkTo(game, 330, 340);
        game.frames(2);
        Actor pedestrian = GameHarness.person(false);
        Actor cop = GameHarness.person(true);
        assertNotNull(pedestrian);
        assertNotNull(cop);
        assertTrue("the officer is in sight", Game.isOnScreen(cop));
        // Four hits, two frames apart, with the officer in sight.
        for (int i = 0; i < 4; i++) {
            // what the collision code hands a pedestrian the player runs into
            pedestrian.actOn(11, Game.player);
            game.frames(2);
        }
        assertEquals("four hits make phase 1", 1, Game.alertLevel);
        // Set close to the 30 s mark, so a short walk out of sight is enough to pass it.
        Actor.alertQuietTime = 29000;
        game.frames(60);
        // The quiet time does not count down while an officer is on screen.
        assertEquals("held while the officer is in sight", 1, Game.alertLevel);
        // away from the officer, who gives chase, up the open grass to the left
        AiCarsTest.walkTo(game, 40, 340);
        AiCarsTest.walkTo(game, 40, 100);
        assertTrue(!Game.isOnScreen(cop));
        assertEquals("out of sight, the level falls back after 30 s", 0, Game.alertLevel);
        assertEquals("and its hits are taken back", 0, Actor.alertHitTotal);
    }

    @Test
    public void aHitOnPoliceRaisesAtOnceAndOnlyPhasesUpTo3DecayByThemselves() throws Exception {
        GameHarness game = new GameHarness();
        AiCarsTest.walkTo(game, 330, 340);
        game.frames(2);
        GameHarness.person(true).actOn(11, Game.player);
        assertEquals("one hit on an officer is enough for phase 1", 1, Game.alertLevel);
        Actor.setCombatPhase(3);
        // A phase lower than the current one is ignored.
        Actor.setCombatPhase(2);
        assertEquals("a lower phase is ignored", 3, Game.alertLevel);
        // phase 3 recorded no hit of its own: the level's decay table says what is taken back
        Actor.lowerAlert(false);
        assertEquals(2, Game.alertLevel);
        assertEquals(0, Actor.alertHitTotal);
        // Raises the level to phase 4, which does not decay by itself.
        Actor.setCombatPhase(4);
        Actor.lowerAlert(false);
        assertEquals("phases 4 and 5 stay", 4, Game.alertLevel);
    }
}
