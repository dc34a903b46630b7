/*
 * Checks SpriteBank's load cycles, where loadImage requests files and finishLoading commits them,
 * and Surface's fills, blends and scaled, mirrored or clipped region drawing by reading pixels
 * back. Before each test the game enters scene 9 and the loop is paused, and afterwards it resumes
 * and returns to scene 5; the loading-screen test lifts the pause itself so a real scene change
 * can paint.
 */
package com.renrolia.war;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.BitmapImage;
import unnamed.Surface;

/**
 * Images loaded through SpriteBank as GameFlow loads them, and Surface drawing read back from a
 * mutable image. The loop is paused meanwhile, so no scene loads or draws at the same time.
 */
public class GraphicsTest
{
	@Before
	public void pause() throws Exception
	{
		Game.start();
		Game.go(9);
		MainCanvas.isPaused = true;
		Thread.sleep(150);
	}

	@After
	public void resume() throws Exception
	{
		MainCanvas.isPaused = false;
		Game.go(5);
	}

	static int pixel(Image img, int x, int y)
	{
		int[] p = new int[1];
		img.getRGB(p, 0, 1, x, y, 1, 1);
		// Forcing the alpha byte to 0xFF makes every comparison test the RGB channels only.
		return p[0] | 0xFF000000;
	}

	@Test
	public void requestedImagesLoadUnrequestedDropMissingStayNull() throws Exception
	{
		// Reflection points file 16 at a missing path, and the finally block restores it so later
		// tests load the real file.
		Field f = SpriteBank.class.getDeclaredField("resourcePaths");
		f.setAccessible(true);
		String[] paths = (String[]) f.get(null);
		String kept = paths[16];
		paths[16] = "/missing.png";
		try
		{
			SpriteBank.loadImage(11);
			SpriteBank.loadImage(15);
			SpriteBank.loadImage(16);
			SpriteBank.pinTitle();
			SpriteBank.finishLoading(false);
		}
		finally
		{
			paths[16] = kept;
		}
		assertEquals(100, SpriteBank.images[15].getWidth());
		assertEquals(120, SpriteBank.images[15].getHeight());
		assertEquals(100, SpriteBank.getWidth(15));
		// A missing file leaves its slot null instead of failing the whole cycle.
		assertNull(SpriteBank.images[16]);
		// file 11 is pinned: a mutable copy that scene 5 draws bullet holes into
		Surface holes = SpriteBank.images[11].getPainter();
		assertNotNull(holes.graphics);

		SpriteBank.loadImage(11);
		SpriteBank.pinTitle();
		SpriteBank.finishLoading(false);
		assertSame(holes, SpriteBank.images[11].getPainter());
		// File 15 was not requested in this cycle, so it is dropped, while the pinned file 11
		// keeps the same painter object.
		assertNull(SpriteBank.images[15]);
	}

	static int argb(BitmapImage img)
	{
		int[] p = new int[1];
		img.getRgb(p, 1, 0, 0, 1, 1);
		return p[0];
	}

	/** File 15 is one colour, 0x806040. */
	@Test
	public void changedTintReloadsOnceAndEachCycleCountsItsOwnFiles() throws Exception
	{
		SpriteBank.loadImage(15);
		SpriteBank.loadImage(17);
		SpriteBank.finishLoading(false);
		SpriteBank.loadImage(15);
		SpriteBank.setFade(15, 0x0000FF, 256, false);
		SpriteBank.finishLoading(false);
		// Only file 15 was requested in this cycle, so loadTotal is 1 even though file 17 loaded
		// in the cycle before.
		assertEquals(1, SpriteBank.loadTotal);
		assertEquals(0xFF0000FF, argb(SpriteBank.images[15]));
		SpriteBank.loadImage(15);
		SpriteBank.setFade(15, 0xFF0000, 256, false);
		SpriteBank.finishLoading(false);
		assertEquals(0xFFFF0000, argb(SpriteBank.images[15]));
		SpriteBank.loadImage(15);
		SpriteBank.finishLoading(false);
		BitmapImage plain = SpriteBank.images[15];
		assertEquals(0xFF806040, argb(plain));
		SpriteBank.loadImage(15);
		SpriteBank.finishLoading(false);
		// A request with no tint change keeps the already loaded object instead of reloading.
		assertSame(plain, SpriteBank.images[15]);
	}

	@Test
	public void surfaceFillsBlendsAndDrawsRegions()
	{
		Image img = Image.createImage(40, 40);
		Surface g = new Surface(40, 40);
		g.bind(img.getGraphics());
		g.setColor(0xFF102030);
		g.fillRect(0, 0, 40, 40);
		assertEquals(0xFF102030, pixel(img, 5, 5));

		// through the Nokia DirectGraphics stand-in
		g.setColor(0xFFFF0000);
		g.fillTriangle(0, 0, 20, 0, 0, 20);
		assertEquals(0xFFFF0000, pixel(img, 3, 3));
		assertEquals(0xFF102030, pixel(img, 18, 18));

		g.setBlendColor(0xFF000000, 0xFFC80040, 128);
		g.fillRect(30, 30, 4, 4);
		// Blending at 128 of 256 halves each gap: red 0 to 0xC8 gives 0x64, blue 0 to 0x40 gives
		// 0x20.
		assertEquals(0xFF640020, pixel(img, 31, 31));

		// a 4x4 source: left half green, right half blue
		int[] argb = new int[16];
		for (int i = 0; i < 16; i++)
			argb[i] = (i % 4) < 2 ? 0xFF00FF00 : 0xFF0000FF;
		BitmapImage src = BitmapImage.fromArgb(argb, 4, 4);
		// Opaque and unscaled, this passes straight to Graphics.drawRegion: source columns 2 and 3
		// are blue and the region is 2 wide, so column 22 is untouched.
		g.drawRegion(src, 2, 0, 2, 4, 0, 20, 20, Graphics.TOP | Graphics.LEFT);
		assertEquals(0xFF0000FF, pixel(img, 20, 20));
		assertEquals(0xFF0000FF, pixel(img, 21, 23));
		assertEquals(0xFF102030, pixel(img, 22, 20));

		// squashed to half height about its centre, as the soft-key icons fade
		g.setScale(256, 128);
		// Height 4*128>>8 is 2 and VCENTER lifts dy by 4*128>>9, which is 1, so rows 29 and 30 are
		// drawn, reading source rows 0 and 2.
		g.drawRegion(src, 0, 0, 4, 4, 0, 4, 30, Graphics.VCENTER | Graphics.LEFT);
		g.setScale(256, 256);
		assertEquals(0xFF102030, pixel(img, 4, 28));
		assertEquals(0xFF00FF00, pixel(img, 4, 29));
		assertEquals(0xFF0000FF, pixel(img, 7, 30));
		assertEquals(0xFF102030, pixel(img, 4, 31));

		// mirrored and squashed, cut by the clip on the right: blue left, green right
		g.setScale(256, 128);
		g.setClip(0, 0, 36, 40);
		// Width 4 is clipped to 36-34, which is 2; mirroring reads source columns 3 and 2, both
		// blue, for screen columns 34 and 35.
		g.drawRegion(src, 0, 0, 4, 4, Sprite.TRANS_MIRROR, 34, 0, Graphics.TOP | Graphics.LEFT);
		g.setScale(256, 256);
		assertEquals(0xFF0000FF, pixel(img, 34, 0));
		assertEquals(0xFF0000FF, pixel(img, 35, 1));
		assertEquals(0xFF102030, pixel(img, 36, 0));
	}

	@Test
	public void loadingScreenShowsRingAndPercentage() throws Exception
	{
		// The loop runs again so the real change from scene 4 to 5 paints loading frames.
		MainCanvas.isPaused = false;
		SpriteBank.loadingFrames = 0;
		Game.go(4);
		Game.go(5);
		assertTrue("no loading frame painted entering 5 from 4", SpriteBank.loadingFrames > 0);

		MainCanvas.isPaused = true;
		Thread.sleep(150);
		SpriteBank.progressShown = true;
		SpriteBank.loadingFrames = 0;
		// One of two files gives the 50% the ring and text show.
		SpriteBank.loadIndex = 1;
		SpriteBank.loadTotal = 2;
		Image img = Image.createImage(240, 298);
		try
		{
			Midlet.ms_vMain.paint(img.getGraphics());
		}
		finally
		{
			SpriteBank.progressShown = false;
		}
		assertEquals(0xFF60F8F8, pixel(img, 120, 202));
		assertEquals(0xFF000000, pixel(img, 150, 210));
		// ring at (210, 223): half filled clockwise from 12 o'clock at 50%
		assertEquals(0xFFFFFFFF, pixel(img, 210, 209));
		assertEquals(0xFFFFFFFF, pixel(img, 218, 223));
		assertEquals(0xFF005888, pixel(img, 202, 223));
		// Counting white pixels checks that some text was drawn without depending on glyph shapes.
		int white = 0;
		for (int x = 140; x < 187; x++)
			for (int y = 208; y < 238; y++)
				if (pixel(img, x, y) == 0xFFFFFFFF)
					white++;
		assertTrue("no percentage drawn", white > 10);
	}
}
