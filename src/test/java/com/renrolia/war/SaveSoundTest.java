/*
 * Checks persistence and music on the running game. The record tests write sample values into
 * public static fields by reflection, save them with RecordStoreIO.sync(store, 0), count the
 * records through the MIDP RecordStore API, put the old values back and load with sync(store, 1),
 * then compare deeply; each ends by restoring and saving the old values again. The music test
 * drives SessionManager and reads its private midiPlayer field to follow the Player state across
 * hideNotify and showNotify.
 */
package com.renrolia.war;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Objects;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameFlow;
import unnamed.SceneHigh;

/**
 * The three saved records through RecordStoreIO on the emulator's record store, and the music
 * player behind SessionManager. Runs in whatever front-end scene the game waits in (no scene
 * there saves without input), restoring every value it changes.
 */
public class SaveSoundTest
{
	@BeforeClass
	public static void quietScene() throws Exception
	{
		Game.start();
		// Scene 4 is left out too: it moves on to scene 5 by itself, so a test could run during a
		// scene change.
		Game.waitUntil(() -> MainCanvas.sceneId > 1 && MainCanvas.sceneId != 4, 15000);
		Thread.sleep(300);
	}

	@Test
	public void systemRecordRoundTrips() throws Exception
	{
		// Each sample differs from the current value: a flipped flag, a version string, bytes of
		// both signs up to 127, and the next language index.
		roundTrip("AASYSDAT", fields(MainCanvas.class, "vibrationEnabled", Midlet.class, "ms_zMIDletVersion",
			SceneHigh.class, "savedProgress", Assets.class, "language"),
			!MainCanvas.vibrationEnabled, "9.8.7", new byte[] { 1, -2, 127 }, Assets.language + 1);
	}

	@Test
	public void playerRecordRoundTrips() throws Exception
	{
		// Samples are derived from the current values so each differs: 1 - x swaps 0 and 1, ^3
		// flips the low two bits (1 becomes 2) and ^2 turns 0 into 2.
		roundTrip("AAPLYDAT", fields(GameFlow.class, "levels", GameFlow.class, "unlockedLevels", GameFlow.class, "hasSavedChoice",
			GameFlow.class, "savedChoice", GameFlow.class, "savedSubChoice", GameFlow.class, "savedDifficulty"),
			new byte[][] { { 3, 2, 1, 0 }, { 0, 1, 2, 3 } }, new byte[] { 3, 1 }, !GameFlow.hasSavedChoice,
			(byte) (1 - GameFlow.savedChoice), (byte) (GameFlow.savedSubChoice ^ 3), GameFlow.savedDifficulty ^ 2);
	}

	@Test
	public void stageRecordRoundTripsAndMissingStoreKeepsValues() throws Exception
	{
		Field[] f = stageFields();
		Object[] sample = new Object[f.length];
		for (int i = 0; i < f.length; i++)
		{
			Class<?> t = f[i].getType();
			// Samples by field type: ragged short rows holding both short limits, a boolean array,
			// and otherwise bytes whose first element is the field's index, so no two byte fields
			// get equal contents.
			sample[i] = t == short[][].class ? new short[][] { { 300, -1 }, { 32767, -32768, 7 } }
				: t == boolean[].class ? new boolean[] { true, false, true } : new byte[] { (byte) i, -100, 127 };
		}
		roundTrip("AASTGDAT", f, sample);

		// With no store a load changes nothing.
		RecordStore.deleteRecordStore("AASTGDAT");
		// assertSame requires the very same array objects to remain, not equal copies.
		Object[] old = values(f);
		RecordStoreIO.sync("AASTGDAT", 1);
		for (int i = 0; i < f.length; i++)
			assertSame(f[i].getName(), old[i], f[i].get(null));
	}

	@Test
	public void musicPlaysOnlyWithSoundOnAndSurvivesHiding() throws Exception
	{
		boolean was = SessionManager.enabled;
		try
		{
			SessionManager.enabled = true;
			SessionManager.play((byte) 0, true, 0);
			// The player is created and started in the background, so the test polls for up to 3
			// s.
			Game.waitUntil(() -> player() != null && player().getState() == Player.STARTED, 3000);

			// Hiding must not wait out the 1.5 s busy limit; it pauses the track, showing restarts it.
			Player first = player();
			long t = System.currentTimeMillis();
			Midlet.ms_vMain.hideNotify();
			// A 1 s bound stays under the 1.5 s limit, so a hide that waited it out fails.
			assertTrue("hideNotify waited on busy", System.currentTimeMillis() - t < 1000);
			assertNotEquals(Player.STARTED, first.getState());
			Midlet.ms_vMain.showNotify();
			// Showing must bring up a new Player, not restart the paused one, hence the identity
			// check.
			Game.waitUntil(() -> player() != first && player() != null && player().getState() == Player.STARTED, 3000);

			SessionManager.stopAll();
			SessionManager.enabled = false;
			// With sound off no player may appear; the half-second sleep gives a delayed start
			// time to show.
			SessionManager.play((byte) 1, true, 0);
			Thread.sleep(500);
			assertNull(player());
		}
		finally
		{
			SessionManager.enabled = was;
		}
	}

	/** Saves the sample twice (one record must remain), then loads it over the old values. */
	private static void roundTrip(String store, Field[] f, Object... sample) throws Exception
	{
		Object[] old = values(f);
		try
		{
			for (int i = 0; i < f.length; i++)
				f[i].set(null, sample[i]);
			// Saving twice checks that the second save replaces the record instead of adding one.
			RecordStoreIO.sync(store, 0);
			RecordStoreIO.sync(store, 0);
			// false opens the existing store without creating it.
			RecordStore rs = RecordStore.openRecordStore(store, false);
			int n = rs.getNumRecords();
			rs.closeRecordStore();
			assertEquals(store + " records", 1, n);

			// The old values go back before the load, so a passing comparison proves they came
			// from the store.
			for (int i = 0; i < f.length; i++)
				f[i].set(null, old[i]);
			RecordStoreIO.sync(store, 1);
			for (int i = 0; i < f.length; i++)
				assertTrue(store + " " + f[i].getName(), Objects.deepEquals(sample[i], f[i].get(null)));
		}
		finally
		{
			for (int i = 0; i < f.length; i++)
				f[i].set(null, old[i]);
			// Saving the restored values leaves the store matching memory for later tests.
			RecordStoreIO.sync(store, 0);
		}
	}

	private static Field[] fields(Object... classAndName) throws Exception
	{
		// Arguments alternate class and field name, so n pairs give n fields; getField finds only
		// public fields.
		Field[] f = new Field[classAndName.length / 2];
		for (int i = 0; i < f.length; i++)
			f[i] = ((Class<?>) classAndName[2 * i]).getField((String) classAndName[2 * i + 1]);
		return f;
	}

	private static Field[] stageFields()
	{
		java.util.List<Field> l = new java.util.ArrayList<>();
		for (Field f : SceneHigh.class.getFields())
			if (f.getName().startsWith("stage"))
				l.add(f);
		// The count of 15 fails the test when the set of stage fields changes.
		assertEquals(15, l.size());
		return l.toArray(new Field[0]);
	}

	private static Object[] values(Field[] f) throws Exception
	{
		Object[] v = new Object[f.length];
		for (int i = 0; i < f.length; i++)
			v[i] = f[i].get(null);
		return v;
	}

	private static Player player()
	{
		try
		{
			// The field is private, so it is opened by reflection; a lookup failure fails the
			// test.
			Field f = SessionManager.class.getDeclaredField("midiPlayer");
			f.setAccessible(true);
			return (Player) f.get(null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}
}
