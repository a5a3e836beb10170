/*
 * Builds Form widgets directly, as a screen would, and drives them through handleKeyInput,
 * keyPressed and pointerPressed. Each chosen row or soft-key action comes back once from update:
 * {1, the row's value} for a row, {0, the soft-key mode} for a soft key, and null when nothing is
 * pending. Most tests set rows, size and prepare before sending any key.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class FormTest {
    @BeforeClass
    public static void setUp() {
        TestEnv.init();
        Device.init(null, null);
    }

    /** As GameScreen.createWidget with a label, then rows, size and the two soft-key modes. */
    private static Form list(int rows, int left, int right) {
        Form f = new Form();
        f.setLayout(0, rows, 0);
        f.addLabel("Title", null, 1);
        f.setSoftKeyMode(left, 0);
        f.setSoftKeyMode(right, 1);
        return f;
    }

    private static void press(Form f, int code) {
        // Type 0 is the press; a type 1 release of FIRE chooses nothing, as the first test shows.
        f.handleKeyInput(code, 0);
    }

    @Test
    public void choosingARowGivesItsValueOnce() {
        Form f = list(3, 0, 5);
        f.setItem(0, 0, "Rename", null, 16);
        f.setItem(1, 0, "Login", null, 83);
        f.setSize(176, 200);
        f.prepare();
        assertEquals(0, f.focusIndex);
        press(f, PortalTest.DOWN);
        f.handleKeyInput(PortalTest.FIRE, 1);
        assertNull(f.update(20));
        press(f, PortalTest.FIRE);
        assertArrayEquals(new int[]{1, 83}, f.update(20));
        // The action is consumed by the first update that returns it.
        assertNull(f.update(20));
    }

    @Test
    public void softKeysGiveModesAndModeZeroChoosesTheFocusedRow() {
        Form f = list(2, 0, 6);
        f.setItem(0, 0, "Play", null, 508);
        f.setItem(1, 0, "Help", null, 75);
        f.setSize(176, 200);
        f.prepare();
        press(f, PortalTest.SOFT_RIGHT);
        assertArrayEquals(new int[]{0, 6}, f.update(20));
        // Key 6 with event type 3 yields no action.
        f.handleKeyInput(6, 3);
        assertNull(f.update(20));
        // Mode 0 on the left soft key chooses the focused row 0, giving its value 508.
        f.keyPressed(PortalTest.SOFT_LEFT);
        assertArrayEquals(new int[]{1, 508}, f.update(20));
    }

    @Test
    public void choicesStepAndReportEachChange() {
        Form f = list(3, 4, 10);
        f.addChoice(0, "Level", null, new String[]{"Easy", "Hard"}, null, 501);
        f.addChoice(1, "Side", null, new String[]{"Left", "Right"}, null, 500);
        f.setSize(176, 200);
        f.prepare();
        press(f, PortalTest.RIGHT);
        assertArrayEquals(new int[]{1, 501}, f.update(20));
        assertEquals(1, f.getValue(0));
        // Left soft mode 4 also steps the focused choice, wrapping from option 1 back to option 0.
        press(f, PortalTest.SOFT_LEFT);
        assertArrayEquals(new int[]{1, 501}, f.update(20));
        assertEquals(0, f.getValue(0));
        press(f, PortalTest.DOWN);
        // LEFT on the second choice wraps backward from option 0 to option 1 of two.
        press(f, PortalTest.LEFT);
        assertArrayEquals(new int[]{1, 500}, f.update(20));
        assertEquals(1, f.getValue(1));
        // A value set from code reports no change.
        f.setValue(1, 0);
        assertNull(f.update(20));
        press(f, PortalTest.SOFT_RIGHT);
        assertArrayEquals(new int[]{0, 10}, f.update(20));

        Form menu = list(1, 0, 13);
        menu.addChoice(0, "Easy", null, new String[]{"90"}, null, 0);
        menu.prepare();
        // With one option there is nothing to step to, so RIGHT reports nothing; FIRE still
        // chooses the row.
        press(menu, PortalTest.RIGHT);
        assertNull(menu.update(20));
        press(menu, PortalTest.FIRE);
        assertArrayEquals(new int[]{1, 0}, menu.update(20));
    }

    @Test
    public void fieldsTakeMultiTapLettersPinDigitsAndClear() {
        Form f = list(3, 0, 5);
        f.addField(0, 0, "", "Name", null, 12, 0);
        f.addField(1, 3, "", "PIN", null, 4, 0);
        f.setItem(2, 0, "Login", null, 509);
        f.setSize(176, 200);
        f.prepare();
        press(f, '4');
        press(f, '4');
        // Ticking 900 ms lets the pending "44" settle as one letter, so the next '4' starts a new
        // one. '2' is a different key and ends "444" at once, which gives "hia".
        f.update(900);
        press(f, '4');
        press(f, '4');
        press(f, '4');
        press(f, '2');
        assertEquals("hia", f.getText(0));
        // Key -8 removes the last letter.
        press(f, -8);
        assertEquals("hi", f.getText(0));
        press(f, PortalTest.DOWN);
        // Five digits go in, but the PIN row, added with 4, keeps only "1234".
        for (int c = '1'; c <= '5'; c++) {
            press(f, c);
        }
        assertEquals("1234", f.getText(1));
        // A row with no field reads as empty text, and so does a field made with null text.
        assertEquals("", f.getText(7));

        Form empty = list(1, 3, 5);
        empty.addField(0, 0, null, "Name", null, 12, 0);
        assertEquals("", empty.getText(0));
    }

    @Test
    public void focusSkipsEmptyAndTextRowsAndTheListScrolls() {
        Form f = list(21, 0, 10);
        // "\\n" in the source is a backslash followed by n, which the form breaks into a second
        // line, as the height check at the end shows.
        f.setItem(0, 1, "Intro\\nsecond line", null, 0);
        for (int i = 1; i < 21; i += 2) {
            f.setItem(i, 0, "Row " + i, null, 100 + i);
        }
        f.setSize(176, 90);
        assertTrue(f.isScrollable());
        f.prepare();
        // Focus starts past text row 0 on row 1. Thirty DOWN presses stop at row 19, the last
        // filled row: the empty even rows are skipped and focus does not wrap.
        assertEquals(1, f.focusIndex);
        for (int k = 0; k < 30; k++) {
            press(f, PortalTest.DOWN);
        }
        assertEquals(19, f.focusIndex);

        Image img = Image.createImage(176, 90);
        Graphics g = img.getGraphics();
        g.setColor(0x123456);
        g.setClip(3, 4, 50, 60);
        // Painting leaves the caller's color and clip as they were.
        f.paint(g, 0, 0);
        assertEquals(0x123456, g.getColor());
        assertEquals(3, g.getClipX());
        assertEquals(60, g.getClipHeight());

        // Four pixels under the title, with the list scrolled to its end, the tap lands on a row
        // past row 3, so its value is above 103.
        f.pointerPressed(20, f.titleHeight + 4);
        int[] action = f.update(20);
        assertTrue(action[1] > 103);

        Form one = list(1, -1, 5);
        one.setItem(0, 1, "a", null, 0);
        one.setSize(176, 90);
        Form two = list(1, -1, 5);
        two.setItem(0, 1, "a\\nb", null, 0);
        two.setSize(176, 90);
        assertTrue(two.totalHeight > one.totalHeight);
    }
}
