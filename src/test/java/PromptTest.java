/*
 * In level 3, standing at x 410 px raises a prompt; key code 53, the digit 5, starts a quick-time
 * event for key 5, and key code -5 marks it succeeded before the success bubble appears.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PromptTest {
    @Test
    public void pressingTheKeyInTimePlaysTheSuccessCinematic() throws Exception {
        Phone.playLevel(3);
        Phone.moveTo(410);
        Phone.frames(2);
        assertEquals("Press 5 now!", GameCanvas.getString(GameScreen.player.bubbleText));
        Phone.press(53);
        Phone.frames(3);
        assertTrue(GameScreen.qteActive);
        assertEquals(5, GameScreen.qteKey);
        Phone.press(-5);
        assertTrue(GameScreen.qteSucceeded);
        Phone.untilDialog(80);
        assertEquals("Got it!", GameCanvas.getString(GameScreen.player.bubbleText));
    }
}
