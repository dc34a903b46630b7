/*
 * Drives scene 6 and the scenes it opens (language 7, reset 15) on the running game with Game's
 * key and tap helpers, then checks the shared static state they change: SessionManager.enabled,
 * MainCanvas.vibrationEnabled, Assets.language and texts, and GameFlow progress. Each test starts
 * the game, sets the state it needs and enters scenes through enter, so keys land after the entry
 * frames. A change counts as saved when overwriting the field and reloading its record with
 * RecordStoreIO.sync(..., 1) brings the changed value back. The vibration support flag and the
 * language are put back in finally blocks.
 */
package com.renrolia.war;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.GameFlow;

/** Options (6), language (7) and reset (15), driven by keys and taps on the running game. */
public class OptionsTest
{
	static void start() throws Exception
	{
		Game.start();
		// Scene ids above 1 are past the splash, so texts are loaded before any test touches the
		// menus.
		Game.waitUntil(() -> MainCanvas.sceneId > 1, 10000);
	}

	/** Waits for a scene and for its first frames, so a key is not pressed while it loads. */
	static void reach(int scene) throws Exception
	{
		Game.waitScene(scene);
		// The sleep lets the new scene begin its own stateFrames count, so a count left over from
		// the previous scene does not satisfy the wait at once.
		Thread.sleep(50);
		Game.waitUntil(() -> MainCanvas.stateFrames > 3, 5000);
	}

	/** Requests a scene (the current one re-enters) and waits past its entry frame. */
	static void enter(int scene) throws Exception
	{
		// Re-requesting the scene already shown leaves sceneId unchanged, so reach alone would
		// return at once; waiting five ticks past this one makes sure the re-entry has run.
		int tick = MainCanvas.frameTick;
		MainCanvas.requestScene(scene);
		Game.waitUntil(() -> MainCanvas.frameTick > tick + 5, 5000);
		reach(scene);
	}

	static void clearProgress()
	{
		// Fresh zeroed arrays mean nothing is unlocked or starred on either side, which is what
		// disables the reset row.
		GameFlow.unlockedLevels = new byte[2];
		GameFlow.levels = new byte[2][4];
		GameFlow.hasSavedChoice = false;
		GameFlow.secretUnlocked = false;
	}

	@Test
	public void soundAndVibrationToggleAndBackLeaves() throws Exception
	{
		start();
		clearProgress();
		SessionManager.enabled = true;
		boolean supported = MainCanvas.vibrationSupported;
		enter(6);
		// The language row exists only when more than one language ships, so the rows are sound,
		// reset, the optional vibration row and the optional language row.
		int languageRow = Assets.langPaths.length > 1 ? 1 : 0;
		assertEquals(2 + (supported ? 1 : 0) + languageRow, ListMenu.rowCount);
		assertFalse("nothing to reset", ListMenu.enabled[supported ? 2 : 1]);
		// On the two-option sound row, RIGHT steps to the other option and turns sound off; the
		// tap on the row's top steps it back.
		Game.key(Game.RIGHT);
		assertFalse(SessionManager.enabled);
		Game.tap(120, ListMenu.top);
		assertTrue(SessionManager.enabled);
		// A handset with a vibrator gets the row; switching it is saved at once.
		MainCanvas.vibrationSupported = true;
		MainCanvas.vibrationEnabled = true;
		try
		{
			enter(6);
			assertEquals(3 + languageRow, ListMenu.rowCount);
			Game.key(Game.DOWN);
			Game.key(Game.RIGHT);
			assertFalse(MainCanvas.vibrationEnabled);
			// Setting the field back and reloading the record gives false, so the RIGHT press was
			// written to the store at once.
			MainCanvas.vibrationEnabled = true;
			RecordStoreIO.sync("AASYSDAT", 1);
			assertFalse(MainCanvas.vibrationEnabled);
			Game.key(Game.LEFT);
			assertTrue(MainCanvas.vibrationEnabled);
		}
		finally
		{
			MainCanvas.vibrationSupported = supported;
		}
		// SOFT_RIGHT is back, which returns to the carousel, scene 5.
		Game.key(Game.SOFT_RIGHT);
		reach(5);
	}

	@Test
	public void languagePickedInOptionsIsAppliedAndSaved() throws Exception
	{
		start();
		try
		{
			// English and French ship, so the options end with the language row.
			Assets.language = 0;
			Assets.loadTexts(Assets.langPaths[0], 0, Assets.texts);
			enter(6);
			// The language row is last, and UP from row 0 wraps to it.
			int row = ListMenu.rowCount - 1;
			Game.key(Game.UP);
			Game.key(Game.FIRE);
			reach(7);
			assertEquals(0, ListMenu.cursor);
			Game.key(Game.DOWN);
			// Moving the picker's cursor to French changes the title before any confirm.
			assertEquals("Langue", ListMenu.titleText);
			Game.key(Game.FIRE);
			reach(6);
			assertEquals(1, Assets.language);
			assertEquals("Quitter", Assets.texts[20]);
			// Coming back puts the cursor on the language row again.
			assertEquals(row, ListMenu.cursor);
			Assets.language = 0;
			RecordStoreIO.sync("AASYSDAT", 1);
			assertEquals(1, Assets.language);
			// English again; back leaves the language as it was.
			Game.key(Game.FIRE);
			reach(7);
			Game.key(Game.UP);
			Game.key(Game.FIRE);
			reach(6);
			assertEquals(0, Assets.language);
			assertEquals("Exit", Assets.texts[20]);
			// Back after moving to French must keep English.
			Game.key(Game.FIRE);
			reach(7);
			Game.key(Game.DOWN);
			Game.key(Game.SOFT_RIGHT);
			reach(6);
			assertEquals(0, Assets.language);
		}
		finally
		{
			// Saves English so the store holds it for later tests.
			Assets.language = 0;
			Assets.loadTexts(Assets.langPaths[0], 0, Assets.texts);
			RecordStoreIO.sync("AASYSDAT", 0);
		}
	}

	@Test
	public void resetClearsProgressOnlyOnYes() throws Exception
	{
		start();
		clearProgress();
		// Any of these enables reset: side 1 unlocked to 2, one star on side 0's last level, and a
		// saved run.
		GameFlow.unlockedLevels[1] = 2;
		GameFlow.levels[0][3] = 1;
		GameFlow.hasSavedChoice = true;
		enter(6);
		int reset = MainCanvas.vibrationSupported ? 2 : 1;
		assertTrue(ListMenu.enabled[reset]);
		for (int i = 0; i < reset; i++)
		{
			Game.key(Game.DOWN);
		}
		Game.key(Game.FIRE);
		reach(15);
		// The prompt opens on row 1, so FIRE answers no: progress stays and the cursor returns to
		// the reset row.
		assertEquals(1, ListMenu.cursor);
		Game.key(Game.FIRE);
		reach(6);
		assertEquals(2, GameFlow.unlockedLevels[1]);
		assertEquals(reset, ListMenu.cursor);
		Game.key(Game.FIRE);
		reach(15);
		// UP moves to yes.
		Game.key(Game.UP);
		Game.key(Game.FIRE);
		reach(6);
		assertEquals(0, GameFlow.unlockedLevels[1]);
		assertEquals(0, GameFlow.levels[0][3]);
		assertFalse(GameFlow.hasSavedChoice);
		assertFalse(ListMenu.enabled[reset]);
		// Dirtying the fields and reloading shows the cleared progress was saved, not only set in
		// memory.
		GameFlow.unlockedLevels[1] = 3;
		GameFlow.hasSavedChoice = true;
		RecordStoreIO.sync("AAPLYDAT", 1);
		assertEquals(0, GameFlow.unlockedLevels[1]);
		assertFalse(GameFlow.hasSavedChoice);
	}
}
