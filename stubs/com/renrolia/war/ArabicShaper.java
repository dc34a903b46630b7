package com.renrolia.war;

import com.ibm.icu.text.ArabicShaping;
import com.ibm.icu.text.ArabicShapingException;
import com.ibm.icu.text.Bidi;

/*
 * Stand-in for the handset's Arabic shaping, handing on to ICU4J: letters become their joined
 * presentation forms and the text is put in left-to-right visual order, ready to draw.
 */
public final class ArabicShaper
{
	public static String shape(String text)
	{
		try
		{
			String shaped = new ArabicShaping(ArabicShaping.LETTERS_SHAPE | ArabicShaping.TEXT_DIRECTION_LOGICAL).shape(text);
			Bidi bidi = new Bidi();
			bidi.setPara(shaped, Bidi.RTL, null);
			return bidi.writeReordered(Bidi.DO_MIRRORING);
		}
		catch (ArabicShapingException e)
		{
			return text;
		}
	}
}
