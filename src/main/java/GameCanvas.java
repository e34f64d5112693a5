import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Main canvas and game loop. It owns the input state, background music, images and board state,
 * and runs itself on gameThread.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private static boolean allowSlotTwo = true;
    public static boolean paused = false;
    public static int lineHeight = 17;
    public Screen screen;
    /**
     * Holds one game action from getGameAction, or 0 when none is pending.
     */
    public int pendingKey = 0;
    public static int screenWidth = 176;
    public static int screenHeight = 220;
    public Player player = null;
    /**
     * Starts at -1, as does selectedIndex, so the first playTrack call always builds a player.
     * playTrack uses these two as the last track and sound level played.
     */
    public int hoverIndex = -1;
    public int selectedIndex = -1;
    public boolean dirty;
    public boolean dialogShown;
    public boolean active;
    public boolean dirty2;
    public boolean animating2;
    public boolean confirmPending;
    public boolean hasBombItem;
    public int scrollOffset = -10;
    public Image background;
    public int scrollOffset2 = 0;
    public boolean blinkPhase3 = false;
    public boolean animating3 = false;
    public int animTick2 = 0;
    public int animFrame4 = 0;
    public int animPeriod = 20;
    public boolean needsRedraw = false;
    public int frameCounter = 0;
    /**
     * The first sixteen entries are even numbers from 0 to 30, followed by 32, 33 and 34.
     * oddOffsets covers the odd numbers from 1 to 31.
     */
    public int[] columnOffsets = {0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 33, 34};
    public int[] oddOffsets = {1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21, 23, 25, 27, 29, 31};
    public Image backgroundImage;
    public int deckSize;
    public int[] bonusScores = {0, 0, 0, 0, 0, 0, 0, 0};
    public boolean confirmExit = false;
    public int menuIndex = 0;
    public boolean soundEnabled = true;
    public boolean saveEnabled = true;
    private String[] helpLines;
    public int cursorX;
    public int cursorY;
    public int boardLeft;
    public int battleLock;
    public int animFrame;
    public int confirmIndex;
    public int comboCount = 0;
    /**
     * Entries 0 to 31 form four groups of eight that repeat the same first column in the same
     * order. Entries 32 to 34 line up with columnOptions.
     */
    public String[][] towerTitles = {{"\u5fe0\u72ac\u4e4b\u5854", "\u5f97\u5206"}, {"\u5927\u6f20\u4e4b\u5854", "\u5f97\u5206"},
            {"\u65e5\u51fa\u4e4b\u5854", "\u5f97\u5206"}, {"\u6b62\u71c3\u4e4b\u5854", "\u5f97\u5206"},
            {"\u529b\u91cf\u4e4b\u5854", "\u5f97\u5206"}, {"\u6212\u5f8b\u4e4b\u5854", "\u5f97\u5206"},
            {"\u4e16\u754c\u4e4b\u5854", "\u5f97\u5206"}, {"\u590d\u6d3b\u4e4b\u5854", "\u5f97\u5206"},
            {"\u5fe0\u72ac\u4e4b\u5854", "\u8fc7\u5173\u7528\u65f6"},
            {"\u5927\u6f20\u4e4b\u5854", "\u8fc7\u5173\u7528\u65f6"},
            {"\u65e5\u51fa\u4e4b\u5854", "\u8fc7\u5173\u7528\u65f6"},
            {"\u6b62\u71c3\u4e4b\u5854", "\u8fc7\u5173\u7528\u65f6"},
            {"\u529b\u91cf\u4e4b\u5854", "\u8fc7\u5173\u7528\u65f6"},
            {"\u6212\u5f8b\u4e4b\u5854", "\u8fc7\u5173\u7528\u65f6"},
            {"\u4e16\u754c\u4e4b\u5854", "\u8fc7\u5173\u7528\u65f6"},
            {"\u590d\u6d3b\u4e4b\u5854", "\u8fc7\u5173\u7528\u65f6"},
            {"\u5fe0\u72ac\u4e4b\u5854", "\u5269\u4f59\u529b\u91cf"},
            {"\u5927\u6f20\u4e4b\u5854", "\u5269\u4f59\u529b\u91cf"},
            {"\u65e5\u51fa\u4e4b\u5854", "\u5269\u4f59\u529b\u91cf"},
            {"\u6b62\u71c3\u4e4b\u5854", "\u5269\u4f59\u529b\u91cf"},
            {"\u529b\u91cf\u4e4b\u5854", "\u5269\u4f59\u529b\u91cf"},
            {"\u6212\u5f8b\u4e4b\u5854", "\u5269\u4f59\u529b\u91cf"},
            {"\u4e16\u754c\u4e4b\u5854", "\u5269\u4f59\u529b\u91cf"},
            {"\u590d\u6d3b\u4e4b\u5854", "\u5269\u4f59\u529b\u91cf"},
            {"\u5fe0\u72ac\u4e4b\u5854", "\u8fc7\u5173\u7528\u65f6"},
            {"\u5927\u6f20\u4e4b\u5854", "\u8fc7\u5173\u7528\u65f6"},
            {"\u65e5\u51fa\u4e4b\u5854", "\u8fc7\u5173\u7528\u65f6"},
            {"\u6b62\u71c3\u4e4b\u5854", "\u8fc7\u5173\u7528\u65f6"},
            {"\u529b\u91cf\u4e4b\u5854", "\u8fc7\u5173\u7528\u65f6"},
            {"\u6212\u5f8b\u4e4b\u5854", "\u8fc7\u5173\u7528\u65f6"},
            {"\u4e16\u754c\u4e4b\u5854", "\u8fc7\u5173\u7528\u65f6"},
            {"\u590d\u6d3b\u4e4b\u5854", "\u8fc7\u5173\u7528\u65f6"},
            {"\u7fa4\u661f\u4e4b\u5854 (\u65e0\u9650)", "3 \u5217"},
            {"\u7fa4\u661f\u4e4b\u5854 (\u65e0\u9650)", "4 \u5217"},
            {"\u7fa4\u661f\u4e4b\u5854 (\u65e0\u9650)", "5 \u5217"}};
    /**
     * These five tables share the same shape, 9 rows by 5 entries.
     */
    public int[][] cellScores = new int[9][5];
    public int[][] cellLevels = new int[9][5];
    public int[][] cellTimers = new int[9][5];
    public int[][] cellCounts = new int[9][5];
    public int[][] bestScores = new int[9][5];

    public static String[] confirmTexts = {"\u662f\u5426\u9000\u51fa\u6e38\u620f", "\u5e76\u8fde\u63a5\u7f51\u7edc?", "\u5426",
            "\u662f"};

    public String[] optionLabels = {"\u58f0\u97f3", "\u91cd\u7f6e\u5b58\u6863"};
    public String[] columnOptions = {"3 \u5217", "4 \u5217", "5 \u5217"};
    public String[] helpMenuItems = {"\u5e2e\u52a9\u83dc\u5355", "\u6e38\u620f\u5e2e\u52a9", "\u73a9\u6cd5\u7ec3\u4e60",
            "\u914b\u957f\u4e4b\u5bb6"};
    public String[] mainMenuItems = {"\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u66f4\u591a\u6e38\u620f", "\u9009\u9879",
            "\u5f53\u524d\u72b6\u51b5", "\u5173\u4e8e", "\u9000\u51fa"};
    public String[] confirmLabels = {"\u4f60\u7684\u5f53\u524d\u8bb0\u5f55", "\u5c06\u88ab\u6e05\u7a7a,",
            "\u786e\u5b9a\u8981\u5f00\u59cb", "\u4e00\u4e2a\u65b0\u6e38\u620f\u5417\uff1f", "", "\u5426", "\u662f"};
    public String[] creditText = {"\u6cf0\u56fd\u65b9\u5757", "", "Ver. 1.0.0", "", "\u00a9SAMPLE", "", "\u53d1\u884c\u5546:",
            "\u793a\u4f8b\u54c1\u724c\u662f", "\u793a\u4f8b\u7f51\u65d7\u4e0b", "\u77e5\u540d\u624b\u673a\u6e38",
            "\u620f\u54c1\u724c", "\u793a\u4f8b\u7f51", "(Nasdaq: ", "EXMP)", "\u662f\u4e2d\u56fd\u624b\u673a",
            "\u5a31\u4e50\u5148\u950b\u95e8", "\u6237\u548c\u4e2d\u56fd\u9886", "\u5148\u76842.5G\u65e0",
            "\u7ebf\u589e\u503c\u670d\u52a1", "\u63d0\u4f9b\u5546", "www", ".publisher", ".example", "",
            "\u5ba2\u670d\u7535\u8bdd\uff1a", "010-", "12345678", "service", "@publisher", ".example", "",
            "\u5f00\u53d1\u5546:", "\u682a\u5f0f\u4f1a\u793e\u6837\u672c", "", "\u975e\u5e38\u611f\u8c22",
            "\u60a8\u7684\u4f7f\u7528!", "", "\u672c\u8f6f\u4ef6\u4f7f\u7528", "DynaFont,", "DynaFont\u662f",
            "DynaComware", "Taiwan Inc.", "\u7684\u6ce8\u518c\u5546\u6807."};
    public String[] characterNames = {"\u9009\u62e9\u4eba\u7269", "\u8d1d\u5609", "\u6ce2\u5361", "\u9c81\u514b"};
    public String[] villageLabels = {"\u914b\u957f: ", "\u914b\u957f\u4e4b\u5c4b: ", "\u8c61\u7259\u96d5\u9970: ",
            "\u6751\u6c11\u623f\u5c4b: ", "\u4eba\u53e3: ", "\u77f3\u677f\u8def: ", "\u5b9d\u85cf: ",
            "\u96d5\u50cf\u5ea7: ", "\u98de\u9e1f: "};
    public String[] menuTitles = {"\u5f53\u524d\u72b6\u51b5", "\u6392\u884c\u699c", "\u6751\u843d\u73b0\u72b6"};
    public String[] exitLabels = {"\u4f60\u786e\u8ba4\u8981", "\u9000\u51fa\u5417\uff1f", "", "\u5426", "\u662f"};
    public String[] itemNames = {"\u91d1\u9524", "\u706b\u70ac", "\u70b8\u5f39", "\u53cc\u8272\u77f3\u7816",
            "\u987d\u76ae\u7334", "\u7eff\u8725\u8734", "\u731b\u72b8\u8c61"};

    public int soundLevel = 3;
    /**
     * Matches the default soundLevel of 3, since playTrack sets this to soundLevel * 20.
     */
    public int frameDelay = 60;
    public boolean soundOn = true;
    public String captionTop;
    public String statusText;
    public int comboCount2 = 0;
    public int hintTimer = 0;
    public int screenState = -1;
    public int direction = 0;
    public int menuMode = 0;
    public String[] buttonLabels = {"GO!", "DATA", "HELP", "VS.", "Opt.", "SAVE"};
    public int eventRoll = 0;
    public int autoTimer = 0;
    public int animFrame2 = 0;
    public int fadeDirection = 0;
    public int animStep = 0;
    public AudioManager audioManager;
    public TextRenderer currentScreen;
    public Vector messageQueue;
    public GameData game;
    public Image imgFrame1;
    public Image bgBlue;
    public Image backgroundImage2;
    public Image imgBar;
    public Image backdrop;
    public Image bgImage1;
    public Image arrowIcon;
    public Image barImage;
    public Image decorImage;
    public Image[] digitImages = new Image[5];
    public Image hudImageA;
    public Image bigDigits;
    public Image bonusImage;
    public Image arrowImage;
    public Image buttonImage;
    public Image hudImageF;
    public Image cursorImage;
    public Image blinkImage;
    public Image commandImage;
    public Image hudImageJ;
    public Image effectImage;
    public Image bottomBar;
    public Image bombImage;
    public Image bonusImage2;
    public Image hpBarImage;
    public Image counterImage;
    public Image faceImage;
    public Image bgFinal;
    public int effectX = 0;
    public int effectY = 0;
    public int frameTicks = 0;
    public Tile[][] cells;
    public Tile leftPlayer;
    public Tile rightPlayer;
    public Tile shotA;
    public Tile shotB;
    public Random random;
    public Tile nextTileLeft;
    public Tile aimMarker;
    public AnimatedSprite animator;
    public int columnCount = 4;
    public boolean bonusPending;
    public boolean bonusGiven;
    public int hoverY;
    public int[] columnScores = {0, 0, 0, 0, 0};
    public int destroyedA;
    public int bulletCount;
    public boolean actionConsumed;
    public boolean clearPending;
    public boolean blockedRight;
    public int moveDirection;
    public int tutorialStep;
    public int damageDealt;
    public boolean leftActive;
    public int hitsLeft;
    public int hitsRight;
    public boolean rightActive;
    public boolean awaitingInput;
    public int blinkPhase2;
    public int blinkFrame;
    public int blinkPhase;
    public int counterB;
    public int comboRight;
    public int spinTick;
    public int pathIndex;
    public int minutes;
    public int lineCount;
    public int chainCount;
    public int comboCount3;
    public int clearCount;
    public int animStep2;
    public int animLimit;
    public int activeColumn;
    public int dropDelay;
    public int lastPiece;
    public int baseLevel = 0;
    public int cameraX = 0;
    public int cameraY = 0;
    public int dragX = 0;
    public int dragY = 0;
    public int effectTimer = 0;
    public int blinkToggle = 0;
    public int bonusCounter = 0;
    public int bannerActive = 0;
    public int bannerX = 0;
    public int bannerY = 0;
    public int bonusA = 0;
    public int itemIndex = 0;
    public int hintRow = 0;
    public int hintColumn = 0;
    public int[] leftCell = {0, 0};
    public int flightState = 0;
    public int flashTimer = 0;
    public int flashCount = 0;
    public int lastChoice;
    public int confirmedChoice;
    public int pickRow = 0;
    public int pickCol = 0;
    public int bonusB = 0;
    public int idleCounter = 0;
    public int[] playerPos = {0, 0};
    public int ammoA = 0;
    public int ammoB = 0;
    public int panelX;
    public int health;
    public int displayScore;
    public int goalScore;
    public int animOffset;
    public int iconY;
    public int iconSize;
    public int comboCount4;
    public int labelY;
    public int buttonX;
    public int buttonY;
    public int buttonWidth;
    public int buttonHeight;
    public int confirmKind;
    public int gridY;
    public int cellWidth;
    public int cellHeight;
    public int barX;
    public int barY;
    public int barValue;
    public int[] columnCounts = {0, 0, 0, 0, 0, 0, 0};
    public int animating;
    public int currentPlayer;
    public boolean paused2 = false;
    public int previewShown;
    public boolean bonusActive;
    public boolean pendingSpecial;
    public boolean familyMode;
    public int colorCount = 5;
    public boolean allowBlast = true;
    public boolean allowSpecialPieces = true;
    public int flashTimer2 = 0;
    public int leftCombo = 0;
    public int progressRight = 0;
    public int holdCount = 0;
    public int dragCount = 0;
    public int stageLeft = 0;
    public int stageRight = 0;
    public int blinkFrame2 = 0;
    public int animCounter = 0;
    public int difficulty2 = 1;
    public int extraMoves = 0;
    public int bonusA2;
    public int bonusB2;
    public int bonusC;
    public int bonusD;
    public int countOne;
    public int countRun4;
    public int countRun5;
    public int countFour;
    public int countFive;
    public int popupPageTotal;
    public String[] dialogLines = null;
    public int frameCount2;
    public boolean fullScreen;
    public int themeId = 0;
    public int direction2 = 0;
    public int effectX2;
    public int effectY2;
    public int fpsTimer;
    public boolean musicOn = true;
    public boolean easyMode = true;
    public int lastKey;
    public boolean stageBonus;
    public int chapter;
    public int turnCount;
    public int turnCount2;
    public int bossPhase;
    public Thread gameThread;
    public WildTower midlet;
    private boolean musicPlaying = false;
    public long lastTime;
    public long now;
    public long delta;
    public long frameMs;
    public int frameCount = 0;
    private boolean villagePending = false;
    private boolean returnToGame = false;
    private boolean popupPending = false;
    public int storyStep;
    /**
     * The first element is the entry count: 40 offsets follow, rising from 0 to 189.
     */
    public int[] helpPageOffsets = {40, 0, 5, 10, 15, 20, 24, 29, 34, 38, 43, 48, 53, 58, 63, 68, 73, 78, 83, 88, 93, 98, 103, 108,
            113, 118, 123, 128, 133, 138, 141, 146, 151, 156, 160, 165, 169, 174, 179, 184, 189};
    public int[][] towerDefs = {{1, 0}, {2, 1}, {3, 2}, {8, 3}, {9, 4}, {10, 5}, {11, 6}, {12, 7}, {13, 2}, {14, 2}, {15, 2},
            {16, 8}, {17, 9}, {19, 7}, {20, 7}, {21, 10}, {22, 12}, {23, 6}, {24, 6}, {25, 11}, {26, 6}, {45, 6},
            {67, 6}, {81, 6}, {101, 6}};
    /**
     * Each row starts with its own length. For example, {3, 0, 4, 8} holds three offsets.
     */
    public int[][] pathDefs = {{11, 0, 4, 8, 12, 16, 18, 22, 26, 29, 33, 37},
            {14, 0, 4, 8, 12, 16, 20, 24, 28, 31, 35, 39, 41, 45, 49}, {1, 0}, {6, 0, 3, 7, 9, 13, 17}, {2, 0, 3},
            {5, 0, 4, 8, 12, 15}, {2, 0, 4}, {3, 0, 4, 8}, {3, 0, 3, 7},
            {21, 0, 3, 7, 11, 13, 17, 21, 25, 27, 31, 33, 37, 39, 43, 47, 51, 55, 58, 61, 65, 69}, {4, 0, 4, 8, 12},
            {5, 0, 4, 8, 12, 16}, {2, 0, 4}};
    public int mapOffsetX = 0;
    public int mapOffsetY = 0;
    public int mapOffsetZ = 0;
    /**
     * Computed once from screenWidth when the instance is built, for example 176 + 20 = 196, which
     * is past the right edge. Changing screenWidth later does not move these.
     */
    public int menuX1 = screenWidth + 20;
    public int menuXStart = -40;
    public int menuYStart = 70;
    public int menuX2 = screenWidth + 80;
    public int menuX3 = screenWidth + 100;
    public int menuX4 = screenWidth + 120;
    public int menuX5 = screenWidth + 140;
    public int menuX6 = screenWidth + 160;
    public int menuX7 = screenWidth + 180;
    public int mapId = 0;
    public int scrollX = 0;
    public int scrollY = 0;
    public int dragStartX = 0;
    public int dragStartY = 0;
    public int dragEndX = 0;
    public int dragEndY = 0;
    public int charMode = 0;
    public int selectedIdx = 0;
    public int panelMarginX = 110;
    public int panelMarginY = 110;
    /**
     * Same rule as the menuX fields. For example, 220 + 10 = 230 is below the bottom edge.
     */
    public int bannerY1 = screenHeight + 10;
    public int bannerY2 = screenHeight + 50;
    public int bannerY3 = screenHeight + 60;
    public int bannerY4 = screenHeight + 70;
    public int bannerY5 = screenHeight + 70;
    public int bannerY6 = screenHeight + 70;
    public int bannerY7 = screenHeight + 70;
    public int modeNormal = 0;
    public int modeHard = 1;
    public int modeExpert = 4;
    public int slot2Kind = 2;
    public int slot4Kind = 3;
    public int slot5Kind = 2;
    public int slot6Kind = 3;
    public int gridColumns = 2;
    public int gridRows = 3;
    /**
     * The first element is the count: 8 offsets follow here, and 6 in helpLayout.
     */
    public int[] menuLayout = {8, 0, 11, 24, 32, 41, 49, 65, 73};
    public int[] helpLayout = {6, 0, 32, 60, 64, 80, 104};

    public GameCanvas(WildTower midlet) {
        this.midlet = midlet;
        this.setFullScreenMode(true);
        // Created before GameData, which takes it as an argument.
        this.currentScreen = new TextRenderer(1);
        this.loadImagesForState(0);
        this.setCaptions("", "");
        this.messageQueue = new Vector();
        // The static init runs before the instance below is constructed.
        GameData.init();
        this.game = new GameData(this, this.currentScreen);
        this.audioManager = new AudioManager(this);
        this.resetGame();
        // Runs after resetGame, so the stored options are applied last.
        this.loadOptions(this.readRecord("option", 1));
        this.screen = new Screen(screenWidth, screenHeight);
        this.random = new Random();
        // Five columns, the largest of the 3, 4 and 5 column choices. columnScores also has five
        // slots.
        this.cells = new Tile[5][Tile.rowLength];
        this.leftPlayer = new Tile();
        this.rightPlayer = new Tile();
        this.shotA = new Tile();
        this.shotB = new Tile();
        this.nextTileLeft = new Tile();
        this.aimMarker = new Tile();
        this.animator = new AnimatedSprite();
        // Started last, so every field is set before run() can read it.
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    /**
     * Restarts playback only while music is meant to be on and the player is not already started.
     * A stopped or closed player stays silent.
     */
    private void resumeMusic() {
        // 400 is Player.STARTED
        if (this.musicPlaying && this.player != null && this.player.getState() != 400) {
            // Start failures are swallowed and music stays off. musicPlaying is left set, so a
            // later call tries again.
            try {
                this.player.start();
            } catch (Exception e) {
            }

        }
    }

    // Restarts the background music when the track or the sound level has changed.
    private void playTrack(int track) {
        // Skips all work when both the track and the level are unchanged. This makes repeated
        // calls from the loop cheap.
        if (this.hoverIndex != track || this.selectedIndex != this.soundLevel) {
            // Volume ranges from 0 to 100. For example, level 3 gives 60 and level 5 gives 100.
            this.frameDelay = this.soundLevel * 20;

            try {
                // The old player is released and the VM is asked to collect before a new one is
                // allocated.
                if (this.player != null) {
                    this.player.stop();
                    this.player = null;
                    System.gc();
                }

                // At level 0 the old track is stopped and nothing replaces it.
                if (this.soundLevel != 0) {
                    switch(track) {
                    case 0:
                        this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/title.mid"), "audio/midi");
                        // The player must be realized before its VolumeControl can be fetched.
                        this.player.realize();
                        ((VolumeControl)((Controllable)this.player).getControl("VolumeControl")).setLevel(this.frameDelay);
                        // A loop count of -1 repeats the track until it is stopped.
                        this.player.setLoopCount(-1);
                        break;
                    case 1:
                        this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/maingame.mid"), "audio/midi");
                        this.player.realize();
                        ((VolumeControl)((Controllable)this.player).getControl("VolumeControl")).setLevel(this.frameDelay);
                        this.player.setLoopCount(-1);
                        break;
                    case 2:
                        this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/villagemap.mid"), "audio/midi");
                        this.player.realize();
                        ((VolumeControl)((Controllable)this.player).getControl("VolumeControl")).setLevel(this.frameDelay);
                        this.player.setLoopCount(-1);
                        break;
                    case 3:
                        this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/stagebgm1.mid"), "audio/midi");
                        this.player.realize();
                        ((VolumeControl)((Controllable)this.player).getControl("VolumeControl")).setLevel(this.frameDelay);
                        this.player.setLoopCount(-1);
                        break;
                    case 4:
                        this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/complete.mid"), "audio/midi");
                        this.player.realize();
                        ((VolumeControl)((Controllable)this.player).getControl("VolumeControl")).setLevel(this.frameDelay);
                        this.player.setLoopCount(-1);
                        break;
                    case 5:
                        this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/fail.mid"), "audio/midi");
                        this.player.realize();
                        ((VolumeControl)((Controllable)this.player).getControl("VolumeControl")).setLevel(this.frameDelay);
                        this.player.setLoopCount(-1);
                    }

                    // A track outside 0 to 5 leaves player null here. The exception is caught and
                    // musicPlaying stays unchanged.
                    this.player.start();
                    this.musicPlaying = true;
                }
            } catch (Exception e) {
            }

            // Recorded even when creation failed, so the same track and level are not retried
            // until one of them changes.
            this.hoverIndex = track;
            this.selectedIndex = this.soundLevel;
        }
    }

    /**
     * Leaves hoverIndex and selectedIndex as they are. A later playTrack with the same track and
     * level will therefore not restart music.
     */
    private void stopMusic() {
        // Cleared first so resumeMusic will not restart the player.
        this.musicPlaying = false;

        try {
            if (this.player != null) {
                this.player.stop();
                // Closing frees the device player. Setting it to null lets playTrack skip its own
                // stop.
                this.player.close();
                this.player = null;
            }
        } catch (Exception e) {
        }

    }

    /**
     * Maps raw key codes to actions. 100 and 200 collect two groups of keys and lie outside the
     * Canvas game actions, so they cannot clash with UP, LEFT, RIGHT, DOWN or FIRE.
     */
    public final int getGameAction(int keyCode) {
        // In state 59, number keys 1, 3, 4, 6, 7 and 9 come back as their own codes, so that
        // screen can tell them apart. Key 5 still acts as FIRE.
        if (this.screenState == 59) {
            switch(keyCode) {
            case -22:
            case -7:
            case 22:
                return 100;
            case -21:
            case -6:
            case 21:
                return 200;
            case 1:
                return 1;
            case 2:
                return 2;
            case 5:
                return 5;
            case 6:
                return 6;
            case 8:
            case 53:
                return 8;
            case 49:
                return 49;
            case 51:
                return 51;
            case 52:
                return 52;
            case 54:
                return 54;
            case 55:
                return 55;
            case 57:
                return 57;
            default:
                return super.getGameAction(keyCode);
            }
        } else {
            // Elsewhere, number keys 2, 4, 6 and 8 act as UP, LEFT, RIGHT and DOWN, and 5 acts as
            // FIRE.
            switch(keyCode) {
            case -22:
            case -7:
            case 22:
                return 100;
            case -21:
            case -6:
            case 21:
                return 200;
            case 1:
            case 50:
                return 1;
            case 2:
            case 52:
                return 2;
            case 5:
            case 54:
                return 5;
            case 6:
            case 56:
                return 6;
            case 8:
            case 53:
                return 8;
            // Any other code uses the platform mapping, which may return 0 for a key with no game
            // action.
            default:
                return super.getGameAction(keyCode);
            }
        }
    }

    /**
     * Only one action is stored at a time. A newer press replaces the stored action.
     */
    public final void keyPressed(int keyCode) {
        // In state 5, a held action is kept until release, so a second key pressed meanwhile is
        // ignored.
        if (this.screenState != 5 || this.pendingKey <= 0) {
            this.pendingKey = this.getGameAction(keyCode);
        }
    }

    /**
     * Releasing any key clears the action, even when a different key is still held.
     */
    public final void keyReleased(int keyCode) {
        // Also re-arms actionConsumed, so the next press can be handled again.
        this.pendingKey = 0;
        this.actionConsumed = false;
    }

    // Maps fire and the two soft keys to their key bit masks.
    private static int actionMask(int action) {
        // Each result is a separate bit: 16, 32 or 64. Results can be OR-ed together, and any
        // other action gives 0.
        if (action != 53 && action != 8 && action != -5) {
            if (action == 200) {
                return 32;
            } else {
                return action == 100 ? 64 : 0;
            }
        } else {
            return 16;
        }
    }
}
