/*
 * Draws lines, shapes, text and images onto a bound MIDP Graphics, adding alpha and scaling that
 * plain Graphics lacks. bind must run before any drawing, because every draw method uses the
 * graphics or directGraphics it sets. The color setters update a stored alpha that drawImage,
 * drawRegion and fillTriangle apply. setScale sets 8.8 fixed-point factors used by the two image
 * methods. At alpha 255 and scale 256 those methods hand off to Graphics. Otherwise they resample
 * each row by nearest neighbour and draw it with drawRGB.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * 屏幕绘制辅助方法
 *   
 */
public final class Surface {

	/**
	 * Starts opaque and at scale 256 (1:1), so image draws take the direct path until these
	 * change. The sizes arrays already exist here because field initializers run before this body.
	 */
	public Surface(int width, int height) {
		alpha = 255;
		scaleX = scaleY = 256;
		sizes[2] = sizeBackup[2] = width;
		sizes[3] = sizeBackup[3] = height;
	}

	private TextFont font = TextFont.getDefault();
	private int[] sizes = new int[4], sizeBackup = new int[4];

	public Graphics graphics;
	private DirectGraphics directGraphics = null;

	public final void bind(Graphics graphics) {
		this.graphics = graphics;

		// 取得DirectGraphics实例
		directGraphics = DirectUtils.getDirectGraphics(graphics);

		// 第一次绑定时初始化
		if (!this.initialized) {
			graphics.getClipWidth();
			graphics.getClipHeight();

			this.initialized = true;
		}
	}

	public boolean initialized;

	public final void setClip(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}

	private int alpha;

	// --------------------
	// 颜色操作方法
	// --------------------

	private int scaleX, scaleY;

	/**
	 * The stored alpha is capped at 255 and combined with the current RGB from
	 * graphics.getColor(), which has no alpha byte.
	 */
	public final void setAlpha(int a) {
		alpha = Math.min(a, 255);
		directGraphics.setARGBColor((a << 24) | graphics.getColor());
	}

	/**
	 * An alpha byte of zero keeps the previous alpha. With alpha 128, 0x00FF0000 becomes
	 * 0x80FF0000, while 0x40FF0000 sets alpha to 64.
	 */
	public final void setColor(int argbColor) {
		int a = argbColor >>> 24;

		if (a > 0)
			alpha = a;

		directGraphics
				.setARGBColor((alpha << 24) | ((argbColor >> 16 & 255) << 16)
						| ((argbColor >> 8 & 255) << 8) | (argbColor & 255));
	}

	public final void setAlphaColor(int alpha2) {
		alpha = alpha2;
		directGraphics.setARGBColor((alpha2 << 24) | 16777215);
	}

	/**
	 * 混合2个ARGB颜色值
	 */
	public static int blend(int from, int to, int transition) {
		// Treats transition as a fraction of 256 and applies it per channel. Blending 0xFF000000
		// to 0xFFFFFFFF at 128 gives red 0 + (255*128 >> 8) = 127, so the result is 0xFF7F7F7F.
		int result = 0;
		int sa = from >>> 24;
		int da = to >>> 24;
		int sr = from >> 16 & 255;
		int dr = to >> 16 & 255;
		int sg = from >> 8 & 255;
		int dg = to >> 8 & 255;
		int sb = from & 255;
		int db = to & 255;
		if (sa > 0 || da > 0) {
			int na = sa + ((da - sa) * transition >> 8);
			result |= (na << 24);
		}
		result |= (((sr + ((dr - sr) * transition >> 8)) << 16)
				| ((sg + ((dg - sg) * transition >> 8)) << 8) | ((sb + ((db - sb)
				* transition >> 8))));
		return result;
	}

	/**
	 * 混合颜色并使用
	 */
	public final void setBlendColor(int col1, int col2, int transition) {
		setColor(blend(col1, col2, transition));
	}

	/**
	 * 设置绘制缩放操作
	 * 
	 *            值为256时表示不缩放
	 */
	public final void setScale(int scaleX, int scaleY) {
		// 256 means 1:1 and 128 means half size. Negatives become 0, and a zero scale makes both
		// image methods draw nothing.
		if (scaleX < 0)
			scaleX = 0;
		if (scaleY < 0)
			scaleY = 0;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
	}

	public final void drawLine(int x0, int y0, int x1, int y1) {
		graphics.drawLine(x0, y0, x1, y1);
	}

	public final void fillRect(int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}

	public final void fillArc(int x, int y, int width, int height,
			int startAngle, int arcAngle) {
		// A non-positive arcAngle draws nothing. An arcAngle of 360 or more fills the whole
		// ellipse as two 180-degree halves and ignores startAngle.
		if (arcAngle > 0)
			if (arcAngle >= 360) {
				graphics.fillArc(x, y, width, height, 0, 180);
				graphics.fillArc(x, y, width, height, 180, 180);
			} else
				graphics.fillArc(x, y, width, height, startAngle, arcAngle);
	}

	public final void drawTriangle(int x1, int y1, int x2, int y2, int x3,
			int y3) {
		graphics.drawLine(x1, y1, x2, y2);
		graphics.drawLine(x2, y2, x3, y3);
		graphics.drawLine(x3, y3, x1, y1);
	}
	
	// ------------------------------------------------

	public final void fillTriangle(int x1, int y1, int x2, int y2, int x3,
			int y3) {
		// Fills through DirectGraphics so the stored alpha is combined with the current RGB.
		directGraphics.fillPolygon(new int[] { x1, x2, x3 }, 0, new int[] { y1,
				y2, y3 }, 0, 3, (alpha << 24) | graphics.getColor());
	}	

	// ------------------------------------------------

	public final void setFont(TextFont f) {
		 font = f;
		 graphics.setFont(f.font);
	}
	
	public final void drawText(String text, int x, int y, int anchor) {
		// Turns the anchor into a top-left position by hand, then draws with anchor 0. Flags add
		// up, and VCENTER shifts up by half the baseline position.
		if ((anchor & Graphics.BOTTOM) != 0)
			y -= font.font.getHeight();
		if ((anchor & Graphics.BASELINE) != 0)
			y -= font.font.getBaselinePosition();
		if ((anchor & Graphics.RIGHT) != 0)
			x -= font.measureWidth(text);
		if ((anchor & Graphics.VCENTER) != 0)
			y -= font.font.getBaselinePosition() >> 1;
		if ((anchor & Graphics.HCENTER) != 0)
			x -= font.measureWidth(text) >> 1;

		graphics.drawString(text, x, y, 0);
	}

	public final void drawPixels(int[] rgbData, int offset, int scanlength,
			int y, int width, int height) {
		// Copies raw pixels to x = 0 with no alpha processing.
		graphics.drawRGB(rgbData, offset, scanlength, 0, y, width, height, false);
	}

	public final void drawImage(BitmapImage sourceImage, int x, int y, int anchor) {
		// 避免多余绘制
		if (this.alpha <= 0)
			return;

		// This first pass positions the unscaled image.
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= sourceImage.getHeight();
		}
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= sourceImage.getWidth();
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= sourceImage.getHeight() >> 1;
		}
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= sourceImage.getWidth() >> 1;
		}

		if (alpha == 255 && scaleX == 256 && scaleY == 256) {
			graphics.drawImage(sourceImage.image, x, y, 0);
			return;
		}

		int cx = 0;
		int cy = 0;
		int sourceWidth = sourceImage.getWidth();
		int sourceHeight = sourceImage.getHeight();
		// Uses 8.8 fixed point, so a 40-pixel-wide image at scaleX 128 becomes 40*128 >> 8 = 20
		// wide.
		int width = sourceWidth * scaleX >> 8;
		int height = sourceHeight * scaleY >> 8;
		if (width == 0 || height == 0) {
			return;
		}
		// Moves the box from the unscaled to the scaled size so the anchor still holds. With
		// BOTTOM, a height of 40 scaled to 20 moves y down by 20.
		if ((anchor & Graphics.BOTTOM) != 0) {
			y += sourceHeight - height;
		}
		if ((anchor & Graphics.RIGHT) != 0) {
			x += sourceWidth - width;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y += sourceHeight - height >> 1;
		}
		if ((anchor & Graphics.HCENTER) != 0) {
			x += sourceWidth - width >> 1;
		}

		// Any exception ends the draw silently.
		try {
			int[] rowPixels = new int[sourceWidth];
			int[] rgbData = new int[width];
			// The steps are 19.13 fixed point. For 40 source columns over 20 drawn, (40 << 13) /
			// 20 = 16384, so drawn column i reads source column 2i.
			int sampleX = (sourceWidth << 13) / width;
			int sampleY = (sourceHeight << 13) / height;

			// cx and cy are how far the image starts left of or above the clip. width and height
			// are cut at the clip's right and bottom edges, so the loops skip pixels outside the
			// clip.
			if (x < graphics.getClipX()) {
				cx = graphics.getClipX() - x;
			}
			if (x + width > graphics.getClipX() + graphics.getClipWidth()) {
				width -= (x + width) - (graphics.getClipX() + graphics.getClipWidth());
			}
			if (y < graphics.getClipY()) {
				cy = graphics.getClipY() - y;
			}
			if (y + height > graphics.getClipY() + graphics.getClipHeight()) {
				height -= (y + height) - (graphics.getClipY() + graphics.getClipHeight());
			}

			if (this.alpha > 254) {
				for (int j = cy; j < height; j++) {
					sourceImage.getRgb(rowPixels, sourceWidth, 0, j * sampleY >> 13,
							sourceWidth, 1);
					for (int i = cx; i < width; i++) {
						rgbData[i] = rowPixels[i * sampleX >> 13];
					}
					graphics.drawRGB(rgbData, 0, width, x, y + j, width, 1, true);
				}
			} else {
				int pixelAlpha = this.alpha;
				for (int j = cy; j < height; j++) {
					sourceImage.getRgb(rowPixels, sourceWidth, 0, j * sampleY >> 13,
							sourceWidth, 1);
					for (int i = cx; i < width; i++) {
						int index = i * sampleX >> 13;
						// Fully transparent source pixels are kept as they are; others have their
						// alpha scaled by the painter's alpha.
						if ((rowPixels[index] >>> 24) == 0) {
							rgbData[i] = rowPixels[index];
						} else {
							// New alpha is source alpha times painter alpha over 256, e.g. 255 *
							// 128 >> 8 = 127.
							rgbData[i] = ((rowPixels[index] >>> 24) * pixelAlpha >> 8 << 24) | (rowPixels[index] & 0xFFFFFF);
						}
					}
					graphics.drawRGB(rgbData, 0, width, x, y + j, width, 1, true);
				}
			}
		} catch (Exception ex) {
			return;
		}
	}

	public final void drawRegion(BitmapImage sourceImage, int sx, int sy,
			int sw, int sh, int transform, int dx, int dy, int anchor) {
		// 避免多余绘制
		if (this.alpha <= 0)
			return;

		// The fast path passes transform and anchor straight to Graphics.drawRegion. The scaled
		// path applies the anchor to the scaled size and honours only the TRANS_MIRROR bit.
		if (alpha == 255 && scaleX == 256 && scaleY == 256) {
			graphics.drawRegion(sourceImage.image, sx, sy, sw, sh, transform, dx, dy, anchor);
			return;
		}

		// 定位方向标志
		int width = sw * scaleX >> 8;
		int height = sh * scaleY >> 8;
		if (width == 0 || height == 0) {
			return;
		}
		// Shifts by the scaled size, or by half of it via >> 9. For sw 40 at scaleX 128 with
		// HCENTER, dx moves left by 10.
		if ((anchor & Graphics.BOTTOM) != 0) {
			dy -= sh * scaleY >> 8;
		}
		if ((anchor & Graphics.RIGHT) != 0) {
			dx -= sw * scaleX >> 8;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			dy -= sh * scaleY >> 9;
		}
		if ((anchor & Graphics.HCENTER) != 0) {
			dx -= sw * scaleX >> 9;
		}

		int cx = 0;
		int cy = 0;
		try {
			// scanline holds one full region row read from column sx, and scalline holds one
			// scaled output row. rx and ry are 13-bit steps, as in drawImage.
			int[] scanline = new int[sw];
			int[] scalline = new int[width];
			int rx = (sw << 13) / width;
			int ry = (sh << 13) / height;

			if (dx < graphics.getClipX()) {
				cx = graphics.getClipX() - dx;
			}
			if (dx + width > graphics.getClipX() + graphics.getClipWidth()) {
				width -= (dx + width) - (graphics.getClipX() + graphics.getClipWidth());
			}
			if (dy < graphics.getClipY()) {
				cy = graphics.getClipY() - dy;
			}
			if (dy + height > graphics.getClipY() + graphics.getClipHeight()) {
				height -= (dy + height) - (graphics.getClipY() + graphics.getClipHeight());
			}

			if (alpha > 254) {
				for (int j = cy; j < height; j++) {
					sourceImage.getRgb(scanline, sw, sx, sy + ((j * ry) >> 13), sw,
							1);
					if ((transform & Sprite.TRANS_MIRROR) != 0) {
						for (int i = cx; i < width; i++) {
							// Mirroring reads from the far end of the full-width row, so each
							// drawn column shows its mirrored source pixel whatever the clip.
							scalline[i] = scanline[(scalline.length - 1 - i) * rx >> 13];
						}
					} else {
						for (int i = cx; i < width; i++) {
							scalline[i] = scanline[i * rx >> 13];
						}
					}
					graphics.drawRGB(scalline, 0, width, dx, dy + j, width, 1,
							true);
				}
			} else {
				int pixelAlpha = alpha;
				for (int j = cy; j < height; j++) {
					sourceImage.getRgb(scanline, sw, sx, sy + ((j * ry) >> 13), sw,
							1);
					// Resamples as in the opaque branch but scales each visible pixel's alpha by
					// the painter alpha.
					if ((transform & Sprite.TRANS_MIRROR) != 0) {
						for (int i = cx; i < width; i++) {
							int index = (scalline.length - 1 - i) * rx >> 13;
							if ((scanline[index] >>> 24) == 0) {
								scalline[i] = scanline[index];
							} else {
								scalline[i] = ((scanline[index] >>> 24) * pixelAlpha >> 8 << 24)
										| (scanline[index] & 0xFFFFFF);
							}
						}
					} else {
						for (int i = cx; i < width; i++) {
							int index = i * rx >> 13;
							if ((scanline[index] >>> 24) == 0) {
								scalline[i] = scanline[index];
							} else {
								scalline[i] = ((scanline[index] >>> 24) * pixelAlpha >> 8 << 24) | (scanline[index] & 0xFFFFFF);
							}
						}
					}
					graphics.drawRGB(scalline, 0, width, dx, dy + j, width, 1,
							true);
				}
			}
		} catch (Exception ex) {
			return;
		}
	}

	

}
