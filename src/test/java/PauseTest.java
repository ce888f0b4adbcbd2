/*
 * Checks pause state 11: resume, sound, help and back, pausing again after the canvas is hidden
 * and shown, and exit question 24, whose dialog must show its marker and cover everything behind
 * it before the confirming answer sets appState to -1.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PauseTest {
    @Test
    public void theMenuResumesTogglesSoundShowsHelpAndOpensWhenShownAgain() throws Exception {
        Phone.playLevel(0);
        Phone.press(-7);
        assertEquals(11, Phone.state());
        Phone.press(-5);
        assertEquals("resume", 15, Phone.state());
        Phone.press(-7);
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(Boolean.TRUE, Phone.get("soundOn"));
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(25, Phone.state());
        Phone.press(-7);
        assertEquals("help's back returns to the pause menu", 11, Phone.state());
        Phone.press(-7);
        assertEquals(15, Phone.state());
        // The hideNotify and showNotify calls mimic the canvas being hidden and shown again; two
        // frames later the game must be in state 11.
        Phone.screen.hideNotify();
        Phone.screen.showNotify();
        Phone.frames(2);
        assertEquals("shown again, the game pauses", 11, Phone.state());
        Phone.press(-1);
        Phone.press(-5);
        assertEquals(24, Phone.get("activeDialogText"));
        int[] overMenu = insideDialogBox();
        assertTrue("the marker stands beside the highlighted answer", markerShown(overMenu));
        // the same question drawn again over a red picture
        GameCanvas.graphics.setColor(0xff0000);
        GameCanvas.fillRectangle(0, 0, 176, 220);
        Phone.screen.hideNotify();
        Phone.screen.showNotify();
        Phone.frames(1);
        // Matching pixels before and after the red fill show that the box paints every pixel it
        // covers.
        assertArrayEquals("nothing behind the box shows through it", insideDialogBox(), overMenu);
        Phone.press(-1);
        Phone.press(-5);
        Phone.frames(1);
        assertEquals(-1, GameCanvas.appState);
    }

    // whether a white pixel lies inside the box right of the highlight, from x 149 on
    private static boolean markerShown(int[] inside) {
        for (int k = 0; k < inside.length; k++) {
            // k % 136 is the column inside the area read, and columns 129 to 135 match screen x
            // 149 to 155 because the area starts at x 20.
            if (k % 136 >= 129 && (inside[k] & 0xffffff) == 0xffffff) {
                return true;
            }
        }
        return false;
    }

    // the picture's pixels inside the dialog box, which state 11 places at 18, 20, 140 x 180
    private static int[] insideDialogBox() throws Exception {
        java.lang.reflect.Field screen = GameCanvas.class.getDeclaredField("screen");
        screen.setAccessible(true);
        // The area read is 136 by 176 pixels from x 20, y 22, two pixels inside each edge of the
        // box, so the box's border is left out.
        int[] pixels = new int[136 * 176];
        ((Image) screen.get(null)).getRGB(pixels, 0, 136, 20, 22, 136, 176);
        return pixels;
    }
}
