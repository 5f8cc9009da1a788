/*
 * Drives the paid offers through the running game via Harness reflection. Billing's static paid
 * flag decides whether a confirmed offer is granted, and stop resets it so one test's setting
 * cannot leak into the next. offer remembers the dialog on top, then picks a button whose
 * confirmation must carry the given code. decline and back then check that a fresh copy of that
 * dialog returns. Granted effects are read from GameProgress, either as a holdings summary or as
 * the bytes write produces.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

import pl.calmetix.hammerhunt.HammerGame;

/**
 * Paid offers: the confirmation, the billing stand-in's unpaid answer with its retry,
 * what a decline reopens and what a paid answer grants.
 */
public class OfferTest {
    private Harness h;

    @After
    public void stop() {
        // paid is a static field on the class, so it outlives the Harness and must be cleared even
        // when h is null.
        Harness.set(billing.Billing.class, "paid", Boolean.FALSE);
        if (h != null) {
            h.stop();
        }
    }

    private static Object f(Object o, String name) { return Harness.get(o, name); }
    private HammerGame game() { return (HammerGame) h.midlet(); }
    private Object gs() { return f(h.midlet(), "screen"); }
    private GameProgress progress() { return game().progress; }
    private Object dialog() { return f(f(h.midlet(), "canvas"), "dialog"); }
    /**
     * Gives 0 when no dialog is shown, so waits can compare ids without a null check.
     */
    private static int id(Object d) { return d == null ? 0 : (Short) f(d, "id"); }
    private static void await(BooleanSupplier c) { assertTrue(Harness.waitFor(c, 8000)); }
    private static void paid(boolean paid) { Harness.set(billing.Billing.class, "paid", Boolean.valueOf(paid)); }

    /**
     * Set by offer and read by back, so back only works after an offer in the same flow.
     */
    private Object asking;

    /** Chooses button i of the top dialog, which must ask confirmation code. */
    private void offer(int i, int code) {
        asking = dialog();
        h.choose(i);
        assertEquals(code, id(h.confirm()));
    }

    /** Declines the shown confirmation (or its retry). */
    private void decline() {
        h.choose(1);
        assertNull(h.confirm());
    }

    /** Waits until dialog id is shown anew in place of the one that asked. */
    private void back(int id) {
        // Checking only the id is not enough: the asking dialog itself has the same id. So the
        // dialog must be a different object, and its chosen field must still be -1.
        await(() -> dialog() != asking && id(dialog()) == id && (Integer) f(dialog(), "chosen") == -1);
    }

    /**
     * The serialized progress is compared byte for byte, which catches any saved change, not only
     * the fields holdings lists.
     */
    private byte[] saved() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        progress().write(out);
        return out.toByteArray();
    }

    /** What the offers could grant. */
    private String holdings() {
        GameProgress p = progress();
        // Joined into one string so a single assertEquals covers coins, hearts, slots, locks,
        // click bonus, auto-collect and level 0's state.
        return p.coins + " " + p.hearts + "/" + p.heartSlots + " " + p.locks + " " + p.clickBonus + " " + p.autoCollectOwned + " "
                + p.levelStates[0];
    }

    private void start() {
        h = Harness.start();
        h.enterLevel();
    }

    @Test
    public void unpaidOffersRetryAndBringTheAskingDialogBack() {
        start();
        String before = holdings();
        offer(0, 10100); // Complete
        assertNotNull(f(h.confirm(), "icon"));
        h.choose(0);
        Object retry = h.confirm();
        assertEquals(((GameBase) game()).retryPrompt(), f(retry, "text"));
        // Choosing the retry while still unpaid yields the same retry prompt again rather than
        // ending the confirmation.
        h.choose(0); // a retry asks the billing again, unpaid again
        assertEquals(((GameBase) game()).retryPrompt(), f(h.confirm(), "text"));
        decline();
        back(1010);
        assertEquals(before, holdings());
    }

    @Test
    public void paidOffersApplyTheirEffect() {
        start();
        paid(true);
        offer(0, 10100);
        h.choose(0);
        await(() -> id(dialog()) == 1020);
        assertEquals(21, progress().levelStates[0]); // Gold
        // Completing level 0 paid sets Gold (21), so coins grow by exactly medalBonus(21, 0) from
        // a start of zero.
        assertEquals(LevelData.medalBonus((byte) 21, 0), progress().coins);
        paid(false);
        offer(0, 10200); // the Diamond medal
        h.choose(0);
        // The first choose ran unpaid and produced the retry; switching paid on before the second
        // choose makes that retry the one that grants.
        paid(true);
        h.choose(0); // the retry is paid
        await(() -> h.state() == 102);
        assertEquals(30, progress().levelStates[0]);
        // The Diamond (30) bonus is added on top of the Gold bonus already paid.
        assertEquals(LevelData.medalBonus((byte) 21, 0) + LevelData.medalBonus((byte) 30, 0), progress().coins);
        h.playLevel();
        h.key('*');
        await(() -> id(dialog()) == 1070);
        offer(0, 10700);
        h.choose(0);
        await(() -> dialog() == null);
        assertEquals(10, progress().locks);
        // No hearts left makes the game raise 1021, whose offer restores 2 hearts and returns to
        // the briefing.
        progress().hearts = 0;
        await(() -> id(dialog()) == 1021);
        offer(0, 10220);
        h.choose(0);
        await(() -> id(dialog()) == 1010);
        assertEquals(2, progress().hearts);
    }

    /** Every dialog's offer: a decline brings that dialog back, anew, with nothing granted. */
    @Test
    public void declinedOffersReopenTheirAskingDialog() {
        h = Harness.start();
        h.playLevel();
        int[][] level = { { 1004, 0, 10040 }, { 1010, 0, 10100 }, { 1011, 0, 10110 }, { 1020, 0, 10201 }, { 1021, 0, 10220 },
                { 1021, 1, 10210 }, { 1022, 0, 10220 }, { 1022, 1, 10210 }, { 1031, 0, 10310 }, { 1032, 0, 10320 },
                { 1040, 0, 10400 }, { 1042, 0, 10420 }, { 1044, 0, 10440 }, { 1045, 0, 10450 }, { 1050, 0, 10500 },
                { 1061, 0, 10610 }, { 1062, 0, 10620 }, { 1063, 0, 10630 }, { 1070, 0, 10700 }, { 1070, 1, 10701 },
                { 1070, 2, 10702 }, { 1071, 0, 10710 }, { 1071, 1, 10711 }, { 1071, 2, 10712 }, { 1072, 0, 10720 },
                { 1072, 1, 10721 }, { 1072, 2, 10722 }, { 1073, 0, 10730 }, { 1074, 0, 10740 }, { 1075, 0, 10750 },
                { 1076, 0, 10760 }, { 1077, 0, 10770 }, { 1078, 0, 10780 }, { 1079, 0, 10790 } };
        // Needed because 1020 only offers the Gold medal (10201) when the level holds a lesser
        // medal.
        progress().levelStates[0] = 22; // a Silver medal: 1020 offers the Gold one
        declineEach(level, 0);
        Object shown = dialog();
        for (int code = 10800; code <= 10805; code++) { // the shop's: no dialog asked, none comes back
            // Held so the game loop cannot run a frame while dialogId is cleared and the result
            // applied.
            synchronized (f(h.midlet(), "frameLock")) {
                game().dialogId = 0;
                ((Screen) gs()).applyResult(code, false);
            }
            Harness.waitFor(() -> false, 100);
            // Shop codes ask no dialog, so the dialog shown before must still be the very same
            // object.
            assertSame(shown, dialog());
        }
        h.choose(1); // 1079: Next time
        progress().hearts = 0;
        await(() -> id(dialog()) == 1021);
        h.choose(2);
        await(() -> h.state() == 102 && id(dialog()) == 2010);
        int[][] map = { { 2010, 0, 20100 }, { 2011, 0, 20110 }, { 2012, 0, 20110 }, { 2020, 0, 10201 }, { 2030, 0, 20300 },
                { 2032, 0, 20330 }, { 2033, 0, 20330 }, { 2034, 0, 20340 }, { 2041, 0, 20410 } };
        progress().levelStates[0] = 22;
        declineEach(map, 2033);
    }

    /** Shows each dialog, takes its offer and declines it; 2032's decline asks 2033 instead (reopen). */
    private void declineEach(int[][] table, int reopen) {
        for (int[] row : table) {
            Object shown = dialog();
            byte[] before = saved();
            synchronized (f(h.midlet(), "frameLock")) {
                game().showDialog((short) row[0]);
            }
            await(() -> dialog() != shown && id(dialog()) == row[0]);
            offer(row[1], row[2]);
            assertTrue(game().iconIndexFor(row[2]) > 0);
            decline();
            // Declining 2032's offer brings 2033 instead. The map table passes 2033 as reopen,
            // while the level table passes 0, which no row there uses.
            back(row[0] == 2032 ? reopen : row[0]);
            // The dialog id is the message, so a failure names the dialog whose decline changed
            // the save.
            assertArrayEquals(row[0] + "", before, saved());
        }
    }
}
