package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), written from its callers: DirectGraphics
 * drawn through plain MIDP Graphics. The alpha byte is dropped, so colours are opaque.
 */
final class PlainDirectGraphics implements DirectGraphics {

	private final Graphics graphics;

	PlainDirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	public void setARGBColor(int argb) {
		graphics.setColor(argb & 0xFFFFFF);
	}

	/**
	 * Fills the polygon as a fan of triangles from its first point.
	 */
	public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argb) {
		setARGBColor(argb);
		for (int i = 2; i < nPoints; i++) {
			graphics.fillTriangle(xPoints[xOffset], yPoints[yOffset],
					xPoints[xOffset + i - 1], yPoints[yOffset + i - 1],
					xPoints[xOffset + i], yPoints[yOffset + i]);
		}
	}
}
