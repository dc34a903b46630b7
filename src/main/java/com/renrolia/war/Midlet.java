/*
 * Runs the MIDlet lifecycle for the game. The first startApp creates a MainCanvas, starts it on
 * its own thread and makes it the current display. Later startApp calls forward to the canvas's
 * showNotify, and pauseApp forwards to its hideNotify. destroyApp does its shutdown once, guarded
 * by a static flag, and quitApp routes through it. checkLanguage separately splits the device
 * locale into language and country.
 */
package com.renrolia.war;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet
{
	public static String ms_zMIDletVersion		= "1.0.0";
	public static String ms_zMIDletName		= "Artic Assault 3D";

	// VARIABLES
	public static MainCanvas	ms_vMain;
	public static Midlet					ms_vInstance;
	public static Display					ms_vDisplay;
	public static Thread					ms_vThread;

	private static boolean					started = false;
	private static boolean					destroyed;

	public static String ms_zLanguage;
	public static String ms_zCountry;

	//Make all initializations etc here.
	public final void startApp()
	{
		try
		{
			if (started == false)
			{
				// getAppProperty returns null when the descriptor lacks the attribute, so the
				// default version string can be replaced by null.
				ms_zMIDletVersion		= getAppProperty("MIDlet-Version");

				Display.getDisplay(this).numColors();
				Display.getDisplay(this).numAlphaLevels();
				System.getProperty("microedition.platform");

				ms_vInstance = this;

				ms_vMain = new MainCanvas(this);
				// The canvas runs as this thread's Runnable, and the thread starts before the
				// canvas is made current.
				ms_vThread = new Thread(ms_vMain);
				ms_vThread.start();

				ms_vDisplay = Display.getDisplay(this);
				ms_vDisplay.setCurrent(ms_vMain);

				started = true;
			}
			else
			{
				ms_vMain.showNotify();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public final void pauseApp()
	{
		if (ms_vMain != null)
		{
			ms_vMain.hideNotify();
		}
	}

	public final void destroyApp(boolean unconditional)
	{
		try
		{
			if (!destroyed)
			{
				// Set first so the canvas loop stops on its next check, before anything is
				// released, and its own quitApp call skips this block.
				MainCanvas.isQuitting = true;
				destroyed = true;

				SessionManager.shutdown();
				SpriteBank.releaseFlagged();
				ms_vInstance.notifyDestroyed();
				System.gc();
			}
		}
		catch (Exception ex)
		{
		}
	}

	public void quitApp()
	{
		ms_vInstance.destroyApp(true);
	}

	/**
	 * Example: "en-US" gives language "en" and country "US"; "pt_BR_x" gives "pt" and "BR"; "en"
	 * sets only the language; a null locale changes neither field.
	 */
	public static void checkLanguage()
	{
		String locale = System.getProperty("microedition.locale"); // example en-US
		if (locale != null)
		{
			int sep = locale.indexOf('-');
			if (sep == -1)
			{
				sep = locale.indexOf('_');
			}
			if (sep != -1)
			{
				ms_zLanguage = locale.substring(0, sep);
				String aux = locale.substring(sep + 1);
				sep = aux.indexOf('-');
				if (sep == -1)
				{
					sep = aux.indexOf('_');
				}
				if (sep != -1)
				{
					ms_zCountry = aux.substring(0, sep);
					return;
				}
				else
				{
					ms_zCountry = aux;
					return;
				}
			}
			else
			{
				ms_zLanguage = locale;
				return;
			}
		}
	}
}
