import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws the board, the tutorial overlay and the character-select menus, and turns each
 * pending key press into one step of the tutorial or menu state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    
    public static boolean paused = false;
    public static int lineHeight = 17;
    
    public int pendingKey = 0x0;
    public static int screenWidth = 176;
    public static int screenHeight = 220;
    public int selectedIndex = -1;
    public int scrollOffset2 = 0;
    public boolean needsRedraw = false;
    /**
     * Holds 2*i+1 for i = 0..15, so oddOffsets[7] is 15.
     */
    public int[] oddOffsets = {1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21, 23, 25, 27, 29, 31};
    public Image backgroundImage;
    public int[] bonusScores = {0, 0, 0, 0, 0, 0, 0, 0};
    public boolean confirmExit = false;
    public int menuIndex = 0;
    public int cursorX;
    public int boardLeft;
    public int battleLock;
    public int animFrame;
    public int confirmIndex;
    public String[] characterNames = {"选择人物", "贝嘉", "波卡", "鲁克"};
    public String captionTop;
    public int comboCount2 = 0;
    public int screenState = -1;
    public int direction = 0;
    public int animStep = 0;
    public GameData game;
    public Image backdrop;
    public Image bgImage1;
    public Image arrowIcon;
    public Image effectImage;
    public Image bottomBar;
    public int frameTicks = 0;
    public Tile[][] cells;
    public Tile leftPlayer;
    public Tile rightPlayer;
    public AnimatedSprite animator;
    public int columnCount = 4;
    public boolean leftActive;
    public boolean rightActive;
    public int activeColumn;
    public boolean actionConsumed;
    public boolean blinking;
    public int blinkPhase;
    public int effectX;
    public int effectY;
    public boolean clearPending;
    public boolean destroyedA;
    public int bulletCount;
    public int moveDirection;
    public int tutorialStep;
    public int dragX = 0;
    public int dragY = 0;
    public int bannerActive = 0;
    public int bonusA = 0;
    public int bonusB = 0;
    public int barY;
    public int barValue;
    public boolean paused2;
    public int flashTimer2 = 0;
    public int bonusD;
    public int stepCounter;
    public String[] dialogLines = null;
    public boolean dialogOpen;
    public int animFrame3 = 0;
    public int effectX2;
    public int effectY2;
    public int lastKey;
    public boolean easyMode = true;
    public int popupPageTotal;
    public boolean fullScreen;
    public int frameCount;
    public int lastChoice;
    public int confirmedChoice;
    public int fpsTimer;
    /**
     * Layout for popup.dat. Element 0 is the section count (8) and the rest are the start lines of
     * the sections, so section 1 covers lines 11 to 23.
     */
    public int[] menuLayout = {8, 0, 11, 24, 32, 41, 49, 65, 73};
    /**
     * Same layout for tutorial.dat: 6 sections, and the last one starts at line 104.
     */
    public int[] helpLayout = {6, 0, 32, 60, 64, 80, 104};

  /**
   * Draws the board shifted up 13 pixels. Every translate here is paired with an opposite one,
   * because Graphics.translate adds to the current origin and the next drawing would inherit any
   * leftover shift.
   */
  private void drawBoard(Graphics g) {

    int row;
    int col;
    g.setClip(0, 0, screenWidth, screenHeight);
    drawBackground(g, 0);
    g.translate(0, -13);
    // The clip is set again after the translate because the clip rectangle is given in the
    // translated coordinates.
    g.setClip(0, 0, screenWidth, screenHeight);

    for (row = 0; row < columnCount; row++)
      for (col = 0; col < Tile.perRow; col++)
      {
        cells[row][col].draw(g);
        // Only types 28 and 29 get a frame on top of the tile. Other types above 20 draw just the
        // tile.
        if (cells[row][col].type > 20)
          switch (cells[row][col].type - 20)
          {
          case 8:
            drawFrame(g, cells[row][col].x, cells[row][col].y, 2);
            break;

          case 9:
            drawFrame(g, cells[row][col].x, cells[row][col].y, 0);
            break;

          default:
            break;
          }
      }

    g.setClip(0, 0, screenWidth, screenHeight);
    // Anchor 20 is TOP|LEFT. The arrows sit 9 pixels left of the left player and 5 pixels past the
    // right edge of the right player's tile.
    g.drawImage(arrowIcon, leftPlayer.x - 9, 0, 20);
    g.drawImage(arrowIcon, leftPlayer.x - 9, 42, 20);
    g.drawImage(arrowIcon, rightPlayer.x + Tile.size + 5, 0, 20);
    g.drawImage(arrowIcon, rightPlayer.x + Tile.size + 5, 42, 20);
    // At most one side's tile is drawn. The left side wins when both flags are set.
    if (leftActive)
    {
        leftPlayer.draw(g);
    } else if (rightActive)
    {
      rightPlayer.draw(g);
    }
    drawBottomPanel(g);    
    animator.draw(g, leftPlayer.x - 32, rightPlayer.y - 7, 0, 1, 1, barY);
    animator.draw(g, rightPlayer.x + 14, rightPlayer.y - 7, 1, 0, 1, barValue);
    g.translate(dragX, dragY);
    drawBackdropClip(g, 7);
    g.translate(-dragX, -dragY);
    // The origin is restored before drawCounter, so the counter is drawn in screen coordinates.
    g.translate(0, 13);
    if(screenState == 62)
      drawCounter(g);
  }

  /**
   * Board variant used with blink and tutorial effects. Types 0, 2 and 3 are drawn only while
   * blinking is set and are skipped completely otherwise.
   */
  private void drawBoardWithEffects(Graphics g) {

    int row;
    int col;
    g.setClip(0, 0, screenWidth, screenHeight);
    drawBackground(g, 0);
    g.translate(0, -13);
    g.setClip(0, 0, screenWidth, screenHeight);

    for (row = 0; row < columnCount; row++)
      for (col = 0; col < Tile.perRow; col++)
      {
        if ((cells[row][col].type == 0 || cells[row][col].type == 2 || cells[row][col].type == 3) && blinking)
        {
          // The frame advances every second blink phase; for example, blinkPhase 5 shows frame 2.
          cells[row][col].frame = blinkPhase / 2;
          cells[row][col].draw(g);
          if(cells[row][col].state == 64)
            drawCellHighlight(g, row, col);
        } else
        if(cells[row][col].type != 0 && cells[row][col].type != 2 && cells[row][col].type != 3)
        {
          cells[row][col].draw(g);
          if(cells[row][col].type == 10)
          {
            drawFrame(g, cells[row][col].x + 3, cells[row][col].y + 3, 13);
            // When several type-10 cells exist, the scan runs row by row, so effectX and effectY
            // end up holding the last one.
            effectX = cells[row][col].x;
            effectY = cells[row][col].y;
          }
        }
        if(cells[row][col].type > 20)
          switch (cells[row][col].type - 20)
          {
          case 8:
            drawFrame(g, cells[row][col].x, cells[row][col].y, 2);
            break;

          case 9:
            drawFrame(g, cells[row][col].x, cells[row][col].y, 0);
            break;

          default:
            break;
          }
      }

    g.setClip(0, 0, screenWidth, screenHeight);
    g.drawImage(arrowIcon, leftPlayer.x - 9, 0, 20);
    g.drawImage(arrowIcon, leftPlayer.x - 9, 42, 20);
    g.drawImage(arrowIcon, rightPlayer.x + Tile.size + 5, 0, 20);
    g.drawImage(arrowIcon, rightPlayer.x + Tile.size + 5, 42, 20);
    if (leftActive)
    {
        leftPlayer.draw(g);
        if(leftPlayer.type == 10)
            drawFrame(g, leftPlayer.x + 3, leftPlayer.y + 3, 13);
    } else 
    	if (rightActive)
    {
        rightPlayer.draw(g);	
        if(rightPlayer.type == 10)
          drawFrame(g, rightPlayer.x + 3, rightPlayer.y + 3, 13);
    }
    
    drawBoardOverlay(g);
    drawBottomPanel(g);
    drawTopOverlay(g);
    // The origin returns to screen coordinates before the effects, so the tutorial pointers below
    // are placed in unshifted screen pixels.
    g.translate(0, 13);
    drawEffect(g);
    paintRight(g);
    paintLeft(g);    
    // Tutorial pointer drawn over the target cell
    switch (lastKey) {
    // In steps 1, 3 and 6 the pointer is hidden once fullScreen is set, which happens when the
    // player reaches the target column.
    case 1:
        if (!fullScreen) {
            g.translate(effectX2, effectY2);
            g.setClip(0, 0, 24, 24);
            // effectImage is a horizontal strip of 24x24 frames. Offsetting by -animFrame3*24
            // under a 24x24 clip shows only one frame; for example, animFrame3 2 shows pixels 48
            // to 71.
            g.drawImage(effectImage, 0 - animFrame3 * 24, 0, 20);
            g.translate(-effectX2, -effectY2);
        }
      break;
    case 3:
      if (!fullScreen) {
          g.translate(effectX2, effectY2);
          g.setClip(0, 0, 24, 24);
          g.drawImage(effectImage, 0 - animFrame3 * 24, 0, 20);
          g.translate(-effectX2, -effectY2);
      }
      break;
    case 6:
        if (!fullScreen) {
            g.translate(effectX2, effectY2);
            g.setClip(0, 0, 24, 24);
            g.drawImage(effectImage, 0 - animFrame3 * 24, 0, 20);
            g.translate(-effectX2, -effectY2);
        }
      break;
    case 8:
    case 9:
    case 10:
    case 12:
    case 15:
    case 20:
        g.translate(effectX2, effectY2);
        g.setClip(0, 0, 24, 24);
        g.drawImage(effectImage, 0 - animFrame3 * 24, 0, 20);
        g.translate(-effectX2, -effectY2);
      break;
    // Step 18 points at a 2x2 block of cells, so the same frame is drawn at four 24-pixel offsets.
    case 18:
        g.translate(effectX2, effectY2);
        g.setClip(0, 0, 24, 24);
        g.drawImage(effectImage, 0 - animFrame3 * 24, 0, 20);
        g.translate(-effectX2, -effectY2);
        g.translate(effectX2 + 24, effectY2);
        g.setClip(0, 0, 24, 24);
        g.drawImage(effectImage, 0 - animFrame3 * 24, 0, 20);
        g.translate(-(effectX2 + 24), -effectY2);
        g.translate(effectX2, effectY2 + 24);
        g.setClip(0, 0, 24, 24);
        g.drawImage(effectImage, 0 - animFrame3 * 24, 0, 20);
        g.translate(-effectX2, -(effectY2 + 24));
        g.translate(effectX2 + 24, effectY2 + 24);
        g.setClip(0, 0, 24, 24);
        g.drawImage(effectImage, 0 - animFrame3 * 24, 0, 20);
        g.translate(-(effectX2 + 24), -(effectY2 + 24));
      break;
    default:
      break;
    }
    if(screenState == 63)
      drawCounter(g);
    // The clip is reset because the pointer code leaves it at 24x24, which would crop the bottom
    // bar. Anchor 36 is BOTTOM|LEFT.
    g.setClip(0, 0, screenWidth, screenHeight);
    g.drawImage(bottomBar, screenWidth - 18, screenHeight, 36);
  }
    
  // Returns one section of a script file; a layout array holds the section
  // count followed by the start line of each section.
  private String[] loadScript(String name, int section)
  {
    String[] sectionLines = null;
    String[] result = null;
    String fileName = new StringBuffer().append(name).append(".dat").toString();
    String[] allLines = readStrings(fileName, section);
    // Only popup.dat and tutorial.dat are sliced. Any other name returns null.
    if (fileName.equals("/popup.dat"))
    {
      // A section that is not the last one ends where the next one starts. The last section runs
      // to the end of the file.
      if (section + 1 < this.menuLayout[0])
        sectionLines = new String[this.menuLayout[(section + 2)] - this.menuLayout[(section + 1)]];
      else
        sectionLines = new String[allLines.length - this.menuLayout[(this.menuLayout.length - 1)]];
      result = sectionLines;
      for (int i = 0; i < result.length; i++)
        result[i] = allLines[(i + this.menuLayout[(section + 1)])];
    }
    if (fileName.equals("/tutorial.dat"))
    {
      if (section + 1 < this.helpLayout[0])
        sectionLines = new String[this.helpLayout[(section + 2)] - this.helpLayout[(section + 1)]];
      else
        sectionLines = new String[allLines.length - this.helpLayout[(this.helpLayout.length - 1)]];
      result = sectionLines;
      for (int j = 0; j < result.length; j++)
        result[j] = allLines[(j + this.helpLayout[(section + 1)])];
    }
    return result;
  }
  
  /**
   * lastKey acts as the tutorial step number. actionConsumed lets a single press advance at most
   * one step, and no input counts while clearPending, destroyedA or paused2 is set.
   */
  private void updateTutorial()
  {
    // 53 is KEY_NUM5 and 8 is the FIRE game action, so either one confirms.
    if ((this.pendingKey == 53) || (this.pendingKey == 8))
    {
      if ((!this.actionConsumed) && (!this.clearPending) && (!this.destroyedA) && (!this.paused2))
      {
        switch (this.lastKey)
        {
        // Steps 1, 3 and 6 wait for the player to reach a given column (5, 7 or 6). tutorialStep
        // is set only the first time fullScreen turns on.
        case 1:
          if (this.activeColumn == 5)
          {
            if (!this.fullScreen)
              this.tutorialStep = 1;
            this.fullScreen = true;
          }
          else
          {
            this.stepCounter = 0;
            this.bonusD = 100;
            this.dialogLines = loadScript("/tutorial", 5);
            this.popupPageTotal = 1;
            this.dialogOpen = true;
            // Pressing confirm on the wrong column shows a one-page reminder. The current step is
            // saved in frameCount, and step 20 restores it.
            this.frameCount = this.lastKey;
            this.lastKey = 20;
          }
          break;
        case 0:
          // In dialog steps, stepCounter counts pages, and confirm moves on once the counter
          // reaches the step's page count.
          if (++this.stepCounter >= this.popupPageTotal)
          {
            this.stepCounter = 0;
            this.dialogOpen = false;
            this.effectX2 = (this.cells[0][5].x - 2);
            this.effectY2 = (this.cells[0][5].y - 16);
            this.fullScreen = false;
            this.lastKey = 1;
          }
          break;
        case 2:
          if (++this.stepCounter >= 7)
          {    
            this.stepCounter = 0;
            this.dialogOpen = false;
            this.effectX2 = (this.cells[0][7].x - 2);
            this.effectY2 = (this.cells[0][7].y - 16);
            this.fullScreen = false;
            this.lastKey = 3;
          }
          break;
        case 3:
          if (this.activeColumn == 7)
          {
            if (!this.fullScreen)
              this.tutorialStep = 1;
            this.fullScreen = true;
          }
          else
          {
            this.stepCounter = 0;
            this.bonusD = 100;
            this.dialogLines = loadScript("/tutorial", 5);
            this.popupPageTotal = 1;
            this.dialogOpen = true;
            this.frameCount = this.lastKey;
            this.lastKey = 20;
          }
          break;
        case 4:
          if (++this.stepCounter >= 1)
          {
            this.stepCounter = 0;
            this.dialogOpen = false;
            this.flashTimer2 = 1;
            this.fullScreen = false;
            this.lastKey = 5;
          }
          break;
        case 6:
          if (this.activeColumn == 6)
          {
            if (!this.fullScreen)
              this.tutorialStep = 1;
            this.fullScreen = true;
          }
          else
          {
            this.stepCounter = 0;
            this.bonusD = 100;
            this.dialogLines = loadScript("/tutorial", 5);
            this.popupPageTotal = 1;
            this.dialogOpen = true;
            this.frameCount = this.lastKey;
            this.lastKey = 20;
          }
          break;
        case 7:
          // This ends the tutorial, and it must stay in step with the skip path under key 100:
          // save with easyMode off, then go to screen state 11.
          if (++this.stepCounter >= 4)
          {
            this.setPhase(2);
            this.animStep = 0;
            this.frameTicks = 0;
            this.releaseImagesForState(66);
            this.loadImagesForState(8);
            this.screenState = 11;
            this.comboCount2 = 11;
            this.easyMode = false;
            GameCanvas.writeRecord("gamedata", serializeGame(), 1);
            this.pendingKey = 0;
          }
          break;
        case 8:
          if (++this.stepCounter >= 1)
          {
            this.stepCounter = 0;
            this.bonusD = 100;
            this.dialogLines = loadScript("/tutorial", 5);
            this.popupPageTotal = 2;
            this.effectX2 = (this.cells[1][8].x - 2);
            this.effectY2 = (this.cells[1][8].y - 16);
            this.dialogOpen = true;
            this.lastKey = 9;
          }
          break;
        case 9:
          if (++this.stepCounter >= 2)
          {
            this.stepCounter = 0;
            this.bonusD = 100;
            this.dialogLines = loadScript("/tutorial", 6);
            this.popupPageTotal = 2;
            this.effectX2 = (this.cells[2][3].x - 2);
            this.effectY2 = (this.cells[2][3].y - 16);
            this.dialogOpen = true;
            this.lastKey = 10;
          }
          break;
        case 10:
          if (++this.stepCounter >= 2)
          {
            this.dialogOpen = false;
            this.spawnLeft();
            this.lastKey = 11;
          }
          break;
        case 12:
          if (++this.stepCounter >= 2)
          {
            this.dialogOpen = false;
            this.bonusA = 4;
            this.lastKey = 13;
          }
          break;
        case 15:
          if (++this.stepCounter >= 2)
          {
            this.dialogOpen = false;
            this.bonusB = 3;
            this.lastKey = 16;
          }
          break;
        case 18:
          if (++this.stepCounter >= 4)
          {
            this.dialogOpen = false;
            this.bannerActive = 3;
            this.lastKey = 19;
          }
          break;
        case 20:
          this.dialogOpen = false;
          this.fullScreen = false;
          this.lastKey = this.frameCount;
          break;
        default:
          break;
        }
        this.actionConsumed = true;
      }
      return;
    }
    // 50 is KEY_NUM2 and 1 is UP. In dialog steps this pages back, stopping at 0. Up is ignored
    // while activeColumn is 2.
    if (this.pendingKey == 50 || (this.pendingKey == 1))
    {
      if ((!this.actionConsumed) && (this.activeColumn != 2) && (!this.clearPending) && (!this.destroyedA) && (!this.paused2))
      {
        switch (this.lastKey)
        {
        case 0:
        case 2:
        case 4:
        case 7:
        case 8:
        case 9:
        case 10:
        case 12:
        case 15:
        case 18:
          if (--this.stepCounter < 0)
            this.stepCounter = 0;
          break;
        case 1:
        case 3:
        case 6:
          // In pointer steps, up or down starts a one-shot move instead (bulletCount 1,
          // moveDirection 0 for up and 1 for down).
          if (!this.fullScreen)
          {
            this.moveDirection = 0;
            this.bulletCount = 1;
            this.actionConsumed = true;
          }
          break;
        default:
          break;
        }
        this.actionConsumed = true;
      }
      return;
    }
    if ((this.pendingKey == 56) || (this.pendingKey == 6))
    {
      if ((!this.actionConsumed) && (this.activeColumn != Tile.perRow - 1) && (!this.clearPending) && (!this.destroyedA) && (!this.paused2))
      {
        switch (this.lastKey)
        {
        case 0:
        case 2:
        case 4:
        case 7:
        case 8:
        case 9:
        case 10:
        case 12:
        case 15:
        case 18:
          // Paging forward stops at the last page; for example, popupPageTotal 2 keeps stepCounter
          // at 1 or below.
          if (++this.stepCounter > this.popupPageTotal - 1)
            this.stepCounter = (this.popupPageTotal - 1);
          break;
        case 1:
        case 3:
        case 6:
          if (!this.fullScreen)
          {
            this.moveDirection = 1;
            this.bulletCount = 1;
            this.actionConsumed = true;
          }
          break;
        default:
          break;
        }
        this.actionConsumed = true;
      }
      return;
    }
    // Key 100 skips the tutorial in the same way as finishing step 7.
    if (this.pendingKey == 100)
    {
      if (!this.actionConsumed)
      {
        this.pendingKey = 0;
        this.setPhase(2);
        this.animStep = 0;
        this.frameTicks = 0;
        this.releaseImagesForState(66);
        this.loadImagesForState(8);
        this.screenState = 11;
        this.comboCount2 = 11;
        this.easyMode = false;
        GameCanvas.writeRecord("gamedata", serializeGame(), 1);
        this.actionConsumed = true;
      }
      return;
    }
  }

  /**
   * Moves the player 1 cursor (fpsTimer) through the characters, wrapping at both ends.
   * scrollOffset2 is the number of characters offered, either 2 or 3.
   */
  private void updateMenuSelection()
  {
    if (this.actionConsumed)
      return;
    if (this.game.hasThirdCharacter())
      this.scrollOffset2 = 3;
    else
      this.scrollOffset2 = 2;
    switch (this.pendingKey)
    {
    case 56:
    case 6:
      if (++this.fpsTimer > this.scrollOffset2 - 1)
        this.fpsTimer = 0;
      this.actionConsumed = true;
      break;
    case 1:
    case 50:
      if (--this.fpsTimer < 0)
        this.fpsTimer = (this.scrollOffset2 - 1);
      this.actionConsumed = true;
      break;
    case 53:
    case 8:
      // With two characters the game starts straight away. With three, player 2 picks next,
      // starting on a character other than player 1's.
      if (this.scrollOffset2 == 2)
      {
        this.lastChoice = this.fpsTimer;
        this.frameTicks = 0;
        this.screenState = 2;
        this.comboCount2 = 14;
        this.direction = 10;
        this.actionConsumed = true;
      }
      else
      {
        this.lastChoice = this.fpsTimer;
        if (this.lastChoice == 0)
          this.fpsTimer = 1;
        else
          this.fpsTimer = 0;
        this.screenState = 75;
        this.actionConsumed = true;
      }
      break;
    case 100:
      this.cursorX = 0;
      this.frameTicks = 0;
      this.screenState = 10;
      this.actionConsumed = true;
      break;
    default:
      break;
    }
    // Cleared even when the key matched nothing, so unhandled keys are dropped rather than queued.
    this.pendingKey = 0;
  }
  
  /**
   * Player 2 selection. The cursor never rests on lastChoice. For example, with three characters
   * and lastChoice 1, pressing down from 0 lands on 2.
   */
  private void updateConfirmSelection()
  {
    if (this.actionConsumed)
      return;
    if (this.game.hasThirdCharacter())
      this.scrollOffset2 = 3;
    else
      this.scrollOffset2 = 2;
    switch (this.pendingKey)
    {
    case -2:
    case 56:
    case 6:
      if (++this.fpsTimer > this.scrollOffset2 - 1)
        this.fpsTimer = 0;
      // skip the character already taken by player 1
      if (this.fpsTimer == this.lastChoice)
      {
        ++this.fpsTimer;
        if (this.fpsTimer > this.scrollOffset2 - 1)
          this.fpsTimer = 0;
      }
      this.actionConsumed = true;
      break;
    case -1:
    case 50:
    case 1:
      if (--this.fpsTimer < 0)
        this.fpsTimer = (this.scrollOffset2 - 1);
      if (this.fpsTimer == this.lastChoice)
      {
        --this.fpsTimer;
        if (this.fpsTimer < 0)
          this.fpsTimer = (this.scrollOffset2 - 1);
      }
      this.actionConsumed = true;
      break;
    case 53:
    case 8:
      this.confirmedChoice = this.fpsTimer;
      // Confirm is accepted only when the choice differs from player 1's.
      if (this.lastChoice != this.confirmedChoice)
      {
        this.frameTicks = 0;
        this.screenState = 2;
        this.comboCount2 = 14;
        this.direction = 10;
        this.actionConsumed = true;
      }
      break;
    case 100:
      // Going back puts the cursor on player 1's choice and returns to state 74.
      this.fpsTimer = this.lastChoice;
      this.screenState = 74;
      this.actionConsumed = true;
      break;
    default:
      break;
    }
    this.pendingKey = 0;
  }
    
    /**
     * Rows are 40 pixels apart starting at y 58, so the highlight for index 2 is at y 138. The
     * panel is 166 pixels high for three characters and 140 for two.
     */
    private void drawMenu(Graphics g, int highlighted) {
        if(this.game.hasThirdCharacter()) {
            this.scrollOffset2 = 3;
        } else {
            this.scrollOffset2 = 2;
        }

        this.drawBackground(g, screenHeight / 2 - this.backdrop.getHeight() / 2);
        if(this.scrollOffset2 == 3) {
            GameData.drawPanel(g, 12, 25, 166);
        } else {
            GameData.drawPanel(g, 12, 25, 140);
        }

        switch(highlighted) {
        case 0:
            g.setColor(232, 206, 170);
            g.fillRect(30, 58, 116, 35);
            GameData.drawPortrait(g, 0, 40, 63);
            break;
        case 1:
            g.setColor(232, 206, 170);
            g.fillRect(30, 98, 116, 35);
            GameData.drawPortrait(g, 1, 40, 103);
            break;
        case 2:
            g.setColor(232, 206, 170);
            g.fillRect(30, 138, 116, 35);
            if(this.scrollOffset2 == 3) {
                GameData.drawPortrait(g, 2, 40, 143);
            }
            break;
        default:
            break;
        }

        // States 74 and 15 show the player 1 title, and 75 and 16 show the player 2 title. Any
        // other state shows characterNames[0].
        if(this.screenState != 74 && this.screenState != 15) {
            if(this.screenState != 75 && this.screenState != 16) {
                TextRenderer.drawString(g, "" + this.characterNames[0], screenWidth / 2, 40, 17);
            } else {
                TextRenderer.drawString(g, "玩家2选择人物", screenWidth / 2, 40, 17);
                // mark the character player 1 already picked
                g.setColor(234, 105, 162);
                // State 75 marks player 1's pick from lastChoice; state 16 uses battleLock
                // instead.
                if(this.screenState == 75) {
                    g.fillRect(30, 58 + this.lastChoice * 40, 116, 35);
                } else {
                    g.fillRect(30, 58 + this.battleLock * 40, 116, 35);
                }
            }
        } else {
            TextRenderer.drawString(g, "玩家1选择人物", screenWidth / 2, 40, 17);
        }

        TextRenderer.drawString(g, "" + this.characterNames[1], screenWidth / 2, 73, 17);
        TextRenderer.drawString(g, "" + this.characterNames[2], screenWidth / 2, 113, 17);
        if(this.scrollOffset2 == 3) {
            TextRenderer.drawString(g, "" + this.characterNames[3], screenWidth / 2, 153, 17);
        }

        // Portraits are drawn again last so they appear above the highlight bars and the text.
        GameData.drawPortrait(g, 0, 40, 63);
        GameData.drawPortrait(g, 1, 40, 103);
        if(this.scrollOffset2 == 3) {
            GameData.drawPortrait(g, 2, 40, 143);
        }
    }
    
    /**
     * Draws "current/total" anchored TOP|LEFT at (x, y).
     */
    public final void drawFraction(Graphics g, int current, int total, int x, int y) {
        TextRenderer.drawString(g, "" + current + "/" + total, x, y, 20);
    }

} // end of GameCanvas
