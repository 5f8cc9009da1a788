package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    private Harness h;

    @After
    public void stop() {
        if (h != null) {
            h.stop();
        }
    }

    private int state() {
        return ((Integer) Harness.get(h.midlet(), "currentState")).intValue();
    }

    @Test
    public void startsOnTheTitleScreenAndGoesToTheMap() {
        h = Harness.start();
        assertTrue(Harness.waitFor(() -> state() == 3, 10000));
        assertEquals(240, h.current().getWidth());
        assertEquals(400, h.current().getHeight());
        h.tap(120, 200);
        assertTrue(Harness.waitFor(() -> state() == 102, 5000));
    }
}
