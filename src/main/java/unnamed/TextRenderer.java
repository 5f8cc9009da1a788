package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's text in one font and one colour of its own, whatever colour the Graphics
 * holds (the menu fills its rows in the current colour just before drawing their labels).
 */
public class TextRenderer {

    public final int lineHeight;
    private final Font font;
    private final int color;

    public TextRenderer(Font font, int color) {
        this.font = font;
        this.color = color;
        lineHeight = font.getHeight();
    }

    /**
     * align 0 puts (x, y) at the top left of the text, align 1 at the middle of its top edge.
     * The Graphics keeps its colour and font.
     */
    public void drawString(Graphics g, String s, int x, int y, int align) {
        int oldColor = g.getColor();
        Font oldFont = g.getFont();
        g.setColor(color);
        g.setFont(font);
        g.drawString(s, x, y, align == 1 ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT);
        g.setFont(oldFont);
        g.setColor(oldColor);
    }

    public int stringWidth(String s) {
        return font.stringWidth(s);
    }
}
