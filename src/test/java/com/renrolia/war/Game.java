package com.renrolia.war;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's headless mode (in-memory record
 * store, the system class loader, so tests see the game's own statics) and drives it as a
 * player would: keys and taps on the canvas, then waiting for the scene they lead to.
 */
public final class Game
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public static synchronized MainCanvas start() throws Exception
	{
		if (Midlet.ms_vMain == null)
		{
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--propertiesjad", "war.jad", "--appclassloader", "system", "com.renrolia.war.Midlet" });
		}
		// Past the splash, which loads the language list and the texts every scene reads
		waitUntil(() -> MainCanvas.sceneId > 1, 10000);
		// Each test starts with sound off: this machine has no audio line, and every failed
		// attempt to open one stalls the game loop, which would upset the timed scenes.
		SessionManager.enabled = false;
		SessionManager.stopAll();
		return Midlet.ms_vMain;
	}

	/**
	 * Presses and releases a key, held until the loop has run two frames (a key released while
	 * the loop is busy, e.g. loading a scene, is never seen).
	 */
	public static void key(int code) throws Exception
	{
		Midlet.ms_vMain.keyPressed(code);
		frames(200);
		Midlet.ms_vMain.keyReleased(code);
		Thread.sleep(100);
	}

	public static void tap(int x, int y) throws Exception
	{
		Midlet.ms_vMain.pointerPressed(x, y);
		frames(200);
		Midlet.ms_vMain.pointerReleased(x, y);
		frames(200);
	}

	/** Waits at least ms and until the loop has run two more frames. */
	private static void frames(long ms) throws Exception
	{
		int tick = MainCanvas.frameTick;
		Thread.sleep(ms);
		waitUntil(() -> MainCanvas.frameTick >= tick + 2, 10000);
	}

	/** Requests a scene directly and waits until the loop has entered it. */
	public static void go(int scene) throws Exception
	{
		MainCanvas.requestScene(scene);
		waitScene(scene);
		Thread.sleep(300);
	}

	/** Waits until the loop has entered the scene and run one update after it (input is seen from then on). */
	public static void waitScene(int scene) throws Exception
	{
		waitUntil(() -> MainCanvas.sceneId == scene && MainCanvas.stateFrames > 1, 15000);
	}

	public interface Condition
	{
		boolean holds();
	}

	public static void waitUntil(Condition c, long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while (!c.holds())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out in scene " + MainCanvas.sceneId);
			}
			Thread.sleep(20);
		}
	}
}
