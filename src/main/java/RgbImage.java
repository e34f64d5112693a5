/*
 * Loads an image resource into an ARGB int array along with its width and height. With
 * clearBackground set, every pixel equal to the top-left one becomes 255, whose zero alpha byte
 * draws as transparent when drawRGB processes alpha.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class RgbImage
{
    public int[] pixels;
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;
    
    public RgbImage(final String path, final boolean clearBackground) {
        Image image = null;
        try {
            image = Image.createImage(path);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        this.width = image.getWidth();
        this.height = image.getHeight();
        this.pixels = new int[this.width * this.height];
        // A scanlength equal to width packs the rows contiguously, so pixel (x, y) sits at index y
        // * width + x.
        image.getRGB(this.pixels, 0, this.width, 0, 0, this.width, this.height);
        if (clearBackground) {
            // Every pixel matching the top-left colour is replaced by the key value 255.
            final int background = this.pixels[0];
            for (int i = 0; i < this.pixels.length; ++i) {
                if (this.pixels[i] == background) {
                    this.pixels[i] = 255;
                }
            }
        }
    }
}
