package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The engine's rules, run in the emulator under a small MIDlet whose screens log what reaches them. */
public class FrameworkTest {
    private static Harness h;
    private static Recorder game;

    public static class Recorder extends GameBase {
        final Vector log = new Vector();
        final Object switchLock = new Object();
        byte[] payload, read;
        Thread handlerThread;

        protected void initGame() {
            initResources();
            changeState(1);
        }

        public int iconIndexFor(int code) { return 0; }

        protected String retryPrompt() { return "Again?"; }

        protected Object[] createScreen(int id) {
            log.addElement("create " + id + " after " + currentState);
            return new Object[] { new Probe(this, id), new Integer(id) };
        }

        protected int releaseScreen(int id) {
            log.addElement("release " + id + " at " + currentState);
            return id;
        }

        protected void writeRecord(String name, int id, ByteArrayOutputStream out) {
            out.write(payload, 0, payload.length);
        }

        protected void readRecord(String name, int id, ByteArrayInputStream in) {
            read = new byte[in.available()];
            in.read(read, 0, read.length);
        }
    }

    static class Probe extends Screen {
        private final Recorder game;
        private final int id;

        Probe(Recorder game, int id) {
            super(game.canvas);
            this.game = game;
            this.id = id;
        }

        public boolean update() { return true; }

        public boolean handleKey(int type, int keyCode) { game.log.addElement("key " + type + " " + keyCode); return false; }

        public boolean handlePointer(int type, int x, int y) { game.log.addElement("pointer"); return false; }

        public void releaseImages() { game.log.addElement("teardown " + id); }

        public void handleEvent(Object o) {
            game.handlerThread = Thread.currentThread();
            game.log.addElement("chose " + game.canvas.dialog.getSelectedButton());
        }

        public boolean handleMessage(Object message) {
            if (message != game.switchLock) {
                return false;
            }
            game.handlerThread = Thread.currentThread();
            game.changeState(id + 1);
            game.log.addElement("asked at " + game.currentState);
            return true;
        }
    }

    @BeforeClass
    public static void start() {
        h = Harness.start(Recorder.class.getName());
        game = (Recorder) h.midlet();
        assertTrue(Harness.waitFor(() -> game.currentState == 1, 5000));
    }

    @AfterClass
    public static void stop() {
        h.stop();
    }

    @Before
    public void clear() {
        game.canvas.setDialog(null);
        game.log.removeAllElements();
    }

    private Dialog show(String text, String[] buttons) {
        Dialog d = Dialog.create(game.canvas, (short) 5, text, buttons);
        game.canvas.setDialog(d);
        return d;
    }

    private static int field(Dialog d, String name) {
        return ((Integer) Harness.get(d, name)).intValue();
    }

    @Test
    public void aMessageReachesTheScreenOnTheLoopAndAStateChangeWaitsForTheFrameEnd() {
        int from = game.currentState;
        game.postEvent(17, game.switchLock);
        assertTrue(Harness.waitFor(() -> game.currentState == from + 1, 2000));
        assertSame(Harness.get(game, "loop"), game.handlerThread);
        assertEquals("[asked at " + from + ", teardown " + from + ", release " + from + " at " + from + ", create "
                + (from + 1) + " after " + from + "]", game.log.toString());
    }

    @Test
    public void aMessageNoScreenHandlesIsNotified() throws InterruptedException {
        Object lock = new Object();
        long start = System.currentTimeMillis();
        synchronized (lock) {
            game.postEvent(17, lock);
            lock.wait(5000);
        }
        assertTrue(System.currentTimeMillis() - start < 4000);
    }

    @Test
    public void recordsAreSlottedSavedAndCheckedOnLoad() throws RecordStoreException {
        game.readRecordStore("T");
        game.initRecords("T", new byte[][] { null, { 9 }, null });
        game.initRecords("T", new byte[4][]); // adds only record 4
        RecordStore store = RecordStore.openRecordStore("T", false);
        assertEquals(4, store.getNumRecords());
        store.closeRecordStore();
        game.read = null;
        game.loadRecord("T", 1); // empty: the hook is not called
        assertNull(game.read);
        game.loadRecord("T", 2);
        assertArrayEquals(new byte[] { 9 }, game.read);
        game.payload = new byte[] { 1, 2, 3 };
        game.saveRecord("T", 6); // adds records 5 and 6
        game.loadRecord("T", 6);
        assertArrayEquals(game.payload, game.read);

        store = RecordStore.openRecordStore("T", false);
        byte[] record = store.getRecord(6);
        record[1] = 7;
        store.setRecord(6, record, 0, record.length);
        store.closeRecordStore();
        game.read = null;
        try {
            game.loadRecord("T", 6);
            fail("a corrupt record was read");
        } catch (RecordStoreException e) {
            assertNull(game.read);
        }
    }

    @Test
    public void keysChooseADialogButtonForTheScreen() {
        Dialog d = show("Pick one", new String[] { "A", "B", "C" });
        h.key(Harness.RIGHT);
        h.key(Harness.DOWN);
        h.key(Harness.LEFT);
        h.key(Harness.FIRE);
        assertEquals(1, d.getSelectedButton());
        assertTrue(Harness.waitFor(() -> game.log.contains("chose 1"), 2000));
        assertSame(Harness.get(game, "loop"), game.handlerThread);
        h.key(Harness.FIRE); // a chosen dialog takes no more input, and the screen gets none
        assertEquals("[chose 1]", game.log.toString());

        int[][] keyAndButton = { { Harness.SOFT_LEFT, 0 }, { Harness.SOFT_RIGHT, 2 }, { '3', 2 }, { '4', -1 } };
        for (int i = 0; i < keyAndButton.length; i++) {
            d = Dialog.create(game.canvas, (short) 5, "", new String[] { "A", "B", "C" });
            d.handleKey(0, keyAndButton[i][0]);
            assertEquals(keyAndButton[i][1], d.getSelectedButton());
        }
    }

    @Test
    public void aTapChoosesTheButtonItPressedAndReleasedOn() {
        Dialog d = show("Pick one", new String[] { "A", "B", "C" });
        int x = 120, step = field(d, "buttonHeight") + 4, first = field(d, "buttonY") + 5;
        h.pointerPress(x, first);
        h.pointerRelease(x, first + 2 * step); // slid off "A"
        assertEquals(-1, d.getSelectedButton());
        h.tap(x, first + 2 * step);
        assertEquals(2, d.getSelectedButton());
        assertTrue(Harness.waitFor(() -> game.log.contains("chose 2"), 2000));
        assertEquals(1, game.log.size());
    }

    @Test
    public void inputWaitsWhileARequestedDialogIsOnItsWay() {
        game.canvas.dialogVisible = true;
        h.key(Harness.FIRE);
        h.tap(10, 10);
        game.canvas.dialogVisible = false;
        h.key(Harness.FIRE);
        assertEquals("[key 0 -5, key 1 -5]", game.log.toString());
    }

    @Test
    public void longTextWrapsAndScrollsByKeysAndDrags() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 80; i++) {
            text.append(i % 9 == 8 ? "word" + i + ".\n" : "word" + i + " plush ");
        }
        Dialog d = show(text.toString(), new String[] { "OK", "Back" });
        String[] lines = (String[]) Harness.get(d, "lines");
        int visible = field(d, "visibleLines"), panelY = field(d, "panelY");
        assertTrue(visible < lines.length);
        assertTrue(panelY >= 20 && panelY + field(d, "panelHeight") <= 380);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(game.textRenderer.stringWidth(lines[i]) <= 200);
            joined.append(lines[i]).append(i < lines.length - 1 ? " " : "");
        }
        assertEquals(text.toString().replace('\n', ' ').trim(), joined.toString());

        for (int i = 0; i < lines.length; i++) {
            h.key(Harness.DOWN); // scrolls to the end, then moves to "Back"
        }
        assertEquals(lines.length - visible, field(d, "scroll"));
        assertEquals(1, field(d, "focus"));

        int lineHeight = game.textRenderer.lineHeight, y = field(d, "textY") + lineHeight;
        h.pointerPress(120, y);
        h.pointerDrag(120, y + 2 * lineHeight); // pulls the text down two lines
        assertEquals(lines.length - visible - 2, field(d, "scroll"));
        h.pointerDrag(120, y + 100 * lineHeight);
        assertEquals(0, field(d, "scroll"));
        h.pointerRelease(120, y);
        assertEquals(-1, d.getSelectedButton());
    }
}
