package unnamed;

import java.util.Vector;

/**
 * The data of the level being played (one row of LEVELS), its spawn steps, its three missions and
 * the two tutorials, plus the per-level tables the map and the dialogs read (medal bonuses and the
 * Gold medals each stage asks for).
 */
public final class LevelData {
    /** An event spawned with an explicit kind rather than from a step. */
    public static final StepParams NO_STEP = new StepParams();
    /** A pick that spawns nothing; its step slot is due again at once. */
    public static final StepParams BLANK = new StepParams();
    /**
     * A pause in a step list (kind -2 in LEVELS, weight 10): a pick spawns nothing and delays its
     * slot by spawnDelay.
     */
    public static final StepParams WAIT = StepParams.createSimple((byte) -2, 10);

    /** Gold medals (a Diamond counts as 5) each stage asks for before it can be left; 5 is all. */
    public static final byte[] requiredGoldMedals = {1, 2, 3, 3, 4, 5};
    public static final int stageCount = requiredGoldMedals.length;

    /** Bonus shares of a Diamond, Gold, Silver and Bronze medal. */
    private static final int[] MEDAL_SHARES = {10, 4, 2, 1};

    /** The hammer tutorial's bats come this long after play starts and stay this long. */
    private static final int BATS_AT = 8000, BATS_FOR = 40000;

    /**
     * One row per level. Columns: 0 mode (0 timed, 1 targets), 1 seconds (the time limit of a
     * timed level, the longest a target level may last), 2 kills, 3 coin stacks and 4 chests
     * shown on a target level's bar, 5 step slots (events up at once), 6 stepSpan and 7
     * spawnDelay in ms, 8 maxActive (events per level), 9 rareChance in percent, 10 spikes, 11
     * flags (1 repeat holes, 2 a missed blow costs a heart, 4 it chips the hammer, 8 spike
     * tutorial, 16 hammer tutorial), 12 thief kind, 13-15 missions, 16 and 17 the number of
     * common and rare (kind, weight) pairs that follow. The rest of the row is special steps of
     * seven: rare list (0/1), kind, weight, required, limit, trigger (1 spawned, 2 left unhit, 3
     * caught), retire mode (1 leaves a blank of the same weight, 2 removes).
     *
     * Kinds: 0 bunny, 1 cat, 2 the world's third animal; 3-5 coins; 6 and 16 medkits; 7-14
     * hammers; 15 heart, 17 hearts refill; 18 lock, 19 bomb, 20 watch; 21 gift, 22 surprise gift,
     * 23 chest; 24 shield, 25 weakness, 26 skull, 27 thief, 28 mine, 29 cobweb; -2 WAIT.
     * Missions: see GameScreen.missionText.
     */
    private static final int[][] LEVELS = {
        // Cold Feet: the bunny, coins, gifts and powers; then the cat and the heart a missed
        // blow costs; the reindeer; spikes (tutorial); the skull.
        {1, 150, 10, 6, 0, 2, 3000, 1200, 40, 20, 0, 0, 0, 15, 10, 0, 3, 6,
            0, 10, 3, 3, -2, 10, 3, 6, 4, 3, 18, 2, 19, 2, 20, 2, 21, 3},
        {1, 150, 14, 6, 0, 2, 3000, 1100, 50, 20, 0, 2, 0, 8, 10, 0, 4, 7,
            0, 8, 1, 5, 3, 3, -2, 10, 3, 5, 4, 3, 15, 4, 18, 2, 19, 2, 20, 2, 21, 2},
        {1, 150, 16, 8, 0, 3, 3000, 1000, 55, 20, 0, 2, 0, 1, 15, 9, 5, 8,
            0, 6, 1, 5, 2, 4, 3, 3, -2, 10, 3, 5, 4, 3, 15, 3, 18, 2, 19, 2, 20, 2, 21, 3, 22, 1},
        {1, 150, 16, 8, 0, 3, 3000, 1000, 55, 20, 2, 10, 0, 7, 9, 11, 6, 9,
            0, 6, 1, 5, 2, 3, 3, 2, 4, 2, -2, 10,
            3, 4, 4, 4, 6, 1, 15, 3, 17, 1, 18, 2, 19, 2, 20, 2, 21, 2},
        {1, 150, 18, 8, 1, 3, 3000, 900, 60, 20, 1, 2, 0, 8, 16, 10, 5, 8,
            0, 5, 1, 5, 2, 4, 3, 3, -2, 10, 3, 5, 4, 3, 6, 1, 8, 1, 15, 3, 18, 2, 19, 2, 20, 2,
            0, 26, 3, 0, 3, 1, 1, 1, 23, 2, 0, 1, 3, 2},
        // Plush Hills: weakness (and the hammer tutorial's bats); cobweb; the plushy; the thief
        // who robs when left (with the gold coin) and the one who robs when hit.
        {1, 180, 20, 10, 0, 3, 2500, 900, 65, 18, 0, 22, 0, 6, 14, 1, 5, 8,
            0, 6, 1, 6, 25, 3, 3, 3, -2, 10, 3, 4, 4, 3, 6, 2, 15, 3, 18, 2, 19, 3, 20, 2, 21, 2},
        {1, 180, 20, 10, 0, 3, 2500, 850, 65, 18, 0, 6, 0, 10, 9, 15, 7, 9,
            0, 6, 1, 6, 25, 2, 29, 3, 3, 3, 4, 1, -2, 10,
            3, 4, 4, 3, 6, 2, 15, 3, 18, 2, 19, 2, 20, 2, 21, 3, 22, 1},
        {1, 180, 22, 10, 1, 4, 2500, 850, 70, 18, 0, 6, 0, 1, 8, 16, 6, 8,
            0, 5, 1, 5, 2, 5, 25, 2, 29, 2, 3, 3, 3, 4, 4, 2, 6, 2, 9, 1, 15, 3, 18, 2, 19, 2, 20, 2,
            1, 23, 2, 0, 1, 3, 2},
        {1, 180, 22, 10, 0, 4, 2500, 800, 70, 18, 0, 6, 1, 13, 12, 11, 7, 7,
            0, 5, 1, 5, 2, 4, 27, 3, 29, 2, 3, 3, 4, 2, 3, 4, 4, 3, 6, 2, 15, 3, 18, 2, 19, 2, 20, 2,
            1, 5, 8, 1, 1, 1, 2},
        {1, 180, 24, 12, 0, 4, 2500, 800, 75, 18, 0, 6, 2, 12, 14, 10, 7, 8,
            0, 5, 1, 5, 2, 5, 27, 3, 25, 2, 3, 3, 4, 2,
            3, 4, 4, 3, 6, 2, 15, 3, 17, 1, 18, 2, 19, 3, 20, 2, 0, 26, 2, 0, 3, 1, 1},
        // United States of Lunch: elapsing time; the shield; the mine.
        {0, 60, 0, 0, 0, 4, 2000, 700, 120, 15, 0, 7, 0, 8, 15, 11, 7, 9,
            0, 5, 1, 5, 2, 5, 25, 2, 29, 2, 3, 3, 4, 2,
            3, 4, 4, 3, 6, 2, 15, 3, 18, 2, 19, 2, 20, 3, 21, 3, 22, 1, 0, 26, 2, 0, 3, 1, 1},
        {0, 60, 0, 0, 0, 4, 2000, 700, 120, 15, 0, 7, 0, 1, 9, 16, 8, 8,
            0, 4, 1, 5, 2, 5, 24, 3, 25, 2, 29, 2, 3, 3, 4, 1,
            3, 4, 4, 2, 6, 2, 10, 1, 15, 3, 18, 2, 19, 2, 20, 2, 1, 23, 2, 0, 1, 3, 2},
        {0, 60, 0, 0, 0, 4, 2000, 700, 120, 15, 0, 7, 0, 10, 14, 8, 7, 8,
            0, 4, 1, 5, 2, 5, 28, 3, 24, 2, 29, 2, 3, 3, 3, 4, 4, 2, 6, 2, 16, 1, 15, 3, 18, 2, 19, 3, 20, 2},
        {0, 65, 0, 0, 0, 4, 2000, 700, 130, 15, 2, 7, 0, 7, 1, 15, 7, 10,
            0, 4, 1, 5, 2, 6, 28, 2, 24, 2, 3, 3, 4, 1,
            3, 4, 4, 2, 6, 2, 15, 3, 17, 1, 18, 2, 19, 2, 20, 2, 21, 3, 22, 1, 0, 26, 2, 0, 3, 1, 1},
        {0, 65, 0, 0, 0, 4, 2000, 700, 130, 15, 0, 7, 1, 12, 9, 11, 8, 7,
            0, 4, 1, 5, 2, 6, 27, 3, 28, 2, 24, 2, 3, 3, 4, 2, 3, 4, 4, 4, 6, 2, 15, 3, 18, 2, 19, 2, 20, 2},
        // Western Waste.
        {0, 70, 0, 0, 0, 5, 2000, 650, 140, 15, 0, 7, 0, 8, 16, 10, 9, 8,
            0, 4, 1, 5, 2, 6, 24, 2, 25, 2, 28, 2, 29, 2, 3, 3, 4, 1,
            3, 4, 4, 2, 16, 2, 11, 1, 15, 3, 18, 2, 19, 2, 20, 2, 1, 23, 2, 0, 1, 3, 2},
        {1, 210, 30, 14, 0, 5, 2000, 650, 90, 15, 2, 7, 0, 1, 14, 15, 7, 9,
            0, 4, 1, 5, 2, 6, 24, 2, 28, 2, 3, 3, 4, 1,
            3, 4, 4, 2, 6, 2, 15, 3, 18, 2, 19, 4, 20, 2, 21, 3, 22, 1, 0, 26, 2, 0, 3, 1, 1},
        {0, 70, 0, 0, 0, 5, 2000, 650, 140, 15, 0, 7, 0, 9, 11, 16, 8, 8,
            0, 3, 1, 5, 2, 7, 24, 3, 25, 2, 29, 2, 3, 2, 4, 2,
            3, 3, 4, 4, 16, 2, 15, 3, 17, 1, 18, 2, 19, 2, 20, 2, 1, 23, 2, 0, 1, 3, 2},
        {1, 210, 32, 14, 0, 5, 2000, 650, 96, 15, 0, 7, 2, 12, 8, 10, 8, 8,
            0, 3, 1, 5, 2, 7, 27, 3, 28, 2, 29, 2, 3, 3, 4, 1,
            3, 4, 4, 2, 6, 2, 15, 3, 18, 2, 19, 2, 20, 2, 21, 2},
        {0, 75, 0, 0, 0, 5, 2000, 650, 150, 15, 3, 7, 0, 7, 14, 1, 7, 8,
            0, 3, 1, 5, 2, 7, 24, 2, 28, 2, 29, 2, 3, 3,
            3, 4, 4, 2, 16, 2, 15, 3, 18, 2, 19, 4, 20, 2, 22, 2, 0, 26, 2, 0, 3, 1, 1},
        // Nightland.
        {0, 75, 0, 0, 0, 5, 1500, 600, 150, 12, 0, 7, 0, 10, 9, 15, 8, 9,
            0, 3, 1, 5, 2, 7, 24, 3, 25, 2, 28, 2, 3, 3, 4, 2,
            3, 4, 4, 3, 16, 2, 12, 1, 15, 3, 18, 2, 19, 2, 20, 2, 21, 3},
        {1, 240, 36, 16, 1, 5, 1500, 600, 108, 12, 0, 7, 1, 12, 1, 16, 8, 8,
            0, 3, 1, 4, 2, 8, 27, 3, 24, 2, 29, 2, 3, 3, 4, 1,
            3, 4, 4, 2, 16, 2, 15, 3, 17, 1, 18, 2, 19, 2, 20, 2, 1, 23, 2, 0, 1, 3, 2},
        {0, 80, 0, 0, 0, 5, 1500, 600, 160, 12, 2, 7, 0, 7, 8, 11, 7, 7,
            0, 3, 1, 4, 2, 8, 24, 2, 28, 3, 3, 3, 4, 2,
            3, 4, 4, 4, 16, 2, 15, 3, 18, 2, 19, 2, 20, 2, 0, 26, 2, 0, 3, 1, 1},
        {1, 240, 38, 16, 0, 5, 1500, 600, 114, 12, 0, 7, 0, 14, 10, 9, 8, 8,
            0, 3, 1, 4, 2, 8, 24, 3, 25, 2, 28, 2, 29, 2, 3, 3,
            3, 4, 4, 2, 16, 2, 15, 3, 18, 2, 19, 4, 20, 2, 21, 2},
        {0, 80, 0, 0, 0, 5, 1500, 600, 160, 12, 0, 7, 2, 12, 15, 1, 8, 10,
            0, 2, 1, 4, 2, 8, 27, 3, 24, 2, 28, 2, 3, 3, 4, 1,
            3, 4, 4, 2, 16, 2, 15, 3, 17, 1, 18, 2, 19, 2, 20, 2, 21, 3, 22, 1},
        // Gold Island.
        {0, 85, 0, 0, 0, 6, 1500, 500, 170, 12, 3, 7, 0, 8, 16, 11, 8, 8,
            0, 2, 1, 4, 2, 9, 24, 3, 28, 2, 29, 2, 3, 3, 4, 2,
            3, 4, 4, 3, 16, 2, 13, 1, 15, 3, 18, 2, 19, 2, 20, 2,
            0, 26, 2, 0, 3, 1, 1, 1, 23, 2, 0, 1, 3, 2},
        {0, 85, 0, 0, 0, 6, 1500, 500, 170, 12, 0, 7, 0, 1, 14, 10, 8, 8,
            0, 2, 1, 4, 2, 9, 24, 3, 25, 2, 28, 3, 3, 3, 4, 1,
            3, 4, 4, 2, 16, 2, 15, 3, 18, 2, 19, 4, 20, 2, 21, 2},
        {1, 240, 42, 18, 0, 6, 1500, 500, 126, 12, 0, 7, 1, 12, 9, 15, 8, 10,
            0, 2, 1, 4, 2, 9, 27, 3, 24, 2, 28, 2, 29, 2, 3, 3,
            3, 4, 4, 2, 16, 2, 15, 3, 17, 1, 18, 2, 19, 2, 20, 2, 21, 3, 22, 1},
        {0, 90, 0, 0, 0, 6, 1500, 500, 180, 12, 3, 7, 0, 7, 1, 8, 7, 8,
            0, 2, 1, 4, 2, 9, 24, 3, 28, 3, 3, 3, 4, 1,
            3, 4, 4, 2, 16, 2, 15, 3, 18, 2, 19, 2, 20, 2, 21, 1, 0, 26, 2, 0, 3, 1, 1},
        {0, 90, 0, 0, 0, 6, 1500, 500, 180, 12, 2, 7, 2, 12, 16, 10, 9, 9,
            0, 2, 1, 3, 2, 10, 27, 3, 24, 3, 28, 3, 29, 2, 3, 3, 4, 2,
            3, 4, 4, 3, 16, 2, 14, 1, 15, 3, 17, 1, 18, 2, 19, 3, 20, 2, 1, 23, 2, 0, 1, 3, 2}
    };

    private GameScreen screen;
    public final byte mode;
    public final int timeLimit, duration;
    public final int requiredKills, eggTarget;
    public final byte pieceTarget;
    public final byte stepCount;
    public final int stepSpan, spawnDelay, maxActive, rareChance;
    public final byte spikeCount;
    public final boolean allowRepeatHole, missCostsHeart, missDamagesHammer;
    public final byte thiefKind;
    public final boolean hasThief;
    public Vector commonSteps, rareSteps;
    public final byte[] missionTypes = new byte[3];
    public final byte[] missionResults = new byte[3];
    public boolean goldMission;

    /** Level index 3 waits for a spike hit: 0 not told yet, 1 told (dialog 1030), 2 hit. */
    public final boolean spikeTutorial;
    public byte spikeTutorialStage;
    /**
     * Bats in a world 1 level: 0 before them, 1 announced (dialog 1032), 2 a free Tenderizer on
     * its way, 3 the Tenderizer lent, 4 it is being taken back, 5 over.
     */
    public final boolean hammerTutorial;
    public byte hammerTutorialStage;
    /** The lent Tenderizer, set by GameScreen on entering stage 3. */
    public Sprite lentHammer;
    private StepParams batStep;
    private int batsEnd;
    private boolean helpAsked;

    /**
     * Reads the row of screen.levelIndex. Only progress and stats may be used here: the hammer
     * does not exist yet.
     */
    public LevelData(GameScreen screen) {
        this.screen = screen;
        int[] row = LEVELS[screen.levelIndex];
        mode = (byte) row[0];
        timeLimit = row[1] * 1000;
        duration = timeLimit;
        requiredKills = row[2];
        eggTarget = row[3];
        pieceTarget = (byte) row[4];
        stepCount = (byte) row[5];
        stepSpan = row[6];
        spawnDelay = row[7];
        maxActive = row[8];
        rareChance = row[9];
        spikeCount = (byte) row[10];
        int flags = row[11];
        allowRepeatHole = (flags & 1) != 0;
        missCostsHeart = (flags & 2) != 0;
        missDamagesHammer = (flags & 4) != 0;
        spikeTutorial = (flags & 8) != 0;
        // The bats teach nothing to a player who already has the Tenderizer (level 2) or better.
        hammerTutorial = (flags & 16) != 0 && screen.progress.hammerLevel < 2;
        thiefKind = (byte) row[12];
        hasThief = thiefKind != 0;
        for (int i = 0; i < 3; i++) {
            missionTypes[i] = (byte) row[13 + i];
            if (missionTypes[i] == 13) {
                goldMission = true;
            }
        }
        resetMissions();
        commonSteps = new Vector();
        rareSteps = new Vector();
        int at = 18;
        for (int i = 0; i < row[16] + row[17]; i++, at += 2) {
            StepParams step = row[at] == -2 ? WAIT : StepParams.createSimple((byte) row[at], row[at + 1]);
            (i < row[16] ? commonSteps : rareSteps).addElement(step);
        }
        for (; at < row.length; at += 7) {
            (row[at] == 0 ? commonSteps : rareSteps).addElement(StepParams.create((byte) row[at + 1], row[at + 2],
                    row[at + 3], row[at + 4], (byte) row[at + 5], (byte) row[at + 6]));
        }
    }

    /**
     * Coins paid for a medal on a level; 2x and 3x codes pay alike, x4 and other states nothing.
     * Example: a Gold medal (21 or 31) on level index 0 pays 4 * 250 * 2 = 2000.
     */
    public static int medalBonus(byte state, int level) {
        int medal = state % 10;
        if (state < 20 || state > 33 || medal > 3) {
            return 0;
        }
        return MEDAL_SHARES[medal] * 250 * (level + 2);
    }

    /** The medal offered for sale: a Diamond above a Gold (or Diamond), else a Gold. */
    public static byte nextMedal(byte medal) {
        return medal % 10 > 1 ? (byte) 31 : (byte) 30;
    }

    public void setSpikeTutorialStage(byte stage) {
        spikeTutorialStage = stage;
    }

    public void setHammerTutorialStage(byte stage) {
        hammerTutorialStage = stage;
    }

    /**
     * Results back to their start: 30 for an empty slot, 11 ("holding so far") for a mission that
     * can only be lost, 0 ("open") for one that must be achieved.
     */
    public void resetMissions() {
        for (int i = 0; i < 3; i++) {
            switch (missionTypes[i]) {
                case 0:
                    missionResults[i] = 30;
                    break;
                case 1:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    missionResults[i] = 11;
                    break;
                default:
                    missionResults[i] = 0;
            }
        }
    }

    public void completeMission(byte type) {
        for (int i = 0; i < 3; i++) {
            if (missionTypes[i] == type) {
                missionResults[i] = 10;
            }
        }
    }

    /** Brings open and holding missions up to date with the level's stats. */
    private void checkMissions() {
        ActionStats s = screen.stats;
        for (int i = 0; i < 3; i++) {
            byte result = missionResults[i];
            if (result != 0 && result != 11) {
                continue;
            }
            switch (missionTypes[i]) {
                case 1:
                    // animals, and hazards holding one, that got away
                    if (s.animalsHidden > 0) {
                        result = 20;
                    }
                    break;
                case 6:
                    if (screen.hammer.level >= 2) {
                        result = 10;
                    }
                    break;
                case 7:
                    if (s.spikeHits > 0) {
                        result = 10;
                    }
                    break;
                case 8:
                    if (s.heartsLost > 0) {
                        result = 20;
                    }
                    break;
                case 9:
                    // hearts can be won back, so this stays open until the level ends
                    result = screen.progress.hearts >= s.startHearts ? (byte) 11 : 0;
                    break;
                case 10:
                    if (s.stacksMissed > 0) {
                        result = 20;
                    }
                    break;
                case 11:
                    if (s.silverMissed > 0) {
                        result = 20;
                    }
                    break;
                case 12:
                    if (s.coinsStolen > 0) {
                        result = 20;
                    }
                    break;
                case 14:
                    if (s.doubleKills > 0) {
                        result = 10;
                    }
                    break;
                case 15:
                    if (s.giftsCaught > 0) {
                        result = 10;
                    }
                    break;
                case 16:
                    if (s.piecesCollected > 0) {
                        result = 10;
                    }
                    break;
                default:
                    // 13 is completed by the gold coin itself (completeMission)
                    break;
            }
            missionResults[i] = result;
        }
    }

    /**
     * Runs on frames where something happened (every frame of the spike tutorial's wait):
     * missions, the help dialog 1012 on the first heart an empty hole costs, and the tutorials.
     */
    public void update(int elapsed) {
        checkMissions();
        // A blow on an empty hole (spike holes aside) just cost a heart.
        if (!helpAsked && missCostsHeart && !screen.progress.helpRead && screen.stats.missCount > screen.stats.spikeHits) {
            helpAsked = true;
            screen.requestDialog((short) 1012);
        }
        if (spikeTutorial && spikeTutorialStage == 0) {
            // Nothing spawns until a spike hole is hit (GameScreen.missHole moves on to stage 2).
            spikeTutorialStage = 1;
            screen.requestDialog((short) 1030);
        }
        if (!hammerTutorial) {
            return;
        }
        switch (hammerTutorialStage) {
            case 0:
                if (elapsed >= BATS_AT) {
                    batStep = StepParams.createSimple((byte) 2, 14);
                    commonSteps.addElement(batStep);
                    batsEnd = elapsed + BATS_FOR;
                    hammerTutorialStage = 1;
                    screen.requestDialog((short) 1032);
                }
                return;
            case 1:
                // Dialog 1032 was closed without buying (10320 goes to stage 5): a Tenderizer
                // (hammer kind 9, level 2) comes up next, lent for the bats.
                hammerTutorialStage = 2;
                screen.pendingBonuses.addElement(new Byte((byte) 9));
                break;
            default:
                break;
        }
        if (batStep != null && elapsed >= batsEnd) {
            commonSteps.removeElement(batStep);
            batStep = null;
            if (hammerTutorialStage == 3 && screen.hammer == lentHammer) {
                // The bats are gone and the lent hammer goes back; level 1 in hand ends the tutorial.
                hammerTutorialStage = 4;
                screen.setHammerLevel((byte) 1);
            } else if (hammerTutorialStage < 4) {
                hammerTutorialStage = 5;
            }
        }
    }

    /**
     * The medal (21 Gold to 24 none) the missions earn at the end of the level: one step down
     * for each mission not done. Settles the results first: holding ones are done, open ones
     * failed.
     */
    public byte resultState() {
        checkMissions();
        byte missed = 0;
        for (int i = 0; i < 3; i++) {
            switch (missionResults[i]) {
                case 11:
                    missionResults[i] = 10;
                    break;
                case 0:
                    missionResults[i] = 20;
                    missed++;
                    break;
                case 20:
                    missed++;
                    break;
                default:
                    break;
            }
        }
        return (byte) (21 + missed);
    }

    public void release() {
        commonSteps.removeAllElements();
        rareSteps.removeAllElements();
        commonSteps = null;
        rareSteps = null;
        batStep = null;
        lentHammer = null;
        screen = null;
    }
}
