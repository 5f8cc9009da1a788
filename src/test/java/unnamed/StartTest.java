package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import pl.calmetix.hammerhunt.HammerGame;

public class StartTest {
    private Harness h;

    @After
    public void stop() {
        if (h != null) {
            h.stop();
        }
    }

    private HammerGame game() {
        return (HammerGame) h.midlet();
    }

    private Dialog shown() {
        return (Dialog) Harness.get(Harness.get(h.midlet(), "canvas"), "dialog");
    }

    /** The map takes input once it reaches its state 13, a second after it opens. */
    private void toMap(Runnable leaveTitle) {
        assertTrue(Harness.waitFor(() -> h.state() == 3, 10000));
        leaveTitle.run();
        assertTrue(Harness.waitFor(() -> h.onMap(), 5000));
    }

    @Test
    public void startsOnTheTitleScreenAndGoesToTheMap() {
        h = Harness.start();
        assertTrue(Harness.waitFor(() -> h.state() == 3, 10000));
        assertEquals(240, h.current().getWidth());
        assertEquals(400, h.current().getHeight());
        h.tap(120, 200);
        assertTrue(Harness.waitFor(() -> h.state() == 102, 5000));
    }

    @Test
    public void aSaveLoadsAndACorruptSaveStartsANewGame() throws Exception {
        h = Harness.start();
        assertTrue(Harness.waitFor(() -> h.state() == 3, 10000));
        game().progress.currentLevel = 7;
        h = h.relaunch(); // destroyApp saves record 1
        toMap(() -> h.key(Harness.FIRE));
        assertEquals(7, game().progress.currentLevel);
        h.stop();
        RecordStore store = RecordStore.openRecordStore("TWLSv", false);
        byte[] record = store.getRecord(1);
        record[0] = 127; // current level 127 would break the map
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();
        h = h.relaunch();
        toMap(() -> h.tap(120, 200));
        assertEquals(0, game().progress.currentLevel);
    }

    @Test
    public void mapDialogsTakeTapsAndKeys() {
        h = Harness.start();
        toMap(() -> h.tap(120, 200));
        h.tap(120, 19); // the star button: 36x36 at (102, 1)
        assertTrue(Harness.waitFor(() -> shown() != null && shown().id == 2090, 2000));
        int buttonY = ((Integer) Harness.get(shown(), "buttonY")).intValue();
        h.tap(120, buttonY + 5); // "OK"
        assertTrue(Harness.waitFor(() -> shown() == null && game().activeDialog == null, 2000));
        // Drag the balloon from level 0 (136, 87) to the hidden spot mirrored from level 27 (200, 153).
        h.pointerPress(136, 80);
        h.pointerDrag(137, 81);
        h.pointerDrag(201, 147);
        h.pointerRelease(201, 147);
        assertTrue(Harness.waitFor(() -> shown() != null && shown().id == 2000, 2000));
        h.key(Harness.DOWN);
        h.key(Harness.FIRE); // "Return to menu"
        assertTrue(Harness.waitFor(() -> h.state() == 3, 2000));
        assertNull(shown());
    }
}
