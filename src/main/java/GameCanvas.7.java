import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   public static boolean paused  = false;
   public static int lineHeight  = 17;
   public static int screenWidth = 176;
   public static int screenHeight = 220;
   public int hoverIndex = -1;
   public int selectedIndex  = -1;
   public Image background ;
   public int scrollOffset2  = 0;
   public int animTick2      = 0;
   public int[] bonusScores    = new int[] {0,0,0,0,0,0,0,0};
   private String[] helpLines ;
   public int cursorX, cursorY, boardLeft, battleLock, animFrame, comboCount = 0;
   public int[][] cellIds    = new int[9][5];
   public int[][] cellLevels = new int[9][5];
   public int[][] cellTimers = new int[9][5];
   public int[][] cellCounts = new int[9][5];
   public int[][] bestScores  = new int[9][5];
   public String menuTitles[] = new String[]{"当前状况","排行榜","村落现状" };
   public int screenState   = -1;
   public int  direction = 0;
   public Vector messageQueue;
   public GameData game ;
   public Image backdrop, hudImageA, bigDigits, arrowImage ;
   public int chapter;

   // Inserts a value into the descending table of the current stage, shifting the entries below it.
   private void insertRecent(final int score, final int index) {
         // Keeps the stage's table in descending order: the value goes into the first slot it
         // equals or beats, and the last entry falls off. A value below every entry leaves the
         // table unchanged.
         for (int i = 0; i < cellTimers[game.stage - 1].length; i++) {
            if (score >= cellTimers[game.stage - 1][i]) {
               if (score == cellTimers[game.stage - 1][i]) {
                  for (int j = cellTimers[game.stage - 1].length - 1; j > i + 2  ; j--) {
                     cellTimers[game.stage - 1][j] = cellTimers[game.stage - 1][j - 1];
                     cellCounts[game.stage - 1][j] = cellCounts[game.stage - 1][j - 1];
                  }
               } else {
                  for (int j = cellTimers[game.stage - 1].length - 1; j > i   ; j--) {
                     cellTimers[game.stage - 1][j] = cellTimers[game.stage - 1][j - 1];
                     cellCounts[game.stage - 1][j] = cellCounts[game.stage - 1][j - 1];
                  }
               }
               cellTimers[game.stage - 1][i] = score;
               cellCounts[game.stage - 1][i] = index;
               return;
            }
         }
   }

   // Inserts a value into the descending table of the current stage, shifting the entries below it.
   private void insertRank(final int score, final int index) {
      for (int i = 0; i < cellIds[game.stage - 1].length; i++) {
         if (score >= cellIds[game.stage - 1][i]) {
            if (score == cellIds[game.stage - 1][i]) {
               for (int j = cellIds[game.stage - 1].length - 1; j > i + 2  ; j--) {
                  cellIds[game.stage - 1][j] = cellIds[game.stage - 1][j - 1];
                  cellLevels[game.stage - 1][j] = cellLevels[game.stage - 1][j - 1];
               }
            } else {
               for (int j = cellIds[game.stage - 1].length - 1; j > i; j--) {
                  cellIds[game.stage - 1][j] = cellIds[game.stage - 1][j - 1];
                  cellLevels[game.stage - 1][j] = cellLevels[game.stage - 1][j - 1];
               }
            }
            cellIds[game.stage - 1][i] = score;
            cellLevels[game.stage - 1][i] = index;
            return;
         }
      }
   }

   /**
    * Same descending insertion as the stage tables, but on one row of bestScores chosen by
    * islandId, with no paired column.
    */
   private void insertBest(final int islandId, final int score) {
      for (int i = 0; i < bestScores[islandId].length; i++) {
         if (score >= bestScores[islandId][i]) {
            if (score == bestScores[islandId][i]) {
               for (int j = bestScores[islandId].length - 1; j > i + 2; j--) {
                  bestScores[islandId][j] = bestScores[islandId][j - 1];
               }
            } else {
               for (int j = bestScores[islandId].length - 1; j > i; j--) {
                  bestScores[islandId][j] = bestScores[islandId][j - 1];
               }
            }
            bestScores[islandId][i] = score;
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

   private void applyAction() {
      this.hoverIndex = -1;
      switch (this.screenState) {
      case 5:
      case 6:
      case 8:
      case 10:
      case 11:
      case 12:
      case 15:
      case 16:
               switchScreen(2);
          return;
      case 7:
      case 9:
                  // A direction of -1 goes to state 2 and 1 goes to state 0. Any other value
                  // leaves the screen as it is.
                  if (direction == -1) {
                     switchScreen(2);
                     return;
                  }
                  if (direction == 1) {
                     switchScreen(0);
                     return;
                  }
          break;
      case 4:
      case 1:
        switchScreen(0);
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
         switchScreen(3);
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
         int x = 0;
         // The last matching row wins. If no row matches the chapter, layout 0 is used.
         for (int i = 0; i < this.towerDefs.length; i++) {
            if (this.chapter == this.towerDefs[i][0]) {
               x = this.towerDefs[i][1];
            }
         }
         // pathDefs[x][0] is the page count, and pathDefs[x][k] is the first line of page k. For
         // example, {3, 0, 4, 9} over 12 lines gives pages of lines 0-3, 4-8 and 9-11, and the
         // last page runs to the end of helpLines.
         for (int j = 0; j < this.pathDefs[x][0]; j++) {
            String[] lines;
            if (this.cursorX < this.pathDefs[x][0]) {
               lines = new String[this.pathDefs[x][this.cursorX + 1] - this.pathDefs[x][(this.cursorX - 1) + 1]];
            } else {
               lines = new String[this.helpLines.length - this.pathDefs[x][(this.cursorX - 1) + 1]];
            }
            for (int i = 0; i < lines.length; i++) {
               lines[i] = this.helpLines[this.pathDefs[x][(this.cursorX - 1) + 1] + i];
            }
            final TextPage textPage = new TextPage(lines);
            this.messageQueue.addElement(textPage);
            this.cursorX++;
         }
      } catch (Exception ex) {
      }
   }

   private String[] readStrings(final String resName, final int length) {
      String[] array = null;
      try {
         DataInputStream dataInputStream = null;
         InputStream resourceAsStream = null;
         // The resource is an int count followed by that many UTF strings. On any failure the
         // array comes back null or only partly filled.
         dataInputStream = new DataInputStream(resourceAsStream = this.getClass().getResourceAsStream(resName));
         array = new String[dataInputStream.readInt()];
         for (int i = 0; i < array.length; i++) {
            array[i] = dataInputStream.readUTF();
         }
      } catch (Exception ex) {
      }
      return array;
   }

   private void tickBlink() {
      // animFrame cycles through 0 to 10. The page arrow sits at y 176 for frames 0-4 and at 177
      // for frames 5-10, so it bobs.
      if (++this.animFrame > 10) {
         this.animFrame = 0;
      }
   }

   private void paintStatus(final Graphics g) {
      g.setClip(0,0, screenWidth, screenHeight);
      g.setColor(0x000000);
      g.fillRect(0 , 0, screenWidth, screenHeight);

      drawBackground(g, screenHeight / 2 - this.backdrop.getHeight() / 2 );
      GameData.drawFrame(g, 12, 25, 166);
      drawTitle(g, 2,  screenWidth / 2, 35,17);
      g.setColor(0x000001);
      final TextPage textPage = (TextPage)this.messageQueue.elementAt(this.comboCount);
      // cursorY, boardLeft and battleLock are fields used as loop variables. After the loop,
      // battleLock holds the line count of the last page drawn, and paintMenu reads that value.
      for (this.cursorY = 60, this.boardLeft = 0, this.battleLock = textPage.lineCount(); this.boardLeft < this.battleLock; this.cursorY += lineHeight, ++this.boardLeft) {
         TextRenderer.drawText(g, textPage.line(this.boardLeft), screenWidth / 2, this.cursorY, 17);
         if (this.boardLeft == 0) {
         }
      }
      if (this.animFrame >= 0 && this.animFrame <= 4) {
         g.drawImage(this.arrowImage, 125, 176, 0);
      } else if (this.animFrame >= 5 && this.animFrame <= 10) {
         g.drawImage(this.arrowImage, 125, 177, 0);
      }
      drawPageIndicator(g, this.comboCount + 1 - 33, 7,28, 176);
   }

   private void paintRanking(final Graphics g)  {
      g.setClip(0,0, screenWidth, screenHeight);
      g.setColor(0x000000);
      g.fillRect(0 , 0, screenWidth, screenHeight);

      this.drawBackground(g, screenHeight / 2 - this.backdrop.getHeight() / 2);
      GameData.drawFrame(g, 12, 25, 166);
      drawTitle(g, 2,  screenWidth / 2, 35,17);
      g.setColor(0x000001);
      final TextPage textPage = (TextPage)this.messageQueue.elementAt(this.comboCount);
      for (this.cursorY = 60, this.boardLeft = 0, this.battleLock = textPage.lineCount(); this.boardLeft < this.battleLock; this.cursorY += lineHeight, ++this.boardLeft) {
         TextRenderer.drawText(g, textPage.line(this.boardLeft), screenWidth / 2, this.cursorY, 17);
         if (this.boardLeft == 0) {
         }
      }
      if (this.animFrame >= 0 && this.animFrame <= 4) {
         g.drawImage(this.arrowImage, 125, 176, 0);
      } else if (this.animFrame >= 5 && this.animFrame <= 10) {
         g.drawImage(this.arrowImage, 125, 177, 0);
      }
      drawPageIndicator(g, this.comboCount + 1, this.messageQueue.size(),28, 176);
   }

   private void paintNumber(final Graphics g, final int n, int x, final int y) {
      // Seven digits are drawn with leading zeros, and x moves before each one, so the first digit
      // sits at x + 12. For example, 1234 shows as 0001234, and higher digits of values from
      // 10,000,000 are dropped.
      for (int i = 1000000; i >= 1; i /= 10) {
         x += 12;
         this.paintBigDigit(g, x, y, n / i % 10, 36);
      }
   }

   // The digit strip holds 0-9 in two rows of five, followed by extra symbols (10, 11, 12).
   private void paintBigDigit(final Graphics g, int x, int y, final int n, final int n2) {
      // Flag bits follow the Graphics anchors: 0x20 (BOTTOM) lifts the glyph by one row, and 0x1
      // (HCENTER) moves it left by half a cell. 36 is BOTTOM|LEFT and 33 is BOTTOM|HCENTER.
      if ((n2 & 0x20) != 0x0) {
         y -= this.bigDigits.getHeight() / 2;
      }
      if ((n2 & 0x1) != 0x0) {
         x -= this.bigDigits.getWidth() / 14;
      }
      if (n == 10) {
         // One cell is width/7 by height/2. Symbol 10 spans columns 5-6 of row 0, 11 is column 5
         // of row 1, and 12 is column 6 of row 1.
         g.setClip(x, y, this.bigDigits.getWidth() / 7 * 2, this.bigDigits.getHeight() / 2);
         g.drawImage(this.bigDigits, x - this.bigDigits.getWidth() / 7 * 5, y, 0);
      } else if (n == 11) {
         g.setClip(x, y, this.bigDigits.getWidth() / 7 , this.bigDigits.getHeight() / 2);
         g.drawImage(this.bigDigits, x - this.bigDigits.getWidth() / 7 * 5, y - this.bigDigits.getHeight() / 2, 0);
      } else if (n == 12) {
         g.setClip(x, y, this.bigDigits.getWidth() / 7 , this.bigDigits.getHeight() / 2);
         g.drawImage(this.bigDigits, x - this.bigDigits.getWidth() / 7 * 6, y - this.bigDigits.getHeight() / 2, 0);
      } else {
         g.setClip(x, y, this.bigDigits.getWidth() / 7 , this.bigDigits.getHeight() / 2);
         // Digit n is column n % 5 of row n / 5. For example, 7 is column 2 of row 1.
         g.drawImage(this.bigDigits, x - this.bigDigits.getWidth()  / 7 * (n % 5), y - this.bigDigits.getHeight() / 2 * (n / 5), 0);
      }
      // The clip is reset to the full screen so later drawing is not cut to the last glyph cell.
      g.setClip(0,0, screenWidth, screenHeight);
   }

   private void paintSmallDigit(final Graphics g, int x, int y, final int n, final int n2) {
      if ((n2 & 0x20) != 0x0) {
         y -= this.hudImageA.getHeight() / 2;
      }
      if ((n2 & 0x1) != 0x0) {
         x -= this.hudImageA.getWidth()  / 12;
      }
      g.setClip(x, y, this.hudImageA.getWidth() / 6 , this.hudImageA.getHeight() / 2);
      // This strip is 6 columns by 2 rows, so n from 0 to 11 maps to column n % 6 of row n / 6.
      g.drawImage(this.hudImageA, x - this.hudImageA.getWidth()  / 6* (n % 6), y - this.hudImageA.getHeight() / 2 * (n / 6), 0);
      g.setClip(0,0, screenWidth, screenHeight);
   }

   private void paintScore(final Graphics g, final int n, int x, final int y) {
      // Only the last three digits are shown, followed by symbol 10.
      this.paintBigDigit(g, x += 0, y, n / 100 % 10, 36);
      this.paintBigDigit(g, x += 12, y, n / 10 % 10, 36);
      this.paintBigDigit(g, x += 12, y, n % 10, 36);
      this.paintBigDigit(g, x += 12, y, 10, 36);
   }

   // Draws a millisecond count as minutes and seconds.
   private void paintTime(final Graphics g, final int n, int x, final int y) {
      final int n2 = n / 1000;
      final int n3 = n2 / 60;
      final int n4 = n2 - n3 * 60;
      this.paintBigDigit(g, x, y, n3 / 10, 36);
      this.paintBigDigit(g, x += 12, y, n3 % 10, 36);
      x += 12;
      // Symbol 11 is drawn twice, 5 px apart vertically, to form the separator. For example,
      // 125000 ms shows as 02:05.
      this.paintBigDigit(g, x + 5, y - 5, 11, 33);
      this.paintBigDigit(g, x + 5, y, 11, 33);
      this.paintBigDigit(g, x += 8, y, n4 / 10, 36);
      this.paintBigDigit(g, x += 12, y, n4 % 10, 36);
   }

   private void paintMenu(final Graphics g) {
      g.setClip(0,0, screenWidth, screenHeight);
      g.setColor(0x000000);
      g.fillRect(0 , 0, screenWidth, screenHeight);
     final int n = screenHeight / 2 - this.backdrop.getHeight() / 2;
       drawBackground(g, n);
      GameData.drawFrame(g, 12, 50, 110);
      drawTitle(g, 0,  screenWidth / 2, 70,17);
      drawPanel( g,  80 + (this.battleLock  +1 ) * lineHeight);
       for (int i = 0; i < this.menuTitles.length; i++) {
         // Entry 0 of menuTitles is never drawn here.
         if(i != 0)  TextRenderer.drawText(g, this.menuTitles[i], screenWidth / 2, 80 + i * lineHeight, 17);
      }
   }

   private static void paintArrows(final Graphics g, final Image image, final int n, int n2) {
      // The strip's top half is drawn 18 px left of n and its bottom half 6 px right of n, both 2
      // px above n2.
      n2 -= 2;
      g.setClip(n - 18, n2, image.getWidth(), image.getHeight() / 2);
      g.drawImage(image, n - 18, n2, 0);
      g.setClip(n + 6, n2, image.getWidth(), image.getHeight() / 2);
      g.drawImage(image, n + 6, n2 - image.getHeight() / 2, 0);
      g.setClip(0,0, screenWidth, screenHeight);
   }

}
