/*
 * On level 0, puts the player 100 << 8 left of opponent 10, runs 60 frames and checks that the
 * opponent closed in and did damage; striking it to 0 health scores 3, makes it the target and
 * removes it 20 frames later.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FightTest {
    @Test
    public void opponentsComeAndHitAndBeatenOnesScore() throws Exception {
        Phone.playLevel(0);
        Actor player = GameScreen.player;
        Actor opponent = Actor.findById(10);
        player.posX = opponent.posX - (100 << 8);
        player.posY = opponent.posY;
        Phone.frames(60);
        assertTrue("the opponent came to the player", Math.abs(opponent.posX - player.posX) < 40 << 8);
        assertTrue("and hit", player.health < player.maxHealth);
        for (int k = 0; k < 20 && opponent.health > 0; k++) {
            Phone.strike(opponent);
        }
        assertEquals(0, opponent.health);
        assertEquals("a beaten thug scores", 3, GameScreen.playerScore);
        assertSame(opponent, Actor.targetEnemy);
        Phone.frames(20);
        assertNull("the beaten one is gone", Actor.findById(10));
    }
}
