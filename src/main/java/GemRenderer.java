/*
 * Draws one board cell's gems from a shared sprite table, choosing pictures from the bit set in
 * mask. loadImages must fill the static gemImages table first. Each render call then recounts mask
 * through checkBits, which stores the lowest two counted bits in leftBits and rightBits. One
 * counted bit fills the whole cell. Two bits, or mode 2 or 3, split the cell into left and right
 * halves. Three or more bits draw the [0][6] picture. All drawing is clipped to the cell and
 * shifted to drawX, drawY.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 宝石渲染器 - 用于绘制宝石
 */
public final class GemRenderer
{
    /**
     * Sprite table indexed [frame][column], where column k holds the gem for mask bit 2^k (bit 4
     * uses column 2). loadImages fills columns 1 to 5 of rows 0 to 3, plus [0][6] and [0][7];
     * every other entry stays null.
     */
    public static Image gemImages[][] = null;
    /**
     * Cell size in pixels. The split layouts use cellWidth / 2, which is 12 px per half at the
     * default 24.
     */
    public static int cellWidth = 24;
    public static int cellHeight = 24;
    /**
     * Sprites are drawn at (-offsetX, -offsetY) from the cell origin, so the leftmost 5 and top 8
     * pixels of each image fall outside the cell clip.
     */
    public static int offsetX = 5;
    public static int offsetY = 8;
    public static int gemLimit = 10;

    /**
     * Animation row of gemImages. A negative value hides the cell, and above 3 only the static
     * full-cell gem of modes 2 and 3 is still drawn.
     */
    public int frame = 0;
    /**
     * Top-left corner of the cell on screen. render translates to it and back, so every clip and
     * offset inside is cell-relative.
     */
    public int drawX = 0;
    public int drawY = 0;
    /**
     * Layout selector. 2 and 3 always take the split path, 1 draws a two-gem cell from frame 0,
     * and any other value animates both halves.
     */
    public int mode;
    /**
     * Gem bit set. Only bits 2 through 64 are counted; bit 1 never is.
     */
    public int mask = 0;
    /**
     * Lowest and second-lowest counted bits of mask, cleared and recomputed on each render call; 0
     * means no such bit.
     */
    public int leftBits;
    public int rightBits;
    public int count;

    public GemRenderer()
    {
        mode = 0;
    }

    /**
     * Must run before any render, because render indexes gemImages directly.
     */
    public static void loadImages()
    {
        gemImages = new Image[4][8];
        // An exception here is swallowed, so images after the failing one stay null while the
        // table itself is already installed.
        try
        {
            for(int i = 0; i < 4; i++)
            {
                // File names give the gem number, then the frame. For example, i = 2 and j = 3
                // loads /gem/gem3-2.png into [2][3].
                for(int j = 1; j < 6; j++)
                    gemImages[i][j] = Image.createImage("/gem/gem" + j + "-" + i + ".png");

            }

            // Columns 6 and 7 exist only in row 0, which is why render draws them only when frame
            // is 0.
            gemImages[0][6] = Image.createImage("/gem/gem6-0.png");
            gemImages[0][7] = Image.createImage("/gem/gem7-0.png");
        }
        catch(Exception exception) { }
    }

    public final void render(Graphics g)
    {
        // A negative frame returns before leftBits, rightBits or mask are touched.
        if(frame < 0)
            return;
        // The checks run from bit 2 upward, so leftBits gets the lowest set bit and rightBits the
        // next. Example: mask 0x14 finds 4 (leftBits, found 1), then 16 (rightBits, found 2).
        int found = 0;

        leftBits = 0;
        rightBits = 0;

        if(checkBits(found, 2))
            found++;
        if(checkBits(found, 4))
            found++;
        if(checkBits(found, 8))
            found++;
        if(checkBits(found, 16))
            found++;
        if(checkBits(found, 32))
            found++;
        if(checkBits(found, 64))
            found++;

        // Single-gem path. It needs exactly one counted bit, a mode other than 2 or 3, and a frame
        // row that exists in gemImages.
        if(found == 1 && mode != 2 && mode != 3 && frame <= 3)
        {
            g.translate(drawX, drawY);
            g.setClip(0, 0, cellWidth, cellHeight);

            // Each branch sets mask to the single counted bit, which drops bit 1 and any bits
            // above 64, then draws column log2(bit) of the current frame.
            if(leftBits == 1)
            {
                mask = 1;
                g.drawImage(gemImages[frame][0], -offsetX, -offsetY, 20);
            }
            else if(leftBits == 2)
            {
                mask = 2;
                g.drawImage(gemImages[frame][1], -offsetX, -offsetY, 20);
            }
            else if(leftBits == 4)
            {
                mask = 4;
                g.drawImage(gemImages[frame][2], -offsetX, -offsetY, 20);
            }
            else if(leftBits == 8)
            {
                mask = 8;
                g.drawImage(gemImages[frame][3], -offsetX, -offsetY, 20);
            }
            else if(leftBits == 16)
            {
                mask = 16;
                g.drawImage(gemImages[frame][4], -offsetX, -offsetY, 20);
            }
            else if(leftBits == 32)
            {
                mask = 32;
                g.drawImage(gemImages[frame][5], -offsetX, -offsetY, 20);
            }
            else if(leftBits == 64)
            {
                // Bit 64 has art only in [0][7], so for frames 1 to 3 mask is updated but nothing
                // is drawn.
                mask = 64;
                if(frame == 0)
                    g.drawImage(gemImages[0][7], -offsetX, -offsetY, 20);
            }

            // Only the translation is undone here; the cell clip set above stays on the Graphics
            // for the caller.
            g.translate(-drawX, -drawY);
        }
        else
        if(found == 2 || mode == 2 || mode == 3)
        {
            // Split path. It is also reached for any found count when mode is 2 or 3, because the
            // single-gem test excludes those modes.
            g.translate(drawX, drawY);
            switch(mode)
            {
            // Both halves come from frame 0, so the pair does not animate, yet nothing is drawn
            // once frame exceeds 3.
            case 1:
                g.setClip(0, 0, cellWidth / 2, cellHeight);
                if(frame <= 3)
                {
                    if(leftBits == 1)
                    {
                        g.drawImage(gemImages[0][0], -offsetX, -offsetY, 20);
                    }
                    else if(leftBits == 2)
                    {
                        g.drawImage(gemImages[0][1], -offsetX, -offsetY, 20);
                    }
                    else if(leftBits == 4)
                    {
                        g.drawImage(gemImages[0][2], -offsetX, -offsetY, 20);
                    }
                    else if(leftBits == 8)
                    {
                        g.drawImage(gemImages[0][3], -offsetX, -offsetY, 20);
                    }
                    else if(leftBits == 16)
                    {
                        g.drawImage(gemImages[0][4], -offsetX, -offsetY, 20);
                    }
                    else if(leftBits == 32)
                    {
                        g.drawImage(gemImages[0][5], -offsetX, -offsetY, 20);
                    }
                    // Right half, covering x from cellWidth / 2 (12) up to cellWidth (24).
                    g.setClip(cellWidth / 2, 0, cellWidth / 2, cellHeight);
                    if(rightBits == 1)
                    {
                        g.drawImage(gemImages[0][0], -offsetX, -offsetY, 20);
                    }
                    else if(rightBits == 2)
                    {
                        g.drawImage(gemImages[0][1], -offsetX, -offsetY, 20);
                    }
                    else if(rightBits == 4)
                    {
                        g.drawImage(gemImages[0][2], -offsetX, -offsetY, 20);
                    }
                    else if(rightBits == 8)
                    {
                        g.drawImage(gemImages[0][3], -offsetX, -offsetY, 20);
                    }
                    else if(rightBits == 16)
                    {
                        g.drawImage(gemImages[0][4], -offsetX, -offsetY, 20);
                    }
                    else if(rightBits == 32)
                    {
                        g.drawImage(gemImages[0][5], -offsetX, -offsetY, 20);
                    }
                }
                break;

            // The static left gem covers the full cell first, then the right half is overdrawn
            // with the animated right gem. Reversing the order would hide the animation.
            case 2:
                g.setClip(0, 0, cellWidth, cellHeight);
                if(leftBits == 1)
                {
                    g.drawImage(gemImages[0][0], -offsetX, -offsetY, 20);
                }
                else if(leftBits == 2)
                {
                    g.drawImage(gemImages[0][1], -offsetX, -offsetY, 20);
                }
                else if(leftBits == 4)
                {
                    g.drawImage(gemImages[0][2], -offsetX, -offsetY, 20);
                }
                else if(leftBits == 8)
                {
                    g.drawImage(gemImages[0][3], -offsetX, -offsetY, 20);
                }
                else if(leftBits == 16)
                {
                    g.drawImage(gemImages[0][4], -offsetX, -offsetY, 20);
                }
                else if(leftBits == 32)
                {
                    g.drawImage(gemImages[0][5], -offsetX, -offsetY, 20);
                }
                if(frame <= 3)
                {
                    g.setClip(cellWidth / 2, 0, cellWidth / 2, cellHeight);
                    if(rightBits == 1)
                    {
                        g.drawImage(gemImages[frame][0], -offsetX, -offsetY, 20);
                    }
                    else if(rightBits == 2)
                    {
                        g.drawImage(gemImages[frame][1], -offsetX, -offsetY, 20);
                    }
                    else if(rightBits == 4)
                    {
                        g.drawImage(gemImages[frame][2], -offsetX, -offsetY, 20);
                    }
                    else if(rightBits == 8)
                    {
                        g.drawImage(gemImages[frame][3], -offsetX, -offsetY, 20);
                    }
                    else if(rightBits == 16)
                    {
                        g.drawImage(gemImages[frame][4], -offsetX, -offsetY, 20);
                    }
                    else if(rightBits == 32)
                    {
                        g.drawImage(gemImages[frame][5], -offsetX, -offsetY, 20);
                    }
                }
                break;

            // Mirror of mode 2: the static right gem fills the whole cell, then the animated left
            // gem covers the left half.
            case 3:
                g.setClip(0, 0, cellWidth, cellHeight);
                if(rightBits == 1)
                {
                    g.drawImage(gemImages[0][0], -offsetX, -offsetY, 20);
                }
                else if(rightBits == 2)
                {
                    g.drawImage(gemImages[0][1], -offsetX, -offsetY, 20);
                }
                else if(rightBits == 4)
                {
                    g.drawImage(gemImages[0][2], -offsetX, -offsetY, 20);
                }
                else if(rightBits == 8)
                {
                    g.drawImage(gemImages[0][3], -offsetX, -offsetY, 20);
                }
                else if(rightBits == 16)
                {
                    g.drawImage(gemImages[0][4], -offsetX, -offsetY, 20);
                }
                else if(rightBits == 32)
                {
                    g.drawImage(gemImages[0][5], -offsetX, -offsetY, 20);
                }
                if(frame <= 3)
                {
                    g.setClip(0, 0, cellWidth / 2, cellHeight);
                    if(leftBits == 1)
                    {
                        g.drawImage(gemImages[frame][0], -offsetX, -offsetY, 20);
                    }
                    else if(leftBits == 2)
                    {
                        g.drawImage(gemImages[frame][1], -offsetX, -offsetY, 20);
                    }
                    else if(leftBits == 4)
                    {
                        g.drawImage(gemImages[frame][2], -offsetX, -offsetY, 20);
                    }
                    else if(leftBits == 8)
                    {
                        g.drawImage(gemImages[frame][3], -offsetX, -offsetY, 20);
                    }
                    else if(leftBits == 16)
                    {
                        g.drawImage(gemImages[frame][4], -offsetX, -offsetY, 20);
                    }
                    else if(leftBits == 32)
                    {
                        g.drawImage(gemImages[frame][5], -offsetX, -offsetY, 20);
                    }
                }
                break;

            // Any mode other than 1, 2 or 3: both halves animate with the current frame row.
            default:
                g.setClip(0, 0, cellWidth / 2, cellHeight);
                if(frame <= 3)
                {
                    if(leftBits == 1)
                    {
                        g.drawImage(gemImages[frame][0], -offsetX, -offsetY, 20);
                    }
                    else if(leftBits == 2)
                    {
                        g.drawImage(gemImages[frame][1], -offsetX, -offsetY, 20);
                    }
                    else if(leftBits == 4)
                    {
                        g.drawImage(gemImages[frame][2], -offsetX, -offsetY, 20);
                    }
                    else if(leftBits == 8)
                    {
                        g.drawImage(gemImages[frame][3], -offsetX, -offsetY, 20);
                    }
                    else if(leftBits == 16)
                    {
                        g.drawImage(gemImages[frame][4], -offsetX, -offsetY, 20);
                    }
                    else if(leftBits == 32)
                    {
                        g.drawImage(gemImages[frame][5], -offsetX, -offsetY, 20);
                    }
                    g.setClip(cellWidth / 2, 0, cellWidth / 2, cellHeight);
                    if(rightBits == 1)
                    {
                        g.drawImage(gemImages[frame][0], -offsetX, -offsetY, 20);
                    }
                    else if(rightBits == 2)
                    {
                        g.drawImage(gemImages[frame][1], -offsetX, -offsetY, 20);
                    }
                    else if(rightBits == 4)
                    {
                        g.drawImage(gemImages[frame][2], -offsetX, -offsetY, 20);
                    }
                    else if(rightBits == 8)
                    {
                        g.drawImage(gemImages[frame][3], -offsetX, -offsetY, 20);
                    }
                    else if(rightBits == 16)
                    {
                        g.drawImage(gemImages[frame][4], -offsetX, -offsetY, 20);
                    }
                    else if(rightBits == 32)
                    {
                        g.drawImage(gemImages[frame][5], -offsetX, -offsetY, 20);
                    }
                }
                break;
            }
            g.translate(-drawX, -drawY);
        }
        else
        if(found >= 3 && mode != 2 && mode != 3 && frame == 0)
        {
            // Three or more counted bits draw [0][6], only on frame 0 and only outside modes 2 and
            // 3. With found 0 and those modes, nothing at all is drawn.
            g.translate(drawX, drawY);
            g.setClip(0, 0, cellWidth, cellHeight);
            g.drawImage(gemImages[frame][6], -offsetX, -offsetY, 20);
            g.translate(-drawX, -drawY);
        }
    }

    // Records the first matching bit as leftBits and the second as rightBits.
    private boolean checkBits(int found, int bitMask)
    {
        // A match after the second still returns true, so found keeps counting it without changing
        // leftBits or rightBits.
        if((mask & bitMask) == bitMask)
        {
            if(found == 0)
            {
                leftBits = bitMask;
            }
            if(found == 1)
            {
                rightBits = bitMask;
            }
            return true;
        } else
        {
            return false;
        }
    }
}
