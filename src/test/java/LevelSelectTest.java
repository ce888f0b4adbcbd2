/*
 * With levels 0 to 2 open, opens level select in state 8, checks that the index wraps, plays level
 * 1 in practice with 3 lives, and checks that finishing it with a score of 30 leaves the save
 * record unchanged.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class LevelSelectTest {
    @Test
    public void openLevelsArePlayedInPracticeAndNothingIsSaved() throws Exception {
        Phone.toMainMenu(new byte[]{2, 5, 1, 0, 0});
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(8, Phone.state());
        Phone.press(-3);
        // Stepping left from index 0 lands on 2, the value in the record's first byte.
        assertEquals("left wraps to the last open level", 2, Phone.get("menuIndex"));
        Phone.press(54);
        assertEquals(0, Phone.get("menuIndex"));
        Phone.press(-4);
        Phone.press(-5);
        Phone.loadAndPlay();
        assertEquals(1, GameScreen.currentLevel);
        assertEquals("practice gives 3 lives", 3, Actor.lives);
        GameScreen.playerScore = 30;
        LevelEndTest.reachEnd();
        Phone.frames(10);
        assertEquals(7, Phone.state());
        assertEquals("[2, 5, 1, 0, 0]", Arrays.toString(GameCanvas.loadRecord(Phone.save)));
    }
}
