import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tile {
    public static Image gemImage;
    public static int cellWidth = 14;   // width of each gem cell
    public static int cellHeight = 13;  // height of each gem cell
    public static int offsetX = 3;      // draw offset X
    public static int offsetY = 5;      // draw offset Y
    public static int rowCount = 10;
    public int frame = 0;               // frame override; nothing drawn above 3
    public int x = 0;             // x position of gem display
    public int y = 0;             // y position of gem display
    public int state;                  // draw layout
    public int type = 0;               // gem flags for current cell
    public int leftFlag;
    public int rightFlag;
    public int clearedMask;

    public Tile() {
        this.state = 0;
    }

    /**
     * Loads the gem image.
     */
    public static void loadGemImage() {
        try {
            gemImage = Image.createImage("/gem.png");
        } catch (Exception ex) {
        }
    }

    /**
     * Main paint method: draws gem display based on layout and flags.
     */
    public final void draw(Graphics g) {
        // A negative frame draws nothing and leaves type, leftFlag and rightFlag unchanged.
        if (this.frame < 0) {
            return;
        }

        // Count how many flag bits are set
        int flagCount = 0;
        // Bits are tested from 2 up to 64, so bit 1 and higher bits are never counted. The first
        // set bit becomes leftFlag and the second rightFlag. Flags 20 (4|16) gives leftFlag 4,
        // rightFlag 16 and a count of 2.
        this.leftFlag = 0;
        this.rightFlag = 0;

        // Check each power-of-2 bit position
        if (matchFlag(0, 2)) flagCount++;
        if (matchFlag(flagCount, 4)) flagCount++;
        if (matchFlag(flagCount, 8)) flagCount++;
        if (matchFlag(flagCount, 16)) flagCount++;
        if (matchFlag(flagCount, 32)) flagCount++;
        if (matchFlag(flagCount, 64)) flagCount++;

        if (flagCount == 1 && this.state != 2 && this.state != 3 && this.frame <= 3) {
            // Single gem mode
            g.translate(this.x, this.y);
            g.setClip(0, 0, cellWidth, cellHeight);

            // Keep only the single set flag
            if (this.leftFlag == 1) {
                // type is overwritten with the lone bit, which drops bit 1 and any bits above 64
                // for later paints.
                this.type = 1;
            } else if (this.leftFlag == 2) {
                this.type = 2;
            } else if (this.leftFlag == 4) {
                this.type = 4;
            } else if (this.leftFlag == 8) {
                this.type = 8;
            } else if (this.leftFlag == 16) {
                this.type = 16;
            } else if (this.leftFlag == 32) {
                this.type = 32;
            } else if (this.leftFlag == 64) {
                this.type = 64;
            }

            drawGemFrame(g, this.frame, this.leftFlag, -offsetX, -offsetY);
            g.translate(-this.x, -this.y);

        } else if (flagCount == 2 || this.state == 2 || this.state == 3) {
            // Two gems or split layouts: each half of the cell drawn separately
            g.translate(this.x, this.y);

            // Layouts 2 and 3 enter here for any flag count. With no bits set, both flags are 0
            // and draw frame 0. With three or more, only the lowest two bits are drawn. Each half
            // is 7 pixels wide in the 14-pixel cell.
            switch (this.state) {
                case 1:
                    g.setClip(0, 0, cellWidth / 2, cellHeight);
                    if (this.frame <= 3) {
                        drawGemFrame(g, 0, this.leftFlag, -offsetX, -offsetY);
                        g.setClip(cellWidth / 2, 0, cellWidth / 2, cellHeight);
                        drawGemFrame(g, 0, this.rightFlag, -offsetX, -offsetY);
                    }
                    break;

                case 2:
                    // Left gem plain over the full cell, right half uses frame
                    g.setClip(0, 0, cellWidth, cellHeight);
                    // This draws even when frame is above 3.
                    drawGemFrame(g, 0, this.leftFlag, -offsetX, -offsetY);
                    if (this.frame <= 3) {
                        g.setClip(cellWidth / 2, 0, cellWidth / 2, cellHeight);
                        drawGemFrame(g, this.frame, this.rightFlag, -offsetX, -offsetY);
                    }
                    break;

                case 3:
                    // Right gem plain over the full cell, left half uses frame
                    g.setClip(0, 0, cellWidth, cellHeight);
                    drawGemFrame(g, 0, this.rightFlag, -offsetX, -offsetY);
                    if (this.frame <= 3) {
                        g.setClip(0, 0, cellWidth / 2, cellHeight);
                        drawGemFrame(g, this.frame, this.leftFlag, -offsetX, -offsetY);
                    }
                    break;

                default:
                    g.setClip(0, 0, cellWidth / 2, cellHeight);
                    if (this.frame <= 3) {
                        drawGemFrame(g, this.frame, this.leftFlag, -offsetX, -offsetY);
                        g.setClip(cellWidth / 2, 0, cellWidth / 2, cellHeight);
                        drawGemFrame(g, this.frame, this.rightFlag, -offsetX, -offsetY);
                    }
                    break;
            }

            g.translate(-this.x, -this.y);

        } else if (flagCount >= 3 && this.state != 2 && this.state != 3 && this.frame <= 3) {
            // Three or more gems: combined icon
            g.translate(this.x, this.y);
            g.setClip(0, 0, cellWidth, cellHeight);
            // 63 covers bits 2 through 32 together and maps to the combined frame 9.
            drawGemFrame(g, this.frame, 63, -offsetX, -offsetY);
            g.translate(-this.x, -this.y);
        }
    }

    /**
     * Matches a flag bit in type and records position.
     * @param flagCount current number of set flags
     * @param bit the bit mask to check
     * @return true if this flag is set
     */
    private boolean matchFlag(int flagCount, int bit) {
        if ((this.type & bit) == bit) {
            if (flagCount == 0) {
                this.leftFlag = bit;
            }
            if (flagCount == 1) {
                this.rightFlag = bit;
            }
            return true;
        }
        return false;
    }

    /**
     * Draws a gem frame from the gem sprite sheet.
     * The gem image has 5 columns x 2 rows layout.
     */
    private static void drawGemFrame(Graphics g, int frameOverride, int gemType, int posX, int posY) {
        int frameIndex = 0;

        // Map gem type to frame index
        switch (gemType) {
            case 2:
                // Gem types not listed, including 0 and 1, fall back to frame 0 like gem 2.
                frameIndex = 0;
                break;
            case 4:
                frameIndex = 4;
                break;
            case 8:
                frameIndex = 5;
                break;
            case 16:
                frameIndex = 6;
                break;
            case 32:
                frameIndex = 7;
                break;
            case 63:
                frameIndex = 9;
                break;
            case 64:
                frameIndex = 8;
                break;
        }

        // If frameOverride is positive, use it as frame override
        if (frameOverride > 0) {
            // Any positive override replaces the gem's own frame, so overrides 1..3 show frames 1..3
            // whatever the gem.
            frameIndex = frameOverride;
        }

        int gemW = gemImage.getWidth() / 5;
        int gemH = gemImage.getHeight() / 2;

        // Don't draw for gemType 64 with zero frameOverride
        if (gemType == 64 && frameOverride == 0) {
            // Gem 64 is drawn only under a positive frame override.
            return;
        }

        // Frame i sits at column i % 5, row i / 5, so frame 7 is column 2, row 1. The -3,-5 shift
        // shows the frame from its pixel (3,5) inside the cell clip.
        g.drawImage(gemImage, posX - (frameIndex % 5) * gemW, posY - (frameIndex / 5) * gemH, 20);
    }
}
