/*
 * Enters the tutorial, waits up to 60 frames for its first bubble (text 170), and checks that play
 * stays in mode 1 through ten frames until press(-5) clears the bubble to -1 and play returns to
 * mode 2.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BubbleTest {
    @Test
    public void aBubbleWaitsForFiveThenTheCinematicGoesOn() {
        Phone.toMainMenu();
        Phone.enterTutorial();
        Phone.untilDialog(60);
        assertEquals("dialog mode", 1, GameScreen.playMode);
        assertEquals(170, GameScreen.player.bubbleText);
        assertEquals("Let's learn the moves.", GameCanvas.getString(170));
        Phone.frames(10);
        assertEquals("it waits", 1, GameScreen.playMode);
        Phone.press(-5);
        assertEquals(-1, GameScreen.player.bubbleText);
        assertEquals("the cinematic goes on", 2, GameScreen.playMode);
    }
}
