/*
 * Exercises Device's input queue. postKey takes an event type and a key code; the tests use 0 for
 * a press and 1 for a release. nextEvent returns {type, value} pairs in the order they were
 * posted, and null once none are left. A soft key that carries a command answers {3, command} on
 * its press alone, and resetInput, run before each test, empties the queue and forgets held keys.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class DeviceTest {

    @BeforeClass
    public static void setUpClass() {
        TestEnv.init();
    }

    @Before
    public void setUp() {
        Device.resetInput();
    }

    @Test
    public void publishedSoftKeyGivesCommandOnPressOnly() {
        // Both commands ask for slot 0, and the second is placed on the other side: key -7 yields
        // 5, key -21 yields 14, and the release of -7 yields nothing.
        Device.addCommand(14, 0);
        Device.addCommand(5, 0);
        Device.postKey(0, -7);
        Device.postKey(1, -7);
        Device.postKey(0, -21);
        assertArrayEquals(new int[]{3, 5}, Device.nextEvent());
        assertArrayEquals(new int[]{3, 14}, Device.nextEvent());
        assertNull(Device.nextEvent());
    }

    @Test
    public void takenSlotMovesCommandToOtherSide() {
        Device.addCommand(0, 0);
        Device.addCommand(1, 0);
        Device.postKey(0, -7);
        assertArrayEquals(new int[]{3, 1}, Device.nextEvent());
    }

    @Test
    public void formOwnedSlotDeliversRawKey() {
        // Once the slot belongs to the form's action, key -22 comes through as raw key -7 on both
        // press and release.
        Device.setSoftKeyAction(6, 1, 1);
        Device.postKey(0, -22);
        Device.postKey(1, -22);
        Device.postKey(0, -6);
        assertArrayEquals(new int[]{0, -7}, Device.nextEvent());
        assertArrayEquals(new int[]{1, -7}, Device.nextEvent());
        assertArrayEquals(new int[]{0, -6}, Device.nextEvent());
    }

    @Test
    public void resetDropsQueueAndReleaseOfHeldKey() {
        Device.postKey(0, Canvas.KEY_NUM5);
        Device.resetInput();
        Device.postKey(1, Canvas.KEY_NUM5);
        Device.postKey(2, Canvas.KEY_NUM5);
        assertNull(Device.nextEvent());
    }
}
