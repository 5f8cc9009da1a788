/*
 * Checks starting the game and the behaviour every dialog keeps, driving the game through Harness.
 * The title screen (state 3) is 240 by 400, and a tap moves it to the map (state 102). shown reads
 * the canvas's "dialog" field by reflection. show raises a dialog while holding the game's
 * "frameLock" and then waits for it to appear. The tests cover tap and key selection, invalid
 * keys, wrapping within 200 pixels, scroll limits, and input being held while dialogVisible is
 * set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import pl.calmetix.hammerhunt.HammerGame;

/** Start, the map's dialogs and the rules every dialog keeps: keys, taps, scrolling. */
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

    /**
     * Returns null when no dialog is on screen.
     */
    private Dialog shown() {
        return (Dialog) Harness.get(Harness.get(h.midlet(), "canvas"), "dialog");
    }

    private int field(String name) {
        return ((Integer) Harness.get(shown(), name)).intValue();
    }

    /** Shows dialog id as the map's own code does, between frames, and waits until it is up. */
    private Dialog show(int id) {
        synchronized (Harness.get(h.midlet(), "frameLock")) {
            game().showDialog((short) id);
        }
        assertTrue(Harness.waitFor(() -> shown() != null && shown().id == id, 2000));
        return shown();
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
    public void mapDialogsTakeTapsAndKeys() {
        h = Harness.start();
        h.toMap();
        h.tap(120, 19); // the star button: 36x36 at (102, 7)
        assertTrue(Harness.waitFor(() -> shown() != null && shown().id == 2090, 2000));
        // buttonY is the top of the first button; 5 pixels lower lands inside it.
        h.tap(120, field("buttonY") + 5); // "OK"
        // Closing must clear both the canvas's dialog and the game's activeDialog.
        assertTrue(Harness.waitFor(() -> shown() == null && game().activeDialog == null, 2000));

        Dialog d = show(2000); // Reset game, Return to menu, Continue
        // Buttons are stacked buttonHeight + 4 pixels apart, so first + 2 * step is on the third
        // button, "Continue".
        int x = 120, step = field("buttonHeight") + 4, first = field("buttonY") + 5;
        h.pointerPress(x, first);
        // The press and release fall on different buttons, so nothing is chosen.
        h.pointerRelease(x, first + 2 * step); // slid off "Reset game"
        // A digit key with no matching button leaves the selection at -1.
        h.key('4'); // there is no button 4
        assertEquals(-1, d.getSelectedButton());
        h.tap(x, first + 2 * step); // "Continue"
        assertTrue(Harness.waitFor(() -> shown() == null, 2000));
        assertEquals(102, h.state());

        d = show(2000);
        // This arrow sequence must end on index 1, "Return to menu". FIRE then closes the dialog
        // and goes back to the title screen.
        h.key(Harness.RIGHT);
        h.key(Harness.DOWN);
        h.key(Harness.LEFT);
        h.key(Harness.FIRE); // "Return to menu"
        assertEquals(1, d.getSelectedButton());
        assertTrue(Harness.waitFor(() -> h.state() == 3, 2000));
        assertEquals(null, shown());
    }

    @Test
    public void longTextWrapsAndScrollsByKeysAndDrags() {
        h = Harness.start();
        h.toMap();
        Dialog d = show(1012);
        String[] lines = (String[]) Harness.get(d, "lines");
        int visible = field("visibleLines"), panelY = field("panelY");
        // The text is long enough to scroll, and the panel stays between y 20 and 380 on the
        // 400-pixel screen.
        assertTrue(visible < lines.length);
        assertTrue(panelY >= 20 && panelY + field("panelHeight") <= 380);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(game().textRenderer.stringWidth(lines[i]) <= 200);
            joined.append(lines[i]).append(' ');
        }
        String text = (String) Harness.get(d, "text");
        // The wrapped lines, joined by spaces, must equal the text with its whitespace collapsed,
        // so wrapping loses and reorders no words.
        assertEquals(text.replaceAll("\\s+", " ").trim(), joined.toString().trim());

        // There is one DOWN press per line, more than enough. Scrolling stops at lines - visible;
        // for example, 12 lines with 5 visible stops at 7.
        for (int i = 0; i < lines.length; i++) {
            h.key(Harness.DOWN); // scrolls to the end, where it stops
        }
        assertEquals(lines.length - visible, field("scroll"));
        int lineHeight = game().textRenderer.lineHeight, y = field("textY") + lineHeight;
        h.pointerPress(120, y);
        // Dragging down by two line heights scrolls back by two lines. The far drag is clamped at
        // 0.
        h.pointerDrag(120, y + 2 * lineHeight); // pulls the text down two lines
        assertEquals(lines.length - visible - 2, field("scroll"));
        h.pointerDrag(120, y + 100 * lineHeight);
        assertEquals(0, field("scroll"));
        // A release that ends a drag chooses no button and leaves the dialog open.
        h.pointerRelease(120, y);
        assertEquals(-1, d.getSelectedButton());
        assertSame(d, shown());
    }

    @Test
    public void inputWaitsWhileARequestedDialogIsOnItsWay() {
        h = Harness.start();
        h.toMap();
        DialogConstants canvas = (DialogConstants) Harness.get(h.midlet(), "canvas");
        // dialogVisible is set by hand, as if a dialog had been requested but not yet shown.
        // Neither FIRE nor a tap on Play may leave the map until it is cleared.
        canvas.dialogVisible = true;
        h.key(Harness.FIRE);
        h.tap(120, 374); // Play
        assertTrue(!Harness.waitFor(() -> h.state() != 102, 500));
        canvas.dialogVisible = false;
        h.key(Harness.FIRE);
        assertTrue(Harness.waitFor(() -> h.state() == 101, 5000));
    }
}
