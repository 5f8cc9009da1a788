package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import billing.Billing;

/**
 * The engine under the game's MIDlet. startApp shows the canvas and starts the loop thread, which
 * loads the game (initGame on a loader thread, with a loading screen drawn meanwhile) and then
 * runs the frames. On the loop thread, between frames: posted messages reach the current screen's
 * handleMessage, chosen dialog buttons its handleEvent, answered confirmations its applyResult,
 * and a requested state change replaces the screen. Input reaches the screen from the canvas on
 * the display's event thread, under the same lock as a frame.
 */
public abstract class GameBase extends MIDlet {

    /** postEvent code of a message for the current screen's handleMessage. */
    protected static final int MESSAGE = 17;
    /** postEvent code of a dialog whose button was chosen. */
    static final int DIALOG_ANSWERED = 18;
    /** postEvent code of a confirmation whose button was chosen. */
    static final int CONFIRM_ANSWERED = 19;
    private static final int FRAME_TIME = 33;
    private static final int NO_STATE = -1;
    private static final String[] YES_NO = { "Yes", "No" };

    protected DialogConstants canvas;
    /** True when the TWLSv store holds a saved game; set before initGame runs. */
    protected boolean saveExists;
    /** Loading stages done, of the two the loading screen shows. */
    protected int loadingStep;
    protected Image splashImage;
    /** Id of the current screen; 0 while loading. */
    protected int currentState;
    public TextRenderer textRenderer;
    volatile Screen screen;
    /** Held by the loop thread during a frame and by the canvas while it paints or routes input. */
    final Object frameLock = new Object();
    private final Vector events = new Vector();
    private volatile int nextState = NO_STATE;
    private Thread loop;
    private volatile boolean hostPaused, stopped, initialised;
    /** When the host last paused the game, and the paused time so far: screens' tick skips it. */
    private volatile long pausedAt, pausedTime;

    /**
     * Builds the game's data and resources, then asks for the first screen with changeState.
     */
    protected abstract void initGame();

    /**
     * Icon index 0-32 of the offer a confirmation asks about.
     */
    public abstract int iconIndexFor(int code);

    /**
     * Text of the question asked after a payment did not go through.
     */
    protected abstract String retryPrompt();

    protected void startApp() {
        if (canvas != null) {
            if (hostPaused) {
                pausedTime += System.currentTimeMillis() - pausedAt;
                hostPaused = false;
            }
            restoreState();
            return;
        }
        canvas = new DialogConstants(this);
        canvas.display.setCurrent(canvas);
        prepareRecordStore("TWLSv");
        saveExists = hasSave("TWLSv");
        loop = new Thread(new Runnable() {
            public void run() {
                runLoop();
            }
        });
        loop.start();
    }

    /**
     * Stops drawing until startApp is called again; posted events are still delivered. The
     * screens' clock stands still meanwhile.
     */
    protected void pauseApp() {
        if (!hostPaused) {
            pausedAt = System.currentTimeMillis();
            hostPaused = true;
        }
    }

    protected void destroyApp(boolean unconditional) {
        stopLoop(loop);
    }

    /**
     * Called when the game comes back from a pause. True once the game has been loaded.
     */
    protected boolean restoreState() {
        return initialised;
    }

    /**
     * Stops the loop thread and waits for its end. True when the game had been loaded.
     */
    protected boolean stopLoop(Thread thread) {
        stopped = true;
        if (thread == null) {
            return false;
        }
        if (thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
        }
        return initialised;
    }

    protected void handleError(Exception e) {
        e.printStackTrace();
    }

    /**
     * Loads the resources shared by the screens.
     */
    protected void initResources() {
        textRenderer = new TextRenderer(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFFFF);
    }

    /**
     * Loads "/name.png"; null if it cannot be read.
     */
    protected static Image createImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Asks for screen n; the switch happens on the loop thread before the next frame.
     */
    protected void changeState(int n) {
        nextState = n;
    }

    /**
     * Returns the screen for id and the id as an Integer. The base has no screens: no screen
     * means the loading screen is drawn.
     */
    protected Object[] createScreen(int id) {
        return new Object[] { null, new Integer(id) };
    }

    /**
     * Called with the id of the screen being left, after its releaseImages.
     */
    protected int releaseScreen(int id) {
        return id;
    }

    /**
     * Queues an event for the loop thread; code 17 hands arg to the current screen's
     * handleMessage. A message no screen handles is notified, so a thread waiting on it goes on.
     */
    protected void postEvent(int code, Object arg) {
        events.addElement(new Object[] { new Integer(code), arg });
    }

    /**
     * Shows a yes/no confirmation for the offer code over the current dialog. Yes asks the
     * billing service; when it does not go through, the retry question is asked in its place.
     * The answer reaches the current screen's applyResult(code, paid) on the loop thread.
     */
    public void askConfirm(int code) {
        Dialog confirm = new Dialog((short) code, "Do you confirm this purchase?", YES_NO, createImage("offer" + iconIndexFor(code)));
        confirm.layout(canvas.buffer.getWidth(), canvas.buffer.getHeight());
        canvas.confirm = confirm;
    }

    /**
     * Makes sure the record store exists.
     */
    protected void prepareRecordStore(String name) {
        try {
            RecordStore.openRecordStore(name, true).closeRecordStore();
        } catch (RecordStoreException e) {
            handleError(e);
        }
    }

    /**
     * Adds the records the store lacks, record id i + 1 starting as slots[i] (null: empty),
     * sealed with a checksum as saveRecord does.
     */
    protected void initRecords(String name, byte[][] slots) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                for (int id = store.getNextRecordID(); id <= slots.length; id++) {
                    byte[] data = slots[id - 1] == null ? null : seal(slots[id - 1]);
                    store.addRecord(data, 0, data == null ? 0 : data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            handleError(e);
        }
    }

    /**
     * Reads record id through readRecord; an empty record is skipped. A record whose checksum
     * (the last four bytes saveRecord adds) does not match is corrupt: readRecord is not called
     * and a RecordStoreException is thrown.
     */
    protected void loadRecord(String name, int id) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            byte[] data = store.getRecord(id);
            if (data != null && data.length > 0) {
                int length = data.length - 4;
                if (length < 0 || checksum(data, length) != ((data[length] & 255) << 24
                        | (data[length + 1] & 255) << 16 | (data[length + 2] & 255) << 8 | data[length + 3] & 255)) {
                    throw new RecordStoreException("record " + id + " of " + name + " is corrupt");
                }
                readRecord(name, id, new ByteArrayInputStream(data, 0, length));
            }
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Stores what writeRecord writes, followed by its checksum, as record id, adding empty
     * records up to id if needed.
     */
    protected void saveRecord(String name, int id) throws RecordStoreException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeRecord(name, id, out);
        byte[] data = seal(out.toByteArray());
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            while (store.getNextRecordID() <= id) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(id, data, 0, data.length);
        } finally {
            store.closeRecordStore();
        }
    }

    protected void writeRecord(String name, int id, ByteArrayOutputStream out) {
    }

    protected void readRecord(String name, int id, ByteArrayInputStream in) {
    }

    /**
     * The payload followed by its checksum, four bytes, high byte first.
     */
    private static byte[] seal(byte[] payload) {
        int length = payload.length;
        int sum = checksum(payload, length);
        byte[] data = new byte[length + 4];
        System.arraycopy(payload, 0, data, 0, length);
        data[length] = (byte) (sum >>> 24);
        data[length + 1] = (byte) (sum >>> 16);
        data[length + 2] = (byte) (sum >>> 8);
        data[length + 3] = (byte) sum;
        return data;
    }

    private static int checksum(byte[] data, int length) {
        int sum = length;
        for (int i = 0; i < length; i++) {
            sum = sum * 31 + data[i];
        }
        return sum;
    }

    private boolean hasSave(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                return store.getNextRecordID() > 1 && store.getRecordSize(1) > 0;
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            return false;
        }
    }

    private void runLoop() {
        new Thread(new Runnable() {
            public void run() {
                initGame();
                initialised = true;
            }
        }).start();
        while (!stopped) {
            long start = System.currentTimeMillis();
            synchronized (frameLock) {
                deliverEvents();
                if (nextState != NO_STATE) {
                    switchScreen();
                }
                if (!hostPaused) {
                    drawFrame(start);
                }
            }
            if (!hostPaused) {
                canvas.repaint();
            }
            long wait = FRAME_TIME - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Delivers the events queued before this call; what they post waits for the next frame.
     */
    private void deliverEvents() {
        for (int count = events.size(); count > 0; count--) {
            Object[] event = (Object[]) events.elementAt(0);
            events.removeElementAt(0);
            try {
                switch (((Integer) event[0]).intValue()) {
                    case MESSAGE:
                        deliverMessage(event[1]);
                        break;
                    case DIALOG_ANSWERED:
                        if (event[1] == canvas.dialog && screen != null) {
                            screen.handleEvent(null);
                        }
                        break;
                    case CONFIRM_ANSWERED:
                        answerConfirm((Dialog) event[1]);
                        break;
                }
            } catch (RuntimeException e) {
                handleError(e);
            }
        }
    }

    private void deliverMessage(Object message) {
        boolean handled = false;
        try {
            handled = screen != null && screen.handleMessage(message);
        } finally {
            if (!handled) {
                synchronized (message) {
                    message.notifyAll();
                }
            }
        }
    }

    /**
     * Yes goes to billing: paid reaches applyResult(code, true), unpaid puts the retry question in
     * the confirmation's place. No reaches applyResult(code, false). The confirmation is removed
     * before the screen hears the answer.
     */
    private void answerConfirm(Dialog asked) {
        if (asked != canvas.confirm) {
            return;
        }
        int code = asked.id;
        boolean paid = false;
        if (asked.getSelectedButton() == 0) {
            paid = Billing.pay(code);
            if (!paid) {
                Dialog retry = new Dialog(asked.id, retryPrompt(), YES_NO, null);
                retry.layout(canvas.buffer.getWidth(), canvas.buffer.getHeight());
                canvas.confirm = retry;
                return;
            }
        }
        canvas.confirm = null;
        if (screen != null) {
            screen.applyResult(code, paid);
        }
    }

    /**
     * The old screen's releaseImages, releaseScreen while currentState still holds the old id,
     * then createScreen.
     */
    private void switchScreen() {
        int n = nextState;
        nextState = NO_STATE;
        try {
            Screen old = screen;
            screen = null;
            if (old != null) {
                old.releaseImages();
            }
            releaseScreen(currentState);
            Object[] created = createScreen(n);
            screen = (Screen) created[0];
            currentState = ((Integer) created[1]).intValue();
        } catch (RuntimeException e) {
            handleError(e);
        }
    }

    private void drawFrame(long now) {
        Graphics g = canvas.bufferGraphics;
        int width = canvas.buffer.getWidth();
        int height = canvas.buffer.getHeight();
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, width, height);
        Screen current = screen;
        if (current == null) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            if (splashImage != null) {
                g.drawImage(splashImage, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            g.setColor(5525308);
            g.fillRect(20, height - 30, width - 40, 8);
            g.setColor(14601631);
            g.fillRect(20, height - 30, (width - 40) * Math.min(loadingStep, 2) / 2, 8);
            return;
        }
        current.tick = now - pausedTime;
        try {
            current.update();
        } catch (RuntimeException e) {
            handleError(e);
        }
    }
}
