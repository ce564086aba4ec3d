package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class RaceMenuScreen extends BaseCanvas2 implements Runnable, PlayerListener
{

	private int[] m_values;

	/**
	 * Set after drawBlock has laid out its scroll window once.
	 */
	protected boolean m_init;
	
	AssetLoader iconSet;
	
	private AssetLoader smallFont;
	private char[] bannerText;
	private char[] bottomMarker;

	private int[] fieldPositions;

	private int cursor;


	// ========================================================================
	// WRAPPED TEXT
	// ========================================================================

	private final int drawItemRow(Graphics g, int x, int y, int maxWidth, int panelHeight, AssetLoader f_11px, AssetLoader f_11px_orange, AssetLoader f_14px)
	{
		int f14_p = f_14px.getHeight();
	
		int availHeight = panelHeight - 2 * f_11px_orange.getHeight();
		int lineH = f14_p + 1;
		int lineNum = panelHeight / lineH;
		int numLines = f_11px.getLineCount();
	
		boolean canScrollUp = false;
		boolean canScrollDown = false;
	
		int resultHeight;
		int clipY;
		int clipX;
		int clipH;
		if (numLines > lineNum)
		{
			// list is longer than what can be displayed. figure out where to display
		    resultHeight = (availHeight / lineH) * lineH;
		    int top = y + f_11px_orange.getHeight() + ((availHeight - resultHeight) / 2);
		    // Each scrollbar occupies eight ints in m_vScrollbar.
		    int scrollIdx = m_scrollbarIndex << 3;
		    clipY = top - 1;
		    clipX = top - m_vScrollbar[scrollIdx] * m_vScrollbar[scrollIdx + 3];
		    clipH = clipY + resultHeight + 2;
	
		    // top arrow
		    if (!canScrollUp())
		    	canScrollUp = true;
		    // bottom arrow
		    if (!canScrollDown())
		    	canScrollDown = true;
		} 
		else 
		{
			// list fits into the panel
		    resultHeight = numLines * lineH;
		    clipY = y - 1;
		    clipH = clipY + resultHeight + 2;
		    clipX = y;
		}
	
		// ************
		// DRAW
		// ************
		if (g != null)
		{
		    char[][][] lines = f_11px.getLines();
		    // draw items
		    rows:
		    for (int r = 0; r < lines.length; r++)
		    {
		        g.setColor(0xFFFFFF);
		
		        int lineX;
		        if (f_11px.getInfo()[1] == 14)
		        	lineX = x + getLayoutValue(6);
		        else
		        	lineX = x;
	
		        for (int c = 0; c < f_11px.getLines()[r].length; c++)
		        {
		        	// Only rows that start below the clip top are drawn. Rows scrolled above it
		        	// still advance clipX.
		        	if (clipX > clipY)
		        	{
		        		if ((f_11px.getInfo()[0] == 39 || f_11px.getInfo()[0] == 35 )&&( f_11px.getLineType(r) == 1 || f_11px.getLineType(r) == 4 || f_11px.getLineType(r) == 7 || f_11px.getLineType(r) == 13 || f_11px.getLineType(r) == 10))
		        		{
		        			smallFont.drawChars(g, f_11px.getLines()[r][c], (screenWidth-smallFont.charsWidth(f_11px.getLines()[r][c]))/2, clipX, 20);
		        		}
		        		else if ((f_11px.getInfo()[0] == 27)&&( f_11px.getLineType(r) == 1 || f_11px.getLineType(r) == 4 || f_11px.getLineType(r) == 7))
		        		{
		        			smallFont.drawChars(g, f_11px.getLines()[r][c], (screenWidth-smallFont.charsWidth(f_11px.getLines()[r][c]))/2, clipX, 20);
		        		}
		        		else
		        		{
		        			f_14px.drawChars(g, f_11px.getLines()[r][c], lineX + (f_14px.getHeight() / 2), clipX, 20);
		        		}
		        	}

		        	clipX += lineH;
		        	// Drawing stops once the next row would pass the bottom of the clip band.
		        	if ((clipX+lineH) > clipH)
		        		break rows;
		        }
		    }
	
		    g.setClip(0, 0, screenWidth, screenHeight);
	
		    // banners
		    if (canScrollUp)
		        f_11px_orange.drawChars(g, bannerText, (x + maxWidth) / 2, y, 17);
	
		    if (canScrollDown)
		        f_11px_orange.drawChars(g, bottomMarker, (x + maxWidth) / 2, y + panelHeight - f14_p, 17);
	
		    // The return is the used height when everything fits, and the full panel height
		    // otherwise.
		    return (numLines <= lineNum) ? resultHeight : panelHeight;
		} 
		else 
		{
			return numLines > lineNum ? panelHeight : resultHeight;
		}
	}

	/**
	 * Draws a wrapped message into a fixed area.
	 * Shows top and bottom arrows when the text overflows.
	 * 
	 * @param g Graphics
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param f_ele source of the lines to draw
	 * @param lineFrom first line to display
	 * @param lineTo line after the last one to display, negative for all
	 * @param recTitleBox optional box of the highlighted line
	 * @param f_11px font of the highlighted line and the arrows
	 * @param f_11px_orange font of the other lines
	 * @param boardDown
	 */
	private void drawWrappedText(Graphics g, int x, int y, int width, int height, AssetLoader f_ele, int lineFrom, int lineTo, int[] recTitleBox, AssetLoader f_11px, AssetLoader f_11px_orange, boolean boardDown)
	{
		boolean canScrollDown = false;
		boolean canScrollUp = false;
		int offset = 0;
		int bannerOffset;
	
		if (lineTo < 0)
		    lineTo = f_ele.getLines().length;
	
		int bannerHeight = f_11px.getHeight();
	
		int startLine = lineFrom;
		int endLine = lineTo;
		
		// This is a measuring pass with no Graphics, so nothing is drawn. res[1] - lineFrom is the
		// number of lines that fit.
		int[] res = layoutLines(null, x, y, width, height, lineFrom, lineTo, f_ele, recTitleBox, f_11px, f_11px_orange, 0);
	
		int full_height = res[0] - y;
		int maxLines = res[1] - lineFrom;
		// The visible area leaves one banner row at the top and one at the bottom.
		int visibleHeight = height - (f_11px.getHeight() << 1);
	
		if (lineTo-lineFrom > maxLines)
		{
		    canScrollDown = true;
		    canScrollUp = true;
	
		    int _showable_height = 0;
	
		    int line = lineFrom;
		    offset = y + f_11px.getHeight();
	
		    // find the first line that keeps the highlighted line visible
		    while (line < lineTo)
		    {
		        int[] _res = layoutLines(null, x, offset, width, visibleHeight, line, lineTo - lineFrom, f_ele, recTitleBox, f_11px, f_11px_orange, 0);
		        int centerDy = (_res[2] + _res[3]) / 2 - offset;
	
		        if (_res[5] != 0)
		        {
		        	endLine = _res[1];
		        	_showable_height = _res[0];
	
		            // The start line moves down until the highlighted line sits in the upper half
		            // of the visible area, or until the last line is reached.
		            if (centerDy >= (visibleHeight / 2))
		            {
		                if (_res[4] != 0)
		                {
		                    startLine = line;
		                    break;
		                }
	
		                startLine = line;
		            } 
		            else 
		            {
		                startLine = line;
		                break;
		            }
		        }
	
		        line++;
		    }
		    // _showable_height is an absolute bottom y, so its difference from offset is the block
		    // height. The block is centred in the visible area: a 100 px area holding an 80 px
		    // block shifts it down 10 px.
		    offset = offset + ((visibleHeight - (_showable_height - offset)) / 2);
		} 
		else 
		{
		    // Layouts 3 and 4 are top-aligned. All others are centred vertically in height.
		    if (f_ele.getInfo()[1] == 3)
		    	offset = y;
		    else if (f_ele.getInfo()[1] == 4)
		    	offset = y;
		    else
		        offset = y + ((height - full_height) / 2);
		}

		layoutLines(g, x, offset, width, height, startLine, endLine, f_ele, recTitleBox, f_11px, f_11px_orange, 0);
	
		g.setClip(0, 0, screenWidth, screenHeight);
		bannerOffset = screenWidth-bannerHeight;
	
		if (canScrollDown)
		    f_11px.drawChars(g, bannerText, bannerOffset, y, 17);
	
		if (canScrollUp)
		    f_11px.drawChars(g, bottomMarker, bannerOffset, y + height - bannerHeight, 17);
	}

	/**
	 * 
	 * @param g
	 * @param x
	 * @param y
	 * @param width
	 * @param height maximum height, negative for no limit
	 * @param startLineIndex
	 * @param endLineIndex
	 * @param f_ele source of the lines
	 * @param recTitleBox optional box of the highlighted line
	 * @param f_11px font of the highlighted line
	 * @param f_11px_orange font of the other lines
	 * @param skipMask lines whose bit is set are skipped
	 * @return int[6] of...[0] := bottom y of the last fitting line, [1] := line after the last fitting line, [2] := highlighted line top, [3] := highlighted line bottom, [4] := 1 if the last line was reached, [5] := 1 if the highlighted line fits
	 */
	private int[] layoutLines(Graphics g, int x, int y, int width, int height, int startLineIndex, int endLineIndex, AssetLoader f_ele, int[] recTitleBox, AssetLoader f_11px, AssetLoader f_11px_orange, int skipMask)
	{
		int[] res = new int[6];
		res[0] = y;
	
		char[][][] lines = f_ele.getLines();
		int pad = getSpacing(5);
		int lineWidth = width / 3;
		int lineY = y;
	
		// calculate lineWidth
		if (g != null)
		{
		    // When info[1] is 1, the width is taken over all lines, so the column does not change
		    // width as the visible range scrolls.
		    int from = (f_ele.getInfo()[1] == 1) ? 0 : startLineIndex;
		    int to = (f_ele.getInfo()[1] == 1) ? lines.length : endLineIndex;
	
		    for (; from < to; from++)
		    {
		        for (int s = 0; s < lines[from].length; s++)
		            lineWidth = Math.max(lineWidth, f_11px_orange.charsWidth(lines[from][s]));
		    }
	
		    lineWidth += pad << 1;
		}

		int lineIdx = startLineIndex;
		while (lineIdx < endLineIndex)
		{
			char[][] line = lines[lineIdx];
	
	        // convert lowercase to uppercase
	        for (int m = 0; m < line.length; m++)
	        {
	            for (int c = 0; c < line[m].length; c++)
	                line[m][c] = Character.toUpperCase(line[m][c]);
	        }
	
	        int newY;
	        // skip lines whose bit is set in the mask
	        if ((skipMask & (1 << lineIdx)) == 0)
	        {
	        	// Graphics anchors: 17 is HCENTER|TOP and 24 is RIGHT|TOP, so with a title box
	        	// drawX is the right edge of the text.
	        	int anchor = (recTitleBox == null) ? 17 : 24;
	        	boolean boldLine;
	        	if (f_ele.getInfo()[1] == 3)
	        		boldLine = (lineIdx == 1);
	        	else if (f_ele.getInfo()[1] == 4)
	        		boldLine = (lineIdx == 3);
	        	else
	        		boldLine = (f_ele.getInfo()[2] == lineIdx);

	        	if (boldLine)
			        res[2] = lineY;
	
	        	int sizeIdx = 25;
	        	if (screenWidth <= 176)
	        		sizeIdx = 7;
	        	int boldIndent = (recTitleBox != null) ? recTitleBox[5] : getLayoutValue(sizeIdx);

	            AssetLoader gr = iconSet;
	            
	            int maxWidthLeft = screenWidth - lineWidth;
	            int recNewW = boldLine ? boldIndent : 0;
	            int texRightWidth = gr.getFrameRect(13, right_panel_pos)[3];
	            int xTempRight = maxWidthLeft - recNewW;

	            int iconWidthLeft;
	            if (f_ele.getInfo()[0] == 4)
	            {
	            	iconWidthLeft = gr.getFrameRect(17, null)[2];
	            	 
	                if (g!=null)
	                {
	 	                int iconIdx = f_ele.getLineType(lineIdx);
	 	                if (iconIdx == 0)
	 	                	iconIdx = 2;

	 	                int star_n = 17;
	 	                if (boldLine)
	 	                	star_n++;
	 	                
	 	                gr.drawFrame(g, star_n, -1, xTempRight - iconWidthLeft, lineY);
	 	                gr.drawFrame(g, 20 + iconIdx - 1, -1, xTempRight - iconWidthLeft, lineY);
	                }
	            } 
	            else 
	            {
	            	iconWidthLeft = gr.getFrameRect(11, null)[2];
	            	
	                if (g!=null)
	                {
	                    int starpos = 11;
	                    if (boldLine)
	                        starpos++;

	                    gr.drawFrame(g, starpos, -1, xTempRight - iconWidthLeft, lineY);
	                }
	            }
	            
	    		// fill the rest of the row with panel tiles
	            if (g!=null)
	            {
	            	int xTemp = xTempRight;
	            	int step = right_panel_pos[2];
		            // The do-while draws at least one tile even when xTempRight is already past
		            // the screen edge.
		            do
		            {
		            	int iconIndex = (boldLine) ? 14 : 13;

		            	gr.drawFrame(g, iconIndex, -1, xTemp, lineY);

		                xTemp += step;
		    		} while (xTemp < screenWidth);
	            }
	
	            // draw text line
	            int drawX = (recTitleBox != null) ? (xTempRight + pad + (boldLine ? boldIndent / 2 : 0) + (lineWidth - pad - pad)) : ((x + width) / 2);

	            // This centres the sub-lines vertically within one tile row. With a 30 px tile and
	            // two 11 px sub-lines, the text starts 4 px below lineY.
	            int textY = lineY + (texRightWidth - line.length * f_11px_orange.getHeight()) / 2;
	            
	            for (int j = 0; j < line.length; j++)
	            {
	                if (boldLine) 
	        	    {
	                	if (g!=null)
	                		f_11px.drawChars(g, line[j], drawX, textY, anchor);
	        		
	        			if (recTitleBox != null)
	        			{
	        				int wa = f_11px.charsWidth(line[j]);
	        				recTitleBox[4] = Math.max(recTitleBox[4], wa);
	        			}
	        		
	        			textY += f_11px.getHeight();
	        	    }
	                else 
	                {
	                	if (g!=null)
	                		f_11px_orange.drawChars(g, line[j], drawX, textY, anchor);
	                	textY += f_11px_orange.getHeight();
	                }
	            }
	
	            // Rows advance by the tile height, not by the text height. The highlighted row
	            // also adds recTitleBox[1] below it.
	            newY = lineY + texRightWidth;
		    	if (boldLine)
		        {
		        	res[3] = newY;
	
		            if (recTitleBox != null)
		            {
		            	recTitleBox[2] = lineY + recTitleBox[0];
		            	recTitleBox[3] = newY;
		            	newY += recTitleBox[1];
		            }
		        }
		        // stop when the line does not fit
		        if (height >= 0 && newY > (y + height))
		            break;
	
		        res[0] = newY;
		        res[1] = lineIdx + 1;
		        
		        // A 1 px gap follows every row except the last one in the range.
		        if (lineIdx + 1 != endLineIndex)
		            newY += 1;

		        if (boldLine)
		        	res[5] = 1;
	        }
	        else
	        {
	        	// Skipped lines take no vertical space.
	        	newY = lineY;
	        }
	        lineIdx++;
	        lineY = newY;
	    }
	
	    // This is set only when the loop ran to the end without a break and endLineIndex equals
	    // the total line count.
	    if (lineIdx == lines.length)
	        res[4] = 1;
	
	    return res;
	}

	/**
	 * 
	 * @param text
	 * @param lines
	 * @param pos
	 * @param sizew
	 * @param panel
	 * @param f_11px
	 * @param orange
	 * @return lines split
	 */
	public final char[][] wrapToWidth(char[] text, char[][] lines, int pos, int sizew, int panel, AssetLoader f_11px, boolean orange)
	{
		char[][] res;
		int italicIndent = 0;
		int maxwidth = 0;
	
	    // This indent must match the one layoutLines gives the highlighted line, which uses layout
	    // value 7 on screens up to 176 px wide and 25 otherwise.
	    if (orange)
	    	italicIndent = ((screenWidth <= 176) ? getLayoutValue(7) : getLayoutValue(25));
	    
		// pos 11 and 17 with panel 0 wrap to the panel width minus one icon plus 4 px on each
		// side, doubled. A 10 px icon leaves 28 px less.
		if ((pos != 11 && pos != 17) || panel != 0)
		{
		    if (orange && (pos == 1 || pos == 11))
		    {
		        // Only the rectangle matters here; m_vRectangle[2] after this call is taken as the
		        // available width.
		        paintScreen(null, null, m_vRectangle, false, false);

		        // leave room for the icon
		        int padding = getSpacing(5);
		        int lockWidth = 0;
		        AssetLoader gr = iconSet;
		        
		        lockWidth = gr.getFrameRect((sizew != 4) ? 15 : 17, null)[2];

		        maxwidth = m_vRectangle[2] - lockWidth - padding - italicIndent;
		        res = BaseCanvas.wrapText(f_11px, text, maxwidth, lines);

		    } else if (sizew == 4 || sizew == 18 || (sizew == 19) || (sizew == 22) || (sizew == 21))
		    {
		        paintScreen(null, null, m_vRectangle, sizew == 4, sizew == 4);
		        maxwidth = m_vRectangle[2] - italicIndent - 1;
		        res = BaseCanvas.wrapText(f_11px, text, maxwidth, lines);

		    } 
		    else if((sizew == 24) || (sizew == 25) || (sizew == 26))
		    {
		    	// The width limit is disabled for these sizes.
		    	maxwidth = Integer.MAX_VALUE;
		    	res = BaseCanvas.wrapText(f_11px, text, maxwidth, lines);
		    }
		    else 
		        {
			        switch (pos)
			        {
			            case 1:
			            {
			                paintScreen(null, null, m_vRectangle, true, false);
			                maxwidth = m_vRectangle[2] - italicIndent - 1;
			                res = BaseCanvas.wrapText(f_11px, text, maxwidth, lines);
			                break;
			            }
			            case 2:
			            case 9:
			            case 15:
			            case 17:
			            {
			                paintScreen(null, null, m_vRectangle, true, false);
			                maxwidth = m_vRectangle[2];
			                res = BaseCanvas.wrapText(f_11px, text, maxwidth, lines);
			                break;
			            }
				        case 13:
				        {
				            // comma separated list of five entries
				            char[][] acc = new char[5][];
				            String str = new String(text);
				            int start = 0;
	
				            for (int i = 0; i < 5; i++)
				            {
				                int found = str.indexOf(',', start);
	
				                if (found >= 0 )
				                    acc[i] = str.substring(start, found).toCharArray();
				                else
				                    acc[i] = str.substring(start).toCharArray();
	
				                start = found + 1;
				            }
	
				        	return acc;
				        }
			            case 14:
			            {
			            	paintScreen(null, null, m_vRectangle, true, false);
			            	maxwidth = m_vRectangle[2] - 2 * getLayoutValue(6);
			            	res = BaseCanvas.wrapText(f_11px, text, maxwidth, lines);
			            	break;
			            }
			            default:
			            {
			                maxwidth = screenWidth - (f_11px.getHeight() << 1);
			                res = BaseCanvas.wrapText(f_11px, text, maxwidth, lines);
			                break;
			            }
			        }
	
		        }
		} 
		else
		{
		    paintScreen(null, null, m_vRectangle, false, false);

		    int lockW = 0;
		    int pad = 4;
		    AssetLoader gr = iconSet;
		    lockW = gr.getFrameRect(11, null)[2];

		    lockW =	(lockW + pad) << 1;
		    
		    int columnW = m_vRectangle[2] - lockW;
		    res = BaseCanvas.wrapText(f_11px, text, columnW, lines);
		}
		
		return res;
	}

	/**
	 * 
	 * @param g
	 * @param page
	 * @param nPages
	 * @param offset
	 */
	private void drawPageIndicators(Graphics g, int page, int nPages, int offset)
	{
		
	// Page dots are drawn only on screens taller than 160 px.
	if (screenHeight > 160)
	{
		AssetLoader gr = iconSet;
		int sWidth = gr.getFrameRect(29, null)[2];
		int gap = sWidth >> 1;
		int windowSize = screenWidth - (fieldPositions[0] << 1) / (sWidth + gap);
		int pageIndex = 1;

		// pageIndex ends as ceil(nPages / windowSize), the number of pages per dot. For example,
		// with 10 pages and a window of 4, pageIndex is 3, 1 + 9 / 3 = 4 dots are shown, and page
		// 7 lights dot 2.
		for (int rest = nPages - windowSize; rest > 0; rest -= windowSize)
			pageIndex++;

		if (pageIndex != 1)
		{
		    nPages = 1 + (nPages - 1) / pageIndex;
		    page /= pageIndex;
		}

		// The shift binds after the subtraction, so this centres the row. For example, with width
		// 176 and four 8 px dots with 4 px gaps, (176 - 44) >> 1 = 66.
		int xCursor = screenWidth - ((nPages * sWidth) + ((nPages - 1) * gap)) >> 1;

		for (int i = 0; i < nPages; i++)
		{
			if (i != page)
			    gr.drawFrame(g, 29, -1, xCursor, offset);
			else
				gr.drawFrame(g, 28, -1, xCursor, offset);
			xCursor += sWidth + gap;
		}
	}
	}

	private final void drawBlock(Graphics g, char[][] lines, int[] rect)
	{
	    int lineHeight = smallFont.getHeight() + 1;
	    int height = lines.length * lineHeight;
	    int width = measureText(smallFont);
	    
	    int btnHeight = smallFont.getHeight();
	    
	    int arrowsX = AssetLoader.centerX(rect) - (width/2);
	    int bannerY = rect[1];
	    int linesHeight = rect[3];
	    int xoff = bannerY;
	    int yoff = rect[1] + linesHeight - btnHeight-1;
	    
		// The scroll window is laid out only on the first draw. m_init has to be cleared for new
		// content.
		if (!m_init)
		{
		    layoutWindow(rect[3]-btnHeight*2, lines.length, lineHeight, 0, false );
		    m_init = true;
		}

		// if fits on panel, simply draw
		if (height <= rect[3])
		{
		    drawText(g, smallFont, lines, 0, rect[1], screenWidth, 0, lines.length, true, false);
		} 
		else 
		{
			// needs scrolling
			int nMaxLines = (rect[3]-btnHeight*2) / lineHeight;
			// This measuring pass with no Graphics gives the block height, so the real draw can be
			// centred in rect.
			height = drawText(null, smallFont, lines, rect[0], 0, rect[2], getFirstVisibleLine(), nMaxLines, true, false);
			xoff = rect[1] + (rect[3] - height)/2;
			drawText(g, smallFont, lines, rect[0], xoff, rect[2], getFirstVisibleLine(), nMaxLines, true, false);

			if (!canScrollUp())
				smallFont.drawChars(g, bannerText, arrowsX, bannerY, 20);

			if (!canScrollDown())
				smallFont.drawChars(g, bottomMarker, arrowsX, yoff, 20);
		}
	}
	
	protected final int drawLines(Graphics g, AssetLoader font, char[][] lines, int x, int y, int width, int startLine, int maxLines, boolean centered, boolean highlight, int margin, boolean smallLines)
	{
		int count = 0;
	    int endLine = lines.length;
	    int dy = y;

	    int i = startLine;
	    // the start line is always processed, the limit is checked afterwards
	    while (i < lines.length)
	    {
	    	int dx = centered ? (x + ((width - font.charsWidth(lines[i])) >> 1)) : x;
	    	if (g!=null)
	    	{
	    		g.setColor(0x000000);
	    		if (lines[i].length > 0)
	    		{
	    			if (highlight)
	    			{
	    				int heightMul = 1;
	    				// When another line follows, the highlight bar covers two line heights, so
	    				// the gap below is filled too.
	    				if ((i < endLine - 1) && (count < maxLines - 1))
	    					heightMul = 2;
	    				g.fillRect(0, dy, screenWidth, font.getHeight()*heightMul);
	    			}
	    		}
	    		font.drawChars(g, lines[i], dx, dy, 20);
	    	}
		    // With smallLines, every line after the first moves up by a third of the font height.
		    // For example, a 12 px font with margin 2 advances 14 px after the first line and 10
		    // px after later lines.
		    dy += ((smallLines && (i!=startLine)) ? ((font.getHeight() + margin) - (font.getHeight() / 3)) : (font.getHeight() + margin));
		    count++;
		    i++;
		    if ((i >= endLine) || (count >= maxLines))
		    	break;
		}

		// The return is the y just below the last drawn line.
		return dy;
	}

	private final int drawTable(Graphics g, String[] values, int width, int height, int selectedRow, int x, int y, int scale, AssetLoader[] fonts, int[] fontAnchors, short[] percents)
	{
	    int maxFontHeight = 0;

	    //get the max height from the font, so we can draw the cursor
	    for(int i = 0; i < fonts.length ; i++)
	    {
	    	maxFontHeight= Math.max(fonts[i].getHeight(), maxFontHeight);
	    }
	    
		// On 128x160 screens the whole table starts 6 px higher.
		if ((screenWidth==128) && (screenHeight ==160)) 
			y = y - 6;

		// draw top line
		if (g!=null)
		{
			g.setColor(0xE5E5E5);
			g.drawLine(0, y, screenWidth, y);
		}

		y++;
		// six values per row
	    for (int j = 0; j * 6 < values.length; j++)
	    {
	    	if (g!=null)
	    	{
	    		// draw background
			    if (j == selectedRow)
				{
					// selected row
					g.setColor(0xE20D48);
					g.fillRect(0, y, screenWidth, maxFontHeight);
				} 
				else if (j == (values.length-1) / 6)
				{
					g.setColor(0xFF1A1A1A);
					g.fillRect(0, y, screenWidth, maxFontHeight);
				}
				else if (j == values.length / 6 - 1)
				{
					g.setColor(0x009900);
					g.fillRect(0, y, screenWidth, maxFontHeight);
				}

		    	for (int i = 0; i < 6; i++)
		    	{
			    	int xCell = (percents[i] * scale) / 100;
				    int wCell = (percents[i + 1] * scale) / 100;
	
		    		int alignment = fontAnchors[i];
		    		// RIGHT (8) places text at the cell's right edge and HCENTER (1) at its
		    		// middle. Anything else uses the left edge.
		    		if ((alignment & 8) != 0)
		    		    xCell = wCell;
		    		else if ((alignment & 1) != 0)
		    		    xCell = (xCell + wCell) / 2;
	
		    		// column 4 is converted but not drawn
		    		if (i == 4)
		    		{
			    		char[] ob = new char[values[j * 6 + i].length() +1];
			    		for (int a = 0; a < values[j * 6 + i].length(); a++)
			    			ob[a] = values[j * 6 + i].charAt(a);
		    		}
		    		else 
		    		{
		    			fonts[i].drawString(g, values[j * 6 + i], xCell + x, y, fontAnchors[i]);
		    		}
		    	}
	    	}
		
			y += maxFontHeight;

			// draw bottom line
			if (g!=null)
			{
				g.setColor(0xE5E5E5);
				g.drawLine(0, y, screenWidth, y);
			}

			y++;
	    }
	    
	    // The return is the y after the last separator line. Each row is the tallest font's height
	    // plus a 1 px line.
	    return y;
	}
}
