/*
 * Runs one level of a tap game on a fixed 240x400 layout: events pop out of nine holes in a 3x3
 * grid, a hammer sprite travels to the hole the player taps or keys, and lock, bomb and watch
 * powers, a heart row, a time or progress bar, in-game menus and dialogs surround that loop. Key
 * and pointer handlers turn raw input into small codes, and the per-frame update moves through a
 * short sequence of modes (start, heart slot step, full-screen effect, play, leave). In play it
 * resolves the hammer, replays queued taps, spawns events from the weighted step lists of
 * LevelData and checks the end conditions before it draws. Dialog buttons come back through
 * handleEvent and confirmations through applyResult; they change progress, queue modes, menus,
 * hammer levels or further dialogs, and leave the screen through the game's pending actions.
 * releaseAssets frees large images under memory pressure, while releaseImages drops everything at
 * the end.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.calmetix.hammerhunt.HammerGame;

/**
 * Screen for one level. Holes are keyed by Byte 0-8 and hold either an ActionEvent or an Integer
 * respawn end time. Input handlers only store requests in volatile fields; update applies them
 * each frame by reference comparison against its own copies.
 */
public final class GameScreen extends Screen {

    /**
     * Sentinel code from hitAt and hitCell for input that maps to no hole, button or menu row; it
     * is Byte.MIN_VALUE, outside every real code (1-9, 11-13, 20-24).
     */
    private static final byte NO_HIT = -128;
    public HammerGame game;
    public GameProgress progress;
    public LevelData levelData;
    /**
     * Kinds (as Byte) waiting to be spawned ahead of the weighted step picks; update takes the
     * first element when a step slot falls due, in stepMode 0 and 1 alike, so bonuses spawn in the
     * order they were queued.
     */
    public Vector pendingBonuses;
    /**
     * Hammer sprite; update replaces the object whenever a new pendingHammerLevel arrives,
     * disposing the old one first.
     */
    public Sprite hammer;
    /**
     * Taps that arrive while the hammer is busy, stored as pairs: a Byte hole index followed by
     * the Integer elapsed time of the tap. handleHoleHits appends only while the size is at most
     * 20, so it holds at most 22 entries (11 taps); replayHits removes both elements of a pair
     * together.
     */
    private Vector hitLog;
    /**
     * holes maps each occupied hole to its ActionEvent or, for a caught event that respawns, to an
     * Integer elapsed time until which the hole stays reserved. spikeHoles exists only when
     * levelData.spikeCount is non-zero, and only its keys are read, so every access is guarded by
     * that count.
     */
    private Hashtable holes, spikeHoles;
    public ActionStats stats;
    public final byte levelIndex;
    public final byte worldIndex;
    /**
     * Lower edge of the bottom row of holes in this world; rowLimit treats 6 as a bottom-row hole,
     * so this is rowBottomYs[world][2].
     */
    public final int rowTop;
    /**
     * Each request stores two freshly boxed Bytes with the same value. update tracks
     * requestedMode through appliedMode, and input handlers track requestedModeValue through
     * refreshMode. Because each consumer compares by reference against its own copy, reading one
     * side never consumes the change the other side is waiting for.
     */
    private volatile Byte requestedMode, requestedModeValue;
    /**
     * update's copy of the last requestedMode it applied, and the input handlers' copy of the last
     * requestedModeValue they read; both start null, which differs from the first request made in
     * the constructor.
     */
    private Byte appliedMode, appliedModeValue;
    /**
     * Unboxed current mode for update and for the input handlers. The values used are 10 (start,
     * lasts one frame), 12 (dialog 1010), 13 (heart slot animation), 14 (full-screen effect), 15
     * (the only mode in which the game runs) and 16 (leaving).
     */
    private byte mode, modeValue;
    private Image topImage, bottomImage;
    public final int topHudHeight;
    private Image heart0, heart1, heart2;
    private int heartHeight, heartWidth;
    private Image[] heartDivest;
    private int divestHeight, divestWidth;
    private Image timeBar;
    private int timeBarHeight, timeBarWidth;
    private Image pauseButton;
    /**
     * Power buttons for the lock, bomb and watch, drawn at x 26, 108 and 189; mocHeight and
     * mocWidth come from the bomb button alone and size the fill overlay and effect position of
     * all three.
     */
    private Image mocButton1, mocButton2, mocButton3;
    private int mocHeight, mocWidth;
    /**
     * Filled and empty pips that show how many of each power the player holds, ten per power in
     * two columns of five.
     */
    private Image mocAmount, mocAmountEmpty;
    private int mocAmountHeight, mocAmountWidth;
    // lightened copies of the power buttons, drawn as a filling overlay while a power is active
    private Image lockFill, bombFill, watchFill;
    private Image backgroundImg, foregroundImg;
    private Image spikeImage;
    private int spikeHeight, spikeWidth;
    /**
     * Eight hammer icons; only their heights are read here, to size maxIconHeight.
     */
    public Image[] hammerIcons = new Image[8];
    public Image[] mc02Images, mc12Images, msImages;
    public Image baseHealth0, baseHealth1;
    public Image skullIco, shieldIco, illIco, thiefIco, mineIco, glueIco;
    public final int skullHeight, skullWidth;
    public Image[] bloodImages;
    public final int bloodWidthA, bloodWidthB;
    public Image coinBrIco, coinSiIco, coinGoIco, hAidIco, heartIco;
    public Image blockIco, block, bombIco, timerIco, presentIco, treasureIco;
    public Image dais;
    public final int daisHeight, daisWidth;
    public Image daisCoin;
    public final int daisCoinWidth;
    public Image[] frames0;
    private int frames0Height, frames0Width;
    public Image[] frames1;
    private int frames1Height, frames1Width;
    public Image[] frames2;
    private int frames2Height, frames2Width;
    public Image[] frames3;
    private int frames3Height, frames3Width;
    private Image tickImage;
    private int tickHeight, tickWidth;
    /**
     * Height of the tallest item or hammer icon, measured once in the constructor; it becomes
     * spacing, how far above a hole centre a tap still counts as hitting that hole.
     */
    public final int maxIconHeight;
    /**
     * Input code of the current press or release: 1-9 holes, 11-13 lock, bomb and watch buttons,
     * 20 pause, 21 activate menu row, 22 and 23 next and previous row, 24 a pointer on a menu row,
     * or NO_HIT.
     */
    private byte hitCode;
    /**
     * Written by handleMessage on pauseLock: true when the requested mode is 14 or 15, false for
     * 10, 12, 13 and 16. In mode 15 update clears it and asks for dialog 1004 unless a menu is
     * open or a dialog blocks the game.
     */
    private volatile boolean paused = false;
    /**
     * Mirror of game.dialogPending, refreshed by update; while true the game clock, spawning and
     * queued dialogs all stand still.
     */
    private boolean gameBlocked;
    /**
     * True only while the applied mode is 15; together with gameBlocked and the menu state it
     * gates every game-time step in update.
     */
    private boolean running;
    /**
     * Menu shown: 0 none, 1 pause menu, 2 options, 3 shop. menuType is the applied value used for
     * drawing and the time gate; menuTypeValue is the requested one used for input routing.
     */
    private byte menuType, menuTypeValue;
    private int spikeX, spikeY;
    private int drawX;
    private int panelY;
    private int stepX, stepY;
    /**
     * bottomHudY is the top of the bottom HUD image, bottomRowY the top of the 40-px row of power
     * buttons inside it, and watchButtonX the left edge of the third button's tap area.
     */
    private int bottomHudY, bottomRowY, watchButtonX;
    /**
     * x of the left and right pip column for each of the three powers, filled once in the
     * constructor.
     */
    private int[][] columnX = new int[3][2];
    /**
     * y of the five pip rows, 8 px apart and shared by all three powers.
     */
    private int[] rowY = new int[5];
    /**
     * Set by a pause tap and consumed when update applies menu 1, which then also opens dialog
     * 1004.
     */
    private volatile boolean pauseRequested;
    /**
     * Set by setMenu so drawMenu paints the menu background once per new menu rather than every
     * frame.
     */
    private boolean needsInit;
    /**
     * Compared by reference with game.dialogPending to notice when dialog visibility changes.
     */
    private Boolean lastDialogPending;
    /**
     * Dialog last handed to dialogView on resultLock; compared by reference with
     * game.pendingDialog so the view is reset only when a different dialog is pending.
     */
    private Dialog currentDialog;
    /**
     * Queued dialog code, opened by update when it differs by reference from lastScreen.
     * requestDialog resolves competing requests by priority.
     */
    private volatile Short screenCode;
    private Short lastScreen;
    /**
     * Press state for the 12 inputs: indices 0-8 are holes 1-9, and 9-11 are the lock, bomb and
     * watch buttons. Every write stores a new Boolean so that the reference comparison with
     * lastPressed in handleHoleHits and handlePowerButtons sees each press, even a repeated
     * true.
     */
    private volatile Boolean[] pressed = new Boolean[12];
    private Boolean[] lastPressed = new Boolean[12];
    private int spacing, pauseZoneW, pauseZoneH;
    private volatile Byte menuRequest;
    private Byte lastMenuRequest;
    /**
     * Top-left corner of the 216x280 menu panel, so the panel spans x 12-228 and y 60-340 of the
     * layout.
     */
    private int menuLeft, menuTop;
    private TextRenderer textRenderer;
    private volatile String[] menuItems;
    private int menuCount;
    private volatile boolean[] menuEnabled;
    /**
     * Menu layout computed by setMenu: rowHeight is each row's height, textColumnWidth the width
     * of a row's box, menuX its left edge inside the panel.
     */
    private int rowHeight, textColumnWidth, menuX;
    private int[] textOffsets;
    private int rowGap, selectHeight, selectWidth, selectPadX, selectPadY;
    /**
     * Highlighted menu row, or Integer.MIN_VALUE when none is highlighted; written by input
     * handling and read by drawMenu.
     */
    private volatile int selectedIndex;
    /**
     * x of each hole centre per world (6 rows). The nine columns are the holes 0-8 in row-major
     * order of the 3x3 grid, so indices 0-2 are the top row. holeYs holds the matching y, and
     * rowBottomYs the lower edge of each row of holes.
     */
    private static int[][] holeXs = {
        {45, 124, 197, 43, 122, 199, 38, 119, 196},
        {43, 121, 198, 43, 121, 197, 44, 122, 196},
        {43, 116, 193, 41, 117, 196, 38, 114, 193},
        {43, 118, 195, 44, 120, 198, 40, 118, 201},
        {46, 121, 193, 43, 121, 196, 42, 121, 198},
        {41, 120, 202, 42, 121, 200, 41, 119, 201}
    };
    private static int[][] holeYs = {
        {135, 132, 134, 198, 198, 200, 268, 269, 268},
        {127, 130, 130, 201, 198, 191, 279, 273, 279},
        {129, 126, 127, 194, 189, 188, 271, 264, 265},
        {124, 127, 128, 200, 197, 191, 273, 271, 271},
        {139, 143, 144, 203, 203, 206, 267, 269, 272},
        {112, 114, 113, 194, 192, 192, 275, 275, 272}
    };

    /**
     * hitCell uses these lower edges as the bottom of a hole's tap area, and drawSpikes clips the
     * spikes to them so they show only above the edge of their row.
     */
    private static int[][] rowBottomYs = {
        {140, 206, 276},
        {138, 204, 284},
        {132, 197, 275},
        {136, 204, 276},
        {147, 208, 274},
        {116, 196, 277}
    };

    /**
     * Hits needed, indexed [world 0-5][hammer level 0-7][difficulty 0-2]; hitsNeeded derives
     * difficulty 1 from toughness 1, 2 from toughness 2 and 0 from anything else. Example: world
     * 0, hammer level 1, toughness 2 reads hitTable[0][1][2] = 3. Later worlds need more hits, and
     * a higher hammer level moves down the rows toward {1, 1, 1}.
     */
    private static byte[][][] hitTable = {
        {{2, 3, 4}, {1, 2, 3}, {1, 1, 2}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1}},
        {{3, 4, 5}, {2, 3, 4}, {1, 2, 3}, {1, 1, 2}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1}},
        {{3, 4, 5}, {3, 4, 5}, {2, 3, 4}, {1, 2, 3}, {1, 1, 2}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1}},
        {{3, 4, 5}, {3, 4, 5}, {3, 4, 5}, {2, 3, 4}, {1, 2, 3}, {1, 1, 2}, {1, 1, 1}, {1, 1, 1}},
        {{3, 4, 5}, {3, 4, 5}, {3, 4, 5}, {3, 4, 5}, {2, 3, 4}, {1, 2, 3}, {1, 1, 2}, {1, 1, 1}},
        {{3, 4, 5}, {3, 4, 5}, {3, 4, 5}, {3, 4, 5}, {3, 4, 5}, {2, 3, 4}, {1, 2, 3}, {1, 1, 2}}
    };

    /**
     * Mission text by mission number 0-16; entry 0 is the empty fallback, and entry 9 is only a
     * prefix that missionText completes.
     */
    private static String[] missionTexts = {
        "",
        "Don't let any animal hide",
        "Finish off a hiding animal",
        "Finish off 2 animals after they begin to hide",
        "Hit a bunny jumping out of the hole",
        "#DEFINED_BUT_NOT_USED#Don't let any TODO object/unit hide",
        "Get a better, Plush hammer",
        "Hit a hole with spikes",
        "Don't lose any hearts",
        "Finish the level having at least ",
        "Collect all coins",
        "Collect all silver coins",
        "Don't get robbed by the thieves",
        "Collect the gold coin",
        "Finish off 2 animals at the same time",
        "Collect a gift and see what fun things are inside :-)",
        "Collect the treasure chest - awesome bonuses await you inside!"
    };
    /**
     * 17, the bound missionText passes to clampIndex.
     */
    private static byte missionCount = (byte) missionTexts.length;

    /**
     * Stage of the heart slot animation in mode 13: 0 the heart drains over 3000 ms, 1 five divest
     * frames over 800 ms, 2 finished.
     */
    private byte animStage;
    /**
     * Tick at which the draining stage began; update divides the time since then by 3000 to get
     * fillRatio.
     */
    private long hitStartTick;
    /**
     * Share of the heart already drained, from 0.0 to below 1.0; the drawn full-heart width is
     * heartWidth times one minus this.
     */
    private float fillRatio;
    /**
     * Tick at which the divest stage began, set by startAnim.
     */
    private long hitEndTick;
    /**
     * animFrame picks one of the five heartDivest images; heartIndex is the position in the heart
     * row of the slot being removed.
     */
    private byte animFrame, heartIndex;
    /**
     * Running particles; each is updated every frame and drawn in the layer it names (0 under the
     * HUD, 1 over it, 2 only in mode 14).
     */
    private Vector effects;
    /**
     * Remaining lock time in game milliseconds, started at 6000; lockActive stays true until it
     * reaches zero, and drawBottomHud scales the lock overlay by it.
     */
    private int lockTimer;
    private boolean lockActive;
    /**
     * Remaining bomb time, started at 8000 by detonateBomb; while the bomb is active a new bomb
     * press asks for dialog 1062.
     */
    private int bombTimer;
    private boolean bombActive;
    /**
     * Remaining watch time; unlike the lock and bomb it counts down in real frame time, and it can
     * exceed 10000 when watches stack.
     */
    private int watchTimer;
    private boolean watchActive;
    /**
     * Set only when confirmation 10630 is accepted and cleared by the next watch use.
     */
    private volatile boolean watchStackAllowed;
    /**
     * Pending requests for a new hammer level and a hammer band. Each holds a fresh box per request,
     * so a repeated value is still applied.
     */
    private volatile Byte pendingHammerLevel;
    private Byte lastHammerLevel;
    private volatile Byte pendingBand;
    private Byte lastBand;
    /**
     * elapsed time of the last heart loss; heartLossReady requires more than 100 ms since then.
     */
    private long lastHeartLoss;
    /**
     * lastClearedHole is the hole most recently freed, which spawn avoids; stepTop is the number
     * of step slots, copied from levelData.stepCount.
     */
    private byte lastClearedHole, stepTop;
    /**
     * Per step slot, the elapsed time from which it may produce a spawn; takeDueStep sets a used
     * slot to Long.MAX_VALUE until clearHole or spawn schedules it again.
     */
    private long[] stepDue;
    /**
     * Next slot to reschedule. It is a byte that wraps past 127, so every use goes through
     * Math.abs of the remainder by stepTop; for example -128 with stepTop 3 gives abs(-2) = 2.
     */
    private byte stepIndex = 0;
    /**
     * Hole and kind passed to spawn this frame; -128 for the hole lets spawn pick one, -128 for
     * the kind asks pickStep for a weighted pick, and -126 for a rare one.
     */
    private byte popSlot, popValue;
    /**
     * 0 spawns normally, 1 spawns only queued bonuses (spike tutorial stages 0-1 of level index
     * 3), and any other value, set to 2 while the level waits for its holes to empty, stops
     * spawning.
     */
    private byte stepMode;

    public boolean busy;
    /**
     * Milliseconds left in a timed level (levelData.mode 0); reset on entering modes 10 and 15 and
     * counted down in game time.
     */
    private int timeLeft;
    /**
     * Set when the duration check ends the level, just before endLevel(0).
     */
    public boolean levelFinished;
    /**
     * Set from outside to give up the level; update consumes it and ends with reason 22.
     */
    public boolean quitRequested;
    /**
     * Tick of the previous frame, or Long.MIN_VALUE before the first one.
     */
    private long lastFrameTime;
    /**
     * Milliseconds since the last frame; inside the game-time block it is replaced by the halved
     * value while the watch runs, so every later consumer in that frame sees game time.
     */
    private int frameDelta;
    /**
     * Game time in milliseconds, advanced only while playing, unblocked and outside menus; every
     * hole reservation, step slot, heart loss and replay timestamp is measured on this clock.
     */
    public int elapsed = 0;

    /**
     * Called from input handlers and from update alike; when update calls it, the new mode takes
     * effect on the next frame because this frame's requestedMode has already been read.
     */
    private void requestMode(byte value) {
        requestedMode = new Byte(value);
        requestedModeValue = new Byte(value);
    }

    /**
     * Lets an input handler see the mode requested most recently, even before update has applied
     * it. The return value tells whether a new request arrived; the callers here only use
     * modeValue.
     */
    private boolean refreshMode() {
        Byte value = requestedModeValue;
        if (appliedModeValue != value) {
            appliedModeValue = value;
            modeValue = value;
            return true;
        }
        return false;
    }

    /**
     * Builds a level screen. The level index comes from progress.currentLevel and selects the
     * world, which indexes the 6-row layout tables. All images are loaded before any of their
     * sizes are read, and the layout is fixed at 240x400.
     */
    public GameScreen(DialogConstants canvas) {
        super(canvas);
        game = (HammerGame) canvas.midlet;
        progress = game.progress;
        levelIndex = progress.currentLevel;
        // worldIndex selects the row of holeXs, holeYs, rowBottomYs and hitTable and the world
        // images, so it has to stay within 0-5 for the tables.
        worldIndex = GameProgress.stageOf(levelIndex);
        holes = new Hashtable();
        effects = new Vector();
        pendingBonuses = new Vector();
        stats = new ActionStats(this);
        levelData = new LevelData(this);
        // Draws random holes until spikeCount distinct ones are marked; a repeated draw only
        // overwrites its key, so the loop keeps drawing until enough distinct holes exist, which
        // needs spikeCount of at most 9.
        if (levelData.spikeCount != 0) {
            spikeHoles = new Hashtable();
            do {
                byte hole = (byte) Trajectory.randomInt(9);
                spikeHoles.put(new Byte(hole), new Integer(100));
            } while (spikeHoles.size() < levelData.spikeCount);
        }
        rowTop = rowLimit((byte) 6);
        // The hammer starts from the level and condition saved in progress.
        hammer = Sprite.createAt(this, progress.hammerLevel, progress.hammerCondition);
        hitLog = new Vector();
        stepMode = 0;
        // Only level index 3 with the spike tutorial in stage 0 or 1 starts with stepMode 1;
        // missHole switches back to 0 on the first spike hit.
        if (levelIndex == 3 && levelData.spikeTutorial) {
            switch (levelData.spikeTutorialStage) {
                case 0:
                case 1:
                    stepMode = 1;
                    break;
                default:
            }
        }
        // One step slot per step; all slots start at 0 and so count as due, until scheduleSteps
        // spaces them out when mode 14 hands over to play.
        stepTop = levelData.stepCount;
        stepDue = new long[stepTop];
        textRenderer = game.textRenderer;
        // The menu panel position is fixed here; hitCell and drawMenu both offset by it.
        menuLeft = 12;
        menuTop = 60;
        this.topImage = HammerGame.loadImage("hudTop");
        this.bottomImage = HammerGame.loadImage("hudBtm");
        this.heart0 = HammerGame.loadImage("hudHeart0");
        this.heart1 = HammerGame.loadImage("hudHeart1");
        this.heart2 = HammerGame.loadImage("hudHeart2");
        this.heartDivest = HammerGame.loadImages(new String[] {
            "hudHeartDivest0", "hudHeartDivest1", "hudHeartDivest2", "hudHeartDivest3", "hudHeartDivest4"
        }, 5);
        this.timeBar = HammerGame.loadImage("hudTimeBar");
        this.pauseButton = HammerGame.loadImage("hudButPause");
        this.mocButton1 = HammerGame.loadImage("hudButMoc1");
        this.mocButton2 = HammerGame.loadImage("hudButMoc2");
        this.mocButton3 = HammerGame.loadImage("hudButMoc3");
        this.mocAmount = HammerGame.loadImage("hudMocAmnt");
        this.mocAmountEmpty = HammerGame.loadImage("hudMocAmntEmpty");
        // The fill overlays start empty and are built with HammerGame.lightenImage on the first
        // use of each power.
        this.lockFill = null;
        this.bombFill = null;
        this.watchFill = null;
        this.backgroundImg = backgroundImage();
        this.foregroundImg = foregroundImage();
        if (this.levelData.spikeCount != 0) {
            this.spikeImage = HammerGame.loadImage("trapSpikes");
        }
        this.hammerIcons[0] = HammerGame.loadImage("h0-Ico");
        this.hammerIcons[1] = HammerGame.loadImage("h0Ico");
        this.hammerIcons[2] = HammerGame.loadImage("h1Ico");
        this.hammerIcons[3] = HammerGame.loadImage("h2Ico");
        this.hammerIcons[4] = HammerGame.loadImage("h3Ico");
        this.hammerIcons[5] = HammerGame.loadImage("h4Ico");
        this.hammerIcons[6] = HammerGame.loadImage("h5Ico");
        this.hammerIcons[7] = HammerGame.loadImage("h5+Ico");
        this.mc02Images = HammerGame.loadImages(new String[] { "mc02" }, 1);
        this.mc12Images = HammerGame.loadImages(new String[] { "mc12" }, 1);
        // World 1 with the hammer tutorial uses the world-4 image; unknown worlds fall back to
        // world 0.
        String[] msNames;
        switch (worldIndex) {
            case 0: {
                msNames = new String[] { "ms02" };
            } break;
            case 1: {
                if (this.levelData.hammerTutorial) {
                    msNames = new String[] { "ms42" };
                } else {
                    msNames = new String[] { "ms12" };
                }
            } break;
            case 2: {
                msNames = new String[] { "ms22" };
            } break;
            case 3: {
                msNames = new String[] { "ms32" };
            } break;
            case 4: {
                msNames = new String[] { "ms42" };
            } break;
            case 5: {
                msNames = new String[] { "ms52" };
            } break;
            default: {
                msNames = new String[] { "ms02" };
            }
        }
        this.msImages = HammerGame.loadImages(msNames, 1);
        this.baseHealth0 = HammerGame.loadImage("piBaseHealth0");
        this.baseHealth1 = HammerGame.loadImage("piBaseHealth1");
        this.skullIco = HammerGame.loadImage("piSkull");
        this.shieldIco = HammerGame.loadImage("piShield");
        this.illIco = HammerGame.loadImage("piIll");
        this.thiefIco = HammerGame.loadImage("piThief");
        this.mineIco = HammerGame.loadImage("piMine");
        this.glueIco = HammerGame.loadImage("piGlue");
        this.bloodImages = bloodImages();
        this.coinBrIco = HammerGame.loadImage("coinBrIco");
        this.coinSiIco = HammerGame.loadImage("coinSiIco");
        this.coinGoIco = HammerGame.loadImage("coinGoIco");
        this.hAidIco = HammerGame.loadImage("hAidIco");
        this.heartIco = HammerGame.loadImage("heartIco");
        this.blockIco = HammerGame.loadImage("blockIco");
        this.block = HammerGame.loadImage("block");
        this.bombIco = HammerGame.loadImage("bombIco");
        this.timerIco = HammerGame.loadImage("timerIco");
        this.presentIco = HammerGame.loadImage("presentIco");
        this.treasureIco = HammerGame.loadImage("treasureIco");
        this.dais = HammerGame.loadImage("dais");
        this.daisCoin = HammerGame.loadImage("daisCoin");
        this.frames0 = Particle.hitFrames();
        this.frames1 = Particle.powerFrames();
        this.frames2 = Particle.heartFrames();
        this.frames3 = Particle.hammerFrames();
        this.tickImage = HammerGame.loadImage("tick");
        // Sizes are read only after every image has loaded, since computeMaxIconHeight and the
        // layout below need them all.
        this.skullHeight = this.skullIco.getHeight();
        this.skullWidth = this.skullIco.getWidth();
        this.topHudHeight = 0 + this.topImage.getHeight();
        // The bottom HUD is anchored to the bottom of the 400-px layout, so a taller image moves
        // its top up.
        this.bottomHudY = 400 - this.bottomImage.getHeight();
        this.heartHeight = this.heart0.getHeight();
        this.heartWidth = this.heart0.getWidth();
        this.divestHeight = this.heartDivest[0].getHeight();
        this.divestWidth = this.heartDivest[0].getWidth();
        this.timeBarHeight = this.timeBar.getHeight();
        this.timeBarWidth = this.timeBar.getWidth();
        if (levelData.spikeCount != 0) {
            this.spikeHeight = this.spikeImage.getHeight();
            this.spikeWidth = this.spikeImage.getWidth();
        } else {
            this.spikeHeight = 0;
            this.spikeWidth = 0;
        }
        this.mocHeight = this.mocButton2.getHeight();
        this.mocWidth = this.mocButton2.getWidth();
        this.mocAmountHeight = this.mocAmount.getHeight();
        this.mocAmountWidth = this.mocAmount.getWidth();
        this.frames0Height = frames0[0].getHeight();
        this.frames0Width = frames0[0].getWidth();
        this.frames1Height = frames1[0].getHeight();
        this.frames1Width = frames1[0].getWidth();
        this.frames2Height = frames2[0].getHeight();
        this.frames2Width = frames2[0].getWidth();
        this.frames3Height = frames3[0].getHeight();
        this.frames3Width = frames3[0].getWidth();
        this.tickHeight = this.tickImage.getHeight();
        this.tickWidth = this.tickImage.getWidth();
        this.bloodWidthA = this.bloodImages[0].getWidth();
        this.bloodWidthB = this.bloodImages[0].getWidth();
        this.daisHeight = this.dais.getHeight();
        this.daisWidth = this.dais.getWidth();
        this.daisCoinWidth = this.daisCoin.getWidth();
        this.maxIconHeight = computeMaxIconHeight();
        this.spacing = this.maxIconHeight;
        // Hearts are centred vertically in the top HUD; for example a 40-px HUD and a 16-px heart
        // give 20 - 8 = 12.
        this.panelY = (this.topHudHeight >> 1) - (this.heartHeight >> 1);
        // watchButtonX (180) is the x of the third power button column. hitCell and the
        // slot layout below depend on that.
        this.watchButtonX = 180;
        // The 40-px button row is centred in the bottom HUD and moved 4 px down. Example: a 60-px
        // HUD image gives bottomHudY 340 and bottomRowY 340 + ((400 - 340 - 40) >> 1) + 4 = 354.
        this.bottomRowY = this.bottomHudY + (400 - this.bottomHudY - 40 >> 1) + 4;
        // The pause tap zone in the top-left corner is 80% of the top HUD height tall and 80% of
        // that wide; a 50-px HUD gives 40 by 32.
        this.pauseZoneH = (this.topHudHeight << 3) / 10;
        this.pauseZoneW = (this.pauseZoneH << 3) / 10;
        // Fills the pip layout per power column: the left pip column sits mocAmountWidth left of
        // the button's x, the right one 40 px right of it, past the 40-px button. rowY gets the
        // same values for each column; row r is at bottomRowY + 8 - mocAmountHeight + 8r.
        for (byte col = 0; col <= 2; col = (byte) (col + 1)) {
            int x;
            switch (col) {
                case 0: {
                    x = 19;
                } break;
                case 1: {
                    x = 99;
                } break;
                case 2: {
                    x = this.watchButtonX;
                } break;
                default: {
                    x = 19;
                }
            }
            for (byte row = 0; row < 10; row = (byte) (row + 1)) {
                int pairIdx;
                if ((pairIdx = row / 5) == 0) {
                    this.columnX[col][pairIdx] = x - this.mocAmountWidth;
                } else if (pairIdx == 1) {
                    this.columnX[col][pairIdx] = x + 40;
                } else {
                    this.columnX[col][pairIdx] = 0;
                }
                this.rowY[row % 5] = this.bottomRowY + (8 - this.mocAmountHeight) + ((row % 5) << 3);
            }
        }
        watchActive = false;
        quitRequested = false;
        lastHeartLoss = 0L;
        // Sentinel that makes update start the clock from the first tick it sees.
        lastFrameTime = Long.MIN_VALUE;
        requestMode((byte) 10);
    }

    /**
     * Picks the world's background; update also calls it to reload the image after releaseAssets
     * has dropped it.
     */
    private Image backgroundImage() {
        String bgPath;
        switch (this.worldIndex) {
            case 0: {
                bgPath = "bck0";
            } break;
            case 1: {
                bgPath = "bck1";
            } break;
            case 2: {
                bgPath = "bck2";
            } break;
            case 3: {
                bgPath = "bck3";
            } break;
            case 4: {
                bgPath = "bck4";
            } break;
            case 5: {
                bgPath = "bck5";
            } break;
            default: {
                bgPath = "bck0";
            }
        }
        return HammerGame.loadImage(bgPath);
    }

    /**
     * Foreground drawn over the back layer of hole events; like the background it is reloaded by
     * update when found null.
     */
    private Image foregroundImage() {
        String fgPath;
        switch (this.worldIndex) {
            case 0: {
                fgPath = "fre0";
            } break;
            case 1: {
                fgPath = "fre1";
            } break;
            case 2: {
                fgPath = "fre2";
            } break;
            case 3: {
                fgPath = "fre3";
            } break;
            case 4: {
                fgPath = "fre4";
            } break;
            case 5: {
                fgPath = "fre5";
            } break;
            default: {
                fgPath = "fre0";
            }
        }
        return HammerGame.loadImage(fgPath);
    }

    /**
     * Loads the four blood frames; being static it needs no screen state.
     */
    public static Image[] bloodImages() {
        return HammerGame.loadImages(new String[] { "blood0", "blood1", "blood2", "blood3" }, 4);
    }

    /**
     * Returns the tallest height among eleven item images and the eight hammer icons; every one
     * must already be loaded, as a null image would throw.
     */
    private int computeMaxIconHeight()
    {
        int height = 0;
        Image[] images = { this.mc02Images[0], this.mc12Images[0], this.msImages[0], this.coinGoIco, this.hAidIco, this.heartIco, this.blockIco, this.bombIco, this.timerIco, this.presentIco, this.treasureIco };
        for (byte i = 0; i < images.length; i = (byte) (i + 1)) {
            int imgHeight;
            if ((imgHeight = images[i].getHeight()) > height) {
                height = imgHeight;
            }
        }
        for (byte i = 0; i < 8; i = (byte) (i + 1)) {
            int imgHeight;
            if ((imgHeight = this.hammerIcons[HammerGame.clampIndex(i, 8)].getHeight()) > height) {
                height = imgHeight;
            }
        }
        return height;
    }

    /**
     * Applies the button chosen in the active dialog. Pending presses are dropped first so that
     * taps meant for the dialog do not reach the holes. A null result dismisses the dialog and runs
     * any pending action.
     */
    public final void handleEvent(Object o) {
        Dialog dialog = this.game.activeDialog;
        // The dialog's id picks the case and the chosen button index picks the action; an unknown
        // id or button leaves result null, which just dismisses.
        short screenCode = dialog.id;
        int button = dialog.getSelectedButton();

        clearPresses();
        // null means dismiss the dialog and run any pending action at the end; defaultDialog means
        // another dialog was just opened or asked for, so this one is left to it.
        Dialog result = null;
        switch (screenCode) {
            case 1001: {
                switch (button) {
                    case 0: {
                        // Button 0 of 1001 moves on to dialog 1002 instead of closing.
                        this.showDialog((short) 1002);
                        result = DialogConstants.defaultDialog;
                    } break;
                    case 1: {
                        // Restores the saved progress, stops input through mode 16 and leaves with
                        // pending action 102, which the dismiss at the end runs because result
                        // stays null.
                        this.busy = true;
                        this.game.restoreProgress();
                        requestMode((byte) 16);
                        this.game.setPendingAction(102);
                    } break;
                }
            } break;
            case 1002: {
                switch (button) {
                    case 1: {
                        this.busy = true;
                        // Same exit as the second button of 1001, but the progress is committed
                        // instead of restored.
                        this.game.commitProgress();
                        requestMode((byte) 16);
                        this.game.setPendingAction(102);
                    } break;
                }
            } break;
            case 1003: {
                switch (button) {
                    case 0: {
                        this.showDialog((short) 1004);
                        result = DialogConstants.defaultDialog;
                    } break;
                    case 1: {
                        this.busy = false;
                        byte idx = this.levelIndex;
                        // Level state 10 is saved before leaving. saveGame also writes the hammer
                        // back to progress first, as busy is false.
                        this.progress.levelStates[idx] = 10;
                        this.game.saveGame();
                        syncHammer();
                        requestMode((byte) 16);
                        this.game.setPendingAction(101);
                    } break;
                    // Buttons 2 and 3 save state 10 like button 1 but leave with actions 102 and
                    // 3, without calling syncHammer after the save.
                    case 2: {
                        this.busy = false;
                        byte idx = this.levelIndex;
                        this.progress.levelStates[idx] = 10;
                        this.game.saveGame();
                        requestMode((byte) 16);
                        this.game.setPendingAction(102);
                    } break;
                    case 3: {
                        this.busy = false;
                        byte idx = this.levelIndex;
                        this.progress.levelStates[idx] = 10;
                        this.game.saveGame();
                        requestMode((byte) 16);
                        this.game.setPendingAction(3);
                    } break;
                    case 4: {
                        // Button 4 resumes: closeMenu leaves menu mode and refreshes the holes.
                        closeMenu();
                    } break;
                }
            } break;
            case 1004: {
                switch (button) {
                    case 0: {
                        // Buttons that need a confirmation store the asking dialog in
                        // game.dialogId; applyResult reads it to hand this dialog back if the
                        // player declines. The same pattern runs through every askConfirm below.
                        this.game.dialogId = screenCode;
                        this.game.askConfirm(10040);
                        result = DialogConstants.defaultDialog;
                    } break;
                }
            } break;
            case 1010: {
                switch (button) {
                    case 0: {
                        this.game.dialogId = screenCode;
                        this.game.askConfirm(10100);
                        result = DialogConstants.defaultDialog;
                    } break;
                    case 1: {
                        // refreshMode is called first so modeValue reflects the latest request;
                        // only while the mode is 12 does this button move on to the heart slot
                        // animation of mode 13.
                        refreshMode();
                        switch (this.modeValue) {
                            case 12:
                                requestMode((byte) 13);
                                break;
                            default:
                                break;
                        }
                    } break;
                }
            } break;
            case 1011: {
                switch (button) {
                    case 0: {
                        this.game.dialogId = screenCode;
                        this.game.askConfirm(10110);
                        result = DialogConstants.defaultDialog;
                    } break;
                    case 1: {
                        // Skips straight to mode 14 and its full-screen effect.
                        requestMode((byte) 14);
                    } break;
                }
            } break;
            case 1012: {
                switch (button) {
                    case 0: {
                        // Marks help as read; result stays null, so the dialog closes.
                        progress.helpRead = true;
                    } break;
                }
            } break;
            case 1020: {
                // Button 0 depends on the saved level state: 20 and 30 just close, 21 and 31 ask
                // confirmation 10200, and 22-24 and 32-34 ask 10201. Any other state closes.
                byte idx = this.levelIndex;
                switch (button) {
                    case 0: {
                        switch (this.progress.levelStates[idx]) {
                            case 20:
                            case 30:
                                result = null;
                                break;
                            case 21:
                            case 31:
                                this.game.dialogId = screenCode;
                                this.game.askConfirm(10200);
                                result = DialogConstants.defaultDialog;
                                break;
                            case 22:
                            case 32:
                                this.game.dialogId = screenCode;
                                this.game.askConfirm(10201);
                                result = DialogConstants.defaultDialog;
                                break;
                            case 23:
                            case 33:
                                this.game.dialogId = screenCode;
                                this.game.askConfirm(10201);
                                result = DialogConstants.defaultDialog;
                                break;
                            case 24:
                            case 34:
                                this.game.dialogId = screenCode;
                                this.game.askConfirm(10201);
                                result = DialogConstants.defaultDialog;
                                break;
                            default:
                                result = null;
                                break;
                        }
                    } break;
                    case 1: {
                        this.busy = false;
                        // The state is uncovered only when isCovered holds. Either way the screen
                        // leaves with action 102.
                        if (this.progress.isCovered(idx)) {
                            byte state = GameProgress.uncover(this.progress.levelStates[idx]);
                            this.progress.levelStates[idx] = state;
                            this.game.saveGame();
                        }
                        requestMode((byte) 16);
                        this.game.setPendingAction(102);
                    } break;
                }
            } break;
            case 1021:
            case 1022: {
                switch (button) {
                    case 0: {
                        this.game.dialogId = screenCode;
                        this.game.askConfirm(10220);
                        result = DialogConstants.defaultDialog;
                    } break;
                    case 1: {
                        this.game.dialogId = screenCode;
                        this.game.askConfirm(10210);
                        result = DialogConstants.defaultDialog;
                    } break;
                    // Button 2 gives up: state 40 is saved and the screen leaves with action 102.
                    case 2: {
                        this.busy = false;
                        byte idx = this.levelIndex;
                        this.progress.levelStates[idx] = 40;
                        this.game.saveGame();
                        requestMode((byte) 16);
                        this.game.setPendingAction(102);
                    } break;
                }
            } break;
            case 1031: {
                switch (button) {
                    case 0: {
                        // The weaker hammer missHole asked for is swapped in only after this
                        // dialog, so the offer is judged by the level it drops to.
                        Byte next = this.pendingHammerLevel;
                        // A pending level request counts only if it differs by reference from
                        // lastHammerLevel, that is, update has not applied it yet; otherwise the
                        // current level is used.
                        byte dropped = next != this.lastHammerLevel ? next.byteValue() : this.hammer.level;
                        // The confirmation is asked only when the larger of worldIndex and
                        // Sprite.nextLevel(dropped) is exactly 1, so from world 2 upward this
                        // button just closes the dialog.
                        if (Math.max(this.worldIndex, Sprite.nextLevel(dropped)) == 1) {
                            this.game.dialogId = screenCode;
                            this.game.askConfirm(10310);
                            result = DialogConstants.defaultDialog;
                        } else {
                            result = null;
                        }
                    } break;
                }
            } break;
            case 1032: {
                switch (button) {
                    case 0: {
                        this.game.dialogId = screenCode;
                        this.game.askConfirm(10320);
                        result = DialogConstants.defaultDialog;
                    } break;
                }
            } break;
            case 1040: {
                switch (button) {
                    case 0: {
                        this.game.dialogId = screenCode;
                        this.game.askConfirm(10400);
                        result = DialogConstants.defaultDialog;
                    } break;
                }
            } break;
            case 1041: {
                switch (button) {
                    case 0: {
                        // Applies the click bonus directly, without a second confirmation.
                        this.progress.increaseClickBonus();
                        this.progress.bonusApplied = true;
                    } break;
                }
            } break;
            case 1042: {
                switch (button) {
                    case 0: {
                        this.game.dialogId = screenCode;
                        this.game.askConfirm(10420);
                        result = DialogConstants.defaultDialog;
                    } break;
                }
            } break;
            case 1044: {
                switch (button) {
                    case 0: {
                        this.game.dialogId = screenCode;
                        this.game.askConfirm(10440);
                        result = DialogConstants.defaultDialog;
                    } break;
                }
            } break;
            case 1045: {
                switch (button) {
                    case 0: {
                        this.game.dialogId = screenCode;
                        this.game.askConfirm(10450);
                        result = DialogConstants.defaultDialog;
                    } break;
                    case 1: {
                        // Button 1 clears the streak and closes.
                        this.progress.clearStreak();
                    } break;
                }
            } break;
            case 1050: {
                switch (button) {
                    case 0: {
                        this.game.dialogId = screenCode;
                        this.game.askConfirm(10500);
                        result = DialogConstants.defaultDialog;
                    } break;
                }
            } break;
            case 1061: {
                switch (button) {
                    case 0: {
                        this.game.dialogId = screenCode;
                        this.game.askConfirm(10610);
                        result = DialogConstants.defaultDialog;
                    } break;
                }
            } break;
            case 1062: {
                switch (button) {
                    case 0: {
                        this.game.dialogId = screenCode;
                        this.game.askConfirm(10620);
                        result = DialogConstants.defaultDialog;
                    } break;
                }
            } break;
            case 1063: {
                switch (button) {
                    case 0: {
                        this.game.dialogId = screenCode;
                        this.game.askConfirm(10630);
                        result = DialogConstants.defaultDialog;
                    } break;
                }
            } break;
            case 1070: {
                switch (button) {
                    case 0: {
                        this.game.dialogId = screenCode;
                        this.game.askConfirm(10700);
                        result = DialogConstants.defaultDialog;
                    } break;
                    case 1: {
                        this.game.dialogId = screenCode;
                        this.game.askConfirm(10701);
                        result = DialogConstants.defaultDialog;
                    } break;
                    case 2: {
                        this.game.dialogId = screenCode;
                        this.game.askConfirm(10702);
                        result = DialogConstants.defaultDialog;
                    } break;
                }
            } break;
            case 1071: {
                switch (button) {
                    case 0: {
                        this.game.dialogId = screenCode;
                        this.game.askConfirm(10710);
                        result = DialogConstants.defaultDialog;
                    } break;
                    case 1: {
                        this.game.dialogId = screenCode;
                        this.game.askConfirm(10711);
                        result = DialogConstants.defaultDialog;
                    } break;
                    case 2: {
                        this.game.dialogId = screenCode;
                        this.game.askConfirm(10712);
                        result = DialogConstants.defaultDialog;
                    } break;
                }
            } break;
            case 1072: {
                switch (button) {
                    case 0: {
                        this.game.dialogId = screenCode;
                        this.game.askConfirm(10720);
                        result = DialogConstants.defaultDialog;
                    } break;
                    case 1: {
                        this.game.dialogId = screenCode;
                        this.game.askConfirm(10721);
                        result = DialogConstants.defaultDialog;
                    } break;
                    case 2: {
                        this.game.dialogId = screenCode;
                        this.game.askConfirm(10722);
                        result = DialogConstants.defaultDialog;
                    } break;
                }
            } break;
            case 1073: {
                switch (button) {
                    case 0: {
                        this.game.dialogId = screenCode;
                        this.game.askConfirm(10730);
                        result = DialogConstants.defaultDialog;
                    } break;
                }
            } break;
            case 1074: {
                switch (button) {
                    case 0: {
                        this.game.dialogId = screenCode;
                        this.game.askConfirm(10740);
                        result = DialogConstants.defaultDialog;
                    } break;
                }
            } break;
            case 1075: {
                switch (button) {
                    case 0: {
                        this.game.dialogId = screenCode;
                        this.game.askConfirm(10750);
                        result = DialogConstants.defaultDialog;
                    } break;
                }
            } break;
            case 1076: {
                switch (button) {
                    case 0: {
                        this.game.dialogId = screenCode;
                        this.game.askConfirm(10760);
                        result = DialogConstants.defaultDialog;
                    } break;
                }
            } break;
            case 1077: {
                switch (button) {
                    case 0: {
                        this.game.dialogId = screenCode;
                        this.game.askConfirm(10770);
                        result = DialogConstants.defaultDialog;
                    } break;
                    case 1: {
                        // Button 1 queues the band the game dropped to and unlocks the stats; the
                        // hammer receives the band on the next running frame.
                        requestBand(this.game.droppedBand);
                        this.stats.isLocked = false;
                    } break;
                }
            } break;
            case 1078: {
                switch (button) {
                    case 0: {
                        this.game.dialogId = screenCode;
                        this.game.askConfirm(10780);
                        result = DialogConstants.defaultDialog;
                    } break;
                    case 1: {
                        // Button 1 sends the hammer back through retreat without a confirmation.
                        this.hammer.retreat();
                    } break;
                }
            } break;
            case 1079: {
                switch (button) {
                    case 0: {
                        this.game.dialogId = screenCode;
                        this.game.askConfirm(10790);
                        result = DialogConstants.defaultDialog;
                    } break;
                }
            } break;
            default:
                break;
        }

        // The defaultDialog branch cannot run, since result is non-null there.
        if (result == null) {
            // Both helpers run only on a null result; if a pending action exists it runs right
            // after the dismiss, and the method returns.
            this.game.dismissDialog();
            if (this.game.hasPendingAction()) {
                this.game.runPendingAction();
                return;
            }
        } else if (result != DialogConstants.defaultDialog && result == null) {
            this.game.dismissDialog();
        }
    }

    /**
     * Action 0 matches no confirmation, so the dialog is closed and any pending action runs.
     */
    public final void onResult(boolean confirmed) {
        applyResult(0, confirmed);
    }

    /**
     * Applies a confirmation. game.dialogId is read before it is reset, so declining can reopen
     * the dialog that asked. The shop confirmations 10800-10805 are asked with game.dialogId 0 and
     * never reopen anything when declined.
     */
    public final void applyResult(int actionId, boolean confirmed) {
        short screenCode = this.game.dialogId;
        clearPresses();
        // The selected level and the asking dialog are cleared before any case runs; screenCode
        // keeps the old dialogId for the decline path.
        this.game.selectedLevel = 0;
        this.game.dialogId = 0;
        Dialog result = null;
        switch (actionId) {
            case 0:
                result = null;
                break;

            // Confirming ends the level with reason 10, which saves state 21 with its medal coins
            // and shows dialog 1020 at once, then resets the missions.
            case 10040:
            case 10100: {
                if (!confirmed) {
                    // Declining passes the asking dialog's id to game.requestDialog and keeps
                    // result non-null, so the dialog is not closed here; the cases below repeat
                    // this decline path.
                    this.game.requestDialog(screenCode);
                    result = DialogConstants.defaultDialog;
                } else {
                    this.endLevel((byte) 10);
                    this.levelData.resetMissions();
                    result = DialogConstants.defaultDialog;
                }
            } break;

            case 10110: {
                if (!confirmed) {
                    this.game.requestDialog(screenCode);
                    result = DialogConstants.defaultDialog;
                } else {
                    requestMode((byte) 14);
                    // Confirming 10110 adds a heart slot and a heart and marks the heart slot of all 6
                    // worlds as taken, so none is asked for again; then goes to the closing effect.
                    progress.addHeartSlots(1);
                    this.progress.addHearts(1);
                    for (byte i = 0; i < 6; i = (byte) (i + 1)) {
                        progress.heartSlotTaken[i] = true;
                    }
                }
            } break;
            case 10200: {
                if (!confirmed) {
                    this.game.requestDialog(screenCode);
                    result = DialogConstants.defaultDialog;
                } else {
                    // Adds the state-30 medal bonus for this level and, when there are any, the
                    // stolen coin count, saves state 30 and leaves with action 102.
                    int earned;
                    this.busy = false;
                    byte idx = this.levelIndex;
                    progress.addCoins(LevelData.medalBonus((byte) 30, idx));
                    if ((earned = this.stats.coinsStolen) > 0) {
                        progress.addCoins(earned);
                    }
                    progress.levelStates[idx] = 30;
                    this.game.saveGame();
                    requestMode((byte) 16);
                    this.game.setPendingAction(102);
                }
            } break;

            case 10201: {
                if (!confirmed) {
                    this.game.requestDialog(screenCode);
                    result = DialogConstants.defaultDialog;
                } else {
                    byte idx = this.levelIndex;
                    // Adds the state-31 medal bonus, saves state 31 and reopens dialog 1020, where
                    // state 31 now leads button 0 to confirmation 10200.
                    progress.addCoins(LevelData.medalBonus((byte) 31, idx));
                    this.progress.levelStates[idx] = 31;
                    this.game.saveGame();
                    showDialog((short) 1020);
                    result = DialogConstants.defaultDialog;
                }
            } break;

            case 10210: {
                if (!confirmed) {
                    this.game.requestDialog(screenCode);
                    result = DialogConstants.defaultDialog;
                } else {
                    // Refills the player to two hearts, growing the slots to two if fewer, saves
                    // state 10, writes the hammer back and leaves with action 101.
                    this.busy = false;
                    byte idx = this.levelIndex;
                    if (progress.heartSlots < 2) {
                        progress.setHeartSlots(2);
                    }
                    progress.setHearts(2);
                    this.progress.levelStates[idx] = 10;
                    this.game.saveGame();
                    syncHammer();
                    requestMode((byte) 16);
                    this.game.setPendingAction(101);
                }
            } break;

            case 10220: {
                if (!confirmed) {
                    this.game.requestDialog(screenCode);
                    result = DialogConstants.defaultDialog;
                } else {
                    // Same refill as 10210 but the level continues: the hole events are refreshed
                    // and dialog 1010 opens again.
                    byte idx = this.levelIndex;
                    if (progress.heartSlots < 2) {
                        progress.setHeartSlots(2);
                    }
                    progress.setHearts(2);
                    this.progress.levelStates[idx] = 10;
                    this.game.saveGame();
                    refreshHoles();
                    refreshHoles();
                    showDialog((short) 1010);
                    result = DialogConstants.defaultDialog;
                }
            } break;

            case 10310: {
                if (!confirmed) {
                    this.game.requestDialog(screenCode);
                    result = DialogConstants.defaultDialog;
                } else {
                    // Only queues level 1; update swaps the sprite on its next running frame.
                    setHammerLevel((byte) 1);
                }
            } break;

            case 10320: {
                if (!confirmed) {
                    this.game.requestDialog(screenCode);
                    result = DialogConstants.defaultDialog;
                } else {
                    // Moves the hammer tutorial to stage 5 before the level-3 request; the
                    // tutorial switch in update acts only on levels 1 and 2, so the stage stays 5.
                    this.levelData.setHammerTutorialStage((byte) 5);
                    setHammerLevel((byte) 3);
                }
            } break;

            case 10400: {
                if (!confirmed) {
                    this.game.requestDialog(screenCode);
                    result = DialogConstants.defaultDialog;
                } else {
                    // Buys auto collection and switches it on; result stays null, so the dialog
                    // closes.
                    progress.autoCollectOwned = true;
                    progress.autoCollectOn = true;
                }
            } break;

            case 10420: {
                if (!confirmed) {
                    this.game.requestDialog(screenCode);
                    result = DialogConstants.defaultDialog;
                } else {
                    // Raises the click bonus and opens dialog 1043.
                    this.progress.increaseClickBonus();
                    showDialog((short) 1043);
                    result = DialogConstants.defaultDialog;
                }
            } break;

            case 10440: {
                if (!confirmed) {
                    this.game.requestDialog(screenCode);
                    result = DialogConstants.defaultDialog;
                } else {
                    // A bundle: two heart slots and hearts, two locks, four bombs, three watches
                    // and a hammer one level up, with the upgrade effect.
                    progress.addHeartSlots(2);
                    progress.addHearts(2);
                    progress.addLocks(2);
                    progress.addBombs(4);
                    progress.addWatches(3);
                    byte levelIdx;
                    // The hammer goes up one level but no further than 7, the highest level
                    // hitTable covers.
                    if ((levelIdx = (byte) (this.hammer.level + 1)) > 7) {
                        setHammerLevel((byte) 7);
                    } else {
                        setHammerLevel(levelIdx);
                    }
                    addHammerEffect();
                }
            } break;

            case 10450: {
                if (!confirmed) {
                    this.game.requestDialog(screenCode);
                    result = DialogConstants.defaultDialog;
                } else {
                    // Mission 13 completes only in levels that carry the gold mission; the coin
                    // bonus is added in any case.
                    if (this.levelData.goldMission) {
                        this.levelData.completeMission((byte) 13);
                    }
                    this.progress.addBonusCoins(this.game.coinBonus);
                }
            } break;

            case 10500: {
                if (!confirmed) {
                    this.game.requestDialog(screenCode);
                    result = DialogConstants.defaultDialog;
                } else {
                    // Ends the hammer's wait, then refreshes the hole events.
                    this.hammer.waiting = false;
                    this.hammer.waitTime = 0;
                    refreshHoles();
                    refreshHoles();
                }
            } break;

            case 10610: {
                if (!confirmed) {
                    this.game.requestDialog(screenCode);
                    result = DialogConstants.defaultDialog;
                } else {
                    // Clears the running lock and stores a fresh press of button index 9, so
                    // handlePowerButtons treats it as a new lock press on its next running frame;
                    // with lockActive false it no longer asks for dialog 1061.
                    this.lockTimer = 0;
                    this.lockActive = false;
                    this.pressed[9] = new Boolean(true);
                }
            } break;

            case 10620: {
                if (!confirmed) {
                    this.game.requestDialog(screenCode);
                    result = DialogConstants.defaultDialog;
                } else {
                    // Same for the bomb: the running bomb ends and a fresh press of index 10
                    // detonates a new one on the next running frame, if the hammer is settled and
                    // a hole is occupied.
                    this.bombTimer = 0;
                    this.bombActive = false;
                    this.pressed[10] = new Boolean(true);
                }
            } break;

            case 10630: {
                if (!confirmed) {
                    this.game.requestDialog(screenCode);
                    result = DialogConstants.defaultDialog;
                } else {
                    // watchStackAllowed lets the queued watch press stack 10000 ms onto the running
                    // watch.
                    this.watchStackAllowed = true;
                    this.pressed[11] = new Boolean(true);
                }
            } break;

            case 10700: {
                if (!confirmed) {
                    this.game.requestDialog(screenCode);
                    result = DialogConstants.defaultDialog;
                } else {
                    // The shop packs for locks give 10, 4 or 1 locks and play the power effect
                    // over the lock button (18); the bomb (19) and watch (20) packs below follow
                    // the same pattern.
                    this.progress.addLocks(10);
                    addPowerEffect((byte) 18);
                }
            } break;

            case 10701: {
                if (!confirmed) {
                    this.game.requestDialog(screenCode);
                    result = DialogConstants.defaultDialog;
                } else {
                    this.progress.addLocks(4);
                    addPowerEffect((byte) 18);
                }
            } break;

            case 10702: {
                if (!confirmed) {
                    this.game.requestDialog(screenCode);
                    result = DialogConstants.defaultDialog;
                } else {
                    this.progress.addLocks(1);
                    addPowerEffect((byte) 18);
                }
            } break;

            case 10710: {
                if (!confirmed) {
                    this.game.requestDialog(screenCode);
                    result = DialogConstants.defaultDialog;
                } else {
                    this.progress.addBombs(10);
                    addPowerEffect((byte) 19);
                }
            } break;

            case 10711: {
                if (!confirmed) {
                    this.game.requestDialog(screenCode);
                    result = DialogConstants.defaultDialog;
                } else {
                    this.progress.addBombs(4);
                    addPowerEffect((byte) 19);
                }
            } break;

            case 10712: {
                if (!confirmed) {
                    this.game.requestDialog(screenCode);
                    result = DialogConstants.defaultDialog;
                } else {
                    this.progress.addBombs(1);
                    addPowerEffect((byte) 19);
                }
            } break;

            case 10720: {
                if (!confirmed) {
                    this.game.requestDialog(screenCode);
                    result = DialogConstants.defaultDialog;
                } else {
                    this.progress.addWatches(10);
                    addPowerEffect((byte) 20);
                }
            } break;

            case 10721: {
                if (!confirmed) {
                    this.game.requestDialog(screenCode);
                    result = DialogConstants.defaultDialog;
                } else {
                    this.progress.addWatches(4);
                    addPowerEffect((byte) 20);
                }
            } break;

            case 10722: {
                if (!confirmed) {
                    this.game.requestDialog(screenCode);
                    result = DialogConstants.defaultDialog;
                } else {
                    this.progress.addWatches(1);
                    addPowerEffect((byte) 20);
                }
            } break;

            case 10730: {
                if (!confirmed) {
                    this.game.requestDialog(screenCode);
                    result = DialogConstants.defaultDialog;
                } else {
                    // Adds one heart; result stays null, so the dialog closes.
                    this.progress.addHearts(1);
                }
            } break;

            case 10740: {
                if (!confirmed) {
                    this.game.requestDialog(screenCode);
                    result = DialogConstants.defaultDialog;
                } else {
                    // Adds a heart slot and moves any pending swap or heal flag from the game into
                    // the stats.
                    progress.addHeartSlots(1);
                    if (this.game.swapPending) {
                        this.game.swapPending = false;
                        this.stats.hasSwap = true;
                    }
                    if (this.game.healPending) {
                        this.game.healPending = false;
                        this.stats.hasHeal = true;
                    }
                }
            } break;

            case 10750:
            case 10770:
            case 10780: {
                if (!confirmed) {
                    this.game.requestDialog(screenCode);
                    result = DialogConstants.defaultDialog;
                } else {
                    // Repairs the hammer by one band and locks the stats.
                    repairHammer();
                    this.stats.isLocked = true;
                }
            } break;

            case 10760: {
                if (!confirmed) {
                    this.game.requestDialog(screenCode);
                    result = DialogConstants.defaultDialog;
                } else {
                    // Queues the hammer level the game offered; update applies it on its next
                    // running frame.
                    setHammerLevel(this.game.upgradeLevel);
                }
            } break;

            case 10790: {
                if (!confirmed) {
                    this.game.requestDialog(screenCode);
                    result = DialogConstants.defaultDialog;
                } else {
                    // Queues the hammer level that clampLevel gives for this world.
                    setHammerLevel(this.hammer.clampLevel(this.worldIndex));
                }
            } break;

            case 10800: {
                if (!confirmed) {
                    // Declining a shop confirmation reopens nothing. Confirming 10800-10803
                    // rebuilds the shop menu through requestMenu(3) so its labels match the new
                    // hammer and hearts.
                    result = DialogConstants.defaultDialog;
                } else {
                    this.hammer.advance();
                    requestMenu((byte) 3);
                    result = DialogConstants.defaultDialog;
                }
            } break;

            case 10801: {
                if (!confirmed) {
                    result = DialogConstants.defaultDialog;
                } else {
                    repairHammer();
                    requestMenu((byte) 3);
                    result = DialogConstants.defaultDialog;
                }
            } break;

            case 10802: {
                if (!confirmed) {
                    result = DialogConstants.defaultDialog;
                } else {
                    progress.addHearts(1);
                    requestMenu((byte) 3);
                    result = DialogConstants.defaultDialog;
                }
            } break;

            case 10803: {
                if (!confirmed) {
                    result = DialogConstants.defaultDialog;
                } else {
                    progress.addHeartSlots(1);
                    requestMenu((byte) 3);
                    result = DialogConstants.defaultDialog;
                }
            } break;

            case 10804: {
                if (!confirmed) {
                    result = DialogConstants.defaultDialog;
                } else {
                    progress.autoCollectOwned = true;
                    progress.autoCollectOn = true;
                    result = DialogConstants.defaultDialog;
                }
            } break;

            case 10805: {
                if (!confirmed) {
                    result = DialogConstants.defaultDialog;
                } else {
                    this.progress.increaseClickBonus();
                    showDialog((short) 1043);
                    result = DialogConstants.defaultDialog;
                }
            } break;

            default:
                result = null;
                break;
        }

        // Cases that left result null close the dialog and may run a pending action; a
        // defaultDialog result leaves the dialog to whatever was just requested or opened.
        if (result == null) {
            this.game.closeDialog();
            if (this.game.hasPendingAction()) {
                this.game.runPendingAction();
                return;
            }
        } else if (result != DialogConstants.defaultDialog && result == null) {
            this.game.closeDialog();
        }
    }

    /**
     * Ignores keys while the requested mode is 10, 14 or 16. Type 0 is a press and type 1 a
     * release; hitAt maps the key code, and the result always reports the event as unhandled.
     */
    public final boolean handleKey(int type, int keyCode) {
        refreshMode();
        switch (modeValue) {
            case 10:
            case 14:
            case 16:
                return false;
            default:
        }
        switch (type) {
            case 0: {
                hitCode = hitAt(keyCode);
                if (hitCode != NO_HIT) {
                    handlePress();
                }
            } break;
            case 1: {
                hitCode = hitAt(keyCode);
                if (hitCode != NO_HIT) {
                    handleRelease();
                }
                hitCode = NO_HIT;
            } break;
        }
        return false;
    }

    /**
     * Ignores the pointer while the requested mode is 10, 14 or 16. Type 0 is a press and type 2 a
     * release; other types do nothing.
     */
    public final boolean handlePointer(int type, int x, int y) {
        refreshMode();
        switch (modeValue) {
            case 10:
            case 14:
            case 16:
                return false;
            default:
                // In a menu a press only records which row is under the pointer (code 24 sets
                // selectedIndex). A release activates the item only if it lands on the same row:
                // press row 2 and release row 2 gives code 21 and handlePress; release on row 3
                // does nothing. The highlight is then cleared.
                if (hasMenuValue()) {
                    switch (type) {
                        case 0: {
                            hitCode = hitCell(x, y);
                        } break;
                        case 2: {
                            if (hitCode == 24) {
                                int idx = selectedIndex;
                                if (hasMenuValue() ? hitCell(x, y) == 24 && selectedIndex == idx : hitCell(x, y) == idx) {
                                    hitCode = 21;
                                    handlePress();
                                }
                            }
                            selectedIndex = Integer.MIN_VALUE;
                        } break;
                    }
                    return false;
                }
                // Outside a menu a press sets a hole or button flag and a release clears a
                // power-button flag.
                switch (type) {
                    case 0: {
                        hitCode = hitCell(x, y);
                        if (hitCode != NO_HIT) {
                            handlePress();
                        }
                    } break;
                    case 2: {
                        hitCode = hitCell(x, y);
                        if (hitCode != NO_HIT) {
                            handleRelease();
                        }
                        hitCode = NO_HIT;
                    } break;
                }
                return false;
        }
    }

    /**
     * Handles three lock objects posted after the base class declines a message, and reports true
     * for each of them.
     */
    public final boolean handleMessage(Object message) {
        if (!super.handleMessage(message)) {
            // The pause decision uses the requested mode rather than the applied one; notifyAll
            // then wakes whoever waits on pauseLock.
            if (message == HammerGame.pauseLock) {
                refreshMode();
                switch (modeValue) {
                    case 10:
                    case 12:
                    case 13:
                    case 16:
                        paused = false;
                        break;
                    case 14:
                    case 15:
                        paused = true;
                        break;
                }
                synchronized (HammerGame.pauseLock) {
                    HammerGame.pauseLock.notifyAll();
                }
                return true;
            }
            if (message == HammerGame.resultLock) {
                System.gc();
                // The pending dialog is handed to dialogView only when it changed; the view is
                // hidden in either case.
                Dialog dialog = this.game.pendingDialog;
                if (this.currentDialog != dialog) {
                    this.currentDialog = dialog;
                    this.game.activeDialog = dialog;
                    this.dialogView.setDialog(this.game.activeDialog);
                }
                this.dialogView.dialogVisible = false;
                return true;
            }
            if (message == HammerGame.actionLock) {
                this.game.saveGame();
                return true;
            }
        }
        return false;
    }

    /**
     * Frees the particle frames, blood frames and four full-screen images; update calls it when
     * allocating a new hammer sprite runs out of memory. Only the background, foreground and the
     * two HUD images have a reload path, in update, drawTopHud and drawBottomHud. Running effects
     * are dropped.
     */
    public final void releaseAssets()
    {
        if (this.bloodImages != null) {
            HammerGame.clearImages(this.bloodImages);
            this.bloodImages = null;
        }
        if (this.frames0 != null) {
            HammerGame.clearImages(this.frames0);
            this.frames0 = null;
        }
        if (this.frames1 != null) {
            HammerGame.clearImages(this.frames1);
            this.frames1 = null;
        }
        if (this.frames2 != null) {
            HammerGame.clearImages(this.frames2);
            this.frames2 = null;
        }
        if (this.frames3 != null) {
            HammerGame.clearImages(this.frames3);
            this.frames3 = null;
        }

        this.backgroundImg = null;
        this.foregroundImg = null;
        this.topImage = null;
        this.bottomImage = null;
        this.effects.removeAllElements();
    }

    /**
     * Hole events are released before the map is cleared, and levelData and hammer before their
     * references are dropped. stats.game is cleared so the stats object no longer points back to
     * this screen.
     */
    public final void releaseImages() {
        this.effects.removeAllElements();
        this.effects = null;
        this.pendingBonuses.removeAllElements();
        this.pendingBonuses = null;
        this.hitLog.removeAllElements();
        this.hitLog = null;
        // Only ActionEvents hold resources; Integer reservations are dropped with the map.
        if (!this.holes.isEmpty()) {
            for (byte i = 0; i < 9; i = (byte) (i + 1)) {
                Object o;
                if (this.holes.containsKey(new Byte(i)) && (o = this.holes.get(new Byte(i))) instanceof ActionEvent) {
                    ((ActionEvent) o).release();
                }
            }
        }
        this.holes.clear();
        this.holes = null;
        if (levelData.spikeCount != 0) {
            this.spikeHoles.clear();
            this.spikeHoles = null;
        }
        this.topImage = null;
        this.bottomImage = null;
        this.heart0 = null;
        this.heart1 = null;
        this.heart2 = null;
        if (this.heartDivest != null) {
            HammerGame.clearImages(this.heartDivest);
            this.heartDivest = null;
        }
        this.timeBar = null;
        this.pauseButton = null;
        this.mocButton1 = null;
        this.mocButton2 = null;
        this.mocButton3 = null;
        this.mocAmount = null;
        this.mocAmountEmpty = null;
        this.lockFill = null;
        this.bombFill = null;
        this.watchFill = null;
        this.backgroundImg = null;
        this.foregroundImg = null;
        this.spikeImage = null;
        if (this.mc02Images != null) {
            HammerGame.clearImages(this.mc02Images);
            this.mc02Images = null;
        }
        if (this.mc12Images != null) {
            HammerGame.clearImages(this.mc12Images);
            this.mc12Images = null;
        }
        if (this.msImages != null) {
            HammerGame.clearImages(this.msImages);
            this.msImages = null;
        }
        this.baseHealth0 = null;
        this.baseHealth1 = null;
        this.skullIco = null;
        this.shieldIco = null;
        this.illIco = null;
        this.thiefIco = null;
        this.mineIco = null;
        this.glueIco = null;
        if (this.hammerIcons != null) {
            HammerGame.clearImages(this.hammerIcons);
            this.hammerIcons = null;
        }
        this.coinBrIco = null;
        this.coinSiIco = null;
        this.coinGoIco = null;
        this.hAidIco = null;
        this.heartIco = null;
        this.blockIco = null;
        this.block = null;
        this.bombIco = null;
        this.timerIco = null;
        this.presentIco = null;
        this.treasureIco = null;
        if (this.bloodImages != null) {
            HammerGame.clearImages(this.bloodImages);
            this.bloodImages = null;
        }
        this.dais = null;
        this.daisCoin = null;
        if (this.frames0 != null) {
            HammerGame.clearImages(this.frames0);
            this.frames0 = null;
        }
        if (this.frames1 != null) {
            HammerGame.clearImages(this.frames1);
            this.frames1 = null;
        }
        if (this.frames2 != null) {
            HammerGame.clearImages(this.frames2);
            this.frames2 = null;
        }
        if (this.frames3 != null) {
            HammerGame.clearImages(this.frames3);
            this.frames3 = null;
        }
        this.tickImage = null;
        System.gc();
        // From here on almost every reference is null, so no other method of the screen may run
        // after this one.
        this.pressed = null;
        this.lastPressed = null;
        this.textOffsets = null;
        this.stepDue = null;
        this.menuItems = null;
        this.menuEnabled = null;
        this.lastDialogPending = null;
        this.menuRequest = null;
        this.lastMenuRequest = null;
        this.requestedMode = null;
        this.requestedModeValue = null;
        this.appliedMode = null;
        this.appliedModeValue = null;
        this.pendingHammerLevel = null;
        this.lastHammerLevel = null;
        this.pendingBand = null;
        this.lastBand = null;
        this.screenCode = null;
        this.lastScreen = null;
        this.currentDialog = null;
        this.textRenderer = null;
        this.levelData.release();
        this.levelData = null;
        this.progress = null;
        this.hammer.dispose();
        this.hammer = null;
        this.stats.game = null;
        this.stats = null;
        this.game = null;
        HammerGame.collectGarbage();
    }

    /**
     * Runs once per frame. It applies pending mode, menu, hammer and band requests, advances game
     * time only while playing and unblocked, resolves hits and spawns, checks the end conditions
     * and then draws. Requests from input handlers are only written to volatile fields and take
     * effect here, so all game-state changes happen on this thread.
     */
    public final boolean update() {
        try {
            if (lastFrameTime == Long.MIN_VALUE) {
                lastFrameTime = tick;
            }
            // Example: ticks 1000 and 1040 give 40; Math.abs keeps the delta positive even if the
            // tick value steps back.
            frameDelta = (int) Math.abs(tick - lastFrameTime);
            lastFrameTime = tick;
            // A mode request is applied once: each requestMode stores a new Byte, so even a
            // repeated value triggers the entry step below exactly once.
            Byte requested = this.requestedMode;
            boolean modeChanged;
            if (appliedMode != requested) {
                appliedMode = requested;
                mode = requested;
                modeChanged = true;
            } else {
                modeChanged = false;
            }
            byte currentMode = mode;
            // Entry steps run only on the frame a mode is applied; the switch after them runs
            // every frame.
            if (modeChanged) {
                switch (currentMode) {
                    case 10:
                        if (levelData.mode == 0) {
                            timeLeft = levelData.timeLimit;
                        }
                        break;
                    case 12:
                        System.gc();
                        // If game.showDialog refuses dialog 1010, the dialog step is skipped and
                        // mode 13 requested directly.
                        if (!game.showDialog((short) 1010)) {
                            requestMode((byte) 13);
                        }
                        break;
                    case 13: {
                        // When a slot can be given up, one slot is removed and heartIndex points
                        // at it; 3 slots leave 2 and heartIndex 2. If fewer slots than hearts
                        // remain, the heart first drains for 3000 ms (stage 0); otherwise the
                        // divest frames start at once. The world's slot is marked taken and saved
                        // either way.
                        if (canSacrificeHeart()) {
                            byte slots = progress.heartSlots;
                            progress.addHeartSlots(-1);
                            byte slotsLeft = progress.heartSlots;
                            heartIndex = (byte) (slots - 1);
                            if (slotsLeft < progress.hearts) {
                                progress.addHearts(0);
                                hitStartTick = tick;
                                fillRatio = 0.0F;
                                animStage = 0;
                            } else {
                                startAnim();
                            }
                            progress.heartSlotTaken[worldIndex] = true;
                            game.saveGame();
                            break;
                        }
                        // Without a slot to give up, the animation is marked finished and the
                        // screen moves on to mode 14.
                        animStage = 2;
                        requestMode((byte) 14);
                        break;
                    }
                    case 14:
                        // A full-screen particle covering 240x400; mode 14 waits for it, and for
                        // any other effects, to end.
                        effects.addElement(Particle.create(this, (byte) 4, 240, 400));
                        break;
                    case 15:
                        if (levelData.mode == 0) {
                            timeLeft = levelData.timeLimit;
                        }
                        break;
                    default:
                        break;
                }
            }
            switch (currentMode) {
                case 10:
                    running = false;
                    // Mode 10 lasts a single frame before moving to 12.
                    requestMode((byte) 12);
                    break;
                case 12:
                    running = false;
                    break;
                case 13: {
                    running = false;
                    long now = tick;
                    // Stage 0 drains the heart: 1500 ms in gives fillRatio 0.5. Stage 1 steps
                    // through the five divest frames: 400 ms of 800 gives frame 5 * 400 / 800 = 2.
                    // When that ends, dialog 1011 opens.
                    switch (animStage) {
                        case 0: {
                            int passed;
                            if ((passed = (int) (now - hitStartTick)) < 3000) {
                                fillRatio = passed / 3000.0F;
                                break;
                            }
                            startAnim();
                            break;
                        }
                        case 1: {
                            int passed;
                            if ((passed = (int) (now - hitEndTick)) < 800) {
                                animFrame = (byte) (0 + 5 * passed / 800);
                                break;
                            }
                            animStage = 2;
                            game.showDialog((short) 1011);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 14: {
                    running = false;
                    // Mode 14 waits for every effect to finish. Each effect that ends calls
                    // scheduleSteps and requests mode 15 again. Every request boxes a fresh value,
                    // so each one re-runs mode 15's entry step that resets timeLeft.
                    if (effects.isEmpty()) {
                        scheduleSteps();
                        requestMode((byte) 15);
                        break;
                    }
                    // Removing an ended effect shifts the later ones down, so i is stepped back to
                    // visit the shifted one.
                    for (int i = 0; i < effects.size(); i++) {
                        Particle effect;
                        (effect = (Particle) effects.elementAt(i)).update(frameDelta);
                        if (!effect.alive) {
                            effect.release();
                            effects.removeElementAt(i);
                            i--;
                            scheduleSteps();
                            requestMode((byte) 15);
                            System.gc();
                        }
                    }
                    break;
                }
                case 15:
                    running = true;
                    // A pause notice that arrived while playing turns into a request for dialog
                    // 1004 here, unless a menu is open or a dialog already blocks the game.
                    if (paused) {
                        paused = false;
                        if (!hasMenuType() && !gameBlocked) {
                            requestDialog((short) 1004);
                        }
                    }
                    break;
                case 16:
                    running = false;
                    break;
                default:
                    break;
            }
            // game.dialogPending is compared by reference so that gameBlocked is only rewritten
            // when a different Boolean is published. It is unboxed here, so once lastDialogPending
            // differs from it the value must not be null.
            Boolean dialogVisible = game.dialogPending;
            if (lastDialogPending != dialogVisible) {
                lastDialogPending = dialogVisible;
                if (dialogVisible) {
                    gameBlocked = true;
                } else {
                    gameBlocked = false;
                }
            }
            // menuRequest and lastMenuRequest both start null, so the switch, which unboxes the
            // Byte, is reached only after requestMenu has stored a value. The same
            // null-until-requested rule protects the unboxing of pendingHammerLevel, pendingBand
            // and screenCode further down.
            Byte menu = menuRequest;
            if (lastMenuRequest != menu) {
                lastMenuRequest = menu;
                switch (menu) {
                    // Menu 0 leaves menu mode; the boolean array of each menu marks which rows
                    // carry a checkbox (Vibration in menu 2, auto coin collection in menu 3).
                    case 0:
                        menuType = 0;
                        break;
                    case 1: {
                        menuType = 1;
                        setMenu(new String[] { "Finish level", "Shop", "Reset game", "Options", "Resume game" },
                                new boolean[] { false, false, false, false, false });
                        if (pauseRequested) {
                            pauseRequested = false;
                            game.showDialog((short) 1004);
                        }
                        break;
                    }
                    case 2: {
                        menuType = 2;
                        setMenu(new String[] { "Vibration", "Return" }, new boolean[] { true, false });
                        break;
                    }
                    case 3: {
                        menuType = 3;
                        String hammerItem;
                        // Labels depend on the hammer and hearts at the moment the menu is built;
                        // shop confirmations call requestMenu(3) again to rebuild them.
                        if (hammer.isDamaged()) {
                            hammerItem = "HAMMER: Fix";
                        } else {
                            hammerItem = "HAMMER: Upgrade";
                        }
                        String heartsItem;
                        if (progress.canAddHeart()) {
                            heartsItem = "HEARTS: +1";
                        } else {
                            heartsItem = "HEARTS: +1 SLOT";
                        }
                        setMenu(new String[] { hammerItem, heartsItem, "Auto coin collection", "Bonus coins", "Resume game" },
                                new boolean[] { false, false, true, false, false });
                        break;
                    }
                    default:
                        break;
                }
            }
            boolean inMenu = hasMenuType();
            // Everything from here to the dialog check is game time: it runs only in mode 15, with
            // no dialog blocking and no menu applied.
            if (!gameBlocked && running && !inMenu) {
                int delta;
                // While the watch power is active, the game clock runs at half speed. watchTimer
                // itself is counted down with the full frame delta, so the power lasts its 10000
                // ms in real time. Example: a 40 ms frame advances elapsed by 20 ms.
                if (!watchActive) {
                    delta = frameDelta;
                } else {
                    // watchTimer counts down in real frame time.
                    watchTimer -= frameDelta;
                    if (watchTimer <= 0) {
                        watchActive = false;
                    }
                    // the watch power slows the game down to half speed
                    delta = frameDelta / 2;
                }
                // From here on frameDelta is game time, so the hammer, holes, effects and the lock
                // and bomb timers all run at half speed under the watch; a 6000 ms lock then lasts
                // 12000 ms of real time.
                frameDelta = delta;
                elapsed += delta;
                if (levelData.mode == 0) {
                    timeLeft -= frameDelta;
                }
                progress.playTime += frameDelta;
                if (lockActive) {
                    lockTimer -= frameDelta;
                    if (lockTimer <= 0) {
                        lockActive = false;
                    }
                }
                if (bombActive) {
                    bombTimer -= frameDelta;
                    if (bombTimer <= 0) {
                        bombActive = false;
                    }
                }
                // hasActed is set during the frame by collected hits, misses and stepMode 1, and
                // decides whether levelData.update runs.
                stats.hasActed = false;
                // A hammer level change replaces the sprite. If the new sprite cannot be
                // allocated, the retry happens only after the old sprite, the large images and
                // cached memory are released. A second OutOfMemoryError is not caught here and
                // falls to the catch at the end of update.
                Byte hammerLevel = pendingHammerLevel;
                if (lastHammerLevel != hammerLevel) {
                    lastHammerLevel = hammerLevel;
                    Sprite oldHammer = hammer;
                    byte oldLevel = oldHammer.level;
                    byte newLevel = hammerLevel;
                    // The first upgrade from level 0 to 1 is recorded in progress.
                    if (oldLevel == 0 && newLevel == 1) {
                        progress.hammerUpgraded = true;
                    }
                    oldHammer.dispose();
                    try {
                        hammer = Sprite.create(this, newLevel);
                    } catch (OutOfMemoryError e) {
                        if (hammer != null) {
                            hammer.dispose();
                        }
                        releaseAssets();
                        HammerGame.collectGarbage();
                        hammer = Sprite.create(this, newLevel);
                    }
                    // In the hammer tutorial, reaching level 1 at stage 4 moves to stage 5;
                    // reaching level 2 at stage 2 moves to stage 3 and stores the new sprite as
                    // lentHammer on an upgrade, or moves to stage 5 otherwise. Any level of 2 or
                    // more completes mission 6.
                    if (levelData.hammerTutorial) {
                        switch (newLevel) {
                            case 1:
                                if (levelData.hammerTutorialStage == 4) {
                                    levelData.setHammerTutorialStage((byte) 5);
                                }
                                break;
                            case 2:
                                if (levelData.hammerTutorialStage == 2) {
                                    if (newLevel > oldLevel) {
                                        levelData.setHammerTutorialStage((byte) 3);
                                        if (levelData.lentHammer == null) {
                                            levelData.lentHammer = hammer;
                                        }
                                        break;
                                    }
                                    levelData.setHammerTutorialStage((byte) 5);
                                }
                                break;
                            default:
                                break;
                        }
                        if (newLevel >= 2) {
                            levelData.completeMission((byte) 6);
                        }
                    }
                    // The new level is written to progress and saved; the upgrade effect plays
                    // only when the level rose.
                    syncHammer();
                    game.saveGame();
                    if (newLevel > oldLevel) {
                        addHammerEffect();
                    }
                }
                // The band is handed to the hammer only on a new request.
                Byte band = pendingBand;
                if (lastBand != band) {
                    lastBand = band;
                    hammer.setBrightness(band);
                }
                hammer.update(frameDelta);
                // On each frame the hammer reports a transition, its target hole is resolved: a
                // live event is collected and counts as a landed hit; an event in state 2, a
                // reserved hole or an empty hole counts as a miss. Other event states are left
                // alone.
                if (hammer.isInTransition()) {
                    byte target = hammer.targetHole;
                    if (holes.containsKey(new Byte(target))) {
                        Object o;
                        if ((o = holes.get(new Byte(target))) instanceof ActionEvent) {
                            ActionEvent event;
                            if ((event = (ActionEvent) o).isAlive()) {
                                event.collect();
                                stats.hasActed = true;
                                stats.hitsLanded++;
                            } else if (event.state == 2) {
                                missHole(target);
                            }
                        } else if (o instanceof Integer) {
                            missHole(target);
                        }
                    } else {
                        missHole(target);
                    }
                }
                // Queued taps are replayed before new hole presses are read, and both before power
                // buttons and spawning.
                replayHits();
                handleHoleHits();
                handlePowerButtons();
                switch (stepMode) {
                    case 0: {
                        // Spawn priority in stepMode 0: a reserved hole whose time has passed is
                        // refilled first, with a rare pick in that hole and no other check.
                        // Otherwise a spawn needs fewer active events than maxActive, a
                        // moveBalance below stepCount and a due step slot; the first queued bonus
                        // kind is used if any, else popValue -128 asks for a weighted pick.
                        popSlot = -128;
                        popValue = -128;
                        boolean spawnNow;
                        if (popExpiredHole()) {
                            popValue = -126;
                            spawnNow = true;
                        } else if (stats.activeCount >= levelData.maxActive) {
                            spawnNow = false;
                        } else if (stats.moveBalance >= levelData.stepCount) {
                            spawnNow = false;
                        } else if (!takeDueStep()) {
                            spawnNow = false;
                        } else {
                            if (!pendingBonuses.isEmpty()) {
                                popValue = (Byte) pendingBonuses.elementAt(0);
                                pendingBonuses.removeElementAt(0);
                            }
                            spawnNow = true;
                        }
                        if (spawnNow) {
                            spawn(popSlot, popValue);
                        }
                        break;
                    }
                    case 1: {
                        // Only queued bonuses spawn. Because takeDueStep runs before the isEmpty
                        // check, a due slot is used up even when no bonus waits. hasActed is
                        // forced so levelData.update runs every frame.
                        stats.hasActed = true;
                        boolean spawnNow;
                        if (stats.activeCount < levelData.maxActive && stats.moveBalance < levelData.stepCount && takeDueStep()
                                && !pendingBonuses.isEmpty()) {
                            popValue = (Byte) pendingBonuses.elementAt(0);
                            popSlot = -128;
                            pendingBonuses.removeElementAt(0);
                            spawnNow = true;
                        } else {
                            spawnNow = false;
                        }
                        if (spawnNow) {
                            spawn(popSlot, popValue);
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Hole events advance after spawning, so a new event gets its first update on the
                // frame it appears.
                updateHoles();
                if (stats.hasActed) {
                    levelData.update(elapsed);
                }
                updateEffects();
                boolean quit;
                if (quitRequested) {
                    quitRequested = false;
                    quit = true;
                } else {
                    quit = false;
                }
                // End checks in order: a quit request (reason 22), no hearts left (21), the mode's
                // own goal, and last the level duration.
                endCheck: {
                    if (quit) {
                        endLevel((byte) 22);
                    } else if (!progress.hasHearts()) {
                        endLevel((byte) 21);
                    } else {
                        switch (levelData.mode) {
                            case 0: {
                                boolean done;
                                // A timed level ends once the time is up, no animal, hazard or
                                // bonus remains in a hole and the hammer has settled. While events
                                // remain, stepMode 2 stops new spawns so the holes can empty.
                                if (timeLeft <= 0) {
                                    if (holesIdle()) {
                                        done = hammer.isSettled();
                                    } else {
                                        stepMode = 2;
                                        done = false;
                                    }
                                } else {
                                    done = false;
                                }
                                if (done) {
                                    endLevel((byte) 0);
                                    break endCheck;
                                }
                                break;
                            }
                            case 1: {
                                boolean done;
                                // A kill-target level ends the same way once enough kills are made
                                // and every counted step has reached its required count.
                                if (stats.kills >= levelData.requiredKills && allStepsDone()) {
                                    if (holesIdle()) {
                                        done = hammer.isSettled();
                                    } else {
                                        stepMode = 2;
                                        done = false;
                                    }
                                } else {
                                    done = false;
                                }
                                if (done) {
                                    endLevel((byte) 1);
                                    break endCheck;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        boolean finished;
                        timeCheck: {
                            int time;
                            // In spike tutorial stages 0 and 1 the duration never ends the level;
                            // in stage 2 it counts from the first spike hit. Example: first spike
                            // at 20000 ms and elapsed 50000 give time 30000.
                            if (levelData.spikeTutorial) {
                                switch (levelData.spikeTutorialStage) {
                                    case 0:
                                    case 1:
                                        finished = false;
                                        break timeCheck;
                                    case 2:
                                        time = elapsed - stats.spikeTutorialStart;
                                        break;
                                    default:
                                        time = elapsed;
                                        break;
                                }
                            } else {
                                time = elapsed;
                            }
                            // A negative time resets the start to 0, so later frames measure from
                            // the start of the level.
                            if (time < 0) {
                                stats.spikeTutorialStart = 0;
                            }
                            if (time > levelData.duration) {
                                if (holesIdle()) {
                                    finished = hammer.isSettled();
                                } else {
                                    stepMode = 2;
                                    finished = false;
                                }
                            } else {
                                finished = false;
                            }
                        }
                        if (finished) {
                            levelFinished = true;
                            endLevel((byte) 0);
                        }
                    }
                }
                // Queued dialogs open only here, inside the game-time block, once per newly stored
                // Short.
                Short code = this.screenCode;
                if (lastScreen != code) {
                    lastScreen = code;
                    game.showDialog(code);
                }
            }
            if (inMenu) {
                // Inside a menu only the top HUD and the menu are drawn; the scene behind is not
                // repainted.
                graphics.translate(0, 0);
                drawMenu();
                graphics.translate(0, 0);
            } else {
                graphics.translate(0, 0);
                saveClip();
                int color = graphics.getColor();
                // Clears the whole device screen, which may be larger than the layout, then clips
                // drawing to the 240x400 layout.
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(color);
                graphics.clipRect(0, 0, 240, 400);
                // An image dropped by releaseAssets is reloaded instead of drawn, so it reappears
                // on the next frame.
                if (backgroundImg != null) {
                    graphics.drawImage(backgroundImg, 0, 0, 20);
                } else {
                    backgroundImg = backgroundImage();
                }
                // Layer order: background, spikes, the back of each hole event, foreground, event
                // fronts, layer-0 effects and the hammer; the foreground thus covers the back part
                // of an event but not its front.
                drawSpikes();
                drawHoleBacks();
                if (foregroundImg != null) {
                    graphics.drawImage(foregroundImg, 0, 0, 20);
                } else {
                    foregroundImg = foregroundImage();
                }
                drawHoleFronts();
                drawEffects((byte) 0);
                if (hammer != null) {
                    hammer.render(graphics);
                }
                // The clip is restored before the HUD so the HUD and layer-1 effects are not cut
                // to the layout rectangle.
                restoreClip();
                drawTopHud();
                drawBottomHud();
                drawEffects((byte) 1);
                switch (mode) {
                    case 13: {
                        // Mode 13 draws the heart being removed at its place in the heart row.
                        // Stage 0 shows the empty heart with the full heart cut to its left part:
                        // fillRatio 0.25 and a 20-px heart keep 15 px. Stage 1 centres the larger
                        // divest frame on the heart with the offsets from startAnim.
                        drawX = 86 + heartIndex * heartWidth;
                        switch (animStage) {
                            case 0: {
                                if (heart1 != null) {
                                    graphics.drawImage(heart1, drawX, panelY, 20);
                                }
                                int width = heartWidth - (int) (heartWidth * fillRatio);
                                if (heart0 != null) {
                                    graphics.drawRegion(heart0, 0, 0, width, heartHeight, 0, drawX, panelY, 20);
                                }
                                break;
                            }
                            case 1: {
                                Image image;
                                if (heartDivest != null && (image = heartDivest[HammerGame.clampIndex(animFrame, 5)]) != null) {
                                    graphics.drawImage(image, drawX - stepX, panelY - stepY, 20);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 14:
                        drawEffects((byte) 2);
                        break;
                    default:
                        break;
                }
                graphics.translate(0, 0);
            }
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Each spike image is centred on its hole and starts three quarters of its height above the
     * hole centre; the clip cuts it at the lower edge of the hole's row. Example: world 0, hole 0
     * and a 40-px spike give spikeY 135 - 30 = 105, and 140 - 105 = 35 px are shown.
     */
    private void drawSpikes() {
        if (this.levelData.spikeCount != 0) {
            for (byte i = 0; i < 9; i = (byte) (i + 1)) {
                if (this.spikeHoles.containsKey(new Byte(i))) {
                    this.spikeX = holeX(i) - (this.spikeWidth >> 1);
                    this.spikeY = holeY(i) - this.spikeHeight * 3 / 4;
                    saveClip();
                    this.graphics.clipRect(0, this.spikeY, 240, rowLimit(i) - this.spikeY);
                    if (this.spikeImage != null) {
                        this.graphics.drawImage(this.spikeImage, this.spikeX, this.spikeY, 20);
                    }
                    restoreClip();
                }
            }
        }
    }

    /**
     * Draws the back layer of every event in hole order; reserved holes hold an Integer and are
     * skipped.
     */
    private void drawHoleBacks() {
        if (this.holes.isEmpty()) {
            return;
        }
        for (byte i = 0; i < 9; i = (byte) (i + 1)) {
            Object o;
            if (this.holes.containsKey(new Byte(i)) && (o = this.holes.get(new Byte(i))) instanceof ActionEvent) {
                ((ActionEvent) o).drawBack(this.graphics);
            }
        }
    }

    /**
     * Draws the front layer only for events that report one.
     */
    private void drawHoleFronts() {
        if (this.holes.isEmpty()) {
            return;
        }
        for (byte i = 0; i < 9; i = (byte) (i + 1)) {
            Object o;
            ActionEvent event;
            if (this.holes.containsKey(new Byte(i)) && (o = this.holes.get(new Byte(i))) instanceof ActionEvent
                    && (event = (ActionEvent) o).hasFront()) {
                event.drawFront(this.graphics);
            }
        }
    }

    /**
     * A null HUD image is reloaded instead of drawn and shows from the next frame.
     */
    private void drawTopHud() {
        if (this.topImage != null) {
            this.graphics.drawImage(this.topImage, 0, 0, 20);
        } else {
            this.topImage = HammerGame.loadImage("hudTop");
        }
        // The pause button image appears only while a menu is applied.
        if (hasMenuType() && this.pauseButton != null) {
            this.graphics.drawImage(this.pauseButton, 3, 8, 20);
        }
        int previousColor = this.graphics.getColor();
        this.graphics.setColor(3355434);
        // A 2-px marker sits left of a point that moves from the right end of the bar toward x 86
        // as elapsed nears the duration. Example: a 100-px bar, duration 60000 and elapsed 15000
        // give 86 + 75 = 161, marker at 159-160. duration must not be zero.
        int elapsedX = 86 + this.timeBarWidth * (this.levelData.duration - this.elapsed) / this.levelData.duration;
        this.graphics.fillRect(elapsedX - 2, 5, 2, this.timeBarHeight);
        this.graphics.setColor(previousColor);
        switch (levelData.mode) {
            case 0: {
                // In a timed level the bar is clipped to the share of time left: 30000 of 60000 on
                // a 100-px bar leaves 50 px.
                int width = this.timeBarWidth * this.timeLeft / this.levelData.timeLimit;
                saveClip();
                this.graphics.clipRect(86, 5, width, this.timeBarHeight);
                if (this.timeBar != null) {
                    this.graphics.drawImage(this.timeBar, 86, 5, 20);
                }
                restoreClip();
            } break;
            case 1: {
                int eggs = this.levelData.eggTarget;
                byte pieces10 = this.levelData.pieceTarget;
                // The bar shrinks as eggs and pieces are collected, with each piece weighted 100
                // times the piece target and each egg by the egg target. Counts are capped at their
                // targets, and a zero total becomes 1 to avoid division by zero. Example: 4 eggs
                // and 2 pieces give a total of 4*4 + 2*200 = 416. Collecting 2 eggs and 1 piece
                // removes 208, half the bar.
                int maxEggMoves = 1 * eggs;
                int maxPieceMoves = pieces10 * 100;
                int eggsCollected;
                if ((eggsCollected = this.stats.eggsCollected) > eggs) {
                    eggsCollected = eggs;
                }
                int pieces10Collected;
                if ((pieces10Collected = this.stats.piecesCollected) > pieces10) {
                    pieces10Collected = pieces10;
                }
                int totalMoves;
                if ((totalMoves = eggs * maxEggMoves + pieces10 * maxPieceMoves) <= 0) {
                    totalMoves = 1;
                }
                int width = this.timeBarWidth * (totalMoves - (eggsCollected * maxEggMoves + pieces10Collected * maxPieceMoves)) / totalMoves;
                saveClip();
                this.graphics.clipRect(86, 5, width, this.timeBarHeight);
                if (this.timeBar != null) {
                    this.graphics.drawImage(this.timeBar, 86, 5, 20);
                }
                restoreClip();
            } break;
            default:
                break;
        }

        // Ten heart positions from x 86: a slot holding a heart, an empty slot, or no slot.
        // Example: 3 slots and 2 hearts give two full hearts, one empty slot and seven slot-less
        // images.
        for (byte i = 0; i < 10; i = (byte) (i + 1)) {
            this.drawX = 86 + i * this.heartWidth;
            Image heartSlot;
            if (i < this.progress.heartSlots) {
                if (i < this.progress.hearts) {
                    heartSlot = this.heart0;
                } else {
                    heartSlot = this.heart1;
                }
            } else {
                heartSlot = this.heart2;
            }
            if (heartSlot != null) {
                this.graphics.drawImage(heartSlot, this.drawX, this.panelY, 20);
            }
        }

        // Coin count and the level index plus one, drawn at x 74 on y 3 and 15.
        if (this.game.textRenderer != null) {
            this.game.textRenderer.drawString(this.graphics, new StringBuffer().append(this.progress.coins).toString(), 74, 3, 1);
            this.game.textRenderer.drawString(this.graphics, new StringBuffer().append(this.levelIndex + 1).toString(), 74, 15, 1);
        }
    }

    /**
     * A null HUD image is reloaded like the top one. A power button is drawn only while the player
     * holds that power, and its lightened overlay keeps the top part in proportion to the time
     * left: 3000 of 6000 lock ms shows the upper half.
     */
    private void drawBottomHud() {
        if (this.bottomImage != null) {
            this.graphics.drawImage(this.bottomImage, 0, this.bottomHudY, 20);
        } else {
            this.bottomImage = HammerGame.loadImage("hudBtm");
        }
        if (this.progress.hasLock() && this.mocButton1 != null) {
            this.graphics.drawImage(this.mocButton1, 26, 361, 20);
        }
        if (this.lockActive) {
            saveClip();
            int clipHeight = this.mocHeight * this.lockTimer / 6000;
            this.graphics.clipRect(26, 361, this.mocWidth, clipHeight);
            if (this.lockFill != null) {
                this.graphics.drawImage(this.lockFill, 26, 361, 20);
            }
            restoreClip();
        }
        if (this.progress.hasBomb() && this.mocButton2 != null) {
            this.graphics.drawImage(this.mocButton2, 108, 359, 20);
        }
        if (this.bombActive) {
            saveClip();
            int clipHeight = this.mocHeight * this.bombTimer / 8000;
            this.graphics.clipRect(108, 359, this.mocWidth, clipHeight);
            if (this.bombFill != null) {
                this.graphics.drawImage(this.bombFill, 108, 359, 20);
            }
            restoreClip();
        }
        if (this.progress.hasWatch() && this.mocButton3 != null) {
            this.graphics.drawImage(this.mocButton3, 189, 361, 20);
        }
        if (this.watchActive) {
            saveClip();
            int maxTime;
            // Stacked watches can exceed 10000 ms; the overlay is capped at full height, so 15000
            // shows the whole button.
            if ((maxTime = this.watchTimer) > 10000) {
                maxTime = 10000;
            }
            int clipHeight = this.mocHeight * maxTime / 10000;
            this.graphics.clipRect(189, 361, this.mocWidth, clipHeight);
            if (this.watchFill != null) {
                this.graphics.drawImage(this.watchFill, 189, 361, 20);
            }
            restoreClip();
        }
        // Ten pips per power: slot / 5 chooses the pip column and slot % 5 the row. Example: 7
        // locks fill all five left pips and the top two right pips.
        if (this.mocAmount != null && this.mocAmountEmpty != null) {
            for (byte col = 0; col <= 2; col = (byte) (col + 1)) {
                byte totalAmount;
                switch (col) {
                    case 0: {
                        totalAmount = this.progress.locks;
                    } break;
                    case 1: {
                        totalAmount = this.progress.bombs;
                    } break;
                    case 2: {
                        totalAmount = this.progress.watches;
                    } break;
                    default: {
                        totalAmount = this.progress.locks;
                    }
                }
                for (byte slot = 0; slot < 10; slot = (byte) (slot + 1)) {
                    if (slot < totalAmount) {
                        this.graphics.drawImage(this.mocAmount, this.columnX[col][slot / 5], this.rowY[slot % 5], 20);
                    } else {
                        this.graphics.drawImage(this.mocAmountEmpty, this.columnX[col][slot / 5], this.rowY[slot % 5], 20);
                    }
                }
            }
        }
    }

    /**
     * Draws the menu panel at (menuLeft, menuTop) with a 2-px border, each row's box and text, a
     * highlight behind the selected row, and a checkbox with a tick for flagged rows whose option
     * is on. The translation is undone at the end, since the caller draws in layout coordinates.
     */
    private void drawMenu() {
        if (this.needsInit) {
            this.needsInit = false;
            DialogConstants.drawBackground(this.graphics);
        }
        drawTopHud();
        this.graphics.translate(this.menuLeft, this.menuTop);
        this.graphics.setColor(14601631);
        this.graphics.fillRoundRect(0, 0, 216, 280, 12, 12);
        this.graphics.setColor(3355434);
        this.graphics.fillRoundRect(2, 2, 212, 276, 12, 12);

        // Rows start 9 px plus one gap below the panel top and are rowHeight + rowGap apart, the
        // spacing hitCell also assumes when it maps a tap to a row.
        int y = 9 + this.rowGap;
        for (int i = 0; i < this.menuCount; i++) {
            if (i == this.selectedIndex) {
                this.graphics.setColor(14601631);
                this.graphics.fillRect(9, y, 198, this.rowHeight);
                this.graphics.setColor(7827285);
            } else {
                this.graphics.setColor(5525308);
            }
            this.graphics.fillRect(this.menuX, y, this.textColumnWidth, this.rowHeight);

            int textY = y + (this.rowHeight >> 2);
            if (textRenderer != null && menuItems != null) {
                textRenderer.drawString(this.graphics, this.menuItems[i], this.menuX + this.textOffsets[i], textY, 0);
            }
            if (this.menuEnabled[i]) {
                int recX = this.menuX + this.selectPadX;
                int recY = y + this.selectPadY;
                this.graphics.setColor(15329249);
                this.graphics.fillRoundRect(recX, recY, this.selectWidth, this.selectHeight, 8, 8);
                this.graphics.setColor(5525308);
                this.graphics.fillRoundRect(recX + 1, recY + 1, this.selectWidth - 2, this.selectHeight - 2, 8, 8);

                // Only the Vibration row of menu 2 and the auto-collect row of menu 3 show a tick,
                // each when its option is on.
                boolean iconEnabled;
                switch (this.menuType) {
                    case 2: {
                        switch (i) {
                            case 0: {
                                iconEnabled = progress.vibrationOn;
                            } break;
                            default: {
                                iconEnabled = false;
                            }
                        }
                    } break;
                    case 3: {
                        switch (i) {
                            case 2: {
                                iconEnabled = progress.isAutoCollecting();
                            } break;
                            default: {
                                iconEnabled = false;
                            }
                        }
                    } break;
                    default: {
                        iconEnabled = false;
                    }
                }
                if (iconEnabled) {
                    // Centres the tick on the checkbox: a 20-px tick on a 12-px box sits 4 px
                    // further left and up.
                    int iconX = recX - (this.tickWidth - this.selectWidth >> 1);
                    int iconY = recY - (this.tickHeight - this.selectHeight >> 1);
                    if (this.tickImage != null) {
                        this.graphics.drawImage(this.tickImage, iconX, iconY, 20);
                    }
                }
            }
            y += this.rowGap + this.rowHeight;
        }
        this.graphics.translate(-this.menuLeft, -this.menuTop);
    }

    /**
     * Priority used by requestDialog when two requests compete; the higher value wins. Dialogs
     * 1001-1004 rank lowest at -1, 1020-1022 highest, and unlisted codes count as 0.
     */
    private static byte dialogPriority(short screenCode) {
        switch (screenCode) {
            case 1001: {
                return -1;
            }
            case 1002: {
                return -1;
            }
            case 1003: {
                return -1;
            }
            case 1004: {
                return -1;
            }
            case 1010: {
                return 0x5E;
            }
            case 1011: {
                return 0x5E;
            }
            case 1012: {
                return 0x1C;
            }
            case 1020: {
                return 0x7E;
            }
            case 1021: {
                return 0x7E;
            }
            case 1022: {
                return 0x7E;
            }
            case 1030: {
                return 0x1C;
            }
            case 1031: {
                return 0x1C;
            }
            case 1032: {
                return 0x3E;
            }
            case 1040: {
                return 0x1E;
            }
            case 1041: {
                return 0x1E;
            }
            case 1042: {
                return 0x1E;
            }
            case 1043: {
                return 0x1C;
            }
            case 1044: {
                return 0x1E;
            }
            case 1045: {
                return 0x3E;
            }
            case 1050: {
                return 0x1E;
            }
            case 1061: {
                return 0x1D;
            }
            case 1062: {
                return 0x1D;
            }
            case 1063: {
                return 0x1D;
            }
            case 1070: {
                return 0x1D;
            }
            case 1071: {
                return 0x1D;
            }
            case 1072: {
                return 0x1D;
            }
            case 1073: {
                return 0x1E;
            }
            case 1074: {
                return 0x1E;
            }
            case 1075: {
                return 0x1E;
            }
            case 1076: {
                return 0x1E;
            }
            case 1077: {
                return 0x3F;
            }
            case 1078: {
                return 0x3F;
            }
            case 1079: {
                return 0x3F;
            }
        }
        return 0;
    }

    /**
     * Opens a dialog through the game at once, bypassing the queue and the priorities of
     * requestDialog.
     */
    private void showDialog(short code) {
        this.game.showDialog(code);
    }

    // keeps the queued dialog with the higher priority
    public final void requestDialog(short code) {
        // lastScreen differing from screenCode means a dialog request is still queued and
        // update has not opened it yet. Only then do priorities decide: the higher one wins,
        // and on a tie or an identical code the new request replaces the old one. lastScreen is
        // updated here, so whichever Short is stored is a fresh box that update will treat as
        // new and open.
        Short queued = this.screenCode;
        // Example: at start both fields are null and the first request is stored as is. With 1050
        // queued and unopened, a request for 1020 replaces it; a later request for 1004 keeps
        // 1020, boxed anew.
        if (this.lastScreen != queued) {
            this.lastScreen = queued;
            short current;
            if ((current = queued.shortValue()) != code) {
                byte currentPriority = dialogPriority(current);
                byte newPriority;
                if ((newPriority = dialogPriority(code)) > currentPriority) {
                    this.screenCode = new Short(code);
                    return;
                }
                if (newPriority < currentPriority) {
                    this.screenCode = new Short(current);
                    return;
                }
            }
        }
        this.screenCode = new Short(code);
    }

    /**
     * In a menu only three negative key codes matter: -5 activates the row, -2 moves to the next,
     * -1 to the previous. Otherwise the MIDP key codes KEY_NUM1 to KEY_NUM9 (49-57) map to holes
     * 1-9, which follow the 3x3 grid in row-major order, KEY_STAR (42), KEY_NUM0 (48) and
     * KEY_POUND (35) to the lock, bomb and watch buttons, and -6 and -7 to pause.
     */
    private byte hitAt(int code) {
        if (hasMenuValue()) {
            switch (code) {
                case -5:
                    return 21;
                case -2:
                    return 22;
                case -1:
                    return 23;
                default:
                    return NO_HIT;
            }
        }
        switch (code) {
            case -7:
            case -6:
                return 20;
            case -5:
            case -4:
            case -3:
            case -2:
            case -1:
                return NO_HIT;
            case 35:
                return 13;
            case 42:
                return 11;
            case 48:
                return 12;
            case 49:
                return 1;
            case 50:
                return 2;
            case 51:
                return 3;
            case 52:
                return 4;
            case 53:
                return 5;
            case 54:
                return 6;
            case 55:
                return 7;
            case 56:
                return 8;
            case 57:
                return 9;
            default:
                return NO_HIT;
        }
    }

    /**
     * Maps a layout point to an input code; the point must lie within both the device screen and
     * the 240x400 layout.
     */
    private byte hitCell(int x, int y) {
        if (x < 0 || y < 0 || x > this.screenWidth || y > this.screenHeight) {
            return NO_HIT;
        }
        if (x < 0 || y < 0 || x > 240 || y > 400) {
            return NO_HIT;
        }
        if (x < 0 || y < 0 || x > 240 || y > 400) {
            return NO_HIT;
        }
        // Menu taps are measured from the inner panel corner (menuLeft + 9, menuTop + 9) over a
        // 198x262 area. Example: rowGap 20 and rowHeight 30 put relY 75 on row (75 - 10) / 50 = 1.
        if (hasMenuValue()) {
            int relX = x - (this.menuLeft + 9);
            int relY;
            if ((relY = y - (this.menuTop + 9)) >= 0 && relY <= 262 && relX >= 0 && relX <= 198) {
                int row;
                if ((row = (relY - (this.rowGap >> 1)) / (this.rowGap + this.rowHeight)) >= 0 && row <= this.menuCount - 1) {
                    selectedIndex = row;
                    return 24;
                }
                return NO_HIT;
            }
            return NO_HIT;
        }
        // The first hole in index order whose centre lies within 38 px horizontally and whose tap
        // area, from spacing above the centre down to the row's lower edge, contains y wins; it is
        // returned as 1-9 to match hitAt.
        byte hole = NO_HIT;
        for (byte i = 0; i < 9; i++) {
            if (Math.abs(x - holeX(i)) < 38 && y < rowLimit(i) && y + this.spacing > holeY(i)) {
                hole = i;
                break;
            }
        }
        if (hole != NO_HIT) {
            return (byte) (hole + 1);
        }
        int code;
        // Outside the holes, the pause zone in the top-left of the top HUD gives 20, and the 40-px
        // button row gives 11 for x 19-58, 12 for x 99-138 and 13 for x 180-219.
        if (y >= 0) {
            if (y < this.topHudHeight) {
                code = y >= 0 && y <= 0 + this.pauseZoneH && x >= 0 && x <= 0 + this.pauseZoneW ? 20 : NO_HIT;
            } else if (y >= this.bottomHudY && y < 400 && y >= this.bottomRowY) {
                if (y >= this.bottomRowY + 40) {
                    code = NO_HIT;
                } else if (x >= 19) {
                    if (x < 59) {
                        code = 11;
                    } else if (x >= 99) {
                        if (x < 139) {
                            code = 12;
                        } else if (x >= this.watchButtonX) {
                            code = x < this.watchButtonX + 40 ? 13 : NO_HIT;
                        } else {
                            code = NO_HIT;
                        }
                    } else {
                        code = NO_HIT;
                    }
                } else {
                    code = NO_HIT;
                }
            } else {
                code = NO_HIT;
            }
        } else {
            code = NO_HIT;
        }
        if (code != NO_HIT) {
            return (byte) code;
        }
        return NO_HIT;
    }

    /**
     * Acts on hitCode. Holes and power buttons only store a new true Boolean for update to pick
     * up; pause and menu codes act at once, outside update.
     */
    private void handlePress() {
        switch (hitCode) {
            case 1: {
                this.pressed[0] = new Boolean(true);
            } return;
            case 2: {
                this.pressed[1] = new Boolean(true);
            } return;
            case 3: {
                this.pressed[2] = new Boolean(true);
            } return;
            case 4: {
                this.pressed[3] = new Boolean(true);
            } return;
            case 5: {
                this.pressed[4] = new Boolean(true);
            } return;
            case 6: {
                this.pressed[5] = new Boolean(true);
            } return;
            case 7: {
                this.pressed[6] = new Boolean(true);
            } return;
            case 8: {
                this.pressed[7] = new Boolean(true);
            } return;
            case 9: {
                this.pressed[8] = new Boolean(true);
            } return;
            case 11: {
                this.pressed[9] = new Boolean(true);
            } return;
            case 12: {
                this.pressed[10] = new Boolean(true);
            } return;
            case 13: {
                this.pressed[11] = new Boolean(true);
            } return;
            // Pause works only while the requested mode is 15: it opens menu 1 and marks
            // pauseRequested, so update also opens dialog 1004 when it applies the menu.
            case 20: {
                refreshMode();
                if (this.modeValue == 15) {
                    pause();
                    requestMenu((byte) 1);
                    this.pauseRequested = true;
                    this.hammer.reachedEnd = false;
                    this.hammer.stepCount = 0;
                    return;
                }
            } break;
            // Activates the highlighted row of the menu named by menuTypeValue. With no row
            // highlighted (Integer.MIN_VALUE), the activation only highlights row 0.
            case 21: {
                int idx = this.selectedIndex;
                switch (menuTypeValue) {
                    case 0:
                        return;
                    case 1: {
                        // Pause menu: Finish level opens dialog 1003, Shop opens menu 3, Reset
                        // game opens 1001 when a saved position exists and 1002 otherwise, Options
                        // opens menu 2 and Resume closes the menu.
                        switch (idx) {
                            case Integer.MIN_VALUE: {
                                this.selectedIndex = 0;
                            } break;
                            case 0: {
                                this.showDialog((short) 1003);
                            } return;
                            case 1: {
                                requestMenu((byte) 3);
                            } return;
                            case 2: {
                                if (this.progress.hasSavedPosition()) {
                                    // The game gets the last asked level plus one before dialog
                                    // 1001 opens.
                                    this.game.savedLevel = (byte) (this.progress.lastAskedLevel + 1);
                                    this.showDialog((short) 1001);
                                    return;
                                }
                                this.showDialog((short) 1002);
                            } return;
                            case 3: {
                                requestMenu((byte) 2);
                            } return;
                            case 4: {
                                closeMenu();
                            } return;
                            default:
                                break;
                        }
                    } return;
                    case 2: {
                        // Options menu: row 0 toggles vibration, row 1 returns to the pause menu.
                        switch (idx) {
                            case Integer.MIN_VALUE: {
                                this.selectedIndex = 0;
                            } break;
                            case 0: {
                                this.progress.vibrationOn = !this.progress.vibrationOn;
                            } return;
                            case 1: {
                                requestMenu((byte) 1);
                            } return;
                            default:
                                break;
                        }
                    } return;
                    case 3: {
                        // Shop menu: every purchase goes through a confirmation with dialogId 0.
                        // The hammer row repairs a damaged hammer, else offers an upgrade unless
                        // it is at the top level or reachedEnd is set; the hearts row offers a
                        // heart, else a slot; the auto-collect row toggles an owned feature or
                        // offers to buy it.
                        switch (idx) {
                            case Integer.MIN_VALUE: {
                                this.selectedIndex = 0;
                            } return;
                            case 0: {
                                if (this.hammer.isDamaged()) {
                                    this.game.dialogId = 0;
                                    this.game.askConfirm(10801);
                                    return;
                                }
                                if (!this.hammer.isMaxLevel() && !this.hammer.reachedEnd) {
                                    this.game.dialogId = 0;
                                    this.game.askConfirm(10800);
                                    return;
                                }
                            } return;
                            case 1: {
                                if (this.progress.canAddHeart()) {
                                    this.game.dialogId = 0;
                                    this.game.askConfirm(10802);
                                    return;
                                }
                                if (this.progress.canAddHeartSlot()) {
                                    this.game.dialogId = 0;
                                    this.game.askConfirm(10803);
                                    return;
                                }
                            } return;
                            case 2: {
                                if (this.progress.isAutoCollecting()) {
                                    this.progress.autoCollectOn = false;
                                    return;
                                }
                                if (this.progress.ownsAutoCollect()) {
                                    this.progress.autoCollectOn = true;
                                    return;
                                }
                                this.game.dialogId = 0;
                                this.game.askConfirm(10804);
                            } return;
                            case 3: {
                                this.game.dialogId = 0;
                                this.game.askConfirm(10805);
                            } return;
                            case 4: {
                                closeMenu();
                            } return;
                            default:
                                return;
                        }
                    }
                    default:
                        break;
                }
            } return;
            // Next row with wrap-around: from the last of five rows it returns to 0. With nothing
            // highlighted it lands on row 0.
            case 22: {
                if (this.selectedIndex == Integer.MIN_VALUE) {
                    this.selectedIndex = -1;
                }
                if (++this.selectedIndex > this.menuCount - 1) {
                    this.selectedIndex = 0;
                    return;
                }
            } break;
            // Previous row with wrap-around; with nothing highlighted it lands on the last row.
            case 23: {
                if (this.selectedIndex == Integer.MIN_VALUE) {
                    this.selectedIndex = 0;
                }
                if (--this.selectedIndex < 0) {
                    this.selectedIndex = this.menuCount - 1;
                }
            } break;
            default:
                break;
        }
    }

    /**
     * Handles a release. Only the power-button flags are cleared; hole flags stay true until
     * clearPresses.
     */
    private void handleRelease() {
        switch (hitCode) {
            case 11: {
                this.pressed[9] = new Boolean(false);
            } break;
            case 12: {
                this.pressed[10] = new Boolean(false);
            } break;
            case 13: {
                this.pressed[11] = new Boolean(false);
            } break;
            default:
                break;
        }
    }

    /**
     * True while an applied menu is shown; drawing and the game-time gate use this one.
     */
    private boolean hasMenuType() {
        if (this.menuType == 0) {
            return false;
        }
        return true;
    }

    /**
     * True once a menu has been requested, even before update applies it; input routing uses this
     * one.
     */
    private boolean hasMenuValue() {
        if (this.menuTypeValue == 0) {
            return false;
        }
        return true;
    }

    /**
     * Lays out the new items. Rows are two text lines high, and the checkbox is a square 60% of
     * that, centred vertically with the same padding horizontally.
     */
    private void setMenu(String[] items, boolean[] enabledFlags) {
        this.menuItems = items;
        this.menuCount = this.menuItems.length;
        this.menuEnabled = enabledFlags;

        this.rowHeight = textRenderer.lineHeight << 1;
        this.selectHeight = (int) (this.rowHeight * 0.6F);
        this.selectWidth = this.selectHeight;
        this.selectPadY = this.rowHeight - this.selectHeight >> 1;
        this.selectPadX = this.selectPadY;
        this.textColumnWidth = 108;
        // The text column is at least 108 px and at least as wide as the widest item.
        for (int i = 0; i < this.menuCount; i++) {
            int textWidth = this.textRenderer.stringWidth(this.menuItems[i]);
            if (this.textColumnWidth < textWidth) {
                this.textColumnWidth = textWidth;
            }
        }

        // Then it is widened by a checkbox area on each side; rowHeight 30 gives an 18-px box and
        // 6-px padding, adding 30 px left and right.
        int selectAreaWidth = this.selectPadX + this.selectWidth + this.selectPadX;
        if (this.textColumnWidth < selectAreaWidth + this.textColumnWidth + selectAreaWidth) {
            this.textColumnWidth = selectAreaWidth + this.textColumnWidth + selectAreaWidth;
        }

        // The column is centred in the 216-px panel, and textOffsets centre each item within the
        // column.
        this.menuX = 216 - this.textColumnWidth >> 1;

        this.textOffsets = new int[this.menuCount];
        for (int i = 0; i < this.menuCount; i++) {
            int textWidth = this.textRenderer.stringWidth(this.menuItems[i]);
            this.textOffsets[i] = this.textColumnWidth - textWidth >> 1;
        }

        // Spreads the leftover height evenly over menuCount + 1 gaps, after 18 px of top and
        // bottom margin. Example: 5 rows of 30 px give (280 - 150 - 18) / 6 = 18.
        this.rowGap = (280 - this.menuCount * this.rowHeight - 18) / (this.menuCount + 1);

        // Each new menu starts with no row highlighted and asks drawMenu to repaint its
        // background.
        this.selectedIndex = Integer.MIN_VALUE;
        this.needsInit = true;
    }

    /**
     * menuTypeValue changes at once so that hitAt, hitCell and handlePress route the very next
     * input to the new menu. menuType, which drives drawing and the game-time gate, follows only
     * when update consumes menuRequest.
     */
    private void requestMenu(byte menuValue) {
        this.menuRequest = new Byte(menuValue);
        this.menuTypeValue = menuValue;
    }

    /**
     * Requests menu 0, which leaves menu mode. It resumes first if paused, clears the hammer's
     * stepCount and pending presses, and refreshes every hole event.
     */
    private void closeMenu() {
        if (isPaused()) {
            resume();
        }
        requestMenu((byte) 0);
        this.hammer.stepCount = 0;
        clearPresses();
        refreshHoles();
    }

    /**
     * Calls refresh on each event in the holes; reserved holes are skipped.
     */
    public final void refreshHoles() {
        if (this.holes.isEmpty()) {
            return;
        }
        for (byte i = 0; i < 9; i = (byte) (i + 1)) {
            Object o;
            if (this.holes.containsKey(new Byte(i)) && (o = this.holes.get(new Byte(i))) instanceof ActionEvent) {
                ((ActionEvent) o).refresh();
            }
        }
    }

    /**
     * Number of hits an event needs. The result is always 1 to 5. Kind-26 hazards, bonuses and
     * blocks need a fixed count. Animals and the other hazards read hitTable by world, hammer
     * level and toughness: animals use their own kind, and hazards 24, 25 and 27-29 use their
     * carried kind.
     */
    public static byte hitsNeeded(byte world, byte hammerLevel, ActionEvent event) {
        // kind doubles as toughness for animals and as the selector for the fixed counts.
        byte hp = event.kind;
        boolean fixedHits;
        if (!event.isAnimal()) {
            if (event.isHazard()) {
                switch (hp) {
                    case 26:
                        fixedHits = true;
                        break;
                    default:
                        fixedHits = false;
                        break;
                }
            } else if (event.isBonus()) {
                fixedHits = true;
            } else if (event.isBlock()) {
                fixedHits = true;
            } else {
                fixedHits = false;
            }
        } else {
            fixedHits = false;
        }
        byte balance;
        if (fixedHits) {
            // Fixed counts: kinds 3-5 need as many hits as their amount (1-3, else 5), kinds 6-23
            // and 26 need one, and kind 30 gets 127, clamped to 5 below.
            switch (hp) {
                case 3:
                case 4:
                case 5:
                    switch (event.amount) {
                        case 1:
                            balance = 1;
                            break;
                        case 2:
                            balance = 2;
                            break;
                        case 3:
                            balance = 3;
                            break;
                        default:
                            return 5;
                    }
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 26:
                    balance = 1;
                    break;
                case 30:
                    balance = 127;
                    break;
                default:
                    return 5;
            }
        } else {
            // Table counts: an animal uses its own kind as toughness; hazards 24, 25 and 27-29 use
            // the kind they carry, and every other case returns 5.
            byte toughness;
            if (event.isAnimal()) {
                toughness = hp;
            } else {
                if (!event.isHazard()) {
                    if (event.isBonus()) {
                        return 5;
                    }
                    if (event.isBlock()) {
                        return 5;
                    }
                    return 5;
                }
                switch (hp) {
                    case 24:
                    case 25:
                    case 27:
                    case 28:
                    case 29:
                        toughness = event.carriedKind;
                        break;
                    default:
                        return 5;
                }
            }
            int difficulty;
            switch (toughness) {
                case 1:
                    difficulty = 1;
                    break;
                case 2:
                    difficulty = 2;
                    break;
                default:
                    difficulty = 0;
                    break;
            }
            // Hazard 24 needs one hit more and 25 one less than the table. Example: world 5,
            // hammer level 0, toughness 2 reads 5; as hazard 24 that is 6, clamped to 5.
            balance = hitTable[world][hammerLevel][difficulty];
            if (event.isHazard()) {
                switch (hp) {
                    case 24:
                        balance++;
                        break;
                    case 25:
                        balance--;
                        break;
                    default:
                        break;
                }
            }
        }
        // The result is clamped to 1-5; a hazard 25 reading 1 drops to 0 and becomes 1.
        if (balance <= 0) {
            balance = 1;
        } else if (balance > 5) {
            balance = 5;
        }
        return balance;
    }

    /**
     * Mission 9 has no fixed text. It appends the stats startHearts count and the hearts label to
     * its prefix. Numbers outside 0-16 get the empty first entry.
     */
    public final String missionText(byte mission) {
        switch (mission) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16: {
                return missionTexts[HammerGame.clampIndex(mission, missionCount)];
            }
            // startHearts supplies the number of hearts quoted in the mission text.
            case 9: {
                StringBuffer buffer = new StringBuffer();
                buffer.append(missionTexts[HammerGame.clampIndex(mission, missionCount)]);
                buffer.append(this.stats.startHearts).append(" ");
                buffer.append(HammerGame.heartsLabel());
                return buffer.toString();
            }
            default: {
                return missionTexts[0];
            }
        }
    }

    /**
     * Builds the intro text for a level number: 0-12 name what is new, 13-29 add nothing of their
     * own, and any other number returns an empty string. Notes about a thief, a delayed gold coin
     * and a weak hammer are appended for every number from 0 to 29.
     */
    public final String featuresText(byte level) {
        StringBuffer buffer = new StringBuffer();
        switch (level) {
            case 0: {
                buffer.append("New features: ");
                buffer.append("BUNNY (hit it with a hammer to finish it off)\n");
                buffer.append("Gather bonuses popping out from the holes: coins, gifts and powers (locks, bombs, watches)\n");
            } break;
            case 1: {
                buffer.append("New features: ");
                buffer.append("CAT (harder to finish off than the BUNNY)\n");
                buffer.append("Beware not to hit empty holes.");
                if (this.progress.hearts < this.progress.heartSlots) {
                    buffer.append(" Collect bonus hearts");
                }
                buffer.append("\n");
            } break;
            case 2: {
                buffer.append("New features: ");
                buffer.append("REINDEER (harder to finish off than the CAT)\n");
                buffer.append("The more missions you complete, the more bonuses you'll acquire\n");
            } break;
            case 3: {
                buffer.append("New features: ");
                buffer.append("SPIKES (they completely destroy your hammer)\n");
                if (!this.progress.goldCoinFound) {
                    buffer.append("Level 9 has a special gold coin pop-up worth ").append(HammerGame.formatInt(10000)).append("!\n");
                }
            } break;
            case 4: {
                buffer.append("New features: ");
                buffer.append("death-bringer SKULL\n");
                if (this.hammer.level != 7) {
                    buffer.append("Get a better hammer for an easier gameplay experience!\n");
                }
            } break;
            case 5: {
                buffer.append("New features: ");
                buffer.append("WEAKNESS (easier to finish off an animal)\n");
            } break;
            case 6: {
                buffer.append("New features: ");
                buffer.append("COBWEB (sticks to the hammer)\n");
            } break;
            case 7: {
                buffer.append("New features: ");
                buffer.append("PLUSHY (harder than to finish off than the CAT)\n");
            } break;
            case 8: {
                buffer.append("New features: ");
            } break;
            case 9: {
                buffer.append("New features: ");
            } break;
            case 10: {
                buffer.append("New features: ");
                buffer.append("elapsing time\n");
            } break;
            case 11: {
                buffer.append("New features: ");
                buffer.append("SHIELD (it's harder to finish off an animal holding)\n");
            } break;
            case 12: {
                buffer.append("New features: ");
                buffer.append("MINE (you'll lose 1 heart slot and damage your hammer if you hit it)\n");
            } break;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                break;
            default: {
                return "";
            }
        }

        if (levelData.hasThief) {
            buffer.append(game.thiefWarning()).append("\n");
        }
        if (stats.resistCount > 0) {
            buffer.append("The next gold coin worth ").append(HammerGame.formatInt(10000)).append(" will show up after several minutes of playing the game\n");
        }
        if (hammer.tooWeak) {
            buffer.append("Your current hammer is too weak for this level, get a better one as soon as you can\n");
        }
        return buffer.toString();
    }

    /**
     * Hole centre x for this world; idx must be 0-8.
     */
    public final int holeX(int idx) {
        return holeXs[this.worldIndex][idx];
    }

    /**
     * Hole centre y for this world; hit effects, heart effects and spikes are placed relative to
     * it.
     */
    public final int holeY(int idx) {
        return holeYs[this.worldIndex][idx];
    }

    /**
     * Returns the lower edge of the row of a hole 0-8. Any other value is treated as the top row.
     */
    public final int rowLimit(byte hole) {
        int row;
        switch (hole) {
            case 0:
            case 1:
            case 2:
                row = 0;
                break;
            case 3:
            case 4:
            case 5:
                row = 1;
                break;
            case 6:
            case 7:
            case 8:
                row = 2;
                break;
            default:
                row = 0;
        }
        return rowBottomYs[this.worldIndex][row];
    }

    /**
     * Clears every press and queued hit. lastPressed receives the same Boolean objects, so the
     * next frame sees no change and the reset is not treated as a release.
     */
    private void clearPresses() {
        for (byte i = 0; i < 12; i = (byte) (i + 1)) {
            this.pressed[HammerGame.clampIndex(i, 12)] = new Boolean(false);
            // lastPressed shares the same objects, so no change is detected on the next frame.
            this.lastPressed[HammerGame.clampIndex(i, 12)] = this.pressed[i];
        }
        this.hitLog.removeAllElements();
    }

    /**
     * Spaces the step slots over stepSpan from now: slot i falls due at elapsed + i * stepSpan /
     * stepCount. Example: stepSpan 10000 and 4 slots give offsets 0, 2500, 5000 and 7500. Pending
     * presses are cleared first, so taps made during the effect do not reach the holes.
     */
    private void scheduleSteps() {
        clearPresses();
        for (byte i = 0; i < this.stepTop; i = (byte) (i + 1)) {
            this.stepDue[Math.abs(i % this.stepTop)] = this.elapsed + i * this.levelData.stepSpan / this.levelData.stepCount;
        }
    }

    /**
     * Handles at most one changed hole press per frame, returning after the first change it finds.
     * A later change stays unnoticed in pressed until the next frame.
     */
    private void handleHoleHits() {
        for (byte i = 0; i <= 8; i = (byte) (i + 1)) {
            Boolean selected = this.pressed[HammerGame.clampIndex(i, 12)];
            if (this.lastPressed[HammerGame.clampIndex(i, 12)] != selected) {
                this.lastPressed[HammerGame.clampIndex(i, 12)] = selected;
                if (selected) {
                    // A settled hammer hits at once. A waiting hammer still hits a hole holding
                    // kind 29 and otherwise asks for dialog 1050. In every case that does not hit
                    // now, the tap is queued while the log has room.
                    if (this.hammer.isSettled()) {
                        hitHole(i);
                        return;
                    }
                    if (this.hammer.waiting) {
                        Object o;
                        if (this.holes.containsKey(new Byte(i)) && (o = this.holes.get(new Byte(i))) instanceof ActionEvent
                                && ((ActionEvent) o).kind == 29) {
                            hitHole(i);
                            return;
                        }
                        requestDialog((short) 1050);
                    }
                    // remember the hit so it can be replayed once the hammer is ready
                    if (this.hitLog.size() <= 20) {
                        this.hitLog.addElement(new Byte(i));
                        this.hitLog.addElement(new Integer(this.elapsed));
                    }
                    return;
                }
                return;
            }
        }
    }

    /**
     * Handles at most one changed power-button press per frame. Index 9 is the lock, which spawns
     * a block (kind 30); 10 is the bomb; 11 is the watch. A release (flag set false) is consumed
     * without effect.
     */
    private void handlePowerButtons() {
        for (byte i = 9; i <= 11; i = (byte) (i + 1)) {
            Boolean selected = this.pressed[HammerGame.clampIndex(i, 12)];
            if (this.lastPressed[HammerGame.clampIndex(i, 12)] != selected) {
                this.lastPressed[HammerGame.clampIndex(i, 12)] = selected;
                if (selected) {
                    switch (i) {
                        // Bomb: without bombs dialog 1071, while one runs dialog 1062. A new bomb
                        // needs a settled hammer and at least one occupied hole; otherwise the
                        // press is consumed without effect and nothing is spent.
                        case 10:
                            if (this.progress.hasBomb()) {
                                if (!this.bombActive) {
                                    if (this.hammer.isSettled() && !this.holes.isEmpty()) {
                                        detonateBomb();
                                        this.progress.addBombs(-1);
                                        return;
                                    }
                                    break;
                                }
                                requestDialog((short) 1062);
                                return;
                            }
                            requestDialog((short) 1071);
                            return;
                        case 11:
                            // Watch: without watches dialog 1072.
                            if (this.progress.hasWatch()) {
                                if (this.watchActive && !this.watchStackAllowed) {
                                    requestDialog((short) 1063);
                                    return;
                                }
                                this.watchStackAllowed = false;
                                this.watchActive = true;
                                // The watch adds 10000 ms and can stack on a running watch only
                                // when dialog 10630 set watchStackAllowed. Otherwise a press during
                                // an active watch asks for dialog 1063.
                                this.watchTimer += 10000;
                                if (this.watchFill == null) {
                                    this.watchFill = HammerGame.lightenImage(this.mocButton3);
                                }
                                this.stats.watchesUsed++;
                                this.progress.addWatches(-1);
                                return;
                            }
                            requestDialog((short) 1072);
                            break;
                        default:
                            // Lock: refused with dialog 1070 when the player has no lock or seven
                            // or more holes already hold blocks, and with dialog 1061 while a lock
                            // runs. A lock is spent only if spawn placed the block, which fails
                            // when all nine holes are taken.
                            if (this.progress.hasLock()) {
                                boolean successfulFill;
                                if (!this.holes.isEmpty()) {
                                    int filledHoles = 0;
                                    for (byte j = 0; j < 9; j = (byte) (j + 1)) {
                                        Object o;
                                        if (this.holes.containsKey(new Byte(j)) && (o = this.holes.get(new Byte(j))) instanceof ActionEvent
                                                && ((ActionEvent) o).isBlock()) {
                                            filledHoles++;
                                        }
                                    }
                                    successfulFill = filledHoles < 7;
                                } else {
                                    successfulFill = true;
                                }
                                if (successfulFill) {
                                    if (!this.lockActive) {
                                        if (spawn((byte) -128, (byte) 30)) {
                                            this.lockActive = true;
                                            this.lockTimer = 6000;
                                            if (this.lockFill == null) {
                                                this.lockFill = HammerGame.lightenImage(this.mocButton1);
                                            }
                                            this.stats.locksUsed++;
                                            this.progress.addLocks(-1);
                                        }
                                        return;
                                    }
                                    requestDialog((short) 1061);
                                    return;
                                }
                                requestDialog((short) 1070);
                                return;
                            }
                            requestDialog((short) 1070);
                            return;
                    }
                    return;
                }
                return;
            }
        }
    }

    /**
     * A slot can be given up only with at least two slots and only once per world.
     */
    public final boolean canSacrificeHeart() {
        if (this.progress.heartSlots > 1 && !this.progress.heartSlotTaken[this.worldIndex]) {
            return true;
        }
        return false;
    }

    /**
     * Starts the divest stage. stepX and stepY centre the larger divest frame on the heart: a
     * 30-px frame over a 20-px heart is drawn 5 px further left and up.
     */
    private void startAnim() {
        this.stepX = this.divestWidth - this.heartWidth >> 1;
        this.stepY = this.divestHeight - this.heartHeight >> 1;
        this.hitEndTick = this.tick;
        this.animFrame = 0;
        this.animStage = 1;
    }

    /**
     * Advances every effect by the game-time frameDelta and drops ended ones, stepping i back
     * after each removal.
     */
    private void updateEffects() {
        if (this.effects.isEmpty()) {
            return;
        }
        for (int i = 0; i < this.effects.size(); i++) {
            Particle effect;
            (effect = (Particle) this.effects.elementAt(i)).update(this.frameDelta);
            if (!effect.alive) {
                effect.release();
                this.effects.removeElementAt(i);
                i--;
            }
        }
    }

    /**
     * Draws the current frame of each effect in the given layer; the frame index is clamped to the
     * effect's frame count.
     */
    private void drawEffects(byte layer) {
        if (this.effects.isEmpty()) {
            return;
        }
        for (int i = 0; i < this.effects.size(); i++) {
            Particle effect;
            if ((effect = (Particle) this.effects.elementAt(i)).layer == layer) {
                Graphics g = this.graphics;
                if (effect.frames != null) {
                    g.drawImage(effect.frames[HammerGame.clampIndex(effect.frame, effect.frameCount)], effect.x, effect.y, 20);
                }
            }
        }
    }

    /**
     * Centres the hit animation on the hole horizontally, with its bottom edge at the hole centre.
     */
    public final void addHitEffect(byte pos) {
        int x = holeX(pos) - (this.frames0Width >> 1);
        int y = holeY(pos) - this.frames0Height;
        this.effects.addElement(Particle.create(this, (byte) 0, x, y));
    }

    /**
     * Centres the power animation on its button at the coordinates drawBottomHud uses: 18 lock, 19
     * bomb, 20 watch; any other value draws at 0,0.
     */
    public final void addPowerEffect(byte button) {
        int x;
        int y;
        switch (button) {
            case 18: {
                x = 26 + (this.mocWidth - this.frames1Width >> 1);
                y = 361 + (this.mocHeight - this.frames1Height >> 1);
            } break;
            case 19: {
                x = 108 + (this.mocWidth - this.frames1Width >> 1);
                y = 359 + (this.mocHeight - this.frames1Height >> 1);
            } break;
            case 20: {
                x = 189 + (this.mocWidth - this.frames1Width >> 1);
                y = 361 + (this.mocHeight - this.frames1Height >> 1);
            } break;
            default: {
                x = 0;
                y = 0;
            }
        }
        this.effects.addElement(Particle.create(this, (byte) 1, x, y));
    }

    /**
     * Centres the heart animation on the hole.
     */
    public final void addHeartEffect(byte pos) {
        int x = holeX(pos) - (this.frames2Width >> 1);
        int y = holeY(pos) - (this.frames2Height >> 1);
        this.effects.addElement(Particle.create(this, (byte) 2, x, y));
    }

    /**
     * Centres the hammer animation in the 240x400 layout.
     */
    public final void addHammerEffect() {
        int x = 240 - this.frames3Width >> 1;
        int y = 400 - this.frames3Height >> 1;
        this.effects.addElement(Particle.create(this, (byte) 3, x, y));
    }

    /**
     * A bomb kills every animal, and kills or dismisses hazards depending on isFragile. Coin
     * bonuses and kinds 21-23 are killed, while kinds 6-20 are dismissed. Blocks stay. Killing
     * exactly two animals with one bomb increments doubleKills.
     */
    private void detonateBomb() {
        // The bomb runs for 8000 ms of game time, refusing another bomb until then; its overlay is
        // built on first use.
        this.bombActive = true;
        this.bombTimer = 8000;
        if (this.bombFill == null) {
            this.bombFill = HammerGame.lightenImage(this.mocButton2);
        }
        byte healCount = 0;
        for (byte slot = 0; slot < 9; slot++) {
            Object o;
            if (this.holes.containsKey(new Byte(slot)) && (o = this.holes.get(new Byte(slot))) instanceof ActionEvent) {
                ActionEvent event;
                if ((event = (ActionEvent) o).isAnimal()) {
                    addHitEffect(slot);
                    event.kill();
                    healCount++;
                } else if (event.isHazard()) {
                    addHitEffect(slot);
                    if (event.isFragile()) {
                        event.kill();
                    } else {
                        event.dismiss();
                    }
                } else if (event.isBonus()) {
                    addHitEffect(slot);
                    switch (event.kind) {
                        case 3:
                        case 4:
                        case 5:
                        case 21:
                        case 22:
                        case 23: {
                            event.kill();
                        } break;
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20: {
                            event.dismiss();
                        } break;
                        default:
                            break;
                    }
                } else {
                    event.isBlock();
                }
            }
        }
        this.stats.bombsUsed++;
        if (healCount == 2) {
            this.stats.doubleKills++;
        }
    }

    /**
     * Delays the hammer by the given amount through addWait.
     */
    public final void applyHammerHit(int delay) {
        this.hammer.addWait(delay);
    }

    /**
     * A live event that still needs hits sends the hammer forward to the hole; a dead or fully hit
     * event sends it backward. A reserved hole and an empty hole both send it forward, and update
     * later counts either as a miss.
     */
    private void hitHole(byte holeIdx) {
        if (this.holes.containsKey(new Byte(holeIdx))) {
            Object o;
            if ((o = this.holes.get(new Byte(holeIdx))) instanceof ActionEvent) {
                ActionEvent holeEvent;
                if ((holeEvent = (ActionEvent) o).isAlive() && holeEvent.hitsTaken() < hitsNeeded(this.worldIndex, this.hammer.level, holeEvent)) {
                    this.hammer.moveForward(holeIdx);
                    return;
                }
                this.hammer.moveBackward(holeIdx);
                return;
            }
            if (o instanceof Integer) {
                this.hammer.moveForward(holeIdx);
            }
            return;
        }
        this.hammer.moveForward(holeIdx);
    }

    /**
     * Moves the hammer one band up.
     */
    private void repairHammer() {
        this.hammer.changeBand(1);
    }

    public final void damageHammer() {
        this.hammer.changeBand(-1);
        this.stats.hasCharge = true;
    }

    /**
     * Only queues the level; update swaps the sprite on its next running frame, so the change
     * waits while a dialog or menu blocks the game.
     */
    public final void setHammerLevel(byte levelIdx) {
        this.pendingHammerLevel = new Byte(levelIdx);
    }

    /**
     * Queues a band; update hands it to the hammer on the next running frame.
     */
    public final void requestBand(byte value) {
        this.pendingBand = new Byte(value);
    }

    /**
     * Replays at most one queued tap per frame, once the hammer has settled. Taps older than 1500
     * ms of game time are discarded on the way: a tap at 10000 replays at 11200 but is dropped at
     * 11600.
     */
    private void replayHits() {
        if (!this.hitLog.isEmpty() && this.hammer.isSettled()) {
            byte holeIdx;
            int hitTime;
            do {
                if (this.hitLog.isEmpty()) {
                    return;
                }
                holeIdx = (Byte) this.hitLog.elementAt(0);
                this.hitLog.removeElementAt(0);
                hitTime = (Integer) this.hitLog.elementAt(0);
                this.hitLog.removeElementAt(0);
            } while (this.elapsed - hitTime > 1500);
            hitHole(holeIdx);
        }
    }

    /**
     * A miss can cost a heart, chip the hammer, or both, depending on the level flags. Hitting a
     * spike hole costs a heart, shatters the hammer (a level-0 one is damaged), and counts as a
     * spike hit. All misses reset the miss streak.
     */
    private void missHole(byte holeIdx) {
        int costsHeart = 0;
        int chipsHammer = 0;
        int damagesHammer = 0;
        int breaksHammer = 0;
        int spikeHit = 0;
        if (this.levelData.missCostsHeart) {
            costsHeart = 1;
        }
        if (this.levelData.missDamagesHammer) {
            chipsHammer = 1;
        }
        if (this.levelData.spikeCount != 0 && this.spikeHoles.containsKey(new Byte(holeIdx))) {
            spikeHit = 1;
        }
        if (spikeHit != 0) {
            damagesHammer = 1;
            breaksHammer = 1;
            costsHeart = 1;
            // The first spike hit in the spike tutorial (level index 3) moves it to stage 2. It
            // switches back to normal spawning and spreads all steps evenly over stepSpan from
            // now. The start time is stored for the shifted duration check in update.
            if (this.levelIndex == 3 && this.levelData.spikeTutorial) {
                switch (this.levelData.spikeTutorialStage) {
                    case 0:
                    case 1: {
                        this.levelData.setSpikeTutorialStage((byte) 2);
                        this.stepMode = 0;
                        for (byte stepIdx = 0; stepIdx < this.stepTop; stepIdx = (byte) (stepIdx + 1)) {
                            this.stepDue[Math.abs(stepIdx % this.stepTop)] = this.elapsed + stepIdx * this.levelData.stepSpan / this.levelData.stepCount;
                        }
                        this.stats.spikeTutorialStart = this.elapsed;
                    } break;
                    default:
                        break;
                }
            }
            this.stats.spikeHits++;
        }
        // heartLossReady keeps two misses within 100 ms of game time from costing two hearts.
        if (costsHeart != 0 && heartLossReady()) {
            loseHeart();
            addHeartEffect(holeIdx);
        }
        if (chipsHammer != 0) {
            this.hammer.decrementCondition();
        }
        // Above level 0 the spikes' retreat below replaces the hammer, so only level 0 is damaged.
        if (damagesHammer != 0 && this.hammer.level == 0) {
            damageHammer();
        }
        if (breaksHammer != 0) {
            // Dialog 1031 tells that the spikes broke the hammer down to a weaker one.
            if (this.hammer.level > 0) {
                requestDialog((short) 1031);
            }
            this.hammer.retreat();
        }
        this.progress.missStreak = 0;
        this.stats.hasActed = true;
        this.stats.missCount++;
    }

    /**
     * Example: a heart lost at 5000 ms allows the next loss only once elapsed passes 5100.
     */
    public final boolean heartLossReady() {
        if (this.elapsed > this.lastHeartLoss + 100L) {
            return true;
        }
        return false;
    }

    /**
     * Takes one heart and records when, for heartLossReady.
     */
    public final void loseHeart() {
        this.progress.addHearts(-1);
        this.lastHeartLoss = this.elapsed;
        this.stats.heartsLost++;
    }

    /**
     * Frees a hole and schedules one step slot spawnDelay later. stepIndex cycles through the
     * slots modulo stepTop. lastClearedHole stops spawn from choosing the same hole again straight
     * away, unless repeats are allowed.
     */
    private void clearHole(byte holeIdx) {
        Object o;
        if ((o = this.holes.get(new Byte(holeIdx))) instanceof ActionEvent) {
            ((ActionEvent) o).release();
        }
        this.holes.remove(new Byte(holeIdx));
        // lastClearedHole records this hole so spawn avoids it next.
        this.lastClearedHole = holeIdx;
        // The freed slot falls due spawnDelay later: with spawnDelay 800, a hole cleared at 12000
        // allows a spawn from 12800.
        this.stepDue[Math.abs(this.stepIndex % this.stepTop)] = this.elapsed + this.levelData.spawnDelay;
        this.stepIndex++;
    }

    /**
     * Removes a step whose counter reached its limit. Retire mode 1 first adds a blank step (kind
     * -1) of the same weight, so the odds of the remaining steps in pickStep stay as they were
     * and picks of the blank produce no spawn.
     */
    private static void retireStep(Vector steps, StepParams step) {
        if (step.retireMode == 1) {
            steps.addElement(StepParams.createSimple((byte) -1, step.weight));
            steps.removeElement(step);
            return;
        }
        // Modes other than 1 simply remove the step.
        if (step.retireMode == 2) {
            steps.removeElement(step);
            return;
        }
        steps.removeElement(step);
    }

    /**
     * Frees the first reserved hole whose end time has passed and stores it in popSlot for
     * update's spawn. Example: a catch at 20000 reserves the hole until 20500; it is freed on the
     * first frame after that.
     */
    private boolean popExpiredHole() {
        if (this.holes.isEmpty()) {
            return false;
        }
        for (byte holeIdx = 0; holeIdx < 9; holeIdx = (byte) (holeIdx + 1)) {
            Object o;
            if (this.holes.containsKey(new Byte(holeIdx)) && !((o = this.holes.get(new Byte(holeIdx))) instanceof ActionEvent)
                    && o instanceof Integer) {
                int endTime = (Integer) o;
                if (this.elapsed > endTime) {
                    this.holes.remove(new Byte(holeIdx));
                    this.popSlot = holeIdx;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the first slot due by now; marking it Long.MAX_VALUE keeps it from firing again until
     * clearHole or spawn reschedules it.
     */
    private boolean takeDueStep() {
        for (byte idx = 0; idx < this.stepTop; idx = (byte) (idx + 1)) {
            if (this.stepDue[Math.abs(idx % this.stepTop)] <= this.elapsed) {
                this.stepDue[Math.abs(idx % this.stepTop)] = Long.MAX_VALUE;
                return true;
            }
        }
        return false;
    }

    /**
     * Advances every hole event. State 1 (left unhit) and state 3 (caught) free the hole and count
     * toward steps whose trigger is 2 or 3 respectively. A caught event with respawns set
     * reserves its hole for 500 ms with an Integer end time, and popExpiredHole refills it
     * afterwards.
     */
    private void updateHoles() {
        if (this.holes.isEmpty()) {
            return;
        }
        for (byte hitIdx = 0; hitIdx < 9; hitIdx = (byte) (hitIdx + 1)) {
            Object o;
            if (!this.holes.containsKey(new Byte(hitIdx)) || !((o = this.holes.get(new Byte(hitIdx))) instanceof ActionEvent)) {
                continue;
            }
            ActionEvent event;
            (event = (ActionEvent) o).update(this.frameDelta);
            event.advance();
            switch (event.state) {
                // Trigger-2 steps count events left unhit, and trigger-3 steps below count caught
                // ones.
                case 1: {
                    StepParams effect;
                    if ((effect = event.step) != LevelData.NO_STEP && effect.trigger == 2) {
                        effect.counter += event.amount;
                        if (effect.counter >= effect.limit) {
                            if (this.levelData.rareSteps.contains(effect)) {
                                retireStep(this.levelData.rareSteps, effect);
                            } else if (this.levelData.commonSteps.contains(effect)) {
                                retireStep(this.levelData.commonSteps, effect);
                            }
                        }
                    }
                    // With auto collection on, collectable events left unhit are recorded as caught.
                    if (this.progress.isAutoCollecting()) {
                        if (event.isCollectable()) {
                            this.stats.recordDefense(event);
                        } else {
                            this.stats.recordAttack(event);
                        }
                    } else {
                        this.stats.recordAttack(event);
                    }
                    // clearHole also schedules the next step slot, so every freed hole feeds the
                    // spawn rhythm.
                    clearHole(hitIdx);
                } break;

                case 3: {
                    boolean waiting = event.respawns;
                    StepParams effect;
                    if ((effect = event.step) != LevelData.NO_STEP && effect.trigger == 3) {
                        effect.counter += event.amount;
                        if (effect.counter >= effect.limit) {
                            if (this.levelData.rareSteps.contains(effect)) {
                                retireStep(this.levelData.rareSteps, effect);
                            } else if (this.levelData.commonSteps.contains(effect)) {
                                retireStep(this.levelData.commonSteps, effect);
                            }
                        }
                    }
                    this.stats.recordDefense(event);
                    clearHole(hitIdx);
                    // The reservation is put after clearHole, because clearHole removes the hole's
                    // key.
                    if (waiting) {
                        this.holes.put(new Byte(hitIdx), new Integer(this.elapsed + 500));
                    }
                } break;
                default:
                    break;
            }
        }
    }

    /**
     * Picks a random free hole: a draw r from 0 to free - 1 selects the r-th free hole counting
     * from 0, as each occupied hole met pushes the scan limit one further. Example: holes 0 and 2
     * taken and r = 1: the scan passes 0 and 2 and returns 3, the second free hole. At least one
     * hole must be free; 1 is returned only if the scan finds none.
     */
    private byte pickFreeHole() {
        byte holeIdx = -128;
        byte limit = (byte) Trajectory.randomInt(9 - this.holes.size());
        byte idx = 0;
        do {
            if (this.holes.containsKey(new Byte(idx))) {
                if (++limit > 8) {
                    break;
                }
            } else {
                holeIdx = idx;
            }
        } while (++idx <= limit);
        if (holeIdx != -128) {
            return holeIdx;
        }
        return 1;
    }

    /**
     * -128 chooses the rare list with rareChance and the common list otherwise; -126 forces rare,
     * other values use common. An empty list or a blank pick yields BLANK.
     */
    public final StepParams pickStep(byte method) {
        Vector steps;
        switch (method) {
            case -128: {
                StepParams holeStep;
                if (Dice.chance(this.levelData.rareChance)) {
                    holeStep = pickStep((byte) -126);
                } else {
                    holeStep = pickStep((byte) -127);
                }
                return holeStep;
            }
            case -127: {
                steps = this.levelData.commonSteps;
            } break;
            case -126: {
                steps = this.levelData.rareSteps;
            } break;
            default: {
                steps = this.levelData.commonSteps;
            }
        }
        if (steps.isEmpty()) {
            return LevelData.BLANK;
        }
        int available = steps.size();
        int totalWeight = 0;
        for (int i = 0; i < available; i++) {
            totalWeight += ((StepParams) steps.elementAt(i)).weight;
        }
        // Weighted choice: with weights 3 and 1 the total is 4; draws 0-2 fall under the first
        // running sum of 3 and select the first step, a draw of 3 the second.
        int randomValue = Trajectory.randomInt(totalWeight);
        int minimum = 0;
        for (int j = 0; j < available; j++) {
            StepParams holeStep = (StepParams) steps.elementAt(j);
            minimum += holeStep.weight;
            if (randomValue < minimum) {
                if (holeStep.kind == -1) {
                    return LevelData.BLANK;
                }
                return holeStep;
            }
        }
        return LevelData.BLANK;
    }

    /**
     * Places one event and reports whether it did; a full board refuses at once.
     */
    private boolean spawn(byte holeIdx, byte method) {
        if (this.holes.size() >= 9) {
            return false;
        }
        // Unless repeats are allowed, the hole is redrawn until it differs from lastClearedHole;
        // with 8 holes taken only one is free, so that loop is skipped.
        if (holeIdx == -128) {
            if (this.levelData.allowRepeatHole) {
                holeIdx = pickFreeHole();
            } else if (this.holes.size() == 8) {
                holeIdx = pickFreeHole();
            } else {
                byte picked;
                while ((picked = pickFreeHole()) == this.lastClearedHole) {
                }
                holeIdx = picked;
            }
        }
        StepParams holeStep;
        // -128 and -126 take a weighted or rare step and spawn its kind; any other method is the
        // kind itself, spawned without a step.
        if (method == -128) {
            method = (holeStep = pickStep((byte) -128)).kind;
        } else if (method == -126) {
            method = (holeStep = pickStep((byte) -126)).kind;
        } else {
            holeStep = LevelData.NO_STEP;
        }
        // A blank pick makes the next slot due at once, so another attempt follows on a later
        // frame; WAIT delays it by spawnDelay. Neither places an event.
        if (holeStep == LevelData.BLANK) {
            this.stepDue[Math.abs(this.stepIndex % this.stepTop)] = this.elapsed;
            this.stepIndex++;
            return false;
        }
        if (holeStep == LevelData.WAIT) {
            this.stepDue[Math.abs(this.stepIndex % this.stepTop)] = this.elapsed + this.levelData.spawnDelay;
            this.stepIndex++;
            return false;
        }
        ActionEvent event = new ActionEvent(this, holeIdx, method, holeStep);
        this.holes.put(new Byte(holeIdx), event);
        // Steps whose trigger is 1 count on spawn and retire as soon as their limit is reached.
        if (holeStep != LevelData.NO_STEP && holeStep.trigger == 1) {
            holeStep.counter += event.amount;
            if (holeStep.counter >= holeStep.limit) {
                if (this.levelData.rareSteps.contains(holeStep)) {
                    retireStep(this.levelData.rareSteps, holeStep);
                } else if (this.levelData.commonSteps.contains(holeStep)) {
                    retireStep(this.levelData.commonSteps, holeStep);
                }
            }
        }
        return true;
    }

    /**
     * Writes the live hammer's condition and level into progress; while the hammer tutorial is at
     * stage 3 or 4 the saved level is forced to 1, whatever the live level.
     */
    public final void syncHammer() {
        this.progress.hammerCondition = this.hammer.condition;
        this.progress.hammerLevel = this.hammer.level;
        if (this.levelData.hammerTutorial) {
            switch (this.levelData.hammerTutorialStage) {
                case 0:
                case 1:
                case 2:
                case 5:
                    return;
                case 3:
                case 4: {
                    this.progress.hammerLevel = 1;
                } break;
                default:
                    break;
            }
        }
    }

    /**
     * Writes the hammer and the level result into progress, then opens the result dialog. Reasons
     * 0 and 1 save the state levelData computes, adding medal coins for states 21-23, and queue
     * dialog 1020.
     */
    private void endLevel(byte reason) {
        syncHammer();
        switch (reason) {
            case 0:
            case 1: {
                byte idx = this.levelIndex;
                byte state;
                switch (state = this.levelData.resultState()) {
                    case 21:
                    case 22:
                    case 23: {
                        this.progress.addCoins(LevelData.medalBonus(state, idx));
                    } break;
                    default:
                        break;
                }
                this.progress.levelStates[idx] = state;
                this.game.saveGame();
                requestDialog((short) 1020);
                return;
            }
            // Reason 10 records state 21 with its medal coins and opens dialog 1020 at once, not
            // through the queue.
            case 10: {
                byte idx = this.levelIndex;
                this.progress.addCoins(LevelData.medalBonus((byte) 21, idx));
                this.progress.levelStates[idx] = 21;
                this.game.saveGame();
                this.game.showDialog((short) 1020);
                return;
            }
            // Reason 21 (no hearts) and reason 22 (quit) both save state 40, call vibrate with 750
            // or 1000 and queue dialog 1021 or 1022.
            case 21: {
                byte idx = this.levelIndex;
                this.progress.levelStates[idx] = 40;
                this.game.saveGame();
                this.game.vibrate(750);
                requestDialog((short) 1021);
                return;
            }
            case 22: {
                byte idx = this.levelIndex;
                this.progress.levelStates[idx] = 40;
                this.game.saveGame();
                this.game.vibrate(1000);
                requestDialog((short) 1022);
            } break;
            default:
                break;
        }
    }

    /**
     * True when, in both the rare and the common list, every step other than a blank has a counter
     * at or above its required count; empty lists pass.
     */
    private boolean allStepsDone() {
        for (byte type = 0; type < 2; type = (byte) (type + 1)) {
            Vector steps;
            if (type != 0 && type == 1) {
                steps = this.levelData.commonSteps;
            } else {
                steps = this.levelData.rareSteps;
            }
            if (!steps.isEmpty()) {
                int count = steps.size();
                for (int i = 0; i < count; i++) {
                    StepParams step;
                    if ((step = (StepParams) steps.elementAt(i)).kind != -1 && step.counter < step.required) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * True when no hole holds an animal, a hazard or a bonus; blocks and reserved holes do not
     * keep the level running.
     */
    private boolean holesIdle() {
        if (this.holes.isEmpty()) {
            return true;
        }
        for (byte hitIdx = 0; hitIdx < 9; hitIdx = (byte) (hitIdx + 1)) {
            Object o;
            if (this.holes.containsKey(new Byte(hitIdx)) && (o = this.holes.get(new Byte(hitIdx))) instanceof ActionEvent) {
                ActionEvent event;
                if ((event = (ActionEvent) o).isAnimal() || event.isHazard() || event.isBonus()) {
                    return false;
                }
                event.isBlock();
            }
        }
        return true;
    }
}
