package unnamed;

public final class ActionStats {
	public GameScreen game;
	public final byte startHearts;
	public byte stateA;
	public byte stateB;
	public byte stateC;
	public boolean hasActed;
	/** Events on the field now (animals and hazards in rollCount, bonuses in bonusCounter). */
	public byte moveBalance;
	public byte rollCount;
	public byte giftsCaught;
	private byte bonusCounter;
	public int stageCount;
	private int totalActions;
	public int skipCount;
	public boolean hasPoison;
	public boolean hasBurn;
	public boolean hasCritical;
	public boolean hasShield;
	public boolean hasWarning;
	public boolean hasStun;
	
	public int rawTotal;
	private int attackCount;
	/** Animals and hazards caught. */
	public int kills;
	public int spareCount;
	private int defenseCount;
	public int successCount;
	public int hitCount;
	public int stacksMissed;
	/** Bronze and silver coin stacks caught (the mode 1 goal bar). */
	public int eggsCollected;
	public int combo;
	private int scoreA;
	private int scoreB;
	public int finishCount;
	private int totalPowerA;
	private int totalPowerB;
	public int levelCount;
	public int silverMissed;
	private int rangeSumB;
	public int resistCount;
	private int healSum;
	public int shieldSum;

	public int pendingA;
	public int pendingB;
	public int pendingC;
	public int pendingD;
	/** Treasure chests caught (the mode 1 goal bar). */
	public byte piecesCollected;
	public byte priority;
	public int hitsTaken;
	public int doubleKills;
	public int deflectCount;
	public int evadeCount;
	public int markCount;
	public boolean hasDodge;
	public volatile int heartsLost;
	public boolean hasReflect;
	public boolean hasHeal;
	public boolean hasCharge;
	public boolean hasSwap;
	private int totalSubmissions;
	public boolean isLocked;

	public int bombsUsed;
	public int captureCount;
	public int animalsHidden;
	public int lostCount;

	/** Animals, hazards and bonuses spawned this level (blocks aside), capped by maxActive. */
	public int activeCount;
	/** Coins thieves took this level; paid back with the Diamond medal (confirmation 10200). */
	public int coinsStolen;
	/** Hammer blows that landed on a live event. */
	public int hitsLanded;
	/** Blows that landed on an empty hole, a respawn marker or an event leaving. */
	public int missCount;
	/** Blows that landed on a spike hole. */
	public int spikeHits;
	/** Watch powers used. */
	public int watchesUsed;
	/** Lock powers used. */
	public int locksUsed;
	/** Game time of the first spike hit in the spike tutorial; the level's duration runs from it. */
	public int spikeTutorialStart;
	
	/**
	 * startHearts is the hearts the level starts with. When the level can take a heart slot
	 * (canSacrificeHeart) and every slot holds a heart, it is one fewer: 5 hearts in 5 slots give 4.
	 */
	public ActionStats(GameScreen g) {
		game = g;
		byte coef = 0;
		if(game.canSacrificeHeart()) {
			if(game.progress.hearts == game.progress.heartSlots) {
				coef = (byte)(game.progress.hearts-1);
			}
			else {
				coef = (byte) game.progress.hearts;
			}
		}
		else {
			coef = (byte) game.progress.hearts;
		}
		
		startHearts = coef;
	}
	
	/**
	 * An event left unhit (state 1). handleMiss runs first: each animal or hazard lowers rollCount
	 * and moveBalance by one, and each bonus lowers bonusCounter and moveBalance.
	 */
	public final void recordAttack(ActionEvent e) {
		final byte code = e.kind;
		
		hasActed = true;
		handleMiss(e);
		totalActions++;
		if(e.isAnimal() || e.isHazard()) {
			attackCount++;
			if(e.isFragile()) {
				animalsHidden++;
				captureCount++;
			}
		}
		else if(e.isBonus()) {
			defenseCount++;
			captureCount++;
		}
		else if(e.isBlock()) {
		}

		switch(code) {
		case 0:
			break;

		case 1:
			break;

		case 2:
			break;

		case 3:
			stacksMissed++;
			scoreA += ActionEvent.scoreFor(code, e.amount);
			totalPowerA += e.amount;
			break;

		case 4:
			stacksMissed++;
			scoreA += ActionEvent.scoreFor(code, e.amount);
			silverMissed += e.amount;
			break;

		case 5:
			healSum += e.amount;
			break;
		}
	}

	/**
	 * An event caught (state 3), or a coin stack auto collection picked up. Classifies events the
	 * same way as recordAttack but into the defense counters. Codes 6 and above set flags or
	 * counters only here.
	 */
	public final void recordDefense(ActionEvent e) {
		final byte code = e.kind;

		hasActed = true;
		handleMiss(e);
		totalSubmissions++;
		if(e.isAnimal() || e.isHazard()) {
			kills++;
		}
		else if(e.isBonus()) {
			successCount++;
		}
		else if(e.isBlock()) {
		}

		switch(code) {
		case 0:
			break;

		case 1:
			break;

		case 2:
			break;

		case 3:
			eggsCollected++;
			scoreB += ActionEvent.scoreFor(code, e.amount);
			totalPowerB += e.amount;
			break;

		case 4:
			eggsCollected++;
			scoreB += ActionEvent.scoreFor(code, e.amount);
			rangeSumB += e.amount;
			break;

		case 5:
			shieldSum += e.amount;
			break;

		case 6:
			hasPoison = true;
			break;

		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
			hasBurn = true;
			break;

		case 15:
			break;

		case 16:
			hasCharge = true;
			break;

		case 17:
			hasReflect = true;
			break;

		case 18:
			break;

		case 19:
			break;

		case 20:
			break;

		case 21:
		case 22:
			giftsCaught++;
			break;

		case 23:
			piecesCollected++;
			break;
		}
	}

	/**
	 * A new event: animals and hazards count in rollCount, bonuses in bonusCounter, and both in
	 * moveBalance and activeCount. Blocks count nowhere.
	 */
	public final void recordSpawn(ActionEvent e) {
		if (e.isAnimal() || e.isHazard()) {
			addRolls(1);
			activeCount++;
		} else if (e.isBonus()) {
			addBonus(1);
			activeCount++;
		}
	}

	/**
	 * rollCount and moveBalance are bytes, so += narrows and wraps past 127 or below -128.
	 */
	public final void addRolls(final int amount) {
		rollCount += amount;
		addBalance(amount);
	}

	public final void addBonus(final int amount) {
		bonusCounter += amount;
		addBalance(amount);
	}

	private void addBalance(final int amount) {
		moveBalance += amount;
	}

	private void handleMiss(ActionEvent e) {
		if (e.isAnimal() || e.isHazard()) {
			addRolls(-1);
		} else if (e.isBonus()) {
			addBonus(-1);
		} else if (e.isBlock()) {
		}
	}

	/**
	 * True only when stateA, stateB and stateC all equal lvl.
	 */
	public final boolean matchesLevel(byte lvl) {
		return stateA == stateB && stateA == stateC && stateA == lvl;
	}
}
