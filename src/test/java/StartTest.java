/*
 * Startup runs the splash intro in state 2 with its text loaded, then the common load in state 4,
 * and within 10 frames pauses in state 3 on the sound prompt, dialog text 13.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashIntroThenCommonLoadThenSoundPrompt() {
        Phone.start();
        Phone.frames(2);
        assertEquals(2, Phone.state());
        assertNotNull("intro page text is loaded", GameCanvas.getString(27));
        int frames = 2;
        // Counting frames until state 2 ends: about 300 frames of 50 ms each gives the 15 s intro.
        for (; Phone.state() == 2; frames++) {
            Phone.frames(1);
        }
        assertTrue("the common load starts after 15 s", frames > 300 && frames < 305);
        assertEquals(4, Phone.state());
        Phone.frames(10);
        assertEquals(3, Phone.state());
        assertEquals(Boolean.TRUE, Phone.get("paused"));
        assertEquals(13, Phone.get("activeDialogText"));
        assertNotNull(((javax.microedition.lcdui.Image[]) Phone.get("splashImages"))[0]);
    }
}
