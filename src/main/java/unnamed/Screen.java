package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the screens the game shows one at a time (title, map, level). The framework's loop
 * thread sets tick and calls update once per frame with graphics drawing into a persistent
 * off-screen buffer: what a screen does not redraw stays from the last frame. Messages and
 * answered dialogs are delivered on the loop thread too; key and pointer input comes from the
 * canvas on the display's event thread, never while the loop runs a frame.
 */
public abstract class Screen {

    /** Draws into the canvas' off-screen buffer; valid for the screen's whole life. */
    public Graphics graphics;
    /** Time of the current frame in milliseconds, set before each update. */
    public long tick;
    public int screenWidth, screenHeight;
    public DialogConstants dialogView;
    private boolean paused;
    /** Saved clip rectangles, four ints each, innermost last (up to four deep). */
    private final int[] clips = new int[16];
    private int clipDepth;

    public Screen(DialogConstants canvas) {
        dialogView = canvas;
        graphics = canvas.bufferGraphics;
        screenWidth = canvas.buffer.getWidth();
        screenHeight = canvas.buffer.getHeight();
    }

    /**
     * Draws one frame. Called on the loop thread.
     */
    public abstract boolean update();

    /**
     * A key: type 0 press, 1 release; keyCode is the raw MIDP key code.
     */
    public abstract boolean handleKey(int type, int keyCode);

    /**
     * A touch: type 0 press, 1 drag, 2 release.
     */
    public abstract boolean handlePointer(int type, int x, int y);

    /**
     * Releases what the screen holds. Called once, when the screen is replaced; nothing reaches
     * the screen afterwards.
     */
    public abstract void releaseImages();

    /**
     * A button of the shown dialog was chosen (the game's activeDialog says which).
     */
    public void handleEvent(Object o) {
    }

    /**
     * A confirmation asked through askConfirm(code) was answered; yes means it was accepted and
     * paid.
     */
    public void applyResult(int code, boolean yes) {
    }

    /**
     * A message posted with event GameBase.MESSAGE. Returns true when the screen handled it.
     */
    public boolean handleMessage(Object message) {
        return false;
    }

    public final void pause() {
        paused = true;
    }

    public final void resume() {
        paused = false;
    }

    public final boolean isPaused() {
        return paused;
    }

    /**
     * Pushes the current clip; restoreClip pops it. The calls nest.
     */
    public final void saveClip() {
        int i = clipDepth * 4;
        clips[i] = graphics.getClipX();
        clips[i + 1] = graphics.getClipY();
        clips[i + 2] = graphics.getClipWidth();
        clips[i + 3] = graphics.getClipHeight();
        clipDepth++;
    }

    public final void restoreClip() {
        clipDepth--;
        int i = clipDepth * 4;
        graphics.setClip(clips[i], clips[i + 1], clips[i + 2], clips[i + 3]);
    }
}
