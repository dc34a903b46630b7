/*
 * Wraps a MIDP Font built from face, style and size, from the system face, or as the device
 * default. Surface reads the font field directly for metrics and drawing.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * 字体
 * 
 */
public final class TextFont {

	// 系统字体
	Font font;

	public TextFont(int family, int style, int size) {
		font = Font.getFont(family, style, size);
	}

	/**
	 * 创建指定的系统字体
	 * 
	 */
	private TextFont(Font font) {
		this.font = font;
	}

	/**
	 * 创建指定样式的字体
	 * 
	 */
	public static TextFont ofStyle(int style, int size) {
		// Always uses the system face.
		return new TextFont(Font.FACE_SYSTEM, style, size);
	}

	/**
	 * 获取默认系统字体对象
	 * 
	 */
	public static TextFont getDefault() {
		return new TextFont(Font.getDefaultFont());
	}

	/**
	 * 取得此字型的高度
	 * 
	 */
	public final int getHeight() {
		return font.getHeight();
	}
	
	public final int getBaseline() {
		return font.getBaselinePosition();
	}
	

	/**
	 * 计算指定字符串在此字型中绘制时的像素宽度。
	 * 
	 */
	public final int measureWidth(String string) {
		return font.stringWidth(string);
	}

}
