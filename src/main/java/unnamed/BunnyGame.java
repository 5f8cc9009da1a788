/*
 * Runs one level of a hole-hitting game. The constructor loads images and level rules, and
 * runFrame does the rest: it steps a state machine (intro states 10–13, entry effect 14, play 15,
 * exit 16), spawns animals into nine holes, moves the hammer, applies the lock, bomb and watch
 * powers, checks for the level's end, and draws the playfield and HUD. Key, dialog and system
 * callbacks mostly post freshly boxed values, and runFrame detects them by reference comparison on
 * its next pass. handleEvent answers event dialogs and runCommand answers their confirm dialogs.
 * Results and stock live in the shared MapState and are saved through GameEngine.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import pl.calmetix.trzepwleb.GameEngine;

/**
 * The volatile fields are written by input and dialog callbacks and read by runFrame. Each
 * volatile boxed field is paired with a last-seen copy. Every write boxes a new object even when
 * the value repeats, so a reference mismatch turns each write into a one-shot event that is
 * handled exactly once.
 */
public final class BunnyGame extends BaseScreen {
    public GameEngine game;
    public MapState levelState;
    public MapUtil levelConfig;
    /**
     * Queue of Byte animal types that are spawned before any random pick. Phase 0 takes the head
     * of the queue when a slot comes due; phase 1 spawns only from this queue.
     */
    public Vector pendingActions;
    public HammerState hammer;
    /**
     * Hole presses made while the hammer could not swing. They are stored as alternating Byte hole
     * and Integer score entries; processPendingHits reads them in pairs and discards pairs more
     * than 1500 score units old.
     */
    private Vector eventQueue;
    /**
     * Maps a hole number (Byte 0–8) to either an Animal or an Integer score after which a blocked
     * hole frees up. A missing key means the hole is empty; most loops test containsKey before get
     * for that reason.
     */
    private Hashtable animals;
    /**
     * Holes that carry spikes, keyed by Byte. The map is only created when levelConfig.spikeCount
     * is non-zero, so every use of it sits behind a spikeCount check.
     */
    private Hashtable trapHoles;
    public GameStats stats;
    /**
     * Level number taken from mapState.currentLevel. It indexes levelResults and reward lookups,
     * and the HUD shows it as playerIndex + 1.
     */
    public final byte playerIndex;
    /**
     * World of the level, from MapState.worldOf. It selects the row of holeXs, holeYs, slotXs and
     * dropChances (six rows each) and the background, foreground and skin images, so it must stay
     * within 0–5.
     */
    public final byte levelIndex;
    public final int holeCount;
    /**
     * Requested state. setState writes the same new Byte here and in stateCurrent, so runFrame
     * (through lastStateBoxed) and the callbacks (through refreshState and prevStateBoxed) each
     * see every change exactly once.
     */
    private volatile Byte stateRequest;
    private volatile Byte stateCurrent;
    private Byte lastStateBoxed;
    private Byte prevStateBoxed;
    /**
     * The state value as last read by runFrame. lastStateCode holds the value as last read by
     * refreshState for the callbacks.
     */
    private byte stateCode;
    private byte lastStateCode;
    private Image hudTop;
    private Image hudBottom;
    /**
     * Height of the top HUD strip; drawY is derived from it to centre the heart row.
     */
    public final int hudTopHeight;
    private Image heartFull;
    private Image heartHalf;
    private Image heartEmpty;
    private int heartHeight;
    private int heartWidth;
    private Image[] heartDivestImages;
    private int divestHeight;
    private int divestWidth;
    private Image timeBar;
    private int timeBarHeight;
    private int timeBarWidth;
    private Image pauseButton;
    private Image shieldButton;
    private Image freezeButton;
    private Image bonusButton;
    private int buttonHeight;
    private int buttonWidth;
    private Image mocFull;
    private Image mocEmpty;
    private int mocAmountHeight;
    private int mocAmountWidth;
    private Image shieldImage;
    private Image freezeImage;
    private Image bonusImage;
    private Image backgroundImage;
    private Image foregroundImage;
    private Image trapSpikes;
    private int trapSpikesHeight;
    private int trapSpikesWidth;
    public Image[] holeImages = new Image[8];
    public Image[] mcImagesA;
    public Image[] mcImagesB;
    public Image[] msImages;
    public Image dotRed;
    public Image dotBlue;
    public Image dotGreen;
    public Image dotYellow;
    public Image dotBlack;
    public Image dotWhite;
    public final int dotWidth;
    public Image[] bloodImages;
    public final int bloodWidth;
    public final int bloodCellWidth;
    public Image coinBronze;
    public Image coinSilver;
    public Image coinGold;
    public Image healIcon;
    public Image heartIcon;
    public Image blockIcon;
    public Image blockImage;
    public Image bombIcon;
    public Image timerIcon;
    public Image presentIcon;
    public Image treasureIcon;
    public Image dais;
    public final int daisHeight;
    public final int daisWidth;
    public Image daisCoin;
    public final int daisCoinWidth;
    public Image[] animalImagesA;
    private int animalHeightA;
    private int animalWidthA;
    public Image[] animalImagesB;
    private int animalHeightB;
    private int animalWidthB;
    public Image[] animalImagesC;
    private int animalHeightC;
    private int animalWidthC;
    public Image[] animalImagesD;
    private int animalHeightD;
    private int animalWidthD;
    private Image tick;
    private int tickHeight;
    private int tickWidth;
    public Image redLine;
    public final int mcWidth;
    public final int maxIconHeight;
    /**
     * Last key translated by keyToStateCode. -128 means "no mapped key", and the field is reset to
     * -128 after every release.
     */
    private byte keyState;
    /**
     * Set by the state signal while the state is 14 or 15, and cleared for the other handled
     * states. In state 15 runFrame clears it and queues event 1004, unless a menu or overlay is
     * already up.
     */
    private volatile boolean inputLocked = false;
    /**
     * Mirrors game.overlayVisible. While it is true the play update is skipped, but drawing
     * continues.
     */
    private boolean coverActive;
    /**
     * True in state 15 and false in the other handled states. The play update (timers, hammer,
     * spawns, end checks) runs only while it is set and no menu or overlay is showing.
     */
    private boolean idleFlag;
    /**
     * Menu that runFrame has built and isMenuOpen reports; 0 means none. menuMode, set at once in
     * setMenuMode, drives keyToStateCode. As a result, keys switch to menu navigation one frame
     * before the menu is built and drawn.
     */
    private byte menuKind;
    private byte menuMode;
    private int trapX;
    private int trapY;
    private int drawX;
    private int drawY;
    private int holeOffsetX;
    private int holeOffsetY;
    private int hudBottomY;
    private int rowX;
    private int rowY;
    /**
     * X positions of the two five-pip groups for each of the three power counters. slotRows holds
     * the y position of each pip within a group; both arrays are filled in the constructor and
     * read by drawActionButtons.
     */
    private int[][] holeSlots = new int[3][2];
    private int[] slotRows = new int[5];
    private volatile boolean alertPending;
    private boolean needsRedraw;
    private Boolean cachedCover;
    private Command pendingAction;
    /**
     * Event dialog code posted by queueAction. runFrame opens it when the reference differs from
     * lastRequestedAction, which records the last one opened or merged.
     */
    private volatile Short requestedAction;
    private Short lastRequestedAction;
    /**
     * Per-key requests: entries 0–8 ask for a hammer hit on that hole, and 9–11 ask to use a lock,
     * bomb or watch. Every press stores a new Boolean, so a second press on the same key still
     * differs from lastAnimalFlags and is handled again.
     */
    private volatile Boolean[] animalFlags = new Boolean[12];
    private Boolean[] lastAnimalFlags = new Boolean[12];
    /**
     * Menu to show next, posted by setMenuMode. runFrame turns it into menu rows once per new
     * reference.
     */
    private volatile Byte menuRequest;
    private Byte lastMenuRequest;
    private int boardX;
    private int boardY;
    private AuFont menuFont;
    private volatile String[] menuItems;
    private int menuCount;
    private volatile boolean[] menuEnabled;
    private int menuRowHeight;
    private int menuWidth;
    private int menuX;
    private int[] menuTextX;
    private int menuGap;
    private int iconSize;
    private int boxSize;
    private int menuPad;
    private int boxOffset;
    /**
     * Highlighted row. Key codes 22 and 23 move it with wrap-around, and showMenu resets it to 0
     * whenever it rebuilds the rows.
     */
    private volatile int menuSelected;
    /**
     * Hole x centres, one row per world and one column per hole 0–8. Holes 0–2, 3–5 and 6–8 form
     * three rows, as the grouped values in holeYs show.
     */
    private static int[][] holeXs = {{41, 91, 140, 41, 90, 140, 38, 89, 138},
                                     {45, 89, 135, 45, 89, 136, 45, 90, 134},
                                     {45, 89, 137, 44, 89, 137, 42, 88, 136},
                                     {46, 89, 134, 45, 91, 136, 44, 91, 136},
                                     {36, 88, 138, 34, 88, 140, 34, 87, 142},
                                     {43, 89, 136, 44, 90, 136, 44, 88, 137}};
    /**
     * Hole y baselines matching holeXs. Animal, spike and effect images are placed relative to
     * these values.
     */
    private static int[][] holeYs = {{78, 75, 76, 117, 117, 118, 161, 162, 160},
                                     {74, 74, 76, 116, 115, 112, 162, 159, 161},
                                     {74, 72, 72, 113, 111, 111, 160, 155, 156},
                                     {73, 74, 75, 117, 114, 112, 161, 160, 159},
                                     {83, 85, 86, 126, 127, 129, 172, 172, 174},
                                     {65, 65, 65, 111, 110, 111, 158, 159, 157}};
    /**
     * For each world, three values, one per row of holes. slotX picks one from a hole number's
     * row, and drawTraps uses it as the lower clip edge of the spikes.
     */
    private static int[][] slotXs = {{79, 121, 165}, {78, 117, 163},
                                     {74, 114, 160}, {77, 118, 161},
                                     {99, 141, 182}, {66, 112, 159}};
    /**
     * Hit counts used by hitsToFinish, indexed by world (0–5), hammer level (0–7) and animal
     * variant (0–2). Counts fall as the hammer level rises, bottoming out at 1, and start higher
     * in later worlds.
     */
    private static byte[][][] dropChances = {{{2, 3, 4}, {1, 2, 3}, {1, 1, 2}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1}},
                                             {{3, 4, 5}, {2, 3, 4}, {1, 2, 3}, {1, 1, 2}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1}},
                                             {{3, 4, 5}, {3, 4, 5}, {2, 3, 4}, {1, 2, 3}, {1, 1, 2}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1}},
                                             {{3, 4, 5}, {3, 4, 5}, {3, 4, 5}, {2, 3, 4}, {1, 2, 3}, {1, 1, 2}, {1, 1, 1}, {1, 1, 1}},
                                             {{3, 4, 5}, {3, 4, 5}, {3, 4, 5}, {3, 4, 5}, {2, 3, 4}, {1, 2, 3}, {1, 1, 2}, {1, 1, 1}},
                                             {{3, 4, 5}, {3, 4, 5}, {3, 4, 5}, {3, 4, 5}, {3, 4, 5}, {2, 3, 4}, {1, 2, 3}, {1, 1, 2}}};
    /**
     * Mission texts returned by getHint by index. Entry 9 is completed there with a number of
     * hearts and a label.
     */
    private static String[] hints = {"", "Don't let any animal hide",
            "Finish off a hiding animal", "Finish off 2 animals after they begin to hide",
            "Hit a bunny jumping out of the hole", "#DEFINED_BUT_NOT_USED#Don't let any TODO object/unit hide",
            "Get a better, Plush hammer", "Hit a hole with spikes", "Don't lose any hearts",
            "Finish the level having at least ", "Collect all coins", "Collect all silver coins",
            "Don't get robbed by the thieves", "Collect the gold coin", "Finish off 2 animals at the same time",
            "Collect a gift and see what fun things are inside :-)",
            "Collect the treasure chest - awesome bonuses await you inside!"};
    private static byte hintCount = (byte) hints.length;
    /**
     * Time at which state 11 began; runFrame moves on to state 12 once 5000 ms have passed since
     * then.
     */
    private long touchStart;
    /**
     * Heart-loss animation used in state 13. Value 0 drains the heart over 3000 ms (hitProgress
     * goes from 0 to 1), 1 plays five break frames over 800 ms (holeFrame), and 2 means the
     * animation is finished.
     */
    private byte holeState;
    private long holeStart;
    private float hitProgress;
    private long holeTime;
    private byte holeFrame;
    /**
     * Position in the heart row of the slot being removed; runFrame uses it to place the
     * animation.
     */
    private byte remainingHearts;
    /**
     * Running Effect objects. Each has a layer: 0 is drawn under the HUD, 1 over it, and 2 only
     * while in state 14. An effect is released and removed once it is no longer alive.
     */
    private Vector effects;
    /**
     * Remaining milliseconds of the lock power. The overlay on the lock button shrinks in
     * proportion to it, measured against 6000.
     */
    private int shieldTimer;
    private boolean shieldActive;
    /**
     * Remaining milliseconds of the bomb freeze, drawn against 8000 on the bomb button.
     */
    private int freezeTimer;
    private boolean freezeActive;
    /**
     * Remaining milliseconds of the watch power. Each use adds 10000, so the value can exceed the
     * 10000 the overlay is drawn against.
     */
    private int bonusTimer;
    private boolean bonusActive;
    /**
     * Set when the player confirms stacking a watch while one is running, so the next use adds
     * time instead of asking again.
     */
    private volatile boolean bonusCoinsPending;
    /**
     * Hammer level request from requestHammerLevel. runFrame rebuilds the hammer when this
     * reference differs from lastHammerLevel.
     */
    private volatile Byte pendingHammerLevel;
    private Byte lastHammerLevel;
    /**
     * Hammer mode request from requestPointerLevel; runFrame passes it to hammer.setMode once per
     * new reference.
     */
    private volatile Byte pendingHammerRequest;
    private Byte lastHammerRequest;
    /**
     * Score at the last heart lost to an empty hit; cooldownOver measures from it.
     */
    private long lastHoleScore;
    /**
     * Hole emptied most recently by removeAnimal. When randomHoles is off, spawnAnimal avoids this
     * hole.
     */
    private byte lastAnimal;
    /**
     * Number of spawn slots, fixed at construction to levelConfig.maxConcurrent.
     */
    private byte slotCount;
    /**
     * Score at which each spawn slot may spawn again. takeDueSlot parks a used slot at
     * Long.MAX_VALUE until a removal or a failed spawn sets a new time.
     */
    private long[] slotTimes;
    /**
     * Round-robin index of the next slot to reschedule after a removal or a failed spawn; it is
     * used modulo slotCount.
     */
    private byte nextSlot = 0;
    /**
     * Hole and type handed to spawnAnimal. A hole of -128 asks for a random hole; a type of -128
     * asks for a weighted pick from either pool, and -126 for a pick from the bonus pool.
     */
    private byte releasedSlot;
    private byte pendingSlot;
    /**
     * Spawn policy. 0 spawns from due slots, expired blocks and the queue; 1 spawns only queued
     * types; 2 stops spawning so the board can empty before the level ends.
     */
    private byte phase;
    public boolean busy;
    /**
     * Milliseconds left when goalType is 0. It is refilled from timeLimit on entering state 10 or
     * 15.
     */
    private int timeLeft;
    public boolean levelEnded;
    public boolean checkpointDue;
    /**
     * Clock value of the previous frame. Long.MIN_VALUE marks the first frame, which then gets a
     * step of 0.
     */
    private long prevTime;
    private int frameDelta;
    /**
     * Play time in milliseconds. It grows only while the play update runs and is halved during the
     * watch. Spawn schedules, cooldowns, buffered hits and the level duration all compare against
     * it.
     */
    public int score = 0;

    /**
     * Writes a fresh Byte to both fields. Boxing anew is what lets a repeated request for the same
     * state reach both readers.
     */
    private void setState(byte state) {stateRequest = new Byte(state); stateCurrent = new Byte(state);}

    /**
     * Returns true and copies the value into lastStateCode when stateCurrent has changed since the
     * previous call. Callbacks call it before reading lastStateCode.
     */
    private boolean refreshState() {Byte current = stateCurrent; if (prevStateBoxed != current) {prevStateBoxed = current; lastStateCode = current; return true;} return false;}

    /**
     * Loads everything the level needs before the first frame. levelConfig is built first because
     * the trap holes, spawn slots, phase and several image choices depend on it. Every image is
     * loaded before the block that reads image sizes into the final size fields.
     */
    public BunnyGame(ScreenContext context) {
        super(context);
        game = (GameEngine)context.midlet;
        levelState = game.mapState;
        playerIndex = levelState.currentLevel;
        levelIndex = MapState.worldOf((int)playerIndex);

        animals = new Hashtable();
        effects = new Vector();
        pendingActions = new Vector();
        stats = new GameStats(this);
        levelConfig = new MapUtil(this);

        // Draws random holes until spikeCount distinct ones are taken. A repeated hole overwrites
        // the same key, so the loop only ends if spikeCount is at most 9.
        if (levelConfig.spikeCount != 0) {
            trapHoles = new Hashtable();
            do {
                byte hole = (byte)ImageLoader.random(9);
                trapHoles.put(new Byte(hole), new Integer(100));
            } while (trapHoles.size() < levelConfig.spikeCount);
        }

        // Stores the slotX value for the third row of holes (hole 6).
        holeCount = slotX((byte)6);
        // Rebuilds the hammer from the level and condition saved in MapState, so damage carries
        // over between levels.
        hammer = HammerState.restore(this, levelState.hammerLevel, levelState.hammerCondition);
        eventQueue = new Vector();
        phase = 0;

        // Level index 3 in survival stages 0 or 1 starts in phase 1, spawning only queued types,
        // until a spike hit in finishHole switches to stage 2 and phase 0.
        if (playerIndex == 3 && levelConfig.survivalMode) {
            switch (levelConfig.survivalStage) {
                case 0: phase = 1; break;
                case 1: phase = 1; break;
                default: break;
            }
        }

        // One spawn slot per allowed concurrent animal; resetSlots fills in the times when play
        // starts.
        slotCount = levelConfig.maxConcurrent;
        slotTimes = new long[slotCount];
        menuFont = game.font;
        // Top-left corner of the menu board inside the translated playfield; drawMenu translates
        // by it.
        boardX = 9; boardY = 33;

        hudTop = GameEngine.loadImage("hudTop");
        hudBottom = GameEngine.loadImage("hudBtm");
        heartFull = GameEngine.loadImage("hudHeart0");
        heartHalf = GameEngine.loadImage("hudHeart1");
        heartEmpty = GameEngine.loadImage("hudHeart2");
        heartDivestImages = GameEngine.loadImages(new String[]{"hudHeartDivest0", "hudHeartDivest1",
            "hudHeartDivest2", "hudHeartDivest3", "hudHeartDivest4"}, 5);

        timeBar = GameEngine.loadImage("hudTimeBar");
        pauseButton = GameEngine.loadImage("hudButPause");
        shieldButton = GameEngine.loadImage("hudButMoc1");
        freezeButton = GameEngine.loadImage("hudButMoc2");
        bonusButton = GameEngine.loadImage("hudButMoc3");
        mocFull = GameEngine.loadImage("hudMocAmnt");
        mocEmpty = GameEngine.loadImage("hudMocAmntEmpty");

        // The active-power overlays start empty. checkAnimalTimers and triggerBomb copy them from
        // the button images on first use.
        shieldImage = null;
        freezeImage = null;
        bonusImage = null;
        backgroundImage = loadBackground();
        foregroundImage = loadForeground();

        if (levelConfig.spikeCount != 0) {
            trapSpikes = GameEngine.loadImage("trapSpikes");
        }

        holeImages[0] = GameEngine.loadImage("h0-Ico");
        holeImages[1] = GameEngine.loadImage("h0Ico");
        holeImages[2] = GameEngine.loadImage("h1Ico");
        holeImages[3] = GameEngine.loadImage("h2Ico");
        holeImages[4] = GameEngine.loadImage("h3Ico");
        holeImages[5] = GameEngine.loadImage("h4Ico");
        holeImages[6] = GameEngine.loadImage("h5Ico");
        holeImages[7] = GameEngine.loadImage("h5+Ico");

        mcImagesA = GameEngine.loadImages(new String[]{"mc02"}, 1);
        mcImagesB = GameEngine.loadImages(new String[]{"mc12"}, 1);

        String[] skins;
        // Picks the animal skin for the world; world 1 uses ms42 instead of ms12 when its tutorial
        // flag is set.
        switch (levelIndex) {
            case 0: skins = new String[]{"ms02"}; break;
            case 1: skins = levelConfig.tutorialLevel ? new String[]{"ms42"} : new String[]{"ms12"}; break;
            case 2: skins = new String[]{"ms22"}; break;
            case 3: skins = new String[]{"ms32"}; break;
            case 4: skins = new String[]{"ms42"}; break;
            case 5: skins = new String[]{"ms52"}; break;
            default: skins = new String[]{"ms02"}; break;
        }

        msImages = GameEngine.loadImages(skins, 1);
        Image dotBase = GameEngine.loadImage("piBaseDotRed");

        // Makes six coloured copies of one dot image by tinting it with the red, green and blue
        // parts of each colour value from ImageLoader.toRgb.
        int[] rgb = ImageLoader.toRgb(0xff0000);
        dotRed = GameEngine.tintImage(dotBase, 0, rgb[0], rgb[1], rgb[2]);
        rgb = ImageLoader.toRgb(0xff);
        dotBlue = GameEngine.tintImage(dotBase, 0, rgb[0], rgb[1], rgb[2]);
        rgb = ImageLoader.toRgb(0xff00);
        dotGreen = GameEngine.tintImage(dotBase, 0, rgb[0], rgb[1], rgb[2]);
        rgb = ImageLoader.toRgb(0xffd700);
        dotYellow = GameEngine.tintImage(dotBase, 0, rgb[0], rgb[1], rgb[2]);
        rgb = ImageLoader.toRgb(0);
        dotBlack = GameEngine.tintImage(dotBase, 0, rgb[0], rgb[1], rgb[2]);
        rgb = ImageLoader.toRgb(0xffffff);
        dotWhite = GameEngine.tintImage(dotBase, 0, rgb[0], rgb[1], rgb[2]);

        bloodImages = loadBloodImages();
        coinBronze = GameEngine.loadImage("coinBrIco");
        coinSilver = GameEngine.loadImage("coinSiIco");
        coinGold = GameEngine.loadImage("coinGoIco");
        healIcon = GameEngine.loadImage("hAidIco");
        heartIcon = GameEngine.loadImage("heartIco");
        blockIcon = GameEngine.loadImage("blockIco");
        blockImage = GameEngine.loadImage("block");
        bombIcon = GameEngine.loadImage("bombIco");
        timerIcon = GameEngine.loadImage("timerIco");
        presentIcon = GameEngine.loadImage("presentIco");
        treasureIcon = GameEngine.loadImage("treasureIco");
        dais = GameEngine.loadImage("dais");
        daisCoin = GameEngine.loadImage("daisCoin");
        animalImagesA = Effect.loadHoleImages();
        animalImagesB = Effect.loadSlotImages();
        animalImagesC = Effect.loadBurstImages();
        animalImagesD = Effect.loadGiftImages();
        tick = GameEngine.loadImage("tick");
        redLine = GameEngine.loadImage("redLine");

        // All sizes from here on are read from images loaded above, so those loads must stay ahead
        // of this block.
        dotRed.getHeight();
        dotWidth = dotRed.getWidth();
        hudTopHeight = 0 + hudTop.getHeight();
        // The bottom HUD strip sits on the lower edge of the 220-pixel-high playfield.
        hudBottomY = 220 - hudBottom.getHeight();
        heartHeight = heartFull.getHeight();
        heartWidth = heartFull.getWidth();
        divestHeight = heartDivestImages[0].getHeight();
        divestWidth = heartDivestImages[0].getWidth();
        timeBarHeight = timeBar.getHeight();
        timeBarWidth = timeBar.getWidth();

        // trapSpikes is loaded only when spikeCount is non-zero, so its size is zero otherwise.
        if (levelConfig.spikeCount != 0) {
            trapSpikesHeight = trapSpikes.getHeight();
            trapSpikesWidth = trapSpikes.getWidth();
        } else {
            trapSpikesHeight = trapSpikesWidth = 0;
        }

        buttonHeight = freezeButton.getHeight();
        buttonWidth = freezeButton.getWidth();
        mocAmountHeight = mocFull.getHeight();
        mocAmountWidth = mocFull.getWidth();
        animalHeightA = animalImagesA[0].getHeight();
        animalWidthA = animalImagesA[0].getWidth();
        animalHeightB = animalImagesB[0].getHeight();
        animalWidthB = animalImagesB[0].getWidth();
        animalHeightC = animalImagesC[0].getHeight();
        animalWidthC = animalImagesC[0].getWidth();
        animalHeightD = animalImagesD[0].getHeight();
        animalWidthD = animalImagesD[0].getWidth();
        tickHeight = tick.getHeight();
        tickWidth = tick.getWidth();
        bloodWidth = bloodImages[0].getWidth();
        bloodCellWidth = bloodImages[0].getWidth();
        daisHeight = dais.getHeight();
        daisWidth = dais.getWidth();
        daisCoinWidth = daisCoin.getWidth();
        // Reads the icon and hole images loaded above.
        maxIconHeight = maxIconHeight();
        mcWidth = mcImagesA[0].getWidth();
        // Centres the hearts vertically in the top HUD. For example, a 20-pixel strip and 10-pixel
        // hearts give drawY = 10 − 5 = 5.
        drawY = (hudTopHeight >> 1) - (heartHeight >> 1);
        rowY = 136;
        // Centre of a 33-pixel band within the bottom HUD, plus one; slotRows is built from this
        // value.
        rowX = hudBottomY + (220 - hudBottomY - 33 >> 1) + 1;

        // Fills holeSlots and slotRows for the lock, bomb and watch counters drawn by
        // drawActionButtons. Within each row, pips 0–4 share an x of the row base minus the pip
        // width, and pips 5–9 an x of the base plus 33. Pip y values step by 6 from rowX. With a
        // 4-pixel pip, row 0 gets x values 2 and 39.
        for (byte row = 0; row <= 2; row++) {
            int rowTop;
            switch (row) {
                case 0: rowTop = 6; break;
                case 1: rowTop = 71; break;
                case 2: rowTop = rowY; break;
                default: rowTop = 6; break;
            }

            for (byte col = 0; col < 10; col++) {
                int half;
                if ((half = col / 5) == 0) {
                    holeSlots[row][half] = rowTop - mocAmountWidth;
                } else if (half == 1) {
                    holeSlots[row][half] = rowTop + 33;
                } else {
                    holeSlots[row][half] = 0;
                }
                slotRows[col % 5] = rowX + (6 - mocAmountHeight) + col % 5 * 6;
            }
        }

        // prevTime starts at Long.MIN_VALUE so runFrame uses a zero step on its first frame; state
        // 10 then starts the intro.
        bonusActive = false;
        checkpointDue = false;
        lastHoleScore = 0L;
        prevTime = Long.MIN_VALUE;
        setState((byte) 10);
    }

    /**
     * Background for the world, falling back to bck0 outside 0–5. runFrame calls this again when
     * unloadImages has cleared the field.
     */
    private Image loadBackground() {
        String name;
        switch (levelIndex) {
            case 0: name = "bck0"; break;
            case 1: name = "bck1"; break;
            case 2: name = "bck2"; break;
            case 3: name = "bck3"; break;
            case 4: name = "bck4"; break;
            case 5: name = "bck5"; break;
            default: name = "bck0"; break;
        }
        return GameEngine.loadImage(name);
    }

    /**
     * Foreground drawn over the animals, chosen the same way as the background and reloaded by
     * runFrame when cleared.
     */
    private Image loadForeground() {
        String name;
        switch (levelIndex) {
            case 0: name = "fre0"; break;
            case 1: name = "fre1"; break;
            case 2: name = "fre2"; break;
            case 3: name = "fre3"; break;
            case 4: name = "fre4"; break;
            case 5: name = "fre5"; break;
            default: name = "fre0"; break;
        }
        return GameEngine.loadImage(name);
    }

    /**
     * Loads the four blood frames. It is public and static, so other code can load the same set.
     */
    public static Image[] loadBloodImages() {
        String[] names = {"blood0", "blood1", "blood2", "blood3"};
        return GameEngine.loadImages(names, names.length);
    }

    /**
     * Returns the tallest of the level's icon images and all eight hole images, giving a height
     * that fits any of them.
     */
    private int maxIconHeight() {
        int max = 0;
        Image[] images = {mcImagesA[0], mcImagesB[0], msImages[0], coinGold,
                          healIcon, heartIcon, blockIcon, bombIcon, timerIcon,
                          presentIcon, treasureIcon};
        for (byte idx = 0; idx < images.length; idx++) {
            int height;
            if ((height = images[idx].getHeight()) > max) max = height;
        }
        for (byte idx = 0; idx < 8; idx++) {
            int height;
            if ((height = holeImages[GameEngine.clampIndex(idx, 8)].getHeight()) > max) {
                max = height;
            }
        }
        return max;
    }

    /**
     * Answers the event dialog currently showing: code is the command id and arg the chosen entry.
     * A choice either acts at once (save a result, leave, change screen, resume) or opens a
     * confirm dialog. When it opens one, it sets dialogSource to the event so runCommand can
     * reopen the event on a decline. Key flags and buffered hits are cleared first, so presses
     * made under the dialog do not fire afterwards.
     */
    public final void handleEvent(Object o) {
        Command command;
        short code = (short)(command = game.currentCommand).id;
        int arg = command.selectedIndex();
        resetAnimalFlags();
        Command next;

        switch (code) {
            case 1001:
                switch (arg) {
                    case 0: requestState((short)1002); next = GameEngine.dialogCommand; break;
                    // Moving on: marks busy, advances the map, and switches to state 16, which
                    // stops input and play before the screen changes.
                    case 1: busy = true; game.advanceLevel(); setState((byte)16); game.changeScreen(102); next = null; break;
                    default: next = null; break;
                }
                break;

            case 1002:
                switch (arg) {
                    case 0: next = null; break;
                    case 1: busy = true; game.leaveLevel(); setState((byte)16); game.changeScreen(102); next = null; break;
                    default: next = null; break;
                }
                break;

            case 1003:
                switch (arg) {
                    case 0: requestState((short)1004); next = GameEngine.dialogCommand; break;
                    // Choices 1–3 save result 10 for this level before leaving. Choice 1 also
                    // saves the hammer and goes to screen 101; choices 2 and 3 go to screens 102
                    // and 3. Choice 4 resumes play through resetLevel.
                    case 1: busy = false; levelState.levelResults[playerIndex] = 10; game.saveProgress(); syncHammerState(); setState((byte)16); game.changeScreen(101); next = null; break;
                    case 2: busy = false; levelState.levelResults[playerIndex] = 10; game.saveProgress(); setState((byte)16); game.changeScreen(102); next = null; break;
                    case 3: busy = false; levelState.levelResults[playerIndex] = 10; game.saveProgress(); setState((byte)16); game.changeScreen(3); next = null; break;
                    case 4: next = null; resetLevel(); break;
                    default: next = null; break;
                }
                break;

            case 1004:
                switch (arg) {
                    case 0: game.dialogSource = code; game.showDialog(10040); next = GameEngine.confirmCommand; break;
                    case 1: next = null; break;
                    default: next = null; break;
                }
                break;

            case 1010:
                switch (arg) {
                    case 0: game.dialogSource = code; game.showDialog(10100); next = GameEngine.confirmCommand; break;
                    // The second choice on 1010 ends the intro wait: if runFrame is still in state
                    // 12, it moves to 13, which may take a heart slot.
                    case 1: refreshState(); switch (lastStateCode) {case 12: setState((byte)13); break;}
                    next = null;
                    break;
                    default: next = null; break;
                }
                break;

            case 1011:
                switch (arg) {
                    case 0: game.dialogSource = code; game.showDialog(10110); next = GameEngine.confirmCommand; break;
                    // Skips the rest of state 13 and goes to the entry effect.
                    case 1: setState((byte)14); next = null; break;
                    default: next = null; break;
                }
                break;

            case 1012:
                switch (arg) {
                    // Turns hints off in the saved game.
                    case 0: levelState.hintsDisabled = true; next = null; break;
                    default: next = null; break;
                }
                break;

            case 1020: {
                byte playerIndex = this.playerIndex;
                switch (arg) {
                    case 0:
                        // The confirm offered depends on the saved result. 21 or 31 offer 10200,
                        // 22–24 or 32–34 offer 10201, and 20, 30 or any other value close the
                        // dialog with nothing more.
                        switch (levelState.levelResults[playerIndex]) {
                            case 21: case 31: game.dialogSource = code; game.showDialog(10200); next = GameEngine.confirmCommand; break;
                            case 22: case 32: game.dialogSource = code; game.showDialog(10201); next = GameEngine.confirmCommand; break;
                            case 23: case 33: game.dialogSource = code; game.showDialog(10201); next = GameEngine.confirmCommand; break;
                            case 24: case 34: game.dialogSource = code; game.showDialog(10201); next = GameEngine.confirmCommand; break;
                            case 20: case 30: next = null; break;
                            default: next = null; break;
                        }
                        break;
                    // Leaving: a result that MapState still reports as pending is settled by
                    // MapState.settleResult and saved before returning to screen 102.
                    case 1: busy = false; if (levelState.isResultPending(playerIndex)) {levelState.levelResults[playerIndex] = MapState.settleResult(levelState.levelResults[playerIndex]); game.saveProgress();} setState((byte)16); game.changeScreen(102); next = null; break;
                    default: next = null; break;
                }
                break;
            }

            case 1021:
                switch (arg) {
                    case 0: game.dialogSource = code; game.showDialog(10220); next = GameEngine.confirmCommand; break;
                    case 1: game.dialogSource = code; game.showDialog(10210); next = GameEngine.confirmCommand; break;
                    // The third choice saves result 40 for this level and returns to screen 102;
                    // the first two offer the continue (10220) and restart (10210) confirms.
                    case 2: busy = false; levelState.levelResults[playerIndex] = 40; game.saveProgress(); setState((byte)16); game.changeScreen(102); next = null; break;
                    default: next = null; break;
                }
                break;

            case 1022:
                switch (arg) {
                    case 0: game.dialogSource = code; game.showDialog(10220); next = GameEngine.confirmCommand; break;
                    case 1: game.dialogSource = code; game.showDialog(10210); next = GameEngine.confirmCommand; break;
                    case 2: busy = false; levelState.levelResults[playerIndex] = 40; game.saveProgress(); setState((byte)16); game.changeScreen(102); next = null; break;
                    default: next = null; break;
                }
                break;

            case 1030:
                switch (arg) {
                    case 0: next = null; break;
                    default: next = null; break;
                }
                break;

            case 1031:
                switch (arg) {
                    case 0:
                        // Offers the 10310 confirm only when the hammer's required level for this
                        // world is 1; otherwise the dialog just closes.
                        if (hammer.requiredLevel(levelIndex) == 1) {
                            game.dialogSource = code;
                            game.showDialog(10310);
                            next = GameEngine.confirmCommand;
                        } else {
                            next = null;
                        }
                        break;
                    case 1: next = null; break;
                    default: next = null; break;
                }
                break;

            case 1032:
                switch (arg) {
                    case 0: game.dialogSource = code; game.showDialog(10320); next = GameEngine.confirmCommand; break;
                    case 1: next = null; break;
                    default: next = null; break;
                }
                break;

            case 1040:
                switch (arg) {
                    case 0: game.dialogSource = code; game.showDialog(10400); next = GameEngine.confirmCommand; break;
                    case 1: next = null; break;
                    default: next = null; break;
                }
                break;

            case 1041:
                switch (arg) {
                    // Grants bonus coins at once and records in MapState that they were given.
                    case 0: levelState.addBonusCoins(); levelState.bonusCoinsGiven = true; next = null; break;
                    default: next = null; break;
                }
                break;

            case 1042:
                switch (arg) {
                    case 0: game.dialogSource = code; game.showDialog(10420); next = GameEngine.confirmCommand; break;
                    case 1: next = null; break;
                    default: next = null; break;
                }
                break;

            case 1043:
                switch (arg) {
                    case 0: next = null; break;
                    default: next = null; break;
                }
                break;

            case 1044:
                switch (arg) {
                    case 0: game.dialogSource = code; game.showDialog(10440); next = GameEngine.confirmCommand; break;
                    case 1: next = null; break;
                    default: next = null; break;
                }
                break;

            case 1045:
                switch (arg) {
                    case 0: game.dialogSource = code; game.showDialog(10450); next = GameEngine.confirmCommand; break;
                    // Declining the gold coin is recorded in MapState.
                    case 1: levelState.declineGoldCoin(); next = null; break;
                    default: next = null; break;
                }
                break;

            case 1050:
                switch (arg) {
                    case 0: game.dialogSource = code; game.showDialog(10500); next = GameEngine.confirmCommand; break;
                    case 1: next = null; break;
                    default: next = null; break;
                }
                break;

            case 1061:
                switch (arg) {
                    case 0: game.dialogSource = code; game.showDialog(10610); next = GameEngine.confirmCommand; break;
                    case 1: next = null; break;
                    default: next = null; break;
                }
                break;

            case 1062:
                switch (arg) {
                    case 0: game.dialogSource = code; game.showDialog(10620); next = GameEngine.confirmCommand; break;
                    case 1: next = null; break;
                    default: next = null; break;
                }
                break;

            case 1063:
                switch (arg) {
                    case 0: game.dialogSource = code; game.showDialog(10630); next = GameEngine.confirmCommand; break;
                    case 1: next = null; break;
                    default: next = null; break;
                }
                break;

            case 1070:
                switch (arg) {
                    case 0: game.dialogSource = code; game.showDialog(10700); next = GameEngine.confirmCommand; break;
                    case 1: game.dialogSource = code; game.showDialog(10701); next = GameEngine.confirmCommand; break;
                    case 2: game.dialogSource = code; game.showDialog(10702); next = GameEngine.confirmCommand; break;
                    case 3: next = null; break;
                    default: next = null; break;
                }
                break;

            case 1071:
                switch (arg) {
                    case 0: game.dialogSource = code; game.showDialog(10710); next = GameEngine.confirmCommand; break;
                    case 1: game.dialogSource = code; game.showDialog(10711); next = GameEngine.confirmCommand; break;
                    case 2: game.dialogSource = code; game.showDialog(10712); next = GameEngine.confirmCommand; break;
                    case 3: next = null; break;
                    default: next = null; break;
                }
                break;

            case 1072:
                switch (arg) {
                    case 0: game.dialogSource = code; game.showDialog(10720); next = GameEngine.confirmCommand; break;
                    case 1: game.dialogSource = code; game.showDialog(10721); next = GameEngine.confirmCommand; break;
                    case 2: game.dialogSource = code; game.showDialog(10722); next = GameEngine.confirmCommand; break;
                    case 3: next = null; break;
                    default: next = null; break;
                }
                break;

            case 1073:
                switch (arg) {
                    case 0: game.dialogSource = code; game.showDialog(10730); next = GameEngine.confirmCommand; break;
                    case 1: next = null; break;
                    default: next = null; break;
                }
                break;

            case 1074:
                switch (arg) {
                    case 0: game.dialogSource = code; game.showDialog(10740); next = GameEngine.confirmCommand; break;
                    case 1: next = null; break;
                    default: next = null; break;
                }
                break;

            case 1075:
                switch (arg) {
                    case 0: game.dialogSource = code; game.showDialog(10750); next = GameEngine.confirmCommand; break;
                    case 1: next = null; break;
                    default: next = null; break;
                }
                break;

            case 1076:
                switch (arg) {
                    case 0: game.dialogSource = code; game.showDialog(10760); next = GameEngine.confirmCommand; break;
                    case 1: next = null; break;
                    default: next = null; break;
                }
                break;

            case 1077:
                switch (arg) {
                    case 0: game.dialogSource = code; game.showDialog(10770); next = GameEngine.confirmCommand; break;
                    // Declining restores the hammer mode saved in game.savedHammerMode and clears
                    // the repair offer.
                    case 1: requestPointerLevel(game.savedHammerMode); stats.repairOffered = false; next = null; break;
                    default: next = null; break;
                }
                break;

            case 1078:
                switch (arg) {
                    case 0: game.dialogSource = code; game.showDialog(10780); next = GameEngine.confirmCommand; break;
                    // Declining 1078 destroys the hammer.
                    case 1: hammer.destroy(); next = null; break;
                    default: next = null; break;
                }
                break;

            case 1079:
                switch (arg) {
                    case 0: game.dialogSource = code; game.showDialog(10790); next = GameEngine.confirmCommand; break;
                    case 1: next = null; break;
                    default: next = null; break;
                }
                break;

            default:
                next = null;
                break;
        }

        // With no follow-up command, the event dialog closes and any queued dialog is shown next.
        if (next == null) {
            game.closeEventDialog();
            if (game.hasQueuedDialog()) game.showQueuedDialog();
        } else if (next != ScreenContext.defaultCommand && next == null) {
            game.closeEventDialog();
        }
    }

    /**
     * Runs code 0, which only closes the confirm dialog and shows any queued one.
     */
    public final void dispatchCommand(boolean flag) {runCommand(0, flag);}

    /**
     * Answers confirm dialogs; flag is true for yes. savedCode is read before dialogSource is
     * cleared, so a "no" can reopen the event dialog that led here. The 108xx codes come from the
     * shop, where dialogSource is 0, so a "no" simply returns to the shop. A "yes" there calls
     * setMenuMode(3), so runFrame rebuilds the shop labels, such as Fix versus Upgrade, from the
     * new values.
     */
    public final void runCommand(int code, boolean flag) {
        short savedCode = game.dialogSource;
        resetAnimalFlags();
        game.dialogParam = 0;
        game.dialogSource = 0;
        Command next;

        switch (code) {
            case 0: next = null; break;
            case 10040:
                if (flag) {
                    // Confirmed: startEvent(10) saves result 21 with its coin reward and opens
                    // event 1020; the level's goal counters are then reset.
                    startEvent((byte)10);
                    levelConfig.resetGoals();
                    next = GameEngine.resultCommand;
                } else {
                    game.reopenDialog(savedCode);
                    next = GameEngine.resultCommand;
                }
                break;
            case 10100:
                if (flag) {
                    startEvent((byte)10);
                    levelConfig.resetGoals();
                    next = GameEngine.resultCommand;
                } else {
                    game.reopenDialog(savedCode);
                    next = GameEngine.resultCommand;
                }
                break;
            case 10110:
                if (flag) {
                    // Jumps to the entry effect and grants one heart slot and one heart. It also
                    // marks the intro as seen for all six worlds, so canHit stops taking slots in
                    // later levels.
                    setState((byte)14);
                    levelState.addHeartSlots(1);
                    levelState.addHearts(1);
                    for (byte idx = 0; idx < 6; idx++) levelState.introShown[idx] = true;
                    next = null;
                } else {
                    game.reopenDialog(savedCode);
                    next = GameEngine.resultCommand;
                }
                break;
            case 10200:
                if (flag) {
                    busy = false;
                    byte playerIndex = this.playerIndex;
                    // Pays the result-30 reward plus any bonus coins gathered this level, then
                    // saves result 30 and leaves to screen 102.
                    levelState.addCoins(MapUtil.rewardFor((byte)30, playerIndex));
                    int bonus;
                    if ((bonus = stats.bonusCoins) > 0) levelState.addCoins(bonus);
                    levelState.levelResults[playerIndex] = 30;
                    game.saveProgress();
                    setState((byte)16);
                    game.changeScreen(102);
                    next = null;
                } else {
                    game.reopenDialog(savedCode);
                    next = GameEngine.resultCommand;
                }
                break;
            case 10201:
                if (flag) {
                    byte playerIndex = this.playerIndex;
                    // Pays the result-31 reward, saves result 31 and reopens event 1020, where a
                    // saved 31 offers 10200 next.
                    levelState.addCoins(MapUtil.rewardFor((byte)31, playerIndex));
                    levelState.levelResults[playerIndex] = 31;
                    game.saveProgress();
                    requestState((short)1020);
                }
                else {
                    game.reopenDialog(savedCode);
                }
                next = GameEngine.resultCommand;
                break;
            case 10210:
                if (flag) {
                    busy = false;
                    byte playerIndex = this.playerIndex;
                    // Ensures at least two heart slots and sets exactly two hearts, then saves
                    // result 10 and the hammer and goes to screen 101.
                    if (levelState.heartSlots < 2) levelState.setHeartSlots(2);
                    levelState.setHearts(2);
                    levelState.levelResults[playerIndex] = 10;
                    game.saveProgress();
                    syncHammerState();
                    setState((byte)16);
                    game.changeScreen(101);
                    next = null;
                } else {
                    game.reopenDialog(savedCode);
                    next = GameEngine.resultCommand;
                }
                break;
            case 10220:
                if (flag) {
                    byte playerIndex = this.playerIndex;
                    if (levelState.heartSlots < 2) levelState.setHeartSlots(2);
                    levelState.setHearts(2);
                    levelState.levelResults[playerIndex] = 10;
                    game.saveProgress();
                    // Same heart refill as 10210, but play continues: animal timers restart and
                    // event 1010 reopens.
                    notifyAnimals();
                    notifyAnimals();
                    requestState((short)1010);
                }
                else game.reopenDialog(savedCode);
                next = GameEngine.resultCommand;
                break;
            case 10310:
                if (flag) {requestHammerLevel((byte)1); next = null;}
                else {game.reopenDialog(savedCode); next = GameEngine.resultCommand;}
                break;
            case 10320:
                if (flag) {levelConfig.setTutorialStep((byte)5); requestHammerLevel((byte)3); next = null;}
                else {game.reopenDialog(savedCode); next = GameEngine.resultCommand;}
                break;
            case 10400:
                if (flag) {levelState.autoCollectOwned = true; levelState.autoCollectOn = true; next = null;}
                else {game.reopenDialog(savedCode); next = GameEngine.resultCommand;}
                break;
            case 10420:
                if (flag) {levelState.addBonusCoins(); requestState((short)1043); next = GameEngine.resultCommand;}
                else {game.reopenDialog(savedCode); next = GameEngine.resultCommand;}
                break;
            case 10440:
                if (flag) {
                    levelState.addHeartSlots(2);
                    levelState.addHearts(2);
                    levelState.addLocks(2);
                    levelState.addBombs(4);
                    levelState.addWatches(3);
                    byte level;
                    // Grants a bundle of items and requests one hammer level up, capped at 7. The
                    // new level only takes effect when runFrame handles the request on a later
                    // frame, which adds a second gift effect if the level rose.
                    if ((level = (byte)(hammer.tier() + 1)) > 7) requestHammerLevel((byte)7);
                    else requestHammerLevel(level);
                    addGiftEffect();
                    next = null;
                }
                else {game.reopenDialog(savedCode); next = GameEngine.resultCommand;}
                break;
            case 10450:
                if (flag) {
                    // Counts task 13 only when the level tracks the gold coin, then credits
                    // game.goldCoinValue.
                    if (levelConfig.trackGoldCoin) levelConfig.completeTask((byte)13);
                    levelState.collectGoldCoin(game.goldCoinValue);
                    next = null;
                }
                else {game.reopenDialog(savedCode); next = GameEngine.resultCommand;}
                break;
            case 10500:
                // Frees the hammer from the web, so checkNewAnimals no longer restricts targets,
                // and restarts animal timers.
                if (flag) {hammer.webbed = false; hammer.webHits = 0; notifyAnimals(); notifyAnimals(); next = null;}
                else {game.reopenDialog(savedCode); next = GameEngine.resultCommand;}
                break;
            case 10610:
                // Ends the running lock and raises flag 9 again, so checkAnimalTimers uses a fresh
                // lock on the next play frame.
                if (flag) {shieldTimer = 0; shieldActive = false; animalFlags[9] = new Boolean(true); next = null;}
                else {game.reopenDialog(savedCode); next = GameEngine.resultCommand;}
                break;
            case 10620:
                // Ends the running freeze and raises flag 10 again, so a new bomb can fire on the
                // next play frame.
                if (flag) {freezeTimer = 0; freezeActive = false; animalFlags[10] = new Boolean(true); next = null;}
                else {game.reopenDialog(savedCode); next = GameEngine.resultCommand;}
                break;
            case 10630:
                // Lets the next watch stack: flag 11 is raised again, and bonusCoinsPending skips
                // the stacking question once.
                if (flag) {bonusCoinsPending = true; animalFlags[11] = new Boolean(true); next = null;}
                else {game.reopenDialog(savedCode); next = GameEngine.resultCommand;}
                break;
            case 10700:
                // Adds 10 locks and plays the pickup effect over the lock button; 10701 and 10702
                // add 4 and 1.
                if (flag) {levelState.addLocks(10); addSlotEffect((byte)18); next = null;}
                else {game.reopenDialog(savedCode); next = GameEngine.resultCommand;}
                break;
            case 10701:
                if (flag) {levelState.addLocks(4); addSlotEffect((byte)18); next = null;}
                else {game.reopenDialog(savedCode); next = GameEngine.resultCommand;}
                break;
            case 10702:
                if (flag) {levelState.addLocks(1); addSlotEffect((byte)18); next = null;}
                else {game.reopenDialog(savedCode); next = GameEngine.resultCommand;}
                break;
            case 10710:
                if (flag) {levelState.addBombs(10); addSlotEffect((byte)19); next = null;}
                else {game.reopenDialog(savedCode); next = GameEngine.resultCommand;}
                break;
            case 10711:
                if (flag) {levelState.addBombs(4); addSlotEffect((byte)19); next = null;}
                else {game.reopenDialog(savedCode); next = GameEngine.resultCommand;}
                break;
            case 10712:
                if (flag) {levelState.addBombs(1); addSlotEffect((byte)19); next = null;}
                else {game.reopenDialog(savedCode); next = GameEngine.resultCommand;}
                break;
            case 10720:
                if (flag) {levelState.addWatches(10); addSlotEffect((byte)20); next = null;}
                else {game.reopenDialog(savedCode); next = GameEngine.resultCommand;}
                break;
            case 10721:
                if (flag) {levelState.addWatches(4); addSlotEffect((byte)20); next = null;}
                else {game.reopenDialog(savedCode); next = GameEngine.resultCommand;}
                break;
            case 10722:
                if (flag) {levelState.addWatches(1); addSlotEffect((byte)20); next = null;}
                else {game.reopenDialog(savedCode); next = GameEngine.resultCommand;}
                break;
            case 10730:
                if (flag) {levelState.addHearts(1); next = null;}
                else {game.reopenDialog(savedCode); next = GameEngine.resultCommand;}
                break;
            case 10740:
                if (flag) {
                    levelState.addHeartSlots(1);
                    if (game.heartRestorePending) {game.heartRestorePending = false; stats.heartRestored = true;}
                    if (game.heartRefillPending) {game.heartRefillPending = false; stats.heartRefilled = true;}
                    next = null;
                }
                else {game.reopenDialog(savedCode); next = GameEngine.resultCommand;}
                break;
            case 10750: case 10770: case 10780:
                // Adds one point of durability through boostTimer and records that a repair was
                // offered.
                if (flag) {boostTimer(); stats.repairOffered = true; next = null;}
                else {game.reopenDialog(savedCode); next = GameEngine.resultCommand;}
                break;
            case 10760:
                if (flag) {requestHammerLevel(game.savedHammerLevel); next = null;}
                else {game.reopenDialog(savedCode); next = GameEngine.resultCommand;}
                break;
            case 10790:
                // Requests the hammer level this world requires.
                if (flag) {requestHammerLevel(hammer.requiredLevel(levelIndex)); next = null;}
                else {game.reopenDialog(savedCode); next = GameEngine.resultCommand;}
                break;
            case 10800:
                // Shop hammer upgrade. setMenuMode(3) rebuilds the shop so its labels reflect the
                // change.
                if (flag) {hammer.upgrade(); setMenuMode((byte)3); next = GameEngine.shopCommand;}
                else {next = GameEngine.shopCommand;}
                break;
            case 10801:
                if (flag) {boostTimer(); setMenuMode((byte)3); next = GameEngine.shopCommand;}
                else {next = GameEngine.shopCommand;}
                break;
            case 10802:
                if (flag) {levelState.addHearts(1); setMenuMode((byte)3); next = GameEngine.shopCommand;}
                else {next = GameEngine.shopCommand;}
                break;
            case 10803:
                if (flag) {levelState.addHeartSlots(1); setMenuMode((byte)3); next = GameEngine.shopCommand;}
                else {next = GameEngine.shopCommand;}
                break;
            case 10804:
                if (flag) {levelState.autoCollectOwned = true; levelState.autoCollectOn = true; next = GameEngine.shopCommand;}
                else {next = GameEngine.shopCommand;}
                break;
            case 10805:
                // Bonus coins from the shop: opens event 1043 directly and leaves the shop with
                // shopExitCommand.
                if (flag) {levelState.addBonusCoins(); requestState((short)1043); next = GameEngine.shopExitCommand;}
                else {next = GameEngine.shopCommand;}
                break;
            default: next = null; break;
        }

        if (next == null) {
            game.closeConfirmDialog();
            if (game.hasQueuedDialog()) game.showQueuedDialog();
        } else if (next != ScreenContext.defaultCommand && next == null) {
            game.closeConfirmDialog();
        }
    }

    /**
     * Turns key presses (action 0) and releases (action 1) into requests that runFrame acts on; it
     * returns false on every path. Input is ignored in states 10, 11, 14 and 16. While a menu mode
     * is set, keys move and pick menu rows immediately; otherwise they raise hole flags 0–8, power
     * flags 9–11 or the pause request.
     */
    public final boolean handleKeyInput(int action, int key) {
        refreshState();

        switch (lastStateCode) {
            case 10: case 11: case 14: case 16:
                return false;
            default:
                break;
        }

        switch (action) {
            case 0:
                // Outside menus, digit keys 1–9 (Canvas KEY_NUM1 to KEY_NUM9, codes 49–57) and a
                // second set of codes give 1–9, which raise flags 0–8 for holes 0–8. Codes 11–13
                // raise the power flags 9–11.
                keyState = keyToStateCode(key);
                if (keyState != -128) {
                    switch (keyState) {
                        case 1: animalFlags[0] = new Boolean(true); break;
                        case 2: animalFlags[1] = new Boolean(true); break;
                        case 3: animalFlags[2] = new Boolean(true); break;
                        case 4: animalFlags[3] = new Boolean(true); break;
                        case 5: animalFlags[4] = new Boolean(true); break;
                        case 6: animalFlags[5] = new Boolean(true); break;
                        case 7: animalFlags[6] = new Boolean(true); break;
                        case 8: animalFlags[7] = new Boolean(true); break;
                        case 9: animalFlags[8] = new Boolean(true); break;
                        case 11: animalFlags[9] = new Boolean(true); break;
                        case 12: animalFlags[10] = new Boolean(true); break;
                        case 13: animalFlags[11] = new Boolean(true); break;

                        // Pause works only in state 15. It pauses the clock and requests the main
                        // menu, and alertPending makes runFrame open event 1004 once the menu is
                        // built. A swing in progress is cancelled.
                        case 20:
                            refreshState();
                            if (lastStateCode == 15) {
                                pause();
                                setMenuMode((byte)1);
                                alertPending = true;
                                hammer.swinging = false;
                                hammer.swingProgress = 0;
                            }
                            break;

                        case 21: {
                            int picked = menuSelected;

                            // Acts on the highlighted row of the current menu: main (1), options
                            // (2) or shop (3). Row indexes follow the label order built in
                            // runFrame.
                            switch (menuMode) {
                                case 1:
                                    switch (picked) {
                                        case 0: requestState((short)1003); break;
                                        case 1: setMenuMode((byte)3); break;
                                        case 2:
                                            // Row 2 sets the next level number and opens event
                                            // 1001 when a next level exists; otherwise it opens
                                            // 1002.
                                            if (levelState.hasNextLevel()) {
                                                game.nextLevelNumber = (byte)(levelState.lastLevel + 1);
                                                requestState((short)1001);
                                            } else {
                                                requestState((short)1002);
                                            }
                                            break;
                                        case 3: setMenuMode((byte)2); break;
                                        case 4: resetLevel(); break;
                                    }
                                    break;

                                case 2:
                                    switch (picked) {
                                        case 0: levelState.vibrationOn = !levelState.vibrationOn; break;
                                        case 1: setMenuMode((byte)1); break;
                                    }
                                    break;

                                case 3:
                                    switch (picked) {
                                        case 0:
                                            // A broken hammer is offered a fix (10801). Otherwise
                                            // an upgrade (10800) is offered unless the hammer is
                                            // at its top level or mid-swing.
                                            if (hammer.isBroken()) {
                                                game.dialogSource = 0;
                                                game.showDialog(10801);
                                            } else if (!hammer.isTopLevel() && !hammer.swinging) {
                                                game.dialogSource = 0;
                                                game.showDialog(10800);
                                            }
                                            break;
                                        case 1:
                                            // Offers a heart when MapState allows one, otherwise
                                            // an extra slot when that is allowed; if neither
                                            // applies, nothing happens.
                                            if (levelState.canAddHeart()) {
                                                game.dialogSource = 0;
                                                game.showDialog(10802);
                                            } else if (levelState.canAddHeartSlot()) {
                                                game.dialogSource = 0;
                                                game.showDialog(10803);
                                            }
                                            break;
                                        case 2:
                                            // Switches auto collection off if it is on, on if it
                                            // is owned, and otherwise offers to buy it.
                                            if (levelState.isAutoCollectOn()) {
                                                levelState.autoCollectOn = false;
                                            } else if (levelState.ownsAutoCollect()) {
                                                levelState.autoCollectOn = true;
                                            } else {
                                                game.dialogSource = 0;
                                                game.showDialog(10804);
                                            }
                                            break;
                                        case 3:
                                            game.dialogSource = 0;
                                            game.showDialog(10805);
                                            break;
                                        case 4: resetLevel(); break;
                                    }
                                    break;
                            }
                            break;
                        }

                        case 22:
                            // Wraps at both ends. With five rows, moving past row 4 returns to 0
                            // and moving above 0 goes to 4.
                            if (++menuSelected > menuCount - 1) menuSelected = 0;
                            break;

                        case 23:
                            if (--menuSelected < 0) menuSelected = menuCount - 1;
                            break;
                    }
                }
                break;

            case 1:
                // Releases matter only for the power keys. Storing a new false makes
                // checkAnimalTimers record the release, and the next press is then a fresh change.
                keyState = keyToStateCode(key);
                if (keyState != -128) {
                    switch (keyState) {
                        case 11: animalFlags[9] = new Boolean(false); break;
                        case 12: animalFlags[10] = new Boolean(false); break;
                        case 13: animalFlags[11] = new Boolean(false); break;
                    }
                }
                keyState = (byte)-128;
                break;
        }

        return false;
    }

    /**
     * Handles three engine signals after the base class declines them. stateSignal sets
     * inputLocked from the current state and wakes every thread waiting on the signal object.
     * commandSignal installs game.pendingCommand when it differs from the last one installed and
     * clears awaitingCommand. saveSignal saves progress. Returns true for these three signals and
     * false otherwise.
     */
    public final boolean handleSystemMessage(Object signal) {
        if (!super.handleSystemMessage(signal)) {
            if (signal == GameEngine.stateSignal) {
                refreshState();
                switch (lastStateCode) {
                    case 10: case 11: case 12: case 13: case 16:
                        inputLocked = false; break;
                    case 14: case 15:
                        inputLocked = true; break;
                }
                synchronized (GameEngine.stateSignal) {GameEngine.stateSignal.notifyAll();}
                return true;

            } else if (signal == GameEngine.commandSignal) {
                System.gc();
                Command pending = game.pendingCommand;
                if (pendingAction != pending) {
                    pendingAction = pending;
                    game.currentCommand = pending;
                    context.setCommand(game.currentCommand);
                }
                context.awaitingCommand = false;
                return true;

            } else if (signal == GameEngine.saveSignal) {
                game.saveProgress();
                return true;
            }
        }

        return false;
    }

    /**
     * Frees the largest image sets and the backdrop and HUD images to recover memory. runFrame,
     * drawHud and drawActionButtons reload the background, foreground and both HUD strips when
     * they find them null, skipping that draw for one frame. Running effects are dropped as well.
     */
    public final void unloadImages() {
        if (bloodImages != null) {GameEngine.releaseImages(bloodImages); bloodImages = null;}
        if (animalImagesA != null) {GameEngine.releaseImages(animalImagesA); animalImagesA = null;}
        if (animalImagesB != null) {GameEngine.releaseImages(animalImagesB); animalImagesB = null;}
        if (animalImagesC != null) {GameEngine.releaseImages(animalImagesC); animalImagesC = null;}
        if (animalImagesD != null) {GameEngine.releaseImages(animalImagesD); animalImagesD = null;}
        backgroundImage = foregroundImage = hudTop = hudBottom = null;
        effects.removeAllElements();
    }

    /**
     * Tears the screen down for good. Animals are released before the map is cleared. trapHoles
     * exists only when spikeCount is non-zero. stats loses its reference back to this screen
     * before it is dropped. The screen is unusable after this call.
     */
    public final void releaseAll() {
        effects.removeAllElements(); effects = null;
        pendingActions.removeAllElements(); pendingActions = null;
        eventQueue.removeAllElements(); eventQueue = null;

        if (!animals.isEmpty()) {
            for (byte idx = 0; idx < 9; idx++) {
                Object o;
                if (animals.containsKey(new Byte(idx))) {
                    if ((o = animals.get(new Byte(idx))) instanceof Animal) {
                        ((Animal)o).release();
                    }
                }
            }
        }

        animals.clear();
        animals = null;

        if (levelConfig.spikeCount != 0) {trapHoles.clear(); trapHoles = null;}

        hudTop = hudBottom = heartFull = heartHalf = heartEmpty = null;

        if (heartDivestImages != null) {GameEngine.releaseImages(heartDivestImages); heartDivestImages = null;}

        timeBar = pauseButton = shieldButton = freezeButton = bonusButton = mocFull = mocEmpty = shieldImage = freezeImage = bonusImage = null;
        backgroundImage = foregroundImage = trapSpikes = null;

        if (mcImagesA != null) {GameEngine.releaseImages(mcImagesA); mcImagesA = null;}
        if (mcImagesB != null) {GameEngine.releaseImages(mcImagesB); mcImagesB = null;}
        if (msImages != null) {GameEngine.releaseImages(msImages); msImages = null;}

        dotRed = dotBlue = dotGreen = dotYellow = dotBlack = dotWhite = null;

        if (holeImages != null) {GameEngine.releaseImages(holeImages); holeImages = null;}

        coinBronze = coinSilver = coinGold = healIcon = heartIcon = blockIcon = blockImage = bombIcon = timerIcon = presentIcon = treasureIcon = null;

        if (bloodImages != null) {GameEngine.releaseImages(bloodImages); bloodImages = null;}

        dais = daisCoin = null;

        if (animalImagesA != null) {GameEngine.releaseImages(animalImagesA); animalImagesA = null;}
        if (animalImagesB != null) {GameEngine.releaseImages(animalImagesB); animalImagesB = null;}
        if (animalImagesC != null) {GameEngine.releaseImages(animalImagesC); animalImagesC = null;}
        if (animalImagesD != null) {GameEngine.releaseImages(animalImagesD); animalImagesD = null;}

        tick = redLine = null;
        System.gc();

        animalFlags = lastAnimalFlags = null;
        menuTextX = null;
        slotTimes = null;
        menuItems = null;
        menuEnabled = null;
        cachedCover = null;
        menuRequest = lastMenuRequest = null;
        stateRequest = stateCurrent = lastStateBoxed = prevStateBoxed = null;
        pendingHammerLevel = lastHammerLevel = null;
        pendingHammerRequest = lastHammerRequest = null;
        requestedAction = lastRequestedAction = null;
        pendingAction = null;
        menuFont = null;

        levelConfig.release();
        levelConfig = null;
        levelState = null;
        hammer.release(); hammer = null;
        stats.screen = null;
        stats = null;
        game = null;

        GameEngine.collectGarbage();
    }

    /**
     * Runs one frame in this order: time step, state-machine step, overlay and menu refresh, the
     * play update (state 15 with no menu or overlay), then drawing. The playfield is drawn
     * translated by (72, 10) and clipped to 176×220. Any exception still ends the frame, and the
     * method returns true on every path.
     */
    public final boolean runFrame() {
        try {
            beginFrame();

            if (prevTime == Long.MIN_VALUE) prevTime = currentTime;

            // Math.abs keeps the step positive if the clock goes back. On the first frame prevTime
            // equals currentTime, so the step is 0.
            frameDelta = (int)Math.abs(currentTime - prevTime);
            prevTime = currentTime;

            Byte stateRequest = this.stateRequest;
            boolean changedFlag = false;

            // Entry actions run once per setState call, because each call boxes a new Byte even
            // for the same state.
            if (lastStateBoxed != stateRequest) {
                lastStateBoxed = stateRequest;
                stateCode = stateRequest;
                changedFlag = true;
            }

            byte stateNow = stateCode;

            if (changedFlag) {
                switch (stateNow) {
                    // Entering state 10 or 15 refills the level timer when the goal is time-based.
                    case 10: if (levelConfig.goalType == 0) timeLeft = levelConfig.timeLimit; break;
                    case 15: if (levelConfig.goalType == 0) timeLeft = levelConfig.timeLimit; break;

                    case 12:
                        System.gc();
                        // Entering state 12 opens event 1010; if the dialog cannot open, play
                        // moves straight to state 13.
                        if (!game.openEventDialog((short)1010)) setState((byte)13);
                        break;

                    case 13:
                        // State 13 takes a heart slot only while canHit holds: more than one slot,
                        // and this world's intro not yet seen. If the remaining slots are fewer
                        // than the hearts, addHearts(0) runs and the heart drains over 3000 ms
                        // before breaking; otherwise the break starts at once. Without canHit, the
                        // animation is skipped and the entry effect follows.
                        if (canHit()) {
                            byte oldHearts = levelState.heartSlots;
                            levelState.addHeartSlots(-1);
                            byte newHearts = levelState.heartSlots;
                            remainingHearts = (byte)(oldHearts - 1);

                            if (newHearts < levelState.hearts) {
                                levelState.addHearts(0);
                                holeStart = currentTime;
                                hitProgress = 0.0F;
                                holeState = 0;
                            } else {
                                startHoleAnimation();
                            }

                            levelState.introShown[levelIndex] = true;
                            game.persistState();

                        } else {
                            holeState = 2;
                            setState((byte)14);
                        }
                        break;

                    case 14:
                        // Entering state 14 adds effect kind 4 at (176, 220); play starts when
                        // that effect ends.
                        effects.addElement(Effect.create(this, (byte)4, 176, 220));
                        break;
                }
            }

            switch (stateNow) {
                case 10:
                    idleFlag = false;
                    touchStart = currentTime;
                    // State 10 lasts one frame: it records the time and moves to state 11.
                    setState((byte)11);
                    break;

                case 11:
                    idleFlag = false;
                    // Stays in state 11 for up to 5000 ms after touchStart, and only while
                    // clockRunning is false or currentTime is negative.
                    boolean inWindow = (int)(currentTime - touchStart) <= 5000L && (!clockRunning || currentTime < 0L);
                    if (!inWindow) setState((byte)12);
                    break;

                case 12: idleFlag = false; break;

                case 13:
                    idleFlag = false;
                    long now = currentTime;
                    int elapsed;
                    switch (holeState) {
                        case 0:
                            // Drain: 1500 ms in gives hitProgress 0.5, which draws half of the
                            // heart as full.
                            if ((elapsed = (int)(now - holeStart)) < 3000) hitProgress = elapsed / 3000.0F;
                            else startHoleAnimation();
                            break;

                        case 1:
                            // Break: five frames over 800 ms. For example, 400 ms gives frame
                            // 5·400/800 = 2. After 800 ms, event 1011 opens.
                            if ((elapsed = (int)(now - holeTime)) < 800) holeFrame = (byte)(0 + 5 * elapsed / 800);
                            else {holeState = 2; game.openEventDialog((short)1011);}
                            break;
                    }
                    break;

                case 14:
                    idleFlag = false;
                    // Waits for the entry effect. With no effects left, or as soon as one dies,
                    // the spawn slots restart from the current score and play begins in state 15.
                    if (effects.isEmpty()) {resetSlots(); setState((byte)15);} else {
                        for (int n = 0; n < effects.size(); n++) {
                            Effect eff;
                            (eff = (Effect)effects.elementAt(n)).update(frameDelta);
                            if (!eff.alive) {
                                eff.release();
                                effects.removeElementAt(n--);
                                resetSlots();
                                setState((byte)15);
                                System.gc();
                            }
                        }
                    }
                    break;

                case 15:
                    idleFlag = true;
                    // A state signal received in state 15 queues event 1004 on the next frame,
                    // unless a menu or overlay already covers play.
                    if (inputLocked) {
                        inputLocked = false;
                        if (!isMenuOpen() && !coverActive) queueAction((short)1004);
                    }
                    break;

                case 16:
                    idleFlag = false;
                    break;

                default:
                    break;
            }

            Boolean requested = game.overlayVisible;
            // Overlay visibility is compared by reference, so coverActive changes only when the
            // engine boxes a new value.
            if (cachedCover != requested) {
                cachedCover = requested;
                if (requested) coverActive = true;
                else coverActive = false;
            }

            Byte menuReq = menuRequest;
            // Builds the requested menu once per request. Menu 1 opens event 1004 if the pause key
            // set alertPending. The menu 3 labels depend on whether the hammer is broken and
            // whether a heart can be added, which is why shop purchases request menu 3 again.
            if (lastMenuRequest != menuReq) {
                lastMenuRequest = menuReq;
                switch (menuReq) {
                    case 0: menuKind = 0; break;
                    case 1:
                        menuKind = 1;
                        showMenu(new String[]{"Finish level", "Shop", "Reset game", "Options", "Resume game"},
                        new boolean[]{false, false, false, false, false});
                        if (alertPending) {alertPending = false; game.openEventDialog((short)1004);}
                        break;
                    case 2:
                        menuKind = 2;
                        showMenu(new String[]{"Vibration", "Return"}, new boolean[]{true, false});
                        break;
                    case 3:
                        menuKind = 3;
                        String heartsUpgrade;
                        String hammerUpgrade = hammer.isBroken() ? "" + "HAMMER: Fix" : "" + "HAMMER: Upgrade";
                        heartsUpgrade = levelState.canAddHeart() ? "" + "HEARTS: +1" : "" + "HEARTS: +1 SLOT";
                        showMenu(new String[]{hammerUpgrade, heartsUpgrade, "Auto coin collection", "Bonus coins", "Resume game"},
                        new boolean[]{false, false, true, false, false});
                        break;
                }
            }

            boolean menuOpen = isMenuOpen();

            // Play update. Because it is skipped under a menu or overlay, pausing freezes score,
            // timers, powers and spawns together.
            if (!coverActive && idleFlag && !menuOpen) {
                // the watch power slows the game to half speed while it lasts
                if (bonusActive) {
                    // bonusTimer loses the full step before the halving below. A 10000 ms watch
                    // therefore lasts 10000 ms of frames but adds only about 5000 to score.
                    bonusTimer -= frameDelta;
                    if (bonusTimer <= 0) bonusActive = false;
                    frameDelta = frameDelta / 2;
                }
                score += frameDelta;

                // The level timer, playTime and the power timers all use the halved step.
                if (levelConfig.goalType == 0) timeLeft -= frameDelta;

                levelState.playTime += frameDelta;

                if (shieldActive) if ((shieldTimer -= frameDelta) <= 0) shieldActive = false;
                if (freezeActive) if ((freezeTimer -= frameDelta) <= 0) freezeActive = false;

                // stats.changed collects whether anything this frame can affect tasks;
                // levelConfig.updateTasks runs only if it ends up set.
                stats.changed = false;
                Byte hammerReq = pendingHammerLevel;

                // A new hammer level request replaces the hammer object. If building the new
                // hammer runs out of memory, images are unloaded and garbage is collected before a
                // second try. Tutorial steps advance on levels 1 and 2, task 6 completes from
                // level 2, and state is saved. A higher level also plays the gift effect.
                if (lastHammerLevel != hammerReq) {
                    lastHammerLevel = hammerReq;
                    byte oldLevel = hammer.level;
                    byte newLevel = hammerReq;
                    if (oldLevel == 0 && newLevel == 1) levelState.firstHammerUpgrade = true;

                    hammer.release();

                    try {
                        hammer = HammerState.create(this, newLevel);
                    } catch (OutOfMemoryError oom) {
                        if (hammer != null) hammer.release();
                        unloadImages();
                        GameEngine.collectGarbage();
                        hammer = HammerState.create(this, newLevel);
                    }

                    if (levelConfig.tutorialLevel) {
                        switch (newLevel) {
                            case 1: if (levelConfig.tutorialStep == 4) {levelConfig.setTutorialStep((byte)5);} break;
                            case 2:
                                if (levelConfig.tutorialStep == 2) {
                                    // In tutorial step 2, a rise to level 2 moves to step 3 and
                                    // keeps this hammer in tutorialHammer if none is stored yet. A
                                    // drop to level 2 moves to step 5.
                                    if (newLevel > oldLevel) {levelConfig.setTutorialStep((byte)3); if (levelConfig.tutorialHammer == null) {levelConfig.tutorialHammer = hammer;}}
                                    else {levelConfig.setTutorialStep((byte)5);}}
                                break;
                        }
                        if (newLevel >= 2) {levelConfig.completeTask((byte)6);}
                    }

                    syncHammerState();
                    game.persistState();
                    if (newLevel > oldLevel) addGiftEffect();
                }

                Byte pendingRequest = pendingHammerRequest;
                if (lastHammerRequest != pendingRequest) {
                    lastHammerRequest = pendingRequest;
                    hammer.setMode(pendingRequest);
                }

                hammer.update(frameDelta);
                // When the hammer lands, a hittable animal is finished. An animal in state 2, a
                // blocked hole, or an empty hole counts as an empty hit through finishHole. Other
                // animals are left alone.
                if (hammer.landed()) {
                    byte animalType = hammer.targetHole;
                    Object o;
                    if (animals.containsKey(new Byte(animalType))) {
                        if ((o = animals.get(new Byte(animalType))) instanceof Animal) {
                            Animal animal1;
                            if ((animal1 = (Animal)o).isHittable()) {
                                animal1.finish();
                                stats.changed = true;
                                stats.finishingHits += 1;
                            } else if (animal1.state == 2) {
                                finishHole(animalType);
                            }
                        } else if (o instanceof Integer) {
                            finishHole(animalType);
                        }
                    } else {
                        finishHole(animalType);
                    }
                }

                // Buffered hits are tried before new presses are read, then the power keys are
                // handled.
                processPendingHits();
                checkNewAnimals();
                checkAnimalTimers();

                switch (phase) {
                    case 0: {
                        releasedSlot = pendingSlot = -128;
                        int picked = 0;
                        // Phase 0 starts at most one spawn per frame. An expired blocked hole
                        // comes first and is refilled from the bonus pool (-126) in that same
                        // hole. Otherwise, while below the spawn and concurrency limits, a due
                        // slot spawns at a random hole, using the first queued type or a weighted
                        // random type.
                        if (releaseExpiredHole()) {picked = 1; pendingSlot = -126;}
                        else if (stats.spawnCount >= levelConfig.maxSpawns) {}
                        else if (stats.activeCount >= levelConfig.maxConcurrent) {}
                        else if (takeDueSlot()) {
                            picked = 1;
                            if (!pendingActions.isEmpty()) {
                                pendingSlot = (Byte)pendingActions.elementAt(0);
                                pendingActions.removeElementAt(0);
                            }
                        }

                        if (picked != 0) spawnAnimal(releasedSlot, pendingSlot);
                        break;
                    }

                    case 1: {
                        stats.changed = true;
                        int picked = 0;

                        // Phase 1 spawns only when the limits allow, a slot is due and a type is
                        // queued; the hole is then random.
                        if (stats.spawnCount < levelConfig.maxSpawns && stats.activeCount < levelConfig.maxConcurrent && takeDueSlot()) {
                            if (!pendingActions.isEmpty()) {
                                pendingSlot = (Byte)pendingActions.elementAt(0);
                                releasedSlot = -128;
                                pendingActions.removeElementAt(0);
                                picked = 1;
                            }
                        }

                        if (picked != 0) spawnAnimal(releasedSlot, pendingSlot);
                        break;
                    }

                    case 2:
                        break;
                }

                updateAnimals();
                if (stats.changed) levelConfig.updateTasks(score);
                updateEffects();

                int event;
                // checkpointDue is consumed here and takes precedence over everything else: it
                // ends the level through event 22 even with hearts left.
                if (checkpointDue) {
                    checkpointDue = false;
                    event = 1;
                } else {
                    event = 0;
                }

                endCheck: {
                    if (event != 0) {
                        startEvent((byte)22);
                    } else if (!levelState.hasHearts()) {
                        startEvent((byte)21);
                    } else {
                        switch (levelConfig.goalType) {
                            case 0:
                                event = 0;
                                // Timed goal: once time runs out, the level ends only when no
                                // creature, holder or item remains and the hammer is ready. Until
                                // then, phase 2 stops new spawns so the board can empty.
                                if (timeLeft <= 0) {
                                    if (isBoardClear()) event = hammer.isReady() ? 1 : 0;
                                    else {
                                        event = 0;
                                        phase = 2;
                                    }
                                }
                                if (event != 0) {startEvent((byte)0); break endCheck;}
                                break;

                            case 1:
                                event = 0;
                                // Kill goal: reached once enough kills are made and every
                                // non-placeholder reward has reached its minimum count, with the
                                // same wait for an empty board.
                                if (stats.kills >= levelConfig.requiredKills && allRewardsDone()) {
                                    if (isBoardClear()) event = hammer.isReady() ? 1 : 0;
                                    else {
                                        event = 0;
                                        phase = 2;
                                    }
                                }
                                if (event != 0) {startEvent((byte)1); break endCheck;}
                                break;
                        }

                        event = 0;
                        // Duration check, reached whenever the goal checks above did not end the
                        // level. Survival stages 0 and 1 skip it, and stage 2 measures from
                        // survivalStart. For example, levelDuration 60000, survivalStart 20000 and
                        // score 80500 give 60500, which ends the level once the board is clear.
                        checkScore: {
                            int scoreVal = score;
                            if (levelConfig.survivalMode) {
                                switch (levelConfig.survivalStage) {
                                    case 0: case 1: break checkScore;
                                    case 2: scoreVal = score - stats.survivalStart; break;
                                    default: scoreVal = score; break;
                                }
                            }
                            if (scoreVal < 0) stats.survivalStart = 0;
                            if (scoreVal > levelConfig.levelDuration) {
                                if (isBoardClear()) event = hammer.isReady() ? 1 : 0;
                                else {
                                    event = 0;
                                    phase = 2;
                                }
                            }
                        }

                        if (event != 0) {
                            levelEnded = true;
                            startEvent((byte)0);
                        }
                    }
                }

                Short requestedKey = requestedAction;
                // Opens the dialog that queueAction settled on. Only a new reference opens one, so
                // each request opens one dialog.
                if (lastRequestedAction != requestedKey) {
                    lastRequestedAction = requestedKey;
                    game.openEventDialog(requestedKey);
                }
            }

            // An open menu is drawn in place of the playfield.
            if (menuOpen) {
                graphics.translate(72, 10);
                drawMenu();
            } else {
                GameEngine.resetGraphics(graphics);
                graphics.translate(72, 10);
                saveClip();

                graphics.clipRect(0, 0, 176, 220);
                int n7 = graphics.getColor();
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(n7);

                // A background cleared by unloadImages is reloaded here and drawn from the next
                // frame.
                if (backgroundImage != null) graphics.drawImage(backgroundImage, 0, 0, 20);
                else backgroundImage = loadBackground();

                // Draw order matters. Animals sit between the background and the foreground so the
                // foreground can cover them. Overlays, layer-0 effects and the hammer come next,
                // then the clip is lifted for the HUD, buttons and layer-1 effects.
                drawTraps();
                drawAnimals();

                if (foregroundImage != null) graphics.drawImage(foregroundImage, 0, 0, 20);
                else foregroundImage = loadForeground();

                drawAnimalOverlays();
                drawEffects((byte)0);
                if (hammer != null) hammer.draw(graphics);
                restoreClip();
                drawHud();
                drawActionButtons();
                drawEffects((byte)1);

                switch (stateCode) {
                    case 13:
                        // The heart being removed is drawn at index remainingHearts in the heart
                        // row, at 62 + i·(heartWidth − 2), matching drawHud's spacing.
                        drawX = 62 + remainingHearts * (heartWidth - 2);
                        switch (holeState) {
                            case 0:
                                if (heartHalf != null) graphics.drawImage(heartHalf, drawX, drawY, 20);
                                // The full heart is drawn over heartHalf and cut from the right.
                                // With a 12-pixel heart and hitProgress 0.25, 12 − 3 = 9 columns
                                // stay full.
                                int filled = heartWidth - (int)(heartWidth * hitProgress);
                                if (heartFull != null) graphics.drawRegion(heartFull, 0, 0,
                                    filled, heartHeight, 0, drawX, drawY, 20);
                                break;

                            case 1:
                                Image image;
                                if (heartDivestImages != null) {
                                    // Break frames can be larger than the heart, so the offsets
                                    // from startHoleAnimation keep them centred on it.
                                    if ((image = heartDivestImages[GameEngine.clampIndex(holeFrame, 5)]) != null)
                                        graphics.drawImage(image, drawX - holeOffsetX, drawY - holeOffsetY, 20);
                                }
                                break;
                        }
                        break;

                    case 14:
                        drawEffects((byte)2);
                        break;
                }
            }

            graphics.translate(-72, -10);
            endFrame();

        } catch (Exception e) {
            endFrame();
        }

        return true;
    }

    /**
     * Draws spikes for each trapped hole, centred on the hole's x and raised three quarters of
     * their height above the hole's y. They are clipped at the row's slotX value, so nothing shows
     * below that edge.
     */
    private void drawTraps() {
        if (levelConfig.spikeCount != 0) {
            for (byte idx = 0; idx < 9; idx++) {
                if (trapHoles.containsKey(new Byte(idx))) {
                    trapX = holeX((byte)idx) - (trapSpikesWidth >> 1);
                    trapY = holeY((int)idx) - trapSpikesHeight * 3 / 4;
                    saveClip();
                    graphics.clipRect(0, trapY, 176, slotX((byte)idx) - trapY);
                    if (trapSpikes != null) graphics.drawImage(trapSpikes, trapX, trapY, 20);
                    restoreClip();
                }
            }
        }
    }

    /**
     * Draws animals in hole order 0–8; blocked-hole Integers draw nothing.
     */
    private void drawAnimals() {
        if (animals.isEmpty()) return;
        for (byte idx = 0; idx < 9; idx++) {
            Object o;
            if (animals.containsKey(new Byte(idx))) {
                if ((o = animals.get(new Byte(idx))) instanceof Animal) {((Animal)o).draw(graphics);}
            }
        }
    }

    /**
     * Draws overlays after the foreground, so they stay visible over the hole fronts.
     */
    private void drawAnimalOverlays() {
        if (!animals.isEmpty()) {
            for (byte idx = 0; idx < 9; idx++) {
                Object entry;
                Animal animal1;
                if (!animals.containsKey(new Byte(idx)) || !((entry = animals.get(new Byte(idx))) instanceof Animal)) continue;
                if ((animal1 = (Animal)entry).hasOverlay()) animal1.drawOverlay(graphics);
            }
        }
    }

    /**
     * Top HUD: a score marker, the goal bar, ten heart positions, coins and the level number.
     */
    private void drawHud() {
        if (hudTop != null) graphics.drawImage(hudTop, 0, 0, 20);
        else hudTop = GameEngine.loadImage("hudTop");

        if (isMenuOpen() && pauseButton != null) graphics.drawImage(pauseButton, 0, 6, 20);

        int n7 = graphics.getColor();
        graphics.setColor(3355434);
        // The marker moves left as score approaches levelDuration. With a 100-pixel bar, a
        // duration of 60000 and a score of 15000, it sits at 62 + 75 = 137.
        int n8 = 62 + (int)(timeBarWidth * (levelConfig.levelDuration - score) / levelConfig.levelDuration);
        int n9;
        int n10;
        int n11;
        graphics.fillRect(n8 - 2, 5, 2, (n11 = (n10 = 5) + (n9 = timeBarHeight)) - n10);
        graphics.setColor(n7);
        switch (levelConfig.goalType) {
            case 0:
                // Timed goal: the bar is clipped to the share of time left; 30000 of 60000 shows
                // half of it.
                n10 = timeBarWidth * timeLeft / levelConfig.timeLimit;
                saveClip();
                graphics.clipRect(62, 5, n10, timeBarHeight);
                if (timeBar != null) graphics.drawImage(timeBar, 62, 5, 20);
                restoreClip();
                break;

            case 1:
                // Collection goal: the bar shows what is still to collect. Each coin weighs
                // coinGoal and each chest chestGoal·100, with counts capped at their goals. With
                // coinGoal 10, chestGoal 1, 5 coins and no chests, the total is 200 and 150
                // remain, so 75% of the bar shows.
                int i5 = levelConfig.coinGoal;
                byte e2 = levelConfig.chestGoal;
                i5 *= 1;
                int i6 = e2 * 100;
                int i7 = stats.coinsCollected;
                if (i7 > i5) i7 = i5;
                int j2 = stats.chestsCollected;
                if (j2 > e2) j2 = e2;
                int i8 = i5 * i5 + e2 * i6;
                // A zero total is raised to 1 so the division below cannot fail.
                if (i8 <= 0) i8 = 1;
                int i9 = timeBarWidth * (i8 - (i7 * i5 + j2 * i6)) / i8;
                saveClip();
                graphics.clipRect(62, 5, i9, timeBarHeight);
                if (timeBar != null) graphics.drawImage(timeBar, 62, 5, 20);
                restoreClip();
                break;
        }

        // Ten positions: heartFull for each held heart, heartHalf for each further slot, and
        // heartEmpty beyond the slots.
        for (byte idx = 0; idx < 10; idx++) {
            drawX = 62 + idx * (heartWidth - 2);
            Image heart = idx < levelState.heartSlots ? (idx < levelState.hearts ? heartFull : heartHalf) : heartEmpty;
            if (heart != null) graphics.drawImage(heart, drawX,
                drawY, 20);
        }

        if (game.font != null) {
            game.font.drawString(graphics, "" + levelState.coins, 53, 1, 1);
            game.font.drawString(graphics, "" + (playerIndex + 1), 53, 11, 1);
        }
    }

    /**
     * Bottom HUD: the three power buttons, drawn only while stock is held. Each active power has a
     * shrinking overlay, and pip counters show stock.
     */
    private void drawActionButtons() {
        if (hudBottom != null) graphics.drawImage(hudBottom, 0, hudBottomY, 20);
        else hudBottom = GameEngine.loadImage("hudBtm");

        if (levelState.hasLock() && shieldButton != null) graphics.drawImage(shieldButton, 15, 189, 20);

        if (shieldActive) {
            saveClip();
            // The overlay height follows the remaining lock time out of 6000: 3000 ms left on a
            // 30-pixel button shows 15 pixels.
            int h = buttonHeight * shieldTimer / 6000;
            graphics.clipRect(15, 189, buttonWidth, h);
            if (shieldImage != null) graphics.drawImage(shieldImage, 15, 189, 20);
            restoreClip();
        }

        if (levelState.hasBomb() && freezeButton != null) graphics.drawImage(freezeButton, 78, 190, 20);

        if (freezeActive) {
            saveClip();
            int h = buttonHeight * freezeTimer / 8000;
            graphics.clipRect(78, 190, buttonWidth, h);
            if (freezeImage != null) graphics.drawImage(freezeImage, 78, 190, 20);
            restoreClip();
        }

        if (levelState.hasWatch() && bonusButton != null) graphics.drawImage(bonusButton, 143, 189, 20);

        if (bonusActive) {
            saveClip();
            // Capped at 10000 because stacked watches can push bonusTimer higher.
            int h = buttonHeight * (10000 > (this.bonusTimer) ? this.bonusTimer : 10000) / 10000;
            graphics.clipRect(143, 189, buttonWidth, h);
            if (bonusImage != null) graphics.drawImage(bonusImage, 143, 189, 20);
            restoreClip();
        }

        // Counter pips: row 0 shows locks, row 1 bombs, row 2 watches. Each row has ten pips in
        // two groups of five, and pips up to the held count are filled.
        if (mocFull != null && mocEmpty != null) {
            for (byte row = 0; row <= 2; row++) {
                byte count;
                switch (row) {
                    case 0: count = levelState.lockCount; break;
                    case 1: count = levelState.bombCount; break;
                    case 2: count = levelState.watchCount; break;
                    default: count = levelState.lockCount; break;
                }
                for (byte col = 0; col < 10; col++) {
                    if (col < count) graphics.drawImage(mocFull, holeSlots[row][col / 5],
                        slotRows[col % 5], 20);
                    else graphics.drawImage(mocEmpty, holeSlots[row][col / 5],
                        slotRows[col % 5], 20);
                }
            }
        }
    }

    /**
     * Draws the menu board over the HUD: one coloured row per item, the selected row highlighted,
     * labels centred, and check boxes on flagged rows.
     */
    private void drawMenu() {
        if (needsRedraw) {
            needsRedraw = false;
            // repaintBackground runs only on the first draw after showMenu sets needsRedraw.
            ScreenContext.repaintBackground(graphics);
        }

        drawHud();
        graphics.translate(boardX, boardY);
        graphics.setColor(14601631);
        graphics.fillRoundRect(0, 0, 158, 154, 12, 12);
        graphics.setColor(3355434);
        graphics.fillRoundRect(2, 2, 154, 150, 12, 12);
        int y = 9 + menuGap;

        for (int i1 = 0; i1 < menuCount; i1++) {
            if (i1 == menuSelected) {
                graphics.setColor(14601631);
                graphics.fillRect(9, y, 140, menuRowHeight);
                graphics.setColor(7827285);
            } else {
                graphics.setColor(5525308);
            }

            graphics.fillRect(menuX, y, menuWidth, menuRowHeight);
            int rowY2 = y;
            if (menuFont != null && menuItems != null) {
                menuFont.drawString(graphics, menuItems[i1], menuX + menuTextX[i1], rowY2, 0);
            }

            // Rows flagged in menuEnabled get a check box. Only the vibration row of menu 2 and
            // the auto-collect row of menu 3 can show a tick, read live from MapState.
            if (menuEnabled[i1]) {
                int rowY3 = y;
                int i4 = i1;

                int boxX = menuX + menuPad;
                int boxY = rowY3 + boxOffset;
                graphics.setColor(15329249);
                graphics.fillRoundRect(boxX, boxY, boxSize, iconSize, 8, 8);
                graphics.setColor(5525308);
                graphics.fillRoundRect(boxX + 1, boxY + 1, boxSize - 2, iconSize - 2, 8, 8);

                boolean flag;
                switch (menuKind) {
                    default:
                    case 0: flag = false; break;
                    case 1: flag = false; break;
                    case 2: flag = i4 == 0 ? levelState.vibrationOn : false; break;
                    case 3: flag = i4 == 2 ? levelState.isAutoCollectOn() : false; break;
                }

                if (flag) {
                    // Centres the tick on the box, whatever their sizes.
                    int markX = boxX - (tickWidth - boxSize >> 1);
                    int markY = boxY - (tickHeight - iconSize >> 1);
                    if (tick != null) graphics.drawImage(tick, markX, markY, 20);
                }
            }

            y += menuGap + menuRowHeight;
        }

        graphics.translate(-boardX, -boardY);
    }

    /**
     * Gives the priority queueAction uses when two event dialogs compete; the larger value wins.
     * Values are signed bytes: 1020–1022 rank highest at 126, 1010 and 1011 at 94, and 1001–1004
     * at -1, below unlisted codes at 0.
     */
    private static byte stateCodeFor(short action) {
        switch (action) {
            case 1001: return (byte)-1;
            case 1002: return (byte)-1;
            case 1003: return (byte)-1;
            case 1004: return (byte)-1;
            case 1010: return (byte)94;
            case 1011: return (byte)94;
            case 1012: return (byte)28;
            case 1020: return (byte)126;
            case 1021: return (byte)126;
            case 1022: return (byte)126;
            case 1030: return (byte)28;
            case 1031: return (byte)28;
            case 1032: return (byte)62;
            case 1040: return (byte)30;
            case 1041: return (byte)30;
            case 1042: return (byte)30;
            case 1043: return (byte)28;
            case 1044: return (byte)30;
            case 1045: return (byte)62;
            case 1050: return (byte)30;
            case 1061: return (byte)29;
            case 1062: return (byte)29;
            case 1063: return (byte)29;
            case 1070: return (byte)29;
            case 1071: return (byte)29;
            case 1072: return (byte)29;
            case 1073: return (byte)30;
            case 1074: return (byte)30;
            case 1075: return (byte)30;
            case 1076: return (byte)30;
            case 1077: return (byte)63;
            case 1078: return (byte)63;
            case 1079: return (byte)63;
            default: return (byte)0;
        }
    }

    /**
     * Opens the event dialog at once, bypassing queueAction's priority check.
     */
    private void requestState(short action) {
        game.openEventDialog(action);
    }

    /**
     * Posts an event dialog for runFrame. If a request is still unopened, the one with the higher
     * stateCodeFor rank survives and ties go to the newer one. For example, a pending 1004 (rank
     * -1) is replaced by 1020 (126). A pending 1021 (126) facing 1050 (30) is boxed again so it
     * stays pending.
     */
    public final void queueAction(short next) {
        Short requested = requestedAction;
        if (lastRequestedAction != requested) {
            lastRequestedAction = requested;
            short shortValue = requested.shortValue();
            if (shortValue != next) {
                byte current = stateCodeFor(shortValue);
                byte incoming = stateCodeFor(next);
                if (incoming > current) {requestedAction = new Short(next); return;}
                if (incoming < current) {requestedAction = new Short(shortValue); return;}
            }
        }
        requestedAction = new Short(next);
    }

    /**
     * Maps key codes to action codes. In a menu, -5 selects (21), -2 moves down (22) and -1 moves
     * up (23). Outside menus, digit keys and a second set map to holes, '*', '0' and '#' (codes
     * 42, 48, 35) to the three powers, and -6 or -7 to pause (20). -128 means the key is ignored.
     */
    private byte keyToStateCode(int key) {
        boolean menuOpen = menuMode == 0 ? false : true;

        if (menuOpen) {
            switch (key) {
                case -5: return (byte)21;
                case -2: return (byte)22;
                case -1: return (byte)23;
                default: return (byte)-128;
            }
        } else {
            switch (key) {
                case 42: case 117: return (byte)11;
                case 48: case 109: return (byte)12;
                case 35: case 106: return (byte)13;
                case 49: case 114: return (byte)1;
                case 50: case 116: return (byte)2;
                case 51: case 121: return (byte)3;
                case 52: case 102: return (byte)4;
                case 53: case 103: return (byte)5;
                case 54: case 104: return (byte)6;
                case 55: case 118: return (byte)7;
                case 56: case 98: return (byte)8;
                case 57: case 110: return (byte)9;
                case -6: case -7: return (byte)20;
                case -1: case -2: case -3: case -4: case -5: return (byte)-128;
                default: return (byte)-128;
            }
        }
    }

    private boolean isMenuOpen() {
        boolean open = menuKind == 0 ? false : true;
        return open;
    }

    /**
     * Lays out a menu. Rows are one font height tall, each check box is 60% of that and centred
     * vertically, and the width is at least 79 and fits the widest label. Labels are centred, and
     * the spare height is split evenly into gaps. It also resets the selection and asks for a
     * redraw.
     */
    private void showMenu(String[] items, boolean[] enabled) {
        menuItems = items;
        menuCount = menuItems.length;
        menuEnabled = enabled;
        menuRowHeight = menuFont.height;
        iconSize = (int)(menuRowHeight * 0.6F);
        boxSize = iconSize;
        boxOffset = menuRowHeight - iconSize >> 1;
        menuPad = boxOffset;
        menuWidth = 79;

        for (int i = 0; i < menuCount; i++) {
            int textW = menuFont.stringWidth(menuItems[i]);
            if (menuWidth < textW) menuWidth = textW;
        }

        int i;
        int i1 = i = menuPad + boxSize + menuPad;
        // Widens the menu by pad + box + pad on each side. A 10-pixel font gives icon 6, pad 2 and
        // a margin of 10, so a 79-pixel menu becomes 99.
        if (menuWidth < i + menuWidth + i1) menuWidth = i + menuWidth + i1;

        menuX = 158 - menuWidth >> 1;
        menuTextX = new int[menuCount];

        for (int i2 = 0; i2 < menuCount; i2++) {
            int textW = menuFont.stringWidth(menuItems[i2]);
            menuTextX[i2] = menuWidth - textW >> 1;
        }

        // Spreads the rows over the 154-pixel board minus 18 pixels. Five 10-pixel rows give gaps
        // of (154 − 50 − 18) / 6 = 14.
        menuGap = (154 - menuCount * menuRowHeight - 18) / (menuCount + 1);
        menuSelected = 0;
        needsRedraw = true;
    }

    /**
     * menuMode switches key handling at once. menuRequest makes runFrame rebuild and show the menu
     * on its next frame. Mode 0 closes it.
     */
    private void setMenuMode(byte mode) {
        menuRequest = new Byte(mode);
        menuMode = mode;
    }

    /**
     * Closes the menu and returns to play: resumes a paused clock, cancels any swing, drops
     * pending key flags and buffered hits, and restarts animal timers.
     */
    private void resetLevel() {
        if (isPaused()) resume();
        setMenuMode((byte)0);
        hammer.swingProgress = 0;
        resetAnimalFlags();
        notifyAnimals();
    }

    /**
     * Calls resetTimer on every Animal on the board; blocked-hole Integers are skipped.
     */
    public final void notifyAnimals() {
        if (!animals.isEmpty()) {
            for (byte idx = 0; idx < 9; idx++) {
                Object o;
                if (animals.containsKey(new Byte(idx))) {
                    if ((o = animals.get(new Byte(idx))) instanceof Animal) {
                        ((Animal)o).resetTimer();
                    }
                }
            }
        }
    }

    /**
     * Returns the number of hits that finish an animal, clamped to 1–5. Creatures, and holders
     * other than 26, read dropChances by difficulty, hammer level and variant. Items, hazards and
     * holder 26 take fixed counts. Callers pass levelIndex and hammer.level, so both must fit the
     * table's 6×8 shape.
     */
    public static byte hitsToFinish(byte difficulty, byte hammerLevel, Animal animal) {
        byte animalType = animal.type;
        boolean isInvulnerable = false;

        if (!animal.isCreature()) {
            if (animal.isHolder()) {
                switch (animalType) {
                    case 24: isInvulnerable = false; break;
                    case 25: isInvulnerable = false; break;
                    case 26: isInvulnerable = true; break;
                    case 27: isInvulnerable = false; break;
                    case 28: isInvulnerable = false; break;
                    case 29: isInvulnerable = false; break;
                }
            } else if (animal.isItem()) {
                isInvulnerable = true;
            } else if (animal.isHazard()) {
                isInvulnerable = true;
            }
        }

        byte droppedCoins;

        if (isInvulnerable) {
            switch (animalType) {
                case 3: case 4: case 5:
                    // Types 3–5 need as many hits as their amount (1–3); any other amount gives 5.
                    switch (animal.amount) {case 1: droppedCoins = (byte)1; break; case 2: droppedCoins = (byte)2; break; case 3: droppedCoins = (byte)3; break; default: return 5;}
                    break;
                case 6: case 7: case 8: case 9: case 10: case 11: case 12: case 13: case 14: case 16:
                case 21: case 22: case 23:
                    droppedCoins = (byte)1; break;
                case 15: droppedCoins = (byte)1; break;
                case 17: case 18: case 19: case 20: droppedCoins = (byte)1; break;
                case 26: droppedCoins = (byte)1; break;
                // Type 30 asks for 127, which the clamp below reduces to 5.
                case 30: droppedCoins = (byte)127; break;
                default: return 5;
            }
        } else {
            byte variant;

            if (animal.isCreature()) variant = animalType;

            else if (animal.isHolder()) {
                switch (animalType) {
                    case 24: case 25: case 27: case 28: case 29: variant = animal.heldType; break;
                    default: case 26: return 5;
                }
            } else {
                if (animal.isItem()) {
                    return 5;
                } else if (animal.isHazard()) {
                    return 5;
                } else return 5;
            }

            byte n3;

            switch (variant) {
                case 0: n3 = 0; break;
                case 1: n3 = 1; break;
                case 2: n3 = 2; break;

                case 24: case 25: case 27: case 28: case 29: n3 = 0; break;
                default: n3 = 0;
            }

            byte n12 = n3;
            // For example, world 0, hammer level 0 and variant 2 give 4 hits; the same animal with
            // hammer level 3 gives 1.
            droppedCoins = dropChances[difficulty][hammerLevel][n12];

            // Holder 24 needs one more hit and holder 25 one fewer, before clamping.
            if (animal.isHolder()) {
                switch (animalType) {
                    case 24: ++droppedCoins; break;
                    case 25: --droppedCoins; break;
                }
            }
        }

        // Keeps the result within 1 to 5, so a holder 25 at count 1 still needs one hit.
        if (droppedCoins <= 0) droppedCoins = (byte)1;
        else if (droppedCoins > 5) droppedCoins = (byte)5;

        return droppedCoins;
    }

    /**
     * Returns a mission text. Index 9 appends stats.minHearts and the hearts label; unknown
     * indexes return entry 0.
     */
    public final String getHint(byte index) {
        switch (index) {
            case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8:
            case 10: case 11: case 12: case 13: case 14: case 15: case 16:
                return hints[GameEngine.clampIndex(index, hintCount)];

            case 9:
                byte a3 = stats.minHearts;
                StringBuffer buffer;
                buffer = new StringBuffer();
                buffer.append(hints[GameEngine.clampIndex(index, hintCount)]);
                buffer.append(a3).append(" ");
                buffer.append(GameEngine.heartsLabel());
                return buffer.toString();

            default: return hints[0];
        }
    }

    /**
     * Builds the level-intro notes for a patch index. Indexes 13–29 add no feature line but still
     * get the common trailer; indexes outside 0–29 return an empty string.
     */
    public final String getPatchNotes(byte patch) {
        StringBuffer buffer;
        buffer = new StringBuffer();

        switch (patch) {
            case 0:
                buffer.append("New features: ");
                buffer.append("BUNNY (hit it with a hammer to finish it off)\n");
                buffer.append("Gather bonuses popping out from the holes: coins, gifts and powers (locks, bombs, watches)\n");
                break;
            case 1:
                buffer.append("New features: ");
                buffer.append("CAT (harder to finish off than the BUNNY)\n");
                buffer.append("Beware not to hit empty holes.").append(levelState.hearts < levelState.heartSlots ? " Collect bonus hearts" : "").append("\n");
                break;

            case 2:
                buffer.append("New features: ");
                buffer.append("REINDEER (harder to finish off than the CAT)\n");
                buffer.append("The more missions you complete, the more bonuses you'll acquire\n");
                break;

            case 3:
                buffer.append("New features: ");
                buffer.append("SPIKES (they completely destroy your hammer)\n");
                if (!levelState.goldCoinCollected) buffer.append("Level 9 has a special gold coin pop-up worth ").append(GameEngine.formatCoins(10000)).append("!\n");
                break;

            case 4:
                buffer.append("New features: ");
                buffer.append("death-bringer SKULL\n");
                if (hammer.level != 7) buffer.append("Get a better hammer for an easier gameplay experience!\n");
                break;

            case 5:
                buffer.append("New features: ");
                buffer.append("WEAKNESS (easier to finish off an animal)\n");
                break;

            case 6:
                buffer.append("New features: ");
                buffer.append("COBWEB (sticks to the hammer)\n");
                break;

            case 7:
                buffer.append("New features: ");
                buffer.append("PLUSHY (harder than to finish off than the CAT)\n");
                break;

            case 8:
                buffer.append("New features: ");
                break;

            case 9:
                buffer.append("New features: ");
                break;

            case 10:
                buffer.append("New features: ");
                buffer.append("elapsing time\n");
                break;

            case 11:
                buffer.append("New features: ");
                buffer.append("SHIELD (it's harder to finish off an animal holding)\n");
                break;

            case 12:
                buffer.append("New features: ");
                buffer.append("MINE (you'll lose 1 heart slot and damage your hammer if you hit it)\n");
                break;

            case 13: case 14: case 15: case 16: case 17: case 18: case 19: case 20: case 21:
            case 22: case 23: case 24: case 25: case 26: case 27: case 28: case 29:
                break;

            default: return "";
        }

        // Trailer added to every known index: an extra hint when the level asks for it, the gold
        // coin delay, and a warning when the hammer is too weak.
        if (levelConfig.showExtraHint) buffer.append(game.extraHintText()).append("\n");
        if (stats.goldCoinDelay > 0) buffer.append("The next gold coin worth ").append(GameEngine.formatCoins(10000)).append(" will show up after several minutes of playing the game\n");
        if (hammer.tooWeak) buffer.append("Your current hammer is too weak for this level, get a better one as soon as you can\n");

        return buffer.toString();
    }

    /**
     * The hole must be 0–8 and levelIndex 0–5 to stay inside the tables.
     */
    public final int holeX(int hole) {return holeXs[levelIndex][hole];}

    public final int holeY(int hole) {return holeYs[levelIndex][hole];}

    /**
     * Maps a hole number to its row (0–2, 3–5, 6–8) and returns that row's slotXs value for the
     * world; other values fall back to row 0.
     */
    public final int slotX(byte column) {
        int i;
        switch (column) {
            case 0: case 1: case 2: i = 0; break;
            case 3: case 4: case 5: i = 1; break;
            case 6: case 7: case 8: i = 2; break;
            default: i = 0; break;
        }
        return slotXs[levelIndex][i];
    }

    /**
     * Stores false in all twelve flags and points lastAnimalFlags at the same objects, so no flag
     * counts as changed until a new press. Buffered hits are dropped too.
     */
    private void resetAnimalFlags() {
        for (byte idx = 0; idx < 12; idx++) {
            animalFlags[GameEngine.clampIndex(idx, 12)] = new Boolean(false);
            lastAnimalFlags[GameEngine.clampIndex(idx, 12)] = animalFlags[idx];
        }
        eventQueue.removeAllElements();
    }

    /**
     * Staggers the spawn slots from the current score. spawnInterval 3000 and maxConcurrent 3 at
     * score 0 give slot times 0, 1000 and 2000.
     */
    private void resetSlots() {
        resetAnimalFlags();

        for (byte idx = 0; idx < slotCount; idx++) {
            slotTimes[Math.abs(idx % slotCount)] = (long)(score + idx * levelConfig.spawnInterval / levelConfig.maxConcurrent);
        }
    }

    /**
     * Handles at most one changed hole flag per frame, the lowest index. A ready hammer swings at
     * the hole at once. A webbed hammer accepts only a type-29 animal and otherwise queues event
     * 1050. Presses that are not handled at once are buffered with the current score.
     */
    private void checkNewAnimals() {
        for (byte idx = 0; idx <= 8; idx++) {
            Boolean flag = animalFlags[GameEngine.clampIndex(idx, 12)];
            if (lastAnimalFlags[GameEngine.clampIndex(idx, 12)] != flag) {
                lastAnimalFlags[GameEngine.clampIndex(idx, 12)] = flag;
                if (flag) {
                    if (hammer.isReady()) {assignHammerTarget(idx); return;}

                    if (hammer.webbed) {
                        Object entry;
                        boolean miceTarget = animals.containsKey(new Byte(idx)) && (entry = animals.get(new Byte(idx))) instanceof Animal
                            && ((Animal)entry).type == 29;
                        if (miceTarget) {assignHammerTarget(idx); return;}
                        queueAction((short)1050);
                    }

                    // About eleven presses can be buffered: pairs are added while the queue holds
                    // 20 or fewer entries.
                    if (eventQueue.size() <= 20) {
                        eventQueue.addElement(new Byte(idx));
                        eventQueue.addElement(new Integer(score));
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles at most one changed power flag per frame, for flags 9 (lock), 10 (bomb) and 11
     * (watch). A release only records the change. A press either uses the power or opens a dialog
     * explaining why it cannot be used.
     */
    private void checkAnimalTimers() {
        for (byte idx = 9; idx <= 11; idx++) {
            Boolean flag = animalFlags[GameEngine.clampIndex(idx, 12)];
            if (lastAnimalFlags[GameEngine.clampIndex(idx, 12)] != flag) {
                lastAnimalFlags[GameEngine.clampIndex(idx, 12)] = flag;
                if (flag) {
                    switch (idx) {
                        case 10:
                            if (levelState.hasBomb()) {
                                if (!freezeActive) {
                                    // A bomb fires only when no freeze is running, the hammer is
                                    // ready and some hole is occupied; otherwise the press is
                                    // dropped. A running freeze asks through 1062, and having no
                                    // bombs opens 1071.
                                    if (hammer.isReady() && !animals.isEmpty()) {triggerBomb(); levelState.addBombs(-1); return;}
                                    break;
                                }
                                queueAction((short)1062);
                                return;
                            }
                            queueAction((short)1071);
                            return;

                        case 11:
                            if (levelState.hasWatch()) {
                                // While a watch runs, another use first asks through 1063.
                                // Confirming sets bonusCoinsPending and raises the flag again, so
                                // the second use stacks another 10000 ms.
                                if (bonusActive && !bonusCoinsPending) {queueAction((short)1063); return;}
                                bonusCoinsPending = false;
                                bonusActive = true;
                                bonusTimer += 10000;
                                if (bonusImage == null) bonusImage = GameEngine.copyImage(bonusButton);
                                stats.watchUses += 1;
                                levelState.addWatches(-1);
                                return;
                            }
                            queueAction((short)1072);
                            break;

                        default:
                            // A lock spawns a type-30 animal in a random hole and starts a 6000 ms
                            // shield, provided fewer than seven hazards are on the board. The lock
                            // is spent only if that spawn succeeds.
                            if (levelState.hasLock()) {
                                boolean wantsShield = false;

                                if (!animals.isEmpty()) {
                                    int animalCount = 0;

                                    for (byte idx2 = 0; idx2 < 9; ++idx2) {
                                        Object entry;
                                        if (animals.containsKey(new Byte(idx2)) && ((entry = animals.get(new Byte(idx2))) instanceof Animal) && ((Animal)entry).isHazard()) ++animalCount;
                                    }

                                    // Seven or more hazards, or no locks left, lead to event 1070
                                    // instead.
                                    if (animalCount >= 7) {}
                                    else wantsShield = true;
                                } else {
                                    wantsShield = true;
                                }

                                if (wantsShield) {
                                    if (!shieldActive) {
                                        if (spawnAnimal((byte)-128, (byte)30)) {
                                            shieldActive = true;
                                            shieldTimer = 6000;
                                            if (shieldImage == null) shieldImage = GameEngine.copyImage(shieldButton);
                                            stats.lockUses += 1;
                                            levelState.addLocks(-1);
                                        }
                                        return;
                                    }
                                    queueAction((short)1061);
                                    return;
                                }
                                queueAction((short)1070);
                                return;
                            }
                            queueAction((short)1070);
                            return;
                    }
                }
                return;
            }
        }
    }

    /**
     * True while more than one heart slot remains and this world's intro has not been marked as
     * seen.
     */
    public final boolean canHit() {return levelState.heartSlots > 1 && !levelState.introShown[levelIndex] ? true : false;}

    /**
     * Starts the break animation, with offsets that centre the larger break frames on the heart.
     */
    private void startHoleAnimation() {
        holeOffsetX = divestWidth - heartWidth >> 1;
        holeOffsetY = divestHeight - heartHeight >> 1;
        holeTime = currentTime;
        holeFrame = 0;
        holeState = 1;
    }

    /**
     * Advances each effect by the frame step. The i-- after a removal stops the next effect from
     * being skipped.
     */
    private void updateEffects() {
        if (effects.isEmpty()) return;

        for (int i = 0; i < effects.size(); i++) {
            Effect eff;
            (eff = (Effect)effects.elementAt(i)).update(frameDelta);
            if (!eff.alive) {
                eff.release();
                effects.removeElementAt(i--);
            }
        }
    }

    /**
     * Draws the current frame of each effect on the given layer, with clampIndex keeping the frame
     * index in range.
     */
    private void drawEffects(byte layer) {
        if (effects.isEmpty()) return;

        for (int i = 0; i < effects.size(); i++) {
            Effect eff;
            if ((eff = (Effect)effects.elementAt(i)).layer == layer) {
                if (eff.frames != null) {
                    graphics.drawImage(eff.frames[GameEngine.clampIndex(eff.frame, eff.frameCount)], eff.x, eff.y, 20);
                }
            }
        }
    }

    /**
     * Centres effect kind 0 on the hole's x and stands it on the hole's y.
     */
    public final void addHoleEffect(byte hole) {
        int n = holeX(hole) - (animalWidthA >> 1);
        int n2 = holeY((int)hole) - animalHeightA;
        effects.addElement(Effect.create(this, (byte)0, n, n2));
    }

    /**
     * Centres the pickup effect (kind 1) on the lock (18), bomb (19) or watch (20) button; other
     * types place it at (0, 0).
     */
    public final void addSlotEffect(byte type) {
        int n;
        int n2;
        switch (type) {
            case 18: n = 15 + (buttonWidth - animalWidthB >> 1); n2 = 189 + (buttonHeight - animalHeightB >> 1); break;
            case 19: n = 78 + (buttonWidth - animalWidthB >> 1); n2 = 190 + (buttonHeight - animalHeightB >> 1); break;
            case 20: n = 143 + (buttonWidth - animalWidthB >> 1); n2 = 189 + (buttonHeight - animalHeightB >> 1); break;
            default: n = n2 = 0; break;
        }
        effects.addElement(Effect.create(this, (byte)1, n, n2));
    }

    /**
     * Centres effect kind 2 on the hole's coordinates; finishHole uses it for a lost heart.
     */
    public final void addHammerEffect(byte hole) {
        int n = holeX(hole) - (animalWidthC >> 1);
        int n2 = holeY((int)hole) - (animalHeightC >> 1);
        effects.addElement(Effect.create(this, (byte)2, n, n2));
    }

    /**
     * Centres effect kind 3 in the 176×220 playfield.
     */
    public final void addGiftEffect() {
        int n = 176 - animalWidthD >> 1;
        int n2 = 220 - animalHeightD >> 1;
        effects.addElement(Effect.create(this, (byte)3, n, n2));
    }

    /**
     * Starts an 8000 ms freeze and sweeps the board. Creatures are killed and counted. Holders are
     * killed if vulnerable and otherwise hidden. Coin types are killed and other items hidden.
     * Hazards are left alone. Each affected hole gets an effect.
     */
    private void triggerBomb() {
        freezeActive = true;
        freezeTimer = 8000;

        if (freezeImage == null) {
            freezeImage = GameEngine.copyImage(freezeButton);
        }

        byte killed = 0;

        for (byte idx = 0; idx < 9; idx++) {
            Object o;
            if (animals.containsKey(new Byte(idx))) {
                if ((o = animals.get(new Byte(idx))) instanceof Animal) {
                    Animal animal1;
                    if ((animal1 = (Animal)o).isCreature()) {
                        addHoleEffect(idx);
                        animal1.kill();
                        ++killed;
                    } else if (animal1.isHolder()) {
                        addHoleEffect(idx);
                        if (animal1.isVulnerable()) animal1.kill();
                        else animal1.hide();
                    } else if (animal1.isItem()) {
                        addHoleEffect(idx);
                        switch (animal1.type) {
                            case 3: case 4: case 5: case 21: case 22: case 23:
                                animal1.kill(); break;

                            case 6: case 7: case 8: case 9: case 10: case 11:
                            case 12: case 13: case 14: case 15: case 16: case 17:
                            case 18: case 19: case 20:
                                animal1.hide(); break;
                        }
                    } else animal1.isHazard();
                }
            }
        }

        stats.bombUses += 1;
        // Counts a double only when exactly two creatures died.
        if (killed == 2) stats.doubleBombKills += 1;
    }

    public final void upgradeHammer(int amount) {hammer.addPower(amount);}

    /**
     * Aims the hammer at a hole. A hittable animal that still needs hits gets a swing; an animal
     * that has enough hits, or cannot be hit, gets finishAt. A blocked or empty hole gets a swing,
     * which finishHole later treats as an empty hit.
     */
    private void assignHammerTarget(byte hole) {
        if (animals.containsKey(new Byte(hole))) {
            Object o;
            if ((o = animals.get(new Byte(hole))) instanceof Animal) {
                Animal animal1;
                if ((animal1 = (Animal)o).isHittable() && animal1.hitCount() < hitsToFinish(levelIndex, hammer.level, animal1))
                    {hammer.swingAt(hole); return;}

                hammer.finishAt(hole);
            } else if (o instanceof Integer) {
                hammer.swingAt(hole);
            }
        } else {
            hammer.swingAt(hole);
        }
    }

    /**
     * Adds one point of hammer durability.
     */
    private void boostTimer() {hammer.changeDurability(1);}

    public final void lowerHammer() {hammer.changeDurability(-1); stats.hammerDamaged = true;}

    public final void requestHammerLevel(byte level) {pendingHammerLevel = new Byte(level);}

    public final void requestPointerLevel(byte level) {pendingHammerRequest = new Byte(level);}

    /**
     * When the hammer is ready, pops buffered pairs and discards any more than 1500 score units
     * old. If score is 5000, a press at 3400 is dropped and one at 3600 is used. The loop ends
     * without a target if nothing fresh remains.
     */
    private void processPendingHits() {
        if (!eventQueue.isEmpty() && hammer.isReady()) {
            byte hole;
            int scoreAt;
            do {
                if (eventQueue.isEmpty()) return;
                hole = (Byte)eventQueue.elementAt(0);
                eventQueue.removeElementAt(0);
                scoreAt = (Integer)eventQueue.elementAt(0);
                eventQueue.removeElementAt(0);
            } while (score - scoreAt > 1500);
            assignHammerTarget(hole);
        }
    }

    /**
     * Applies the penalties for hitting a hole without a hittable animal. A heart is lost if the
     * level says so, the hammer is damaged if configured, and a spiked hole both costs a heart and
     * damages and destroys the hammer. Combos and stats are updated in every case.
     */
    private void finishHole(byte hole) {
        int i = 0;
        int i1 = 0;
        int i2 = 0;
        int i3 = 0;
        int i4 = 0;
        if (levelConfig.emptyHitCostsHeart) i = 1;
        if (levelConfig.emptyHitDamagesHammer) i1 = 1;
        if (levelConfig.spikeCount != 0 && trapHoles.containsKey(new Byte(hole))) i4 = 1;
        if (i4 != 0) {
            i2 = 1;
            i3 = 1;
            i = 1;
            if (playerIndex == 3 && levelConfig.survivalMode) {
                switch (levelConfig.survivalStage) {
                    case 0: case 1:
                        levelConfig.setSurvivalStage((byte)2);
                        phase = 0;

                        // The survival switch restarts the slot times from now and records
                        // survivalStart, so the duration check in runFrame counts from the spike
                        // hit.
                        for (byte idx = 0; idx < slotCount; idx++) {
                            slotTimes[Math.abs(idx % slotCount)] = (long)(score + idx * levelConfig.spawnInterval / levelConfig.maxConcurrent);
                        }

                        stats.survivalStart = score;
                        break;
                }
            }
            stats.spikeHits += 1;
        }
        // Heart loss is rate-limited by cooldownOver, so hits less than 100 score units apart cost
        // one heart.
        if (i != 0 && cooldownOver()) {markHoleSpent(); addHammerEffect(hole);}
        if (i1 != 0) {hammer.damage();}
        if (i2 != 0) {lowerHammer();}
        if (i3 != 0) {hammer.destroy();}
        levelState.comboCount = 0;
        stats.changed = true;
        stats.emptyHits += 1;
    }

    /**
     * With lastHoleScore 5000, a hit at 5080 is free and one at 5101 costs a heart.
     */
    public final boolean cooldownOver() {return score > lastHoleScore + 100L ? true : false;}

    /**
     * Takes a heart, records the score for the cooldown and counts the loss.
     */
    public final void markHoleSpent() {levelState.addHearts(-1); lastHoleScore = score; stats.heartsLost += 1;}

    /**
     * Empties a hole and reschedules the next slot in round-robin order to spawn after
     * respawnDelay.
     */
    private void removeAnimal(byte hole) {
        Object o;
        if ((o = animals.get(new Byte(hole))) instanceof Animal) {
            ((Animal)o).release();
        }
        animals.remove(new Byte(hole));
        lastAnimal = hole;
        slotTimes[Math.abs(nextSlot % slotCount)] = (long)(score + levelConfig.respawnDelay);
        ++nextSlot;
    }

    /**
     * Retires a reward that reached its maximum. With onExhausted 1, a -1 placeholder of the same
     * weight takes its place, so pickReward keeps the odds of the other rewards but turns that
     * share into emptyReward. Other values remove the reward outright.
     */
    private static void applyReward(Vector source, Reward reward) {
        if (reward.onExhausted == 1) {
            source.addElement(Reward.create((byte)-1, reward.weight));
            source.removeElement(reward);
        } else if (reward.onExhausted == 2) {
            source.removeElement(reward);
        } else {
            source.removeElement(reward);
        }
    }

    /**
     * Frees the first blocked hole whose Integer score has passed, and leaves its number in
     * releasedSlot for phase 0 to refill.
     */
    private boolean releaseExpiredHole() {
        if (animals.isEmpty()) return false;

        for (byte idx = 0; idx < 9; idx++) {
            Object o;
            if (animals.containsKey(new Byte(idx))) {
                if (!((o = animals.get(new Byte(idx))) instanceof Animal)
                    && o instanceof Integer) {
                    int intValue = (Integer)o;
                    if (score > intValue) {
                        animals.remove(new Byte(idx));
                        releasedSlot = idx;
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Takes the first slot whose time has come and parks it at Long.MAX_VALUE until it is
     * rescheduled.
     */
    private boolean takeDueSlot() {
        for (byte idx = 0; idx < slotCount; idx++) {
            if (slotTimes[Math.abs(idx % slotCount)] <= score) {
                slotTimes[Math.abs(idx % slotCount)] = Long.MAX_VALUE;
                return true;
            }
        }
        return false;
    }

    /**
     * Updates each animal and handles those that ended. State 1 removes the animal, counting it as
     * caught only for coins under auto collection and as missed otherwise. State 3 removes it as
     * caught. Rewards counted on that state add the animal's amount.
     */
    private void updateAnimals() {
        if (animals.isEmpty()) return;

        for (byte idx = 0; idx < 9; idx++) {
            Object o;
            if (animals.containsKey(new Byte(idx))) {
                if ((o = animals.get(new Byte(idx))) instanceof Animal) {
                    Animal animal1;
                    (animal1 = (Animal)o).update(frameDelta);
                    animal1.advance();

                    switch (animal1.state) {
                        case 1: {
                            Reward reward;
                            // Rewards with countOn 2 count animals that end in state 1; countOn 3
                            // counts state 3; spawnAnimal counts countOn 1.
                            if ((reward = animal1.reward) != MapUtil.noReward && reward.countOn == 2) {
                                reward.count += animal1.amount;
                                if (reward.count >= reward.maxCount) {
                                    if (levelConfig.bonusRewards.contains(reward)) applyReward(levelConfig.bonusRewards, reward);
                                    else if (levelConfig.rewards.contains(reward)) applyReward(levelConfig.rewards, reward);
                                }
                            }

                            if (levelState.isAutoCollectOn()) {
                                if (animal1.isCoin()) stats.recordCaught(animal1);
                                else stats.recordMissed(animal1);
                            } else {
                                stats.recordMissed(animal1);
                            }

                            removeAnimal(idx);
                            break;
                        }

                        case 3: {
                            int flag = animal1.blocksHole ? 1 : 0;

                            Reward reward;
                            if ((reward = animal1.reward) != MapUtil.noReward && reward.countOn == 3) {
                                reward.count += animal1.amount;
                                if (reward.count >= reward.maxCount) {
                                    if (levelConfig.bonusRewards.contains(reward)) applyReward(levelConfig.bonusRewards, reward);
                                    else if (levelConfig.rewards.contains(reward)) applyReward(levelConfig.rewards, reward);
                                }
                            }

                            stats.recordCaught(animal1);
                            removeAnimal(idx);
                            // A caught animal that blocks its hole leaves an Integer placeholder
                            // that blocks the hole until score passes the current score + 500.
                            if (flag != 0) animals.put(new Byte(idx), new Integer(score + 500));
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks the (k+1)-th free hole, where k is the roll over the free count, by stretching the
     * scan past occupied holes. With holes 0 and 3 taken and a roll of 2, the scan passes holes 1
     * and 2 and stops on hole 4. If no free hole is found, it returns 1.
     */
    private byte pickRandomHole() {
        byte result = -128;
        byte count = (byte)ImageLoader.random(9 - animals.size());
        byte idx = 0;
        do {
            if (animals.containsKey(new Byte(idx))) {if (++count > 8) break;}
            else result = idx;
        } while (++idx <= count);

        if (result != -128) return result;
        else return 1;
    }

    /**
     * Weighted pick over the pool. Example: weights 2 and 3 give running totals 2 and 5; of the
     * rolls 0 to 4, 0 and 1 pick the first and 2 to 4 the second. An empty pool or the -1
     * placeholder gives emptyReward.
     */
    public final Reward pickReward(byte type) {
        Vector source;
        switch (type) {
            // Chance.roll with bonusChance chooses the bonus pool; otherwise the normal pool is
            // used.
            case -128: {
                Reward reward;
                if (Chance.roll(levelConfig.bonusChance)) reward = pickReward((byte)-126);
                else reward = pickReward((byte)-127);
                return reward;
            }

            case -127: source = levelConfig.rewards; break;
            case -126: source = levelConfig.bonusRewards; break;
            default: source = levelConfig.rewards; break;
        }

        if (source.isEmpty()) return MapUtil.emptyReward;

        int size = source.size();
        int total = 0;

        for (int i1 = 0; i1 < size; i1++) total += ((Reward)source.elementAt(i1)).weight;

        int roll = ImageLoader.random(total);
        int running = 0;

        for (int i2 = 0; i2 < size; i2++) {
            Reward reward;
            running += (reward = (Reward)source.elementAt(i2)).weight;
            if (roll < running) {
                if (reward.animalType == -1) return MapUtil.emptyReward;
                else return reward;
            }
        }

        return MapUtil.emptyReward;
    }

    /**
     * Places an animal and reports whether one was placed. A hole of -128 chooses a random free
     * hole. Types -128 and -126 pick a weighted reward whose animalType becomes the type; other
     * types use noReward. A full board, emptyReward or delayReward place nothing, and the latter
     * two reschedule a slot.
     */
    private boolean spawnAnimal(byte hole, byte type) {
        if (animals.size() >= 9) return false;

        byte pick;
        if (hole == -128) {
            // Unless holes are random, the last emptied hole is avoided. With eight holes filled
            // there is only one choice, so that hole is accepted.
            if (levelConfig.randomHoles) pick = pickRandomHole();
            else if (animals.size() == 8) pick = pickRandomHole();
            else {while ((pick = pickRandomHole()) == lastAnimal) {}}
            hole = pick;
        }

        Reward reward1;

        if (type == -128) type = (reward1 = pickReward((byte)-128)).animalType;
        else if (type == -126) type = (reward1 = pickReward((byte)-126)).animalType;
        else reward1 = MapUtil.noReward;

        // emptyReward makes a slot due again at once; delayReward waits respawnDelay.
        if (reward1 == MapUtil.emptyReward) {
            slotTimes[Math.abs(nextSlot % slotCount)] = (long)this.score;
            ++nextSlot;
            return false;

        } else if (reward1 == MapUtil.delayReward) {
            slotTimes[Math.abs(nextSlot % slotCount)] = (long)(this.score + levelConfig.respawnDelay);
            ++nextSlot;
            return false;
        }

        int score = this.score;
        Animal animal1 = new Animal(this, hole, type, reward1);
        animals.put(new Byte(hole), animal1);

        // Rewards counted at spawn add the animal's amount and retire once count reaches maxCount.
        if (reward1 != MapUtil.noReward && reward1.countOn == 1) {
            reward1.count += animal1.amount;
            if (reward1.count >= reward1.maxCount) {
                if (levelConfig.bonusRewards.contains(reward1)) applyReward(levelConfig.bonusRewards, reward1);
                else if (levelConfig.rewards.contains(reward1)) applyReward(levelConfig.rewards, reward1);
            }
        }

        return true;
    }

    /**
     * Copies the hammer's condition and level into MapState. Tutorial steps 3 and 4 save level 1
     * instead.
     */
    public final void syncHammerState() {
        levelState.hammerCondition = hammer.condition;
        levelState.hammerLevel = hammer.level;
        if (levelConfig.tutorialLevel) {
            switch (levelConfig.tutorialStep) {
                case 0: case 1: case 2: case 5: return;
                case 3: case 4: levelState.hammerLevel = 1; break;
                default: break;
            }
        }
    }

    /**
     * Records a level outcome after saving the hammer. Events 0 and 1 save the result from
     * evaluateResult, pay coins for 21–23 and queue 1020. Event 10 saves result 21 with its reward
     * and opens 1020 directly. Events 21 and 22 save result 40, vibrate, and queue 1021 or 1022.
     */
    private void startEvent(byte eventType) {
        syncHammerState();

        switch (eventType) {
            case 0: case 1: {
                byte playerIndex = this.playerIndex;
                byte picked;
                switch (picked = levelConfig.evaluateResult()) {
                    case 21: case 22: case 23: levelState.addCoins(MapUtil.rewardFor(picked, playerIndex)); break;
                }
                levelState.levelResults[playerIndex] = picked;
                game.persistState();
                queueAction((short)1020);
                return;
            }

            case 10: {
                byte playerIndex = this.playerIndex;
                levelState.addCoins(MapUtil.rewardFor((byte)21, playerIndex));
                levelState.levelResults[playerIndex] = 21;
                game.persistState();
                game.openEventDialog((short)1020);
                return;
            }

            case 21: {
                byte playerIndex = this.playerIndex;
                levelState.levelResults[playerIndex] = 40;
                game.persistState();
                game.vibrate(750);
                queueAction((short)1021);
                return;
            }

            case 22: {
                byte playerIndex = this.playerIndex;
                levelState.levelResults[playerIndex] = 40;
                game.persistState();
                game.vibrate(1000);
                queueAction((short)1022);
                break;
            }
        }
    }

    /**
     * True when every non-placeholder reward in the bonus and normal pools has reached its
     * minCount; empty pools pass.
     */
    private boolean allRewardsDone() {
        for (byte idx = 0; idx < 2; ++idx) {
            Vector pool;
            pool = idx == 0 ? levelConfig.bonusRewards : (idx == 1 ? levelConfig.rewards : levelConfig.bonusRewards);
            if (!pool.isEmpty()) {
                int size = pool.size();
                for (int i = 0; i < size; ++i) {
                    Reward reward1;
                    if ((reward1 = (Reward)pool.elementAt(i)).animalType != -1) if (reward1.count < reward1.minCount) return false;
                }
            }
        }
        return true;
    }

    /**
     * True when no creature, holder or item remains. Hazards and blocked-hole Integers do not stop
     * the level from ending.
     */
    private boolean isBoardClear() {
        if (animals.isEmpty()) return true;

        for (byte idx = 0; idx < 9; ++idx) {
            Object o;
            if (animals.containsKey(new Byte(idx))) {
                if (!((o = animals.get(new Byte(idx))) instanceof Animal)) continue;
                Animal animal1;
                if (!(animal1 = (Animal)o).isCreature() && !animal1.isHolder() && !animal1.isItem()) animal1.isHazard();
                else {return false;}
            }
        }
        return true;
    }
}
