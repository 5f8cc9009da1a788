/*
 * Drives the game MIDlet through a Harness to check a level's pause menu, the host pausing and
 * resuming the game, the vibration option and the shop's rows, reading the game's private state by
 * field name. Each test starts its own Harness into h, and stop shuts it down after the test. The
 * helpers wrap the field reads, turn a menu row into a screen tap, and poll conditions for up to 8
 * seconds, so the tests can wait on the frame loop instead of sleeping.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import pl.calmetix.hammerhunt.HammerGame;

/** The pause menu of a level, the host pausing the game and the shop's item choices. */
public class PauseTest {
    /**
     * The running harness, set at the start of each test; it stays null if a test fails before
     * Harness.start returns.
     */
    private Harness h;

    @After
    public void stop() {
        if (h != null) {
            h.stop();
        }
    }

    /**
     * Reads field name of o through Harness.get, which lets the tests check state the game does
     * not expose.
     */
    private static Object f(Object o, String name) { return Harness.get(o, name); }
    private Object gs() { return f(h.midlet(), "screen"); }
    private GameProgress progress() { return (GameProgress) f(h.midlet(), "progress"); }
    private Object dialog() { return f(f(h.midlet(), "canvas"), "dialog"); }
    /**
     * Gives 0 when no dialog is shown, so a wait can compare against a dialog id without a null
     * check.
     */
    private static int id(Object d) { return d == null ? 0 : (Short) f(d, "id"); }
    /**
     * As the tests use it, 0 means play with no menu, 1 the pause menu, 2 options and 3 the shop.
     */
    private int menu() { return (Byte) f(gs(), "menuType"); }
    private String[] items() { return (String[]) f(gs(), "menuItems"); }
    /**
     * Fails the test unless c holds within 8000 ms.
     */
    private static void await(BooleanSupplier c) { assertTrue(Harness.waitFor(c, 8000)); }

    /** Taps row i of the open menu. */
    private void row(int i) {
        Object s = gs();
        int gap = (Integer) f(s, "rowGap"), rh = (Integer) f(s, "rowHeight");
        // The tap lands in the vertical middle of row i at a fixed x of 120. For example, with
        // menuTop 100, gap 4 and rowHeight 20, row 2 gives 100 + 9 + 4 + 2 * 24 + 10 = 171.
        h.tap(120, (Integer) f(s, "menuTop") + 9 + gap + i * (gap + rh) + rh / 2);
        // A condition that never holds turns waitFor into a fixed 100 ms pause, so the frame loop
        // can handle the tap before the next step.
        Harness.waitFor(() -> false, 100);
    }

    /** Opens the pause menu with a soft key and closes the pause dialog 1004 it shows. */
    private void pauseMenu() {
        h.key(Harness.SOFT_LEFT);
        // Both the pause dialog and the pause menu must be up before button 1 can close the dialog
        // and leave the menu open.
        await(() -> id(dialog()) == 1004 && menu() == 1);
        h.choose(1);
        await(() -> dialog() == null);
    }

    private static GameProgress saved() throws Exception {
        // The false argument opens the existing store without creating one, so a missing save
        // fails the test instead of reading empty data.
        RecordStore store = RecordStore.openRecordStore("TWLSv", false);
        GameProgress saved = new GameProgress();
        // The save is parsed into a fresh GameProgress, so the checks see what was written to the
        // store and not the live object.
        saved.read(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        return saved;
    }

    @Test
    public void pauseMenuItemsDoWhatTheirLabelsSay() throws Exception {
        h = Harness.start();
        h.playLevel();
        h.tap(5, 5); // the pause zone
        await(() -> id(dialog()) == 1004 && menu() == 1);
        h.choose(1);
        assertEquals(Arrays.asList("Finish level", "Shop", "Reset game", "Options", "Resume game"), Arrays.asList(items()));
        // Options by keys: the first key move highlights row 0, then down to row 3, fire.
        for (int i = 0; i < 4; i++) {
            h.key(Harness.DOWN);
        }
        h.key(Harness.FIRE);
        await(() -> menu() == 2);
        h.key(Harness.DOWN);
        h.key(Harness.FIRE);
        // Each activation of options row 0 flips vibrationOn, as the two taps that follow show.
        assertFalse(progress().vibrationOn);
        row(0);
        assertTrue(progress().vibrationOn);
        row(0);
        assertFalse(progress().vibrationOn);
        h.key(Harness.DOWN); // a tap leaves no row highlighted: down goes to row 0, then 1
        h.key(Harness.DOWN);
        h.key(Harness.FIRE); // Return
        await(() -> menu() == 1);
        row(1);
        await(() -> menu() == 3);
        row(4); // Resume game
        await(() -> menu() == 0 && (Boolean) f(gs(), "running"));
        // Reset game: 1002 without a backup, 1001 with one.
        pauseMenu();
        row(2);
        await(() -> id(dialog()) == 1002);
        h.choose(0);
        // A lastAskedLevel of 2 acts as a backup, so Reset asks 1001, and savedLevel then reads 3.
        progress().lastAskedLevel = 2;
        row(2);
        await(() -> id(dialog()) == 1001);
        assertEquals(3, ((HammerGame) h.midlet()).savedLevel);
        h.choose(0); // No: asks about a reset instead
        await(() -> id(dialog()) == 1002);
        h.choose(0);
        // Clearing the value again removes the backup for the rest of the test.
        progress().lastAskedLevel = -1;
        // Finish level: 1003 with its five buttons.
        row(0);
        await(() -> id(dialog()) == 1003);
        assertEquals(Arrays.asList("Complete", "Repeat", "Return to map", "Return to menu", "Resume game"),
                Arrays.asList((String[]) f(dialog(), "buttons")));
        // Complete does not leave the level here; the pause dialog 1004 comes back instead.
        h.choose(0);
        await(() -> id(dialog()) == 1004);
        h.choose(1);
        row(0);
        await(() -> id(dialog()) == 1003);
        h.choose(4); // Resume game
        await(() -> dialog() == null && menu() == 0);
        pauseMenu();
        row(0);
        await(() -> id(dialog()) == 1003);
        Object level = gs();
        h.choose(1); // Repeat: the level starts anew
        // A new screen object in state 101 with dialog 1010 shows the level was rebuilt, not
        // resumed.
        await(() -> h.state() == 101 && gs() != level && id(dialog()) == 1010);
        h.key(Harness.SOFT_RIGHT); // Play
        await(() -> (Byte) f(gs(), "mode") == 15 && (Boolean) f(gs(), "running"));
        pauseMenu();
        row(0);
        await(() -> id(dialog()) == 1003);
        // The coins are set just before leaving, so the saved record has to carry this exact
        // value.
        progress().coins = 123;
        h.choose(2); // Return to map
        await(() -> h.state() == 102);
        GameProgress saved = saved();
        assertEquals(10, saved.levelStates[0]);
        assertEquals(123, saved.coins);
        // Vibration was left off by the options taps earlier in this test.
        assertFalse(saved.vibrationOn);
        h.playLevel();
        pauseMenu();
        row(3);
        await(() -> menu() == 2);
        row(0);
        // It is switched back on here, so the save made by Return to menu must now record it as
        // on.
        assertTrue(progress().vibrationOn);
        row(1);
        await(() -> menu() == 1);
        row(0);
        await(() -> id(dialog()) == 1003);
        h.choose(3); // Return to menu
        // State 3 is the title screen, the same state PlayTest waits for.
        await(() -> h.state() == 3);
        saved = saved();
        assertEquals(10, saved.levelStates[0]);
        assertTrue(saved.vibrationOn);
    }

    @Test
    public void vibrateHonoursTheOption() {
        h = Harness.start();
        await(() -> h.state() == 3);
        HammerGame game = (HammerGame) h.midlet();
        Device device = DeviceFactory.getDevice();
        // A one-element array lets the lambda count calls.
        int[] calls = new int[1];
        // The proxy counts vibrate calls and forwards every call to the real device; the finally
        // block puts the real device back for later tests.
        Harness.set(DeviceFactory.class, "device", Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class },
                (proxy, m, args) -> {
                    if (m.getName().equals("vibrate")) {
                        calls[0]++;
                    }
                    return m.invoke(device, args);
                }));
        try {
            game.progress.vibrationOn = false;
            // With the option off, no vibrate call reaches the device.
            game.vibrate(750);
            assertEquals(0, calls[0]);
            game.progress.vibrationOn = true;
            game.vibrate(750);
            assertEquals(1, calls[0]);
        } finally {
            Harness.set(DeviceFactory.class, "device", device);
        }
    }

    private int elapsed() {
        // Holding frameLock keeps the read from landing in the middle of a frame.
        synchronized (f(h.midlet(), "frameLock")) {
            return (Integer) f(gs(), "elapsed");
        }
    }

    /** How far the level's clock, the tick the framework hands it each frame, is behind the wall clock. */
    private long lag() {
        synchronized (f(h.midlet(), "frameLock")) {
            return System.currentTimeMillis() - ((Screen) gs()).tick;
        }
    }

    @Test
    public void hostPauseLeavesTheLevelPausedAndOffersToGoOn() {
        h = Harness.start();
        h.playLevel();
        h.pause();
        int paused = elapsed();
        long lag = lag();
        // While the host has the game paused, neither elapsed nor the level's clock may move
        // during these 400 ms.
        Harness.waitFor(() -> false, 400);
        assertEquals(paused, elapsed());
        h.resume();
        await(() -> id(dialog()) == 1004);
        int shown = elapsed();
        // On resume, dialog 1004 must appear before the level's time has advanced by 200 ms.
        assertTrue(shown - paused < 200);
        Harness.waitFor(() -> false, 300);
        assertEquals(shown, elapsed()); // 1004 holds play
        assertTrue(lag() - lag >= 400); // the time away does not count on the level's clock
        h.choose(1); // Next time: play goes on
        await(() -> elapsed() > shown);
    }

    @Test
    public void shopItemsFollowTheHammerHeartsAndAutoCollection() {
        h = Harness.start();
        h.playLevel();
        pauseMenu();
        row(1);
        await(() -> menu() == 3);
        GameProgress p = progress();
        // A new game starts with 9 heart slots, all filled.
        assertEquals(9, p.heartSlots);
        assertEquals(9, p.hearts);
        assertEquals(Arrays.asList("HAMMER: Upgrade", "HEARTS: +1 SLOT", "Auto coin collection", "Bonus coins", "Resume game"),
                Arrays.asList(items()));
        // Each pair is a shop row and the confirm dialog it raises; button 1 declines, and the
        // shop stays open.
        int[][] offers = { { 0, 10800 }, { 1, 10803 }, { 2, 10804 }, { 3, 10805 } };
        for (int[] offer : offers) {
            row(offer[0]);
            await(() -> id(h.confirm()) == offer[1]);
            h.choose(1);
            assertEquals(3, menu());
        }
        // With hearts below the slot count, row 1 asks 10802 instead of 10803.
        p.hearts = 5;
        row(1);
        await(() -> id(h.confirm()) == 10802);
        h.choose(1);
        // With 10 slots, all filled, row 1 raises no confirm within 200 ms.
        p.heartSlots = 10;
        p.hearts = 10;
        row(1);
        Harness.waitFor(() -> false, 200);
        assertNull(h.confirm());
        // Once auto collection is owned, row 2 switches it on and off directly, with no confirm.
        p.autoCollectOwned = true;
        row(2);
        assertTrue(p.autoCollectOn);
        row(2);
        assertFalse(p.autoCollectOn);
        assertNull(h.confirm());
        Object hammer = f(gs(), "hammer");
        // Dropping a band under the frame lock damages the hammer, so row 0 offers 10801, and the
        // shop's first label later reads "HAMMER: Fix".
        synchronized (f(h.midlet(), "frameLock")) {
            ((Sprite) hammer).changeBand(-1);
        }
        row(0);
        await(() -> id(h.confirm()) == 10801);
        h.choose(1);
        row(4);
        await(() -> id(dialog()) == 1077); // back in play, the damaged hammer asks for a fix
        h.choose(1);
        pauseMenu();
        row(1);
        await(() -> menu() == 3);
        assertEquals("HAMMER: Fix", items()[0]);
        assertEquals("HEARTS: +1 SLOT", items()[1]);
    }
}
