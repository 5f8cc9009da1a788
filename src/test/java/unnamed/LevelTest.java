package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

import pl.calmetix.hammerhunt.HammerGame;

/** A level from its briefing (1010) through play to its result (1020/1021), on the map and saved. */
public class LevelTest {
    private Harness h;

    @After
    public void stop() {
        if (h != null) h.stop();
    }

    private HammerGame game() { return (HammerGame) h.midlet(); }
    private GameProgress p() { return game().progress; }
    private GameScreen gs() { return (GameScreen) Harness.get(h.midlet(), "gameScreen"); }
    private Object map() { return Harness.get(h.midlet(), "mapScreen"); }
    private String text() { return (String) Harness.get(game().activeDialog, "text"); }
    private String[] buttons() { return (String[]) Harness.get(game().activeDialog, "buttons"); }

    private void expectDialog(int id) {
        assertTrue("dialog " + id + ", shown " + h.dialog(), Harness.waitFor(() -> h.dialog() == id, 8000));
    }

    /** Enters the map's level through Harness.enterLevel; its briefing offers Complete and Play. */
    private void enterLevel() {
        h.enterLevel();
        assertEquals("[Complete, Play]", java.util.Arrays.asList(buttons()).toString());
    }

    /**
     * Plays until a result dialog: while the kill goal is not met, hits a hole holding an animal
     * (or, with aim false, an empty hole) each time the hammer is ready; other dialogs but help
     * (1012) are put off.
     */
    private int play(boolean aim) {
        int coinsAtGoal = -1;
        long end = System.currentTimeMillis() + 150000;
        while (System.currentTimeMillis() < end && (h.dialog() < 1020 || h.dialog() > 1022) && h.dialog() != 1012) {
            if (h.dialog() != 0) {
                h.key('0' + buttons().length);
                continue;
            }
            GameScreen gs = gs();
            if (gs.stats.kills >= gs.levelData.requiredKills && gs.levelData.mode == 1) {
                coinsAtGoal = coinsAtGoal < 0 ? p().coins : coinsAtGoal;
            } else if (gs.hammer.isSettled() && ((Vector) Harness.get(gs, "hitLog")).isEmpty()) {
                Hashtable holes = (Hashtable) Harness.get(gs, "holes");
                for (byte i = 0; i < 9; i++) {
                    Object o = holes.get(new Byte(i));
                    if (aim ? o instanceof ActionEvent && ((ActionEvent) o).isAnimal() && ((ActionEvent) o).isAlive() : o == null) {
                        h.key('1' + i);
                        break;
                    }
                }
            }
            Harness.waitFor(() -> false, 20);
        }
        return coinsAtGoal;
    }

    @Test
    public void aLevelRunsFromItsBriefingToItsMedalOnTheMapAndIsSaved() {
        h = Harness.start();
        h.toMap();
        int slots = p().heartSlots;
        enterLevel();
        String brief = text();
        assertTrue(brief, brief.contains("BUNNY") && brief.contains("Missions:\n* Collect a gift"));
        assertFalse(brief.contains("Level duration")); // level 1 has no time limit
        h.key('2'); // Play
        expectDialog(1011); // the first level of a world takes a heart slot
        assertEquals(slots - 1, p().heartSlots);
        h.key('2');
        int coinsAtGoal = play(true);
        expectDialog(1020);
        String result = text();
        int missed = result.split("\n- ", -1).length - 1;
        byte medal = p().levelStates[0];
        assertEquals(21 + missed, medal);
        int bonus = LevelData.medalBonus(medal, 0);
        assertEquals(coinsAtGoal + bonus, p().coins);
        if (bonus > 0) assertTrue(result, result.contains("and " + bonus + " coins."));
        h.key('2'); // Next time: the medal is settled
        assertTrue(Harness.waitFor(() -> h.onMap(), 5000));
        assertEquals(medal + 10, p().levelStates[0]);
        String[] images = {"mGold", "mSilver", "mBronze", "mNone"};
        Image img = (Image) Harness.get(map(), images[medal - 21]); // each placeholder is one colour
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, 15, 12, 1, 1);
        assertTrue(Harness.waitFor(() -> (h.screen().getRGB(122, 87) & 0xFFFFFF) == (rgb[0] & 0xFFFFFF), 2000));

        int coins = p().coins;
        h = h.relaunch();
        assertTrue(Harness.waitFor(() -> h.state() == 3, 10000));
        assertEquals(medal + 10, p().levelStates[0]);
        assertEquals(coins, p().coins);
        assertEquals(slots - 1, p().heartSlots);

        // a timed level, lost to empty holes: help 1012 with the first heart, then 1021
        for (int i = 1; i < 10; i++) p().levelStates[i] = 31;
        p().currentLevel = 10;
        enterLevel();
        assertTrue(text(), text().startsWith("Level duration: 60s\nNew features: elapsing time"));
        h.key('2');
        expectDialog(1011);
        h.key('2');
        play(false);
        expectDialog(1012);
        assertEquals(p().heartSlots - 1, p().hearts);
        h.key('1');
        assertTrue(p().helpRead);
        play(false);
        expectDialog(1021);
        assertEquals(0, p().hearts);
        assertEquals(40, p().levelStates[10]);
        h.key('3'); // Next time
        assertTrue(Harness.waitFor(() -> h.state() == 102, 5000));
    }
}
