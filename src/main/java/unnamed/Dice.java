package unnamed;

public final class Dice {

    /**
     * True with the given probability in percent: 0 never, 100 always.
     */
    public static boolean chance(int percent) {
        return Trajectory.randomInt(100) < percent;
    }
}
