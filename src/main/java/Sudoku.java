/*
 * Runs a Sudoku game screen on top of Background. It builds a main menu of difficulty boards, a
 * resumable saved board and a staged tutorial campaign, and loads graphics in numbered steps
 * before play starts. During play, update advances the timers, any open dialog or pencil menu, and
 * the current Board. After a board is solved, update waits 3000 ms, records the result and turns
 * leftover hints into points. Key events go through handleKey to one of two input modes, which
 * share static cursor, digit and hold-timer state with update. Progress and the unfinished board
 * are serialized into the byte arrays progressData and savedGame.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sudoku extends Background
{
    /* Per-difficulty tables */
    private static final int[]   POINTS_PER_LEVEL = { 90, 140, 220, 350, 460 };
    /**
     * Starting hint count for a fresh board of each level. A resumed board takes its count from
     * the saved game instead.
     */
    private static final int[]   HINTS_PER_LEVEL = { 10, 8, 5, 3, 1 };
    /**
     * Points each unspent hint is worth once a board is solved. At level 2 the player starts with
     * 5 hints, so unspent hints can add up to 5 * 15 = 75 points to the base 220.
     */
    private static final int[]   HINT_BONUS_PER_LEVEL = { 5, 10, 15, 25, 50 };

    /* Instance variables */
    private Board      puzzle;
    /**
     * Board previewed in paintMenu while the last menu row is focused.
     */
    private Board      optionPuzzle;
    private Form       menu;
    /**
     * One board per difficulty. buildMainMenu recreates all five, and a menu choice of 0 to 4
     * selects one directly by index.
     */
    private Board[]    levelPuzzles;
    private boolean    pencilMenuOpen;
    private boolean    gameOver;
    private boolean    resumingGame;
    private boolean    puzzleFailed;
    private boolean    showingCampaign;
    /**
     * Milliseconds since the board became complete. Reaching 3000 triggers result recording once
     * and starts the hint countdown. It also enables the result soft key and end screen, and
     * blocks setPaused.
     */
    private int        solveCooldown;
    /**
     * Accumulates milliseconds during a give-up so one cell is filled for each 75 ms that passes.
     */
    private int        autoFillTicks;
    /**
     * While positive, handleKey drops every key. It is set to 300 ms after a menu or dialog
     * closes.
     */
    private int        inputCooldown;
    /**
     * solveTime counts all milliseconds while the board is unfinished. playTime counts the same
     * but stops once idleTime reaches ten minutes. Both are saved with the game.
     */
    private int        solveTime;
    private int        playTime;
    /**
     * Milliseconds since the last accepted key. handleKey resets it to 0.
     */
    private int        idleTime;
    /**
     * Timer for converting hints into points. loadAssets step 0 starts it at -1000, so the first
     * conversion waits about 1300 ms past the 3000 ms mark.
     */
    private int        hintTimerTicks;
    private int        pointsAwarded;
    private int        hintsRemaining;
    /**
     * Modal message or help list. While dialogCooldown is positive it is neither painted nor
     * updated, and the board keeps running beneath it.
     */
    private Form       dialog;
    private int        dialogCooldown;
    private Form       resultsPanel;
    private Board      campaignBoard;

    /* Static variables */
    public static int          displayWidth;
    public static int          displayHeight;
    public static int          softButtonHeight;
    public static Random       random = new Random();
    /**
     * Classic mode only: true after releasing 5 on a cell whose fixed value is at most zero. The
     * next released digit is then entered into that cell.
     */
    public static boolean      entryArmed;
    /**
     * Pending cursor step: 3 and 4 come from keys 4 and 6, 1 and 2 from keys 2 and 8. update
     * consumes it and resets it to 0, so at most one step is applied per tick.
     */
    private static int         moveDirection;
    /**
     * Digit read on the last type 0 key event, or -1 when none is selected. keyCode -8 maps to 0.
     */
    private static int         selectedDigit;
    /**
     * 0 means no timed hold. A type 0 event sets it to 1, update adds elapsed milliseconds, and
     * the 750 ms crossing toggles a note. A type 1 event resets it.
     */
    private static int         keyHoldTicks;
    /**
     * 0 selects handleKeyClassic and 1 selects handleKeyHold. Menu action 16 toggles it, and it is
     * persisted in progressData.
     */
    public static int          inputMode;
    /**
     * Height of cellCoverIcon, used as the side of each square frame drawn by drawTile.
     */
    public static int          cellSize = 0;
    /**
     * [0] counts wins under 240000 ms toward reward 0, five per reward. [1] counts level 4 wins
     * not started from the campaign toward reward 1, three per reward.
     */
    private static int[]       winCounters = new int[2];
    private static boolean     firstUpdate = true;
    private static boolean     autoSolveEnabled = false;
    private static Form        pencilMenu;
    private static Form[]      statsScreens;
    /**
     * Six flags. loadProgress reads exactly six with a literal count, so resizing this array needs
     * both serializers changed.
     */
    public static boolean[]    achievements = new boolean[6];
    public static boolean      campaignPassed = false;
    public static boolean      fromCampaign = false;
    private static boolean     openedFromHelp = false;
    private boolean            campaignGivenUp = false;
    public static String       wonTitle;
    public static String       l_hints;
    public static String       l_time;
    public static String       l_gaveUp;
    public static String       l_score;
    public static String[]     difficultyNames;
    /**
     * Slot 0 holds solved boards and slot 1 their summed solve time. Slots 2 to 6 hold per-level
     * solve counts and slots 7 to 11 per-level best times, where 0 means no time yet. All fifteen
     * slots are saved and restored.
     */
    private static int[]       statsData = new int[15];
    /**
     * Parallel arrays of up to ten entries. Index 0 is the current day, and only the first
     * scoreCount entries are meaningful.
     */
    private static int[]       dailyScores;
    private static int[]       scoreDays;
    private static int         scoreCount;

    /* Game board graphics. Loaded once and kept in memory, as needed */
    public static Image            cellCoverIcon;
    public static Image[]          backgroundFrames;
    public static Image[]          gridBlocks;
    public static Image[]          gridBorders;
    public static Sprite[]         iconSprites;
    public static Sprite[]         endSprites;
    public static Sprite[]         markSprites;
    public static Sprite[]         previewSprites;
    public static Sprite[]         buttonSprites;
    /**
     * Event type on which handleKey reads the pressed digit. It is set to 0 in the constructor.
     */
    private int                    pressEventType;

    /**
     * Sets the hold input mode as a default that loadProgress may replace, reads the screen
     * metrics and loads the four button sprites used by every menu. The score arrays are created
     * only while scoreCount is still 0; as statics they survive later constructions.
     */
    public Sudoku()
    {
        super();

        inputMode = 1;

        softButtonHeight = Device.getBarHeight();
        displayWidth = Device.getWidth();
        displayHeight = Device.getHeight();

        // scoreCount is 0 only before any progress has been loaded or seeded. Here it gets a
        // single entry stamped with today's day number.
        if (scoreCount == 0) {
            dailyScores = new int[10];
            scoreDays = new int[10];

            scoreDays[0] = GameScreen.getDayNumber();
            scoreCount = 1;
        }

        /* Each difficulty has a name */
        difficultyNames = new String[] { Device.getString(426),
                                 Device.getString(427),
                                 Device.getString(428),
                                 Device.getString(429),
                                 Device.getString(430) };

        // All four button sprites are built from one data array per sprite, passed twice with a
        // null third frame, and are kept for the life of the class.
        buttonSprites = new Sprite[4];
        int buttonsIndex = 0;
        short[] data;
        data = Sprite.loadData(131151);
        buttonSprites[buttonsIndex++] = new Sprite(new short[][] {data, data, null }, false);
        data = Sprite.loadData(131159);
        buttonSprites[buttonsIndex++] = new Sprite(new short[][] {data, data, null }, false);
        data = Sprite.loadData(131147);
        buttonSprites[buttonsIndex++] = new Sprite(new short[][] {data, data, null }, false);
        data = Sprite.loadData(131173);
        buttonSprites[buttonsIndex++] = new Sprite(new short[][] {data, data, null }, false);

        // Runs after the defaults above, so stored scores, input mode and counters overwrite them.
        // When no stored data exists, the defaults stay.
        loadProgress();

        pressEventType = 0;
    }

    /** 
     * Frees any references to memory intensive assets.
     */
    public final void releaseAssets()
    {
        // Image references are dropped first. Each sprite array is then released entry by entry,
        // skipping null entries, before the array itself is dropped. buttonSprites and
        // previewSprites are left loaded.
        try
        {
            cellCoverIcon = null;
            backgroundFrames = null;
            gridBlocks = null;
            gridBorders = null;

            for (int i = 0; i < iconSprites.length; ++i)
                if (iconSprites[i] != null) iconSprites[i].release();
            iconSprites = null;

            for (int i = 0; i < endSprites.length; ++i)
                if (endSprites[i] != null) endSprites[i].release();
            endSprites = null;

            for (int i = 0; i < markSprites.length; ++i)
                if (markSprites[i] != null) markSprites[i].release();
            markSprites = null;
        }
        catch (Exception e) {}
    }

    /** 
     * Loads one group of assets, selected by the given step index.
     */
    public final void loadAssets(int index)
    {
        short[] data;

        try
        {
            // Callers step index through 0 to 12. Each step sets up one group and returns, except
            // step 11, which continues into step 12. Unknown indexes do nothing. An exception
            // inside a step is swallowed, so that step's group may be only partly built.
            switch(index)
            {
                case 0:
                    // Step 0 resets all per-board state, so it must run before steps 11 and 12 use
                    // puzzle and hintsRemaining.
                    firstUpdate = true;
                    gameOver  = false;
                    pencilMenuOpen = false;
                    puzzleFailed = false;
                    solveCooldown = 0;
                    autoFillTicks = 0;
                    solveTime    = 0;
                    playTime     = 0;
                    idleTime     = 0;
                    pointsAwarded = 0;
                    entryArmed = false;
                    hintTimerTicks = -1000;

                    /* Tick to initialize */
                    menu.resetTicks(0);
                    menu.update(1);

                    // loadGame comes after the resets so the restored hints, solveTime and
                    // playTime are not zeroed again.
                    if (resumingGame)
                        loadGame();

                    return;

                case 1: 
                    if (iconSprites == null) 
                    {
                        iconSprites = new Sprite[2];
                        data = Sprite.loadData(131081);
                        iconSprites[0] = new Sprite(data, true);

                        data = Sprite.loadData(65629);
                        iconSprites[1] = new Sprite(data, true);
                    }
                   return;

                case 2:
                    if (cellCoverIcon == null) {
                        cellCoverIcon = Sprite.loadImage(131083, 0, 1);
                        // drawTile treats this image as a horizontal strip of square frames, each
                        // cellSize pixels wide.
                        cellSize = cellCoverIcon.getHeight();
                    }
                    return;

                case 3:
                    if (endSprites == null) 
                    {
                        endSprites = new Sprite[3];
                        data = Sprite.loadData(65582);
                        endSprites[0] = new Sprite(data, true);

                        data = Sprite.loadData(65592);
                        endSprites[1] = new Sprite(data, true);

                        data = Sprite.loadData(65654);
                        endSprites[2] = new Sprite(data, true);
                    }
                    return;

                case 4:
                    if (backgroundFrames == null) {
                        backgroundFrames = new Image[3];
                        backgroundFrames[0] = Sprite.loadImage(65656, 0, 1);
                        backgroundFrames[1] = Sprite.loadImage(65658, 0, 1);
                        backgroundFrames[2] = Sprite.loadImage(65642, 0, 1);
                    }
                    return;

                case 5:
                    if (gridBlocks == null) {
                        gridBlocks = new Image[5];
                        gridBlocks[0] = Sprite.loadImage(65575, 0, 1);
                        gridBlocks[1] = Sprite.loadImage(65577, 0, 1);
                        gridBlocks[2] = Sprite.loadImage(65581, 0, 1);
                        gridBlocks[3] = Sprite.loadImage(65579, 0, 1);
                        gridBlocks[4] = Sprite.loadImage(65573, 0, 1);
                    }
                    return;

                case 6:
                    if (gridBorders == null) {
                        gridBorders = new Image[4];
                        gridBorders[0] = Sprite.loadImage(65571, 0, 1);
                        gridBorders[1] = Sprite.loadImage(65569, 0, 1);
                        gridBorders[2] = Sprite.loadImage(65567, 0, 1);
                        gridBorders[3] = Sprite.loadImage(65565, 0, 1);
                    }
                    return;

                case 7:
                    return;

                case 8:
                    // The pencil menu is rebuilt on every load. Its three entries carry the action
                    // codes 1, 2 and 3 that update handles.
                    pencilMenu = new Form();

                    pencilMenu.setLayout(0, 4, 0);
                    pencilMenu.addLabel(Device.getString(436), null, 1);
                    pencilMenu.setIconItem(// position
                                     0, 0,
                                     // description
                                     Device.getString(394),
                                     // images
                                     buttonSprites[0],
                                     1);
                    pencilMenu.setIconItem(// position
                                     1, 0,
                                     // description
                                     Device.getString(395),
                                     // images
                                     buttonSprites[0],
                                     2);
                    pencilMenu.setIconItem(// position
                                     2, 0,
                                     // description
                                     Device.getString(396),
                                     // images
                                     buttonSprites[0],
                                     3);
                    pencilMenu.setSoftKeyMode(0, 0);
                    pencilMenu.setSoftKeyMode(5, 1);
                    // Inset 20 px on each side and kept above the soft key bar, matching the box
                    // that drawPencilMenu paints.
                    pencilMenu.setSize(Device.getWidth() - 40, Device.getHeight() - 40 -
                                      softButtonHeight);
                    return;

                case 9:
                    {
                        /* Loads the ten mark sprites */
                        markSprites = new Sprite[10];
                        // Unlike the other groups, the mark sprites are reloaded every time this
                        // step runs.
                        data = Sprite.loadData(65611);
                        markSprites[0] = new Sprite(data, false);
                        data = Sprite.loadData(65615);
                        markSprites[1] = new Sprite(data, false);
                        data = Sprite.loadData(65619);
                        markSprites[2] = new Sprite(data, false);
                        data = Sprite.loadData(65633);
                        markSprites[3] = new Sprite(data, false);
                        data = Sprite.loadData(65640);
                        markSprites[4] = new Sprite(data, false);
                        data = Sprite.loadData(65608);
                        markSprites[5] = new Sprite(data, false);
                        data = Sprite.loadData(65604);
                        markSprites[6] = new Sprite(data, false);
                        data = Sprite.loadData(65600);
                        markSprites[7] = new Sprite(data, false);
                        data = Sprite.loadData(65596);
                        markSprites[8] = new Sprite(data, false);
                        data = Sprite.loadData(65624);
                        markSprites[9] = new Sprite(data, false);
                    }
                    return;

                case 10:
                    if (resultsPanel == null) {
                        resultsPanel = new Form();
                        resultsPanel.setLayout(0, 1, 0);

                        resultsPanel.setSize(Device.getWidth() - 40, Device.getHeight() - 40);
                    }
                    return;


                case 11:
                    // A resumed board already has hintsRemaining from loadGame in step 0. Only a
                    // fresh board takes the per-level count.
                    if (!resumingGame)
                        hintsRemaining = HINTS_PER_LEVEL[puzzle.level];

                    wonTitle = Device.getString(415);
                    // Formats the hint label with the current count. update reformats it each time
                    // a pencil action spends a hint.
                    l_hints = Device.formatString(Device.getString(397),
                                                        new String[] { "" + hintsRemaining } );
                    l_time    = Device.getString(411);
                    l_gaveUp  = Device.getString(416);
                    l_score    = Device.getString(412);
                    difficultyNames = new String[] { Device.getString(426),
                                             Device.getString(427),
                                             Device.getString(428),
                                             Device.getString(429),
                                             Device.getString(430) };

                // Step 11 has no return, so its strings are set and then this step's body also
                // runs.
                case 12:
                    // Only fresh level boards are started here. Campaign boards come from
                    // showStage and resumed boards from loadGame.
                    if (!showingCampaign && !resumingGame)
                        puzzle.startLevel();

                    /* Campaign mode gives bonus points until it has been passed */
                    pointsAwarded = 0;
                    // A campaign is worth 25 points only until campaignPassed is set, and 0 after.
                    // With 0, paintBoard skips the end screen because it needs pointsAwarded above
                    // 0.
                    if (showingCampaign)
                    {
                        if (!campaignPassed)
                            pointsAwarded = 25;
                    }
                    else
                        pointsAwarded = POINTS_PER_LEVEL[puzzle.level];

                    return;

                default:
                    return;
            }
        }
        catch (Exception e) {}
    }

    /**
     * Loads assets required before the game screen is drawn the first time.
     */
    public final void prepareScreen(int index)
    {
        short[] data;

        try
        {
            // Step 0 registers the two soft keys, codes 27 and 14. Step 2 loads the digit sprite
            // that paintMenu uses for preview cells. A failing step is ignored.
            switch(index)
            {
                case 0:
                    Device.setSoftKey(27, 379, 
                                      Sprite.loadImage(131098, 0, 1), 0);
                    Device.setSoftKey(14, 380, 
                                      null, 0);
                    return;

                case 1:
                    return;

                case 2:
                    if (previewSprites == null) {
                        previewSprites = new Sprite[1];
                        data = Sprite.loadData(131079);
                        previewSprites[0] = new Sprite(data, true);
                    }
                    break;

                default:
                    break;
            }
        }
        catch (Exception e) {}
    }

    public final int getFrameDelay()
    {
        return 15;
    }

    public final int getPanelCount()
    {
         return 5;
     }

    /** 
     * Updates the game state, the open dialog or menu, and the board.
     */
    public final int update(int millisPassed)
    {
        int[] action;

        displayWidth = Device.getWidth();
        displayHeight = Device.getHeight();

        /* Track the time spent on the puzzle */
        if (puzzle != null && !puzzle.isComplete())
        {
            // Timers run only while the board is unfinished. playTime adds time only while
            // idleTime is under 600000. For example, after 12 minutes without a key, playTime has
            // gained about the first 10 of them.
            solveTime += millisPassed;

            if (idleTime < 600000)
                playTime += millisPassed;
            idleTime += millisPassed;
        }

        // The first update after step 0 sets the soft keys for the new board once.
        if (firstUpdate) {
            refreshDialog();
            firstUpdate = false;
        }

        /* Block input for a short while after closing a menu */
        if (inputCooldown > 0) inputCooldown -= millisPassed;

        // While a given-up campaign board fills itself, any tutorial message is discarded on every
        // tick.
        if (showingCampaign && campaignGivenUp) 
        {
            dialog = null;
            dialogCooldown = 0;
        }

        if (dialog != null)
        {
            // A visible dialog is modal: it consumes the tick and returns before the pencil menu,
            // board and animations are updated.
            if (dialogCooldown <= 0) {
                if ((action = dialog.update(millisPassed)) != null)
                {
                    if (action[0] == 0)
                    {
                        // [0, 1] closes the dialog. It blocks keys for 300 ms so the closing press
                        // does not reach the board, then restores the soft keys.
                        if (action[1] == 1) {
                            dialog = null;
                            inputCooldown = 300;
                            refreshDialog();
                        }
                        else if (action[1] == 5)
                        {
                            /* Return to the help menu if the message came from it */
                            if (openedFromHelp) {
                                // A message opened from a help topic returns to the help list by
                                // dispatching action 1004 again. Otherwise this action closes the
                                // dialog and pauses.
                                handleAction(new int[] { 1, 1004 });
                                openedFromHelp = false;
                            }
                            else
                            {
                                dialog = null;
                                setPaused(true);
                            }
                        }
                        else if (action[1] == 13)
                        {
                            dialog = null;
                            refreshScreen();
                        }
                    }
                    else if (action[0] == 1)
                    {
                        // openedFromHelp is set before showMessage, because showMessage reads it
                        // to give the message soft key mode 5. Update then routes that key back to
                        // the help list.
                        openedFromHelp = true;
                        if (action[1] == 12)
                            showMessage(Device.getString(386), Device.getString(387), 0, false);
                        else if (action[1] == 13)
                        {
                            // The input help text is chosen from the current inputMode, so it
                            // describes the mode actually in use.
                            if (inputMode == 0)
                                showMessage(Device.getString(409), Device.getString(389), 0, false);
                            else
                                showMessage(Device.getString(410), Device.getString(389), 0, false);
                        }
                        else if (action[1] == 14)
                            showMessage(Device.getString(390), Device.getString(391), 0, false);
                        else if (action[1] == 15)
                            showMessage(Device.getString(392), Device.getString(393), 0, false);
                    }
                }
                return 0;
            }

            // While the delay runs, the board keeps updating below. When the delay reaches zero
            // the dialog is prepared once, and it starts handling actions on the next tick.
            dialogCooldown -= millisPassed;
            if (dialogCooldown <= 0)
                dialog.prepare();
        }


        /* Check the pencil menu */
        if (pencilMenuOpen)
        {
            // An open pencil menu is modal for the board: the board, cursor moves, hold timer and
            // icon animations do not advance until it closes.
            if ((action = pencilMenu.update(millisPassed)) != null)
            {
                if (action[0] == 0)
                {
                    if (action[1] == 5) {
                        /* Closing the pencil menu */
                        pencilMenuOpen = false;
                        refreshDialog();
                    }
                }
                else if (action[0] == 1)
                {
                    // With no hints left, actions 1 to 3 are refused. A message appears after 150
                    // ms and the menu stays open.
                    if (action[1] >= 1 &&
                        action[1] <= 3 &&
                            hintsRemaining <= 0)
                    {
                        showMessage(Device.getString(414), "", 150, false);
                        return 0;
                    }

                    /* Erase Selection */
                    if (action[1] == 1)
                        puzzle.eraseCell();

                    /* Mark Square */
                    else if (action[1] == 2)
                    {
                        // Uses the same selectEmpty then autoFill pair as the give-up fill for the
                        // focused cell, then stores mark 5 at the cursor.
                        if (!puzzle.selectEmpty(true))
                            puzzle.autoFill(true, true);
                        puzzle.setSelectionMode(false);
                        puzzle.marks[puzzle.cursorX][puzzle.cursorY] = 5;
                    }

                    /* Clear Notes */
                    else if (action[1] == 3)
                        puzzle.clearCell(false);

                    // Every accepted pencil action blocks keys for 300 ms, closes the menu and
                    // restores the soft keys.
                    inputCooldown = 300;

                    /* Closing the pencil menu */
                    pencilMenuOpen = false;
                    refreshDialog();

                    /* Each of these actions uses up a hint */
                    if (action[1] >= 1 &&
                        action[1] <= 3)
                    {
                        // Each of actions 1 to 3 spends one hint. For example, 3 hints become 2
                        // and l_hints is reformatted to show 2.
                        hintsRemaining--;

                        l_hints = Device.formatString(Device.getString(397),
                                                            new String[] { "" + hintsRemaining } );
                    }
                }
            }
        }
        else
        {
            /* Tick the digit hold counter */
            if (keyHoldTicks > 0)
            {
                // The old and new values are compared so the note toggle fires once, on the tick
                // that crosses 750. With 15 ms ticks, 740 becomes 755 and fires, and later ticks
                // start at or above 750 and do not.
                int oldHoldTicks = keyHoldTicks;

                keyHoldTicks += millisPassed;

                /* Holding a digit toggles its note */
                if (oldHoldTicks < 750 && keyHoldTicks >= 750 &&
                    (entryArmed || inputMode == 1))
                {
                    // Classic mode toggles only when an entry is armed; hold mode toggles for any
                    // held digit. entryArmed is cleared so a classic release does not also enter
                    // the digit, and a hold-mode release at 750 or more skips enterDigit.
                    puzzle.toggleNote(selectedDigit);
                    entryArmed = false;
                }
            }


            if (puzzle != null)
            {
                // The board updates before the pending move is applied. Only the latest direction
                // set since the last tick is used.
                puzzle.update(millisPassed);

                /* Apply the pending cursor move */
                puzzle.moveCursor(moveDirection);
                moveDirection = 0;


                /* End of the game */
                if (puzzle.isComplete()) {
                    // A solved campaign stage moves straight to the next stage, without the 3000
                    // ms countdown or scoring.
                    if (showingCampaign) {
                        showStage(puzzle.stageIndex + 1, false); 
                    } else {
                        // On the first tick after completion, solveCooldown is still 0 and all
                        // soft keys are cleared.
                        if (solveCooldown == 0)
                            Device.resetInput();

                        // The crossing test makes this block run on exactly one tick, when
                        // solveCooldown first passes 3000.
                        int oldCooldown = solveCooldown;
                        solveCooldown += millisPassed;
                        if (oldCooldown < 3000 && solveCooldown >= 3000)
                        {
                            // A score is recorded unless the player gave up, or the board is
                            // marked failed after campaignPassed was already set.
                            if (!gameOver && (!puzzle.failed || !campaignPassed))
                            {
                                // Code 14 lets handleKey skip the hint countdown. Code 1, which
                                // leaves the results, is added now only if no hints remain;
                                // otherwise the countdown below adds it when the last hint is
                                // converted.
                                Device.resetInput();
                                Device.addCommand(14, 0);
                                recordResult();

                                if (hintsRemaining <= 0)
                                {
                                    Device.resetInput();
                                    Device.addCommand(1, 0);
                                }
                            }
                            else
                            {
                                // After giving up, no score is kept and the saved game is dropped
                                // before leaving the screen, unless this is a tutorial board.
                                if (!puzzle.failed)
                                    savedGame = null;
                                refreshScreen();
                            }
                        }
                    }
                        
                }
                else if (gameOver) {
                    // Give-up fill: the remainder above 75 is kept, so with 15 ms ticks a cell is
                    // filled about every fifth or sixth tick.
                    autoFillTicks += millisPassed;
                    if (autoFillTicks > 75)
                    {
                        autoFillTicks -= 75;

                        /* Fill in the cells one-by-one */
                        if (!puzzle.selectEmpty(true))
                            puzzle.autoFill(true, true);
                    }
                }

                /* Convert the remaining hints into points */
                if (solveCooldown >= 3000)
                {
                    // After the 3000 ms mark, one hint converts every 300 ms. At level 2 with 5
                    // hints, the first conversion comes about 1300 ms later, and 5 * 15 = 75
                    // points are added over about 2.5 s.
                    hintTimerTicks += millisPassed;
                    if (hintsRemaining > 0 && hintTimerTicks > 300)
                    {
                        hintTimerTicks -= 300;

                        hintsRemaining--;
                        pointsAwarded += HINT_BONUS_PER_LEVEL[puzzle.level];

                        if (hintsRemaining <= 0)
                        {
                            Device.resetInput();
                            Device.addCommand(1, 0);
                        }
                    }
                }
            }

            /* Move the animated icons */
            iconSprites[0].animate(millisPassed);
            iconSprites[1].animate(millisPassed);
        }

        return 0;
    }

    /** 
     * Handles the main menu, where a difficulty, the saved game or the
     * tutorial is chosen.
     */
    public final int handleMenuInput(int millisPassed)
    {
        try {
            int[] action;

            if (menu != null)
            {
                if ((action = menu.update(millisPassed)) != null)
                {   
                    // [0, 13] leaves the menu screen through goBack.
                    if (action[0] == 0)
                    {
                        if (action[1] == 13)
                            goBack();
                    }

                    else if (action[0] == 1) {
                        resumingGame = false;
                        // A resume sets resumingGame again so that loadAssets restores the saved
                        // board.
                        if (action[1] == -1)
                        {
                            /* Resume the saved game */
                            resumingGame = true;
                            showingCampaign = false;
                        }
                        else if (action[1] == -2)
                        {
                            // Starts the campaign on a fresh stage 0 board. showStage opens the
                            // first tutorial message, which appears after 500 ms.
                            fromCampaign = true;
                            campaignBoard = new Board(true, 0, this);
                            puzzle = campaignBoard;
                            showStage(0, false); 
                        }
                        else 
                        {
                            // Code -3, the last row, rebuilds the whole menu with new Board
                            // objects and stays on the menu without calling refreshScreen.
                            if (action[1] == -3)
                            {
                                buildMainMenu();
                                return 0;
                            }
                            // Codes 0 to 4 are difficulty levels and index levelPuzzles directly.
                            puzzle = levelPuzzles[action[1]];
                            showingCampaign = false;
                            fromCampaign = false;
                        }

                        refreshScreen();
                    }
                }

                // The focus index is shifted down by one when a resume row is present. That gives
                // 0 for the campaign, 1 to 5 for levels and 6 for the last row; paintMenu uses the
                // same mapping.
                int index = menu.focusIndex;
                if (hasSavedGame())
                    index -= 1;

                if (index == 6)
                {
                    // Called on every update while the last row is focused, not only when that row
                    // is chosen.
                    optionPuzzle.adjustOption(-1);
                    return 0;
                }
            }
            return 0;
        }
        catch (Exception e) {
            return 0;
        }
    }


    /** 
     * Draws the board, any messages, and the open dialog or menu.
     */
    public final void paintBoard(Graphics g)
    {
        /* Background */
        drawBackground(g);

        // Cells are drawn as interactive unless the player has given up.
        if (puzzle != null) {
            puzzle.paint(g, !gameOver);

            /* Finished the puzzle */
            boolean complete = puzzle.isComplete();
            // Stages below 6 never show the solved banner, because update moves on to the next
            // stage instead.
            if (showingCampaign &&
                puzzle.stageIndex < 6)
                complete = false;

            if (complete)
            {
                // The banner is font height plus 6 px. Three layered fills, inset 0, 2 and 4 px,
                // form its border. With a 14 px font, the layers are 20, 16 and 12 px tall,
                // centred on the screen middle.
                int messageHeight = GameScreen.messageFont.getHeight() + 6;

                /* Brackets */
                g.setColor(5463089);
                g.fillRect(0, (displayHeight >> 1) - (messageHeight >> 1),
                                displayWidth, messageHeight);
                g.setColor(15393103);
                g.fillRect(0, (displayHeight >> 1) - (messageHeight >> 1) + 2,
                                displayWidth, messageHeight - 4);

                Form.fillBox(g, 0, 
                                  (displayHeight >> 1) - (messageHeight >> 1) + 4, 
                                  displayWidth, messageHeight - 8,
                                  6985735, 10341940, 2);

                /* Message */
                g.setColor(16777215);
                if (!gameOver)
                    GameScreen.messageFont.drawString(g, wonTitle, displayWidth >> 1,
                              (displayHeight >> 1) - (GameScreen.messageFont.getHeight() >> 1),
                              Graphics.HCENTER | Graphics.TOP);
                else
                {
                    if (campaignGivenUp)
                    {
                        // Clearing the flag here, once the banner is painted, lets update stop
                        // discarding dialogs.
                        campaignGivenUp = false;
                    }
                    GameScreen.messageFont.drawString(g, l_gaveUp, displayWidth >> 1,
                              (displayHeight >> 1) - (GameScreen.messageFont.getHeight() >> 1),
                              Graphics.HCENTER | Graphics.TOP);
                }
            }
        }

        drawPencilMenu(g);

        /* Do we have a dialog on top? */
        if (dialog != null && dialogCooldown <= 0)
        {
            // Drawn only after its delay, in the same 20 px inset box as the pencil menu. It is
            // painted last among the overlays so it covers them.
            g.setColor(10066224);

            g.fillRect(20, 20, Device.getWidth() - 40,
                                  Device.getHeight() - 40 -
                                  softButtonHeight);

            Background.drawFrame(g, 20, 20,
                             Device.getWidth() - 40,
                             Device.getHeight() - 40 -
                             softButtonHeight, 0);
            dialog.paint(g, 20, 20);
        }

        /* Show the time, the hints left and the points */
        if (solveCooldown >= 3000 && !gameOver &&
            pointsAwarded > 0)
            drawEndScreen(g);
    }

    /** 
     * Draws the background and a preview of the focused board for the main menu.
     */
    public final void paintMenu(Graphics g)
    {
        try {
        Form.fillBox(g, 0, 0, displayWidth, displayHeight,
                      12285730, 10699793, 4);

            if (menu != null) {
                Board board;

                // The default is puzzle, used when the resume row is focused (index -1).
                // buildMainMenu's loadGame sets puzzle to the saved board for that preview.
                int index = menu.focusIndex;

                if (hasSavedGame())
                    index--;
                board = puzzle;
                if (index == 0)
                    board = campaignBoard;
                else if (index == 6)
                    board = optionPuzzle;
                else if (index > 0)
                    board = levelPuzzles[index - 1];

                if (board != null)
                {
                    int px, py, szCell;

                    px = displayWidth >> 1;
                    // The preview is centred horizontally. With a display 320 px high, szCell =
                    // (64 * 2) / 9 = 14, capped to 11, giving a 1 px margin and a grid about 99 px
                    // wide.
                    py = displayHeight / 5 + 5;

                    szCell = (displayHeight / 5 * 2) / 9;
                    if (szCell > 11) szCell = 11;

                    int szMargin = 0;
                    if (szCell >= 5) szMargin = 1;

                    int cellX, cellY;
                    for (int y = 0; y < 9; ++y) {
                        for (int x = 0; x < 9; ++x)
                        {
                            // 9 * szCell / 2 is integer division, so for 11 px cells the grid
                            // starts 49 px left of centre.
                            cellX = px - 9 * szCell / 2 + x * szCell;
                            cellY = py - 9 * szCell / 2 + y * szCell;

                            /* Extra gap between the sectors */
                            cellX += (x / 3 - 1);
                            cellY += (y / 3 - 1);


                            /* Select color for this square */
                            if (board.values[x][y] > 0)
                                g.setColor(13475412);
                            else if ((y / 3 + x / 3) % 2 == 0)
                                g.setColor(14602152);
                            else
                                g.setColor(14927998);

                            /* Draw cube with an internal border */
                            g.fillRect(cellX + szMargin, cellY + szMargin, szCell - szMargin,
                                         szCell - szMargin);

                            if (previewSprites != null && board.values[x][y] > 0)
                            {
                                // Cell values 1 to 9 map to sprite frames 0 to 8. Empty cells get
                                // only a coloured square.
                                previewSprites[0].setFrame(board.values[x][y] - 1);

                                previewSprites[0].paint(g, cellX + szCell / 2 + 1, cellY + szCell / 2);
                            }
                        }
                    }
                }

                // The same py and sy that buildMainMenu used to size the menu, so the box matches
                // the form.
                int py = displayHeight / 5 * 2 + 10;
                int sy = displayHeight - 20 - py - softButtonHeight; 

                g.setColor(11712334);

                Form.fillBox(g, 10, py + 10, displayWidth - 20, sy,
                              10397814, 12632627, 4);

                menu.paint(g, 10, py + 10);

                /* Boxouter */
                Background.drawFrame(g, 10, py + 10, displayWidth - 20, sy, 0);
            }
        }
        catch (Exception e) {}
    }


    /** 
     * Pauses or resumes the game and saves the progress.
     */
    public final void setPaused(boolean pause)
    {
        /* Don't allow backing-out of the victory screen */
        if (solveCooldown >= 3000)
            return;
        // Each pause or resume first passes to the base class and then writes progressData. The
        // victory screen is exempt, returning before either.
        super.setPaused(pause);

        try
        {
            saveProgress();

            if (!pause)
            {
                if (menuState == GAME)
                {
                    // Returning to the board disarms entry and blocks keys for 300 ms, so the key
                    // that resumed does not act on a cell.
                    entryArmed = false;
                    inputCooldown = 300;
                    refreshDialog();
                    return;
                }
                if (menuState == MENU)
                {
                    menu.prepare();
                    return;
                }
            }

            /* Leaving the game screen */
            else if (menuState == GAME)
            {
                // Leaving the board closes overlays and snapshots the unfinished board into
                // savedGame.
                dialog = null;
                pencilMenuOpen = false;
                saveGame();
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Adds the in-game menu entries.
     */
    public final void buildGameMenu(Form form, int row)
    {
        // Row codes: 1001 gives up, 1004 opens help and 16 toggles input mode. For code 16, option
        // value 0 stands for mode 1 and value 1 for mode 0.
        form.setIcon(0, buttonSprites[3]);
        form.setIconItem(row, 0, Device.getString(432), buttonSprites[2], 1001);
        form.setIconItem(row + 1, 0, Device.getString(193), buttonSprites[1], 1004);
        form.addOption(row + 2, Device.getString(404), buttonSprites[0],
                       new String[] { Device.getString(43), Device.getString(42) }, null, 16);
        if (inputMode != 1)
            form.setValue(row + 2, 1);
    }

    /**
     * Handles a key event while the board is shown.
     */
    public final void handleKey(int type, int keyCode)
    {
        // Keys dropped during the cooldown do not reset idleTime either.
        if (inputCooldown > 0)
            return;
        // Any accepted key restarts playTime counting if the idle limit had been reached.
        idleTime = 0;

        // Code 9 is the value refreshDialog registers during normal play. The event still
        // continues through the checks below after pausing.
        if (type == 3 && keyCode == 9)
            setPaused(true);

        // Keys go to the first of: visible dialog, pencil menu, finished board, then play. Each
        // earlier target returns before the later ones.
        if (dialog != null && dialogCooldown <= 0)
        {
            dialog.handleKeyInput(keyCode, type);
            return;
        }

        if (pencilMenuOpen)
        {
            pencilMenu.handleKeyInput(keyCode, type);
            return;
        }

        if (puzzle != null && puzzle.isComplete())
        {
            if (!gameOver)
            {
                new StringBuffer().append("").append(keyCode).append(" ").append(type).toString();
                if (type == 3)
                {
                    /* Skip the hint countdown */
                    if (keyCode == 14)
                    {
                        // Skipping adds every remaining hint at once. For example, one hint at
                        // level 4 gives 50 points, and the leave command 1 is registered
                        // immediately.
                        pointsAwarded += hintsRemaining * HINT_BONUS_PER_LEVEL[puzzle.level];
                        hintsRemaining = 0;
                        Device.resetInput();
                        Device.addCommand(1, 0);
                        return;
                    }
                    if (keyCode == 1)
                    {
                        // Leaving the result screen submits play seconds and points, and adds both
                        // to today's score entry, once per finished board. At level 2 with 220
                        // points and 185000 ms of play, that is 220 + 185 = 405.
                        if (!puzzle.failed)
                            savedGame = null;
                        submitScore(playTime / 1000, false);
                        submitScore(pointsAwarded, true);
                        dailyScores[0] += pointsAwarded + playTime / 1000;
                        Device.resetInput();
                        refreshScreen();
                        return;
                    }
                }
            }
        }
        else if (type == 3)
        {
            // A type 3 event clears the selected digit. Code 27 opens the pencil menu.
            selectedDigit = -1;
            if (keyCode == 27)
            {
                pencilMenuOpen = true;
                pencilMenu.prepare();
            }
            if (showingCampaign)
            {
                // During the campaign, 14 or 999 moves to the next stage and 5 or 998 rebuilds the
                // current one as a replay. These match the codes refreshDialog registers for
                // stages below 5.
                if (keyCode == 14 || keyCode == 999)
                {
                    dialog = null;
                    dialogCooldown = 500;
                    showStage(puzzle.stageIndex + 1, false);
                    return;
                }
                if (keyCode == 5 || keyCode == 998)
                {
                    dialog = null;
                    dialogCooldown = 500;
                    showStage(puzzle.stageIndex, true);
                    return;
                }
            }
        }
        else if (!gameOver)
        {
            // The digit is read only on type 0 events. Later type 1 and 2 events of the same key
            // rely on selectedDigit.
            if (type == pressEventType)
            {
                selectedDigit = Device.getDigit(keyCode);
                if (selectedDigit == -1)
                    selectedDigit = -1;
                if (keyCode == -8)
                    selectedDigit = 0;
                // Filling by the pound key happens only when autoSolveEnabled is set.
                if (autoSolveEnabled && keyCode == Canvas.KEY_POUND && !puzzle.selectEmpty(true))
                    puzzle.autoFill(true, true);
            }
            // Exactly one input mode handles the key, chosen by inputMode.
            if (inputMode == 0)
            {
                handleKeyClassic(type, keyCode);
                return;
            }
            if (inputMode == 1)
                handleKeyHold(type, keyCode);
        }
    }

    public final void handleMenuKey(int type, int keyCode)
    {
        if (menu != null)
            menu.handleKeyInput(keyCode, type);
    }

    /**
     * Handles the in-game menu actions.
     */
    public final void handleAction(int[] action)
    {
        if (action[0] == 1)
        {
            /* Give up and let the board fill itself */
            if (action[1] == 1001)
            {
                // Giving up resumes play so update can fill the board cell by cell. saveGame then
                // drops the saved board, because gameOver is set.
                gameOver = true;
                if (showingCampaign)
                    campaignGivenUp = true;
                setPaused(false);
                Device.resetInput();
                return;
            }
            if (action[1] == 16)
            {
                // Toggles between the two modes and persists the choice at once.
                if (inputMode == 1)
                    inputMode = 0;
                else
                    inputMode = 1;
                saveProgress();
                return;
            }
            /* Help menu */
            if (action[1] == 1004)
            {
                // setPaused(false) refreshes the soft keys before this dialog exists, so the help
                // dialog prepares itself here with no delay.
                setPaused(false);
                dialog = new Form();
                dialog.setLayout(0, 4, 0);
                dialog.addLabel(Device.getString(193), null, 1);
                dialog.setIconItem(0, 0, Device.getString(387), buttonSprites[0], 12);
                dialog.setIconItem(1, 0, Device.getString(389), buttonSprites[0], 13);
                dialog.setIconItem(2, 0, Device.getString(391), buttonSprites[0], 14);
                dialog.setIconItem(3, 0, Device.getString(393), buttonSprites[0], 15);
                dialog.setSoftKeyMode(0, 0);
                dialog.setSoftKeyMode(5, 1);
                dialog.setSize(displayWidth - 40, displayHeight - 40 - softButtonHeight);
                dialog.prepare();
            }
        }
    }

    /**
     * Adds the options menu entries.
     */
    public final void buildOptionsMenu(Form form, int row)
    {
        // Before the button sprites exist, the same code 16 toggle is added as a plain choice
        // without an icon.
        if (buttonSprites != null)
            form.addOption(row, Device.getString(404), buttonSprites[0],
                           new String[] { Device.getString(43), Device.getString(42) }, null, 16);
        else
            form.addChoice(row, Device.getString(404), null,
                                 new String[] { Device.getString(43), Device.getString(42) }, null, 16);
        if (inputMode != 1)
            form.setValue(row, 1);
    }

    public final void handleOptionAction(int[] action)
    {
        // Progress is saved for any action of kind 1, whether or not it changed the mode.
        if (action[0] == 1)
        {
            if (action[1] == 16)
            {
                if (inputMode == 1)
                    inputMode = 0;
                else
                    inputMode = 1;
            }
            saveProgress();
        }
    }

    /**
     * Counts wins towards rewards; returns the earned reward or -1.
     */
    public final int checkRewards()
    {
        // Only solved, non-campaign boards that were not given up count. For example, a fast level
        // 4 win with counters at [4, 2] gives [5, 0] and reward 1. The next fast win then gives
        // [6, 0], pays reward 0 and leaves [1, 0].
        if (!gameOver && !showingCampaign && !puzzle.failed)
        {
            int reward = -1;
            if (puzzle.level == 4 && !fromCampaign)
            {
                winCounters[1]++;
                if (winCounters[1] >= 3)
                {
                    winCounters[1] = 0;
                    reward = 1;
                }
            }
            if (solveTime < 240000)
                winCounters[0]++;
            if (winCounters[0] >= 5 && reward == -1)
            {
                winCounters[0] -= 5;
                reward = 0;
            }
            saveProgress();
            return reward;
        }
        return -1;
    }

    public final int getBonusReward()
    {
        return -1;
    }

    /**
     * Clears all achievements, statistics and scores.
     */
    public final void resetProgress()
    {
        // Clears the data in memory and starts a fresh score entry for today. inputMode is left as
        // is, and nothing is written until the next saveProgress.
        for (int i = 0; i < achievements.length; ++i)
            achievements[i] = false;
        campaignPassed = false;
        winCounters[0] = 0;
        winCounters[1] = 0;
        for (int i = 0; i < statsData.length; ++i)
            statsData[i] = 0;
        for (int i = 0; i < dailyScores.length; ++i)
            dailyScores[i] = 0;
        for (int i = 0; i < scoreDays.length; ++i)
            scoreDays[i] = 0;
        scoreDays[0] = GameScreen.getDayNumber();
        scoreCount = 1;
    }

    public final void reloadStrings()
    {
        super.reloadStrings();
        // Difficulty names are read again after the base class reloads its strings.
        difficultyNames = new String[] { Device.getString(426),
                                 Device.getString(427),
                                 Device.getString(428),
                                 Device.getString(429),
                                 Device.getString(430) };
    }

    /**
     * Records the solved puzzle in the statistics.
     */
    private void recordResult()
    {
        try
        {
            // Solved boards update totals and per-level counts. A zero best time counts as unset,
            // so the first result is always stored.
            if (!puzzle.failed)
            {
                statsData[0]++;
                statsData[1] += solveTime;

                /* Count per difficulty and keep the fastest time */
                if (puzzle.level == 0)
                {
                    statsData[2]++;
                    if (statsData[7] == 0 || solveTime < statsData[7])
                        statsData[7] = solveTime;
                }
                else if (puzzle.level == 1)
                {
                    statsData[3]++;
                    if (statsData[8] == 0 || solveTime < statsData[8])
                        statsData[8] = solveTime;
                }
                else if (puzzle.level == 2)
                {
                    statsData[4]++;
                    if (statsData[9] == 0 || solveTime < statsData[9])
                        statsData[9] = solveTime;
                }
                else if (puzzle.level == 3)
                {
                    statsData[5]++;
                    if (statsData[10] == 0 || solveTime < statsData[10])
                        statsData[10] = solveTime;
                }
                else if (puzzle.level == 4)
                {
                    statsData[6]++;
                    if (statsData[11] == 0 || solveTime < statsData[11])
                        statsData[11] = solveTime;
                }
            }
            else
            {
                // For failed boards, no stats are added. Remaining hints are zeroed once
                // campaignPassed is already set, and checkPassed may set it now.
                if (campaignPassed)
                    hintsRemaining = 0;
                if (checkPassed())
                    campaignPassed = true;
            }
            saveProgress();
        }
        catch (Exception ex) {}
    }

    public final int getStatsPageCount()
    {
        return 3;
    }

    /**
     * Draws one page of the statistics screen.
     */
    public final void paintStats(Graphics g, int page)
    {
        try
        {
            // Centres the content area on the screen and frames it before the page's form paints
            // its title.
            int x = (Device.getWidth() - GameScreen.contentWidth) / 2;
            int y = (Device.getHeight() - GameScreen.contentHeight) / 2;

            g.setColor(11712334);
            g.fillRect(x, y, GameScreen.contentWidth, GameScreen.contentHeight);
            Background.drawFrame(g, x, y, GameScreen.contentWidth, GameScreen.contentHeight, 0);
            statsScreens[page].paint(g, x, y);

            int top = statsScreens[page].titleHeight + 10;
            int width = GameScreen.contentWidth - 10;
            int height = GameScreen.contentHeight - top;

            if (page == 0)
            {
                /* Scores, oldest first */
                int[] scores = new int[10];
                // dailyScores[0] is today, so the copy runs backwards to list the oldest day
                // first. With scoreCount 3, scores begins with dailyScores[2], dailyScores[1] and
                // dailyScores[0].
                int from = scoreCount - 1;
                int to = 0;
                while (from >= 0)
                {
                    scores[to] = dailyScores[from];
                    from--;
                    to++;
                }
                drawScoreTable(g, x + 5, y + top, width, height, scores);
                return;
            }
            // Page 1 draws per-level solve counts. Page 2 has no table; its form item already
            // holds the text.
            if (page == 1)
                drawStatsTable(g, x + 5, y + top, width, height,
                               new int[] { statsData[2], statsData[3], statsData[4], statsData[5], statsData[6] },
                               difficultyNames);
        }
        catch (Exception ex) {}
    }

    /**
     * Builds the statistics pages.
     */
    public final void prepareStats(int page, boolean rebuild)
    {
        super.prepareStats(page, rebuild);

        try
        {
            // Progress is read again first, which also starts a new score entry if the day has
            // changed.
            loadProgress();

            if (rebuild)
            {
                // Best times still 0 format as 00:00.
                String text = Device.getString(417) + " " + statsData[0];
                text += "\\n" + Device.getString(418) + " " + formatTime(statsData[1]);
                text += "\\n\\n" + Device.getString(437);
                text += "\\n" + Device.getString(426) + " " + formatTime(statsData[7]);
                text += "\\n" + Device.getString(427) + " " + formatTime(statsData[8]);
                text += "\\n" + Device.getString(428) + " " + formatTime(statsData[9]);
                text += "\\n" + Device.getString(429) + " " + formatTime(statsData[10]);
                text += "\\n" + Device.getString(430) + " " + formatTime(statsData[11]);

                // All three pages are rebuilt together, and only page 3 carries the text item.
                statsScreens = new Form[3];

                statsScreens[0] = new Form();
                statsScreens[0].setLayout(1, 1, 0);
                statsScreens[0].addLabel(Device.getString(433) + " 1 / 3", null, 1);
                statsScreens[0].setSize(GameScreen.contentWidth, GameScreen.contentHeight);

                statsScreens[1] = new Form();
                statsScreens[1].setLayout(1, 1, 0);
                statsScreens[1].addLabel(Device.getString(433) + " 2 / 3", null, 1);
                statsScreens[1].setSize(GameScreen.contentWidth, GameScreen.contentHeight);

                statsScreens[2] = new Form();
                statsScreens[2].setLayout(1, 1, 0);
                statsScreens[2].addLabel(Device.getString(433) + " 3 / 3", null, 1);
                statsScreens[2].setItem(0, 1, text, null, 1);
                statsScreens[2].setSize(GameScreen.contentWidth, GameScreen.contentHeight);
            }
        }
        catch (Exception ex) {}
    }

    public final void handleStatsKey(int page, int type, int keyCode)
    {
        // Only the third page's form receives key input.
        if (page == 2)
            statsScreens[2].handleKeyInput(keyCode, type);
    }

    public final void tickStats(int page, int millisPassed)
    {
        statsScreens[page].update(millisPassed);
    }

    /**
     * Creates the boards and builds the main menu.
     */
    public final void buildMainMenu()
    {
        // Rows are five levels plus the campaign and the last row, plus one when a saved game
        // exists: 7 or 8 in all.
        super.buildMainMenu();

        int count = 5;
        levelPuzzles = new Board[5];
        for (int i = 0; i < 5; ++i)
            levelPuzzles[i] = new Board(i, this);
        campaignBoard = new Board(true, 0, this);
        count++;
        if (hasSavedGame())
            count++;
        optionPuzzle = new Board(0, this);
        count++;

        int row = 0;
        menu = new Form();
        menu.setLayout(0, count, 0);
        menu.addLabel(Device.getString(434), null, 1);
        if (hasSavedGame())
        {
            menu.setItem(row++, 0, Device.getString(435), null, -1);
            // loadGame sets puzzle to the saved board, which paintMenu previews on the resume row.
            loadGame();
        }

        int bonus = 0;
        // The campaign label shows the same 25 or 0 that loadAssets step 12 awards.
        if (!campaignPassed)
            bonus = 25;
        menu.addChoice(row++, Device.getString(425), null,
                             new String[] { "" + bonus + Device.getString(424) }, null, -2);
        menu.addChoice(row++, Device.getString(426), null,
                             new String[] { "90" + Device.getString(424) }, null, 0);
        menu.addChoice(row++, Device.getString(427), null,
                             new String[] { "140" + Device.getString(424) }, null, 1);
        menu.addChoice(row++, Device.getString(428), null,
                             new String[] { "220" + Device.getString(424) }, null, 2);
        menu.addChoice(row++, Device.getString(429), null,
                             new String[] { "350" + Device.getString(424) }, null, 3);
        menu.addChoice(row++, Device.getString(430), null,
                             new String[] { "460" + Device.getString(424) }, null, 4);
        menu.setItem(row, 0, Device.getString(431), null, -3);

        // Menu geometry matches paintMenu, so the form fits the framed box drawn there.
        int py = displayHeight / 5 * 2 + 10;
        int sy = displayHeight - 20 - py - softButtonHeight;
        menu.setSoftKeyMode(0, 0);
        menu.setSoftKeyMode(13, 1);
        menu.setSize(displayWidth - 20, sy);
        menu.prepare();
    }

    /**
     * Shows the soft keys or the open dialog/menu for the current state.
     */
    private void refreshDialog()
    {
        // All commands are cleared first; then only the set for the current state is added.
        Device.resetInput();

        if (dialog != null && dialogCooldown <= 0)
        {
            dialog.prepare();
            return;
        }

        // On the result screen the only command is 1, which leaves the screen.
        if (solveCooldown >= 3000)
        {
            if (dialogCooldown <= 0)
            {
                Device.addCommand(1, 0);
                return;
            }
        }
        else
        {
            if (pencilMenuOpen)
            {
                pencilMenu.prepare();
                return;
            }
            // Tutorial stages 0 to 4 get the next (14) and replay (5) commands. Stage 5 falls to
            // the normal play branch below.
            if (!gameOver && showingCampaign && puzzle.stageIndex < 5)
            {
                if (dialogCooldown <= 0)
                {
                    Device.addCommand(14, 0);
                    Device.addCommand(5, 0);
                    return;
                }
            }
            else if (!gameOver && dialogCooldown <= 0 && (puzzle == null || !puzzle.isComplete()))
            {
                // Normal play gets command 9, which pauses, and soft key 27, which opens the
                // pencil menu.
                Device.addCommand(9, 0);
                Device.setSoftKeyAction(27, 0, 0);
            }
        }
    }

    /**
     * Shows the message for a tutorial stage and loads its board.
     */
    private void showStage(int stage, boolean replay)
    {
        // Stages 0 to 5 each get their own message, shown after 500 ms. A replay also adds the
        // soft key mode that leads back to the list.
        if (stage == 0)
            showMessage(Device.getString(398), Device.getString(425), 500, replay);
        if (stage == 1)
            showMessage(Device.getString(399), Device.getString(425), 500, replay);
        if (stage == 2)
            showMessage(Device.getString(400), Device.getString(425), 500, replay);
        if (stage == 3)
            showMessage(Device.getString(401), Device.getString(425), 500, replay);
        if (stage == 4)
            showMessage(Device.getString(402), Device.getString(425), 500, replay);
        if (stage == 5)
            showMessage(Device.getString(403), Device.getString(425), 500, replay);

        // After the last stage the campaign flag is dropped and no new board is built. The
        // completed last board then goes through update's normal completion path.
        if (stage >= 6)
        {
            showingCampaign = false;
            saveProgress();
            return;
        }

        // Each call builds a new board, so replaying a stage starts it over from scratch.
        campaignBoard = new Board(true, stage, this);
        puzzle = campaignBoard;
        showingCampaign = true;
        refreshDialog();
    }

    /**
     * Opens a message dialog, shown after the given delay.
     */
    public final void showMessage(String text, String title, int delay, boolean replay)
    {
        dialog = new Form();
        dialog.setLayout(1, 1, 0);
        // An empty title adds no label row.
        if (title.length() > 0)
            dialog.addLabel(title, null, 1);
        dialog.setItem(0, 1, text, null, 1);
        dialog.setSize(Device.getWidth() - 40, Device.getHeight() - 40 - softButtonHeight);

        // Messages from the help list get soft key mode 5, which update routes back to the list;
        // other messages get mode 1.
        if (!openedFromHelp)
            dialog.setSoftKeyMode(1, 0);
        else
            dialog.setSoftKeyMode(5, 1);

        if (replay)
            dialog.setSoftKeyMode(13, 1);

        // With a delay, update prepares the dialog when dialogCooldown reaches zero. With no delay
        // it is prepared here at once.
        dialogCooldown = delay;
        if (delay == 0)
            dialog.prepare();
    }

    public static void drawTile(Graphics g, int frame, int x, int y)
    {
        try
        {
            if (cellCoverIcon != null)
            {
                // The clip shows one cellSize square. Shifting the strip left by frame * cellSize
                // puts that frame under the clip; for example, frame 2 with cellSize 20 draws the
                // strip 40 px to the left.
                g.setClip(x, y, cellSize, cellSize);
                g.drawImage(cellCoverIcon, x - frame * cellSize, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        catch (Exception e)
        {
            System.out.println("Error in Sudoku::drawTile(): " + e);
        }
    }

    public static void drawPuzzleBG(Graphics g, int x, int y)
    {
        try
        {
            if (gridBlocks != null)
            {
                int width = gridBlocks[0].getWidth();
                // Chooses a block image for each sector in row-major order: 0 1 2, then 3 0 1,
                // then 4 3 0.
                int[] layout = { 0, 1, 2, 3, 0, 1, 4, 3, 0 };

                x--;
                y--;
                // Blocks sit 2 px apart, so three blocks with their gaps and border need width * 3
                // + 6 pixels.
                Form.fillBox(g, x - 1, y - 1, width * 3 + 6, width * 3 + 6, 3693405, 6646582, 4);

                for (int row = 0; row < 3; ++row)
                    for (int col = 0; col < 3; ++col)
                        g.drawImage(gridBlocks[layout[row * 3 + col]], x + col * width + col * 2,
                                    y + row * width + row * 2, Graphics.TOP | Graphics.LEFT);

                // The four border images are placed outside the block area: two above, one at the
                // right and one at the left edge.
                int height = gridBorders[1].getHeight();
                g.drawImage(gridBorders[0], x - 1, y + width * 3 + 5, Graphics.TOP | Graphics.LEFT);
                g.drawImage(gridBorders[1], x - 1, y - 1 - gridBorders[1].getHeight(), Graphics.TOP | Graphics.LEFT);
                g.drawImage(gridBorders[2], x + width * 3 + 5, y - height, Graphics.TOP | Graphics.LEFT);
                g.drawImage(gridBorders[3], x - 1 - gridBorders[3].getWidth(), y - height, Graphics.TOP | Graphics.LEFT);
            }
        }
        catch (Exception e)
        {
            System.out.println("Error in Sudoku::drawPuzzleBG(): " + e);
        }
    }

    /**
     * Tiles the background: the first frame on the top quarter, the second
     * frame once, then the third frame for the rest.
     */
    private static void drawBackground(Graphics g)
    {
        // For a display 320 px high, split is 80. Rows starting above 80 use frame 0, the first
        // row at or past 80 uses frame 1 once, and every later row uses frame 2.
        int split = displayHeight / 4;
        boolean middleDrawn = false;
        int width = backgroundFrames[0].getWidth();
        int frame;

        // frame is set at the start of each pass, so the step always advances by the height of the
        // frame just drawn.
        for (int y = 0; y < displayHeight; y += backgroundFrames[frame].getHeight())
        {
            frame = 0;
            if (y >= split)
            {
                if (middleDrawn)
                    frame = 2;
                else
                {
                    frame = 1;
                    middleDrawn = true;
                }
            }
            for (int x = 0; x < displayWidth; x += width)
                g.drawImage(backgroundFrames[frame], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the pencil menu and the hints left, if it is open.
     */
    private void drawPencilMenu(Graphics g)
    {
        // Paints nothing unless the pencil menu is open. The hint count is drawn separately just
        // above the bottom edge of the menu box.
        if (!pencilMenuOpen)
            return;

        g.setColor(10066224);
        Form.fillBox(g, 20, 20, displayWidth - 40, displayHeight - 40 - softButtonHeight,
                          10397814, 12632627, 4);
        Background.drawFrame(g, 20, 20, displayWidth - 40, displayHeight - 40 - softButtonHeight, 0);
        pencilMenu.paint(g, 20, 20);
        GameScreen.smallFont.drawString(g, l_hints, displayWidth >> 1,
                                      displayHeight - 20 - Device.getBarHeight() - GameScreen.smallFont.getHeight() - 2,
                                      Graphics.HCENTER | Graphics.TOP);
    }

    public final void paint(Graphics g)
    {
        // While the board is visible, it replaces the base class painting.
        if (gameVisible)
        {
            paintBoard(g);
            return;
        }
        super.paint(g);
    }

    /**
     * Draws the results: time, hints left and points.
     */
    private void drawEndScreen(Graphics g)
    {
        try
        {
            g.setColor(9674546);
            g.fillRect(20, 20, Device.getWidth() - 40, Device.getHeight() - 40);
            resultsPanel.paint(g, 20, 20);
            Background.drawFrame(g, 20, 20, Device.getWidth() - 40, Device.getHeight() - 40, 0);

            // Labels and values alternate down the panel. The hint label is formatted with an
            // empty argument so the count can appear on its own line. Values are read live, so the
            // points climb during the countdown.
            int y = 20 + resultsPanel.titleHeight + 5;
            g.setColor(0);
            GameScreen.smallFont.drawString(g, l_time, displayWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
            y += GameScreen.smallFont.getHeight() + 3;
            GameScreen.messageFont.drawString(g, formatTime(solveTime), displayWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
            y += GameScreen.messageFont.getHeight() + 5;
            GameScreen.smallFont.drawString(g, Device.formatString(Device.getString(397), new String[] { "" }),
                                          displayWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
            y += GameScreen.smallFont.getHeight() + 3;
            GameScreen.messageFont.drawString(g, "" + hintsRemaining, displayWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
            y += GameScreen.messageFont.getHeight() + 5;
            GameScreen.smallFont.drawString(g, l_score, displayWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
            y += GameScreen.smallFont.getHeight() + 3;
            GameScreen.messageFont.drawString(g, "" + pointsAwarded, displayWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
        }
        catch (Exception ex) {}
    }

    /**
     * Key input where a digit is entered after pressing 5 first; the
     * direction keys move the cursor.
     */
    private void handleKeyClassic(int type, int keyCode)
    {
        int key = Device.getNumericKey(keyCode);
        int digit = Device.getDigit(keyCode);

        if (type == 0)
        {
            // Here the 4, 6, 2 and 8 keys set a cursor
            // move. They do not move the cursor while a digit entry is armed.
            if (!entryArmed && digit != -1)
            {
                if (key == Canvas.KEY_NUM4) moveDirection = 3;
                if (key == Canvas.KEY_NUM6) moveDirection = 4;
                if (key == Canvas.KEY_NUM2) moveDirection = 1;
                if (key == Canvas.KEY_NUM8) moveDirection = 2;
            }
            // Hold timing starts only while an entry is armed, so in this mode a long press
            // toggles a note only after 5 has been pressed first.
            if (keyHoldTicks == 0 && entryArmed)
            {
                keyHoldTicks = 1;
                return;
            }
        }
        else
        {
            if (type == 1 && selectedDigit != -1)
            {
                // An armed entry takes the released digit. Releasing 5 on a cell whose fixed value
                // is at most zero arms the next digit.
                if (entryArmed)
                {
                    puzzle.enterDigit(selectedDigit);
                    entryArmed = false;
                }
                else if (key == Canvas.KEY_NUM5 && keyHoldTicks == 0 &&
                         puzzle.fixed[Board.focusX][Board.focusY] <= 0)
                    entryArmed = true;
                // Every type 1 event with a selected digit ends the hold timer, whether it entered
                // a digit, armed one or did nothing.
                keyHoldTicks = 0;
                return;
            }
            // Type 2 events move the cursor only while no entry is armed.
            if (type == 2 && !entryArmed)
            {
                if (key == Canvas.KEY_NUM4) moveDirection = 3;
                if (key == Canvas.KEY_NUM6) moveDirection = 4;
                if (key == Canvas.KEY_NUM2) moveDirection = 1;
                if (key == Canvas.KEY_NUM8) moveDirection = 2;
            }
        }
    }

    /**
     * Key input where a short press enters a digit and a long press toggles
     * its note.
     */
    private void handleKeyHold(int type, int keyCode)
    {
        if (type == 0)
        {
            // Timing starts on the first type 0 event only; repeated type 0 events leave the
            // running hold time alone.
            if (keyHoldTicks == 0)
            {
                keyHoldTicks = 1;
                return;
            }
        }
        else
        {
            if (type == 1)
            {
                // A short hold enters the digit. A hold of 750 ms or more enters nothing, because
                // update has already toggled the note.
                if (selectedDigit != -1 && Device.getDigit(keyCode) != -1)
                {
                    if (keyHoldTicks < 750)
                        puzzle.enterDigit(selectedDigit);
                }
                else
                {
                    // Cursor keys act here only when no digit is selected or the released key
                    // yields no digit.
                    int key = Device.getNumericKey(keyCode);
                    if (key == Canvas.KEY_NUM4) moveDirection = 3;
                    if (key == Canvas.KEY_NUM6) moveDirection = 4;
                    if (key == Canvas.KEY_NUM2) moveDirection = 1;
                    if (key == Canvas.KEY_NUM8) moveDirection = 2;
                }
                keyHoldTicks = 0;
                return;
            }
            if (type == 2 && selectedDigit == -1)
            {
                int key = Device.getNumericKey(keyCode);
                if (key == Canvas.KEY_NUM4) moveDirection = 3;
                if (key == Canvas.KEY_NUM6) moveDirection = 4;
                if (key == Canvas.KEY_NUM2) moveDirection = 1;
                if (key == Canvas.KEY_NUM8) moveDirection = 2;
            }
        }
    }

    /** 
     * Serializes the current board into savedGame.
     */
    private void saveGame()
    {
        // Campaign boards are never saved. A given-up board clears any saved game instead.
        if (showingCampaign)
            return;

        if (gameOver)
        {
            savedGame = null;
            return;
        }

        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteBuffer);

        /* Save the state of the board */
        try
        {
            // Record layout: level byte, hints byte, solveTime int, playTime int, then 81 cells in
            // row order with y outer and x inner. Each cell takes value, fixed and solution bytes
            // plus four note bytes, seven bytes in all, and a fromCampaign flag follows. That is 1
            // + 1 + 4 + 4 + 81 * 7 + 1 = 578 bytes. loadGame reads the same sequence.
            out.writeByte((byte)puzzle.level);
            out.writeByte((byte)hintsRemaining);
            out.writeInt(solveTime);
            out.writeInt(playTime);

            for (int y = 0; y < 9; ++y)
            {
                for (int x = 0; x < 9; ++x)
                {
                    out.writeByte(puzzle.values[x][y]);
                    out.writeByte(puzzle.fixed[x][y]);
                    out.writeByte(puzzle.solution[x][y]);

                    for (int z = 0; z < 4; ++z)
                        out.writeByte(puzzle.notes[x][y][z]);
                }
            }

            out.writeBoolean(fromCampaign);
        }
        catch (IOException ex) {}

        // The buffer is stored even if a write failed, so savedGame holds whatever bytes were
        // written.
        savedGame = byteBuffer.toByteArray();
    }

    /** 
     * Restores the board from the saved game state.
     */
    private void loadGame()
    {
        DataInputStream data;

        // With no saved data, nothing changes and puzzle keeps its current board.
        if ((data = openGameInput()) == null) return;

        try
        {
            // The board is created for the stored level, then every cell is overwritten in the
            // order saveGame wrote them.
            puzzle = new Board(data.readByte(), this);

            hintsRemaining = data.readByte();
            solveTime = data.readInt();
            playTime  = data.readInt();

            for (int y = 0; y < 9; ++y)
            {
                for (int x = 0; x < 9; ++x)
                {
                    puzzle.values[x][y] = data.readByte();
                    puzzle.fixed[x][y] = data.readByte();
                    puzzle.solution[x][y] = data.readByte();

                    for (int z= 0; z < 4; ++z)
                        puzzle.notes[x][y][z] = data.readByte();
                }
            }

            fromCampaign = data.readBoolean();
            // The restored flag marks the board as rebuilt from saved bytes.
            puzzle.restored = true;
        }
        catch (IOException ex) {}
    }

    /** 
     * Serializes achievements, statistics, scores and options into progressData.
     */
    public final void saveProgress()
    {
        // Layout: campaignPassed, six achievement flags, fifteen stats ints, scoreCount, then
        // scoreCount day and score pairs, inputMode and the two win counters. loadProgress reads
        // the same order.
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteBuffer);

        try
        {
            out.writeBoolean(campaignPassed);

            /* Achievement states */
            for (int i = 0; i < achievements.length; ++i)
                out.writeBoolean(achievements[i]);

            for (int i = 0; i < statsData.length; ++i)
                out.writeInt(statsData[i]);

            /* Daily scores */
            out.writeInt(scoreCount);
            for (int i = 0; i < scoreCount; ++i)
            {
                out.writeInt(scoreDays[i]);
                out.writeInt(dailyScores[i]);
            }


            /* Input mode */
            out.writeInt(inputMode);

            /* Rewards */
            for (int i = 0; i < winCounters.length; ++i)
                out.writeInt(winCounters[i]);
        }
        catch (IOException ex) {}

        // The result is handed to the base class field; this method writes nothing else.
        super.progressData = byteBuffer.toByteArray();
    }

    /** 
     * Restores achievements, statistics, scores and options.
     */
    private void loadProgress()
    {
        try
        {
            DataInputStream data;

            if ((data = openProgressInput()) != null)
            {
                // Reads must follow saveProgress order exactly, or every later field shifts.
                campaignPassed = data.readBoolean();

                for (int i = 0; i < 6; ++i)
                    achievements[i] = data.readBoolean();

                for (int i = 0; i < statsData.length; ++i)
                    statsData[i] = data.readInt();

                /* Daily scores */
                scoreCount = data.readInt();
                // New arrays mean entries past scoreCount read as 0.
                dailyScores = new int[10];
                scoreDays   = new int[10];

                for (int i = 0; i < scoreCount; ++i)
                {
                    scoreDays[i] = data.readInt();
                    dailyScores[i] = data.readInt();
                }

                /* Start a new entry for a new day */
                if (scoreDays[0] != GameScreen.getDayNumber())
                {
                    // A new day shifts entries one place toward the end and frees index 0. With
                    // scoreCount 3, entries 2, 1 and 0 move to 3, 2 and 1, and the count becomes
                    // 4. At 10, entry 9 is overwritten by entry 8 and the count stays 10.
                    int moveCount = scoreCount < 10 ? scoreCount : 9;
                    if (scoreCount >= 10) scoreCount = 10;

                    for (int i = moveCount; i > 0; --i)
                    {
                        scoreDays[i] = scoreDays[i -1];
                        dailyScores[i] = dailyScores[i -1];
                    }

                    scoreDays[0] = GameScreen.getDayNumber();
                    dailyScores[0] = 0;

                    if (scoreCount < 10) scoreCount++;
                }


                /* Input mode */
                inputMode = data.readInt();

                /* Rewards */
                for (int i = 0; i < winCounters.length; ++i)
                    winCounters[i] = data.readInt();
            }
        }
        catch (IOException ex) {}
    }

    /** 
     * Generates a random number between 0 and the given range.
     * @param maxValue the upper bound (exclusive)
     * @return the random integer
     */
    public static int randomInt(int maxValue)
    {
        // The remainder of a negative value is negative, so abs brings it into range. For example,
        // -17 % 5 is -2, which gives 2. Results run from 0 to maxValue - 1 for a positive
        // maxValue.
        return Math.abs(random.nextInt() % maxValue);
    }


    /** 
     * Formats milliseconds as [h:]mm:ss.
     */
    private static String formatTime(int milliseconds)
    {
        // Leftover milliseconds are dropped, and hours appear only when non-zero. For example,
        // 3725000 gives 1:02:05 and 65000 gives 01:05.
        int seconds = milliseconds/1000;
        int minutes = 0;
        int hours = 0;

        hours = seconds / 3600;
        seconds -= (hours * 3600);

        minutes = seconds / 60;
        seconds -= (minutes * 60);

        String time = "";
        if (hours > 0)
            time += hours + ":";

        if (minutes < 10) time += "0";
        time += minutes + ":";
        if (seconds < 10) time += "0";
        time += seconds;

        return time;
    }
}
