package com.renrolia.war;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.GameFlow;

/**
 * Drives the list menu through the real list scenes, as a player would.
 */
public class ListMenuTest
{
	private static int rowY(int row)
	{
		return ListMenu.top + row * ListMenu.rowHeight;
	}

	/** Starts the game past the splash (texts and languages loaded) with no progress. */
	private static void noProgress() throws Exception
	{
		Game.start();
		Game.waitUntil(() -> MainCanvas.sceneId > 1, 8000);
		for (int side = 0; side < 2; side++)
		{
			GameFlow.unlockedLevels[side] = 0;
			for (int level = 0; level < 4; level++)
			{
				GameFlow.levels[side][level] = 0;
			}
		}
		GameFlow.hasSavedChoice = false;
	}

	/** Options (scene 6): sound row with two options, reset row disabled without progress. */
	@Test
	public void optionsListMovesChangesRefusesAndCancels() throws Exception
	{
		noProgress();
		SessionManager.enabled = true;
		Game.go(6);
		assertEquals(120, ListMenu.originX);
		// rows centred on 149, shifted down half a row for the title
		assertEquals(149 + ListMenu.rowHeight / 2, ListMenu.top - ListMenu.rowHeight / 2 + ListMenu.totalHeight / 2);
		assertEquals(0, ListMenu.currentRow());
		assertEquals(0, ListMenu.currentOption());

		Game.key(Game.LEFT);
		assertEquals(1, ListMenu.currentOption());
		assertFalse(SessionManager.enabled);

		// a tap on the disabled reset row moves the cursor there but does not open scene 15
		int reset = MainCanvas.vibrationSupported ? 2 : 1;
		Game.tap(170, rowY(reset));
		assertEquals(reset, ListMenu.currentRow());
		assertFalse(ListMenu.enabled[reset]);
		assertFalse(ListMenu.isSliding());

		for (int row = reset; row > 0; row--)
		{
			Game.key(Game.UP);
		}
		assertEquals(0, ListMenu.currentRow());
		// confirm on a row with several options steps the option instead of selecting
		Game.key(Game.FIRE);
		assertEquals(0, ListMenu.currentOption());
		assertTrue(SessionManager.enabled);
		assertFalse(ListMenu.isSliding());

		// back by the right soft-key tap: the list slides away, then the scene changes
		Game.tap(210, 285);
		assertTrue(ListMenu.isSliding());
		assertFalse(ListMenu.isClosed());
		Game.waitScene(5);
		assertTrue(ListMenu.isClosed());
	}

	/** Levels (scene 14): locked rows refuse confirm; left/right on one-option rows are the scene's. */
	@Test
	public void levelListRefusesLockedRowAndConfirmsByKey() throws Exception
	{
		noProgress();
		GameFlow.currentChoice = 0;
		GameFlow.currentDifficulty = 1;
		GameFlow.secretUnlocked = false;
		Game.go(14);
		assertEquals(0, ListMenu.currentRow());

		Game.key(Game.RIGHT);
		assertEquals(2, GameFlow.currentDifficulty);

		Game.key(Game.DOWN);
		assertEquals(1, ListMenu.currentRow());
		Game.key(Game.FIRE);
		assertFalse(ListMenu.isSliding());
		assertEquals(14, MainCanvas.sceneId);

		Game.key(Game.UP);
		Game.key(Game.FIRE);
		assertTrue(ListMenu.isSliding());
		Game.waitScene(18);
		assertEquals(0, GameFlow.selectedSub);
	}

	/** Overwrite prompt (scene 16): a tap on "yes" moves the cursor from "no" and confirms. */
	@Test
	public void overwritePromptConfirmsByTap() throws Exception
	{
		noProgress();
		GameFlow.hasSavedChoice = true;
		GameFlow.savedChoice = 1;
		GameFlow.savedSubChoice = 0;
		GameFlow.currentChoice = 0;
		Game.go(16);
		assertEquals(1, ListMenu.currentRow());
		// rows centred on 186, shifted down half a row for the title
		assertEquals(186 + ListMenu.rowHeight / 2, ListMenu.top - ListMenu.rowHeight / 2 + ListMenu.totalHeight / 2);

		Game.tap(70, rowY(0));
		Game.waitScene(18);
	}
}
