/*
 * Loads an image resource into an ARGB pixel array together with its width and height, and can
 * optionally clear its background colour.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class PixelImage {
	public int[] pixels;

	public int width;

	public int height;

	public int originX;

	public int originY;
	
	public PixelImage(String path, boolean clearBackground) {
		Image image = null;
		try {
			image = Image.createImage(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.width = image.getWidth();
		this.height = image.getHeight();
		this.pixels = new int[this.width * this.height];
		image.getRGB(this.pixels, 0, this.width, 0, 0, this.width,
				this.height);
		// When clearBackground is set, every pixel equal to the top-left one becomes 255. As ARGB, 255
		// has an alpha of 0, so those pixels become fully transparent.
		if (clearBackground) {
			int background = this.pixels[0];
			for (int j = 0; j < this.pixels.length; j++) {
				if (this.pixels[j] == background)
					this.pixels[j] = 255;
			}
		}
	}
}
