package unnamed;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs a real MIDlet inside MicroEmulator's Headless host, in this JVM, and plays it as a user would: keys go
 * through the device's J2SEInputMethod (soft keys fire commands unless the Canvas is full screen, text boxes get
 * multi-tap input) and pointer events through its InputMethodImpl, as the Swing GUI does. Every input call
 * returns only after the MIDlet's event thread has handled it.
 */
public final class Harness {
    public static final String GAME = "pl.calmetix.hammerhunt.HammerGame";
    public static final int WIDTH = 240, HEIGHT = 400;
    /** MIDP key codes of the emulated device; digits are '0'..'9' (48..57), '*' is 42, '#' is 35. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static final long EVENT_TIMEOUT_MS = 5000;

    private final MIDlet midlet;

    private Harness(MIDlet midlet) { this.midlet = midlet; }

    /**
     * Starts the game as the README does. Headless.main runs startApp() on this thread and returns; it neither
     * blocks nor calls System.exit.
     */
    public static Harness start() {
        Headless.main(new String[] { "--resizableDevice", String.valueOf(WIDTH), String.valueOf(HEIGHT),
                "--rms", "memory", "--appclassloader", "system", GAME });
        return attach(GAME);
    }

    private static Harness attach(String midletClass) {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m == null || !m.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException("MIDlet " + midletClass + " did not start (see emulator log); current: " + m);
        }
        Harness h = new Harness(m);
        h.sync(); // setCurrent() called in startApp() only takes effect on the event thread
        return h;
    }

    /** Destroys this MIDlet and starts a new instance in the same emulator, so its record stores survive. */
    public Harness relaunch() {
        stop();
        Method start = unchecked(() -> Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class));
        start.setAccessible(true);
        unchecked(() -> start.invoke(get(Common.class, "instance"), midlet.getClass(), null));
        return attach(midlet.getClass().getName());
    }

    public MIDlet midlet() { return midlet; }

    /** False once the MIDlet was destroyed, by stop() or by its own notifyDestroyed(). */
    public boolean isRunning() { return MIDletBridge.getMIDletContext(midlet) != null; }

    public Displayable current() { return isRunning() ? Display.getDisplay(midlet).getCurrent() : null; }

    /** What the Swing host does when its window is iconified: pauseApp() on the calling thread. */
    public void pause() { access().pauseApp(); sync(); }

    /** What the Swing host does when its window is restored: startApp() again on the calling thread. */
    public void resume() { unchecked(() -> { access().startApp(); return null; }); sync(); }

    /** destroyApp(true), then hideNotify() of the current Displayable; stops the MIDlet's event thread. */
    public void stop() {
        if (isRunning()) {
            unchecked(() -> { access().destroyApp(true); return null; });
        }
    }

    public void keyPress(int keyCode) {
        J2SEButton b = button(keyCode);
        input().buttonPressed(b, b == null ? (char) keyCode : '\0');
        sync();
    }

    public void keyRelease(int keyCode) {
        J2SEButton b = button(keyCode);
        input().buttonReleased(b, b == null ? (char) keyCode : '\0');
        if (DeviceFactory.getDevice().hasRepeatEvents()) { // the device posts the release from a 50 ms timer
            CountDownLatch fired = new CountDownLatch(1);
            Timer releases = (Timer) get(input(), "keyReleasedDelayTimer");
            releases.schedule(new TimerTask() { public void run() { fired.countDown(); } }, 60);
            await(fired, "key release timer");
        }
        sync();
    }

    public void key(int keyCode) { keyPress(keyCode); keyRelease(keyCode); }

    /** Coordinates are the Displayable's (the whole 240x400 screen for a full-screen Canvas). */
    public void pointerPress(int x, int y) { input().pointerPressed(x, y); sync(); }

    /** Synced one by one: MicroEmulator merges queued drags and then delivers only the first one's x,y. */
    public void pointerDrag(int x, int y) { input().pointerDragged(x, y); sync(); }

    public void pointerRelease(int x, int y) { input().pointerReleased(x, y); sync(); }

    public void tap(int x, int y) { pointerPress(x, y); pointerRelease(x, y); }

    /**
     * Waits until the event thread has handled everything queued so far (input, repaints, callSerially,
     * setCurrent), twice, so events queued by those (hideNotify, repaint after setCurrent) are handled too.
     */
    public void sync() {
        for (int round = 0; round < 2; round++) {
            CountDownLatch done = new CountDownLatch(1);
            Display.getDisplay(midlet).callSerially(done::countDown);
            await(done, "MIDlet event thread");
        }
    }

    /** Copy of the last frame the emulator painted (after pending repaints), or null if none was painted. */
    public BufferedImage screen() {
        sync();
        MutableImage shown = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        if (shown == null) {
            return null;
        }
        BufferedImage live = (BufferedImage) ((J2SEMutableImage) shown).getImage();
        return new BufferedImage(live.getColorModel(), live.copyData(null), false, null);
    }

    /** The game's current screen id (3 title, 102 map, 101 level). */
    public int state() { return ((Integer) get(midlet, "currentState")).intValue(); }

    /** Id of the game's shown dialog, 0 when none. */
    public int dialog() {
        Object d = get(midlet, "activeDialog");
        return d == null ? 0 : ((Short) get(d, "id")).intValue();
    }

    /** Waits up to 5 s for dialog id to be shown. */
    public void expectDialog(int id) {
        if (!waitFor(() -> dialog() == id, 5000)) {
            throw new AssertionError("dialog " + id + ", shown " + dialog());
        }
    }

    /** Chooses button n (1-based) of the dialog shown by its digit key and waits until it is gone. */
    public void answer(int n) {
        Object d = get(midlet, "activeDialog");
        key('0' + n);
        if (!waitFor(() -> get(midlet, "activeDialog") != d, 5000)) {
            throw new AssertionError("dialog " + dialog() + " stayed");
        }
    }

    /** True once the map is shown and takes input (its state 13, a second after it opens). */
    public boolean onMap() {
        Object map = get(midlet, "mapScreen");
        return state() == 102 && map != null && ((Byte) get(map, "stateRef")).byteValue() == 13;
    }

    /**
     * From the title screen (awaited up to 10 s) or the map: a tap on the title, then up to 5 s until the map takes
     * input and the dialog it asks for on arrival, if any, is shown.
     */
    public void toMap() {
        if (!waitFor(() -> state() == 3 || state() == 102, 10000)) {
            throw new AssertionError("neither title nor map, screen " + state());
        }
        if (state() == 3) {
            tap(120, 200);
        }
        Object frame = get(midlet, "frameLock"), canvas = get(midlet, "canvas");
        if (!waitFor(() -> { synchronized (frame) { return onMap() && !(Boolean) get(canvas, "dialogVisible"); } }, 5000)) {
            throw new AssertionError("map not shown, screen " + state());
        }
    }

    /** From the title or the map into the selected level, a save offer (2041) on arrival put off, until its briefing (1010) shows. */
    public void enterLevel() {
        toMap();
        if (dialog() == 2041) {
            answer(2); // Next time
        }
        key(FIRE);
        expectDialog(1010);
    }

    /** enterLevel, then Play in 1010 and Next time in the heart sacrifice (1011) if asked, until play runs with no dialog shown. */
    public void playLevel() {
        enterLevel();
        choose(1);
        Object level = get(midlet, "gameScreen");
        if (!waitFor(() -> dialog() == 1011 || (Byte) get(level, "mode") == 15, 8000)) {
            throw new AssertionError("level not started, dialog " + dialog());
        }
        if (dialog() == 1011) {
            choose(1);
        }
        if (!waitFor(() -> (Byte) get(level, "mode") == 15 && (Boolean) get(level, "running") && dialog() == 0, 8000)) {
            throw new AssertionError("level not running, dialog " + dialog());
        }
    }

    /** Taps button i (from 0) of the confirmation, or else of the dialog, and waits up to 8 s until it is handled. */
    public void choose(int i) {
        Object d = topDialog();
        int bh = (Integer) get(d, "buttonHeight");
        tap((Integer) get(d, "panelX") + 108, (Integer) get(d, "buttonY") + i * (bh + 4) + bh / 2);
        if (!waitFor(() -> topDialog() != d, 8000)) {
            throw new AssertionError("dialog " + get(d, "id") + " stayed");
        }
    }

    /** The purchase confirmation on screen, or null. */
    public Dialog confirm() {
        return (Dialog) get(get(midlet, "canvas"), "confirm");
    }

    private Object topDialog() {
        Object confirm = confirm();
        return confirm != null ? confirm : get(get(midlet, "canvas"), "dialog");
    }

    /** Polls cond every 10 ms; true as soon as it holds, false after timeoutMs. */
    public static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            unchecked(() -> { Thread.sleep(10); return null; });
        }
        return true;
    }

    /** Reads a field declared by target's class or a superclass; target may be a Class, for static fields. */
    public static Object get(Object target, String fieldName) {
        return unchecked(() -> field(target, fieldName).get(target));
    }

    public static void set(Object target, String fieldName, Object value) {
        unchecked(() -> { field(target, fieldName).set(target, value); return null; });
    }

    private static Field field(Object target, String name) {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + target);
    }

    private MIDletAccess access() {
        if (!isRunning()) {
            throw new IllegalStateException("MIDlet is not running");
        }
        return MIDletBridge.getMIDletAccess(midlet);
    }

    private static J2SEInputMethod input() { return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod(); }

    /** The device button with this key code; null for other positive codes, which are sent as raw key chars. */
    private static J2SEButton button(int keyCode) {
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) b).getKeyCode() == keyCode) {
                return (J2SEButton) b;
            }
        }
        if (keyCode <= 0) {
            throw new IllegalArgumentException("the emulated device has no key " + keyCode);
        }
        return null;
    }

    private static void await(CountDownLatch latch, String what) {
        if (!unchecked(() -> latch.await(EVENT_TIMEOUT_MS, TimeUnit.MILLISECONDS))) {
            throw new IllegalStateException(what + " did not respond within " + EVENT_TIMEOUT_MS + " ms");
        }
    }

    private static <T> T unchecked(Callable<T> call) {
        try {
            return call.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
