/*
 * Checks that finishing the tutorial leads to level 0 and saves nothing, and that ending level 0
 * saves level 1 together with the score and lives.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class LevelEndTest {
    // the player steps onto the level's end
    static void reachEnd() {
        Actor player = GameScreen.player;
        // Slot 2 is the map width divided by 8, so shifting it left by 11 gives the width times
        // 256; with 40 tiles of 16 px, slot 2 is 80 and the player lands at (640 - 20) << 8, 20 px
        // before the right edge.
        player.posX = (TileMap.layerData[1][2] << 11) - (20 << 8);
        Phone.frames(1);
    }

    @Test
    public void theTutorialGoesOnToLevelZeroWhoseEndSavesAndLoadsLevelOne() {
        Phone.toMainMenu();
        Phone.enterTutorial();
        Phone.settle();
        assertEquals(5, GameScreen.currentLevel);
        reachEnd();
        Phone.loadAndPlay();
        assertEquals(15, Phone.state());
        assertEquals(0, GameScreen.currentLevel);
        assertEquals("the tutorial saves no progress", 0, GameCanvas.loadRecord(Phone.save)[0]);
        GameScreen.playerScore = 9;
        Actor.lives = 2;
        reachEnd();
        Phone.loadAndPlay();
        assertEquals(15, Phone.state());
        assertEquals(1, GameScreen.currentLevel);
        assertEquals("[1, 9, 2, 0, 0]", Arrays.toString(GameCanvas.loadRecord(Phone.save)));
    }
}
