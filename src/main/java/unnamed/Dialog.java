package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A modal box the canvas draws over the game: an optional icon, word-wrapped text that scrolls
 * when it does not fit, and 1-5 buttons stacked below it. Keys: up/down scroll the text while
 * it can scroll and otherwise move the focus, left/right move the focus, fire chooses the
 * focused button, the left soft key the first and the right soft key the last, digits 1-5 a
 * button by number. Touch: a button is chosen when press and release land on it; a drag over
 * the text scrolls it. Once a button is chosen the dialog ignores input until it is replaced.
 */
public class Dialog {

    private static final int PANEL_WIDTH = 216;
    private static final int PAD = 8;
    private static final int BUTTON_GAP = 4;

    public final short id;
    private final String text;
    private final String[] buttons;
    private final Image icon;
    private TextRenderer textRenderer, focusRenderer;
    private String[] lines;
    private int visibleLines, scroll;
    private int panelX, panelY, panelHeight, textY, buttonY, buttonHeight;
    private int focus;
    private int chosen = -1;
    /** Button under the last pointer press, -1 for none; pressY is where the text drag began. */
    private int pressedButton = -1;
    private int pressY = -1;

    Dialog(short id, String text, String[] buttons, Image icon) {
        this.id = id;
        this.text = text;
        this.buttons = buttons;
        this.icon = icon;
    }

    public static Dialog create(DialogConstants canvas, short id, String text, String[] buttons) {
        Dialog dialog = new Dialog(id, text, buttons, null);
        dialog.layout(canvas.buffer.getWidth(), canvas.buffer.getHeight());
        return dialog;
    }

    /**
     * The chosen button's index, -1 while none is chosen.
     */
    public int getSelectedButton() {
        return chosen;
    }

    /**
     * Wraps the text to the panel width and fits the panel into a width x height screen, keeping
     * 20 px above and below; text that does not fit scrolls.
     */
    void layout(int width, int height) {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        textRenderer = new TextRenderer(font, 0xFFFFFF);
        focusRenderer = new TextRenderer(font, 0x33332A);
        int lineHeight = textRenderer.lineHeight;
        lines = wrap(text, PANEL_WIDTH - 2 * PAD);
        buttonHeight = lineHeight + 10;
        int buttonsHeight = buttons.length * (buttonHeight + BUTTON_GAP) - BUTTON_GAP;
        int iconHeight = icon != null ? icon.getHeight() + PAD : 0;
        int room = height - 40 - 4 * PAD - buttonsHeight - iconHeight;
        visibleLines = Math.max(1, Math.min(lines.length, room / lineHeight));
        if (lines.length == 0) {
            visibleLines = 0;
        }
        panelHeight = PAD + iconHeight + visibleLines * lineHeight + (visibleLines > 0 ? PAD : 0) + buttonsHeight + PAD;
        panelX = (width - PANEL_WIDTH) >> 1;
        panelY = (height - panelHeight) >> 1;
        textY = panelY + PAD + iconHeight;
        buttonY = panelY + panelHeight - PAD - buttonsHeight;
    }

    /**
     * Splits at '\n' and then between words; a word wider than the line is cut into pieces.
     */
    private String[] wrap(String s, int width) {
        Vector out = new Vector();
        int start = 0;
        while (start <= s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            String paragraph = s.substring(start, end).trim();
            String line = "";
            int i = 0;
            while (i < paragraph.length()) {
                int next = paragraph.indexOf(' ', i);
                if (next < 0) {
                    next = paragraph.length();
                }
                String word = paragraph.substring(i, next);
                i = next + 1;
                if (word.length() == 0) {
                    continue;
                }
                String joined = line.length() == 0 ? word : line + " " + word;
                if (textRenderer.stringWidth(joined) <= width) {
                    line = joined;
                    continue;
                }
                if (line.length() > 0) {
                    out.addElement(line);
                }
                while (textRenderer.stringWidth(word) > width) {
                    int cut = word.length() - 1;
                    while (cut > 1 && textRenderer.stringWidth(word.substring(0, cut)) > width) {
                        cut--;
                    }
                    out.addElement(word.substring(0, cut));
                    word = word.substring(cut);
                }
                line = word;
            }
            if (line.length() > 0 || paragraph.length() == 0 && end < s.length()) {
                out.addElement(line);
            }
            start = end + 1;
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    void paint(Graphics g) {
        int lineHeight = textRenderer.lineHeight;
        g.setColor(14601631);
        g.fillRoundRect(panelX, panelY, PANEL_WIDTH, panelHeight, 12, 12);
        g.setColor(3355434);
        g.fillRoundRect(panelX + 2, panelY + 2, PANEL_WIDTH - 4, panelHeight - 4, 12, 12);
        if (icon != null) {
            g.drawImage(icon, panelX + (PANEL_WIDTH >> 1), panelY + PAD, Graphics.TOP | Graphics.HCENTER);
        }
        for (int i = 0; i < visibleLines; i++) {
            textRenderer.drawString(g, lines[scroll + i], panelX + PAD, textY + i * lineHeight, 0);
        }
        // Small marks at the right edge tell that the text goes on above or below.
        g.setColor(14601631);
        int markX = panelX + PANEL_WIDTH - 6;
        if (scroll > 0) {
            g.fillTriangle(markX - 4, textY + 5, markX + 4, textY + 5, markX, textY);
        }
        if (scroll + visibleLines < lines.length) {
            int bottom = textY + visibleLines * lineHeight;
            g.fillTriangle(markX - 4, bottom - 5, markX + 4, bottom - 5, markX, bottom);
        }
        for (int i = 0; i < buttons.length; i++) {
            int y = buttonY + i * (buttonHeight + BUTTON_GAP);
            boolean focused = i == focus;
            g.setColor(focused ? 14601631 : 5525308);
            g.fillRoundRect(panelX + PAD, y, PANEL_WIDTH - 2 * PAD, buttonHeight, 8, 8);
            (focused ? focusRenderer : textRenderer).drawString(g, buttons[i], panelX + (PANEL_WIDTH >> 1), y + 5, 1);
        }
    }

    /**
     * Returns true when this key chose a button.
     */
    boolean handleKey(int type, int keyCode) {
        if (chosen >= 0 || type != 0) {
            return false;
        }
        switch (keyCode) {
            case -1:
                if (scroll > 0) {
                    scroll--;
                } else if (focus > 0) {
                    focus--;
                }
                return false;
            case -2:
                if (scroll + visibleLines < lines.length) {
                    scroll++;
                } else if (focus < buttons.length - 1) {
                    focus++;
                }
                return false;
            case -3:
                if (focus > 0) {
                    focus--;
                }
                return false;
            case -4:
                if (focus < buttons.length - 1) {
                    focus++;
                }
                return false;
            case -5:
                return choose(focus);
            case -6:
                return choose(0);
            case -7:
                return choose(buttons.length - 1);
            default:
                if (keyCode >= Canvas.KEY_NUM1 && keyCode < Canvas.KEY_NUM1 + buttons.length) {
                    return choose(keyCode - Canvas.KEY_NUM1);
                }
                return false;
        }
    }

    /**
     * Returns true when this touch chose a button.
     */
    boolean handlePointer(int type, int x, int y) {
        if (chosen >= 0) {
            return false;
        }
        int button = buttonAt(x, y);
        switch (type) {
            case 0:
                pressedButton = button;
                if (button >= 0) {
                    focus = button;
                }
                pressY = y;
                return false;
            case 1:
                if (pressedButton < 0 && pressY >= 0) {
                    int lineHeight = textRenderer.lineHeight;
                    int steps = (pressY - y) / lineHeight;
                    if (steps != 0) {
                        scroll = Math.max(0, Math.min(lines.length - visibleLines, scroll + steps));
                        pressY -= steps * lineHeight;
                    }
                }
                return false;
            default:
                boolean hit = button >= 0 && button == pressedButton;
                pressedButton = -1;
                pressY = -1;
                return hit && choose(button);
        }
    }

    private int buttonAt(int x, int y) {
        if (x < panelX + PAD || x >= panelX + PANEL_WIDTH - PAD || y < buttonY) {
            return -1;
        }
        int i = (y - buttonY) / (buttonHeight + BUTTON_GAP);
        if (i < buttons.length && y < buttonY + i * (buttonHeight + BUTTON_GAP) + buttonHeight) {
            return i;
        }
        return -1;
    }

    private boolean choose(int button) {
        chosen = button;
        focus = button;
        return true;
    }
}
