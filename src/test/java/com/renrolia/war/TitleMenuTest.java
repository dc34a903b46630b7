package com.renrolia.war;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.GameFlow;

/**
 * The opening and the main menu, played by keys and taps: splash (1), language picker (2), sound
 * prompt (3), title (4), carousel (5), help (10), about and the secret code (9), exit prompt (12).
 * Quitting (row 0 of 12) ends the shared game, so it is checked only in the emulator's window.
 */
public class TitleMenuTest
{
	private interface Input
	{
		void run() throws Exception;
	}

	/** A private static of a scene (GameFlow keeps its pages and clocks private). */
	private static Field field(Class<?> c, String name) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static int page(String name)
	{
		return (int) value(name);
	}

	private static long value(String name)
	{
		try
		{
			return field(GameFlow.class, name).getLong(null);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	private static boolean flag(String name)
	{
		try
		{
			return field(GameFlow.class, name).getBoolean(null);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/** The start of the current scene on the game's clock (GameFlow.lastTime), once set. */
	private static long origin() throws Exception
	{
		Game.waitUntil(() -> value("lastTime") != 0, 3000);
		return value("lastTime");
	}

	/** Replays the splash as at the program's start, where its clock starts on its first frame. */
	static long splash() throws Exception
	{
		Game.go(9); // scene 9 leaves GameFlow's clock alone
		field(GameFlow.class, "lastTime").setLong(null, 0L);
		MainCanvas.requestScene(1);
		Game.waitScene(1);
		return origin();
	}

	/** Opens a menu page as the carousel does, with the carousel's images (arrows 85, 86) loaded. */
	private static void open(int scene) throws Exception
	{
		Game.go(5);
		Game.go(scene);
	}

	private static long since(long t0)
	{
		return System.currentTimeMillis() - t0;
	}

	@Test
	public void splashOpensThePickerFirstThenTheSoundPrompt() throws Exception
	{
		Game.start();
		try
		{
			RecordStore.deleteRecordStore("AASYSDAT");
		}
		catch (Exception e)
		{
		}
		Assets.language = -1; // first run: nothing saved, and the test JVM has no locale
		long t0 = splash();
		long early = since(t0);
		Game.key(Game.FIRE); // before 2.25 s: ignored
		assertTrue(early > 1900 || MainCanvas.sceneId == 1);
		Thread.sleep(Math.max(0, 2400 - since(t0)));
		Game.tap(20, 280); // left soft key
		Game.waitUntil(() -> MainCanvas.sceneId != 1, 3000);
		assertTrue(since(t0) < 4000);
		Game.waitScene(2);
		assertEquals(0, Assets.language);
		assertEquals(2, ListMenu.rowCount);
		assertArrayEquals(new String[] { "English", "Français" }, Assets.languageNames);
		// The picker saved language 0, so the next start goes to the sound prompt by itself
		Assets.language = -1;
		t0 = splash();
		Game.waitUntil(() -> MainCanvas.sceneId != 1, 6000);
		assertTrue(since(t0) >= 4500);
		assertEquals(3, MainCanvas.sceneId);
		assertEquals(0, Assets.language);
	}

	@Test
	public void pickerConfirmsTheLanguageAndIgnoresBack() throws Exception
	{
		Game.start();
		Game.go(2);
		assertNull(Assets.texts[89]);
		Game.key(Game.SOFT_RIGHT);
		Thread.sleep(400);
		assertEquals(2, MainCanvas.sceneId);
		assertFalse(ListMenu.isSliding());
		Assets.language = -1;
		Game.key(Game.FIRE);
		Game.waitScene(3);
		assertEquals(0, Assets.language);
		assertNotNull(Assets.texts[89]);
	}

	@Test
	public void soundPromptTurnsSoundOnAndStartsTheMenuMusic() throws Exception
	{
		Game.start();
		SessionManager.enabled = false;
		Game.go(3);
		field(SessionManager.class, "currentTrack").setByte(null, (byte) -1);
		assertEquals(1, ListMenu.cursor);
		Game.key(Game.SOFT_RIGHT); // back does nothing here (MAP 8)
		Thread.sleep(400);
		assertEquals(3, MainCanvas.sceneId);
		assertFalse(ListMenu.isSliding());
		Game.key(Game.UP);
		Game.key(Game.FIRE);
		Game.waitScene(4);
		assertTrue(SessionManager.enabled);
		assertEquals(0, field(SessionManager.class, "currentTrack").getByte(null));
	}

	@Test
	public void titleTakesConfirmAfterTwoSecondsAndLeavesAloneAfterFour() throws Exception
	{
		Game.start();
		Game.go(3); // loads the title's images
		MainCanvas.requestScene(4);
		Game.waitScene(4);
		long t0 = origin();
		assertEquals(0, MainCanvas.leftIconAlpha);
		long early = since(t0);
		Game.key(Game.FIRE); // before 2 s: ignored
		assertTrue(early > 1650 || MainCanvas.sceneId == 4);
		Thread.sleep(Math.max(0, 2200 - since(t0)));
		SpriteBank.loadingFrames = 0;
		Game.tap(20, 280);
		Game.waitUntil(() -> MainCanvas.sceneId != 4, 3000);
		assertTrue(since(t0) < 3800);
		Game.waitScene(5);
		assertTrue(SpriteBank.loadingFrames > 0); // the loading screen was painted
		Game.waitUntil(() -> MainCanvas.leftIconAlpha == 256, 3000); // OK icon fades in after the wipe
		// Hiding the canvas restarts the title, which then leaves by itself 4 s later
		Game.go(3);
		MainCanvas.requestScene(4);
		Game.waitScene(4);
		t0 = origin();
		Thread.sleep(Math.max(0, 2500 - since(t0)));
		Midlet.ms_vMain.hideNotify();
		Midlet.ms_vMain.showNotify();
		Game.waitUntil(() -> MainCanvas.sceneId != 4, 6000);
		assertTrue(since(t0) > 6000);
		assertEquals(5, MainCanvas.sceneId);
	}

	private static void settle() throws Exception
	{
		Game.waitUntil(() -> !flag("introActive") && !flag("slidingIn"), 5000);
		Thread.sleep(300);
	}

	/** Drags across the tiles (y 186) and lets go. */
	private static void swipe(int from, int to) throws Exception
	{
		Midlet.ms_vMain.pointerPressed(from, 186);
		for (int i = 1; i <= 5; i++)
		{
			Thread.sleep(70);
			Midlet.ms_vMain.pointerDragged(from + (to - from) * i / 5, 186);
		}
		Thread.sleep(100);
		Midlet.ms_vMain.pointerReleased(to, 186);
	}

	private static void move(Input input, int by) throws Exception
	{
		int want = (page("selectedPage") + by + 5) % 5;
		input.run();
		Thread.sleep(500);
		assertEquals(want, page("selectedPage"));
	}

	@Test
	public void carouselTurnsByKeysTapsAndSwipesAndOpensEachPage() throws Exception
	{
		Game.start();
		Game.go(5);
		settle();
		move(() -> Game.key(Game.RIGHT), 1);
		move(() -> Game.key('6'), 1);
		move(() -> Game.tap(220, 186), 1);
		move(() -> swipe(150, 100), 1);
		move(() -> Game.key(Game.LEFT), -1);
		move(() -> Game.key('4'), -1);
		move(() -> Game.tap(20, 186), -1);
		move(() -> swipe(100, 150), -1);
		Game.key(Game.SOFT_RIGHT); // back does nothing
		assertEquals(5, MainCanvas.sceneId);
		int[] scenes = { 13, 6, 10, 9, 12 };
		Input[] confirms = { () -> Game.key(Game.SOFT_LEFT), () -> Game.key(Game.FIRE), () -> Game.tap(120, 186), () -> Game.key('5'), () -> Game.tap(20, 280) };
		for (int i = 1; i <= 5; i++)
		{
			int p = i % 5;
			while (page("selectedPage") != p)
			{
				move(() -> Game.key(Game.RIGHT), 1);
			}
			long t0 = System.currentTimeMillis();
			confirms[p].run();
			Game.waitScene(scenes[p]);
			assertEquals(p, page("lastSelected"));
			// Page 0 first shakes and flashes three times (about 2 s), the others blink briefly
			assertEquals(p == 0, since(t0) > 1500);
			Game.go(5);
			settle();
		}
	}

	@Test
	public void helpRevealsAndTurnsPages() throws Exception
	{
		Game.start();
		open(10);
		assertEquals(6, page("pageCount")); // layout B: the test device has a pointer
		Input[] inputs = { () -> Game.key(Game.FIRE), () -> Game.key(Game.FIRE), () -> Game.key(Game.RIGHT), () -> Game.key('6'), () -> Game.tap(220, 149), () -> Game.tap(220, 149), () -> Game.key(Game.RIGHT) };
		int[] pages = { 0, 1, 2, 3, 4, 5, 5 };
		for (int i = 0; i < inputs.length; i++)
		{
			inputs[i].run();
			assertEquals(pages[i], page("menuPage"));
		}
		assertEquals(256, MainCanvas.leftIconAlpha);
		Game.key(Game.FIRE); // the last page, shown whole, hides OK
		Game.waitUntil(() -> MainCanvas.leftIconAlpha == 0, 2000);
		Game.key(Game.FIRE);
		assertEquals(5, page("menuPage"));
		Game.key(Game.LEFT);
		assertEquals(4, page("menuPage"));
		Game.waitUntil(() -> MainCanvas.leftIconAlpha == 256, 2000);
		Game.key('4');
		Game.tap(20, 149);
		assertEquals(2, page("menuPage"));
		Game.key(Game.SOFT_RIGHT);
		Game.waitScene(5);
	}

	@Test
	public void secretCodeByKeysAndTapsOpensTheSecondAboutPage() throws Exception
	{
		Game.start();
		GameFlow.secretUnlocked = false;
		open(9);
		Game.key(Game.FIRE); // one page while locked
		assertEquals(0, page("menuPage"));
		assertEquals(9, MainCanvas.sceneId);
		// up, up, then a wrong step: the rest of the code no longer unlocks
		Input[] wrong = { () -> Game.key(Game.UP), () -> Game.tap(120, 40), () -> Game.key(Game.LEFT), () -> Game.key(Game.DOWN), () -> Game.key('8'), () -> Game.tap(30, 149), () -> Game.tap(210, 149), () -> Game.key('4'), () -> Game.key(Game.RIGHT) };
		for (Input input : wrong)
		{
			input.run();
		}
		assertFalse(GameFlow.secretUnlocked);
		Input[] code = { () -> Game.key('2'), () -> Game.tap(120, 40), () -> Game.key(Game.DOWN), () -> Game.tap(120, 240), () -> Game.tap(30, 149), () -> Game.key('6'), () -> Game.key(Game.LEFT), () -> Game.tap(210, 149) };
		for (Input input : code)
		{
			input.run();
		}
		assertTrue(GameFlow.secretUnlocked);
		assertEquals(0, page("menuPage"));
		Game.key(Game.FIRE);
		assertEquals(1, page("menuPage")); // page 2 shows
		Game.key(Game.LEFT);
		assertEquals(0, page("menuPage"));
		Game.tap(120, 149);
		assertEquals(1, page("menuPage"));
		Game.tap(20, 149); // the left arrow turns back
		assertEquals(0, page("menuPage"));
		assertEquals(9, MainCanvas.sceneId);
		Game.key(Game.FIRE);
		Game.key(Game.FIRE);
		Game.waitScene(5);
	}

	@Test
	public void exitPromptNoAndBackReturnToTheCarousel() throws Exception
	{
		Game.start();
		open(12);
		assertEquals(1, ListMenu.cursor);
		Game.key(Game.FIRE);
		Game.waitScene(5);
		Game.go(12);
		Game.tap(220, 280); // back
		Game.waitScene(5);
		assertFalse(MainCanvas.isQuitting);
	}
}
