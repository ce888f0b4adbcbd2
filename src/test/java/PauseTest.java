import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {
    @Test
    public void theMenuResumesTogglesSoundShowsHelpAndOpensWhenShownAgain() throws Exception {
        Phone.playLevel(0);
        Phone.press(-7);
        assertEquals(11, Phone.state());
        Phone.press(-5);
        assertEquals("resume", 15, Phone.state());
        Phone.press(-7);
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(Boolean.TRUE, Phone.get("soundOn"));
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(25, Phone.state());
        Phone.press(-7);
        assertEquals("help's back returns to the pause menu", 11, Phone.state());
        Phone.press(-7);
        assertEquals(15, Phone.state());
        Phone.screen.hideNotify();
        Phone.screen.showNotify();
        Phone.frames(2);
        assertEquals("shown again, the game pauses", 11, Phone.state());
        Phone.press(-1);
        Phone.press(-5);
        assertEquals(24, Phone.get("activeDialogText"));
        Phone.press(-1);
        Phone.press(-5);
        Phone.frames(1);
        assertEquals(-1, GameCanvas.appState);
    }
}
