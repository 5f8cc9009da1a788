/*
 * Tests the rules GameProgress keeps, first on plain objects and then through a launched game. The
 * state-code test maps codes with uncover, then checks the played, covered and stage-open flags
 * and how hearts are clamped. The record test changes each instance field by reflection, passes it
 * through write and read, and checks that read and commit reset every field. The corrupt-store
 * test starts the game through Harness, damages record 1 of the "TWLSv" store, relaunches, and
 * checks that the store is deleted and a new game begins. The field h holds the launched game so
 * that stop() can end it after each test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import pl.calmetix.hammerhunt.HammerGame;

/** The rules GameProgress keeps: state codes, stages, hearts, the saved record, a corrupt store. */
public class ProgressTest {
    private Harness h;

    @After
    public void stop() {
        if (h != null) h.stop();
    }

    /**
     * Serializes through write into memory, so that two objects can be compared record byte by
     * record byte.
     */
    private static byte[] bytes(GameProgress p) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.write(out);
        return out.toByteArray();
    }

    @Test
    public void stateCodesStagesAndHearts() {
        // Covers codes 0–4, 10–14, 20–24 and 30–34, plus 40 alone, because s + m may not pass 40.
        // Only the 20s move, by 10 (22 becomes 32); uncover returns every other code unchanged.
        for (int s = 0; s <= 40; s += 10) {
            for (int m = 0; m <= 4 && s + m <= 40; m++) {
                byte code = (byte) (s + m);
                assertEquals(s == 20 ? code + 10 : code, GameProgress.uncover(code));
            }
        }
        GameProgress p = new GameProgress();
        // These states are placed on levels 5–9. Codes 20, 24 and 34 count as played, while 10 and
        // 40 do not; only 20 and 24 count as covered.
        int[] states = {10, 20, 24, 34, 40};
        for (int i = 0; i < 5; i++) p.levelStates[5 + i] = (byte) states[i];
        boolean[] played = {false, true, true, true, false}, covered = {false, true, true, false, false};
        for (int i = 0; i < 5; i++) {
            assertEquals(played[i], p.isPlayed((byte) (5 + i)));
            assertEquals(covered[i], p.isCovered((byte) (5 + i)));
        }
        assertFalse(p.isStageOpen((byte) 1)); // level 9 lost, level 5 only entered
        // With level 5 at 33 and level 9 at 30, stage 1 opens. Stage 0 stays closed because its
        // states are still zero.
        p.levelStates[5] = 33;
        p.levelStates[9] = 30;
        assertTrue(p.isStageOpen((byte) 1));
        assertFalse(p.isStageOpen((byte) 0));

        // hearts never exceed the slots; a refill sets hearts, it does not add
        p.setHearts(12);
        assertEquals(p.heartSlots, p.hearts);
        // Adding zero after the slots are lowered to 3 leaves hearts at 3, so the earlier full
        // value is pulled down to the new slot count.
        p.setHeartSlots(3);
        p.addHearts(0);
        assertEquals(3, p.hearts);
        p.setHearts(2);
        assertEquals(2, p.hearts);
        // Two hearts minus five stops at zero rather than going negative.
        p.addHearts(-5);
        assertEquals(0, p.hearts);
    }

    @Test
    public void everyFieldIsSavedAndReadBackAndCommitStartsANewGame() throws Exception {
        GameProgress fresh = new GameProgress();
        // each field on its own: changed, written, read into a new object, it comes back
        for (Field f : GameProgress.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            GameProgress p = new GameProgress();
            Object value = f.get(p);
            // A field that holds null would fail here, because value.getClass() is called on it.
            if (value.getClass().isArray()) {
                // Only the last element is changed, so the test shows that an array is written to
                // its full length.
                Object last = Array.get(value, Array.getLength(value) - 1);
                Array.set(value, Array.getLength(value) - 1, other(last));
            } else {
                f.set(p, other(value));
            }
            GameProgress back = new GameProgress();
            back.read(new ByteArrayInputStream(bytes(p)));
            assertArrayEquals(f.getName(), bytes(p), bytes(back));
            assertFalse(f.getName(), Arrays.equals(bytes(fresh), bytes(back)));
        }
        // read sets every field: a new-game record read over a played game gives a new game, and
        // so does commit
        GameProgress played = new GameProgress();
        played.levelStates[3] = 31;
        played.coins = 99;
        played.lastAskedLevel = 4;
        played.hammerCondition = 5;
        played.vibrationOn = false;
        GameProgress copy = new GameProgress();
        // A played game is read first so that any field that read skips would keep a played value
        // and fail the comparison.
        copy.read(new ByteArrayInputStream(bytes(played)));
        copy.read(new ByteArrayInputStream(bytes(fresh)));
        assertArrayEquals(bytes(fresh), bytes(copy));
        played.commit();
        assertArrayEquals(bytes(fresh), bytes(played));
    }

    /**
     * Returns a different value of the same type: a boolean is flipped, and bytes and longs gain 3
     * while ints lose 3. A byte of 127 wraps to -126, which still differs. Any other field type
     * throws, so the test fails until that type is handled here.
     */
    private static Object other(Object v) {
        if (v instanceof Boolean) return Boolean.valueOf(!((Boolean) v).booleanValue());
        if (v instanceof Byte) return Byte.valueOf((byte) (((Byte) v).byteValue() + 3));
        if (v instanceof Integer) return Integer.valueOf(((Integer) v).intValue() - 3);
        if (v instanceof Long) return Long.valueOf(((Long) v).longValue() + 3);
        throw new IllegalArgumentException(String.valueOf(v));
    }

    @Test
    public void aCorruptStoreIsDeletedAndANewGameBegins() throws Exception {
        h = Harness.start();
        assertTrue(Harness.waitFor(() -> h.state() == 3, 10000));
        ((HammerGame) h.midlet()).progress.currentLevel = 7;
        h.stop(); // saves record 1
        RecordStore rs = RecordStore.openRecordStore("TWLSv", false);
        byte[] record = rs.getRecord(1);
        // Flipping the low bit of the first byte corrupts the record.
        record[0] ^= 1;
        rs.setRecord(1, record, 0, record.length);
        rs.closeRecordStore();
        h = h.relaunch();
        assertTrue(Harness.waitFor(() -> h.state() == 3, 5000));
        String[] stores = RecordStore.listRecordStores();
        assertFalse(stores != null && Arrays.asList(stores).contains("TWLSv"));
        GameProgress p = ((HammerGame) h.midlet()).progress;
        assertArrayEquals(bytes(new GameProgress()), bytes(p));
        // the game goes on and saves again
        h.toMap();
        h.key(Harness.FIRE);
        assertTrue(Harness.waitFor(() -> h.state() == 101, 5000));
        h = h.relaunch();
        assertTrue(Harness.waitFor(() -> h.state() == 3, 5000));
        assertEquals(10, ((HammerGame) h.midlet()).progress.levelStates[0]);
    }
}
