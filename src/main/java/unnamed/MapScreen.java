package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.calmetix.hammerhunt.HammerGame;

/**
 * The map screen, where the player chooses which level to play next.
 */
public final class MapScreen extends Screen {
    // the main midlet
    private HammerGame game;
    // Reference for the current progress in the game
    private GameProgress gameProgress;
    // Level that the player is currently at
    private byte levelRef;
    // The level after the current level
    private byte nextLevel;
    // Selected level (cursor position on the map)
    private volatile byte nodeRef;
    // Stage of the level the player is currently at
    private byte currentStage;
    // requested state of the screen
    private volatile Byte state;
    private volatile Byte newState;
    private Byte theOtherState;
    private Byte oldState;
    //state of the screen..
    private byte stateRef;
    private byte stateWithNew;

    // y of the HUD button row and x of the next button
    private int buttonRowY;
    private int nextButtonX;
    // map coordinates of the levels and of the stage markers
    private static int nodeX[];
    /**
     * X coordinates. Entries 0..29 are the levels and 30..34 the stage markers that refreshCursor
     * uses. The length is kept for clampIndex.
     */
    private static byte nodeXCount = (byte) (nodeX = new int[] {136, 145, 156, 167, 180,
            91, 94, 87, 75, 63,
            79, 92, 104, 110, 103,
            32, 47, 56, 59, 55,
            144, 159, 174, 189, 204,
            187, 177, 172, 175, 186,
            173, 66, 86, 72,
            195
    }).length;
    private static int nodeY[];
    /**
     * Y coordinates, aligned entry by entry with nodeX. Both arrays must stay 35 long.
     */
    private static byte nodeYCount = (byte) (nodeY = new int[] {87, 96, 102, 106, 107,
            84, 98, 109, 117, 124,
            162, 167, 175, 187, 198,
            164, 171, 185, 201, 216,
            237, 233, 232, 232, 234,
            179, 168, 153, 139, 128,
            118, 140, 195, 225, 216
    }).length;
    // images for the main map, the player, the medals, the trophy and  the 
    // hud. 
    private Image map;
    private Image baloon;
    private int balloonHeight;
    private int balloonWidth;
    private Image hudBottom;
    private Image hgraj;
    private Image hnext;
    private int nextButtonHeight;
    private int nextButtonWidth;
    private Image mDiamond;
    private Image mGold;
    private Image mSilver;
    private Image mBronze;
    private Image mNone;
    private int medalHeight;
    private int medalWidth;
    private Image star;
    private Image trophy;
    // command selected on the map
    private volatile byte playerCommand;
    private int hudY;
    private int starX;
    private int starY;
    // Last dialog passed to the dialog view
    private Dialog lastDialog;
    // Hit radius around a level node on the map
    private int nodeHitRadius;
    private long waitStart;
    // if the last level of the campaign has been played
    private boolean campaignFinished;
    // time before the trophy is hidden
    private long trophyTime;
    // Position of the player on the map
    private volatile int pX;
    private volatile int pY;
    // Player offset from the upper corner of the image.
    private int balloonAnchorX;
    private int balloonAnchorY;
    // If the player is dragging the icon on the map
    private boolean dragging;
    // If the player is holding on the icon on the map
    private boolean holding;
    // Last pointer position while dragging.
    private int dX;
    private int dY;
    // whether the assist dialog has already been shown once
    private boolean clickedSelectLevel = false;
    // The level that the player wants to attack next
    private byte reqLevel;

    /**
     * Changes the state of the map to the given state.
     *
     * @param s The new state of the map
     */
    private void setState(byte s) {
        this.state = new Byte(s);
        this.newState = new Byte(s);
    }
    
    /**
     * Updates the state of the map with the newState if a new state has been
     * requested.
     *
     * @return true if a new state is available. false if not
     */
    private boolean updateState() {
        Byte requested = this.newState;
        // This is an identity test, not a value test. setState always creates a new Byte, so every
        // call counts as one new request, even when it repeats the current value. Input handlers
        // consume requests through newState/oldState, and update() keeps its own pair, so each
        // side sees each request once.
        if (this.oldState != requested) {
            this.oldState = requested;
            this.stateWithNew = requested;
            return true;
        }
        return false;
    }

    /**
     * Constructor of the new MapScreen. It loads and references all the objects
     * that are necessary for the map and sets the current position of the
     * player.
     *
     * @param canvas The game canvas, which holds the MIDlet.
     */
    public MapScreen(DialogConstants canvas) {
        super(canvas);
        game = (HammerGame) canvas.midlet;
        gameProgress = game.progress;
        levelRef = gameProgress.currentLevel;
        // The next level, capped at 29 so that the last level points at itself.
        nextLevel = levelRef != 29 ? (byte) (levelRef + 1) : levelRef;
        // True only with hearts left, on level 29, after it has been played. It also marks the
        // progress as finished.
        campaignFinished = (gameProgress.hasHearts()) && levelRef == 29 && gameProgress.isPlayed(levelRef);
        if (campaignFinished) {
            gameProgress.finished = true;
        }
        currentStage = GameProgress.stageOf(levelRef);

        final MapScreen me = this;
        map = HammerGame.loadImage("map");
        me.baloon = HammerGame.loadImage("baloon");
        me.hudBottom = HammerGame.loadImage("mapHudBtm");
        me.hgraj = HammerGame.loadImage("mapHudButGraj");
        me.hnext = HammerGame.loadImage("mapHudButNext");
        me.mDiamond = HammerGame.loadImage("mapMedalD");
        me.mGold = HammerGame.loadImage("mapMedalG");
        me.mSilver = HammerGame.loadImage("mapMedalS");
        me.mBronze = HammerGame.loadImage("mapMedalB");
        me.mNone = HammerGame.loadImage("mapMedalN");
        me.star = HammerGame.loadImage("mapWybPl");
        // The trophy is loaded only for the end of the campaign. Elsewhere it stays null and the
        // draw code skips it.
        if (me.campaignFinished && me.trophy == null) {
            me.trophy = HammerGame.loadImage("trophy");
        }
        balloonHeight = baloon.getHeight();
        balloonWidth = baloon.getWidth();
        medalHeight = mNone.getHeight();
        medalWidth = mNone.getWidth();
        // Example: for a 30x24 medal, 30 >> 1 = 15 and 15 * 12 / 10 = 18, so clicks up to 17
        // pixels from a node in each axis hit it.
        nodeHitRadius = (Math.max(medalHeight, medalWidth) >> 1) * 12 / 10;
        hudY = 400 - hudBottom.getHeight();
        nextButtonHeight = hnext.getHeight();
        nextButtonWidth = hnext.getWidth();
        // Centres the star on x = 120, the middle of the 240-pixel-wide screen.
        starX = 120 - (star.getWidth() >> 1);
        starY = 25 - (star.getHeight() >> 1);
        // The balloon's anchor is centred horizontally and sits 4 pixels above three quarters of
        // its height. A 40x48 balloon gives (20, 32).
        balloonAnchorX = balloonWidth >> 1;
        balloonAnchorY = balloonHeight * 3 / 4 - 4;
        // Top of the 42-pixel button row, centred in the HUD and moved down 4. Example: a 60-pixel
        // HUD gives 340, then (400 - 340 - 42) >> 1 = 9, so the row spans 353..394.
        this.buttonRowY = hudY + ((400 - hudY - 42) >> 1) + 4;
        // Left edge of the next button's hit area, which runs 44 pixels wide, from 186 to 229.
        this.nextButtonX = 186;
        refreshCursor();
        // Set next state to display icon
        setState((byte) 10);
    }

    /**
     * Checks which dialog has been shown and performs the action for the
     * selected button.
     */
    public final void handleEvent(Object event) {
        Dialog cur = this.game.activeDialog;
        short dialog = cur.id;
        int button = cur.getSelectedButton();
        Dialog nextDialog = null;
        switch (dialog) {
            case 1001:
                switch (button) {
                    case 0:
                        game.showDialog((short) 1002);
                        nextDialog = DialogConstants.defaultDialog;
                        break;
                    case 1:
                        game.restoreProgress();
                        refreshCursor();
                        game.setPendingAction(102);
                        break;
                }
                break;
            case 1002:
                switch (button) {
                    case 1:
                        game.commitProgress();
                        refreshCursor();
                        game.setPendingAction(102);
                        break;
                }
                break;
            case 2000:
                switch (button) {
                    case 0:
                        if (gameProgress.hasSavedPosition()) {
                            game.savedLevel = (byte) (gameProgress.lastAskedLevel + 1);
                            game.showDialog((short) 1001);
                        } else {
                            game.showDialog((short) 1002);
                        }
                        nextDialog = DialogConstants.defaultDialog;
                        break;
                    case 1:
                        refreshCursor();
                        game.setPendingAction(3);
                        break;
                }
                break;
            case 2010:
                switch (button) {
                    case 0:
                        game.dialogId = dialog;
                        game.askConfirm(20100);
                        nextDialog = DialogConstants.defaultDialog;
                        break;
                }
                break;
            case 2011:
                switch (button) {
                    case 0:
                        game.dialogId = dialog;
                        game.askConfirm(20110);
                        nextDialog = DialogConstants.defaultDialog;
                        break;
                    case 1:
                        game.lastSavedLevel = (byte) (gameProgress.lastAskedLevel + 1);
                        game.showDialog((short) 2012);
                        nextDialog = DialogConstants.defaultDialog;
                        break;
                }
                break;
            case 2012:
                switch (button) {
                    case 0:
                        game.dialogId = dialog;
                        game.askConfirm(20110);
                        nextDialog = DialogConstants.defaultDialog;
                        break;
                    case 1:
                        game.restoreProgress();
                        game.setPendingAction(102);
                        break;
                }
                break;
            //LEVEL COVERED
            case 2020:
                switch (button) {
                    case 0:
                        // Level states 21 and 31 ask confirmation 10200. States 22..24 and 32..34
                        // ask 10201. Any other state just closes the dialog.
                        switch (gameProgress.levelStates[levelRef]) {
                            case 21:
                            case 31:
                                game.dialogId = dialog;
                                game.askConfirm(10200);
                                nextDialog = DialogConstants.defaultDialog;
                                break;
                            case 22:
                            case 32:
                            case 23:
                            case 33:
                            case 24:
                            case 34:
                                game.dialogId = dialog;
                                game.askConfirm(10201);
                                nextDialog = DialogConstants.defaultDialog;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1: {
                        byte curLevel = levelRef;
                        // The level is uncovered and saved only if it actually was covered.
                        if (gameProgress.isCovered(curLevel)) {
                            gameProgress.levelStates[curLevel] = GameProgress.uncover(gameProgress.levelStates[curLevel]);
                            game.saveGame();
                        }
                        break;
                    }
                }
                break;
            case 2030:
                switch (button) {
                    case 0:
                        game.dialogId = dialog;
                        game.askConfirm(20300);
                        nextDialog = DialogConstants.defaultDialog;
                        break;
                    case 1:
                        selectLevel(game.targetLevel);
                        break;
                }
                break;
            case 2031:
                switch (button) {
                    case 0:
                        game.showDialog((short) 2032);
                        nextDialog = DialogConstants.defaultDialog;
                        break;
                }
                break;
            case 2032:
                switch (button) {
                    case 0:
                        // Unlike the other cases, the stored id is 2033, so a "no" reopens 2033
                        // rather than 2032.
                        game.dialogId = 2033;
                        game.askConfirm(20330);
                        nextDialog = DialogConstants.defaultDialog;
                        break;
                    case 1:
                        selectLevel(game.assistLevel);
                        break;
                }
                break;
            case 2033:
                switch (button) {
                    case 0:
                        game.dialogId = dialog;
                        game.askConfirm(20330);
                        nextDialog = DialogConstants.defaultDialog;
                        break;
                    case 1:
                        selectLevel(game.assistLevel);
                        break;
                }
                break;
            case 2034:
                switch (button) {
                    case 0:
                        game.dialogId = dialog;
                        game.askConfirm(20340);
                        nextDialog = DialogConstants.defaultDialog;
                        break;
                    case 1:
                        selectLevel(game.returnLevel);
                        break;
                }
                break;
            // stage finished and autosaved
            case 2040:
                switch (button) {
                    case 0:
                        updateState();
                        // Confirming the end-of-stage dialog resumes the move kept in reqLevel,
                        // but only while tryEnter's state 14 is current.
                        if (stateWithNew == 14) {
                            applyPending();
                        }
                        break;
                }
                break;
            case 2041:
                switch (button) {
                    case 0:
                        game.dialogId = dialog;
                        game.askConfirm(20410);
                        nextDialog = DialogConstants.defaultDialog;
                        break;
                }
                break;
            default:
                break;
        }
        // A null nextDialog means no follow-up dialog was opened. The dialog is dismissed and any
        // action queued above runs now.
        if (nextDialog == null) {
            updateState();
            if (this.stateWithNew == 13) {
                refreshCursor();
            }
            game.dismissDialog();
            if (game.hasPendingAction()) {
                game.runPendingAction();
                return;
            }
        } else if (nextDialog != DialogConstants.defaultDialog) {
            if (nextDialog == null) {
                game.dismissDialog();
            }
        }

    }

    /**
     * Handles the result of a confirmation.
     *
     * @param selection the action.
     */
    public final void onResult(boolean selection) {
        // This always passes 0 as the caller, so no case below applies and only the closing steps
        // at the end run.
        applyResult(0, selection);
    }

    /**
     * Checks which confirmation has been answered and either applies it or
     * shows the previous dialog again.
     *
     * @param callerDialog the confirmation that asked for the result
     * @param selection If the user has selected yes or no
     */
    public final void applyResult(int callerDialog, boolean selection) {
        short result;
        result = game.dialogId;
        // dialogId is read before both ids are cleared. A "no" answer below reopens that dialog
        // through requestDialog.
        game.savedDialogId = 0;
        game.dialogId = 0;
        Dialog nextDialog = null;
        switch (callerDialog) {
            case 0:
                break;
            case 10200:
                if (selection) {
                    byte curLevel = levelRef;
                    gameProgress.addCoins(LevelData.medalBonus((byte) 30, curLevel));
                    gameProgress.levelStates[curLevel] = 30;
                    game.saveGame();
                } else {
                    game.requestDialog(result);
                    nextDialog = DialogConstants.defaultDialog;
                }
                break;
            case 10201:
                if (selection) {
                    byte curLevel = levelRef;
                    gameProgress.addCoins(LevelData.medalBonus((byte) 31, curLevel));
                    gameProgress.levelStates[curLevel] = 31;
                    game.saveGame();
                } else {
                    game.requestDialog(result);
                    nextDialog = DialogConstants.defaultDialog;
                }
                break;
            case 20100:
            case 20110:
                if (selection) {
                    byte curLevel = levelRef;
                    // At least 2 heart slots, then 2 hearts in them. The level then takes state 40.
                    if (gameProgress.heartSlots < 2) {
                        gameProgress.setHeartSlots(2);
                    }
                    gameProgress.setHearts(2);
                    gameProgress.levelStates[curLevel] = 40;
                    game.saveGame();
                } else {
                    game.requestDialog(result);
                    nextDialog = DialogConstants.defaultDialog;
                }
                break;
            case 20300:
                if (selection) {
                    //selected level
                    byte curLevel = game.targetLevel;
                    gameProgress.addCoins(0);
                    LevelData.medalBonus((byte) 31, curLevel);
                    gameProgress.levelStates[curLevel] = 31;
                    game.saveGame();
                    applyPending();
                } else {
                    game.requestDialog(result);
                    nextDialog = DialogConstants.defaultDialog;
                }
                break;
            case 20330:
                if (selection) {
                    //assisted level
                    byte curLevel = game.assistLevel;
                    gameProgress.addCoins(0);
                    LevelData.medalBonus((byte) 31, curLevel);
                    gameProgress.levelStates[curLevel] = 31;
                    game.saveGame();
                    applyPending();
                } else {
                    game.requestDialog(result);
                    nextDialog = DialogConstants.defaultDialog;
                }
                break;
            case 20340:
                if (selection) {
                    //return level
                    byte curLevel = game.returnLevel;
                    gameProgress.addCoins(0);
                    LevelData.medalBonus((byte) 31, curLevel);
                    gameProgress.levelStates[curLevel] = 31;
                    game.saveGame();
                    applyPending();
                } else {
                    game.requestDialog(result);
                    nextDialog = DialogConstants.defaultDialog;
                }
                break;
            case 20410:
                if (selection) {
                    byte curLevel = game.completedLevel;
                    gameProgress.acceptedLevel = curLevel;
                    gameProgress.lastAskedLevel = curLevel;
                    game.saveGame();
                    game.backupProgress();
                } else {
                    game.requestDialog(result);
                    nextDialog = DialogConstants.defaultDialog;
                }
                break;
            default:
                break;
        }
        if (nextDialog == null) {
            updateState();
            if (this.stateWithNew == 13) {
                refreshCursor();
            }
            game.closeDialog();
            if (game.hasPendingAction()) {
                game.runPendingAction();
                return;
            }
        } else if (nextDialog != DialogConstants.defaultDialog) {
            if (nextDialog == null) {
                game.closeDialog();
            }
        }
    }

    /**
     * Handles the keys from the handset, to move to other icons and enter the
     * level
     *
     * @param what What action was performed on the key
     * @param key The key that was pressed
     *
     * @return always false
     */
    public final boolean handleKey(int what, int key) {
        updateState();

        // In states 10, 12 and 14 keys are ignored. Input resumes in state 13.
        switch (this.stateWithNew) {
            case 10:
            case 12:
            case 14:
                return false;
        }
        switch (what) {
            // Keycodes -7, -6 and -5 map to next, previous and play, and -1..-4 to the star. The
            // characters '#', '0'..'9', '*' and any other key clear the command.
            case 0: {
                switch (key) {
                    case -7:
                        playerCommand = 3;
                        break;
                    case -6:
                        playerCommand = 1;
                        break;
                    case -5:
                        playerCommand = 2;
                        break;
                    case -4:
                    case -3:
                    case -2:
                    case -1:
                        playerCommand = 9;
                        break;
                    case 35:
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                        playerCommand = -128;
                        break;
                    case 42:
                        playerCommand = -128;
                        break;
                    default:
                        playerCommand = -128;
                        break;
                }
                if (playerCommand != -128) {
                    handleTap();
                }
            }
            break;
            case 1:
                playerCommand = -128;
                break;
        }
        return false;
    }

    /**
     * Handles the clicks from the screen. It changes the position of the
     * player<br> when the pointer is dragged over the screen. When the pointer
     * is pressed, the<br> command under it is remembered. When it is released
     * on the same command, the<br> action is performed.
     *
     * @param what What action was performed on pointer
     * @param x The x position of the pointer
     * @param y The y position of the pointer
     * @return always false
     */
    public final boolean handlePointer(int what, int x, int y) {
        updateState();

        switch (this.stateWithNew) {
            case 10:
            case 12:
            case 14:
                return false;
        }
        switch (what) {
            case 0:
                holding = false;
                playerCommand = hitTest(x, y);
                break;
            case 1:
                // A drag moves the balloon only if the press landed on it; hitTest sets holding.
                // The first move event only records the anchor, so the balloon does not jump.
                if (holding) {
                    if (!dragging) {
                        dragging = true;
                        dX = x;
                        dY = y;
                    } else {
                        // Example: with the anchor at (100, 150) and the pointer now at (107,
                        // 146), the balloon moves by (+7, -4) and the anchor becomes (107, 146).
                        int dX2 = x - dX;
                        int dY2 = y - dY;
                        pX += dX2;
                        pY += dY2;
                        dX = x;
                        dY = y;
                    }
                }
                break;
            case 2: {
                if (!dragging) {
                    if (playerCommand != -128) {
                        byte curDown = playerCommand;
                        byte curDowns = hitTest(x, y);
                        // A tap counts only when the release hits the same command as the press,
                        // so sliding off a button cancels it.
                        if (curDowns == curDown) {
                            handleTap();
                        }
                    }
                } else {
                    // After a drag the release point is ignored and the balloon's own position
                    // decides the target. Because dragging is still true here, hitTest can also
                    // return the hidden spot.
                    playerCommand = hitTest(pX, pY);
                    if (playerCommand != -128) {
                        handleTap();
                    }
                    // Cleared only after handleTap, which reads dragging to choose the drop
                    // behaviour.
                    dragging = false;
                    holding = false;
                    // Whatever the drop did, the balloon snaps back onto the selected node.
                    pX = nodeX[HammerGame.clampIndex(nodeRef, nodeXCount)];
                    pY = nodeY[HammerGame.clampIndex(nodeRef, nodeYCount)];
                }
                playerCommand = -128;
            }
            break;
        }
        return false;
    }

    /**
     * Processes the update signals sent by the main midlet, after the super
     * class had the chance to process them.
     *
     * @param message The message sent by the main midlet
     *
     * @return If the message is a known message from this screen
     */
    public final boolean handleMessage(Object message) {
        if (!super.handleMessage(message)) {
            // notifyAll must be called inside a synchronized block on the same object, or it
            // throws IllegalMonitorStateException.
            if (message == HammerGame.pauseLock) {
                synchronized (HammerGame.pauseLock) {
                    HammerGame.pauseLock.notifyAll();
                }
                return true;
            }
            if (message == HammerGame.resultLock) {
                System.gc();
                Dialog curDialog = game.pendingDialog;
                // The dialog view is handed a dialog only when it differs from the last one.
                // dialogVisible is cleared either way.
                if (lastDialog != curDialog) {
                    lastDialog = curDialog;
                    game.activeDialog = curDialog;
                    dialogView.setDialog(game.activeDialog);
                }
                dialogView.dialogVisible = false;
                return true;
            }
            if (message == HammerGame.actionLock) {
                game.saveGame();
                return true;
            }
            if (message == HammerGame.resumeLock) {
                // Starts the end-of-stage choice for the stage of the current level.
                startChoice(currentStage);
                return true;
            }
        }
        return false;
    }

    /**
     * Cleans up the map and nullifies the member variables that can be reloaded
     * later on.
     */
    public final void releaseImages() {
        // game is cleared as well, and every handler uses it, so nothing else may run on this
        // screen afterwards.
        map = null;
        baloon = null;
        mDiamond = null;
        mGold = null;
        mSilver = null;
        mBronze = null;
        mNone = null;
        star = null;
        trophy = null;

        state = null;
        newState = null;
        theOtherState = null;
        oldState = null;
        lastDialog = null;
        game = null;
    }

    /**
     * Update the window. It does the following things : * checks if the state
     * has changed * calculates the next state of the screen * draws the
     * background * draws the current state
     */
    public final boolean update() {
        try {
            /** ********************* CANVAS CONTROL ********************* */
            // if the state has changed check the new state and do any 
            // initialisation
            final MapScreen me = this;
            
            //check state..
            boolean stateChanged = false;
            Byte requested = me.state;
            // This is the same identity test as updateState, but on the pair the frame loop owns.
            // The entry actions below therefore run only on the first frame after a setState call.
            if (me.theOtherState != requested) {
                me.theOtherState = requested;
                me.stateRef = requested;
                // remember there was state change
                stateChanged = true;
            }

            byte curState = me.stateRef;
            if (stateChanged) {
                // Entry actions. State 12 starts the one-second wait and, at the end of the
                // campaign, restarts the five-second trophy timer. State 13 shows whichever dialog
                // the current progress calls for.
                switch (curState) {
                    case 12:
                        me.waitStart = me.tick;
                        // set the trophy timer for new end of game
                        if (me.campaignFinished) {
                            me.resetTimer();
                        }
                        break;
                    case 13:
                        if (me.gameProgress.hasHearts()) {
                            if (me.gameProgress.isPlayed(me.levelRef)) {
                                //if level is covered, then display info dialog
                                if (me.gameProgress.isCovered(me.levelRef)) {
                                    me.game.showDialog((short) 2020);
                                    // a completed stage that unlocks the next one
                                } else if (me.canUnlock(me.currentStage)) {
                                    me.game.notifyResume();
                                } else if (me.levelRef == me.gameProgress.acceptedLevel ||
                                        me.levelRef == me.gameProgress.lastAskedLevel) {
                                    //do nothing
                                } else {
                                    me.game.completedLevel = (me.levelRef);
                                    me.game.completedStage = (me.currentStage);
                                    me.game.showDialog((short) 2041);
                                }
                            }
                        } else {
                            me.game.showDialog((short) 2010);
                        }
                        break;
                }
            }
            // Per-frame transitions. State 10 becomes 12 on the next frame. State 12 becomes 13
            // once more than 1000 ms have passed since it began. States 13 and 14 stay until
            // something else calls setState.
            switch (curState) {
                case 10:
                    me.setState((byte) 12);
                    break;
                case 12:
                    // The long difference is cast to int before the compare, so this only holds
                    // for gaps below about 24 days.
                    if ((int) (me.tick - me.waitStart) > 1000) {
                        me.setState((byte) 13);
                    }
                    break;
            }
            // draw the map
            graphics.translate(0, 0);
            boolean drawTrophy;

            if (this.campaignFinished && me.gameProgress.hasHearts()) {
                if (me.trophyTime == Long.MIN_VALUE) {
                    me.resetTimer();
                }
                // The trophy replaces the whole map until trophyTime, five seconds after the last
                // reset.
                drawTrophy = me.tick < me.trophyTime;
            } else {
                drawTrophy = false;
            }
            if (drawTrophy) {
                // end of the campaign: show the trophy
                if (me.trophy != null) {
                    me.graphics.drawImage(me.trophy, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                // fill the background with black color.
                final int color = me.graphics.getColor();
                me.graphics.setColor(0);
                me.graphics.fillRect(0, 0, 240, 400);
                me.graphics.setColor(color);
                if (me.map != null) {
                    me.graphics.drawImage(me.map, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                if (me.gameProgress.hasHearts()) {
                    //go through whole campaign
                    for (byte i = 0; i < 30; i++) {
                        //check if you should display 
                        if (me.isPulsing() && me.isTimeSlot(i)) {
                            //if level is not yet unblocked and is next to the current one
                            if (!me.gameProgress.isPlayed(i) && i == me.nextLevel
                                    //and current one is complete    
                                    && me.gameProgress.isPlayed(me.levelRef)) {
                                me.drawNode(me.nextLevel);
                            }
                        } else if (me.gameProgress.isPlayed(i)) {
                            me.drawLevel(i);
                        }
                    }

                } else {
                    //go through whole campaign
                    for (byte i = 0; i < 30; i++) {
                        //check if you should display 
                        if (me.isPulsing() && me.isTimeSlot(i)) {
                            //if level is played draw a level, otherwise a node sign
                            if (me.gameProgress.isPlayed(i)) {
                                me.drawLevel(i);
                            } else {
                                me.drawNode(i);
                            }
                        }
                    }
                }
                // draw the HUD at the bottom
                if (me.hudBottom != null) {
                    me.graphics.drawImage(me.hudBottom, 0, me.hudY, Graphics.TOP | Graphics.LEFT);
                }
                //draw button image according to the selected command
                switch (me.playerCommand) {
                    // The previous button reuses the next image, drawn with transform 2, which is
                    // the mirror transform in the MIDP Sprite constants.
                    case 1: //selecting the button prev
                        if (me.hnext != null) {
                            me.graphics.drawRegion(me.hnext, 0, 0, me.nextButtonWidth, me.nextButtonHeight, 2, 19, 369, Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                    case 2: //selecting the button graj
                        if (me.hgraj != null) {
                            me.graphics.drawImage(me.hgraj, 93, 365, Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                    case 3: //selecting the button next
                        if (me.hnext != null) {
                            me.graphics.drawImage(me.hnext, 198, 369, Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                }
                
                //the play button pulses when no hearts are left
                if (!me.gameProgress.hasHearts() && me.isPulsing() && me.hgraj != null) {
                    me.graphics.drawImage(me.hgraj, 93, 365, Graphics.TOP | Graphics.LEFT);
                }

                //blink the star button while hearts are left
                if (!me.gameProgress.hasHearts() ||
                        (me.tick % 1000) / 333 % 2
                        != 0) {
                } else {
                    if (me.star != null) {
                        me.graphics.drawImage(me.star, me.starX, me.starY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // calculate the corner of the image and draw the player icon
                final int posX = me.pX - me.balloonAnchorX;
                final int posY = me.pY - me.balloonAnchorY;
                if (me.baloon != null) {
                    me.graphics.drawImage(me.baloon, posX, posY, Graphics.TOP | Graphics.LEFT);
                }
            }
            graphics.translate(0, 0);
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Simple method to draw a default node sign
     *
     * @param l The level to draw the node at
     */
    private void drawNode(byte l) {
        Image image;
        if ((image = mNone) != null) {
            // Centres the medal on the node by subtracting half its width and height.
            graphics.drawImage(image, nodeX[HammerGame.clampIndex(l, nodeXCount)] - (medalWidth >> 1),
                    nodeY[HammerGame.clampIndex(l, nodeYCount)] - (medalHeight >> 1),
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the medal image of a level according to its state
     *
     * @param i The level to draw
     */
    private void drawLevel(byte i) {
        Image image;
        Image image3;
        // A covered level always shows the plain node. Otherwise 30 is Diamond, 31 gold, 32 silver
        // and 33 bronze, and every other state shows the plain node.
        if (!this.gameProgress.isCovered(i)) {
            Image image2;
            switch (this.gameProgress.levelStates[i]) {
                case 0:
                case 10:
                case 40:
                    image2 = mNone;
                    break;
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                    image2 = mNone;
                    break;
                case 30:
                    image2 = mDiamond;
                    break;
                case 31:
                    image2 = mGold;
                    break;
                case 32:
                    image2 = mSilver;
                    break;
                case 33:
                    image2 = mBronze;
                    break;
                case 34:
                    image2 = mNone;
                    break;
                default:
                    image2 = mNone;
                    break;
            }
            image3 = image2;
        } else {
            image3 = mNone;
        }
        if ((image = image3) != null) {
            graphics.drawImage(image, nodeX[HammerGame.clampIndex(i, nodeXCount)] -
                    (medalWidth >> 1),
                    nodeY[HammerGame.clampIndex(i, nodeYCount)] -
                    (medalHeight >> 1),
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Checks if currently the map is pulsing
     *
     * @return If the pulsing images should be shown
     */
    private boolean isPulsing() {
        switch (this.stateRef) {
            case 10:
            case 12:
            case 14:
                return false;
        }

        final MapScreen me = this;
        // This is true during the first 900 ms of every 4500 ms cycle. For example, a time of 9500
        // gives 9500 % 4500 = 500, and 500 / 900 = 0, so the map pulses. A time of 10400 gives
        // 1400 / 900 = 1, so it does not.
        return me.tick % 4500L / 900L % 5L == 0L;
    }

    /**
     * Checks if the image should be drawn according to the current time
     *
     * @param i The level number to draw at
     *
     * @return If the level should be shown
     */
    private boolean isTimeSlot(byte i) {
        final MapScreen me = this;
        // Each level owns one 30 ms slot of every 900 ms. For example, a time of 4530 gives 4530 %
        // 900 = 30, and 30 / 30 = 1, so only level 1 matches. The final % 30 never changes the
        // result, because the quotient is already 0..29.
        return me.tick % 900L / 30L % 30L == i;
    }

    /**
     * Checks which item of the map is at the given point.
     *
     * @param x The x coordinate of the point
     * @param y The y coordinate of the point
     * @return the command linked to the point, or -128 if no item is there.
     */
    private byte hitTest(int x, int y) {
        final MapScreen me = this;
        // The point must lie inside the canvas and inside the 240x400 layout.
        if (x < 0 || y < 0 || x > me.screenWidth || y > me.screenHeight) {
            return -128;
        }
        // test if areas that not belong to the map are touched
        if (x < 0 || y < 0 || x > 240 || y > 400) {
            return -128;
        }
        // the star button
        if (y >= me.starY &&
                y <= me.starY + me.star.
                getHeight()) {
            if (x >= me.starX &&
                    x <= me.starX +
                    me.star.
                    getWidth()) {
                return 9;
            }
        }
        if (y < 50) {
            return -128;
        }
        final int opt;
        // The map area is y 50..269. Anything that is neither the map nor the HUD row hits
        // nothing.
        if (y < 270) {
            opt = 1;
        } else if (y >= me.buttonRowY &&
                y < me.buttonRowY +
                42) {
            opt = 2;
        } else {
            return -128;
        }
        switch (opt) {

            case 2:
                //represents the commands
                if (x < 9) {
                    break;
                } else if (x < 53) {
                    return 1;
                } else if (x < 77) {
                    break;
                } else if (x < 162) {
                    return 2;
                } else if (x < me.nextButtonX) {
                    break;
                } else if (x < me.nextButtonX + 44) {
                    return 3;
                } else {
                    break;
                }
            default:
                // represents the levels
                if (x >= 20) {
                    if (x < 220) {         //check if the clicked point is the balloon
                        if (x > me.pX - me.balloonAnchorX &&
                                x < me.pX - me.balloonAnchorX + me.balloonWidth) {
                            if (y > me.pY - me.balloonAnchorY &&
                                    y < me.pY - me.balloonAnchorY + me.balloonHeight) {
                                me.holding = true;
                            }
                        } else {
                            me.holding = false;
                        }
                        //check if the click is on the level icon
                        byte level = -128;
                        // The hit box is a square of ±(nodeHitRadius - 1) pixels around each node. Where
                        // boxes overlap, the lower level index wins.
                        for (byte i = 0; i < 30; i++) {
                            if (Math.abs(x - nodeX[HammerGame.clampIndex(i, nodeXCount)]) < me.nodeHitRadius &&
                                    Math.abs(y - nodeY[HammerGame.clampIndex(i, nodeYCount)]) < me.nodeHitRadius) {
                                level = i;
                                break;
                            }
                        }
                        if (level != -128) {
                            // Levels come back as 50..79 so they cannot collide with the button
                            // commands 1, 2, 3, 9 and 11. handleTap subtracts the 50 again.
                            return (byte) (level + 50);
                        } else if (me.dragging) {
                            // hidden spot mirrored from level 27
                            final int px = (nodeX[25] + nodeX[29]) >> 1;
                            final int hx = px + Math.abs(px - nodeX[HammerGame.clampIndex(27, nodeXCount)]);
                            final int hy = nodeY[HammerGame.clampIndex(27, nodeYCount)];
                            if (Math.abs(x - hx) < me.nodeHitRadius &&
                                    Math.abs(y - hy) < me.nodeHitRadius) {
                                return 11;
                            }
                        }
                    }
                }
        }
        return -128;
    }

    /**
     * Performs the action of the current player command
     */
    private void handleTap() {
        switch (playerCommand) {
            case 1:
                moveCursor(-1);
                break;
            case 2:
                tryEnter(nodeRef);
                break;
            case 3:
                moveCursor(1);
                break;
            case 9:
                game.showDialog((short) 2090);
                break;
            case 11:
                game.showDialog((short) 2000);
                break;
            default:
                // No command, -128, wraps here: (byte)(-128 - 50) is 78. That fails the <= 29 test
                // and is ignored. Only 50..79 select a level.
                byte levelSel = (byte) (playerCommand - 50);
                // does the level exists
                if (levelSel >= 0) {
                    if (levelSel <= 29) {
                        // Without a drag, the first tap selects a level and a second tap on the
                        // selected level enters it. After a drag, dropping on a different level
                        // selects and enters it at once. Dropping back on the selected level does
                        // nothing.
                        if (!dragging) {
                            // if the level is not yet selected
                            // then set the cursor to this level
                            if (levelSel != nodeRef) {
                                setCursor(levelSel);
                            } // or else attempt to enter the level.
                            else {
                                tryEnter(nodeRef);
                            }
                        } else if (levelSel != nodeRef) {
                            setCursor(levelSel);
                            tryEnter(nodeRef);
                        }
                    }
                }
        }
    }

    /**
     * Resets the trophy timer, so that the trophy is shown for five seconds
     * from now
     */
    private void resetTimer() {
        this.trophyTime = this.tick + 5 * 1000L;
    }

    /**
     * Gets the current level reached
     *
     * @return The level that the player is currently on
     */
    public final byte getCurrentLevel() {
        return levelRef;
    }

    /**
     * Selects level and marks it for progress saving. Then lets the game know
     * to start the battle from that level
     *
     * @param n the level to start the battle at
     */
    private void selectLevel(byte n) {
        // n must be 0..29. currentLevel is clamped, but levelStates[n] is indexed with n as given.
        // The level takes state 10 and maxLevel only grows.
        setCursor(n);
        if (n > 29) {
            gameProgress.currentLevel = 29;
        } else if (n < 0) {
            gameProgress.currentLevel = 0;
        } else {
            gameProgress.currentLevel = n;
        }
        gameProgress.levelStates[n] = 10;
        if (gameProgress.maxLevel < n) {
            gameProgress.maxLevel = n;
        }
        game.saveGame();
        // Queued, not run here. tryEnter and the dialog handlers run pending actions once they
        // finish.
        game.setPendingAction(101);
    }

    /**
     * Shows the message allowing the player to enter a level whose previous
     * levels are not yet played.
     *
     * @param l The level the player is trying to enter
     */
    private void prepareMedalChoice(byte l) {
        game.selectedLevel = (l);
        byte selected = game.selectedLevel;
        // target stays 0 when the level is reachable or no earlier unplayed level exists in its
        // stage. The first level of stage s is s * 5.
        byte target = 0;
        if (!canReach(selected)) {
            byte stage = GameProgress.stageOf(selected);
            byte last = GameProgress.lastLevelOf(stage);
            // first earlier level of the stage that is not played yet
            for (byte i = (byte) (stage * 5); i <= last; i++) {
                if (i < selected && !gameProgress.isPlayed(i)) {
                    target = i;
                    break;
                }
            }
        }
        game.targetLevel = target;
        game.showDialog((short) 2030);
    }

    /**
     * Shows the message allowing the player to complete the given stage.
     *
     * @param l The stage the player is trying to complete
     */
    private void prepareMedalSlot(byte l) {
        game.currentStage = (l);
        // assist stays 0 when the stage is already completed. In an open stage the search runs
        // from the end for a level without gold or Diamond. In a closed stage it finds the first
        // unplayed level.
        byte assist = 0;
        if (!isCompleted(l)) {
            byte first = (byte) (l * 5);
            byte last = GameProgress.lastLevelOf(l);
            if (gameProgress.isStageOpen(l)) {
                // last level of the stage without a gold or Diamond medal
                for (byte i = last; i >= first; i--) {
                    if (gameProgress.levelStates[i] != 31 && gameProgress.levelStates[i] != 30) {
                        assist = i;
                        break;
                    }
                }
            } else {
                // first level of the stage that is not played yet
                for (byte i = first; i <= last; i++) {
                    if (!gameProgress.isPlayed(i)) {
                        assist = i;
                        break;
                    }
                }
            }
        }
        game.assistLevel = assist;
        // The first request in this screen's life shows the intro 2031, which leads on to 2032.
        // Later requests go to 2033 directly.
        if (!clickedSelectLevel) {
            clickedSelectLevel = true;
            game.showDialog((short) 2031);
        } else {
            game.
                    showDialog((short) 2033);

        }
    }

    /**
     * Moves to the requested level.
     */
    private void applyPending() {
        moveTo(reqLevel);
    }

    /**
     * Move from current level to the level given as the parameter by displaying
     * necessary dialogs and changing the state of the map accordingly.
     *
     * @param l The level the player wishes to move to
     */
    private void moveTo(byte l) {
        // Decides by comparing the target with levelRef, and the target's stage with the current
        // stage. Only these cases act: a forward move, a backward move within the stage or into an
        // earlier stage, and re-entering the current level. The other combinations return without
        // change.
        byte curLevel = l;
        byte curStage;
        curStage = GameProgress.stageOf(levelRef);
        //check what stage is tried
        byte triedStage = GameProgress.stageOf(curLevel);
        int levelUp = 0;
        int levelDown = 0;
        int sameLevel = 0;
        
        
        if (curLevel > levelRef) {
            levelUp = 1;
        } else if (curLevel < levelRef) {
            levelDown = 1;
        } else {
            sameLevel = 1;
        }
        
        int stageUp = 0;
        int stageDown = 0;
        int sameStage = 0;
        
        if (triedStage > curStage) {
            stageUp = 1;
        } else if (triedStage < curStage) {
            stageDown = 1;
        } else {
            sameStage = 1;
        }        
        
        if (levelUp != 0 && sameStage != 0) {
            if (canReach(curLevel)) {
                selectLevel(curLevel);
                return;
            }
            prepareMedalChoice(curLevel);
            return;
        }
        if (levelUp != 0 && stageUp != 0) {
            // Walks from the current stage up to the target stage. An earlier stage that is not
            // completed stops the walk with the medal dialog. A completed one that can still be
            // unlocked stops it with the end-of-stage choice. A completed, already unlocked one
            // lets the walk go on.
            for (byte i = curStage; i <= triedStage; i++) {
                if (i < triedStage) {
                    // earlier stages have to be completed first
                    if (isCompleted(i)) {
                        if (canUnlock(i)) {
                            startChoice(i);
                            break;
                        }
                    } else {
                        this.prepareMedalSlot(i);
                        break;
                    }
                } else if (i > triedStage) {
                    break;
                } else {
                    // the tried stage: check if the level is one of the last five
                    boolean lCov = false;
                    // Equivalent to 25 <= curLevel <= 29.
                    for (byte k = 25; k <= 29; k++) {
                        if (k == curLevel) {
                            lCov = true;
                            break;
                        }
                    }
                    if (!lCov) {
                        if (canReach(curLevel)) {
                            selectLevel(curLevel);
                            return;
                        }
                        prepareMedalChoice(curLevel);
                        return;
                    }
                    // the last levels need all earlier levels Diamond or gold
                    boolean allDone = true;
                    // Levels 25..29 need every one of levels 0..24 played with gold (31) or Diamond
                    // (30). Otherwise dialog 2034 offers the first level that fails.
                    for (byte k = 0; k < 25; k++) {
                        if (!gameProgress.isPlayed(k) ||
                                (gameProgress.levelStates[k] != 31 && gameProgress.levelStates[k] != 30)) {
                            allDone = false;
                            break;
                        }
                    }
                    if (allDone) {
                        if (canReach(curLevel)) {
                            selectLevel(curLevel);
                            return;
                        }
                        prepareMedalChoice(curLevel);
                        return;
                    }
                    byte levelC = 0;
                    for (byte k = 0; k < 25; k++) {
                        if (!gameProgress.isPlayed(k) ||
                                (gameProgress.levelStates[k] != 31 && gameProgress.levelStates[k] != 30)) {
                            levelC = k;
                            break;
                        }
                    }
                    game.returnLevel = (levelC);
                    game.showDialog((short) 2034);
                    return;
                }
            }
            return;
        }
        if (levelUp != 0 && stageDown != 0) {
            return;
        }
        if (levelDown != 0 && sameStage != 0) {
            if (canReach(curLevel)) {
                selectLevel(curLevel);
                return;
            }
            prepareMedalChoice(curLevel);
            return;
        }
        if (levelDown != 0 && stageUp != 0) {
            return;
        }
        if (levelDown != 0 && stageDown != 0) {
            // Moving back into an earlier stage is gated by the stage of the current level, not of
            // the target.
            if (isCompleted(this.currentStage)) {
                if (canReach(curLevel)) {
                    selectLevel(curLevel);
                    return;
                }
                prepareMedalChoice(curLevel);
            } else {
                prepareMedalSlot(this.currentStage);
            }
            return;
        }
        if (sameLevel != 0 && sameStage != 0) {
            selectLevel(curLevel);
            return;
        }
        if (sameLevel  != 0 && stageUp != 0) {
            return;
        }
        if (sameLevel  != 0 && stageDown != 0) {
            return;
        }
    }

    /**
     * Used to attempt to enter the level, or inform the player that no
     * hearts are left.
     *
     * @param level The level the player is trying to enter
     */
    private void tryEnter(byte level) {
        updateState();

        switch(stateWithNew) {
            case 10:
            case 12:
            case 14:
                return;
        }

        if (this.gameProgress.hasHearts()) {
            setCursor(level);
            // State 14 is set before moveTo so input stays ignored while its dialogs are open.
            // reqLevel keeps the target so a later confirmation can repeat the same move through
            // applyPending.
            this.setState((byte) 14);
            this.reqLevel = (level);
            moveTo(level);
            // Runs the action that selectLevel queued, straight away.
            if (game.hasPendingAction()) {
                game.runPendingAction();
            }
        } else {
            game.showDialog((short) 2011);
        }
    }

    /**
     * Shows the 'end of stage' dialog.
     *
     * @param n The stage number
     */
    private void startChoice(byte n) {
        byte last = GameProgress.lastLevelOf(n);
        // Recording the stage's last level as unlocked makes canUnlock false for this stage from
        // now on, so the choice is offered once. An acceptedLevel of -1 means no level has been
        // accepted yet.
        gameProgress.lastUnlockedLevel = last;
        gameProgress.lastAskedLevel = levelRef;

        gameProgress.acceptedLevel = -1;
        game.saveGame();
        game.backupProgress();
        game.finishedStage = (n);
        game.showDialog((short) 2040);
    }

    /**
     * Changes the selected level on the map, clamped to the existing levels
     *
     * @param delta The difference between the current level, and the level
     * desired to move to
     */
    private void moveCursor(int delta) {
        // nodeRef + delta may be -1 or 30; setCursor clamps it.
        setCursor(nodeRef + delta);
    }

    /**
     * Move the cursor towards the selected position
     *
     * @param newPosition The new cursor position
     */
    private void setCursor(int newPosition) {
        if (newPosition > 29) {
            nodeRef = 29;
        } else if (newPosition < 0) {
            nodeRef = 0;
        } else {
            nodeRef = (byte) newPosition;
        }
        // Moving the cursor always snaps the balloon onto the node.
        pX = nodeX[HammerGame.clampIndex(nodeRef, nodeXCount)];
        pY = nodeY[HammerGame.clampIndex(nodeRef, nodeYCount)];
    }

    /**
     * Moves the cursor to the correct level on the map
     */
    private void refreshCursor() {
        // check if the current level has been played
        if (this.gameProgress.isPlayed(this.levelRef)) {
            //get current stage
            byte curStage = GameProgress.stageOf(this.levelRef);
            //check next stage
            byte nextStage = GameProgress.stageOf(this.nextLevel);
            // When the next level opens a new stage and the current stage lacks medals, nodeRef
            // still moves to the next level but the balloon stands on the current stage's marker
            // (entries 30..34). On level 29 the next level is 29 itself, so the cursor stays put.
            if (nextStage == curStage) {
                // if they are the same set next level
                setCursor(this.nextLevel);
            } else if (nextStage == curStage + 1) {
                // next stage is greater by one
                if (isCompleted(curStage)) {
                    // set next
                    setCursor(this.nextLevel);
                } else {
                    // set next, but place the player on the stage marker
                    setCursor(this.nextLevel);
                    switch (currentStage) {
                        case 0:
                            pX = nodeX[30];
                            pY = nodeY[30];
                            break;
                        case 1:
                            pX = nodeX[31];
                            pY = nodeY[31];
                            break;
                        case 2:
                            pX = nodeX[32];
                            pY = nodeY[32];
                            break;
                        case 3:
                            pX = nodeX[33];
                            pY = nodeY[33];
                            break;
                        case 4:
                            pX = nodeX[34];
                            pY = nodeY[34];
                            break;
                    }
                }
            }
        } else {
            // set current
            setCursor(this.levelRef);
        }
    }

    /**
     * Checks if the game can jump directly to that level
     *
     * @param n The level that should be checked
     *
     * @return True if can access, false if not
     */
    private boolean canReach(byte n) {
        byte curStage = GameProgress.stageOf(n);
        byte first = (byte) (curStage * 5);
        byte last = GameProgress.lastLevelOf(curStage);
        //is first level in the stage
        if (n == first) {
            return true;
        }
        if (this.gameProgress.isStageOpen(curStage)) {
            return true;
        }
        //Go through levels inside of the stage
        for (byte i = first; i <= last; i++) {
            // Every earlier level of the stage must be played. The target itself may be unplayed,
            // and a played target is reachable.
            if (i < n) {
                if (!this.gameProgress.isPlayed(i)) {
                    return false;
                }
            } else if (i == n) {
                if (!this.gameProgress.isPlayed(i)) {
                    if (this.gameProgress.isPlayed((byte) (i - 1))) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Checks if the stage has enough gold medals
     *
     * @param n The stage that should be checked
     *
     * @return True if completed, false if not
     */
    private boolean isCompleted(byte n) {
        // Only an open stage can count as completed. Example: with 3 medals required and states
        // 31, 32, 31, 31, 33, the count reaches 3 and the stage is completed. A single Diamond level
        // (30) sets the count to 5 and ends the loop.
        if (this.gameProgress.isStageOpen(n)) {
            //check how many medals are required
            byte required = LevelData.requiredGoldMedals[HammerGame.clampIndex(n, LevelData.stageCount)];

            byte curStage = (byte) (n * 5);
            byte last = GameProgress.lastLevelOf(n);
            byte gold = 0;
            for (byte i = curStage; i <= last; i++) {
                if (this.gameProgress.levelStates[i] == 31) {
                    gold++;
                } else if (this.gameProgress.levelStates[i] == 30) {
                    // a Diamond level counts as the whole stage
                    gold = 5;
                    break;
                }
            }
            if (gold >= required) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the stage is completed and its last level lies beyond the last
     * unlocked level
     *
     * @param n The stage that should be checked
     *
     * @return True if the next stage can be unlocked, false if not
     */
    private boolean canUnlock(byte n) {
        byte curStage = n;
        // A stage unlocks once: after startChoice records its last level, this returns false for
        // it.
        if (this.isCompleted(curStage)) {
            byte neededStage = GameProgress.lastLevelOf(curStage);
            if (neededStage > this.gameProgress.lastUnlockedLevel) {
                return true;
            }
        }
        return false;
    }
}
