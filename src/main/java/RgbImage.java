import java.io.IOException;

import javax.microedition.lcdui.Image;

public class RgbImage
{
    public int[] pixels;
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;
    
    public RgbImage(final String s, final boolean b) {
        Image image = null;
        try {
            image = Image.createImage(s);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        this.width = image.getWidth();
        this.height = image.getHeight();
        this.pixels = new int[this.width * this.height];
        image.getRGB(this.pixels, 0, this.width, 0, 0, this.width, this.height);
        if (b) {
            // Every pixel matching the top-left colour is replaced by the key value 255.
            final int n = this.pixels[0];
            for (int i = 0; i < this.pixels.length; ++i) {
                if (this.pixels[i] == n) {
                    this.pixels[i] = 255;
                }
            }
        }
    }
}
