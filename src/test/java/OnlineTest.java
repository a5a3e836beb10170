/*
 * Runs the program's online flows end to end. Before each test a server is started,
 * ServiceRequest.serviceUrl is pointed at its port, and the program makes a first start; the test
 * then feeds keys through PortalTest's helpers and runs frames until DCCafeSudoku.request ends.
 * The helpers chain into the usual path: goOnline registers and connects, createCafe opens a cafe,
 * and cafeMenu and syncFromStatus reach the cafe's panels. otherPlayer acts as a second phone by
 * sending its own requests straight to the server, with the shared ServerConnection ids cleared
 * and then restored. The screen ids asserted after each step are the checkpoints.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The online jobs, each run from the program's start against the stand-in server. */
public class OnlineTest {
    private static StubServer server;

    @BeforeClass
    public static void env() {
        PortalTest.env();
    }

    /** A fresh server with no accounts, and a first start of the program. */
    @Before
    public void fresh() throws Exception {
        server = StubServer.start(0);
        // The URL takes the port the new server reports, so each test's requests reach the server
        // started for it.
        ServiceRequest.serviceUrl = "http://127.0.0.1:" + server.port() + "/services/adapter/1016/";
        // freshStart also zeroes the ServerConnection ids, so each test begins without an account.
        PortalTest.freshStart();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs frames until the request that the last key or state started has ended. */
    static void awaitRequest() {
        // Forty seconds bounds the wait; a request still set after that fails the assertion below.
        long end = System.currentTimeMillis() + 40000;
        while (DCCafeSudoku.request != null && System.currentTimeMillis() < end) {
            // Frames keep the program's loop running while the request works, and the sleep gives
            // it time between frames.
            PortalTest.frames(1);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
        // The failure text names the request's state, return code and finished flag, to show where
        // it stopped.
        assertNull("request still running", DCCafeSudoku.request == null ? null
                : DCCafeSudoku.request.state + " " + DCCafeSudoku.request.returnCode + " " + DCCafeSudoku.request.finished);
        // Twelve more frames, as press uses, let the screen that follows the request settle before
        // the caller asserts on it.
        PortalTest.frames(12);
    }

    /** Closes the message a failed request shows. */
    static void closeMessage() {
        long end = System.currentTimeMillis() + 40000;
        // A failed request stays in DCCafeSudoku.request with its message open, so this waits on
        // finished rather than on null. The request must be set when this is called.
        while (!DCCafeSudoku.request.finished && System.currentTimeMillis() < end) {
            PortalTest.frames(1);
        }
        // OK closes the message; awaitRequest then waits until the request is cleared.
        PortalTest.press(PortalTest.SOFT_LEFT);
        awaitRequest();
    }

    /** Registers "bob" and goes online from the players target: 22, 40, Yes. */
    static void goOnline() {
        // The name is typed as keypad presses, each space being the pause that ends one letter.
        goOnline("22 666 22");
    }

    static void goOnline(String name) {
        PortalTest.registerToMap(name);
        // DOWN moves from the map's start to the players target. Each left soft key then leads on:
        // to 22, to 40, and finally Yes, which sends the request.
        PortalTest.press(PortalTest.DOWN);
        PortalTest.press(PortalTest.SOFT_LEFT);
        assertEquals(22, PortalTest.screen());
        PortalTest.press(PortalTest.SOFT_LEFT);
        assertEquals(40, PortalTest.screen());
        PortalTest.press(PortalTest.SOFT_LEFT);
        awaitRequest();
    }

    /** Opens a cafe named "cafe" from the profile target: 76, 77, state 6 with createCafe. */
    static void createCafe() {
        createCafe("222 2 333 33");
    }

    static void createCafe(String name) {
        // LEFT picks the profile target.
        PortalTest.press(PortalTest.LEFT);
        PortalTest.press(PortalTest.SOFT_LEFT);
        assertEquals(76, PortalTest.screen());
        PortalTest.press(PortalTest.SOFT_LEFT);
        assertEquals(77, PortalTest.screen());
        PortalTest.typeKeys(name);
        // choose(1) moves from the name field to the row below and presses it, which sends the
        // request.
        PortalTest.choose(1);
        awaitRequest();
    }

    /** The cafe menu 68 from the map's first target (target 3 once a cafe is open). */
    static void cafeMenu() {
        PortalTest.frames(60);
        PortalTest.press(PortalTest.LEFT);
        PortalTest.press(PortalTest.SOFT_LEFT);
        assertEquals(68, PortalTest.screen());
    }

    /** From the cafe menu: the status panel 69, whose left soft key sends the avatar and fetches the cafe (state 5). */
    static void syncFromStatus() {
        // choose(2) moves down twice before FIRE.
        PortalTest.choose(2);
        assertEquals(69, PortalTest.screen());
        PortalTest.press(PortalTest.SOFT_LEFT);
        awaitRequest();
    }

    /** From the map's first target: the wardrobe, another first item, back; in a cafe 19 asks to send it. */
    static void changeOutfit() {
        PortalTest.frames(60);
        PortalTest.press(PortalTest.UP);
        PortalTest.press(PortalTest.SOFT_LEFT);
        assertEquals(11, PortalTest.screen());
        PortalTest.choose(1);
        PortalTest.press(PortalTest.SOFT_RIGHT);
        assertEquals(19, PortalTest.screen());
    }

    /** Another player joins (endpoint 4) or opens (9) a cafe through the server, as a second phone would. */
    static void otherPlayer(String name, int endpoint, String cafe) {
        // The second phone's requests must not carry bob's account. The three shared ids are kept,
        // zeroed for this request and put back afterwards, so the program goes on as bob.
        int cid = ServerConnection.cid, did = ServerConnection.did, aid = ServerConnection.aid;
        ServerConnection.cid = ServerConnection.did = ServerConnection.aid = 0;
        ServiceRequest r = new ServiceRequest();
        Hashtable p = new Hashtable();
        p.put("nm", name);
        p.put("cn", cafe);
        // A new profile for the name writes its state into the same parameters the endpoints read.
        new PlayerProfile(name, 0, true).writeState(p, true);
        // All three endpoints are queued on one request and run in order: 0 and 5 first, then the
        // join or open endpoint.
        r.queueEndpoint(0, p);
        r.queueEndpoint(5, p);
        r.queueEndpoint(endpoint, p);
        // connect returning 0 is taken as success. run is called on this thread, so the result is
        // there when it returns.
        assertEquals(0, r.connect());
        r.run();
        assertNotNull(r.getResult());
        ServerConnection.cid = cid;
        ServerConnection.did = did;
        ServerConnection.aid = aid;
    }

    static String pin() throws Exception {
        // Reflection reads DCCafeSudoku's private static pin, the PIN the program keeps for the
        // account.
        Field f = DCCafeSudoku.class.getDeclaredField("pin");
        f.setAccessible(true);
        return (String) f.get(null);
    }

    /** A fresh phone: Welcome, Log in (83) as "bob" with the digits as the PIN. */
    static void login(String digits) {
        // freshStart wipes the saved stores, so whatever the login brings back comes from the
        // server.
        PortalTest.freshStart();
        PortalTest.frames(150);
        PortalTest.press(PortalTest.SOFT_LEFT);
        PortalTest.choose(1);
        assertEquals(83, PortalTest.screen());
        PortalTest.typeKeys("22 666 22");
        // DOWN moves from the name field to the PIN field.
        PortalTest.press(PortalTest.DOWN);
        PortalTest.typeKeys(digits);
        // The caller then waits for the request or closes its message.
        PortalTest.choose(1);
    }

    @Test
    public void createAccountCafeAndMeetTheMembers() throws Exception {
        goOnline();
        // Going online gives a nonzero account id and game mode 0; in aTakenCafeNameIsNotSentAgain
        // a refused step leaves mode 1 instead.
        assertTrue(ServerConnection.aid != 0);
        assertEquals(0, DCCafeSudoku.gameMode);
        assertEquals(1001, PortalTest.screen());
        createCafe();
        assertEquals(1005, PortalTest.screen());
        assertTrue(DCCafeSudoku.campaign.isActive());
        assertEquals("cafe", DCCafeSudoku.campaign.cafeName);
        // The avatar read back with the default hat stays visible.
        assertEquals(0, DCCafeSudoku.profile.getSlot(0));
        assertEquals(Boolean.TRUE, PortalTest.field(DCCafeSudoku.profile, "visible"));
        // amy joins the cafe through the server only; bob's phone knows nothing of her until the
        // sync below.
        otherPlayer("amy", 4, "cafe");
        // The left soft key leaves 1005 for the map.
        PortalTest.press(PortalTest.SOFT_LEFT);
        cafeMenu();
        syncFromStatus();
        // A restart keeps the members: the quiz about amy, before any sync.
        DCCafeSudoku.start();
        // Clears the message 8 that a restart may show at random.
        PortalTest.passStartupMessage();
        assertEquals(2, DCCafeSudoku.campaign.memberCount);
        assertEquals("amy", DCCafeSudoku.campaign.getPlayerName(1));
        assertEquals(1001, PortalTest.screen());
        PortalTest.press(PortalTest.DOWN);
        PortalTest.press(PortalTest.SOFT_LEFT);
        assertEquals(1002, PortalTest.screen());
        PortalTest.press(PortalTest.RIGHT);
        PortalTest.press(PortalTest.SOFT_LEFT);
        PortalTest.frames(60);
        assertEquals(0, PortalTest.screen());
        PortalTest.press(PortalTest.SOFT_LEFT);
        assertEquals(5, PortalTest.screen());
        // A second "No" while the answer counts down is ignored.
        PortalTest.press(PortalTest.SOFT_RIGHT);
        PortalTest.press(PortalTest.SOFT_RIGHT);
        assertEquals(5, PortalTest.screen());
        // Answering runs the round to its result (2), whose OK returns to the cafe.
        boolean result = false;
        // At most forty answers; result records whether screen 2 came up on the way back to 1002.
        for (int i = 0; i < 40 && PortalTest.screen() != 1002; i++) {
            result |= PortalTest.screen() == 2;
            PortalTest.press(PortalTest.SOFT_LEFT);
            PortalTest.frames(40);
        }
        assertTrue(result);
        assertEquals(1002, PortalTest.screen());
    }

    @Test
    public void syncSendsTheOutfitAndALoginAfterAWrongPinBringsItBack() throws Exception {
        goOnline();
        createCafe();
        // Leaves 1005 for the map before the outfit is changed.
        PortalTest.press(PortalTest.SOFT_LEFT);
        int before = DCCafeSudoku.profile.getSlot(0);
        changeOutfit();
        // Yes on 19 sends the new outfit.
        PortalTest.press(PortalTest.SOFT_LEFT);
        awaitRequest();
        assertFalse(DCCafeSudoku.unsentChanges);
        int synced = DCCafeSudoku.profile.getSlot(0);
        assertTrue(synced != before);
        String pin = pin();
        // Only the first three digits of the PIN are typed, so the login is refused.
        login(pin.substring(0, 3));
        // Kept before the message closes, because closing clears DCCafeSudoku.request.
        ServiceRequest wrong = DCCafeSudoku.request;
        closeMessage();
        assertEquals("Wrong PIN", wrong.messageScreen.getText(0));
        assertEquals(83, PortalTest.screen());
        // The PIN field still holds the three digits, so typing the rest completes the PIN.
        PortalTest.press(PortalTest.DOWN);
        PortalTest.typeKeys(pin.substring(3));
        PortalTest.choose(1);
        awaitRequest();
        assertEquals("bob", DCCafeSudoku.profile.playerName);
        assertEquals(1004, PortalTest.screen());
        // The outfit sent earlier is what the server gives back.
        assertEquals(synced, DCCafeSudoku.profile.getSlot(0));
    }

    @Test
    public void listCafesJoinOneAndJoinByName() {
        goOnline();
        createCafe();
        // amy opens "dog" and cat opens "eel", so three cafes exist counting bob's.
        otherPlayer("amy", 9, "dog");
        otherPlayer("cat", 9, "eel");
        PortalTest.press(PortalTest.SOFT_LEFT);
        cafeMenu();
        syncFromStatus();
        assertEquals(3, DCCafeSudoku.screen.choices.length);
        PortalTest.press(PortalTest.SOFT_LEFT);
        assertEquals(68, PortalTest.screen());
        PortalTest.choose(3);
        assertEquals(67, PortalTest.screen());
        // FIRE joins the list's first entry, which the assertions show is "dog".
        PortalTest.press(PortalTest.FIRE);
        awaitRequest();
        assertEquals("dog", DCCafeSudoku.campaign.cafeName);
        assertEquals(2, DCCafeSudoku.campaign.memberCount);
        PortalTest.press(PortalTest.SOFT_LEFT);
        cafeMenu();
        PortalTest.choose(3);
        // The third menu row, then its second row, opens 89, joining by name.
        PortalTest.choose(2);
        assertEquals(89, PortalTest.screen());
        // "99" has no pause, so it is one letter. No cafe has that name, so the server's refusal
        // leaves the cafe as "dog".
        PortalTest.typeKeys("99");
        PortalTest.choose(1);
        closeMessage();
        assertEquals(89, PortalTest.screen());
        assertEquals("dog", DCCafeSudoku.campaign.cafeName);
        PortalTest.press(PortalTest.UP);
        // UP returns to the name field, and -8 removes that one letter before "eel" is typed.
        PortalTest.press(-8);
        PortalTest.typeKeys("33 33 555");
        PortalTest.choose(1);
        awaitRequest();
        assertEquals(1005, PortalTest.screen());
        assertEquals("eel", DCCafeSudoku.campaign.cafeName);
    }

    @Test
    public void statusTextPhoneAndPinValidation() throws Exception {
        goOnline();
        createCafe();
        PortalTest.press(PortalTest.SOFT_LEFT);
        PortalTest.frames(60);
        assertEquals(1001, PortalTest.screen());
        PortalTest.press(PortalTest.LEFT);
        PortalTest.press(PortalTest.SOFT_LEFT);
        assertEquals(68, PortalTest.screen());
        // FIRE on the first row opens 10. "44" adds a letter to the status text, and FIRE then
        // keeps it.
        PortalTest.press(PortalTest.FIRE);
        assertEquals(10, PortalTest.screen());
        PortalTest.typeKeys("44");
        PortalTest.press(PortalTest.FIRE);
        assertEquals(9, PortalTest.screen());
        assertTrue(DCCafeSudoku.messageChanged);
        // "44" typed in one burst is the single letter h.
        assertTrue(DCCafeSudoku.profile.message.endsWith("h"));
        PortalTest.press(PortalTest.SOFT_LEFT);
        PortalTest.choose(1);
        assertEquals(82, PortalTest.screen());
        PortalTest.press(PortalTest.SOFT_LEFT);
        assertEquals(93, PortalTest.screen());
        // Ten digits as the phone number lead to outcome 2 and screen 94.
        PortalTest.typeKeys("0123456789");
        PortalTest.choose(1);
        awaitRequest();
        assertEquals(2, DCCafeSudoku.getOutcome());
        assertEquals(94, PortalTest.screen());
        PortalTest.press(PortalTest.SOFT_LEFT);
        PortalTest.press(PortalTest.SOFT_LEFT);
        assertEquals(68, PortalTest.screen());
        PortalTest.choose(1);
        PortalTest.press(PortalTest.SOFT_LEFT);
        PortalTest.choose(1);
        assertEquals(96, PortalTest.screen());
        // The account's PIN on 96 gives outcome 3 and screen 95.
        PortalTest.typeKeys(pin());
        PortalTest.choose(1);
        awaitRequest();
        assertEquals(3, DCCafeSudoku.getOutcome());
        assertEquals(95, PortalTest.screen());
    }

    @Test
    public void leaderboardListAndOneBoard() throws Exception {
        goOnline();
        createCafe();
        PortalTest.press(PortalTest.SOFT_LEFT);
        PortalTest.frames(60);
        // bob wins and syncs; then a second phone registers amy, who joins "cafe", wins and syncs
        // too.
        int[] bob = winGame();
        sendChanges();
        secondPhone();
        int[] amy = winGame();
        sendChanges();
        // The cafe's elapsed value is the sum of both players' points.
        assertEquals(bob[0] + amy[0], DCCafeSudoku.campaign.getElapsed());
        // amy ranks 2 of 2 only if she scored fewer points than bob, so a tie ranks her first.
        assertEquals((amy[0] < bob[0] ? 2 : 1) + " / 2", DCCafeSudoku.getRankLabel());
        PortalTest.press(PortalTest.SOFT_LEFT);
        PortalTest.choose(2);
        awaitRequest();
        assertEquals(91, PortalTest.screen());
        PortalTest.press(PortalTest.FIRE);
        awaitRequest();
        assertEquals(92, PortalTest.screen());
        // The first board lists each player's points.
        assertRows(": " + bob[0], ": " + amy[0]);
        PortalTest.press(PortalTest.SOFT_RIGHT);
        assertEquals(91, PortalTest.screen());
        PortalTest.choose(1);
        awaitRequest();
        // The board on row 1 shows seconds as minutes and two-digit seconds: 75 gives "1:15", 65
        // gives "1:05".
        assertRows(": " + bob[1] / 60 + ":" + (bob[1] % 60 < 10 ? "0" : "") + bob[1] % 60,
                ": " + amy[1] / 60 + ":" + (amy[1] % 60 < 10 ? "0" : "") + amy[1] % 60);
    }

    @Test
    public void playerSearchShowsTheFoundPlayer() {
        goOnline();
        createCafe();
        otherPlayer("amy", 9, "dog");
        PortalTest.press(PortalTest.SOFT_LEFT);
        cafeMenu();
        PortalTest.choose(4);
        assertEquals(66, PortalTest.screen());
        // "2 6" is the start of the keys amy's name is typed with in secondPhone. That search
        // fails and its message is closed.
        PortalTest.typeKeys("2 6");
        PortalTest.choose(1);
        closeMessage();
        assertEquals(66, PortalTest.screen());
        // The field keeps "2 6", and "999" completes amy's keys, so the search finds her and opens
        // 100.
        PortalTest.typeKeys("999");
        PortalTest.choose(1);
        awaitRequest();
        assertEquals(100, PortalTest.screen());
    }

    @Test
    public void joiningAnyCafeTakesAnotherPlayersCafe() {
        goOnline();
        createCafe();
        otherPlayer("amy", 9, "dog");
        PortalTest.press(PortalTest.SOFT_LEFT);
        cafeMenu();
        PortalTest.choose(3);
        assertEquals(67, PortalTest.screen());
        // Pressing the row below joins a cafe; with amy's "dog" the only other cafe, that is the
        // one joined.
        PortalTest.choose(1);
        awaitRequest();
        assertEquals(1005, PortalTest.screen());
        assertEquals("dog", DCCafeSudoku.campaign.cafeName);
    }

    @Test
    public void changesNotSentPromptSendsThem() {
        goOnline();
        createCafe();
        PortalTest.press(PortalTest.SOFT_LEFT);
        changeOutfit();
        // Declining on 19 keeps the outfit unsent, and the flag stays set through the 150 frames.
        PortalTest.press(PortalTest.SOFT_RIGHT);
        PortalTest.frames(150);
        assertTrue(DCCafeSudoku.unsentChanges);
        cafeMenu();
        PortalTest.choose(3);
        // With changes unsent, the third menu row first asks to send them (101), and OK syncs.
        assertEquals(101, PortalTest.screen());
        PortalTest.press(PortalTest.SOFT_LEFT);
        awaitRequest();
        assertFalse(DCCafeSudoku.unsentChanges);
    }

    /** Whether the request's message box is on screen: its frame's inner line at its left edge. */
    static boolean messageShown() {
        // The frame is painted into an offscreen image of the device's size, and one pixel is read
        // just left of the content column at mid-height.
        Image img = Image.createImage(Device.getWidth(), Device.getHeight());
        DCCafeSudoku.paintFrame(img.getGraphics());
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, (Device.getWidth() - GameScreen.contentWidth) / 2 - 1, Device.getHeight() / 2, 1, 1);
        // Alpha is masked off before the color is compared.
        return (rgb[0] & 0xffffff) == 5463089;
    }

    /** From the cafe map to Trophies (85), then Leaderboards: state 12. */
    static void leaderboards() {
        // Leaves 1005; UP and RIGHT then reach the trophies target.
        PortalTest.press(PortalTest.SOFT_LEFT);
        PortalTest.frames(60);
        PortalTest.press(PortalTest.UP);
        PortalTest.press(PortalTest.RIGHT);
        PortalTest.press(PortalTest.SOFT_LEFT);
        assertEquals(85, PortalTest.screen());
        // choose(2) starts the leaderboards request, which the callers wait for or cancel.
        PortalTest.choose(2);
    }

    @Test
    public void failedRequestShowsItsMessageAtOnce() throws Exception {
        goOnline();
        createCafe();
        // With the server stopped, the request's read fails.
        server.stop();
        leaderboards();
        ServiceRequest r = DCCafeSudoku.request;
        while (!r.finished) {
            PortalTest.frames(1);
        }
        // One frame after the request ends is enough for its message to be painted.
        PortalTest.frames(1);
        assertTrue(messageShown());
        assertEquals(ServiceRequest.STATE_ERROR_READING, r.state);
        PortalTest.press(PortalTest.SOFT_LEFT);
        // OK closes the message and clears the request, back on 85.
        assertNull(DCCafeSudoku.request);
        assertEquals(85, PortalTest.screen());
        // A new server and URL let the same row succeed afterwards.
        server = StubServer.start(0);
        ServiceRequest.serviceUrl = "http://127.0.0.1:" + server.port() + "/services/adapter/1016/";
        PortalTest.choose(2);
        awaitRequest();
        assertEquals(91, PortalTest.screen());
    }

    @Test
    public void cancelOfAFrozenRequestShowsAtOnce() throws Exception {
        goOnline();
        createCafe();
        // Holding the server's monitor keeps the request frozen until the block ends. SOFT_RIGHT
        // cancels it, and the message must show within three seconds.
        synchronized (server) {
            leaderboards();
            PortalTest.press(PortalTest.SOFT_RIGHT);
            for (long end = System.currentTimeMillis() + 3000; !messageShown() && System.currentTimeMillis() < end; ) {
                PortalTest.frames(1);
                Thread.sleep(20);
            }
            assertTrue(messageShown());
            assertEquals(ServiceRequest.STATE_CANCEL, DCCafeSudoku.request.state);
        }
        // With the monitor released, OK closes the message and clears the request.
        PortalTest.press(PortalTest.SOFT_LEFT);
        assertNull(DCCafeSudoku.request);
        assertEquals(85, PortalTest.screen());
    }

    @Test
    public void newLookFromOutsideACafeIsSentWhenGoingOnline() throws Exception {
        goOnline();
        // Outside a cafe, DOWN reaches the wardrobe target from the map.
        PortalTest.press(PortalTest.DOWN);
        PortalTest.press(PortalTest.SOFT_LEFT);
        assertEquals(11, PortalTest.screen());
        PortalTest.choose(1);
        int cap = DCCafeSudoku.profile.getSlot(0);
        // Leaving the wardrobe here opens 20, whose Yes sends the new look and leaves the program
        // online in mode 0.
        PortalTest.press(PortalTest.SOFT_RIGHT);
        assertEquals(20, PortalTest.screen());
        PortalTest.press(PortalTest.SOFT_LEFT);
        awaitRequest();
        assertEquals(0, DCCafeSudoku.gameMode);
        // A fresh phone logging in with the PIN gets the same cap back.
        login(pin());
        awaitRequest();
        assertEquals(cap, DCCafeSudoku.profile.getSlot(0));
    }

    @Test
    public void aTakenCafeNameIsNotSentAgain() {
        // amy takes "cafe" before bob has an account.
        otherPlayer("amy", 9, "cafe");
        goOnline();
        PortalTest.press(PortalTest.LEFT);
        PortalTest.press(PortalTest.SOFT_LEFT);
        PortalTest.press(PortalTest.SOFT_LEFT);
        assertEquals(77, PortalTest.screen());
        PortalTest.typeKeys("222 2 333 33");
        PortalTest.choose(1);
        // Closing the refusal leaves the program offline, in mode 1.
        closeMessage();
        assertEquals(1, DCCafeSudoku.gameMode);
        PortalTest.press(PortalTest.LEFT);
        PortalTest.press(PortalTest.SOFT_LEFT);
        // The second profile row opens 40 to go online again. That request does not resend "cafe",
        // so it succeeds and no cafe is active.
        PortalTest.choose(2);
        assertEquals(40, PortalTest.screen());
        PortalTest.press(PortalTest.SOFT_LEFT);
        awaitRequest();
        assertEquals(0, DCCafeSudoku.gameMode);
        assertFalse(DCCafeSudoku.campaign.isActive());
    }

    @Test
    public void syncKeepsTheCafesStars() throws Exception {
        // Goals low enough that one won game (some 100 points) passes the first star.
        int[] goals = GameScreen.stageGoals;
        // stageGoals is a static other tests read, so the finally puts it back.
        GameScreen.stageGoals = new int[]{0, 100, 1000, 2000, 3000};
        try {
            goOnline();
            createCafe();
            PortalTest.press(PortalTest.SOFT_LEFT);
            PortalTest.frames(60);
            winGame();
            // These goals give 2 stars; spent is the playing time above baseTime, and both must
            // come through the sync unchanged.
            int stars = DCCafeSudoku.campaign.starCount;
            int spent = DCCafeSudoku.campaign.getElapsed() - DCCafeSudoku.campaign.baseTime;
            assertEquals(2, stars);
            sendChanges();
            assertEquals(stars, DCCafeSudoku.campaign.starCount);
            assertEquals(spent, DCCafeSudoku.campaign.getElapsed() - DCCafeSudoku.campaign.baseTime);
        } finally {
            GameScreen.stageGoals = goals;
        }
    }

    @Test
    public void touchCancelsTheLoadingScreenAndClosesItsMessage() {
        goOnline();
        createCafe();
        leaderboards();
        // Taps go through a new DCCafeSudoku.Screen: the bottom right corner cancels the loading
        // request, then the bottom left closes its message.
        DCCafeSudoku.Screen canvas = new DCCafeSudoku.Screen();
        canvas.pointerPressed(Device.getWidth() - 10, Device.getHeight() - 5);
        long end = System.currentTimeMillis() + 10000;
        while (!DCCafeSudoku.request.finished && System.currentTimeMillis() < end) {
            PortalTest.frames(1);
        }
        assertEquals(ServiceRequest.STATE_CANCEL, DCCafeSudoku.request.state);
        canvas.pointerPressed(10, Device.getHeight() - 5);
        awaitRequest();
        assertEquals(85, PortalTest.screen());
    }

    /** From the map's play target: a level 1 game won and left; the points and seconds it scored. */
    static int[] winGame() throws Exception {
        PortalTest.press(PortalTest.SOFT_LEFT);
        // Plays row 1 of the game menu to a win.
        PortalTest.winGame(1);
        // Points are read from the game's private fields, and playTime in milliseconds becomes
        // whole seconds, so 75999 gives 75.
        int[] score = {((Integer) PortalTest.field(DCCafeSudoku.sudoku, "pointsAwarded")).intValue(),
                ((Integer) PortalTest.field(DCCafeSudoku.sudoku, "playTime")).intValue() / 1000};
        PortalTest.press(PortalTest.SOFT_RIGHT);
        PortalTest.frames(30);
        assertEquals(1001, PortalTest.screen());
        return score;
    }

    /** Trophies, Leaderboards: the portal asks to send the changes first (101), and OK syncs. */
    static void sendChanges() {
        // RIGHT reaches the trophies target from the map's play target.
        PortalTest.press(PortalTest.RIGHT);
        PortalTest.press(PortalTest.SOFT_LEFT);
        assertEquals(85, PortalTest.screen());
        PortalTest.choose(2);
        // Unsent changes make the leaderboards row ask to send them first (101).
        assertEquals(101, PortalTest.screen());
        PortalTest.press(PortalTest.SOFT_LEFT);
        awaitRequest();
        assertEquals(1001, PortalTest.screen());
        assertFalse(DCCafeSudoku.unsentChanges);
    }

    /**
     * A second phone: a first start, registration as "amy", online, a cafe of her own ("eel") and
     * from there joining "cafe" from the list.
     */
    static void secondPhone() {
        // The local stores are wiped, but the server keeps bob's account and his cafe.
        PortalTest.freshStart();
        goOnline("2 6 999");
        assertEquals("amy", DCCafeSudoku.profile.playerName);
        createCafe("333 33 555");
        PortalTest.press(PortalTest.SOFT_LEFT);
        PortalTest.frames(60);
        PortalTest.press(PortalTest.LEFT);
        PortalTest.press(PortalTest.SOFT_LEFT);
        // The third cafe menu row opens 67, and FIRE joins its first entry, here bob's "cafe".
        PortalTest.choose(3);
        assertEquals(67, PortalTest.screen());
        PortalTest.press(PortalTest.FIRE);
        awaitRequest();
        assertEquals("cafe", DCCafeSudoku.campaign.cafeName);
        PortalTest.press(PortalTest.SOFT_LEFT);
        PortalTest.frames(60);
    }

    /** The rows of the shown leaderboard hold each of the texts. */
    static void assertRows(String... texts) throws Exception {
        // Widget 92 is the leaderboard form. Its first twelve rows are joined by newlines, each
        // text must occur somewhere in them, and the joined rows serve as the failure message.
        Form table = ((Form[]) PortalTest.field(DCCafeSudoku.screen, "widgets"))[92];
        String rows = "";
        for (int i = 0; i < 12; i++) {
            rows += table.getText(i) + "\n";
        }
        for (int i = 0; i < texts.length; i++) {
            assertTrue(rows, rows.indexOf(texts[i]) >= 0);
        }
    }
}
