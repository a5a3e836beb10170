import javax.microedition.lcdui.Graphics;

/**
 * One 9 x 9 puzzle with its solution, the player's entries, notes and marks.
 * Cells are indexed [x][y]. values: 0 empty, 1..9 shown digit. fixed: 1 given,
 * 2 revealed by a hint, 0 editable. solution: the solution digit of each cell, so
 * the solution travels with a saved game. notes: up to four digits 1..9 per cell,
 * 0 for an unused slot. marks: an index into Sudoku.markSprites, 0 for none.
 */
public final class Board
{
    /* Givens left per difficulty, and per tutorial stage */
    private static final int[] GIVENS_PER_LEVEL = { 41, 36, 32, 28, 25 };
    private static final int[] GIVENS_PER_STAGE = { 80, 79, 78, 76, 73, 45 };

    /* Number of set bits in each 9-bit candidate mask */
    private static final byte[] BIT_COUNT = new byte[512];

    static
    {
        for (int i = 1; i < 512; ++i)
            BIT_COUNT[i] = (byte)(BIT_COUNT[i >> 1] + (i & 1));
    }

    public static int focusX, focusY;

    public byte[][]   values = new byte[9][9];
    public byte[][]   fixed  = new byte[9][9];
    public byte[][]   solution = new byte[9][9];
    public byte[][][] notes  = new byte[9][9][4];
    public byte[][]   marks  = new byte[9][9];

    public int     level;
    public int     stageIndex;
    public boolean failed;
    public boolean restored;
    public int     cursorX, cursorY;

    // Set while a hint drives the cursor; the cursor cell is then highlighted.
    private boolean selecting;
    private int     optionTicks;

    public Board(int level, Sudoku game)
    {
        // A level read from a saved game is kept in range, as tables are indexed with it.
        if (level < 0) level = 0;
        if (level > 4) level = 4;
        this.level = level;
        stageIndex = -1;
        generate(GIVENS_PER_LEVEL[level]);
    }

    public Board(boolean campaign, int stage, Sudoku game)
    {
        if (campaign)
        {
            level = 0;
            stageIndex = stage;
            failed = true;
            generate(GIVENS_PER_STAGE[stage]);
        }
        else
        {
            level = stage < 0 ? 0 : stage > 4 ? 4 : stage;
            stageIndex = -1;
            generate(GIVENS_PER_LEVEL[level]);
        }
    }

    /**
     * Builds a random solved grid by shuffling a valid pattern, then empties cells in
     * random order as long as the puzzle keeps exactly one solution.
     */
    private void generate(int givens)
    {
        int[] grid = new int[81];
        int[] digits = shuffle(9);
        int[] rows = shuffleLines();
        int[] cols = shuffleLines();
        boolean flip = Sudoku.randomInt(2) == 0;

        for (int y = 0; y < 9; ++y)
            for (int x = 0; x < 9; ++x)
            {
                int r = flip ? cols[x] : rows[y];
                int c = flip ? rows[y] : cols[x];
                grid[y * 9 + x] = digits[(r * 3 + r / 3 + c) % 9] + 1;
                solution[x][y] = (byte)grid[y * 9 + x];
            }

        int[] order = shuffle(81);
        int count = 81;
        for (int k = 0; k < 81 && count > givens; ++k)
        {
            int i = order[k];
            int v = grid[i];
            grid[i] = 0;
            if (countSolutions(grid) == 1)
                count--;
            else
                grid[i] = v;
        }

        for (int i = 0; i < 81; ++i)
        {
            values[i % 9][i / 9] = (byte)grid[i];
            fixed[i % 9][i / 9] = (byte)(grid[i] > 0 ? 1 : 0);
        }

        cursorX = cursorY = 4;
        focusX = focusY = 4;
        restored = false;
    }

    private static int[] shuffle(int n)
    {
        int[] a = new int[n];
        for (int i = 0; i < n; ++i)
            a[i] = i;
        for (int i = n - 1; i > 0; --i)
        {
            int j = Sudoku.randomInt(i + 1);
            int t = a[i]; a[i] = a[j]; a[j] = t;
        }
        return a;
    }

    /** A line order that keeps the three lines of each band together. */
    private static int[] shuffleLines()
    {
        int[] bands = shuffle(3);
        int[] lines = new int[9];
        for (int b = 0; b < 3; ++b)
        {
            int[] inner = shuffle(3);
            for (int i = 0; i < 3; ++i)
                lines[b * 3 + i] = bands[b] * 3 + inner[i];
        }
        return lines;
    }

    /** Counts the solutions of grid (row order, 0 empty), stopping at two. */
    private static int countSolutions(int[] grid)
    {
        int[] rows = new int[9], cols = new int[9], boxes = new int[9];
        for (int i = 0; i < 81; ++i)
            if (grid[i] != 0)
            {
                int bit = 1 << (grid[i] - 1);
                rows[i / 9] |= bit;
                cols[i % 9] |= bit;
                boxes[(i / 27) * 3 + (i % 9) / 3] |= bit;
            }
        return search(grid, rows, cols, boxes, 2);
    }

    private static int search(int[] grid, int[] rows, int[] cols, int[] boxes, int limit)
    {
        int best = -1, bestFree = 0, bestCount = 10;
        for (int i = 0; i < 81 && bestCount > 1; ++i)
        {
            if (grid[i] != 0)
                continue;
            int free = ~(rows[i / 9] | cols[i % 9] | boxes[(i / 27) * 3 + (i % 9) / 3]) & 511;
            if (free == 0)
                return 0;
            if (BIT_COUNT[free] < bestCount)
            {
                best = i;
                bestFree = free;
                bestCount = BIT_COUNT[free];
            }
        }
        if (best < 0)
            return 1;

        int count = 0;
        int r = best / 9, c = best % 9, b = (best / 27) * 3 + c / 3;
        for (int d = 0; d < 9 && count < limit; ++d)
        {
            int bit = 1 << d;
            if ((bestFree & bit) == 0)
                continue;
            grid[best] = d + 1;
            rows[r] |= bit; cols[c] |= bit; boxes[b] |= bit;
            count += search(grid, rows, cols, boxes, limit - count);
            rows[r] &= ~bit; cols[c] &= ~bit; boxes[b] &= ~bit;
        }
        grid[best] = 0;
        return count;
    }

    /** Starts a new game on this puzzle: only the givens stay. */
    void startLevel()
    {
        for (int x = 0; x < 9; ++x)
            for (int y = 0; y < 9; ++y)
            {
                if (fixed[x][y] != 1)
                {
                    fixed[x][y] = 0;
                    values[x][y] = 0;
                }
                marks[x][y] = 0;
                for (int z = 0; z < 4; ++z)
                    notes[x][y][z] = 0;
            }
        cursorX = cursorY = 4;
        focusX = focusY = 4;
        selecting = false;
    }

    boolean isComplete()
    {
        for (int x = 0; x < 9; ++x)
            for (int y = 0; y < 9; ++y)
                if (values[x][y] != solution[x][y])
                    return false;
        return true;
    }

    void update(int ms)
    {
        if (Sudoku.markSprites != null)
            for (int i = 0; i < Sudoku.markSprites.length; ++i)
                if (Sudoku.markSprites[i] != null)
                    Sudoku.markSprites[i].animate(ms);

        if (Sudoku.endSprites != null && isComplete())
            for (int i = 0; i < Sudoku.endSprites.length; ++i)
                if (Sudoku.endSprites[i] != null)
                    Sudoku.endSprites[i].animate(ms);
    }

    /** Moves the cursor one cell: 1 up, 2 down, 3 left, 4 right, wrapping at the edges. */
    void moveCursor(int dir)
    {
        if (dir == 1) cursorY = (cursorY + 8) % 9;
        if (dir == 2) cursorY = (cursorY + 1) % 9;
        if (dir == 3) cursorX = (cursorX + 8) % 9;
        if (dir == 4) cursorX = (cursorX + 1) % 9;
        focusX = cursorX;
        focusY = cursorY;
    }

    /** Writes digit d on the cursor cell, 0 clears it. Fixed cells are left alone. */
    void enterDigit(int d)
    {
        if (fixed[cursorX][cursorY] > 0)
            return;
        values[cursorX][cursorY] = (byte)d;
        marks[cursorX][cursorY] = 0;
        if (d > 0)
            clearCell(false);
    }

    /** Toggles note d (1..9) on the cursor cell, dropping the oldest of four; 0 clears the notes. */
    void toggleNote(int d)
    {
        if (d < 0 || d > 9 || fixed[cursorX][cursorY] > 0 || values[cursorX][cursorY] != 0)
            return;
        byte[] cell = notes[cursorX][cursorY];
        if (d == 0)
        {
            clearCell(false);
            return;
        }
        for (int z = 0; z < 4; ++z)
            if (cell[z] == d)
            {
                for (; z < 3; ++z)
                    cell[z] = cell[z + 1];
                cell[3] = 0;
                return;
            }
        int z = 0;
        while (z < 4 && cell[z] != 0)
            z++;
        if (z == 4)
        {
            for (z = 0; z < 3; ++z)
                cell[z] = cell[z + 1];
        }
        cell[z] = (byte)d;
    }

    /** Erases the entry and notes of the cursor cell. */
    void eraseCell()
    {
        clearCell(true);
    }

    /** Clears the notes of the cursor cell, and its entry too when withValue is set. */
    void clearCell(boolean withValue)
    {
        if (fixed[cursorX][cursorY] > 0)
            return;
        for (int z = 0; z < 4; ++z)
            notes[cursorX][cursorY][z] = 0;
        if (withValue)
        {
            values[cursorX][cursorY] = 0;
            marks[cursorX][cursorY] = 0;
        }
    }

    /**
     * Moves the cursor to the next empty editable cell in reading order, from the
     * cursor on, and reveals it when fill is set. False when no cell is empty.
     */
    boolean selectEmpty(boolean fill)
    {
        int start = cursorY * 9 + cursorX;
        for (int k = 0; k < 81; ++k)
        {
            int i = (start + k) % 81;
            if (values[i % 9][i / 9] == 0 && fixed[i % 9][i / 9] <= 0)
            {
                moveTo(i % 9, i / 9);
                if (fill)
                    reveal();
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the next cell whose entry differs from the solution, from the cursor on;
     * moves the cursor there when select is set and writes the solution when fix is set.
     */
    void autoFill(boolean fix, boolean select)
    {
        int start = cursorY * 9 + cursorX;
        for (int k = 0; k < 81; ++k)
        {
            int i = (start + k) % 81;
            int x = i % 9, y = i / 9;
            if (values[x][y] != solution[x][y])
            {
                if (select)
                    moveTo(x, y);
                if (fix)
                {
                    values[x][y] = solution[x][y];
                    fixed[x][y] = 2;
                    marks[x][y] = 0;
                    for (int z = 0; z < 4; ++z)
                        notes[x][y][z] = 0;
                }
                return;
            }
        }
    }

    private void moveTo(int x, int y)
    {
        cursorX = focusX = x;
        cursorY = focusY = y;
        selecting = true;
    }

    private void reveal()
    {
        values[cursorX][cursorY] = solution[cursorX][cursorY];
        fixed[cursorX][cursorY] = 2;
        marks[cursorX][cursorY] = 0;
        for (int z = 0; z < 4; ++z)
            notes[cursorX][cursorY][z] = 0;
    }

    void setSelectionMode(boolean on)
    {
        selecting = on;
    }

    /**
     * Keeps the option row's preview moving: every 20th call swaps two digits
     * throughout the board, which leaves a valid puzzle with one solution.
     */
    void adjustOption(int delta)
    {
        optionTicks += delta;
        if (optionTicks > -20)
            return;
        optionTicks = 0;

        int a = Sudoku.randomInt(9) + 1;
        int b = a % 9 + 1;
        for (int x = 0; x < 9; ++x)
            for (int y = 0; y < 9; ++y)
            {
                if (solution[x][y] == a) solution[x][y] = (byte)b;
                else if (solution[x][y] == b) solution[x][y] = (byte)a;
                if (values[x][y] == a) values[x][y] = (byte)b;
                else if (values[x][y] == b) values[x][y] = (byte)a;
            }
    }

    void paint(Graphics g, boolean showCursor)
    {
        int size = Sudoku.cellSize;
        int block = 3 * size + 2;
        if (Sudoku.gridBlocks != null && Sudoku.gridBlocks[0] != null)
            block = Sudoku.gridBlocks[0].getWidth();
        int margin = (block - 3 * size) / 2;
        int gridX = (Sudoku.displayWidth - 3 * block - 4) / 2 + 1;
        int gridY = (Sudoku.displayHeight - Sudoku.softButtonHeight - 3 * block - 4) / 2 + 1;

        Sudoku.drawPuzzleBG(g, gridX, gridY);

        BitmapFont big = GameScreen.messageFont;
        BitmapFont small = GameScreen.smallFont;

        for (int x = 0; x < 9; ++x)
        {
            for (int y = 0; y < 9; ++y)
            {
                int px = gridX - 1 + (x / 3) * (block + 2) + margin + (x % 3) * size;
                int py = gridY - 1 + (y / 3) * (block + 2) + margin + (y % 3) * size;

                Sudoku.drawTile(g, fixed[x][y] > 0 ? 1 : 0, px, py);
                g.setClip(0, 0, Sudoku.displayWidth, Sudoku.displayHeight);

                g.setColor(fixed[x][y] > 0 ? 14471860 : 16051416);
                g.fillRect(px + 1, py + 1, size - 2, size - 2);

                if (values[x][y] > 0)
                {
                    // Givens are black, revealed cells green and the player's entries blue.
                    g.setColor(fixed[x][y] == 1 ? 0 : fixed[x][y] == 2 ? 2125856 : 2113728);
                    big.drawString(g, "" + values[x][y], px + size / 2,
                                   py + (size - big.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
                }
                else
                {
                    g.setColor(6316128);
                    for (int z = 0; z < 4; ++z)
                    {
                        if (notes[x][y][z] <= 0)
                            continue;
                        String s = "" + notes[x][y][z];
                        int nx = (z & 1) == 0 ? px + 1 : px + size - 1 - small.stringWidth(s);
                        int ny = (z & 2) == 0 ? py + 1 : py + size - 1 - small.getHeight();
                        small.drawString(g, s, nx, ny, Graphics.LEFT | Graphics.TOP);
                    }
                }

                if (marks[x][y] > 0)
                {
                    g.setColor(12595232);
                    g.drawRect(px + 1, py + 1, size - 3, size - 3);
                    if (Sudoku.markSprites != null && Sudoku.markSprites[marks[x][y]] != null)
                        Sudoku.markSprites[marks[x][y]].paint(g, px + size / 2, py + size / 2);
                }

                if (showCursor && x == cursorX && y == cursorY)
                {
                    g.setColor(selecting ? 2138144 : 14692368);
                    g.drawRect(px, py, size - 1, size - 1);
                    if (Sudoku.iconSprites != null)
                    {
                        Sudoku.iconSprites[0].paint(g, px + size / 2, py + size / 2);
                        if (Sudoku.entryArmed)
                            Sudoku.iconSprites[1].paint(g, px + size / 2, py + size / 2);
                    }
                }
                g.setClip(0, 0, Sudoku.displayWidth, Sudoku.displayHeight);
            }
        }

        if (Sudoku.endSprites != null && isComplete())
            for (int i = 0; i < Sudoku.endSprites.length; ++i)
                if (Sudoku.endSprites[i] != null)
                    Sudoku.endSprites[i].paint(g, gridX - 1 + (3 * block + 4) / 2,
                                               gridY - 1 + (3 * block + 4) / 2);
        g.setClip(0, 0, Sudoku.displayWidth, Sudoku.displayHeight);
    }
}
