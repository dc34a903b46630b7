package com.renrolia.war;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.GameFlow;

/**
 * Side choice (13), level list (14), overwrite prompt (16) and the briefings (17, 18), driven by
 * keys and taps; progress is what the game would have left in GameFlow's statics.
 */
public class CampaignMenuTest
{
	/**
	 * Gives inputs (confirm, right, a tap above the soft keys in turn), each followed by a pause
	 * long enough for the scene to leave, until it has left; returns the number of inputs.
	 */
	static int pageThrough(int scene) throws Exception
	{
		int inputs = 0;
		while (MainCanvas.sceneId == scene && inputs < 9)
		{
			if (inputs % 3 == 2)
			{
				Game.tap(120, 150);
			}
			else
			{
				Game.key(inputs % 3 == 0 ? Game.FIRE : Game.RIGHT);
			}
			inputs++;
			long end = System.currentTimeMillis() + 1200;
			while (MainCanvas.sceneId == scene && System.currentTimeMillis() < end)
			{
				Thread.sleep(20);
			}
		}
		return inputs;
	}

	@Test
	public void sideChoiceByKeysAndTaps() throws Exception
	{
		OptionsTest.start();
		OptionsTest.clearProgress();
		GameFlow.currentChoice = 0;
		GameFlow.selectedSub = 2;
		OptionsTest.enter(13);
		assertEquals(0, GameFlow.selectedSub);
		Game.key(Game.RIGHT);
		assertEquals(1, GameFlow.currentChoice);
		Game.key(Game.LEFT);
		assertEquals(0, GameFlow.currentChoice);
		// A tap on the other card picks it, a second short tap confirms it.
		Game.tap(180, 100);
		assertEquals(1, GameFlow.currentChoice);
		assertEquals(13, MainCanvas.sceneId);
		Game.tap(180, 100);
		OptionsTest.reach(17);
		// With a saved run, 13 preselects its side and confirm opens the level list.
		GameFlow.hasSavedChoice = true;
		GameFlow.savedChoice = 0;
		Game.key(Game.SOFT_RIGHT);
		OptionsTest.reach(13);
		assertEquals(0, GameFlow.currentChoice);
		Game.key(Game.FIRE);
		OptionsTest.reach(14);
		Game.key(Game.SOFT_RIGHT);
		OptionsTest.reach(13);
		Game.key(Game.SOFT_RIGHT);
		OptionsTest.reach(5);
	}

	@Test
	public void levelListLocksAndDifficulty() throws Exception
	{
		OptionsTest.start();
		OptionsTest.clearProgress();
		GameFlow.currentChoice = 0;
		GameFlow.unlockedLevels[0] = 1;
		GameFlow.levels[0][0] = 2;
		GameFlow.currentDifficulty = 0;
		OptionsTest.enter(14);
		assertEquals(1, ListMenu.cursor);
		assertArrayEquals(new boolean[] { true, true, false, false }, ListMenu.enabled);
		// Confirm on a locked level does nothing.
		Game.key(Game.DOWN);
		Game.key(Game.FIRE);
		Thread.sleep(500);
		assertEquals(14, MainCanvas.sceneId);
		assertFalse(ListMenu.isSliding());
		Game.key(Game.LEFT);
		assertEquals(3, GameFlow.currentDifficulty);
		Game.tap(200, ListMenu.top + ListMenu.totalHeight + 20);
		assertEquals(0, GameFlow.currentDifficulty);
		// The saved run's difficulty cannot be changed on its level's row, only on the others.
		GameFlow.hasSavedChoice = true;
		GameFlow.savedChoice = 0;
		GameFlow.savedSubChoice = 1;
		GameFlow.selectedSub = 0;
		OptionsTest.enter(14);
		Game.key(Game.RIGHT);
		assertEquals(0, GameFlow.currentDifficulty);
		Game.key(Game.UP);
		Game.key(Game.RIGHT);
		assertEquals(1, GameFlow.currentDifficulty);
		// The secret opens every level.
		GameFlow.hasSavedChoice = false;
		GameFlow.secretUnlocked = true;
		try
		{
			OptionsTest.enter(14);
			Game.key(Game.DOWN);
			Game.key(Game.DOWN);
			Game.key(Game.FIRE);
			OptionsTest.reach(18);
			assertEquals(3, GameFlow.selectedSub);
		}
		finally
		{
			GameFlow.secretUnlocked = false;
		}
	}

	@Test
	public void overwritePromptDropsTheSavedRunOnYes() throws Exception
	{
		OptionsTest.start();
		OptionsTest.clearProgress();
		GameFlow.currentChoice = 0;
		GameFlow.unlockedLevels[0] = 1;
		GameFlow.hasSavedChoice = true;
		GameFlow.savedChoice = 1;
		GameFlow.savedSubChoice = 2;
		GameFlow.savedDifficulty = 3;
		GameFlow.currentDifficulty = 0;
		OptionsTest.enter(14);
		Game.key(Game.FIRE);
		OptionsTest.reach(16);
		assertEquals(1, ListMenu.cursor);
		Game.key(Game.FIRE);
		OptionsTest.reach(14);
		assertTrue(GameFlow.hasSavedChoice);
		Game.key(Game.FIRE);
		OptionsTest.reach(16);
		Game.key(Game.UP);
		Game.key(Game.FIRE);
		OptionsTest.reach(18);
		assertEquals(1, GameFlow.selectedSub);
		assertFalse(GameFlow.hasSavedChoice);
		assertEquals(0, GameFlow.savedDifficulty);
		GameFlow.hasSavedChoice = true;
		RecordStoreIO.sync("AAPLYDAT", 1);
		assertFalse(GameFlow.hasSavedChoice);
	}

	@Test
	public void briefingsPageToTheLevelListAndTheGame() throws Exception
	{
		OptionsTest.start();
		OptionsTest.clearProgress();
		GameFlow.currentChoice = 1;
		GameFlow.selectedSub = 0;
		OptionsTest.enter(17);
		Game.key(Game.SOFT_RIGHT);
		OptionsTest.reach(13);
		OptionsTest.enter(17);
		assertTrue(pageThrough(17) > 2);
		OptionsTest.reach(14);
		OptionsTest.enter(18);
		Game.key(Game.SOFT_RIGHT);
		OptionsTest.reach(14);
		OptionsTest.enter(18);
		assertTrue(pageThrough(18) > 2);
		OptionsTest.reach(101);
		OptionsTest.enter(5);
	}
}
