import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TowerMapScreen {

    // ── Constants ──────────────────────────────────────────────────────────────
    private static final int COUNTRY_HOME         = 0;
    private static final int COUNTRY_FOREST       = 1;
    private static final int COUNTRY_DEZHOU       = 2;
    private static final int COUNTRY_RIYUE        = 3;
    private static final int COUNTRY_IRON         = 4;
    private static final int COUNTRY_ENERGY       = 5;
    private static final int COUNTRY_MULTIVERSE   = 6;
    private static final int COUNTRY_ENDLESS      = 7;
    private static final int COUNTRY_CHALLENGE    = 8;
    private static final int COUNTRY_CHALLENGE2   = 9;

    // Selection modes
    private static final int MODE_HOME            = 0;
    private static final int MODE_BATTLE_DIALOG   = 1;
    private static final int MODE_NEW_CONFIRM     = 2;
    private static final int MODE_SELECT_COUNTRY  = 3;
    private static final int MODE_SELECT_LANE     = 4;
    private static final int MODE_COST            = 5;
    private static final int MODE_CANCEL_CONFIRM  = 6;
    private static final int SUBMODE_TIPS_READ    = 10;

    // Walk animation frame range
    private static final int   MAX_ANIM            = 10;

    // ANIM threshold MAX_ANIM/2
    private static final int   ANIM_MID            = MAX_ANIM / 2;

    // ── Runtime state ──────────────────────────────────────────────────────────

    // Ownership of each node index 0..9 (0 = owned by the player, -1 = not)
    public int[] ownLeve = { 0, 0, 0, -1, -1, -1, -1, -1, -1, -1 };

    // Set while the node is under attack
    public boolean[] daylight = new boolean[10];

    // Attack counter per node, cycles between 1 and 2
    public int[] noLess = new int[10];

    // Story hint state per node
    public int[] ablHint = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };

    public int eventState = 0;

    // Selectable flags for each node
    public boolean[] eNode = { false, true, true, true, true, true, true, true, true, true };

    // Set once the node has been given up
    public boolean[] eHave = new boolean[10];

    public TextRenderer owner;

    // Random number source
    private static Random random = new Random();

    // ── Map positions (x,y) for each node index 0..9 ──────────────────────────
    private int[][] countryPosition = {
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
    private String[] xy = {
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
    public String[] shortname = {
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
    public String[] fp = {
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
    public static Image imgPlayerFlag;
    public static Image imgEnemyFlag;
    public static Image[] imgCountry = new Image[10];
    public static Image imgPlayerSprite;
    public static Image imgBattleCards;
    public static Image imgBattlePanel;
    public static Image imgBattlePieces;
    public static Image imgBattleBg;
    public static Image imgLabel;
    public static Image imgWhitePanel;

    // Tower face image sheet
    public static Image imgTowerFace;

    public GameCanvas game;

    // Current selection mode
    public int mode = 0;

    // Which entry the cursor is on inside menus
    public int cur = 0;

    // ── Menu strings ───────────────────────────────────────────────────────────
    public String[] mM1 = {
        "\u4f60\u60f3\u5f00\u59cb\u77f3\u5854",  // 你想开始石塔
        "\u63a2\u5b9d\u5417?",                   // 探宝吗?
        "\u662f",                                // 是
        "\u5426"                                 // 否
    };

    // Currently selected node index
    public int newNode = 0;

    public String[] mM2 = {
        "\u4f60\u60f3\u8fdb\u884c\u77f3\u5854",  // 你想进行石塔
        "\u5bf9\u6218\u5417\uff1f",              // 对战吗？
        "\u662f",                                // 是
        "\u5426"                                 // 否
    };

    public String[] mM3 = {
        "\u77f3\u5854\u63a2\u5b9d",      // 石塔探宝
        "\u77f3\u5854\u5bf9\u6218"        // 石塔对战
    };

    public String[] mM8 = {
        "3 \u5217",  // 3 列
        "4 \u5217",  // 4 列
        "5 \u5217"   // 5 列
    };

    public String[] mM5 = {
        "\u5f00\u59cb\u5bf9\u6218",   // 开始对战
        "\u6295\u964d"                // 投降
    };

    public String[] mM6 = {
        "\u662f\u5426\u6295\u964d?",  // 是否投降?
        "\u5426",                     // 否
        "\u662f"                      // 是
    };

    // ── Per-tower configuration tables ─────────────────────────────────────────
    public int[] TOWER_HEALTH = {
        100, 100, 120, 150, 170, 200, 220, 250, 0, 0, 0, 0
    };

    public int[] TOWER_LINE = {
        3, 3, 4, 3, 5, 3, 4, 5, 3, 4, 5, 3
    };

    public int[] TOWER_ATTACK = {
        0, 10, 0, 15, 10, 20, 15, 20, 15, 15, 15, 0
    };

    public int[] TOWER_DEFENCE = {
        35, 10, 25, 20, 50, 15, 15, 20, 15, 15, 15, 0, 0, 0, 0
    };

    public int[] TOWER_SPEED = {
        10, 55, 10, 30, 15, 35, 20, 10, 15, 15, 15, 0, 0, 0, 0
    };

    public int[] TOWER_RANGE = {
        20, 25, 10, 35, 15, 20, 10, 45, 15, 15, 10, 0, 0, 0, 0
    };

    public int[] TOWER_BUILD = {
        30, 5, 50, 10, 10, 20, 40, 10, 15, 15, 15, 0, 0, 0, 0
    };

    public int[] has_poison = {
        5, 0, 5, 0, 10, 0, 10, 5, 10, 10, 15, 0, 0, 0, 0
    };

    public int[] has_slow = {
        0, 5, 0, 5, 0, 10, 5, 10, 10, 10, 10, 0, 0, 0, 0
    };

    public int[] has_aoe = {
        0, 0, 0, 0, 0, 0, 0, 0, 20, 20, 20, 0, 0, 0, 0
    };

    // has_normal, has_stun and has_bonus add up to 100 for each tower
    public int[] has_normal = {
        100, 85, 75, 20, 0, 35, 50, 40, 40, 40, 40, 0
    };

    public int[] has_stun = {
        0, 15, 25, 0, 100, 30, 50, 45, 45, 45, 45, 0
    };

    public int[] has_bonus = {
        0, 0, 0, 80, 0, 35, 0, 15, 15, 15, 15, 0
    };

    public int[] TOWER_LEVEL = {
        4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 3
    };

    public boolean[] is_endless = {
        false, true, true, true, true, true, true, true, true, true, true, true
    };

    public boolean[] is_ranged = {
        false, true, true, true, true, true, true, true, true, true, true, false
    };

    public boolean[] is_special = {
        false, false, false, true, false, true, true, true, true, true, true, false
    };

    public int[] TOWER_LOCKA = {
        500, 500, 1000, 500, 1500, 500, 1000, 1500, 1500, 1500, 1500, 500
    };

    public int[] TOWER_LOCKB = {
        1500, 1500, 1000, 1500, 500, 1500, 1000, 500, 1500, 1000, 500, 1500
    };

    public int[] TOWER_POINT = {
        40, 40, 40, 60, 60, 60, 80, 80, 100, 100, 100, 40
    };

    public int[] TOWER_COST = {
        60, 60, 60, 80, 80, 80, 100, 100, 100, 100, 100, 60
    };

    // ── Screen / UI state ──────────────────────────────────────────────────────
    public Vector dialogPages;  // pages of the current story
    public int pageIndex = 0;   // current page index in dialogPages
    public int drawY;           // Y position while drawing dialog lines
    public int itemIndex;       // index of line being drawn within current page
    public int itemCount;       // total lines contained in current page

    // Node that came under attack
    public int newL;

    // Set to 1 once the attack story for the current node has started
    public int flNew = 0;

    // Last random value
    public int numm;

    // ── Lifecycle ──────────────────────────────────────────────────────────────

    public TowerMapScreen(GameCanvas game, TextRenderer owner) {
        this.owner = owner;
        this.game = game;
    }

    // ── Dialog helpers ─────────────────────────────────────────────────────────

    private void drawPage(Graphics g, int page) {
        try {
            DialogPage msg = (DialogPage) dialogPages.elementAt(page);
            drawY = 125;
            itemIndex = 0;
            itemCount = msg.lineCount();

            // Draw face portrait based on the page's face id
            if (msg.faceId != -1) {
                switch (msg.faceId) {
                case 0:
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
            while (itemIndex < itemCount) {
                TextRenderer.drawString(g, msg.line(itemIndex), 49, drawY, 0);
                drawY += 20;
                itemIndex++;
            }
        } catch (Exception e) {}
    }

    // -- All towers 1..8 owned and towers 1..7 cleared?
    public final boolean noTresp() {
        return ownLeve[COUNTRY_FOREST] == 0
            && ownLeve[COUNTRY_DEZHOU] == 0
            && ownLeve[COUNTRY_RIYUE] == 0
            && ownLeve[COUNTRY_IRON] == 0
            && ownLeve[COUNTRY_ENERGY] == 0
            && ownLeve[COUNTRY_MULTIVERSE] == 0
            && ownLeve[COUNTRY_ENDLESS] == 0
            && ownLeve[COUNTRY_CHALLENGE] == 0
            && game.progress.gameData2[COUNTRY_FOREST]
            && game.progress.gameData2[COUNTRY_DEZHOU]
            && game.progress.gameData2[COUNTRY_RIYUE]
            && game.progress.gameData2[COUNTRY_IRON]
            && game.progress.gameData2[COUNTRY_ENERGY]
            && game.progress.gameData2[COUNTRY_MULTIVERSE]
            && game.progress.gameData2[COUNTRY_ENDLESS];
    }

    // ── Only the home node owned ───────────────────────────────────────────────

    private boolean fplUn() {
        return ownLeve[COUNTRY_HOME] == 0
            && ownLeve[COUNTRY_FOREST] == -1
            && ownLeve[COUNTRY_DEZHOU] == -1
            && ownLeve[COUNTRY_RIYUE] == -1
            && ownLeve[COUNTRY_IRON] == -1
            && ownLeve[COUNTRY_ENERGY] == -1
            && ownLeve[COUNTRY_MULTIVERSE] == -1
            && ownLeve[COUNTRY_ENDLESS] == -1
            && ownLeve[COUNTRY_CHALLENGE] == -1
            && ownLeve[COUNTRY_CHALLENGE2] == -1;
    }

    // ── Static image loaders ───────────────────────────────────────────────────

    public static void loadBattleImages() {
        try {
            imgBattleCards = Image.createImage("/util/bg11.png");
            imgBattlePanel = Image.createImage("/util/bg12.png");
            imgBattlePieces = Image.createImage("/util/bg13.png");
            imgTowerFace = Image.createImage("/util/face.png");
        } catch (Exception e) {}
    }

    public static void loadMapImages() {
        try {
            imgMapBg = Image.createImage("/WM/bg.png");
            imgPlayerFlag = Image.createImage("/WM/f1.png");
            imgEnemyFlag = Image.createImage("/WM/f2.png");
            for (int i = 0; i <= 9; i++) {
                imgCountry[i] = Image.createImage("/WM/m" + (i + 1) + ".png");
            }
            imgPlayerSprite = Image.createImage("/MAP/P1/char1.png");
            imgBattleBg = Image.createImage("/util/bg14.png");
            imgLabel = Image.createImage("/util/label.png");
            imgWhitePanel = Image.createImage("/util/white.png");
        } catch (Exception e) {}
    }

    public static void releaseMapImages() {
        imgMapBg = null;
        imgPlayerFlag = null;
        imgEnemyFlag = null;
        int i = 0;
        while (i <= 9) {
            imgCountry[i] = null;
            i++;
        }
        imgPlayerSprite = null;
        imgBattleBg = null;
        imgLabel = null;
        imgWhitePanel = null;
    }

    // ── Enemy attack on the selected node ──────────────────────────────────────

    private void acquire() {
        if (!daylight[newNode] && game.progress.towerOpened[newNode - 1] && game.progress.gameData2[newNode - 1]) {
            if (newNode != COUNTRY_HOME && newNode != COUNTRY_CHALLENGE2) {
                if (!fplUn() && ownLeve[newNode] == 0) {
                    int r = randomRange(1, 100);
                    daylight[newNode] = r <= 10;
                    if (daylight[newNode]) {
                        flNew = 0;
                        ownLeve[newNode] = -1;
                    }
                } else {
                    daylight[newNode] = false;
                }
            }

            if (daylight[newNode] && flNew == 0) {
                System.out.println("playerselect: " + newNode);
                newL = newNode;
                daylight[newL] = true;
                mode = SUBMODE_TIPS_READ;
                dialogPages = null;
                game.mode = 13;
                game.loadStory();
                pageIndex = 0;
                dialogPages = game.itemList;
                flNew = 1;
            }
        }
    }

    // ── Random helpers ───────────────────────────────────────────────────────────

    private int randomRange(int min, int max) {
        numm = Math.abs(random.nextInt());
        return (numm % (max - min)) + min;
    }

    public static int randomBelow(int max) {
        int r = random.nextInt() % max;
        return (r < 0) ? -r : r;
    }

    // ── Input handling ──────────────────────────────────────────────────────────

    public final void processKey(int key) {
        if (mode == MODE_HOME) {
            switch (key) {
            case -5:
            case 8:
            case 53:
                if (!daylight[newNode]) {
                    if (newNode == COUNTRY_HOME) {
                        game.menuIndex = 0;
                        game.nextState = 2;
                        game.stateB = 5;
                        game.loadTips();
                        game.checkUpgrades();
                        break;
                    }
                    if (ownLeve[newNode] == 0) {
                        if (noTresp() && newNode != COUNTRY_CHALLENGE2) {
                            game.setMessages("\u8fd4\u56de", "");
                            mode = MODE_SELECT_COUNTRY;
                            cur = 0;
                            break;
                        }
                        if (newNode == COUNTRY_CHALLENGE2) {
                            mode = 13;
                            dialogPages = null;
                            game.mode = 12;
                            game.loadStory();
                            pageIndex = 0;
                            dialogPages = game.itemList;
                            break;
                        }
                        System.out.println("Press Here Break");
                        mode = MODE_BATTLE_DIALOG;
                        cur = 0;
                        break;
                    }
                    if (ownLeve[newNode] == -1) {
                        if (ablHint[1] == 1) {
                            dialogPages = null;
                            game.mode = 10;
                            game.loadStory();
                            mode = 10;
                            pageIndex = 0;
                            dialogPages = game.itemList;
                            ablHint[1] = 2;
                        } else if (ablHint[1] == 2) {
                            dialogPages = null;
                            game.mode = 101;
                            game.loadStory();
                            mode = 10;
                            pageIndex = 0;
                            dialogPages = game.itemList;
                            ablHint[1] = 2;
                        }
                        if (newNode != COUNTRY_HOME && newNode != COUNTRY_CHALLENGE2) {
                            if (daylight[newNode]) {
                                if (noLess[newNode] == 0) {
                                    noLess[newNode] = 1;
                                } else if (noLess[newNode] == 1) {
                                    noLess[newNode] = 2;
                                } else if (noLess[newNode] == 2) {
                                    noLess[newNode] = 1;
                                }
                            }
                            if (ownLeve[newNode] == -1 && eNode[newNode] && eHave[newNode]) {
                                dialogPages = null;
                                game.mode = 16;
                                game.loadStory();
                                mode = 10;
                                pageIndex = 0;
                                dialogPages = game.itemList;
                            }
                        }
                    }
                    break;
                }
                if (daylight[newNode]) {
                    mode = MODE_COST;
                    cur = 0;
                }
                break;
            default:
                break;
            }

            // Move between map nodes
            switch (newNode) {
            case 0:
                switch (key) {
                case 1:
                    if (GameCanvas.allowJump) {
                        newNode = COUNTRY_CHALLENGE;
                    }
                    break;
                case 2:
                    newNode = COUNTRY_FOREST;
                    break;
                case 5:
                    if (noTresp()) {
                        newNode = COUNTRY_CHALLENGE2;
                    }
                    break;
                default:
                    break;
                }
                break;
            case 1:
                switch (key) {
                case 2:
                    if (game.progress.towerOpened[COUNTRY_HOME] && game.progress.gameData2[COUNTRY_HOME]) {
                        newNode = COUNTRY_DEZHOU;
                    } else if (game.progress.towerOpened[COUNTRY_HOME] && !game.progress.gameData2[COUNTRY_HOME]) {
                        dialogPages = null;
                        game.mode = 19;
                        game.loadStory();
                        mode = 10;
                        pageIndex = 0;
                        dialogPages = game.itemList;
                    }
                    break;
                case 5:
                    newNode = COUNTRY_HOME;
                    break;
                default:
                    break;
                }
                break;
            case 2:
                switch (key) {
                case 2:
                    if (game.progress.towerOpened[COUNTRY_FOREST] && game.progress.gameData2[COUNTRY_FOREST]) {
                        newNode = COUNTRY_RIYUE;
                    } else if (game.progress.towerOpened[COUNTRY_FOREST] && !game.progress.gameData2[COUNTRY_FOREST]) {
                        dialogPages = null;
                        game.mode = 19;
                        game.loadStory();
                        mode = 10;
                        pageIndex = 0;
                        dialogPages = game.itemList;
                    }
                    break;
                case 5:
                    newNode = COUNTRY_FOREST;
                    break;
                default:
                    break;
                }
                break;
            case 3:
                switch (key) {
                case 2:
                    if (game.progress.towerOpened[COUNTRY_DEZHOU] && game.progress.gameData2[COUNTRY_DEZHOU]) {
                        newNode = COUNTRY_IRON;
                    } else if (game.progress.towerOpened[COUNTRY_DEZHOU] && !game.progress.gameData2[COUNTRY_DEZHOU]) {
                        dialogPages = null;
                        game.mode = 19;
                        game.loadStory();
                        mode = 10;
                        pageIndex = 0;
                        dialogPages = game.itemList;
                    }
                    break;
                case 5:
                    newNode = COUNTRY_DEZHOU;
                    break;
                default:
                    break;
                }
                break;
            case 4:
                switch (key) {
                case 2:
                    if (game.progress.towerOpened[COUNTRY_RIYUE] && game.progress.gameData2[COUNTRY_RIYUE]) {
                        newNode = COUNTRY_ENERGY;
                    } else if (game.progress.towerOpened[COUNTRY_RIYUE] && !game.progress.gameData2[COUNTRY_RIYUE]) {
                        dialogPages = null;
                        game.mode = 19;
                        game.loadStory();
                        mode = 10;
                        pageIndex = 0;
                        dialogPages = game.itemList;
                    }
                    break;
                case 5:
                    newNode = COUNTRY_RIYUE;
                    break;
                default:
                    break;
                }
                break;
            case 5:
                switch (key) {
                case 2:
                    if (game.progress.towerOpened[COUNTRY_IRON] && game.progress.gameData2[COUNTRY_IRON]) {
                        newNode = COUNTRY_MULTIVERSE;
                    } else if (game.progress.towerOpened[COUNTRY_IRON] && !game.progress.gameData2[COUNTRY_IRON]) {
                        dialogPages = null;
                        game.mode = 19;
                        game.loadStory();
                        mode = 10;
                        pageIndex = 0;
                        dialogPages = game.itemList;
                    }
                    break;
                case 5:
                    newNode = COUNTRY_IRON;
                    break;
                default:
                    break;
                }
                break;
            case 6:
                switch (key) {
                case 2:
                    if (game.progress.towerOpened[COUNTRY_ENERGY] && game.progress.gameData2[COUNTRY_ENERGY]) {
                        newNode = COUNTRY_ENDLESS;
                    } else if (game.progress.towerOpened[COUNTRY_ENERGY] && !game.progress.gameData2[COUNTRY_ENERGY]) {
                        dialogPages = null;
                        game.mode = 19;
                        game.loadStory();
                        mode = 10;
                        pageIndex = 0;
                        dialogPages = game.itemList;
                    }
                    break;
                case 5:
                    newNode = COUNTRY_ENERGY;
                    break;
                default:
                    break;
                }
                break;
            case 7:
                switch (key) {
                case 2:
                    if (game.progress.towerOpened[COUNTRY_MULTIVERSE] && game.progress.gameData2[COUNTRY_MULTIVERSE]) {
                        newNode = COUNTRY_CHALLENGE;
                    } else if (game.progress.towerOpened[COUNTRY_MULTIVERSE] && !game.progress.gameData2[COUNTRY_MULTIVERSE]) {
                        dialogPages = null;
                        game.mode = 19;
                        game.loadStory();
                        mode = 10;
                        pageIndex = 0;
                        dialogPages = game.itemList;
                    }
                    break;
                case 5:
                    newNode = COUNTRY_MULTIVERSE;
                    break;
                default:
                    break;
                }
                break;
            case 8:
                switch (key) {
                case 2:
                    System.out.println("isAllCleared()= " + noTresp());
                    if (noTresp()) {
                        newNode = COUNTRY_CHALLENGE2;
                    }
                    break;
                case 5:
                    newNode = COUNTRY_ENDLESS;
                    break;
                default:
                    break;
                }
                break;
            case 9:
                switch (key) {
                case 2:
                    newNode = COUNTRY_HOME;
                    break;
                case 5:
                    newNode = COUNTRY_CHALLENGE;
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }

            if (newNode > 0 && !noTresp() && (key == 2 || key == 5)) {
                acquire();
                return;
            }
        } else {
            switch (key) {
            case -5:
            case 8:
            case 53:
                if (mode == MODE_BATTLE_DIALOG) {
                    if (cur == 0) {
                        GameCanvas.writeRecord("gamedata", game.serializeGame(), 1);
                        mode = 11;
                        dialogPages = null;
                        game.mode = 11;
                        game.loadStory();
                        pageIndex = 0;
                        dialogPages = game.itemList;
                        return;
                    } else if (cur == 1) {
                        mode = MODE_HOME;
                        cur = 0;
                        return;
                    }
                } else if (mode == MODE_NEW_CONFIRM) {
                    if (cur == 0) {
                        GameCanvas.writeRecord("gamedata", game.serializeGame(), 1);
                        game.menuIndex = 0;
                        game.releaseImages(1);
                        game.nextState = 12;
                        game.stateTimer = 0;
                        game.stateB = 12;
                        return;
                    } else if (cur == 1) {
                        GameCanvas.writeRecord("gamedata", game.serializeGame(), 1);
                        if (!noTresp()) {
                            mode = SUBMODE_TIPS_READ;
                            dialogPages = null;
                            game.mode = 14;
                            game.loadStory();
                            pageIndex = 0;
                            dialogPages = game.itemList;
                            cur = 0;
                            return;
                        }
                        mode = MODE_HOME;
                        cur = 0;
                        return;
                    }
                } else if (mode == MODE_SELECT_COUNTRY) {
                    if (cur == 0) {
                        GameCanvas.writeRecord("gamedata", game.serializeGame(), 1);
                        game.menuIndex = 0;
                        game.releaseImages(1);
                        game.nextState = 15;
                        game.stateTimer = 0;
                        game.stateB = 15;
                        game.battleResult = 1000;
                        return;
                    } else if (cur == 1) {
                        GameCanvas.writeRecord("gamedata", game.serializeGame(), 1);
                        game.menuIndex = 0;
                        game.releaseImages(1);
                        game.nextState = 15;
                        game.stateTimer = 0;
                        game.stateB = 15;
                        game.battleResult = 2000;
                        return;
                    }
                } else if (mode == MODE_SELECT_LANE) {
                    if (cur == 0) {
                        System.out.println("Tower Break Endless 3 Lines");
                        GameCanvas.writeRecord("gamedata", game.serializeGame(), 1);
                        game.menuIndex = 0;
                        game.releaseImages(1);
                        game.nextState = 15;
                        game.stateTimer = 0;
                        game.stateB = 15;
                        game.battleResult = 3000;
                        game.rowCount = 3;
                        newNode = 9;
                        return;
                    } else if (cur == 1) {
                        GameCanvas.writeRecord("gamedata", game.serializeGame(), 1);
                        System.out.println("Tower Break Endless 4 Lines");
                        game.menuIndex = 0;
                        game.releaseImages(1);
                        game.nextState = 15;
                        game.stateTimer = 0;
                        game.stateB = 15;
                        game.battleResult = 3000;
                        game.rowCount = 4;
                        newNode = 10;
                        return;
                    } else if (cur == 2) {
                        System.out.println("Tower Break Endless 5 Lines");
                        GameCanvas.writeRecord("gamedata", game.serializeGame(), 1);
                        game.menuIndex = 0;
                        game.releaseImages(1);
                        game.nextState = 15;
                        game.stateTimer = 0;
                        game.stateB = 15;
                        game.battleResult = 3000;
                        game.rowCount = 5;
                        newNode = 11;
                        return;
                    }
                } else if (mode == MODE_COST) {
                    if (cur == 0) {
                        cur = 0;
                        mode = 16;
                        return;
                    } else if (cur == 1) {
                        mode = MODE_CANCEL_CONFIRM;
                        cur = 0;
                        return;
                    }
                } else if (mode == MODE_CANCEL_CONFIRM) {
                    if (cur == 1) {
                        eHave[newNode] = true;
                        daylight[newNode] = false;
                        noLess[newNode] = 0;
                        ownLeve[newNode] = -1;
                        mode = MODE_HOME;
                        flNew = 0;
                        if (!noTresp()) {
                            game.mode = 14;
                            game.loadStory();
                            mode = 15;
                            pageIndex = 0;
                            dialogPages = game.itemList;
                            return;
                        }
                        mode = MODE_HOME;
                        return;
                    } else if (cur == 0) {
                        mode = MODE_COST;
                        cur = 0;
                        return;
                    }
                } else if (mode == 10) {
                    if (pageIndex < dialogPages.size() - 1) {
                        pageIndex++;
                    } else if (game.mode == 10) {
                        mode = MODE_NEW_CONFIRM;
                        ablHint[newNode] = 2;
                    } else if (game.mode == 101) {
                        mode = MODE_NEW_CONFIRM;
                        ablHint[newNode] = 2;
                    } else if (game.mode == 13) {
                        mode = MODE_COST;
                        cur = 0;
                    } else if (game.mode == 16) {
                        mode = MODE_NEW_CONFIRM;
                        cur = 0;
                    } else if (game.mode == 18) {
                        mode = MODE_BATTLE_DIALOG;
                        cur = 0;
                    } else {
                        mode = MODE_HOME;
                    }
                } else if (mode == 11) {
                    if (pageIndex < dialogPages.size() - 1) {
                        pageIndex++;
                    } else {
                        game.menuIndex = 0;
                        game.releaseImages(1);
                        game.nextState = 2;
                        game.stateB = 50;
                        game.loadTips();
                    }
                } else if (mode == 12) {
                    if (pageIndex < dialogPages.size() - 1) {
                        pageIndex++;
                    } else {
                        mode = MODE_NEW_CONFIRM;
                        cur = 0;
                        return;
                    }
                } else if (mode == 13) {
                    if (pageIndex < dialogPages.size() - 1) {
                        pageIndex++;
                    } else {
                        mode = 4;
                        cur = 0;
                        return;
                    }
                } else if (mode == 14) {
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
                } else if (mode == 15) {
                    if (pageIndex < dialogPages.size() - 1) {
                        pageIndex++;
                    } else {
                        mode = MODE_HOME;
                    }
                } else if (mode == 16) {
                    if (cur == 0) {
                        mode = 14;
                        dialogPages = null;
                        game.mode = 15;
                        game.loadStory();
                        pageIndex = 0;
                        dialogPages = game.itemList;
                        cur = 0;
                        return;
                    } else if (cur == 1) {
                        eHave[newNode] = true;
                        daylight[newNode] = false;
                        noLess[newNode] = 0;
                        ownLeve[newNode] = -1;
                        mode = MODE_HOME;
                        flNew = 0;
                        GameCanvas.writeRecord("gamedata", game.serializeGame(), 1);
                        if (!noTresp()) {
                            mode = SUBMODE_TIPS_READ;
                            dialogPages = null;
                            game.mode = 14;
                            game.loadStory();
                            pageIndex = 0;
                            dialogPages = game.itemList;
                            cur = 0;
                            return;
                        }
                        mode = MODE_HOME;
                    }
                }
                break;
            case -2:
            case 6:
            case 56:
                if (mode == MODE_BATTLE_DIALOG) {
                    cur++;
                    if (cur > 1) {
                        cur = 0;
                        return;
                    }
                } else if (mode == MODE_NEW_CONFIRM) {
                    cur++;
                    if (cur > 1) {
                        cur = 0;
                        return;
                    }
                } else if (mode == MODE_SELECT_COUNTRY) {
                    if (cur < 1) {
                        cur++;
                        return;
                    }
                    cur = 0;
                    return;
                } else if (mode == MODE_SELECT_LANE) {
                    if (cur < 2) {
                        cur++;
                        return;
                    }
                    cur = 0;
                    return;
                } else if (mode == MODE_COST) {
                    if (cur < 1) {
                        cur++;
                        return;
                    }
                    cur = 0;
                    return;
                } else if (mode == MODE_CANCEL_CONFIRM) {
                    if (cur < 1) {
                        cur++;
                        return;
                    }
                    cur = 0;
                    return;
                } else if (mode == SUBMODE_TIPS_READ) {
                    if (pageIndex < dialogPages.size() - 1) {
                        pageIndex++;
                        return;
                    }
                    break;
                } else if (mode == 11) {
                    if (pageIndex < dialogPages.size() - 1) {
                        pageIndex++;
                        return;
                    }
                    break;
                } else if (mode == 12) {
                    if (pageIndex < dialogPages.size() - 1) {
                        pageIndex++;
                        return;
                    }
                    break;
                } else if (mode == 13) {
                    if (pageIndex < dialogPages.size() - 1) {
                        pageIndex++;
                        return;
                    }
                    break;
                } else if (mode == 14) {
                    if (pageIndex < dialogPages.size() - 1) {
                        pageIndex++;
                        return;
                    }
                    break;
                } else if (mode == 15) {
                    if (pageIndex < dialogPages.size() - 1) {
                        pageIndex++;
                        return;
                    }
                    break;
                } else if (mode == 16) {
                    cur = 1;
                    return;
                }
                break;
            case -1:
            case 1:
            case 50:
                if (mode == MODE_BATTLE_DIALOG) {
                    cur--;
                    if (cur < 0) {
                        cur = 1;
                        return;
                    }
                } else if (mode == MODE_NEW_CONFIRM) {
                    cur--;
                    if (cur < 0) {
                        cur = 1;
                        return;
                    }
                } else if (mode == MODE_SELECT_COUNTRY) {
                    if (cur > 0) {
                        cur--;
                        return;
                    }
                    cur = 1;
                    return;
                } else if (mode == MODE_SELECT_LANE) {
                    if (cur > 0) {
                        cur--;
                        return;
                    }
                    cur = 2;
                    return;
                } else if (mode == MODE_COST) {
                    if (cur > 0) {
                        cur--;
                        return;
                    }
                    cur = 1;
                    return;
                } else if (mode == MODE_CANCEL_CONFIRM) {
                    if (cur > 0) {
                        cur--;
                        return;
                    }
                    cur = 1;
                    return;
                } else if (mode == SUBMODE_TIPS_READ) {
                    if (pageIndex > 0) {
                        pageIndex--;
                        return;
                    }
                    break;
                } else if (mode == 11) {
                    if (pageIndex > 0) {
                        pageIndex--;
                        return;
                    }
                    break;
                } else if (mode == 12) {
                    if (pageIndex > 0) {
                        pageIndex--;
                        return;
                    }
                    break;
                } else if (mode == 13) {
                    if (pageIndex > 0) {
                        pageIndex--;
                        return;
                    }
                    break;
                } else if (mode == 14) {
                    if (pageIndex > 0) {
                        pageIndex--;
                        return;
                    }
                    break;
                } else if (mode == 15) {
                    if (pageIndex > 0) {
                        pageIndex--;
                        return;
                    }
                    break;
                } else if (mode == 16) {
                    cur = 0;
                    return;
                }
                break;
            case 100:
                if (mode == MODE_SELECT_COUNTRY) {
                    mode = MODE_HOME;
                    cur = 0;
                    return;
                } else if (mode == MODE_SELECT_LANE) {
                    mode = MODE_HOME;
                    cur = 0;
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
        int sliceH = (h - imgBattlePieces.getHeight()) / imgBattlePanel.getHeight();
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawImage(imgBattleCards, x, y, 0);
        for (int i = 1; i < sliceH; i++) {
            g.drawImage(imgBattlePanel, x, y + i * imgBattlePanel.getHeight(), 0);
        }
        g.drawImage(imgBattlePanel, x, (y + h) - imgBattlePieces.getHeight(), 36);
        g.drawImage(imgBattlePieces, x, y + h, 36);
    }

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
        g.setClip(ax, ay, 25, 31);
        g.drawImage(imgPlayerSprite, ax - animOffset, ay - 31 * state, 0);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public static void drawFace(Graphics g, int face, int x, int y) {
        int ax = x - 3;
        int ay = y;
        g.setClip(ax, ay, 31, 31);
        g.drawImage(imgTowerFace, ax - 31 * face, ay, 0);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    // Animation state for character walk
    public int animFrame = 0;
    public int animOffset;  // pixel offset for walk animation

    public final void paint(Graphics g) {
        // Draw map background
        g.drawImage(imgMapBg, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);

        // Draw all map nodes
        int i = 0;
        while (i <= 9) {
            g.drawImage(imgCountry[i], countryPosition[i][0], countryPosition[i][1], 0);
            i++;
        }

        // Draw flags and attack markers
        int f = 0;
        while (f < ownLeve.length - 1) {
            if (ownLeve[f] == 0) {
                g.drawImage(imgPlayerFlag, countryPosition[f][0], countryPosition[f][1] + 36, 36);
            } else {
                g.drawImage(imgEnemyFlag, countryPosition[f][0], countryPosition[f][1] + 36, 36);
            }
            if (daylight[f]) {
                g.drawImage(game.cursorImage, countryPosition[f][0], countryPosition[f][1], 0);
            }
            f++;
        }

        // Draw selected node label and avatar
        if (!daylight[newNode]) {
            int nodeX = countryPosition[newNode][0];
            int nodeY = countryPosition[newNode][1] + 36 - 22;
            // Draw character standing at current node
            drawCharacter(g, 0, nodeX, nodeY);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            // Draw info panel background
            g.drawImage(imgBattleBg, GameCanvas.screenWidth / 2, 252, 3);
            TextRenderer.drawString(g, "" + xy[newNode], GameCanvas.screenWidth / 2, 245, 17);
            g.drawImage(imgLabel, 10, 32, 0);

            if (newNode > 0 && newNode != COUNTRY_CHALLENGE2) {
                g.drawImage(imgWhitePanel, 15, 238, 0);
                if (ownLeve[newNode] == 0) {
                    g.drawImage(imgPlayerFlag, 28, 240, 17);
                } else {
                    g.drawImage(imgEnemyFlag, 28, 240, 17);
                }
            } else if (newNode == COUNTRY_CHALLENGE2) {
                g.drawImage(imgWhitePanel, 15, 238, 0);
                if (ownLeve[newNode] == 0) {
                    g.drawImage(imgPlayerFlag, 28, 240, 17);
                } else {
                    g.drawImage(imgEnemyFlag, 28, 240, 17);
                }
            }
        } else if (daylight[newNode]) {
            // Currently attacking this node
            int nodeX = countryPosition[newNode][0];
            int nodeY = countryPosition[newNode][1] + 28 - 22;
            drawCharacter(g, 0, nodeX, nodeY);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            System.out.println("countryattack: " + newL);
            g.drawImage(imgLabel, 10, 32, 0);
            g.setColor(250, 0, 0);
            g.fillRect((GameCanvas.screenWidth - 160) / 2, 232, 160, 48);
            g.setColor(0, 0, 0);
            g.drawRect((GameCanvas.screenWidth - 160) / 2, 232, 160, 48);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            TextRenderer.drawString(g, "" + xy[newNode], GameCanvas.screenWidth / 2, 240, 17);
            TextRenderer.drawString(g, "\u5728\u6218\u6597\u4e2d!!", GameCanvas.screenWidth / 2, 260, 17); // 在战斗中!!
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }

        // Clear any leftover message bar
        game.setMessages("", "");

        if (mode == MODE_BATTLE_DIALOG) {
            drawPanel(g, 20, 105, 110);
            g.setColor(232, 206, 170);
            g.fillRect(45, 119 + (cur + 2) * GameCanvas.lineHeight, 152, GameCanvas.lineHeight);
            int idx = 0;
            while (idx <= mM1.length - 1) {
                TextRenderer.drawString(g, "" + mM1[idx], GameCanvas.screenWidth / 2, 124 + idx * GameCanvas.lineHeight, 17);
                idx++;
            }
        } else if (mode == MODE_NEW_CONFIRM) {
            drawPanel(g, 20, 105, 110);
            g.setColor(232, 206, 170);
            g.fillRect(45, 119 + (cur + 2) * GameCanvas.lineHeight, 152, GameCanvas.lineHeight);
            int idx = 0;
            while (idx <= mM2.length - 1) {
                TextRenderer.drawString(g, "" + mM2[idx], GameCanvas.screenWidth / 2, 124 + idx * GameCanvas.lineHeight, 17);
                idx++;
            }
        } else if (mode == MODE_SELECT_COUNTRY) {
            drawPanel(g, 20, 105, 110);
            g.setColor(232, 206, 170);
            g.fillRect((GameCanvas.screenWidth / 2) - 75, 139 + cur * GameCanvas.lineHeight, 150, GameCanvas.lineHeight);
            int idx = 0;
            while (idx <= mM3.length - 1) {
                TextRenderer.drawString(g, "" + mM3[idx], GameCanvas.screenWidth / 2, 144 + idx * GameCanvas.lineHeight, 17);
                idx++;
            }
            game.setMessages("\u8fd4\u56de", ""); // 返回
        } else if (mode == MODE_SELECT_LANE) {
            drawPanel(g, 20, 105, 110);
            g.setColor(232, 206, 170);
            g.fillRect((GameCanvas.screenWidth / 2) - 75, 129 + cur * GameCanvas.lineHeight, 150, GameCanvas.lineHeight);
            int idx = 0;
            while (idx <= mM8.length - 1) {
                TextRenderer.drawString(g, "" + mM8[idx], GameCanvas.screenWidth / 2, 134 + idx * GameCanvas.lineHeight, 17);
                idx++;
            }
            game.setMessages("\u8fd4\u56de", ""); // 返回
        } else if (mode == MODE_COST) {
            drawPanel(g, 20, 105, 110);
            g.setColor(232, 206, 170);
            g.fillRect((GameCanvas.screenWidth / 2) - 75, 139 + cur * GameCanvas.lineHeight, 150, GameCanvas.lineHeight);
            int idx = 0;
            while (idx <= mM5.length - 1) {
                TextRenderer.drawString(g, "" + mM5[idx], GameCanvas.screenWidth / 2, 144 + idx * GameCanvas.lineHeight, 17);
                idx++;
            }
        } else if (mode == MODE_CANCEL_CONFIRM) {
            drawPanel(g, 20, 105, 110);
            g.setColor(232, 206, 170);
            g.fillRect((GameCanvas.screenWidth / 2) - 75, 129 + (cur + 1) * GameCanvas.lineHeight, 150, GameCanvas.lineHeight);
            int idx = 0;
            while (idx <= mM6.length - 1) {
                TextRenderer.drawString(g, "" + mM6[idx], GameCanvas.screenWidth / 2, 134 + idx * GameCanvas.lineHeight, 17);
                idx++;
            }
        } else if (mode == 10) {
            // Story page with page counter and blinking cursor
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
                    g.drawImage(game.cursorImage, 201, 256, 0);
                } else if (game.animFrame >= 5 && game.animFrame <= 10) {
                    g.drawImage(game.cursorImage, 201, 258, 0);
                }
                String pageStr = "" + (pageIndex + 1) + "/" + dialogPages.size();
                TextRenderer.drawString(g, pageStr, 150, 260, 20);
                return;
            }
        } else if (mode == 11) {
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
        } else if (mode == 12) {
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
        } else if (mode == 13) {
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
        } else if (mode == 14) {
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
        } else if (mode == 15) {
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
        } else if (mode == 16) {
            drawPanel(g, 20, 105, 110);
            g.setColor(232, 206, 170);
            g.fillRect(45, 119 + (cur + 2) * GameCanvas.lineHeight, 152, GameCanvas.lineHeight);
            int idx = 0;
            while (idx <= mM2.length - 1) {
                TextRenderer.drawString(g, "" + mM2[idx], GameCanvas.screenWidth / 2, 124 + idx * GameCanvas.lineHeight, 17);
                idx++;
            }
        }
    }
}
