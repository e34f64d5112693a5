/*
 * Draws animation frames for three character slots, three animals and a smoke effect with MIDP
 * Graphics. Each draw translates to the screen point, clips to one cell, draws the whole sheet
 * shifted so the wanted cell sits at the origin, then translates back. Images are static and
 * shared by all instances, but cell sizes live in each instance, so loadCharImages or
 * loadAnimalImages must run on the instance before drawPlayer or draw. drawPlayer maps a requested
 * pose to a sheet cell, draws it through drawCharFrame, then may overlay hammer pieces placed from
 * the region tables.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
    /**
     * Cell width per character slot, set in loadCharImages as sheet width / 3; it stays 0 until
     * then.
     */
    public int[] frameWidths = new int[3];
    public int[] frameHeights = new int[3];
    public static Image[] charImages = new Image[3];
    public static Image hammerImage;
    public int[] animalFrameWidths = new int[3];
    public int[] animalFrameHeights = new int[3];
    public static Image[] animalImages = new Image[3];
    public int[] slotCounts = new int[2];
    public int frameIndex;
    public static Image smokeImage;
    /**
     * smokeOffsetX through smokeHeight hold the source rectangle chosen by the latest drawOverlay
     * call and persist between calls.
     */
    public int smokeOffsetX;
    public int smokeOffsetY;
    public int smokeWidth;
    public int smokeHeight;
    // Hammer placement for character 0 (drawn mirrored): int[5 rows][3 cols * 6 entries]
    // Each 6-entry group: translateX, translateY, srcX, srcY, width, height
    public int[][] rightHammerRegions = new int[][] {
        { 1, 18, 0, 0, 9, 6, 0, 11, 9, 0, 8, 6, 8, 10, 17, 0, 15, 6 },
        { 3, 17, 0, 0, 9, 6, 3, 18, 0, 0, 9, 6, 0, 0, 0, 0, 0, 0 },
        { 3, 17, 0, 0, 9, 6, 3, 19, 0, 0, 9, 6, 0, 0, 0, 0, 0, 0 },
        { 2, 17, 0, 0, 9, 6, 2, 18, 0, 0, 9, 6, 0, 0, 0, 0, 0, 0 },
        { 2, 17, 0, 0, 9, 6, 2, 19, 0, 0, 9, 6, 2, 18, 0, 0, 9, 6 },
    };
    // Hammer placement for character 1: int[5 rows][3 cols * 6 entries]
    public int[][] leftHammerRegions = new int[][] {
        { 14, 18, 0, 0, 9, 6, 16, 11, 9, 0, 8, 6, 1, 10, 17, 0, 15, 6 },
        { 12, 17, 0, 0, 9, 6, 12, 18, 0, 0, 9, 6, 0, 0, 0, 0, 0, 0 },
        { 12, 17, 0, 0, 9, 6, 12, 19, 0, 0, 9, 6, 0, 0, 0, 0, 0, 0 },
        { 13, 17, 0, 0, 9, 6, 13, 18, 0, 0, 9, 6, 0, 0, 0, 0, 0, 0 },
        { 13, 17, 0, 0, 9, 6, 13, 19, 0, 0, 9, 6, 13, 18, 0, 0, 9, 6 },
    };

    public AnimatedSprite() {
        // No-op, all fields are initialized inline
    }

    /**
     * Loads 3 character sprite images and hammer image.
     * Each image is divided into a grid: 3 columns x 5 rows.
     */
    public final void loadCharImages(int id0, int id1, int id2) {
        // An IOException stops loading at the failing image and is ignored, so later slots keep
        // whatever they held before.
        try {
            // The path is "/char" + id + "-1.png", so id0 = 4 loads "/char4-1.png".
            charImages[0] = Image.createImage(new StringBuffer("/char").append(id0).append("-1.png").toString());
            charImages[1] = Image.createImage(new StringBuffer("/char").append(id1).append("-1.png").toString());
            charImages[2] = Image.createImage(new StringBuffer("/char").append(id2).append("-1.png").toString());
            hammerImage = Image.createImage("/hammer_left.png");
        } catch (IOException ex) {
        }

        // Calculate frame dimensions (3 columns x 5 rows)
        frameWidths[0] = charImages[0].getWidth() / 3;
        // Integer division drops any remainder; a 45x100 sheet gives 15x20 cells.
        frameHeights[0] = charImages[0].getHeight() / 5;
        frameWidths[1] = charImages[1].getWidth() / 3;
        frameHeights[1] = charImages[1].getHeight() / 5;
        frameWidths[2] = charImages[2].getWidth() / 3;
        frameHeights[2] = charImages[2].getHeight() / 5;
    }

    /**
     * Releases all character images.
     */
    public static void releaseCharImages() {
        // The images are static, so this clears them for every instance, and they must be loaded
        // again before drawPlayer is called.
        charImages[0] = null;
        charImages[1] = null;
        charImages[2] = null;
        hammerImage = null;
    }

    /**
     * Draws a character with an optional hammer overlay.
     */
    public final void drawPlayer(Graphics g, int screenX, int screenY, int slotIndex, int col, int row, int mode) {
        // Frame mapping: adjusts (col, row) based on hammer mode
        boolean handled = false;

        // When mode is nonzero the hammer mapping is tried first; for example col 1, row 0 becomes
        // cell (0,3) here, while with mode 0 it becomes (0,1).
        if (mode != 0) {
            handled = true;
            // Hammer frame remapping
            if (col == 1 && row == 0) {
                col = 0;
                row = 3;
            } else if (col == 2 && row == 0) {
                col = 1;
                row = 3;
            } else if (col == 3 && row == 4) {
                col = 0;
                row = 4;
            } else if (col == 4 && row == 4) {
                col = 1;
                row = 4;
            } else if (col == 1 && row == 1) {
                col = 0;
                row = 0;
            } else {
                // If no hammer pair matched, the regular mapping below still gets a chance.
                handled = false;
            }
        }

        // Pairs not listed pass through unchanged, so callers must already give col 0..2 and row
        // 0..4 for them; the sheet grid and the 5-row, 18-entry hammer tables both assume that
        // range.
        if (!handled) {
            // Regular frame remapping
            if (col == 3 && row == 5) {
                col = 0;
                row = 3;
            } else if (col == 4 && row == 5) {
                col = 1;
                row = 3;
            } else if (col == 1 && row == 5) {
                col = 0;
                row = 4;
            } else if (col == 2 && row == 5) {
                col = 1;
                row = 4;
            } else if (col == 1 && row == 0) {
                col = 0;
                row = 1;
            } else if (col == 2 && row == 0) {
                col = 1;
                row = 1;
            } else if (col == 3 && row == 4) {
                col = 0;
                row = 2;
            } else if (col == 4 && row == 4) {
                col = 1;
                row = 2;
            } else if (col == 2 && row == 1) {
                col = 1;
                row = 0;
            } else if (col == 3 && row == 1) {
                col = 2;
                row = 0;
            } else if (col == 4 && row == 1) {
                col = 2;
                row = 0;
            } else if (col == 0 && row == 3) {
                col = 2;
                row = 1;
            } else if (col == 1 && row == 3) {
                col = 2;
                row = 2;
            } else if (col == 2 && row == 3) {
                col = 2;
                row = 2;
            } else if (col == 3 && row == 2) {
                col = 2;
                row = 3;
            } else if (col == 4 && row == 2) {
                col = 2;
                row = 3;
            } else if (col == 1 && row == 4) {
                col = 2;
                row = 4;
            } else if (col == 2 && row == 4) {
                col = 2;
                row = 4;
            } else if (col == 0 && row == 1) {
                col = 0;
                row = 0;
            } else if (col == 1 && row == 1) {
                col = 2;
                row = 4;
            }
        }

        // The clip set in drawCharFrame and the hammer offsets below are all relative to this
        // translated origin.
        g.translate(screenX, screenY);

        // Draw character frame
        drawCharFrame(g, slotIndex, 0 - frameWidths[slotIndex] * col, 0 - frameHeights[slotIndex] * row, 20);

        // Only a positive mode draws a hammer; a negative mode still uses the hammer mapping
        // above. Table entries col*6 to col*6+5 give translate x, translate y, source x, source y,
        // width and height; slot 0, row 0, col 1 gives a shift of (0,11) and an 8x6 piece from
        // (9,0). Slot 2 gets no hammer.
        if (mode > 0) {
            // Draw hammer overlay
            if (slotIndex == 1) {
                // The new clip is set after the shift, so for slot 1 the hammer piece is cut to
                // its own size at the shifted origin.
                g.translate(leftHammerRegions[row][col * 6 + 0], leftHammerRegions[row][col * 6 + 1]);
                g.setClip(0, 0, leftHammerRegions[row][col * 6 + 4], leftHammerRegions[row][col * 6 + 5]);
                g.drawImage(hammerImage, 0 - leftHammerRegions[row][col * 6 + 2], 0 - leftHammerRegions[row][col * 6 + 3], 20);
                g.translate(-leftHammerRegions[row][col * 6 + 0], -leftHammerRegions[row][col * 6 + 1]);
            }
            if (slotIndex == 0) {
                g.translate(rightHammerRegions[row][col * 6 + 0], rightHammerRegions[row][col * 6 + 1]);
                // No new clip is set here, so the character-frame clip from drawCharFrame still
                // limits the piece. Transform 2 is Sprite.TRANS_MIRROR and anchor 20 is TOP|LEFT.
                g.drawRegion(hammerImage,
                    rightHammerRegions[row][col * 6 + 2], rightHammerRegions[row][col * 6 + 3],
                    rightHammerRegions[row][col * 6 + 4], rightHammerRegions[row][col * 6 + 5],
                    2, 0, 0, 20);
                // Undoing the hammer shift leaves only the screen translation, which the final
                // translate removes.
                g.translate(-rightHammerRegions[row][col * 6 + 0], -rightHammerRegions[row][col * 6 + 1]);
            }
        }

        g.translate(-screenX, -screenY);
    }

    /**
     * Draws a character frame from the appropriate image (normal or mirrored).
     * Uses drawImage for character 0, drawRegion for characters 1 and 2 (horizontal flip).
     */
    private void drawCharFrame(Graphics g, int charIndex, int offsetX, int offsetY, int anchor) {
        // Slot 0 draws the whole sheet at negative offsets; other slots negate the offsets back
        // into a source rectangle for drawRegion, so slot 1 at col 2, row 1 with 15x20 cells reads
        // from (30,20) and mirrors it.
        if (charIndex == 0) {
            g.setClip(0, 0, frameWidths[charIndex], frameHeights[charIndex]);
            g.drawImage(charImages[charIndex], offsetX, offsetY, anchor);
        } else {
            // Characters 1 and 2: horizontal flip using drawRegion
            g.setClip(0, 0, frameWidths[charIndex], frameHeights[charIndex]);
            g.drawRegion(charImages[charIndex], -offsetX, -offsetY,
                frameWidths[charIndex], frameHeights[charIndex], 2, 0, 0, anchor);
        }
    }

    /**
     * Loads 3 animal sprites and smoke image.
     */
    public final void loadAnimalImages() {
        // smokeImage loads after animal1, so a failure on animal1 leaves the smoke and the
        // remaining animals unloaded.
        try {
            animalImages[0] = Image.createImage("/animal1.png");
            smokeImage = Image.createImage("/smoke.png");
            animalImages[1] = Image.createImage("/animal2.png");
            animalImages[2] = Image.createImage("/animal3.png");
        } catch (IOException ex) {
        }

        // Grid: animal1 (2 cols x 3 rows), animal2 (5 cols x 1 row), animal3 (3 cols x 1 row)
        animalFrameWidths[0] = animalImages[0].getWidth() / 2;
        animalFrameHeights[0] = animalImages[0].getHeight() / 3;
        // A 60-pixel-wide animal2 sheet gives 12-pixel cells, and its single row keeps the full
        // height.
        animalFrameWidths[1] = animalImages[1].getWidth() / 5;
        animalFrameHeights[1] = animalImages[1].getHeight() / 1;
        animalFrameWidths[2] = animalImages[2].getWidth() / 3;
        animalFrameHeights[2] = animalImages[2].getHeight() / 1;
    }

    /**
     * Releases all animal images.
     */
    public static void releaseAnimalImages() {
        // smokeImage is not cleared here and stays usable by drawOverlay.
        animalImages[0] = null;
        animalImages[1] = null;
        animalImages[2] = null;
    }

    /**
     * Draws an animal frame.
     */
    public final void draw(Graphics g, int screenX, int screenY, int animalIndex, int col, int row) {
        // No pose mapping is applied; col and row index the sheet grid directly, so animal 0
        // accepts col 0..1 and row 0..2.
        g.translate(screenX, screenY);
        g.setClip(0, 0, animalFrameWidths[animalIndex], animalFrameHeights[animalIndex]);
        g.drawImage(animalImages[animalIndex], 0 - animalFrameWidths[animalIndex] * col, 0 - animalFrameHeights[animalIndex] * row, 20);
        g.translate(-screenX, -screenY);
    }

    /**
     * Draws a smoke animation frame.
     */
    public final void drawOverlay(Graphics g, int screenX, int screenY, int frame) {
        // Frames other than 0..2 keep the rectangle from the previous call; before any valid frame
        // the size is 0x0, so the clip is empty and nothing shows. Frames 0 and 1 choose the same
        // strip.
        switch (frame) {
            case 0:
                smokeOffsetX = 0;
                smokeOffsetY = 0;
                smokeWidth = 54;
                smokeHeight = 15;
                break;
            case 1:
                smokeOffsetX = 0;
                smokeOffsetY = 0;
                smokeWidth = 54;
                smokeHeight = 15;
                break;
            case 2:
                smokeOffsetX = 0;
                // Frame 2 reads an 18-pixel-tall strip that starts 33 pixels down the sheet.
                smokeOffsetY = 33;
                smokeWidth = 54;
                smokeHeight = 18;
                break;
        }

        g.translate(screenX, screenY);
        g.setClip(0, 0, smokeWidth, smokeHeight);
        // Negating the offsets places sheet point (smokeOffsetX, smokeOffsetY) at the screen
        // position, inside the clip set above.
        g.drawImage(smokeImage, 0 - smokeOffsetX, 0 - smokeOffsetY, 20);
        g.translate(-screenX, -screenY);
    }
}
