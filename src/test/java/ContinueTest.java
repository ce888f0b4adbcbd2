/*
 * Starts from a save of level 4, score 21 and 2 lives in bytes 0 to 2, resumes it, ends the level,
 * and checks that the record's first byte becomes 5 and that level select's index steps through 1
 * to 5.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void continueResumesTheSavedLevelAndTheLastEndOpensEveryLevel() throws Exception {
        Phone.toMainMenu(new byte[]{4, 21, 2, 0, 0});
        Phone.press(-5);
        Phone.loadAndPlay();
        assertEquals(15, Phone.state());
        assertEquals(4, GameScreen.currentLevel);
        assertEquals(21, GameScreen.playerScore);
        assertEquals(2, Actor.lives);
        LevelEndTest.reachEnd();
        Phone.frames(10);
        assertEquals(7, Phone.state());
        assertEquals(5, GameCanvas.loadRecord(Phone.save)[0]);
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(8, Phone.state());
        for (int level = 1; level < 6; level++) {
            Phone.press(-4);
            assertEquals("every level is open", level, Phone.get("menuIndex"));
        }
    }
}
