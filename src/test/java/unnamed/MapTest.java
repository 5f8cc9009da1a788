package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.Consumer;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

import pl.calmetix.hammerhunt.HammerGame;

/** The map and the campaign's gates on entering a level, played through the MIDlet. */
public class MapTest {
    // node centres of levels 0, 1, 3 and the HUD buttons (y 353..394); a tap where hit boxes
    // overlap picks the lower level, so levels 1 and 3 are tapped at TAP1/TAP3
    private static final int[][] NODE = {{136, 87}, {145, 96}, {}, {167, 106}};
    // levels 5, 10, 15, 20, 25 (far apart, so no medal covers another) and their centres
    private static final int[][] MEDAL_AT = {{5, 91, 84}, {10, 79, 162}, {15, 32, 164}, {20, 144, 237}, {25, 187, 179}};
    private static final int[] TAP1 = {150, 106}, TAP3 = {178, 106};
    private static final int HUD_Y = 374, PREV_X = 30, PLAY_X = 120, NEXT_X = 207;
    private Harness h;

    @After
    public void stop() {
        if (h != null) h.stop();
    }

    private HammerGame game() { return (HammerGame) h.midlet(); }
    private GameProgress p() { return game().progress; }
    private Object map() { return Harness.get(h.midlet(), "mapScreen"); }
    private int node() { return ((Byte) Harness.get(map(), "nodeRef")).intValue(); }

    /** (Re)starts the game, sets a new game plus setup on the title screen, taps through to the map. */
    private void toMap(Consumer<GameProgress> setup) {
        h = h == null ? Harness.start() : h.relaunch();
        assertTrue(Harness.waitFor(() -> h.state() == 3, 10000));
        p().commit();
        setup.accept(p());
        h.toMap();
    }

    private static void stage(GameProgress p, int s, int... states) {
        for (int i = 0; i < 5; i++) p.levelStates[s * 5 + i] = (byte) states[i];
    }

    /** Answers the confirmation shown with a paid "Yes". */
    private void yesPaid() {
        Harness.set(billing.Billing.class, "paid", Boolean.TRUE);
        h.key('1');
        loopSync();
        Harness.set(billing.Billing.class, "paid", Boolean.FALSE);
        assertTrue(h.confirm() == null);
    }

    /** Waits until the game loop has handled the events posted so far (an unhandled message is notified). */
    private void loopSync() {
        Object mark = new Object();
        synchronized (mark) {
            game().postEvent(17, mark);
            try {
                mark.wait(5000);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void expectLevel(int level) {
        assertTrue(Harness.waitFor(() -> h.state() == 101, 5000));
        assertEquals(level, p().currentLevel);
        assertEquals(10, p().levelStates[level]);
    }

    /** The colour at the middle of the map's image field; each placeholder is one colour. */
    private int colour(String field) {
        Image img = (Image) Harness.get(map(), field);
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, img.getWidth() / 2, img.getHeight() / 2, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    private boolean shows(int rgb, int x, int y) {
        return (h.screen().getRGB(x, y) & 0xFFFFFF) == rgb;
    }

    @Test
    public void balloonMovesAndLevelsAreEnteredByKeysTapsAndDrags() {
        int[] code = {30, 31, 32, 33, 21};
        toMap(p -> { for (int i = 0; i < 5; i++) p.levelStates[MEDAL_AT[i][0]] = (byte) code[i]; });
        String[] medal = {"mDiamond", "mGold", "mSilver", "mBronze", "mNone"};
        int[] rgb = new int[5];
        for (int i = 0; i < 5; i++) {
            rgb[i] = colour(medal[i]);
            for (int j = 0; j < i; j++) assertTrue(medal[i], rgb[i] != rgb[j]);
        }
        for (int i = 0; i < 5; i++) { // Diamond, Gold, Silver, Bronze, pending: plain node
            final int n = i;
            assertTrue(medal[i], Harness.waitFor(() -> shows(rgb[n], MEDAL_AT[n][1], MEDAL_AT[n][2]), 1000));
        }
        assertEquals(0, node());
        h.key(Harness.SOFT_RIGHT);
        assertEquals(1, node());
        h.key(Harness.SOFT_LEFT);
        assertEquals(0, node());
        h.tap(NEXT_X, HUD_Y);
        h.tap(NEXT_X, HUD_Y);
        assertEquals(2, node());
        h.tap(PREV_X, HUD_Y);
        assertEquals(1, node());
        assertEquals(NODE[1][0], Harness.get(map(), "pX"));
        h.key(Harness.LEFT);
        h.expectDialog(2090);
        h.answer(1);
        h.tap(TAP3[0], TAP3[1]); // a tap selects
        assertEquals(3, node());
        assertEquals(102, h.state());
        // drag the balloon from level 3 onto level 0: selects and enters it
        int dx = NODE[0][0] - NODE[3][0], dy = NODE[0][1] - NODE[3][1];
        h.pointerPress(TAP3[0], TAP3[1]);
        h.pointerDrag(TAP3[0], TAP3[1]);
        h.pointerDrag(TAP3[0] + dx, TAP3[1] + dy);
        h.pointerRelease(TAP3[0] + dx, TAP3[1] + dy);
        expectLevel(0);

        toMap(p -> {});
        h.tap(TAP1[0], TAP1[1]);
        assertEquals(1, node());
        h.tap(NODE[0][0], NODE[0][1]);
        assertEquals(102, h.state());
        h.tap(NODE[0][0], NODE[0][1]); // second tap enters
        expectLevel(0);
        toMap(p -> {});
        h.key(Harness.FIRE);
        expectLevel(0);
        toMap(p -> {});
        h.tap(PLAY_X, HUD_Y);
        expectLevel(0);
    }

    @Test
    public void enteringPassesTheCampaignGates() {
        // a later level: 2030 offers Complete (a paid Gold on the first unplayed level, then the
        // move is tried again) or Play that level
        toMap(p -> {});
        h.tap(TAP3[0], TAP3[1]);
        h.key(Harness.FIRE);
        h.expectDialog(2030);
        assertEquals(0, game().targetLevel);
        h.key('1');
        assertTrue(Harness.waitFor(() -> h.confirm() != null && h.confirm().id == 20300, 5000));
        yesPaid();
        assertEquals(31, p().levelStates[0]);
        h.expectDialog(2030);
        assertEquals(1, game().targetLevel);
        h.answer(2);
        expectLevel(1);

        // out of hearts: 2010 on arrival, 2011 on entering, 2012; a paid refill gives 2 hearts
        toMap(p -> p.hearts = 0);
        h.expectDialog(2010);
        h.answer(2);
        h.key(Harness.FIRE);
        h.expectDialog(2011);
        h.answer(2);
        h.expectDialog(2012);
        h.key('1');
        assertTrue(Harness.waitFor(() -> h.confirm() != null && h.confirm().id == 20110, 5000));
        yesPaid();
        assertEquals(2, p().hearts);
        h.key(Harness.FIRE);
        expectLevel(0);

        // a pending result: 2020 on arrival; "Next time" settles it
        toMap(p -> { p.currentLevel = 2; stage(p, 0, 31, 31, 22, 0, 0); });
        h.expectDialog(2020);
        h.answer(2);
        assertEquals(32, p().levelStates[2]);

        // stage 0 short of Gold: 2031, 2032, a refused deal brings 2033, "Next time" plays level 4
        toMap(p -> { p.currentLevel = 4; p.acceptedLevel = 4; stage(p, 0, 32, 32, 32, 32, 32); });
        h.key(Harness.FIRE);
        h.expectDialog(2031);
        h.answer(1);
        h.expectDialog(2032);
        assertEquals(4, game().assistLevel);
        h.key('1');
        assertTrue(Harness.waitFor(() -> h.confirm() != null, 5000));
        h.key('2');
        h.expectDialog(2033);
        h.answer(2);
        expectLevel(4);

        // Gold Island without Gold on level 7: 2034 offers to play level 7
        toMap(p -> {
            for (int i = 0; i < 25; i++) p.levelStates[i] = 31;
            p.levelStates[7] = 32;
            p.currentLevel = p.lastUnlockedLevel = p.acceptedLevel = 24;
        });
        h.key(Harness.FIRE);
        h.expectDialog(2034);
        h.answer(2);
        expectLevel(7);

        // a stage's end: 2040 (autosave and backup), then the move goes on into stage 1
        toMap(p -> { p.currentLevel = 4; stage(p, 0, 31, 31, 32, 33, 24); });
        h.expectDialog(2020);
        h.answer(2);
        h.key(Harness.FIRE);
        h.expectDialog(2040);
        assertEquals(4, p().lastUnlockedLevel);
        assertEquals(4, p().lastAskedLevel);
        h.answer(1);
        expectLevel(5);

        // a finished level inside a stage: 2041 offers to save; a paid "OK" makes the backup
        toMap(p -> { p.currentLevel = 1; stage(p, 0, 31, 32, 0, 0, 0); });
        h.expectDialog(2041);
        h.key('1');
        assertTrue(Harness.waitFor(() -> h.confirm() != null && h.confirm().id == 20410, 5000));
        yesPaid();
        assertEquals(1, p().lastAskedLevel);
        assertEquals(1, p().acceptedLevel);

        // the campaign is done: the trophy covers the map
        toMap(p -> {
            for (int i = 0; i < 30; i++) p.levelStates[i] = 31;
            p.currentLevel = p.lastUnlockedLevel = p.acceptedLevel = 29;
        });
        assertTrue(p().finished);
        int trophy = colour("trophy");
        assertTrue(Harness.waitFor(() -> shows(trophy, 120, 200), 1000));
    }
}
