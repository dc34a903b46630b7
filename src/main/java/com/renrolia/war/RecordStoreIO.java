package com.renrolia.war;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.GameFlow;
import unnamed.SceneHigh;

// This class manages interfacing with a RecordStore
public final class RecordStoreIO
{
	private static RecordStore recordStore = null;
	
	private static String storeName;
	private static int mode;
	private static byte [] buffer;
	private static byte [] savedBytes;
	private static int cursor;
	
	/**
	 * On load the argument is ignored and the stored value returned; on save the argument is
	 * written and returned unchanged, so callers can always assign the result back.
	 */
	private static boolean transferBoolean(boolean boolData) 
	{
		if (mode == 1) // Read boolean
		{
			boolData = (buffer[cursor++] == 1) ? true : false;
		}
		else // Write boolean
		{
			buffer[cursor++] = (byte)((boolData == true) ? 1 : 0);
		}
		
		return boolData;
	}
	
	private static byte transferByte(byte byteData)
	{
		if (mode == 1) byteData = buffer[cursor++]; // Read byte
		else buffer[cursor++] = byteData; // Write byte
		
		return byteData;
	}
	
	 private static int transferInt(int intData)
	 {
		if (mode == 1) // Read integer
		{
			// Big-endian: bytes 0x00 0x00 0x01 0x2C give 300; masking with 0xFF stops sign
			// extension of bytes over 127.
			intData = ((buffer[cursor] & 0xFF) << 24) + ((buffer[cursor + 1] & 0xFF) << 16) + ((buffer[cursor + 2] & 0xFF) << 8) + (buffer[cursor + 3] & 0xFF);
			cursor += 4;
		}
		else // Write integer
		{
			buffer[cursor] = (byte)(intData >> 24);
			buffer[cursor + 1] = (byte)(intData >> 16);
			buffer[cursor + 2] = (byte)(intData >> 8);
			buffer[cursor + 3] = (byte)(intData);
			cursor += 4;
		}
		
		return intData;
	}
	
	/**
	 * Length is stored in one signed byte, so arrays longer than 127 read back with a negative
	 * size and fail.
	 */
	private static boolean [] transferBooleans(boolean [] boolData)
	{
		if (mode == 1) // Read boolean array
		{
			// Create new boolean array, with size known from data
			boolData = new boolean[buffer[cursor++]];
			
			// Read the data
			for (int i = 0; i < boolData.length; i++)
				boolData[i] = (buffer[cursor++] == 1) ? true : false;
		}
		else // Write boolean array
		{
			// Write array size
			buffer[cursor++] = (byte)boolData.length;
			
			// Write the data
			for (int i = 0; i < boolData.length; i++)
				buffer[cursor++] = (byte)((boolData[i] == true) ? 1 : 0);
		}
		
		return boolData;
	}
	
	/**
	 * Same one-byte length prefix as transferBooleans: at most 127 entries round-trip.
	 */
	private static byte [] transferBytes(byte [] byteData)
	{
		if (mode == 1) // Read byte array
		{
			// Create new byte array, with size known from data
			byteData = new byte[buffer[cursor++]];
		
			// Read the data
			for (int i = 0; i < byteData.length; i++)
				byteData[i] = buffer[cursor++];
		}
		else // Write byte array
		{
			// Write array size
			buffer[cursor++] = (byte)byteData.length;

			// Write the data
			for (int i = 0; i < byteData.length; i++)
				buffer[cursor++] = byteData[i];
		}
		
		return byteData;
	}
	
	 /**
	  * Layout is outer count, then every inner length, then all data row by row; each count is one
	  * signed byte.
	  */
	 private static byte [][] transferByteArrays(byte [][] byteData)
	 {
		if (mode == 1) // Read byte array of arrays
		{
			// Create new byte[][] array, with size known from data (first dimension)
			byteData = new byte[buffer[cursor++]][];
			
			// Create new [][] byte arrays
			for (int i = 0; i < byteData.length; i++)
				byteData[i] = new byte[buffer[cursor++]];
			
			// Read the data
			for (int i = 0; i < byteData.length; i++)
				for (int j = 0; j < byteData[i].length; j++)
					byteData[i][j] = buffer[cursor++];
		}
		else // Write byte array of arrays
		{	
			// Write first dimension size
			buffer[cursor++] = (byte)byteData.length;
			
			// Write second dimension sizes
			for (int i = 0; i < byteData.length; i++)
				buffer[cursor++] = (byte)byteData[i].length;
		
			// Write the data
			for (int i = 0; i < byteData.length; i++)
				for (int j = 0; j < byteData[i].length; j++)
					buffer[cursor++] = byteData[i][j];
		}
		
		return byteData;
	}
	 
	 /**
	  * Each value takes two bytes, high byte first: 300 is stored as 0x01 0x2C.
	  */
	 private static short [][] transferShortArrays(short [][] shortData)
	 {
		if (mode == 1) // Read short array of arrays
		{
			// Create new short[][] array, with size known from data (first dimension)
			shortData = new short[buffer[cursor++]][];
			
			// Create new [][] short arrays
			for (int i = 0; i < shortData.length; i++)
				shortData[i] = new short[buffer[cursor++]];
			
			// Read the data
			for (int i = 0; i < shortData.length; i++)
				for (int j = 0; j < shortData[i].length; j++)
				{
					shortData[i][j] = (short)(((buffer[cursor] & 0xFF) << 8) + (buffer[cursor + 1] & 0xFF));
					cursor += 2;
				}
		}
		else // Write short array of arrays
		{	
			// Write first dimension size
			buffer[cursor++] = (byte)shortData.length;
			
			// Write second dimension sizes
			for (int i = 0; i < shortData.length; i++)
				buffer[cursor++] = (byte)shortData[i].length;
		
			// Write the data
			for (int i = 0; i < shortData.length; i++)
				for (int j = 0; j < shortData[i].length; j++)
				{
					byte msb = (byte)(shortData[i][j] >> 8); 
					byte lsb = (byte)shortData[i][j];
					buffer[cursor] = msb;
					buffer[cursor + 1] = lsb;
					cursor += 2;
				}
		}
		
		return shortData;
	}
	
	/**
	 * Returns true on RecordStoreException as well, so a store that could not be opened or deleted
	 * still counts as reset and saving goes ahead.
	 */
	private static boolean resetStore(String gameName)
	{
		recordStore = null;
		
		try
		{
			if ((recordStore = RecordStore.openRecordStore(gameName, true)) != null) 
			{
				recordStore.closeRecordStore();
				
				RecordStore.deleteRecordStore(gameName);
				
				recordStore = null;
			}
			
			return true;
		}
		catch (RecordStoreException rse)
		{
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Calls are grouped by store name; the field order inside each group is the file format, so
	 * adding or reordering fields makes older saves read wrongly.
	 */
	public static void sync(String gameName, int type) 
	{
		// Runs in load (1) or save (0) mode
		storeName = gameName;
		mode = type;
		cursor = 0;
		
		// Read data from the RecordStore
		if (mode == 1) // Load registered data
		{
			buffer = null;
			recordStore = null;
						
			// Load the stored record
			try 
			{				
				// Open store
				recordStore = RecordStore.openRecordStore(gameName, false);
				
				// Check the number of stored records
				int numRecords = recordStore.getNumRecords();
				// An empty store is closed and deleted again and buffer stays null, so nothing is
				// loaded and the current values are kept.
				if (numRecords == 0) { recordStore.closeRecordStore(); resetStore(gameName); } // No data is stored yet
				else // Get stored record
				{
					// Only the last record survives the loop, since each pass replaces buffer;
					// saves always keep a single record.
					for (int i = 0; i < numRecords; i++)
						buffer = recordStore.getRecord(i + 1);
					
					recordStore.closeRecordStore();
				}
			}
			catch(Exception e) 
			{	
				resetStore(gameName);
			}
		}
		else buffer = new byte[256]; // Write data to a new buffer
		
		// Buffer existence control
		if (buffer == null) return;

		// Load/Save data
		if (gameName.equals("AASYSDAT"))
		{
			MainCanvas.vibrationEnabled = transferBoolean(MainCanvas.vibrationEnabled);
						
			String tempZMIDletVersion; // Operation applied on a copy
			if (mode == 1) // Load game version saved in a text field
			{
				tempZMIDletVersion = "";
				// Each char is stored as one byte, so only characters below 256 survive, and the
				// length prefix limits the text to 127.
				for (byte len = buffer[cursor++], l = 0; l < len; l++) 
					tempZMIDletVersion += (char)buffer[cursor++];
			}
			else // Store game version saved in a text field
			{
				tempZMIDletVersion = Midlet.ms_zMIDletVersion;
				buffer[cursor++] = (byte)tempZMIDletVersion.length();
				char [] charArray = tempZMIDletVersion.toCharArray();
				for (int i = 0; i < charArray.length; i++)
					buffer[cursor++] = (byte)charArray[i];
			}

			Midlet.ms_zMIDletVersion = tempZMIDletVersion; // Set system value with copy
							
			SceneHigh.savedProgress = transferBytes(SceneHigh.savedProgress);
			
			Assets.language = transferInt(Assets.language);
		}
		else if (gameName.equals("AAPLYDAT"))
		{
			GameFlow.levels = transferByteArrays(GameFlow.levels);
			
			GameFlow.unlockedLevels = transferBytes(GameFlow.unlockedLevels);
			GameFlow.hasSavedChoice = transferBoolean(GameFlow.hasSavedChoice);
			GameFlow.savedChoice = transferByte(GameFlow.savedChoice);
			GameFlow.savedSubChoice = transferByte(GameFlow.savedSubChoice);
			GameFlow.savedDifficulty = transferInt(GameFlow.savedDifficulty);
		}
		else if (gameName.equals("AASTGDAT"))
		{
			SceneHigh.stageScores = transferShortArrays(SceneHigh.stageScores);
			
			SceneHigh.stageUnlocked = transferBooleans(SceneHigh.stageUnlocked);
			SceneHigh.stageRanks = transferBytes(SceneHigh.stageRanks);
			SceneHigh.stageMarks = transferBytes(SceneHigh.stageMarks);
			SceneHigh.stageStars = transferBytes(SceneHigh.stageStars);
			SceneHigh.stageTallies = transferBytes(SceneHigh.stageTallies);
			SceneHigh.stageCounts = transferBytes(SceneHigh.stageCounts);
			SceneHigh.stageAttempts = transferBytes(SceneHigh.stageAttempts);
			SceneHigh.stageResults = transferBytes(SceneHigh.stageResults);
			SceneHigh.stageStates = transferBytes(SceneHigh.stageStates);
			SceneHigh.stageFlags = transferBytes(SceneHigh.stageFlags);
			SceneHigh.stageLevels = transferBytes(SceneHigh.stageLevels);
			SceneHigh.stageCounters = transferBytes(SceneHigh.stageCounters);
			SceneHigh.stageRecords = transferBytes(SceneHigh.stageRecords);
			SceneHigh.stageOptions = transferBytes(SceneHigh.stageOptions);
		}
		
		// Save the buffer to the RecordStore
		if (mode == 0) 
		{
			// Copy only the written part of the buffer
			savedBytes = new byte[cursor];
			
			System.arraycopy(buffer, 0, savedBytes, 0, cursor);
			
			buffer = null;
			
			// Delete existing store data to save the new data
			if (resetStore(storeName) == true)
			{
				// Re-create the data store for writing new data
				recordStore = null;
			
				// Open and write the save data
				try 
				{
					recordStore = RecordStore.openRecordStore(storeName, true);
					
					// Check if theres enough space on the RecordStore
					if (cursor > recordStore.getSizeAvailable()) { recordStore.closeRecordStore(); return; }
					
					// Write the save data
					recordStore.addRecord(savedBytes, 0, savedBytes.length);
					
					// Close store
					recordStore.closeRecordStore();
				}
				catch (Exception e)
				{
					resetStore(storeName);
				}
			}
		}
	}
}
