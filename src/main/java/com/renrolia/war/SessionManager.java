/*
 * Plays background MIDI music through a single Player and keeps one slot per sound effect. play,
 * pause and resume only record requests in shared static fields. update, which must be called
 * repeatedly, carries them out once the time in quietUntil has passed, creating, realizing and
 * starting the player. A looping track keeps going because update starts the stopped player again
 * while looping is set.
 */
package com.renrolia.war;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SessionManager 
{
    /**
     * Indices into this array are the track ids passed to play.
     */
    private static final String[] midiFiles = 
	{
		"/m_menu1.mid",
		"/m_menu2.mid",
		"/m_game.mid",
		"/m_gameb.mid",
		"/m_gamef.mid",
		"/m_gamel.mid",
		"/m_victory.mid",
		"/m_ending.mid",
		"/s_getitem.mid",
    };

    private static String[] sfxFiles = 
	{
		"/m_open.wav",
		"/m_select.wav",
		"/m_back.wav",
		"/m_lock.wav",
		"/m_rfaga.wav",
		"/g_shot.wav",
		"/g_explosion.wav",
		"/g_pickammo.wav",
		"/g_picklife.wav",
		"/g_knife_air.wav",
		"/g_knife_hit.wav",
    };
	
	public static boolean enabled = false; 
	public static boolean busy = false; // Set while pending music is processed
	private static boolean requested; // A track change is pending

	private static final int SFX_COUNT = sfxFiles.length;
	/**
	 * Starts at Long.MAX_VALUE so update does nothing until play sets a deadline.
	 */
	private static long quietUntil = Long.MAX_VALUE; // Change music after quiet period
	private static Player midiPlayer; // Use only a player
	private static Player [] sfxPlayers = new Player[SFX_COUNT];

	/**
	 * Track ids index midiFiles; -1 means no track has been chosen, and then stopAll and pause do
	 * nothing.
	 */
	private static byte currentTrack = -1;
	private static byte requestedTrack = -1;
	private static boolean looping; 
	private static boolean requestedLoop;
	
	/**
	 * Saved by pause so that resume can request the same track again.
	 */
	private static boolean resumePending;
	private static boolean resumeLoop;
	private static byte resumeTrack;	

	/**
	 * Set when start fails on a realized player, so resume can request that track one second
	 * later.
	 */
	private static boolean interrupted = false;
	private static boolean interruptedLoop = false;
	private static byte interruptedTrack;
	
	public static void stopAllSfx()
	{
		for (byte i = 0; i < sfxPlayers.length; i++) 
		{
			// Dispose sample
			if (sfxPlayers != null)
			{
				try 
				{ 
					sfxPlayers[i].close(); 
				}
				catch (Exception e) 
				{
				} 
				
				sfxPlayers[i] = null;
			}
		}
	}
	
	public static void releaseSfx(byte index) { sfxPlayers[index] = null; }
	
    public static void update() 
	{
		// While audio is suspended, update returns at once without touching busy.
		if (unnamed.SceneHigh.audioSuspended) return;
		
		busy = true;
		
		// Act only once the quiet period is over
		if (System.currentTimeMillis() >= quietUntil)
		{
			// The player is handled only when it is not already playing, so a looping track is
			// restarted after it stops and a running track is left alone.
			if (enabled && (requested || looping)
				&& (currentTrack == -1 || midiPlayer == null || midiPlayer.getState() != Player.STARTED)) 
			{
				// Change of track
				if (requested) 
				{
					if (currentTrack != -1 && midiPlayer != null) 
					{
						try { midiPlayer.close(); } catch (Exception me) {}
						midiPlayer = null;
					}
				
					currentTrack = requestedTrack;
					looping = requestedLoop;
				}
				
				if (midiPlayer == null) try { midiPlayer = Manager.createPlayer(Midlet.ms_vInstance.getClass().getResourceAsStream(midiFiles[currentTrack]), "audio/midi"); } catch (Exception e) {}		

				if (midiPlayer != null && midiPlayer.getState() != Player.REALIZED)
				{
					try { midiPlayer.realize(); } catch (Exception e) { midiPlayer = null; }
				}

				try 
				{
					midiPlayer.start();
					interrupted = false;
				} 
				catch (Exception me) 
				{
					// A start failure on a realized player is remembered so resume can
					// request that track again.
					if (midiPlayer != null && midiPlayer.getState() == Player.REALIZED)
					{
						interrupted = true;
						interruptedTrack = currentTrack;
						interruptedLoop = looping;
						stopAll();
					}
					return;
				}
			}

			requested = false;
		}

		busy = false;
	}
	
	public static void play(byte audioTrackId, boolean playInLoop, int msBeforeRequestExecution) {
		if (enabled) 
		{
			requestedLoop = playInLoop;
			quietUntil = System.currentTimeMillis() + msBeforeRequestExecution;
			// currentTrack is set before update runs, so it closes the old player
			// even when nothing was playing.
			currentTrack = audioTrackId;
			requestedTrack = audioTrackId;
			requested = true;
		}
	}

	public static void stopAll() 
	{
		// Clearing the request and looping keeps update from restarting music; currentTrack keeps
		// its value.
		if (currentTrack != -1) 
		{
			requested = false;
			requestedLoop = looping = false;
			
			if (midiPlayer != null)
			{
				try 
				{ 
					midiPlayer.close(); 
				}
				finally 
				{
					midiPlayer = null;
				}
			}
		}
	}
	
	public static void pause() 
	{
		if (currentTrack != -1) 
		{
			// Only the first pause saves the track, so repeated pauses before resume keep the
			// original one.
			if (resumePending == false) 
			{
				resumePending = true;
				resumeTrack = currentTrack;
				resumeLoop = looping;
			}

			requested = false;
			// Clearing looping stops update from restarting the track while paused.
			requestedLoop = looping = false;

			if (midiPlayer != null && midiPlayer.getState() != Player.REALIZED)
			{
				try { midiPlayer.stop(); } catch (MediaException e){}
			}
		}
	}

	public static void resume() 
	{
		// Only looping tracks are requested again; a one-shot track that was cut short is not
		// replayed.
		if (enabled && interrupted && interruptedLoop) 
		{
			play(interruptedTrack, interruptedLoop, 1000);
			interrupted = false;
		}
		
		// resumePending is cleared only here, so after pausing a non-looping track it stays set
		// and later pauses keep that saved track.
		if (enabled && resumePending && resumeLoop) 
		{
			requestedLoop = resumeLoop;
			
			// Quick resume
			quietUntil = System.currentTimeMillis() + 100;
			
			// currentTrack still holds the paused track, so update closes that player before
			// opening the resumed one.
			requestedTrack = resumeTrack;
			requested = true;
			resumePending = false;
		}
	}
	
	public static void shutdown()
	{
		enabled = false;
				
		stopAll();
		
		stopAllSfx();
	}
}
