/*
 * Checks that ServerConnection.writeValue and readValue undo each other for every kind of value
 * the encoding carries: an Integer, a String with a non-ASCII character, a String[], a ragged
 * String[][], a Hashtable, and a Vector that holds a null and a nested Hashtable.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

public class ServerConnectionTest {
    @Test
    public void everyValueTypeSurvivesTheRoundTrip() throws Exception {
        Vector v = new Vector();
        v.addElement(new Integer(-7));
        v.addElement(null);
        Hashtable inner = new Hashtable();
        inner.put("tag", new Integer(1));
        v.addElement(inner);
        Hashtable h = new Hashtable();
        // Integer.MIN_VALUE is the most negative int, so any sign or width slip in the integer
        // encoding shows up here.
        h.put("i", new Integer(Integer.MIN_VALUE));
        h.put("s", "K\u00e4se");
        h.put("a", new String[] {"/x", ""});
        // The second row is shorter than the first, so each row's length has to be written on its
        // own.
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
        // Vector equality compares element by element, so the null at index 1 and the nested table
        // must both come back.
        assertEquals(v, back.get("v"));
    }
}
