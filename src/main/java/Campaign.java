import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The cafe shown on the map: its tiles and seats, the five map targets, its members (member 0
 * is the local profile), the cups on the tables, the star level with its progress and the
 * events. Offline it is the player's own cafe; the server's cafe data replaces it online.
 */
public final class Campaign {

    // Map targets 0..4 in map pixels: play, players, wardrobe, profile, trophies.
    private static final int[][] targets = {{360, 240}, {360, 330}, {360, 150}, {200, 240}, {520, 240}};
    // {type, x, y}: four tables, a seat on each side of every table (45..47 face left), and the
    // counter, wardrobe and trophy case at the other targets.
    private static final int[][] layout = {
            {18, 300, 240}, {19, 420, 240}, {20, 300, 330}, {18, 420, 330},
            {1, 260, 240}, {45, 340, 240}, {2, 380, 240}, {46, 460, 240},
            {3, 260, 330}, {47, 340, 330}, {1, 380, 330}, {45, 460, 330},
            {30, 360, 150}, {31, 200, 240}, {32, 520, 240}};
    private static final int FIRST_SEAT = 4;

    public int memberCount = 1;
    private Vector members = new Vector();
    public boolean eventsChecked;
    public boolean clearEventsFlag;
    public boolean introPending = true;
    public int starCount = 1;
    public int baseTime;
    private int elapsed;
    // Points and the best solve time (seconds) won in the cafe since the last report to the server.
    public int unsentPoints;
    public int unsentTime;
    private int events;
    private boolean active;
    public int cafeId;
    public String cafeName = "";
    public String statusName = "";
    public int mapWidth = 30;
    public int mapHeight = 40;
    public SpriteMap mapView;
    public int[][] tileData = new int[110][3];
    public byte[] tileStates = new byte[220];
    private Sprite[] sprites;

    public Campaign() {
        members.addElement(null);
        for (int i = 0; i < layout.length; i++) {
            tileData[i] = layout[i];
        }
    }

    public final PlayerProfile getPlayer(int i) {
        if (i == 0) {
            return DCCafeSudoku.profile;
        }
        return (PlayerProfile) members.elementAt(i);
    }

    public final String getPlayerName(int i) {
        return getPlayer(i).playerName;
    }

    public final void setMemberCount(int n) {
        while (members.size() < n) {
            members.addElement(new PlayerProfile());
        }
        members.setSize(n);
        memberCount = n;
    }

    /**
     * Seats every member at the tables in turn and puts a cup on the table beside each one.
     */
    public final void rebuild() {
        for (int i = 0; i < tileStates.length; i++) {
            tileStates[i] = 0;
        }
        for (int k = 0; k < memberCount; k++) {
            PlayerProfile p = getPlayer(k);
            int seat = FIRST_SEAT + k % (layout.length - FIRST_SEAT - 3);
            int table = (seat - FIRST_SEAT) >> 1;
            p.seat = seat;
            p.sprites = sprites;
            p.cafeMap = mapView;
            if (active) {
                tileStates[(table << 1) + (seat & 1)] = (byte) (1 + k % 3);
            }
        }
    }

    public final int getPosX(int member) {
        return tileData[getPlayer(member).seat][1];
    }

    public final int getPosY(int member) {
        return tileData[getPlayer(member).seat][2];
    }

    /** A member on a seat of type 45..47 faces left. */
    public final boolean facesLeft(int member) {
        int type = tileData[getPlayer(member).seat][0];
        return type >= 45 && type <= 47;
    }

    public final int getTargetX(int t) {
        return targets[t == 11 ? 1 : t][0];
    }

    public final int getTargetY(int t) {
        return targets[t == 11 ? 1 : t][1];
    }

    public final boolean isActive() {
        return active;
    }

    public final boolean hasEvent(boolean fresh) {
        return events > 0 && (!fresh || !eventsChecked);
    }

    public final void clearEvents(boolean announce) {
        events = 0;
        if (announce) {
            clearEventsFlag = true;
        }
    }

    public final int getElapsed() {
        return elapsed;
    }

    /**
     * Adds points (online in a cafe) or seconds played (offline); each goal reached gives the
     * next star, up to five.
     */
    public final void addProgress(int amount) {
        elapsed += amount;
        int[] goals = DCCafeSudoku.gameMode != 1 && active ? GameScreen.stageGoals : GameScreen.stageTimes;
        while (starCount < 5 && elapsed - baseTime >= goals[starCount]) {
            baseTime += goals[starCount];
            starCount++;
        }
        if (mapView != null) {
            mapView.stage = starCount;
        }
    }

    public final void load(Sprite[] sprites, Image bg) {
        this.sprites = sprites;
        if (bg != null) {
            mapWidth = bg.getWidth() / 24;
            mapHeight = bg.getHeight() / 12;
        }
        mapView = new SpriteMap(bg);
        mapView.graphicName = cafeName;
        mapView.stage = starCount;
        rebuild();
    }

    public final void tick(int ms) {
        for (int k = 0; k < memberCount; k++) {
            getPlayer(k).addTicks(ms);
        }
    }

    /**
     * Takes the server's cafe: its id, name, status, stars, progress, events and members after
     * the local player.
     */
    public final void setCafe(int id, String name, String status, int stars, int progress, int eventCount, Vector others) {
        active = id != 0;
        cafeId = id;
        cafeName = name;
        statusName = status;
        starCount = Math.max(1, Math.min(5, stars));
        elapsed = progress;
        baseTime = 0;
        events = eventCount;
        setMemberCount(1 + others.size());
        for (int k = 0; k < others.size(); k++) {
            members.setElementAt(others.elementAt(k), k + 1);
        }
        if (mapView != null) {
            mapView.graphicName = name;
            mapView.stage = starCount;
        }
        rebuild();
    }

    public final void save(DataOutputStream out) throws IOException {
        out.writeBoolean(active);
        out.writeInt(cafeId);
        out.writeUTF(cafeName);
        out.writeUTF(statusName);
        out.writeInt(starCount);
        out.writeInt(baseTime);
        out.writeInt(elapsed);
        out.writeInt(memberCount);
        for (int k = 1; k < memberCount; k++) {
            getPlayer(k).save(out);
        }
        out.writeInt(unsentPoints);
        out.writeInt(unsentTime);
    }

    public final void load(DataInputStream in) throws IOException {
        active = in.readBoolean();
        cafeId = in.readInt();
        cafeName = in.readUTF();
        statusName = in.readUTF();
        starCount = in.readInt();
        baseTime = in.readInt();
        elapsed = in.readInt();
        setMemberCount(in.readInt());
        for (int k = 1; k < memberCount; k++) {
            getPlayer(k).load(in);
        }
        unsentPoints = in.readInt();
        unsentTime = in.readInt();
        introPending = false;
    }
}
