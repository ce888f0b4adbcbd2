import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void withoutProgressNoStartsLevelZero() {
        Phone.toMainMenu();
        Phone.press(-5);
        assertEquals(168, Phone.get("activeDialogText"));
        Phone.press(-5);
        Phone.frames(30);
        assertEquals(4, Phone.state());
        assertEquals(0, GameScreen.currentLevel);
        Phone.press(-5);
        Phone.frames(2);
        assertEquals(15, Phone.state());
        Phone.frames(100);
        assertEquals(15, Phone.state());
    }
}
