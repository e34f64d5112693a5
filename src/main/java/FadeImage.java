import javax.microedition.lcdui.Graphics;

public final class FadeImage extends RgbImage
{
	public static final int[] alphaLevels = { 0, 63, 127, 191, 255, 218, 182, 145, 109, 72, 36, 0 };
	public int fromIndex;
	public int toIndex;
	public boolean dirty;
	
	public FadeImage(final String s, final int fromIndex, final int toIndex, final int offsetX, final int offsetY) {
		super(s, true);
		this.fromIndex = fromIndex;
		this.toIndex = toIndex;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}
	
	public final void setFade(final int n) {
		if (n < this.fromIndex || n > this.toIndex) {
			return;
		}
		this.applyAlpha(FadeImage.alphaLevels[n - this.fromIndex]);
		this.dirty = true;
	}
	
	// Pixels holding the transparent key value 255 are left untouched.
	private void applyAlpha(int pixels) {
		int n = 0;
		while (n < this.pixels.length) {
			if (this.pixels[n] != 255) {
				this.pixels[n] = ((this.pixels[n] & 0xFFFFFF) | ((pixels & 0xFF) << 24));
			}
			++n;
		}
	}
	
	public final void drawFade(final Graphics graphics) {
		if (this.dirty) {
			graphics.drawRGB(this.pixels, 0, this.width, this.offsetX, this.offsetY, this.width, this.height, true);
			this.dirty = false;
		}
	}
}
