/*
 * Fades a keyed RGB image in and out over a range of steps. setFade maps a step inside
 * fromIndex..toIndex to an alpha from alphaLevels, rewrites every non-key pixel's alpha byte and
 * marks the image dirty. drawFade then paints it once for each such change.
 */
import javax.microedition.lcdui.Graphics;

public final class FadeImage extends RgbImage
{
	public static final int[] alphaLevels = { 0, 63, 127, 191, 255, 218, 182, 145, 109, 72, 36, 0 };
	public int fromIndex;
	public int toIndex;
	public boolean dirty;
	
	public FadeImage(final String path, final int fromIndex, final int toIndex, final int offsetX, final int offsetY) {
		super(path, true);
		this.fromIndex = fromIndex;
		this.toIndex = toIndex;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}
	
	public final void setFade(final int step) {
		if (step < this.fromIndex || step > this.toIndex) {
			return;
		}
		// The index is step minus fromIndex, so the range can span at most 12 steps; e.g.
		// fromIndex 10 and step 14 give alphaLevels[4] = 255, fully opaque.
		this.applyAlpha(FadeImage.alphaLevels[step - this.fromIndex]);
		this.dirty = true;
	}
	
	// Pixels holding the transparent key value 255 are left untouched.
	private void applyAlpha(int alpha) {
		int i = 0;
		while (i < this.pixels.length) {
			if (this.pixels[i] != 255) {
				this.pixels[i] = ((this.pixels[i] & 0xFFFFFF) | ((alpha & 0xFF) << 24));
			}
			++i;
		}
	}
	
	public final void drawFade(final Graphics graphics) {
		if (this.dirty) {
			graphics.drawRGB(this.pixels, 0, this.width, this.offsetX, this.offsetY, this.width, this.height, true);
			this.dirty = false;
		}
	}
}
