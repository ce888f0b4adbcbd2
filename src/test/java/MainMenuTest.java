/*
 * Checks the main menu's item list: six entries without progress, starting at string 32 and
 * wrapping both ways; seven entries with progress, with item 72 first.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest {
    private static int item() {
        // Maps the highlighted index through menuItemList to that item's string number.
        return ((int[]) Phone.get("menuItemList"))[((Integer) Phone.get("menuIndex")).intValue()];
    }

    @Test
    public void withoutProgressContinueIsLeftOutAndTheHighlightWraps() {
        Phone.toMainMenu();
        assertEquals(7, Phone.state());
        assertEquals(6, Phone.get("menuItemsNum"));
        assertEquals(32, item());
        Phone.press(-1);
        assertEquals("up from the first item wraps to Exit", 42, item());
        Phone.press(56);
        assertEquals("8 moves down and wraps", 32, item());
        Phone.press(-2);
        assertEquals(44, item());
    }

    @Test
    public void withProgressContinueComesFirst() throws Exception {
        Phone.toMainMenu(new byte[]{2, 0, 3, 0, 0});
        assertEquals(7, Phone.get("menuItemsNum"));
        assertEquals(72, item());
    }
}
