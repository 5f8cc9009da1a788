package unnamed;

import java.util.Random;

/**
 * Random draws and distances for the level screen and the hammer.
 */
public final class Trajectory {
    private static final Random random = new Random();

    /**
     * A uniform draw in 0 to n-1. n must be at least 1.
     */
    public static int randomInt(int n) {
        return random.nextInt(n);
    }

    public static double distance(int x1, int y1, int x2, int y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        return Math.sqrt(dx * dx + dy * dy);
    }
}
