/*
 * Tracks a player's progression against a table of thresholds and draws the resulting board. Each
 * check method takes a seven-entry status array and compares it with rows of requirements. On a
 * pass it advances a state field such as levels, houseBuilt, ornamentLevel, variant, populationLevel, unlocked,
 * stepStates or birdState, and raises a matching flash, glow or Fx flag. The draw methods read
 * those state fields to pick images, and read the flags to overlay drawShine animations until
 * clearFlags resets them. Images must first be loaded by loadImages, loadOverlay and
 * loadSlotImages, because the draw methods dereference them directly. Case slots are opened
 * through openCase and become active through activateCase once a timer passes their limit.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AudioManager {

    /**
     * Owning canvas, set only by the constructor; recordWin and openCase write into its
     * tower map and text state, so it must be non-null before they run.
     */
    public GameCanvas canvas;
    /**
     * Index 0 is the head house, centred horizontally; index 1 is the left house at x 0; index 2 is
     * the right house, anchored by its right edge at the screen width. drawScene adds 20 to every
     * y.
     */
    public int[] houseX = {GameCanvas.screenWidth / 2, 0, GameCanvas.screenWidth, 400, 192, 0};
    public int[] houseY = {12, 85, 85, 96, 80, 0};
    /**
     * Top-left corners of the eight case slots, indexed caseId − 1; drawScene adds 20 to each y
     * and centres the slot symbol 12 px in.
     */
    public int[] slotX = {7, 142, 18, 133, 7, 142, 43, 108};
    public int[] slotY = {135, 135, 65, 65, 35, 35, 150, 150};
    /**
     * Indexed caseId − 1. openCase sets an entry, activateCase requires it, and drawScene shows a
     * symbol only for opened slots.
     */
    public boolean[] caseOpened;
    public boolean[] visited;
    /**
     * Index 0 gates the head house in drawScene; indices 1 and 2 are set once by checkHouseBuild and gate
     * the left and right houses.
     */
    public boolean[] houseBuilt;
    /**
     * levels[0] runs 1 to 5 through checkLevels and names the head house image "/vh" + level.
     * levels[1] and levels[2] run 1 to 4 through checkHouseLevels and index houseFrames as level − 1.
     */
    public int[] levels = {1, 1, 1, 1, 1};
    /**
     * 1 means waiting and 2 means activated by activateCase; drawScene picks slotBack or
     * slotBackActive from it.
     */
    public int[] slotStates = {1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Advanced by checkOrnament from 0 up to 5; values 1 to 5 select the "/o" + ornamentLevel overlay.
     */
    public int ornamentLevel = 0;
    /**
     * unlocked[i] and stepStates[i] together choose which road image drawSteps shows for each of
     * the three paths; each only ever moves from false to true, or from 0 to 1.
     */
    public boolean[] unlocked = {false, false, false};
    public int[] stepStates = {0, 0, 0};
    /**
     * Moves from 1 to 2 once in checkBird, after which that check always returns false.
     */
    public int birdState = 1;
    /**
     * 0 to 3. It remaps case types 4 and above to 4 + variant when drawing, and picks the icon for
     * entry kind 3.
     */
    public int variant = 0;
    /**
     * 1 to 6. Each value n from 1 to 5 is tested against requirements row n − 1 in checkPopulation.
     */
    public int populationLevel = 1;

    // one row of thresholds per check, indexed by the status array
    public int[][] requirements = {
        /*00*/ {0, 0, 0, 15, 0, 0, 0},
        /*01*/ {0, 0, 0, 40, 0, 0, 0},
        /*02*/ {0, 0, 0, 120, 0, 0, 0},
        /*03*/ {0, 0, 0, 270, 0, 0, 0},
        /*04*/ {0, 0, 0, 470, 0, 5, 5},
        /*05*/ {10, 10, 10, 10, 0, 0, 0},
        /*06*/ {60, 60, 60, 60, 5, 5, 0},
        /*07*/ {160, 160, 160, 160, 15, 15, 0},
        /*08*/ {410, 410, 410, 410, 25, 25, 50},
        /*09*/ {25, 0, 0, 0, 0, 0, 0},
        /*10*/ {75, 0, 0, 0, 0, 0, 0},
        /*11*/ {130, 0, 105, 0, 0, 0, 0},
        /*12*/ {195, 0, 120, 0, 0, 0, 0},
        /*13*/ {270, 120, 245, 120, 5, 0, 0},
        /*14*/ {355, 130, 280, 130, 0, 5, 0},
        /*15*/ {450, 260, 425, 260, 15, 10, 10},
        /*16*/ {555, 280, 480, 280, 5, 10, 20},
        /*17*/ {0, 60, 0, 0, 0, 0, 0},
        /*18*/ {0, 160, 0, 0, 0, 0, 0},
        /*19*/ {0, 310, 0, 0, 0, 0, 0},
        /*20*/ {0, 530, 190, 0, 30, 30, 0},
        /*21*/ {0, 750, 380, 0, 30, 30, 25},
        /*22*/ {0, 970, 570, 0, 30, 30, 75},
        /*23*/ {0, 0, 0, 0, 5, 0, 0},
        /*24*/ {0, 0, 0, 0, 5, 25, 0},
        /*25*/ {0, 0, 0, 0, 105, 125, 0},
        /*26*/ {999, 999, 999, 999, 0, 0, 0},
        /*27*/ {0, 0, 0, 0, 0, 0, 0}

    };
    /**
     * Per-case target score, indexed caseId − 1; activateCase needs score strictly greater
     * than the entry.
     */
    public int[] targetScores = {5000, 6000, 7000, 8000, 9000, 10000, 11000, 12000};
    /**
     * Shine triggers read by drawScene: A for head house level-ups, B for the left house, C for the
     * right house, D for an ornament advance. They stay set until clearFlags.
     */
    public boolean flashA = false;
    public boolean flashB = false;
    public boolean flashC = false;
    public boolean flashD = false;
    /**
     * pendingFx marks a slot on its first opening and readyFx marks a slot on activation; both are
     * indexed caseId − 1 and only 0 to 7 are used by the slot loops.
     */
    public boolean[] pendingFx = new boolean[9];
    public boolean[] readyFx = new boolean[9];
    /**
     * Set by checkUnlocks and checkSteps for paths 0, 1 and 2; drawSteps draws a shine patch over
     * each path while its flag holds.
     */
    public boolean glowA = false;
    public boolean glowB = false;
    public boolean glowC = false;
    public boolean birdFx = false;
    public boolean variantFx = false;
    public boolean populationFx = false;
    /**
     * Loaded from "/f1.png" to "/f4.png"; house levels 1 to 4 index it directly, so a level above
     * 4 would overrun it.
     */
    public Image[] houseFrames = new Image[4];
    public Image headHouse;
    public Image overlay;
    public Image[] symbols = new Image[8];
    public Image slotBack;
    public Image slotBackActive;
    public Image background;
    public Image character;
    public Image shine;
    public Image road1;
    public Image road2;
    public Image road3;
    public Image road4;
    public Image panelIconLarge;
    public Image panelIconSmall;
    /**
     * Shared by drawSprite and drawSpriteMirrored and advanced once per visible sprite drawn. With several
     * sprites on screen, the two-frame toggle therefore runs proportionally faster.
     */
    public int animTick = 0;
    public int animOffset;
    /**
     * Per sprite kind 0 to 7: the row offset into the character sheet and the height of that row's
     * visible window. Each window is 19 px wide.
     */
    public int[] offsetY = {0, 25, 48, 73, 93, 117, 139, 162};
    public int[] clipHeights = {21, 20, 20, 20, 21, 21, 23, 24};
    /**
     * Vector of TextPage read by drawEntry and drawEntryText; textY, textIndex and lineCount are
     * per-call scratch values kept in fields.
     */
    public Vector entries;
    public int textY;
    public int textIndex;
    public int lineCount;
    /**
     * Cycles 0 to 99 and is advanced by every drawShine call, not once per frame.
     */
    public int shineTick = 0;

    /**
     * Stores the canvas and allocates the eight case flags and six house flags, all starting
     * false.
     */
    public AudioManager(GameCanvas owner) {
        int[] frameWidths = {32, 32, 32, 32, 32, 32, 32, 32};
        int[] frameHeights = {48, 48, 48, 48, 48, 48, 48, 48};
        int[] panelWidths = {48, 48, 48, 48, 96, 480};
        int[] panelHeights = {48, 48, 48, 48, 80, 32};
        canvas = owner;
        caseOpened = new boolean[8];
        visited = new boolean[8];
        houseBuilt = new boolean[6];
        for (int i = 0; i < caseOpened.length; i++) {
            caseOpened[i] = false;
            visited[i] = false;
        }
        for (int i = 0; i < houseBuilt.length; i++) {
            houseBuilt[i] = false;
        }
    }

    /**
     * Ends every shine animation by resetting all flash, glow and Fx flags. The pending and ready
     * loop covers indices 0 to 7, which matches the eight case slots.
     */
    public final void clearFlags() {
        flashA = false;
        flashB = false;
        flashC = false;
        flashD = false;
        for (int i = 0; i < pendingFx.length - 1; i++) {
            pendingFx[i] = false;
            readyFx[i] = false;
        }
        glowA = false;
        glowB = false;
        glowC = false;
        birdFx = false;
        variantFx = false;
        populationFx = false;
    }

    /**
     * Checks requirements rows 17 to 19, which only test status[1] against 60, 160 and 310, to
     * unlock paths 0, 1 and 2. It returns true when this call unlocked some path.
     */
    public final boolean checkUnlocks(int[] status) {
        boolean qualified = false;
        int met = 0;
        boolean opened = false;
        // A miss clears qualified, so each path needs its own threshold. Example: all locked and
        // status[1] = 70: 70 ≥ 60 unlocks path 0 only.
        if (unlocked[0] == false) {
            for (int i = 0; i <= 6; i++) {
                if (requirements[17][i] != 0 && status[i] >= requirements[17][i]) {
                    qualified = true;
                    met++;
                } else if (requirements[17][i] != 0) {
                    qualified = false;
                    break;
                }
            }
            if (qualified && met != 0) {
                // update status
                unlocked[0] = true;
                // special fx
                glowA = true;
                opened = true;
            }
        }
        if (unlocked[1] == false) {
            for (int i = 0; i <= 6; i++) {
                if (requirements[18][i] != 0 && status[i] >= requirements[18][i]) {
                    qualified = true;
                    met++;
                } else if (requirements[18][i] != 0) {
                    qualified = false;
                    break;
                }
            }
            if (qualified && met != 0) {
                unlocked[1] = true;
                glowB = true;
                opened = true;
            }
        }
        if (unlocked[2] == false) {
            for (int i = 0; i <= 6; i++) {
                if (requirements[19][i] != 0 && status[i] >= requirements[19][i]) {
                    qualified = true;
                    met++;
                } else if (requirements[19][i] != 0) {
                    qualified = false;
                    break;
                }
            }
            if (qualified && met != 0) {
                unlocked[2] = true;
                // special fx
                glowC = true;
                opened = true;
            }
        }
        // No matching column in any block means nothing changed.
        if (met == 0) {
            return false;
        }
        return opened;
    }

    /**
     * Advances each path's step state from 0 to 1 using rows 20 to 22. Inside a block a hit sets
     * qualified and a miss clears it and ends the block, so every nonzero column must be met. Row 20
     * tests columns 1, 2, 4 and 5, and rows 21 and 22 also column 6.
     */
    public final boolean checkSteps(int[] status) {
        boolean qualified = false;
        boolean[] results = {false, false, false, false, false};
        int met = 0;
        // A block skipped because its step is already 1 leaves qualified as the previous block left
        // it, and that value is what gets stored in results.
        if (stepStates[0] == 0) {
            for (int i = 0; i <= 6; i++) {
                if (requirements[20][i] == 0) {
                    continue;
                }
                if (status[i] >= requirements[20][i]) {
                    qualified = true;
                    met++;
                } else {
                    qualified = false;
                    break;
                }
            }
            if (qualified && met != 0) {
                stepStates[0] = 1;
                qualified = true;
                glowA = true;
            }
        }
        results[0] = qualified;
        if (stepStates[1] == 0) {
            for (int i = 0; i <= 6; i++) {
                if (requirements[21][i] == 0) {
                    continue;
                }
                if (status[i] >= requirements[21][i]) {
                    qualified = true;
                    met++;
                } else {
                    qualified = false;
                    break;
                }
            }
            if (qualified && met != 0) {
                stepStates[1] = 1;
                qualified = true;
                // special fx
                glowB = true;
            }
        }
        results[1] = qualified;
        if (stepStates[2] == 0) {
            for (int i = 0; i <= 6; i++) {
                if (requirements[22][i] == 0) {
                    continue;
                }
                if (status[i] >= requirements[22][i]) {
                    qualified = true;
                    met++;
                } else {
                    qualified = false;
                    break;
                }
            }
            if (qualified && met != 0) {
                stepStates[2] = 1;
                qualified = true;
                glowC = true;
            }
        }
        results[2] = qualified;
        // Returns true only if some column matched and at least one block ended with qualified true.
        if (met == 0) {
            return false;
        } else if (results[0] == false && results[1] == false && results[2] == false) {
            return false;
        }
        return true;
    }

    /**
     * Steps variant through 0 to 3 using rows 23 to 25. Because the ifs are sequential, one call
     * can advance several times. Example: status[4] = 5 and status[5] = 25 moves 0 to 1 (5 ≥ 5),
     * then 1 to 2 (5 ≥ 5 and 25 ≥ 25), then stops at 2 because 5 < 105.
     */
    public final boolean checkVariant(int[] status) {
        boolean qualified = false;
        boolean[] results = {false, false, false, false, false};
        int met = 0;
        if (variant == 0) {
            for (int i = 0; i <= 6; i++) {
                if (requirements[23][i] == 0) {
                    continue;
                }
                if (status[i] >= requirements[23][i]) {
                    qualified = true;
                    met++;
                } else {
                    qualified = false;
                    break;
                }
            }
            if (qualified && met != 0) {
                variant = 1;
                qualified = true;
                variantFx = true;
            }
        }
        results[0] = qualified;
        if (variant == 1) {
            for (int i = 0; i <= 6; i++) {
                if (requirements[24][i] == 0) {
                    continue;
                }
                if (status[i] >= requirements[24][i]) {
                    qualified = true;
                    met++;
                } else {
                    qualified = false;
                    break;
                }
            }
            if (qualified && met != 0) {
                variant = 2;
                qualified = true;
                variantFx = true;
            }
        }
        results[1] = qualified;
        if (variant == 2) {
            for (int i = 0; i <= 6; i++) {
                if (requirements[25][i] == 0) {
                    continue;
                }
                if (status[i] >= requirements[25][i]) {
                    qualified = true;
                    met++;
                } else {
                    qualified = false;
                    break;
                }
            }
            if (qualified && met != 0) {
                variant = 3;
                qualified = true;
                // special fx
                variantFx = true;
            }
        }
        results[2] = qualified;
        if (met == 0) {
            return false;
        } else if (results[0] == false && results[1] == false && results[2] == false) {
            return false;
        }
        return true;
    }

    /**
     * Ornament thresholds on wins are 1, 4, 9, 15 and 23. The else-if chain advances at most one level
     * per call, so wins = 20 at level 0 reaches level 1 only. Level 5 is final.
     */
    public final boolean checkOrnament(int wins) {
        boolean qualified = false;
        boolean[] results = {false, false, false, false, false};
        if (ornamentLevel == 0) {
            if (wins >= 1) {
                ornamentLevel++;
                qualified = true;
                flashD = true;
            }
        } else if (ornamentLevel == 1) {
            if (wins >= 4) {
                ornamentLevel++;
                qualified = true;
                // special fx
                flashD = true;
            }
        } else if (ornamentLevel == 2) {
            if (wins >= 9) {
                ornamentLevel++;
                qualified = true;
                flashD = true;
            }
        } else if (ornamentLevel == 3) {
            if (wins >= 15) {
                ornamentLevel++;
                qualified = true;
                flashD = true;
            }
        } else if (ornamentLevel == 4) {
            if (wins >= 23) {
                ornamentLevel++;
                qualified = true;
                // special fx
                flashD = true;
            }
        }
        return qualified;
    }

    /**
     * Walks populationLevel from 1 to 6 using rows 0 to 4, each of which tests column 3 (15, 40, 120,
     * 270, 470) and row 4 also columns 5 and 6. Example: status[3] = 50 at populationLevel 1 moves to 2
     * (50 ≥ 15) and then to 3 (50 ≥ 40), then fails 120; the result is true.
     */
    public final boolean checkPopulation(int[] status) {
        boolean qualified = false;
        boolean[] results = {false, false, false, false, false};
        int met = 0;
        if (populationLevel == 1) {
            for (int i = 0; i <= 6; i++) {
                if (requirements[0][i] == 0) {
                    continue;
                }
                if (status[i] >= requirements[0][i]) {
                    qualified = true;
                    met++;
                } else {
                    qualified = false;
                    break;
                }
            }
            if (qualified && met != 0) {
                populationLevel = 2;
                qualified = true;
                // special fx
                populationFx = true;
            }
        }
        results[0] = qualified;
        if (populationLevel == 2) {
            for (int i = 0; i <= 6; i++) {
                if (requirements[1][i] == 0) {
                    continue;
                }
                if (status[i] >= requirements[1][i]) {
                    qualified = true;
                    met++;
                } else {
                    qualified = false;
                    break;
                }
            }
            if (qualified && met != 0) {
                populationLevel = 3;
                qualified = true;
                populationFx = true;
            }
        }
        results[1] = qualified;
        if (populationLevel == 3) {
            for (int i = 0; i <= 6; i++) {
                if (requirements[2][i] == 0) {
                    continue;
                }
                if (status[i] >= requirements[2][i]) {
                    qualified = true;
                    met++;
                } else {
                    qualified = false;
                    break;
                }
            }
            if (qualified && met != 0) {
                populationLevel = 4;
                qualified = true;
                populationFx = true;
            }
        }
        results[2] = qualified;
        if (populationLevel == 4) {
            for (int i = 0; i <= 6; i++) {
                if (requirements[3][i] == 0) {
                    continue;
                }
                if (status[i] >= requirements[3][i]) {
                    qualified = true;
                    met++;
                } else {
                    qualified = false;
                    break;
                }
            }
            if (qualified && met != 0) {
                populationLevel = 5;
                qualified = true;
                populationFx = true;
            }
        }
        results[3] = qualified;
        if (populationLevel == 5) {
            for (int i = 0; i <= 6; i++) {
                if (requirements[4][i] == 0) {
                    continue;
                }
                if (status[i] >= requirements[4][i]) {
                    qualified = true;
                    met++;
                } else {
                    qualified = false;
                    break;
                }
            }
            if (qualified && met != 0) {
                populationLevel = 6;
                qualified = true;
                populationFx = true;
            }
        }
        results[4] = qualified;
        if (met == 0) {
            return false;
        } else if (results[0] == false && results[1] == false && results[2] == false && results[3] == false && results[4] == false) {
            return false;
        }
        return true;
    }

    /**
     * One-time upgrade from row 26, which tests columns 0 to 3 against 999. All four columns must
     * reach it.
     */
    public final boolean checkBird(int[] status) {
        boolean qualified = false;
        boolean[] results = {false, false, false, false, false};
        int met = 0;
        // After the upgrade the method always reports no change.
        if (birdState == 2) {
            return false;
        }
        for (int i = 0; i <= 6; i++) {
            if (requirements[26][i] == 0) {
                continue;
            }
            if (status[i] >= requirements[26][i]) {
                qualified = true;
                met++;
            } else {
                qualified = false;
                break;
            }
        }
        if (qualified && met != 0) {
            birdState = 2;
            qualified = true;
            birdFx = true;
        }
        if (met == 0) {
            return false;
        } else if (qualified) {
            return qualified;
        }
        return qualified;
    }

    /**
     * Raises the head house level levels[0] from 1 to 5 using rows 5 to 8, chaining like
     * checkPopulation. Within each row every nonzero column must be met, so status
     * {410,410,410,410,0,0,50} fails row 8 at level 4 because status[4] is below 25.
     */
    public final boolean checkLevels(int[] status) {
        int met = 0;
        boolean qualified = false;
        boolean[] results = {false, false, false, false, false};
        if (levels[0] == 1) {
            for (int i = 0; i <= 6; i++) {
                if (requirements[5][i] == 0) {
                    continue;
                }
                if (status[i] >= requirements[5][i]) {
                    qualified = true;
                    met++;
                } else {
                    qualified = false;
                    break;
                }
            }
            if (qualified && met != 0) {
                levels[0] = 2;
                qualified = true;
                flashA = true;
            }
        }
        results[0] = qualified;
        if (levels[0] == 2) {
            for (int i = 0; i <= 6; i++) {
                if (requirements[6][i] == 0) {
                    continue;
                }
                if (status[i] >= requirements[6][i]) {
                    qualified = true;
                    met++;
                } else {
                    qualified = false;
                    break;
                }
            }
            if (qualified && met != 0) {
                levels[0] = 3;
                qualified = true;
                flashA = true;
            }
        }
        results[1] = qualified;
        if (levels[0] == 3) {
            for (int i = 0; i <= 6; i++) {
                if (requirements[7][i] == 0) {
                    continue;
                }
                if (status[i] >= requirements[7][i]) {
                    qualified = true;
                    met++;
                } else {
                    qualified = false;
                    break;
                }
            }
            if (qualified) {
                levels[0] = 4;
                qualified = true;
                flashA = true;
            }
        }
        results[2] = qualified;
        if (levels[0] == 4) {
            for (int i = 0; i <= 6; i++) {
                if (requirements[8][i] == 0) {
                    continue;
                }
                if (status[i] >= requirements[8][i]) {
                    qualified = true;
                    met++;
                } else {
                    qualified = false;
                    break;
                }
            }
            if (qualified && met != 0) {
                levels[0] = 5;
                qualified = true;
                flashA = true;
            }
        }
        results[3] = qualified;
        // Prints the four block results and the match count to standard output on every call.
        System.out.println(results[0] + "-" + results[1] + "-" + results[2] + "-" + results[3] + "--" + met);
        if (met == 0) {
            return false;
        } else if (results[0] == false && results[1] == false && results[2] == false && results[3] == false) {
            return false;
        }
        return true;
    }

    /**
     * Reveals the left house when status[0] ≥ 25 (row 9) and the right house when status[0] ≥ 75
     * (row 10). Both can happen in one call.
     */
    public final boolean checkHouseBuild(int[] status) {
        int met = 0;
        boolean qualified = false;
        boolean[] results = {false, false, false, false, false};
        if (houseBuilt[1] == false) {
            for (int i = 0; i <= 6; i++) {
                if (requirements[9][i] == 0) {
                    continue;
                }
                if (status[i] >= requirements[9][i]) {
                    qualified = true;
                    met++;
                } else {
                    qualified = false;
                    break;
                }
            }
            if (qualified && met != 0) {
                houseBuilt[1] = true;
                qualified = true;
                flashB = true;
            }
        }
        results[0] = qualified;
        if (houseBuilt[2] == false) {
            for (int i = 0; i <= 6; i++) {
                if (requirements[10][i] == 0) {
                    continue;
                }
                if (status[i] >= requirements[10][i]) {
                    qualified = true;
                    met++;
                } else {
                    qualified = false;
                    break;
                }
            }
            if (qualified && met != 0) {
                houseBuilt[2] = true;
                qualified = true;
                flashC = true;
            }
        }
        results[1] = qualified;
        if (met == 0) {
            return false;
        } else if (results[0] == false && results[1] == false) {
            return false;
        }
        return true;
    }

    /**
     * Alternately levels the left house (levels[1]) and the right house (levels[2]), only once the
     * left house is shown. The left house goes 1→2, then the right goes 1→2, then left 2→3, right
     * 2→3, left 3→4, right 3→4, each using rows 11 to 16 in turn. Every step except the first also
     * needs the right house shown.
     */
    public final boolean checkHouseLevels(int[] status) {
        int met = 0;
        boolean qualified = false;
        boolean[] results = {false, false, false, false, false, false};
        if (houseBuilt[1] == true) {
            if (levels[1] == 1 && levels[2] == 1) {
                for (int i = 0; i <= 6; i++) {
                    if (requirements[11][i] == 0) {
                        continue;
                    }
                    if (status[i] >= requirements[11][i]) {
                        qualified = true;
                        met++;
                    } else {
                        qualified = false;
                        break;
                    }
                }
                if (qualified && met != 0) {
                    levels[1] = 2;
                    qualified = true;
                    flashB = true;
                }
            }
            results[0] = qualified;
            // Blocks run in a fixed order with the left house's steps before the right's. In one
            // call, left 1→2 can be followed by right 1→2, but the next left step waits until the
            // following call.
            if (levels[1] == 2 && levels[2] == 2 && houseBuilt[2] == true) {
                for (int i = 0; i <= 6; i++) {
                    if (requirements[13][i] == 0) {
                        continue;
                    }
                    if (status[i] >= requirements[13][i]) {
                        qualified = true;
                        met++;
                    } else {
                        qualified = false;
                        break;
                    }
                }
                if (qualified && met != 0) {
                    levels[1] = 3;
                    qualified = true;
                    flashB = true;
                }
            }
            results[1] = qualified;
            if (levels[1] == 3 && levels[2] == 3 && houseBuilt[2] == true) {
                for (int i = 0; i <= 6; i++) {
                    if (requirements[15][i] == 0) {
                        continue;
                    }
                    if (status[i] >= requirements[15][i]) {
                        qualified = true;
                        met++;
                    } else {
                        qualified = false;
                        break;
                    }
                }
                if (qualified && met != 0) {
                    levels[1] = 4;
                    qualified = true;
                    flashB = true;
                }
            }
            results[2] = qualified;
            if (levels[2] == 1 && levels[1] == 2 && houseBuilt[2] == true) {
                for (int i = 0; i <= 6; i++) {
                    if (requirements[12][i] == 0) {
                        continue;
                    }
                    if (status[i] >= requirements[12][i]) {
                        qualified = true;
                        met++;
                    } else {
                        qualified = false;
                        break;
                    }
                }
                if (qualified && met != 0) {
                    levels[2] = 2;
                    qualified = true;
                    flashC = true;
                }
            }
            results[3] = qualified;
            if (levels[2] == 2 && levels[1] == 3 && houseBuilt[2] == true) {
                for (int i = 0; i <= 6; i++) {
                    if (requirements[14][i] == 0) {
                        continue;
                    }
                    if (status[i] >= requirements[14][i]) {
                        qualified = true;
                        met++;
                    } else {
                        qualified = false;
                        break;
                    }
                }
                if (qualified && met != 0) {
                    levels[2] = 3;
                    qualified = true;
                    flashC = true;
                }
            }
            results[4] = qualified;
            if (levels[2] == 3 && levels[1] == 4 && houseBuilt[2] == true) {
                for (int i = 0; i <= 6; i++) {
                    if (requirements[16][i] == 0) {
                        continue;
                    }
                    if (status[i] >= requirements[16][i]) {
                        qualified = true;
                        met++;
                    } else {
                        qualified = false;
                        break;
                    }
                }
                if (qualified && met != 0) {
                    levels[2] = 4;
                    qualified = true;
                    flashC = true;
                }
            }
            results[5] = qualified;
        }
        if (met == 0) {
            return false;
        } else if (results[0] == false && results[1] == false && results[2] == false && results[3] == false && results[4] == false && results[5] == false) {
            return false;
        }
        return true;
    }

    /**
     * When won is true, resets one tower's state and battle flag and counts one win; when
     * false it does nothing.
     */
    public final void recordWin(int tower, boolean won) {
        if (won) {
            canvas.game.towerStates[tower] = 0;
            canvas.game.inBattle[tower] = false;
            // tower 8 clears every state
            if (tower == 8) {
                canvas.game.towerStates[9] = 0;
                canvas.game.towerStates[8] = 0;
                canvas.game.towerStates[7] = 0;
                canvas.game.towerStates[6] = 0;
                canvas.game.towerStates[5] = 0;
                canvas.game.towerStates[4] = 0;
                canvas.game.towerStates[3] = 0;
                canvas.game.towerStates[2] = 0;
                canvas.game.towerStates[1] = 0;
                canvas.game.towerStates[0] = 0;
            }
            canvas.game.towerWins++;
        }
    }

    /**
     * For an opened case with caseId from 1 to 7 and mode 1, loads text 45 on the first opening or
     * 67 on later ones, then switches the canvas to state 2. Any other input does nothing.
     */
    public final void openCase(int caseId, boolean opened, int mode) {
        if (opened) {
            if (caseId < 8 && mode == 1) {
                // The first opening also marks the slot pending so drawScene shows a shine above
                // it.
                if (!caseOpened[caseId - 1]) {
                    System.out.println("Battle Case 1");
                    canvas.chapter = 45;
                    canvas.loadStories();
                    canvas.pageIndex = 0;
                    entries = entries;
                    canvas.subState = 2;
                    caseOpened[caseId - 1] = opened;
                    pendingFx[caseId - 1] = true;
                    return;
                }
                if (caseOpened[caseId - 1]) {
                    System.out.println("Battle Case 2");
                    canvas.chapter = 67;
                    canvas.loadStories();
                    canvas.pageIndex = 0;
                    entries = entries;
                    canvas.subState = 2;
                    caseOpened[caseId - 1] = opened;
                    return;
                }
            }
            return;
        }
    }

    /**
     * Activates an opened, still-waiting case once score exceeds its limit. Example: caseId 3
     * has limit 7000, so 7000 does nothing and 7001 sets slotStates[2] = 2 and readyFx[2],
     * returning true. This happens only once per case.
     */
    public final boolean activateCase(int caseId, int score) {

        boolean active = false;

        if (caseOpened[caseId - 1] && slotStates[caseId - 1] == 1) {
            if (score > targetScores[caseId - 1]) {
                slotStates[caseId - 1] = 2;
                active = true;
                caseOpened[caseId - 1] = true;
                readyFx[caseId - 1] = true;
            }
        }
        return active;

    }

    /**
     * Loads the background, house frames f1 to f4, the head house for the current levels[0], the character
     * sheet and the shine strip. An exception stops loading at that point and leaves the images
     * already loaded in place.
     */
    public final void loadImages() {
        try {
            background = Image.createImage("/pbg.png");

            for (int i = 1; i < houseFrames.length + 1; i++) {
                houseFrames[i - 1] = Image.createImage("/f" + i + ".png");
            }
            // The head house is picked only here, so a later change to levels[0] shows up only after
            // this method runs again.
            headHouse = Image.createImage("/vh" + levels[0] + ".png");

            character = Image.createImage("/char1.png");
            shine = Image.createImage("/shine1.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops references to the images the draw methods use so they can be collected; drawing
     * afterwards requires reloading.
     */
    public final void releaseImages() {

        background = null;

        for (int i = 0; i < houseFrames.length; i++) {
            houseFrames[i] = null;
        }

        headHouse = null;
        overlay = null;

        for (int i = 0; i < 8; i++) {
            symbols[i] = null;
        }

        slotBack = null;
        slotBackActive = null;

        character = null;
        shine = null;

        panelIconLarge = null;
        panelIconSmall = null;

    }

    /**
     * Exceptions are swallowed. Because the overlay is loaded first in the same try, a failure
     * there also leaves the symbols unloaded.
     */
    public final void loadOverlay() {
        try {
            // Level 0 has no overlay; drawScene also skips it then.
            if (ornamentLevel > 0 && ornamentLevel < 6) {
                overlay = Image.createImage("/o" + ornamentLevel + ".png");
            }
            for (int i = 0; i < 8; i++) {
                symbols[i] = Image.createImage("/s" + (i + 1) + ".png");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads the slot backs, the four road images used by drawSteps, and the two panel icons.
     * Exceptions are swallowed.
     */
    public final void loadSlotImages() {
        try {
            slotBack = Image.createImage("/b1.png");
            slotBackActive = Image.createImage("/b2.png");

            road1 = Image.createImage("/road1.png");
            road2 = Image.createImage("/road2.png");
            road3 = Image.createImage("/road3.png");
            road4 = Image.createImage("/road4.png");

            panelIconLarge = Image.createImage("/4.png");
            Image.createImage("/5.png");
            Image.createImage("/6.png");
            panelIconSmall = Image.createImage("/1.png");
            Image.createImage("/cur.png");

        } catch (Exception e) {
        }
    }

    /**
     * Uses a 20 px horizontal margin and a vertical margin equal to the sprite kind's clip height.
     * Example: kind 0 (height 21) at y = −21 is visible, and at −22 it is culled.
     */
    private boolean isVisible(int kind, int x, int y) {
        if (x < -20 || x > GameCanvas.screenWidth + 20 || y < -clipHeights[kind] || y > GameCanvas.screenHeight + clipHeights[kind]) {
            return false;
        }
        return true;
    }

    /**
     * Draws one animated sprite tile at (x, y) by clipping a 19 px wide window onto the character
     * sheet.
     */
    public final void drawSprite(Graphics g, int kind, int x, int y) {

        if (!isVisible(kind, x, y)) {
            return;
        }

        // The tick cycles 0 to 49 because 50 wraps to 0 before the tests. Ticks 0 to 25 show the
        // sheet column at 0, and ticks 26 to 49 show the column at 19.
        animTick++;
        if (animTick >= 50) {
            animTick = 0;
        }

        if (animTick >= 0 && animTick <= 25) {
            animOffset = 0;
        }

        if (animTick >= 26 && animTick <= 50) {
            animOffset = 19;
        }

        g.translate(x, y);

        // Types 4 and above all show the current variant's row, so 4 + variant is used for both
        // the clip height and the offset.
        if (kind >= 4) {

            switch (variant) {
                case 0:
                    kind = 4;
                    break;
                case 1:
                    kind = 5;
                    break;
                case 2:
                    kind = 6;
                    break;
                case 3:
                    kind = 7;
                    break;
            }
        }

        // Shifting the sheet left by animOffset and up by offsetY puts the chosen frame under the
        // clip. Example: type 2 at tick 30 draws the sheet at (−19, −48) inside a 19×20 window.
        g.setClip(0, 0, 19, clipHeights[kind]);
        g.drawImage(character,
                0 - animOffset, 0 - offsetY[kind], 0);

        // The variant and population shines are drawn at the tile origin while the translation is
        // still active; drawShine resets the clip to the full screen.
        if (variantFx && (kind == 4 || kind == 5 || kind == 6 || kind
                == 7)) {
            drawShine(g, 0, 0);
        }

        if (populationFx && (kind == 2 || kind == 3)) {
            drawShine(g, 0, 0);
        }

        // Undoes the translation. The clip is left as the last drawing step set it.
        g.translate(-x, -y);

    }

    /**
     * Same as drawSprite, but draws the whole sheet mirrored horizontally.
     */
    public final void drawSpriteMirrored(Graphics g, int kind, int x, int y) {
        if (!isVisible(kind, x, y)) {
            return;
        }

        animTick++;
        if (animTick >= 50) {
            animTick = 0;
        }

        if (animTick >= 0 && animTick <= 25) {
            animOffset = 0;
        }

        if (animTick >= 26 && animTick <= 50) {
            animOffset = 19;
        }

        g.translate(x, y);

        if (kind >= 4) {

            switch (variant) {
                case 0:
                    kind = 4;
                    break;
                case 1:
                    kind = 5;
                    break;
                case 2:
                    kind = 6;
                    break;
                case 3:
                    kind = 7;
                    break;
            }
        }

        g.setClip(0, 0, 19, clipHeights[kind]);
        // Transform 2 is the MIDP Sprite mirror transform. The mirrored sheet is then offset by
        // the same animOffset and offsetY values as the unmirrored one.
        g.drawRegion(character, 0, 0, character.getWidth(),
                character.getHeight(), 2, 0 - animOffset, 0
                - offsetY[kind], 0);

        if (variantFx && (kind == 4 || kind == 5 || kind == 6 || kind
                == 7)) {
            drawShine(g, 0, 0);
        }

        if (populationFx && (kind == 2 || kind == 3)) {
            drawShine(g, 0, 0);
        }

        g.translate(-x, -y);
    }

    /**
     * Draws the entry at index with an optional icon at the left and its first four lines starting
     * at y 140, x 47. Any exception, such as an index outside the Vector, ends drawing silently.
     */
    public final void drawEntry(Graphics g, int index) {

        try {
            TextPage page = (TextPage) entries.elementAt(index);
            textY = 140;
            textIndex = 0;
            lineCount = page.count();

            // A kind of −1 draws no icon; kinds 0 to 4 choose one or two icons, and kind 3 follows
            // variant.
            if (page.kind != -1) {

                switch (page.kind) {

                    case 0:
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        GameData.drawFace(g, 0, 14, 145);
                        break;

                    case 1:
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        GameData.drawFace(g, 1, 14, 145);
                        break;

                    case 2:
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        GameData.drawFace(g, 0, 14, 136);
                        GameData.drawFace(g, 1, 14, 161);
                        break;

                    case 3:
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                        if (variant == 0) {
                            GameData.drawFace(g, 3, 14, 145);
                        } else if (variant == 1) {
                            GameData.drawFace(g, 4, 14, 145);
                        } else if (variant == 2) {
                            GameData.drawFace(g, 5, 14, 145);
                        } else if (variant == 3) {
                            GameData.drawFace(g, 6, 14, 145);
                        }
                        break;

                    case 4:
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        GameData.drawFace(g, 2, 14, 145);
                        break;
                }
            }

            while (textIndex < 4) {
                TextRenderer.drawText(g, page.getItem(textIndex), 47, textY, 0);
                textY += GameCanvas.lineHeight;
                textIndex++;
            }

        } catch (Exception e) {
        }
    }

    /**
     * Draws all lineCount lines of an entry centred on the screen, starting at y 125, each one
     * lineHeight lower.
     */
    public final void drawEntryText(Graphics g, int index) {

        try {
            TextPage page = (TextPage) entries.elementAt(index);
            textY = 125;
            textIndex = 0;
            lineCount = page.count();
            while (textIndex < lineCount) {
                // Anchor 17 is HCENTER | TOP, so x is the line's centre.
                TextRenderer.drawText(g, page.getItem(textIndex), GameCanvas.screenWidth / 2, textY, 17);
                textY += GameCanvas.lineHeight;
                textIndex++;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Animates a 24×24 shine by showing one of three 24 px wide frames of the strip through a
     * clip, phase = shineTick / 30. Example: tick 65 gives phase 2, so the strip is drawn 24 px
     * left and its second frame shows. Ticks 0 to 29 draw nothing.
     */
    public final void drawShine(Graphics gShine, int xShine, int yShine) {

        shineTick++;

        if (shineTick >= 100) {
            shineTick = 0;
        }

        gShine.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // Phase 3 covers only ticks 90 to 99 before the wrap to 0.
        if (shineTick / 30 == 1) {
            gShine.setClip(xShine, yShine, 24, 24);
            gShine.drawImage(shine, xShine, yShine, 0);
        } else if (shineTick / 30 == 2) {
            gShine.setClip(xShine, yShine, 24, 24);
            gShine.drawImage(shine, xShine - 24, yShine, 0);
        } else if (shineTick / 30 == 3) {
            gShine.setClip(xShine, yShine, 24, 24);
            gShine.drawImage(shine, xShine - 48, yShine, 0);
        }
        // The clip is restored to the full screen so later drawing is not confined to the 24×24
        // box.
        gShine.setClip(0, 0, GameCanvas.screenWidth,
                GameCanvas.screenHeight);
    }

    /**
     * Draws the background centred, then each unlocked path with its road image (first or third
     * for path 0, second or fourth clipped for the others) according to its step state, then glow
     * shines over newly changed paths.
     */
    public final void drawSteps(Graphics gSteps) {
        gSteps.setClip(0, 0, GameCanvas.screenWidth,
                GameCanvas.screenHeight);
        gSteps.drawImage(background, GameCanvas.screenWidth
                / 2, GameCanvas.screenHeight / 2, 3);

        if (unlocked[0] && stepStates[0] == 0) {
            // Anchor 33 is HCENTER | BOTTOM, and y is the bottom edge of the centred background.
            // Example: with a 208 px screen and a 160 px background, y = 160 + 24 = 184.
            gSteps.drawImage(road1, GameCanvas.screenWidth / 2,
                    background.getHeight() + (GameCanvas.screenHeight
                    - background.getHeight()) / 2, 33);
        } else if (unlocked[0] && stepStates[0] == 1) {
            gSteps.drawImage(road3, GameCanvas.screenWidth / 2,
                    background.getHeight() + (GameCanvas.screenHeight
                    - background.getHeight()) / 2, 33);
        }

        // The road images are drawn through fixed small clip windows at hard-coded offsets so that
        // only one strip of each shows.
        if (unlocked[1]) {
            if (stepStates[1] == 0) {
                gSteps.translate(105, 118);
                gSteps.setClip(0, 0, 61, 14);
                gSteps.drawImage(road2, 0, -19, 20);
                gSteps.translate(-105, -118);
            } else {
                gSteps.translate(104, 118);
                gSteps.setClip(0, 0, 61, 15);
                gSteps.drawImage(road4, 0, -18, 20);
                gSteps.translate(-104, -118);
            }
        }

        if (unlocked[2]) {
            if (stepStates[2] == 0) {
                gSteps.translate(25, 127);
                gSteps.setClip(0, 0, 52, 19);
                gSteps.drawImage(road2, 0, 0, 20);
                gSteps.translate(-25, -127);
            } else {
                gSteps.translate(24, 129);
                gSteps.setClip(0, 0, 51, 18);
                gSteps.drawImage(road4, 0, 0, 20);
                gSteps.translate(-24, -129);
            }
        }

        // Eight shine tiles in a 2×4 grid cover path 0. Every call advances shineTick, so
        // neighbouring tiles show different phases.
        if (glowA) {
            drawShine(gSteps, 70, 100);
            drawShine(gSteps, 70, 100 + 24);
            drawShine(gSteps, 70, 100 + 24 + 24);
            drawShine(gSteps, 70, 100 + 24 + 24 + 24);

            drawShine(gSteps, 70 + 24, 100);
            drawShine(gSteps, 70 + 24, 100 + 24);
            drawShine(gSteps, 70 + 24, 100 + 24 + 24);
            drawShine(gSteps, 70 + 24, 100 + 24 + 24 + 24);
        }

        if (glowC) {
            drawShine(gSteps, 25, 110 + 12);
            drawShine(gSteps, 25 + 24, 110 + 12);
            drawShine(gSteps, 25 + 24 + 24, 110 + 12);
        }

        if (glowB) {
            drawShine(gSteps, 105, 110);
            drawShine(gSteps, 105 + 24, 110);
            drawShine(gSteps, 105 + 24 + 24, 110);
        }

    }

    /**
     * Draws the head house, the side houses, the ornament overlay and the eight case slots, each with its
     * shine flags, all shifted 20 px down.
     */
    public final void drawScene(Graphics gScene) {
        gScene.setClip(0, 0, GameCanvas.screenWidth,
                GameCanvas.screenHeight);

        if (houseBuilt[0] == true) {
            // Anchor 17 centres the head house at houseX[0]; flashA then covers it with a 4×3 grid of
            // shine tiles starting 44 px left of centre.
            gScene.drawImage(headHouse, houseX[0], houseY[0] + 20, 17);

            if (flashA) {

                drawShine(gScene, houseX[0] - 44, houseY[0] + 20 + 2);
                drawShine(gScene, houseX[0] - 44, houseY[0] + 20 + 2
                        + 24);
                drawShine(gScene, houseX[0] - 44, houseY[0] + 20 + 2
                        + 24 + 24);

                drawShine(gScene, houseX[0] - 44 + 24, houseY[0] + 20
                        + 2);
                drawShine(gScene, houseX[0] - 44 + 24, houseY[0] + 20
                        + 2 + 24);
                drawShine(gScene, houseX[0] - 44 + 24, houseY[0] + 20
                        + 2 + 24 + 24);

                drawShine(gScene, houseX[0] - 44 + 24 + 24, houseY[0]
                        + 20 + 2);
                drawShine(gScene, houseX[0] - 44 + 24 + 24, houseY[0]
                        + 20 + 2 + 24);
                drawShine(gScene, houseX[0] - 44 + 24 + 24, houseY[0]
                        + 20 + 2 + 24 + 24);

                drawShine(gScene, houseX[0] - 44 + 24 + 24 + 24, houseY[0]
                        + 20 + 2);
                drawShine(gScene, houseX[0] - 44 + 24 + 24 + 24, houseY[0]
                        + 20 + 2 + 24);
                drawShine(gScene, houseX[0] - 44 + 24 + 24 + 24, houseY[0]
                        + 20 + 2 + 24 + 24);

            }

        }

        if (houseBuilt[1] == true) {
            // The left house image is houseFrames[levels[1] − 1] anchored TOP | LEFT, so levels[1] must
            // be 1 to 4.
            gScene.drawImage(houseFrames[levels[1] - 1], houseX[1], houseY[1] + 20, 20);

            if (flashB) {
                drawShine(gScene, houseX[1], houseY[1] + 19);
                drawShine(gScene, houseX[1], houseY[1] + 19
                        + 24);
                drawShine(gScene, houseX[1] + 24, houseY[1] + 19);
                drawShine(gScene, houseX[1] + 24, houseY[1] + 19
                        + 24);
            }

        }

        if (houseBuilt[2] == true) {
            // The right house is the same frame set mirrored and anchored TOP | RIGHT (24) at the
            // screen width, so it hugs the right edge.
            gScene.drawRegion(houseFrames[levels[2] - 1], 0, 0,
                    houseFrames[levels[2] - 1].getWidth(),
                    houseFrames[levels[2] - 1].getHeight(), 2,
                    houseX[2], houseY[2] + 20, 24);

            if (flashC) {
                drawShine(gScene, houseX[2] - 30 - 30, houseY[2] + 19);
                drawShine(gScene, houseX[2] - 30 - 30, houseY[2] + 19
                        + 24);

                drawShine(gScene, houseX[2] - 30 - 30 + 24, houseY[2]
                        + 19);
                drawShine(gScene, houseX[2] - 30 - 30 + 24, houseY[2]
                        + 19 + 24);
            }
        }

        // Needs loadOverlay to have run after the ornament change, because drawImage is given the
        // overlay directly.
        if (ornamentLevel > 0 && ornamentLevel < 6) {
            gScene.drawImage(overlay, houseX[0], houseY[0] + 20 + 3, 17);
        }

        if (flashD) {
            drawShine(gScene, houseX[0] - 32, houseY[0] + 20);
            drawShine(gScene, houseX[0] - 32 + 24, houseY[0] + 20);
            drawShine(gScene, houseX[0] - 32 + 24 + 24, houseY[0] + 20);
        }

        // Slots are drawn from index 7 down to 0. Unopened slots get only the plain back, and
        // opened slots get the back for their state plus the symbol, bottom-centred (33) 12 px in.
        int slot = caseOpened.length - 1;

        while (slot >= 0) {
            if (caseOpened[slot] == true) {

                if (slotStates[slot] == 1) {

                    gScene.drawImage(slotBack, slotX[slot], slotY[slot] + 20,
                            0);
                    gScene.drawImage(symbols[slot], slotX[slot] + 12, slotY[slot]
                            + 20 + 4, 33);

                } else if (slotStates[slot] == 2) {

                    gScene.drawImage(slotBackActive, slotX[slot],
                            slotY[slot] + 20, 0);
                    gScene.drawImage(symbols[slot], slotX[slot] + 12, slotY[slot]
                            + 20 + 4, 33);

                }

            } else {
                gScene.drawImage(slotBack, slotX[slot], slotY[slot] + 20, 0);
            }

            slot--;
        }

        // Shines are drawn in a second pass so they sit on top of every slot. The activation shine
        // covers the slot, and the first-opening shine covers the 48 px above it.
        slot = 0;

        while (slot <= caseOpened.length - 1) {

            if (readyFx[slot] == true) {
                drawShine(gScene, slotX[slot], slotY[slot] + 20);
            }

            if (caseOpened[slot] == true && pendingFx[slot] == true) {
                drawShine(gScene, slotX[slot], slotY[slot] - 20);
                drawShine(gScene, slotX[slot], slotY[slot] - 20 + 24);
            }

            slot++;
        }

    }

}
