import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    // --- Globals ---
    public static boolean enabled = false;
    public static int lineHeight = 17;
    public static int screenWidth = 176;

    // --- Screen state & menu ---
    public int selectedIndex = -1;
    public boolean ready;
    public int offset = 0;
    public int count;
    public int[] counts = {0, 0, 0, 0, 0, 0, 0, 0};
    public boolean active = false;
    public int tick = 0;
    public boolean firstEntry = true;
    private String[] helpLines;
    public int helpPage;
    public int listOffset;
    public int menuSelection;
    public int subMenuSelection;
    public int hitCycle;
    public int scrollPos = 0;
    public int stage = 0;
    public int screenState = -1;
    public int mode = 0;
    public int subState = 0;
    public int viewMode = 0;
    public int waitTicks = 0;
    public int frameCounter = 0;
    public int animCount = 4;
    public int timerFrame;
    public int timerSubFrame;
    public int messageId;

    /** Line offsets of the help pages; the first entry holds the page count. */
    public int[] HELP_OFFSET = {40, 0, 5, 10, 15, 20, 24, 29, 34, 38, 43, 48, 53, 58, 63, 68, 73, 78, 83, 88, 93, 98, 103, 108,
            113, 118, 123, 128, 133, 138, 141, 146, 151, 156, 160, 165, 169, 174, 179, 184, 189};

    // --- Input ---
    public int lastKey = 0;

    // --- Resources (menu/chapter) ---
    public AudioManager audioManager;
    public TextRenderer currentScreen;
    public Vector messageQueue;

    // --- Main game object ---
    public GameData game;

    // --- Sprite animator ---
    public AnimatedSprite animator;

    // --- Rendering flags ---
    public boolean isPlayMode = false;
    private boolean hidden = false;
    private boolean shown = false;
    private boolean gamePaused = false;

    // --- Menu / UI images ---
    public Image albumView;
    public Image backgroundImage;
    public Image imgFrame2;
    public Image background;
    public Image backgroundImage2;
    public Image loadingImage;
    public Image backdrop; // generic UI background (mbg.png)
    public Image bgImage1;
    public Image imgFrame1;
    public Image imgBar;
    public Image decorImage;
    public Image[] digitImages = new Image[5];
    public Image hudImageA;
    public Image bigDigits;
    public Image uiButton7Pressed;
    public Image arrowImage;
    public Image uiButton1;
    public Image hudImageF;
    public Image cursorImage;
    public Image blinkImage;

    // --- Game images ---
    public Image commandImage;
    public Image hudImageJ;
    public Image hitImage;
    public Image bonusImage4;
    public Image bombImage;
    public Image bgImage2;
    public Image hpBarImage;
    public Image counterImage;
    public Image faceImage;
    public Image bgFinal;

    // ── Image loading by screen ──────────────────────────────────────

    private void loadImagesForState(int newStage) {
        // Loads the resources a state needs before it is shown. States without a case, and the
        // empty cases, load nothing. Each try block stops at the first image that fails, so the
        // images after it keep their previous value, which may be null.
        switch (newStage) {

            case 0 -> {
				/* Splash / loading screen */
                try {
                    imgBar = Image.createImage("/loading_bar.png");
                    backdrop = Image.createImage("/mbg.png");
                    loadingImage = Image.createImage("/loading.png");
                    background = Image.createImage("/bg14.png");
                } catch (Exception e) {}
            }
            case 1 -> {
				/* Main menu */
                try {
                    backgroundImage = Image.createImage("/start.png");
                    backgroundImage2 = Image.createImage("/title.png");
                    Image.createImage("/s1.png");
                    albumView = Image.createImage("/copy.png");
                    arrowImage = Image.createImage("/cur.png");
                    imgFrame2 = Image.createImage("/menuf.png");
                } catch (Exception e) {}
            }
            case 2 -> {
            }
            case 3 -> {
            }
            case 4 -> {
                try {
                    decorImage = Image.createImage("/0.png");
                } catch (Exception e) {}
            }
            case 5 -> {
                try {
                    // Slots 0 to 2 take m1 to m3, so i = 1 gives "/m2.png". Slots 3 and 4 always
                    // take m7 and m8.
                    for (int i = 0; i <= 2; i++) {
                        digitImages[i] = Image.createImage("/m" + (i+1) + ".png");
                        digitImages[3] = Image.createImage("/m7.png");
                        digitImages[4] = Image.createImage("/m8.png");
                    }
                } catch (Exception e) {}
            }
            case 6 -> {
            }
            case 7 -> {
                menuSelection = 0;
            }
            case 8 -> {
				/* Help viewer */
                messageQueue.removeAllElements();
                menuSelection = 0;
                helpPage = 1;
                helpLines = readStrings("/help.dat", helpPage);
				/* Carve the loaded text into TextPage chunks keyed by page offsets */
                for (int i = 0; i < HELP_OFFSET[0]; i++) {
                    String[] chunk;
                    // Page p covers lines HELP_OFFSET[p] up to HELP_OFFSET[p + 1]. Page 1 is lines
                    // 0 to 4 (5 - 0 = 5 lines) and page 5 is lines 20 to 23 (24 - 20 = 4). The
                    // last page, p = HELP_OFFSET[0] = 40, starts at 189 and runs to the end of
                    // helpLines, which must hold at least 189 lines.
                    if (helpPage < HELP_OFFSET[0]) {
                        chunk = new String[HELP_OFFSET[helpPage+1] - HELP_OFFSET[helpPage-1+1]];
                    } else {
                        chunk = new String[helpLines.length - HELP_OFFSET[helpPage-1+1]];
                    }
                    for (int j = 0; j < chunk.length; j++) {
                        chunk[j] = helpLines[HELP_OFFSET[helpPage-1+1] + j];
                    }
                    TextPage page = new TextPage(chunk);
                    messageQueue.addElement(page);
                    // After the loop helpPage is 41, so it no longer holds the starting page 1.
                    helpPage++;
                }
                scrollPos = 0;
                try {
                    if (backdrop == null) {
                        backdrop = Image.createImage("/mbg.png");
                    }
                    arrowImage = Image.createImage("/cur.png");
                } catch (Exception e) {
                    // optional
                }
            }
            case 9 -> {
                viewMode = 2;
                menuSelection = 0;
                if (mode == 1) {
                    // Mode 1 restores the game from record 1 of "gamedata" before the images below
                    // are loaded.
                    loadGame(readRecord("gamedata", 1));
                }
                try {
                    uiButton1 = Image.createImage("/rank2.png");
                    arrowImage = Image.createImage("/cur.png");
                    bigDigits = Image.createImage("/num_yellow.png");
                    uiButton7Pressed = Image.createImage("/iicon.png");
                    // helpPage and listOffset are reset only if all four images load. A failure
                    // leaves their old values.
                    helpPage = 0;
                    listOffset = 0;
                } catch (Exception e) {}
            }
            case 14 -> {
                // This needs messageQueue to be non-null, as in state 8.
                messageQueue.removeAllElements();
                menuSelection = 0;
				/* Open with help page 1 */
                helpPage = 1;
                helpLines = readStrings("/help.dat", helpPage);
                for (int i = 0; i < HELP_OFFSET[0]; i++) {
                    String[] chunk;
                    // The pages are split the same way as in state 8. Page p spans HELP_OFFSET[p]
                    // to HELP_OFFSET[p + 1], and the last page runs to the end of helpLines.
                    if (helpPage < HELP_OFFSET[0]) {
                        chunk = new String[HELP_OFFSET[helpPage+1] - HELP_OFFSET[helpPage-1+1]];
                    } else {
                        chunk = new String[helpLines.length - HELP_OFFSET[helpPage-1+1]];
                    }
                    for (int j = 0; j < chunk.length; j++) {
                        chunk[j] = helpLines[HELP_OFFSET[helpPage-1+1] + j];
                    }
                    TextPage page = new TextPage(chunk);
                    messageQueue.addElement(page);
                    helpPage++;
                }
                scrollPos = 0;
                try {
                    arrowImage = Image.createImage("/cur.png");
                } catch (Exception e) {}
            }
            default -> {}
        }
    }

    public final void releaseImagesForState(int oldStage) {
        // Drops the references held for the state being left so its images can be collected. A
        // state without a case only gets the System.gc() request. This is a classic switch because
        // 55 and 59 fall through into 66.
        switch (oldStage) {
            case 1:
                backgroundImage2 = null;
                AnimatedSprite.clearCache();
                AnimatedSprite.clearFrames();
                albumView = null;
                break;
            case 5:
                audioManager.release();
                break;
            case 6:
                GameData.release();
                break;
            case 9:
                uiButton7Pressed = null;
                uiButton1 = null;
                break;
            case 14:
                // Until something assigns it again, the help loads in states 8 and 14 will call
                // removeAllElements on this null queue.
                messageQueue = null;
                break;

            case 51:
            case 63:
                bgImage1 = null;
                imgFrame1 = null;
                hudImageJ = null;
                bgImage2 = null;
                hitImage = null;
                bonusImage4 = null;
                uiButton7Pressed = null;
                bigDigits = null;
                hudImageA = null;
                hudImageF = null;
                cursorImage = null;
                blinkImage = null;
                AnimatedSprite.clearFrames();
                AnimatedSprite.clearCache();
                commandImage = null;
                bombImage = null;
                counterImage = null;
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
                imgFrame1 = null;
                hpBarImage = null;
                hudImageJ = null;
                bgImage2 = null;
                hitImage = null;
                bonusImage4 = null;
                uiButton7Pressed = null;
                hudImageA = null;
                bigDigits = null;
                AnimatedSprite.clearFrames();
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
        shown = true;
        gamePaused = false;
    }

    public final void hideNotify() {
        hidden = true;
        // The initial -1 and state 0 pause on hide. Any higher screenState leaves gamePaused
        // unchanged.
        if (screenState <= 0) gamePaused = true;
    }

    /* Spreads the loading for the next state over frames 1, 10, 20, 30, 40 and 50. */
    private void updateAnimation() {
        // Called once per frame while stage holds the target state. Each step reads stage afresh,
        // so changing stage partway through mixes two states' loads. Frames between the listed
        // counts do nothing.
        frameCounter++;
        if (frameCounter == 1) {
            switch (stage) {
                case 0, 2, 3 -> { }
                case 1 -> {
                    hitCycle = 0;
                }
                case 4 -> {
                    scrollPos = 0;
                    try {
                        arrowImage = Image.createImage("/cur.png");
                    } catch (Exception e) {}
                    currentScreen = new TextRenderer(1);
                }
                case 5 -> {
                    game.counter = 0;
                    // The first entry shows message 2 once. Later entries show message 3 unless
                    // messageId is one of the six listed ids; in that case the current message and
                    // subState are kept.
                    if (firstEntry) {
                        messageId = 2;
                        showMessage();
                        audioManager.messageQueue = messageQueue;
                        scrollPos = 0;
                        firstEntry = false;
                        subState = 2;
                    } else if (messageId != 45 && messageId != 67 && messageId != 8 && messageId != 81
                            && messageId != 17 && messageId != 9) {
                        messageId = 3;
                        showMessage();
                        scrollPos = 0;
                        audioManager.messageQueue = messageQueue;
                        subState = 2;
                    }
                    try {
                        arrowImage = Image.createImage("/cur.png");
                    } catch (Exception e) {}
                    menuSelection = 0;
                }
                case 6 -> {
                    try {
                        arrowImage = Image.createImage("/cur.png");
                        // GameData.load shares the try with the cursor image, so a failed
                        // "/cur.png" skips the load.
                        GameData.load();
                    } catch (Exception e) {}
                    // Mode 120 keeps game.stage and mode. Any other mode resets both to 0.
                    if (mode != 120) {
                        game.stage = 0;
                        mode = 0;
                    }
                }
                case 7 -> {
                    menuSelection = 0;
                }
                case 8 -> {
                    messageQueue.removeAllElements();
                    menuSelection = 0;
					
				/* Open at the first page */
                    helpPage = 1;

                    helpLines = readStrings("/help.dat", helpPage);
                    for (int i = 0; i < HELP_OFFSET[0]; i++) {
                        String[] chunk;
                        if (helpPage < HELP_OFFSET[0]) {
                            chunk = new String[HELP_OFFSET[helpPage+1] - HELP_OFFSET[helpPage-1+1]];
                        } else {
                            chunk = new String[helpLines.length - HELP_OFFSET[helpPage-1+1]];
                        }
                        for (int j = 0; j < chunk.length; j++) {
                            chunk[j] = helpLines[HELP_OFFSET[helpPage-1+1] + j];
                        }
                        TextPage page = new TextPage(chunk);
                        messageQueue.addElement(page);
                        helpPage++;
                    }
                    scrollPos = 0;
                    try {
                        arrowImage = Image.createImage("/cur.png");
                    } catch (Exception e) {}
                }
                case 9 -> {
                    viewMode = 2;
                    menuSelection = 0;

                    try {
                        uiButton1 = Image.createImage("/rank2.png");
                        arrowImage = Image.createImage("/cur.png");
                        bigDigits = Image.createImage("/num_yellow.png");
                        uiButton7Pressed = Image.createImage("/iicon.png");

                        helpPage = 0;
                        listOffset = 0;
                    } catch (Exception e) { }
                }
                case 10 -> {
                    helpPage = 0;
                }
                case 11 -> {
                    menuSelection = 0;
                }
                case 12 -> {
                    menuSelection = 0;
                }
                case 13 -> {
                    menuSelection = 0;
                    try {
                        GameData.load();
                    } catch (Exception e) {
                    }
                }
                case 14 -> {
                    messageQueue.removeAllElements();
                    menuSelection = 0;
				/* Open at the first page */
                    helpPage = 1;

                    helpLines = readStrings("/help.dat", helpPage);
                    for (int i = 0; i < HELP_OFFSET[0]; i++) {
                        String[] chunk;
                        if (helpPage < HELP_OFFSET[0]) {
                            chunk = new String[HELP_OFFSET[helpPage+1] - HELP_OFFSET[helpPage-1+1]];
                        } else {
                            chunk = new String[helpLines.length - HELP_OFFSET[helpPage-1+1]];
                        }
                        for (int j = 0; j < chunk.length; j++) {
                            chunk[j] = helpLines[HELP_OFFSET[helpPage-1+1] + j];
                        }
                        TextPage page = new TextPage(chunk);
                        messageQueue.addElement(page);
                        helpPage++;
                    }
                    // Unlike state 8, this help screen starts with scrollPos at 33.
                    scrollPos = 33;
                    try {
                        arrowImage = Image.createImage("/cur.png");
                    } catch (Exception e) {
                        // optional
                    }
                }
                case 15 -> {
                    menuSelection = 0;
                }
                case 16 -> {
                    subMenuSelection = 0;
                }
                case 50 -> {
                    GameData.release();

                    try {
                        bgImage1 = Image.createImage("/bg1.png");
                        imgFrame1 = Image.createImage("/ibg2.png");
                        bgImage2 = Image.createImage("/icombo.png");
                        hitImage = Image.createImage("/shine1.png");
                        bonusImage4 = Image.createImage("/cur.png");
                        faceImage = Image.createImage("/face.png");
                        bgFinal = Image.createImage("/bg14.png");
                    } catch (Exception e) { }

                }
                case 54, 65 -> {
                    GameData.release();

                    try {
                        bgImage1 = Image.createImage("/bg1.png");
                        imgFrame1 = Image.createImage("/ibg2.png");
                        hpBarImage = Image.createImage("/ihp_bar.png");
                        bgImage2 = Image.createImage("/icombo.png");
                        hitImage = Image.createImage("/shine1.png");
                        bonusImage4 = Image.createImage("/cur.png");
                        faceImage = Image.createImage("/face.png");
                        bgFinal = Image.createImage("/bg14.png");
                    } catch (Exception e) { }

                }
                case 58 -> {
                    GameData.release();

                    try {
                        bgImage1 = Image.createImage("/bg1.png");
                        imgFrame1 = Image.createImage("/ibg2.png");
                        hpBarImage = Image.createImage("/ihp_bar.png");
                        hudImageJ = Image.createImage("/ivory.png");
                        bgImage2 = Image.createImage("/icombo.png");
                        hitImage = Image.createImage("/shine1.png");
                        bonusImage4 = Image.createImage("/cur.png");
                        faceImage = Image.createImage("/face.png");
                        bgFinal = Image.createImage("/bg14.png");
                    } catch (Exception e) { }
                }
                case 62 -> {
                    GameData.release();

                    try {
                        bgImage1 = Image.createImage("/bg1.png");
                        imgFrame1 = Image.createImage("/ibg2.png");
                        bgImage2 = Image.createImage("/icombo.png");
                        hitImage = Image.createImage("/shine1.png");
                        bonusImage4 = Image.createImage("/cur.png");
                        counterImage = Image.createImage("/lv.png");
                        faceImage = Image.createImage("/face.png");
                        bgFinal = Image.createImage("/bg14.png");
                        // Nulling backdrop first lets the old image go before "/mbgn.png" is
                        // decoded. If an earlier image in this block fails, this line is not
                        // reached and backdrop keeps its previous image.
                        backdrop = null;
                        backdrop = Image.createImage("/mbgn.png");
                    } catch (Exception e) { }
                }
                default -> {}
            }
        } else if (frameCounter == 10) {
            switch (stage) {
                case 0, 2, 3, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 -> { /* no image load needed */ }
                case 1 -> loadImagesForState(1);
                case 4 -> {
                    messageId = 1;
                    showMessage();
                }
                case 5 -> audioManager.prepare();
                case 50, 62 -> {
                    try {
                        bigDigits = Image.createImage("/num_yellow.png");
                        hudImageA = Image.createImage("/num_white.png");
                        uiButton7Pressed = Image.createImage("/iicon.png");
                        hudImageF = Image.createImage("/p_m.png");
                        cursorImage = Image.createImage("/p_mtg.png");
                        blinkImage = Image.createImage("/p_tre.png");
                    } catch (Exception e) { }
                }
                case 54, 58, 65 -> {
                    try {
                        bigDigits = Image.createImage("/num_yellow.png");
                        hudImageA = Image.createImage("/num_white.png");
                        uiButton7Pressed = Image.createImage("/iicon.png");
                    } catch (Exception e) {}
                }
                default -> {}
            }
        } else if (frameCounter == 20) {
            switch (stage) {
                case 0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 -> { /* nothing to load */ }
                case 5 -> audioManager.load();
                // game.stage must be 1 or more here. Stage 1 reads stageColumns[0], while stage 0
                // would index -1 and throw.
                case 50 -> animCount = game.stageColumns[game.stage - 1];
                case 54 -> animCount = game.stageColumns[game.stage - 1];
                case 65 -> animCount = 3;
                default -> {}
            }
        } else if (frameCounter == 30) {
            switch (stage) {
                case 0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 -> { /* no image load needed */ }
                case 5 -> audioManager.finish();
                case 50 -> {
                    if (!game.isComplete()) {
                        animator.setOrder(1, 2, 3);
                    } else {
                        // The menu entries 0 to 2 become order numbers 1 to 3. For example,
                        // menuSelection 1 and subMenuSelection 0 give setOrder(2, 1, 3).
                        animator.setOrder(menuSelection + 1, subMenuSelection + 1, 3);
                    }
                    animator.play();
                    initBoard();
                    try {
                        if (!isPlayMode) {
                            // For example, game.stage 3 loads "/s3.png". Only IOException is
                            // caught, so other exceptions from here propagate.
                            hudImageJ = Image.createImage("/s" + game.stage + ".png");
                        } else {
                            hudImageJ = Image.createImage("/ivory.png");
                        }
                    } catch (java.io.IOException e) {}
                }
                case 54 -> {
                    // Once the game is complete, the six branches cover every ordered pair of
                    // distinct selections 0 to 2. Equal selections match none of them and leave
                    // the animator's earlier order.
                    if (!game.isComplete()) {
                        if (menuSelection == 0) {
                            animator.setOrder(1, 3, 2);
                        } else {
                            animator.setOrder(2, 3, 1);
                        }
                    } else if (menuSelection == 0 && subMenuSelection == 1) {
                        animator.setOrder(1, 2, 3);
                    } else if (menuSelection == 1 && subMenuSelection == 0) {
                        animator.setOrder(2, 1, 3);
                    } else if (menuSelection == 0 && subMenuSelection == 2) {
                        animator.setOrder(1, 3, 2);
                    } else if (menuSelection == 2 && subMenuSelection == 0) {
                        animator.setOrder(3, 1, 2);
                    } else if (menuSelection == 1 && subMenuSelection == 2) {
                        animator.setOrder(2, 3, 1);
                    } else if (menuSelection == 2 && subMenuSelection == 1) {
                        animator.setOrder(3, 2, 1);
                    }
                    initBoard2();
                    try {
                        if (!isPlayMode) {
                            hudImageJ = Image.createImage("/s" + game.stage + ".png");
                        } else {
                            hudImageJ = Image.createImage("/ivory.png");
                        }
                    } catch (java.io.IOException e) {}
                }
                case 58 -> {
                    if (!game.isComplete()) {
                        if (timerFrame == 0) {
                            animator.setOrder(1, 2, 3);
                        } else {
                            animator.setOrder(2, 1, 3);
                        }
                    } else {
                        animator.setOrder(timerFrame + 1, timerSubFrame + 1, 3);
                    }
                    initBoard3();
                }
                case 62 -> {
                    try {
                        hudImageJ = Image.createImage("/ivory.png");
                    } catch (java.io.IOException e) {}
                    // The order comes from the grid menu selections, which handleGridMenuKeys
                    // steps so that they differ.
                    animator.setOrder(menuSelection + 1, subMenuSelection + 1, 3);
                    animator.play();
                    initBoard4();
                }
                case 65 -> {
                    animator.setOrder(1, 2, 3);
                    animator.play();
                    initBoard5();
                    try {
                        hudImageJ = Image.createImage("/ivory.png");
                    } catch (java.io.IOException e) {}
                }
                default -> {}
            }
        } else if (frameCounter == 40) {
            switch (stage) {
                case 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
                        11, 12, 13, 14, 15, 16 -> { /* no image load needed */ }
                case 50, 54, 58, 62, 65 -> {
                    try {
                        commandImage = Image.createImage("/command.png");
                        bombImage = Image.createImage("/bomb1.png");
                    } catch (java.io.IOException e) {
                        // optional HUD/FX sprite
                    }
                }
                default -> {}
            }
        } else if (frameCounter == 50) {
            loadImagesForState(2);
            // The state is committed only after the last load step. Resetting frameCounter makes
            // the next entry start again at frame 1.
            screenState = stage;
            frameCounter = 0;
            switch (screenState) {
                case 1, 4 -> {
                    loadStage(0);
                }
                case 5, 6, 8, 10, 11, 12, 14, 15, 16 -> {
                    loadStage(2);
                }
                // States 7 and 9 pick the loadStage argument from mode. Any mode other than -1 or
                // 1 calls nothing.
                case 7, 9 -> {
                    if (mode == -1) {
                        loadStage(2);
                    } else if (mode == 1) {
                        loadStage(0);
                    }
                }
                case 13 -> {
                }
                case 50, 54, 58, 62, 65 -> {
                    loadStage(3);
                }
                // Any state without a case, including 0, 2 and 3, stops the music instead of
                // loading a stage.
                default -> {
                    stopMusic();
                }
            }
        }
    }

    // ── Input ────────────────────────────────────────────────────────

    private void handleTopMenuKeys() {
        // The raw codes -1 to -5 and the number keys are handled together with the Canvas game
        // action in the same group. The two-entry menu wraps, LEFT steps like DOWN and RIGHT steps
        // like UP.
        switch (lastKey) {
            case -1:
            case Canvas.KEY_NUM2:
            case Canvas.UP:
                if (menuSelection > 0) {
                    menuSelection--;
                } else {
                    menuSelection = 1;
                }
                break;
            case -2:
            case Canvas.KEY_NUM8:
            case Canvas.DOWN:
                if (menuSelection < 1) {
                    menuSelection++;
                } else {
                    menuSelection = 0;
                }
                break;
            case -3:
            case Canvas.KEY_NUM4:
            case Canvas.LEFT:
                if (menuSelection < 1) {
                    menuSelection++;
                } else {
                    menuSelection = 0;
                }
                break;
            case -4:
            case Canvas.KEY_NUM6:
            case Canvas.RIGHT:
                if (menuSelection > 0) {
                    menuSelection--;
                } else {
                    menuSelection = 1;
                }
                break;
            case -5:
            case Canvas.KEY_NUM5:
            case Canvas.FIRE:
                // stage is the target. screenState stays 2 until updateAnimation copies stage into
                // it at frame 50.
                waitTicks = 0;
                loadImagesForState(54);
                screenState = 2;
                stage = 54;
                break;
            case 100:
                waitTicks = 0;
                screenState = 6;
                stage = 6;
                break;
        }
        // Clears the key so each press acts once. Keys with no case are dropped too.
        lastKey = 0;
    }

    private void handleLevelMenuKeys() {
        switch (lastKey) {
            case -1:
            case Canvas.KEY_NUM2:
            case Canvas.UP:
                if (menuSelection > 0) {
                    menuSelection--;
                } else {
                    menuSelection = 2;
                }
                break;
            case -2:
            case Canvas.KEY_NUM8:
            case Canvas.DOWN:
                if (menuSelection < 2) {
                    menuSelection++;
                } else {
                    menuSelection = 0;
                }
                break;
            case -5:
            case Canvas.KEY_NUM5:
            case Canvas.FIRE:
                // The grid menu starts on an entry different from menuSelection: 0 gives 1, and 1
                // or 2 give 0.
                if (menuSelection == 0) {
                    subMenuSelection = 1;
                } else {
                    subMenuSelection = 0;
                }
                waitTicks = 0;
                screenState = 16;
                stage = 16;
                break;
            case 100:
                waitTicks = 0;
                if (mode == 3000) {
                    game.stage = 9;
                }
                screenState = 6;
                stage = 6;
                break;
        }
        lastKey = 0;
    }

    private void handleGridMenuKeys() {
        switch (lastKey) {
            case -2:
            case Canvas.KEY_NUM8:
            case Canvas.DOWN:
                if (subMenuSelection < 2) {
                    subMenuSelection++;
                } else {
                    subMenuSelection = 0;
                }
                // Steps once more when the cursor lands on menuSelection, so that entry is
                // skipped. With three entries, one extra step always reaches a free one. For
                // example, menuSelection 1, subMenuSelection 0 and DOWN give 1, then 2.
                if (subMenuSelection == menuSelection) {
                    if (subMenuSelection < 2) {
                        subMenuSelection++;
                    } else {
                        subMenuSelection = 0;
                    }
                }
                break;
            case -1:
            case Canvas.KEY_NUM2:
            case Canvas.UP:
                if (subMenuSelection > 0) {
                    subMenuSelection--;
                } else {
                    subMenuSelection = 2;
                }
                if (subMenuSelection == menuSelection) {
                    if (subMenuSelection > 0) {
                        subMenuSelection--;
                    } else {
                        subMenuSelection = 2;
                    }
                }
                break;
            case -5:
            case Canvas.KEY_NUM5:
            case Canvas.FIRE:
			
                // FIRE is ignored while both selections point at the same entry.
                if (menuSelection == subMenuSelection) break;
			/* The mode picks which game screen gets loaded. */
                if (mode == 2000) {
                    waitTicks = 0;
                    loadImagesForState(54);
                    screenState = 2;
                    stage = 54;
                } else if (mode == 1000) {
                    waitTicks = 0;
                    loadImagesForState(50);
                    screenState = 2;
                    stage = 50;
                } else if (mode == 3000) {
                    waitTicks = 0;
                    // Only mode 3000 releases state 6's data before switching. Modes other than
                    // 1000, 2000 and 3000 ignore FIRE.
                    releaseImagesForState(6);
                    loadImagesForState(62);
                    screenState = 2;
                    stage = 62;
                }
                break;
            case 100:
                waitTicks = 0;
                // Only screenState changes here; stage keeps its value.
                screenState = 15;
                break;
        }
        lastKey = 0;
    }

}
