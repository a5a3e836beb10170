/*
 * Drives the whole program from DCCafeSudoku.start through its main loop. Keys go into Device's
 * queue as a press followed by a release, and frames advance the loop 40 ms at a time and paint
 * into a 240x320 image. The screen id read from DCCafeSudoku.screen marks each step. freshStart
 * wipes the saved stores and the statics that outlive a test in one JVM, so each test, like
 * OnlineTest's helpers, begins at a first start. The chained helpers register, reach the map and
 * win games by reading the board's solution through reflection.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The portal's jobs, run from the program's start through the main loop. */
public class PortalTest {
    /**
     * Key codes posted to Device; SOFT_LEFT and SOFT_RIGHT are the -6 and -7 that DeviceTest sees
     * come through for soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static Graphics gfx;

    @BeforeClass
    public static void env() {
        TestEnv.init();
        GameSettings.setMidlet(new DCCafeSudoku());
        Device.init(null, null);
        // Each frame paints here, so painting runs in every test.
        gfx = Image.createImage(240, 320).getGraphics();
    }

    /** A first start on a phone with no saved data. */
    static void freshStart() {
        String[] stores = {"cafe", "sudoku"};
        for (int i = 0; i < stores.length; i++) {
            try {
                // A missing store throws, which is ignored because a first start may have none.
                RecordStore.deleteRecordStore(stores[i]);
            } catch (Exception e) {
            }
        }
        // These statics outlive a test, so each is set back before the restart.
        ServerConnection.cid = 0;
        ServerConnection.did = 0;
        ServerConnection.aid = 0;
        DCCafeSudoku.campaignStep = 0;
        GameScreen.newCafeName = null;
        GameScreen.firstRun = false;
        GameScreen.sprites = null;
        GameSettings.getInstance().quitRequested = false;
        Device.setLanguage(0);
        DCCafeSudoku.start();
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Each call advances the loop by 40 ms, then paints.
            DCCafeSudoku.frame(40);
            DCCafeSudoku.paintFrame(gfx);
        }
    }

    static void press(int key) {
        // Event type 0 then 1, a press and its release; twelve frames let the screen react.
        Device.postKey(0, key);
        Device.postKey(1, key);
        frames(12);
    }

    static int screen() {
        return DCCafeSudoku.screen.screenId;
    }

    /** Moves the focus down n rows of the shown list, then chooses the row. */
    static void choose(int n) {
        // Focus moves n rows from wherever it stands, then FIRE chooses.
        for (int i = 0; i < n; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    static void typeKeys(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            char c = digits.charAt(i);
            // A space posts nothing and waits 25 frames, so the letter being built is committed;
            // "22 666 22" thus types three letters.
            if (c == ' ') {
                frames(25);
            } else {
                // The character is itself the key code, as Canvas number keys are. One frame per
                // key keeps repeats of the same key within one letter.
                Device.postKey(0, c);
                Device.postKey(1, c);
                frames(1);
            }
        }
        // The trailing wait commits the last letter.
        frames(25);
    }

    /** From the first start: intro, registration as "bob", until the title menu. */
    static void register() {
        register("22 666 22");
    }

    /** The same, with the name typed by these keys. */
    static void register(String name) {
        // 150 frames run the intro on to the welcome screen 42.
        frames(150);
        assertEquals(42, screen());
        press(SOFT_LEFT);
        assertEquals(80, screen());
        press(FIRE);
        assertEquals(16, screen());
        // RIGHT on 16 before SOFT_RIGHT is what leaves body type 1, as the registration test
        // checks.
        press(RIGHT);
        press(SOFT_RIGHT);
        assertEquals(90, screen());
        typeKeys(name);
        press(FIRE);
        assertEquals(1004, screen());
    }

    /** Registers, then passes the two panels after the pan, until the map 1001. */
    static void registerToMap() {
        registerToMap("22 666 22");
    }

    static void registerToMap(String name) {
        register(name);
        // 150 frames let the pan after registration end, and the two left soft keys pass its two
        // panels.
        frames(150);
        press(SOFT_LEFT);
        press(SOFT_LEFT);
        assertEquals(1001, screen());
    }

    @Before
    public void start() {
        freshStart();
    }

    @Test
    public void firstStartShowsIntroAndExitAsksFirst() {
        // Two frames in, the intro 1003 is up; after 150 more, the welcome screen 42.
        frames(2);
        assertEquals(1003, screen());
        frames(150);
        assertEquals(42, screen());
        press(SOFT_RIGHT);
        assertEquals(74, screen());
        press(SOFT_RIGHT);
        assertEquals(46, screen());
        assertFalse(GameSettings.getInstance().quitRequested);
        // The right soft key on 46 backs out to 74; only the left soft key on 46 sets
        // quitRequested.
        press(SOFT_RIGHT);
        assertEquals(74, screen());
        press(SOFT_RIGHT);
        press(SOFT_LEFT);
        assertTrue(GameSettings.getInstance().quitRequested);
    }

    @Test
    public void registrationNamesTheAvatarAndARestartKeepsIt() throws Exception {
        register();
        assertEquals("bob", DCCafeSudoku.profile.playerName);
        assertEquals(1, DCCafeSudoku.profile.bodyType);
        frames(150);
        assertEquals(43, screen());
        press(SOFT_LEFT);
        assertEquals(44, screen());
        press(SOFT_LEFT);
        assertEquals(1001, screen());
        // The tile under the avatar's seat must be one of the listed seat tiles.
        int seat = DCCafeSudoku.campaign.tileData[DCCafeSudoku.profile.seat][0];
        assertTrue(seat == 1 || seat == 2 || seat == 3 || seat >= 45 && seat <= 47);
        // A restart reads the registered profile back from what was saved.
        DCCafeSudoku.start();
        assertTrue(DCCafeSudoku.profile.isRegistered());
        assertEquals("bob", DCCafeSudoku.profile.playerName);
        // The startup prompt rolls Background's random: seed 11 rolls even, the offer to go online.
        Field rng = Background.class.getDeclaredField("RNG");
        rng.setAccessible(true);
        ((Random) rng.get(null)).setSeed(11);
        frames(3);
        assertEquals(8, screen());
    }

    @Test
    public void mapTargetsOpenTheirScreens() {
        registerToMap();
        // UP opens the wardrobe 11, and its right soft key returns through 1004 to the map after
        // 150 frames.
        press(UP);
        press(SOFT_LEFT);
        assertEquals(11, screen());
        press(SOFT_RIGHT);
        assertEquals(1004, screen());
        frames(150);
        assertEquals(1001, screen());
        // LEFT opens 45; after RIGHT twice, trophies 85; two right soft keys then lead back to the
        // map and to 74.
        press(LEFT);
        press(SOFT_LEFT);
        assertEquals(45, screen());
        press(SOFT_RIGHT);
        press(RIGHT);
        press(RIGHT);
        press(SOFT_LEFT);
        assertEquals(85, screen());
        press(SOFT_RIGHT);
        assertEquals(1001, screen());
        press(SOFT_RIGHT);
        assertEquals(74, screen());
    }

    @Test
    public void wardrobeSlidesChoosesAndLocks() {
        registerToMap();
        press(UP);
        press(SOFT_LEFT);
        assertEquals(11, screen());
        // RIGHT and LEFT slide between the wardrobe panels: RIGHT from 11 to 12, LEFT twice from
        // 12 past 11 to 15, and RIGHT back to 11.
        press(RIGHT);
        assertEquals(12, screen());
        press(LEFT);
        press(LEFT);
        assertEquals(15, screen());
        press(RIGHT);
        frames(10);
        assertEquals(11, screen());
        int before = DCCafeSudoku.profile.getSlot(0);
        // Choosing the first row wears another item; a second choice on the same screen opens 104.
        choose(1);
        assertTrue(DCCafeSudoku.profile.getSlot(0) != before);
        choose(1);
        assertEquals(104, screen());
        press(SOFT_RIGHT);
        assertEquals(11, screen());
        // Leaving after a change opens 20.
        press(SOFT_RIGHT);
        assertEquals(20, screen());
    }

    @Test
    public void settingsSoundLanguageAndReset() {
        frames(150);
        press(SOFT_RIGHT);
        // From the title, choose(2) reaches settings 78, where FIRE on the focused row toggles the
        // sound mode.
        choose(2);
        assertEquals(78, screen());
        int mode = Device.getSoundMode();
        press(FIRE);
        assertTrue(Device.getSoundMode() != mode);
        String english = Device.getString(37);
        // The next row opens the language list 79; choosing there returns to 78 with string 37 in
        // another language.
        choose(1);
        assertEquals(79, screen());
        choose(1);
        frames(5);
        assertEquals(78, screen());
        assertFalse(english.equals(Device.getString(37)));
        // English is set back directly, and a name is set so that the reset has a profile to
        // clear.
        Device.setLanguage(0);
        DCCafeSudoku.profile.playerName = "ann";
        // The next row opens the reset prompt 37; OK clears the registration and returns to 74.
        choose(2);
        assertEquals(37, screen());
        press(SOFT_LEFT);
        frames(5);
        assertFalse(DCCafeSudoku.profile.isRegistered());
        assertEquals(74, screen());
    }

    @Test
    public void helpPagesAndPause() {
        frames(150);
        press(SOFT_RIGHT);
        choose(3);
        assertEquals(75, screen());
        press(FIRE);
        assertEquals(26, screen());
        press(SOFT_RIGHT);
        assertEquals(75, screen());
        // pauseGame called from code brings up 99 within three frames, and OK returns to the help
        // screen.
        DCCafeSudoku.screen.pauseGame();
        frames(3);
        assertEquals(99, screen());
        press(SOFT_LEFT);
        assertEquals(75, screen());
        press(SOFT_RIGHT);
        assertEquals(74, screen());
    }

    @Test
    public void trophiesStatusPanelAndDayChange() {
        registerToMap();
        // Reward 0 is added in offline mode 1. FIRE on 85 keeps the screen, and afterwards the
        // profile counts one of it.
        DCCafeSudoku.gameMode = 1;
        DCCafeSudoku.addReward(0);
        press(RIGHT);
        press(SOFT_LEFT);
        assertEquals(85, screen());
        press(FIRE);
        assertEquals(85, screen());
        assertEquals(1, DCCafeSudoku.profile.getCount(0));
        choose(1);
        assertEquals(86, screen());
        press(FIRE);
        assertEquals(48, screen());
        press(SOFT_RIGHT);
        assertEquals(85, screen());
        // A last visit three days back makes leaving trophies show the day change 65 before the
        // map.
        DCCafeSudoku.profile.lastVisitDay = GameScreen.getDayNumber() - 3;
        press(SOFT_RIGHT);
        assertEquals(65, screen());
        press(SOFT_LEFT);
        assertEquals(1001, screen());
        // Two LEFT presses reach the target whose menu is 68, whose row 1 opens the status panel
        // 69.
        press(LEFT);
        press(LEFT);
        press(SOFT_LEFT);
        assertEquals(68, screen());
        choose(1);
        assertEquals(69, screen());
    }

    @Test
    public void playHandsControlToTheGameAndBack() {
        frames(150);
        press(SOFT_RIGHT);
        press(FIRE);
        frames(2);
        // Play hands control to the game's Background menu, and SOFT_RIGHT there returns to the
        // portal's 74.
        assertTrue(Background.getInstance().menuState == Background.MENU);
        press(SOFT_RIGHT);
        frames(3);
        assertEquals(74, screen());
    }

    @Test
    public void inputModeRowSwitchesTheGameAndARestartKeepsIt() {
        frames(150);
        press(SOFT_RIGHT);
        choose(2);
        assertEquals(78, screen());
        // Input mode starts at 1; the settings row three below sets it to 0, and a restart keeps
        // that.
        assertEquals(1, Sudoku.inputMode);
        choose(3);
        assertEquals(0, Sudoku.inputMode);
        DCCafeSudoku.start();
        assertEquals(0, Sudoku.inputMode);
    }

    @Test
    public void dayChangeShowsAfterARestartOnALaterDay() {
        registerToMap();
        DCCafeSudoku.gameMode = 1; // offline, so the start asks no "visit your cafe online?" at random
        DCCafeSudoku.profile.lastVisitDay = GameScreen.getDayNumber() - 3;
        DCCafeSudoku.handleState(2);
        DCCafeSudoku.start();
        passStartupMessage();
        // The last visit three days back shows the day change 65 after the restart.
        assertEquals(65, screen());
    }

    /** After a restart: OK on the startup message 8 that may come up at random, once its pan has ended. */
    static void passStartupMessage() {
        // Sixty frames let the startup pan end. The message 8 comes up only at random, so it is
        // closed only when shown.
        frames(60);
        if (screen() == 8) {
            press(SOFT_LEFT);
        }
        frames(20);
    }

    /** A private field of the object, for a look at what the screens hold. */
    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not at its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Two frames instead of twelve, to move the board's focus quickly.
     */
    static void tap(int key) {
        Device.postKey(0, key);
        Device.postKey(1, key);
        frames(2);
    }

    /** Plays the game menu's row (-1: the open board), keys in its solution, leaves the results. */
    static void winGame(int row) throws Exception {
        // Row -1 skips the menu and plays the board already open.
        if (row >= 0) {
            choose(row);
            frames(20);
        }
        // The board's solution is read from the game's private puzzle.
        Board b = (Board) field(DCCafeSudoku.sudoku, "puzzle");
        for (int i = 0; i < 81; i++) {
            // Cells go row by row, with x from i % 9 and y from i / 9. A cell with fixed above 0
            // is given, and a cell already holding its solution is skipped.
            int x = i % 9, y = i / 9;
            if (b.fixed[x][y] <= 0 && b.values[x][y] != b.solution[x][y]) {
                // Focus moves one tap at a time until both coordinates match.
                while (Board.focusX != x) {
                    tap(Board.focusX < x ? RIGHT : LEFT);
                }
                while (Board.focusY != y) {
                    tap(Board.focusY < y ? DOWN : UP);
                }
                // KEY_NUM0 plus the digit is the number key for that digit; 7 gives KEY_NUM7.
                tap(Canvas.KEY_NUM0 + b.solution[x][y]);
            }
        }
        // 250 frames let the win and its results run, and SOFT_LEFT leaves the results for the
        // game's menu.
        frames(250);
        press(SOFT_LEFT);
        assertEquals(Background.MENU, Background.getInstance().menuState);
    }

    @Test
    public void rewardAndClassicKeysShowInThePortalAtOnce() throws Exception {
        registerToMap();
        ((int[]) field(DCCafeSudoku.sudoku, "winCounters"))[0] = 4;
        press(FIRE);
        winGame(1);
        choose(1);
        frames(20);
        press(SOFT_RIGHT);
        // Input mode changed inside the game shows at once in the portal's settings form 78, whose
        // row 9 reads 1.
        choose(5);
        assertEquals(0, Sudoku.inputMode);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        choose(1);
        assertEquals(Background.MENU, Background.getInstance().menuState);
        press(SOFT_RIGHT);
        assertEquals(1, ((Form[]) field(DCCafeSudoku.screen, "widgets"))[78].getValue(9));
        assertEquals(1001, screen());
        press(RIGHT);
        press(SOFT_LEFT);
        choose(1);
        press(FIRE);
        assertEquals(48, screen());
        // Row 0 of form 48 no longer reads string 319 once the reward is counted.
        Form mine = ((Form[]) field(DCCafeSudoku.screen, "widgets"))[48];
        assertEquals(1, DCCafeSudoku.profile.getCount(0));
        assertFalse(mine.getText(0).equals(Device.getString(319)));
    }

    @Test
    public void unlockMessageShowsOnLeavingAndTheItemIsFree() throws Exception {
        registerToMap();
        press(FIRE);
        // Up to three level-2 wins, stopping as soon as a prompt is pending.
        for (int i = 0; i < 3 && !DCCafeSudoku.promptPending; i++) {
            winGame(2);
        }
        assertTrue(DCCafeSudoku.promptPending);
        int item = DCCafeSudoku.profile.getPreviousIndex();
        String name = DCCafeSudoku.profile.getLabel(item);
        press(SOFT_RIGHT);
        frames(5);
        assertEquals(8, screen());
        Form[] widgets = (Form[]) field(DCCafeSudoku.screen, "widgets");
        // The message names the unlocked item somewhere after its first character.
        assertTrue(widgets[8].getText(0).indexOf(name) > 0);
        // The item's wardrobe list is form 11 plus its slot, and the item's row there has flag 0,
        // which marks the item as free.
        Form list = widgets[11 + DCCafeSudoku.profile.getItemSlot(item)];
        int row = 1;
        while (!list.getText(row).equals(name)) {
            row++;
        }
        assertEquals(0, ((int[]) field(list, "flags"))[row]);
    }

    @Test
    public void statsChartDrawsNoFigureBelowItsBars() throws Exception {
        frames(150);
        press(SOFT_RIGHT);
        press(FIRE);
        choose(1);
        frames(20);
        press(SOFT_RIGHT);
        choose(2);
        assertEquals(Background.STATS, Background.getInstance().menuState);
        // Below the chart's base line nothing dark is drawn: the array can't say which day is today.
        Image image = Image.createImage(240, 320);
        DCCafeSudoku.sudoku.paint(image.getGraphics());
        int[] px = new int[240 * 320];
        image.getRGB(px, 0, 240, 0, 0, 240, 320);
        int base = 319;
        // Scanning up from the bottom row at x = 120, the loop stops at the first dark pixel, one
        // whose channels all lie under 64 after the 0xc0c0c0 mask; that row is the chart's base
        // line.
        while (base > 0 && (px[base * 240 + 120] & 0xc0c0c0) != 0) {
            base--;
        }
        int black = 0;
        // The 14 full rows under the base line must hold no dark pixel, and the base must lie in
        // the lower half of the 320-pixel image.
        for (int i = (base + 1) * 240; i < (base + 15) * 240; i++) {
            black += (px[i] & 0xc0c0c0) == 0 ? 1 : 0;
        }
        assertTrue(base > 160);
        assertEquals(0, black);
    }

    @Test
    public void tutorialScoreLeftWithTheResultsSurvivesARestart() throws Exception {
        frames(150);
        press(SOFT_RIGHT);
        press(FIRE);
        press(FIRE);
        frames(20);
        // Five tutorial stages, each passed with two left soft keys; one more press passes the
        // last panel before the board is solved.
        for (int stage = 0; stage < 5; stage++) {
            frames(15);
            press(SOFT_LEFT);
            frames(10);
            press(SOFT_LEFT);
        }
        frames(15);
        press(SOFT_LEFT);
        frames(10);
        winGame(-1);
        press(SOFT_RIGHT);
        // The day's score left with the results must read the same after a restart.
        int before = ((int[]) field(DCCafeSudoku.sudoku, "dailyScores"))[0];
        DCCafeSudoku.start();
        assertEquals(before, ((int[]) field(DCCafeSudoku.sudoku, "dailyScores"))[0]);
    }
}
