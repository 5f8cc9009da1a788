/*
 * Checks saving across restarts by driving the game through Harness, which relaunches while
 * keeping the record store. toMap starts or relaunches the game, waits for the title screen (state
 * 3), lets a lambda edit progress, and then goes to the map. dragBalloonToResetSpot opens dialog
 * 2000 and picks "Reset game". The first test then expects dialog 1002, a new game. The second
 * expects 1001, which loads the stage-end backup.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;

import pl.calmetix.hammerhunt.HammerGame;

/** Saving: record 1 across restarts, "Reset game", and the stage-end backup brought back. */
public class SaveTest {
    private Harness h;

    @After
    public void stop() {
        if (h != null) h.stop();
    }

    private HammerGame game() { return (HammerGame) h.midlet(); }
    private GameProgress p() { return game().progress; }
    private Object map() { return Harness.get(h.midlet(), "mapScreen"); }

    /** (Re)starts the game keeping RMS, runs setup on the title screen, taps through to the map. */
    private void toMap(Consumer<GameProgress> setup) {
        // Only the first call starts a fresh game; each later call relaunches with the saved
        // record store in place.
        h = h == null ? Harness.start() : h.relaunch();
        assertTrue(Harness.waitFor(() -> h.state() == 3, 10000));
        setup.accept(p());
        h.toMap();
    }

    /** The map's hidden spot (mirror of level 27): dropping the balloon there opens dialog 2000. */
    private void dragBalloonToResetSpot() {
        // Starts from the balloon's own position. A drag at the same point comes before the move
        // to (200, 153), the spot that opens the dialog.
        int x = (Integer) Harness.get(map(), "pX"), y = (Integer) Harness.get(map(), "pY");
        h.pointerPress(x, y);
        h.pointerDrag(x, y);
        h.pointerDrag(200, 153);
        h.pointerRelease(200, 153);
        h.expectDialog(2000);
        h.answer(1); // Reset game
    }

    @Test
    public void progressSurvivesARestartAndResetStartsANewGame() {
        toMap(p -> { p.levelStates[0] = 31; p.levelStates[1] = 32; p.currentLevel = 1; p.acceptedLevel = 1; p.coins = 1234; });
        h.key(Harness.FIRE); // enters level 2, which saves
        assertTrue(Harness.waitFor(() -> h.state() == 101, 5000));
        toMap(p -> {});
        // After the restart, the level entered before it is current (2) and is marked entered
        // (10), and the map node points at it.
        assertEquals(2, p().currentLevel);
        assertEquals(31, p().levelStates[0]);
        assertEquals(10, p().levelStates[2]);
        assertEquals(1234, p().coins);
        assertEquals(2, ((Byte) Harness.get(map(), "nodeRef")).intValue());

        dragBalloonToResetSpot();
        h.expectDialog(1002);
        h.answer(2); // Yes
        assertTrue(Harness.waitFor(() -> h.state() == 102 && map() != null, 5000));
        toMap(p -> {});
        // "Yes" in dialog 1002 clears level, states and coins to zero, and that survives a
        // restart.
        assertEquals(0, p().currentLevel);
        assertEquals(0, p().levelStates[0]);
        assertEquals(0, p().coins);
    }

    @Test
    public void theStageEndBackupIsLoadedBack() {
        // Level 4 is current and levels 0–4 are all at 31, so stage 0 counts as finished when the
        // map opens.
        toMap(p -> { p.currentLevel = 4; for (int i = 0; i < 5; i++) p.levelStates[i] = 31; p.coins = 500; });
        h.expectDialog(2040); // stage 0 finished: autosave and backup
        h.answer(1);
        h.key(Harness.FIRE); // plays on into level 5
        assertTrue(Harness.waitFor(() -> h.state() == 101, 5000));
        // Coins are changed after the backup so that loading it can be told apart from the
        // autosave.
        toMap(p -> p.coins = 900);
        assertEquals(10, p().levelStates[5]);

        dragBalloonToResetSpot();
        h.expectDialog(1001);
        // The backup offer shows the level the player has reached, 5.
        assertEquals(5, game().savedLevel);
        h.answer(2); // Yes: load your state
        assertTrue(Harness.waitFor(() -> h.state() == 102 && map() != null && p().currentLevel == 4, 5000));
        toMap(p -> {});
        assertEquals(4, p().currentLevel);
        assertEquals(0, p().levelStates[5]);
        assertEquals(31, p().levelStates[4]);
        assertEquals(500, p().coins);
        // After the backup is loaded, no dialog (such as the stage-end one) comes back within half
        // a second.
        assertFalse(Harness.waitFor(() -> h.dialog() != 0, 500));
    }
}
