package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The saved progress of the player: the map, the medals, hearts, coins, powers, settings and the
 * hammer. A new object is a new game.
 *
 * Level states: 0 untouched, 10 entered, 20..24 finished with the result still pending
 * ("covered"), 30..34 finished and settled, 40 lost. The last digit is the medal: 0 Diamond,
 * 1 Gold, 2 Silver, 3 Bronze, 4 none.
 */
public class GameProgress {
    // number of levels on the map, 5 in each of the 6 stages
    private static final int LEVEL_COUNT = 30;
    private static final int STAGE_COUNT = 6;
    // the HUD draws 10 heart slots
    private static final byte MAX_HEART_SLOTS = 10;
    // A new game starts with every slot of the HUD open and full. Entering each of the 6 worlds
    // takes one slot away (dialog 1011), so 4 are left on the last world without any purchase.
    private static final byte START_HEART_SLOTS = 10;
    private static final byte START_HEARTS = 10;
    // Coins per finished animal. increaseClickBonus moves to the next larger entry; the first
    // entry is the new-game value.
    private static final int[] CLICK_BONUS_STEPS = {0, 10, 20, 50, 100, 200, 500, 1000};

    // level being played or last played (0..29)
    public byte currentLevel;
    // highest level entered
    public byte maxLevel;
    // the last level of the campaign has been played with hearts left
    public boolean finished;
    // state and medal of each level, see the class comment
    public byte levelStates[] = new byte[LEVEL_COUNT];
    // level at which the backup (record 2) was made, -1 when there is none
    public byte lastAskedLevel;
    // level whose "save now" offer (dialog 2041) was accepted, -1 when none
    public byte acceptedLevel;
    // last level of the last stage that was autosaved at its end, -1 when none
    public byte lastUnlockedLevel;
    public int coins;
    public byte hearts;
    public byte heartSlots;
    // coins earned for every finished animal
    public int clickBonus;
    // stocks of the three powers
    public byte locks;
    public byte bombs;
    public byte watches;
    // auto coin collection: bought, and switched on
    public boolean autoCollectOwned;
    public boolean autoCollectOn;
    public boolean vibrationOn;
    // the help dialog 1012 has been acknowledged
    public boolean helpRead;
    // the gift bonus of dialog 1041 has been given
    public boolean bonusApplied;
    // the gold coin has been collected
    public boolean goldCoinFound;
    // the first hammer upgrade (0 to 1) has happened
    public boolean hammerUpgraded;
    // per world: the heart slot has already been taken away there (one loss per world)
    public boolean heartSlotTaken[] = new boolean[STAGE_COUNT];
    // hammer model level (0..7)
    public byte hammerLevel;
    // hammer condition; Integer.MAX_VALUE is a full, undamaged hammer
    public int hammerCondition;
    // total play time in ms
    public long playTime;
    public int missStreak;

    /**
     * Creates the progress of a new game.
     */
    public GameProgress() {
        reset();
    }

    /**
     * Sets every field to its new-game value.
     */
    private void reset() {
        currentLevel = 0;
        maxLevel = 0;
        finished = false;
        for (int i = 0; i < LEVEL_COUNT; i++) {
            levelStates[i] = 0;
        }
        lastAskedLevel = -1;
        acceptedLevel = -1;
        lastUnlockedLevel = -1;
        coins = 0;
        heartSlots = START_HEART_SLOTS;
        hearts = START_HEARTS;
        clickBonus = CLICK_BONUS_STEPS[0];
        locks = 0;
        bombs = 0;
        watches = 0;
        autoCollectOwned = false;
        autoCollectOn = false;
        vibrationOn = true;
        helpRead = false;
        bonusApplied = false;
        goldCoinFound = false;
        hammerUpgraded = false;
        for (int i = 0; i < STAGE_COUNT; i++) {
            heartSlotTaken[i] = false;
        }
        hammerLevel = 0;
        hammerCondition = Integer.MAX_VALUE;
        playTime = 0;
        missStreak = 0;
    }

    /**
     * Resets the game: everything goes back to a new game, the backup markers included.
     */
    public void commit() {
        reset();
    }

    /**
     * @return the stage (world) of a level: 0..5, five levels each
     */
    public static byte stageOf(int level) {
        return (byte) (level / 5);
    }

    /**
     * @return the last level of a stage
     */
    public static byte lastLevelOf(byte stage) {
        return (byte) (stage * 5 + 4);
    }

    /**
     * Settles a pending result: 20..24 become 30..34, keeping the medal. Other states are
     * returned unchanged.
     */
    public static byte uncover(byte state) {
        if (state >= 20 && state <= 24) {
            return (byte) (state + 10);
        }
        return state;
    }

    /**
     * @return true if the level has been finished, with its result pending or settled
     */
    public boolean isPlayed(byte level) {
        byte state = levelStates[level];
        return state >= 20 && state <= 34;
    }

    /**
     * @return true if the level's result is still pending (20..24)
     */
    public boolean isCovered(byte level) {
        byte state = levelStates[level];
        return state >= 20 && state <= 24;
    }

    /**
     * @return true if all five levels of the stage have been finished
     */
    public boolean isStageOpen(byte stage) {
        byte first = (byte) (stage * 5);
        byte last = lastLevelOf(stage);
        for (byte i = first; i <= last; i++) {
            if (!isPlayed(i)) {
                return false;
            }
        }
        return true;
    }

    public boolean hasHearts() {
        return hearts > 0;
    }

    /**
     * @return true if a backup of the game has been made (record 2)
     */
    public boolean hasSavedPosition() {
        return lastAskedLevel >= 0;
    }

    public void addCoins(int amount) {
        coins += amount;
    }

    /**
     * Pays in the gold coin.
     */
    public void addBonusCoins(int amount) {
        coins += amount;
        goldCoinFound = true;
    }

    /**
     * Sets the number of heart slots, 0..10. Hearts are left as they are.
     */
    public void setHeartSlots(int slots) {
        heartSlots = clampSlots(slots);
    }

    /**
     * Adds (or removes) heart slots, keeping 0..10. Hearts are left as they are, so after a slot
     * is lost there may be more hearts than slots until addHearts(0) is called.
     */
    public void addHeartSlots(int amount) {
        heartSlots = clampSlots(heartSlots + amount);
    }

    /**
     * Sets the number of hearts, 0..heartSlots.
     */
    public void setHearts(int amount) {
        hearts = clampHearts(amount);
    }

    /**
     * Adds (or removes) hearts, keeping 0..heartSlots. Hearts beyond the slots are lost.
     */
    public void addHearts(int amount) {
        hearts = clampHearts(hearts + amount);
    }

    public boolean canAddHeart() {
        return hearts < heartSlots;
    }

    public boolean canAddHeartSlot() {
        return heartSlots < MAX_HEART_SLOTS;
    }

    public void addLocks(int amount) {
        locks = addStock(locks, amount);
    }

    public void addBombs(int amount) {
        bombs = addStock(bombs, amount);
    }

    public void addWatches(int amount) {
        watches = addStock(watches, amount);
    }

    public boolean hasLock() {
        return locks > 0;
    }

    public boolean hasBomb() {
        return bombs > 0;
    }

    public boolean hasWatch() {
        return watches > 0;
    }

    public boolean isAutoCollecting() {
        return autoCollectOwned && autoCollectOn;
    }

    public boolean ownsAutoCollect() {
        return autoCollectOwned;
    }

    /**
     * Raises the click bonus to the next step above it. At the top step it stays.
     */
    public void increaseClickBonus() {
        for (int i = 0; i < CLICK_BONUS_STEPS.length; i++) {
            if (CLICK_BONUS_STEPS[i] > clickBonus) {
                clickBonus = CLICK_BONUS_STEPS[i];
                return;
            }
        }
    }

    public void setClickBonus(int bonus) {
        clickBonus = bonus;
    }

    public void clearStreak() {
        missStreak = 0;
    }

    private static byte clampSlots(int slots) {
        if (slots < 0) {
            return 0;
        }
        if (slots > MAX_HEART_SLOTS) {
            return MAX_HEART_SLOTS;
        }
        return (byte) slots;
    }

    private byte clampHearts(int amount) {
        if (amount < 0) {
            return 0;
        }
        if (amount > heartSlots) {
            return heartSlots;
        }
        return (byte) amount;
    }

    // A stock never goes below 0 and stays within a byte.
    private static byte addStock(byte stock, int amount) {
        int value = stock + amount;
        if (value < 0) {
            return 0;
        }
        if (value > Byte.MAX_VALUE) {
            return Byte.MAX_VALUE;
        }
        return (byte) value;
    }

    /**
     * Appends every field to the stream. A write error leaves the record short; read then keeps
     * the new-game values for what is missing.
     */
    public void write(ByteArrayOutputStream out) {
        DataOutputStream data = new DataOutputStream(out);
        try {
            data.writeByte(currentLevel);
            data.writeByte(maxLevel);
            data.writeBoolean(finished);
            for (int i = 0; i < LEVEL_COUNT; i++) {
                data.writeByte(levelStates[i]);
            }
            data.writeByte(lastAskedLevel);
            data.writeByte(acceptedLevel);
            data.writeByte(lastUnlockedLevel);
            data.writeInt(coins);
            data.writeByte(hearts);
            data.writeByte(heartSlots);
            data.writeInt(clickBonus);
            data.writeByte(locks);
            data.writeByte(bombs);
            data.writeByte(watches);
            data.writeBoolean(autoCollectOwned);
            data.writeBoolean(autoCollectOn);
            data.writeBoolean(vibrationOn);
            data.writeBoolean(helpRead);
            data.writeBoolean(bonusApplied);
            data.writeBoolean(goldCoinFound);
            data.writeBoolean(hammerUpgraded);
            for (int i = 0; i < STAGE_COUNT; i++) {
                data.writeBoolean(heartSlotTaken[i]);
            }
            data.writeByte(hammerLevel);
            data.writeInt(hammerCondition);
            data.writeLong(playTime);
            data.writeInt(missStreak);
            data.flush();
        } catch (IOException e) {
        }
    }

    /**
     * Reads every field back in the order write uses. Every field is assigned: the object is
     * first reset to a new game, so a short record leaves new-game values for what is missing.
     */
    public void read(ByteArrayInputStream in) {
        reset();
        DataInputStream data = new DataInputStream(in);
        try {
            currentLevel = data.readByte();
            maxLevel = data.readByte();
            finished = data.readBoolean();
            for (int i = 0; i < LEVEL_COUNT; i++) {
                levelStates[i] = data.readByte();
            }
            lastAskedLevel = data.readByte();
            acceptedLevel = data.readByte();
            lastUnlockedLevel = data.readByte();
            coins = data.readInt();
            hearts = data.readByte();
            heartSlots = data.readByte();
            clickBonus = data.readInt();
            locks = data.readByte();
            bombs = data.readByte();
            watches = data.readByte();
            autoCollectOwned = data.readBoolean();
            autoCollectOn = data.readBoolean();
            vibrationOn = data.readBoolean();
            helpRead = data.readBoolean();
            bonusApplied = data.readBoolean();
            goldCoinFound = data.readBoolean();
            hammerUpgraded = data.readBoolean();
            for (int i = 0; i < STAGE_COUNT; i++) {
                heartSlotTaken[i] = data.readBoolean();
            }
            hammerLevel = data.readByte();
            hammerCondition = data.readInt();
            playTime = data.readLong();
            missStreak = data.readInt();
        } catch (IOException e) {
        }
    }
}
