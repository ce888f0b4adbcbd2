/*
 * From a level-2 save, checks the loading screen, state 4 with loadType 1: loadStep rises by one
 * each frame, and once loadFinished is true the screen stays until press(53) starts play.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LoadingTest {
    @Test
    public void theBarFillsThenThePromptWaitsForFive() throws Exception {
        Phone.toMainMenu(new byte[]{2, 0, 3, 0, 0});
        Phone.press(-5);
        Phone.frames(3);
        assertEquals(4, Phone.state());
        assertEquals(1, Phone.get("loadType"));
        int step = ((Integer) Phone.get("loadStep")).intValue();
        Phone.frames(5);
        assertEquals("one step a frame", step + 5, ((Integer) Phone.get("loadStep")).intValue());
        Phone.frames(30);
        assertEquals(Boolean.TRUE, Phone.get("loadFinished"));
        assertEquals("the screen waits for a key", 4, Phone.state());
        // Level names begin at string 124 and their texts at string 135, each offset by the
        // current level.
        assertEquals("Rooftops", GameCanvas.getString(124 + GameScreen.currentLevel));
        assertNotNull(GameCanvas.getString(135 + GameScreen.currentLevel));
        Phone.press(53);
        Phone.frames(2);
        assertEquals(15, Phone.state());
    }
}
