package unnamed;

/*
 * Plain stand-in for the in-game scenes (ids 100 and up), which no file of the project holds.
 * It does not rebuild the game: it lets the front-end's flow into and out of a level run.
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

	public static void enterState()
	{
	}

	public static void updateState()
	{
	}

	public static void render(Surface g)
	{
	}

	public static void handleInput()
	{
	}

	public static void reset()
	{
	}
}
