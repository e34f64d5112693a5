/*
 * Tracks eight icon slots and draws them, writing results back to the shared GameCanvas and its
 * game object. onSlotSelected points the canvas at a story chapter and unlocks a slot, clearSlot
 * resets tower entries, and tryActivate promotes a slot by score. hasEnough and checkFinalStage
 * compare a seven-entry counts array against levelData rows 23-26, advancing specialPhase and
 * state. The load methods must run before drawing: drawSlots needs slotImage1, slotImage2,
 * spriteSheet with its cell size, and shineImage, while drawBackground needs backgroundImage.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 8个图标槽位的面板：负责槽位状态、阈值检查与绘制。
 */
public final class SlotBoard
{
    public GameCanvas canvas;
    public int  levelIndex = 0;
    /** 槽位X坐标 */
    public int[] slotX = {10, 37, 73, 100, 100, 73, 37, 10};
    /** 槽位Y坐标 */
    public int[] slotY = {43, 34, 34, 43, 85, 94, 94, 85};
    /** 槽位解锁/可用状态 */
    public boolean[] unlocked;
    public boolean[] pressed;
    /** 槽位阶段（1 或 2，决定所用底图） */
    public int[] slotStage = {1, 1, 1, 1, 1, 1, 1, 1};
    /** 当前状态 */
    public int state = 1;
    /** 当前阶段（0-3），由 hasEnough 推进 */
    public int specialPhase = 0;
    // 7列阈值数据，共28行
    public int[][] levelData = {
        // 0-4
        new int[]{0,0,0,15,0,0,0},
        new int[]{0,0,0,40,0,0,0},
        new int[]{0,0,0,120,0,0,0},
        new int[]{0,0,0,270,0,0,0},
        new int[]{0,0,0,470,0,5,5},
        // 5-8
        new int[]{10,10,10,10,0,0,0},
        new int[]{60,60,60,60,5,5,0},
        new int[]{160,160,160,160,15,15,0},
        new int[]{410,410,410,410,25,25,50},
        // 9-14
        new int[]{25,0,0,0,0,0,0},
        new int[]{75,0,0,0,0,0,0},
        new int[]{130,0,105,0,0,0,0},
        new int[]{195,0,120,0,0,0,0},
        new int[]{270,120,245,120,5,0,0},
        new int[]{355,130,280,130,0,5,0},
        // 15-16
        new int[]{450,260,425,260,15,10,10},
        new int[]{555,280,480,280,5,10,20},
        // 17-22
        new int[]{0,60,0,0,0,0,0},
        new int[]{0,160,0,0,0,0,0},
        new int[]{0,310,0,0,0,0,0},
        new int[]{0,530,190,0,30,30,0},
        new int[]{0,750,380,0,30,30,25},
        new int[]{0,970,570,0,30,30,75},
        // 23-25：各阶段阈值（hasEnough）
        new int[]{0,0,0,0,5,0,0},
        new int[]{0,0,0,0,5,25,0},
        new int[]{0,0,0,0,105,125,0},
        // 26：进入状态2的阈值（checkFinalStage）
        new int[]{999,999,999,999,0,0,0},
        // 27
        new int[]{0,0,0,0,0,0,0}
    };
    // 积分阈值
    public int[] scoreThresholds = {5000, 6000, 7000, 8000, 9000, 10000, 11000, 12000};
    // 闪烁/绘制
    public boolean[] flashing = new boolean[9];  // 动画闪烁
    public boolean[] showHint = new boolean[9];   // 星光提示
    /**
     * Set by checkFinalStage on success and cleared by clearFlags.
     */
    public boolean finished = false;

    /**
     * Computed from the sprite sheet as a 4x2 grid, one cell per slot.
     */
    public int cellH, cellW;
    public Image spriteSheet;
    public Image slotImage1;
    public Image slotImage2;
    public Image backgroundImage;
    public Image shineImage;
    /**
     * Holds the TextPage entries read by both paint methods; this class does not fill it.
     */
    public Vector items;
    /**
     * drawY, lineIndex and lineCount are a text cursor shared by paintItemIcons and paintItemText,
     * and each call resets them.
     */
    public int drawY;
    public int lineIndex;
    public int lineCount;
    /**
     * Picks a 24-pixel shine frame: 0-2 gives frame 0, 3-4 frame 1, 5-6 frame 2, and higher values
     * draw nothing. This class does not advance it.
     */
    public int shineFrame = 0;

    public SlotBoard(GameCanvas canvas)
    {
        this.canvas = canvas;
        unlocked = new boolean[8];
        pressed = new boolean[8];
        for (int i = 0; i < unlocked.length; i++)
        {
            unlocked[i] = false;
            pressed[i] = false;
        }
    }

    // 初始化标志
    public final void clearFlags() {
        // Stops at length-1, so entries 0-7 are cleared and index 8 keeps its value.
        for (int i = 0; i < flashing.length - 1; i++)
            flashing[i] = showHint[i] = false;
        finished = false;
    }

    // 检查当前阶段的阈值是否满足，满足则进入下一阶段
    public final boolean hasEnough(int[] counts) {
        // Returns true if at least one phase row passed during this call. When specialPhase is
        // already 3, no row is tested, checked stays 0, and the result is false.
        boolean[] matched = new boolean[5];
        boolean result = false;
        int checked = 0;
        // A pass raises specialPhase to phase+1, so the next loop pass tests the following row in
        // the same call. For example, with counts[4]=5 and counts[5]=25 from phase 0, rows 23 and
        // 24 pass, specialPhase becomes 2, and row 25 fails because it needs 105.
        for (int phase=0; phase<3; phase++) {
            if (specialPhase == phase) {
                boolean ok = false;
                // The first unmet nonzero column clears ok and ends the row, so every nonzero
                // column must pass. checked adds up passes across all phases tried in this call.
                for (int j=0; j<=6; j++) {
                    if (levelData[23 + phase][j] != 0) {
                        if (counts[j] >= levelData[23 + phase][j]) { ok = true; checked++; }
                        else { ok = false; break; }
                    }
                }
                if (ok && checked != 0) specialPhase = phase + 1;
                matched[phase] = ok;
            }
        }
        if (checked == 0) return false;
        if (!matched[0] && !matched[1] && !matched[2]) return false;
        return true;
    }

    // 检查第26行阈值，满足则进入状态2
    public final boolean checkFinalStage(int[] counts) {
        boolean ok = false;
        int checked = 0;
        // Once state is 2 this returns false at once, so the transition happens only one time.
        if (state == 2) return false;
        // Uses the same rule as hasEnough. Row 26 is nonzero in columns 0-3, so counts[0] to
        // counts[3] must all be at least 999.
        for (int j=0; j<=6; j++) {
            if (levelData[26][j] != 0) {
                if (counts[j] >= levelData[26][j]) { ok = true; checked++; }
                else { ok = false; break; }
            }
        }
        if (ok && checked != 0) { state = 2; finished = true; }
        return ok && checked != 0;
    }

    // ---- 逻辑：清理选择槽 ----
    public final void clearSlot(int idx, boolean clean) {
        // When clean is false, nothing changes, including towerWins.
        if (!clean) return;
        canvas.game.towerStates[idx] = 0;
        canvas.game.inBattle[idx] = false;
        // Index 8 also zeroes towerStates 0-9, so towerStates needs at least 10 entries.
        if (idx == 8) {
            for (int i=0; i<10; i++) canvas.game.towerStates[i] = 0;
        }
        // Counted once per cleaning call, including the idx 8 case.
        canvas.game.towerWins++;
    }
    // ---- 逻辑处理：点选槽位 ----
    public final void onSlotSelected(int slot, boolean unlock, int mode) {
        // Both branches send the canvas to a story (chapter 45 for a locked slot, 67 for an
        // unlocked one), reset the page and set subState 2. Only a first unlock also sets
        // flashing. A mode other than 1 does nothing.
        if (unlock) {
            // slot is a 1-based slot number. Only 1-7 get through, and slot 8 is never
            // handled here.
            if (slot < 8 && mode == 1) {
                if (!unlocked[slot-1]) {
                    System.out.println("Battle Case 1");
                    canvas.chapter = 45;
                    canvas.loadStories();
                    canvas.pageIndex = 0;
                    items = items;
                    canvas.subState = 2;
                    unlocked[slot - 1] = unlock;
                    flashing[slot - 1] = true;
                    return;
                }
                if (unlocked[slot-1]) {
                    System.out.println("Battle Case 2");
                    canvas.chapter = 67;
                    canvas.loadStories();
                    canvas.pageIndex = 0;
                    items = items;
                    canvas.subState = 2;
                    unlocked[slot - 1] = unlock;
                    return;
                }
            }
        }
    }
    // ---- 逻辑处理：符号阈值 ----
    public final boolean tryActivate(int slot, int score) {
        // Activates only a slot that is unlocked, still at stage 1, and whose score is above
        // its threshold. For slot 3, score must exceed 7000. Stage 2 is one-way, so a
        // second call returns false.
        if (!(!unlocked[slot-1] || slotStage[slot-1] != 1 || score <= scoreThresholds[slot-1])) {
            slotStage[slot-1] = 2;
            unlocked[slot-1] = true;
            // showHint makes drawSlots add a shine 5 pixels above the slot.
            showHint[slot - 1] = true;
            return true;
        }
        return false;
    }
    // ---- 载入资源 ----
    public final void loadBackground() {
        // If the first load fails, neither field is assigned, so both keep their previous images.
        try {
            backgroundImage = Image.createImage("/pbg.png");
            shineImage = Image.createImage("/shine1.png");
        } catch (Exception err) {        err.printStackTrace();    }
    }
    // ---- 释放图像 ----
    public final void releaseImages() {
        // After this call the load methods must run again before any drawing.
        backgroundImage = null; spriteSheet = null;
        slotImage1 = slotImage2 = null; shineImage = null;
    }
    // ---- 载入图标精灵表 ----
    public final void loadSpriteSheet() {
        try {
            spriteSheet = Image.createImage("/ss.png");
            int w = spriteSheet.getWidth(); int h = spriteSheet.getHeight();
            // A 112x60 sheet gives cells of 28x30. A failed load is silently ignored and leaves
            // the old sizes in place.
            cellW = w / 4; cellH = h / 2;
        } catch (Exception ex) {}
    }
    // ---- 载入槽位图标 ----
    public final void loadSlotImages() {
        try {
            // Also reloads backgroundImage, so this call alone prepares the base images for
            // drawSlots and drawBackground.
            slotImage1 = Image.createImage("/b1.png");
            slotImage2 = Image.createImage("/b2.png");
            backgroundImage = Image.createImage("/pbg.png");
            Image.createImage("/cur.png");
        } catch (Exception ex) {}
    }
    // ---- 绘制物品图标 ----
    public final void paintItemIcons(Graphics g, int entryIndex) {
        // entry.kind picks the faces to draw. Kinds 0 and 1 draw that face at y 89, kind 2 draws
        // faces 0 and 1 at y 79 and 104, kind 3 draws face 3+specialPhase, kind 4 draws face 2,
        // and -1 or other values draw none. Text lines start at x 35, y 80.
        try {
            TextPage entry = (TextPage) items.elementAt(entryIndex);
            drawY = 80; lineIndex = 0;
            lineCount = entry.count();
            if (entry.kind != -1) {
                g.setClip(0,0, GameCanvas.screenWidth,GameCanvas.screenHeight);
                switch (entry.kind) {
                    case 0: case 1:
                        GameData.drawFace(g, entry.kind, 4, 89);        break;
                    case 2:
                        GameData.drawFace(g, 0, 4, 79);
                        GameData.drawFace(g, 1, 4, 104);                break;
                    case 3:
                        GameData.drawFace(g, 3 + specialPhase, 4, 89);  break;
                    case 4:
                        GameData.drawFace(g, 2, 4, 89);                 break;
                    default: break;
                }
            }
            // Always draws four items, regardless of lineCount. Any failure, including a bad entryIndex or null
            // items, is silently dropped by the catch.
            while (lineIndex < 4) {
                TextRenderer.drawText(g, entry.getItem(lineIndex), 35, drawY, 0);
                drawY += GameCanvas.lineHeight;
                lineIndex++;
            }
        } catch (Exception ex) {}
    }
    // ---- 绘制物品文字 ----
    public final void paintItemText(Graphics g, int entryIndex) {
        try {
            TextPage entry = (TextPage) items.elementAt(entryIndex);
            drawY = 28; lineIndex = 0;
            lineCount = entry.count();
            // Entries start at y 28 and step 20 px: 28, 48, 68 and so on.
            while (lineIndex < lineCount) {
                TextRenderer.drawText(g, entry.getItem(lineIndex), GameCanvas.screenWidth / 2, drawY, 17);
                drawY += 20;
                lineIndex++;
            }
        } catch (Exception ex) {}
    }
    // ---- 绘制星光提示 ----
    public final void drawShine(Graphics g, int x, int y) {
        // Treats shineImage as a strip of 24-pixel frames. The box at (x, y) is clipped to 24x24
        // and the strip is shifted left by 24 per frame, so shineFrame 3 draws at x-24 and shows
        // strip columns 24-47.
        g.setClip(0,0, GameCanvas.screenWidth,GameCanvas.screenHeight);
        if (shineFrame <= 2) {
            g.setClip(x, y, 24, 24);
            g.drawImage(shineImage, x, y, 0);
        } else if (shineFrame <= 4) {
            g.setClip(x, y, 24, 24);
            g.drawImage(shineImage, x - 24, y, 0);
        } else if (shineFrame <= 6) {
            g.setClip(x, y, 24, 24);
            g.drawImage(shineImage, x - 48, y, 0);
        }
        // Resets the clip so later drawing is not confined to the shine box.
        g.setClip(0,0, GameCanvas.screenWidth,GameCanvas.screenHeight);
    }
    // ---- 绘制背景 ----
    public final void drawBackground(Graphics g) {
        // Draws the image at the top left, then draws it again with transform 2
        // (Sprite.TRANS_MIRROR) starting at the screen's horizontal midpoint. The right half is a
        // mirror of the left when the image is half the screen wide.
        g.setClip(0,0, GameCanvas.screenWidth,GameCanvas.screenHeight);
        g.drawImage(backgroundImage, 0, 0, 20);
        g.drawRegion(backgroundImage, 0,0,
            backgroundImage.getWidth(), backgroundImage.getHeight(),
            2, GameCanvas.screenWidth / 2, 0, 0);
    }
    // ---- 绘制槽位 ----
    public final void drawSlots(Graphics g) {
        // Locked slots show only slotImage1. Unlocked slots also show their icon cell (column i%4,
        // row i/4), offset (-5,-26) on stage 1 or (-6,-28) on slotImage2 at stage 2. For example,
        // slot 0 at stage 1 clips to (5,17) and shows cell 0, while slot 5 shifts the sheet left
        // by cellW and up by cellH.
        g.setClip(0,0, GameCanvas.screenWidth,GameCanvas.screenHeight);
        for (int i=0; i<=unlocked.length-1; i++) {
            if (unlocked[i]) {
                if (slotStage[i] == 1) {
                    g.setClip(0,0, GameCanvas.screenWidth,GameCanvas.screenHeight);
                    g.drawImage(slotImage1, slotX[i], slotY[i], 0);
                    g.setClip(slotX[i] + 9 - 14, slotY[i] + 4 - 30, cellW, cellH);
                    g.drawImage(spriteSheet, slotX[i] + 9 - 14 - i % 4 * cellW, slotY[i] + 4 - 30 - i / 4 * cellH, 0);
                } else if (slotStage[i] == 2) {
                    g.setClip(0,0, GameCanvas.screenWidth,GameCanvas.screenHeight);
                    g.drawImage(slotImage2, slotX[i], slotY[i], 0);
                    g.setClip(slotX[i] + 8 - 14, slotY[i] + 2 - 30, cellW, cellH);
                    g.drawImage(spriteSheet, slotX[i] + 8 - 14 - i % 4 * cellW, slotY[i] + 2 - 30 - i / 4 * cellH, 0);
                }
            } else {
                g.setClip(0,0, GameCanvas.screenWidth,GameCanvas.screenHeight);
                g.drawImage(slotImage1, slotX[i], slotY[i], 0);
            }
        }
        // A second pass so that shines lie on top of every slot base and icon. Flashing draws
        // shines at slotY-27 and slotY-15.
        for (int i=0; i<=unlocked.length-1; i++) {
            if (unlocked[i]) {
                if (flashing[i]) {
                    drawShine(g, slotX[i], slotY[i] - 27 + 0);
                    drawShine(g, slotX[i], slotY[i] - 27 + 0 + 12);
                }
                if (showHint[i]) drawShine(g, slotX[i], slotY[i] - 5);
            }
        }
        g.setClip(0,0, GameCanvas.screenWidth,GameCanvas.screenHeight);
    }
}
