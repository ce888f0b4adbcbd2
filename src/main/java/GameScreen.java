/*
 * Runs the screens as a state machine: tick calls runState with 0 to enter a state on its first
 * frame, 1 to update it, 2 to paint it and 3 to leave it once setNextState has queued another.
 * Menus, the loader, gameplay and help pages are branches of runState that share static fields for
 * menu cursors, popups, sound and save data. While a popup from setDialog is open, tick handles
 * only its input and drawing. The loader runs updateLoading one step per tick. Gameplay advances
 * cinematic tracks, the camera and actors in fixed 66 ms steps.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas {
    /**
     * Id of the state whose runState branch runs; only tick changes it, after the current tick's
     * update and paint, by copying pendingState.
     */
    private static int gamestate;
    /**
     * Requested next state and its flag, set by setNextState and consumed at the end of tick; if
     * several calls happen in one tick, the last one wins.
     */
    private static int pendingState;
    private static boolean statePending;
    /**
     * When true, tick calls runState(0) first and resets numFrames and gameTime, so each state's
     * enter code runs once per visit.
     */
    private static boolean isFirstFrame;
    /**
     * Frames and summed frameTime since the current state was entered; the splash state times its
     * pages from gameTime (6000, 9500 and 15000), and gameplay runs a collection every 500 frames.
     */
    private static int numFrames;
    private static int gameTime;
    /**
     * Which sequence updateLoading runs (0 boot assets, 1 level, 2 unload, 3 unload then level),
     * the step it runs next and the step count that ends it; state 4 sets them on entry from
     * nextLoadType, the count only for types 0 to 2.
     */
    private static int loadType;
    private static int loadStep;
    private static int numLoadSteps;
    /**
     * Load type that the next visit to state 4 copies into loadType; state 4 sets it to 4 on exit,
     * a value with no load sequence, and the gameplay state does the same on entry.
     */
    public static int nextLoadType;
    /**
     * State to enter after a load or a menu transition; startPendingState and updateMenuInput
     * (action 4) switch to it, and startPendingState then sets it to -1.
     */
    public static int queuedGameState;
    /**
     * loadActive is set on entering state 4 and loadFinished once loadStep reaches numLoadSteps;
     * startPendingState needs both, so the loader is left only after its last step.
     */
    private static boolean loadActive;
    private static boolean loadFinished;
    private static boolean showLoading;
    private static String loadingLabel = "";
    /**
     * String ids of the left and right soft key labels drawn by drawSoftLabels; -1 draws nothing
     * and -2 draws a frame of sprites[5] instead of text. tick saves and restores all three around
     * a popup.
     */
    private static int softLabelL = -1;
    private static int softLabelR = -1;
    private static boolean softLabelBlink = false;
    /**
     * One saved cursor per menu: slot 0 for the main menu (state 7), 2 for options (9), 4 for the
     * in-game menu (11) and 6 for the level select menu (8).
     */
    private static int[] menuCursors = new int[9];
    // high bit of an entry marks a disabled item, the low 28 bits hold the string id
    private static int[] menuItemList = new int[30];
    /**
     * Cursor position in menuItemList; it indexes the whole list, not the visible rows.
     */
    private static int menuIndex;
    /**
     * Index of the first visible row when the list is longer than menuRows; setMenu and
     * handleMenuKeys keep menuIndex between this and this + menuRows - 1.
     */
    private static int menuListStartIndex;
    /**
     * Count of live entries in menuItemList; setItemHidden lowers it when it removes an item.
     */
    private static int menuItemsNum;
    private static int menuRows;
    /**
     * Deferred menu transition read and cleared by updateMenuInput: 4 switches to queuedGameState,
     * 1 switches to the loader, 2 opens the popup by setting paused and 3 closes it; 5 is a
     * request that setDialog turns into 2 after starting the box animation.
     */
    private static int menuAction;
    /**
     * Remembers which splash page has been set up (33 or 66), so the one-time work of a page, such
     * as wrapping string 27 for the text page, happens only on its first paint.
     */
    private static int splashPhase;
    /**
     * Horizontal scroll of a selected label wider than the 141-pixel clip: drawMenuItems sets the
     * range in pixels and handleMenuKeys advances the position, which runs from -100 to range +
     * 100 and then restarts at -100.
     */
    private static int menuScrollRange = 0;
    private static int menuScrollPos = 0;
    /**
     * Counts main menu paints from 0 to 19 and then wraps to 0.
     */
    private static int backgroundFrame = 0;
    /**
     * True when options was opened from the main menu: back then returns to state 7 and item 63 is
     * offered; from the pause menu, back returns to 11 and item 63 is removed.
     */
    private static boolean optionsFromMainMenu = true;
    /**
     * String ids of the items of the main, level select, pause and options menus; setMenu copies
     * them, so hiding items never changes these arrays.
     */
    private static int[] menuListMainGame = {72, 32, 44, 37, 38, 40, 42};
    private static int[] menuListLevels = {124, 125, 126, 127, 128, 129};
    private static int[] menuListPause = {73, 14, 38, 30, 42};
    private static int[] menuListOptions = {14, 63};
    /**
     * True while a popup is open; tick then skips the state's update and only handles the popup.
     * setDialog sets it through menuAction, some states set it directly.
     */
    private static boolean paused = false;
    /**
     * Set when the open popup is confirmed or cancelled; the state's next update reads it with
     * popupDialogChoice and clears it.
     */
    private static boolean popupAnswered = false;
    /**
     * 0 for a message popup without options, 1 for a two-option popup drawn with strings 6 and 7.
     */
    private static int popupDialogType;
    /**
     * String id of the open popup; the states compare it to tell which question was answered.
     */
    private static int activeDialogText;
    private static String unwrappedDialogText;
    /**
     * Choice in the popup: 0 or 1, toggled by up and down, or 2 when a cancelable popup is
     * dismissed with key 19.
     */
    private static int popupDialogChoice;
    private static boolean dialogCancelable;
    /**
     * Pixel height of the wrapped popup text, used to size and place the popup box.
     */
    private static int activeDialogHeight;
    /**
     * Choice that a full redraw request puts back while the popup is open.
     */
    private static int dialogDefaultSelection;
    /**
     * Sound switch; playMidi does nothing while it is false.
     */
    private static boolean soundOn = false;
    private static Player midiPlayer;
    /**
     * Nine MIDI tracks read by the constructor from pack /3 entries 0 to 8; after a failed read
     * the remaining entries stay null and playMidi skips them.
     */
    private static byte[][] midiTracks = new byte[9][];
    /**
     * Number of cinematics and, per cinematic, its id and its track count; the tracks of cinematic
     * i are stored one after another, starting after all tracks of cinematics 0 to i-1.
     */
    private static int _nCinematicsCount;
    private static short[] pCinematicIds;
    private static byte[] pCinematicTracks;
    private static int _nTotalTracks;
    /**
     * Byte offset of every track in pCinematicData plus one extra entry for the end of the last
     * track, so track t spans offsets[t] up to offsets[t+1].
     */
    private static short[] pCinematicTrackOffsets;
    private static byte[] pCinematicData;
    /**
     * Per-track playback state: active flag, frame counter, format (1 moves the camera, 2 drives a
     * target actor), flags (1 interpolates between keys, 2 restarts the track when it ends), last
     * and next key positions (next is -1 when done), end offset, per-frame step and target actor.
     */
    private static boolean[] pCinematicTrackActive;
    private static int[] pCinematicTrackFrame;
    private static byte[] pCinematicTrackFormat;
    private static byte[] pCinematicTrackFlags;
    private static int[] pCinematicTrackPrevPos;
    private static int[] pCinematicTrackPos;
    private static int[] pCinematicTrackEnd;
    private static int[] pCinematicTrackOffsetPos_X;
    private static int[] pCinematicTrackOffsetPos_Y;
    private static Actor[] pCinematicTrackTarget;
    /**
     * Range of tracks of the current foreground cinematic; updateCinematic runs only these and
     * updateBackgroundTracks skips them.
     */
    private static int foregroundTrackCount;
    private static int foregroundTrackStart;
    /**
     * Whether key 18 may skip the running cinematic, and the cinematic started in its place when
     * it does.
     */
    private static boolean _g_bCinematicSkippable = false;
    private static int skipCinematicID;
    /**
     * Actor the gameplay camera follows; the gameplay state sets it to the player on entry, and
     * updateCamera does nothing while it is null.
     */
    private static Actor cameraTarget;
    /**
     * The HUD top bar is shown after a load or after leaving the pause menu; drawHud counts its
     * paints in the timer and hides the bar once the timer passes 10.
     */
    private static boolean showTopBar = false;
    private static int _g_nOverlayTimer = 0;
    /**
     * Current help page, whether leaving help returns to the main menu (true) or to the pause
     * menu, and whether the 7-page help set or the 3-page set is shown.
     */
    private static int helpPage;
    private static boolean returnToMainMenu;
    private static boolean showingHelp;
    /**
     * State 5 runs twice around a load: loadPass is 0 before it and 1 after it, while
     * stateAfterLoadPass keeps the real destination.
     */
    private static int loadPass;
    private static int stateAfterLoadPass;
    /**
     * Keeps gameplay from queueing the pause menu again while a full redraw request stays set; it
     * is cleared on entering gameplay and by the unload towards the main menu.
     */
    private static boolean pauseTriggered;
    /**
     * Half the view size in 8.8 fixed point (88 << 8 = 22528 for the 176-pixel width), subtracted
     * from a target's position to get the camera's top-left corner.
     */
    private static int screenCenterX;
    private static int screenCenterY;
    /**
     * Id of the actor whose bounds confine the camera, or -1 for none; game action 120 ends the
     * confinement.
     */
    public static int sandkingZoneID;
    /**
     * Set when play starts from the level select menu: level progress is not recorded, lives are 3
     * on each level load and finishing a level returns to the main menu.
     */
    private static boolean practiceMode;
    /**
     * Side the camera may not scroll past: when true cameraMinX limits the left edge, otherwise
     * cameraMaxX limits the right edge; it also chooses where the direction arrow is drawn.
     */
    public static boolean scrollLockLeft;
    /**
     * Counts cinematics activated; play mode 3 lowers it once per logic step and returns to free
     * play when it reaches 0.
     */
    private static int _g_stackedCinematicLevel;
    private static int[] viewRect;
    /**
     * Sprites by fixed slot: 0 and 12 the splash logos, 3 the font used for all text, 4, 5 and 7
     * system sprites from the boot load, 11 an object sprite loaded with the level.
     */
    private static Image[] splashImages;
    public static Sprite[] sprites;
    private static Sprite tileSprite;
    /**
     * Level pack entry 3 expanded to one 4-bit value per byte by expandNibbles.
     */
    private static byte[] nibbleBuffer;
    /**
     * Tile maps used as animated sprites: the menu and popup box, the direction arrow and the
     * marker drawn right of a highlighted row.
     */
    private static TileMap menuSprite;
    private static TileMap directionArrow;
    private static TileMap textDialogMenuSelectionSprite;
    /**
     * Score during play; savedScore is the score written to the save record and restored when a
     * level is retried.
     */
    public static int playerScore;
    private static Actor[] entities;
    private static String dialogText;
    /**
     * Id of the actor speaking in play mode 1, set by game action 111.
     */
    private static int dialogActorId;
    private static int savedScore;
    /**
     * Resource pack paths indexed by level (0 to 5) and by character, and how many color maps each
     * character pack holds.
     */
    private static String[] levelFilePaths;
    private static String[] charFilePaths;
    private static int[] charFileCounts;
    /**
     * Tileset sprite entry of pack /8 per level: level 2 uses entry 1, the others entry 0.
     */
    private static int[] gameLevelSpriteMap;
    /**
     * 30 rows of 11 values filled from type-17 records by parseActorTable; only columns 4 and 7
     * are set there.
     */
    static short[][] actorTable;
    /**
     * Whether the direction arrow is animated and drawn; game action 100 turns it off.
     */
    static boolean showDirectionArrow;
    /**
     * Camera x limits in 8.8 fixed point, applied by updateCamera according to scrollLockLeft.
     */
    static int cameraMaxX;
    static int cameraMinX;
    /**
     * Set when a screen must repaint; the paint code of most states draws only while it or
     * GameCanvas.needsFullRedraw is set, then clears it.
     */
    private static boolean needsRedraw;
    /**
     * Frame time not yet used by a 66 ms logic step.
     */
    private static int frameAccumulator;
    /**
     * Gameplay sub-mode: 0 free play, 1 dialog, 2 foreground cinematic, 3 cinematic wind-down, 5
     * and 6 further modes run by the gameplay update; prevPlayMode is the mode a dialog returns
     * to.
     */
    public static int playMode;
    private static int prevPlayMode;
    /**
     * Set when a camera command has already updated actors during a cinematic step, so
     * updateCinematic does not update them again.
     */
    private static boolean _g_bUpdateActors;
    /**
     * Level index for the pack lookups and for string ids 124 + level (title) and 135 + level
     * (description) on the loading screen.
     */
    public static int currentLevel;
    /**
     * Actor that cinematic camera commands position, created first by loadActorScripts; player is
     * the playable actor and is cleared before the level's actors are created.
     */
    public static Actor camera;
    public static Actor player;
    /**
     * View size in pixels, set to 176 by 220 by the level load.
     */
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Save record, five bytes: [0] highest level unlocked, [1] saved score, [2] lives, [3] cleared
     * by resetSaveData, [4] zero when the array is created here. Score and lives go in through
     * byte casts.
     */
    private static byte[] gameRMSData;
    private static TileMap dialogBar;
    /**
     * Negative while the dialog bar waits; dialogPhase 0 moves on to 2 once it is 0 or more.
     */
    private static int dialogAnimValue;
    private static short[] introLineBreaks;
    /**
     * Dialog bar sequence without a speaker: 1 waits for the current animation, then 0 loops
     * animation 2 until dialogAnimValue is non-negative, then 2 plays animation 3 and restores
     * prevPlayMode when it ends.
     */
    private static int dialogPhase;
    /**
     * Quick-time event: the key group (0 to 9) to press, whether one is running, whether it
     * succeeded, and the hold time left in ms (0 means one press is enough).
     */
    public static int qteKey;
    public static boolean qteActive;
    public static boolean qteSucceeded;
    private static int qteHoldTime;

    static {
        helpPage = 0;
        returnToMainMenu = true;
        showingHelp = true;
        loadPass = 0;
        sandkingZoneID = -1;
        practiceMode = false;
        nibbleBuffer = null;
        // Level packs are read by the level loader: entries 0 to 2 the tile layer, 3 the nibble
        // data, 4 the actor scripts and 5 the cinematics.
        levelFilePaths = new String[]{"/13", "/14", "/15", "/16", "/17", "/18"};
        charFilePaths = new String[]{"/11", "/12"};
        charFileCounts = new int[]{1, 2};
        gameLevelSpriteMap = new int[]{0, 0, 1, 0, 0, 0};
        needsRedraw = false;
        _g_bUpdateActors = false;
        currentLevel = 0;
        introLineBreaks = null;
    }

    /**
     * Queues a state switch; tick applies it after the current update or paint, running the old
     * state's exit (3) at once and the new state's enter (0) on the next tick.
     */
    public static void setNextState(int state) {
        pendingState = state;
        statePending = true;
    }

    // control: 0 = enter, 1 = update, 2 = paint, 3 = exit
    private void runState(int control) {
        // Any Throwable, including checked ones such as the interruption from Thread.sleep, is
        // thrown on unchanged through rethrow.
        try {
            switch (gamestate) {
                case 1:
                    {
                        // Loads the save record; when none exists resetSaveData creates and stores
                        // the defaults, otherwise score and lives come from bytes 1 and 2.
                        if (control == 0) {
                            if ((gameRMSData = loadRecord("Spidey3")) == null) {
                                resetSaveData();
                            } else {
                                playerScore = savedScore = gameRMSData[1];
                                Actor.lives = gameRMSData[2];
                            }
                            loadStrings("/1", 0, 1);
                            GameCanvas.textEncoding = "UTF-8";
                            // Allocates the sprite slots and the single title image slot that
                            // later states fill.
                            splashImages = new Image[1];
                            sprites = new Sprite[13];
                            pauseTriggered = false;
                        }
                        if (control == 1) {
                            // The boot state does its work on entry and leaves on its first
                            // update.
                            setNextState(2);
                        }
                        return;
                    }
                case 2:
                    {
                        if (control == 0) {
                            try {
                                // A failure to load this string pack is ignored.
                                loadStringPack("/RU", 0);
                            } catch (Exception ex) {}
                            openPack("/4");
                            // Pack /4 holds the two logos; pack /2 holds the font sprite (entry 1)
                            // and its character widths (entry 0).
                            sprites[0] = loadSprite(0, 1, true);
                            sprites[12] = loadSprite(1, 1, true);
                            closePack();
                            openPack("/2");
                            sprites[3] = loadSprite(1, 7, false);
                            short[] charWidths = (short[]) readPackObject(0);
                            sprites[3].setCharWidths(charWidths);
                            closePack();
                            needsRedraw = true;
                            viewRect = new int[4];
                        }
                        // After 15 seconds on the splash pages, boot load type 0 is queued and the
                        // loader entered, which ends in state 3. startPendingState returns false
                        // here unless a finished load is still marked active.
                        if (control == 1 && gameTime > 15000 && !startPendingState()) {
                            queuedGameState = 3;
                            nextLoadType = 0;
                            setNextState(4);
                        }
                        if (control == 2) {
                            // Three timed pages: up to 6000 ms the first logo on white, centred
                            // vertically as (220 - height) >> 1, so a 100-pixel frame gets y 60;
                            // up to 9500 ms the second logo; then string 27 on black, wrapped at
                            // 176 pixels once when the phase becomes 66.
                            if (gameTime < 6000) {
                                GameCanvas.graphics.setColor(-1);
                                fillRectangle(0, 0, 176, 220);
                                sprites[0].paintFrame(GameCanvas.graphics, 0, 88, (220 - sprites[0].getFrameHeight(0)) >> 1, 0, 0, 0);
                                needsRedraw = false;
                            } else if (gameTime < 9500) {
                                GameCanvas.graphics.setColor(-1);
                                fillRectangle(0, 0, 176, 220);
                                if (splashPhase != 33) {
                                    splashPhase = 33;
                                }
                                sprites[12].paintFrame(GameCanvas.graphics, 0, 88, 90, 0, 0, 0);
                            } else {
                                GameCanvas.graphics.setColor(-16777216);
                                fillRectangle(0, 0, 176, 220);
                                if (splashPhase != 66) {
                                    splashPhase = 66;
                                    dialogText = getString(27);
                                    sprites[3].measureText(dialogText, null);
                                    introLineBreaks = sprites[3].getLineBreaks(dialogText, 176);
                                }
                                sprites[3].setPalette(0);
                                sprites[3].drawPage(GameCanvas.graphics, dialogText, introLineBreaks, 88, 110, 0, 9999, 3, -1);
                            }
                        }
                        if (control == 3) {
                            // Drops the logo sprites; the font in slot 3 stays loaded.
                            sprites[0] = null;
                            sprites[12] = null;
                        }
                        return;
                    }
                case 3:
                    {
                        if (control == 0) {
                            // Opens popup 13 as a two-option question without cancel; menuAction 2
                            // and paused take effect at once, so this state's update is skipped
                            // until it is answered.
                            menuSprite.setAnim(0, 1);
                            setSoftLabels(-1, -1, false);
                            menuAction = 2;
                            setDialog(13, 0, false);
                            paused = true;
                        }
                        if (control == 1) {
                            // Answer 1 to popup 13 turns sound on and starts track 0.
                            if (popupAnswered) {
                                popupAnswered = false;
                                if (activeDialogText == 13 && popupDialogChoice == 1) {
                                    soundOn = true;
                                    playMidi(0, 1);
                                }
                            }
                            int key;
                            // Keys 5 and 11 leave the title for the main menu.
                            if ((key = getKeyPressed()) == 5 || key == 11) {
                                setNextState(7);
                            }
                            // Track 0 is started again while a full redraw request is set.
                            if (GameCanvas.needsFullRedraw) {
                                playMidi(0, 1);
                            }
                        }
                        if (control == 2) {
                            GameCanvas.graphics.setColor(0);
                            fillRectangle(0, 0, 176, 220);
                            // The title image is hidden while the popup is open; the two prompts
                            // blink with bit 0x200 of the clock, 512 ms on and 512 ms off.
                            if (!paused) {
                                GameCanvas.graphics.drawImage(splashImages[0], 0, 0, 0);
                            }
                            if (!paused && (System.currentTimeMillis() & 0x200L) != 0L) {
                                drawLabel(3, 0, getString(23), 88, 202, 3);
                                drawLabel(3, 0, getString(28), 88, 192, 3);
                            }
                        }
                        return;
                    }
                case 4:
                    {
                        // Resets the loader from nextLoadType: boot (0) has 6 steps, level (1) has
                        // 18 and drops the title image, unload (2) has 4; music stops while
                        // loading.
                        if (control == 0) {
                            setSoftLabels(-1, -1, false);
                            loadFinished = false;
                            loadActive = true;
                            loadStep = 0;
                            loadType = nextLoadType;
                            loadingLabel = "";
                            switch (loadType) {
                                case 0:
                                    numLoadSteps = 6;
                                    break;
                                case 1:
                                    splashImages[0] = null;
                                    numLoadSteps = 18;
                                    break;
                                case 2:
                                    numLoadSteps = 4;
                                    break;
                                default:
                                    break;
                            }
                            showLoading = true;
                            stopMidi();
                        }
                        if (control == 3) {
                            nextLoadType = 4;
                        }
                        if (control == 1) {
                            // One load step per tick. For a level load the state then returns
                            // unless key 5 or 11 was pressed this tick, so the level is entered
                            // only on a confirm press made after the last step.
                            updateLoading();
                            int key;
                            if ((nextLoadType == 1 || loadType == 1) && (key = getKeyPressed()) != 5 && key != 11) {
                                return;
                            }
                            if (loadFinished) {
                                // Leaves for queuedGameState and shows the HUD top bar with a
                                // fresh timer.
                                startPendingState();
                                showTopBar = true;
                                _g_nOverlayTimer = 0;
                            }
                        }
                        if (control == 2 && showLoading) {
                            setClip(0, 0, 176, 220);
                            fillRect(0, 0, 176, 220, 0);
                            // For level loads the level title (string 124 + level) and description
                            // (135 + level) are drawn, and once loading is done the prompt string
                            // 23 blinks every 256 ms.
                            if (nextLoadType == 1 || loadType == 1 || GameCanvas.needsFullRedraw) {
                                sprites[3].setPalette(0);
                                GameCanvas.graphics.setColor(0);
                                fillRectangle(0, 0, 176, 220);
                                sprites[3].drawString(GameCanvas.graphics, getString(124 + currentLevel), 88, 17, 3, true);
                                drawLabel(3, 1, sprites[3].wrapText(getString(135 + currentLevel), 124), 88, 110, 3);
                                if (loadActive && loadFinished && (System.currentTimeMillis() & 0x100L) != 0L) {
                                    drawLabel(3, 0, getString(23), 88, 180, 17);
                                }
                            }
                            // Progress bar 132 pixels wide when full: step 9 of 18 fills 66; the
                            // fill starts one pixel inside the outline, hence the width minus one.
                            int barWidth = 132 * loadStep / numLoadSteps;
                            setClip(0, 0, 176, 220);
                            GameCanvas.graphics.setColor(5616851);
                            drawRectangle(22, 203, 132, 4);
                            fillRect(23, 204, barWidth - 1, 3, 16711680);
                        }
                        return;
                    }
                case 5:
                    {
                        // passes through the loading state once before moving on
                        if (control == 0) {
                            setSoftLabels(-1, -1, false);
                            // Only the first pass runs game action 121, which has no case of its
                            // own in runGameAction and so only clears the player's input.
                            if (loadPass == 0) {
                                runGameAction(121, 1, 2, -1);
                            }
                        }
                        if (control == 1) {
                            // First pass: go to the loader with this state as the loader's
                            // destination and keep the caller's destination; the break leaves the
                            // switch, so the second-pass lines are skipped. Second pass: forward
                            // to the kept state.
                            if (loadPass == 0) {
                                setNextState(4);
                                stateAfterLoadPass = queuedGameState;
                                queuedGameState = 5;
                                loadPass = 1;
                                break;
                            }
                            setNextState(stateAfterLoadPass);
                            loadPass = 0;
                        }
                        return;
                    }
                case 7:
                    {
                        if (control == 0) {
                            menuSprite.setAnim(0, 1);
                            initMainMenu();
                            setSoftLabels(-1, 0, false);
                            playMidi(0, 1);
                            needsRedraw = true;
                        }
                        if (control == 3) {
                            // Keeps the cursor for the next visit and gives the collector a short
                            // pause before the next state.
                            menuCursors[0] = menuIndex;
                            try {
                                System.gc();
                                Thread.sleep(10L);
                            } catch (Exception ex) {}
                        }
                        if (control == 1) {
                            if (popupAnswered) {
                                // Answers: 24 yes sets appState to -1; 67 yes wipes the save and
                                // asks 168; 168 starts level 5 (choice 1) or level 0 (choice 0)
                                // through state 5, and a cancel (choice 2) rebuilds the menu at
                                // its top.
                                popupAnswered = false;
                                if (activeDialogText == 24 && popupDialogChoice == 1) {
                                    GameCanvas.appState = -1;
                                    break;
                                }
                                if (activeDialogText == 67 && popupDialogChoice == 1) {
                                    menuAction = 5;
                                    setDialog(168, 0, true);
                                    resetSaveData();
                                    initMainMenu();
                                } else if (activeDialogText == 168 && popupDialogChoice == 1) {
                                    currentLevel = 5;
                                    queuedGameState = 15;
                                    nextLoadType = 1;
                                    setNextState(5);
                                } else if (activeDialogText == 168 && popupDialogChoice == 0) {
                                    currentLevel = 0;
                                    queuedGameState = 15;
                                    nextLoadType = 1;
                                    setNextState(5);
                                }
                                if (activeDialogText == 168 && popupDialogChoice == 2) {
                                    initMainMenu();
                                    menuIndex = 0;
                                }
                            } else {
                                handleMenuKeys();
                                int key;
                                // Keys 18, 5 and 11 confirm the highlighted item; its string id,
                                // the low 28 bits, decides the action.
                                if ((key = getKeyPressed()) == 18 || key == 5 || key == 11) {
                                    playMidi(3, 1);
                                    if ((menuItemList[menuIndex] & 0xfffffff) == 32) {
                                        // New game: without progress it resets the save and asks
                                        // 168 directly, with the level load already queued; with
                                        // progress it asks 67 first.
                                        practiceMode = false;
                                        if (gameRMSData[0] == 0) {
                                            currentLevel = 0;
                                            menuAction = 5;
                                            setDialog(168, 0, true);
                                            queuedGameState = 15;
                                            nextLoadType = 1;
                                            resetSaveData();
                                        } else {
                                            menuAction = 5;
                                            setDialog(67, 0, true);
                                        }
                                    } else if ((menuItemList[menuIndex] & 0xfffffff) == 72) {
                                        // Continue restores level, lives and score from the save
                                        // and loads that level.
                                        practiceMode = false;
                                        currentLevel = gameRMSData[0];
                                        Actor.lives = gameRMSData[2];
                                        playerScore = savedScore = gameRMSData[1];
                                        queuedGameState = 15;
                                        nextLoadType = 1;
                                        setNextState(5);
                                    } else if ((menuItemList[menuIndex] & 0xfffffff) == 44) {
                                        // Item 44 opens the level select menu (state 8) in practice
                                        // mode, at its first entry, with 3 lives and a zero score.
                                        practiceMode = true;
                                        menuCursors[6] = 0;
                                        menuAction = 4;
                                        queuedGameState = 8;
                                        Actor.lives = 3;
                                        savedScore = 0;
                                        playerScore = 0;
                                    } else if ((menuItemList[menuIndex] & 0xfffffff) == 37) {
                                        // Options opens at its first item, with back leading to
                                        // the main menu.
                                        menuCursors[2] = 0;
                                        menuAction = 4;
                                        queuedGameState = 9;
                                        optionsFromMainMenu = true;
                                    } else if ((menuItemList[menuIndex] & 0xfffffff) == 38) {
                                        // Items 38 and 40 both open state 25, with the 7-page set
                                        // for 38 and the 3-page set for 40.
                                        returnToMainMenu = true;
                                        showingHelp = true;
                                        menuAction = 4;
                                        queuedGameState = 25;
                                    } else if ((menuItemList[menuIndex] & 0xfffffff) == 40) {
                                        returnToMainMenu = true;
                                        showingHelp = false;
                                        menuAction = 4;
                                        queuedGameState = 25;
                                    } else if ((menuItemList[menuIndex] & 0xfffffff) == 42) {
                                        menuAction = 5;
                                        setDialog(24, 0, true);
                                    }
                                }
                            }
                            // Carries out any transition queued above and advances the menu box
                            // animation.
                            updateMenuInput(true);
                        }
                        if (control == 2) {
                            if (++backgroundFrame == 20) {
                                backgroundFrame = 0;
                            }
                            if (needsRedraw || GameCanvas.needsFullRedraw) {
                                GameCanvas.graphics.setColor(0);
                                fillRectangle(0, 0, 176, 220);
                                if (!paused) {
                                    // The list is centred on 200 - (H - 60) - 10 + ((H - 70) >>
                                    // 1), which is 105 for the 220-pixel screen height.
                                    openDialogBox(88, 110);
                                    drawMenuItems(GameCanvas.graphics, 200 - (GameCanvas.screenHeight - 60) - 10 + (GameCanvas.screenHeight - 60 - 10 >> 1));
                                }
                                needsRedraw = false;
                            }
                        }
                        return;
                    }
                case 8:
                    updateLevelSelect(control);
                    return;
                case 9:
                    {
                        if (control == 0) {
                            // Options uses cursor slot 2 and up to 7 rows; from the pause menu
                            // item 63 is removed, leaving only the sound toggle.
                            setMenu(2, menuListOptions, 7);
                            menuSprite.setAnim(0, 1);
                            if (!optionsFromMainMenu) {
                                setItemHidden(63, true);
                            }
                            setSoftLabels(2, 0, false);
                            needsRedraw = true;
                        }
                        if (control == 3) {
                            menuCursors[2] = menuIndex;
                        }
                        if (control == 1) {
                            if (popupAnswered) {
                                popupAnswered = false;
                                // Answer 1 to popup 65 wipes the save and shows message 66; paused
                                // is set directly because menuAction 5 was not used.
                                if (activeDialogText == 65 && popupDialogChoice == 1) {
                                    resetSaveData();
                                    setDialog(66, -1, false);
                                    paused = true;
                                }
                                needsRedraw = true;
                            } else {
                                handleMenuKeys();
                                int key;
                                // Key 19 goes back to the menu that opened options; confirm
                                // toggles sound (item 14) or, from the main menu only, asks popup
                                // 65 for item 63. The click from playMidi sounds only if sound is
                                // on after the toggle.
                                if ((key = getKeyPressed()) != 18 && key != 5 && key != 11) {
                                    if (key == 19) {
                                        menuAction = 4;
                                        queuedGameState = optionsFromMainMenu ? 7 : 11;
                                    }
                                } else {
                                    if ((menuItemList[menuIndex] & 0xfffffff) == 14) {
                                        soundOn = !soundOn;
                                    } else if (optionsFromMainMenu && (menuItemList[menuIndex] & 0xfffffff) == 63) {
                                        menuAction = 5;
                                        setDialog(65, 0, true);
                                        menuIndex = 0;
                                    }
                                    needsRedraw = true;
                                    playMidi(3, 1);
                                }
                            }
                            updateMenuInput(true);
                        }
                        if (control == 2 && (needsRedraw || GameCanvas.needsFullRedraw)) {
                            if (optionsFromMainMenu) {
                                GameCanvas.graphics.setColor(0);
                                fillRectangle(0, 0, 176, 220);
                            } else {
                                drawHud();
                            }
                            if (!paused) {
                                openDialogBox(88, 110);
                                sprites[3].setPalette(0);
                                // Title y for the 220-pixel height: 33 from the main menu and 48
                                // from the pause menu, where the HUD is drawn behind.
                                int titleY = optionsFromMainMenu ? 200 - (GameCanvas.screenHeight - 60) - 10 - 2 - 20 - 4 + 10 + 19
                                        : 200 - (GameCanvas.screenHeight - 60) - 10 - 2 - 20 - 4 + 10 + 19 + 15;
                                sprites[3].drawString(GameCanvas.graphics, getString(37), 88, titleY, 3, true);
                                drawMenuItems(GameCanvas.graphics, 200 - (GameCanvas.screenHeight - 60) - 10 + (GameCanvas.screenHeight - 60 - 10 >> 1));
                                setClip(0, 0, 176, 220);
                            }
                            needsRedraw = false;
                        }
                        return;
                    }
                case 11:
                    {
                        if (control == 0) {
                            // The pause menu stops music and uses cursor slot 4, which exit resets
                            // to 0, so it always opens at its first item.
                            stopMidi();
                            setMenu(4, menuListPause, 5);
                            setSoftLabels(2, 0, false);
                            needsRedraw = true;
                        }
                        if (control == 3) {
                            menuCursors[4] = 0;
                            showTopBar = true;
                            _g_nOverlayTimer = 0;
                        }
                        if (control == 1) {
                            if (popupAnswered) {
                                popupAnswered = false;
                                // Answer 1 to popup 75 unloads the level towards the main menu;
                                // answer 1 to popup 24 sets appState to -1.
                                if (activeDialogText == 75 && popupDialogChoice == 1) {
                                    nextLoadType = 2;
                                    queuedGameState = 7;
                                    setNextState(4);
                                    break;
                                }
                                if (activeDialogText == 24 && popupDialogChoice == 1) {
                                    GameCanvas.appState = -1;
                                    break;
                                }
                                needsRedraw = true;
                            } else {
                                handleMenuKeys();
                                int key;
                                if ((key = getKeyPressed()) != 18 && key != 5 && key != 11) {
                                    if (key == 19) {
                                        menuAction = 4;
                                        queuedGameState = 15;
                                    }
                                } else {
                                    // Item 73 resumes play like key 19; the sound item starts the
                                    // looping track 8 or stops the music at once.
                                    if ((menuItemList[menuIndex] & 0xfffffff) == 73) {
                                        menuAction = 4;
                                        queuedGameState = 15;
                                    } else if ((menuItemList[menuIndex] & 0xfffffff) == 14) {
                                        if (soundOn = !soundOn) {
                                            playMidi(8, -1);
                                        } else {
                                            stopMidi();
                                        }
                                        needsRedraw = true;
                                    } else if ((menuItemList[menuIndex] & 0xfffffff) == 38) {
                                        menuAction = 4;
                                        queuedGameState = 25;
                                        returnToMainMenu = false;
                                        showingHelp = true;
                                    } else if ((menuItemList[menuIndex] & 0xfffffff) == 30) {
                                        menuAction = 5;
                                        setDialog(75, 0, true);
                                    } else if ((menuItemList[menuIndex] & 0xfffffff) == 42) {
                                        menuAction = 5;
                                        setDialog(24, 0, true);
                                    }
                                    if (soundOn) {
                                        playMidi(3, 1);
                                    }
                                }
                                updateMenuInput(true);
                            }
                        }
                        if (control == 2 && (needsRedraw || GameCanvas.needsFullRedraw)) {
                            if (!paused) {
                                openDialogBox(88, 110);
                                sprites[3].setPalette(0);
                                // Title y is 34 for the 220-pixel screen height.
                                int titleY = 200 - (GameCanvas.screenHeight - 60) - 10 - 2 - 20 - 4 + 10 + 20;
                                sprites[3].drawString(GameCanvas.graphics, getString(70), 88, titleY, 17, true);
                                drawMenuItems(GameCanvas.graphics, 200 - (GameCanvas.screenHeight - 60) - 10 + (GameCanvas.screenHeight - 60 - 10 >> 1));
                                setClip(0, 0, 176, 220);
                            }
                            needsRedraw = false;
                        }
                        return;
                    }
                case 15:
                    {
                        if (control == 0) {
                            // playMidi checks soundOn itself; nextLoadType 4 marks that no load is
                            // pending.
                            if (soundOn) {
                                playMidi(8, -1);
                            }
                            setSoftLabels(-2, -1, false);
                            nextLoadType = 4;
                            playMidi(8, -1);
                            pauseTriggered = false;
                            cameraTarget = player;
                            // Entering gameplay during a skippable cinematic, or a dialog inside
                            // one, shows the skip soft label again.
                            if (_g_bCinematicSkippable && (playMode == 2 || playMode == 1 && prevPlayMode == 2)) {
                                setSoftLabels(-2, 5, false);
                            }
                            player.facing = 1;
                        }
                        if (control == 1) {
                            boolean qteDone = false;
                            // Quick-time check. A key matches if its code is 6 + qteKey or the
                            // alternate listed for groups 2, 4, 5, 6 and 8. In hold mode
                            // qteHoldTime must reach 0 while the key stays held, five frames in a
                            // row at 50 ms, and letting go resets it to 250.
                            if (qteKey > -1 && qteActive) {
                                if (qteHoldTime > 0) {
                                    int held;
                                    if ((held = getKeyHeld()) != 6 + qteKey && (qteKey != 2 || held != 1)
                                            && (qteKey != 6 || held != 4) && (qteKey != 4 || held != 3)
                                            && (qteKey != 8 || held != 2) && (qteKey != 5 || held != 5)) {
                                        qteHoldTime = 250;
                                    } else {
                                        qteHoldTime -= GameCanvas.frameTime;
                                    }
                                    if (qteHoldTime <= 0) {
                                        qteDone = true;
                                    }
                                } else {
                                    int key;
                                    if ((key = getKeyPressed()) == 6 + qteKey || qteKey == 2 && key == 1 || qteKey == 6 && key == 4
                                            || qteKey == 4 && key == 3 || qteKey == 8 && key == 2 || qteKey == 5 && key == 5) {
                                        qteDone = true;
                                    }
                                }
                                if (qteDone) {
                                    qteSucceeded = true;
                                    qteActive = false;
                                    resetKeys();
                                }
                            }
                            // Every 500 frames a collection and a 10 ms sleep.
                            if (numFrames % 500 == 0) {
                                System.gc();
                                Thread.sleep(10L);
                            }
                            // game logic runs in fixed 66 ms steps, at half speed during slow motion
                            boolean tick = false;
                            // With 50 ms frames the accumulator goes 50, 100 (step, remainder 34),
                            // 84 (step, remainder 18); slow motion halves each frame's time. At
                            // most one step runs per frame, since the modulo keeps only the part
                            // below 66.
                            if ((frameAccumulator += GameCanvas.frameTime >> (Actor.slowMotion > 0 ? 1 : 0)) >= 66) {
                                frameAccumulator %= 66;
                                tick = true;
                            }
                            switch (playMode) {
                                case 0:
                                    if (tick) {
                                        updateBackgroundTracks();
                                    }
                                    updateCamera();
                                    break;
                                case 1:
                                    // Dialog with a speaking actor: key 18 skips the whole
                                    // cinematic when the dialog came from a skippable one;
                                    // otherwise releasing key 11 or 5 removes the bubble and
                                    // returns to the previous mode, or to free play if that was a
                                    // dialog too.
                                    if (dialogActorId > 0) {
                                        if (prevPlayMode == 2 && _g_bCinematicSkippable && wasKeyPressed(18)) {
                                            Actor.findById(dialogActorId).bubbleText = -1;
                                            setActivePlayMode(prevPlayMode);
                                            abortCinematic();
                                            endCinematicCamera();
                                            startCinematic(skipCinematicID, false);
                                            break;
                                        }
                                        if (!wasKeyReleased(11) && !wasKeyReleased(5)) {
                                            break;
                                        }
                                        Actor.findById(dialogActorId).bubbleText = -1;
                                        resetKeys();
                                        if (1 == prevPlayMode) {
                                            prevPlayMode = 0;
                                        }
                                        setActivePlayMode(prevPlayMode);
                                        if (currentLevel == 16) {
                                            player.setMode(0);
                                        }
                                        break;
                                    }
                                    // Without a speaking actor, the dialogBar animation drives the
                                    // dialog, which ends when phase 2's animation is done.
                                    dialogBar.update(GameCanvas.frameTime);
                                    // Phase 0 waits for dialogAnimValue to become non-negative and
                                    // starts the closing animation 3; phase 1 waits for the
                                    // current animation and then loops animation 2; phase 2
                                    // returns to prevPlayMode when animation 3 is done.
                                    switch (dialogPhase) {
                                        case 0:
                                            if (dialogAnimValue >= 0) {
                                                dialogPhase = 2;
                                                dialogBar.setAnim(3, 1);
                                            }
                                            break;
                                        case 1:
                                            if (dialogBar.isAnimDone()) {
                                                dialogPhase = 0;
                                                dialogBar.setAnim(2, -1);
                                            }
                                            break;
                                        case 2:
                                            if (dialogBar.isAnimDone()) {
                                                setActivePlayMode(prevPlayMode);
                                                if (currentLevel == 16) {
                                                    player.setMode(0);
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 2:
                                    // Foreground cinematic: each logic step runs the background
                                    // tracks, checks for a skip and advances the foreground
                                    // tracks; once all are done abortCinematic releases them and
                                    // enters mode 3.
                                    if (tick) {
                                        updateBackgroundTracks();
                                        if (_g_bCinematicSkippable && wasKeyPressed(18)) {
                                            abortCinematic();
                                            endCinematicCamera();
                                            startCinematic(skipCinematicID, false);
                                            break;
                                        }
                                        if (updateCinematic()) {
                                            abortCinematic();
                                        }
                                    }
                                    break;
                                case 3:
                                    // Wind-down: each step lowers the cinematic count, and at 0
                                    // the camera is released, actors are updated once and the
                                    // player regains control in free play.
                                    if (tick) {
                                        if (--_g_stackedCinematicLevel <= 0) {
                                            _g_stackedCinematicLevel = 0;
                                            camera.doAction(23, -1);
                                            Actor.updateActors();
                                            setSoftLabels(-2, -1, false);
                                            if (_g_stackedCinematicLevel <= 0) {
                                                player.scripted = false;
                                                player.animPaused = false;
                                                setActivePlayMode(0);
                                            }
                                            player.scripted = false;
                                        }
                                    }
                                    break;
                                case 5:
                                    if (tick) {
                                        updateBackgroundTracks();
                                    }
                                    updateCamera();
                                    break;
                                case 6:
                                    if (tick) {
                                        updateBackgroundTracks();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Modes 2 and 3 update actors themselves; all other modes update them
                            // here.
                            if (playMode != 2 && playMode != 3) {
                                Actor.updateActors();
                            }
                            Actor.updateList(1);
                            if (showDirectionArrow) {
                                directionArrow.update(GameCanvas.frameTime);
                            }
                            int key;
                            // Key 19, or a full redraw request, opens the pause menu only once
                            // until pauseTriggered is cleared.
                            if ((key = getKeyPressed()) == 19 || GameCanvas.needsFullRedraw && !pauseTriggered) {
                                pauseTriggered = true;
                                setNextState(11);
                            }
                        }
                        if (control == 2) {
                            drawHud();
                        }
                        return;
                    }
                case 21:
                    {
                        if (control == 0) {
                            // Confirm reloads the current level through state 5 with
                            // unload-and-reload type 3 and, outside practice mode, restores score
                            // and lives from the save; key 19 unloads to the main menu.
                            setSoftLabels(7, 6, false);
                            needsRedraw = true;
                        }
                        if (control == 1) {
                            int key;
                            if ((key = getKeyPressed()) != 18 && key != 5 && key != 11) {
                                if (key == 19) {
                                    nextLoadType = 2;
                                    queuedGameState = 7;
                                    setNextState(4);
                                }
                            } else {
                                nextLoadType = 3;
                                setNextState(5);
                                if (!practiceMode) {
                                    playerScore = savedScore = gameRMSData[1];
                                    Actor.lives = gameRMSData[2];
                                }
                            }
                        }
                        if (control == 2) {
                            if (needsRedraw) {
                                GameCanvas.graphics.setColor(0);
                                fillRectangle(0, 0, 176, 220);
                                drawLabel(3, 0, getString(29), 88, 100, 3);
                            }
                            // String 25 blinks: it is drawn in alternate 256 ms periods and
                            // painted over with a black band in the others.
                            if ((System.currentTimeMillis() & 0x100L) != 0L) {
                                drawLabel(3, 0, getString(25), 88, 55, 3);
                                break;
                            }
                            GameCanvas.graphics.setColor(0);
                            fillRectangle(-2, 40, 180, 25);
                        }
                        return;
                    }
                case 25:
                    {
                        if (control == 0) {
                            setSoftLabels(2, -1, false);
                            menuSprite.setAnim(0, 1);
                            needsRedraw = true;
                            // Help always opens at its first page.
                            helpPage = 0;
                        }
                        if (control == 1) {
                            handleMenuKeys();
                            int key;
                            // Key 19 leaves for the menu that opened help; right (4 or 12) and
                            // left (3 or 10) turn pages with wrap-around, so left from page 0 of 7
                            // gives (0 + 6) % 7 = 6.
                            if ((key = getKeyPressed()) == 19) {
                                if (returnToMainMenu) {
                                    queuedGameState = 7;
                                } else {
                                    queuedGameState = 11;
                                }
                                menuAction = 4;
                            } else if (key != 3 && key != 10) {
                                if (key == 4 || key == 12) {
                                    needsRedraw = true;
                                    helpPage = (helpPage + 1) % (showingHelp ? 7 : 3);
                                }
                            } else {
                                needsRedraw = true;
                                helpPage = (helpPage + ((showingHelp ? 7 : 3) - 1)) % (showingHelp ? 7 : 3);
                            }
                            updateMenuInput(true);
                        }
                        if (control == 2 && (needsRedraw || GameCanvas.needsFullRedraw)) {
                            GameCanvas.graphics.setColor(0);
                            fillRectangle(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            if (!paused) {
                                sprites[3].setPalette(0);
                                if (showingHelp) {
                                    openDialogBox(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1);
                                }
                                sprites[3].drawString(GameCanvas.graphics, getString(showingHelp ? 38 : 40), GameCanvas.screenWidth >> 1, showingHelp ? 70 : 53, 3, true);
                                sprites[3].setPalette(1);
                                // Page counter such as "< 03 / 07 >"; the leading zero is literal
                                // text.
                                String pageCounter = "< 0" + (helpPage + 1) + " / 0" + (showingHelp ? 7 : 3) + " >";
                                sprites[3].drawString(GameCanvas.graphics, pageCounter, 90, 219, 33, true);
                                if (showingHelp) {
                                    // Help pages draw title string 150 + 2p and body 151 + 2p; the
                                    // other set draws body 164 + p. Bodies are wrapped to the
                                    // screen width, 60 pixels narrower for help, with %?0 replaced
                                    // by the MIDlet-Version property.
                                    sprites[3].drawText(GameCanvas.graphics, getString(150 + (helpPage << 1)), GameCanvas.screenWidth >> 1, 81, 3);
                                }
                                String pageText = formatText(sprites[3]
                                        .wrapText(getString(showingHelp ? 151 + (helpPage << 1) : 164 + helpPage), GameCanvas.screenWidth - (showingHelp ? 60 : 0)),
                                        new String[]{GameCanvas.midlet.getAppProperty("MIDlet-Version")});
                                sprites[3].drawText(GameCanvas.graphics, pageText, (GameCanvas.screenWidth >> 1) + 1, showingHelp ? 90 : 66, 17);
                                setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            }
                            needsRedraw = false;
                        }
                        return;
                    }
                default:
                    break;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Reads records of little-endian 16-bit words: the word at byte offset 8 plus 5 gives the
     * record's word count, so 3 there means 8 words or 16 bytes. Type 17 records fill columns 4
     * and 7 of actorTable row values[6] from words 11 and 14, types 22 and 23 are skipped, and
     * other records become Actors added to list 5.
     */
    private static void parseActorTable(byte[] data) {
        int pos = 0;
        while (pos < data.length) {
            int count;
            int[] values = new int[count = ((data[pos + 8 + 1] & 0xff) << 8 | data[pos + 8] & 0xff) + 5];
            for (int k = 0; k < count; k++) {
                values[k] = (data[pos + 1] & 0xff) << 8 | data[pos] & 0xff;
                pos += 2;
            }
            if (values[0] == 17) {
                if (actorTable == null) {
                    actorTable = new short[30][11];
                }
                actorTable[values[6]][4] = (short) values[11];
                actorTable[values[6]][7] = (short) values[14];
                continue;
            }
            if (values[0] != 23 && values[0] != 22) {
                Actor actor;
                (actor = new Actor()).init(values);
                Actor.addToList(actor, 5);
            }
        }
    }

    /**
     * Uses the record format of parseActorTable. The camera actor is created first from a fixed
     * record, then every record in the data goes to Actor.create.
     */
    private static void loadActorScripts(byte[] data) {
        int pos = 0;
        camera = Actor.create(new int[]{3, -1, 0, 0, 0});
        while (pos < data.length) {
            int count;
            int[] values = new int[count = ((data[pos + 8 + 1] & 0xff) << 8 | data[pos + 8] & 0xff) + 5];
            for (int k = 0; k < count; k++) {
                values[k] = (data[pos + 1] & 0xff) << 8 | data[pos] & 0xff;
                pos += 2;
            }
            Actor.create(values);
        }
    }

    // splits every byte into its high and low nibble
    private static void expandNibbles(byte[] data) {
        // The output is twice the input length, high nibble first; masking with 0xf keeps negative
        // bytes right, so byte -1 gives 15 and 15.
        nibbleBuffer = new byte[data.length << 1];
        int out = 0;
        for (int k = 0; k < data.length; k++) {
            nibbleBuffer[out++] = (byte) (data[k] >> 4 & 0xf);
            nibbleBuffer[out++] = (byte) (data[k] & 0xf);
        }
    }

    /**
     * Leaves the loader for queuedGameState only when a load is active and finished, and returns
     * whether it did; clearing loadActive makes it fire once per load.
     */
    private static boolean startPendingState() {
        if (loadActive && loadFinished) {
            setNextState(queuedGameState);
            loadActive = false;
            queuedGameState = -1;
            return true;
        }
        return false;
    }

    // performs one step of the current loading sequence per call
    private void updateLoading() {
        // Boot sequence (type 0): strings, system pack /5 with sprites 4, 5 and 7 and the type-17
        // table, then the menu, marker and dialog tile maps built on sprites[5], then the title
        // image from pack /6.
        if (loadType == 0) {
            switch (loadStep) {
                case 0:
                    loadingLabel = "COMMON TEXT --";
                    try {
                        loadStringPack("/RU", 1);
                        break;
                    } catch (Exception ex) {
                        break;
                    }
                case 1:
                    loadingLabel = "OPEN SYSTEM PACK --";
                    openPack("/5");
                    break;
                case 2:
                    loadingLabel = "SPRITES --";
                    sprites[4] = loadSprite(0, 1, true);
                    sprites[5] = loadSprite(1, 1, true);
                    sprites[7] = loadSprite(2, 1, true);
                    break;
                case 3:
                    loadingLabel = "PARTICLES TABLE --";
                    parseActorTable(readPackEntry(3));
                    break;
                case 4:
                    loadingLabel = "CLOSE SYSTEM PACK --";
                    closePack();
                    // These tile maps need sprites[5], loaded two steps earlier.
                    menuSprite = new TileMap(sprites[5], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1);
                    (textDialogMenuSelectionSprite = new TileMap(sprites[5], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1)).setAnim(4, -1);
                    dialogBar = new TileMap(sprites[5], GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 10);
                    break;
                case 5:
                    {
                        loadingLabel = "LOAD SPLASH IMAGE --";
                        openPack("/6");
                        byte[] imageData = readPackEntry(0);
                        splashImages[0] = Image.createImage(imageData, 0, imageData.length);
                        closePack();
                        break;
                    }
                default:
                    break;
            }
        } else if (loadType == 1) {
            // Level sequence (type 1), 18 steps: 0 resets actors, 1 loads the tileset, 2 sets up
            // the view and tile layer, 3 and 4 read actors and cinematics, 5 creates the arrow, 6
            // to 9 object sprites, 10 to 12 character sprites, 13 to 15 color maps, 16 spawns, 17
            // loads level strings and starts free play.
            switch (loadStep) {
                case 0:
                    Actor.resetAll();
                    break;
                case 1:
                    {
                        openPack("/8");
                        (tileSprite = loadSprite(gameLevelSpriteMap[currentLevel], 1, true)).setPalette(0);
                        closePack();
                        break;
                    }
                case 2:
                    openPack(levelFilePaths[currentLevel]);
                    try {
                        viewWidth = 176;
                        viewHeight = 220;
                        // The view centre in 8.8 fixed point: (176 >> 1) << 8 = 22528 and (220 >>
                        // 1) << 8 = 28160.
                        screenCenterX = (viewWidth >> 1) << 8;
                        screenCenterY = (viewHeight >> 1) << 8;
                        // viewRect keeps a 5-pixel margin: 5, 5, 166, 210.
                        viewRect[0] = 5;
                        viewRect[1] = 5;
                        viewRect[2] = viewWidth - 10;
                        viewRect[3] = viewHeight - 10;
                        // Layer 1 is built from level pack entries 0 to 2 with the tileset, and
                        // entry 3 becomes nibbleBuffer. An exception here only ends the step; the
                        // pack stays open for steps 3 and 4.
                        TileMap.setup(176, 190, 11, 11);
                        TileMap.loadLayer(1, readPackEntry(0), readPackEntry(1), readPackEntry(2), tileSprite, true, 16, 0, 0);
                        TileMap.setCamera(1, 0, 0);
                        expandNibbles(readPackEntry(3));
                        break;
                    } catch (Exception ex) {
                        break;
                    }
                case 3:
                    // Cleared before the level's actors are created from pack entry 4.
                    player = null;
                    loadActorScripts(readPackEntry(4));
                    break;
                case 4:
                    // Entry 5 holds the cinematics; the level pack is closed after it.
                    loadCinematics(readPackEntry(5));
                    closePack();
                    break;
                case 5:
                    (directionArrow = new TileMap(sprites[4], 141, 70)).setAnim(1, -1);
                    break;
                case 6:
                    {
                        // Pack /9 stays open through steps 6 to 9, each loading one object sprite
                        // (0 to 3); step 10 closes it and opens pack /10 for character sprites 0
                        // to 2, which step 13 closes.
                        openPack("/9");
                        Actor.loadObjectSprite(loadStep - 6);
                        sprites[11] = loadSprite(2, 1, true);
                        break;
                    }
                case 10:
                    {
                        closePack();
                        openPack("/10");
                        Actor.loadCharacterSprite(loadStep - 10);
                        break;
                    }
                case 13:
                    {
                        closePack();
                        // Steps 13 and 14 load the color maps of characters 0 and 1 from their own
                        // packs when the level needs that character and it has maps; step 15,
                        // character 2, loads none.
                        int character = loadStep - 13;
                        if (Actor.characterNeeded[character] && Actor.characterHasMaps[character]) {
                            openPack(charFilePaths[character]);
                            for (int k = 0; k < charFileCounts[character]; k++) {
                                Actor.characterSprites[character].loadColorMap(k, readPackEntry(k));
                            }
                            closePack();
                        }
                        break;
                    }
                case 16:
                    Actor.prepareLevel();
                    Actor.spawnAll();
                    // Clears quick-time state; lives come from the save, or are 3 in practice
                    // mode.
                    qteKey = 0;
                    qteSucceeded = false;
                    qteActive = false;
                    if (practiceMode) {
                        Actor.lives = 3;
                        break;
                    }
                    Actor.lives = gameRMSData[2];
                    break;
                case 17:
                    try {
                        // Level strings replace the previous ones; a failure is ignored.
                        releaseStrings();
                        loadLevelStrings("/RU", 1, 2 + currentLevel);
                    } catch (Exception ex) {}
                    entities = new Actor[5];
                    setActivePlayMode(0);
                    break;
                default:
                    if (loadStep > 6 && loadStep < 10) {
                        Actor.loadObjectSprite(loadStep - 6);
                        break;
                    }
                    if (loadStep > 10 && loadStep < 13) {
                        Actor.loadCharacterSprite(loadStep - 10);
                        break;
                    }
                    if (loadStep > 13 && loadStep < 17) {
                        int character = loadStep - 13;
                        if (character != 2 && Actor.characterNeeded[character] && Actor.characterHasMaps[character]) {
                            openPack(charFilePaths[character]);
                            for (int k = 0; k < charFileCounts[character]; k++) {
                                Actor.characterSprites[character].loadColorMap(k, readPackEntry(k));
                            }
                            closePack();
                        }
                    }
                    break;
            }
        } else if (loadType == 2 || loadType == 3) {
            // Unload sequence (types 2 and 3): releases actors and entities, then sprites and the
            // arrow, then the tileset and layer 1. For type 3 that last release switches to the
            // level sequence and sets loadStep to -1, which the increment below turns into 0.
            boolean unloadAll = queuedGameState == 7;
            switch (loadStep) {
                case 0:
                    loadingLabel = "ENTITIES --";
                    try {
                        Actor.releaseAll();
                        for (int k = 0; k < 5; k++) {
                            entities[k] = null;
                        }
                        entities = null;
                        break;
                    } catch (Exception ex) {
                        break;
                    }
                case 1:
                    loadingLabel = "SPRITES --";
                    Actor.releaseSprites();
                    directionArrow = null;
                    break;
                case 2:
                    loadingLabel = "TILESETS --";
                    tileSprite.release();
                    tileSprite = null;
                    TileMap.unloadLayer(1);
                    if (loadType == 3) {
                        loadType = 1;
                        loadStep = -1;
                    }
                    break;
                case 3:
                    // pauseTriggered is cleared only when the destination is the main menu.
                    if (unloadAll) {
                        pauseTriggered = false;
                    }
                    break;
                default:
                    break;
            }
        }
        // Once finished, loadStep stays at numLoadSteps, which matches no step, so later calls
        // made while waiting for a key do nothing.
        if (!loadFinished && ++loadStep >= numLoadSteps) {
            loadFinished = true;
        }
    }

    /**
     * Loads a sprite from an entry of the open pack. frameSets is a bit mask of frame sets to
     * build: 5, binary 101, builds sets 0 and 2, and the loop ends once no higher bit is left. A
     * collection runs first.
     */
    static Sprite loadSprite(int index, int frameSets, boolean cached) {
        System.gc();
        Sprite sprite;
        (sprite = new Sprite()).load(readPackEntry(index), 0);
        for (int bit = 0; frameSets >> bit != 0; bit++) {
            if ((frameSets >> bit & 1) != 0) {
                sprite.buildFrames(bit, 0, -1, -1);
            }
        }
        sprite.finishLoading();
        return sprite;
    }

    /**
     * The first argument is the right label and the second the left one.
     */
    private static void setSoftLabels(int right, int left, boolean blink) {
        softLabelL = left;
        softLabelR = right;
        softLabelBlink = blink;
    }

    /**
     * Left label at x 2, right label right-aligned at x 174, both at y 216 in palette 1; nothing
     * is drawn until the font sprite exists.
     */
    private static void drawSoftLabels(Graphics g) {
        if (sprites[3] != null) {
            sprites[3].setPalette(1);
            if (softLabelL != -1) {
                if (softLabelL == -2) {
                    sprites[5].paintFrame(GameCanvas.graphics, 5, (GameCanvas.screenWidth >> 1) + 24, (GameCanvas.screenHeight >> 1) + 29, 0, 0, 0);
                } else {
                    sprites[3].drawString(g, getString(softLabelL), 2, 216, 36, true);
                }
            }
            if (softLabelR != -1) {
                if (softLabelR == -2) {
                    sprites[5].paintFrame(GameCanvas.graphics, 4, (GameCanvas.screenWidth >> 1) + 24, (GameCanvas.screenHeight >> 1) + 29, 0, 0, 0);
                    return;
                }
                sprites[3].drawString(g, getString(softLabelR), 174, 216, 40, true);
            }
        }
    }

    /**
     * Copies the item ids, dropping earlier hidden marks, and restores the cursor from
     * menuCursors[cursorSlot], or 0 for a negative slot. If the cursor is below the visible rows
     * the list scrolls so it sits in the last row: with 1 row and cursor 3 the first visible index
     * becomes 3.
     */
    private static void setMenu(int cursorSlot, int[] items, int rows) {
        menuItemsNum = items.length;
        for (int k = 0; k < menuItemsNum; k++) {
            menuItemList[k] = items[k];
        }
        menuListStartIndex = 0;
        menuRows = rows;
        if ((menuIndex = cursorSlot < 0 ? 0 : menuCursors[cursorSlot]) > menuItemsNum) {
            menuIndex = 0;
        }
        if (menuIndex > menuRows - 1) {
            menuListStartIndex = menuIndex - (menuRows - 1);
        }
    }

    /**
     * The continue item 72 is removed while the save has no progress.
     */
    private static void initMainMenu() {
        setMenu(0, menuListMainGame, 9);
        if (gameRMSData[0] == 0) {
            setItemHidden(72, true);
        }
    }

    /**
     * Marks each entry equal to item with the sign bit; navigation skips marked entries and
     * drawMenuItems draws them in palette 1. With remove, entries from the match on shift left by
     * one and the count drops, so {72, 32, 44} becomes {32, 44}. A marked entry no longer equals
     * item, so a repeated call finds nothing.
     */
    private static void setItemHidden(int item, boolean remove) {
        boolean shifting = false;
        for (int k = 0; k < menuItemsNum; k++) {
            if (menuItemList[k] == item) {
                menuItemList[k] |= 0x80000000;
                if (remove) {
                    shifting = true;
                }
            }
            if (shifting) {
                menuItemList[k] = menuItemList[k + 1];
            }
        }
        if (shifting) {
            menuItemsNum--;
            if (menuIndex > menuItemsNum) {
                menuIndex = 0;
            }
            if (menuIndex > menuRows - 1) {
                menuListStartIndex = menuIndex - (menuRows - 1);
            }
        }
    }

    /**
     * Advances the label scroll by 100 * frameTime >> 10 pixels, 4 at 50 ms, then moves the
     * cursor: up is key 1 or 8 and down 2 or 14, except in level select, which uses left 3 or 10
     * and right 4 or 12. A move restarts the label scroll at -100.
     */
    private static void handleMenuKeys() {
        if (menuScrollRange > 0) {
            if ((menuScrollPos += 100 * GameCanvas.frameTime >> 10) > menuScrollRange + 100) {
                menuScrollPos = -100;
            }
            needsRedraw = true;
        } else {
            menuScrollPos = 0;
        }
        int key = getKeyPressed();
        if (gamestate != 8 && (key == 1 || key == 8) || gamestate == 8 && (key == 3 || key == 10)) {
            menuScrollPos = -100;
            // Steps over disabled entries, so at least one enabled entry is needed for the loop to
            // end. Passing the top wraps to the last item and its page: 9 items in 7 rows start at
            // 2.
            do {
                if (--menuIndex < menuListStartIndex) {
                    menuListStartIndex--;
                }
                if (menuIndex < 0) {
                    menuIndex = menuItemsNum - 1;
                    menuListStartIndex = 0 > menuItemsNum - menuRows ? 0 : menuItemsNum - menuRows;
                }
            } while ((menuItemList[menuIndex] & 0x80000000) == Integer.MIN_VALUE);
            needsRedraw = true;
        }
        if (gamestate != 8 && (key == 2 || key == 14) || gamestate == 8 && (key == 4 || key == 12)) {
            menuScrollPos = -100;
            // Passing the bottom wraps to the first item and the top of the list.
            do {
                if (++menuIndex > menuListStartIndex + menuRows - 1) {
                    menuListStartIndex++;
                }
                if (menuIndex == menuItemsNum) {
                    menuIndex = 0;
                    menuListStartIndex = 0;
                }
            } while ((menuItemList[menuIndex] & 0x80000000) == Integer.MIN_VALUE);
            needsRedraw = true;
        }
    }

    /**
     * Carries out menuAction once and clears it; every menu update and the popup handling in tick
     * call it. It always returns false.
     */
    private static boolean updateMenuInput(boolean playMenuSound) {
        menuSprite.update(GameCanvas.frameTime);
        if (menuAction == 4) {
            setNextState(queuedGameState);
            menuAction = 0;
        } else if (menuAction == 1) {
            if (showTopBar) {
                drawTopBar();
            }
            setNextState(4);
            menuAction = 0;
        } else if (menuAction == 2) {
            paused = true;
            menuAction = 0;
        } else if (menuAction == 3) {
            paused = false;
            needsRedraw = true;
            menuAction = 0;
        }
        return false;
    }

    /**
     * Clears the whole screen to black and draws the menu box centred at the given point.
     */
    private static void openDialogBox(int centerX, int centerY) {
        setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        fillRect(0, 0, 176, 220, 0);
        menuSprite.x = centerX;
        menuSprite.y = centerY;
        menuSprite.draw();
    }

    /**
     * Rows are 10 pixels apart and centred on centerY: 7 visible rows around 105 start at 105 - 30
     * = 75. The sound item gets string 19 or 20 appended. Labels are drawn in upper case, clipped
     * to x 45 to 186; wider than 141 pixels they are left-aligned at 47, otherwise centred.
     */
    private static void drawMenuItems(Graphics g, int centerY) {
        int y = centerY - (((menuItemsNum < menuRows ? menuItemsNum : menuRows) - 1) * 10 >> 1);
        for (int row = 0; row < (menuItemsNum < menuRows ? menuItemsNum : menuRows); row++) {
            int itemPos;
            if ((itemPos = (menuListStartIndex + row) % menuItemsNum) >= 0) {
                String label = getString(menuItemList[itemPos] & 0xfffffff);
                if ((menuItemList[itemPos] & 0xfffffff) == 14) {
                    label = label + getString(soundOn ? 19 : 20);
                }
                sprites[3].measureText(label.toUpperCase(), null);
                int textWidth = Sprite.textWidth;
                int rowHeight = Sprite.textHeight + 2;
                // Disabled entries use palette 1; the selected one gets a 122-pixel highlight bar
                // with the animated marker at x 149, just right of the bar.
                if ((menuItemList[itemPos] & 0x80000000) == Integer.MIN_VALUE) {
                    sprites[3].setPalette(1);
                } else if (row + menuListStartIndex == menuIndex) {
                    // labels wider than the box scroll horizontally
                    if ((menuScrollRange = textWidth - 141) > 0) {
                        // A selected label 161 pixels wide gives a range of 20 + 10 = 30 pixels,
                        // so its end scrolls fully into view.
                        menuScrollRange += 10;
                    }
                    sprites[3].setPalette(0);
                    GameCanvas.graphics.setColor(7721215);
                    fillRectangle(27, y + 8 - rowHeight, 122, rowHeight - 1);
                    textDialogMenuSelectionSprite.x = 149;
                    textDialogMenuSelectionSprite.y = y + 8 - rowHeight;
                    textDialogMenuSelectionSprite.update(GameCanvas.frameTime);
                    textDialogMenuSelectionSprite.draw();
                } else {
                    sprites[3].setPalette(0);
                }
                // Clamping holds the label still while the position runs from -100 to 0 and from
                // the range up to range + 100.
                int scrollOffset = Math.max(0, Math.min(menuScrollRange, menuScrollPos));
                setClip(45, 0, 141, GameCanvas.screenHeight);
                if (row + menuListStartIndex == menuIndex) {
                    if (menuScrollRange > 0) {
                        sprites[3].drawString(g, label.toUpperCase(), 47 - scrollOffset, y, 6, true);
                    } else {
                        sprites[3].drawString(g, label.toUpperCase(), GameCanvas.screenWidth >> 1, y, 3, true);
                    }
                } else if (textWidth - 141 > 0) {
                    sprites[3].drawString(g, label.toUpperCase(), 47, y, 6, true);
                } else {
                    sprites[3].drawString(g, label.toUpperCase(), GameCanvas.screenWidth >> 1, y, 3, true);
                }
                setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
            y += 10;
        }
    }

    /**
     * A 176 by 30 bar with a one-pixel white border.
     */
    private static void drawTopBar() {
        GameCanvas.graphics.setColor(255, 255, 255);
        GameCanvas.graphics.fillRect(0, 0, 176, 30);
        GameCanvas.graphics.setColor(2856397);
        GameCanvas.graphics.fillRect(1, 1, 174, 28);
    }

    /**
     * Opens a popup: a negative defaultChoice makes a message, any other value a two-option
     * question. The text is wrapped at 126 pixels and measured for layout. Only when menuAction is
     * 5 does it start the box animation and queue action 2, so the next updateMenuInput sets
     * paused; the other shown callers set paused themselves.
     */
    private static void setDialog(int textId, int defaultChoice, boolean cancelable) {
        if (defaultChoice < 0) {
            popupDialogType = 0;
        } else {
            popupDialogType = 1;
        }
        dialogCancelable = cancelable;
        activeDialogText = textId;
        unwrappedDialogText = getString(textId);
        popupDialogChoice = defaultChoice;
        dialogDefaultSelection = defaultChoice;
        dialogText = sprites[3].wrapText(unwrappedDialogText, 126);
        sprites[3].measureText(dialogText, null);
        activeDialogHeight = Sprite.textHeight;
        switch (menuAction) {
            case 5:
                menuSprite.setAnim(0, 1);
                menuAction = 2;
                break;
            default:
                break;
        }
        needsRedraw = true;
    }

    // replaces "%?N" placeholders with args[N]
    private static String formatText(String text, String[] args) {
        String result = "";
        // Text without '%' is returned unchanged.
        if (text.indexOf('%') < 0) {
            return text;
        }
        int start = 0;
        int pos = 0;
        do {
            // When no '%' remains, or it is the last character, the text after the last
            // replacement is appended and the loop ends.
            if ((pos = text.indexOf('%', pos)) >= 0 && pos != text.length() - 1) {
                int argIndex;
                // The digit sits two characters after '%'. "a %s1 b" with args {x,
                // y} gives "a y b". A '%' not followed this way is kept as it is.
                if ((argIndex = text.charAt(pos + 2) - '0') >= 0 && argIndex <= 9) {
                    result = result + text.substring(start, pos) + args[argIndex];
                    // Scanning resumes after the three placeholder characters.
                    pos = start = pos + 3;
                } else {
                    pos++;
                }
            } else {
                result = result + text.substring(start);
                pos = -1;
            }
        } while (pos >= 0);
        return result;
    }

    /**
     * Tells whether a key of a group is held: 8 is key 9, 128 key 13, 512 key 15, 1028 keys 1 or
     * 8, 2304 keys 2 or 14, 8256 keys 4 or 12. Groups 2 and 4112 reach the final check, so 2 means
     * key 7 and 4112 means key 3, 10 or 7. Any other group gives false.
     */
    public static boolean isKeyGroupHeld(int group) {
        boolean held = false;
        switch (group) {
            case 2:
                break;
            case 8:
                if (isKeyDown(9)) {
                    held = true;
                }
                return held;
            case 128:
                if (isKeyDown(13)) {
                    held = true;
                }
                return held;
            case 512:
                if (isKeyDown(15)) {
                    held = true;
                }
                return held;
            case 1028:
                if (!isKeyDown(1) && !isKeyDown(8)) {
                    return held;
                }
                return true;
            case 2304:
                if (!isKeyDown(2) && !isKeyDown(14)) {
                    return held;
                }
                return true;
            case 4112:
                if (!isKeyDown(3) && !isKeyDown(10)) {
                    break;
                }
                held = true;
                break;
            case 8256:
                if (!isKeyDown(4) && !isKeyDown(12)) {
                    return held;
                }
                return true;
            default:
                return held;
        }
        if (isKeyDown(7)) {
            held = true;
        }
        return held;
    }

    /**
     * Creates the record array on first use, writes the defaults (no progress, zero score, 3
     * lives) and stores them.
     */
    private static void resetSaveData() {
        if (gameRMSData == null) {
            (gameRMSData = new byte[5])[4] = 0;
        }
        gameRMSData[0] = 0;
        gameRMSData[3] = 0;
        gameRMSData[2] = 3;
        Actor.lives = 3;
        gameRMSData[1] = 0;
        savedScore = 0;
        playerScore = 0;
        writeSaveData();
    }

    /**
     * Copies lives and savedScore into the record and writes it; a failure is ignored.
     */
    private static void writeSaveData() {
        try {
            gameRMSData[2] = (byte) Actor.lives;
            gameRMSData[1] = (byte) savedScore;
            saveRecord("Spidey3", gameRMSData);
        } catch (Exception ex) {
        }
    }

    private static void fillRect(int x, int y, int w, int h, int color) {
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.fillRect(x, y, w, h);
    }

    /**
     * Draws with sprites[3] in the given palette and anchor.
     */
    private static void drawLabel(int font, int palette, String text, int x, int y, int anchor) {
        sprites[3].setPalette(palette);
        sprites[3].drawString(GameCanvas.graphics, text, x, y, anchor, true);
    }

    /**
     * Plays a MIDI track from memory when sound is on, after stopping the current one; loops goes
     * to setLoopCount, where -1 repeats until stopped. A null track or a player error plays
     * nothing.
     */
    private static void playMidi(int track, int loops) {
        if (!soundOn) {
            return;
        }
        stopMidi();
        if (midiTracks[track] != null) {
            try {
                if ((midiPlayer = Manager.createPlayer(new ByteArrayInputStream(midiTracks[track]), "audio/midi")) != null) {
                    midiPlayer.setLoopCount(loops);
                    midiPlayer.start();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Stops, deallocates and closes the player, so playMidi never has two running.
     */
    private static void stopMidi() {
        if (midiPlayer != null) {
            try {
                midiPlayer.stop();
                midiPlayer.deallocate();
                midiPlayer.close();
                midiPlayer = null;
            } catch (Exception ex) {
            }
        }
    }

    // indexes the cinematic data: ids and track counts first, then every track's key frames
    private static void loadCinematics(byte[] data) {
        // Layout, multi-byte values little-endian: a count byte, then per cinematic a 2-byte id
        // and a track count byte. Each track has a format byte, a flags byte, 2 more bytes for
        // formats 2 and 3, a 2-byte key count and its keys. A key is a 2-byte frame number, a
        // command count byte and commands, each an opcode byte with a fixed number of argument
        // bytes.
        _nTotalTracks = 0;
        // Positions are held in shorts, so the index covers data up to 32767 bytes.
        short pos = 1;
        pCinematicIds = new short[_nCinematicsCount = data[0] & 0xff];
        pCinematicTracks = new byte[_nCinematicsCount];
        for (int c = 0; c < _nCinematicsCount; c++) {
            pCinematicIds[c] = (short) ((data[pos + 1] & 0xff) << 8 | data[pos] & 0xff);
            pos += 2;
            pCinematicTracks[c] = data[pos++];
            _nTotalTracks += pCinematicTracks[c];
        }
        pCinematicTrackOffsets = new short[_nTotalTracks + 1];
        pCinematicTrackActive = new boolean[_nTotalTracks];
        pCinematicTrackFrame = new int[_nTotalTracks];
        pCinematicTrackFormat = new byte[_nTotalTracks];
        pCinematicTrackFlags = new byte[_nTotalTracks];
        pCinematicTrackPrevPos = new int[_nTotalTracks];
        pCinematicTrackPos = new int[_nTotalTracks];
        pCinematicTrackEnd = new int[_nTotalTracks];
        pCinematicTrackOffsetPos_X = new int[_nTotalTracks];
        pCinematicTrackOffsetPos_Y = new int[_nTotalTracks];
        pCinematicTrackTarget = new Actor[_nTotalTracks];
        pCinematicData = data;
        int track = 0;
        for (int c = 0; c < _nCinematicsCount; c++) {
            for (int t = 0; t < pCinematicTracks[c]; t++) {
                pCinematicTrackOffsets[track] = pos;
                // Only offsets and header bytes are copied; the command bytes stay in
                // pCinematicData for runTrackCommands.
                byte format = data[pos];
                pCinematicTrackFormat[track] = format;
                pCinematicTrackFlags[track] = data[pos + 1];
                short cursor = (short) (pos + 2);
                if (format == 2 || format == 3) {
                    cursor += 2;
                }
                short keyCount = (short) ((data[cursor + 1] & 0xff) << 8 | data[cursor] & 0xff);
                pos = (short) (cursor + 2);
                for (int k = 0; k < keyCount; k++) {
                    pos += 2;
                    byte commandCount = data[pos++];
                    for (int m = 0; m < commandCount; m++) {
                        // Argument sizes per opcode; they must agree with what runTrackCommands
                        // reads, or later tracks get wrong offsets. Unknown opcodes have none. A
                        // format-1 track with one key holding one command 22 takes 2 + 2 + 3 + 2 =
                        // 9 bytes.
                        switch (data[pos++]) {
                            case 11:
                                pos += 4;
                                break;
                            case 12:
                                pos += 4;
                                break;
                            case 13:
                                pos += 5;
                                break;
                            case 21:
                                pos += 4;
                                break;
                            case 22:
                                pos++;
                                break;
                            case 23:
                                pos += 4;
                                break;
                            case 24:
                                pos += 4;
                                break;
                            case 31:
                                pos += 4;
                                break;
                            case 32:
                                pos += 2;
                                break;
                            case 34:
                                pos += 4;
                                break;
                            case 35:
                                pos += 6;
                                break;
                            case 36:
                                pos += 8;
                                break;
                            case 37:
                                pos += 2;
                                break;
                            case 38:
                                pos += 4;
                                break;
                            case 39:
                                pos += 6;
                                break;
                            case 41:
                                pos += 4;
                                break;
                            case 42:
                                pos++;
                                break;
                            case 43:
                                pos += 4;
                                break;
                            case 44:
                                pos += 4;
                                break;
                            case 50:
                                pos += 4;
                                break;
                            case 60:
                                pos += 6;
                                break;
                            case 61:
                                pos += 6;
                                break;
                            case 63:
                                pos += 8;
                                break;
                            case 64:
                                pos += 2;
                                break;
                            case 73:
                                pos += 2;
                                break;
                            default:
                                break;
                        }
                    }
                }
                track++;
            }
        }
        // The extra entry gives the last track its end offset.
        pCinematicTrackOffsets[_nTotalTracks] = pos;
    }

    /**
     * Restarts a track at its first key: the old target is released, the frame counter is -1 so
     * the next run reaches frame 0, and the read position skips the format and flags bytes, the
     * target id for format 2 and the key count. loop sets or clears flag 2.
     */
    private static void startTrack(int track, boolean loop) {
        stopTrack(track);
        pCinematicTrackActive[track] = true;
        pCinematicTrackFrame[track] = -1;
        pCinematicTrackPrevPos[track] = -1;
        pCinematicTrackEnd[track] = pCinematicTrackOffsets[track + 1];
        pCinematicTrackOffsetPos_X[track] = 0;
        pCinematicTrackOffsetPos_Y[track] = 0;
        int pos = pCinematicTrackOffsets[track] + 2;
        switch (pCinematicTrackFormat[track]) {
            case 2:
                {
                    short targetId = (short) ((pCinematicData[pos + 1] & 0xff) << 8 | pCinematicData[pos] & 0xff);
                    pos += 2;
                    // The target is looked up by id; when none exists it stays null.
                    Actor target = Actor.findById(targetId);
                    // Actors of types 2, 3, 5, 6 and character types receive action 22 when a
                    // track takes them over; stopTrack sends them 23 on release.
                    if (target != null) {
                        pCinematicTrackTarget[track] = target;
                        if (target.type != 3 && target.type != 6 && target.type != 5 && target.type != 2 && !Actor.isCharacterType(target.type)) {
                            break;
                        }
                        target.doAction(22, -1);
                    }
                    break;
                }
            default:
                break;
        }
        pos += 2;
        pCinematicTrackPos[track] = pos;
        if (loop) {
            pCinematicTrackFlags[track] |= 2;
            return;
        }
        pCinematicTrackFlags[track] &= ~2;
    }

    /**
     * Deactivates the track and sends action 23 to its target, except to a type-6 actor whose
     * params[29] is 1, then forgets the target.
     */
    private static void stopTrack(int track) {
        pCinematicTrackActive[track] = false;
        Actor target;
        if ((target = pCinematicTrackTarget[track]) != null && (target.type != 6 || target.params[29] != 1)) {
            target.doAction(23, -1);
        }
        pCinematicTrackTarget[track] = null;
    }

    /**
     * Action 0 stops the tracks and releases their targets, 1 pauses them and 2 resumes them. This
     * also repoints foregroundTrackStart and foregroundTrackCount at this cinematic, which changes
     * the tracks that updateCinematic and abortCinematic treat as foreground.
     */
    private static boolean stopCinematic(int cinematicID, int action) {
        for (int i = 0; i < _nCinematicsCount; i++) {
            if (pCinematicIds[i] == cinematicID) {
                int first = 0;
                for (int j = 0; j < i; j++) {
                    first += pCinematicTracks[j];
                }
                foregroundTrackStart = first;
                foregroundTrackCount = pCinematicTracks[i];
                for (int j = 0; j < foregroundTrackCount; j++) {
                    switch (action) {
                        case 0:
                            stopTrack(foregroundTrackStart + j);
                            break;
                        case 1:
                            pCinematicTrackActive[foregroundTrackStart + j] = false;
                            break;
                        case 2:
                            pCinematicTrackActive[foregroundTrackStart + j] = true;
                            break;
                        default:
                            break;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the loop flag of every track of a cinematic, so background tracks stop after their
     * current pass; returns false for an unknown id.
     */
    private static boolean stopCinematicTracksById(int cinematicID) {
        for (int i = 0; i < _nCinematicsCount; i++) {
            if (pCinematicIds[i] == cinematicID) {
                int first = 0;
                for (int j = 0; j < i; j++) {
                    first += pCinematicTracks[j];
                }
                for (int j = 0; j < pCinematicTracks[i]; j++) {
                    pCinematicTrackFlags[first + j] &= ~2;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a cinematic in the foreground; for an unknown id it returns false after setting only
     * the skip flag and soft labels.
     */
    private static boolean startCinematic(int cinematicID, boolean skippable) {
        _g_bCinematicSkippable = skippable;
        if (skippable) {
            setSoftLabels(-2, 5, false);
        }
        for (int i = 0; i < _nCinematicsCount; i++) {
            if (pCinematicIds[i] == cinematicID) {
                activateCinematic(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Removes all speech bubbles, enters play mode 2, raises the count that mode 3 lowers, hands
     * the player to the script and starts each track of the cinematic without looping.
     */
    private static void activateCinematic(int cinematicIndex) {
        for (Actor actor = Actor.lists[1]; actor != null; actor = actor.next) {
            actor.bubbleText = -1;
        }
        setActivePlayMode(2);
        _g_stackedCinematicLevel++;
        if (player != null) {
            player.scripted = true;
        }
        int first = 0;
        for (int i = 0; i < cinematicIndex; i++) {
            first += pCinematicTracks[i];
        }
        foregroundTrackStart = first;
        foregroundTrackCount = pCinematicTracks[cinematicIndex];
        for (int i = 0; i < foregroundTrackCount; i++) {
            startTrack(foregroundTrackStart + i, false);
        }
    }

    /**
     * Starts a cinematic's tracks without making them foreground, so only updateBackgroundTracks
     * advances them; unknown ids are ignored.
     */
    private static void startBackgroundCinematic(int cinematicID, boolean loop) {
        for (int i = 0; i < _nCinematicsCount; i++) {
            if (pCinematicIds[i] == cinematicID) {
                startCinematicTracks(i, loop);
                return;
            }
        }
    }

    private static void startCinematicTracks(int ci, boolean loop) {
        int first = 0;
        for (int i = 0; i < ci; i++) {
            first += pCinematicTracks[i];
        }
        for (int i = 0; i < pCinematicTracks[ci]; i++) {
            startTrack(first + i, loop);
        }
    }

    /**
     * Sends the player action 23, stops every foreground track, releasing its target, and enters
     * mode 3; setActivePlayMode leaves prevPlayMode unchanged for mode 3.
     */
    private static void abortCinematic() {
        player.doAction(23, -1);
        for (int i = 0; i < foregroundTrackCount; i++) {
            stopTrack(foregroundTrackStart + i);
        }
        setActivePlayMode(3);
    }

    // advances a track by one frame; returns true once the track has no more key frames
    private static boolean runTrackCommands(int track) {
        // True only on calls after the final key ran, when the position is -1.
        if (pCinematicTrackPos[track] == -1) {
            return true;
        }
        // The counter counts calls; commands run when it equals the next key's frame number.
        pCinematicTrackFrame[track]++;
        short keyFrame = (short) ((pCinematicData[pCinematicTrackPos[track] + 1] & 0xff) << 8 | pCinematicData[pCinematicTrackPos[track]] & 0xff);
        if (pCinematicTrackFrame[track] == keyFrame) {
            int pos = pCinematicTrackPos[track] + 2;
            int commandCount = pCinematicData[pos++] & 0xff;
            for (int c = 0; c < commandCount; c++) {
                switch (pCinematicData[pos++] & 0xff) {
                    case 11:
                    case 12:
                        {
                            short x = (short) ((pCinematicData[pos + 1] & 0xff) << 8 | pCinematicData[pos] & 0xff);
                            pos += 2;
                            short y = (short) ((pCinematicData[pos + 1] & 0xff) << 8 | pCinematicData[pos] & 0xff);
                            pos += 2;
                            // Command 12 gives a centre point, as in the step towards it below.
                            boolean centre = pCinematicData[pos - 5] == 12;
                            TileMap.setCamera(1, centre ? x - viewWidth / 2 : x, centre ? y - viewHeight / 2 : y);
                            // The camera actor takes the layer camera's position in 8.8, and
                            // actors are updated so they follow the cut.
                            camera.posX = TileMap.layerData[1][12] << 8;
                            camera.posY = TileMap.getCameraY(1) << 8;
                            Actor.updateActors();
                            _g_bUpdateActors = true;
                            break;
                        }
                    case 21:
                        {
                            short x = (short) ((pCinematicData[pos + 1] & 0xff) << 8 | pCinematicData[pos] & 0xff);
                            pos += 2;
                            short y = (short) ((pCinematicData[pos + 1] & 0xff) << 8 | pCinematicData[pos] & 0xff);
                            pos += 2;
                            // Command 21 places the target at x, y in pixels, stored in 8.8.
                            pCinematicTrackTarget[track].posX = x << 8;
                            pCinematicTrackTarget[track].posY = y << 8;
                            break;
                        }
                    case 22:
                        {
                            // Command 22 sets the target's animation, looping.
                            int anim = pCinematicData[pos++] & 0xff;
                            pCinematicTrackTarget[track].anim.setAnim(anim, -1);
                            break;
                        }
                    case 23:
                        {
                            int mask = (pCinematicData[pos + 3] & 0xff) << 24 | (pCinematicData[pos + 2] & 0xff) << 16
                                    | (pCinematicData[pos + 1] & 0xff) << 8 | pCinematicData[pos] & 0xff;
                            pos += 4;
                            // Bit 0x800000 hides the object and 0x20000000 pauses its animation.
                            if ((mask & 0x800000) != 0) {
                                pCinematicTrackTarget[track].hidden = true;
                            }
                            if ((mask & 0x20000000) != 0) {
                                pCinematicTrackTarget[track].animPaused = true;
                            }
                            // Command 23 adds the mask to the target's flags; command 24 removes
                            // it.
                            pCinematicTrackTarget[track].flags |= mask;
                            break;
                        }
                    case 24:
                        {
                            int mask = (pCinematicData[pos + 3] & 0xff) << 24 | (pCinematicData[pos + 2] & 0xff) << 16
                                    | (pCinematicData[pos + 1] & 0xff) << 8 | pCinematicData[pos] & 0xff;
                            pos += 4;
                            if ((mask & 0x800000) != 0) {
                                pCinematicTrackTarget[track].hidden = false;
                            }
                            if ((mask & 0x20000000) != 0) {
                                pCinematicTrackTarget[track].animPaused = false;
                            }
                            pCinematicTrackTarget[track].flags &= ~mask;
                            break;
                        }
                    case 34:
                        {
                            short actorId = (short) ((pCinematicData[pos + 1] & 0xff) << 8 | pCinematicData[pos] & 0xff);
                            pos += 2;
                            short action = (short) ((pCinematicData[pos + 1] & 0xff) << 8 | pCinematicData[pos] & 0xff);
                            pos += 2;
                            // Commands 34 to 36 send an action to an actor by id with up to two
                            // arguments, 37 to 39 run game actions with up to two arguments, 50
                            // runs action 100 with mode and cinematic id, and 60, 61 and 73 run
                            // actions 111, 112 and 135.
                            sendActorCommand(actorId, action, -1, -1);
                            break;
                        }
                    case 35:
                        {
                            short actorId = (short) ((pCinematicData[pos + 1] & 0xff) << 8 | pCinematicData[pos] & 0xff);
                            pos += 2;
                            short action = (short) ((pCinematicData[pos + 1] & 0xff) << 8 | pCinematicData[pos] & 0xff);
                            pos += 2;
                            short arg0 = (short) ((pCinematicData[pos + 1] & 0xff) << 8 | pCinematicData[pos] & 0xff);
                            pos += 2;
                            sendActorCommand(actorId, action, arg0, -1);
                            break;
                        }
                    case 36:
                        {
                            short actorId = (short) ((pCinematicData[pos + 1] & 0xff) << 8 | pCinematicData[pos] & 0xff);
                            pos += 2;
                            short action = (short) ((pCinematicData[pos + 1] & 0xff) << 8 | pCinematicData[pos] & 0xff);
                            pos += 2;
                            short arg0 = (short) ((pCinematicData[pos + 1] & 0xff) << 8 | pCinematicData[pos] & 0xff);
                            pos += 2;
                            short arg1 = (short) ((pCinematicData[pos + 1] & 0xff) << 8 | pCinematicData[pos] & 0xff);
                            pos += 2;
                            sendActorCommand(actorId, action, arg0, arg1);
                            break;
                        }
                    case 37:
                        {
                            short action = (short) ((pCinematicData[pos + 1] & 0xff) << 8 | pCinematicData[pos] & 0xff);
                            pos += 2;
                            runGameAction(action, -1, -1, -1);
                            break;
                        }
                    case 38:
                        {
                            short action = (short) ((pCinematicData[pos + 1] & 0xff) << 8 | pCinematicData[pos] & 0xff);
                            pos += 2;
                            short arg0 = (short) ((pCinematicData[pos + 1] & 0xff) << 8 | pCinematicData[pos] & 0xff);
                            pos += 2;
                            runGameAction(action, arg0, -1, -1);
                            break;
                        }
                    case 39:
                        {
                            short action = (short) ((pCinematicData[pos + 1] & 0xff) << 8 | pCinematicData[pos] & 0xff);
                            pos += 2;
                            short arg0 = (short) ((pCinematicData[pos + 1] & 0xff) << 8 | pCinematicData[pos] & 0xff);
                            pos += 2;
                            short arg1 = (short) ((pCinematicData[pos + 1] & 0xff) << 8 | pCinematicData[pos] & 0xff);
                            pos += 2;
                            runGameAction(action, arg0, arg1, -1);
                            break;
                        }
                    case 50:
                        {
                            short mode = (short) ((pCinematicData[pos + 1] & 0xff) << 8 | pCinematicData[pos] & 0xff);
                            pos += 2;
                            short cinematicId = (short) ((pCinematicData[pos + 1] & 0xff) << 8 | pCinematicData[pos] & 0xff);
                            pos += 2;
                            runGameAction(100, mode, cinematicId, -1);
                            break;
                        }
                    case 60:
                        {
                            short arg0 = (short) ((pCinematicData[pos + 1] & 0xff) << 8 | pCinematicData[pos] & 0xff);
                            pos += 2;
                            short arg1 = (short) ((pCinematicData[pos + 1] & 0xff) << 8 | pCinematicData[pos] & 0xff);
                            pos += 2;
                            short arg2 = (short) ((pCinematicData[pos + 1] & 0xff) << 8 | pCinematicData[pos] & 0xff);
                            pos += 2;
                            runGameAction(111, arg0, arg1, arg2);
                            break;
                        }
                    case 61:
                        {
                            short arg0 = (short) ((pCinematicData[pos + 1] & 0xff) << 8 | pCinematicData[pos] & 0xff);
                            pos += 2;
                            short arg1 = (short) ((pCinematicData[pos + 1] & 0xff) << 8 | pCinematicData[pos] & 0xff);
                            pos += 2;
                            short arg2 = (short) ((pCinematicData[pos + 1] & 0xff) << 8 | pCinematicData[pos] & 0xff);
                            pos += 2;
                            runGameAction(112, arg0, arg1, arg2);
                            break;
                        }
                    case 73:
                        {
                            short arg0 = (short) ((pCinematicData[pos + 1] & 0xff) << 8 | pCinematicData[pos] & 0xff);
                            pos += 2;
                            runGameAction(135, arg0, -1, -1);
                            break;
                        }
                    default:
                        break;
                }
            }
            // Steps are cleared at every key, so a track moves only towards a next key whose first
            // command is a move.
            pCinematicTrackOffsetPos_X[track] = 0;
            pCinematicTrackOffsetPos_Y[track] = 0;
            pCinematicTrackPrevPos[track] = pCinematicTrackPos[track];
            // After the last key the position becomes -1 and the next call reports the track done.
            if (pos >= pCinematicTrackEnd[track]) {
                pCinematicTrackPos[track] = -1;
            } else {
                // precompute per-frame steps towards the next key frame's target position
                pCinematicTrackPos[track] = pos;
                int frame = pCinematicTrackFrame[track];
                short nextKeyFrame = (short) ((pCinematicData[pos + 1] & 0xff) << 8 | pCinematicData[pos] & 0xff);
                switch (pCinematicTrackFormat[track]) {
                    case 1:
                        // The next key's first opcode is at pos + 3, after its 2-byte frame and
                        // count byte, and its x and y at pos + 4 and pos + 6. The step is the
                        // distance left divided by the frames left, through divide; for command 12
                        // the target is a centre, so half the view is subtracted.
                        if (pCinematicData[pos + 3] == 11) {
                            short targetX = (short) ((pCinematicData[pos + 4 + 1] & 0xff) << 8 | pCinematicData[pos + 4] & 0xff);
                            short targetY = (short) ((pCinematicData[pos + 6 + 1] & 0xff) << 8 | pCinematicData[pos + 6] & 0xff);
                            pCinematicTrackOffsetPos_X[track] = divide((targetX - TileMap.layerData[1][12]) << 8, (nextKeyFrame - frame) << 8);
                            pCinematicTrackOffsetPos_Y[track] = divide((targetY - TileMap.getCameraY(1)) << 8, (nextKeyFrame - frame) << 8);
                            break;
                        }
                        if (pCinematicData[pos + 3] == 12) {
                            int targetX = (short) ((pCinematicData[pos + 4 + 1] & 0xff) << 8 | pCinematicData[pos + 4] & 0xff) - viewWidth / 2;
                            int targetY = (short) ((pCinematicData[pos + 6 + 1] & 0xff) << 8 | pCinematicData[pos + 6] & 0xff) - viewHeight / 2;
                            pCinematicTrackOffsetPos_X[track] = divide((targetX - TileMap.layerData[1][12]) << 8, (nextKeyFrame - frame) << 8);
                            pCinematicTrackOffsetPos_Y[track] = divide((targetY - TileMap.getCameraY(1)) << 8, (nextKeyFrame - frame) << 8);
                        }
                        break;
                    case 2:
                        // Actor tracks interpolate only towards a command 21, from the target's
                        // current 8.8 position.
                        if (pCinematicData[pos + 3] == 21) {
                            short targetX = (short) ((pCinematicData[pos + 4 + 1] & 0xff) << 8 | pCinematicData[pos + 4] & 0xff);
                            short targetY = (short) ((pCinematicData[pos + 6 + 1] & 0xff) << 8 | pCinematicData[pos + 6] & 0xff);
                            pCinematicTrackOffsetPos_X[track] = divide(subtract(targetX << 8, pCinematicTrackTarget[track].posX), (nextKeyFrame - frame) << 8);
                            pCinematicTrackOffsetPos_Y[track] = divide(subtract(targetY << 8, pCinematicTrackTarget[track].posY), (nextKeyFrame - frame) << 8);
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if ((pCinematicTrackFlags[track] & 1) != 0) {
            switch (pCinematicTrackFormat[track]) {
                case 1:
                    {
                        camera.posX = (TileMap.layerData[1][12] << 8) + pCinematicTrackOffsetPos_X[track];
                        camera.posY = (TileMap.getCameraY(1) << 8) + pCinematicTrackOffsetPos_Y[track];
                        TileMap.setCamera(1, fromFixed(camera.posX), fromFixed(camera.posY));
                        camera.posX = TileMap.layerData[1][12] << 8;
                        camera.posY = TileMap.getCameraY(1) << 8;
                        Actor.updateActors();
                        _g_bUpdateActors = true;
                        break;
                    }
                case 2:
                    pCinematicTrackTarget[track].posX += pCinematicTrackOffsetPos_X[track];
                    pCinematicTrackTarget[track].posY += pCinematicTrackOffsetPos_Y[track];
                    pCinematicTrackTarget[track].updatePosition();
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Runs each foreground track once and returns true only if all are done, or if there are none.
     * Actors are updated by any camera command that ran, otherwise once here.
     */
    private static boolean updateCinematic() {
        boolean finished = true;
        _g_bUpdateActors = false;
        for (int i = 0; i < foregroundTrackCount; i++) {
            finished &= runTrackCommands(foregroundTrackStart + i);
        }
        if (!_g_bUpdateActors) {
            Actor.updateActors();
        }
        return finished;
    }

    /**
     * Advances each active track outside the foreground range; a track that finishes restarts if
     * its loop flag is set, otherwise it is stopped and its target released.
     */
    private static void updateBackgroundTracks() {
        for (int i = 0; i < _nTotalTracks; i++) {
            if (pCinematicTrackActive[i] && (i < foregroundTrackStart || i >= foregroundTrackStart + foregroundTrackCount) && runTrackCommands(i)) {
                if ((pCinematicTrackFlags[i] & 2) != 0) {
                    startTrack(i, true);
                } else {
                    stopTrack(i);
                }
            }
        }
    }

    /**
     * Carries out a numbered game command; the player's input is cleared first for every action,
     * including ones without a case. Actions 10 to 12 and 20 to 26 go to the actor with id nData0.
     */
    static void runGameAction(int action, int nData0, int nData1, int nData2) {
        if (player != null) {
            player.clearInput(0);
        }
        switch (action) {
            case 10:
            case 11:
            case 12:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                sendActorCommand(nData0, action, -1, -1);
                break;
            case 100:
                showDirectionArrow = false;
                // Action 100 starts cinematic nData1: mode 0 in the foreground, 1 in the
                // background once, 2 in the background looping, 1000 or more as a skippable
                // foreground cinematic whose skip target is the mode modulo 1000, so 1042 skips to
                // 42. Other modes only turn off the arrow.
                if (nData0 == 0) {
                    startCinematic(nData1, false);
                    return;
                }
                if (nData0 == 1) {
                    startBackgroundCinematic(nData1, false);
                    return;
                }
                if (nData0 == 2) {
                    startBackgroundCinematic(nData1, true);
                    return;
                }
                if (nData0 >= 1000) {
                    skipCinematicID = nData0 % 1000;
                    startCinematic(nData1, true);
                    return;
                }
                break;
            case 101:
                {
                    stopCinematic(nData0, nData1);
                    return;
                }
            case 102:
                {
                    stopCinematicTracksById(nData0);
                    return;
                }
            case 111:
                // Action 111 starts a dialog: for an existing actor nData1 it shows bubble string
                // 170 + nData0 % 1000, clearing other bubbles when nData2 is 0, and records the
                // speaker; a missing actor cancels it. With nData1 of 0 or less, mode 1 starts
                // without a new speaker.
                if (nData1 > 0) {
                    if (Actor.findById(nData1) == null) {
                        return;
                    }
                    if (nData2 == 0) {
                        for (Actor actor = Actor.lists[1]; actor != null; actor = actor.next) {
                            actor.bubbleText = -1;
                        }
                    }
                    Actor speaker;
                    (speaker = Actor.findById(nData1)).bubbleText = 170 + nData0 % 1000;
                    dialogActorId = speaker.id;
                }
                setActivePlayMode(1);
                return;
            case 114:
                {
                    // Action 114 ends a level: outside practice a higher level nData0 is saved as
                    // progress with lives and score. Level 5 saves and returns to the main menu,
                    // practice returns to the menu, otherwise an nData1 of -1 loads level nData0
                    // with load type 3 and saves the score.
                    if (nData0 > gameRMSData[0] && !practiceMode) {
                        gameRMSData[0] = (byte) nData0;
                        gameRMSData[2] = (byte) Actor.lives;
                        gameRMSData[1] = (byte) savedScore;
                        System.out.println("cccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccccc : gameRMSData[SPIDEYSCORE] "
                                + gameRMSData[1]);
                        writeSaveData();
                    }
                    if (nData0 == 5) {
                        saveAndQuitToMenu();
                    } else if (practiceMode) {
                        menuCursors[0] = 0;
                        nextLoadType = 2;
                        queuedGameState = 7;
                        setNextState(4);
                    } else if (nData1 == -1) {
                        currentLevel = nData0;
                        queuedGameState = 15;
                        nextLoadType = 3;
                        setNextState(5);
                        savedScore = playerScore;
                        writeSaveData();
                    }
                    // When nData0 is 0 and the saved progress is 5, the game is saved and returns
                    // to the main menu.
                    if (nData0 == 0 && gameRMSData[0] == 5) {
                        saveAndQuitToMenu();
                        return;
                    }
                    break;
                }
            case 116:
                playMidi(nData0, 1);
                return;
            case 120:
                {
                    Actor zone;
                    // Action 120 ends the camera zone: unless its params[0] is -1 or 65535, action
                    // 100 starts cinematic params[0] with params[1] as the mode; the zone actor is
                    // then removed.
                    if ((zone = Actor.findInList(sandkingZoneID, 4)) != null) {
                        if (zone.params[0] != -1 && zone.params[0] != 65535) {
                            runGameAction(100, zone.params[1], zone.params[0], -1);
                        }
                        zone.remove();
                    }
                    sandkingZoneID = -1;
                    Actor.zoneState = 0;
                    return;
                }
            case 127:
                // Action 127 starts a quick-time event for key group nData0 (0 to 9) and takes
                // control from the player; nData1 of 1 asks for a 250 ms hold, anything else a
                // single press.
                if (nData0 >= 0 && nData0 <= 9) {
                    qteActive = true;
                    qteSucceeded = false;
                    qteKey = nData0;
                    player.scripted = true;
                    if (nData1 == 1) {
                        qteHoldTime = 250;
                        return;
                    }
                    qteHoldTime = 0;
                    return;
                }
                return;
            case 128:
                // Action 128 ends the event: control returns, a running foreground cinematic is
                // cut off, and cinematic nData0 starts on success, nData1 otherwise.
                player.scripted = false;
                qteActive = false;
                if (playMode == 2) {
                    abortCinematic();
                    endCinematicCamera();
                }
                if (qteSucceeded) {
                    runGameAction(100, 0, nData0, -1);
                    qteSucceeded = false;
                    break;
                }
                runGameAction(100, 0, nData1, -1);
                return;
            case 139:
                {
                    // Action 139 sets the scroll lock: 0 locks the left side, 1 the right; a
                    // repeated request changes nothing. The right limit becomes layerData[1][2] <<
                    // 3 pixels in 8.8, so 100 gives 800 pixels, 204800.
                    if (nData0 == 0 && scrollLockLeft || !scrollLockLeft && nData0 == 1) {
                        return;
                    }
                    if (nData0 == 0) {
                        scrollLockLeft = true;
                    } else if (nData0 == 1) {
                        scrollLockLeft = false;
                    }
                    cameraMinX = 0;
                    cameraMaxX = (TileMap.layerData[1][2] << 3) << 8;
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Saves the current score and unloads to the main menu with its cursor at the top.
     */
    private static void saveAndQuitToMenu() {
        savedScore = playerScore;
        writeSaveData();
        menuCursors[0] = 0;
        nextLoadType = 2;
        queuedGameState = 7;
        setNextState(4);
    }

    /**
     * Leaves a cinematic straight for free play: releases the camera, restores the gameplay soft
     * labels, resets the player's mode and returns control to it.
     */
    private static void endCinematicCamera() {
        camera.doAction(23, -1);
        setSoftLabels(-2, -1, false);
        player.setMode(0);
        setActivePlayMode(0);
        player.scripted = false;
        player.animPaused = false;
    }

    /**
     * Does nothing when no actor has the id.
     */
    static void sendActorCommand(int actorID, int action, int arg0, int arg1) {
        Actor actor;
        if ((actor = Actor.findById(actorID)) != null) {
            actor.doAction(action, arg0);
        }
    }

    /**
     * For each actor with a bubble, draws its string wrapped at 110 pixels in a rounded white box
     * centred at x 88, y 30, text size + 12 both ways; when the actor's facing is 1 a frame of
     * sprites[5] is drawn below the box, its transform chosen by which screen half the actor is
     * on. A drawing error skips that bubble.
     */
    private static void drawBubbles() {
        for (Actor actor = Actor.lists[1]; actor != null; actor = actor.next) {
            if (actor.bubbleText >= 0) {
                int textId = actor.bubbleText;
                int facing = actor.facing;
                int screenX = actor.screenX;
                String text = getString(textId);
                try {
                    String wrapped = sprites[3].wrapText(text, 110);
                    sprites[3].measureText(wrapped, null);
                    int boxWidth = Sprite.textWidth + 12;
                    int boxHeight = Sprite.textHeight + 12;
                    GameCanvas.graphics.setColor(16777215);
                    int boxX;
                    fillRoundRect(boxX = 88 - (boxWidth >> 1), 30, boxWidth, boxHeight, 16, 16);
                    GameCanvas.graphics.setColor(0);
                    drawRoundRect(boxX, 30, boxWidth, boxHeight, 16, 16);
                    if (facing == 1) {
                        sprites[5].paintFrame(GameCanvas.graphics, 0, 88, boxHeight + 30, screenX < 88 ? 0 : 1, 0, 0);
                    }
                    drawLabel(3, 1, wrapped, 88, 35, 17);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Maximums above 100 are scaled to 100 pixels: maximum 250 with value 125 draws 50 of 100. The
     * black background is the maximum wide and the fill the value wide.
     */
    private static void drawBar(int left, int top, int maxValue, int value) {
        if (maxValue > 100) {
            value = value * 100 / maxValue;
            maxValue = 100;
        }
        fillRect(left, top, maxValue, 6, 0);
        fillRect(left, top, value, 6, 10034432);
    }

    /**
     * Draws actors, then in gameplay modes 0, 1, 2 and 5 the HUD: lives, health bar, score and,
     * for a living target enemy, its bar and for type 6 its name, string 131 + params[2].
     * Cinematics zero the camera deltas; the arrow and bubbles come last, so they are drawn on
     * top.
     */
    private void drawHud() {
        setClip(0, 0, 176, 220);
        Actor.drawAll();
        if ((playMode == 0 || playMode == 2 || playMode == 1 || playMode == 5) && gamestate == 15) {
            if (showTopBar) {
                drawTopBar();
            }
            setClip(0, 0, 176, 220);
            if (showTopBar) {
                sprites[3].drawString(GameCanvas.graphics, "SPIDER-MAN", 28, 9, 36, true);
            }
            fillRect(95, 2, 13, 7, 3904973);
            sprites[3].drawString(GameCanvas.graphics, "x" + Actor.lives, 107, 9, 40, true);
            drawBar(47, 14, 80, player.health);
            if (showTopBar) {
                sprites[11].paintFrame(GameCanvas.graphics, 14, 149, 16, 33, 0, 0);
            }
            fillRect(143, 17, 13, 7, 26248);
            sprites[3].drawString(GameCanvas.graphics, playerScore + "", 149, 14, 17, true);
            if (Actor.targetEnemy != null && Actor.targetEnemy.type != -1 && Actor.targetEnemy.health > 0) {
                if (Actor.targetEnemy.type == 6) {
                    String enemyName = getString(131 + Actor.targetEnemy.params[2]);
                    sprites[3].drawString(GameCanvas.graphics, enemyName, 9, 196, 36, true);
                }
                drawBar(9, 196, Actor.targetEnemy.maxHealth, Actor.targetEnemy.health);
            }
            if (showTopBar) {
                sprites[5].paintFrame(GameCanvas.graphics, 3, (GameCanvas.screenWidth >> 1) - 26, (GameCanvas.screenHeight >> 1) - 28, 0, 0, 0);
            }
            if (_g_nOverlayTimer > 10) {
                showTopBar = false;
                _g_nOverlayTimer = 0;
            } else {
                _g_nOverlayTimer++;
            }
        }
        if (playMode == 2) {
            Actor.cameraDeltaX = 0;
            Actor.cameraDeltaY = 0;
        }
        if (showDirectionArrow && sandkingZoneID == -1) {
            directionArrow.x = scrollLockLeft ? 141 : 35;
            directionArrow.y = 70;
            directionArrow.draw();
        }
        drawBubbles();
    }

    /**
     * Records the mode being left, except when entering mode 3 or re-entering the current mode;
     * entering mode 2 sends action 22 to the camera.
     */
    private static void setActivePlayMode(int newPlayMode) {
        if (newPlayMode != 3 && playMode != newPlayMode) {
            prevPlayMode = playMode;
        }
        switch (newPlayMode) {
            case 2:
                camera.doAction(22, -1);
                break;
            default:
                break;
        }
        playMode = newPlayMode;
    }

    /**
     * The camera's top-left in 8.8 is the target minus the view centre: a player at x 300 pixels,
     * 76800, gives 76800 - 22528 = 54272, 212 pixels. For the player altitude is subtracted, and
     * above 180 pixels while rising 120 pixels are added to y and vertical follow is skipped.
     */
    private static void updateCamera() {
        boolean followVertical = true;
        if (cameraTarget == null) {
            return;
        }
        int camX = subtract(cameraTarget.posX, screenCenterX);
        int camY = subtract(cameraTarget.posY, screenCenterY);
        if (cameraTarget == player) {
            camY -= cameraTarget.altitude;
            if (player.altitude > 180 << 8 && player.velocityY < 0) {
                camY += 30720;
                followVertical = false;
            }
            Actor opponent = null;
            // The first visible, unscripted, living actor in list 1 counts as the opponent.
            for (Actor actor = Actor.lists[1]; actor != null; actor = actor.next) {
                if (!actor.hidden && !actor.scripted && actor.health > 0) {
                    opponent = actor;
                    break;
                }
            }
            if (opponent != null) {
                // keep both the player and the first active opponent on screen
                if ((camX = subtract(cameraTarget.posX + opponent.posX >> 1, screenCenterX)) + (viewWidth << 8) - 5120 < cameraTarget.posX) {
                    // The midpoint view is limited so the player stays at least 20 pixels (5120)
                    // from either edge.
                    camX = cameraTarget.posX - (viewWidth << 8) + 5120;
                } else if (camX + 5120 > cameraTarget.posX) {
                    camX = cameraTarget.posX - 5120;
                }
            } else if (!player.scripted) {
                if (player.facing == 1) {
                    camX = add(camX, 0);
                } else {
                    camX = subtract(camX, 0);
                }
            }
        }
        // A camera zone clamps all four edges to its bounds; without one only the locked side is
        // clamped.
        if (sandkingZoneID != -1) {
            Actor zone;
            if ((zone = Actor.findById(sandkingZoneID)) != null) {
                if (camX < zone.bounds[0]) {
                    camX = zone.bounds[0];
                }
                if (camX + (viewWidth << 8) > zone.bounds[2]) {
                    camX = zone.bounds[2] - (viewWidth << 8);
                }
                if (camY < zone.bounds[1]) {
                    camY = zone.bounds[1];
                }
                if (camY + (viewHeight << 8) > zone.bounds[3]) {
                    camY = zone.bounds[3] - (viewHeight << 8);
                }
            }
        } else if (scrollLockLeft && camX < cameraMinX) {
            camX = cameraMinX;
        } else if (!scrollLockLeft && camX > cameraMaxX - (viewWidth << 8)) {
            camX = cameraMaxX - (viewWidth << 8);
        }
        // The camera actor moves towards the goal through moveTo, with 225 << 8 as its third
        // argument.
        camera.moveTo(camX, camY, 225 << 8);
        // push the view out of any blocking rectangle it overlaps
        for (Actor blocker = Actor.lists[9]; blocker != null; blocker = blocker.next) {
            if (blocker.bounds[0] < camera.posX + (viewWidth << 8) && blocker.bounds[2] > camera.posX && blocker.bounds[1] < camera.posY + (viewHeight << 8)
                    && blocker.bounds[3] > camera.posY) {
                // Wide blockers push the view above or below them and tall ones to the left or
                // right, the side chosen by where the blocker's top or left edge lies relative to
                // the view centre.
                if (blocker.bounds[2] - blocker.bounds[0] > blocker.bounds[3] - blocker.bounds[1]) {
                    if (blocker.bounds[1] < camera.posY + screenCenterY) {
                        camera.posY = blocker.bounds[3];
                    } else {
                        camera.posY = blocker.bounds[1] - (viewHeight << 8);
                    }
                } else if (blocker.bounds[0] < camera.posX + screenCenterX) {
                    camera.posX = blocker.bounds[2];
                } else {
                    camera.posX = blocker.bounds[0] - (viewWidth << 8);
                }
            }
        }
        // During a high rising jump the move is applied a second time, after the blockers.
        if (!followVertical) {
            camera.moveTo(camX, camY, 225 << 8);
        }
        // The tile layer camera is placed 30 pixels below the camera actor.
        TileMap.setCamera(1, fromFixed(camera.posX), fromFixed(camera.posY) + 30);
    }

    /**
     * Level select is a one-row menu over the six level names: entries beyond the saved progress
     * stay listed but disabled, so left and right skip them. Confirm loads the highlighted level
     * through state 5; key 19 plays the box's closing animation and returns to the main menu.
     */
    private void updateLevelSelect(int control) {
        if (control == 0) {
            setMenu(6, menuListLevels, 1);
            for (int k = 0; k < menuListLevels.length; k++) {
                if (k > gameRMSData[0]) {
                    setItemHidden(menuListLevels[k], false);
                }
            }
            setSoftLabels(2, 0, false);
            needsRedraw = true;
        }
        if (control == 3) {
            menuCursors[6] = menuIndex;
        }
        if (control == 1) {
            handleMenuKeys();
            int key;
            if ((key = getKeyPressed()) != 18 && key != 5 && key != 11) {
                if (key == 19) {
                    menuAction = 4;
                    queuedGameState = 7;
                    menuSprite.setAnim(5, 1);
                }
            } else {
                currentLevel = menuIndex;
                queuedGameState = 15;
                nextLoadType = 1;
                setNextState(5);
            }
            updateMenuInput(true);
        }
        if (control == 2 && (needsRedraw || GameCanvas.needsFullRedraw)) {
            if (!paused) {
                openDialogBox(88, 110);
                sprites[3].setPalette(0);
                sprites[3].drawString(GameCanvas.graphics, getString(44), 88, 70, 17, true);
                sprites[3].setPalette(1);
                // Shows position over unlocked count, such as "2/4"; the arrows appear only when
                // more than one level is unlocked, and the description is string 142 + index
                // wrapped at 96 pixels.
                String counter = (menuIndex + 1) + "/" + (gameRMSData[0] + 1);
                sprites[3].drawString(GameCanvas.graphics, counter, 133, 62, 24, true);
                String levelName = getString(menuItemList[menuIndex] & 0xfffffff);
                sprites[3].drawString(GameCanvas.graphics, levelName, 88, 85, 17, true);
                if (gameRMSData[0] > 0) {
                    sprites[3].drawString(GameCanvas.graphics, "<           >", 88, 70, 17, true);
                }
                String description = sprites[3].wrapText(getString(142 + menuIndex), 96);
                sprites[3].drawText(GameCanvas.graphics, description, 90, 123, 3);
                setClip(0, 0, 176, 220);
            }
            needsRedraw = false;
        }
    }

    GameScreen(Object owner, Object context) {
        super(owner, context);
        // Maps the MIDP number keys 2, 4, 6, 8 and 5 to game codes 8, 10, 12, 14
        // and 11. These are the alternates that the menus accept for up, left, right, down and
        // confirm.
        mapKey(false, KEY_NUM2, 8);
        mapKey(false, KEY_NUM4, 10);
        mapKey(false, KEY_NUM6, 12);
        mapKey(false, KEY_NUM8, 14);
        mapKey(false, KEY_NUM5, 11);
        // Starts in state 1 with no switch pending, then reads the nine MIDI tracks; a failure
        // leaves the remaining tracks null, which only silences them.
        pendingState = -1;
        statePending = false;
        isFirstFrame = true;
        numFrames = 0;
        gameTime = 0;
        gamestate = 1;
        try {
            openPack("/3");
            for (int k = 0; k < 9; k++) {
                midiTracks[k] = readPackEntry(k);
            }
            closePack();
        } catch (Exception ex) {
        }
    }

    /**
     * Runs one frame: a new state's enter first, then either popup handling or the state's update
     * and paint, then any queued switch, then the frame counters.
     */
    final void tick() {
        if (isFirstFrame) {
            isFirstFrame = false;
            numFrames = 0;
            gameTime = 0;
            runState(0);
        }
        // While a popup is open, the state's update (control 1) is skipped. The state sees the
        // answer on its first update after the popup closes, through popupAnswered and
        // popupDialogChoice.
        if (paused) {
            // A full redraw request repaints the popup and puts the choice back to its default.
            int key = getKeyPressed();
            if (GameCanvas.needsFullRedraw) {
                needsRedraw = true;
                popupDialogChoice = dialogDefaultSelection;
            }
            if (popupDialogType == 1) {
                // Up or down toggles between the two options: (0 + 1) % 2 = 1 and (1 + 1) % 2 = 0.
                if (key == 2 || key == 14 || key == 1 || key == 8) {
                    popupDialogChoice = (popupDialogChoice + 1) % 2;
                    needsRedraw = true;
                }
                if (dialogCancelable && key == 19) {
                    popupAnswered = true;
                    menuAction = 3;
                    popupDialogChoice = 2;
                }
            }
            if (key == 18 || key == 5 || key == 11) {
                playMidi(3, 1);
                // menuAction 3 makes updateMenuInput clear paused on this same tick, so the next
                // tick runs the state's update, which reads popupAnswered.
                menuAction = 3;
                popupAnswered = true;
            }
            updateMenuInput(true);
            // The popup is drawn over the state's own paint, which skips its menu while paused;
            // for a question the highlight covers string 7's row for choice 0 and string 6's row
            // for choice 1.
            if (needsRedraw) {
                runState(2);
                needsRedraw = false;
                if (paused) {
                    Graphics g = GameCanvas.graphics;
                    setClip(0, 0, 176, 220);
                    int centerY = (GameCanvas.screenHeight >> 1) + 2;
                    int boxHeight = activeDialogHeight + 24;
                    menuSprite.draw();
                    if (popupDialogType == 0) {
                        sprites[3].drawText(g, dialogText, 88, centerY, 3);
                    } else if (popupDialogType == 1) {
                        boxHeight += 52;
                        int textY = centerY - (boxHeight >> 1) + 12 - 2 + (activeDialogHeight >> 1);
                        sprites[3].setPalette(0);
                        sprites[3].drawText(g, dialogText, 88, textY + 15, 3);
                        int optionY = textY + ((activeDialogHeight >> 1) + 16 + 10);
                        sprites[3].measureText(getString(6), null);
                        int lineHeight = Sprite.textHeight;
                        GameCanvas.graphics.setColor(7721215);
                        fillRectangle(27, optionY + 6 - 2 - lineHeight + (popupDialogChoice == 0 ? 10 : 0), 122, lineHeight + 1);
                        textDialogMenuSelectionSprite.x = 149;
                        textDialogMenuSelectionSprite.y = optionY + 6 - 2 - lineHeight + (popupDialogChoice == 0 ? 10 : 0);
                        textDialogMenuSelectionSprite.update(GameCanvas.frameTime);
                        textDialogMenuSelectionSprite.draw();
                        sprites[3].setPalette(0);
                        sprites[3].drawString(g, getString(6), 83, optionY - 2, 3, true);
                        optionY += 10;
                        sprites[3].setPalette(0);
                        sprites[3].drawString(g, getString(7), 83, optionY - 2, 3, true);
                    }
                    // Popup soft labels replace the state's for this paint only and are restored
                    // afterwards.
                    int savedLeft = softLabelL;
                    int savedRight = softLabelR;
                    boolean savedBlink = softLabelBlink;
                    if (popupDialogType == 1) {
                        if (dialogCancelable) {
                            setSoftLabels(2, 0, true);
                        } else {
                            setSoftLabels(-1, 0, true);
                        }
                    } else {
                        setSoftLabels(-1, 1, true);
                    }
                    drawSoftLabels(g);
                    setSoftLabels(savedRight, savedLeft, savedBlink);
                }
            }
        } else {
            runState(1);
            // Paint runs only if the update did not open a popup; the popup branch paints it from
            // the next tick.
            if (!paused) {
                runState(2);
                drawSoftLabels(GameCanvas.graphics);
            }
        }
        // The switch is applied here and not in setNextState, so a state never changes in the
        // middle of its own update or paint. The new state gets its enter call on the next tick,
        // with gameTime and numFrames reset to 0.
        if (statePending) {
            runState(3);
            statePending = false;
            isFirstFrame = true;
            gamestate = pendingState;
            pendingState = -1;
        }
        numFrames++;
        // gameTime advances by frameTime, the unit the splash timing and quick-time hold count in.
        gameTime += GameCanvas.frameTime;
    }

    /**
     * Throws any Throwable unchecked: the cast to the type variable is erased, so checked
     * exceptions pass through unwrapped, and the RuntimeException return type lets callers write
     * throw rethrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
