/*
 * With sound switched on at the title, plays the tutorial from its first bubble to the next one
 * (text 171) and checks that the midiPlayer object has been replaced along the way.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MusicCommandTest {
    @Test
    public void command116StartsATrackWhileSoundIsOn() {
        Phone.toTitle(true);
        Phone.press(-5);
        Phone.enterTutorial();
        Phone.untilDialog(60);
        Object before = Phone.get("midiPlayer");
        Phone.press(-5);
        Phone.untilDialog(60);
        assertEquals("the bubble after command 116", 171, GameScreen.player.bubbleText);
        assertNotSame("116 made a new player", before, Phone.get("midiPlayer"));
    }
}
