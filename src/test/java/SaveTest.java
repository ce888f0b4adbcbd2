/*
 * A fresh start has no save until its first frames write the defaults; a written record then sets
 * score from byte 1, lives from byte 2 and a seven-item main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import java.util.Arrays;

public class SaveTest {
    @Test
    public void defaultsAreWrittenFirstAndReadOnTheNextStart() throws Exception {
        Phone.start();
        assertNull(GameCanvas.loadRecord(Phone.save));
        Phone.frames(2);
        assertEquals("[0, 0, 3, 0, 0]", Arrays.toString(GameCanvas.loadRecord(Phone.save)));
        GameCanvas.saveRecord(Phone.save, new byte[]{1, 7, 4, 0, 0});
        Phone.toMainMenu();
        assertEquals(4, Actor.lives);
        assertEquals(7, GameScreen.playerScore);
        assertEquals(7, Phone.get("menuItemsNum"));
    }
}
