package com.nokia.mid.ui;

/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), written from its callers: only what
 * unnamed.Surface uses.
 */
public interface DirectGraphics {

	/**
	 * Also sets the Graphics colour (argb & 0xFFFFFF), which the plain Graphics calls draw with.
	 */
	void setARGBColor(int argb);

	void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argb);
}
