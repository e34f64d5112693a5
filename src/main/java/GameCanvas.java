import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Main canvas and game loop. It owns the input state, background music, images and board state,
 * and runs itself on gameThread.
 *
 * MIDP canvas whose paint dispatches on state. States 1, 5, 9 and 11 further branch on menuState,
 * modeState, recordState and helpState.
 *
 * Main canvas, where screenState selects which handler reads pendingKey. State 2 is the loading
 * screen. Transitions set frameTicks to 0, free the images of the screen being left and load those
 * of the next, then store the target in nextState with a loadDelay.
 *
 * A Canvas that holds the game and menu state and persists it to two RMS stores, "gamedata" and
 * "option", each in record 1.
 *
 * Canvas laid out for a 176 by 220 screen. The score screen below computes only some positions
 * from screenWidth and screenHeight; the rest (x 31, 34, 40, 94, 98, 136 and the fixed y rows) are
 * literal pixels, so changing the size re-centres only the computed items.
 *
 * Animation state lives in public instance fields, so each sprite keeps its position and movement
 * state from one call of drawVillageScene to the next. Each call moves every sprite of the current
 * stage by one step.
 *
 * The game screen. It owns the board cells and the two side pieces, and it runs the intro
 * animations and the per-tick round logic for level, endless and practice modes.
 *
 * Game screen canvas. Each draw and update method works on a different part of the shared fields,
 * and the value of screenState decides which of them runs. All four grids are 9 by 5.
 *
 * Canvas holding the board state, the score panels and the banner effects; the static screen size
 * defaults to 176x220.
 *
 * Game screen on a MIDP Canvas. Board, players, shots, menus and counters live in fields shared by
 * the update and draw methods, and all full-screen clips use screenWidth and screenHeight.
 *
 * Canvas that draws the board, the tutorial overlay and the character-select menus, and turns each
 * pending key press into one step of the tutorial or menu state.
 */
public final class GameCanvas extends Canvas implements Runnable {

    // 选项7的开关状态：true=开启，false=关闭
    // When set, the third main menu entry is drawn highlighted; otherwise it is hidden and the rest move up.
    /**
     * When false, the main menu cursor skips entry 2.
     */
    private static boolean allowSlotTwo = true;
    /**
     * This is static, so every instance of the canvas shares it.
     */
    public static boolean paused = false;
    // 行距
    /**
     * Row pitch for every menu. A highlight lines up with its text only while both use the same
     * base + row * lineHeight formula.
     */
    /**
     * Vertical step between the three header lines of the score screen: with the first baseline at
     * 63, the others land at 80 and 97.
     */
    /**
     * Row pitch in pixels, shared by every list and the confirmation dialog.
     */
    /**
     * Vertical spacing in pixels between popup text lines, which are drawn four to a page.
     */
    public static int lineHeight = 17;
    public Screen screen;
    /**
     * Holds one game action from getGameAction, or 0 when none is pending.
     */
    // --- Input ---
    public int pendingKey = 0;
    /**
     * Layout coordinates throughout are fixed for a 176 by 220 screen.
     */
    /**
     * Static defaults of 176 by 220. The offsets below are added once, when the object is created,
     * so changing the size later only reaches the reset code, which reads screenWidth and
     * screenHeight every time.
     */
    public static int screenWidth = 176;
    /**
     * Static and non-final, so any class can change it; drawScoreScreen reads it again on every
     * call.
     */
    public static int screenHeight = 220;
    public Player player = null;
    /**
     * Starts at -1, as does playedSoundLevel, so the first playTrack call always builds a player.
     * playTrack uses these two as the last track and sound level played.
     */
    public int playedTrack = -1;
    // 鼠标/指针选择索引（高亮/选中）
    // --- Screen state & menu ---
    public int playedSoundLevel = -1;
    public boolean hintDone0;
    public boolean hintDone1;
    public boolean hintDone2;
    public boolean hintDone3;
    public boolean hintDone4;
    public boolean hintDone5;
    public boolean hintDone6;
    /**
     * A negative value means no track; the resume path only replays values of 0 or more.
     */
    public int resumeTrack = -10;
    // --- Menu / UI images ---
    public Image copyrightImage;
    public int characterCount = 0;
    public boolean fullReset = false;
    public boolean pageArrowUp = false;
    public int pageArrowTick = 0;
    public int sceneBlinkFrame = 0;
    public int sceneBlinkPeriod = 20;
    public boolean exitRequested = false;
    public int loadFrame = 0;
    /**
     * The first sixteen entries are even numbers from 0 to 30, followed by 32, 33 and 34.
     * oddOffsets covers the odd numbers from 1 to 31.
     */
    /**
     * Maps a row-0 cursorX to the value the score screen branches on. Entries 0 to 16 hold 2 *
     * cursorX, so 0..14 pick a "石塔探宝" table, 16..30 a "石塔对战" table, and the last three entries, 32,
     * 33 and 34, pick the three "无限" boards. With 19 entries, row-0 cursorX must stay in 0..18.
     */
    public int[] columnOffsets = {0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 33, 34};
    /**
     * Row-1 counterpart of columnOffsets: entry i is 2 * i + 1, so 1..15 pick a "石塔探宝" table and
     * 17..31 a "石塔对战" table. It has only 16 entries, and drawScoreScreen reads it only after
     * checking columnOffsets[cursorX] < 32, which holds just for cursorX 0..15.
     */
    /**
     * Holds 2*i+1 for i = 0..15, so oddOffsets[7] is 15.
     */
    public int[] oddOffsets = {1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21, 23, 25, 27, 29, 31};
    public Image startImage;
    public int helpReturnState;
    /**
     * Bonuses are subtracted from costs column by column, with index 0..6 matching cost columns
     * 0..6.
     */
    public int[] bonusScores = {0, 0, 0, 0, 0, 0, 0, 0};
    public boolean confirmExit = false;
    public int menuIndex = 0;
    public boolean firstVillageVisit = true;
    public boolean saveEnabled = true;
    private String[] helpLines;
    /**
     * drawScoreScreen indexes columnOffsets with this unchecked, so it must stay in 0..18 while the
     * score screen is drawn.
     */
    public int cursorX;
    /**
     * 0 shows rank slots 1..3 or an endless board; 1 shows slots 4 and 5; any other value draws only
     * the rank labels 4 and 5 and the arrows.
     */
    public int cursorY;
    public int lineIndex;
    public int cursor;
    /**
     * Blink counter for the score screen. drawScoreScreen advances it once per call and wraps it to
     * 0 after 10, so it cycles through 11 values and its speed follows the repaint rate.
     */
    public int animFrame;
    public int exitChoice;
    // ---------- 连击 ----------
    public int pageIndex = 0;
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
    // ---------- Game 状态格子 ----------
    /**
     * The tables are 9x5, but the loops that persist and reset them cover only rows 0–7.
     */
    public int[][] cellScores = new int[9][5];
    /**
     * Record tables with one row per tower index and one column per rank slot 0..4. This screen
     * reads rows 0..7, with slots 0..2 on the cursorY 0 page and 3..4 on the cursorY 1 page.
     * cellScores pairs with cellLevels under "石塔探宝", and cellTimers pairs with cellCounts under
     * "石塔对战".
     */
    public int[][] cellLevels = new int[9][5];
    public int[][] cellTimers = new int[9][5];
    public int[][] cellCounts = new int[9][5];
    /**
     * This screen reads rows 0, 1 and 2 for the "3 列", "4 列" and "5 列" boards, five entries each,
     * shown top to bottom as ranks 1..5.
     */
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
    /**
     * The length of 5 fixes the two-choice bound used by menu states 5 and 9: length - 4 = 1, so
     * the cursor runs 0..1. Changing this array changes both screens.
     */
    public String[] exitLabels = {"\u4f60\u786e\u8ba4\u8981", "\u9000\u51fa\u5417\uff1f", "", "\u5426", "\u662f"};
    public String[] itemNames = {"\u91d1\u9524", "\u706b\u70ac", "\u70b8\u5f39", "\u53cc\u8272\u77f3\u7816",
            "\u987d\u76ae\u7334", "\u7eff\u8725\u8734", "\u731b\u72b8\u8c61"};

    public int soundLevel = 3;
    /**
     * Matches the default soundLevel of 3, since playTrack sets this to soundLevel * 20.
     */
    public int volume = 60;
    public boolean soundOn = true;
    public String rightCaption;
    public String leftCaption;
    public int nextState = 0;
    public int stateBeforePause = 0;
    // 屏幕状态
    /**
     * Values set here: 51 level play, 52 level cleared, 53 level lost, 55 and 59 play after the
     * chapter and duel intros, 62 shows the counter on the endless board, 63 endless play, 64
     * endless lost. findMatches also counts combos in 66.
     */
    public int screenState = -1;
    public int entryMode = 0;
    public int menuMode = 0;
    public String[] buttonLabels = {"GO!", "DATA", "HELP", "VS.", "Opt.", "SAVE"};
    public int optionsView = 0;
    public int stripIndex = 0;
    public int helpView = 0;
    // --- Resources (menu/chapter) ---
    public AudioManager audioManager;
    public TextRenderer currentScreen;
    public Vector messageQueue;
    // --- Main game object ---
    public GameData game;
    public Image menuFrame;
    public Image bgBlue;
    public Image titleImage;
    public Image loadingImage;
    //图片背景
    public Image backdrop;
    // generic UI background (mbg.png)
    public Image bgImage1;
    public Image arrowIcon;
    public Image loadingBar;
    public Image storyPicture;
    public Image[] stripImages = new Image[5];
    public Image whiteDigits;
    public Image yellowDigits;
    public Image itemIcons;
    public Image arrowImage;
    public Image rankImage;
    public Image hudImageF;
    public Image cursorImage;
    public Image blinkImage;
    // --- Game images ---
    public Image commandImage;
    public Image ivoryImage;
    public Image shineImage;
    public Image battleCursor;
    public Image bombImage;
    public Image comboImage;
    public Image hpBarImage;
    public Image levelImage;
    public Image faceImage;
    public Image bgFinal;
    public int effectX = 0;
    public int effectY = 0;
    public int frameTicks = 0;
    /**
     * Indexed [column][row]. The scans, clears and shuffles here use only rows 2 and up.
     */
    // background pattern
    public Tile[][] cells;
    // player's select frame
    public Tile leftPlayer;
    public Tile rightPlayer;
    public Tile shotA;
    public Tile shotB;
    public Random random;
    public Tile nextTileLeft;
    public Tile aimMarker;
    // --- Sprite animator ---
    public AnimatedSprite animator;
    /**
     * Column picks are taken modulo this value, so it must be nonzero and no larger than the first
     * dimension of cells.
     */
    public int columnCount = 4;
    public boolean cellsFilling;
    public boolean treasurePlaced;
    public int treasureGoal;
    public boolean roundLost;
    public int slideStep;
    public boolean actionConsumed;
    public boolean roundWon;
    public int idleTicks;
    public int moveDirection;
    public int dropStep;
    public int hurtSide;
    public boolean leftActive;
    public int hitsLeft;
    public int hitsRight;
    public boolean rightActive;
    public boolean stageCleared;
    public int blinkPhase2;
    public int blinkFrame;
    public int blinkPhase;
    public int treasureProgress;
    public int shineFrame;
    public int shineTick;
    public int secondTicks;
    public int minutes;
    // 分钟数
    public int seconds;
    public int chainCount;
    public int chainMatches;
    public int clearCount;
    public int flightPercentX;
    public int flightPercentY;
    public int activeRow;
    public int dropDelay;
    public int lastPiece;
    public int totalScore = 0;
    /**
     * introPhase is the intro phase (0 to 3), and introHold is that phase's hold counter.
     */
    public int introHold = 0;
    public int introPhase = 0;
    public int slideBannerX = 0;
    public int slideBannerY = 0;
    public int effectTimer = 0;
    public int blinkToggle = 0;
    public int bonusCounter = 0;
    public int animal0State = 0;
    public int animal0X = 0;
    public int animal0Y = 0;
    public int animal1State = 0;
    public int animal1Moves = 0;
    public int animal1X = 0;
    public int animal1Y = 0;
    /**
     * Index 0 is the column, chosen modulo columnCount, and index 1 is the row, as read in
     * cells[animal2Cell[0]][animal2Cell[1]].
     */
    public int[] animal1Cell = {0, 0};
    public int flightState = 0;
    public int flightX = 0;
    public int flightY = 0;
    public int player1Choice;
    public int player2Choice;
    public int flightColumn = 0;
    public int flightRow = 0;
    public int animal2State = 0;
    public int animal2Moves = 0;
    /**
     * This has the same column and row layout as animal2Cell.
     */
    public int[] animal2Cell = {0, 0};
    public int animal2X = 0;
    public int animal2Y = 0;
    public int aiTargetRow;
    // 秒数 0~59
    public int health;
    public int rightHealth;
    public int maxHealth;
    public int animOffset;
    public int shotsAtLeft;
    public int shotsAtRight;
    public int shotType;
    public int shotAFlying;
    public int shotBFlying;
    public int pauseMenuRow;
    public int pausedPlayState;
    public int confirmChoice;
    public int confirmKind;
    public int extraTurnsRight;
    public int extraTurnsLeft;
    public int stunTick;
    public int stunFrame;
    public int hammerLeft;
    public int hammerRight;
    /**
     * Seven counts, one per entry in itemNames, added to by the round-end payouts.
     */
    /**
     * Seven totals. Slot i is fed from reward table A to G in that order when a stage ends.
     */
    /**
     * Seven tallies, fed by cell effects 21-27 and capped at 999 when the scoreboard is drawn.
     */
    public int[] columnCounts = {0, 0, 0, 0, 0, 0, 0};
    public int animating;
    public int currentPlayer;
    // 生命值
    public boolean paused2 = false;
    public int previewShown;
    public boolean gaveUp;
    public boolean pendingSpecial;
    public boolean familyMode;
    public int colorCount = 5;
    public boolean allowBlast = true;
    public boolean allowSpecialPieces = true;
    public int flashTick = 0;
    public int leftPower = 0;
    public int rightPower = 0;
    public int leftPowerMax = 0;
    public int rightPowerMax = 0;
    public int stageLeft = 0;
    public int stageRight = 0;
    public int barFlash = 0;
    public int barFlashTick = 0;
    public int endlessDifficulty = 1;
    public int extraMoves = 0;
    public int payoutPercent;
    public int skillMin;
    public int skillMax;
    public int popupScript;
    public int countOne;
    public int countRun4;
    public int countRun5;
    public int countFour;
    public int countFive;
    public int popupPageTotal;
    public String[] dialogLines = null;
    public int frameCount2;
    public boolean targetReached;
    public int markerX;
    public int markerY;
    public int choiceCursor;
    /**
     * Starts true and is cleared when hint 7 finishes, the opposite sense to hintDone0..6.
     */
    public boolean hint7Pending = true;
    public boolean easyMode = true;
    public int tutorialStage;
    public boolean stageBonus;
    public int chapter;
    public int turnCount;
    public int turnCount2;
    public int bossPhase;
    public Thread gameThread;
    public WildTower midlet;
    private boolean musicPlaying = false;
    // ---------- 计时 ----------
    public long lastTime;
    public long now;
    public long delta;
    public long frameMs;
    public int savedTutorialStage = 0;
    public int storyStep;
    /**
     * The first element is the entry count: 40 offsets follow, rising from 0 to 189.
     */
    /** Line offsets of the help pages; the first entry holds the page count. */
    public int[] HELP_OFFSET = {40, 0, 5, 10, 15, 20, 24, 29, 34, 38, 43, 48, 53, 58, 63, 68, 73, 78, 83, 88, 93, 98, 103, 108,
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
    public int storyLineY = 0;
    public int mapOffsetY = 0;
    public int mapOffsetZ = 0;
    /**
     * Computed once from screenWidth when the instance is built, for example 176 + 20 = 196, which
     * is past the right edge. Changing screenWidth later does not move these.
     */
    /**
     * Start x values sit past the right edge in 20-pixel steps (196, 256, 276, 296, 316, 336, 356
     * at width 176). At one pixel per frame they reach the resting x of 90 at different times: 106
     * frames for walker0X, 166 for walker3X.
     */
    public int walker0X = screenWidth + 20;
    /**
     * Enters from the left at two pixels per frame. From -40 it reaches 90 after 65 frames; later
     * rounds restart at -50 and take 70.
     */
    public int walker1X = -40;
    /**
     * x of the sprite that rises from below. It becomes 80 after that sprite leaves to the left
     * and 70 after it leaves to the right.
     */
    public int walker2X = 70;
    public int walker3X = screenWidth + 80;
    public int walker4X = screenWidth + 100;
    public int walker5X = screenWidth + 120;
    public int walker6X = screenWidth + 140;
    public int walker7X = screenWidth + 160;
    public int walker8X = screenWidth + 180;
    public int mapId = 0;
    /**
     * Movement state per sprite: 0 approaches and then rests, 1 sinks until y reaches
     * screenHeight, 2 leaves sideways. walker2 is the one that rises from below.
     */
    public int walker0State = 0;
    public int walker1State = 0;
    public int walker2State = 0;
    public int walker3State = 0;
    public int walker4State = 0;
    public int walker5State = 0;
    public int charMode = 0;
    public int selectedIdx = 0;
    /**
     * Both are 110, the y these sprites return to after every reset.
     */
    public int walker0Y = 110;
    public int walker1Y = 110;
    /**
     * Same rule as the walker x fields. For example, 220 + 10 = 230 is below the bottom edge.
     */
    /**
     * All start below the 220-pixel screen. walker2Y rises into view step by step; the others are
     * replaced by 110 right after their first approach frame.
     */
    public int walker2Y = screenHeight + 10;
    public int walker3Y = screenHeight + 50;
    public int walker4Y = screenHeight + 60;
    public int walker5Y = screenHeight + 70;
    public int walker6Y = screenHeight + 70;
    public int walker7Y = screenHeight + 70;
    public int walker8Y = screenHeight + 70;
    /**
     * Sprite kinds passed to drawSprite and drawSpriteMirrored; only walker2Kind changes at run
     * time. Equal values draw the same kind: walker3Kind, walker5Kind and walker7Kind are 2, and
     * walker4Kind, walker6Kind and walker8Kind are 3.
     */
    public int walker0Kind = 0;
    public int walker1Kind = 1;
    /**
     * Stays 4 until the rising sprite first leaves the screen, so the variant mapping has no
     * effect on its first pass.
     */
    public int walker2Kind = 4;
    public int walker3Kind = 2;
    public int walker5Kind = 2;
    public int walker6Kind = 3;
    public int walker7Kind = 2;
    public int walker8Kind = 3;
    /**
     * The first element is the count: 8 offsets follow here, and 6 in helpLayout.
     */
    /**
     * Layout for popup.dat. Element 0 is the section count (8) and the rest are the start lines of
     * the sections, so section 1 covers lines 11 to 23.
     */
    public int[] menuLayout = {8, 0, 11, 24, 32, 41, 49, 65, 73};
    /**
     * Same layout for tutorial.dat: 6 sections, and the last one starts at line 104.
     */
    public int[] helpLayout = {6, 0, 32, 60, 64, 80, 104};


    public int subState = 0;
    public int loadStep = 0;

    public boolean blinking;

    public int stripScroll = 0;

    private boolean hidePending = false;
    private boolean showPending = false;
    // Starts set, as if hidden: the canvas is not shown yet when the thread starts, and states -1
    // and 0 wait while it is hidden (see hideNotify). The first showNotify clears it.
    private boolean suspended = true;

    // ---------- 菜单条布局 ----------
    private static final int FLOCK_COLUMN_COUNT = 4;
    private static final int FLOCK_COLUMN_STEP = 47;
    private static final int FLOCK_GRID_X = 19;
    private static final int FLOCK_GRID_WIDTH = 138;
    public static boolean debugMode = false;
    public int subMenuIndex;
    public int statusView = 0;
    public int popupReturnState;
	public int popupPage;
	public boolean dialogOpen;

    // --- Rendering flags ---
    public boolean isPlayMode = false;
    public int walker6State = 0;

    public int walker7State = 0;
    public int walker8State = 0;
    public int walker4Kind = 3;
	private static final int BUTTON_OFFSET = 5;
	public int savedSubmenuIndex = 0;
	public int menuOffset;
    public int[] columnHeights = {
        0, 0, 0, 0, 0
    };
    public int digitValue = 0;
    public int animFrame2 = 0;
    public int fadeDirection = 0;
    public int markerFrame = 0;
    public int animTick = 0;

    public GameCanvas(WildTower midlet) {
        this.midlet = midlet;
        this.setFullScreenMode(true);
        // Created before GameData, which takes it as an argument.
        this.currentScreen = new TextRenderer(1);
        this.loadImagesForState(0);
        this.setCaptions("", "");
        this.messageQueue = new Vector();
        // The static init runs before the instance below is constructed.
        GameData.loadTileImages();
        this.game = new GameData(this);
        this.audioManager = new AudioManager(this);
        this.resetGame();
        // Runs after resetGame, so the stored options are applied last.
        this.loadOptions(this.readRecord("option", 1));
        this.screen = new Screen(screenWidth, screenHeight);
        this.random = new Random();
        // Five columns, the largest of the 3, 4 and 5 column choices. columnHeights also has five
        // slots.
        this.cells = new Tile[5][Tile.rowCount];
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
     * Called by WildTower before the canvas is shown. Loads the saved game, as Continue and
     * Current status read it, so that the exit's save keeps the player's progress even when
     * neither was chosen. A missing record leaves the reset game.
     */
    public final void loadSavedGame() {
        loadGame(readRecord("gamedata", 1));
    }

    /**
     * Restarts playback only while music is meant to be on and the player is not already started.
     * A stopped or closed player stays silent.
     */
    private void resumeMusic() {
        if (this.musicPlaying && this.player != null && this.player.getState() != Player.STARTED) {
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
        if (this.playedTrack != track || this.playedSoundLevel != this.soundLevel) {
            // Volume ranges from 0 to 100. For example, level 3 gives 60 and level 5 gives 100.
            this.volume = this.soundLevel * 20;

            try {
                // The old player is released and the VM is asked to collect before a new one is
                // allocated.
                if (this.player != null) {
                    this.player.stop();
                    this.player.close();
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
                        ((VolumeControl)this.player.getControl("VolumeControl")).setLevel(this.volume);
                        // A loop count of -1 repeats the track until it is stopped.
                        this.player.setLoopCount(-1);
                        break;
                    case 1:
                        this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/maingame.mid"), "audio/midi");
                        this.player.realize();
                        ((VolumeControl)this.player.getControl("VolumeControl")).setLevel(this.volume);
                        this.player.setLoopCount(-1);
                        break;
                    case 2:
                        this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/villagemap.mid"), "audio/midi");
                        this.player.realize();
                        ((VolumeControl)this.player.getControl("VolumeControl")).setLevel(this.volume);
                        this.player.setLoopCount(-1);
                        break;
                    case 3:
                        this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/stagebgm1.mid"), "audio/midi");
                        this.player.realize();
                        ((VolumeControl)this.player.getControl("VolumeControl")).setLevel(this.volume);
                        this.player.setLoopCount(-1);
                        break;
                    case 4:
                        this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/complete.mid"), "audio/midi");
                        this.player.realize();
                        ((VolumeControl)this.player.getControl("VolumeControl")).setLevel(this.volume);
                        this.player.setLoopCount(-1);
                        break;
                    case 5:
                        this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/fail.mid"), "audio/midi");
                        this.player.realize();
                        ((VolumeControl)this.player.getControl("VolumeControl")).setLevel(this.volume);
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
            this.playedTrack = track;
            this.playedSoundLevel = this.soundLevel;
        }
    }

    /**
     * Leaves playedTrack and playedSoundLevel as they are. A later playTrack with the same track and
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
     * Leaves the game from the exit prompt. The music stops here; run() then shows the end screen
     * and ends the MIDlet with notifyDestroyed once it is answered, as WildTower.destroyApp does.
     */
    private void exitGame() {
        stopMusic();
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


    public final void run() {
        lastTime = 0L;
        now = 0L;
        delta = 0L;
        // 每帧 50 毫秒
        frameMs = 50L;
        // Busy-waits until at least frameMs has passed. Because lastTime starts at 0, the first
        // pass runs at once.
        while (true) {
            now = System.currentTimeMillis();
            delta = now - lastTime;
            if (delta < frameMs) {
                continue;
            }
            lastTime = now;

            // Captions are cleared every frame, so a state that does not set its own shows none.
            setCaptions("", "");

            // A hide remembers the playing track in resumeTrack, unless we are already
            // paused. It then enters pause (99) only from a positive state, saving that state in
            // stateBeforePause so it can be restored later.
            if (hidePending) {
                stopMusic();
                if (screenState != 99) {
                    resumeTrack = playedTrack;
                }
                playedTrack = -1;
                // 进入暂停状态(99)，记录原状态
                if (screenState > 0 && screenState != 99) {
                    stateBeforePause = screenState;
                    screenState = 99;
                }
                hidePending = false;
            }
            resumeMusic();

            // While suspended is set the rest of the frame is skipped, including state updates
            // and repaint.
            if (suspended) {
                continue;
            }
            // Replays the track remembered by the last hide. This is skipped while paused or
            // when no track was playing (resumeTrack < 0).
            if (showPending) {
                if (screenState != 99 && resumeTrack >= 0) {
                    playTrack(resumeTrack);
                }
                showPending = false;
            }

            stateSwitch: switch (screenState) {
                case -1:
                    switch (screen.update(actionMask(pendingKey))) {
                        case 1:
                            // Choosing sound on restores level 3 only when it was muted, so an
                            // existing level is kept.
                            if (soundLevel == 0) {
                                soundLevel = 3;
                            }
                            break;
                        case 2:
                            soundLevel = 0;
                            break;
                        case 3:
                            screenState = 0;
                            break;
                        default:
                            break;
                    }
                    break;

                case 0:
                    // The loading counter rises by 2 per frame and passes 100 after 51 frames,
                    // about 2.5 s.
                    loadStep = 2;
                    if ((frameTicks += loadStep) > 100) {
                        frameTicks = 0;

                        // State 0 images are released before state 1 images are loaded. The grid
                        // is then rebuilt before Tile.loadGemImage and playTrack(0) run against it.
                        releaseImagesForState(0);
                        loadImagesForState(1);

                        for (int y = 0; y < 5; y++) {
                            for (int x = 0; x < Tile.rowCount; x++) {
                                cells[y][x] = new Tile();
                            }
                        }

                        Tile.loadGemImage();

                        playTrack(0);

                        screenState = 1;
                        menuMode = 0;
                    }
                    break;

                case 1:
                    if (menuMode == 0) {
                        handleInput();
                        setCaptions("", "");
                        break;
                    }
                    if (menuMode == 1) {
                        handleInput();
                        setCaptions("", "");
                        break;
                    }
                    if (menuMode == 2) {
                        handleInput();
                        setCaptions("", "");
                        break;
                    }
                    if (menuMode == 3) {
                        handleInput();
                        if (++animFrame > 10) {
                            animFrame = 0;
                        }
                        setCaptions("返回", "");
                        break;
                    }
                    if (menuMode == 4) {
                        handleInput();
                        setCaptions("", "");
                        break;
                    }
                    if (menuMode == 5) {
                        handleInput();
                        setCaptions("", "");
                        break;
                    }
                    if (menuMode == 7) {
                        if (allowSlotTwo) {
                            // An unanswered prompt leaves the state untouched. An answer of 0 or 1
                            // sets exitRequested, which ends the game loop. When slot two is off,
                            // the loop ends without prompting.
                            switch (screen.updateEndScreen(actionMask(pendingKey))) {
                                case 0:
                                    break;
                                case 1:
                                    Screen.enablePlatformLink();
                                    Screen.openPlatformLink(midlet);
                                    break;
                                default:
                                    // 未作选择，留在当前界面
                                    break stateSwitch;
                            }
                            exitRequested = true;
                            break;
                        }
                        exitRequested = true;
                        break;
                    }
                    if (menuMode == 9) {
                        handleInput();
                        setCaptions("", "");
                    }
                    break;

                case 2:
                    // Errors thrown while loading are printed and swallowed, so the frame loop
                    // keeps running.
                    try {
                        updateLoading();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;

                case 4:
                    tickBlink();
                    handleInput();
                    setCaptions("返回标题", "跳过");
                    break;

                case 5:
                    switch (subState) {
                        case 0:
                            handleInput();
                            setCaptions("返回", "主菜单");
                            break;
                        case 1:
                            handleInput();
                            break;
                        case 2:
                            handleInput();
                            if (dropStep == 3) {
                                setCaptions("", "");
                                break;
                            }
                            setCaptions("", "跳过");
                            break;
                        case 3:
                            handleInput();
                            // stripScroll is the menu strip's scroll offset advanced in
                            // drawMenuStrip. At 47, one FLOCK_COLUMN_STEP, the slide is done. Mode
                            // 3 reads input before this check; mode 4 reads it after.
                            if (stripScroll >= FLOCK_COLUMN_STEP) {
                                subState = 1;
                            }
                            break;
                        case 4:
                            if (stripScroll >= FLOCK_COLUMN_STEP) {
                                subState = 1;
                            }
                            handleInput();
                            break;
                        case 5:
                            handleInput();
                            setCaptions("", "");
                            break;
                        default:
                            break;
                    }
                    break;

                case 6:
                    handleInput();
                    setCaptions("", "");
                    break;

                case 7:
                    handleInput();
                    if (optionsView == 0) {
                        setCaptions("返回", "");
                        break;
                    }
                    if (optionsView == 1) {
                        setCaptions("", "");
                        break;
                    }
                    if (optionsView == 2) {
                        setCaptions("返回", "");
                    }
                    break;

                case 8:
                    handleInput();
                    if (++animFrame > 10) {
                        animFrame = 0;
                    }
                    setCaptions("返回", "");
                    break;

                case 9:
                    handleInput();
                    setCaptions("返回", "");
                    break;

                case 10:
                    handleInput();
                    setCaptions("", "");
                    break;

                case 11:
                    if (helpView == 0) {
                        handleInput();
                        setCaptions("返回", "");
                        break;
                    }
                    if (helpView == 1) {
                        handleInput();
                        setCaptions("返回", "");
                        break;
                    }
                    if (helpView == 2) {
                        handleInput();
                        setCaptions("返回", "");
                    }
                    break;

                case 12:
                    handleInput();
                    setCaptions("返回", "");
                    break;

                case 13:
                    handleInput();
                    setCaptions("返回", "");
                    break;

                case 14:
                    handleInput();
                    if (++animFrame > 10) {
                        animFrame = 0;
                    }
                    setCaptions("返回", "跳过");
                    break;

                case 15:
                    handleInput();
                    setCaptions("返回", "");
                    break;

                case 16:
                    handleInput();
                    setCaptions("返回", "");
                    break;

                case 50:
                    updateLevelIntro();
                    break;
                case 51:
                    updateLevel();
                    break;
                case 52:
                    updateLevelWon();
                    break;
                case 53:
                    updateLevelLost();
                    break;
                case 54:
                    updateChapterIntro();
                    break;
                case 55:
                    updateChapterPlay();
                    break;
                case 56:
                    updateChapterWon();
                    break;
                case 57:
                    updateChapterLost();
                    break;
                case 58:
                    updateDuelIntro();
                    break;
                case 59:
                    updateDuelPlay();
                    break;
                case 60:
                    updateDuelWon();
                    break;
                case 61:
                    updateDuelLost();
                    break;
                case 62:
                    updateEndlessIntro();
                    break;
                case 63:
                    updateEndless();
                    break;
                case 64:
                    updateEndlessLost();
                    break;
                case 65:
                    updateTutorialIntro();
                    break;
                case 66:
                    updateTutorialBoard();
                    break;
                case 70:
                    handleInput();
                    break;
                case 71:
                    handleInput();
                    break;
                case 73:
                    updatePopup();
                    break;
                case 74:
                    handleInput();
                    break;
                case 75:
                    handleInput();
                    break;
                case 76:
                    handleInput();
                    break;

                case 99:
                    handleInput();
                    setCaptions("返回", "");
                    break;

                default:
                    break;
            }

            repaint();
            serviceRepaints();

            // 游戏计时：每 20 帧计 1 秒
            if ((screenState == 51 || screenState == 55 || screenState == 59 || screenState == 63)
                    && !roundWon && !roundLost && !blinking && !cellsFilling) {
                secondTicks++;
            }

            if (secondTicks >= 20) {
                secondTicks = 0;
                seconds++;
                if ((screenState == 51 || screenState == 63) && !paused2) {
                    if (screenState == 63) {
                        // The per-second drain grows by one step every 30 s of play. At 1:15, (75
                        // / 30 + 5) = 7, so state 51 loses 70 and state 63 loses 70 + 7 *
                        // endlessDifficulty, which is 77 at endlessDifficulty = 1.
                        health -= ((minutes * 60 + seconds) / 30 + 5) * 10;
                        health -= ((minutes * 60 + seconds) / 30 + 5) * endlessDifficulty;
                    } else {
                        health -= ((minutes * 60 + seconds) / 30 + 5) * 10;
                    }
                    if (health <= 0) {
                        health = 0;
                        roundLost = true;
                    }
                }
                if (seconds >= 60) {
                    // The clock stops at 99:59: seconds are held at 59 instead of rolling into a
                    // 100th minute.
                    if (minutes != 99) {
                        seconds = 0;
                        minutes++;
                    } else {
                        seconds = 59;
                    }
                }
            }

            // Any choice on the exit prompt ends the loop here: music stops and the MIDlet is
            // destroyed, so nothing after this point runs.
            if (exitRequested) {
                stopMusic();
                midlet.notifyDestroyed();
                return;
            }
        }
    }

    private void drawMenuStrip(Graphics graphics, int direction, int step) {
        graphics.drawImage(stripImages[1], 5, screenHeight - 0, Graphics.BOTTOM | Graphics.LEFT);
        // The same corner image is drawn mirrored and right-anchored on the other side.
        graphics.drawRegion(stripImages[1], 0, 0, stripImages[1].getWidth(), stripImages[1].getHeight(), Sprite.TRANS_MIRROR, screenWidth - 5, screenHeight - 0, Graphics.BOTTOM | Graphics.RIGHT);

        int iconBottom;
        // While scrolling, stripScroll grows by the step each frame. When not scrolling it is reset
        // to 0 inside the loop below.
        if (direction != 0) {
            stripScroll += step;
        }

        // Columns -1 to 3 are drawn while scrolling so a fifth column can slide in from either
        // side. At rest only columns 0 to 2 are drawn.
        for (int column = -1; column < FLOCK_COLUMN_COUNT; column++) {
            graphics.setClip(FLOCK_GRID_X, 0, FLOCK_GRID_WIDTH, screenHeight);

            // At rest column 0 is at x 19, column 1 at 66 and column 2 at 113.
            int drawX = FLOCK_GRID_X + column * FLOCK_COLUMN_STEP;

            // 中间一格略高
            int drawY = screenHeight + (column == 1 ? 0 : 4);

            if (direction == 1) {
                drawX -= stripScroll;
            } else if (direction == -1) {
                drawX += stripScroll;
            } else {
                stripScroll = 0;
                if (column == -1) {
                    continue;
                }
                if (column == FLOCK_COLUMN_COUNT - 1) {
                    break;
                }
            }
            graphics.drawImage(stripImages[0], drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
            int labelX = drawX + 4;
            int labelY = (drawY) - 9 - (stripImages[2].getHeight() / 6);

            int labelIndex;

            // 中心索引,页面偏移
            if (direction == -1) {
                labelIndex = stripIndex + (column - 0);
            } else if (direction == 1) {
                labelIndex = stripIndex + (column - 2);
            } else {
                labelIndex = stripIndex + (column - 1);
            }

            // A single wrap is enough while stripIndex stays in 0..buttonLabels.length - 1. With 6
            // labels the offsets give -3..8, which one add or subtract brings back into 0..5.
            if (labelIndex < 0) {
                labelIndex += buttonLabels.length;
            } else if (labelIndex > buttonLabels.length - 1) {
                labelIndex -= buttonLabels.length;
            }

            // The label image is a strip of 13-pixel rows. Shifting it up by labelIndex * 13 under the
            // 13-pixel-tall clip at labelY shows row labelIndex; labelIndex = 2 shifts it up 26.
            int labelImageY = labelY - (labelIndex * 13);

            int labelClipX = labelX;

            int labelClipW;
            // While sliding, the label clip is trimmed to the grid's 19..157 span. A column at x
            // 10 is clipped to start at 19 with width 28. The width never goes below 0.
            if (direction != 0) {
                labelClipW = 37;
                if (labelX + 37 > FLOCK_GRID_X + FLOCK_GRID_WIDTH) labelClipW = (FLOCK_GRID_X + FLOCK_GRID_WIDTH) - labelX;
                if (labelX < FLOCK_GRID_X) {
                    labelClipW = (labelX + 37) - FLOCK_GRID_X;
                    labelClipX = FLOCK_GRID_X;  // 从网格左边开始
                }
                if (labelClipW < 0) labelClipW = 0;
            } else {
                labelClipW = 37;
            }

            graphics.setClip(labelClipX, labelY, labelClipW, 13);

            graphics.drawImage(stripImages[2], labelX, labelImageY, Graphics.TOP | Graphics.LEFT);

            // Restores the grid clip for the next column. The full-screen clip is restored after
            // the loop.
            graphics.setClip(FLOCK_GRID_X, 0, FLOCK_GRID_WIDTH, screenHeight);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);

        // Base icon bottom is screenHeight - 25, which is 195 on a 220-pixel screen.
        iconBottom = (screenHeight - 28) + 3;

        // 滚动时图标上下跳动
        if (direction != 0) {
            if (stripScroll > 0 && stripScroll <= 20) {
                iconBottom = ((screenHeight - 28) + 3 - 4);
            }
            if (stripScroll > 20 && stripScroll <= 40) {
                iconBottom = ((screenHeight - 28) + 3 - 8);
            }
            if (stripScroll > 40 && stripScroll <= 50) {
                iconBottom = ((screenHeight - 28) + 3 - 10);
            }
            if (stripScroll > 50 && stripScroll <= 60) {
                iconBottom = ((screenHeight - 28) + 3 - 8);
            }
            if (stripScroll > 60 && stripScroll <= 70) {
                iconBottom = ((screenHeight - 28) + 3 - 4);
            }
        }

        // Modes other than 1 and 2 draw no icon.
        if (audioManager.birdState == 1) {
            graphics.drawImage(stripImages[3], screenWidth >> 1, iconBottom, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (audioManager.birdState == 2) {
            graphics.drawImage(stripImages[4], screenWidth >> 1, iconBottom, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (audioManager.birdFx) {
            audioManager.drawShine(graphics, (screenWidth >> 1) - 12, iconBottom - 17);
        }
    }

    private void drawPauseScreen(Graphics graphics) {
        // The clip is reset first, so a clip left by an earlier draw does not cut off the black
        // fill.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        // 黑色背景
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        GameData.drawPanel(graphics, 13, 80, 70);

        TextRenderer.drawText(graphics, "暂停", screenWidth / 2, 110, Graphics.TOP | Graphics.HCENTER);
    }

    // 从命令图集中裁出第 index 块并绘制在左上角
    private void drawCommandPiece(Graphics graphics, int index) {
        int clipW = 0;
        int clipH = 0;
        int clipX = 0;
        int clipY = 0;

        switch (index) {
        case 0:
            clipW = 37;
            clipH = 14;
            break;
        case 1:
            clipX = 42;
            clipW = 38;
            clipH = 14;
            break;
        case 2:
            clipX = 84;
            clipW = 15;
            clipH = 14;
            break;
        case 3:
            clipY = 41;
            clipW = 32;
            clipH = 14;
            break;
        case 4:
            clipY = 17;
            clipW = 44;
            clipH = 18;
            break;
        case 5:
            clipX = 45;
            clipY = 17;
            clipW = 55;
            clipH = 18;
            break;
        case 6:
            clipX = 36;
            clipY = 37;
            clipW = 67;
            clipH = 18;
            break;
        case 7:
            clipY = 57;
            clipW = 68;
            clipH = 18;
            break;
        case 8:
            clipY = 77;
            clipW = 66;
            clipH = 18;
            break;
        case 9:
            clipX = 53;
            clipY = 38;
            clipW = 33;
            clipH = 18;
            break;
        default:
            break;
        }
        graphics.setClip(0, 0, clipW, clipH);
        graphics.drawImage(commandImage, -clipX, -clipY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * y is the text baseline row. The bar starts 4 pixels above it and is one line high.
     */
    public static void drawHighlight(Graphics graphics, int y) {
        graphics.setColor(232, 206, 170);
        graphics.fillRect(30, y - 4, 120, GameCanvas.lineHeight);
    }

    public final void paint(Graphics g) {
        // While paused, nothing is drawn, not even the black clear or the captions.
        if (paused) {
            return;
        }
        // Every frame starts from a black screen, and each branch paints over it.
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        switch (screenState) {
            case -1:
                // Before the intro, Screen draws the resource-loading frame.
                screen.paint(g);
                break;
            case 0:
                drawLoadingBar(g);
                break;
            case 1:
                if (menuMode == 0) {
                    drawAnimatedScene(g);
                    break;
                }
                if (menuMode == 1) {
                    drawAnimatedScene(g);
                    GameData.drawPanel(g, 12, 25, 166);
                    // With slot two hidden, entries after index 2 move up one row, so the
                    // highlight for cursorX 3 or more moves up too. cursorX still indexes
                    // mainMenuItems: for cursorX 4 the bar sits at 50 + 3*17 = 101, not 118.
                    if (!allowSlotTwo && cursorX - 1 >= 2) {
                        drawHighlight(g, 50 + (cursorX - 1) * lineHeight);
                    } else {
                        drawHighlight(g, 50 + cursorX * lineHeight);
                    }
                    for (int i = 0; i < mainMenuItems.length; i++) {
                        // Slot two is drawn with drawString in red (0xFF0000), 4 pixels higher
                        // than the other rows, and not through TextRenderer. When the slot is
                        // hidden, index 2 is skipped and nothing is drawn for it.
                        if (allowSlotTwo && i == 2) {
                            g.setColor(16711680);
                            g.drawString(mainMenuItems[i], screenWidth / 2, 50 + i * lineHeight - 4, 17);
                        } else if (!allowSlotTwo && i > 2) {
                            TextRenderer.drawText(g, mainMenuItems[i], screenWidth / 2, 50 + (i - 1) * lineHeight, 17);
                        } else if (i != 2) {
                            TextRenderer.drawText(g, mainMenuItems[i], screenWidth / 2, 50 + i * lineHeight, 17);
                        }
                    }
                    break;
                }
                if (menuMode == 2) {
                    drawAnimatedScene(g);
                    GameData.drawPanel(g, 12, 25, 166);
                    // The highlight lands on row subMenuIndex+5, so subMenuIndex 0 or 1 picks the
                    // last two entries. For example, subMenuIndex 0 gives y = 55 + 5*17 = 140.
                    drawHighlight(g, 55 + (subMenuIndex + 5) * lineHeight);
                    for (int i = 0; i < confirmLabels.length; i++) {
                        TextRenderer.drawText(g, confirmLabels[i], screenWidth / 2, 55 + i * lineHeight, 17);
                    }
                    break;
                }
                if (menuMode == 3) {
                    drawAnimatedScene(g);
                    GameData.drawPanel(g, 12, 25, 166);
                    for (int i = 0; i < 6; i++) {
                        // Six lines are shown starting at subMenuIndex, so subMenuIndex must stay
                        // within 0..creditText.length-6 or the array read fails.
                        TextRenderer.drawText(g, creditText[i + subMenuIndex], screenWidth / 2, 65 + i * lineHeight, 17);
                    }
                    // The down arrow appears only while more lines lie below the window. It bobs
                    // between y 184 and 186 by animFrame phase; an animFrame outside 0..10 draws
                    // no arrow.
                    if (subMenuIndex < creditText.length - 6) {
                        if (animFrame >= 0 && animFrame <= 4) {
                            g.drawImage(arrowImage, screenWidth / 2, 184, 17);
                        } else if (animFrame >= 5 && animFrame <= 10) {
                            g.drawImage(arrowImage, screenWidth / 2, 186, 17);
                        }
                    }
                    if (subMenuIndex > 0) {
                        if (animFrame >= 0 && animFrame <= 4) {
                            // Transform 3 rotates the arrow 180 degrees, so the same image points
                            // up for the scrolled-back case.
                            g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), Sprite.TRANS_ROT180, screenWidth / 2, 176, 17);
                        } else if (animFrame >= 5 && animFrame <= 10) {
                            g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), Sprite.TRANS_ROT180, screenWidth / 2, 174, 17);
                        }
                    }
                    break;
                }
                if (menuMode == 4) {
                    drawAnimatedScene(g);
                    GameData.drawPanel(g, 12, 25, 166);
                    if (!allowSlotTwo && cursorX - 1 >= 2) {
                        drawHighlight(g, 50 + (cursorX - 1) * lineHeight);
                    } else {
                        drawHighlight(g, 50 + cursorX * lineHeight);
                    }
                    for (int i = 0; i < mainMenuItems.length; i++) {
                        if (allowSlotTwo && i == 2) {
                            g.setColor(16711680);
                            g.drawString(mainMenuItems[i], screenWidth / 2, 50 + i * lineHeight - 4, 17);
                        } else if (!allowSlotTwo && i > 2) {
                            TextRenderer.drawText(g, mainMenuItems[i], screenWidth / 2, 50 + (i - 1) * lineHeight, 17);
                        } else if (i != 2) {
                            TextRenderer.drawText(g, mainMenuItems[i], screenWidth / 2, 50 + i * lineHeight, 17);
                        }
                    }
                    // The main menu stays visible and a small framed message is laid over it.
                    GameData.drawPanel(g, 12, 60, 60);
                    TextRenderer.drawText(g, "没有数据", screenWidth / 2, 85, 17);
                    break;
                }
                if (menuMode == 5) {
                    drawAnimatedScene(g);
                    GameData.drawPanel(g, 12, 25, 166);
                    // exitLabels has five rows, and its last two are the choices, hence
                    // subMenuIndex+3.
                    drawHighlight(g, 80 + (subMenuIndex + 3) * lineHeight);
                    for (int i = 0; i < exitLabels.length; i++) {
                        TextRenderer.drawText(g, exitLabels[i], screenWidth / 2, 80 + i * lineHeight, 17);
                    }
                    break;
                }
                if (menuMode == 7) {
                    screen.paintEndScreen(g);
                    break;
                }
                if (menuMode == 9) {
                    drawAnimatedScene(g);
                    GameData.drawPanel(g, 12, 25, 166);
                    // confirmTexts has four rows, and its last two are the choices, hence
                    // subMenuIndex+2.
                    drawHighlight(g, 80 + (subMenuIndex + 2) * lineHeight);
                    for (int i = 0; i < confirmTexts.length; i++) {
                        TextRenderer.drawText(g, confirmTexts[i], screenWidth / 2, 80 + i * lineHeight, 17);
                    }
                }
                break;
            case 2:
                drawLoadingPanel(g);
                break;
            case 3: drawMainMenuText(g); break;
            case 4: drawTextPage(g); break;
            case 5:
                switch (subState) {
                    case 0: drawVillageScene(g); break;
                    case 1:
                        drawVillageScene(g);
                        drawMenuStrip(g, 0, 5);
                        break;
                    case 2:
                        drawVillageScene(g);
                        // Chapter 17 has its own layout. Pages 0-9 are small pages with an image
                        // above. Pages 10-21 are large pages over a full background.
                        if (chapter != 17) {
                            drawTiledStrip(g, 6, 135, screenWidth, 65);
                            audioManager.drawEntry(g, pageIndex);
                            // The counter and the blinking arrow appear only when there is more
                            // than one page.
                            if (messageQueue.size() - 1 > 0) {
                                drawFraction(g, pageIndex + 1, messageQueue.size(), 12, 188);
                                // The blink counter advances inside paint, so the arrow bob runs
                                // at the repaint rate. It cycles 0..10: five frames at one height,
                                // six at the other.
                                if (++animFrame > 10) animFrame = 0;
                                if (animFrame >= 0 && animFrame <= 4) {
                                    g.drawImage(arrowImage, 152, 186, 0);
                                } else if (animFrame >= 5 && animFrame <= 10) {
                                    g.drawImage(arrowImage, 152, 187, 0);
                                }
                            }
                            break;
                        }
                        if (chapter == 17) {
                            switch (pageIndex) {
                                case 0: case 1: case 2: case 3: case 4: case 5:
                                case 6: case 7: case 8: case 9:
                                    drawTiledStrip(g, 6, 135, screenWidth, 65);
                                    audioManager.drawEntry(g, pageIndex);
                                    g.drawImage(audioManager.panelIconSmall, screenWidth / 2, 40, 17);
                                    break;
                                case 10: case 11: case 12: case 13: case 14: case 15:
                                case 16: case 17: case 18: case 19: case 20: case 21:
                                    // A second clear wipes what drawVillageScene drew, because large
                                    // pages take the whole screen.
                                    g.setColor(0);
                                    g.fillRect(0, 0, screenWidth, screenHeight);
                                    // Centres the background vertically: its top is half the
                                    // screen height minus half its own height.
                                    drawBackground(g, screenHeight / 2 - backdrop.getHeight() / 2);
                                    GameData.drawPanel(g, 12, 25, 166);
                                    audioManager.drawEntryText(g, pageIndex);
                                    g.drawImage(audioManager.panelIconLarge, screenWidth / 2, 35, 17);
                                    break;
                                default:
                                    break;
                            }
                            if (pageIndex >= 10) {
                                if (++animFrame > 10) animFrame = 0;
                                if (animFrame >= 0 && animFrame <= 4) g.drawImage(arrowImage, 125, 176, 0);
                                else if (animFrame >= 5 && animFrame <= 10) g.drawImage(arrowImage, 125, 177, 0);
                                // Large pages are numbered from 1 among themselves. For example,
                                // pageIndex 12 with 22 pages reads 3/12.
                                drawFraction(g, pageIndex + 1 - 10, messageQueue.size() - 10, 28, 173);
                                break;
                            }
                            if (messageQueue.size() - 1 > 0) {
                                if (++animFrame > 10) animFrame = 0;
                                if (animFrame >= 0 && animFrame <= 4) g.drawImage(arrowImage, 152, 186, 0);
                                else if (animFrame >= 5 && animFrame <= 10) g.drawImage(arrowImage, 152, 187, 0);
                            }
                            // For small pages the total is fixed at 10, whatever the page count.
                            // For example, pageIndex 3 reads 4/10. This counter is drawn even when
                            // the arrow is not.
                            drawFraction(g, pageIndex + 1, 10, 12, 188);
                        }
                        break;
                    case 3:
                        drawVillageScene(g);
                        drawMenuStrip(g, 1, 5);
                        break;
                    case 4:
                        drawVillageScene(g);
                        drawMenuStrip(g, -1, 5);
                        break;
                    case 5:
                        drawVillageScene(g);
                        GameData.drawPanel(g, 12, 60, 110);
                        drawHighlight(g, 80 + (exitChoice + 3) * lineHeight);
                        for (int i = 0; i < exitLabels.length; i++) {
                            TextRenderer.drawText(g, exitLabels[i], screenWidth / 2, 80 + i * lineHeight, 17);
                        }
                        break;
                    default:
                        break;
                }
                // A positive cursor lays the locked-mode message over whatever subState drew.
                if (cursor > 0) {
                    GameData.drawPanel(g, 12, 50, 90);
                    TextRenderer.drawText(g, "对战模式仍然处", screenWidth / 2, 70, 17);
                    TextRenderer.drawText(g, "于锁定状态,", screenWidth / 2, 70 + lineHeight, 17);
                    TextRenderer.drawText(g, "请获取摩艾神像", screenWidth / 2, 70 + lineHeight * 2, 17);
                    TextRenderer.drawText(g, "来解锁该模式!", screenWidth / 2, 70 + lineHeight * 3, 17);
                }
                break;

            case 6: drawStage(g); break;
            case 7: drawOptionsMenu(g); break;
            case 8: paintHelp(g); break;
            case 9:
                if (statusView == 0) drawScoreScreen(g);
                else if (statusView == 1) drawVillageList(g);
                else if (statusView == 2) paintStatusMenu(g);
                else if (statusView == 3) drawLevelDetail(g);
                break;
            case 10: {
                drawVillageScene(g);
                GameData.drawPanel(g, 12, 50, 97);
                // Highlight row cursorX matches columnOptions[cursorX], with rows starting at y
                // 75.
                drawHighlight(g, 75 + cursorX * lineHeight);
                for (int i = 0; i < columnOptions.length; i++) {
                    TextRenderer.drawText(g, "" + columnOptions[i], screenWidth / 2, 75 + i * lineHeight, 17);
                }
                // setCaptions runs inside paint, before drawCaptions at the end, so the new
                // captions show in this same frame.
                setCaptions("返回", "");
                break;
            }
            case 11: {
                drawVillageScene(g);
                if (helpView == 0) {
                    GameData.drawPanel(g, 12, 40, 140);
                    // Entry 0 of helpMenuItems is not drawn as text. The highlight sits at cursor+1,
                    // so cursor 0 marks the first drawn entry, at y 97.
                    drawHighlight(g, 80 + (cursor + 1) * lineHeight);
                    drawSpriteCell(g, 3, screenWidth / 2, 60, 17);
                    for (int i = 0; i < helpMenuItems.length; i++) {
                        if (i != 0) {
                            TextRenderer.drawText(g, "" + helpMenuItems[i], screenWidth / 2, 80 + i * lineHeight, 17);
                        }
                    }
                } else if (helpView == 1) {
                    GameData.drawPanel(g, 12, 2, 133);
                    // In the help lists animFrame acts as the selected row, not as a blink
                    // counter.
                    drawHighlight(g, 14 + animFrame * lineHeight);
                    for (int i = 0; i < itemNames.length; i++) {
                        TextRenderer.drawText(g, "" + itemNames[i], screenWidth / 2, 14 + i * lineHeight, 17);
                    }
                    drawTiledStrip(g, 6, 135, screenWidth, 64);
                    // Portrait values 0..3 map to icons 3..6. Any other value draws no icon.
                    if (audioManager.variant == 0) GameData.drawFace(g, 3, 14, 155);
                    else if (audioManager.variant == 1) GameData.drawFace(g, 4, 14, 155);
                    else if (audioManager.variant == 2) GameData.drawFace(g, 5, 14, 155);
                    else if (audioManager.variant == 3) GameData.drawFace(g, 6, 14, 155);
                    TextRenderer.drawText(g, "你想了解些", 47, 140, 0);
                    TextRenderer.drawText(g, "什么呢?", 47, 155, 0);
                } else if (helpView == 2) {
                    GameData.drawPanel(g, 12, 2, 133);
                    drawHighlight(g, 14 + animFrame * lineHeight);
                    for (int i = 0; i < itemNames.length; i++) {
                        TextRenderer.drawText(g, "" + itemNames[i], screenWidth / 2, 14 + i * lineHeight, 17);
                    }
                    drawTiledStrip(g, 6, 135, screenWidth, 65);
                    audioManager.drawEntry(g, pageIndex);
                    if (messageQueue.size() > 1) {
                        drawFraction(g, pageIndex + 1, messageQueue.size(), 12, 185);
                        // Here cursorX is reused as the arrow's blink counter and runs 0..10 on
                        // each repaint.
                        cursorX++;
                        if (cursorX > 10) cursorX = 0;
                        if (cursorX >= 0 && cursorX <= 4) g.drawImage(arrowImage, 150, 185, 0);
                        else if (cursorX >= 5 && cursorX <= 10) g.drawImage(arrowImage, 150, 184, 0);
                    }
                }
                break;
            }
            case 12:
                drawCharacterSelect(g, cursor);
                break;
            case 13:
                drawCharacterSelect(g, cursor);
                break;
            case 14:
                paintVersusHelp(g);
                break;
            case 15:
                drawCharacterSelect(g, cursor);
                break;
            case 16:
                // State 16 picks its dialog by animFrame; states 12, 13 and 15 use cursor.
                drawCharacterSelect(g, animFrame);
                break;
            case 50: case 62:
                // Game states draw shifted up by 2 pixels. The translate is undone right after, so
                // the captions and debug label at the end of paint stay unshifted. Any new branch
                // that translates must undo it before break.
                g.translate(0, -2);
                paintLevelIntro(g);
                g.translate(0, 2);
                break;
            case 51: case 63:
                g.translate(0, -2);
                paintStage(g);
                paintFlight(g);
                drawEffect(g);
                paintRight(g);
                paintLeft(g);
                g.translate(0, 2);
                break;
            case 52:
                g.translate(0, -2);
                paintLevelWon(g);
                g.translate(0, 2);
                break;
            case 53: case 64:
                g.translate(0, -2);
                paintLevelLost(g);
                g.translate(0, 2);
                break;
            case 54: case 58:
                g.translate(0, -2);
                paintBattleIntro(g);
                g.translate(0, 2);
                break;
            case 55:
                g.translate(0, -2);
                paintBattle(g);
                drawShots(g);
                g.translate(0, 2);
                break;
            case 56: case 60:
                g.translate(0, -2);
                paintBattleWon(g);
                g.translate(0, 2);
                break;
            case 57: case 61:
                g.translate(0, -2);
                paintBattleLost(g);
                g.translate(0, 2);
                break;
            case 59:
                g.translate(0, -2);
                paintBattle(g);
                drawShots(g);
                g.translate(0, 2);
                break;
            case 65:
                g.translate(0, -2);
                paintTutorialIntro(g);
                g.translate(0, 2);
                break;
            case 66:
                g.translate(0, -2);
                paintTutorial(g);
                paintPopup(g);
                paintFlight(g);
                drawShots(g);
                g.translate(0, 2);
                break;
            case 70: drawPauseMenu(g); break;
            case 71: drawDiscardConfirm(g); break;
            case 73:
                g.translate(0, -2);
                // Shows the popup over the game scene named by popupReturnState. Any other
                // popupReturnState gives the popup over plain black.
                if (popupReturnState == 51 || popupReturnState == 63) {
                    paintStage(g);
                    paintFlight(g);
                    drawEffect(g);
                    paintRight(g);
                    paintLeft(g);
                } else if (popupReturnState == 55 || popupReturnState == 59) {
                    paintBattle(g);
                    drawShots(g);
                }
                paintPopup(g);
                g.translate(0, 2);
                break;
            case 74:
                setCaptions("返回", "");
                drawCharacterSelect(g, choiceCursor);
                break;
            case 75:
                setCaptions("返回", "");
                drawCharacterSelect(g, choiceCursor);
                break;
            case 76: {
                GameData.drawPanel(g, 12, 25, 166);
                drawHighlight(g, 80 + (subMenuIndex + 3) * lineHeight);
                for (int i = 0; i < exitLabels.length; i++) {
                    TextRenderer.drawText(g, exitLabels[i], screenWidth / 2, 80 + i * lineHeight, 17);
                }
                break;
            }
            case 99:
                drawPauseScreen(g);
                break;
            default:
                break;
        }

        // Captions are drawn after every state, so they always sit on top.
        drawCaptions(g);

        if (debugMode) {
            // The label is drawn white, then red one pixel left and down, giving a shadow. Anchor
            // 24 is RIGHT|TOP, so it hugs the right edge.
            g.setColor(0xFFFFFF);
            g.drawString("debug", screenWidth, 0, 24);
            g.setColor(0xFF0000);
            g.drawString("debug", screenWidth - 1, 1, 24);
        }
    }

	// Handles the pending key for the current screen state.
	private void handleInput() {
		dispatch: switch (this.screenState) {
		case 1:
			if (this.menuMode == 0) {
				if (this.pendingKey != 53 && this.pendingKey != 8) {
					if (this.pendingKey == 200) {
					}
				} else {
					this.menuMode = 1;
					this.cursorX = 0;
				}
			} else if (this.menuMode == 1) {
				// Index 6 is the last entry; up and down wrap between 0 and it.
				int lastItem = this.mainMenuItems.length - 1;
				switch (this.pendingKey) {
				case -5:
				case 8:
				case 53:
					switch (this.cursorX) {
					case 0:
						this.fullReset = false;
						this.menuMode = 2;
						this.subMenuIndex = 0;
						this.entryMode = 400;
						break;
					case 1:
						// A failed load shows menu state 4, which returns to the menu with the
						// cursor on item 1 on fire.
						if (loadGame(readRecord("gamedata", 1))) {
							if (this.saveEnabled) {
								this.menuMode = 4;
								this.cursorX = 40;
								break;
							}
							if (!this.saveEnabled) {
								this.frameTicks = 0;
								this.releaseImagesForState(1);
								this.loadImagesForState(5);
								this.screenState = 2;
								this.nextState = 5;
								this.entryMode = 300;
							}
							break;
						}
						this.menuMode = 4;
						this.cursorX = 40;
						break;
					case 2:
						this.menuMode = 9;
						this.subMenuIndex = 0;
						break;
					case 3:
						this.frameTicks = 0;
						this.releaseImagesForState(5);
						this.loadImagesForState(7);
						this.screenState = 7;
						this.nextState = 7;
						// Options switch to screen 7 directly rather than through loading state 2.
						this.entryMode = 1;
						this.cursor = 0;
						this.optionsView = 0;
						break;
					case 4: {
						this.frameTicks = 0;
						this.releaseImagesForState(5);
						this.loadImagesForState(9);
						this.screenState = 9;
						this.nextState = 9;
						this.entryMode = 1;
						// The result is ignored, so if the record cannot be read the status screen
						// shows whatever game already holds.
						loadGame(readRecord("gamedata", 1));
						break;
					}
					case 5:
						this.menuMode = 3;
						this.subMenuIndex = 0;
						break;
					case 6:
						this.menuMode = 5;
						this.subMenuIndex = 0;
						break;
					default:
						break;
					}
					break;
				case -2:
				case 6:
				case 56:
					if (this.cursorX < lastItem) {
						this.cursorX++;
					} else {
						this.cursorX = 0;
					}
					// skip the "more games" entry when it is disabled
					if (!allowSlotTwo && this.cursorX == 2) {
						this.cursorX++;
					}
					break;
				case -1:
				case 1:
				case 50:
					if (this.cursorX > 0) {
						this.cursorX--;
					} else {
						this.cursorX = lastItem;
					}
					// Moving up past a disabled entry 2 lands on 1. This and the down skip assume
					// index 2 is never the first or last item, so the skip cannot leave the range.
					if (!allowSlotTwo && this.cursorX == 2) {
						this.cursorX--;
					}
					break;
				default:
					break;
				}
			} else if (this.menuMode == 2) {
				switch (this.pendingKey) {
				case -5:
				case 8:
				case 53:
					switch (this.subMenuIndex) {
					case 0:
						this.menuMode = 1;
						break;
					case 1:
						// resetGame runs before serializeGame so slot 1 is overwritten with the
						// fresh game, not the previous save.
						resetGame();
						this.saveEnabled = true;
						writeRecord("gamedata", this.serializeGame(), 1);
						this.frameTicks = 0;
						this.releaseImagesForState(1);
						this.loadImagesForState(4);
						this.screenState = 2;
						this.nextState = 4;
						this.entryMode = 400;
						break;
					default:
						break;
					}
					break;
				case -4:
				case 5:
				case 54:
					// The two choices wrap between 0 and 1, and left/right act the same as
					// down/up.
					if (this.subMenuIndex < 1) {
						this.subMenuIndex++;
						break;
					}
					this.subMenuIndex = 0;
					break;
				case -3:
				case 2:
				case 52:
					if (this.subMenuIndex > 0) {
						this.subMenuIndex--;
						break;
					}
					this.subMenuIndex = 1;
					break;
				case -2:
				case 6:
				case 56:
					if (this.subMenuIndex < 1) {
						this.subMenuIndex++;
						break;
					}
					this.subMenuIndex = 0;
					break;
				case -1:
				case 1:
				case 50:
					if (this.subMenuIndex > 0) {
						this.subMenuIndex--;
						break;
					}
					this.subMenuIndex = 1;
					break;
				default:
					break;
				}
			} else if (this.menuMode == 3) {
				switch (this.pendingKey) {
				case -2:
				case 6:
				case 56:
					// subMenuIndex is the top line shown. It stops at creditText.length - 6, so
					// with 10 lines it runs 0..4. Fewer than six lines would make this bound
					// negative.
					if (this.subMenuIndex < creditText.length - 6) {
						this.subMenuIndex++;
						break;
					}
					this.subMenuIndex = creditText.length - 6;
					break;
				case -1:
				case 1:
				case 50:
					if (this.subMenuIndex > 0) {
						this.subMenuIndex--;
						break;
					}
					this.subMenuIndex = 0;
					break;
				case 100:
					this.menuMode = 1;
					this.subMenuIndex = 0;
					break;
				default:
					break;
				}
			} else if (this.menuMode == 4) {
				switch (this.pendingKey) {
				case -5:
				case 8:
				case 53:
					this.cursorX = 1;
					this.menuMode = 1;
					break;
				default:
					break;
				}
			} else if (this.menuMode == 5) {
				switch (this.pendingKey) {
				case -5:
				case 8:
				case 53:
					switch (this.subMenuIndex) {
					case 0:
						this.menuMode = 1;
						break;
					case 1:
						// The save is written before exitGame so progress is stored even though
						// the application ends here.
						writeRecord("gamedata", this.serializeGame(), 1);
						this.menuMode = 7;
						exitGame();
						break;
					default:
						break;
					}
					break;
				case -4:
				case 5:
				case 54:
					if (this.subMenuIndex < this.exitLabels.length - 4) {
						this.subMenuIndex++;
						break;
					}
					this.subMenuIndex = 0;
					break;
				case -3:
				case 2:
				case 52:
					if (this.subMenuIndex > 0) {
						this.subMenuIndex--;
						break;
					}
					this.subMenuIndex = this.exitLabels.length - 4;
					break;
				case -2:
				case 6:
				case 56:
					if (this.subMenuIndex < this.exitLabels.length - 4) {
						this.subMenuIndex++;
						break;
					}
					this.subMenuIndex = 0;
					break;
				case -1:
				case 1:
				case 50:
					if (this.subMenuIndex > 0) {
						this.subMenuIndex--;
						break;
					}
					this.subMenuIndex = this.exitLabels.length - 4;
					break;
				default:
					break;
				}
			} else if (this.menuMode == 9) {
				switch (this.pendingKey) {
				case -5:
				case 8:
				case 53:
					switch (this.subMenuIndex) {
					case 0:
						this.menuMode = 1;
						this.subMenuIndex = 0;
						break;
					case 1:
						Screen.enablePlatformLink();
						Screen.openPlatformLink(this.midlet);
						this.exitRequested = true;
						break;
					default:
						break;
					}
					break;
				case -2:
				case 6:
				case 56:
					if (this.subMenuIndex < this.exitLabels.length - 4) {
						this.subMenuIndex++;
						break;
					}
					this.subMenuIndex = 0;
					break;
				case -1:
				case 1:
				case 50:
					if (this.subMenuIndex > 0) {
						this.subMenuIndex--;
						break;
					}
					this.subMenuIndex = this.exitLabels.length - 4;
					break;
				default:
					break;
				}
			}
			// Only the title menu clears pendingKey here. The game states leave it set and rely on
			// actionConsumed, which every accepted action sets, so one press acts once until that
			// flag is reset.
			this.pendingKey = 0;
			return;
		// Loading screens ignore input and leave pendingKey as it is.
		case 2:
			return;
		case 3:
			return;
		case 4:
			handleIntroKey();
			return;
		case 5:
			handleMainKey();
			return;
		case 6:
			handleStageKey();
			return;
		case 7:
			updateOptionsMenu();
			return;
		case 8:
			handleHelpKey();
			return;
		case 9:
			handleStatusMenuKey();
			return;
		case 10:
			handleVsGameSelectInput();
			return;
		case 11:
			if (this.helpView == 0) {
				updateHelpMenu();
				return;
			}
			if (this.helpView == 1) {
				updateItemMenu();
				return;
			}
			if (this.helpView == 2) {
				updateListMenu();
				return;
			}
			// A helpView outside 0..2 does nothing.
			break;
		case 12:
			handleCharacterKeys();
			return;
		case 13:
			handleCharacterKeys();
			return;
		case 14:
			handleVersusHelpKey();
			return;
		case 15:
			handleFirstCharacterKeys();
			return;
		case 16:
			handleSecondCharacterKeys();
			return;
		case 50:
			return;
		case 51:
		case 63:
			// In states 51 and 63, fire sets dropStep, up moves toward row 2 and down moves
			// toward Tile.rowCount - 1. Neither move happens at its end column or while roundWon
			// or roundLost is set.
			if (this.pendingKey != 53 && this.pendingKey != 8) {
				if (this.pendingKey != 1 && this.pendingKey != 50) {
					if (this.pendingKey != 6 && this.pendingKey != 56) {
						if (this.pendingKey == 200 && !this.actionConsumed) {
							if (paused) {
								this.roundWon = true;
							}
							this.actionConsumed = true;
							return;
						}
						break;
					}
					if (!this.actionConsumed && this.activeRow != Tile.rowCount - 1 && !this.roundWon && !this.roundLost) {
						// Returns without setting actionConsumed, so while pendingKey stays set
						// the same press is tried again on a later call once paused2 clears.
						if (this.paused2) {
							return;
						}
						this.moveDirection = 1;
						this.slideStep = 1;
						this.actionConsumed = true;
						return;
					}
					break;
				}
				if (!this.actionConsumed && this.activeRow != 2 && !this.roundWon && !this.roundLost) {
					if (this.paused2) {
						return;
					}
					this.moveDirection = 0;
					this.slideStep = 1;
					this.actionConsumed = true;
					return;
				}
				break;
			}
			if (!this.actionConsumed && !this.roundWon && !this.roundLost) {
				if (this.paused2) {
					return;
				}
				this.dropStep = 1;
				this.actionConsumed = true;
				return;
			}
			break;
		case 52:
			if (this.pendingKey != 53 && this.pendingKey != 8) {
				break;
			}
			if (this.actionConsumed) {
				return;
			}
			this.animOffset = 14;
			this.actionConsumed = true;
			return;
		case 53:
		case 64:
			// Fire only acts when animOffset is 5, the value states 57 and 61 set, and moves it to
			// 3.
			if (this.pendingKey != 53 && this.pendingKey != 8 || this.animOffset != 5) {
				break;
			}
			if (this.actionConsumed) {
				return;
			}
			this.animOffset = 3;
			this.actionConsumed = true;
			return;
		case 55:
			if (this.pendingKey != 53 && this.pendingKey != 8) {
				if (this.pendingKey != 1 && this.pendingKey != 50) {
					if (this.pendingKey != 6 && this.pendingKey != 56) {
						if (this.pendingKey == 200 && !this.actionConsumed) {
							if (paused) {
								this.roundWon = true;
							}
							this.actionConsumed = true;
							// Code 200 in this state also adds 300 to bonusScores[1] and 30 to
							// each of bonusScores[4] and [5], paused or not. This happens once per
							// press because actionConsumed is set with it.
							this.bonusScores[1] += 300;
							this.bonusScores[4] += 30;
							this.bonusScores[5] += 30;
							return;
						}
						break;
					}
					// This state checks the side cooldowns instead of roundLost and
					// paused2; a blocked move returns without consuming the key.
					if (!this.actionConsumed && this.activeRow != Tile.rowCount - 1) {
						if (this.roundWon) {
							return;
						}
						if (this.leftActive && this.extraTurnsRight > 0) {
							return;
						}
						if (this.rightActive && this.extraTurnsLeft > 0) {
							return;
						}
						this.moveDirection = 1;
						this.slideStep = 1;
						this.actionConsumed = true;
						return;
					}
					break;
				}
				if (!this.actionConsumed && this.activeRow != 2) {
					if (this.roundWon) {
						return;
					}
					if (this.leftActive && this.extraTurnsRight > 0) {
						return;
					}
					if (this.rightActive && this.extraTurnsLeft > 0) {
						return;
					}
					this.moveDirection = 0;
					this.slideStep = 1;
					this.actionConsumed = true;
					return;
				}
				break;
			}
			if (this.actionConsumed) {
				return;
			}
			this.dropStep = 1;
			this.actionConsumed = true;
			return;
		case 56:
		case 60:
			if (this.pendingKey != 53 && this.pendingKey != 8) {
				break;
			}
			if (this.actionConsumed) {
				return;
			}
			this.animOffset = 11;
			this.actionConsumed = true;
			return;
		case 57:
		case 61:
			if (this.pendingKey != 53 && this.pendingKey != 8) {
				break;
			}
			if (this.actionConsumed) {
				return;
			}
			this.animOffset = 5;
			this.actionConsumed = true;
			return;
		case 59:
			// The key set depends on leftActive. With it, 4 acts, 1 moves up and 7 moves down;
			// without it, 6, 3 and 9 do the same. In both, up stops at column 2 and down at
			// Tile.rowCount - 1.
			if (this.leftActive) {
				if (this.pendingKey == 52) {
					if (this.actionConsumed) {
						return;
					}
					this.dropStep = 1;
					this.actionConsumed = true;
				} else if (this.pendingKey == 49) {
					if (this.actionConsumed || this.activeRow == 2) {
						break;
					}
					if (this.roundWon) {
						return;
					}
					if (this.leftActive && this.extraTurnsRight > 0) {
						return;
					}
					if (this.rightActive && this.extraTurnsLeft > 0) {
						return;
					}
					this.moveDirection = 0;
					this.slideStep = 1;
					this.actionConsumed = true;
				} else if (this.pendingKey == 55) {
					if (this.actionConsumed || this.activeRow == Tile.rowCount - 1) {
						break;
					}
					if (this.roundWon) {
						return;
					}
					if (this.leftActive && this.extraTurnsRight > 0) {
						return;
					}
					if (this.rightActive && this.extraTurnsLeft > 0) {
						return;
					}
					this.moveDirection = 1;
					this.slideStep = 1;
					this.actionConsumed = true;
				}
			} else if (this.pendingKey == 54) {
				if (this.actionConsumed) {
					return;
				}
				this.dropStep = 1;
				this.actionConsumed = true;
			} else if (this.pendingKey == 51) {
				if (this.actionConsumed || this.activeRow == 2) {
					break;
				}
				if (this.roundWon) {
					return;
				}
				if (this.leftActive && this.extraTurnsRight > 0) {
					return;
				}
				if (this.rightActive && this.extraTurnsLeft > 0) {
					return;
				}
				this.moveDirection = 0;
				this.slideStep = 1;
				this.actionConsumed = true;
			} else if (this.pendingKey == 57) {
				if (this.actionConsumed || this.activeRow == Tile.rowCount - 1) {
					break;
				}
				if (this.roundWon) {
					return;
				}
				if (this.leftActive && this.extraTurnsRight > 0) {
					return;
				}
				if (this.rightActive && this.extraTurnsLeft > 0) {
					return;
				}
				this.moveDirection = 1;
				this.slideStep = 1;
				this.actionConsumed = true;
			}
			// Unlike states 51 and 55, code 200 here sets roundWon whether or not the game is
			// paused.
			if (this.pendingKey == 200 && !this.actionConsumed) {
				this.roundWon = true;
				this.actionConsumed = true;
				return;
			}
			break;
		case 66:
			handleTutorialKeys();
			return;
		case 70:
			if (this.pendingKey != 1 && this.pendingKey != 50) {
				if (this.pendingKey != 6 && this.pendingKey != 56) {
					if (this.pendingKey != 2 && this.pendingKey != 52) {
						if (this.pendingKey != 5 && this.pendingKey != 54) {
							if (this.pendingKey != 8 && this.pendingKey != 53) {
								if (this.pendingKey == 100) {
									if (this.actionConsumed) {
										return;
									}
									this.screenState = this.pausedPlayState;
									this.actionConsumed = true;
									return;
								}
								break;
							}
							if (this.actionConsumed) {
								return;
							}
							switch (this.pauseMenuRow) {
							case 1:
								this.confirmChoice = 0;
								this.confirmKind = 70;
								this.screenState = 71;
								break;
							case 2:
								// helpReturnState keeps the pause menu so the help screen can return
								// to it. Help images are loaded without releasing those of the
								// paused stage.
								this.helpReturnState = this.screenState;
								this.loadImagesForState(8);
								this.screenState = 8;
								this.nextState = 8;
								this.pageIndex = 0;
								this.pendingKey = 0;
								break;
							case 3:
								this.screenState = 76;
								this.pendingKey = 0;
								this.subMenuIndex = 0;
								break;
							default:
								break;
							}
							this.actionConsumed = true;
							return;
						}
						if (this.actionConsumed) {
							return;
						}
						switch (this.pauseMenuRow) {
						case 0:
							// soundLevel wraps within 0..5 in both directions, and playScreenMusic
							// runs after every change.
							if (++this.soundLevel > 5) {
								this.soundLevel = 0;
							}
							this.playScreenMusic();
							break;
						default:
							break;
						}
						this.actionConsumed = true;
						return;
					}
					if (this.actionConsumed) {
						return;
					}
					switch (this.pauseMenuRow) {
					case 0:
						if (--this.soundLevel < 0) {
							this.soundLevel = 5;
						}
						this.playScreenMusic();
						break;
					default:
						break;
					}
					this.actionConsumed = true;
					return;
				}
				if (this.actionConsumed) {
					return;
				}
				if (++this.pauseMenuRow > 3) {
					this.pauseMenuRow = 0;
				}
				this.actionConsumed = true;
				return;
			}
			if (this.actionConsumed) {
				return;
			}
			if (--this.pauseMenuRow < 0) {
				this.pauseMenuRow = 3;
			}
			this.actionConsumed = true;
			return;
		case 71:
			if (this.pendingKey != 1 && this.pendingKey != 50) {
				if (this.pendingKey != 6 && this.pendingKey != 56) {
					if (this.pendingKey != 8 && this.pendingKey != 53) {
						break;
					}
					if (this.actionConsumed) {
						return;
					}
					switch (this.confirmChoice) {
					// Choice 0 with a stage kind (53, 57, 64, 61) leaves through the loading
					// screen. Any other kind, such as 70 from the pause menu, returns to the
					// screen named by confirmKind. entryMode is set to 120 in every case.
					case 0:
						this.entryMode = 120;
						if (this.confirmKind == 53) {
							this.frameTicks = 0;
							this.game.menuState = 0;
							this.releaseImagesForState(51);
							this.loadImagesForState(6);
							this.screenState = 2;
							this.nextState = 6;
							break;
						}
						if (this.confirmKind == 57) {
							this.game.menuCursor = 0;
							if (!this.game.isAllCleared()) {
								this.game.menuState = 10;
								// game.messages is detached while loadStories runs and pointed back
								// at messageQueue afterwards. messageIndex is reset so the
								// messages play from the first entry.
								this.game.messages = null;
								this.chapter = 14;
								this.loadStories();
								this.game.messageIndex = 0;
								this.game.messages = this.messageQueue;
								this.game.towerStates[this.game.selectedTower] = -1;
								this.game.inBattle[this.game.selectedTower] = false;
								// The 1..8 range keeps selectedTower - 1 from indexing caseOpened
								// below zero.
								if (this.game.selectedTower >= 1 && this.game.selectedTower <= 8 && this.audioManager.caseOpened[this.game.selectedTower - 1]) {
									this.game.captured[this.game.selectedTower] = true;
								}
							} else {
								this.game.menuState = 0;
								this.game.towerStates[this.game.selectedTower] = 0;
							}
							this.frameTicks = 0;
							this.releaseImagesForState(55);
							this.loadImagesForState(6);
							this.screenState = 2;
							this.nextState = 6;
							break;
						}
						if (this.confirmKind == 64) {
							this.frameTicks = 0;
							this.releaseImagesForState(63);
							this.loadImagesForState(6);
							this.screenState = 2;
							this.nextState = 6;
							this.game.menuState = 0;
							// This kind also moves the game to selectedTower 9.
							this.game.selectedTower = 9;
							break;
						}
						if (this.confirmKind == 61) {
							this.frameTicks = 0;
							this.releaseImagesForState(59);
							this.loadImagesForState(5);
							this.screenState = 2;
							this.nextState = 5;
							break;
						}
						this.screenState = this.confirmKind;
						break;
					case 1:
						// Choice 1 restarts the stage for each kind, pairing 53→50, 57→54, 64→62
						// and 61→58, all with track 3. For other kinds it resumes the paused stage
						// (51, 55, 63 or 59) with roundLost and gaveUp set. A
						// pausedPlayState outside those four leaves the screen unchanged.
						if (this.confirmKind == 53) {
							this.initLevel();
							this.playTrack(3);
							this.screenState = 50;
							break;
						}
						if (this.confirmKind == 57) {
							this.initLevel();
							this.playTrack(3);
							this.screenState = 54;
							break;
						}
						if (this.confirmKind == 64) {
							this.initEndlessLevel();
							this.playTrack(3);
							this.screenState = 62;
							break;
						}
						if (this.confirmKind == 61) {
							this.initDuelLevel();
							this.playTrack(3);
							this.screenState = 58;
							break;
						}
						if (this.pausedPlayState == 51) {
							this.roundLost = true;
							this.gaveUp = true;
							this.screenState = this.pausedPlayState;
							break;
						}
						if (this.pausedPlayState == 55) {
							this.roundLost = true;
							this.gaveUp = true;
							this.screenState = this.pausedPlayState;
							break;
						}
						if (this.pausedPlayState == 63) {
							this.roundLost = true;
							this.gaveUp = true;
							this.screenState = this.pausedPlayState;
							break;
						}
						if (this.pausedPlayState == 59) {
							this.roundLost = true;
							this.gaveUp = true;
							this.screenState = this.pausedPlayState;
						}
						break;
					default:
						break;
					}
					this.actionConsumed = true;
					return;
				}
				if (this.actionConsumed) {
					return;
				}
				if (++this.confirmChoice > 1) {
					this.confirmChoice = 0;
				}
				this.actionConsumed = true;
				return;
			}
			if (this.actionConsumed) {
				return;
			}
			if (--this.confirmChoice < 0) {
				this.confirmChoice = 1;
			}
			this.actionConsumed = true;
			return;
		case 73:
			// Page counts per popupScript: 0, 3 and 7 have pages 0..2; 1 and 5 have 0..3; 2, 4 and 6
			// have 0..1. Key 1 steps back and stops at 0, and key 6 steps forward and stops at the
			// last page. Only fire moves past the end, so these limits must match the counts in
			// the fire branch below.
			if (this.pendingKey != 8 && this.pendingKey != 53) {
				if (this.pendingKey == 1) {
					if (this.actionConsumed) {
						return;
					}
					switch (this.popupScript) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						if (--this.popupPage < 0) {
							this.popupPage = 0;
						}
						this.actionConsumed = true;
						break;
					default:
						break;
					}
					return;
				}
				if (this.pendingKey == 6) {
					if (this.actionConsumed) {
						return;
					}
					switch (this.popupScript) {
					case 0:
					case 3:
					case 7:
						if (++this.popupPage > 2) {
							this.popupPage = 2;
						}
						this.actionConsumed = true;
						break dispatch;
					case 1:
					case 5:
						if (++this.popupPage > 3) {
							this.popupPage = 3;
						}
						this.actionConsumed = true;
						break dispatch;
					case 2:
					case 4:
					case 6:
						if (++this.popupPage > 1) {
							this.popupPage = 1;
						}
						this.actionConsumed = true;
						break;
					default:
						break;
					}
					return;
				}
				break;
			}
			if (this.actionConsumed) {
				return;
			}
			// advance the hint page; past the last page the hint is marked as seen
			switch (this.popupScript) {
			case 0:
				if (++this.popupPage > 2) {
					this.popupPage = 0;
					this.hintDone0 = true;
					this.dialogOpen = false;
					this.screenState = this.popupReturnState;
					this.actionConsumed = true;
				}
				this.actionConsumed = true;
				break dispatch;
			case 1:
				if (++this.popupPage > 3) {
					this.popupPage = 0;
					this.hintDone1 = true;
					this.dialogOpen = false;
					this.screenState = this.popupReturnState;
					this.actionConsumed = true;
				}
				this.actionConsumed = true;
				break dispatch;
			case 2:
				if (++this.popupPage > 1) {
					this.popupPage = 0;
					this.hintDone2 = true;
					this.dialogOpen = false;
					this.screenState = this.popupReturnState;
					this.actionConsumed = true;
				}
				this.actionConsumed = true;
				break dispatch;
			case 3:
				if (++this.popupPage > 2) {
					this.popupPage = 0;
					this.hintDone3 = true;
					this.dialogOpen = false;
					this.screenState = this.popupReturnState;
					this.actionConsumed = true;
				}
				this.actionConsumed = true;
				break dispatch;
			case 4:
				if (++this.popupPage > 1) {
					this.popupPage = 0;
					this.hintDone4 = true;
					this.dialogOpen = false;
					this.screenState = this.popupReturnState;
					this.actionConsumed = true;
				}
				this.actionConsumed = true;
				break dispatch;
			case 5:
				if (++this.popupPage > 3) {
					this.popupPage = 0;
					this.hintDone5 = true;
					this.dialogOpen = false;
					this.screenState = this.popupReturnState;
					this.actionConsumed = true;
				}
				this.actionConsumed = true;
				break dispatch;
			case 6:
				if (++this.popupPage > 1) {
					this.popupPage = 0;
					this.hintDone6 = true;
					this.dialogOpen = false;
					this.screenState = this.popupReturnState;
					this.actionConsumed = true;
				}
				this.actionConsumed = true;
				break dispatch;
			case 7:
				if (++this.popupPage > 2) {
					this.popupPage = 0;
					this.hint7Pending = false;
					this.dialogOpen = false;
					this.screenState = this.popupReturnState;
					this.actionConsumed = true;
				}
				this.actionConsumed = true;
				break;
			default:
				break;
			}
			return;
		case 74:
			handlePlayerOneChoiceKeys();
			return;
		case 75:
			handlePlayerTwoChoiceKeys();
			break;
		case 76:
			if (this.pendingKey != 1 && this.pendingKey != 50) {
				if (this.pendingKey != 6 && this.pendingKey != 56) {
					if (this.pendingKey != 8 && this.pendingKey != 53) {
						break;
					}
					if (this.actionConsumed) {
						return;
					}
					switch (this.subMenuIndex) {
					// Choice 0 goes back to the pause menu. Choice 1 frees the paused stage's
					// images and goes through loading to the title at menuState 0, resetting
					// selectedTower, menuState, subState and menuCursor.
					case 0:
						this.screenState = 70;
						break;
					case 1:
						this.releaseImagesForState(this.pausedPlayState);
						this.screenState = 2;
						this.nextState = 1;
						this.menuMode = 0;
						this.game.selectedTower = 0;
						this.game.menuState = 0;
						this.subState = 0;
						this.game.menuCursor = 0;
						break;
					default:
						break;
					}
					this.actionConsumed = true;
					return;
				}
				if (this.actionConsumed) {
					return;
				}
				if (++this.subMenuIndex > 1) {
					this.subMenuIndex = 0;
				}
				this.actionConsumed = true;
				return;
			}
			if (this.actionConsumed) {
				return;
			}
			if (--this.subMenuIndex < 0) {
				this.subMenuIndex = 1;
			}
			this.actionConsumed = true;
			return;
		case 99:
			// Code 100 resumes. The music restarts if a track was playing, and pendingKey is
			// cleared so the same press is not seen by stateBeforePause's handler.
			switch (this.pendingKey) {
			case 100:
				this.hidePending = false;
				if (this.resumeTrack >= 0) {
					playTrack(this.resumeTrack);
				}
				this.screenState = this.stateBeforePause;
				this.pendingKey = 0;
				break;
			case 200:
				break dispatch;
			default:
				break;
			}
			return;
		default:
			break;
		}
	}

    // ── Image loading by screen ──────────────────────────────────────

    private void loadImagesForState(int state) {
        // Loads the resources a state needs before it is shown. States without a case, and the
        // empty cases, load nothing. Each try block stops at the first image that fails, so the
        // images after it keep their previous value, which may be null.
        switch (state) {

            case 0: {
				/* Splash / loading screen */
                try {
                    loadingBar = Image.createImage("/loading_bar.png");
                    backdrop = Image.createImage("/mbg.png");
                    loadingImage = Image.createImage("/loading.png");
                    bgBlue = Image.createImage("/bg14.png");
                } catch (Exception e) {}
                break;
            }
            case 1: {
				/* Main menu */
                try {
                    startImage = Image.createImage("/start.png");
                    titleImage = Image.createImage("/title.png");
                    Image.createImage("/s1.png");
                    copyrightImage = Image.createImage("/copy.png");
                    arrowImage = Image.createImage("/cur.png");
                    menuFrame = Image.createImage("/menuf.png");
                } catch (Exception e) {}
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                break;
            }
            case 4: {
                try {
                    storyPicture = Image.createImage("/0.png");
                } catch (Exception e) {}
                break;
            }
            case 5: {
                try {
                    // Slots 0 to 2 take m1 to m3, so i = 1 gives "/m2.png". Slots 3 and 4 always
                    // take m7 and m8.
                    for (int i = 0; i <= 2; i++) {
                        stripImages[i] = Image.createImage("/m" + (i+1) + ".png");
                        stripImages[3] = Image.createImage("/m7.png");
                        stripImages[4] = Image.createImage("/m8.png");
                    }
                } catch (Exception e) {}
                break;
            }
            case 6: {
                break;
            }
            case 7: {
                cursor = 0;
                break;
            }
            case 8: {
				/* Help viewer */
                messageQueue.removeAllElements();
                cursor = 0;
                cursorX = 1;
                helpLines = readStrings("/help.dat", cursorX);
				/* Carve the loaded text into TextPage chunks keyed by page offsets */
                for (int i = 0; i < HELP_OFFSET[0]; i++) {
                    String[] chunk;
                    // Page p covers lines HELP_OFFSET[p] up to HELP_OFFSET[p + 1]. Page 1 is lines
                    // 0 to 4 (5 - 0 = 5 lines) and page 5 is lines 20 to 23 (24 - 20 = 4). The
                    // last page, p = HELP_OFFSET[0] = 40, starts at 189 and runs to the end of
                    // helpLines, which must hold at least 189 lines.
                    if (cursorX < HELP_OFFSET[0]) {
                        chunk = new String[HELP_OFFSET[cursorX+1] - HELP_OFFSET[cursorX-1+1]];
                    } else {
                        chunk = new String[helpLines.length - HELP_OFFSET[cursorX-1+1]];
                    }
                    for (int j = 0; j < chunk.length; j++) {
                        chunk[j] = helpLines[HELP_OFFSET[cursorX-1+1] + j];
                    }
                    messageQueue.addElement(new TextPage(chunk));
                    // After the loop cursorX is 41, so it no longer holds the starting page 1.
                    cursorX++;
                }
                pageIndex = 0;
                try {
                    if (backdrop == null) {
                        backdrop = Image.createImage("/mbg.png");
                    }
                    arrowImage = Image.createImage("/cur.png");
                } catch (Exception e) {
                    // optional
                }
                break;
            }
            case 9: {
                statusView = 2;
                cursor = 0;
                if (entryMode == 1) {
                    // Mode 1 restores the game from record 1 of "gamedata" before the images below
                    // are loaded.
                    loadGame(readRecord("gamedata", 1));
                }
                try {
                    rankImage = Image.createImage("/rank2.png");
                    arrowImage = Image.createImage("/cur.png");
                    yellowDigits = Image.createImage("/num_yellow.png");
                    itemIcons = Image.createImage("/iicon.png");
                    // cursorX and cursorY are reset only if all four images load. A failure
                    // leaves their old values.
                    cursorX = 0;
                    cursorY = 0;
                } catch (Exception e) {}
                break;
            }
            case 14: {
                // This needs messageQueue to be non-null, as in state 8.
                messageQueue.removeAllElements();
                cursor = 0;
				/* Open with help page 1 */
                cursorX = 1;
                helpLines = readStrings("/help.dat", cursorX);
                for (int i = 0; i < HELP_OFFSET[0]; i++) {
                    String[] chunk;
                    // The pages are split the same way as in state 8. Page p spans HELP_OFFSET[p]
                    // to HELP_OFFSET[p + 1], and the last page runs to the end of helpLines.
                    if (cursorX < HELP_OFFSET[0]) {
                        chunk = new String[HELP_OFFSET[cursorX+1] - HELP_OFFSET[cursorX-1+1]];
                    } else {
                        chunk = new String[helpLines.length - HELP_OFFSET[cursorX-1+1]];
                    }
                    for (int j = 0; j < chunk.length; j++) {
                        chunk[j] = helpLines[HELP_OFFSET[cursorX-1+1] + j];
                    }
                    messageQueue.addElement(new TextPage(chunk));
                    cursorX++;
                }
                pageIndex = 0;
                try {
                    arrowImage = Image.createImage("/cur.png");
                } catch (Exception e) {}
                break;
            }
            default: {}
        }
    }

    public final void releaseImagesForState(int state) {
        // Drops the references held for the state being left so its images can be collected. A
        // state without a case only gets the System.gc() request. This is a classic switch because
        // 55 and 59 fall through into 66.
        switch (state) {
            case 1:
                titleImage = null;
                AnimatedSprite.releaseAnimalImages();
                AnimatedSprite.releaseCharImages();
                copyrightImage = null;
                break;
            case 5:
                audioManager.releaseImages();
                break;
            case 6:
                GameData.releaseImages();
                break;
            case 9:
                itemIcons = null;
                rankImage = null;
                break;
            case 14:
                // Until something assigns it again, the help loads in states 8 and 14 will call
                // removeAllElements on this null queue.
                messageQueue = null;
                break;

            case 51:
            case 63:
                bgImage1 = null;
                arrowIcon = null;
                ivoryImage = null;
                comboImage = null;
                shineImage = null;
                battleCursor = null;
                itemIcons = null;
                yellowDigits = null;
                whiteDigits = null;
                hudImageF = null;
                cursorImage = null;
                blinkImage = null;
                AnimatedSprite.releaseCharImages();
                AnimatedSprite.releaseAnimalImages();
                commandImage = null;
                bombImage = null;
                levelImage = null;
                faceImage = null;
                bgFinal = null;
                // Dropping backdrop before the reload lets the previous image, which state 62
                // replaced with "/mbgn.png", be collected before the new one is decoded. If the
                // reload fails, backdrop stays null.
                backdrop = null;
                try {
                    backdrop = Image.createImage("/mbg.png");
                } catch (Exception e) {
                }
                break;

            case 55:
            case 59:
                bgImage1 = null;
                arrowIcon = null;
                hpBarImage = null;
                ivoryImage = null;
                comboImage = null;
                shineImage = null;
                battleCursor = null;
                itemIcons = null;
                whiteDigits = null;
                yellowDigits = null;
                AnimatedSprite.releaseCharImages();
                commandImage = null;
                bombImage = null;
                // falls through to the common clears
            case 66:
                faceImage = null;
                bgFinal = null;
                break;
            default:
                break;
        }

        // Asks the VM to collect now, after the references are gone and before the next state
        // creates its images. This is only a request.
        System.gc();
    }

    // ── Event handlers ────────────────────────────────────────────────

    public final void showNotify() {
        // Showing the canvas always clears the pause. Hiding it sets the pause only while
        // screenState is 0 or below.
        showPending = true;
        suspended = false;
    }

    public final void hideNotify() {
        hidePending = true;
        // The initial -1 and state 0 pause on hide. Any higher screenState leaves suspended
        // unchanged.
        if (screenState <= 0) suspended = true;
    }

    /* Spreads the loading for the next state over frames 1, 10, 20, 30, 40 and 50. */
    private void updateLoading() {
        // Called once per frame while nextState holds the target state. Each step reads nextState afresh,
        // so changing nextState partway through mixes two states' loads. Frames between the listed
        // counts do nothing.
        loadFrame++;
        if (loadFrame == 1) {
            switch (nextState) {
                case 0: case 2: case 3: { break; }
                case 1: {
                    exitChoice = 0;
                    break;
                }
                case 4: {
                    pageIndex = 0;
                    try {
                        arrowImage = Image.createImage("/cur.png");
                    } catch (Exception e) {}
                    currentScreen = new TextRenderer(1);
                    break;
                }
                case 5: {
                    game.menuState = 0;
                    // The first entry shows message 2 once. Later entries show message 3 unless
                    // chapter is one of the six listed ids; in that case the current message and
                    // subState are kept.
                    if (firstVillageVisit) {
                        chapter = 2;
                        loadStories();
                        audioManager.entries = messageQueue;
                        pageIndex = 0;
                        firstVillageVisit = false;
                        subState = 2;
                    } else if (chapter != 45 && chapter != 67 && chapter != 8 && chapter != 81
                            && chapter != 17 && chapter != 9) {
                        chapter = 3;
                        loadStories();
                        pageIndex = 0;
                        audioManager.entries = messageQueue;
                        subState = 2;
                    }
                    try {
                        arrowImage = Image.createImage("/cur.png");
                    } catch (Exception e) {}
                    cursor = 0;
                    break;
                }
                case 6: {
                    try {
                        arrowImage = Image.createImage("/cur.png");
                        // GameData.load shares the try with the cursor image, so a failed
                        // "/cur.png" skips the load.
                        GameData.loadImages();
                    } catch (Exception e) {}
                    // Mode 120 keeps game.selectedTower and entryMode. Any other mode resets both to 0.
                    if (entryMode != 120) {
                        game.selectedTower = 0;
                        entryMode = 0;
                    }
                    break;
                }
                case 7: {
                    cursor = 0;
                    break;
                }
                case 8: {
                    messageQueue.removeAllElements();
                    cursor = 0;
					
				/* Open at the first page */
                    cursorX = 1;

                    helpLines = readStrings("/help.dat", cursorX);
                    for (int i = 0; i < HELP_OFFSET[0]; i++) {
                        String[] chunk;
                        if (cursorX < HELP_OFFSET[0]) {
                            chunk = new String[HELP_OFFSET[cursorX+1] - HELP_OFFSET[cursorX-1+1]];
                        } else {
                            chunk = new String[helpLines.length - HELP_OFFSET[cursorX-1+1]];
                        }
                        for (int j = 0; j < chunk.length; j++) {
                            chunk[j] = helpLines[HELP_OFFSET[cursorX-1+1] + j];
                        }
                        messageQueue.addElement(new TextPage(chunk));
                        cursorX++;
                    }
                    pageIndex = 0;
                    try {
                        arrowImage = Image.createImage("/cur.png");
                    } catch (Exception e) {}
                    break;
                }
                case 9: {
                    statusView = 2;
                    cursor = 0;

                    try {
                        rankImage = Image.createImage("/rank2.png");
                        arrowImage = Image.createImage("/cur.png");
                        yellowDigits = Image.createImage("/num_yellow.png");
                        itemIcons = Image.createImage("/iicon.png");

                        cursorX = 0;
                        cursorY = 0;
                    } catch (Exception e) { }
                    break;
                }
                case 10: {
                    cursorX = 0;
                    break;
                }
                case 11: {
                    cursor = 0;
                    break;
                }
                case 12: {
                    cursor = 0;
                    break;
                }
                case 13: {
                    cursor = 0;
                    try {
                        GameData.loadImages();
                    } catch (Exception e) {
                    }
                    break;
                }
                case 14: {
                    messageQueue.removeAllElements();
                    cursor = 0;
				/* Open at the first page */
                    cursorX = 1;

                    helpLines = readStrings("/help.dat", cursorX);
                    for (int i = 0; i < HELP_OFFSET[0]; i++) {
                        String[] chunk;
                        if (cursorX < HELP_OFFSET[0]) {
                            chunk = new String[HELP_OFFSET[cursorX+1] - HELP_OFFSET[cursorX-1+1]];
                        } else {
                            chunk = new String[helpLines.length - HELP_OFFSET[cursorX-1+1]];
                        }
                        for (int j = 0; j < chunk.length; j++) {
                            chunk[j] = helpLines[HELP_OFFSET[cursorX-1+1] + j];
                        }
                        messageQueue.addElement(new TextPage(chunk));
                        cursorX++;
                    }
                    // Unlike state 8, this help screen starts with pageIndex at 33.
                    pageIndex = 33;
                    try {
                        arrowImage = Image.createImage("/cur.png");
                    } catch (Exception e) {
                        // optional
                    }
                    break;
                }
                case 15: {
                    cursor = 0;
                    break;
                }
                case 16: {
                    animFrame = 0;
                    break;
                }
                case 50: {
                    GameData.releaseImages();

                    try {
                        bgImage1 = Image.createImage("/bg1.png");
                        arrowIcon = Image.createImage("/ibg2.png");
                        comboImage = Image.createImage("/icombo.png");
                        shineImage = Image.createImage("/shine1.png");
                        battleCursor = Image.createImage("/cur.png");
                        faceImage = Image.createImage("/face.png");
                        bgFinal = Image.createImage("/bg14.png");
                    } catch (Exception e) { }

                    break;
                }
                case 54: case 65: {
                    GameData.releaseImages();

                    try {
                        bgImage1 = Image.createImage("/bg1.png");
                        arrowIcon = Image.createImage("/ibg2.png");
                        hpBarImage = Image.createImage("/ihp_bar.png");
                        comboImage = Image.createImage("/icombo.png");
                        shineImage = Image.createImage("/shine1.png");
                        battleCursor = Image.createImage("/cur.png");
                        faceImage = Image.createImage("/face.png");
                        bgFinal = Image.createImage("/bg14.png");
                    } catch (Exception e) { }

                    break;
                }
                case 58: {
                    GameData.releaseImages();

                    try {
                        bgImage1 = Image.createImage("/bg1.png");
                        arrowIcon = Image.createImage("/ibg2.png");
                        hpBarImage = Image.createImage("/ihp_bar.png");
                        ivoryImage = Image.createImage("/ivory.png");
                        comboImage = Image.createImage("/icombo.png");
                        shineImage = Image.createImage("/shine1.png");
                        battleCursor = Image.createImage("/cur.png");
                        faceImage = Image.createImage("/face.png");
                        bgFinal = Image.createImage("/bg14.png");
                    } catch (Exception e) { }
                    break;
                }
                case 62: {
                    GameData.releaseImages();

                    try {
                        bgImage1 = Image.createImage("/bg1.png");
                        arrowIcon = Image.createImage("/ibg2.png");
                        comboImage = Image.createImage("/icombo.png");
                        shineImage = Image.createImage("/shine1.png");
                        battleCursor = Image.createImage("/cur.png");
                        levelImage = Image.createImage("/lv.png");
                        faceImage = Image.createImage("/face.png");
                        bgFinal = Image.createImage("/bg14.png");
                        // Nulling backdrop first lets the old image go before "/mbgn.png" is
                        // decoded. If an earlier image in this block fails, this line is not
                        // reached and backdrop keeps its previous image.
                        backdrop = null;
                        backdrop = Image.createImage("/mbgn.png");
                    } catch (Exception e) { }
                    break;
                }
                default: {}
            }
        } else if (loadFrame == 10) {
            switch (nextState) {
                case 0: case 2: case 3: case 6: case 7: case 8: case 9: case 10: case 11: case 12: case 13: case 14: case 15: case 16: { /* no image load needed */ break; }
                case 1: loadImagesForState(1); break;
                case 4: {
                    chapter = 1;
                    loadStories();
                    break;
                }
                case 5: audioManager.loadImages(); break;
                case 50: case 62: {
                    try {
                        yellowDigits = Image.createImage("/num_yellow.png");
                        whiteDigits = Image.createImage("/num_white.png");
                        itemIcons = Image.createImage("/iicon.png");
                        hudImageF = Image.createImage("/p_m.png");
                        cursorImage = Image.createImage("/p_mtg.png");
                        blinkImage = Image.createImage("/p_tre.png");
                    } catch (Exception e) { }
                    break;
                }
                case 54: case 58: case 65: {
                    try {
                        yellowDigits = Image.createImage("/num_yellow.png");
                        whiteDigits = Image.createImage("/num_white.png");
                        itemIcons = Image.createImage("/iicon.png");
                    } catch (Exception e) {}
                    break;
                }
                default: {}
            }
        } else if (loadFrame == 20) {
            switch (nextState) {
                case 0: case 1: case 2: case 3: case 4: case 6: case 7: case 8: case 9: case 10: case 11: case 12: case 13: case 14: case 15: case 16: { /* nothing to load */ break; }
                case 5: audioManager.loadOverlay(); break;
                // game.selectedTower must be 1 or more here. Tower 1 reads towerLines[0], while tower 0
                // would index -1 and throw.
                case 50: columnCount = game.towerLines[game.selectedTower - 1]; break;
                case 54: columnCount = game.towerLines[game.selectedTower - 1]; break;
                case 65: columnCount = 3; break;
                default: {}
            }
        } else if (loadFrame == 30) {
            switch (nextState) {
                case 0: case 1: case 2: case 3: case 4: case 6: case 7: case 8: case 9: case 10: case 11: case 12: case 13: case 14: case 15: case 16: { /* no image load needed */ break; }
                case 5: audioManager.loadSlotImages(); break;
                case 50: {
                    if (!game.isAllCleared()) {
                        animator.loadCharImages(1, 2, 3);
                    } else {
                        // The menu entries 0 to 2 become order numbers 1 to 3. For example,
                        // cursor 1 and animFrame 0 give loadCharImages(2, 1, 3).
                        animator.loadCharImages(cursor + 1, animFrame + 1, 3);
                    }
                    animator.loadAnimalImages();
                    initLevel();
                    try {
                        if (!isPlayMode) {
                            // For example, game.selectedTower 3 loads "/s3.png". Only IOException is
                            // caught, so other exceptions from here propagate.
                            ivoryImage = Image.createImage("/s" + game.selectedTower + ".png");
                        } else {
                            ivoryImage = Image.createImage("/ivory.png");
                        }
                    } catch (java.io.IOException e) {}
                    break;
                }
                case 54: {
                    // Once the game is complete, the six branches cover every ordered pair of
                    // distinct selections 0 to 2. Equal selections match none of them and leave
                    // the animator's earlier order.
                    if (!game.isAllCleared()) {
                        if (cursor == 0) {
                            animator.loadCharImages(1, 3, 2);
                        } else {
                            animator.loadCharImages(2, 3, 1);
                        }
                    } else if (cursor == 0 && animFrame == 1) {
                        animator.loadCharImages(1, 2, 3);
                    } else if (cursor == 1 && animFrame == 0) {
                        animator.loadCharImages(2, 1, 3);
                    } else if (cursor == 0 && animFrame == 2) {
                        animator.loadCharImages(1, 3, 2);
                    } else if (cursor == 2 && animFrame == 0) {
                        animator.loadCharImages(3, 1, 2);
                    } else if (cursor == 1 && animFrame == 2) {
                        animator.loadCharImages(2, 3, 1);
                    } else if (cursor == 2 && animFrame == 1) {
                        animator.loadCharImages(3, 2, 1);
                    }
                    initLevel();
                    try {
                        if (!isPlayMode) {
                            ivoryImage = Image.createImage("/s" + game.selectedTower + ".png");
                        } else {
                            ivoryImage = Image.createImage("/ivory.png");
                        }
                    } catch (java.io.IOException e) {}
                    break;
                }
                case 58: {
                    if (!game.isAllCleared()) {
                        if (player1Choice == 0) {
                            animator.loadCharImages(1, 2, 3);
                        } else {
                            animator.loadCharImages(2, 1, 3);
                        }
                    } else {
                        animator.loadCharImages(player1Choice + 1, player2Choice + 1, 3);
                    }
                    initDuelLevel();
                    break;
                }
                case 62: {
                    try {
                        ivoryImage = Image.createImage("/ivory.png");
                    } catch (java.io.IOException e) {}
                    // The order comes from the two character choices, which handleSecondCharacterKeys
                    // steps so that they differ.
                    animator.loadCharImages(cursor + 1, animFrame + 1, 3);
                    animator.loadAnimalImages();
                    initEndlessLevel();
                    break;
                }
                case 65: {
                    animator.loadCharImages(1, 2, 3);
                    animator.loadAnimalImages();
                    initTutorialBoard();
                    try {
                        ivoryImage = Image.createImage("/ivory.png");
                    } catch (java.io.IOException e) {}
                    break;
                }
                default: {}
            }
        } else if (loadFrame == 40) {
            switch (nextState) {
                case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9: case 10: case 11: case 12: case 13: case 14: case 15: case 16: { /* no image load needed */ break; }
                case 50: case 54: case 58: case 62: case 65: {
                    try {
                        commandImage = Image.createImage("/command.png");
                        bombImage = Image.createImage("/bomb1.png");
                    } catch (java.io.IOException e) {
                        // optional HUD/FX sprite
                    }
                    break;
                }
                default: {}
            }
        } else if (loadFrame == 50) {
            loadImagesForState(2);
            // The state is committed only after the last load step. Resetting loadFrame makes
            // the next entry start again at frame 1.
            screenState = nextState;
            loadFrame = 0;
            switch (screenState) {
                case 1: case 4: {
                    playTrack(0);
                    break;
                }
                case 5: case 6: case 8: case 10: case 11: case 12: case 14: case 15: case 16: {
                    playTrack(2);
                    break;
                }
                // States 7 and 9 pick the playTrack argument from entryMode. Any mode other than -1 or
                // 1 calls nothing.
                case 7: case 9: {
                    if (entryMode == -1) {
                        playTrack(2);
                    } else if (entryMode == 1) {
                        playTrack(0);
                    }
                    break;
                }
                case 13: {
                    break;
                }
                case 50: case 54: case 58: case 62: case 65: {
                    playTrack(3);
                    break;
                }
                // Any state without a case, including 0, 2 and 3, stops the music instead of
                // loading a stage.
                default: {
                    stopMusic();
                    break;
                }
            }
        }
    }

    // ── Input ────────────────────────────────────────────────────────

    private void handleCharacterKeys() {
        // The raw codes -1 to -5 and the number keys are handled together with the Canvas game
        // action in the same group. The two-entry menu wraps, LEFT steps like DOWN and RIGHT steps
        // like UP.
        switch (pendingKey) {
            case -1:
            case Canvas.KEY_NUM2:
            case Canvas.UP:
                if (cursor > 0) {
                    cursor--;
                } else {
                    cursor = 1;
                }
                break;
            case -2:
            case Canvas.KEY_NUM8:
            case Canvas.DOWN:
                if (cursor < 1) {
                    cursor++;
                } else {
                    cursor = 0;
                }
                break;
            case -3:
            case Canvas.KEY_NUM4:
            case Canvas.LEFT:
                if (cursor < 1) {
                    cursor++;
                } else {
                    cursor = 0;
                }
                break;
            case -4:
            case Canvas.KEY_NUM6:
            case Canvas.RIGHT:
                if (cursor > 0) {
                    cursor--;
                } else {
                    cursor = 1;
                }
                break;
            case -5:
            case Canvas.KEY_NUM5:
            case Canvas.FIRE:
                // nextState is the target. screenState stays 2 until updateLoading copies nextState into
                // it at frame 50.
                frameTicks = 0;
                loadImagesForState(54);
                screenState = 2;
                nextState = 54;
                break;
            case 100:
                frameTicks = 0;
                screenState = 6;
                nextState = 6;
                break;
        }
        // Clears the key so each press acts once. Keys with no case are dropped too.
        pendingKey = 0;
    }

    private void handleFirstCharacterKeys() {
        switch (pendingKey) {
            case -1:
            case Canvas.KEY_NUM2:
            case Canvas.UP:
                if (cursor > 0) {
                    cursor--;
                } else {
                    cursor = 2;
                }
                break;
            case -2:
            case Canvas.KEY_NUM8:
            case Canvas.DOWN:
                if (cursor < 2) {
                    cursor++;
                } else {
                    cursor = 0;
                }
                break;
            case -5:
            case Canvas.KEY_NUM5:
            case Canvas.FIRE:
                // The second choice starts on an entry different from cursor: 0 gives 1, and 1
                // or 2 give 0.
                if (cursor == 0) {
                    animFrame = 1;
                } else {
                    animFrame = 0;
                }
                frameTicks = 0;
                screenState = 16;
                nextState = 16;
                break;
            case 100:
                frameTicks = 0;
                if (entryMode == 3000) {
                    game.selectedTower = 9;
                }
                screenState = 6;
                nextState = 6;
                break;
        }
        pendingKey = 0;
    }

    private void handleSecondCharacterKeys() {
        switch (pendingKey) {
            case -2:
            case Canvas.KEY_NUM8:
            case Canvas.DOWN:
                if (animFrame < 2) {
                    animFrame++;
                } else {
                    animFrame = 0;
                }
                // Steps once more when the choice lands on cursor, so that entry is
                // skipped. With three entries, one extra step always reaches a free one. For
                // example, cursor 1, animFrame 0 and DOWN give 1, then 2.
                if (animFrame == cursor) {
                    if (animFrame < 2) {
                        animFrame++;
                    } else {
                        animFrame = 0;
                    }
                }
                break;
            case -1:
            case Canvas.KEY_NUM2:
            case Canvas.UP:
                if (animFrame > 0) {
                    animFrame--;
                } else {
                    animFrame = 2;
                }
                if (animFrame == cursor) {
                    if (animFrame > 0) {
                        animFrame--;
                    } else {
                        animFrame = 2;
                    }
                }
                break;
            case -5:
            case Canvas.KEY_NUM5:
            case Canvas.FIRE:
			
                // FIRE is ignored while both selections point at the same entry.
                if (cursor == animFrame) break;
			/* The mode picks which game screen gets loaded. */
                if (entryMode == 2000) {
                    frameTicks = 0;
                    loadImagesForState(54);
                    screenState = 2;
                    nextState = 54;
                } else if (entryMode == 1000) {
                    frameTicks = 0;
                    loadImagesForState(50);
                    screenState = 2;
                    nextState = 50;
                } else if (entryMode == 3000) {
                    frameTicks = 0;
                    // Only mode 3000 releases state 6's data before switching. Modes other than
                    // 1000, 2000 and 3000 ignore FIRE.
                    releaseImagesForState(6);
                    loadImagesForState(62);
                    screenState = 2;
                    nextState = 62;
                }
                break;
            case 100:
                frameTicks = 0;
                // Only screenState changes here; nextState keeps its value.
                screenState = 15;
                break;
        }
        pendingKey = 0;
    }
  
  /**
   * confirmExit is reused here as the combined "some upgrade is available" flag. Each check method
   * is called before its result is OR-ed in, so every check always runs even after one has
   * returned true.
   */
  public final boolean checkUpgrades()
  {
    this.confirmExit = false;
    boolean baseUpgrade = false;
    // A base of 0 skips the base check, so baseUpgrade stays false.
    if (this.game.selectedTower != 0) {
      baseUpgrade = this.audioManager.activateCase(this.game.selectedTower, this.totalScore);
    }
    System.out.println("hasUpgrade = " + this.confirmExit);
    System.out.println("baseupgrade = " + baseUpgrade);
    
    boolean bronzePillar = this.audioManager.checkOrnament(this.game.towerWins);
    this.confirmExit |= bronzePillar;
    System.out.println("Ormanent= " + bronzePillar);
    
    boolean upLevel = this.audioManager.checkPopulation(this.bonusScores);
    this.confirmExit |= upLevel;
    System.out.println("UpgradePopLevel= " + upLevel);
    
    boolean chiefHead = this.audioManager.checkLevels(this.bonusScores);
    this.confirmExit |= chiefHead;
    System.out.println("VillageHeadHouse= " + chiefHead);
    
    boolean buildHouse = this.audioManager.checkHouseBuild(this.bonusScores);
    this.confirmExit |= buildHouse;
    System.out.println("Build House= " + buildHouse);
    
    boolean upgrade = this.audioManager.checkHouseLevels(this.bonusScores);
    this.confirmExit |= upgrade;
    System.out.println("Upgrade= " + upgrade);
    
    boolean buildRoad = this.audioManager.checkUnlocks(this.bonusScores);
    this.confirmExit |= buildRoad;
    System.out.println("BuildRoad= " + buildRoad);
    
    boolean upgradeRoad = this.audioManager.checkSteps(this.bonusScores);
    this.confirmExit |= upgradeRoad;
    System.out.println("upgradeRoad= " + upgradeRoad);
    
    boolean chiefCloth = this.audioManager.checkVariant(this.bonusScores);
    this.confirmExit |= chiefCloth;
    System.out.println("VillageHeadCloth= " + chiefCloth);
    
    boolean bird = this.audioManager.checkBird(this.bonusScores);
    this.confirmExit |= bird;
    System.out.println("Bird= " + bird);
    
    System.out.println("Total = has:" + this.confirmExit + ",base:" + baseUpgrade);
    // In chapter 17 the checks still run and the result is returned, but no story is queued and
    // nothing is saved.
    if (this.chapter != 17) {
      if (this.confirmExit)
      {
        // The first triggered upgrade uses chapter 8 and later ones use chapter 81. menuIndex
        // counts triggers, and that count is persisted by the save below.
        if (this.menuIndex == 0)
        {
          // chapter is assigned before loadStories at every call site. After loading, the list
          // cursor restarts at 0 and audioManager is pointed at the refreshed messageQueue.
          this.chapter = 8;
          loadStories();
          this.pageIndex = 0;
          this.audioManager.entries = this.messageQueue;
          this.subState = 2;
        }
        else if (this.menuIndex > 0)
        {
          this.chapter = 81;
          loadStories();
          this.pageIndex = 0;
          this.audioManager.entries = this.messageQueue;
          this.subState = 2;
        }
        this.menuIndex += 1;
        writeRecord("gamedata", serializeGame(), 1);
      }
      else if (baseUpgrade)
      {
        this.audioManager.entries = null;
        this.chapter = 9;
        loadStories();
        this.pageIndex = 0;
        this.audioManager.entries = this.messageQueue;
        this.subState = 2;
      }
    }
    return this.confirmExit;
  }
  
  private void resetGame()
  {
    // saveEnabled is not changed here. The reset path in the options menu sets it to true
    // afterwards.
    if (!this.saveEnabled) {
      this.saveEnabled = false;
    }
    this.audioManager.caseOpened[0] = false;
    this.audioManager.caseOpened[1] = false;
    this.audioManager.caseOpened[2] = false;
    this.audioManager.caseOpened[3] = false;
    this.audioManager.caseOpened[4] = false;
    this.audioManager.caseOpened[5] = false;
    this.audioManager.caseOpened[6] = false;
    this.audioManager.caseOpened[7] = false;
    this.audioManager.visited[0] = false;
    this.audioManager.visited[1] = false;
    this.audioManager.visited[2] = false;
    this.audioManager.visited[3] = false;
    this.audioManager.visited[4] = false;
    this.audioManager.visited[5] = false;
    this.audioManager.visited[6] = false;
    this.audioManager.visited[7] = false;
    this.audioManager.houseBuilt[0] = true;
    this.audioManager.houseBuilt[1] = false;
    this.audioManager.houseBuilt[2] = false;
    this.audioManager.levels[0] = 1;
    this.audioManager.levels[1] = 1;
    this.audioManager.levels[2] = 1;
    this.audioManager.levels[3] = 1;
    this.audioManager.levels[4] = 1;
    this.audioManager.slotStates[0] = 1;
    this.audioManager.slotStates[1] = 1;
    this.audioManager.slotStates[2] = 1;
    this.audioManager.slotStates[3] = 1;
    this.audioManager.slotStates[4] = 1;
    this.audioManager.slotStates[5] = 1;
    this.audioManager.slotStates[6] = 1;
    this.audioManager.slotStates[7] = 1;
    this.audioManager.ornamentLevel = 0;
    this.audioManager.unlocked[0] = false;
    this.audioManager.unlocked[1] = false;
    this.audioManager.unlocked[2] = false;
    this.audioManager.stepStates[0] = 0;
    this.audioManager.stepStates[1] = 0;
    this.audioManager.stepStates[2] = 0;
    this.audioManager.birdState = 1;
    this.audioManager.variant = 0;
    this.audioManager.populationLevel = 1;
    for (int i = 0; i < this.bonusScores.length; i++) {
      this.bonusScores[i] = 0;
    }
    this.firstVillageVisit = true;
    this.menuIndex = 0;
    
    // Slot 0 starts at 0 and slots 1–9 start at -1.
    this.game.towerStates[0] = 0;
    this.game.towerStates[1] = -1;
    this.game.towerStates[2] = -1;
    this.game.towerStates[3] = -1;
    this.game.towerStates[4] = -1;
    this.game.towerStates[5] = -1;
    this.game.towerStates[6] = -1;
    this.game.towerStates[7] = -1;
    this.game.towerStates[8] = -1;
    this.game.towerStates[9] = -1;
    this.game.battleMode[0] = 0;
    this.game.battleMode[1] = 0;
    this.game.battleMode[2] = 0;
    this.game.battleMode[3] = 0;
    this.game.battleMode[4] = 0;
    this.game.battleMode[5] = 0;
    this.game.battleMode[6] = 0;
    this.game.battleMode[7] = 0;
    this.game.battleMode[8] = 0;
    this.game.battleMode[9] = 0;
    this.game.introStage[0] = 1;
    this.game.introStage[1] = 1;
    this.game.introStage[2] = 1;
    this.game.introStage[3] = 1;
    this.game.introStage[4] = 1;
    this.game.introStage[5] = 1;
    this.game.introStage[6] = 1;
    this.game.introStage[7] = 1;
    this.game.introStage[8] = 1;
    this.game.introStage[9] = 1;
    this.game.captured[0] = false;
    this.game.captured[1] = false;
    this.game.captured[2] = false;
    this.game.captured[3] = false;
    this.game.captured[4] = false;
    this.game.captured[5] = false;
    this.game.captured[6] = false;
    this.game.captured[7] = false;
    this.game.captured[8] = false;
    this.game.captured[9] = false;
    for (int i = 0; i < this.game.inBattle.length; i++) {
      this.game.inBattle[i] = false;
    }
    this.game.towerWins = 0;
    // score tables are only wiped when a full reset was requested from the options
    if (this.fullReset)
    {
      for (int i = 0; i < 8; i++) {
        for (int j = 0; j < 5; j++)
        {
          this.cellLevels[i][j] = 0;
          this.cellCounts[i][j] = 0;
          this.bestScores[i][j] = 0;
          this.cellScores[i][j] = 0;
          this.cellTimers[i][j] = 0;
        }
      }
      this.fullReset = false;
    }
    this.hintDone0 = false;
    this.hintDone1 = false;
    this.hintDone2 = false;
    this.hintDone3 = false;
    this.hintDone4 = false;
    this.hintDone5 = false;
    this.hintDone6 = false;
    
    this.hint7Pending = true;
    this.easyMode = true;
  }

  /**
   * Writes the whole save in one fixed order, and loadGame reads it back in exactly the same
   * order. Inserting, removing or reordering any field breaks every existing "gamedata" record,
   * because the reader has no version or length markers to resync on.
   */
  public final byte[] serializeGame()
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    
    try
    {
      dos.writeBoolean(this.saveEnabled);
      for (int i = 0; i < this.audioManager.caseOpened.length; i++) {
        dos.writeBoolean(this.audioManager.caseOpened[i]);
      }
      for (int i = 0; i < this.audioManager.visited.length; i++) {
        dos.writeBoolean(this.audioManager.visited[i]);
      }
      for (int i = 0; i < this.audioManager.houseBuilt.length; i++) {
        dos.writeBoolean(this.audioManager.houseBuilt[i]);
      }
      for (int i = 0; i < this.audioManager.levels.length; i++) {
        dos.writeInt(this.audioManager.levels[i]);
      }
      for (int i = 0; i < this.audioManager.slotStates.length; i++) {
        dos.writeInt(this.audioManager.slotStates[i]);
      }
      dos.writeInt(this.audioManager.ornamentLevel);
      dos.writeBoolean(this.audioManager.unlocked[0]);
      dos.writeBoolean(this.audioManager.unlocked[1]);
      dos.writeBoolean(this.audioManager.unlocked[2]);
      dos.writeInt(this.audioManager.stepStates[0]);
      dos.writeInt(this.audioManager.stepStates[1]);
      dos.writeInt(this.audioManager.stepStates[2]);
      dos.writeInt(this.audioManager.birdState);
      dos.writeInt(this.audioManager.variant);
      dos.writeInt(this.audioManager.populationLevel);
      for (int i = 0; i < this.bonusScores.length; i++) {
        dos.writeInt(this.bonusScores[i]);
      }
      dos.writeBoolean(this.firstVillageVisit);
      dos.writeInt(this.menuIndex);
      for (int i = 0; i < this.game.towerStates.length; i++) {
        dos.writeInt(this.game.towerStates[i]);
      }
      for (int i = 0; i < this.game.inBattle.length; i++) {
        dos.writeBoolean(this.game.inBattle[i]);
      }
      for (int i = 0; i < this.game.battleMode.length; i++) {
        dos.writeInt(this.game.battleMode[i]);
      }
      for (int i = 0; i < this.game.introStage.length; i++) {
        dos.writeInt(this.game.introStage[i]);
      }
      for (int i = 0; i < this.game.captured.length; i++) {
        dos.writeBoolean(this.game.captured[i]);
      }
      dos.writeInt(this.game.towerWins);
      for (int i = 0; i < 8; i++) {
        for (int j = 0; j < 5; j++)
        {
          dos.writeInt(this.cellScores[i][j]);
          dos.writeInt(this.cellLevels[i][j]);
          dos.writeInt(this.bestScores[i][j]);
          dos.writeInt(this.cellTimers[i][j]);
          dos.writeInt(this.cellCounts[i][j]);
        }
      }
      dos.writeBoolean(this.hintDone0);
      dos.writeBoolean(this.hintDone1);
      dos.writeBoolean(this.hintDone2);
      dos.writeBoolean(this.hintDone3);
      dos.writeBoolean(this.hintDone4);
      dos.writeBoolean(this.hintDone5);
      dos.writeBoolean(this.hintDone6);
      
      dos.writeBoolean(this.hint7Pending);
      dos.writeBoolean(this.easyMode);
    }
    catch (Exception e) {}
    return baos.toByteArray();
  }
  
  /**
   * The "option" record is one int, one boolean and the same 8x5 score block as the game save: 4 +
   * 1 + 800 = 805 bytes. The score tables therefore live in both records.
   */
  private byte[] serializeOptions()
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try
    {
      dos.writeInt(this.soundLevel);
      dos.writeBoolean(this.soundOn);
      for (int i = 0; i < 8; i++) {
        for (int j = 0; j < 5; j++)
        {
          dos.writeInt(this.cellScores[i][j]);
          dos.writeInt(this.cellLevels[i][j]);
          dos.writeInt(this.bestScores[i][j]);
          dos.writeInt(this.cellTimers[i][j]);
          dos.writeInt(this.cellCounts[i][j]);
        }
      }
    }
    catch (Exception e) {}
    return baos.toByteArray();
  }
  
  /**
   * RMS record ids start at 1. setRecord throws for an id that was never added, so empty records
   * are appended until recordId exists. Every failure is swallowed, so the caller never learns
   * whether the write happened.
   */
  public static void writeRecord(String storeName, byte[] data, int recordId)
  {
    try
    {
      RecordStore rs = RecordStore.openRecordStore(storeName, true);
      // pad the store with empty records so that recordId exists
      while (rs.getNumRecords() < recordId) {
        rs.addRecord(null, 0, 0);
      }
      try
      {
        rs.setRecord(recordId, data, 0, data.length);
      }
      catch (Exception ex) {}
      rs.closeRecordStore();
    }
    catch (Exception e) {}
  }
  
  /**
   * Returns null when the store cannot be opened or the record is missing. Because the store is
   * opened with create=true, reading also creates an empty store if none exists.
   */
  private static byte[] readRecord(String storeName, int recordId)
  {
    byte[] result = null;
    try
    {
      RecordStore rs = RecordStore.openRecordStore(storeName, true);
      try
      {
        result = rs.getRecord(recordId);
      }
      catch (Exception ex) {}
      rs.closeRecordStore();
    }
    catch (Exception e) {}
    return result;
  }
  
  /**
   * On failure soundLevel and soundOn fall back to 3 and true. Score cells read before the failure
   * keep their new values, so a truncated record can leave the tables partly loaded.
   */
  private void loadOptions(byte[] data)
  {
    try
    {
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
      this.soundLevel = dis.readInt();
      this.soundOn = dis.readBoolean();
      for (int i = 0; i < 8; i++) {
        for (int j = 0; j < 5; j++)
        {
          this.cellScores[i][j] = dis.readInt();
          this.cellLevels[i][j] = dis.readInt();
          this.bestScores[i][j] = dis.readInt();
          this.cellTimers[i][j] = dis.readInt();
          this.cellCounts[i][j] = dis.readInt();
        }
      }
    }
    catch (Exception e)
    {
      this.soundLevel = 3;
      this.soundOn = true;
    }
  }
  
  /**
   * Returns true only if every field was read. Any exception, including a null or short array,
   * calls resetGame and returns false. Fields read before the failure are overwritten by the
   * reset.
   */
  private boolean loadGame(byte[] data)
  {
    try
    {
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
      this.saveEnabled = dis.readBoolean();
      for (int i = 0; i < this.audioManager.caseOpened.length; i++) {
        this.audioManager.caseOpened[i] = dis.readBoolean();
      }
      for (int i = 0; i < this.audioManager.visited.length; i++) {
        this.audioManager.visited[i] = dis.readBoolean();
      }
      for (int i = 0; i < this.audioManager.houseBuilt.length; i++) {
        this.audioManager.houseBuilt[i] = dis.readBoolean();
      }
      for (int i = 0; i < this.audioManager.levels.length; i++) {
        this.audioManager.levels[i] = dis.readInt();
      }
      for (int i = 0; i < this.audioManager.slotStates.length; i++) {
        this.audioManager.slotStates[i] = dis.readInt();
      }
      this.audioManager.ornamentLevel = dis.readInt();
      this.audioManager.unlocked[0] = dis.readBoolean();
      this.audioManager.unlocked[1] = dis.readBoolean();
      this.audioManager.unlocked[2] = dis.readBoolean();
      this.audioManager.stepStates[0] = dis.readInt();
      this.audioManager.stepStates[1] = dis.readInt();
      this.audioManager.stepStates[2] = dis.readInt();
      this.audioManager.birdState = dis.readInt();
      this.audioManager.variant = dis.readInt();
      this.audioManager.populationLevel = dis.readInt();
      for (int i = 0; i < this.bonusScores.length; i++) {
        this.bonusScores[i] = dis.readInt();
      }
      this.firstVillageVisit = dis.readBoolean();
      this.menuIndex = dis.readInt();
      for (int i = 0; i < this.game.towerStates.length; i++) {
        this.game.towerStates[i] = dis.readInt();
      }
      for (int i = 0; i < this.game.inBattle.length; i++) {
        this.game.inBattle[i] = dis.readBoolean();
      }
      for (int i = 0; i < this.game.battleMode.length; i++) {
        this.game.battleMode[i] = dis.readInt();
      }
      for (int i = 0; i < this.game.introStage.length; i++) {
        this.game.introStage[i] = dis.readInt();
      }
      for (int i = 0; i < this.game.captured.length; i++) {
        this.game.captured[i] = dis.readBoolean();
      }
      this.game.towerWins = dis.readInt();
      // Only rows 0–7 of the 9x5 tables are stored, 40 cells of five ints each (200 ints, 800
      // bytes). Row 8 is never saved or restored. The per-cell order (value, level, best, timer,
      // count) must match serializeGame and serializeOptions.
      for (int i = 0; i < 8; i++) {
        for (int j = 0; j < 5; j++)
        {
          this.cellScores[i][j] = dis.readInt();
          this.cellLevels[i][j] = dis.readInt();
          this.bestScores[i][j] = dis.readInt();
          this.cellTimers[i][j] = dis.readInt();
          this.cellCounts[i][j] = dis.readInt();
        }
      }
      this.hintDone0 = dis.readBoolean();
      this.hintDone1 = dis.readBoolean();
      this.hintDone2 = dis.readBoolean();
      this.hintDone3 = dis.readBoolean();
      this.hintDone4 = dis.readBoolean();
      this.hintDone5 = dis.readBoolean();
      this.hintDone6 = dis.readBoolean();
      
      this.hint7Pending = dis.readBoolean();
      this.easyMode = dis.readBoolean();
      return true;
    }
    catch (Exception e)
    {
      resetGame();
    }
    return false;
  }
  
  private void updateMainMenu()
  {
    // Each case groups a negative device code, the MIDP game action (UP=1, DOWN=6, LEFT=2,
    // RIGHT=5, FIRE=8) and the matching keypad digit ('2'=50, '8'=56, '4'=52, '6'=54, '5'=53).
    // Adding a binding means adding it to every menu.
    switch (this.pendingKey)
    {
    case -5: 
    case 8: 
    case 53: 
      this.frameTicks = 0;
      // nextState is always set to the same image state that was just loaded.
      releaseImagesForState(5);
      loadImagesForState(58);
      this.screenState = 2;
      this.nextState = 58;
      break;
    case -1: 
    case 1: 
    case 50: 
      // The main-menu cursor is clamped to 0..1 and does not wrap.
      if (this.cursor > 0) {
        this.cursor -= 1;
      }
      break;
    case -2: 
    case 6: 
    case 56: 
      if (this.cursor < 1) {
        this.cursor += 1;
      }
      break;
    case 100: 
      this.frameTicks = 0;
      loadImagesForState(5);
      this.screenState = 2;
      this.nextState = 5;
      this.subState = 1;
    }
    // pendingKey is cleared after handling so that each key press acts only once.
    this.pendingKey = 0;
  }
  
  private void updateListMenu()
  {
    switch (this.pendingKey)
    {
    case -1: 
    case 1: 
    case 50: 
      this.pageIndex -= 1;
      if (this.pageIndex < 0) {
        this.pageIndex = 0;
      }
      break;
    case -2: 
    case 6: 
    case 56: 
      System.out.println("in");
      this.pageIndex += 1;
      // The cursor is clamped to [0, size - 1]. With an empty messageQueue this bound is -1, so
      // moving down sets pageIndex to -1.
      if (this.pageIndex > this.messageQueue.size() - 1) {
        this.pageIndex = (this.messageQueue.size() - 1);
      }
      break;
    case 100: 
      this.helpView = 1;
      break;
    case -5: 
    case 8: 
    case 53: 
      // Confirm steps to the next message and finishes (helpView 1) only on the last one, which is
      // the same result as code 100.
      if (this.pageIndex < this.messageQueue.size() - 1) {
        this.pageIndex += 1;
      } else {
        this.helpView = 1;
      }
    }
    this.pendingKey = 0;
  }
  
  private void updateItemMenu()
  {
    switch (this.pendingKey)
    {
    case -1: 
    case 1: 
    case 50: 
      // The item cursor wraps over 0..itemNames.length - 1 (0..6). Up and left move back, and down
      // and right move forward.
      if (this.animFrame > 0) {
        this.animFrame -= 1;
      } else {
        this.animFrame = (this.itemNames.length - 1);
      }
      break;
    case -2: 
    case 6: 
    case 56: 
      if (this.animFrame < this.itemNames.length - 1) {
        this.animFrame += 1;
      } else {
        this.animFrame = 0;
      }
      break;
    case -3: 
    case 2: 
    case 52: 
      if (this.animFrame > 0) {
        this.animFrame -= 1;
      } else {
        this.animFrame = (this.itemNames.length - 1);
      }
      break;
    case -4: 
    case 5: 
    case 54: 
      if (this.animFrame < this.itemNames.length - 1) {
        this.animFrame += 1;
      } else {
        this.animFrame = 0;
      }
      break;
    case 100: 
      this.helpView = 0;
      break;
    case -5: 
    case 8: 
    case 53: 
      // Item index to chapter: 0→20, 1→26, 2→21, 3→22, 4→23, 5→24, 6→25. Index 1 is out of
      // sequence.
      switch (this.animFrame)
      {
      case 0: 
        System.out.println("Golden Hammer");
        
        this.chapter = 20;
        break;
      case 1: 
        System.out.println("Torch");
        
        this.chapter = 26;
        break;
      case 2: 
        System.out.println("Bomb");
        
        this.chapter = 21;
        break;
      case 3: 
        System.out.println("Two Color");
        
        this.chapter = 22;
        break;
      case 4: 
        System.out.println("Monkey");
        
        this.chapter = 23;
        break;
      case 5: 
        System.out.println("Lizard");
        
        this.chapter = 24;
        break;
      case 6: 
        System.out.println("Mammoth");
        
        this.chapter = 25;
      }
      loadStories();
      this.pageIndex = 0;
      this.audioManager.entries = this.messageQueue;
      this.helpView = 2;
    }
    this.pendingKey = 0;
  }
  
  private void updateHelpMenu()
  {
    switch (this.pendingKey)
    {
    case -1: 
    case 1: 
    case 50: 
      // The help menu cursor wraps over three rows, 0..2.
      if (this.cursor > 0) {
        this.cursor -= 1;
      } else {
        this.cursor = 2;
      }
      break;
    case -2: 
    case 6: 
    case 56: 
      if (this.cursor < 2) {
        this.cursor += 1;
      } else {
        this.cursor = 0;
      }
      break;
    case -3: 
    case 2: 
    case 52: 
      if (this.cursor > 0) {
        this.cursor -= 1;
      } else {
        this.cursor = 2;
      }
      break;
    case -4: 
    case 5: 
    case 54: 
      if (this.cursor < 2) {
        this.cursor += 1;
      } else {
        this.cursor = 0;
      }
      break;
    case 100: 
      this.frameTicks = 0;
      loadImagesForState(5);
      this.screenState = 5;
      this.nextState = 5;
      this.subState = 1;
      this.cursor = 0;
      break;
    case -5: 
    case 8: 
    case 53: 
      switch (this.cursor)
      {
      case 0: 
        loadImagesForState(8);
        this.frameTicks = 0;
        // The current screenState is kept in helpReturnState before it is replaced by state 8.
        this.helpReturnState = this.screenState;
        this.screenState = 8;
        this.nextState = 8;
        
        // These branches return early, so each one clears pendingKey itself.
        this.pendingKey = 0;
        return;
      case 1: 
        this.frameTicks = 0;
        releaseImagesForState(1);
        loadImagesForState(65);
        this.screenState = 2;
        this.nextState = 65;
        this.pendingKey = 0;
        return;
      case 2: 
        this.helpView = 1;
        this.animFrame = 0;
        System.out.println("Chief's house");
        
        this.pendingKey = 0;
        return;
      }
      this.pendingKey = 0;
      return;
    }
    this.pendingKey = 0;
  }
  
  private void updateOptionsMenu()
  {
    // optionsView 0 is the full options list. optionsView 2 is the same list without the reset row,
    // where the cursor bound length - 2 keeps it on row 0. optionsView 1 is the reset prompt.
    if (this.optionsView == 0) {
      switch (this.pendingKey)
      {
      case -1: 
      case 1: 
      case 50: 
        if (this.cursor > 0) {
          this.cursor -= 1;
        } else {
          this.cursor = (this.optionLabels.length - 1);
        }
        break;
      case -2: 
      case 6: 
      case 56: 
        if (this.cursor < this.optionLabels.length - 1) {
          this.cursor += 1;
        } else {
          this.cursor = 0;
        }
        break;
      case -4: 
      case 5: 
      case 54: 
        switch (this.cursor)
        {
        case 0: 
          // The sound level wraps over 0..5 in both directions. playedTrack is cleared before
          // playScreenMusic runs.
          if (this.soundLevel < 5) {
            this.soundLevel += 1;
          } else {
            this.soundLevel = 0;
          }
          this.playedTrack = -1;
          playScreenMusic();
        }
        break;
      case -3: 
      case 2: 
      case 52: 
        switch (this.cursor)
        {
        case 0: 
          if (this.soundLevel > 0) {
            this.soundLevel -= 1;
          } else {
            this.soundLevel = 5;
          }
          this.playedTrack = -1;
          playScreenMusic();
        }
        break;
      case 100: 
        // entryMode selects the screen to return to: -1 gives state 5 and 1 gives state 1. Any
        // other value stays on this screen, but the options are still saved.
        if (this.entryMode == -1)
        {
          this.frameTicks = 0;
          releaseImagesForState(7);
          this.screenState = 5;
          this.nextState = 5;
          this.subState = 1;
        }
        else if (this.entryMode == 1)
        {
          this.frameTicks = 0;
          releaseImagesForState(7);
          this.screenState = 1;
          this.nextState = 1;
          this.menuMode = 1;
        }
        this.cursor = 0;
        writeRecord("option", serializeOptions(), 1);
        break;
      case -5: 
      case 8: 
      case 53: 
        switch (this.cursor)
        {
        case 1: 
          // Marks the coming reset as a full one that also wipes the score tables, then opens the
          // yes/no prompt with the cursor on row 0.
          this.fullReset = true;
          this.optionsView = 1;
          this.animFrame = 0;
        }
        break;
      }
    } else if (this.optionsView == 2) {
      switch (this.pendingKey)
      {
      case -1: 
      case 1: 
      case 50: 
        if (this.cursor > 0) {
          this.cursor -= 1;
        } else {
          this.cursor = (this.optionLabels.length - 2);
        }
        break;
      case -2: 
      case 6: 
      case 56: 
        if (this.cursor < this.optionLabels.length - 2) {
          this.cursor += 1;
        } else {
          this.cursor = 0;
        }
        break;
      case -4: 
      case 5: 
      case 54: 
        switch (this.cursor)
        {
        case 0: 
          if (this.soundLevel < 5) {
            this.soundLevel += 1;
          } else {
            this.soundLevel = 0;
          }
          this.playedTrack = -1;
          playScreenMusic();
        }
        break;
      case -3: 
      case 2: 
      case 52: 
        switch (this.cursor)
        {
        case 0: 
          if (this.soundLevel > 0) {
            this.soundLevel -= 1;
          } else {
            this.soundLevel = 5;
          }
          this.playedTrack = -1;
          playScreenMusic();
        }
        break;
      case 100: 
        if (this.entryMode == -1)
        {
          this.frameTicks = 0;
          releaseImagesForState(7);
          this.screenState = 5;
          this.nextState = 5;
          this.subState = 1;
        }
        else if (this.entryMode == 1)
        {
          this.frameTicks = 0;
          releaseImagesForState(7);
          this.screenState = 1;
          this.nextState = 1;
          this.menuMode = 1;
        }
        this.cursor = 0;
        writeRecord("option", serializeOptions(), 1);
        break;
      }
    } else if (this.optionsView == 1) {
      // The prompt cursor is clamped to 0..1 and does not wrap, unlike the list cursors.
      switch (this.pendingKey)
      {
      case -1: 
      case 1: 
      case 50: 
        if (this.animFrame > 0) {
          this.animFrame -= 1;
        }
        break;
      case -2: 
      case 6: 
      case 56: 
        if (this.animFrame < 1) {
          this.animFrame += 1;
        }
        break;
      case -3: 
      case 2: 
      case 52: 
        if (this.animFrame > 0) {
          this.animFrame -= 1;
        }
        break;
      case -4: 
      case 5: 
      case 54: 
        if (this.animFrame < 1) {
          this.animFrame += 1;
        }
        break;
      case -5: 
      case 8: 
      case 53: 
        // Row 0 confirms the reset. The game record is rewritten at once, but the "option" record,
        // which also holds the score tables, is rewritten only when the menu is left with code
        // 100.
        switch (this.animFrame)
        {
        case 0: 
          this.optionsView = 0;
          
          resetGame();
          
          this.saveEnabled = true;
          writeRecord("gamedata", serializeGame(), 1);
          break;
        case 1: 
          this.optionsView = 0;
        }
        break;
      }
    }
    this.pendingKey = 0;
  }

   // Inserts a value into the descending table of the current stage, shifting the entries below it.
   private void insertHealthRank(final int percent, final int time) {
         // Keeps the stage's table in descending order: the value goes into the first slot it
         // equals or beats, and the last entry falls off. A value below every entry leaves the
         // table unchanged.
         for (int i = 0; i < cellTimers[game.selectedTower - 1].length; i++) {
            if (percent >= cellTimers[game.selectedTower - 1][i]) {
               if (percent == cellTimers[game.selectedTower - 1][i]) {
                  for (int j = cellTimers[game.selectedTower - 1].length - 1; j > i  ; j--) {
                     cellTimers[game.selectedTower - 1][j] = cellTimers[game.selectedTower - 1][j - 1];
                     cellCounts[game.selectedTower - 1][j] = cellCounts[game.selectedTower - 1][j - 1];
                  }
               } else {
                  for (int j = cellTimers[game.selectedTower - 1].length - 1; j > i   ; j--) {
                     cellTimers[game.selectedTower - 1][j] = cellTimers[game.selectedTower - 1][j - 1];
                     cellCounts[game.selectedTower - 1][j] = cellCounts[game.selectedTower - 1][j - 1];
                  }
               }
               cellTimers[game.selectedTower - 1][i] = percent;
               cellCounts[game.selectedTower - 1][i] = time;
               return;
            }
         }
   }

   // Inserts a value into the descending table of the current stage, shifting the entries below it.
   private void insertRank(final int score, final int time) {
      for (int i = 0; i < cellScores[game.selectedTower - 1].length; i++) {
         if (score >= cellScores[game.selectedTower - 1][i]) {
            if (score == cellScores[game.selectedTower - 1][i]) {
               for (int j = cellScores[game.selectedTower - 1].length - 1; j > i  ; j--) {
                  cellScores[game.selectedTower - 1][j] = cellScores[game.selectedTower - 1][j - 1];
                  cellLevels[game.selectedTower - 1][j] = cellLevels[game.selectedTower - 1][j - 1];
               }
            } else {
               for (int j = cellScores[game.selectedTower - 1].length - 1; j > i; j--) {
                  cellScores[game.selectedTower - 1][j] = cellScores[game.selectedTower - 1][j - 1];
                  cellLevels[game.selectedTower - 1][j] = cellLevels[game.selectedTower - 1][j - 1];
               }
            }
            cellScores[game.selectedTower - 1][i] = score;
            cellLevels[game.selectedTower - 1][i] = time;
            return;
         }
      }
   }

   /**
    * Same descending insertion as the stage tables, but on one row of bestScores chosen by
    * boardIndex, with no paired column.
    */
   private void insertBest(final int boardIndex, final int score) {
      for (int i = 0; i < bestScores[boardIndex].length; i++) {
         if (score >= bestScores[boardIndex][i]) {
            if (score == bestScores[boardIndex][i]) {
               for (int j = bestScores[boardIndex].length - 1; j > i; j--) {
                  bestScores[boardIndex][j] = bestScores[boardIndex][j - 1];
               }
            } else {
               for (int j = bestScores[boardIndex].length - 1; j > i; j--) {
                  bestScores[boardIndex][j] = bestScores[boardIndex][j - 1];
               }
            }
            bestScores[boardIndex][i] = score;
            return;
         }
      }
   }

   private void addTotals(final int[] totals) {
      // Only slots 0 to 6 are summed, so totals needs at least seven entries, and bonusScores[7]
      // is never touched here.
      for (int i = 0; i <= 6; i++) {
         bonusScores[i] += totals[i];
      }
   }

   private void playScreenMusic() {
      this.playedTrack = -1;
      switch (this.screenState) {
      case 5:
      case 6:
      case 8:
      case 10:
      case 11:
      case 12:
      case 15:
      case 16:
               playTrack(2);
          return;
      case 7:
      case 9:
                  // An entryMode of -1 goes to state 2 and 1 goes to state 0. Any other value
                  // leaves the screen as it is.
                  if (entryMode == -1) {
                     playTrack(2);
                     return;
                  }
                  if (entryMode == 1) {
                     playTrack(0);
                     return;
                  }
          break;
      case 4:
      case 1:
        playTrack(0);
        return;
      case 13:
         return;
      case 50:
      case 51:
      case 54:
      case 55:
      case 58:
      case 59:
      case 70:
         playTrack(3);
         return;
      default:
         // Any state not listed stops the music and keeps the current screen.
         stopMusic();
         break;
      }

   }

   public final void loadStories() {
      try {
         this.messageQueue.removeAllElements();
         String path = "/" + "story_" + this.chapter + ".dat";
         // cursorX is the 1-based page number while pages are built.
         this.cursorX = 1;
         this.helpLines = this.readStrings(path, this.cursorX);
         int layout = 0;
         // The last matching row wins. If no row matches the chapter, layout 0 is used.
         for (int i = 0; i < this.towerDefs.length; i++) {
            if (this.chapter == this.towerDefs[i][0]) {
               layout = this.towerDefs[i][1];
            }
         }
         // pathDefs[layout][0] is the page count, and pathDefs[layout][k] is the first line of page k. For
         // example, {3, 0, 4, 9} over 12 lines gives pages of lines 0-3, 4-8 and 9-11, and the
         // last page runs to the end of helpLines.
         for (int j = 0; j < this.pathDefs[layout][0]; j++) {
            String[] lines;
            if (this.cursorX < this.pathDefs[layout][0]) {
               lines = new String[this.pathDefs[layout][this.cursorX + 1] - this.pathDefs[layout][(this.cursorX - 1) + 1]];
            } else {
               lines = new String[this.helpLines.length - this.pathDefs[layout][(this.cursorX - 1) + 1]];
            }
            for (int i = 0; i < lines.length; i++) {
               lines[i] = this.helpLines[this.pathDefs[layout][(this.cursorX - 1) + 1] + i];
            }
            this.messageQueue.addElement(new TextPage(lines));
            this.cursorX++;
         }
      } catch (Exception ex) {
      }
   }

   private String[] readStrings(final String resName, final int length) {
      String[] strings = null;
      try {
         DataInputStream dataInputStream = null;
         // The resource is an int count followed by that many UTF strings. On any failure the
         // array comes back null or only partly filled.
         dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(resName));
         strings = new String[dataInputStream.readInt()];
         for (int i = 0; i < strings.length; i++) {
            strings[i] = dataInputStream.readUTF();
         }
      } catch (Exception ex) {
      }
      return strings;
   }

   private void tickBlink() {
      // animFrame cycles through 0 to 10. The page arrow sits at y 176 for frames 0-4 and at 177
      // for frames 5-10, so it bobs.
      if (++this.animFrame > 10) {
         this.animFrame = 0;
      }
   }

   private void paintVersusHelp(final Graphics g) {
      g.setClip(0,0, screenWidth, screenHeight);
      g.setColor(0x000000);
      g.fillRect(0 , 0, screenWidth, screenHeight);

      drawBackground(g, screenHeight / 2 - this.backdrop.getHeight() / 2 );
      GameData.drawPanel(g, 12, 25, 166);
      drawSpriteCell(g, 2,  screenWidth / 2, 35,17);
      g.setColor(0x000001);
      final TextPage textPage = (TextPage)this.messageQueue.elementAt(this.pageIndex);
      // cursorY, lineIndex and cursor are fields used as loop variables. After the loop,
      // cursor holds the line count of the last page drawn, and paintStatusMenu reads that value.
      for (this.cursorY = 60, this.lineIndex = 0, this.cursor = textPage.count(); this.lineIndex < this.cursor; this.cursorY += lineHeight, ++this.lineIndex) {
         TextRenderer.drawText(g, textPage.getItem(this.lineIndex), screenWidth / 2, this.cursorY, 17);
         if (this.lineIndex == 0) {
         }
      }
      if (this.animFrame >= 0 && this.animFrame <= 4) {
         g.drawImage(this.arrowImage, 125, 176, 0);
      } else if (this.animFrame >= 5 && this.animFrame <= 10) {
         g.drawImage(this.arrowImage, 125, 177, 0);
      }
      drawFraction(g, this.pageIndex + 1 - 33, 7,28, 176);
   }

   private void paintHelp(final Graphics g)  {
      g.setClip(0,0, screenWidth, screenHeight);
      g.setColor(0x000000);
      g.fillRect(0 , 0, screenWidth, screenHeight);

      this.drawBackground(g, screenHeight / 2 - this.backdrop.getHeight() / 2);
      GameData.drawPanel(g, 12, 25, 166);
      drawSpriteCell(g, 2,  screenWidth / 2, 35,17);
      g.setColor(0x000001);
      final TextPage textPage = (TextPage)this.messageQueue.elementAt(this.pageIndex);
      for (this.cursorY = 60, this.lineIndex = 0, this.cursor = textPage.count(); this.lineIndex < this.cursor; this.cursorY += lineHeight, ++this.lineIndex) {
         TextRenderer.drawText(g, textPage.getItem(this.lineIndex), screenWidth / 2, this.cursorY, 17);
         if (this.lineIndex == 0) {
         }
      }
      if (this.animFrame >= 0 && this.animFrame <= 4) {
         g.drawImage(this.arrowImage, 125, 176, 0);
      } else if (this.animFrame >= 5 && this.animFrame <= 10) {
         g.drawImage(this.arrowImage, 125, 177, 0);
      }
      drawFraction(g, this.pageIndex + 1, this.messageQueue.size(),28, 176);
   }

   private void paintNumber(final Graphics g, final int value, int x, final int y) {
      // Seven digits are drawn with leading zeros, and x moves before each one, so the first digit
      // sits at x + 12. For example, 1234 shows as 0001234, and higher digits of values from
      // 10,000,000 are dropped.
      for (int i = 1000000; i >= 1; i /= 10) {
         x += 12;
         this.paintBigDigit(g, x, y, value / i % 10, 36);
      }
   }

   // The digit strip holds 0-9 in two rows of five, followed by extra symbols (10, 11, 12).
   private void paintBigDigit(final Graphics g, int x, int y, final int digit, final int anchor) {
      // Flag bits follow the Graphics anchors: 0x20 (BOTTOM) lifts the glyph by one row, and 0x1
      // (HCENTER) moves it left by half a cell. 36 is BOTTOM|LEFT and 33 is BOTTOM|HCENTER.
      if ((anchor & 0x20) != 0x0) {
         y -= this.yellowDigits.getHeight() / 2;
      }
      if ((anchor & 0x1) != 0x0) {
         x -= this.yellowDigits.getWidth() / 14;
      }
      if (digit == 10) {
         // One cell is width/7 by height/2. Symbol 10 spans columns 5-6 of row 0, 11 is column 5
         // of row 1, and 12 is column 6 of row 1.
         g.setClip(x, y, this.yellowDigits.getWidth() / 7 * 2, this.yellowDigits.getHeight() / 2);
         g.drawImage(this.yellowDigits, x - this.yellowDigits.getWidth() / 7 * 5, y, 0);
      } else if (digit == 11) {
         g.setClip(x, y, this.yellowDigits.getWidth() / 7 , this.yellowDigits.getHeight() / 2);
         g.drawImage(this.yellowDigits, x - this.yellowDigits.getWidth() / 7 * 5, y - this.yellowDigits.getHeight() / 2, 0);
      } else if (digit == 12) {
         g.setClip(x, y, this.yellowDigits.getWidth() / 7 , this.yellowDigits.getHeight() / 2);
         g.drawImage(this.yellowDigits, x - this.yellowDigits.getWidth() / 7 * 6, y - this.yellowDigits.getHeight() / 2, 0);
      } else {
         g.setClip(x, y, this.yellowDigits.getWidth() / 7 , this.yellowDigits.getHeight() / 2);
         // A digit is column digit % 5 of row digit / 5. For example, 7 is column 2 of row 1.
         g.drawImage(this.yellowDigits, x - this.yellowDigits.getWidth()  / 7 * (digit % 5), y - this.yellowDigits.getHeight() / 2 * (digit / 5), 0);
      }
      // The clip is reset to the full screen so later drawing is not cut to the last glyph cell.
      g.setClip(0,0, screenWidth, screenHeight);
   }

   private void paintSmallDigit(final Graphics g, int x, int y, final int digit, final int anchor) {
      if ((anchor & 0x20) != 0x0) {
         y -= this.whiteDigits.getHeight() / 2;
      }
      if ((anchor & 0x1) != 0x0) {
         x -= this.whiteDigits.getWidth()  / 12;
      }
      g.setClip(x, y, this.whiteDigits.getWidth() / 6 , this.whiteDigits.getHeight() / 2);
      // This strip is 6 columns by 2 rows, so digit from 0 to 11 maps to column digit % 6 of row digit / 6.
      g.drawImage(this.whiteDigits, x - this.whiteDigits.getWidth()  / 6* (digit % 6), y - this.whiteDigits.getHeight() / 2 * (digit / 6), 0);
      g.setClip(0,0, screenWidth, screenHeight);
   }

   private void paintPercent(final Graphics g, final int percent, int x, final int y) {
      // Only the last three digits are shown, followed by symbol 10.
      this.paintBigDigit(g, x += 0, y, percent / 100 % 10, 36);
      this.paintBigDigit(g, x += 12, y, percent / 10 % 10, 36);
      this.paintBigDigit(g, x += 12, y, percent % 10, 36);
      this.paintBigDigit(g, x += 12, y, 10, 36);
   }

   // Draws a millisecond count as minutes and seconds.
   private void paintTime(final Graphics g, final int millis, int x, final int y) {
      final int totalSeconds = millis / 1000;
      final int minutes = totalSeconds / 60;
      final int seconds = totalSeconds - minutes * 60;
      this.paintBigDigit(g, x, y, minutes / 10, 36);
      this.paintBigDigit(g, x += 12, y, minutes % 10, 36);
      x += 12;
      // Symbol 11 is drawn twice, 5 px apart vertically, to form the separator. For example,
      // 125000 ms shows as 02:05.
      this.paintBigDigit(g, x + 5, y - 5, 11, 33);
      this.paintBigDigit(g, x + 5, y, 11, 33);
      this.paintBigDigit(g, x += 8, y, seconds / 10, 36);
      this.paintBigDigit(g, x += 12, y, seconds % 10, 36);
   }

   private void paintStatusMenu(final Graphics g) {
      g.setClip(0,0, screenWidth, screenHeight);
      g.setColor(0x000000);
      g.fillRect(0 , 0, screenWidth, screenHeight);
       drawBackground(g, screenHeight / 2 - this.backdrop.getHeight() / 2);
      GameData.drawPanel(g, 12, 50, 110);
      drawSpriteCell(g, 0,  screenWidth / 2, 70,17);
      drawHighlight( g,  80 + (this.cursor  +1 ) * lineHeight);
       for (int i = 0; i < this.menuTitles.length; i++) {
         // Entry 0 of menuTitles is never drawn here.
         if(i != 0)  TextRenderer.drawText(g, this.menuTitles[i], screenWidth / 2, 80 + i * lineHeight, 17);
      }
   }

   private static void paintArrows(final Graphics g, final Image image, final int x, int y) {
      // The strip's top half is drawn 18 px left of x and its bottom half 6 px right of x, both 2
      // px above y.
      y -= 2;
      g.setClip(x - 18, y, image.getWidth(), image.getHeight() / 2);
      g.drawImage(image, x - 18, y, 0);
      g.setClip(x + 6, y, image.getWidth(), image.getHeight() / 2);
      g.drawImage(image, x + 6, y - image.getHeight() / 2, 0);
      g.setClip(0,0, screenWidth, screenHeight);
   }

  // Record screen for the slot under the cursor: cursorY picks the row, cursorX the column.
  private void drawScoreScreen(Graphics g) {
        // Resets the clip to the full screen before clearing, so a clip left by earlier drawing
        // cannot keep part of the old frame visible.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Centres the backdrop vertically. A backdrop 180 pixels tall gets y = 110 - 90 = 20; one
        // taller than 220 gets a negative y and is cropped at both edges.
        drawBackground(g, screenHeight / 2 - backdrop.getHeight() / 2);
        GameData.drawPanel(g, 12, 15, 176);
        drawSpriteCell(g,1, screenWidth / 2, 20, 17);
        // The wrap happens before any test reads animFrame, so every check below only ever sees
        // 0..10.
        animFrame++;
        if (animFrame > 10) {
          animFrame = 0;
        }
      // Side arrows are the same image drawn with transforms 5 and 6 (Sprite.TRANS_ROT90 and
      // TRANS_ROT270). On frames 6..10 each moves 1 pixel inward (x 31 to 32 and 136 to 135),
      // which makes them pulse. Anchor 0 is read as TOP | LEFT.
      if (animFrame <= 5) {
        g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(),
                  arrowImage.getHeight(), 5, 31, 55, 0);
        g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(),
                  arrowImage.getHeight(), 6, 136, 55, 0);
      }  else if (animFrame >= 6) {
        g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(),
                  arrowImage.getHeight(), 5, 32, 55, 0);
        g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(),
                  arrowImage.getHeight(), 6, 135, 55, 0);
      }
        // Rank labels 1..3 sit 30 pixels apart: 105 + 2 * 15 * rank gives 105, 135 and 165.
        // paintArrows gets the button image 12 pixels higher, at 93, 123 and 153.
        if (cursorY == 0) {
        // The endless boards (values 32..34) skip this three-rank list and the bottom arrow,
        // because they draw their own five ranks further down.
        if (columnOffsets[cursorX] < 32) {
          for (int rank = 0; rank < 3; rank++) {
                      paintBigDigit(g,34, 105 + 2 * (15 * rank), rank + 1, 36);
                      paintArrows(g,rankImage,40, (105 + 2 * (15 * rank)) - 12);
             }
          // The bottom arrow bobs 1 pixel, at y 176 on frames 0..4 and 177 on frames 5..10. That
          // split differs from the side arrows' 0..5 and 6..10. Its x is screenWidth / 2 - 8 = 80.
          if (animFrame >= 0 && animFrame <= 4) {
                      g.drawImage(arrowImage, screenWidth / 2 - 8, 176, 0);
          } else if (animFrame >= 5 && animFrame <= 10) {
                      g.drawImage(arrowImage, screenWidth / 2 - 8, 177, 0);
          }
        }
      } else {
          // Any cursorY other than 0 lands here. Rank labels 4 and 5 keep the same 30-pixel pitch
          // (y 105 and 135), holding the slots that do not fit on the cursorY 0 page.
          for (int rank = 0; rank < 2; rank++) {
                    paintBigDigit(g,34, 105 + 2 * (15 * rank), rank + 4, 36);
                    paintArrows(g,rankImage,40, (105 + 2 * (15 * rank)) - 12);
                }
          // Same bob timing as the cursorY 0 page, but drawn with transform 3
          // (Sprite.TRANS_ROT180), so this arrow points the opposite way.
          if (animFrame >= 0 && animFrame <= 4) {
                    g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(),
                      arrowImage.getHeight(), 3, screenWidth / 2 - 8, 176, 0);
          } else if (animFrame >= 5 && animFrame <= 10) {
                    g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(),
                      arrowImage.getHeight(), 3, screenWidth / 2 - 8, 177, 0);
          }
        }

        // The branch below depends only on the value looked up from columnOffsets or oddOffsets.
        // Reordering either array changes which table each cursor position shows.
        if (cursorY == 0) {
          // Values 0..14 step through towers 0..7 of "石塔探宝" (tower = value / 2) and show slots
          // 0..2. For example, cursorX 3 gives value 6 and tower 3.
          if (columnOffsets[cursorX] == 0) {
                    // Three header lines, bottom-anchored at y 63, 80 and 97: mode heading, tower
                    // title, column caption.
                    TextRenderer.drawText(g, "石塔探宝", screenWidth / 2, 63,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    // The StringBuffer chain turns towerTitles[n][0] into a String whatever its
                    // element type. A null entry prints as the text "null".
                    TextRenderer.drawText(g, new StringBuffer().append("").append(towerTitles[0][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                             Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, "得分,时间", screenWidth / 2, 63 + 2 * lineHeight,Graphics.HCENTER | Graphics.BOTTOM);
                    // Each slot takes a 30-pixel band: the score from paintNumber at x 53
                    // (screenWidth / 2 - 35) and y 105, then the time from paintTime 15 pixels
                    // lower at 120. The next slot starts at 135.
                    paintNumber(g,cellScores[0][0],(screenWidth/2) -35, 105);
                    paintTime(g,cellLevels[0][0],94, 120);
                    paintNumber(g,cellScores[0][1],(screenWidth/2) -35, 135);
                    paintTime(g,cellLevels[0][1],94, 150);
                    paintNumber(g,cellScores[0][2],(screenWidth/2) -35, 165);
                    paintTime(g,cellLevels[0][2],94, 180);
              } else if (columnOffsets[cursorX] == 2) {
                    // Same layout as value 0, moved to tower index 1. Every branch through value
                    // 14 changes only this index.
                    TextRenderer.drawText(g, "石塔探宝", screenWidth / 2, 63,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, new StringBuffer().append("").append(towerTitles[1][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, "得分,时间", screenWidth / 2, 63 + 2 * lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    paintNumber(g,cellScores[1][0],(screenWidth/2) -35, 105);
                    paintTime(g,cellLevels[1][0],94, 120);
                    paintNumber(g,cellScores[1][1],(screenWidth/2) -35, 135);
                    paintTime(g,cellLevels[1][1],94, 150);
                    paintNumber(g,cellScores[1][2],(screenWidth/2) -35, 165);
                    paintTime(g,cellLevels[1][2],94, 180);
            } else if (columnOffsets[cursorX] == 4) {
                    TextRenderer.drawText(g, "石塔探宝", screenWidth / 2, 63,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, new StringBuffer().append("").append(towerTitles[2][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, "得分,时间", screenWidth / 2, 63 + 2 * lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    paintNumber(g,cellScores[2][0],(screenWidth/2) -35, 105);
                    paintTime(g,cellLevels[2][0],94, 120);
                    paintNumber(g,cellScores[2][1],(screenWidth/2) -35, 135);
                    paintTime(g,cellLevels[2][1],94, 150);
                    paintNumber(g,cellScores[2][2],(screenWidth/2) -35, 165);
                    paintTime(g,cellLevels[2][2],94, 180);
            } else if (columnOffsets[cursorX] == 6) {
                    TextRenderer.drawText(g, "石塔探宝", screenWidth / 2, 63,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, new StringBuffer().append("").append(towerTitles[3][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, "得分,时间", screenWidth / 2, 63 + 2 * lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    paintNumber(g,cellScores[3][0],(screenWidth/2) -35, 105);
                    paintTime(g,cellLevels[3][0],94, 120);
                    paintNumber(g,cellScores[3][1],(screenWidth/2) -35, 135);
                    paintTime(g,cellLevels[3][1],94, 150);
                    paintNumber(g,cellScores[3][2],(screenWidth/2) -35, 165);
                    paintTime(g,cellLevels[3][2],94, 180);
            } else if (columnOffsets[cursorX] == 8) {
                    TextRenderer.drawText(g, "石塔探宝", screenWidth / 2, 63,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, new StringBuffer().append("").append(towerTitles[4][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, "得分,时间", screenWidth / 2, 63 + 2 * lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    paintNumber(g,cellScores[4][0],(screenWidth/2) -35, 105);
                    paintTime(g,cellLevels[4][0],94, 120);
                    paintNumber(g,cellScores[4][1],(screenWidth/2) -35, 135);
                    paintTime(g,cellLevels[4][1],94, 150);
                    paintNumber(g,cellScores[4][2],(screenWidth/2) -35, 165);
                    paintTime(g,cellLevels[4][2],94, 180);
            } else if (columnOffsets[cursorX] == 10) {
                    TextRenderer.drawText(g, "石塔探宝", screenWidth / 2, 63,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, new StringBuffer().append("").append(towerTitles[5][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, "得分,时间", screenWidth / 2, 63 + 2 * lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    paintNumber(g,cellScores[5][0],(screenWidth/2) -35, 105);
                    paintTime(g,cellLevels[5][0],94, 120);
                    paintNumber(g,cellScores[5][1],(screenWidth/2) -35, 135);
                    paintTime(g,cellLevels[5][1],94, 150);
                    paintNumber(g,cellScores[5][2],(screenWidth/2) -35, 165);
                    paintTime(g,cellLevels[5][2],94, 180);
            } else if (columnOffsets[cursorX] == 12) {
                    TextRenderer.drawText(g, "石塔探宝", screenWidth / 2, 63,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, new StringBuffer().append("").append(towerTitles[6][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, "得分,时间", screenWidth / 2, 63 + 2 * lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    paintNumber(g,cellScores[6][0],(screenWidth/2) -35, 105);
                    paintTime(g,cellLevels[6][0],94, 120);
                    paintNumber(g,cellScores[6][1],(screenWidth/2) -35, 135);
                    paintTime(g,cellLevels[6][1],94, 150);
                    paintNumber(g,cellScores[6][2],(screenWidth/2) -35, 165);
                    paintTime(g,cellLevels[6][2],94, 180);
            } else if (columnOffsets[cursorX] == 14) {
                    TextRenderer.drawText(g, "石塔探宝", screenWidth / 2, 63,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, new StringBuffer().append("").append(towerTitles[7][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, "得分,时间", screenWidth / 2, 63 + 2 * lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    paintNumber(g,cellScores[7][0],(screenWidth/2) -35, 105);
                    paintTime(g,cellLevels[7][0],94, 120);
                    paintNumber(g,cellScores[7][1],(screenWidth/2) -35, 135);
                    paintTime(g,cellLevels[7][1],94, 150);
                    paintNumber(g,cellScores[7][2],(screenWidth/2) -35, 165);
                    paintTime(g,cellLevels[7][2],94, 180);
            } else if (columnOffsets[cursorX] == 16) {
                    // Values 16..30 reuse tower indices 0..7 (tower = (value - 16) / 2) under
                    // "石塔对战". For example, cursorX 10 gives value 20 and tower 2. paintPercent at x
                    // 98 draws cellTimers, and paintTime at x 94 draws cellCounts, on the same y
                    // pairs as above.
                    TextRenderer.drawText(g, "石塔对战", screenWidth / 2, 63,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, new StringBuffer().append("").append(towerTitles[0][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, "剩余力量,时间", screenWidth / 2, 63 + 2 * lineHeight,
                             Graphics.HCENTER | Graphics.BOTTOM);
                    paintPercent(g,cellTimers[0][0],98, 105);
                    paintTime(g,cellCounts[0][0],94, 120);
                    paintPercent(g,cellTimers[0][1],98, 135);
                    paintTime(g,cellCounts[0][1],94, 150);
                    paintPercent(g,cellTimers[0][2],98, 165);
                    paintTime(g,cellCounts[0][2],94, 180);
            } else if (columnOffsets[cursorX] == 18) {
                    TextRenderer.drawText(g, "石塔对战", screenWidth / 2, 63,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, new StringBuffer().append("").append(towerTitles[1][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, "剩余力量,时间", screenWidth / 2, 63 + 2 * lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    paintPercent(g,cellTimers[1][0],98, 105);
                    paintTime(g,cellCounts[1][0],94, 120);
                    paintPercent(g,cellTimers[1][1],98, 135);
                    paintTime(g,cellCounts[1][1],94, 150);
                    paintPercent(g,cellTimers[1][2],98, 165);
                    paintTime(g,cellCounts[1][2],94, 180);
            } else if (columnOffsets[cursorX] == 20) {
                    TextRenderer.drawText(g, "石塔对战", screenWidth / 2, 63,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, new StringBuffer().append("").append(towerTitles[2][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, "剩余力量,时间", screenWidth / 2, 63 + 2 * lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    paintPercent(g,cellTimers[2][0],98, 105);
                    paintTime(g,cellCounts[2][0],94, 120);
                    paintPercent(g,cellTimers[2][1],98, 135);
                    paintTime(g,cellCounts[2][1],94, 150);
                    paintPercent(g,cellTimers[2][2],98, 165);
                    paintTime(g,cellCounts[2][2],94, 180);
            } else if (columnOffsets[cursorX] == 22) {
                    TextRenderer.drawText(g, "石塔对战", screenWidth / 2, 63,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, new StringBuffer().append("").append(towerTitles[3][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, "剩余力量,时间", screenWidth / 2, 63 + 2 * lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    paintPercent(g,cellTimers[3][0],98, 105);
                    paintTime(g,cellCounts[3][0],94, 120);
                    paintPercent(g,cellTimers[3][1],98, 135);
                    paintTime(g,cellCounts[3][1],94, 150);
                    paintPercent(g,cellTimers[3][2],98, 165);
                    paintTime(g,cellCounts[3][2],94, 180);
            } else if (columnOffsets[cursorX] == 24) {
                    TextRenderer.drawText(g, "石塔对战", screenWidth / 2, 63,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, new StringBuffer().append("").append(towerTitles[4][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, "剩余力量,时间", screenWidth / 2, 63 + 2 * lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    paintPercent(g,cellTimers[4][0],98, 105);
                    paintTime(g,cellCounts[4][0],94, 120);
                    paintPercent(g,cellTimers[4][1],98, 135);
                    paintTime(g,cellCounts[4][1],94, 150);
                    paintPercent(g,cellTimers[4][2],98, 165);
                    paintTime(g,cellCounts[4][2],94, 180);
            } else if (columnOffsets[cursorX] == 26) {
                    TextRenderer.drawText(g, "石塔对战", screenWidth / 2, 63,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, new StringBuffer().append("").append(towerTitles[5][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, "剩余力量,时间", screenWidth / 2, 63 + 2 * lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    paintPercent(g,cellTimers[5][0],98, 105);
                    paintTime(g,cellCounts[5][0],94, 120);
                    paintPercent(g,cellTimers[5][1],98, 135);
                    paintTime(g,cellCounts[5][1],94, 150);
                    paintPercent(g,cellTimers[5][2],98, 165);
                    paintTime(g,cellCounts[5][2],94, 180);
            } else if (columnOffsets[cursorX] == 28) {
                    TextRenderer.drawText(g, "石塔对战", screenWidth / 2, 63,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, new StringBuffer().append("").append(towerTitles[6][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, "剩余力量,时间", screenWidth / 2, 63 + 2 * lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    paintPercent(g,cellTimers[6][0],98, 105);
                    paintTime(g,cellCounts[6][0],94, 120);
                    paintPercent(g,cellTimers[6][1],98, 135);
                    paintTime(g,cellCounts[6][1],94, 150);
                    paintPercent(g,cellTimers[6][2],98, 165);
                    paintTime(g,cellCounts[6][2],94, 180);
            } else if (columnOffsets[cursorX] == 30) {
                    TextRenderer.drawText(g, "石塔对战", screenWidth / 2, 63,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, new StringBuffer().append("").append(towerTitles[7][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, "剩余力量,时间", screenWidth / 2, 63 + 2 * lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    paintPercent(g,cellTimers[7][0],98, 105);
                    paintTime(g,cellCounts[7][0],94, 120);
                    paintPercent(g,cellTimers[7][1],98, 135);
                    paintTime(g,cellCounts[7][1],94, 150);
                    paintPercent(g,cellTimers[7][2],98, 165);
                    paintTime(g,cellCounts[7][2],94, 180);
            } else if (columnOffsets[cursorX] == 32) {
                    // Endless boards 32, 33 and 34 come from the last three columnOffsets entries
                    // (cursorX 16, 17 and 18) and read bestScores rows 0, 1 and 2.
                    TextRenderer.drawText(g, "无限", screenWidth / 2, 63,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    // Five ranks 15 pixels apart, at y 110, 125, 140, 155 and 170. The button goes
                    // to 105 + 15 * rank - 6, giving 99, 114 and so on, 11 pixels above each label
                    // instead of the 12 used on the tower pages.
                    for (int rank = 0; rank <= 4; rank++){
                        paintBigDigit(g,34, 110+15*rank,rank + 1, 36);
                        paintArrows(g,rankImage,40, (105+15*rank)-6);
                        }
                        TextRenderer.drawText(g, "3 列" , (screenWidth/2),
                             63+lineHeight, Graphics.HCENTER | Graphics.BOTTOM); //3列
                        TextRenderer.drawText(g, "得分" , (screenWidth/2),
                             63+2*lineHeight, Graphics.HCENTER | Graphics.BOTTOM);
                    // One score per rank and no time line, hence the 15-pixel pitch instead of 30.
                    // The x is screenWidth / 2 - 30 = 58.
                    for (int rank = 0; rank <= 4; rank++){
                        paintNumber(g,bestScores[0][rank],(screenWidth/2)-30, 110+15*rank); //得分
                    }
            } else if (columnOffsets[cursorX] == 33) {
                    // Same layout as board 32, with heading "4 列" and bestScores row 1.
                    TextRenderer.drawText(g, "无限", screenWidth / 2, 63,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    for (int rank = 0; rank <= 4; rank++){
                        paintBigDigit(g,34, 110+15*rank,rank + 1, 36);
                        paintArrows(g,rankImage,40, (105+15*rank)-6);
                    }
                    TextRenderer.drawText(g, "4 列" , (screenWidth/2),
                              63+lineHeight, Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, "得分" , (screenWidth/2),
                              63+2*lineHeight, Graphics.HCENTER | Graphics.BOTTOM);
                    for (int rank = 0; rank <= 4; rank++){
                        paintNumber(g,bestScores[1][rank],(screenWidth/2)-30, 110+15*rank);
                        }

            } else if (columnOffsets[cursorX] == 34) {
                    // Same layout as board 32, with heading "5 列" and bestScores row 2.
                    TextRenderer.drawText(g, "无限", screenWidth / 2, 63,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    for (int rank = 0; rank <= 4; rank++){
                        paintBigDigit(g,34, 110+15*rank,rank + 1, 36);
                        paintArrows(g,rankImage,40, (105+15*rank)-6);
                    }
                    TextRenderer.drawText(g, "5 列" , (screenWidth/2),
                              63+lineHeight, Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, "得分" , (screenWidth/2),
                             63+2*lineHeight, Graphics.HCENTER | Graphics.BOTTOM);
                    for (int rank = 0; rank <= 4; rank++) {
                        paintNumber(g,bestScores[2][rank],(screenWidth/2)-30, 110+15*rank);
                        }
            }
       } else if (cursorY == 1) {
            // This guard also keeps the oddOffsets lookup in range. columnOffsets[cursorX] < 32
            // holds only for cursorX 0..15, exactly oddOffsets' 16 entries. For cursorX 16..18
            // this page shows only the rank labels and arrows drawn above.
            if (columnOffsets[cursorX] < 32) {

              // Odd values 1..15 pick "石塔探宝" tower (value - 1) / 2, which equals cursorX. They
              // show slots 3 and 4 at y 105/120 and 135/150, the same positions that slots 0 and 1
              // use on the cursorY 0 page.
              if (oddOffsets[cursorX] == 1) {
                    TextRenderer.drawText(g, "石塔探宝", screenWidth / 2, 63,
                             Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, new StringBuffer().append("").append(towerTitles[0][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                             Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, "得分,时间", screenWidth / 2, 63 + 2 * lineHeight,
                             Graphics.HCENTER | Graphics.BOTTOM);
                    paintNumber(g,cellScores[0][3],(screenWidth/2) -35, 105);
                    paintTime(g,cellLevels[0][3],94, 120);
                    paintNumber(g,cellScores[0][4],(screenWidth/2) -35, 135);
                    paintTime(g,cellLevels[0][4],94, 150);
                } else if (oddOffsets[cursorX] == 3) {
                    TextRenderer.drawText(g, "石塔探宝", screenWidth / 2, 63,
                          Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, new StringBuffer().append("").append(towerTitles[1][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                          Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, "得分,时间", screenWidth / 2, 63 + 2 * lineHeight,
                          Graphics.HCENTER | Graphics.BOTTOM);
                    paintNumber(g,cellScores[1][3],(screenWidth/2) -35, 105);
                    paintTime(g,cellLevels[1][3],94, 120);
                    paintNumber(g,cellScores[1][4],(screenWidth/2) -35, 135);
                    paintTime(g,cellLevels[1][4],94, 150);
                } else if (oddOffsets[cursorX] == 5) {
                    TextRenderer.drawText(g, "石塔探宝", screenWidth / 2, 63,
                           Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, new StringBuffer().append("").append(towerTitles[2][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                          Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, "得分,时间", screenWidth / 2, 63 + 2 * lineHeight,
                          Graphics.HCENTER | Graphics.BOTTOM);
                    paintNumber(g,cellScores[2][3],(screenWidth/2) -35, 105);
                    paintTime(g,cellLevels[2][3],94, 120);
                    paintNumber(g,cellScores[2][4],(screenWidth/2) -35, 135);
                    paintTime(g,cellLevels[2][4],94, 150);
                } else if (oddOffsets[cursorX] == 7) {
                    TextRenderer.drawText(g, "石塔探宝", screenWidth / 2, 63,
                           Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, new StringBuffer().append("").append(towerTitles[3][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                           Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, "得分,时间", screenWidth / 2, 63 + 2 * lineHeight,
                           Graphics.HCENTER | Graphics.BOTTOM);
                    paintNumber(g,cellScores[3][3],(screenWidth/2) -35, 105);
                    paintTime(g,cellLevels[3][3],94, 120);
                    paintNumber(g,cellScores[3][4],(screenWidth/2) -35, 135);
                    paintTime(g,cellLevels[3][4],94, 150);
                } else if (oddOffsets[cursorX] == 9) {
                    TextRenderer.drawText(g, "石塔探宝", screenWidth / 2, 63,
                        Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, new StringBuffer().append("").append(towerTitles[4][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                        Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, "得分,时间", screenWidth / 2, 63 + 2 * lineHeight,
                        Graphics.HCENTER | Graphics.BOTTOM);
                    paintNumber(g,cellScores[4][3],(screenWidth/2) -35, 105);
                    paintTime(g,cellLevels[4][3],94, 120);
                    paintNumber(g,cellScores[4][4],(screenWidth/2) -35, 135);
                    paintTime(g,cellLevels[4][4],94, 150);
                } else if (oddOffsets[cursorX] == 11) {
                    TextRenderer.drawText(g, "石塔探宝", screenWidth / 2, 63,
                        Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, new StringBuffer().append("").append(towerTitles[5][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                        Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, "得分,时间", screenWidth / 2, 63 + 2 * lineHeight,
                        Graphics.HCENTER | Graphics.BOTTOM);
                    paintNumber(g,cellScores[5][3],(screenWidth/2) -35, 105);
                    paintTime(g,cellLevels[5][3],94, 120);
                    paintNumber(g,cellScores[5][4],(screenWidth/2) -35, 135);
                    paintTime(g,cellLevels[5][4],94, 150);
                } else if (oddOffsets[cursorX] == 13) {
                    TextRenderer.drawText(g, "石塔探宝", screenWidth / 2, 63,
                       Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, new StringBuffer().append("").append(towerTitles[6][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                       Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, "得分,时间", screenWidth / 2, 63 + 2 * lineHeight,
                       Graphics.HCENTER | Graphics.BOTTOM);
                    paintNumber(g,cellScores[6][3],(screenWidth/2) -35, 105);
                    paintTime(g,cellLevels[6][3],94, 120);
                    paintNumber(g,cellScores[6][4],(screenWidth/2) -35, 135);
                    paintTime(g,cellLevels[6][4],94, 150);
                } else if (oddOffsets[cursorX] == 15) {
                    TextRenderer.drawText(g, "石塔探宝", screenWidth / 2, 63,
                      Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, new StringBuffer().append("").append(towerTitles[7][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                      Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, "得分,时间", screenWidth / 2, 63 + 2 * lineHeight,
                      Graphics.HCENTER | Graphics.BOTTOM);
                    paintNumber(g,cellScores[7][3],(screenWidth/2) -35, 105);
                    paintTime(g,cellLevels[7][3],94, 120);
                    paintNumber(g,cellScores[7][4],(screenWidth/2) -35, 135);
                    paintTime(g,cellLevels[7][4],94, 150);
                } else if (oddOffsets[cursorX] == 17) {
                    // Odd values 17..31 pick "石塔对战" tower (value - 17) / 2, which is cursorX - 8.
                    // They show cellTimers and cellCounts slots 3 and 4 on the same two bands.
                    TextRenderer.drawText(g, "石塔对战", screenWidth / 2, 63,
                      Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, new StringBuffer().append("").append(towerTitles[0][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                      Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, "剩余力量,时间", screenWidth / 2, 63 + 2 * lineHeight,
                      Graphics.HCENTER | Graphics.BOTTOM);
                    paintPercent(g,cellTimers[0][3],98, 105);
                    paintTime(g,cellCounts[0][3],94, 120);
                    paintPercent(g,cellTimers[0][4],98, 135);
                    paintTime(g,cellCounts[0][4],94, 150);
                } else if (oddOffsets[cursorX] == 19) {
                    TextRenderer.drawText(g, "石塔对战", screenWidth / 2, 63,
                       Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, new StringBuffer().append("").append(towerTitles[1][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                       Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, "剩余力量,时间", screenWidth / 2, 63 + 2 * lineHeight,
                       Graphics.HCENTER | Graphics.BOTTOM);
                    paintPercent(g,cellTimers[1][3],98, 105);
                    paintTime(g,cellCounts[1][3],94, 120);
                    paintPercent(g,cellTimers[1][4],98, 135);
                    paintTime(g,cellCounts[1][4],94, 150);
                } else if (oddOffsets[cursorX] == 21) {
                    TextRenderer.drawText(g, "石塔对战", screenWidth / 2, 63,
                      Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, new StringBuffer().append("").append(towerTitles[2][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                      Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, "剩余力量,时间", screenWidth / 2, 63 + 2 * lineHeight,
                       Graphics.HCENTER | Graphics.BOTTOM);
                    paintPercent(g,cellTimers[2][3],98, 105);
                    paintTime(g,cellCounts[2][3],94, 120);
                    paintPercent(g,cellTimers[2][4],98, 135);
                    paintTime(g,cellCounts[2][4],94, 150);
                } else if (oddOffsets[cursorX] == 23){
                    TextRenderer.drawText(g, "石塔对战", screenWidth / 2, 63,
                       Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, new StringBuffer().append("").append(towerTitles[3][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                       Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, "剩余力量,时间", screenWidth / 2, 63 + 2 * lineHeight,
                       Graphics.HCENTER | Graphics.BOTTOM);
                    paintPercent(g,cellTimers[3][3],98, 105);
                    paintTime(g,cellCounts[3][3],94, 120);
                    paintPercent(g,cellTimers[3][4],98, 135);
                    paintTime(g,cellCounts[3][4],94, 150);
                } else if (oddOffsets[cursorX] == 25) {
                    TextRenderer.drawText(g, "石塔对战", screenWidth / 2, 63,
                      Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, new StringBuffer().append("").append(towerTitles[4][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                      Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, "剩余力量,时间", screenWidth / 2, 63 + 2 * lineHeight,
                      Graphics.HCENTER | Graphics.BOTTOM);
                    paintPercent(g,cellTimers[4][3],98, 105);
                    paintTime(g,cellCounts[4][3],94, 120);
                    paintPercent(g,cellTimers[4][4],98, 135);
                    paintTime(g,cellCounts[4][4],94, 150);
                } else if (oddOffsets[cursorX] == 27) {
                    TextRenderer.drawText(g, "石塔对战", screenWidth / 2, 63,
                      Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, new StringBuffer().append("").append(towerTitles[5][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                      Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, "剩余力量,时间", screenWidth / 2, 63 + 2 * lineHeight,
                      Graphics.HCENTER | Graphics.BOTTOM);
                    paintPercent(g,cellTimers[5][3],98, 105);
                    paintTime(g,cellCounts[5][3],94, 120);
                    paintPercent(g,cellTimers[5][4],98, 135);
                    paintTime(g,cellCounts[5][4],94, 150);
                } else if (oddOffsets[cursorX] == 29) {
                    TextRenderer.drawText(g, "石塔对战", screenWidth / 2, 63,
                      Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, new StringBuffer().append("").append(towerTitles[6][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                      Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, "剩余力量,时间", screenWidth / 2, 63 + 2 * lineHeight,
                      Graphics.HCENTER | Graphics.BOTTOM);
                    paintPercent(g,cellTimers[6][3],98, 105);
                    paintTime(g,cellCounts[6][3],94, 120);
                    paintPercent(g,cellTimers[6][4],98, 135);
                    paintTime(g,cellCounts[6][4],94, 150);
                } else if (oddOffsets[cursorX] == 31) {
                    TextRenderer.drawText(g, "石塔对战", screenWidth / 2, 63,
                      Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, new StringBuffer().append("").append(towerTitles[7][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                      Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(g, "剩余力量,时间", screenWidth / 2, 63 + 2 * lineHeight,
                      Graphics.HCENTER | Graphics.BOTTOM);
                    paintPercent(g,cellTimers[7][3],98, 105);
                    paintTime(g,cellCounts[7][3],94, 120);
                    paintPercent(g,cellTimers[7][4],98, 135);
                    paintTime(g,cellCounts[7][4],94, 150);
                }
            }

        }
    }

   /**
    * Draws the "more pages" arrow at (x, y). It bobs one pixel with animFrame, like the other page
    * arrows: frames 0-4 at y, frames 5-10 at y + 1.
    */
   public final void drawPageArrow(final Graphics g, final int x, final int y) {
      if (this.animFrame >= 0 && this.animFrame <= 4) {
         g.drawImage(this.arrowImage, x, y, 0);
      } else if (this.animFrame >= 5 && this.animFrame <= 10) {
         g.drawImage(this.arrowImage, x, y + 1, 0);
      }
   }

  /**
   * The number shown is the level text, and "Max" appears at each building's cap. An index outside
   * 0..8, or a state no branch covers, gives "".
   */
  private String getLevelText(int levelIndex) {
    switch(levelIndex){//等级
      case 0:
    	   if(audioManager.variant!=3){
    		   return audioManager.variant+"";
    	   }
    	   if (audioManager.variant==3) {
			return "Max";
		}
         
         break;
      case 1:
    	  // levels[0] is shown one lower than stored, so a stored 5 is the cap.
    	  if(audioManager.levels[0]-1!=4){
    		  return audioManager.levels[0]-1+"";
    	  }
    	  if(audioManager.levels[0]-1==4){
    		   return "Max";
    	  }
    	  break;
      case 2:
    	if(audioManager.ornamentLevel!=5){
 		   return audioManager.ornamentLevel+"";
 	   }
 	   if(audioManager.ornamentLevel==5){
 		   return "Max";
 	   }
 	   break;
      case 3:
    	  if(!audioManager.houseBuilt[1] && !audioManager.houseBuilt[2]) {
 		   return "0";
 	   }
 	   if(audioManager.houseBuilt[1] && !audioManager.houseBuilt[2]) {
 		   return "1";
 	   }
 	   // Both extra houses are expected to level alternately, house 1 first. A pair outside this
 	   // sequence, or house 2 built without house 1, falls through to "".
 	   if(audioManager.houseBuilt[1] && audioManager.houseBuilt[2]){
 		   System.out.println("house1= "+ audioManager.levels[1]);
 		   System.out.println("house2= "+ audioManager.levels[2]);
 		 if(audioManager.levels[1]==1 && audioManager.levels[2]==1) {
 		   return "2";
 		}
 		if(audioManager.levels[1]==2 && audioManager.levels[2]==1){
		   return "3";
 		}
 		 if(audioManager.levels[1]==2 && audioManager.levels[2]==2){
		   return "4";
		}                     
 		if(audioManager.levels[1]==3 && audioManager.levels[2]==2){
		   return "5";
		}
 		if(audioManager.levels[1]==3 && audioManager.levels[2]==3){
		   return "6";
		}                     
 		if(audioManager.levels[1]==4 && audioManager.levels[2]==3){
		   return "7";
		}
 		if(audioManager.levels[1]==4 && audioManager.levels[2]==4){
		   return "Max";
		}
 	   }
 	   break;

      case 4:
    	  // populationLevel is shown one lower than stored, so a stored 6 is the cap.
    	  if(audioManager.populationLevel-1!=5){
    		  return audioManager.populationLevel-1+"";
    	  }
    	  if(audioManager.populationLevel-1==5){
    		   return "Max";
    	  }
    	  break;
      case 5:
        if(!audioManager.unlocked[0] && !audioManager.unlocked[1] && !audioManager.unlocked[2]) {
		   return "0";
	   }
	   if(audioManager.unlocked[0] && !audioManager.unlocked[1] && !audioManager.unlocked[2]) {
		   return "1";
	   }
	   if(audioManager.unlocked[0] && audioManager.unlocked[1] && !audioManager.unlocked[2]) {
		   return "2";
	   }
	   // Stalls upgrade in order 0, 1, 2 once all three are built. Any other pattern gives "".
	   if(audioManager.unlocked[0] && audioManager.unlocked[1] && audioManager.unlocked[2]){
 		   if(audioManager.stepStates[0]==0 && audioManager.stepStates[1]==0 && audioManager.stepStates[2]==0){
 			   return "3";
 		   }
 		   if(audioManager.stepStates[0]==1 && audioManager.stepStates[1]==0 && audioManager.stepStates[2]==0){
			   return "4";
			}                     
 		   if(audioManager.stepStates[0]==1 && audioManager.stepStates[1]==1 && audioManager.stepStates[2]==0){
			   return "5";
			}
 		   if(audioManager.stepStates[0]==1 && audioManager.stepStates[1]==1 && audioManager.stepStates[2]==1){
			   return "Max";
			}
 	   }
 	   break;
      case 6:
    	 if(countBuiltFlags()!=8){
    		 return countBuiltFlags()+"";
    	 }
    	 if(countBuiltFlags()==8){
    		 return "Max";
    	 }
    	 break;
      case 7:
    	  if(countCompletedTasks()!=8){
    		  return countCompletedTasks()+"";
    	  }
    	  if(countCompletedTasks()==8){
    		  return "Max";
    	  }
    	  break;
      case 8:
          // birdState 1 shows "0" and 2 shows "Max". Any other value gives "".
          if(audioManager.birdState==1){
        	  return audioManager.birdState-1+"";
          }
          if(audioManager.birdState==2){
        	  return "Max";
          }
    	  break;
      default:
         break;
    }
	return "";
  }

  // row index into the upgrade cost table; 27 marks the maximum level
  private int getRequirementId(int levelIndex) {
     switch(levelIndex){
    case 0:
    	 if(audioManager.variant!=3){
    		   switch(audioManager.variant){
    		   case 0: return 23;   		   
    		   case 1: return 24;
    		   case 2: return 25;
    		   default: return 0;
    	        }
    	 }
    	 if(audioManager.variant==3){
    		   return 27;
    	 }
    	 break;
       case 1:
    	   if(audioManager.levels[0]-1!=4){
    		   switch(audioManager.levels[0]-1){
    		   case 0: return 5;
    		   case 1: return 6;
    		   case 2: return 7;
    		   case 3: return 8;
 		       default: return 0;
 	          }
    	   }
    	   if(audioManager.levels[0]-1==4){
    		   return 27;
    	   }
    	   break;
       case 2:
    	   if(audioManager.ornamentLevel!=5){
    		   switch(audioManager.ornamentLevel){
    		   case 0: return 1;
    		   case 1: return 4;
    		   case 2: return 9;
    		   case 3: return 17;
    		   case 4: return 23;
 		       default: return 0;
 	          }
    	   }
    	   if(audioManager.ornamentLevel==5){
    		   return 27;
    	   }
    	   break;
       case 3:
    	   if(!audioManager.houseBuilt[1] && !audioManager.houseBuilt[2]) {
    		   return 9;
    	   }
    	   if(audioManager.houseBuilt[1] && !audioManager.houseBuilt[2]) {
    		   return 10;
    	   }
    	   if(audioManager.houseBuilt[1] && audioManager.houseBuilt[2]){
    		 if(audioManager.levels[1]==1 && audioManager.levels[2]==1) {
    		   return 11;
    		}
    		if(audioManager.levels[1]==2 && audioManager.levels[2]==1){
 		   return 12;
    		}
    		 if(audioManager.levels[1]==2 && audioManager.levels[2]==2){
 		   return 13;
 		}
    		if(audioManager.levels[1]==3 && audioManager.levels[2]==2){
 		   return 14;
 		}
    		if(audioManager.levels[1]==3 && audioManager.levels[2]==3){
 		   return 15;
 		}
    		if(audioManager.levels[1]==4 && audioManager.levels[2]==3){
 		   return 16;
 		}
    		if(audioManager.levels[1]==4 && audioManager.levels[2]==4){
 		   return 27;
 		}
    	   }
    	   break;

       case 4:
    	   if(audioManager.populationLevel-1!=5){
    		   switch(audioManager.populationLevel-1){
    		   case 0: return 0;
    		   case 1: return 1;
    		   case 2: return 2;
    		   case 3: return 3;
    		   case 4: return 4;
 		       default: return 0;
 	          }
    	   }
    	   if(audioManager.populationLevel-1==5){
    		   return 27;
    	   }
    	   break;
       case 5:
    	   if(!audioManager.unlocked[0] && !audioManager.unlocked[1] && !audioManager.unlocked[2]) {
    		   return 17;
    	   }
    	   if(audioManager.unlocked[0] && !audioManager.unlocked[1] && !audioManager.unlocked[2]) {
    		   return 18;
    	   }
    	   if(audioManager.unlocked[0] && audioManager.unlocked[1] && !audioManager.unlocked[2]) {
    		   return 19;
    	   }
    	   if(audioManager.unlocked[0] && audioManager.unlocked[1] && audioManager.unlocked[2]){
		 		   if(audioManager.stepStates[0]==0 && audioManager.stepStates[1]==0 && audioManager.stepStates[2]==0){
		 			   return 20;
		 		   }
		 		   if(audioManager.stepStates[0]==1 && audioManager.stepStates[1]==0 && audioManager.stepStates[2]==0){
					   return 21;
					}                     
		 		   if(audioManager.stepStates[0]==1 && audioManager.stepStates[1]==1 && audioManager.stepStates[2]==0){
					   return 22;
					}
		 		   if(audioManager.stepStates[0]==1 && audioManager.stepStates[1]==1 && audioManager.stepStates[2]==1){
					   return 27;
					}
		    	   }
    	   break;
       case 6:
      	  if(countBuiltFlags()!=8){
      		 return countBuiltFlags();
      	  }
      	  if(countBuiltFlags()==8){
      		 return 27;
      	  }
      	  break;
       case 7:
     	   if(countCompletedTasks()!=8){
     		   return countCompletedTasks();
     	   }
     	   if(countCompletedTasks()==8){
     		   return 27;
     	   }
     	   break;
       case 8:
           if(audioManager.birdState==1){
        	   return 26;
           }
           if(audioManager.birdState==2){
         	  return 27;
           }
     	   break;
       default:
          break;
     }
	return 0;
   }


	/**
	 * Seven resource frames sit in two columns at x=30 and x=100, 16 pixels apart. Frame ids 7, 8,
	 * 3, 5 go on the left and 4, 0, 6 on the right, in the same order as cost columns 0..6.
	 */
	private void drawCostTable(Graphics g) {
		drawFrame(g, 30, 84, 7);
		drawFrame(g, 30, 100, 8);
		drawFrame(g, 30, 116, 3);
		drawFrame(g, 30, 132, 5);

		drawFrame(g, 30 + 70, 84, 4);
		drawFrame(g, 30 + 70, 100, 0);
		drawFrame(g, 30 + 70, 116, 6);

		// Each cost is the table value minus the matching bonus, clamped at zero. A cost of 50
		// with a bonus of 70 shows "0". Columns 0..6 of the row are read, and bonusScores[7] is
		// never used here.
		if(audioManager.requirements[getRequirementId(cursor)][0]-bonusScores[0]>=0)
        {
            TextRenderer.drawText(g, (new StringBuilder()).append("").append(audioManager.requirements[getRequirementId(cursor)][0]-bonusScores[0]).toString(), 30 + 30, 89, 0);
        }else
        {
            TextRenderer.drawText(g, "0", 30+ 30, 89, 0);
        }   
		if(audioManager.requirements[getRequirementId(cursor)][1]-bonusScores[1]>=0)
        {
            TextRenderer.drawText(g, (new StringBuilder()).append("").append(audioManager.requirements[getRequirementId(cursor)][1]-bonusScores[1]).toString(), 30 + 30, 105, 0);
        }else
        {
        	TextRenderer.drawText(g, "0", 30+ 30, 105, 0);
        }    
		if(audioManager.requirements[getRequirementId(cursor)][2]-bonusScores[2]>=0)
        {
            TextRenderer.drawText(g, (new StringBuilder()).append("").append(audioManager.requirements[getRequirementId(cursor)][2]-bonusScores[2]).toString(), 30 + 30, 121, 0);
        }else
        {
        	TextRenderer.drawText(g, "0", 30+ 30, 121, 0);
        }  
		if(audioManager.requirements[getRequirementId(cursor)][3]-bonusScores[3]>=0)
        {
            TextRenderer.drawText(g, (new StringBuilder()).append("").append(audioManager.requirements[getRequirementId(cursor)][3]-bonusScores[3]).toString(), 30 + 30, 137, 0);
        }else
        {
        	TextRenderer.drawText(g, "0", 30+ 30, 137, 0);
        }  
		if(audioManager.requirements[getRequirementId(cursor)][4]-bonusScores[4]>=0)
        {
            TextRenderer.drawText(g, (new StringBuilder()).append("").append(audioManager.requirements[getRequirementId(cursor)][4]-bonusScores[4]).toString(),30 + 70 + 30, 89 , 0);
        }else
        {
        	TextRenderer.drawText(g, "0",30 + 70 + 30, 89 , 0);
        }  
		if(audioManager.requirements[getRequirementId(cursor)][5]-bonusScores[5]>=0)
        {
        	TextRenderer.drawText(g, (new StringBuilder()).append("").append(audioManager.requirements[getRequirementId(cursor)][5]-bonusScores[5]).toString(),30 + 70 + 30, 105, 0);
        }else
        {
        	TextRenderer.drawText(g, "0",30 + 70 + 30, 105, 0);
        }  
		if(audioManager.requirements[getRequirementId(cursor)][6]-bonusScores[6]>=0)
        {
        	TextRenderer.drawText(g, (new StringBuilder()).append("").append(audioManager.requirements[getRequirementId(cursor)][6]-bonusScores[6]).toString(),30 + 70 + 30, 121, 0);
        }else
        {
        	TextRenderer.drawText(g, "0",30 + 70 + 30, 121, 0);
        }  
	}

	//显示等级详情
	private void drawLevelDetail(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		drawBackground(g, screenHeight/2-backdrop.getHeight()/2);
		GameData.drawPanel(g,30-18,5,185);
		// 标题
		TextRenderer.drawText(g, (new StringBuilder()).append("").append(villageLabels[cursor]).toString(), 30, 8+5, 0);
		//左上角
		TextRenderer.drawText(g, "Lv." + getLevelText(cursor), 144, 8+5, 24);
		//右上角
		switch (cursor) {
		case 0:
		case 1:
		case 3:
		case 4:
		case 5:
		case 8:
			TextRenderer.drawText(g, "\u4e0b\u4e00\u7ea7:", 30, 54, 0);
			// The value 27 is the maximum-level marker shared with getRequirementId. Only below it
			// is a cost row looked up.
			if (getRequirementId(cursor) != 27) {
				drawCostTable(g);
			} else {
				TextRenderer.drawText(g, "\u6700\u5927\u7b49\u7ea7.", 30, 76, 0);
			}

			break;

		case 2:
		    TextRenderer.drawText(g, "\u4e0b\u4e00\u7ea7:", 30, 54, 0);
		    if (getRequirementId(cursor) != 27) {
			   // Nothing is drawn under the heading once towerWins reaches the required count.
			   if(getRequirementId(cursor)-game.towerWins>0){
			      TextRenderer.drawText(g, "\u77f3\u5854\u5bf9\u6218\u80dc\u5229 "+(getRequirementId(cursor)-game.towerWins)+" \u6b21", 30, 76, 0);
		       }
		    } else {
			    TextRenderer.drawText(g, "\u6700\u5927\u7b49\u7ea7.", 30, 76, 0);
		    }
			break;
		case 6:
		    TextRenderer.drawText(g, "\u4e0b\u4e00\u7ea7:", 30, 54, 0);
		    if (getRequirementId(cursor) != 27) {
			    // The statue count 0..7 indexes bossNames, so that array needs eight
			    // entries.
			    TextRenderer.drawText(g, "\u9700\u8981 " + game.bossNames[getRequirementId(cursor)] + "\u96d5\u50cf", 30, 76, 0);
		    } else {
			    TextRenderer.drawText(g, "\u6700\u5927\u7b49\u7ea7.", 30, 76, 0);
		}
		    break;
		
		case 7:
			if (getRequirementId(cursor) != 27) {
				TextRenderer.drawText(g, "\u83b7\u5f97\u7684\u5206\u6570 ", 25, 15+1*lineHeight, 0);
		
				// Exactly eight labels are read, so shortNames needs at least eight entries.
				for (int i = 0; i < 8; i++) {
					// Rows are 15 + lineHeight*(2+i), so with lineHeight 17 the first task sits at
					// y=49, below the heading at y=32.
					TextRenderer.drawText(g, "" +game.shortNames[i]+ "", 23, 15 + lineHeight*(2+i), 0);
				}
				
				for (int i = 0; i < audioManager.slotStates.length; i++) {
					if (audioManager.slotStates[i] == 1 ) {
						TextRenderer.drawText(g, "\u672a\u5b8c\u6210", 106, 15 + lineHeight*(2+i), 24);
					} else if (audioManager.slotStates[i] == 2 ) {
						TextRenderer.drawText(g, "\u5b8c\u6210", 106, 15 + lineHeight*(2+i), 24);
					}
					TextRenderer.drawText(g, "" +audioManager.targetScores[i], 150, 15 + lineHeight*(2+i), 24);
				}

			} else {
				TextRenderer.drawText(g, "\u6700\u5927\u7b49\u7ea7.", 30, 60+1*lineHeight, 0);
			}
			break;

		default:
          break;
		}

	}

	//显示村落列表
	private void drawVillageList(Graphics g) {
 		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		drawBackground(g, screenHeight/2-backdrop.getHeight()/2);
		GameData.drawPanel(g,12,10,185);
		
		if(cursorX==0){
			// 标题
			TextRenderer.drawText(g, "\u6751\u843d\u73b0\u72b6", screenWidth / 2, 8+ 14, 17);
			// The highlight uses the same 40 + lineHeight*row formula as the entries, so
			// cursor 0..8 lines up with a listed village.
			drawHighlight(g,40+lineHeight*cursor);
			for (int k = 0; k < 9; k++) {
	            TextRenderer.drawText(g, (new StringBuilder()).append("").append(villageLabels[k]).toString(), 30, 40+k*lineHeight, 0);
	            //左上角
	            TextRenderer.drawText(g, "Lv." + getLevelText(k), 144, 40+k*lineHeight, 24);
	            //右上角
			}          
		       
		} 
	}

	
  /**
   * Counts only the leading run of set flags and stops at the first unset one. For example, true,
   * true, false, true gives 2, not 3. Eight set flags is the maximum.
   */
  private int countBuiltFlags() {
    if(audioManager.caseOpened[0]) {
      if(audioManager.caseOpened[1]) {
        if(audioManager.caseOpened[2]) {
          if(audioManager.caseOpened[3]) {
            if(audioManager.caseOpened[4]) {
              if(audioManager.caseOpened[5]) {
                if(audioManager.caseOpened[6]) {
                  return audioManager.caseOpened[7] ? 8 : 7;
                } else {
                  return 6;
                }
              } else {
                return 5;
              }
            } else {
              return 4;
            }
          } else {
            return 3;
          }
        } else {
          return 2;
        }
      } else {
        return 1;
      }
    } else {
      return 0;
    }
  }

  private int countCompletedTasks() {
    int completedCount = 0;
    for(int i = 0; i < audioManager.slotStates.length; i++) {
      // State 2 counts as done. The task list draws state 1 and state 2 differently and draws no
      // status word for other states.
      if(audioManager.slotStates[i] == 2) {
        completedCount++;
      }
    }
    return completedCount;
  }

  private void drawOptionsMenu(Graphics g) {

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		

		drawBackground(g, screenHeight/2-backdrop.getHeight()/2);
		GameData.drawPanel(g, 12, 16+9,166);

		drawSpriteCell(g, 4, screenWidth/2, 40, 17);

		// 选项列表
		if(optionsView==0){
		 for (int k = 0; k <= optionLabels.length-1; k++) {
			if (cursor == k) {
				drawHighlight(g, 80+ lineHeight*k);
				TextRenderer.drawText(g, "<"+soundLevel+">", 115, 80+ lineHeight*0, 20);
				switch(cursor){
				case 0:TextRenderer.drawText(g, "<"+soundLevel+">", 115, 80+ lineHeight*k, 20);break;
				}
			}
             TextRenderer.drawText(g, optionLabels[k], 40, 80+ lineHeight*k, 20);
		   }
		}else if(optionsView==2){
		  for (int k = 0; k <= optionLabels.length-2; k++) {
			if (cursor == k) {
				drawHighlight(g, 80+ lineHeight*k);
				TextRenderer.drawText(g, "<"+soundLevel+">", 115, 80+ lineHeight*0, 20);
				switch(cursor){					
				case 0:TextRenderer.drawText(g, "<"+soundLevel+">", 115, 80+ lineHeight*k, 20);break;
				}
			}
             TextRenderer.drawText(g, optionLabels[k], 40, 80+ lineHeight*k, 20);
		  }
		}
         if(optionsView==1){
      	    GameData.drawPanel(g,12,70,70);
      	    // animFrame 0 puts the highlight on the first answer row at y=102, and 1 puts it on
      	    // the second at y=119.
      	    drawHighlight(g,85+ lineHeight*(1+animFrame));	    	   
		    TextRenderer.drawText(g, "\u662f\u5426\u786e\u5b9a?", screenWidth / 2, 85, 17);
		    TextRenderer.drawText(g, "\u662f", screenWidth / 2, 85+lineHeight*1, 17);
		    TextRenderer.drawText(g, "\u5426", screenWidth / 2, 85+lineHeight*2,17);		   
     	 }
	}

	private void drawAnimatedScene(Graphics g) {
		drawBackground(g, screenHeight/2-backdrop.getHeight()/2);
		g.drawImage(copyrightImage, screenWidth / 2, screenWidth, 17);
		g.setClip(0,0, screenWidth, screenHeight);
		g.drawImage(titleImage, screenWidth / 2, screenHeight*10/100, 17);
			sceneBlinkFrame++;
			// The counter advances once per call, so the blink rate follows the repaint rate. With
			// sceneBlinkPeriod 20, frames 0..10 show the image and frames 11..19 hide it.
			if (sceneBlinkFrame >= sceneBlinkPeriod)
				sceneBlinkFrame = 0;

			if (sceneBlinkFrame <= sceneBlinkPeriod / 2)
				g.drawImage(startImage, screenWidth / 2,
						screenHeight - 56, Graphics.BOTTOM | Graphics.HCENTER);
	}

	// Main menu
	private static void drawMainMenuText(Graphics g) {
		
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		g.setColor(0xFFFFFF);
		// Anchor 17 is TOP|HCENTER, so the text hangs from the screen's vertical midpoint.
		g.drawString("mainmenu", screenWidth / 2, screenHeight / 2, 17);
	}

	//显示文本页面的函数
	private void drawTextPage(Graphics g) {
   try
   {
	g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0);
    g.fillRect(0,0,screenWidth, screenHeight);		   
	g.setColor(255,255,255);
		  
		  //渲染方框
	   drawBackground(g, screenHeight/2-backdrop.getHeight()/2);
	   GameData.drawPanel(g, 12, 16+9,166);
	   // This is reset every frame because the loop below advances it before drawing each line.
	   // The first line lands at 120 plus one line spacing.
	   storyLineY = 120;
       
	   g.setClip(0,0,screenWidth, screenHeight);
	   
       // The arrow bobs by one pixel: frames 0..4 draw it at y=176, 5..10 at y=177, and any other
       // frame hides it.
       if (animFrame >= 0 && animFrame <= 4)
       {
        g.drawImage(arrowImage, 130, 186-10, 0);
       }
        else 
          if (animFrame >= 5 && animFrame <= 10)
          {
             g.drawImage(arrowImage, 130, 187-10, 0);
          }
		  TextPage textPage = null;
		  // An index past the end shows the last page and pulls pageIndex back to it.
		  // An empty queue makes lastElement throw, the catch below prints the error, and the
		  // frame is left partly drawn.
		  if(pageIndex < messageQueue.size())
		  {
			  textPage = (TextPage)messageQueue.elementAt(pageIndex);
		  }else
		  {
			  textPage = (TextPage)messageQueue.lastElement();
               pageIndex = (byte)(messageQueue.size() - 1);
	      }
		  if((storyPicture != null))
			  g.drawImage(storyPicture, screenWidth/2, 35, 17);
		  
		  for(int k=0;k < textPage.count(); k++)
          {
            TextRenderer.drawText(g,(new StringBuilder()).append("").append(textPage.getItem(k)).toString(),screenWidth/2, storyLineY+=lineHeight, 33);                  
          }
		  
          // The position is shown 1-based against the queue size.
          drawFraction(g, pageIndex+1, messageQueue.size(),28,176);
	}
   catch (Exception ex)
   {
            System.out.println("error");
            System.out.println((new StringBuilder()).append("").append(ex.getMessage()).toString());
            ex.printStackTrace();
   }
	}
	 
  public final void drawTiledStrip(Graphics graphics, int x, int y, int width, int height)
  {
    // Each tile row is 10 pixels high. Middle rows draw the image 10 pixels up, so they repeat its
    // second band, and the bottom row draws it 17 pixels up, showing image rows 17 to 26. With
    // y=20 and height=50, the top band covers 20..30, the middle bands start at 30, 40 and 50, and
    // the bottom band covers 60..70. Heights under 20 make the top and bottom bands overlap.
    graphics.setClip(x, y, width, 10);
    graphics.drawImage(bgBlue, x, y, 0);
    for(int rowY = y + 10; rowY < (y + height) - 10; rowY += 10)
    {
      // The clip is reset first because setClip replaces the current clip rather than intersecting
      // it.
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setClip(x, rowY, width, 10);
      graphics.drawImage(bgBlue, x, rowY - 10, 0);
    }

    graphics.setClip(x, y + height - 10, width, 10);
    graphics.drawImage(bgBlue, x, (y + height - 10) - 17, 0);
    graphics.setClip(0, 0, screenWidth, screenHeight);
  }

    // Moves and draws the animated sprites of the current stage; each sprite
    // picks a random movement state (0..2) once it reaches its resting point.
    private void drawVillageScene(Graphics g) {
        // Background first, then sprites, then overlay and bottom bar. Within a stage, a sprite
        // drawn later covers one drawn earlier.
        this.audioManager.drawSteps(g);

        // Each higher stage draws the sprites of the stage below plus one or two more, placed
        // first so the new ones sit underneath. The fields are shared, so a sprite keeps its place
        // and state when the stage changes. A stage outside 1 to 6 draws no sprites.
        if (this.audioManager.populationLevel == 1) {

            // State 0: slide in from the right one pixel per frame until x is 90, then stand
            // there.
            if (this.walker0State == 0) {
                if (this.walker0X > 90) {
                    walker0X--;
                    audioManager.drawSprite(g, walker0Kind, walker0X, walker0Y);
                    walker0Y = 110;
                } else {
                    audioManager.drawSprite(g, walker0Kind, walker0X, walker0Y);
                    // Drawn at rest while a new state is rolled. A roll of 0 keeps the sprite
                    // standing and rolls again next frame, so the wait at x 90 varies.
                    this.walker0State = random.nextInt(3);
                }
            } else if (this.walker0State == 1) {
                // State 1: sink one pixel per frame with x held still.
                if (this.walker0Y < screenHeight) {
                    walker0Y++;
                    audioManager.drawSprite(g, walker0Kind, walker0X, walker0Y);
                } else if (this.walker0Y > screenHeight - 1) {
                    this.walker0State = 0;
                    // Reset to screenWidth (176), 20 pixels nearer than the 196 it began at, so
                    // later approaches take 86 frames.
                    walker0X = screenWidth;
                    walker0Y = 110;
                }
            } else if (this.walker0State == 2) {
                // State 2: leave to the left until x is -10, which is 100 frames from x 90. As in
                // state 1, the reset frame draws nothing.
                if (this.walker0X > -10) {
                    walker0X--;
                    audioManager.drawSprite(g, walker0Kind, walker0X, walker0Y);
                } else {
                    this.walker0State = 0;
                    walker0X = screenWidth;
                    walker0Y = 110;
                }
            }

            if (this.walker1State == 0) {
                if (this.walker1X < 90) {
                    walker1X += 2;
                    // This sprite is drawn mirrored in every state.
                    audioManager.drawSpriteMirrored(g, walker1Kind, walker1X, walker1Y);
                    walker1Y = 110;
                } else {
                    audioManager.drawSpriteMirrored(g, walker1Kind, walker1X, walker1Y);
                    this.walker1State = random.nextInt(3);
                }
            } else if (this.walker1State == 1) {
                if (this.walker1Y < screenHeight) {
                    walker1Y++;
                    audioManager.drawSpriteMirrored(g, walker1Kind, walker1X, walker1Y);
                } else if (this.walker1Y > screenHeight - 1) {
                    this.walker1State = 0;
                    walker1X = -50;
                    walker1Y = 110;
                }
            } else if (this.walker1State == 2) {
                // State 2 for this sprite leaves to the right at one pixel per frame until x
                // reaches screenWidth + 10 = 186.
                if (this.walker1X < screenWidth + 10) {
                    walker1X++;
                    audioManager.drawSpriteMirrored(g, walker1Kind, walker1X, walker1Y);
                } else {
                    this.walker1State = 0;
                    walker1X = -50;
                    walker1Y = 110;
                }
            }

            // The rising sprite. In state 0 y drops 2 per frame from 230 while it is above 105.
            // Since 230 is even it passes 106 and rests at 104, after 63 frames.
            if (this.walker2State == 0) {
                if (this.walker2Y > 105) {
                    walker2Y -= 2;
                    // Mirrored while rising and while leaving right. Drawn unmirrored at rest and
                    // while leaving left.
                    audioManager.drawSpriteMirrored(g, walker2Kind, walker2X, walker2Y);
                } else {
                    audioManager.drawSprite(g, walker2Kind, walker2X, walker2Y);
                    this.walker2State = random.nextInt(3);
                }
            } else if (this.walker2State == 1) {
                // For this sprite state 1 moves x left 2 per frame instead of sinking. It stops at
                // -10: 40 frames from x 70, 45 from x 80.
                if (this.walker2X > -10) {
                    walker2X -= 2;
                    audioManager.drawSprite(g, walker2Kind, walker2X, walker2Y);
                } else {
                    // reset to bottom
                    this.walker2State = 0;
                    // Leaving left puts the next rise at x 80 and leaving right at x 70; walker2Y
                    // goes back to 230, below the screen.
                    walker2X = 80;
                    walker2Y = screenHeight + 10;

                    // Picks the next kind each time the sprite leaves. An even sel resets
                    // walker2Kind to 4 before the variant mapping.
                    int sel = random.nextInt(10);

                    System.out.println("sel%2= " + (sel % 2));

                    if ((sel % 2) == 0) {
                        walker2Kind = 4;
                    }

                    if ((sel % 2) == 1) {
                        walker2Kind = 3;
                    }
                    // The mapping only applies to kinds 4 and 5: variant 0 to 3 give 4 to 7, and
                    // any other variant leaves the value as set above. A 6 or 7 left from an
                    // earlier round fails this test and is not remapped here.
                    if (walker2Kind == 4 || walker2Kind == 5) {
                        if (this.audioManager.variant == 0) {
                            walker2Kind = 4;
                        } else if (this.audioManager.variant == 1) {
                            walker2Kind = 5;

                        } else if (this.audioManager.variant == 2) {
                            walker2Kind = 6;

                        } else if (this.audioManager.variant == 3) {
                            walker2Kind = 7;

                        }
                    }
                }
            } else if (this.walker2State == 2) {
                // State 2 moves x right 2 per frame until it is at least 186 (screenWidth + 10).
                // The reset then uses x 70.
                if (this.walker2X < screenWidth + 10) {
                    walker2X += 2;
                    audioManager.drawSpriteMirrored(g, walker2Kind, walker2X, walker2Y);
                } else {
                    this.walker2State = 0;
                    walker2X = 70;
                    walker2Y = screenHeight + 10;
                    int sel = random.nextInt(10);

                    System.out.println("sel%2= " + (sel % 2));
                    if ((sel % 2) == 0)
                        walker2Kind = 4;
                    if ((sel % 2) == 1)
                        walker2Kind = 3;

                    if (walker2Kind == 4 || walker2Kind == 5) {
                        if (this.audioManager.variant == 0) {
                            walker2Kind = 4;
                        } else if (this.audioManager.variant == 1) {
                            walker2Kind = 5;

                        } else if (this.audioManager.variant == 2) {
                            walker2Kind = 6;

                        } else if (this.audioManager.variant == 3) {
                            walker2Kind = 7;

                        }
                    }
                }
            }

        } else if (this.audioManager.populationLevel == 2) {

            // Stage 2 adds the walker3X sprite, drawn first so the three stage-1 sprites cover it.
            // The rest of this block repeats stage 1 step for step.
            if (this.walker3State == 0) {
                if (this.walker3X > 90) {
                    walker3X--;
                    audioManager.drawSprite(g, walker3Kind, walker3X, walker3Y);
                    // Set after the draw, so only the first approach frame uses the start value.
                    // For this sprite that frame is at screenHeight + 50 = 270, below the screen.
                    walker3Y = 110;
                } else {
                    audioManager.drawSprite(g, walker3Kind, walker3X, walker3Y);
                    this.walker3State = random.nextInt(3);
                }
            } else if (this.walker3State == 1) {
                if (this.walker3Y < screenHeight) {
                    walker3Y++;
                    audioManager.drawSprite(g, walker3Kind, walker3X, walker3Y);
                } else if (this.walker3Y > screenHeight - 1) {
                    this.walker3State = 0;
                    // Resets to its own start offset (screenWidth + 80 = 256), not to screenWidth,
                    // so every approach takes 166 frames.
                    walker3X = screenWidth + 80;
                    walker3Y = 110;
                }
            } else if (this.walker3State == 2) {
                if (this.walker3X > -10) {
                    walker3X--;
                    audioManager.drawSprite(g, walker3Kind, walker3X, walker3Y);
                } else {
                    this.walker3State = 0;
                    walker3X = screenWidth + 80;
                    walker3Y = 110;
                }
            }

            if (this.walker0State == 0) {
                if (this.walker0X > 90) {
                    walker0X--;
                    audioManager.drawSprite(g, walker0Kind, walker0X, walker0Y);
                    walker0Y = 110;
                } else {
                    audioManager.drawSprite(g, walker0Kind, walker0X, walker0Y);
                    this.walker0State = random.nextInt(3);
                }
            } else if (this.walker0State == 1) {
                if (this.walker0Y < screenHeight) {
                    walker0Y++;
                    audioManager.drawSprite(g, walker0Kind, walker0X, walker0Y);
                } else if (this.walker0Y > screenHeight - 1) {
                    this.walker0State = 0;
                    walker0X = screenWidth;
                    walker0Y = 110;
                }
            } else if (this.walker0State == 2) {
                if (this.walker0X > -10) {
                    walker0X--;
                    audioManager.drawSprite(g, walker0Kind, walker0X, walker0Y);
                } else {
                    this.walker0State = 0;
                    walker0X = screenWidth;
                    walker0Y = 110;
                }
            }

            if (this.walker1State == 0) {
                if (this.walker1X < 90) {
                    walker1X += 2;
                    audioManager.drawSpriteMirrored(g, walker1Kind, walker1X, walker1Y);
                    walker1Y = 110;
                } else {
                    audioManager.drawSpriteMirrored(g, walker1Kind, walker1X, walker1Y);
                    this.walker1State = random.nextInt(3);
                }
            } else if (this.walker1State == 1) {
                if (this.walker1Y < screenHeight) {
                    walker1Y++;
                    audioManager.drawSpriteMirrored(g, walker1Kind, walker1X, walker1Y);
                } else if (this.walker1Y > screenHeight - 1) {
                    this.walker1State = 0;
                    walker1X = -50;
                    walker1Y = 110;
                }
            } else if (this.walker1State == 2) {
                if (this.walker1X < screenWidth + 10) {
                    walker1X++;
                    audioManager.drawSpriteMirrored(g, walker1Kind, walker1X, walker1Y);
                } else {
                    this.walker1State = 0;
                    walker1X = -50;
                    walker1Y = 110;
                }
            }

            if (this.walker2State == 0) {
                if (this.walker2Y > 105) {
                    walker2Y -= 2;
                    audioManager.drawSpriteMirrored(g, walker2Kind, walker2X, walker2Y);
                } else {
                    audioManager.drawSprite(g, walker2Kind, walker2X, walker2Y);
                    this.walker2State = random.nextInt(3);
                }
            } else if (this.walker2State == 1) {
                if (this.walker2X > -10) {
                    walker2X -= 2;
                    audioManager.drawSprite(g, walker2Kind, walker2X, walker2Y);
                } else {
                    // reset to bottom
                    this.walker2State = 0;
                    walker2X = 80;
                    walker2Y = screenHeight + 10;

                    int sel = random.nextInt(10);

                    System.out.println("sel%2= " + (sel % 2));

                    if ((sel % 2) == 0) {
                        walker2Kind = 4;
                    }

                    if ((sel % 2) == 1) {
                        walker2Kind = 3;
                    }
                    if (walker2Kind == 4 || walker2Kind == 5) {
                        if (this.audioManager.variant == 0) {
                            walker2Kind = 4;
                        } else if (this.audioManager.variant == 1) {
                            walker2Kind = 5;

                        } else if (this.audioManager.variant == 2) {
                            walker2Kind = 6;

                        } else if (this.audioManager.variant == 3) {
                            walker2Kind = 7;

                        }
                    }
                }
            } else if (this.walker2State == 2) {
                if (this.walker2X < screenWidth + 10) {
                    walker2X += 2;
                    audioManager.drawSpriteMirrored(g, walker2Kind, walker2X, walker2Y);
                } else {
                    this.walker2State = 0;
                    walker2X = 70;
                    walker2Y = screenHeight + 10;
                    int sel = random.nextInt(10);

                    System.out.println("sel%2= " + (sel % 2));
                    if ((sel % 2) == 0)
                        walker2Kind = 4;
                    if ((sel % 2) == 1)
                        walker2Kind = 3;

                    if (walker2Kind == 4 || walker2Kind == 5) {
                        if (this.audioManager.variant == 0) {
                            walker2Kind = 4;
                        } else if (this.audioManager.variant == 1) {
                            walker2Kind = 5;

                        } else if (this.audioManager.variant == 2) {
                            walker2Kind = 6;

                        } else if (this.audioManager.variant == 3) {
                            walker2Kind = 7;

                        }
                    }
                }
            }

        } else if (this.audioManager.populationLevel == 3) {

            // Stage 3 adds the walker4X sprite beneath the stage-2 ones; the remaining blocks repeat
            // stage 2.
            if (this.walker4State == 0) {
                if (this.walker4X > 90) {
                    walker4X--;
                    audioManager.drawSprite(g, walker4Kind, walker4X, walker4Y);
                    walker4Y = 110;
                } else {
                    audioManager.drawSprite(g, walker4Kind, walker4X, walker4Y);
                    this.walker4State = random.nextInt(3);
                }
            } else if (this.walker4State == 1) {
                if (this.walker4Y < screenHeight) {
                    walker4Y++;
                    audioManager.drawSprite(g, walker4Kind, walker4X, walker4Y);
                } else if (this.walker4Y > screenHeight - 1) {
                    this.walker4State = 0;
                    // Back to screenWidth + 100 = 276 each round, 186 frames to reach x 90.
                    walker4X = screenWidth + 100;
                    walker4Y = 110;
                }
            } else if (this.walker4State == 2) {
                if (this.walker4X > -10) {
                    walker4X--;
                    audioManager.drawSprite(g, walker4Kind, walker4X, walker4Y);
                } else {
                    this.walker4State = 0;
                    walker4X = screenWidth + 100;
                    walker4Y = 110;
                }
            }

            if (this.walker3State == 0) {
                if (this.walker3X > 90) {
                    walker3X--;
                    audioManager.drawSprite(g, walker3Kind, walker3X, walker3Y);
                    walker3Y = 110;
                } else {
                    audioManager.drawSprite(g, walker3Kind, walker3X, walker3Y);
                    this.walker3State = random.nextInt(3);
                }
            } else if (this.walker3State == 1) {
                if (this.walker3Y < screenHeight) {
                    walker3Y++;
                    audioManager.drawSprite(g, walker3Kind, walker3X, walker3Y);
                } else if (this.walker3Y > screenHeight - 1) {
                    this.walker3State = 0;
                    walker3X = screenWidth + 80;
                    walker3Y = 110;
                }
            } else if (this.walker3State == 2) {
                if (this.walker3X > -10) {
                    walker3X--;
                    audioManager.drawSprite(g, walker3Kind, walker3X, walker3Y);
                } else {
                    this.walker3State = 0;
                    walker3X = screenWidth + 80;
                    walker3Y = 110;
                }
            }

            if (this.walker0State == 0) {
                if (this.walker0X > 90) {
                    walker0X--;
                    audioManager.drawSprite(g, walker0Kind, walker0X, walker0Y);
                    walker0Y = 110;
                } else {
                    audioManager.drawSprite(g, walker0Kind, walker0X, walker0Y);
                    this.walker0State = random.nextInt(3);
                }
            } else if (this.walker0State == 1) {
                if (this.walker0Y < screenHeight) {
                    walker0Y++;
                    audioManager.drawSprite(g, walker0Kind, walker0X, walker0Y);
                } else if (this.walker0Y > screenHeight - 1) {
                    this.walker0State = 0;
                    walker0X = screenWidth;
                    walker0Y = 110;
                }
            } else if (this.walker0State == 2) {
                if (this.walker0X > -10) {
                    walker0X--;
                    audioManager.drawSprite(g, walker0Kind, walker0X, walker0Y);
                } else {
                    this.walker0State = 0;
                    walker0X = screenWidth;
                    walker0Y = 110;
                }
            }

            if (this.walker1State == 0) {
                if (this.walker1X < 90) {
                    walker1X += 2;
                    audioManager.drawSpriteMirrored(g, walker1Kind, walker1X, walker1Y);
                    walker1Y = 110;
                } else {
                    audioManager.drawSpriteMirrored(g, walker1Kind, walker1X, walker1Y);
                    this.walker1State = random.nextInt(3);
                }
            } else if (this.walker1State == 1) {
                if (this.walker1Y < screenHeight) {
                    walker1Y++;
                    audioManager.drawSpriteMirrored(g, walker1Kind, walker1X, walker1Y);
                } else if (this.walker1Y > screenHeight - 1) {
                    this.walker1State = 0;
                    walker1X = -50;
                    walker1Y = 110;
                }
            } else if (this.walker1State == 2) {
                if (this.walker1X < screenWidth + 10) {
                    walker1X++;
                    audioManager.drawSpriteMirrored(g, walker1Kind, walker1X, walker1Y);
                } else {
                    this.walker1State = 0;
                    walker1X = -50;
                    walker1Y = 110;
                }
            }

            if (this.walker2State == 0) {
                if (this.walker2Y > 105) {
                    walker2Y -= 2;
                    audioManager.drawSpriteMirrored(g, walker2Kind, walker2X, walker2Y);
                } else {
                    audioManager.drawSprite(g, walker2Kind, walker2X, walker2Y);
                    this.walker2State = random.nextInt(3);
                }
            } else if (this.walker2State == 1) {
                if (this.walker2X > -10) {
                    walker2X -= 2;
                    audioManager.drawSprite(g, walker2Kind, walker2X, walker2Y);
                } else {
                    // reset to bottom
                    this.walker2State = 0;
                    walker2X = 80;
                    walker2Y = screenHeight + 10;

                    int sel = random.nextInt(10);

                    System.out.println("sel%2= " + (sel % 2));

                    if ((sel % 2) == 0) {
                        walker2Kind = 4;
                    }

                    if ((sel % 2) == 1) {
                        walker2Kind = 3;
                    }
                    if (walker2Kind == 4 || walker2Kind == 5) {
                        if (this.audioManager.variant == 0) {
                            walker2Kind = 4;
                        } else if (this.audioManager.variant == 1) {
                            walker2Kind = 5;

                        } else if (this.audioManager.variant == 2) {
                            walker2Kind = 6;

                        } else if (this.audioManager.variant == 3) {
                            walker2Kind = 7;

                        }
                    }
                }
            } else if (this.walker2State == 2) {
                if (this.walker2X < screenWidth + 10) {
                    walker2X += 2;
                    audioManager.drawSpriteMirrored(g, walker2Kind, walker2X, walker2Y);
                } else {
                    this.walker2State = 0;
                    walker2X = 70;
                    walker2Y = screenHeight + 10;
                    int sel = random.nextInt(10);

                    System.out.println("sel%2= " + (sel % 2));
                    if ((sel % 2) == 0)
                        walker2Kind = 4;
                    if ((sel % 2) == 1)
                        walker2Kind = 3;

                    if (walker2Kind == 4 || walker2Kind == 5) {
                        if (this.audioManager.variant == 0) {
                            walker2Kind = 4;
                        } else if (this.audioManager.variant == 1) {
                            walker2Kind = 5;

                        } else if (this.audioManager.variant == 2) {
                            walker2Kind = 6;

                        } else if (this.audioManager.variant == 3) {
                            walker2Kind = 7;

                        }
                    }
                }
            }

        } else if (this.audioManager.populationLevel == 4) {

            // Stage 4 adds the walker5X sprite, drawn with walker5Kind, beneath the stage-3 ones.
            if (this.walker5State == 0) {
                if (this.walker5X > 90) {
                    walker5X--;
                    audioManager.drawSprite(g, walker5Kind, walker5X, walker5Y);
                    walker5Y = 110;
                } else {
                    audioManager.drawSprite(g, walker5Kind, walker5X, walker5Y);
                    this.walker5State = random.nextInt(3);
                }
            } else if (this.walker5State == 1) {
                if (this.walker5Y < screenHeight) {
                    walker5Y++;
                    audioManager.drawSprite(g, walker5Kind, walker5X, walker5Y);
                } else if (this.walker5Y > screenHeight - 1) {
                    this.walker5State = 0;
                    // screenWidth + 120 = 296, so this sprite needs 206 frames to reach x 90.
                    walker5X = screenWidth + 120;
                    walker5Y = 110;
                }
            } else if (this.walker5State == 2) {
                if (this.walker5X > -10) {
                    walker5X--;
                    audioManager.drawSprite(g, walker5Kind, walker5X, walker5Y);
                } else {
                    this.walker5State = 0;
                    walker5X = screenWidth + 120;
                    walker5Y = 110;
                }
            }

            if (this.walker4State == 0) {
                if (this.walker4X > 90) {
                    walker4X--;
                    audioManager.drawSprite(g, walker4Kind, walker4X, walker4Y);
                    walker4Y = 110;
                } else {
                    audioManager.drawSprite(g, walker4Kind, walker4X, walker4Y);
                    this.walker4State = random.nextInt(3);
                }
            } else if (this.walker4State == 1) {
                if (this.walker4Y < screenHeight) {
                    walker4Y++;
                    audioManager.drawSprite(g, walker4Kind, walker4X, walker4Y);
                } else if (this.walker4Y > screenHeight - 1) {
                    this.walker4State = 0;
                    walker4X = screenWidth + 100;
                    walker4Y = 110;
                }
            } else if (this.walker4State == 2) {
                if (this.walker4X > -10) {
                    walker4X--;
                    audioManager.drawSprite(g, walker4Kind, walker4X, walker4Y);
                } else {
                    this.walker4State = 0;
                    walker4X = screenWidth + 100;
                    walker4Y = 110;
                }
            }

            if (this.walker3State == 0) {
                if (this.walker3X > 90) {
                    walker3X--;
                    audioManager.drawSprite(g, walker3Kind, walker3X, walker3Y);
                    walker3Y = 110;
                } else {
                    audioManager.drawSprite(g, walker3Kind, walker3X, walker3Y);
                    this.walker3State = random.nextInt(3);
                }
            } else if (this.walker3State == 1) {
                if (this.walker3Y < screenHeight) {
                    walker3Y++;
                    audioManager.drawSprite(g, walker3Kind, walker3X, walker3Y);
                } else if (this.walker3Y > screenHeight - 1) {
                    this.walker3State = 0;
                    walker3X = screenWidth + 80;
                    walker3Y = 110;
                }
            } else if (this.walker3State == 2) {
                if (this.walker3X > -10) {
                    walker3X--;
                    audioManager.drawSprite(g, walker3Kind, walker3X, walker3Y);
                } else {
                    this.walker3State = 0;
                    walker3X = screenWidth + 80;
                    walker3Y = 110;
                }
            }
            if (this.walker0State == 0) {
                if (this.walker0X > 90) {
                    walker0X--;
                    audioManager.drawSprite(g, walker0Kind, walker0X, walker0Y);
                    walker0Y = 110;
                } else {
                    audioManager.drawSprite(g, walker0Kind, walker0X, walker0Y);
                    this.walker0State = random.nextInt(3);
                }
            } else if (this.walker0State == 1) {
                if (this.walker0Y < screenHeight) {
                    walker0Y++;
                    audioManager.drawSprite(g, walker0Kind, walker0X, walker0Y);
                } else if (this.walker0Y > screenHeight - 1) {
                    this.walker0State = 0;
                    walker0X = screenWidth;
                    walker0Y = 110;
                }
            } else if (this.walker0State == 2) {
                if (this.walker0X > -10) {
                    walker0X--;
                    audioManager.drawSprite(g, walker0Kind, walker0X, walker0Y);
                } else {
                    this.walker0State = 0;
                    walker0X = screenWidth;
                    walker0Y = 110;
                }
            }

            if (this.walker1State == 0) {
                if (this.walker1X < 90) {
                    walker1X += 2;
                    audioManager.drawSpriteMirrored(g, walker1Kind, walker1X, walker1Y);
                    walker1Y = 110;
                } else {
                    audioManager.drawSpriteMirrored(g, walker1Kind, walker1X, walker1Y);
                    this.walker1State = random.nextInt(3);
                }
            } else if (this.walker1State == 1) {
                if (this.walker1Y < screenHeight) {
                    walker1Y++;
                    audioManager.drawSpriteMirrored(g, walker1Kind, walker1X, walker1Y);
                } else if (this.walker1Y > screenHeight - 1) {
                    this.walker1State = 0;
                    walker1X = -50;
                    walker1Y = 110;
                }
            } else if (this.walker1State == 2) {
                if (this.walker1X < screenWidth + 10) {
                    walker1X++;
                    audioManager.drawSpriteMirrored(g, walker1Kind, walker1X, walker1Y);
                } else {
                    this.walker1State = 0;
                    walker1X = -50;
                    walker1Y = 110;
                }
            }
            if (this.walker2State == 0) {
                if (this.walker2Y > 105) {
                    walker2Y -= 2;
                    audioManager.drawSpriteMirrored(g, walker2Kind, walker2X, walker2Y);
                } else {
                    audioManager.drawSprite(g, walker2Kind, walker2X, walker2Y);
                    this.walker2State = random.nextInt(3);
                }
            } else if (this.walker2State == 1) {
                if (this.walker2X > -10) {
                    walker2X -= 2;
                    audioManager.drawSprite(g, walker2Kind, walker2X, walker2Y);
                } else {
                    // reset to bottom
                    this.walker2State = 0;
                    walker2X = 80;
                    walker2Y = screenHeight + 10;

                    int sel = random.nextInt(10);

                    System.out.println("sel%2= " + (sel % 2));

                    if ((sel % 2) == 0) {
                        walker2Kind = 4;

                    }

                    if ((sel % 2) == 1) {
                        walker2Kind = 3;

                    }

                    if (walker2Kind == 4 || walker2Kind == 5) {
                        if (this.audioManager.variant == 0) {
                            walker2Kind = 4;

                        } else if (this.audioManager.variant == 1) {
                            walker2Kind = 5;

                        } else if (this.audioManager.variant == 2) {
                            walker2Kind = 6;

                        } else if (this.audioManager.variant == 3) {
                            walker2Kind = 7;

                        }

                    }
                }
            } else if (this.walker2State == 2) {
                if (this.walker2X < screenWidth + 10) {
                    walker2X += 2;
                    audioManager.drawSpriteMirrored(g, walker2Kind, walker2X, walker2Y);
                } else {
                    this.walker2State = 0;
                    walker2X = 70;
                    walker2Y = screenHeight + 10;
                    int sel = random.nextInt(10);

                    System.out.println("sel%2= " + (sel % 2));
                    if ((sel % 2) == 0)
                        walker2Kind = 4;
                    if ((sel % 2) == 1)
                        walker2Kind = 3;

                    if (walker2Kind == 4 || walker2Kind == 5) {
                        if (this.audioManager.variant == 0) {
                            walker2Kind = 4;
                        } else if (this.audioManager.variant == 1) {
                            walker2Kind = 5;

                        } else if (this.audioManager.variant == 2) {
                            walker2Kind = 6;

                        } else if (this.audioManager.variant == 3) {
                            walker2Kind = 7;

                        }
                    }
                }
            }

        } else if (this.audioManager.populationLevel == 5) {

            // Stage 5 adds the walker6X sprite, drawn with walker6Kind, beneath the stage-4 ones.
            if (this.walker6State == 0) {
                if (this.walker6X > 90) {
                    walker6X--;
                    audioManager.drawSprite(g, walker6Kind, walker6X, walker6Y);
                    walker6Y = 110;
                } else {
                    audioManager.drawSprite(g, walker6Kind, walker6X, walker6Y);
                    this.walker6State = random.nextInt(3);
                }
            } else if (this.walker6State == 1) {
                if (this.walker6Y < screenHeight) {
                    walker6Y++;
                    audioManager.drawSprite(g, walker6Kind, walker6X, walker6Y);
                } else if (this.walker6Y > screenHeight - 1) {
                    this.walker6State = 0;
                    // screenWidth + 140 = 316, 226 frames to reach x 90.
                    walker6X = screenWidth + 140;
                    walker6Y = 110;
                }
            } else if (this.walker6State == 2) {
                if (this.walker6X > -10) {
                    walker6X--;
                    audioManager.drawSprite(g, walker6Kind, walker6X, walker6Y);
                } else {
                    this.walker6State = 0;
                    walker6X = screenWidth + 140;
                    walker6Y = 110;
                }
            }

            if (this.walker5State == 0) {
                if (this.walker5X > 90) {
                    walker5X--;
                    audioManager.drawSprite(g, walker5Kind, walker5X, walker5Y);
                    walker5Y = 110;
                } else {
                    audioManager.drawSprite(g, walker5Kind, walker5X, walker5Y);
                    this.walker5State = random.nextInt(3);
                }
            } else if (this.walker5State == 1) {
                if (this.walker5Y < screenHeight) {
                    walker5Y++;
                    audioManager.drawSprite(g, walker5Kind, walker5X, walker5Y);
                } else if (this.walker5Y > screenHeight - 1) {
                    this.walker5State = 0;
                    walker5X = screenWidth + 120;
                    walker5Y = 110;
                }
            } else if (this.walker5State == 2) {
                if (this.walker5X > -10) {
                    walker5X--;
                    audioManager.drawSprite(g, walker5Kind, walker5X, walker5Y);
                } else {
                    this.walker5State = 0;
                    walker5X = screenWidth + 120;
                    walker5Y = 110;
                }
            }

            if (this.walker4State == 0) {
                if (this.walker4X > 90) {
                    walker4X--;
                    audioManager.drawSprite(g, walker4Kind, walker4X, walker4Y);
                    walker4Y = 110;
                } else {
                    audioManager.drawSprite(g, walker4Kind, walker4X, walker4Y);
                    this.walker4State = random.nextInt(3);
                }
            } else if (this.walker4State == 1) {
                if (this.walker4Y < screenHeight) {
                    walker4Y++;
                    audioManager.drawSprite(g, walker4Kind, walker4X, walker4Y);
                } else if (this.walker4Y > screenHeight - 1) {
                    this.walker4State = 0;
                    walker4X = screenWidth + 100;
                    walker4Y = 110;
                }
            } else if (this.walker4State == 2) {
                if (this.walker4X > -10) {
                    walker4X--;
                    audioManager.drawSprite(g, walker4Kind, walker4X, walker4Y);
                } else {
                    this.walker4State = 0;
                    walker4X = screenWidth + 100;
                    walker4Y = 110;
                }
            }

            if (this.walker3State == 0) {
                if (this.walker3X > 90) {
                    walker3X--;
                    audioManager.drawSprite(g, walker3Kind, walker3X, walker3Y);
                    walker3Y = 110;
                } else {
                    audioManager.drawSprite(g, walker3Kind, walker3X, walker3Y);
                    this.walker3State = random.nextInt(3);
                }
            } else if (this.walker3State == 1) {
                if (this.walker3Y < screenHeight) {
                    walker3Y++;
                    audioManager.drawSprite(g, walker3Kind, walker3X, walker3Y);
                } else if (this.walker3Y > screenHeight - 1) {
                    this.walker3State = 0;
                    walker3X = screenWidth + 80;
                    walker3Y = 110;
                }
            } else if (this.walker3State == 2) {
                if (this.walker3X > -10) {
                    walker3X--;
                    audioManager.drawSprite(g, walker3Kind, walker3X, walker3Y);
                } else {
                    this.walker3State = 0;
                    walker3X = screenWidth + 80;
                    walker3Y = 110;
                }
            }
            if (this.walker0State == 0) {
                if (this.walker0X > 90) {
                    walker0X--;
                    audioManager.drawSprite(g, walker0Kind, walker0X, walker0Y);
                    walker0Y = 110;
                } else {
                    audioManager.drawSprite(g, walker0Kind, walker0X, walker0Y);
                    this.walker0State = random.nextInt(3);
                }
            } else if (this.walker0State == 1) {
                if (this.walker0Y < screenHeight) {
                    walker0Y++;
                    audioManager.drawSprite(g, walker0Kind, walker0X, walker0Y);
                } else if (this.walker0Y > screenHeight - 1) {
                    this.walker0State = 0;
                    walker0X = screenWidth;
                    walker0Y = 110;
                }
            } else if (this.walker0State == 2) {
                if (this.walker0X > -10) {
                    walker0X--;
                    audioManager.drawSprite(g, walker0Kind, walker0X, walker0Y);
                } else {
                    this.walker0State = 0;
                    walker0X = screenWidth;
                    walker0Y = 110;
                }
            }

            if (this.walker1State == 0) {
                if (this.walker1X < 90) {
                    walker1X += 2;
                    audioManager.drawSpriteMirrored(g, walker1Kind, walker1X, walker1Y);
                    walker1Y = 110;
                } else {
                    audioManager.drawSpriteMirrored(g, walker1Kind, walker1X, walker1Y);
                    this.walker1State = random.nextInt(3);
                }
            } else if (this.walker1State == 1) {
                if (this.walker1Y < screenHeight) {
                    walker1Y++;
                    audioManager.drawSpriteMirrored(g, walker1Kind, walker1X, walker1Y);
                } else if (this.walker1Y > screenHeight - 1) {
                    this.walker1State = 0;
                    walker1X = -50;
                    walker1Y = 110;
                }
            } else if (this.walker1State == 2) {
                if (this.walker1X < screenWidth + 10) {
                    walker1X++;
                    audioManager.drawSpriteMirrored(g, walker1Kind, walker1X, walker1Y);
                } else {
                    this.walker1State = 0;
                    walker1X = -50;
                    walker1Y = 110;
                }
            }
            if (this.walker2State == 0) {
                if (this.walker2Y > 105) {
                    walker2Y -= 2;
                    audioManager.drawSpriteMirrored(g, walker2Kind, walker2X, walker2Y);
                } else {
                    audioManager.drawSprite(g, walker2Kind, walker2X, walker2Y);
                    this.walker2State = random.nextInt(3);
                }
            } else if (this.walker2State == 1) {
                if (this.walker2X > -10) {
                    walker2X -= 2;
                    audioManager.drawSprite(g, walker2Kind, walker2X, walker2Y);
                } else {
                    // reset to bottom
                    this.walker2State = 0;
                    walker2X = 80;
                    walker2Y = screenHeight + 10;
                    int sel = random.nextInt(10);

                    System.out.println("sel%2= " + (sel % 2));

                    if ((sel % 2) == 0)
                        walker2Kind = 4;

                    if ((sel % 2) == 1)
                        walker2Kind = 3;

                    if (walker2Kind == 4 || walker2Kind == 5) {
                        if (this.audioManager.variant == 0) {
                            walker2Kind = 4;
                        } else if (this.audioManager.variant == 1) {
                            walker2Kind = 5;

                        } else if (this.audioManager.variant == 2) {
                            walker2Kind = 6;

                        } else if (this.audioManager.variant == 3) {
                            walker2Kind = 7;

                        }
                    }
                }
            } else if (this.walker2State == 2) {
                if (this.walker2X < screenWidth + 10) {
                    walker2X += 2;
                    audioManager.drawSpriteMirrored(g, walker2Kind, walker2X, walker2Y);
                } else {
                    this.walker2State = 0;
                    walker2X = 70;
                    walker2Y = screenHeight + 10;
                    int sel = random.nextInt(10);

                    System.out.println("sel%2= " + (sel % 2));
                    if ((sel % 2) == 0)
                        walker2Kind = 4;
                    if ((sel % 2) == 1)
                        walker2Kind = 3;

                    if (walker2Kind == 4 || walker2Kind == 5) {
                        if (this.audioManager.variant == 0) {
                            walker2Kind = 4;
                        } else if (this.audioManager.variant == 1) {
                            walker2Kind = 5;

                        } else if (this.audioManager.variant == 2) {
                            walker2Kind = 6;

                        } else if (this.audioManager.variant == 3) {
                            walker2Kind = 7;

                        }
                    }
                }
            }

        } else if (this.audioManager.populationLevel == 6) {

            // Stage 6 adds two sprites below everything else: walker8X drawn with walker8Kind as its
            // kind, then walker7X drawn with walker7Kind.
            if (this.walker8State == 0) {
                if (this.walker8X > 90) {
                    walker8X--;
                    audioManager.drawSprite(g, walker8Kind, walker8X, walker8Y);
                    walker8Y = 110;
                } else {
                    audioManager.drawSprite(g, walker8Kind, walker8X, walker8Y);
                    this.walker8State = random.nextInt(3);
                }
            } else if (this.walker8State == 1) {
                if (this.walker8Y < screenHeight) {
                    walker8Y++;
                    audioManager.drawSprite(g, walker8Kind, walker8X, walker8Y);
                } else if (this.walker8Y > screenHeight - 1) {
                    this.walker8State = 0;
                    // screenWidth + 180 = 356, 266 frames to reach x 90, the longest approach of
                    // all.
                    walker8X = screenWidth + 180;
                    walker8Y = 110;
                }
            } else if (this.walker8State == 2) {
                if (this.walker8X > -10) {
                    walker8X--;
                    audioManager.drawSprite(g, walker8Kind, walker8X, walker8Y);
                } else {
                    this.walker8State = 0;
                    walker8X = screenWidth + 180;
                    walker8Y = 110;
                }
            }

            if (this.walker7State == 0) {
                if (this.walker7X > 90) {
                    walker7X--;
                    audioManager.drawSprite(g, walker7Kind, walker7X, walker7Y);
                    walker7Y = 110;
                } else {
                    audioManager.drawSprite(g, walker7Kind, walker7X, walker7Y);
                    this.walker7State = random.nextInt(3);
                }
            } else if (this.walker7State == 1) {
                if (this.walker7Y < screenHeight) {
                    walker7Y++;
                    audioManager.drawSprite(g, walker7Kind, walker7X, walker7Y);
                } else if (this.walker7Y > screenHeight - 1) {
                    this.walker7State = 0;
                    // screenWidth + 160 = 336, 246 frames to reach x 90.
                    walker7X = screenWidth + 160;
                    walker7Y = 110;
                }
            } else if (this.walker7State == 2) {
                if (this.walker7X > -10) {
                    walker7X--;
                    audioManager.drawSprite(g, walker7Kind, walker7X, walker7Y);
                } else {
                    this.walker7State = 0;
                    walker7X = screenWidth + 160;
                    walker7Y = 110;
                }
            }

            if (this.walker6State == 0) {
                if (this.walker6X > 90) {
                    walker6X--;
                    audioManager.drawSprite(g, walker6Kind, walker6X, walker6Y);
                    walker6Y = 110;
                } else {
                    audioManager.drawSprite(g, walker6Kind, walker6X, walker6Y);
                    this.walker6State = random.nextInt(3);
                }
            } else if (this.walker6State == 1) {
                if (this.walker6Y < screenHeight) {
                    walker6Y++;
                    audioManager.drawSprite(g, walker6Kind, walker6X, walker6Y);
                } else if (this.walker6Y > screenHeight - 1) {
                    this.walker6State = 0;
                    walker6X = screenWidth + 140;
                    walker6Y = 110;
                }
            } else if (this.walker6State == 2) {
                if (this.walker6X > -10) {
                    walker6X--;
                    audioManager.drawSprite(g, walker6Kind, walker6X, walker6Y);
                } else {
                    this.walker6State = 0;
                    walker6X = screenWidth + 140;
                    walker6Y = 110;
                }
            }

            if (this.walker5State == 0) {
                if (this.walker5X > 90) {
                    walker5X--;
                    audioManager.drawSprite(g, walker5Kind, walker5X, walker5Y);
                    walker5Y = 110;
                } else {
                    audioManager.drawSprite(g, walker5Kind, walker5X, walker5Y);
                    this.walker5State = random.nextInt(3);
                }
            } else if (this.walker5State == 1) {
                if (this.walker5Y < screenHeight) {
                    walker5Y++;
                    audioManager.drawSprite(g, walker5Kind, walker5X, walker5Y);
                } else if (this.walker5Y > screenHeight - 1) {
                    this.walker5State = 0;
                    walker5X = screenWidth + 120;
                    walker5Y = 110;
                }
            } else if (this.walker5State == 2) {
                if (this.walker5X > -10) {
                    walker5X--;
                    audioManager.drawSprite(g, walker5Kind, walker5X, walker5Y);
                } else {
                    this.walker5State = 0;
                    walker5X = screenWidth + 120;
                    walker5Y = 110;
                }
            }

            if (this.walker4State == 0) {
                if (this.walker4X > 90) {
                    walker4X--;
                    audioManager.drawSprite(g, walker4Kind, walker4X, walker4Y);
                    walker4Y = 110;
                } else {
                    audioManager.drawSprite(g, walker4Kind, walker4X, walker4Y);
                    this.walker4State = random.nextInt(3);
                }
            } else if (this.walker4State == 1) {
                if (this.walker4Y < screenHeight) {
                    walker4Y++;
                    audioManager.drawSprite(g, walker4Kind, walker4X, walker4Y);
                } else if (this.walker4Y > screenHeight - 1) {
                    this.walker4State = 0;
                    walker4X = screenWidth + 100;
                    walker4Y = 110;
                }
            } else if (this.walker4State == 2) {
                if (this.walker4X > -10) {
                    walker4X--;
                    audioManager.drawSprite(g, walker4Kind, walker4X, walker4Y);
                } else {
                    this.walker4State = 0;
                    walker4X = screenWidth + 100;
                    walker4Y = 110;
                }
            }

            if (this.walker3State == 0) {
                if (this.walker3X > 90) {
                    walker3X--;
                    audioManager.drawSprite(g, walker3Kind, walker3X, walker3Y);
                    walker3Y = 110;
                } else {
                    audioManager.drawSprite(g, walker3Kind, walker3X, walker3Y);
                    this.walker3State = random.nextInt(3);
                }
            } else if (this.walker3State == 1) {
                if (this.walker3Y < screenHeight) {
                    walker3Y++;
                    audioManager.drawSprite(g, walker3Kind, walker3X, walker3Y);
                } else if (this.walker3Y > screenHeight - 1) {
                    this.walker3State = 0;
                    walker3X = screenWidth + 80;
                    walker3Y = 110;
                }
            } else if (this.walker3State == 2) {
                if (this.walker3X > -10) {
                    walker3X--;
                    audioManager.drawSprite(g, walker3Kind, walker3X, walker3Y);
                } else {
                    this.walker3State = 0;
                    walker3X = screenWidth + 80;
                    walker3Y = 110;
                }
            }

            if (this.walker0State == 0) {
                if (this.walker0X > 90) {
                    walker0X--;
                    audioManager.drawSprite(g, walker0Kind, walker0X, walker0Y);
                    walker0Y = 110;
                } else {
                    audioManager.drawSprite(g, walker0Kind, walker0X, walker0Y);
                    this.walker0State = random.nextInt(3);
                }
            } else if (this.walker0State == 1) {
                if (this.walker0Y < screenHeight) {
                    walker0Y++;
                    audioManager.drawSprite(g, walker0Kind, walker0X, walker0Y);
                } else if (this.walker0Y > screenHeight - 1) {
                    this.walker0State = 0;
                    walker0X = screenWidth;
                    walker0Y = 110;
                }
            } else if (this.walker0State == 2) {
                if (this.walker0X > -10) {
                    walker0X--;
                    audioManager.drawSprite(g, walker0Kind, walker0X, walker0Y);
                } else {
                    this.walker0State = 0;
                    walker0X = screenWidth;
                    walker0Y = 110;
                }
            }

            if (this.walker1State == 0) {
                if (this.walker1X < 90) {
                    walker1X += 2;
                    audioManager.drawSpriteMirrored(g, walker1Kind, walker1X, walker1Y);
                    walker1Y = 110;
                } else {
                    audioManager.drawSpriteMirrored(g, walker1Kind, walker1X, walker1Y);
                    this.walker1State = random.nextInt(3);
                }
            } else if (this.walker1State == 1) {
                if (this.walker1Y < screenHeight) {
                    walker1Y++;
                    audioManager.drawSpriteMirrored(g, walker1Kind, walker1X, walker1Y);
                } else if (this.walker1Y > screenHeight - 1) {
                    this.walker1State = 0;
                    walker1X = -50;
                    walker1Y = 110;
                }
            } else if (this.walker1State == 2) {
                if (this.walker1X < screenWidth + 10) {
                    walker1X++;
                    audioManager.drawSpriteMirrored(g, walker1Kind, walker1X, walker1Y);
                } else {
                    this.walker1State = 0;
                    walker1X = -50;
                    walker1Y = 110;
                }
            }

            if (this.walker2State == 0) {
                if (this.walker2Y > 105) {
                    walker2Y -= 2;
                    audioManager.drawSpriteMirrored(g, walker2Kind, walker2X, walker2Y);
                } else {
                    audioManager.drawSprite(g, walker2Kind, walker2X, walker2Y);
                    this.walker2State = random.nextInt(3);
                }
            } else if (this.walker2State == 1) {
                if (this.walker2X > -10) {
                    walker2X -= 2;
                    audioManager.drawSprite(g, walker2Kind, walker2X, walker2Y);
                } else {
                    // reset to bottom
                    this.walker2State = 0;
                    walker2X = 80;
                    walker2Y = screenHeight + 10;

                    int sel = random.nextInt(10);

                    System.out.println("sel%2= " + (sel % 2));

                    if ((sel % 2) == 0) {
                        walker2Kind = 4;
                    }

                    if ((sel % 2) == 1) {
                        walker2Kind = 3;
                    }

                    if (walker2Kind == 4 || walker2Kind == 5) {
                        if (this.audioManager.variant == 0) {
                            walker2Kind = 4;
                        } else if (this.audioManager.variant == 1) {
                            walker2Kind = 5;

                        } else if (this.audioManager.variant == 2) {
                            walker2Kind = 6;

                        } else if (this.audioManager.variant == 3) {
                            walker2Kind = 7;

                        }
                    }
                }
            } else if (this.walker2State == 2) {
                if (this.walker2X < screenWidth + 10) {
                    walker2X += 2;
                    audioManager.drawSpriteMirrored(g, walker2Kind, walker2X, walker2Y);
                } else {
                    this.walker2State = 0;
                    walker2X = 70;
                    walker2Y = screenHeight + 10;
                    int sel = random.nextInt(10);

                    System.out.println("sel%2= " + (sel % 2));
                    if ((sel % 2) == 0)
                        walker2Kind = 4;
                    if ((sel % 2) == 1)
                        walker2Kind = 3;

                    if (walker2Kind == 4 || walker2Kind == 5) {
                        if (this.audioManager.variant == 0) {
                            walker2Kind = 4;
                        } else if (this.audioManager.variant == 1) {
                            walker2Kind = 5;

                        } else if (this.audioManager.variant == 2) {
                            walker2Kind = 6;

                        } else if (this.audioManager.variant == 3) {
                            walker2Kind = 7;

                        }
                    }
                }
            }

        }

        // Drawn after every sprite, so it covers them.
        this.audioManager.drawScene(g);

        // Black band 16 pixels tall along the bottom, rows 204 to 219 at height 220. It comes
        // last, so sprites near the bottom edge are hidden under it.
        g.setColor(0x000000);
        g.fillRect(0, (screenHeight - 16), screenWidth, 16);

    }

	private void drawStage(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(255, 255, 255);
		game.render(g);
	}

	// key codes: soft keys and game actions are negative, number keys are
	// their character codes, 100 and 200 are the right and left soft keys
	private void handleVsGameSelectInput()
	{
		switch (pendingKey)
		{
			case -5:
			case 8:
			case 53:
				switch (cursorX)
				{
					case 0:
						System.out.println("Tower Battle VS 3");
						frameTicks = 0;
						loadImagesForState(13);
						screenState = 2;
						setCaptions("\u8fd4\u56de", "");
						choiceCursor = 0;
						screenState = 74;
						columnCount = 3;
						pendingKey = 0;
						break;
					case 1:
						System.out.println("Tower Battle VS 4");
						frameTicks = 0;
						loadImagesForState(13);
						screenState = 2;
						setCaptions("\u8fd4\u56de", "");
						choiceCursor = 0;
						screenState = 74;
						columnCount = 4;
						pendingKey = 0;
						break;
					case 2:
						System.out.println("Tower Battle VS 5");
						frameTicks = 0;
						loadImagesForState(13);
						screenState = 2;
						setCaptions("\u8fd4\u56de", "");
						choiceCursor = 0;
						screenState = 74;
						columnCount = 5;
						pendingKey = 0;
						break;
					default:
						pendingKey = 0;
						break;
				}
				break;
			case -2:
			case 6:
			case 56:
				// cursorX wraps over the three column labels.
				cursorX++;
				if (cursorX > columnOptions.length - 1)
					cursorX = 0;
				break;
			case -1:
			case 1:
			case 50:
				cursorX--;
				if (cursorX < 0)
				{
					cursorX = columnOptions.length - 1;
				}
				break;
			case 100:
				frameTicks = 0;
				screenState = 2;
				nextState = 5;
				subState = 1;
				break;
		}
		// The key is consumed on every path, so one press acts once.
		pendingKey = 0;
	}

	private void handleVersusHelpKey()
	{
		switch (pendingKey)
		{
			case 1:
				pageIndex--;
				if (pageIndex < 33)
				{
					pageIndex = 33;
				}
				break;
			case 6:
				pageIndex++;
				if (pageIndex > messageQueue.size() - 1)
					pageIndex = messageQueue.size() - 1;
				break;
			case 8:
				pageIndex++;
				if (pageIndex > messageQueue.size() - 1)
				{
					frameTicks = 0;
					releaseImagesForState(5);
					loadImagesForState(58);
					screenState = 2;
					nextState = 58;
					setCaptions("", "");
				}
				break;
			case 100:
				frameTicks = 0;
				if (characterCount == 3)
				{
					choiceCursor = player2Choice;
					screenState = 75;
					break;
				}
				choiceCursor = player1Choice;
				screenState = 74;
				break;
			case 200:
				frameTicks = 0;
				releaseImagesForState(5);
				loadImagesForState(58);
				screenState = 2;
				nextState = 58;
				setCaptions("", "");
				break;
			default:
				break;
		}
		pendingKey = 0;
	}

	/**
	 * Steps through messageQueue with wraparound. Select on the last page returns to helpReturnState.
	 */
	private void handleHelpKey()
	{
		switch (pendingKey)
		{
			case 1:
				if (pageIndex > 0)
					pageIndex--;
				else
					pageIndex = (byte) (messageQueue.size() - 1);
				break;
			case 6:
				if (pageIndex < messageQueue.size() - 1)
					pageIndex++;
				else
					pageIndex = 0;
				break;
			case 8:
				if (pageIndex < messageQueue.size() - 1)
				{
					pageIndex++;
				} else
				{
					screenState = helpReturnState;
					nextState = helpReturnState;
					cursor = 0;
				}
				break;
			case 100:
				frameTicks = 0;
				screenState = helpReturnState;
				nextState = helpReturnState;
				cursor = 0;
				break;
		}
		pendingKey = 0;
	}

	private void handleStageKey()
	{
		game.onKey(pendingKey);
		pendingKey = 0;
	}

	/**
	 * statusView 0 is an item grid, 1 a submenu list, 2 a two-entry chooser and 3 a detail view.
	 * Back steps from 3 to 1, from 1 to 2, then out via entryMode.
	 */
	private void handleStatusMenuKey()
	{
		if (statusView == 0)
		{
			switch (pendingKey)
			{
				case -4:
				case 5:
				case 54:
					if (cursorX < columnOffsets.length - 1)
						cursorX++;
					else
						cursorX = 0;
					cursorY = 0;
					break;
				case -3:
				case 2:
				case 52:
					if (cursorX > 0)
						cursorX--;
					else
						cursorX = columnOffsets.length - 1;
					cursorY = 0;
					break;
				case -2:
				case 6:
				case 56:
					// Only items below 32 have a second row, so cursorY stays 0 on 32, 33 and 34.
					if (columnOffsets[cursorX] < 32)
						cursorY = 1;
					break;
				case -1:
				case 1:
				case 50:
					if (columnOffsets[cursorX] < 32)
						cursorY = 0;
					break;
				case 100:
					System.out.println("Left Subrank0");
					statusView = 2;
					break;
			}
		} else if (statusView == 1)
		{
			switch (pendingKey)
			{
				case -5:
				case 8:
				case 53:
					statusView = 3;
					break;
				case -4:
				case 5:
				case 54:
					if (cursor < villageLabels.length - 1)
					{
						cursor++;
					} else
					{
						cursor = 0;
					}
					break;
				case -3:
				case 2:
				case 52:
					if (cursor > 0)
					{
						cursor--;
					} else
					{
						cursor = villageLabels.length - 1;
					}
					break;
				case -2:
				case 6:
				case 56:
					if (cursor < villageLabels.length - 1)
					{
						cursor++;
					} else
					{
						cursor = 0;
					}
					break;
				case -1:
				case 1:
				case 50:
					if (cursor > 0)
					{
						cursor--;
					} else
					{
						cursor = villageLabels.length - 1;
					}
					break;
				case 100:
					System.out.println("Left Subrank1");
					statusView = 2;
					// Restores the chooser cursor saved when the submenu was entered.
					cursor = savedSubmenuIndex;
					break;
			}
		} else if (statusView == 2)
		{
			switch (pendingKey)
			{
				case -5:
				case 8:
				case 53:
					savedSubmenuIndex = cursor;
					switch (cursor)
					{
						case 0:
							statusView = 0;
							cursor = 0;
							menuOffset = 0;
							cursorX = 0;
							cursorY = 0;
							break;
						case 1:
							statusView = 1;
							cursor = 0;
							menuOffset = 0;
							cursorX = 0;
							break;
					}
					break;
				case -4:
				case 5:
				case 54:
					cursor++;
					if (cursor > 1)
					{
						cursor = 0;
					}
					break;
				case -3:
				case 2:
				case 52:
					cursor--;
					if (cursor < 0)
					{
						cursor = 1;
					}
					break;
				case -2:
				case 6:
				case 56:
					cursor++;
					if (cursor > 1)
					{
						cursor = 0;
					}
					break;
				case -1:
				case 1:
				case 50:
					cursor--;
					if (cursor < 0)
					{
						cursor = 1;
					}
					break;
				case 100:
					System.out.println("Left Subrank2");
					// entryMode -1 returns to the main menu and 1 to the title screen with
					// cursorX 4. Any other value leaves screenState as it is.
					if (entryMode == -1)
					{
						frameTicks = 0;
						screenState = 5;
						nextState = 5;
						subState = 1;
					} else if (entryMode == 1)
					{
						frameTicks = 0;
						screenState = 1;
						nextState = 1;
						menuMode = 1;
						cursorX = 4;
					}
					cursor = 0;
					break;
			}
		} else if (statusView == 3)
		{
			switch (pendingKey)
			{
				case 100:
					System.out.println("Left Subrank3");
					statusView = 1;
					break;
				case 200:
					System.out.println("RIGHT");
					break;
			}
		}
		pendingKey = 0;
	}

	/**
	 * Pages forward and back through messageQueue, loading the page's image when kind is not -1.
	 * storyPicture is nulled first, so a failed load leaves it null and the error is ignored.
	 */
	private void handleIntroKey()
	{
		switch (pendingKey)
		{
			case -5:
			case 8:
			case 53:
				if (pageIndex < messageQueue.size() - 1)
				{
					pageIndex++;
					try
					{
						TextPage tp = (TextPage) messageQueue.elementAt(pageIndex);
						if (tp.kind != -1)
						{
							storyPicture = null;
							storyPicture = Image.createImage("/" + tp.kind + ".png");
						}
					} catch (Exception e)
					{
					}

				} else
				{
					// Past the last page, moves on to state 5 just as the right key does.
					frameTicks = 0;
					releaseImagesForState(1);
					loadImagesForState(5);
					screenState = 2;
					nextState = 5;
				}
				break;
			case -2:
			case 6:
			case 56:
				if (pageIndex < messageQueue.size() - 1)
				{
					pageIndex++;
					try
					{
						TextPage tp = (TextPage) messageQueue.elementAt(pageIndex);
						if (tp.kind != -1)
						{
							if (pageIndex != 0)
							{
								storyPicture = null;
								storyPicture = Image.createImage("/" + tp.kind + ".png");
							} else if (pageIndex == 0)
							{
								storyPicture = null;
								storyPicture = Image.createImage("/0.png");
							}
						}
					} catch (Exception e)
					{

					}
				} else
				{
					pageIndex = messageQueue.size() - 1;
				}
				break;
			case -1:
			case 1:
			case 50:
				if (pageIndex > 0)
				{
					pageIndex--;

					try
					{
						TextPage tp = (TextPage) messageQueue.elementAt(pageIndex);
						if (tp.kind != -1)
						{
							if (pageIndex != 0)
							{
								storyPicture = null;
								storyPicture = Image.createImage("/" + tp.kind + ".png");
							} else if (pageIndex == 0)
							{
								storyPicture = null;
								storyPicture = Image.createImage("/0.png");
							}
						}
					} catch (Exception e)
					{

					}
				} else
				{
					pageIndex = 0;
				}
				break;
			case 100:
				frameTicks = 0;
				releaseImagesForState(4);
				loadImagesForState(1);
				screenState = 2;
				nextState = 1;
				menuMode = 0;
				cursorX = 0;
				break;
			case 200:
				frameTicks = 0;
				releaseImagesForState(1);
				loadImagesForState(5);
				screenState = 2;
				nextState = 5;
				break;
		}
		pendingKey = 0;
	}

	/**
	 * subState 2 shows story pages, 0 waits for a soft key, 3 and 4 swallow input, 5 is the
	 * confirm dialog and 1 is the main menu.
	 */
	private void handleMainKey()
	{
		if (subState == 2)
		{
			switch (pendingKey)
			{
				case -5:
				case 8:
				case 53:
					if (pageIndex < messageQueue.size() - 1)
					{
						pageIndex++;
					} else
					{
						// Stories 45, 67 and 9 chain into story 3. Story 17 runs checkUpgrades
						// before returning to the menu.
						if (chapter == 45 || chapter == 67
								|| chapter == 9)
						{
							chapter = 3;
							loadStories();
							audioManager.entries = messageQueue;
							pageIndex = 0;
							subState = 2;

						} else if (chapter == 3)
						{
							subState = 1;

						} else if (chapter == 17)
						{
							checkUpgrades();
							subState = 1;

						} else if (game.selectedTower != 8)
						{
							chapter = 3;
							loadStories();
							audioManager.entries = messageQueue;
							pageIndex = 0;
							subState = 2;
						} else if (game.selectedTower == 8)
						{
							chapter = 3;
							loadStories();
							audioManager.entries = messageQueue;
							pageIndex = 0;
							subState = 2;
						}
					}
					break;
				case -2:
				case 6:
				case 56:
					if (pageIndex < messageQueue.size() - 1)
						pageIndex++;
					break;
				case -1:
				case 1:
				case 50:
					if (chapter == 17)
					{
						if (pageIndex > 0 && pageIndex < 10)
						{
							pageIndex--;
						} else
						{
							if (pageIndex > 10)
								pageIndex--;
						}
					} else
					{
						if (pageIndex > 0)
							pageIndex--;
					}
					break;
				case 200:
					chapter = 3;
					loadStories();
					pageIndex = 0;
					audioManager.entries = messageQueue;
					subState = 2;
					break;
			}
			pendingKey = 0;
			return;
		}
		if (subState == 0)
		{
			switch (pendingKey)
			{
				case 100:
					if (subState == 0)
					{
						chapter = 3;
						loadStories();
						audioManager.entries = messageQueue;
						subState = 2;
						pageIndex = 0;
					} else if (subState == 1)
					{
						subState = 0;
					}
					pendingKey = 0;
					break;
				case 200:
					frameTicks = 0;
					releaseImagesForState(5);
					loadImagesForState(2);
					loadImagesForState(1);
					screenState = 2;
					nextState = 1;
					menuMode = 0;
					cursorX = 0;
					break;
			}
			pendingKey = 0;
			return;
		}
		if (subState == 3)
		{
			pendingKey = 0;
			return;
		}
		if (subState == 4)
		{
			pendingKey = 0;
			return;
		}
		if (subState == 5)
		{
			switch (pendingKey)
			{
				case -5:
				case 8:
				case 53:
					switch (exitChoice)
					{
						case 0:
							subState = 1;
							// Cancel puts the cursor back on entry 5, the one that opened this
							// dialog.
							stripIndex = 5;
							break;
						case 1:
							frameTicks = 0;
							releaseImagesForState(5);
							// Confirm reloads the game from the store and returns to the title.
							loadGame(readRecord("gamedata", 1));
							screenState = 2;
							nextState = 1;
							menuMode = 0;
							break;
					}
					break;
				case -4:
				case 5:
				case 54:
					// exitLabels has 5 entries, so exitChoice toggles between 0 and 1.
					if (exitChoice < exitLabels.length - 4)
					{
						exitChoice++;
					} else
					{
						exitChoice = 0;
					}
					break;
				case -3:
				case 2:
				case 52:
					if (exitChoice > 0)
					{
						exitChoice--;
					} else
					{
						exitChoice = exitLabels.length - 4;
					}
					break;
				case -2:
				case 6:
				case 56:
					if (exitChoice < exitLabels.length - 4)
					{
						exitChoice++;
					} else
					{
						exitChoice = 0;
					}
					break;
				case -1:
				case 1:
				case 50:
					if (exitChoice > 0)
					{
						exitChoice--;
					} else
					{
						exitChoice = exitLabels.length - 4;
					}
					break;
			}
			pendingKey = 0;
			return;
		}
		if (subState == 1)
		{
			switch (pendingKey)
			{
				case -5:
				case 8:
				case 53:
					// Audio stops before any menu entry is entered.
					audioManager.clearFlags();
					switch (stripIndex)
					{
						case 0:
							confirmExit = false;
							game.selectedTower = 0;
							frameTicks = 0;
							releaseImagesForState(5);
							loadImagesForState(2);
							screenState = 2;
							nextState = 6;
							break;
						case 1:
							frameTicks = 0;
							game.selectedTower = 0;
							loadImagesForState(9);
							screenState = 9;
							nextState = 9;
							entryMode = -1;
							statusView = 2;
							break;
						case 2:
							helpView = 0;
							frameTicks = 0;
							System.out.println("000");
							try
							{
								loadImagesForState(8);
							} catch (Exception e)
							{
								e.printStackTrace();
							}
							System.out.println("111");
							screenState = 11;
							nextState = 11;
							break;
						case 3:
							if (cursor <= 0)
							{
								if (audioManager.caseOpened[7])
								{
									frameTicks = 0;
									screenState = 2;
									nextState = 10;
								} else
								{
									cursor = 50;
								}
							} else
							{
								cursor = 0;
							}
							break;
						case 4:
							frameTicks = 0;
							loadImagesForState(7);
							screenState = 7;
							nextState = 7;
							optionsView = 2;
							entryMode = -1;
							break;
						case 5:
							exitChoice = 0;
							subState = 5;
							stripIndex = 0;
							break;
						default:
							break;
					}
					break;
				case -4:
				case 5:
				case 54:
					// Moving the cursor enters state 3 or 4, which ignores keys until something
					// sets subState back.
					cursor = 0;
					stripIndex--;
					subState = 4;
					if (stripIndex < 0)
						stripIndex = buttonLabels.length - 1;
					break;
				case -3:
				case 2:
				case 52:
					cursor = 0;
					stripIndex++;
					subState = 3;
					if (stripIndex > buttonLabels.length - 1)
						stripIndex = 0;
					break;
			}
			pendingKey = 0;
		}
	}

	/**
	 * Stores a stage result, ranks the time in milliseconds and unlocks the entry at game.selectedTower -
	 * 1, so game.selectedTower must be at least 1.
	 */
	private void saveClearRecord(int[] totals, int score, int minutes, int seconds,
			boolean isClear)
	{
		audioManager.openCase(game.selectedTower, isClear, 1);
		addTotals(totals);
		checkUpgrades();
		// Minutes and seconds to milliseconds, e.g. 1 min 30 s gives 90000.
		insertRank(score, (minutes * 60 + seconds) * 1000);
		audioManager.visited[game.selectedTower - 1] = true;
		saveEnabled = false;
		writeRecord("gamedata", serializeGame(), 1);
		writeRecord("option", serializeOptions(), 1);
	}

	/**
	 * Records a finished stage. The first clear of stage 8 resets every stage's score, saved and
	 * active flags, unlocks all stages and queues story 17. Later clears of stage 8 repeat the
	 * reset without marking it newly cleared. game.selectedTower is 1-based here; maxHealth must be
	 * nonzero or the percentage division throws.
	 */
	private void finishStage(int[] totals, int health, int minutes, int seconds,
			boolean isClear)
	{
		addTotals(totals);
		// Score as a percent of the stage goal, e.g. 30 of 40 gives 75. A negative result is
		// stored as 1 instead.
		if (health * 100 / maxHealth < 0)
		{
			// The time argument is milliseconds, e.g. 2 min 5 s gives (2*60+5)*1000 = 125000.
			insertHealthRank(1, (minutes * 60 + seconds) * 1000);
		} else
		{
			insertHealthRank(health * 100 / maxHealth, (minutes * 60 + seconds) * 1000);
		}
		// captured is indexed by selectedTower, while caseOpened and pendingFx use selectedTower - 1.
		game.captured[game.selectedTower] = false;

		if (game.selectedTower != 8)
		{
			audioManager.recordWin(game.selectedTower, isClear);

			audioManager.openCase(game.selectedTower, isClear, 1);

			checkUpgrades();

		} else
		{
			// Only the first clear of the last stage sets pendingFx and switches to story
			// pages.
			if (!audioManager.caseOpened[game.selectedTower - 1])
			{
				audioManager.caseOpened[game.selectedTower - 1] = true;
				audioManager.pendingFx[game.selectedTower - 1] = true;
				game.towerStates[game.selectedTower] = 0;
				game.inBattle[game.selectedTower] = false;

				if (game.selectedTower == 8)
				{
					for (int index = 0; index < game.towerStates.length; index++)
					{
						game.towerStates[index] = 0;
						game.inBattle[index] = false;
						game.captured[index] = false;
					}
					for (int index = 0; index < audioManager.visited.length; index++)
					{
						audioManager.visited[index] = true;
					}
				}
				chapter = 17;

				loadStories();
				pageIndex = 0;
				audioManager.entries = messageQueue;
				subState = 2;

			} else
			{
				audioManager.recordWin(game.selectedTower, isClear);

				audioManager.openCase(game.selectedTower, isClear, 1);
				checkUpgrades();

				audioManager.caseOpened[game.selectedTower - 1] = true;

				audioManager.pendingFx[game.selectedTower - 1] = false;
				game.towerStates[game.selectedTower] = 0;
				game.inBattle[game.selectedTower] = false;

				if (game.selectedTower == 8)
				{
					for (int index = 0; index < game.towerStates.length; index++)
					{
						game.towerStates[index] = 0;

						game.inBattle[index] = false;
						game.captured[index] = false;
					}
					for (int index = 0; index < audioManager.visited.length; index++)
					{
						audioManager.visited[index] = true;
					}
				}
			}
			game.towerWins++;
		}
		// saveEnabled is cleared before the bytes are written, so the saved data carries the cleared
		// flag.
		saveEnabled = false;

		writeRecord("gamedata", serializeGame(), 1);
	}

	private void saveAndSelectVersus()
	{
		stripIndex = 3;
		writeRecord("gamedata", serializeGame(), 1);
	}

	/**
	 * Draws the loading screen. frameTicks is a percent from 0 to 100.
	 */
	private void drawLoadingBar(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xffffff);
		g.drawString("\u8bfb\u53d6\u4e2d...", screenWidth / 2,
				screenHeight * 85 / 100, Graphics.HCENTER | Graphics.TOP);
		g.drawString("(C) Example Games", screenWidth / 2, screenHeight * 60 / 100,
				Graphics.HCENTER | Graphics.TOP);

		// Bar is 80% of the screen width and 16% of that high, e.g. 140 by 22 on a 176-pixel
		// screen.
		int barWidth = screenWidth * 80 / 100;
		int barHeight = barWidth * 16 / 100;
		g.translate((screenWidth - barWidth) / 2, screenHeight * 70 / 100);
		g.setColor(0xffffff);
		g.fillRect(0, 0, barWidth, barHeight);
		g.setColor(0xfe8442);
		// The fill stays inside a 1-pixel border, so 100% fills barWidth - 2 pixels.
		g.fillRect(1, 1, frameTicks * (barWidth - 2) / 100, barHeight - 2);
		// Undoes the translate above so later drawing uses screen coordinates.
		g.translate(-(screenWidth - barWidth) / 2, -(screenHeight * 70) / 100);
	}

	/**
	 * Centres a frame five lines tall and draws the loading bar over it. Each call advances frameTicks,
	 * which wraps from 21 back to 0.
	 */
	private void drawLoadingPanel(Graphics g)
	{
		int logoWidth = 0;
		int bandHeight = GameData.panelImage.getHeight() / 3;
		int panelWidth = GameData.panelImage.getWidth();

		int sx = 0;
		sx = screenWidth / 2 - panelWidth / 2;
		int sy = 0;
		sy = screenHeight / 2 - bandHeight * 5 / 2;
		g.setClip(0, 0, screenWidth, screenHeight);
		drawBackground(g, screenHeight / 2 - backdrop.getHeight() / 2);
		g.translate(sx, sy);
		GameData.drawPanel(g, 0, 0, lineHeight * 5);

		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		g.drawImage(loadingBar, 17, 45, 20);
		g.setColor(80, 103, 255);
		// The bar is full at loadFrame 50, i.e. 114 pixels.
		g.fillRect(19, 47, 114 * loadFrame / 50, 4);
		// the logo is revealed in steps while the counter runs
		if (frameTicks <= 5)
		{
			logoWidth = 53;
		} else if (frameTicks <= 10)
		{
			logoWidth = 60;
		} else if (frameTicks <= 15)
		{
			logoWidth = 66;
		} else
		{
			logoWidth = loadingImage.getWidth();
		}
		if (++frameTicks > 20)
		{
			frameTicks = 0;
		}
		g.translate(38, 20);
		// The clip width controls how much of the logo shows.
		g.setClip(0, 0, logoWidth, loadingImage.getHeight());
		g.drawImage(loadingImage, 0, 0, 20);
		g.translate(-38, -20);

		g.translate(-sx, -sy);
	}

	/**
	 * Both captions must be non-null, because drawCaptions calls length() on them.
	 */
	public final void setCaptions(String right, String left)
	{
		rightCaption = "";
		leftCaption = "";
		rightCaption = right;
		leftCaption = left;
	}

	/**
	 * The first caption is right-aligned and the second left-aligned, each BUTTON_OFFSET pixels
	 * from its edge. Nothing is drawn when both are empty.
	 */
	private void drawCaptions(Graphics g)
	{
		if (rightCaption.length() == 0 && leftCaption.length() == 0)
		{
			return;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		if (rightCaption.length() != 0)
		{
			TextRenderer.drawText(g, rightCaption,
					screenWidth - BUTTON_OFFSET, screenHeight + 6,
					Graphics.BOTTOM | Graphics.RIGHT);
		}
		if (leftCaption.length() != 0)
		{
			TextRenderer.drawText(g, leftCaption, BUTTON_OFFSET, screenHeight + 6,
					Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	/**
	 * Fills columns columns of Tile.rowCount tiles. cells must have at least that many. The
	 * clock reseed makes each call's layout differ.
	 */
	private void spawnTiles(int columns)
	{
		int col = 0;
		int row;
		int roll;
		int left;
		random.setSeed(System.currentTimeMillis());
		columnCount = columns;
		// Left edge that centres the grid, e.g. 176/2 - 20*4/2 = 48 for 20-pixel tiles and 4
		// columns.
		left = screenWidth / 2 - Tile.cellWidth * columnCount / 2;
		for (col = 0; col < columnCount; col++)
		{
			for (row = 0; row < Tile.rowCount; row++)
			{
				cells[col][row].state = 1;

				// roll is in 1..colorCount, so only a colorCount up to 5 maps to a colour. Each colour
				// is a distinct power of two.
				switch (roll = Math.abs(random.nextInt() % colorCount) + 1)
				{
					case 0:
						cells[col][row].type = 64;
						break;
					case 1:
						cells[col][row].type = 2;
						break;
					case 2:
						cells[col][row].type = 4;
						break;
					case 3:
						cells[col][row].type = 8;
						break;
					case 4:
						cells[col][row].type = 16;
						break;
					case 5:
						cells[col][row].type = 32;
						break;
				}

				cells[col][row].x = left + col * Tile.cellWidth;
				// Rows start 20 pixels above the top of the screen.
				cells[col][row].y = -20 + row * Tile.cellHeight;
			}
		}
	}

	/**
	 * Sets up a stage from the per-stage tables, which are indexed by stage - 1. The tile grid is
	 * regenerated until findMatches returns false.
	 */
	private void startStage()
	{
		resetState();

		colorCount = game.colorCounts[game.selectedTower - 1];
		allowSpecialPieces = game.specialAllowed[game.selectedTower - 1];
		allowBlast = game.blastAllowed[game.selectedTower - 1];
		leftActive = true;
		rightActive = false;
		// The enemy shooter sits one tile width left of the centred grid and the player shooter
		// sits just past its right edge. Both rely on columnCount already being set.
		leftPlayer.x = screenWidth / 2 - Tile.cellWidth
				* columnCount / 2 - (Tile.cellWidth + 0);
		leftPlayer.y = -(Tile.offsetY + Tile.cellHeight);
		rightPlayer.x = screenWidth / 2 + Tile.cellWidth
				* columnCount / 2 + 0;
		rightPlayer.y = 94 - Tile.offsetY;
		leftPlayer.state = 1;
		rightPlayer.state = 1;

		int roll;
		// abs(x % colorCount) + 1 lies in 1..colorCount. Values above 5 leave the enemy colour
		// unchanged.
		switch (roll = Math.abs(random.nextInt() % colorCount) + 1)
		{
			case 1:
				leftPlayer.type = 2;
				break;
			case 2:
				leftPlayer.type = 4;
				break;
			case 3:
				leftPlayer.type = 8;
				break;
			case 4:
				leftPlayer.type = 16;
				break;
			case 5:
				leftPlayer.type = 32;
				break;
		}
		activeRow = 6;
		treasureGoal = game.hoverLimits[game.selectedTower - 1];
		maxHealth = game.goalScores[game.selectedTower - 1];
		rightHealth = maxHealth;
		slideBannerX = screenWidth + 101;
		slideBannerY = screenHeight / 3;
		columnCounts[0] = 0;
		columnCounts[1] = 0;
		columnCounts[2] = 0;
		columnCounts[3] = 0;
		columnCounts[4] = 0;
		columnCounts[5] = 0;
		columnCounts[6] = 0;
		gaveUp = false;
		// stageCleared starts from the stored clear flag, so replaying a cleared stage begins with
		// it set.
		stageCleared = audioManager.caseOpened[game.selectedTower - 1];
		// A do-while so the grid is filled at least once before it is checked.
		do
		{
			spawnTiles(columnCount);
		} while (findMatches());

		updateProgress();
	}

   private void initLevel() {
      this.resetState();
      // The level tables are indexed by level - 1, so level is 1-based. A level of 0, or one past
      // the table length, throws ArrayIndexOutOfBoundsException.
      this.colorCount = this.game.colorCounts[this.game.selectedTower - 1];
      this.allowBlast = this.game.blastAllowed[this.game.selectedTower - 1];
      this.allowSpecialPieces = this.game.specialAllowed[this.game.selectedTower - 1];
      this.skillMin = this.game.skillMin[this.game.selectedTower - 1];
      this.skillMax = this.game.skillMax[this.game.selectedTower - 1];
      // In chapter 15 the two sides swap. The right piece is the active one and starts above the
      // screen, the left piece rests at y 94 - Tile.offsetY, and the rolled kind goes to the right
      // piece.
      if (this.chapter == 15) {
         this.leftActive = false;
         this.rightActive = true;
         // leftPlayer sits one cell left of the centred board, and rightPlayer sits at its right
         // edge. With width 176, 4 columns and cell width w, left x = 88 - 3w and right x = 88 +
         // 2w. cellWidth * columnCount is evaluated before /2, so an odd product loses half a
         // pixel.
         this.leftPlayer.x = screenWidth / 2 - Tile.cellWidth * this.columnCount / 2
                 - (Tile.cellWidth + 0);
         this.leftPlayer.y = 94 - Tile.offsetY;
         this.rightPlayer.x = screenWidth / 2 + Tile.cellWidth * this.columnCount / 2
                 + 0;
         // -(Tile.offsetY + Tile.cellHeight) puts the piece fully above the top edge. updateChapterIntro
         // then lowers it to 94 - Tile.offsetY.
         this.rightPlayer.y = -(Tile.offsetY + Tile.cellHeight);
         this.leftPlayer.state = 1;
         this.rightPlayer.state = 1;
      } else {
         this.leftActive = true;
         this.rightActive = false;
         this.leftPlayer.x = screenWidth / 2 - Tile.cellWidth * this.columnCount / 2
                 - (Tile.cellWidth + 0);
         this.leftPlayer.y = -(Tile.offsetY + Tile.cellHeight);
         this.rightPlayer.x = screenWidth / 2 + Tile.cellWidth * this.columnCount / 2
                 + 0;
         this.rightPlayer.y = 94 - Tile.offsetY;
         this.leftPlayer.state = 1;
         this.rightPlayer.state = 1;
      }

      int roll;
      // The remainder is taken before Math.abs, so the value lies in 0..colorCount-1 with no
      // Integer.MIN_VALUE overflow. That makes roll 1..colorCount and the kind 2 to the power
      // roll, e.g. roll 3 gives kind 8. If colorCount is above 5, rolls of 6 and up leave kind
      // unchanged. A colorCount of 0 throws ArithmeticException.
      switch(roll = 1 + (Math.abs(this.random.nextInt() % this.colorCount))) {
         case 1:
            if (this.chapter != 15) {
               this.leftPlayer.type = 2;
            } else {
               this.rightPlayer.type = 2;
            }
            break;
         case 2:
            if (this.chapter != 15) {
               this.leftPlayer.type = 4;
            } else {
               this.rightPlayer.type = 4;
            }
            break;
         case 3:
            if (this.chapter != 15) {
               this.leftPlayer.type = 8;
            } else {
               this.rightPlayer.type = 8;
            }
            break;
         case 4:
            if (this.chapter != 15) {
               this.leftPlayer.type = 16;
            } else {
               this.rightPlayer.type = 16;
            }
            break;
         case 5:
            if (this.chapter != 15) {
               this.leftPlayer.type = 32;
            } else {
               this.rightPlayer.type = 32;
            }
      }

      this.activeRow = 6;
      this.treasureGoal = this.game.hoverLimits[this.game.selectedTower - 1];
      this.maxHealth = this.game.goalScores[this.game.selectedTower - 1];
      // health starts equal to maxHealth. The round ends through roundLost once health reaches 0
      // or below.
      this.health = this.maxHealth;
      this.rightHealth = this.maxHealth;
      // slideBannerX and slideBannerY position the sliding banner. screenWidth + 101 starts it off the right
      // edge, at 277 for width 176.
      this.slideBannerX = screenWidth + 101;
      this.slideBannerY = screenHeight / 3;
      this.columnCounts[0] = 0;
      this.columnCounts[1] = 0;
      this.columnCounts[2] = 0;
      this.columnCounts[3] = 0;
      this.columnCounts[4] = 0;
      this.columnCounts[5] = 0;
      this.columnCounts[6] = 0;
      this.gaveUp = false;
      // stageCleared comes from the per-level flags in audioManager, whereas endless and practice
      // always set it.
      this.stageCleared = this.audioManager.caseOpened[this.game.selectedTower - 1];

      // 重置关卡
      do {
         // Boards are drawn again until findMatches finds no triple, so play never starts with a
         // ready match. The final, match-free call also converts the 63 and 64 cells. Each
         // rejected board still runs the combo counting in findMatches for the current
         // screenState.
         this.spawnTiles(this.columnCount);
      } while(this.findMatches());

      this.updateProgress();
   }

   private void initEndlessLevel() {
      this.resetState();
      this.colorCount = this.game.colorCounts[this.game.selectedTower - 1];
      this.allowBlast = this.game.blastAllowed[this.game.selectedTower - 1];
      this.allowSpecialPieces = this.game.specialAllowed[this.game.selectedTower - 1];
      this.leftActive = true;
      this.rightActive = false;
      this.leftPlayer.x = screenWidth / 2 - Tile.cellWidth * this.columnCount / 2
              - (Tile.cellWidth + 0);
      this.leftPlayer.y = -(Tile.offsetY + Tile.cellHeight);
      this.rightPlayer.x = screenWidth / 2 + Tile.cellWidth * this.columnCount / 2
              + 0;
      this.rightPlayer.y = 94 - Tile.offsetY;
      this.leftPlayer.state = 1;
      this.rightPlayer.state = 1;

      int roll;
      switch(roll = 1 + (Math.abs(this.random.nextInt() % this.colorCount))) {
         case 1:
            this.leftPlayer.type = 2;
            break;
         case 2:
            this.leftPlayer.type = 4;
            break;
         case 3:
            this.leftPlayer.type = 8;
            break;
         case 4:
            this.leftPlayer.type = 16;
            break;
         case 5:
            this.leftPlayer.type = 32;
      }

      this.activeRow = 6;
      // Endless mode uses a fixed treasureGoal of 99 rather than the per-level hoverLimits.
      this.treasureGoal = 99;
      this.maxHealth = this.game.goalScores[this.game.selectedTower - 1];
      System.out.println("por =" + this.maxHealth);
      this.health = this.maxHealth;
      this.rightHealth = this.maxHealth;
      this.slideBannerX = screenWidth + 101;
      this.slideBannerY = screenHeight / 3;
      this.columnCounts[0] = 0;
      this.columnCounts[1] = 0;
      this.columnCounts[2] = 0;
      this.columnCounts[3] = 0;
      this.columnCounts[4] = 0;
      this.columnCounts[5] = 0;
      this.columnCounts[6] = 0;
      this.gaveUp = false;
      this.stageCleared = true;

      do {
         this.spawnTiles(this.columnCount);
      } while(this.findMatches());

      // endlessDifficulty starts at 1 and is recalculated every tick by updateEndless.
      this.endlessDifficulty = 1;
      this.updateProgress();
   }

   private void initDuelLevel() {
      this.resetState();
      this.colorCount = 5;
      this.allowBlast = true;
      this.allowSpecialPieces = true;
      this.leftActive = true;
      this.rightActive = false;
      this.leftPlayer.x = screenWidth / 2 - Tile.cellWidth * this.columnCount / 2
              - (Tile.cellWidth + 0);
      this.leftPlayer.y = -(Tile.offsetY + Tile.cellHeight);
      this.rightPlayer.x = screenWidth / 2 + Tile.cellWidth * this.columnCount / 2
              + 0;
      this.rightPlayer.y = 94 - Tile.offsetY;
      this.leftPlayer.state = 1;
      this.rightPlayer.state = 1;

      int roll;
      switch(roll = 1 + (Math.abs(this.random.nextInt() % this.colorCount))) {
         case 1:
            this.leftPlayer.type = 2;
            break;
         case 2:
            this.leftPlayer.type = 4;
            break;
         case 3:
            this.leftPlayer.type = 8;
            break;
         case 4:
            this.leftPlayer.type = 16;
            break;
         case 5:
            this.leftPlayer.type = 32;
      }

      this.activeRow = 6;
      // The duel uses fixed settings instead of the level tables: 5 colours, a goal of 1500, and
      // bonus rates of 70 and 80.
      this.maxHealth = 1500;
      this.health = this.maxHealth;
      this.rightHealth = this.maxHealth;
      this.slideBannerX = screenWidth + 101;
      this.slideBannerY = screenHeight / 3;
      this.columnCounts[0] = 0;
      this.columnCounts[1] = 0;
      this.columnCounts[2] = 0;
      this.columnCounts[3] = 0;
      this.columnCounts[4] = 0;
      this.columnCounts[5] = 0;
      this.columnCounts[6] = 0;
      this.gaveUp = false;
      this.stageCleared = true;
      this.skillMin = 70;
      this.skillMax = 80;

      do {
         this.spawnTiles(this.columnCount);
      } while(this.findMatches());

      this.updateProgress();
   }

   private boolean findMatches() {
      int matchCount = 0;
      int rows = Tile.rowCount;

      for(int column = 0; column < this.columnCount; ++column) {
         for(int row = 2; row < rows; ++row) {
            // The kinds are single bits (2, 4, 8, 16, 32), so a non-zero AND of three kinds means
            // they share a colour. Kind 63 has all of those bits set and so matches any of them.
            // Only the centre cell of a horizontal triple is counted, which keeps column between 1
            // and columnCount-2. A run of four therefore adds 2 to matchCount. A cell whose state
            // is below 1 never matches.
            if (column > 0 && column < this.columnCount - 1 && (this.cells[column - 1][row].type & this.cells[column][row].type & this.cells[column + 1][row].type) != 0 && this.cells[column - 1][row].state >= 1 && this.cells[column][row].state >= 1 && this.cells[column + 1][row].state >= 1) {
               ++matchCount;
            }

            // A vertical centre must lie between row 3 and rows-2, so the top cell of a triple is
            // at row 2 at the earliest. Rows 0 and 1 never take part in a match.
            if (row > 2 && row < rows - 1 && (this.cells[column][row - 1].type & this.cells[column][row].type & this.cells[column][row + 1].type) != 0 && this.cells[column][row - 1].state >= 1 && this.cells[column][row].state >= 1 && this.cells[column][row + 1].state >= 1) {
               ++matchCount;
            }
         }
      }

      if (matchCount > 0) {
         if (this.screenState == 51 || this.screenState == 63) {
            if (!this.paused2) {
               ++this.leftPower;
            }

            // leftPower is capped at leftPowerMax. In screenState 59 neither counter grows while
            // paused2 is set, whereas 55 and 66 ignore paused2.
            if (this.leftPower >= this.leftPowerMax) {
               this.leftPower = this.leftPowerMax;
            }
         } else if (this.screenState == 59) {
            if (this.currentPlayer == 0 && !this.paused2) {
               ++this.leftPower;
               if (this.leftPower >= this.leftPowerMax) {
                  this.leftPower = this.leftPowerMax;
               }
            } else if (this.currentPlayer == 1 && !this.paused2) {
               ++this.rightPower;
               if (this.rightPower >= this.rightPowerMax) {
                  this.rightPower = this.rightPowerMax;
               }
            }
         } else if (this.screenState == 55 || this.screenState == 66) {
            if (this.currentPlayer == 0) {
               ++this.leftPower;
               if (this.leftPower >= this.leftPowerMax) {
                  this.leftPower = this.leftPowerMax;
               }
            } else if (this.currentPlayer == 1) {
               ++this.rightPower;
               if (this.rightPower >= this.rightPowerMax) {
                  this.rightPower = this.rightPowerMax;
               }
            }
         }

         return true;
      } else {
         // This branch runs only when the board has no match at all. Every wildcard 63 is replaced
         // by a random piece drawn with blast and special pieces switched off for that one draw,
         // and then both flags are put back. Every 64 is given state 1.
         for(int column = 0; column < this.columnCount; ++column) {
            for(int row = 2; row < rows; ++row) {
               if (this.cells[column][row].type == 63) {
                  boolean savedBlast = this.allowBlast;
                  boolean savedSpecial = this.allowSpecialPieces;
                  this.allowBlast = false;
                  this.allowSpecialPieces = false;
                  this.cells[column][row].type = this.randomPieceType();
                  this.allowBlast = savedBlast;
                  this.allowSpecialPieces = savedSpecial;
               }

               if (this.cells[column][row].type == 64) {
                  this.cells[column][row].state = 1;
               }
            }
         }

         return false;
      }
   }

   /**
    * introPhase is the intro phase. Phase 0 drops leftPlayer up to 5 px a tick, and the break stops
    * it exactly at 94 - Tile.offsetY. Phase 1 slides the banner left 5 px a tick. Phase 2 holds
    * for 20 ticks, counted in introHold. Phase 3 slides the banner out and starts play with
    * screenState 51.
    */
   private void updateLevelIntro() {
      if (this.introPhase == 0) {
         for(int step = 0; step < 5; ++step) {
            ++this.leftPlayer.y;
            if (this.leftPlayer.y >= 94 - Tile.offsetY) {
               this.introPhase = 1;
               break;
            }
         }

      } else {
         if (this.introPhase == 1) {
            for(int step = 0; step < 5; ++step) {
               // There is no break here, so all five steps run in the tick that crosses the
               // target. Going from 277 to the target 54 (176/2 - 34) takes 45 ticks and leaves
               // slideBannerX at 52.
               --this.slideBannerX;
               if (this.slideBannerX <= screenWidth / 2 - 34) {
                  this.introHold = 0;
                  this.introPhase = 2;
               }
            }
         } else if (this.introPhase == 2) {
            ++this.introHold;
            if (this.introHold >= 20) {
               this.introPhase = 3;
            }
         } else if (this.introPhase == 3) {
            for(int step = 0; step < 5; ++step) {
               // There is no break here either, so screenState is written on every remaining step
               // once slideBannerX reaches -120 or less. Starting from 52, that takes 35 ticks.
               --this.slideBannerX;
               if (this.slideBannerX <= -120) {
                  this.screenState = 51;
               }
            }
         }

      }
   }

   /**
    * This is the same intro as updateLevelIntro, but it ends in screenState 63.
    */
   private void updateEndlessIntro() {
      if (this.introPhase == 0) {
         for(int step = 0; step < 5; ++step) {
            ++this.leftPlayer.y;
            if (this.leftPlayer.y >= 94 - Tile.offsetY) {
               this.introPhase = 1;
               break;
            }
         }

      } else {
         if (this.introPhase == 1) {
            for(int step = 0; step < 5; ++step) {
               --this.slideBannerX;
               if (this.slideBannerX <= screenWidth / 2 - 34) {
                  this.introHold = 0;
                  this.introPhase = 2;
               }
            }
         } else if (this.introPhase == 2) {
            ++this.introHold;
            if (this.introHold >= 20) {
               this.introPhase = 3;
            }
         } else if (this.introPhase == 3) {
            for(int step = 0; step < 5; ++step) {
               --this.slideBannerX;
               if (this.slideBannerX <= -120) {
                  this.screenState = 63;
               }
            }
         }

      }
   }

   private void paintLevelIntro(Graphics graphics) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      this.drawBackground(graphics, 0);
      // The whole board is drawn 13 px higher, and the translate(0, 13) at the end must stay
      // paired with this one. The clip is set again because MIDP takes clip rectangles in
      // translated coordinates. It now covers screen rows -13 to screenHeight - 13.
      graphics.translate(0, -13);
      graphics.setClip(0, 0, screenWidth, screenHeight);

      for(int column = 0; column < this.columnCount; ++column) {
         for(int row = 0; row < Tile.rowCount; ++row) {
            this.cells[column][row].draw(graphics);
         }
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);
      // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 | 4).
      graphics.drawImage(this.arrowIcon, this.leftPlayer.x - 9, 0, 20);
      graphics.drawImage(this.arrowIcon, this.leftPlayer.x - 9, 42, 20);
      graphics.drawImage(this.arrowIcon, this.rightPlayer.x + Tile.cellHeight + 5, 0, 20);
      graphics.drawImage(this.arrowIcon, this.rightPlayer.x + Tile.cellHeight + 5,
              42, 20);
      if (this.leftActive) {
         this.leftPlayer.draw(graphics);
      } else if (this.rightActive) {
         this.rightPlayer.draw(graphics);
      }

      this.drawLevelPanel(graphics);
      this.animator.drawPlayer(graphics, this.leftPlayer.x - 32, this.rightPlayer.y - 7, 0, 1, 1, this.hammerLeft);
      this.animator.drawPlayer(graphics, this.rightPlayer.x + 14, this.rightPlayer.y - 7, 1, 0, 1, this.hammerRight);
      // The banner is drawn at its own offset, and the negative translate right after it restores
      // the board origin.
      graphics.translate(this.slideBannerX, this.slideBannerY);
      this.drawCommandPiece(graphics, 7);
      graphics.translate(-this.slideBannerX, -this.slideBannerY);
      graphics.translate(0, 13);
      if (this.screenState == 62) {
         this.drawCounter(graphics);
      }

   }

   /**
    * In chapter 15 the right piece drops instead of the left one. The banner stops 12 px further
    * right (screenWidth/2 - 22), and the intro ends by setting the captions and screenState 55.
    */
   private void updateChapterIntro() {
      if (this.introPhase == 0) {
         for(int step = 0; step < 5; ++step) {
            if (this.chapter == 15) {
               ++this.rightPlayer.y;
               if (this.rightPlayer.y >= 94 - Tile.offsetY) {
                  this.introPhase = 1;
                  break;
               }
            } else {
               ++this.leftPlayer.y;
               if (this.leftPlayer.y >= 94 - Tile.offsetY) {
                  this.introPhase = 1;
                  break;
               }
            }
         }

      } else {
         if (this.introPhase == 1) {
            for(int step = 0; step < 5; ++step) {
               --this.slideBannerX;
               if (this.slideBannerX <= screenWidth / 2 - 22) {
                  this.introHold = 0;
                  this.introPhase = 2;
               }
            }
         } else if (this.introPhase == 2) {
            ++this.introHold;
            if (this.introHold >= 20) {
               this.introPhase = 3;
            }
         } else if (this.introPhase == 3) {
            for(int step = 0; step < 5; ++step) {
               --this.slideBannerX;
               if (this.slideBannerX <= -120) {
                  this.setCaptions("<", "");
                  this.screenState = 55;
               }
            }
         }

      }
   }

   /**
    * This is updateChapterIntro without the chapter 15 case, and it ends in screenState 59.
    */
   private void updateDuelIntro() {
      if (this.introPhase == 0) {
         for(int step = 0; step < 5; ++step) {
            ++this.leftPlayer.y;
            if (this.leftPlayer.y >= 94 - Tile.offsetY) {
               this.introPhase = 1;
               break;
            }
         }

      } else {
         if (this.introPhase == 1) {
            for(int step = 0; step < 5; ++step) {
               --this.slideBannerX;
               if (this.slideBannerX <= screenWidth / 2 - 22) {
                  this.introHold = 0;
                  this.introPhase = 2;
               }
            }
         } else if (this.introPhase == 2) {
            ++this.introHold;
            if (this.introHold >= 20) {
               this.introPhase = 3;
            }
         } else if (this.introPhase == 3) {
            for(int step = 0; step < 5; ++step) {
               --this.slideBannerX;
               if (this.slideBannerX <= -120) {
                  this.setCaptions("<", "");
                  this.screenState = 59;
               }
            }
         }

      }
   }

   private void paintBattleIntro(Graphics graphics) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      this.drawBackground(graphics, 0);
      graphics.translate(0, -13);
      graphics.setClip(0, 0, screenWidth, screenHeight);

      for(int column = 0; column < this.columnCount; ++column) {
         for(int row = 0; row < Tile.rowCount; ++row) {
            // Cells with state 0 are drawn only while blinking, using frame blinkPhase / 2, so
            // each frame lasts two phases. State 10 cells get overlay frame 13 and record
            // effectX/effectY; the last such cell in column-then-row order wins. States 28 and 29
            // get overlay frames 2 and 0.
            if (this.cells[column][row].state == 0 && this.blinking) {
               this.cells[column][row].frame = this.blinkPhase / 2;
               this.cells[column][row].draw(graphics);
            } else if (this.cells[column][row].state != 0) {
               this.cells[column][row].draw(graphics);
               if (this.cells[column][row].state == 10) {
                  this.drawFrame(graphics, this.cells[column][row].x, this.cells[column][row].y, 13);
                  this.effectX = this.cells[column][row].x;
                  this.effectY = this.cells[column][row].y;
               } else if (this.cells[column][row].state > 20) {
                  switch(this.cells[column][row].state - 20) {
                     case 8:
                        this.drawFrame(graphics, this.cells[column][row].x, this.cells[column][row].y, 2);
                        break;
                     case 9:
                        this.drawFrame(graphics, this.cells[column][row].x, this.cells[column][row].y, 0);
                  }
               }
            }
         }
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.drawImage(this.arrowIcon, this.leftPlayer.x - 9, 0, 20);
      graphics.drawImage(this.arrowIcon, this.leftPlayer.x - 9, 42, 20);
      graphics.drawImage(this.arrowIcon, this.rightPlayer.x + Tile.cellHeight + 5, 0, 20);
      graphics.drawImage(this.arrowIcon, this.rightPlayer.x + Tile.cellHeight + 5,
              42, 20);
      if (this.leftActive) {
         this.leftPlayer.draw(graphics);
      } else if (this.rightActive) {
         this.rightPlayer.draw(graphics);
      }

      this.drawBattlePanel(graphics);
      if (this.chapter != 15) {
         this.animator.drawPlayer(graphics, this.leftPlayer.x - 32, this.rightPlayer.y - 7, 0, 1, 1, this.hammerLeft);
         this.animator.drawPlayer(graphics, this.rightPlayer.x + 14, this.rightPlayer.y - 7, 1, 0, 1, this.hammerRight);
      } else {
         this.animator.drawPlayer(graphics, this.leftPlayer.x - 32, this.leftPlayer.y - 7, 0, 0, 1, this.hammerLeft);
         this.animator.drawPlayer(graphics, this.rightPlayer.x + 14, this.leftPlayer.y - 7, 1, 1, 1, this.hammerRight);
      }

      graphics.translate(this.slideBannerX, this.slideBannerY);
      this.drawCommandPiece(graphics, 4);
      graphics.translate(-this.slideBannerX, -this.slideBannerY);
      graphics.translate(0, 13);
   }

   private void updateLevel() {
      this.checkPauseKey();
      ++this.barFlashTick;
      // barFlashTick runs from 0 to 10, so barFlash flips between 0 and 1 every 11 ticks.
      if (this.barFlashTick > 10) {
         this.barFlashTick = 0;
         ++this.barFlash;
         if (this.barFlash > 1) {
            this.barFlash = 0;
         }
      }

      // Matches are resolved only while nothing is swapping or falling. Each match pass bumps
      // chainMatches. It is reset only once the board settles with no slide or drop. At that point
      // a random event is spawned, but only if the chain had a match and no bonus or banner is up.
      if (!this.tickClearBlink() && !this.fillEmptyCells()) {
         if (this.findMatches()) {
            ++this.chainMatches;
            this.resolveMatches();
            this.computeRoundScore();
         } else if (!this.updateFlash()) {
            if (this.health <= 0 || this.gaveUp) {
               this.roundLost = true;
            } else {
               this.roundLost = false;
            }

            // spawnRight runs each time animal2Moves reaches 4, except during a tutorial step, a
            // pending bonus or blinking. The endless version has no such exceptions.
            if (this.animal2Moves >= 4 && this.dropStep == 0 && !this.cellsFilling && !this.blinking) {
               this.animal2Moves = 0;
               this.spawnRight();
            }

            this.maybeStartEffect();
            if (!this.animateSlide() && !this.updateDrop()) {
               if (this.animal1State == 0 && this.animal0State == 0 && this.animal2State == 0 && this.chainMatches > 0) {
                  this.spawnRandomEvent();
               }

               this.chainMatches = 0;
               this.chainCount = 0;
               this.clearCount = 0;
               ++this.idleTicks;
               this.handleInput();
            } else {
               this.idleTicks = 0;
            }

            if (this.roundWon && this.animal0State == 0) {
               this.leftActive = false;
               this.rightActive = false;
               this.effectX = screenWidth / 2 - this.itemIcons.getWidth() / 10;
               this.effectY = 100;
               this.animOffset = 0;
               this.playTrack(4);
               // payoutPercent is a percentage, so the payout is reward * payoutPercent / 100, truncated. For
               // example, a reward of 40 with payoutPercent 150 adds 60. Index i here follows the reward
               // tables: hammer, torch, bomb, brick, monkey, lizard, mammoth.
               this.columnCounts[0] += this.game.hammerRewards[this.game.selectedTower - 1]
                       * this.payoutPercent / 100;
               this.columnCounts[1] += this.game.torchRewards[this.game.selectedTower - 1]
                       * this.payoutPercent / 100;
               this.columnCounts[2] += this.game.bombRewards[this.game.selectedTower - 1]
                       * this.payoutPercent / 100;
               this.columnCounts[3] += this.game.brickRewards[this.game.selectedTower - 1]
                       * this.payoutPercent / 100;
               this.columnCounts[4] += this.game.monkeyRewards[this.game.selectedTower - 1]
                       * this.payoutPercent / 100;
               this.columnCounts[5] += this.game.lizardRewards[this.game.selectedTower - 1]
                       * this.payoutPercent / 100;
               this.columnCounts[6] += this.game.mammothRewards[this.game.selectedTower - 1]
                       * this.payoutPercent / 100;
               this.screenState = 52;
            }

            if (this.roundLost && this.animal0State == 0) {
               this.leftActive = false;
               this.rightActive = false;
               this.slideBannerX = screenWidth;
               this.slideBannerY = screenHeight / 3;
               this.animOffset = 0;
               if (!this.gaveUp) {
                  // A lost round pays 75% of the win payout: reward * 75 * payoutPercent / 10000, e.g.
                  // 40 * 75 * 150 / 10000 = 45. When gaveUp is set, only counts 0 to 3 are
                  // zeroed, and 4 to 6 keep what they held.
                  this.columnCounts[0] += this.game.hammerRewards[this.game.selectedTower - 1]
                          * 75 * this.payoutPercent / 10000;
                  this.columnCounts[1] += this.game.torchRewards[this.game.selectedTower - 1]
                          * 75 * this.payoutPercent / 10000;
                  this.columnCounts[2] += this.game.bombRewards[this.game.selectedTower - 1]
                          * 75 * this.payoutPercent / 10000;
                  this.columnCounts[3] += this.game.brickRewards[this.game.selectedTower - 1]
                          * 75 * this.payoutPercent / 10000;
                  this.columnCounts[4] += this.game.monkeyRewards[this.game.selectedTower - 1]
                          * 75 * this.payoutPercent / 10000;
                  this.columnCounts[5] += this.game.lizardRewards[this.game.selectedTower - 1]
                          * 75 * this.payoutPercent / 10000;
                  this.columnCounts[6] += this.game.mammothRewards[this.game.selectedTower - 1]
                          * 75 * this.payoutPercent / 10000;
               } else {
                  this.columnCounts[0] = 0;
                  this.columnCounts[1] = 0;
                  this.columnCounts[2] = 0;
                  this.columnCounts[3] = 0;
               }

               this.playTrack(5);
               this.screenState = 53;
            }
         }
      }

      // Both end branches wait for animal0State == 0. Any other banner phase except 3 is moved to
      // phase 3, with blinkToggle reset.
      if ((this.roundWon || this.roundLost) && this.animal0State != 0 && this.animal0State != 3) {
         this.blinkToggle = 0;
         this.animal0State = 3;
      }

      this.updateLeft();
      this.updateFlight();
      this.updateRight();
      this.updateEffect();
      this.checkPopups();
   }

   private void updateEndless() {
      this.checkPauseKey();
      ++this.barFlashTick;
      if (this.barFlashTick > 10) {
         this.barFlashTick = 0;
         ++this.barFlash;
         if (this.barFlash > 1) {
            this.barFlash = 0;
         }
      }

      if (!this.tickClearBlink() && !this.fillEmptyCells()) {
         if (this.findMatches()) {
            ++this.chainMatches;
            this.resolveMatches();
            this.computeRoundScore();
         } else if (!this.updateFlash()) {
            if (this.health <= 0 || this.gaveUp) {
               this.roundLost = true;
            } else {
               this.roundLost = false;
            }

            if (this.animal2Moves >= 4) {
               this.animal2Moves = 0;
               this.spawnRight();
            }

            this.maybeStartEffect();
            if (!this.animateSlide() && !this.updateDrop()) {
               if (this.animal1State == 0 && this.animal0State == 0 && this.animal2State == 0 && this.chainMatches > 0) {
                  this.spawnRandomEvent();
               }

               this.chainMatches = 0;
               this.chainCount = 0;
               this.clearCount = 0;
               ++this.idleTicks;
               this.handleInput();
            } else {
               this.idleTicks = 0;
            }

            if (this.roundLost && this.animal0State == 0) {
               this.leftActive = false;
               this.rightActive = false;
               this.slideBannerX = screenWidth;
               this.slideBannerY = screenHeight / 3;
               this.animOffset = 0;
               if (!this.gaveUp) {
                  // An endless loss pays 65%, e.g. 40 * 150 * 65 / 10000 = 39. When gaveUp is
                  // set, all seven counts are zeroed.
                  this.columnCounts[0] += this.game.hammerRewards[this.game.selectedTower - 1]
                          * this.payoutPercent * 65 / 10000;
                  this.columnCounts[1] += this.game.torchRewards[this.game.selectedTower - 1]
                          * this.payoutPercent * 65 / 10000;
                  this.columnCounts[2] += this.game.bombRewards[this.game.selectedTower - 1]
                          * this.payoutPercent * 65 / 10000;
                  this.columnCounts[3] += this.game.brickRewards[this.game.selectedTower - 1]
                          * this.payoutPercent * 65 / 10000;
                  this.columnCounts[4] += this.game.monkeyRewards[this.game.selectedTower - 1]
                          * this.payoutPercent * 65 / 10000;
                  this.columnCounts[5] += this.game.lizardRewards[this.game.selectedTower - 1]
                          * this.payoutPercent * 65 / 10000;
                  this.columnCounts[6] += this.game.mammothRewards[this.game.selectedTower - 1]
                          * this.payoutPercent * 65 / 10000;
               } else {
                  this.columnCounts[0] = 0;
                  this.columnCounts[1] = 0;
                  this.columnCounts[2] = 0;
                  this.columnCounts[3] = 0;
                  this.columnCounts[4] = 0;
                  this.columnCounts[5] = 0;
                  this.columnCounts[6] = 0;
               }

               this.playTrack(5);
               this.screenState = 64;
            }
         }
      }

      if ((this.roundWon || this.roundLost) && this.animal0State != 0 && this.animal0State != 3) {
         this.blinkToggle = 0;
         this.animal0State = 3;
      }

      // Endless difficulty stays at 1 below 100 extraMoves and is extraMoves / 50 from then on, so
      // 100 gives 2 and 175 gives 3.
      if (this.extraMoves < 100) {
         this.endlessDifficulty = 1;
      } else {
         this.endlessDifficulty = this.extraMoves / 50;
      }

      this.updateLeft();
      this.updateFlight();
      this.updateRight();
      this.updateEffect();
      this.checkPopups();
   }

    private void paintStage(Graphics graphics) {
        // The backdrop and the bottom bar use the full clip. The board and the effects narrow it,
        // so each section resets it before drawing.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawBackground(graphics, 0);
        // The board, arrows and panels are drawn 13 px higher than the rest. The matching
        // translate(0, 13) further down must run before the bottom bar is drawn, because
        // translations add up.
        graphics.translate(0, -13);

        graphics.setClip(0, 0, screenWidth, screenHeight);

        for (int col = 0; col < columnCount; col++) {
            for (int row = 0; row < Tile.rowCount; row++) {
                // Kinds 0, 2 and 3 are drawn only while blinking, and each animation frame is held
                // for two blinkPhase steps. For example, blinkPhase 5 shows frame 2.
                if ((cells[col][row].state == 0 || cells[col][row].state == 2 || cells[col][row].state == 3)
                        && blinking) {
                    cells[col][row].frame = blinkPhase / 2;
                    cells[col][row].draw(graphics);

                    if (cells[col][row].type == 64) {
                        drawCellHighlight(graphics, col, row);
                    }

                } else if (cells[col][row].state != 0 && cells[col][row].state != 2 && cells[col][row].state != 3) {
                    cells[col][row].draw(graphics);

                    if (cells[col][row].state == 10) {
                        drawFrame(graphics, cells[col][row].x + 3, cells[col][row].y + 3, 13);
                        // Keeps the position of the last kind-10 cell drawn. paintLevelWon and
                        // updateLevelWon later start the clear effect from this point.
                        effectX = cells[col][row].x;
                        effectY = cells[col][row].y;
                    }
                }
            }
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Anchor 20 is TOP|LEFT. The arrows sit at y 0 and 42, to the left of the left player and
        // to the right of the right player.
        graphics.drawImage(arrowIcon, leftPlayer.x - 9, 0, 20);
        graphics.drawImage(arrowIcon, leftPlayer.x - 9, 42, 20);
        graphics.drawImage(arrowIcon, rightPlayer.x + Tile.cellHeight + 5, 0, 20);
        graphics.drawImage(arrowIcon, rightPlayer.x + Tile.cellHeight + 5, 42, 20);

        if (leftActive) {
            leftPlayer.draw(graphics);
            if (leftPlayer.state == 10) {
                drawFrame(graphics, leftPlayer.x + 3, leftPlayer.y + 3, 13);
            }
        } else if (rightActive) {
            rightPlayer.draw(graphics);
            if (rightPlayer.state == 10) {
                drawFrame(graphics, rightPlayer.x + 3, rightPlayer.y + 3, 13);
            }
        }

        drawFlash(graphics);
        drawLevelPanel(graphics);

        paintPlayers(graphics);

        graphics.translate(0, 13);
        graphics.setClip(0, 0, screenWidth, screenHeight);

        // Anchor 36 is BOTTOM|LEFT, so the bar's bottom-left corner is at (screenWidth - 18,
        // screenHeight).
        graphics.drawImage(battleCursor, screenWidth - 18, screenHeight, 36);
        if (screenState == 63) {
            drawCounter(graphics);
        }
    }

    private void paintBattle(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawBackground(graphics, 0);
        graphics.translate(0, -13); // 顶部游戏窗口相对其他元素-13
        // 画特殊格子
        graphics.setClip(0, 0, screenWidth, screenHeight);

        for (int col = 0; col < columnCount; col++) {
            for (int row = 0; row < Tile.rowCount; row++) {
                if ((cells[col][row].state == 0 || cells[col][row].state == 2 || cells[col][row].state == 3)
                        && blinking) {
                    cells[col][row].frame = blinkPhase / 2;
                    cells[col][row].draw(graphics);

                    if (cells[col][row].type == 64) {
                        drawCellHighlight(graphics, col, row);
                    }

                } else if (cells[col][row].state != 0 && cells[col][row].state != 2 && cells[col][row].state != 3) {
                    cells[col][row].draw(graphics);
                    if (cells[col][row].state == 10) {
                        // Unlike paintStage, these overlays have no +3 offset.
                        drawFrame(graphics, cells[col][row].x, cells[col][row].y, 13);
                        effectX = cells[col][row].x;
                        effectY = cells[col][row].y;
                    } else if (cells[col][row].state > 20) {
                        switch (cells[col][row].state - 20) {
                            case 8: {
                                drawFrame(graphics, cells[col][row].x, cells[col][row].y, 2);
                                break;
                            }
                            case 9: {
                                drawFrame(graphics, cells[col][row].x, cells[col][row].y, 0);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }
            }
        }
        // 画左右箭头
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(arrowIcon, leftPlayer.x - 9, 0, 20);
        graphics.drawImage(arrowIcon, leftPlayer.x - 9, 42, 20);
        graphics.drawImage(arrowIcon, rightPlayer.x + Tile.cellHeight + 5, 0, 20);
        graphics.drawImage(arrowIcon, rightPlayer.x + Tile.cellHeight + 5, 42, 20);
        // 需左
        if (leftActive == true && hammerLeft == 0) {
            leftPlayer.draw(graphics);
            if (leftPlayer.state == 10) {
                drawFrame(graphics, leftPlayer.x, leftPlayer.y, 13);
            } else {
                switch (leftPlayer.state - 20) {
                    case 8: {
                        drawFrame(graphics, leftPlayer.x, leftPlayer.y, 2);
                        break;
                    }
                    case 9: {
                        drawFrame(graphics, leftPlayer.x, leftPlayer.y, 0);
                        break;
                    }
                    default: {
                        break;
                    }
                }

            }
        } // 需右
        else if (rightActive == true && hammerRight == 0) {
            rightPlayer.draw(graphics);
            if (rightPlayer.state == 10) {
                drawFrame(graphics, rightPlayer.x, rightPlayer.y, 13);
            } else {
                switch (rightPlayer.state - 20) {
                    case 8: {
                        drawFrame(graphics, rightPlayer.x, rightPlayer.y, 2);
                        break;
                    }
                    case 9: {
                        drawFrame(graphics, rightPlayer.x, rightPlayer.y, 0);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }

        drawBattlePanel(graphics);

        paintPlayers(graphics);

        // 左右增加消除效果
        if (hammerLeft > 0 && extraTurnsRight == 0) { // 左侧
            // The effect image is a strip of 24 px frames. The 24x24 clip together with the x
            // offset -24 * shineFrame shows a single frame. For example, shineFrame 2 draws the
            // image at x -48. The translate must be undone exactly, or every later draw is
            // shifted.
            graphics.translate(leftPlayer.x - 34, leftPlayer.y + 14); // 消除特效
            graphics.setClip(0, 0, 24, 24);
            graphics.drawImage(shineImage, 0 - 24 * shineFrame, 0, 20);
            graphics.translate(-leftPlayer.x + 34, -leftPlayer.y - 14);
        }
        if (hammerRight > 0 && extraTurnsLeft == 0) { // 右侧 ， 该右边消除
            graphics.translate(rightPlayer.x + 27, rightPlayer.y + 14); // 消除特效
            graphics.setClip(0, 0, 24, 24);
            graphics.drawImage(shineImage, 0 - 24 * shineFrame, 0, 20);
            graphics.translate(-rightPlayer.x - 27, -rightPlayer.y - 14);
        }

        // While animating is set, both pieces get the same kind-28 and kind-29 overlays as the board
        // cells.
        if (animating != 0) {
            aimMarker.draw(graphics);
            switch (aimMarker.state - 20) {
                case 8: {
                    drawFrame(graphics, aimMarker.x, aimMarker.y, 2);
                    break;
                }
                case 9: {
                    drawFrame(graphics, aimMarker.x, aimMarker.y, 0);
                    break;
                }
                default: {
                    break;
                }
            }

            nextTileLeft.draw(graphics);
            switch (nextTileLeft.state - 20) {
                case 8: {
                    drawFrame(graphics, nextTileLeft.x, nextTileLeft.y, 2);
                    break;
                }
                case 9: {
                    drawFrame(graphics, nextTileLeft.x, nextTileLeft.y, 0);
                    break;
                }
                default: {
                    break;
                }
            }
        }

        if (previewShown != 0) {
            nextTileLeft.draw(graphics);
        }

        drawFlash(graphics);

        graphics.translate(0, 13); // 底部对象要相对顶部窗口偏移13
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // 画底部游戏窗口
        graphics.drawImage(battleCursor, screenWidth - 18, screenHeight, 36); // 画底部游戏图片
    }

    private void updateLevelWon() {
        // shineFrame moves to the next frame every 3 ticks and wraps after 3 frames, so a full
        // effect loop takes 9 ticks.
        if (++shineTick >= 3) {
            shineTick = 0;
            if (++shineFrame >= 3) {
                shineFrame = 0;
            }
        }
        System.out.println("end step: " + animOffset);

        switch (animOffset) {
            case 0: {
                // The effect rises 2 px per tick. Once it reaches -20, the HUD image starts just
                // above the top edge and the panel starts 10 px past the right edge.
                effectY -= 2;

                if (effectY <= -20) {
                    effectX = screenWidth / 2 - ivoryImage.getWidth() / 2;
                    effectY = -ivoryImage.getHeight();
                    slideBannerX = screenWidth + 10;
                    slideBannerY = screenHeight / 3;
                    animOffset = 1;
                }

                break;
            }
            case 1: {
                effectY += 5;

                // The HUD drops 5 px per tick until its bottom edge reaches y 160.
                if (effectY + ivoryImage.getHeight() >= 160) {
                    animOffset = 2;
                }

                break;
            }
            case 2: {
                // The panel moves 3 px per tick. The loop keeps running after the phase changes,
                // so it can overshoot by up to 2 px. With a width of 176 it starts at 186 and
                // stops at 54, which takes 44 ticks.
                for (int i = 0; i < 3; i++) {
                    --slideBannerX;
                    if (slideBannerX < screenWidth / 2 - 33) {

                        animOffset = 3;
                    }
                }

                break;
            }
            case 3: {
                // Columns keep stepping while activeRow < 9. When no slide is in progress,
                // currentPlayer and slideStep are set to 1 to start the next step.
                if (activeRow < 9) {
                    if (!animateSlide()) {
                        moveDirection = 1;
                        slideStep = 1;
                    }
                } else {
                    if (columnCount == 5) {
                        animOffset = 8;
                    } else {
                        animOffset = 8;
                    }
                }

                break;
            }
            case 8: {
                handleInput();
                break;
            }
            case 14: {
                // 保存战绩
                frameTicks = 0;
                game.menuState = 0;
                releaseImagesForState(51);
                loadImagesForState(5);
                screenState = 2;
                nextState = 5;
                // The record is saved after the image swap and the change to state 2.
                saveClearRecord(columnCounts, totalScore, minutes, seconds, true);
                break;
            }
        }
    }

    private void paintLevelWon(Graphics graphics) {
        drawBackground(graphics, 0);
        graphics.translate(0, -13); // 顶部游戏窗口相对其他元素-13
        // 画方块
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int col = 0; col < columnCount; col++) {
            for (int row = 0; row < Tile.rowCount; row++) {
                if (cells[col][row].state == 0 && blinking) {
                    cells[col][row].frame = blinkPhase / 2;
                    cells[col][row].draw(graphics);

                } else if (cells[col][row].state != 0) {
                    cells[col][row].draw(graphics);
                }
            }
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(arrowIcon, leftPlayer.x - 9, 0, 20);
        graphics.drawImage(arrowIcon, leftPlayer.x - 9, 42, 20);
        graphics.drawImage(arrowIcon, rightPlayer.x + Tile.cellHeight + 5, 0, 20);
        graphics.drawImage(arrowIcon, rightPlayer.x + Tile.cellHeight + 5, 42, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (animOffset == 0) {
            drawFrame(graphics, effectX, effectY, 13);
        }
        // 画游戏窗口顶部
        drawLevelPanel(graphics);
        // 画特效，展开效果
        switch (animOffset) {
            case 0: {
                graphics.translate(effectX - 6, effectY - 6); // 消除特效
                graphics.setClip(0, 0, 24, 24);
                graphics.drawImage(shineImage, 0 - 24 * shineFrame, 0, 20);
                graphics.translate(-effectX + 6, -effectY + 6);
                paintPlayers(graphics);
                break;
            }
            case 1: {
                paintPlayers(graphics);
                break;
            }
            case 2: {
                paintPlayers(graphics);
                graphics.translate(slideBannerX, slideBannerY);
                drawCommandPiece(graphics, 8);
                graphics.translate(-slideBannerX, -slideBannerY);
                break;
            }
            case 3: {
                paintPlayers(graphics);
                break;
            }
            case 6: {
                graphics.translate(slideBannerX, slideBannerY);
                drawCommandPiece(graphics, 8);
                graphics.translate(-slideBannerX, -slideBannerY);
                break;
            }
            case 8: { // 结果面板
                drawScoreboard(graphics);
                break;
            }
        }
        graphics.translate(0, 13); // 底部对象要相对顶部窗口偏移13
    }

    private void updateChapterPlay() {
        // The board stages below are exclusive per tick: falling, then refilling, then matching. A
        // later stage runs only when every earlier one reports nothing to do. Whenever the board
        // changes, aiTargetRow is cleared so the auto player picks its target again.
        checkPauseKey();

        ++barFlashTick;
        if (barFlashTick > 10) {
            barFlashTick = 0;
            ++barFlash;
            if (barFlash > 1) {
                barFlash = 0;
            }
        }
        updateShots();
        slideAimMarker();
        if (hammerLeft > 0 || hammerRight > 0) {
            ++shineTick;
            if (shineTick >= 3) {
                shineTick = 0;
                ++shineFrame;
                if (shineFrame >= 3) {
                    shineFrame = 0;
                }
            }
        }

        if (tickClearBlink()) {
            aiTargetRow = 0;
        } else if (fillEmptyCells()) {
            aiTargetRow = 0;
        } else if (findMatches()) {
            // 追加连击数
            ++chainMatches;
            // currentPlayer decides which side's chain counter grows: 1 adds to shotsAtLeft, 0 adds to
            // shotsAtRight.
            if (currentPlayer == 1) {
                ++shotsAtLeft;
            } else if (currentPlayer == 0) {
                ++shotsAtRight;
            }

            resolveMatches();
        } else if (chainMatches >= 2) {
            chainMatches = 0;
            clearCount = 0;
            chainCount = 0;
            aiTargetRow = 0;
        } else if (!dropCopiedPiece() && !dropNewPiece() && !updateFlash()) {
            // Control returns only when nothing is sliding or dropping and the four counters
            // shotsAtLeft, shotAFlying, shotsAtRight and shotBFlying are all 0. idleTicks counts the ticks in a
            // row that pass this check, and it resets to 0 on any busy tick.
            if (!animateSlide() && !updateDrop() && shotsAtLeft == 0 && shotAFlying == 0 && shotsAtRight == 0
                    && shotBFlying == 0) {
                chainMatches = 0;
                clearCount = 0;
                chainCount = 0;
                ++idleTicks;

                if (leftActive && !roundWon && !roundLost) {
                    // 玩家操作
                    handleInput();
                } else if (rightActive && !roundWon && !roundLost) {
                    // 角色自动操作，朝目标列移动
                    if (aiTargetRow != 0 || cellsFilling || blinking) {
                        if (activeRow < aiTargetRow && extraTurnsLeft == 0) {
                            if (!animateSlide()) {
                                moveDirection = 1;
                                slideStep = 1;
                            }

                        } else if (activeRow > aiTargetRow && extraTurnsLeft == 0) {
                            if (!animateSlide()) {
                                moveDirection = 0;
                                slideStep = 1;
                            }

                        } else {
                            aiTargetRow = 0;
                            dropStep = 1;
                        }
                    } else {
                        aiTargetRow = chooseBestRow();
                    }
                }
            } else {
                idleTicks = 0;
            }

            if (roundWon) {
                leftActive = false;
                rightActive = false;
                animOffset = 0;
                slideBannerX = screenWidth;
                slideBannerY = screenHeight / 3;
                playTrack(4);
                // selectedTower is 1-based and payoutPercent works as a percentage. The multiplication
                // happens before the division, so only the final result is truncated. For example,
                // a reward of 40 with payoutPercent 150 adds 60. The product must stay within int range.
                columnCounts[0] += game.hammerRewards[game.selectedTower - 1] * payoutPercent / 100;
                columnCounts[1] += game.torchRewards[game.selectedTower - 1] * payoutPercent / 100;
                columnCounts[2] += game.bombRewards[game.selectedTower - 1] * payoutPercent / 100;
                columnCounts[3] += game.brickRewards[game.selectedTower - 1] * payoutPercent / 100;
                columnCounts[4] += game.monkeyRewards[game.selectedTower - 1] * payoutPercent / 100;
                columnCounts[5] += game.lizardRewards[game.selectedTower - 1] * payoutPercent / 100;
                columnCounts[6] += game.mammothRewards[game.selectedTower - 1] * payoutPercent / 100;
                screenState = 56;
                frameTicks = 0;
            }

            // This block runs after the roundWon block. If both flags are set in the same
            // tick, its playTrack and screenState 57 are the ones that take effect.
            if (roundLost) {
                leftActive = false;
                rightActive = false;
                slideBannerX = screenWidth;
                slideBannerY = screenHeight / 3;
                animOffset = 0;
                if (!gaveUp) {
                    // Here the reward is scaled by 75 percent on top of payoutPercent. For example, a
                    // reward of 40 with payoutPercent 150 gives 40 * 75 * 150 / 10000 = 45. When
                    // gaveUp is set, all totals are zeroed instead.
                    columnCounts[0] += game.hammerRewards[game.selectedTower - 1] * 75 * payoutPercent / 10000;
                    columnCounts[1] += game.torchRewards[game.selectedTower - 1] * 75 * payoutPercent / 10000;
                    columnCounts[2] += game.bombRewards[game.selectedTower - 1] * 75 * payoutPercent / 10000;
                    columnCounts[3] += game.brickRewards[game.selectedTower - 1] * 75 * payoutPercent / 10000;
                    columnCounts[4] += game.monkeyRewards[game.selectedTower - 1] * 75 * payoutPercent / 10000;
                    columnCounts[5] += game.lizardRewards[game.selectedTower - 1] * 75 * payoutPercent / 10000;
                    columnCounts[6] += game.mammothRewards[game.selectedTower - 1] * 75 * payoutPercent / 10000;
                } else {
                    columnCounts[0] = 0;
                    columnCounts[1] = 0;
                    columnCounts[2] = 0;
                    columnCounts[3] = 0;
                    columnCounts[4] = 0;
                    columnCounts[5] = 0;
                    columnCounts[6] = 0;
                }
                playTrack(5);
                screenState = 57;
            }

        }

        checkPopups();

    }

    /**
     * Same board pipeline as updateChapterPlay, except that input is always taken from handleInput
     * and there is no auto player. Either ending zeroes all seven totals.
     */
    private void updateDuelPlay() {
        checkPauseKey();

        ++barFlashTick;
        if (barFlashTick > 10) {
            barFlashTick = 0;
            ++barFlash;
            if (barFlash > 1) {
                barFlash = 0;
            }
        }
        updateShots();
        slideAimMarker();
        if (hammerLeft > 0 || hammerRight > 0) {
            ++shineTick;
            if (shineTick >= 3) {
                shineTick = 0;
                ++shineFrame;
                if (shineFrame >= 3) {
                    shineFrame = 0;
                }
            }
        }

        if (tickClearBlink()) {
            aiTargetRow = 0;
        } else if (fillEmptyCells()) {
            aiTargetRow = 0;
        } else if (findMatches()) {
            // 追加连击数
            ++chainMatches;
            if (currentPlayer == 1) {
                ++shotsAtLeft;
            } else if (currentPlayer == 0) {
                ++shotsAtRight;
            }

            resolveMatches();
        } else if (chainMatches >= 2) {
            chainMatches = 0;
            clearCount = 0;
            chainCount = 0;
            aiTargetRow = 0;
        } else if (!dropCopiedPiece() && !dropNewPiece() && !updateFlash()) {
            if (!animateSlide() && !updateDrop() && shotsAtLeft == 0 && shotAFlying == 0 && shotsAtRight == 0
                    && shotBFlying == 0) {
                chainMatches = 0;
                clearCount = 0;
                chainCount = 0;
                ++idleTicks;
                handleInput();
            } else {
                idleTicks = 0;
            }

            if (roundWon) {
                leftActive = false;
                rightActive = false;
                animOffset = 0;
                slideBannerX = screenWidth;
                slideBannerY = screenHeight / 3;
                playTrack(4);
                columnCounts[0] = 0;
                columnCounts[1] = 0;
                columnCounts[2] = 0;
                columnCounts[3] = 0;
                columnCounts[4] = 0;
                columnCounts[5] = 0;
                columnCounts[6] = 0;
                // Screen state 60 makes paintBattleWon draw command piece 0 with piece 9 beside
                // it.
                stageCleared = true;
                screenState = 60;
                frameTicks = 0;
            }

            if (roundLost) {
                leftActive = false;
                rightActive = false;
                slideBannerX = screenWidth;
                slideBannerY = screenHeight / 3;
                animOffset = 0;
                columnCounts[0] = 0;
                columnCounts[1] = 0;
                columnCounts[2] = 0;
                columnCounts[3] = 0;
                columnCounts[4] = 0;
                columnCounts[5] = 0;
                columnCounts[6] = 0;
                if (!gaveUp) {
                    playTrack(4);
                } else {
                    playTrack(5);
                }
                screenState = 61;
            }

        }

        checkPopups();

    }

    private void updateChapterWon() {
        ++shineTick;
        if (shineTick >= 3) {
            shineTick = 0;
            ++shineFrame;
            if (shineFrame >= 3) {
                shineFrame = 0;
            }
        }
        switch (animOffset) {
            case 0: {
                // The panel slides in 3 px per tick toward screenWidth / 2 - 33. When it arrives,
                // the HUD is placed just above the screen.
                for (int i = 0; i < 3; i++) {
                    slideBannerX--;
                    if (slideBannerX <= screenWidth / 2 - 33) {
                        effectX = screenWidth / 2 - ivoryImage.getWidth() / 2;
                        effectY = -ivoryImage.getHeight();

                        animOffset = 1;
                    }
                }
                break;
            }
            case 1: {
                if (activeRow < 9) {
                    if (!animateSlide()) {
                        moveDirection = 1;
                        slideStep = 1;
                    }
                } else {
                    animOffset = 14;
                }

                break;
            }
            case 11: {
                for (int i = 0; i < 3; i++) {
                    slideBannerX--;
                    // The return stops the loop right after the state change, so finishStage runs
                    // only once.
                    if (slideBannerX <= -120) {
                        frameTicks = 0;
                        game.menuState = 0;
                        releaseImagesForState(55);
                        loadImagesForState(5);
                        screenState = 2;
                        nextState = 5;
                        finishStage(columnCounts, health, minutes, seconds, true);
                        return;
                    }
                }

                break;
            }
            case 14: {
                handleInput();
                break;
            }
        }
    }

    // 关卡结束动画触发
    private void updateDuelWon() {
        ++shineTick;
        if (shineTick >= 3) {
            shineTick = 0;
            ++shineFrame;
            if (shineFrame >= 3) {
                shineFrame = 0;
            }
        }
        switch (animOffset) {
            case 0: {
                for (int i = 0; i < 3; i++) {
                    slideBannerX--;
                    // This target is 3 px further left than in updateChapterWon.
                    if (slideBannerX <= screenWidth / 2 - 36) {
                        effectX = screenWidth / 2 - ivoryImage.getWidth() / 2;
                        effectY = -ivoryImage.getHeight();

                        animOffset = 1;
                    }
                }
                break;
            }
            case 1: {
                if (activeRow < 9) {
                    if (!animateSlide()) {
                        moveDirection = 1;
                        slideStep = 1;
                    }
                } else {
                    animOffset = 11;
                }

                break;
            }
            case 11: {
                // The panel slides out 1 px per tick. Until it is off screen, control falls
                // through to case 14, so input is still handled during the slide.
                if (--slideBannerX <= -120) {
                    frameTicks = 0;
                    game.menuState = 0;
                    releaseImagesForState(59);
                    loadImagesForState(5);
                    screenState = 2;
                    nextState = 5;
                    saveAndSelectVersus();
                    return;
                }
                // 未移出时继续处理输入
            }
            case 14: {
                handleInput();
                break;
            }
        }
    }

    private void drawBackground(Graphics g, int y) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // Anchor 24 is TOP|RIGHT, so the image fills the left half ending at the center line. The
        // mirrored copy (transform 2) uses TOP|LEFT from the same x and fills the right half. With
        // a width of 176 the seam is at x 88.
        g.drawImage(backdrop, screenWidth / 2, y, 24);
        g.drawRegion(backdrop, 0, 0, backdrop.getWidth(), backdrop.getHeight(), 2, screenWidth / 2, y,
                20);
    }

    private void paintBattleWon(Graphics graphics) {
        drawBackground(graphics, 0);
        graphics.translate(0, -13); // 顶部游戏窗口相对其他元素-13
        // 画方块
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int col = 0; col < columnCount; col++) {
            for (int row = 0; row < Tile.rowCount; row++) {
                if (cells[col][row].state == 0 && blinking) {
                    cells[col][row].frame = blinkPhase / 2;
                    cells[col][row].draw(graphics);

                } else if (cells[col][row].state != 0) {
                    cells[col][row].draw(graphics);
                }
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(arrowIcon, leftPlayer.x - 9, 0, 20);
        graphics.drawImage(arrowIcon, leftPlayer.x - 9, 42, 20);
        graphics.drawImage(arrowIcon, rightPlayer.x + Tile.cellHeight + 5, 0, 20);
        graphics.drawImage(arrowIcon, rightPlayer.x + Tile.cellHeight + 5, 42, 20);
        //画底部
        drawBattlePanel(graphics);
        // For any step other than 0, the panel is drawn before the players and so appears under
        // them. In step 0 it is drawn again after paintPlayers and appears on top.
        if (animOffset != 0) {
            if (screenState == 60) {
                graphics.translate(slideBannerX, slideBannerY);
                drawCommandPiece(graphics, 0);
                graphics.translate(-slideBannerX, -slideBannerY);
                // Piece 9 is drawn 40 px right of and 2 px above piece 0. Each translate is undone
                // right away.
                graphics.translate(40 + slideBannerX, slideBannerY - 2);
                drawCommandPiece(graphics, 9);
                graphics.translate(-40 - slideBannerX, -slideBannerY + 2);
            } else {
                graphics.translate(slideBannerX, slideBannerY);
                drawCommandPiece(graphics, 6);
                graphics.translate(-slideBannerX, -slideBannerY);
            }
        }

        switch (animOffset) {
            case 0: {
                paintPlayers(graphics);
                if (screenState == 60) {
                    graphics.translate(slideBannerX, slideBannerY);
                    drawCommandPiece(graphics, 0);
                    graphics.translate(-slideBannerX, -slideBannerY);
                    graphics.translate(40 + slideBannerX, slideBannerY - 2);
                    drawCommandPiece(graphics, 9);
                    graphics.translate(-40 - slideBannerX, -slideBannerY + 2);
                } else {
                    graphics.translate(slideBannerX, slideBannerY);
                    drawCommandPiece(graphics, 6);
                    graphics.translate(-slideBannerX, -slideBannerY);
                }
                break;
            }
            case 1: {
                paintPlayers(graphics);
                break;
            }
            case 14: { // 结果面板
                drawScoreboard(graphics);
                break;
            }
        }

        graphics.translate(0, 13); // 底部对象要相对顶部窗口偏移13
    }

    private void updateLevelLost() {

        switch (animOffset) {
            case 0: {
                // Here the panel moves 2 px per tick toward screenWidth / 2 - 27, which is 61 for
                // a width of 176.
                for (int i = 0; i < 2; i++) {
                    slideBannerX--;
                    if (slideBannerX <= screenWidth / 2 - 27) {
                        animOffset = 1;
                    }
                }
                break;
            }
            case 1: {
                if (activeRow < 9) {
                    if (!animateSlide()) {
                        moveDirection = 1;
                        slideStep = 1;
                    }
                } else {
                    animOffset = 5;// 等待
                }

                break;
            }
            case 3: {
                // Once the panel is 100 px off the left edge, the next tick saves the data.
                if (--slideBannerX <= -100) {
                    animOffset = 6;
                    return;
                }
                break;
            }
            case 5: {
                // 等待
                handleInput();
                break;
            }
            case 6: { //保存数据
                confirmChoice = 0;
                confirmKind = 53;
                screenState = 71;
                // The totals are added before the game is serialized so that they are included in
                // the record. saveEnabled is cleared before the write.
                addTotals(columnCounts);
                saveEnabled = false;
                writeRecord("gamedata", serializeGame(), 1);
                break;
            }
        }

    }

    private void updateEndlessLost() {

        switch (animOffset) {
            case 0: {
                for (int i = 0; i < 2; i++) {
                    slideBannerX--;
                    if (slideBannerX <= screenWidth / 2 - 27) {
                        animOffset = 1;
                    }
                }
                break;
            }
            case 1: {
                if (activeRow < 9) {
                    if (!animateSlide()) {
                        moveDirection = 1;
                        slideStep = 1;
                    }
                } else {
                    animOffset = 5;// 等待
                }

                break;
            }
            case 3: {
                if (--slideBannerX <= -100) {
                    animOffset = 6;
                    return;
                }
                break;
            }
            case 5: {
                // 等待
                handleInput();
                break;
            }
            case 6: { //保存数据
                confirmChoice = 0;
                confirmKind = 64;
                // screenState is changed before the try block. Any exception ends the save without
                // a message, the steps after the failing one do not run, and the state stays 71.
                screenState = 71;
                try {
                    addTotals(columnCounts);
                    // Stores the best result for the current board width, with 3 to 5 columns
                    // mapped to 0 to 2.
                    insertBest(columnCount - 3, totalScore);
                    saveEnabled = false;
                    writeRecord("gamedata", serializeGame(), 1);
                    writeRecord("option", serializeOptions(), 1);
                    return;
                } catch (Exception ex) {
                }
                break;
            }
        }

    }

    private void paintLevelLost(Graphics graphics) {
        drawBackground(graphics, 0);
        // The board is drawn 13 pixels higher. Every translate is undone, so the origin is back at
        // 0 on return.
        graphics.translate(0, -13);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int columns = columnCount;
        for (int col = 0; col < columns; col++) {
            for (int row = 0; row < Tile.rowCount; row++) {
                // Empty tiles are drawn only while blinking, using the clearing frame blinkPhase /
                // 2.
                if (cells[col][row].state == 0 && blinking) {
                    cells[col][row].frame = blinkPhase / 2;
                    cells[col][row].draw(graphics);
                } else if (cells[col][row].state != 0) {
                    cells[col][row].draw(graphics);
                }
            }

        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(arrowIcon, leftPlayer.x - 9, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(arrowIcon, leftPlayer.x - 9, 42, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(arrowIcon, rightPlayer.x + Tile.cellHeight + 5, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(arrowIcon, rightPlayer.x + Tile.cellHeight + 5, 42, Graphics.TOP | Graphics.LEFT);
        drawLevelPanel(graphics);
        // The counter is drawn in unshifted coordinates.
        graphics.translate(0, 13);
        if (screenState == 64) {
            drawCounter(graphics);
        }
        graphics.translate(0, -13);

        switch (animOffset) {
            case 0://滑开
                paintPlayers(graphics);
                graphics.translate(slideBannerX, slideBannerY);
                drawCommandPiece(graphics, 5);
                graphics.translate(-slideBannerX, -slideBannerY);
                break;
            case 1://显示用户
                paintPlayers(graphics);
                break;
            case 3://滑开
                graphics.translate(slideBannerX, slideBannerY);
                drawCommandPiece(graphics, 5);
                graphics.translate(-slideBannerX, -slideBannerY);
                break;
            case 5:
                drawScoreboard(graphics);
                break;
        }

        graphics.translate(0, 13);
    }

    private void drawCounter(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(levelImage, 6, screenHeight - 47 - 9, Graphics.TOP | Graphics.LEFT);
        // This shows endlessDifficulty as two digits, e.g. 7 is drawn as 0 and 7.
        paintBigDigit(graphics, 9, screenHeight - 25 - 9, endlessDifficulty / 10, Graphics.TOP | Graphics.LEFT);
        paintBigDigit(graphics, 24, screenHeight - 25 - 9, endlessDifficulty % 10, Graphics.TOP | Graphics.LEFT);
    }

    private void updateChapterLost() {
        switch (animOffset) {
            case 0: //显示玩家
                // The panel slides 3 pixels per tick. With a width of 176 it stops at 61 or below.
                // The decrements still run for the rest of the tick after the threshold is passed.
                for (int i = 0; i < 3; i++) {
                    slideBannerX--;
                    if (slideBannerX <= screenWidth / 2 - 27) {
                        animOffset = 1;
                    }
                }
                break;
            case 1: //等待输入

                // The scene stays in this stage while activeRow < 9. A true result from
                // animateSlide leaves moveDirection and slideStep unchanged for this tick.
                if (activeRow < 9) {
                    if (animateSlide()) {
                        break;
                    }
                    moveDirection = 1;
                    slideStep = 1;
                } else {
                    animOffset = 6;
                }
                break;
            case 5: //移出
                // The panel slides out 1 pixel per tick. At -120 the result is stored and the
                // screen changes to 71.
                slideBannerX--;
                if (slideBannerX <= -120) {
                    confirmChoice = 0;
                    confirmKind = 57;
                    screenState = 71;
                    // Totals are added before serializeGame runs.
                    addTotals(columnCounts);
                    saveEnabled = false;
                    writeRecord("gamedata", serializeGame(), 1);
                }
                break;

            case 6://滑开
                handleInput();
        }
    }

    private void updateDuelLost() {
        switch (animOffset) {
            case 0: //显示玩家
                int bannerWidth = 0;
                if (gaveUp) {
                    bannerWidth = 72;
                } else {
                    bannerWidth = 66;
                }
                for (int i = 0; i < 3; i++) {
                    slideBannerX--;
                    // With a width of 176 the stop point is 52 when gaveUp is set (bannerWidth 72) and
                    // 55 otherwise.
                    if (slideBannerX <= screenWidth / 2 - bannerWidth / 2 + 2 - 4 + 2) {
                        animOffset = 1;
                    }
                }
                break;
            case 1: //等待输入

                if (activeRow < 9) {
                    if (animateSlide()) {
                        break;
                    }
                    moveDirection = 1;
                    slideStep = 1;
                } else {
                    animOffset = 5;
                }
                break;
            case 5: //移出
                slideBannerX--;
                if (slideBannerX <= -120) {
                    frameTicks = 0;
                    game.menuState = 0;
                    {
                        // Releasing before loading keeps both image sets from being held at once.
                        releaseImagesForState(59);
                        loadImagesForState(5);
                    }
                    screenState = 2;
                    nextState = 5;
                    saveAndSelectVersus();
                }
                break;

            case 6://滑开
                handleInput();
        }
    }

    private void paintBattleLost(Graphics graphics) {
        drawBackground(graphics, 0);
        graphics.translate(0, -13);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int col = 0; col < columnCount; col++) {
            for (int row = 0; row < Tile.rowCount; row++) {
                if (cells[col][row].state == 0 && blinking) {
                    cells[col][row].frame = blinkPhase / 2;
                    cells[col][row].draw(graphics);
                } else if (cells[col][row].state != 0) {
                    cells[col][row].draw(graphics);
                }
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(arrowIcon, leftPlayer.x - 9, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(arrowIcon, leftPlayer.x - 9, 42, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(arrowIcon, rightPlayer.x + Tile.cellHeight + 5, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(arrowIcon, rightPlayer.x + Tile.cellHeight + 5, 42, Graphics.TOP | Graphics.LEFT);
        drawBattlePanel(graphics);
        if (animOffset != 0) {
            // In state 61 without gaveUp, piece 1 and piece 9 are drawn instead of
            // piece 5. Piece 9 sits 40 pixels right of and 2 pixels above piece 1.
            if (screenState == 61 && !gaveUp) {
                graphics.translate(slideBannerX, slideBannerY);
                drawCommandPiece(graphics, 1);
                graphics.translate(-slideBannerX, -slideBannerY);
                graphics.translate(slideBannerX + 40, slideBannerY - 2);
                drawCommandPiece(graphics, 9);
                graphics.translate(-(slideBannerX + 40), -(slideBannerY - 2));
            } else {
                graphics.translate(slideBannerX, slideBannerY);
                drawCommandPiece(graphics, 5); //标题
                graphics.translate(-slideBannerX, -slideBannerY);
            }
        }

        switch (animOffset) {
            case 0: //显示玩家
                paintPlayers(graphics);
                if (screenState == 61) {
                    if (!gaveUp) {
                        graphics.translate(slideBannerX, slideBannerY);
                        drawCommandPiece(graphics, 1);
                        graphics.translate(-slideBannerX, -slideBannerY);

                        graphics.translate(slideBannerX + 40, slideBannerY - 2);
                        drawCommandPiece(graphics, 9);
                        graphics.translate(-(slideBannerX + 40), -(slideBannerY - 2));
                    } else {
                        graphics.translate(slideBannerX, slideBannerY);
                        drawCommandPiece(graphics, 5); //标题
                        graphics.translate(-slideBannerX, -slideBannerY);
                    }
                } else {
                    graphics.translate(slideBannerX, slideBannerY);
                    drawCommandPiece(graphics, 5); //标题
                    graphics.translate(-slideBannerX, -slideBannerY);
                }
                break;
            case 1: //显示用户
                paintPlayers(graphics);
                break;

            case 6:
                drawScoreboard(graphics);
                break;
        }

        graphics.translate(0, 13);
    }

    /**
     * itemIcons is a 5 × 3 grid of equal frames, and cellIndex picks one of them. For example, 7
     * is column 2, row 1. The clip shows only that frame.
     */
    private void drawFrame(Graphics graphics, int x, int y, int cellIndex) {
        graphics.setClip(x, y, itemIcons.getWidth() / 5, itemIcons.getHeight() / 3);
        graphics.drawImage(itemIcons, x - (cellIndex % 5) * itemIcons.getWidth() / 5, y - (cellIndex / 5) * itemIcons.getHeight() / 3, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private void clearAdjacent(int col, int row) {
        // Only a 64 tile clears its four neighbours. The neighbours get applyCellEffect and state
        // 0 but no clearAdjacent call, so the clearing does not spread further. The row > 2 check
        // keeps rows 0 and 1 untouched.
        if (col > 0 && cells[col][row].type == 64) {
            applyCellEffect(col - 1, row);
            if (cells[col - 1][row].state == 10) {
                roundWon = true;
            }
            cells[col - 1][row].state = 0;
        }
        if (col < columnCount - 1 && cells[col][row].type == 64) {
            applyCellEffect(col + 1, row);
            if (cells[col + 1][row].state == 10) {
                roundWon = true;
            }
            cells[col + 1][row].state = 0;
        }
        if (row > 2 && cells[col][row].type == 64) {
            applyCellEffect(col, row - 1);
            if (cells[col][row - 1].state == 10) {
                roundWon = true;
            }
            cells[col][row - 1].state = 0;
        }
        if (row < Tile.rowCount - 1 && cells[col][row].type == 64) {
            applyCellEffect(col, row + 1);
            if (cells[col][row + 1].state == 10) {
                roundWon = true;
            }
            cells[col][row + 1].state = 0;
        }
    }

    //解决三个方格连在一起的模块
    private void resolveMatches() {
        // Cells are indexed [column][row]. Rows 0 and 1 never take part in a match. The vertical
        // check below needs row > 2, so its upper tile is at least row 2.
        int rows = Tile.rowCount;
        clearCount = 0;

        scoreRuns();

        // clearedMask must start at 0 because the match pass ORs into it.
        for (int col = 0; col < columnCount; col++) {
            for (int row = 2; row < rows; row++) {
                cells[col][row].clearedMask = 0;
            }
        }
        int[] colourMatches = {
            0, 0, 0, 0, 0, 0
        };

        for (int col = 0; col < columnCount; col++) {
            for (int row = 2; row < rows; row++) {
                if (col > 0 && col < columnCount - 1 && (cells[col - 1][row].type & cells[col][row].type & cells[col + 1][row].type) != 0) {

                    // State 10 in any of the three tiles sets effectY and roundWon before the
                    // tiles are cleared.
                    if (cells[col - 1][row].state == 10 || cells[col][row].state == 10 || cells[col + 1][row].state == 10) {

                        effectY = 100;

                        roundWon = true;
                    }

                    applyCellEffect(col - 1, row);
                    applyCellEffect(col, row);
                    applyCellEffect(col + 1, row);

                    // shared keeps only the colour bits all three tiles share. Type 63 holds all six
                    // colour bits, so it matches any colour. For example, types 6, 2 and 63 give
                    // shared = 2.
                    int shared = cells[col - 1][row].type & cells[col][row].type & cells[col + 1][row].type;
                    //是否是第一个
                    if (cells[col - 1][row].type == shared || cells[col - 1][row].type == 63 || cells[col - 1][row].type == 64) {
                        clearAdjacent(col - 1, row);
                        if (cells[col - 1][row].type == 63) {
                            cells[col - 1][row].clearedMask = shared;
                        }
                        cells[col - 1][row].state = 0;
                    } else {
                        // State 2 or 3 records whether the matched bits are worth more or less
                        // than the bits left. For example, type 6 matched on 2 leaves 4, so the
                        // state becomes 3 and clearedMask gains 2. tickClearBlink then turns the type
                        // into 4.
                        if (shared > cells[col - 1][row].type - shared) {
                            cells[col - 1][row].state = 2;
                        } else if (shared < cells[col - 1][row].type - shared) {
                            cells[col - 1][row].state = 3;
                        }
                        cells[col - 1][row].clearedMask |= shared;
                    }

                    //是否是第二个
                    if (cells[col][row].type == shared || cells[col][row].type == 63 || cells[col][row].type == 64) {
                        clearAdjacent(col, row);
                        if (cells[col][row].type == 63) {
                            cells[col][row].clearedMask = shared;
                        }
                        cells[col][row].state = 0;
                    } else {
                        if (shared > cells[col][row].type - shared) {
                            cells[col][row].state = 2;
                        } else if (shared < cells[col][row].type - shared) {
                            cells[col][row].state = 3;
                        }
                        cells[col][row].clearedMask |= shared;
                    }

                    //是否是第三个
                    if (cells[col + 1][row].type == shared || cells[col + 1][row].type == 63 || cells[col + 1][row].type == 64) {
                        clearAdjacent(col + 1, row);
                        if (cells[col + 1][row].type == 63) {
                            cells[col + 1][row].clearedMask = shared;
                        }
                        cells[col + 1][row].state = 0;
                    } else {
                        if (shared > cells[col + 1][row].type - shared) {
                            cells[col + 1][row].state = 2;
                        } else if (shared < cells[col + 1][row].type - shared) {
                            cells[col + 1][row].state = 3;
                        }
                        cells[col + 1][row].clearedMask |= shared;
                    }

                    treasureProgress += 3;

                    chainCount += 3;

                    extraMoves += 3;
                    // treasureProgress never goes above treasureGoal.
                    if (treasureProgress >= treasureGoal) {
                        treasureProgress = treasureGoal;
                    }

                    // Horizontal matches set their slot to 1, while vertical matches add to it. A
                    // slot stays at 1 after repeated horizontal matches, but passes 1 once a
                    // vertical match hits the same colour. colorCount later counts only slots
                    // equal to 1.
                    switch (cells[col][row].type) {
                        case 1:
                            colourMatches[0] = 1;
                            break;
                        case 2:
                            colourMatches[1] = 1;
                            break;
                        case 4:
                            colourMatches[2] = 1;
                            break;
                        case 8:
                            colourMatches[3] = 1;
                            break;
                        case 16:
                            colourMatches[4] = 1;
                            break;
                        case 32:
                            colourMatches[5] = 1;
                            break;
                    }

                    // animal2Cell and animal1Cell hold [column, row]. Clearing the tile under one of
                    // them ends that effect: animal2State moves from 1 to 3, and animal1State moves from any
                    // active value to 4.
                    if (cells[animal2Cell[0]][animal2Cell[1]].state == 0 && animal2State == 1) {
                        animal2Moves = 0;
                        animal2State = 3;
                    }

                    if (cells[animal1Cell[0]][animal1Cell[1]].state == 0 && animal1State != 0 && animal1State != 4) {
                        animal1Moves = 0;
                        animal1State = 4;
                    }
                    blinking = true;
                }
                if (row > 2 && row < rows - 1 && (cells[col][row - 1].type & cells[col][row].type & cells[col][row + 1].type) != 0) {
                    if (cells[col][row - 1].state == 10 || cells[col][row].state == 10 || cells[col][row + 1].state == 10) {
                        effectY = 100;
                        roundWon = true;
                    }
                    applyCellEffect(col, row - 1);
                    applyCellEffect(col, row);
                    applyCellEffect(col, row + 1);

                    int shared = cells[col][row - 1].type & cells[col][row].type & cells[col][row + 1].type;

                    if (cells[col][row - 1].type == shared || cells[col][row - 1].type == 63 || cells[col][row - 1].type == 64) {
                        clearAdjacent(col, row - 1);
                        if (cells[col][row - 1].type == 63) {
                            cells[col][row - 1].clearedMask = shared;
                        }
                        cells[col][row - 1].state = 0;
                    } else {
                        if (shared > cells[col][row - 1].type - shared) {
                            cells[col][row - 1].state = 2;
                        } else if (shared < cells[col][row - 1].type - shared) {
                            cells[col][row - 1].state = 3;
                        }
                        cells[col][row - 1].clearedMask |= shared;
                    }

                    if (cells[col][row].type == shared || cells[col][row].type == 63 || cells[col][row].type == 64) {
                        clearAdjacent(col, row);
                        if (cells[col][row].type == 63) {
                            cells[col][row].clearedMask = shared;
                        }
                        cells[col][row].state = 0;
                    } else {
                        if (shared > cells[col][row].type - shared) {
                            cells[col][row].state = 2;
                        } else if (shared < cells[col][row].type - shared) {
                            cells[col][row].state = 3;
                        }
                        cells[col][row].clearedMask |= shared;
                    }

                    if (cells[col][row + 1].type == shared || cells[col][row + 1].type == 63 || cells[col][row + 1].type == 64) {
                        clearAdjacent(col, row + 1);
                        if (cells[col][row + 1].type == 63) {
                            cells[col][row + 1].clearedMask = shared;
                        }
                        cells[col][row + 1].state = 0;
                    } else {
                        if (shared > cells[col][row + 1].type - shared) {
                            cells[col][row + 1].state = 2;
                        } else if (shared < cells[col][row + 1].type - shared) {
                            cells[col][row + 1].state = 3;
                        }
                        cells[col][row + 1].clearedMask |= shared;
                    }

                    treasureProgress += 3;
                    chainCount += 3;

                    extraMoves += 3;
                    if (treasureProgress >= treasureGoal) {
                        treasureProgress = treasureGoal;
                    }

                    switch (cells[col][row].type) {
                        case 2:
                            colourMatches[1]++;
                            break;
                        case 4:
                            colourMatches[2]++;
                            break;
                        case 8:
                            colourMatches[3]++;
                            break;
                        case 16:
                            colourMatches[4]++;
                            break;
                        case 32:
                            colourMatches[5]++;
                            break;
                        case 1:
                            colourMatches[0]++;
                            break;
                    }

                    if (cells[animal2Cell[0]][animal2Cell[1]].state == 0 && animal2State == 1) {
                        animal2Moves = 0;
                        animal2State = 3;
                    }

                    if (cells[animal1Cell[0]][animal1Cell[1]].state == 0 && animal1State != 0 && animal1State != 4) {
                        animal1Moves = 0;
                        animal1State = 4;
                    }
                    blinking = true;
                }
            }
        }

        // A cleared 63 tile takes on the bits it was matched on. A tile whose accumulated
        // clearedMask covers its whole type clears outright, e.g. type 6 matched on 2 across and
        // on 4 down.
        for (int col = 0; col < columnCount; col++) {
            for (int row = 2; row < rows; row++) {
                if (cells[col][row].type == 63 && cells[col][row].state == 0) {
                    cells[col][row].type = cells[col][row].clearedMask;
                    cells[col][row].clearedMask = 0;
                }
                if (cells[col][row].type == cells[col][row].clearedMask) {
                    cells[col][row].state = 0;
                }
            }
        }

        // count the colors that were matched exactly once
        int coloursOnce = 0;
        for (int colour = 0; colour < colourMatches.length; colour++) {
            if (colourMatches[colour] == 1) {
                coloursOnce++;
            }
        }

        countCellTypes();
    }

    private boolean tickClearBlink() {
        if (!blinking) {
            return false;
        }
        // blinkPhase counts from 0 to 12, so empty tiles cycle through frames 0 to 6. The method
        // returns true while the blink is still running.
        blinkPhase++;
        if (blinkPhase > 12) {
            blinkPhase = 0;
            blinking = false;

            for (int col = 0; col < columnCount; col++) {
                for (int row = 2; row < Tile.rowCount; row++) {
                    // Partly matched tiles drop their matched bits only now, after the blink, so
                    // the blink still shows the old type. A tile left with no bits becomes empty.
                    if (cells[col][row].state == 2 || cells[col][row].state == 3) {
                        cells[col][row].type -= cells[col][row].clearedMask;
                        cells[col][row].frame = 0;
                        if (cells[col][row].type == 0) {
                            cells[col][row].state = 0;
                        } else {
                            cells[col][row].state = 1;
                        }
                    }
                }
            }
            return false;
        }
        return true;
    }

    //空的瓦片数
    private boolean fillEmptyCells() {
        // Each call runs six one-pixel steps. The method returns true, and sets cellsFilling,
        // while any cell is still empty.
        int emptyCount = 0;
        for (int step = 0; step < 6; step++) {
            emptyCount = 0;
            columnHeights[0] = 0;
            columnHeights[1] = 0;
            columnHeights[2] = 0;
            columnHeights[3] = 0;
            columnHeights[4] = 0;
            for (int col = 0; col < columnCount; col++) {
                for (int row = 0; row < Tile.rowCount; row++) {
                    if (cells[col][row].state == 0) {
                        // columnHeights[c] ends as the lowest empty row in column c. A value of 0
                        // means nothing in that column is shifted, either because it has no empty
                        // cell or because only row 0 is empty. The array has one slot per column,
                        // for up to five columns.
                        columnHeights[col] = row;
                        emptyCount++;
                    }
                }
            }
            // A fall starts by loading dropDelay with Tile.cellHeight, at one pixel per step. After
            // Tile.cellHeight steps the tiles have moved one full tile.
            if (dropDelay == 0) {
                if (emptyCount > 0) {
                    dropDelay = Tile.cellHeight;
                } else {
                    dropDelay = 0;
                }
            }

            for (int col = 0; col < columnCount; col++) {
                // Only tiles above the lowest empty cell move down.
                for (int row = 0; row < columnHeights[col]; row++) {
                    cells[col][row].y++;
                }
            }

            dropDelay--;
            if (dropDelay <= 0) {
                dropDelay = 0;
            }
            // The data is committed only when a full tile's worth of pixel steps has run.
            if (dropDelay == 0 && (columnHeights[0] != 0 || columnHeights[1] != 0 || columnHeights[2] != 0 || columnHeights[3] != 0 || columnHeights[4] != 0)) {
                for (int col = 0; col < columnCount; col++) {
                    if (columnHeights[col] != 0) {

                        // This data shift is paired with y -= Tile.cellHeight below. Tiles that slid one
                        // tile down on screen return to their slot coordinates, now holding the
                        // shifted data.
                        shiftColumnDown(col, columnHeights[col]);
                        int piece;
                        // A new piece never repeats the previous spawn.
                        do {
                            piece = randomPieceType();
                        } while (lastPiece == piece);
                        lastPiece = piece;

                        cells[col][0].type = lastPiece;
                        cells[col][0].state = 1;

                        // A state-10 tile is placed only when screenState is 51, treasureProgress has
                        // reached treasureGoal, treasurePlaced is still false and the piece is not 64. That
                        // can happen once, until treasurePlaced is reset. Otherwise a 64 piece keeps
                        // state 1 and other pieces get rollSpecialKind() + 20.
                        if (screenState != 51 || treasureGoal != treasureProgress || treasurePlaced || cells[col][0].type == 64) {
                            if (cells[col][0].type != 64) {
                                cells[col][0].state = rollSpecialKind() + 20;
                            }
                        } else {
                            cells[col][0].state = 10;
                            treasurePlaced = true;
                        }

                        cells[col][0].frame = 0;

                    }
                }
                int trackedFell = 0;
                for (int col = 0; col < columnCount; col++) {
                    for (int row = 0; row < columnHeights[col]; row++) {
                        // trackedFell records which tracked position (bit 1 animal2Cell, bit 2 animal1Cell)
                        // lies in the part of the column that just fell.
                        if (animal2State != 0 && animal2State != 3 && animal2Cell[0] == col && animal2Cell[1] == row) {
                            trackedFell |= 1;
                        }
                        if (animal1State != 0 && animal1State != 4 && animal1Cell[0] == col && animal1Cell[1] == row) {
                            trackedFell |= 2;
                        }
                        cells[col][row].y -= Tile.cellHeight;
                    }
                }

                //个人出现下落时
                if (trackedFell > 0) {
                    // Tracked positions follow their tile down one row. When animal1Cell reaches the
                    // bottom row, animal1State ends.
                    if ((trackedFell & 1) != 0) {
                        animal2Cell[1]++;
                        animal2X = cells[animal2Cell[0]][animal2Cell[1]].x;
                        animal2Y = cells[animal2Cell[0]][animal2Cell[1]].y;
                    }
                    if ((trackedFell & 2) != 0) {
                        animal1Cell[1]++;
                        animal1X = cells[animal1Cell[0]][animal1Cell[1]].x;
                        animal1Y = cells[animal1Cell[0]][animal1Cell[1]].y;
                        if (animal1Cell[1] == Tile.rowCount - 1) {
                            animal1Moves = 0;
                            animal1State = 4;
                        }
                    }
                }
                dropDelay = 0;
            }
        }

        if (emptyCount > 0) {
            cellsFilling = true;
            return true;
        }
        cellsFilling = false;

        return false;
    }

    private void scrollRowLeft(int row) {
        // Rows move like a conveyor. Column 0's contents go into leftPlayer, and rightPlayer's
        // contents enter the last column. animal2Moves and animal1Moves count these moves while their
        // effects are active.
        if (animal2State == 1) {
            animal2Moves++;
        }

        if (animal2State == 1 && animal2Cell[1] == row) {
            animal2Cell[0]--;
            // Pushing the tracked player past the left edge ends the effect, costs 100 health and
            // sets hurtSide to 1. The right edge sets 2 instead. Health at or below 0 sets
            // roundLost.
            if (animal2Cell[0] < 0) {
                animal2Cell[0] = 0;
                animal2X = leftPlayer.x;
                animal2Y = leftPlayer.y;
                animal2Moves = 0;
                animal2State = 3;
                health -= 100;
                hurtSide = 1;
                if (health <= 0) {
                    roundLost = true;
                }
            } else {
                animal2X = cells[animal2Cell[0]][animal2Cell[1]].x;
            }
        }

        if (animal1State == 2) {
            animal1Moves++;
        }

        if (animal1State == 2 && animal1Cell[1] == row) {
            animal1Cell[0]--;
            if (animal1Cell[0] < 0) {
                animal1Cell[0] = 0;
                animal1X = leftPlayer.x;
                animal1Y = leftPlayer.y;
                animal1Moves = 0;
                animal1State = 4;
            } else {
                animal1X = cells[animal1Cell[0]][animal1Cell[1]].x;
            }
        }

        // leftPlayer is copied before the loop overwrites column 0.
        leftPlayer.state = cells[0][row].state;
        leftPlayer.type = cells[0][row].type;

        // The loop runs left to right so each cell reads its right neighbour before that neighbour
        // is overwritten. frame is reset so moved tiles restart their animation.
        for (int col = 0; col < columnCount - 1; col++) {
            cells[col][row].state = cells[col + 1][row].state;
            cells[col][row].type = cells[col + 1][row].type;
            cells[col][row].frame = 0;
        }
        cells[columnCount - 1][row].state = rightPlayer.state;
        cells[columnCount - 1][row].type = rightPlayer.type;
    }

    private void scrollRowRight(int row) {
        if (animal2State == 1) {
            animal2Moves++;
        }

        if (animal2State == 1 && animal2Cell[1] == row) {
            animal2Cell[0]++;
            if (animal2Cell[0] > columnCount - 1) {
                animal2Cell[0] = columnCount - 1;
                animal2X = rightPlayer.x;
                animal2Y = rightPlayer.y;
                animal2Moves = 0;
                animal2State = 3;
                health -= 100;
                hurtSide = 2;
                if (health <= 0) {
                    roundLost = true;
                }
            } else {
                animal2X = cells[animal2Cell[0]][animal2Cell[1]].x;
            }
        }

        if (animal1State == 2) {
            animal1Moves++;
        }

        if (animal1State == 2 && animal1Cell[1] == row) {
            animal1Cell[0]++;
            if (animal1Cell[0] > columnCount - 1) {
                animal1Cell[0] = columnCount - 1;
                animal1X = rightPlayer.x;
                animal1Y = rightPlayer.y;
                animal1Moves = 0;
                animal1State = 4;
            } else {
                animal1X = cells[animal1Cell[0]][animal1Cell[1]].x;
            }
        }

        // rightPlayer is saved before the loop overwrites the last column. The loop runs right to
        // left so each cell reads its left neighbour before that neighbour changes.
        rightPlayer.state = cells[columnCount - 1][row].state;
        rightPlayer.type = cells[columnCount - 1][row].type;

        for (int col = columnCount - 1; col > 0; col--) {
            cells[col][row].state = cells[col - 1][row].state;
            cells[col][row].type = cells[col - 1][row].type;
            cells[col][row].frame = 0;
        }
        cells[0][row].state = leftPlayer.state;
        cells[0][row].type = leftPlayer.type;
    }

    // Moves the cells of a column down by one, from the given row up to the top.
    private void shiftColumnDown(int column, int row) {
        // Copies run bottom-up, so each cell reads the one above it before that one is
        // overwritten. Row 0 keeps its value and ends up duplicated in row 1. A row above 9 acts
        // as 9, and row 0 or below moves nothing.
        if (row >= 9) {
            cells[column][9].type = cells[column][8].type;
            cells[column][9].state = cells[column][8].state;
            cells[column][9].frame = 0;
        }
        if (row >= 8) {
            cells[column][8].type = cells[column][7].type;
            cells[column][8].state = cells[column][7].state;
            cells[column][8].frame = 0;
        }
        if (row >= 7) {
            cells[column][7].type = cells[column][6].type;
            cells[column][7].state = cells[column][6].state;
            cells[column][7].frame = 0;
        }
        if (row >= 6) {
            cells[column][6].type = cells[column][5].type;
            cells[column][6].state = cells[column][5].state;
            cells[column][6].frame = 0;
        }
        if (row >= 5) {
            cells[column][5].type = cells[column][4].type;
            cells[column][5].state = cells[column][4].state;
            cells[column][5].frame = 0;
        }
        if (row >= 4) {
            cells[column][4].type = cells[column][3].type;
            cells[column][4].state = cells[column][3].state;
            cells[column][4].frame = 0;
        }
        if (row >= 3) {
            cells[column][3].type = cells[column][2].type;
            cells[column][3].state = cells[column][2].state;
            cells[column][3].frame = 0;
        }
        if (row >= 2) {
            cells[column][2].type = cells[column][1].type;
            cells[column][2].state = cells[column][1].state;
            cells[column][2].frame = 0;
        }
        if (row >= 1) {
            cells[column][1].type = cells[column][0].type;
            cells[column][1].state = cells[column][0].state;
            cells[column][1].frame = 0;
        }
    }

    // Tries every row shift and picks the one that forms the most matches,
    // falling back to a random row when nothing scores or the skill roll fails.
    private int chooseBestRow() {
        // skillMax and skillMin must differ, because the remainder below throws ArithmeticException
        // when skillRange is 0.
        int skillRange = Math.abs(skillMax - skillMin);
        int direction = 0;
        int bestScore = 0;
        int bestDepth = 0;
        int bestDepthScore = 0;
        int roll = Math.abs(random.nextInt() % 100);
        int range = Math.abs(random.nextInt() % skillRange);
        // Each depth is tried by scrolling that row, scoring the whole board, then scrolling it
        // back the other way before the next depth.
        for (int depth = 2; depth < Tile.rowCount; depth++) {
            int score = 2;
            if (leftActive) {
                scrollRowRight(depth);
            } else {
                scrollRowLeft(depth);
            }
            for (int column = 0; column < columnCount; column++) {
                for (int row = 2; row < Tile.rowCount; row++) {
                    // Three cells share a color when the AND of their types is non-zero. A
                    // two-color piece therefore matches either of its colors, and type 63 has
                    // every color bit set. Each middle cell is counted, so a run of four scores
                    // two triples.
                    if (column > 0 && column < columnCount - 1 && (cells[column - 1][row].type & cells[column][row].type & cells[column + 1][row].type) != 0 && cells[column - 1][row].state >= 1 && cells[column][row].state >= 1 && cells[column + 1][row].state >= 1) {
                        score++;
                        if (cells[column - 1][row].type == 63 || cells[column][row].type == 63 || cells[column + 1][row].type == 63 || cells[column - 1][row].type == 64 || cells[column][row].type == 64 || cells[column + 1][row].type == 64) {
                            score += 10;
                        }
                    }
                    if (row > 2 && row < Tile.rowCount - 1 && (cells[column][row - 1].type & cells[column][row].type & cells[column][row + 1].type) != 0 && cells[column][row - 1].state >= 1 && cells[column][row].state >= 1 && cells[column][row + 1].state >= 1) {
                        score++;
                        if (cells[column][row - 1].type == 63 || cells[column][row].type == 63 || cells[column][row + 1].type == 63 || cells[column][row - 1].type == 64 || cells[column][row].type == 64 || cells[column][row + 1].type == 64) {
                            score += 10;
                        }
                    }
                }
            }
            if (leftActive) {
                scrollRowLeft(depth);
            } else {
                scrollRowRight(depth);
            }
            // Strictly greater, so ties keep the lowest depth. The first depth always replaces the
            // initial 0, since every score starts at 2.
            if (bestScore < score) {
                bestScore = score;
                bestDepth = depth;
                bestDepthScore = score;
            }
        }
        // A best score of 2 means no depth formed a triple. Example: skillMin 60 and skillMax 80 give
        // range 0..19, and a roll of 0..99 above 60+range swaps the best depth for a random one in
        // 2..rowCount-1.
        if (bestDepthScore == 2 || roll > skillMin + range) {
            bestDepth = Math.abs(random.nextInt() % (Tile.rowCount - 2)) + 2;
        }
        return bestDepth;
    }

    private boolean animateSlide() {
        // 0 means no slide. Steps 1..3 each move both players by Tile.cellHeight/3, and reaching 4
        // commits the move. Example: Tile.cellHeight 24 gives 8 px per step, 24 px in all.
        if (slideStep == 0) {
            return false;
        }
        if (slideStep < 4) {
            slideStep++;
            if (moveDirection == 0) {
                leftPlayer.y -= Tile.cellHeight / 3;
                rightPlayer.y -= Tile.cellHeight / 3;
            } else if (moveDirection == 1) {
                leftPlayer.y += Tile.cellHeight / 3;
                rightPlayer.y += Tile.cellHeight / 3;
            }
            return true;
        }
        // Direction 0 moves the players up and lowers activeRow, and 1 does the opposite. Any
        // other value only ends the slide.
        if (moveDirection == 0) {
            activeRow--;
        } else if (moveDirection == 1) {
            activeRow++;
        }
        slideStep = 0;
        actionConsumed = false;
        return false;
    }

    private boolean updateDrop() {
        if (dropStep == 0) {
            return false;
        }
        // Re-rolled on every call: false on rolls 0..50 (51 of 100).
        if (Math.abs(random.nextInt() % 100) <= 50) {
            pendingSpecial = false;
        } else {
            pendingSpecial = true;
        }
        // dropStep counts frames 1..4. The turn resolves on the call that finds it at 4.
        if (dropStep < 4) {
            dropStep++;
            return true;
        }
        dropStep = 0;
        // Only the side whose flag is off acts. When neither branch resolves the turn, a pending
        // special starts or both flags flip to hand over the turn.
        if (!rightActive) {
            currentPlayer = 0;
            if (hammerLeft == 0) {
                scrollRowRight(activeRow);
            }
            if (hammerLeft > 0) {
                for (int column = 0; column < columnCount; column++) {
                    for (int row = 2; row < Tile.rowCount; row++) {
                        // Uses exact type equality, not the bitmask test used for triples, so only
                        // pieces identical to cells[0][activeRow] are cleared.
                        if (cells[column][row].type == cells[0][activeRow].type) {
                            applyCellEffect(column, row);
                            clearAdjacent(column, row);
                            cells[column][row].state = 0;
                            if (animal1State == 2 && cells[animal1Cell[0]][animal1Cell[1]].state == 0) {
                                animal1State = 4;
                            }
                            if (animal2State == 2 && cells[animal2Cell[0]][animal2Cell[1]].state == 0) {
                                animal2State = 3;
                            }
                        }
                    }
                }
                int cleared;
                if ((cleared = countCellTypes()) > 0) {
                    // Three cleared cells earn one point, so 7 cleared gives 2. The total is
                    // capped at leftPowerMax so the side bar never overfills.
                    countOne = cleared / 3;
                    leftPower += cleared / 3;
                    if (leftPower >= leftPowerMax) {
                        leftPower = leftPowerMax;
                    }
                    shotsAtRight++;
                }
                beginPhase(1);
                return false;
            }
        } else if (!leftActive) {
            currentPlayer = 1;
            if (hammerRight == 0) {
                scrollRowLeft(activeRow);
            }
            if (hammerRight > 0) {
                for (int column = 0; column < columnCount; column++) {
                    for (int row = 2; row < Tile.rowCount; row++) {
                        if (cells[column][row].type == cells[columnCount - 1][activeRow].type) {
                            applyCellEffect(column, row);
                            clearAdjacent(column, row);
                            cells[column][row].state = 0;
                            if (animal1State == 2 && cells[animal1Cell[0]][animal1Cell[1]].state == 0) {
                                animal1State = 4;
                            }
                            if (animal2State == 2 && cells[animal2Cell[0]][animal2Cell[1]].state == 0) {
                                animal2State = 3;
                            }
                        }
                    }
                }
                int cleared;
                if ((cleared = countCellTypes()) > 0) {
                    countOne = cleared / 3;
                    rightPower += cleared / 3;
                    if (rightPower >= rightPowerMax) {
                        rightPower = rightPowerMax;
                    }
                    shotsAtLeft++;
                }
                beginPhase(2);
                return false;
            }
        }
        // Reached when the active side's bar value is 0, or when both flags are set.
        if (extraTurnsLeft > 0) {
            prepareTurn(0);
        } else if (extraTurnsRight > 0) {
            prepareTurn(1);
        } else {
            leftActive = !leftActive;
            rightActive = !rightActive;
        }
        return false;
    }

    private void drawLevelPanel(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // States 62, 63 and 64 hide the progress column, the remaining counter and the cursor.
        if (screenState != 62 && screenState != 63 && screenState != 64) {
            int startRow;
            // treasureGoal must be non-zero. Example: treasureProgress 50 of treasureGoal 100 gives startRow 10, so
            // segments 10..19 are drawn and the marker sits at y 105, less a fifth of the bonus
            // image height.
            for (int row = startRow = ((treasureProgress * 20) / treasureGoal); row < 20; row++) {
                graphics.drawImage(bgImage1, 5, 43 + (6 * row), 20);
            }
            drawFrame(graphics, 2, 45 + (6 * startRow) - itemIcons.getHeight() / 5, 13);
        }
        // Everything after this is drawn 15 px lower. The translate at the end must stay paired
        // with it.
        graphics.translate(0, 15);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (screenState != 63 && screenState != 62 && screenState != 64) {
            graphics.drawImage(loadingBar, 46, 161, 20);
            // 65280 is 0x00FF00 green. Further down, 16711680 is red and 13421772 is 0xCCCCCC
            // gray.
            graphics.setColor(65280);
            // maxHealth must be non-zero. Health equal to maxHealth fills the full 113 px.
            graphics.fillRect(48, 163, (113 * health) / maxHealth, 4);
            drawFrame(graphics, 163, 157, 10);
        } else {
            graphics.drawImage(loadingBar, 46, 161, 20);
            graphics.setColor(65280);
            graphics.fillRect(48, 163, (113 * health) / maxHealth, 4);
            drawFrame(graphics, 163, 157, 10);
        }
        drawFrame(graphics, 95, 188, 11);
        drawFrame(graphics, 95, 168, 12);
        if (screenState != 62 && screenState != 63 && screenState != 64) {
            // Example: a difference of 347 draws 3 and 4, then glyph 11, then 7.
            int remainingSteps = (treasureGoal - treasureProgress) / 10;
            paintBigDigit(graphics, 0, 173, remainingSteps / 10, 20);
            paintBigDigit(graphics, 13, 173, remainingSteps % 10, 20);
            paintBigDigit(graphics, 25, 177, 11, 20);
            paintBigDigit(graphics, 34, 173, (treasureGoal - treasureProgress) % 10, 20);
            graphics.drawImage(hudImageF, 47, 175, 20);
        }
        // Two digits each for minutes and seconds, with glyph 10 between them.
        paintSmallDigit(graphics, 114, 192, minutes / 10, 20);
        paintSmallDigit(graphics, 123, 192, minutes % 10, 20);
        paintSmallDigit(graphics, 130, 193, 10, 20);
        paintSmallDigit(graphics, 137, 192, seconds / 10, 20);
        paintSmallDigit(graphics, 146, 192, seconds % 10, 20);
        int score = totalScore;
        // Six fixed digits, taken from the most significant down: 123456 draws 1 2 3 4 5 6.
        paintSmallDigit(graphics, 114, 172, score / 100000, 20);
        int tail5 = score % 100000;
        paintSmallDigit(graphics, 123, 172, tail5 / 10000, 20);
        int tail4 = tail5 % 10000;
        paintSmallDigit(graphics, 132, 172, tail4 / 1000, 20);
        int tail3 = tail4 % 1000;
        paintSmallDigit(graphics, 141, 172, tail3 / 100, 20);
        int tail2 = tail3 % 100;
        paintSmallDigit(graphics, 150, 172, tail2 / 10, 20);
        paintSmallDigit(graphics, 159, 172, tail2 % 10, 20);
        if (chainMatches >= 2) {
            graphics.drawImage(comboImage, 80, 80, 20);
            // Only the last digit of the combo is shown.
            paintBigDigit(graphics, 65, 82, chainMatches % 10, 20);
        }
        if (screenState != 62 && screenState != 63 && screenState != 64) {
            if (treasurePlaced) {
                // blinkFrame cycles 0..9 and the image shows on 0..5, six frames out of ten.
                if (++blinkFrame >= 10) {
                    blinkFrame = 0;
                }
                if (blinkFrame <= 5) {
                    graphics.drawImage(blinkImage, -2, 194, 20);
                }
            } else {
                graphics.drawImage(cursorImage, 5, 160, 20);
            }
        }
        if (screenState != 52 && screenState != 53 && screenState != 64) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(screenWidth - 10, 85, 5, 62);
            graphics.setColor(13421772);
            graphics.drawRect(screenWidth - 10, 85, 4, 61);
            int fill;
            // leftPowerMax must be non-zero. fill runs 0..60 px and grows upward from y 146. A full
            // bar is drawn only while barFlash is 0, so it flashes.
            if ((fill = (leftPower * 60) / leftPowerMax) < 60 || barFlash == 0) {
                graphics.setColor(16711680);
                graphics.fillRect(screenWidth - 9, 86 + (60 - fill), 3, fill);
            }
        }
        graphics.translate(0, -15);
    }

    private void drawBattlePanel(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.translate(0, 15);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawFrame(graphics, 53, 173, 11);
        paintSmallDigit(graphics, 68, 177, minutes / 10, 20);
        paintSmallDigit(graphics, 77, 177, minutes % 10, 20);
        paintSmallDigit(graphics, 84, 178, 10, 20);
        paintSmallDigit(graphics, 91, 177, seconds / 10, 20);
        paintSmallDigit(graphics, 100, 177, seconds % 10, 20);
        // States 58..61 use command pieces 0 and 1, with the right one placed 38 px in from the
        // right margin. Other states use pieces 2 and 3 at 32 px. Each translate is reversed at
        // once so later drawing keeps the panel origin.
        if (screenState != 59 && screenState != 58 && screenState != 60 && screenState != 61) {
            graphics.translate(5, 173);
            drawCommandPiece(graphics, 2);
            graphics.translate(-5, -173);
            graphics.translate(screenWidth - 5 - 32, 173);
            drawCommandPiece(graphics, 3);
            graphics.translate(-(screenWidth - 5 - 32), -173);
        } else {
            graphics.translate(5, 173);
            drawCommandPiece(graphics, 0);
            graphics.translate(-5, -173);
            graphics.translate(screenWidth - 5 - 38, 173);
            drawCommandPiece(graphics, 1);
            graphics.translate(-(screenWidth - 5 - 38), -173);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(hpBarImage, 3, 160, 20);
        // Anchor 24 is TOP|RIGHT, so this copy sits 3 px in from the right edge, mirroring the
        // TOP|LEFT (20) copy.
        graphics.drawImage(hpBarImage, screenWidth - 3, 160, 24);
        int offset = 0;
        graphics.setColor(65280);
        int leftFill;
        // Bars span up to 77 px. A positive value too small to round to a pixel still shows 1 px:
        // health 1 of maxHealth 100 gives 0, drawn as 1.
        if ((leftFill = (77 * health) / maxHealth) > 0) {
            graphics.fillRect(6, 162, leftFill, 4);
        } else if (leftFill <= 0 && health > 0) {
            graphics.fillRect(6, 162, 1, 4);
        }
        int rightFill;
        if ((rightFill = (77 * rightHealth) / maxHealth) > 0) {
            graphics.fillRect(screenWidth - 3 - 80, 162, rightFill, 4);
        } else if (rightFill <= 0 && rightHealth > 0) {
            graphics.fillRect(screenWidth - 3 - 80, 162, 1, 4);
        }
        if (chainMatches >= 2) {
            graphics.drawImage(comboImage, 80, 80, 20);
            paintBigDigit(graphics, 65, 82, chainMatches % 10, 20);
        }
        if (screenState != 56 && screenState != 57 && screenState != 60 && screenState != 61) {
            int barHeight = 60;
            // leftPowerMax and rightPowerMax must be non-zero. Each bar fills upward to 60 px, and a full
            // bar flashes with barFlash.
            int leftBar = (leftPower * barHeight) / leftPowerMax;
            int rightBar = (rightPower * barHeight) / rightPowerMax;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(5, 85, 5, 62);
            graphics.setColor(13421772);
            graphics.drawRect(5, 85, 4, 61);
            if (leftBar < 60 || barFlash == 0) {
                graphics.setColor(16711680);
                graphics.fillRect(6, 86 + (barHeight - leftBar), 3, leftBar);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(screenWidth - 10, 85, 5, 62);
            graphics.setColor(13421772);
            graphics.drawRect(screenWidth - 10, 85, 4, 61);
            if (rightBar < 60 || barFlash == 0) {
                graphics.setColor(16711680);
                graphics.fillRect(screenWidth - 9, 86 + (barHeight - rightBar), 3, rightBar);
            }
        }
        graphics.translate(0, -15);
    }

    private int randomPieceType() {
        int roll = 0;
        // roll is 0..99. Rolls 0..3 (4%) give type 64 when allowBlast is set; otherwise they fall
        // into the two-color range.
        if ((roll = Math.abs(random.nextInt() % 100)) <= 3 && allowBlast) {
            return 64;
        }
        // Each type here is the OR of two basic color bits (6 = 2|4, 48 = 16|32), so it matches
        // either color. All five color bits are used even when colorCount is lower. subRoll 0..10
        // takes 11 values and each later type 10, so the last test always holds.
        if (roll <= 20 && allowSpecialPieces) {
            int subRoll;
            if ((subRoll = Math.abs(random.nextInt() % 100)) <= 10) {
                return 6;
            }
            if (subRoll <= 20) {
                return 10;
            }
            if (subRoll <= 30) {
                return 18;
            }
            if (subRoll <= 40) {
                return 34;
            }
            if (subRoll <= 50) {
                return 12;
            }
            if (subRoll <= 60) {
                return 20;
            }
            if (subRoll <= 70) {
                return 36;
            }
            if (subRoll <= 80) {
                return 24;
            }
            if (subRoll <= 90) {
                return 40;
            }
            if (subRoll <= 100) {
                return 48;
            }
        } else {
            int pick;
            // colorCount must be 1..5. Zero throws in the remainder, and a pick above 5 falls
            // through to return 0. Pick n maps to bit 2^n.
            switch (pick = Math.abs(random.nextInt() % colorCount) + 1) {
              case 1:
                return 2;

              case 2:
                return 4;

              case 3:
                return 8;

              case 4:
                return 16;

              case 5:
                return 32;

              default:
                break;
            }
        }
        return 0;
    }

    private int randomBasicPieceType() {
        int roll = 0;
        int pick;
        switch (pick = Math.abs(random.nextInt() % colorCount) + 1) {
          case 1:
            return 2;

          case 2:
            return 4;

          case 3:
            return 8;

          case 4:
            return 16;

          case 5:
            return 32;

          default:
            break;
        }
        // Reached only when colorCount exceeds 5.
        return 4;
    }

    private void maybeStartEffect() {
        // updateEffect increments bonusCounter while animal0State is 4. An effect starts only
        // while no blink, bonus or drop is running.
        if (bonusCounter >= 120 && !blinking && !cellsFilling && dropStep == 0) {
            bonusCounter = 0;
            effectTimer = 0;
            int roll;
            // Rolls 0..70 (71 of 100) start the shuffle banner and set paused2. The rest start the
            // slide-out.
            if ((roll = Math.abs(random.nextInt() % 100)) <= 70) {
                paused2 = true;
                animal0State = 2;
                return;
            }
            effectTimer = 0;
            animal0State = 3;
        }
    }

    private void updateEffect() {
        if (animal0State == 0) {
            return;
        }
        if (animal0State == 4) {
            bonusCounter++;
        }
        effectTimer++;
        // Mode 1 slides in, 2 shuffles and 3 slides out. Mode 2 switches to 4 inside drawEffect,
        // so it advances only while painting runs.
        switch (animal0State) {
          case 1:
            if (effectTimer <= 1) {
                animal0X = -animator.animalFrameWidths[0];
                animal0Y = 96;
                break;
            }
            // One pixel per tick until the banner is centred, then it idles in mode 4.
            if (animal0X < screenWidth / 2 - animator.animalFrameWidths[0] / 2) {
                animal0X++;
                break;
            }
            effectTimer = 1;
            animal0State = 4;
            break;

          case 2:
            // Holding the timer at 28 while a blink, bonus or drop runs delays the shuffle until
            // the board is idle. The drawing timeline in drawEffect waits with it.
            if (effectTimer == 29 && (blinking || cellsFilling || dropStep != 0)) {
                effectTimer--;
            }
            if (effectTimer == 29) {
                // Twenty random swaps among rows 2 and up. A cell can be picked as both ends.
                for (int index = 0; index < 20; index++) {
                    int fromColumn = Math.abs(random.nextInt() % columnCount);
                    int fromRow = Math.abs(random.nextInt() % (Tile.rowCount - 2)) + 2;
                    int toColumn = Math.abs(random.nextInt() % columnCount);
                    int toRow = Math.abs(random.nextInt() % (Tile.rowCount - 2)) + 2;
                    int savedType = cells[fromColumn][fromRow].type;
                    cells[fromColumn][fromRow].type = cells[toColumn][toRow].type;
                    cells[toColumn][toRow].type = savedType;
                    int savedState = cells[fromColumn][fromRow].state;
                    cells[fromColumn][fromRow].state = cells[toColumn][toRow].state;
                    cells[toColumn][toRow].state = savedState;
                    if (cells[fromColumn][fromRow].state == 0) {
                        cells[fromColumn][fromRow].state = 1;
                    }
                    if (cells[toColumn][toRow].state == 0) {
                        cells[toColumn][toRow].state = 1;
                    }
                    // A swap that creates a match is swapped back, so the shuffle never hands out
                    // a free clear. Counts raised from 0 to 1 are swapped back too, so an emptied
                    // cell can come out of this with count 1.
                    if (findMatches()) {
                        int undoType = cells[fromColumn][fromRow].type;
                        cells[fromColumn][fromRow].type = cells[toColumn][toRow].type;
                        cells[toColumn][toRow].type = undoType;
                        int undoState = cells[fromColumn][fromRow].state;
                        cells[fromColumn][fromRow].state = cells[toColumn][toRow].state;
                        cells[toColumn][toRow].state = undoState;
                    }
                }
            }
            break;

          case 3:
            // Waits 15 ticks, then moves right a pixel per tick until the left edge reaches
            // screenWidth, which ends the banner.
            if (effectTimer >= 15) {
                if (animal0X < screenWidth) {
                    animal0X++;
                    break;
                }
                effectTimer = 0;
                animal0State = 0;
            }
            break;

          case 4:
          case 5:
          default:
            break;
        }
    }

    private void drawEffect(Graphics graphics) {
        if (animal0State == 0) {
            return;
        }
        switch (animal0State) {
          case 1:
            if (effectTimer <= 1) {
                break;
            }
            if (animal0X < screenWidth / 2 - animator.animalFrameWidths[0] / 2) {
                // blinkToggle flips every third tick. On 0, the break falls to the base frame at
                // the end, so the banner alternates frames rather than vanishing.
                if (effectTimer % 3 == 0) {
                    if (blinkToggle == 0) {
                        blinkToggle = 1;
                    } else {
                        blinkToggle = 0;
                    }
                }
                if (blinkToggle == 0) {
                    break;
                }
                animator.draw(graphics, animal0X, animal0Y, 0, 1, 0);
                return;
            }
            animator.draw(graphics, animal0X, animal0Y, 0, 0, 0);
            return;

          case 2:
            // Timeline: up to 10 the base frame, 11..20 one frame, 21..29 with overlays 0, 1 and
            // 2, 30..32 clears paused2, 33 one frame, 34 the base frame, then mode 4 with the
            // timer at 1.
            if (effectTimer <= 10) {
                break;
            }
            if (effectTimer <= 20) {
                animator.draw(graphics, animal0X, animal0Y, 0, 0, 1);
                return;
            }
            if (effectTimer <= 25) {
                animator.draw(graphics, animal0X, animal0Y, 0, 1, 1);
                animator.drawOverlay(graphics, animal0X, animal0Y + animator.animalFrameHeights[0] - animator.smokeHeight, 0);
                return;
            }
            if (effectTimer <= 27) {
                animator.draw(graphics, animal0X, animal0Y, 0, 1, 1);
                animator.drawOverlay(graphics, animal0X, animal0Y + animator.animalFrameHeights[0] - animator.smokeHeight, 1);
                return;
            }
            if (effectTimer <= 29) {
                animator.draw(graphics, animal0X, animal0Y, 0, 1, 1);
                animator.drawOverlay(graphics, animal0X, animal0Y + animator.animalFrameHeights[0] - animator.smokeHeight, 2);
                return;
            }
            if (effectTimer <= 32) {
                paused2 = false;
                animator.draw(graphics, animal0X, animal0Y, 0, 1, 1);
                return;
            }
            if (effectTimer <= 33) {
                animator.draw(graphics, animal0X, animal0Y, 0, 0, 2);
                return;
            }
            if (effectTimer <= 34) {
                break;
            }
            animator.draw(graphics, animal0X, animal0Y, 0, 0, 0);
            effectTimer = 1;
            animal0State = 4;
            return;

          case 3:
            if (effectTimer >= 15) {
                if (animal0X < screenWidth) {
                    if (effectTimer % 3 == 0) {
                        if (blinkToggle == 0) {
                            blinkToggle = 1;
                        } else {
                            blinkToggle = 0;
                        }
                    }
                    if (blinkToggle == 0) {
                        break;
                    }
                    animator.draw(graphics, animal0X, animal0Y, 0, 1, 0);
                }
                // Once animal0X reaches screenWidth nothing is drawn.
                return;
            }
            animator.draw(graphics, animal0X, animal0Y, 0, 0, 0);
            return;

          case 4:
            // Ticks 11..12 and ticks 13 onward use two different frames. Up to 10 the base frame
            // shows.
            if (effectTimer > 10) {
                if (effectTimer <= 12) {
                    animator.draw(graphics, animal0X, animal0Y, 0, 0, 2);
                } else {
                    animator.draw(graphics, animal0X, animal0Y, 0, 1, 2);
                }
                return;
            }
            break;

          case 5:
            if (effectTimer <= 10) {
                animator.draw(graphics, animal0X, animal0Y, 0, 1, 0);
                return;
            }
            if (effectTimer > 13) {
                break;
            }
            animator.draw(graphics, animal0X, animal0Y, 0, 0, 2);
            return;

          default:
            return;
        }
        animator.draw(graphics, animal0X, animal0Y, 0, 0, 0);
    }

    private void updateLeft() {
        if (animal1State == 0) {
            return;
        }
        // Once animal1Moves reaches 3, a sprite that is not already leaving is forced into state 3
        // and the count starts over.
        if (animal1Moves >= 3 && animal1State != 4) {
            animal1Moves = 0;
            animal1State = 3;
        }
        // States are 0 idle, 1 dropping, 2 resting, 3 animated by paintLeft, and 4 leaving
        // downward. Only 1 and 4 move the sprite here.
        switch (animal1State) {
            case 1: {
                // drop towards the target cell, three pixels per tick
                if (blinking == true)
                    break;

                if (cellsFilling == true)
                    return;

                // Moving one pixel per iteration lets the sprite stop exactly on the target y.
                // Once it is there, the remaining iterations neither move it nor change the state
                // again.
                for (int i = 0; i < 3; i++) {
                    if (animal1Y < cells[animal1Cell[0]][animal1Cell[1]].y)
                        animal1Y++;
                    else if (animal1Y > cells[animal1Cell[0]][animal1Cell[1]].y)
                        animal1Y--;
                    if (animal1Y == cells[animal1Cell[0]][animal1Cell[1]].y)
                        animal1State = 2;
                }
                break;
            }
            case 2: {
                return;
            }
            case 3: {
                return;
            }
            case 4: {
                // Leaving moves 5 pixels per tick. With screenHeight 220, the sprite goes idle
                // once its y reaches 220.
                animal1Y += 5;
                if (animal1Y >= screenHeight) {
                    animal1State = 0;
                }
                break;
            }
        }
    }

    private void updateFlight() {
        if (flightState == 0) {
            return;
        }
        // The deltas are measured from the fixed start point animal1X/animal1Y, not from the last
        // drawn position. The path stays a straight line only while those two are left unchanged
        // during the flight.
        int deltaX = cells[flightColumn][flightRow].x - animal1X;
        int deltaY = cells[flightColumn][flightRow].y - animal1Y;

        flightPercentX += 10;
        flightPercentY += 10;

        // interpolate in percent from the start point towards the target cell
        flightX = animal1X + flightPercentX * deltaX / 100;
        flightY = animal1Y + flightPercentY * deltaY / 100;
        // The flight ends on flightPercentX alone, so flightPercentY is expected to advance in step with it;
        // from 0 that takes ten ticks. Example: start y 40, target y 100 and flightPercentY 30 give 40
        // + 30 * 60 / 100 = 58.
        if (flightPercentX >= 100) {
            // On landing, the target cell gets a fresh random type and its timer restarts.
            cells[flightColumn][flightRow].type = randomPieceType();
            cells[flightColumn][flightRow].frame = 0;
            flightState = 0;
        }
    }

    private void paintFlight(Graphics graphics) {
        if (flightState == 0) {
            return;
        }
        // The clip is reset to the full screen because earlier drawing may have narrowed it.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawFrame(graphics, flightX, flightY, 9);
    }

    private void paintLeft(Graphics graphics) {
        if (animal1State == 0) {
            return;
        }
        // Every sprite here is drawn 13 pixels higher. The translate at the end undoes this, so no
        // return may be added between the two.
        graphics.translate(0, -13);

        switch (animal1State) {
            case 1: {
                animator.draw(graphics, cells[animal1Cell[0]][animal1Cell[1]].x, animal1Y, 1, 0, 0);
                break;
            }
            case 2: {
                animator.draw(graphics, cells[animal1Cell[0]][animal1Cell[1]].x, cells[animal1Cell[0]][animal1Cell[1]].y, 1, 0, 0);
                break;
            }
            case 3: {
                // blinkToggle advances on every fifth effectTimer value, cycling 0 to 3.
                // paintRight also steps it.
                if (blinking == false && cellsFilling == false && effectTimer % 5 == 0) {
                    if (++blinkToggle >= 4) {
                        blinkToggle = 0;
                    }
                }
                if (blinkToggle == 0)
                    animator.draw(graphics, animal1X, animal1Y, 1, 1, 0);
                else if (blinkToggle == 1)
                    animator.draw(graphics, animal1X, animal1Y, 1, 2, 0);
                else if (blinkToggle == 2) {

                    // This runs from the paint path, on every repaint for as long as blinkToggle
                    // stays at 2.
                    startFlight();

                    animator.draw(graphics, animal1X, animal1Y, 1, 3, 0);
                } else {
                    animator.draw(graphics, animal1X, animal1Y, 1, 3, 0);
                    // After the last frame the sprite settles into the resting state.
                    animal1State = 2;
                }
                break;

            }
            case 4: {
                animator.draw(graphics, animal1X, animal1Y, 1, 4, 0);
                break;
            }
        }
        graphics.translate(0, 13);

    }

    private void updateRight() {
        if (animal2State == 0) {
            return;
        }
        // States are 0 idle, 1 resting, 2 moving to the target row, and 3 leaving downward.
        switch (animal2State) {
            case 1: {
                return;
            }
            case 2: {
                // rise towards the target cell, three pixels per tick
                if (blinking == true)
                    break;
                if (cellsFilling == true)
                    return;

                // As in updateLeft, single-pixel steps land exactly on the target y. Reaching it
                // also restarts animal2Moves.
                for (int i = 0; i < 3; i++) {
                    if (animal2Y < cells[animal2Cell[0]][animal2Cell[1]].y)
                        animal2Y++;
                    else if (animal2Y > cells[animal2Cell[0]][animal2Cell[1]].y)
                        animal2Y--;
                    if (animal2Y == cells[animal2Cell[0]][animal2Cell[1]].y) {
                        animal2Moves = 0;
                        animal2State = 1;
                    }
                }
                break;
            }
            case 3: {
                animal2Y += 5;
                if (animal2Y >= screenHeight) {
                    // Leaving the screen also clears paused2.
                    paused2 = false;
                    animal2State = 0;
                }
                break;
            }
        }
    }

    private void paintRight(Graphics graphics) {
        if (animal2State == 0) {
            return;
        }
        // This uses the same 13-pixel lift as paintLeft and undoes it at the end.
        graphics.translate(0, -13);
        switch (animal2State) {

            case 1:
                animator.draw(graphics, cells[animal2Cell[0]][animal2Cell[1]].x, cells[animal2Cell[0]][animal2Cell[1]].y, 2, 1, 0);
                break;

            case 2:
                if (blinking == false && cellsFilling == false) {
                    if (effectTimer % 5 == 0) {
                        if (++blinkToggle >= 4)
                            blinkToggle = 0;
                    }
                }

                // The frames play 0, 1, 2, 1, so the loop swings back and forth instead of jumping
                // from 2 to 0.
                if (blinkToggle == 0) {
                    animator.draw(graphics, animal2X, animal2Y, 2, 0, 0);

                } else if (blinkToggle == 1) {
                    animator.draw(graphics, animal2X, animal2Y, 2, 1, 0);
                } else if (blinkToggle == 2) {
                    animator.draw(graphics, animal2X, animal2Y, 2, 2, 0);
                } else
                    animator.draw(graphics, animal2X, animal2Y, 2, 1, 0);

                break;
            case 3:
                animator.draw(graphics, animal2X, animal2Y, 2, 1, 0);
                break;
        }
        graphics.translate(0, 13);
    }

    private void initBanner() {
        // The bird starts one frame width left of the screen so it slides in from outside, at y
        // 96.
        animal0X = -(animator.animalFrameWidths[0]);
        animal0Y = 48 * 2;
        animal0State = 1;
    }

    private void spawnLeft() {
        if (animal1State != 0) {
            return;
        }
        // Taking % before Math.abs keeps the value small, so Math.abs never sees
        // Integer.MIN_VALUE. The row lands in 2 .. rows - 2: with rows 8, % 5 gives -4 .. 4, abs
        // gives 0 .. 4, so rows 2 .. 6. Tile.rowCount must exceed 3 or the % divides by zero.
        animal1Cell[1] = Math.abs(random.nextInt() % ((Tile.rowCount - 3))) + 2;
        if (animal1State == 0) {
            animal1Cell[0] = Math.abs(random.nextInt() % columnCount);
            animal1X = cells[animal1Cell[0]][animal1Cell[1]].x;
            // A new sprite starts 30 pixels above the top edge and drops in.
            animal1Y = -30;
        }
        animal1State = 1;
    }

    private void spawnRight() {
        if (animal2State == 3) {
            return;
        }
        // This range is one row wider than in spawnLeft, 2 .. rows - 1: with rows 8, abs of % 6
        // gives 0 .. 5, so rows 2 .. 7. Tile.rowCount must exceed 2.
        animal2Cell[1] = Math.abs(random.nextInt() % (Tile.rowCount - 2)) + 2;
        // When the sprite is already up in state 1 or 2, only the target row changes. Column, x
        // and current y are kept, and state 2 then moves it from where it is to the new row.
        if (animal2State == 0) {
            animal2Cell[0] = Math.abs(random.nextInt() % columnCount);

            animal2X = cells[animal2Cell[0]][animal2Cell[1]].x;
            // A new sprite starts at the y of the bottom row and climbs from there.
            animal2Y = cells[animal2Cell[0]][(Tile.rowCount - 1)].y;
        }
        animal2State = 2;
    }

    /**
     * 计算一局的得分。
     */
    private void computeRoundScore() {
        // Base points weight each count from 100 to 200. The combo adds 5% of that base for every
        // combo step beyond the first, truncated by integer division. Example: countOne 3 and
        // countRun4 1 give 425; chainMatches 3 adds 425 * 10 / 100 = 42, for 467. chainMatches 1
        // adds nothing, and 0 subtracts 5%.
        int roundScore = countOne * 100 + countRun4 * 125 + countRun5 * 150 + countFour * 175 + countFive * 200
                + (countOne * 100 + countRun4 * 125 + countRun5 * 150 + countFour * 175 + countFive * 200) * (5 * (chainMatches - 1)) / 100;
        // health is set back to maxHealth, and the round's points are added to totalScore.
        health = maxHealth;
        totalScore += roundScore;
    }

    private void paintPlayers(Graphics graphics) {
        // A nonzero dropStep picks a fixed pose per step for both players. Zero falls through
        // to the damage and moveDirection poses below.
        if (dropStep != 0) {
            if (dropStep == 0) {
                if (leftActive) {
                    animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 4, 1, hammerLeft);
                } else if (extraTurnsRight > 0) {
                    drawAnimFrame(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0);
                } else {
                    animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 0, 1, hammerLeft);
                }

                if (rightActive) {
                    animator.drawPlayer(graphics, rightPlayer.x + (14), rightPlayer.y - 7, 1, 4, 1, hammerRight);
                } else if (extraTurnsLeft > 0) {
                    drawAnimFrame(graphics, rightPlayer.x + (14), rightPlayer.y - 7, 1);
                } else {
                    animator.drawPlayer(graphics, rightPlayer.x + (14), rightPlayer.y - 7, 1, 0, 1, hammerRight);
                }

            } else if (dropStep == 1) {
                if (leftActive) {
                    animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 4, 1, hammerLeft);
                } else if (extraTurnsRight > 0) {
                    drawAnimFrame(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0);
                } else {
                    animator.drawPlayer(graphics, leftPlayer.x - 32, leftPlayer.y - 7, 0, 1, 1, hammerLeft);
                }

                if (rightActive) {
                    animator.drawPlayer(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1, 4, 1, hammerRight);
                } else if (extraTurnsLeft > 0) {
                    drawAnimFrame(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1);
                } else {
                    animator.drawPlayer(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1, 1, 1, hammerRight);
                }

            } else if (dropStep == 2) {
                if (leftActive) {
                    animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 3, 1, hammerLeft);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(bombImage, (leftPlayer.x - 10), (leftPlayer.y - 7) + 10, Graphics.TOP | Graphics.LEFT);
                } else if (extraTurnsRight > 0) {
                    drawAnimFrame(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0);
                } else {
                    animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 1, 1, hammerLeft);
                }

                if (rightActive) {
                    animator.drawPlayer(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1, 3, 1, hammerRight);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(bombImage, (rightPlayer.x - 10), (leftPlayer.y - 7) + 10, Graphics.TOP | Graphics.LEFT);
                } else if (extraTurnsLeft > 0) {
                    drawAnimFrame(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1);
                } else {
                    animator.drawPlayer(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1, 1, 1, hammerRight);
                }
            } else {
                if (leftActive) {
                    animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 2, 1, hammerLeft);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(bombImage, (leftPlayer.x - 10), (leftPlayer.y - 7) + 10, Graphics.TOP | Graphics.LEFT);
                } else if (extraTurnsRight > 0) {
                    drawAnimFrame(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0);
                } else {
                    animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 1, 1, hammerLeft);
                }

                if (rightActive) {
                    animator.drawPlayer(graphics, rightPlayer.x + (14), rightPlayer.y - 7, 1, 2, 1, hammerRight);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(bombImage, (rightPlayer.x + 10), (leftPlayer.y - 7) + 10, Graphics.TOP | Graphics.LEFT);
                } else if (extraTurnsLeft > 0) {
                    drawAnimFrame(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1);
                } else {
                    animator.drawPlayer(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1, 1, 1, hammerRight);
                }
            }
        } else {
            // hurtSide 1 animates the left player and 2 the right, while the other player is
            // drawn in pose 0.
            if (hurtSide != 0) {
                if (hurtSide == 1) {
                    if (hitsLeft == 0) {
                        if (extraTurnsRight > 0) {
                            drawAnimFrame(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0);
                        } else {
                            animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 3, 2, hammerLeft);
                        }
                    } else {
                        if (extraTurnsRight > 0) {
                            drawAnimFrame(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0);
                        } else {
                            animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 4, 2, hammerLeft);
                        }
                    }
                    animator.drawPlayer(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1, 0, 1, hammerRight);
                } else if (hurtSide == 2) {
                    if (hitsLeft == 0) {
                        if (extraTurnsLeft > 0) {
                            drawAnimFrame(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1);
                        } else {
                            animator.drawPlayer(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1, 3, 2, hammerRight);
                        }
                    } else {
                        if (extraTurnsLeft > 0) {
                            drawAnimFrame(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1);
                        } else {
                            animator.drawPlayer(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1, 4, 2, hammerRight);
                        }
                    }
                    animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 0, 1, hammerLeft);
                }
                // advance the hit animation: two frames of three ticks each
                if (++hitsRight >= 3) {
                    hitsRight = 0;
                    if (++hitsLeft >= 2) {
                        hurtSide = 0;
                        hitsLeft = 0;
                    }
                }
            } else {
                if (moveDirection == 0) {
                    if (slideStep == 0) {
                        if (leftActive) {
                            // Once idleTicks reaches 100 with hammerLeft at 0, the pose alternates
                            // between two frames. It switches each time a paint sees idleTicks
                            // at a multiple of 10. blinkPhase2 is shared by both players.
                            if ((idleTicks >= 100) && hammerLeft == 0) {

                                if (idleTicks % 10 == 0) {
                                    if (++blinkPhase2 > 1) {
                                        blinkPhase2 = 0;
                                    }
                                }

                                if (blinkPhase2 == 0) {
                                    animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 1, 4, 0);
                                } else {
                                    animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 2, 4, 0);
                                }
                            } else {
                                animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 1, 1, hammerLeft);
                            }
                        } else {
                            if (extraTurnsRight > 0) {
                                drawAnimFrame(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0);
                            } else {
                                animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 0, 1, hammerLeft);
                            }
                        }
                        if (rightActive) {
                            if ((idleTicks >= 100) && hammerRight == 0) {
                                if (idleTicks % 10 == 0) {
                                    if (++blinkPhase2 > 1) {
                                        blinkPhase2 = 0;
                                    }
                                }
                                if (blinkPhase2 == 0) {
                                    animator.drawPlayer(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1, 1, 4, 0);
                                } else {
                                    animator.drawPlayer(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1, 2, 4, 0);
                                }
                            } else {
                                animator.drawPlayer(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1, 1, 1, hammerRight);
                            }
                        } else {
                            if (extraTurnsLeft > 0) {
                                drawAnimFrame(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1);
                            } else {
                                animator.drawPlayer(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1, 0, 1, hammerRight);
                            }
                        }
                    } else {
                        if (slideStep == 1) {
                            if (leftActive) {
                                animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 1, 0, hammerLeft);
                            } else {
                                if (extraTurnsRight > 0) {
                                    drawAnimFrame(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0);
                                } else {
                                    animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 3, 5, hammerLeft);
                                }
                            }
                            if (rightActive) {
                                animator.drawPlayer(graphics, rightPlayer.x + (14), rightPlayer.y - 7, 1, 1, 0, hammerRight);
                            } else {
                                if (extraTurnsLeft > 0) {
                                    drawAnimFrame(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1);
                                } else {
                                    animator.drawPlayer(graphics, rightPlayer.x + (14), rightPlayer.y - 7, 1, 3, 5, hammerRight);
                                }
                            }
                        } else if (slideStep == 2) {
                            if (leftActive) {
                                animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 1, 0, hammerLeft);
                            } else {
                                if (extraTurnsRight > 0) {
                                    drawAnimFrame(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0);
                                } else {
                                    animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 3, 5, hammerLeft);
                                }
                            }

                            if (rightActive) {
                                animator.drawPlayer(graphics, rightPlayer.x + (14), rightPlayer.y - 7, 1, 1, 0, hammerRight);
                            } else {
                                if (extraTurnsLeft > 0) {
                                    drawAnimFrame(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1);
                                } else {
                                    animator.drawPlayer(graphics, rightPlayer.x + (14), rightPlayer.y - 7, 1, 3, 5, hammerRight);
                                }
                            }
                        } else {
                            if (leftActive) {
                                animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 2, 0, hammerLeft);
                            } else {
                                if (extraTurnsRight > 0) {
                                    drawAnimFrame(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0);
                                } else {
                                    animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 4, 5, hammerLeft);
                                }
                            }

                            if (rightActive) {
                                animator.drawPlayer(graphics, rightPlayer.x + (14), rightPlayer.y - 7, 1, 2, 0, hammerRight);
                            } else {
                                if (extraTurnsLeft > 0) {
                                    drawAnimFrame(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1);
                                } else {
                                    animator.drawPlayer(graphics, rightPlayer.x + (14), rightPlayer.y - 7, 1, 4, 5, hammerRight);
                                }
                            }
                        }
                    }
                } else if (moveDirection == 1) {
                    if (slideStep == 0) {
                        if (leftActive) {
                            if ((idleTicks >= 100) && hammerLeft == 0) {
                                if (idleTicks % 10 == 0) {
                                    if (++blinkPhase2 > 1) {
                                        blinkPhase2 = 0;
                                    }
                                }
                                if (blinkPhase2 == 0) {
                                    animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 1, 4, 0);
                                } else {
                                    animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 2, 4, 0);
                                }
                            } else {
                                animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 1, 1, hammerLeft);
                            }
                        } else {
                            if (extraTurnsRight > 0) {
                                drawAnimFrame(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0);
                            } else {
                                animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 0, 1, hammerLeft);
                            }
                        }

                        if (rightActive) {
                            if ((idleTicks >= 100) && hammerRight == 0) {
                                if (idleTicks % 10 == 0) {
                                    if (++blinkPhase2 > 1) {
                                        blinkPhase2 = 0;
                                    }
                                }
                                if (blinkPhase2 == 0) {
                                    animator.drawPlayer(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1, 1, 4, 0);
                                } else {
                                    animator.drawPlayer(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1, 2, 4, 0);
                                }
                            } else {
                                animator.drawPlayer(graphics, rightPlayer.x + (14), rightPlayer.y - 7, 1, 1, 1, hammerRight);
                            }
                        } else {
                            if (extraTurnsLeft > 0) {
                                drawAnimFrame(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1);
                            } else {
                                animator.drawPlayer(graphics, rightPlayer.x + (14), rightPlayer.y - 7, 1, 0, 1, hammerRight);
                            }
                        }
                    } else {
                        if (slideStep == 1) {
                            if (leftActive) {
                                animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 3, 4, hammerLeft);
                            } else {
                                if (extraTurnsRight > 0) {
                                    drawAnimFrame(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0);
                                } else {
                                    animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 1, 5, hammerLeft);
                                }
                            }

                            if (rightActive) {
                                animator.drawPlayer(graphics, rightPlayer.x + (14), rightPlayer.y - 7, 1, 3, 4, hammerRight);
                            } else {
                                if (extraTurnsLeft > 0) {
                                    drawAnimFrame(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1);
                                } else {
                                    animator.drawPlayer(graphics, rightPlayer.x + (14), rightPlayer.y - 7, 1, 1, 5, hammerRight);
                                }

                            }
                        } else if (slideStep == 2) {
                            if (leftActive) {
                                animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 3, 4, hammerLeft);
                            } else {
                                if (extraTurnsRight > 0) {
                                    drawAnimFrame(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0);
                                } else {
                                    animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 1, 5, hammerLeft);
                                }
                            }

                            if (rightActive) {
                                animator.drawPlayer(graphics, rightPlayer.x + (14), rightPlayer.y - 7, 1, 3, 4, hammerRight);
                            } else {
                                if (extraTurnsLeft > 0) {
                                    drawAnimFrame(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1);
                                } else {
                                    animator.drawPlayer(graphics, rightPlayer.x + (14), rightPlayer.y - 7, 1, 1, 5, hammerRight);
                                }
                            }
                        } else {
                            if (leftActive) {
                                animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 4, 4, hammerLeft);
                            } else {
                                if (extraTurnsRight > 0) {
                                    drawAnimFrame(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0);
                                } else {
                                    animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 2, 5, hammerLeft);
                                }
                            }

                            if (rightActive) {
                                animator.drawPlayer(graphics, rightPlayer.x + (14), rightPlayer.y - 7, 1, 4, 4, hammerRight);
                            } else {
                                if (extraTurnsLeft > 0) {
                                    drawAnimFrame(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1);
                                } else {
                                    animator.drawPlayer(graphics, rightPlayer.x + (14), rightPlayer.y - 7, 1, 2, 5, hammerRight);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This only runs while previewShown is 0. A side other than 0 or 1 copies nothing but still
     * sets animating.
     */
    private void prepareTurn(int side) {
        if (previewShown != 0) {
            return;
        }

        // copy the other player's piece onto the falling tile and the aim marker
        if (side == 0) {
            leftActive = false;
            rightActive = false;
            nextTileLeft.type = leftPlayer.type = rightPlayer.type;
            nextTileLeft.state = leftPlayer.state = rightPlayer.state;

            nextTileLeft.x = leftPlayer.x;
            // The falling tile starts one cell above the top edge.
            nextTileLeft.y = -Tile.cellHeight;

            // The marker is a snapshot of the source player, taken after the copy.
            aimMarker.x = rightPlayer.x;
            aimMarker.y = rightPlayer.y;
            aimMarker.state = rightPlayer.state;
            aimMarker.type = rightPlayer.type;

        } else if (side == 1) {
            rightActive = false;
            leftActive = false;
            nextTileLeft.type = rightPlayer.type = leftPlayer.type;
            nextTileLeft.state = rightPlayer.state = leftPlayer.state;
            nextTileLeft.x = rightPlayer.x;
            nextTileLeft.y = -Tile.cellHeight;

            aimMarker.x = leftPlayer.x;
            aimMarker.y = leftPlayer.y;
            aimMarker.state = leftPlayer.state;
            aimMarker.type = leftPlayer.type;
        }
        animating = 1;
    }

    /**
     * This is ignored while previewShown is nonzero. Afterwards previewShown holds the phase, so
     * later calls here and in prepareTurn return early until it is cleared.
     */
    private void beginPhase(int phase) {
        if (previewShown != 0) {
            return;
        }
        // both flags are switched off while the pieces are reset, then restored
        boolean savedAllowBlast = this.allowBlast;
        boolean savedAllowSpecialPieces = this.allowSpecialPieces;
        this.allowBlast = false;
        this.allowSpecialPieces = false;

        if (phase == 1) {
            leftActive = false;
            rightActive = false;

            // extraTurnsLeft decides which player's column the new piece falls from.
            if (extraTurnsLeft > 0) {
                nextTileLeft.type = rightPlayer.type = leftPlayer.type = randomBasicPieceType();
                nextTileLeft.state = rightPlayer.state = leftPlayer.state = 1;

                nextTileLeft.x = leftPlayer.x;
                nextTileLeft.y = -Tile.cellHeight;
            } else {
                nextTileLeft.type = rightPlayer.type = leftPlayer.type = randomBasicPieceType();
                nextTileLeft.state = rightPlayer.state = leftPlayer.state = 1;

                nextTileLeft.x = rightPlayer.x;
                nextTileLeft.y = -Tile.cellHeight;
            }
            hammerLeft = 0;

        } else if (phase == 2) {
            leftActive = false;
            rightActive = false;
            if (extraTurnsRight > 0) {
                nextTileLeft.type = rightPlayer.type = leftPlayer.type = randomBasicPieceType();
                nextTileLeft.state = rightPlayer.state = leftPlayer.state = 1;

                nextTileLeft.x = rightPlayer.x;
                nextTileLeft.y = -Tile.cellHeight;
            } else {
                nextTileLeft.type = rightPlayer.type = leftPlayer.type = randomBasicPieceType();
                nextTileLeft.state = rightPlayer.state = leftPlayer.state = 1;

                nextTileLeft.x = leftPlayer.x;
                nextTileLeft.y = -Tile.cellHeight;
            }
            hammerRight = 0;
        }
        // Each call raises chainMatches, which computeRoundScore turns into 5% extra per step. This
        // also happens for a phase other than 1 or 2.
        chainMatches++;

        this.blinking = true;

        this.previewShown = phase;
        animating = 0;
        this.allowBlast = savedAllowBlast;
        this.allowSpecialPieces = savedAllowSpecialPieces;
    }

    /**
     * Moves aimMarker up to 5 px per call: left while extraTurnsRight is positive, otherwise right while
     * extraTurnsLeft is positive. It halts once off screen, at -(Tile.cellWidth + 10) or at screenWidth.
     * extraTurnsRight wins when both are set.
     */
    private void slideAimMarker() {
        if (this.animating == 0) return;
        if (this.extraTurnsRight > 0) {
            for (int i = 0; i < 5; ++i) {
                if (this.aimMarker.x <= -(Tile.cellWidth + 10)) continue;
                Tile tile = this.aimMarker;
                tile.x = tile.x - 1;
            }
        } else if (this.extraTurnsLeft > 0) {
            for (int i = 0; i < 5; ++i) {
                if (this.aimMarker.x >= screenWidth) continue;
                Tile tile = this.aimMarker;
                tile.x = tile.x + 1;
            }
        }
    }

    /**
     * Drops nextTileLeft by at most 5 px per call while previewShown is 1 or 2. Returns true while
     * it is still falling, and false when idle or on the call where it lands.
     */
    private boolean dropNewPiece() {
        if (this.previewShown == 0) {
            return false;
        }
        if (this.previewShown == 1) {
            int i = 0;
            while (i < 5) {
                Tile tile = this.nextTileLeft;
                tile.y = tile.y + 1;
                // The tile stops on reaching the landing y. It also stops early once hammerRight is
                // above 0 and either extraTurnsLeft or hammerLeft is 0. With 1 px steps it stops exactly on
                // the landing y if it starts above it.
                if (this.nextTileLeft.y < this.cells[0][this.activeRow].y && (this.hammerRight <= 0 || this.extraTurnsLeft != 0) && (this.hammerRight <= 0 || this.hammerLeft != 0)) {
                    ++i;
                    continue;
                }
                // Landing passes the turn to the right side. A positive extraTurnsLeft instead keeps
                // the turn on the left and uses up one of those extra turns.
                this.rightActive = true;
                this.leftActive = false;
                this.previewShown = 0;
                if (this.extraTurnsLeft > 0) {
                    this.leftActive = true;
                    this.rightActive = false;
                    this.extraTurnsLeft = this.extraTurnsLeft - 1;
                    return false;
                }
                return false;
            }
        } else if (this.previewShown == 2) {
            int i = 0;
            while (i < 5) {
                Tile tile = this.nextTileLeft;
                tile.y = tile.y + 1;
                // Mirror of the case above with the sides swapped: extraTurnsRight holds the right side's
                // extra turns, and the early stop tests hammerLeft against extraTurnsRight and hammerRight.
                if (this.nextTileLeft.y < this.cells[0][this.activeRow].y && (this.hammerLeft <= 0 || this.extraTurnsRight != 0) && (this.hammerLeft <= 0 || this.hammerRight != 0)) {
                    ++i;
                    continue;
                }
                this.leftActive = true;
                this.rightActive = false;
                this.previewShown = 0;
                if (this.extraTurnsRight <= 0) return false;
                this.rightActive = true;
                this.leftActive = false;
                this.extraTurnsRight = this.extraTurnsRight - 1;
                return false;
            }
        }
        return true;
    }

    /**
     * The tile starts falling only after slideAimMarker has pushed aimMarker off screen. On landing,
     * one extra turn is used, the turn flag is set and animating returns to 0. Returns true while
     * still in progress.
     */
    private boolean dropCopiedPiece() {
        if (this.animating == 0) {
            return false;
        }
        if (this.extraTurnsRight > 0) {
            for (int i = 0; i < 5; ++i) {
                if (this.aimMarker.x > -(Tile.cellWidth + 10)) continue;
                Tile tile = this.nextTileLeft;
                tile.y = tile.y + 1;
                // A hammerRight above 0 ends the fall at once, whatever the tile's height.
                if (this.nextTileLeft.y < this.cells[0][this.activeRow].y && this.hammerRight <= 0) continue;
                this.extraTurnsRight = this.extraTurnsRight - 1;
                this.rightActive = true;
                this.animating = 0;
                return false;
            }
        } else if (this.extraTurnsLeft > 0) {
            for (int i = 0; i < 5; ++i) {
                if (this.aimMarker.x < screenWidth) continue;
                Tile tile = this.nextTileLeft;
                tile.y = tile.y + 1;
                if (this.nextTileLeft.y < this.cells[0][this.activeRow].y && this.hammerLeft <= 0) continue;
                this.extraTurnsLeft = this.extraTurnsLeft - 1;
                this.leftActive = true;
                this.animating = 0;
                return false;
            }
        }
        return true;
    }

    private void drawAnimFrame(Graphics graphics, int x, int y, int slot) {
        // stunFrame steps through 0, 1, 2 once every six calls.
        if (++this.stunTick > 5) {
            this.stunTick = 0;
            if (++this.stunFrame > 2) {
                this.stunFrame = 0;
            }
        }
        this.animator.drawPlayer(graphics, x, y, slot, this.stunFrame, 3, 0);
    }

    /**
     * shotsAtLeft and shotsAtRight count the shots still owed to the left and right player. shotAFlying and
     * shotBFlying are 1 while that side's shot is in the air.
     */
    private void updateShots() {
        if (this.shotsAtLeft > 0 && this.shotAFlying == 0) {
            this.shotA.x = this.leftPlayer.x - 22;
            // Each shot starts just above the screen, 22 px beside its target, and takes the kind
            // chosen by countCellTypes.
            this.shotA.y = -Tile.cellHeight - 10;
            this.shotA.type = this.shotType;
            this.shotAFlying = 1;
        }
        if (this.shotAFlying == 1) {
            for (int i = 0; i < 10; ++i) {
                ++this.shotA.y;
                // The hit test is an exact match on 1 px steps, so the target y must lie below the
                // start point. Steps left in the loop after a hit carry the shot past the target,
                // so one shot cannot hit twice.
                if (this.shotA.y != this.leftPlayer.y - 7 - Tile.cellHeight) continue;
                // damage from the cleared groups plus 5% per combo step
                this.health -= this.countOne * 15 + this.countRun4 * 20 + this.countRun5 * 25 + this.countFour * 30 + this.countFive * 40 + (this.countOne * 15 + this.countRun4 * 20 + this.countRun5 * 25 + this.countFour * 30 + this.countFive * 40) * (5 * (this.chainMatches - 1)) / 100;
                if (this.health <= 0) {
                    this.roundLost = true;
                    this.health = 0;
                }
                this.hurtSide = 1;
                this.shotsAtLeft = this.shotsAtLeft - 1;
                this.shotAFlying = 0;
            }
        }
        if (this.shotsAtRight > 0 && this.shotBFlying == 0) {
            this.shotB.x = this.rightPlayer.x + 22;
            this.shotB.y = -Tile.cellHeight - 10;
            this.shotB.type = this.shotType;
            this.shotBFlying = 1;
        }
        if (this.shotBFlying == 1) {
            for (int i = 0; i < 10; ++i) {
                ++this.shotB.y;
                if (this.shotB.y != this.rightPlayer.y - 7 - Tile.cellHeight) continue;
                this.rightHealth -= this.countOne * 15 + this.countRun4 * 20 + this.countRun5 * 25 + this.countFour * 30 + this.countFive * 40 + (this.countOne * 15 + this.countRun4 * 20 + this.countRun5 * 25 + this.countFour * 30 + this.countFive * 40) * (5 * (this.chainMatches - 1)) / 100;
                if (this.rightHealth <= 0) {
                    this.roundWon = true;
                    this.rightHealth = 0;
                }
                this.hurtSide = 2;
                this.shotsAtRight = this.shotsAtRight - 1;
                this.shotBFlying = 0;
            }
        }
    }

    private void drawShots(Graphics graphics) {
        if (this.shotAFlying != 0) {
            this.shotA.draw(graphics);
        }
        if (this.shotBFlying != 0) {
            this.shotB.draw(graphics);
        }
    }

    private void drawPauseMenu(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        this.drawBackground(graphics, screenHeight / 2 - this.backdrop.getHeight() / 2);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        GameData.drawPanel(graphics, 13, 15, lineHeight * 10);
        // Translation is cumulative, so this 16 px shift up must be undone by translate(0, 16)
        // before any later drawing.
        graphics.translate(0, -16);
        // A pauseMenuRow of 0 highlights the first label at 80 + lineHeight.
        drawHighlight(graphics, 80 + (this.pauseMenuRow + 1) * lineHeight);
        // Anchor 20 is Graphics.TOP | LEFT and 17 is TOP | HCENTER.
        TextRenderer.drawText(graphics, "\u58f0\u97f3", 40, 80 + lineHeight, 20);
        TextRenderer.drawText(graphics, "\u653e\u5f03", 40, 80 + lineHeight * 2, 20);
        TextRenderer.drawText(graphics, "\u5e2e\u52a9", 40, 80 + lineHeight * 3, 20);
        TextRenderer.drawText(graphics, "\u8fd4\u56de\u6807\u9898", 40, 80 + lineHeight * 4, 20);
        // The level is drawn between angle brackets only while the cursor is on the first row.
        if (this.pauseMenuRow == 0) {
            TextRenderer.drawText(graphics, new StringBuffer().append("<").append(this.soundLevel).append(">").toString(), 130, 80 + lineHeight, 17);
        } else {
            TextRenderer.drawText(graphics, new StringBuffer().append(this.soundLevel).append("").toString(), 130, 80 + lineHeight, 17);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        this.drawSpriteCell(graphics, 4, screenWidth / 2, 57, 17);
        graphics.translate(0, 16);
        this.setCaptions("\u8fd4\u56de", "");
    }

    /**
     * Draws one block of menuFrame, a sheet of 7 by 2 equal cells, by clipping to the block and
     * shifting the sheet under it. Block 0 is top-row cells 0-3, 1 is top-row 4-6, 2 is bottom-row
     * 0-1, 3 is bottom-row 0-3 and 4 is bottom-row 4-5; any other block draws nothing.
     */
    private void drawSpriteCell(Graphics graphics, int block, int x, int y, int anchor) {
        // the sheet is 7 cells wide and 2 rows high
        int frameWidth = this.menuFrame.getWidth() / 7;
        int frameHeight = this.menuFrame.getHeight() / 2;
        // Bits of anchor follow Graphics anchors: 0x20 (BOTTOM) lifts the block by one cell height,
        // and 1 (HCENTER) moves it left by half its width.
        if ((anchor & 0x20) != 0) {
            y -= frameHeight;
        }
        switch (block) {
            case 0: {
                if ((anchor & 1) != 0) {
                    // The width is halved before multiplying; with a 21 px cell this gives 10 * 4
                    // = 40, not 42.
                    x -= frameWidth / 2 * 4;
                }
                graphics.setClip(x, y, frameWidth * 4, frameHeight);
                graphics.drawImage(this.menuFrame, x, y, 0);
                break;
            }
            case 1: {
                if ((anchor & 1) != 0) {
                    x -= frameWidth / 2 * 3;
                }
                graphics.setClip(x, y, frameWidth * 3, frameHeight);
                graphics.drawImage(this.menuFrame, x - frameWidth * 4, y, 0);
                break;
            }
            case 2: {
                if ((anchor & 1) != 0) {
                    x -= frameWidth / 2 * 2;
                }
                graphics.setClip(x, y, frameWidth * 2, frameHeight);
                graphics.drawImage(this.menuFrame, x, y - frameHeight, 0);
                break;
            }
            case 3: {
                if ((anchor & 1) != 0) {
                    x -= frameWidth / 2 * 4;
                }
                graphics.setClip(x, y, frameWidth * 4, frameHeight);
                graphics.drawImage(this.menuFrame, x, y - frameHeight, 0);
                break;
            }
            case 4: {
                if ((anchor & 1) != 0) {
                    x -= frameWidth / 2 * 2;
                }
                graphics.setClip(x, y, frameWidth * 2, frameHeight);
                graphics.drawImage(this.menuFrame, x - frameWidth * 4, y - frameHeight, 0);
            }
        }
        // The clip is restored to the full screen so callers do not inherit the cell clip.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawDiscardConfirm(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        this.drawBackground(graphics, screenHeight / 2 - this.backdrop.getHeight() / 2);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        GameData.drawPanel(graphics, 13, 53, lineHeight * 6);
        graphics.translate(0, -16);
        // A confirmChoice of 0 highlights the first answer on row 2, and 1 highlights the second on
        // row 3.
        drawHighlight(graphics, 80 + (this.confirmChoice + 2) * lineHeight);
        // A confirmKind of 70 selects the first prompt; any other value shows the second.
        if (this.confirmKind == 70) {
            TextRenderer.drawText(graphics, "\u653e\u5f03?", screenWidth / 2, 80 + lineHeight, 17);
        } else {
            TextRenderer.drawText(graphics, "\u91cd\u8bd5?", screenWidth / 2, 80 + lineHeight, 17);
        }
        TextRenderer.drawText(graphics, "\u5426", screenWidth / 2, 80 + lineHeight * 2, 17);
        TextRenderer.drawText(graphics, "\u662f", screenWidth / 2, 80 + lineHeight * 3, 17);
        graphics.translate(0, 16);
    }

    /**
     * This is a one-shot: pendingSpecial is cleared on any call that finds it set, even when the
     * mode gives nothing. Only modes 55 and 59 roll, returning 8 or 9 with even odds.
     */
    private int rollSpecialKind() {
        int roll;
        if (!this.pendingSpecial) {
            return 0;
        }
        this.pendingSpecial = false;
        if (this.screenState != 55 && this.screenState != 59) return 0;
        // nextInt() % 2 is -1, 0 or 1, so roll is always 0 or 1.
        if ((roll = Math.abs(this.random.nextInt() % 2)) == 0) {
            return 8;
        }
        if (roll != 1) return 0;
        return 9;
    }

    private void spawnRandomEvent() {
        if (this.screenState == 51 || this.screenState == 63) {
            // Modes 51 and 63 fire with eventChances for the tower plus 25 percent, and game.selectedTower
            // must be at least 1. The remainder is 0..99, so a chance of 100 or more always fires.
            if (Math.abs(this.random.nextInt() % 100) >= this.game.eventChances[this.game.selectedTower - 1] + 25) return;
        } else if (Math.abs(this.random.nextInt() % 100) >= 50) {
            return;
        }
        // Modes other than 51, 63 and 59 keep every weight at 0, so they can pass the chance test
        // and still spawn nothing.
        int[] weights = new int[]{0, 0, 0};
        if (this.screenState == 51 || this.screenState == 63) {
            weights[0] = this.game.bannerWeights[this.game.selectedTower - 1];
            weights[1] = this.game.rightWeights[this.game.selectedTower - 1];
            weights[2] = this.game.leftWeights[this.game.selectedTower - 1];
        } else if (this.screenState == 59) {
            weights[0] = 30;
            weights[1] = 30;
            weights[2] = 40;
        }
        // the roll picks an event by the weights laid end to end
        int roll = Math.abs(this.random.nextInt() % 101);
        int bannerEnd = 0 + weights[0];
        if (roll >= 0 && roll < bannerEnd) {
            this.initBanner();
        }
        int rightEnd = bannerEnd + weights[1];
        if (roll >= bannerEnd && roll < rightEnd) {
            this.spawnRight();
        }
        int leftEnd = rightEnd + weights[2];
        if (roll >= rightEnd && roll < leftEnd) {
            this.spawnLeft();
        }
    }

    private void checkPauseKey() {
        // Fires only when pendingKey is exactly 100, and once per round, since resetState clears
        // actionConsumed. The current mode is kept in pausedPlayState before switching to mode 70.
        if (this.pendingKey == 100 && !this.actionConsumed) {
            this.pausedPlayState = this.screenState;
            this.screenState = 70;
            this.pauseMenuRow = 0;
            this.actionConsumed = true;
        }
    }

    /**
     * Cell states above 20 carry an effect. States 21-27 add one to columnCounts[0..6]. State 28
     * grants 3 extra turns to the current player and prepares that turn. State 29 sets hammerRight
     * for player 1 or hammerLeft for player 0. Other states, or a currentPlayer other than 0 or 1,
     * change nothing.
     */
    private void applyCellEffect(int column, int row) {
        if (this.cells[column][row].state > 20) {
            switch (this.cells[column][row].state - 20) {
                case 1: {
                    int[] counts = this.columnCounts;
                    counts[0] = counts[0] + 1;
                    break;
                }
                case 2: {
                    int[] counts = this.columnCounts;
                    counts[1] = counts[1] + 1;
                    break;
                }
                case 3: {
                    int[] counts = this.columnCounts;
                    counts[2] = counts[2] + 1;
                    break;
                }
                case 4: {
                    int[] counts = this.columnCounts;
                    counts[3] = counts[3] + 1;
                    break;
                }
                case 5: {
                    int[] counts = this.columnCounts;
                    counts[4] = counts[4] + 1;
                    break;
                }
                case 6: {
                    int[] counts = this.columnCounts;
                    counts[5] = counts[5] + 1;
                    break;
                }
                case 7: {
                    int[] counts = this.columnCounts;
                    counts[6] = counts[6] + 1;
                    break;
                }
                case 8: {
                    if (this.currentPlayer == 1) {
                        this.extraTurnsRight = 3;
                        this.prepareTurn(1);
                        break;
                    }
                    if (this.currentPlayer != 0) break;
                    this.extraTurnsLeft = 3;
                    this.prepareTurn(0);
                    break;
                }
                case 9: {
                    if (this.currentPlayer == 1) {
                        this.hammerRight = 1;
                        break;
                    }
                    if (this.currentPlayer != 0) break;
                    this.hammerLeft = 1;
                }
            }
        }
    }

    private void startFlight() {
        // flightColumn ranges over 0..columnCount-1 and flightRow over 2..Tile.rowCount-1, skipping the first
        // two rows as countCellTypes does. columnCount must be positive and Tile.rowCount above 2, or
        // the remainder divides by zero.
        this.flightColumn = Math.abs(this.random.nextInt() % this.columnCount);
        this.flightRow = Math.abs(this.random.nextInt() % (Tile.rowCount - 2)) + 2;
        this.flightPercentX = 0;
        this.flightPercentY = 0;
        this.flightX = this.animal1X;
        this.flightY = this.animal1Y;
        this.flightState = 1;
    }

    private void drawScoreboard(Graphics graphics) {
        int n;
        GameData.panelImage.getHeight();
        graphics.setClip(0, 0, screenWidth, screenHeight);
        GameData.drawPanel(graphics, 13, 25, lineHeight * 10);
        this.drawFrame(graphics, 30, 67, 7);
        this.drawFrame(graphics, 30, 85, 8);
        this.drawFrame(graphics, 30, 103, 3);
        this.drawFrame(graphics, 30, 121, 5);
        this.drawFrame(graphics, 89, 67, 4);
        this.drawFrame(graphics, 89, 85, 0);
        this.drawFrame(graphics, 89, 103, 6);
        // Counters are capped at 999 in place, so three digits always fit.
        if (this.columnCounts[0] > 999) {
            this.columnCounts[0] = 999;
        }
        if (this.columnCounts[1] > 999) {
            this.columnCounts[1] = 999;
        }
        if (this.columnCounts[2] > 999) {
            this.columnCounts[2] = 999;
        }
        if (this.columnCounts[3] > 999) {
            this.columnCounts[3] = 999;
        }
        if (this.columnCounts[4] > 999) {
            this.columnCounts[4] = 999;
        }
        if (this.columnCounts[5] > 999) {
            this.columnCounts[5] = 999;
        }
        if (this.columnCounts[6] > 999) {
            this.columnCounts[6] = 999;
        }
        int y = 67;
        // The first four counters go in the column at x 61 and the last three at x 120. y returns
        // to 67 at the fifth counter, so rows line up with the icons 18 px apart.
        for (int i = 0; i < 7; ++i) {
            if (i < 4) {
                n = 61;
            } else {
                n = 120;
            }
            if (i == 4) {
                y = 67;
            }
            this.digitValue = this.columnCounts[i];
            // Leading zeros are dropped: 105 draws 1, 0, 5, while 7 draws only the 7 at n + 13.
            if (this.columnCounts[i] > 99) {
                this.paintBigDigit(graphics, n - 13, y, this.digitValue / 100, 20);
            }
            this.digitValue %= 100;
            if (this.columnCounts[i] > 9) {
                this.paintBigDigit(graphics, n, y, this.digitValue / 10, 20);
            }
            this.paintBigDigit(graphics, n + 13, y, this.digitValue % 10, 20);
            y += 18;
        }
        if (this.screenState == 56 || this.screenState == 57 || this.screenState == 60 || this.screenState == 61) {
            // maxHealth must not be 0. In modes 56 and 60, a value of 0 or less is shown as 1.
            if ((n = this.health * 100 / this.maxHealth) <= 0 && (this.screenState == 56 || this.screenState == 60)) {
                n = 1;
            }
            TextRenderer.drawText(graphics, "\u529b\u91cf", 30, 48, 20);
            if (n >= 100) {
                this.paintBigDigit(graphics, 91, 46, n / 100, 20);
            }
            if (n >= 10) {
                n %= 100;
                this.paintBigDigit(graphics, 104, 46, n / 10, 20);
            }
            this.paintBigDigit(graphics, 117, 46, n % 10, 20);
            this.paintBigDigit(graphics, 130, 46, 10, 20);
        }
        if (this.screenState == 52 || this.screenState == 53 || this.screenState == 64) {
            n = 0;
            int score = this.totalScore;
            // The score is capped at 999999 and drawn as six digits 12 px apart with leading
            // zeros, so 4321 shows as 004321.
            if (score >= 999999) {
                score = 999999;
            }
            TextRenderer.drawText(graphics, "\u5f97\u5206", 31, 48, 20);
            for (int i = 100000; i >= 1; i /= 10) {
                this.paintBigDigit(graphics, 73 + n * 12, 46, score / i, 20);
                ++n;
                score %= i;
            }
        }
    }

    /**
     * health, rightHealth, maxHealth, columnCounts, the group counts, playedSoundLevel and
     * loadFrame are not reset here.
     */
    private void resetState() {
        this.actionConsumed = false;
        this.blinking = false;
        this.cellsFilling = false;
        this.blinkPhase = 0;
        this.treasureProgress = 0;
        this.treasurePlaced = false;
        this.roundWon = false;
        this.roundLost = false;
        this.slideStep = 0;
        this.moveDirection = 0;
        this.dropStep = 0;
        this.hurtSide = 0;
        this.hitsLeft = 0;
        this.hitsRight = 0;
        this.blinkPhase2 = 0;
        this.idleTicks = 0;
        this.blinkFrame = 0;
        this.shineFrame = 0;
        this.shineTick = 0;
        this.secondTicks = 0;
        this.minutes = 0;
        this.seconds = 0;
        this.chainCount = 0;
        this.chainMatches = 0;
        this.clearCount = 0;
        this.totalScore = 0;
        this.introHold = 0;
        this.introPhase = 0;
        this.slideBannerX = 0;
        this.slideBannerY = 0;
        this.effectTimer = 0;
        this.blinkToggle = 0;
        this.bonusCounter = 0;
        this.animal0State = 0;
        this.animal0X = 0;
        this.animal0Y = 0;
        // The banner starts one frame width left of the screen at y 96, so animator must already
        // exist.
        this.animal0X = -this.animator.animalFrameWidths[0];
        this.animal0Y = 96;
        this.animal1State = 0;
        this.animal1Moves = 0;
        this.animal1X = 0;
        this.animal1Y = 0;
        this.flightState = 0;
        this.flightX = 0;
        this.flightY = 0;
        this.flightPercentX = 0;
        this.flightPercentY = 0;
        this.flightColumn = 0;
        this.flightRow = 0;
        this.animal2State = 0;
        this.animal2Moves = 0;
        this.animal2X = 0;
        this.animal2Y = 0;
        this.animOffset = 0;
        this.shotsAtLeft = 0;
        this.shotsAtRight = 0;
        this.shotType = 0;
        this.shotAFlying = 0;
        this.shotBFlying = 0;
        this.pauseMenuRow = 0;
        this.pausedPlayState = 0;
        this.extraTurnsRight = 0;
        this.extraTurnsLeft = 0;
        this.hammerLeft = 0;
        this.hammerRight = 0;
        this.stunTick = 0;
        this.stunFrame = 0;
        this.animating = 0;
        this.animating = 0;
        this.previewShown = 0;
        this.paused2 = false;
        this.stageCleared = false;
        this.pendingSpecial = false;
        this.flashTick = 0;
        this.leftPower = 0;
        this.rightPower = 0;
        this.leftPowerMax = 0;
        this.rightPowerMax = 0;
        this.stageLeft = 0;
        this.stageRight = 0;
        this.extraMoves = 0;
        this.payoutPercent = 0;
        this.skillMin = 0;
        this.skillMax = 0;
        this.popupScript = 0;
        this.popupPage = 0;
        this.dialogOpen = false;
        this.markerFrame = 0;
        this.animTick = 0;
        this.tutorialStage = 0;
        this.targetReached = false;
    }

    /**
     * The clip is reset first so that a clip left by earlier drawing, such as drawFlash's, cannot
     * cut the image.
     */
    private void drawCellHighlight(Graphics graphics, int column, int row) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(this.bombImage, this.cells[column][row].x - 6, this.cells[column][row].y + 1, 20);
    }

    /**
     * Runs updateProgress first, which may start a flash by setting flashTick to 1. The flash
     * runs through values 1 to 19; at 10 the active player's tile becomes kind 63, and at 20 it
     * ends. Returns true while running.
     */
    private boolean updateFlash() {
        this.updateProgress();
        if (this.flashTick == 0) {
            return false;
        }
        if (this.flashTick == 10) {
            if (this.leftActive) {
                this.leftPlayer.type = 63;
            } else {
                this.rightPlayer.type = 63;
            }
        }
        if (++this.flashTick == 20) {
            this.flashTick = 0;
            return false;
        }
        return true;
    }

    private void drawFlash(Graphics graphics) {
        // Nothing is drawn at value 1.
        if (this.flashTick <= 1) {
            return;
        }
        if (this.leftActive) {
            graphics.translate(this.leftPlayer.x - 2, this.leftPlayer.y - 2);
            graphics.setClip(0, 0, 24, 24);
            // Frames are 24 px wide and change every three ticks. Tick 2 shows frame 0, 3-5 frame
            // 1, and so on up to 18-19 at frame 6, so shineImage needs seven frames.
            graphics.drawImage(this.shineImage, 0 - this.flashTick / 3 * 24, 0, 20);
            // The translation is undone, but the clip stays on the 24x24 box, so later drawing
            // must set its own clip.
            graphics.translate(-(this.leftPlayer.x - 2), -(this.leftPlayer.y - 2));
        } else if (this.rightActive) {
            graphics.translate(this.rightPlayer.x - 2, this.rightPlayer.y - 2);
            graphics.setClip(0, 0, 24, 24);
            graphics.drawImage(this.shineImage, 0 - this.flashTick / 3 * 24, 0, 20);
            graphics.translate(-(this.rightPlayer.x - 2), -(this.rightPlayer.y - 2));
        }
    }

    /**
     * Stage thresholds are 5, 10, 12, 14, then 28 for every later stage, and mode 51 doubles the
     * left side's. In modes 51 and 63 only the left side advances, whoever is active. In 55 and 59
     * only the active side advances, and only while its hammerLeft or hammerRight is 0.
     */
    private void updateProgress() {
        switch (this.stageLeft) {
            case 0: {
                if (this.screenState == 51) {
                    this.leftPowerMax = 10;
                    break;
                }
                this.leftPowerMax = 5;
                break;
            }
            case 1: {
                if (this.screenState == 51) {
                    this.leftPowerMax = 20;
                    break;
                }
                this.leftPowerMax = 10;
                break;
            }
            case 2: {
                if (this.screenState == 51) {
                    this.leftPowerMax = 24;
                    break;
                }
                this.leftPowerMax = 12;
                break;
            }
            case 3: {
                if (this.screenState == 51) {
                    this.leftPowerMax = 28;
                    break;
                }
                this.leftPowerMax = 14;
                break;
            }
            default: {
                if (this.screenState == 51) {
                    this.leftPowerMax = 56;
                    break;
                }
                this.leftPowerMax = 28;
            }
        }
        switch (this.stageRight) {
            case 0: {
                this.rightPowerMax = 5;
                break;
            }
            case 1: {
                this.rightPowerMax = 10;
                break;
            }
            case 2: {
                this.rightPowerMax = 12;
                break;
            }
            case 3: {
                this.rightPowerMax = 14;
                break;
            }
            default: {
                this.rightPowerMax = 28;
            }
        }
        if (this.screenState == 51 || this.screenState == 63) {
            if (this.leftPower >= this.leftPowerMax) {
                ++this.stageLeft;
                this.flashTick = 1;
                // The counter restarts at 0, so any excess is dropped; 13 against a threshold of
                // 12 leaves 0. At most one stage is gained per call.
                this.leftPower = 0;
            }
        } else if (!(this.screenState != 55 && this.screenState != 59)) {
            if (this.leftActive) {
                if (this.leftPower >= this.leftPowerMax && this.hammerLeft == 0) {
                    ++this.stageLeft;
                    this.flashTick = 1;
                    this.leftPower = 0;
                }
            } else if (this.rightActive && this.rightPower >= this.rightPowerMax && this.hammerRight == 0) {
                ++this.stageRight;
                this.flashTick = 1;
                this.rightPower = 0;
            }
        }
    }

    // Picks the most common settled tile kind; returns the tile total only if that kind occurs at least three times.
    private int countCellTypes() {
        // Sixteen kinds are counted: the single bits 64, 2, 4, 8, 16, 32 and the ten sums of two
        // of 2, 4, 8, 16, 32. Only cells with state 0 from row 2 on are counted, and other kinds
        // are ignored.
        int[] kindCounts = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        for (int col = 0; col < this.columnCount; ++col) {
            for (int row = 2; row < Tile.rowCount; ++row) {
                if (this.cells[col][row].state != 0) continue;
                switch (this.cells[col][row].type) {
                    case 64: {
                        ++kindCounts[0];
                        break;
                    }
                    case 2: {
                        ++kindCounts[1];
                        break;
                    }
                    case 4: {
                        ++kindCounts[2];
                        break;
                    }
                    case 8: {
                        ++kindCounts[3];
                        break;
                    }
                    case 16: {
                        ++kindCounts[4];
                        break;
                    }
                    case 32: {
                        ++kindCounts[5];
                        break;
                    }
                    case 6: {
                        ++kindCounts[6];
                        break;
                    }
                    case 10: {
                        ++kindCounts[7];
                        break;
                    }
                    case 18: {
                        ++kindCounts[8];
                        break;
                    }
                    case 34: {
                        ++kindCounts[9];
                        break;
                    }
                    case 12: {
                        ++kindCounts[10];
                        break;
                    }
                    case 20: {
                        ++kindCounts[11];
                        break;
                    }
                    case 36: {
                        ++kindCounts[12];
                        break;
                    }
                    case 24: {
                        ++kindCounts[13];
                        break;
                    }
                    case 40: {
                        ++kindCounts[14];
                        break;
                    }
                    case 48: {
                        ++kindCounts[15];
                    }
                }
            }
        }
        int best = 0;
        int bestCount = kindCounts[0];
        // Strict comparison keeps the lowest index on a tie. Index 0 (kind 64) starts as the best,
        // so an empty board picks 64 and returns 0.
        for (int i = 1; i < 16; ++i) {
            if (bestCount >= kindCounts[i]) continue;
            bestCount = kindCounts[i];
            best = i;
        }
        switch (best) {
            case 0: {
                this.shotType = 64;
                break;
            }
            case 1: {
                this.shotType = 2;
                break;
            }
            case 2: {
                this.shotType = 4;
                break;
            }
            case 3: {
                this.shotType = 8;
                break;
            }
            case 4: {
                this.shotType = 16;
                break;
            }
            case 5: {
                this.shotType = 32;
                break;
            }
            case 6: {
                this.shotType = 6;
                break;
            }
            case 7: {
                this.shotType = 10;
                break;
            }
            case 8: {
                this.shotType = 18;
                break;
            }
            case 9: {
                this.shotType = 34;
                break;
            }
            case 10: {
                this.shotType = 12;
                break;
            }
            case 11: {
                this.shotType = 20;
                break;
            }
            case 12: {
                this.shotType = 36;
                break;
            }
            case 13: {
                this.shotType = 24;
                break;
            }
            case 14: {
                this.shotType = 40;
                break;
            }
            case 15: {
                this.shotType = 48;
            }
        }
        // The value returned is the total of all counted tiles, not just the chosen kind.
        int total = 0;
        for (int i = 0; i < 16; ++i) {
            total += kindCounts[i];
        }
        // Kind 64 is tested first: three or more of it wins even when another kind is more common.
        if (kindCounts[0] >= 3) {
            this.shotType = 64;
            return total;
        }
        if (kindCounts[best] >= 3) {
            return total;
        }
        return 0;
    }

	// Counts horizontal and vertical runs of 3 to 7 matching tiles and adds them to the score.
	private void scoreRuns()
	{
		// These counters are reset on every call, but payoutPercent at the end keeps accumulating.
		countOne = 0;
		countRun4 = 0;
		countRun5 = 0;
		countFour = 0;
		countFive = 0;
		int tally = 0;
		// Both passes skip rows 0 and 1, so only rows 2 and below are ever scored.
		for ( int row = 2; row < Tile.rowCount; row++ )
		{
			int mask = cells[0][row].type;
			int run = 1;
			for ( int col = 1; col < columnCount; col++ )
			{
				// A tile joins the run when its mask shares a bit with the previous tile's mask.
				// Because the comparison is always with the previous tile, a two-color tile can
				// link runs of its two colors. A zero mask matches nothing and always breaks a
				// run.
				if ( ( mask & cells[col][row].type ) == 0 )
				{
					if ( run == 3 )
					{
						countOne++;
					}
					if ( run == 4 )
					{
						countRun4++;
					}
					if ( run == 5 )
					{
						countRun5++;
					}
					if ( run == 6 )
					{
						countFour++;
					}
					if ( run == 7 )
					{
						countFive++;
					}
					mask = cells[col][row].type;
					run = 1;
					continue;
				}
				mask = cells[col][row].type;
				run++;
				// A run that reaches the last column has no mismatch after it to close it, so it
				// is counted here. Runs of 1 or 2, or longer than 7, add nothing.
				if ( col == columnCount - 1 )
				{
					if ( run == 3 )
					{
						countOne++;
					}
					if ( run == 4 )
					{
						countRun4++;
					}
					if ( run == 5 )
					{
						countRun5++;
					}
					if ( run == 6 )
					{
						countFour++;
					}
					if ( run == 7 )
					{
						countFive++;
					}
				}
			}
		}
		for ( int col = 0; col < columnCount; col++ )
		{
			int mask = cells[col][2].type;
			int run = 1;
			for ( int row = 3; row < Tile.rowCount; row++ )
			{
				if ( ( mask & cells[col][row].type ) == 0 )
				{
					if ( run == 3 )
					{
						countOne++;
					}
					if ( run == 4 )
					{
						countRun4++;
					}
					if ( run == 5 )
					{
						countRun5++;
					}
					if ( run == 6 )
					{
						countFour++;
					}
					if ( run == 7 )
					{
						countFive++;
					}
					mask = cells[col][row].type;
					run = 1;
					continue;
				}
				mask = cells[col][row].type;
				run++;
				if ( row == Tile.rowCount - 1 )
				{
					if ( run == 3 )
					{
						countOne++;
					}
					if ( run == 4 )
					{
						countRun4++;
					}
					if ( run == 5 )
					{
						countRun5++;
					}
					if ( run == 6 )
					{
						countFour++;
					}
					if ( run == 7 )
					{
						countFive++;
					}
				}
			}
		}
		// Each run adds its own length, so one run of 3 plus one run of 5 adds 3 + 5 = 8.
		payoutPercent += countOne * 3 + countRun4 * 4 + countRun5 * 5 + countFour * 6 + countFive * 7;
	}

	// Opens the first hint popup whose condition is met and that has not been shown yet.
	private void checkPopups()
	{
		// Only one popup may be open at a time, so a pending one blocks the scan.
		if ( dialogOpen )
		{
			return;
		}
		int cell64Count = 0;
		int multiBitCount = 0;
		int state29Count = 0;
		int state28Count = 0;
		for ( int col = 0; col < columnCount; col++ )
		{
			for ( int row = 2; row < Tile.rowCount; row++ )
			{
				// The break leaves only this column's row loop, so the counts can be lower than
				// the real totals. Below, only whether each count is nonzero is used.
				if ( cells[col][row].type == 64 )
				{
					cell64Count++;
					if ( !hintDone1 )
					{
						// The offsets -2 and -16 place the 24-pixel marker just above the tile. A
						// later column with a qualifying tile overwrites the position.
						markerX = cells[col][row].x - 2;
						markerY = cells[col][row].y - 16;
						break;
					}
				}
				if ( cells[col][row].state == 28 )
				{
					state28Count++;
					if ( !hintDone6 )
					{
						markerX = cells[col][row].x - 2;
						markerY = cells[col][row].y - 16;
						break;
					}
				}
				if ( cells[col][row].state == 29 )
				{
					state29Count++;
					if ( !hintDone0 )
					{
						markerX = cells[col][row].x - 2;
						markerY = cells[col][row].y - 16;
						break;
					}
				}
				// Only bits 2 to 32 are counted; bit 1 and 64 are ignored. So bits == 2 means
				// exactly two of these five colors.
				int bits = 0;
				if ( ( cells[col][row].type & 2 ) != 0 )
				{
					bits++;
				}
				if ( ( cells[col][row].type & 4 ) != 0 )
				{
					bits++;
				}
				if ( ( cells[col][row].type & 8 ) != 0 )
				{
					bits++;
				}
				if ( ( cells[col][row].type & 16 ) != 0 )
				{
					bits++;
				}
				if ( ( cells[col][row].type & 32 ) != 0 )
				{
					bits++;
				}
				if ( bits == 2 )
				{
					multiBitCount++;
					if ( !hintDone2 )
					{
						markerX = cells[col][row].x - 2;
						markerY = cells[col][row].y - 16;
						break;
					}
				}
			}
		}
		// The branches form a priority order, and at most one popup opens per call. Each branch
		// sets popupScript to the script index it loads and saves screenState in popupReturnState before
		// switching to 73.
		if ( hint7Pending && screenState == 51 )
		{
			popupScript = 7;
			dialogLines = loadScript( "/popup", 7 );
			popupReturnState = screenState;
			screenState = 73;
			dialogOpen = true;
		}
		else if ( !hintDone0 && state29Count > 0 )
		{
			popupScript = 0;
			dialogLines = loadScript( "/popup", 0 );
			popupReturnState = screenState;
			screenState = 73;
			dialogOpen = true;
		}
		else if ( !hintDone1 && cell64Count > 0 )
		{
			popupScript = 1;
			dialogLines = loadScript( "/popup", 1 );
			popupReturnState = screenState;
			screenState = 73;
			dialogOpen = true;
		}
		else if ( !hintDone2 && multiBitCount > 0 )
		{
			popupScript = 2;
			dialogLines = loadScript( "/popup", 2 );
			popupReturnState = screenState;
			screenState = 73;
			dialogOpen = true;
		}
		else if ( !hintDone3 && animal1State == 2 )
		{
			markerX = animal1X;
			markerY = animal1Y;
			popupScript = 3;
			dialogLines = loadScript( "/popup", 3 );
			popupReturnState = screenState;
			screenState = 73;
			dialogOpen = true;
		}
		else if ( !hintDone4 && animal2State == 1 )
		{
			markerX = animal2X;
			markerY = animal2Y - 16;
			popupScript = 4;
			dialogLines = loadScript( "/popup", 4 );
			popupReturnState = screenState;
			screenState = 73;
			dialogOpen = true;
		}
		else if ( !hintDone5 && animal0State == 4 )
		{
			markerX = animal0X;
			markerY = animal0Y;
			popupScript = 5;
			dialogLines = loadScript( "/popup", 5 );
			popupReturnState = screenState;
			screenState = 73;
			dialogOpen = true;
		}
		else if ( !hintDone6 && state28Count > 0 )
		{
			popupScript = 6;
			dialogLines = loadScript( "/popup", 6 );
			popupReturnState = screenState;
			screenState = 73;
			dialogOpen = true;
		}
	}

	private void updatePopup()
	{
		// markerFrame cycles through 0, 1, 2, holding each value for 3 calls, so a full cycle takes
		// 9 calls.
		if ( ++animTick >= 3 )
		{
			animTick = 0;
			if ( ++markerFrame >= 3 )
			{
				markerFrame = 0;
			}
		}
		handleInput();
	}

	private void paintPopup( Graphics graphics )
	{
		if ( !dialogOpen )
		{
			return;
		}
		// shineImage is a strip of 24-pixel frames. The negative x offset together with the 24x24
		// clip shows frame markerFrame. Tutorial pages (100) and popup 7 get no marker.
		if ( popupScript != 100 && popupScript != 7 )
		{
			graphics.translate( markerX, markerY );
			graphics.setClip( 0, 0, 24, 24 );
			graphics.drawImage( shineImage, 0 - markerFrame * 24, 0, 20 );
			graphics.translate( -markerX, -markerY );
		}
		// Popup 5 marks a 2x2 block by adding markers one cell to the right, one cell below, and
		// diagonally.
		if ( popupScript == 5 )
		{
			graphics.translate( markerX + 24, markerY );
			graphics.setClip( 0, 0, 24, 24 );
			graphics.drawImage( shineImage, 0 - markerFrame * 24, 0, 20 );
			graphics.translate( -( markerX + 24 ), -markerY );
			graphics.translate( markerX, markerY + 24 );
			graphics.setClip( 0, 0, 24, 24 );
			graphics.drawImage( shineImage, 0 - markerFrame * 24, 0, 20 );
			graphics.translate( -markerX, -( markerY + 24 ) );
			graphics.translate( markerX + 24, markerY + 24 );
			graphics.setClip( 0, 0, 24, 24 );
			graphics.drawImage( shineImage, 0 - markerFrame * 24, 0, 20 );
			graphics.translate( -( markerX + 24 ), -( markerY + 24 ) );
		}
		// When the marker is low, the box moves up 110, otherwise up 13. The same test at the end
		// of the method undoes this shift, and markerY does not change in between.
		if ( markerY >= screenWidth / 2 )
		{
			graphics.translate( 0, -110 );
		}
		else
		{
			graphics.translate( 0, -13 );
		}
		graphics.translate( 6, 120 );
		graphics.setClip( 0, 0, bgFinal.getWidth(), bgFinal.getHeight() );
		graphics.drawImage( bgFinal, 0, 0, 20 );
		graphics.translate( -6, -120 );
		// The two lower strips drop their top 2 rows, so the three strips together span 120 to
		// about 166 plus one strip height.
		graphics.translate( 6, 143 );
		graphics.setClip( 0, 2, bgFinal.getWidth(), bgFinal.getHeight() - 2 );
		graphics.drawImage( bgFinal, 0, 0, 20 );
		graphics.translate( -6, -143 );
		graphics.translate( 6, 166 );
		graphics.setClip( 0, 2, bgFinal.getWidth(), bgFinal.getHeight() - 2 );
		graphics.drawImage( bgFinal, 0, 0, 20 );
		graphics.translate( -6, -166 );
		// Breaking out of defaultFace skips the face drawn at the end of the block; falling through draws
		// it at y 142. faceImage is a strip of 25-pixel frames. An offset of 75 + variant * 25
		// picks frame 3 + variant, while frames 0 and 1 are drawn as a stacked pair at y 125 and
		// 150.
		defaultFace:
		{
			if ( popupScript == 100 )
			{
				// On tutorial pages, the face depends on the tutorial step (tutorialStage) and the page
				// (popupPage). Steps not listed draw no face.
				switch ( tutorialStage )
				{
					case 0:
						switch ( popupPage )
						{
							case 0:
							case 4:
							case 5:
							case 6:
							case 7:
								break;

							case 1:
								if ( easyMode )
								{
									break;
								}
								graphics.translate( 11, 142 );
								graphics.setClip( 0, 0, 25, 25 );
								graphics.drawImage( faceImage, 0 - ( 75 + audioManager.variant * 25 ), 0, 20 );
								graphics.translate( -11, -142 );
								break defaultFace;

							case 2:
								if ( easyMode )
								{
									break;
								}
								graphics.translate( 11, 125 );
								graphics.setClip( 0, 0, 25, 25 );
								graphics.drawImage( faceImage, 0, 0, 20 );
								graphics.translate( -11, -125 );
								graphics.translate( 11, 150 );
								graphics.setClip( 0, 0, 25, 25 );
								graphics.drawImage( faceImage, -25, 0, 20 );
								graphics.translate( -11, -150 );
								break defaultFace;

							case 3:
								if ( easyMode )
								{
									graphics.translate( 11, 125 );
									graphics.setClip( 0, 0, 25, 25 );
									graphics.drawImage( faceImage, 0, 0, 20 );
									graphics.translate( -11, -125 );
									graphics.translate( 11, 150 );
									graphics.setClip( 0, 0, 25, 25 );
									graphics.drawImage( faceImage, -25, 0, 20 );
									graphics.translate( -11, -150 );
									break defaultFace;
								}
								graphics.translate( 11, 142 );
								graphics.setClip( 0, 0, 25, 25 );
								graphics.drawImage( faceImage, 0 - ( 75 + audioManager.variant * 25 ), 0, 20 );
								graphics.translate( -11, -142 );
								break defaultFace;

							default:
								break defaultFace;
						}
						graphics.translate( 11, 142 );
						graphics.setClip( 0, 0, 25, 25 );
						graphics.drawImage( faceImage, 0 - ( 75 + audioManager.variant * 25 ), 0, 20 );
						graphics.translate( -11, -142 );
						break defaultFace;

					case 2:
						switch ( popupPage )
						{
							case 0:
							case 1:
							case 3:
							case 4:
							case 5:
							case 6:
							case 7:
								graphics.translate( 11, 142 );
								graphics.setClip( 0, 0, 25, 25 );
								graphics.drawImage( faceImage, 0 - ( 75 + audioManager.variant * 25 ), 0, 20 );
								graphics.translate( -11, -142 );
								break;

							case 2:
								graphics.translate( 11, 125 );
								graphics.setClip( 0, 0, 25, 25 );
								graphics.drawImage( faceImage, 0, 0, 20 );
								graphics.translate( -11, -125 );
								graphics.translate( 11, 150 );
								graphics.setClip( 0, 0, 25, 25 );
								graphics.drawImage( faceImage, -25, 0, 20 );
								graphics.translate( -11, -150 );
								break;

							default:
								break;
						}
						break defaultFace;

					case 4:
						switch ( popupPage )
						{
							case 0:
								graphics.translate( 11, 142 );
								graphics.setClip( 0, 0, 25, 25 );
								graphics.drawImage( faceImage, 0 - ( 75 + audioManager.variant * 25 ), 0, 20 );
								graphics.translate( -11, -142 );
								break;

							default:
								break;
						}
						break defaultFace;

					case 7:
						switch ( popupPage )
						{
							case 0:
							case 1:
							case 2:
								graphics.translate( 11, 142 );
								graphics.setClip( 0, 0, 25, 25 );
								graphics.drawImage( faceImage, 0 - ( 75 + audioManager.variant * 25 ), 0, 20 );
								graphics.translate( -11, -142 );
								break;

							case 3:
								graphics.translate( 11, 125 );
								graphics.setClip( 0, 0, 25, 25 );
								graphics.drawImage( faceImage, 0, 0, 20 );
								graphics.translate( -11, -125 );
								graphics.translate( 11, 150 );
								graphics.setClip( 0, 0, 25, 25 );
								graphics.drawImage( faceImage, -25, 0, 20 );
								graphics.translate( -11, -150 );
								break;

							default:
								break;
						}
						break defaultFace;

					case 8:
					case 9:
					case 10:
					case 12:
					case 15:
					case 18:
					case 20:
						// These steps fall through to the face at the end of the block.
						break;

					default:
						break defaultFace;
				}
			}
			graphics.translate( 11, 142 );
			graphics.setClip( 0, 0, 25, 25 );
			graphics.drawImage( faceImage, 0 - ( 75 + audioManager.variant * 25 ), 0, 20 );
			graphics.translate( -11, -142 );
		}
		graphics.setClip( 0, 0, screenWidth, screenHeight );
		// This switch sets page counts for hint popups. For tutorial pages (100), the count was
		// set when the page opened, and the captions are cleared here.
		switch ( popupScript )
		{
			case 0:
				popupPageTotal = 3;
				break;
			case 1:
				popupPageTotal = 4;
				break;
			case 2:
				popupPageTotal = 2;
				break;
			case 3:
				popupPageTotal = 3;
				break;
			case 4:
				popupPageTotal = 2;
				break;
			case 5:
				popupPageTotal = 4;
				break;
			case 6:
				popupPageTotal = 2;
				break;
			case 7:
				popupPageTotal = 3;
				break;

			default:
				setCaptions( "", "" );
				break;
		}
		// Each page holds four lines, so page 1 shows lines 4 to 7. Indexes past the end of the
		// array and null lines are skipped.
		for ( int slot = 0; slot < 4; slot++ )
		{
			if ( slot + popupPage * 4 < dialogLines.length && dialogLines[slot + popupPage * 4] != null )
			{
				TextRenderer.drawText( graphics, dialogLines[slot + popupPage * 4], 41, 125 + slot * lineHeight, 20 );
			}
		}
		if ( popupPageTotal > 1 )
		{
			TextRenderer.drawText( graphics, new StringBuffer().append( popupPage + 1 ).append( "/" ).append( popupPageTotal ).toString(), 12, 180, 20 );
		}
		if ( popupPageTotal != 1 )
		{
			// The page arrow bobs 2 pixels, switching position every 6 calls.
			if ( ++pageArrowTick > 5 )
			{
				pageArrowTick = 0;
				pageArrowUp = !pageArrowUp;
			}
			if ( pageArrowUp )
			{
				graphics.translate( 153, 180 );
				graphics.setClip( 0, 0, battleCursor.getWidth(), battleCursor.getHeight() );
				graphics.drawImage( battleCursor, 0, 0, 20 );
				graphics.translate( -153, -180 );
			}
			else
			{
				graphics.translate( 153, 182 );
				graphics.setClip( 0, 0, battleCursor.getWidth(), battleCursor.getHeight() );
				graphics.drawImage( battleCursor, 0, 0, 20 );
				graphics.translate( -153, -182 );
			}
		}
		// Reverses the vertical shift applied before the box was drawn.
		if ( markerY >= screenWidth / 2 )
		{
			graphics.translate( 0, 110 );
			return;
		}
		graphics.translate( 0, 13 );
	}

	// Sets up the fixed practice board used by the tutorial.
	private void initTutorialBoard()
	{
		resetState();
		colorCount = 5;
		allowBlast = false;
		allowSpecialPieces = false;
		leftActive = true;
		rightActive = false;
		// The grid is centred on the screen. The left selector sits one cell left of the grid's
		// left edge, and the right selector sits at its right edge.
		leftPlayer.x = screenWidth / 2 - Tile.cellWidth * columnCount / 2 - ( Tile.cellWidth + 0 );
		// The left selector starts one cell plus the margin above the screen. updateTutorialIntro slides
		// it down to 94 - cellHeight, the row rightPlayer is given below.
		leftPlayer.y = -( Tile.offsetY + Tile.cellHeight );
		rightPlayer.x = screenWidth / 2 + Tile.cellWidth * columnCount / 2 + 0;
		rightPlayer.y = 94 - Tile.offsetY;
		leftPlayer.state = 1;
		rightPlayer.state = 1;
		activeRow = 6;
		treasureGoal = 999;
		// health and rightHealth both start equal to the goal of 2000.
		maxHealth = 2000;
		health = maxHealth;
		rightHealth = maxHealth;
		// Placed 101 pixels past the right edge, off screen.
		slideBannerX = screenWidth + 101;
		slideBannerY = screenHeight / 3;
		gaveUp = false;
		spawnTiles( columnCount );
		// These are written after spawnTiles, so columns 0 to 2 of rows 0 to 9 start with these
		// exact colors.
		cells[0][0].type = 16;
		cells[1][0].type = 4;
		cells[2][0].type = 16;
		cells[0][1].type = 8;
		cells[1][1].type = 32;
		cells[2][1].type = 8;
		cells[0][2].type = 2;
		cells[1][2].type = 16;
		cells[2][2].type = 32;
		cells[0][3].type = 2;
		cells[1][3].type = 4;
		cells[2][3].type = 8;
		cells[0][4].type = 32;
		cells[1][4].type = 8;
		cells[2][4].type = 32;
		cells[0][5].type = 16;
		cells[1][5].type = 16;
		cells[2][5].type = 4;
		cells[0][6].type = 2;
		cells[1][6].type = 4;
		cells[2][6].type = 16;
		cells[0][7].type = 32;
		cells[1][7].type = 32;
		cells[2][7].type = 4;
		cells[0][8].type = 16;
		cells[1][8].type = 32;
		cells[2][8].type = 2;
		cells[0][9].type = 16;
		cells[1][9].type = 8;
		cells[2][9].type = 32;
		leftPlayer.type = 16;
		leftPower = 3;
		updateProgress();
	}

	// One tutorial frame: advances the board and opens the next tutorial page when its step is reached.
	private void updateTutorialBoard()
	{
		if ( ++animTick >= 3 )
		{
			animTick = 0;
			if ( ++markerFrame >= 3 )
			{
				markerFrame = 0;
			}
		}
		// barFlash alternates between 0 and 1, holding each value for 11 calls.
		if ( ++barFlashTick > 10 )
		{
			barFlashTick = 0;
			if ( ++barFlash > 1 )
			{
				barFlash = 0;
			}
		}
		// Step 5 advances to 6 once flashTick reaches 0, and points the marker at cell (0, 6).
		if ( tutorialStage == 5 && flashTick == 0 )
		{
			markerX = cells[0][6].x - 2;
			markerY = cells[0][6].y - 16;
			leftPower = 0;
			tutorialStage = 6;
		}
		updateShots();
		if ( !tickClearBlink() && !fillEmptyCells() )
		{
			if ( findMatches() )
			{
				chainMatches++;
				if ( currentPlayer == 1 )
				{
					shotsAtLeft++;
				}
				else if ( currentPlayer == 0 )
				{
					shotsAtRight++;
				}
				resolveMatches();
			}
			else if ( !updateFlash() )
			{
				// Tutorial pages open only when the board is idle: nothing is falling, filling,
				// matching, flashing, sliding or dropping, and the four counters are zero. tutorialStage
				// holds the tutorial step. Each case opens its page and moves tutorialStage to the next
				// value; the steps in between advance elsewhere.
				if ( !animateSlide() && !updateDrop() && shotsAtLeft == 0 && shotAFlying == 0 && shotsAtRight == 0 && shotBFlying == 0 )
				{
					switch ( tutorialStage )
					{
						case 1:
							// Steps 1, 3 and 6 require dropStep to still be 0. A match while
							// rightActive sets it to 1 below, which blocks these pages.
							if ( dropStep == 0 && targetReached && leftActive )
							{
								popupPage = 0;
								popupScript = 100;
								dialogLines = loadScript( "/tutorial", 1 );
								popupPageTotal = 7;
								dialogOpen = true;
								tutorialStage = 2;
							}
							break;

						case 3:
							if ( dropStep == 0 && targetReached && leftActive )
							{
								popupPage = 0;
								popupScript = 100;
								dialogLines = loadScript( "/tutorial", 2 );
								popupPageTotal = 1;
								dialogOpen = true;
								leftPower = leftPowerMax;
								tutorialStage = 4;
							}
							break;

						case 6:
							if ( dropStep == 0 && targetReached && leftActive )
							{
								popupPage = 0;
								popupScript = 100;
								dialogLines = loadScript( "/tutorial", 3 );
								popupPageTotal = 4;
								dialogOpen = true;
								tutorialStage = 7;
							}
							break;

						case 11:
							if ( animal1State == 2 )
							{
								popupPage = 0;
								popupScript = 100;
								dialogLines = loadScript( "/tutorial", 7 );
								popupPageTotal = 2;
								dialogOpen = true;
								markerX = animal1X - 2;
								markerY = animal1Y - 13;
								tutorialStage = 12;
							}
							break;

						case 13:
							if ( animal1State == 0 )
							{
								spawnRight();
								tutorialStage = 14;
							}
							break;

						case 14:
							if ( animal2State == 1 )
							{
								popupPage = 0;
								popupScript = 100;
								dialogLines = loadScript( "/tutorial", 8 );
								popupPageTotal = 2;
								dialogOpen = true;
								markerX = animal2X - 2;
								markerY = animal2Y - 13;
								tutorialStage = 15;
							}
							break;

						case 16:
							if ( animal2State == 0 )
							{
								initBanner();
								tutorialStage = 17;
							}
							break;

						case 17:
							if ( animal0State == 4 )
							{
								popupPage = 0;
								popupScript = 100;
								dialogLines = loadScript( "/tutorial", 9 );
								popupPageTotal = 4;
								dialogOpen = true;
								markerX = animal0X;
								markerY = animal0Y;
								tutorialStage = 18;
							}
							break;

						// Final step: swaps the image sets, leaves for screen 11 and saves the
						// game record.
						case 19:
							if ( animal0State == 0 )
							{
								helpView = 0;
								frameTicks = 0;
								releaseImagesForState( 66 );
								loadImagesForState( 8 );
								screenState = 11;
								nextState = 11;
								writeRecord( "gamedata", serializeGame(), 1 );
							}
							break;
					}
					handleInput();
				}
				// chainMatches counts matches since the board last settled. It and the chain
				// counters reset whenever no match or flash is pending.
				if ( chainMatches > 0 )
				{
					switch ( tutorialStage )
					{
						case 1:
							if ( rightActive )
							{
								dropStep = 1;
							}
							break;

						case 3:
							if ( rightActive )
							{
								dropStep = 1;
							}
							break;

						case 6:
							if ( rightActive )
							{
								dropStep = 1;
							}
							break;
					}
				}
				chainMatches = 0;
				clearCount = 0;
				chainCount = 0;
			}
		}
		updateEffect();
		updateRight();
		updateLeft();
	}

	// Slides the left selector down; once in place, opens the first tutorial page.
	private void updateTutorialIntro()
	{
		// Runs only while introPhase is 0. It moves the selector down by up to 5 pixels per call and
		// stops at the first pixel that reaches the target row.
		if ( introPhase == 0 )
		{
			for ( int step = 0; step < 5; step++ )
			{
				leftPlayer.y++;
				if ( leftPlayer.y >= 94 - Tile.offsetY )
				{
					popupPage = 0;
					popupScript = 100;
					// easyMode picks the 8-page script 0; otherwise the 6-page script 4 is used.
					if ( easyMode )
					{
						dialogLines = loadScript( "/tutorial", 0 );
						popupPage = 0;
						popupPageTotal = 8;
					}
					else
					{
						dialogLines = loadScript( "/tutorial", 4 );
						popupPage = 0;
						popupPageTotal = 6;
					}
					dialogOpen = true;
					screenState = 66;
					return;
				}
			}
		}
	}

  /**
   * Draws the board shifted up 13 pixels. Every translate here is paired with an opposite one,
   * because Graphics.translate adds to the current origin and the next drawing would inherit any
   * leftover shift.
   */
  private void paintTutorialIntro(Graphics g) {

    int col;
    int row;
    g.setClip(0, 0, screenWidth, screenHeight);
    drawBackground(g, 0);
    g.translate(0, -13);
    // The clip is set again after the translate because the clip rectangle is given in the
    // translated coordinates.
    g.setClip(0, 0, screenWidth, screenHeight);

    for (col = 0; col < columnCount; col++)
      for (row = 0; row < Tile.rowCount; row++)
      {
        cells[col][row].draw(g);
        // Only types 28 and 29 get a frame on top of the tile. Other types above 20 draw just the
        // tile.
        if (cells[col][row].state > 20)
          switch (cells[col][row].state - 20)
          {
          case 8:
            drawFrame(g, cells[col][row].x, cells[col][row].y, 2);
            break;

          case 9:
            drawFrame(g, cells[col][row].x, cells[col][row].y, 0);
            break;

          default:
            break;
          }
      }

    g.setClip(0, 0, screenWidth, screenHeight);
    // Anchor 20 is TOP|LEFT. The arrows sit 9 pixels left of the left player and 5 pixels past the
    // right edge of the right player's tile.
    g.drawImage(arrowIcon, leftPlayer.x - 9, 0, 20);
    g.drawImage(arrowIcon, leftPlayer.x - 9, 42, 20);
    g.drawImage(arrowIcon, rightPlayer.x + Tile.cellHeight + 5, 0, 20);
    g.drawImage(arrowIcon, rightPlayer.x + Tile.cellHeight + 5, 42, 20);
    // At most one side's tile is drawn. The left side wins when both flags are set.
    if (leftActive)
    {
        leftPlayer.draw(g);
    } else if (rightActive)
    {
      rightPlayer.draw(g);
    }
    drawBattlePanel(g);    
    animator.drawPlayer(g, leftPlayer.x - 32, rightPlayer.y - 7, 0, 1, 1, hammerLeft);
    animator.drawPlayer(g, rightPlayer.x + 14, rightPlayer.y - 7, 1, 0, 1, hammerRight);
    g.translate(slideBannerX, slideBannerY);
    drawCommandPiece(g, 7);
    g.translate(-slideBannerX, -slideBannerY);
    // The origin is restored before drawCounter, so the counter is drawn in screen coordinates.
    g.translate(0, 13);
    if(screenState == 62)
      drawCounter(g);
  }

  /**
   * Board variant used with blink and tutorial effects. Types 0, 2 and 3 are drawn only while
   * blinking is set and are skipped completely otherwise.
   */
  private void paintTutorial(Graphics g) {

    int col;
    int row;
    g.setClip(0, 0, screenWidth, screenHeight);
    drawBackground(g, 0);
    g.translate(0, -13);
    g.setClip(0, 0, screenWidth, screenHeight);

    for (col = 0; col < columnCount; col++)
      for (row = 0; row < Tile.rowCount; row++)
      {
        if ((cells[col][row].state == 0 || cells[col][row].state == 2 || cells[col][row].state == 3) && blinking)
        {
          // The frame advances every second blink phase; for example, blinkPhase 5 shows frame 2.
          cells[col][row].frame = blinkPhase / 2;
          cells[col][row].draw(g);
          if(cells[col][row].type == 64)
            drawCellHighlight(g, col, row);
        } else
        if(cells[col][row].state != 0 && cells[col][row].state != 2 && cells[col][row].state != 3)
        {
          cells[col][row].draw(g);
          if(cells[col][row].state == 10)
          {
            drawFrame(g, cells[col][row].x + 3, cells[col][row].y + 3, 13);
            // When several type-10 cells exist, the scan runs column by column, so effectX and effectY
            // end up holding the last one.
            effectX = cells[col][row].x;
            effectY = cells[col][row].y;
          }
        }
        if(cells[col][row].state > 20)
          switch (cells[col][row].state - 20)
          {
          case 8:
            drawFrame(g, cells[col][row].x, cells[col][row].y, 2);
            break;

          case 9:
            drawFrame(g, cells[col][row].x, cells[col][row].y, 0);
            break;

          default:
            break;
          }
      }

    g.setClip(0, 0, screenWidth, screenHeight);
    g.drawImage(arrowIcon, leftPlayer.x - 9, 0, 20);
    g.drawImage(arrowIcon, leftPlayer.x - 9, 42, 20);
    g.drawImage(arrowIcon, rightPlayer.x + Tile.cellHeight + 5, 0, 20);
    g.drawImage(arrowIcon, rightPlayer.x + Tile.cellHeight + 5, 42, 20);
    if (leftActive)
    {
        leftPlayer.draw(g);
        if(leftPlayer.state == 10)
            drawFrame(g, leftPlayer.x + 3, leftPlayer.y + 3, 13);
    } else 
    	if (rightActive)
    {
        rightPlayer.draw(g);	
        if(rightPlayer.state == 10)
          drawFrame(g, rightPlayer.x + 3, rightPlayer.y + 3, 13);
    }
    
    drawFlash(g);
    drawBattlePanel(g);
    paintPlayers(g);
    // The origin returns to screen coordinates before the effects, so the tutorial pointers below
    // are placed in unshifted screen pixels.
    g.translate(0, 13);
    drawEffect(g);
    paintRight(g);
    paintLeft(g);    
    // Tutorial pointer drawn over the target cell
    switch (tutorialStage) {
    // In steps 1, 3 and 6 the pointer is hidden once targetReached is set, which happens when the
    // player reaches the target column.
    case 1:
        if (!targetReached) {
            g.translate(markerX, markerY);
            g.setClip(0, 0, 24, 24);
            // shineImage is a horizontal strip of 24x24 frames. Offsetting by -markerFrame*24
            // under a 24x24 clip shows only one frame; for example, markerFrame 2 shows pixels 48
            // to 71.
            g.drawImage(shineImage, 0 - markerFrame * 24, 0, 20);
            g.translate(-markerX, -markerY);
        }
      break;
    case 3:
      if (!targetReached) {
          g.translate(markerX, markerY);
          g.setClip(0, 0, 24, 24);
          g.drawImage(shineImage, 0 - markerFrame * 24, 0, 20);
          g.translate(-markerX, -markerY);
      }
      break;
    case 6:
        if (!targetReached) {
            g.translate(markerX, markerY);
            g.setClip(0, 0, 24, 24);
            g.drawImage(shineImage, 0 - markerFrame * 24, 0, 20);
            g.translate(-markerX, -markerY);
        }
      break;
    case 8:
    case 9:
    case 10:
    case 12:
    case 15:
    case 20:
        g.translate(markerX, markerY);
        g.setClip(0, 0, 24, 24);
        g.drawImage(shineImage, 0 - markerFrame * 24, 0, 20);
        g.translate(-markerX, -markerY);
      break;
    // Step 18 points at a 2x2 block of cells, so the same frame is drawn at four 24-pixel offsets.
    case 18:
        g.translate(markerX, markerY);
        g.setClip(0, 0, 24, 24);
        g.drawImage(shineImage, 0 - markerFrame * 24, 0, 20);
        g.translate(-markerX, -markerY);
        g.translate(markerX + 24, markerY);
        g.setClip(0, 0, 24, 24);
        g.drawImage(shineImage, 0 - markerFrame * 24, 0, 20);
        g.translate(-(markerX + 24), -markerY);
        g.translate(markerX, markerY + 24);
        g.setClip(0, 0, 24, 24);
        g.drawImage(shineImage, 0 - markerFrame * 24, 0, 20);
        g.translate(-markerX, -(markerY + 24));
        g.translate(markerX + 24, markerY + 24);
        g.setClip(0, 0, 24, 24);
        g.drawImage(shineImage, 0 - markerFrame * 24, 0, 20);
        g.translate(-(markerX + 24), -(markerY + 24));
      break;
    default:
      break;
    }
    if(screenState == 63)
      drawCounter(g);
    // The clip is reset because the pointer code leaves it at 24x24, which would crop the bottom
    // bar. Anchor 36 is BOTTOM|LEFT.
    g.setClip(0, 0, screenWidth, screenHeight);
    g.drawImage(battleCursor, screenWidth - 18, screenHeight, 36);
  }
    
  // Returns one section of a script file; a layout array holds the section
  // count followed by the start line of each section.
  private String[] loadScript(String name, int section)
  {
    String[] sectionLines = null;
    String[] result = null;
    String fileName = new StringBuffer().append(name).append(".dat").toString();
    String[] allLines = readStrings(fileName, section);
    // Only popup.dat and tutorial.dat are sliced. Any other name returns null.
    if (fileName.equals("/popup.dat"))
    {
      // A section that is not the last one ends where the next one starts. The last section runs
      // to the end of the file.
      if (section + 1 < this.menuLayout[0])
        sectionLines = new String[this.menuLayout[(section + 2)] - this.menuLayout[(section + 1)]];
      else
        sectionLines = new String[allLines.length - this.menuLayout[(this.menuLayout.length - 1)]];
      result = sectionLines;
      for (int i = 0; i < result.length; i++)
        result[i] = allLines[(i + this.menuLayout[(section + 1)])];
    }
    if (fileName.equals("/tutorial.dat"))
    {
      if (section + 1 < this.helpLayout[0])
        sectionLines = new String[this.helpLayout[(section + 2)] - this.helpLayout[(section + 1)]];
      else
        sectionLines = new String[allLines.length - this.helpLayout[(this.helpLayout.length - 1)]];
      result = sectionLines;
      for (int j = 0; j < result.length; j++)
        result[j] = allLines[(j + this.helpLayout[(section + 1)])];
    }
    return result;
  }
  
  /**
   * tutorialStage acts as the tutorial step number. actionConsumed lets a single press advance at most
   * one step, and no input counts while roundWon, roundLost or paused2 is set.
   */
  private void handleTutorialKeys()
  {
    // 53 is KEY_NUM5 and 8 is the FIRE game action, so either one confirms.
    if ((this.pendingKey == 53) || (this.pendingKey == 8))
    {
      if ((!this.actionConsumed) && (!this.roundWon) && (!this.roundLost) && (!this.paused2))
      {
        switch (this.tutorialStage)
        {
        // Steps 1, 3 and 6 wait for the player to reach a given row (5, 7 or 6). dropStep
        // is set only the first time targetReached turns on.
        case 1:
          if (this.activeRow == 5)
          {
            if (!this.targetReached)
              this.dropStep = 1;
            this.targetReached = true;
          }
          else
          {
            this.popupPage = 0;
            this.popupScript = 100;
            this.dialogLines = loadScript("/tutorial", 5);
            this.popupPageTotal = 1;
            this.dialogOpen = true;
            // Pressing confirm on the wrong column shows a one-page reminder. The current step is
            // saved in savedTutorialStage, and step 20 restores it.
            this.savedTutorialStage = this.tutorialStage;
            this.tutorialStage = 20;
          }
          break;
        case 0:
          // In dialog steps, popupPage counts pages, and confirm moves on once the counter
          // reaches the step's page count.
          if (++this.popupPage >= this.popupPageTotal)
          {
            this.popupPage = 0;
            this.dialogOpen = false;
            this.markerX = (this.cells[0][5].x - 2);
            this.markerY = (this.cells[0][5].y - 16);
            this.targetReached = false;
            this.tutorialStage = 1;
          }
          break;
        case 2:
          if (++this.popupPage >= 7)
          {    
            this.popupPage = 0;
            this.dialogOpen = false;
            this.markerX = (this.cells[0][7].x - 2);
            this.markerY = (this.cells[0][7].y - 16);
            this.targetReached = false;
            this.tutorialStage = 3;
          }
          break;
        case 3:
          if (this.activeRow == 7)
          {
            if (!this.targetReached)
              this.dropStep = 1;
            this.targetReached = true;
          }
          else
          {
            this.popupPage = 0;
            this.popupScript = 100;
            this.dialogLines = loadScript("/tutorial", 5);
            this.popupPageTotal = 1;
            this.dialogOpen = true;
            this.savedTutorialStage = this.tutorialStage;
            this.tutorialStage = 20;
          }
          break;
        case 4:
          if (++this.popupPage >= 1)
          {
            this.popupPage = 0;
            this.dialogOpen = false;
            this.flashTick = 1;
            this.targetReached = false;
            this.tutorialStage = 5;
          }
          break;
        case 6:
          if (this.activeRow == 6)
          {
            if (!this.targetReached)
              this.dropStep = 1;
            this.targetReached = true;
          }
          else
          {
            this.popupPage = 0;
            this.popupScript = 100;
            this.dialogLines = loadScript("/tutorial", 5);
            this.popupPageTotal = 1;
            this.dialogOpen = true;
            this.savedTutorialStage = this.tutorialStage;
            this.tutorialStage = 20;
          }
          break;
        case 7:
          // This ends the tutorial, and it must stay in step with the skip path under key 100:
          // save with easyMode off, then go to screen state 11.
          if (++this.popupPage >= 4)
          {
            this.playTrack(2);
            this.helpView = 0;
            this.frameTicks = 0;
            this.releaseImagesForState(66);
            this.loadImagesForState(8);
            this.screenState = 11;
            this.nextState = 11;
            this.easyMode = false;
            GameCanvas.writeRecord("gamedata", serializeGame(), 1);
            this.pendingKey = 0;
          }
          break;
        case 8:
          if (++this.popupPage >= 1)
          {
            this.popupPage = 0;
            this.popupScript = 100;
            this.dialogLines = loadScript("/tutorial", 5);
            this.popupPageTotal = 2;
            this.markerX = (this.cells[1][8].x - 2);
            this.markerY = (this.cells[1][8].y - 16);
            this.dialogOpen = true;
            this.tutorialStage = 9;
          }
          break;
        case 9:
          if (++this.popupPage >= 2)
          {
            this.popupPage = 0;
            this.popupScript = 100;
            this.dialogLines = loadScript("/tutorial", 6);
            this.popupPageTotal = 2;
            this.markerX = (this.cells[2][3].x - 2);
            this.markerY = (this.cells[2][3].y - 16);
            this.dialogOpen = true;
            this.tutorialStage = 10;
          }
          break;
        case 10:
          if (++this.popupPage >= 2)
          {
            this.dialogOpen = false;
            this.spawnLeft();
            this.tutorialStage = 11;
          }
          break;
        case 12:
          if (++this.popupPage >= 2)
          {
            this.dialogOpen = false;
            this.animal1State = 4;
            this.tutorialStage = 13;
          }
          break;
        case 15:
          if (++this.popupPage >= 2)
          {
            this.dialogOpen = false;
            this.animal2State = 3;
            this.tutorialStage = 16;
          }
          break;
        case 18:
          if (++this.popupPage >= 4)
          {
            this.dialogOpen = false;
            this.animal0State = 3;
            this.tutorialStage = 19;
          }
          break;
        case 20:
          this.dialogOpen = false;
          this.targetReached = false;
          this.tutorialStage = this.savedTutorialStage;
          break;
        default:
          break;
        }
        this.actionConsumed = true;
      }
      return;
    }
    // 50 is KEY_NUM2 and 1 is UP. In dialog steps this pages back, stopping at 0. Up is ignored
    // while activeRow is 2.
    if (this.pendingKey == 50 || (this.pendingKey == 1))
    {
      if ((!this.actionConsumed) && (this.activeRow != 2) && (!this.roundWon) && (!this.roundLost) && (!this.paused2))
      {
        switch (this.tutorialStage)
        {
        case 0:
        case 2:
        case 4:
        case 7:
        case 8:
        case 9:
        case 10:
        case 12:
        case 15:
        case 18:
          if (--this.popupPage < 0)
            this.popupPage = 0;
          break;
        case 1:
        case 3:
        case 6:
          // In pointer steps, up or down starts a one-shot move instead (slideStep 1,
          // moveDirection 0 for up and 1 for down).
          if (!this.targetReached)
          {
            this.moveDirection = 0;
            this.slideStep = 1;
            this.actionConsumed = true;
          }
          break;
        default:
          break;
        }
        this.actionConsumed = true;
      }
      return;
    }
    if ((this.pendingKey == 56) || (this.pendingKey == 6))
    {
      if ((!this.actionConsumed) && (this.activeRow != Tile.rowCount - 1) && (!this.roundWon) && (!this.roundLost) && (!this.paused2))
      {
        switch (this.tutorialStage)
        {
        case 0:
        case 2:
        case 4:
        case 7:
        case 8:
        case 9:
        case 10:
        case 12:
        case 15:
        case 18:
          // Paging forward stops at the last page; for example, popupPageTotal 2 keeps popupPage
          // at 1 or below.
          if (++this.popupPage > this.popupPageTotal - 1)
            this.popupPage = (this.popupPageTotal - 1);
          break;
        case 1:
        case 3:
        case 6:
          if (!this.targetReached)
          {
            this.moveDirection = 1;
            this.slideStep = 1;
            this.actionConsumed = true;
          }
          break;
        default:
          break;
        }
        this.actionConsumed = true;
      }
      return;
    }
    // Key 100 skips the tutorial in the same way as finishing step 7.
    if (this.pendingKey == 100)
    {
      if (!this.actionConsumed)
      {
        this.pendingKey = 0;
        this.playTrack(2);
        this.helpView = 0;
        this.frameTicks = 0;
        this.releaseImagesForState(66);
        this.loadImagesForState(8);
        this.screenState = 11;
        this.nextState = 11;
        this.easyMode = false;
        GameCanvas.writeRecord("gamedata", serializeGame(), 1);
        this.actionConsumed = true;
      }
      return;
    }
  }

  /**
   * Moves the player 1 cursor (choiceCursor) through the characters, wrapping at both ends.
   * characterCount is the number of characters offered, either 2 or 3.
   */
  private void handlePlayerOneChoiceKeys()
  {
    if (this.actionConsumed)
      return;
    if (this.game.isAllCleared())
      this.characterCount = 3;
    else
      this.characterCount = 2;
    switch (this.pendingKey)
    {
    case 56:
    case 6:
      if (++this.choiceCursor > this.characterCount - 1)
        this.choiceCursor = 0;
      this.actionConsumed = true;
      break;
    case 1:
    case 50:
      if (--this.choiceCursor < 0)
        this.choiceCursor = (this.characterCount - 1);
      this.actionConsumed = true;
      break;
    case 53:
    case 8:
      // With two characters the game starts straight away. With three, player 2 picks next,
      // starting on a character other than player 1's.
      if (this.characterCount == 2)
      {
        this.player1Choice = this.choiceCursor;
        this.frameTicks = 0;
        this.screenState = 2;
        this.nextState = 14;
        this.entryMode = 10;
        this.actionConsumed = true;
      }
      else
      {
        this.player1Choice = this.choiceCursor;
        if (this.player1Choice == 0)
          this.choiceCursor = 1;
        else
          this.choiceCursor = 0;
        this.screenState = 75;
        this.actionConsumed = true;
      }
      break;
    case 100:
      this.cursorX = 0;
      this.frameTicks = 0;
      this.screenState = 10;
      this.actionConsumed = true;
      break;
    default:
      break;
    }
    // Cleared even when the key matched nothing, so unhandled keys are dropped rather than queued.
    this.pendingKey = 0;
  }
  
  /**
   * Player 2 selection. The cursor never rests on player1Choice. For example, with three characters
   * and player1Choice 1, pressing down from 0 lands on 2.
   */
  private void handlePlayerTwoChoiceKeys()
  {
    if (this.actionConsumed)
      return;
    if (this.game.isAllCleared())
      this.characterCount = 3;
    else
      this.characterCount = 2;
    switch (this.pendingKey)
    {
    case -2:
    case 56:
    case 6:
      if (++this.choiceCursor > this.characterCount - 1)
        this.choiceCursor = 0;
      // skip the character already taken by player 1
      if (this.choiceCursor == this.player1Choice)
      {
        ++this.choiceCursor;
        if (this.choiceCursor > this.characterCount - 1)
          this.choiceCursor = 0;
      }
      this.actionConsumed = true;
      break;
    case -1:
    case 50:
    case 1:
      if (--this.choiceCursor < 0)
        this.choiceCursor = (this.characterCount - 1);
      if (this.choiceCursor == this.player1Choice)
      {
        --this.choiceCursor;
        if (this.choiceCursor < 0)
          this.choiceCursor = (this.characterCount - 1);
      }
      this.actionConsumed = true;
      break;
    case 53:
    case 8:
      this.player2Choice = this.choiceCursor;
      // Confirm is accepted only when the choice differs from player 1's.
      if (this.player1Choice != this.player2Choice)
      {
        this.frameTicks = 0;
        this.screenState = 2;
        this.nextState = 14;
        this.entryMode = 10;
        this.actionConsumed = true;
      }
      break;
    case 100:
      // Going back puts the cursor on player 1's choice and returns to state 74.
      this.choiceCursor = this.player1Choice;
      this.screenState = 74;
      this.actionConsumed = true;
      break;
    default:
      break;
    }
    this.pendingKey = 0;
  }
    
    /**
     * Rows are 40 pixels apart starting at y 58, so the highlight for index 2 is at y 138. The
     * panel is 166 pixels high for three characters and 140 for two.
     */
    private void drawCharacterSelect(Graphics g, int highlighted) {
        if(this.game.isAllCleared()) {
            this.characterCount = 3;
        } else {
            this.characterCount = 2;
        }

        this.drawBackground(g, screenHeight / 2 - this.backdrop.getHeight() / 2);
        if(this.characterCount == 3) {
            GameData.drawPanel(g, 12, 25, 166);
        } else {
            GameData.drawPanel(g, 12, 25, 140);
        }

        switch(highlighted) {
        case 0:
            g.setColor(232, 206, 170);
            g.fillRect(30, 58, 116, 35);
            GameData.drawFace(g, 0, 40, 63);
            break;
        case 1:
            g.setColor(232, 206, 170);
            g.fillRect(30, 98, 116, 35);
            GameData.drawFace(g, 1, 40, 103);
            break;
        case 2:
            g.setColor(232, 206, 170);
            g.fillRect(30, 138, 116, 35);
            if(this.characterCount == 3) {
                GameData.drawFace(g, 2, 40, 143);
            }
            break;
        default:
            break;
        }

        // States 74 and 15 show the player 1 title, and 75 and 16 show the player 2 title. Any
        // other state shows characterNames[0].
        if(this.screenState != 74 && this.screenState != 15) {
            if(this.screenState != 75 && this.screenState != 16) {
                TextRenderer.drawText(g, "" + this.characterNames[0], screenWidth / 2, 40, 17);
            } else {
                TextRenderer.drawText(g, "玩家2选择人物", screenWidth / 2, 40, 17);
                // mark the character player 1 already picked
                g.setColor(234, 105, 162);
                // State 75 marks player 1's pick from player1Choice; state 16 uses cursor
                // instead.
                if(this.screenState == 75) {
                    g.fillRect(30, 58 + this.player1Choice * 40, 116, 35);
                } else {
                    g.fillRect(30, 58 + this.cursor * 40, 116, 35);
                }
            }
        } else {
            TextRenderer.drawText(g, "玩家1选择人物", screenWidth / 2, 40, 17);
        }

        TextRenderer.drawText(g, "" + this.characterNames[1], screenWidth / 2, 73, 17);
        TextRenderer.drawText(g, "" + this.characterNames[2], screenWidth / 2, 113, 17);
        if(this.characterCount == 3) {
            TextRenderer.drawText(g, "" + this.characterNames[3], screenWidth / 2, 153, 17);
        }

        // Portraits are drawn again last so they appear above the highlight bars and the text.
        GameData.drawFace(g, 0, 40, 63);
        GameData.drawFace(g, 1, 40, 103);
        if(this.characterCount == 3) {
            GameData.drawFace(g, 2, 40, 143);
        }
    }
    
    /**
     * Draws "current/total" anchored TOP|LEFT at (x, y).
     */
    public final void drawFraction(Graphics g, int current, int total, int x, int y) {
        TextRenderer.drawText(g, "" + current + "/" + total, x, y, 20);
    }
}
