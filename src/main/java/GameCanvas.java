import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The base of GameScreen: the off-screen picture, the keys, the data packs, the strings, the save
 * records and 8.8 fixed-point helpers. The MIDlet's loop calls nextFrame once a frame.
 *
 * <p>A pack is a resource at the root of the jar: a 16-bit little-endian entry count n, then n + 1
 * 32-bit little-endian offsets from the start of the file; entry i is the bytes from offset i up
 * to offset i + 1.
 *
 * <p>A string entry is a 16-bit little-endian first id and string count, then each string as a
 * 16-bit little-endian byte length and its bytes in textEncoding; the strings take the ids from
 * the first on.
 */
public abstract class GameCanvas extends Canvas {
    static Graphics graphics;
    static String textEncoding = "ISO-8859-1";
    static boolean needsFullRedraw;
    static int screenWidth = 176;
    static int screenHeight = 220;
    static int frameTime;
    static int appState;
    static MIDlet midlet;
    private static Image screen;
    private static byte[] pack;
    private static String[] strings = new String[256];
    // raw key codes mapped to game codes by mapKey
    private static int[] mappedCodes = new int[0];
    private static int[] mappedKeys = new int[0];
    private static boolean hidden;
    private static boolean shownAgain;
    // Key events arrive between frames; nextFrame latches them so that a whole frame sees the same.
    private static int heldKeys;
    private static int heldKey;
    private static int pressedKeys;
    private static int releasedKeys;
    private static int newKey;
    private static int framePressedKeys;
    private static int frameReleasedKeys;
    private static int frameKey;
    // A skippable cinematic asks for the skip key (18) only on its 66 ms logic ticks, up to 132 ms
    // apart in slow motion: while it is asked for that often, a press stays until it is asked for.
    private static int skipKeyIdle;
    private static boolean skipKeyAsked;

    GameCanvas(Object owner, Object context) {
        midlet = (MIDlet) owner;
        setFullScreenMode(true);
        screen = Image.createImage(screenWidth, screenHeight);
        graphics = screen.getGraphics();
    }

    abstract void tick();

    /**
     * One frame: latches the keys, runs tick and shows the picture. needsFullRedraw is true for
     * the first frame after the canvas is shown again.
     */
    final void nextFrame(int ms) {
        synchronized (GameCanvas.class) {
            // frameTime is still the last frame's here
            skipKeyIdle = skipKeyAsked ? 0 : Math.min(132, skipKeyIdle + frameTime);
            boolean keepSkipKey = (framePressedKeys & 1 << 18) != 0 && !skipKeyAsked && skipKeyIdle < 132;
            skipKeyAsked = false;
            frameTime = ms;
            needsFullRedraw = shownAgain;
            shownAgain = false;
            frameKey = newKey;
            framePressedKeys = pressedKeys | (keepSkipKey ? 1 << 18 : 0);
            frameReleasedKeys = releasedKeys;
            newKey = 0;
            pressedKeys = 0;
            releasedKeys = 0;
        }
        tick();
        repaint();
        serviceRepaints();
    }

    protected void paint(Graphics g) {
        g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void hideNotify() {
        hidden = true;
    }

    protected void showNotify() {
        if (hidden) {
            hidden = false;
            shownAgain = true;
        }
    }

    // Keys: 1 up, 2 down, 3 left, 4 right, 5 fire, 6 + d digit d, 18 left and 19 right soft key.
    private int toGameKey(int code) {
        for (int k = 0; k < mappedCodes.length; k++) {
            if (mappedCodes[k] == code) {
                return mappedKeys[k];
            }
        }
        if (code >= KEY_NUM0 && code <= KEY_NUM9) {
            return 6 + code - KEY_NUM0;
        }
        if (code == -6) {
            return 18;
        }
        if (code == -7) {
            return 19;
        }
        switch (getGameAction(code)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case FIRE:
                return 5;
            default:
                return 0;
        }
    }

    protected void keyPressed(int code) {
        int key = toGameKey(code);
        synchronized (GameCanvas.class) {
            newKey = key;
            heldKey = key;
            heldKeys |= 1 << key;
            pressedKeys |= 1 << key;
        }
    }

    protected void keyReleased(int code) {
        int key = toGameKey(code);
        synchronized (GameCanvas.class) {
            if (heldKey == key) {
                heldKey = 0;
            }
            heldKeys &= ~(1 << key);
            releasedKeys |= 1 << key;
        }
    }

    // The first argument tells a game action from a raw key code; only raw codes are mapped here.
    static void mapKey(boolean gameAction, int code, int key) {
        int n = mappedCodes.length;
        int[] codes = new int[n + 1];
        int[] keys = new int[n + 1];
        System.arraycopy(mappedCodes, 0, codes, 0, n);
        System.arraycopy(mappedKeys, 0, keys, 0, n);
        codes[n] = code;
        keys[n] = key;
        mappedCodes = codes;
        mappedKeys = keys;
    }

    // the key newly pressed in this frame, or 0
    static int getKeyPressed() {
        return frameKey;
    }

    static int getKeyHeld() {
        return heldKey;
    }

    // held now, or pressed and let go again within the last frame
    static boolean isKeyDown(int key) {
        return ((heldKeys | framePressedKeys) & 1 << key) != 0;
    }

    static boolean wasKeyPressed(int key) {
        skipKeyAsked |= key == 18;
        return (framePressedKeys & 1 << key) != 0;
    }

    static boolean wasKeyReleased(int key) {
        return (frameReleasedKeys & 1 << key) != 0;
    }

    static synchronized void resetKeys() {
        heldKeys = 0;
        heldKey = 0;
        pressedKeys = 0;
        releasedKeys = 0;
        newKey = 0;
        framePressedKeys = 0;
        frameReleasedKeys = 0;
        frameKey = 0;
    }

    static void openPack(String path) {
        try {
            InputStream in = GameCanvas.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
            pack = out.toByteArray();
        } catch (Exception ex) {
            throw new RuntimeException("pack " + path + ": " + ex);
        }
    }

    static void closePack() {
        pack = null;
    }

    private static int readInt(byte[] data, int pos) {
        return (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16 | (data[pos + 3] & 0xff) << 24;
    }

    private static int readShort(byte[] data, int pos) {
        return (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8;
    }

    static byte[] readPackEntry(int index) {
        int start = readInt(pack, 2 + 4 * index);
        byte[] entry = new byte[readInt(pack, 6 + 4 * index) - start];
        System.arraycopy(pack, start, entry, 0, entry.length);
        return entry;
    }

    // An object entry is a run of 16-bit little-endian values, given as a short[].
    static Object readPackObject(int index) {
        byte[] entry = readPackEntry(index);
        short[] values = new short[entry.length >> 1];
        for (int k = 0; k < values.length; k++) {
            values[k] = (short) readShort(entry, k << 1);
        }
        return values;
    }

    private static void addStrings(byte[] entry) throws Exception {
        int id = readShort(entry, 0);
        int count = readShort(entry, 2);
        int pos = 4;
        for (int k = 0; k < count; k++) {
            int length = readShort(entry, pos);
            strings[id + k] = new String(entry, pos + 2, length, textEncoding);
            pos += 2 + length;
        }
    }

    // loads the string entries from first up to, not including, last
    static void loadStrings(String path, int first, int last) throws Exception {
        openPack(path);
        for (int k = first; k < last; k++) {
            addStrings(readPackEntry(k));
        }
        closePack();
    }

    static void loadStringPack(String path, int index) throws Exception {
        loadStrings(path, index, index + 1);
    }

    static void loadLevelStrings(String path, int common, int level) throws Exception {
        loadStringPack(path, common);
        loadStringPack(path, level);
    }

    static void releaseStrings() {
        strings = new String[256];
    }

    static String getString(int id) {
        return strings[id];
    }

    // the first record of the store, or null when there is none
    static byte[] loadRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception ex) {
            return null;
        }
    }

    static void saveRecord(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    static void fillRectangle(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    static void drawRectangle(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    static void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        graphics.fillRoundRect(x, y, w, h, arcW, arcH);
    }

    static void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        graphics.drawRoundRect(x, y, w, h, arcW, arcH);
    }

    // 8.8 fixed point
    static int add(int a, int b) {
        return a + b;
    }

    static int subtract(int a, int b) {
        return a - b;
    }

    static int divide(int a, int b) {
        return (a << 8) / b;
    }

    static int fromFixed(int v) {
        return v >> 8;
    }
}
