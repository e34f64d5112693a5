import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static int LINE_INTERVAL = 17;
    public static int screenWidth = 176;
    public static int screenHeight = 220;

    public int[] columnOffsets = {
        0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 33, 34
    };

    public int[] oddOffsets = {1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21, 23, 25, 27, 29, 31};

    public Image backgroundImage;
    public int menuIndex = 0;
    public boolean saveEnabled = true;
    public int cursorY;
    public int[][] recordTable = new int[9][5];

    public static String[] exitPrompt = {
        "\u662f\u5426\u9000\u51fa\u6e38\u620f",
        "\u5e76\u8fde\u63a5\u7f51\u7edc?",
        "\u5426",
        "\u662f"
    };

    public String[] optionLabels = {
        "\u58f0\u97f3", //声音
        "\u91cd\u7f6e\u5b58\u6863" //重置存档
    };

    public String[] columnOptions = {
        "3 \u5217",
        "4 \u5217",
        "5 \u5217"
    };

    public String[] helpMenuItems = {
        "\u5e2e\u52a9\u83dc\u5355",
        "\u6e38\u620f\u5e2e\u52a9",
        "\u73a9\u6cd5\u7ec3\u4e60", //玩法练习
        "\u914b\u957f\u4e4b\u5bb6"
    };

    public String[] confirmLabels = {
        "\u4f60\u7684\u5f53\u524d\u8bb0\u5f55", //你的当前记录
        "\u5c06\u88ab\u6e05\u7a7a,", //将被清空,
        "\u786e\u5b9a\u8981\u5f00\u59cb", //确定要开始
        "\u4e00\u4e2a\u65b0\u6e38\u620f\u5417\uff1f", //一个新游戏吗？
        "",
        "\u5426", //否
        "\u662f" //是
    };
    public String[] characterNames = {
        "\u9009\u62e9\u4eba\u7269", //选择人物
        "\u8d1d\u5609",
        "\u6ce2\u5361", //波卡
        "\u9c81\u514b"
    };

    public int comboCount2 = 0;
    public int screenState = -1;

    public int vibrateLen = 20;
    public boolean bReseting = false;
    public int vibrateCount = 0;
    public static boolean paused = false;
    public int selectedIndex = -1;
    public int scrollOffset = 0;

    public int difficulty2 = 1;

    public String[] buttonLabels = {
        "GO!",
        "DATA",
        "HELP",
        "VS.",
        "Opt.",
        "SAVE"
    };
    public TextRenderer currentScreen;
    public Vector messageQueue;
    public GameData game;

    public Image arrowIcon;
    public Image bonusImage;
    public Image counterImage;

    public int frameTicks = 0;

    public Tile[][] cells;
    public Tile leftPlayer;
    public Tile rightPlayer;
    public int columnCount = 4;
    public int activeColumn;
    public int[] columnHeights = {
        0, 0, 0, 0, 0
    };
    public int dropDelay;

    public int lastPiece;
    public boolean blinking;
    public boolean bonusPending;

    public int blinkPhase;
    public int counterB;
    public int hoverY;
    public boolean bonusGiven;

    public int effectY;
    public boolean clearPending;
    public boolean destroyedA;
    public int bulletCount;

    public int moveDirection;
    public int damageDealt;
    public int chainCount;
    public int colorCount;
    public int dragX = 0;
    public int dragY = 0;
    public int bonusA = 0;
    public int itemIndex = 0;

    public int hintRow = 0;
    public int hintColumn = 0;
    public int[] leftCell = {
        0, 0
    };
    public int bonusB = 0;
    public int idleCounter = 0;
    public int[] playerPos = {
        0, 0
    };
    public int ammoA = 0;
    public int ammoB = 0;
    public int health;
    public int animOffset;
    public int clearCount;
    public int buttonHeight;

    public int confirmKind;
    public int[] columnCounts = {
        0, 0, 0, 0, 0, 0, 0
    };
    public boolean bonusActive;
    public int extraMoves = 0;

    private void drawBoard2(Graphics graphics) {
        drawBackground(graphics, 0);
        // The board is drawn 13 pixels higher. Every translate is undone, so the origin is back at
        // 0 on return.
        graphics.translate(0, -13);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int n = columnCount;
        for (int col = 0; col < n; col++) {
            for (int row = 0; row < Tile.rows; row++) {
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
        graphics.drawImage(arrowIcon, rightPlayer.x + Tile.size + 5, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(arrowIcon, rightPlayer.x + Tile.size + 5, 42, Graphics.TOP | Graphics.LEFT);
        drawTopPanel(graphics);
        // The counter is drawn in unshifted coordinates.
        graphics.translate(0, 13);
        if (screenState == 64) {
            drawCounter(graphics);
        }
        graphics.translate(0, -13);

        switch (animOffset) {
            case 0://滑开
                paintPlayers(graphics);
                graphics.translate(dragX, dragY);
                drawBackdropClip(graphics, 5);
                graphics.translate(-dragX, -dragY);
                break;
            case 1://显示用户
                paintPlayers(graphics);
                break;
            case 3://滑开
                graphics.translate(dragX, dragY);
                drawBackdropClip(graphics, 5);
                graphics.translate(-dragX, -dragY);
                break;
            case 5:
                drawScoreboard(graphics);
                break;
        }

        graphics.translate(0, 13);
    }

    private void drawCounter(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(counterImage, 6, screenHeight - 47 - 9, Graphics.TOP | Graphics.LEFT);
        // This shows difficulty2 as two digits, e.g. 7 is drawn as 0 and 7.
        paintBigDigit(graphics, 9, screenHeight - 25 - 9, difficulty2 / 10, Graphics.TOP | Graphics.LEFT);
        paintBigDigit(graphics, 24, screenHeight - 25 - 9, difficulty2 % 10, Graphics.TOP | Graphics.LEFT);
    }

    private void updateLoadScene() {
        switch (animOffset) {
            case 0: //显示玩家
                // The panel slides 3 pixels per tick. With a width of 176 it stops at 61 or below.
                // The decrements still run for the rest of the tick after the threshold is passed.
                for (int i = 0; i < 3; i++) {
                    dragX--;
                    if (dragX <= screenWidth / 2 - 27) {
                        animOffset = 1;
                    }
                }
                break;
            case 1: //等待输入

                // The scene stays in this stage while activeColumn < 9. A true result from
                // animateSlide leaves moveDirection and bulletCount unchanged for this tick.
                if (activeColumn < 9) {
                    if (animateSlide()) {
                        break;
                    }
                    moveDirection = 1;
                    bulletCount = 1;
                } else {
                    animOffset = 6;
                }
                break;
            case 5: //移出
                // The panel slides out 1 pixel per tick. At -120 the result is stored and the
                // screen changes to 71.
                dragX--;
                if (dragX <= -120) {
                    buttonHeight = 0;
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

    private void updateStartScene() {
        switch (animOffset) {
            case 0: //显示玩家
                int k = 0;
                if (bonusActive) {
                    k = 72;
                } else {
                    k = 66;
                }
                for (int i = 0; i < 3; i++) {
                    dragX--;
                    // With a width of 176 the stop point is 52 when bonusActive is set (k 72) and
                    // 55 otherwise.
                    if (dragX <= screenWidth / 2 - k / 2 + 2 - 4 + 2) {
                        animOffset = 1;
                    }
                }
                break;
            case 1: //等待输入

                if (activeColumn < 9) {
                    if (animateSlide()) {
                        break;
                    }
                    moveDirection = 1;
                    bulletCount = 1;
                } else {
                    animOffset = 5;
                }
                break;
            case 5: //移出
                dragX--;
                if (dragX <= -120) {
                    frameTicks = 0;
                    game.counter = 0;
                    {
                        // Releasing before loading keeps both image sets from being held at once.
                        releaseImagesForState(59);
                        loadImagesForState(5);
                    }
                    screenState = 2;
                    comboCount2 = 5;
                    markSaveState();
                }
                break;

            case 6://滑开
                handleInput();
        }
    }

    private void drawGameScene(Graphics graphics) {
        drawBackground(graphics, 0);
        graphics.translate(0, -13);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int col = 0; col < columnCount; col++) {
            for (int row = 0; row < Tile.rows; row++) {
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
        graphics.drawImage(arrowIcon, rightPlayer.x + Tile.size + 5, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(arrowIcon, rightPlayer.x + Tile.size + 5, 42, Graphics.TOP | Graphics.LEFT);
        drawBottomPanel(graphics);
        if (animOffset != 0) {
            // In state 61 without bonusActive, backdrop 1 and backdrop 9 are drawn instead of
            // backdrop 5. Backdrop 9 sits 40 pixels right of and 2 pixels above backdrop 1.
            if (screenState == 61 && !bonusActive) {
                graphics.translate(dragX, dragY);
                drawBackdropClip(graphics, 1);
                graphics.translate(-dragX, -dragY);
                graphics.translate(dragX + 40, dragY - 2);
                drawBackdropClip(graphics, 9);
                graphics.translate(-(dragX + 40), -(dragY - 2));
            } else {
                graphics.translate(dragX, dragY);
                drawBackdropClip(graphics, 5); //标题
                graphics.translate(-dragX, -dragY);
            }
        }

        switch (animOffset) {
            case 0: //显示玩家
                paintPlayers(graphics);
                if (screenState == 61) {
                    if (!bonusActive) {
                        graphics.translate(dragX, dragY);
                        drawBackdropClip(graphics, 1);
                        graphics.translate(-dragX, -dragY);

                        graphics.translate(dragX + 40, dragY - 2);
                        drawBackdropClip(graphics, 9);
                        graphics.translate(-(dragX + 40), -(dragY - 2));
                    } else {
                        graphics.translate(dragX, dragY);
                        drawBackdropClip(graphics, 5); //标题
                        graphics.translate(-dragX, -dragY);
                    }
                } else {
                    graphics.translate(dragX, dragY);
                    drawBackdropClip(graphics, 5); //标题
                    graphics.translate(-dragX, -dragY);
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
     * bonusImage is a 5 × 3 grid of equal frames, and cellIndex picks one of them. For example, 7
     * is column 2, row 1. The clip shows only that frame.
     */
    private void drawFrame(Graphics graphics, int x, int y, int cellIndex) {
        graphics.setClip(x, y, bonusImage.getWidth() / 5, bonusImage.getHeight() / 3);
        graphics.drawImage(bonusImage, x - (cellIndex % 5) * bonusImage.getWidth() / 5, y - (cellIndex / 5) * bonusImage.getHeight() / 3, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private void clearAdjacent(int col, int row) {
        // Only a 64 tile clears its four neighbours. The neighbours get applyCellEffect and state
        // 0 but no clearAdjacent call, so the clearing does not spread further. The row > 2 check
        // keeps rows 0 and 1 untouched.
        if (col > 0 && cells[col][row].type == 64) {
            applyCellEffect(col - 1, row);
            if (cells[col - 1][row].state == 10) {
                clearPending = true;
            }
            cells[col - 1][row].state = 0;
        }
        if (col < columnCount - 1 && cells[col][row].type == 64) {
            applyCellEffect(col + 1, row);
            if (cells[col + 1][row].state == 10) {
                clearPending = true;
            }
            cells[col + 1][row].state = 0;
        }
        if (row > 2 && cells[col][row].type == 64) {
            applyCellEffect(col, row - 1);
            if (cells[col][row - 1].state == 10) {
                clearPending = true;
            }
            cells[col][row - 1].state = 0;
        }
        if (row < Tile.rows - 1 && cells[col][row].type == 64) {
            applyCellEffect(col, row + 1);
            if (cells[col][row + 1].state == 10) {
                clearPending = true;
            }
            cells[col][row + 1].state = 0;
        }
    }

    //解决三个方格连在一起的模块
    private void resolveMatches() {
        // Cells are indexed [column][row]. Rows 0 and 1 never take part in a match. The vertical
        // check below needs row > 2, so its upper tile is at least row 2.
        int j1 = Tile.rows;
        clearCount = 0;

        scoreRuns();

        // clearedMask must start at 0 because the match pass ORs into it.
        for (int row = 0; row < columnCount; row++) {
            for (int col = 2; col < j1; col++) {
                cells[row][col].clearedMask = 0;
            }
        }
        int[] aai = {
            0, 0, 0, 0, 0, 0
        };

        for (int col = 0; col < columnCount; col++) {
            for (int row = 2; row < j1; row++) {
                if (col > 0 && col < columnCount - 1 && (cells[col - 1][row].type & cells[col][row].type & cells[col + 1][row].type) != 0) {

                    // State 10 in any of the three tiles sets effectY and clearPending before the
                    // tiles are cleared.
                    if (cells[col - 1][row].state == 10 || cells[col][row].state == 10 || cells[col + 1][row].state == 10) {

                        effectY = 100;

                        clearPending = true;
                    }

                    applyCellEffect(col - 1, row);
                    applyCellEffect(col, row);
                    applyCellEffect(col + 1, row);

                    // l1 keeps only the colour bits all three tiles share. Type 63 holds all six
                    // colour bits, so it matches any colour. For example, types 6, 2 and 63 give
                    // l1 = 2.
                    int l1 = cells[col - 1][row].type & cells[col][row].type & cells[col + 1][row].type;
                    //是否是第一个
                    if (cells[col - 1][row].type == l1 || cells[col - 1][row].type == 63 || cells[col - 1][row].type == 64) {
                        clearAdjacent(col - 1, row);
                        if (cells[col - 1][row].type == 63) {
                            cells[col - 1][row].clearedMask = l1;
                        }
                        cells[col - 1][row].state = 0;
                    } else {
                        // State 2 or 3 records whether the matched bits are worth more or less
                        // than the bits left. For example, type 6 matched on 2 leaves 4, so the
                        // state becomes 3 and clearedMask gains 2. tickFall then turns the type
                        // into 4.
                        if (l1 > cells[col - 1][row].type - l1) {
                            cells[col - 1][row].state = 2;
                        } else if (l1 < cells[col - 1][row].type - l1) {
                            cells[col - 1][row].state = 3;
                        }
                        cells[col - 1][row].clearedMask |= l1;
                    }

                    //是否是第二个
                    if (cells[col][row].type == l1 || cells[col][row].type == 63 || cells[col][row].type == 64) {
                        clearAdjacent(col, row);
                        if (cells[col][row].type == 63) {
                            cells[col][row].clearedMask = l1;
                        }
                        cells[col][row].state = 0;
                    } else {
                        if (l1 > cells[col][row].type - l1) {
                            cells[col][row].state = 2;
                        } else if (l1 < cells[col][row].type - l1) {
                            cells[col][row].state = 3;
                        }
                        cells[col][row].clearedMask |= l1;
                    }

                    //是否是第三个
                    if (cells[col + 1][row].type == l1 || cells[col + 1][row].type == 63 || cells[col + 1][row].type == 64) {
                        clearAdjacent(col + 1, row);
                        if (cells[col + 1][row].type == 63) {
                            cells[col + 1][row].clearedMask = l1;
                        }
                        cells[col + 1][row].state = 0;
                    } else {
                        if (l1 > cells[col + 1][row].type - l1) {
                            cells[col + 1][row].state = 2;
                        } else if (l1 < cells[col + 1][row].type - l1) {
                            cells[col + 1][row].state = 3;
                        }
                        cells[col + 1][row].clearedMask |= l1;
                    }

                    counterB += 3;

                    chainCount += 3;

                    extraMoves += 3;
                    // counterB never goes above hoverY.
                    if (counterB >= hoverY) {
                        counterB = hoverY;
                    }

                    // Horizontal matches set their slot to 1, while vertical matches add to it. A
                    // slot stays at 1 after repeated horizontal matches, but passes 1 once a
                    // vertical match hits the same colour. colorCount later counts only slots
                    // equal to 1.
                    switch (cells[col][row].type) {
                        case 1:
                            aai[0] = 1;
                            break;
                        case 2:
                            aai[1] = 1;
                            break;
                        case 4:
                            aai[2] = 1;
                            break;
                        case 8:
                            aai[3] = 1;
                            break;
                        case 16:
                            aai[4] = 1;
                            break;
                        case 32:
                            aai[5] = 1;
                            break;
                    }

                    // playerPos and leftCell hold [column, row]. Clearing the tile under one of
                    // them ends that effect: bonusB moves from 1 to 3, and bonusA moves from any
                    // active value to 4.
                    if (cells[playerPos[0]][playerPos[1]].state == 0 && bonusB == 1) {
                        idleCounter = 0;
                        bonusB = 3;
                    }

                    if (cells[leftCell[0]][leftCell[1]].state == 0 && bonusA != 0 && bonusA != 4) {
                        itemIndex = 0;
                        bonusA = 4;
                    }
                    blinking = true;
                }
                if (row > 2 && row < j1 - 1 && (cells[col][row - 1].type & cells[col][row].type & cells[col][row + 1].type) != 0) {
                    if (cells[col][row - 1].state == 10 || cells[col][row].state == 10 || cells[col][row + 1].state == 10) {
                        effectY = 100;
                        clearPending = true;
                    }
                    applyCellEffect(col, row - 1);
                    applyCellEffect(col, row);
                    applyCellEffect(col, row + 1);

                    int j2 = cells[col][row - 1].type & cells[col][row].type & cells[col][row + 1].type;

                    if (cells[col][row - 1].type == j2 || cells[col][row - 1].type == 63 || cells[col][row - 1].type == 64) {
                        clearAdjacent(col, row - 1);
                        if (cells[col][row - 1].type == 63) {
                            cells[col][row - 1].clearedMask = j2;
                        }
                        cells[col][row - 1].state = 0;
                    } else {
                        if (j2 > cells[col][row - 1].type - j2) {
                            cells[col][row - 1].state = 2;
                        } else if (j2 < cells[col][row - 1].type - j2) {
                            cells[col][row - 1].state = 3;
                        }
                        cells[col][row - 1].clearedMask |= j2;
                    }

                    if (cells[col][row].type == j2 || cells[col][row].type == 63 || cells[col][row].type == 64) {
                        clearAdjacent(col, row);
                        if (cells[col][row].type == 63) {
                            cells[col][row].clearedMask = j2;
                        }
                        cells[col][row].state = 0;
                    } else {
                        if (j2 > cells[col][row].type - j2) {
                            cells[col][row].state = 2;
                        } else if (j2 < cells[col][row].type - j2) {
                            cells[col][row].state = 3;
                        }
                        cells[col][row].clearedMask |= j2;
                    }

                    if (cells[col][row + 1].type == j2 || cells[col][row + 1].type == 63 || cells[col][row + 1].type == 64) {
                        clearAdjacent(col, row + 1);
                        if (cells[col][row + 1].type == 63) {
                            cells[col][row + 1].clearedMask = j2;
                        }
                        cells[col][row + 1].state = 0;
                    } else {
                        if (j2 > cells[col][row + 1].type - j2) {
                            cells[col][row + 1].state = 2;
                        } else if (j2 < cells[col][row + 1].type - j2) {
                            cells[col][row + 1].state = 3;
                        }
                        cells[col][row + 1].clearedMask |= j2;
                    }

                    counterB += 3;
                    chainCount += 3;

                    extraMoves += 3;
                    if (counterB >= hoverY) {
                        counterB = hoverY;
                    }

                    switch (cells[col][row].type) {
                        case 2:
                            aai[1]++;
                            break;
                        case 4:
                            aai[2]++;
                            break;
                        case 8:
                            aai[3]++;
                            break;
                        case 16:
                            aai[4]++;
                            break;
                        case 32:
                            aai[5]++;
                            break;
                        case 64:
                            aai[0]++;
                            break;
                    }

                    if (cells[playerPos[0]][playerPos[1]].state == 0 && bonusB == 1) {
                        idleCounter = 0;
                        bonusB = 3;
                    }

                    if (cells[leftCell[0]][leftCell[1]].state == 0 && bonusA != 0 && bonusA != 4) {
                        itemIndex = 0;
                        bonusA = 4;
                    }
                    blinking = true;
                }
            }
        }

        // A cleared 63 tile takes on the bits it was matched on. A tile whose accumulated
        // clearedMask covers its whole type clears outright, e.g. type 6 matched on 2 across and
        // on 4 down.
        for (int row = 0; row < columnCount; row++) {
            for (int col = 2; col < j1; col++) {
                if (cells[row][col].type == 63 && cells[row][col].state == 0) {
                    cells[row][col].type = cells[row][col].clearedMask;
                    cells[row][col].clearedMask = 0;
                }
                if (cells[row][col].type == cells[row][col].clearedMask) {
                    cells[row][col].state = 0;
                }
            }
        }

        // count the colors that were matched exactly once
        colorCount = 0;
        for (int n3 = 0; n3 < aai.length; n3++) {
            if (aai[n3] == 1) {
                colorCount++;
            }
        }

        countCellTypes();
    }

    private boolean tickFall() {
        if (!blinking) {
            return false;
        }
        // blinkPhase counts from 0 to 12, so empty tiles cycle through frames 0 to 6. The method
        // returns true while the blink is still running.
        blinkPhase++;
        if (blinkPhase > 12) {
            blinkPhase = 0;
            blinking = false;

            for (int row = 0; row < columnCount; row++) {
                for (int col = 2; col < Tile.rows; col++) {
                    // Partly matched tiles drop their matched bits only now, after the blink, so
                    // the blink still shows the old type. A tile left with no bits becomes empty.
                    if (cells[row][col].state == 2 || cells[row][col].state == 3) {
                        cells[row][col].type -= cells[row][col].clearedMask;
                        cells[row][col].frame = 0;
                        if (cells[row][col].type == 0) {
                            cells[row][col].state = 0;
                        } else {
                            cells[row][col].state = 1;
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
        // Each call runs six one-pixel steps. The method returns true, and sets bonusPending,
        // while any cell is still empty.
        int emptyCount = 0;
        for (int k = 0; k < 6; k++) {
            emptyCount = 0;
            columnHeights[0] = 0;
            columnHeights[1] = 0;
            columnHeights[2] = 0;
            columnHeights[3] = 0;
            columnHeights[4] = 0;
            for (int row = 0; row < columnCount; row++) {
                for (int col = 0; col < Tile.rows; col++) {
                    if (cells[row][col].state == 0) {
                        // columnHeights[c] ends as the lowest empty row in column c. A value of 0
                        // means nothing in that column is shifted, either because it has no empty
                        // cell or because only row 0 is empty. The array has one slot per column,
                        // for up to five columns.
                        columnHeights[row] = col;
                        emptyCount++;
                    }
                }
            }
            // A fall starts by loading dropDelay with Tile.size, at one pixel per step. After
            // Tile.size steps the tiles have moved one full tile.
            if (dropDelay == 0) {
                if (emptyCount > 0) {
                    dropDelay = Tile.size;
                } else {
                    dropDelay = 0;
                }
            }

            for (int row = 0; row < columnCount; row++) {
                // Only tiles above the lowest empty cell move down.
                for (int col = 0; col < columnHeights[row]; col++) {
                    cells[row][col].y++;
                }
            }

            dropDelay--;
            if (dropDelay <= 0) {
                dropDelay = 0;
            }
            // The data is committed only when a full tile's worth of pixel steps has run.
            if (dropDelay == 0 && (columnHeights[0] != 0 || columnHeights[1] != 0 || columnHeights[2] != 0 || columnHeights[3] != 0 || columnHeights[4] != 0)) {
                for (int row = 0; row < columnCount; row++) {
                    if (columnHeights[row] != 0) {

                        // This data shift is paired with y -= Tile.size below. Tiles that slid one
                        // tile down on screen return to their slot coordinates, now holding the
                        // shifted data.
                        shiftColumnDown(row, columnHeights[row]);
                        int piece;
                        // A new piece never repeats the previous spawn.
                        do {
                            piece = randomPieceType();
                        } while (lastPiece == piece);
                        lastPiece = piece;

                        cells[row][0].type = lastPiece;
                        cells[row][0].state = 1;

                        // A state-10 tile is placed only when screenState is 51, counterB has
                        // reached hoverY, bonusGiven is still false and the piece is not 64. That
                        // can happen once, until bonusGiven is reset. Otherwise a 64 piece keeps
                        // state 1 and other pieces get rollSpecialKind() + 20.
                        if (screenState != 51 || hoverY != counterB || bonusGiven || cells[row][0].type == 64) {
                            if (cells[row][0].type != 64) {
                                cells[row][0].state = rollSpecialKind() + 20;
                            }
                        } else {
                            cells[row][0].state = 10;
                            bonusGiven = true;
                        }

                        cells[row][0].frame = 0;

                    }
                }
                int count = 0;
                for (int colIndex2 = 0; colIndex2 < columnCount; colIndex2++) {
                    for (int row2 = 0; row2 < columnHeights[colIndex2]; row2++) {
                        // count records whether a tracked position lies in the part of the column
                        // that just fell.
                        if (bonusB != 0 && bonusB != 3 && playerPos[0] == colIndex2 && playerPos[1] == row2) {
                            count++;
                        }
                        if (bonusA != 0 && bonusA != 4 && leftCell[0] == colIndex2 && leftCell[1] == row2) {
                            count++;
                        }
                        cells[colIndex2][row2].y -= Tile.size;
                    }
                }

                //个人出现下落时
                if (count > 0) {
                    // Tracked positions follow their tile down one row. When leftCell reaches the
                    // bottom row, bonusA ends.
                    if (bonusB != 0 && bonusB != 3) {
                        playerPos[1]++;
                        ammoA = cells[playerPos[0]][playerPos[1]].x;
                        ammoB = cells[playerPos[0]][playerPos[1]].y;
                    }
                    if (bonusA != 0 && bonusA != 4) {
                        leftCell[1]++;
                        hintRow = cells[leftCell[0]][leftCell[1]].x;
                        hintColumn = cells[leftCell[0]][leftCell[1]].y;
                        if (leftCell[1] == Tile.rows - 1) {
                            itemIndex = 0;
                            bonusA = 4;
                        }
                    }
                }
                dropDelay = 0;
            }
        }

        if (emptyCount > 0) {
            bonusPending = true;
            return true;
        }
        bonusPending = false;

        return false;
    }

    private void scrollRowLeft(int row) {
        // Rows move like a conveyor. Column 0's contents go into leftPlayer, and rightPlayer's
        // contents enter the last column. idleCounter and itemIndex count these moves while their
        // effects are active.
        if (bonusB == 1) {
            idleCounter++;
        }

        if (bonusB == 1 && playerPos[1] == row) {
            playerPos[0]--;
            // Pushing the tracked player past the left edge ends the effect, costs 100 health and
            // sets damageDealt to 1. The right edge sets 2 instead. Health at or below 0 sets
            // destroyedA.
            if (playerPos[0] < 0) {
                playerPos[0] = 0;
                ammoA = leftPlayer.x;
                ammoB = leftPlayer.y;
                idleCounter = 0;
                bonusB = 3;
                health -= 100;
                damageDealt = 1;
                if (health <= 0) {
                    destroyedA = true;
                }
            } else {
                ammoA = cells[playerPos[0]][playerPos[1]].x;
            }
        }

        if (bonusA == 2) {
            itemIndex++;
        }

        if (bonusA == 2 && leftCell[1] == row) {
            leftCell[0]--;
            if (leftCell[0] < 0) {
                leftCell[0] = 0;
                hintRow = leftPlayer.x;
                hintColumn = leftPlayer.y;
                itemIndex = 0;
                bonusA = 4;
            } else {
                hintRow = cells[leftCell[0]][leftCell[1]].x;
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
        if (bonusB == 1) {
            idleCounter++;
        }

        if (bonusB == 1 && playerPos[1] == row) {
            playerPos[0]++;
            if (playerPos[0] > columnCount - 1) {
                playerPos[0] = columnCount - 1;
                ammoA = rightPlayer.x;
                ammoB = rightPlayer.y;
                idleCounter = 0;
                bonusB = 3;
                health -= 100;
                damageDealt = 2;
                if (health <= 0) {
                    destroyedA = true;
                }
            } else {
                ammoA = cells[playerPos[0]][playerPos[1]].x;
            }
        }

        if (bonusA == 2) {
            itemIndex++;
        }

        if (bonusA == 2 && leftCell[1] == row) {
            leftCell[0]++;
            if (leftCell[0] > columnCount - 1) {
                leftCell[0] = columnCount - 1;
                hintRow = rightPlayer.x;
                hintColumn = rightPlayer.y;
                itemIndex = 0;
                bonusA = 4;
            } else {
                hintRow = cells[leftCell[0]][leftCell[1]].x;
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

}
