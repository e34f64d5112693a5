import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * A Canvas that holds the game and menu state and persists it to two RMS stores, "gamedata" and
 * "option", each in record 1.
 */
public final class GameCanvas
  extends Canvas
  implements Runnable
{
  public static boolean paused = false;
  public static int lineHeight = 17;
  public int pendingKey = 0;
  public static int screenWidth = 176;
  public int hoverIndex = -1;
  public int selectedIndex = -1;
  public boolean dirty;
  public boolean dialogShown;
  public boolean active;
  public boolean dirty2;
  public boolean animating2;
  public boolean confirmPending;
  public boolean hasBombItem;
  public int dialogScrollY = -10;
  public Image image;
  public boolean blinkPhase3 = false;
  public int dialogPhase2 = 0;
  public int deckSize;
  public int bonusScores[] = { 0, 0, 0, 0, 0, 0, 0, 0 };
  public boolean confirmExit = false;
  public int menuIndex = 0;
  public boolean soundEnabled = true;
  public boolean saveEnabled = true;
  public int battleLock;
  public int animFrame;
  public int comboCount = 0;
  /**
   * The tables are 9x5, but the loops that persist and reset them cover only rows 0–7.
   */
  public int cellValues[][] = new int[9][5];
  public int cellLevels[][] = new int[9][5];
  public int cellTimers[][] = new int[9][5];
  public int cellCounts[][] = new int[9][5];
  public int bestScores[][] = new int[9][5];
  public String[] optionLabels = { "\u58f0\u97f3", "\u91cd\u7f6e\u5b58\u6863" };
  public String[] itemNames = { "\u91d1\u9524", "\u706b\u70ac", "\u70b8\u5f39", "\u53cc\u8272\u77f3\u7816",
      "\u987d\u76ae\u7334", "\u7eff\u8725\u8734", "\u731b\u72b8\u8c61" };
  public int soundLevel = 3;
  public boolean soundOn = true;
  public int comboCount2 = 0;
  public int screenState = -1;
  public int direction = 0;
  public int menuMode = 0;
  public int subState = 0;
  public int eventRoll = 0;
  public int animStep = 0;
  public AudioManager audioManager;
  public Vector messageQueue;
  public GameData game;
  public int frameTicks = 0;
  public boolean running;
  public int baseLevel = 0;
  public boolean musicOn = true;
  public boolean easyMode = true;
  public int chapter;
  
  /**
   * confirmExit is reused here as the combined "some upgrade is available" flag. Each check method
   * is called before its result is OR-ed in, so every check always runs even after one has
   * returned true.
   */
  public final boolean checkUpgrades()
  {
    this.confirmExit = false;
    boolean baseupgrade = false;
    // A base of 0 skips the base check, so baseupgrade stays false.
    if (this.game.base != 0) {
      baseupgrade = this.audioManager.checkBaseUpgrade(this.game.base, this.baseLevel);
    }
    System.out.println("hasUpgrade = " + this.confirmExit);
    System.out.println("baseupgrade = " + baseupgrade);
    
    boolean bronzePillar = this.audioManager.checkOrnament(this.game.ornament);
    this.confirmExit |= bronzePillar;
    System.out.println("Ormanent= " + bronzePillar);
    
    boolean upLevel = this.audioManager.checkPopLevel(this.bonusScores);
    this.confirmExit |= upLevel;
    System.out.println("UpgradePopLevel= " + upLevel);
    
    boolean chiefHead = this.audioManager.checkVillageHeadHouse(this.bonusScores);
    this.confirmExit |= chiefHead;
    System.out.println("VillageHeadHouse= " + chiefHead);
    
    boolean buildhouse = this.audioManager.checkBuildHouse(this.bonusScores);
    this.confirmExit |= buildhouse;
    System.out.println("Build House= " + buildhouse);
    
    boolean upgrade = this.audioManager.checkUpgrade(this.bonusScores);
    this.confirmExit |= upgrade;
    System.out.println("Upgrade= " + upgrade);
    
    boolean buildroad = this.audioManager.checkBuildRoad(this.bonusScores);
    this.confirmExit |= buildroad;
    System.out.println("BuildRoad= " + buildroad);
    
    boolean upgraderoad = this.audioManager.checkUpgradeRoad(this.bonusScores);
    this.confirmExit |= upgraderoad;
    System.out.println("upgradeRoad= " + upgraderoad);
    
    boolean chiefCloth = this.audioManager.checkVillageHeadCloth(this.bonusScores);
    this.confirmExit |= chiefCloth;
    System.out.println("VillageHeadCloth= " + chiefCloth);
    
    boolean bird = this.audioManager.checkBird(this.bonusScores);
    this.confirmExit |= bird;
    System.out.println("Bird= " + bird);
    
    System.out.println("Total = has:" + this.confirmExit + ",base:" + baseupgrade);
    // In chapter 17 the checks still run and the result is returned, but no story is queued and
    // nothing is saved.
    if (this.chapter != 17) {
      if (this.confirmExit)
      {
        // The first triggered upgrade uses chapter 8 and later ones use chapter 81. menuIndex
        // counts triggers, and that count is persisted by the save below.
        if (this.menuIndex == 0)
        {
          // chapter is assigned before loadStories at every call site. After loading, the list
          // cursor restarts at 0 and audioManager is pointed at the refreshed messageQueue.
          this.chapter = 8;
          loadStories();
          this.comboCount = 0;
          this.audioManager.messages = this.messageQueue;
          this.subState = 2;
        }
        else if (this.menuIndex > 0)
        {
          this.chapter = 81;
          loadStories();
          this.comboCount = 0;
          this.audioManager.messages = this.messageQueue;
          this.subState = 2;
        }
        this.menuIndex += 1;
        writeRecord("gamedata", serializeGame(), 1);
      }
      else if (baseupgrade)
      {
        this.audioManager.messages = null;
        this.chapter = 9;
        loadStories();
        this.comboCount = 0;
        this.audioManager.messages = this.messageQueue;
        this.subState = 2;
      }
    }
    return this.confirmExit;
  }
  
  private void resetGame()
  {
    // saveEnabled is not changed here. The reset path in the options menu sets it to true
    // afterwards.
    if (!this.saveEnabled) {
      this.saveEnabled = false;
    }
    this.audioManager.flags[0] = false;
    this.audioManager.flags[1] = false;
    this.audioManager.flags[2] = false;
    this.audioManager.flags[3] = false;
    this.audioManager.flags[4] = false;
    this.audioManager.flags[5] = false;
    this.audioManager.flags[6] = false;
    this.audioManager.flags[7] = false;
    this.audioManager.marks[0] = false;
    this.audioManager.marks[1] = false;
    this.audioManager.marks[2] = false;
    this.audioManager.marks[3] = false;
    this.audioManager.marks[4] = false;
    this.audioManager.marks[5] = false;
    this.audioManager.marks[6] = false;
    this.audioManager.marks[7] = false;
    this.audioManager.unlocked[0] = true;
    this.audioManager.unlocked[1] = false;
    this.audioManager.unlocked[2] = false;
    this.audioManager.levels[0] = 1;
    this.audioManager.levels[1] = 1;
    this.audioManager.levels[2] = 1;
    this.audioManager.levels[3] = 1;
    this.audioManager.levels[4] = 1;
    this.audioManager.ranks[0] = 1;
    this.audioManager.ranks[1] = 1;
    this.audioManager.ranks[2] = 1;
    this.audioManager.ranks[3] = 1;
    this.audioManager.ranks[4] = 1;
    this.audioManager.ranks[5] = 1;
    this.audioManager.ranks[6] = 1;
    this.audioManager.ranks[7] = 1;
    this.audioManager.count = 0;
    this.audioManager.options[0] = false;
    this.audioManager.options[1] = false;
    this.audioManager.options[2] = false;
    this.audioManager.amounts[0] = 0;
    this.audioManager.amounts[1] = 0;
    this.audioManager.amounts[2] = 0;
    this.audioManager.level = 1;
    this.audioManager.progress = 0;
    this.audioManager.stage = 1;
    for (int i = 0; i < this.bonusScores.length; i++) {
      this.bonusScores[i] = 0;
    }
    this.soundEnabled = true;
    this.menuIndex = 0;
    
    // Slot 0 starts at 0 and slots 1–9 start at -1.
    this.game.slots[0] = 0;
    this.game.slots[1] = -1;
    this.game.slots[2] = -1;
    this.game.slots[3] = -1;
    this.game.slots[4] = -1;
    this.game.slots[5] = -1;
    this.game.slots[6] = -1;
    this.game.slots[7] = -1;
    this.game.slots[8] = -1;
    this.game.slots[9] = -1;
    this.game.slotCounts[0] = 0;
    this.game.slotCounts[1] = 0;
    this.game.slotCounts[2] = 0;
    this.game.slotCounts[3] = 0;
    this.game.slotCounts[4] = 0;
    this.game.slotCounts[5] = 0;
    this.game.slotCounts[6] = 0;
    this.game.slotCounts[7] = 0;
    this.game.slotCounts[8] = 0;
    this.game.slotCounts[9] = 0;
    this.game.slotLevels[0] = 1;
    this.game.slotLevels[1] = 1;
    this.game.slotLevels[2] = 1;
    this.game.slotLevels[3] = 1;
    this.game.slotLevels[4] = 1;
    this.game.slotLevels[5] = 1;
    this.game.slotLevels[6] = 1;
    this.game.slotLevels[7] = 1;
    this.game.slotLevels[8] = 1;
    this.game.slotLevels[9] = 1;
    this.game.slotMarks[0] = false;
    this.game.slotMarks[1] = false;
    this.game.slotMarks[2] = false;
    this.game.slotMarks[3] = false;
    this.game.slotMarks[4] = false;
    this.game.slotMarks[5] = false;
    this.game.slotMarks[6] = false;
    this.game.slotMarks[7] = false;
    this.game.slotMarks[8] = false;
    this.game.slotMarks[9] = false;
    this.game.ornament = 0;
    // score tables are only wiped when a full reset was requested from the options
    if (this.blinkPhase3)
    {
      for (int i = 0; i < 8; i++) {
        for (int j = 0; j < 5; j++)
        {
          this.cellLevels[i][j] = 0;
          this.cellCounts[i][j] = 0;
          this.bestScores[i][j] = 0;
          this.cellValues[i][j] = 0;
          this.cellTimers[i][j] = 0;
        }
      }
      this.blinkPhase3 = false;
    }
    this.dirty = false;
    this.dialogShown = false;
    this.active = false;
    this.dirty2 = false;
    this.animating2 = false;
    this.confirmPending = false;
    this.hasBombItem = false;
    
    this.musicOn = true;
    this.easyMode = true;
  }

  /**
   * Writes the whole save in one fixed order, and loadGame reads it back in exactly the same
   * order. Inserting, removing or reordering any field breaks every existing "gamedata" record,
   * because the reader has no version or length markers to resync on.
   */
  public final byte[] serializeGame()
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    
    try
    {
      dos.writeBoolean(this.saveEnabled);
      for (int i = 0; i < this.audioManager.flags.length; i++) {
        dos.writeBoolean(this.audioManager.flags[i]);
      }
      for (int i = 0; i < this.audioManager.marks.length; i++) {
        dos.writeBoolean(this.audioManager.marks[i]);
      }
      for (int i = 0; i < this.audioManager.unlocked.length; i++) {
        dos.writeBoolean(this.audioManager.unlocked[i]);
      }
      for (int i = 0; i < this.audioManager.levels.length; i++) {
        dos.writeInt(this.audioManager.levels[i]);
      }
      for (int i = 0; i < this.audioManager.ranks.length; i++) {
        dos.writeInt(this.audioManager.ranks[i]);
      }
      dos.writeInt(this.audioManager.count);
      dos.writeBoolean(this.audioManager.options[0]);
      dos.writeBoolean(this.audioManager.options[1]);
      dos.writeBoolean(this.audioManager.options[2]);
      dos.writeInt(this.audioManager.amounts[0]);
      dos.writeInt(this.audioManager.amounts[1]);
      dos.writeInt(this.audioManager.amounts[2]);
      dos.writeInt(this.audioManager.level);
      dos.writeInt(this.audioManager.progress);
      dos.writeInt(this.audioManager.stage);
      for (int i = 0; i < this.bonusScores.length; i++) {
        dos.writeInt(this.bonusScores[i]);
      }
      dos.writeBoolean(this.soundEnabled);
      dos.writeInt(this.menuIndex);
      for (int i = 0; i < this.game.slots.length; i++) {
        dos.writeInt(this.game.slots[i]);
      }
      for (int i = 0; i < this.game.slotFlags.length; i++) {
        dos.writeBoolean(this.game.slotFlags[i]);
      }
      for (int i = 0; i < this.game.slotCounts.length; i++) {
        dos.writeInt(this.game.slotCounts[i]);
      }
      for (int i = 0; i < this.game.slotLevels.length; i++) {
        dos.writeInt(this.game.slotLevels[i]);
      }
      for (int i = 0; i < this.game.slotMarks.length; i++) {
        dos.writeBoolean(this.game.slotMarks[i]);
      }
      dos.writeInt(this.game.ornament);
      for (int i = 0; i < 8; i++) {
        for (int j = 0; j < 5; j++)
        {
          dos.writeInt(this.cellValues[i][j]);
          dos.writeInt(this.cellLevels[i][j]);
          dos.writeInt(this.bestScores[i][j]);
          dos.writeInt(this.cellTimers[i][j]);
          dos.writeInt(this.cellCounts[i][j]);
        }
      }
      dos.writeBoolean(this.dirty);
      dos.writeBoolean(this.dialogShown);
      dos.writeBoolean(this.active);
      dos.writeBoolean(this.dirty2);
      dos.writeBoolean(this.animating2);
      dos.writeBoolean(this.confirmPending);
      dos.writeBoolean(this.hasBombItem);
      
      dos.writeBoolean(this.musicOn);
      dos.writeBoolean(this.easyMode);
    }
    catch (Exception e) {}
    return baos.toByteArray();
  }
  
  /**
   * The "option" record is one int, one boolean and the same 8x5 score block as the game save: 4 +
   * 1 + 800 = 805 bytes. The score tables therefore live in both records.
   */
  private byte[] serializeOptions()
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try
    {
      dos.writeInt(this.soundLevel);
      dos.writeBoolean(this.soundOn);
      for (int i = 0; i < 8; i++) {
        for (int j = 0; j < 5; j++)
        {
          dos.writeInt(this.cellValues[i][j]);
          dos.writeInt(this.cellLevels[i][j]);
          dos.writeInt(this.bestScores[i][j]);
          dos.writeInt(this.cellTimers[i][j]);
          dos.writeInt(this.cellCounts[i][j]);
        }
      }
    }
    catch (Exception e) {}
    return baos.toByteArray();
  }
  
  /**
   * RMS record ids start at 1. setRecord throws for an id that was never added, so empty records
   * are appended until recordId exists. Every failure is swallowed, so the caller never learns
   * whether the write happened.
   */
  public static void writeRecord(String storeName, byte[] data, int recordId)
  {
    try
    {
      RecordStore rs = RecordStore.openRecordStore(storeName, true);
      // pad the store with empty records so that recordId exists
      while (rs.getNumRecords() < recordId) {
        rs.addRecord(null, 0, 0);
      }
      try
      {
        rs.setRecord(recordId, data, 0, data.length);
      }
      catch (Exception ex) {}
      rs.closeRecordStore();
    }
    catch (Exception e) {}
  }
  
  /**
   * Returns null when the store cannot be opened or the record is missing. Because the store is
   * opened with create=true, reading also creates an empty store if none exists.
   */
  private static byte[] readRecord(String storeName, int recordId)
  {
    byte[] result = null;
    try
    {
      RecordStore rs = RecordStore.openRecordStore(storeName, true);
      try
      {
        result = rs.getRecord(recordId);
      }
      catch (Exception ex) {}
      rs.closeRecordStore();
    }
    catch (Exception e) {}
    return result;
  }
  
  /**
   * On failure soundLevel and soundOn fall back to 3 and true. Score cells read before the failure
   * keep their new values, so a truncated record can leave the tables partly loaded.
   */
  private void loadOptions(byte[] data)
  {
    try
    {
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bais);
      this.soundLevel = dis.readInt();
      this.soundOn = dis.readBoolean();
      for (int i = 0; i < 8; i++) {
        for (int j = 0; j < 5; j++)
        {
          this.cellValues[i][j] = dis.readInt();
          this.cellLevels[i][j] = dis.readInt();
          this.bestScores[i][j] = dis.readInt();
          this.cellTimers[i][j] = dis.readInt();
          this.cellCounts[i][j] = dis.readInt();
        }
      }
    }
    catch (Exception e)
    {
      this.soundLevel = 3;
      this.soundOn = true;
    }
  }
  
  /**
   * Returns true only if every field was read. Any exception, including a null or short array,
   * calls resetGame and returns false. Fields read before the failure are overwritten by the
   * reset, except slotFlags, which resetGame leaves untouched.
   */
  private boolean loadGame(byte[] data)
  {
    try
    {
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bais);
      this.saveEnabled = dis.readBoolean();
      for (int i = 0; i < this.audioManager.flags.length; i++) {
        this.audioManager.flags[i] = dis.readBoolean();
      }
      for (int i = 0; i < this.audioManager.marks.length; i++) {
        this.audioManager.marks[i] = dis.readBoolean();
      }
      for (int i = 0; i < this.audioManager.unlocked.length; i++) {
        this.audioManager.unlocked[i] = dis.readBoolean();
      }
      for (int i = 0; i < this.audioManager.levels.length; i++) {
        this.audioManager.levels[i] = dis.readInt();
      }
      for (int i = 0; i < this.audioManager.ranks.length; i++) {
        this.audioManager.ranks[i] = dis.readInt();
      }
      this.audioManager.count = dis.readInt();
      this.audioManager.options[0] = dis.readBoolean();
      this.audioManager.options[1] = dis.readBoolean();
      this.audioManager.options[2] = dis.readBoolean();
      this.audioManager.amounts[0] = dis.readInt();
      this.audioManager.amounts[1] = dis.readInt();
      this.audioManager.amounts[2] = dis.readInt();
      this.audioManager.level = dis.readInt();
      this.audioManager.progress = dis.readInt();
      this.audioManager.stage = dis.readInt();
      for (int i = 0; i < this.bonusScores.length; i++) {
        this.bonusScores[i] = dis.readInt();
      }
      this.soundEnabled = dis.readBoolean();
      this.menuIndex = dis.readInt();
      for (int i = 0; i < this.game.slots.length; i++) {
        this.game.slots[i] = dis.readInt();
      }
      for (int i = 0; i < this.game.slotFlags.length; i++) {
        this.game.slotFlags[i] = dis.readBoolean();
      }
      for (int i = 0; i < this.game.slotCounts.length; i++) {
        this.game.slotCounts[i] = dis.readInt();
      }
      for (int i = 0; i < this.game.slotLevels.length; i++) {
        this.game.slotLevels[i] = dis.readInt();
      }
      for (int i = 0; i < this.game.slotMarks.length; i++) {
        this.game.slotMarks[i] = dis.readBoolean();
      }
      this.game.ornament = dis.readInt();
      // Only rows 0–7 of the 9x5 tables are stored, 40 cells of five ints each (200 ints, 800
      // bytes). Row 8 is never saved or restored. The per-cell order (value, level, best, timer,
      // count) must match serializeGame and serializeOptions.
      for (int i = 0; i < 8; i++) {
        for (int j = 0; j < 5; j++)
        {
          this.cellValues[i][j] = dis.readInt();
          this.cellLevels[i][j] = dis.readInt();
          this.bestScores[i][j] = dis.readInt();
          this.cellTimers[i][j] = dis.readInt();
          this.cellCounts[i][j] = dis.readInt();
        }
      }
      this.dirty = dis.readBoolean();
      this.dialogShown = dis.readBoolean();
      this.active = dis.readBoolean();
      this.dirty2 = dis.readBoolean();
      this.animating2 = dis.readBoolean();
      this.confirmPending = dis.readBoolean();
      this.hasBombItem = dis.readBoolean();
      
      this.musicOn = dis.readBoolean();
      this.easyMode = dis.readBoolean();
      return true;
    }
    catch (Exception e)
    {
      resetGame();
    }
    return false;
  }
  
  private void updateMainMenu()
  {
    // Each case groups a negative device code, the MIDP game action (UP=1, DOWN=6, LEFT=2,
    // RIGHT=5, FIRE=8) and the matching keypad digit ('2'=50, '8'=56, '4'=52, '6'=54, '5'=53).
    // Adding a binding means adding it to every menu.
    switch (this.pendingKey)
    {
    case -5: 
    case 8: 
    case 53: 
      this.frameTicks = 0;
      // comboCount2 is always set to the same image state that was just loaded.
      releaseImagesForState(5);
      loadImagesForState(58);
      this.screenState = 2;
      this.comboCount2 = 58;
      break;
    case -1: 
    case 1: 
    case 50: 
      // The main-menu cursor is clamped to 0..1 and does not wrap.
      if (this.battleLock > 0) {
        this.battleLock -= 1;
      }
      break;
    case -2: 
    case 6: 
    case 56: 
      if (this.battleLock < 1) {
        this.battleLock += 1;
      }
      break;
    case 100: 
      this.frameTicks = 0;
      loadImagesForState(5);
      this.screenState = 2;
      this.comboCount2 = 5;
      this.subState = 1;
    }
    // pendingKey is cleared after handling so that each key press acts only once.
    this.pendingKey = 0;
  }
  
  private void updateListMenu()
  {
    switch (this.pendingKey)
    {
    case -1: 
    case 1: 
    case 50: 
      this.comboCount -= 1;
      if (this.comboCount < 0) {
        this.comboCount = 0;
      }
      break;
    case -2: 
    case 6: 
    case 56: 
      System.out.println("in");
      this.comboCount += 1;
      // The cursor is clamped to [0, size - 1]. With an empty messageQueue this bound is -1, so
      // moving down sets comboCount to -1.
      if (this.comboCount > this.messageQueue.size() - 1) {
        this.comboCount = (this.messageQueue.size() - 1);
      }
      break;
    case 100: 
      this.animStep = 1;
      break;
    case -5: 
    case 8: 
    case 53: 
      // Confirm steps to the next message and finishes (animStep 1) only on the last one, which is
      // the same result as code 100.
      if (this.comboCount < this.messageQueue.size() - 1) {
        this.comboCount += 1;
      } else {
        this.animStep = 1;
      }
    }
    this.pendingKey = 0;
  }
  
  private void updateItemMenu()
  {
    switch (this.pendingKey)
    {
    case -1: 
    case 1: 
    case 50: 
      // The item cursor wraps over 0..itemNames.length - 1 (0..6). Up and left move back, and down
      // and right move forward.
      if (this.animFrame > 0) {
        this.animFrame -= 1;
      } else {
        this.animFrame = (this.itemNames.length - 1);
      }
      break;
    case -2: 
    case 6: 
    case 56: 
      if (this.animFrame < this.itemNames.length - 1) {
        this.animFrame += 1;
      } else {
        this.animFrame = 0;
      }
      break;
    case -3: 
    case 2: 
    case 52: 
      if (this.animFrame > 0) {
        this.animFrame -= 1;
      } else {
        this.animFrame = (this.itemNames.length - 1);
      }
      break;
    case -4: 
    case 5: 
    case 54: 
      if (this.animFrame < this.itemNames.length - 1) {
        this.animFrame += 1;
      } else {
        this.animFrame = 0;
      }
      break;
    case 100: 
      this.animStep = 0;
      break;
    case -5: 
    case 8: 
    case 53: 
      // Item index to chapter: 0→20, 1→26, 2→21, 3→22, 4→23, 5→24, 6→25. Index 1 is out of
      // sequence.
      switch (this.animFrame)
      {
      case 0: 
        System.out.println("Golden Hammer");
        
        this.chapter = 20;
        break;
      case 1: 
        System.out.println("Torch");
        
        this.chapter = 26;
        break;
      case 2: 
        System.out.println("Bomb");
        
        this.chapter = 21;
        break;
      case 3: 
        System.out.println("Two Color");
        
        this.chapter = 22;
        break;
      case 4: 
        System.out.println("Monkey");
        
        this.chapter = 23;
        break;
      case 5: 
        System.out.println("Lizard");
        
        this.chapter = 24;
        break;
      case 6: 
        System.out.println("Mammoth");
        
        this.chapter = 25;
      }
      loadStories();
      this.comboCount = 0;
      this.audioManager.messages = this.messageQueue;
      this.animStep = 2;
    }
    this.pendingKey = 0;
  }
  
  private void updateHouseMenu()
  {
    switch (this.pendingKey)
    {
    case -1: 
    case 1: 
    case 50: 
      // The house cursor wraps over three rows, 0..2.
      if (this.battleLock > 0) {
        this.battleLock -= 1;
      } else {
        this.battleLock = 2;
      }
      break;
    case -2: 
    case 6: 
    case 56: 
      if (this.battleLock < 2) {
        this.battleLock += 1;
      } else {
        this.battleLock = 0;
      }
      break;
    case -3: 
    case 2: 
    case 52: 
      if (this.battleLock > 0) {
        this.battleLock -= 1;
      } else {
        this.battleLock = 2;
      }
      break;
    case -4: 
    case 5: 
    case 54: 
      if (this.battleLock < 2) {
        this.battleLock += 1;
      } else {
        this.battleLock = 0;
      }
      break;
    case 100: 
      this.frameTicks = 0;
      loadImagesForState(5);
      this.screenState = 5;
      this.comboCount2 = 5;
      this.subState = 1;
      this.battleLock = 0;
      break;
    case -5: 
    case 8: 
    case 53: 
      switch (this.battleLock)
      {
      case 0: 
        loadImagesForState(8);
        this.frameTicks = 0;
        // The current screenState is kept in deckSize before it is replaced by state 8.
        this.deckSize = this.screenState;
        this.screenState = 8;
        this.comboCount2 = 8;
        
        // These branches return early, so each one clears pendingKey itself.
        this.pendingKey = 0;
        return;
      case 1: 
        this.frameTicks = 0;
        releaseImagesForState(1);
        loadImagesForState(65);
        this.screenState = 2;
        this.comboCount2 = 65;
        this.pendingKey = 0;
        return;
      case 2: 
        this.animStep = 1;
        this.animFrame = 0;
        System.out.println("Chief's house");
        
        this.pendingKey = 0;
        return;
      }
      this.pendingKey = 0;
      return;
    }
    this.pendingKey = 0;
  }
  
  private void updateOptionsMenu()
  {
    // eventRoll 0 is the full options list. eventRoll 2 is the same list without the reset row,
    // where the cursor bound length - 2 keeps it on row 0. eventRoll 1 is the reset prompt.
    if (this.eventRoll == 0) {
      switch (this.pendingKey)
      {
      case -1: 
      case 1: 
      case 50: 
        if (this.battleLock > 0) {
          this.battleLock -= 1;
        } else {
          this.battleLock = (this.optionLabels.length - 1);
        }
        break;
      case -2: 
      case 6: 
      case 56: 
        if (this.battleLock < this.optionLabels.length - 1) {
          this.battleLock += 1;
        } else {
          this.battleLock = 0;
        }
        break;
      case -4: 
      case 5: 
      case 54: 
        switch (this.battleLock)
        {
        case 0: 
          // The sound level wraps over 0..5 in both directions. hoverIndex is cleared before
          // applyAction runs.
          if (this.soundLevel < 5) {
            this.soundLevel += 1;
          } else {
            this.soundLevel = 0;
          }
          this.hoverIndex = -1;
          applyAction();
        }
        break;
      case -3: 
      case 2: 
      case 52: 
        switch (this.battleLock)
        {
        case 0: 
          if (this.soundLevel > 0) {
            this.soundLevel -= 1;
          } else {
            this.soundLevel = 5;
          }
          this.hoverIndex = -1;
          applyAction();
        }
        break;
      case 100: 
        // direction selects the screen to return to: -1 gives state 5 and 1 gives state 1. Any
        // other value stays on this screen, but the options are still saved.
        if (this.direction == -1)
        {
          this.frameTicks = 0;
          releaseImagesForState(7);
          this.screenState = 5;
          this.comboCount2 = 5;
          this.subState = 1;
        }
        else if (this.direction == 1)
        {
          this.frameTicks = 0;
          releaseImagesForState(7);
          this.screenState = 1;
          this.comboCount2 = 1;
          this.menuMode = 1;
        }
        this.battleLock = 0;
        writeRecord("option", serializeOptions(), 1);
        break;
      case -5: 
      case 8: 
      case 53: 
        switch (this.battleLock)
        {
        case 1: 
          // Marks the coming reset as a full one that also wipes the score tables, then opens the
          // yes/no prompt with the cursor on row 0.
          this.blinkPhase3 = true;
          this.eventRoll = 1;
          this.animFrame = 0;
        }
        break;
      }
    } else if (this.eventRoll == 2) {
      switch (this.pendingKey)
      {
      case -1: 
      case 1: 
      case 50: 
        if (this.battleLock > 0) {
          this.battleLock -= 1;
        } else {
          this.battleLock = (this.optionLabels.length - 2);
        }
        break;
      case -2: 
      case 6: 
      case 56: 
        if (this.battleLock < this.optionLabels.length - 2) {
          this.battleLock += 1;
        } else {
          this.battleLock = 0;
        }
        break;
      case -4: 
      case 5: 
      case 54: 
        switch (this.battleLock)
        {
        case 0: 
          if (this.soundLevel < 5) {
            this.soundLevel += 1;
          } else {
            this.soundLevel = 0;
          }
          this.hoverIndex = -1;
          applyAction();
        }
        break;
      case -3: 
      case 2: 
      case 52: 
        switch (this.battleLock)
        {
        case 0: 
          if (this.soundLevel > 0) {
            this.soundLevel -= 1;
          } else {
            this.soundLevel = 5;
          }
          this.hoverIndex = -1;
          applyAction();
        }
        break;
      case 100: 
        if (this.direction == -1)
        {
          this.frameTicks = 0;
          releaseImagesForState(7);
          this.screenState = 5;
          this.comboCount2 = 5;
          this.subState = 1;
        }
        else if (this.direction == 1)
        {
          this.frameTicks = 0;
          releaseImagesForState(7);
          this.screenState = 1;
          this.comboCount2 = 1;
          this.menuMode = 1;
        }
        this.battleLock = 0;
        writeRecord("option", serializeOptions(), 1);
        break;
      }
    } else if (this.eventRoll == 1) {
      // The prompt cursor is clamped to 0..1 and does not wrap, unlike the list cursors.
      switch (this.pendingKey)
      {
      case -1: 
      case 1: 
      case 50: 
        if (this.animFrame > 0) {
          this.animFrame -= 1;
        }
        break;
      case -2: 
      case 6: 
      case 56: 
        if (this.animFrame < 1) {
          this.animFrame += 1;
        }
        break;
      case -3: 
      case 2: 
      case 52: 
        if (this.animFrame > 0) {
          this.animFrame -= 1;
        }
        break;
      case -4: 
      case 5: 
      case 54: 
        if (this.animFrame < 1) {
          this.animFrame += 1;
        }
        break;
      case -5: 
      case 8: 
      case 53: 
        // Row 0 confirms the reset. The game record is rewritten at once, but the "option" record,
        // which also holds the score tables, is rewritten only when the menu is left with code
        // 100.
        switch (this.animFrame)
        {
        case 0: 
          this.eventRoll = 0;
          
          resetGame();
          
          this.saveEnabled = true;
          writeRecord("gamedata", serializeGame(), 1);
          break;
        case 1: 
          this.eventRoll = 0;
        }
        break;
      }
    }
    this.pendingKey = 0;
  }
}
