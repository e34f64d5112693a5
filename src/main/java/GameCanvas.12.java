import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game screen. It owns the board cells and the two side pieces, and it runs the intro
 * animations and the per-tick round logic for level, endless and practice modes.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public static boolean paused = false;
   public static int lineHeight = 17;
   public static int screenWidth = 176;
   public static int screenHeight = 220;
   public int selectedIndex = -1;
   public Image background;
   public int scrollOffset = 0;
   public boolean needsRedraw = false;
   public int[] columnOffsets = new int[]{0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 33, 34};
   public int[] oddOffsets = new int[]{1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21, 23, 25, 27, 29, 31};
   public int[] bonusScores = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
   public boolean confirmExit = false;
   public int menuIndex = 0;
   public boolean swapEnabled = true;
   public boolean saveEnabled = true;
   public int cursorX;
   public int cursorY;
   public int menuX;
   public int menuY;
   public int menuSpacing;
   public String[] optionLabels = new String[]{"声音", "重置存档"};
   public String[] columnOptions = new String[]{"3 列", "4 列", "5 列"};
   public String[] helpMenuItems = new String[]{"帮助菜单", "游戏帮助", "玩法练习", "酋长之家"};
   public String[] confirmLabels = new String[]{"你的当前记录", "将被清空,", "确定要开始", "一个新游戏吗？", "", "否", "是"};
   public String[] characterNames = new String[]{"选择人物", "贝嘉", "波卡", "鲁克"};
   public String[] menuTitles = new String[]{"当前状况", "排行榜", "村落现状"};
   public String[] exitLabels = new String[]{"你确认要", "退出吗？", "", "否", "是"};
   public String[] itemNames = new String[]{"金锤", "火炬", "炸弹", "双色石砖", "顽皮猴", "绿蜥蜴", "猛犸象"};
   public int soundLevel = 3;
   public int frameDelay = 60;
   public String statusText;
   public int comboCount2 = 0;
   /**
    * Values set here: 51 level play, 52 level cleared, 53 level lost, 55 and 59 play after the
    * chapter and duel intros, 62 shows the counter on the endless board, 63 endless play, 64
    * endless lost. findMatches also counts combos in 66.
    */
   public int screenState = -1;
   public int eventRoll = 0;
   public int autoTimer = 0;
   public int animStep = 0;
   public int animFrame = 0;
   public AudioManager audioManager;
   public GameData game;
   public Image arrowIcon;
   public Image bonusImage;
   public Tile[][] cells;
   public Tile leftPlayer;
   public Tile rightPlayer;
   public Random random;
   public AnimatedSprite animator;
   public int columnCount = 4;
   public boolean leftActive;
   public boolean rightActive;
   public int activeColumn;
   public boolean blinking;
   public boolean bonusPending;
   public int blinkPhase;
   public int hoverY;
   public int effectX;
   public int effectY;
   public boolean clearPending;
   public boolean destroyedA;
   public int tutorialStep;
   public int idleTurns;
   public int clearCount;
   public int comboCount3;
   public int chainCount;
   /**
    * cameraY holds the intro phase (0 to 3), and cameraX is that intro's hold counter.
    */
   public int cameraX = 0;
   public int cameraY = 0;
   public int dragX = 0;
   public int dragY = 0;
   public int blinkToggle = 0;
   public int bannerActive = 0;
   public int bonusA = 0;
   public int bonusB = 0;
   public int idleCounter = 0;
   public int health;
   public int displayScore;
   public int goalScore;
   public int animOffset;
   public int barY;
   public int barValue;
   /**
    * Seven counts, one per entry in itemNames, added to by the round-end payouts.
    */
   public int[] columnCounts = new int[]{0, 0, 0, 0, 0, 0, 0};
   public boolean awaitingInput = false;
   public int currentPlayer;
   public boolean paused2;
   public boolean bonusActive;
   public int colorCount = 5;
   public boolean allowBlast = true;
   public boolean allowSpecialPieces = true;
   public int leftCombo = 0;
   public int progressRight = 0;
   public int holdCount = 0;
   public int dragCount = 0;
   public int blinkFrame2 = 0;
   public int animCounter = 0;
   public int difficulty2 = 1;
   public int extraMoves = 0;
   public int bonusA2;
   public int bonusB2;
   public int bonusC;
   public int chapter;

   private void initLevel() {
      this.resetState();
      // The level tables are indexed by level - 1, so level is 1-based. A level of 0, or one past
      // the table length, throws ArrayIndexOutOfBoundsException.
      this.colorCount = this.game.colorCounts[this.game.level - 1];
      this.allowBlast = this.game.blastAllowed[this.game.level - 1];
      this.allowSpecialPieces = this.game.specialAllowed[this.game.level - 1];
      this.bonusB2 = this.game.bonusBRates[this.game.level - 1];
      this.bonusC = this.game.bonusCRates[this.game.level - 1];
      // In chapter 15 the two sides swap. The right piece is the active one and starts above the
      // screen, the left piece rests at y 94 - spriteHeight, and the rolled kind goes to the right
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
         this.leftPlayer.y = 94 - Tile.spriteHeight;
         this.rightPlayer.x = screenWidth / 2 + Tile.cellWidth * this.columnCount / 2
                 + 0;
         // -(spriteHeight + tileSize) puts the piece fully above the top edge. updateChapterIntro
         // then lowers it to 94 - spriteHeight.
         this.rightPlayer.y = -(Tile.spriteHeight + Tile.tileSize);
         this.leftPlayer.state = 1;
         this.rightPlayer.state = 1;
      } else {
         this.leftActive = true;
         this.rightActive = false;
         this.leftPlayer.x = screenWidth / 2 - Tile.cellWidth * this.columnCount / 2
                 - (Tile.cellWidth + 0);
         this.leftPlayer.y = -(Tile.spriteHeight + Tile.tileSize);
         this.rightPlayer.x = screenWidth / 2 + Tile.cellWidth * this.columnCount / 2
                 + 0;
         this.rightPlayer.y = 94 - Tile.spriteHeight;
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
               this.leftPlayer.kind = 2;
            } else {
               this.rightPlayer.kind = 2;
            }
            break;
         case 2:
            if (this.chapter != 15) {
               this.leftPlayer.kind = 4;
            } else {
               this.rightPlayer.kind = 4;
            }
            break;
         case 3:
            if (this.chapter != 15) {
               this.leftPlayer.kind = 8;
            } else {
               this.rightPlayer.kind = 8;
            }
            break;
         case 4:
            if (this.chapter != 15) {
               this.leftPlayer.kind = 16;
            } else {
               this.rightPlayer.kind = 16;
            }
            break;
         case 5:
            if (this.chapter != 15) {
               this.leftPlayer.kind = 32;
            } else {
               this.rightPlayer.kind = 32;
            }
      }

      this.activeColumn = 6;
      this.hoverY = this.game.hoverLimits[this.game.level - 1];
      this.goalScore = this.game.goalScores[this.game.level - 1];
      // health starts equal to goalScore. The round ends through destroyedA once health reaches 0
      // or below.
      this.health = this.goalScore;
      this.displayScore = this.goalScore;
      // dragX and dragY position the sliding banner. screenWidth + 101 starts it off the right
      // edge, at 277 for width 176.
      this.dragX = screenWidth + 101;
      this.dragY = screenHeight / 3;
      this.columnCounts[0] = 0;
      this.columnCounts[1] = 0;
      this.columnCounts[2] = 0;
      this.columnCounts[3] = 0;
      this.columnCounts[4] = 0;
      this.columnCounts[5] = 0;
      this.columnCounts[6] = 0;
      this.bonusActive = false;
      // awaitingInput comes from the per-level flags in audioManager, whereas endless and practice
      // always set it.
      this.awaitingInput = this.audioManager.levelFlags[this.game.level - 1];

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
      this.colorCount = this.game.colorCounts[this.game.level - 1];
      this.allowBlast = this.game.blastAllowed[this.game.level - 1];
      this.allowSpecialPieces = this.game.specialAllowed[this.game.level - 1];
      this.leftActive = true;
      this.rightActive = false;
      this.leftPlayer.x = screenWidth / 2 - Tile.cellWidth * this.columnCount / 2
              - (Tile.cellWidth + 0);
      this.leftPlayer.y = -(Tile.spriteHeight + Tile.tileSize);
      this.rightPlayer.x = screenWidth / 2 + Tile.cellWidth * this.columnCount / 2
              + 0;
      this.rightPlayer.y = 94 - Tile.spriteHeight;
      this.leftPlayer.state = 1;
      this.rightPlayer.state = 1;

      int roll;
      switch(roll = 1 + (Math.abs(this.random.nextInt() % this.colorCount))) {
         case 1:
            this.leftPlayer.kind = 2;
            break;
         case 2:
            this.leftPlayer.kind = 4;
            break;
         case 3:
            this.leftPlayer.kind = 8;
            break;
         case 4:
            this.leftPlayer.kind = 16;
            break;
         case 5:
            this.leftPlayer.kind = 32;
      }

      this.activeColumn = 6;
      // Endless mode uses a fixed hoverY of 99 rather than the per-level hoverLimits.
      this.hoverY = 99;
      this.goalScore = this.game.goalScores[this.game.level - 1];
      System.out.println("por =" + this.goalScore);
      this.health = this.goalScore;
      this.displayScore = this.goalScore;
      this.dragX = screenWidth + 101;
      this.dragY = screenHeight / 3;
      this.columnCounts[0] = 0;
      this.columnCounts[1] = 0;
      this.columnCounts[2] = 0;
      this.columnCounts[3] = 0;
      this.columnCounts[4] = 0;
      this.columnCounts[5] = 0;
      this.columnCounts[6] = 0;
      this.bonusActive = false;
      this.awaitingInput = true;

      do {
         this.spawnTiles(this.columnCount);
      } while(this.findMatches());

      // difficulty2 starts at 1 and is recalculated every tick by updateEndless.
      this.difficulty2 = 1;
      this.updateProgress();
   }

   private void initPracticeLevel() {
      this.resetState();
      this.colorCount = 5;
      this.allowBlast = true;
      this.allowSpecialPieces = true;
      this.leftActive = true;
      this.rightActive = false;
      this.leftPlayer.x = screenWidth / 2 - Tile.cellWidth * this.columnCount / 2
              - (Tile.cellWidth + 0);
      this.leftPlayer.y = -(Tile.spriteHeight + Tile.tileSize);
      this.rightPlayer.x = screenWidth / 2 + Tile.cellWidth * this.columnCount / 2
              + 0;
      this.rightPlayer.y = 94 - Tile.spriteHeight;
      this.leftPlayer.state = 1;
      this.rightPlayer.state = 1;

      int roll;
      switch(roll = 1 + (Math.abs(this.random.nextInt() % this.colorCount))) {
         case 1:
            this.leftPlayer.kind = 2;
            break;
         case 2:
            this.leftPlayer.kind = 4;
            break;
         case 3:
            this.leftPlayer.kind = 8;
            break;
         case 4:
            this.leftPlayer.kind = 16;
            break;
         case 5:
            this.leftPlayer.kind = 32;
      }

      this.activeColumn = 6;
      // Practice uses fixed settings instead of the level tables: 5 colours, a goal of 1500, and
      // bonus rates of 70 and 80.
      this.goalScore = 1500;
      this.health = this.goalScore;
      this.displayScore = this.goalScore;
      this.dragX = screenWidth + 101;
      this.dragY = screenHeight / 3;
      this.columnCounts[0] = 0;
      this.columnCounts[1] = 0;
      this.columnCounts[2] = 0;
      this.columnCounts[3] = 0;
      this.columnCounts[4] = 0;
      this.columnCounts[5] = 0;
      this.columnCounts[6] = 0;
      this.bonusActive = false;
      this.awaitingInput = true;
      this.bonusB2 = 70;
      this.bonusC = 80;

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
            if (column > 0 && column < this.columnCount - 1 && (this.cells[column - 1][row].kind & this.cells[column][row].kind & this.cells[column + 1][row].kind) != 0 && this.cells[column - 1][row].state >= 1 && this.cells[column][row].state >= 1 && this.cells[column + 1][row].state >= 1) {
               ++matchCount;
            }

            // A vertical centre must lie between row 3 and rows-2, so the top cell of a triple is
            // at row 2 at the earliest. Rows 0 and 1 never take part in a match.
            if (row > 2 && row < rows - 1 && (this.cells[column][row - 1].kind & this.cells[column][row].kind & this.cells[column][row + 1].kind) != 0 && this.cells[column][row - 1].state >= 1 && this.cells[column][row].state >= 1 && this.cells[column][row + 1].state >= 1) {
               ++matchCount;
            }
         }
      }

      if (matchCount > 0) {
         if (this.screenState == 51 || this.screenState == 63) {
            if (!this.paused2) {
               ++this.leftCombo;
            }

            // leftCombo is capped at holdCount. In screenState 59 neither counter grows while
            // paused2 is set, whereas 55 and 66 ignore paused2.
            if (this.leftCombo >= this.holdCount) {
               this.leftCombo = this.holdCount;
            }
         } else if (this.screenState == 59) {
            if (this.currentPlayer == 0 && !this.paused2) {
               ++this.leftCombo;
               if (this.leftCombo >= this.holdCount) {
                  this.leftCombo = this.holdCount;
               }
            } else if (this.currentPlayer == 1 && !this.paused2) {
               ++this.progressRight;
               if (this.progressRight >= this.dragCount) {
                  this.progressRight = this.dragCount;
               }
            }
         } else if (this.screenState == 55 || this.screenState == 66) {
            if (this.currentPlayer == 0) {
               ++this.leftCombo;
               if (this.leftCombo >= this.holdCount) {
                  this.leftCombo = this.holdCount;
               }
            } else if (this.currentPlayer == 1) {
               ++this.progressRight;
               if (this.progressRight >= this.dragCount) {
                  this.progressRight = this.dragCount;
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
               if (this.cells[column][row].kind == 63) {
                  boolean savedBlast = this.allowBlast;
                  boolean savedSpecial = this.allowSpecialPieces;
                  this.allowBlast = false;
                  this.allowSpecialPieces = false;
                  this.cells[column][row].kind = this.randomPieceType();
                  this.allowBlast = savedBlast;
                  this.allowSpecialPieces = savedSpecial;
               }

               if (this.cells[column][row].kind == 64) {
                  this.cells[column][row].state = 1;
               }
            }
         }

         return false;
      }
   }

   /**
    * cameraY is the intro phase. Phase 0 drops leftPlayer up to 5 px a tick, and the break stops
    * it exactly at 94 - spriteHeight. Phase 1 slides the banner left 5 px a tick. Phase 2 holds
    * for 20 ticks, counted in cameraX. Phase 3 slides the banner out and starts play with
    * screenState 51.
    */
   private void updateStartIntro() {
      if (this.cameraY == 0) {
         for(int step = 0; step < 5; ++step) {
            ++this.leftPlayer.y;
            if (this.leftPlayer.y >= 94 - Tile.spriteHeight) {
               this.cameraY = 1;
               break;
            }
         }

      } else {
         if (this.cameraY == 1) {
            for(int step = 0; step < 5; ++step) {
               // There is no break here, so all five steps run in the tick that crosses the
               // target. Going from 277 to the target 54 (176/2 - 34) takes 45 ticks and leaves
               // dragX at 52.
               --this.dragX;
               if (this.dragX <= screenWidth / 2 - 34) {
                  this.cameraX = 0;
                  this.cameraY = 2;
               }
            }
         } else if (this.cameraY == 2) {
            ++this.cameraX;
            if (this.cameraX >= 20) {
               this.cameraY = 3;
            }
         } else if (this.cameraY == 3) {
            for(int step = 0; step < 5; ++step) {
               // There is no break here either, so screenState is written on every remaining step
               // once dragX reaches -120 or less. Starting from 52, that takes 35 ticks.
               --this.dragX;
               if (this.dragX <= -120) {
                  this.screenState = 51;
               }
            }
         }

      }
   }

   /**
    * This is the same intro as updateStartIntro, but it ends in screenState 63.
    */
   private void updateEndlessIntro() {
      if (this.cameraY == 0) {
         for(int step = 0; step < 5; ++step) {
            ++this.leftPlayer.y;
            if (this.leftPlayer.y >= 94 - Tile.spriteHeight) {
               this.cameraY = 1;
               break;
            }
         }

      } else {
         if (this.cameraY == 1) {
            for(int step = 0; step < 5; ++step) {
               --this.dragX;
               if (this.dragX <= screenWidth / 2 - 34) {
                  this.cameraX = 0;
                  this.cameraY = 2;
               }
            }
         } else if (this.cameraY == 2) {
            ++this.cameraX;
            if (this.cameraX >= 20) {
               this.cameraY = 3;
            }
         } else if (this.cameraY == 3) {
            for(int step = 0; step < 5; ++step) {
               --this.dragX;
               if (this.dragX <= -120) {
                  this.screenState = 63;
               }
            }
         }

      }
   }

   private void paintEndlessBoard(Graphics graphics) {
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
      graphics.drawImage(this.arrowIcon, this.rightPlayer.x + Tile.tileSize + 5, 0, 20);
      graphics.drawImage(this.arrowIcon, this.rightPlayer.x + Tile.tileSize + 5,
              42, 20);
      if (this.leftActive) {
         this.leftPlayer.draw(graphics);
      } else if (this.rightActive) {
         this.rightPlayer.draw(graphics);
      }

      this.drawTopPanel(graphics);
      this.animator.drawBar(graphics, this.leftPlayer.x - 32, this.rightPlayer.y - 7, 0, 1, 1, this.barY);
      this.animator.drawBar(graphics, this.rightPlayer.x + 14, this.rightPlayer.y - 7, 1, 0, 1, this.barValue);
      // The banner is drawn at its own offset, and the negative translate right after it restores
      // the board origin.
      graphics.translate(this.dragX, this.dragY);
      this.drawBackdropClip(graphics, 7);
      graphics.translate(-this.dragX, -this.dragY);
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
      if (this.cameraY == 0) {
         for(int step = 0; step < 5; ++step) {
            if (this.chapter == 15) {
               ++this.rightPlayer.y;
               if (this.rightPlayer.y >= 94 - Tile.spriteHeight) {
                  this.cameraY = 1;
                  break;
               }
            } else {
               ++this.leftPlayer.y;
               if (this.leftPlayer.y >= 94 - Tile.spriteHeight) {
                  this.cameraY = 1;
                  break;
               }
            }
         }

      } else {
         if (this.cameraY == 1) {
            for(int step = 0; step < 5; ++step) {
               --this.dragX;
               if (this.dragX <= screenWidth / 2 - 22) {
                  this.cameraX = 0;
                  this.cameraY = 2;
               }
            }
         } else if (this.cameraY == 2) {
            ++this.cameraX;
            if (this.cameraX >= 20) {
               this.cameraY = 3;
            }
         } else if (this.cameraY == 3) {
            for(int step = 0; step < 5; ++step) {
               --this.dragX;
               if (this.dragX <= -120) {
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
      if (this.cameraY == 0) {
         for(int step = 0; step < 5; ++step) {
            ++this.leftPlayer.y;
            if (this.leftPlayer.y >= 94 - Tile.spriteHeight) {
               this.cameraY = 1;
               break;
            }
         }

      } else {
         if (this.cameraY == 1) {
            for(int step = 0; step < 5; ++step) {
               --this.dragX;
               if (this.dragX <= screenWidth / 2 - 22) {
                  this.cameraX = 0;
                  this.cameraY = 2;
               }
            }
         } else if (this.cameraY == 2) {
            ++this.cameraX;
            if (this.cameraX >= 20) {
               this.cameraY = 3;
            }
         } else if (this.cameraY == 3) {
            for(int step = 0; step < 5; ++step) {
               --this.dragX;
               if (this.dragX <= -120) {
                  this.setCaptions("<", "");
                  this.screenState = 59;
               }
            }
         }

      }
   }

   private void paintLevelBoard(Graphics graphics) {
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
      graphics.drawImage(this.arrowIcon, this.rightPlayer.x + Tile.tileSize + 5, 0, 20);
      graphics.drawImage(this.arrowIcon, this.rightPlayer.x + Tile.tileSize + 5,
              42, 20);
      if (this.leftActive) {
         this.leftPlayer.draw(graphics);
      } else if (this.rightActive) {
         this.rightPlayer.draw(graphics);
      }

      this.drawBottomPanel(graphics);
      if (this.chapter != 15) {
         this.animator.drawBar(graphics, this.leftPlayer.x - 32, this.rightPlayer.y - 7, 0, 1, 1, this.barY);
         this.animator.drawBar(graphics, this.rightPlayer.x + 14, this.rightPlayer.y - 7, 1, 0, 1, this.barValue);
      } else {
         this.animator.drawBar(graphics, this.leftPlayer.x - 32, this.leftPlayer.y - 7, 0, 0, 1, this.barY);
         this.animator.drawBar(graphics, this.rightPlayer.x + 14, this.leftPlayer.y - 7, 1, 1, 1, this.barValue);
      }

      graphics.translate(this.dragX, this.dragY);
      this.drawBackdropClip(graphics, 4);
      graphics.translate(-this.dragX, -this.dragY);
      graphics.translate(0, 13);
   }

   private void updateLevel() {
      this.checkAutoTrigger();
      ++this.animCounter;
      // animCounter runs from 0 to 10, so blinkFrame2 flips between 0 and 1 every 11 ticks.
      if (this.animCounter > 10) {
         this.animCounter = 0;
         ++this.blinkFrame2;
         if (this.blinkFrame2 > 1) {
            this.blinkFrame2 = 0;
         }
      }

      // Matches are resolved only while nothing is swapping or falling. Each match pass bumps
      // comboCount3. It is reset only once the board settles with no slide or drop. At that point
      // a random event is spawned, but only if the chain had a match and no bonus or banner is up.
      if (!this.isSwapping() && !this.isFalling()) {
         if (this.findMatches()) {
            ++this.comboCount3;
            this.clearMatches();
            this.computeRoundScore();
         } else if (!this.updateFlash()) {
            if (this.health <= 0 || this.bonusActive) {
               this.destroyedA = true;
            } else {
               this.destroyedA = false;
            }

            // spawnRight runs each time idleCounter reaches 4, except during a tutorial step, a
            // pending bonus or blinking. The endless version has no such exceptions.
            if (this.idleCounter >= 4 && this.tutorialStep == 0 && !this.bonusPending && !this.blinking) {
               this.idleCounter = 0;
               this.spawnRight();
            }

            this.maybeStartEffect();
            if (!this.animateSlide() && !this.updateDrop()) {
               if (this.bonusA == 0 && this.bannerActive == 0 && this.bonusB == 0 && this.comboCount3 > 0) {
                  this.spawnRandomEvent();
               }

               this.comboCount3 = 0;
               this.chainCount = 0;
               this.clearCount = 0;
               ++this.idleTurns;
               this.handleInput();
            } else {
               this.idleTurns = 0;
            }

            if (this.clearPending && this.bannerActive == 0) {
               this.leftActive = false;
               this.rightActive = false;
               this.effectX = screenWidth / 2 - this.bonusImage.getWidth() / 10;
               this.effectY = 100;
               this.animOffset = 0;
               this.playSound(4);
               // bonusA2 is a percentage, so the payout is reward * bonusA2 / 100, truncated. For
               // example, a reward of 40 with bonusA2 150 adds 60. Index i here follows the reward
               // tables: hammer, torch, bomb, brick, monkey, lizard, mammoth.
               this.columnCounts[0] += this.game.hammerRewards[this.game.level - 1]
                       * this.bonusA2 / 100;
               this.columnCounts[1] += this.game.torchRewards[this.game.level - 1]
                       * this.bonusA2 / 100;
               this.columnCounts[2] += this.game.bombRewards[this.game.level - 1]
                       * this.bonusA2 / 100;
               this.columnCounts[3] += this.game.brickRewards[this.game.level - 1]
                       * this.bonusA2 / 100;
               this.columnCounts[4] += this.game.monkeyRewards[this.game.level - 1]
                       * this.bonusA2 / 100;
               this.columnCounts[5] += this.game.lizardRewards[this.game.level - 1]
                       * this.bonusA2 / 100;
               this.columnCounts[6] += this.game.mammothRewards[this.game.level - 1]
                       * this.bonusA2 / 100;
               this.screenState = 52;
            }

            if (this.destroyedA && this.bannerActive == 0) {
               this.leftActive = false;
               this.rightActive = false;
               this.dragX = screenWidth;
               this.dragY = screenHeight / 3;
               this.animOffset = 0;
               if (!this.bonusActive) {
                  // A lost round pays 75% of the win payout: reward * 75 * bonusA2 / 10000, e.g.
                  // 40 * 75 * 150 / 10000 = 45. When bonusActive is set, only counts 0 to 3 are
                  // zeroed, and 4 to 6 keep what they held.
                  this.columnCounts[0] += this.game.hammerRewards[this.game.level - 1]
                          * 75 * this.bonusA2 / 10000;
                  this.columnCounts[1] += this.game.torchRewards[this.game.level - 1]
                          * 75 * this.bonusA2 / 10000;
                  this.columnCounts[2] += this.game.bombRewards[this.game.level - 1]
                          * 75 * this.bonusA2 / 10000;
                  this.columnCounts[3] += this.game.brickRewards[this.game.level - 1]
                          * 75 * this.bonusA2 / 10000;
                  this.columnCounts[4] += this.game.monkeyRewards[this.game.level - 1]
                          * 75 * this.bonusA2 / 10000;
                  this.columnCounts[5] += this.game.lizardRewards[this.game.level - 1]
                          * 75 * this.bonusA2 / 10000;
                  this.columnCounts[6] += this.game.mammothRewards[this.game.level - 1]
                          * 75 * this.bonusA2 / 10000;
               } else {
                  this.columnCounts[0] = 0;
                  this.columnCounts[1] = 0;
                  this.columnCounts[2] = 0;
                  this.columnCounts[3] = 0;
               }

               this.playSound(5);
               this.screenState = 53;
            }
         }
      }

      // Both end branches wait for bannerActive == 0. Any other banner phase except 3 is moved to
      // phase 3, with blinkToggle reset.
      if ((this.clearPending || this.destroyedA) && this.bannerActive != 0 && this.bannerActive != 3) {
         this.blinkToggle = 0;
         this.bannerActive = 3;
      }

      this.updateLeft();
      this.updateFlight();
      this.updateRight();
      this.updateEffect();
      this.checkPopups();
   }

   private void updateEndless() {
      this.checkAutoTrigger();
      ++this.animCounter;
      if (this.animCounter > 10) {
         this.animCounter = 0;
         ++this.blinkFrame2;
         if (this.blinkFrame2 > 1) {
            this.blinkFrame2 = 0;
         }
      }

      if (!this.isSwapping() && !this.isFalling()) {
         if (this.findMatches()) {
            ++this.comboCount3;
            this.clearMatches();
            this.computeRoundScore();
         } else if (!this.updateFlash()) {
            if (this.health <= 0 || this.bonusActive) {
               this.destroyedA = true;
            } else {
               this.destroyedA = false;
            }

            if (this.idleCounter >= 4) {
               this.idleCounter = 0;
               this.spawnRight();
            }

            this.maybeStartEffect();
            if (!this.animateSlide() && !this.updateDrop()) {
               if (this.bonusA == 0 && this.bannerActive == 0 && this.bonusB == 0 && this.comboCount3 > 0) {
                  this.spawnRandomEvent();
               }

               this.comboCount3 = 0;
               this.chainCount = 0;
               this.clearCount = 0;
               ++this.idleTurns;
               this.handleInput();
            } else {
               this.idleTurns = 0;
            }

            if (this.destroyedA && this.bannerActive == 0) {
               this.leftActive = false;
               this.rightActive = false;
               this.dragX = screenWidth;
               this.dragY = screenHeight / 3;
               this.animOffset = 0;
               if (!this.bonusActive) {
                  // An endless loss pays 65%, e.g. 40 * 150 * 65 / 10000 = 39. When bonusActive is
                  // set, all seven counts are zeroed.
                  this.columnCounts[0] += this.game.hammerRewards[this.game.level - 1]
                          * this.bonusA2 * 65 / 10000;
                  this.columnCounts[1] += this.game.torchRewards[this.game.level - 1]
                          * this.bonusA2 * 65 / 10000;
                  this.columnCounts[2] += this.game.bombRewards[this.game.level - 1]
                          * this.bonusA2 * 65 / 10000;
                  this.columnCounts[3] += this.game.brickRewards[this.game.level - 1]
                          * this.bonusA2 * 65 / 10000;
                  this.columnCounts[4] += this.game.monkeyRewards[this.game.level - 1]
                          * this.bonusA2 * 65 / 10000;
                  this.columnCounts[5] += this.game.lizardRewards[this.game.level - 1]
                          * this.bonusA2 * 65 / 10000;
                  this.columnCounts[6] += this.game.mammothRewards[this.game.level - 1]
                          * this.bonusA2 * 65 / 10000;
               } else {
                  this.columnCounts[0] = 0;
                  this.columnCounts[1] = 0;
                  this.columnCounts[2] = 0;
                  this.columnCounts[3] = 0;
                  this.columnCounts[4] = 0;
                  this.columnCounts[5] = 0;
                  this.columnCounts[6] = 0;
               }

               this.playSound(5);
               this.screenState = 64;
            }
         }
      }

      if ((this.clearPending || this.destroyedA) && this.bannerActive != 0 && this.bannerActive != 3) {
         this.blinkToggle = 0;
         this.bannerActive = 3;
      }

      // Endless difficulty stays at 1 below 100 extraMoves and is extraMoves / 50 from then on, so
      // 100 gives 2 and 175 gives 3.
      if (this.extraMoves < 100) {
         this.difficulty2 = 1;
      } else {
         this.difficulty2 = this.extraMoves / 50;
      }

      this.updateLeft();
      this.updateFlight();
      this.updateRight();
      this.updateEffect();
      this.checkPopups();
   }
}
