package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules that hitting, powers and hammer wear rest on, called on the running first level while
 * its frame loop is held: hits needed, spawning and steps, hammer bands and levels, hazards, bomb
 * and lock.
 */
public class PlayRulesTest {
    private Harness h;
    private GameScreen s;
    private GameProgress p;

    @Before
    public void start() {
        h = Harness.start();
        s = PlayTest.play(h, 0, q -> { });
        p = PlayTest.progress(h);
    }

    @After
    public void stop() {
        h.stop();
    }

    private Object lock() { return ((GameBase) h.midlet()).frameLock; }

    private Object call(Object target, String name, Object... args) {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(target, args);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** An event of kind in hole (not placed when hole is -1). */
    private ActionEvent event(int hole, int kind, StepParams step) {
        ActionEvent e = new ActionEvent(s, (byte) Math.max(hole, 0), (byte) kind, step);
        if (hole >= 0) PlayTest.holes(s).put(new Byte((byte) hole), e);
        return e;
    }

    private ActionEvent event(int hole, int kind) { return event(hole, kind, LevelData.NO_STEP); }

    /** Blows an event of kind, holding carried, takes until it is caught, each landing as the hammer's does. */
    private int blows(int kind, int carried) {
        ActionEvent e = event(-1, kind);
        Harness.set(e, "carriedKind", (byte) carried);
        int n = 0;
        while (e.isAlive() && n < 9) {
            e.collect();
            n++;
        }
        return n;
    }

    @Test
    public void blowsNeededFollowTheKindTheHammerAndWhatAHazardHolds() {
        int third;
        synchronized (lock()) {
            int bunny = blows(0, 0), cat = blows(1, 0);
            third = blows(2, 0);
            assertTrue(bunny < cat && cat < third);
            assertEquals(bunny + 1, blows(24, 0)); // a shield: one more than the animal it holds
            assertEquals(third - 1, blows(25, 2)); // weakness: one fewer
            assertEquals(cat, blows(27, 1)); // a thief: as many as the animal it holds
            assertEquals(5, blows(30, 0)); // a block: the most there is
            s.setHammerLevel((byte) 3);
        }
        assertTrue(Harness.waitFor(() -> s.hammer.level == 3, 1000));
        synchronized (lock()) {
            assertTrue(blows(2, 0) < third); // a better hammer needs fewer
            assertEquals(1, blows(25, 0)); // and never none
        }
    }

    @Test
    public void stepsCountRetireAndSpawnOnlyIntoFreeHoles() {
        synchronized (lock()) {
            Hashtable holes = PlayTest.holes(s);
            holes.clear();
            // a cat step counted on spawn, spent after two and then left as a blank
            StepParams cats = StepParams.create((byte) 1, 5, 0, 2, (byte) 1, (byte) 1);
            s.levelData.commonSteps = new Vector();
            s.levelData.commonSteps.addElement(cats);
            s.levelData.rareSteps = s.levelData.commonSteps;
            assertEquals(true, call(s, "spawn", (byte) -128, (byte) -128));
            assertEquals(true, call(s, "spawn", (byte) -128, (byte) -128));
            assertEquals(2, holes.size());
            assertEquals(2, cats.counter);
            StepParams blank = (StepParams) s.levelData.commonSteps.elementAt(0);
            assertEquals(1, s.levelData.commonSteps.size());
            assertEquals(-1, blank.kind);
            assertEquals(5, blank.weight);
            assertSame(LevelData.BLANK, s.pickStep((byte) -127));
            assertEquals(false, call(s, "spawn", (byte) -128, (byte) -128));
            s.levelData.commonSteps.setElementAt(LevelData.WAIT, 0);
            assertEquals(false, call(s, "spawn", (byte) -128, (byte) -128));
            assertEquals(2, holes.size());

            // a chest step counted when caught and removed at its limit
            StepParams chest = StepParams.create((byte) 23, 2, 0, 1, (byte) 3, (byte) 2);
            s.levelData.commonSteps.addElement(chest);
            event(8, 23, chest).kill();
            call(s, "updateHoles");
            assertEquals(1, chest.counter);
            assertFalse(s.levelData.commonSteps.contains(chest));
            assertEquals(1, s.stats.piecesCollected);

            // with the last cleared hole (8) and one other free, spawns always take the other
            holes.clear();
            for (int i = 0; i < 7; i++) event(i, 30);
            for (int n = 0; n < 5; n++) {
                assertEquals(true, call(s, "spawn", (byte) -128, (byte) 0));
                assertTrue(holes.get(new Byte((byte) 7)) instanceof ActionEvent);
                holes.remove(new Byte((byte) 7));
            }
            event(7, 30);
            event(8, 30);
            assertEquals(false, call(s, "spawn", (byte) -128, (byte) 0));
        }
    }

    @Test
    public void hammerBandsWearDownToDestructionAndLevelsStep() {
        synchronized (lock()) {
            Sprite base = s.hammer;
            assertEquals(0, base.level);
            int full = base.condition;
            base.decrementCondition();
            assertEquals(full - 1, base.condition);
            assertFalse(base.isDamaged()); // still the top band
            base.changeBand(-1); // a mine: down to the top of the next band
            int middle = base.condition;
            assertTrue(base.isDamaged() && middle < full - 1);
            base.changeBand(-1);
            assertTrue(base.condition < middle);
            base.changeBand(1); // a medkit: up a band
            assertEquals(middle, base.condition);
            base.changeBand(2); // a big medkit stops at the top
            assertEquals(full, base.condition);
            base.retreat(); // nothing below the base
            assertEquals(null, Harness.get(s, "pendingHammerLevel"));
            base.condition = 0;
        }
        PlayTest.expect(h, 1077); // down to its last band: fix it?
        h.key(Harness.SOFT_RIGHT);
        synchronized (lock()) {
            s.hammer.decrementCondition();
        }
        PlayTest.expect(h, 1079); // worn through: the base hammer is destroyed
        synchronized (lock()) {
            assertEquals(1, s.hammer.clampLevel((byte) 1));
            Sprite top = Sprite.createAt(s, (byte) 5, Integer.MAX_VALUE);
            assertEquals(5, top.clampLevel((byte) 3));
            top.advance();
            assertFalse(top.reachedEnd);
            top.advance();
            assertTrue(top.reachedEnd);
            assertEquals(new Byte((byte) 7), Harness.get(s, "pendingHammerLevel"));
            top.dispose();
        }
    }

    @Test
    public void hazardsStrikeAndBonusesPayWhenHit() {
        synchronized (lock()) {
            p.coins = 5000;
            Harness.set(s.levelData, "thiefKind", (byte) 2); // the thief who robs when hit
            event(-1, 27).collect();
            assertEquals(4000, p.coins);
            assertEquals(1000, s.stats.coinsStolen);

            int slots = p.heartSlots;
            event(-1, 28).collect(); // mine: a heart slot and a hammer band
            assertEquals(slots - 1, p.heartSlots);
            assertEquals(7, s.hammer.condition);
            event(-1, 6).collect(); // medkit: the band back
            assertEquals(11, s.hammer.condition);
            event(-1, 18).collect();
            assertEquals(1, p.locks);
            p.hearts = 3;
            event(-1, 15).collect(); // a heart at its price, 500 to 3000 coins
            assertEquals(4, p.hearts);
            assertTrue(p.coins <= 3500 && p.coins >= 1000 && p.coins % 250 == 0);

            s.levelData.hammerTutorialStage = 2; // the hammer tutorial's lent Tenderizer gets away
            call(event(-1, 9), "escape");
            assertEquals(5, s.levelData.hammerTutorialStage); // nothing lent: an upgrade bought now stays

            event(-1, 29).collect(); // cobweb: the hammer sticks where it lands for 3 s
            assertTrue(s.hammer.waiting);
            assertEquals(3000, s.hammer.waitTime);

            event(-1, 26).collect(); // skull
            assertEquals(0, p.hearts);
            assertTrue(s.quitRequested);
        }
    }

    @Test
    public void bombBlowsUpWhatLivesAndLockBlocksAFreeHole() {
        ActionEvent bonus, skull, block;
        int coins = p.coins, slots = p.heartSlots, amount;
        synchronized (lock()) {
            Hashtable holes = PlayTest.holes(s);
            holes.clear();
            event(0, 0);
            event(1, 1);
            amount = event(2, 3).amount;
            bonus = event(3, 19);
            block = event(4, 30);
            skull = event(5, 26);
            event(6, 28);
            event(7, 30);
            event(8, 30);
            p.bombs = 1;
        }
        PlayTest.clear(h);
        h.key('0');
        assertTrue(Harness.waitFor(() -> p.bombs == 0 && PlayTest.holes(s).size() == 5, 1000));
        assertEquals(3, s.stats.kills); // the two animals and the mine's holder
        assertEquals(1, s.stats.doubleKills); // exactly two animals
        assertEquals(coins + 100 * amount, p.coins);
        assertEquals(slots, p.heartSlots); // the mine did not go off
        assertTrue(p.hearts > 0); // nor the skull
        assertFalse(bonus.isAlive()); // sent away, not collected
        assertFalse(skull.isAlive());
        assertTrue(block.isAlive());
        assertTrue(Harness.waitFor(() -> PlayTest.holes(s).size() == 3, 1000));
        assertEquals(0, p.bombs);

        synchronized (lock()) {
            s.stats.moveBalance = 100; // the level's own spawns stop
            PlayTest.holes(s).clear();
            for (int i = 0; i < 7; i++) event(i, 30);
            p.locks = 1;
        }
        h.key('*');
        PlayTest.expect(h, 1070); // seven blocks are the most
        assertEquals(1, p.locks);
        synchronized (lock()) {
            PlayTest.holes(s).remove(new Byte((byte) 3));
        }
        PlayTest.clear(h);
        h.key('*');
        assertTrue(Harness.waitFor(() -> p.locks == 0, 1000));
        assertEquals(7, PlayTest.holes(s).size()); // a block in one of the free holes
        for (Object o : PlayTest.holes(s).values()) assertEquals(30, ((ActionEvent) o).kind);
    }
}
