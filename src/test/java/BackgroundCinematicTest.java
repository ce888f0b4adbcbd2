/*
 * Plays level 2 and, through frame counts and player moves to x 290, 410, 530 and 610, checks how
 * its scenes hide, blink, pause, stop, show, turn and reanimate actors 20, 40 and 31.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BackgroundCinematicTest {
    // whether the object was ever shown and ever hidden over the frames
    private static boolean[] watch(Actor object, int frames) {
        // Slot 0 turns true once the actor is seen shown and slot 1 once it is seen hidden, each
        // checked after every single frame.
        boolean[] seen = new boolean[2];
        for (int k = 0; k < frames; k++) {
            Phone.frames(1);
            seen[object.hidden ? 1 : 0] = true;
        }
        return seen;
    }

    @Test
    public void loopsOnceCinematicsPauseStopAndActorCommands() throws Exception {
        Phone.playLevel(2);
        Actor brick = Actor.findById(20);
        assertTrue("a once cinematic hid the named opponent (34)", brick.hidden);
        Actor sign = Actor.findById(40);
        Actor lamp = Actor.findById(31);
        boolean[] seen = watch(sign, 80);
        assertTrue("a looping cinematic hides and shows the sign (23, 24)", seen[0] && seen[1]);
        Phone.frames(10);
        // Ten frames on, the sign's animPaused flag must equal its hidden flag.
        assertEquals("and pauses its animation with it", sign.hidden, sign.animPaused);
        Phone.moveTo(290);
        // Whatever state the pause caught, the sign must keep it, so the opposite slot from watch
        // has to stay false.
        boolean hidden = sign.hidden;
        seen = watch(sign, 80);
        assertFalse("101 with 1 pauses it", seen[hidden ? 0 : 1]);
        seen = watch(lamp, 80);
        assertTrue("the lamp's loop goes on", seen[0] && seen[1]);
        Phone.moveTo(410);
        Phone.moveTo(530);
        Phone.frames(40);
        seen = watch(lamp, 80);
        assertFalse("102 lets the lamp's loop finish and stop", seen[0] && seen[1]);
        Phone.moveTo(610);
        Phone.frames(3);
        assertFalse("34 shows him", brick.hidden);
        assertEquals("35 turns him", 0, brick.facing);
        assertEquals("36 sets his animation", 2, CinematicTest.animOf(brick));
    }
}
