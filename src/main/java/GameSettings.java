import javax.microedition.midlet.MIDlet;

/**
 * Holds the running MIDlet and the request to quit: the portal sets quitRequested when the player
 * confirms Exit, and the main loop then saves and leaves.
 */
public final class GameSettings {

    private static MIDlet midlet;
    private static GameSettings instance = new GameSettings();

    public boolean quitRequested;

    public static MIDlet getMidlet() {
        return midlet;
    }

    public static void setMidlet(MIDlet m) {
        midlet = m;
    }

    public static GameSettings getInstance() {
        return instance;
    }
}
