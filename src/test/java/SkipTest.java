import static org.junit.Assert.*;

import org.junit.Test;

public class SkipTest {
    @Test
    public void theLeftSoftKeySkipsToTheGivenCinematic() throws Exception {
        Phone.playLevel(0);
        Phone.quitToMenu();
        Phone.press(-5);
        Phone.press(-5);
        Phone.enterLevel();
        assertEquals(2, GameScreen.playMode);
        assertEquals("the skip label", 5, Phone.get("softLabelL"));
        assertEquals(3, Phone.get("_g_RepeatingCinematicID"));
        for (int k = 0; k < 4 && GameScreen.playMode == 2 && GameScreen.camera.scripted; k++) {
            Phone.press(-6);
        }
        Phone.frames(4);
        assertEquals(0, GameScreen.playMode);
        assertEquals(-1, Phone.get("softLabelL"));
        assertEquals("cinematic 3 put the camera back", 0, TileMap.layerData[1][12]);
    }
}
