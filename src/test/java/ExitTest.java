/*
 * Selects the menu's last item to raise question 24; press(-7) returns to the unpaused menu in
 * state 7, while moving down and confirming sets appState to -1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
    @Test
    public void backKeepsTheGameAndYesEndsIt() {
        Phone.toMainMenu();
        Phone.press(-1);
        Phone.press(-5);
        assertEquals(24, Phone.get("activeDialogText"));
        Phone.press(-7);
        Phone.frames(1);
        assertEquals(7, Phone.state());
        assertEquals(Boolean.FALSE, Phone.get("paused"));
        Phone.press(-5);
        Phone.press(-2);
        Phone.press(-5);
        Phone.frames(1);
        assertEquals(-1, GameCanvas.appState);
    }
}
