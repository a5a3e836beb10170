/*
 * Sends one request to the server and reads its reply on a worker thread. run posts the params
 * Hashtable encoded by writeValue, requires HTTP 200, decodes the reply with readValue and exposes
 * it through getResult; status moves to 1 while running, then 2, or 3 on any failure. The static
 * cid, did and aid are shared by every connection, and each successful reply may replace them.
 * setParams must be called before the thread starts, and getResult is meaningful only once status
 * reads 2.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * Runs one POST for ServiceRequest on its own thread. Both bodies are one encoded Hashtable:
 * big-endian, a tag byte before every value (0 null, 1 Integer, 2 String, 6 String[],
 * 7 String[][], 9 Vector, 10 Hashtable), arrays, Vectors and Hashtables led by an int count.
 */
public final class ServerConnection implements Runnable {

    public static String serviceDomain;
    /**
     * Updated from each successful reply that carries an Integer under the same key, and kept
     * otherwise.
     */
    public static int cid;
    public static int did;
    public static int aid;

    /** 0 until run starts, 1 running, 2 done, 3 failed. */
    public volatile int status;

    private HttpConnection connection;
    private Hashtable params;
    /**
     * Stays null until a whole reply has been decoded.
     */
    private Hashtable result;

    /**
     * Only the connection is kept; run opens its own streams from it.
     */
    public ServerConnection(HttpConnection c, DataOutputStream o, DataInputStream i) {
        connection = c;
    }

    public final void setParams(Hashtable ht) {
        params = ht;
    }

    public final void run() {
        status = 1;
        DataOutputStream out = null;
        DataInputStream in = null;
        try {
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            out = connection.openDataOutputStream();
            writeValue(out, params);
            // The body is closed and out cleared before the response code is read, so the cleanup
            // below closes out only when writing failed.
            out.close();
            out = null;
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException();
            }
            in = connection.openDataInputStream();
            // A reply that is not a Hashtable fails this cast and ends in status 3, like any I/O
            // error.
            Hashtable reply = (Hashtable) readValue(in);
            cid = idFrom(reply, "cid", cid);
            did = idFrom(reply, "did", did);
            aid = idFrom(reply, "aid", aid);
            result = reply;
            status = 2;
        } catch (Exception e) {
            status = 3;
        }
        // Runs after both success and failure; close errors are dropped so they cannot change the
        // status already set.
        try {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
            connection.close();
        } catch (Exception e) {
        }
    }

    /**
     * Returns the Integer under key, or old when the key is missing or holds another type; for a
     * reply {cid=5}, cid becomes 5 while did and aid keep their values.
     */
    private static int idFrom(Hashtable reply, String key, int old) {
        Object v = reply.get(key);
        return v instanceof Integer ? ((Integer) v).intValue() : old;
    }

    public final Hashtable getResult() {
        return result;
    }

    public final void abort() {
        status = 3;
        try {
            connection.close();
        } catch (Exception e) {
        }
    }

    /**
     * Writes a tag byte and then the payload; Vector elements and Hashtable keys and values
     * recurse, so containers nest to any depth. Strings use writeUTF, a two-byte length followed
     * by modified UTF-8. Any other type, including one nested inside a Vector, throws IOException
     * after part of the body has already been written.
     */
    public static void writeValue(DataOutputStream out, Object v) throws IOException {
        if (v == null) {
            out.writeByte(0);
        } else if (v instanceof Integer) {
            out.writeByte(1);
            out.writeInt(((Integer) v).intValue());
        } else if (v instanceof String) {
            out.writeByte(2);
            out.writeUTF((String) v);
        } else if (v instanceof String[]) {
            String[] a = (String[]) v;
            out.writeByte(6);
            out.writeInt(a.length);
            for (int i = 0; i < a.length; i++) {
                out.writeUTF(a[i]);
            }
        } else if (v instanceof String[][]) {
            String[][] a = (String[][]) v;
            out.writeByte(7);
            out.writeInt(a.length);
            for (int i = 0; i < a.length; i++) {
                // Each row carries its own length, so ragged arrays round-trip.
                out.writeInt(a[i].length);
                for (int j = 0; j < a[i].length; j++) {
                    out.writeUTF(a[i][j]);
                }
            }
        } else if (v instanceof Vector) {
            Vector a = (Vector) v;
            out.writeByte(9);
            out.writeInt(a.size());
            for (int i = 0; i < a.size(); i++) {
                writeValue(out, a.elementAt(i));
            }
        } else if (v instanceof Hashtable) {
            Hashtable a = (Hashtable) v;
            out.writeByte(10);
            out.writeInt(a.size());
            // Pairs go out in enumeration order; the count written first tells readValue how many
            // pairs to read.
            for (Enumeration keys = a.keys(); keys.hasMoreElements(); ) {
                Object key = keys.nextElement();
                writeValue(out, key);
                writeValue(out, a.get(key));
            }
        } else {
            throw new IOException("type");
        }
    }

    public static Object readValue(DataInputStream in) throws IOException {
        // readByte is signed, so a byte above 127 arrives negative and falls to the default case.
        int tag = in.readByte();
        switch (tag) {
            case 0:
                return null;
            case 1:
                return new Integer(in.readInt());
            case 2:
                return in.readUTF();
            case 6: {
                String[] a = new String[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readUTF();
                }
                return a;
            }
            case 7: {
                String[][] a = new String[in.readInt()][];
                for (int i = 0; i < a.length; i++) {
                    a[i] = new String[in.readInt()];
                    for (int j = 0; j < a[i].length; j++) {
                        a[i][j] = in.readUTF();
                    }
                }
                return a;
            }
            case 9: {
                int n = in.readInt();
                Vector a = new Vector(n);
                for (int i = 0; i < n; i++) {
                    a.addElement(readValue(in));
                }
                return a;
            }
            case 10: {
                int n = in.readInt();
                Hashtable a = new Hashtable();
                for (int i = 0; i < n; i++) {
                    Object key = readValue(in);
                    Object v = readValue(in);
                    // A Hashtable cannot hold null, so pairs with a null key or value are skipped
                    // and the result can hold fewer than n entries.
                    if (key != null && v != null) {
                        a.put(key, v);
                    }
                }
                return a;
            }
            default:
                throw new IOException("tag " + tag);
        }
    }
}
