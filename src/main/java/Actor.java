/**
 * The level's actors: the player, the opponents, objects, triggers, battle zones, camera blockers
 * and the camera. Positions are 8.8 fixed point in map pixels; posY is the depth on the street
 * and altitude the height above it.
 *
 * <p>A record (level pack entry 4, /5 entry 3) is a run of 16-bit words: [0] type, [1] id, [2] x
 * and [3] y in px, [4] the number of words after the first five, which are params[0] on. Types
 * and their params:
 * <ul>
 * <li>0 the player, 1 an opponent (params[0] its colour map), 6 a named opponent (params[2] its
 * name, 131 + params[2]; params[29] 1 keeps it held by a finished track): characters, list 1.
 * Each character's health and blow come from actorTable[type], opponents wait until the player
 * comes within 140 px.
 * <li>2 an object, list 0: params[0] object sprite (0 to 3), params[1] animation.
 * <li>3 the camera, list 0.
 * <li>4 a battle zone, list 4: params[0] cinematic (65535 none), params[1] its mode, params[2] to
 * params[5] left, top, right and bottom in px.
 * <li>7 a trigger, list 0: when the player stands within params[3] to params[6] (left, top,
 * right, bottom in px) it fires action params[0] with params[1] and params[2] (65535 is -1),
 * once.
 * <li>8 a camera blocker, list 9: params[0] to params[3] its bounds in px.
 * <li>9 the hit spark (/5 entry 3), list 5, drawn with sprites[7].
 * <li>17 a table row (/5 entry 3, read by GameScreen): [6] the type it is for, [11] its health,
 * [14] the health its blow takes.
 * </ul>
 *
 * <p>The quick-time prompt that GameScreen.qteKey and qteActive ask for is drawn with the actors.
 *
 * <p>Character sprites (/10) have animations 0 stand, 1 walk, 2 punch, 3 hurt, 4 down, 5 jump
 * and 6 kick; frames stand on their origin and face right.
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
    static Sprite[] objectSprites = new Sprite[4];
    private static final int STAND = 0;
    private static final int WALK = 1;
    private static final int PUNCH = 2;
    private static final int HURT = 3;
    private static final int DOWN = 4;
    private static final int JUMP = 5;
    private static final int KICK = 6;
    Actor next;
    int list;
    int id;
    int type;
    int[] params = new int[30];
    int posX;
    int posY;
    int altitude;
    int velocityY;
    int screenX;
    int[] bounds = new int[4];
    int facing = 1;
    int health;
    int maxHealth;
    boolean hidden;
    boolean scripted;
    boolean animPaused;
    int flags;
    int spriteId = -1;
    int mmapId;
    TileMap anim;
    int bubbleText = -1;
    // the current move (an animation number above) and how long it has gone on, in ms
    private int mode;
    private int modeTime;
    private int cooldown;
    private int input;
    private boolean waiting;

    private static int characterOf(int type) {
        return type == 6 ? 2 : type;
    }

    static boolean isCharacterType(int type) {
        return type == 0 || type == 1 || type == 6;
    }

    // builds an actor from a level record and puts it in the list of its type
    static Actor create(int[] values) {
        Actor actor = new Actor();
        actor.init(values);
        int type = actor.type;
        addToList(actor, isCharacterType(type) ? 1 : type == 4 ? 4 : type == 8 ? 9 : 0);
        if (isCharacterType(type)) {
            characterNeeded[characterOf(type)] = true;
        }
        if (type == 0) {
            GameScreen.player = actor;
        }
        return actor;
    }

    void init(int[] values) {
        type = values[0];
        id = (short) values[1];
        posX = values[2] << 8;
        posY = values[3] << 8;
        for (int k = 5; k < values.length; k++) {
            params[k - 5] = values[k];
        }
        int first = type == 4 ? 2 : type == 7 ? 3 : 0;
        for (int k = 0; k < 4; k++) {
            bounds[k] = params[first + k] << 8;
        }
        if (type == 9) {
            anim = new TileMap(GameScreen.sprites[7], 0, 0);
            hidden = true;
        }
    }

    static void addToList(Actor actor, int list) {
        actor.list = list;
        actor.next = lists[list];
        lists[list] = actor;
    }

    void remove() {
        if (lists[list] == this) {
            lists[list] = next;
            return;
        }
        for (Actor actor = lists[list]; actor != null; actor = actor.next) {
            if (actor.next == this) {
                actor.next = next;
                return;
            }
        }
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

    // before a level is built: everything but the table actors of list 5 goes
    static void resetAll() {
        releaseAll();
        for (int k = 0; k < characterNeeded.length; k++) {
            characterNeeded[k] = false;
        }
    }

    static void releaseAll() {
        for (int list = 0; list < lists.length; list++) {
            if (list != 5) {
                lists[list] = null;
            }
        }
        targetEnemy = null;
        zoneState = 0;
        slowMotion = 0;
    }

    static void releaseSprites() {
        for (int k = 0; k < 4; k++) {
            if (objectSprites[k] != null) {
                objectSprites[k].release();
                objectSprites[k] = null;
            }
            if (k < 3 && characterSprites[k] != null) {
                characterSprites[k].release();
                characterSprites[k] = null;
            }
        }
    }

    // reads entry k of the open pack /9
    static void loadObjectSprite(int k) {
        objectSprites[k] = GameScreen.loadSprite(k, 1, true);
    }

    // Reads entry k of the open pack /10 when the level has that character. Characters 0 and 1
    // take their colours from the maps of /11 and /12.
    static void loadCharacterSprite(int k) {
        if (characterNeeded[k]) {
            characterSprites[k] = GameScreen.loadSprite(k, 1, true);
            characterHasMaps[k] = k < 2;
        }
    }

    // The camera may go to the map's right end, and nothing is locked yet.
    static void prepareLevel() {
        GameScreen.cameraMinX = 0;
        GameScreen.cameraMaxX = TileMap.layerData[1][2] << 11;
        GameScreen.scrollLockLeft = false;
        GameScreen.sandkingZoneID = -1;
        GameScreen.showDirectionArrow = false;
    }

    // gives every actor its animation and characters their health, now that the sprites are in
    static void spawnAll() {
        for (int list = 0; list < 2; list++) {
            for (Actor actor = lists[list]; actor != null; actor = actor.next) {
                if (isCharacterType(actor.type)) {
                    actor.spriteId = characterOf(actor.type);
                    actor.mmapId = actor.type == 1 ? actor.params[0] : 0;
                    actor.anim = new TileMap(characterSprites[actor.spriteId], 0, 0);
                    actor.maxHealth = actor.health = GameScreen.actorTable[actor.type][4];
                    actor.waiting = actor.type != 0;
                    actor.scripted = actor.waiting;
                    actor.setMode(STAND);
                } else if (actor.type == 2) {
                    actor.spriteId = actor.params[0];
                    actor.anim = new TileMap(objectSprites[actor.spriteId], 0, 0);
                    actor.anim.setAnim(actor.params[1], -1);
                }
            }
        }
    }

    void setMode(int newMode) {
        mode = newMode;
        modeTime = 0;
        anim.setAnim(newMode, newMode == STAND || newMode == WALK ? -1 : 1);
    }

    void clearInput(int unused) {
        input = 0;
    }

    // moves toward x, y by at most step on each axis
    void moveTo(int x, int y, int step) {
        posX += Math.max(-step, Math.min(step, x - posX));
        posY += Math.max(-step, Math.min(step, y - posY));
    }

    // the view's left and top edge on the map, in px
    private static int viewX() {
        return TileMap.layerData[1][12];
    }

    private static int viewY() {
        return TileMap.layerData[1][13] - (GameCanvas.screenHeight - 190);
    }

    void updatePosition() {
        screenX = (posX >> 8) - viewX();
    }

    /**
     * Actions: 22 a cinematic track takes the actor over and 23 lets it go; 10 hides it, 11 shows
     * it; 20 sets animation arg, 21 turns it to face arg (1 right, 0 left).
     */
    void doAction(int action, int arg) {
        switch (action) {
            case 10:
                hidden = true;
                break;
            case 11:
                hidden = false;
                break;
            case 20:
                anim.setAnim(arg, -1);
                break;
            case 21:
                facing = arg;
                break;
            case 22:
                scripted = true;
                break;
            case 23:
                scripted = false;
                waiting = false;
                if (anim != null && health > 0) {
                    setMode(STAND);
                }
                break;
            default:
                break;
        }
    }

    // the camera, the triggers, the zones, the objects and the spark
    static void updateActors() {
        Actor camera = GameScreen.camera;
        Actor player = GameScreen.player;
        if (GameScreen.scrollLockLeft && camera.posX > GameScreen.cameraMinX) {
            GameScreen.cameraMinX = camera.posX;
        }
        for (Actor actor = lists[0]; actor != null; actor = actor.next) {
            if (actor.type == 7 && player.isWithin(actor.bounds) && !player.scripted) {
                actor.remove();
                GameScreen.runGameAction(actor.params[0], (short) actor.params[1], (short) actor.params[2], -1);
            } else if (actor.type == 2 && !actor.animPaused) {
                actor.anim.update(GameCanvas.frameTime);
            }
            actor.updatePosition();
        }
        updateZone(player);
        Actor spark = lists[5];
        if (spark != null && !spark.hidden) {
            spark.anim.update(GameCanvas.frameTime);
            spark.hidden = spark.anim.isAnimDone();
        }
    }

    private boolean isWithin(int[] box) {
        return posX >= box[0] && posX < box[2] && posY >= box[1] && posY < box[3];
    }

    /**
     * The player entering a zone holds the camera in it and wakes its opponents. Once none of
     * them stands, action 120 removes it and the direction arrow shows the way on.
     */
    private static void updateZone(Actor player) {
        Actor zone = findInList(GameScreen.sandkingZoneID, 4);
        if (zone == null) {
            zone = lists[4];
            while (zone != null && !(player.posX > zone.bounds[0] + (24 << 8) && player.isWithin(zone.bounds))) {
                zone = zone.next;
            }
            if (zone == null) {
                return;
            }
            GameScreen.sandkingZoneID = zone.id;
            GameScreen.showDirectionArrow = false;
            zoneState = 1;
        }
        boolean cleared = true;
        for (Actor actor = lists[1]; actor != null; actor = actor.next) {
            if (actor.type != 0 && actor.health > 0 && actor.isWithin(zone.bounds)) {
                cleared = false;
                if (actor.waiting) {
                    actor.doAction(23, -1);
                }
            }
        }
        if (cleared) {
            GameScreen.runGameAction(120, -1, -1, -1);
            GameScreen.showDirectionArrow = true;
        }
    }

    // the characters: the player's keys, the opponents' moves, blows, falls and jumps
    static void updateList(int list) {
        if (slowMotion > 0) {
            slowMotion--;
        }
        for (Actor actor = lists[list]; actor != null; actor = actor.next) {
            actor.updateCharacter();
        }
    }

    private void updateCharacter() {
        Actor player = GameScreen.player;
        int ms = GameCanvas.frameTime >> (slowMotion > 0 ? 1 : 0);
        if (!animPaused) {
            anim.update(ms);
        }
        modeTime += ms;
        cooldown -= ms;
        if (altitude > 0 || velocityY < 0) {
            altitude -= velocityY;
            velocityY += 256;
            if (altitude <= 0) {
                altitude = 0;
                velocityY = 0;
                if (mode == JUMP || mode == KICK) {
                    setMode(STAND);
                }
            }
        }
        if (mode == DOWN) {
            if (modeTime > 800 && type != 0) {
                remove();
            }
        } else if (mode == HURT) {
            move(facing == 1 ? -512 : 512, 0);
            if (modeTime > 250) {
                setMode(STAND);
            }
        } else if ((mode == PUNCH || mode == KICK && altitude == 0) && modeTime > 300) {
            setMode(STAND);
        } else if (waiting) {
            if (Math.abs(player.posX - posX) < 140 << 8) {
                doAction(23, -1);
            }
        } else if (scripted || player.health <= 0 || type == 0 && (mode == PUNCH || mode == KICK)) {
            // held by a cinematic, or in the middle of a blow
        } else if (type == 0) {
            updatePlayer();
        } else {
            updateOpponent(player);
        }
        updatePosition();
    }

    private void updatePlayer() {
        if (GameScreen.isKeyGroupHeld(1028) || GameScreen.isKeyGroupHeld(2) || GameScreen.isKeyGroupHeld(8)) {
            input |= 1;
        }
        if (GameScreen.isKeyGroupHeld(2304) || GameScreen.isKeyGroupHeld(128) || GameScreen.isKeyGroupHeld(512)) {
            input |= 2;
        }
        if (GameScreen.isKeyGroupHeld(4112) || GameScreen.isKeyGroupHeld(2) || GameScreen.isKeyGroupHeld(128)) {
            input |= 4;
        }
        if (GameScreen.isKeyGroupHeld(8256) || GameScreen.isKeyGroupHeld(8) || GameScreen.isKeyGroupHeld(512)) {
            input |= 8;
        }
        int dx = (input & 4) != 0 ? -768 : (input & 8) != 0 ? 768 : 0;
        int dy = (input & 1) != 0 ? -512 : (input & 2) != 0 ? 512 : 0;
        input = 0;
        if (dx != 0) {
            facing = dx > 0 ? 1 : 0;
        }
        move(dx, dy);
        int left = viewX() + 8 << 8;
        posX = Math.max(left, Math.min(posX, left + (GameCanvas.screenWidth - 16 << 8)));
        if (GameCanvas.wasKeyPressed(5) || GameCanvas.wasKeyPressed(11)) {
            setMode(altitude > 0 ? KICK : PUNCH);
            for (Actor actor = lists[1]; actor != null; actor = actor.next) {
                strike(actor);
            }
        } else if (GameCanvas.wasKeyPressed(6) && altitude == 0) {
            velocityY = -9 << 8;
            setMode(JUMP);
        } else if (altitude == 0 && mode != (dx != 0 || dy != 0 ? WALK : STAND)) {
            setMode(dx != 0 || dy != 0 ? WALK : STAND);
        }
    }

    // walks to the player's side and strikes when there and rested
    private void updateOpponent(Actor player) {
        int targetX = player.posX + (posX < player.posX ? -26 << 8 : 26 << 8);
        facing = posX < player.posX ? 1 : 0;
        int dx = Math.max(-512, Math.min(512, targetX - posX));
        int dy = Math.max(-256, Math.min(256, player.posY - posY));
        if (Math.abs(targetX - posX) < 4 << 8 && Math.abs(player.posY - posY) < 4 << 8) {
            if (cooldown <= 0 && player.altitude < 16 << 8) {
                cooldown = 1200;
                setMode(PUNCH);
                strike(player);
            } else if (mode != STAND) {
                setMode(STAND);
            }
            return;
        }
        move(dx, dy);
        if (mode != WALK) {
            setMode(WALK);
        }
    }

    // moves on the street: each axis only while the feet stay on the floor
    private void move(int dx, int dy) {
        if (TileMap.isFloor(1, posX + dx >> 8, posY >> 8)) {
            posX += dx;
        }
        if (TileMap.isFloor(1, posX >> 8, posY + dy >> 8)) {
            posY += dy;
        }
    }

    // A blow hits a character of the other side that stands in reach ahead.
    private void strike(Actor actor) {
        int ahead = facing == 1 ? actor.posX - posX : posX - actor.posX;
        if ((actor.type == 0) != (type == 0) && !actor.hidden && !actor.scripted && actor.health > 0 && ahead > 0
                && ahead < (mode == KICK ? 36 << 8 : 32 << 8) && Math.abs(actor.posY - posY) < 12 << 8
                && Math.abs(actor.altitude - altitude) < 24 << 8) {
            actor.hurt(GameScreen.actorTable[type][7], this);
        }
    }

    private void hurt(int damage, Actor by) {
        facing = by.posX > posX ? 1 : 0;
        // the first table actor is the hit spark
        Actor spark = lists[5];
        if (spark != null) {
            spark.posX = posX;
            spark.posY = posY - altitude - (24 << 8);
            spark.hidden = false;
            spark.anim.setAnim(0, 1);
        }
        if (type != 0) {
            targetEnemy = this;
        }
        if ((health -= damage) > 0) {
            setMode(HURT);
            return;
        }
        health = 0;
        setMode(DOWN);
        if (type != 0) {
            GameScreen.playerScore += maxHealth / 10;
            if (type == 6) {
                slowMotion = 20;
            }
        } else if (--lives > 0) {
            health = maxHealth;
            setMode(STAND);
        } else {
            // the continue screen's yes reloads the level and goes on to play
            GameScreen.queuedGameState = 15;
            GameScreen.setNextState(21);
        }
    }

    // the tile layer, then the objects and characters from the back to the front, then the spark
    static void drawAll() {
        GameCanvas.graphics.setColor(0);
        GameCanvas.fillRectangle(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        TileMap.drawLayer(1);
        Actor[] order = new Actor[64];
        int count = 0;
        for (int list = 0; list < 2; list++) {
            for (Actor actor = lists[list]; actor != null && count < order.length; actor = actor.next) {
                if (actor.anim != null && !actor.hidden) {
                    int at = count++;
                    for (; at > 0 && order[at - 1].posY > actor.posY; at--) {
                        order[at] = order[at - 1];
                    }
                    order[at] = actor;
                }
            }
        }
        for (int k = 0; k < count; k++) {
            order[k].draw();
        }
        if (lists[5] != null && !lists[5].hidden) {
            lists[5].draw();
        }
        // the quick-time prompt: the digit to press, framed
        if (GameScreen.qteActive) {
            GameCanvas.graphics.setColor(0xffffff);
            GameCanvas.drawRectangle(76, 100, 24, 20);
            GameScreen.sprites[3].setPalette(2);
            GameScreen.sprites[3].drawString(GameCanvas.graphics, String.valueOf(GameScreen.qteKey), 88, 110, 3, true);
        }
    }

    private void draw() {
        if (isCharacterType(type)) {
            characterSprites[spriteId].setPalette(mmapId);
        }
        anim.x = (posX >> 8) - viewX();
        anim.y = (posY - altitude >> 8) - viewY();
        anim.flags = facing == 1 ? 0 : 1;
        anim.draw();
    }
}
