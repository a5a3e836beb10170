/*
 * StubServer: a small stand-in for the game's online server, which cannot be had. It is not the
 * real service: a plain HTTP server on 127.0.0.1 that keeps accounts, avatars, cafes, events,
 * scores and leaderboards in memory (lost on exit) and answers the endpoints of
 * ServiceRequest.endpoints from what it was sent.
 *
 * Run:  java -cp target/classes stubs/StubServer.java [port]     (default port 8765)
 * URL:  http://127.0.0.1:<port>/services/adapter/1016/<endpoint>, POST.
 * Body: both ways one Hashtable in ServerConnection's encoding (writeValue/readValue).
 * Every request carries Integer cid, did, aid and String ver (ServiceRequest adds them). With a
 * String[] "*chain*" of "/path" the paths run in order (the URL's path is ignored); ids a step
 * replies (cid, did, aid) are used by the later steps, and the replies merge into one table.
 * Every reply has Integer retc: 0 ok; else the chain stops and the reply is only retc + msg:
 * 1 bad or missing parameter, 2 unknown name, 3 wrong PIN, 4 name taken, 5 unknown cafe,
 * 6 not logged in (aid 0 or unknown), 7 invalid phone number, 8 unknown leaderboard,
 * 9 unknown endpoint.
 *
 * Shapes: AV = avatar table for PlayerProfile.readState: the writeState keys as last sent
 *   (gen cig sfg sc ta ss ps st hr ht gr) plus Integer scr (the account's reported points);
 *   gr is "" if never sent.  TAGS = Vector of Hashtable{tag Integer, count Integer} (trophies).
 *   CAFE = Hashtable{cid Integer, cn String name, own String owner's name, pts Integer (sum of
 *   members' points), mem Vector of MEMBER (the caller first if a member, then by joining),
 *   ev Vector of Hashtable{t Integer 1 joined / 2 left / 3 won a trophy, nm String member}:
 *   the other members' events since the caller's last getCafe/join}.
 *   MEMBER = Hashtable{nm String, aid Integer, av AV (absent before createAvatar), tags TAGS}.
 *
 * #  endpoint                                request keys               reply keys
 * 0  reg/newAccount                          nm (""=server names it),   aid, did, cid=0, nm, pin String
 *                                            pin (optional, 4 digits)
 * 1  account/login (also 15)                 nm, pin                    aid, did, cid (0 = no cafe), nm,
 *                                                                       val, rank
 * 2  account/validateAccountWithPhoneNumber  ph (digits, opt. "+")      val=2 (PIN pending)
 * 3  avatar/getAvatar (also 17)              nm (other player) or aid   nm, av AV, tags TAGS
 * 4  cafe/joinCafe (also 10)                 jid String cafe id, or     cid, cafe CAFE
 *                                            cn name, or neither (the
 *                                            server picks the smallest)
 * 5  avatar/createAvatar                     writeState keys, tags      scr
 * 6  cafe/getCafe                            (cid)                      cafe CAFE (absent if cid 0),
 *                                                                       lst String[] cafe names,
 *                                                                       lsv String[] cafe ids
 * 7  avatar/updateAvatar                     writeState keys (gr opt.), scr
 *                                            tags (Vector{tag,used,count})
 * 8  stats/reportStats                       pts, sec (Integer, each    scr, rank
 *                                            optional: points, seconds)
 * 9  cafe/createCafe                         cn                         cid, cafe CAFE
 * 11 misc/getHotChocolate                    -                          -
 * 12 cafe/getTrophyNames                     -                          tr Vector of Hashtable{tag,
 *                                                                       nm String, ic Integer icon}
 * 13 stats/getLeaderBoardList                -                          lb Hashtable id -> {tl},
 *                                                                       lbi Hashtable "0".. -> id
 * 14 stats/getLeaderBoard                    lbid String id             lbid, tl, td String[][]
 *                                            (header row {"rank",name,value}, top 10, then the
 *                                            caller's row or cafe's row if lower)
 * 16 account/isAccountValidated              -                          val
 * val: 0 none, 2 PIN pending (after 2), 3 validated (a login with the right PIN after 2).
 * rank: "<place> / <players>" on the points board, "" before the first reported game.
 * The leaderboards are "points" (total points), "time" (best seconds, "m:ss") and "cafes".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.Vector;

@SuppressWarnings({"unchecked", "rawtypes"})
public class StubServer {
    static final String PREFIX = "/services/adapter/1016/";
    static final String[][] TROPHIES = {{"0", "Quick solver", "0"}, {"1", "Expert", "1"}};

    static final class Account {
        int aid, cid, val, points, bestSec, games, seen;
        String name, pin, phone;
        Hashtable avatar;
        Hashtable tags = new Hashtable(); // Integer tag -> Integer count
    }

    static final class Cafe {
        int cid;
        String name;
        Account owner;
        List<Account> members = new ArrayList<Account>();
        List<Object[]> events = new ArrayList<Object[]>(); // {seq, type, name}
    }

    static final class Fail extends Exception {
        final int code;
        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final List<Account> accounts = new ArrayList<Account>();
    private final List<Cafe> cafes = new ArrayList<Cafe>();
    private final Random random = new Random();
    private int nextId = 1, nextDid = 1, seq;
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("StubServer on http://127.0.0.1:" + s.port() + PREFIX);
    }

    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer();
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.server.createContext(PREFIX, s::handle);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Hashtable reply = new Hashtable();
        try {
            Object body = ServerConnection.readValue(new DataInputStream(ex.getRequestBody()));
            Hashtable ctx = new Hashtable((Hashtable) body);
            String[] chain = ctx.get("*chain*") instanceof String[] ? (String[]) ctx.get("*chain*")
                    : new String[] {ex.getRequestURI().getPath().substring(PREFIX.length())};
            for (String path : chain) {
                answer(path.startsWith("/") ? path.substring(1) : path, ctx, reply);
                for (String id : new String[] {"cid", "did", "aid"}) {
                    if (reply.get(id) != null) {
                        ctx.put(id, reply.get(id));
                    }
                }
            }
            reply.put("retc", 0);
        } catch (Fail f) {
            reply = new Hashtable();
            reply.put("retc", f.code);
            reply.put("msg", f.getMessage());
        } catch (RuntimeException | IOException e) {
            reply = new Hashtable();
            reply.put("retc", 1);
            reply.put("msg", "Bad request");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ServerConnection.writeValue(new DataOutputStream(bytes), reply);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, bytes.size());
        try (OutputStream out = ex.getResponseBody()) {
            bytes.writeTo(out);
        }
    }

    private void answer(String path, Hashtable q, Hashtable r) throws Fail {
        switch (path) {
            case "reg/newAccount": {
                String name = str(q, "nm", "");
                String pin = str(q, "pin", "");
                if (pin.isEmpty()) {
                    pin = String.valueOf(1000 + random.nextInt(9000));
                } else if (!pin.matches("[0-9]{4}")) {
                    throw new Fail(1, "The PIN must have 4 digits");
                }
                if (findAccount(name) != null) {
                    throw new Fail(4, "The name " + name + " is taken");
                }
                Account a = new Account();
                a.aid = nextId++;
                a.name = name.isEmpty() ? "Player" + a.aid : name;
                a.pin = pin;
                accounts.add(a);
                System.out.println("SMS to " + a.name + ": your PIN is " + a.pin);
                r.put("aid", a.aid);
                r.put("did", device(q));
                r.put("cid", 0);
                r.put("nm", a.name);
                r.put("pin", a.pin);
                return;
            }
            case "account/login": {
                Account a = findAccount(str(q, "nm", ""));
                if (a == null) {
                    throw new Fail(2, "Unknown name");
                }
                if (!a.pin.equals(str(q, "pin", ""))) {
                    throw new Fail(3, "Wrong PIN");
                }
                if (a.val == 2) {
                    a.val = 3;
                }
                r.put("aid", a.aid);
                r.put("did", device(q));
                r.put("cid", a.cid);
                r.put("nm", a.name);
                r.put("val", a.val);
                r.put("rank", rankLabel(a));
                return;
            }
            case "account/validateAccountWithPhoneNumber": {
                Account a = caller(q);
                String ph = str(q, "ph", "").replace(" ", "");
                if (!ph.matches("\\+?[0-9]{6,15}")) {
                    throw new Fail(7, "Invalid phone number");
                }
                a.phone = ph;
                a.val = 2;
                r.put("val", a.val);
                return;
            }
            case "account/isAccountValidated":
                r.put("val", caller(q).val);
                return;
            case "avatar/getAvatar": {
                String name = str(q, "nm", "");
                Account a = name.isEmpty() ? caller(q) : findAccount(name);
                if (a == null) {
                    throw new Fail(2, "Unknown name");
                }
                r.put("nm", a.name);
                if (a.avatar != null) {
                    r.put("av", avatar(a));
                }
                r.put("tags", tags(a));
                return;
            }
            case "avatar/createAvatar":
            case "avatar/updateAvatar": {
                Account a = caller(q);
                Hashtable av = a.avatar == null ? new Hashtable() : a.avatar;
                for (String k : new String[] {"gen", "cig", "sfg", "sc", "ss", "ps", "st", "hr", "ht"}) {
                    if (q.get(k) != null) {
                        av.put(k, (Integer) q.get(k));
                    }
                }
                av.put("ta", str(q, "ta", str(av, "ta", "")));
                av.put("gr", str(q, "gr", str(av, "gr", "")));
                a.avatar = av;
                if (q.get("tags") != null) {
                    for (Object o : (Vector) q.get("tags")) {
                        Hashtable t = (Hashtable) o;
                        Integer tag = (Integer) t.get("tag");
                        Integer count = (Integer) t.get("count");
                        Integer old = (Integer) a.tags.get(tag);
                        if (old == null || old < count) {
                            event(a, 3);
                        }
                        a.tags.put(tag, count);
                    }
                }
                r.put("scr", a.points);
                return;
            }
            case "cafe/getCafe": {
                int cid = (Integer) q.get("cid");
                if (cid != 0) {
                    r.put("cafe", cafe(findCafe(cid), account(q)));
                }
                String[] names = new String[cafes.size()];
                String[] ids = new String[cafes.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = cafes.get(i).name;
                    ids[i] = String.valueOf(cafes.get(i).cid);
                }
                r.put("lst", names);
                r.put("lsv", ids);
                return;
            }
            case "cafe/joinCafe": {
                Account a = caller(q);
                Cafe c = null;
                if (q.get("jid") != null) {
                    c = findCafe(Integer.parseInt(str(q, "jid", "")));
                } else if (q.get("cn") != null) {
                    c = findCafe(str(q, "cn", ""));
                    if (c == null) {
                        throw new Fail(5, "Unknown cafe");
                    }
                } else {
                    for (Cafe k : cafes) {
                        if (k.cid != a.cid && (c == null || k.members.size() < c.members.size())) {
                            c = k;
                        }
                    }
                    if (c == null) {
                        throw new Fail(5, "No cafe to join");
                    }
                }
                join(a, c);
                r.put("cid", c.cid);
                r.put("cafe", cafe(c, a));
                return;
            }
            case "cafe/createCafe": {
                Account a = caller(q);
                String name = str(q, "cn", "").trim();
                if (name.isEmpty()) {
                    throw new Fail(1, "The cafe needs a name");
                }
                if (findCafe(name) != null) {
                    throw new Fail(4, "The name " + name + " is taken");
                }
                Cafe c = new Cafe();
                c.cid = nextId++;
                c.name = name;
                c.owner = a;
                cafes.add(c);
                join(a, c);
                r.put("cid", c.cid);
                r.put("cafe", cafe(c, a));
                return;
            }
            case "stats/reportStats": {
                Account a = caller(q);
                a.games++;
                a.points += q.get("pts") != null ? (Integer) q.get("pts") : 0;
                int sec = q.get("sec") != null ? (Integer) q.get("sec") : 0;
                if (sec > 0 && (a.bestSec == 0 || sec < a.bestSec)) {
                    a.bestSec = sec;
                }
                r.put("scr", a.points);
                r.put("rank", rankLabel(a));
                return;
            }
            case "misc/getHotChocolate":
                return;
            case "cafe/getTrophyNames": {
                Vector tr = new Vector();
                for (String[] t : TROPHIES) {
                    Hashtable e = new Hashtable();
                    e.put("tag", Integer.valueOf(t[0]));
                    e.put("nm", t[1]);
                    e.put("ic", Integer.valueOf(t[2]));
                    tr.addElement(e);
                }
                r.put("tr", tr);
                return;
            }
            case "stats/getLeaderBoardList": {
                Hashtable lb = new Hashtable();
                Hashtable lbi = new Hashtable();
                String[][] boards = {{"points", "Total points"}, {"time", "Best time"}, {"cafes", "Cafes"}};
                for (int i = 0; i < boards.length; i++) {
                    Hashtable e = new Hashtable();
                    e.put("tl", boards[i][1]);
                    lb.put(boards[i][0], e);
                    lbi.put(String.valueOf(i), boards[i][0]);
                }
                r.put("lb", lb);
                r.put("lbi", lbi);
                return;
            }
            case "stats/getLeaderBoard": {
                String id = str(q, "lbid", "");
                Account me = account(q);
                List<String[]> rows = new ArrayList<String[]>();
                int mine = -1;
                if (id.equals("points") || id.equals("time")) {
                    boolean time = id.equals("time");
                    r.put("tl", time ? "Best time" : "Total points");
                    rows.add(new String[] {"rank", "name", time ? "time" : "points"});
                    List<Account> list = new ArrayList<Account>();
                    for (Account a : accounts) {
                        if (time ? a.bestSec > 0 : a.games > 0) {
                            list.add(a);
                        }
                    }
                    list.sort(time ? Comparator.comparingInt((Account a) -> a.bestSec)
                            : Comparator.comparingInt((Account a) -> -a.points));
                    for (Account a : list) {
                        if (a == me) {
                            mine = rows.size();
                        }
                        rows.add(new String[] {String.valueOf(rows.size()), a.name,
                                time ? a.bestSec / 60 + ":" + (a.bestSec % 60 < 10 ? "0" : "") + a.bestSec % 60
                                        : String.valueOf(a.points)});
                    }
                } else if (id.equals("cafes")) {
                    r.put("tl", "Cafes");
                    rows.add(new String[] {"rank", "cafe", "points"});
                    List<Cafe> list = new ArrayList<Cafe>(cafes);
                    list.sort(Comparator.comparingInt((Cafe c) -> -cafePoints(c)));
                    for (Cafe c : list) {
                        if (me != null && c.cid == me.cid) {
                            mine = rows.size();
                        }
                        rows.add(new String[] {String.valueOf(rows.size()), c.name, String.valueOf(cafePoints(c))});
                    }
                } else {
                    throw new Fail(8, "Unknown leaderboard");
                }
                List<String[]> shown = new ArrayList<String[]>(rows.subList(0, Math.min(11, rows.size())));
                if (mine > 10) {
                    shown.add(rows.get(mine));
                }
                r.put("lbid", id);
                r.put("td", shown.toArray(new String[0][]));
                return;
            }
            default:
                throw new Fail(9, "Unknown endpoint " + path);
        }
    }

    private static String str(Hashtable q, String key, String dflt) {
        return q.get(key) != null ? (String) q.get(key) : dflt;
    }

    private int device(Hashtable q) {
        int did = (Integer) q.get("did");
        return did != 0 ? did : nextDid++;
    }

    private Account account(Hashtable q) {
        int aid = (Integer) q.get("aid");
        for (Account a : accounts) {
            if (a.aid == aid) {
                return a;
            }
        }
        return null;
    }

    private Account caller(Hashtable q) throws Fail {
        Account a = account(q);
        if (a == null) {
            throw new Fail(6, "Not logged in");
        }
        return a;
    }

    private Account findAccount(String name) {
        for (Account a : accounts) {
            if (a.name.equalsIgnoreCase(name)) {
                return a;
            }
        }
        return null;
    }

    private Cafe findCafe(int cid) throws Fail {
        for (Cafe c : cafes) {
            if (c.cid == cid) {
                return c;
            }
        }
        throw new Fail(5, "Unknown cafe");
    }

    private Cafe findCafe(String name) {
        for (Cafe c : cafes) {
            if (c.name.equalsIgnoreCase(name.trim())) {
                return c;
            }
        }
        return null;
    }

    private void join(Account a, Cafe c) throws Fail {
        if (a.cid == c.cid) {
            return;
        }
        if (a.cid != 0) {
            Cafe old = findCafe(a.cid);
            old.members.remove(a);
            event(a, 2);
        }
        a.cid = c.cid;
        c.members.add(a);
        event(a, 1);
        a.seen = seq;
    }

    private void event(Account a, int type) throws Fail {
        if (a.cid != 0) {
            findCafe(a.cid).events.add(new Object[] {++seq, type, a.name});
        }
    }

    private int cafePoints(Cafe c) {
        int sum = 0;
        for (Account a : c.members) {
            sum += a.points;
        }
        return sum;
    }

    private String rankLabel(Account me) {
        if (me.games == 0) {
            return "";
        }
        int place = 1, players = 0;
        for (Account a : accounts) {
            if (a.games > 0) {
                players++;
                if (a.points > me.points) {
                    place++;
                }
            }
        }
        return place + " / " + players;
    }

    private Hashtable avatar(Account a) {
        Hashtable av = new Hashtable(a.avatar);
        av.put("scr", a.points);
        return av;
    }

    private Vector tags(Account a) {
        Vector v = new Vector();
        for (Object tag : a.tags.keySet()) {
            Hashtable t = new Hashtable();
            t.put("tag", tag);
            t.put("count", a.tags.get(tag));
            v.addElement(t);
        }
        return v;
    }

    private Hashtable cafe(Cafe c, Account me) {
        Hashtable h = new Hashtable();
        h.put("cid", c.cid);
        h.put("cn", c.name);
        h.put("own", c.owner.name);
        h.put("pts", cafePoints(c));
        Vector mem = new Vector();
        for (Account a : c.members) {
            Hashtable m = new Hashtable();
            m.put("nm", a.name);
            m.put("aid", a.aid);
            if (a.avatar != null) {
                m.put("av", avatar(a));
            }
            m.put("tags", tags(a));
            if (a == me) {
                mem.insertElementAt(m, 0);
            } else {
                mem.addElement(m);
            }
        }
        h.put("mem", mem);
        Vector ev = new Vector();
        if (me != null) {
            for (Object[] e : c.events) {
                if ((Integer) e[0] > me.seen && !me.name.equals(e[2])) {
                    Hashtable t = new Hashtable();
                    t.put("t", e[1]);
                    t.put("nm", e[2]);
                    ev.addElement(t);
                }
            }
            if (me.cid == c.cid) {
                me.seen = seq;
            }
        }
        h.put("ev", ev);
        return h;
    }
}
