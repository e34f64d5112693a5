import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas laid out for a 176 by 220 screen. The score screen below computes only some positions
 * from screenWidth and screenHeight; the rest (x 31, 34, 40, 94, 98, 136 and the fixed y rows) are
 * literal pixels, so changing the size re-centres only the computed items.
 */
public final class GameCanvas extends Canvas implements Runnable {
  /**
   * Static and non-final, so any class can change it; drawScoreScreen reads it again on every
   * call.
   */
  public static int screenHeight = 220;
  public static int screenWidth = 176;
  /**
   * Vertical step between the three header lines of the score screen: with the first baseline at
   * 63, the others land at 80 and 97.
   */
  public static int lineHeight = 17;
  /**
   * Blink counter for the score screen. drawScoreScreen advances it once per call and wraps it to
   * 0 after 10, so it cycles through 11 values and its speed follows the repaint rate.
   */
  public int animFrame;
  public static boolean paused = false;
  /**
   * Maps a row-0 cursorX to the value the score screen branches on. Entries 0 to 16 hold 2 *
   * cursorX, so 0..14 pick a "石塔探宝" table, 16..30 a "石塔对战" table, and the last three entries, 32,
   * 33 and 34, pick the three "无限" boards. With 19 entries, row-0 cursorX must stay in 0..18.
   */
  public int[] columnOffsets =
      {
          0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 33, 34
      };
  /**
   * Row-1 counterpart of columnOffsets: entry i is 2 * i + 1, so 1..15 pick a "石塔探宝" table and
   * 17..31 a "石塔对战" table. It has only 16 entries, and drawScoreScreen reads it only after
   * checking columnOffsets[cursorX] < 32, which holds just for cursorX 0..15.
   */
  public int[] oddOffsets =
      {1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21, 23, 25, 27, 29, 31};
  public int selectedIndex = -1;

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
  /**
   * Record tables with one row per tower index and one column per rank slot 0..4. This screen
   * reads rows 0..7, with slots 0..2 on the cursorY 0 page and 3..4 on the cursorY 1 page.
   * cellScores pairs with cellLevels under "石塔探宝", and cellTimers pairs with cellCounts under
   * "石塔对战".
   */
  public int[][] cellLevels = new int[9][5];
  public int[][] cellScores = new int[9][5];
  public int[][] cellTimers = new int[9][5];
  public int[][] cellCounts = new int[9][5];
  /**
   * This screen reads rows 0, 1 and 2 for the "3 列", "4 列" and "5 列" boards, five entries each,
   * shown top to bottom as ranks 1..5.
   */
  public int[][] bestScores = new int[9][5];

  public Image backdrop;
  public Image arrowImage;
  public Image buttonImage;

  // Record screen for the slot under the cursor: cursorY picks the row, cursorX the column.
  private void drawScoreScreen(Graphics screen) {
        // Resets the clip to the full screen before clearing, so a clip left by earlier drawing
        // cannot keep part of the old frame visible.
        screen.setClip(0, 0, screenWidth, screenHeight);
        screen.setColor(0);
        screen.fillRect(0, 0, screenWidth, screenHeight);
        // Centres the backdrop vertically. A backdrop 180 pixels tall gets y = 110 - 90 = 20; one
        // taller than 220 gets a negative y and is cropped at both edges.
        drawBackground(screen, screenHeight / 2 - backdrop.getHeight() / 2);
        GameData.drawBoardStrip(screen, 12, 15, 176);
        drawSpriteCell(screen,1, screenWidth / 2, 20, 17);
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
        screen.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(),
                  arrowImage.getHeight(), 5, 31, 55, 0);
        screen.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(),
                  arrowImage.getHeight(), 6, 136, 55, 0);
      }  else if (animFrame >= 6) {
        screen.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(),
                  arrowImage.getHeight(), 5, 32, 55, 0);
        screen.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(),
                  arrowImage.getHeight(), 6, 135, 55, 0);
      }
        // Rank labels 1..3 sit 30 pixels apart: 105 + 2 * 15 * k gives 105, 135 and 165.
        // paintArrows gets the button image 12 pixels higher, at 93, 123 and 153.
        if (cursorY == 0) {
        // The endless boards (values 32..34) skip this three-rank list and the bottom arrow,
        // because they draw their own five ranks further down.
        if (columnOffsets[cursorX] < 32) {
          for (int k = 0; k < 3; k++) {
                      drawRankNumber(screen,34, 105 + 2 * (15 * k), k + 1, 36);
                      paintArrows(screen,buttonImage,40, (105 + 2 * (15 * k)) - 12);
             }
          // The bottom arrow bobs 1 pixel, at y 176 on frames 0..4 and 177 on frames 5..10. That
          // split differs from the side arrows' 0..5 and 6..10. Its x is screenWidth / 2 - 8 = 80.
          if (animFrame >= 0 && animFrame <= 4) {
                      screen.drawImage(arrowImage, screenWidth / 2 - 8, 176, 0);
          } else if (animFrame >= 5 && animFrame <= 10) {
                      screen.drawImage(arrowImage, screenWidth / 2 - 8, 177, 0);
          }
        }
      } else {
          // Any cursorY other than 0 lands here. Rank labels 4 and 5 keep the same 30-pixel pitch
          // (y 105 and 135), holding the slots that do not fit on the cursorY 0 page.
          for (int l = 0; l < 2; l++) {
                    drawRankNumber(screen,34, 105 + 2 * (15 * l), l + 4, 36);
                    paintArrows(screen,buttonImage,40, (105 + 2 * (15 * l)) - 12);
                }
          // Same bob timing as the cursorY 0 page, but drawn with transform 3
          // (Sprite.TRANS_ROT180), so this arrow points the opposite way.
          if (animFrame >= 0 && animFrame <= 4) {
                    screen.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(),
                      arrowImage.getHeight(), 3, screenWidth / 2 - 8, 176, 0);
          } else if (animFrame >= 5 && animFrame <= 10) {
                    screen.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(),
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
                    TextRenderer.drawText(screen, "石塔探宝", screenWidth / 2, 63,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    // The StringBuffer chain turns towerTitles[n][0] into a String whatever its
                    // element type. A null entry prints as the text "null".
                    TextRenderer.drawText(screen, new StringBuffer().append("").append(towerTitles[0][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                             Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, "得分,时间", screenWidth / 2, 63 + 2 * lineHeight,Graphics.HCENTER | Graphics.BOTTOM);
                    // Each slot takes a 30-pixel band: the score from paintNumber at x 53
                    // (screenWidth / 2 - 35) and y 105, then the time from paintTime 15 pixels
                    // lower at 120. The next slot starts at 135.
                    paintNumber(screen,cellScores[0][0],(screenWidth/2) -35, 105);
                    paintTime(screen,cellLevels[0][0],94, 120);
                    paintNumber(screen,cellScores[0][1],(screenWidth/2) -35, 135);
                    paintTime(screen,cellLevels[0][1],94, 150);
                    paintNumber(screen,cellScores[0][2],(screenWidth/2) -35, 165);
                    paintTime(screen,cellLevels[0][2],94, 180);
              } else if (columnOffsets[cursorX] == 2) {
                    // Same layout as value 0, moved to tower index 1. Every branch through value
                    // 14 changes only this index.
                    TextRenderer.drawText(screen, "石塔探宝", screenWidth / 2, 63,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, new StringBuffer().append("").append(towerTitles[1][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, "得分,时间", screenWidth / 2, 63 + 2 * lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    paintNumber(screen,cellScores[1][0],(screenWidth/2) -35, 105);
                    paintTime(screen,cellLevels[1][0],94, 120);
                    paintNumber(screen,cellScores[1][1],(screenWidth/2) -35, 135);
                    paintTime(screen,cellLevels[1][1],94, 150);
                    paintNumber(screen,cellScores[1][2],(screenWidth/2) -35, 165);
                    paintTime(screen,cellLevels[1][2],94, 180);
            } else if (columnOffsets[cursorX] == 4) {
                    TextRenderer.drawText(screen, "石塔探宝", screenWidth / 2, 63,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, new StringBuffer().append("").append(towerTitles[2][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, "得分,时间", screenWidth / 2, 63 + 2 * lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    paintNumber(screen,cellScores[2][0],(screenWidth/2) -35, 105);
                    paintTime(screen,cellLevels[2][0],94, 120);
                    paintNumber(screen,cellScores[2][1],(screenWidth/2) -35, 135);
                    paintTime(screen,cellLevels[2][1],94, 150);
                    paintNumber(screen,cellScores[2][2],(screenWidth/2) -35, 165);
                    paintTime(screen,cellLevels[2][2],94, 180);
            } else if (columnOffsets[cursorX] == 6) {
                    TextRenderer.drawText(screen, "石塔探宝", screenWidth / 2, 63,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, new StringBuffer().append("").append(towerTitles[3][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, "得分,时间", screenWidth / 2, 63 + 2 * lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    paintNumber(screen,cellScores[3][0],(screenWidth/2) -35, 105);
                    paintTime(screen,cellLevels[3][0],94, 120);
                    paintNumber(screen,cellScores[3][1],(screenWidth/2) -35, 135);
                    paintTime(screen,cellLevels[3][1],94, 150);
                    paintNumber(screen,cellScores[3][2],(screenWidth/2) -35, 165);
                    paintTime(screen,cellLevels[3][2],94, 180);
            } else if (columnOffsets[cursorX] == 8) {
                    TextRenderer.drawText(screen, "石塔探宝", screenWidth / 2, 63,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, new StringBuffer().append("").append(towerTitles[4][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, "得分,时间", screenWidth / 2, 63 + 2 * lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    paintNumber(screen,cellScores[4][0],(screenWidth/2) -35, 105);
                    paintTime(screen,cellLevels[4][0],94, 120);
                    paintNumber(screen,cellScores[4][1],(screenWidth/2) -35, 135);
                    paintTime(screen,cellLevels[4][1],94, 150);
                    paintNumber(screen,cellScores[4][2],(screenWidth/2) -35, 165);
                    paintTime(screen,cellLevels[4][2],94, 180);
            } else if (columnOffsets[cursorX] == 10) {
                    TextRenderer.drawText(screen, "石塔探宝", screenWidth / 2, 63,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, new StringBuffer().append("").append(towerTitles[5][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, "得分,时间", screenWidth / 2, 63 + 2 * lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    paintNumber(screen,cellScores[5][0],(screenWidth/2) -35, 105);
                    paintTime(screen,cellLevels[5][0],94, 120);
                    paintNumber(screen,cellScores[5][1],(screenWidth/2) -35, 135);
                    paintTime(screen,cellLevels[5][1],94, 150);
                    paintNumber(screen,cellScores[5][2],(screenWidth/2) -35, 165);
                    paintTime(screen,cellLevels[5][2],94, 180);
            } else if (columnOffsets[cursorX] == 12) {
                    TextRenderer.drawText(screen, "石塔探宝", screenWidth / 2, 63,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, new StringBuffer().append("").append(towerTitles[6][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, "得分,时间", screenWidth / 2, 63 + 2 * lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    paintNumber(screen,cellScores[6][0],(screenWidth/2) -35, 105);
                    paintTime(screen,cellLevels[6][0],94, 120);
                    paintNumber(screen,cellScores[6][1],(screenWidth/2) -35, 135);
                    paintTime(screen,cellLevels[6][1],94, 150);
                    paintNumber(screen,cellScores[6][2],(screenWidth/2) -35, 165);
                    paintTime(screen,cellLevels[6][2],94, 180);
            } else if (columnOffsets[cursorX] == 14) {
                    TextRenderer.drawText(screen, "石塔探宝", screenWidth / 2, 63,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, new StringBuffer().append("").append(towerTitles[7][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, "得分,时间", screenWidth / 2, 63 + 2 * lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    paintNumber(screen,cellScores[7][0],(screenWidth/2) -35, 105);
                    paintTime(screen,cellLevels[7][0],94, 120);
                    paintNumber(screen,cellScores[7][1],(screenWidth/2) -35, 135);
                    paintTime(screen,cellLevels[7][1],94, 150);
                    paintNumber(screen,cellScores[7][2],(screenWidth/2) -35, 165);
                    paintTime(screen,cellLevels[7][2],94, 180);
            } else if (columnOffsets[cursorX] == 16) {
                    // Values 16..30 reuse tower indices 0..7 (tower = (value - 16) / 2) under
                    // "石塔对战". For example, cursorX 10 gives value 20 and tower 2. paintScore at x
                    // 98 draws cellTimers, and paintTime at x 94 draws cellCounts, on the same y
                    // pairs as above.
                    TextRenderer.drawText(screen, "石塔对战", screenWidth / 2, 63,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, new StringBuffer().append("").append(towerTitles[0][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, "剩余力量,时间", screenWidth / 2, 63 + 2 * lineHeight,
                             Graphics.HCENTER | Graphics.BOTTOM);
                    paintScore(screen,cellTimers[0][0],98, 105);
                    paintTime(screen,cellCounts[0][0],94, 120);
                    paintScore(screen,cellTimers[0][1],98, 135);
                    paintTime(screen,cellCounts[0][1],94, 150);
                    paintScore(screen,cellTimers[0][2],98, 165);
                    paintTime(screen,cellCounts[0][2],94, 180);
            } else if (columnOffsets[cursorX] == 18) {
                    TextRenderer.drawText(screen, "石塔对战", screenWidth / 2, 63,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, new StringBuffer().append("").append(towerTitles[1][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, "剩余力量,时间", screenWidth / 2, 63 + 2 * lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    paintScore(screen,cellTimers[1][0],98, 105);
                    paintTime(screen,cellCounts[1][0],94, 120);
                    paintScore(screen,cellTimers[1][1],98, 135);
                    paintTime(screen,cellCounts[1][1],94, 150);
                    paintScore(screen,cellTimers[1][2],98, 165);
                    paintTime(screen,cellCounts[1][2],94, 180);
            } else if (columnOffsets[cursorX] == 20) {
                    TextRenderer.drawText(screen, "石塔对战", screenWidth / 2, 63,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, new StringBuffer().append("").append(towerTitles[2][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, "剩余力量,时间", screenWidth / 2, 63 + 2 * lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    paintScore(screen,cellTimers[2][0],98, 105);
                    paintTime(screen,cellCounts[2][0],94, 120);
                    paintScore(screen,cellTimers[2][1],98, 135);
                    paintTime(screen,cellCounts[2][1],94, 150);
                    paintScore(screen,cellTimers[2][2],98, 165);
                    paintTime(screen,cellCounts[2][2],94, 180);
            } else if (columnOffsets[cursorX] == 22) {
                    TextRenderer.drawText(screen, "石塔对战", screenWidth / 2, 63,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, new StringBuffer().append("").append(towerTitles[3][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, "剩余力量,时间", screenWidth / 2, 63 + 2 * lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    paintScore(screen,cellTimers[3][0],98, 105);
                    paintTime(screen,cellCounts[3][0],94, 120);
                    paintScore(screen,cellTimers[3][1],98, 135);
                    paintTime(screen,cellCounts[3][1],94, 150);
                    paintScore(screen,cellTimers[3][2],98, 165);
                    paintTime(screen,cellCounts[3][2],94, 180);
            } else if (columnOffsets[cursorX] == 24) {
                    TextRenderer.drawText(screen, "石塔对战", screenWidth / 2, 63,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, new StringBuffer().append("").append(towerTitles[4][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, "剩余力量,时间", screenWidth / 2, 63 + 2 * lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    paintScore(screen,cellTimers[4][0],98, 105);
                    paintTime(screen,cellCounts[4][0],94, 120);
                    paintScore(screen,cellTimers[4][1],98, 135);
                    paintTime(screen,cellCounts[4][1],94, 150);
                    paintScore(screen,cellTimers[4][2],98, 165);
                    paintTime(screen,cellCounts[4][2],94, 180);
            } else if (columnOffsets[cursorX] == 26) {
                    TextRenderer.drawText(screen, "石塔对战", screenWidth / 2, 63,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, new StringBuffer().append("").append(towerTitles[5][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, "剩余力量,时间", screenWidth / 2, 63 + 2 * lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    paintScore(screen,cellTimers[5][0],98, 105);
                    paintTime(screen,cellCounts[5][0],94, 120);
                    paintScore(screen,cellTimers[5][1],98, 135);
                    paintTime(screen,cellCounts[5][1],94, 150);
                    paintScore(screen,cellTimers[5][2],98, 165);
                    paintTime(screen,cellCounts[5][2],94, 180);
            } else if (columnOffsets[cursorX] == 28) {
                    TextRenderer.drawText(screen, "石塔对战", screenWidth / 2, 63,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, new StringBuffer().append("").append(towerTitles[6][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, "剩余力量,时间", screenWidth / 2, 63 + 2 * lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    paintScore(screen,cellTimers[6][0],98, 105);
                    paintTime(screen,cellCounts[6][0],94, 120);
                    paintScore(screen,cellTimers[6][1],98, 135);
                    paintTime(screen,cellCounts[6][1],94, 150);
                    paintScore(screen,cellTimers[6][2],98, 165);
                    paintTime(screen,cellCounts[6][2],94, 180);
            } else if (columnOffsets[cursorX] == 30) {
                    TextRenderer.drawText(screen, "石塔对战", screenWidth / 2, 63,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, new StringBuffer().append("").append(towerTitles[7][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, "剩余力量,时间", screenWidth / 2, 63 + 2 * lineHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    paintScore(screen,cellTimers[7][0],98, 105);
                    paintTime(screen,cellCounts[7][0],94, 120);
                    paintScore(screen,cellTimers[7][1],98, 135);
                    paintTime(screen,cellCounts[7][1],94, 150);
                    paintScore(screen,cellTimers[7][2],98, 165);
                    paintTime(screen,cellCounts[7][2],94, 180);
            } else if (columnOffsets[cursorX] == 32) {
                    // Endless boards 32, 33 and 34 come from the last three columnOffsets entries
                    // (cursorX 16, 17 and 18) and read bestScores rows 0, 1 and 2.
                    TextRenderer.drawText(screen, "无限", screenWidth / 2, 63,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    // Five ranks 15 pixels apart, at y 110, 125, 140, 155 and 170. The button goes
                    // to 105 + 15 * i2 - 6, giving 99, 114 and so on, 11 pixels above each label
                    // instead of the 12 used on the tower pages.
                    for (int i2 = 0; i2 <= 4; i2++){
                        drawRankNumber(screen,34, 110+15*i2,i2 + 1, 36);
                        paintArrows(screen,buttonImage,40, (105+15*i2)-6);
                        }
                        TextRenderer.drawText(screen, "3 列" , (screenWidth/2),
                             63+lineHeight, Graphics.HCENTER | Graphics.BOTTOM); //3列
                        TextRenderer.drawText(screen, "得分" , (screenWidth/2),
                             63+2*lineHeight, Graphics.HCENTER | Graphics.BOTTOM);
                    // One score per rank and no time line, hence the 15-pixel pitch instead of 30.
                    // The x is screenWidth / 2 - 30 = 58.
                    for (int i3 = 0; i3 <= 4; i3++){
                        paintNumber(screen,bestScores[0][i3],(screenWidth/2)-30, 110+15*i3); //得分
                    }
            } else if (columnOffsets[cursorX] == 33) {
                    // Same layout as board 32, with heading "4 列" and bestScores row 1.
                    TextRenderer.drawText(screen, "无限", screenWidth / 2, 63,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    for (int i2 = 0; i2 <= 4; i2++){
                        drawRankNumber(screen,34, 110+15*i2,i2 + 1, 36);
                        paintArrows(screen,buttonImage,40, (105+15*i2)-6);
                    }
                    TextRenderer.drawText(screen, "4 列" , (screenWidth/2),
                              63+lineHeight, Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, "得分" , (screenWidth/2),
                              63+2*lineHeight, Graphics.HCENTER | Graphics.BOTTOM);
                    for (int i3 = 0; i3 <= 4; i3++){
                        paintNumber(screen,bestScores[1][i3],(screenWidth/2)-30, 110+15*i3);
                        }

            } else if (columnOffsets[cursorX] == 34) {
                    // Same layout as board 32, with heading "5 列" and bestScores row 2.
                    TextRenderer.drawText(screen, "无限", screenWidth / 2, 63,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    for (int i2 = 0; i2 <= 4; i2++){
                        drawRankNumber(screen,34, 110+15*i2,i2 + 1, 36);
                        paintArrows(screen,buttonImage,40, (105+15*i2)-6);
                    }
                    TextRenderer.drawText(screen, "5 列" , (screenWidth/2),
                              63+lineHeight, Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, "得分" , (screenWidth/2),
                             63+2*lineHeight, Graphics.HCENTER | Graphics.BOTTOM);
                    for (int i1 = 0; i1 <= 4; i1++) {
                        paintNumber(screen,bestScores[2][i1],(screenWidth/2)-30, 110+15*i1);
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
                    TextRenderer.drawText(screen, "石塔探宝", screenWidth / 2, 63,
                             Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, new StringBuffer().append("").append(towerTitles[0][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                             Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, "得分,时间", screenWidth / 2, 63 + 2 * lineHeight,
                             Graphics.HCENTER | Graphics.BOTTOM);
                    paintNumber(screen,cellScores[0][3],(screenWidth/2) -35, 105);
                    paintTime(screen,cellLevels[0][3],94, 120);
                    paintNumber(screen,cellScores[0][4],(screenWidth/2) -35, 135);
                    paintTime(screen,cellLevels[0][4],94, 150);
                } else if (oddOffsets[cursorX] == 3) {
                    TextRenderer.drawText(screen, "石塔探宝", screenWidth / 2, 63,
                          Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, new StringBuffer().append("").append(towerTitles[1][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                          Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, "得分,时间", screenWidth / 2, 63 + 2 * lineHeight,
                          Graphics.HCENTER | Graphics.BOTTOM);
                    paintNumber(screen,cellScores[1][3],(screenWidth/2) -35, 105);
                    paintTime(screen,cellLevels[1][3],94, 120);
                    paintNumber(screen,cellScores[1][4],(screenWidth/2) -35, 135);
                    paintTime(screen,cellLevels[1][4],94, 150);
                } else if (oddOffsets[cursorX] == 5) {
                    TextRenderer.drawText(screen, "石塔探宝", screenWidth / 2, 63,
                           Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, new StringBuffer().append("").append(towerTitles[2][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                          Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, "得分,时间", screenWidth / 2, 63 + 2 * lineHeight,
                          Graphics.HCENTER | Graphics.BOTTOM);
                    paintNumber(screen,cellScores[2][3],(screenWidth/2) -35, 105);
                    paintTime(screen,cellLevels[2][3],94, 120);
                    paintNumber(screen,cellScores[2][4],(screenWidth/2) -35, 135);
                    paintTime(screen,cellLevels[2][4],94, 150);
                } else if (oddOffsets[cursorX] == 7) {
                    TextRenderer.drawText(screen, "石塔探宝", screenWidth / 2, 63,
                           Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, new StringBuffer().append("").append(towerTitles[3][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                           Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, "得分,时间", screenWidth / 2, 63 + 2 * lineHeight,
                           Graphics.HCENTER | Graphics.BOTTOM);
                    paintNumber(screen,cellScores[3][3],(screenWidth/2) -35, 105);
                    paintTime(screen,cellLevels[3][3],94, 120);
                    paintNumber(screen,cellScores[3][4],(screenWidth/2) -35, 135);
                    paintTime(screen,cellLevels[3][4],94, 150);
                } else if (oddOffsets[cursorX] == 9) {
                    TextRenderer.drawText(screen, "石塔探宝", screenWidth / 2, 63,
                        Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, new StringBuffer().append("").append(towerTitles[4][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                        Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, "得分,时间", screenWidth / 2, 63 + 2 * lineHeight,
                        Graphics.HCENTER | Graphics.BOTTOM);
                    paintNumber(screen,cellScores[4][3],(screenWidth/2) -35, 105);
                    paintTime(screen,cellLevels[4][3],94, 120);
                    paintNumber(screen,cellScores[4][4],(screenWidth/2) -35, 135);
                    paintTime(screen,cellLevels[4][4],94, 150);
                } else if (oddOffsets[cursorX] == 11) {
                    TextRenderer.drawText(screen, "石塔探宝", screenWidth / 2, 63,
                        Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, new StringBuffer().append("").append(towerTitles[5][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                        Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, "得分,时间", screenWidth / 2, 63 + 2 * lineHeight,
                        Graphics.HCENTER | Graphics.BOTTOM);
                    paintNumber(screen,cellScores[5][3],(screenWidth/2) -35, 105);
                    paintTime(screen,cellLevels[5][3],94, 120);
                    paintNumber(screen,cellScores[5][4],(screenWidth/2) -35, 135);
                    paintTime(screen,cellLevels[5][4],94, 150);
                } else if (oddOffsets[cursorX] == 13) {
                    TextRenderer.drawText(screen, "石塔探宝", screenWidth / 2, 63,
                       Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, new StringBuffer().append("").append(towerTitles[6][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                       Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, "得分,时间", screenWidth / 2, 63 + 2 * lineHeight,
                       Graphics.HCENTER | Graphics.BOTTOM);
                    paintNumber(screen,cellScores[6][3],(screenWidth/2) -35, 105);
                    paintTime(screen,cellLevels[6][3],94, 120);
                    paintNumber(screen,cellScores[6][4],(screenWidth/2) -35, 135);
                    paintTime(screen,cellLevels[6][4],94, 150);
                } else if (oddOffsets[cursorX] == 15) {
                    TextRenderer.drawText(screen, "石塔探宝", screenWidth / 2, 63,
                      Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, new StringBuffer().append("").append(towerTitles[7][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                      Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, "得分,时间", screenWidth / 2, 63 + 2 * lineHeight,
                      Graphics.HCENTER | Graphics.BOTTOM);
                    paintNumber(screen,cellScores[7][3],(screenWidth/2) -35, 105);
                    paintTime(screen,cellLevels[7][3],94, 120);
                    paintNumber(screen,cellScores[7][4],(screenWidth/2) -35, 135);
                    paintTime(screen,cellLevels[7][4],94, 150);
                } else if (oddOffsets[cursorX] == 17) {
                    // Odd values 17..31 pick "石塔对战" tower (value - 17) / 2, which is cursorX - 8.
                    // They show cellTimers and cellCounts slots 3 and 4 on the same two bands.
                    TextRenderer.drawText(screen, "石塔对战", screenWidth / 2, 63,
                      Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, new StringBuffer().append("").append(towerTitles[0][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                      Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, "剩余力量,时间", screenWidth / 2, 63 + 2 * lineHeight,
                      Graphics.HCENTER | Graphics.BOTTOM);
                    paintScore(screen,cellTimers[0][3],98, 105);
                    paintTime(screen,cellCounts[0][3],94, 120);
                    paintScore(screen,cellTimers[0][4],98, 135);
                    paintTime(screen,cellCounts[0][4],94, 150);
                } else if (oddOffsets[cursorX] == 19) {
                    TextRenderer.drawText(screen, "石塔对战", screenWidth / 2, 63,
                       Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, new StringBuffer().append("").append(towerTitles[1][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                       Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, "剩余力量,时间", screenWidth / 2, 63 + 2 * lineHeight,
                       Graphics.HCENTER | Graphics.BOTTOM);
                    paintScore(screen,cellTimers[1][3],98, 105);
                    paintTime(screen,cellCounts[1][3],94, 120);
                    paintScore(screen,cellTimers[1][4],98, 135);
                    paintTime(screen,cellCounts[1][4],94, 150);
                } else if (oddOffsets[cursorX] == 21) {
                    TextRenderer.drawText(screen, "石塔对战", screenWidth / 2, 63,
                      Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, new StringBuffer().append("").append(towerTitles[2][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                      Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, "剩余力量,时间", screenWidth / 2, 63 + 2 * lineHeight,
                       Graphics.HCENTER | Graphics.BOTTOM);
                    paintScore(screen,cellTimers[2][3],98, 105);
                    paintTime(screen,cellCounts[2][3],94, 120);
                    paintScore(screen,cellTimers[2][4],98, 135);
                    paintTime(screen,cellCounts[2][4],94, 150);
                } else if (oddOffsets[cursorX] == 23){
                    TextRenderer.drawText(screen, "石塔对战", screenWidth / 2, 63,
                       Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, new StringBuffer().append("").append(towerTitles[3][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                       Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, "剩余力量,时间", screenWidth / 2, 63 + 2 * lineHeight,
                       Graphics.HCENTER | Graphics.BOTTOM);
                    paintScore(screen,cellTimers[3][3],98, 105);
                    paintTime(screen,cellCounts[3][3],94, 120);
                    paintScore(screen,cellTimers[3][4],98, 135);
                    paintTime(screen,cellCounts[3][4],94, 150);
                } else if (oddOffsets[cursorX] == 25) {
                    TextRenderer.drawText(screen, "石塔对战", screenWidth / 2, 63,
                      Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, new StringBuffer().append("").append(towerTitles[4][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                      Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, "剩余力量,时间", screenWidth / 2, 63 + 2 * lineHeight,
                      Graphics.HCENTER | Graphics.BOTTOM);
                    paintScore(screen,cellTimers[4][3],98, 105);
                    paintTime(screen,cellCounts[4][3],94, 120);
                    paintScore(screen,cellTimers[4][4],98, 135);
                    paintTime(screen,cellCounts[4][4],94, 150);
                } else if (oddOffsets[cursorX] == 27) {
                    TextRenderer.drawText(screen, "石塔对战", screenWidth / 2, 63,
                      Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, new StringBuffer().append("").append(towerTitles[5][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                      Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, "剩余力量,时间", screenWidth / 2, 63 + 2 * lineHeight,
                      Graphics.HCENTER | Graphics.BOTTOM);
                    paintScore(screen,cellTimers[5][3],98, 105);
                    paintTime(screen,cellCounts[5][3],94, 120);
                    paintScore(screen,cellTimers[5][4],98, 135);
                    paintTime(screen,cellCounts[5][4],94, 150);
                } else if (oddOffsets[cursorX] == 29) {
                    TextRenderer.drawText(screen, "石塔对战", screenWidth / 2, 63,
                      Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, new StringBuffer().append("").append(towerTitles[6][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                      Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, "剩余力量,时间", screenWidth / 2, 63 + 2 * lineHeight,
                      Graphics.HCENTER | Graphics.BOTTOM);
                    paintScore(screen,cellTimers[6][3],98, 105);
                    paintTime(screen,cellCounts[6][3],94, 120);
                    paintScore(screen,cellTimers[6][4],98, 135);
                    paintTime(screen,cellCounts[6][4],94, 150);
                } else if (oddOffsets[cursorX] == 31) {
                    TextRenderer.drawText(screen, "石塔对战", screenWidth / 2, 63,
                      Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, new StringBuffer().append("").append(towerTitles[7][0]).append("").toString(), screenWidth / 2, 63 + lineHeight,
                      Graphics.HCENTER | Graphics.BOTTOM);
                    TextRenderer.drawText(screen, "剩余力量,时间", screenWidth / 2, 63 + 2 * lineHeight,
                      Graphics.HCENTER | Graphics.BOTTOM);
                    paintScore(screen,cellTimers[7][3],98, 105);
                    paintTime(screen,cellCounts[7][3],94, 120);
                    paintScore(screen,cellTimers[7][4],98, 135);
                    paintTime(screen,cellCounts[7][4],94, 150);
                }
            }

        }
    }
}
