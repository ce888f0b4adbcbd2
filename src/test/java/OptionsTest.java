/*
 * Opens options (state 9) from a level-3 save, toggles soundOn twice, highlights the reset item
 * whose long label scrolls, answers its question 65 to erase the progress and see notice 66, then
 * returns to a six-item menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void soundTogglesResetAsksAndBackReturns() throws Exception {
        Phone.toMainMenu(new byte[]{3, 0, 3, 0, 0});
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(9, Phone.state());
        Phone.press(-5);
        assertEquals(Boolean.TRUE, Phone.get("soundOn"));
        Phone.press(-5);
        assertEquals(Boolean.FALSE, Phone.get("soundOn"));
        Phone.press(-2);
        Phone.frames(3);
        // Three frames give the highlighted label time to set its scroll range.
        assertTrue("the long reset label scrolls", ((Integer) Phone.get("menuScrollRange")).intValue() > 0);
        Phone.press(-5);
        assertEquals(65, Phone.get("activeDialogText"));
        Phone.press(-1);
        Phone.press(-5);
        Phone.frames(1);
        assertEquals(66, Phone.get("activeDialogText"));
        assertEquals(Boolean.TRUE, Phone.get("paused"));
        // The first byte of the save, the level, is back to 0.
        assertEquals(0, GameCanvas.loadRecord(Phone.save)[0]);
        Phone.press(-5);
        Phone.frames(1);
        Phone.press(-7);
        assertEquals(7, Phone.state());
        assertEquals("continue is gone with the progress", 6, Phone.get("menuItemsNum"));
    }
}
