import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Hashtable;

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
        ServiceRequest.serviceUrl = "http://127.0.0.1:" + server.port() + "/services/adapter/1016/";
        PortalTest.freshStart();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs frames until the request that the last key or state started has ended. */
    static void awaitRequest() {
        long end = System.currentTimeMillis() + 40000;
        while (DCCafeSudoku.request != null && System.currentTimeMillis() < end) {
            PortalTest.frames(1);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
        assertNull("request still running", DCCafeSudoku.request == null ? null
                : DCCafeSudoku.request.state + " " + DCCafeSudoku.request.returnCode + " " + DCCafeSudoku.request.finished);
        PortalTest.frames(12);
    }

    /** Closes the message a failed request shows. */
    static void closeMessage() {
        long end = System.currentTimeMillis() + 40000;
        while (!DCCafeSudoku.request.finished && System.currentTimeMillis() < end) {
            PortalTest.frames(1);
        }
        PortalTest.press(PortalTest.SOFT_LEFT);
        awaitRequest();
    }

    /** Registers "bob" and goes online from the players target: 22, 40, Yes. */
    static void goOnline() {
        PortalTest.registerToMap();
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
        PortalTest.press(PortalTest.LEFT);
        PortalTest.press(PortalTest.SOFT_LEFT);
        assertEquals(76, PortalTest.screen());
        PortalTest.press(PortalTest.SOFT_LEFT);
        assertEquals(77, PortalTest.screen());
        PortalTest.typeKeys("222 2 333 33");
        PortalTest.choose(1);
        awaitRequest();
    }

    /** Another player joins (endpoint 4) or opens (9) a cafe through the server, as a second phone would. */
    static void otherPlayer(String name, int endpoint, String cafe) {
        int cid = ServerConnection.cid, did = ServerConnection.did, aid = ServerConnection.aid;
        ServerConnection.cid = ServerConnection.did = ServerConnection.aid = 0;
        ServiceRequest r = new ServiceRequest();
        Hashtable p = new Hashtable();
        p.put("nm", name);
        p.put("cn", cafe);
        new PlayerProfile(name, 0, true).writeState(p, true);
        r.queueEndpoint(0, p);
        r.queueEndpoint(5, p);
        r.queueEndpoint(endpoint, p);
        assertEquals(0, r.connect());
        r.run();
        assertNotNull(r.getResult());
        ServerConnection.cid = cid;
        ServerConnection.did = did;
        ServerConnection.aid = aid;
    }

    static String pin() throws Exception {
        Field f = DCCafeSudoku.class.getDeclaredField("pin");
        f.setAccessible(true);
        return (String) f.get(null);
    }

    @Test
    public void createAccountCafeAndMeetTheMembers() {
        goOnline();
        assertTrue(ServerConnection.aid != 0);
        assertEquals(0, DCCafeSudoku.gameMode);
        assertEquals(1001, PortalTest.screen());
        createCafe();
        assertEquals(1005, PortalTest.screen());
        assertTrue(DCCafeSudoku.campaign.isActive());
        assertEquals("cafe", DCCafeSudoku.campaign.playerLabel);
        otherPlayer("amy", 4, "cafe");
        DCCafeSudoku.handleState(5);
        awaitRequest();
        assertEquals(2, DCCafeSudoku.campaign.levelCount);
        assertEquals("amy", DCCafeSudoku.campaign.getPlayerName(1));
        // The quiz about amy: the cafe 1002, her card, the first question.
        assertEquals(1001, PortalTest.screen());
        PortalTest.press(PortalTest.UP);
        PortalTest.press(PortalTest.UP);
        PortalTest.press(PortalTest.SOFT_LEFT);
        assertEquals(1002, PortalTest.screen());
        PortalTest.press(PortalTest.RIGHT);
        PortalTest.press(PortalTest.SOFT_LEFT);
        PortalTest.frames(60);
        assertEquals(0, PortalTest.screen());
        PortalTest.press(PortalTest.SOFT_LEFT);
        assertEquals(5, PortalTest.screen());
        // Answering runs the round to its result (2), whose OK returns to the cafe.
        boolean result = false;
        for (int i = 0; i < 40 && PortalTest.screen() != 1002; i++) {
            result |= PortalTest.screen() == 2;
            PortalTest.press(PortalTest.SOFT_LEFT);
            PortalTest.frames(40);
        }
        assertTrue(result);
        assertEquals(1002, PortalTest.screen());
    }

    @Test
    public void syncSendsTheChangedOutfit() throws Exception {
        goOnline();
        createCafe();
        DCCafeSudoku.profile.snapshot();
        DCCafeSudoku.profile.assignSlot(0, 1);
        DCCafeSudoku.handleState(5);
        awaitRequest();
        assertFalse(DCCafeSudoku.busy);
        int synced = DCCafeSudoku.profile.getSlot(0);
        DCCafeSudoku.profile.assignSlot(0, 0);
        DCCafeSudoku.screen.pendingArgs[0] = "bob";
        DCCafeSudoku.screen.pendingArgs[1] = pin();
        DCCafeSudoku.handleState(7);
        awaitRequest();
        assertEquals(synced, DCCafeSudoku.profile.getSlot(0));
    }

    @Test
    public void listCafesJoinOneAndJoinByName() {
        goOnline();
        createCafe();
        otherPlayer("amy", 9, "dog");
        otherPlayer("cat", 9, "eel");
        DCCafeSudoku.handleState(5);
        awaitRequest();
        assertEquals(3, DCCafeSudoku.screen.choices.length);
        PortalTest.press(PortalTest.SOFT_LEFT);
        assertEquals(68, PortalTest.screen());
        PortalTest.choose(3);
        assertEquals(67, PortalTest.screen());
        PortalTest.press(PortalTest.FIRE);
        awaitRequest();
        assertEquals("dog", DCCafeSudoku.campaign.playerLabel);
        assertEquals(2, DCCafeSudoku.campaign.levelCount);
        DCCafeSudoku.screen.pendingArgs[0] = "nowhere";
        DCCafeSudoku.handleState(9);
        closeMessage();
        assertEquals("dog", DCCafeSudoku.campaign.playerLabel);
        DCCafeSudoku.screen.pendingArgs[0] = "eel";
        DCCafeSudoku.handleState(9);
        awaitRequest();
        assertEquals(1005, PortalTest.screen());
        assertEquals("eel", DCCafeSudoku.campaign.playerLabel);
    }

    @Test
    public void loginWithNameAndPin() throws Exception {
        goOnline();
        String pin = pin();
        PortalTest.freshStart();
        PortalTest.frames(150);
        PortalTest.press(PortalTest.SOFT_LEFT);
        PortalTest.choose(1);
        assertEquals(83, PortalTest.screen());
        PortalTest.typeKeys("22 666 22");
        PortalTest.press(PortalTest.DOWN);
        PortalTest.typeKeys(pin.equals("1111") ? "2222" : "1111");
        PortalTest.choose(1);
        closeMessage();
        assertEquals(83, PortalTest.screen());
        DCCafeSudoku.screen.pendingArgs[0] = "bob";
        DCCafeSudoku.screen.pendingArgs[1] = pin;
        DCCafeSudoku.handleState(7);
        awaitRequest();
        assertEquals("bob", DCCafeSudoku.profile.playerName);
        assertEquals(1004, PortalTest.screen());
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
        PortalTest.press(PortalTest.FIRE);
        assertEquals(10, PortalTest.screen());
        PortalTest.typeKeys("44");
        PortalTest.press(PortalTest.FIRE);
        assertEquals(9, PortalTest.screen());
        assertTrue(DCCafeSudoku.nameChanged);
        assertTrue(DCCafeSudoku.profile.graphicKey.endsWith("h"));
        DCCafeSudoku.screen.pendingArgs[0] = "0123456789";
        DCCafeSudoku.handleState(11);
        awaitRequest();
        assertEquals(2, DCCafeSudoku.getOutcome());
        assertEquals(94, PortalTest.screen());
        DCCafeSudoku.screen.pendingArgs[0] = "bob";
        DCCafeSudoku.screen.pendingArgs[1] = pin();
        DCCafeSudoku.handleState(14);
        awaitRequest();
        assertEquals(3, DCCafeSudoku.getOutcome());
        assertEquals(95, PortalTest.screen());
    }

    @Test
    public void leaderboardListAndOneBoard() {
        goOnline();
        createCafe();
        DCCafeSudoku.handleState(12);
        awaitRequest();
        assertEquals(91, PortalTest.screen());
        PortalTest.press(PortalTest.FIRE);
        awaitRequest();
        assertEquals(92, PortalTest.screen());
    }

    @Test
    public void serverDownShowsTheErrorAndCancelStops() {
        goOnline();
        DCCafeSudoku.handleState(5);
        PortalTest.press(PortalTest.SOFT_RIGHT);
        closeMessage();
        assertTrue(DCCafeSudoku.request == null);
        server.stop();
        DCCafeSudoku.handleState(5);
        closeMessage();
        assertTrue(PortalTest.screen() == 1001 || PortalTest.screen() == -1 || DCCafeSudoku.screen.nextScreen != -1);
        PortalTest.frames(3);
        assertEquals(1001, PortalTest.screen());
        try {
            server = StubServer.start(0);
        } catch (Exception e) {
            fail(e.toString());
        }
        ServiceRequest.serviceUrl = "http://127.0.0.1:" + server.port() + "/services/adapter/1016/";
    }

    @Test
    public void avatarWithTheDefaultHatStaysVisibleWhenReadBack() throws Exception {
        goOnline();
        createCafe();
        assertEquals(0, DCCafeSudoku.profile.getSlot(0));
        Field f = PlayerProfile.class.getDeclaredField("visible");
        f.setAccessible(true);
        assertTrue(f.getBoolean(DCCafeSudoku.profile));
    }

    @Test
    public void restartKeepsTheCafeMembersForTheQuiz() {
        DCCafeSudoku.campaignStep = 0; // freshStart keeps it, and at 5 the cafe opens screen 102 first
        goOnline();
        createCafe();
        otherPlayer("amy", 4, "cafe");
        DCCafeSudoku.handleState(5);
        awaitRequest();
        DCCafeSudoku.start();
        PortalTest.passStartupMessage();
        assertEquals(2, DCCafeSudoku.campaign.levelCount);
        assertEquals("amy", DCCafeSudoku.campaign.getPlayerName(1));
        PortalTest.press(PortalTest.DOWN);
        PortalTest.press(PortalTest.SOFT_LEFT);
        assertEquals(1002, PortalTest.screen());
        PortalTest.press(PortalTest.RIGHT);
        PortalTest.press(PortalTest.SOFT_LEFT);
        PortalTest.frames(60);
        assertEquals(0, PortalTest.screen());
        assertNull(DCCafeSudoku.request);
    }
}
