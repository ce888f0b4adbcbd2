import static org.junit.Assert.*;

import org.junit.Test;

/**
 * From the title screen, state 3, key code 53, the digit 5, opens the main menu, state 7.
 */
public class TitleTest {
    @Test
    public void digitFiveOpensTheMainMenu() {
        Phone.toTitle(false);
        Phone.frames(20);
        assertEquals(3, Phone.state());
        Phone.press(53);
        assertEquals(7, Phone.state());
    }
}
