/*
 * On level 4 at x 410, a press of 53 (MIDP's 5 key) opens a quick-time prompt, and a second press
 * three frames later counts as no hold, so a "Slipped!" bubble follows.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HoldPromptTest {
    @Test
    public void aTapIsNotAHoldSoTheFailureCinematicPlays() throws Exception {
        Phone.playLevel(4);
        Phone.moveTo(410);
        Phone.frames(2);
        Phone.press(53);
        Phone.frames(3);
        assertTrue(GameScreen.qteActive);
        Phone.press(53);
        assertFalse("a 50 ms tap does not hold for 250 ms", GameScreen.qteSucceeded);
        Phone.untilDialog(120);
        assertEquals("Slipped!", GameCanvas.getString(GameScreen.player.bubbleText));
    }
}
