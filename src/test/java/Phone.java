import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Test helper: boots MicroEmulator without a window, with the attributes of game.jad, and joins
 * GameScreen to this MIDlet as GameMIDlet does; the tests then run its frames themselves.
 */
public class Phone extends MIDlet {
    static Phone midlet;
    static GameScreen screen;
    // the record store that GameScreen keeps its save in
    static String save;

    protected void startApp() {
        midlet = this;
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static GameScreen start() {
        if (midlet == null) {
            Headless.main(new String[]{"--appclassloader", "system", "--propertiesjad", "game.jad", "Phone"});
            // a first frame writes the save, which gives its name; the tests start without it
            screen = new GameScreen(midlet, Display.getDisplay(midlet));
            frames(1);
            try {
                save = RecordStore.listRecordStores()[0];
                RecordStore.deleteRecordStore(save);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        screen = new GameScreen(midlet, Display.getDisplay(midlet));
        Display.getDisplay(midlet).setCurrent(screen);
        return screen;
    }

    static void frames(int count) {
        for (int k = 0; k < count; k++) {
            screen.nextFrame(50);
        }
    }

    // presses and lets go of a raw MIDP key code, a frame each
    static void press(int code) {
        screen.keyPressed(code);
        frames(1);
        screen.keyReleased(code);
        frames(1);
    }

    // boots, passes the splash and the common load, and answers the sound prompt
    static void toTitle(boolean sound) {
        start();
        frames(320);
        if (sound) {
            press(-1);
        }
        press(-5);
        frames(1);
    }

    static void toMainMenu() {
        toTitle(false);
        press(-5);
        frames(2);
    }

    // starts with this save and goes to the main menu
    static void toMainMenu(byte[] record) throws Exception {
        start();
        GameCanvas.saveRecord(save, record);
        toMainMenu();
    }

    // through the main menu and the level load into play: level 0 by New game, others by Continue
    static void playLevel(int level) throws Exception {
        toMainMenu(new byte[]{(byte) level, 0, 3, 0, 0});
        press(-5);
        if (level == 0) {
            press(-5);
        }
        loadAndPlay();
    }

    // pause menu, Quit, yes: the level is unloaded and the main menu opens
    static void quitToMenu() {
        press(-7);
        press(-2);
        press(-2);
        press(-2);
        press(-5);
        press(-1);
        press(-5);
        frames(10);
    }

    // waits out a level load, starts play and lets the level's opening scene run, answering its bubbles
    static void loadAndPlay() {
        enterLevel();
        settle();
    }

    static void enterLevel() {
        frames(30);
        press(-5);
        frames(2);
    }

    // New game, yes: the tutorial loads and play starts with its opening cinematic
    static void enterTutorial() {
        press(-5);
        press(-1);
        press(-5);
        enterLevel();
    }

    // runs frames until a bubble waits for a key, at most the given count
    static void untilDialog(int most) {
        for (int k = 0; k < most && GameScreen.playMode != 1; k++) {
            frames(1);
        }
    }

    // takes every opponent but keep off the street
    static void leaveOnly(Actor keep) {
        for (Actor actor = Actor.lists[1]; actor != null; actor = actor.next) {
            if (actor != GameScreen.player && actor != keep) {
                actor.remove();
            }
        }
    }

    // the player turns to the opponent and strikes
    static void strike(Actor opponent) {
        GameScreen.player.facing = opponent.posX > GameScreen.player.posX ? 1 : 0;
        press(-5);
        frames(6);
    }

    // the player stands at x px; the camera catches up in the same frame
    static void moveTo(int x) {
        GameScreen.player.posX = x << 8;
        frames(1);
    }

    static void settle() {
        for (int k = 0; k < 300 && (GameScreen.playMode != 0 || GameScreen.player.scripted); k++) {
            if (GameScreen.playMode == 1) {
                press(53);
            } else {
                frames(1);
            }
        }
    }

    static Object get(String name) {
        try {
            Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    static int state() {
        return ((Integer) get("gamestate")).intValue();
    }
}
