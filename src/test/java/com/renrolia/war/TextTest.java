/*
 * Checks text loading and layout on the running game: Assets' language index and the English text
 * file, the language scene 1 picks at start-up from the saved record and the microedition.locale
 * property, and TextUtil's measuring, wrapping and drawing. The start-up test saves a language,
 * replays the splash through TitleMenuTest.splash and reads which scene comes next. The layout
 * test pauses the canvas on scene 9 and draws into an image of its own. The start-up test restores
 * the locale and a saved English, and both return to scene 5 at the end.
 */
package com.renrolia.war;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.Surface;

/**
 * The language index and texts read through Assets, the language chosen at start-up, and text
 * wrapped and measured through TextUtil as GameFlow does.
 */
public class TextTest
{
	@Test
	public void languageIndexAndEnglishTexts() throws Exception
	{
		Game.start();
		Assets.detectLanguage();
		assertArrayEquals(new String[] { "English", "Français" }, Assets.languageNames);
		assertArrayEquals(new String[] { "/en.lng", "/fr.lng" }, Assets.langPaths);
		assertArrayEquals(new String[] { "Language", "Langue" }, Assets.langExtras);
		// 127 slots; the English file fills up to 120, so 121 stays null.
		String[] texts = new String[127];
		Assets.loadTexts(Assets.langPaths[0], 0, texts);
		assertEquals("en", Assets.langCode);
		assertEquals(" ", texts[0]);
		assertEquals("Quit the game?", texts[4]);
		assertEquals("Epilogue", texts[120]);
		assertNull(texts[121]);
	}

	/** Scene 1 picks the saved language, else the one of microedition.locale, else opens the picker. */
	@Test
	public void startUpChoosesSavedThenLocaleElsePicker() throws Exception
	{
		Game.start();
		// Kept so the property can be put back, or cleared if it was unset.
		String locale = System.getProperty("microedition.locale");
		try
		{
			// Nothing saved and a locale with no shipped file lead to the picker, scene 2.
			splash(-1, "de-DE", 2);
			// A French locale matches a shipped file and goes straight to the sound prompt, scene
			// 3, in French.
			splash(-1, "fr-FR", 3);
			assertEquals(1, Assets.language);
			assertEquals("Jouer avec le son\u00a0?", Assets.texts[5]);
			// A saved language wins over the locale.
			splash(0, "fr-FR", 3);
			assertEquals(0, Assets.language);
		}
		finally
		{
			if (locale == null)
				System.clearProperty("microedition.locale");
			else
				System.setProperty("microedition.locale", locale);
			Assets.language = 0;
			Assets.loadTexts(Assets.langPaths[0], 0, Assets.texts);
			RecordStoreIO.sync("AASYSDAT", 0);
			Game.go(5);
		}
	}

	static void splash(int saved, String locale, int next) throws Exception
	{
		Assets.language = saved;
		RecordStoreIO.sync("AASYSDAT", 0);
		// 5 is no shipped language's index, so a passing check proves scene 1 set the language
		// itself.
		Assets.language = 5;
		System.setProperty("microedition.locale", locale);
		TitleMenuTest.splash();
		Game.waitUntil(() -> MainCanvas.sceneId != 1, 8000);
		assertEquals(saved + " " + locale, next, MainCanvas.sceneId);
	}

	@Test
	public void wrapsMeasuresAndRevealsWithinWidth() throws Exception
	{
		Game.start();
		Game.go(9);
		MainCanvas.isPaused = true;
		Thread.sleep(150);
		try
		{
			// no font files: both fonts fall back to the small plain system font
			Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			assertEquals(small.getHeight(), TextUtil.fontHeight(0));
			assertEquals(small.stringWidth("Choose a side"), TextUtil.textWidth(0, "Choose a side"));
			assertEquals(0, TextUtil.textWidth(0, ""));

			String[] page = { Assets.texts[33], Assets.texts[34] };
			// Halving the width from 240 to 120 px must give more lines, and wrapping keeps every
			// character of both texts.
			int wide = TextUtil.wrapText(page, 240, 0);
			int lines = TextUtil.wrapText(page, 120, 0);
			assertEquals(lines, TextUtil.lineCount);
			assertTrue(lines > wide && wide >= 2);
			assertEquals(page[0].length() + page[1].length(), TextUtil.wrappedChars);

			Image img = Image.createImage(240, 298);
			Surface g = new Surface(240, 298);
			g.bind(img.getGraphics());
			// A black background makes any pixel with nonzero RGB part of the text.
			g.setColor(0xFF000000);
			g.fillRect(0, 0, 240, 298);
			TextUtil.drawText(g, 0, "", 120, 149, 3, -1);
			int h = TextUtil.fontHeight(0);
			TextUtil.drawLines(g, 0, 120, 149, h, 17, TextUtil.wrappedChars);
			int[] px = new int[240 * 298];
			img.getRGB(px, 0, 240, 0, 0, 240, 298);
			int left = 240, right = 0, top = 298, bottom = 0;
			// Bounding box of the text pixels, where index i is column i % 240 and row i / 240.
			for (int i = 0; i < px.length; i++)
				if ((px[i] & 0xFFFFFF) != 0)
				{
					left = Math.min(left, i % 240);
					right = Math.max(right, i % 240);
					top = Math.min(top, i / 240);
					bottom = Math.max(bottom, i / 240);
				}
			// A 120 px column centred on x 120 spans 60 to 179.
			assertTrue("text outside the 120 px column: " + left + ".." + right, left >= 60 && right < 180);
			// A height beyond lines - 1 line heights shows every line was drawn.
			assertTrue("lines missing: rows " + top + ".." + bottom, bottom - top > (lines - 1) * h);
			// The lines centre on y 149 with one line of slack each way; with 4 lines of 12 px the
			// text must lie within 113 to 184.
			assertTrue(top >= 149 - lines * h / 2 - h && bottom < 149 + lines * h / 2 + h);
		}
		finally
		{
			MainCanvas.isPaused = false;
			Game.go(5);
		}
	}
}
