import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Drives Sudoku through its shell (Background) the way the main loop does. */
public class SudokuTest {
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static Graphics gfx;
    private Sudoku s;

    @BeforeClass
    public static void env() {
        TestEnv.init();
        Device.init(null, null);
        GameScreen.messageFont = new BitmapFont(Font.getDefaultFont());
        GameScreen.smallFont = new BitmapFont(Font.getDefaultFont());
        GameScreen.contentWidth = 180;
        GameScreen.contentHeight = 190;
        DCCafeSudoku.profile = new PlayerProfile();
        DCCafeSudoku.profile.board = new SpriteMap(null);
        DCCafeSudoku.campaign = new Campaign();
        gfx = Image.createImage(240, 320).getGraphics();
    }

    @Before
    public void fresh() {
        if (Background.getInstance() != null) {
            ((Sudoku) Background.getInstance()).resetProgress();
            Background.getInstance().clearStore();
        }
        s = new Sudoku();
        s.enterShell();
        frame(16);
    }

    /** One main-loop frame: queued events, runShell, paint. */
    private boolean frame(int ms) {
        int[] e;
        while ((e = Device.nextEvent()) != null) {
            s.shellKey(e[0], e[1]);
        }
        boolean stay = s.runShell(ms);
        s.paint(gfx);
        return stay;
    }

    private void frames(int n, int ms) {
        for (int i = 0; i < n; i++) {
            frame(ms);
        }
    }

    private void key(int code) {
        Device.postKey(0, code);
        frame(16);
        Device.postKey(1, code);
        frame(16);
    }

    private void cmd(int id) {
        s.shellKey(3, id);
        frame(16);
    }

    private void choose(int row) {
        for (int i = 0; i < row; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    private void startLevel(int level) {
        choose((s.hasSavedGame() ? 2 : 1) + level);
        frames(13, 16);
        assertEquals(4, s.menuState);
        frames(4, 100);
    }

    private Object get(String name) throws Exception {
        Field f = Sudoku.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(s);
    }

    private Board board() throws Exception {
        return (Board) get("puzzle");
    }

    private void enter(int x, int y, int digit) {
        while (Board.focusX != x) {
            key(Board.focusX < x ? RIGHT : LEFT);
        }
        while (Board.focusY != y) {
            key(Board.focusY < y ? DOWN : UP);
        }
        key(48 + digit);
    }

    /** Enters the solution into every editable cell that differs from it. */
    private void solve() throws Exception {
        Board b = board();
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                if (b.doors[x][y] <= 0 && b.values[x][y] != b.states[x][y]) {
                    enter(x, y, b.states[x][y]);
                }
            }
        }
        assertTrue(b.isComplete());
    }

    /** The first editable empty cell as {x, y}. */
    private int[] emptyCell() throws Exception {
        Board b = board();
        for (int i = 0; i < 81; i++) {
            if (b.doors[i % 9][i / 9] <= 0 && b.values[i % 9][i / 9] == 0) {
                return new int[]{i % 9, i / 9};
            }
        }
        return null;
    }

    /** statsData[0..14], today's score, input mode, the two win counters. */
    private int[] progress() throws Exception {
        DataInputStream in = s.openProgressInput();
        int[] p = new int[19];
        in.skipBytes(7);
        for (int i = 0; i < 15; i++) {
            p[i] = in.readInt();
        }
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            in.readInt();
            int score = in.readInt();
            if (i == 0) {
                p[15] = score;
            }
        }
        for (int i = 16; i < 19; i++) {
            p[i] = in.readInt();
        }
        return p;
    }

    @Test
    public void menuRerollsBoardsAndBackReturnsToPortal() throws Exception {
        assertEquals(2, s.menuState);
        assertFalse(s.gameVisible);
        Object boards = get("levelPuzzles");
        choose(6);
        assertEquals(2, s.menuState);
        assertNotSame(boards, get("levelPuzzles"));
        key(SOFT_RIGHT);
        assertEquals(0, s.menuState);
        assertFalse(frame(16));
    }

    @Test
    public void finishedGameScoresConvertsHintsAndCountsOneWin() throws Exception {
        startLevel(1);
        assertTrue(s.gameVisible);
        solve();
        frames(90, 100);
        cmd(1);
        assertEquals(2, s.menuState);
        assertNull(s.savedGame);
        int[] p = progress();
        assertEquals(1, p[0]);
        assertEquals(1, p[3]);
        assertEquals(p[1], p[8]);
        int sec = p[1] / 1000;
        // points and seconds when the results show, then points with 8 hints * 10 on leaving
        assertEquals(140 + sec + 140 + 80 + sec, p[15]);
        assertEquals(1, p[17]);
    }

    @Test
    public void rewardGoesToThePortal() throws Exception {
        ((int[]) get("consecutiveWins"))[0] = 4;
        startLevel(0);
        solve();
        frames(35, 100);
        cmd(14);
        cmd(1);
        Vector tags = new Vector();
        DCCafeSudoku.profile.collectTags(tags);
        assertEquals(1, tags.size());
        assertEquals(0, progress()[17]);
    }

    @Test
    public void pauseQuitKeepsBoardAndResumeRestoresIt() throws Exception {
        startLevel(0);
        int[] c = emptyCell();
        int digit = board().states[c[0]][c[1]];
        enter(c[0], c[1], digit);
        cmd(9);
        assertTrue(s.paused);
        assertNotNull(s.pauseForm);
        assertFalse(s.gameVisible);
        key(FIRE);
        assertTrue(s.gameVisible);
        frames(4, 100);
        cmd(9);
        key(DOWN);
        key(FIRE);
        assertEquals(2, s.menuState);
        assertEquals(578, s.savedGame.length);
        assertEquals(0, progress()[17]);
        choose(0);
        frames(13, 16);
        assertEquals(4, s.menuState);
        assertTrue(board().restored);
        assertEquals(digit, board().values[c[0]][c[1]]);
    }

    @Test
    public void giveUpFillsBoardAndRecordsNothing() throws Exception {
        startLevel(0);
        cmd(9);
        for (int i = 0; i < 3; i++) {
            key(DOWN);
        }
        key(FIRE);
        assertTrue(s.gameVisible);
        frames(100, 100);
        assertEquals(2, s.menuState);
        assertNull(s.savedGame);
        assertFalse(s.hasSavedGame());
        int[] p = progress();
        assertEquals(0, p[0]);
        assertEquals(0, p[15]);
        assertEquals(0, p[17]);
    }

    @Test
    public void tutorialStagesAdvanceAndBonusIsPaidOnce() throws Exception {
        choose(0);
        frames(13, 16);
        for (int stage = 0; stage < 5; stage++) {
            assertEquals(stage, board().stageIndex);
            frames(6, 100);
            key(SOFT_LEFT);
            frames(4, 100);
            cmd(14);
        }
        assertEquals(5, board().stageIndex);
        frames(6, 100);
        key(SOFT_LEFT);
        frames(4, 100);
        solve();
        frames(70, 100);
        cmd(1);
        assertEquals(2, s.menuState);
        assertTrue(Sudoku.puzzlePassed);
        assertEquals(0, progress()[0]);
        // 25 bonus and seconds at the results, then 25 + 10 hints * 5 more on leaving
        assertTrue(((int[]) get("highScores"))[0] >= 25 + 25 + 50);
        choose(0);
        frames(13, 16);
        assertEquals(0, ((Integer) get("pointsAwarded")).intValue());
    }

    @Test
    public void statsPagesFromPauseMenuAndPortal() throws Exception {
        startLevel(0);
        cmd(9);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        assertEquals(5, s.menuState);
        key(RIGHT);
        assertEquals(1, s.statsPage);
        key(LEFT);
        key(LEFT);
        assertEquals(2, s.statsPage);
        cmd(5);
        assertEquals(4, s.menuState);
        assertTrue(s.paused);
        assertNotNull(s.pauseForm);

        key(SOFT_RIGHT);
        frames(4, 100);
        cmd(9);
        key(DOWN);
        key(FIRE);
        key(SOFT_RIGHT);
        assertEquals(0, s.menuState);
    }

    @Test
    public void optionRowTogglesInputModeAndPersists() throws Exception {
        Form form = new Form();
        form.setLayout(0, 20, 0);
        s.attach(form, 9);
        assertEquals(0, form.getValue(9));
        s.dispatch(new int[]{1, 16});
        assertEquals(0, Sudoku.inputMode);
        s.resetProgress();
        s = new Sudoku();
        assertEquals(0, Sudoku.inputMode);
    }

    @Test
    public void storeSurvivesNewInstanceAndClearStoreWipesIt() throws Exception {
        startLevel(2);
        cmd(9);
        key(DOWN);
        key(FIRE);
        byte[] saved = s.savedGame;
        s = new Sudoku();
        assertArrayEquals(saved, s.savedGame);
        assertNotNull(s.progressData);
        s.resetProgress();
        s.clearStore();
        s = new Sudoku();
        assertNull(s.savedGame);
        assertNull(s.progressData);
    }

    @Test
    public void shellRules() throws Exception {
        key(DOWN);
        Device.postKey(0, FIRE);
        frame(16);
        for (int step = 0; step < 12; step++) {
            assertEquals(3, s.menuState);
            frame(16);
        }
        assertEquals(4, s.menuState);
        frame(5000);
        assertEquals(100, ((Integer) get("solveTime")).intValue());
        s.setPaused(true);
        s.setPaused(true);
        assertEquals(4, s.menuState);
        s.setPaused(false);
        s.setPaused(false);
        assertTrue(s.gameVisible);
        assertNull(s.pauseForm);

        assertEquals(256, Background.toFixed(1));
        assertEquals(-2, Background.fromFixed(-257));
        assertEquals(Background.toFixed(36000), Background.mulFixed(1024, Background.toFixed(9000)));
        assertTrue(Background.nextRandom() >= 0);
        assertEquals(423, Background.findTopic(-40));
        assertEquals(420, Background.findTopic(1));
    }
}
