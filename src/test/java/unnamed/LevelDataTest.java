package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The rules of LevelData, on levels started in the game and held between frames: missions and their
 * medal, the help and the tutorials, rewards and the medal offered.
 */
public class LevelDataTest {
    private Harness h;

    @After
    public void stop() {
        if (h != null) h.stop();
    }

    /** Starts (or restarts) the game and plays level index level, as the player enters it. */
    private GameScreen level(int level) {
        h = h == null ? Harness.start() : h.relaunch();
        return PlayTest.play(h, level, p -> { });
    }

    private Object lock() { return ((GameBase) h.midlet()).frameLock; }

    /** Nothing happened yet: no stats that missions read, missions back to their start. */
    private static void fresh(GameScreen s) {
        ActionStats st = s.stats;
        st.stacksMissed = st.animalsHidden = st.heartsLost = st.spikeHits = 0;
        st.giftsCaught = st.piecesCollected = 0;
        s.levelData.resetMissions();
    }

    @Test
    public void missionsSettleIntoTheMedal() {
        GameScreen s = level(0); // gift (achieve), all coins (keep), empty slot
        synchronized (lock()) {
            fresh(s);
            LevelData d = s.levelData;
            assertArrayEquals(new byte[] {0, 11, 30}, d.missionResults);
            s.stats.giftsCaught = 1;
            d.update(0);
            assertArrayEquals(new byte[] {10, 11, 30}, d.missionResults);
            s.stats.stacksMissed = 1; // a coin got away
            d.update(0);
            assertEquals(22, d.resultState());
            assertArrayEquals(new byte[] {10, 20, 30}, d.missionResults);
        }

        s = level(7); // no animal hides, no heart lost, the chest
        synchronized (lock()) {
            fresh(s);
            s.stats.animalsHidden = 1;
            s.stats.heartsLost = 1;
            assertEquals(24, s.levelData.resultState());
            assertArrayEquals(new byte[] {20, 20, 20}, s.levelData.missionResults);
            fresh(s);
            s.stats.piecesCollected = 1;
            assertEquals(21, s.levelData.resultState());
        }
    }

    @Test
    public void theSpikeLevelTeachesItsSpikesAndCountsHearts() {
        GameScreen s = level(3); // spikes, at least N hearts (won back counts), all silver coins
        assertTrue(Harness.waitFor(() -> h.dialog() == 1030, 5000)); // the spike tutorial
        synchronized (lock()) {
            LevelData d = s.levelData;
            assertEquals(1, d.spikeTutorialStage);
            fresh(s);
            s.progress.hearts = (byte) (s.stats.startHearts - 1);
            d.update(0);
            assertEquals(0, d.missionResults[1]);
            s.progress.hearts = s.stats.startHearts;
            d.update(0);
            assertEquals(11, d.missionResults[1]);
            d.completeMission((byte) 7);
            assertEquals(21, d.resultState());
            d.resetMissions();
            assertArrayEquals(new byte[] {0, 11, 11}, d.missionResults);
        }
    }

    @Test
    public void helpComesWithTheFirstHeartAnEmptyHoleCosts() {
        GameScreen s = level(1); // an empty hole costs a heart here
        synchronized (lock()) {
            s.stats.missCount = s.stats.spikeHits = 1; // a spike hole is not an empty one
            s.levelData.update(s.elapsed); // as the frame after a blow does
        }
        assertFalse(Harness.waitFor(() -> h.dialog() == 1012, 300));
        synchronized (lock()) {
            s.stats.missCount = 2;
            s.levelData.update(s.elapsed);
        }
        assertTrue(Harness.waitFor(() -> h.dialog() == 1012, 2000));
    }

    @Test
    public void theHammerTutorialLendsATenderizerForTheBats() {
        GameScreen s = level(5);
        synchronized (lock()) {
            LevelData d = s.levelData;
            assertTrue(d.hammerTutorial);
            int steps = d.commonSteps.size();
            d.update(7999);
            assertEquals(0, d.hammerTutorialStage);
            d.update(8000); // the bats come
            assertEquals(1, d.hammerTutorialStage);
            assertEquals(Short.valueOf((short) 1032), Harness.get(s, "screenCode"));
            assertEquals(2, ((StepParams) d.commonSteps.lastElement()).kind);
            d.update(9000); // 1032 put off: a Tenderizer is on its way
            assertEquals(2, d.hammerTutorialStage);
            assertEquals(Byte.valueOf((byte) 9), s.pendingBonuses.lastElement());
            d.setHammerTutorialStage((byte) 3); // what GameScreen does when it is caught
            d.lentHammer = s.hammer;
            d.update(48000); // the bats are gone and the hammer goes back
            assertEquals(4, d.hammerTutorialStage);
            assertEquals(Byte.valueOf((byte) 1), Harness.get(s, "pendingHammerLevel"));
            assertEquals(steps, d.commonSteps.size());

            s.progress.hammerLevel = 2; // the Tenderizer already in hand: no bats
            assertFalse(new LevelData(s).hammerTutorial);
        }
    }

    @Test
    public void rewardsAndTheMedalOffered() {
        for (int level = 0; level < 30; level++) {
            int[] pay = new int[5];
            for (int m = 0; m < 5; m++) {
                pay[m] = LevelData.medalBonus((byte) (20 + m), level);
                assertEquals(pay[m], LevelData.medalBonus((byte) (30 + m), level));
            }
            assertTrue(pay[0] > pay[1] && pay[1] > pay[2] && pay[2] > pay[3] && pay[3] > 0 && pay[4] == 0);
            assertEquals(0, LevelData.medalBonus((byte) 10, level) + LevelData.medalBonus((byte) 40, level));
            assertTrue(level == 0 || pay[1] > LevelData.medalBonus((byte) 21, level - 1));
        }
        byte[] from = {20, 21, 22, 23, 24, 30, 31, 32, 33, 34};
        byte[] offer = {30, 30, 31, 31, 31, 30, 30, 31, 31, 31};
        for (int i = 0; i < from.length; i++) {
            assertEquals(offer[i], LevelData.nextMedal(from[i]));
        }
    }
}
