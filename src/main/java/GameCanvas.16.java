import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * This is static, so every instance of the canvas shares it.
     */
    public static boolean paused = false;
    public static int screenWidth = 176, screenHeight = 220;
    public int selectedIndex = -1;
    public boolean dirty;
    public boolean suspended;
    public int menuIndex;
    public int bonusScores[] = {0, 0, 0, 0, 0, 0, 0, 0};
    public boolean itemVisible = false;
    public int bannerPause = 0;
    public String[] characterNames = {"\u9009\u62e9\u4eba\u7269", "\u8d1d\u5609", "\u6ce2\u5361", "\u9c81\u514b"};
    public String[] itemNames = {"\u91d1\u9524", "\u706b\u70ac", "\u70b8\u5f39", "\u53cc\u8272\u77f3\u7816",
            "\u987d\u76ae\u7334", "\u7eff\u8725\u8734", "\u731b\u72b8\u8c61"};
    public int lives = 3;
    public int timeLimit = 60;
    public boolean gSoundOn = true;
    public String captionTop;
    public String statusText;
    public int listIndex = 0;
    public int pageIndex = 0;
    public Image bombImage;
    public Tile[][] cells;
    public Tile leftPlayer;
    public Tile rightPlayer;
    public Random random;
    public Tile nextTileLeft;
    public Tile aimMarker;
    public AnimatedSprite animator;
    /**
     * Column picks are taken modulo this value, so it must be nonzero and no larger than the first
     * dimension of cells.
     */
    public int columnCount = 4;
    public boolean leftActive;
    public boolean rightActive;
    public boolean blinking;
    public boolean bonusPending;
    public int bulletCount;
    public int moveDirection;
    public int tutorialStep;
    public int damageDealt;
    public int hitsLeft;
    public int hitsRight;
    public int blinkPhase2;
    public int blockedRight;
    public int comboCount3;
    public int baseLevel = 0;
    public int effectTimer = 0;
    public int blinkToggle = 0;
    public int bannerState = 0;
    public int bannerBirdX = 0;
    public int bannerBirdY = 0;
    public int bonusA = 0;
    public int itemIndex = 0;
    public int hintRow = 0;
    public int hintColumn = 0;
    /**
     * Index 0 is the column, chosen modulo columnCount, and index 1 is the row, as read in
     * cells[playerPos[0]][playerPos[1]].
     */
    public int playerPos[] = {0, 0};
    public int flightState = 0;
    public int flashTimer = 0;
    public int flashCount = 0;
    public int animStep2;
    public int animLimit;
    public int pickRow = 0;
    public int pickCol = 0;
    public int bonusB = 0;
    public int idleCounter = 0;
    /**
     * This has the same column and row layout as playerPos.
     */
    public int ammoPos[] = {0, 0};
    public int ammoA = 0;
    public int ammoB = 0;
    public int health;
    public int goalScore;
    public int gridY;
    public int cellWidth;
    public int barY;
    public int barValue;
    public int animating;
    public int previewShown;
    public boolean paused2;
    public boolean allowBlast = true;
    public boolean allowSpecialPieces = true;
    public int countOne;
    public int countRun4;
    public int countRun5;
    public int countFour;
    public int countFive;

    private void updateLeft() {
        if (bonusA == 0) {
            return;
        }
        // Once itemIndex reaches 3, a sprite that is not already leaving is forced into state 3
        // and the count starts over.
        if (itemIndex >= 3 && bonusA != 4) {
            itemIndex = 0;
            bonusA = 3;
        }
        // States are 0 idle, 1 dropping, 2 resting, 3 animated by paintLeft, and 4 leaving
        // downward. Only 1 and 4 move the sprite here.
        switch (bonusA) {
            case 1: {
                // drop towards the target cell, three pixels per tick
                if (blinking == true)
                    break;

                if (bonusPending == true)
                    return;

                // Moving one pixel per iteration lets the sprite stop exactly on the target y.
                // Once it is there, the remaining iterations neither move it nor change the state
                // again.
                for (int i = 0; i < 3; i++) {
                    if (hintColumn < cells[playerPos[0]][playerPos[1]].y)
                        hintColumn++;
                    else if (hintColumn > cells[playerPos[0]][playerPos[1]].y)
                        hintColumn--;
                    if (hintColumn == cells[playerPos[0]][playerPos[1]].y)
                        bonusA = 2;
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
                hintColumn += 5;
                if (hintColumn >= screenHeight) {
                    bonusA = 0;
                }
                break;
            }
        }
    }

    private void updateFlight() {
        if (flightState == 0) {
            return;
        }
        // The deltas are measured from the fixed start point hintRow/hintColumn, not from the last
        // drawn position. The path stays a straight line only while those two are left unchanged
        // during the flight.
        int deltaX = cells[pickRow][pickCol].x - hintRow;
        int deltaY = cells[pickRow][pickCol].y - hintColumn;

        animStep2 += 10;
        animLimit += 10;

        // interpolate in percent from the start point towards the target cell
        flashTimer = hintRow + animStep2 * deltaX / 100;
        flashCount = hintColumn + animLimit * deltaY / 100;
        // The flight ends on animStep2 alone, so animLimit is expected to advance in step with it;
        // from 0 that takes ten ticks. Example: start y 40, target y 100 and animLimit 30 give 40
        // + 30 * 60 / 100 = 58.
        if (animStep2 >= 100) {
            // On landing, the target cell gets a fresh random type and its timer restarts.
            cells[pickRow][pickCol].type = randomPieceType();
            cells[pickRow][pickCol].timer = 0;
            flightState = 0;
        }
    }

    private void paintFlight(Graphics graphics) {
        if (flightState == 0) {
            return;
        }
        // The clip is reset to the full screen because earlier drawing may have narrowed it.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawFrame(graphics, flashTimer, flashCount, 9);
    }

    private void paintLeft(Graphics graphics) {
        if (bonusA == 0) {
            return;
        }
        // Every sprite here is drawn 13 pixels higher. The translate at the end undoes this, so no
        // return may be added between the two.
        graphics.translate(0, -13);

        switch (bonusA) {
            case 1: {
                animator.drawSprite(graphics, cells[playerPos[0]][playerPos[1]].x, hintColumn, 1, 0, 0);
                break;
            }
            case 2: {
                animator.drawSprite(graphics, cells[playerPos[0]][playerPos[1]].x, cells[playerPos[0]][playerPos[1]].y, 1, 0, 0);
                break;
            }
            case 3: {
                // blinkToggle advances on every fifth effectTimer value, cycling 0 to 3.
                // paintRight also steps it.
                if (blinking == false && bonusPending == false && effectTimer % 5 == 0) {
                    if (++blinkToggle >= 4) {
                        blinkToggle = 0;
                    }
                }
                if (blinkToggle == 0)
                    animator.drawSprite(graphics, hintRow, hintColumn, 1, 1, 0);
                else if (blinkToggle == 1)
                    animator.drawSprite(graphics, hintRow, hintColumn, 1, 2, 0);
                else if (blinkToggle == 2) {

                    // This runs from the paint path, on every repaint for as long as blinkToggle
                    // stays at 2.
                    resetRound();

                    animator.drawSprite(graphics, hintRow, hintColumn, 1, 3, 0);
                } else {
                    animator.drawSprite(graphics, hintRow, hintColumn, 1, 3, 0);
                    // After the last frame the sprite settles into the resting state.
                    bonusA = 2;
                }
                break;

            }
            case 4: {
                animator.drawSprite(graphics, hintRow, hintColumn, 1, 4, 0);
                break;
            }
        }
        graphics.translate(0, 13);

    }

    private void updateRight() {
        if (bonusB == 0) {
            return;
        }
        // States are 0 idle, 1 resting, 2 moving to the target row, and 3 leaving downward.
        switch (bonusB) {
            case 1: {
                return;
            }
            case 2: {
                // rise towards the target cell, three pixels per tick
                if (blinking == true)
                    break;
                if (bonusPending == true)
                    return;

                // As in updateLeft, single-pixel steps land exactly on the target y. Reaching it
                // also restarts idleCounter.
                for (int i = 0; i < 3; i++) {
                    if (ammoB < cells[ammoPos[0]][ammoPos[1]].y)
                        ammoB++;
                    else if (ammoB > cells[ammoPos[0]][ammoPos[1]].y)
                        ammoB--;
                    if (ammoB == cells[ammoPos[0]][ammoPos[1]].y) {
                        idleCounter = 0;
                        bonusB = 1;
                    }
                }
                break;
            }
            case 3: {
                ammoB += 5;
                if (ammoB >= screenHeight) {
                    // Leaving the screen also clears paused2.
                    paused2 = false;
                    bonusB = 0;
                }
                break;
            }
        }
    }

    private void paintRight(Graphics graphics) {
        if (bonusB == 0) {
            return;
        }
        // This uses the same 13-pixel lift as paintLeft and undoes it at the end.
        graphics.translate(0, -13);
        switch (bonusB) {

            case 1:
                animator.drawSprite(graphics, cells[ammoPos[0]][ammoPos[1]].x, cells[ammoPos[0]][ammoPos[1]].y, 2, 1, 0);
                break;

            case 2:
                if (blinking == false && bonusPending == false) {
                    if (effectTimer % 5 == 0) {
                        if (++blinkToggle >= 4)
                            blinkToggle = 0;
                    }
                }

                // The frames play 0, 1, 2, 1, so the loop swings back and forth instead of jumping
                // from 2 to 0.
                if (blinkToggle == 0) {
                    animator.drawSprite(graphics, ammoA, ammoB, 2, 0, 0);

                } else if (blinkToggle == 1) {
                    animator.drawSprite(graphics, ammoA, ammoB, 2, 1, 0);
                } else if (blinkToggle == 2) {
                    animator.drawSprite(graphics, ammoA, ammoB, 2, 2, 0);
                } else
                    animator.drawSprite(graphics, ammoA, ammoB, 2, 1, 0);

                break;
            case 3:
                animator.drawSprite(graphics, ammoA, ammoB, 2, 1, 0);
                break;
        }
        graphics.translate(0, 13);
    }

    private void initBanner() {
        // The bird starts one frame width left of the screen so it slides in from outside, at y
        // 96.
        bannerBirdX = -(animator.frameWidths[0]);
        bannerBirdY = 48 * 2;
        bannerState = 1;
    }

    private void spawnLeft() {
        if (bonusA != 0) {
            return;
        }
        // Taking % before Math.abs keeps the value small, so Math.abs never sees
        // Integer.MIN_VALUE. The row lands in 2 .. rows - 2: with rows 8, % 5 gives -4 .. 4, abs
        // gives 0 .. 4, so rows 2 .. 6. Tile.rows must exceed 3 or the % divides by zero.
        int index = Math.abs(random.nextInt() % ((Tile.rows - 3))) + 2;
        playerPos[1] = index;
        if (bonusA == 0) {
            playerPos[0] = Math.abs(random.nextInt() % columnCount);
            hintRow = cells[playerPos[0]][playerPos[1]].x;
            // A new sprite starts 30 pixels above the top edge and drops in.
            hintColumn = -30;
        }
        bonusA = 1;
    }

    private void spawnRight() {
        if (bonusB == 3) {
            return;
        }
        // This range is one row wider than in spawnLeft, 2 .. rows - 1: with rows 8, abs of % 6
        // gives 0 .. 5, so rows 2 .. 7. Tile.rows must exceed 2.
        int index = Math.abs(random.nextInt() % (Tile.rows - 2)) + 2;
        ammoPos[1] = index;
        // When the sprite is already up in state 1 or 2, only the target row changes. Column, x
        // and current y are kept, and state 2 then moves it from where it is to the new row.
        if (bonusB == 0) {
            ammoPos[0] = Math.abs(random.nextInt() % columnCount);

            ammoA = cells[ammoPos[0]][ammoPos[1]].x;
            // A new sprite starts at the y of the bottom row and climbs from there.
            ammoB = cells[ammoPos[0]][(Tile.rows - 1)].y;
        }
        bonusB = 2;
    }

    /**
     * 计算一局的得分。
     */
    private void computeRoundScore() {
        // Base points weight each count from 100 to 200. The combo adds 5% of that base for every
        // combo step beyond the first, truncated by integer division. Example: countOne 3 and
        // countRun4 1 give 425; comboCount3 3 adds 425 * 10 / 100 = 42, for 467. comboCount3 1
        // adds nothing, and 0 subtracts 5%.
        int roundScore = countOne * 100 + countRun4 * 125 + countRun5 * 150 + countFour * 175 + countFive * 200
                + (countOne * 100 + countRun4 * 125 + countRun5 * 150 + countFour * 175 + countFive * 200) * (5 * (comboCount3 - 1)) / 100;
        // health is set back to goalScore, and the round's points are added to baseLevel.
        health = goalScore;
        baseLevel += roundScore;
    }

    private void paintPlayers(Graphics graphics) {
        // A nonzero tutorialStep picks a fixed pose per step for both players. Zero falls through
        // to the damage and moveDirection poses below.
        if (tutorialStep != 0) {
            if (tutorialStep == 0) {
                if (leftActive) {
                    animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 4, 1, barY);
                } else if (gridY > 0) {
                    drawAnimFrame(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0);
                } else {
                    animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 0, 1, barY);
                }

                if (rightActive) {
                    animator.drawPlayer(graphics, rightPlayer.x + (14), rightPlayer.y - 7, 1, 4, 1, barValue);
                } else if (cellWidth > 0) {
                    drawAnimFrame(graphics, rightPlayer.x + (14), rightPlayer.y - 7, 1);
                } else {
                    animator.drawPlayer(graphics, rightPlayer.x + (14), rightPlayer.y - 7, 1, 0, 1, barValue);
                }

            } else if (tutorialStep == 1) {
                if (leftActive) {
                    animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 4, 1, barY);
                } else if (gridY > 0) {
                    drawAnimFrame(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0);
                } else {
                    animator.drawPlayer(graphics, leftPlayer.x - 32, leftPlayer.y - 7, 0, 1, 1, barY);
                }

                if (rightActive) {
                    animator.drawPlayer(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1, 4, 1, barValue);
                } else if (cellWidth > 0) {
                    drawAnimFrame(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1);
                } else {
                    animator.drawPlayer(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1, 1, 1, barValue);
                }

            } else if (tutorialStep == 2) {
                if (leftActive) {
                    animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 3, 1, barY);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(bombImage, (leftPlayer.x - 10), (leftPlayer.y - 7) + 10, Graphics.TOP | Graphics.LEFT);
                } else if (gridY > 0) {
                    drawAnimFrame(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0);
                } else {
                    animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 1, 1, barY);
                }

                if (rightActive) {
                    animator.drawPlayer(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1, 3, 1, barValue);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(bombImage, (rightPlayer.x - 10), (leftPlayer.y - 7) + 10, Graphics.TOP | Graphics.LEFT);
                } else if (cellWidth > 0) {
                    drawAnimFrame(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1);
                } else {
                    animator.drawPlayer(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1, 1, 1, barValue);
                }
            } else {
                if (leftActive) {
                    animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 2, 1, barY);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(bombImage, (leftPlayer.x - 10), (leftPlayer.y - 7) + 10, Graphics.TOP | Graphics.LEFT);
                } else if (gridY > 0) {
                    drawAnimFrame(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0);
                } else {
                    animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 1, 1, barY);
                }

                if (rightActive) {
                    animator.drawPlayer(graphics, rightPlayer.x + (14), rightPlayer.y - 7, 1, 2, 1, barValue);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(bombImage, (rightPlayer.x + 10), (leftPlayer.y - 7) + 10, Graphics.TOP | Graphics.LEFT);
                } else if (cellWidth > 0) {
                    drawAnimFrame(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1);
                } else {
                    animator.drawPlayer(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1, 1, 1, barValue);
                }
            }
        } else {
            // damageDealt 1 animates the left player and 2 the right, while the other player is
            // drawn in pose 0.
            if (damageDealt != 0) {
                if (damageDealt == 1) {
                    if (hitsLeft == 0) {
                        if (gridY > 0) {
                            drawAnimFrame(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0);
                        } else {
                            animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 3, 2, barY);
                        }
                    } else {
                        if (gridY > 0) {
                            drawAnimFrame(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0);
                        } else {
                            animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 4, 2, barY);
                        }
                    }
                    animator.drawPlayer(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1, 0, 1, barValue);
                } else if (damageDealt == 2) {
                    if (hitsLeft == 0) {
                        if (cellWidth > 0) {
                            drawAnimFrame(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1);
                        } else {
                            animator.drawPlayer(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1, 3, 2, barValue);
                        }
                    } else {
                        if (cellWidth > 0) {
                            drawAnimFrame(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1);
                        } else {
                            animator.drawPlayer(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1, 4, 2, barValue);
                        }
                    }
                    animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 0, 1, barY);
                }
                // advance the hit animation: two frames of three ticks each
                if (++hitsRight >= 3) {
                    hitsRight = 0;
                    if (++hitsLeft >= 2) {
                        damageDealt = 0;
                        hitsLeft = 0;
                    }
                }
            } else {
                if (moveDirection == 0) {
                    if (bulletCount == 0) {
                        if (leftActive) {
                            // Once blockedRight reaches 100 with barY at 0, the pose alternates
                            // between two frames. It switches each time a paint sees blockedRight
                            // at a multiple of 10. blinkPhase2 is shared by both players.
                            if ((blockedRight >= 100) && barY == 0) {

                                if (blockedRight % 10 == 0) {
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
                                animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 1, 1, barY);
                            }
                        } else {
                            if (gridY > 0) {
                                drawAnimFrame(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0);
                            } else {
                                animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 0, 1, barY);
                            }
                        }
                        if (rightActive) {
                            if ((blockedRight >= 100) && barValue == 0) {
                                if (blockedRight % 10 == 0) {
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
                                animator.drawPlayer(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1, 1, 1, barValue);
                            }
                        } else {
                            if (cellWidth > 0) {
                                drawAnimFrame(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1);
                            } else {
                                animator.drawPlayer(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1, 0, 1, barValue);
                            }
                        }
                    } else {
                        if (bulletCount == 1) {
                            if (leftActive) {
                                animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 1, 0, barY);
                            } else {
                                if (gridY > 0) {
                                    drawAnimFrame(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0);
                                } else {
                                    animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 3, 5, barY);
                                }
                            }
                            if (rightActive) {
                                animator.drawPlayer(graphics, rightPlayer.x + (14), rightPlayer.y - 7, 1, 1, 0, barValue);
                            } else {
                                if (cellWidth > 0) {
                                    drawAnimFrame(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1);
                                } else {
                                    animator.drawPlayer(graphics, rightPlayer.x + (14), rightPlayer.y - 7, 1, 3, 5, barValue);
                                }
                            }
                        } else if (bulletCount == 2) {
                            if (leftActive) {
                                animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 1, 0, barY);
                            } else {
                                if (gridY > 0) {
                                    drawAnimFrame(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0);
                                } else {
                                    animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 3, 5, barY);
                                }
                            }

                            if (rightActive) {
                                animator.drawPlayer(graphics, rightPlayer.x + (14), rightPlayer.y - 7, 1, 1, 0, barValue);
                            } else {
                                if (cellWidth > 0) {
                                    drawAnimFrame(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1);
                                } else {
                                    animator.drawPlayer(graphics, rightPlayer.x + (14), rightPlayer.y - 7, 1, 3, 5, barValue);
                                }
                            }
                        } else {
                            if (leftActive) {
                                animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 2, 0, barY);
                            } else {
                                if (gridY > 0) {
                                    drawAnimFrame(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0);
                                } else {
                                    animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 4, 5, barY);
                                }
                            }

                            if (rightActive) {
                                animator.drawPlayer(graphics, rightPlayer.x + (14), rightPlayer.y - 7, 1, 2, 0, barValue);
                            } else {
                                if (cellWidth > 0) {
                                    drawAnimFrame(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1);
                                } else {
                                    animator.drawPlayer(graphics, rightPlayer.x + (14), rightPlayer.y - 7, 1, 4, 5, barValue);
                                }
                            }
                        }
                    }
                } else if (moveDirection == 1) {
                    if (bulletCount == 0) {
                        if (leftActive) {
                            if ((blockedRight >= 100) && barY == 0) {
                                if (blockedRight % 10 == 0) {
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
                                animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 1, 1, barY);
                            }
                        } else {
                            if (gridY > 0) {
                                drawAnimFrame(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0);
                            } else {
                                animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 0, 1, barY);
                            }
                        }

                        if (rightActive) {
                            if ((blockedRight >= 100) && barValue == 0) {
                                if (blockedRight % 10 == 0) {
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
                                animator.drawPlayer(graphics, rightPlayer.x + (14), rightPlayer.y - 7, 1, 1, 1, barValue);
                            }
                        } else {
                            if (cellWidth > 0) {
                                drawAnimFrame(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1);
                            } else {
                                animator.drawPlayer(graphics, rightPlayer.x + (14), rightPlayer.y - 7, 1, 0, 1, barValue);
                            }
                        }
                    } else {
                        if (bulletCount == 1) {
                            if (leftActive) {
                                animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 3, 4, barY);
                            } else {
                                if (gridY > 0) {
                                    drawAnimFrame(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0);
                                } else {
                                    animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 1, 5, barY);
                                }
                            }

                            if (rightActive) {
                                animator.drawPlayer(graphics, rightPlayer.x + (14), rightPlayer.y - 7, 1, 3, 4, barValue);
                            } else {
                                if (cellWidth > 0) {
                                    drawAnimFrame(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1);
                                } else {
                                    animator.drawPlayer(graphics, rightPlayer.x + (14), rightPlayer.y - 7, 1, 1, 5, barValue);
                                }

                            }
                        } else if (bulletCount == 2) {
                            if (leftActive) {
                                animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 3, 4, barY);
                            } else {
                                if (gridY > 0) {
                                    drawAnimFrame(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0);
                                } else {
                                    animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 1, 5, barY);
                                }
                            }

                            if (rightActive) {
                                animator.drawPlayer(graphics, rightPlayer.x + (14), rightPlayer.y - 7, 1, 3, 4, barValue);
                            } else {
                                if (cellWidth > 0) {
                                    drawAnimFrame(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1);
                                } else {
                                    animator.drawPlayer(graphics, rightPlayer.x + (14), rightPlayer.y - 7, 1, 1, 5, barValue);
                                }
                            }
                        } else {
                            if (leftActive) {
                                animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 4, 4, barY);
                            } else {
                                if (gridY > 0) {
                                    drawAnimFrame(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0);
                                } else {
                                    animator.drawPlayer(graphics, leftPlayer.x - (32), leftPlayer.y - 7, 0, 2, 5, barY);
                                }
                            }

                            if (rightActive) {
                                animator.drawPlayer(graphics, rightPlayer.x + (14), rightPlayer.y - 7, 1, 4, 4, barValue);
                            } else {
                                if (cellWidth > 0) {
                                    drawAnimFrame(graphics, rightPlayer.x + 14, rightPlayer.y - 7, 1);
                                } else {
                                    animator.drawPlayer(graphics, rightPlayer.x + (14), rightPlayer.y - 7, 1, 2, 5, barValue);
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
            nextTileLeft.y = -Tile.cellSize;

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
            nextTileLeft.y = -Tile.cellSize;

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

            // cellWidth decides which player's column the new piece falls from.
            if (cellWidth > 0) {
                nextTileLeft.type = rightPlayer.type = leftPlayer.type = randomBasicPieceType();
                nextTileLeft.state = rightPlayer.state = leftPlayer.state = 1;

                nextTileLeft.x = leftPlayer.x;
                nextTileLeft.y = -Tile.cellSize;
            } else {
                nextTileLeft.type = rightPlayer.type = leftPlayer.type = randomBasicPieceType();
                nextTileLeft.state = rightPlayer.state = leftPlayer.state = 1;

                nextTileLeft.x = rightPlayer.x;
                nextTileLeft.y = -Tile.cellSize;
            }
            barY = 0;

        } else if (phase == 2) {
            leftActive = false;
            rightActive = false;
            if (gridY > 0) {
                nextTileLeft.type = rightPlayer.type = leftPlayer.type = randomBasicPieceType();
                nextTileLeft.state = rightPlayer.state = 1;

                nextTileLeft.x = rightPlayer.x;
                nextTileLeft.y = -Tile.cellSize;
            } else {
                nextTileLeft.type = rightPlayer.type = leftPlayer.type = randomBasicPieceType();
                nextTileLeft.state = rightPlayer.state = leftPlayer.state = 1;

                nextTileLeft.x = leftPlayer.x;
                nextTileLeft.y = -Tile.cellSize;
            }
            barValue = 0;
        }
        // Each call raises comboCount3, which computeRoundScore turns into 5% extra per step. This
        // also happens for a phase other than 1 or 2.
        comboCount3++;

        this.blinking = true;

        this.previewShown = phase;
        animating = 0;
        this.allowBlast = savedAllowBlast;
        this.allowSpecialPieces = savedAllowSpecialPieces;
    }
}
