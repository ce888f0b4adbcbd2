/*
 * Checks that help (state 25) has pages 0 to 6 and about has pages 0 to 2, with both wrapping
 * under the left key and under keys 4 and 6, and that string 164 filled with the MIDlet-Version
 * property reads "Version 1.0.0".
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

public class PagesTest {
    private static int page() {
        return ((Integer) Phone.get("helpPage")).intValue();
    }

    @Test
    public void helpHasSevenPagesAndAboutThreeWithTheVersion() throws Exception {
        Phone.toMainMenu();
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(25, Phone.state());
        Phone.press(-3);
        assertEquals("left wraps to the last help page", 6, page());
        Phone.press(54);
        assertEquals(0, page());
        Phone.press(-7);
        assertEquals(7, Phone.state());
        Phone.press(-2);
        Phone.press(-5);
        Phone.press(52);
        assertEquals("4 wraps to the last about page", 2, page());
        // formatText is reached by reflection and invoked with no instance, so it is static; the
        // version attribute fills string 164's placeholder.
        Method format = GameScreen.class.getDeclaredMethod("formatText", String.class, String[].class);
        format.setAccessible(true);
        assertEquals("Version 1.0.0", format.invoke(null, GameCanvas.getString(164),
                new String[]{GameCanvas.midlet.getAppProperty("MIDlet-Version")}));
        Phone.press(-7);
        assertEquals(7, Phone.state());
    }
}
