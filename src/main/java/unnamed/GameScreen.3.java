/*
 * Renders a pseudo-3D road view and keeps the track bookkeeping that feeds it. drawScene paints
 * back to front: flat colour bands, tiled sky and hill frames, fogged roadside rows, road slice
 * images with edge marks, the queued render objects from last entry to first, and a seeded weather
 * particle layer. Per-row tables are read at even indices only, so rows come in pairs.
 * scheduleEvents walks segmentOrder between a car's previous and current lap positions to fire
 * track events, expandObjects appends spawned copies for paired scenery entries, and
 * simulateSegment moves a pose across one segment.
 */
package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public abstract class GameScreen extends BaseScreen implements Runnable, PlayerListener
{

	private static int staticCounter;
	private static int[] sharedTable;
	/**
	 * Indexed by render object type; a true entry keeps that type from being drawn.
	 */
	private static boolean[] hiddenTypes;
	/**
	 * Index 16 is the colour every fogged fill is blended toward; rowColorIndex entries also index
	 * it for the road edge marks.
	 */
	public static int[] palette;
	/**
	 * Indexed by render object type (25 to 90 in drawScene) and by paired type in expandObjects.
	 */
	public static AssetLoader[] sprites;
	/**
	 * Values shown as labels, through fixedToDisplay, beside the type 2 marker and above the car
	 * ahead.
	 */
	public static int[] slotRiders;
	
	/**
	 * Track sequence: each entry is a segment type that indexes segmentLengths, segmentCurves,
	 * segmentFlags and segmentSolidObjects.
	 */
	protected byte[] segmentOrder;
	/**
	 * Four fill colours, index 0 for the topmost fill down to 3 for the band nearest the ground.
	 */
	protected int[] bandColors;
	/**
	 * Per-car positions; index 1 is the distance along the track, compared between cars and
	 * reduced modulo trackLength for lap position.
	 */
	protected int[][] carPositions;
	/**
	 * A rank of 0 lets scheduleEvents fire event 6 for a rival on the last segment.
	 */
	protected short[] carRanks;
	
	private int[] segmentCurves;
	/**
	 * Bit 0 draws a mark on the left edge of each road slice, bit 1 on the right.
	 */
	private byte[] segmentFlags;
	/**
	 * Bottom line of the sky and hill frames; the sky frame's height above it gives skyTop.
	 */
	private int groundY;
	private int trackLength;
	/**
	 * Scroll with 12 fraction bits; only the whole part, value >> 12, reaches drawTiled.
	 */
	private int skyScroll;
	private int hillScroll;
	private AssetLoader[] actors;
	/**
	 * Slice images chosen per row by image base plus half the scale, clamped to the last image.
	 */
	private Image[] roadImages;
	/**
	 * Read at even rows; a change in value >> 2 starts a new roadside block.
	 */
	private short[] rowPositions;
	/**
	 * Depth per even row, turned into a fog amount by computeAlpha.
	 */
	private int[] rowDepths;
	private byte[] rowSegments;
	/**
	 * Road centre offset from the view centre per even row; a row holding -21555 gets no slice and
	 * snaps its roadside edge to a screen side.
	 */
	private short[] rowOffsets;
	private byte[] rowImageBase;
	private byte[] rowImageScale;
	/**
	 * Rows below this index carry the road; slices and roadside blocks are drawn only there.
	 */
	private int roadTopRow;
	private int horizonRow;
	private int scoreValue;
	private int timeValue;
	private int bonusValue;
	private int stageValue;
	private int modeValue;
	private AssetLoader carModel;
	private int arcStartAngle;
	private byte[] rowColorIndex;
	/**
	 * Sprite index per scenery item listed in segmentSolidObjects.
	 */
	private byte[] objectTypes;
	/**
	 * Render object whose car gets a label while it leads car 0 by less than 163840.
	 */
	private int carAhead;
	/**
	 * Lateral place per scenery item, with 12 fraction bits.
	 */
	private int[] objectLateral;
	private int carBehind;
	/**
	 * For each segment type, the scenery items drawn on the horizon row.
	 */
	private short[][] segmentSolidObjects;
	/**
	 * With eventOffsets and eventTypes, parallel arrays: segment type, offset inside it, and type
	 * of each track event.
	 */
	private byte[] eventSegments;
	private int[] eventOffsets;
	private byte[] eventTypes;
	/**
	 * Flat list, 10 ints per object: x, y, depth, type, then sprite parameters at 4 to 7.
	 */
	private int[] renderObjects;
	private int renderObjectCount;
	/**
	 * Drives the vertical particle scroll, taken modulo cycles * 1000.
	 */
	private int weatherTime;
	/**
	 * Weather being drawn; it catches up with weather when weatherFade runs out.
	 */
	private int shownWeather;
	/**
	 * Counts down from 5000 in steps of 142; below zero means no fade is running.
	 */
	private int weatherFade;
	int[] segmentLengths;
	/**
	 * Index into segmentOrder whose scenery drawScene places on the horizon row.
	 */
	int currentSegment;
	AssetLoader backgroundSprites;
	/**
	 * Frame index in backgroundSprites; a negative value skips that layer.
	 */
	int hillFrame;
	int skyFrame;
	AssetLoader[] layerSprites;
	int weather;
	int[] results;
	/**
	 * carModes[0] equal to 5 stops the type 1 marker from blinking.
	 */
	int[] carModes;
	/**
	 * Positions from the previous update; scheduleEvents measures travel against them.
	 */
	int[][] prevCarPositions;
	boolean markerAlwaysVisible;
	int blinkCounter;
	
	protected final void drawScene( Graphics g )
	{
		
		int gameWidth = screenWidth;
		int skyTop;
		if ( skyFrame >= 0 ) // ...and the skybox is present
		{
			backgroundSprites.getFrameBounds( skyFrame, rectBuffer );
			// rectBuffer[3] is the sky frame's height, so skyTop is its upper edge.
			skyTop = groundY - rectBuffer[3];
		}
		else
		{
			skyTop = groundY;
		}
		
		//Middle ground
		int bandTop = skyTop - getFrameCount() - 10;
		// Bands stack upward 10 pixels each from skyTop less the frame count; skyTop 100 and count 5 put
		// them at 85, 75 and 65, sky above.
		g.setColor( bandColors[3] );
		// Filled with height groundY, which reaches past the ground; everything painted later
		// covers the lower part.
		g.fillRect( 0, bandTop, gameWidth, groundY );

		//Foreground
		g.setColor( bandColors[2] );
		bandTop -= 10;
		g.fillRect( 0, bandTop, gameWidth, 10 );
		
		//Sky
		bandTop -= 10;
		g.setColor( bandColors[1] );
		g.fillRect( 0, bandTop, gameWidth, 10 );
		
		//Drawing the skies
		g.setColor( bandColors[0] );
		// The sky colour fills from the top of the screen down to the last band.
		g.fillRect( 0, 0, gameWidth, bandTop );
		
		//Draw skybox
		if ( skyFrame >= 0 ) // ...and the skybox is present
		{
			backgroundSprites.getFrameBounds( skyFrame, rectBuffer );
			// The frame width in rectBuffer[2] is passed as the tiling period.
			drawTiled( g, skyFrame, skyScroll >> 12, groundY, rectBuffer[2] );
		}
		
		//Draw the hills
		if ( hillFrame >= 0 )
		{
			backgroundSprites.getFrameBounds( hillFrame, rectBuffer );
			drawTiled( g, hillFrame, hillScroll >> 12, groundY, rectBuffer[2] );
		}
		
		/* Draw the background color */
		int maxY = Math.min( groundY, getRenderWidth() + BaseScreen.horizonY - roadTopRow );
		
		int aboveRoadRow = roadTopRow - 1;
		// Colour sampled just below roadTopRow, rounded down to an even row like every per-row
		// read here.
		int aboveRoadColor = roadsideColor( true, aboveRoadRow - ( aboveRoadRow & 1 ), 0 );
		
		//Rows above the road, faded towards the fog color by depth
		for ( int row = roadTopRow; row <= viewHeight - maxY; row++ )
		{
			int fog;
			// Rows below horizonY fade by their depth; the rest take fog 4096, the same value
			// passed as the blend's upper bound.
			if ( row < BaseScreen.horizonY )
				fog = computeAlpha( rowDepths[ row - ( row & 1 ) ] );
			else 
				fog = 4096;
			g.setColor( AssetLoader.blendColor( aboveRoadColor, palette[ 16 ], 0, fog, 4096 ) );
			// Rows count up from the bottom, so row r is painted at y = viewHeight - r.
			g.fillRect( 0, viewHeight - row, screenWidth, 1 );
		}
		
		for ( int row = roadTopRow; row <= horizonRow; row++ )
		{
			int fog = computeAlpha( rowDepths[ row - ( row & 1 ) ] );
			g.setColor( AssetLoader.blendColor( aboveRoadColor, palette[ 16 ], 0, fog, 4096 ) );
			g.fillRect( 0, viewHeight - row, screenWidth, 1 );
		}
		
		/* Scenery of the current segment */
		byte segment = segmentOrder[ currentSegment ];
		for ( int n = 0; n < segmentSolidObjects[ segment ].length; n++ )
		{
			short item = segmentSolidObjects[ segment ][ n ];
			// Items share the horizon row and a fixed depth of 16384; only x differs.
			int x = objectLateral[ item ] >> 12;
			int y = viewHeight - horizonRow;
			byte spriteId = objectTypes[ item ];
			GameScreen.sprites[ spriteId ].drawSprite( g, x, y, 16384, layerSprites, 0, -21555, 0, 0, 0 );
		}
		
		/* Road side bands, one block per run of rows with the same band */
		int band = rowPositions[ 0 ] >> 2;
		int colorStep = band;
		int lastEdge = 0;
		int end = 0;
		int centerX = getViewCenterX();
		boolean lastBand;
		do
		{
			int start = end;
			if ( start >= roadTopRow )
				break;
			// end stops at the first row whose band differs, or at roadTopRow when none does.
			for ( end = start + 1; end < roadTopRow; end++ )
			{
				//If the band changed we'll just break
				if ( band != rowPositions[ end - ( end & 1 ) ] >> 2 )
				{
					band = rowPositions[ end - ( end & 1 ) ] >> 2;
					break;
				}
			}
			lastBand = false;
			// Clamping end marks this block as the last, which ends the do-while.
			if ( end > roadTopRow - 1 )
			{
				end = roadTopRow - 1;
				lastBand = true;
			}
			int x1 = centerX + rowOffsets[ start - ( start & 1 ) ];
			int evenEnd = end - ( end & 1 );
			int x2 = centerX + rowOffsets[ evenEnd ];
			// With no road on this row, both edges snap to the screen side nearer the last drawn
			// edge: width 240 and lastEdge 200 give 40 < 200, so x = 240.
			if ( rowOffsets[ evenEnd ] == -21555 )
			{
				if ( screenWidth - lastEdge < lastEdge )
				{
					x1 = screenWidth;
					x2 = screenWidth;
				}
				else
				{
					x1 = 0;
					x2 = 0;
				}
			}
			else
				lastEdge = x2;
			
			colorStep++;
			int fog = computeAlpha( rowDepths[ evenEnd ] );
			int leftColor = roadsideColor( true, evenEnd, colorStep );
			// The left fill reaches the larger edge and the right starts at the smaller, so both
			// cover the span between x1 and x2; slices drawn next cover the road itself.
			int dx = Math.max( x1, x2 );
			
			/* Left side */
			g.setColor( AssetLoader.blendColor( leftColor, palette[ 16 ], 0, fog, 4096 ) );
			// The block spans y from viewHeight - end down to viewHeight - start.
			g.fillRect( 0, viewHeight - end, dx, end - start );
			
			int rightColor = roadsideColor( false, evenEnd, colorStep );
			dx = Math.min( x1, x2 );
			
			/* Right side */
			g.setColor( AssetLoader.blendColor( rightColor, palette[ 16 ], 0, fog, 4096 ) );
			g.fillRect( dx, viewHeight - end, screenWidth - dx, end - start );
		} while ( !lastBand );
		
		/* Draw the road slices */
		int baseY = getRenderWidth() + BaseScreen.horizonY - 2;
		int roadCenterX = getViewCenterX();
		// Steps by 2 because slices are two pixels tall and the tables are read at even rows.
		for ( int row = 0; row < roadTopRow; row += 2 )
		{
			if ( rowOffsets[ row ] != -21555 )
			{
				int px = roadCenterX + rowOffsets[ row ];
				int py = baseY - row;
				byte imageBase = rowImageBase[ row ];
				int scale = rowImageScale[ row ];
				// The byte reads as signed; masking restores 128 to 255. Base 3 with stored -6
				// becomes 250, giving id 3 + 125 = 128 before the clamp.
				if ( scale < 0 )
					scale &= 0xff;
				int imgId = ( scale >> 1 ) + imageBase;
				if ( imgId > roadImages.length - 1 )
					imgId = roadImages.length - 1;
				Image img = roadImages[ imgId ];
				int wSlice = img.getWidth();
				//The nearest slice is repeated down to the bottom of the view
				do
				{
					g.drawImage( img, px - ( wSlice >> 1 ), py, 0 );
					// Edge marks are a fifteenth of the slice width and 2 pixels tall.
					int edgeWidth = wSlice / 15;
					byte edgeMarkBits = segmentFlags[ rowSegments[ row ] ];
					g.setColor( palette[ rowColorIndex[ row ] ] );
					if ( ( edgeMarkBits & 1 ) != 0 )
						g.fillRect( px - ( wSlice >> 1 ), py, edgeWidth, 2 );
					if ( ( edgeMarkBits & 2 ) != 0 )
						g.fillRect( px + ( wSlice >> 1 ) - edgeWidth, py, edgeWidth, 2 );
					// Only row 0 repeats, moving 2 pixels down each pass until the bottom of the
					// view.
					if ( row != 0 )
						break;
					py += 2;
				} while ( py < viewHeight );
			}
		}
		
		/* Draw the objects, farthest first (10 ints per object) */
		int offsetX = getViewCenterX();
		int offsetY = getRenderWidth();
		// obj is the base index of each 10-int entry, walked from the last entry to the first.
		for ( int obj = 10 * ( renderObjectCount - 1 ); obj >= 0; obj -= 10 )
		{
			int type = renderObjects[ obj + 3 ];
			if ( type >= 0 && !hiddenTypes[ type ] )
			{
				int depth = renderObjects[ obj + 2 ];
				// A depth of Integer.MAX_VALUE or below zero keeps the entry from being drawn.
				if ( depth >= 0 && depth < Integer.MAX_VALUE )
				{
					int x = renderObjects[ obj ] + offsetX;
					int y = renderObjects[ obj + 1 ] + offsetY;
					switch ( type )
					{
						// Hidden when blinkCounter & 7 is 5, 6 or 7, so for 3 counts in every 8.
						case 1:
							//Blinks unless always visible or the race is in state 5
							if ( !markerAlwaysVisible && carModes[ 0 ] != 5 && ( blinkCounter & 7 ) > 4 )
								break;
							carModel.drawScaled( g, x, y, 0 );
							break;
						case 2:
						{
							// Arrow half-size 8 and gap 4 pass through scaleSize before use.
							int arrowW = scaleSize( 8 );
							int arrowH = scaleSize( 8 );
							int textGap = scaleSize( 4 );
							g.setColor( 0xffffff );
							int value = slotRiders[ this.carBehind ];
							// Subtracting offsetX undoes the centre shift so the coordinate can be
							// tested against 0 and screenWidth.
							int screenX = x - offsetX;
							if ( screenX >= 0 )
							{
								if ( screenX > screenWidth )
								{
									//Off the right edge: label and arrow pointing right
									char[] text = BaseScreen.numberToChars( fixedToDisplay( value, 6 ) );
									int textX = screenWidth - getMainLayer().textWidth( text );
									getMainLayer().drawText( g, text, textX, y - arrowH - textGap, 6 );
									AssetLoader.fillTriangle( g, textX, y - arrowH, textX, y + arrowH, textX + arrowW, y );
									break;
								}
								// On screen: label above and a triangle pointing down at screenX.
								getMainLayer().drawText( g, BaseScreen.numberToChars( fixedToDisplay( value, 6 ) ), screenX - arrowW, y - arrowH, 6 );
								AssetLoader.fillTriangle( g, screenX - arrowW, y, screenX + arrowW, y, screenX, y + arrowH );
								break;
							}
							//Off the left edge: label and arrow pointing left
							getMainLayer().drawText( g, BaseScreen.numberToChars( fixedToDisplay( value, 6 ) ), 0, y - arrowH - textGap, 6 );
							AssetLoader.fillTriangle( g, arrowW, y - arrowH, arrowW, y + arrowH, 0, y );
							break;
						}
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
						case 14:
						case 15:
						case 16:
						case 17:
						case 18:
						case 19:
						case 20:
						case 21:
						case 22:
						case 23:
						{
							// Types 3 to 23 map to actors 0 to 20.
							int car = type - 3;
							actors[ car ].drawScaled( g, x, y, depth );
							
							// The difference is signed, so the label also shows while this car is
							// behind car 0.
							if ( car == this.carAhead && carPositions[ car ][ 1 ] - carPositions[ 0 ][ 1 ] < 163840 )
							{
								// The label is centred on x, 2 pixels above the scaled height of
								// the car's frame id at index 2.
								rectBuffer = actors[ car ].getScaledBounds( actors[ car ].getFrameIds()[ 2 ], rectBuffer, depth );
								int textX = x - rectBuffer[ 2 ] / 2;
								int textY = y - 2 - rectBuffer[ 3 ];
								getMainLayer().drawText( g, BaseScreen.numberToChars( fixedToDisplay( slotRiders[ this.carAhead ], 6 ) ), textX, textY, 6 );
							}
							break;
						}
						// Type 24 draws nothing.
						case 24:
							break;
						default:
							if ( type >= 25 && type < 91 && GameScreen.sprites[ type ] != null )
							{
								int alpha;
								if ( type == -1 )
									alpha = 255;
								else
									alpha = computeAlpha( depth );
								
								// Types with an animation use parameters 4 to 7, and draw nothing
								// when entry 5 holds -21555.
								if ( AssetLoader.lookupAnimation( type ) >= 0 )
								{
									if ( renderObjects[ obj + 5 ] != -21555 )
										GameScreen.sprites[ type ].drawSprite( g, x, y, depth, layerSprites, renderObjects[ obj + 4 ], renderObjects[ obj + 5 ],
												renderObjects[ obj + 6 ], renderObjects[ obj + 7 ], alpha );
									break;
								}
								GameScreen.sprites[ type ].drawSprite( g, x, y, depth, layerSprites, renderObjects[ obj + 4 ], -21555, 0, 0, alpha );
								if ( type == Integer.MAX_VALUE )
									GameScreen.sprites[ type ].drawSprite( g, x, y, depth, layerSprites, renderObjects[ obj + 4 ], -21555, 0, 0, alpha );
							}
							break;
					}
				}
			}
		}
		
		/* Weather: fade between the shown and the requested weather */
		if ( shownWeather != this.weather )
		{
			if ( this.weather != 0 )
			{
				if ( shownWeather == 0 )
				{
					if ( weatherFade < 0 )
						weatherFade = 5000;
				}
				else
					shownWeather = this.weather;
			}
			else if ( weatherFade < 0 )
				weatherFade = 5000;
		}
		
		int activeWeather;
		// While fading in from 0 the requested weather is drawn, otherwise the shown one.
		if ( shownWeather == 0 )
			activeWeather = this.weather;
		else
			activeWeather = shownWeather;
		if ( activeWeather != 0 )
		{
			int particleCount;
			if ( weatherFade >= 0 )
			{
				weatherFade -= 142;
				if ( weatherFade < 0 )
					shownWeather = this.weather;
				
				// The count follows the fade left: weatherFade 2500 gives 2500 * 120 / 5000 = 60,
				// and a fade in from 0 draws 120 minus that.
				particleCount = weatherFade * 120 / 5000;
				
				if ( shownWeather == 0 )
					particleCount = 120 - particleCount; 
			}
			else
				particleCount = 120;
			
			//Fixed seed so the particles keep their places between frames
			Random rand = new Random( 1L );
			int depthRange;
			// Weather 4 uses range 3 and others 6, giving a depth span of 12288 or 24576 and twice
			// that across.
			if ( activeWeather == 4 )
				depthRange = 3;
			else
				depthRange = 6;
			int depthSpan = depthRange << 12;
			int widthSpan = depthSpan << 1;
			int startX = BaseScreen.cameraX - widthSpan / 2;
			int startY = BaseScreen.cameraY - 16384;
			int cycles;
			if ( activeWeather != 1 )
				cycles = 3;
			else
				cycles = 1;
			// Repeats every cycles * 1000 of weatherTime: 3 cycles at weatherTime 1500 give 32768
			// / 3 * 1500 / 1000 = 16383.
			int scrollY = 32768 / cycles * ( weatherTime % ( cycles * 1000 ) ) / 1000;
			int scrollX = BaseScreen.cameraX + 61440;
			int playerZ;
			if ( carPositions != null && getPlayerPosition() != null )
				playerZ = getPlayerPosition()[ 1 ];
			else
				playerZ = 0;
			// A quarter of the player's distance, so the particle depths shift as the player
			// moves.
			int scrollZ = playerZ / 4;
			// Particles are drawn shifted down by getRenderWidth; the translate after the switch
			// undoes it.
			g.translate( 0, getRenderWidth() );
			
			// Only weather 4 has particles drawn here.
			switch ( activeWeather )
			{
				case 4:
				{
					int[] colors = new int[5];
					colors[0] = 16711680;
					colors[1] = 16742655;
					colors[2] = 14221311;
					colors[3] = 16743936;
					colors[4] = 10635287;
					
					int[] shades = new int[5];
					shades[0] = 6881280;
					shades[1] = 14197;
					shades[2] = 7571202;
					shades[3] = 10635287;
					shades[4] = 10635287;
					
					for ( int n = 0; n < particleCount; n++ )
					{
						// The four draws per particle come in the same order each frame; masking
						// with 0x7fffffff keeps each remainder non-negative.
						int px = ( rand.nextInt() & 0x7fffffff ) % widthSpan + scrollX;
						int py = ( rand.nextInt() & 0x7fffffff ) % 32768 + scrollY;
						// Depth wraps into 4096 to 4096 + depthSpan - 1, offset by scrollZ.
						int pz = 4096 + depthSpan - 1 - ( ( rand.nextInt() & 0x7fffffff ) % depthSpan + scrollZ ) % depthSpan;
						int screenX = BaseScreen.projectX( startX + widthSpan - 1 - px % widthSpan, pz );
						int worldY = startY + 32768 - 1 - py % 32768;
						int screenY = BaseScreen.projectY( worldY, pz );
						int colorIndex = ( rand.nextInt() & 0x7fffffff ) % colors.length;
						int color = colors[ colorIndex ];
						int shade = shades[ colorIndex ];
						
						if ( screenY <= BaseScreen.projectY( 16384 - BaseScreen.cameraY, pz * 3 ) )
						{
							int fog = computeAlpha( pz * 3 );
							// The two halves of each 8192 of worldY call blendColor with starts 0
							// and 8192.
							int phase = worldY % 8192;
							int blended;
							if ( phase < 4096 )
								blended = AssetLoader.blendColor( color, shade, 0, phase, 4096 );
							else
								blended = AssetLoader.blendColor( color, shade, 8192, phase, 4096 );
							g.setColor( AssetLoader.blendColor( blended, palette[ 16 ], 0, fog, 4096 ) );
							
							// Size shrinks with depth: at pz 4096 a flake is 6 wide and up to 5
							// tall; with range 3 at pz 16383, 4095 * 6 >> 12 = 5 leaves width 1.
							int flakeWidth = 6 - ( ( pz - 4096 ) / depthRange * 6 >> 12 );
							int maxHeight = 5 - ( ( pz - 4096 ) / depthRange * 5 >> 12 );
							//Height pulses over an 8 tick cycle
							int frame = ( n + GameMidlet.engine.frameCounter ) % 8;
							int flakeHeight;
							if ( frame < 4 )
								flakeHeight = AssetLoader.interpolate( 1, maxHeight, 0, frame, 3 );
							else
								flakeHeight = AssetLoader.interpolate( 1, maxHeight, 7, frame, 4 );
							g.fillRect( screenX, screenY - flakeHeight / 2, flakeWidth, flakeHeight );
						}
					}
					break;
				}
				default:
					break;
			}
			
			g.translate( 0, -getRenderWidth() );
			
			// A second 142 step for the frame; reaching zero or below ends the fade.
			if ( weatherFade > 0 && ( weatherFade -= 142 ) <= 0 )
				shownWeather = this.weather;
		}
	}
	
	
	/**
	 * Fires the track events a car passed since its previous position; car -1 counts as car 0.
	 */
	private void scheduleEvents( int frameDistance, int car )
	{
		if ( car == -1 )
			car = 0;
		int numEvents = eventTypes.length;
		int numSegments = segmentOrder.length;
		int lapPos = getCarPosition( car )[ 1 ] % trackLength; //Current position on the lap
		int prevLapPos = prevCarPositions[ car ][ 1 ] % trackLength; //Previous position on the lap
		
		// The lap wrapped: trackLength 1000, previous 950 and current 30 give lapPos 1030.
		if ( lapPos < prevLapPos )
			lapPos += trackLength;
		
		// Raw positions, so the distance is not reduced by the lap.
		int moveDistance = getCarPosition( car )[ 1 ] - prevCarPositions[ car ][ 1 ]; //Distance travelled since the previous position
		
		int cursor = 0;
		int segmentStart = 0;
		// Finds the segment holding the previous position and leaves segmentStart at its start; if none holds
		// it, cursor stays 0 and segmentStart is the full track length.
		for ( int k = 0; k < numSegments; k++ )
		{
			byte segType = segmentOrder[ k ];
			segmentStart += segmentLengths[ segType ];
			if ( segmentStart > prevLapPos )
			{
				cursor = k;
				segType = segmentOrder[ k ];
				segmentStart -= segmentLengths[ segType ];
				break;
			}
		}
		int intoSegment = prevLapPos - segmentStart;
		byte segType = segmentOrder[ cursor ];
		int segLength = segmentLengths[ segType ];
		
		// A rival ranked first on the last segment that moves past its end gets offset 6
		// applied once here.
		if ( car != 0 && carRanks[ car ] == 0 && cursor == numSegments - 1 && intoSegment + moveDistance >= segLength )
			triggerEvent( 6, 0, car );
		
		// Moves on while intoSegment is not below the segment length, wrapping around the order.
		while ( intoSegment >= segLength )
		{
			intoSegment -= segLength;
			cursor = ( cursor + 1 ) % numSegments;
			segType = segmentOrder[ cursor ];
			segLength = segmentLengths[ segType ];
		}
		
		/* Fire the events passed since the previous position */
		int remainingTravel = lapPos - segmentStart;
		while ( cursor < numSegments && remainingTravel > 0 )
		{
			// Both ends of the offset range are inclusive.
			int limit = Math.min( segLength, remainingTravel );
			for ( int n = 0; n < numEvents; n++ )
			{
				if ( eventSegments[ n ] == segType )
				{
					int offset = eventOffsets[ n ];
					if ( offset >= intoSegment && offset <= limit )
						triggerEvent( eventTypes[ n ], n + 1, car );
				}
			}
			
			// Later segments are scanned from offset 0; the scan ends at the end of segmentOrder
			// without wrapping.
			cursor++;
			intoSegment = 0;
			remainingTravel -= segLength;
			if ( cursor == numSegments )
				break;
			segType = segmentOrder[ cursor ];
			segLength = segmentLengths[ segType ];
		}
	}
	
	/**
	 * With countOnly set it only counts spawn places; without it, new 7-int entries are written from
	 * index count on, so records must hold room for the returned count.
	 */
	private final int expandObjects( int[] records, int count, boolean countOnly )
	{
		/* Finds the places between paired entries (7 ints each) where objects are to be spawned */
		int spawnCount = count;
		// Only the first count entries are tested, never the ones appended below.
		for ( int entryIndex = 0; entryIndex < count - 1; entryIndex++ )
		{
			int base = entryIndex * 7;
			int type = records[ base ];
			int paired = AssetLoader.getPairedType( type );
			int pairedType;
			// A paired type is stored 25 below its sprite index; an entry already of its own
			// paired type gets none.
			if ( paired > 0 && paired + 25 != type )
				pairedType = paired + 25;
			else
				pairedType = -1;
			
			if ( pairedType >= 0 )
			{
				int pairSegment = -1;
				int stepLen = sprites[ pairedType ].getStepLength( false );
				int segIdx = records[ base + 3 ];
				int pairOffset = 0;
				int startOffset = records[ base + 2 ];
				int entryLateral = records[ base + 1 ];
				// Pairs with the first later entry of that type on the same side, where the
				// product of the laterals is positive.
				for ( int laterIndex = entryIndex + 1; laterIndex < count; laterIndex++ )
				{
					int other = laterIndex * 7;
					if ( records[ other ] == pairedType && records[ other + 1 ] * entryLateral > 0 )
					{
						pairSegment = records[ other + 3 ];
						// Shifted left 13 to share units with stepLen; spawnPos / 8192 turns it
						// back.
						pairOffset = records[ other + 2 ] << 13;
						break;
					}
				}
				
				if ( pairSegment >= 0 )
				{
					int previousSpawn = -1;
					int segmentLength = segmentLengths[ segIdx ];
					// Steps from the entry's offset until the pair's segment and offset are
					// reached, moving to the next segment index when past its length.
					for ( int spawnPos = startOffset << 13; segIdx != pairSegment || spawnPos < pairOffset; spawnPos += stepLen )
					{
						if ( spawnPos > segmentLength )
						{
							segIdx++;
							spawnPos -= segmentLength;
							segmentLength = segmentLengths[ segIdx ];
						}
						
						/* Should we spawn it? */
						int segCurve = segmentCurves[ segIdx ];
						int lateralFixed = 40960 * entryLateral / 30;
						// Spawn when the curve is zero or lies beyond lateralFixed on the same side; entryLateral = 3
						// gives lateralFixed = 4096.
						if ( segCurve == 0 || segCurve < 0 && segCurve - lateralFixed < 0 || segCurve > 0 && segCurve - lateralFixed > 0 )
						{
							spawnCount++;
							if ( !countOnly )
							{
								// New entries go after the existing ones; index 4 links each spawn
								// to the previous spawn of its chain, -1 for the first.
								int newBase = (spawnCount - 1) * 7;
								records[ newBase + 2 ] = spawnPos / 8192;
								records[ newBase + 1 ] = entryLateral;
								records[ newBase + 3 ] = segIdx;
								records[ newBase ] = pairedType;
								records[ newBase + 4 ] = previousSpawn;
								previousSpawn = spawnCount - 1;
							}
						}
					}
				}
			}
		}
		
		return spawnCount;
	}
	
	/**
	 * Sums startPose with the rotated axisZ, axisX and axisY into endPose; on a sloped segment crossed by
	 * that move, apex gets the crossing point instead of endPose.
	 */
	private int simulateSegment( int section, int startPose[], int axisX[],
								int axisY[], int axisZ[], int endPose[],
								int sectionDistance,
								int curveSpan, int curveRadiusSq,
								int slopeSpan,
								long slopeRadiusSq,
								int apex[],
								boolean withFade )
	{
		// The step is forward travel along axisZ, the curve side offset along axisX and a rise
		// along axisY.
		int forwardTravel = forwardDistance( section, sectionDistance, curveSpan, false );
		int forwardStep[] = AssetLoader.newVector( 0, 0, 0 );
		AssetLoader.rotate( axisZ, forwardTravel, forwardStep );
		int sideTravel = curveSideOffset( section, forwardTravel, curveRadiusSq );
		int sideStep[] = AssetLoader.newVector( 0, 0, 0 );
		AssetLoader.rotate( axisX, sideTravel, sideStep );
		int alpha = 4096;
		int riseStep[] = AssetLoader.newVector( 0, 0, 0 );
		AssetLoader.rotate( axisY, 0, riseStep );
		
		//endPose = startPose + forwardStep + sideStep + riseStep
		AssetLoader.add( forwardStep, sideStep, endPose );
		AssetLoader.add( endPose, riseStep, endPose );
		AssetLoader.add( startPose, endPose, endPose );
		AssetLoader.releaseVector( forwardStep );
		AssetLoader.releaseVector( sideStep );
		AssetLoader.releaseVector( riseStep );
		
		if ( segmentCurves[ section ] != 0 )
		{
			// The arc centre lies segmentCurves units along axisX from the start pose, in x and z.
			int arcCenterZ = startPose[2] + AssetLoader.mul( axisX[2], segmentCurves[ section ] );
			int arcCenterX = startPose[0] + AssetLoader.mul( axisX[0], segmentCurves[ section ] );
			int arcRadius = Math.abs( segmentCurves[ section ] );
			
			// Stored in the field, so it outlives this call.
			arcStartAngle = AssetLoader.angleOf( AssetLoader.div( startPose[2] - arcCenterZ, arcRadius ), false );
			
			if ( withFade )
			{
				// Alpha becomes 0 past a difference of 6433 and its cos otherwise; without
				// withFade it stays 4096.
				int val = AssetLoader.angleDifference( sectionDistance, 25735, curveSpan );
				if ( val > 6433 )
					alpha = 0;
				else
					alpha = AssetLoader.cos( val );
			}
			
			// The apex is used when the arc centre's x lies between the start and end x.
			if ( ( startPose[0] >= arcCenterX && arcCenterX >= endPose[0] || startPose[0] <= arcCenterX && arcCenterX <= endPose[0] )
					&& ( startPose[2] >= arcCenterZ || arcCenterZ <= endPose[2] ) )
			{
				int apexAngle = Math.abs( 6433 - arcStartAngle );
				int apexShare = AssetLoader.div( segmentLengths[ section ], arcRadius );
				apex[2] = arcCenterZ + Math.abs( segmentCurves[ section ] );
				apex[0] = arcCenterX;
				int apexHeight = startPose[1];
				int endHeight = endPose[1];
				// The height moves from start toward end by apexAngle / apexShare; an apexShare of
				// 0 keeps the start height.
				if ( apexShare != 0 )
					apexHeight += (int) ( (long) ( endHeight - apexHeight ) * apexAngle / apexShare );
				apex[1] = apexHeight;
				return alpha;
			}
		}
		
		// No crossing: the apex is the end pose.
		AssetLoader.copy( endPose, apex );
		
		return alpha;
	}

}
