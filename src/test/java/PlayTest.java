/*
 * Runs level 0 with every other opponent removed and checks that held keys move and turn the
 * player, that a jump lands again, and that walking right keeps the player inside the 176 px view
 * while the camera scrolls to the map's end.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest {
    /**
     * Holds the key for the given number of frames, then releases it and runs one more frame so
     * the release is handled before the next step.
     */
    private static void hold(int code, int frames) {
        Phone.screen.keyPressed(code);
        Phone.frames(frames);
        Phone.screen.keyReleased(code);
        Phone.frames(1);
    }

    @Test
    public void thePlayerWalksJumpsAndTheCameraFollowsWithinTheMap() throws Exception {
        Phone.playLevel(0);
        Actor player = GameScreen.player;
        Phone.leaveOnly(null);
        int x = player.posX;
        hold(54, 10);
        assertTrue("6 walks right", player.posX > x);
        x = player.posX;
        hold(-3, 5);
        assertTrue("left walks left", player.posX < x);
        assertEquals(0, player.facing);
        int y = player.posY;
        hold(50, 5);
        assertTrue("2 walks up the street", player.posY < y);
        Phone.press(48);
        Phone.frames(2);
        assertTrue("0 jumps", player.altitude > 0);
        Phone.frames(30);
        assertEquals(0, player.altitude);
        int[] layer = TileMap.layerData[1];
        Phone.screen.keyPressed(-4);
        for (int k = 0; k < 400 && player.posX < 900 << 8; k++) {
            Phone.frames(1);
            assertTrue("the player stays in view", player.screenX > 0 && player.screenX < 176);
        }
        // Camera x in layer[12] must stop at layer[2] shifted left by 3, less the 176 px view
        // width.
        assertEquals("the camera followed to the map's end", (layer[2] << 3) - 176, layer[12]);
    }
}
