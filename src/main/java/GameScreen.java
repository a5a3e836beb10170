/*
 * Runs a stack of menu panels and quiz screens drawn over a scrolling tile map. advanceLoad is
 * called step by step to read sprite ids, load images and sprites, and build every Form. After
 * that, update, handleKey and paint run each frame. Each screen is a Form stored in widgets under
 * its screen number, while numbers 1000 to 1005 are map views with no panel. Handlers never switch
 * screens themselves: they set nextScreen, which update applies through switchScreen on the next
 * call, and pendingState, which update hands back to its caller as the requested outer state. The
 * map view pans in fixed point from startX/startY to targetX/targetY as scrollProgress rises from
 * 0 to 1024.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static members (sprites, fonts, content size, cached images, the first-run flags) are shared by
 * all instances and survive resetCaches. Per-screen state lives in the instance fields.
 */
public final class GameScreen {

    /**
     * The current screen. Values below 1000 index widgets, values from 1000 up select a map view,
     * and -1 means no screen. With -1, handleKey skips widget input and pauseGame and
     * refreshScreen do nothing.
     */
    public int screenId = -1;
    /**
     * A requested switch. -1 means none. update applies it at the start of the next call, and
     * while it is set, handleKey ignores keys and paint draws nothing.
     */
    public int nextScreen = -1;
    /**
     * The screen to return to after the pause screen 99. pauseGame stores it, and soft-key mode 15
     * on screen 99 restores it.
     */
    public int savedScreen;
    /**
     * When true, switchScreen does not reset the widget it enters, so the widget keeps its focus
     * row. Back (mode 5) and resume (mode 15) set it.
     */
    private boolean keepFocus;

    /**
     * 271 slots indexed by sprite number. The array is static and survives reloads, and
     * advanceLoad builds a sprite only into an empty slot, so a sprite still held is reused rather
     * than loaded again.
     */
    public static Sprite[] sprites;
    /**
     * Load state per sprite: 0 not wanted, 1 wanted, 4 persistent, 2 and 5 loaded from 1 and 4.
     * releaseImages drops only those with state 2, so persistent sprites stay in memory.
     */
    private byte[] spriteFlags;
    /**
     * Indexed by starCount in buildStatusPanel. Entry n is the denominator of the progress bar
     * while a campaign is active outside mode 1. stageTimes plays the same part in the other case.
     */
    public static int[] stageGoals = {0, 28500, 48000, 60000, 120000};
    public static int[] stageTimes = {0, 2700, 4500, 5600, 11100};
    private String[] menuLabels;
    /**
     * Each of these four tables maps menu slots 0..4 to the slot reached by one key. From slot 0,
     * up gives 2, down gives 1, left gives 3 and right gives 4.
     */
    private static final byte[] navLeft = {3, 3, 3, 4, 0};
    private static final byte[] navRight = {4, 4, 4, 0, 3};
    private static final byte[] navUp = {2, 0, 1, 2, 2};
    private static final byte[] navDown = {1, 2, 0, 1, 1};
    private int selectedIndex;
    /**
     * Twice the height of menuWidgets[0]. menuOffset slides between 0 (bar fully shown) and this
     * value (bar pushed below the screen).
     */
    private static int menuHeight;
    /**
     * The fraction of the current pan, from 0 to 1024. tickScroll advances it, and 1024 means the
     * view has reached its target.
     */
    private int scrollProgress;
    /**
     * The map centre, in the fixed-point form made by Background.toFixed. paintBoard turns it back
     * into pixels and clamps the visible window to the map.
     */
    private int viewX;
    private int viewY;
    private int targetX;
    private int targetY;
    private int startX;
    private int startY;
    /**
     * The outer state that a handler requests. update copies it into activeState once and clears
     * it, so a request is returned for a single call only.
     */
    private int pendingState = 0;
    private int activeState = 0;
    /**
     * One Form per screen number, 108 slots. Many slots stay null, depending on mode flags and
     * registration, so a screen number may only be used after its builder has run.
     */
    private Form[] widgets;
    /**
     * The amount a newly opened panel is still shrunk by in both dimensions. While it is non-zero,
     * only the empty frame is painted.
     */
    private int slideOffset;
    private boolean sliding;
    /**
     * 1 or -1 while a wardrobe list slides in sideways, 0 otherwise. slideX counts down to 0 by 35
     * per update.
     */
    private int slideDirection;
    private int slideX;
    private int slideFromScreen;
    private static Image bgImage;
    private static Image tileImage;
    private int correctCount;
    private int playerIndex;
    private int questionIndex;
    /**
     * Width and height of a standard panel. The constructor sets them, and every builder sizes its
     * forms with them.
     */
    public static int contentWidth;
    public static int contentHeight;
    private int headerHeight;
    public String[] choices;
    public String[] optionValues;
    private boolean flipped;
    /**
     * The answer feedback countdown in milliseconds. -1 means idle. It starts at 1500 on screens 5
     * and 6, and its feedback box is painted while it is 300 or more.
     */
    private int timer = -1;
    private String messageText;
    /**
     * The guess being shown: 1 for soft-key mode 2 and 2 for mode 7. It also picks the box colour
     * in paintOverlayImpl.
     */
    private int messageKind;
    /**
     * Arguments left for the outer state handler, written together with pendingState or a prompt
     * request.
     */
    public String[] pendingArgs = new String[3];
    /**
     * For each wardrobe list 11..15, the row that currently carries marker sprite 240. It survives
     * rebuilds because it is allocated only once.
     */
    private int[] markerRows;
    private int[] resourceIds;
    /**
     * Pan waypoints in map cells. Callers scale them by 24 horizontally and 12 vertically, the
     * same cell size paintBoard uses for map bounds, so {23, 21} becomes pixel point (552, 252).
     */
    private static final int[][] panSteps = {{23, 21}, {19, 23}, {13, 25}, {9, 26}};
    private int stepIndex;
    private int elapsed;
    private Form[] menuWidgets;
    private Form overlayWidget;
    private boolean overlayActive;
    private int overlayTimer;
    /**
     * Refers to the campaign's tileStates array after step 2 of advanceLoad. It holds two overlay
     * states per tile for paintBoard.
     */
    private byte[] tileStates;
    private int questionCount;
    public static String newCafeName;
    /**
     * The screen that opened the unsent-changes notice 101. Back on 101 returns there.
     */
    private int deferredScreen;
    /**
     * Makes the campaignStep increment in switchScreen happen at most once for the life of this
     * object.
     */
    private boolean visitCounted;
    private boolean showResults;
    private int returnScreen;
    private String secondaryText;
    /**
     * Chosen in showStartupPrompt: 5 opens prompt 5, 6 leaves the campaign, 25 opens the link.
     * Soft-key mode 102 on screen 8 acts on it.
     */
    private int toastAction;
    private int slideElapsed;
    private int barHeight;
    /**
     * True while the camera pans toward a player before screen 0, 1 or 8 opens. During it, update
     * scrolls at double speed and paint shows only the map.
     */
    private boolean transitioning;
    /**
     * Set by handleKey when select is pressed on screen 1001, and consumed by updateSpecialScreen
     * on the next update.
     */
    private static boolean selectRequested;
    private int menuOffset;
    public static boolean firstRun;
    public static boolean firstFrame = true;
    public static BitmapFont messageFont;
    public static BitmapFont smallFont;
    /**
     * Makes paintHeaderImpl draw the backdrop once per slide-in. It is set again when no slide is
     * running.
     */
    private static boolean showBackdrop = true;

    /**
     * When false, the end of map view 1004 goes to screen 43 instead of back to the map menu.
     */
    public boolean canContinue = true;

    private static Image iconImage;

    public GameScreen() {
        // On a 240x320 screen with a 20 pixel bar and a margin of 5, for example, the panel is 240
        // - 50 - 10 = 180 wide and 320 - 20 - 100 - 10 = 190 high.
        contentWidth = Device.getWidth() - 50 - (Background.getMargin() << 1);
        contentHeight = Device.getHeight() - Device.getBarHeight() - 100 - (Background.getMargin() << 1);
    }

    /**
     * Runs in step 0 of advanceLoad after spriteFlags is allocated, which markWanted needs. Each
     * mark only upgrades a sprite from state 0, so the first mark for an index wins and later
     * calls cannot downgrade it.
     */
    private void loadResources() {
        PlayerProfile.registerRegions(this);
        markWanted(3);
        markWanted(248);
        markWanted(239);
        markWanted(240);
        markWanted(241);
        markWanted(242);
        markWanted(243);
        markWanted(244);
        markWanted(245);
        markWanted(251);
        markWanted(252);
        markWanted(249);
        markWanted(250);
        markWanted(253);
        markWanted(254);
        markWanted(258);
        markWanted(257);
        markWanted(266);
        markPersistent(256);
        markWanted(265);
        markWanted(262);
        markWanted(261);
        markPersistent(263);
        markWanted(259);
        markWanted(255);
        markWanted(260);
        markPersistent(267);
        markWanted(268);
    }

    /**
     * Picks at most one message in priority order: the campaign event check, a pending prompt, a
     * registration reminder, then a random roll. A message opens widgets[8] as screen 8. With no
     * message the map menu opens on slot 0.
     */
    private void showStartupPrompt() {
        String message = null;
        secondaryText = null;
        toastAction = -1;

        if (DCCafeSudoku.extendedMode && DCCafeSudoku.gameMode != 1) {
            // The event check runs once per campaign, on the first frame only. firstFrame is
            // cleared even when the check was already done.
            if (firstFrame && !DCCafeSudoku.campaign.eventsChecked) {
                if (DCCafeSudoku.campaign.hasEvent(true)) {
                    message = Device.getString(167);
                    secondaryText = Device.getString(20);
                    toastAction = 5;
                } else {
                    DCCafeSudoku.campaign.clearEvents(false);
                }
                DCCafeSudoku.campaign.eventsChecked = true;
            }
            firstFrame = false;
        }

        // promptPending is cleared as the text is taken, so the pending prompt is shown only once.
        if (message == null && DCCafeSudoku.promptPending) {
            DCCafeSudoku.promptPending = false;
            message = DCCafeSudoku.promptText;
            if (DCCafeSudoku.promptSubtext != null) {
                secondaryText = DCCafeSudoku.promptSubtext;
                toastAction = 25;
            }
        }

        // Shown only to registered players outside mode 1 who have no active campaign, and only
        // when the random value is even.
        if (DCCafeSudoku.extendedMode && message == null && DCCafeSudoku.profile.isRegistered()
                && DCCafeSudoku.gameMode != 1 && !DCCafeSudoku.campaign.isActive() && Background.nextRandom() % 2 == 0) {
            message = Device.getString(285);
            secondaryText = Device.getString(4);
            toastAction = 6;
        }

        if (message == null) {
            // A roll of 2, 3 or 4 shows the quick prompt, 5 a campaign hint, and 6 or 7 a fixed
            // string. For 0, 1, 8 and any case whose condition fails, no message is set and the
            // map opens.
            int roll = Background.nextRandom() % 9;
            if (DCCafeSudoku.quickPrompt && roll >= 2 && roll <= 4) {
                message = DCCafeSudoku.promptText;
                if (DCCafeSudoku.promptSubtext != null) {
                    secondaryText = DCCafeSudoku.promptSubtext;
                }
            } else if (DCCafeSudoku.extendedMode && DCCafeSudoku.campaign.isActive() && roll == 5) {
                message = Device.getString(282);
            } else if (roll == 6) {
                message = Device.getString(281);
            } else if (roll == 7) {
                message = Device.getString(280);
            }
        }

        if (message != null && message.length() > 0) {
            // The name is passed with a leading space, so a name "Player" goes into the template
            // as " Player". A null or empty name is passed unchanged.
            String playerSuffix = DCCafeSudoku.profile.playerName;
            if (DCCafeSudoku.profile.playerName != null && DCCafeSudoku.profile.playerName.length() > 0) {
                playerSuffix = new StringBuffer().append(" ").append(playerSuffix).toString();
            }
            String formatted = Device.formatString(message, new String[]{playerSuffix});
            // Screen 8 is rebuilt on every call. With a secondary text, command 102 takes slot 0
            // and mode 14 moves to slot 1. Otherwise mode 14 stays in slot 0.
            widgets[8] = createWidget(2, 1, -1);
            widgets[8].setItem(0, 1, formatted, null, 0);
            widgets[8].setSoftKeyMode(14, 0);
            if (secondaryText != null) {
                Device.setCommandLabel(102, secondaryText);
                widgets[8].setSoftKeyMode(102, 0);
                widgets[8].setSoftKeyMode(14, 1);
            }
            widgets[8].setSize(contentWidth, Device.getHeight() >> 1);
            // Returning here keeps openItem from overriding nextScreen.
            nextScreen = 8;
            return;
        }
        openItem(0, false);
    }

    /**
     * which picks one group of screens, and -1 builds all of them. A fresh array drops every
     * earlier form, so a single-group call leaves the other groups null until they are built
     * again. The shared panels below are rebuilt on every call.
     */
    public final void buildScreen(int which) {
        widgets = new Form[108];

        if (which == -1 || which == 2) {
            buildWardrobeLists();
        }
        if (which == -1 || which == 4) {
            buildTrophyMenu();
        }
        if (which == -1 || which == 1) {
            buildResultPanels();
        }
        if (which == -1 || which == 3) {
            buildOptionsPanel();
        }
        if (which == -1 || which == 6) {
            buildHelpMenu();
        }
        if (which == -1 || which == 5) {
            buildMenuList();
        }
        if (which == -1 || which == 7) {
            buildInfoScreen();
        }
        // The avatar setup widgets are built only for unregistered players.
        if (!DCCafeSudoku.profile.isRegistered() && widgets[36] == null) {
            buildAvatarSetup();
        }

        // Soft-key mode 6 on the main list leads to screen 46, where mode 2 sets quitRequested and
        // mode 7 returns to screen 74.
        widgets[46] = createPanel(39, 40, null, 2, 7);
        if (DCCafeSudoku.extendedMode) {
            widgets[21] = createPanel(173, 172, null, 1, 0);
            if (!DCCafeSudoku.campaign.isActive() || DCCafeSudoku.gameMode == 1) {
                widgets[40] = createPanel(176, 177, null, 2, 7);
                widgets[41] = createPanel(176, 178, null, 2, 7);
            }
        }

        widgets[65] = createPanel(270, -1, null, 1, 0);
        // The main list has eight rows, but only as many are filled as items exist. With a notice,
        // the notice is row 0 and the fixed items take rows 1 to 4. Without one they take rows 0
        // to 3.
        int itemIndex = 0;
        if (DCCafeSudoku.showNews) {
            widgets[74] = createWidget(0, 8, 283);
        } else {
            widgets[74] = createWidget(0, 8, -1);
        }
        if (DCCafeSudoku.showNews) {
            Sprite stampSprite = sprites[265];
            String notice;
            if ((notice = Device.getNotice().getMessage()) != null) {
                itemIndex++;
                // Row value 518 makes updateMenuScreen request state 31.
                widgets[74].setIconItem(0, 0, notice, stampSprite, 518);
            }
        }
        if (DCCafeSudoku.showNews) {
            widgets[74].setIconItem(itemIndex++, 0, Device.getString(284), sprites[259], 508);
        } else {
            widgets[74].setIconItem(itemIndex++, 0, Device.getString(137), sprites[259], 508);
        }
        // The row values are what updateMenuScreen reads on screen 74. 508 requests state 1, 1001
        // enters the map (or 1003 for unregistered players), and 78 and 75 are screen numbers.
        widgets[74].setIconItem(itemIndex++, 0, Device.getString(145), sprites[257], 1001);
        widgets[74].setIconItem(itemIndex++, 0, Device.getString(37), sprites[255], 78);
        widgets[74].setIconItem(itemIndex, 0, Device.getString(193), sprites[262], 75);
        // The list height leaves room for the logo and the 20 pixels that paintScreenImpl places
        // between the logo and the panel on screen 74.
        widgets[74].setSize(contentWidth - 30, Device.getHeight() - DCCafeSudoku.logoImage.getHeight() - 10 - 20 - Device.getBarHeight());
        widgets[74].setSoftKeyMode(0, 0);
        widgets[74].setSoftKeyMode(6, 1);

        if (DCCafeSudoku.extendedMode) {
            widgets[42] = createPanel(219, 220, null, 12, 13);
        } else {
            widgets[42] = createPanel(219, 221, null, 12, 13);
        }
        widgets[43] = createPanel(222, 223, null, 12, 0);
        widgets[44] = createPanel(224, 225, null, 1, 0);

        // Screens 76 and 77 exist only on a first run. Item 504 on screen 77 opens prompt 6 with
        // the typed name kept in newCafeName.
        if (DCCafeSudoku.extendedMode && firstRun) {
            widgets[76] = createPanel(211, 212, null, 2, 7);
            widgets[77] = createWidget(0, 2, 214);
            widgets[77].addField(0, 0, "", Device.getString(259), null, 20, 0);
            widgets[77].setItem(1, 0, Device.getString(258), null, 504);
            widgets[77].setSoftKeyMode(1, 0);
            widgets[77].setSoftKeyMode(5, 1);
            widgets[77].setSize(contentWidth, contentHeight);
        }

        if (DCCafeSudoku.extendedMode) {
            widgets[19] = createPanel(210, 166, null, 2, 7);
            widgets[20] = createPanel(275, 165, null, 2, 7);
            widgets[100] = createPanel(315, 316, null, 1, 0);
            widgets[101] = createPanel(210, 318, null, 1, 5);
        }

        if (DCCafeSudoku.extendedMode) {
            widgets[102] = createPanel(287, 320, null, 2, 7);
            widgets[103] = createPanel(287, 52, null, 1, 0);
        }

        // The pause screen. Soft-key mode 15 resumes savedScreen, and the answer timer does not
        // run while it is shown.
        widgets[99] = new Form();
        widgets[99].setLayout(1, 1, 3);
        widgets[99].setItem(0, 1, Device.getString(48), null, 0);
        widgets[99].setSize(contentWidth, contentHeight);
        widgets[99].setSoftKeyMode(15, 0);
        widgets[99].setSoftKeyMode(-1, 1);

        if (DCCafeSudoku.showNews) {
            widgets[70] = createPanel(31, 36, null, 0, 5);
        }
    }

    /**
     * Screen 16 sets up the avatar. Item 501 stores choice 0 as bodyType, item 500 stores choice 1
     * as skinTone, and soft-key mode 10 finishes the setup through the shared code after the
     * action switch.
     */
    private void buildAvatarSetup() {
        widgets[36] = createPanel(174, 175, null, 1, 5);
        widgets[16] = createWidget(0, 3, 129);
        widgets[16].addChoice(0, Device.getString(133), null, new String[]{Device.getString(134), Device.getString(135)}, null, 501);
        String[] choiceArgs = {Device.getString(131), Device.getString(132)};
        // Subtraction binds tighter than the shift, so this is (height - bar) / 2: 320 - 20 gives
        // 150.
        int halfHeight = Device.getHeight() - Device.getBarHeight() >> 1;
        widgets[16].addChoice(1, Device.getString(130), null, choiceArgs, null, 500);
        widgets[16].setSize(contentWidth, halfHeight);
        widgets[16].setSoftKeyMode(4, 0);
        widgets[16].setSoftKeyMode(10, 1);

        if (DCCafeSudoku.extendedMode) {
            // In the extended mode, screen 90 takes a new name, which needs at least 3 characters
            // to be accepted. Screen 80 offers avatar setup (16) or the login form 83, whose item
            // 509 requests state 7 with both field texts.
            widgets[90] = createWidget(0, 1, 233);
            widgets[90].addField(0, 0, null, Device.getString(213), null, 12, 0);
            widgets[90].setSize(contentWidth, contentHeight);
            widgets[90].setSoftKeyMode(3, 0);
            widgets[90].setSoftKeyMode(5, 1);
            widgets[80] = createWidget(0, 2, 219);
            widgets[80].setItem(0, 0, Device.getString(226), null, 16);
            widgets[80].setItem(1, 0, Device.getString(227), null, 83);
            widgets[80].setSize(contentWidth, contentHeight);
            widgets[80].setSoftKeyMode(0, 0);
            widgets[80].setSoftKeyMode(5, 1);
            widgets[83] = new Form();
            widgets[83].setLayout(0, 3, 0);
            widgets[83].addLabel(Device.getString(250), null, 1);
            widgets[83].addField(0, 0, "", Device.getString(213), null, 12, 0);
            widgets[83].addField(1, 3, "", Device.getString(251), null, 4, 0);
            widgets[83].setItem(2, 0, Device.getString(250), null, 509);
            widgets[83].setSoftKeyMode(0, 0);
            widgets[83].setSoftKeyMode(5, 1);
            widgets[83].setSize(contentWidth, Device.getHeight() - (Device.getBarHeight() + 10) * 2);
            widgets[83].arrange();
        }
    }

    private void buildInfoScreen() {
        Form info;
        (info = new Form()).setLayout(1, 3, 0);
        info.addLabel(Device.getString(142), null, 1);
        String infoText;
        if (DCCafeSudoku.showNews) {
            infoText = Device.formatString(Device.getString(143), new String[]{new StringBuffer().append("\\n").append(Device.getString(374)).toString()});
        } else {
            infoText = Device.formatString(Device.getString(143), new String[]{""});
        }
        info.setItem(0, 1, infoText, null, 0);
        String closeText = Device.getString(144);
        // The icon is kept in a static field and loaded only once. releaseImages clears it, so the
        // next build loads it again.
        if (iconImage == null) {
            iconImage = Device.loadImage(65552);
        }
        info.setItem(1, 1, null, new Image[]{iconImage}, 0);
        info.setItem(2, 1, new StringBuffer().append("\\n").append(closeText).toString(), null, 0);
        info.setSoftKeyMode(5, 1);
        info.setSize(contentWidth, contentHeight);
        widgets[17] = info;
    }

    /**
     * Screen 78 holds the sound toggle in row 4, a language row 7 only when more than one language
     * exists, row 8 leading to screen 37, and a row 9 that Background attaches. Items that
     * updateMenuScreen does not handle itself are passed to Background.dispatch.
     */
    private void buildMenuList() {
        Form menu;
        addToggleOption(menu = createWidget(0, 20, 37));
        if (Device.getLanguages().length > 1) {
            menu.setIconItem(7, 0, Device.getString(44), sprites[261], 79);
        }
        menu.setIconItem(8, 0, Device.getString(45), sprites[267], 37);
        if (DCCafeSudoku.extendedMode) {
            widgets[37] = createPanel(27, 46, null, 2, 7);
        } else {
            widgets[37] = createPanel(27, 47, null, 2, 7);
        }
        Background.getInstance().attach(menu, 9);
        menu.setSize(contentWidth, contentHeight);
        menu.setSoftKeyMode(0, 0);
        menu.setSoftKeyMode(5, 1);
        widgets[78] = menu;

        // Screen 79 has one row per language, all with value 101. applyLanguage takes the focused
        // row index as the language number.
        if (Device.getLanguages().length > 1) {
            String[][] languages = Device.getLanguages();
            widgets[79] = createWidget(0, languages.length, 44);
            widgets[79].setSoftKeyMode(0, 0);
            widgets[79].setSoftKeyMode(5, 1);
            for (int i = 0; i < languages.length; i++) {
                widgets[79].setItem(i, 0, languages[i][0], null, 101);
            }
            widgets[79].setSize(contentWidth, contentHeight);
        }
    }

    private void buildHelpMenu() {
        widgets[75] = createWidget(0, 13, 193);
        // The array holds pairs of title id and text id, and the loop reads only the first four
        // pairs. For i = 1 it calls addHintLine(1, 389, 388), which gives row 1 with title 389 and
        // panel 27 with text 388.
        int[] hintIds = {387, 386, 389, 388, 391, 390, 393, 392,
                         -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2};
        for (int i = 0; i < 4; i++) {
            addHintLine(i, hintIds[i << 1], hintIds[i << 1 | 1]);
        }
        // Row 10 opens panel 23 and row 12 opens panel 25, because on screen 75 each row value is
        // taken as a screen number.
        widgets[75].setIconItem(10, 0, Device.getString(194), sprites[262], 23);
        if (DCCafeSudoku.extendedMode) {
            widgets[23] = createPanel(194, 195, null, 0, 5);
        } else {
            widgets[23] = createPanel(194, 196, null, 0, 5);
        }
        if (DCCafeSudoku.extendedMode) {
            widgets[75].setIconItem(12, 0, Device.getString(197), sprites[262], 25);
            widgets[25] = createPanel(197, 198, null, 0, 5);
        }
        widgets[75].setSize(contentWidth, contentHeight);
        widgets[75].setSoftKeyMode(0, 0);
        widgets[75].setSoftKeyMode(5, 1);
    }

    /**
     * These are the quiz panels: 0 and 1 start a turn, 5 asks, 3 and 4 answer, 6 follows up, and 2
     * totals the round. Panel 10 edits the message, and panel 9 confirms it.
     */
    private void buildResultPanels() {
        widgets[22] = createPanel(138, 179, null, 12, 5);
        widgets[0] = createPanel(138, -1, null, 2, 7);
        widgets[0].setSize(contentWidth, Device.getHeight() >> 1);
        widgets[1] = createWidget(2, 1, 181);
        widgets[1].setItem(0, 1, Device.formatString(Device.getString(182), new String[]{new StringBuffer().append("").append(DCCafeSudoku.profile.playerName).toString(), new StringBuffer().append("").append(DCCafeSudoku.profile.getMessage()).toString()}), null, 0);
        widgets[1].setSoftKeyMode(1, 0);
        widgets[1].setSize(contentWidth, Device.getHeight() >> 1);
        widgets[5] = createPanel(183, -1, null, 2, 7);
        widgets[5].setSize(contentWidth, Device.getHeight() >> 1);
        widgets[6] = createPanel(185, -1, null, 2, 7);
        widgets[6].setSize(contentWidth, Device.getHeight() >> 1);
        // Modes 12 and 28 on screens 3 and 4 either continue with a follow-up question or end the
        // round at once.
        widgets[3] = createPanel(186, 187, null, 12, 28);
        widgets[3].setSize(contentWidth, Device.getHeight() >> 1);
        widgets[4] = createPanel(188, 189, null, 12, 28);
        widgets[4].setSize(contentWidth, Device.getHeight() >> 1);
        widgets[2] = createPanel(192, -1, null, 1, 0);
        widgets[2].setSize(contentWidth, Device.getHeight() >> 1);
        widgets[10] = createWidget(0, 2, 147);
        widgets[10].addField(0, 1, DCCafeSudoku.profile.getMessage(), Device.getString(158), null, 255, 1);
        widgets[10].setSize(contentWidth, Device.getHeight() >> 1);
        widgets[10].setSoftKeyMode(1, 0);
        widgets[9] = createPanel(157, 160, null, 1, 0);
    }

    /**
     * Screen 68 is a list whose row values are screen numbers or codes. 41 is shown only in mode
     * 1, 10, 513, 504 and 66 only outside it, and row 3 always leads to the status panel 69. Rows
     * whose conditions fail stay empty.
     */
    private void buildOptionsPanel() {
        widgets[45] = createPanel(140, 180, null, 12, 5);
        widgets[68] = createWidget(0, 8, 200);
        if (DCCafeSudoku.extendedMode) {
            if (DCCafeSudoku.gameMode == 1) {
                if (ServiceRequest.serviceUrl != null && ServiceRequest.serviceUrl.length() > 0
                        || ServiceRequest.serviceUrl == null) {
                    widgets[68].setItem(1, 0, Device.getString(275), null, 41);
                }
            } else {
                widgets[68].setItem(1, 0, Device.getString(151), null, 10);
                widgets[68].setItem(2, 0, Device.getString(286), null, 513);

                widgets[98] = createPanel(287, 302, null, 2, 7);
                widgets[94] = createPanel(287, 296, null, 1, 0);
                widgets[95] = createPanel(287, 297, null, 1, 0);

                // Screens 97, 93 and 96 form a small account flow. 97 lists 93 and 96, item 510 on
                // 93 requests state 11 with the field text, and item 514 on 96 requests state 14
                // with the player name and the typed code.
                widgets[97] = new Form();
                widgets[97].setLayout(0, 2, 0);
                widgets[97].addLabel(Device.getString(287), null, 1);
                widgets[97].setItem(0, 0, Device.getString(298), null, 93);
                widgets[97].setItem(1, 0, Device.getString(299), null, 96);
                widgets[97].setSoftKeyMode(0, 0);
                widgets[97].setSoftKeyMode(5, 1);
                widgets[97].setSize(contentWidth, contentHeight);

                widgets[93] = new Form();
                widgets[93].setLayout(0, 3, 0);
                widgets[93].addLabel(Device.getString(287), null, 1);
                widgets[93].addField(0, 2, Device.getProperty(8), Device.getString(249), null, 12, 0);
                widgets[93].setItem(1, 0, Device.getString(248), null, 510);
                widgets[93].setSoftKeyMode(0, 0);
                widgets[93].setSoftKeyMode(5, 1);
                widgets[93].setSize(contentWidth, contentHeight);

                widgets[96] = new Form();
                widgets[96].setLayout(0, 3, 0);
                widgets[96].addLabel(Device.getString(287), null, 1);
                widgets[96].addField(0, 3, "", Device.getString(251), null, 4, 0);
                widgets[96].setItem(1, 0, Device.getString(248), null, 514);
                widgets[96].setSoftKeyMode(0, 0);
                widgets[96].setSoftKeyMode(5, 1);
                widgets[96].setSize(contentWidth, contentHeight);

                widgets[68].setItem(4, 0, Device.getString(149), null, 504);
                widgets[68].setItem(5, 0, Device.getString(148), null, 66);
                // Item 503 on screen 66 opens prompt 8 with the typed text. Opening 66 from 68 is
                // deferred to notice 101 while changes are unsent.
                widgets[66] = createWidget(0, 2, 148);
                widgets[66].addField(0, 1, "", Device.getString(153), null, 24, 0);
                widgets[66].setSoftKeyMode(1, 0);
                widgets[66].setSoftKeyMode(5, 1);
                widgets[66].setItem(1, 0, Device.getString(148), null, 503);
                widgets[66].setSize(contentWidth, contentHeight);
                widgets[38] = createPanel(155, 156, null, 2, 7);
                buildChoiceMenu();
            }
        }
        widgets[68].setItem(3, 0, Device.getString(150), null, 69);
        buildStatusPanel();
        widgets[68].setSoftKeyMode(0, 0);
        widgets[68].setSoftKeyMode(5, 1);
        widgets[68].setSize(contentWidth, contentHeight);
    }

    /**
     * A pair whose text string is null or empty gets neither a row nor a panel, so slot 26 + index
     * stays null and the row is left blank.
     */
    private void addHintLine(int index, int textId, int hintId) {
        String hint;
        if ((hint = Device.getString(hintId)) != null && hint.length() > 0) {
            if (index == 3 && DCCafeSudoku.extendedMode) {
                hint = new StringBuffer().append(hint).append(Device.getString(199)).toString();
            }
            widgets[75].setIconItem(index, 0, Device.getString(textId), sprites[262], 26 + index);
            widgets[26 + index] = createPanel(textId, -1, null, 0, 5);
            widgets[26 + index].setItem(0, 1, hint, null, 0);
            widgets[26 + index].setSize(contentWidth, contentHeight);
        }
    }

    /**
     * Row 4 shows 0 when the stored sound mode is 0 and 1 for any other mode. Choosing it stores
     * mode 0 or mode 3 in return.
     */
    public static void addToggleOption(Form menu) {
        menu.addOption(4, Device.getString(41), sprites[263], new String[]{
                Device.getString(42), Device.getString(43)}, null, 102);
        menu.setValue(4, Device.getSoundMode() == 0 ? 0 : 1);
    }

    /**
     * Builds a one-row panel. navIndex is the soft-key mode for slot 0 and itemIndex the one for
     * slot 1, and 0 leaves that slot unset. textId -1 leaves the row empty, and args, when given,
     * are formatted into the text.
     */
    public static Form createPanel(int titleId, int textId, String[] args, int navIndex, int itemIndex) {
        Form panel = createWidget(1, 1, titleId);
        if (textId != -1) {
            String text = Device.getString(textId);
            if (args != null) {
                text = Device.formatString(text, args);
            }
            panel.setItem(0, 1, text, null, 0);
        }
        panel.setSize(contentWidth, contentHeight);
        if (itemIndex != 0) {
            panel.setSoftKeyMode(itemIndex, 1);
        }
        if (navIndex != 0) {
            panel.setSoftKeyMode(navIndex, 0);
        }
        return panel;
    }

    /**
     * Screen 85 offers item 516 (state 17), the trophy panels and, outside mode 1 in the extended
     * mode, item 511, which checks whether a start is allowed. Panel 48 belongs to the local
     * player, and panels 48 + i belong to campaign members.
     */
    public final void buildTrophyMenu() {
        widgets[85] = createWidget(0, 5, 215);
        widgets[85].setItem(0, 0, Device.getString(276), null, 516);
        widgets[48] = createTrophyPanel(0);

        if (DCCafeSudoku.extendedMode) {
            widgets[85].setItem(1, 0, Device.getString(217), null, 86);
            // The list of campaign members. Row 0 always leads to panel 48. With an active
            // campaign, member i gets row i and panel 48 + i only if its total count is positive,
            // so other rows stay empty.
            widgets[86] = createWidget(0, 2 + DCCafeSudoku.campaign.memberCount, 0);
            widgets[86].addLabel(Device.getString(253), null, 1);
            widgets[86].setItem(0, 0, Device.getString(257), null, 48);
            if (DCCafeSudoku.campaign.isActive()) {
                for (int i = 1; i < DCCafeSudoku.campaign.memberCount; i++) {
                    if (DCCafeSudoku.campaign.getPlayer(i).getTotalCount() > 0) {
                        widgets[86].setItem(i, 0, DCCafeSudoku.campaign.getPlayer(i).playerName, null, 48 + i);
                        widgets[48 + i] = createTrophyPanel(i);
                    }
                }
            }
            widgets[86].setSoftKeyMode(0, 0);
            widgets[86].setSoftKeyMode(5, 1);
            widgets[86].setSize(contentWidth, contentHeight);
        } else {
            widgets[85].setItem(1, 0, Device.getString(257), null, 48);
        }

        if (DCCafeSudoku.extendedMode && DCCafeSudoku.gameMode != 1) {
            widgets[85].setItem(2, 0, Device.getString(252), null, 511);
        }

        widgets[85].setSoftKeyMode(0, 0);
        widgets[85].setSoftKeyMode(5, 1);
        widgets[85].setSize(contentWidth, contentHeight);
    }

    /**
     * Makes two passes over trophies. The first reserves two rows per key with a positive count,
     * the second fills them, and the layout gets one spare row: 3 such keys give lines 8 and 9
     * rows. The icon row is skipped when there is no icon. Slot 0 with nothing to list shows
     * string 319.
     */
    private static Form createTrophyPanel(int index) {
        Form panel = new Form();
        int lines = 2;
        if (DCCafeSudoku.trophies != null) {
            Enumeration keys = DCCafeSudoku.trophies.keys();
            while (keys.hasMoreElements()) {
                Integer key = (Integer) keys.nextElement();
                if (DCCafeSudoku.trophies.get(key) != null
                        && DCCafeSudoku.campaign.getPlayer(index).getCount(key) > 0) {
                    lines++;
                    lines++;
                }
            }
        }
        panel.setLayout(2, lines + 1, 0);
        if (index == 0) {
            panel.addLabel(Device.getString(257), null, 1);
            if (lines == 2) {
                panel.setItem(0, 1, Device.getString(319), null, 0);
            }
        } else {
            panel.addLabel(DCCafeSudoku.campaign.getPlayerName(index), null, 1);
        }
        if (DCCafeSudoku.trophies != null && lines > 2) {
            Enumeration keys = DCCafeSudoku.trophies.keys();
            int lineIndex = 0;
            while (keys.hasMoreElements()) {
                Integer key = (Integer) keys.nextElement();
                Vector entry;
                if ((entry = (Vector) DCCafeSudoku.trophies.get(key)) != null) {
                    String name = (String) entry.elementAt(0);
                    int spriteIndex = ((Integer) entry.elementAt(1)).intValue();
                    int count;
                    if ((count = DCCafeSudoku.campaign.getPlayer(index).getCount(key)) > 0) {
                        // An icon row is added only when the icon exists, so lineIndex can end
                        // below the reserved count.
                        if (DCCafeSudoku.trophyIcons[spriteIndex] != null) {
                            panel.setItem(lineIndex++, 1, "", DCCafeSudoku.trophyIcons[spriteIndex], 0);
                        }
                        String countText = Device.formatString(Device.getString(203), new String[]{name, new StringBuffer().append("").append(count).toString()});
                        panel.setItem(lineIndex++, 1, countText, null, 0);
                    }
                }
            }
        }
        panel.setSize(contentWidth, contentHeight);
        panel.setSoftKeyMode(5, 1);
        return panel;
    }

    /**
     * Screen 69 shows a star strip, a progress bar while fewer than 5 stars are held, and, outside
     * mode 1, a status line plus soft-key mode 29, which opens prompt 5.
     */
    private void buildStatusPanel() {
        widgets[69] = new Form();
        widgets[69].setLayout(1, 7, 1);
        if (DCCafeSudoku.gameMode != 1) {
            widgets[69].addLabel(DCCafeSudoku.campaign.cafeName, null, 1);
        } else {
            widgets[69].addLabel(Device.getString(266), null, 1);
        }
        int starCount = DCCafeSudoku.campaign.starCount;
        Image starImage;
        Graphics starGraphics;
        (starGraphics = (starImage = Image.createImage((DCCafeSudoku.starSprite.getWidth() + 2) * 5, DCCafeSudoku.starSprite.getHeight() + 3)).getGraphics()).setColor(11712334);
        starGraphics.fillRect(0, 0, starImage.getWidth(), starImage.getHeight());
        int starX = DCCafeSudoku.starSprite.getAnchorX();
        // The first starCount cells get the full star and the rest the empty one. With 2 stars:
        // full, full, empty, empty, empty.
        for (int i = 0; i < 5; i++) {
            if (i < starCount) {
                DCCafeSudoku.starSprite.paint(starGraphics, starX, 0);
            } else {
                DCCafeSudoku.emptyStarSprite.paint(starGraphics, starX, 0);
            }
            starX += DCCafeSudoku.starSprite.getWidth() + 2;
        }
        widgets[69].setItem(2, 1, null, new Image[]{starImage}, 0);
        if (starCount < 5) {
            widgets[69].setItem(3, 1, Device.getString(263), null, 0);
            Image barImage = Image.createImage(DCCafeSudoku.progressBarSprite.getWidth() + 2, DCCafeSudoku.progressBarSprite.getHeight() + 3);
            int spent = DCCafeSudoku.campaign.getElapsed() - DCCafeSudoku.campaign.baseTime;
            int fillWidth;
            if (DCCafeSudoku.gameMode != 1 && DCCafeSudoku.campaign.isActive()) {
                // The bar shows the part of the stage still ahead. With progressWidth 100, goal
                // 28500 and spent 9500, fillWidth is 100 * 19000 / 28500 = 66.
                fillWidth = DCCafeSudoku.progressWidth * (stageGoals[starCount] - spent) / stageGoals[starCount];
            } else {
                fillWidth = DCCafeSudoku.progressWidth * (stageTimes[starCount] - spent) / stageTimes[starCount];
            }
            Graphics barGraphics;
            (barGraphics = barImage.getGraphics()).setColor(11712334);
            barGraphics.fillRect(0, 0, barImage.getWidth(), barImage.getHeight());
            DCCafeSudoku.progressBarSprite.paint(barGraphics, DCCafeSudoku.progressBarSprite.getAnchorX(), 0);
            // The clip limits the fill sprite, painted over the empty bar, to fillWidth pixels
            // from the left.
            barGraphics.setClip(0, 0, fillWidth, DCCafeSudoku.progressBarSprite.getHeight());
            DCCafeSudoku.progressFillSprite.paint(barGraphics, DCCafeSudoku.progressBarSprite.getAnchorX(), 0);
            widgets[69].setItem(4, 1, null, new Image[]{barImage}, 0);
        }
        if (DCCafeSudoku.gameMode != 1) {
            widgets[69].setItem(5, 1, Device.formatString(Device.getString(262), new String[]{DCCafeSudoku.campaign.statusName}), null, 0);
            widgets[69].setItem(6, 1, Device.getString(375), null, 0);
            widgets[69].setSoftKeyMode(29, 0);
        }
        widgets[69].setSoftKeyMode(5, 1);
        widgets[69].setSize(contentWidth, contentHeight);
    }

    /**
     * Two fixed rows, 89 and 505, follow the choices. A choice equal to the current cafeName
     * keeps its row index but gets no item.
     */
    private void buildChoiceMenu() {
        int count = 2;
        if (choices != null) {
            count = 2 + choices.length;
        }
        widgets[67] = createWidget(0, count, 159);
        if (choices != null) {
            for (int i = 0; i < choices.length; i++) {
                if (!choices[i].equals(DCCafeSudoku.campaign.cafeName)) {
                    // The row value is the index into choices, and screen 67 uses it to read
                    // optionValues.
                    widgets[67].setItem(i, 0, choices[i], null, i);
                }
            }
        }
        widgets[67].setItem(count - 2, 0, Device.getString(164), null, 89);
        widgets[67].setItem(count - 1, 0, Device.getString(261), null, 505);
        widgets[67].setSoftKeyMode(0, 0);
        widgets[67].setSoftKeyMode(5, 1);
        widgets[67].setSize(contentWidth, contentHeight);

        // Screen 89 takes a new name. Item 504 with a non-empty field opens prompt 9 with that
        // text.
        widgets[89] = createWidget(0, 2, -1);
        widgets[89].addLabel(Device.getString(258), null, 1);
        widgets[89].addField(0, 0, "", Device.getString(259), null, 24, 0);
        widgets[89].setItem(1, 0, Device.getString(258), null, 504);
        widgets[89].setSoftKeyMode(0, 0);
        widgets[89].setSoftKeyMode(5, 1);
        widgets[89].setSize(contentWidth, contentHeight);
    }

    /**
     * markerRows survives rebuilds and records, per list, the row that holds the current-slot
     * marker. Rows start at 1, below the label, and getItemSlot must be 0..4 to pick one of the
     * lists 11..15. Rows past getPreviousIndex are locked (sprite 241 and flag 1). Otherwise
     * sprite 242 marks set bits, 240 marks the current slot, and the rest have no icon.
     */
    private void buildWardrobeLists() {
        if (markerRows == null) {
            markerRows = new int[5];
        }
        int[] rowCounts = new int[5];
        for (int i = 11; i < 16; i++) {
            // Each list gets 15 rows with its label on top. rowCounts is increased before use, so
            // the first entry of a list lands in row 1.
            widgets[i] = createWidget(0, 15, 0);
            widgets[i].addLabel(PlayerProfile.getSlotName(i - 11), null, 1);
        }
        for (int i = 0; i < PlayerProfile.getItemCount(); i++) {
            String label;
            // Items with an empty label get no row and do not advance the row count.
            if ((label = DCCafeSudoku.profile.getLabel(i)).length() > 0) {
                int slot = DCCafeSudoku.profile.getItemSlot(i);
                rowCounts[slot]++;
                if (i > DCCafeSudoku.profile.getPreviousIndex()) {
                    widgets[11 + slot].setIconItem(rowCounts[slot], 0, label, sprites[241], i);
                    widgets[11 + slot].setItemFlag(rowCounts[slot], 1);
                } else {
                    Form row;
                    int rowIndex;
                    int rowMode;
                    String rowText;
                    Sprite rowSprite;
                    if (PlayerProfile.isBitSet(i)) {
                        row = widgets[11 + slot];
                        rowIndex = rowCounts[slot];
                        rowMode = 0;
                        rowText = label;
                        rowSprite = sprites[242];
                    } else {
                        int isCurrent;
                        if ((isCurrent = DCCafeSudoku.profile.getSlot(slot) == i ? 1 : 0) != 0) {
                            markerRows[slot] = rowCounts[slot];
                        }
                        row = widgets[11 + slot];
                        rowIndex = rowCounts[slot];
                        rowMode = 0;
                        rowText = label;
                        rowSprite = isCurrent != 0 ? sprites[240] : null;
                    }
                    row.setIconItem(rowIndex, rowMode, rowText, rowSprite, i);
                }
            }
        }
        for (int i = 11; i < 16; i++) {
            int top = Device.getHeight() - Device.getBarHeight() >> 1;
            widgets[i].setSize(contentWidth, top);
            widgets[i].setSoftKeyMode(0, 0);
            widgets[i].setSoftKeyMode(10, 1);
        }
        // The notice for locked items. Its back action returns to the list saved in returnScreen.
        widgets[104] = createPanel(277, 278, null, 0, 5);
    }

    /**
     * labelId -1 leaves the form without a title label.
     */
    private static Form createWidget(int type, int rows, int labelId) {
        Form widget;
        (widget = new Form()).setLayout(type, rows, 0);
        if (labelId != -1) {
            widget.addLabel(Device.getString(labelId), null, 1);
        }
        return widget;
    }

    /**
     * advanceLoad uses steps 3 to 273 for sprite indices 0 to 270, and step 274 for the final
     * build. A caller is finished when the returned step reaches this value.
     */
    public static int getSpriteCount() {
        return 275;
    }

    /**
     * Each call does one unit of work and returns the next step. Step 0 reads the sprite ids and
     * marks the wanted sprites, step 1 loads two images, and step 2 loads the campaign and marks
     * the sprites its tiles use. Steps 3 to 273 load one sprite each, and the last step builds
     * every screen and chooses the first one.
     */
    public final int advanceLoad(int step) {
        done:
        {
            if (step == 0) {
                if (sprites == null) {
                    sprites = new Sprite[271];
                }
                DCCafeSudoku.profile.sprites = sprites;
                DataInputStream stream = Device.openStream(262211);
                try {
                    resourceIds = new int[271];
                    spriteFlags = new byte[271];
                    // Index 0 is never read, so it stays 0 and is skipped during loading. If the
                    // stream fails, the remaining ids also stay 0 and those sprites are skipped.
                    for (int i = 1; i < 271; i++) {
                        resourceIds[i] = stream.readInt();
                    }
                    stream.close();
                } catch (IOException ignored) {
                }

                for (int i = 0; i < sprites.length; i++) {
                    if (spriteFlags[i] == 3) {
                        sprites[i] = null;
                        spriteFlags[i] = 0;
                    }
                }

                loadResources();
            } else if (step == 1) {
                if (bgImage == null) {
                    bgImage = Sprite.loadImage(196679, 0, 1);
                }
                if (tileImage == null) {
                    tileImage = Sprite.loadImage(196677, 0, 1);
                }
            } else if (step == 2) {
                // tileStates now refers to the campaign's own array. Marking after the load makes
                // each tile type present on the map load its sprite in the steps that follow.
                DCCafeSudoku.campaign.load(sprites, bgImage);
                tileStates = DCCafeSudoku.campaign.tileStates;
                int[][] tiles = DCCafeSudoku.campaign.tileData;
                for (int i = 0; i < 110; i++) {
                    if (tiles[i][0] != 0) {
                        markWanted(SpriteMap.spriteIndexFor(tiles[i][0]));
                    }
                }
            } else {
                if (step < getSpriteCount() - 1) {
                    int i = step - 3;
                    // Sprite indices with no resource (0 or -1) are skipped inside the same call:
                    // the slot is cleared and the next index is tried. If the list runs out, the
                    // method returns 274, so the next call does the final build.
                    do {
                        if (resourceIds[i] != -1 && resourceIds[i] != 0) {
                            if (resourceIds[i] == -1) {
                                sprites[i] = null;
                                break done;
                            }
                            // Indices in this list are built with the same frame data three times,
                            // and only 260 passes true as the second argument. All others use a
                            // single data set, and the listed looping indices pass true.
                            if (i != 240 && i != 258 && i != 257 && i != 266 && i != 256
                                    && i != 265 && i != 262 && i != 261 && i != 263
                                    && i != 259 && i != 255 && i != -1 && i != 260
                                    && i != 267 && i != 268 && i != 264 && i != 240
                                    && i != 241 && i != 242) {
                                // An index that was never marked uses up its step without loading
                                // anything.
                                if (spriteFlags[i] != 1 && spriteFlags[i] != 4) {
                                    break done;
                                }
                                boolean looping = i == 254 || i == 253 || i == 251 || i == 252
                                        || i == 250 || i == 249 || i == 243 || i == 244 || i == 245;
                                if (sprites[i] == null) {
                                    sprites[i] = new Sprite(Sprite.loadData(resourceIds[i]), looping);
                                }
                                // A wanted sprite becomes state 2, which releaseImages may drop,
                                // and a persistent one becomes state 5, which it keeps.
                                if (spriteFlags[i] == 1) {
                                    spriteFlags[i] = 2;
                                    break done;
                                }
                                spriteFlags[i] = 5;
                                break done;
                            }
                            if (spriteFlags[i] != 1 && spriteFlags[i] != 4) {
                                break done;
                            }
                            if (sprites[i] == null) {
                                short[] frames = Sprite.loadData(resourceIds[i]);
                                sprites[i] = new Sprite(new short[][]{frames, frames, frames}, i == 260);
                            }
                            if (spriteFlags[i] == 1) {
                                spriteFlags[i] = 2;
                                break done;
                            }
                            spriteFlags[i] = 5;
                            break done;
                        }
                        step++;
                        sprites[i] = null;
                        i = step - 3;
                    } while (step != getSpriteCount() - 1);
                    return step;
                }

                // These heights come from the avatar sprite and must be set before buildScreen,
                // because paintHeaderImpl lays out the bar with them.
                headerHeight = DCCafeSudoku.profile.getSpriteHeight() + 20;
                barHeight = (DCCafeSudoku.profile.getSpriteHeight() >> 1) + 5;

                buildScreen(-1);
                // menuWidgets must exist before the code below, because the view setup and
                // openItem reset a menu label.
                createMenuItems();

                // A screen chosen earlier is kept. Otherwise unregistered players start on the
                // main list 74 and registered players on the startup prompt 1000.
                if (nextScreen == -1) {
                    if (!DCCafeSudoku.profile.isRegistered()) {
                        canContinue = false;
                        nextScreen = 74;
                    } else {
                        canContinue = true;
                        nextScreen = 1000;
                    }
                }

                // A pending intro overrides the choice with an intro pan: 1005 for registered
                // players in the extended mode, 1003 otherwise.
                if (DCCafeSudoku.campaign.introPending) {
                    if (DCCafeSudoku.extendedMode && DCCafeSudoku.profile.isRegistered()) {
                        nextScreen = 1005;
                    } else {
                        nextScreen = 1003;
                    }
                    overlayTimer = 0;
                } else {
                    // With no intro, the view starts on menu slot 0's target with the pan already
                    // complete, so nothing scrolls. An active campaign also shows the overlay for
                    // 10000 ms.
                    scrollProgress = 1024;
                    selectedIndex = 0;
                    menuWidgets[selectedIndex].reset();
                    viewX = Background.toFixed(DCCafeSudoku.campaign.getTargetX(0));
                    viewY = Background.toFixed(DCCafeSudoku.campaign.getTargetY(0));

                    if (DCCafeSudoku.campaign.isActive()) {
                        createOverlay();
                        overlayActive = true;
                        overlayTimer = 10000;
                    }
                }
            }
        }
        return step + 1;
    }

    /**
     * The full-screen label shows the cafe name and star count. update counts down overlayTimer
     * only while the overlay is visible.
     */
    public final void createOverlay() {
        if (DCCafeSudoku.campaign.isActive()) {
            overlayWidget = null;
            overlayWidget = new Form();
            overlayWidget.setLayout(1, 1, 1);
            overlayWidget.addLabel(Device.formatString(Device.getString(272), new String[]{DCCafeSudoku.campaign.cafeName, new StringBuffer().append("").append(DCCafeSudoku.campaign.starCount).toString()}), null, 1);
            overlayWidget.setSize(Device.getWidth(), Device.getHeight());
        }
    }

    public final void createMenuItems() {
        // Only slots 0 to 4 get text. The other forms are built with null labels, and slot 11 is
        // rebuilt right after the loop with an empty label so that showPlayerLabel can fill in a
        // name.
        menuLabels = new String[14];
        menuLabels[0] = Device.getString(137);
        menuLabels[2] = Device.getString(139);
        menuLabels[3] = Device.getString(140);
        menuLabels[4] = Device.getString(141);
        menuLabels[1] = Device.getString(138);
        // Division first, then the shift: a 240 pixel screen gives 80 << 1 = 160. With 20 pixel
        // arrow sprites the limit is 240 - 40 = 200, so the menu is 160 wide.
        int menuWidth = Device.getWidth() / 3 << 1;
        int fittedWidth;
        if (sprites[251] != null) {
            fittedWidth = Math.min(menuWidth, Device.getWidth() - (sprites[251].getWidth() << 1));
        } else {
            fittedWidth = Device.getWidth() - (Device.getWidth() >> 4);
        }
        menuWidgets = new Form[15];
        for (int i = 0; i < 14; i++) {
            menuWidgets[i] = new Form();
            menuWidgets[i].setLayout(2, 1, 1);
            menuWidgets[i].addLabel(menuLabels[i], null, 1);
            menuWidgets[i].setSize(fittedWidth, 100);
        }
        menuWidgets[11] = new Form();
        menuWidgets[11].setLayout(2, 1, 1);
        menuWidgets[11].addLabel("", null, 1);
        menuWidgets[11].setSize(fittedWidth, 100);
        menuHeight = menuWidgets[0].totalHeight << 1;
        // The bar starts fully hidden, and paintMenuBarImpl slides it into view.
        menuOffset = menuHeight;
    }

    /**
     * Index 0 and indices outside 1..270 are ignored.
     */
    public final void markWanted(int spriteId) {
        if (spriteId > 0 && spriteId < 271 && spriteFlags[spriteId] == 0) {
            spriteFlags[spriteId] = 1;
        }
    }

    /**
     * A persistent sprite is loaded like a wanted one but ends in state 5, which releaseImages
     * leaves alone.
     */
    private void markPersistent(int spriteId) {
        if (spriteId > 0 && spriteId < 271 && spriteFlags[spriteId] == 0) {
            spriteFlags[spriteId] = 4;
        }
    }

    /**
     * Type 0 keys use the numeric key id and type 3 events use the key type from Device. Quit on
     * the main list is accepted even while a switch is pending, and every other input waits until
     * no switch is pending.
     */
    public final void handleKey(int type, int keyCode) {
        if (type == 3 && keyCode == 6 && screenId == 74) {
            GameSettings.getInstance().quitRequested = true;
        }
        if (nextScreen != -1) {
            return;
        }
        int keyId = Device.getNumericKey(keyCode);
        // keyId 53 on type 0 counts as select. It is the fire key only when the keyCode has no
        // label in slot 1.
        int isSelect = type == 0 && keyId == Canvas.KEY_NUM5 ? 1 : 0;
        int isFire = isSelect != 0 && Device.getKeyLabel(keyCode, 1) == null ? 1 : 0;
        int isBack = 0;
        if (type == 3) {
            int keyType = Device.getKeyType(keyCode);
            isSelect |= keyType == 0 ? 1 : 0;
            // Key types 2 and 3 count as back.
            isBack = keyType != 2 && keyType != 3 ? 0 : 1;
        }
        if (screenId < 1000) {
            // Keys 4 and 6 on a wardrobe list slide to the previous or next list instead of moving
            // inside the widget.
            if (type == 0 && isWardrobeList(screenId) && (keyId == Canvas.KEY_NUM4 || keyId == Canvas.KEY_NUM6)) {
                startSlide(keyId);
                return;
            }
            // On screen 90, a confirm (the fire key, or type 3 with keyCode 1) submits the typed
            // name only when it has at least 3 characters. Shorter input is dropped and not passed
            // to the widget.
            if (isFire == 0 && (type != 3 || keyCode != 1) || screenId != 90) {
                // On the message editor 10, the fire key, a type 3 confirm, or raw key -6 saves
                // the message if it is not blank.
                if ((isFire != 0 || type == 3 && keyCode == 1 || type == 0 && keyCode == -6) && screenId == 10) {
                    confirmMessage();
                    return;
                }
                // Input is held back from widgets while language state 19 is active or state 21 is
                // pending.
                if (activeState != 19 && pendingState != 21 && screenId != -1) {
                    widgets[screenId].handleKeyInput(keyCode, type);
                    return;
                }
            } else {
                String typedName;
                if ((typedName = widgets[90].getText(0)).length() >= 3) {
                    submitPlayerName(typedName);
                    return;
                }
            }
        } else if (screenId == 1001) {
            // The select key is only recorded here, and update runs routeMenuSelection on the next
            // frame.
            if (isSelect != 0) {
                selectRequested = true;
                return;
            }
            // In mode 1, slot 1 is skipped by taking a second step the same way. For example, down
            // from slot 0 gives navDown[0] = 1, which is skipped, then navDown[1] = 2.
            if (type == 0) {
                if (keyId == Canvas.KEY_NUM2) {
                    selectedIndex = navUp[selectedIndex];
                    if (DCCafeSudoku.gameMode == 1 && selectedIndex == 1) {
                        selectedIndex = navUp[selectedIndex];
                    }
                } else if (keyId == Canvas.KEY_NUM8) {
                    selectedIndex = navDown[selectedIndex];
                    if (DCCafeSudoku.gameMode == 1 && selectedIndex == 1) {
                        selectedIndex = navDown[selectedIndex];
                    }
                } else if (keyId == Canvas.KEY_NUM4) {
                    selectedIndex = navLeft[selectedIndex];
                    if (DCCafeSudoku.gameMode == 1 && selectedIndex == 1) {
                        selectedIndex = navLeft[selectedIndex];
                    }
                } else if (keyId == Canvas.KEY_NUM6) {
                    selectedIndex = navRight[selectedIndex];
                    if (DCCafeSudoku.gameMode == 1 && selectedIndex == 1) {
                        selectedIndex = navRight[selectedIndex];
                    }
                }
                // Each move pans from the current view to the new slot's target and restarts the
                // slot's label widget.
                setViewTarget(Background.fromFixed(viewX), Background.fromFixed(viewY), DCCafeSudoku.campaign.getTargetX(selectedIndex), DCCafeSudoku.campaign.getTargetY(selectedIndex));
                menuWidgets[selectedIndex].reset();
                return;
            }
            if (isBack != 0) {
                nextScreen = 74;
                return;
            }
        } else if (screenId == 1002) {
            // Keys are ignored until the camera reaches the chosen player.
            if (transitioning) {
                return;
            }
            if (isSelect != 0 && !transitioning) {
                showPlayerMessage();
                return;
            }
            if (isBack != 0 && !transitioning) {
                // Back returns to the map menu with slot 1 selected.
                openItem(1, false);
                return;
            }
            if (type == 0 && !transitioning && (keyId == Canvas.KEY_NUM4 || keyId == Canvas.KEY_NUM6)) {
                // playerIndex wraps around campaign.memberCount in both directions.
                if (keyId == Canvas.KEY_NUM4) {
                    playerIndex--;
                    if (playerIndex < 0) {
                        playerIndex = DCCafeSudoku.campaign.memberCount - 1;
                    }
                    showPlayerLabel();
                } else {
                    playerIndex++;
                    if (playerIndex >= DCCafeSudoku.campaign.memberCount) {
                        playerIndex = 0;
                    }
                    showPlayerLabel();
                }
                // The camera then pans to the newly selected member.
                setViewTarget(Background.fromFixed(viewX), Background.fromFixed(viewY), DCCafeSudoku.campaign.getPosX(playerIndex), DCCafeSudoku.campaign.getPosY(playerIndex));
                return;
            }
        } else if (isSelect != 0) {
            // On the map views 1003, 1004 and 1005, select skips the rest of the pan and wait.
            if (screenId == 1003) {
                nextScreen = 42;
                return;
            }
            if (screenId == 1004) {
                if (!canContinue) {
                    nextScreen = 43;
                    return;
                }
                openItem(0, false);
                return;
            }
            if (screenId == 1005) {
                openItem(0, false);
            }
        }
    }

    /**
     * Takes pixel coordinates. Callers pass fromFixed(viewX) and fromFixed(viewY) to start from
     * where the view is now. Resetting scrollProgress to 0 makes tickScroll run the new pan from
     * the start.
     */
    private void setViewTarget(int fromX, int fromY, int toX, int toY) {
        viewX = Background.toFixed(fromX);
        viewY = Background.toFixed(fromY);
        startX = viewX;
        startY = viewY;
        targetX = Background.toFixed(toX);
        targetY = Background.toFixed(toY);
        scrollProgress = 0;
    }

    private void startSlide(int keyId) {
        int current = screenId;
        // Key 4 gives direction 1 and moves to the previous list, and key 6 gives -1 and the next
        // list. The lists wrap: 15 goes to 11 and 11 goes to 15.
        slideDirection = keyId == Canvas.KEY_NUM4 ? 1 : -1;
        slideFromScreen = screenId;
        // With a 240 pixel screen and a 180 pixel panel, slideX starts at 240 - 30 = 210. Falling
        // by 35 per update, it reaches 0 in six updates.
        slideX = Device.getWidth() - (Device.getWidth() - contentWidth >> 1);
        if (keyId == Canvas.KEY_NUM6) {
            if (++current > 15) {
                current = 11;
            }
        } else if (keyId == Canvas.KEY_NUM4 && --current < 11) {
            current = 15;
        }
        nextScreen = current;
    }

    /**
     * Sets nextScreen to 1001 before checkDayChange, so a day-change message can replace it with
     * screen 65. Slot 65's action then returns to 1001.
     */
    private void openItem(int itemIndex, boolean fromMenu) {
        setViewTarget(Background.fromFixed(viewX), Background.fromFixed(viewY), DCCafeSudoku.campaign.getTargetX(itemIndex), DCCafeSudoku.campaign.getTargetY(itemIndex));
        nextScreen = 1001;
        checkDayChange();
        selectedIndex = itemIndex;
        menuWidgets[selectedIndex].reset();
    }

    /**
     * The camera transition runs first. update then opens screen 1 for member 0 and screen 0 for
     * any other member. The count of correct answers restarts for the new round.
     */
    private void showPlayerMessage() {
        PlayerProfile player = DCCafeSudoku.campaign.getPlayer(playerIndex);
        String text = Device.formatString(Device.getString(234), new String[]{player.getLabelText()});
        widgets[0].addLabel(player.playerName, null, 1);
        widgets[0].setItem(0, 1, text, null, 0);
        widgets[0].setSize(contentWidth, Device.getHeight() >> 1);
        beginTransition();
        correctCount = 0;
    }

    /**
     * menuWidgets[11] is the label used on screen 1002. Frame 0 of sprite 253 restarts its
     * animation.
     */
    private void showPlayerLabel() {
        menuWidgets[11].addLabel(DCCafeSudoku.campaign.getPlayer(playerIndex).playerName, null, 1);
        menuWidgets[11].setSize(Device.getWidth() >> 1, 100);
        sprites[253].setFrame(0);
    }

    /**
     * Automatic players and others get different strings, and each has one string for exactly 1
     * correct answer and another for any other count. Confirming screen 2 credits correctCount to
     * the profile.
     */
    private void showQuestionResult() {
        PlayerProfile player;
        String text;
        if ((player = DCCafeSudoku.campaign.getPlayer(playerIndex)).isAuto()) {
            if (correctCount == 1) {
                text = Device.formatString(Device.getString(238), new String[]{new StringBuffer().append("").append(correctCount).toString()});
            } else {
                text = Device.formatString(Device.getString(237), new String[]{new StringBuffer().append("").append(correctCount).toString()});
            }
        } else if (correctCount == 1) {
            text = Device.formatString(Device.getString(236), new String[]{new StringBuffer().append("").append(correctCount).toString()});
        } else {
            text = Device.formatString(Device.getString(235), new String[]{new StringBuffer().append("").append(correctCount).toString()});
        }
        widgets[2].addLabel(player.playerName, null, 1);
        widgets[2].setItem(0, 1, text, null, 0);
        widgets[2].setSize(contentWidth, Device.getHeight() >> 1);
        nextScreen = 2;
    }

    public static boolean isWardrobeList(int id) {
        if (id >= 11 && id <= 15) {
            return true;
        }
        return false;
    }

    /**
     * Maps the chosen menu slot to a screen or an outer state. Clearing keepFocus makes the next
     * screen reset its widget. Slots 2, 3 and 4 send unregistered players to the registration
     * panel 36 first.
     */
    private void routeMenuSelection() {
        keepFocus = false;
        switch (selectedIndex) {
            case 0:
                nextScreen = 1001;
                pendingState = 1;
                return;

            case 1:
                questionIndex = 0;
                if (!DCCafeSudoku.campaign.isActive()) {
                    nextScreen = 22;
                    return;
                }
                nextScreen = 1002;
                return;

            case 2:
                if (!DCCafeSudoku.profile.isRegistered()) {
                    nextScreen = 36;
                    return;
                }
                // The snapshot is taken before the wardrobe lists open, and hasChanged reports
                // against it when they close.
                DCCafeSudoku.profile.snapshot();
                nextScreen = 11;
                return;

            case 3:
                if (!DCCafeSudoku.profile.isRegistered()) {
                    nextScreen = 36;
                    return;
                }
                if (!DCCafeSudoku.extendedMode) {
                    nextScreen = 69;
                    return;
                }
                // Slot 3 goes to the store list 68 in mode 1, to panel 76 once on a first run, to
                // panel 45 without an active campaign, and otherwise to 68. Outside the extended
                // mode it shows the status panel 69.
                if (DCCafeSudoku.gameMode == 1) {
                    nextScreen = 68;
                    return;
                }
                if (firstRun) {
                    nextScreen = 76;
                    firstRun = false;
                    return;
                }
                if (!DCCafeSudoku.campaign.isActive()) {
                    nextScreen = 45;
                    return;
                }
                nextScreen = 68;
                return;

            case 4:
                if (!DCCafeSudoku.profile.isRegistered()) {
                    nextScreen = 36;
                    return;
                }
                nextScreen = 85;
                return;

            case 5:
                nextScreen = 78;
                return;

            case 6:
                nextScreen = 75;
                return;

            case 7:
                nextScreen = 17;
                return;

            case 8:
            case 9:
                pendingState = 31;
                break;

            default:
                break;
        }
    }

    /**
     * A round asks at most 5 questions. When the count passes 5, or pickRandomQuestion has nothing left
     * (-1), the counter resets and the result screen follows.
     */
    private void advanceQuestion() {
        PlayerProfile player = DCCafeSudoku.campaign.getPlayer(playerIndex);
        questionIndex = player.pickRandomQuestion();
        // The counter rises before the check, so the sixth call ends the round even if questions
        // remain.
        questionCount++;
        if (questionIndex != -1 && questionCount <= 5) {
            widgets[5].addLabel(DCCafeSudoku.campaign.getPlayerName(playerIndex), null, 1);
            String question = Device.getString(PlayerProfile.questionTextIds[questionIndex]);
            // Questions 3 and 1 are filled from avatar slots 4 and 2: with the stored answer 1 the
            // player's own slot label is used, otherwise a replacement. Question 0 takes a random
            // name chosen by the same answer.
            if (questionIndex == 3) {
                if (player.getAnswer(questionIndex) == 1) {
                    question = Device.formatString(question, new String[]{player.getSlotLabel(4)});
                } else {
                    question = Device.formatString(question, new String[]{player.findReplacement(4)});
                }
            } else if (questionIndex == 0) {
                boolean flag = player.getAnswer(questionIndex) == 1;
                question = Device.formatString(question, new String[]{player.pickRandomName(flag)});
            } else if (questionIndex == 1) {
                if (player.getAnswer(questionIndex) == 1) {
                    question = Device.formatString(question, new String[]{player.getSlotLabel(2)});
                } else {
                    question = Device.formatString(question, new String[]{player.findReplacement(2)});
                }
            }
            widgets[5].setItem(0, 1, question, null, 0);
            widgets[5].setSize(contentWidth, Device.getHeight() >> 1);
            nextScreen = 5;
            return;
        }
        questionCount = 0;
        showQuestionResult();
    }

    /**
     * Order matters: the pending switch is applied first, so every handler below sees the new
     * screen. The screen logic then runs, then the overlay and the sprite animations, and last the
     * state handoff that the caller reads from the return value.
     */
    public final int update(int delta) {
        if (nextScreen != -1) {
            switchScreen(nextScreen);
            nextScreen = -1;
        }
        updateSlide(delta);
        if (transitioning) {
            if (scrollProgress < 1024) {
                tickScroll(delta);
            } else {
                // Screen 8 is entered again with transitioning still set, so switchScreen skips
                // beginTransition and only resets and prepares the form.
                if (screenId == 8) {
                    switchScreen(8);
                } else if (playerIndex == 0) {
                    nextScreen = 1;
                } else {
                    nextScreen = 0;
                }
                transitioning = false;
            }
        } else if (screenId < 1000) {
            updateMenuScreen(delta);
        } else {
            updateSpecialScreen(delta);
        }

        // While a panel screen is open, the overlay is hidden and its timer pauses. Without the
        // overlay, the event badge sprite animates instead.
        if (isOverlayActive()) {
            overlayWidget.update(DCCafeSudoku.frameMillis);
            overlayTimer -= delta;
            if (overlayTimer <= 0) {
                overlayActive = false;
            }
        } else if (DCCafeSudoku.campaign.hasEvent(false)) {
            sprites[260].animate(DCCafeSudoku.frameMillis);
        }

        sprites[254].animate(DCCafeSudoku.frameMillis);
        sprites[253].animate(DCCafeSudoku.frameMillis);
        sprites[243].animate(DCCafeSudoku.frameMillis);
        sprites[244].animate(DCCafeSudoku.frameMillis);
        sprites[245].animate(DCCafeSudoku.frameMillis);

        // A request is returned once. For example, pendingState 4 makes this call return 4, and
        // the next call finds 0 != 4 and returns 0. Any state other than 0, 2, 3 and 17 also
        // clears screenId.
        if (pendingState != activeState) {
            activeState = pendingState;
            pendingState = 0;
            if (activeState != 3 && activeState != 2 && activeState != 0 && activeState != 17) {
                screenId = -1;
            }
        }
        return activeState;
    }

    private void updateSpecialScreen(int delta) {
        switch (screenId) {
            case 1000:
                // The prompt sets nextScreen or calls openItem, so screen 1000 lasts a single
                // update.
                showStartupPrompt();
                return;

            case 1001:
                DCCafeSudoku.campaign.tick(DCCafeSudoku.frameMillis);
                sprites[251].animate(DCCafeSudoku.frameMillis);
                sprites[252].animate(DCCafeSudoku.frameMillis);
                sprites[250].animate(DCCafeSudoku.frameMillis);
                sprites[249].animate(DCCafeSudoku.frameMillis);
                menuWidgets[selectedIndex].update(DCCafeSudoku.frameMillis);
                if (scrollProgress < 1024) {
                    tickScroll(delta);
                }
                // The selection is routed after this frame's pan step, so the map keeps moving
                // while the next screen is chosen.
                if (selectRequested) {
                    routeMenuSelection();
                    selectRequested = false;
                    return;
                }
                break;

            case 1002:
                DCCafeSudoku.campaign.tick(DCCafeSudoku.frameMillis);
                menuWidgets[11].update(DCCafeSudoku.frameMillis);
                // tickScroll is called every frame. Once at 1024 it keeps setting the view to the
                // target, which keeps the view on the chosen member.
                tickScroll(delta);
                return;

            case 1003:
            case 1005:
                elapsed += delta;
                if (scrollProgress < 1024) {
                    tickScroll(delta);
                    return;
                }
                // After each finished leg, the next waypoint is targeted until 4000 ms have passed
                // or the view rests on the last waypoint. Then 1003 opens panel 42 and 1005
                // returns to the map menu.
                stepIndex++;
                if (elapsed < 4000 && (panSteps[3][0] * 24 != Background.fromFixed(viewX) || panSteps[3][1] * 12 != Background.fromFixed(viewY))) {
                    setViewTarget(Background.fromFixed(viewX), Background.fromFixed(viewY), panSteps[stepIndex][0] * 24, panSteps[stepIndex][1] * 12);
                    return;
                }
                if (screenId == 1003) {
                    nextScreen = 42;
                    return;
                }
                openItem(0, false);
                return;

            case 1004:
                if (scrollProgress < 1024) {
                    tickScroll(delta);
                    return;
                }
                // The wait starts only after the pan. switchScreen sets elapsed to 4000 unless the
                // player came from name entry, so only then does the 4000 ms pause run.
                elapsed += delta;
                if (elapsed >= 4000) {
                    if (!canContinue) {
                        nextScreen = 43;
                        return;
                    }
                    openItem(0, false);
                }
                break;

            default:
                break;
        }
    }

    private void updateMenuScreen(int delta) {
        // The answer timer freezes on the pause screen 99. When it runs out on screen 5, the
        // stored flag is compared with the guess in messageKind (1 or 2), which leads to screen 3
        // or 4. On screen 6 the guess is written to the profile and the next question follows.
        if (timer >= 0) {
            if (screenId != 99) {
                timer -= delta;
            }
            if (timer < 0) {
                if (screenId == 5) {
                    if (DCCafeSudoku.campaign.getPlayer(playerIndex).getAnswer(questionIndex) == messageKind) {
                        correctCount++;
                        nextScreen = 3;
                    } else {
                        nextScreen = 4;
                    }
                } else {
                    DCCafeSudoku.profile.setAnswer(questionIndex, messageKind);
                    advanceQuestion();
                }
            }
        }
        // Behind the welcome panel 42, the camera keeps walking the remaining waypoints.
        if (screenId == 42) {
            if (scrollProgress < 1024) {
                tickScroll(delta);
            } else if (stepIndex < panSteps.length - 1) {
                stepIndex++;
                setViewTarget(Background.fromFixed(viewX), Background.fromFixed(viewY), panSteps[stepIndex][0] * 24, panSteps[stepIndex][1] * 12);
            }
        }
        int[] action;
        // update on the widget returns an action or null. Any action clears keepFocus, and modes 5
        // and 15 set it again below.
        if ((action = widgets[screenId].update(DCCafeSudoku.frameMillis)) != null) {
            keepFocus = false;
        }

        // The case labels below are the mode numbers that the builders pass to setSoftKeyMode. With
        // action[0] == 1, action[1] is the value given as the last argument of setItem or
        // setIconItem. "break handled" skips the shared code after the switch. Only a plain break
        // reaches the screen 16 and list handling below: action 10, or 28 and 30 when no screen
        // matched.
        handled:
        {
            if (action != null && action[0] == 0) {
                switch (action[1]) {
                    case 1:
                        // Mode 1 confirms. Most panels then return to the map menu, some go to the
                        // next screen of their flow, and screen 2 credits the round first.
                        if (screenId == 44) {
                            canContinue = true;
                            openItem(0, false);
                            pendingState = 20;
                            break handled;
                        }
                        if (screenId == 7) {
                            nextScreen = 68;
                            break handled;
                        }
                        if (screenId == 9) {
                            nextScreen = 68;
                            break handled;
                        }
                        if (screenId == 105) {
                            nextScreen = 78;
                            break handled;
                        }
                        if (screenId == 36) {
                            if (DCCafeSudoku.extendedMode) {
                                nextScreen = 80;
                                break handled;
                            }
                            nextScreen = 16;
                            break handled;
                        }
                        if (screenId == 1) {
                            nextScreen = 1002;
                            break handled;
                        }
                        if (screenId == 2) {
                            // A save is requested only when at least one answer was right. Earned
                            // items may unlock rows, so the wardrobe lists are rebuilt.
                            if (correctCount > 0) {
                                DCCafeSudoku.saveRequested = true;
                            }
                            DCCafeSudoku.profile.advanceBy(correctCount);
                            if (DCCafeSudoku.profile.hasPending()) {
                                buildWardrobeLists();
                            }
                            nextScreen = 1002;
                            break handled;
                        }
                        if (screenId == 101) {
                            pendingState = 22;
                            break handled;
                        }
                        if (screenId == 65) {
                            nextScreen = 1001;
                            break handled;
                        }
                        // The avatar, login, store and trophy screens listed here stay where they
                        // are.
                        if (screenId != 83 && screenId != 16 && screenId != 82 && screenId != 66
                                && screenId != 89 && (screenId < 48 || screenId > 64)) {
                            openItem(selectedIndex, true);
                        }
                        break handled;

                    case 2:
                        if (screenId == 46) {
                            GameSettings.getInstance().quitRequested = true;
                            break handled;
                        }
                        if (screenId == 19) {
                            openPrompt(5);
                            return;
                        }
                        if (screenId == 18) {
                            openPrompt(5);
                            break handled;
                        }
                        if (screenId == 47) {
                            Device.formatString(Device.getString(-2), new String[]{DCCafeSudoku.campaign.statusName});
                            Device.formatString(Device.getString(264), new String[]{DCCafeSudoku.campaign.statusName});
                            openItem(0, false);
                            pendingState = 2;
                            break handled;
                        }
                        // Mode 2 with timer at 0 or below on quiz screens 5 and 6 shows guess 1
                        // for 1500 ms. On screens 40, 41 and 20 the campaign is left: mode 0, no
                        // unsent changes, and state 6.
                        if (screenId != 40 && screenId != 41 && screenId != 20) {
                            if (screenId != 5 && screenId != 6 || timer > 0) {
                                if (screenId == 0) {
                                    DCCafeSudoku.campaign.getPlayer(playerIndex).beginTurn(DCCafeSudoku.profile);
                                    advanceQuestion();
                                    break handled;
                                }
                                if (screenId == 37) {
                                    overlayWidget = null;
                                    overlayActive = false;
                                    pendingState = 4;
                                    break handled;
                                }
                                if (screenId == 76) {
                                    nextScreen = 77;
                                    break handled;
                                }
                                if (screenId == 102) {
                                    buildStatsPanel();
                                    showResults = true;
                                    nextScreen = 93;
                                }
                                break handled;
                            }
                            timer = 1500;
                            messageKind = 1;
                            messageText = Device.getString(4);
                            // Clearing input keeps the same press from also reaching the next
                            // screen.
                            Device.resetInput();
                            break handled;
                        }
                        DCCafeSudoku.gameMode = 0;
                        DCCafeSudoku.unsentChanges = false;
                        pendingState = 6;
                        break handled;

                    case 5:
                        keepFocus = true;
                        if (screenId == 79) {
                            nextScreen = 78;
                            break handled;
                        }
                        if (screenId == 90) {
                            nextScreen = 16;
                            break handled;
                        }
                        if (screenId == 80) {
                            nextScreen = 42;
                            break handled;
                        }
                        if (screenId == 78) {
                            nextScreen = 74;
                            pendingState = 21;
                            break handled;
                        }
                        // Back from the info, help and news panels returns to the main list 74.
                        if (screenId != 17 && screenId != 75 && screenId != 70) {
                            if (screenId == 89) {
                                nextScreen = 67;
                                break handled;
                            }
                            if (DCCafeSudoku.extendedMode && (screenId == 67 || screenId == 82
                                    || screenId == 69 || screenId == 66)) {
                                nextScreen = 68;
                                break handled;
                            }
                            if (!DCCafeSudoku.extendedMode && screenId == 69) {
                                openItem(selectedIndex, true);
                                break handled;
                            }
                            // Back from 97 or 98 returns to the stats panel 82.
                            if (screenId != 97 && screenId != 98) {
                                if (screenId == 96) {
                                    nextScreen = 97;
                                    break handled;
                                }
                                if (screenId == 93) {
                                    if (DCCafeSudoku.getOutcome() == 0) {
                                        if (showResults) {
                                            showResults = false;
                                            nextScreen = 102;
                                            break handled;
                                        }
                                        nextScreen = 82;
                                        break handled;
                                    }
                                    nextScreen = 97;
                                    break handled;
                                }
                                // Back from the help panels 23, 24, 25 and 26 to 35 returns to the
                                // help list 75.
                                if (screenId != 23 && screenId != 24 && screenId != 25
                                        && (screenId < 26 || screenId > 35)) {
                                    if (screenId == 86) {
                                        nextScreen = 85;
                                        break handled;
                                    }
                                    if (screenId >= 48 && screenId <= 64) {
                                        if (DCCafeSudoku.extendedMode && DCCafeSudoku.gameMode != 1) {
                                            nextScreen = 86;
                                            break handled;
                                        }
                                        nextScreen = 85;
                                        break handled;
                                    }
                                    if (screenId == 36) {
                                        nextScreen = 42;
                                        break handled;
                                    }
                                    if (screenId == 104) {
                                        nextScreen = returnScreen;
                                        break handled;
                                    }
                                    if (screenId == 83) {
                                        nextScreen = 80;
                                        break handled;
                                    }
                                    if (screenId == 92) {
                                        nextScreen = 91;
                                        break handled;
                                    }
                                    if (screenId == 101) {
                                        nextScreen = deferredScreen;
                                        break handled;
                                    }
                                    if (screenId == 91) {
                                        pendingState = 15;
                                        nextScreen = 85;
                                        break handled;
                                    }
                                    openItem(selectedIndex, true);
                                    break handled;
                                }
                                nextScreen = 75;
                                break handled;
                            }
                            nextScreen = 82;
                            break handled;
                        }
                        nextScreen = 74;
                        break handled;

                    case 6:
                        nextScreen = 46;
                        break handled;

                    case 7:
                        if (screenId == 46) {
                            nextScreen = 74;
                            break handled;
                        }
                        if (screenId == 37) {
                            nextScreen = 78;
                            break handled;
                        }
                        // Mode 7 on screens 19 and 20 discards the prompt, returns through map
                        // view 1004 and requests state 20. On 5 and 6 it shows guess 2 the same
                        // way mode 2 shows guess 1.
                        if (screenId != 19 && screenId != 20) {
                            if (screenId != 5 && screenId != 6 || timer > 0) {
                                if (screenId == 76) {
                                    if (!DCCafeSudoku.profile.isRegistered()) {
                                        nextScreen = 36;
                                        break handled;
                                    }
                                    // With an active campaign no switch is set here.
                                    if (!DCCafeSudoku.campaign.isActive()) {
                                        nextScreen = 41;
                                    }
                                    break handled;
                                }
                                if (screenId == 0) {
                                    nextScreen = 1002;
                                    break handled;
                                }
                                if (screenId == 102) {
                                    nextScreen = 103;
                                    break handled;
                                }
                                if (screenId == 41) {
                                    pendingState = 20;
                                }
                                // A further press while the answer on 5 or 6 counts down is ignored.
                                if (screenId != 5 && screenId != 6) {
                                    openItem(selectedIndex, true);
                                }
                                return;
                            }
                            timer = 1500;
                            messageText = Device.getString(9);
                            messageKind = 2;
                            Device.resetInput();
                            break handled;
                        }
                        nextScreen = 1004;
                        pendingState = 20;
                        break handled;

                    // Mode 10 leaves the switch with a plain break so that the screen 16 and
                    // wardrobe list code below runs.
                    case 10:
                        break;

                    case 12:
                        if (screenId == 22) {
                            nextScreen = 40;
                            break handled;
                        }
                        if (screenId == 45) {
                            nextScreen = 41;
                            break handled;
                        }
                        if (screenId == 42) {
                            if (DCCafeSudoku.extendedMode) {
                                nextScreen = 80;
                                break handled;
                            }
                            nextScreen = 16;
                            break handled;
                        }
                        if (screenId == 43) {
                            nextScreen = 44;
                            break handled;
                        }
                        // Mode 12 on screens 3 and 4 offers a follow-up question. On 82 it leads
                        // to 97.
                        if (screenId != 3 && screenId != 4) {
                            if (screenId == 82) {
                                nextScreen = 97;
                            }
                            break handled;
                        }
                        // Below 5, a new free index is picked, and if none is left the next question
                        // follows directly. From 5 up, the screen 6 text appears only while that
                        // index is still locked. The text id is questionTextIds[questionIndex] + 1.
                        if (questionIndex < 5) {
                            questionIndex = DCCafeSudoku.profile.pickUnanswered(false);
                            if (questionIndex != -1) {
                                widgets[6].setItem(0, 1, Device.getString(PlayerProfile.questionTextIds[questionIndex] + 1), null, 0);
                                widgets[6].setSize(contentWidth, Device.getHeight() >> 1);
                                nextScreen = 6;
                                break handled;
                            }
                            advanceQuestion();
                            break handled;
                        }
                        if (!DCCafeSudoku.profile.isAnswered(questionIndex)) {
                            widgets[6].setItem(0, 1, Device.getString(PlayerProfile.questionTextIds[questionIndex] + 1), null, 0);
                            widgets[6].setSize(contentWidth, Device.getHeight() >> 1);
                            nextScreen = 6;
                            break handled;
                        }
                        advanceQuestion();
                        break handled;

                    case 13:
                        nextScreen = 74;
                        break handled;

                    case 14:
                        if (screenId == 8) {
                            openItem(0, true);
                        }
                        break handled;

                    case 15:
                        keepFocus = true;
                        // With menuLevel 5, state 17 is requested and screenId is set to 85 before
                        // the resume. State 17 keeps screenId, and the switch then starts from 85.
                        // Returning to screens 78, 37, 79 or 105 plays no sound.
                        if (screenId == 99) {
                            if (DCCafeSudoku.menuLevel == 5) {
                                pendingState = 17;
                                screenId = 85;
                                nextScreen = savedScreen;
                                playRandomEffect();
                            } else {
                                nextScreen = savedScreen;
                                if (savedScreen != 78 && savedScreen != 37 && savedScreen != 79 && savedScreen != 105) {
                                    playRandomEffect();
                                }
                            }
                        }
                        break handled;

                    case 20:
                        {
                            String link;
                            // The link comes from a device property, and the value "nolink"
                            // disables it.
                            if (screenId == 70 && !(link = Device.getProperty(10)).equals("nolink")) {
                                DCCafeSudoku.openLink(link);
                            }
                            break handled;
                        }

                    // Mode 30 opens 93 from the stats panel. Otherwise it falls into mode 28,
                    // which ends the round early from screens 3 and 4. Elsewhere the plain break
                    // reaches the shared code.
                    case 30:
                        if (screenId == 82) {
                            nextScreen = 93;
                            break handled;
                        }
                    case 28:
                        if (screenId == 3 || screenId == 4) {
                            questionCount = 0;
                            showQuestionResult();
                            break handled;
                        }
                        break;

                    case 29:
                        openPrompt(5);
                        break handled;

                    case 102:
                        if (toastAction == 5) {
                            openPrompt(5);
                            break handled;
                        }
                        if (toastAction == 6) {
                            DCCafeSudoku.gameMode = 0;
                            DCCafeSudoku.unsentChanges = false;
                            pendingState = 6;
                            break handled;
                        }
                        if (toastAction == 25) {
                            // If opening the link throws, the quick prompt is turned off so that
                            // it is not offered again.
                            try {
                                DCCafeSudoku.openLink(DCCafeSudoku.linkUrl);
                            } catch (Exception ignored) {
                                DCCafeSudoku.quickPrompt = false;
                                DCCafeSudoku.promptPending = false;
                            }
                        }
                        break handled;

                    default:
                        break handled;
                }

                // Leaving the avatar setup. The extended mode asks for a name on screen 90 unless
                // a name is already pending, which is then submitted and requests state 18. The
                // base mode resets the profile and goes to map view 1004.
                if (screenId == 16) {
                    if (DCCafeSudoku.extendedMode) {
                        if (DCCafeSudoku.pendingName == null) {
                            nextScreen = 90;
                            return;
                        }
                        submitPlayerName(DCCafeSudoku.pendingName);
                        DCCafeSudoku.pendingName = null;
                        pendingState = 18;
                        return;
                    }
                    DCCafeSudoku.profile.resetProfile(true);
                    buildWardrobeLists();
                    nextScreen = 1004;
                    return;
                }

                // Leaving a wardrobe list. A changed outfit opens prompt 19 (active campaign) or
                // 20 outside mode 1. In mode 1, or in the base mode, it requests state 20 and
                // returns through 1004. An unchanged outfit simply returns.
                if (isWardrobeList(screenId)) {
                    if (DCCafeSudoku.extendedMode && DCCafeSudoku.profile.hasChanged()
                            && DCCafeSudoku.campaign.isActive() && DCCafeSudoku.gameMode != 1) {
                        nextScreen = 19;
                        return;
                    }
                    if (DCCafeSudoku.extendedMode && DCCafeSudoku.profile.hasChanged()
                            && DCCafeSudoku.gameMode != 1) {
                        nextScreen = 20;
                        return;
                    }
                    if (DCCafeSudoku.profile.hasChanged()) {
                        pendingState = 20;
                    }
                    nextScreen = 1004;
                    return;
                }
            }
        }

        if (action != null && action[0] == 1) {
            // List items carry the item index. Items past getPreviousIndex are locked and show
            // screen 104, whose back action returns to the list through returnScreen. Choosing
            // another item moves marker sprite 240 from the row kept in markerRows to the
            // focused row. This relies on the focus row matching the row count used in
            // buildWardrobeLists.
            if (screenId >= 11 && screenId <= 15) {
                int slot = screenId - 11;
                if (action[1] > DCCafeSudoku.profile.getPreviousIndex()) {
                    returnScreen = screenId;
                    nextScreen = 104;
                    return;
                }
                // Choosing the item that is already worn does nothing.
                if (action[1] != DCCafeSudoku.profile.getSlot(slot)) {
                    DCCafeSudoku.profile.setSlot(slot, action[1]);
                    int oldRow = markerRows[screenId - 11];
                    int newRow = widgets[screenId].focusIndex;
                    widgets[screenId].setIcon(newRow, sprites[240]);
                    widgets[screenId].setIcon(oldRow, null);
                    PlayerProfile.setBit(action[1], false);
                    markerRows[screenId - 11] = newRow;
                    widgets[screenId].setSelected(newRow);
                    // Setting the form to its own size lays it out again after the icon change,
                    // and prepare is called after that.
                    widgets[screenId].setSize(widgets[screenId].width, widgets[screenId].height);
                    widgets[screenId].prepare();
                    return;
                }
            } else {
                switch (screenId) {
                    case 16:
                        if (action[1] == 500) {
                            DCCafeSudoku.profile.skinTone = widgets[16].getValue(1);
                            return;
                        }
                        if (action[1] == 501) {
                            DCCafeSudoku.profile.bodyType = widgets[16].getValue(0);
                            return;
                        }
                        break;

                    case 66:
                        if (action[1] == 503) {
                            // openPrompt may defer to notice 101, but the typed text is stored in
                            // either case.
                            openPrompt(8);
                            pendingArgs[0] = widgets[66].getText(0);
                            return;
                        }
                        break;

                    case 67:
                        // Rows 89 and 505 are fixed. Every other row value indexes optionValues,
                        // which is passed to prompt 9.
                        if (action[1] == 89) {
                            nextScreen = action[1];
                            return;
                        }
                        if (action[1] == 505) {
                            openPrompt(10);
                            return;
                        }
                        openPrompt(9);
                        pendingArgs[0] = optionValues[action[1]];
                        return;

                    case 68:
                        // While changes are unsent, screens 67 and 66 are deferred to notice 101,
                        // which returns to 68. The choice menu is rebuilt before it opens so that
                        // it matches the current choices.
                        if (action[1] == 504) {
                            if (DCCafeSudoku.unsentChanges) {
                                deferredScreen = screenId;
                                nextScreen = 101;
                                return;
                            }
                            buildChoiceMenu();
                            nextScreen = 67;
                            return;
                        }
                        if (action[1] == 513) {
                            buildStatsPanel();
                            nextScreen = 82;
                            return;
                        }
                        if (action[1] == 66) {
                            if (DCCafeSudoku.unsentChanges) {
                                deferredScreen = screenId;
                                nextScreen = 101;
                                return;
                            }
                            nextScreen = action[1];
                            return;
                        }
                        // Other rows on the store list carry screen numbers.
                        nextScreen = action[1];
                        return;

                    case 74:
                        if (action[1] == 506) {
                            openPrompt(5);
                            return;
                        }
                        if (action[1] == 508) {
                            nextScreen = 74;
                            pendingState = 1;
                            return;
                        }
                        if (action[1] == 518) {
                            pendingState = 31;
                            return;
                        }
                        // Unregistered players choosing the map get the intro pan 1003 instead.
                        if (action[1] == 1001 && !DCCafeSudoku.profile.isRegistered()) {
                            nextScreen = 1003;
                            return;
                        }
                        nextScreen = action[1];
                        return;

                    case 75:
                        // Each help row carries the screen number of its panel.
                        nextScreen = action[1];
                        return;

                    case 77:
                        if (action[1] == 504 && widgets[77].getText(0).length() > 0) {
                            openPrompt(6);
                            newCafeName = widgets[77].getText(0);
                            return;
                        }
                        break;

                    case 78:
                        // A value of 0 selects mode 0 and any other value selects mode 3, which is
                        // then stored with setSoundMode and applied with applySoundMode.
                        if (action[1] == 102) {
                            int mode;
                            Device.setSoundMode(mode = widgets[78].getValue(4) == 0 ? 0 : 3);
                            Device.applySoundMode(mode);
                            Device.selectSound(65541, 1);
                            return;
                        }
                        if (action[1] == 79) {
                            nextScreen = 79;
                            return;
                        }
                        if (action[1] == 37) {
                            nextScreen = 37;
                            return;
                        }
                        // Rows that are not handled here, such as row 9, are passed on to
                        // Background.dispatch.
                        Background.getInstance().dispatch(action);
                        return;

                    case 79:
                        applyLanguage();
                        return;

                    case 83:
                        // The two field texts go to the outer state 7 handler. The first-run flag
                        // and the unsent flag are cleared.
                        if (action[1] == 509) {
                            pendingArgs[0] = widgets[83].getText(0);
                            pendingArgs[1] = widgets[83].getText(1);
                            pendingState = 7;
                            DCCafeSudoku.unsentChanges = false;
                            firstRun = false;
                            return;
                        }
                        break;

                    case 85:
                        if (action[1] == 511) {
                            checkStartAllowed();
                            return;
                        }
                        if (action[1] == 516) {
                            nextScreen = 85;
                            pendingState = 17;
                            return;
                        }
                        nextScreen = action[1];
                        return;

                    case 89:
                        if (action[1] == 504 && widgets[89].getText(0).length() > 0) {
                            openPrompt(9);
                            pendingArgs[0] = widgets[89].getText(0);
                            return;
                        }
                        break;

                    case 91:
                        if (action[1] == 512) {
                            openPrompt(13);
                            // The focused row index is passed as text. buildRankingList keys its
                            // boards by the same numbers.
                            pendingArgs[0] = new StringBuffer().append("").append(widgets[91].focusIndex).toString();
                            return;
                        }
                        break;

                    case 93:
                        if (action[1] == 510) {
                            pendingArgs[0] = widgets[93].getText(0);
                            pendingState = 11;
                            return;
                        }
                        break;

                    case 96:
                        if (action[1] == 514) {
                            pendingArgs[0] = DCCafeSudoku.profile.playerName;
                            pendingArgs[1] = widgets[96].getText(0);
                            pendingState = 14;
                            return;
                        }
                        break;

                    case 97:
                        if (action[1] == 515) {
                            // Item 515 goes to screen 96 when the outcome is 2 and opens prompt 16
                            // otherwise. The other rows carry screen numbers.
                            if (DCCafeSudoku.getOutcome() == 2) {
                                nextScreen = 96;
                                return;
                            }
                            openPrompt(16);
                            return;
                        }
                        nextScreen = action[1];
                        return;

                    default:
                        // On other screens, a positive row value is taken as a screen number, and
                        // 0 or negative values are ignored.
                        if (action[1] > 0) {
                            nextScreen = action[1];
                        }
                        break;
                }
            }
        }
    }

    /**
     * The focused row of widgets[79], which is built from getLanguages, is stored as
     * selectedLanguage.
     */
    private void applyLanguage() {
        DCCafeSudoku.selectedLanguage = widgets[79].focusIndex;
        Device.resetInput();
        Device.setLanguage(DCCafeSudoku.selectedLanguage);
        DCCafeSudoku.quickPrompt = false;
        nextScreen = 78;
        // State 19 also holds back widget input in handleKey until the outer handler moves on.
        pendingState = 19;
    }

    /**
     * A start requires registration first (screen 36) and an active campaign second (screen 40).
     * Only then is prompt 12 requested, which openPrompt may defer while changes are unsent.
     */
    private void checkStartAllowed() {
        if (!DCCafeSudoku.profile.isRegistered()) {
            nextScreen = 36;
            return;
        }
        if (!DCCafeSudoku.campaign.isActive()) {
            nextScreen = 40;
            return;
        }
        openPrompt(12);
    }

    /**
     * A message made only of spaces is ignored and the editor stays open. Otherwise it is stored,
     * shown on panel 9, and flagged as changed.
     */
    private void confirmMessage() {
        String message;
        if (!hasNonBlank(message = widgets[10].getText(0))) {
            return;
        }
        DCCafeSudoku.profile.message = message;
        String text = Device.formatString(Device.getString(160), new String[]{DCCafeSudoku.profile.getMessage()});
        widgets[9].setItem(0, 1, text, null, 0);
        widgets[9].setSize(contentWidth, Device.getHeight() >> 1);
        nextScreen = 9;
        DCCafeSudoku.messageChanged = true;
    }

    /**
     * Only the space character counts as blank, so an empty string returns false and a tab counts
     * as content.
     */
    private static boolean hasNonBlank(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != ' ') {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs every update. The panel shrink follows the time since the screen opened, and the
     * sideways slide moves 35 pixels per call.
     */
    private void updateSlide(int delta) {
        if (sliding) {
            // The offset is taken before the delta is added, so it trails by one update. With a
            // 180 pixel panel and 256 ms elapsed, offset is 90 and slideOffset is 90. From 512 ms
            // on, offset equals contentWidth and slideOffset stays 0.
            int offset = contentWidth * Math.min(slideElapsed, 512) >> 9;
            slideElapsed += delta;
            slideOffset = Math.min(contentWidth - offset, contentWidth - 10);
            if (slideOffset < 0) {
                slideOffset = 0;
                sliding = false;
            }
        }
        if (slideDirection != 0) {
            slideX -= 35;
            if (slideX <= 0) {
                slideX = 0;
                slideDirection = 0;
            }
        }
    }

    /**
     * Screen 8 guarantees a second campaign member and creates a default player 1 when fewer than 2
     * exist. The view is aimed a third of the screen width to the side of the target, to the left
     * when the target facesLeft. Vertically, a sprite height of 40 on a 320-high screen gives (40 +
     * 160) >> 1 = 100 above the target. The start y is clamped at 0.
     */
    private void beginTransition() {
        int targetXValue = 0;
        int targetYValue = 0;
        if (screenId == 8) {
            if (DCCafeSudoku.campaign.memberCount < 2) {
                DCCafeSudoku.campaign.setMemberCount(2);
                DCCafeSudoku.campaign.getPlayer(1).bodyType = 0;
                DCCafeSudoku.campaign.getPlayer(1).playerName = Device.getString(184);
                DCCafeSudoku.campaign.getPlayer(1).assignSlot(0, 10);
                DCCafeSudoku.campaign.getPlayer(1).assignSlot(1, 0);
                DCCafeSudoku.campaign.getPlayer(1).assignSlot(2, 3);
                DCCafeSudoku.campaign.getPlayer(1).assignSlot(3, 4);
                DCCafeSudoku.campaign.getPlayer(1).assignSlot(4, 5);
                DCCafeSudoku.campaign.rebuild();
            }
            targetXValue = DCCafeSudoku.campaign.getPosX(1);
            targetYValue = DCCafeSudoku.campaign.getPosY(1);
            flipped = DCCafeSudoku.campaign.facesLeft(1);
        } else if (selectedIndex == 11) {
            targetXValue = DCCafeSudoku.campaign.getPosX(playerIndex);
            targetYValue = DCCafeSudoku.campaign.getPosY(playerIndex);
            flipped = DCCafeSudoku.campaign.facesLeft(playerIndex);
        }
        int x = targetXValue + Device.getWidth() / 3;
        if (flipped) {
            x = targetXValue - Device.getWidth() / 3;
        }
        int halfHeight = Device.getHeight() >> 1;
        int y = targetYValue - (DCCafeSudoku.profile.getSpriteHeight() + halfHeight >> 1);
        setViewTarget(Background.fromFixed(viewX), Math.max(Background.fromFixed(viewY), 0), x, y);
        transitioning = true;
        Device.resetInput();
    }

    private void switchScreen(int newScreen) {
        // Panels grow in from a shrunk frame, except wardrobe lists and the quiz screens 0 to 8.
        int growIn = !isWardrobeList(newScreen) && !isMenuScreen(newScreen) ? 1 : 0;
        int previous = screenId;
        screenId = newScreen;
        // Leaving a list clears the highlight bits of its items, unless the player only opened the
        // locked notice or the pause screen and will come back.
        if (isWardrobeList(previous) && newScreen != 104 && newScreen != 99) {
            for (int i = 0; i < PlayerProfile.getItemCount(); i++) {
                if (DCCafeSudoku.profile.getItemSlot(i) == previous - 11 && PlayerProfile.isBitSet(i)) {
                    widgets[previous].clearHighlight(i);
                    PlayerProfile.setBit(i, false);
                }
            }
        }
        if (newScreen == 1001) {
            // Each object counts one visit, and campaignStep rises by at most 5 in total.
            if (DCCafeSudoku.campaign.isActive() && !visitCounted) {
                visitCounted = true;
                if (DCCafeSudoku.campaignStep < 5) {
                    DCCafeSudoku.campaignStep++;
                }
            }
            // Entering the map may be diverted: to panel 21 once when events were cleared, or to
            // panel 102 once when step 5 is reached with outcome 0. campaignStep then becomes 6,
            // so the second diversion does not repeat.
            if (DCCafeSudoku.campaign.clearEventsFlag) {
                DCCafeSudoku.campaign.clearEventsFlag = false;
                screenId = 21;
                growIn = 0;
            } else if (DCCafeSudoku.campaignStep == 5 && DCCafeSudoku.getOutcome() == 0) {
                screenId = 102;
                DCCafeSudoku.campaignStep++;
            } else {
                menuWidgets[selectedIndex].prepare();
                Device.resetInput();
                Device.setSoftKeyAction(0, 0, 0);
                Device.addCommand(13, 0);
            }
        } else if (newScreen == 1003) {
            Device.resetInput();
            Device.addCommand(14, 0);
            stepIndex = 1;
            elapsed = 0;
            setViewTarget(panSteps[0][0] * 24, panSteps[0][1] * 12, panSteps[stepIndex][0] * 24, panSteps[stepIndex][1] * 12);
        } else if (newScreen == 1004) {
            Device.resetInput();
            Device.addCommand(14, 0);
            // Only after name entry does map view 1004 pause 4000 ms after its pan. From elsewhere
            // it leaves as soon as the view arrives.
            if (previous == 90) {
                elapsed = 0;
            } else {
                elapsed = 4000;
            }
            // The view aims one avatar height above member 0.
            setViewTarget(Background.fromFixed(viewX), Background.fromFixed(viewY), DCCafeSudoku.campaign.getPosX(0), DCCafeSudoku.campaign.getPosY(0) - DCCafeSudoku.profile.getSpriteHeight());
        } else if (newScreen == 1005) {
            Device.resetInput();
            Device.addCommand(14, 0);
            // The closing panel 47 is built on entry, with the cafe name and one of two texts.
            int labelId = DCCafeSudoku.alternateEnding ? 269 : 268;
            widgets[47] = createPanel(267, labelId, new String[]{DCCafeSudoku.campaign.cafeName}, 2, 7);
            stepIndex = 1;
            elapsed = 0;
            setViewTarget(panSteps[0][0] * 24, panSteps[0][1] * 12, panSteps[stepIndex][0] * 24, panSteps[stepIndex][1] * 12);
        } else if (newScreen == 1002) {
            setViewTarget(Background.fromFixed(viewX), Background.fromFixed(viewY), DCCafeSudoku.campaign.getPosX(playerIndex), DCCafeSudoku.campaign.getPosY(playerIndex));
            Device.resetInput();
            Device.addCommand(0, 0);
            Device.addCommand(5, 0);
            showPlayerLabel();
            selectedIndex = 11;
            menuWidgets[selectedIndex].reset();
        } else if (newScreen != previous && (newScreen == 78 || newScreen == 37 || newScreen == 79)) {
            Device.redraw();
        }

        // Screen 8 starts the camera pan first. The form is reset and prepared when update enters
        // it again after the pan.
        if (screenId == 8 && !transitioning) {
            beginTransition();
            return;
        }
        if (screenId < 1000) {
            if (growIn != 0) {
                // The shrink starts at two thirds of the panel width, and updateSlide overwrites
                // it on the next update.
                slideOffset = (contentWidth << 1) / 3;
                slideElapsed = 0;
                sliding = true;
            } else {
                slideOffset = 0;
                sliding = false;
            }
            // After a back or resume action (keepFocus), the widget is not reset, so it keeps
            // its focus. The flag is cleared here except on screen 78 or in state 2.
            if (!keepFocus) {
                widgets[screenId].reset();
            } else if (screenId != 78 && activeState != 2) {
                keepFocus = false;
            }
            widgets[screenId].prepare();
            // Text entry screens 10 and 90 are always active. Other forms only when they scroll.
            if (newScreen == 10 || newScreen == 90) {
                widgets[screenId].setActive(true);
                return;
            }
            if (widgets[screenId].isScrollable()) {
                widgets[screenId].setActive(true);
            }
        }
    }

    /**
     * Counts milliseconds, so a normal pan takes 1024 ms and a transition 512 ms. With a delta of
     * 64, a normal pan takes 16 updates. The end snaps exactly to the target.
     */
    private void tickScroll(int delta) {
        if (transitioning) {
            scrollProgress += delta << 1;
        } else {
            scrollProgress += delta;
        }
        if (scrollProgress < 1024) {
            // Start and target are weighted by 1024 - scrollProgress and scrollProgress through
            // Background.mulFixed.
            viewX = Background.mulFixed(1024 - scrollProgress, startX) + Background.mulFixed(scrollProgress, targetX) >> 2;
            viewY = Background.mulFixed(1024 - scrollProgress, startY) + Background.mulFixed(scrollProgress, targetY) >> 2;
            return;
        }
        viewX = targetX;
        viewY = targetY;
        scrollProgress = 1024;
    }

    public final void paint(Graphics graphics) {
        // Nothing is drawn in a frame that has a switch pending, because update applies it first.
        if (nextScreen != -1) {
            return;
        }
        // Quiz screens 0 to 8 show their panel over the map. Wardrobe lists and screen 16 use the
        // header layout. Other panels are centred, and the map views draw the board with the menu
        // bar.
        if (screenId <= 1000 && !transitioning) {
            if (isMenuScreen(screenId)) {
                paintOverlayImpl(graphics);
            } else if (!isWardrobeList(screenId) && screenId != 16) {
                if (screenId == 104) {
                    Form.fillBox(graphics, 0, 0, Device.getWidth(), Device.getHeight(), 12285730, 10699793, 4);
                } else {
                    // The board is painted under a centred panel only when needsRefresh is set.
                    // The menu bar keeps being painted until it has slid fully out.
                    if (DCCafeSudoku.needsRefresh) {
                        DCCafeSudoku.needsRefresh = false;
                        paintBoard(graphics, true);
                    }
                    if (menuOffset < menuHeight) {
                        paintMenuBarImpl(graphics);
                    }
                }
                paintScreenImpl(graphics);
            } else {
                paintSlidingImpl(graphics);
            }
        } else {
            paintBoard(graphics, false);
            // The intro and outro views and camera transitions show the map without the menu bar.
            if (screenId != 1003 && screenId != 1004 && screenId != 1005 && !transitioning) {
                paintMenuBarImpl(graphics);
            }
        }
        // The overlay is drawn last, over everything. The event badge shows only when there is no
        // overlay.
        if (isOverlayActive()) {
            Background.drawFrame(graphics, 0, 0, Device.getWidth(), overlayWidget.totalHeight, 0);
            overlayWidget.paint(graphics, 0, 0);
            return;
        }
        if (DCCafeSudoku.campaign.hasEvent(false)) {
            sprites[260].paint(graphics, sprites[260].getAnchorX(), sprites[260].getAnchorY());
        }
    }

    /**
     * The overlay is hidden whenever a panel screen is open, and update pauses its timer at the
     * same time.
     */
    public final boolean isOverlayActive() {
        if (overlayActive && !isMenuActive()) {
            return true;
        }
        return false;
    }

    /**
     * Quiz panels are drawn 10 pixels from the top so that the players stay visible below them.
     */
    private void paintOverlayImpl(Graphics graphics) {
        paintBoard(graphics, false);
        int panelWidth = widgets[screenId].width;
        int panelHeight = widgets[screenId].height;
        int panelX = Device.getWidth() - panelWidth >> 1;

        drawPanel(graphics, panelX, 10, panelWidth, panelHeight, flipped ? 8 : 4);
        widgets[screenId].paint(graphics, panelX, 10);

        // The feedback box shows for the first 1200 ms of the 1500 ms countdown. It sits in the
        // right half of the screen, or at the left edge when the player faces left.
        if (timer >= 300) {
            int boxX = Device.getWidth() >> 1;
            int boxY = Device.getHeight() >> 1;
            int boxW = (Device.getWidth() >> 1) - 20;
            int boxH = Device.getHeight() >> 2;
            int frame = 8;
            if (DCCafeSudoku.campaign.facesLeft(playerIndex)) {
                boxX = 20;
                frame = 4;
            }
            if (messageKind == 2) {
                graphics.setColor(13591605);
            } else {
                graphics.setColor(8507189);
            }
            graphics.fillRect(boxX, boxY, boxW, boxH);
            Background.drawFrame(graphics, boxX, boxY, boxW, boxH, frame);
            graphics.setColor(0);
            // The text is centred in the box: a 100 pixel box and a 60 pixel string give an x
            // offset of 20.
            int textX = boxX + (boxW - messageFont.stringWidth(messageText) >> 1);
            int textY = boxY + (boxH - messageFont.getHeight() >> 1);
            messageFont.drawString(graphics, messageText, textX, textY, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void paintScreenImpl(Graphics graphics) {
        int panelWidth = widgets[screenId].width;
        int panelHeight = widgets[screenId].height;
        int panelX = Device.getWidth() - panelWidth >> 1;
        int panelY = Device.getHeight() - panelHeight >> 1;

        // The main list sits below the logo with 20 pixels between them.
        if (screenId == 74) {
            graphics.drawImage(DCCafeSudoku.logoImage, Device.getWidth() >> 1, 4, Graphics.TOP | Graphics.HCENTER);
            panelY = DCCafeSudoku.logoImage.getHeight() + 10 + 10;
        }

        // While growing, both sides shrink by slideOffset around the panel centre, to no less than
        // 5 pixels. A 180x190 panel at offset 90 is drawn 90x100, with no content.
        if (slideOffset != 0) {
            int centreX = Device.getWidth() >> 1;
            int centreY = panelY + (panelHeight >> 1);
            panelHeight = Math.max(panelHeight - slideOffset, 5);
            panelY = centreY - (panelHeight >> 1);
            panelWidth = Math.max(panelWidth - slideOffset, 5);
            panelX = centreX - (panelWidth >> 1);
        }

        drawPanel(graphics, panelX, panelY, panelWidth, panelHeight, 0);
        if (slideOffset == 0) {
            widgets[screenId].paint(graphics, panelX, panelY);
        }
    }

    /**
     * Panels here sit 5 pixels above the bottom bar. Shrinking keeps the bottom edge fixed and
     * moves the top down.
     */
    private void paintSlidingImpl(Graphics graphics) {
        int panelWidth = widgets[screenId].width;
        int panelHeight = widgets[screenId].height;
        int panelX = Device.getWidth() - panelWidth >> 1;
        int panelY = Device.getHeight() - Device.getBarHeight() - panelHeight - 5;

        if (slideOffset != 0) {
            int oldHeight = panelHeight;
            panelHeight = Math.max(panelHeight - slideOffset, 5);
            panelY = panelY + oldHeight - panelHeight;
            panelWidth = Math.max(panelWidth - slideOffset, 5);
        }

        paintHeaderImpl(graphics);

        // Sprite 239 shows the list's label frame at the panel's right edge, with the two arrow
        // sprites on either side of it.
        if (screenId >= 11 && screenId <= 15) {
            int index = screenId - 11;
            int labelX = panelX + panelWidth;
            sprites[239].setFrame(index);
            sprites[239].paint(graphics, labelX, panelY - 3);
            int arrowLeftX = labelX - sprites[239].getAnchorX();
            int arrowY = panelY - 3 - sprites[239].getAnchorY() + (sprites[239].getHeight() >> 1);
            sprites[251].paint(graphics, arrowLeftX, arrowY);
            int arrowRightX = arrowLeftX + sprites[239].getWidth();
            sprites[252].paint(graphics, arrowRightX, arrowY);
        }

        // Both lists are drawn while sliding. With a 240 pixel screen, panelX 30 and slideX 210,
        // the old list is at 30 and the new one at 240. At slideX 0 they are at -180 and 30.
        if (slideDirection == -1) {
            drawPanel(graphics, panelX - (Device.getWidth() - panelX - slideX), panelY, panelWidth, panelHeight, 0);
            widgets[slideFromScreen].paint(graphics, panelX - (Device.getWidth() - panelX - slideX), panelY);
            drawPanel(graphics, panelX + slideX, panelY, panelWidth, panelHeight, 0);
            widgets[screenId].paint(graphics, panelX + slideX, panelY);
            return;
        }
        if (slideDirection == 1) {
            drawPanel(graphics, panelX + (Device.getWidth() - panelX - slideX), panelY, panelWidth, panelHeight, 0);
            widgets[slideFromScreen].paint(graphics, panelX + (Device.getWidth() - panelX - slideX), panelY);
            drawPanel(graphics, panelX - slideX, panelY, panelWidth, panelHeight, 0);
            widgets[screenId].paint(graphics, panelX - slideX, panelY);
            return;
        }
        drawPanel(graphics, panelX, panelY, panelWidth, panelHeight, 0);
        if (slideOffset == 0) {
            widgets[screenId].paint(graphics, panelX, panelY);
        }
    }

    /**
     * The quiz screens 0 to 8, which paint over the map.
     */
    private static boolean isMenuScreen(int id) {
        if (id >= 0 && id <= 8) {
            return true;
        }
        return false;
    }

    /**
     * The view is the map centre. Its window is clamped to the map's pixel size of mapWidth * 24
     * by mapHeight * 12. For example, a view x of 600 on a 240 pixel screen gives left 480.
     */
    public final void paintBoard(Graphics graphics, boolean showBack) {
        int screenW = Device.getWidth();
        int screenH = Device.getHeight();
        int left = Background.fromFixed(viewX) - (screenW >> 1);
        int top = Background.fromFixed(viewY) - (screenH >> 1);
        int clampX = Math.min(Math.max(left, 0), DCCafeSudoku.campaign.mapWidth * 24 - screenW);
        int clampY = Math.min(Math.max(top, 0), DCCafeSudoku.campaign.mapHeight * 12 - screenH);
        DCCafeSudoku.campaign.mapView.paint(graphics, 0, 0, screenW, screenH, clampX, clampY);
        int[][] tiles = DCCafeSudoku.campaign.tileData;
        for (int i = 0; i < 110; i++) {
            int[] tile;
            if ((tile = tiles[i])[0] != 0) {
                int spriteIndex = SpriteMap.spriteIndexFor(tile[0]);
                Sprite sprite;
                if ((sprite = sprites[spriteIndex]) != null) {
                    // Tiles are culled against the screen using the sprite anchor and size. The
                    // players on a tile are drawn even when its sprite is culled.
                    int drawY = tile[2] - clampY;
                    int drawX;
                    if ((drawX = tile[1] - clampX) - sprite.getAnchorX() < screenW
                            && drawY - sprite.getAnchorY() < screenH
                            && drawX - sprite.getAnchorX() > -sprite.getWidth()
                            && drawY - sprite.getAnchorY() > -sprite.getHeight()) {
                        sprite.paint(graphics, drawX, drawY);
                    }
                    switch (tile[0]) {
                        case 1:
                        case 2:
                        case 3:
                        case 45:
                        case 46:
                        case 47:
                            // Players are drawn on the tile whose index equals their seat field.
                            // Tiles 45..47 pass true as the first flag, and the highlighted player
                            // is the one chosen on screen 1002.
                            for (int k = 0; k < DCCafeSudoku.campaign.memberCount; k++) {
                                PlayerProfile player;
                                if ((player = DCCafeSudoku.campaign.getPlayer(k)).seat == i) {
                                    player.draw(graphics, drawX, drawY,
                                        tile[0] == 45 || tile[0] == 46 || tile[0] == 47,
                                        screenId == 1002 && k == playerIndex, false);
                                }
                            }
                            break;

                        case 18:
                        case 19:
                        case 20:
                            {
                                // Each tile of type 18..20 has two overlay slots, tileStates[2i]
                                // and [2i+1]. State 1 draws sprite 243, state 2 draws 244, and any
                                // other non-zero state draws 245. Slot positions come from the
                                // sprite's point data, starting getPointOffset() + 2 into it, with
                                // the slots 5 entries apart.
                                short[] points = sprite.getPoints();
                                int pointIndex = sprite.getPointOffset();
                                pointIndex += 2;
                                int stateIndex = i << 1;
                                for (int j = 0; j < 2; j++) {
                                    if (tileStates[stateIndex] != 0) {
                                        Sprite overlaySprite = sprites[245];
                                        switch (tileStates[stateIndex]) {
                                            case 1:
                                                overlaySprite = sprites[243];
                                                break;
                                            case 2:
                                                overlaySprite = sprites[244];
                                                break;
                                            default:
                                                break;
                                        }
                                        int overlayY = drawY + points[pointIndex + 1];
                                        int overlayX;
                                        if ((overlayX = drawX + points[pointIndex]) - overlaySprite.getAnchorX() < screenW
                                                && overlayY - overlaySprite.getAnchorY() < screenH
                                                && overlayX - overlaySprite.getAnchorX() > -overlaySprite.getWidth()
                                                && overlayY - overlaySprite.getAnchorY() > -overlaySprite.getHeight()) {
                                            overlaySprite.paint(graphics, overlayX, overlayY);
                                        }
                                    }
                                    stateIndex++;
                                    pointIndex += 5;
                                }
                                break;
                            }

                        default:
                            break;
                    }
                }
            }
        }
        // The tiled background covers the whole screen, painted after the map.
        if (showBack) {
            for (int x = 0; x < Device.getWidth(); x += tileImage.getWidth()) {
                for (int y = 0; y < Device.getHeight(); y += tileImage.getHeight()) {
                    graphics.drawImage(tileImage, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    private void paintHeaderImpl(Graphics graphics) {
        int onWardrobe = screenId >= 11 && screenId <= 15 ? 1 : 0;
        int hudX = Device.getWidth() / 5 - slideOffset;
        int hudY;
        // The shift binds last: (320 - 20 + 80) >> 2 = 95 for a 40 pixel avatar. With barHeight
        // 25, barY is 95 - 25 - 5 = 65.
        int barY = (hudY = Device.getHeight() - Device.getBarHeight() + (DCCafeSudoku.profile.getSpriteHeight() << 1) >> 2) - barHeight - 5;
        if (slideOffset > 0 && showBackdrop) {
            paintBackdrop(graphics);
            showBackdrop = false;
        }
        if (slideOffset <= 0 && !showBackdrop) {
            showBackdrop = true;
        }
        // The background fill gets shorter by twice slideOffset while a list grows in.
        Form.fillBox(graphics, 0, 0, Device.getWidth(), Device.getHeight() - (slideOffset << 1), 12285730, 10699793, 4);
        graphics.setColor(196, 119, 35);
        graphics.fillRect(0, hudY - barHeight, Device.getWidth(), 3);
        graphics.fillRect(0, barY, Device.getWidth(), barHeight - 5);
        // The avatar with its stand is shown only on the wardrobe lists and the setup screen 16.
        if (onWardrobe != 0 || screenId == 16) {
            sprites[3].paint(graphics, hudX, hudY);
            DCCafeSudoku.profile.draw(graphics, hudX, hudY, false, false, true);
        }
    }

    private void drawPanel(Graphics graphics, int x, int y, int w, int h, int frame) {
        // Quiz panels use one colour pair and all other panels another.
        if (isMenuScreen(screenId)) {
            Form.fillBox(graphics, x, y, w, h, 16043373, 16051417, 4);
        } else {
            Form.fillBox(graphics, x, y, w, h, 10397814, 12632627, 4);
        }
        Background.drawFrame(graphics, x, y, w, h, frame);
    }

    private void paintMenuBarImpl(Graphics graphics) {
        // menuOffset moves 10 pixels per paint, down (out of view) while a panel screen is open
        // and up (into view) on the map views. barY adds it to the bar's resting position 35
        // pixels above the screen bottom.
        DCCafeSudoku.prepareFrame();
        if (screenId >= 1000 && menuOffset > 0) {
            menuOffset -= 10;
        } else if (screenId < 1000 && menuOffset < menuHeight) {
            menuOffset += 10;
        }

        int widgetWidth = menuWidgets[selectedIndex].width;
        int widgetHeight = menuWidgets[selectedIndex].totalHeight;
        int x = Device.getWidth() - widgetWidth >> 1;
        int barY = Device.getHeight() - 35 - widgetHeight + menuOffset;

        Background.drawFrame(graphics, x, barY, widgetWidth, menuWidgets[selectedIndex].totalHeight, 0);
        menuWidgets[selectedIndex].paint(graphics, x, barY);

        sprites[251].paint(graphics, x - 2, barY + (widgetHeight >> 1));
        sprites[252].paint(graphics, x + widgetWidth + 2, barY + (widgetHeight >> 1));

        if (screenId != 1002) {
            sprites[250].paint(graphics, x + (widgetWidth >> 1), barY - 2);
            sprites[249].paint(graphics, x + (widgetWidth >> 1), barY + widgetHeight + 2);
        }

        if (screenId == 1002) {
            return;
        }

        sprites[250].paint(graphics, x + (widgetWidth >> 1), barY - 2);
        sprites[249].paint(graphics, x + (widgetWidth >> 1), barY + widgetHeight + 2);
    }

    /**
     * Only sprites loaded from the wanted state are dropped and returned to state 0. The cached
     * images are cleared, so step 1 of advanceLoad and buildInfoScreen load them again.
     */
    public final void releaseImages() {
        for (int i = 0; i < sprites.length; i++) {
            if (spriteFlags[i] == 2 && sprites[i] != null) {
                sprites[i] = null;
                spriteFlags[i] = 0;
            }
        }
        tileImage = null;
        bgImage = null;
        iconImage = null;
    }

    /**
     * Also true for -1, so the overlay stays hidden while no screen is set.
     */
    public final boolean isMenuActive() {
        if (screenId < 1000) {
            return true;
        }
        return false;
    }

    /**
     * lastVisitDay holds a day number, and 0 means unset: it is filled with today and no message is
     * shown. When the day differs and findTopic matches the difference, screen 65 replaces the
     * pending switch to 1001, and its action leads back there. When nothing matches, the old day
     * stays, so the difference keeps growing.
     */
    private void checkDayChange() {
        if (DCCafeSudoku.profile.isRegistered()) {
            if (DCCafeSudoku.profile.lastVisitDay == 0) {
                DCCafeSudoku.profile.lastVisitDay = getDayNumber();
            }
            int topicId;
            if (DCCafeSudoku.profile.lastVisitDay != getDayNumber()
                    && (topicId = Background.findTopic(getDayNumber() - DCCafeSudoku.profile.lastVisitDay)) != -1) {
                String message = Device.formatString(Device.getString(271), new String[]{Device.getString(topicId)});
                widgets[65].setItem(0, 1, message, null, 0);
                widgets[65].setSize(contentWidth, contentHeight);
                nextScreen = 65;
                DCCafeSudoku.profile.lastVisitDay = getDayNumber();
            }
        }
    }

    /**
     * Picks one of three effects from the random value modulo 3, and does nothing when sound is
     * disabled.
     */
    public static void playRandomEffect() {
        if (!DCCafeSudoku.soundDisabled) {
            int effect = 65538;
            int choice;
            if ((choice = Background.nextRandom() % 3) == 1) {
                effect = 65539;
            } else if (choice == 2) {
                effect = 65540;
            }
            Device.selectSound(effect, -1);
            Device.playSound();
        }
    }

    /**
     * Whole days since the epoch in UTC, for example 172,800,000 ms gives day 2.
     */
    public static int getDayNumber() {
        return (int) (System.currentTimeMillis() / 86400000L);
    }

    /**
     * leaderBoardIndex maps "0".."size-1" to keys of leaderBoards, and each entry's "tl" is the
     * row title. Row value 512 makes screen 91 open prompt 13 with the focused row.
     */
    public final void buildRankingList(Hashtable leaderBoards, Hashtable leaderBoardIndex) {
        int size = leaderBoardIndex.size();
        widgets[91] = new Form();
        widgets[91].setLayout(0, size, 0);
        widgets[91].addLabel(Device.getString(252), null, 1);
        for (int i = 0; i < size; i++) {
            Hashtable entry = (Hashtable) leaderBoards.get(leaderBoardIndex.get(new StringBuffer().append("").append(i).toString()));
            widgets[91].setItem(i, 0, (String) entry.get("tl"), null, 512);
        }
        widgets[91].setSoftKeyMode(0, 0);
        widgets[91].setSoftKeyMode(5, 1);
        widgets[91].setSize(contentWidth, contentHeight);
    }

    /**
     * Row 0 of "td" holds the column names and the rank column is the one named "rank". The layout
     * reserves one extra row for the "...", which appears at most once.
     */
    public final void buildScoreTable(Hashtable boards, String boardId) {
        Hashtable table;
        String[][] rows = (String[][]) (table = (Hashtable) boards.get(boardId)).get("td");
        widgets[92] = new Form();
        widgets[92].setLayout(1, rows.length + 1, 0);
        widgets[92].addLabel((String) table.get("tl"), null, 1);
        int rankColumn = -1;
        for (int i = 0; i < rows[0].length; i++) {
            if (rows[0][i].equals("rank")) {
                rankColumn = i;
                break;
            }
        }
        int lastRank = 1;
        int lineIndex = 0;
        int ellipsisShown = 0;
        for (int r = 1; r < rows.length; r++) {
            String line = "";
            // The rank gets ". ", the second-last column ": ", the last nothing and the others a
            // space. A row {"3", "Player", "1200"} with rank in column 0 becomes "3. Player:
            // 1200".
            for (int c = 0; c < rows[r].length; c++) {
                if (c == rankColumn) {
                    line = new StringBuffer().append(line).append(rows[r][c]).append(". ").toString();
                } else if (c == rows[r].length - 2) {
                    line = new StringBuffer().append(line).append(rows[r][c]).append(": ").toString();
                } else if (c == rows[r].length - 1) {
                    line = new StringBuffer().append(line).append(rows[r][c]).toString();
                } else {
                    line = new StringBuffer().append(line).append(rows[r][c]).append(" ").toString();
                }
            }
            if (rankColumn > -1 && ellipsisShown == 0) {
                int parsed;
                // "..." is inserted once, before the first rank that jumps by more than one. Ranks
                // 1, 2, 7 give it before 7, and a first row ranked 5 gets it at the top. A rank
                // that is not a number makes parseInt throw.
                if ((parsed = Integer.parseInt(rows[r][rankColumn])) > lastRank + 1) {
                    widgets[92].setItem(lineIndex++, 1, "...", null, 0);
                    ellipsisShown = 1;
                }
                lastRank = parsed;
            }
            widgets[92].setItem(lineIndex++, 1, line, null, 0);
        }
        widgets[92].setSoftKeyMode(5, 1);
        widgets[92].setSize(contentWidth, contentHeight);
    }

    /**
     * Screen 82 shows name, rank, score and coins, and a closing line by outcome. Outcome 0 gives
     * mode 30 (to 93) in slot 0, outcomes 1 and 2 give mode 12 (to 97), and outcome 3 gives no
     * slot 0 action.
     */
    public final void buildStatsPanel() {
        widgets[82] = new Form();
        widgets[82].setLayout(1, 5, 0);

        widgets[82].addLabel(Device.getString(286), null, 1);

        String header = Device.formatString(Device.getString(288), new String[]{DCCafeSudoku.profile.playerName});
        widgets[82].setItem(0, 1, header, null, 0);

        String rankText;
        // Rank labels shorter than 4 characters are replaced by string 303.
        if (DCCafeSudoku.getRankLabel().length() >= 4) {
            rankText = Device.formatString(Device.getString(289),
                new String[]{new StringBuffer().append("").append(DCCafeSudoku.getRankLabel()).toString()});
        } else {
            rankText = Device.formatString(Device.getString(289), new String[]{Device.getString(303)});
        }
        widgets[82].setItem(1, 1, rankText, null, 0);

        String scoreText = Device.formatString(Device.getString(290),
            new String[]{new StringBuffer().append("").append(DCCafeSudoku.profile.getTotalScore()).toString()});
        widgets[82].setItem(2, 1, scoreText, null, 0);

        String coinText = Device.formatString(Device.getString(291),
            new String[]{new StringBuffer().append("").append(DCCafeSudoku.profile.getCoinTotal()).toString()});
        widgets[82].setItem(3, 1, coinText, null, 0);

        switch (DCCafeSudoku.getOutcome()) {
            case 0:
                widgets[82].setItem(4, 1, new StringBuffer().append("\\n").append(Device.getString(292)).toString(), null, 0);
                widgets[82].setSoftKeyMode(30, 0);
                break;
            case 1:
            case 2:
                widgets[82].setItem(4, 1, new StringBuffer().append("\\n").append(Device.getString(293)).toString(), null, 0);
                widgets[82].setSoftKeyMode(12, 0);
                break;
            case 3:
                widgets[82].setItem(4, 1, new StringBuffer().append("\\n").append(Device.getString(294)).toString(), null, 0);
                break;
            default:
                break;
        }

        widgets[82].setSoftKeyMode(5, 1);
        widgets[82].setSize(contentWidth, contentHeight);
    }

    /**
     * Enters the current screen again, which resets and prepares its form and rebuilds commands
     * for map views.
     */
    public final void refreshScreen() {
        if (screenId != -1) {
            switchScreen(screenId);
        }
    }

    /**
     * Resets the profile before setting the name, so the new name is kept. Map view 1004 then
     * pauses 4000 ms only when the name came from screen 90.
     */
    private void submitPlayerName(String name) {
        DCCafeSudoku.profile.resetProfile(true);
        DCCafeSudoku.profile.playerName = name;
        buildWardrobeLists();
        nextScreen = 1004;
    }

    /**
     * Ignored when already paused, pausing, or with no screen. Any camera transition is cancelled,
     * and mode 15 on screen 99 restores savedScreen.
     */
    public final void pauseGame() {
        if (screenId != 99 && screenId != -1 && nextScreen != 99) {
            transitioning = false;
            savedScreen = screenId;
            nextScreen = 99;
        }
    }

    /**
     * Drawn once when a wardrobe list starts growing in: map, tiled background, then an empty
     * frame of the full panel size.
     */
    private void paintBackdrop(Graphics graphics) {
        paintBoard(graphics, true);
        int x = Device.getWidth() - contentWidth >> 1;
        int y = Device.getHeight() - contentHeight >> 1;
        Form.fillBox(graphics, x, y, contentWidth, contentHeight, 10397814, 12632627, 4);
        Background.drawFrame(graphics, x, y, contentWidth, contentHeight, 0);
    }

    /**
     * While changes wait to be sent, every prompt except 5 is deferred. Screen 101 is shown
     * instead, and its back action returns to deferredScreen.
     */
    private void openPrompt(int targetIndex) {
        if (DCCafeSudoku.unsentChanges && targetIndex != 5) {
            deferredScreen = screenId;
            nextScreen = 101;
            return;
        }
        pendingState = targetIndex;
    }

    /**
     * Drops all forms. buildScreen and createMenuItems must run again before update or paint,
     * since both use these arrays.
     */
    public final void resetCaches() {
        menuLabels = null;
        menuWidgets = null;
        widgets = new Form[108];
    }

    /**
     * Keeps playerIndex valid after the member count drops. With limit 2, index 3 becomes 0 and
     * index 1 stays.
     */
    public final void resetIndexIfPast(int limit) {
        if (playerIndex >= limit) {
            playerIndex = 0;
        }
    }
}
