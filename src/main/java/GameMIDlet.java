/*
 * destroyApp and the loop thread share GameCanvas.appState: setting it to -1 ends the loop at its
 * next check, and the loop then reports the MIDlet destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows GameScreen full screen and runs its frame loop, about 20 frames a second,
 * until GameCanvas.appState is -1.
 */
public class GameMIDlet extends MIDlet implements Runnable {
    private GameScreen screen;

    protected void startApp() {
        // Keeps a second screen and loop thread from being made when startApp runs again after a
        // pause.
        if (screen == null) {
            screen = new GameScreen(this, Display.getDisplay(this));
            Display.getDisplay(this).setCurrent(screen);
            new Thread(this).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.appState = -1;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (GameCanvas.appState != -1) {
            long now = System.currentTimeMillis();
            screen.nextFrame((int) (now - last));
            last = now;
            try {
                // A frame that took 30 ms sleeps 20; one that took 45 ms or more still sleeps 5.
                Thread.sleep(Math.max(5, 50 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException ex) {
            }
        }
        notifyDestroyed();
    }
}
