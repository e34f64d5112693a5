import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen on a MIDP Canvas. Board, players, shots, menus and counters live in fields shared by
 * the update and draw methods, and all full-screen clips use screenWidth and screenHeight.
 */
public final class GameCanvas
extends Canvas
implements Runnable {
    public static boolean paused = false;
    public static int lineHeight = 17;
    public int frameCounter = 0;
    public static int screenWidth = 176;
    public static int screenHeight = 220;
    public int choice = -1;
    public boolean dirty;
    public int digitValue = 0;
    public boolean soundEnabled = true;
    public boolean saveEnabled = true;
    public int cursorX;
    public int cursorY;
    public int boardLeft;
    public int soundLevel = 3;
    public boolean soundOn = true;
    public String captionTop;
    public String statusText;
    public int hintTimer = 0;
    public int selectedIndex = -1;
    public int direction = 0;
    public int menuMode = 0;
    public String[] buttonLabels = new String[]{"GO!", "DATA", "HELP", "VS.", "Opt.", "SAVE"};
    public int eventRoll = 0;
    public int autoTimer = 0;
    public int animFrame2 = 0;
    public int fadeDirection = 0;
    public int animStep = 0;
    public AudioManager audioManager;
    public TextRenderer textRenderer;
    public GameData game;
    public Image imgFrame1;
    public Image backdrop;
    public Image effectImage;
    public Image bombImage;
    public Tile[][] cells;
    public Tile leftPlayer;
    public Tile rightPlayer;
    public Tile shotA;
    public Tile shotB;
    public Random random;
    public Tile nextTileLeft;
    public Tile slidingTile;
    public AnimatedSprite animator;
    public int columnCount = 4;
    public boolean leftActive;
    public boolean rightActive;
    public int pathIndex;
    public boolean actionConsumed;
    public boolean blinking;
    public boolean bonusPending;
    public int blinkPhase;
    public int counterB;
    public boolean bonusGiven;
    public boolean clearPending;
    public boolean destroyedA;
    public int bulletCount;
    public int moveDirection;
    public int tutorialStep;
    public int damageDealt;
    public int hitsLeft;
    public int hitsRight;
    public int blinkPhase2;
    public int blockedRight;
    public int blinkFrame;
    public int comboRight;
    public int spinTick;
    public int turnIndex;
    public int minutes;
    public int lineCount;
    public int chainCount;
    public int comboCount3;
    public int clearCount;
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
    public int flightState = 0;
    public int flashTimer = 0;
    public int flashCount = 0;
    public int animStep2;
    public int animLimit;
    public int pickRow = 0;
    public int pickCol = 0;
    public int bonusB = 0;
    public int idleCounter = 0;
    public int ammoA = 0;
    public int ammoB = 0;
    public int health;
    public int displayScore;
    public int goalScore;
    public int animOffset;
    public int iconY;
    public int iconSize;
    public int comboCount4;
    public int labelY;
    public int buttonX;
    public int menuCursor;
    public int buttonWidth;
    public int buttonHeight;
    public int confirmKind;
    public int gridY;
    public int cellWidth;
    public int cellHeight;
    public int barX;
    public int barY;
    public int barValue;
    /**
     * Seven tallies, fed by cell effects 21-27 and capped at 999 when the scoreboard is drawn.
     */
    public int[] columnCounts = new int[]{0, 0, 0, 0, 0, 0, 0};
    public int animating;
    public int previewShown;
    public boolean awaitingInput = false;
    public int currentPlayer;
    public boolean paused2;
    public boolean pendingSpecial;
    public int flashTimer2 = 0;
    public int leftCombo = 0;
    public int progressRight = 0;
    public int holdCount = 0;
    public int dragCount = 0;
    public int stageLeft = 0;
    public int stageRight = 0;
    public int extraMoves = 0;
    public int countOne;
    public int countRun4;
    public int countRun5;
    public int countFour;
    public int countFive;
    public int bonusA2;
    public int bonusB2;
    public int bonusC;
    public int bonusD;
    public int stepCounter;
    public boolean dialogOpen;
    public int animFrame3 = 0;
    public int animTick = 0;
    public int lastKey;
    public boolean fullScreen;

    /**
     * Moves slidingTile up to 5 px per call: left while gridY is positive, otherwise right while
     * cellWidth is positive. It halts once off screen, at -(Tile.width + 10) or at screenWidth.
     * gridY wins when both are set.
     */
    private void slideBoard() {
        if (this.animating == 0) return;
        if (this.gridY > 0) {
            for (int i = 0; i < 5; ++i) {
                if (this.slidingTile.x <= -(Tile.width + 10)) continue;
                Tile tile = this.slidingTile;
                tile.x = tile.x - 1;
            }
        } else if (this.cellWidth > 0) {
            for (int i = 0; i < 5; ++i) {
                if (this.slidingTile.x >= screenWidth) continue;
                Tile tile = this.slidingTile;
                tile.x = tile.x + 1;
            }
        }
    }

    /**
     * Drops nextTileLeft by at most 5 px per call while previewShown is 1 or 2. Returns true while
     * it is still falling, and false when idle or on the call where it lands.
     */
    private boolean advanceLeft() {
        if (this.previewShown == 0) {
            return false;
        }
        if (this.previewShown == 1) {
            int i = 0;
            while (i < 5) {
                Tile tile = this.nextTileLeft;
                tile.y = tile.y + 1;
                // The tile stops on reaching the landing y. It also stops early once barValue is
                // above 0 and either cellWidth or barY is 0. With 1 px steps it stops exactly on
                // the landing y if it starts above it.
                if (this.nextTileLeft.y < this.cells[0][this.pathIndex].y && (this.barValue <= 0 || this.cellWidth != 0) && (this.barValue <= 0 || this.barY != 0)) {
                    ++i;
                    continue;
                }
                // Landing passes the turn to the right side. A positive cellWidth instead keeps
                // the turn on the left and uses up one of those extra turns.
                this.rightActive = true;
                this.leftActive = false;
                this.previewShown = 0;
                if (this.cellWidth > 0) {
                    this.leftActive = true;
                    this.rightActive = false;
                    this.cellWidth = this.cellWidth - 1;
                    return false;
                }
                return false;
            }
        } else if (this.previewShown == 2) {
            int i = 0;
            while (i < 5) {
                Tile tile = this.nextTileLeft;
                tile.y = tile.y + 1;
                // Mirror of the case above with the sides swapped: gridY holds the right side's
                // extra turns, and the early stop tests barY against gridY.
                if (this.nextTileLeft.y < this.cells[0][this.pathIndex].y && (this.barY <= 0 || this.gridY != 0) && (this.barValue <= 0 || this.barY != 0)) {
                    ++i;
                    continue;
                }
                this.leftActive = true;
                this.rightActive = false;
                this.previewShown = 0;
                if (this.gridY <= 0) return false;
                this.rightActive = true;
                this.leftActive = false;
                this.gridY = this.gridY - 1;
                return false;
            }
        }
        return true;
    }

    /**
     * The tile starts falling only after slideBoard has pushed slidingTile off screen. On landing,
     * one extra turn is used, the turn flag is set and animating returns to 0. Returns true while
     * still in progress.
     */
    private boolean checkRunEnd() {
        if (this.animating == 0) {
            return false;
        }
        if (this.gridY > 0) {
            for (int i = 0; i < 5; ++i) {
                if (this.slidingTile.x > -(Tile.width + 10)) continue;
                Tile tile = this.nextTileLeft;
                tile.y = tile.y + 1;
                // A barValue above 0 ends the fall at once, whatever the tile's height.
                if (this.nextTileLeft.y < this.cells[0][this.pathIndex].y && this.barValue <= 0) continue;
                this.gridY = this.gridY - 1;
                this.rightActive = true;
                this.animating = 0;
                return false;
            }
        } else if (this.cellWidth > 0) {
            for (int i = 0; i < 5; ++i) {
                if (this.slidingTile.x < screenWidth) continue;
                Tile tile = this.nextTileLeft;
                tile.y = tile.y + 1;
                if (this.nextTileLeft.y < this.cells[0][this.pathIndex].y && this.barY <= 0) continue;
                this.cellWidth = this.cellWidth - 1;
                this.leftActive = true;
                this.animating = 0;
                return false;
            }
        }
        return true;
    }

    private void drawAnimFrame(Graphics graphics, int i, int i2, int i3) {
        // cellHeight is never cleared here, so after the first five calls barX steps on every call
        // through 0, 1, 2.
        if (++this.cellHeight > 5) {
            if (++this.barX > 2) {
                this.barX = 0;
            }
        }
        this.animator.draw(graphics, i, i2, i3, this.barX, 3, 0);
    }

    /**
     * iconY and iconSize count the shots still owed to the left and right player. labelY and
     * buttonX are 1 while that side's shot is in the air.
     */
    private void updateShots() {
        if (this.iconY > 0 && this.labelY == 0) {
            this.shotA.x = this.leftPlayer.x - 22;
            // Each shot starts just above the screen, 22 px beside its target, and takes the kind
            // chosen by countCellTypes.
            this.shotA.y = -Tile.height - 10;
            this.shotA.kind = this.comboCount4;
            this.labelY = 1;
        }
        if (this.labelY == 1) {
            for (int i = 0; i < 10; ++i) {
                ++this.shotA.y;
                // The hit test is an exact match on 1 px steps, so the target y must lie below the
                // start point. Steps left in the loop after a hit carry the shot past the target,
                // so one shot cannot hit twice.
                if (this.shotA.y != this.leftPlayer.y - 7 - Tile.height) continue;
                // damage from the cleared groups plus 5% per combo step
                this.health -= this.countOne * 15 + this.countRun4 * 20 + this.countRun5 * 25 + this.countFour * 30 + this.countFive * 40 + (this.countOne * 15 + this.countRun4 * 20 + this.countRun5 * 25 + this.countFour * 30 + this.countFive * 40) * (5 * (this.comboCount3 - 1)) / 100;
                if (this.health <= 0) {
                    this.destroyedA = true;
                    this.health = 0;
                }
                this.damageDealt = 1;
                this.iconY = this.iconY - 1;
                this.labelY = 0;
            }
        }
        if (this.iconSize > 0 && this.buttonX == 0) {
            this.shotB.x = this.rightPlayer.x + 22;
            this.shotB.y = -Tile.height - 10;
            this.shotB.kind = this.comboCount4;
            this.buttonX = 1;
        }
        if (this.buttonX == 1) {
            for (int i = 0; i < 10; ++i) {
                ++this.shotB.y;
                if (this.shotB.y != this.rightPlayer.y - 7 - Tile.height) continue;
                this.displayScore -= this.countOne * 15 + this.countRun4 * 20 + this.countRun5 * 25 + this.countFour * 30 + this.countFive * 40 + (this.countOne * 15 + this.countRun4 * 20 + this.countRun5 * 25 + this.countFour * 30 + this.countFive * 40) * (5 * (this.comboCount3 - 1)) / 100;
                if (this.displayScore <= 0) {
                    this.clearPending = true;
                    this.displayScore = 0;
                }
                this.damageDealt = 2;
                this.iconSize = this.iconSize - 1;
                this.buttonX = 0;
            }
        }
    }

    private void drawShots(Graphics graphics) {
        if (this.labelY != 0) {
            this.shotA.draw(graphics);
        }
        if (this.buttonX != 0) {
            this.shotB.draw(graphics);
        }
    }

    private void drawSoundMenu(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        this.drawBackground(graphics, screenHeight / 2 - this.backdrop.getHeight() / 2);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        GameData.drawWindow(graphics, 13, 15, lineHeight * 10);
        // Translation is cumulative, so this 16 px shift up must be undone by translate(0, 16)
        // before any later drawing.
        graphics.translate(0, -16);
        // A menuCursor of 0 highlights the first label at 80 + lineHeight.
        drawPanel(graphics, 80 + (this.menuCursor + 1) * lineHeight);
        // Anchor 20 is Graphics.TOP | LEFT and 17 is TOP | HCENTER.
        TextRenderer.drawString(graphics, "\u58f0\u97f3", 40, 80 + lineHeight, 20);
        TextRenderer.drawString(graphics, "\u653e\u5f03", 40, 80 + lineHeight * 2, 20);
        TextRenderer.drawString(graphics, "\u5e2e\u52a9", 40, 80 + lineHeight * 3, 20);
        TextRenderer.drawString(graphics, "\u8fd4\u56de\u6807\u9898", 40, 80 + lineHeight * 4, 20);
        // The level is drawn between angle brackets only while the cursor is on the first row.
        if (this.menuCursor == 0) {
            TextRenderer.drawString(graphics, new StringBuffer().append("<").append(this.soundLevel).append(">").toString(), 130, 80 + lineHeight, 17);
        } else {
            TextRenderer.drawString(graphics, new StringBuffer().append(this.soundLevel).append("").toString(), 130, 80 + lineHeight, 17);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        this.drawSpriteCell(graphics, 4, screenWidth / 2, 57, 17);
        graphics.translate(0, 16);
        this.setCaptions("\u8fd4\u56de", "");
    }

    /**
     * Draws one block of imgFrame1, a sheet of 7 by 2 equal cells, by clipping to the block and
     * shifting the sheet under it. Block 0 is top-row cells 0-3, 1 is top-row 4-6, 2 is bottom-row
     * 0-1, 3 is bottom-row 0-3 and 4 is bottom-row 4-5; any other n draws nothing.
     */
    private void drawSpriteCell(Graphics graphics, int n, int n2, int n3, int n4) {
        // the sheet is 7 cells wide and 2 rows high
        int n5 = this.imgFrame1.getWidth() / 7;
        int n6 = this.imgFrame1.getHeight() / 2;
        // Bits of n4 follow Graphics anchors: 0x20 (BOTTOM) lifts the block by one cell height,
        // and 1 (HCENTER) moves it left by half its width.
        if ((n4 & 0x20) != 0) {
            n3 -= n6;
        }
        switch (n) {
            case 0: {
                if ((n4 & 1) != 0) {
                    // The width is halved before multiplying; with a 21 px cell this gives 10 * 4
                    // = 40, not 42.
                    n2 -= n5 / 2 * 4;
                }
                graphics.setClip(n2, n3, n5 * 4, n6);
                graphics.drawImage(this.imgFrame1, n2, n3, 0);
                break;
            }
            case 1: {
                if ((n4 & 1) != 0) {
                    n2 -= n5 / 2 * 3;
                }
                graphics.setClip(n2, n3, n5 * 3, n6);
                graphics.drawImage(this.imgFrame1, n2 - n5 * 4, n3, 0);
                break;
            }
            case 2: {
                if ((n4 & 1) != 0) {
                    n2 -= n5 / 2 * 2;
                }
                graphics.setClip(n2, n3, n5 * 2, n6);
                graphics.drawImage(this.imgFrame1, n2, n3 - n6, 0);
                break;
            }
            case 3: {
                if ((n4 & 1) != 0) {
                    n2 -= n5 / 2 * 4;
                }
                graphics.setClip(n2, n3, n5 * 4, n6);
                graphics.drawImage(this.imgFrame1, n2, n3 - n6, 0);
                break;
            }
            case 4: {
                if ((n4 & 1) != 0) {
                    n2 -= n5 / 2 * 2;
                }
                graphics.setClip(n2, n3, n5 * 2, n6);
                graphics.drawImage(this.imgFrame1, n2 - n5 * 4, n3 - n6, 0);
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
        GameData.drawWindow(graphics, 13, 53, lineHeight * 6);
        graphics.translate(0, -16);
        // A buttonHeight of 0 highlights the first answer on row 2, and 1 highlights the second on
        // row 3.
        drawPanel(graphics, 80 + (this.buttonHeight + 2) * lineHeight);
        // A confirmKind of 70 selects the first prompt; any other value shows the second.
        if (this.confirmKind == 70) {
            TextRenderer.drawString(graphics, "\u653e\u5f03?", screenWidth / 2, 80 + lineHeight, 17);
        } else {
            TextRenderer.drawString(graphics, "\u91cd\u8bd5?", screenWidth / 2, 80 + lineHeight, 17);
        }
        TextRenderer.drawString(graphics, "\u5426", screenWidth / 2, 80 + lineHeight * 2, 17);
        TextRenderer.drawString(graphics, "\u662f", screenWidth / 2, 80 + lineHeight * 3, 17);
        graphics.translate(0, 16);
    }

    /**
     * This is a one-shot: pendingSpecial is cleared on any call that finds it set, even when the
     * mode gives nothing. Only modes 55 and 59 roll, returning 8 or 9 with even odds.
     */
    private int rollSpecialKind() {
        int n;
        if (!this.pendingSpecial) {
            return 0;
        }
        this.pendingSpecial = false;
        if (this.selectedIndex != 55 && this.selectedIndex != 59) return 0;
        // nextInt() % 2 is -1, 0 or 1, so n is always 0 or 1.
        if ((n = Math.abs(this.random.nextInt() % 2)) == 0) {
            return 8;
        }
        if (n != 1) return 0;
        return 9;
    }

    private void spawnRandomEvent() {
        if (this.selectedIndex == 51 || this.selectedIndex == 63) {
            // Modes 51 and 63 fire with eventChance for the level plus 25 percent, and game.level
            // must be at least 1. The remainder is 0..99, so a chance of 100 or more always fires.
            if (Math.abs(this.random.nextInt() % 100) >= this.game.eventChance[this.game.level - 1] + 25) return;
        } else if (Math.abs(this.random.nextInt() % 100) >= 50) {
            return;
        }
        // Modes other than 51, 63 and 59 keep every weight at 0, so they can pass the chance test
        // and still spawn nothing.
        int[] nArray = new int[]{0, 0, 0};
        if (this.selectedIndex == 51 || this.selectedIndex == 63) {
            nArray[0] = this.game.bannerWeight[this.game.level - 1];
            nArray[1] = this.game.rightWeight[this.game.level - 1];
            nArray[2] = this.game.leftWeight[this.game.level - 1];
        } else if (this.selectedIndex == 59) {
            nArray[0] = 30;
            nArray[1] = 30;
            nArray[2] = 40;
        }
        // the roll picks an event by the weights laid end to end
        int n = Math.abs(this.random.nextInt() % 101);
        int n2 = 0 + nArray[0];
        if (n >= 0 && n < n2) {
            this.initBanner();
        }
        int n3 = n2 + nArray[1];
        if (n >= n2 && n < n3) {
            this.spawnRight();
        }
        int n4 = n3 + nArray[2];
        if (n >= n3 && n < n4) {
            this.spawnLeft();
        }
    }

    private void checkAutoTrigger() {
        // Fires only when frameCounter is exactly 100, and once per round, since resetState clears
        // actionConsumed. The current mode is kept in buttonWidth before switching to mode 70.
        if (this.frameCounter == 100 && !this.actionConsumed) {
            this.buttonWidth = this.selectedIndex;
            this.selectedIndex = 70;
            this.menuCursor = 0;
            this.actionConsumed = true;
        }
    }

    /**
     * Cell states above 20 carry an effect. States 21-27 add one to columnCounts[0..6]. State 28
     * grants 3 extra turns to the current player and prepares that turn. State 29 sets barValue
     * for player 1 or barY for player 0. Other states, or a currentPlayer other than 0 or 1,
     * change nothing.
     */
    private void applyCellEffect(int n, int n2) {
        if (this.cells[n][n2].state > 20) {
            switch (this.cells[n][n2].state - 20) {
                case 1: {
                    int[] nArray = this.columnCounts;
                    nArray[0] = nArray[0] + 1;
                    break;
                }
                case 2: {
                    int[] nArray = this.columnCounts;
                    nArray[1] = nArray[1] + 1;
                    break;
                }
                case 3: {
                    int[] nArray = this.columnCounts;
                    nArray[2] = nArray[2] + 1;
                    break;
                }
                case 4: {
                    int[] nArray = this.columnCounts;
                    nArray[3] = nArray[3] + 1;
                    break;
                }
                case 5: {
                    int[] nArray = this.columnCounts;
                    nArray[4] = nArray[4] + 1;
                    break;
                }
                case 6: {
                    int[] nArray = this.columnCounts;
                    nArray[5] = nArray[5] + 1;
                    break;
                }
                case 7: {
                    int[] nArray = this.columnCounts;
                    nArray[6] = nArray[6] + 1;
                    break;
                }
                case 8: {
                    if (this.currentPlayer == 1) {
                        this.gridY = 3;
                        this.prepareTurn(1);
                        break;
                    }
                    if (this.currentPlayer != 0) break;
                    this.cellWidth = 3;
                    this.prepareTurn(0);
                    break;
                }
                case 9: {
                    if (this.currentPlayer == 1) {
                        this.barValue = 1;
                        break;
                    }
                    if (this.currentPlayer != 0) break;
                    this.barY = 1;
                }
            }
        }
    }

    private void resetRound() {
        // pickRow ranges over 0..columnCount-1 and pickCol over 2..Tile.rows-1, skipping the first
        // two rows as countCellTypes does. columnCount must be positive and Tile.rows above 2, or
        // the remainder divides by zero.
        this.pickRow = Math.abs(this.random.nextInt() % this.columnCount);
        this.pickCol = Math.abs(this.random.nextInt() % (Tile.rows - 2)) + 2;
        this.animStep2 = 0;
        this.animLimit = 0;
        this.flashTimer = this.hintRow;
        this.flashCount = this.hintColumn;
        this.flightState = 1;
    }

    private void drawScoreboard(Graphics graphics) {
        int n;
        GameData.frameImage.getHeight();
        graphics.setClip(0, 0, screenWidth, screenHeight);
        GameData.drawWindow(graphics, 13, 25, lineHeight * 10);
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
        int n3 = 67;
        // The first four counters go in the column at x 61 and the last three at x 120. y returns
        // to 67 at the fifth counter, so rows line up with the icons 18 px apart.
        for (int i = 0; i < 7; ++i) {
            if (i < 4) {
                n = 61;
            } else {
                n = 120;
            }
            if (i == 4) {
                n3 = 67;
            }
            this.digitValue = this.columnCounts[i];
            // Leading zeros are dropped: 105 draws 1, 0, 5, while 7 draws only the 7 at n + 13.
            if (this.columnCounts[i] > 99) {
                this.paintBigDigit(graphics, n - 13, n3, this.digitValue / 100, 20);
            }
            this.digitValue %= 100;
            if (this.columnCounts[i] > 9) {
                this.paintBigDigit(graphics, n, n3, this.digitValue / 10, 20);
            }
            this.paintBigDigit(graphics, n + 13, n3, this.digitValue % 10, 20);
            n3 += 18;
        }
        if (this.selectedIndex == 56 || this.selectedIndex == 57 || this.selectedIndex == 60 || this.selectedIndex == 61) {
            // goalScore must not be 0. In modes 56 and 60, a value of 0 or less is shown as 1.
            if ((n = this.health * 100 / this.goalScore) <= 0 && (this.selectedIndex == 56 || this.selectedIndex == 60)) {
                n = 1;
            }
            TextRenderer.drawString(graphics, "\u529b\u91cf", 30, 48, 20);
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
        if (this.selectedIndex == 52 || this.selectedIndex == 53 || this.selectedIndex == 64) {
            n = 0;
            int n4 = this.baseLevel;
            // The score is capped at 999999 and drawn as six digits 12 px apart with leading
            // zeros, so 4321 shows as 004321.
            if (n4 >= 999999) {
                n4 = 999999;
            }
            TextRenderer.drawString(graphics, "\u5f97\u5206", 31, 48, 20);
            for (int i = 100000; i >= 1; i /= 10) {
                this.paintBigDigit(graphics, 73 + n * 12, 46, n4 / i, 20);
                ++n;
                n4 %= i;
            }
        }
    }

    /**
     * health, displayScore, goalScore, columnCounts, the group counts, selectedIndex and
     * frameCounter are not reset here.
     */
    private void resetState() {
        this.actionConsumed = false;
        this.blinking = false;
        this.bonusPending = false;
        this.blinkPhase = 0;
        this.counterB = 0;
        this.bonusGiven = false;
        this.clearPending = false;
        this.destroyedA = false;
        this.bulletCount = 0;
        this.moveDirection = 0;
        this.tutorialStep = 0;
        this.damageDealt = 0;
        this.hitsLeft = 0;
        this.hitsRight = 0;
        this.blinkPhase2 = 0;
        this.blockedRight = 0;
        this.blinkFrame = 0;
        this.comboRight = 0;
        this.spinTick = 0;
        this.turnIndex = 0;
        this.minutes = 0;
        this.lineCount = 0;
        this.chainCount = 0;
        this.comboCount3 = 0;
        this.clearCount = 0;
        this.baseLevel = 0;
        this.cameraX = 0;
        this.cameraY = 0;
        this.dragX = 0;
        this.dragY = 0;
        this.effectTimer = 0;
        this.blinkToggle = 0;
        this.bonusCounter = 0;
        this.bannerActive = 0;
        this.bannerX = 0;
        this.bannerY = 0;
        // The banner starts one frame width left of the screen at y 96, so animator must already
        // exist.
        this.bannerX = -this.animator.frameWidths[0];
        this.bannerY = 96;
        this.bonusA = 0;
        this.itemIndex = 0;
        this.hintRow = 0;
        this.hintColumn = 0;
        this.flightState = 0;
        this.flashTimer = 0;
        this.flashCount = 0;
        this.animStep2 = 0;
        this.animLimit = 0;
        this.pickRow = 0;
        this.pickCol = 0;
        this.bonusB = 0;
        this.idleCounter = 0;
        this.ammoA = 0;
        this.ammoB = 0;
        this.animOffset = 0;
        this.iconY = 0;
        this.iconSize = 0;
        this.comboCount4 = 0;
        this.labelY = 0;
        this.buttonX = 0;
        this.menuCursor = 0;
        this.buttonWidth = 0;
        this.gridY = 0;
        this.cellWidth = 0;
        this.barY = 0;
        this.barValue = 0;
        this.cellHeight = 0;
        this.barX = 0;
        this.animating = 0;
        this.animating = 0;
        this.previewShown = 0;
        this.paused2 = false;
        this.awaitingInput = false;
        this.pendingSpecial = false;
        this.flashTimer2 = 0;
        this.leftCombo = 0;
        this.progressRight = 0;
        this.holdCount = 0;
        this.dragCount = 0;
        this.stageLeft = 0;
        this.stageRight = 0;
        this.extraMoves = 0;
        this.bonusA2 = 0;
        this.bonusB2 = 0;
        this.bonusC = 0;
        this.bonusD = 0;
        this.stepCounter = 0;
        this.dialogOpen = false;
        this.animFrame3 = 0;
        this.animTick = 0;
        this.lastKey = 0;
        this.fullScreen = false;
    }

    /**
     * The clip is reset first so that a clip left by earlier drawing, such as drawFlash's, cannot
     * cut the image.
     */
    private void drawCellHighlight(Graphics graphics, int n, int n2) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(this.bombImage, this.cells[n][n2].x - 6, this.cells[n][n2].y + 1, 20);
    }

    /**
     * Runs updateProgress first, which may start a flash by setting flashTimer2 to 1. The flash
     * runs through values 1 to 19; at 10 the active player's tile becomes kind 63, and at 20 it
     * ends. Returns true while running.
     */
    private boolean updateFlash() {
        this.updateProgress();
        if (this.flashTimer2 == 0) {
            return false;
        }
        if (this.flashTimer2 == 10) {
            if (this.leftActive) {
                this.leftPlayer.kind = 63;
            } else {
                this.rightPlayer.kind = 63;
            }
        }
        if (++this.flashTimer2 == 20) {
            this.flashTimer2 = 0;
            return false;
        }
        return true;
    }

    private void drawFlash(Graphics graphics) {
        // Nothing is drawn at value 1.
        if (this.flashTimer2 <= 1) {
            return;
        }
        if (this.leftActive) {
            graphics.translate(this.leftPlayer.x - 2, this.leftPlayer.y - 2);
            graphics.setClip(0, 0, 24, 24);
            // Frames are 24 px wide and change every three ticks. Tick 2 shows frame 0, 3-5 frame
            // 1, and so on up to 18-19 at frame 6, so effectImage needs seven frames.
            graphics.drawImage(this.effectImage, 0 - this.flashTimer2 / 3 * 24, 0, 20);
            // The translation is undone, but the clip stays on the 24x24 box, so later drawing
            // must set its own clip.
            graphics.translate(-(this.leftPlayer.x - 2), -(this.leftPlayer.y - 2));
        } else if (this.rightActive) {
            graphics.translate(this.rightPlayer.x - 2, this.rightPlayer.y - 2);
            graphics.setClip(0, 0, 24, 24);
            graphics.drawImage(this.effectImage, 0 - this.flashTimer2 / 3 * 24, 0, 20);
            graphics.translate(-(this.rightPlayer.x - 2), -(this.rightPlayer.y - 2));
        }
    }

    /**
     * Stage thresholds are 5, 10, 12, 14, then 28 for every later stage, and mode 51 doubles the
     * left side's. In modes 51 and 63 only the left side advances, whoever is active. In 55 and 59
     * only the active side advances, and only while its barY or barValue is 0.
     */
    private void updateProgress() {
        switch (this.stageLeft) {
            case 0: {
                if (this.selectedIndex == 51) {
                    this.holdCount = 10;
                    break;
                }
                this.holdCount = 5;
                break;
            }
            case 1: {
                if (this.selectedIndex == 51) {
                    this.holdCount = 20;
                    break;
                }
                this.holdCount = 10;
                break;
            }
            case 2: {
                if (this.selectedIndex == 51) {
                    this.holdCount = 24;
                    break;
                }
                this.holdCount = 12;
                break;
            }
            case 3: {
                if (this.selectedIndex == 51) {
                    this.holdCount = 28;
                    break;
                }
                this.holdCount = 14;
                break;
            }
            default: {
                if (this.selectedIndex == 51) {
                    this.holdCount = 56;
                    break;
                }
                this.holdCount = 28;
            }
        }
        switch (this.stageRight) {
            case 0: {
                this.dragCount = 5;
                break;
            }
            case 1: {
                this.dragCount = 10;
                break;
            }
            case 2: {
                this.dragCount = 12;
                break;
            }
            case 3: {
                this.dragCount = 14;
                break;
            }
            default: {
                this.dragCount = 28;
            }
        }
        if (this.selectedIndex == 51 || this.selectedIndex == 63) {
            if (this.leftCombo >= this.holdCount) {
                ++this.stageLeft;
                this.flashTimer2 = 1;
                // The counter restarts at 0, so any excess is dropped; 13 against a threshold of
                // 12 leaves 0. At most one stage is gained per call.
                this.leftCombo = 0;
            }
        } else if (!(this.selectedIndex != 55 && this.selectedIndex != 59)) {
            if (this.leftActive) {
                if (this.leftCombo >= this.holdCount && this.barY == 0) {
                    ++this.stageLeft;
                    this.flashTimer2 = 1;
                    this.leftCombo = 0;
                }
            } else if (this.rightActive && this.progressRight >= this.dragCount && this.barValue == 0) {
                ++this.stageRight;
                this.flashTimer2 = 1;
                this.progressRight = 0;
            }
        }
    }

    // Picks the most common settled tile kind; returns the tile total only if that kind occurs at least three times.
    private int countCellTypes() {
        // Sixteen kinds are counted: the single bits 64, 2, 4, 8, 16, 32 and the ten sums of two
        // of 2, 4, 8, 16, 32. Only cells with state 0 from row 2 on are counted, and other kinds
        // are ignored.
        int[] nArray = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < this.columnCount; ++i) {
            for (int j = 2; j < Tile.rows; ++j) {
                if (this.cells[i][j].state != 0) continue;
                switch (this.cells[i][j].kind) {
                    case 64: {
                        ++nArray[0];
                        break;
                    }
                    case 2: {
                        ++nArray[1];
                        break;
                    }
                    case 4: {
                        ++nArray[2];
                        break;
                    }
                    case 8: {
                        ++nArray[3];
                        break;
                    }
                    case 16: {
                        ++nArray[4];
                        break;
                    }
                    case 32: {
                        ++nArray[5];
                        break;
                    }
                    case 6: {
                        ++nArray[6];
                        break;
                    }
                    case 10: {
                        ++nArray[7];
                        break;
                    }
                    case 18: {
                        ++nArray[8];
                        break;
                    }
                    case 34: {
                        ++nArray[9];
                        break;
                    }
                    case 12: {
                        ++nArray[10];
                        break;
                    }
                    case 20: {
                        ++nArray[11];
                        break;
                    }
                    case 36: {
                        ++nArray[12];
                        break;
                    }
                    case 24: {
                        ++nArray[13];
                        break;
                    }
                    case 40: {
                        ++nArray[14];
                        break;
                    }
                    case 48: {
                        ++nArray[15];
                    }
                }
            }
        }
        int n = 0;
        int n2 = nArray[0];
        // Strict comparison keeps the lowest index on a tie. Index 0 (kind 64) starts as the best,
        // so an empty board picks 64 and returns 0.
        for (int i = 1; i < 16; ++i) {
            if (n2 >= nArray[i]) continue;
            n2 = nArray[i];
            n = i;
        }
        switch (n) {
            case 0: {
                this.comboCount4 = 64;
                break;
            }
            case 1: {
                this.comboCount4 = 2;
                break;
            }
            case 2: {
                this.comboCount4 = 4;
                break;
            }
            case 3: {
                this.comboCount4 = 8;
                break;
            }
            case 4: {
                this.comboCount4 = 16;
                break;
            }
            case 5: {
                this.comboCount4 = 32;
                break;
            }
            case 6: {
                this.comboCount4 = 6;
                break;
            }
            case 7: {
                this.comboCount4 = 10;
                break;
            }
            case 8: {
                this.comboCount4 = 18;
                break;
            }
            case 9: {
                this.comboCount4 = 34;
                break;
            }
            case 10: {
                this.comboCount4 = 12;
                break;
            }
            case 11: {
                this.comboCount4 = 20;
                break;
            }
            case 12: {
                this.comboCount4 = 36;
                break;
            }
            case 13: {
                this.comboCount4 = 24;
                break;
            }
            case 14: {
                this.comboCount4 = 40;
                break;
            }
            case 15: {
                this.comboCount4 = 48;
            }
        }
        // The value returned is the total of all counted tiles, not just the chosen kind.
        int n3 = 0;
        for (int i = 0; i < 16; ++i) {
            n3 += nArray[i];
        }
        // Kind 64 is tested first: three or more of it wins even when another kind is more common.
        if (nArray[0] >= 3) {
            this.comboCount4 = 64;
            return n3;
        }
        if (nArray[n] >= 3) {
            return n3;
        }
        return 0;
    }
}
