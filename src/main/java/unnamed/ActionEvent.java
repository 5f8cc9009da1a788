package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.calmetix.hammerhunt.HammerGame;

/**
 * What occupies one of the nine holes. Kinds: 0-2 animals (bunny, cat, the world's third
 * animal); 3-5 coin stacks (bronze, silver, gold); bonuses 6 medkit, 7-14 the hammers of levels
 * 0-7, 15 heart, 16 big medkit, 17 hearts refill, 18 lock, 19 bomb, 20 watch, 21 gift, 22
 * surprise gift, 23 treasure chest; hazards 24 shield, 25 weakness, 26 skull, 27 thief, 28 mine,
 * 29 cobweb, every one but the skull held by an animal (carriedKind); 30 the block a lock power
 * puts on a hole.
 *
 * Life: appearing (state 0), up (4) and hiding (5) can be hit. State 2 is a short exit that
 * cannot be hit, so a hammer landing then counts as an empty hole. It ends in 1 (left unhit) or
 * 3 (caught); GameScreen records either and clears the hole on the frame it sees it. A block
 * stays up until it is smashed.
 */
public final class ActionEvent {
    private static final byte APPEARING = 0, LEFT = 1, LEAVING = 2, CAUGHT = 3, UP = 4, HIDING = 5;
    private static final int APPEAR_TIME = 300, HIDE_TIME = 300, LEAVE_TIME = 200;
    /** How long a cobweb holds the hammer, in game milliseconds. */
    private static final int WEB_TIME = 3000;

    private GameScreen screen;
    private final byte hole;
    public final byte kind;
    /** The animal (0-2) a hazard other than the skull is held by; 0 for everything else. */
    public final byte carriedKind;
    /** Coins in a coin stack (1-3, one per hit); 1 for everything else. Steps count in it. */
    public final int amount;
    /** The step that spawned this event, or LevelData.NO_STEP. */
    public final StepParams step;
    public byte state;
    /** Set when a surprise gift is caught: its hole is refilled from the rare list. */
    public boolean respawns;
    private byte hits;
    /** Time left in the current phase. */
    private int timer;
    private final int stayTime;
    /** State 2 ends in this state. */
    private byte endState;
    /** Coins a heart (15) or hearts refill (17) costs; 0 for other kinds. */
    private final int price;
    /** A hazard still shows what it holds: a mine or thief until it has struck, the rest always. */
    private boolean holding;
    /** Set while this event waits in state 2 for the answer to dialog 1074, asked in slotTick. */
    private boolean slotAsked;
    private long slotTick;

    public ActionEvent(GameScreen screen, byte hole, byte kind, StepParams step) {
        this.screen = screen;
        this.hole = hole;
        this.kind = kind;
        this.step = step;
        switch (kind) {
            case 3:
            case 4:
                amount = 1 + Trajectory.randomInt(3);
                break;
            default:
                amount = 1;
        }
        carriedKind = isHazard() && kind != 26 ? (byte) Trajectory.randomInt(3) : 0;
        holding = isHazard();
        switch (kind) {
            case 15:
                price = heartPrice();
                break;
            case 17:
                price = 3 * heartPrice();
                break;
            default:
                price = 0;
        }
        if (isBlock()) {
            state = UP;
            stayTime = 0;
        } else {
            state = APPEARING;
            timer = APPEAR_TIME;
            // Tougher events stay longer. Example: an animal needing 3 hits stays up 2200 ms.
            stayTime = 1000 + 400 * needed();
        }
        screen.stats.recordSpawn(this);
    }

    /** A random heart price: 500 to 3000 coins in steps of 250. */
    private static int heartPrice() {
        return 500 + 250 * Trajectory.randomInt(11);
    }

    /**
     * Coins a coin stack of the given kind and size is worth: 100 per bronze, 500 per silver and
     * 10000 per gold coin. Other kinds are worth nothing.
     */
    public static int scoreFor(byte code, int amount) {
        switch (code) {
            case 3:
                return 100 * amount;
            case 4:
                return 500 * amount;
            case 5:
                return 10000 * amount;
            default:
                return 0;
        }
    }

    public final boolean isAnimal() {
        return kind >= 0 && kind <= 2;
    }

    public final boolean isBonus() {
        return kind >= 3 && kind <= 23;
    }

    public final boolean isHazard() {
        return kind >= 24 && kind <= 29;
    }

    public final boolean isBlock() {
        return kind == 30;
    }

    /**
     * Holds a living animal: the animals and every hazard but the skull. A bomb kills these, and
     * finishing one off earns the click bonus.
     */
    public final boolean isFragile() {
        return isAnimal() || isHazard() && kind != 26;
    }

    /** Bronze and silver stacks, which auto coin collection picks up when they hide. */
    public final boolean isCollectable() {
        return kind == 3 || kind == 4;
    }

    public final boolean isAlive() {
        return state == APPEARING || state == UP || state == HIDING;
    }

    public final byte hitsTaken() {
        return hits;
    }

    private byte needed() {
        return GameScreen.hitsNeeded(screen.worldIndex, screen.hammer.level, this);
    }

    /**
     * A hammer landed on this event. Each hit takes one coin off a bronze or silver stack, and
     * hazards strike: a mine takes a heart slot and damages the hammer, a cobweb sticks the hammer,
     * and a thief of the kind that robs when hit takes 20% of the coins. The hit that reaches
     * hitsNeeded catches the event.
     */
    public final void collect() {
        hits++;
        screen.addHitEffect(hole);
        GameProgress p = screen.progress;
        switch (kind) {
            case 3:
            case 4:
                p.addCoins(scoreFor(kind, 1));
                break;
            case 27:
                if (holding && screen.levelData.thiefKind == 2) {
                    steal(20);
                }
                break;
            case 28:
                if (holding) {
                    holding = false;
                    int hearts = p.hearts;
                    p.addHeartSlots(-1);
                    p.addHearts(0);
                    screen.stats.heartsLost += hearts - p.hearts;
                    screen.addHeartEffect(hole);
                    screen.damageHammer();
                }
                break;
            case 29:
                // The stuck hammer can still hit this event; only a free hammer gets stuck anew.
                if (!screen.hammer.waiting) {
                    screen.applyHammerHit(WEB_TIME);
                }
                break;
            default:
                break;
        }
        if (hits >= needed()) {
            finish();
        }
    }

    /** A bomb kills what is alive here; the effects of catching it apply, a hazard's strike does not. */
    public final void kill() {
        if (isAlive()) {
            finish();
        }
    }

    /** Sends a live event away without any effect; it ends as left unhit. */
    public final void dismiss() {
        if (isAlive()) {
            state = LEAVING;
            endState = LEFT;
            timer = LEAVE_TIME;
        }
    }

    /** Restarts the current phase, so a pause or a dialog does not cut an event's time short. */
    public final void refresh() {
        switch (state) {
            case APPEARING:
                timer = APPEAR_TIME;
                break;
            case UP:
                timer = stayTime;
                break;
            case HIDING:
                timer = HIDE_TIME;
                break;
            default:
                break;
        }
    }

    public final void update(int dt) {
        if (!isBlock()) {
            timer -= dt;
        }
    }

    public final void advance() {
        switch (state) {
            case APPEARING:
                if (timer <= 0) {
                    state = UP;
                    timer = stayTime;
                }
                break;
            case UP:
                if (!isBlock() && timer <= 0) {
                    state = HIDING;
                    timer = HIDE_TIME;
                }
                break;
            case HIDING:
                if (timer <= 0) {
                    escape();
                }
                break;
            case LEAVING:
                // The dialog asked for opens at the end of that frame and blocks the game, so any
                // later frame that runs comes after it was answered.
                if (slotAsked) {
                    if (screen.tick != slotTick) {
                        slotAnswered();
                    }
                } else if (timer <= 0) {
                    state = endState;
                }
                break;
            default:
                break;
        }
    }

    /** Caught, by the last hit or by a bomb. */
    private void finish() {
        state = CAUGHT;
        GameProgress p = screen.progress;
        if (isFragile()) {
            p.addCoins(p.clickBonus);
        }
        switch (kind) {
            case 3:
            case 4:
                // Only a bomb leaves coins on the stack here; each hit took its own.
                p.addCoins(scoreFor(kind, amount - hits));
                break;
            case 5:
                p.addBonusCoins(scoreFor(kind, amount));
                if (screen.levelData.goldMission) {
                    screen.levelData.completeMission((byte) 13);
                }
                break;
            case 6:
                screen.hammer.changeBand(1);
                break;
            case 16:
                screen.hammer.changeBand(2);
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14: {
                byte level = Sprite.toLevel(kind);
                if (level > screen.hammer.level) {
                    screen.setHammerLevel(level);
                }
            } break;
            case 15:
            case 17:
                buyHearts();
                break;
            case 18:
                p.addLocks(1);
                screen.addPowerEffect(kind);
                break;
            case 19:
                p.addBombs(1);
                screen.addPowerEffect(kind);
                break;
            case 20:
                p.addWatches(1);
                screen.addPowerEffect(kind);
                break;
            case 21:
                // The first gift raises the click bonus for free (1041); later ones offer it (1042).
                screen.requestDialog(p.bonusApplied ? (short) 1042 : (short) 1041);
                break;
            case 22:
                respawns = true;
                break;
            case 23:
                screen.requestDialog((short) 1044);
                break;
            case 26: {
                // The skull takes every heart and ends the level with dialog 1022.
                int hearts = p.hearts;
                p.setHearts(0);
                screen.stats.heartsLost += hearts;
                screen.addHeartEffect(hole);
                screen.quitRequested = true;
            } break;
            default:
                break;
        }
    }

    /** Left unhit: what got away may be offered again in a dialog. */
    private void escape() {
        state = LEFT;
        GameProgress p = screen.progress;
        HammerGame game = screen.game;
        switch (kind) {
            case 3:
            case 4:
                if (p.isAutoCollecting()) {
                    p.addCoins(scoreFor(kind, amount - hits));
                } else if (!p.ownsAutoCollect() && screen.stats.stacksMissed == 0) {
                    // Offered for the first stack a level lets hide.
                    game.coinsTarget = scoreFor(kind, amount);
                    game.coinsCollected = scoreFor(kind, hits);
                    screen.requestDialog((short) 1040);
                }
                break;
            case 5:
                game.coinBonus = scoreFor(kind, amount);
                screen.requestDialog((short) 1045);
                break;
            case 6:
            case 16:
                if (screen.hammer.isDamaged()) {
                    screen.requestDialog((short) 1075);
                }
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14: {
                byte level = Sprite.toLevel(kind);
                if (level > screen.hammer.level) {
                    // The hammer tutorial's lent Tenderizer got away: nothing is lent, so a
                    // hammer bought here is kept when the bats leave.
                    if (screen.levelData.hammerTutorialStage == 2) {
                        screen.levelData.setHammerTutorialStage((byte) 5);
                    }
                    game.upgradeLevel = level;
                    game.offerPrice = 5000 * level;
                    screen.requestDialog((short) 1076);
                }
            } break;
            case 27:
                if (holding && screen.levelData.thiefKind == 1) {
                    steal(10);
                }
                break;
            default:
                break;
        }
    }

    /** The thief takes a share of the coins; the level's stats keep the sum. */
    private void steal(int percent) {
        holding = false;
        GameProgress p = screen.progress;
        int stolen = p.coins * percent / 100;
        if (stolen > 0) {
            p.addCoins(-stolen);
            screen.stats.coinsStolen += stolen;
        }
    }

    /**
     * A caught heart (15) or hearts refill (17) is bought at its price. Without a free slot it
     * waits in state 2 while dialog 1074 offers one; without enough coins dialog 1073 offers the
     * heart itself.
     */
    private void buyHearts() {
        GameProgress p = screen.progress;
        HammerGame game = screen.game;
        if (!p.canAddHeart()) {
            if (p.canAddHeartSlot()) {
                if (kind == 15) {
                    game.swapPending = true;
                } else {
                    game.healPending = true;
                }
                screen.requestDialog((short) 1074);
                state = LEAVING;
                endState = CAUGHT;
                timer = LEAVE_TIME;
                slotAsked = true;
                slotTick = screen.tick;
            }
            return;
        }
        if (p.coins < price) {
            game.offerPrice = price;
            screen.requestDialog((short) 1073);
            return;
        }
        p.addCoins(-price);
        if (kind == 15) {
            p.addHearts(1);
        } else {
            p.setHearts(p.heartSlots);
        }
    }

    /** Dialog 1074 was answered: its confirmation clears the pending flag and adds the slot. */
    private void slotAnswered() {
        slotAsked = false;
        HammerGame game = screen.game;
        boolean bought;
        if (kind == 15) {
            bought = !game.swapPending;
            game.swapPending = false;
        } else {
            bought = !game.healPending;
            game.healPending = false;
        }
        state = CAUGHT;
        if (bought) {
            buyHearts();
        }
    }

    public final void release() {
        screen = null;
    }

    private Image body() {
        GameScreen s = screen;
        switch (kind) {
            case 0:
            case 1:
            case 2:
                return animalImage(kind);
            case 3:
                return s.coinBrIco;
            case 4:
                return s.coinSiIco;
            case 5:
                return s.coinGoIco;
            case 6:
            case 16:
                return s.hAidIco;
            case 15:
            case 17:
                return s.heartIco;
            case 18:
                return s.blockIco;
            case 19:
                return s.bombIco;
            case 20:
                return s.timerIco;
            case 21:
            case 22:
                return s.presentIco;
            case 23:
                return s.treasureIco;
            case 26:
                return s.skullIco;
            case 24:
            case 25:
            case 27:
            case 28:
            case 29:
                return animalImage(carriedKind);
            default:
                return s.hammerIcons[HammerGame.clampIndex(Sprite.toLevel(kind), 8)];
        }
    }

    private Image animalImage(byte animal) {
        Image[] images;
        switch (animal) {
            case 1:
                images = screen.mc12Images;
                break;
            case 2:
                images = screen.msImages;
                break;
            default:
                images = screen.mc02Images;
        }
        return images != null ? images[0] : null;
    }

    private Image heldImage() {
        switch (kind) {
            case 24:
                return screen.shieldIco;
            case 25:
                return screen.illIco;
            case 27:
                return screen.thiefIco;
            case 28:
                return screen.mineIco;
            case 29:
                return screen.glueIco;
            default:
                return null;
        }
    }

    /** How much of an image of height h shows above the hole's lower edge. */
    private int shownHeight(int h) {
        switch (state) {
            case APPEARING:
                return h * Math.min(APPEAR_TIME - timer, APPEAR_TIME) / APPEAR_TIME;
            case UP:
                return h;
            case HIDING:
                return h * Math.max(timer, 0) / HIDE_TIME;
            case LEAVING:
                return h * Math.max(timer, 0) / LEAVE_TIME;
            default:
                return 0;
        }
    }

    /**
     * Draws the body behind the foreground mask, rising out of the hole and clipped at the lower
     * edge of the hole's row: a coin stack shows one coin per coin left, a hazard its item and a
     * hit animal its blood.
     */
    public final void drawBack(Graphics g) {
        Image img;
        if (isBlock() || (img = body()) == null) {
            return;
        }
        int shown = shownHeight(img.getHeight());
        if (shown <= 0) {
            return;
        }
        int cx = screen.holeX(hole);
        int bottom = screen.rowLimit(hole);
        int top = bottom - shown;
        screen.saveClip();
        g.clipRect(0, 0, 240, bottom);
        int copies = isCollectable() ? Math.max(amount - hits, 1) : 1;
        for (int i = copies - 1; i >= 0; i--) {
            g.drawImage(img, cx, top - 4 * i, Graphics.TOP | Graphics.HCENTER);
        }
        Image item;
        if (holding && (item = heldImage()) != null) {
            g.drawImage(item, cx + (img.getWidth() >> 1) - screen.skullWidth, top,
                    Graphics.TOP | Graphics.LEFT);
        }
        if (isFragile() && hits > 0 && screen.bloodImages != null) {
            g.drawImage(screen.bloodImages[HammerGame.clampIndex(hits - 1, 4)], cx - (screen.bloodWidthA >> 1), top,
                    Graphics.TOP | Graphics.LEFT);
        }
        screen.restoreClip();
    }

    /**
     * True for a block, for a heart on sale and for a living animal that needs more than one hit.
     */
    public final boolean hasFront() {
        if (isBlock()) {
            return true;
        }
        return isAlive() && (price > 0 || isFragile() && needed() > 1);
    }

    /**
     * In front of the mask: the block over its hole, the price of a heart on the dais below it,
     * and one health mark per hit an animal needs (piBaseHealth1 for those already taken).
     */
    public final void drawFront(Graphics g) {
        int cx = screen.holeX(hole);
        int bottom = screen.rowLimit(hole);
        if (isBlock()) {
            if (screen.block != null) {
                g.drawImage(screen.block, cx, bottom, Graphics.BOTTOM | Graphics.HCENTER);
            }
            return;
        }
        if (price > 0) {
            TextRenderer text = screen.game.textRenderer;
            if (screen.dais != null) {
                g.drawImage(screen.dais, cx - (screen.daisWidth >> 1), bottom - (screen.daisHeight >> 1),
                        Graphics.TOP | Graphics.LEFT);
            }
            if (text != null && screen.daisCoin != null) {
                String label = HammerGame.formatInt(price);
                int x = cx - (screen.daisCoinWidth + 2 + text.stringWidth(label) >> 1);
                g.drawImage(screen.daisCoin, x, bottom, Graphics.VCENTER | Graphics.LEFT);
                text.drawString(g, label, x + screen.daisCoinWidth + 2, bottom - (text.lineHeight >> 1), 0);
            }
        }
        int needed = needed();
        Image full = screen.baseHealth0;
        Image body = body();
        if (!isFragile() || needed <= 1 || full == null || screen.baseHealth1 == null || body == null) {
            return;
        }
        int w = full.getWidth();
        int x = cx - (needed * w >> 1);
        int y = bottom - shownHeight(body.getHeight()) - full.getHeight() - 2;
        for (int i = 0; i < needed; i++) {
            g.drawImage(i < hits ? screen.baseHealth1 : full, x + i * w, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
