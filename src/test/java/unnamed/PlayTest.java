package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;

import pl.calmetix.hammerhunt.HammerGame;

/** Hitting, powers and hammer wear inside a level, played through the MIDlet. */
public class PlayTest {
    private Harness h;

    @After
    public void stop() {
        Harness.set(billing.Billing.class, "paid", Boolean.FALSE);
        if (h != null) h.stop();
    }

    static GameProgress progress(Harness h) { return ((HammerGame) h.midlet()).progress; }

    /** Waits for dialog id, putting off any other dialog that comes first. */
    static void expect(Harness h, int id) {
        assertTrue("dialog " + id, Harness.waitFor(() -> {
            if (h.dialog() != 0 && h.dialog() != id && h.confirm() == null) {
                h.key(Harness.SOFT_RIGHT);
            }
            return h.dialog() == id;
        }, 5000));
    }

    /** Puts off whatever dialog is shown. */
    static void clear(Harness h) { expect(h, 0); }

    static Hashtable holes(GameScreen s) { return (Hashtable) Harness.get(s, "holes"); }

    /**
     * Starts the game and enters level index `level` from the map through 1010 "Play". The
     * worlds are marked as already visited, so no heart sacrifice (1011) comes first; tweak runs
     * on the title screen, before the level is built.
     */
    static GameScreen play(Harness h, int level, java.util.function.Consumer<GameProgress> tweak) {
        assertTrue(Harness.waitFor(() -> h.state() == 3, 10000));
        GameProgress p = progress(h);
        p.currentLevel = (byte) level;
        java.util.Arrays.fill(p.heartSlotTaken, true);
        p.autoCollectOwned = true; // no offer (1040) when a coin stack hides
        tweak.accept(p);
        h.toMap();
        h.key(Harness.FIRE);
        expect(h, 1010);
        h.key(Harness.SOFT_RIGHT); // Play
        GameScreen s = (GameScreen) Harness.get(h.midlet(), "gameScreen");
        assertTrue(Harness.waitFor(() -> Harness.get(s, "running").equals(Boolean.TRUE), 5000));
        return s;
    }

    /** Queues kind for the next spawn (as the level's own bonus queue does) and waits for it. */
    static int spawn(GameScreen s, int kind) {
        java.util.List<Object> before = new java.util.ArrayList<Object>(holes(s).values());
        s.pendingBonuses.addElement(new Byte((byte) kind));
        int[] hole = { -1 };
        assertTrue("kind " + kind + " spawned", Harness.waitFor(() -> {
            for (hole[0] = 0; hole[0] < 9; hole[0]++) {
                Object o = holes(s).get(new Byte((byte) hole[0]));
                if (o instanceof ActionEvent && ((ActionEvent) o).kind == kind && !before.contains(o)) return true;
            }
            return false;
        }, 8000));
        return hole[0];
    }

    static int holeOf(GameScreen s, int kind) {
        for (byte i = 0; i < 9; i++) {
            Object o = holes(s).get(new Byte(i));
            if (o instanceof ActionEvent && ((ActionEvent) o).kind == kind && ((ActionEvent) o).isAlive()) return i;
        }
        return -1;
    }

    /** Hits empty holes with the digit keys until one blow lands on an empty hole. */
    static void missOnce(Harness h, GameScreen s) {
        int misses = s.stats.missCount;
        for (int tries = 0; tries < 5 && s.stats.missCount == misses; tries++) {
            clear(h);
            assertTrue(Harness.waitFor(() -> s.hammer.isSettled(), 2000));
            byte hole = 0;
            while (holes(s).containsKey(new Byte(hole))) hole++;
            h.key('1' + hole);
            Harness.waitFor(() -> s.stats.missCount != misses, 500);
        }
        assertEquals(misses + 1, s.stats.missCount);
    }

    private static int rgb(BufferedImage img, int x, int y) { return img.getRGB(x, y) & 0xFFFFFF; }

    @Test
    public void blowsFinishAnimalsCollectCoinsAndEmptyHolesCostHearts() {
        h = Harness.start();
        GameScreen s = play(h, 1, p -> { // level 2 brings the cat and costly misses
            p.locks = 2;
            p.helpRead = true; // help (1012) already read
        });
        GameProgress p = progress(h);
        assertTrue(s.featuresText((byte) 1).contains("CAT"));

        int cat = spawn(s, 1);
        ActionEvent e = (ActionEvent) holes(s).get(new Byte((byte) cat));
        assertEquals(3, GameScreen.hitsNeeded((byte) 0, (byte) 0, e)); // world 1, first hammer
        for (int hit = 1; hit <= 3; hit++) {
            h.key('1' + cat);
            assertTrue(Harness.waitFor(() -> s.hammer.targetHole == cat, 500));
            int n = hit;
            assertTrue(Harness.waitFor(() -> e.hitsTaken() == n, 1000));
        }
        assertTrue(Harness.waitFor(() -> s.stats.kills == 1 && !holes(s).containsValue(e), 1000));

        int coins = p.coins;
        int stack = spawn(s, 3);
        ActionEvent coin = (ActionEvent) holes(s).get(new Byte((byte) stack));
        for (int hit = 1; hit <= coin.amount; hit++) {
            h.tap(s.holeX(stack), s.holeY(stack) - 10); // a touch on the hole
            int n = hit;
            assertTrue(Harness.waitFor(() -> p.coins == coins + 100 * n, 1000));
        }
        assertTrue(Harness.waitFor(() -> !holes(s).containsValue(coin), 1000));

        int hearts = p.hearts;
        missOnce(h, s);
        assertEquals(hearts - 1, p.hearts);

        // HUD: coins left of the hearts, the goal bar shortened by the coin stack, the lock button
        // for the 2 locks in stock and no bomb button, once no effect is drawn over them.
        assertTrue(Harness.waitFor(() -> ((java.util.Vector) Harness.get(s, "effects")).isEmpty(), 3000));
        BufferedImage img = h.screen();
        assertEquals(0xC82828, rgb(img, 90, 15));
        assertEquals(0x5AA0DC, rgb(img, 90, 8));
        assertNotEquals(0x5AA0DC, rgb(img, 184, 8));
        boolean text = false;
        for (int x = 62; x < 86; x++) text |= rgb(img, x, 8) != 0x463C32;
        assertTrue(text);
        assertEquals(0x968C78, rgb(img, 30, 370));
        assertEquals(0x463C32, rgb(img, 112, 370));
    }

    @Test
    public void powersUseTheirStockOrAskForMore() {
        h = Harness.start();
        GameScreen s = play(h, 0, p -> {
            p.locks = 2;
            p.watches = 2;
        });
        GameProgress p = progress(h);
        // lock: the left button (held over a frame, as a finger does) blocks a hole
        h.pointerPress(39, 375);
        assertTrue(Harness.waitFor(() -> p.locks == 1, 1000));
        h.pointerRelease(39, 375);
        assertTrue(holeOf(s, 30) >= 0);
        clear(h);
        h.key('*');
        expect(h, 1061); // the lock still runs
        h.key(Harness.SOFT_RIGHT);

        // bomb: none in stock, buy some?
        clear(h);
        h.key('0');
        expect(h, 1071);
        h.key(Harness.SOFT_RIGHT);

        // watch: the game runs at half speed
        clear(h);
        h.key('#');
        assertTrue(Harness.waitFor(() -> p.watches == 1, 1000));
        long t = System.currentTimeMillis();
        int elapsed = s.elapsed;
        Harness.waitFor(() -> false, 800);
        int real = (int) (System.currentTimeMillis() - t);
        assertTrue(s.elapsed - elapsed < real * 3 / 4);
        clear(h);
        h.key('#');
        expect(h, 1063); // stack another 10 s?
    }

    @Test
    public void wornHammerWarnsIsRepairedBreaksAndDropsALevelSaved() {
        h = Harness.start();
        Harness.set(billing.Billing.class, "paid", Boolean.TRUE);
        GameScreen s = play(h, 8, p -> { // level 9: misses cost a heart and wear the hammer
            p.hammerLevel = 2;
            p.hammerCondition = 11; // the last point of the Tenderizer's top band
            p.helpRead = true; // help (1012) already read
        });
        GameProgress p = progress(h);
        missOnce(h, s);
        assertEquals(10, s.hammer.condition);
        expect(h, 1077); // damaged: fix it?
        h.key(Harness.SOFT_LEFT);
        assertTrue(Harness.waitFor(() -> h.confirm() != null, 1000));
        h.key(Harness.SOFT_LEFT); // yes, pay
        assertTrue(Harness.waitFor(() -> s.hammer.condition == 16 && h.dialog() == 0, 2000));
        assertEquals(16, p.hammerCondition); // saved with the game

        s.hammer.condition = 0;
        expect(h, 1077); // repaired once: warned again
        h.key(Harness.SOFT_RIGHT);
        Sprite worn = s.hammer;
        missOnce(h, s);
        expect(h, 1078); // destroyed
        h.key(Harness.SOFT_RIGHT);
        assertTrue(Harness.waitFor(() -> s.hammer != worn, 2000));
        assertEquals(1, s.hammer.level);
        assertFalse(s.hammer.isDamaged());

        h = h.relaunch();
        assertTrue(Harness.waitFor(() -> h.state() == 3, 10000));
        assertEquals(1, progress(h).hammerLevel);
    }

    @Test
    public void spikesBreakTheHammerAndItsOfferBringsItBack() {
        h = Harness.start();
        Harness.set(billing.Billing.class, "paid", Boolean.TRUE);
        GameScreen s = play(h, 3, p -> { // level 4: the spikes
            p.hammerLevel = 1;
            p.hammerCondition = 0; // the lowest band: one more chip would destroy it
            p.helpRead = true;
        });
        expect(h, 1030); // the spike tutorial
        clear(h);
        Hashtable spikes = (Hashtable) Harness.get(s, "spikeHoles");
        byte hole = 0;
        while (!spikes.containsKey(new Byte(hole))) hole++;
        Sprite worn = s.hammer;
        assertTrue(Harness.waitFor(() -> worn.isSettled(), 2000));
        h.key('1' + hole);
        assertTrue(Harness.waitFor(() -> h.dialog() != 0, 2000));
        assertEquals(1031, h.dialog()); // replaced by a weaker one, not destroyed (1078)
        h.key(Harness.SOFT_LEFT); // upgrade it back
        assertTrue(Harness.waitFor(() -> h.confirm() != null, 1000));
        h.key(Harness.SOFT_LEFT); // yes, pay
        assertTrue(Harness.waitFor(() -> s.hammer != worn && h.dialog() == 0, 2000));
        assertEquals(1, s.hammer.level);
        assertEquals(1, progress(h).hammerLevel);
    }
}
