import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServerConnectionTest {
    private static StubServer server;

    @BeforeClass
    public static void setUp() throws Exception {
        TestEnv.init();
        GameSettings.setMidlet(new MIDlet() {
            protected void startApp() {}
            protected void pauseApp() {}
            protected void destroyApp(boolean unconditional) {}
        });
        server = StubServer.start(0);
        ServiceRequest.serviceUrl = "http://127.0.0.1:" + server.port() + "/services/adapter/1016/";
    }

    @AfterClass
    public static void tearDown() {
        server.stop();
    }

    @Before
    public void resetIds() {
        ServerConnection.cid = ServerConnection.did = ServerConnection.aid = 0;
        DCCafeSudoku.cancelRequested = false;
    }

    private static ServiceRequest send(int endpoint, Hashtable params) {
        ServiceRequest r = new ServiceRequest();
        r.queueEndpoint(endpoint, params);
        assertEquals(0, r.connect());
        r.run();
        assertTrue(r.finished);
        return r;
    }

    private static Hashtable login(String name, String pin) {
        Hashtable p = new Hashtable();
        p.put("nm", name);
        p.put("pin", pin);
        return p;
    }

    @Test
    public void everyValueTypeSurvivesTheRoundTrip() throws Exception {
        Vector v = new Vector();
        v.addElement(new Integer(-7));
        v.addElement(null);
        Hashtable inner = new Hashtable();
        inner.put("tag", new Integer(1));
        v.addElement(inner);
        Hashtable h = new Hashtable();
        h.put("i", new Integer(Integer.MIN_VALUE));
        h.put("s", "K\u00e4se");
        h.put("a", new String[] {"/x", ""});
        h.put("t", new String[][] {{"rank", "name"}, {"1"}});
        h.put("v", v);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ServerConnection.writeValue(new DataOutputStream(bytes), h);
        Hashtable back = (Hashtable) ServerConnection.readValue(
                new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(h.get("i"), back.get("i"));
        assertEquals("K\u00e4se", back.get("s"));
        assertArrayEquals((String[]) h.get("a"), (String[]) back.get("a"));
        assertArrayEquals((String[][]) h.get("t"), (String[][]) back.get("t"));
        assertEquals(v, back.get("v"));
    }

    @Test
    public void aChainCreatesTheAccountAndItsCafe() {
        Hashtable p = login("ada", "1234");
        p.put("cn", "Ada's");
        ServiceRequest r = new ServiceRequest();
        r.queueEndpoint(0, p);
        r.queueEndpoint(9, null);
        r.queueEndpoint(6, null);
        assertEquals(0, r.connect());
        r.run();
        Hashtable res = r.getResult();
        assertNotNull(res);
        assertEquals(new Integer(ServerConnection.aid), res.get("aid"));
        assertTrue(ServerConnection.aid > 0 && ServerConnection.did > 0);
        Hashtable cafe = (Hashtable) res.get("cafe");
        assertEquals("Ada's", cafe.get("cn"));
        assertEquals(new Integer(ServerConnection.cid), cafe.get("cid"));
        assertEquals("ada", ((Hashtable) ((Vector) cafe.get("mem")).elementAt(0)).get("nm"));

        assertNotNull(send(1, login("ADA", "1234")).getResult());
    }

    @Test
    public void aWrongPinShowsTheServersMessage() {
        send(0, login("bob", "4321"));
        ServiceRequest r = send(1, login("bob", "0000"));
        assertNull(r.getResult());
        assertEquals(3, r.returnCode);
        assertEquals("Wrong PIN", r.worker.getResult().get("msg"));
        assertTrue(DCCafeSudoku.requestAborted);
    }

    @Test
    public void aServerThatIsDownGivesTheConnectionError() throws Exception {
        StubServer gone = StubServer.start(0);
        int port = gone.port();
        gone.stop();
        String url = ServiceRequest.serviceUrl;
        ServiceRequest.serviceUrl = "http://127.0.0.1:" + port + "/services/adapter/1016/";
        try {
            ServiceRequest r = send(1, login("x", "1111"));
            assertNull(r.getResult());
            assertEquals(ServiceRequest.STATE_ERROR_READING, r.state);
            assertEquals(3, r.worker.status);
        } finally {
            ServiceRequest.serviceUrl = url;
        }
    }
}
