/**
 * An instance plays the animations of one sprite at x, y. The static part is the level's tile
 * layer.
 *
 * <p>The tile layer's data, as loadLayer takes it: entry 0 holds the columns and rows as 16-bit
 * little-endian values; entry 1 one byte a cell, row by row, 0 for no tile and k for frame k - 1
 * of the tile sprite; entry 2 one byte a cell, 1 where actors may stand.
 */
public class TileMap {
    /**
     * Per layer: [0] tile size, [1] columns, [2] map width / 8, [3] rows, [4] map height in px,
     * [12] camera x and [13] camera y, in px.
     */
    static int[][] layerData = new int[2][];
    static byte[][] layerTiles = new byte[2][];
    static byte[][] layerFloor = new byte[2][];
    static Sprite[] layerSprites = new Sprite[2];
    private static int viewWidth;
    private static int viewHeight;
    public int x;
    public int y;
    // mirrors the frames, as paintFrame's flag bit 0
    int flags;
    private Sprite sprite;
    private int anim;
    private int step;
    private int stepTime;
    private int loops;
    private boolean done;

    TileMap(Sprite sprite, int x, int y) {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
    }

    // loops is how often the animation plays, -1 for ever
    void setAnim(int anim, int loops) {
        this.anim = anim;
        this.loops = loops;
        step = 0;
        stepTime = 0;
        done = false;
    }

    void update(int ms) {
        int[] steps = sprite.anims[anim];
        stepTime += ms;
        while (!done && stepTime >= steps[step + 1]) {
            stepTime -= steps[step + 1];
            if (step + 2 < steps.length) {
                step += 2;
            } else if (loops < 0 || --loops > 0) {
                step = 0;
            } else {
                done = true;
            }
        }
    }

    boolean isAnimDone() {
        return done;
    }

    void draw() {
        sprite.paintFrame(GameCanvas.graphics, sprite.anims[anim][step], x, y, flags, 0, 0);
    }

    // the size of the view that the layers fill; the tile counts are not needed here
    static void setup(int width, int height, int columns, int rows) {
        viewWidth = width;
        viewHeight = height;
    }

    static void loadLayer(int layer, byte[] size, byte[] tiles, byte[] floor, Sprite sprite, boolean visible, int tileSize, int unusedX, int unusedY) {
        int[] data = new int[14];
        data[0] = tileSize;
        data[1] = (size[0] & 0xff) | (size[1] & 0xff) << 8;
        data[3] = (size[2] & 0xff) | (size[3] & 0xff) << 8;
        data[2] = data[1] * tileSize >> 3;
        data[4] = data[3] * tileSize;
        layerData[layer] = data;
        layerTiles[layer] = tiles;
        layerFloor[layer] = floor;
        layerSprites[layer] = sprite;
    }

    static void unloadLayer(int layer) {
        layerData[layer] = null;
        layerTiles[layer] = null;
        layerFloor[layer] = null;
        layerSprites[layer] = null;
    }

    // moves the view to x, y, kept within the map
    static void setCamera(int layer, int x, int y) {
        int[] data = layerData[layer];
        data[12] = Math.max(0, Math.min(x, (data[2] << 3) - viewWidth));
        data[13] = Math.max(0, Math.min(y, data[4] - viewHeight));
    }

    static int getCameraY(int layer) {
        return layerData[layer][13];
    }

    // whether actors may stand at the map point x, y (px)
    static boolean isFloor(int layer, int x, int y) {
        int[] data = layerData[layer];
        int column = x / data[0];
        int row = y / data[0];
        return x >= 0 && y >= 0 && column < data[1] && row < data[3] && layerFloor[layer][row * data[1] + column] != 0;
    }

    // draws the view, which sits at the bottom of the screen
    static void drawLayer(int layer) {
        int[] data = layerData[layer];
        int size = data[0];
        int top = GameCanvas.screenHeight - viewHeight;
        for (int row = data[13] / size; row < data[3] && row * size < data[13] + viewHeight; row++) {
            for (int column = data[12] / size; column < data[1] && column * size < data[12] + viewWidth; column++) {
                int tile = layerTiles[layer][row * data[1] + column] & 0xff;
                if (tile > 0) {
                    layerSprites[layer].paintFrame(GameCanvas.graphics, tile - 1, column * size - data[12], top + row * size - data[13], 0, 0, 0);
                }
            }
        }
    }
}
