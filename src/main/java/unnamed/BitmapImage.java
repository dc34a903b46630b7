/*
 * Wraps a MIDP Image that is loaded from a resource, created blank, or built from ARGB data, and
 * caches its size and half-size. It also hands out a Surface for drawing onto the image. Surface
 * reads the image field directly to draw or sample this bitmap.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * 图片数据
 * 
 */
public final class BitmapImage {

	// 图片
	Image image;

	// 图片大小
	private int width, height;

	// 图片中心点
	private int halfWidth, halfHeight;

	private Surface painter;

	private BitmapImage(String pngName) throws IOException {
		image = Image.createImage(pngName);
		width = image.getWidth();
		height = image.getHeight();
		halfWidth = (short) (width >> 1);
		halfHeight = (short) (height >> 1);
	}

	public BitmapImage(int width, int height) {
		image = Image.createImage(width, height);
		this.width = image.getWidth();
		this.height = image.getHeight();
		this.halfWidth = (short) (this.width >> 1);
		this.halfHeight = (short) (this.height >> 1);
	}

	private BitmapImage(int[] rgbData, int width, int height) {
		image = Image.createRGBImage(rgbData, width, height, true);
		this.width = image.getWidth();
		this.height = image.getHeight();
		this.halfWidth = (short) (this.width >> 1);
		this.halfHeight = (short) (this.height >> 1);
	}

	/**
	 * Lazily creates one Surface bound to the image's Graphics and then reuses it. MIDP gives a
	 * Graphics only for mutable images, which here are those made by the (width, height)
	 * constructor.
	 */
	public final Surface getPainter() {
		if (painter == null) {
			painter = new Surface(width, height);
			painter.bind(image.getGraphics());
		}
		return painter;
	}

	public final int getHeight() {
		return height;
	}

	public final int getWidth() {
		return width;
	}

	public final int getFrameHeight() {
		return halfHeight;
	}

	public final int getHalfWidth() {
		return halfWidth;
	}

	public final void getRgb(int[] rgbData, int scanlength, int x, int y,
			int width, int height) {
		image.getRGB(rgbData, 0, scanlength, x, y, width, height);
	}

	public static BitmapImage load(String path) throws IOException {
		return new BitmapImage(path);
	}

	public static BitmapImage fromArgb(int[] argb, int width, int height) {
		// Non-positive sizes throw IllegalArgumentException. The array must hold width*height
		// pixels, so a 4 by 3 image needs at least 12.
		if (width > 0 && height > 0) {
			if (width * height > argb.length) {
				throw new ArrayIndexOutOfBoundsException();
			}
			return new BitmapImage(argb, width, height);
		}
		throw new IllegalArgumentException();
	}

}
