/*
 * Without progress, New game asks question 168 at once, where press(-5) starts level 0 and
 * enterTutorial starts level 5; with progress, question 67 comes first, and confirming it erases
 * the record before question 168 appears.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void withoutProgressNoStartsLevelZeroAndYesTheTutorial() {
        Phone.toMainMenu();
        Phone.press(-5);
        assertEquals(168, Phone.get("activeDialogText"));
        Phone.press(-5);
        Phone.loadAndPlay();
        assertEquals(15, Phone.state());
        assertEquals(0, GameScreen.currentLevel);
        Phone.quitToMenu();
        assertEquals(7, Phone.state());
        Phone.enterTutorial();
        assertEquals(15, Phone.state());
        assertEquals("yes starts the tutorial", 5, GameScreen.currentLevel);
    }

    @Test
    public void withProgressTheGameAsksFirstAndErasesIt() throws Exception {
        Phone.toMainMenu(new byte[]{3, 9, 2, 0, 0});
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(67, Phone.get("activeDialogText"));
        Phone.press(-1);
        Phone.press(-5);
        Phone.frames(1);
        assertEquals(168, Phone.get("activeDialogText"));
        // The record's first byte holds the level, so 0 here means the progress was wiped.
        assertEquals(0, GameCanvas.loadRecord(Phone.save)[0]);
        Phone.press(-7);
        Phone.frames(2);
        assertEquals("back returns to the menu", 7, Phone.state());
        // Six items means the menu was rebuilt without the entry that progress adds.
        assertEquals(6, Phone.get("menuItemsNum"));
    }
}
