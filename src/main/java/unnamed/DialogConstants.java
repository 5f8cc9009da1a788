package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's one full-screen canvas. It shows the off-screen buffer the loop thread draws the
 * current screen into, with the shown dialog and, over that, a confirmation painted on top (never
 * into the buffer). Input goes to the confirmation if there is one, else to the dialog, else -
 * unless a requested dialog is still on its way (dialogVisible) - to the current screen's hooks.
 */
public class DialogConstants extends Canvas {

    /**
     * Returned by the screens' dialog handlers when a follow-up dialog or confirmation was opened;
     * only its being non-null matters.
     */
    public static final Dialog defaultDialog = new Dialog((short) 0, "", new String[0], null);

    public final GameBase midlet;
    public final Display display;
    /** True from a dialog request until the screen has handed the dialog over (setDialog). */
    public volatile boolean dialogVisible;
    volatile Dialog dialog;
    /** The confirmation shown by askConfirm over the dialog, null when none. */
    volatile Dialog confirm;
    final Image buffer;
    final Graphics bufferGraphics;

    DialogConstants(GameBase midlet) {
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        setFullScreenMode(true);
        buffer = Image.createImage(getWidth(), getHeight());
        bufferGraphics = buffer.getGraphics();
    }

    public boolean hasDialog() {
        return dialog != null;
    }

    /**
     * Shows dialog over the game, or removes the shown one when null.
     */
    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Clears what lies behind a menu panel.
     */
    public static void drawBackground(Graphics g) {
        int color = g.getColor();
        g.setColor(0);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        g.setColor(color);
    }

    protected void paint(Graphics g) {
        synchronized (midlet.frameLock) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            Dialog shown = dialog;
            if (shown != null) {
                shown.paint(g);
            }
            shown = confirm;
            if (shown != null) {
                shown.paint(g);
            }
        }
    }

    protected void keyPressed(int keyCode) {
        key(0, keyCode);
    }

    protected void keyReleased(int keyCode) {
        key(1, keyCode);
    }

    protected void pointerPressed(int x, int y) {
        pointer(0, x, y);
    }

    protected void pointerDragged(int x, int y) {
        pointer(1, x, y);
    }

    protected void pointerReleased(int x, int y) {
        pointer(2, x, y);
    }

    /**
     * A chosen button is posted to the loop thread, which hands it to the screen.
     */
    private void key(int type, int keyCode) {
        synchronized (midlet.frameLock) {
            Dialog top = confirm != null ? confirm : dialog;
            if (top != null) {
                if (top.handleKey(type, keyCode)) {
                    midlet.postEvent(top == confirm ? GameBase.CONFIRM_ANSWERED : GameBase.DIALOG_ANSWERED, top);
                }
            } else if (!dialogVisible && midlet.screen != null) {
                midlet.screen.handleKey(type, keyCode);
            }
        }
    }

    private void pointer(int type, int x, int y) {
        synchronized (midlet.frameLock) {
            Dialog top = confirm != null ? confirm : dialog;
            if (top != null) {
                if (top.handlePointer(type, x, y)) {
                    midlet.postEvent(top == confirm ? GameBase.CONFIRM_ANSWERED : GameBase.DIALOG_ANSWERED, top);
                }
            } else if (!dialogVisible && midlet.screen != null) {
                midlet.screen.handlePointer(type, x, y);
            }
        }
    }
}
