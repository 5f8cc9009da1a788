package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/** The rules of LevelData: missions and their medal, rewards, the medal offered and the level table. */
public class LevelDataTest {
    /** A level screen with only what LevelData reads (progress, stats, the hammer), as GameScreen builds it. */
    private static GameScreen screen(int level) throws Exception {
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        java.lang.reflect.Method allocate = unsafe.getClass().getMethod("allocateInstance", Class.class);
        GameScreen s = (GameScreen) allocate.invoke(unsafe, GameScreen.class);
        Harness.set(s, "playerIndex", Byte.valueOf((byte) level));
        Harness.set(s, "worldIndex", Byte.valueOf(GameProgress.stageOf(level)));
        s.progress = new GameProgress();
        s.stats = new ActionStats(s);
        s.pendingBonuses = new Vector();
        s.hammer = (Sprite) allocate.invoke(unsafe, Sprite.class);
        s.levelData = new LevelData(s);
        return s;
    }

    private static Object queued(GameScreen s) {
        return Harness.get(s, "screenCode");
    }

    @Test
    public void missionsSettleIntoTheMedal() throws Exception {
        GameScreen s = screen(0); // gift (achieve), all coins (keep), empty slot
        LevelData d = s.levelData;
        assertArrayEquals(new byte[] {0, 11, 30}, d.missionResults);
        s.stats.modifierCount = 1;
        d.update(0);
        assertArrayEquals(new byte[] {10, 11, 30}, d.missionResults);
        s.stats.fullCount = 1; // a coin got away
        d.update(0);
        assertEquals(22, d.resultState());
        assertArrayEquals(new byte[] {10, 20, 30}, d.missionResults);

        s = screen(7); // no animal hides, no heart lost, the chest
        s.stats.captureCountB = 1;
        s.stats.frameTick = 1;
        assertEquals(24, s.levelData.resultState());
        assertArrayEquals(new byte[] {20, 20, 20}, s.levelData.missionResults);
        s = screen(7);
        s.stats.piecesCollected = 1;
        assertEquals(21, s.levelData.resultState());

        s = screen(3); // spikes, at least N hearts (won back counts), all silver coins
        d = s.levelData;
        s.progress.hearts = (byte) (s.stats.startLevel - 1);
        d.update(0);
        assertEquals(0, d.missionResults[1]);
        s.progress.hearts = s.stats.startLevel;
        d.update(0);
        assertEquals(11, d.missionResults[1]);
        d.completeMission((byte) 7);
        assertEquals(21, d.resultState());
        d.resetMissions();
        assertArrayEquals(new byte[] {0, 11, 11}, d.missionResults);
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

    @Test
    public void helpAndTutorials() throws Exception {
        GameScreen s = screen(1); // an empty hole costs a heart here
        s.stats.missCount = s.stats.firstHits = 1; // a spike hole is not an empty one
        s.levelData.update(0);
        assertNull(queued(s));
        s.stats.missCount = 2;
        s.levelData.update(0);
        assertEquals(Short.valueOf((short) 1012), queued(s));

        s = screen(3);
        s.levelData.update(0);
        assertEquals(1, s.levelData.spikeTutorialStage);
        assertEquals(Short.valueOf((short) 1030), queued(s));

        s = screen(5);
        LevelData d = s.levelData;
        assertTrue(d.hammerTutorial);
        int steps = d.commonSteps.size();
        d.update(7999);
        assertEquals(0, d.hammerTutorialStage);
        d.update(8000); // the bats come
        assertEquals(1, d.hammerTutorialStage);
        assertEquals(Short.valueOf((short) 1032), queued(s));
        assertEquals(2, ((StepParams) d.commonSteps.lastElement()).level);
        d.update(9000); // 1032 put off: a Tenderizer is on its way
        assertEquals(2, d.hammerTutorialStage);
        assertEquals(Byte.valueOf((byte) 9), s.pendingBonuses.firstElement());
        d.setHammerTutorialStage((byte) 3); // what GameScreen does when it is caught
        d.savedHammer = s.hammer;
        d.update(48000); // the bats are gone and the hammer goes back
        assertEquals(4, d.hammerTutorialStage);
        assertEquals(Byte.valueOf((byte) 1), Harness.get(s, "pendingHammerLevel"));
        assertEquals(steps, d.commonSteps.size());

        s = screen(5);
        s.progress.level = 2;
        assertFalse(new LevelData(s).hammerTutorial);
    }

    @Test
    public void theLevelTableKeepsItsInvariants() throws Exception {
        assertEquals(30, ((int[][]) Harness.get(LevelData.class, "LEVELS")).length);
        assertEquals(6, LevelData.stageCount);
        for (int i = 0; i < 6; i++) {
            assertTrue(LevelData.requiredGoldMedals[i] >= 0 && LevelData.requiredGoldMedals[i] <= 5);
        }
        for (int level = 0; level < 30; level++) {
            LevelData d = screen(level).levelData;
            String at = "level " + level;
            assertTrue(at, d.stepCount >= 1 && d.maxActive >= 1 && d.duration > 0 && (d.mode == 1 || d.timeLimit > 0));
            assertTrue(at, d.spikeCount >= 0 && d.spikeCount <= 9);
            assertEquals(at, level == 3, d.spikeTutorial);
            assertTrue(at, !d.spikeTutorial || d.spikeCount >= 1);
            assertTrue(at, d.mode == 0 || d.requiredKills <= d.maxActive);
            boolean[] kinds = new boolean[31];
            Vector[] lists = {d.commonSteps, d.rareSteps};
            for (int l = 0; l < 2; l++) {
                for (int k = 0; k < lists[l].size(); k++) {
                    StepParams step = (StepParams) lists[l].elementAt(k);
                    assertTrue(at, step.weight > 0 && step.startTick <= step.endTick && step.level >= -2 && step.level <= 30);
                    if (step.level >= 0) kinds[step.level] = true;
                }
            }
            for (int m = 0; m < 3; m++) {
                byte type = d.missionTypes[m];
                assertTrue(at, type >= 0 && type <= 16 && type != 5);
                // each mission can be met on its level
                assertTrue(at + " mission " + type, type != 7 || d.spikeCount > 0);
                assertTrue(at + " mission " + type, type != 12 || d.hasThief);
                assertTrue(at + " mission " + type, type != 13 || d.goldMission && kinds[5]);
                assertTrue(at + " mission " + type, type != 15 || kinds[21] || kinds[22]);
                assertTrue(at + " mission " + type, type != 16 || kinds[23]);
                assertTrue(at + " mission " + type, type != 14 || kinds[19]);
                assertTrue(at + " mission " + type, type != 6 || d.hammerTutorial || kinds[7] || kinds[8] || kinds[9]);
            }
        }
    }
}
