import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The phone: screen size, key events and the soft-key bar, the string tables, the settings file,
 * the sound on/off mode and the resource files. Every member is static.
 */
public final class Device {

    private static Canvas canvas;
    private static MIDlet midlet;
    private static int barHeight = 20;
    private static Font barFont;

    /** The languages: label and table name under /lang/. */
    private static final String[][] languages = {{"English", "en"}, {"Deutsch", "de"}};
    private static int language;
    /** The current table; replaced as a whole by setLanguage, so readers on other threads see one table. */
    private static volatile Hashtable strings;
    private static Hashtable config;

    /** Sound mode of the settings: 0 on, 3 off. */
    private static int soundMode;
    private static int soundId;
    private static int soundLoops = 1;
    private static Player player;

    /** Per command: id, type (0 positive, 1 other, 2 back, 3 cancel), default label text id. */
    private static final int[][] commands = {
        {0, 0, 1}, {1, 0, 2}, {2, 0, 4}, {3, 0, 3}, {4, 0, 5}, {5, 2, 6}, {6, 3, 7}, {7, 2, 9},
        {9, 2, 8}, {10, 2, 10}, {11, 3, 11}, {12, 0, 12}, {13, 2, 8}, {14, 0, 14}, {15, 0, 15},
        {20, 0, 16}, {27, 0, 17}, {28, 2, 18}, {29, 0, 19}, {30, 0, 21}, {102, 0, 2}};
    /** Labels set at run time: command id -> Integer text id or String. */
    private static final Hashtable labels = new Hashtable();
    private static final Hashtable icons = new Hashtable();

    /** The bar: command per slot (0 left, 1 right; -1 none) and whether the slot is form-owned. */
    private static final int[] slotCommand = {-1, -1};
    private static final boolean[] slotRaw = new boolean[2];
    private static final Vector events = new Vector();
    private static final Hashtable heldKeys = new Hashtable();

    private static final String[] keyLetters = {
        " 0", ".,?!1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};

    private Device() {
    }

    /**
     * Called once by the MIDlet before any other class uses Device. Both may be null (tests).
     */
    public static void init(Canvas c, MIDlet m) {
        canvas = c;
        midlet = m;
        if (canvas != null) {
            barFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            barHeight = Math.max(20, barFont.getHeight() + 4);
        }
        config = readTable("/config.txt");
        try {
            RecordStore store = RecordStore.openRecordStore("device", true);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                if (data[0] >= 0 && data[0] < languages.length) {
                    language = data[0];
                }
                soundMode = data[1];
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        strings = readTable("/lang/" + languages[language][1] + ".txt");
    }

    private static void saveSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("device", true);
            byte[] data = {(byte) language, (byte) soundMode};
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // ---- screen ----

    public static int getWidth() {
        return canvas != null ? canvas.getWidth() : 240;
    }

    public static int getHeight() {
        return canvas != null ? canvas.getHeight() : 320;
    }

    public static int getBarHeight() {
        return barHeight;
    }

    public static void redraw() {
        DCCafeSudoku.needsRefresh = true;
        if (canvas != null) {
            canvas.repaint();
        }
    }

    /**
     * Paints the soft-key bar at the bottom: the label (and icon) of the left slot's command on
     * the left, the right slot's on the right. Colour, font and clip are restored.
     */
    public static void paintBar(Graphics g) {
        int[] slots = new int[2];
        synchronized (events) {
            slots[0] = slotCommand[0];
            slots[1] = slotCommand[1];
        }
        int color = g.getColor();
        Font font = g.getFont();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int width = getWidth();
        int top = getHeight() - barHeight;
        g.setClip(0, top, width, barHeight);
        g.setColor(0x202020);
        g.fillRect(0, top, width, barHeight);
        g.setColor(0xFFFFFF);
        if (barFont != null) {
            g.setFont(barFont);
        }
        int textY = top + (barHeight - g.getFont().getHeight()) / 2;
        for (int slot = 0; slot < 2; slot++) {
            int cmd = slots[slot];
            if (cmd == -1) {
                continue;
            }
            Image icon = (Image) icons.get(new Integer(cmd));
            String label = getCommandLabel(cmd);
            if (slot == 0) {
                int x = 3;
                if (icon != null) {
                    g.drawImage(icon, x, top + barHeight / 2, Graphics.LEFT | Graphics.VCENTER);
                    x += icon.getWidth() + 2;
                }
                g.drawString(label, x, textY, Graphics.LEFT | Graphics.TOP);
            } else {
                int x = width - 3;
                g.drawString(label, x, textY, Graphics.RIGHT | Graphics.TOP);
                if (icon != null) {
                    x -= g.getFont().stringWidth(label) + 2;
                    g.drawImage(icon, x, top + barHeight / 2, Graphics.RIGHT | Graphics.VCENTER);
                }
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
        g.setFont(font);
        g.setColor(color);
    }

    // ---- keys and soft keys ----

    /**
     * Queues a key event from the canvas: type 0 press, 1 release, 2 repeat. A soft key whose
     * slot holds a command gives (3, command) on press; a form-owned slot gives the raw key -6
     * or -7. Releases and repeats of keys pressed before the last resetInput are dropped.
     */
    public static void postKey(int type, int keyCode) {
        synchronized (events) {
            int slot = keyCode == -6 || keyCode == -21 ? 0 : keyCode == -7 || keyCode == -22 ? 1 : -1;
            if (slot != -1 && slotCommand[slot] != -1) {
                if (!slotRaw[slot]) {
                    if (type == 0) {
                        events.addElement(new int[]{3, slotCommand[slot]});
                    }
                    return;
                }
                keyCode = slot == 0 ? -6 : -7;
            }
            Integer key = new Integer(keyCode);
            if (type == 0) {
                heldKeys.put(key, key);
            } else if (heldKeys.get(key) == null) {
                return;
            } else if (type == 1) {
                heldKeys.remove(key);
            }
            events.addElement(new int[]{type, keyCode});
        }
    }

    /** The oldest queued event {type, code}, or null. */
    public static int[] nextEvent() {
        synchronized (events) {
            if (events.isEmpty()) {
                return null;
            }
            int[] event = (int[]) events.elementAt(0);
            events.removeElementAt(0);
            return event;
        }
    }

    /** Empties both soft-key slots and forgets queued events and held keys. */
    public static void resetInput() {
        synchronized (events) {
            slotCommand[0] = -1;
            slotCommand[1] = -1;
            slotRaw[0] = false;
            slotRaw[1] = false;
            events.removeAllElements();
            heldKeys.clear();
        }
    }

    /**
     * Publishes a command on the bar: positive commands on the left, back and cancel on the
     * right, or on the other side when that slot is taken.
     */
    public static void addCommand(int cmd, int x) {
        synchronized (events) {
            int type = getKeyType(cmd);
            int slot = type == 2 || type == 3 ? 1 : 0;
            if (slotCommand[slot] != -1 && slotCommand[1 - slot] == -1) {
                slot = 1 - slot;
            }
            slotCommand[slot] = cmd;
            slotRaw[slot] = false;
        }
    }

    /** Puts a command in a slot; flags 1 makes the slot form-owned (its key arrives raw). */
    public static void setSoftKeyAction(int cmd, int slot, int flags) {
        synchronized (events) {
            slotCommand[slot] = cmd;
            slotRaw[slot] = flags == 1;
        }
    }

    /** Gives a command the label text id (resolved when painted) and an icon (may be null). */
    public static void setSoftKey(int cmd, int textId, Image icon, int x) {
        Integer key = new Integer(cmd);
        labels.put(key, new Integer(textId));
        if (icon != null) {
            icons.put(key, icon);
        } else {
            icons.remove(key);
        }
    }

    /** Gives a command a literal label. */
    public static void setCommandLabel(int cmd, String text) {
        labels.put(new Integer(cmd), text);
    }

    private static String getCommandLabel(int cmd) {
        Object label = labels.get(new Integer(cmd));
        if (label instanceof String) {
            return (String) label;
        }
        if (label instanceof Integer) {
            return getString(((Integer) label).intValue());
        }
        for (int i = 0; i < commands.length; i++) {
            if (commands[i][0] == cmd) {
                return getString(commands[i][2]);
            }
        }
        return "";
    }

    /** 0 positive (select, ok, yes, next), 2 back, 3 cancel/exit, 1 any other command. */
    public static int getKeyType(int cmd) {
        for (int i = 0; i < commands.length; i++) {
            if (commands[i][0] == cmd) {
                return commands[i][1];
            }
        }
        return 1;
    }

    /**
     * The keypad code of a key: '#', '*' and the digits unchanged; up, left, fire, right and
     * down as 50, 52, 53, 54 and 56; any other code unchanged.
     */
    public static int getNumericKey(int key) {
        if (key == Canvas.KEY_POUND || key == Canvas.KEY_STAR || key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            return key;
        }
        int action = 0;
        if (canvas != null) {
            try {
                action = canvas.getGameAction(key);
            } catch (Exception e) {
            }
        }
        if (action == Canvas.UP || action == 0 && key == -1) {
            return Canvas.KEY_NUM2;
        }
        if (action == Canvas.LEFT || action == 0 && key == -3) {
            return Canvas.KEY_NUM4;
        }
        if (action == Canvas.FIRE || action == 0 && key == -5) {
            return Canvas.KEY_NUM5;
        }
        if (action == Canvas.RIGHT || action == 0 && key == -4) {
            return Canvas.KEY_NUM6;
        }
        if (action == Canvas.DOWN || action == 0 && key == -2) {
            return Canvas.KEY_NUM8;
        }
        return key;
    }

    /** 0..9 for the digit keys, 0 for the clear key (-8), else -1. */
    public static int getDigit(int key) {
        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            return key - Canvas.KEY_NUM0;
        }
        return key == -8 ? 0 : -1;
    }

    /** The characters a key types in text entry, or null for a key that types none. */
    public static String getKeyLabel(int key, int textMode) {
        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            return keyLetters[key - Canvas.KEY_NUM0];
        }
        return null;
    }

    // ---- strings ----

    public static String getString(int id) {
        Hashtable table = strings;
        if (table == null) {
            strings = table = readTable("/lang/" + languages[language][1] + ".txt");
        }
        String text = (String) table.get(new Integer(id));
        return text != null ? text : "";
    }

    /** Replaces {0}, {1}, ... by the arguments; a null or missing argument gives "". */
    public static String formatString(String text, String[] args) {
        StringBuffer out = new StringBuffer();
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c == '{' && i + 2 < length && text.charAt(i + 2) == '}'
                    && text.charAt(i + 1) >= '0' && text.charAt(i + 1) <= '9') {
                int n = text.charAt(i + 1) - '0';
                if (args != null && n < args.length && args[n] != null) {
                    out.append(args[n]);
                }
                i += 2;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static String[][] getLanguages() {
        return languages;
    }

    /** Switches to language i at once and keeps the choice. */
    public static void setLanguage(int i) {
        strings = readTable("/lang/" + languages[i][1] + ".txt");
        language = i;
        saveSettings();
    }

    /**
     * Reads `id=text` lines (UTF-8) into a table; other lines are skipped. A missing file gives
     * an empty table.
     */
    private static Hashtable readTable(String name) {
        Hashtable table = new Hashtable();
        try {
            InputStream in = Device.class.getResourceAsStream(name);
            if (in == null) {
                return table;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end == -1) {
                    end = text.length();
                }
                String line = text.substring(start, end);
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                int eq = line.indexOf('=');
                if (eq > 0) {
                    try {
                        table.put(new Integer(Integer.parseInt(line.substring(0, eq).trim())), line.substring(eq + 1));
                    } catch (NumberFormatException e) {
                    }
                }
                start = end + 1;
            }
        } catch (Exception e) {
        }
        return table;
    }

    // ---- settings ----

    /** A setting: the JAD attribute Cafe-Config-id, else /config.txt; null when neither has it. */
    public static String getProperty(int id) {
        if (midlet != null) {
            String value = midlet.getAppProperty("Cafe-Config-" + id);
            if (value != null) {
                return value;
            }
        }
        if (config == null) {
            config = readTable("/config.txt");
        }
        return (String) config.get(new Integer(id));
    }

    /** The notice of the title menu (setting 22); its message is null when there is none. */
    public static Notice getNotice() {
        String message = getProperty(22);
        if (message != null && message.length() == 0) {
            message = null;
        }
        return new Notice(message);
    }

    // ---- sound ----

    /** Stores the sound mode (0 on, 3 off) and keeps it. */
    public static void setSoundMode(int m) {
        soundMode = m;
        saveSettings();
    }

    /** Applies a sound mode: any mode but 0 stops the sound that is playing. */
    public static void applySoundMode(int m) {
        if (m != 0) {
            stopSound();
        }
    }

    public static int getSoundMode() {
        return soundMode;
    }

    /** Selects sound /res/id.wav, to be played n times (-1 endlessly) by playSound. */
    public static void selectSound(int id, int n) {
        soundId = id;
        soundLoops = n;
    }

    public static void playSound() {
        if (soundMode != 0 || soundId == 0) {
            return;
        }
        stopSound();
        try {
            InputStream in = Device.class.getResourceAsStream("/res/" + soundId + ".wav");
            if (in == null) {
                return;
            }
            player = Manager.createPlayer(in, "audio/x-wav");
            player.realize();
            if (soundLoops != 1) {
                player.setLoopCount(soundLoops);
            }
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    private static void stopSound() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
            player = null;
        }
    }

    // ---- resources ----

    /** /res/id.png, or null when it cannot be read. */
    public static Image loadImage(int id) {
        try {
            return Image.createImage(Device.class.getResourceAsStream("/res/" + id + ".png"));
        } catch (Exception e) {
            return null;
        }
    }

    /** /res/id.bin; an empty stream when the file is missing. */
    public static DataInputStream openStream(int id) {
        InputStream in = Device.class.getResourceAsStream("/res/" + id + ".bin");
        if (in == null) {
            in = new ByteArrayInputStream(new byte[0]);
        }
        return new DataInputStream(in);
    }
}
