import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    // 选项7的开关状态：true=开启，false=关闭
    private static boolean allowSlotTwo = true;
    public static boolean paused = false;

    // 行距
    public static int lineHeight = 17;

    public Screen screen;
    public int pendingKey = 0;

    public static int screenWidth = 176;
    public static int screenHeight = 220;

    public int hoverIndex = -1;

    // 鼠标/指针选择索引（高亮/选中）
    public int selectedIndex = -1;

    public boolean enabled;

    public int scrollOffset = -10;
    public int scrollOffset2 = 0;

    public boolean needsRedraw = false;

    public int[] oddOffsets = { 1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21, 23, 25, 27, 29, 31 };

    public boolean visible = true;

    public int cursorX;
    public int cursorY;
    public int boardLeft;
    public int boardTop;
    public int animFrame;
    public int boardRight;

    // ---------- 连击 ----------
    public int comboCount = 0;

    // ---------- Game 状态格子 ----------
    public int[][] cellStates = new int[9][5];
    public int[][] cellLevels = new int[9][5];
    public int[][] cellTimers = new int[9][5];
    public int[][] cellCounts = new int[9][5];
    public int[][] bestScores = new int[9][5];

    public static String[] confirmTexts = {
        "是否退出游戏",
        "并连接网络?",
        "否",
        "是"
    };

    public int soundLevel = 3;

    public int hintTimer = 0;

    // 屏幕状态
    public int screenState = -1;

    public int menuMode = 0;

    public String[] buttonLabels = {
        "GO!",
        "DATA",
        "HELP",
        "VS.",
        "Opt.",
        "SAVE"
    };

    public int stageMode = 0;
    public int autoTimer = 0;
    public int challengeMode = 0;
    public int optionMode = 0;

    public AudioManager audioManager;

    public Image imgChallenge;
    public Image imgHelen;
    public Image backgroundImage2;
    public Image[] digitImages = new Image[5];
    public Image commandImage;

    public int frameTicks = 0;
    public int loadStep = 0;

    public Tile[][] cells;

    public boolean blinking;
    public boolean bonusPending;
    public boolean clearPending;
    public boolean destroyedA;

    public int pathIndex;
    public int minutes; // 分钟数
    public int lineCount; // 秒数 0~59
    public int health; // 生命值
    public boolean paused2;

    public int difficulty2 = 1;

    public WildTower midlet;

    // ---------- 计时 ----------
    public long lastTime;
    public long now;
    public long delta;
    public long frameMs;

    public int clickCount = 0;

    private boolean pendingTransition = false;
    private boolean pendingReturn = false;
    private boolean pressedFire = false;

    public int tutorialStep;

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

            // A transition remembers the hovered item in scrollOffset, unless we are already
            // paused. It then enters pause (99) only from a positive state, saving that state in
            // hintTimer so it can be restored later.
            if (pendingTransition) {
                stopMusic();
                if (screenState != 99) {
                    scrollOffset = hoverIndex;
                }
                hoverIndex = -1;
                // 进入暂停状态(99)，记录原状态
                if (screenState > 0 && screenState != 99) {
                    hintTimer = screenState;
                    screenState = 99;
                }
                pendingTransition = false;
            }
            resumeMusic();

            // While pressedFire is set the rest of the frame is skipped, including state updates
            // and repaint.
            if (pressedFire) {
                continue;
            }
            // Reloads the level remembered by the last transition. This is skipped while paused or
            // when no item was hovered (scrollOffset < 0).
            if (pendingReturn) {
                if (screenState != 99 && scrollOffset >= 0) {
                    loadLevel(scrollOffset);
                }
                pendingReturn = false;
            }

            stateSwitch: switch (screenState) {
                case -1:
                    switch (screen.selectSoundOption(actionMask(pendingKey))) {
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
                        // is then rebuilt before Tile.resetAll and loadLevel(0) run against it.
                        releaseImagesForState(0);
                        loadImagesForState(1);

                        for (int y = 0; y < 5; y++) {
                            for (int x = 0; x < Tile.columns; x++) {
                                cells[y][x] = new Tile();
                            }
                        }

                        Tile.resetAll();

                        loadLevel(0);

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
                            // sets needsRedraw, which ends the game loop. When slot two is off,
                            // the loop ends without prompting.
                            switch (screen.selectExitOption(actionMask(pendingKey))) {
                                case 0:
                                    break;
                                case 1:
                                    Screen.reset();
                                    Screen.launch(midlet);
                                    break;
                                default:
                                    // 未作选择，留在当前界面
                                    break stateSwitch;
                            }
                            needsRedraw = true;
                            break;
                        }
                        needsRedraw = true;
                        break;
                    }
                    if (menuMode == 9) {
                        handleInput();
                        setCaptions("", "");
                    }
                    break;

                case 2:
                    // Errors thrown during auto-play are printed and swallowed, so the frame loop
                    // keeps running.
                    try {
                        updateAutoPlay();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;

                case 4:
                    updateIntro();
                    handleInput();
                    setCaptions("返回标题", "跳过");
                    break;

                case 5:
                    switch (stageMode) {
                        case 0:
                            handleInput();
                            setCaptions("主菜单", "返回");
                            break;
                        case 1:
                            handleInput();
                            break;
                        case 2:
                            handleInput();
                            if (tutorialStep == 3) {
                                setCaptions("", "");
                                break;
                            }
                            setCaptions("", "跳过");
                            break;
                        case 3:
                            handleInput();
                            // clickCount is the menu strip's scroll offset advanced in
                            // drawMenuStrip. At 47, one FLOCK_COLUMN_STEP, the slide is done. Mode
                            // 3 reads input before this check; mode 4 reads it after.
                            if (clickCount >= 47) {
                                stageMode = 1;
                            }
                            break;
                        case 4:
                            if (clickCount >= 47) {
                                stageMode = 1;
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
                    if (challengeMode == 0) {
                        setCaptions("返回", "");
                        break;
                    }
                    if (challengeMode == 1) {
                        setCaptions("", "");
                        break;
                    }
                    if (challengeMode == 2) {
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
                    if (optionMode == 0) {
                        handleInput();
                        setCaptions("返回", "");
                        break;
                    }
                    if (optionMode == 1) {
                        handleInput();
                        setCaptions("返回", "");
                        break;
                    }
                    if (optionMode == 2) {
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
                    startTimedGame();
                    break;
                case 51:
                    updateTimedGame();
                    break;
                case 52:
                    showTimedResult();
                    break;
                case 53:
                    endTimedGame();
                    break;
                case 54:
                    startPuzzleGame();
                    break;
                case 55:
                    updatePuzzleGame();
                    break;
                case 56:
                    showPuzzleResult();
                    break;
                case 57:
                    endPuzzleGame();
                    break;
                case 58:
                    startEndlessGame();
                    break;
                case 59:
                    updateEndlessGame();
                    break;
                case 60:
                    showEndlessResult();
                    break;
                case 61:
                    endEndlessGame();
                    break;
                case 62:
                    startVersusGame();
                    break;
                case 63:
                    updateVersusGame();
                    break;
                case 64:
                    showVersusResult();
                    break;
                case 65:
                    updateLevelSelect();
                    break;
                case 66:
                    updateStageIntro();
                    break;
                case 70:
                    handleInput();
                    break;
                case 71:
                    handleInput();
                    break;
                case 73:
                    updateScene();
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
                    && !clearPending && !destroyedA && !blinking && !bonusPending) {
                pathIndex++;
            }

            if (pathIndex >= 20) {
                pathIndex = 0;
                lineCount++;
                if ((screenState == 51 || screenState == 63) && !paused2) {
                    if (screenState == 63) {
                        // The per-second drain grows by one step every 30 s of play. At 1:15, (75
                        // / 30 + 5) = 7, so state 51 loses 70 and state 63 loses 70 + 7 *
                        // difficulty2, which is 77 at difficulty2 = 1.
                        health -= ((minutes * 60 + lineCount) / 30 + 5) * 10;
                        health -= ((minutes * 60 + lineCount) / 30 + 5) * difficulty2;
                    } else {
                        health -= ((minutes * 60 + lineCount) / 30 + 5) * 10;
                    }
                    if (health <= 0) {
                        health = 0;
                        destroyedA = true;
                    }
                }
                if (lineCount >= 60) {
                    // The clock stops at 99:59: seconds are held at 59 instead of rolling into a
                    // 100th minute.
                    if (minutes != 99) {
                        lineCount = 0;
                        minutes++;
                    } else {
                        lineCount = 59;
                    }
                }
            }

            // Any choice on the exit prompt ends the loop here: music stops and the MIDlet is
            // destroyed, so nothing after this point runs.
            if (needsRedraw) {
                stopMusic();
                ((MIDlet) midlet).notifyDestroyed();
                return;
            }
        }
    }

    // ---------- 菜单条布局 ----------
    private static final int FLOCK_COLUMN_COUNT = 4;
    private static final int FLOCK_COLUMN_STEP = 47;
    private static final int FLOCK_GRID_X = 19;
    private static final int FLOCK_GRID_WIDTH = 138;

    private void drawMenuStrip(Graphics graphics, int explosionFrameIndex, int effectFrameStep) {
        graphics.drawImage(digitImages[1], 5, screenHeight - 0, Graphics.BOTTOM | Graphics.LEFT);
        // The same corner image is drawn mirrored and right-anchored on the other side.
        graphics.drawRegion(digitImages[1], 0, 0, digitImages[1].getWidth(), digitImages[1].getHeight(), Sprite.TRANS_MIRROR, screenWidth - 5, screenHeight - 0, Graphics.BOTTOM | Graphics.RIGHT);

        int lockValue;
        // While scrolling, clickCount grows by the step each frame. When not scrolling it is reset
        // to 0 inside the loop below.
        if (explosionFrameIndex != 0) {
            clickCount += effectFrameStep;
        }

        // Columns -1 to 3 are drawn while scrolling so a fifth column can slide in from either
        // side. At rest only columns 0 to 2 are drawn.
        for (int column = -1; column < FLOCK_COLUMN_COUNT; column++) {
            graphics.setClip(19, 0, 138, screenHeight);

            // At rest column 0 is at x 19, column 1 at 66 and column 2 at 113.
            int drawX = FLOCK_GRID_X + column * FLOCK_COLUMN_STEP;

            // 中间一格略高
            int drawY = screenHeight + (column == 1 ? 0 : 4);

            if (explosionFrameIndex == 1) {
                drawX -= clickCount;
            } else if (explosionFrameIndex == -1) {
                drawX += clickCount;
            } else {
                clickCount = 0;
                if (column == -1) {
                    continue;
                }
                if (column == FLOCK_COLUMN_COUNT - 1) {
                    break;
                }
            }
            graphics.drawImage(digitImages[0], drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
            int fireGroundX2 = drawX + 4;
            int fireGroundY2 = (drawY) - 9 - (digitImages[2].getHeight() / 6);

            int cx;

            // 中心索引,页面偏移
            if (explosionFrameIndex == -1) {
                cx = autoTimer + (column - 0);
            } else if (explosionFrameIndex == 1) {
                cx = autoTimer + (column - 2);
            } else {
                cx = autoTimer + (column - 1);
            }

            // A single wrap is enough while autoTimer stays in 0..buttonLabels.length - 1. With 6
            // labels the offsets give -3..8, which one add or subtract brings back into 0..5.
            if (cx < 0) {
                cx += buttonLabels.length;
            } else if (cx > buttonLabels.length - 1) {
                cx -= buttonLabels.length;
            }

            // The label image is a strip of 13-pixel rows. Shifting it up by cx * 13 under the
            // 13-pixel-tall clip at fireGroundY2 shows row cx; cx = 2 shifts it up 26.
            int fireGroundY3 = fireGroundY2 - (cx * 13);

            int fireGroundClipX = fireGroundX2;

            int fireGroundClipW;
            // While sliding, the label clip is trimmed to the grid's 19..157 span. A column at x
            // 10 is clipped to start at 19 with width 28. The width never goes below 0.
            if (explosionFrameIndex != 0) {
                fireGroundClipW = 37;
                if (fireGroundX2 + 37 > FLOCK_GRID_X + FLOCK_GRID_WIDTH) fireGroundClipW = (FLOCK_GRID_X + FLOCK_GRID_WIDTH) - fireGroundX2;
                if (fireGroundX2 < FLOCK_GRID_X) {
                    fireGroundClipW = (fireGroundX2 + 37) - FLOCK_GRID_X;
                    fireGroundClipX = FLOCK_GRID_X;  // 从网格左边开始
                }
                if (fireGroundClipW < 0) fireGroundClipW = 0;
            } else {
                fireGroundClipW = 37;
            }

            graphics.setClip(fireGroundClipX, fireGroundY2, fireGroundClipW, 13);

            graphics.drawImage(digitImages[2], fireGroundX2, fireGroundY3, Graphics.TOP | Graphics.LEFT);

            // Restores the grid clip for the next column. The full-screen clip is restored after
            // the loop.
            graphics.setClip(FLOCK_GRID_X, 0, FLOCK_GRID_WIDTH, screenHeight);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);

        // Base icon bottom is screenHeight - 25, which is 195 on a 220-pixel screen.
        lockValue = (screenHeight - 28) + 3;

        // 滚动时图标上下跳动
        if (explosionFrameIndex != 0) {
            if (clickCount > 0 && clickCount <= 20) {
                lockValue = ((screenHeight - 28) + 3 - 4);
            }
            if (clickCount > 20 && clickCount <= 40) {
                lockValue = ((screenHeight - 28) + 3 - 8);
            }
            if (clickCount > 40 && clickCount <= 50) {
                lockValue = ((screenHeight - 28) + 3 - 10);
            }
            if (clickCount > 50 && clickCount <= 60) {
                lockValue = ((screenHeight - 28) + 3 - 8);
            }
            if (clickCount > 60 && clickCount <= 70) {
                lockValue = ((screenHeight - 28) + 3 - 4);
            }
        }

        // Modes other than 1 and 2 draw no icon.
        if (audioManager.mode == 1) {
            graphics.drawImage(digitImages[3], screenWidth >> 1, lockValue, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (audioManager.mode == 2) {
            graphics.drawImage(digitImages[4], screenWidth >> 1, lockValue, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (audioManager.visible) {
            audioManager.draw(graphics, (screenWidth >> 1) - 12, lockValue - 17);
        }
    }

    private void drawPauseScreen(Graphics graphics) {
        // The clip is reset first, so a clip left by an earlier draw does not cut off the black
        // fill.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        // 黑色背景
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        GameData.draw(graphics, 13, 80, 70);

        TextRenderer.drawString(graphics, "暂停", screenWidth / 2, 110, Graphics.TOP | Graphics.HCENTER);
    }

    // 从命令图集中裁出第 index 块并绘制在左上角
    private void drawBackdropClip(Graphics graphics, int index) {
        int ClipW = 0;
        int ClipH = 0;
        int ClipX = 0;
        int ClipY = 0;

        switch (index) {
        case 0:
            ClipW = 37;
            ClipH = 14;
            break;
        case 1:
            ClipX = 42;
            ClipW = 38;
            ClipH = 14;
            break;
        case 2:
            ClipX = 84;
            ClipW = 15;
            ClipH = 14;
            break;
        case 3:
            ClipY = 41;
            ClipW = 32;
            ClipH = 14;
            break;
        case 4:
            ClipY = 17;
            ClipW = 44;
            ClipH = 18;
            break;
        case 5:
            ClipX = 45;
            ClipY = 17;
            ClipW = 55;
            ClipH = 18;
            break;
        case 6:
            ClipX = 36;
            ClipY = 37;
            ClipW = 67;
            ClipH = 18;
            break;
        case 7:
            ClipY = 57;
            ClipW = 68;
            ClipH = 18;
            break;
        case 8:
            ClipY = 77;
            ClipW = 66;
            ClipH = 18;
            break;
        case 9:
            ClipX = 53;
            ClipY = 38;
            ClipW = 33;
            ClipH = 18;
            break;
        default:
            break;
        }
        graphics.setClip(0, 0, ClipW, ClipH);
        graphics.drawImage(commandImage, -ClipX, -ClipY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * method is the text baseline row. The panel starts 4 pixels above it and is one line high.
     */
    public static void drawPanel(Graphics graphics, int method) {
        graphics.setColor(232, 206, 170);
        graphics.fillRect(30, method - 4, 120, GameCanvas.lineHeight);
    }
}
