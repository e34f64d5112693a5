/*
 * Tracks eight map slots, each empty or occupied and at level 1 or 2, plus a player phase and a
 * battle stage that advance when per-type battle counts reach rows of a threshold table. The
 * owning GameCanvas passes counts to checkForStageAdvance and updatePlayerPhase. triggerBattle and
 * levelUpSlot change slot state and set highlight flags, which drawSlots turns into shine
 * animations until resetFlags clears them. Images must be loaded through loadBackground,
 * loadSlotImages and loadBases before any drawing, and releaseImages drops them again.
 * setSlotEmpty writes into the tower map's state (canvas.game) rather than this class.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleView 
{
    // fields
    public GameCanvas canvas;
    /**
     * Top-left pixel positions of the slots, indexed by slot number minus one; drawSlots draws
     * each base 20 pixels below slotY.
     */
    public int slotX[] = { 7, 142, 43, 108, 7, 142, 43, 108 };
    public int slotY[] = { 120, 120, 40, 40, 70, 70, 150, 150 };
    /**
     * slotOccupied has eight entries and is reached through 1-based slot numbers in triggerBattle
     * and levelUpSlot.
     */
    public boolean slotOccupied[];
    public boolean slotLocked[];
    /**
     * Every slot starts at level 1; only levelUpSlot raises it to 2, and drawSlots picks the base
     * image from this value.
     */
    public int slotLevel[] = { 1, 1, 1, 1, 1, 1, 1, 1 };
    /**
     * Only updatePlayerPhase changes phase, from 1 to 2, after which that method returns false at
     * once.
     */
    public int phase = 1;
    public int battleStage = 0;// current battle stage, 0 to 3
    
    // rows 23-25 are the stage thresholds, row 26 the phase threshold
    public int scoreThresholds[][] = {
        {   0,   0,   0,  15,   0,   0,   0 },
        {   0,   0,   0,  40,   0,   0,   0 },
        {   0,   0,   0, 120,   0,   0,   0 },
        {   0,   0,   0, 270,   0,   0,   0 },
        {   0,   0,   0, 470,   0,   5,   5 },
        {  10,  10,  10,  10,   0,   0,   0 },
        {  60,  60,  60,  60,   5,   5,   0 },
        { 160, 160, 160, 160,  15,  15,   0 },
        { 410, 410, 410, 410,  25,  25,  50 },
        {  25,   0,   0,   0,   0,   0,   0 },
        {  75,   0,   0,   0,   0,   0,   0 },
        { 130,   0, 105,   0,   0,   0,   0 },
        { 195,   0, 120,   0,   0,   0,   0 },
        { 270, 120, 245, 120,   5,   0,   0 },
        { 355, 130, 280, 130,   0,   5,   0 },
        { 450, 260, 425, 260,  15,  10,  10 },
        { 555, 280, 480, 280,   5,  10,  20 },
        {   0,  60,   0,   0,   0,   0,   0 },
        {   0, 160,   0,   0,   0,   0,   0 },
        {   0, 310,   0,   0,   0,   0,   0 },
        {   0, 530, 190,   0,  30,  30,   0 },
        {   0, 750, 380,   0,  30,  30,  25 },
        {   0, 970, 570,   0,  30,  30,  75 },
        {   0,   0,   0,   0,   5,   0,   0 },
        {   0,   0,   0,   0,   5,  25,   0 },
        {   0,   0,   0,   0, 105, 125,   0 },
        { 999, 999, 999, 999,   0,   0,   0 },
        {   0,   0,   0,   0,   0,   0,   0 },
    };

    /**
     * Entry slot - 1 is the value that levelUpSlot's value must exceed, so slot 1 needs more than 5000
     * and slot 8 more than 12000; the caller supplies the unit.
     */
    public int thresholds[] =        // thresholds for upgrading slots
        { 5000, 6000, 7000, 8000, 9000, 10000, 11000, 12000 };
    /**
     * Both flag arrays have nine entries, though resetFlags and drawSlots only touch indices 0 to
     * 7.
     */
    public boolean justBeatBattle[] = new boolean[9];
    public boolean justLeveledSlot[] = new boolean[9];
    /**
     * Set true only by updatePlayerPhase when phase becomes 2, and cleared by resetFlags.
     */
    public boolean changed = false;
    /**
     * Holds ItemEntry objects; the sidebar methods cast elementAt(i), and any exception this
     * throws is swallowed by their catch blocks.
     */
    public Vector entries;

    public Image slotSprites[] = new Image[8];
    public Image emptySlot;
    public Image fullSlot;
    public Image background;
    public Image shine;

    /**
     * Scratch cursor shared by both sidebar methods; each call resets textY and lineIndex before
     * drawing.
     */
    public int textY;
    public int lineIndex;
    public int lineCount;
    /**
     * A single counter shared by every drawShine call, so each shine drawn in a paint advances it.
     */
    public int shineFrame = 0;

    // constructor
    public BattleView(GameCanvas owner) 
    {      
        canvas = owner;

        slotOccupied = new boolean[8];
        slotLocked = new boolean[8];
        
        for (int i = 0; i < slotOccupied.length; i++) 
        {
            slotOccupied[i] = false;
            slotLocked[i] = false;
        }
    }
    
    /**
     * Clears indices 0 to 7 of both flag arrays; the ninth entry of each is never reset here.
     */
    public final void resetFlags()
    {
        int i = 0;
        for (i = 0; i < justBeatBattle.length-1; i++)
        {
            justBeatBattle[i] = false;
            justLeveledSlot[i] = false;
        }
        changed = false;
    }
    
    /**
     * Advances battleStage through 1, 2 and 3 by comparing numBattles, which needs at least seven
     * entries, against rows 23, 24 and 25. Within a row, the first unmet nonzero column clears qualified
     * and ends the row, so every nonzero column must be met: row 23 tests only column 4 (5
     * battles), and row 24 columns 4 and 5 (5 and 25). The blocks run in order, so one call can
     * advance several stages. The result is true only when some column passed and one recorded
     * result is true.
     */
    public final boolean checkForStageAdvance(int numBattles[])
    {
        boolean qualified = false;
        boolean stages[] = { false, false, false, false, false };
        int stageCount = 0;
        
        if (battleStage == 0)
        {
            for (int i = 0; i <= 6; i++)
            {
                if (scoreThresholds[23][i] != 0) 
                {
                    if (numBattles[i] >= scoreThresholds[23][i]) 
                    {
                        qualified = true;
                        stageCount++;
                    } 
                    else { qualified = false; break; }
                }
            }
            if (qualified == true && stageCount != 0) battleStage = 1;
        }
        // qualified is recorded even when the stage block above was skipped, so a skipped stage repeats
        // the previous result.
        stages[0] = qualified;
        if (battleStage == 1)
        {
            for (int i = 0; i <= 6; i++)
            {
                if (scoreThresholds[24][i] != 0) 
                {
                    if (numBattles[i] >= scoreThresholds[24][i]) 
                    {
                        qualified = true;
                        stageCount++;
                    } 
                    else { qualified = false; break; }
                }
            }
            if (qualified == true && stageCount != 0) battleStage = 2;
        }
        stages[1] = qualified;
        if (battleStage == 2)
        {
            for (int i = 0; i <= 6; i++)
            {
                if (scoreThresholds[25][i] != 0) 
                {
                    if (numBattles[i] >= scoreThresholds[25][i]) 
                    {
                        qualified = true;
                        stageCount++;
                    } 
                    else { qualified = false; break; }
                }
            }
            if (qualified == true && stageCount != 0) battleStage = 3;
        }
        stages[2] = qualified;
        // Example: from stage 0 with numBattles[4] = 5 and numBattles[5] = 30, rows 23 and 24 pass
        // and battleStage ends at 2. Row 25 then fails (5 < 105 and 30 < 125), so stages is {true,
        // true, false}, stageCount is 3 and the result is true.
        if (stageCount == 0) return false;
        else if (stages[0] == true || stages[1] == true || stages[2] == true)
            return true;
        return false;
    }
    
    /**
     * Moves phase from 1 to 2 and sets changed once row 26 is met. As in checkForStageAdvance, an
     * unmet nonzero column ends the row with qualified false, so numBattles[0] to numBattles[3] must all
     * reach 999. Returns true only on the call that makes the switch.
     */
    public final boolean updatePlayerPhase(int numBattles[])
    {
        boolean qualified = false;
        boolean phases[] = { false, false, false, false, false };
        int phaseCount = 0;
        
        if (phase == 2) return false;

        for (int i = 0; i <= 6; i++)
        {
            if (scoreThresholds[26][i] != 0)
            {
                if (numBattles[i] >= scoreThresholds[26][i])
                {
                    qualified = true;
                    phaseCount++;
                }
                else { qualified = false; break; }
            }
        }
        
        if (qualified == true && phaseCount != 0) 
        {
            phase = 2;
            changed = true;
        }
        if (phaseCount == 0) return false;
        else return qualified;
    }
    
    /**
     * Does nothing unless toggle is true. Otherwise it zeroes towerStates[slot], sets inBattle[slot]
     * false and always increments towerWins, so clearing an already empty slot still counts.
     * slot indexes the tower map directly, not minus one, and when slot is 8 towerStates must hold
     * at least ten entries.
     */
    public final void setSlotEmpty(int slot, boolean toggle)
    {
        if (toggle == true)
        {
            canvas.game.towerStates[slot] = 0;
            canvas.game.inBattle[slot] = false;
            
            if (slot == 8)// slot 8 also clears all counters
            {
                canvas.game.towerStates[9] = 0;
                canvas.game.towerStates[8] = 0;
                canvas.game.towerStates[7] = 0;
                canvas.game.towerStates[6] = 0;
                canvas.game.towerStates[5] = 0;
                canvas.game.towerStates[4] = 0;
                canvas.game.towerStates[3] = 0;
                canvas.game.towerStates[2] = 0;
                canvas.game.towerStates[1] = 0;
                canvas.game.towerStates[0] = 0;
            }
            canvas.game.towerWins++;
        }
    }
    
    /**
     * slot is 1-based, since index slot - 1 is used, so callers must pass at least 1, and the slot
     * < 8 test limits it to 7. Only slotError 1 is handled; any other value, or battleOccurs
     * false, changes nothing. Either branch switches the canvas screen, restarts its timer and
     * sets screenMode 2 before marking the slot occupied.
     */
    public final void triggerBattle(int slot, boolean battleOccurs, int slotError)
    {
        if (battleOccurs == true && slot < 8)
        {
            switch (slotError)
            {
            case 1:
                // An empty slot leads to screen 45 plus a shine flag so drawSlots highlights the
                // new battle; an already occupied slot leads to screen 67 with no shine.
                if (slotOccupied[slot - 1] == false)
                {
                    System.out.println("Battle Case 1");
                    canvas.chapter = 45;
                    canvas.loadStories();
                    canvas.pageIndex = 0;
                    canvas.subState = 2;
                    
                    // The outer test guarantees battleOccurs is true here, so this marks the slot
                    // occupied.
                    slotOccupied[slot - 1] = battleOccurs; //place a battle on the slot
                    justBeatBattle[slot - 1] = true;//mark this spot so we can display its shine
                    break;
                }
                else if (slotOccupied[slot - 1] == true)
                {
                    System.out.println("Battle Case 2");
                    canvas.chapter = 67;
                    canvas.loadStories();
                    canvas.pageIndex = 0;
                    canvas.subState = 2;
                    
                    slotOccupied[slot - 1] = battleOccurs; //place a battle on the slot
                    break;
                }
            }
        }
    }
    
    /**
     * slot is a 1-based slot number and value is compared against thresholds[slot - 1]. Only an occupied
     * level-1 slot can rise, and only when value is strictly greater. For slot = 3, value = 7000 returns
     * false, while value = 7001 sets level 2, flags a shine and returns true. A slot already at level
     * 2 always returns false.
     */
    public final boolean levelUpSlot(int slot, int value)
    {
        if (slotOccupied[slot-1] == true && slotLevel[slot-1] == 1)//otherwise continue
        {
            if (value > thresholds[slot-1])
            {
                slotLevel[slot-1] = 2;
                slotOccupied[slot-1] = true;
                justLeveledSlot[slot-1] = true;//able to flash this slot
                return true;
            }
            else return false;
        }
        else return false;
    }
    
    /**
     * Loads the background and the shine strip; a failure prints the stack trace and leaves the
     * failed image, and any after it, unchanged.
     */
    public final void loadBackground()
    {
        try
        {
            background = Image.createImage("/pbg.png");
            shine = Image.createImage("/shine1.png");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Drops every image reference; drawSlots, drawBackground and drawShine need the load methods
     * to run again before they are called.
     */
    public final void releaseImages()
    {
        background = null;
        for (int i = 0; i < 8; i++)
        {
            slotSprites[i] = null;
        }
        emptySlot = null;
        fullSlot = null;
        shine = null;
    }
    
    /**
     * Index i reads /s(i+1).png, so slot index 0 uses /s1.png. The whole loop shares one try, so
     * the first failing load silently stops it and leaves the later sprites unchanged.
     */
    public final void loadSlotImages()
    {
        try
        {
            for (int i = 0; i < 8; i++)
            {
                slotSprites[i] = Image.createImage("/s" + (i+1) + ".png");
            }
        }
        catch (Exception ex)
        {
        }
    }
    
    /**
     * Loads the level-1 and level-2 base images that drawSlots uses; errors are swallowed
     * silently.
     */
    public final void loadBases()
    {
        try
        {
            emptySlot = Image.createImage("/b1.png");
            fullSlot = Image.createImage("/b2.png");
            Image.createImage("/cur.png");
        }
        catch (Exception ex2) 
        {
        }
    }
    
    /**
     * Draws entry i as an icon chosen by its type, then exactly four text lines from y 120,
     * whatever getLineCount returns. Type 3 shows icon battleStage + 3, so stages 0 to 3 map to
     * icons 3 to 6. Type -1 and unlisted types draw no icon. Any exception ends the drawing
     * silently.
     */
    public final void drawSidebarLists(Graphics g, int i)
    {
        try
        {
            TextPage page = (TextPage)entries.elementAt(i);
            textY = 120;
            lineIndex = 0;
            lineCount = page.count();
            
            switch (page.kind)// the icon depends on the entry type
            {
            case 0:
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                GameData.drawFace(g, 0, 14, 125);
                break;
            case 1:
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                GameData.drawFace(g, 1, 14, 125);
                break; 
            case 2:
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                GameData.drawFace(g, 0, 14, 116);
                GameData.drawFace(g, 1, 14, 141);
                break;
            case -1:
                break;
            case 3:
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (battleStage == 0)
                    GameData.drawFace(g, 3, 14, 125);
                else if (battleStage == 1)
                    GameData.drawFace(g, 4, 14, 125);
                else if (battleStage == 2)
                    GameData.drawFace(g, 5, 14, 125);
                else if (battleStage == 3)
                    GameData.drawFace(g, 6, 14, 125);
                break;
            case 4:
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                GameData.drawFace(g, 2, 14, 125);
                break;
            }

            while (lineIndex < 4)
            {
                TextRenderer.drawText(g, page.getItem(lineIndex), 47, textY, 0);
                textY += GameCanvas.lineHeight;
                lineIndex++;
            }
        }
        catch (Exception exception)
        {
        }
    }

    /**
     * Draws every line of entry i from y 65; anchor 0x11 is HCENTER | TOP, so each line is centred
     * on half the screen width.
     */
    public final void drawSidebarText(Graphics g, int i)
    {
        try
        {
            TextPage page = (TextPage)entries.elementAt(i);
            textY = 65;
            lineIndex = 0;
            lineCount = page.count();
            while (lineIndex < lineCount)
            {
                TextRenderer.drawText(g, page.getItem(lineIndex), GameCanvas.screenWidth / 2, textY,
                                      0x11);
                textY += GameCanvas.lineHeight;
                lineIndex++;
            }
        }
        catch (Exception exception)
        {
        }
    }
    
    /**
     * Shows one 24x24 frame of the shine strip inside a clip at (x, y). The strip is drawn shifted
     * left by 24 pixels per frame, so only the wanted frame falls inside the clip. shineFrame
     * cycles from 0 to 99, and shineFrame / 30 gives nothing for 0-29, the first frame for 30-59,
     * the second for 60-89 and the third for 90-99.
     */
    public final void drawShine(Graphics g, int x, int y)
    {
        shineFrame++;
        if (shineFrame >= 100) shineFrame = 0;
        int left, top, width, height;
        left = x;
        top = y;
        width = 24;
        height = 24;
        
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        
        // the shine strip holds 24x24 frames
        if (shineFrame/30 == 1)
        {
            g.setClip(left, top, width, height);
            g.drawImage(shine, left, top, 0);
        }
        else if (shineFrame/30 == 2)
        {
            g.setClip(left, top, width, height);
            g.drawImage(shine, left - width, top, 0);
        }
        else if (shineFrame/30 == 3)
        {
            g.setClip(left, top, width, height);
            g.drawImage(shine, left - width*2, top, 0);
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
    
    /**
     * Anchor 0x3 is HCENTER | VCENTER, so the background is centred on the screen.
     */
    public final void drawBackground(Graphics g)
    {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawImage(background, GameCanvas.screenWidth/2, GameCanvas.screenHeight/2, 0x3);
    }
    
    public final void drawSlots(Graphics g)
    {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        
        // Slots are painted from index 7 down to 0, so where images overlap, lower-numbered slots
        // end up on top. An occupied slot gets the base for its level plus its sprite, 12 pixels
        // in and bottom-anchored 4 pixels below the base's top. An occupied slot at any other
        // level draws nothing.
        for (int i = (slotOccupied.length - 1 ); i >= 0; i--)
        {
            if (slotOccupied[i] == true)
            {
                if (slotLevel[i] == 1)
                {     
                    g.drawImage(emptySlot, slotX[i], slotY[i] + 20, 0);
                    g.drawImage(slotSprites[i], slotX[i] + 12, slotY[i] + 20 + 4, 33);// bottom, horizontally centred
                }
                else if (slotLevel[i] == 2)
                {
                    g.drawImage(fullSlot, slotX[i], slotY[i] + 20, 0);
                    g.drawImage(slotSprites[i], slotX[i] + 12, slotY[i] + 20 + 4, 33);
                }
            }
            else
            {
                g.drawImage(emptySlot, slotX[i], slotY[i] + 20, 0);
            }
        }
        // Shines are drawn in a second pass so they sit above every slot. A level-up shine covers
        // the base, and a new battle gets two stacked shines at slotY - 20 and slotY + 4, each
        // call advancing shineFrame.
        for (int i = 0; i <= (slotOccupied.length - 1); i++)
        {
            if (justLeveledSlot[i] == true)
            {
                drawShine(g, slotX[i], slotY[i] + 20);
            }
            if (slotOccupied[i] == true && justBeatBattle[i] == true)
            {
                drawShine(g, slotX[i], slotY[i] - 20);
                drawShine(g, slotX[i], slotY[i] - 20 + 24);
            }
        }      
    }
}
