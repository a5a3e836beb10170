import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: one full-screen canvas and the main loop. It loads the portal (GameScreen), acts on
 * the states that GameScreen.update returns, hands control to the Sudoku shell for state 1, and
 * runs the server requests of the online states.
 */
public final class DCCafeSudoku extends MIDlet implements Runnable {

    public static PlayerProfile profile;
    public static Campaign campaign;
    public static boolean extendedMode;
    public static int gameMode;
    public static int animating;
    public static Hashtable tagNames = new Hashtable();
    public static Hashtable rankings;
    public static Image[][] levelIcons = new Image[8][];
    public static Sprite board;
    public static Sprite emptyTile;
    public static Sprite timeBoard;
    public static Sprite timeFillBoard;
    public static int progressWidth;
    public static Image logoImage;
    public static boolean busy;
    public static boolean showDate;
    public static boolean promptPending;
    public static String promptText;
    public static String promptSubtext;
    public static boolean quickPrompt;
    public static String linkUrl;
    public static int infoState;
    public static boolean requestAborted;
    public static volatile boolean cancelRequested;
    public static volatile boolean responseShown;
    public static boolean saveRequested;
    public static boolean nameChanged;
    public static boolean needsRefresh;
    public static int menuLevel;
    public static boolean keepGraphicKey = true;
    public static boolean bonusEnabled;
    public static boolean alternateEnding;
    public static boolean soundDisabled;
    public static int selectedLanguage;
    public static String pendingName;
    public static int campaignStep;
    private static int outcome;
    private static String rankLabel = "";

    private static final int LOADING = 0;
    private static final int PORTAL = 1;
    private static final int GAME = 2;
    private static final int REQUEST = 3;

    static GameScreen screen;
    static Sudoku sudoku;
    static ServiceRequest request;
    private static int requestState;
    private static int requestOrigin;
    private static Hashtable leaderBoards;
    private static Hashtable leaderBoardIndex;
    private static int mode = LOADING;
    private static int loadStep;
    private static Screen canvas;
    private Thread thread;
    private boolean paused;

    public DCCafeSudoku() {
        GameSettings.setMidlet(this);
    }

    protected void startApp() {
        if (thread == null) {
            canvas = new Screen();
            Device.init(canvas, this);
            Display.getDisplay(this).setCurrent(canvas);
            thread = new Thread(this);
            thread.start();
        }
        paused = false;
    }

    protected void pauseApp() {
        pause();
    }

    protected void destroyApp(boolean unconditional) {
        save();
        if (sudoku != null) {
            Background.getInstance().flush();
        }
    }

    public void run() {
        waitForScreenSize();
        start();
        long last = System.currentTimeMillis();
        while (!GameSettings.getInstance().unlocked) {
            long now = System.currentTimeMillis();
            int delta = (int) Math.min(now - last, 100);
            last = now;
            if (!paused) {
                frame(delta);
            }
            canvas.repaint();
            canvas.serviceRepaints();
            try {
                Thread.sleep(Math.max(5, 30 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
            }
        }
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * The emulator shows the canvas at a default size for a moment before the screen's own size
     * takes effect, so the sizes cached by the screens are taken only once it has held still.
     */
    private static void waitForScreenSize() {
        int w = -1;
        int h = -1;
        long stable = System.currentTimeMillis();
        long end = stable + 5000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - stable < 1500) {
            if (canvas.getWidth() != w || canvas.getHeight() != h || !canvas.isShown()) {
                w = canvas.getWidth();
                h = canvas.getHeight();
                stable = System.currentTimeMillis();
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Creates the profile, the cafe, the fonts and the two screens, then loads the portal.
     */
    static void start() {
        extendedMode = "1".equals(Device.getProperty(20));
        showDate = "1".equals(Device.getProperty(21));
        gameMode = extendedMode ? 0 : 1;
        profile = new PlayerProfile();
        campaign = new Campaign();
        restore();
        GameScreen.messageFont = new BitmapFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        GameScreen.smallFont = new BitmapFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        logoImage = Device.loadImage(196680);
        board = new Sprite(Sprite.loadData(196681), false);
        emptyTile = new Sprite(Sprite.loadData(196682), false);
        timeBoard = new Sprite(Sprite.loadData(196683), false);
        timeFillBoard = new Sprite(Sprite.loadData(196684), false);
        progressWidth = timeBoard.getWidth();
        setTrophies(new Vector());
        sudoku = new Sudoku();
        screen = new GameScreen();
        loadPortal();
    }

    /** Runs the portal's loading steps; a screen queued before keeps its place. */
    static void loadPortal() {
        for (loadStep = 0; loadStep < GameScreen.getSpriteCount(); ) {
            loadStep = screen.advanceLoad(loadStep);
        }
        campaign.introPending = false;
        ServiceRequest.setScreenListener(GameScreen.sprites[256]);
        needsRefresh = true;
        mode = PORTAL;
    }

    /**
     * One frame: the queued keys, then the update of whatever has control.
     */
    static void frame(int delta) {
        animating = delta;
        int[] event;
        while ((event = Device.nextEvent()) != null) {
            if (mode == PORTAL) {
                screen.handleKey(event[0], event[1]);
            } else if (mode == GAME) {
                Background.getInstance().shellKey(event[0], event[1]);
            } else if (mode == REQUEST && event[0] == 0) {
                if (!request.finished && event[1] == -7) {
                    cancelRequested = true;
                }
                request.handleKey(event[1]);
            }
        }
        if (mode == GAME) {
            if (!Background.getInstance().runShell(delta)) {
                mode = PORTAL;
                needsRefresh = true;
            }
        } else if (mode == REQUEST) {
            updateRequest(delta);
        } else if (mode == PORTAL) {
            int state = screen.update(delta);
            if (state != 0) {
                handleState(state);
            }
        }
    }

    static void paintFrame(Graphics g) {
        if (mode == LOADING) {
            g.setColor(0);
            g.fillRect(0, 0, Device.getWidth(), Device.getHeight());
            g.setColor(0xffffff);
            int w = Device.getWidth() - 40;
            g.drawRect(20, Device.getHeight() >> 1, w, 8);
            g.fillRect(20, Device.getHeight() >> 1, w * loadStep / GameScreen.getSpriteCount(), 8);
            return;
        } else if (mode == PORTAL) {
            screen.paint(g);
        } else if (mode == GAME) {
            sudoku.paint(g);
        } else {
            request.paint(g);
        }
        Device.paintBar(g);
    }

    /**
     * Acts on a state returned by GameScreen.update. Local states are done here; the others
     * start a server request.
     */
    static void handleState(int state) {
        switch (state) {
            case 1:
                mode = GAME;
                Background.getInstance().enterShell();
                return;
            case 2:
            case 20:
                if (campaign.isActive() && gameMode == 0) {
                    busy = true;
                }
                save();
                break;
            case 4:
                wipe();
                return;
            case 15:
                leaderBoards = null;
                leaderBoardIndex = null;
                break;
            case 19:
                screen.resetCaches();
                screen.buildScreen(-1);
                screen.createMenuItems();
                sudoku.reloadStrings();
                save();
                break;
            case 21:
                save();
                break;
            case 31:
                screen.nextScreen = showDate ? 70 : 74;
                break;
            default:
                startRequest(state);
                break;
        }
        if (screen.screenId == -1 && screen.nextScreen == -1) {
            screen.nextScreen = profile.isRegistered() ? 1001 : 74;
        }
    }

    /** State 4: the profile, the cafe and the game's data start over. */
    private static void wipe() {
        try {
            RecordStore.deleteRecordStore("cafe");
        } catch (Exception e) {
        }
        sudoku.resetProgress();
        Background.getInstance().clearStore();
        ServerConnection.cid = 0;
        ServerConnection.did = 0;
        ServerConnection.aid = 0;
        profile = new PlayerProfile();
        campaign = new Campaign();
        campaign.introPending = false;
        gameMode = extendedMode ? 0 : 1;
        busy = false;
        outcome = 0;
        rankLabel = "";
        campaignStep = 0;
        screen.nextScreen = 74;
        loadPortal();
    }

    /**
     * Points from a finished game unlock avatar items; seconds played (offline) or points (in a
     * cafe) fill the cafe's star bar.
     */
    public static void submitScore(int value, boolean isPoints) {
        if (isPoints) {
            profile.accrueCoins(value);
            if (profile.hasPending()) {
                String[] names = profile.getPendingNames();
                String list = "";
                for (int i = 0; i < names.length; i++) {
                    list = new StringBuffer().append(list).append(i > 0 ? ", " : "").append(names[i]).toString();
                }
                promptText = Device.formatString(Device.getString(168), new String[]{"{0}", list});
                promptSubtext = null;
                profile.markUsed();
                profile.clearPending();
                promptPending = true;
            }
        }
        if (isPoints == (gameMode != 1 && campaign.isActive())) {
            campaign.addProgress(value);
        }
        if (isPoints && campaign.isActive() && gameMode == 0) {
            busy = true;
        }
        save();
    }

    /** A trophy earned in the game: 0 fast solves, 1 expert wins. */
    public static void addReward(int reward) {
        profile.incrementCount(reward);
        save();
    }

    public static int getOutcome() {
        return outcome;
    }

    public static String getRankLabel() {
        return rankLabel;
    }

    public static void openLink(String url) {
        try {
            GameSettings.getMidlet().platformRequest(url);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static void prepareFrame() {
    }

    private void pause() {
        if (mode == PORTAL) {
            screen.pauseGame();
        } else if (mode == GAME) {
            sudoku.setPaused(true);
        }
        Device.resetInput();
    }

    /**
     * The trophy names: the game's own two, and any the server sends ({tag, nm, ic}).
     */
    static void setTrophies(Vector list) {
        tagNames = new Hashtable();
        rankings = new Hashtable();
        addTrophy(0, Device.getString(169), 0);
        addTrophy(1, Device.getString(170), 1);
        for (int i = 0; i < list.size(); i++) {
            Hashtable t = (Hashtable) list.elementAt(i);
            addTrophy(((Integer) t.get("tag")).intValue(), (String) t.get("nm"), ((Integer) t.get("ic")).intValue());
        }
    }

    private static void addTrophy(int tag, String name, int icon) {
        Vector v = new Vector();
        v.addElement(name);
        tagNames.put(new Integer(tag), v);
        Vector r = new Vector();
        r.addElement(name);
        r.addElement(new Integer(icon));
        rankings.put(new Integer(tag), r);
    }

    // ---- persistence: record 1 the profile (once registered), record 2 the cafe and settings

    static void save() {
        try {
            RecordStore rs = RecordStore.openRecordStore("cafe", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            if (profile.isRegistered()) {
                profile.save(out);
            }
            setRecord(rs, 1, bytes.toByteArray());
            bytes.reset();
            campaign.save(out);
            out.writeInt(gameMode);
            out.writeInt(campaignStep);
            out.writeInt(selectedLanguage);
            out.writeInt(ServerConnection.cid);
            out.writeInt(ServerConnection.did);
            out.writeInt(ServerConnection.aid);
            out.writeBoolean(busy);
            out.writeInt(outcome);
            out.writeUTF(rankLabel);
            out.writeBoolean(GameScreen.firstRun);
            setRecord(rs, 2, bytes.toByteArray());
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static void setRecord(RecordStore rs, int id, byte[] data) throws Exception {
        while (rs.getNumRecords() < id) {
            rs.addRecord(null, 0, 0);
        }
        rs.setRecord(id, data, 0, data.length);
    }

    private static void restore() {
        try {
            RecordStore rs = RecordStore.openRecordStore("cafe", true);
            if (rs.getNumRecords() >= 2) {
                byte[] data = rs.getRecord(1);
                if (data != null && data.length > 0) {
                    profile.load(new DataInputStream(new ByteArrayInputStream(data)));
                }
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(2)));
                campaign.load(in);
                gameMode = in.readInt();
                campaignStep = in.readInt();
                selectedLanguage = in.readInt();
                ServerConnection.cid = in.readInt();
                ServerConnection.did = in.readInt();
                ServerConnection.aid = in.readInt();
                busy = in.readBoolean();
                outcome = in.readInt();
                rankLabel = in.readUTF();
                GameScreen.firstRun = in.readBoolean();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // ---- request mode

    static void startRequest(int state) {
    }

    static void updateRequest(int delta) {
    }

    /** The full-screen canvas: it paints the frame and queues the keys for the main loop. */
    static final class Screen extends Canvas {

        Screen() {
            setFullScreenMode(true);
        }

        protected void paint(Graphics g) {
            paintFrame(g);
        }

        protected void keyPressed(int keyCode) {
            Device.postKey(0, keyCode);
        }

        protected void keyReleased(int keyCode) {
            Device.postKey(1, keyCode);
        }

        protected void keyRepeated(int keyCode) {
            Device.postKey(2, keyCode);
        }

        protected void hideNotify() {
            if (GameSettings.getMidlet() instanceof DCCafeSudoku) {
                ((DCCafeSudoku) GameSettings.getMidlet()).pause();
            }
        }
    }
}
