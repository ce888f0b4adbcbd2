/**
 * The level's actors. Until the gameplay is written, this holds only what GameScreen's build
 * needs: the front end reads the lives and builds the table actors of list 5.
 */
public class Actor {
    static int lives;
    static int slowMotion;
    static Actor[] lists = new Actor[10];
    static Actor targetEnemy;
    static int zoneState;
    static int cameraDeltaX;
    static int cameraDeltaY;
    static boolean[] characterNeeded = new boolean[3];
    static boolean[] characterHasMaps = new boolean[3];
    static Sprite[] characterSprites = new Sprite[3];
    Actor next;
    int id;
    int type;
    int[] params = new int[30];
    int posX;
    int posY;
    int altitude;
    int velocityY;
    int screenX;
    int[] bounds = new int[4];
    int facing;
    int health;
    int maxHealth;
    boolean hidden;
    boolean scripted;
    boolean animPaused;
    int flags;
    int spriteId;
    int mmapId;
    TileMap anim;
    int bubbleText = -1;

    static Actor create(int[] values) {
        Actor actor = new Actor();
        actor.init(values);
        return actor;
    }

    // [0] type, [1] id, [2] x and [3] y in px
    void init(int[] values) {
        type = values[0];
        id = values[1];
        posX = values[2] << 8;
        posY = values[3] << 8;
    }

    static void addToList(Actor actor, int list) {
        actor.next = lists[list];
        lists[list] = actor;
    }

    static Actor findInList(int id, int list) {
        for (Actor actor = lists[list]; actor != null; actor = actor.next) {
            if (actor.id == id) {
                return actor;
            }
        }
        return null;
    }

    static Actor findById(int id) {
        for (int list = 0; list < lists.length; list++) {
            Actor actor = findInList(id, list);
            if (actor != null) {
                return actor;
            }
        }
        return null;
    }

    static boolean isCharacterType(int type) {
        return false;
    }

    static void resetAll() {
    }

    static void releaseAll() {
    }

    static void releaseSprites() {
    }

    static void loadObjectSprite(int k) {
    }

    static void loadCharacterSprite(int k) {
    }

    static void prepareLevel() {
    }

    static void spawnAll() {
    }

    static void updateActors() {
    }

    static void updateList(int list) {
    }

    static void drawAll() {
    }

    void doAction(int action, int arg) {
    }

    void setMode(int mode) {
    }

    void moveTo(int x, int y, int step) {
    }

    void updatePosition() {
    }

    void clearInput(int input) {
    }

    void remove() {
    }
}
