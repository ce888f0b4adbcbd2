/*
 * On level 1, each call to beatPlayer costs a life: with lives left, play resumes at full health,
 * and on the last life state 21 appears, where press(-6) reloads the level with 3 lives and a
 * score of 0 from the save, and press(-7) goes back to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LivesTest {
    private static void beatPlayer() {
        Actor player = GameScreen.player;
        Actor opponent = Actor.findById(10);
        player.posX = opponent.posX - (30 << 8);
        player.posY = opponent.posY;
        player.health = 1;
        // Health starts at 1, so the first hit ends the loop, because losing the life restores
        // full health; the 100-frame limit bounds the wait.
        for (int k = 0; k < 100 && player.health == 1; k++) {
            Phone.frames(1);
        }
    }

    @Test
    public void aLifeGoesThenTheContinueScreenReloadsOrLeaves() throws Exception {
        Phone.playLevel(1);
        GameScreen.playerScore = 12;
        beatPlayer();
        assertEquals(2, Actor.lives);
        assertEquals("play goes on with full health", GameScreen.player.maxHealth, GameScreen.player.health);
        assertEquals(15, Phone.state());
        Actor.lives = 1;
        beatPlayer();
        Phone.frames(1);
        assertEquals(21, Phone.state());
        Phone.press(-6);
        Phone.loadAndPlay();
        assertEquals(15, Phone.state());
        assertEquals(1, GameScreen.currentLevel);
        assertEquals("lives come from the save", 3, Actor.lives);
        assertEquals("and the score", 0, GameScreen.playerScore);
        Actor.lives = 1;
        beatPlayer();
        Phone.frames(1);
        Phone.press(-7);
        Phone.frames(10);
        assertEquals("back unloads to the main menu", 7, Phone.state());
    }
}
