/*
 * Holds sprite sheets for characters, hammers, animals, gals, a shout bubble and smoke, and draws
 * single frames from them. Loader methods fill the static image arrays and store per-instance cell
 * sizes by dividing each sheet's width and height by its grid, so the instance that loads must
 * also be the one that draws. Every draw method translates to the screen point, clips to one
 * frame, draws the whole sheet shifted so that frame lands at the origin, then undoes the
 * translation. It leaves the clip set, so later drawing needs its own clip.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteBank
{
    /**
     * Cell sizes per slot, filled by the loaders; they stay 0 until a loader runs, which makes the
     * clip empty.
     */
    public int[] charFrameWidth = new int[3];
    public int[] charFrameHeight = new int[3];
    /**
     * The images are static and so shared by every instance, while the cell sizes are not;
     * unloading nulls them for all instances.
     */
    public static Image[] charImages = new Image[3];
    public int[] hammerFrameWidth = new int[2];
    public int[] hammerFrameHeight = new int[2];
    public static Image[] hammerImages = new Image[2];
    public int[] animalFrameWidth = new int[3];
    public int[] animalFrameHeight = new int[3];
    public static Image[] animalImages = new Image[3];
    public int[] galFrameWidth = new int[2];
    public int[] galFrameHeight = new int[2];
    public static Image[] galImages = new Image[2];
    public int shoutFrameWidth;
    public int shoutFrameHeight;
    public static Image shoutImage;
    public static Image smokeImage;
    public int smokeOffsetX;
    public int smokeOffsetY;
    public int smokeWidth;
    public int smokeHeight;
    /**
     * Per-slot hammer overlay tables indexed [row][col * 6 + field], which drawCharacter reads for
     * slots 1 and 0 respectively.
     */
    public int[][] leftHammerFrames;
    public int[][] rightHammerFrames;
    
    /**
     * Builds two tables of 7 rows and 30 values each, matching the 5-column by 7-row character
     * grid; an all-zero entry such as row 2 gives a 0×0 clip, so no hammer is drawn for that cell.
     */
    public SpriteBank()
    {
        // One row per animation row; six values per column:
        // translate x, translate y, source x, source y, clip width, clip height.
        this.leftHammerFrames = new int[][] {
            {23, 34, 0, 0, 20, 12, 23, 32, 0, 0, 20, 12, 23, 35, 0, 0, 20, 12, 24, 34, 0, 0, 20, 12, 23, 35, 0, 0, 20, 12},
            {25, 34, 0, 0, 20, 12, 23, 34, 0, 0, 20, 12, 1, 21, 60, 0, 30, 12, 5, 21, 90, 0, 35, 13, 28, 22, 125, 0, 20, 11},
            new int[30],
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 34, 145, 0, 20, 12, 3, 35, 145, 0, 20, 12}, 
            {0, 0, 0, 0, 0, 0, 23, 35, 0, 0, 20, 12, 23, 35, 0, 0, 20, 12, 22, 32, 0, 0, 20, 12, 23, 35, 0, 0, 20, 12}, 
            {25, 35, 0, 0, 20, 12, 24, 32, 0, 0, 20, 12, 25, 35, 0, 0, 20, 12, 24, 32, 0, 0, 20, 12, 25, 35, 0, 0, 20, 12}, 
            {4, 34, 145, 0, 20, 12, 5, 35, 145, 0, 20, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
        };
        // Right-hand counterpart with the same layout, used for slot 0; its offsets differ from
        // the left table, and row 3 takes source x 0 where the left table takes 145.
        this.rightHammerFrames = new int[][] {
            {3, 34, 0, 0, 20, 12, 6, 32, 0, 0, 20, 12, 5, 33, 0, 0, 20, 12, 5, 34, 0, 0, 20, 12, 6, 35, 0, 0, 20, 12},
            {3, 34, 0, 0, 20, 12, 5, 34, 0, 0, 20, 12, 16, 21, 60, 0, 30, 12, 7, 21, 90, 0, 35, 13, 0, 22, 125, 0, 20, 11}, 
            new int[30],
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 34, 0, 0, 20, 12, 5, 35, 0, 0, 20, 12}, 
            {0, 0, 0, 0, 0, 0, 5, 35, 0, 0, 20, 12, 5, 35, 0, 0, 20, 12, 6, 32, 0, 0, 20, 12, 5, 34, 0, 0, 20, 12}, 
            {3, 35, 0, 0, 20, 12, 4, 32, 0, 0, 20, 12, 3, 35, 0, 0, 20, 12, 3, 32, 0, 0, 20, 12, 3, 35, 0, 0, 20, 12}, 
            {21, 34, 145, 0, 20, 12, 20, 35, 145, 0, 20, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
        };
    }
    
    /**
     * Slot 0 takes the "-1" variant of id0 while slots 1 and 2 take "-2" variants; character and
     * hammer sheets are all cut as 5 columns by 7 rows, e.g. a 150×280 sheet gives 30×40 cells.
     */
    public final void loadCharAndHammerImages(final int id0, final int id1, final int id2) {
        try {
            charImages[0] = Image.createImage("/char/char" + id0 + "-1.png");
            charImages[1] = Image.createImage("/char/char" + id1 + "-2.png");
            charImages[2] = Image.createImage("/char/char" + id2 + "-2.png");
            hammerImages[0] = Image.createImage("/char/hammer_right.png");
            hammerImages[1] = Image.createImage("/char/hammer_left.png");
        }
        catch (IOException ex) {}
        this.charFrameWidth[0] = charImages[0].getWidth() / 5;
        this.charFrameHeight[0] = charImages[0].getHeight() / 7;
        this.charFrameWidth[1] = charImages[1].getWidth() / 5;
        this.charFrameHeight[1] = charImages[1].getHeight() / 7;
        this.charFrameWidth[2] = charImages[2].getWidth() / 5;
        this.charFrameHeight[2] = charImages[2].getHeight() / 7;
        this.hammerFrameWidth[0] = hammerImages[0].getWidth() / 5;
        this.hammerFrameHeight[0] = hammerImages[0].getHeight() / 7;
        this.hammerFrameWidth[1] = hammerImages[1].getWidth() / 5;
        this.hammerFrameHeight[1] = hammerImages[1].getHeight() / 7;
    }
    
    /**
     * Loads the fixed "-2" sheets for ids 1 to 3 into slots 0 to 2 with the same 5 by 7 cutting,
     * leaving the hammer images as they were.
     */
    public final void loadCharImages() {
        try {
            charImages[0] = Image.createImage("/char/char1-2.png");
            charImages[1] = Image.createImage("/char/char2-2.png");
            charImages[2] = Image.createImage("/char/char3-2.png");
        }
        catch (IOException ex) {}
        this.charFrameWidth[0] = charImages[0].getWidth() / 5;
        this.charFrameHeight[0] = charImages[0].getHeight() / 7;
        this.charFrameWidth[1] = charImages[1].getWidth() / 5;
        this.charFrameHeight[1] = charImages[1].getHeight() / 7;
        this.charFrameWidth[2] = charImages[2].getWidth() / 5;
        this.charFrameHeight[2] = charImages[2].getHeight() / 7;
    }
    
    /**
     * Clears only the character slots; the hammer images stay referenced, and drawing a character
     * afterwards needs a load call first.
     */
    public static void unloadCharImages() {
        charImages[0] = null;
        charImages[1] = null;
        charImages[2] = null;
    }
    
    /**
     * Mode 0 draws the plain cell. Any other mode first swaps some cells for row 5 alternatives,
     * and a positive mode also overlays the hammer for slots 0 and 1, never slot 2.
     */
    public final void drawCharacter(final Graphics graphics, final int screenX, final int screenY, final int slotIndex, int col, int row, final int mode) {
        // The remaps never chain because every target is in row 5 and no check tests row 5; e.g.
        // col 2, row 0 becomes col 4, row 5.
        if (mode != 0) {
            if (col == 1 && row == 0) {
                col = 3;
                row = 5;
            }
            if (col == 2 && row == 0) {
                col = 4;
                row = 5;
            }
            if (col == 3 && row == 4) {
                col = 1;
                row = 5;
            }
            if (col == 4 && row == 4) {
                col = 2;
                row = 5;
            }
            if (col == 1 && row == 1) {
                col = 0;
                row = 5;
            }
        }
        graphics.translate(screenX, screenY);
        graphics.setClip(0, 0, this.charFrameWidth[slotIndex], this.charFrameHeight[slotIndex]);
        // Anchor 20 is TOP | LEFT, so the sheet's top-left corner sits at minus col cell widths
        // and minus row cell heights; e.g. 30×40 cells with col 3, row 5 draw the sheet at (-90,
        // -200).
        graphics.drawImage(charImages[slotIndex], 0 - this.charFrameWidth[slotIndex] * col, 0 - this.charFrameHeight[slotIndex] * row, 20);
        if (mode > 0) {
            if (slotIndex == 1) {
                // The hammer offsets are applied on top of the screen translation and taken off
                // again straight after, so the final translate(-screenX, -screenY) returns the
                // origin to where it began. The table lookup uses the remapped row and column.
                graphics.translate(this.leftHammerFrames[row][col * 6 + 0], this.leftHammerFrames[row][col * 6 + 1]);
                graphics.setClip(0, 0, this.leftHammerFrames[row][col * 6 + 4], this.leftHammerFrames[row][col * 6 + 5]);
                graphics.drawImage(hammerImages[slotIndex], 0 - this.leftHammerFrames[row][col * 6 + 2], 0 - this.leftHammerFrames[row][col * 6 + 3], 20);
                graphics.translate(-this.leftHammerFrames[row][col * 6 + 0], -this.leftHammerFrames[row][col * 6 + 1]);
            }
            if (slotIndex == 0) {
                // For example, slot 0 at col 2, row 1 reads 16, 21, 60, 0, 30, 12, so it moves 16
                // right and 21 down, clips to 30×12 and shows the hammer sheet from x 60.
                graphics.translate(this.rightHammerFrames[row][col * 6 + 0], this.rightHammerFrames[row][col * 6 + 1]);
                graphics.setClip(0, 0, this.rightHammerFrames[row][col * 6 + 4], this.rightHammerFrames[row][col * 6 + 5]);
                graphics.drawImage(hammerImages[slotIndex], 0 - this.rightHammerFrames[row][col * 6 + 2], 0 - this.rightHammerFrames[row][col * 6 + 3], 20);
                graphics.translate(-this.rightHammerFrames[row][col * 6 + 0], -this.rightHammerFrames[row][col * 6 + 1]);
            }
        }
        graphics.translate(-screenX, -screenY);
    }
    
    /**
     * Puts the front-view sheet, cut 2 columns by 3 rows, in animal slot 0; loadAnimalImages later
     * overwrites that slot with another sheet of the same grid.
     */
    public final void loadAnimalFrontImage() {
        try {
            animalImages[0] = Image.createImage("/char/animal1f.png");
        }
        catch (Exception ex) {}
        this.animalFrameWidth[0] = animalImages[0].getWidth() / 2;
        this.animalFrameHeight[0] = animalImages[0].getHeight() / 3;
    }
    
    /**
     * Gal sheets are one row of 8 cells, so drawGal expects row 0, and the shout sheet is 3
     * columns by 2 rows.
     */
    public final void loadGalAndShoutImages() {
        try {
            galImages[0] = Image.createImage("/char/gal1.png");
            galImages[1] = Image.createImage("/char/gal2.png");
            shoutImage = Image.createImage("/shout.png");
        }
        catch (IOException ex) {}
        this.galFrameWidth[0] = galImages[0].getWidth() / 8;
        this.galFrameHeight[0] = galImages[0].getHeight();
        this.galFrameWidth[1] = galImages[1].getWidth() / 8;
        this.galFrameHeight[1] = galImages[1].getHeight();
        this.shoutFrameWidth = shoutImage.getWidth() / 3;
        this.shoutFrameHeight = shoutImage.getHeight() / 2;
    }
    
    /**
     * Also drops the shout image, so drawShout needs loadGalAndShoutImages to run again first.
     */
    public static void unloadGalImages() {
        galImages[0] = null;
        galImages[1] = null;
        shoutImage = null;
    }
    
    public final void drawGal(final Graphics graphics, final int screenX, final int screenY, final int galIndex, final int col, final int row) {
        graphics.translate(screenX, screenY);
        graphics.setClip(0, 0, this.galFrameWidth[galIndex], this.galFrameHeight[galIndex]);
        graphics.drawImage(galImages[galIndex], 0 - this.galFrameWidth[galIndex] * col, 0 - this.galFrameHeight[galIndex] * row, 20);
        graphics.translate(-screenX, -screenY);
    }
    
    public final void drawShout(final Graphics graphics, final int screenX, final int screenY, final int col, final int row) {
        graphics.translate(screenX, screenY);
        graphics.setClip(0, 0, this.shoutFrameWidth, this.shoutFrameHeight);
        graphics.drawImage(shoutImage, 0 - this.shoutFrameWidth * col, 0 - this.shoutFrameHeight * row, 20);
        graphics.translate(-screenX, -screenY);
    }
    
    /**
     * Slot 0 is a 2 by 3 grid, slot 1 one row of 5 and slot 2 one row of 3, so for slots 1 and 2
     * only row 0 lies on the sheet; the smoke image is loaded only here.
     */
    public final void loadAnimalImages() {
        try {
            animalImages[0] = Image.createImage("/char/animal1.png");
            smokeImage = Image.createImage("/char/smoke.png");
            animalImages[1] = Image.createImage("/char/animal2.png");
            animalImages[2] = Image.createImage("/char/animal3.png");
        }
        catch (IOException ex) {}
        this.animalFrameWidth[0] = animalImages[0].getWidth() / 2;
        this.animalFrameHeight[0] = animalImages[0].getHeight() / 3;
        this.animalFrameWidth[1] = animalImages[1].getWidth() / 5;
        this.animalFrameHeight[1] = animalImages[1].getHeight() / 1;
        this.animalFrameWidth[2] = animalImages[2].getWidth() / 3;
        this.animalFrameHeight[2] = animalImages[2].getHeight() / 1;
    }
    
    public static void unloadAnimalImages() {
        animalImages[0] = null;
        animalImages[1] = null;
        animalImages[2] = null;
    }
    
    public final void drawAnimal(final Graphics graphics, final int screenX, final int screenY, final int animalIndex, final int col, final int row) {
        graphics.translate(screenX, screenY);
        graphics.setClip(0, 0, this.animalFrameWidth[animalIndex], this.animalFrameHeight[animalIndex]);
        graphics.drawImage(animalImages[animalIndex], 0 - this.animalFrameWidth[animalIndex] * col, 0 - this.animalFrameHeight[animalIndex] * row, 20);
        graphics.translate(-screenX, -screenY);
    }
    
    /**
     * Draws exactly as drawAnimal does, with the same arguments and clip.
     */
    public final void drawAnimalAlt(final Graphics graphics, final int screenX, final int screenY, final int animalIndex, final int col, final int row) {
        graphics.translate(screenX, screenY);
        graphics.setClip(0, 0, this.animalFrameWidth[animalIndex], this.animalFrameHeight[animalIndex]);
        graphics.drawImage(animalImages[animalIndex], 0 - this.animalFrameWidth[animalIndex] * col, 0 - this.animalFrameHeight[animalIndex] * row, 20);
        graphics.translate(-screenX, -screenY);
    }
    
    /**
     * The switch sets a source rectangle kept in fields: frames 0 and 1 both show the 54×15 strip
     * at the top, and frame 2 the 54×18 strip from y 33. Any other frame reuses the last
     * rectangle, or a 0×0 clip if none has been set yet.
     */
    public final void drawSmoke(final Graphics graphics, final int screenX, final int screenY, final int frame) {
        switch (frame) {
            case 0: {
                this.smokeOffsetX = 0;
                this.smokeOffsetY = 0;
                this.smokeWidth = 54;
                this.smokeHeight = 15;
                break;
            }
            case 1: {
                this.smokeOffsetX = 0;
                this.smokeOffsetY = 0;
                this.smokeWidth = 54;
                this.smokeHeight = 15;
                break;
            }
            case 2: {
                this.smokeOffsetX = 0;
                this.smokeOffsetY = 33;
                this.smokeWidth = 54;
                this.smokeHeight = 18;
                break;
            }
        }
        graphics.translate(screenX, screenY);
        graphics.setClip(0, 0, this.smokeWidth, this.smokeHeight);
        // Shifting by the negated source offset puts that strip at the clip origin; e.g. frame 2
        // draws the sheet at (0, -33).
        graphics.drawImage(SpriteBank.smokeImage, 0 - this.smokeOffsetX, 0 - this.smokeOffsetY, 20);
        graphics.translate(-screenX, -screenY);
    }
}
