/*
 * Four rounds each quit to the menu, re-enter level 0 and press the left soft key (-6) during the
 * opening cinematic; play must return to mode 0 with the label cleared and camera at 0, whichever
 * of four frames takes the press.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SkipTest {
    @Test
    public void theLeftSoftKeySkipsToTheGivenCinematicWhicheverFrameItComesIn() throws Exception {
        Phone.playLevel(0);
        for (int k = 0; k < 4; k++) {
            Phone.quitToMenu();
            Phone.press(-5);
            Phone.press(-5);
            Phone.enterLevel();
            if (k == 0) {
                Phone.press(-7);
                Phone.frames(10);
                Phone.press(-6);
                Phone.frames(4);
                // The first round also checks that the same key resumes play (state 15) from the
                // pause menu.
                assertEquals("the left soft key resumes from the pause menu", 15, Phone.state());
            }
            assertEquals(2, GameScreen.playMode);
            assertEquals("the skip label", 5, Phone.get("softLabelL"));
            assertEquals(3, Phone.get("skipCinematicID"));
            // 50 ms frames leave one frame in four without a 66 ms logic tick: the press comes in
            // that frame, then in each of the three after it
            while (((Integer) Phone.get("frameAccumulator")).intValue() + 50 >= 66) {
                Phone.frames(1);
            }
            // k from 0 to 3 shifts the press to each frame of the four.
            Phone.frames(k);
            Phone.press(-6);
            Phone.frames(6);
            assertEquals("a press in frame " + k + " of the four", 0, GameScreen.playMode);
            assertEquals(-1, Phone.get("softLabelL"));
            assertEquals("cinematic 3 put the camera back", 0, TileMap.layerData[1][12]);
        }
    }
}
