package com.renrolia.war;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.GameFlow;
import unnamed.SceneHigh;

/**
 * The in-game stand-in (scenes 100-102) and its hand-over to and from the front-end.
 */
public class InGameTest
{
	/** Starts a fresh run of side/level at a difficulty, with no progress and no saved run. */
	private static void play(int side, int level, int difficulty) throws Exception
	{
		Game.start();
		Game.waitUntil(() -> MainCanvas.sceneId >= 2, 8000);
		GameFlow.levels = new byte[2][4];
		GameFlow.unlockedLevels = new byte[] { (byte) level, 0 };
		GameFlow.hasSavedChoice = false;
		GameFlow.currentChoice = side;
		GameFlow.selectedSub = level;
		GameFlow.currentDifficulty = difficulty;
		// 100 loads and hands on to 101 at once
		MainCanvas.requestScene(100);
		Game.waitScene(101);
	}

	/** Presses a key until the game reaches a scene (text pages first reveal, then turn). */
	private static void pressUntil(int code, int scene) throws Exception
	{
		int from = MainCanvas.sceneId;
		for (int i = 0; i < 20 && MainCanvas.sceneId == from; i++)
		{
			Game.key(code);
			// A page's last press starts the exit; no press may reach the next scene.
			for (int t = 0; t < 60 && MainCanvas.sceneId == from; t++)
			{
				Thread.sleep(20);
			}
		}
		Game.waitScene(scene);
	}

	@Test
	public void winningTheLastLevelStarsItAndShowsTheEnding() throws Exception
	{
		play(0, 3, 1);
		GameFlow.levels[0][3] = 3;
		Game.tap(120, 150);
		Game.waitScene(18);
		assertEquals(4, GameFlow.selectedSub);
		assertFalse(SceneHigh.running);
		// The stars never drop below an earlier result; the side is complete.
		assertEquals(3, GameFlow.levels[0][3]);
		assertEquals(4, GameFlow.unlockedLevels[0]);
		GameFlow.unlockedLevels[0] = 0;
		RecordStoreIO.sync("AAPLYDAT", 1);
		assertEquals(4, GameFlow.unlockedLevels[0]);
		pressUntil(Game.FIRE, 5);
	}

	@Test
	public void quitKeepsTheRunAndLevelsResumeIt() throws Exception
	{
		play(0, 1, 0);
		// The pause icon on the left soft key, tapped
		Game.tap(20, 280);
		Game.waitScene(102);
		Game.key(Game.DOWN);
		Game.key(Game.FIRE);
		Game.waitScene(5);
		assertTrue(GameFlow.hasSavedChoice);
		assertEquals(0, GameFlow.savedChoice);
		assertEquals(1, GameFlow.savedSubChoice);
		assertEquals(0, GameFlow.savedDifficulty);
		GameFlow.currentChoice = 1;
		GameFlow.currentDifficulty = 3;
		Game.go(13);
		// Scene 13 preselects the saved side and goes straight to the levels.
		pressUntil(Game.FIRE, 14);
		assertEquals(1, ListMenu.cursor);
		Game.key(Game.FIRE);
		Game.waitScene(18);
		pressUntil(Game.FIRE, 101);
		Game.key(Game.FIRE);
		Game.waitScene(18);
		// Played at the saved difficulty, not the one shown in 14; the saved run is done.
		assertEquals(1, GameFlow.levels[0][1]);
		assertEquals(2, GameFlow.selectedSub);
		assertFalse(GameFlow.hasSavedChoice);
	}

	@Test
	public void hidingDuringPlayPauses() throws Exception
	{
		play(1, 0, 2);
		Midlet.ms_vMain.hideNotify();
		Midlet.ms_vMain.showNotify();
		Game.waitScene(102);
		assertTrue(SceneHigh.running);
		// Back resumes the same level.
		Game.key(Game.SOFT_RIGHT);
		Game.waitScene(101);
		Thread.sleep(300);
		Game.key(Game.FIRE);
		Game.waitScene(18);
		assertEquals(3, GameFlow.levels[1][0]);
		assertEquals(1, GameFlow.selectedSub);
	}
}
