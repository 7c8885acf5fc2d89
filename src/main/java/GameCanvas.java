/*
 * Runs a small fish-eating game and all of its menus on one full-screen canvas, with a screen size
 * of 128 by 160 pixels assumed throughout. A background thread asks for a repaint every frameDelay
 * milliseconds. Each paint both advances and draws one frame, choosing by screen and, in the
 * menus, by contents; keyPressed and keyReleased only change the flags and counters that the next
 * paint reads. drawScene and its helpers drawFish, drawBubble and drawBonus move sprites in the
 * same call that draws them, so every call is one simulation step. Level images come from
 * loadLevel, and menuImages[4] serves both as the menu backdrop and as an off-screen buffer
 * holding a still picture of the level. Options, best score and level progress persist in two
 * record stores, each deleted and rewritten whole on every save.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * All game, menu and sound state lives in this one class. Runnable lets the constructor start a
 * thread that drives the frames, and PlayerListener lets playerUpdate restart the menu music when
 * it ends. paint is synchronized on this object, so two paint calls never run their state updates
 * at the same time.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    /**
     * Values for screen: with SCREEN_GAME paint runs one gameplay frame, and with SCREEN_MENU it
     * draws the page chosen by contents.
     */
    private static final int SCREEN_GAME = 0, SCREEN_MENU = 1;
    /**
     * Every image is drawn with this top-left anchor, so each stored x and y is a sprite's
     * top-left corner. The visibility tests that add getWidth to x therefore measure the sprite's
     * right edge.
     */
    private static final int ANCHOR = Graphics.TOP | Graphics.LEFT;
    /**
     * Sleep between repaint requests in run: 200 ms during the logo intro and 50 ms from intro
     * step 16 on. All speeds and counters in the game count frames, so a fish with speed 4 covers
     * 4 px every 50 ms, about 80 px per second.
     */
    private long frameDelay;
    private int screen;
    /**
     * Page values used here: 0 main menu, 1 options, 2 controls, 3 help, 4 about, 5 level intro, 7
     * logo intro, 8 game over, 9 level completed, 10 game won, 11 top score. It is read only while
     * screen is SCREEN_MENU, and it starts at 7 so the logo intro runs first.
     */
    private int contents; // current menu page
    /**
     * Record store for the four option flags; saveSettings deletes and recreates it, so its record
     * ids run 1 to 4 in option order.
     */
    private String settingsStoreName;
    /**
     * Record store for the progress array, one int per record. It is deleted at new game, game
     * over and game won, so an empty store means there is nothing to continue.
     */
    private String progressStoreName;
    private int levelScoreGoal; // extra score needed after the last growth stage
    /**
     * Score at which a fully grown player finishes the level. It is fixed once per level as the
     * score at full growth plus levelScoreGoal, and targetSet keeps it from moving afterwards.
     */
    private int targetScore;
    private boolean transitionCovered; // tile transition fully covers the screen
    private boolean playerReady; // level entry complete, keys steer the player
    /**
     * Request to start menuMusic. The main menu paint starts the music once when this flag and
     * musicOn are both set, then clears the flag; turning music on in the options sets it again.
     */
    private boolean menuMusicPending;
    /**
     * True until the sound question is answered. It is not stored, so the question appears on
     * every start, and its answer sets musicOn and soundOn together, replacing what loadSettings
     * read.
     */
    private boolean askSound;
    /**
     * Scratch copy of the options in stored order: music, sound, vibra, blood. loadSettings maps
     * record ids 1 to 4 back to the same flags.
     */
    private boolean[] settings;
    /**
     * Highest score seen. It is raised whenever score beats it at pause, hide, level end, game
     * over or quit, and it is written into every settings record.
     */
    private int bestScore;
    /**
     * Eight images per level, reloaded by loadLevel. Indexes 0 to 3 are the animation frames of
     * the front wave strip, 4 is the back wave strip, and the others are placed through
     * sceneryLayer.
     */
    private static Image[] scenery;
    /**
     * X of the four back wave pieces, set 64 px apart by loadLevel and shifted each game frame by
     * backScroll.
     */
    private int[] backWaveX;
    /**
     * Per-frame x shift for the deepest layers, sceneryLayer rows 4 to 6 and the back waves. It is
     * 2 or -2 while the level scrolls, half of frontScroll, which gives the parallax.
     */
    private int backScroll;
    /**
     * Option flag. When it is false, the blood splash still steps through its frames in drawScene,
     * but none of them is drawn.
     */
    private boolean bloodOn;
    /**
     * Items index of the current splash frame. Indexes 12, 13 and 14 are used when the splash sits
     * at the right edge of the eater, and 21, 22 and 23 when it sits 12 px left of it.
     */
    private int bloodSprite;
    private int bloodX;
    private int bloodY;
    private int bonusHeight;
    /**
     * True while a bonus is falling or lying on the ground; drawBonus only counts toward a new
     * spawn while this is false.
     */
    private boolean bonusActive;
    private boolean shieldShown;
    private int bonusSpeed;
    /**
     * Frames counted toward the next spawn attempt. It only counts while no bonus is out and the
     * player is neither dying nor invulnerable, and it returns to 0 after each attempt.
     */
    private int bonusCounter;
    /**
     * Frames between bonus spawn attempts: 40 on level 1 and 20 on levels 2 and 3, set by
     * loadLevel.
     */
    private int bonusInterval;
    /**
     * Frames the bonus has lain on the ground; once it reaches 10, the bonus is removed.
     */
    private int bonusWait;
    /**
     * Index into items, used both as the bonus picture and, in drawBonus, as the code for its
     * effect.
     */
    private int bonusType;
    private int bonusWidth;
    private int bonusX;
    private int bonusY;
    /**
     * Three bubbles share these parallel arrays, one slot per bubble. bubbleAge drives the sprite
     * changes and stops counting at 15.
     */
    private int[] bubbleAge;
    private int[] bubbleSprite;
    private boolean[] bubbleActive;
    /**
     * Sideways step in px per frame, from -2 to 2; drawBubble flips its sign from frame to frame.
     */
    private int[] bubbleDrift;
    private int bubbleSpeed;
    private int[] bubbleX;
    private int[] bubbleY;
    /**
     * Y of the options cursor, kept equal to 50 + 12 * optionsPos so it lines up with the option
     * rows drawn from y 50 at 12 px spacing.
     */
    private int optionsCursorY;
    /**
     * X where the player enters at level start and after each death; paint also reuses it as the x
     * of the shield icon.
     */
    private int playerStartX;
    /**
     * Y at which the entering drop stops and the keys start to steer.
     */
    private int entryY;
    /**
     * Whether the main menu offers continue. It is set by pausing, by hideNotify, or by
     * loadProgress when a saved game exists, and cleared at new game, game over and game won.
     * While it is false, the continue row is greyed out and selecting it does nothing.
     */
    private boolean paused;
    /**
     * Y of the main menu cursor, kept equal to 38 + 12 * menuPos. Game start sets it to 50 and
     * menuPos to 1, so a later pause lands on continue.
     */
    private int menuCursorY;
    /**
     * Held-direction flag, set in keyPressed while playerReady and read in paint. keyReleased
     * clears all four flags at once.
     */
    private boolean moveDown;
    private boolean bloodActive;
    /**
     * Frame counter shared by two intros. In the logo intro each value selects one step; in the
     * level intro the value 20 starts the tile transition.
     */
    private int introCounter;
    /**
     * Ten fish images per level. drawFish uses even indexes for fish coming from the right and odd
     * ones for fish coming from the left, smallest first.
     */
    private static Image[] fishImages;
    /**
     * Set at spawn for about one in five kind-0 fish, which reverse once they come near the
     * player; fishTurned records that the reversal has happened.
     */
    private boolean[] fishTurns;
    private boolean[] fishTurned;
    /**
     * Frames an eaten fish lies at its resting depth before its slot is freed. It counts from 10
     * down to below 0, so eleven frames.
     */
    private int[] fishDeadDelay;
    /**
     * Spawn side per slot. The first five slots start true and the rest false. loadLevel sets
     * slots 3 and 4 to false for level 1 and true for level 3, and level 2 keeps what the previous
     * load left.
     */
    private boolean[] fishFromRight;
    private int[] fishHeight;
    private int[] fishImage;
    /**
     * Slot in use; a free slot spawns a new fish on its next drawFish call.
     */
    private boolean[] fishActive;
    /**
     * An eaten fish no longer swims or collides. It sinks, rests, and then frees its slot.
     */
    private boolean[] fishEaten;
    /**
     * Items index drawn once the fish is eaten: 24 to 26 for fish from the right and 15 to 17 for
     * fish from the left, rising with size.
     */
    private int[] fishDeadSprite;
    /**
     * Speed magnitude in px per frame. It is compared with the player's acceleration in
     * collisions, while fishVelocity is the signed step added to fishX.
     */
    private int[] fishSpeed;
    private int[] fishVelocity;
    /**
     * Size rank compared with growthStage to decide who eats whom; kinds 0 to 4 give sizes 0, 1,
     * 2, 4 and 6.
     */
    private int[] fishSize;
    /**
     * Y at which an eaten fish stops sinking, between 140 and 155 on the 160 px screen.
     */
    private int[] fishSinkY;
    /**
     * Counts how many too-large fish in a row were swapped for small ones. After three swaps, one
     * large fish is let through and the count starts again.
     */
    private int smallFishCount;
    private int[] fishWidth;
    private int[] fishX;
    private int[] fishY;
    private boolean running;
    /**
     * Counts down once per game frame while invulnerable. It is 40 after spawning or respawning
     * and 100 after picking up a shield.
     */
    private int blinkTimer; // player blink timer
    /**
     * Flips every game frame while invulnerable: true means the next frame moves to the blink
     * sprite, false means it moves back to the normal one.
     */
    private boolean blinkToggle;
    /**
     * Front wave animation frame, 0 to 3. Every drawScene call steps it, including the extra calls
     * that paint the backdrop buffer.
     */
    private int waveFrame;
    /**
     * Per-frame x shift for the nearest layers: sceneryLayer rows 0 to 2, itemLayer rows 3 and 4,
     * and the front waves. It is 4 or -4 while scrolling, so the 64 px of travel from the start
     * position to either end takes 16 frames.
     */
    private int frontScroll;
    private int[] waveX;
    /**
     * Fixed y of the front wave strip; backWaveY is the fixed y of the back strip.
     */
    private int waveY;
    private static Image[] font;
    /**
     * Graphics of the mutable image in menuImages[4]. Only loadLevel replaces it, when needBuffer
     * is set, and drawing into it changes the backdrop that the menu pages show.
     */
    private Graphics bufferGraphics;
    /**
     * The screen size is fixed at 128 by 160 through scrH and scrW. The canvas is never asked for
     * its own size, so every layout number here assumes these values.
     */
    private int scrH;
    /**
     * Twenty-six player sprites. The first six growth stages have four each: two facing left, then
     * two facing right, each normal sprite followed by its blink twin one index up. Sprites 24 and
     * 25 are the final size facing left and right.
     */
    private static Image[] playerImages;
    private boolean facingRight;
    /**
     * Set by loadLevel and on respawn. Each frame paint then drops the player 4 px until entryY is
     * reached, and then sets playerReady.
     */
    private boolean entering; // level entry
    private int playerHeight;
    /**
     * Index into playerImages, in the layout described above. Turning, blinking and growing change
     * it. playerWidth and playerHeight are re-read only on growth and level load.
     */
    private int playerSprite;
    /**
     * While true, the player sinks, cannot steer, cannot eat or be eaten, and no bonus spawns.
     */
    private boolean playerDying;
    /**
     * Fish eaten since the last growth; the player grows once this exceeds killsToGrow.
     */
    private int kills;
    /**
     * Items index of the sinking player, chosen from growthStage and facing on every dying frame.
     */
    private int deadSprite;
    /**
     * Speed in px per frame, shared by all four directions. Each held direction adds 1 per frame
     * up to 4, a border resets it to 0, and any key release zeroes it. It is also compared with
     * fishSpeed to decide who outruns whom.
     */
    private int acceleration;
    /**
     * Set once acceleration has reached 4; it stops further ramping until the next key release.
     */
    private boolean atMaxSpeed;
    /**
     * Player step, applied in paint after all input handling; keyReleased and death zero it.
     */
    private int playerDx;
    private int playerDy;
    /**
     * Player size stage: 1 at level start and one higher after each growth, up to 7. Above 6,
     * paint starts the level-end check.
     */
    private int growthStage;
    private int playerWidth;
    private int playerX;
    private int playerY;
    private int backWaveY;
    /**
     * Decides what continue does. When true, continue resumes the game still in memory; when
     * false, it loads progress[0] and progress[1] through the level intro. New game and continue
     * set it, and game won clears it.
     */
    private boolean gameStarted;
    /**
     * Values written by saveProgress and read back by loadProgress, one per record. [0] is the
     * level and [1] the score; the other three entries are stored as they are.
     */
    private int[] progress;
    /**
     * Also set at level start and by the shield. It blocks death and bonus spawning until the
     * blink timer runs out.
     */
    private boolean invulnerable; // was just killed
    /**
     * Shared sprite set of 28 images. 0 to 2 are the bonuses, with 0 and 1 also used as the shield
     * and lives icons; 3 to 5 are the critter frames, 7 to 10 bubble frames, 12 to 14 and 21 to 23
     * splash frames, 15 to 17 and 24 to 26 sinking sprites, and 27 the alternate shield icon. 6,
     * 11, 18, 19 and 20 are placed through itemLayer.
     */
    private static Image[] items;
    /**
     * Per-frame x shift for the middle depth: sceneryLayer row 3, itemLayer rows 0 to 2, and the
     * fish, bubbles, bonus and critter, so these stay with that layer. It is 3 or -3 while
     * scrolling.
     */
    private int midScroll;
    /**
     * Asks the next loadLevel to replace menuImages[4] with a blank buffer. It is set whenever a
     * picture has been loaded into that slot.
     */
    private boolean needBuffer;
    /**
     * Last game action from getGameAction; it keeps its old value when that call throws.
     */
    private int action;
    private boolean moveLeft;
    /**
     * Current level, 1 to levelCount. It selects the resources in loadLevel, the number of fish
     * slots in drawScene, and the point values.
     */
    private int level;
    /**
     * Set by loadLevel to the level number. Value 2 skips itemLayer rows 1 and 2, which level 2
     * leaves zeroed.
     */
    private int sceneType;
    /**
     * Whether loadLevel has run for the level intro; clearing it forces a reload.
     */
    private boolean levelLoaded;
    /**
     * Extra lives. A death with 0 left ends the game, so starting from 3 the fourth death is the
     * last. The HUD draws up to three icons.
     */
    private int lives;
    /**
     * The level intro draws its title on the first frame and loads the level on the next, so the
     * title stays on screen during the load.
     */
    private boolean levelTitleShown;
    /**
     * Images of the start logo, drawn by the logo intro; releaseLogo drops them and the array
     * afterwards.
     */
    private Image[] logo = new Image[10];
    /**
     * Glyph table: a character's index here is the index of its image in font. The trailing space
     * has no image and only advances the pen, and characters missing from the table, such as
     * digits, are skipped without moving it.
     */
    private char[] letters;
    /**
     * Digit table; index j matches the image num[j].
     */
    private char[] digits;
    /**
     * One row per scenery piece, as {scenery index, x, y}. Rows 0 to 2 move with frontScroll, row
     * 3 with midScroll, and rows 4 to 6 with backScroll.
     */
    private int[][] sceneryLayer;
    /**
     * Rows of {items index, x, y}. Rows 0 to 2 move with midScroll; rows 3 and 4 move with
     * frontScroll and are drawn in front of the sprites.
     */
    private int[][] itemLayer;
    /**
     * Number of levels. Finishing the last one leads to the game won page instead of the next
     * level.
     */
    private int levelCount;
    /**
     * Menu music player, realized and prefetched in the constructor. New game stops it, closes it
     * and sets the field to null; every later call on it is in a try block.
     */
    private Player menuMusic;
    /**
     * Menu graphics: 0 the cursor, 1 and 2 the on and off marks, 3 the cover that greys out
     * continue, and 4 the full-screen backdrop, which holds either a loaded picture or the
     * off-screen level buffer.
     */
    private Image[] menuImages;
    /**
     * Object passed to the constructor; only its exit method is called, when quitting from the
     * main menu.
     */
    private static AquaLifeX mid;
    private boolean musicOn;
    private Random random;
    /**
     * Digit images 0 to 9, used for the score and for the few digits the letter table lacks.
     */
    private static Image[] num = new Image[10];
    /**
     * Option row under the cursor, 0 to 3; menuPos below is the main menu row, 0 to 6.
     */
    private int optionsPos;
    private int menuPos;
    /**
     * True while the current slide is loaded and sliding or resting; clearing it makes the next
     * frame load the next slide.
     */
    private boolean slideLoaded;
    /**
     * Makes the level completed page load the prize picture and advance level only once per level
     * end; loadLevel clears it.
     */
    private boolean nextPictureLoaded;
    /**
     * Which picture the slideshow loads next, cycling through 0 to 3.
     */
    private int slideIndex;
    /**
     * Makes the first slide appear in place instead of sliding in.
     */
    private boolean firstSlide;
    /**
     * Second stage of the level completed and game won pages: false shows the score text, true
     * shows the picture.
     */
    private boolean showingPrize;
    /**
     * Step of the sliding picture, 4 or -4 px per frame. slideX starts one screen width off to the
     * side and moves toward 0.
     */
    private int slideSpeed;
    /**
     * Frames the current slide has rested at x 0; after more than 10, the next slide loads.
     */
    private int slidePause;
    private int slideX;
    private boolean moveRight;
    private RecordStore settingsStore;
    private RecordStore progressStore;
    /**
     * Level read from the progress store, 1 when there is none. Progress is saved only when the
     * current level is above it, so a game still on level 1 writes nothing.
     */
    private int savedLevel;
    /**
     * Shown score; it counts up by 1 per game frame toward pendingScore.
     */
    private int score;
    /**
     * Step of the four-frame swim cycle, which gives critter sprites 5, 4, 3, 4.
     */
    private int critterPhase;
    /**
     * Frames since the last spawn check; a check runs every 20 frames while no critter is out.
     */
    private int critterCounter;
    private int critterSprite;
    private boolean critterActive;
    private int critterSpeed;
    private int critterX;
    private int critterY;
    /**
     * Guards targetScore so it is computed only on the first fully grown frame of a level.
     */
    private boolean targetSet;
    /**
     * Sound started by the game over, level completed and game won pages; it is only realized and
     * prefetched at new game.
     */
    private Player jingle;
    private boolean soundOn;
    /**
     * Lets the jingle start only once per page visit. loadLevel clears it, and so does switching
     * sound on.
     */
    private boolean jinglePlayed;
    /**
     * Direction of the tile transition: true while the tiles close over the screen, false while
     * they open.
     */
    private boolean transitionIn;
    /**
     * Offsets 6, 4, 2 and 0 are added to each tile's x and y for phases 0 to 3.
     */
    private int tileOffset0;
    private int tileOffset1;
    private int tileOffset2;
    private int tileOffset3;
    /**
     * Current transition phase, 0 to 3, which picks both the tile image and its offset.
     */
    private int tilePhase;
    /**
     * 8 columns by 10 rows of 16 px cells cover exactly the 128 by 160 screen.
     */
    private int tileColumns;
    private int tileRows;
    /**
     * Five-digit, zero-padded score text, built every game frame and reused by the level completed
     * and game won pages.
     */
    private String scoreText;
    /**
     * Kills must exceed it to grow. It starts at 4, 8 or 12 depending on the level, and each
     * growth raises it by the stage number being left.
     */
    private int killsToGrow; // number of kills for next growth stage
    /**
     * Score the display counts toward. Each award sets it to the shown score plus the award.
     */
    private int pendingScore;
    private Thread animator;
    /**
     * Per-level images: 0 to 3 are the transition tiles for phases 0 to 3, and 4 is the
     * full-screen background drawn first in drawScene.
     */
    private static Image[] tiles;
    private boolean moveUp;
    /**
     * While true, the menu pages call doTilePass each frame. It starts true, so the first main
     * menu frames open with the transition.
     */
    private boolean transitionActive;
    private boolean vibraOn;
    private int scrW = 128;
    /**
     * Set when growth reaches sprites 24 and 25, and cleared by loadLevel.
     */
    private boolean finalStage;

    static {
        // Fixed slot counts for the static image arrays; the constructor fills the shared ones and
        // loadLevel refills scenery, fishImages and tiles for each level.
        scenery = new Image[8];
        items = new Image[28];
        fishImages = new Image[10];
        tiles = new Image[5];
        playerImages = new Image[26];
        font = new Image[31];
    }

    /**
     * Sets every field to its start state, creates both sound players and decodes the shared
     * images from resources, and only then starts the frame thread, so the logo intro at contents
     * 7 finds its images in place.
     */
    public GameCanvas(AquaLifeX midlet) {
        scrH = 160;
        playerStartX = 64;
        entryY = 80;
        menuImages = new Image[5];
        random = new Random();
        frameDelay = 200L;
        progress = new int[5];
        playerDx = 0;
        playerDy = 0;
        playerSprite = 2;
        acceleration = 0;
        growthStage = 0;
        kills = 0;
        deadSprite = 15;
        blinkTimer = 40;
        facingRight = true;
        atMaxSpeed = false;
        playerReady = false;
        frontScroll = 0;
        midScroll = 0;
        backScroll = 0;
        tileRows = 10;
        tileColumns = 8;
        tileOffset0 = 6;
        tileOffset1 = 4;
        tileOffset2 = 2;
        tileOffset3 = 0;
        tilePhase = 0;
        transitionIn = true;
        transitionActive = true;
        transitionCovered = false;
        critterSprite = 3;
        critterSpeed = 3;
        critterCounter = 0;
        critterPhase = 0;
        critterActive = false;
        bonusSpeed = 4;
        bonusActive = false;
        smallFishCount = 0;
        fishX = new int[10];
        fishY = new int[10];
        fishWidth = new int[10];
        fishHeight = new int[10];
        fishVelocity = new int[10];
        fishSpeed = new int[10];
        fishImage = new int[10];
        fishSize = new int[10];
        fishDeadDelay = new int[10];
        fishSinkY = new int[10];
        fishDeadSprite = new int[10];
        // Slots 0 to 4 start on the right and 5 to 9 on the left; loadLevel overrides slots 3 and
        // 4 for each level.
        fishFromRight = new boolean[]{true, true, true, true, true, false, false, false, false, false};
        fishActive = new boolean[10];
        fishEaten = new boolean[10];
        fishTurns = new boolean[10];
        fishTurned = new boolean[10];
        waveX = new int[4];
        backWaveX = new int[4];
        waveY = 144;
        backWaveY = 128;
        waveFrame = 0;
        sceneryLayer = new int[7][3];
        itemLayer = new int[5][3];
        introCounter = 0;
        bestScore = 0;
        optionsCursorY = 50;
        menuCursorY = 38;
        optionsPos = 0;
        menuPos = 0;
        // Sprite 7 is the first bubble frame; drawBubble moves to 8, 9 and 10 as the bubble ages.
        bubbleSprite = new int[]{7, 7, 7};
        bubbleY = new int[3];
        bubbleX = new int[3];
        bubbleSpeed = 3;
        bubbleDrift = new int[3];
        bubbleAge = new int[]{0, 0, 0};
        bubbleActive = new boolean[]{false, false, false};
        levelCount = 3;
        savedLevel = 1;
        lives = 3;
        score = 0;
        // Starts on the logo intro page, with the 200 ms frame delay set above.
        contents = 7;
        screen = SCREEN_MENU;
        slideX = 0;
        slidePause = 0;
        slideIndex = 0;
        firstSlide = true;
        slideLoaded = false;
        showingPrize = false;
        nextPictureLoaded = false;
        needBuffer = false;
        progressStoreName = "rec_ints";
        progressStore = null;
        settingsStoreName = "rec_bool";
        settingsStore = null;
        settings = new boolean[4];
        running = true;
        paused = false;
        levelLoaded = false;
        jinglePlayed = false;
        moveRight = false;
        moveLeft = false;
        moveUp = false;
        moveDown = false;
        askSound = true;
        musicOn = true;
        soundOn = true;
        vibraOn = true;
        menuMusicPending = true;
        levelTitleShown = false;
        bloodOn = false;
        gameStarted = false;
        // 32 characters against 31 font images: the trailing space is the only entry without an
        // image, and the text loops never draw it.
        letters = new char[]{'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's',
                't', 'u', 'v', 'w', 'x', 'y', 'z', ':', '.', '-', '*', '#', ' '};
        digits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
        mid = midlet;
        setFullScreenMode(true);

        try {
            // The jingle is only created here; new game realizes and prefetches it. If creation
            // fails the field stays null, and each later use is inside a try block.
            jingle = Manager.createPlayer(getClass().getResourceAsStream("/l.mid"), "audio/midi");
        } catch (Exception e) {
        }

        // start the music
        try {
            // Realizing and prefetching here prepares the player before the main menu starts it.
            // The listener added next lets playerUpdate restart it at the end of the track.
            menuMusic = Manager.createPlayer(getClass().getResourceAsStream("/m.mid"), "audio/midi");
            menuMusic.addPlayerListener(this);
            menuMusic.realize();
            menuMusic.prefetch();
        } catch (Exception e) {
        }

        // All image groups load inside one try block, so a failure in any group skips every later
        // group and only prints the message below.
        try {
            int read;
            // Each resource is read one byte at a time into memory, and Image.createImage(byte[],
            // offset, length) decodes one slice of it. The slices lie back to back: each offset is
            // the previous offset plus the previous length, e.g. logo[1] starts at 0 + 360.
            InputStream logoStream = getClass().getResourceAsStream("/logo.aga");
            ByteArrayOutputStream logoBytes = new ByteArrayOutputStream();
            while ((read = logoStream.read()) != -1) {
                logoBytes.write(read); // first collect bytes into clip
            }
            logoStream.close();
            byte[] logoData = logoBytes.toByteArray();
            logo[0] = Image.createImage(logoData, 0, 360);
            logo[1] = Image.createImage(logoData, 360, 119);
            logo[2] = Image.createImage(logoData, 479, 120);
            logo[3] = Image.createImage(logoData, 599, 119);
            logo[4] = Image.createImage(logoData, 718, 112);
            logo[5] = Image.createImage(logoData, 830, 116);
            logo[6] = Image.createImage(logoData, 946, 119);
            logo[7] = Image.createImage(logoData, 1065, 119);
            logo[8] = Image.createImage(logoData, 1184, 117);
            logo[9] = Image.createImage(logoData, 1301, 132);
            System.gc();

            // Same scheme from offset 0, e.g. num[2] starts at 145 + 145 = 290.
            InputStream numStream = getClass().getResourceAsStream("/num.aga");
            ByteArrayOutputStream numBytes = new ByteArrayOutputStream();
            while ((read = numStream.read()) != -1) {
                numBytes.write(read);
            }
            numStream.close();
            byte[] numData = numBytes.toByteArray();
            num[0] = Image.createImage(numData, 0, 145);
            num[1] = Image.createImage(numData, 145, 145);
            num[2] = Image.createImage(numData, 290, 145);
            num[3] = Image.createImage(numData, 435, 145);
            num[4] = Image.createImage(numData, 580, 145);
            num[5] = Image.createImage(numData, 725, 146);
            num[6] = Image.createImage(numData, 871, 147);
            num[7] = Image.createImage(numData, 1018, 147);
            num[8] = Image.createImage(numData, 1165, 149);
            num[9] = Image.createImage(numData, 1314, 146);
            System.gc();

            InputStream menuStream = getClass().getResourceAsStream("/m.aga");
            ByteArrayOutputStream menuBytes = new ByteArrayOutputStream();
            while ((read = menuStream.read()) != -1) {
                menuBytes.write(read);
            }
            menuStream.close();
            byte[] menuData = menuBytes.toByteArray();
            // Menu slices start at offset 90, so the bytes before it belong to no image. Slot 4
            // stays empty until the logo intro loads a picture into it.
            menuImages[0] = Image.createImage(menuData, 90, 174);
            menuImages[1] = Image.createImage(menuData, 264, 154);
            menuImages[2] = Image.createImage(menuData, 418, 173);
            menuImages[3] = Image.createImage(menuData, 591, 212);
            System.gc();

            InputStream itemStream = getClass().getResourceAsStream("/i.aga");
            ByteArrayOutputStream itemBytes = new ByteArrayOutputStream();
            while ((read = itemStream.read()) != -1) {
                itemBytes.write(read);
            }
            itemStream.close();
            byte[] itemData = itemBytes.toByteArray();
            // Slices from offset 90, each starting where the previous ended, e.g. items[1] at 90 +
            // 159 = 249. The player slices below follow the same pattern.
            items[0] = Image.createImage(itemData, 90, 159);
            items[1] = Image.createImage(itemData, 249, 147);
            items[2] = Image.createImage(itemData, 396, 146);
            items[3] = Image.createImage(itemData, 542, 193);
            items[4] = Image.createImage(itemData, 735, 193);
            items[5] = Image.createImage(itemData, 928, 192);
            items[6] = Image.createImage(itemData, 1120, 135);
            items[7] = Image.createImage(itemData, 1255, 117);
            items[8] = Image.createImage(itemData, 1372, 121);
            items[9] = Image.createImage(itemData, 1493, 126);
            items[10] = Image.createImage(itemData, 1619, 133);
            items[11] = Image.createImage(itemData, 1752, 444);
            items[12] = Image.createImage(itemData, 2196, 150);
            items[13] = Image.createImage(itemData, 2346, 157);
            items[14] = Image.createImage(itemData, 2503, 147);
            items[15] = Image.createImage(itemData, 2650, 231);
            items[16] = Image.createImage(itemData, 2881, 187);
            items[17] = Image.createImage(itemData, 3068, 229);
            items[18] = Image.createImage(itemData, 3297, 226);
            items[19] = Image.createImage(itemData, 3523, 203);
            items[20] = Image.createImage(itemData, 3726, 187);
            items[21] = Image.createImage(itemData, 3913, 144);
            items[22] = Image.createImage(itemData, 4057, 148);
            items[23] = Image.createImage(itemData, 4205, 137);
            items[24] = Image.createImage(itemData, 4342, 141);
            items[25] = Image.createImage(itemData, 4483, 180);
            items[26] = Image.createImage(itemData, 4663, 215);
            items[27] = Image.createImage(itemData, 4878, 159);
            System.gc();

            InputStream playerStream = getClass().getResourceAsStream("/h.aga");
            ByteArrayOutputStream playerBytes = new ByteArrayOutputStream();
            while ((read = playerStream.read()) != -1) {
                playerBytes.write(read);
            }
            playerStream.close();
            byte[] playerData = playerBytes.toByteArray();
            playerImages[0] = Image.createImage(playerData, 90, 144);
            playerImages[1] = Image.createImage(playerData, 234, 144);
            playerImages[2] = Image.createImage(playerData, 378, 144);
            playerImages[3] = Image.createImage(playerData, 522, 144);
            playerImages[4] = Image.createImage(playerData, 666, 162);
            playerImages[5] = Image.createImage(playerData, 828, 162);
            playerImages[6] = Image.createImage(playerData, 990, 162);
            playerImages[7] = Image.createImage(playerData, 1152, 162);
            playerImages[8] = Image.createImage(playerData, 1314, 182);
            playerImages[9] = Image.createImage(playerData, 1496, 182);
            playerImages[10] = Image.createImage(playerData, 1678, 183);
            playerImages[11] = Image.createImage(playerData, 1861, 183);
            playerImages[12] = Image.createImage(playerData, 2044, 215);
            playerImages[13] = Image.createImage(playerData, 2259, 215);
            playerImages[14] = Image.createImage(playerData, 2474, 211);
            playerImages[15] = Image.createImage(playerData, 2685, 211);
            playerImages[16] = Image.createImage(playerData, 2896, 226);
            playerImages[17] = Image.createImage(playerData, 3122, 226);
            playerImages[18] = Image.createImage(playerData, 3348, 227);
            playerImages[19] = Image.createImage(playerData, 3575, 227);
            playerImages[20] = Image.createImage(playerData, 3802, 255);
            playerImages[21] = Image.createImage(playerData, 4057, 255);
            playerImages[22] = Image.createImage(playerData, 4312, 250);
            playerImages[23] = Image.createImage(playerData, 4562, 250);
            playerImages[24] = Image.createImage(playerData, 4812, 343);
            playerImages[25] = Image.createImage(playerData, 5155, 345);
            System.gc();

            InputStream fontStream = getClass().getResourceAsStream("/font.aga");
            ByteArrayOutputStream fontBytes = new ByteArrayOutputStream();
            while ((read = fontStream.read()) != -1) {
                fontBytes.write(read);
            }
            fontStream.close();
            byte[] fontData = fontBytes.toByteArray();
            // 31 glyphs, one for each letters entry except the trailing space.
            font[0] = Image.createImage(fontData, 0, 145);
            font[1] = Image.createImage(fontData, 145, 148);
            font[2] = Image.createImage(fontData, 293, 143);
            font[3] = Image.createImage(fontData, 436, 147);
            font[4] = Image.createImage(fontData, 583, 148);
            font[5] = Image.createImage(fontData, 731, 148);
            font[6] = Image.createImage(fontData, 879, 145);
            font[7] = Image.createImage(fontData, 1024, 144);
            font[8] = Image.createImage(fontData, 1168, 141);
            font[9] = Image.createImage(fontData, 1309, 145);
            font[10] = Image.createImage(fontData, 1454, 146);
            font[11] = Image.createImage(fontData, 1600, 142);
            font[12] = Image.createImage(fontData, 1742, 142);
            font[13] = Image.createImage(fontData, 1884, 141);
            font[14] = Image.createImage(fontData, 2025, 145);
            font[15] = Image.createImage(fontData, 2170, 146);
            font[16] = Image.createImage(fontData, 2316, 145);
            font[17] = Image.createImage(fontData, 2461, 141);
            font[18] = Image.createImage(fontData, 2602, 143);
            font[19] = Image.createImage(fontData, 2745, 147);
            font[20] = Image.createImage(fontData, 2892, 144);
            font[21] = Image.createImage(fontData, 3036, 144);
            font[22] = Image.createImage(fontData, 3180, 143);
            font[23] = Image.createImage(fontData, 3323, 146);
            font[24] = Image.createImage(fontData, 3469, 146);
            font[25] = Image.createImage(fontData, 3615, 146);
            font[26] = Image.createImage(fontData, 3761, 138);
            font[27] = Image.createImage(fontData, 3899, 131);
            font[28] = Image.createImage(fontData, 4030, 135);
            font[29] = Image.createImage(fontData, 4165, 146);
            font[30] = Image.createImage(fontData, 4311, 144);
            System.gc();
        } catch (Exception e) {
            // This message is the only report of an image failure; the game then runs with
            // whatever images were set before the failure.
            System.out.println("main images");
        }
        try {
            // prepare main loop and get it rolling
            animator = new Thread(this);
            animator.start();
        } catch (Exception e) {
        }
    }

    /**
     * Drops the ten logo images and the array itself so they can be collected. paint calls it at
     * logo step 16, after the last logo draw at step 12, and leaves the logo page at step 17, so
     * contents 7 is not drawn again after this.
     */
    private void releaseLogo() {
        logo[9] = null;
        logo[8] = null;
        logo[7] = null;
        logo[6] = null;
        logo[5] = null;
        logo[4] = null;
        logo[3] = null;
        logo[2] = null;
        logo[1] = null;
        logo[0] = null;
        logo = null;
        System.gc();
    }

    /**
     * Draws the level scenery, and during play the bubbles, fishes, bonus,
     * player and the passing critter.
     */
    private void drawScene(Graphics g) {
        // Each call advances the simulation as well as drawing it: the wave frame, bubbles, fish,
        // bonus, splash, dying player and critter each step once. Besides the per-frame call from
        // paint, it is called with bufferGraphics to refresh the menu backdrop, and while screen
        // is still SCREEN_GAME that call steps the sprites one extra time. Images are drawn back
        // to front: background, waves, back and middle scenery, sprites, then the front layers.
        g.drawImage(tiles[4], 0, 0, ANCHOR);
        // update wave frame 0,1,2,3
        switch (waveFrame) {
            // Cycles 0, 1, 2, 3 and back to 0, choosing scenery[waveFrame] for the front wave
            // strip on every call.
            case 0:
                waveFrame = 1;
                break;
            case 1:
                waveFrame = 2;
                break;
            case 2:
                waveFrame = 3;
                break;
            case 3:
                waveFrame = 0;
                break;
            default:
                break;
        }
        // Only the edge a piece can cross is tested, as if each piece were 64 px wide. The front
        // strip shifts at most 64 px either way from its start positions -64, 0, 64 and 128, so
        // waveX[1] stays between -64 and 64 and waveX[2] between 0 and 128. The first two pieces
        // therefore never pass the right edge, and the last two never pass the left.
        if (backWaveX[0] + 64 > 0) {
            g.drawImage(scenery[4], backWaveX[0], backWaveY, ANCHOR);
        }
        if (backWaveX[1] + 64 > 0) {
            g.drawImage(scenery[4], backWaveX[1], backWaveY, ANCHOR);
        }
        if (backWaveX[2] < scrW) {
            g.drawImage(scenery[4], backWaveX[2], backWaveY, ANCHOR);
        }
        if (backWaveX[3] < scrW) {
            g.drawImage(scenery[4], backWaveX[3], backWaveY, ANCHOR);
        }
        if (waveX[0] + 64 > 0) {
            g.drawImage(scenery[waveFrame], waveX[0], waveY, ANCHOR);
        }
        if (waveX[1] + 64 > 0) {
            g.drawImage(scenery[waveFrame], waveX[1], waveY, ANCHOR);
        }
        if (waveX[2] < scrW) {
            g.drawImage(scenery[waveFrame], waveX[2], waveY, ANCHOR);
        }
        if (waveX[3] < scrW) {
            g.drawImage(scenery[waveFrame], waveX[3], waveY, ANCHOR);
        }
        // A piece is drawn only when part of it is on screen: its right edge x + width must be
        // past 0 and its left edge before scrW. Back rows 4 to 6 come first, then middle row 3.
        if (sceneryLayer[4][1] + scenery[sceneryLayer[4][0]].getWidth() > 0 && sceneryLayer[4][1] < scrW) {
            g.drawImage(scenery[sceneryLayer[4][0]], sceneryLayer[4][1], sceneryLayer[4][2], ANCHOR);
        }
        if (sceneryLayer[5][1] + scenery[sceneryLayer[5][0]].getWidth() > 0 && sceneryLayer[5][1] < scrW) {
            g.drawImage(scenery[sceneryLayer[5][0]], sceneryLayer[5][1], sceneryLayer[5][2], ANCHOR);
        }
        if (sceneryLayer[6][1] + scenery[sceneryLayer[6][0]].getWidth() > 0 && sceneryLayer[6][1] < scrW) {
            g.drawImage(scenery[sceneryLayer[6][0]], sceneryLayer[6][1], sceneryLayer[6][2], ANCHOR);
        }
        if (sceneryLayer[3][1] + scenery[sceneryLayer[3][0]].getWidth() > 0 && sceneryLayer[3][1] < scrW) {
            g.drawImage(scenery[sceneryLayer[3][0]], sceneryLayer[3][1], sceneryLayer[3][2], ANCHOR);
        }
        // Middle item rows come next. Level 2 leaves rows 1 and 2 zeroed and skips them through
        // sceneType.
        if (itemLayer[0][1] + items[itemLayer[0][0]].getWidth() > 0 && itemLayer[0][1] < scrW) {
            g.drawImage(items[itemLayer[0][0]], itemLayer[0][1], itemLayer[0][2], ANCHOR);
        }
        if (sceneType != 2) {
            if (itemLayer[1][1] + items[itemLayer[1][0]].getWidth() > 0 && itemLayer[1][1] < scrW) {
                g.drawImage(items[itemLayer[1][0]], itemLayer[1][1], itemLayer[1][2], ANCHOR);
            }
            if (itemLayer[2][1] + items[itemLayer[2][0]].getWidth() > 0 && itemLayer[2][1] < scrW) {
                g.drawImage(items[itemLayer[2][0]], itemLayer[2][1], itemLayer[2][2], ANCHOR);
            }
        }
        // Sprites are stepped and drawn only on the game screen, so loadLevel's draw and the
        // snapshots taken after leaving the game show scenery alone.
        if (screen == SCREEN_GAME) {
            // update bubbles
            drawBubble(g, 0);
            drawBubble(g, 1);
            drawBubble(g, 2);
            // update fishes, more of them on later levels
            switch (level) {
                case 1:
                    drawFish(g, 0);
                    drawFish(g, 1);
                    drawFish(g, 2);
                    drawFish(g, 3);
                    drawFish(g, 4);
                    break;
                case 2:
                    drawFish(g, 0);
                    drawFish(g, 1);
                    drawFish(g, 2);
                    drawFish(g, 3);
                    drawFish(g, 4);
                    drawFish(g, 5);
                    break;
                case 3:
                    drawFish(g, 0);
                    drawFish(g, 1);
                    drawFish(g, 2);
                    drawFish(g, 3);
                    drawFish(g, 4);
                    drawFish(g, 5);
                    drawFish(g, 6);
                    drawFish(g, 7);
                    break;
                default:
                    break;
            }
            drawBonus(g);

            // animate the blood splash
            if (bloodActive) {
                // The splash advances one frame per call whether or not it is drawn, so switching
                // blood off does not change its timing.
                if (bloodOn) {
                    g.drawImage(items[bloodSprite], bloodX, bloodY, ANCHOR);
                }
                // The right-side sequence runs 12, 13, 14 and the left-side one 21, 22, 23; the
                // last frame is drawn once and then ends the splash.
                switch (bloodSprite) {
                    case 12:
                        bloodSprite = 13;
                        break;
                    case 13:
                        bloodSprite = 14;
                        break;
                    case 14:
                        bloodActive = false;
                        break;
                    case 21:
                        bloodSprite = 22;
                        break;
                    case 22:
                        bloodSprite = 23;
                        break;
                    case 23:
                        bloodActive = false;
                        break;
                    default:
                        break;
                }
            }

            // A living player is drawn at the position paint already moved it to before this call.
            if (!playerDying) {
                g.drawImage(playerImages[playerSprite], playerX, playerY, ANCHOR);
            } else {
                // pick the sinking sprite for the current size
                switch (growthStage) {
                    // Stages 1–2, 3–4 and 5 each have their own pair of sinking sprites. At stages
                    // 6 and 7 no case matches, and deadSprite keeps the last value chosen.
                    case 1:
                        if (facingRight) {
                            deadSprite = 15;
                            break;
                        }
                        deadSprite = 24;
                        break;
                    case 2:
                        if (facingRight) {
                            deadSprite = 15;
                            break;
                        }
                        deadSprite = 24;
                        break;
                    case 3:
                        if (facingRight) {
                            deadSprite = 16;
                            break;
                        }
                        deadSprite = 25;
                        break;
                    case 4:
                        if (facingRight) {
                            deadSprite = 16;
                            break;
                        }
                        deadSprite = 25;
                        break;
                    case 5:
                        if (facingRight) {
                            deadSprite = 17;
                            break;
                        }
                        deadSprite = 26;
                        break;
                    default:
                        break;
                }
                // The player sinks 3 px per frame until its top reaches scrH - 10 = 150; from y 90
                // that takes 20 frames.
                if (playerY < scrH - 10) {
                    playerY += 3; // sinking down
                } else if (lives > 0) {
                    // Respawn: one life is spent, and the player re-enters from just above the top
                    // at playerStartX, invulnerable and blinking for 40 frames. growthStage and
                    // the sprite are kept. With lives at 3, the fourth death is the one that
                    // reaches the game over branch.
                    lives--;
                    playerDying = false;
                    entering = true;
                    playerX = playerStartX;
                    playerY = -playerHeight;
                    invulnerable = true;
                    blinkTimer = 40;
                } else {
                    // game over
                    screen = SCREEN_MENU;
                    // Game over switches the page during this call. The rest of the call still
                    // draws the dead player and the critter, and the next paint shows page 8 with
                    // the tile transition.
                    contents = 8;
                    paused = false;
                    if (score > bestScore) {
                        bestScore = score;
                        saveSettings();
                    }
                    // With the progress store deleted, the next start finds no records and greys
                    // out continue.
                    try {
                        RecordStore.deleteRecordStore(progressStoreName);
                    } catch (Exception e) {
                    }
                    transitionActive = true;
                }
                g.drawImage(items[deadSprite], playerX, playerY, ANCHOR);
            }
            // critter crossing the screen near the bottom
            if (!critterActive) {
                // While no critter is out, a spawn check runs every 20 frames and succeeds about
                // one time in twenty, so a critter appears about every 400 frames, roughly 20 s at
                // 50 ms.
                if (critterCounter == 20) {
                    critterCounter = 0;
                    if (Math.abs(random.nextInt() % 20) == 1) {
                        critterActive = true;
                        // Y is chosen between 93 and 112 (scrH - 48 minus 0 to 19), and x starts
                        // at the right edge.
                        critterY = scrH - 48 - Math.abs(random.nextInt() % 20);
                        critterX = scrW;
                        critterPhase = 0;
                    }
                }
                critterCounter++;
            } else {
                // The critter swims left 3 px per frame plus the middle scroll and is dropped once
                // x passes -10.
                critterX -= critterSpeed;
                critterX += midScroll;
                if (critterX < -10) {
                    critterActive = false;
                }
                // Back-and-forth animation through sprites 5, 4, 3, 4 over four frames.
                switch (critterPhase) {
                    case 0:
                        critterSprite = 5;
                        critterPhase = 1;
                        break;
                    case 1:
                        critterSprite = 4;
                        critterPhase = 2;
                        break;
                    case 2:
                        critterSprite = 3;
                        critterPhase = 3;
                        break;
                    case 3:
                        critterSprite = 4;
                        critterPhase = 0;
                        break;
                    default:
                        break;
                }
                g.drawImage(items[critterSprite], critterX, critterY, ANCHOR);
            }
        }
        // draw the foreground layers
        if (sceneryLayer[0][1] + scenery[sceneryLayer[0][0]].getWidth() > 0 && sceneryLayer[0][1] < scrW) {
            // The front layers are drawn last, so scenery in them overlaps the sprites.
            g.drawImage(scenery[sceneryLayer[0][0]], sceneryLayer[0][1], sceneryLayer[0][2], ANCHOR);
        }
        if (sceneryLayer[1][1] + scenery[sceneryLayer[1][0]].getWidth() > 0 && sceneryLayer[1][1] < scrW) {
            g.drawImage(scenery[sceneryLayer[1][0]], sceneryLayer[1][1], sceneryLayer[1][2], ANCHOR);
        }
        if (sceneryLayer[2][1] + scenery[sceneryLayer[2][0]].getWidth() > 0 && sceneryLayer[2][1] < scrW) {
            g.drawImage(scenery[sceneryLayer[2][0]], sceneryLayer[2][1], sceneryLayer[2][2], ANCHOR);
        }
        if (itemLayer[3][1] + items[itemLayer[3][0]].getWidth() > 0 && itemLayer[3][1] < scrW) {
            g.drawImage(items[itemLayer[3][0]], itemLayer[3][1], itemLayer[3][2], ANCHOR);
        }
        if (itemLayer[4][1] + items[itemLayer[4][0]].getWidth() > 0 && itemLayer[4][1] < scrW) {
            g.drawImage(items[itemLayer[4][0]], itemLayer[4][1], itemLayer[4][2], ANCHOR);
        }
    }

    /**
     * Drops a bonus from the top now and then: 0 is a shield, 1 an extra
     * life, 2 extra score.
     */
    private void drawBonus(Graphics g) {
        // Two halves. While no bonus is out, it counts frames toward a spawn attempt and returns.
        // While one is out, it checks for pickup, lets the bonus fall 4 px per frame, rests it on
        // the ground for a while, and draws it.
        if (!bonusActive) {
            // Spawning pauses while the player is dying or invulnerable, including the whole
            // shield time, and the counter holds its value meanwhile.
            if (!playerDying && !invulnerable) {
                bonusCounter++;
                // One attempt every bonusInterval frames, succeeding about one time in ten, so on
                // level 1 a bonus appears about every 400 frames.
                if (bonusCounter == bonusInterval) {
                    bonusCounter = 0;
                    if (Math.abs(random.nextInt() % 10) == 0) {
                        // X between 20 and 107, keeping the bonus at least 20 px from either side
                        // when it spawns.
                        bonusX = 20 + Math.abs(random.nextInt() % (scrW - 40));
                        bonusSpeed = 4;
                        bonusWait = 0;
                        // On level 1 both branches give the score bonus unless lives are 1 or
                        // fewer, so level 1 offers no shield. On levels 2 and 3 a coin flip gives
                        // the shield; otherwise low lives give the extra life, and anything else
                        // gives score.
                        int pick = Math.abs(random.nextInt() % 2);
                        switch (level) {
                            case 1:
                                if (pick == 1) {
                                    bonusType = 2;
                                    break;
                                }
                                if (lives <= 1) {
                                    bonusType = 1;
                                    break;
                                }
                                bonusType = 2;
                                break;
                            case 2:
                                if (pick == 1) {
                                    bonusType = 0;
                                    break;
                                }
                                if (lives <= 1) {
                                    bonusType = 1;
                                    break;
                                }
                                bonusType = 2;
                                break;
                            case 3:
                                if (pick == 1) {
                                    bonusType = 0;
                                    break;
                                }
                                if (lives <= 1) {
                                    bonusType = 1;
                                    break;
                                }
                                bonusType = 2;
                                break;
                            default:
                                break;
                        }
                        // The bonus size comes from the picked item image and is used in the
                        // pickup test.
                        bonusWidth = items[bonusType].getWidth();
                        bonusHeight = items[bonusType].getHeight();
                        // The bonus starts just above the screen and slides in from the top.
                        bonusY = -bonusHeight;
                        bonusActive = true;
                    }
                }
            }
            return;
        }
        // Pickup needs a horizontal edge of the bonus strictly inside the player's span and a
        // vertical edge strictly inside its height. For a player at x 64 with width 20, a bonus at
        // x 70 overlaps; one starting at x 60 counts only if its right edge lands between 64 and
        // 84.
        if ((bonusX > playerX && bonusX < playerX + playerWidth
                || bonusX + bonusWidth > playerX && bonusX + bonusWidth < playerX + playerWidth)
                && (bonusY > playerY && bonusY < playerY + playerHeight
                || bonusY + bonusHeight > playerY && bonusY + bonusHeight < playerY + playerHeight)) {
            // A picked-up bonus still runs through the lines below and is drawn once more this
            // frame.
            bonusActive = false;
            switch (bonusType) {
                // The shield makes the player invulnerable with a 100-frame timer, which also
                // shows the shield icon; the player blinks for the same time.
                case 0:
                    invulnerable = true;
                    shieldShown = true;
                    blinkTimer = 100;
                    break;
                case 1:
                    lives++;
                    break;
                case 2:
                    // Awards 50 per level number, e.g. 150 on level 3, which paint counts up one
                    // point per frame.
                    pendingScore = score + 50 * level;
                    break;
                default:
                    break;
            }
        }
        // lies on the ground for a while
        if (bonusY > scrH - 16) {
            // Once below scrH - 16 = 144, the bonus stops and lies for eleven frames (bonusWait 0
            // to 10) before it disappears.
            bonusSpeed = 0;
            if (bonusWait == 10) {
                bonusActive = false;
            }
            bonusWait++;
        }
        // The bonus moves with the middle layer so it stays with the scenery while the level
        // scrolls.
        bonusY += bonusSpeed;
        bonusX += midScroll;
        g.drawImage(items[bonusType], bonusX, bonusY, ANCHOR);
    }

    /**
     * Each bubble slot either waits to spawn or rises 3 px per frame with a sideways wobble,
     * changing sprites as it ages, and is freed once it is above the top.
     */
    private void drawBubble(Graphics g, int index) {
        if (!bubbleActive[index]) {
            // wait around a bit & new one may appear
            if (Math.abs(random.nextInt() % 15) == 1) {
                // An idle slot spawns on about one frame in fifteen. A new bubble starts at y 144,
                // at a random x, with age and sprite reset.
                bubbleActive[index] = true;
                bubbleY[index] = scrH - 16;
                bubbleX[index] = Math.abs(random.nextInt() % scrW);
                bubbleDrift[index] = Math.abs(random.nextInt() % 3);
                bubbleAge[index] = 0;
                bubbleSprite[index] = 7;
            }
            return;
        }
        // After a positive step the next one is 0 to -2, and after a zero or negative step it is 0
        // to 2, which keeps the bubble wobbling left and right.
        if (bubbleDrift[index] > 0) {
            bubbleDrift[index] = Math.abs(random.nextInt() % 3);
            bubbleDrift[index] = -bubbleDrift[index];
        } else {
            bubbleDrift[index] = Math.abs(random.nextInt() % 3);
        }
        // A bubble rises 3 px per frame and moves with the middle layer. Starting at 144, it
        // passes -10 and frees its slot after about 52 frames.
        bubbleY[index] -= bubbleSpeed;
        bubbleX[index] += bubbleDrift[index];
        bubbleX[index] += midScroll;
        if (bubbleY[index] < -10) {
            bubbleActive[index] = false;
        }
        // Age counts up to 15 and stops. Sprites 8, 9 and 10 take over at ages 10, 12 and 14, and
        // the last one stays until the bubble leaves.
        if (bubbleAge[index] < 15) {
            switch (bubbleAge[index]) {
                case 10:
                    bubbleSprite[index] = 8;
                    break;
                case 12:
                    bubbleSprite[index] = 9;
                    break;
                case 14:
                    bubbleSprite[index] = 10;
                    break;
                default:
                    break;
            }
            bubbleAge[index]++;
        }
        g.drawImage(items[bubbleSprite[index]], bubbleX[index], bubbleY[index], ANCHOR);
    }

    /**
     * Page flip animation: covers the screen with tiles, then uncovers it.
     */
    private void doTilePass(Graphics g) {
        // One call draws one frame of the transition. Phases run 0, 1, 2, 3 while closing, and the
        // frame that draws phase 3 sets transitionCovered; opening then replays 3, 2, 1, 0. A full
        // transition therefore takes eight frames and ends by clearing transitionActive and
        // setting transitionIn for the next one.
        int xPos = 0;
        int yPos = 0;
        // 8 columns by 10 rows of 16 px cells cover the 128 by 160 screen; each cell gets the
        // phase's tile, shifted by that phase's offset.
        for (int col = 0; col < tileColumns; col++) {
            for (int row = 0; row < tileRows; row++) {
                // As the phase rises, offsets 6, 4, 2 and 0 move each tile's corner toward its
                // cell's corner; a phase outside 0 to 3 draws nothing.
                switch (tilePhase) {
                    case 0:
                        g.drawImage(tiles[0], xPos + tileOffset0, yPos + tileOffset0, ANCHOR);
                        break;
                    case 1:
                        g.drawImage(tiles[1], xPos + tileOffset1, yPos + tileOffset1, ANCHOR);
                        break;
                    case 2:
                        g.drawImage(tiles[2], xPos + tileOffset2, yPos + tileOffset2, ANCHOR);
                        break;
                    case 3:
                        g.drawImage(tiles[3], xPos + tileOffset3, yPos + tileOffset3, ANCHOR);
                        break;
                    default:
                        break;
                }
                yPos += 16;
            }
            xPos += 16;
            yPos = 0;
        }
        // While closing, the phase climbs. The covered flag tells the menu pages to draw their
        // backdrop under the opening tiles.
        if (transitionIn) {
            if (tilePhase < 3) {
                tilePhase++;
            } else {
                transitionIn = false;
                transitionCovered = true;
            }
            return;
        }
        // While opening, the phase steps down after each draw, and the call that draws phase 0
        // ends the transition.
        if (tilePhase > 0) {
            tilePhase--;
            return;
        }
        transitionActive = false;
        transitionIn = true;
    }

    /**
     * Spawns, moves and draws an enemy fish and checks it against the player.
     */
    private void drawFish(Graphics g, int index) {
        // A free slot spends one call choosing a new fish and draws nothing. A swimming fish
        // moves, is tested against the player, may turn, and leaves past the far edge. An eaten
        // fish sinks, rests, and then frees its slot.
        if (!fishActive[index]) {
            // Kind 0 to 4 decides the fish's size, its image pair and its speed range.
            int kind = Math.abs(random.nextInt() % 5);
            fishTurns[index] = false;
            fishTurned[index] = false;
            // limit fishes bigger than the player
            if (kind > growthStage - 1) {
                // A kind above growthStage - 1 is usually rerolled to 0 to 2. After three rerolls
                // in a row, the next large pick stands and the count restarts. At growthStage 1,
                // any kind above 0 counts as large.
                if (smallFishCount < 3) {
                    kind = Math.abs(random.nextInt() % 3);
                    smallFishCount++;
                } else {
                    smallFishCount = 0;
                }
            }
            // Level 3 also keeps the largest kind out of slots 3 to 6 by rerolling it to 0 to 3.
            if (level == 3 && kind == 4 && index > 2 && index < 7) {
                kind = Math.abs(random.nextInt() % 4);
            }
            // Fish from the right use even images and fish from the left odd ones. Sizes run 0, 1,
            // 2, 4, 6, and the sinking sprite grows with them.
            if (fishFromRight[index]) {
                switch (kind) {
                    case 0:
                        fishImage[index] = 0;
                        fishSize[index] = 0;
                        fishDeadSprite[index] = 24;
                        // Only kind 0 can turn. The roll reuses kind, so the speed choice below
                        // sees that roll's value.
                        if ((kind = Math.abs(random.nextInt() % 5)) == 0) {
                            fishTurns[index] = true;
                        }
                        break;
                    case 1:
                        fishImage[index] = 2;
                        fishSize[index] = 1;
                        fishDeadSprite[index] = 24;
                        break;
                    case 2:
                        fishImage[index] = 4;
                        fishSize[index] = 2;
                        fishDeadSprite[index] = 25;
                        break;
                    case 3:
                        fishImage[index] = 6;
                        fishSize[index] = 4;
                        fishDeadSprite[index] = 25;
                        break;
                    case 4:
                        fishImage[index] = 8;
                        fishSize[index] = 6;
                        fishDeadSprite[index] = 26;
                        break;
                    default:
                        break;
                }
            } else {
                switch (kind) {
                    case 0:
                        fishImage[index] = 1;
                        fishSize[index] = 0;
                        fishDeadSprite[index] = 15;
                        if ((kind = Math.abs(random.nextInt() % 5)) == 0) {
                            fishTurns[index] = true;
                        }
                        break;
                    case 1:
                        fishImage[index] = 3;
                        fishSize[index] = 1;
                        fishDeadSprite[index] = 15;
                        break;
                    case 2:
                        fishImage[index] = 5;
                        fishSize[index] = 2;
                        fishDeadSprite[index] = 16;
                        break;
                    case 3:
                        fishImage[index] = 7;
                        fishSize[index] = 4;
                        fishDeadSprite[index] = 16;
                        break;
                    case 4:
                        fishImage[index] = 9;
                        fishSize[index] = 6;
                        fishDeadSprite[index] = 17;
                        break;
                    default:
                        break;
                }
            }
            // The width and height read from the chosen image drive both the collision test and
            // the off-screen checks.
            fishWidth[index] = fishImages[fishImage[index]].getWidth();
            fishHeight[index] = fishImages[fishImage[index]].getHeight();
            // Kinds below 4 swim 2 to 4 px per frame, and kind 4 swims 2 or 3.
            if (kind < 4) {
                fishSpeed[index] = Math.abs(random.nextInt() % 3) + 2;
            } else {
                fishSpeed[index] = Math.abs(random.nextInt() % 2) + 2;
            }
            // The fish starts up to 39 px beyond its entry edge and heads across the screen.
            if (fishFromRight[index]) {
                fishX[index] = Math.abs(random.nextInt() % 40) + scrW;
                fishVelocity[index] = -fishSpeed[index];
            } else {
                fishX[index] = 0 - (Math.abs(random.nextInt() % 40) + fishWidth[index]);
                fishVelocity[index] = fishSpeed[index];
            }
            // Y is chosen between 2 and 141; the resting depth after being eaten is between 140
            // and 155.
            fishY[index] = Math.abs(random.nextInt() % (scrH - 20)) + 2;
            fishSinkY[index] = scrH - 5 - Math.abs(random.nextInt() % 16);
            fishEaten[index] = false;
            // Counts 10 down to below 0, so an eaten fish rests eleven frames.
            fishDeadDelay[index] = 10;
            fishActive[index] = true;
            return;
        }
        if (!fishEaten[index]) {
            // Each frame the fish moves by its own velocity plus the middle layer scroll.
            fishX[index] += fishVelocity[index];
            fishX[index] += midScroll;
            // Same edge-inside test as for the bonus, except that vertical edges touching the
            // player's top or bottom also count.
            if ((fishX[index] > playerX && fishX[index] < playerX + playerWidth
                    || fishX[index] + fishWidth[index] > playerX && fishX[index] + fishWidth[index] < playerX + playerWidth)
                    && (fishY[index] >= playerY && fishY[index] <= playerY + playerHeight
                    || fishY[index] + fishHeight[index] >= playerY && fishY[index] + fishHeight[index] <= playerY + playerHeight)) {
                // The player eats when its stage is above the fish's size and it is neither dying
                // nor entering. At growthStage 3, fish of size 0, 1 and 2 qualify; a size-4 fish
                // needs stage 5. From stage 3 on, the player must also face the fish or be faster
                // than the fish's speed; otherwise the touch does nothing.
                if (growthStage > fishSize[index] && !playerDying && !entering) {
                    // smaller fish: eat it when facing it or outrunning it
                    if (growthStage < 3 || facingRight && fishFromRight[index] || !facingRight && !fishFromRight[index]
                            || fishSpeed[index] < acceleration) {
                        kills++;
                        fishEaten[index] = true;
                        // Points are fish size plus ten per level, e.g. a size-2 fish on level 2
                        // gives 22; the kill counts toward the next growth.
                        pendingScore = score + (fishSize[index] + level * 10);
                        // A splash already running is not restarted. A new one appears just past
                        // the player's front edge, on the side it faces.
                        if (!bloodActive) {
                            bloodActive = true;
                            bloodY = playerY;
                            if (facingRight) {
                                bloodX = playerX + playerWidth;
                                bloodSprite = 12;
                            } else {
                                bloodX = playerX - 12;
                                bloodSprite = 21;
                            }
                        }
                    }
                } else if (!playerDying && !invulnerable && (facingRight && fishFromRight[index]
                        || !facingRight && !fishFromRight[index] || fishSpeed[index] > acceleration)) {
                    // player gets eaten
                    playerDying = true;
                    // Reached when the eat test fails on size or entry. The player dies if it is
                    // neither dying nor invulnerable, and either faces the fish or the fish is
                    // faster than the current acceleration. All motion and held keys are cleared
                    // so the sinking cannot be steered.
                    playerReady = false;
                    acceleration = 0;
                    playerDy = 0;
                    playerDx = 0;
                    frontScroll = 0;
                    backScroll = 0;
                    midScroll = 0;
                    moveRight = false;
                    moveLeft = false;
                    moveDown = false;
                    moveUp = false;
                    // When the vibra option is on, asks the display held in the static display
                    // field for a vibration of 250; any failure is ignored.
                    if (vibraOn) {
                        try {
                            AquaLifeX.display.vibrate(250);
                        } catch (Exception e) {
                        }
                    }
                    // The splash goes at the fish's front: past its right edge for a fish from the
                    // left, and 12 px before its left edge for one from the right.
                    if (!bloodActive) {
                        bloodY = fishY[index];
                        if (!fishFromRight[index]) {
                            bloodX = fishX[index] + fishWidth[index];
                            bloodSprite = 12;
                        } else {
                            bloodX = fishX[index] - 12;
                            bloodSprite = 21;
                        }
                        bloodActive = true;
                    }
                }
            }
            // Turning fish keep their spawn side in fishFromRight, so after the turn the eat and
            // death tests still treat them as coming from that side.
            if (fishTurns[index]) {
                // turn back once it has passed the player
                if (fishFromRight[index]) {
                    // A fish from the right turns when its left edge is within 10 px to the right
                    // of the player's right edge and more than 30 px inside the right border; it
                    // then uses the small left-side image and heads right at 4 px per frame. With
                    // the player at x 64 and width 20, fish x 85 to 93 trigger the turn.
                    if (fishX[index] > playerX + playerWidth && fishX[index] < playerX + playerWidth + 10
                            && fishX[index] < scrW - 30 && !fishTurned[index]) {
                        fishImage[index] = 1;
                        fishSize[index] = 0;
                        fishDeadSprite[index] = 15;
                        fishTurned[index] = true;
                        fishVelocity[index] = 4;
                    }
                    // A turned fish leaves past the edge it came from, not past the far one.
                    if (fishTurned[index] && fishX[index] > scrW) {
                        fishActive[index] = false;
                    }
                } else {
                    // Mirror case for fish from the left: the fish's right edge must be within 10
                    // px to the left of the player, and its x must be beyond 30.
                    if (fishX[index] + fishWidth[index] < playerX && fishX[index] + fishWidth[index] > playerX - 10
                            && fishX[index] > 30 && !fishTurned[index]) {
                        fishImage[index] = 0;
                        fishSize[index] = 0;
                        fishDeadSprite[index] = 24;
                        fishTurned[index] = true;
                        fishVelocity[index] = -4;
                    }
                    if (fishTurned[index] && fishX[index] < -fishWidth[index]) {
                        fishActive[index] = false;
                    }
                }
            } else if (fishFromRight[index]) {
                // A fish that does not turn leaves once it is fully past the far edge: x below
                // -width for fish from the right, x beyond scrW for fish from the left.
                if (fishX[index] < -fishWidth[index]) {
                    fishActive[index] = false;
                }
            } else if (fishX[index] > scrW) {
                fishActive[index] = false;
            }
            g.drawImage(fishImages[fishImage[index]], fishX[index], fishY[index], ANCHOR);
            return;
        }
        // eaten fish sinks and stays for a moment
        if (fishY[index] < fishSinkY[index]) {
            // An eaten fish sinks 3 px per frame to its resting depth, then lies for eleven frames
            // before its slot frees, moving with the middle layer the whole time.
            fishY[index] += 3;
        } else {
            fishDeadDelay[index]--;
            if (fishDeadDelay[index] < 0) {
                fishActive[index] = false;
            }
        }
        fishX[index] += midScroll;
        g.drawImage(items[fishDeadSprite[index]], fishX[index], fishY[index], ANCHOR);
    }

    /**
     * Called by the platform when the canvas leaves the screen. During a game it acts much like
     * the pause key: the game is paused, best score and progress are saved, and the backdrop
     * buffer gets a fresh picture of the level. The menu then takes over, so play only resumes
     * through continue. It stops the menu music rather than the jingle.
     */
    public final void hideNotify() {
        if (screen == SCREEN_GAME) {
            if (menuMusic != null) {
                try {
                    menuMusic.stop();
                } catch (Exception e) {
                }
            }
            paused = true;
            if (score > bestScore) {
                bestScore = score;
                saveSettings();
            }
            // Progress is written only when the level is past savedLevel, so a game still on level
            // 1 stores nothing.
            if (level > savedLevel) {
                progress[0] = level;
                progress[1] = score;
                saveProgress(progress);
            }
            // The snapshot is taken while screen is still SCREEN_GAME so that the fish and the
            // player appear in it; this also steps them one frame.
            drawScene(bufferGraphics);
            screen = SCREEN_MENU;
        }
    }

    /**
     * Only changes state, which paint picks up on its next frame. In the game it turns the player,
     * sets held-direction flags, and pauses on pound or -7. In the menus it moves cursors, toggles
     * options and switches pages.
     */
    public final void keyPressed(int keyCode) {
        // getGameAction can throw for a key code without a game action; action then keeps its
        // previous value.
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        switch (screen) {
            case SCREEN_GAME:
                // Steering is ignored during the entry drop and while dying, but the pause key
                // still works.
                if (playerReady) {
                    if (action == RIGHT || action == KEY_NUM6 || keyCode == KEY_NUM6) {
                        // turn to the right
                        switch (playerSprite) {
                            case 0:
                                playerSprite = 2;
                                break;
                            case 1:
                                playerSprite = 3;
                                break;
                            case 4:
                                playerSprite = 6;
                                break;
                            case 5:
                                playerSprite = 7;
                                break;
                            case 8:
                                playerSprite = 10;
                                break;
                            case 9:
                                playerSprite = 11;
                                break;
                            case 12:
                                playerSprite = 14;
                                break;
                            case 13:
                                playerSprite = 15;
                                break;
                            case 16:
                                playerSprite = 18;
                                break;
                            case 17:
                                playerSprite = 19;
                                break;
                            case 20:
                                playerSprite = 22;
                                break;
                            case 21:
                                playerSprite = 23;
                                break;
                            case 24:
                                playerSprite = 25;
                                break;
                            default:
                                break;
                        }
                        moveRight = true;
                        facingRight = true;
                    }
                    if (action == LEFT || action == KEY_NUM4 || keyCode == KEY_NUM4) {
                        // turn to the left
                        switch (playerSprite) {
                            case 2:
                                playerSprite = 0;
                                break;
                            case 3:
                                playerSprite = 1;
                                break;
                            case 6:
                                playerSprite = 4;
                                break;
                            case 7:
                                playerSprite = 5;
                                break;
                            case 10:
                                playerSprite = 8;
                                break;
                            case 11:
                                playerSprite = 9;
                                break;
                            case 14:
                                playerSprite = 12;
                                break;
                            case 15:
                                playerSprite = 13;
                                break;
                            case 18:
                                playerSprite = 16;
                                break;
                            case 19:
                                playerSprite = 17;
                                break;
                            case 22:
                                playerSprite = 20;
                                break;
                            case 23:
                                playerSprite = 21;
                                break;
                            case 25:
                                playerSprite = 24;
                                break;
                            default:
                                break;
                        }
                        moveLeft = true;
                        facingRight = false;
                    }
                    if (action == UP || action == KEY_NUM2 || keyCode == KEY_NUM2) {
                        moveUp = true;
                    }
                    if (action == DOWN || action == KEY_NUM8 || keyCode == KEY_NUM8) {
                        moveDown = true;
                    }
                }
                // Only pound or -7 go on to pause.
                if (keyCode != KEY_POUND && keyCode != -7) {
                    break;
                }
                // pause and return to the menu
                if (screen == SCREEN_GAME) {
                    // Pausing freezes the game: the jingle is stopped, paused enables continue,
                    // and drawScene repaints the backdrop buffer, stepping the sprites once. Best
                    // score and progress are then saved before the menu takes over.
                    if (jingle != null) {
                        try {
                            jingle.stop();
                        } catch (Exception e) {
                        }
                    }
                    paused = true;
                    drawScene(bufferGraphics);
                    if (score > bestScore) {
                        bestScore = score;
                        saveSettings();
                    }
                    if (level > savedLevel) {
                        progress[0] = level;
                        progress[1] = score;
                        saveProgress(progress);
                    }
                    screen = SCREEN_MENU;
                }
                return;
            case SCREEN_MENU:
                switch (contents) {
                    case 0: // main menu
                        // While the sound question is shown, star or -6 answers yes and pound or
                        // -7 answers no. Both answers set music and sound together and dismiss the
                        // question; other keys do nothing.
                        if (askSound) {
                            if (keyCode == KEY_STAR || keyCode == -6) {
                                musicOn = true;
                                soundOn = true;
                                askSound = false;
                            }
                            if (keyCode != KEY_POUND && keyCode != -7) {
                                break;
                            }
                            musicOn = false;
                            soundOn = false;
                            askSound = false;
                            break;
                        }
                        // Up and down move the cursor 12 px per row within rows 0 to 6. Keys 2 and
                        // 8 and the codes -1 and -2 are read as raw key codes, not game actions.
                        if (keyCode == KEY_NUM2 || keyCode == -1) {
                            if (menuPos > 0) {
                                menuCursorY -= 12;
                                menuPos--;
                            }
                        } else if (keyCode == KEY_NUM8 || keyCode == -2) {
                            if (menuPos < 6) {
                                menuCursorY += 12;
                                menuPos++;
                            }
                        } else if (keyCode == KEY_NUM5 || keyCode == KEY_STAR || keyCode == -6 || keyCode == -5) {
                            // Select accepts 5, star, -6 or -5.
                            switch (menuPos) {
                                // New game resets score and level, opens the level intro and
                                // removes any saved progress. gameStarted marks the game as held
                                // in memory, so continue resumes it later.
                                case 0: // new game
                                    contents = 5;
                                    levelTitleShown = false;
                                    levelLoaded = false;
                                    paused = false;
                                    gameStarted = true;
                                    kills = 0;
                                    introCounter = 0;
                                    level = 1;
                                    savedLevel = 1;
                                    score = 0;
                                    // The store object left open by loadProgress is closed before
                                    // the store is deleted; a failure of either step is ignored.
                                    try {
                                        progressStore.closeRecordStore();
                                    } catch (Exception e) {
                                    }
                                    try {
                                        RecordStore.deleteRecordStore(progressStoreName);
                                    } catch (Exception e) {
                                    }
                                    progress[0] = level;
                                    progress[1] = score;
                                    // The menu music is stopped and released for good here, since
                                    // the field becomes null, and the jingle is prepared for the
                                    // end-of-game pages.
                                    try {
                                        if (menuMusic != null) {
                                            menuMusic.stop();
                                            menuMusic.close();
                                            menuMusic.deallocate();
                                            menuMusic = null;
                                            jingle.realize();
                                            jingle.prefetch();
                                        }
                                    } catch (Exception e) {
                                    }
                                    break;
                                // Continue works only when paused. With no game in memory, as
                                // after a fresh start with a save or after winning, it loads the
                                // saved level and score through the level intro; otherwise it goes
                                // straight back to the game.
                                case 1: // continue
                                    if (paused) {
                                        if (!gameStarted) {
                                            level = progress[0];
                                            score = progress[1];
                                            levelLoaded = false;
                                            contents = 5;
                                            levelTitleShown = false;
                                        } else {
                                            screen = SCREEN_GAME;
                                        }
                                        gameStarted = true;
                                        if (menuMusic != null) {
                                            try {
                                                menuMusic.stop();
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                    break;
                                case 2: // options
                                    contents = 1;
                                    break;
                                case 3: // top score
                                    contents = 11;
                                    break;
                                case 4: // controls
                                    contents = 2;
                                    break;
                                case 5: // help
                                    contents = 3;
                                    break;
                                case 6: // about
                                    contents = 4;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Pound or -7 on the main menu quits: the music stops, the best score is
                        // saved if beaten, and mid.exit() is called.
                        if (keyCode != KEY_POUND && keyCode != -7) {
                            break;
                        }
                        // quit
                        if (menuMusic != null) {
                            try {
                                menuMusic.stop();
                            } catch (Exception e) {
                            }
                        }
                        if (score > bestScore) {
                            bestScore = score;
                            saveSettings();
                        }
                        mid.exit();
                        break;
                    case 1: // options
                        // The options cursor moves over rows 0 to 3, 12 px apart.
                        if (keyCode == KEY_NUM2 || keyCode == -1) {
                            if (optionsPos > 0) {
                                optionsCursorY -= 12;
                                optionsPos--;
                            }
                        } else if ((keyCode == KEY_NUM8 || keyCode == -2) && optionsPos < 3) {
                            optionsCursorY += 12;
                            optionsPos++;
                        }
                        // Keys other than select stop here; pound still reaches the shared back
                        // check after this switch.
                        if (keyCode != KEY_NUM5 && keyCode != KEY_STAR && keyCode != -6 && keyCode != -5) {
                            break;
                        }
                        // Each select flips one option. Turning music off stops it and turning it
                        // on sets menuMusicPending; turning sound on clears jinglePlayed so the
                        // jingle can play again.
                        switch (optionsPos) {
                            case 0:
                                if (musicOn) {
                                    musicOn = false;
                                    if (menuMusic != null) {
                                        try {
                                            menuMusic.stop();
                                        } catch (Exception e) {
                                        }
                                    }
                                    break;
                                }
                                musicOn = true;
                                menuMusicPending = true;
                                break;
                            case 1:
                                if (soundOn) {
                                    soundOn = false;
                                    break;
                                }
                                soundOn = true;
                                jinglePlayed = false;
                                break;
                            case 2:
                                if (vibraOn) {
                                    vibraOn = false;
                                    break;
                                }
                                vibraOn = true;
                                break;
                            case 3:
                                if (bloodOn) {
                                    bloodOn = false;
                                    break;
                                }
                                bloodOn = true;
                                break;
                            default:
                                break;
                        }
                        // Every toggle rewrites the whole settings store.
                        saveSettings(); // save options for next run
                        break;
                    // Pound or -7 on the game over page returns to the main menu with continue
                    // disabled.
                    case 8: // game over
                        if (keyCode != KEY_POUND && keyCode != -7) {
                            break;
                        }
                        contents = 0;
                        menuPos = 0;
                        menuCursorY = 38;
                        paused = false;
                        break;
                    // Takes two presses. The first moves from the score text to the prize picture
                    // of the finished level, loading it and advancing level. The second starts the
                    // level intro for the new level.
                    case 9: // level completed
                        if (keyCode != KEY_POUND && keyCode != -7) {
                            break;
                        }
                        if (showingPrize) {
                            menuPos = 0;
                            menuCursorY = 38;
                            contents = 5;
                            levelTitleShown = false;
                            levelLoaded = false;
                            kills = 0;
                            introCounter = 0;
                            break;
                        }
                        if (!nextPictureLoaded) {
                            nextPictureLoaded = true;
                            switch (level) {
                                case 1:
                                    try {
                                        menuImages[4] = Image.createImage("/1.aga");
                                    } catch (Exception e) {
                                    }
                                    level = 2;
                                    break;
                                case 2:
                                    try {
                                        menuImages[4] = Image.createImage("/2.aga");
                                    } catch (Exception e) {
                                    }
                                    level = 3;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The picture replaces the level buffer in menuImages[4], so needBuffer
                        // makes the next loadLevel create a new buffer; the tile transition plays
                        // between the two stages.
                        needBuffer = true;
                        transitionActive = true;
                        showingPrize = true;
                        break;
                    // Pound on the game won page: the first press starts the slideshow with a
                    // transition, and the second reloads level 1, returns to the main menu and
                    // disables continue.
                    case 10: // game won
                        if (keyCode != KEY_POUND && keyCode != -7) {
                            break;
                        }
                        if (showingPrize) {
                            // The slideshow set needBuffer, so loadLevel(1) also rebuilds the
                            // backdrop buffer and the main menu shows level 1 scenery. level keeps
                            // its value until new game sets it.
                            loadLevel(1);
                            contents = 0;
                            menuPos = 0;
                            menuCursorY = 38;
                            paused = false;
                            transitionActive = true;
                            break;
                        }
                        // Resets the slideshow so its first picture shows in place.
                        firstSlide = true;
                        slideLoaded = false;
                        slideIndex = 0;
                        transitionActive = true;
                        showingPrize = true;
                        try {
                            menuImages[4] = Image.createImage("/4.aga");
                        } catch (Exception e) {
                        }
                        break;
                    case 11: // top score
                        if (keyCode != KEY_POUND && keyCode != -7) {
                            break;
                        }
                        contents = 0;
                        menuPos = 0;
                        menuCursorY = 38;
                        break;
                    default:
                        break;
                }
                // Pound or -7 on the options, controls, help and about pages (contents 1 to 4)
                // returns to the main menu with the cursor on the first row. The options page
                // reaches this check after its own handling has already run.
                if (contents > 0 && contents < 5 && (keyCode == KEY_POUND || keyCode == -7)) {
                    contents = 0;
                    menuPos = 0;
                    menuCursorY = 38;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Any key release stops all movement and scrolling and resets the speed ramp, even if another
     * direction key is still held; the next press ramps up from 1 again.
     */
    public final void keyReleased(int keyCode) {
        playerDx = 0;
        playerDy = 0;
        frontScroll = 0;
        midScroll = 0;
        backScroll = 0;
        acceleration = 0;
        atMaxSpeed = false;
        moveRight = false;
        moveLeft = false;
        moveUp = false;
        moveDown = false;
    }

    /**
     * Runs once for each repaint the thread requests. In the game it applies held input to speed
     * and scrolling, handles growth, shifts the layers, runs the blink and the entry drop, moves
     * the player, calls drawScene, checks for the level end and draws the HUD, in that order. In
     * the menus it draws the page chosen by contents, runs the tile transition over it, and does
     * page steps such as loading a level.
     */
    public final synchronized void paint(Graphics g) {
        switch (screen) {
            case SCREEN_GAME: {
                // move the player in the held direction if not dying
                if (!playerDying) {
                    if (moveRight) {
                        // Speed ramp: acceleration reaches 1, 2, 3 and 4 over the first four
                        // frames a direction is held, and the fifth frame sets atMaxSpeed. Held
                        // directions share the ramp, and each one adds to it.
                        if (!atMaxSpeed) {
                            if (acceleration < 4) {
                                acceleration++;
                            } else {
                                atMaxSpeed = true;
                            }
                        }
                        // Until the right end is reached (waveX[3] + 64 > scrW), the three depths
                        // shift left at 4, 3 and 2 px per frame. Starting from 128, waveX[3]
                        // reaches 64 after 16 frames and the scrolling stops.
                        if (waveX[3] + 64 > scrW) {
                            // scroll the level instead of the player
                            frontScroll = -4;
                            midScroll = -3;
                            backScroll = -2;
                            playerDx = 0;
                        } else {
                            frontScroll = 0;
                            midScroll = 0;
                            backScroll = 0;
                        }
                        // The player also moves right at the current speed until its right edge
                        // touches scrW, where the speed resets.
                        if (playerX + playerWidth < scrW) {
                            playerDx = acceleration;
                        } else {
                            playerDx = 0;
                            acceleration = 0;
                            atMaxSpeed = false;
                        }
                    }
                    if (moveLeft) {
                        if (!atMaxSpeed) {
                            if (acceleration < 4) {
                                acceleration++;
                            } else {
                                atMaxSpeed = true;
                            }
                        }
                        // Mirror for the left end: scrolling continues while waveX[0] is below 0.
                        if (waveX[0] < 0) {
                            frontScroll = 4;
                            midScroll = 3;
                            backScroll = 2;
                            playerDx = 0;
                        } else {
                            frontScroll = 0;
                            midScroll = 0;
                            backScroll = 0;
                        }
                        if (playerX > 0) {
                            playerDx = -acceleration;
                        } else {
                            playerDx = 0;
                            acceleration = 0;
                            atMaxSpeed = false;
                        }
                    }
                    // Vertical moves stop at the top and bottom borders and reset the speed there.
                    if (moveUp) {
                        if (!atMaxSpeed) {
                            if (acceleration < 4) {
                                acceleration++;
                            } else {
                                atMaxSpeed = true;
                            }
                        }
                        if (playerY > 0) {
                            playerDy = -acceleration;
                        } else {
                            playerDy = 0;
                            acceleration = 0;
                            atMaxSpeed = false;
                        }
                    }
                    if (moveDown) {
                        if (!atMaxSpeed) {
                            if (acceleration < 4) {
                                acceleration++;
                            } else {
                                atMaxSpeed = true;
                            }
                        }
                        if (playerY + playerHeight < scrH) {
                            playerDy = acceleration;
                        } else {
                            playerDy = 0;
                            acceleration = 0;
                            atMaxSpeed = false;
                        }
                    }
                    // grow after enough kills
                    if (kills > killsToGrow) {
                        // Growth happens on the frame kills exceeds killsToGrow, and kills then
                        // restarts at 0. On level 1, where killsToGrow starts at 4, the six
                        // growths need 5, 6, 8, 11, 15 and 20 kills.
                        kills = 0;
                        // Each stage moves the sprite four places up, keeping facing and blink
                        // state. Stage 6 maps its four sprites onto 24 (left) and 25 (right) and
                        // sets finalStage.
                        switch (growthStage) {
                            case 1:
                                killsToGrow++;
                                switch (playerSprite) {
                                    case 0:
                                        playerSprite = 4;
                                        break;
                                    case 1:
                                        playerSprite = 5;
                                        break;
                                    case 2:
                                        playerSprite = 6;
                                        break;
                                    case 3:
                                        playerSprite = 7;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 2:
                                killsToGrow += 2;
                                switch (playerSprite) {
                                    case 4:
                                        playerSprite = 8;
                                        break;
                                    case 5:
                                        playerSprite = 9;
                                        break;
                                    case 6:
                                        playerSprite = 10;
                                        break;
                                    case 7:
                                        playerSprite = 11;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 3:
                                killsToGrow += 3;
                                switch (playerSprite) {
                                    case 8:
                                        playerSprite = 12;
                                        break;
                                    case 9:
                                        playerSprite = 13;
                                        break;
                                    case 10:
                                        playerSprite = 14;
                                        break;
                                    case 11:
                                        playerSprite = 15;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 4:
                                killsToGrow += 4;
                                switch (playerSprite) {
                                    case 12:
                                        playerSprite = 16;
                                        break;
                                    case 13:
                                        playerSprite = 17;
                                        break;
                                    case 14:
                                        playerSprite = 18;
                                        break;
                                    case 15:
                                        playerSprite = 19;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 5:
                                killsToGrow += 5;
                                switch (playerSprite) {
                                    case 16:
                                        playerSprite = 20;
                                        break;
                                    case 17:
                                        playerSprite = 21;
                                        break;
                                    case 18:
                                        playerSprite = 22;
                                        break;
                                    case 19:
                                        playerSprite = 23;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 6:
                                finalStage = true;
                                switch (playerSprite) {
                                    case 20:
                                        playerSprite = 24;
                                        break;
                                    case 21:
                                        playerSprite = 24;
                                        break;
                                    case 22:
                                        playerSprite = 25;
                                        break;
                                    case 23:
                                        playerSprite = 25;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        // Width and height are re-read only here and in loadLevel, and the
                        // collision tests use them.
                        playerWidth = playerImages[playerSprite].getWidth();
                        playerHeight = playerImages[playerSprite].getHeight();
                        growthStage++;
                    }
                }
                // scroll the layers at their own speeds
                sceneryLayer[0][1] += frontScroll;
                // Layer x values are shifted on every game frame; the shifts are zero when nothing
                // scrolls.
                sceneryLayer[1][1] += frontScroll;
                sceneryLayer[2][1] += frontScroll;
                sceneryLayer[3][1] += midScroll;
                itemLayer[0][1] += midScroll;
                itemLayer[1][1] += midScroll;
                itemLayer[2][1] += midScroll;
                itemLayer[3][1] += frontScroll;
                itemLayer[4][1] += frontScroll;
                sceneryLayer[4][1] += backScroll;
                sceneryLayer[5][1] += backScroll;
                sceneryLayer[6][1] += backScroll;
                backWaveX[0] += backScroll;
                backWaveX[1] += backScroll;
                backWaveX[2] += backScroll;
                backWaveX[3] += backScroll;
                waveX[0] += frontScroll;
                waveX[1] += frontScroll;
                waveX[2] += frontScroll;
                waveX[3] += frontScroll;
                // make the player blink while invulnerable
                if (invulnerable) {
                    // The final stage has no blink sprites, so only its timer runs.
                    if (blinkToggle) {
                        if (!finalStage) {
                            playerSprite++;
                        }
                        blinkToggle = false;
                    } else {
                        if (!finalStage) {
                            playerSprite--;
                        }
                        blinkToggle = true;
                        // Invulnerability ends only on a frame that has just restored the normal
                        // sprite, so it never ends on a blink sprite. With the timer at 40 it
                        // lasts about 41 frames.
                        if (blinkTimer <= 0) {
                            invulnerable = false;
                            shieldShown = false;
                            blinkTimer = 40;
                        }
                    }
                    // The timer falls once per frame and can go below 0 before a restoring frame
                    // ends the invulnerability.
                    blinkTimer--;
                }
                // drop the player in at the start of the level
                if (entering) {
                    // Entry drop at 4 px per frame: from -5 at level start to entryY 80 takes
                    // about 22 frames, after which the keys steer.
                    if (playerY < entryY) {
                        playerDy = 4;
                    } else {
                        playerDy = 0;
                        entering = false;
                        playerReady = true;
                    }
                }
                playerX += playerDx;
                playerY += playerDy;
                drawScene(g);
                // fully grown: level ends once the target score is reached
                if (growthStage > 6) {
                    // Once fully grown, the target is set a single time; reaching full growth with
                    // a score of 340 on level 1 sets it to 440.
                    if (!targetSet) {
                        targetScore = score + levelScoreGoal;
                        targetSet = true;
                    }
                    // The level ends on the frame the counted-up score reaches the target, even if
                    // pendingScore is still ahead of it.
                    if (score >= targetScore) {
                        // Before the last level this shows page 9 and saves progress and best
                        // score. On the last level it shows page 10, saves the best score and
                        // deletes the progress.
                        if (level < levelCount) {
                            screen = SCREEN_MENU;
                            contents = 9;
                            if (level > savedLevel) {
                                progress[0] = level;
                                progress[1] = score;
                                saveProgress(progress);
                            }
                            if (score > bestScore) {
                                bestScore = score;
                                saveSettings();
                            }
                            // The screen was switched to the menu before this snapshot, so the
                            // backdrop shows scenery without sprites.
                            drawScene(bufferGraphics);
                            transitionActive = true;
                        } else {
                            screen = SCREEN_MENU;
                            contents = 10;
                            if (score > bestScore) {
                                bestScore = score;
                                saveSettings();
                            }
                            // Winning removes the saved progress, so the next start offers no
                            // continue.
                            try {
                                RecordStore.deleteRecordStore(progressStoreName);
                            } catch (Exception e) {
                            }
                            paused = false;
                            drawScene(bufferGraphics);
                            transitionActive = true;
                        }
                    }
                }
                // shield icon
                if (shieldShown && !finalStage) {
                    // The shield icon shows steadily while more than 20 frames remain, then
                    // alternates with items[27] every frame.
                    if (blinkTimer > 20) {
                        g.drawImage(items[0], playerStartX, 2, ANCHOR);
                    } else if (blinkToggle) {
                        g.drawImage(items[0], playerStartX, 2, ANCHOR);
                    } else {
                        g.drawImage(items[27], playerStartX, 2, ANCHOR);
                    }
                }
                // remaining lives
                switch (lives) {
                    // Lives are drawn as up to three icons, 13 px apart from x 2; a count of 0 or
                    // above 3 draws none.
                    case 1:
                        g.drawImage(items[1], 2, 2, ANCHOR);
                        break;
                    case 2:
                        g.drawImage(items[1], 2, 2, ANCHOR);
                        g.drawImage(items[1], 15, 2, ANCHOR);
                        break;
                    case 3:
                        g.drawImage(items[1], 2, 2, ANCHOR);
                        g.drawImage(items[1], 15, 2, ANCHOR);
                        g.drawImage(items[1], 28, 2, ANCHOR);
                        break;
                    default:
                        break;
                }
                // Score counts up 1 per frame toward pendingScore, so a 22-point fish takes 22
                // frames, about 1.1 s, to show.
                if (pendingScore > score) {
                    score++;
                }
                // draw score
                if (score < 10) {
                    // Pads to five digits, so 42 becomes "00042" and charAt(0) to charAt(4) are
                    // valid for any non-negative score.
                    scoreText = "0000" + score;
                } else if (score < 100 && score > 9) {
                    scoreText = "000" + score;
                } else if (score >= 100 && score < 1000) {
                    scoreText = "00" + score;
                } else if (score >= 1000 && score < 10000) {
                    scoreText = "0" + score;
                } else if (score >= 10000) {
                    scoreText = "" + score;
                }
                // Draws right to left from x 118, 7 px per digit: for "00042" the 2 lands at 118,
                // the 4 at 111, and the zeros at 104, 97 and 90. Each character matches exactly
                // one entry of digits, so each place gets one image.
                int digitX = 118;
                for (int i = 4; i >= 0; i--) {
                    char ch = scoreText.charAt(i);
                    for (int j = 9; j >= 0; j--) {
                        if (ch == digits[j]) {
                            g.drawImage(num[j], digitX, 2, ANCHOR);
                            digitX -= 7;
                        }
                    }
                }
                break;
            }
            case SCREEN_MENU:
                switch (contents) {
                    case 0: { // main menu
                        // Main menu content is drawn only when no transition is running or
                        // covering the screen; until then only the tiles and the backdrop appear.
                        if (!transitionActive && !transitionCovered) {
                            g.drawImage(menuImages[4], 0, 0, ANCHOR);
                            // The sound question takes the place of the menu until it is answered.
                            if (askSound) {
                                String text = "enable sound";
                                int textX = 28;
                                // Text is drawn glyph by glyph: each character is looked up in
                                // letters, its font image is drawn at the pen, and the pen moves 6
                                // px. The same loop draws every text on these pages.
                                for (int i = 0; i < text.length(); i++) {
                                    char ch = text.charAt(i);
                                    for (int j = 0; j < letters.length; j++) {
                                        if (ch == letters[j]) {
                                            if (ch != ' ') {
                                                g.drawImage(font[j], textX, 76, ANCHOR);
                                            }
                                            textX += 6;
                                        }
                                    }
                                }
                                text = "yes*";
                                textX = 2;
                                for (int i = 0; i < text.length(); i++) {
                                    char ch = text.charAt(i);
                                    for (int j = 0; j < letters.length; j++) {
                                        if (ch == letters[j]) {
                                            if (ch != ' ') {
                                                g.drawImage(font[j], textX, 147, ANCHOR);
                                            }
                                            textX += 6;
                                        }
                                    }
                                }
                                text = "no#";
                                textX = 107;
                                for (int i = 0; i < text.length(); i++) {
                                    char ch = text.charAt(i);
                                    for (int j = 0; j < letters.length; j++) {
                                        if (ch == letters[j]) {
                                            if (ch != ' ') {
                                                g.drawImage(font[j], textX, 147, ANCHOR);
                                            }
                                            textX += 6;
                                        }
                                    }
                                }
                            } else {
                                // Seven rows from y 38, 12 px apart, matching menuCursorY.
                                int textX = 46;
                                int textY = 38;
                                String[] lines = {"new game", "continue", "options", "top score", "controls", "help",
                                        "about"};
                                for (int line = 0; line < lines.length; line++) {
                                    for (int i = 0; i < lines[line].length(); i++) {
                                        char ch = lines[line].charAt(i);
                                        for (int j = 0; j < letters.length; j++) {
                                            if (ch == letters[j]) {
                                                if (ch != ' ') {
                                                    g.drawImage(font[j], textX, textY, ANCHOR);
                                                }
                                                textX += 6;
                                            }
                                        }
                                    }
                                    textY += 12;
                                    textX = 46;
                                }
                                // grey out continue while there is no game to continue
                                if (!paused) {
                                    // menuImages[3] covers the continue row while there is nothing
                                    // to continue.
                                    g.drawImage(menuImages[3], 46, 50, ANCHOR);
                                }
                                g.drawImage(menuImages[0], 22, menuCursorY, ANCHOR);
                                String text = "select*";
                                textX = 2;
                                for (int i = 0; i < text.length(); i++) {
                                    char ch = text.charAt(i);
                                    for (int j = 0; j < letters.length; j++) {
                                        if (ch == letters[j]) {
                                            if (ch != ' ') {
                                                g.drawImage(font[j], textX, 147, ANCHOR);
                                            }
                                            textX += 6;
                                        }
                                    }
                                }
                                text = "quit#";
                                textX = 95;
                                for (int i = 0; i < text.length(); i++) {
                                    char ch = text.charAt(i);
                                    for (int j = 0; j < letters.length; j++) {
                                        if (ch == letters[j]) {
                                            if (ch != ' ') {
                                                g.drawImage(font[j], textX, 147, ANCHOR);
                                            }
                                            textX += 6;
                                        }
                                    }
                                }
                                // The music starts here, once the question has been answered and
                                // the menu is visible, and does not start again until
                                // menuMusicPending is set.
                                if (musicOn && menuMusicPending) {
                                    menuMusicPending = false;
                                    try {
                                        menuMusic.start();
                                    } catch (Exception e) {
                                    }
                                    System.gc();
                                }
                            }
                        }
                        // While the screen is covered the backdrop is drawn, so the opening tiles
                        // reveal it. When the transition ends, the covered flag clears and the
                        // menu content returns on the next frame.
                        if (transitionCovered) {
                            g.drawImage(menuImages[4], 0, 0, ANCHOR);
                            if (!transitionActive) {
                                transitionCovered = false;
                            }
                        }
                        if (transitionActive) {
                            doTilePass(g);
                        }
                        break;
                    }
                    case 1: { // options
                        // Option rows start at y 50, 12 px apart, with their on or off marks at x
                        // 80.
                        g.drawImage(menuImages[4], 0, 0, ANCHOR);
                        int textX = 46;
                        int textY = 50;
                        String[] lines = {"music", "sound", "vibra", "blood"};
                        for (int line = 0; line < lines.length; line++) {
                            for (int i = 0; i < lines[line].length(); i++) {
                                char ch = lines[line].charAt(i);
                                for (int j = 0; j < letters.length; j++) {
                                    if (ch == letters[j]) {
                                        if (ch != ' ') {
                                            g.drawImage(font[j], textX, textY, ANCHOR);
                                        }
                                        textX += 6;
                                    }
                                }
                            }
                            textY += 12;
                            textX = 46;
                        }
                        // Each option row shows menuImages[1] when the option is on and
                        // menuImages[2] when it is off.
                        if (musicOn) {
                            g.drawImage(menuImages[1], 80, 50, ANCHOR);
                        } else {
                            g.drawImage(menuImages[2], 80, 50, ANCHOR);
                        }
                        if (soundOn) {
                            g.drawImage(menuImages[1], 80, 62, ANCHOR);
                        } else {
                            g.drawImage(menuImages[2], 80, 62, ANCHOR);
                        }
                        if (vibraOn) {
                            g.drawImage(menuImages[1], 80, 74, ANCHOR);
                        } else {
                            g.drawImage(menuImages[2], 80, 74, ANCHOR);
                        }
                        if (bloodOn) {
                            g.drawImage(menuImages[1], 80, 86, ANCHOR);
                        } else {
                            g.drawImage(menuImages[2], 80, 86, ANCHOR);
                        }
                        g.drawImage(menuImages[0], 22, optionsCursorY, ANCHOR);
                        String text = "select*";
                        textX = 2;
                        for (int i = 0; i < text.length(); i++) {
                            char ch = text.charAt(i);
                            for (int j = 0; j < letters.length; j++) {
                                if (ch == letters[j]) {
                                    if (ch != ' ') {
                                        g.drawImage(font[j], textX, 147, ANCHOR);
                                    }
                                    textX += 6;
                                }
                            }
                        }
                        text = "back#";
                        textX = 95;
                        for (int i = 0; i < text.length(); i++) {
                            char ch = text.charAt(i);
                            for (int j = 0; j < letters.length; j++) {
                                if (ch == letters[j]) {
                                    if (ch != ' ') {
                                        g.drawImage(font[j], textX, 147, ANCHOR);
                                    }
                                    textX += 6;
                                }
                            }
                        }
                        break;
                    }
                    case 2: { // controls
                        g.drawImage(menuImages[4], 0, 0, ANCHOR);
                        int textX = 30;
                        int textY = 46;
                        String[] lines = {"joystick or:", "- up", "- down", "- right", "- left"};
                        for (int line = 0; line < lines.length; line++) {
                            for (int i = 0; i < lines[line].length(); i++) {
                                char ch = lines[line].charAt(i);
                                for (int j = 0; j < letters.length; j++) {
                                    if (ch == letters[j]) {
                                        if (ch != ' ') {
                                            g.drawImage(font[j], textX, textY, ANCHOR);
                                        }
                                        textX += 6;
                                    }
                                }
                            }
                            textY += 12;
                            textX = 45;
                        }
                        // key numbers in front of the directions
                        String[] keys = {" ", "2", "8", "6", "4"};
                        // The key digits are drawn in front of the lines with the digit images,
                        // since the letter table has no digits; the first line's space matches no
                        // digit and draws nothing.
                        int keyX = 30;
                        int keyY = 46;
                        for (int line = 0; line < keys.length; line++) {
                            for (int i = 0; i < keys[line].length(); i++) {
                                char ch = keys[line].charAt(i);
                                for (int j = 0; j < digits.length; j++) {
                                    char digit = digits[j];
                                    if (ch == digit) {
                                        if (digit != ' ') {
                                            g.drawImage(num[j], keyX, keyY, ANCHOR);
                                        }
                                        keyX += 6;
                                    }
                                }
                            }
                            keyY += 12;
                            keyX = 30;
                        }
                        String text = "back#";
                        textX = 95;
                        for (int i = 0; i < text.length(); i++) {
                            char ch = text.charAt(i);
                            for (int j = 0; j < letters.length; j++) {
                                if (ch == letters[j]) {
                                    if (ch != ' ') {
                                        g.drawImage(font[j], textX, 147, ANCHOR);
                                    }
                                    textX += 6;
                                }
                            }
                        }
                        break;
                    }
                    case 3: { // help
                        g.drawImage(menuImages[4], 0, 0, ANCHOR);
                        int textX = 25;
                        int textY = 46;
                        String[] lines = {"keep clear of", "fishes that", "bigger than you.", "eat", "those",
                                "that smaller."};
                        for (int line = 0; line < lines.length; line++) {
                            for (int i = 0; i < lines[line].length(); i++) {
                                char ch = lines[line].charAt(i);
                                for (int j = 0; j < letters.length; j++) {
                                    if (ch == letters[j]) {
                                        if (ch != ' ') {
                                            g.drawImage(font[j], textX, textY, ANCHOR);
                                        }
                                        textX += 6;
                                    }
                                }
                            }
                            textY += 12;
                            textX = 25;
                        }
                        String text = "back#";
                        textX = 95;
                        for (int i = 0; i < text.length(); i++) {
                            char ch = text.charAt(i);
                            for (int j = 0; j < letters.length; j++) {
                                if (ch == letters[j]) {
                                    if (ch != ' ') {
                                        g.drawImage(font[j], textX, 147, ANCHOR);
                                    }
                                    textX += 6;
                                }
                            }
                        }
                        break;
                    }
                    case 4: { // about
                        // About text uses the same glyph loop, so characters outside the letter
                        // table leave no mark and take no space.
                        g.drawImage(menuImages[4], 0, 0, ANCHOR);
                        int textX = 25;
                        int textY = 33;
                        String[] lines = {"aqualife", "version 1.0", "j.smith", "p.jones", "r.brown",
                                "t.green", "sample co."};
                        for (int line = 0; line < lines.length; line++) {
                            for (int i = 0; i < lines[line].length(); i++) {
                                char ch = lines[line].charAt(i);
                                for (int j = 0; j < letters.length; j++) {
                                    if (ch == letters[j]) {
                                        if (ch != ' ') {
                                            g.drawImage(font[j], textX, textY, ANCHOR);
                                        }
                                        textX += 6;
                                    }
                                }
                            }
                            textY += 12;
                            textX = 25;
                        }
                        // digits are drawn separately, the font has none
                        g.drawImage(num[2], 87, 105, ANCHOR);
                        g.drawImage(num[0], 94, 105, ANCHOR);
                        g.drawImage(num[0], 101, 105, ANCHOR);
                        g.drawImage(num[5], 108, 105, ANCHOR);
                        g.drawImage(num[1], 68, 45, ANCHOR);
                        g.drawImage(num[0], 80, 45, ANCHOR);
                        String text = "back#";
                        textX = 95;
                        for (int i = 0; i < text.length(); i++) {
                            char ch = text.charAt(i);
                            for (int j = 0; j < letters.length; j++) {
                                if (ch == letters[j]) {
                                    if (ch != ' ') {
                                        g.drawImage(font[j], textX, 147, ANCHOR);
                                    }
                                    textX += 6;
                                }
                            }
                        }
                        break;
                    }
                    case 5: // level intro
                        // Level intro. The first frame draws the current backdrop with the level
                        // number, later frames load the level, and frame 20 starts the tile
                        // transition.
                        if (!levelTitleShown) {
                            g.drawImage(menuImages[4], 0, 0, ANCHOR);
                            String text = "level";
                            int textX = 46;
                            for (int i = 0; i < text.length(); i++) {
                                char ch = text.charAt(i);
                                for (int j = 0; j < letters.length; j++) {
                                    if (ch == letters[j]) {
                                        if (ch != ' ') {
                                            g.drawImage(font[j], textX, 76, ANCHOR);
                                        }
                                        textX += 6;
                                    }
                                }
                            }
                            switch (level) {
                                case 1:
                                    g.drawImage(num[1], 80, 76, ANCHOR);
                                    break;
                                case 2:
                                    g.drawImage(num[2], 80, 76, ANCHOR);
                                    break;
                                case 3:
                                    g.drawImage(num[3], 80, 76, ANCHOR);
                                    break;
                                default:
                                    break;
                            }
                            introCounter = 0;
                            levelTitleShown = true;
                        } else if (!levelLoaded) {
                            // Loading happens on the second frame, after the title is on screen.
                            // With needBuffer set, loadLevel replaces the backdrop with a new
                            // buffer painted with the level.
                            loadLevel(level);
                        }
                        // After 20 frames, about 1 s at 50 ms, the transition into the game
                        // begins.
                        if (introCounter == 20) {
                            transitionActive = true;
                        }
                        introCounter++;
                        // While covered, the backdrop, which now holds the loaded level, is shown;
                        // the frame after the tiles finish hands over to the game screen.
                        if (transitionCovered) {
                            g.drawImage(menuImages[4], 0, 0, ANCHOR);
                            if (!transitionActive) {
                                // the level starts here
                                transitionCovered = false;
                                screen = SCREEN_GAME;
                                contents = 0;
                                // The cursor is placed on continue, so the menu reached by pausing
                                // highlights it.
                                menuCursorY = 50;
                                menuPos = 1;
                            }
                        }
                        if (transitionActive) {
                            doTilePass(g);
                        }
                        break;
                    case 7: // logo intro, one letter per frame
                        // Logo intro at 200 ms per step. Step 0 fills the background and draws
                        // logo[0], and steps 1 to 12 each add one image, some images reused at
                        // several positions. Steps 13 and 15 add nothing.
                        switch (introCounter) {
                            case 0:
                                g.setColor(108, 166, 209);
                                g.fillRect(0, 0, scrW, scrH);
                                g.drawImage(logo[0], 11, 57, ANCHOR);
                                break;
                            case 1:
                                g.drawImage(logo[4], 11, 105, ANCHOR);
                                break;
                            case 2:
                                g.drawImage(logo[5], 19, 106, ANCHOR);
                                break;
                            case 3:
                                g.drawImage(logo[7], 30, 105, ANCHOR);
                                break;
                            case 4:
                                g.drawImage(logo[3], 40, 106, ANCHOR);
                                break;
                            case 5:
                                g.drawImage(logo[6], 51, 106, ANCHOR);
                                break;
                            case 6:
                                g.drawImage(logo[1], 62, 106, ANCHOR);
                                break;
                            case 7:
                                g.drawImage(logo[2], 73, 106, ANCHOR);
                                break;
                            case 8:
                                g.drawImage(logo[7], 84, 105, ANCHOR);
                                break;
                            case 9:
                                g.drawImage(logo[4], 94, 105, ANCHOR);
                                break;
                            case 10:
                                g.drawImage(logo[8], 102, 106, ANCHOR);
                                break;
                            case 11:
                                g.drawImage(logo[3], 113, 106, ANCHOR);
                                break;
                            case 12:
                                g.drawImage(logo[9], 41, 87, ANCHOR);
                                break;
                            case 14:
                                try {
                                    // Step 14 loads the backdrop picture into menuImages[4] and
                                    // sets needBuffer, so the loadLevel at step 16 replaces it
                                    // with the buffer.
                                    menuImages[4] = Image.createImage("/s.aga");
                                    g.drawImage(menuImages[4], 0, 0, ANCHOR);
                                } catch (Exception e) {
                                }
                                needBuffer = true;
                                break;
                            case 16:
                                // Step 16 switches to 50 ms frames, reads the stored options and
                                // progress, frees the logo, and loads level 1, whose scenery
                                // becomes the main menu backdrop.
                                frameDelay = 50L;
                                loadSettings();
                                loadProgress();
                                releaseLogo();
                                level = 1;
                                loadLevel(level);
                                break;
                            case 17:
                                // Step 17 opens the main menu; transitionActive is still true from
                                // the constructor, so the menu opens with the tiles.
                                contents = 0;
                                break;
                            default:
                                break;
                        }
                        introCounter++;
                        break;
                    case 8: // game over
                        levelLoaded = false;
                        paused = false;
                        if (!transitionActive && !transitionCovered) {
                            g.drawImage(menuImages[4], 0, 0, ANCHOR);
                            String text = "game over";
                            int textX = 35;
                            for (int i = 0; i < text.length(); i++) {
                                char ch = text.charAt(i);
                                for (int j = 0; j < letters.length; j++) {
                                    if (ch == letters[j]) {
                                        if (ch != ' ') {
                                            g.drawImage(font[j], textX, 76, ANCHOR);
                                        }
                                        textX += 6;
                                    }
                                }
                            }
                            text = "menu#";
                            textX = 95;
                            for (int i = 0; i < text.length(); i++) {
                                char ch = text.charAt(i);
                                for (int j = 0; j < letters.length; j++) {
                                    if (ch == letters[j]) {
                                        if (ch != ' ') {
                                            g.drawImage(font[j], textX, 147, ANCHOR);
                                        }
                                        textX += 6;
                                    }
                                }
                            }
                            // The jingle starts at most once per visit, and only when sound is on;
                            // loadLevel clears jinglePlayed.
                            if (soundOn && !jinglePlayed) {
                                jinglePlayed = true;
                                try {
                                    jingle.start();
                                } catch (Exception e) {
                                }
                            }
                        }
                        if (transitionCovered) {
                            g.drawImage(menuImages[4], 0, 0, ANCHOR);
                            if (!transitionActive) {
                                transitionCovered = false;
                            }
                        }
                        if (transitionActive) {
                            doTilePass(g);
                        }
                        break;
                    case 9: // level completed
                        levelLoaded = false;
                        if (!transitionActive && !transitionCovered) {
                            // First stage shows the level's score and the prize prompt; keyPressed
                            // switches to the picture.
                            if (!showingPrize) {
                                levelLoaded = false;
                                g.drawImage(menuImages[4], 0, 0, ANCHOR);
                                String text = "level completed";
                                int textX = 19;
                                for (int i = 0; i < text.length(); i++) {
                                    char ch = text.charAt(i);
                                    for (int j = 0; j < letters.length; j++) {
                                        if (ch == letters[j]) {
                                            if (ch != ' ') {
                                                g.drawImage(font[j], textX, 66, ANCHOR);
                                            }
                                            textX += 6;
                                        }
                                    }
                                }
                                text = "your score:";
                                textX = 31;
                                for (int i = 0; i < text.length(); i++) {
                                    char ch = text.charAt(i);
                                    for (int j = 0; j < letters.length; j++) {
                                        if (ch == letters[j]) {
                                            if (ch != ' ') {
                                                g.drawImage(font[j], textX, 78, ANCHOR);
                                            }
                                            textX += 6;
                                        }
                                    }
                                }
                                // The score comes from scoreText as built in the last game frame.
                                int digitX = 73;
                                for (int i = 4; i >= 0; i--) {
                                    char ch = scoreText.charAt(i);
                                    for (int j = 9; j >= 0; j--) {
                                        if (ch == digits[j]) {
                                            g.drawImage(num[j], digitX, 92, ANCHOR);
                                            digitX -= 7;
                                        }
                                    }
                                }
                                text = "prize#";
                                textX = 89;
                                for (int i = 0; i < text.length(); i++) {
                                    char ch = text.charAt(i);
                                    for (int j = 0; j < letters.length; j++) {
                                        if (ch == letters[j]) {
                                            if (ch != ' ') {
                                                g.drawImage(font[j], textX, 147, ANCHOR);
                                            }
                                            textX += 6;
                                        }
                                    }
                                }
                                if (soundOn && !jinglePlayed) {
                                    jinglePlayed = true;
                                    try {
                                        jingle.start();
                                    } catch (Exception e) {
                                    }
                                }
                            } else {
                                // Second stage shows the prize picture that keyPressed loaded,
                                // with the play prompt.
                                g.drawImage(menuImages[4], 0, 0, ANCHOR);
                                String text = "play#";
                                int textX = 95;
                                for (int i = 0; i < text.length(); i++) {
                                    char ch = text.charAt(i);
                                    for (int j = 0; j < letters.length; j++) {
                                        if (ch == letters[j]) {
                                            if (ch != ' ') {
                                                g.drawImage(font[j], textX, 147, ANCHOR);
                                            }
                                            textX += 6;
                                        }
                                    }
                                }
                            }
                        }
                        if (transitionCovered) {
                            g.drawImage(menuImages[4], 0, 0, ANCHOR);
                            if (!transitionActive) {
                                transitionCovered = false;
                            }
                        }
                        if (transitionActive) {
                            doTilePass(g);
                        }
                        break;
                    case 10: // game won
                        // Clearing gameStarted makes any later continue take the reload path.
                        gameStarted = false;
                        paused = false;
                        if (!transitionActive && !transitionCovered) {
                            if (!showingPrize) {
                                g.drawImage(menuImages[4], 0, 0, ANCHOR);
                                String text = "congratulation";
                                int textX = 20;
                                for (int i = 0; i < text.length(); i++) {
                                    char ch = text.charAt(i);
                                    for (int j = 0; j < letters.length; j++) {
                                        if (ch == letters[j]) {
                                            if (ch != ' ') {
                                                g.drawImage(font[j], textX, 66, ANCHOR);
                                            }
                                            textX += 6;
                                        }
                                    }
                                }
                                text = "you win";
                                textX = 43;
                                for (int i = 0; i < text.length(); i++) {
                                    char ch = text.charAt(i);
                                    for (int j = 0; j < letters.length; j++) {
                                        if (ch == letters[j]) {
                                            if (ch != ' ') {
                                                g.drawImage(font[j], textX, 78, ANCHOR);
                                            }
                                            textX += 6;
                                        }
                                    }
                                }
                                text = "your score:";
                                textX = 31;
                                for (int i = 0; i < text.length(); i++) {
                                    char ch = text.charAt(i);
                                    for (int j = 0; j < letters.length; j++) {
                                        if (ch == letters[j]) {
                                            if (ch != ' ') {
                                                g.drawImage(font[j], textX, 90, ANCHOR);
                                            }
                                            textX += 6;
                                        }
                                    }
                                }
                                int digitX = 73;
                                for (int i = 4; i >= 0; i--) {
                                    char ch = scoreText.charAt(i);
                                    for (int j = 9; j >= 0; j--) {
                                        if (ch == digits[j]) {
                                            g.drawImage(num[j], digitX, 102, ANCHOR);
                                            digitX -= 7;
                                        }
                                    }
                                }
                                text = "show#";
                                textX = 95;
                                for (int i = 0; i < text.length(); i++) {
                                    char ch = text.charAt(i);
                                    for (int j = 0; j < letters.length; j++) {
                                        if (ch == letters[j]) {
                                            if (ch != ' ') {
                                                g.drawImage(font[j], textX, 147, ANCHOR);
                                            }
                                            textX += 6;
                                        }
                                    }
                                }
                                if (soundOn && !jinglePlayed) {
                                    jinglePlayed = true;
                                    try {
                                        jingle.start();
                                    } catch (Exception e) {
                                    }
                                }
                            } else {
                                // slide show of the level pictures
                                if (!slideLoaded) {
                                    // Slideshow. A new slide loads on the frame after the previous
                                    // one has finished resting, and only the prompt is drawn on
                                    // that loading frame.
                                    menuImages[4] = null;
                                    System.gc();
                                    slideLoaded = true;
                                    // Indexes 0, 1, 2 and 3 load the pictures from 4.aga, 1.aga,
                                    // 2.aga and 3.aga, alternating between entering from the right
                                    // and from the left. Each slide starts one screen width off
                                    // and moves 4 px per frame, reaching 0 in 32 frames.
                                    switch (slideIndex) {
                                        case 0:
                                            try {
                                                menuImages[4] = Image.createImage("/4.aga");
                                            } catch (Exception e) {
                                            }
                                            slideSpeed = -4;
                                            slideX = scrW;
                                            slideIndex = 1;
                                            break;
                                        case 1:
                                            try {
                                                menuImages[4] = Image.createImage("/1.aga");
                                            } catch (Exception e) {
                                            }
                                            slideSpeed = 4;
                                            slideX = -scrW;
                                            slideIndex = 2;
                                            break;
                                        case 2:
                                            try {
                                                menuImages[4] = Image.createImage("/2.aga");
                                            } catch (Exception e) {
                                            }
                                            slideSpeed = -4;
                                            slideX = scrW;
                                            slideIndex = 3;
                                            break;
                                        case 3:
                                            try {
                                                menuImages[4] = Image.createImage("/3.aga");
                                            } catch (Exception e) {
                                            }
                                            slideSpeed = 4;
                                            slideX = -scrW;
                                            slideIndex = 0;
                                            break;
                                        default:
                                            break;
                                    }
                                    needBuffer = true;
                                    System.gc();
                                    // The first slide is placed at x 0 with no slide-in, and
                                    // slideIndex 1 makes the next slide the first level picture.
                                    if (firstSlide) {
                                        firstSlide = false;
                                        slideIndex = 1;
                                        slideX = 0;
                                    }
                                    slidePause = 0;
                                } else {
                                    // A slide moves until x is exactly 0, which 4 px steps reach
                                    // from 128, then rests 11 frames before the next load.
                                    if (slideX != 0) {
                                        slideX += slideSpeed;
                                    } else {
                                        slidePause++;
                                        if (slidePause > 10) {
                                            slideLoaded = false;
                                        }
                                    }
                                    g.drawImage(menuImages[4], slideX, 0, ANCHOR);
                                }
                                String text = "menu#";
                                int textX = 95;
                                for (int i = 0; i < text.length(); i++) {
                                    char ch = text.charAt(i);
                                    for (int j = 0; j < letters.length; j++) {
                                        if (ch == letters[j]) {
                                            if (ch != ' ') {
                                                g.drawImage(font[j], textX, 147, ANCHOR);
                                            }
                                            textX += 6;
                                        }
                                    }
                                }
                            }
                        }
                        if (transitionCovered) {
                            g.drawImage(menuImages[4], 0, 0, ANCHOR);
                            if (!transitionActive) {
                                transitionCovered = false;
                            }
                        }
                        if (transitionActive) {
                            doTilePass(g);
                        }
                        break;
                    case 11: { // top score
                        g.drawImage(menuImages[4], 0, 0, ANCHOR);
                        String text = "best score:";
                        int textX = 31;
                        for (int i = 0; i < text.length(); i++) {
                            char ch = text.charAt(i);
                            for (int j = 0; j < letters.length; j++) {
                                if (ch == letters[j]) {
                                    if (ch != ' ') {
                                        g.drawImage(font[j], textX, 68, ANCHOR);
                                    }
                                    textX += 6;
                                }
                            }
                        }
                        if (bestScore < 10) {
                            text = "0000" + bestScore;
                        } else if (bestScore < 100 && bestScore > 9) {
                            text = "000" + bestScore;
                        } else if (bestScore >= 100 && bestScore < 1000) {
                            text = "00" + bestScore;
                        } else if (bestScore >= 1000 && bestScore < 10000) {
                            text = "0" + bestScore;
                        } else if (bestScore >= 10000) {
                            text = "" + bestScore;
                        }
                        int digitX = 73;
                        for (int i = 4; i >= 0; i--) {
                            char ch = text.charAt(i);
                            for (int j = 9; j >= 0; j--) {
                                if (ch == digits[j]) {
                                    g.drawImage(num[j], digitX, 80, ANCHOR);
                                    digitX -= 7;
                                }
                            }
                        }
                        text = "back#";
                        textX = 95;
                        for (int i = 0; i < text.length(); i++) {
                            char ch = text.charAt(i);
                            for (int j = 0; j < letters.length; j++) {
                                if (ch == letters[j]) {
                                    if (ch != ' ') {
                                        g.drawImage(font[j], textX, 147, ANCHOR);
                                    }
                                    textX += 6;
                                }
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Only menuMusic registers this listener, so only the menu music restarts at its end, and only
     * while musicOn is set.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        // loop the music
        if (musicOn && event == PlayerListener.END_OF_MEDIA) {
            try {
                player.start();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Loads the images and layout of a level and resets the player.
     */
    private void loadLevel(int levelNumber) {
        // With needBuffer set, the picture in menuImages[4] is dropped and a blank mutable image
        // of screen size replaces it, and bufferGraphics draws into that image from then on.
        if (needBuffer) {
            menuImages[4] = null;
            System.gc();
            menuImages[4] = Image.createImage(scrW, scrH);
            bufferGraphics = menuImages[4].getGraphics();
            needBuffer = false;
        }
        // The previous level's scenery and fish images are released and a collection requested
        // before the new ones are decoded, so the old ones can be reclaimed first.
        for (int i = 0; i < scenery.length; i++) {
            scenery[i] = null;
        }
        for (int i = 0; i < fishImages.length; i++) {
            fishImages[i] = null;
        }
        System.gc();
        // Each case decodes the scenery, fish and tile slices from that level's resources and then
        // sets its layout; a read failure skips the rest of that case's images.
        switch (levelNumber) {
            case 1:
                try {
                    int read;
                    InputStream sceneryStream = getClass().getResourceAsStream("/g1.aga");
                    ByteArrayOutputStream sceneryBytes = new ByteArrayOutputStream();
                    while ((read = sceneryStream.read()) != -1) {
                        sceneryBytes.write(read);
                    }
                    sceneryStream.close();
                    byte[] sceneryData = sceneryBytes.toByteArray();
                    scenery[0] = Image.createImage(sceneryData, 90, 614);
                    scenery[1] = Image.createImage(sceneryData, 704, 612);
                    scenery[2] = Image.createImage(sceneryData, 1316, 606);
                    scenery[3] = Image.createImage(sceneryData, 1922, 601);
                    scenery[4] = Image.createImage(sceneryData, 2523, 396);
                    scenery[5] = Image.createImage(sceneryData, 2919, 326);
                    scenery[6] = Image.createImage(sceneryData, 3245, 267);
                    scenery[7] = Image.createImage(sceneryData, 3512, 357);
                    System.gc();

                    InputStream fishStream = getClass().getResourceAsStream("/e1.aga");
                    ByteArrayOutputStream fishBytes = new ByteArrayOutputStream();
                    while ((read = fishStream.read()) != -1) {
                        fishBytes.write(read);
                    }
                    fishStream.close();
                    byte[] fishData = fishBytes.toByteArray();
                    fishImages[0] = Image.createImage(fishData, 90, 214);
                    fishImages[1] = Image.createImage(fishData, 304, 216);
                    fishImages[2] = Image.createImage(fishData, 520, 247);
                    fishImages[3] = Image.createImage(fishData, 767, 248);
                    fishImages[4] = Image.createImage(fishData, 1015, 292);
                    fishImages[5] = Image.createImage(fishData, 1307, 288);
                    fishImages[6] = Image.createImage(fishData, 1595, 364);
                    fishImages[7] = Image.createImage(fishData, 1959, 369);
                    fishImages[8] = Image.createImage(fishData, 2328, 520);
                    fishImages[9] = Image.createImage(fishData, 2848, 518);
                    System.gc();

                    InputStream tileStream = getClass().getResourceAsStream("/t1.aga");
                    ByteArrayOutputStream tileBytes = new ByteArrayOutputStream();
                    while ((read = tileStream.read()) != -1) {
                        tileBytes.write(read);
                    }
                    tileStream.close();
                    byte[] tileData = tileBytes.toByteArray();
                    tiles[0] = Image.createImage(tileData, 0, 154);
                    tiles[1] = Image.createImage(tileData, 154, 170);
                    tiles[2] = Image.createImage(tileData, 324, 187);
                    tiles[3] = Image.createImage(tileData, 511, 204);
                    tiles[4] = Image.createImage(tileData, 715, 888);
                    System.gc();
                } catch (Exception e) {
                }
                // Kills needed before the first growth: more than 4 on level 1, 8 on level 2 and
                // 12 on level 3.
                killsToGrow = 4;
                // Layout rows {image, x, y}; pieces placed off screen, such as at x -30 or 186,
                // come into view by scrolling.
                sceneryLayer[0][0] = 7;
                sceneryLayer[0][1] = -30;
                sceneryLayer[0][2] = 92;
                sceneryLayer[1][0] = 7;
                sceneryLayer[1][1] = 7;
                sceneryLayer[1][2] = 93;
                sceneryLayer[2][0] = 7;
                sceneryLayer[2][1] = 128;
                sceneryLayer[2][2] = 92;
                sceneryLayer[3][0] = 5;
                sceneryLayer[3][1] = 85;
                sceneryLayer[3][2] = 138;
                sceneryLayer[4][0] = 6;
                sceneryLayer[4][1] = -20;
                sceneryLayer[4][2] = 95;
                sceneryLayer[5][0] = 6;
                sceneryLayer[5][1] = 68;
                sceneryLayer[5][2] = 97;
                sceneryLayer[6][0] = 6;
                sceneryLayer[6][1] = 130;
                sceneryLayer[6][2] = 96;
                itemLayer[0][0] = 20;
                itemLayer[0][1] = 22;
                itemLayer[0][2] = 138;
                itemLayer[1][0] = 20;
                itemLayer[1][1] = 78;
                itemLayer[1][2] = 149;
                itemLayer[2][0] = 19;
                itemLayer[2][1] = 51;
                itemLayer[2][2] = 145;
                itemLayer[3][0] = 6;
                itemLayer[3][1] = -63;
                itemLayer[3][2] = 0;
                itemLayer[4][0] = 6;
                itemLayer[4][1] = 186;
                itemLayer[4][2] = 0;
                // Points needed after full growth: 100, 200 and 300 on levels 1, 2 and 3.
                levelScoreGoal = 100;
                bonusInterval = 40;
                sceneType = 1;
                // Slots 3 and 4 enter from the left, giving three fish from the right and two from
                // the left.
                fishFromRight[3] = false;
                fishFromRight[4] = false;
                break;
            case 2:
                try {
                    int read;
                    InputStream sceneryStream = getClass().getResourceAsStream("/g2.aga");
                    ByteArrayOutputStream sceneryBytes = new ByteArrayOutputStream();
                    while ((read = sceneryStream.read()) != -1) {
                        sceneryBytes.write(read);
                    }
                    sceneryStream.close();
                    byte[] sceneryData = sceneryBytes.toByteArray();
                    scenery[0] = Image.createImage(sceneryData, 90, 548);
                    scenery[1] = Image.createImage(sceneryData, 638, 558);
                    scenery[2] = Image.createImage(sceneryData, 1196, 558);
                    scenery[3] = Image.createImage(sceneryData, 1754, 555);
                    scenery[4] = Image.createImage(sceneryData, 2309, 379);
                    scenery[5] = Image.createImage(sceneryData, 2688, 364);
                    scenery[6] = Image.createImage(sceneryData, 3052, 267);
                    scenery[7] = Image.createImage(sceneryData, 3319, 357);
                    System.gc();

                    InputStream fishStream = getClass().getResourceAsStream("/e2.aga");
                    ByteArrayOutputStream fishBytes = new ByteArrayOutputStream();
                    while ((read = fishStream.read()) != -1) {
                        fishBytes.write(read);
                    }
                    fishStream.close();
                    byte[] fishData = fishBytes.toByteArray();
                    fishImages[0] = Image.createImage(fishData, 90, 218);
                    fishImages[1] = Image.createImage(fishData, 308, 222);
                    fishImages[2] = Image.createImage(fishData, 530, 259);
                    fishImages[3] = Image.createImage(fishData, 789, 259);
                    fishImages[4] = Image.createImage(fishData, 1048, 280);
                    fishImages[5] = Image.createImage(fishData, 1328, 278);
                    fishImages[6] = Image.createImage(fishData, 1606, 253);
                    fishImages[7] = Image.createImage(fishData, 1859, 252);
                    fishImages[8] = Image.createImage(fishData, 2111, 446);
                    fishImages[9] = Image.createImage(fishData, 2557, 438);
                    System.gc();

                    InputStream tileStream = getClass().getResourceAsStream("/t2.aga");
                    ByteArrayOutputStream tileBytes = new ByteArrayOutputStream();
                    while ((read = tileStream.read()) != -1) {
                        tileBytes.write(read);
                    }
                    tileStream.close();
                    byte[] tileData = tileBytes.toByteArray();
                    tiles[0] = Image.createImage(tileData, 0, 154);
                    tiles[1] = Image.createImage(tileData, 154, 170);
                    tiles[2] = Image.createImage(tileData, 324, 187);
                    tiles[3] = Image.createImage(tileData, 511, 204);
                    tiles[4] = Image.createImage(tileData, 715, 887);
                    System.gc();
                } catch (Exception e) {
                }
                killsToGrow = 8;
                sceneryLayer[0][0] = 7;
                sceneryLayer[0][1] = -30;
                sceneryLayer[0][2] = 94;
                sceneryLayer[1][0] = 7;
                sceneryLayer[1][1] = 106;
                sceneryLayer[1][2] = 96;
                sceneryLayer[2][0] = 7;
                sceneryLayer[2][1] = 4;
                sceneryLayer[2][2] = 95;
                sceneryLayer[3][0] = 5;
                sceneryLayer[3][1] = 94;
                sceneryLayer[3][2] = 127;
                sceneryLayer[4][0] = 6;
                sceneryLayer[4][1] = -20;
                sceneryLayer[4][2] = 95;
                sceneryLayer[5][0] = 6;
                sceneryLayer[5][1] = 55;
                sceneryLayer[5][2] = 97;
                sceneryLayer[6][0] = 6;
                sceneryLayer[6][1] = 128;
                sceneryLayer[6][2] = 96;
                // Level 2 zeroes item rows 1 and 2, and sceneType 2 keeps drawScene from drawing
                // them.
                itemLayer[0][0] = 11;
                itemLayer[0][1] = -3;
                itemLayer[0][2] = 126;
                itemLayer[1][0] = 0;
                itemLayer[1][1] = 0;
                itemLayer[1][2] = 0;
                itemLayer[2][0] = 0;
                itemLayer[2][1] = 0;
                itemLayer[2][2] = 0;
                itemLayer[3][0] = 6;
                itemLayer[3][1] = -63;
                itemLayer[3][2] = 0;
                itemLayer[4][0] = 6;
                itemLayer[4][1] = 186;
                itemLayer[4][2] = 0;
                levelScoreGoal = 200;
                bonusInterval = 20;
                sceneType = 2;
                break;
            case 3:
                try {
                    int read;
                    InputStream sceneryStream = getClass().getResourceAsStream("/g3.aga");
                    ByteArrayOutputStream sceneryBytes = new ByteArrayOutputStream();
                    while ((read = sceneryStream.read()) != -1) {
                        sceneryBytes.write(read);
                    }
                    sceneryStream.close();
                    byte[] sceneryData = sceneryBytes.toByteArray();
                    scenery[0] = Image.createImage(sceneryData, 90, 527);
                    scenery[1] = Image.createImage(sceneryData, 617, 517);
                    scenery[2] = Image.createImage(sceneryData, 1134, 530);
                    scenery[3] = Image.createImage(sceneryData, 1664, 529);
                    scenery[4] = Image.createImage(sceneryData, 2193, 348);
                    scenery[5] = Image.createImage(sceneryData, 2541, 206);
                    scenery[6] = Image.createImage(sceneryData, 2747, 284);
                    scenery[7] = Image.createImage(sceneryData, 3031, 361);
                    System.gc();

                    InputStream fishStream = getClass().getResourceAsStream("/e3.aga");
                    ByteArrayOutputStream fishBytes = new ByteArrayOutputStream();
                    while ((read = fishStream.read()) != -1) {
                        fishBytes.write(read);
                    }
                    fishStream.close();
                    byte[] fishData = fishBytes.toByteArray();
                    fishImages[0] = Image.createImage(fishData, 90, 225);
                    fishImages[1] = Image.createImage(fishData, 315, 226);
                    fishImages[2] = Image.createImage(fishData, 541, 259);
                    fishImages[3] = Image.createImage(fishData, 800, 259);
                    fishImages[4] = Image.createImage(fishData, 1059, 334);
                    fishImages[5] = Image.createImage(fishData, 1393, 336);
                    fishImages[6] = Image.createImage(fishData, 1729, 374);
                    fishImages[7] = Image.createImage(fishData, 2103, 375);
                    fishImages[8] = Image.createImage(fishData, 2478, 535);
                    fishImages[9] = Image.createImage(fishData, 3013, 530);
                    System.gc();

                    InputStream tileStream = getClass().getResourceAsStream("/t3.aga");
                    ByteArrayOutputStream tileBytes = new ByteArrayOutputStream();
                    while ((read = tileStream.read()) != -1) {
                        tileBytes.write(read);
                    }
                    tileStream.close();
                    byte[] tileData = tileBytes.toByteArray();
                    tiles[0] = Image.createImage(tileData, 0, 154);
                    tiles[1] = Image.createImage(tileData, 154, 170);
                    tiles[2] = Image.createImage(tileData, 324, 187);
                    tiles[3] = Image.createImage(tileData, 511, 204);
                    tiles[4] = Image.createImage(tileData, 715, 901);
                    System.gc();
                } catch (Exception e) {
                }
                killsToGrow = 12;
                sceneryLayer[0][0] = 7;
                sceneryLayer[0][1] = -62;
                sceneryLayer[0][2] = 94;
                sceneryLayer[1][0] = 7;
                sceneryLayer[1][1] = 106;
                sceneryLayer[1][2] = 96;
                sceneryLayer[2][0] = 7;
                sceneryLayer[2][1] = 4;
                sceneryLayer[2][2] = 95;
                sceneryLayer[3][0] = 5;
                sceneryLayer[3][1] = 32;
                sceneryLayer[3][2] = 137;
                sceneryLayer[4][0] = 6;
                sceneryLayer[4][1] = -20;
                sceneryLayer[4][2] = 95;
                sceneryLayer[5][0] = 6;
                sceneryLayer[5][1] = 55;
                sceneryLayer[5][2] = 97;
                sceneryLayer[6][0] = 6;
                sceneryLayer[6][1] = 172;
                sceneryLayer[6][2] = 96;
                itemLayer[0][0] = 11;
                itemLayer[0][1] = 106;
                itemLayer[0][2] = 126;
                itemLayer[1][0] = 18;
                itemLayer[1][1] = 78;
                itemLayer[1][2] = 141;
                itemLayer[2][0] = 18;
                itemLayer[2][1] = -48;
                itemLayer[2][2] = 135;
                itemLayer[3][0] = 6;
                itemLayer[3][1] = -63;
                itemLayer[3][2] = 0;
                itemLayer[4][0] = 6;
                itemLayer[4][1] = 186;
                itemLayer[4][2] = 0;
                levelScoreGoal = 300;
                bonusInterval = 20;
                sceneType = 3;
                // Slots 3 and 4 go back to the right, so of the eight slots five come from the
                // right and three from the left.
                fishFromRight[3] = true;
                fishFromRight[4] = true;
                break;
            default:
                break;
        }
        // The waves reset to the middle of the scroll range, with one 64 px piece hidden off each
        // side.
        waveX[0] = -64;
        waveX[1] = 0;
        waveX[2] = 64;
        waveX[3] = 128;
        backWaveX[0] = -64;
        backWaveX[1] = 0;
        backWaveX[2] = 64;
        backWaveX[3] = 128;
        // The player drops in from y -5, invulnerable and blinking, with steering off until the
        // drop ends.
        entering = true;
        blinkTimer = 40;
        blinkToggle = true;
        invulnerable = true;
        playerReady = false;
        // With every slot free, all fish respawn on the next game frame.
        fishActive[0] = false;
        fishActive[1] = false;
        fishActive[2] = false;
        fishActive[3] = false;
        fishActive[4] = false;
        fishActive[5] = false;
        fishActive[6] = false;
        fishActive[7] = false;
        fishActive[8] = false;
        fishActive[9] = false;
        nextPictureLoaded = false;
        showingPrize = false;
        playerSprite = 2;
        playerX = playerStartX;
        playerY = -5;
        // Growth, lives, splash and bonus state restart with each level; only the score carries
        // over.
        growthStage = 1;
        lives = 3;
        playerWidth = playerImages[playerSprite].getWidth();
        playerHeight = playerImages[playerSprite].getHeight();
        facingRight = true;
        playerDying = false;
        bloodActive = false;
        finalStage = false;
        // pendingScore matches score, so nothing is counted up from the previous level.
        pendingScore = score;
        bonusActive = false;
        targetScore = 0;
        targetSet = false;
        bonusWait = 0;
        bonusCounter = 0;
        shieldShown = false;
        jinglePlayed = false;
        // paint the level on the buffer image
        drawScene(bufferGraphics);
        levelLoaded = true;
    }

    /**
     * Opens the settings store, creating it when missing, and reads each record into the option
     * flags; with no records, the defaults stay.
     */
    private void loadSettings() {
        try {
            settingsStore = RecordStore.openRecordStore(settingsStoreName, true);
        } catch (Exception e) {
        }
        try {
            // The stream wraps the same array that getRecord fills, so byteStream.reset rewinds it
            // to offset 0 for each record.
            byte[] buffer = new byte[50];
            ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
            DataInputStream dataStream = new DataInputStream(byteStream);
            // one record per option, each also carrying the best score
            for (int id = 1; id <= settingsStore.getNumRecords(); id++) {
                // The record id picks the option. Every record also sets bestScore, so the last
                // one read wins; all of them hold the same value as written by saveSettings.
                settingsStore.getRecord(id, buffer, 0);
                boolean value = dataStream.readBoolean();
                bestScore = dataStream.readInt();
                switch (id) {
                    case 1:
                        if (value) {
                            musicOn = true;
                            break;
                        }
                        musicOn = false;
                        break;
                    case 2:
                        if (value) {
                            soundOn = true;
                            break;
                        }
                        soundOn = false;
                        break;
                    case 3:
                        if (value) {
                            vibraOn = true;
                            break;
                        }
                        vibraOn = false;
                        break;
                    case 4:
                        if (value) {
                            bloodOn = true;
                            break;
                        }
                        bloodOn = false;
                        break;
                    default:
                        break;
                }
                byteStream.reset();
            }
            byteStream.close();
            dataStream.close();
        } catch (Exception e) {
        }
        try {
            settingsStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Decides whether continue is available and reads the progress ints back into the progress
     * array.
     */
    private void loadProgress() {
        int records = 0;
        try {
            progressStore = RecordStore.openRecordStore(progressStoreName, true);
        } catch (Exception e) {
        }
        try {
            records = progressStore.getNumRecords();
        } catch (Exception e) {
        }
        // An empty store is deleted again so none is left behind, and the menu cursor starts on
        // new game.
        if (records == 0) {
            try {
                progressStore.closeRecordStore();
                RecordStore.deleteRecordStore(progressStoreName);
            } catch (Exception e) {
            }
            savedLevel = 1;
            paused = false;
            menuCursorY = 38;
            menuPos = 0;
        } else {
            // a saved game can be continued
            paused = true;
            // 50 = 38 + 12 puts the cursor on the continue row.
            menuCursorY = 50;
            menuPos = 1;
        }
        try {
            byte[] buffer = new byte[50];
            ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
            DataInputStream dataStream = new DataInputStream(byteStream);
            // Record id n fills progress[n - 1], matching saveProgress's order.
            for (int id = 1; id <= progressStore.getNumRecords(); id++) {
                progressStore.getRecord(id, buffer, 0);
                progress[id - 1] = dataStream.readInt();
                byteStream.reset();
            }
            // the saved level is known only once the records are read
            if (records > 0) {
                // savedLevel is taken from the first record once the records have been read.
                savedLevel = progress[0];
            }
            byteStream.close();
            dataStream.close();
        } catch (Exception e) {
        }
        try {
            progressStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Requests a full repaint and sleeps frameDelay, so the frame rate follows frameDelay; any
     * exception, including an interrupt, ends the loop and the frames stop.
     */
    public final void run() {
        try {
            while (running) {
                repaint(0, 0, scrW, scrH);
                Thread.sleep(frameDelay);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Saves the option settings and the best score.
     */
    private void saveSettings() {
        // Deleting and recreating the store restarts record ids at 1, so the four options land in
        // records 1 to 4 in settings order. Each record is a boolean and an int, 5 bytes, well
        // inside the 50-byte buffer loadSettings reads into.
        settings[0] = musicOn;
        settings[1] = soundOn;
        settings[2] = vibraOn;
        settings[3] = bloodOn;
        try {
            RecordStore.deleteRecordStore(settingsStoreName);
        } catch (Exception e) {
        }
        try {
            settingsStore = RecordStore.openRecordStore(settingsStoreName, true);
        } catch (Exception e) {
        }
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            for (int i = 0; i < settings.length; i++) {
                dataStream.writeBoolean(settings[i]);
                dataStream.writeInt(bestScore);
                // flush pushes the DataOutputStream's bytes into the array stream before
                // toByteArray copies them.
                dataStream.flush();
                byte[] record = byteStream.toByteArray();
                settingsStore.addRecord(record, 0, record.length);
                // reset empties the array stream so each record holds only its own 5 bytes.
                byteStream.reset();
            }
            byteStream.close();
            dataStream.close();
        } catch (Exception e) {
        }
        try {
            settingsStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Saves the reached level and score.
     */
    private void saveProgress(int[] values) {
        // Same delete-and-recreate scheme: each value becomes one 4-byte record, with ids 1 to
        // values.length in order, matching loadProgress.
        try {
            RecordStore.deleteRecordStore(progressStoreName);
        } catch (Exception e) {
        }
        try {
            progressStore = RecordStore.openRecordStore(progressStoreName, true);
        } catch (Exception e) {
        }
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            for (int i = 0; i < values.length; i++) {
                dataStream.writeInt(values[i]);
                byte[] record = byteStream.toByteArray();
                progressStore.addRecord(record, 0, record.length);
                byteStream.reset();
            }
            byteStream.close();
            dataStream.close();
        } catch (Exception e) {
        }
        try {
            progressStore.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
