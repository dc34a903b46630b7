/*
 * Runs a fixed-rate game loop on its own thread and paints a 240x298 buffer through Surface. Scene
 * ids below 100 go to GameFlow and ids of 100 and above to SceneHigh for entering, updating,
 * painting and input. Key and pointer callbacks record state in static fields, which the scene
 * code polls through consumeFlag, pointerInRect and consumeButtonTap. A scene change is only
 * requested through requestScene and takes effect at the start of the next loop pass. While the
 * canvas is hidden the loop still runs its timing code but neither updates nor repaints.
 */
package com.renrolia.war;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import unnamed.TextFont;
import unnamed.GameFlow;
import unnamed.SceneHigh;
import unnamed.Surface;

/*
 * Canvas that owns the screen buffer and runs the game's main loop.
 */
public final class MainCanvas extends Canvas implements Runnable
{
	/**
	 * The current scene id.
	 */
	public static int sceneId;
	/**
	 * Set to a new scene index to request the beginning of a state transition, which will be processed in the update loop
	 */
	private static int pendingSceneId;
	/**
	 * Set to the outgoing id just before each scene entry, so the new scene's enterState can read
	 * where it came from.
	 */
	public static int previousSceneId;
    /**
     * Sum of the frameDelta values since the last scene entry, so it counts frame periods,
     * including ones that were skipped.
     */
    private static int sceneTickAccum;
    /**
     * Loop passes since the last scene entry; it is reset to 0 on entry and incremented after that
     * entry's pass.
     */
    public static int stateFrames;
	private static boolean sceneChangePending;

	/**
	 * Frame rate settings
	 */
    public static int targetFps = 15;
	/**
	 * Milliseconds per frame, always set together with targetFps by setFrameRate: 1000/15
	 * truncates to 66.
	 */
	private static int framePeriodMs = 66;
    private static long fpsWindowStart;
    private static int fpsCounter;

	/**
	 * All hard-coded coordinates in this class (bottom bar at y 261, icon x 1 and 239, loading bar
	 * widths) assume this 240x298 size.
	 */
	private static Surface screenBuffer = new Surface(240, 298);
	
	public static boolean isPaused;
	public static boolean isQuitting = false;

	public static MainCanvas instance;
	private static Midlet midlet;

	private static final TextFont font = TextFont.ofStyle(1, 8);
	static
	{
		font.getHeight();
	}
	
    private static int leftIconIndex;
    private static int rightIconIndex;
    
	public static int leftIconAlpha;
    public static int rightIconAlpha;
            
	/**
	 * A value of -1 means no icon in that slot, and the slot fades out. Any other value fades that
	 * sprite in and selects it at SpriteBank index value+2. Called once per frame, the fade moves
	 * by 960/targetFps per call: at 15 fps that is 64, so 0 reaches 256 in four frames.
	 */
	public static void drawSoftKeyIcons(Surface g, int leftIcon, int rightIcon)
	{
		if (leftIcon != -1)
		{
			leftIconIndex = leftIcon+2;
			if (leftIconAlpha < 256)
			{
				leftIconAlpha += (960/targetFps);
				if (leftIconAlpha > 256)
				{
					leftIconAlpha = 256;
				}
			}
		}
		
		if (rightIcon != -1)
		{
			rightIconIndex = rightIcon+2;
			if (rightIconAlpha < 256)
			{
				rightIconAlpha += (960/targetFps);
				if (rightIconAlpha > 256)
				{
					rightIconAlpha = 256;
				}
			}
		}
		
		// Fading out keeps the last icon index, so the icon that was shown fades rather than
		// vanishing at once.
		if ((leftIconAlpha > 0) && (leftIcon == -1))
		{
			leftIconAlpha -= (960/targetFps);
			if (leftIconAlpha < 0)
			{
				leftIconAlpha = 0;
			}
		}
		
		if ((rightIconAlpha > 0) && (rightIcon == -1))
		{
			rightIconAlpha -= (960/targetFps);
			if (rightIconAlpha < 0)
			{
				rightIconAlpha = 0;
			}
		}
		
		g.setAlpha(255);
		if (leftIconAlpha > 0)
		{
			// The fade amount is passed as the second setScale argument, while alpha stays at 255.
			g.setScale(256, leftIconAlpha);
			// With VCENTER anchoring and a y of 298-h/2-1, the icon's lower edge sits about one
			// pixel above the bottom of the buffer.
			g.drawRegion(SpriteBank.images[leftIconIndex], 0, 0, SpriteBank.getWidth(leftIconIndex), SpriteBank.getHeight(leftIconIndex), 0, 1, 298-(SpriteBank.getHeight(leftIconIndex)>>1)-1, Graphics.VCENTER | Graphics.LEFT);
		}
		
		if (rightIconAlpha > 0)
		{
			g.setScale(256, rightIconAlpha);
			g.drawRegion(SpriteBank.images[rightIconIndex], 0, 0, SpriteBank.getWidth(rightIconIndex), SpriteBank.getHeight(rightIconIndex), 0, 239, 298-(SpriteBank.getHeight(rightIconIndex)>>1)-1, Graphics.VCENTER | Graphics.RIGHT);
		}
		
		// Reset the fade so later drawing on this surface is not tinted by the icon.
		g.setScale(256, 256);
	}
	
	/**
	 * Frame timing
	 */
    public static long lastTickTime;
    public static long frameElapsedMs;
    private static int frameDelta;
    public static int frameTick;
    private static long lastFrameTime;
    private static long pausedTotalMs;
    private static long hideStartTime;

	/**
	 * Bit field of the keys currently held
	 */
    private static int inputFlags;

	/**
	 * Were the keys remapped via the Custom-QWERTY app property?
	 */
    private static boolean useCustomKeys;
	/**
	 * Characters mapped to the keypad keys 1-9, 0, # and *
	 */
	private static final char[] customKeyMap = new char[12];
    static
    {
    	// Check if the keys have been remapped
        String customMapping;
        // Midlet.ms_vInstance must already be set when this class is first loaded. At most 12
        // characters are copied, and entries past a shorter string stay '\0'.
        if ((customMapping = Midlet.ms_vInstance.getAppProperty("Custom-QWERTY")) != null)
        {
            useCustomKeys = true;
            for (int f = 0; (f < customMapping.length()) && (f < customKeyMap.length); f++)
            {
                customKeyMap[f] = customMapping.charAt(f);
            }
        }
    }

	/**
	 * Touch input handling fields
	 */
	public static boolean hasPointerEvents = false;
	public static int[] pointerX = new int[1];
    public static int[] pointerY = new int[1];
    public static int[] pointerPressX = new int[1];
    public static int[] pointerPressY = new int[1];
    private static int[] pointerHoldCount = new int[1];
    public static byte[] pointerState = new byte[1]; // 0 = Released, 1 = Pressed, 2 = Dragged
    /**
     * Set while a held touch is inside the zone at both press and current point, and cleared when
     * consumeButtonTap reports the tap.
     */
    public static boolean softLeftTapped; /* Left soft key area tapped */
    public static boolean softRightTapped; /* Right soft key area tapped */
    private static boolean centerTapped; /* Center of the bottom bar tapped */
    private static boolean menuTapped; /* Menu button of the high scenes tapped */
	
	/**
	 * Vibration
	 */
	public static boolean vibrationEnabled = true;
	public static boolean vibrationSupported = false;
	
	
    public MainCanvas(Midlet midlet)
    {
		this.midlet = midlet;
        
        hasPointerEvents = false;
        // Pointer input is treated as absent unless the device reports both press and motion
        // events, and every pointer query checks this flag.
        hasPointerEvents = hasPointerEvents() && hasPointerMotionEvents();
		
		SpriteBank.init();

		TextUtil.loadFont(0);
		
        TextUtil.loadFont(1);
        RecordStoreIO.sync("AASYSDAT", 1);
		
		System.gc();
	
		setFullScreenMode(true);
    }
	
	/**
	 * The main loop of the game
	 */
	public final void run()
	{
		// Static code that reaches instance, such as the repaint at the end of each pass, needs
		// run to have started.
		instance = this;
		screenBuffer.initialized = false;
        frameDelta = 1;
        fpsWindowStart = lastFrameTime = System.currentTimeMillis();

		// A 0 ms vibrate probes support without vibrating, and vibrate() only calls the device
		// when this returned true.
		vibrationSupported = Display.getDisplay(midlet).vibrate(0);

		setFrameRate(15);

		lastTickTime = System.currentTimeMillis();
		// Only queues scene 1. The first loop pass sees sceneChangePending and calls enterState
		// instead of an update.
		requestScene(1);
		
		// Main loop
        while (!isQuitting)
        {
			// Calculate clock time since the last update and store it
        	frameElapsedMs = System.currentTimeMillis() - lastTickTime;
        	// This runs even while paused, which keeps the tick base close to the current time.
        	lastTickTime = (System.currentTimeMillis());

            if (!isPaused)
            {
                // Advance the current scene
                try
                {
                // The flag lets requestScene re-enter the scene that is already current, as
                // hideNotify does for scene 4. A differing id alone also triggers entry.
                if ((sceneChangePending) || (pendingSceneId != sceneId))
					{
						int newId = pendingSceneId;

						try
						{
                        	// Counters are reset before enterState so the new scene starts from
                        	// zero. An exception in enterState is swallowed, and the scene id
                        	// still stays switched.
                        	previousSceneId = sceneId;
							pendingSceneId = newId;
							sceneId = newId;
                        	stateFrames = 0;
                        	sceneTickAccum = 0;
                        	sceneChangePending = false;

							// Ids below 100 belong to GameFlow and 100 and above to SceneHigh.
							// paint and dispatchInput use the same split.
							if (sceneId < 100)
							{
								GameFlow.enterState();
							}
							else
							{
								SceneHigh.enterState();
							}
						}
						catch (Exception e)
						{
						}
                        // Restarting the frame clock after entry keeps a slow enterState from
                        // being counted as catch-up frames in the next frameDelta.
                        lastFrameTime = System.currentTimeMillis();
					}
					else
					{
						{
							if (sceneId < 100)
							{
                                GameFlow.updateState();
							}
							else
							{
								SceneHigh.updateState();
							}
						}
					}
                    // Called after either the entry or the update on every unpaused pass. Its
                    // exceptions share the silent catch below.
                    SessionManager.update();
                }
                catch (Exception e)
                {
                }
					
				// Update time tracking variables for the main loop
				{
                    sceneTickAccum += frameDelta;
					
					stateFrames++;
                    frameTick++;

					// The soft-key bits 5 and 6 are set by keyPressed but never cleared by
					// keyReleased. Clearing them here after one update makes each soft-key press
					// last a single frame.
					if ((inputFlags&(1 << 5)) != 0)
                    {
						inputFlags &= ~(1 << 5);
                    }

					if ((inputFlags&(1 << 6)) != 0)
                    {
						inputFlags &= ~(1 << 6);
                    }

					instance.repaint();
					instance.serviceRepaints();
				}
                
			}
			
			// frameDelta is the number of whole frame periods since lastFrameTime, capped at 5.
			// For example, 150 ms at 66 ms gives 2, and lastFrameTime then advances by 132,
			// keeping the 18 ms remainder for the next pass.
			frameDelta = (int)((System.currentTimeMillis() - lastFrameTime) / framePeriodMs);
            if (frameDelta > 5)
            {
                frameDelta = 5;
            }
            
			// If less than a period has passed, the loop busy-yields until one has, so each pass
			// advances at least one frame.
			if (frameDelta == 0)
			{
                    frameDelta = 1;
				while (System.currentTimeMillis() - lastFrameTime < framePeriodMs)
				{
					Thread.yield();
				}
			}
            
			try
			{
            	Thread.sleep(5);
			}
			catch (InterruptedException ex)
			{
			}

			// Advancing by whole periods instead of to the current time keeps the frame clock from
			// drifting. After a long stall the 5-frame cap leaves lastFrameTime behind, so later
			// passes keep catching up.
			lastFrameTime += (frameDelta * framePeriodMs);
            fpsCounter++;
            // Moving window of 1 second
            if (System.currentTimeMillis() - fpsWindowStart > 1000)
            {
                fpsWindowStart = System.currentTimeMillis();
                fpsCounter = 0;
            }
        }

        Midlet.ms_vInstance.quitApp();
	}
	
	/**
	 * Main rendering function of the game
	 */
	public final void paint(Graphics graphics)
	{
		try
		{
			Surface g = screenBuffer;

			g.bind(graphics);
			
            // While SpriteBank reports progress, a loading bar replaces scene rendering.
            // loadingFrames counts these painted frames.
            if ((SpriteBank.progressShown))
            {
            	SpriteBank.loadingFrames++;
            	
				g.setAlpha(255);

				g.setScale(256, 256);

				g.setClip(0, 0, 240, 298);

                boolean firstRenderFrame = (SpriteBank.loadingFrames == 1);
                int barWidth = 96;

                // The 96-pixel gradient strip is only drawn on the first loading frame. Later
                // frames fill only x 96..239, so the gradient stays as drawn. The loop always ends
                // with f at 32, so barWidth is 96 either way, and f<<3 tops out at 248, so the min
                // never caps it.
                if (firstRenderFrame)
                {
                	int f = 0;
                	while (f < 32)
                	{
                        g.setBlendColor(0x80005888, 0xff000000, Math.min(0xff, f << 3));
                        g.fillRect(f*3, 202, 3, 42);
                        f++;
                    }
                    barWidth = f * 3;
                }

                g.setColor(0xff000000);
                g.fillRect(barWidth, 202, 240-barWidth, 42);
                
                g.setColor(0xff60f8f8);
                g.fillRect(0, 202, 240, 1);
                g.fillRect(0, 243, 240, 1);
                
                // A loadTotal of 0 throws here. The outer catch then drops the whole loading
                // frame.
                int loadingAngle = ((SpriteBank.loadIndex*360)/SpriteBank.loadTotal);
                // The angle is rounded down to a whole percent and then turned back into degrees.
                // For example, loadIndex 1 of 3 gives 120 degrees, 33 %, and then 118 degrees, so
                // the ring and the text agree.
                int loadingPct = (loadingAngle*100)/360;
                String loadingPctStr = "" + ((loadingAngle*100)/360) + "%";
                g.setFont(font);
				// The shadow copy is drawn one pixel down and right and alternates colour on each
				// frameTick. The white copy drawn over it is right-aligned so that it ends at x
				// 186 and is centred on y 223.
				g.setColor((frameTick%2) == 0 ? 0xff60f8f8 : 0xff005888);
				g.drawText(loadingPctStr, 186-font.measureWidth(loadingPctStr)+1, 223-(font.getHeight()>>1)-1+1, 0);

				g.setColor(0xffffffff);
				g.drawText(loadingPctStr, 186-font.measureWidth(loadingPctStr), 223-(font.getHeight()>>1)-1, 0);

                loadingAngle = (loadingPct*360)/100;

				g.setColor(0xffffffff); /* White ring backing */
				g.graphics.drawArc(196, 209, 28, 28, 0, 360);
				g.setColor(0xff005888); /* Blue background */
				g.fillArc(198, 211, 24, 24, 0, 360);
				g.setColor(0xffffffff); /* White loading indicator */
				// The arc starts at 450-angle and spans angle degrees, so it always ends at 90 (12
				// o'clock). As the percentage rises, the white part grows clockwise from the top.
				g.fillArc(198, 211, 24, 24, 450-loadingAngle, loadingAngle);
				
				g.setColor(0xff000000); /* Holes cut into the ring */
				// Four 40-degree black wedges, spaced 90 degrees apart, cut the outer ring into
				// segments.
				g.fillArc(198, 211, 24, 24, 25, 40);
				g.fillArc(198, 211, 24, 24, 115, 40);
				g.fillArc(198, 211, 24, 24, 205, 40);
				g.fillArc(198, 211, 24, 24, 295, 40);

                g.setColor(0xff005888);
                // The inner ring is painted blue over the unfilled remainder and white over the
                // same sweep as the outer one. Black and white discs then cover its centre.
                g.fillArc(201, 214, 18, 18, 90, 360-loadingAngle);
                g.setColor(0xffffffff);
                g.fillArc(201, 214, 18, 18, 450-loadingAngle, loadingAngle);
                g.setColor(0xff000000);
                g.fillArc(204, 217, 12, 12, 0, 360);
				g.setColor(0xffffffff);
				g.fillArc(206, 219, 8, 8, 0, 360);
			}
			else
			{
				if (sceneId < 100)
				{
					GameFlow.render(g);
				}
				else
				{
					SceneHigh.render(g);
				}
			}
		}
		catch (Exception ex)
		{
		}
	}

	public final void keyPressed(int key)
	{
		int gameKey = 0;
		
		try
		{
			// getGameAction may throw for codes the device does not know. gameKey then stays 0 and
			// matches no direction.
			gameKey = getGameAction(key);
		}
		catch (Exception ex)
		{
		}

		// Bit layout of inputFlags: 0 up, 1 down, 2 left, 3 right, 4 fire, 5 left soft key, 6
		// right soft key, 7 '#', 8 '*', and 10 to 19 for digits 0 to 9.
		if(key == -6)
		{
			inputFlags |= (1 << 5); // Flag that the left soft key was pressed
		}
		else if(key == -7)
		{
			inputFlags |= (1 << 6); // Flag that the right soft key was pressed
		}
		else if(useCustomKeys)
		{
			// Positive codes are treated as characters and lower-cased, so the mapping letters in
			// the property match either case. Within the chain the first matching entry wins.
			char keyChar = (""+(char)key).toLowerCase().charAt(0);
			
			if (key > 0)
			{
				if ((keyChar == customKeyMap[0]) || (keyChar == '1'))
				{
					inputFlags |= (1 << 11);
				}
				else if ((keyChar == customKeyMap[1]) || (keyChar == '2'))
				{
					inputFlags |= (1 << 12);
				}
				else if ((keyChar == customKeyMap[2]) || (keyChar == '3'))
				{
					inputFlags |= (1 << 13);
				}
				else if ((keyChar == customKeyMap[3]) || (keyChar == '4'))
				{
					inputFlags |= (1 << 14);
				}
				else if ((keyChar == customKeyMap[4]) || (keyChar == '5'))
				{
					inputFlags |= (1 << 15);
				}
				else if ((keyChar == customKeyMap[5]) || (keyChar == '6'))
				{
					inputFlags |= (1 << 16);
				}
				else if ((keyChar == customKeyMap[6]) || (keyChar == '7'))
				{
					inputFlags |= (1 << 17);
				}
				else if ((keyChar == customKeyMap[7]) || (keyChar == '8'))
				{
					inputFlags |= (1 << 18);
				}
				else if ((keyChar == customKeyMap[8]) || (keyChar == '9'))
				{
					inputFlags |= (1 << 19);
				}
				else if ((keyChar == customKeyMap[9]) || (keyChar == '0'))
				{
					inputFlags |= (1 << 10);
				}
				else if ((keyChar == customKeyMap[10]) || (keyChar == '#'))
				{
					inputFlags |= (1 << 7);
				}
				else if ((keyChar == customKeyMap[11]) || (keyChar == '*'))
				{
					inputFlags |= (1 << 8);
				}
			}
			else
			{
				// In custom mode, game actions are only read for negative, device-specific key
				// codes.
				if(gameKey == UP)
				{
					inputFlags |= (1 << 0);
				}
				else if(gameKey == RIGHT)
				{
					inputFlags |= (1 << 3);
				}
				else if(gameKey == FIRE)
				{
					if (key != KEY_NUM5)
					{
						inputFlags |= (1 << 4);
					}
				}
				else if(gameKey == DOWN)
				{
					inputFlags |= (1 << 1);
				}
				else if(gameKey == LEFT)
				{
					inputFlags |= (1 << 2);
				}
			}
		}
		else
		{
			// In the default mapping '#' and '*' set no bit; only digits and game actions do.
			if(key == '0')
			{
				inputFlags |= (1 << 10);
			}
			else if(key == '1')
			{
				inputFlags |= (1 << 11);
			}
			else if(key == '2')
			{
				inputFlags |= (1 << 12);
			}
			else if(key == '3')
			{
				inputFlags |= (1 << 13);
			}
			else if(key == '4')
			{
				inputFlags |= (1 << 14);
			}
			else if(key == '5')
			{
				inputFlags |= (1 << 15);
			}
			else if(key == '6')
			{
				inputFlags |= (1 << 16);
			}
			else if(key == '7')
			{
				inputFlags |= (1 << 17);
			}
			else if(key == '8')
			{
				inputFlags |= (1 << 18);
			}
			else if(key == '9')
			{
				inputFlags |= (1 << 19);
			}
			else if(gameKey == UP)
			{
				inputFlags |= (1 << 0);
			}
			else if(gameKey == RIGHT)
			{
				inputFlags |= (1 << 3);
			}
			else if(gameKey == FIRE)
			{
				if (key != KEY_NUM5)
				{
					inputFlags |= (1 << 4);
				}
			}
			else if(gameKey == DOWN)
			{
				inputFlags |= (1 << 1);
			}
			else if(gameKey == LEFT)
			{
				inputFlags |= (1 << 2);
			}
		}
		// Every key press gives the current scene an input callback right away, outside the update
		// loop.
		dispatchInput(false);
	}

	/**
	 * Mirrors keyPressed but clears the bits and does not dispatch input. The soft-key bits are
	 * left to the main loop.
	 */
	public final void keyReleased(int key)
	{
		int gameKey = 0;
        
		try
		{
			gameKey = getGameAction(key);
		}
		catch (Exception ex)
		{
		}
        
		if(useCustomKeys)
		{
			char keyChar = (""+(char)key).toLowerCase().charAt(0);
			
			if (key > 0)
			{
				if ((keyChar == customKeyMap[0]) || (keyChar == '1'))
				{
					inputFlags &= ~(1 << 11);
				}
				else if ((keyChar == customKeyMap[1]) || (keyChar == '2'))
				{
					inputFlags &= ~(1 << 12);
				}
				else if ((keyChar == customKeyMap[2]) || (keyChar == '3'))
				{
					inputFlags &= ~(1 << 13);
				}
				else if ((keyChar == customKeyMap[3]) || (keyChar == '4'))
				{
					inputFlags &= ~(1 << 14);
				}
				else if ((keyChar == customKeyMap[4]) || (keyChar == '5'))
				{
					inputFlags &= ~(1<<15);
				}
				else if ((keyChar == customKeyMap[5]) || (keyChar == '6'))
				{
					inputFlags &= ~(1 << 16);
				}
				else if ((keyChar == customKeyMap[6]) || (keyChar == '7'))
				{
					inputFlags &= ~(1 << 17);
				}
				else if ((keyChar == customKeyMap[7]) || (keyChar == '8'))
				{
					inputFlags &= ~(1 << 18);
				}
				else if ((keyChar == customKeyMap[8]) || (keyChar == '9'))
				{
					inputFlags &= ~(1 << 19);
				}
				else if ((keyChar == customKeyMap[9]) || (keyChar == '0'))
				{
					inputFlags &= ~(1 << 10);
				}
				else if ((keyChar == customKeyMap[10]) || (keyChar == '#'))
				{
					inputFlags &= ~(1 << 7);
				}
				else if ((keyChar == customKeyMap[11]) || (keyChar == '*'))
				{
					inputFlags &= ~(1 << 8);
				}
			}
			else
			{ 
				if(gameKey == UP)
				{
					inputFlags &= ~(1 << 0);
				}
				else if(gameKey == RIGHT)
				{
					inputFlags &= ~(1 << 3);
				}
				else if(gameKey == LEFT)
				{
					inputFlags &= ~(1 << 2);
				}
				else if(gameKey == DOWN)
				{
					inputFlags &= ~(1 << 1);
				}
				else if(gameKey == FIRE)
				{
					if (key != KEY_NUM5)
					{
						inputFlags &= ~(1 << 4);
					}
				}
			}
		}
		else
		{
			if(key == '0')
			{
				inputFlags &= ~(1 << 10);
			}
			else if(key == '1')
			{
				inputFlags &= ~(1 << 11);
			}
			else if(key == '2')
			{
				inputFlags &= ~(1 << 12);
			}
			else if(key == '3')
			{
				inputFlags &= ~(1 << 13);
			}
			else if(key == '4')
			{
				inputFlags &= ~(1 << 14);
			}
			else if(key == '5')
			{
				inputFlags &= ~(1 << 15);
			}
			else if(key == '6')
			{
				inputFlags &= ~(1 << 16);
			}
			else if(key == '7')
			{
				inputFlags &= ~(1 << 17);
			}
			else if(key == '8')
			{
				inputFlags &= ~(1 << 18);
			}
			else if(key == '9')
			{
				inputFlags &= ~(1 << 19);
			}
			else if(gameKey == UP)
			{
				inputFlags &= ~(1 << 0);
			}
			else if(gameKey == RIGHT)
			{
				inputFlags &= ~(1 << 3);
			}
			else if(gameKey == LEFT)
			{
				inputFlags &= ~(1 << 2);
			}
			else if(gameKey == DOWN)
			{
				inputFlags &= ~(1 << 1);
			}
			else if(gameKey == FIRE)
			{
				if (key != KEY_NUM5)
				{
					inputFlags &= ~(1 << 4);
				}
			}
		}
	}

	public static void clearInput()
	{
		// Clears every key bit, including a pending soft-key pulse, and marks the single pointer
		// released. showNotify uses this so keys held while hidden are not left stuck.
		inputFlags = 0;
		for (int f = 0; f <= 0; f++)
		{
			pointerState[f] = 0;
		}
	}

	/**
	 * flag is a bit number from the layout in keyPressed, such as 5 for the left soft key. The XOR
	 * only runs when the bit is known to be set, so it always clears it.
	 */
	public static boolean consumeFlag(byte flag, boolean clear)
	{
		boolean state;
		if (state = ((inputFlags&(1<<flag)) != 0))
		{
			if (clear)
			{
				inputFlags ^= 1<<flag;
			}
		}
		return state;
	}
    
    private static int lastInputTick;
	/**
	 * Pointer drags are limited to one dispatch per frameTick. Presses, releases and keys always
	 * dispatch.
	 */
	private static void dispatchInput(boolean motionEvent)
	{
		if ((lastInputTick != frameTick) || (motionEvent == false))
		{
			if (sceneId < 100)
			{
                GameFlow.checkSecretCode();
			}
			else
			{
				SceneHigh.handleInput();
			}
			lastInputTick = frameTick;
		}
	}
    
    protected final void pointerPressed(int x, int y)
    {
        pointerState[0] = 1;
        pointerX[0] = x;
        pointerY[0] = y;
        // The count restarts from 0 on release, so a press makes it 1 and each drag adds one.
        // pointerInRect accepts drags only while the count is below 5.
        pointerHoldCount[0]++;
        // Drags never change the press point. Tap checks therefore need both the press point and
        // the current point inside the zone.
        pointerPressX[0] = pointerX[0];
        pointerPressY[0] = pointerY[0];
        dispatchInput(false);
    }
    
    protected final void pointerDragged(int x, int y)
    {
        pointerState[0] = 2;
        pointerX[0] = x;
        pointerY[0] = y;
        pointerHoldCount[0]++;
        dispatchInput(true);
    }
    
    protected final void pointerReleased(int x, int y)
    {
        pointerState[0] = 0;
        pointerX[0] = x;
        pointerY[0] = y;
        pointerHoldCount[0] = 0;
        dispatchInput(false);
    }
    
	public static boolean isPointerHeld()
	{
		boolean state = false;
		for (int f = 0; f <= 0; f++)
		{
			// The expression reduces to the pointer being pressed or dragged. The hold count plays
			// no part here.
			state |= ((((pointerState[f] == 1) || ((pointerState[f] == 2) && (pointerHoldCount[f] < 5))) || (pointerState[f] == 2)) && hasPointerEvents);
		}
		return state;
	}

	/**
	 * The edges are exclusive on all four sides. A press always matches. A drag matches only for
	 * the first three drag events after a press (counts 2 to 4), unless dragRepress is set. With
	 * evtSteal and no dragRepress, a match marks the pointer released with count 5, so the same
	 * touch matches nothing more until a new press.
	 */
	public static boolean pointerInRect(int rect_left, int rect_top, int rect_right, int rect_bottom, boolean evtSteal, boolean dragRepress)
	{
		for (int f = 0; f <= 0; f++)
		{
			boolean state;
			state = ((pointerState[f] == 1) || ((pointerState[f] == 2) && (pointerHoldCount[f] < 5)) || ((pointerState[f] == 2) && (dragRepress)));
			state &= (hasPointerEvents);
			state &= (pointerX[f] > rect_left) && (pointerX[f] < rect_right) && (pointerY[f] > rect_top) && (pointerY[f] < rect_bottom);
			if ((state) && (evtSteal) && (!dragRepress))
			{
				pointerState[f] = 0;
				pointerHoldCount[f] = 5;
			}
			if (state)
			{
				return true;
			}
		}
		return false;
	}

	// Buttons: 0 = left soft key, 1 = right soft key, 2 = center, 3 = menu button
	public static boolean consumeButtonTap(int button)
	{
		boolean tapBtn = false;
		
		if ((isPointerHeld()))
		{
			if (button == 2)
			{
				// The bottom-bar zones are y > 261, with left x < 60, centre 60 < x < 180 and
				// right x > 180. The menu button zone has no right edge.
				centerTapped = (pointerX[0] > 60) && (pointerX[0] < 180) && (pointerY[0] > 261);
				centerTapped &= (pointerPressX[0] > 60) && (pointerPressX[0] < 180) && (pointerPressY[0] > 261);
			}
			else if (button == 0)
			{
				softLeftTapped = (pointerX[0] < 60) && (pointerY[0] > 261);
				softLeftTapped &= (pointerPressX[0] < 60) && (pointerPressY[0] > 261);
			}
			else if (button == 1)
			{
				softRightTapped = (pointerX[0] > 180) && (pointerY[0] > 261);
				softRightTapped &= (pointerPressX[0] > 180) && (pointerPressY[0] > 261);
			}
			else if (button == 3)
			{
				menuTapped = (pointerX[0] > SceneHigh.menuButtonX) && (pointerY[0] > SceneHigh.menuButtonY) && (pointerY[0] < SceneHigh.menuButtonY+SceneHigh.menuButtonHeight);
				menuTapped &= (pointerPressX[0] > SceneHigh.menuButtonX) && (pointerPressY[0] > SceneHigh.menuButtonY) && (pointerPressY[0] < SceneHigh.menuButtonY+SceneHigh.menuButtonHeight);
			}
		}
		else if (pointerState[0] == 0)
		{
			if ((button == 2) && (centerTapped))
			{
				centerTapped = false;
				tapBtn = true;
			}
			else if ((button == 0) && (softLeftTapped))
			{
				softLeftTapped = false;
				tapBtn = true;
			}
			else if ((button == 1) && (softRightTapped))
			{
				softRightTapped = false;
				tapBtn = true;
			}
			else if ((button == 3) && (menuTapped))
			{
				menuTapped = false;
				tapBtn = true;
			}
		}

		return tapBtn;
	}

	public static void vibrate(int vibrateMillis)
	{
		try
		{
			if((vibrationSupported) && (vibrationEnabled))
			{
				// Exceptions from the device are swallowed, so a failed vibration has no effect on
				// the game.
				Display.getDisplay(midlet).vibrate(vibrateMillis);
			}
		}
		catch (Exception ex)
		{
		}		
	}
	
    protected final void hideNotify()
    {
        if (!isPaused)
        {
            isPaused = true;
            hideStartTime = System.currentTimeMillis();
            frameElapsedMs = 0;
			
            // Waits for the session in 150 ms sleeps for at most 1500 ms, then pauses it whether
            // or not it has finished.
            while ((SessionManager.busy) && (System.currentTimeMillis()-hideStartTime < 1500)) // Wait while the session is busy, for at most 1500 ms
            {
				try
				{
                	Thread.sleep(150);
				}
				catch (Exception ex)
				{
				}
            }
            SessionManager.pause();
            
			// Restart scene 4, and move a running scene 101 to scene 102
			if ((sceneId == 4))
			{
				// Scene changes are not processed while paused, so these requests take effect on
				// the first pass after showNotify.
				requestScene(4);
			}
            if ((sceneId == 101) && (SceneHigh.running) && (!SceneHigh.finished))
            {
                requestScene(102);
            }
        }
    }
    
    protected final void showNotify()
    {
        if (isPaused)
        {
            screenBuffer.initialized = false;
            // Accumulates the total time spent hidden over the life of the canvas.
            pausedTotalMs += (System.currentTimeMillis()-hideStartTime);
            // The loop kept the tick base current while hidden; restart it from now so
            // frameElapsedMs does not include the pause.
            lastTickTime = System.currentTimeMillis();
            lastFrameTime = System.currentTimeMillis();
            frameElapsedMs = 0;
            SessionManager.resume();
			clearInput();
            isPaused = false;
        }
    }

	/*
	 * Pseudorandom handling
	 */
	private static Random random = new Random(0);
	public static int randomRange(int low, int high)
	{
		// Both ends are inclusive. For example, (3, 5) takes the remainder mod 3, which lies in
		// -2..2; abs turns that into 0..2, and adding 3 gives 3..5.
		return low + Math.abs(random.nextInt() % ((high + 1) - low));
	}
	public static int randomBelow(int high)
	{
		// A negative bound keeps the sign of nextInt, so -4 gives values from -3 to 3. A bound of
		// 0 throws ArithmeticException, which is caught, and returns 0.
		if (high < 0)
		{
			return random.nextInt()%(-high);
		}
		else
		{
			try
			{
				return Math.abs(random.nextInt())%high;
			}
			catch( Exception e )
			{
				return 0;
			}
		}
	}
	
	/*
	 * Scene state machine
	 */
    public static void requestScene(int value)
    {
		// Setting the flag as well as the id makes a request for the current scene re-run its
		// enterState.
		pendingSceneId = value;
		sceneChangePending = true;
    }

	public static void setFrameRate(int fps)
	{
		targetFps = fps;
		// Integer division, so 15 fps gives 66 ms. The same targetFps sets the soft-key icon fade
		// step of 960/targetFps.
		framePeriodMs = (1000 / targetFps);
	}
}
