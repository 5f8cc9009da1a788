package unnamed;

import javax.microedition.lcdui.Image;

import pl.calmetix.hammerhunt.HammerGame;

/**
 * A short frame animation. Type 0 is a hit on a hole, 1 a power added to a HUD button, 2 a heart
 * lost at a hole, 3 a new hammer, and 4 the pause before play starts, which draws nothing and
 * whose end moves the level from mode 14 to play. The frames come from the screen's frames0 to
 * frames3, so after releaseAssets new effects only run their time.
 */
public final class Particle {
    public boolean alive;
    /**
     * 0 over the playfield under the HUD, 1 over the HUD, 2 only while mode 14 draws it.
     */
    public byte layer;
    public Image[] frames;
    public int frame;
    public int frameCount;
    public int x, y;
    private int time;
    private final int duration;

    private Particle(Image[] frames, byte layer, int duration, int x, int y) {
        this.frames = frames;
        this.frameCount = frames != null ? frames.length : 1;
        this.layer = layer;
        this.duration = duration;
        this.x = x;
        this.y = y;
        this.frame = 0;
        this.time = 0;
        this.alive = true;
    }

    public static Image[] hitFrames() {
        return HammerGame.loadImages(new String[] { "fxHit0", "fxHit1", "fxHit2", "fxHit3" }, 4);
    }

    public static Image[] powerFrames() {
        return HammerGame.loadImages(new String[] { "fxPower0", "fxPower1", "fxPower2", "fxPower3" }, 4);
    }

    public static Image[] heartFrames() {
        return HammerGame.loadImages(new String[] { "fxHeart0", "fxHeart1", "fxHeart2", "fxHeart3" }, 4);
    }

    public static Image[] hammerFrames() {
        return HammerGame.loadImages(new String[] { "fxHammer0", "fxHammer1", "fxHammer2", "fxHammer3" }, 4);
    }

    /**
     * x and y are the top-left corner of the frames.
     */
    public static Particle create(GameScreen screen, byte type, int x, int y) {
        switch (type) {
            case 0:
                return new Particle(screen.frames0, (byte) 0, 300, x, y);
            case 1:
                return new Particle(screen.frames1, (byte) 1, 600, x, y);
            case 2:
                return new Particle(screen.frames2, (byte) 0, 600, x, y);
            case 3:
                return new Particle(screen.frames3, (byte) 1, 1000, x, y);
            default:
                return new Particle(null, (byte) 2, 800, x, y);
        }
    }

    /**
     * Steps through the frames evenly over the duration. Example: 4 frames over 600 ms show frame
     * 2 at 300 ms.
     */
    public final void update(int dt) {
        time += dt;
        if (time >= duration) {
            alive = false;
            frame = frameCount - 1;
            return;
        }
        frame = time * frameCount / duration;
    }

    public final void release() {
        frames = null;
        alive = false;
    }
}
