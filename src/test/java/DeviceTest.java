import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
    public void numericKeyMapsJoystickToKeypad() {
        assertEquals(50, Device.getNumericKey(-1));
        assertEquals(56, Device.getNumericKey(-2));
        assertEquals(52, Device.getNumericKey(-3));
        assertEquals(54, Device.getNumericKey(-4));
        assertEquals(53, Device.getNumericKey(-5));
        assertEquals(55, Device.getNumericKey(55));
        assertEquals(35, Device.getNumericKey(35));
        assertEquals(-6, Device.getNumericKey(-6));
        assertEquals(14, Device.getNumericKey(14));
    }

    @Test
    public void digitsOnlyForDigitKeysAndClear() {
        assertEquals(0, Device.getDigit(48));
        assertEquals(9, Device.getDigit(57));
        assertEquals(0, Device.getDigit(-8));
        assertEquals(-1, Device.getDigit(-5));
        assertEquals(-1, Device.getDigit(-1));
        assertEquals(-1, Device.getDigit(42));
    }

    @Test
    public void publishedSoftKeyGivesCommandOnPressOnly() {
        Device.setTimer(14, 0);
        Device.setTimer(5, 0);
        Device.postKey(0, -7);
        Device.postKey(1, -7);
        Device.postKey(0, -21);
        assertArrayEquals(new int[]{3, 5}, Device.nextEvent());
        assertArrayEquals(new int[]{3, 14}, Device.nextEvent());
        assertNull(Device.nextEvent());
    }

    @Test
    public void takenSlotMovesCommandToOtherSide() {
        Device.setTimer(0, 0);
        Device.setTimer(1, 0);
        Device.postKey(0, -7);
        assertArrayEquals(new int[]{3, 1}, Device.nextEvent());
    }

    @Test
    public void formOwnedSlotDeliversRawKey() {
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
        Device.postKey(0, 53);
        Device.resetInput();
        Device.postKey(1, 53);
        Device.postKey(2, 53);
        assertNull(Device.nextEvent());
    }

    @Test
    public void formatStringFillsIndexedPlaceholders() {
        assertEquals("Hi Ann!", Device.formatString("Hi{0}!", new String[]{" Ann"}));
        assertEquals("b a", Device.formatString("{1} {0}", new String[]{"a", "b", "c"}));
        assertEquals("Hi!", Device.formatString("Hi{0}!", new String[]{null}));
        assertEquals("x=", Device.formatString("x={1}", new String[]{"a"}));
        assertEquals("{x} {", Device.formatString("{x} {", null));
        assertEquals("", Device.formatString("", new String[]{"a"}));
    }

    @Test
    public void languageSwitchesAtOnceAndUnknownIdIsEmpty() {
        Device.setLanguage(1);
        assertEquals("Ja", Device.getString(4));
        Device.setLanguage(0);
        assertEquals("Yes", Device.getString(4));
        assertEquals("", Device.getString(-2));
        assertEquals("", Device.getString(155));
    }
}
