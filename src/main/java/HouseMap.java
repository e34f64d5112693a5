/*
 * Holds the progress state of a map screen, with stage counters for a head house, two side houses,
 * eight statues, three roads, a character, an overlay and a final stage, and draws that state with
 * MIDP Graphics. The check methods take a seven-entry player stat array, compare it against rows
 * of the requirements table and move stage counters forward. When a stage moves, they raise a
 * one-shot flag (effect1 to effect4, the road shine flags, charEffect1, charEffect2, finalShown)
 * that the draw methods turn into shine overlays until clearFlags lowers it. Images come from
 * three load methods that must run before any drawing, and unloadImages drops them again. Battle
 * helpers write story and tower state into the owning GameCanvas and its game object. Within a
 * frame, drawRoads paints the background and so has to run before drawHouses and the character
 * draws.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is public and changed in place, so the canvas and other code can read stages and flags
 * directly between frames.
 */
public final class HouseMap {
    /**
     * Owner whose story fields and game object are written by startBattle and resetStatue.
     */
    public GameCanvas canvas;
    /**
     * Chooses the edge along which drawEffectBurst scatters its four shine cells; values 0 to 3
     * each have a pattern and any other value draws nothing.
     */
    public int layout = 0;
 /**
  * House anchor positions; drawHouses reads indexes 0 to 2 and adds 40 to each y before drawing.
  */
 public int[] houseX;
    public int[] houseY;
    /**
     * Statue positions, laid out in left and right pairs; the drawn base sits at statueY + 40.
     */
    public int[] statueX;
    public int[] statueY;
    /**
     * Indexed by statue number minus one; set by startBattle, it decides whether drawHouses shows
     * the statue figure and its shines, and upgradeStatue requires it.
     */
    public boolean[] fought;
    public boolean[] visited;
    /**
     * built[1] and built[2] are set by checkHouseBuild; drawHouses draws houses 0 to 2 only while
     * their entry is set.
     */
    public boolean[] built;
    /**
     * Starts at 1 for every house; [0] climbs to 5 through checkHouseOneStage, [1] and [2] climb
     * to 4 through checkHouseTwoStages, and each value picks one image frame in drawHouses.
     */
    public int[] houseStage;
    /**
     * 1 until upgradeStatue lifts a statue to 2, which switches its base to the lit image.
     */
    public int[] statueStage;
    /**
     * 0 to 5, one step per successful advanceBigStage call; 0 draws no overlay.
     */
    public int bigStage;
    /**
     * Index 0 raises topRoadShine when opened, 1 rightRoadShine and 2 leftRoadShine, and drawRoads
     * places each at its own screen area.
     */
    public boolean[] roadOpen;
    /**
     * 0 or 1; checkRoadStages sets 1 without consulting roadOpen, but drawRoads shows the upgraded
     * image only for a road that is also open.
     */
    public int[] roadStage;
    /**
     * 1 until checkFinalStage succeeds, then 2, after which that method returns false at once.
     */
    public int finalStage;
    /**
     * 0 to 3; picks the character's sprite row for frame indexes 4 and up and the portrait used
     * for page kind 3.
     */
    public int charStage;
    /**
     * 1 to 6, advanced by checkMapStage.
     */
    public int mapStage;
    /**
     * Seven columns, one per player stat index; rows 0 to 4 feed checkMapStage, 5 to 8
     * checkHouseOneStage, 9 and 10 checkHouseBuild, 11 to 16 checkHouseTwoStages, 17 to 19
     * checkRoads, 20 to 22 checkRoadStages, 23 to 25 checkCharStage and 26 checkFinalStage.
     */
    public int[][] requirements;
    /**
     * Value that upgradeStatue must strictly exceed, indexed by statue number minus one.
     */
    public int[] thresholds;
    /**
     * One-shot flags: effect1 follows houseStage[0], effect2 and effect3 the side houses, effect4
     * bigStage; drawHouses shows them as shines and clearFlags lowers them.
     */
    public boolean effect1;
    public boolean effect2;
    public boolean effect3;
    public boolean effect4;
    /**
     * statueHit is raised by the first battle at a statue and statueFlash by its upgrade;
     * drawHouses reads both for fought statues only.
     */
    public boolean[] statueHit;
    public boolean[] statueFlash;
    /**
     * Raised when a road opens or upgrades; drawRoads lays a row of shine cells along that road
     * while set.
     */
    public boolean topRoadShine;
    public boolean rightRoadShine;
    public boolean leftRoadShine;
    public boolean finalShown;
    /**
     * charEffect1 comes from checkCharStage and shines sprite rows 4 to 7; charEffect2 comes from
     * checkMapStage and shines rows 2 and 3.
     */
    public boolean charEffect1;
    public boolean charEffect2;
    /**
     * Side-house frames for stages 1 to 4; the right-hand house draws the same images mirrored.
     */
    public Image houseFrame1;
    public Image houseFrame2;
    public Image houseFrame3;
    public Image houseFrame4;
    /**
     * Head-house frames for houseStage[0] values 1 to 5.
     */
    public Image headHouseFrame1;
    public Image headHouseFrame2;
    public Image headHouseFrame3;
    public Image headHouseFrame4;
    public Image headHouseFrame5;
    /**
     * Overlay frames for bigStage values 1 to 5, drawn bottom-centred under the head house.
     */
    public Image overlayFrame1;
    public Image overlayFrame2;
    public Image overlayFrame3;
    public Image overlayFrame4;
    public Image overlayFrame5;
    /**
     * Statue figures indexed like statueX and statueY.
     */
    public Image[] statueImages;
    /**
     * Plain and lit bases; the lit one is used once statueStage reaches 2.
     */
    public Image statueBase;
    public Image statueBaseLit;
    /**
     * Full map backdrop, drawn centred unless the top road is open, in which case road1 or road3
     * takes its place.
     */
    public Image background;
    /**
     * Character sprite sheets cut into 25x31 cells: two columns for the two animation phases and
     * rows chosen through frameOffsets.
     */
    public Image charImage1;
    public Image charImage2;
    /**
     * Horizontal strip of 32x32 shine cells chosen by shineStep.
     */
    public Image shineImage;
    /**
     * road1 and road3 are full backdrop variants; road2 and road4 each hold two road pieces that
     * drawRoads cuts out by clipping.
     */
    public Image road1;
    public Image road2;
    public Image road3;
    public Image road4;
    public Image eventImage4;
    public Image eventImage5;
    public Image eventImage6;
    public Image eventImage1;
    /**
     * Shared by drawCharacter and drawCharacterAlt; every call to either advances it, so drawing
     * both in one frame steps the animation twice.
     */
    public int animTick;
    public int animOffset;
    /**
     * Row offsets into the sprite sheet, 31 pixels apart to match the 31-pixel clip height in the
     * character draws.
     */
    public int[] frameOffsets;
    /**
     * Holds TextPage objects read by index in drawEntryItems and drawEntryNames; nothing here
     * fills it.
     */
    public Vector entries;
    /**
     * Line cursor reused by both entry draw methods, reset at the start of each call.
     */
    public int drawY;
    public int drawIndex;
    public int entryCount;
    /**
     * 0 to 2 selects the first shine cell, 3 and 4 the second, 5 and 6 the third; any other value
     * draws no shine.
     */
    public int shineStep;

    /**
     * Builds a fresh map state: every stage at its starting value, no roads, houses or battles,
     * and a fixed requirement table. No images load here, so a load method must run before the
     * matching draw.
     */
    public HouseMap(GameCanvas owner) {
        this.houseStage = new int[5];
        this.statueStage = new int[8];
        this.roadOpen = new boolean[3];
        this.roadStage = new int[3];
        this.statueImages = new Image[8];
        this.animTick   = 0;
        this.animOffset = 0;
        // Frame n starts 31 * n pixels down the sheet; for example, frame 5 is at 155. Slot 0
        // keeps the default 0.
        int[] offsets = new int[8];
        offsets[1] = 31;
        offsets[2] = 62;
        offsets[3] = 93;
        offsets[4] = 124;
        offsets[5] = 155;
        offsets[6] = 186;
        offsets[7] = 217;
        this.frameOffsets = offsets;
        this.shineStep  = 0;
        // Index 0 is the head house, centred horizontally near the top at y 16.
        int[] houseXs = new int[6];
        houseXs[0] = GameCanvas.screenWidth / 2;
        houseX = houseXs;
        int[] houseYs = new int[6];
        houseYs[0] = 16;
        houseY = houseYs;
        // Pairs 0/1, 2/3 and 4/5 mirror each other around x 104 (10 + 198 = 208), and pair 6/7
        // sits at 35 and 168.
        int[] statueXs = new int[8];
        statueXs[0] = 10;
        statueXs[1] = 198;
        statueXs[2] = 20;
        statueXs[3] = 188;
        statueXs[4] = 5;
        statueXs[5] = 203;
        statueXs[6] = 35;
        statueXs[7] = 168;
        statueX = statueXs;
        int[] statueYs = new int[8];
        statueYs[0] = 160;
        statueYs[1] = 160;
        statueYs[2] = 75;
        statueYs[3] = 75;
        statueYs[4] = 45;
        statueYs[5] = 45;
        statueYs[6] = 215;
        statueYs[7] = 215;
        statueY = statueYs;
        // houseX[1] keeps its default 0 while houseX[2] is the right screen edge, both at y 100;
        // with the top-left anchor on one and the mirrored top-right anchor on the other, the two
        // side houses face each other.
        this.houseY[1] = 100;
        this.houseX[2] = GameCanvas.screenWidth;
        this.houseY[2] = 100;
        this.houseX[3] = 400;
        this.houseY[3] = 96;
        this.houseX[4] = 192;
        this.houseY[4] = 80;
        // Stages start at 1 because the check blocks and draw switches treat 1 as the first level;
        // 0 would match no check block and draw no frame.
        this.houseStage[0] = 1;
        this.houseStage[1] = 1;
        this.houseStage[2] = 1;
        this.houseStage[3] = 1;
        this.houseStage[4] = 1;
        this.statueStage[0] = 1;
        this.statueStage[1] = 1;
        this.statueStage[2] = 1;
        this.statueStage[3] = 1;
        this.statueStage[4] = 1;
        this.statueStage[5] = 1;
        this.statueStage[6] = 1;
        this.statueStage[7] = 1;
        // bigStage starts at 0, the value for which drawHouses draws no overlay.
        this.bigStage = 0;
        // Every road starts closed and at its first stage, so only checkRoads can reveal one.
        for (int i = 0; i < this.roadOpen.length; i++) {
            this.roadOpen[i] = false;
            this.roadStage[i] = 0;
        }
        // mapStage and finalStage start at 1, charStage at 0, matching the first block of their
        // check methods.
        this.finalStage = 1;
        this.charStage = 0;
        this.mapStage = 1;
        // Minimum stat values per stage; zero entries are not checked.
        this.requirements = new int[28][7];
        // Rows 0 to 4 test stat 3 rising from 15 to 470; row 4 also needs stats 5 and 6 at 5 or
        // more.
        this.requirements[0] = new int[]{0, 0, 0, 15, 0, 0, 0};
        this.requirements[1] = new int[]{0, 0, 0, 40, 0, 0, 0};
        this.requirements[2] = new int[]{0, 0, 0, 120, 0, 0, 0};
        this.requirements[3] = new int[]{0, 0, 0, 270, 0, 0, 0};
        this.requirements[4] = new int[]{0, 0, 0, 470, 0, 5, 5};
        // Rows 5 to 8 require stats 0 to 3 together, each row higher than the one before.
        this.requirements[5] = new int[]{10, 10, 10, 10, 0, 0, 0};
        this.requirements[6] = new int[]{60, 60, 60, 60, 5, 5, 0};
        this.requirements[7] = new int[]{160, 160, 160, 160, 15, 15, 0};
        this.requirements[8] = new int[]{410, 410, 410, 410, 25, 25, 50};
        // Rows 9 and 10 test only stat 0 (25 and 75), so both side houses can be built in one call
        // once stat 0 reaches 75.
        this.requirements[9] = new int[]{25, 0, 0, 0, 0, 0, 0};
        this.requirements[10] = new int[]{75, 0, 0, 0, 0, 0, 0};
        // Rows 11 to 16 alternate between the two side houses in the order their stages advance,
        // with the demands growing each time.
        this.requirements[11] = new int[]{130, 0, 105, 0, 0, 0, 0};
        this.requirements[12] = new int[]{195, 0, 120, 0, 0, 0, 0};
        this.requirements[13] = new int[]{270, 120, 245, 120, 5, 0, 0};
        this.requirements[14] = new int[]{355, 130, 280, 130, 0, 5, 0};
        this.requirements[15] = new int[]{450, 260, 425, 260, 15, 10, 10};
        this.requirements[16] = new int[]{555, 280, 480, 280, 5, 10, 20};
        // Rows 17 to 19 test only stat 1, at 60, 160 and 310 for roads 0, 1 and 2.
        this.requirements[17] = new int[]{0, 60, 0, 0, 0, 0, 0};
        this.requirements[18] = new int[]{0, 160, 0, 0, 0, 0, 0};
        this.requirements[19] = new int[]{0, 310, 0, 0, 0, 0, 0};
        // Rows 20 to 22 upgrade the three roads and add stat 2 and stats 4 to 6 to the stat 1
        // test.
        this.requirements[20] = new int[]{0, 530, 190, 0, 30, 30, 0};
        this.requirements[21] = new int[]{0, 750, 380, 0, 30, 30, 25};
        this.requirements[22] = new int[]{0, 970, 570, 0, 30, 30, 75};
        // Rows 23 to 25 are the three character steps, driven by stats 4 and 5.
        this.requirements[23] = new int[]{0, 0, 0, 0, 5, 0, 0};
        this.requirements[24] = new int[]{0, 0, 0, 0, 5, 25, 0};
        this.requirements[25] = new int[]{0, 0, 0, 0, 105, 125, 0};
        // Needs stats 0 to 3 at 999 or more each.
        this.requirements[26] = new int[]{999, 999, 999, 999, 0, 0, 0};
        this.requirements[27] = new int[]{0, 0, 0, 0, 0, 0, 0};
        // 5000 for statue 1, rising by 1000 per statue to 12000 for statue 8.
        this.thresholds = new int[]{5000, 6000, 7000, 8000, 9000, 10000, 11000, 12000};
        this.effect1 = false;
        this.effect2 = false;
        this.effect3 = false;
        this.effect4 = false;
        // Both flag arrays have nine slots, one more than the eight statues shown.
        this.statueHit = new boolean[9];
        this.statueFlash = new boolean[9];
        this.topRoadShine = false;
        this.rightRoadShine = false;
        this.leftRoadShine = false;
        this.finalShown = false;
        this.charEffect1 = false;
        this.charEffect2 = false;
        // The owner must be set before startBattle or resetStatue is called, as both use it.
        this.canvas = owner;
        // Eight statue flags, all starting unset, so drawHouses first shows bare bases.
        this.fought = new boolean[8];
        this.visited = new boolean[8];
        // Six build flags start unset, so no house is drawn until one is built.
        this.built = new boolean[6];
        for (int i = 0; i < this.fought.length; i++) {
            this.fought[i] = false;
            this.visited[i] = false;
        }
        for (int i = 0; i < this.built.length; i++) {
            this.built[i] = false;
        }
    }

    /**
     * Lowers the one-shot shine flags, usually once they have been shown, so later frames draw no
     * overlays until a check method raises a flag again; stage values are untouched.
     */
    public final void clearFlags() {
        this.effect1 = false;
        this.effect2 = false;
        this.effect3 = false;
        this.effect4 = false;
        for (int i = 0; i < this.statueHit.length - 1; i++) {
            this.statueHit[i] = false;
            this.statueFlash[i] = false;
        }
        this.topRoadShine = false;
        this.rightRoadShine = false;
        this.leftRoadShine = false;
        this.finalShown = false;
        this.charEffect1 = false;
        this.charEffect2 = false;
    }

    /**
     * Opens each still-closed road whose row (17 for road 0, 18 for road 1, 19 for road 2) has
     * every nonzero entry met by the matching stat, and raises that road's shine flag. It returns
     * true only if this call opened at least one road. For example, with stats[1] = 170 and all
     * roads closed, roads 0 (60) and 1 (160) open, road 2 (310) does not, and the result is true.
     */
    public final boolean checkRoads(int[] playerStats) {
        // qualified and met are shared by all three blocks; met counts each satisfied entry,
        // including entries in a row that later fails.
        boolean qualified = false;
        int met = 0;
        boolean opened = false;

        if (!roadOpen[0]) {
            // Zero entries are skipped; the first unmet nonzero entry sets qualified to false and
            // ends the scan, so qualified ends true only when all nonzero entries were met.
            for (int i = 0; i <= 6; i++) {
                if (requirements[17][i] != 0) {
                    if (playerStats[i] >= requirements[17][i]) {
                        qualified = true;
                        met++;
                    } else {
                        qualified = false;
                        break;
                    }
                }
            }
            // A row that passes opens the road and raises its shine for the next drawRoads.
            if (qualified && met != 0) {
                roadOpen[0] = true;
                topRoadShine = true;
                opened = true;
            }
        }
        // Each road is judged on its own row; an open earlier road neither blocks nor helps a
        // later one.
        if (!roadOpen[1]) {
            for (int i = 0; i <= 6; i++) {
                if (requirements[18][i] != 0) {
                    if (playerStats[i] >= requirements[18][i]) {
                        qualified = true;
                        met++;
                    } else {
                        qualified = false;
                        break;
                    }
                }
            }
            if (qualified && met != 0) {
                roadOpen[1] = true;
                rightRoadShine = true;
                opened = true;
            }
        }
        if (!roadOpen[2]) {
            for (int i = 0; i <= 6; i++) {
                if (requirements[19][i] != 0) {
                    if (playerStats[i] >= requirements[19][i]) {
                        qualified = true;
                        met++;
                    } else {
                        qualified = false;
                        break;
                    }
                }
            }
            if (qualified && met != 0) {
                roadOpen[2] = true;
                leftRoadShine = true;
                opened = true;
            }
        }
        // opened is true only when some road opened in this call, so the result is that fact; met
        // is zero when no entry was met at all.
        return met != 0 ? opened : false;
    }

    /**
     * Upgrades roads to stage 1 using rows 20 to 22 and raises the same shine flags as checkRoads.
     * It returns true when this call upgraded at least one road. For example, with stats {0, 600,
     * 200, 0, 30, 30, 0}, row 20 (530, 190, 30, 30) passes, row 21 fails on 750 and row 22 on 970,
     * so only road 0 moves and the result is true.
     */
    public final boolean checkRoadStages(int[] playerStats) {
        boolean qualified = false;
        boolean stage0Active = false;
        boolean stage1Active = false;
        boolean stage2Active = false;
        int met = 0;

        if (roadStage[0] == 0) {
            for (int i = 0; i <= 6; i++) {
                if (requirements[20][i] != 0) {
                    if (playerStats[i] >= requirements[20][i]) {
                        qualified = true;
                        met++;
                    } else {
                        qualified = false;
                        break;
                    }
                }
            }
            if (qualified && met != 0) {
                roadStage[0] = 1;
                topRoadShine = true;
            }
        }
        // Taken even when the block was skipped, in which case it repeats the previous block's
        // verdict; a true carried this way comes from a real upgrade earlier in the call, so the
        // final OR still reports an upgrade.
        stage0Active = qualified;
        if (roadStage[1] == 0) {
            for (int i = 0; i <= 6; i++) {
                if (requirements[21][i] != 0) {
                    if (playerStats[i] >= requirements[21][i]) {
                        qualified = true;
                        met++;
                    } else {
                        qualified = false;
                        break;
                    }
                }
            }
            if (qualified && met != 0) {
                roadStage[1] = 1;
                rightRoadShine = true;
            }
        }
        stage1Active = qualified;
        if (roadStage[2] == 0) {
            for (int i = 0; i <= 6; i++) {
                if (requirements[22][i] != 0) {
                    if (playerStats[i] >= requirements[22][i]) {
                        qualified = true;
                        met++;
                    } else {
                        qualified = false;
                        break;
                    }
                }
            }
            if (qualified && met != 0) {
                roadStage[2] = 1;
                leftRoadShine = true;
            }
        }
        stage2Active = qualified;
        // met is zero when no requirement entry was satisfied, and then nothing can have advanced.
        if (met == 0) {
            return false;
        }
        return stage0Active || stage1Active || stage2Active;
    }

    /**
     * Moves charStage from 0 up to 3 through rows 23 to 25, raising charEffect1 at each step. Each
     * block tests charStage after the block above may have changed it, so one call can climb
     * several steps. For example, from 0 with stats[4] = 110 and stats[5] = 130, the call passes
     * 5, then 5 and 25, then 105 and 125, and ends at 3. It returns true if any step was taken.
     */
    public final boolean checkCharStage(int[] playerStats) {
        boolean qualified = false;
        boolean stage0Active = false;
        boolean stage1Active = false;
        boolean stage2Active = false;
        int met = 0;

        if (charStage == 0) {
            for (int i = 0; i <= 6; i++) {
                if (requirements[23][i] != 0) {
                    if (playerStats[i] >= requirements[23][i]) {
                        qualified = true;
                        met++;
                    } else {
                        qualified = false;
                        break;
                    }
                }
            }
            if (qualified && met != 0) {
                charStage = 1;
                charEffect1 = true;
            }
        }
        stage0Active = qualified;
        // Reads the stage the block above may just have set, which is what lets one call chain
        // steps.
        if (charStage == 1) {
            for (int i = 0; i <= 6; i++) {
                if (requirements[24][i] != 0) {
                    if (playerStats[i] >= requirements[24][i]) {
                        qualified = true;
                        met++;
                    } else {
                        qualified = false;
                        break;
                    }
                }
            }
            if (qualified && met != 0) {
                charStage = 2;
                charEffect1 = true;
            }
        }
        stage1Active = qualified;
        // Last step; charStage 3 matches no block, so later calls leave it there and return false.
        if (charStage == 2) {
            for (int i = 0; i <= 6; i++) {
                if (requirements[25][i] != 0) {
                    if (playerStats[i] >= requirements[25][i]) {
                        qualified = true;
                        met++;
                    } else {
                        qualified = false;
                        break;
                    }
                }
            }
            if (qualified && met != 0) {
                charStage = 3;
                charEffect1 = true;
            }
        }
        stage2Active = qualified;
        if (met == 0) {
            return false;
        }
        return stage0Active || stage1Active || stage2Active;
    }
 /**
  * Moves bigStage at most one step per call, since only the branch for the current stage runs. The
  * value needed grows from 1 to 4, 9, 15 and 23. For example, from 0 with value 10, four calls
  * yield 1, 2, 3 and then no change, because 10 < 15. A successful step raises effect4 and returns
  * true; at stage 5 nothing happens.
  */
 public final boolean advanceBigStage(int value) {
        boolean advanced = false;

        if (bigStage == 0) {
            if (value >= 1) {
                bigStage = 1;
                advanced = true;
                effect4 = true;
            }
        } else if (bigStage == 1) {
            if (value >= 4) {
                bigStage = 2;
                advanced = true;
                effect4 = true;
            }
        } else if (bigStage == 2) {
            if (value >= 9) {
                bigStage = 3;
                advanced = true;
                effect4 = true;
            }
        } else if (bigStage == 3) {
            if (value >= 15) {
                bigStage = 4;
                advanced = true;
                effect4 = true;
            }
        } else if (bigStage == 4) {
            if (value >= 23) {
                bigStage = 5;
                advanced = true;
                effect4 = true;
            }
        }

        return advanced;
    }

    /**
     * Moves mapStage from 1 up to 6 through rows 0 to 4, raising charEffect2 at each step. The
     * blocks chain like those in checkCharStage. For example, from 1 with stats[3] = 130, the call
     * passes 15, 40 and 120 and stops at 4 because row 3 wants 270. It returns true if any step
     * was taken.
     */
    public final boolean checkMapStage(int[] playerStats) {
        boolean qualified = false;
        boolean stage0Active = false;
        boolean stage1Active = false;
        boolean stage2Active = false;
        boolean stage3Active = false;
        boolean stage4Active = false;
        int met = 0;

        if (mapStage == 1) {
            for (int i = 0; i <= 6; i++) {
                if (requirements[0][i] != 0) {
                    if (playerStats[i] >= requirements[0][i]) {
                        qualified = true;
                        met++;
                    } else {
                        qualified = false;
                        break;
                    }
                }
            }
            if (qualified && met != 0) {
                mapStage = 2;
                charEffect2 = true;
            }
        }
        stage0Active = qualified;
        if (mapStage == 2) {
            for (int i = 0; i <= 6; i++) {
                if (requirements[1][i] != 0) {
                    if (playerStats[i] >= requirements[1][i]) {
                        qualified = true;
                        met++;
                    } else {
                        qualified = false;
                        break;
                    }
                }
            }
            if (qualified && met != 0) {
                mapStage = 3;
                charEffect2 = true;
            }
        }
        stage1Active = qualified;
        if (mapStage == 3) {
            for (int i = 0; i <= 6; i++) {
                if (requirements[2][i] != 0) {
                    if (playerStats[i] >= requirements[2][i]) {
                        qualified = true;
                        met++;
                    } else {
                        qualified = false;
                        break;
                    }
                }
            }
            if (qualified && met != 0) {
                mapStage = 4;
                charEffect2 = true;
            }
        }
        stage2Active = qualified;
        if (mapStage == 4) {
            for (int i = 0; i <= 6; i++) {
                if (requirements[3][i] != 0) {
                    if (playerStats[i] >= requirements[3][i]) {
                        qualified = true;
                        met++;
                    } else {
                        qualified = false;
                        break;
                    }
                }
            }
            if (qualified && met != 0) {
                mapStage = 5;
                charEffect2 = true;
            }
        }
        stage3Active = qualified;
        // The last step also needs stats 5 and 6 at 5 or more.
        if (mapStage == 5) {
            for (int i = 0; i <= 6; i++) {
                if (requirements[4][i] != 0) {
                    if (playerStats[i] >= requirements[4][i]) {
                        qualified = true;
                        met++;
                    } else {
                        qualified = false;
                        break;
                    }
                }
            }
            if (qualified && met != 0) {
                mapStage = 6;
                charEffect2 = true;
            }
        }
        stage4Active = qualified;
        if (met == 0) {
            return false;
        }
        return stage0Active || stage1Active || stage2Active || stage3Active || stage4Active;
    }

    /**
     * Moves finalStage from 1 to 2 once stats 0 to 3 all reach 999, raising finalShown. It returns
     * true only on the call that makes the move.
     */
    public final boolean checkFinalStage(int[] playerStats) {
        boolean qualified = false;
        int met = 0;

        // Once finalStage is 2, the row is not tested again.
        if (finalStage == 2) {
            return false;
        }
        for (int i = 0; i <= 6; i++) {
            if (requirements[26][i] != 0) {
                if (playerStats[i] >= requirements[26][i]) {
                    qualified = true;
                    met++;
                } else {
                    qualified = false;
                    break;
                }
            }
        }
        if (qualified && met != 0) {
            finalStage = 2;
            finalShown = true;
        }
        if (met == 0) {
            return false;
        }
        return qualified;
    }

      /**
       * Moves houseStage[0] from 1 up to 5 through rows 5 to 8, raising effect1 at each step, with
       * blocks chained so that one call can climb several stages. For example, from 1 with stats
       * {60, 60, 60, 60, 5, 5, 0}, row 5 (10s) passes, row 6 (60s plus stats 4 and 5 at 5) passes
       * and row 7 (160s) fails, leaving stage 3. It returns true if any step was taken.
       */
      public final boolean checkHouseOneStage(int[] playerStats) {
        int met = 0;
        boolean qualified = false;
        boolean stage0Active = false;
        boolean stage1Active = false;
        boolean stage2Active = false;
        boolean stage3Active = false;

        if (houseStage[0] == 1) {
            for (int i = 0; i <= 6; i++) {
                if (requirements[5][i] != 0) {
                    if (playerStats[i] >= requirements[5][i]) {
                        qualified = true;
                        met++;
                    } else {
                        qualified = false;
                        break;
                    }
                }
            }
            if (qualified && met != 0) {
                houseStage[0] = 2;
                effect1 = true;
            }
        }
        stage0Active = qualified;
        if (houseStage[0] == 2) {
            for (int i = 0; i <= 6; i++) {
                if (requirements[6][i] != 0) {
                    if (playerStats[i] >= requirements[6][i]) {
                        qualified = true;
                        met++;
                    } else {
                        qualified = false;
                        break;
                    }
                }
            }
            if (qualified && met != 0) {
                houseStage[0] = 3;
                effect1 = true;
            }
        }
        stage1Active = qualified;
        if (houseStage[0] == 3) {
            for (int i = 0; i <= 6; i++) {
                if (requirements[7][i] != 0) {
                    if (playerStats[i] >= requirements[7][i]) {
                        qualified = true;
                        met++;
                    } else {
                        qualified = false;
                        break;
                    }
                }
            }
            if (qualified) {
                houseStage[0] = 4;
                effect1 = true;
            }
        }
        stage2Active = qualified;
        if (houseStage[0] == 4) {
            for (int i = 0; i <= 6; i++) {
                if (requirements[8][i] != 0) {
                    if (playerStats[i] >= requirements[8][i]) {
                        qualified = true;
                        met++;
                    } else {
                        qualified = false;
                        break;
                    }
                }
            }
            if (qualified && met != 0) {
                houseStage[0] = 5;
                effect1 = true;
            }
        }
        stage3Active = qualified;
        // Prints the four block verdicts and the met count to standard output on every call.
        System.out.println(new StringBuffer().append(stage0Active).append("-").append(stage1Active).append("-").append(stage2Active).append("-").append(stage3Active).append("--").append(met).toString());
        if (met == 0) {
            return false;
        }
        return stage0Active || stage1Active || stage2Active || stage3Active;
    }

    /**
     * Builds side house 1 once stat 0 reaches 25 (row 9, raising effect2) and side house 2 once it
     * reaches 75 (row 10, raising effect3). The two are independent, so one call can build both.
     * It returns true if either was built in this call.
     */
    public final boolean checkHouseBuild(int[] playerStats) {
        int met = 0;
        boolean qualified = false;
        boolean stage0Active = false;
        boolean stage1Active = false;

        if (!built[1]) {
            for (int i = 0; i <= 6; i++) {
                if (requirements[9][i] != 0) {
                    if (playerStats[i] >= requirements[9][i]) {
                        qualified = true;
                        met++;
                    } else {
                        qualified = false;
                        break;
                    }
                }
            }
            if (qualified && met != 0) {
                built[1] = true;
                effect2 = true;
            }
        }
        stage0Active = qualified;
        if (!built[2]) {
            for (int i = 0; i <= 6; i++) {
                if (requirements[10][i] != 0) {
                    if (playerStats[i] >= requirements[10][i]) {
                        qualified = true;
                        met++;
                    } else {
                        qualified = false;
                        break;
                    }
                }
            }
            if (qualified && met != 0) {
                built[2] = true;
                effect3 = true;
            }
        }
        stage1Active = qualified;
        if (met == 0) {
            return false;
        }
        return stage0Active || stage1Active;
    }

   /**
    * Advances the two side houses in turns, and only once house 1 is built. House 1 steps when the
    * houses are level, house 2 steps when house 1 is one ahead, and every step after the first
    * also needs house 2 built. The path runs (1,1), (2,1), (2,2), (3,2), (3,3), (4,3), (4,4), with
    * each house moving at most one stage per call. For example, from (1,1) with house 2 built and
    * rows 11 and 12 met, one call ends at (2,2).
    */
   public final boolean checkHouseTwoStages(int[] playerStats) {
        int met = 0;
        boolean qualified = false;
        boolean stage0Active = false;
        boolean stage1Active = false;
        boolean stage2Active = false;
        boolean stage3Active = false;
        boolean stage4Active = false;
        boolean stage5Active = false;

        // Without house 1 built, no block runs, met stays zero and the result is false.
        if (built[1]) {
            // House 1 moves from 1 to 2 while house 2 is still at 1; this step does not need house
            // 2 built.
            if (houseStage[1] == 1 && houseStage[2] == 1) {
                for (int i = 0; i <= 6; i++) {
                    if (requirements[11][i] != 0) {
                        if (playerStats[i] >= requirements[11][i]) {
                            qualified = true;
                            met++;
                        } else {
                            qualified = false;
                            break;
                        }
                    }
                }
                if (qualified && met != 0) {
                    houseStage[1] = 2;
                    effect2 = true;
                }
            }
            stage0Active = qualified;
            // After house 1 steps, it is one ahead, so this block cannot also fire in the same
            // call; the houses must be level again first.
            if (houseStage[1] == 2 && houseStage[2] == 2 && built[2]) {
                for (int i = 0; i <= 6; i++) {
                    if (requirements[13][i] != 0) {
                        if (playerStats[i] >= requirements[13][i]) {
                            qualified = true;
                            met++;
                        } else {
                            qualified = false;
                            break;
                        }
                    }
                }
                if (qualified && met != 0) {
                    houseStage[1] = 3;
                    effect2 = true;
                }
            }
            stage1Active = qualified;
            if (houseStage[1] == 3 && houseStage[2] == 3 && built[2]) {
                for (int i = 0; i <= 6; i++) {
                    if (requirements[15][i] != 0) {
                        if (playerStats[i] >= requirements[15][i]) {
                            qualified = true;
                            met++;
                        } else {
                            qualified = false;
                            break;
                        }
                    }
                }
                if (qualified && met != 0) {
                    houseStage[1] = 4;
                    effect2 = true;
                }
            }
            stage2Active = qualified;
            // House 2 moves only when house 1 is exactly one ahead; after it steps they are level,
            // so the next house 2 block cannot fire in the same call.
            if (houseStage[2] == 1 && houseStage[1] == 2 && built[2]) {
                for (int i = 0; i <= 6; i++) {
                    if (requirements[12][i] != 0) {
                        if (playerStats[i] >= requirements[12][i]) {
                            qualified = true;
                            met++;
                        } else {
                            qualified = false;
                            break;
                        }
                    }
                }
                if (qualified && met != 0) {
                    houseStage[2] = 2;
                    effect3 = true;
                }
            }
            stage3Active = qualified;
            // Rows are read in pairs per level: 11/12 for the first level, 13/14 for the second
            // and 15/16 for the third.
            if (houseStage[2] == 2 && houseStage[1] == 3 && built[2]) {
                for (int i = 0; i <= 6; i++) {
                    if (requirements[14][i] != 0) {
                        if (playerStats[i] >= requirements[14][i]) {
                            qualified = true;
                            met++;
                        } else {
                            qualified = false;
                            break;
                        }
                    }
                }
                if (qualified && met != 0) {
                    houseStage[2] = 3;
                    effect3 = true;
                }
            }
            stage4Active = qualified;
            if (houseStage[2] == 3 && houseStage[1] == 4 && built[2]) {
                for (int i = 0; i <= 6; i++) {
                    if (requirements[16][i] != 0) {
                        if (playerStats[i] >= requirements[16][i]) {
                            qualified = true;
                            met++;
                        } else {
                            qualified = false;
                            break;
                        }
                    }
                }
                if (qualified && met != 0) {
                    houseStage[2] = 4;
                    effect3 = true;
                }
            }
            stage5Active = qualified;
        }
        if (met == 0) {
            return false;
        }
        return stage0Active || stage1Active || stage2Active || stage3Active || stage4Active || stage5Active;
    }

    /**
     * When reset is true, zeroes the tower state and clears the battle flag at statueIndex in the
     * canvas's game object, then counts one more tower win. Unlike startBattle and upgradeStatue,
     * it uses the index as given, without subtracting one. When reset is false, nothing changes.
     */
    public final void resetStatue(int statueIndex, boolean reset) {
        if (reset) {
            canvas.game.towerStates[statueIndex] = 0;
            canvas.game.inBattle[statueIndex] = false;
            // Index 8 also zeroes tower states 0 to 9.
            if (statueIndex == 8) {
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
       * Starts a story-driven battle for a statue numbered from 1, so statueIndex must be between
       * 1 and 7 and bossId must be 1 for anything to happen. The first battle at a statue switches
       * the canvas to chapter 45, marks the statue fought and raises statueHit; any later one uses
       * chapter 67. Both paths reload the stories, reset the page index and set subState to 2.
       */
      public final void startBattle(int statueIndex, boolean start, int bossId) {
        if (start) {
            if (statueIndex < 8) {
                if (bossId == 1) {
                    // fought is indexed from 0, so statue 1 uses slot 0.
                    if (!fought[statueIndex - 1]) {
                        System.out.println("Battle Case 1");
                        canvas.chapter = 45;
                        canvas.loadStories();
                        canvas.pageIndex = 0;
                        entries = entries;
                        canvas.subState = 2;
                        // Stores start, which is true on this path, so later calls for this statue
                        // take the chapter 67 branch.
                        fought[statueIndex - 1] = start;
                        statueHit[statueIndex - 1] = true;
                    } else if (fought[statueIndex - 1]) {
                        System.out.println("Battle Case 2");
                        canvas.chapter = 67;
                        canvas.loadStories();
                        canvas.pageIndex = 0;
                        entries = entries;
                        canvas.subState = 2;
                        fought[statueIndex - 1] = start;
                    }
                }
            }
        }
    }

     /**
      * Lifts a fought statue from stage 1 to 2 when value strictly exceeds its threshold, raising
      * statueFlash; statueIndex counts from 1. For example, statue 3 with value 7001 passes 7000
      * and the method returns true, while value 7000 returns false and changes nothing.
      */
     public final boolean upgradeStatue(int statueIndex, int value) {
        if (fought[statueIndex - 1] && statueStage[statueIndex - 1] == 1 && value > thresholds[statueIndex - 1]) {
            statueStage[statueIndex - 1] = 2;
            fought[statueIndex - 1] = true;
            statueFlash[statueIndex - 1] = true;
            return true;
        }
        return false;
    }

    /**
     * Loads the backdrop, house frames, character sheets and shine strip from resources.
     * Image.createImage throws when a resource is missing or unreadable; the empty catch ends the
     * batch at that point, so fields loaded before the failure keep their new images and the rest
     * keep their old values.
     */
    public final void loadMapImages() {
        try {
            background  = Image.createImage("/MAP/bg.png");
            houseFrame1 = Image.createImage("/MAP/HOUSE/f1.png");
            houseFrame2 = Image.createImage("/MAP/HOUSE/f2.png");
            houseFrame3 = Image.createImage("/MAP/HOUSE/f3.png");
            houseFrame4 = Image.createImage("/MAP/HOUSE/f4.png");
            headHouseFrame1  = Image.createImage("/MAP/HOUSE/vh1.png");
            headHouseFrame2  = Image.createImage("/MAP/HOUSE/vh2.png");
            headHouseFrame3  = Image.createImage("/MAP/HOUSE/vh3.png");
            headHouseFrame4  = Image.createImage("/MAP/HOUSE/vh4.png");
            headHouseFrame5  = Image.createImage("/MAP/HOUSE/vh5.png");
            charImage1  = Image.createImage("/MAP/P1/char1.png");
            charImage2  = Image.createImage("/MAP/P1/char2.png");
            shineImage  = Image.createImage("/shine1.png");
        } catch (Exception e) {
        }
    }

    /**
     * Drops the image references so their memory can be reclaimed. Graphics.drawImage throws
     * NullPointerException for a null image, so the load methods must run again before the map is
     * drawn.
     */
    public final void unloadImages() {
        background      = null;
        houseFrame1     = null;
        houseFrame2     = null;
        houseFrame3     = null;
        houseFrame4     = null;
        headHouseFrame1      = null;
        headHouseFrame2      = null;
        headHouseFrame3      = null;
        headHouseFrame4      = null;
        headHouseFrame5      = null;
        overlayFrame1   = null;
        overlayFrame2   = null;
        overlayFrame3   = null;
        overlayFrame4   = null;
        overlayFrame5   = null;
        statueImages[0] = null;
        statueImages[1] = null;
        statueImages[2] = null;
        statueImages[3] = null;
        statueImages[4] = null;
        statueImages[5] = null;
        statueImages[6] = null;
        statueImages[7] = null;
        statueBase      = null;
        statueBaseLit   = null;
        charImage1      = null;
        charImage2      = null;
        shineImage      = null;
        eventImage4     = null;
        eventImage5     = null;
        eventImage6     = null;
        eventImage1     = null;
    }

    /**
     * Loads the overlay frames and the eight statue figures; as with the other loaders, the first
     * failure silently ends the batch.
     */
    public final void loadOverlayImages() {
        try {
            overlayFrame1   = Image.createImage("/MAP/HOUSE/o1.png");
            overlayFrame2   = Image.createImage("/MAP/HOUSE/o2.png");
            overlayFrame3   = Image.createImage("/MAP/HOUSE/o3.png");
            overlayFrame4   = Image.createImage("/MAP/HOUSE/o4.png");
            overlayFrame5   = Image.createImage("/MAP/HOUSE/o5.png");
            statueImages[0] = Image.createImage("/MAP/STATUE/s1.png");
            statueImages[1] = Image.createImage("/MAP/STATUE/s2.png");
            statueImages[2] = Image.createImage("/MAP/STATUE/s3.png");
            statueImages[3] = Image.createImage("/MAP/STATUE/s4.png");
            statueImages[4] = Image.createImage("/MAP/STATUE/s5.png");
            statueImages[5] = Image.createImage("/MAP/STATUE/s6.png");
            statueImages[6] = Image.createImage("/MAP/STATUE/s7.png");
            statueImages[7] = Image.createImage("/MAP/STATUE/s8.png");
        } catch (Exception e) {
        }
    }

    /**
     * Loads the statue bases, road images and event images, with the same silent stop on the first
     * failure.
     */
    public final void loadBaseImages() {
        try {
            statueBase      = Image.createImage("/MAP/STATUE/b1.png");
            statueBaseLit   = Image.createImage("/MAP/STATUE/b2.png");
            road1           = Image.createImage("/MAP/road1.png");
            road2           = Image.createImage("/MAP/road2.png");
            road3           = Image.createImage("/MAP/road3.png");
            road4           = Image.createImage("/MAP/road4.png");
            eventImage4     = Image.createImage("/Event/4.png");
            eventImage5     = Image.createImage("/Event/5.png");
            eventImage6     = Image.createImage("/Event/6.png");
            eventImage1     = Image.createImage("/Event/1.png");
            Image.createImage("/util/cur.png");
        } catch (Exception e) {
        }
    }

   /**
    * Draws one character cell from charImage1 at (x, y - 15), with translations undone before
    * returning. Each call advances the shared animation tick, and frame indexes 4 and up are
    * replaced by the row for the current charStage. The clip is left at the cell, or at full
    * screen if a shine was drawn, so later draws should set their own clip.
    */
   public final void drawCharacter(Graphics g, int frameIndex, int x, int y) {
        // The extra lift of 15, undone at the end, puts the 31-pixel cell 15 pixels above y.
        g.translate(0, -15);
        animTick++;
        if (animTick >= 50) {
            animTick = 0;
        }
        // Ticks 0 to 25 show column 0 and 26 to 49 column 25, so the two phases last 26 and 24
        // calls.
        if (animTick >= 0 && animTick <= 25) {
            animOffset = 0;
        }
        if (animTick >= 26 && animTick <= 50) {
            animOffset = 25;
        }
        g.translate(x, y);
        int effectiveFrame = frameIndex;
        // For example, with charStage 2, frameIndex 5 becomes 6, which is 186 pixels down the
        // sheet.
        if (frameIndex >= 4) {
            switch (charStage) {
                case 0: effectiveFrame = 4; break;
                case 1: effectiveFrame = 5; break;
                case 2: effectiveFrame = 6; break;
                case 3: effectiveFrame = 7; break;
            }
        }
        // Clip is in translated coordinates, so it covers exactly one 25x31 cell at the
        // character's position.
        g.setClip(0, 0, 25, 31);
        // Negative offsets slide the sheet so the chosen column and row land at the cell's origin.
        g.drawImage(charImage1, 0 - animOffset, 0 - frameOffsets[effectiveFrame], 0);
        // drawShine resets the clip to the full screen, so the shine is not cut to the 25-pixel
        // cell.
        if (charEffect1 && (effectiveFrame == 4 || effectiveFrame == 5 || effectiveFrame == 6 || effectiveFrame == 7)) {
            drawShine(g, 0, 0);
        }
        if (charEffect2 && (effectiveFrame == 2 || effectiveFrame == 3)) {
            drawShine(g, 0, 0);
        }
        // Translations are undone in reverse order so the caller's origin is restored.
        g.translate(-x, -y);
        g.translate(0, 15);
    }

    /**
     * Same as drawCharacter but reads charImage2; it shares animTick and animOffset with
     * drawCharacter.
     */
    public final void drawCharacterAlt(Graphics g, int frameIndex, int x, int y) {
        g.translate(0, -15);
        animTick++;
        if (animTick >= 50) {
            animTick = 0;
        }
        if (animTick >= 0 && animTick <= 25) {
            animOffset = 0;
        }
        if (animTick >= 26 && animTick <= 50) {
            animOffset = 25;
        }
        g.translate(x, y);
        int effectiveFrame = frameIndex;
        if (frameIndex >= 4) {
            switch (charStage) {
                case 0: effectiveFrame = 4; break;
                case 1: effectiveFrame = 5; break;
                case 2: effectiveFrame = 6; break;
                case 3: effectiveFrame = 7; break;
            }
        }
        g.setClip(0, 0, 25, 31);
        g.drawImage(charImage2, 0 - animOffset, 0 - frameOffsets[effectiveFrame], 0);
        if (charEffect1 && (effectiveFrame == 4 || effectiveFrame == 5 || effectiveFrame == 6 || effectiveFrame == 7)) {
            drawShine(g, 0, 0);
        }
        if (charEffect2 && (effectiveFrame == 2 || effectiveFrame == 3)) {
            drawShine(g, 0, 0);
        }
        g.translate(-x, -y);
        g.translate(0, 15);
    }

    /**
     * Draws a text page from entries: an optional portrait selected by the page kind, then four
     * text lines. Any exception, such as elementAt throwing ArrayIndexOutOfBoundsException for an
     * index outside entries, ends the drawing silently.
     */
    public final void drawEntryItems(Graphics g, int entryIndex) {
        try {
            TextPage page = (TextPage) entries.elementAt(entryIndex);
            drawY       = 125;
            drawIndex   = 0;
            entryCount  = page.count();
            // Kind -1 means no portrait; kinds 0, 1 and 4 draw one face at (14, 140), kind 2
            // stacks two faces at y 128 and 160, and kind 3 picks face 3 + charStage.
            if (page.kind != -1) {
                switch (page.kind) {
                    case 0:
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        GameData.drawFace(g, 0, 14, 140);
                        break;
                    case 1:
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        GameData.drawFace(g, 1, 14, 140);
                        break;
                    case 2:
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        GameData.drawFace(g, 0, 14, 128);
                        GameData.drawFace(g, 1, 14, 160);
                        break;
                    case 3:
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        if (charStage == 0) {
                            GameData.drawFace(g, 3, 14, 140);
                        } else if (charStage == 1) {
                            GameData.drawFace(g, 4, 14, 140);
                        } else if (charStage == 2) {
                            GameData.drawFace(g, 5, 14, 140);
                        } else if (charStage == 3) {
                            GameData.drawFace(g, 6, 14, 140);
                        }
                        break;
                    case 4:
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        GameData.drawFace(g, 2, 14, 140);
                        break;
                }
            }
            // Always four lines, whatever entryCount says: x 49, y 125, 145, 165 and 185.
            while (drawIndex < 4) {
                TextRenderer.drawText(g, page.getItem(drawIndex), 49, drawY, 0);
                drawY += 20;
                drawIndex++;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws every item of a text page as a line at screen centre, starting at y 125 and stepping
     * 20; for example, three names land at 125, 145 and 165. Exceptions end the drawing silently.
     */
    public final void drawEntryNames(Graphics g, int entryIndex) {
        try {
            TextPage page = (TextPage) entries.elementAt(entryIndex);
            drawY       = 125;
            drawIndex   = 0;
            entryCount  = page.count();
            while (drawIndex < entryCount) {
                TextRenderer.drawText(g, page.getItem(drawIndex), GameCanvas.screenWidth / 2, drawY, 17);
                drawY += 20;
                drawIndex++;
            }
        } catch (Exception e) {
        }
    }

    // Draws one 32x32 frame of the shine strip, picked by shineStep.
    public final void drawShine(Graphics g, int x, int y) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Shifting the strip left by 32 or 64 places the second or third cell under the 32x32
        // clip; for example, shineStep 4 draws the strip at x - 32.
        if (shineStep <= 2) {
            g.setClip(x, y, 32, 32);
            g.drawImage(shineImage, x, y, 0);
        } else if (shineStep <= 4) {
            g.setClip(x, y, 32, 32);
            g.drawImage(shineImage, x - 32, y, 0);
        } else if (shineStep <= 6) {
            g.setClip(x, y, 32, 32);
            g.drawImage(shineImage, x - 64, y, 0);
        }
        // Leaves a full-screen clip behind, so any clip the caller set before is gone after the
        // call.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Paints the backdrop, the open roads and then their shine rows. The backdrop covers the whole
     * screen, so this must be the first map layer drawn in a frame.
     */
    public final void drawRoads(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // An open top road replaces the backdrop with road1 (stage 0) or road3 (stage 1); anchor 3
        // centres the image on the screen.
        if (roadOpen[0] && roadStage[0] == 0) {
            g.drawImage(road1, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);
        } else if (roadOpen[0] && roadStage[0] == 1) {
            g.drawImage(road3, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);
        } else {
            g.drawImage(background, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);
        }
        // Road 2 piece: a window 84x25 at (137, 179) showing road2 shifted up 24, or, once
        // upgraded, a 90x25 window at (123, 175) showing road4 shifted up 35. Anchor 20 is
        // top-left.
        if (roadOpen[1]) {
            if (roadStage[1] == 0) {
                g.translate(137, 179);
                g.setClip(0, 0, 84, 25);
                g.drawImage(road2, 0, -24, 20);
                g.translate(-137, -179);
            } else {
                g.translate(123, 175);
                g.setClip(0, 0, 90, 25);
                g.drawImage(road4, 0, -35, 20);
                g.translate(-123, -175);
            }
        }
        // Road 3 piece: the top band of road2 in a 69x24 window at (34, 195), or of road4 in a
        // 76x35 window at (27, 187) once upgraded.
        if (roadOpen[2]) {
            if (roadStage[2] == 0) {
                g.translate(34, 195);
                g.setClip(0, 0, 69, 24);
                g.drawImage(road2, 0, 0, 20);
                g.translate(-34, -195);
            } else {
                g.translate(27, 187);
                g.setClip(0, 0, 76, 35);
                g.drawImage(road4, 0, 0, 20);
                g.translate(-27, -187);
            }
        }
        // Six shine cells in a column at x 105, y 105 to 265 in steps of 32.
        if (topRoadShine) {
            drawShine(g, 105, 105);
            drawShine(g, 105, 137);
            drawShine(g, 105, 169);
            drawShine(g, 105, 201);
            drawShine(g, 105, 233);
            drawShine(g, 105, 265);
        }
        if (leftRoadShine) {
            drawShine(g, 30, 195);
            drawShine(g, 62, 195);
            drawShine(g, 94, 195);
        }
        // The last step here is 24 rather than 32, so the third cell overlaps the second.
        if (rightRoadShine) {
            drawShine(g, 140, 175);
            drawShine(g, 172, 175);
            drawShine(g, 196, 175);
        }
    }

    /**
     * Draws, in order, the head house and its burst, the two side houses and their shines, the
     * bigStage overlay, the statues, and the statue shines, so later layers cover earlier ones.
     * Each stored y is shifted down 40 when drawn.
     */
    public final void drawHouses(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (built[0]) {
            switch (houseStage[0]) {
                case 1:
                    // Anchor 17 is horizontal centre plus top, so the head house hangs from
                    // (screenWidth / 2, 56).
                    g.drawImage(headHouseFrame1, houseX[0], houseY[0] + 40, 17);
                    break;
                case 2:
                    g.drawImage(headHouseFrame2, houseX[0], houseY[0] + 40, 17);
                    break;
                case 3:
                    g.drawImage(headHouseFrame3, houseX[0], houseY[0] + 40, 17);
                    break;
                case 4:
                    g.drawImage(headHouseFrame4, houseX[0], houseY[0] + 40, 17);
                    break;
                case 5:
                    g.drawImage(headHouseFrame5, houseX[0], houseY[0] + 40, 17);
                    break;
            }
            if (effect1) {
                // The burst area starts 50 left of centre at y 58 and spans 80x60.
                drawEffectBurst(g, houseX[0] - 50, houseY[0] + 42, 80, 60);
            }
        }
        if (built[1]) {
            switch (houseStage[1]) {
                case 1:
                    // Anchor 20 is top-left, so the left house starts at (0, 140).
                    g.drawImage(houseFrame1, houseX[1], houseY[1] + 40, 20);
                    break;
                case 2:
                    g.drawImage(houseFrame2, houseX[1], houseY[1] + 40, 20);
                    break;
                case 3:
                    g.drawImage(houseFrame3, houseX[1], houseY[1] + 40, 20);
                    break;
                case 4:
                    g.drawImage(houseFrame4, houseX[1], houseY[1] + 40, 20);
                    break;
            }
            // Six shines in three columns 24 apart and two rows 24 apart, covering x 0 to 48 and y
            // 140 to 164 from the house origin.
            if (effect2) {
                drawShine(g, houseX[1], houseY[1] + 40);
                drawShine(g, houseX[1], houseY[1] + 40 + 24);
                drawShine(g, houseX[1] + 24, houseY[1] + 40);
                drawShine(g, houseX[1] + 24, houseY[1] + 40 + 24);
                drawShine(g, houseX[1] + 24 + 24, houseY[1] + 40);
                drawShine(g, houseX[1] + 24 + 24, houseY[1] + 40 + 24);
            }
        }
        if (built[2]) {
            // Mirrored copy of the house frames for the right-hand house.
            switch (houseStage[2]) {
                case 1:
                    // Transform 2 is Sprite.TRANS_MIRROR, and anchor 24 (top plus right) puts the
                    // mirrored frame's right edge on the screen edge.
                    g.drawRegion(houseFrame1, 0, 0, houseFrame1.getWidth(), houseFrame1.getHeight(), 2, houseX[2], houseY[2] + 40, 24);
                    break;
                case 2:
                    g.drawRegion(houseFrame2, 0, 0, houseFrame2.getWidth(), houseFrame2.getHeight(), 2, houseX[2], houseY[2] + 40, 24);
                    break;
                case 3:
                    g.drawRegion(houseFrame3, 0, 0, houseFrame3.getWidth(), houseFrame3.getHeight(), 2, houseX[2], houseY[2] + 40, 24);
                    break;
                case 4:
                    g.drawRegion(houseFrame4, 0, 0, houseFrame4.getWidth(), houseFrame4.getHeight(), 2, houseX[2], houseY[2] + 40, 24);
                    break;
            }
            if (effect3) {
                // The same 3x2 shine grid, started 75 left of the right edge so it lies over the
                // mirrored house.
                drawShine(g, houseX[2] - 75, houseY[2] + 40);
                drawShine(g, houseX[2] - 75, houseY[2] + 40 + 24);
                drawShine(g, houseX[2] - 75 + 24, houseY[2] + 40);
                drawShine(g, houseX[2] - 75 + 24, houseY[2] + 40 + 24);
                drawShine(g, houseX[2] - 75 + 24 + 24, houseY[2] + 40);
                drawShine(g, houseX[2] - 75 + 24 + 24, houseY[2] + 40 + 24);
            }
        }
        switch (bigStage) {
            case 1:
                // Anchor 33 (horizontal centre plus bottom) puts the overlay's bottom at y 86,
                // centred under the head house.
                g.drawImage(overlayFrame1, houseX[0], houseY[0] + 70, 33);
                break;
            case 2:
                g.drawImage(overlayFrame2, houseX[0], houseY[0] + 70, 33);
                break;
            case 3:
                g.drawImage(overlayFrame3, houseX[0], houseY[0] + 70, 33);
                break;
            case 4:
                g.drawImage(overlayFrame4, houseX[0], houseY[0] + 70, 33);
                break;
            case 5:
                g.drawImage(overlayFrame5, houseX[0], houseY[0] + 70, 33);
                break;
        }
        if (effect4) {
            // Four shines 24 apart starting 45 left of the head house centre, at y 61.
            drawShine(g, houseX[0] - 45, houseY[0] + 45);
            drawShine(g, houseX[0] - 45 + 24, houseY[0] + 45);
            drawShine(g, houseX[0] - 45 + 24 + 24, houseY[0] + 45);
            drawShine(g, houseX[0] - 45 + 24 + 24 + 24, houseY[0] + 45);
        }
        // An unfought statue shows only its plain base; a fought one shows its base, lit at stage
        // 2, with the figure bottom-centred 16 right and 4 below the base top. For example, statue
        // 0 has its base at (10, 200) and its figure's bottom centre at (26, 204).
        for (int i = 0; i <= fought.length - 1; i++) {
            if (fought[i]) {
                if (statueStage[i] == 1) {
                    g.drawImage(statueBase, statueX[i], statueY[i] + 40, 0);
                    g.drawImage(statueImages[i], statueX[i] + 16, statueY[i] + 40 + 4, 33);
                } else if (statueStage[i] == 2) {
                    g.drawImage(statueBaseLit, statueX[i], statueY[i] + 40, 0);
                    g.drawImage(statueImages[i], statueX[i] + 16, statueY[i] + 40 + 4, 33);
                }
            } else {
                g.drawImage(statueBase, statueX[i], statueY[i] + 40, 0);
            }
        }
        if (fought[2]) {
            if (statueStage[2] == 1) {
                g.drawImage(statueBase, statueX[2], statueY[2] + 40, 0);
                g.drawImage(statueImages[2], statueX[2] + 16, statueY[2] + 40 + 4, 33);
            } else if (statueStage[2] == 2) {
                g.drawImage(statueBaseLit, statueX[2], statueY[2] + 40, 0);
                g.drawImage(statueImages[2], statueX[2] + 16, statueY[2] + 40 + 4, 33);
            }
        } else {
            g.drawImage(statueBase, statueX[2], statueY[2] + 40, 0);
        }
        if (fought[3]) {
            if (statueStage[3] == 1) {
                g.drawImage(statueBase, statueX[3], statueY[3] + 40, 0);
                g.drawImage(statueImages[3], statueX[3] + 16, statueY[3] + 40 + 4, 33);
            } else if (statueStage[3] == 2) {
                g.drawImage(statueBaseLit, statueX[3], statueY[3] + 40, 0);
                g.drawImage(statueImages[3], statueX[3] + 16, statueY[3] + 40 + 4, 33);
            }
        } else {
            g.drawImage(statueBase, statueX[3], statueY[3] + 40, 0);
        }
        // Shines come after all statues so they sit on top; statueHit places two cells at statueY
        // - 4 and statueY + 20, and statueFlash one on the base.
        for (int i = 0; i <= fought.length - 1; i++) {
            if (fought[i]) {
                if (statueHit[i]) {
                    drawShine(g, statueX[i], statueY[i] - 54 + 50);
                    drawShine(g, statueX[i], statueY[i] - 54 + 50 + 24);
                }
                if (statueFlash[i]) {
                    drawShine(g, statueX[i], statueY[i] + 40);
                }
            }
        }
    }

     /**
      * Scatters four shine cells along one edge of an area, chosen by layout: 0 left, 1 right, 2
      * top, 3 bottom. Cells sit at quarter steps along the edge with small offsets across it. For
      * example, from drawHouses with houseY[0] = 16 and layout 0, originY is 58, areaH is 60, and
      * the cells land at y 58, 73, 88 and 103, at x offsets +5, -10, +10 and -7.
      */
     private void drawEffectBurst(Graphics g, int originX, int originY, int areaW, int areaH) {
        switch (layout) {
            case 0:
                drawShine(g, originX + 5, originY);
                // The multiplication runs before the division, so areaH * 1 / 4 with areaH 60
                // gives 15.
                drawShine(g, originX - 10, originY + areaH * 1 / 4);
                drawShine(g, originX + 10, originY + areaH * 2 / 4);
                drawShine(g, originX - 7, originY + areaH * 3 / 4);
                break;
            case 1:
                drawShine(g, originX + areaW + 5, originY);
                drawShine(g, originX + areaW - 10, originY + areaH * 1 / 4);
                drawShine(g, originX + areaW + 10, originY + areaH * 2 / 4);
                drawShine(g, originX + areaW - 7, originY + areaH * 3 / 4);
                break;
            case 2:
                drawShine(g, originX, originY + 5);
                drawShine(g, originX + areaW * 1 / 4, originY - 10);
                drawShine(g, originX + areaW * 2 / 4, originY + 10);
                drawShine(g, originX + areaW * 3 / 4, originY - 7);
                break;
            case 3:
                drawShine(g, originX, originY + areaH + 5);
                drawShine(g, originX + areaW * 1 / 4, originY + areaH - 10);
                drawShine(g, originX + areaW * 2 / 4, originY + areaH + 10);
                drawShine(g, originX + areaW * 3 / 4, originY + areaH - 7);
                break;
        }
    }
}
