/*
 * Keeps one player's avatar and progress: five equipped slots that each hold a row of the static
 * item table, an unlock cursor that moves forward through that table as coins are earned, score,
 * coins and bonus, a map of per-tag counts, and an answer array. State leaves and returns in two
 * forms that must stay in step: save/load on binary streams, and writeState/readState on
 * string-keyed Hashtables. mergeFrom, mergeProgress and absorbScore fold another profile's state
 * into this one. draw stacks body and item sprites each frame, animated by ticks fed through
 * addTicks. The bitset, label cache and cached height are static, so every instance shares them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PlayerProfile {

    /**
     * Indexed by sprite id; draw returns at once while this is null, so it must be assigned before
     * anything shows.
     */
    public Sprite[] sprites;
    /**
     * Five item-table row indices, one per slot kind 0..4; every read indexes itemTable with them,
     * so each must be a valid row.
     */
    private int[] slotItems;
    /**
     * Copy taken by snapshot; it stays null until the first snapshot, so hasChanged needs snapshot
     * called first.
     */
    private int[] savedSlots;
    /**
     * Row of the next unlock in itemTable, or -1 once every row has been passed; advance is the
     * only method that moves it forward one reachable row at a time.
     */
    private int currentIndex;
    /**
     * Steps still needed to reach the row at currentIndex; accrueCoins counts it down and advance
     * refills it.
     */
    public int stepsToGo;
    /**
     * Total cost of the rows the current unlock spans, set by computeStepsAhead in readState and
     * mergeProgress and zeroed by advance; countStepsBefore returns it when positive.
     */
    public int stageSteps;
    /**
     * Unlocks reached since the last clearPending; getPendingNames and markNewItems walk back this
     * many rows from currentIndex.
     */
    private int pendingCount;
    /**
     * When false, draw paints nothing; readState clears it on an unknown body type or an invalid
     * slot value, and resetProfile sets it again.
     */
    private boolean visible = true;
    /**
     * Holds 25 ids, the same as the default length of answers, one per answer index.
     */
    public static final int[] questionTextIds = new int[]{368, 369, 370, 371, 372, 328, 330, 332, 334, 336, 338, 340, 342, 344, 346, 348, 350, 352, 354, 356, 358, 360, 362, 364, 366};
    /**
     * Value per question, 0 meaning unanswered; indices 0..4 are refilled by assignAnswers each
     * turn and are never persisted, indices 5 and up are stored and merged.
     */
    private int[] answers;
    public SpriteMap cafeMap;
    /**
     * Static, so the first profile to call getSpriteHeight fixes it for all; 0 means not yet
     * computed.
     */
    private static int cachedHeight;
    public String playerName;
    public int bodyType;
    public String message;
    public int seat;
    public int score;
    public int coins;
    public int bonus;
    private boolean manualMode;
    private long ticks;
    private int wobblePeriod;
    private int framePeriod;
    private int idleFrame;
    private int wobbleX;
    private int wobbleY;
    public int skinTone;
    private short offsetX;
    private short offsetY;
    /**
     * Maps an Integer tag to an Integer count.
     */
    private Hashtable counts;
    public int lastVisitDay;
    /**
     * Per-turn flags over the first 25 answers, created by beginTurn; pickRandomQuestion and
     * allAsked need beginTurn to have run.
     */
    private boolean[] asked;
    public int totalMoves;
    public boolean dirty;
    /**
     * Indexed [layer][bodyType][skinTone]; draw paints layer 0 as part 0, layer 1 as part 3 and
     * layer 2 as part 5, and each id is followed by its mirrored id.
     */
    private static final int[][][] spriteIndexTable = new int[][][]{{{63, 65}, {155, 157}}, {{59, 61}, {151, 153}}, {{55, 57}, {147, 149}}};
    /**
     * String ids of the five slot names, indexed by slot kind.
     */
    private static final int[] slotNameIds = new int[]{55, 56, 53, 54, 57};
    /**
     * One row per item. Column 0 is the stage compared with cafeMap.stage and column 1 the steps
     * added in advance; for body type 0 columns 2, 3, 4 and 5 hold the label string id, sprite id,
     * slot kind and the getSlotCost value, and columns 6 to 9 hold the same for body type 1. The
     * first six rows cost 0 steps, so advance never stops on them.
     */
    private static final int[][] itemTable = new int[][]{{1, 0, 98, 0, 0, 1, 98, 0, 0, 2}, {1, 0, 78, 71, 1, 3, 119, 163, 1, 3}, {1, 0, 58, 97, 2, 3, 99, 189, 2, 1}, {1, 0, 68, 81, 3, 1, 109, 173, 3, 3}, {1, 0, 83, 117, 4, 3, 124, 209, 4, 1}, {1, 0, 88, 127, 0, 1, 88, 219, 0, 1}, {1, 315, 60, 101, 2, 1, 101, 193, 2, 1}, {1, 315, 67, 79, 3, 2, 108, 171, 3, 1}, {1, 400, 81, 77, 1, 1, 122, 169, 1, 3}, {1, 400, 82, 115, 4, 2, 123, 207, 4, 1}, {1, 400, 91, 133, 0, 1, 91, 225, 0, 1}, {1, 400, 63, 107, 2, 3, 104, 199, 2, 3}, {1, 400, 71, 87, 3, 1, 112, 179, 3, 1}, {2, 530, 79, 73, 1, 2, 120, 161, 1, 2}, {2, 530, 85, 121, 4, 1, 126, 213, 4, 3}, {2, 673, 73, 91, 3, 2, 114, 183, 3, 3}, {2, 673, 93, 137, 0, 2, 93, 229, 0, 2}, {2, 673, 62, 105, 2, 3, 103, 197, 2, 2}, {2, 673, 97, 145, 0, 2, 97, 237, 0, 2}, {2, 673, 69, 83, 3, 3, 110, 175, 3, 2}, {3, 660, 89, 129, 0, 3, 89, 221, 0, 3}, {3, 660, 80, 75, 1, 1, 121, 159, 1, 1}, {3, 842, 66, 113, 2, 2, 107, 205, 2, 1}, {3, 842, 74, 93, 3, 2, 115, 185, 3, 2}, {3, 842, 95, 141, 0, 3, 95, 233, 0, 3}, {3, 842, 61, 103, 2, 2, 102, 195, 2, 2}, {3, 842, 84, 119, 4, 3, 125, 211, 4, 3}, {4, 1320, 77, 69, 1, 2, 118, 165, 1, 2}, {4, 1320, 90, 131, 0, 2, 90, 223, 0, 2}, {4, 1685, 64, 109, 2, 2, 105, 201, 2, 3}, {4, 1685, 86, 123, 4, 2, 127, 215, 4, 2}, {4, 1685, 70, 85, 3, 1, 111, 177, 3, 1}, {4, 1685, 76, 67, 1, 3, 117, 167, 1, 1}, {4, 1685, 92, 135, 0, 2, 92, 227, 0, 2}, {5, 2640, 59, 99, 2, 1, 100, 191, 2, 3}, {5, 2640, 87, 125, 4, 1, 128, 217, 4, 2}, {5, 3370, 72, 89, 3, 3, 113, 181, 3, 3}, {5, 3370, 94, 139, 0, 1, 94, 231, 0, 1}, {5, 3370, 75, 95, 3, 3, 116, 187, 3, 2}, {5, 3370, 65, 111, 2, 1, 106, 203, 2, 2}, {5, 3370, 96, 143, 0, 3, 96, 235, 0, 3}};
    /**
     * One int per 32 rows plus one: with 41 rows, 41 >> 5 = 1, so 2 ints and 64 bits.
     */
    private static final int bitsetSize = (itemTable.length >> 5) + 1;
    private static int[] flagBits = new int[bitsetSize];
    /**
     * Lazily filled per row and label column by isSelectable; static, so it outlives any profile.
     */
    private static byte[][] cacheFlags;

    public PlayerProfile() {
        this(null, 0, true);
    }

    /**
     * Field order matters here: slotItems and bodyType must be set before resetSlots, and advance
     * runs from currentIndex 0, so the cursor lands on the first reachable row after row 0.
     */
    public PlayerProfile(String name, int bodyType, boolean manual) {
        this.playerName = name;
        this.bodyType = bodyType;
        this.slotItems = new int[5];
        this.manualMode = manual;
        // Random wobble and frame periods keep several avatars from animating in step; idleFrame &
        // 2 gives 0 or 2 and the wobble offsets & 1 give 0 or 1.
        this.wobblePeriod = (Background.nextRandom() % 1500) + 1500;
        this.framePeriod = (Background.nextRandom() % 2000) + 200;
        this.idleFrame = Background.nextRandom() & 2;
        this.wobbleX = Background.nextRandom() & 1;
        this.wobbleY = Background.nextRandom() & 1;
        this.skinTone = 0;
        resetSlots();
        advance();
        this.counts = new Hashtable();
        this.answers = new int[25];
        this.message = Device.getString(273);
    }

    /**
     * Writes fields in exactly the order load reads them, so any change must be made to both; an
     * IOException is swallowed, leaving a partial stream.
     */
    public final void save(DataOutputStream out) {
        try {
            out.writeInt(this.bodyType);
            out.writeInt(this.score);
            out.writeInt(this.coins);
            out.writeInt(this.bonus);
            out.writeUTF(this.message);
            out.writeBoolean(this.manualMode);
            out.writeInt(this.currentIndex);
            out.writeInt(this.stepsToGo);
            out.writeInt(this.stageSteps);
            // The full length is written but only indices 5 and up follow, matching load, which
            // allocates that length and leaves 0..4 at zero.
            out.writeInt(this.answers.length);
            for (int i = 5; i < this.answers.length; i++) {
                out.writeInt(this.answers[i]);
            }
            out.writeUTF(this.playerName);
            out.writeInt(this.skinTone);
            for (int i = 0; i < 5; i++) {
                out.writeInt(this.slotItems[i]);
            }
            // A null map is written as a count of 0, which load reads back as an empty map.
            if (this.counts != null) {
                out.writeInt(this.counts.size());
                Enumeration keys = this.counts.keys();
                while (keys.hasMoreElements()) {
                    Integer tag = (Integer) keys.nextElement();
                    Integer count = (Integer) this.counts.get(tag);
                    out.writeInt(tag);
                    out.writeInt(count);
                }
            } else {
                out.writeInt(0);
            }
        } catch (IOException e) {
        }
    }

    /**
     * Reads the layout written by save; slotItems must already be allocated, as the constructor
     * does. On an IOException the fields read so far keep their new values and the rest keep their
     * old ones.
     */
    public final void load(DataInputStream in) {
        try {
            this.bodyType = in.readInt();
            this.score = in.readInt();
            this.coins = in.readInt();
            this.bonus = in.readInt();
            this.message = in.readUTF();
            this.manualMode = in.readBoolean();
            this.currentIndex = in.readInt();
            this.stepsToGo = in.readInt();
            this.stageSteps = in.readInt();
            this.answers = new int[in.readInt()];
            for (int i = 5; i < this.answers.length; i++) {
                this.answers[i] = in.readInt();
            }
            this.playerName = in.readUTF();
            this.skinTone = in.readInt();
            for (int i = 0; i < 5; i++) {
                this.slotItems[i] = in.readInt();
            }
            int count = in.readInt();
            this.counts = new Hashtable(count);
            for (int i = 0; i < count; i++) {
                int tag = in.readInt();
                int value = in.readInt();
                this.counts.put(new Integer(tag), new Integer(value));
            }
        } catch (IOException e) {
        }
    }

    /**
     * Marks each body and item sprite id and the id after it, because draw adds 1 to every id when
     * flipped; item ids 0 and -1 mean no sprite and are skipped.
     */
    public static void registerRegions(GameScreen screen) {
        for (int i = 0; i < spriteIndexTable.length; i++) {
            for (int j = 0; j < spriteIndexTable[i].length; j++) {
                screen.markWanted(spriteIndexTable[i][j][1]);
                screen.markWanted(spriteIndexTable[i][j][1] + 1);
                screen.markWanted(spriteIndexTable[i][j][0]);
                screen.markWanted(spriteIndexTable[i][j][0] + 1);
            }
        }
        for (int i = 0; i < itemTable.length; i++) {
            if ((itemTable[i][3] != 0) && (itemTable[i][3] != -1)) {
                screen.markWanted(itemTable[i][3]);
                screen.markWanted(itemTable[i][3] + 1);
            }
            if ((itemTable[i][7] != 0 && itemTable[i][7] != -1)) {
                screen.markWanted(itemTable[i][7]);
                screen.markWanted(itemTable[i][7] + 1);
            }
        }
    }

    /**
     * Paints eight layers in order 0..7, so later parts cover earlier ones; parts 0, 3 and 5 come
     * from the body table and the others from slots 4, 3, 2, 1 and 0 in that order. A slot sprite
     * of -1 falls back to a fixed id for the body type, and 0 skips the layer.
     */
    public final void draw(Graphics g, int px, int py, boolean flip, boolean highlight, boolean hidden) {
        if ((!visible) || sprites == null) {
            return;
        }
        int screenW = Device.getWidth();
        int screenH = Device.getHeight();
        int ax = px + offsetX;
        int ay = py + offsetY;
        Sprite spr = null;

        // Sprite column of itemTable for the body type: 3 for body type 0, 7 for body type 1.
        int col = bodyType == 0 ? 3 : 7;
        for (int part = 0; part < 8; part++) {
            int sprId;
            switch (part) {
                case 0:
                    sprId = spriteIndexTable[0][bodyType][skinTone];
                    break;
                case 2:
                    if ((sprId = itemTable[slotItems[3]][col]) == -1) {
                        sprId = bodyType == 0 ? 79 : 171;
                    }
                    break;
                case 3:
                    sprId = spriteIndexTable[1][bodyType][skinTone];
                    break;
                case 4:
                    if ((sprId = itemTable[slotItems[2]][col]) == -1) {
                        sprId = bodyType == 0 ? 101 : 193;
                    }
                    break;
                case 5:
                    sprId = spriteIndexTable[2][bodyType][skinTone];
                    break;
                case 6:
                    if ((sprId = itemTable[slotItems[1]][col]) == -1) {
                        sprId = bodyType == 0 ? 69 : 161;
                    }
                    break;
                case 7:
                    if ((sprId = itemTable[slotItems[0]][col]) == -1) {
                        sprId = bodyType == 0 ? 127 : 221;
                    }
                    break;
                case 1:
                default:
                    if ((sprId = itemTable[slotItems[4]][col]) == -1) {
                        sprId = bodyType == 0 ? 121 : 213;
                    }
                    break;
            }
            if ((sprId == 0) || (sprId == -1)) {
                continue;
            }
            // Part 6 draws slot 1; for these four ids it is swapped to 71 whenever slot 0 holds a
            // row other than 0.
            if ((part == 6) && ((sprId == 77) || (sprId == 73) || (sprId == 69) || (sprId == 75)) && (slotItems[0] != 0)) {
                sprId = 71;
            }
            // mirrored sprites follow their unmirrored counterpart
            if (flip) {
                sprId++;
            }
            spr = sprites[sprId];
            if (spr == null) {
                continue;
            }
            if (part == 5) {
                // idle wobble of the body and random frame switching
                if (((ticks / wobblePeriod) & 1) == 0) {
                    // The wobble changes ax and ay themselves, so parts 6 and 7 and the marker
                    // painted later shift with the body during the odd half-periods.
                    ay += wobbleY;
                    if (flip) {
                        ax -= wobbleX;
                    } else {
                        ax += wobbleX;
                    }
                }
                // The idle frame shows only while the tick quotient is a multiple of 3; any other
                // call rerolls framePeriod and idleFrame, and the new period changes the quotient
                // on the next call.
                if ((ticks / framePeriod) % 3 == 0) {
                    spr.setFrame(idleFrame);
                } else {
                    framePeriod = (Background.nextRandom() % 3000) + 1000;
                    idleFrame = Background.nextRandom() & 3;
                    spr.setFrame(0);
                }
            }
            // Paints only if the sprite box, placed by its anchor, overlaps the screen; for
            // example with screenW 240, anchorX 10 and width 30, ax must lie between -20 and 249.
            if (((ax - spr.getAnchorX()) < screenW) && ((ay - spr.getAnchorY()) < screenH) && ((ax - spr.getAnchorX()) > -spr.getWidth()) && ((ay - spr.getAnchorY()) > -spr.getHeight())) {
                spr.paint(g, ax, ay);
            }
        }
        // A marker is painted above the avatar: sprite 253 when highlighted, otherwise 254 for an
        // automatic player, and none for a manual one.
        if (!hidden) {
            spr = null;
            if (highlight) {
                spr = sprites[253];
            } else {
                if (isAuto()) {
                    spr = sprites[254];
                }
            }
            if (spr != null) {
                // Placed two pixels above the top of sprite 55 as anchored at the final ax, ay,
                // shifted half its width toward the side the avatar faces.
                int sy = ay - sprites[55].getAnchorY() - 2;
                int sx;
                if (flip) {
                    sx = (ax + sprites[55].getAnchorX()) - (sprites[55].getWidth() >> 1);
                } else {
                    sx = (ax - sprites[55].getAnchorX()) + (sprites[55].getWidth() >> 1);
                }
                if (((sx - spr.getAnchorX()) < screenW) && ((sy - spr.getAnchorY()) < screenH) && ((sx - spr.getAnchorX()) > -spr.getWidth()) && ((sy - spr.getAnchorY()) > -spr.getHeight())) {
                    spr.paint(g, sx, sy);
                }
            }
        }
    }

    public final void addTicks(int t) {
        this.ticks += t;
    }

    /**
     * Steps the cursor to the next row whose step cost is non-zero and whose label is non-empty,
     * adding every passed row's cost into stepsToGo. With currentIndex 6 and row 7 (315) skipped
     * as unlabelled, row 8 (400) gives stepsToGo 715. Running off the end sets -1 with 0 steps,
     * and a cursor of -1 stays put.
     */
    private void advance() {
        int stepsAccum = 0;

        this.stageSteps = 0;
        if (this.currentIndex == -1) {
            return;
        }
        do {
            this.currentIndex++;
            if (this.currentIndex < itemTable.length) {
                stepsAccum += itemTable[this.currentIndex][1];
            }
        } while ((this.currentIndex < itemTable.length) && ((itemTable[this.currentIndex][1] == 0) || (!isSelectable(this.currentIndex))));
        if (this.currentIndex >= itemTable.length) {
            this.currentIndex = -1;
            this.stepsToGo = 0;
            return;
        }
        this.stepsToGo = stepsAccum;
    }

    /**
     * Resets pendingCount and records the current slots, giving hasChanged its baseline.
     */
    public final void snapshot() {
        clearPending();
        if (this.savedSlots == null) {
            this.savedSlots = new int[5];
        }
        for (int i = 0; i < 5; i++) {
            this.savedSlots[i] = this.slotItems[i];
        }
    }

    public final boolean hasChanged() {
        for (int i = 0; i < 5; i++) {
            if (this.savedSlots[i] != this.slotItems[i]) {
                return true;
            }
        }
        return false;
    }

    public final boolean isAnswered(int i) {
        if ((i < 0) || (i >= this.answers.length)) {
            return false;
        }
        if (this.answers[i] == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Indices below 5 are left to assignAnswers, so callers can only write the persisted part.
     */
    public final void setAnswer(int i, int v) {
        if ((i < 5) || (i >= this.answers.length)) {
            return;
        }
        this.answers[i] = v;
    }

    public final int getAnswer(int i) {
        if ((i < 0) || (i >= this.answers.length)) {
            return 0;
        } else {
            return this.answers[i];
        }
    }

    public final String getMessage() {
        if (this.message == null) {
            return "";
        } else {
            return this.message;
        }
    }

    public final void setSlot(int i, int k) {
        if ((i < 0) || (i >= 5)) {
            return;
        }
        this.slotItems[i] = k;
    }

    /**
     * Uses the anchor Y of this profile's body layer 2 sprite; with the static cache, profiles of
     * another body type or skin tone get the first value.
     */
    public final int getSpriteHeight() {
        if (cachedHeight == 0) {
            cachedHeight = this.sprites[spriteIndexTable[2][this.bodyType][this.skinTone]].getAnchorY();
        }
        return cachedHeight;
    }

    public final int getSlot(int i) {
        return this.slotItems[i];
    }

    public final int getSlotCost(int i) {
        int col = this.bodyType == 0 ? 5 : 9;
        return itemTable[this.slotItems[i]][col];
    }

    /**
     * Takes an item-table row, not a slot index; the label column follows the body type.
     */
    public final String getLabel(int i) {
        int col = this.bodyType == 0 ? 2 : 6;
        return Device.getString(itemTable[i][col]);
    }

    public static String getSlotName(int i) {
        return Device.getString(slotNameIds[i]);
    }

    /**
     * Walks back from the cursor, or from the table end when it is -1, collecting labels of
     * labelled rows until pendingCount are found, newest first. With currentIndex 10, pendingCount
     * 2 and rows 9 and 8 labelled, it returns the labels of 9 then 8.
     */
    public final String[] getPendingNames() {
        int need = this.pendingCount;
        String[] arr = new String[need];
        int fill = 0;
        int probe = this.currentIndex != -1 ? this.currentIndex : itemTable.length;
        while (need > 0) {
            if (isSelectable(probe - 1) || (probe <= 0)) {
                arr[fill++] = getLabel(probe - 1);
                need--;
            }
            probe--;
        }
        return arr;
    }

    public final boolean hasPending() {
        if (this.pendingCount > 0) {
            return true;
        }
        return false;
    }

    public final void clearPending() {
        this.pendingCount = 0;
    }

    public final int getTotalScore() {
        return this.coins + this.bonus + this.score;
    }

    /**
     * Every coin is added to coins, but it moves the unlock only while a row is pending whose
     * stage is not above cafeMap.stage; cafeMap must be set by then. A coin counts as one step in
     * the current stage and two in an earlier one. With stepsToGo 315 and 400 coins at the same
     * stage, 315 finish the unlock, advance sets the next target, and the other 85 reduce it.
     */
    public final void accrueCoins(int amount) {
        while (amount > 0) {
            if ((this.currentIndex == -1) || (this.stepsToGo <= 0) || (itemTable[this.currentIndex][0] > this.cafeMap.stage)) {
                this.coins += amount;
                amount = 0;
            } else {
                if (itemTable[this.currentIndex][0] == this.cafeMap.stage) {
                    if (amount >= this.stepsToGo) {
                        this.coins += this.stepsToGo;
                        amount -= this.stepsToGo;
                        this.pendingCount++;
                        advance();
                    } else {
                        this.stepsToGo -= amount;
                        this.coins += amount;
                        amount = 0;
                    }
                } else if (itemTable[this.currentIndex][0] < this.cafeMap.stage) {
                    // earlier stages count double toward the next unlock
                    if ((amount << 1) >= this.stepsToGo) {
                        // Half the remaining steps, rounded down, closes the unlock: 315 >> 1 is
                        // 157 coins, and the rest of amount goes on to the next row.
                        this.coins += this.stepsToGo >> 1;
                        amount -= this.stepsToGo >> 1;
                        this.pendingCount++;
                        advance();
                    } else {
                        this.stepsToGo -= amount << 1;
                        this.coins += amount;
                        amount = 0;
                    }
                }
            }
        }
    }

    public final boolean isAuto() {
        if (this.manualMode) {
            return false;
        } else {
            return true;
        }
    }

    public final void setAuto(boolean auto) {
        this.manualMode = !auto;
    }

    /**
     * Returns the cached stageSteps when set; otherwise adds the current row's cost, if labelled,
     * to the costs of the unlabelled rows just before it, walking back until a labelled one.
     */
    public final int countStepsBefore() {
        if (this.currentIndex == -1) {
            return 0;
        } else if (this.stageSteps > 0) {
            return this.stageSteps;
        }
        int total = 0;
        int o = 1;
        if (isSelectable(this.currentIndex)) {
            total += itemTable[this.currentIndex][1];
        }
        while (!isSelectable(this.currentIndex - o)) {
            total += itemTable[this.currentIndex - o][1];
            o++;
        }
        return total;
    }

    /**
     * Each field goes under a short key that readState reads back; answers travel as the digit
     * string from encodeAnswers, and the slots under five separate keys.
     */
    public final void writeState(Hashtable ht, boolean includeMessage) {
        ht.put("gen", new Integer(this.bodyType));
        ht.put("cig", new Integer(this.currentIndex));
        ht.put("sfg", new Integer(this.stepsToGo));
        ht.put("sc", new Integer(this.skinTone));

        if (includeMessage) {
            ht.put("gr", this.message);
        }
        ht.put("ta", encodeAnswers());
        ht.put("ss", new Integer(this.slotItems[4]));
        ht.put("ps", new Integer(this.slotItems[3]));
        ht.put("st", new Integer(this.slotItems[2]));
        ht.put("hr", new Integer(this.slotItems[1]));
        ht.put("ht", new Integer(this.slotItems[0]));
    }

    /**
     * Adds one Hashtable per tag with a positive count, holding the tag, a used flag of 1 and the
     * count.
     */
    public final void collectTags(Vector out) {
        Enumeration keys = this.counts.keys();
        while (keys.hasMoreElements()) {
            Integer tag = (Integer) keys.nextElement();
            Integer val = (Integer) this.counts.get(tag);
            if (val.intValue() > 0) {
                Hashtable entry = new Hashtable();
                entry.put("tag", tag);
                entry.put("used", new Integer(1));
                entry.put("count", val);
                out.addElement(entry);
            }
        }
    }

    /**
     * Joins the decimal values of answers 5 and up; decodeAnswers reads one character per answer,
     * so values must be single digits 0..9 to come back intact. Answers 1, 2, 0 give "120".
     */
    private String encodeAnswers() {
        String s = "";
        for (int i = 5; i < this.answers.length; i++) {
            s = new StringBuffer().append(s).append(this.answers[i]).toString();
        }
        return s;
    }

    /**
     * The string must not be null. A non-empty one yields 5 + its length entries with 0..4 zeroed,
     * so "120" gives 8 entries; an empty one gives a fresh array of 25 zeros.
     */
    private void decodeAnswers(String encoded) {
        if (encoded.length() > 0) {
            this.answers = new int[5 + encoded.length()];
            int idx = 5;
            int cnt = 0;
            while (idx < this.answers.length) {
                this.answers[idx] = Integer.parseInt(new StringBuffer().append("").append(encoded.charAt(cnt)).toString());
                idx++;
                cnt++;
            }
        } else {
            this.answers = new int[25];
            for (int i = 0; i < this.answers.length; i++) {
                this.answers[i] = 0;
            }
        }
    }

    /**
     * Keys "cig", "sfg", "sc" and "scr" must be present, since they are cast and unboxed without a
     * check, and "ta" must hold a string; a missing "gen" becomes -1, which hides the profile.
     */
    public final void readState(Hashtable p, Vector counts, boolean applySlots) {
        this.bodyType = p.get("gen") != null ? ((Integer) p.get("gen")).intValue() : -1;
        if ((this.bodyType != 0) && (this.bodyType != 1)) {
            this.visible = false;
        }
        this.currentIndex = ((Integer) p.get("cig")).intValue();
        this.stepsToGo = ((Integer) p.get("sfg")).intValue();
        this.skinTone = ((Integer) p.get("sc")).intValue();

        int newScore = ((Integer) p.get("scr")).intValue();
        // When the bonus is enabled it is dropped if the score rose by at least its amount, and
        // moved into coins otherwise. With score 100, bonus 30 and new score 120, the rise of 20
        // is below 30, so coins gain 30.
        if (DCCafeSudoku.bonusEnabled) {
            int diff = newScore - this.score;
            if (diff >= this.bonus) {
                this.bonus = 0;
            } else {
                this.coins += this.bonus;
                this.bonus = 0;
            }
        }
        this.score = newScore;
        if (applySlots) {
            // each slot must name an entry of the matching kind with a valid sprite, else the profile is hidden
            int slotCol = this.bodyType == 1 ? 8 : 4;
            int spriteCol = this.bodyType == 1 ? 7 : 3;
            int idx = p.get("ss") != null ? ((Integer) p.get("ss")).intValue() : -1;
            if (idx > -1) {
                if ((idx >= itemTable.length) || (itemTable[idx][slotCol] != 4) || (itemTable[idx][spriteCol] <= 0) || (itemTable[idx][spriteCol] >= 271)) {
                    this.visible = false;
                } else {
                    setSlot(4, idx);
                }
            }
            idx = p.get("ps") != null ? ((Integer) p.get("ps")).intValue() : -1;
            if (idx > -1) {
                if ((idx >= itemTable.length) || (itemTable[idx][slotCol] != 3) || (itemTable[idx][spriteCol] <= 0) || (itemTable[idx][spriteCol] >= 271)) {
                    this.visible = false;
                } else {
                    setSlot(3, idx);
                }
            }
            idx = p.get("st") != null ? ((Integer) p.get("st")).intValue() : -1;
            if (idx > -1) {
                if ((idx >= itemTable.length) || (itemTable[idx][slotCol] != 2) || (itemTable[idx][spriteCol] <= 0) || (itemTable[idx][spriteCol] >= 271)) {
                    this.visible = false;
                } else {
                    setSlot(2, idx);
                }
            }
            idx = p.get("hr") != null ? ((Integer) p.get("hr")).intValue() : -1;
            if (idx > -1) {
                if ((idx >= itemTable.length) || (itemTable[idx][slotCol] != 1) || (itemTable[idx][spriteCol] <= 0) || (itemTable[idx][spriteCol] >= 271)) {
                    this.visible = false;
                } else {
                    setSlot(1, idx);
                }
            }
            idx = p.get("ht") != null ? ((Integer) p.get("ht")).intValue() : -1;
            if (idx > -1) {
                // Unlike the other slots, slot 0 accepts a sprite id of 0.
                if ((idx >= itemTable.length) || (itemTable[idx][slotCol] != 0) || (itemTable[idx][spriteCol] < 0) || (itemTable[idx][spriteCol] >= 271)) {
                    this.visible = false;
                } else {
                    setSlot(0, idx);
                }
            }
        }
        this.message = (String) p.get("gr");

        decodeAnswers((String) p.get("ta"));

        // Entries are added into the existing map, overwriting equal tags but keeping any others.
        if (counts != null) {
            for (int i = 0; i < counts.size(); i++) {
                Hashtable ht = (Hashtable) counts.elementAt(i);
                if ((ht != null) && (!ht.isEmpty())) {
                    Integer tag = (Integer) ht.get("tag");
                    Integer val = (Integer) ht.get("count");
                    this.counts.put(tag, val);
                }
            }
        }
        // If the stored cursor points at an unlabelled row, advance moves on and recomputes
        // stepsToGo, replacing the stored "sfg" value.
        if (this.currentIndex != -1) {
            if (!isSelectable(this.currentIndex)) {
                advance();
            }
            this.stageSteps = computeStepsAhead();
        }
    }

    public final String getGraphicName() {
        return this.cafeMap != null ? this.cafeMap.graphicName : null;
    }

    /**
     * Returns -1 when no row is pending or the pending row belongs to a stage above cafeMap.stage.
     */
    public final int getActiveIndex() {
        if (this.currentIndex == -1) {
            return -1;
        } else if (itemTable[this.currentIndex][0] > this.cafeMap.stage) {
            return -1;
        }
        return this.currentIndex;
    }

    public final int getItemSlot(int item) {
        int col = this.bodyType == 0 ? 4 : 8;
        return itemTable[item][col];
    }

    /**
     * Equips the row that is the skip-th (0-based) of the given slot kind for the body type; with
     * fewer matches nothing changes. For slot 0 on body type 0 the matching rows are 0, 5, 10,
     * ..., so skip 2 equips row 10.
     */
    public final void assignSlot(int slot, int skip) {
        int want = 0;
        int col = this.bodyType == 0 ? 4 : 8;
        for (int i = 0; i < itemTable.length; i++) {
            int val = itemTable[i][col];
            if ((val == slot) && (want == skip)) {
                this.slotItems[slot] = i;
                return;
            }
            if (val == slot) {
                want++;
            }
        }
    }

    public final int getPreviousIndex() {
        if (this.currentIndex == -1) {
            return itemTable.length - 1;
        } else {
            return this.currentIndex - 1;
        }
    }

    /**
     * Caches per row and label column in the static table; the label column differs by body type,
     * so both body types share it without clashing, but the cache is never cleared.
     */
    private boolean isSelectable(int idx) {
        if ((idx < 0) || (idx >= itemTable.length)) {
            return false;
        } else {
            // cache: 0 = unknown, 1 = no label, 2 = has a label
            if (PlayerProfile.cacheFlags == null) {
                PlayerProfile.cacheFlags = new byte[itemTable.length][];
            }
            if (PlayerProfile.cacheFlags[idx] == null) {
                PlayerProfile.cacheFlags[idx] = new byte[itemTable[idx].length];
            }
            int col = this.bodyType == 0 ? 2 : 6;
            if (PlayerProfile.cacheFlags[idx][col] == 0) {
                PlayerProfile.cacheFlags[idx][col] = 1;
                if (getLabel(idx).length() > 0) {
                    PlayerProfile.cacheFlags[idx][col] = 2;
                }
            }
            if (PlayerProfile.cacheFlags[idx][col] == 2) {
                return true;
            } else {
                return false;
            }
        }
    }

    public final void incrementCount(int tag) {
        Integer cur = (Integer) this.counts.get(new Integer(tag));
        int val = 0;
        if (cur != null) {
            val = cur.intValue();
        }
        val++;
        this.counts.put(new Integer(tag), new Integer(val));
    }

    /**
     * Must run before pickRandomQuestion and allAsked, which read the asked flags created here.
     */
    public final void beginTurn(PlayerProfile opp) {
        this.asked = new boolean[25];
        assignAnswers(opp);
    }

    /**
     * Keeps drawing indices until one is answered and not yet asked this turn; the allAsked check
     * first is what lets the loop end.
     */
    public final int pickRandomQuestion() {
        if (allAsked()) {
            return -1;
        }
        int idx;
        do {
            idx = Background.nextRandom() % 25;
        } while ((!isAnswered(idx)) || (this.asked[idx]));
        this.asked[idx] = true;
        return idx;
    }

    public final void advanceBy(int steps) {
        // Each step is worth 25 coins, so 3 steps call accrueCoins with 75.
        accrueCoins(steps * 25);
        this.totalMoves += steps;
        this.dirty = true;
    }

    /**
     * True when each of the first 25 indices is either asked or unanswered.
     */
    public final boolean allAsked() {
        for (int i = 0; i < this.asked.length; i++) {
            if ((this.asked[i]) || (!isAnswered(i))) {
                continue;
            }
            return false;
        }

        return true;
    }

    /**
     * Returns -1 when no zero answer exists from the start index on; otherwise draws from 0..24,
     * or 5..24 when allOpen is false, until it finds an unanswered index.
     */
    public final int pickUnanswered(boolean allOpen) {
        boolean any = false;
        int idx;
        int start = allOpen ? 0 : 5;
        for (idx = start; idx < this.answers.length; idx++) {
            if (this.answers[idx] == 0) {
                any = true;
            }
        }
        if (!any) {
            return -1;
        }
        do {
            if (allOpen) {
                idx = Background.nextRandom() % 25;
            } else {
                idx = (Background.nextRandom() % 20) + 5;
            }
        } while (isAnswered(idx));
        return idx;
    }

    /**
     * Each fixed answer is 1 or 2. Answer 0 is 1 only if some tag was counted, not every known tag
     * was, and a coin flip says so, and is forced to 1 once every tag has a count; answers 2 and 4
     * are 1 only when this profile's total score or count is strictly above the opponent's, so
     * ties give 2.
     */
    private void assignAnswers(PlayerProfile opp) {
        this.answers[0] = ((getTotalCount() > 0) && (this.counts.size() < DCCafeSudoku.tagNames.size()) && ((Background.nextRandom() & 1) == 1)) ? 1 : 2;
        if (DCCafeSudoku.tagNames.size() == this.counts.size()) {
            this.answers[0] = 1;
        }
        this.answers[1] = ((Background.nextRandom() & 1) == 1) ? 1 : 2;
        this.answers[2] = getTotalScore() > opp.getTotalScore() ? 1 : 2;
        this.answers[3] = ((Background.nextRandom() & 1) == 1) ? 1 : 2;
        this.answers[4] = getTotalCount() > opp.getTotalCount() ? 1 : 2;
    }

    public final int getTotalCount() {
        if (this.counts == null) {
            return 0;
        }
        Enumeration keys = this.counts.keys();
        int total = 0;
        while (keys.hasMoreElements()) {
            Integer tag = (Integer) keys.nextElement();
            total += ((Integer) this.counts.get(tag)).intValue();
        }
        return total;
    }

    public final int getCount(int tag) {
        if (this.counts == null) {
            return 0;
        }
        Integer val = (Integer) this.counts.get(new Integer(tag));
        if (val == null) {
            return 0;
        } else {
            return val.intValue();
        }
    }

    /**
     * Draws a target position among rows of the slot kind; the row at that position is returned if
     * it is labelled and not equipped, otherwise the target moves to the next row of the kind. If
     * none qualifies, the first qualifying row seen is used, or row 0 when there was none.
     */
    public final String findReplacement(int slot) {
        int want = Background.nextRandom() % 5;
        int col = this.bodyType == 0 ? 4 : 8;
        int seen = 0;
        int defSlot = 0;
        for (int i = 0; i < itemTable.length; i++) {
            if (itemTable[i][col] != slot) {
                continue;
            }
            if ((defSlot == 0) && (i != getSlot(slot)) && (isSelectable(i))) {
                defSlot = i;
            }
            if (seen == want) {
                if ((i != getSlot(slot)) && (isSelectable(i))) {
                    return getLabel(i);
                }
                want++;
            }
            seen++;
        }
        return getLabel(defSlot);
    }

    public final String getSlotLabel(int slot) {
        return getLabel(getSlot(slot));
    }

    /**
     * With match, counts must not be empty; it returns the first name listed for a tag picked from
     * counts. Without match, the random index counts only tags with no count, and each counted tag
     * met raises both i and j so the walk skips it; "" comes back once every tag is counted.
     */
    public final String pickRandomName(boolean match) {
        Enumeration keys;
        int i;
        if (match) {
            i = Background.nextRandom() % this.counts.size();
            keys = this.counts.keys();
            for (int j = 0; keys.hasMoreElements() && j <= i; j++) {
                Integer tag = (Integer) keys.nextElement();
                if (j == i) {
                    Vector names = (Vector) DCCafeSudoku.tagNames.get(tag);
                    return (String) names.elementAt(0);
                }
            }
        } else {
            if (DCCafeSudoku.tagNames.size() == this.counts.size()) {
                return "";
            }
            i = Background.nextRandom() % (DCCafeSudoku.tagNames.size() - this.counts.size());
            keys = DCCafeSudoku.tagNames.keys();
            int j = 0;
            while (keys.hasMoreElements() && j <= i) {
                Integer tag = (Integer) keys.nextElement();
                if (getCount(tag.intValue()) > 0) {
                    i++;
                    j++;
                } else {
                    if (j == i) {
                        Vector names = (Vector) DCCafeSudoku.tagNames.get(tag);
                        return (String) names.elementAt(0);
                    }
                    j++;
                }
            }
            return "";
        }
        return "";
    }

    /**
     * Fills only zero answers from src, up to this profile's own length, copies the message when
     * the keepMessage flag is set, then merges progress and counts.
     */
    public final void mergeFrom(PlayerProfile src) {
        if (src != null) {
            for (int i = 0; i < this.answers.length; i++) {
                if (this.answers[i] == 0) {
                    this.answers[i] = src.getAnswer(i);
                }
            }
            if (DCCafeSudoku.keepMessage) {
                this.message = src.message;
            }
            mergeProgress(src);
        }
    }

    /**
     * Applies the same bonus rule as readState without checking the flag, then takes the source
     * score.
     */
    public final void absorbScore(PlayerProfile src) {
        int newScore = src.score;
        int diff = src.score - this.score;
        if (diff >= this.bonus) {
            this.bonus = 0;
        } else {
            this.coins += this.bonus;
            this.bonus = 0;
        }
        this.score = newScore;
    }

    /**
     * The cursor only moves forward: it takes src's further position, or finishes when src has
     * finished, but a finished cursor here is never reopened. Counts take the larger value per
     * known tag.
     */
    public final void mergeProgress(PlayerProfile src) {
        if ((this.currentIndex != -1) && (src.currentIndex != -1) && (this.currentIndex < src.currentIndex)) {
            this.currentIndex = src.currentIndex;
            this.stepsToGo = src.stepsToGo;
            this.stageSteps = computeStepsAhead();
        } else {
            if ((this.currentIndex != -1) && (src.currentIndex == -1)) {
                this.currentIndex = -1;
                this.stepsToGo = 0;
                this.stageSteps = 0;
            }
        }
        Enumeration keys = DCCafeSudoku.tagNames.keys();
        while (keys.hasMoreElements()) {
            Integer tag = (Integer) keys.nextElement();
            Integer val = new Integer(src.getCount(tag.intValue()));
            if (this.counts.containsKey(tag)) {
                if (getCount(tag.intValue()) < src.getCount(tag.intValue())) {
                    this.counts.remove(tag);
                    this.counts.put(tag, val);
                }
            } else if ((src.getCount(tag.intValue()) > 0) && (val.intValue() > 0)) {
                this.counts.put(tag, val);
            }
        }
    }

    public static int getItemCount() {
        return itemTable.length;
    }

    /**
     * Word idx >> 5 and bit idx & 31: row 37 is bit 5 of word 1.
     */
    public static boolean isBitSet(int idx) {
        if ((PlayerProfile.flagBits[idx >> 5] & (1 << (idx & 31))) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static void setBit(int idx, boolean val) {
        if (val) {
            PlayerProfile.flagBits[idx >> 5] = PlayerProfile.flagBits[idx >> 5] | (1 << (idx & 31));
        } else {
            PlayerProfile.flagBits[idx >> 5] = PlayerProfile.flagBits[idx >> 5] & ~(1 << (idx & 31));
        }
    }

    public static void clearBits() {
        for (int i = 0; i < PlayerProfile.flagBits.length; i++) {
            PlayerProfile.flagBits[i] = 0;
        }
    }

    /**
     * Sets the bit of each labelled row among the pendingCount rows just before the cursor; with
     * currentIndex 12 and pendingCount 2 those are rows 10 and 11.
     */
    public final void markNewItems() {
        int remaining = this.pendingCount;
        int start = this.currentIndex != -1 ? this.currentIndex : itemTable.length;
        while (remaining > 0) {
            if (isSelectable(start - remaining)) {
                setBit(start - remaining, true);
            }
            remaining--;
        }
    }

    public final boolean isRegistered() {
        return this.playerName != null;
    }

    /**
     * Starts the avatar over with the body type and skin tone chosen on screen 16; the name is kept.
     */
    public final void resetProfile(boolean keepName) {
        // With keepName false the name becomes null, so isRegistered turns false; with true a null
        // name becomes "", so the profile counts as registered.
        if (!keepName) {
            this.playerName = null;
        } else if (this.playerName == null) {
            this.playerName = "";
        }
        resetSlots();
        // Starting at 0 lets advance land on the first reachable row, as in the constructor;
        // bodyType and skinTone are left as they are.
        this.currentIndex = 0;
        advance();
        this.score = 0;
        this.coins = 0;
        this.bonus = 0;
        this.totalMoves = 0;
        this.pendingCount = 0;
        this.lastVisitDay = 0;
        this.counts = new Hashtable();
        this.answers = new int[25];
        this.visible = true;
        this.message = Device.getString(273);
        clearBits();
    }

    /** Each slot starts with the first item of its kind for the body type. */
    private void resetSlots() {
        // Slots are first set to -1 so the first row of each kind fills it; for body type 0 slots
        // 0..4 get rows 0..4.
        int offset = this.bodyType == 0 ? 4 : 8;
        for (int i = 0; i < this.slotItems.length; i++) {
            this.slotItems[i] = -1;
        }
        for (int i = 0; i < itemTable.length; i++) {
            int slot = itemTable[i][offset];
            if (this.slotItems[slot] == -1) {
                this.slotItems[slot] = i;
            }
        }
    }

    public final String getLabelText() {
        return getMessage();
    }

    public final int getCoinTotal() {
        return this.coins + this.bonus;
    }

    /**
     * Sums row costs downward from the cursor only when stepsToGo exceeds the current row's own
     * cost, stopping once the sum reaches stepsToGo or the index reaches 0. With currentIndex 8
     * and stepsToGo 715, rows 8 (400) and 7 (315) give 715; otherwise the result is 0.
     */
    private int computeStepsAhead() {
        int accum = 0;
        if (this.currentIndex != -1) {
            int i = this.currentIndex;
            if (this.stepsToGo > itemTable[this.currentIndex][1]) {
                while ((this.stepsToGo > accum) && (i > 0)) {
                    accum += itemTable[i][1];
                    i--;
                }
            }
        }
        return accum;
    }
}
