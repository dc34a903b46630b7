/*
 * Caches the images named in resourcePaths, addressed by their index, using 4-int bitsets in which
 * file f sits at word f>>5, bit f&31. Each cycle, callers request files with loadImage and may add
 * processing flags: pinned, queued, grayscale, or tinted with a color, level and invert setting.
 * finishLoading then compares these requests with the previous cycle's snapshot. It drops images
 * whose flags changed or that were not requested, decodes the rest in descending coords order and
 * applies the pixel effects, then stores the new snapshot and clears the requests. The class also
 * holds drawing helpers: the title banner and its transition counters, a spinning ring marker, a
 * gradient panel and a textured disc.
 */
package com.renrolia.war;

import java.io.DataInputStream;

public final class SpriteBank
{
	/**
	 * Files requested for the next refresh.
	 */
	private static final int[] requested = new int[ 4 ];
	/**
	 * A set bit makes finishLoading copy the file into a new mutable image.
	 */
	private static final int[] pinned = new int[ 4 ];
	/**
	 * A set bit averages each pixel's RGB channels to gray during loading.
	 */
	private static final int[] grayscale = new int[ 4 ];
	/**
	 * A set bit applies the fade stored in fadeColor, fadeLevel and fadeInvert for that file.
	 */
	private static final int[] tinted = new int[ 4 ];
	/**
	 * A set bit keeps the file's ARGB array in pixels after loading. An image is built from it
	 * only when the file is also pinned.
	 */
	private static final int[] queued = new int[ 4 ];
	private static int[] fadeColor;
	private static int[] fadeLevel;
	private static boolean[] fadeInvert;
	private static short[][] sizes;

	/**
	 * These arrays are the requested and flag sets as they stood at the end of the last
	 * finishLoading. They are compared against the new requests to decide what can be kept.
	 */
	private static final int[] prevLoaded = new int[ 4 ];
	private static final int[] pinnedPrev = new int[ 4 ];
	private static final int[] grayPrev = new int[ 4 ];
	private static final int[] tintPrev = new int[ 4 ];
	private static final int[] queuedPrev = new int[ 4 ];
	private static int[] prevColor;
	private static int[] prevLevel;
	private static boolean[] prevInvert;
	
	public static unnamed.BitmapImage[] images;
	public static int[][] pixels;
	/**
	 * Sort key per file, read from "/imagecoords.dat". Files with larger values load first.
	 */
	private static int[] coords;

	/**
	 * Number of distinct files requested this cycle; it sizes the load arrays in finishLoading.
	 */
	private static int requestCount;
	private static byte count;
	public static boolean progressShown;
	public static int loadIndex, loadTotal, loadingFrames;
	/**
	 * Number of finishLoading calls completed. Progress display is allowed only once it is above
	 * 0.
	 */
	private static int loadCycles;

	public static void init()
	{
		DataInputStream dis = null;
		try
		{
			// The file index order of resourcePaths is also the order of entries in
			// "/imagecoords.dat" and the bit positions in every set. Inserting a path shifts all
			// later indices.
			count = ( byte )resourcePaths.length;
			coords = new int[ count ];
			
			dis = new DataInputStream( unnamed.ResourceLoader.openStream( "/imagecoords.dat" ) );
			// The data file holds a short count followed by that many ints. If reading fails, the
			// coords not yet read stay 0, and the arrays below are still allocated.
			final int c = dis.readShort();
			for ( int i = 0; i < c; ++i )
				coords[ i ] = dis.readInt();
			
			dis.close();
			dis = null;
		}
		catch ( Exception e )
		{
			try { dis.close(); } catch ( Exception e2 ) {}
		}
		
		sizes = new short[ count ][ 2 ];
		images = new unnamed.BitmapImage[ count ];
		pixels = new int[ count ][];
		
		fadeColor = new int[ count ];
		fadeLevel = new int[ count ];
		prevColor = new int[ count ];
		prevLevel = new int[ count ];
		fadeInvert = new boolean[ count ];
		prevInvert = new boolean[ count ];
	}

	public static void reset()
	{
		// Clears only the current request and flag sets. The previous-cycle sets are untouched, so
		// images loaded last cycle are still known to the next finishLoading.
		for ( int i = 0; i < requested.length; ++i )
		{
			requested[ i ] = pinned[ i ] = queued[ i ] = grayscale[ i ] = tinted[ i ] = 0;
		}

		requestCount = 0;
	}

	public static void pinTitle()
	{
		// Bit 11 of word 0 is file 11, "/m_title.png".
		pinned[ 0 ] |= ( 1 << 11 );
	}

	public static void markQueued( final int p_file )
	{
		// The first loadImage of a file in a cycle clears this flag, so set it after that call, as
		// with setFade.
		queued[ p_file >> 5 ] |= ( 1 << ( p_file & 0x1F ) );
	}

	public static void setFade( final int p_file, final int rgb, final int level, final boolean invert )
	{
		fadeColor[ p_file ] = rgb;
		fadeLevel[ p_file ] = level;
		fadeInvert[ p_file ] = invert;
		tinted[ p_file >> 5 ] |= ( 1 << ( p_file & 0x1F ) );
	}

	public static void loadImage( final int p_file )
	{
		// This requests the file for the next finishLoading and clears its earlier
		// processing flags. Each file counts once per cycle, and -1 is ignored.
		if ( p_file != -1 && ( requested[ p_file >> 5 ] & ( 1 << ( p_file & 0x1F ) ) ) == 0 )
		{
			requested[ p_file >> 5 ] |= ( 1 << ( p_file & 0x1F ) );
			pinned[ p_file >> 5 ] &= ~( 1 << ( p_file & 0x1F ) );
			queued[ p_file >> 5 ] &= ~( 1 << ( p_file & 0x1F ) );
			grayscale[ p_file >> 5 ] &= ~( 1 << ( p_file & 0x1F ) );
			tinted[ p_file >> 5 ] &= ~( 1 << ( p_file & 0x1F ) );
			++requestCount;
		}
	}

	public static void releaseFlagged()
	{
		// releases the image and pixel arrays loaded by the last refresh

		byte p_arrl = 0, p_bit = 0;
		for ( int p_file = 0; p_file < count; ++p_file )
		{
			if ( ( prevLoaded[ p_arrl ] & ( 1 << p_bit ) ) != 0 )
			{
				images[ p_file ] = null;
				pixels[ p_file ] = null;
			}

			if ( ++p_bit >= 32 )
			{
				p_bit = 0;
				++p_arrl;
			}
		}

		for ( int i = 0; i < prevLoaded.length; ++i )
		{
			prevLoaded[ i ] = 0;
		}
	}

	public static void finishLoading( final boolean showProgress )
	{
		// The first cycle never shows progress because loadCycles is still 0 then. progressShown
		// is public and may already be true.
		if ( loadCycles > 0 && showProgress == true )
		{
			progressShown = true;
			loadingFrames = 0;
		}

		if ( progressShown )
		{
			// repaint plus serviceRepaints flushes a frame at once, because the loading below
			// blocks this thread.
			loadIndex = 0;
			loadTotal = 1;
			MainCanvas.instance.repaint();
			MainCanvas.instance.serviceRepaints();
		}

		// images that stay loaded but whose requested processing changed are dropped

		byte p_arrl = 0, p_bit = 0;
		for ( int p_file = 0; p_file < count; ++p_file )
		{
			final int p_int = 1 << p_bit;
			// Only files both kept from last cycle and requested again are checked here. Example:
			// a file loaded grayscale last cycle and requested plain now has differing gray bits,
			// so it is dropped and decoded plain below.
			if ( ( requested[ p_arrl ] & p_int ) != 0 && ( prevLoaded[ p_arrl ] & p_int ) != 0 )
			{
				boolean modified = false;

				if ( ( pinned[ p_arrl ] & p_int ) != ( pinnedPrev[ p_arrl ] & p_int ) )
				{
					modified = true;
				}

				if ( ( queued[ p_arrl ] & p_int ) != ( queuedPrev[ p_arrl ] & p_int ) )
				{
					modified = true;
				}

				if ( ( grayscale[ p_arrl ] & p_int ) != ( grayPrev[ p_arrl ] & p_int ) )
				{
					modified = true;
				}

				if ( ( tinted[ p_arrl ] & p_int ) != ( tintPrev[ p_arrl ] & p_int ) )
				{
					modified = true;
				}
				else
					if ( ( tinted[ p_arrl ] & p_int ) != 0 && ( tintPrev[ p_arrl ] & p_int ) != 0 )
					{
						if ( prevColor[ p_file ] != fadeColor[ p_file ] )
						{
							modified = true;
						}

						if ( prevLevel[ p_file ] != fadeLevel[ p_file ] )
						{
							modified = true;
						}

						if ( fadeInvert[ p_file ] != prevInvert[ p_file ] )
						{
							modified = true;
						}
					}

				if ( modified )
				{
					// The file leaves the previous set, so the load loop below decodes it again.
					prevLoaded[ p_arrl ] &= ~p_int;
					images[ p_file ] = null;
					pixels[ p_file ] = null;
				}
			}

			if ( ++p_bit >= 32 )
			{
				p_bit = 0;
				++p_arrl;
			}
		}

		System.gc();

		// release images that are no longer requested

		p_arrl = 0;
		p_bit = 0;
		for ( int p_file = 0; p_file < count; ++p_file )
		{
			final int p_int = 1 << p_bit;
			// These files keep their prevLoaded bit until the snapshot at the end, where it is
			// overwritten with the current requests.
			if ( ( requested[ p_arrl ] & p_int ) == 0 && ( prevLoaded[ p_arrl ] & p_int ) != 0 )
			{
				images[ p_file ] = null;
				pixels[ p_file ] = null;
			}

			if ( ++p_bit >= 32 )
			{
				p_bit = 0;
				++p_arrl;
			}
		}

		System.gc();

		// requestCount counts requested files, so the fill loop below writes at most one slot per
		// requested file.
		final int[] loadOrder = new int[ requestCount ];
		final int[] sortLoaded = new int[ requestCount ];

		int p_temp = 0;

		p_arrl = 0;
		p_bit = 0;
		for ( int p_file = 0; p_file < count; ++p_file )
		{
			// Walks files in index order, so loadOrder starts ascending and each slot pairs a file
			// with its coords value.
			if ( ( requested[ p_arrl ] & ( 1 << p_bit ) ) != 0 )
			{
				loadOrder[ p_temp ] = p_file;
				sortLoaded[ p_temp++ ] = coords[ p_file ];
			}

			if ( ++p_bit >= 32 )
			{
				p_bit = 0;
				++p_arrl;
			}
		}

		// simple bubble sort, highest coordinate value first
		for ( int p_bubd = 0; p_bubd < requestCount - 1; ++p_bubd )
		{
			// Strict < means equal keys are never swapped, so ties keep ascending file order.
			// Example: coords 5, 9, 7 for files 0, 1, 2 give the load order 1, 2, 0.
			for ( int p_bubs = requestCount - 2; p_bubs >= p_bubd; --p_bubs )
			{
				if ( sortLoaded[ p_bubs ] < sortLoaded[ p_bubs + 1 ] )
				{
					p_temp = sortLoaded[ p_bubs ];
					sortLoaded[ p_bubs ] = sortLoaded[ p_bubs + 1 ];
					sortLoaded[ p_bubs + 1 ] = p_temp;

					p_temp = loadOrder[ p_bubs ];
					loadOrder[ p_bubs ] = loadOrder[ p_bubs + 1 ];
					loadOrder[ p_bubs + 1 ] = p_temp;
				}
			}
		}

		// load
		loadTotal = requestCount;
		int p_iload;
		for ( p_iload = 0; p_iload < requestCount; ++p_iload )
		{
			if ( progressShown )
			{
				loadIndex = p_iload;
				MainCanvas.instance.repaint();
				MainCanvas.instance.serviceRepaints();
			}

			// For the non-negative indices used here, % 32 and / 32 match the &0x1F and >>5 forms
			// used elsewhere. Example: file 40 gives word 1, bit 8.
			final int p_mask = 1 << ( loadOrder[ p_iload ] % 32 );
			final byte p_col = ( byte )( loadOrder[ p_iload ] / 32 );

			// Files carried over unchanged from the last cycle still have their prevLoaded bit and
			// keep their image without decoding.
			if ( ( requested[ p_col ] & p_mask ) != 0 && ( prevLoaded[ p_col ] & p_mask ) == 0 )
			{
				final int p_file = loadOrder[ p_iload ];
				final int p_int = 1 << ( p_file % 32 );

				try
				{
					unnamed.BitmapImage p_result = null;
					final unnamed.BitmapImage p_temp2 = unnamed.BitmapImage.load( resourcePaths[ p_file ] );

					// sizes is filled only when a file is decoded, so getWidth and getHeight read
					// 0 for a file never loaded.
					sizes[ p_file ][ 0 ] = ( short )p_temp2.getWidth();
					sizes[ p_file ][ 1 ] = ( short )p_temp2.getHeight();

					// Any processing flag needs a copy of the ARGB pixels. Without one, the
					// decoded image is stored as is.
					if ( ( grayscale[ p_file >> 5 ] & p_int ) != 0 ||
							( tinted[ p_file >> 5 ] & p_int ) != 0 ||
							( queued[ p_file >> 5 ] & p_int ) != 0 ||
							( pinned[ p_file >> 5 ] & p_int ) != 0 )
					{
						// pixel manipulation
						pixels[ p_file ] = new int[ sizes[ p_file ][ 0 ] * sizes[ p_file ][ 1 ] ];
						p_temp2.getRgb( pixels[ p_file ], sizes[ p_file ][ 0 ], 0, 0, sizes[ p_file ][ 0 ], sizes[ p_file ][ 1 ] );

						System.gc();

						if ( ( grayscale[ p_file >> 5 ] & p_int ) != 0 )
						{
							final int[] p_imgRGB = pixels[ p_file ];
							System.gc();
							for ( int c = 0; c < p_imgRGB.length; ++c )
							{
								// Fully zero pixels are skipped. Example: 0xFF306090 gives (48 +
								// 96 + 144) / 3 = 96, so the pixel becomes 0xFF606060.
								if ( p_imgRGB[ c ] != 0 )
								{
									final int a = p_imgRGB[ c ] >>> 24;
									final int c2 = ( ( ( p_imgRGB[ c ] >> 16 ) & 0xFF ) + ( ( p_imgRGB[ c ] >> 8 ) & 0xFF ) + ( ( p_imgRGB[ c ] ) & 0xFF ) ) / 3;
									p_imgRGB[ c ] = ( a << 24 ) | ( c2 << 16 ) | ( c2 << 8 ) | c2;
								}
							}
							grayPrev[ p_file >> 5 ] |= 1 << ( p_file & 0x1F );
						}

						if ( ( tinted[ p_file >> 5 ] & p_int ) != 0 )
						{
							final int[] p_imgRGB = pixels[ p_file ];
							final int p_color = fadeColor[ p_file ];
							int p_level = fadeLevel[ p_file ];
							final boolean p_invert = fadeInvert[ p_file ];

							System.gc();

							// clamp the fade level to 0..256
							if ( p_level < 0 )
								p_level = 0;
							if ( p_level > 256 )
								p_level = 256;
							// Each channel becomes ch*p_fade_Lo/256 plus the fade color scaled by
							// level/256. Level 0 leaves pixels unchanged, and level 256 replaces
							// them with the color.
							final int p_fade_Lo = 256 - p_level;

							if ( !p_invert )
							{
								final int r_F = p_color >> 16 & 0xFF,
									g_F = p_color >> 8 & 0xFF,
									b_F = p_color & 0xFF,

									rFo = r_F - ( r_F * p_fade_Lo >> 8 ),
									gFo = g_F - ( g_F * p_fade_Lo >> 8 ),
									bFo = b_F - ( b_F * p_fade_Lo >> 8 );

								for ( int i = 0; i < p_imgRGB.length; ++i )
								{
									if ( p_imgRGB[ i ] != 0 )
									{
										// Example: level 128, red 200 and fade red 100 give
										// 200*128>>8 = 100, plus 100 - 50 = 150, halfway between
										// the two.
										p_imgRGB[ i ] = ( p_imgRGB[ i ] >>> 24 << 24 ) | ( ( ( ( p_imgRGB[ i ] >> 16 ) & 0xFF ) * p_fade_Lo >> 8 ) + rFo << 16 ) | ( ( ( ( p_imgRGB[ i ] >> 8 ) & 0xFF ) * p_fade_Lo >> 8 ) + gFo << 8 ) | ( ( ( p_imgRGB[ i ] ) & 0xFF ) * p_fade_Lo >> 8 ) + bFo;
									}
								}
							}
							else
							{
								// blend the color weighted by each pixel's gray level
								final int r_F = p_color >> 16 & 0xFF,
									g_F = p_color >> 8 & 0xFF,
									b_F = p_color & 0xFF;

								for ( int i = 0; i < p_imgRGB.length; ++i )
								{
									// Unlike the branch above, this tests only alpha, so pixels
									// with zero alpha but nonzero RGB are also skipped.
									final int a = p_imgRGB[ i ] >>> 24;
									if ( a != 0 )
									{
										final int r = p_imgRGB[ i ] >> 16 & 0xFF;
										final int g = p_imgRGB[ i ] >> 8 & 0xFF;
										final int b = p_imgRGB[ i ] & 0xFF;
										final int c2 = ( r + g + b ) / 3;

										// Example: level 256, pixel gray 128 and fade red 200 give
										// 0 + ((200*128>>8) * 256 >> 8) = 100, so brighter pixels
										// take more of the color.
										p_imgRGB[ i ] = ( a << 24 ) |
											( ( r * p_fade_Lo >> 8 ) + ( ( r_F * c2 >> 8 ) * ( 256 - p_fade_Lo ) >> 8 ) << 16 ) |
											( ( g * p_fade_Lo >> 8 ) + ( ( g_F * c2 >> 8 ) * ( 256 - p_fade_Lo ) >> 8 ) << 8 ) |
											( ( b * p_fade_Lo >> 8 ) + ( ( b_F * c2 >> 8 ) * ( 256 - p_fade_Lo ) >> 8 ) );
									}
								}
							}
							tintPrev[ p_file >> 5 ] |= ( 1 << ( p_file & 0x1F ) );
							// These values are the baseline the first pass of the next cycle
							// compares against.
							prevColor[ p_file ] = fadeColor[ p_file ];
							prevLevel[ p_file ] = fadeLevel[ p_file ];
							prevInvert[ p_file ] = fadeInvert[ p_file ];
						}

						// A queued, unpinned file ends with p_result null. images gets null and
						// only pixels holds its data.
						if ( ( queued[ p_file >> 5 ] & p_int ) == 0 )
						{
							p_result = unnamed.BitmapImage.fromArgb( pixels[ p_file ], sizes[ p_file ][ 0 ], sizes[ p_file ][ 1 ] );
							pixels[ p_file ] = null;
						}
						else
						{
							// the pixel array is kept
							queuedPrev[ p_file >> 5 ] |= ( 1 << ( p_file & 0x1F ) );
							if ( ( pinned[ p_file >> 5 ] & p_int ) != 0 )
								p_result = unnamed.BitmapImage.fromArgb( pixels[ p_file ], sizes[ p_file ][ 0 ], sizes[ p_file ][ 1 ] );
						}

						System.gc();
					}
					else
					{
						p_result = p_temp2;
						images[ p_file ] = p_temp2;
					}

					// Every pinned file reaches here with p_result set, because pinning forces the
					// pixel path and both of its branches build an image when pinned.
					if ( ( pinned[ p_file >> 5 ] & p_int ) != 0 )
					{
						// copy into a mutable image
						images[ p_file ] = new unnamed.BitmapImage( sizes[ p_file ][ 0 ], sizes[ p_file ][ 1 ] );
						images[ p_file ].getPainter().drawImage( p_result, 0, 0, 0 );
						System.gc();
						pinnedPrev[ p_file >> 5 ] |= ( 1 << ( p_file & 0x1F ) );
					}
					else
					{
						images[ p_file ] = p_result;
					}
				}
				catch ( Exception e )
				{
					System.gc();
					Runtime.getRuntime().gc();
				}
				System.gc();
			}

		}

		if ( progressShown )
		{
			// After the loop, loadIndex equals loadTotal, so the last frame shows the load as
			// complete.
			loadIndex = p_iload;
			MainCanvas.instance.repaint();
			MainCanvas.instance.serviceRepaints();
		}

		for ( int i = 0; i < prevLoaded.length; ++i )
		{
			// The loaded set and its processing flags become the baseline for the next cycle, and
			// every request set is cleared, so callers must request again each cycle.
			prevLoaded[ i ] = requested[ i ];
			pinnedPrev[ i ] = pinned[ i ]; grayPrev[ i ] = grayscale[ i ]; tintPrev[ i ] = tinted[ i ]; queuedPrev[ i ] = queued[ i ];
			requested[ i ] = grayscale[ i ] = pinned[ i ] = queued[ i ] = tinted[ i ] = 0;
		}
		requestCount = 0;

		progressShown = false;

		System.gc();
		++loadCycles;
	}

	public static int getWidth( final int p_file )
	{
		return sizes[ p_file ][ 0 ];
	}

	public static int getHeight( final int p_file )
	{
		return sizes[ p_file ][ 1 ];
	}

	/**
	 * Fills a disc of radius r around (l_x, l_y) by drawing l_img at 0,0 through a clip of four
	 * one-pixel-high spans per step. The spans come from the midpoint circle decision d = 3 - 2r.
	 * The clip is left at the last span.
	 */
	public static void drawDisc( final unnamed.Surface graph, final unnamed.BitmapImage l_img, final int l_x, final int l_y, int r )
	{
		int d = ( 3 - ( r << 1 ) ), x = 0, y = r;
		boolean z = true;
		while ( z )
		{
			// The step where x meets y still draws before the loop ends, which closes the middle
			// rows.
			if ( x >= y )
				z = false;

			if ( d < 0 )
			{
				d = d + ( x << 2 ) + 6;
			}
			else
			{
				d = d + 4 * ( x - y ) + 10;
				--y;
			}

			graph.setClip( l_x - x, l_y + y, x << 1, 1 );
			graph.drawImage( l_img, 0, 0, 0 );

			graph.setClip( l_x - x, l_y - y, x << 1, 1 );
			graph.drawImage( l_img, 0, 0, 0 );

			graph.setClip( l_x - y, l_y + x, y << 1, 1 );
			graph.drawImage( l_img, 0, 0, 0 );

			graph.setClip( l_x - y, l_y - x, y << 1, 1 );
			graph.drawImage( l_img, 0, 0, 0 );

			++x;
		}
	}

	public static int transitionSteps;

	private static int revealStep;

	public static void resetTransition()
	{
		// At 30 fps this gives 6 frames to fill; it scales with targetFps. A targetFps above 30
		// makes revealStep 0.
		transitionSteps = 6 * MainCanvas.targetFps / 30;
		// Integer division: at 15 fps this gives 3 steps and a reveal of 2 characters per frame.
		revealStep = 30 / MainCanvas.targetFps;
		transitionStep = revealChars = 0;
		active = false;
	}

	public static int transitionStep;

	private static int revealChars;
	private static boolean active;

	public static void startTransition()
	{
		revealChars = 0;
		active = true;
	}

	public static boolean isTransitionDone()
	{
		// True once startTransition has been called and drawTitle has shrunk transitionStep back
		// to 0.
		if ( active && transitionStep == 0 )
			return true;
		return false;
	}

	public static boolean isTransitionActive()
	{
		return active;
	}

	/**
	 * Each call advances one frame. Inactive, transitionStep grows to transitionSteps and then
	 * revealChars accrues; active, transitionStep drains to 0.
	 */
	public static void drawTitle( final unnamed.Surface graph, final String p_text, final int p_posY )
	{
		if ( active )
		{
			--transitionStep;
			if ( transitionStep <= 0 )
				transitionStep = 0;
		}
		else
		{
			++transitionStep;
			if ( transitionStep > transitionSteps )
			{
				transitionStep = transitionSteps;
				revealChars += revealStep;
			}
		}

		// The height is rounded up to even, so a 15-pixel font gives 16 and both halves are equal.
		int p_boxHeight = TextUtil.fontHeight( 1 ) +
			( TextUtil.fontHeight( 1 ) % 2 );

		if ( active == false &&
				transitionStep < transitionSteps )
		{
			// Example: with 6 steps, step 3 while opening gives a height of 16*3/6 = 8.
			p_boxHeight = ( p_boxHeight * transitionStep / transitionSteps );
		}

		int p_boxWidth = TextUtil.textWidth( 1, p_text );

		if ( active && transitionStep < transitionSteps )
		{
			p_boxWidth = ( p_boxWidth * transitionStep / transitionSteps );
		}

		// The banner is centered on x = 120, half of the 240-pixel width used by drawPanel.
		final int p_boxX = 120 - ( p_boxWidth >> 1 );
		final int p_boxRight = 120 + ( p_boxWidth >> 1 );
		final int p_boxY = p_posY - ( p_boxHeight >> 1 );
		final int p_boxBottom = p_posY + ( p_boxHeight >> 1 );

		if ( p_boxWidth > 0 )
		{
			graph.setColor( 0xFF000000 );
			// The two triangles extend the rectangle by p_boxHeight on each side into a slanted
			// parallelogram.
			graph.fillTriangle( p_boxX - p_boxHeight,
				p_boxY,
				p_boxX,
				p_boxY,
				p_boxX,
				p_boxBottom );

			graph.fillRect( p_boxX,
				p_boxY,
				p_boxWidth,
				p_boxHeight );

			graph.fillTriangle( p_boxRight,
				p_boxY,
				p_boxRight + p_boxHeight,
				p_boxBottom,
				p_boxRight,
				p_boxBottom );

			graph.setColor( 0xFF00D8F8 );
			graph.drawLine( p_boxX - p_boxHeight, p_boxY, p_boxX, p_boxBottom );
			graph.fillRect( p_boxX - p_boxHeight, p_boxY, p_boxWidth + p_boxHeight, 1 );
			graph.setColor( 0xFF60F8F8 );
			graph.fillRect( p_boxX, p_boxBottom, p_boxWidth + p_boxHeight, 1 );
			graph.drawLine( p_boxRight, p_boxY, p_boxRight + p_boxHeight, p_boxBottom );
		}

		if ( revealChars > 0 )
		{
			// revealChars is not cleared while closing, so the text stays until startTransition
			// resets it to 0.
			TextUtil.drawText( graph, 1, p_text, 120, p_posY, 3, revealChars );
		}
	}

	private static final int[] ringColors = new int[ 5 ];

	static
	{
		for ( int i = 0; i < 5; ++i )
		{
			// Weights run 255, 192, 129, 66 and 3 for the five ring segments.
			ringColors[ i ] = unnamed.Surface.blend( 0xFF60F8F8, 0xFF000000, 255 - ( i * 63 ) );
		}
	}

	public static void drawMarker( final unnamed.Surface graph, int x, int y, int s )
	{
		// s is rounded up to even, so the halving below centers the marker exactly.
		if ( s % 2 == 1 )
			++s;

		x -= s >> 1;
		y -= s >> 1;

		// The ring rotates one 72-degree step every 4 ticks. Example: frameTick 13 gives 3*72 =
		// 216. Each arc spans 54 degrees, leaving 18-degree gaps.
		int a = ( MainCanvas.frameTick / 4 * 72 ) % 360;
		for ( int i = 0; i < 5; ++i )
		{
			graph.setColor( ringColors[ i ] );
			graph.fillArc( x, y, s, s, a, 54 );

			a += 72;
		}

		graph.setColor( 0xFF000000 );
		// Example: s = 20 gives an inner disc at offset 5 with diameter 10, which turns the arcs
		// into a ring.
		graph.fillArc( x + ( s >> 2 ), y + ( s >> 2 ), s - ( s >> 2 << 1 ), s - ( s >> 2 << 1 ), 0, 360 );
	}

	public static void drawMarkerOnNavy( final unnamed.Surface graph, int x, int y, int s )
	{
		if ( s % 2 == 1 )
			++s;

		x -= s >> 1;
		y -= s >> 1;

		int a = ( MainCanvas.frameTick / 4 * 72 ) % 360;
		for ( int i = 0; i < 5; ++i )
		{
			// Unlike drawMarker, the colors are blended on every call, toward 0xFF001E43, which
			// also fills the center.
			graph.setColor( unnamed.Surface.blend( 0xFF60F8F8, 0xFF001E43, 255 - ( i * 63 ) ) );
			graph.fillArc( x, y, s, s, a, 54 );
			a += 72;
		}

		graph.setColor( 0xFF001E43 );
		graph.fillArc( x + ( s >> 2 ),
			y + ( s >> 2 ),
			s - ( s >> 2 << 1 ),
			s - ( s >> 2 << 1 ),
			0,
			360 );
	}

	public static void drawPanel( final unnamed.Surface g, final int y, final int h, final boolean edges )
	{
		int i;
		// Strip i is 3 pixels wide at x = 3i with weight min(255, 8i), from 0 at i = 0 to 248 at i
		// = 31, covering x 0 to 95.
		for ( i = 0; i < 32; ++i )
		{
			g.setBlendColor( 0x80005888, 0xFF000000, Math.min( 255, i << 3 ) );
			g.fillRect( i * 3, y, 3, h );
		}
		i *= 3;
		g.setColor( 0xFF000000 );
		g.fillRect( i, y, 240 - i, h );

		if ( edges )
		{
			g.setColor( 0xFF00D8F8 );	g.fillRect( 0, y, 240, 1 );
			// The bottom line sits at y + h, one row below the filled area.
			g.setColor( 0xFF60F8F8 );	g.fillRect( 0, y + h, 240, 1 );
		}
	}

	//============================================================
	/** All the filenames of the images. */
	private static final String[] resourcePaths =
	{
		"/logo.png",

		// MENU
		"/splash.png", "/sk_ok.png", "/sk_back.png", "/sk_retry.png", "/sk_pause.png", "/sk_close.png", "/sk_wb.png",
		"/sk_w0.png", "/sk_w1.png", "/sk_w2.png",

		"/m_title.png", "/m_bg.png", "/m_keys_n.png", "/m_keys_p.png", "/m_flags_b.png", "/m_flags_s.png", "/m_star.png",
		"/m_lock.png",
		"/m_mssion1.png", "/m_mssion2.png", "/m_mssion3.png", "/m_mssion4.png", "/m_mssion5.png",

		// GAME
		"/game_bg.png",	"/game_bg2.png", "/filter_red.png", "/filter_white.png", "/filter_dblue.png",
		"/game_radar.png", "/game_weapon0_01.png", "/game_weapon0_00.png", "/game_weapon1_00.png", "/game_sniper.png", "/game_fire.png",
		"/soldier_stand_A.png", "/soldier_stand_B.png",
		"/soldier_shoot_A.png", "/soldier_shoot_B.png",
		"/soldier_run_A.png", "/soldier_run_B.png",
		"/soldier_die_A.png", "/soldier_die_B.png",
		"/helicop_normal.png", "/helicop_shoot.png", "/helicop_explo.png",
		"/game_obj00a.png", "/game_obj00b.png", "/game_obj01.png", "/game_obj02.png", "/game_obj03.png",
		"/game_obj04.png", "/game_obj05.png", "/game_obj06.png",
		"/game_mov00.png", "/s1.png", "/s2.png", "/sf1.png", "/sf2.png", "/sg1.png", "/sg2.png",
		"/game_blood1.png",	"/game_blood2.png", "/g_star.png",

		// TERRAIN (CENARIO)
		"/trb00.png",
		"/trb01.png", "/trb02.png", "/trb03.png", "/trb04.png", "/trb05.png",
		"/trb06.png", "/trb07.png", "/trb08.png", "/trb09.png", "/trz01.png",
		"/trz02.png", "/trz03.png", "/trz04.png", "/trz05.png", "/trz06.png",

		// UI
		"/ui_elems.png", "/ui_box.png", "/ui_ammo.png", "/ui_live.png", "/ui_indicators.png",
		"/sk_uileft.png", "/sk_uiright.png"
	};
}
