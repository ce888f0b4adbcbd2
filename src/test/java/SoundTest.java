/*
 * Answering no leaves sound off with no MIDI player; answering yes turns sound on without a sound
 * device, and level select, state 8, still opens from the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SoundTest {
    @Test
    public void noLeavesSoundOffAndYesTurnsItOnWithoutASoundDevice() {
        Phone.toTitle(false);
        assertEquals(Boolean.FALSE, Phone.get("soundOn"));
        assertNull(Phone.get("midiPlayer"));
        Phone.toTitle(true);
        assertEquals(Boolean.TRUE, Phone.get("soundOn"));
        assertEquals(3, Phone.state());
        Phone.press(-5);
        Phone.press(-2);
        Phone.press(-5);
        assertEquals("level select opens with sound on", 8, Phone.state());
    }
}
