/*
 * Checks Board's puzzle generation and editing through its public fields, which are indexed
 * [column][row]. The helpers instead use flat row-order arrays of 81 cells, where cell i is column
 * i % 9 and row i / 9. Each test reseeds Sudoku.random so the generated boards repeat from run to
 * run. A brute-force solver proves that the givens have a single solution, and the other tests
 * drive the cursor, digit entry, notes and the automatic fill.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

public class BoardTest {
    @Before
    public void seed() {
        Sudoku.random = new Random(42);
    }

    /** Counts solutions of g (row order, 0 empty) up to 2; the first one found is left in sol. */
    private static int solve(int[] g, int[] sol) {
        // The first empty cell is filled next; reaching 81 means a full grid was found.
        int i = 0;
        while (i < 81 && g[i] != 0) i++;
        if (i == 81) {
            // sol[0] is never 0 once filled, so only the first solution found is copied.
            if (sol[0] == 0) System.arraycopy(g, 0, sol, 0, 81);
            return 1;
        }
        int n = 0;
        // Stops trying digits once two solutions are seen, since only one versus more matters.
        for (int d = 1; d <= 9 && n < 2; d++) {
            boolean ok = true;
            for (int k = 0; k < 9 && ok; k++) {
                // Each k checks one cell of the row, one of the column and one of the 3x3 box; for
                // i = 10 (r 1, c 1) and k = 4, the box cell is br 1, bc 1.
                int r = i / 9, c = i % 9, br = r / 3 * 3 + k / 3, bc = c / 3 * 3 + k % 3;
                ok = g[r * 9 + k] != d && g[k * 9 + c] != d && g[br * 9 + bc] != d;
            }
            if (ok) {
                g[i] = d;
                n += solve(g, sol);
                // Undoes the guess so the caller's grid is unchanged on return.
                g[i] = 0;
            }
        }
        return n;
    }

    private static int[] givens(Board b) {
        int[] g = new int[81];
        for (int i = 0; i < 81; i++)
            if (b.fixed[i % 9][i / 9] > 0) g[i] = b.values[i % 9][i / 9];
        return g;
    }

    private static int count(int[] g) {
        int n = 0;
        for (int i = 0; i < 81; i++) if (g[i] != 0) n++;
        return n;
    }

    /** Asserts the givens have exactly one solution and that it is the one the board keeps. */
    private static void assertUniqueSolution(Board b) {
        int[] sol = new int[81];
        assertEquals(1, solve(givens(b), sol));
        for (int i = 0; i < 81; i++)
            assertEquals(sol[i], b.solution[i % 9][i / 9]);
    }

    @Test
    public void generatedBoardsHaveOneSolutionAndFewerGivensAtHigherLevels() {
        // Givens are summed over four boards per level, so the ordering is checked on totals
        // rather than on single boards.
        int[] sum = new int[5];
        for (int round = 0; round < 4; round++)
            for (int level = 0; level < 5; level++) {
                Board b = new Board(level, null);
                assertUniqueSolution(b);
                assertFalse(b.isComplete());
                sum[level] += count(givens(b));
            }
        for (int level = 1; level < 5; level++)
            assertTrue(sum[level] < sum[level - 1]);
    }

    @Test
    public void enteringTheSolutionCompletesAndGivensRefuseDigits() {
        Board b = new Board(2, null);
        for (int x = 0; x < 9; x++)
            for (int y = 0; y < 9; y++) {
                b.cursorX = x;
                b.cursorY = y;
                if (b.fixed[x][y] > 0) {
                    int v = b.values[x][y];
                    // A different digit and then 0 are both entered on a given; its value must
                    // survive both.
                    b.enterDigit(v % 9 + 1);
                    b.enterDigit(0);
                    assertEquals(v, b.values[x][y]);
                } else {
                    // Checked before each entry, so the board must stay incomplete until the last
                    // missing digit goes in.
                    assertFalse(b.isComplete());
                    b.enterDigit(b.solution[x][y]);
                }
            }
        assertTrue(b.isComplete());
    }

    @Test
    public void notesToggleAndKeepTheLastFour() {
        Board b = new Board(0, null);
        b.selectEmpty(false);
        byte[] n = b.notes[b.cursorX][b.cursorY];
        // -1 and 10 leave the notes alone, so only 3 is recorded.
        b.toggleNote(3);
        b.toggleNote(-1);
        b.toggleNote(10);
        assertArrayEquals(new byte[] { 3, 0, 0, 0 }, n);
        b.toggleNote(3);
        assertArrayEquals(new byte[] { 0, 0, 0, 0 }, n);
        // A fifth note pushes out the oldest one, 1, leaving 2 to 5.
        for (int d = 1; d <= 5; d++) b.toggleNote(d);
        assertArrayEquals(new byte[] { 2, 3, 4, 5 }, n);
        // Removing a note shifts the later notes left and zeroes the last slot.
        b.toggleNote(3);
        assertArrayEquals(new byte[] { 2, 4, 5, 0 }, n);
        // Entering a digit clears the cell's notes.
        b.enterDigit(7);
        assertArrayEquals(new byte[] { 0, 0, 0, 0 }, n);
    }

    @Test
    public void giveUpStepsFixEveryCellAndEnd() {
        Board b = new Board(3, null);
        int steps = 0, empty = 81 - count(givens(b));
        // Wrong digits go into every even column; solution % 9 + 1 always differs from the
        // solution, for example 9 becomes 1.
        for (int x = 0; x < 9; x += 2)
            for (int y = 0; y < 9; y++) {
                b.cursorX = x;
                b.cursorY = y;
                b.enterDigit(b.solution[x][y] % 9 + 1);
            }
        while (!b.isComplete()) {
            assertTrue(++steps <= empty);
            // autoFill runs only when selectEmpty(true) finds no cell. Each step must leave the
            // cursor on a cell that holds its solution and is marked fixed 2, with Board.focusX
            // following the cursor.
            if (!b.selectEmpty(true)) b.autoFill(true, true);
            assertEquals(b.solution[b.cursorX][b.cursorY], b.values[b.cursorX][b.cursorY]);
            assertEquals(2, b.fixed[b.cursorX][b.cursorY]);
            assertEquals(b.cursorX, Board.focusX);
        }
        // Exactly one step is taken for each cell that was not a given.
        assertEquals(empty, steps);
    }
}
