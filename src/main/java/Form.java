/*
 * Keeps every row in parallel arrays indexed by row number: setters fill them through setRow and
 * grow, and mark the form dirty. layout turns them into wrapped lines, row offsets and heights,
 * and paint, the input methods and prepare call it first whenever the form is dirty. Keys pass
 * through handleKeyInput into moveFocus, activate, typeKey or softKey, which change focus,
 * selection or text or store a pending action. update then returns that action once and advances
 * the time used by the caret and multi-tap. prepare must run each time the form is shown, because
 * Device delivers the soft keys to the form as raw codes only after it. pointerPressed relies on
 * the position stored by the last paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list or text panel painted on the game canvas: an optional title, sparse rows (selectable
 * rows, wrapped text, choices and text fields) and two soft-key modes. Key and pointer input only
 * records an action; update hands it out, {0, mode} for a soft key and {1, value} for a chosen row
 * or a changed choice.
 */
public class Form {
    /**
     * Row kinds stored in kinds; -1 marks a row that was never set, and TEXT rows can never take
     * the focus.
     */
    private static final int ROW = 0;
    private static final int TEXT = 1;
    private static final int CHOICE = 2;
    private static final int FIELD = 3;

    private static final int PAD = 4;
    /**
     * Milliseconds, counted from the ms arguments passed to update, after which another press of
     * the same digit starts a new letter instead of cycling.
     */
    private static final int TAP_TIMEOUT = 800;
    /**
     * Indexed by digit; each key cycles through its letters and ends on the digit itself, so
     * "abc2" gives a, b, c, 2 and then a again.
     */
    private static final String[] KEY_LETTERS = {" 0", ".,-1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};

    /**
     * Created on the first layout and shared by all forms, so anything that measures text needs
     * layout to have run.
     */
    private static Font font;
    private static Font titleFont;

    /**
     * Set by setSize; height includes the title area and is the visible box that scrolling works
     * against.
     */
    public int width;
    public int height;
    /**
     * Content height computed by layout (title, rows and margins); isScrollable and the scroll
     * limits compare it with height.
     */
    public int totalHeight;
    public int titleHeight;
    /**
     * -1 when no row can take the focus.
     */
    public int focusIndex = -1;

    private int type;
    private int style;
    private String label;
    private Image labelIcon;
    private String[] labelLines;

    /**
     * Starts empty so that the first grow sees no old rows and skips copying the object arrays,
     * which are still null until then.
     */
    private int[] kinds = new int[0];
    private String[] texts;
    private Image[][] images;
    private Sprite[] icons;
    private int[] values;
    private int[] flags;
    private String[][] options;
    private Image[][] optionImages;
    private int[] selected;
    private int[] fieldTypes;
    private int[] maxLengths;
    private String[] prompts;

    /**
     * Row tops in unscrolled content coordinates measured from the form's top, so they already
     * include titleHeight.
     */
    private int[] rowY;
    private int[] rowHeight;
    /**
     * Wrapped lines rebuilt by layout; null for choice rows, for fields without a prompt and for
     * icon-only text rows.
     */
    private Vector[] rowLines;

    /**
     * Soft-key mode per slot: softKey treats 0 as activating the focused row, 3 as starting field
     * editing and 4 as cycling a focused choice, and reports any other mode as {0, mode}.
     */
    private int[] modes = {-1, -1};
    /**
     * Only the latest pending action is kept; a second input before update overwrites the first.
     */
    private int[] action;
    private boolean dirty = true;
    /**
     * True while a field is being edited; the caret is then drawn steadily instead of blinking.
     */
    private boolean active;
    private int scrollY;
    /**
     * Accumulated milliseconds; the caret blinks on a 500 ms half-period derived from it.
     */
    private int clock;
    /**
     * Key code of the current multi-tap sequence, or -1 when the next digit starts a new letter.
     */
    private int tapKey = -1;
    private int tapIndex;
    private int tapTimer;
    /**
     * Origin of the last paint, used by pointerPressed to turn screen points into form
     * coordinates.
     */
    private int paintX;
    private int paintY;

    /**
     * type 0 is a list, 1 a page and 2 a short notice with centred text; rows is the row count.
     * Bit 0 of style paints the form's own background, bit 1 over its whole height.
     */
    public void setLayout(int type, int rows, int style) {
        this.type = type;
        this.style = style;
        // grow only ever enlarges, so a smaller row count keeps the rows already set.
        grow(rows);
        dirty = true;
    }

    public void addLabel(String text, Image icon, int align) {
        label = text;
        labelIcon = icon;
        dirty = true;
    }

    public void setItem(int row, int kind, String text, Image[] images, int value) {
        // kind 1 makes a text row; any other kind makes a selectable row.
        setRow(row, kind == 1 ? TEXT : ROW, text, images, null, value);
    }

    public void setIconItem(int row, int kind, String text, Sprite icon, int value) {
        setRow(row, kind == 1 ? TEXT : ROW, text, null, icon, value);
    }

    public void addChoice(int row, String text, Image[] labelImages, String[] options, Image[] optionImages, int value) {
        setRow(row, CHOICE, text, labelImages, null, value);
        // Set after setRow because setRow clears the options of the row.
        this.options[row] = options;
        this.optionImages[row] = optionImages;
    }

    public void addOption(int row, String text, Sprite icon, String[] options, Image[] optionImages, int value) {
        setRow(row, CHOICE, text, null, icon, value);
        this.options[row] = options;
        this.optionImages[row] = optionImages;
    }

    /**
     * Field types: 0 a name and 1 free text are typed with multi-tap letters, 2 a phone number and
     * 3 a PIN take digits, and a PIN is shown masked.
     */
    public void addField(int row, int fieldType, String initial, String prompt, Image[] images, int maxLength, int flag) {
        // A null initial text becomes "" because typeKey, the delete key and paintRow call
        // length() on it.
        setRow(row, FIELD, initial == null ? "" : initial, images, null, 0);
        // setRow leaves field type and maximum length untouched, so they are written here; the
        // prompt must come after setRow, which clears it.
        fieldTypes[row] = fieldType;
        maxLengths[row] = maxLength;
        prompts[row] = prompt;
    }

    public String getText(int row) {
        // An unset or out-of-range row reads as "".
        if (row < 0 || row >= kinds.length || texts[row] == null) {
            return "";
        }
        return texts[row];
    }

    public void setValue(int row, int option) {
        // There is no range check; paintRow indexes the options with this value, so it must be
        // below the option count.
        selected[row] = option;
    }

    public int getValue(int row) {
        return selected[row];
    }

    public void setIcon(int row, Sprite icon) {
        // Unset rows are ignored, so an icon cannot create a row.
        if (row >= 0 && row < kinds.length && kinds[row] != -1) {
            icons[row] = icon;
            dirty = true;
        }
    }

    public void clearHighlight(int value) {
        for (int i = 0; i < kinds.length; i++) {
            // Matches by value rather than row, removing the sprite from every row with that
            // value; iconWidth then falls back to the row's images.
            if (kinds[i] != -1 && values[i] == value) {
                icons[i] = null;
                dirty = true;
            }
        }
    }

    /** Flag 1 draws the row as locked; it stays selectable. */
    public void setItemFlag(int row, int flag) {
        // The form is not marked dirty because the flag changes only the text colour, not any
        // height.
        flags[row] = flag;
    }

    /** slot 0 is the left soft key, 1 the right one; mode -1 empties the slot. */
    public void setSoftKeyMode(int mode, int slot) {
        // Takes effect only at the next prepare, which is when the slot is published to Device.
        modes[slot] = mode;
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
        layout();
    }

    public void arrange() {
        layout();
    }

    /**
     * Called each time the form is shown: lays out if needed, keeps the focus in view and
     * publishes the two soft keys, whose presses then reach the form as raw keys.
     */
    public void prepare() {
        // Lays out first so that showFocus works with the current row offsets.
        if (dirty) {
            layout();
        }
        showFocus();
        active = false;
        // resetInput empties both Device slots and the event queue, so the soft keys must be
        // published after it, not before.
        Device.resetInput();
        for (int slot = 0; slot < 2; slot++) {
            if (modes[slot] != -1) {
                // Flag 1 makes the slot form-owned, so Device queues the raw -6 or -7 and
                // handleKeyInput sees it as a soft key rather than a command event.
                Device.setSoftKeyAction(modes[slot], slot, 1);
            }
        }
    }

    public void reset() {
        focusIndex = -1;
        scrollY = 0;
        active = false;
        action = null;
        clock = 0;
        tapKey = -1;
        // layout ends with fixFocus, so both branches move the cleared focus to the first
        // selectable row.
        if (dirty) {
            layout();
        } else {
            fixFocus();
        }
    }

    public void setSelected(int row) {
        focusIndex = row;
        if (dirty) {
            layout();
        }
        // A row that cannot take the focus is replaced here by the first selectable one, through
        // fixFocus.
        showFocus();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isScrollable() {
        return totalHeight > height;
    }

    public void resetTicks(int ms) {
        clock = ms;
    }

    /** Advances the caret and the multi-tap timer and returns the pending action once, or null. */
    public int[] update(int ms) {
        clock += ms;
        if (tapKey != -1) {
            // Example: with updates of 100 ms each, the eighth update reaches 800 and ends the
            // sequence.
            tapTimer += ms;
            if (tapTimer >= TAP_TIMEOUT) {
                tapKey = -1;
            }
        }
        // The action is handed out once and then cleared.
        int[] result = action;
        action = null;
        return result;
    }

    public void keyPressed(int code) {
        handleKeyInput(code, 0);
    }

    /** Acts on presses (type 0) and repeats (type 2); releases and commands are ignored. */
    public void handleKeyInput(int code, int type) {
        // Releases (type 1) and any other event type, such as a command, are dropped.
        if (type != 0 && type != 2) {
            return;
        }
        if (dirty) {
            layout();
        }
        // -21 and -22 count as the left and right soft key too; repeats of a soft key do nothing.
        if (code == -6 || code == -7 || code == -21 || code == -22) {
            if (type == 0) {
                softKey(code == -6 || code == -21 ? 0 : 1);
            }
            return;
        }
        int f = focusIndex;
        // A focused field takes the clear key and digit codes before navigation, so digits type
        // instead of moving; direction keys still navigate.
        if (f >= 0 && kinds[f] == FIELD) {
            // Clear deletes one character and also on repeats, so holding it keeps deleting; it
            // ends the multi-tap sequence so the next digit starts a new letter.
            if (code == -8) {
                String text = texts[f];
                if (text.length() > 0) {
                    texts[f] = text.substring(0, text.length() - 1);
                }
                tapKey = -1;
                return;
            }
            if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
                // Digit repeats are ignored, so holding a key does not cycle letters.
                if (type == 0) {
                    typeKey(f, code);
                }
                return;
            }
        }
        // getNumericKey maps direction and fire keys to 2, 4, 5, 6 and 8, so the keypad digits and
        // the direction keys navigate alike.
        int key = Device.getNumericKey(code);
        if (key == Canvas.KEY_NUM2) {
            moveFocus(-1);
        } else if (key == Canvas.KEY_NUM8) {
            moveFocus(1);
        } else if (key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6) {
            if (f >= 0 && kinds[f] == CHOICE && options[f] != null && options[f].length >= 2) {
                int n = options[f].length;
                // Adding n - 1 steps back without a negative remainder. Example: three options
                // with 0 selected give 2 for left and 1 for right.
                selected[f] = (selected[f] + (key == Canvas.KEY_NUM4 ? n - 1 : 1)) % n;
                // Every change of a choice is reported as {1, row value}.
                action = new int[]{1, values[f]};
            }
        } else if (key == Canvas.KEY_NUM5 && type == 0) {
            activate(f);
        }
    }

    /** Chooses the row at a screen point, relative to where the form was last painted. */
    public void pointerPressed(int px, int py) {
        if (dirty) {
            layout();
        }
        // Points outside the box or on the title are ignored.
        int lx = px - paintX;
        int ly = py - paintY;
        if (lx < 0 || lx >= width || ly < titleHeight || ly >= height) {
            return;
        }
        // Adding scrollY turns the point into the content coordinates used by rowY.
        int cy = ly + scrollY;
        for (int i = 0; i < kinds.length; i++) {
            // The first selectable row under the point is focused and activated; taps on text rows
            // fall through and do nothing.
            if (focusable(i) && cy >= rowY[i] && cy < rowY[i] + rowHeight[i]) {
                focusIndex = i;
                activate(i);
                return;
            }
        }
    }

    /**
     * Draws the title and the visible rows into the box at (x, y, width, height), and leaves clip,
     * colour and font as it found them.
     */
    public void paint(Graphics g, int x, int y) {
        if (dirty) {
            layout();
        }
        // Recorded for pointerPressed.
        paintX = x;
        paintY = y;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int color = g.getColor();
        Font oldFont = g.getFont();

        // clipRect intersects with the caller's clip, so nothing is painted outside either box.
        g.clipRect(x, y, width, height);
        if ((style & 1) != 0) {
            // Style 1 fills only as far as the content, capped at height; style 3 fills the whole
            // height. The box is inset 2 pixels on each side.
            int h = (style & 2) != 0 ? height : Math.min(height, totalHeight);
            fillBox(g, x + 2, y + 2, width - 4, h - 4, 10397814, 12632627, 4);
        }
        if (label != null) {
            g.setFont(titleFont);
            g.setColor(0);
            int ty = y + 3;
            int tx = x + PAD;
            if (labelIcon != null) {
                g.drawImage(labelIcon, tx, ty, Graphics.TOP | Graphics.LEFT);
                tx += labelIcon.getWidth() + PAD;
            }
            // Width left of the right margin and right of the icon; each title line is centred
            // within it, since >> binds looser than minus.
            int tw = x + width - PAD - tx;
            for (int i = 0; i < labelLines.length; i++) {
                g.drawString(labelLines[i], tx + (tw - titleFont.stringWidth(labelLines[i]) >> 1), ty, Graphics.TOP | Graphics.LEFT);
                ty += titleFont.getHeight();
            }
            g.setColor(5913874);
            // Separator along the bottom of the title area.
            g.drawLine(x + PAD, y + titleHeight - 1, x + width - PAD, y + titleHeight - 1);
        }

        // The caller's clip is restored and then narrowed to the area below the title, so scrolled
        // rows never draw over it.
        g.setClip(clipX, clipY, clipW, clipH);
        g.clipRect(x, y + titleHeight, width, height - titleHeight);
        g.setFont(font);
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] == -1) {
                continue;
            }
            // Screen top of the row; only rows that overlap the visible area between title and
            // bottom are painted.
            int top = y + rowY[i] - scrollY;
            if (top + rowHeight[i] > y + titleHeight && top < y + height) {
                paintRow(g, i, x, top);
            }
        }
        // Arrows show that content lies above (scrollY > 0) or below (scrollY short of its maximum
        // totalHeight - height).
        if (totalHeight > height) {
            g.setColor(0);
            int ax = x + width - 6;
            if (scrollY > 0) {
                int ay = y + titleHeight + 2;
                g.fillTriangle(ax - 4, ay + 4, ax + 4, ay + 4, ax, ay);
            }
            if (scrollY < totalHeight - height) {
                int ay = y + height - 2;
                g.fillTriangle(ax - 4, ay - 4, ax + 4, ay - 4, ax, ay);
            }
        }

        g.setClip(clipX, clipY, clipW, clipH);
        g.setColor(color);
        g.setFont(oldFont);
    }

    /** A vertical gradient from c1 to c2 over (x, y, w, h) in bands of step pixels. */
    public static void fillBox(Graphics g, int x, int y, int w, int h, int c1, int c2, int step) {
        // An empty or negative height paints nothing.
        if (h <= 0) {
            return;
        }
        int color = g.getColor();
        for (int i = 0; i < h; i += step) {
            // Each channel is interpolated linearly. Example: red 0 to 200 over h 100 gives 100 at
            // i = 50.
            int r = (c1 >> 16 & 255) + ((c2 >> 16 & 255) - (c1 >> 16 & 255)) * i / h;
            int gr = (c1 >> 8 & 255) + ((c2 >> 8 & 255) - (c1 >> 8 & 255)) * i / h;
            int b = (c1 & 255) + ((c2 & 255) - (c1 & 255)) * i / h;
            g.setColor(r, gr, b);
            // Bands are step rows tall; the last is cut to the rows left, so the gradient never
            // overruns h.
            g.fillRect(x, y + i, w, Math.min(step, h - i));
        }
        g.setColor(color);
    }

    private void grow(int rows) {
        if (rows <= kinds.length) {
            return;
        }
        int old = kinds.length;
        // New rows are marked unset.
        kinds = copy(kinds, rows);
        for (int i = old; i < rows; i++) {
            kinds[i] = -1;
        }
        values = copy(values, rows);
        flags = copy(flags, rows);
        selected = copy(selected, rows);
        fieldTypes = copy(fieldTypes, rows);
        maxLengths = copy(maxLengths, rows);
        rowY = copy(rowY, rows);
        rowHeight = copy(rowHeight, rows);
        String[] t = new String[rows];
        String[] p = new String[rows];
        Image[][] im = new Image[rows][];
        Sprite[] ic = new Sprite[rows];
        String[][] op = new String[rows][];
        Image[][] oi = new Image[rows][];
        Vector[] rl = new Vector[rows];
        // Guarded because before the first grow the object arrays are still null.
        if (old > 0) {
            System.arraycopy(texts, 0, t, 0, old);
            System.arraycopy(prompts, 0, p, 0, old);
            System.arraycopy(images, 0, im, 0, old);
            System.arraycopy(icons, 0, ic, 0, old);
            System.arraycopy(options, 0, op, 0, old);
            System.arraycopy(optionImages, 0, oi, 0, old);
        }
        texts = t;
        prompts = p;
        images = im;
        icons = ic;
        options = op;
        optionImages = oi;
        // Wrapped lines are not copied: setRow and setLayout, which call grow, mark the form
        // dirty, so layout rebuilds them.
        rowLines = rl;
    }

    private static int[] copy(int[] a, int n) {
        int[] b = new int[n];
        // A null source gives an all-zero array.
        if (a != null) {
            System.arraycopy(a, 0, b, 0, a.length);
        }
        return b;
    }

    private void setRow(int row, int kind, String text, Image[] rowImages, Sprite icon, int value) {
        // Any row number may be set; rows skipped in between stay unset.
        grow(row + 1);
        kinds[row] = kind;
        texts[row] = text;
        images[row] = rowImages;
        icons[row] = icon;
        values[row] = value;
        // Resets state a reused row could keep from its previous kind; field type and maximum
        // length are left as they were.
        flags[row] = 0;
        options[row] = null;
        optionImages[row] = null;
        selected[row] = 0;
        prompts[row] = null;
        dirty = true;
    }

    private boolean focusable(int row) {
        // Selectable means in range, set and not a text row.
        return row >= 0 && row < kinds.length && kinds[row] != -1 && kinds[row] != TEXT;
    }

    private void layout() {
        if (font == null) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        }
        int fh = font.getHeight();
        // Content width inside both margins.
        int inner = width - 2 * PAD;
        titleHeight = 0;
        if (label != null) {
            int tw = inner;
            int th = 0;
            if (labelIcon != null) {
                tw -= labelIcon.getWidth() + PAD;
                th = labelIcon.getHeight();
            }
            Vector lines = wrap(label, titleFont, tw);
            labelLines = new String[lines.size()];
            lines.copyInto(labelLines);
            // Example: two title lines of 14 pixels beside a 20-pixel icon give max(20, 28) + 6 =
            // 34.
            titleHeight = Math.max(th, labelLines.length * titleFont.getHeight()) + 6;
        }
        // Rows start 2 pixels below the title.
        int y = titleHeight + 2;
        for (int i = 0; i < kinds.length; i++) {
            rowLines[i] = null;
            if (kinds[i] == -1) {
                continue;
            }
            int iconW = iconWidth(i);
            int iconH = iconHeight(i);
            int gap = iconW > 0 ? PAD : 0;
            int h;
            if (kinds[i] == TEXT) {
                String text = texts[i];
                // Text is wrapped unless it is empty and an icon is present, so an icon-only row
                // adds no line, while empty text without an icon still takes one empty line.
                if (text != null && (text.length() > 0 || iconW == 0)) {
                    rowLines[i] = wrap(text, font, inner);
                }
                // Text rows get no extra padding: icon height plus their lines.
                h = iconH + (rowLines[i] == null ? 0 : rowLines[i].size() * fh);
            } else if (kinds[i] == ROW) {
                rowLines[i] = wrap(texts[i] == null ? "" : texts[i], font, inner - iconW - gap);
                // Example: two lines at font height 12 beside a 16-pixel icon give max(16, 24) + 4
                // = 28.
                h = Math.max(iconH, rowLines[i].size() * fh) + 4;
            } else if (kinds[i] == CHOICE) {
                // A choice takes one line, or more when an icon or option image is taller.
                h = Math.max(iconH, Math.max(fh, optionHeight(i))) + 4;
            } else {
                if (prompts[i] != null) {
                    rowLines[i] = wrap(prompts[i], font, inner - iconW - gap);
                }
                // Prompt (or icon) above an input box. Example: a one-line prompt at font height
                // 12 and no icon gives 12 + 12 + 8 = 32.
                h = Math.max(iconH, rowLines[i] == null ? 0 : rowLines[i].size() * fh) + fh + 8;
            }
            rowY[i] = y;
            rowHeight[i] = h;
            y += h;
        }
        totalHeight = y + PAD;
        dirty = false;
        // Focus and scroll are corrected only after the new heights are known.
        fixFocus();
        clampScroll();
    }

    private int optionHeight(int row) {
        int h = 0;
        if (optionImages[row] != null) {
            for (int k = 0; k < optionImages[row].length; k++) {
                if (optionImages[row][k] != null) {
                    h = Math.max(h, optionImages[row][k].getHeight());
                }
            }
        }
        return h;
    }

    private int iconWidth(int row) {
        // A sprite takes precedence over the row's images.
        if (icons[row] != null) {
            return icons[row].getWidth();
        }
        int w = 0;
        if (images[row] != null) {
            for (int k = 0; k < images[row].length; k++) {
                if (images[row][k] != null) {
                    // Each image adds 2 pixels of spacing, including the last.
                    w += images[row][k].getWidth() + 2;
                }
            }
        }
        return w;
    }

    private int iconHeight(int row) {
        if (icons[row] != null) {
            return icons[row].getHeight();
        }
        int h = 0;
        if (images[row] != null) {
            for (int k = 0; k < images[row].length; k++) {
                if (images[row][k] != null) {
                    h = Math.max(h, images[row][k].getHeight());
                }
            }
        }
        return h;
    }

    private void fixFocus() {
        // The focus stays if its row is still selectable; otherwise it moves to the first
        // selectable row, or -1.
        if (!focusable(focusIndex)) {
            focusIndex = -1;
            for (int i = 0; i < kinds.length; i++) {
                if (focusable(i)) {
                    focusIndex = i;
                    break;
                }
            }
        }
    }

    private void clampScroll() {
        // When the content fits, the maximum is negative and the second check sets 0; the order of
        // the two checks is what makes that work.
        if (scrollY > totalHeight - height) {
            scrollY = totalHeight - height;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
    }

    private void showFocus() {
        fixFocus();
        if (focusIndex >= 0) {
            int f = focusIndex;
            // First scrolls so the row's bottom fits, then so its top is not under the title; for
            // a row taller than the box its top wins.
            if (rowY[f] + rowHeight[f] - scrollY > height) {
                scrollY = rowY[f] + rowHeight[f] - height;
            }
            if (rowY[f] - scrollY < titleHeight) {
                scrollY = rowY[f] - titleHeight;
            }
        }
        clampScroll();
    }

    /** Moves the focus to the next selectable row that way, or scrolls a line when there is none. */
    private void moveFocus(int dir) {
        // With no focus the search is skipped; with no selectable row that way the form scrolls
        // one font line, so text past the last row can still be reached.
        for (int i = focusIndex + dir; focusIndex >= 0 && i >= 0 && i < kinds.length; i += dir) {
            if (focusable(i)) {
                focusIndex = i;
                // Moving the focus ends any multi-tap sequence.
                tapKey = -1;
                showFocus();
                return;
            }
        }
        scrollY += dir * font.getHeight();
        clampScroll();
    }

    private void activate(int row) {
        // Unselectable rows, including -1, do nothing.
        if (!focusable(row)) {
            return;
        }
        if (kinds[row] == FIELD) {
            // Activating a field only starts editing and reports no action.
            active = true;
            return;
        }
        if (kinds[row] == CHOICE && options[row] != null && options[row].length > 0) {
            // Each activation steps a choice forward and wraps to the first option.
            selected[row] = (selected[row] + 1) % options[row].length;
        }
        action = new int[]{1, values[row]};
    }

    private void softKey(int slot) {
        int mode = modes[slot];
        if (mode == -1) {
            return;
        }
        if (mode == 0) {
            activate(focusIndex);
        } else if (mode == 3) {
            active = true;
        } else if (mode == 4) {
            if (focusIndex >= 0 && kinds[focusIndex] == CHOICE) {
                activate(focusIndex);
            }
        } else {
            action = new int[]{0, mode};
        }
    }

    /** Digits for phone and PIN fields; multi-tap letters for the others. */
    private void typeKey(int row, int code) {
        String text = texts[row];
        int digit = code - Canvas.KEY_NUM0;
        // Phone (2) and PIN (3) fields take the pressed digit itself, since MIDP digit key codes
        // equal the characters '0' to '9', up to the maximum length.
        if (fieldTypes[row] >= 2) {
            if (text.length() < maxLengths[row]) {
                texts[row] = text + (char) code;
            }
            return;
        }
        String letters = KEY_LETTERS[digit];
        // The same key within the timeout replaces the last character with the next letter.
        // Example: pressing 2 twice types "a" and then changes it to "b".
        if (code == tapKey && text.length() > 0) {
            tapIndex = (tapIndex + 1) % letters.length();
            texts[row] = text.substring(0, text.length() - 1) + letters.charAt(tapIndex);
        } else if (text.length() < maxLengths[row]) {
            tapIndex = 0;
            texts[row] = text + letters.charAt(0);
        } else {
            // A full field takes no new letter, but cycling the last one still works.
            return;
        }
        // Starts or continues the sequence; the timer restarts on each tap.
        tapKey = code;
        tapTimer = 0;
    }

    private void paintRow(Graphics g, int i, int x, int top) {
        int fh = font.getHeight();
        int h = rowHeight[i];
        // Text rows never show the focus highlight.
        boolean focused = i == focusIndex && kinds[i] != TEXT;
        if (focused) {
            g.setColor(5913874);
            g.fillRect(x + 2, top, width - 4, h);
        }
        // Text colour is one for the focused row, one for locked rows (flag 1) and one for all
        // others.
        int textColor = focused ? 16777215 : flags[i] == 1 ? 7368816 : 0;
        int left = x + PAD;
        int inner = width - 2 * PAD;
        if (kinds[i] == TEXT) {
            int iw = iconWidth(i);
            int iy = top;
            if (iw > 0) {
                // Icons of a text row are centred across the form, above its text.
                paintIcons(g, i, x + (width - iw >> 1), iy, iconHeight(i));
                iy += iconHeight(i);
            }
            if (rowLines[i] != null) {
                g.setColor(textColor);
                for (int k = 0; k < rowLines[i].size(); k++) {
                    String line = (String) rowLines[i].elementAt(k);
                    // Form type 2 centres each line; other types align left.
                    int lx = type == 2 ? left + (inner - font.stringWidth(line) >> 1) : left;
                    g.drawString(line, lx, iy, Graphics.TOP | Graphics.LEFT);
                    iy += fh;
                }
            }
            return;
        }
        int iw = iconWidth(i);
        int tx = left;
        if (iw > 0) {
            // Field icons are centred in the prompt area above the box, not across the whole row.
            int rowIconH = kinds[i] == FIELD ? h - fh - 6 : h;
            paintIcons(g, i, left, top, rowIconH);
            tx += iw + PAD;
        }
        g.setColor(textColor);
        if (kinds[i] == ROW) {
            // A row's lines are centred vertically in its height.
            int ty = top + (h - rowLines[i].size() * fh >> 1);
            for (int k = 0; k < rowLines[i].size(); k++) {
                g.drawString((String) rowLines[i].elementAt(k), tx, ty, Graphics.TOP | Graphics.LEFT);
                ty += fh;
            }
        } else if (kinds[i] == CHOICE) {
            int ty = top + (h - fh >> 1);
            if (texts[i] != null) {
                g.drawString(texts[i], tx, ty, Graphics.TOP | Graphics.LEFT);
            }
            String[] opts = options[i];
            int right = x + width - PAD;
            if (opts != null && opts.length > 0) {
                int sel = selected[i];
                String opt = opts[sel] == null ? "" : opts[sel];
                if (opts.length >= 2) {
                    // Arrows around the option show it can be cycled with left and right.
                    opt = "< " + opt + " >";
                }
                g.drawString(opt, right, ty, Graphics.TOP | Graphics.RIGHT);
                Image oi = optionImages[i] == null ? null : optionImages[i][sel];
                if (oi != null) {
                    // The option image sits just left of the option text.
                    g.drawImage(oi, right - font.stringWidth(opt) - 2, top + (h >> 1), Graphics.VCENTER | Graphics.RIGHT);
                }
            }
        } else {
            int ty = top + 2;
            if (rowLines[i] != null) {
                for (int k = 0; k < rowLines[i].size(); k++) {
                    g.drawString((String) rowLines[i].elementAt(k), tx, ty, Graphics.TOP | Graphics.LEFT);
                    ty += fh;
                }
            }
            // Input box along the bottom of the row, one line plus 2 pixels tall.
            int by = top + h - fh - 4;
            int bw = inner;
            g.setColor(16777215);
            g.fillRect(left, by, bw, fh + 2);
            g.setColor(0);
            g.drawRect(left, by, bw, fh + 2);
            String shown = texts[i];
            // PIN fields show one '*' per character.
            if (fieldTypes[i] == 3) {
                StringBuffer mask = new StringBuffer();
                for (int k = 0; k < shown.length(); k++) {
                    mask.append('*');
                }
                shown = mask.toString();
            }
            // Leading characters are dropped until the text fits, so its end, where typing
            // happens, stays in view.
            while (shown.length() > 0 && font.stringWidth(shown) > bw - 6) {
                shown = shown.substring(1);
            }
            g.drawString(shown, left + 2, by + 1, Graphics.TOP | Graphics.LEFT);
            // While editing the caret stays on; otherwise it shows during the even 500 ms periods,
            // e.g. 0 to 499 and 1000 to 1499 ms.
            if (focused && (active || clock / 500 % 2 == 0)) {
                int cx = left + 3 + font.stringWidth(shown);
                g.drawLine(cx, by + 2, cx, by + fh);
            }
        }
    }

    private void paintIcons(Graphics g, int i, int ix, int top, int h) {
        Sprite icon = icons[i];
        if (icon != null) {
            // The sprite is centred vertically in h and shifted by its anchor.
            icon.paint(g, ix + icon.getAnchorX(), top + (h - icon.getHeight() >> 1) + icon.getAnchorY());
            return;
        }
        // Reached only when there is no sprite and iconWidth was positive, so images[i] is set
        // here.
        for (int k = 0; k < images[i].length; k++) {
            Image img = images[i][k];
            if (img != null) {
                g.drawImage(img, ix, top + (h - img.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                ix += img.getWidth() + 2;
            }
        }
    }

    /** Breaks text into lines of at most w pixels; a real '\n' and the two characters \n break a line. */
    private static Vector wrap(String text, Font f, int w) {
        Vector lines = new Vector();
        int len = text.length();
        int start = 0;
        while (true) {
            int brk = len;
            int skip = 0;
            // Finds the next break: a real newline is skipped as one character, the two characters
            // backslash and n as two.
            for (int j = start; j < len; j++) {
                char c = text.charAt(j);
                if (c == '\n') {
                    brk = j;
                    skip = 1;
                    break;
                }
                if (c == '\\' && j + 1 < len && text.charAt(j + 1) == 'n') {
                    brk = j;
                    skip = 2;
                    break;
                }
            }
            // Each segment is wrapped on its own; an empty segment still yields one empty line.
            wrapLine(text.substring(start, brk), f, w, lines);
            // No break left means the last segment has been wrapped.
            if (skip == 0) {
                return lines;
            }
            start = brk + skip;
        }
    }

    private static void wrapLine(String s, Font f, int w, Vector lines) {
        int n = s.length();
        // An empty segment becomes "", so blank lines keep their height.
        if (n == 0) {
            lines.addElement("");
            return;
        }
        int start = 0;
        while (start < n) {
            int end = start;
            int lastSpace = -1;
            int lineWidth = 0;
            while (end < n) {
                lineWidth += f.charWidth(s.charAt(end));
                // Stops before the character that would overflow, so end is the first character
                // that does not fit.
                if (lineWidth > w) {
                    break;
                }
                if (s.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            // The rest of the segment fits on one line.
            if (end >= n) {
                lines.addElement(s.substring(start));
                return;
            }
            // A space at the overflow point is a valid break too.
            if (s.charAt(end) == ' ') {
                lastSpace = end;
            }
            // Breaks at the last space and drops it. Example: for "ab cd" where only "ab c" fits,
            // the line is "ab" and the next starts at "cd".
            if (lastSpace > start) {
                lines.addElement(s.substring(start, lastSpace));
                start = lastSpace + 1;
            } else {
                // A character wider than w still takes a line of its own, so the loop always
                // advances.
                if (end == start) {
                    end = start + 1;
                }
                lines.addElement(s.substring(start, end));
                start = end;
            }
        }
    }
}
