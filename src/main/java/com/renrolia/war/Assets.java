/*
 * Loads language tables and localized strings from packed .lng resources, and works out which
 * scripts the device font can draw. The support flags are computed once, at class load, by
 * measuring or rendering sample glyphs. detectLanguage reads /cf.lng into the language list and
 * drops languages whose script is unsupported. hasLanguage matches the device locale against that
 * list, so it needs detectLanguage first. loadTexts fills a given string array from one file
 * section, and as a side effect sets langCode, the TextUtil font switches and the Arabic and
 * Japanese modes.
 */
package com.renrolia.war;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import unnamed.ResourceLoader;
import unnamed.TextFont;

public final class Assets 
{
	/**
	 * Capacities for the string tables; texts and secondaryStrings use the first two.
	 */
	private static final int[] sizes = 
	{
		127,
		41,
		34,
	};

	/**
	 * Index into langPaths, languageNames and langExtras; -1 means none is chosen, and hasLanguage
	 * returns at once for any other value.
	 */
	public static int language = -1;
	public static String langCode;
	private static String langCountry;

	public static String[] texts = new String[sizes[0]];
	public static String[] secondaryStrings = new String[sizes[1]];
	public static String[] langPaths;
	public static String[] langExtras;
	public static String[] languageNames;

	public static boolean arabicMode;
	public static boolean japaneseMode;

	/**
	 * Each flag compares two characters of one script: differing widths or pixels mean the font
	 * draws distinct glyphs rather than one shared fallback shape.
	 */
	public static final boolean bengaliSupported = TextFont.getDefault().measureWidth(String.valueOf('৷')) != TextFont.getDefault().measureWidth(String.valueOf('অ'));
	public static final boolean cyrillicSupported = !rendersSame("Ѡ", "Ж");
	public static final boolean arabicSupported = TextFont.getDefault().measureWidth(String.valueOf('ا')) != TextFont.getDefault().measureWidth(String.valueOf('ب'));
	public static final boolean arabicGlyphsMissing = !rendersSame("المسح", "المس");
	/**
	 * Both the kanji pair and the kana pair must draw differently.
	 */
	public static final boolean japaneseSupported = !rendersSame("勉", "強") && !rendersSame("ハ", "ヒ");

	/**
	 * Fills languageNames, langPaths and langExtras from cf.lng, read as triples of code, name and
	 * extra data, skipping scripts the device cannot draw.
	 */
	public static void detectLanguage() 
	{
		// Read and process data
		String langData[] = new String[32];
		// langData has only 32 slots, so at most ten complete triples fit; loading /cf.lng also
		// sets langCode to "cf".
		loadTexts("/cf.lng", 0, langData); // Read language file information into strings array

		int numLangData = 0;
		for (int i = 0; i < langData.length; i++)
		{            
			if (langData[i] == null) continue;
			if (langData[i].length() == 0) continue;
			
            numLangData++;
		}
        
        // Order: lang code, lang name then extra data
		int numEntries = numLangData;
		// Integer division drops an incomplete last triple, so 10 non-empty strings give 3
		// languages.
		numLangData /= 3;
		String[] langCodeTemp = new String[numLangData];
		String[] langNamesTemp = new String[numLangData];
		String[] langExtrasTemp = new String[numLangData];

		for (int i = 0; i < numLangData; i++) 
		{
			langCodeTemp[i] = "";
			langNamesTemp[i] = "";
			langExtrasTemp[i] = "";
		}

		// index + 2 < numEntries stops before a partial triple, matching the count above.
		for (int index = 0; index + 2 < numEntries; index += 3) 
		{
			langCodeTemp[index / 3] = langData[index];
			langNamesTemp[index / 3] = langData[index + 1];
			langExtrasTemp[index / 3] = langData[index + 2];
		}

		// Drop the trailing character of the last entry
		langExtrasTemp[langExtrasTemp.length - 1] = langExtrasTemp[langExtrasTemp.length - 1].substring(0, langExtrasTemp[langExtrasTemp.length - 1].length() - 1);

        // This first pass only counts the kept languages so the final arrays are sized exactly.
        // Its filter must match the copy loop below, or the arrays would be under- or over-filled.
        for (int i = 0; i < langCodeTemp.length; i++)
        {
			if (langCodeTemp[i].startsWith("ar") && !arabicSupported) numLangData--;
			else if (langCodeTemp[i].startsWith("bn") && !bengaliSupported) numLangData--;
			else if (langCodeTemp[i].startsWith("ru") && !cyrillicSupported) numLangData--;
			else if (langCodeTemp[i].startsWith("ja") && !japaneseSupported) numLangData--;
        }

		languageNames = new String[numLangData];
		langPaths = new String[numLangData];
		langExtras = new String[numLangData];

		int keptCount = 0;
        for (int i = 0; i < langCodeTemp.length; i++)
        {
            if (langCodeTemp[i].startsWith("ar") && !arabicSupported) continue;
			else if (langCodeTemp[i].startsWith("bn") && !bengaliSupported) continue;
			else if (langCodeTemp[i].startsWith("ru") && !cyrillicSupported) continue;
			else if (langCodeTemp[i].startsWith("ja") && !japaneseSupported) continue;
			
            languageNames[keptCount] = langNamesTemp[i];
			// Codes get a leading slash so they compare directly with the resource names built in
			// hasLanguage, such as "/en.lng".
			langPaths[keptCount] = "/" + langCodeTemp[i];
			langExtras[keptCount] = langExtrasTemp[i];
			
            keptCount++;
        }
	}

	/**
	 * Nulls every slot so the old strings can be collected before another load.
	 */
	public static void clearStrings(String[] strData)
	{
		for (int i = 0; i < strData.length; i++) 
			strData[i] = null;
	}

	// Load strings for a language
	public static void loadTexts(String strFilename, int langDataId, String[] strData) 
	{
		System.gc();
		// Formatted language file
		if (!strFilename.equals("/cf.lng")) 
		{
			// For "/en.lng" with langDataId 2 this builds "/en_2.lng", then reads that file's
			// first section because langDataId is reset to 0. /cf.lng keeps the id and picks a
			// section inside one file.
			String baseName = strFilename.substring(0, strFilename.length() - 4);
			String fileExtension = strFilename.substring(strFilename.length() - 4);
			strFilename = baseName + "_" + langDataId + fileExtension;
			langDataId = 0;
		}
		
		DataInputStream strDataStream;
		short nbStr = 0; // Determines number of read strings
		// Any failure while reading is swallowed; slots already read keep their new text, and
		// nbStr keeps the count from the header.
		try 
		{
			strDataStream = new DataInputStream(ResourceLoader.openStream(strFilename)); // Load from a local file
			strDataStream.skip(langDataId << 2); // Offset to string section
			// The header is a table of 4-byte section offsets. With langDataId 1 and a stored
			// offset of 40, this skips 4 bytes, reads the int at bytes 4–7, then skips 40 - 4 - 4
			// = 32 bytes to land at byte 40.
			strDataStream.skip(strDataStream.readInt() - (langDataId << 2) - 4); // Go at the beginning of string subsection given by langDataId (where langDataId skips each offset stored at header)

			// Read string count and buffer size
			int[] iWordOffset;
			byte[] bStrBuffer;

			nbStr = strDataStream.readShort();

			iWordOffset = new int[nbStr];
			// Every string is decoded from this one shared buffer, so it must be at least as large
			// as the longest string.
			bStrBuffer = new byte[strDataStream.readShort()];
			
			// Read string lengths
			for (int i = 0; i < nbStr; i++) 
			{
				iWordOffset[i] = strDataStream.readByte();
				// A negative first byte -n is combined with the next byte as (n << 7) | next, so
				// bytes -2 and 5 give a length of 261.
				if (iWordOffset[i] < 0) iWordOffset[i] = (((-iWordOffset[i]) << 7) | (strDataStream.readByte())); // A negative byte marks a two-byte length
			}

			// Read strings. Check bom for UTF-8
			for (int i = 0; i < nbStr; i++) 
			{
				for (int off = 0; off < iWordOffset[i]; off++) bStrBuffer[off] = strDataStream.readByte();
				
				try 
				{
					// A UTF-8 byte order mark is looked for only on the first string, and its
					// three bytes are skipped.
					if (i == 0 && bStrBuffer[0] == (byte) 0xef && bStrBuffer[1] == (byte) 0xbb && bStrBuffer[2] == (byte) 0xbf) strData[i] = new String(bStrBuffer, 3, iWordOffset[i] - 3, "UTF-8");
					else strData[i] = new String(bStrBuffer, 0, iWordOffset[i], "UTF-8");
				}
				catch (Exception e) 
				{
					// If UTF-8 decoding fails, the platform default encoding is used instead.
					strData[i] = new String(bStrBuffer, 0, iWordOffset[i]);
				}
			}

			strDataStream.close();
		}
		catch (Exception e) 
		{
		}

		// Shape strings that contain Arabic characters
		if (arabicSupported && !arabicGlyphsMissing && (strFilename.startsWith("/ar") || strFilename.startsWith("/cf"))) 
		{
			for (int i = 0; i < nbStr; i++) 
			{
				// A string is shaped at most once, as soon as one character in U+0600–U+06FF or
				// U+0750–U+077F is found.
				for (int off = 0; off < strData[i].length(); off++)
				{
					if (strData[i].charAt(off) >= '\u0600' && strData[i].charAt(off) <= '\u06ff' || strData[i].charAt(off) >= '\u0750' && strData[i].charAt(off) <= '\u077f') // Proceed only for Arabic chars
					{
						strData[i] = ArabicShaper.shape(strData[i]);
						break;
					}
				}
			}
		}
		
		// Taken from the resource name, so "/ar_0.lng" gives "ar" and "/cf.lng" gives "cf".
		langCode = strFilename.substring(1, 3);
		
		// Fonts are re-enabled first, so switching from a native-script language to another one
		// undoes the earlier disabling.
		TextUtil.restoreEnabled();
		
		if (arabicSupported && langCode.equals("ar") || bengaliSupported && langCode.equals("bn") || cyrillicSupported && langCode.equals("ru") || japaneseSupported && langCode.equals("ja"))
		{
			TextUtil.disableFont(0);
			TextUtil.disableFont(1);
		}
		
		arabicMode = arabicSupported && langCode.equals("ar");
		japaneseMode = japaneseSupported && langCode.equals("ja");
		
		System.gc();
	}
	
	// Returns true when both strings render to identical pixels
	private static boolean rendersSame(String str1, String str2)
	{
		// Both strings are drawn at the top left of a square as tall as the font, so anything
		// drawn beyond that square is not compared.
		Image img1 = Image.createImage(TextFont.getDefault().getHeight(), TextFont.getDefault().getHeight());
		Image img2 = Image.createImage(TextFont.getDefault().getHeight(), TextFont.getDefault().getHeight());

		img1.getGraphics().drawString(str1, 0, 0, 0);
		img2.getGraphics().drawString(str2, 0, 0, 0);

		int[] pixels1 = new int[img1.getWidth() * img1.getHeight()];
		int[] pixels2 = new int[img2.getWidth() * img2.getHeight()];
		img1.getRGB(pixels1, 0, img1.getWidth(), 0, 0, img1.getWidth(), img1.getHeight());
		img2.getRGB(pixels2, 0, img2.getWidth(), 0, 0, img2.getWidth(), img2.getHeight());

		boolean same = true;
		for (int i = 0; i < pixels1.length; i++ )
		{
			if (pixels1[i] != pixels2[i]) 
			{
				same = false;
				break;
			}
		}
		
		return same;
	}
	
	// Tries all the possible combinations to identify OS locale
	public static boolean hasLanguage() 
	{
        // A language already stored, for example one restored from saved settings, is kept without
        // looking at the locale.
        if (language != -1) return true;
        
		String locale = System.getProperty("microedition.locale");
		
		if (locale != null) 
		{
			// For "pt-BR" this gives langCode "pt" and langCountry "BR", and for "en_US_x" it
			// gives "en" and "US". A locale with no separator becomes the whole language code and
			// leaves langCountry unchanged.
			int sep = locale.indexOf('-');
			if (sep == -1) sep = locale.indexOf('_');
			
			if (sep != -1) 
			{
				langCode = locale.substring(0, sep);
				String region = locale.substring(sep + 1);
				sep = region.indexOf('-');
				
				if (sep == -1) 
				{
					sep = region.indexOf('_');
					langCountry = (sep == -1) ? region : region.substring(0, sep);
				}
				else langCountry = region.substring(0, sep);
			}
			else langCode = locale;
		}

		if (langCode == null || langCode.length() == 0) return false;
		
		language = -1;
		int i = 0;
		// Needs langPaths from detectLanguage. An exact language-and-country name such as
		// "/pt-BR.lng" is tried first, then the bare "/pt.lng".
		for (; i < langPaths.length; i++) 
		{
			if (new StringBuffer().append("/").append(langCode).append("-").append(langCountry).append(".lng").toString().equals(langPaths[i])) 
			{
				language = i;
				break;
			}
		}

		if (language == -1)
		{
			for (i = 0; i < langPaths.length; i++) 
			{
				if (new StringBuffer().append("/").append(langCode).append(".lng").toString().equals(langPaths[i]))
				{
					language = i;
					break;
				}
			}
		}

		if (language != -1) return true;
		
		return false;
	}
}
