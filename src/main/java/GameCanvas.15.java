import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas holding the board state, the score panels and the banner effects; the static screen size
 * defaults to 176x220.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static boolean initialized = false;
    public static int fontHeight = 17;
    public static int screenWidth = 176;
    public static int screenHeight = 220;
    public int selectedIndex = -1;
    public boolean keyLocked;
    public boolean repaintPending;
    public int[] evenFrames = { 0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 33, 34 };
    public int[] oddFrames = { 1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21, 23, 25, 27, 29, 31 };
    public Image backgroundImage;
    public boolean soundEnabled = true;
    public String[] mainMenuItems = { "\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u66f4\u591a\u6e38\u620f", "\u9009\u9879", "\u5f53\u524d\u72b6\u51b5", "\u5173\u4e8e", "\u9000\u51fa" };
    public String[] confirmLabels = { "\u4f60\u7684\u5f53\u524d\u8bb0\u5f55", "\u5c06\u88ab\u6e05\u7a7a,", "\u786e\u5b9a\u8981\u5f00\u59cb", "\u4e00\u4e2a\u65b0\u6e38\u620f\u5417\uff1f", "", "\u5426", "\u662f" };
    public String[] characterNames = { "\u9009\u62e9\u4eba\u7269", "\u8d1d\u5609", "\u6ce2\u5361", "\u9c81\u514b" };
    public String[] menuTitles = { "\u5f53\u524d\u72b6\u51b5", "\u6392\u884c\u699c", "\u6751\u843d\u73b0\u72b6" };
    public String[] exitLabels = { "\u4f60\u786e\u8ba4\u8981", "\u9000\u51fa\u5417\uff1f", "", "\u5426", "\u662f" };
    public int screenState = -1;
    public TextRenderer currentScreen;
    public Image bgImage1;
    public Image barImage;
    public Image bonusImage;
    public Image hudImageF;
    public Image cursorImage;
    public Image blinkImage;
    public Image bonusImage2;
    public Image hpBarImage;
    /**
     * Indexed [column][row]. The scans, clears and shuffles here use only rows 2 and up.
     */
    public Tile[][] cells;
    public Tile leftPlayer;
    public Tile rightPlayer;
    public Random random;
    public AnimatedSprite animator;
    public int columnCount = 4;
    public boolean leftActive;
    public boolean rightActive;
    public int activeColumn;
    public boolean actionConsumed;
    public boolean blinking;
    public boolean bonusPending;
    public int counterB;
    public int hoverY;
    public boolean bonusGiven;
    public int bulletCount;
    public int moveDirection;
    public int tutorialStep;
    public int blinkFrame;
    public int minutes;
    public int lineCount;
    public int comboCount3;
    public int baseLevel = 0;
    public int effectTimer = 0;
    public int blinkToggle = 0;
    public int bonusCounter = 0;
    public int bannerActive = 0;
    public int bannerX = 0;
    public int bannerY = 0;
    public int bonusA = 0;
    public int hintRow = 0;
    public int hintColumn = 0;
    public int bonusB = 0;
    public int ammoA = 0;
    public int ammoB = 0;
    public int health;
    public int displayScore;
    public int goalScore;
    public int iconY;
    public int iconSize;
    public int gridY;
    public int cellWidth;
    public int barY;
    public int barValue;
    public int currentPlayer;
    public boolean paused2;
    public boolean pendingSpecial;
    public int colorCount = 5;
    public boolean allowBlast = true;
    public boolean allowSpecialPieces = true;
    public int leftCombo = 0;
    public int progressRight = 0;
    public int holdCount = 0;
    public int dragCount = 0;
    public int blinkFrame2 = 0;
    public int countOne;
    public int bonusB2;
    public int bonusC;

    // Moves the cells of a column down by one, from the given row up to the top.
    private void shiftColumnDown(int column, int row) {
        // Copies run bottom-up, so each cell reads the one above it before that one is
        // overwritten. Row 0 keeps its value and ends up duplicated in row 1. A row above 9 acts
        // as 9, and row 0 or below moves nothing.
        if (row >= 9) {
            cells[column][9].type = cells[column][8].type;
            cells[column][9].count = cells[column][8].count;
            cells[column][9].offset = 0;
        }
        if (row >= 8) {
            cells[column][8].type = cells[column][7].type;
            cells[column][8].count = cells[column][7].count;
            cells[column][8].offset = 0;
        }
        if (row >= 7) {
            cells[column][7].type = cells[column][6].type;
            cells[column][7].count = cells[column][6].count;
            cells[column][7].offset = 0;
        }
        if (row >= 6) {
            cells[column][6].type = cells[column][5].type;
            cells[column][6].count = cells[column][5].count;
            cells[column][6].offset = 0;
        }
        if (row >= 5) {
            cells[column][5].type = cells[column][4].type;
            cells[column][5].count = cells[column][4].count;
            cells[column][5].offset = 0;
        }
        if (row >= 4) {
            cells[column][4].type = cells[column][3].type;
            cells[column][4].count = cells[column][3].count;
            cells[column][4].offset = 0;
        }
        if (row >= 3) {
            cells[column][3].type = cells[column][2].type;
            cells[column][3].count = cells[column][2].count;
            cells[column][3].offset = 0;
        }
        if (row >= 2) {
            cells[column][2].type = cells[column][1].type;
            cells[column][2].count = cells[column][1].count;
            cells[column][2].offset = 0;
        }
        if (row >= 1) {
            cells[column][1].type = cells[column][0].type;
            cells[column][1].count = cells[column][0].count;
            cells[column][1].offset = 0;
        }
    }

    // Tries every row shift and picks the one that forms the most matches,
    // falling back to a random row when nothing scores or the skill roll fails.
    private int chooseBestColumn() {
        // bonusC and bonusB2 must differ, because the remainder below throws ArithmeticException
        // when skillRange is 0.
        int skillRange = Math.abs(bonusC - bonusB2);
        int direction = 0;
        int currentScore = 0;
        int adjacentColumn = 0;
        int adjacentRow = 0;
        int rightFirst = Math.abs(random.nextInt() % 100);
        int range = Math.abs(random.nextInt() % skillRange);
        // Each depth is tried by scrolling that row, scoring the whole board, then scrolling it
        // back the other way before the next depth.
        for (int depth = 2; depth < Tile.rowCount; depth++) {
            int extraA = 2;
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
                    if (column > 0 && column < columnCount - 1 && (cells[column - 1][row].type & cells[column][row].type & cells[column + 1][row].type) != 0 && cells[column - 1][row].count >= 1 && cells[column][row].count >= 1 && cells[column + 1][row].count >= 1) {
                        extraA++;
                        if (cells[column - 1][row].type == 63 || cells[column][row].type == 63 || cells[column + 1][row].type == 63 || cells[column - 1][row].type == 64 || cells[column][row].type == 64 || cells[column + 1][row].type == 64) {
                            extraA += 10;
                        }
                    }
                    if (row > 2 && row < Tile.rowCount - 1 && (cells[column][row - 1].type & cells[column][row].type & cells[column][row + 1].type) != 0 && cells[column][row - 1].count >= 1 && cells[column][row].count >= 1 && cells[column][row + 1].count >= 1) {
                        extraA++;
                        if (cells[column][row - 1].type == 63 || cells[column][row].type == 63 || cells[column][row + 1].type == 63 || cells[column][row - 1].type == 64 || cells[column][row].type == 64 || cells[column][row + 1].type == 64) {
                            extraA += 10;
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
            if (currentScore < extraA) {
                currentScore = extraA;
                adjacentColumn = depth;
                adjacentRow = extraA;
            }
        }
        // A best score of 2 means no depth formed a triple. Example: bonusB2 60 and bonusC 80 give
        // range 0..19, and a roll of 0..99 above 60+range swaps the best depth for a random one in
        // 2..rowCount-1.
        if (adjacentRow == 2 || rightFirst > bonusB2 + range) {
            adjacentColumn = Math.abs(random.nextInt() % (Tile.rowCount - 2)) + 2;
        }
        return adjacentColumn;
    }

    private boolean animateSlide() {
        // 0 means no slide. Steps 1..3 each move both players by cellSize/3, and reaching 4
        // commits the move. Example: cellSize 24 gives 8 px per step, 24 px in all.
        if (bulletCount == 0) {
            return false;
        }
        if (bulletCount < 4) {
            bulletCount++;
            if (moveDirection == 0) {
                leftPlayer.y -= Tile.cellSize / 3;
                rightPlayer.y -= Tile.cellSize / 3;
            } else if (moveDirection == 1) {
                leftPlayer.y += Tile.cellSize / 3;
                rightPlayer.y += Tile.cellSize / 3;
            }
            return true;
        }
        // Direction 0 moves the players up and lowers activeColumn, and 1 does the opposite. Any
        // other value only ends the slide.
        if (moveDirection == 0) {
            activeColumn--;
        } else if (moveDirection == 1) {
            activeColumn++;
        }
        bulletCount = 0;
        actionConsumed = false;
        return false;
    }

    private boolean updateDrop() {
        if (tutorialStep == 0) {
            return false;
        }
        // Re-rolled on every call: false on rolls 0..50 (51 of 100).
        if (Math.abs(random.nextInt() % 100) <= 50) {
            pendingSpecial = false;
        } else {
            pendingSpecial = true;
        }
        // tutorialStep counts frames 1..4. The turn resolves on the call that finds it at 4.
        if (tutorialStep < 4) {
            tutorialStep++;
            return true;
        }
        tutorialStep = 0;
        // Only the side whose flag is off acts. When neither branch resolves the turn, a pending
        // special starts or both flags flip to hand over the turn.
        if (!rightActive) {
            currentPlayer = 0;
            if (barY == 0) {
                scrollRowRight(activeColumn);
            }
            if (barY > 0) {
                for (int column = 0; column < columnCount; column++) {
                    for (int row = 2; row < Tile.rowCount; row++) {
                        // Uses exact type equality, not the bitmask test used for triples, so only
                        // pieces identical to cells[0][activeColumn] are cleared.
                        if (cells[column][row].type == cells[0][activeColumn].type) {
                            applyCellEffect(column, row);
                            clearAdjacent(column, row);
                            cells[column][row].count = 0;
                            if (bonusA == 2 && cells[hintRow][hintColumn].count == 0) {
                                bonusA = 4;
                            }
                            if (bonusB == 2 && cells[ammoA][ammoB].count == 0) {
                                bonusB = 3;
                            }
                        }
                    }
                }
                int cleared;
                if ((cleared = countCellTypes()) > 0) {
                    // Three cleared cells earn one point, so 7 cleared gives 2. The total is
                    // capped at holdCount so the side bar never overfills.
                    countOne = cleared / 3;
                    leftCombo += cleared / 3;
                    if (leftCombo >= holdCount) {
                        leftCombo = holdCount;
                    }
                    iconSize++;
                }
                prepareTurn(1);
                return false;
            }
        } else if (!leftActive) {
            currentPlayer = 1;
            if (barValue == 0) {
                scrollRowLeft(activeColumn);
            }
            if (barValue > 0) {
                for (int column = 0; column < columnCount; column++) {
                    for (int row = 2; row < Tile.rowCount; row++) {
                        if (cells[column][row].type == cells[columnCount - 1][activeColumn].type) {
                            applyCellEffect(column, row);
                            clearAdjacent(column, row);
                            cells[column][row].count = 0;
                            if (bonusA == 2 && cells[hintRow][hintColumn].count == 0) {
                                bonusA = 4;
                            }
                            if (bonusB == 2 && cells[ammoA][ammoB].count == 0) {
                                bonusB = 3;
                            }
                        }
                    }
                }
                int cleared;
                if ((cleared = countCellTypes()) > 0) {
                    countOne = cleared / 3;
                    progressRight += cleared / 3;
                    if (progressRight >= dragCount) {
                        progressRight = dragCount;
                    }
                    iconY++;
                }
                prepareTurn(2);
                return false;
            }
        }
        // Reached when the active side's bar value is 0, or when both flags are set.
        if (cellWidth > 0) {
            startSpecial(0);
        } else if (gridY > 0) {
            startSpecial(1);
        } else {
            leftActive = !leftActive;
            rightActive = !rightActive;
        }
        return false;
    }

    private void drawTopPanel(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // States 62, 63 and 64 hide the progress column, the remaining counter and the cursor.
        if (screenState != 62 && screenState != 63 && screenState != 64) {
            int startRow;
            // hoverY must be non-zero. Example: counterB 50 of hoverY 100 gives startRow 10, so
            // segments 10..19 are drawn and the marker sits at y 105, less a fifth of the bonus
            // image height.
            for (int row = startRow = ((counterB * 20) / hoverY); row < 20; row++) {
                graphics.drawImage(bgImage1, 5, 43 + (6 * row), 20);
            }
            drawFrame(graphics, 2, 45 + (6 * startRow) - bonusImage.getHeight() / 5, 13);
        }
        // Everything after this is drawn 15 px lower. The translate at the end must stay paired
        // with it.
        graphics.translate(0, 15);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (screenState != 63 && screenState != 62 && screenState != 64) {
            graphics.drawImage(barImage, 46, 161, 20);
            // 65280 is 0x00FF00 green. Further down, 16711680 is red and 13421772 is 0xCCCCCC
            // gray.
            graphics.setColor(65280);
            // goalScore must be non-zero. Health equal to goalScore fills the full 113 px.
            graphics.fillRect(48, 163, (113 * health) / goalScore, 4);
            drawFrame(graphics, 163, 157, 10);
        } else {
            graphics.drawImage(barImage, 46, 161, 20);
            graphics.setColor(65280);
            graphics.fillRect(48, 163, (113 * health) / goalScore, 4);
            drawFrame(graphics, 163, 157, 10);
        }
        drawFrame(graphics, 95, 188, 11);
        drawFrame(graphics, 95, 168, 12);
        if (screenState != 62 && screenState != 63 && screenState != 64) {
            // Example: a difference of 347 draws 3 and 4, then glyph 11, then 7.
            int remainingSteps = (hoverY - counterB) / 10;
            paintBigDigit(graphics, 0, 173, remainingSteps / 10, 20);
            paintBigDigit(graphics, 13, 173, remainingSteps % 10, 20);
            paintBigDigit(graphics, 25, 177, 11, 20);
            paintBigDigit(graphics, 34, 173, (hoverY - counterB) % 10, 20);
            graphics.drawImage(hudImageF, 47, 175, 20);
        }
        // Two digits each for minutes and lineCount, with glyph 10 between them.
        paintSmallDigit(graphics, 114, 192, minutes / 10, 20);
        paintSmallDigit(graphics, 123, 192, minutes % 10, 20);
        paintSmallDigit(graphics, 130, 193, 10, 20);
        paintSmallDigit(graphics, 137, 192, lineCount / 10, 20);
        paintSmallDigit(graphics, 146, 192, lineCount % 10, 20);
        int score = baseLevel;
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
        if (comboCount3 >= 2) {
            graphics.drawImage(bonusImage2, 80, 80, 20);
            // Only the last digit of the combo is shown.
            paintBigDigit(graphics, 65, 82, comboCount3 % 10, 20);
        }
        if (screenState != 62 && screenState != 63 && screenState != 64) {
            if (bonusGiven) {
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
            // holdCount must be non-zero. fill runs 0..60 px and grows upward from y 146. A full
            // bar is drawn only while blinkFrame2 is 0, so it flashes.
            if ((fill = (leftCombo * 60) / holdCount) < 60 || blinkFrame2 == 0) {
                graphics.setColor(16711680);
                graphics.fillRect(screenWidth - 9, 86 + (60 - fill), 3, fill);
            }
        }
        graphics.translate(0, -15);
    }

    private void drawBottomPanel(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.translate(0, 15);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawFrame(graphics, 53, 173, 11);
        paintSmallDigit(graphics, 68, 177, minutes / 10, 20);
        paintSmallDigit(graphics, 77, 177, minutes % 10, 20);
        paintSmallDigit(graphics, 84, 178, 10, 20);
        paintSmallDigit(graphics, 91, 177, lineCount / 10, 20);
        paintSmallDigit(graphics, 100, 177, lineCount % 10, 20);
        // States 58..61 use backdrop clips 0 and 1, with the right one placed 38 px in from the
        // right margin. Other states use clips 2 and 3 at 32 px. Each translate is reversed at
        // once so later drawing keeps the panel origin.
        if (screenState != 59 && screenState != 58 && screenState != 60 && screenState != 61) {
            graphics.translate(5, 173);
            drawBackdropClip(graphics, 2);
            graphics.translate(-5, -173);
            graphics.translate(screenWidth - 5 - 32, 173);
            drawBackdropClip(graphics, 3);
            graphics.translate(-(screenWidth - 5 - 32), -173);
        } else {
            graphics.translate(5, 173);
            drawBackdropClip(graphics, 0);
            graphics.translate(-5, -173);
            graphics.translate(screenWidth - 5 - 38, 173);
            drawBackdropClip(graphics, 1);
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
        // health 1 of goalScore 100 gives 0, drawn as 1.
        if ((leftFill = (77 * health) / goalScore) > 0) {
            graphics.fillRect(6, 162, leftFill, 4);
        } else if (leftFill <= 0 && health > 0) {
            graphics.fillRect(6, 162, 1, 4);
        }
        int rightFill;
        if ((rightFill = (77 * displayScore) / goalScore) > 0) {
            graphics.fillRect(screenWidth - 3 - 80, 162, rightFill, 4);
        } else if (rightFill <= 0 && displayScore > 0) {
            graphics.fillRect(screenWidth - 3 - 80, 162, 1, 4);
        }
        if (comboCount3 >= 2) {
            graphics.drawImage(bonusImage2, 80, 80, 20);
            paintBigDigit(graphics, 65, 82, comboCount3 % 10, 20);
        }
        if (screenState != 56 && screenState != 57 && screenState != 60 && screenState != 61) {
            int barHeight = 60;
            // holdCount and dragCount must be non-zero. Each bar fills upward to 60 px, and a full
            // bar flashes with blinkFrame2.
            int leftBar = (leftCombo * barHeight) / holdCount;
            int rightBar = (progressRight * barHeight) / dragCount;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(5, 85, 5, 62);
            graphics.setColor(13421772);
            graphics.drawRect(5, 85, 4, 61);
            if (leftBar < 60 || blinkFrame2 == 0) {
                graphics.setColor(16711680);
                graphics.fillRect(6, 86 + (barHeight - leftBar), 3, leftBar);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(screenWidth - 10, 85, 5, 62);
            graphics.setColor(13421772);
            graphics.drawRect(screenWidth - 10, 85, 4, 61);
            if (rightBar < 60 || blinkFrame2 == 0) {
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
        // updateEffect increments bonusCounter while bannerActive is 4. An effect starts only
        // while no blink, bonus or drop is running.
        if (bonusCounter >= 120 && !blinking && !bonusPending && tutorialStep == 0) {
            bonusCounter = 0;
            effectTimer = 0;
            int roll;
            // Rolls 0..70 (71 of 100) start the shuffle banner and set paused2. The rest start the
            // slide-out.
            if ((roll = Math.abs(random.nextInt() % 100)) <= 70) {
                paused2 = true;
                bannerActive = 2;
                return;
            }
            effectTimer = 0;
            bannerActive = 3;
        }
    }

    private void updateEffect() {
        if (bannerActive == 0) {
            return;
        }
        if (bannerActive == 4) {
            bonusCounter++;
        }
        effectTimer++;
        // Mode 1 slides in, 2 shuffles and 3 slides out. Mode 2 switches to 4 inside drawEffect,
        // so it advances only while painting runs.
        switch (bannerActive) {
          case 1:
            if (effectTimer <= 1) {
                bannerX = -animator.frameWidths[0];
                bannerY = 96;
                break;
            }
            // One pixel per tick until the banner is centred, then it idles in mode 4.
            if (bannerX < screenWidth / 2 - animator.frameWidths[0] / 2) {
                bannerX++;
                break;
            }
            effectTimer = 1;
            bannerActive = 4;
            break;

          case 2:
            // Holding the timer at 28 while a blink, bonus or drop runs delays the shuffle until
            // the board is idle. The drawing timeline in drawEffect waits with it.
            if (effectTimer == 29 && (blinking || bonusPending || tutorialStep != 0)) {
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
                    int savedCount = cells[fromColumn][fromRow].count;
                    cells[fromColumn][fromRow].count = cells[toColumn][toRow].count;
                    cells[toColumn][toRow].count = savedCount;
                    if (cells[fromColumn][fromRow].count == 0) {
                        cells[fromColumn][fromRow].count = 1;
                    }
                    if (cells[toColumn][toRow].count == 0) {
                        cells[toColumn][toRow].count = 1;
                    }
                    // A swap that creates a match is swapped back, so the shuffle never hands out
                    // a free clear. Counts raised from 0 to 1 are swapped back too, so an emptied
                    // cell can come out of this with count 1.
                    if (findMatches()) {
                        int undoType = cells[fromColumn][fromRow].type;
                        cells[fromColumn][fromRow].type = cells[toColumn][toRow].type;
                        cells[toColumn][toRow].type = undoType;
                        int undoCount = cells[fromColumn][fromRow].count;
                        cells[fromColumn][fromRow].count = cells[toColumn][toRow].count;
                        cells[toColumn][toRow].count = undoCount;
                    }
                }
            }
            break;

          case 3:
            // Waits 15 ticks, then moves right a pixel per tick until the left edge reaches
            // screenWidth, which ends the banner.
            if (effectTimer >= 15) {
                if (bannerX < screenWidth) {
                    bannerX++;
                    break;
                }
                effectTimer = 0;
                bannerActive = 0;
            }
            break;

          case 4:
          case 5:
          default:
            break;
        }
    }

    private void drawEffect(Graphics graphics) {
        if (bannerActive == 0) {
            return;
        }
        switch (bannerActive) {
          case 1:
            if (effectTimer <= 1) {
                break;
            }
            if (bannerX < screenWidth / 2 - animator.frameWidths[0] / 2) {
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
                animator.draw(graphics, bannerX, bannerY, 0, 1, 0);
                return;
            }
            animator.draw(graphics, bannerX, bannerY, 0, 0, 0);
            return;

          case 2:
            // Timeline: up to 10 the base frame, 11..20 one frame, 21..29 with overlays 0, 1 and
            // 2, 30..32 clears paused2, 33 one frame, 34 the base frame, then mode 4 with the
            // timer at 1.
            if (effectTimer <= 10) {
                break;
            }
            if (effectTimer <= 20) {
                animator.draw(graphics, bannerX, bannerY, 0, 0, 1);
                return;
            }
            if (effectTimer <= 25) {
                animator.draw(graphics, bannerX, bannerY, 0, 1, 1);
                animator.drawOverlay(graphics, bannerX, bannerY + animator.frameHeights[0] - animator.overlayOffset, 0);
                return;
            }
            if (effectTimer <= 27) {
                animator.draw(graphics, bannerX, bannerY, 0, 1, 1);
                animator.drawOverlay(graphics, bannerX, bannerY + animator.frameHeights[0] - animator.overlayOffset, 1);
                return;
            }
            if (effectTimer <= 29) {
                animator.draw(graphics, bannerX, bannerY, 0, 1, 1);
                animator.drawOverlay(graphics, bannerX, bannerY + animator.frameHeights[0] - animator.overlayOffset, 2);
                return;
            }
            if (effectTimer <= 32) {
                paused2 = false;
                animator.draw(graphics, bannerX, bannerY, 0, 1, 1);
                return;
            }
            if (effectTimer <= 33) {
                animator.draw(graphics, bannerX, bannerY, 0, 0, 2);
                return;
            }
            if (effectTimer <= 34) {
                break;
            }
            animator.draw(graphics, bannerX, bannerY, 0, 0, 0);
            effectTimer = 1;
            bannerActive = 4;
            return;

          case 3:
            if (effectTimer >= 15) {
                if (bannerX < screenWidth) {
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
                    animator.draw(graphics, bannerX, bannerY, 0, 1, 0);
                }
                // Once bannerX reaches screenWidth nothing is drawn.
                return;
            }
            animator.draw(graphics, bannerX, bannerY, 0, 0, 0);
            return;

          case 4:
            // Ticks 11..12 and ticks 13 onward use two different frames. Up to 10 the base frame
            // shows.
            if (effectTimer > 10) {
                if (effectTimer <= 12) {
                    animator.draw(graphics, bannerX, bannerY, 0, 0, 2);
                } else {
                    animator.draw(graphics, bannerX, bannerY, 0, 1, 2);
                }
                return;
            }
            break;

          case 5:
            if (effectTimer <= 10) {
                animator.draw(graphics, bannerX, bannerY, 0, 1, 0);
                return;
            }
            if (effectTimer > 13) {
                break;
            }
            animator.draw(graphics, bannerX, bannerY, 0, 0, 2);
            return;

          default:
            return;
        }
        animator.draw(graphics, bannerX, bannerY, 0, 0, 0);
    }

}
