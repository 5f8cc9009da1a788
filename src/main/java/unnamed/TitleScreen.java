package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The title screen shown after loading and by "Return to menu": the splash image. A key press or
 * a tap goes on to the map (state 102).
 */
public final class TitleScreen extends Screen {

    private GameBase game;
    private Image splash;

    public TitleScreen(GameBase game) {
        super(game.canvas);
        this.game = game;
        splash = game.splashImage;
    }

    public final boolean update() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (splash != null) {
            graphics.drawImage(splash, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        return true;
    }

    public final boolean handleKey(int type, int keyCode) {
        if (type == 0) {
            game.changeState(102);
        }
        return false;
    }

    /**
     * A tap counts on release.
     */
    public final boolean handlePointer(int type, int x, int y) {
        if (type == 2) {
            game.changeState(102);
        }
        return false;
    }

    public final void releaseImages() {
        splash = null;
    }
}
