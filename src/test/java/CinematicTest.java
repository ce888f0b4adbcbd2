/*
 * Checks the tutorial's opening cinematic in play mode 2 with the player scripted: after five
 * frames, slot 12 of layer 1 (camera x) has grown and the player walks in animation 1; once
 * settled, mode 0 returns with the player at 90 << 8 and the camera at 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CinematicTest {
    @Test
    public void theTutorialOpensWithACameraPanAndAWalkThenPlayResumes() {
        Phone.toMainMenu();
        Phone.enterTutorial();
        assertEquals(2, GameScreen.playMode);
        Actor player = GameScreen.player;
        assertTrue(player.scripted);
        int[] layer = TileMap.layerData[1];
        int cameraX = layer[12];
        Phone.frames(5);
        assertTrue("the camera pans towards the centre point", layer[12] > cameraX);
        assertTrue("the player walks", player.posX > 10 << 8 && player.posX < 90 << 8);
        assertEquals("in the walk animation", 1, animOf(player));
        Phone.settle();
        assertEquals(0, GameScreen.playMode);
        assertFalse(player.scripted);
        assertEquals(90 << 8, player.posX);
        assertEquals("the camera is back at the start", 0, layer[12]);
    }

    static int animOf(Actor actor) {
        try {
            // actor.anim holds a TileMap, so reflection reads that instance's anim field, the
            // index last passed to setAnim.
            java.lang.reflect.Field field = TileMap.class.getDeclaredField("anim");
            field.setAccessible(true);
            return field.getInt(actor.anim);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
