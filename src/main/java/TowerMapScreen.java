/*
 * Drives a node map screen: it keeps ownership, attack and intro flags for ten map nodes, turns
 * key presses into map moves, menu choices and story pages, and paints the map with whichever menu
 * or dialog is active. processKey and paint share menuState, menuCursor, selectedTower, pageIndex
 * and dialogPages; processKey changes them and the next paint draws from them. A story starts by
 * setting game.mode, calling game.loadStory() and taking game.itemList as dialogPages, and when
 * its last page is confirmed the next state is chosen from that same game.mode. Leaving the map
 * sets game.nextState and game.stateB, usually after saving through GameCanvas.writeRecord. The
 * static images must be loaded by loadTileImages and loadMapImages before paint runs, because
 * paint and the draw helpers use them directly.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All map state lives in public instance fields, while the image slots are static and shared by
 * every instance.
 */
public final class TowerMapScreen {

    // ── Constants ──────────────────────────────────────────────────────────────
    private static final int TOWER_VILLAGE         = 0;
    /**
     * Index constants into the ten-entry per-node arrays; processKey walks nodes 0..9 as a chain,
     * and tryStartBattle never rolls an attack on 0 or 9.
     */
    private static final int TOWER_DOG       = 1;
    private static final int TOWER_DESERT       = 2;
    private static final int TOWER_SUNRISE        = 3;
    private static final int TOWER_QUENCH         = 4;
    private static final int TOWER_POWER       = 5;
    private static final int TOWER_DISCIPLINE   = 6;
    private static final int TOWER_WORLD      = 7;
    private static final int TOWER_REVIVAL    = 8;
    private static final int TOWER_STARS   = 9;

    // Selection modes
    private static final int MODE_HOME            = 0;
    /**
     * menuState takes these values 0..6, and processKey and paint also use the raw values 10..16
     * for story pages and the battle confirm menu.
     */
    private static final int MODE_TREASURE_PROMPT   = 1;
    private static final int MODE_BATTLE_PROMPT     = 2;
    /**
     * Offered instead of the treasure prompt on an owned node other than 9 once isAllCleared
     * holds.
     */
    private static final int MODE_SELECT_GAME  = 3;
    /**
     * Reached when node 9's story (menuState 13) finishes, which writes the literal 4.
     */
    private static final int MODE_SELECT_LANE     = 4;
    /**
     * Opened by confirming a node that is under attack, or when the mode 13 attack story reaches
     * its last page.
     */
    private static final int MODE_BATTLE_MENU            = 5;
    private static final int MODE_CANCEL_CONFIRM  = 6;
    /**
     * Value 10 is the general story-page state: on its last page processKey picks the next state
     * from game.mode (10, 101 or 16 lead to MODE_BATTLE_PROMPT, 13 to MODE_BATTLE_MENU, 18 to
     * MODE_TREASURE_PROMPT, anything else home).
     */
    private static final int SUBMODE_TIPS_READ    = 10;

    // Walk animation frame range
    private static final int   MAX_ANIM            = 10;

    // ANIM threshold MAX_ANIM/2
    private static final int   ANIM_MID            = MAX_ANIM / 2;

    // ── Runtime state ──────────────────────────────────────────────────────────

    // Ownership of each node index 0..9 (0 = owned by the player, -1 = not)
    public int[] towerStates = { 0, 0, 0, -1, -1, -1, -1, -1, -1, -1 };

    // Set while the node is under attack
    public boolean[] inBattle = new boolean[10];

    // Attack counter per node, cycles between 1 and 2
    public int[] battleMode = new int[10];

    // Story hint state per node
    public int[] introStage = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };

    public int eventState = 0;

    // Selectable flags for each node
    public boolean[] enabled = { false, true, true, true, true, true, true, true, true, true };

    // Set once the node has been given up
    public boolean[] captured = new boolean[10];

    public TextRenderer owner;

    // Random number source
    private static Random random = new Random();

    // ── Map positions (x,y) for each node index 0..9 ──────────────────────────
    private int[][] towerPositions = {
        { 187, 128 },
        { 140, 138 },
        { 168,  95 },
        { 116, 124 },
        {  70, 139 },
        {  87,  62 },
        {  26, 132 },
        {  49, 112 },
        {  45, 159 },
        { 194, 171 }
    };

    // Label for each node index
    private String[] towerNames = {
        "\u6751\u843d",                           // 0  村落
        "\u5fe0\u72ac\u4e4b\u5854",               // 1  忠犬之塔
        "\u5927\u6f20\u4e4b\u5854",               // 2  大漠之塔
        "\u65e5\u51fa\u4e4b\u5854",               // 3  日出之塔
        "\u6b62\u71c3\u4e4b\u5854",               // 4  止燃之塔
        "\u529b\u91cf\u4e4b\u5854",               // 5  力量之塔
        "\u6212\u5f8b\u4e4b\u5854",               // 6  戒律之塔
        "\u4e16\u754c\u4e4b\u5854",               // 7  世界之塔
        "\u590d\u6d3b\u4e4b\u5854",               // 8  复活之塔
        "\u7fa4\u661f\u4e4b\u5854(\u65e0\u9650)", // 9  群星之塔(无限)
        "\u7fa4\u661f\u4e4b\u5854(\u65e0\u9650)", // 10 群星之塔(无限)
        "\u7fa4\u661f\u4e4b\u5854(\u65e0\u9650)", // 11 群星之塔(无限)
        "\u8bad\u7ec3\u4e4b\u5854"                // 12 训练之塔
    };

    // Short tower names
    public String[] shortNames = {
        "\u5fe0\u72ac",   // 忠犬
        "\u5927\u6f20",   // 大漠
        "\u65e5\u51fa",   // 日出
        "\u6b62\u71c3",   // 止燃
        "\u529b\u91cf",   // 力量
        "\u6212\u5f8b",   // 戒律
        "\u4e16\u754c",   // 世界
        "\u590d\u6d3b"    // 复活
    };

    // Short names, one per tower
    public String[] bossNames = {
        "\u5fe0\u72ac",   // 忠犬
        "\u6cd5\u8001",   // 法老
        "\u7ea2\u65e5",   // 红日
        "\u5c0f\u7ae5",   // 小童
        "\u5065\u7f8e",   // 健美
        "\u9a91\u58eb",   // 骑士
        "\u5730\u7403",   // 地球
        "\u6469\u827e"    // 摩艾
    };

    // ── Static asset slots (loaded once, shared by all code) ───────────────────
    public static Image imgMapBg;
    /**
     * Drawn for a node whose towerStates entry is 0; imgEnemyFlag is drawn for every other value.
     */
    public static Image imgPlayerFlag;
    public static Image imgEnemyFlag;
    /**
     * Slot i is filled from file m(i+1), so slots 0..9 read m1..m10, and paint draws one per node
     * at towerPositions.
     */
    public static Image[] imgTowers = new Image[10];
    /**
     * Sprite sheet cut into 25x31 cells by drawCharacter, the column picked by walk frame and the
     * row by state.
     */
    public static Image imgPlayerSprite;
    /**
     * Top, middle and bottom slices stitched by drawPanel; they are loaded by loadTileImages, not
     * loadMapImages, and releaseMapImages leaves them set.
     */
    public static Image imgPanelTop;
    public static Image imgPanelMiddle;
    public static Image imgPanelBottom;
    /**
     * Centred at (screenWidth/2, 252) under the selected node's name while that node is not under
     * attack.
     */
    public static Image imgInfoPanel;
    public static Image imgLabel;
    /**
     * Backing box at (15, 238) for the ownership flag shown when node 1..9 is selected.
     */
    public static Image imgWhitePanel;

    // Tower face image sheet
    public static Image imgTowerFace;

    /**
     * Host canvas: supplies progress data, story loading (mode, loadStory, itemList), cursorImage,
     * the soft labels, state-change fields and the save serializer.
     */
    public GameCanvas game;

    // Current selection mode
    public int menuState = 0;

    // Which entry the cursor is on inside menus
    public int menuCursor = 0;

    // ── Menu strings ───────────────────────────────────────────────────────────
    public String[] treasurePrompt = {
        "\u4f60\u60f3\u5f00\u59cb\u77f3\u5854",  // 你想开始石塔
        "\u63a2\u5b9d\u5417?",                   // 探宝吗?
        "\u662f",                                // 是
        "\u5426"                                 // 否
    };

    // Currently selected node index
    public int selectedTower = 0;

    /**
     * Also drawn for menuState 16 with the same two-option layout; there cursor 0 plays the
     * pre-battle story and cursor 1 gives up the node.
     */
    public String[] battlePrompt = {
        "\u4f60\u60f3\u8fdb\u884c\u77f3\u5854",  // 你想进行石塔
        "\u5bf9\u6218\u5417\uff1f",              // 对战吗？
        "\u662f",                                // 是
        "\u5426"                                 // 否
    };

    /**
     * Options for MODE_SELECT_GAME: cursor 0 sets game.battleResult to 1000 and cursor 1 sets it
     * to 2000 before leaving for state 15.
     */
    public String[] modeItems = {
        "\u77f3\u5854\u63a2\u5b9d",      // 石塔探宝
        "\u77f3\u5854\u5bf9\u6218"        // 石塔对战
    };

    /**
     * Options for MODE_SELECT_LANE: cursor 0, 1 and 2 set game.rowCount to 3, 4 and 5 and
     * selectedTower to 9, 10 and 11.
     */
    public String[] columnItems = {
        "3 \u5217",  // 3 列
        "4 \u5217",  // 4 列
        "5 \u5217"   // 5 列
    };

    /**
     * Options for MODE_BATTLE_MENU: cursor 0 opens menuState 16 and cursor 1 opens
     * MODE_CANCEL_CONFIRM.
     */
    public String[] battleItems = {
        "\u5f00\u59cb\u5bf9\u6218",   // 开始对战
        "\u6295\u964d"                // 投降
    };

    /**
     * Entry 0 is a title row; paint shifts the highlight down one row, so cursor 0 marks entry 1
     * and cursor 1 marks entry 2, and processKey gives the node up only on cursor 1.
     */
    public String[] surrenderItems = {
        "\u662f\u5426\u6295\u964d?",  // 是否投降?
        "\u5426",                     // 否
        "\u662f"                      // 是
    };

    // ── Per-tower configuration tables ─────────────────────────────────────────
    public int[] hoverLimits = {
        100, 100, 120, 150, 170, 200, 220, 250, 0, 0, 0, 0
    };

    /**
     * Entries 9, 10 and 11 hold 3, 4 and 5, the same values processKey puts in game.rowCount when
     * the lane menu sets selectedTower to 9, 10 or 11.
     */
    public int[] towerLines = {
        3, 3, 4, 3, 5, 3, 4, 5, 3, 4, 5, 3
    };

    /**
     * Twelve entries indexed by selectedTower, which can reach 10 and 11 only through the lane
     * menu.
     */
    public int[] eventChances = {
        0, 10, 0, 15, 10, 20, 15, 20, 15, 15, 15, 0
    };

    /**
     * The reward tables hold fifteen entries; indices 0..10 line up with the twelve-entry tables
     * around them and indices 11..14 are zero in every reward table.
     */
    public int[] hammerRewards = {
        35, 10, 25, 20, 50, 15, 15, 20, 15, 15, 15, 0, 0, 0, 0
    };

    public int[] torchRewards = {
        10, 55, 10, 30, 15, 35, 20, 10, 15, 15, 15, 0, 0, 0, 0
    };

    public int[] bombRewards = {
        20, 25, 10, 35, 15, 20, 10, 45, 15, 15, 10, 0, 0, 0, 0
    };

    public int[] brickRewards = {
        30, 5, 50, 10, 10, 20, 40, 10, 15, 15, 15, 0, 0, 0, 0
    };

    public int[] monkeyRewards = {
        5, 0, 5, 0, 10, 0, 10, 5, 10, 10, 15, 0, 0, 0, 0
    };

    public int[] lizardRewards = {
        0, 5, 0, 5, 0, 10, 5, 10, 10, 10, 10, 0, 0, 0, 0
    };

    /**
     * Non-zero only at indices 8, 9 and 10, each holding 20.
     */
    public int[] mammothRewards = {
        0, 0, 0, 0, 0, 0, 0, 0, 20, 20, 20, 0, 0, 0, 0
    };

    // bannerWeights, rightWeights and leftWeights add up to 100 for each tower
    public int[] bannerWeights = {
        100, 85, 75, 20, 0, 35, 50, 40, 40, 40, 40, 0
    };

    /**
     * Column by column the three weight tables sum to 100 for indices 0..10, for example index 5
     * gives 35 + 30 + 35 and index 3 gives 20 + 0 + 80, while index 11 is 0 in all three.
     */
    public int[] rightWeights = {
        0, 15, 25, 0, 100, 30, 50, 45, 45, 45, 45, 0
    };

    public int[] leftWeights = {
        0, 0, 0, 80, 0, 35, 0, 15, 15, 15, 15, 0
    };

    public int[] colorCounts = {
        4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 3
    };

    public boolean[] specialAllowed = {
        false, true, true, true, true, true, true, true, true, true, true, true
    };

    /**
     * False only at indices 0 and 11; specialAllowed differs from it only at 11, and blastAllowed
     * is true at 3 and at 5..10.
     */
    public boolean[] winnable = {
        false, true, true, true, true, true, true, true, true, true, true, false
    };

    public boolean[] blastAllowed = {
        false, false, false, true, false, true, true, true, true, true, true, false
    };

    public int[] goldReward = {
        500, 500, 1000, 500, 1500, 500, 1000, 1500, 1500, 1500, 1500, 500
    };

    public int[] goalScores = {
        1500, 1500, 1000, 1500, 500, 1500, 1000, 500, 1500, 1000, 500, 1500
    };

    /**
     * Each skillMin entry is at most the matching skillMax entry, and indices 8..10 pin both to
     * 100.
     */
    public int[] skillMin = {
        40, 40, 40, 60, 60, 60, 80, 80, 100, 100, 100, 40
    };

    public int[] skillMax = {
        60, 60, 60, 80, 80, 80, 100, 100, 100, 100, 100, 60
    };

    // ── Screen / UI state ──────────────────────────────────────────────────────
    public Vector dialogPages;  // pages of the current story
    /**
     * Reset to 0 whenever a story is loaded; up keys lower it and down or confirm keys raise it,
     * stopping at 0 and at dialogPages.size() - 1.
     */
    public int pageIndex = 0;   // current page index in dialogPages
    /**
     * Restarted at 125 for each page by drawPage and raised 20 per line; paint translates by 70,
     * so the first line lands at screen y 195.
     */
    public int drawY;           // Y position while drawing dialog lines
    public int lineIndex;       // index of line being drawn within current page
    public int lineCount;       // total lines contained in current page

    // Node that came under attack
    public int attackedTower;

    // Set to 1 once the attack story for the current node has started
    public int battleTriggered = 0;

    // Last random value
    public int lastRandom;

    // ── Lifecycle ──────────────────────────────────────────────────────────────

    public TowerMapScreen(GameCanvas game, TextRenderer owner) {
        // Only the two references are kept; the images come from the static loaders, which must
        // have run before paint.
        this.owner = owner;
        this.game = game;
    }

    // ── Dialog helpers ─────────────────────────────────────────────────────────

    private void drawPage(Graphics g, int page) {
        // Fetches page number page from dialogPages, draws its portrait, then each text line at x
        // 49 from y 125 (before the caller's translate); any exception, such as an index past the
        // end or a null dialogPages, ends drawing silently with whatever was already drawn.
        try {
            // Elements must be DialogPage objects; anything else throws ClassCastException, which
            // the catch below swallows.
            DialogPage msg = (DialogPage) dialogPages.elementAt(page);
            drawY = 125;
            lineIndex = 0;
            lineCount = msg.lineCount();

            // Draw face portrait based on the page's face id
            if (msg.faceId != -1) {
                // Portraits go at x 14, which drawFace moves to 11; case 2 stacks cells 0 and 1 at
                // y 128 and 160, 32 px apart.
                switch (msg.faceId) {
                case 0:
                    // The clip is reset first so a clip left by earlier drawing does not cut the
                    // portrait; drawFace sets its own 31x31 clip.
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    drawFace(g, 0, 14, 140);
                    break;
                case 1:
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    drawFace(g, 1, 14, 140);
                    break;
                case 2:
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    drawFace(g, 0, 14, 128);
                    drawFace(g, 1, 14, 160);
                    break;
                case 3:
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // The portrait cell is 3 + heroIndex: hero 0 uses cell 3 and hero 3 uses cell
                    // 6, while any other heroIndex draws nothing.
                    if (game.progress.heroIndex == 0) {
                        drawFace(g, 3, 14, 140);
                    } else if (game.progress.heroIndex == 1) {
                        drawFace(g, 4, 14, 140);
                    } else if (game.progress.heroIndex == 2) {
                        drawFace(g, 5, 14, 140);
                    } else if (game.progress.heroIndex == 3) {
                        drawFace(g, 6, 14, 140);
                    }
                    break;
                case 4:
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    drawFace(g, 2, 14, 140);
                    break;
                default:
                    break;
                }
            }

            // Draw all text lines vertically
            while (lineIndex < lineCount) {
                // Line n is drawn at drawY = 125 + 20n, so a three-line page uses 125, 145 and
                // 165.
                TextRenderer.drawString(g, msg.line(lineIndex), 49, drawY, 0);
                drawY += 20;
                lineIndex++;
            }
        } catch (Exception e) {}
    }

    // -- All towers 1..8 owned and towers 1..7 cleared?
    public final boolean isAllCleared() {
        // Gates node 9: reaching it from node 0 or 8, and swapping the treasure prompt for
        // MODE_SELECT_GAME; while it holds, map moves roll no attacks and giving up a node plays
        // no story.
        return towerStates[TOWER_DOG] == 0
            && towerStates[TOWER_DESERT] == 0
            && towerStates[TOWER_SUNRISE] == 0
            && towerStates[TOWER_QUENCH] == 0
            && towerStates[TOWER_POWER] == 0
            && towerStates[TOWER_DISCIPLINE] == 0
            && towerStates[TOWER_WORLD] == 0
            && towerStates[TOWER_REVIVAL] == 0
            && game.progress.gameData2[TOWER_DOG]
            && game.progress.gameData2[TOWER_DESERT]
            && game.progress.gameData2[TOWER_SUNRISE]
            && game.progress.gameData2[TOWER_QUENCH]
            && game.progress.gameData2[TOWER_POWER]
            && game.progress.gameData2[TOWER_DISCIPLINE]
            && game.progress.gameData2[TOWER_WORLD];
    }

    // ── Only the home node owned ───────────────────────────────────────────────

    private boolean isOnlyFirstOpen() {
        // True only when node 0 is owned and nodes 1..9 all hold -1; the starting towerStates,
        // with nodes 0..2 owned, make it false. tryStartBattle rolls no attack while it holds.
        return towerStates[TOWER_VILLAGE] == 0
            && towerStates[TOWER_DOG] == -1
            && towerStates[TOWER_DESERT] == -1
            && towerStates[TOWER_SUNRISE] == -1
            && towerStates[TOWER_QUENCH] == -1
            && towerStates[TOWER_POWER] == -1
            && towerStates[TOWER_DISCIPLINE] == -1
            && towerStates[TOWER_WORLD] == -1
            && towerStates[TOWER_REVIVAL] == -1
            && towerStates[TOWER_STARS] == -1;
    }

    // ── Static image loaders ───────────────────────────────────────────────────

    public static void loadTileImages() {
        // A failing load stops at that image and is not reported, leaving later slots as they
        // were; drawPanel and drawFace need these images, so this must succeed before any menu or
        // portrait is painted.
        try {
            imgPanelTop = Image.createImage("/util/bg11.png");
            imgPanelMiddle = Image.createImage("/util/bg12.png");
            imgPanelBottom = Image.createImage("/util/bg13.png");
            imgTowerFace = Image.createImage("/util/face.png");
        } catch (Exception e) {}
    }

    /**
     * Loads the map background, both flags, ten tower images, the player sprite and the info-panel
     * images; a failing file stops loading there, leaving later slots as they were.
     */
    public static void loadMapImages() {
        try {
            imgMapBg = Image.createImage("/WM/bg.png");
            imgPlayerFlag = Image.createImage("/WM/f1.png");
            imgEnemyFlag = Image.createImage("/WM/f2.png");
            // i runs from 0 to 9, reading m1 to m10.
            for (int i = 0; i <= 9; i++) {
                imgTowers[i] = Image.createImage("/WM/m" + (i + 1) + ".png");
            }
            imgPlayerSprite = Image.createImage("/MAP/P1/char1.png");
            imgInfoPanel = Image.createImage("/util/bg14.png");
            imgLabel = Image.createImage("/util/label.png");
            imgWhitePanel = Image.createImage("/util/white.png");
        } catch (Exception e) {}
    }

    /**
     * Drops the references set by loadMapImages so they can be reclaimed; the panel slices and
     * face sheet from loadTileImages stay set, so paint must not run again until loadMapImages has
     * been called.
     */
    public static void releaseMapImages() {
        imgMapBg = null;
        imgPlayerFlag = null;
        imgEnemyFlag = null;
        int i = 0;
        while (i <= 9) {
            imgTowers[i] = null;
            i++;
        }
        imgPlayerSprite = null;
        imgInfoPanel = null;
        imgLabel = null;
        imgWhitePanel = null;
    }

    // ── Enemy attack on the selected node ──────────────────────────────────────

    private void tryStartBattle() {
        // Does nothing when the node is already under attack or when entry selectedTower - 1 of
        // progress.towerOpened or progress.gameData2 is false; selectedTower must be at least 1 or
        // the index -1 throws, and processKey calls this only with selectedTower > 0.
        if (!inBattle[selectedTower] && game.progress.towerOpened[selectedTower - 1] && game.progress.gameData2[selectedTower - 1]) {
            // Only nodes 1..8 roll for an attack; for node 9 inBattle stays false, so the story
            // block below does not run.
            if (selectedTower != TOWER_VILLAGE && selectedTower != TOWER_STARS) {
                // Rolls only for a node the player owns while isOnlyFirstOpen is false; every
                // other case clears inBattle.
                if (!isOnlyFirstOpen() && towerStates[selectedTower] == 0) {
                    // randomRange(1, 100) returns 1..99 (value % 99 + 1), so roll <= 10 succeeds
                    // on 10 of the 99 values, roughly one qualifying move in ten.
                    int roll = randomRange(1, 100);
                    inBattle[selectedTower] = roll <= 10;
                    if (inBattle[selectedTower]) {
                        battleTriggered = 0;
                        // The node is lost at once: its state turns -1, and battleTriggered is
                        // cleared so the attack story below plays.
                        towerStates[selectedTower] = -1;
                    }
                } else {
                    inBattle[selectedTower] = false;
                }
            }

            // True only right after a successful roll, because the method skips everything when
            // inBattle was already set; battleTriggered = 1 then marks the story as started for
            // this attack.
            if (inBattle[selectedTower] && battleTriggered == 0) {
                System.out.println("playerselect: " + selectedTower);
                attackedTower = selectedTower;
                inBattle[attackedTower] = true;
                menuState = SUBMODE_TIPS_READ;
                // dialogPages is cleared before loadStory and refilled from game.itemList after
                // it, the same order every story start in this class uses.
                dialogPages = null;
                // Mode 13 is tested again when this story's last page is confirmed in menuState
                // 10, which opens MODE_BATTLE_MENU.
                game.mode = 13;
                game.loadStory();
                pageIndex = 0;
                dialogPages = game.itemList;
                battleTriggered = 1;
            }
        }
    }

    // ── Random helpers ───────────────────────────────────────────────────────────

    private int randomRange(int min, int max) {
        // Returns min + (abs value % (max - min)), so results run from min to max - 1; max must
        // exceed min, since max == min divides by zero. The raw value is kept in lastRandom.
        lastRandom = Math.abs(random.nextInt());
        return (lastRandom % (max - min)) + min;
    }

    /**
     * Returns 0..max-1 for positive max: Java's remainder keeps the sign of nextInt(), so negative
     * results are negated; max of 0 throws ArithmeticException.
     */
    public static int randomBelow(int max) {
        int r = random.nextInt() % max;
        return (r < 0) ? -r : r;
    }

    // ── Input handling ──────────────────────────────────────────────────────────

    public final void processKey(int key) {
        // Key values 1, 2, 5, 6 and 8 equal the MIDP Canvas game actions UP, LEFT, RIGHT, DOWN and
        // FIRE, and 50, 53 and 56 equal the key codes of digits 2, 5 and 8. -5, 8 and 53 confirm,
        // -2, 6 and 56 go down, -1, 1 and 50 go up, and 100 goes back. MODE_HOME handles confirm
        // and then map movement; every other menuState uses the second switch.
        if (menuState == MODE_HOME) {
            switch (key) {
            // Confirm on the map: a node not under attack opens its menu or story, and a node
            // under attack opens MODE_BATTLE_MENU.
            case -5:
            case 8:
            case 53:
                if (!inBattle[selectedTower]) {
                    // Node 0 leaves the map for another game state (nextState 2, stateB 5) instead
                    // of opening a menu.
                    if (selectedTower == TOWER_VILLAGE) {
                        game.menuIndex = 0;
                        game.nextState = 2;
                        game.stateB = 5;
                        game.loadTips();
                        game.checkUpgrades();
                        break;
                    }
                    if (towerStates[selectedTower] == 0) {
                        // With every tower cleared, owned nodes other than 9 offer
                        // MODE_SELECT_GAME instead of the treasure prompt; the soft label is set
                        // here and again by paint while that menu shows.
                        if (isAllCleared() && selectedTower != TOWER_STARS) {
                            game.setMessages("\u8fd4\u56de", "");
                            menuState = MODE_SELECT_GAME;
                            menuCursor = 0;
                            break;
                        }
                        // Node 9 first plays story mode 12 in menuState 13, and confirming its
                        // last page opens the lane menu.
                        if (selectedTower == TOWER_STARS) {
                            menuState = 13;
                            dialogPages = null;
                            game.mode = 12;
                            game.loadStory();
                            pageIndex = 0;
                            dialogPages = game.itemList;
                            break;
                        }
                        System.out.println("Press Here Break");
                        menuState = MODE_TREASURE_PROMPT;
                        menuCursor = 0;
                        break;
                    }
                    // A node not owned plays an intro story whose stage is read from introStage[1]
                    // whichever node is selected: stage 1 plays mode 10 and moves to 2, and later
                    // visits play mode 101; both end in MODE_BATTLE_PROMPT.
                    if (towerStates[selectedTower] == -1) {
                        if (introStage[1] == 1) {
                            dialogPages = null;
                            game.mode = 10;
                            game.loadStory();
                            menuState = 10;
                            pageIndex = 0;
                            dialogPages = game.itemList;
                            introStage[1] = 2;
                        } else if (introStage[1] == 2) {
                            dialogPages = null;
                            game.mode = 101;
                            game.loadStory();
                            menuState = 10;
                            pageIndex = 0;
                            dialogPages = game.itemList;
                            introStage[1] = 2;
                        }
                        if (selectedTower != TOWER_VILLAGE && selectedTower != TOWER_STARS) {
                            if (inBattle[selectedTower]) {
                                if (battleMode[selectedTower] == 0) {
                                    battleMode[selectedTower] = 1;
                                } else if (battleMode[selectedTower] == 1) {
                                    battleMode[selectedTower] = 2;
                                } else if (battleMode[selectedTower] == 2) {
                                    battleMode[selectedTower] = 1;
                                }
                            }
                            // A node that was given up (captured set and still enabled) swaps the
                            // intro for story mode 16, which also ends in MODE_BATTLE_PROMPT.
                            if (towerStates[selectedTower] == -1 && enabled[selectedTower] && captured[selectedTower]) {
                                dialogPages = null;
                                game.mode = 16;
                                game.loadStory();
                                menuState = 10;
                                pageIndex = 0;
                                dialogPages = game.itemList;
                            }
                        }
                    }
                    break;
                }
                // Reached only for a node under attack, because every other confirm path breaks
                // above.
                if (inBattle[selectedTower]) {
                    menuState = MODE_BATTLE_MENU;
                    menuCursor = 0;
                }
                break;
            default:
                break;
            }

            // Move between map nodes
            switch (selectedTower) {
            // Key 2 steps from node n to n + 1 and key 5 back to n - 1, with node 9 wrapping
            // forward to 0 and node 0 reaching 9 through key 5 once isAllCleared holds; key 1 on
            // node 0 jumps to 8 only when GameCanvas.allowJump is set.
            case 0:
                switch (key) {
                case 1:
                    if (GameCanvas.allowJump) {
                        selectedTower = TOWER_REVIVAL;
                    }
                    break;
                case 2:
                    selectedTower = TOWER_DOG;
                    break;
                case 5:
                    if (isAllCleared()) {
                        selectedTower = TOWER_STARS;
                    }
                    break;
                default:
                    break;
                }
                break;
            // For nodes 1..7 the forward step needs entry n - 1 of both towerOpened and gameData2;
            // with towerOpened set but gameData2 clear, story mode 19 plays instead and returns
            // home, and the cursor stays. For example node 3 reaches 4 only when index 2 of both
            // arrays is true.
            case 1:
                switch (key) {
                case 2:
                    if (game.progress.towerOpened[TOWER_VILLAGE] && game.progress.gameData2[TOWER_VILLAGE]) {
                        selectedTower = TOWER_DESERT;
                    } else if (game.progress.towerOpened[TOWER_VILLAGE] && !game.progress.gameData2[TOWER_VILLAGE]) {
                        dialogPages = null;
                        game.mode = 19;
                        game.loadStory();
                        menuState = 10;
                        pageIndex = 0;
                        dialogPages = game.itemList;
                    }
                    break;
                case 5:
                    selectedTower = TOWER_VILLAGE;
                    break;
                default:
                    break;
                }
                break;
            case 2:
                switch (key) {
                case 2:
                    if (game.progress.towerOpened[TOWER_DOG] && game.progress.gameData2[TOWER_DOG]) {
                        selectedTower = TOWER_SUNRISE;
                    } else if (game.progress.towerOpened[TOWER_DOG] && !game.progress.gameData2[TOWER_DOG]) {
                        dialogPages = null;
                        game.mode = 19;
                        game.loadStory();
                        menuState = 10;
                        pageIndex = 0;
                        dialogPages = game.itemList;
                    }
                    break;
                case 5:
                    selectedTower = TOWER_DOG;
                    break;
                default:
                    break;
                }
                break;
            case 3:
                switch (key) {
                case 2:
                    if (game.progress.towerOpened[TOWER_DESERT] && game.progress.gameData2[TOWER_DESERT]) {
                        selectedTower = TOWER_QUENCH;
                    } else if (game.progress.towerOpened[TOWER_DESERT] && !game.progress.gameData2[TOWER_DESERT]) {
                        dialogPages = null;
                        game.mode = 19;
                        game.loadStory();
                        menuState = 10;
                        pageIndex = 0;
                        dialogPages = game.itemList;
                    }
                    break;
                case 5:
                    selectedTower = TOWER_DESERT;
                    break;
                default:
                    break;
                }
                break;
            case 4:
                switch (key) {
                case 2:
                    if (game.progress.towerOpened[TOWER_SUNRISE] && game.progress.gameData2[TOWER_SUNRISE]) {
                        selectedTower = TOWER_POWER;
                    } else if (game.progress.towerOpened[TOWER_SUNRISE] && !game.progress.gameData2[TOWER_SUNRISE]) {
                        dialogPages = null;
                        game.mode = 19;
                        game.loadStory();
                        menuState = 10;
                        pageIndex = 0;
                        dialogPages = game.itemList;
                    }
                    break;
                case 5:
                    selectedTower = TOWER_SUNRISE;
                    break;
                default:
                    break;
                }
                break;
            case 5:
                switch (key) {
                case 2:
                    if (game.progress.towerOpened[TOWER_QUENCH] && game.progress.gameData2[TOWER_QUENCH]) {
                        selectedTower = TOWER_DISCIPLINE;
                    } else if (game.progress.towerOpened[TOWER_QUENCH] && !game.progress.gameData2[TOWER_QUENCH]) {
                        dialogPages = null;
                        game.mode = 19;
                        game.loadStory();
                        menuState = 10;
                        pageIndex = 0;
                        dialogPages = game.itemList;
                    }
                    break;
                case 5:
                    selectedTower = TOWER_QUENCH;
                    break;
                default:
                    break;
                }
                break;
            case 6:
                switch (key) {
                case 2:
                    if (game.progress.towerOpened[TOWER_POWER] && game.progress.gameData2[TOWER_POWER]) {
                        selectedTower = TOWER_WORLD;
                    } else if (game.progress.towerOpened[TOWER_POWER] && !game.progress.gameData2[TOWER_POWER]) {
                        dialogPages = null;
                        game.mode = 19;
                        game.loadStory();
                        menuState = 10;
                        pageIndex = 0;
                        dialogPages = game.itemList;
                    }
                    break;
                case 5:
                    selectedTower = TOWER_POWER;
                    break;
                default:
                    break;
                }
                break;
            case 7:
                switch (key) {
                case 2:
                    if (game.progress.towerOpened[TOWER_DISCIPLINE] && game.progress.gameData2[TOWER_DISCIPLINE]) {
                        selectedTower = TOWER_REVIVAL;
                    } else if (game.progress.towerOpened[TOWER_DISCIPLINE] && !game.progress.gameData2[TOWER_DISCIPLINE]) {
                        dialogPages = null;
                        game.mode = 19;
                        game.loadStory();
                        menuState = 10;
                        pageIndex = 0;
                        dialogPages = game.itemList;
                    }
                    break;
                case 5:
                    selectedTower = TOWER_DISCIPLINE;
                    break;
                default:
                    break;
                }
                break;
            // From node 8 the forward step leads only to node 9, and only once isAllCleared holds.
            case 8:
                switch (key) {
                case 2:
                    System.out.println("isAllCleared()= " + isAllCleared());
                    if (isAllCleared()) {
                        selectedTower = TOWER_STARS;
                    }
                    break;
                case 5:
                    selectedTower = TOWER_WORLD;
                    break;
                default:
                    break;
                }
                break;
            // Node 9 wraps forward to the home node and steps back to node 8.
            case 9:
                switch (key) {
                case 2:
                    selectedTower = TOWER_VILLAGE;
                    break;
                case 5:
                    selectedTower = TOWER_REVIVAL;
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }

            // Any left or right press with a selected node above 0 rolls for an attack on the node
            // now selected, even when the cursor did not move; once all towers are cleared no
            // rolls happen.
            if (selectedTower > 0 && !isAllCleared() && (key == 2 || key == 5)) {
                tryStartBattle();
                return;
            }
        } else {
            switch (key) {
            case -5:
            case 8:
            case 53:
                // Cursor 0 saves, then plays story mode 11 in menuState 11, whose last page leaves
                // the map for nextState 2, stateB 50; cursor 1 returns to the map.
                if (menuState == MODE_TREASURE_PROMPT) {
                    if (menuCursor == 0) {
                        // The save is written before the story starts, with the map state as it
                        // stands at this choice.
                        GameCanvas.writeRecord("gamedata", game.serializeGame(), 1);
                        menuState = 11;
                        dialogPages = null;
                        game.mode = 11;
                        game.loadStory();
                        pageIndex = 0;
                        dialogPages = game.itemList;
                        return;
                    } else if (menuCursor == 1) {
                        menuState = MODE_HOME;
                        menuCursor = 0;
                        return;
                    }
                } else if (menuState == MODE_BATTLE_PROMPT) {
                    if (menuCursor == 0) {
                        GameCanvas.writeRecord("gamedata", game.serializeGame(), 1);
                        game.menuIndex = 0;
                        game.releaseImages(1);
                        game.nextState = 12;
                        game.stateTimer = 0;
                        game.stateB = 12;
                        return;
                    } else if (menuCursor == 1) {
                        GameCanvas.writeRecord("gamedata", game.serializeGame(), 1);
                        if (!isAllCleared()) {
                            menuState = SUBMODE_TIPS_READ;
                            dialogPages = null;
                            game.mode = 14;
                            game.loadStory();
                            pageIndex = 0;
                            dialogPages = game.itemList;
                            menuCursor = 0;
                            return;
                        }
                        menuState = MODE_HOME;
                        menuCursor = 0;
                        return;
                    }
                } else if (menuState == MODE_SELECT_GAME) {
                    if (menuCursor == 0) {
                        GameCanvas.writeRecord("gamedata", game.serializeGame(), 1);
                        game.menuIndex = 0;
                        game.releaseImages(1);
                        game.nextState = 15;
                        game.stateTimer = 0;
                        game.stateB = 15;
                        game.battleResult = 1000;
                        return;
                    } else if (menuCursor == 1) {
                        GameCanvas.writeRecord("gamedata", game.serializeGame(), 1);
                        game.menuIndex = 0;
                        game.releaseImages(1);
                        game.nextState = 15;
                        game.stateTimer = 0;
                        game.stateB = 15;
                        game.battleResult = 2000;
                        return;
                    }
                } else if (menuState == MODE_SELECT_LANE) {
                    if (menuCursor == 0) {
                        System.out.println("Tower Break Endless 3 Lines");
                        GameCanvas.writeRecord("gamedata", game.serializeGame(), 1);
                        game.menuIndex = 0;
                        game.releaseImages(1);
                        game.nextState = 15;
                        game.stateTimer = 0;
                        game.stateB = 15;
                        game.battleResult = 3000;
                        game.rowCount = 3;
                        selectedTower = 9;
                        return;
                    } else if (menuCursor == 1) {
                        GameCanvas.writeRecord("gamedata", game.serializeGame(), 1);
                        System.out.println("Tower Break Endless 4 Lines");
                        game.menuIndex = 0;
                        game.releaseImages(1);
                        game.nextState = 15;
                        game.stateTimer = 0;
                        game.stateB = 15;
                        game.battleResult = 3000;
                        game.rowCount = 4;
                        selectedTower = 10;
                        return;
                    } else if (menuCursor == 2) {
                        System.out.println("Tower Break Endless 5 Lines");
                        GameCanvas.writeRecord("gamedata", game.serializeGame(), 1);
                        game.menuIndex = 0;
                        game.releaseImages(1);
                        game.nextState = 15;
                        game.stateTimer = 0;
                        game.stateB = 15;
                        game.battleResult = 3000;
                        game.rowCount = 5;
                        selectedTower = 11;
                        return;
                    }
                } else if (menuState == MODE_BATTLE_MENU) {
                    if (menuCursor == 0) {
                        menuCursor = 0;
                        menuState = 16;
                        return;
                    } else if (menuCursor == 1) {
                        menuState = MODE_CANCEL_CONFIRM;
                        menuCursor = 0;
                        return;
                    }
                } else if (menuState == MODE_CANCEL_CONFIRM) {
                    if (menuCursor == 1) {
                        captured[selectedTower] = true;
                        inBattle[selectedTower] = false;
                        battleMode[selectedTower] = 0;
                        towerStates[selectedTower] = -1;
                        menuState = MODE_HOME;
                        battleTriggered = 0;
                        if (!isAllCleared()) {
                            game.mode = 14;
                            game.loadStory();
                            menuState = 15;
                            pageIndex = 0;
                            dialogPages = game.itemList;
                            return;
                        }
                        menuState = MODE_HOME;
                        return;
                    } else if (menuCursor == 0) {
                        menuState = MODE_BATTLE_MENU;
                        menuCursor = 0;
                        return;
                    }
                } else if (menuState == 10) {
                    if (pageIndex < dialogPages.size() - 1) {
                        pageIndex++;
                    } else if (game.mode == 10) {
                        menuState = MODE_BATTLE_PROMPT;
                        introStage[selectedTower] = 2;
                    } else if (game.mode == 101) {
                        menuState = MODE_BATTLE_PROMPT;
                        introStage[selectedTower] = 2;
                    } else if (game.mode == 13) {
                        menuState = MODE_BATTLE_MENU;
                        menuCursor = 0;
                    } else if (game.mode == 16) {
                        menuState = MODE_BATTLE_PROMPT;
                        menuCursor = 0;
                    } else if (game.mode == 18) {
                        menuState = MODE_TREASURE_PROMPT;
                        menuCursor = 0;
                    } else {
                        menuState = MODE_HOME;
                    }
                } else if (menuState == 11) {
                    if (pageIndex < dialogPages.size() - 1) {
                        pageIndex++;
                    } else {
                        game.menuIndex = 0;
                        game.releaseImages(1);
                        game.nextState = 2;
                        game.stateB = 50;
                        game.loadTips();
                    }
                } else if (menuState == 12) {
                    if (pageIndex < dialogPages.size() - 1) {
                        pageIndex++;
                    } else {
                        menuState = MODE_BATTLE_PROMPT;
                        menuCursor = 0;
                        return;
                    }
                } else if (menuState == 13) {
                    if (pageIndex < dialogPages.size() - 1) {
                        pageIndex++;
                    } else {
                        menuState = 4;
                        menuCursor = 0;
                        return;
                    }
                } else if (menuState == 14) {
                    if (pageIndex < dialogPages.size() - 1) {
                        pageIndex++;
                    } else {
                        System.out.println("Tower Battle after invasion");
                        game.menuIndex = 0;
                        game.releaseImages(1);
                        game.nextState = 12;
                        game.stateTimer = 0;
                        game.stateB = 12;
                        return;
                    }
                } else if (menuState == 15) {
                    if (pageIndex < dialogPages.size() - 1) {
                        pageIndex++;
                    } else {
                        menuState = MODE_HOME;
                    }
                } else if (menuState == 16) {
                    if (menuCursor == 0) {
                        menuState = 14;
                        dialogPages = null;
                        game.mode = 15;
                        game.loadStory();
                        pageIndex = 0;
                        dialogPages = game.itemList;
                        menuCursor = 0;
                        return;
                    } else if (menuCursor == 1) {
                        captured[selectedTower] = true;
                        inBattle[selectedTower] = false;
                        battleMode[selectedTower] = 0;
                        towerStates[selectedTower] = -1;
                        menuState = MODE_HOME;
                        battleTriggered = 0;
                        GameCanvas.writeRecord("gamedata", game.serializeGame(), 1);
                        if (!isAllCleared()) {
                            menuState = SUBMODE_TIPS_READ;
                            dialogPages = null;
                            game.mode = 14;
                            game.loadStory();
                            pageIndex = 0;
                            dialogPages = game.itemList;
                            menuCursor = 0;
                            return;
                        }
                        menuState = MODE_HOME;
                    }
                }
                break;
            // Down: the two-option prompts increment and wrap 1 to 0, the list menus wrap after
            // their last index (1 or 2), story states only move forward a page and do nothing on
            // the last one, and menuState 16 jumps straight to cursor 1.
            case -2:
            case 6:
            case 56:
                if (menuState == MODE_TREASURE_PROMPT) {
                    menuCursor++;
                    if (menuCursor > 1) {
                        menuCursor = 0;
                        return;
                    }
                } else if (menuState == MODE_BATTLE_PROMPT) {
                    menuCursor++;
                    if (menuCursor > 1) {
                        menuCursor = 0;
                        return;
                    }
                } else if (menuState == MODE_SELECT_GAME) {
                    if (menuCursor < 1) {
                        menuCursor++;
                        return;
                    }
                    menuCursor = 0;
                    return;
                } else if (menuState == MODE_SELECT_LANE) {
                    if (menuCursor < 2) {
                        menuCursor++;
                        return;
                    }
                    menuCursor = 0;
                    return;
                } else if (menuState == MODE_BATTLE_MENU) {
                    if (menuCursor < 1) {
                        menuCursor++;
                        return;
                    }
                    menuCursor = 0;
                    return;
                } else if (menuState == MODE_CANCEL_CONFIRM) {
                    if (menuCursor < 1) {
                        menuCursor++;
                        return;
                    }
                    menuCursor = 0;
                    return;
                } else if (menuState == SUBMODE_TIPS_READ) {
                    if (pageIndex < dialogPages.size() - 1) {
                        pageIndex++;
                        return;
                    }
                    break;
                } else if (menuState == 11) {
                    if (pageIndex < dialogPages.size() - 1) {
                        pageIndex++;
                        return;
                    }
                    break;
                } else if (menuState == 12) {
                    if (pageIndex < dialogPages.size() - 1) {
                        pageIndex++;
                        return;
                    }
                    break;
                } else if (menuState == 13) {
                    if (pageIndex < dialogPages.size() - 1) {
                        pageIndex++;
                        return;
                    }
                    break;
                } else if (menuState == 14) {
                    if (pageIndex < dialogPages.size() - 1) {
                        pageIndex++;
                        return;
                    }
                    break;
                } else if (menuState == 15) {
                    if (pageIndex < dialogPages.size() - 1) {
                        pageIndex++;
                        return;
                    }
                    break;
                } else if (menuState == 16) {
                    menuCursor = 1;
                    return;
                }
                break;
            // Up mirrors down: the prompts and lists wrap from 0 to their last index, story states
            // step back a page but not below 0, and menuState 16 jumps to cursor 0.
            case -1:
            case 1:
            case 50:
                if (menuState == MODE_TREASURE_PROMPT) {
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = 1;
                        return;
                    }
                } else if (menuState == MODE_BATTLE_PROMPT) {
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = 1;
                        return;
                    }
                } else if (menuState == MODE_SELECT_GAME) {
                    if (menuCursor > 0) {
                        menuCursor--;
                        return;
                    }
                    menuCursor = 1;
                    return;
                } else if (menuState == MODE_SELECT_LANE) {
                    if (menuCursor > 0) {
                        menuCursor--;
                        return;
                    }
                    menuCursor = 2;
                    return;
                } else if (menuState == MODE_BATTLE_MENU) {
                    if (menuCursor > 0) {
                        menuCursor--;
                        return;
                    }
                    menuCursor = 1;
                    return;
                } else if (menuState == MODE_CANCEL_CONFIRM) {
                    if (menuCursor > 0) {
                        menuCursor--;
                        return;
                    }
                    menuCursor = 1;
                    return;
                } else if (menuState == SUBMODE_TIPS_READ) {
                    if (pageIndex > 0) {
                        pageIndex--;
                        return;
                    }
                    break;
                } else if (menuState == 11) {
                    if (pageIndex > 0) {
                        pageIndex--;
                        return;
                    }
                    break;
                } else if (menuState == 12) {
                    if (pageIndex > 0) {
                        pageIndex--;
                        return;
                    }
                    break;
                } else if (menuState == 13) {
                    if (pageIndex > 0) {
                        pageIndex--;
                        return;
                    }
                    break;
                } else if (menuState == 14) {
                    if (pageIndex > 0) {
                        pageIndex--;
                        return;
                    }
                    break;
                } else if (menuState == 15) {
                    if (pageIndex > 0) {
                        pageIndex--;
                        return;
                    }
                    break;
                } else if (menuState == 16) {
                    menuCursor = 0;
                    return;
                }
                break;
            // Back only leaves the two selection menus opened on a cleared map, and is ignored in
            // other states.
            case 100:
                if (menuState == MODE_SELECT_GAME) {
                    menuState = MODE_HOME;
                    menuCursor = 0;
                    return;
                } else if (menuState == MODE_SELECT_LANE) {
                    menuState = MODE_HOME;
                    menuCursor = 0;
                    return;
                }
                break;
            default:
                break;
            }
        }
    }

    // ── Rendering ────────────────────────────────────────────────────────────────

    // Draws a panel from a top, repeated middle and bottom slice
    public static void drawPanel(Graphics g, int x, int y, int h) {
        // Height h is filled from y downward; sliceCount is (h - bottom height) / middle height,
        // rounded down, and both slices must be loaded or getHeight throws.
        int sliceCount = (h - imgPanelBottom.getHeight()) / imgPanelMiddle.getHeight();
        // Full-screen clip so a clip left by earlier drawing does not cut the panel.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawImage(imgPanelTop, x, y, 0);
        // Middle slices go at y + i*middleHeight for i = 1..sliceCount - 1, starting just below a
        // top slice of middle height.
        for (int i = 1; i < sliceCount; i++) {
            g.drawImage(imgPanelMiddle, x, y + i * imgPanelMiddle.getHeight(), 0);
        }
        // Anchor 36 is BOTTOM|LEFT: this extra middle slice ends where the bottom slice starts,
        // covering the gap left by rounding. For example with a 10 px middle and 20 px bottom, h
        // 110 gives sliceCount 9, middles from y+10 to y+90, the extra one at y+80..y+90 and the
        // bottom at y+90..y+110.
        g.drawImage(imgPanelMiddle, x, (y + h) - imgPanelBottom.getHeight(), 36);
        g.drawImage(imgPanelBottom, x, y + h, 36);
    }

    /**
     * Each call advances animFrame and wraps it at MAX_ANIM, so it steps once per paint: with
     * ANIM_MID 5, frames 0..5 show the sheet's first 25 px column and frames 6..9 the second.
     * state picks the 31 px row, and paint always passes 0.
     */
    private void drawCharacter(Graphics g, int state, int ax, int ay) {
        animFrame++;
        if (animFrame >= MAX_ANIM) {
            animFrame = 0;
        }
        if (animFrame >= 0 && animFrame <= ANIM_MID) {
            animOffset = 0;
        }
        if (animFrame >= ANIM_MID + 1 && animFrame <= MAX_ANIM) {
            animOffset = 25;
        }
        // Clipping to one 25x31 cell and shifting the sheet left by animOffset and up by 31*state
        // shows just that cell at (ax, ay); the clip is reset afterwards for later drawing.
        g.setClip(ax, ay, 25, 31);
        g.drawImage(imgPlayerSprite, ax - animOffset, ay - 31 * state, 0);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Portrait cells are 31 px wide in one row of the face sheet; the 31x31 clip starts 3 px left
     * of x and the sheet is shifted 31*face left, so face 2 at x 14 clips 11..41 and draws the
     * sheet at -51.
     */
    public static void drawFace(Graphics g, int face, int x, int y) {
        int ax = x - 3;
        int ay = y;
        g.setClip(ax, ay, 31, 31);
        g.drawImage(imgTowerFace, ax - 31 * face, ay, 0);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    // Animation state for character walk
    public int animFrame = 0;
    /**
     * Either 0 or 25, set by drawCharacter from animFrame.
     */
    public int animOffset;  // pixel offset for walk animation

    /**
     * Draws in layers: background, all ten towers, flags and attack markers, the selected node's
     * sprite and panel, then whichever menu or story menuState selects. Anchor 3 is
     * HCENTER|VCENTER, 17 HCENTER|TOP, 20 TOP|LEFT, 36 BOTTOM|LEFT, and MIDP treats 0 as TOP|LEFT.
     */
    public final void paint(Graphics g) {
        // Draw map background
        g.drawImage(imgMapBg, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);

        // Draw all map nodes
        int i = 0;
        // Relies on loadMapImages having filled every imgTowers slot.
        while (i <= 9) {
            g.drawImage(imgTowers[i], towerPositions[i][0], towerPositions[i][1], 0);
            i++;
        }

        // Draw flags and attack markers
        int f = 0;
        // f runs from 0 to towerStates.length - 2, i.e. 0..8 for the ten-entry array, so node 9
        // gets no flag or attack marker on the map; its flag shows only in the info box when it is
        // selected.
        while (f < towerStates.length - 1) {
            if (towerStates[f] == 0) {
                // The flag's bottom edge sits 36 px below the node's top-left point.
                g.drawImage(imgPlayerFlag, towerPositions[f][0], towerPositions[f][1] + 36, 36);
            } else {
                g.drawImage(imgEnemyFlag, towerPositions[f][0], towerPositions[f][1] + 36, 36);
            }
            if (inBattle[f]) {
                // game.cursorImage serves both as the attack marker here and as the story page
                // cursor.
                g.drawImage(game.cursorImage, towerPositions[f][0], towerPositions[f][1], 0);
            }
            f++;
        }

        // Draw selected node label and avatar
        if (!inBattle[selectedTower]) {
            int nodeX = towerPositions[selectedTower][0];
            // The sprite's top sits 14 px below the node point (36 - 22), 8 px lower than the y +
            // 6 used while the node is under attack.
            int nodeY = towerPositions[selectedTower][1] + 36 - 22;
            // Draw character standing at current node
            drawCharacter(g, 0, nodeX, nodeY);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            // Draw info panel background
            g.drawImage(imgInfoPanel, GameCanvas.screenWidth / 2, 252, 3);
            // Node name centred horizontally at y 245 over the info panel.
            TextRenderer.drawString(g, "" + towerNames[selectedTower], GameCanvas.screenWidth / 2, 245, 17);
            g.drawImage(imgLabel, 10, 32, 0);

            // Nodes 1..9 show an ownership flag on the white box, both branches drawing the same
            // thing; node 0 shows none.
            if (selectedTower > 0 && selectedTower != TOWER_STARS) {
                g.drawImage(imgWhitePanel, 15, 238, 0);
                if (towerStates[selectedTower] == 0) {
                    g.drawImage(imgPlayerFlag, 28, 240, 17);
                } else {
                    g.drawImage(imgEnemyFlag, 28, 240, 17);
                }
            } else if (selectedTower == TOWER_STARS) {
                g.drawImage(imgWhitePanel, 15, 238, 0);
                if (towerStates[selectedTower] == 0) {
                    g.drawImage(imgPlayerFlag, 28, 240, 17);
                } else {
                    g.drawImage(imgEnemyFlag, 28, 240, 17);
                }
            }
        } else if (inBattle[selectedTower]) {
            // Currently attacking this node
            int nodeX = towerPositions[selectedTower][0];
            int nodeY = towerPositions[selectedTower][1] + 28 - 22;
            drawCharacter(g, 0, nodeX, nodeY);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            System.out.println("countryattack: " + attackedTower);
            g.drawImage(imgLabel, 10, 32, 0);
            g.setColor(250, 0, 0);
            // A 160x48 red box centred horizontally from y 232 takes the info panel's place,
            // holding the node name and a second line of text.
            g.fillRect((GameCanvas.screenWidth - 160) / 2, 232, 160, 48);
            g.setColor(0, 0, 0);
            g.drawRect((GameCanvas.screenWidth - 160) / 2, 232, 160, 48);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            TextRenderer.drawString(g, "" + towerNames[selectedTower], GameCanvas.screenWidth / 2, 240, 17);
            TextRenderer.drawString(g, "\u5728\u6218\u6597\u4e2d!!", GameCanvas.screenWidth / 2, 260, 17); // 在战斗中!!
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }

        // Clear any leftover message bar
        game.setMessages("", "");

        // Soft labels were cleared just above on every frame, so only MODE_SELECT_GAME and
        // MODE_SELECT_LANE, which set one again below, show the back label.
        if (menuState == MODE_TREASURE_PROMPT) {
            drawPanel(g, 20, 105, 110);
            g.setColor(232, 206, 170);
            // Text rows sit at 124 + idx*lineHeight and the bar at 119 + (cursor + 2)*lineHeight,
            // so cursor 0 covers row 2 and cursor 1 row 3, the bar starting 5 px above the text;
            // rows 0 and 1 are the question.
            g.fillRect(45, 119 + (menuCursor + 2) * GameCanvas.lineHeight, 152, GameCanvas.lineHeight);
            int idx = 0;
            while (idx <= treasurePrompt.length - 1) {
                TextRenderer.drawString(g, "" + treasurePrompt[idx], GameCanvas.screenWidth / 2, 124 + idx * GameCanvas.lineHeight, 17);
                idx++;
            }
        } else if (menuState == MODE_BATTLE_PROMPT) {
            drawPanel(g, 20, 105, 110);
            g.setColor(232, 206, 170);
            g.fillRect(45, 119 + (menuCursor + 2) * GameCanvas.lineHeight, 152, GameCanvas.lineHeight);
            int idx = 0;
            while (idx <= battlePrompt.length - 1) {
                TextRenderer.drawString(g, "" + battlePrompt[idx], GameCanvas.screenWidth / 2, 124 + idx * GameCanvas.lineHeight, 17);
                idx++;
            }
        } else if (menuState == MODE_SELECT_GAME) {
            drawPanel(g, 20, 105, 110);
            g.setColor(232, 206, 170);
            // Here the cursor equals the row index: the bar at 139 + cursor*lineHeight sits behind
            // text at 144 + idx*lineHeight.
            g.fillRect((GameCanvas.screenWidth / 2) - 75, 139 + menuCursor * GameCanvas.lineHeight, 150, GameCanvas.lineHeight);
            int idx = 0;
            while (idx <= modeItems.length - 1) {
                TextRenderer.drawString(g, "" + modeItems[idx], GameCanvas.screenWidth / 2, 144 + idx * GameCanvas.lineHeight, 17);
                idx++;
            }
            game.setMessages("\u8fd4\u56de", ""); // 返回
        } else if (menuState == MODE_SELECT_LANE) {
            drawPanel(g, 20, 105, 110);
            g.setColor(232, 206, 170);
            // The same pairing 10 px higher, with the bar at 129 + cursor*lineHeight and three
            // text rows at 134 + idx*lineHeight.
            g.fillRect((GameCanvas.screenWidth / 2) - 75, 129 + menuCursor * GameCanvas.lineHeight, 150, GameCanvas.lineHeight);
            int idx = 0;
            while (idx <= columnItems.length - 1) {
                TextRenderer.drawString(g, "" + columnItems[idx], GameCanvas.screenWidth / 2, 134 + idx * GameCanvas.lineHeight, 17);
                idx++;
            }
            game.setMessages("\u8fd4\u56de", ""); // 返回
        } else if (menuState == MODE_BATTLE_MENU) {
            drawPanel(g, 20, 105, 110);
            g.setColor(232, 206, 170);
            g.fillRect((GameCanvas.screenWidth / 2) - 75, 139 + menuCursor * GameCanvas.lineHeight, 150, GameCanvas.lineHeight);
            int idx = 0;
            while (idx <= battleItems.length - 1) {
                TextRenderer.drawString(g, "" + battleItems[idx], GameCanvas.screenWidth / 2, 144 + idx * GameCanvas.lineHeight, 17);
                idx++;
            }
        } else if (menuState == MODE_CANCEL_CONFIRM) {
            drawPanel(g, 20, 105, 110);
            g.setColor(232, 206, 170);
            // The +1 skips title row 0, so cursor 0 highlights surrenderItems[1] and cursor 1
            // surrenderItems[2], matching what processKey acts on.
            g.fillRect((GameCanvas.screenWidth / 2) - 75, 129 + (menuCursor + 1) * GameCanvas.lineHeight, 150, GameCanvas.lineHeight);
            int idx = 0;
            while (idx <= surrenderItems.length - 1) {
                TextRenderer.drawString(g, "" + surrenderItems[idx], GameCanvas.screenWidth / 2, 134 + idx * GameCanvas.lineHeight, 17);
                idx++;
            }
        } else if (menuState == 10) {
            // Story page with page counter and blinking cursor
            game.drawTiledBar(g, 10, 187, GameCanvas.screenWidth, 80);
            // Translating by 70 moves drawPage's text from y 125 to 195 and its portraits from 140
            // to 210, inside the bar; the translation is undone right after so later drawing uses
            // screen coordinates.
            g.translate(0, 70);
            drawPage(g, pageIndex);
            g.translate(0, -70);
            // Cursor and counter show only for stories longer than one page; game.animFrame runs
            // 0..10, frames 0..4 drawing the cursor at y 256 and 5..10 at 258 for a 2 px bob,
            // while the other story states use 254 and 256.
            if (dialogPages.size() - 1 > 0) {
                game.animFrame++;
                if (game.animFrame > 10) {
                    game.animFrame = 0;
                }
                if (game.animFrame >= 0 && game.animFrame <= 4) {
                    g.drawImage(game.cursorImage, 201, 256, 0);
                } else if (game.animFrame >= 5 && game.animFrame <= 10) {
                    g.drawImage(game.cursorImage, 201, 258, 0);
                }
                // The counter is 1-based, so the second page of three shows 2/3.
                String pageStr = "" + (pageIndex + 1) + "/" + dialogPages.size();
                TextRenderer.drawString(g, pageStr, 150, 260, 20);
                return;
            }
        } else if (menuState == 11) {
            // Same layout as menuState 10, used while the treasure story is shown.
            game.drawTiledBar(g, 10, 187, GameCanvas.screenWidth, 80);
            g.translate(0, 70);
            drawPage(g, pageIndex);
            g.translate(0, -70);
            if (dialogPages.size() - 1 > 0) {
                game.animFrame++;
                if (game.animFrame > 10) {
                    game.animFrame = 0;
                }
                if (game.animFrame >= 0 && game.animFrame <= 4) {
                    g.drawImage(game.cursorImage, 201, 254, 0);
                } else if (game.animFrame >= 5 && game.animFrame <= 10) {
                    g.drawImage(game.cursorImage, 201, 256, 0);
                }
                String pageStr = "" + (pageIndex + 1) + "/" + dialogPages.size();
                TextRenderer.drawString(g, pageStr, 150, 260, 20);
                return;
            }
        } else if (menuState == 12) {
            // Same story layout for menuState 12.
            game.drawTiledBar(g, 10, 187, GameCanvas.screenWidth, 80);
            g.translate(0, 70);
            drawPage(g, pageIndex);
            g.translate(0, -70);
            if (dialogPages.size() - 1 > 0) {
                game.animFrame++;
                if (game.animFrame > 10) {
                    game.animFrame = 0;
                }
                if (game.animFrame >= 0 && game.animFrame <= 4) {
                    g.drawImage(game.cursorImage, 201, 254, 0);
                } else if (game.animFrame >= 5 && game.animFrame <= 10) {
                    g.drawImage(game.cursorImage, 201, 256, 0);
                }
                String pageStr = "" + (pageIndex + 1) + "/" + dialogPages.size();
                TextRenderer.drawString(g, pageStr, 150, 260, 20);
                return;
            }
        } else if (menuState == 13) {
            // Same story layout for node 9's story before the lane menu.
            game.drawTiledBar(g, 10, 187, GameCanvas.screenWidth, 80);
            g.translate(0, 70);
            drawPage(g, pageIndex);
            g.translate(0, -70);
            if (dialogPages.size() - 1 > 0) {
                game.animFrame++;
                if (game.animFrame > 10) {
                    game.animFrame = 0;
                }
                if (game.animFrame >= 0 && game.animFrame <= 4) {
                    g.drawImage(game.cursorImage, 201, 254, 0);
                } else if (game.animFrame >= 5 && game.animFrame <= 10) {
                    g.drawImage(game.cursorImage, 201, 256, 0);
                }
                String pageStr = "" + (pageIndex + 1) + "/" + dialogPages.size();
                TextRenderer.drawString(g, pageStr, 150, 260, 20);
                return;
            }
        } else if (menuState == 14) {
            // Same story layout for the pre-battle story.
            game.drawTiledBar(g, 10, 187, GameCanvas.screenWidth, 80);
            g.translate(0, 70);
            drawPage(g, pageIndex);
            g.translate(0, -70);
            if (dialogPages.size() - 1 > 0) {
                game.animFrame++;
                if (game.animFrame > 10) {
                    game.animFrame = 0;
                }
                if (game.animFrame >= 0 && game.animFrame <= 4) {
                    g.drawImage(game.cursorImage, 201, 254, 0);
                } else if (game.animFrame >= 5 && game.animFrame <= 10) {
                    g.drawImage(game.cursorImage, 201, 256, 0);
                }
                String pageStr = "" + (pageIndex + 1) + "/" + dialogPages.size();
                TextRenderer.drawString(g, pageStr, 150, 260, 20);
                return;
            }
        } else if (menuState == 15) {
            // Same story layout for the story after a node is given up.
            game.drawTiledBar(g, 10, 187, GameCanvas.screenWidth, 80);
            g.translate(0, 70);
            drawPage(g, pageIndex);
            g.translate(0, -70);
            if (dialogPages.size() - 1 > 0) {
                game.animFrame++;
                if (game.animFrame > 10) {
                    game.animFrame = 0;
                }
                if (game.animFrame >= 0 && game.animFrame <= 4) {
                    g.drawImage(game.cursorImage, 201, 254, 0);
                } else if (game.animFrame >= 5 && game.animFrame <= 10) {
                    g.drawImage(game.cursorImage, 201, 256, 0);
                }
                String pageStr = "" + (pageIndex + 1) + "/" + dialogPages.size();
                TextRenderer.drawString(g, pageStr, 150, 260, 20);
                return;
            }
        } else if (menuState == 16) {
            // menuState 16 reuses the battle prompt text and its highlight layout; its choices are
            // handled in processKey's menuState 16 branch.
            drawPanel(g, 20, 105, 110);
            g.setColor(232, 206, 170);
            g.fillRect(45, 119 + (menuCursor + 2) * GameCanvas.lineHeight, 152, GameCanvas.lineHeight);
            int idx = 0;
            while (idx <= battlePrompt.length - 1) {
                TextRenderer.drawString(g, "" + battlePrompt[idx], GameCanvas.screenWidth / 2, 124 + idx * GameCanvas.lineHeight, 17);
                idx++;
            }
        }
    }
}
