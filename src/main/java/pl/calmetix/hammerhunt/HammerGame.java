/*
 * Extends GameBase with this game's save records, screens and dialogs. Progress lives in a
 * GameProgress held in progress and written as record 1 of the "TWLSv" store, with savedProgress
 * as record 2. prepareRecordStore, writeRecord and readRecord map those ids to the two objects,
 * and saveGame, backupProgress and restoreProgress decide when each one is written or read.
 * createScreen builds the title, game or map screen for states 3, 101 and 102 and keeps a
 * reference, because dialog text reads level data from those screens. createDialog builds dialogs
 * from an id and public fields set beforehand, and showDialog hands them over by posting a MESSAGE
 * event with resultLock.
 */
package pl.calmetix.hammerhunt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.Dialog;
import unnamed.DialogConstants;
import unnamed.GameBase;
import unnamed.GameProgress;
import unnamed.GameScreen;
import unnamed.LevelData;
import unnamed.MapScreen;
import unnamed.TitleScreen;
import unnamed.Screen;

public class HammerGame extends GameBase {

	/**
	 * Posted with MESSAGE by showDialog once a new dialog is ready in pendingDialog.
	 */
	public static final Object resultLock = new Object();

	/**
	 * pauseApp posts this object and then waits on it, so its receiver has to call notify on it
	 * before the pause can go on.
	 */
	public static final Object pauseLock = new Object();

	/**
	 * Posted by notifyMenu; unlike pauseLock, nothing waits on it in this class.
	 */
	public static final Object actionLock = new Object();

	/**
	 * Posted by notifyResume; no thread in this class waits on it.
	 */
	public static final Object resumeLock = new Object();

	/**
	 * Current progress, saved as record 1. readRecord fills it in place, so it must exist before
	 * any load of record 1.
	 */
	public GameProgress progress;

	/**
	 * Backup progress for record 2. It stays null until readRecord, restoreProgress or
	 * backupProgress creates or assigns it, and writeRecord needs it set before record 2 is
	 * written.
	 */
	private GameProgress savedProgress;

	/**
	 * Dialog 1040 reports coinsTarget minus coinsCollected as missed coins; with these starting
	 * values that is 4 - 2 = 2.
	 */
	public int coinsTarget = 4;

	public int coinsCollected = 2;

	/**
	 * Price shown by dialogs 1073 and 1076. It is volatile so that a value set on one thread is
	 * seen by the thread that builds the dialog.
	 */
	public volatile int offerPrice;

	/**
	 * Coin value that dialog 1045 says hid from the player.
	 */
	public volatile int coinBonus;

	public volatile byte upgradeLevel;

	public volatile byte droppedBand;

	// A caught heart (swapPending) or hearts refill (healPending) waits for the slot dialog 1074
	// offers; confirmation 10740 clears the flag.
	public volatile boolean swapPending;

	public volatile boolean healPending;

	/**
	 * Zero-based level indexes that dialog 2030 shows plus one, so level 0 appears as "level 1".
	 */
	public byte selectedLevel;

	public byte targetLevel;

	public byte currentStage;

	/**
	 * Zero-based level that dialogs 2032 and 2033 offer to complete; shown plus one.
	 */
	public byte assistLevel;

	/**
	 * Zero-based level named on a button of dialog 2012, shown plus one.
	 */
	public byte lastSavedLevel;

	/**
	 * Zero-based level quoted by dialog 1001 when it offers to load a save.
	 */
	public byte savedLevel;

	/**
	 * Zero-based level named on the second button of dialog 2034.
	 */
	public byte returnLevel;

	/**
	 * Stage index whose name dialog 2040 shows; out-of-range values fall back to the first stage
	 * name in stageName.
	 */
	public byte finishedStage;

	/**
	 * Level (shown plus one) and stage that dialog 2041 reports. The stage also decides whether
	 * the autosave note is added.
	 */
	public byte completedLevel;

	public byte completedStage;

	/**
	 * Boxed flag that stays null until showDialog, dismissDialog or closeDialog first sets it.
	 * After that it is true while a built dialog waits to be shown.
	 */
	public volatile Boolean dialogPending;

	/**
	 * Dialog built by the last successful showDialog call. It is volatile because another thread
	 * picks it up after the resultLock event.
	 */
	public volatile Dialog pendingDialog;

	public volatile Dialog activeDialog;

	public short savedDialogId;

	public short dialogId = 0;

	// -128 means that no action is pending
	private int pendingAction = -128;

	/**
	 * Asks for a collection and then sleeps 200 ms to give the collector time before a retried
	 * allocation. An interrupt only ends the sleep early.
	 */
	public static void collectGarbage() {
		System.gc();
		try {
			Thread.sleep(200L);
		} catch (InterruptedException e) {
		}
	}
	
	/**
	 * Runs the startup sequence: load the save, load the splash, load resources, then switch to
	 * the title state.
	 */
	protected final void initGame() {
		// progress must exist before loadRecord, because readRecord reads record 1 into this
		// object rather than creating one.
		this.progress = new GameProgress();
		if (saveExists) {
			try {
				this.loadRecord("TWLSv", 1);
			} catch (RecordStoreException e) {
				try {
					// A store that cannot be read is deleted, so the next start begins with fresh
					// progress instead of failing again.
					RecordStore.deleteRecordStore("TWLSv");
				} catch (RecordStoreException e0) {}
			}
		}
		// loadingStep is raised once after the save load and once after the splash, so it counts
		// completed loading steps.
		this.loadingStep++;
		this.splashImage = createImage("splash");
		this.loadingStep++;
		this.initResources();
		// State 3 is the id that createScreen turns into a TitleScreen.
		this.changeState(3);
		return;
	}

	/**
	 * Nothing is done if the base restore fails. Otherwise the store is set up and record 1 is
	 * rewritten at once. A storage error is passed to handleError and makes this return false.
	 */
	public final boolean restoreState() {
		if (!super.restoreState())
			return false;
		
		boolean result = true;
		try {
			this.prepareRecordStore("TWLSv");
			// prepareRecordStore has just set up three empty record slots for this store, so
			// record 1 can be written straight away.
			this.saveRecord("TWLSv", 1);
		} catch (RecordStoreException e) {
			handleError(e);
			result = false;
		}
		return result;
	}

	/**
	 * Progress is saved only when the base class agrees to stop. A failed save is ignored and
	 * stopping still reports success.
	 */
	protected final boolean stopLoop(Thread thread) {
		if (!super.stopLoop(thread)) {
			return false;
		}
		try {
			this.saveRecord("TWLSv", 1);
		} catch (RecordStoreException e) {
		}
		return true;
	}

	protected void pauseApp() {
		// State 101 is the game screen. Only there does pausing wait for the game thread to react
		// first.
		if(currentState == 101) {
			synchronized (pauseLock) {
				// The event is posted while this thread holds pauseLock. Any handler that calls
				// notify must take that monitor too, so it cannot do so before wait releases it,
				// and the signal is not lost.
				this.postEvent(MESSAGE, this.pauseLock);
				try {
					// An interrupt ends the wait the same way a notify does, and the base pause
					// then runs.
					pauseLock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
		super.pauseApp();
	}

	private MapScreen mapScreen;

	private GameScreen gameScreen;

	private TitleScreen titleScreen;

	/**
	 * Returns a pair of the new screen and its id boxed as an Integer. Ids other than 3, 101 and
	 * 102 go to the base class.
	 */
	protected final Object[] createScreen(int screenId) {
		Screen screen = null;
		switch (screenId) {
		case 3:
			try {
				// Only the title screen gets a second try after running out of memory. A second
				// OutOfMemoryError propagates to the caller.
				this.titleScreen = new TitleScreen(this);
			} catch (OutOfMemoryError e) {
				collectGarbage();
				this.titleScreen = new TitleScreen(this);
			}
			screen = this.titleScreen;
			break;
		case 101:
			// The game and map screens are built from the canvas and are not retried on
			// OutOfMemoryError.
			this.gameScreen = new GameScreen(this.canvas);
			screen = this.gameScreen;
			break;
		case 102:
			this.mapScreen = new MapScreen(this.canvas);
			screen = this.mapScreen;
			break;
		default:
			return super.createScreen(screenId);
		}
		return new Object[] { screen, new Integer(screenId) };
	}

	/**
	 * The reference that gets dropped depends on currentState, not on screenId. For the three
	 * handled states screenId is returned unchanged, and any other state defers to the base class.
	 */
	protected final int releaseScreen(int screenId) {
		switch (this.currentState) {
		case 3:
			this.titleScreen = null;
			break;
		case 101:
			this.gameScreen = null;
			break;
		case 102:
			this.mapScreen = null;
			break;
		default:
			return super.releaseScreen(screenId);
		}
		return screenId;
	}
	
	public final void prepareRecordStore(String recordStoreName) {
		super.prepareRecordStore(recordStoreName);
		if (recordStoreName.equals("TWLSv")) {
			// Three empty slots are created, matching the record ids 1 to 3 that writeRecord and
			// readRecord handle.
			this.initRecords(recordStoreName, new byte[3][]);
		} else if (recordStoreName.equals("TWLAD")) {
		}
		return;
	}

	/**
	 * The base class writes first, then the game appends its data. Record 1 carries progress,
	 * record 2 carries savedProgress, and record 3 and the "TWLAD" store add nothing here.
	 */
	protected final void writeRecord(String recordStoreName, int id,
			ByteArrayOutputStream out) {
		super.writeRecord(recordStoreName, id, out);
		if (recordStoreName.equals("TWLSv")) {
			if (id == 1) {
				this.progress.write(out);
			} else if (id == 2) {
				// savedProgress must be non-null here; it is set by readRecord, restoreProgress or
				// backupProgress.
				this.savedProgress.write(out);
			} else if (id == 3) {
			}
		} else if (recordStoreName.equals("TWLAD")) {
		}
		return;
	}

	/**
	 * Mirrors writeRecord, so the read order after the base class must match the write order for
	 * each id.
	 */
	protected final void readRecord(String recordStoreName, int id,
			ByteArrayInputStream in) {
		super.readRecord(recordStoreName, id, in);
		if (recordStoreName.equals("TWLSv")) {
			if (id == 1) {
				this.progress.read(in);
			} else if (id == 2) {
				// Created on first read, so record 2 can be loaded before any backup has been made
				// this session.
				if (this.savedProgress == null)
					this.savedProgress = new GameProgress();
				this.savedProgress.read(in);
			} else if (id == 3) {
			}
		} else if (recordStoreName.equals("TWLAD")) {
		}
		return;
	}

	public static String heartsLabel() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("hearts");
		return buffer.toString();
	}

	/**
	 * Builds the amount followed by " coins"; for example 250 gives "250 coins".
	 */
	private static String formatCoins(int amount) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(formatInt(amount)).append(" ");
		buffer.append("coins");
		return buffer.toString();
	}

	public static String formatInt(int value) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(value);
		return buffer.toString();
	}

	/**
	 * Wraps formatCoins; for example 30000 gives "Price: 30000 coins".
	 */
	private static String formatPrice(int amount) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Price: ");
		buffer.append(formatCoins(amount));
		return buffer.toString();
	}

	/**
	 * Maps stage indexes 0 to 5 to names. Any other value, such as -1 or 6, gets the stage 0 name.
	 */
	private static String stageName(byte stage) {
		switch (stage) {
		case 0:
			return "Cold Feet";
		case 1:
			return "Plush Hills";
		case 2:
			return "United States of Lunch";
		case 3:
			return "Western Waste";
		case 4:
			return "Nightland";
		case 5:
			return "Gold Island";
		default:
			return "Cold Feet";
		}
	}

	/**
	 * Builds three lines, each a mark from missionMark followed by the mission's text, with no
	 * newline after the last line. It needs gameScreen and its levelData, so it only works while
	 * the game screen exists.
	 */
	private String missionsText() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(this.missionMark((byte) 0)).append(" ").append(this.gameScreen.missionText(this.gameScreen.levelData.missionTypes[0])).append("\n");
		buffer.append(this.missionMark((byte) 1)).append(" ").append(this.gameScreen.missionText(this.gameScreen.levelData.missionTypes[1])).append("\n");
		buffer.append(this.missionMark((byte) 2)).append(" ").append(this.gameScreen.missionText(this.gameScreen.levelData.missionTypes[2]));
		return buffer.toString();
	}

	/**
	 * Each medal has two codes, one in the 20s and one in the 30s. Codes that are not listed, such
	 * as 24 and 34 which the level dialogs treat as no medal, return an empty string.
	 */
	private static String medalName(byte medal) {
		switch (medal) {
		case 21:
		case 31:
			return "Gold medal";
		case 22:
		case 32:
			return "Silver medal";
		case 23:
		case 33:
			return "Bronze medal";
		case 20:
		case 30:
			return "Diamond medal";
		}
		return "";
	}

	/**
	 * Returns an empty string when the level has no thief or when thiefKind is neither 1 nor 2.
	 */
	public final String thiefWarning() {
		StringBuffer buffer = new StringBuffer();
		if (!this.gameScreen.levelData.hasThief) {
			return buffer.toString();
		}
		if (this.gameScreen.levelData.thiefKind == 1) {
			buffer.append("THIEF (if you don't finish him off he'll steal ").append(10).append("% of your coins)");
		} else if (this.gameScreen.levelData.thiefKind == 2) {
			buffer.append("THIEF (if you hit him he'll steal ").append(20).append("% of your coins)");
		}
		return buffer.toString();
	}

	/**
	 * Builds the dialog for an id from the public fields and the current screens. Ids that are not
	 * listed return null, which showDialog treats as nothing to show. Level fields are zero-based
	 * and shown plus one.
	 */
	private Dialog createDialog(short dialogId) {
		switch (dialogId) {
		case 1001: {
			StringBuffer buffer = new StringBuffer();
			buffer.append("Warning! You already have a game saved.\nDo you want to load your state? You'll start from level ").append(this.savedLevel + 1).append(" ");
			String[] buttons = new String[2];
			buttons[0] = "No";
			buttons[1] = "Yes";
			// With savedLevel 4 the text reads "level 5".
			return Dialog.create(canvas, dialogId, buffer.toString(), buttons);
		}
		case 1002: {
			String[] buttons = new String[2];
			buttons[0] = "No";
			buttons[1] = "Yes";
			return Dialog.create(canvas, dialogId, "Do you really want to reset your game? You'll start from the beginning and lose all of your previous save state!", buttons);
		}
		case 1003: {
			String[] buttons = new String[5];
			buttons[0] = "Complete";
			buttons[1] = "Repeat";
			buttons[2] = "Return to map";
			buttons[3] = "Return to menu";
			buttons[4] = "Resume game";
			// These two dialogs have an empty message and offer only their buttons.
			return Dialog.create(canvas, dialogId, "", buttons);
		}
		case 2000: {
			String[] buttons = new String[3];
			buttons[0] = "Reset game";
			buttons[1] = "Return to menu";
			buttons[2] = "Continue";
			return Dialog.create(canvas, dialogId, "", buttons);
		}
		case 2010: {
			StringBuffer buffer = new StringBuffer();
			buffer.append("You have lost all of our hearts :-(\nDo you want to regain ").append(2).append(" and continue the game?");
			String[] buttons = new String[2];
			buttons[0] = "OK";
			buttons[1] = "Next time";
			return Dialog.create(canvas, dialogId, buffer.toString(), buttons);
		}
		case 2011: {
			StringBuffer buffer = new StringBuffer();
			buffer.append("You need hearts!\nDo you want to fill ").append(2).append(" heart slots and play the selected level?");
			String[] buttons = new String[2];
			buttons[0] = "OK";
			buttons[1] = "Next time";
			return Dialog.create(canvas, dialogId, buffer.toString(), buttons);
		}
		case 2012: {
			StringBuffer buffer = new StringBuffer();
			buffer.append("Return to ").append(lastSavedLevel + 1).append(".");
			String[] buttons = new String[3];
			buttons[0] = "Continue";
			buttons[1] = buffer.toString();
			buttons[2] = "Next time";
			return Dialog.create(canvas, dialogId, "Be warned, you'll be moved to last saved level. Do you want to avoid resetting the game and continue the current session?", buttons);
		}
		// Reads from mapScreen, so this dialog is only valid while the map screen exists. 1020
		// reads the same data from gameScreen.
		case 2020: {
			// Needs the map screen to exist; the medal code for that level then picks the message
			// branch.
			byte levelIndex = this.mapScreen.getCurrentLevel();
			byte medal = this.progress.levelStates[levelIndex];
			StringBuffer buffer = new StringBuffer();
			buffer.append("You finished level ").append(levelIndex + 1).append(" .");
			buffer.append("\n");
			// Gold codes 21 and 31 get an extra "Congratulations!". Codes 24 and 34 get the
			// no-medal line, and any other code adds nothing before the offer.
			switch (medal) {
			case 21:
			case 22:
			case 23:
			case 31:
			case 32:
			case 33:
				if (medal == 31 || medal == 21) {
					buffer.append("Congratulations! ");
				}
				buffer.append("You've earned a ").append(medalName(medal)).append(" and ").append(formatCoins(LevelData.medalBonus(medal, levelIndex))).append(".\n");
				break;
			case 24:
			case 34:
				buffer.append("You don't earn any medal... But don't worry, not all is lost! \n");
				break;
			}
			// The offer names the medal after the current one, together with that medal's bonus
			// for this level.
			byte targetMedal = LevelData.nextMedal(medal);
			buffer.append("Do you want a ").append(medalName(targetMedal)).append(" and a bonus of ").append(formatCoins(LevelData.medalBonus(targetMedal, levelIndex))).append("?");
			String[] buttons = new String[2];
			buttons[0] = "OK";
			buttons[1] = "Next time";
			return Dialog.create(canvas, dialogId, buffer.toString(), buttons);
		}
		case 2030: {
			byte stage = GameProgress.stageOf(this.selectedLevel);
			StringBuffer buffer = new StringBuffer();
			buffer.append("Stage: ").append(stageName(stage)).append("\n");
			buffer.append("Selected level: ").append(this.selectedLevel + 1).append("\n");
			buffer.append("To play it you need to complete all the previous ones!\nYou're trying to complete level ").append(this.targetLevel + 1).append(" , do you want receive a Gold medal now?");
			String[] buttons = new String[2];
			buttons[0] = "Complete";
			buttons[1] = "Play";
			return Dialog.create(canvas, dialogId, buffer.toString(), buttons);
		}
		case 2040: {
			StringBuffer buffer = new StringBuffer();
			buffer.append("Congratulations! You have finished ").append(stageName(this.finishedStage)).append(".\n");
			buffer.append("Autosave complete.");
			String[] buttons = new String[1];
			buttons[0] = "OK";
			return Dialog.create(canvas, dialogId, buffer.toString(), buttons);
		}
		case 2041: {
			// The autosave note appears only while the completed stage's end-of-stage autosave has not
			// happened yet, the same test as MapScreen.canUnlock.
			byte stageLastLevel = GameProgress.lastLevelOf(this.completedStage);
			StringBuffer buffer = new StringBuffer();
			buffer.append("You have completed level ").append(this.completedLevel + 1).append(" .\n");
			if (stageLastLevel > this.progress.lastUnlockedLevel) {
				buffer.append("The game will be automatically saved after finishing the stage ").append(stageName(this.completedStage)).append(".\n");
			}
			buffer.append("Save your game now!");
			String[] buttons = new String[2];
			buttons[0] = "OK";
			buttons[1] = "Next time";
			return Dialog.create(canvas, dialogId, buffer.toString(), buttons);
		}
		case 2031: {
			// clampIndex keeps the stage index inside the requirement table, so an out-of-range
			// currentStage reads the first or last entry.
			byte requiredMedals = LevelData.requiredGoldMedals[clampIndex(this.currentStage, LevelData.stageCount)];
			StringBuffer buffer = new StringBuffer();
			buffer.append("Before you can leave the ").append(stageName(this.currentStage)).append(", you need to complete ");
			// Below 5 the count is stated; for example 3 gives "at least 3 Gold medals or 1
			// Diamond medal". At 5 or more, every level needs Gold or Diamond.
			if (requiredMedals < 5) {
				buffer.append("all of its levels and earn at least ").append(requiredMedals).append(" Gold medals or 1 Diamond medal.");
			} else if (requiredMedals == 5) {
				buffer.append("Gold or Diamond medal on all of its levels.");
			} else {
				buffer.append("Gold or Diamond medal on all of its levels.");
			}
			String[] buttons = new String[1];
			buttons[0] = "OK";
			return Dialog.create(canvas, dialogId, buffer.toString(), buttons);
		}
		case 2032: {
			StringBuffer buffer = new StringBuffer();
			buffer.append("I can give you some assistance:\nOn level ").append(this.assistLevel + 1).append(" I'll get the Gold medal for you. Deal?");
			String[] buttons = new String[2];
			buttons[0] = "OK";
			buttons[1] = "Next time";
			return Dialog.create(canvas, dialogId, buffer.toString(), buttons);
		}
		case 2033: {
			// Joins the 2031 requirement text and the 2032 assistance offer with a newline and
			// adds OK and Next time buttons.
			byte currentStageReq = LevelData.requiredGoldMedals[clampIndex(this.currentStage, LevelData.stageCount)];
			StringBuffer stageBuf = new StringBuffer();
			stageBuf.append("Before you can leave the ").append(stageName(this.currentStage)).append(", you need to complete ");
			if (currentStageReq < 5) {
				stageBuf.append("all of its levels and earn at least ").append(currentStageReq).append(" Gold medals or 1 Diamond medal.");
			} else if (currentStageReq == 5) {
				stageBuf.append("Gold or Diamond medal on all of its levels.");
			} else {
				stageBuf.append("Gold or Diamond medal on all of its levels.");
			}
			StringBuffer assistBuf = new StringBuffer();
			assistBuf.append("I can give you some assistance:\nOn level ").append(this.assistLevel + 1).append(" I'll get the Gold medal for you. Deal?");
			StringBuffer combined = new StringBuffer();
			combined.append(stageBuf.toString());
			combined.append("\n");
			combined.append(assistBuf.toString());
			String[] buttons = new String[2];
			buttons[0] = "OK";
			buttons[1] = "Next time";
			return Dialog.create(canvas, dialogId, combined.toString(), buttons);
		}
		case 2034: {
			StringBuffer buffer = new StringBuffer();
			buffer.append("Play ").append(this.returnLevel + 1).append(".");
			String[] buttons = new String[2];
			buttons[0] = "OK";
			buttons[1] = buffer.toString();
			return Dialog.create(canvas, dialogId, "To leave the shores of Gold Island, you need to earn a Gold or Diamond medal on all of its levels. You failed to accomplish that goal on some of the previous levels, so we'll get you back to the first level. How about I make your life easier and earn the Gold medal for you?", buttons);
		}
		case 2090: {
			String[] buttons = new String[1];
			buttons[0] = "OK";
			return Dialog.create(canvas, dialogId, "To control the balloon and navigate it to any level, touch the arrows at the bottom of the screen. You can also tap any level or drag the balloon to it. Tap Play to start the game.", buttons);
		}
		case 1004:
		case 1010: {
			StringBuffer buffer = new StringBuffer();
			// Only mode 0 shows a duration. timeLimit is in milliseconds and integer division
			// drops the remainder, so 90500 prints "90s".
			if (this.gameScreen.levelData.mode == 0) {
				int millis = this.gameScreen.levelData.timeLimit;
				StringBuffer durationBuf = new StringBuffer();
				durationBuf.append("Level duration: ");
				durationBuf.append(millis / 1000).append("s");
				buffer.append(durationBuf.toString()).append("\n");
			}
			buffer.append(this.gameScreen.featuresText(this.gameScreen.levelIndex));
			buffer.append("Missions:\n").append(missionsText()).append("\n");
			buffer.append("\n");
			buffer.append("Finish this level and complete all missions now and you'll receive ");
			int stolen = this.gameScreen.stats.coinsStolen;
			// Coins stolen by thieves are added to the promised reward only when the count is
			// positive. A count of zero gives the plain reward text.
			if (stolen == 0) {
				buffer.append("a Gold medal and bonus money!");
			} else if (stolen > 0) {
				buffer.append("a Gold medal and bonus money and ").append(formatCoins(stolen)).append(" stolen from you by thieves!");
			}
			String[] buttons = new String[2];
			// The texts are the same; only the second button differs, "Play" for 1010 and "Next
			// time" for 1004.
			if (dialogId == 1010) {
				buttons[0] = "Complete";
				buttons[1] = "Play";
			} else {
				buttons[0] = "Complete";
				buttons[1] = "Next time";
			}
			return Dialog.create(canvas, dialogId, buffer.toString(), buttons);
		}
		case 1011: {
			String[] buttons = new String[2];
			buttons[0] = "OK";
			buttons[1] = "Next time";
			return Dialog.create(canvas, dialogId, "You're getting old and your health is dwindling - you lose 1 heart slot. Use the age regression treatment!", buttons);
		}
		case 1012: {
			String[] buttons = new String[1];
			buttons[0] = "OK";
			return Dialog.create(canvas, dialogId, "Clobber plush animals, collect pop-up bonuses and gifts. Avoid skulls, cobwebs, mines and spikes. Don't get robbed by thieves.\n You will lose a heart upon hitting an empty hole, so be careful! You can replenish your hearts by buying them in the Shop or by collecting them from holes - beware, the heart prices are random.\n The better hammer you have, the easier it will be to play the game. The weaker hammers will require you to hit the plush animals additional times. A damaged hammer can be repaired with a medkit. Be extra careful, if your hammer takes to much damage it will fall apart and you will get a weaker hammer to replace it.\n Finish missions and earn medals! The better the medals you acquire when you finish a level, the higher the bonus money you acquire. Furthermore, your need to have a certain amount of money or Diamond medals to be able to leave the continent. Heed my warning, the plushies on other continents are much more durable...", buttons);
		}
		case 1021: {
			StringBuffer buffer = new StringBuffer();
			buffer.append("You lose! You're out of hearts... Do you want to regain ").append(2).append(" and continue the game?");
			String[] buttons = new String[3];
			buttons[0] = "Continue";
			buttons[1] = "Repeat";
			buttons[2] = "Next time";
			return Dialog.create(canvas, dialogId, buffer.toString(), buttons);
		}
		case 1075: {
			String[] buttons = new String[2];
			buttons[0] = "OK";
			buttons[1] = "Next time";
			return Dialog.create(canvas, dialogId, "Medkits can fix a damaged hammer. Remember to take good care of your hammer. If it gets damaged too much it will fall apart and will be replaced with a weaker one! Do you want to fix your hammer now?", buttons);
		}
		case 1076: {
			StringBuffer buffer = new StringBuffer();
			buffer.append("Do you want to upgrade your hammer now?\nYou'll receive a more powerful model, that will allow you to finish off animals even faster!\n").append(formatPrice(this.offerPrice)).append("\n");
			String[] buttons = new String[2];
			buttons[0] = "OK";
			buttons[1] = "Next time";
			return Dialog.create(canvas, dialogId, buffer.toString(), buttons);
		}
		case 1077: {
			String[] buttons = new String[2];
			buttons[0] = "OK";
			buttons[1] = "Next time";
			return Dialog.create(canvas, dialogId, "Your hammer is damaged. Be careful, if it gets damaged too much it will fall apart and will be replaced with a weaker one. To prevent this gather medkits! Do you want to fix your hammer now?", buttons);
		}
		case 1078: {
			String[] buttons = new String[2];
			buttons[0] = "OK";
			buttons[1] = "Next time";
			return Dialog.create(canvas, dialogId, "Oops, your hammer got destroyed - it's trash now! How about fixing it up real quick?", buttons);
		}
		case 1079: {
			String[] buttons = new String[2];
			buttons[0] = "OK";
			buttons[1] = "Next time";
			return Dialog.create(canvas, dialogId, "You destroyed the base of your hammer :-) Don't worry! It won't be replaced with something weaker, because there's no such thing... \nUpgrade your decayed piece of wood now!", buttons);
		}
		case 1022: {
			StringBuffer buffer = new StringBuffer();
			buffer.append("You lose! You hit the Skull and lose all hearts... Do you want to regain ").append(2).append(" and continue the game?");
			String[] buttons = new String[3];
			buttons[0] = "Continue";
			buttons[1] = "Repeat";
			buttons[2] = "Next time";
			return Dialog.create(canvas, dialogId, buffer.toString(), buttons);
		}
		case 1020: {
			// Same medal logic as 2020, but the level comes from the game screen and the mission
			// status is included, so the game screen must exist.
			byte levelIndex = this.gameScreen.levelIndex;
			byte medal = this.progress.levelStates[levelIndex];
			StringBuffer buffer = new StringBuffer();
			buffer.append("You finished level ").append(levelIndex + 1).append(" .\n");
			if (this.gameScreen.levelFinished) {
				buffer.append(" ");
			}
			buffer.append("Mission status:\n").append(missionsText()).append("\n");
			buffer.append("\n");
			switch (medal) {
			case 21:
			case 22:
			case 23:
			case 31:
			case 32:
			case 33:
				if (medal == 31 || medal == 21) {
					buffer.append("Congratulations! ");
				}
				buffer.append("You've earned a ").append(medalName(medal)).append(" and ").append(formatCoins(LevelData.medalBonus(medal, levelIndex))).append(".\n");
				break;
			case 24:
			case 34:
				buffer.append("You don't earn any medal... But don't worry, not all is lost! \n");
				break;
			}
			byte targetMedal = LevelData.nextMedal(medal);
			buffer.append("Do you want a ").append(medalName(targetMedal)).append(" and a bonus of ");
			buffer.append(formatCoins(LevelData.medalBonus(targetMedal, levelIndex))).append(" ?");
			int stolen = this.gameScreen.stats.coinsStolen;
			// The stolen-coins line is added only for a positive count. For gold codes 21 and 31
			// it starts on a new line after a marker, and for the other listed codes it follows on
			// the same line.
			if (stolen != 0 && stolen > 0) {
				switch (medal) {
				case 21:
				case 31:
					buffer.append("\n");
					buffer.append("UWAGA! ");
					buffer.append("You'll also receive ").append(formatCoins(stolen)).append(" stolen from you by thieves!");
					break;
				case 22:
				case 23:
				case 24:
				case 32:
				case 33:
				case 34:
					buffer.append(" You'll also receive ").append(formatCoins(stolen)).append(" stolen from you by thieves!");
					break;
				}
			}
			
			String[] buttons = new String[2];
			buttons[0] = "OK";
			buttons[1] = "Next time";
			return Dialog.create(canvas, dialogId, buffer.toString(), buttons);
		}
		case 1030: {
			String[] buttons = new String[1];
			buttons[0] = "OK";
			return Dialog.create(canvas, dialogId, "WARNING: To start playing you need to hit a hole with spikes!", buttons);
		}
		case 1031: {
			String[] buttons = new String[2];
			buttons[0] = "OK";
			buttons[1] = "Next time";
			return Dialog.create(canvas, dialogId, "After hitting the spikes your hammer fell apart and was replaced with a weaker one. Don't worry, you can wreak havoc with this one as well - it however needs you to hit things wit it 1 additional time...\nGet a better hammer back! Do you want to upgrade it right now?", buttons);
		}
		case 1032: {
			String[] buttons = new String[2];
			buttons[0] = "OK";
			buttons[1] = "Next time";
			return Dialog.create(canvas, dialogId, "Incoming bats! They can sadly resist the power of your current hammer.\nYou need to acquire a different one... The Tenderizer is unassuming, but it still has lots of destructive power. You can get it now! Just ask for it.", buttons);
		}
		case 1040: {
			StringBuffer buffer = new StringBuffer();
			// Missed coins are target minus collected and are not clamped, so collecting more than
			// the target would give a negative count.
			int missed = this.coinsTarget - this.coinsCollected;
			buffer.append("You failed to collect ").append(formatCoins(missed));
			buffer.append(". Did you lack the time to do it?...\nDon't let them be lost so easily! Enable auto coin collection now and the next coins that manage to hide will be collected automatically! You can also enable this option in the Shop found in the Pause menu.");
			String[] buttons = new String[2];
			buttons[0] = "OK";
			buttons[1] = "Next time";
			return Dialog.create(canvas, dialogId, buffer.toString(), buttons);
		}
		case 1043: {
			// Reports the current click bonus, so it should be shown after the bonus has actually
			// been raised.
			int bonus = this.progress.clickBonus;
			StringBuffer buffer = new StringBuffer();
			buffer.append("Excellent! From now every animal you finish off will earn you ").append(formatCoins(bonus)).append(".\n");
			buffer.append("Do you want more? Gather gifts or visit the Shop!");
			String[] buttons = new String[1];
			buttons[0] = "OK";
			return Dialog.create(canvas, dialogId, buffer.toString(), buttons);
		}
		case 1042: {
			// Temporarily raise the bonus to show its next value, then restore it
			int currentBonus = this.progress.clickBonus;
			this.progress.increaseClickBonus();
			int newBonus = this.progress.clickBonus;
			this.progress.setClickBonus(currentBonus);
			StringBuffer buffer = new StringBuffer();
			// A bonus of zero or below uses "an additional"; a positive bonus drops the article.
			if (currentBonus == 0) {
				buffer.append("Is your account balance growing too slowly? Do you want every hit to earn you an additional ");
			} else if (currentBonus > 0) {
				buffer.append("Is your account balance growing too slowly? Do you want every hit to earn you additional ");
			} else {
				buffer.append("Is your account balance growing too slowly? Do you want every hit to earn you an additional ");
			}
			buffer.append(formatCoins(newBonus)).append("?");
			String[] buttons = new String[2];
			buttons[0] = "OK";
			buttons[1] = "Next time";
			return Dialog.create(canvas, dialogId, buffer.toString(), buttons);
		}
		case 1041: {
			// Uses the same raise-then-restore step as 1042, so the message shows the next bonus
			// value while the stored bonus stays unchanged.
			int currentBonus = this.progress.clickBonus;
			this.progress.increaseClickBonus();
			int newBonus = this.progress.clickBonus;
			this.progress.setClickBonus(currentBonus);
			StringBuffer buffer = new StringBuffer();
			buffer.append("Awesome! You collect a gift!\nFrom now on every hit will earn you an additional ").append(formatCoins(newBonus)).append(".\n");
			buffer.append("Do you want more? Gather gifts or visit the Shop available in the Pause menu!");
			String[] buttons = new String[1];
			buttons[0] = "OK";
			return Dialog.create(canvas, dialogId, buffer.toString(), buttons);
		}
		case 1044: {
			String[] buttons = new String[2];
			buttons[0] = "OK";
			buttons[1] = "Next time";
			return Dialog.create(canvas, dialogId, "Congratulations! You found a treasure chest! Do you want to open it?\nYou'll find amazing things inside! To name a few: a super hammer, additional hearts and powers!", buttons);
		}
		case 1045: {
			StringBuffer buffer = new StringBuffer();
			buffer.append("Oh no! A gold coin worth ");
			buffer.append(formatCoins(this.coinBonus));
			buffer.append("hid from you and the next one will only appear after several minutes of playing the game!\nTransfer a nice sum to your account despite that!");
			String[] buttons = new String[2];
			buttons[0] = "OK";
			buttons[1] = "Next time";
			return Dialog.create(canvas, dialogId, buffer.toString(), buttons);
		}
		case 1050: {
			String[] buttons = new String[2];
			buttons[0] = "OK";
			buttons[1] = "Next time";
			return Dialog.create(canvas, dialogId, "The hammer is stuck for a few seconds, because it hit an animal holding a \"cobweb\".\nUnstick it now!", buttons);
		}
		case 1061: {
			StringBuffer buffer = new StringBuffer();
			buffer.append("Do you want permanently block holes, so that nothing crawls out of them? Use POWER1! ");
			buffer.append("This action is currently unavailable, because a POWER needs to recharge before it can be used again. Do you want to use it anyway?");
			String[] buttons = new String[2];
			buttons[0] = "OK";
			buttons[1] = "Next time";
			return Dialog.create(canvas, dialogId, buffer.toString(), buttons);
		}
		case 1062: {
			StringBuffer buffer = new StringBuffer();
			buffer.append("Do you want to blow up everything in sight using the Bomb? Use POWER2! ");
			buffer.append("This action is currently unavailable, because a POWER needs to recharge before it can be used again. Do you want to use it anyway?");
			String[] buttons = new String[2];
			buttons[0] = "OK";
			buttons[1] = "Next time";
			return Dialog.create(canvas, dialogId, buffer.toString(), buttons);
		}
		
		case 1063: {
			StringBuffer buffer = new StringBuffer();
			buffer.append("Do you want to slow down the game to allow you more reaction time? Use POWER3 (meaning the \"time stopper\")! ");
			buffer.append("The \"time stopper\" is currently active. Do you want to increase the length of its effect by an additional ");
			buffer.append(10).append("s ?");
			String[] buttons = new String[2];
			buttons[0] = "OK";
			buttons[1] = "Next time";
			return Dialog.create(canvas, dialogId, buffer.toString(), buttons);
		}
		case 1070:
		case 1071:
		case 1072: {
			StringBuffer buffer = new StringBuffer();
			// The nested conditionals pick the description and power name for 1070, 1071 or 1072.
			// The first three buttons offer 10, 4 or 1 units.
			buffer.append((dialogId == 1070) ? "Do you want permanently block holes, so that nothing crawls out of them? " : ((dialogId == 1071) ? "Do you want to blow up everything in sight using the Bomb? " : "Do you want to slow down the game to allow you more reaction time? ")).append((dialogId == 1070) ? "Use POWER1! " : ((dialogId == 1071) ? "Use POWER2! " : "Use POWER3 (meaning the \"time stopper\")! "));
			buffer.append("Regrettably, there are no powers available. How much would you like to add?");
			String[] buttons = new String[4];
			buttons[0] = "10";
			buttons[1] = "4";
			buttons[2] = "1";
			buttons[3] = "Next time";
			return Dialog.create(canvas, dialogId, buffer.toString(), buttons);
		}
		case 1074: {
			StringBuffer buffer = new StringBuffer();
			// The slot price is fixed, unlike the offerPrice used in 1073 and 1076.
			buffer.append("You don't have enough heart slots...\nDo you want to add one additional heart slot, so you don't lose your purchase? This way you can get additional slots for your hearts.\n").append(formatPrice(30000)).append("\n");
			String[] buttons = new String[2];
			buttons[0] = "OK";
			buttons[1] = "Next time";
			return Dialog.create(canvas, dialogId, buffer.toString(), buttons);
		}
		case 1073: {
			StringBuffer buffer = new StringBuffer();
			buffer.append("You don't have enough coins to buy additional hearts. Do you want to get them now? \n").append(formatPrice(this.offerPrice)).append("\n");
			String[] buttons = new String[2];
			buttons[0] = "OK";
			buttons[1] = "Next time";
			return Dialog.create(canvas, dialogId, buffer.toString(), buttons);
		}
		}
		return null;
	}

	/**
	 * Turns the stored result code of the given mission into a short mark. Code 30 and any code
	 * that is not listed give an empty mark.
	 */
	private String missionMark(byte missionIndex) {
		switch (this.gameScreen.levelData.missionResults[missionIndex]) {
		case 0:
			return "*";
		case 10:
			return "+";
		case 20:
			return "-";
		case 11:
			return "+?";
		case 30:
			return "";
		}
		return "";
	}

	/**
	 * If building the dialog runs out of memory, the game screen's large images are released
	 * and one more attempt is made. A second failure returns false and leaves pendingDialog and
	 * the canvas flags as they were.
	 */
	public final boolean showDialog(short dialogId) {
		// The result replaces pendingDialog even when it is null, which happens for unknown ids.
		try {
			this.pendingDialog = createDialog(dialogId);
		} catch (OutOfMemoryError e) {
			if (this.gameScreen != null) {
				this.gameScreen.releaseAssets();
			}
			collectGarbage();
			try {
				this.pendingDialog = createDialog(dialogId);
			} catch (OutOfMemoryError e2) {
				return false;
			}
		}
		if (this.pendingDialog != null) {
			// The canvas flag, the pending flag and the posted resultLock event are set together,
			// so whoever takes the event finds pendingDialog ready.
			this.canvas.dialogVisible = true;
			this.dialogPending = new Boolean(true);
			this.postEvent(MESSAGE, this.resultLock);
			return true;
		}
		// A null dialog clears the flags, so an unknown id leaves no dialog marked as pending.
		this.canvas.dialogVisible = false;
		this.dialogPending = new Boolean(false);
		return false;
	}

	/**
	 * Saves progress on each dismissal, then clears the pending and active dialog. The canvas
	 * dialog is cleared only if the canvas reports one.
	 */
	public final void dismissDialog() {
		System.gc();
		this.saveGame();
		this.dialogPending = new Boolean(false);
		this.activeDialog = null;
		if (this.canvas.hasDialog()) {
			this.canvas.setDialog(null);
		}
	   return;
	}

	/**
	 * Same steps as dismissDialog: collect, save, clear the flags, and detach the canvas dialog if
	 * one is present.
	 */
	public final void closeDialog() {
		System.gc();
		this.saveGame();
		this.dialogPending = new Boolean(false);
		this.activeDialog = null;
		if (this.canvas.hasDialog()) {
			this.canvas.setDialog(null);
		}
		return;
	}

	/**
	 * Maps a dialog result id to an icon index, and several ids share one icon. For example,
	 * 10740, the confirmation of dialog 1074, gives 26. Ids that are not listed give 0.
	 */
	public final int iconIndexFor(int dialogId) {
		switch (dialogId) {
		case 10040:
		case 10100:
			return 15;
		case 10110:
			return 14;
		case 10200:
			return 16;
		case 10201:
			return 17;
		case 10210:
			return 18;
		case 10220:
			return 19;
		case 10310:
		case 10320:
		case 10760:
		case 10790:
		case 10800:
			return 27;
		case 10400:
		case 10804:
			return 20;
		case 10420:
		case 10805:
			return 21;
		case 10440:
			return 22;
		case 10450:
			return 23;
		case 10500:
			return 24;
		case 10610:
			return 1;
		case 10620:
			return 2;
		case 10630:
			return 3;
		case 10700:
			return 11;
		case 10701:
			return 7;
		case 10702:
			return 4;
		case 10710:
			return 12;
		case 10711:
			return 8;
		case 10712:
			return 5;
		case 10720:
			return 13;
		case 10721:
			return 9;
		case 10722:
			return 6;
		case 10730:
		case 10802:
			return 25;
		case 10740:
		case 10803:
			return 26;
		case 10750:
		case 10770:
		case 10780:
		case 10801:
			return 10;
		case 20100:
		case 20110:
			return 32;
		case 20300:
			return 29;
		case 20330:
			return 30;
		case 20340:
			return 31;
		case 20410:
			return 28;
		default:
			return 0;
		}
	}

	protected final String retryPrompt() {
		return "It did not work, try again?";
	}

	/**
	 * The result of showDialog is dropped, so a caller cannot tell whether anything was shown.
	 */
	public final void requestDialog(short dialogId) {
		this.showDialog(dialogId);
	}

	/**
	 * Any value can be stored, but only 3, 101 and 102 lead to a state change. Passing -128
	 * cancels a pending action.
	 */
	public final void setPendingAction(int action) {
		this.pendingAction = action;
	}

	public final boolean hasPendingAction() {
		if (this.pendingAction != -128) {
			return true;
		}
		return false;
	}

	/**
	 * Switches to the stored state and then resets the field to -128 whatever its value was, so
	 * each stored action runs at most once.
	 */
	public final void runPendingAction() {
		switch (this.pendingAction) {
		case 3:
			this.changeState(3);
			break;
		case 101:
			this.changeState(101);
			break;
		case 102:
			this.changeState(102);
			break;
		default:
			break;
		}
		this.pendingAction = -128;
		return;
	}

	/**
	 * Commits progress and then writes it as record 1, so the saved record holds the committed
	 * state.
	 */
	public final void commitProgress() {
		this.progress.commit();
		this.saveGame();
		return;
	}

	/**
	 * When progress.hasSavedPosition() is true, record 2 is read into savedProgress first, and
	 * only then does progress switch to that object and get saved as record 1. Reversing the
	 * order would save the current state over record 1 before the backup is loaded.
	 */
	public final void restoreProgress() {
		if (this.progress.hasSavedPosition()) {
			if (this.savedProgress == null)
				this.savedProgress = new GameProgress();
			// savedProgress must be non-null here: when record 2 is empty or cannot be read, readRecord
			// does not run, and progress would become null.
			this.loadBackupRecord();
			// From here progress and savedProgress are the same object, so later changes to
			// progress also change what a record 2 write would store.
			this.progress = this.savedProgress;
			this.saveGame();
		} else {
			this.commitProgress();
		}
	}

	/**
	 * Posts the menu event without waiting for it to be handled.
	 */
	public final void notifyMenu() {
		this.postEvent(MESSAGE, this.actionLock);
		return;
	}

	/**
	 * The game screen syncs its hammer first so that record 1 holds the latest values. Storage
	 * errors are ignored, and the in-memory state stays as it is.
	 */
	public final void saveGame() {
		// The hammer sync is skipped while the game screen is busy, and the save then holds the
		// values from the last sync.
		if (this.gameScreen != null && !this.gameScreen.busy)
			this.gameScreen.syncHammer();
		try {
			this.saveRecord("TWLSv", 1);
		} catch (RecordStoreException e) {
		}
		return;
	}

	/**
	 * On a read error the whole store is deleted, record 1 included, not just the backup.
	 */
	private void loadBackupRecord() {
		try {
			this.loadRecord("TWLSv", 2);
		} catch (RecordStoreException e) {
			try {
				RecordStore.deleteRecordStore("TWLSv");
			} catch (RecordStoreException e2) {
			}
		}
		return;
	}

	/**
	 * Posts the resume event without waiting for it to be handled.
	 */
	public final void notifyResume() {
		this.postEvent(MESSAGE, this.resumeLock);
		return;
	}

	public final void backupProgress() {
		if (this.savedProgress == null)
			this.savedProgress = new GameProgress();
		// The backup is the current progress object itself, not a copy, so both fields then refer
		// to one object until progress is replaced. A failed write of record 2 is ignored.
		this.savedProgress = this.progress;
		try {
			this.saveRecord("TWLSv", 2);
		} catch (RecordStoreException e) {
		}
		return;
	}

	/**
	 * Thin wrapper around GameBase.createImage.
	 */
	public static Image loadImage(String imageName) {
		return GameBase.createImage(imageName);
	}

	/**
	 * Returns an array of count images. imageNames needs at least count entries, and clampIndex
	 * keeps each index between 0 and count - 1.
	 */
	public static Image[] loadImages(String[] imageNames, int count) {
		Image[] images = new Image[count];
		for (byte i = 0; i < count; i++) {
			images[i] = GameBase
					.createImage(imageNames[clampIndex(i, count)]);
		}
		return images;
	}

	/**
	 * Only the entries are nulled, so the array object itself stays with the caller. A null array
	 * does nothing.
	 */
	public static void clearImages(Image[] images) {
		if (images != null) {
			int count = images.length;
			for (int i = 0; i < count; i++) {
				images[i] = null;
			}
		}
		return;
	}

	/**
	 * Every row is cleared up to the length of row 0, so the grid is expected to have at least one
	 * row and rows of equal length.
	 */
	public static void clearImageGrid(Image[][] grid) {
		if (grid != null) {
			int rows = grid.length;
			int cols = grid[0].length;
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {
					grid[i][j] = null;
				}
			}
		}
		return;
	}

	/**
	 * Moves each colour channel 70% of the way toward 255 and keeps alpha. For example, r = 100
	 * gives 100 + (int)(155 * 0.7) = 100 + 108 = 208. The pixels are then rebuilt as an image with
	 * alpha processing on.
	 */
	public static Image lightenImage(Image source) {
		int width = source.getWidth();
		int height = source.getHeight();
		int count = width * height;
		int[] pixels = new int[count];
		source.getRGB(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < count; i++) {
			// The unsigned shift keeps alpha in 0 to 255 even when its top bit is set.
			int a = pixels[i] >>> 24;
			int r = pixels[i] >> 16 & 255;
			int g = pixels[i] >> 8 & 255;
			int b = pixels[i] & 255;
			r += (int) ((255 - r) * 0.7f);
			if (r > 255) {
				r = 255;
			} else {
				if (r < 0) {
					r = 0;
				}
			}
			g += (int) ((255 - g) * 0.7f);
			if (g > 255) {
				g = 255;
			} else {
				if (g < 0) {
					g = 0;
				}
			}
			b += (int) ((255 - b) * 0.7f);
			if (b > 255) {
				b = 255;
			} else {
				if (b < 0) {
					b = 0;
				}
			}
			pixels[i] = a << 24 | r << 16 | g << 8 | b;
		}
		return Image.createRGBImage(pixels, width, height, true);
	}

	/**
	 * Clamps index into 0 to max - 1. For example, (7, 6) gives 5 and (-2, 6) gives 0; with max of
	 * 0 or less the result is 0.
	 */
	public static int clampIndex(int index, int max) {
		return Math.max(Math.min(index, max - 1), 0);
	}

	/**
	 * Does nothing when vibration is turned off in progress. A negative duration becomes 10 ms,
	 * anything above 3000 ms is capped at 3000, and other values, zero included, are passed on
	 * unchanged.
	 */
	public final void vibrate(int duration) {
		if (!this.progress.vibrationOn)
			return;
		if (duration < 0) {
			this.canvas.display.vibrate(10);
			return;
		}
		if (duration > 3000) {
			this.canvas.display.vibrate(3000);
			return;
		}
		this.canvas.display.vibrate(duration);
		return;
	}
}
