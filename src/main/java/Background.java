import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game shell. The main loop hands it control with enterShell, then feeds it key events
 * (shellKey), frames (runShell) and paints until runShell returns false. It runs the game's main
 * menu, the loading steps, the game with its pause menu, and the statistics pages, and keeps the
 * progress and the saved board in the record store.
 */
public abstract class Background
{
    /* Shell states, held in menuState. 0 means the portal has control. */
    static final int OUT = 0;
    static final int MENU = 2;
    static final int LOADING = 3;
    static final int GAME = 4;
    static final int STATS = 5;

    /* Transitions asked for by refreshScreen and goBack, applied at the end of the frame */
    private static final int REQUEST_NEXT = 1;
    private static final int REQUEST_BACK = 2;

    /* Pause menu rows of the shell; the game adds its own rows after them */
    private static final int ACTION_RESUME = 1000;
    private static final int ACTION_QUIT = 1002;
    private static final int ACTION_STATS = 1003;

    /* Days away and the text id that names them, longest first */
    private static final int[] TOPIC_DAYS = { 30, 7, 2, 1 };
    private static final int[] TOPIC_IDS = { 423, 422, 421, 420 };

    private static final String STORE_NAME = "sudoku";
    private static final Random RNG = new Random();
    private static Background instance;

    public byte[] savedGame;
    public byte[] progressData;
    public int menuState;
    public boolean gameVisible;

    boolean paused;
    Form pauseForm;
    int statsPage;
    private int request;
    private int loadStep;
    private boolean screenPrepared;
    private byte[] storedProgress;
    private byte[] storedGame;

    public Background()
    {
        instance = this;

        // Record 1 holds the progress and record 2 the saved board; an empty record means none.
        try
        {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() >= 2)
            {
                progressData = readRecord(store, 1);
                savedGame = readRecord(store, 2);
            }
            store.closeRecordStore();
        }
        catch (Exception e) {}
        storedProgress = progressData;
        storedGame = savedGame;
    }

    public static Background getInstance()
    {
        return instance;
    }

    /* Hooks the game implements */
    public abstract void releaseAssets();
    public abstract void loadAssets(int index);
    public abstract void prepareScreen(int index);
    public abstract int update(int millisPassed);
    public abstract int handleMenuInput(int millisPassed);
    public abstract void paintBoard(Graphics g);
    public abstract void paintMenu(Graphics g);
    public abstract void buildGameMenu(Form form, int row);
    public abstract void handleKey(int type, int keyCode);
    public abstract void handleMenuKey(int type, int keyCode);
    public abstract void handleAction(int[] action);
    public abstract void buildOptionsMenu(Form form, int row);
    public abstract void handleOptionAction(int[] action);
    public abstract int checkRewards();
    public abstract int getStatsPageCount();
    public abstract void paintStats(Graphics g, int page);
    public abstract void handleStatsKey(int page, int type, int keyCode);
    public abstract void tickStats(int page, int millisPassed);
    public abstract void saveProgress();

    /**
     * Shows the game's main menu. Called by the main loop when the player chooses to play.
     */
    public void enterShell()
    {
        if (!screenPrepared)
        {
            for (int i = 0; i < 3; ++i)
                prepareScreen(i);
            screenPrepared = true;
        }
        showMenu();
    }

    /**
     * Routes one key event (type 0 press, 1 release, 2 repeat, 3 command) to the open screen.
     */
    public void shellKey(int type, int code)
    {
        switch (menuState)
        {
            case MENU:
                handleMenuKey(type, code);
                return;

            case GAME:
                if (pauseForm != null)
                    pauseForm.handleKeyInput(code, type);
                else
                    handleKey(type, code);
                return;

            case STATS:
                if (type == 3 && code == 5)
                {
                    goBack();
                    return;
                }
                int key = Device.getNumericKey(code);
                if (type == 0 && (key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6))
                {
                    int count = getStatsPageCount();
                    statsPage = (statsPage + (key == Canvas.KEY_NUM6 ? 1 : count - 1)) % count;
                    prepareStats(statsPage, false);
                    return;
                }
                handleStatsKey(statsPage, type, code);
                return;

            default:
                return;
        }
    }

    /**
     * Runs one frame of the open screen, then any transition it asked for, and writes changed
     * data to the store. Returns false once the player has left for the portal.
     */
    public boolean runShell(int millisPassed)
    {
        // A long stall, such as time spent hidden, must not count as play time.
        if (millisPassed > 100)
            millisPassed = 100;

        switch (menuState)
        {
            case MENU:
                handleMenuInput(millisPassed);
                break;

            case LOADING:
                loadAssets(loadStep++);
                if (loadStep > 11)
                {
                    menuState = GAME;
                    paused = false;
                    gameVisible = true;
                }
                break;

            case GAME:
                if (pauseForm != null)
                    handlePauseAction(pauseForm.update(millisPassed));
                else
                    update(millisPassed);
                break;

            case STATS:
                tickStats(statsPage, millisPassed);
                break;

            default:
                break;
        }

        int next = request;
        request = 0;
        if (next == REQUEST_NEXT)
        {
            if (menuState == MENU)
            {
                Device.resetInput();
                menuState = LOADING;
                loadStep = 0;
            }
            else if (menuState == GAME)
            {
                // The game was finished or given up. Rewards are counted before the menu's
                // rebuild replaces the board, and the progress is kept with what leaving added.
                int reward = checkRewards();
                if (reward >= 0)
                    DCCafeSudoku.addReward(reward);
                saveProgress();
                releaseAssets();
                showMenu();
            }
        }
        else if (next == REQUEST_BACK)
        {
            if (menuState == STATS)
            {
                menuState = GAME;
                openPauseMenu();
            }
            else if (menuState == MENU)
            {
                Device.resetInput();
                menuState = OUT;
            }
        }

        flush();
        return menuState != OUT;
    }

    public void paint(Graphics g)
    {
        int width = Device.getWidth();
        int height = Device.getHeight();

        switch (menuState)
        {
            case MENU:
                paintMenu(g);
                return;

            case LOADING:
                Form.fillBox(g, 0, 0, width, height, 12285730, 10699793, 4);
                g.setColor(5463089);
                g.fillRect(20, (height >> 1) - 4, (width - 40) * loadStep / 12, 8);
                drawFrame(g, 20, (height >> 1) - 4, width - 40, 8, 0);
                return;

            case GAME:
                if (pauseForm != null)
                {
                    int boxHeight = height - 40 - Device.getBarHeight();
                    paintBoard(g);
                    Form.fillBox(g, 20, 20, width - 40, boxHeight, 10397814, 12632627, 4);
                    drawFrame(g, 20, 20, width - 40, boxHeight, 0);
                    pauseForm.paint(g, 20, 20);
                }
                return;

            case STATS:
                Form.fillBox(g, 0, 0, width, height, 12285730, 10699793, 4);
                paintStats(g, statsPage);
                return;

            default:
                return;
        }
    }

    /**
     * In the game, pausing opens the pause menu and resuming closes it. Elsewhere only the flag
     * is kept. menuState is left as it is.
     */
    public void setPaused(boolean pause)
    {
        if (menuState == GAME && pause != paused)
        {
            gameVisible = !pause;
            pauseForm = null;
            if (pause)
                openPauseMenu();
        }
        paused = pause;
    }

    public void buildMainMenu()
    {
    }

    public void prepareStats(int page, boolean rebuild)
    {
    }

    public void reloadStrings()
    {
    }

    /**
     * The open screen is done: from the menu, load the chosen game; from the game, leave it.
     */
    public void refreshScreen()
    {
        request = REQUEST_NEXT;
    }

    /**
     * Returns from the menu to the portal, or from the statistics to the pause menu.
     */
    public void goBack()
    {
        request = REQUEST_BACK;
    }

    public boolean hasSavedGame()
    {
        return savedGame != null && savedGame.length > 0;
    }

    public DataInputStream openGameInput()
    {
        if (savedGame == null)
            return null;
        return new DataInputStream(new ByteArrayInputStream(savedGame));
    }

    public DataInputStream openProgressInput()
    {
        if (progressData == null)
            return null;
        return new DataInputStream(new ByteArrayInputStream(progressData));
    }

    public void submitScore(int value, boolean isPoints)
    {
        DCCafeSudoku.submitScore(value, isPoints);
    }

    /**
     * A finished tutorial counts as passed.
     */
    public boolean checkPassed()
    {
        return true;
    }

    /**
     * Adds the game's input-mode option to the portal's options list.
     */
    public void attach(Form form, int row)
    {
        buildOptionsMenu(form, row);
    }

    public void dispatch(int[] action)
    {
        handleOptionAction(action);
        flush();
    }

    /**
     * Draws the daily totals as bars, oldest first, with the highest total above.
     */
    public void drawScoreTable(Graphics g, int x, int y, int w, int h, int[] scores)
    {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int max = 1;
        for (int i = 0; i < scores.length; ++i)
            if (scores[i] > max)
                max = scores[i];

        int slot = w / scores.length;
        int top = y + font.getHeight() + 2;
        int base = y + h - font.getHeight() - 2;

        g.setFont(font);
        g.setColor(0);
        g.drawString("" + max, x, y, Graphics.TOP | Graphics.LEFT);
        g.drawLine(x, base, x + slot * scores.length, base);

        g.setColor(5463089);
        for (int i = 0; i < scores.length; ++i)
        {
            int barHeight = (base - top) * scores[i] / max;
            g.fillRect(x + i * slot + 1, base - barHeight, slot - 2, barHeight);
        }
    }

    /**
     * Draws one row per value: its label on the left and the value on the right.
     */
    public void drawStatsTable(Graphics g, int x, int y, int w, int h, int[] values, String[] labels)
    {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int line = font.getHeight() + 4;

        g.setFont(font);
        g.setColor(0);
        for (int i = 0; i < values.length; ++i)
        {
            g.drawString(labels[i], x, y + i * line, Graphics.TOP | Graphics.LEFT);
            g.drawString("" + values[i], x + w - 5, y + i * line, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Resets the stored data after the game's resetProgress: the progress and the saved board.
     */
    public void clearStore()
    {
        progressData = null;
        savedGame = null;
        storedProgress = null;
        storedGame = null;
        try
        {
            RecordStore.deleteRecordStore(STORE_NAME);
        }
        catch (Exception e) {}
    }

    /**
     * Writes the progress and the saved board if either was replaced since the last write.
     */
    public void flush()
    {
        if (progressData == storedProgress && savedGame == storedGame)
            return;
        try
        {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            while (store.getNumRecords() < 2)
                store.addRecord(null, 0, 0);
            writeRecord(store, 1, progressData);
            writeRecord(store, 2, savedGame);
            store.closeRecordStore();
            storedProgress = progressData;
            storedGame = savedGame;
        }
        catch (Exception e) {}
    }

    public static int getMargin()
    {
        return 5;
    }

    public static int nextRandom()
    {
        return RNG.nextInt() >>> 1;
    }

    /**
     * Draws a two-line frame just outside the box; the inside is left to the caller.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h, int style)
    {
        int colour = g.getColor();
        g.setColor(style == 4 ? 16777215 : style == 8 ? 15393103 : 5463089);
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
        g.setColor(style == 4 ? 12632627 : style == 8 ? 10341940 : 3693405);
        g.drawRect(x - 2, y - 2, w + 3, h + 3);
        g.setColor(colour);
    }

    /* Fixed point numbers with 8 fraction bits */
    public static int toFixed(int value)
    {
        return value << 8;
    }

    public static int fromFixed(int value)
    {
        return value >> 8;
    }

    public static int mulFixed(int a, int b)
    {
        return (int)(((long)a * b) >> 8);
    }

    /**
     * Returns the text id naming how long the player was away, or -1 for none.
     */
    public static int findTopic(int dayDiff)
    {
        if (dayDiff < 0)
            dayDiff = -dayDiff;
        for (int i = 0; i < TOPIC_DAYS.length; ++i)
            if (dayDiff >= TOPIC_DAYS[i])
                return TOPIC_IDS[i];
        return -1;
    }

    private void showMenu()
    {
        menuState = MENU;
        paused = false;
        gameVisible = false;
        pauseForm = null;
        buildMainMenu();
    }

    private void showStats()
    {
        menuState = STATS;
        gameVisible = false;
        pauseForm = null;
        statsPage = 0;
        prepareStats(0, true);
        Device.resetInput();
        Device.addCommand(5, 0);
    }

    private void openPauseMenu()
    {
        Form form = new Form();
        form.setLayout(0, 6, 0);
        form.addLabel(Device.getString(405), null, 1);
        form.setItem(0, 0, Device.getString(406), null, ACTION_RESUME);
        form.setItem(1, 0, Device.getString(407), null, ACTION_QUIT);
        form.setItem(2, 0, Device.getString(433), null, ACTION_STATS);
        buildGameMenu(form, 3);
        form.setSoftKeyMode(0, 0);
        form.setSoftKeyMode(5, 1);
        form.setSize(Device.getWidth() - 40, Device.getHeight() - 40 - Device.getBarHeight());
        form.prepare();
        pauseForm = form;
    }

    private void handlePauseAction(int[] action)
    {
        if (action == null)
            return;
        if (action[0] == 0)
        {
            if (action[1] == 5)
                setPaused(false);
            return;
        }
        if (action[1] == ACTION_RESUME)
            setPaused(false);
        else if (action[1] == ACTION_QUIT)
        {
            // The board was saved when the game paused, so the menu offers to resume it.
            releaseAssets();
            showMenu();
        }
        else if (action[1] == ACTION_STATS)
            showStats();
        else
            handleAction(action);
    }

    private static byte[] readRecord(RecordStore store, int id) throws Exception
    {
        byte[] data = store.getRecord(id);
        if (data != null && data.length == 0)
            return null;
        return data;
    }

    private static void writeRecord(RecordStore store, int id, byte[] data) throws Exception
    {
        if (data == null)
            data = new byte[0];
        store.setRecord(id, data, 0, data.length);
    }
}
