/*
 * Clears level 2 down to actor 20 (type 6), places it beside the player and strikes it until it
 * becomes the target, then checks that its health has dropped and that its name is string 131 plus
 * params[2].
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NamedOpponentTest {
    @Test
    public void itsBarShowsWithItsName() throws Exception {
        Phone.playLevel(2);
        Actor player = GameScreen.player;
        Actor named = Actor.findById(20);
        assertEquals(6, named.type);
        Phone.leaveOnly(named);
        // shown, as the level's scene at x 600 does
        named.hidden = false;
        named.posX = player.posX + (30 << 8);
        named.posY = player.posY;
        Phone.frames(30);
        for (int k = 0; k < 10 && Actor.targetEnemy != named; k++) {
            Phone.strike(named);
        }
        assertSame(named, Actor.targetEnemy);
        assertTrue(named.health < named.maxHealth);
        assertEquals("Brick", GameCanvas.getString(131 + named.params[2]));
    }
}
