/*
 * In level 1, walking to x 320 px locks left scrolling and x 440 px enters zone 60, waking
 * opponents 11 and 12. While they live, the camera stays in the zone even with the player pushed
 * right; beating them removes the zone, starts its cinematic and shows the arrow, and walking left
 * afterwards cannot scroll back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ZoneTest {
    @Test
    public void theZoneHoldsTheCameraUntilItsOpponentsAreBeaten() throws Exception {
        Phone.playLevel(1);
        Actor player = GameScreen.player;
        Phone.moveTo(320);
        assertTrue("139 locks the scroll", GameScreen.scrollLockLeft);
        Phone.moveTo(440);
        assertEquals(60, GameScreen.sandkingZoneID);
        Actor first = Actor.findById(11);
        Actor second = Actor.findById(12);
        assertFalse("its opponents wake", first.scripted || second.scripted);
        int[] layer = TileMap.layerData[1];
        for (int k = 0; k < 20; k++) {
            // The player is put back at x 700 px every frame so the camera keeps being pulled
            // right.
            player.posX = 700 << 8;
            Phone.frames(1);
            // 720 - 176 = 544: the highest camera x keeps the 176 px view within the zone's right
            // edge.
            assertTrue("the camera stays within the zone", layer[12] >= 400 && layer[12] <= 720 - 176);
        }
        // Zero health on both opponents is enough for the zone to clear within two frames.
        first.health = 0;
        second.health = 0;
        Phone.frames(2);
        assertNull("120 removed it", Actor.findInList(60, 4));
        assertEquals(-1, GameScreen.sandkingZoneID);
        assertEquals("its cinematic speaks", 170, player.bubbleText);
        assertTrue("the arrow shows", GameScreen.showDirectionArrow);
        Phone.settle();
        int cameraX = layer[12];
        for (int k = 0; k < 30; k++) {
            Phone.screen.keyPressed(-3);
            Phone.frames(1);
        }
        assertTrue("the scroll lock keeps the camera from going back", layer[12] >= cameraX);
    }
}
