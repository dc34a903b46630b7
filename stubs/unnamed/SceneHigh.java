package unnamed;

import com.renrolia.war.Assets;
import com.renrolia.war.ListMenu;
import com.renrolia.war.MainCanvas;
import com.renrolia.war.RecordStoreIO;
import com.renrolia.war.SessionManager;
import com.renrolia.war.SpriteBank;
import com.renrolia.war.TextUtil;

/*
 * Plain stand-in for the in-game scenes (ids 100 and up), which no file of the project holds.
 * It does not rebuild the game: it lets the front-end's flow into and out of a level run.
 * 100 loads and starts the game music, 101 shows the level being played (fire or a tap in the
 * centre wins it; the left soft key or the menu button pauses), 102 is the pause menu (resume,
 * quit and keep the run saved).
 */
public final class SceneHigh
{
	public static int menuButtonX = 240, menuButtonY, menuButtonHeight;
	public static boolean running, finished;
	public static boolean audioSuspended;

	// Saved slots of the in-game class (RecordStoreIO: AASYSDAT and AASTGDAT)
	public static byte[] savedProgress = new byte[8];
	public static short[][] stageScores = new short[2][4];
	public static boolean[] stageUnlocked = new boolean[8];
	public static byte[] stageRanks = new byte[8], stageMarks = new byte[8], stageStars = new byte[8],
		stageTallies = new byte[8], stageCounts = new byte[8], stageAttempts = new byte[8],
		stageResults = new byte[8], stageStates = new byte[8], stageFlags = new byte[8],
		stageLevels = new byte[8], stageCounters = new byte[8], stageRecords = new byte[8],
		stageOptions = new byte[8];

	// Pause menu rows: resume, quit (text ids 91, 92), title 93
	private static final short[][] pauseItemIds = { {91}, {92} };

	private static int side, level, difficulty;

	public static void enterState()
	{
		switch (MainCanvas.sceneId)
		{
			case 100:
				SessionManager.stopAll();
				SpriteBank.loadImage(12);
				SpriteBank.loadImage(2);
				SpriteBank.loadImage(3);
				SpriteBank.loadImage(5);
				SpriteBank.finishLoading(true);
				SessionManager.play((byte) 2, true, 0);
				MainCanvas.requestScene(101);
				break;
			case 101:
				// Back from the pause menu the level goes on where it was.
				if (MainCanvas.previousSceneId != 102)
				{
					side = GameFlow.currentChoice;
					level = GameFlow.selectedSub;
					// A saved run still set here is the one picked in scene 14.
					difficulty = GameFlow.hasSavedChoice ? GameFlow.savedDifficulty : GameFlow.currentDifficulty;
					running = true;
					finished = false;
				}
				SpriteBank.resetTransition();
				menuButtonX = 240 - SpriteBank.getWidth(5) - 2;
				menuButtonY = 0;
				menuButtonHeight = SpriteBank.getHeight(5) + 4;
				break;
			case 102:
				ListMenu.setup(Assets.texts, pauseItemIds, null, null, 93, 120, GameFlow.middleY, 0, pauseItemIds.length, 3, -1);
				break;
		}
	}

	public static void updateState()
	{
		switch (MainCanvas.sceneId)
		{
			case 101:
				if (MainCanvas.consumeFlag((byte) 5, true) || MainCanvas.consumeButtonTap(0) || MainCanvas.consumeButtonTap(3))
				{
					MainCanvas.requestScene(102);
				}
				else if (MainCanvas.consumeFlag((byte) 4, true) || MainCanvas.consumeFlag((byte) 15, true) || MainCanvas.pointerInRect(60, 60, 180, 240, true, false))
				{
					win();
				}
				break;
			case 102:
				// The back key resumes.
				if (MainCanvas.consumeFlag((byte) 6, true) || MainCanvas.consumeButtonTap(1))
				{
					ListMenu.cursor = 0;
					ListMenu.close();
				}
				ListMenu.update();
				if (ListMenu.isConfirmed())
				{
					ListMenu.close();
				}
				if (ListMenu.isClosed())
				{
					if (ListMenu.cursor == 0)
					{
						MainCanvas.requestScene(101);
					}
					else
					{
						quit();
					}
				}
				break;
		}
	}

	/**
	 * Stars won are 1 plus the difficulty played (at most 3, never fewer than before); the next
	 * level unlocks and the briefing of the next level (4 = the ending) follows.
	 */
	private static void win()
	{
		GameFlow.levels[side][level] = (byte) Math.max(GameFlow.levels[side][level], Math.min(3, 1 + difficulty));
		GameFlow.unlockedLevels[side] = (byte) Math.max(GameFlow.unlockedLevels[side], level + 1);
		if (GameFlow.hasSavedChoice && GameFlow.savedChoice == side && GameFlow.savedSubChoice == level)
		{
			GameFlow.hasSavedChoice = false;
		}
		GameFlow.selectedSub = level + 1;
		running = false;
		finished = true;
		RecordStoreIO.sync("AAPLYDAT", 0);
		MainCanvas.requestScene(18);
	}

	/**
	 * Leaves the level and keeps it as the saved run.
	 */
	private static void quit()
	{
		GameFlow.hasSavedChoice = true;
		GameFlow.savedChoice = (byte) side;
		GameFlow.savedSubChoice = (byte) level;
		GameFlow.savedDifficulty = difficulty;
		running = false;
		RecordStoreIO.sync("AAPLYDAT", 0);
		MainCanvas.requestScene(5);
	}

	public static void render(Surface g)
	{
		GameFlow.renderShake(g, 1);
		if (MainCanvas.sceneId == 102)
		{
			ListMenu.draw(g);
			MainCanvas.drawSoftKeyIcons(g, 0, 1);
			return;
		}
		g.setColor(0xffffffff);
		TextUtil.drawText(g, 1, Assets.texts[85 + side], 120, 60, 3, -1);
		TextUtil.drawText(g, 1, Assets.texts[21] + " " + (level + 1), 120, 100, 3, -1);
		TextUtil.drawText(g, 0, Assets.texts[106] + " " + (difficulty + 1) + " / 4", 120, 140, 3, -1);
		TextUtil.drawText(g, 0, Assets.texts[94], 120, 200, 3, -1);
		g.drawImage(SpriteBank.images[5], 238, 2, 24);
		MainCanvas.drawSoftKeyIcons(g, 3, -1);
	}

	public static void handleInput()
	{
	}

	public static void reset()
	{
		running = false;
		finished = false;
	}
}
