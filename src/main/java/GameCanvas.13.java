import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen canvas. Each draw and update method works on a different part of the shared fields,
 * and the value of screenState decides which of them runs. All four grids are 9 by 5.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static boolean paused = false;
    public static int lineHeight = 17;
    public static int screenWidth = 176;
    public static int screenHeight = 220;
    public int selectedIndex = -1;
    public int menuIndex = 0;
    public boolean animating = false;
    public boolean needsRedraw = false;
    public int hintTimer = 0;
    public int menuMode = 0;
    public boolean overlayVisible = false;
    public int[] columnOffsets = { 0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 33, 34 };
    public int[] oddOffsets = { 1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21, 23, 25, 27, 29, 31 };
    public Image backgroundImage;
    public int direction = 0;
    public boolean soundEnabled = true;
    public boolean saveEnabled = true;
    public int startX;
    public int startY;
    public int moveDirection;
    public int highlightRow = 0;
    public int[][] boardGrid = new int[9][5];
    public int[][] savedGrid = new int[9][5];
    public int[][] tempGrid = new int[9][5];
    public int[][] backupGrid = new int[9][5];
    public String[] optionsList = { "声音", "重置存档" };
    /**
     * The index into this array is columnCount - 3, so 3, 4 and 5 columns map to 0, 1 and 2.
     * updateSaveWithLevel passes the same value to insertBest.
     */
    public String[] levelOptions = { "3 列", "4 列", "5 列" };
    public String[] helpMenuItems = { "帮助菜单", "游戏帮助", "玩法练习", "酋长之家" };
    public String[] mainMenuItems = { "新游戏", "继续游戏", "更多游戏", "选项", "当前状况", "关于", "退出" };
    public String[] confirmLabels = { "你的当前记录", "将被清空,", "确定要开始", "一个新游戏吗？", "", "否", "是" };
    public int comboCount2 = 0;
    public int confirmIndex = 0;
    public int screenState = -1;
    public int animStep = 0;
    public int activeTool = 0;
    public int comboCount = 0;
    public int confirmWidth = 0;
    public GameData game;
    public Image backdrop;
    public Image arrowIcon;
    public Image hudImageJ;
    public Image effectImage;
    public Image bottomBar;
    public int frameTicks = 0;
    public Tile[][] cells;
    public Tile leftPlayer;
    public Tile rightPlayer;
    public Tile nextTileLeft;
    public Tile aimMarker;
    public int columnCount = 4;
    public boolean leftActive;
    public boolean rightActive;
    public int activeColumn;
    public boolean blinking;
    public boolean bonusPending;
    public int blinkPhase;
    public int effectX;
    public int effectY;
    public boolean clearPending;
    public boolean destroyedA;
    public int bulletCount;
    public int currentPlayer;
    public int tutorialStep;
    public int blockedRight;
    public int comboRight;
    public int spinTick;
    public int minutes;
    public int lineCount;
    public int chainCount;
    public int comboCount3;
    public int clearCount;
    public int baseLevel = 0;
    public int dragX = 0;
    public int dragY = 0;
    public int panelX;
    public int health;
    public int animOffset;
    public int iconY;
    public int iconSize;
    public int labelY;
    public int buttonX;
    public int buttonHeight;
    public int confirmKind;
    public int gridY;
    public int cellWidth;
    public int barY;
    public int barValue;
    /**
     * Seven totals. Slot i is fed from reward table A to G in that order when a stage ends.
     */
    public int[] columnCounts = { 0, 0, 0, 0, 0, 0, 0 };
    public int animing;
    public int previewShown;
    public boolean awaitingInput = false;
    public int comboSide;
    public boolean bonusActive;
    public int blinkFrame2 = 0;
    public int animCounter = 0;
    public int bonusA2;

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

        for (int index = 0; index < columnCount; index++) {
            for (int k = 0; k < Tile.rowCount; k++) {
                // Kinds 0, 2 and 3 are drawn only while blinking, and each animation frame is held
                // for two blinkPhase steps. For example, blinkPhase 5 shows frame 2.
                if ((cells[index][k].kind == 0 || cells[index][k].kind == 2 || cells[index][k].kind == 3)
                        && blinking) {
                    cells[index][k].frame = blinkPhase / 2;
                    cells[index][k].draw(graphics);

                    if (cells[index][k].flags == 64) {
                        drawCellHighlight(graphics, index, k);
                    }

                } else if (cells[index][k].kind != 0 && cells[index][k].kind != 2 && cells[index][k].kind != 3) {
                    cells[index][k].draw(graphics);

                    if (cells[index][k].kind == 10) {
                        drawFrame(graphics, cells[index][k].x + 3, cells[index][k].y + 3, 13);
                        // Keeps the position of the last kind-10 cell drawn. paintResult and
                        // stepTransition later start the clear effect from this point.
                        effectX = cells[index][k].x;
                        effectY = cells[index][k].y;
                    }
                }
            }
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Anchor 20 is TOP|LEFT. The arrows sit at y 0 and 42, to the left of the left player and
        // to the right of the right player.
        graphics.drawImage(arrowIcon, leftPlayer.x - 9, 0, 20);
        graphics.drawImage(arrowIcon, leftPlayer.x - 9, 42, 20);
        graphics.drawImage(arrowIcon, rightPlayer.x + Tile.tileWidth + 5, 0, 20);
        graphics.drawImage(arrowIcon, rightPlayer.x + Tile.tileWidth + 5, 42, 20);

        if (leftActive) {
            leftPlayer.draw(graphics);
            if (leftPlayer.kind == 10) {
                drawFrame(graphics, leftPlayer.x + 3, leftPlayer.y + 3, 13);
            }
        } else if (rightActive) {
            rightPlayer.draw(graphics);
            if (rightPlayer.kind == 10) {
                drawFrame(graphics, rightPlayer.x + 3, rightPlayer.y + 3, 13);
            }
        }

        drawFlash(graphics);
        drawTopPanel(graphics);

        paintPlayers(graphics);

        graphics.translate(0, 13);
        graphics.setClip(0, 0, screenWidth, screenHeight);

        // Anchor 36 is BOTTOM|LEFT, so the bar's bottom-left corner is at (screenWidth - 18,
        // screenHeight).
        graphics.drawImage(bottomBar, screenWidth - 18, screenHeight, 36);
        if (screenState == 63) {
            drawCounter(graphics);
        }
    }

    private void paintStageWithBonus(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawBackground(graphics, 0);
        graphics.translate(0, -13); // 顶部游戏窗口相对其他元素-13
        // 画特殊格子
        graphics.setClip(0, 0, screenWidth, screenHeight);

        for (int i = 0; i < columnCount; i++) {
            for (int j = 0; j < Tile.rowCount; j++) {
                if ((cells[i][j].kind == 0 || cells[i][j].kind == 2 || cells[i][j].kind == 3)
                        && blinking) {
                    cells[i][j].frame = blinkPhase / 2;
                    cells[i][j].draw(graphics);

                    if (cells[i][j].flags == 64) {
                        drawCellHighlight(graphics, i, j);
                    }

                } else if (cells[i][j].kind != 0 && cells[i][j].kind != 2 && cells[i][j].kind != 3) {
                    cells[i][j].draw(graphics);
                    if (cells[i][j].kind == 10) {
                        // Unlike paintStage, these overlays have no +3 offset.
                        drawFrame(graphics, cells[i][j].x, cells[i][j].y, 13);
                        effectX = cells[i][j].x;
                        effectY = cells[i][j].y;
                    } else if (cells[i][j].kind > 20) {
                        switch (cells[i][j].kind - 20) {
                            case 8: {
                                drawFrame(graphics, cells[i][j].x, cells[i][j].y, 2);
                                break;
                            }
                            case 9: {
                                drawFrame(graphics, cells[i][j].x, cells[i][j].y, 0);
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
        graphics.drawImage(arrowIcon, rightPlayer.x + Tile.tileWidth + 5, 0, 20);
        graphics.drawImage(arrowIcon, rightPlayer.x + Tile.tileWidth + 5, 42, 20);
        // 需左
        if (leftActive == true && barY == 0) {
            leftPlayer.draw(graphics);
            if (leftPlayer.kind == 10) {
                drawFrame(graphics, leftPlayer.x, leftPlayer.y, 13);
            } else {
                switch (leftPlayer.kind - 20) {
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
        else if (rightActive == true && barValue == 0) {
            rightPlayer.draw(graphics);
            if (rightPlayer.kind == 10) {
                drawFrame(graphics, rightPlayer.x, rightPlayer.y, 13);
            } else {
                switch (rightPlayer.kind - 20) {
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

        drawBottomPanel(graphics);

        paintPlayers(graphics);

        // 左右增加消除效果
        if (barY > 0 && gridY == 0) { // 左侧
            // The effect image is a strip of 24 px frames. The 24x24 clip together with the x
            // offset -24 * comboRight shows a single frame. For example, comboRight 2 draws the
            // image at x -48. The translate must be undone exactly, or every later draw is
            // shifted.
            graphics.translate(leftPlayer.x - 34, leftPlayer.y + 14); // 消除特效
            graphics.setClip(0, 0, 24, 24);
            graphics.drawImage(effectImage, 0 - 24 * comboRight, 0, 20);
            graphics.translate(-leftPlayer.x + 34, -leftPlayer.y - 14);
        }
        if (barValue > 0 && cellWidth == 0) { // 右侧 ， 该右边消除
            graphics.translate(rightPlayer.x + 27, rightPlayer.y + 14); // 消除特效
            graphics.setClip(0, 0, 24, 24);
            graphics.drawImage(effectImage, 0 - 24 * comboRight, 0, 20);
            graphics.translate(-rightPlayer.x - 27, -rightPlayer.y - 14);
        }

        // While animing is set, both pieces get the same kind-28 and kind-29 overlays as the board
        // cells.
        if (animing != 0) {
            aimMarker.draw(graphics);
            switch (aimMarker.kind - 20) {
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
            switch (nextTileLeft.kind - 20) {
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
        graphics.drawImage(bottomBar, screenWidth - 18, screenHeight, 36); // 画底部游戏图片
    }

    private void stepTransition() {
        // comboRight moves to the next frame every 3 ticks and wraps after 3 frames, so a full
        // effect loop takes 9 ticks.
        if (++spinTick >= 3) {
            spinTick = 0;
            if (++comboRight >= 3) {
                comboRight = 0;
            }
        }
        System.out.println("end step: " + animOffset);

        switch (animOffset) {
            case 0: {
                // The effect rises 2 px per tick. Once it reaches -20, the HUD image starts just
                // above the top edge and the panel starts 10 px past the right edge.
                effectY -= 2;

                if (effectY <= -20) {
                    effectX = screenWidth / 2 - hudImageJ.getWidth() / 2;
                    effectY = -hudImageJ.getHeight();
                    dragX = screenWidth + 10;
                    dragY = screenHeight / 3;
                    animOffset = 1;
                }

                break;
            }
            case 1: {
                effectY += 5;

                // The HUD drops 5 px per tick until its bottom edge reaches y 160.
                if (effectY + hudImageJ.getHeight() >= 160) {
                    animOffset = 2;
                }

                break;
            }
            case 2: {
                // The panel moves 3 px per tick. The loop keeps running after the phase changes,
                // so it can overshoot by up to 2 px. With a width of 176 it starts at 186 and
                // stops at 54, which takes 44 ticks.
                for (int i = 0; i < 3; i++) {
                    --dragX;
                    if (dragX < screenWidth / 2 - 33) {

                        animOffset = 3;
                    }
                }

                break;
            }
            case 3: {
                // Columns keep stepping while activeColumn < 9. When no slide is in progress,
                // currentPlayer and bulletCount are set to 1 to start the next step.
                if (activeColumn < 9) {
                    if (!animateSlide()) {
                        currentPlayer = 1;
                        bulletCount = 1;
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
                game.scrollOffset = 0;
                releaseImagesForState(51);
                loadImagesForState(5);
                screenState = 2;
                comboCount2 = 5;
                // The record is saved after the image swap and the change to state 2.
                saveClearRecord(columnCounts, baseLevel, minutes, lineCount, true);
                break;
            }
        }
    }

    private void paintResult(Graphics graphics) {
        drawBackground(graphics, 0);
        graphics.translate(0, -13); // 顶部游戏窗口相对其他元素-13
        // 画方块
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < columnCount; i++) {
            for (int j = 0; j < Tile.rowCount; j++) {
                if (cells[i][j].kind == 0 && blinking) {
                    cells[i][j].frame = blinkPhase / 2;
                    cells[i][j].draw(graphics);

                } else if (cells[i][j].kind != 0) {
                    cells[i][j].draw(graphics);
                }
            }
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(arrowIcon, leftPlayer.x - 9, 0, 20);
        graphics.drawImage(arrowIcon, leftPlayer.x - 9, 42, 20);
        graphics.drawImage(arrowIcon, rightPlayer.x + Tile.tileWidth + 5, 0, 20);
        graphics.drawImage(arrowIcon, rightPlayer.x + Tile.tileWidth + 5, 42, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (animOffset == 0) {
            drawFrame(graphics, effectX, effectY, 13);
        }
        // 画游戏窗口顶部
        drawTopPanel(graphics);
        // 画特效，展开效果
        switch (animOffset) {
            case 0: {
                graphics.translate(effectX - 6, effectY - 6); // 消除特效
                graphics.setClip(0, 0, 24, 24);
                graphics.drawImage(effectImage, 0 - 24 * comboRight, 0, 20);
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
                graphics.translate(dragX, dragY);
                drawBackdropClip(graphics, 8);
                graphics.translate(-dragX, -dragY);
                break;
            }
            case 3: {
                paintPlayers(graphics);
                break;
            }
            case 6: {
                graphics.translate(dragX, dragY);
                drawBackdropClip(graphics, 8);
                graphics.translate(-dragX, -dragY);
                break;
            }
            case 8: { // 结果面板
                drawScoreboard(graphics);
                break;
            }
        }
        graphics.translate(0, 13); // 底部对象要相对顶部窗口偏移13
    }

    private void updateGameLogic() {
        // The board stages below are exclusive per tick: falling, then refilling, then matching. A
        // later stage runs only when every earlier one reports nothing to do. Whenever the board
        // changes, panelX is cleared so the auto player picks its target again.
        checkAutoTrigger();

        ++animCounter;
        if (animCounter > 10) {
            animCounter = 0;
            ++blinkFrame2;
            if (blinkFrame2 > 1) {
                blinkFrame2 = 0;
            }
        }
        updateShots();
        slideBoard();
        if (barY > 0 || barValue > 0) {
            ++spinTick;
            if (spinTick >= 3) {
                spinTick = 0;
                ++comboRight;
                if (comboRight >= 3) {
                    comboRight = 0;
                }
            }
        }

        if (tickFall()) {
            panelX = 0;
        } else if (fillEmptyCells()) {
            panelX = 0;
        } else if (findMatches()) {
            // 追加连击数
            ++comboCount3;
            // comboSide decides which side's chain counter grows: 1 adds to iconY, 0 adds to
            // iconSize.
            if (comboSide == 1) {
                ++iconY;
            } else if (comboSide == 0) {
                ++iconSize;
            }

            resolveMatches();
        } else if (comboCount3 >= 2) {
            comboCount3 = 0;
            clearCount = 0;
            chainCount = 0;
            panelX = 0;
        } else if (!checkRunEnd() && !advanceLeft() && !updateFlash()) {
            // Control returns only when nothing is sliding or dropping and the four counters
            // iconY, labelY, iconSize and buttonX are all 0. blockedRight counts the ticks in a
            // row that pass this check, and it resets to 0 on any busy tick.
            if (!animateSlide() && !updateDrop() && iconY == 0 && labelY == 0 && iconSize == 0
                    && buttonX == 0) {
                comboCount3 = 0;
                clearCount = 0;
                chainCount = 0;
                ++blockedRight;

                if (leftActive && !clearPending && !destroyedA) {
                    // 玩家操作
                    handleInput();
                } else if (rightActive && !clearPending && !destroyedA) {
                    // 角色自动操作，朝目标列移动
                    if (panelX != 0 || bonusPending || blinking) {
                        if (activeColumn < panelX && cellWidth == 0) {
                            if (!animateSlide()) {
                                currentPlayer = 1;
                                bulletCount = 1;
                            }

                        } else if (activeColumn > panelX && cellWidth == 0) {
                            if (!animateSlide()) {
                                currentPlayer = 0;
                                bulletCount = 1;
                            }

                        } else {
                            panelX = 0;
                            tutorialStep = 1;
                        }
                    } else {
                        panelX = chooseBestColumn();
                    }
                }
            } else {
                blockedRight = 0;
            }

            if (clearPending) {
                leftActive = false;
                rightActive = false;
                animOffset = 0;
                dragX = screenWidth;
                dragY = screenHeight / 3;
                setPhase(4);
                // stageIndex is 1-based and bonusA2 works as a percentage. The multiplication
                // happens before the division, so only the final result is truncated. For example,
                // a reward of 40 with bonusA2 150 adds 60. The product must stay within int range.
                columnCounts[0] += game.rewardA[game.stageIndex - 1] * bonusA2 / 100;
                columnCounts[1] += game.rewardB[game.stageIndex - 1] * bonusA2 / 100;
                columnCounts[2] += game.rewardC[game.stageIndex - 1] * bonusA2 / 100;
                columnCounts[3] += game.rewardD[game.stageIndex - 1] * bonusA2 / 100;
                columnCounts[4] += game.rewardE[game.stageIndex - 1] * bonusA2 / 100;
                columnCounts[5] += game.rewardF[game.stageIndex - 1] * bonusA2 / 100;
                columnCounts[6] += game.rewardG[game.stageIndex - 1] * bonusA2 / 100;
                screenState = 56;
                frameTicks = 0;
            }

            // This block runs after the clearPending block. If both flags are set in the same
            // tick, its setPhase and screenState 57 are the ones that take effect.
            if (destroyedA) {
                leftActive = false;
                rightActive = false;
                dragX = screenWidth;
                dragY = screenHeight / 3;
                animOffset = 0;
                if (!bonusActive) {
                    // Here the reward is scaled by 75 percent on top of bonusA2. For example, a
                    // reward of 40 with bonusA2 150 gives 40 * 75 * 150 / 10000 = 45. When
                    // bonusActive is set, all totals are zeroed instead.
                    columnCounts[0] += game.rewardA[game.stageIndex - 1] * 75 * bonusA2 / 10000;
                    columnCounts[1] += game.rewardB[game.stageIndex - 1] * 75 * bonusA2 / 10000;
                    columnCounts[2] += game.rewardC[game.stageIndex - 1] * 75 * bonusA2 / 10000;
                    columnCounts[3] += game.rewardD[game.stageIndex - 1] * 75 * bonusA2 / 10000;
                    columnCounts[4] += game.rewardE[game.stageIndex - 1] * 75 * bonusA2 / 10000;
                    columnCounts[5] += game.rewardF[game.stageIndex - 1] * 75 * bonusA2 / 10000;
                    columnCounts[6] += game.rewardG[game.stageIndex - 1] * 57 * bonusA2 / 10000;
                } else {
                    columnCounts[0] = 0;
                    columnCounts[1] = 0;
                    columnCounts[2] = 0;
                    columnCounts[3] = 0;
                    columnCounts[4] = 0;
                    columnCounts[5] = 0;
                    columnCounts[6] = 0;
                }
                setPhase(5);
                screenState = 57;
            }

        }

        checkPopups();

    }

    /**
     * Same board pipeline as updateGameLogic, except that input is always taken from handleInput
     * and there is no auto player. Either ending zeroes all seven totals.
     */
    private void updateGameLogicAlt() {
        checkAutoTrigger();

        ++animCounter;
        if (animCounter > 10) {
            animCounter = 0;
            ++blinkFrame2;
            if (blinkFrame2 > 1) {
                blinkFrame2 = 0;
            }
        }
        updateShots();
        slideBoard();
        if (barY > 0 || barValue > 0) {
            ++spinTick;
            if (spinTick >= 3) {
                spinTick = 0;
                ++comboRight;
                if (comboRight >= 3) {
                    comboRight = 0;
                }
            }
        }

        if (tickFall()) {
            panelX = 0;
        } else if (fillEmptyCells()) {
            panelX = 0;
        } else if (findMatches()) {
            // 追加连击数
            ++comboCount3;
            if (comboSide == 1) {
                ++iconY;
            } else if (comboSide == 0) {
                ++iconSize;
            }

            resolveMatches();
        } else if (comboCount3 >= 2) {
            comboCount3 = 0;
            clearCount = 0;
            chainCount = 0;
            panelX = 0;
        } else if (!checkRunEnd() && !advanceLeft() && !updateFlash()) {
            if (!animateSlide() && !updateDrop() && iconY == 0 && labelY == 0 && iconSize == 0
                    && buttonX == 0) {
                comboCount3 = 0;
                clearCount = 0;
                chainCount = 0;
                ++blockedRight;
                handleInput();
            } else {
                blockedRight = 0;
            }

            if (clearPending) {
                leftActive = false;
                rightActive = false;
                animOffset = 0;
                dragX = screenWidth;
                dragY = screenHeight / 3;
                setPhase(4);
                columnCounts[0] = 0;
                columnCounts[1] = 0;
                columnCounts[2] = 0;
                columnCounts[3] = 0;
                columnCounts[4] = 0;
                columnCounts[5] = 0;
                columnCounts[6] = 0;
                // Screen state 60 makes paintTransition draw backdrop piece 0 with piece 9 beside
                // it.
                awaitingInput = true;
                screenState = 60;
                frameTicks = 0;
            }

            if (destroyedA) {
                leftActive = false;
                rightActive = false;
                dragX = screenWidth;
                dragY = screenHeight / 3;
                animOffset = 0;
                columnCounts[0] = 0;
                columnCounts[1] = 0;
                columnCounts[2] = 0;
                columnCounts[3] = 0;
                columnCounts[4] = 0;
                columnCounts[5] = 0;
                columnCounts[6] = 0;
                if (!bonusActive) {
                    setPhase(4);
                } else {
                    setPhase(5);
                }
                screenState = 61;
            }

        }

        checkPopups();

    }

    private void updateStageEndAlt() {
        ++spinTick;
        if (spinTick >= 3) {
            spinTick = 0;
            ++comboRight;
            if (comboRight >= 3) {
                comboRight = 0;
            }
        }
        switch (animOffset) {
            case 0: {
                // The panel slides in 3 px per tick toward screenWidth / 2 - 33. When it arrives,
                // the HUD is placed just above the screen.
                for (int i = 0; i < 3; i++) {
                    dragX--;
                    if (dragX <= screenWidth / 2 - 33) {
                        effectX = screenWidth / 2 - hudImageJ.getWidth() / 2;
                        effectY = -hudImageJ.getHeight();

                        animOffset = 1;
                    }
                }
                break;
            }
            case 1: {
                if (activeColumn < 9) {
                    if (!animateSlide()) {
                        currentPlayer = 1;
                        bulletCount = 1;
                    }
                } else {
                    animOffset = 14;
                }

                break;
            }
            case 11: {
                for (int i = 0; i < 3; i++) {
                    dragX--;
                    // The return stops the loop right after the state change, so finishStage runs
                    // only once.
                    if (dragX <= -120) {
                        frameTicks = 0;
                        game.scrollOffset = 0;
                        releaseImagesForState(55);
                        loadImagesForState(5);
                        screenState = 2;
                        comboCount2 = 5;
                        finishStage(columnCounts, health, minutes, lineCount, true);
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
    private void updateStageEnd() {
        ++spinTick;
        if (spinTick >= 3) {
            spinTick = 0;
            ++comboRight;
            if (comboRight >= 3) {
                comboRight = 0;
            }
        }
        switch (animOffset) {
            case 0: {
                for (int i = 0; i < 3; i++) {
                    dragX--;
                    // This target is 3 px further left than in updateStageEndAlt.
                    if (dragX <= screenWidth / 2 - 36) {
                        effectX = screenWidth / 2 - hudImageJ.getWidth() / 2;
                        effectY = -hudImageJ.getHeight();

                        animOffset = 1;
                    }
                }
                break;
            }
            case 1: {
                if (activeColumn < 9) {
                    if (!animateSlide()) {
                        currentPlayer = 1;
                        bulletCount = 1;
                    }
                } else {
                    animOffset = 11;
                }

                break;
            }
            case 11: {
                // The panel slides out 1 px per tick. Until it is off screen, control falls
                // through to case 14, so input is still handled during the slide.
                if (--dragX <= -120) {
                    frameTicks = 0;
                    game.scrollOffset = 0;
                    releaseImagesForState(59);
                    loadImagesForState(5);
                    screenState = 2;
                    comboCount2 = 5;
                    markSaveState();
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

    private void drawBackground(Graphics g, int start) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // Anchor 24 is TOP|RIGHT, so the image fills the left half ending at the center line. The
        // mirrored copy (transform 2) uses TOP|LEFT from the same x and fills the right half. With
        // a width of 176 the seam is at x 88.
        g.drawImage(backdrop, screenWidth / 2, start, 24);
        g.drawRegion(backdrop, 0, 0, backdrop.getWidth(), backdrop.getHeight(), 2, screenWidth / 2, start,
                20);
    }

    private void paintTransition(Graphics graphics) {
        drawBackground(graphics, 0);
        graphics.translate(0, -13); // 顶部游戏窗口相对其他元素-13
        // 画方块
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < columnCount; i++) {
            for (int j = 0; j < Tile.rowCount; j++) {
                if (cells[i][j].kind == 0 && blinking) {
                    cells[i][j].frame = blinkPhase / 2;
                    cells[i][j].draw(graphics);

                } else if (cells[i][j].kind != 0) {
                    cells[i][j].draw(graphics);
                }
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(arrowIcon, leftPlayer.x - 9, 0, 20);
        graphics.drawImage(arrowIcon, leftPlayer.x - 9, 42, 20);
        graphics.drawImage(arrowIcon, rightPlayer.x + Tile.tileWidth + 5, 0, 20);
        graphics.drawImage(arrowIcon, rightPlayer.x + Tile.tileWidth + 5, 42, 20);
        //画底部
        drawBottomPanel(graphics);
        // For any step other than 0, the panel is drawn before the players and so appears under
        // them. In step 0 it is drawn again after paintPlayers and appears on top.
        if (animOffset != 0) {
            if (screenState == 60) {
                graphics.translate(dragX, dragY);
                drawBackdropClip(graphics, 0);
                graphics.translate(-dragX, -dragY);
                // Piece 9 is drawn 40 px right of and 2 px above piece 0. Each translate is undone
                // right away.
                graphics.translate(40 + dragX, dragY - 2);
                drawBackdropClip(graphics, 9);
                graphics.translate(-40 - dragX, -dragY + 2);
            } else {
                graphics.translate(dragX, dragY);
                drawBackdropClip(graphics, 6);
                graphics.translate(-dragX, -dragY);
            }
        }

        switch (animOffset) {
            case 0: {
                paintPlayers(graphics);
                if (screenState == 60) {
                    graphics.translate(dragX, dragY);
                    drawBackdropClip(graphics, 0);
                    graphics.translate(-dragX, -dragY);
                    graphics.translate(40 + dragX, dragY - 2);
                    drawBackdropClip(graphics, 9);
                    graphics.translate(-40 - dragX, -dragY + 2);
                } else {
                    graphics.translate(dragX, dragY);
                    drawBackdropClip(graphics, 6);
                    graphics.translate(-dragX, -dragY);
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

    private void updateSave() {

        switch (animOffset) {
            case 0: {
                // Here the panel moves 2 px per tick toward screenWidth / 2 - 27, which is 61 for
                // a width of 176.
                for (int i = 0; i < 2; i++) {
                    dragX--;
                    if (dragX <= screenWidth / 2 - 27) {
                        animOffset = 1;
                    }
                }
                break;
            }
            case 1: {
                if (activeColumn < 9) {
                    if (!animateSlide()) {
                        currentPlayer = 1;
                        bulletCount = 1;
                    }
                } else {
                    animOffset = 5;// 等待
                }

                break;
            }
            case 3: {
                // Once the panel is 100 px off the left edge, the next tick saves the data.
                if (--dragX <= -100) {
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
                buttonHeight = 0;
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

    private void updateSaveWithLevel() {

        switch (animOffset) {
            case 0: {
                for (int i = 0; i < 2; i++) {
                    dragX--;
                    if (dragX <= screenWidth / 2 - 27) {
                        animOffset = 1;
                    }
                }
                break;
            }
            case 1: {
                if (activeColumn < 9) {
                    if (!animateSlide()) {
                        currentPlayer = 1;
                        bulletCount = 1;
                    }
                } else {
                    animOffset = 5;// 等待
                }

                break;
            }
            case 3: {
                if (--dragX <= -100) {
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
                buttonHeight = 0;
                confirmKind = 64;
                // screenState is changed before the try block. Any exception ends the save without
                // a message, the steps after the failing one do not run, and the state stays 71.
                screenState = 71;
                try {
                    addTotals(columnCounts);
                    // Stores the best result for the current board width, with 3 to 5 columns
                    // mapped to 0 to 2.
                    insertBest(columnCount - 3, baseLevel);
                    saveEnabled = false;
                    writeRecord("gamedata", serializeGame(), 1);
                    return;
                } catch (Exception ex) {
                }
                break;
            }
        }

    }

}
