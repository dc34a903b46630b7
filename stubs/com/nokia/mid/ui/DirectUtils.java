package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), written from its callers: only what
 * unnamed.Surface uses.
 */
public final class DirectUtils {

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new PlainDirectGraphics(g);
	}
}
