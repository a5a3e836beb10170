/*
 * Runs the game as a MIDlet whose one loop thread drives everything. The canvas callbacks queue
 * keys through Device, and frame drains them and routes them by mode to the portal, the Sudoku
 * shell or the running request. GameScreen.update returns state numbers; handleState either acts
 * on them locally or calls startRequest, which queues numbered endpoints and switches to request
 * mode. updateRequest then waits for the reply and passes it to applyResult before control returns
 * to the portal. The static fields are shared by the loop thread, the canvas callbacks and the
 * request thread, and save writes record 2 in exactly the order restore reads it back.
 */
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

    /**
     * The local player; Campaign.getPlayer(0) returns this object, so replacing it (as wipe does)
     * also changes member 0 of the cafe.
     */
    public static PlayerProfile profile;
    public static Campaign campaign;
    public static boolean extendedMode;
    /**
     * 0 or 1; start picks it from extendedMode, a successful state 6 or 7 reply sets 0 and a
     * failed state 6 sets 1, and with 1 the star bar counts seconds instead of points.
     */
    public static int gameMode;
    /**
     * Milliseconds covered by the current frame, at most 100.
     */
    public static int frameMillis;
    public static Hashtable tagNames = new Hashtable();
    public static Hashtable trophies;
    public static Image[][] trophyIcons = new Image[8][];
    public static Sprite starSprite;
    public static Sprite emptyStarSprite;
    public static Sprite progressBarSprite;
    public static Sprite progressFillSprite;
    public static int progressWidth;
    public static Image logoImage;
    /**
     * Set while avatar changes or cafe points wait to be sent; a successful state 5, 22 or 6
     * clears it, and it is kept in record 2.
     */
    public static boolean unsentChanges;
    public static boolean showNews;
    public static boolean promptPending;
    public static String promptText;
    public static String promptSubtext;
    public static boolean quickPrompt;
    public static String linkUrl;
    public static int infoState;
    public static boolean requestAborted;
    /**
     * Volatile because the loop thread writes it while a request runs on the thread startRequest
     * creates.
     */
    public static volatile boolean cancelRequested;
    public static volatile boolean responseShown;
    public static boolean saveRequested;
    public static boolean messageChanged;
    public static boolean needsRefresh;
    public static int menuLevel;
    public static boolean keepMessage = true;
    public static boolean bonusEnabled;
    public static boolean alternateEnding;
    public static boolean soundDisabled;
    public static int selectedLanguage;
    public static String pendingName;
    public static int campaignStep;
    /**
     * The reply's "val"; state 14 goes to screen 95 when it is 3, else to 98.
     */
    private static int outcome;
    private static String rankLabel = "";
    /**
     * The reply's "pin", sent with the name on later logins (state 6 with an account) and kept in
     * record 2.
     */
    private static String pin = "";

    /**
     * The mode decides which object gets the keys in frame, which one updates and which one paints
     * in paintFrame.
     */
    private static final int LOADING = 0;
    private static final int PORTAL = 1;
    private static final int GAME = 2;
    private static final int REQUEST = 3;

    static GameScreen screen;
    static Sudoku sudoku;
    static ServiceRequest request;
    private static int requestState;
    private static int requestOrigin;
    /**
     * The screen a state came from, recorded in frame just before GameScreen.update; -1 means
     * none.
     */
    private static int stateOrigin = -1;
    /**
     * Filled by a state 12 reply and dropped by state 15; the index maps a board name to the id
     * that state 13 sends.
     */
    private static Hashtable leaderBoards;
    private static Hashtable leaderBoardIndex;
    /**
     * Starts in LOADING so paintFrame draws the progress bar while start runs.
     */
    private static int mode = LOADING;
    private static int loadStep;
    private static Screen canvas;
    private Thread thread;

    public DCCafeSudoku() {
        // Registers this MIDlet so openLink and hideNotify can reach it through GameSettings.
        GameSettings.setMidlet(this);
    }

    protected void startApp() {
        // startApp runs again after every pause; the null check keeps a single canvas and a single
        // loop thread.
        if (thread == null) {
            canvas = new Screen();
            Device.init(canvas, this);
            Display.getDisplay(this).setCurrent(canvas);
            thread = new Thread(this);
            thread.start();
        }
    }

    protected void pauseApp() {
        pause();
    }

    protected void destroyApp(boolean unconditional) {
        // Saving first keeps the latest state; the Background flush runs only once start has
        // created the game.
        save();
        if (sudoku != null) {
            Background.getInstance().flush();
        }
    }

    public void run() {
        waitForScreenSize();
        start();
        long last = System.currentTimeMillis();
        while (!GameSettings.getInstance().quitRequested) {
            long now = System.currentTimeMillis();
            // Capping the step keeps a long stall, such as a pause, from moving the timers in one
            // jump: a 2500 ms gap counts as 100 ms.
            int delta = (int) Math.min(now - last, 100);
            last = now;
            frame(delta);
            canvas.repaint();
            // serviceRepaints blocks until paint is done, so painting never overlaps the next
            // frame's update.
            canvas.serviceRepaints();
            try {
                // Aims at 30 ms frames: a frame that took 12 ms sleeps 18, and one that took 40 ms
                // still sleeps 5.
                Thread.sleep(Math.max(5, 30 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
            }
        }
        // The loop ends only on quitRequested; saving then happens in destroyApp before the MIDlet
        // reports itself destroyed.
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
        // Ends once the size has held for 1500 ms while the canvas is shown, or after 5000 ms in
        // all; a change at 300 ms ends the wait at about 1800 ms.
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - stable < 1500) {
            // A hidden canvas also restarts the wait, and the starting -1 values make the first
            // pass read the size.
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
        showNews = "1".equals(Device.getProperty(21));
        // Set before restore so that a saved gameMode in record 2 takes its place.
        gameMode = extendedMode ? 0 : 1;
        profile = new PlayerProfile();
        campaign = new Campaign();
        // Runs before the screens exist so that they are built from the restored profile and cafe.
        restore();
        GameScreen.messageFont = new BitmapFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        GameScreen.smallFont = new BitmapFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        logoImage = Device.loadImage(196680);
        starSprite = new Sprite(Sprite.loadData(196681), false);
        emptyStarSprite = new Sprite(Sprite.loadData(196682), false);
        progressBarSprite = new Sprite(Sprite.loadData(196683), false);
        progressFillSprite = new Sprite(Sprite.loadData(196684), false);
        progressWidth = progressBarSprite.getWidth();
        // Starts with only the game's own two trophies until a reply brings the server's list.
        setTrophies(new Vector());
        sudoku = new Sudoku();
        screen = new GameScreen();
        // The portal needs both sudoku and screen, so it loads last.
        loadPortal();
    }

    /** Runs the portal's loading steps; a screen queued before keeps its place. */
    static void loadPortal() {
        // advanceLoad returns the next step, and paintFrame uses loadStep against the sprite count
        // to fill the bar.
        for (loadStep = 0; loadStep < GameScreen.getSpriteCount(); ) {
            loadStep = screen.advanceLoad(loadStep);
        }
        campaign.introPending = false;
        ServiceRequest.setLoadingIcon(GameScreen.sprites[256]);
        needsRefresh = true;
        // The sprites the loading icon uses exist only after the loop, so the mode changes last.
        mode = PORTAL;
    }

    /**
     * One frame: the queued keys, then the update of whatever has control.
     */
    static void frame(int delta) {
        frameMillis = delta;
        int[] event;
        while ((event = Device.nextEvent()) != null) {
            if (mode == PORTAL) {
                // An event is {type, key code}, with type 0 a press, 1 a release and 2 a repeat,
                // as the Screen callbacks post them.
                screen.handleKey(event[0], event[1]);
            } else if (mode == GAME) {
                Background.getInstance().shellKey(event[0], event[1]);
            } else if (mode == REQUEST && event[0] == 0) {
                // Only presses reach the request; soft key -7 before the request ends asks to
                // cancel it, which a touch on the right half of the bar also posts.
                if (!request.finished && event[1] == -7) {
                    cancelRequested = true;
                }
                request.handleKey(event[1]);
            }
        }
        if (mode == GAME) {
            // runShell returns false when the player leaves the game; the portal is rebuilt, and a
            // prompt that submitScore set queues screen 1000.
            if (!Background.getInstance().runShell(delta)) {
                mode = PORTAL;
                needsRefresh = true;
                screen.buildScreen(-1);
                if (promptPending) {
                    screen.nextScreen = 1000;
                }
            }
        } else if (mode == REQUEST) {
            updateRequest(delta);
        } else if (mode == PORTAL) {
            // Taken before update, because update can move the queued screen into screenId.
            stateOrigin = screen.nextScreen != -1 ? screen.nextScreen : screen.screenId;
            int state = screen.update(delta);
            if (state != 0) {
                handleState(state);
            }
            // A save asked for during update is done once update returns.
            if (saveRequested) {
                saveRequested = false;
                saveChanges();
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
            // Example: a 240 px wide screen gives a 200 px bar, so step 5 of 20 fills 50 px.
            g.fillRect(20, Device.getHeight() >> 1, w * loadStep / GameScreen.getSpriteCount(), 8);
            return;
        } else if (mode == PORTAL) {
            screen.paint(g);
        } else if (mode == GAME) {
            sudoku.paint(g);
        } else {
            request.paint(g);
        }
        // Drawn over the portal, the game and the request; the loading screen returns before it.
        Device.paintBar(g);
    }

    /**
     * Acts on a state returned by GameScreen.update. Local states are done here; the others
     * start a server request.
     */
    static void handleState(int state) {
        switch (state) {
            // Returns here and in state 4 skip the fallback below: state 1 hands control to the
            // shell, and wipe queues screen 74 itself.
            case 1:
                mode = GAME;
                Background.getInstance().enterShell();
                return;
            case 20:
                saveChanges();
                break;
            case 4:
                wipe();
                return;
            case 15:
                leaderBoards = null;
                leaderBoardIndex = null;
                break;
            case 19:
                // Rebuilds the screen's caches, screen and menu items and reloads the game's
                // strings, then saves.
                screen.resetCaches();
                screen.buildScreen(-1);
                screen.createMenuItems();
                sudoku.reloadStrings();
                save();
                break;
            case 2:
            case 21:
                save();
                break;
            case 31:
                // Screen 70 only when property 21 was "1", else 74.
                screen.nextScreen = showNews ? 70 : 74;
                break;
            default:
                startRequest(state);
                break;
        }
        // With neither a current nor a queued screen, a registered player goes to screen 1001 and
        // any other to 74.
        if (screen.screenId == -1 && screen.nextScreen == -1) {
            screen.nextScreen = profile.isRegistered() ? 1001 : 74;
        }
    }

    /** Keeps local changes to the avatar; in a cafe they wait to be sent. */
    private static void saveChanges() {
        // Only in a cafe with gameMode 0 do local changes wait for the next sync.
        if (campaign.isActive() && gameMode == 0) {
            unsentChanges = true;
        }
        save();
    }

    /** State 4: the profile, the cafe and the game's data start over. */
    private static void wipe() {
        try {
            // Fails when the store does not exist yet; the error is ignored and the reset goes on.
            RecordStore.deleteRecordStore("cafe");
        } catch (Exception e) {
        }
        sudoku.resetProgress();
        Background.getInstance().clearStore();
        ServerConnection.cid = 0;
        ServerConnection.did = 0;
        // With aid 0 the next state 6 takes the new-account branch, and state 17 sends nothing.
        ServerConnection.aid = 0;
        profile = new PlayerProfile();
        campaign = new Campaign();
        campaign.introPending = false;
        gameMode = extendedMode ? 0 : 1;
        unsentChanges = false;
        outcome = 0;
        rankLabel = "";
        campaignStep = 0;
        // Queued before loadPortal, which keeps a queued screen.
        screen.nextScreen = 74;
        loadPortal();
    }

    /**
     * Points from a finished game unlock avatar items; seconds played (offline) or points (in a
     * cafe) fill the cafe's star bar. In a cafe the points and the best time wait for the next
     * sync to be reported.
     */
    public static void submitScore(int value, boolean isPoints) {
        if (isPoints) {
            profile.accrueCoins(value);
            if (profile.hasPending()) {
                String[] names = profile.getPendingNames();
                String list = "";
                for (int i = 0; i < names.length; i++) {
                    // Joins the names with ", ", so {"Hat", "Scarf"} gives "Hat, Scarf" for the
                    // {0} of string 168.
                    list = new StringBuffer().append(list).append(i > 0 ? ", " : "").append(names[i]).toString();
                }
                promptText = Device.formatString(Device.getString(168), new String[]{"{0}", list});
                promptSubtext = null;
                profile.markNewItems();
                profile.clearPending();
                promptPending = true;
            }
        }
        // Points count only when a cafe is active and gameMode is not 1, and seconds only
        // otherwise, matching the goal table Campaign.addProgress picks; offline seconds give
        // false == false and are added.
        if (isPoints == (gameMode != 1 && campaign.isActive())) {
            campaign.addProgress(value);
        }
        // Keeps the smallest time, with 0 meaning none yet: a waiting 95 and a new 80 leave 80.
        if (!isPoints && campaign.isActive() && gameMode == 0 && (campaign.unsentTime == 0 || value < campaign.unsentTime)) {
            campaign.unsentTime = value;
        }
        if (isPoints && campaign.isActive() && gameMode == 0) {
            unsentChanges = true;
            // Points add up until a successful state 5 or 22 sets them back to 0.
            campaign.unsentPoints += value;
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
            // platformRequest throws a checked exception, which is rethrown unchecked with its
            // text.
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
        // Drops queued and held keys so none acts after the resume.
        Device.resetInput();
    }

    /**
     * The trophy names: the game's own two, and any the server sends ({tag, nm, ic}).
     */
    static void setTrophies(Vector list) {
        // Fresh tables each time, so a new server list replaces the last one, and a server entry
        // with tag 0 or 1 overwrites the game's own.
        tagNames = new Hashtable();
        trophies = new Hashtable();
        addTrophy(0, Device.getString(169), 0);
        addTrophy(1, Device.getString(170), 1);
        for (int i = 0; i < list.size(); i++) {
            Hashtable t = (Hashtable) list.elementAt(i);
            // Each entry must hold Integer "tag" and "ic" and a String "nm".
            addTrophy(((Integer) t.get("tag")).intValue(), (String) t.get("nm"), ((Integer) t.get("ic")).intValue());
        }
    }

    private static void addTrophy(int tag, String name, int icon) {
        Vector v = new Vector();
        v.addElement(name);
        // tagNames maps a tag to a one-element vector of the name; trophies maps it to {name,
        // Integer icon}.
        tagNames.put(new Integer(tag), v);
        Vector r = new Vector();
        r.addElement(name);
        r.addElement(new Integer(icon));
        trophies.put(new Integer(tag), r);
    }

    // ---- persistence: record 1 the profile (once registered), record 2 the cafe and settings

    static void save() {
        try {
            RecordStore rs = RecordStore.openRecordStore("cafe", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // An unregistered profile leaves record 1 empty, which restore then skips.
            if (profile.isRegistered()) {
                profile.save(out);
            }
            setRecord(rs, 1, bytes.toByteArray());
            // The same DataOutputStream keeps writing into the emptied byte stream for record 2.
            bytes.reset();
            campaign.save(out);
            // These fields must stay in the order restore reads them.
            out.writeInt(gameMode);
            out.writeInt(campaignStep);
            out.writeInt(ServerConnection.cid);
            out.writeInt(ServerConnection.did);
            out.writeInt(ServerConnection.aid);
            out.writeBoolean(unsentChanges);
            out.writeInt(outcome);
            out.writeUTF(rankLabel);
            out.writeUTF(pin);
            out.writeBoolean(GameScreen.firstRun);
            out.writeInt(profile.lastVisitDay);
            setRecord(rs, 2, bytes.toByteArray());
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static void setRecord(RecordStore rs, int id, byte[] data) throws Exception {
        // Adds empty records until the id exists: a new store with id 2 gets two empty records,
        // and record 2 is then set.
        while (rs.getNumRecords() < id) {
            rs.addRecord(null, 0, 0);
        }
        rs.setRecord(id, data, 0, data.length);
    }

    private static void restore() {
        try {
            RecordStore rs = RecordStore.openRecordStore("cafe", true);
            // With fewer than two records every value keeps its default.
            if (rs.getNumRecords() >= 2) {
                byte[] data = rs.getRecord(1);
                // An empty record 1 leaves the new profile as it is.
                if (data != null && data.length > 0) {
                    profile.load(new DataInputStream(new ByteArrayInputStream(data)));
                }
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(2)));
                campaign.load(in);
                gameMode = in.readInt();
                campaignStep = in.readInt();
                ServerConnection.cid = in.readInt();
                ServerConnection.did = in.readInt();
                ServerConnection.aid = in.readInt();
                unsentChanges = in.readBoolean();
                outcome = in.readInt();
                rankLabel = in.readUTF();
                pin = in.readUTF();
                GameScreen.firstRun = in.readBoolean();
                profile.lastVisitDay = in.readInt();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // ---- request mode

    private static final int[] NONE = {};

    /**
     * Queues the endpoints of a server state with their parameters and starts the request. The
     * origin is the screen the state came from, where a failed request returns.
     */
    static void startRequest(int state) {
        // The text entered on the screen; states 7, 8, 9, 11, 13 and 14 read it.
        String[] args = screen.pendingArgs;
        ServiceRequest r = new ServiceRequest();
        Hashtable p = new Hashtable();
        int[] endpoints = NONE;
        switch (state) {
            case 5:
            case 22:
                profile.writeState(p, messageChanged);
                Vector tags = new Vector();
                profile.collectTags(tags);
                p.put("tags", tags);
                p.put("pts", new Integer(campaign.unsentPoints));
                p.put("sec", new Integer(campaign.unsentTime));
                // Endpoint 8 is added only when a best time is waiting.
                endpoints = campaign.unsentTime > 0 ? new int[]{7, 8, 6} : new int[]{7, 6};
                break;
            case 6:
                // With no account yet (aid 0), a registered profile also sends its avatar on
                // endpoint 5; otherwise the name and pin log in on endpoints 1 and 3.
                if (ServerConnection.aid == 0) {
                    p.put("nm", profile.isRegistered() ? profile.playerName : "");
                    if (profile.isRegistered()) {
                        profile.writeState(p, true);
                        endpoints = new int[]{0, 5};
                    } else {
                        endpoints = new int[]{0};
                    }
                } else {
                    p.put("nm", profile.playerName == null ? "" : profile.playerName);
                    p.put("pin", pin);
                    endpoints = new int[]{1, 3};
                    // From screen 20 the avatar also goes out, on endpoint 7.
                    if (stateOrigin == 20) {
                        profile.writeState(p, true);
                        endpoints = new int[]{1, 7, 3};
                    }
                }
                if (GameScreen.newCafeName != null) {
                    p.put("cn", GameScreen.newCafeName);
                    endpoints = append(endpoints, 9);
                }
                // Example: an account, screen 20 and a new cafe name give {1, 7, 3, 9, 6, 12}.
                endpoints = append(append(endpoints, 6), 12);
                break;
            case 7:
                p.put("nm", args[0]);
                p.put("pin", args[1]);
                endpoints = new int[]{1, 3, 6, 12};
                break;
            case 8:
                p.put("nm", args[0]);
                endpoints = new int[]{17};
                break;
            case 9:
                // A value found among the listed option values goes as "jid", and any other as the
                // name "cn".
                p.put(indexOf(screen.optionValues, args[0]) >= 0 ? "jid" : "cn", args[0]);
                endpoints = new int[]{4, 6};
                break;
            case 10:
                endpoints = new int[]{10, 6};
                break;
            case 11:
                p.put("ph", args[0]);
                endpoints = new int[]{2};
                break;
            case 12:
                endpoints = new int[]{13};
                break;
            case 13:
                // The board name maps through the index from the state 12 reply to the id to send.
                p.put("lbid", leaderBoardIndex.get(args[0]));
                endpoints = new int[]{14};
                break;
            case 14:
                p.put("nm", args[0]);
                p.put("pin", args[1]);
                endpoints = new int[]{15, 16};
                break;
            case 16:
                endpoints = new int[]{16};
                break;
            case 17:
                endpoints = new int[]{12};
                break;
            case 18:
                p.put("nm", profile.playerName);
                profile.writeState(p, true);
                endpoints = new int[]{0, 5};
                break;
            default:
                break;
        }
        // Checked after the switch because state 17 has already set its endpoint; without an
        // account only the screen is rebuilt.
        if (state == 17 && ServerConnection.aid == 0) {
            screen.buildScreen(-1);
            return;
        }
        if (endpoints.length == 0) {
            return;
        }
        requestState = state;
        requestOrigin = stateOrigin;
        for (int i = 0; i < endpoints.length; i++) {
            // Every endpoint gets the same parameter table.
            r.queueEndpoint(endpoints[i], p);
        }
        requestAborted = false;
        cancelRequested = false;
        request = r;
        mode = REQUEST;
        Device.resetInput();
        // Only when connect returns 0 does the request run on a thread of its own.
        if (r.connect() == 0) {
            new Thread(r).start();
        }
    }

    private static int[] append(int[] a, int n) {
        int[] b = new int[a.length + 1];
        System.arraycopy(a, 0, b, 0, a.length);
        b[a.length] = n;
        return b;
    }

    private static int indexOf(String[] values, String v) {
        // A null list gives -1.
        for (int i = 0; values != null && i < values.length; i++) {
            if (values[i].equals(v)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * While the request runs its loading screen shows; a failure shows its message until the
     * player closes it, then the screen it came from returns.
     */
    static void updateRequest(int delta) {
        if (ServiceRequest.loadingIcon != null) {
            ServiceRequest.loadingIcon.animate(delta);
        }
        ServiceRequest r = request;
        // Waits while the request is neither finished nor at state 3 or beyond.
        if (!r.finished && r.state < 3) {
            return;
        }
        Hashtable result = r.getResult();
        if (result != null) {
            responseShown = true;
            applyResult(requestState, result);
        } else {
            int[] action = r.messageScreen == null ? null : r.messageScreen.update(delta);
            // Waits until the message screen returns an action whose first value is 0.
            if (action == null || action[0] != 0) {
                return;
            }
            // A failed state 6 drops a cafe name the server rejected, sets gameMode 1 and goes to
            // screen 1001.
            if (requestState == 6) {
                if (r.state == ServiceRequest.STATE_RETURN_ERROR) {
                    GameScreen.newCafeName = null;
                }
                gameMode = 1;
                screen.nextScreen = 1001;
            } else {
                // Other failures return to the screen of origin, or to 74 when there is none.
                screen.nextScreen = requestOrigin == -1 ? 74 : requestOrigin;
            }
        }
        request = null;
        mode = PORTAL;
        needsRefresh = true;
        Device.resetInput();
        // Saved whether the request succeeded or failed.
        save();
    }

    /** Takes a successful reply into the profile, the cafe and the screens. */
    static void applyResult(int state, Hashtable res) {
        // Screen 1001 unless the state picks another.
        int next = 1001;
        if (res.get("pin") != null) {
            pin = (String) res.get("pin");
        }
        if (res.get("rank") != null) {
            rankLabel = (String) res.get("rank");
        }
        if (res.get("val") != null) {
            outcome = ((Integer) res.get("val")).intValue();
        }
        // The server's avatar and tags replace the local ones only after a login or sign-up.
        if (res.get("av") != null && (state == 6 || state == 7)) {
            profile.readState((Hashtable) res.get("av"), (Vector) res.get("tags"), true);
        }
        if (res.get("tr") != null) {
            setTrophies((Vector) res.get("tr"));
        }
        if (res.get("lst") != null) {
            screen.choices = (String[]) res.get("lst");
            screen.optionValues = (String[]) res.get("lsv");
        }
        if (state == 6 || state == 7) {
            gameMode = 0;
        }
        // States 6 and 7 always apply the cafe, so a reply without one leaves the player outside
        // any cafe.
        if (res.containsKey("cafe") || state == 6 || state == 7) {
            applyCafe((Hashtable) res.get("cafe"));
        }
        switch (state) {
            case 5:
            case 22:
                unsentChanges = false;
                messageChanged = false;
                campaign.unsentPoints = campaign.unsentTime = 0;
                // A sync started from screen 19 goes on to 1004.
                next = requestOrigin == 19 ? 1004 : 1001;
                break;
            case 6:
                unsentChanges = false;
                // A pin in the reply marks a first run.
                if (res.containsKey("pin")) {
                    GameScreen.firstRun = true;
                }
                // A cafe created with this request shows screen 1005.
                next = GameScreen.newCafeName != null ? 1005 : 1001;
                GameScreen.newCafeName = null;
                break;
            case 7:
                // Keeps the name and pin the player entered now that the server accepted them.
                profile.playerName = screen.pendingArgs[0];
                pin = screen.pendingArgs[1];
                next = 1004;
                break;
            case 8:
                next = 100;
                break;
            case 9:
            case 10:
                next = 1005;
                break;
            case 11:
                next = 94;
                break;
            case 12:
                leaderBoards = (Hashtable) res.get("lb");
                leaderBoardIndex = (Hashtable) res.get("lbi");
                screen.buildRankingList(leaderBoards, leaderBoardIndex);
                next = 91;
                break;
            case 13:
                Hashtable boards = new Hashtable();
                boards.put(res.get("lbid"), res);
                screen.buildScoreTable(boards, (String) res.get("lbid"));
                next = 92;
                break;
            case 14:
                next = outcome == 3 ? 95 : 98;
                break;
            case 16:
                screen.buildStatsPanel();
                next = 82;
                break;
            case 17:
                next = 85;
                break;
            case 18:
                next = 1004;
                break;
            default:
                break;
        }
        // States 12, 13 and 16 build their own panels, so only the others rebuild the screen and
        // overlay.
        if (state != 12 && state != 13 && state != 16) {
            screen.buildScreen(-1);
            screen.createOverlay();
        }
        screen.nextScreen = next;
    }

    /**
     * The server's cafe (null: none): every member but the player takes a seat with the avatar
     * the server keeps for it.
     */
    private static void applyCafe(Hashtable cafe) {
        if (cafe == null) {
            // Id 0 leaves the cafe inactive with one star and only the local player.
            campaign.setCafe(0, "", "", 1, 0, 0, new Vector());
            return;
        }
        Vector others = new Vector();
        Vector mem = (Vector) cafe.get("mem");
        for (int i = 0; i < mem.size(); i++) {
            Hashtable m = (Hashtable) mem.elementAt(i);
            // The player's own entry is skipped, since member 0 is always the local profile.
            if (((Integer) m.get("aid")).intValue() == ServerConnection.aid) {
                continue;
            }
            PlayerProfile p = new PlayerProfile((String) m.get("nm"), 0, true);
            if (m.get("av") != null) {
                p.readState((Hashtable) m.get("av"), (Vector) m.get("tags"), true);
            }
            others.addElement(p);
        }
        Vector events = (Vector) cafe.get("ev");
        // Starts at one star with no progress, then addProgress climbs stars from the server's
        // points; setCafe marks the cafe active first, so the points goals apply.
        campaign.setCafe(((Integer) cafe.get("cid")).intValue(), (String) cafe.get("cn"), (String) cafe.get("own"),
                1, 0, events == null ? 0 : events.size(), others);
        campaign.addProgress(((Integer) cafe.get("pts")).intValue());
        // Keeps the screen's index below the new member count.
        screen.resetIndexIfPast(campaign.memberCount);
    }

    /** The full-screen canvas: it paints the frame and queues the keys for the main loop. */
    static final class Screen extends Canvas {

        Screen() {
            // Full screen, so Device.paintBar draws the soft key bar itself.
            setFullScreenMode(true);
        }

        protected void paint(Graphics g) {
            paintFrame(g);
        }

        protected void keyPressed(int keyCode) {
            // Type 0 press, 1 release, 2 repeat, read back in frame.
            Device.postKey(0, keyCode);
        }

        protected void keyReleased(int keyCode) {
            Device.postKey(1, keyCode);
        }

        protected void keyRepeated(int keyCode) {
            Device.postKey(2, keyCode);
        }

        /** A touch on the loading or message screen: on the bar it is the soft key under it. */
        protected void pointerPressed(int x, int y) {
            // Copied once, since the loop thread can set request to null at any moment.
            ServiceRequest r = request;
            if (mode != REQUEST || r == null) {
                return;
            }
            if (y >= Device.getHeight() - Device.getBarHeight()) {
                // Left half is soft key -6 and right half -7: on a 240 px screen x 100 gives -6;
                // press and release are both posted.
                int key = x < Device.getWidth() / 2 ? -6 : -7;
                Device.postKey(0, key);
                Device.postKey(1, key);
            } else {
                r.handlePointer(x, y);
            }
        }

        /**
         * Hiding the canvas pauses the game just as pauseApp does.
         */
        protected void hideNotify() {
            if (GameSettings.getMidlet() instanceof DCCafeSudoku) {
                ((DCCafeSudoku) GameSettings.getMidlet()).pause();
            }
        }
    }
}
