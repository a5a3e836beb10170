/*
 * Plays Sudoku without a screen. Key events go into Device's queue and reach shellKey, runShell is
 * stepped by a given number of milliseconds, and each frame is painted. The tests then read
 * private fields by reflection and the stored progress through openProgressInput. Before each test
 * the previous shell's progress and store are cleared, so every test starts from an empty record.
 * The helpers build on one another: key makes a press and a release, choose moves down and fires,
 * startLevel waits for the GAME state, and focus, enter and solve type digits into the board.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Drives Sudoku through its shell (Background) the way the main loop does. */
public class SudokuTest {
    /**
     * Game-action keys are posted as these negative codes, while digit keys use Canvas.KEY_NUM0
     * plus the digit.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static Graphics gfx;
    private Sudoku s;

    /** The program's start, as for the portal's tests; each test then drives its own Sudoku. */
    @BeforeClass
    public static void env() {
        // Reuses the portal tests' emulator set-up, start state and Graphics, so both test classes
        // run against the same device.
        PortalTest.env();
        PortalTest.freshStart();
        gfx = PortalTest.gfx;
    }

    @Before
    public void fresh() {
        // Background.getInstance can still return the previous test's Sudoku, so its progress and
        // store are reset before a new one is built.
        if (Background.getInstance() != null) {
            ((Sudoku) Background.getInstance()).resetProgress();
            Background.getInstance().clearStore();
        }
        s = new Sudoku();
        s.enterShell();
        // One frame lets the new shell reach MENU, which the first test asserts straight away.
        frame(16);
    }

    /** One main-loop frame: queued events, runShell, paint. */
    private boolean frame(int ms) {
        int[] e;
        // Every queued event is drained before the step, so keys posted just before a frame take
        // effect in that frame.
        while ((e = Device.nextEvent()) != null) {
            // e[0] is the kind of event (0 press and 1 release as posted by key, 3 a command as
            // sent by cmd) and e[1] is the key code or the command id.
            s.shellKey(e[0], e[1]);
        }
        // runShell returns false once the shell is leaving; the menu test expects false after the
        // state becomes OUT.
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
        // Press and release each get their own 16 ms frame, so a held-key timer never comes near
        // the hold threshold.
        Device.postKey(0, code);
        frame(16);
        Device.postKey(1, code);
        frame(16);
    }

    private void cmd(int id) {
        // Commands skip the device queue and reach shellKey directly as kind 3.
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
        // With a saved game the menu gains a resume row at the top, so every later row moves down
        // one: level 1 is row 2 without a save and row 3 with one.
        choose((s.hasSavedGame() ? 2 : 1) + level);
        // Thirteen 16 ms frames (208 ms) cover the change into GAME, and four 100 ms frames then
        // pass before the test sends any input.
        frames(13, 16);
        assertEquals(Background.GAME, s.menuState);
        frames(4, 100);
    }

    private Object get(String name) throws Exception {
        // Reads a private field of the current Sudoku by name; if the field is renamed, this fails
        // with NoSuchFieldException.
        Field f = Sudoku.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(s);
    }

    private Board board() throws Exception {
        return (Board) get("puzzle");
    }

    private void focus(int x, int y) {
        // focusX and focusY are static on Board, so the cursor is read from the class itself, and
        // each step is one full key press.
        while (Board.focusX != x) {
            key(Board.focusX < x ? RIGHT : LEFT);
        }
        while (Board.focusY != y) {
            key(Board.focusY < y ? DOWN : UP);
        }
    }

    private void enter(int x, int y, int digit) {
        focus(x, y);
        // The digit's key code is KEY_NUM0 plus the digit; for example, 5 gives KEY_NUM5.
        key(Canvas.KEY_NUM0 + digit);
    }

    /** Holds a digit key past 750 ms: a note on the focused cell in the hold input mode. */
    private void hold(int digit) {
        Device.postKey(0, Canvas.KEY_NUM0 + digit);
        // Nine 100 ms frames keep the key down for 900 ms, which is past the 750 ms hold, before
        // the release is posted.
        frames(9, 100);
        Device.postKey(1, Canvas.KEY_NUM0 + digit);
        frame(16);
    }

    /** Opens the pencil menu with the left soft key, moves from the row chosen last and chooses. */
    private void pencil(int... moves) {
        key(SOFT_LEFT);
        for (int i = 0; i < moves.length; i++) {
            key(moves[i]);
        }
        key(FIRE);
        // Four 100 ms frames pass after the choice so that its effect is in place before the
        // caller asserts.
        frames(4, 100);
    }

    /** Enters the solution into every editable cell that differs from it. */
    private void solve() throws Exception {
        Board b = board();
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                // fixed <= 0 marks an editable cell, and cells that already hold the right digit
                // are skipped, so no correct entry is typed twice.
                if (b.fixed[x][y] <= 0 && b.values[x][y] != b.solution[x][y]) {
                    enter(x, y, b.solution[x][y]);
                }
            }
        }
        assertTrue(b.isComplete());
    }

    /** The first editable empty cell as {x, y}. */
    private int[] emptyCell() throws Exception {
        Board b = board();
        for (int i = 0; i < 81; i++) {
            // Cells are scanned row by row: x is i % 9 and y is i / 9, so i = 10 gives {1, 1}.
            if (b.fixed[i % 9][i / 9] <= 0 && b.values[i % 9][i / 9] == 0) {
                return new int[]{i % 9, i / 9};
            }
        }
        // null means every editable cell already holds a value.
        return null;
    }

    /** statsData[0..14], today's score, input mode, the two win counters. */
    private int[] progress() throws Exception {
        DataInputStream in = s.openProgressInput();
        int[] p = new int[19];
        // The first 7 bytes come before statsData and are not checked.
        in.skipBytes(7);
        for (int i = 0; i < 15; i++) {
            p[i] = in.readInt();
        }
        // n pairs of ints follow; the first int of each pair is skipped, and only pair 0's second
        // int is kept, in p[15].
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            in.readInt();
            int score = in.readInt();
            if (i == 0) {
                p[15] = score;
            }
        }
        // The three trailing ints land in p[16] to p[18].
        for (int i = 16; i < 19; i++) {
            p[i] = in.readInt();
        }
        return p;
    }

    @Test
    public void menuRerollsBoardsAndBackReturnsToPortal() throws Exception {
        assertEquals(Background.MENU, s.menuState);
        assertFalse(s.gameVisible);
        Object boards = get("levelPuzzles");
        // Without a saved game, row 6 rebuilds levelPuzzles: the menu stays up, and the field then
        // holds a different object.
        choose(6);
        assertEquals(Background.MENU, s.menuState);
        assertNotSame(boards, get("levelPuzzles"));
        key(SOFT_RIGHT);
        assertEquals(Background.OUT, s.menuState);
        // Once the state is OUT, the next frame returns false, which ends the main loop.
        assertFalse(frame(16));
    }

    @Test
    public void finishedGameScoresConvertsHintsAndCountsOneWin() throws Exception {
        startLevel(1);
        assertTrue(s.gameVisible);
        solve();
        // Ninety 100 ms frames (9 s) let the finished game play out before command 1 leaves it.
        frames(90, 100);
        cmd(1);
        assertEquals(Background.MENU, s.menuState);
        assertNull(s.savedGame);
        int[] p = progress();
        // p[0] and p[3] each count the one finished game, and p[8] equals p[1], the play time in
        // milliseconds.
        assertEquals(1, p[0]);
        assertEquals(1, p[3]);
        assertEquals(p[1], p[8]);
        int sec = p[1] / 1000;
        // today's entry gains the points with 8 hints * 10, and the seconds, once on leaving
        assertEquals(140 + 80 + sec, p[15]);
        assertEquals(1, p[17]);
    }

    @Test
    public void rewardGoesToThePortal() throws Exception {
        ((int[]) get("winCounters"))[0] = 4;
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
        int digit = board().solution[c[0]][c[1]];
        enter(c[0], c[1], digit);
        c = emptyCell();
        focus(c[0], c[1]);
        // Holding the same digit on a second empty cell writes it as that cell's first note
        // instead of as a value.
        hold(digit);
        assertEquals(digit, board().notes[c[0]][c[1]][0]);
        Board before = board();
        // Command 9 pauses the game and hides the board behind the pause form; FIRE on its first
        // row resumes.
        cmd(9);
        assertTrue(s.paused);
        assertNotNull(s.pauseForm);
        assertFalse(s.gameVisible);
        key(FIRE);
        assertTrue(s.gameVisible);
        frames(4, 100);
        cmd(9);
        // The pause form's second row goes back to the menu and keeps the board as savedGame, 578
        // bytes long, without counting a win.
        key(DOWN);
        key(FIRE);
        assertEquals(Background.MENU, s.menuState);
        assertEquals(578, s.savedGame.length);
        assertEquals(0, progress()[17]);
        // A new Sudoku reads the saved board back, and row 0 of its menu resumes it.
        s = new Sudoku();
        s.enterShell();
        frame(16);
        choose(0);
        frames(13, 16);
        assertEquals(Background.GAME, s.menuState);
        Board b = board();
        assertTrue(b.restored);
        // deepEquals compares the nested arrays cell by cell, so values, fixed cells, solution and
        // notes must all match the board before saving.
        assertTrue(Arrays.deepEquals(new Object[]{before.values, before.fixed, before.solution, before.notes},
                new Object[]{b.values, b.fixed, b.solution, b.notes}));
    }

    @Test
    public void giveUpFillsBoardAndRecordsNothing() throws Exception {
        startLevel(0);
        cmd(9);
        // The pause form's fourth row gives up.
        for (int i = 0; i < 3; i++) {
            key(DOWN);
        }
        key(FIRE);
        assertTrue(s.gameVisible);
        // Over 10 s of frames the board is filled in and the shell returns to MENU by itself,
        // without any command.
        frames(100, 100);
        assertEquals(Background.MENU, s.menuState);
        assertNull(s.savedGame);
        assertFalse(s.hasSavedGame());
        int[] p = progress();
        assertEquals(0, p[0]);
        assertEquals(0, p[15]);
        assertEquals(0, p[17]);
    }

    @Test
    public void tutorialStagesAdvanceAndBonusIsPaidOnce() throws Exception {
        // A board left for the menu stays saved through the tutorial, whose row is then the second.
        startLevel(0);
        cmd(9);
        key(DOWN);
        key(FIRE);
        assertTrue(s.hasSavedGame());
        choose(1);
        frames(13, 16);
        // Each of the five stages waits 600 ms, presses the left soft key, waits again and sends
        // command 14; stageIndex goes from 0 to 5.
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
        // playTime is read before leaving, so its seconds match what is added to today's score.
        int sec = ((Integer) get("playTime")).intValue() / 1000;
        cmd(1);
        assertEquals(Background.MENU, s.menuState);
        assertTrue(Sudoku.campaignPassed);
        // The passed tutorial sets campaignPassed but does not count as a finished game in
        // statsData[0].
        assertEquals(0, progress()[0]);
        // today's entry gains the 25 bonus, 10 hints * 5 and the seconds of play once
        assertEquals(25 + 50 + sec, ((int[]) get("dailyScores"))[0]);
        assertTrue(s.hasSavedGame());
        // The earlier board is still saved, so the tutorial is row 1 again, and opening it a
        // second time pays no bonus.
        choose(1);
        frames(13, 16);
        assertEquals(0, ((Integer) get("pointsAwarded")).intValue());
    }

    @Test
    public void statsPagesFromPauseMenuAndPortal() throws Exception {
        startLevel(0);
        cmd(9);
        key(DOWN);
        key(DOWN);
        // The pause form's third row opens the stats pages.
        key(FIRE);
        assertEquals(Background.STATS, s.menuState);
        key(RIGHT);
        assertEquals(1, s.statsPage);
        key(LEFT);
        // LEFT from page 1 goes to page 0 and then wraps around to page 2, the last one.
        key(LEFT);
        assertEquals(2, s.statsPage);
        // Command 5 goes back to the paused game, not to the menu.
        cmd(5);
        assertEquals(Background.GAME, s.menuState);
        assertTrue(s.paused);
        assertNotNull(s.pauseForm);

        key(SOFT_RIGHT);
        frames(4, 100);
        cmd(9);
        key(DOWN);
        key(FIRE);
        // The right soft key in the menu sets OUT, which leaves the game for the portal.
        key(SOFT_RIGHT);
        assertEquals(Background.OUT, s.menuState);
    }

    @Test
    public void pencilActionsEachCostAHintAndNoneLeftShowsTheMessage() throws Exception {
        startLevel(3);
        Board b = board();
        int[] c = emptyCell();
        // The first pencil() call has no moves, so it chooses the default row, and that row clears
        // this cell's value.
        enter(c[0], c[1], 1);
        pencil();
        assertEquals(0, b.values[c[0]][c[1]]);
        hold(1);
        assertEquals(1, b.notes[c[0]][c[1]][0]);
        // From that row, DOWN DOWN reaches the row that clears the notes, and UP from there
        // reaches the row that reveals the solution with mark 5.
        pencil(DOWN, DOWN);
        assertEquals(0, b.notes[c[0]][c[1]][0]);
        pencil(UP);
        assertEquals(5, b.marks[c[0]][c[1]]);
        assertEquals(b.solution[c[0]][c[1]], b.values[c[0]][c[1]]);
        // After these three paid actions, no hints are left.
        assertEquals(0, ((Integer) get("hintsRemaining")).intValue());
        assertNull(get("dialog"));
        // With no hints left, the pencil menu only brings up a dialog, and the count stays at 0.
        pencil();
        assertNotNull(get("dialog"));
        assertEquals(0, ((Integer) get("hintsRemaining")).intValue());
    }
}
