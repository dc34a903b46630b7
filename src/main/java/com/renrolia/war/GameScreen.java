/*
 * Runs a MIDP canvas game in which a loop on its own thread advances the current stage at a fixed
 * tick rate and paints through an off-screen CanvasGraphics. Key and touch events are turned into
 * a shared bitmask and single-pointer arrays, and stage code polls these. Stage ids below
 * STAGE_HIGH_LO go to StageLow for entering, updating and rendering, and all other ids go to
 * StageHigh. setStage only queues a change, which the loop applies at the start of its next
 * unpaused iteration. hideNotify and showNotify pause and resume the loop around SuspendManager,
 * and paint draws a progress screen instead of the stage while sprites load.
 */
package com.renrolia.war;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import unnamed.CanvasGraphics;
import unnamed.StageHigh;
import unnamed.StageLow;
import unnamed.TextFont;

public final class GameScreen extends Canvas
implements Runnable
{

		//-------------------------------------------------- CONSTANTS --------------------------------------------------//
	
	private static final int		STAGE_INTRO				= 0;
	private static final int		STAGE_TITLE				= 1;
	private static final int		STAGE_GAME				= 4;
	/**
	 * Stage ids below this value are routed to StageLow and ids at or above it to StageHigh, by
	 * run(), paint() and refresh().
	 */
	private static final int		STAGE_HIGH_LO			= 100;
	private static final int		ST_EXEC_PAUSE			= 102;
	private static final int		ST_EXEC_FREE_GAME		= 101;

    /**
     * Each key constant is a distinct bit, so several can be held at once in keyState; consumeKey
     * takes the bit index, e.g. 4 for KEY_FIRE (1 << 4 = 0x10).
     */
    private static final int 		KEY_POS_UP				= 0x0001;
    private static final int 		KEY_POS_DOWN			= 0x0002;
    private static final int 		KEY_POS_LEFT			= 0x0004;
    private static final int 		KEY_POS_RIGHT			= 0x0008;
    private static final int 		KEY_FIRE				= 0x0010;
    public static final int 		KEY_PAUSE				= 0x0020;
    public static final int 		KEY_UNPAUSE				= 0x0040;
	// additional GKEY's:
    public static final int 		GKEY_LEFT_SOFT			= 0x0080;
    public static final int 		GKEY_RIGHT_SOFT			= 0x0100;
	public static final int 		GKEY_0					= 0x0400;
	public static final int 		GKEY_1					= 0x0800;
	public static final int 		GKEY_2					= 0x1000;
	public static final int 		GKEY_3					= 0x2000;
	public static final int 		GKEY_4					= 0x4000;
	public static final int 		GKEY_5					= 0x8000;
	public static final int 		GKEY_6					= 0x10000;
	public static final int 		GKEY_7					= 0x20000;
	public static final int 		GKEY_8					= 0x40000;
	public static final int 		GKEY_9					= 0x80000;
		
	/**
	 * Size of the off-screen buffer; the touch zones in isButtonTapped and the bar position in
	 * drawBars use this coordinate space.
	 */
	private static final int 		GAME_W					= 240;
	private static final int 		GAME_H					= 380;

	/**
	 * Button ids accepted by isButtonTapped.
	 */
	public static final int 		BTN_LEFT				= 0;
	public static final int			BTN_RIGHT				= 1;
	public static final int			BTN_CENTER				= 2;
	public static final int			BTN_FIRE				= 3;

	/** Pointer states. */
	private static final byte		POINTER_UP				= 0;
	private static final byte		POINTER_DOWN			= 1;
	private static final byte		POINTER_DRAG			= 2;


		//-------------------------------------------------- CLASS (STATIC) VARIABLES --------------------------------------------------//
	
	/** Current stage ID. */
	public static int		stage						= STAGE_INTRO;

	/** Next and previous stage IDs. */
	private static int		nextStage					= STAGE_INTRO;
	public static int		prevStage					= STAGE_INTRO;

	/** Tick and stage frame counters. */
	private static int		tickAccum					= 0;
	/**
	 * Loop iterations since the current stage was entered; tickAccum counts timing ticks instead,
	 * which can be up to 5 per iteration.
	 */
	public static int 		stageFrames					= 0;

	/**
	 * Set by setStage so that re-queuing the current stage still triggers a fresh enter call.
	 */
	private static boolean 	stageChangePending			= false;
	
	/** Frames per second and accompanying milliseconds-per-frame. */
	public static int 		fps							= 15;
	/**
	 * Integer division, so 15 fps gives 66 ms per tick.
	 */
	private static int 		frameMillis 				= 1000 / fps;
	
	/** For calculating FPS. */
	private static long 	fpsWindowStart 				= 0L; 
	/**
	 * Reset whenever more than 1000 ms have passed since fpsWindowStart, so it counts loop
	 * iterations within roughly the current second.
	 */
	private static int 		framesThisSecond 			= 0;
	
	/** Flag for game paused (not a Thread pause). */
	public static boolean 	paused						= false;
	
	/** Flag for quitting the game. */
	public static boolean 	quitting	 				= false;
	
   	/** Game instance. */
	public static GameScreen	instance				= null;

	/** Midlet instance. */
	private static Midlet	midlet						= null;
    
	/** Config ids loaded on startup. */
	private static final int	STORAGE_CONFIG			= 0;
	private static final int	STORAGE_RECORDS			= 1;

	/**
	 * Sprite indexes are remembered so that a bar can keep fading out with its last sprite after
	 * -1 is passed for that side.
	 */
	private static int leftFrame, rightFrame;
	public static int leftAlpha, rightAlpha;

	/** Off-screen graphics the game paints to. */
	private static CanvasGraphics screen = new CanvasGraphics(GAME_W, GAME_H);
	
	    
	/**
	 * Passing -1 for a side fades that bar out, and any other value selects sprite value+2 and
	 * fades it in; the alpha step is 960/fps, e.g. 64 at 15 fps, so a full fade from 0 to 256
	 * takes 4 frames.
	 */
	public static void drawBars(CanvasGraphics g, int left, int right)
	{
		if(left!=-1)
		{
			leftFrame = left+2;
			if(leftAlpha < 256)
			{
				leftAlpha += 960/fps;
				if(leftAlpha > 256)
					leftAlpha = 256;
			}
		}
		if(right!=-1)
		{
			rightFrame = right+2;
			if(rightAlpha < 256)
			{
				rightAlpha += 960/fps;
				if(rightAlpha > 256)
					rightAlpha = 256;
			}
		}
		// Fading out only happens on frames where the side is -1, so alternating calls can hold
		// the alpha part-way.
		if(leftAlpha > 0 && left == -1)
		{
			leftAlpha -= 960/fps;
			if(leftAlpha < 0)
				leftAlpha = 0;
		}
		if(rightAlpha > 0 && right == -1)
		{
			rightAlpha -= 960/fps;
			if(rightAlpha < 0)
				rightAlpha = 0;
		}

		// Both bars are vertically centred on the bottom edge of the 380-pixel-high game area, one
		// at x=1 and the other at x=239.
		g.setAlpha(255);
		if(leftAlpha > 0)
		{
			g.setOpacity(256,leftAlpha);
			g.drawSprite(Sprites.images[leftFrame],0,0,Sprites.frameWidth(leftFrame),Sprites.frameHeight(leftFrame),
				0,1,380-(Sprites.frameHeight(leftFrame)>>1)-1, 6);
		}
		if(rightAlpha > 0)
		{
			g.setOpacity(256,rightAlpha);
			g.drawSprite(Sprites.images[rightFrame],0,0,Sprites.frameWidth(rightFrame),Sprites.frameHeight(rightFrame),
				0,239,380-(Sprites.frameHeight(rightFrame)>>1)-1,10);
		}
		// Restores full opacity so that later drawing on the same graphics is not tinted by the
		// last bar alpha.
		g.setOpacity(256,256);
	}
	
	//-------------------------------------------------- INITIALIZATION --------------------------------------------------//
	
	private static final TextFont font;

	/** Custom keyboard mapping read from the application properties. */
	private static boolean customKeys;
	private static final char[] customKeyMap;

	static {
		// Runs at class load and reads the application property through Midlet.ms_vInstance, so
		// that instance must already exist. Up to 12 characters are copied, and unused slots stay
		// char 0.
		font = TextFont.create(1,8);
		font.init();
		customKeyMap = new char[12];
		String keys = Midlet.ms_vInstance.getAppProperty("Custom-QWERTY");
		if(keys != null)
		{
			customKeys = true;
			// Key map slots 0 to 8 stand in for digits 1 to 9, slot 9 for digit 0, and slots 10
			// and 11 for the two soft keys (see keyPressed).
			for(int i = 0; i < keys.length() && i < customKeyMap.length; i++)
				customKeyMap[i] = keys.charAt(i);
		}
	}
    /**
     * Initialize game screen.
     */
    public GameScreen(Midlet midlet) 
    {
    	this.midlet = midlet;
		// pointer support
		pointerEnabled = false;
		// Touch input is only honoured when the device reports both press and motion events, and
		// every pointer query also checks this flag.
		pointerEnabled = hasPointerEvents() && hasPointerMotionEvents();
	
        // init (load) sprites
        Sprites.init();
        
        // init (load) game params
        Config.load( STORAGE_CONFIG );
        Config.load( STORAGE_RECORDS );
		// open recordstore:
		Storage.open( "AASYSDAT", 1 );
		
		// spool memory usage
        System.gc();

        // Full-screen mode is requested after loading, so the canvas uses the whole display.
        setFullScreenMode( true );
        
    } 

    
	//-------------------------------------------------- BASIC GAME LOOP --------------------------------------------------//
	
    /**
     * Basic game loop.
     */
	public final void run() 
	{
		// Publishes this canvas for the static code, which calls repaint through it.
		instance = this;
       

		screen.dirty = false;
		
		int ticks = 1;
		// fpsWindowStart and tStart share one starting timestamp, so the first tick and FPS window
		// begin together.
		fpsWindowStart = tStart = System.currentTimeMillis();

		// A zero-length vibrate call is used only for its return value, which MIDP makes false
		// when no vibrator is available.
		vibrationSupported = (Display.getDisplay( midlet ).vibrate( 0 ));
		
		// init fps parameters
		setFps( 15 );
		
		frameStartTime = System.currentTimeMillis();
		// This only queues the title stage, so the first loop iteration calls its enter routine.
		setStage(GameScreen.STAGE_TITLE);
		while( !quitting ) 
		{
			GameScreen.frameDelta = System.currentTimeMillis() - frameStartTime;
			GameScreen.frameStartTime = System.currentTimeMillis();
			// While paused, nothing is updated or painted, but the timing code below still runs,
			// so the thread keeps cycling without advancing the game.
			if(paused==false)
			{
				try {
					// On a frame where the stage changes, only the new stage's enter routine runs;
					// its first update happens on the next frame.
					if( stageChangePending || (stage!=nextStage) )
					{
						int s=nextStage;
						try
						{
							prevStage=stage;
							nextStage=stage=s;
							stageFrames = 0;
							tickAccum = 0;
							stageChangePending = false;
							// Exceptions from enter routines are swallowed, but the stage is
							// already switched, so the game stays in the new stage.
							if(stage < STAGE_HIGH_LO)
							{
								StageLow.enterState();
							} else
							{
								StageHigh.enter();
							}
						} catch(Exception e) {}
						// Restarting the tick clock after entering keeps time spent loading the
						// stage from turning into catch-up ticks.
						tStart = System.currentTimeMillis();
					} else
					{
						if(stage < STAGE_HIGH_LO)
						{
							StageLow.updateState();
						} else
						{
							StageHigh.update();
						}
					}

					SuspendManager.tick();
				} catch(Exception e) {}

				// An exception in update or SuspendManager.tick is swallowed here, and the
				// counters still advance so the loop keeps its timing.
				tickAccum += ticks;
				stageFrames++;
				repaintCount++;

				// KEY_PAUSE and KEY_UNPAUSE are one-frame pulses: keyPressed sets them, stage code
				// sees them during one update, and they are cleared here because keyReleased never
				// clears them.
				if((keyState & KEY_PAUSE) != 0)
					keyState &= ~KEY_PAUSE;

				if((keyState & KEY_UNPAUSE) != 0)
					keyState &= ~KEY_UNPAUSE;

				// serviceRepaints blocks until paint has run, so each update is drawn before the
				// loop measures time for the next tick.
				instance.repaint();
				instance.serviceRepaints();
			}
	        
			// calculate ticks for next frame begin, capped at 5
			ticks = (int) ((System.currentTimeMillis() - tStart) / frameMillis);
			if(ticks>5)
				ticks=5;
			
			// If less than one frame period has passed, the loop busy-waits with yields until it
			// has, so a frame is never shorter than frameMillis.
			if(ticks==0)
			{
				// ensure the game doesn't run faster than maximum fps
				// active CPU wait
				ticks = 1;
				while( (System.currentTimeMillis() - tStart) < frameMillis )
					Thread.yield();
			}
	            
			// sleep shortly to lower CPU usage
			try { Thread.sleep( 5 ); } catch( InterruptedException e ) { }

			// Advancing tStart by whole ticks instead of resetting it to now carries the leftover
			// milliseconds into the next frame, e.g. 140 ms with 2 ticks leaves 8 ms.
			tStart += ticks * frameMillis;

    		framesThisSecond++;
			// After more than a second, the window restarts and the frame count resets.
			if((System.currentTimeMillis() - fpsWindowStart) > 1000) {
				fpsWindowStart = System.currentTimeMillis();
				framesThisSecond = 0;
			}
			
		}
		
		
		// Only reached once quitting is set, after which the loop ends and the application is
		// asked to quit.
		Midlet.ms_vInstance.quitApp();
	} // run()

	
    /**
     * Paints the loading screen or the current stage.
     */
  	public final void paint( Graphics g ) 
  	{
		try{
		// The off-screen wrapper is rebound to the platform graphics on each paint. Any exception
		// in painting is swallowed, so the frame is simply left incomplete.
		screen.bind( g );
		final CanvasGraphics g1 = screen;

		// While Sprites.loading is set, a progress screen replaces stage rendering, and introFrame
		// counts how many times it has been painted.
		if(Sprites.loading)
		{
			Sprites.introFrame++;

			g1.setAlpha( 0xFF );
			g1.setOpacity( 256, 256 );
			
			// paint background
			g1.setClip( 0, 0, GAME_W, GAME_H );
			int rw = 96;
			// Only the first loading frame paints the 32 gradient strips, each 3 px wide, covering
			// x 0 to 95. Later frames paint black over the band from x=96, leaving the strips as
			// they were.
			if(Sprites.introFrame==1)
			{
				rw = 0;
				for(int i=0;i<32;++i)
				{
					g1.fillRowAlpha( 0x80005888, 0xFF000000,Math.min( 0xff, i<<3) );
					g1.fillRect( rw , 258, 3, 54);
					rw += 3;
				}
			}
			g1.setColor( 0xFF000000 );
			g1.fillRect(rw,258,GAME_W-rw,54);

			g1.setColor( 0xFF60F8F8 );
			g1.fillRect(0,258,GAME_W,1);
			g1.fillRect(0,311,GAME_W,1);
			
			// Example: progress 50 of 200 gives angle 90 and percent 25. A progressMax of zero
			// throws here, and the catch at the end of paint then skips the rest of the frame.
			int angle = 360*Sprites.progress/Sprites.progressMax;
			int percent = 100*angle/360;
			String percentS = new StringBuffer().append(percent).append("%").toString();
			
			g1.setFont( font );
			// The text is drawn twice, a one-pixel shadow whose colour alternates with
			// repaintCount parity and then white on top, so the shadow flickers each frame.
			g1.setColor( repaintCount % 2 == 0 ? 0xff60f8f8 : 0xff005888 );
			g1.drawText(percentS,180-font.stringWidth(percentS)+1,285-(font.height()>>1)-1+1,0);
			g1.setColor( 0xffffffff );
			g1.drawText(percentS,180-font.stringWidth(percentS),  285-(font.height()>>1)-1,0);

			// The angle is recomputed from the rounded percent so the dial moves in whole-percent
			// steps, e.g. 33% gives 118 degrees.
			angle = 360*percent/100;
			
			g1.setColor( 0xffffffff );
			g1.graphics.drawArc( 193, 268, 34, 34, 0, 360 );
			
			g1.setColor( 0xff005888 ); 
			g1.fillArc( 195, 270, 30, 30, 0, 360 );
			g1.setColor( 0xffffffff );
			// The white wedge runs from 90-angle up to 90 degrees, so it grows clockwise from the
			// top of the dial.
			g1.fillArc( 195, 270, 30, 30, 360+90-angle, angle);
			g1.setColor( 0xff000000 ); 
			// Four 40-degree black wedges starting at 25, 115, 205 and 295 degrees cut gaps into
			// the outer ring.
			g1.fillArc( 195, 270, 30, 30, 25, 40 );
			g1.fillArc( 195, 270, 30, 30, 90+25, 40 );
			g1.fillArc( 195, 270, 30, 30, 180+25, 40 );
			g1.fillArc( 195, 270, 30, 30, 360-65, 40 );
			
			g1.setColor( 0xff005888 );
			// The inner ring repeats the split: blue covers the part not yet done and white covers
			// the completed angle.
			g1.fillArc( 199, 274, 22, 22, 90, 360-angle );
			g1.setColor( 0xffffffff );
			g1.fillArc( 199, 274, 22, 22, 360+90-angle, angle );
			g1.setColor( 0xFF000000 ); 
			g1.fillArc( 203, 278, 14,14,0,360);
			g1.setColor( 0xFFFFFFFF );
			g1.fillArc( 205, 280, 10,10,0,360 );
		} else
		{
			// This uses the same split as run(), so the stage being updated is the one rendered.
			if ( stage < STAGE_HIGH_LO )
			{
				// BASIC MODE 
				StageLow.render( g1 );
			}
			else
			{
				// ADVANCED MODE 
				StageHigh.render( g1 );
			}
		}
		}catch(Exception e) {}
	}
	
	
        
    /**
     * Only one pointer is tracked (index 0). A press records the press origin, which
     * isButtonTapped uses to require that a tap both starts and stays inside a button zone.
     */
    protected final void pointerPressed(final int x, final int y)
    {
        pointerState[0] = POINTER_DOWN;
        pointerX[0] = x;
        pointerY[0] = y;
        dragCount[0]++;
        pressX[0] = pointerX[0];
        pressY[0] = pointerY[0];
        // Presses and releases always reach refresh; drags go through its once-per-frame filter.
        refresh(false);
    }

    /**
     * Each drag event increments dragCount, and isPointerInRect uses this to treat a drag of fewer
     * than 5 events like a press.
     */
    protected final void pointerDragged(final int x, final int y)
    {
        pointerState[0] = POINTER_DRAG;
        pointerX[0] = x;
        pointerY[0] = y;
        dragCount[0]++;
        refresh(true);
    }

    /**
     * Release resets the drag count, and isButtonTapped reports the tap on a later call once it
     * sees this up state.
     */
    protected final void pointerReleased(final int x, final int y)
    {
        pointerState[0] = POINTER_UP;
        pointerX[0] = x;
        pointerY[0] = y;
		dragCount[0] = 0;
        refresh(false);
    }

    public static boolean isPointerActive()
    {
        // The loop runs once, for the single tracked pointer. Taken together, the condition is
        // true for any press or drag while touch input is enabled.
        for(int i = 0; i <= 0; ++i)
        {
            final boolean active = (pointerState[i] == POINTER_DOWN || (pointerState[i] == POINTER_DRAG && dragCount[i] < 5) || pointerState[i] == POINTER_DRAG) && pointerEnabled;
            if (active)
                return true;
        }
        return false;
    }
	
    /**
     * x and y are compared as exclusive left and top bounds, and w and h are compared directly
     * with the pointer position, so they act as exclusive right and bottom coordinates, not sizes.
     */
    public static boolean isPointerInRect(final int x, final int y, final int w, final int h, final boolean beginIn, final boolean allowDrag)
    {
	
        for(int i = 0; i <= 0; ++i)
        {
            final boolean pointerIn = (pointerState[i] == POINTER_DOWN || (pointerState[i] == POINTER_DRAG && dragCount[i] < 5)
            || (pointerState[i] == POINTER_DRAG && allowDrag))
            && pointerEnabled
            && pointerX[i] > x && pointerX[i] < w
            && pointerY[i] > y && pointerY[i] < h;

            // With beginIn set and allowDrag clear, a hit consumes the touch by forcing the up
            // state and a drag count of 5, so later queries fail until the next press.
            if(pointerIn && beginIn && !allowDrag)
            {
                pointerState[i] = POINTER_UP;
                dragCount[i] = 5;
            }

            if (pointerIn)
                return true;
        }

        return false;
    }
    
    /**
     * Returns true at most once per tap: while the pointer is down, it records whether both the
     * press origin and the current position lie in the button's zone, and on the first call after
     * release it reports and clears that flag. Each button's flag only changes when that button is
     * queried.
     */
    public static boolean isButtonTapped(final int button)
    {
        boolean released = false;
        if(isPointerActive())
        {
            // The zones share the strip below y=333 and are split at x=60 and x=180: left soft
            // below 60, centre between 60 and 180, right soft above 180. The fire button uses
            // StageHigh's square, with no right-hand limit on x.
            if( button == BTN_CENTER )
                gameButtonHeld = pointerX[0] > 60 && pointerX[0] < 180 && pointerY[0] > 333 && pressX[0] > 60 && pressX[0] < 180 && pressY[0] > 333;
            else if( button == BTN_LEFT )
                leftSoftHeld = pointerX[0] < 60 && pointerY[0] > 333 && pressX[0] < 60 && pressY[0] > 333;
            else if( button == BTN_RIGHT )
                rightSoftHeld = pointerX[0] > 180 && pointerY[0] > 333 && pressX[0] > 180 && pressY[0] > 333;
            else if( button == BTN_FIRE )
            	fireHeld = pointerX[0] > StageHigh.buttonX && pointerY[0] > StageHigh.buttonY
            && pointerY[0] < StageHigh.buttonY+StageHigh.buttonSize && pressX[0] > StageHigh.buttonX
            && pressY[0] > StageHigh.buttonY && pressY[0] < StageHigh.buttonY+StageHigh.buttonSize;
        }
        else if(pointerState[0] == POINTER_UP)
        {			  
            if (button == BTN_CENTER && gameButtonHeld)
            {
                released = true;
                gameButtonHeld = false;
            }
            else if (button == BTN_LEFT && leftSoftHeld)
            {
                released = true;
                leftSoftHeld = false;
            }
            else if (button == BTN_RIGHT && rightSoftHeld)
            {
                released = true;
                rightSoftHeld = false;
            }
            else if (button == BTN_FIRE && fireHeld)
            {
                released = true;
                fireHeld = false;
            }
        }

        return released;
    }
	
	
	/**
     * Read keyboard and update the key state.
     */
    protected final void keyPressed( int keyCode ) 
    {
	    // identify key
    	int action = 0;
		// getGameAction throws for key codes it does not recognise, and action then stays 0, which
		// matches no direction.
		try
		{
			action = getGameAction(keyCode);
		}
		catch(Exception e) { }
		// These two codes are checked first, so they never reach the digit or direction mappings
		// below.
		if(keyCode==-6)
			keyState |= KEY_PAUSE;
		else if(keyCode==-7)
			keyState |= KEY_UNPAUSE;
        else if(customKeys)
        {
			// Positive codes are lower-cased so that shifted letters match the lower-case
			// characters in the map, e.g. with a map starting "q", both 'Q' and 'q' set GKEY_1.
			final char c = new StringBuffer().append("").append((char)keyCode).toString().toLowerCase().charAt(0);
			if(keyCode > 0)
			{
	            // Each slot is tried in order together with its digit or symbol, so the first
	            // match wins when a character appears twice in the map.
	            if(c == customKeyMap[0] || c == '1')
					keyState |= GKEY_1;
				else if(c == customKeyMap[1] || c == '2')
					keyState |= GKEY_2;
				else if(c == customKeyMap[2] || c == '3')
					keyState |= GKEY_3;
				else if(c == customKeyMap[3] || c == '4')
					keyState |= GKEY_4;
				else if(c == customKeyMap[4] || c == '5')
					keyState |= GKEY_5;
				else if(c == customKeyMap[5] || c == '6')
					keyState |= GKEY_6;
				else if(c == customKeyMap[6] || c == '7')
					keyState |= GKEY_7;
				else if(c == customKeyMap[7] || c == '8')
					keyState |= GKEY_8;
				else if(c == customKeyMap[8] || c == '9')
					keyState |= GKEY_9;
				else if(c == customKeyMap[9] || c == '0')
					keyState |= GKEY_0;
				else if(c == customKeyMap[10] || c == '#')
					keyState |= GKEY_LEFT_SOFT;
				else if(c == customKeyMap[11] || c == '*')
					keyState |= GKEY_RIGHT_SOFT;
			}
			else
			{
                // Negative codes, which the character mapping skips, are mapped through their game
                // action instead.
                if(action==LEFT)
					keyState |= KEY_POS_LEFT;
                else if(action==RIGHT)
					keyState |= KEY_POS_RIGHT;
                else if(action==UP)
					keyState |= KEY_POS_UP;
                else if(action==DOWN)
					keyState |= KEY_POS_DOWN;
                else if(action==FIRE && keyCode!=KEY_NUM5)
                    keyState |= KEY_FIRE;
			}
        }
		else
		{
            // Number keys are checked before game actions, so the 5 key always becomes GKEY_5; the
            // keyCode check below also keeps it from setting KEY_FIRE.
            if( keyCode == KEY_NUM0 )
				keyState |= GKEY_0;
            else if( keyCode == KEY_NUM1 )
				keyState |= GKEY_1;
            else if( keyCode == KEY_NUM2 )
				keyState |= GKEY_2;
            else if( keyCode == KEY_NUM3 )
				keyState |= GKEY_3;
            else if( keyCode == KEY_NUM4 )
				keyState |= GKEY_4;
            else if( keyCode == KEY_NUM5 )
				keyState |= GKEY_5;
            else if( keyCode == KEY_NUM6 )
				keyState |= GKEY_6;
            else if( keyCode == KEY_NUM7 )
				keyState |= GKEY_7;
            else if( keyCode == KEY_NUM8 )
				keyState |= GKEY_8;
            else if( keyCode == KEY_NUM9 )
				keyState |= GKEY_9;
            else if(action==LEFT)
				keyState |= KEY_POS_LEFT;
            else if(action==RIGHT)
				keyState |= KEY_POS_RIGHT;
            else if(action==UP)
				keyState |= KEY_POS_UP;
            else if(action==DOWN)
				keyState |= KEY_POS_DOWN;
            else if(action==FIRE && keyCode!=KEY_NUM5)
                keyState |= KEY_FIRE;
        }
		// Only pressed keys notify the stage through refresh; keyReleased just clears bits.
		refresh(false);
    }

    /**
     * Mirrors keyPressed's mapping so that each bit set on press is cleared on release. It has no
     * case for the pause codes, so those pulse bits are cleared by the game loop instead.
     */
    protected final void keyReleased( int keyCode ) 
    {
    	int action = 0;
		try
		{
			action = getGameAction(keyCode);
		}
		catch(Exception e) { }
    	
        // The same customKeys split as in keyPressed, so a key is released under the mapping it
        // was pressed with.
        if(customKeys)
        {
			final char c = new StringBuffer().append("").append((char)keyCode).toString().toLowerCase().charAt(0);
			if(keyCode > 0)
			{
	            if(c == customKeyMap[0] || c == '1')
					keyState &= ~GKEY_1;
				else if(c == customKeyMap[1] || c == '2')
					keyState &= ~GKEY_2;
				else if(c == customKeyMap[2] || c == '3')
					keyState &= ~GKEY_3;
				else if(c == customKeyMap[3] || c == '4')
					keyState &= ~GKEY_4;
				else if(c == customKeyMap[4] || c == '5')
					keyState &= ~GKEY_5;
				else if(c == customKeyMap[5] || c == '6')
					keyState &= ~GKEY_6;
				else if(c == customKeyMap[6] || c == '7')
					keyState &= ~GKEY_7;
				else if(c == customKeyMap[7] || c == '8')
					keyState &= ~GKEY_8;
				else if(c == customKeyMap[8] || c == '9')
					keyState &= ~GKEY_9;
				else if(c == customKeyMap[9] || c == '0')
					keyState &= ~GKEY_0;
				else if(c == customKeyMap[10] || c == '#')
					keyState &= ~GKEY_LEFT_SOFT;
				else if(c == customKeyMap[11] || c == '*')
					keyState &= ~GKEY_RIGHT_SOFT;
			}
			else
			{
                if(action==LEFT)
					keyState &= ~KEY_POS_LEFT;
                else if(action==RIGHT)
					keyState &= ~KEY_POS_RIGHT;
                else if(action==UP)
					keyState &= ~KEY_POS_UP;
                else if(action==DOWN)
					keyState &= ~KEY_POS_DOWN;
                else if(action==FIRE && keyCode!=KEY_NUM5)
                	keyState &= ~KEY_FIRE;
			}
		}
		else
		{
            if( keyCode == KEY_NUM0 )
				keyState &= ~GKEY_0;
			else if( keyCode == KEY_NUM1 )
				keyState &= ~GKEY_1;
			else if( keyCode == KEY_NUM2 )
				keyState &= ~GKEY_2;
			else if( keyCode == KEY_NUM3 )
				keyState &= ~GKEY_3;
			else if( keyCode == KEY_NUM4 )
				keyState &= ~GKEY_4;
			else if( keyCode == KEY_NUM5 )
				keyState &= ~GKEY_5;
			else if( keyCode == KEY_NUM6 )
				keyState &= ~GKEY_6;
			else if( keyCode == KEY_NUM7 )
				keyState &= ~GKEY_7;
			else if( keyCode == KEY_NUM8 )
				keyState &= ~GKEY_8;
			else if( keyCode == KEY_NUM9 )
				keyState &= ~GKEY_9;
            else if(action==LEFT)
				keyState &= ~KEY_POS_LEFT;
            else if(action==RIGHT)
				keyState &= ~KEY_POS_RIGHT;
            else if(action==UP)
				keyState &= ~KEY_POS_UP;
            else if(action==DOWN)
				keyState &= ~KEY_POS_DOWN;
            else if(action==FIRE && keyCode!=KEY_NUM5)
                keyState &= ~KEY_FIRE;
        }
    }
    
	//-------------------------------------------------- KEY STATE PULL SYSTEM --------------------------------------------------//

	/** Bitmask of pressed keys. */
	private static int keyState;
	
    /**
     * Clear all key and pointer states.
     */
    public static void clearKeys() 
    {
        // Pointer coordinates and held-button flags are left as they are; only the key bits and
        // pointer state reset.
        keyState = 0;
        for(int i = 0; i <= 0; ++i)
            pointerState[i] = POINTER_UP;
    }
	
  	/**
  	 * Returns whether the given key bit is set, optionally consuming it.
  	 */
  	public static boolean consumeKey( byte key, boolean consume ) 
  	{
      	boolean kp;
        // key is a bit index, not a mask: key 4 tests 0x10.
        kp = (keyState & (1 << key)) != 0;

		// XOR clears the bit here because the bit is known to be set.
		if( kp && consume )
			keyState ^= (1 << key); 
      	
      	return kp;
  	}
	
	
  	private static int lastPaintTick = 0;
  	public static int repaintCount = 0;
  	
  	/**
  	 * Called from key and pointer events. A drag event is ignored if refresh already ran during
  	 * the current repaintCount, while presses, releases and keys always pass.
  	 */
  	private static void refresh(boolean dragged)
  	{
        // skip double refreshes within a frame caused by drag events
        if( lastPaintTick != repaintCount || !dragged )
        {
            // The stage split decides which handler receives the input event.
            if ( stage < STAGE_HIGH_LO )
			{
				// BASIC MODE 
                StageLow.updateSecret();
			}
            else
			{
				// ADVANCED MODE 
                StageHigh.exit();
			}
			
            lastPaintTick = repaintCount;		 
        }
  	}

	/** Pointer state, position, press position and drag counter. */
	public static boolean pointerEnabled = false;
	/**
	 * Length-1 arrays hold the single tracked pointer, indexed by 0 throughout.
	 */
	public static int[] pointerX = new int[1];
	public static int[] pointerY = new int[1];
	public static int[] pressX = new int[1];
	public static int[] pressY = new int[1];
  	private static int[] dragCount = new int[1];
	public static byte[] pointerState = new byte[1];

    /**
     * Set while a matching touch is held, and cleared when isButtonTapped reports the release.
     */
    public static boolean leftSoftHeld = false, rightSoftHeld = false;
    private static boolean fireHeld = false;
    private static boolean gameButtonHeld = false;
    public static boolean vibrateEnabled = true;
    
    public static boolean vibrationSupported = false;
	/**
	 * dur is passed to Display.vibrate. Nothing happens when the device lacks vibration or the
	 * player turned it off, and failures are ignored.
	 */
	public static void vibrate2(int dur)
	{
		try {
			if(vibrationSupported && vibrateEnabled)
	             Display.getDisplay( midlet ).vibrate( dur ); // vibrate
		} catch(Exception e) { }
	}
	
	//-------------------------------------------------- HIDE/SHOW NOTIFY --------------------------------------------------//
	
    protected final void hideNotify() 
    {    	
    	// pause game and sounds
    	if(!paused)
        {
    		// The paused flag stops the game loop's updates and paints; the guard keeps repeated
    		// hide calls from restarting the pause time.
    		paused=true;
	        pauseStartTime = System.currentTimeMillis();
	        
    		// Waits up to 1500 ms, checking every 150 ms, for SuspendManager to finish before
    		// suspending, so the wait is bounded.
    		frameDelta = 0;
    		// wait for the suspend manager
    		while(SuspendManager.busy && (System.currentTimeMillis()-pauseStartTime)<1500)
    		{
    			try { Thread.sleep(150); }  catch(Exception e2) { }
    		}
    		
    		// trigger pause and suspend
	        SuspendManager.suspend();
	
    		// special handling for some states
			if(stage==STAGE_GAME)
				// re-enter the game stage:
				setStage(STAGE_GAME);
			
			// These setStage calls only queue changes, and the loop applies them once it runs
			// unpaused after showNotify. Re-queuing STAGE_GAME makes its enter routine run again
			// on resume.
			if(stage==ST_EXEC_FREE_GAME && StageHigh.active && !(StageHigh.isGameCompleted)==true)
				// pause game:
				setStage(ST_EXEC_PAUSE);
        }
    }
    
    protected final void showNotify() 
    {    	
    	// resume game and sounds
	    if( paused == true ) 
        {
            // The whole resume runs only if hideNotify actually paused the game.
            screen.dirty = false;
            
	    	// we have to ignore time spent being paused
            pausedTotal += System.currentTimeMillis() - pauseStartTime;
            // Resetting both clocks to now stops the loop from counting the hidden time as elapsed
            // ticks or as frame delta.
            frameStartTime = System.currentTimeMillis();
            tStart = System.currentTimeMillis();
	    	frameDelta = 0;
	
	    	// trigger resume
	        SuspendManager.resume();
            
            // Keys are cleared before unpausing so that keys held or released while hidden do not
            // stay set.
            clearKeys();
	    	paused = false;
	    }
    }

    
	//-------------------------------------------------- FRAME RATE SPECIFIC --------------------------------------------------//
	
    /**
     * Sets frame rate.
     */
    public static void setFps( int f ) 
    {
    	// frameMillis is recomputed from fps, so a zero value throws ArithmeticException.
    	fps = f;
    	frameMillis = 1000 / fps;
    }
    

	
    //-------------------------------------------------- RANDOM NUMBERS --------------------------------------------------//

	private static Random random = new Random(0L);

    /**
     * Return random number between <i>min</i> and <i>max</i>.
     */
    public static int randomBetween( int min, int max ) 
    {
	    // With min 3 and max 5 the modulus is 3, the signed remainder falls between -2 and 2, its
	    // absolute value between 0 and 2, and the result between 3 and 5. Because the generator
	    // uses a fixed seed of 0, the sequence repeats on each launch.
	    int result = min + Math.abs(random.nextInt() % (1+max-min));
	    return result;
    }
    
    /**
     * Random number between 0 and maxValue - 1.
     */
    public static int randomBelow( int maxValue )
    {
    	// A negative bound returns a signed remainder, anywhere from -(|max|-1) to |max|-1.
    	if( maxValue < 0 )
            return random.nextInt() % -maxValue;
        // A bound of 0 makes the modulus throw, and the catch then returns 0.
        try {
            return Math.abs(random.nextInt()) % maxValue;
        }
        catch( Exception e )
        { }

        return 0;
    }

	/**
	 * Set next game stage
	 */
	public static void setStage(int stg) 
	{
		// Only the last call before the next loop iteration takes effect. Re-queuing the current
		// stage still re-enters it because of the pending flag.
		nextStage = stg;
		stageChangePending = true;
	}
	
	//-------------------------------------------------- TIMING --------------------------------------------------//
	
	/** Frame start time for calculating actual games loop time. */
	public static long frameStartTime				= 0;
	/**
	 * Milliseconds between the starts of consecutive loop iterations; hideNotify and showNotify
	 * set it to 0.
	 */
	public static long frameDelta					= 0;
	private static long tStart						= 0;
	/**
	 * pausedTotal adds up the time spent hidden across all pauses, measured from pauseStartTime,
	 * which hideNotify sets.
	 */
	private static long pausedTotal					= 0, pauseStartTime;
	
	
}
