/*
 * Lays out and draws menu screens on a MIDP Graphics. It covers scrolling text columns with up and
 * down hint glyphs, an icon panel, and a titled page with blinking side arrows and a page counter.
 * drawItemColumn, drawItemPanel and drawOptionRow also work as measuring passes: given a null
 * Graphics they compute the same geometry and return sizes without painting. drawItemPanel
 * measures through drawOptionRow with null until the sizes settle, then calls it again to draw.
 * drawOptionRow stores title, list and description positions in slots 4 to 9 of the layout array
 * and hands the description to drawWrappedText.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameMenu extends BaseScreen implements Runnable, PlayerListener
{
    private int rowCount;
    private int leaderGap;
    private int[] history;
    /**
     * Font for centred headings, list entries and the panel caption.
     */
    private BitmapFont textFont;
    /**
     * Font for the page counter; it also serves as the label font for the description's scroll
     * hints.
     */
    private BitmapFont counterFont;
    /**
     * Title font; twice its line height minus a quarter of it gives the title band height.
     */
    private BitmapFont defaultStyle;
    /**
     * Glyphs drawn as the scroll-up and scroll-down hints when content overflows.
     */
    private char[] scrollUpHint;
    private char[] scrollDownHint;
    /**
     * When positive, the right arrow uses icon 4 instead of icon 6.
     */
    private int rightArrowTimer;
    /**
     * Lower edge used to vertically centre the caption block under the panel icon.
     */
    private int bottomY;
    /**
     * Icon set for the side arrows; its icon 8 height is the lower limit when the panel header is
     * grown.
     */
    BitmapFont iconSet;
    /**
     * Page shown in the counter for items whose attributes[0] is 24.
     */
    int achievementIndex;
    /**
     * The value -21555 hides both side arrows and makes icon 15 set the arrow width instead of
     * icon 11; when positive, the left arrow uses icon 5 instead of icon 7.
     */
    int leftArrowTimer;

    /**
     * Draws lines firstI to lastI of item, with a negative lastI meaning all lines. It first
     * measures with a null Graphics. If the lines fit, attributes[1] of 3 or 4 anchors the block
     * at y; any other value centres it, so h=100 and a 60-pixel block start at y+20. If they don't
     * fit, a window is chosen inside the area left between the two hint rows. The window is then
     * drawn centred and both hints are shown.
     */
    private void drawWrappedText(Graphics g, int x, int y, int w, int h, BitmapFont item, int firstI, int lastI,
            int[] margins, BitmapFont labelFont, BitmapFont bodyFont, boolean headerOffset)
    {
        if (lastI < 0)
        {
            lastI = item.getLines().length;
        }
        int lineCnt = lastI - firstI;
        boolean scrollNeeded = false;
        int scrollSpace = labelFont.getLineHeight();
        // see if the whole thing will fit into the space
        int[] result = drawOptionRows(null, x, y, w, h, firstI, lastI, item, margins, labelFont, bodyFont, 0);
        // result[0] is the bottom y reached and result[1] is the first line index that no longer
        // fit, so fitCount lines fit from firstI.
        int needHeight = result[0] - y;
        int fitCount = result[1] - firstI;
        int innerH = h - 2 * labelFont.getLineHeight();
        boolean bottomOverflow = false;
        int drawY;
        if (lineCnt > fitCount)
        {
            // it doesn't fit: find the window of lines around the selection and center it between the hints
            int newLast = lastI;
            int bottom = 0;
            int innerY = y + labelFont.getLineHeight();
            // Each start line is measured in turn, and only starts that report rows[5] count. The
            // search stops at the first such start whose rows[2]..rows[3] midpoint lies above the
            // middle of the inner area, or that reports rows[4]. Otherwise the last counted start
            // is kept, along with its end line and bottom.
            for (int i = firstI; i < lastI; i++)
            {
                int[] rows = drawOptionRows(null, x, innerY, w, innerH, i, lineCnt, item, margins, labelFont, bodyFont, 0);
                int mid = (rows[2] + rows[3]) / 2 - innerY;
                if (rows[5] != 0)
                {
                    newLast = rows[1];
                    bottom = rows[0];
                    if (mid < innerH / 2)
                    {
                        firstI = i;
                        break;
                    }
                    if (rows[4] != 0)
                    {
                        firstI = i;
                        break;
                    }
                    firstI = i;
                }
            }
            lastI = newLast;
            bottomOverflow = true;
            // Centres the chosen window: with innerH 80 and a 70-pixel window the lines start 5
            // pixels below innerY.
            drawY = innerY + (innerH - (bottom - innerY)) / 2;
            scrollNeeded = true;
        }
        else if (item.getAttributes()[1] != 3)
        {
            if (item.getAttributes()[1] != 4)
            {
                drawY = y + (h - needHeight) / 2;
            }
            else
            {
                drawY = y;
            }
        }
        else
        {
            drawY = y;
        }
        drawOptionRows(g, x, drawY, w, h, firstI, lastI, item, margins, labelFont, bodyFont, 0);
        // drawOptionRows may leave a narrower clip, so the full screen clip is restored before the
        // hints are drawn at the right edge.
        g.setClip(0, 0, this.width, this.height);
        // draw the user hints
        int hintX = this.width - scrollSpace;
        if (scrollNeeded)
        {
            labelFont.drawText(g, this.scrollUpHint, hintX, y, 17);
        }

        if (bottomOverflow)
        {
            labelFont.drawText(g, this.scrollDownHint, hintX, y + h - scrollSpace, 17);
        }
    }

    /**
     * Draws every line of item in rows of line height plus one pixel and returns the height used.
     * The result is h when the lines overflow and the block height otherwise, and a null Graphics
     * yields the same value without drawing. Overflowing content is scrolled by the current layout
     * entry and shows hints where isAtStart or isAtEnd is false.
     */
    private final int drawItemColumn(Graphics g, int x, int y, int w, int h, BitmapFont item, BitmapFont labelFont, BitmapFont bodyFont)
    {
        int lineH = bodyFont.getLineHeight();
        int innerH = h - 2 * labelFont.getLineHeight();
        boolean scrollUpNeeded = false;
        int rowPitch = lineH + 1;
        int fitRows = h / rowPitch;
        boolean scrollDownNeeded = false;
        int lineCount = item.getLineCount();
        int blockH;
        int ty;
        int viewTop;
        int viewBottom;
        if (lineCount > fitRows)
        {
            // Example: body line height 10 gives a pitch of 11, and h=100 fits 9 rows. With a
            // 12-pixel label font, innerH is 76 and the block is 66 pixels. The block is then
            // centred 5 pixels into the inner area, starting at y+17.
            blockH = innerH / rowPitch * rowPitch;
            int top = y + labelFont.getLineHeight() + (innerH - blockH) / 2;
            // scroll by the current offset of the layout entry
            int base = this.layoutIndex << 3;
            ty = top - this.layoutTable[base] * this.layoutTable[base + 3];
            // The view bounds sit one pixel outside the block, so a row starting exactly at the
            // top is still drawn.
            viewTop = top - 1;
            viewBottom = viewTop + blockH + 2;
            if (!this.isAtStart())
            {
                scrollUpNeeded = true;
            }

            if (!this.isAtEnd())
            {
                scrollDownNeeded = true;
            }
        }
        else
        {
            viewTop = y - 1;
            blockH = lineCount * rowPitch;
            viewBottom = viewTop + blockH + 2;
            ty = y;
        }
        if (g != null)
        {
            char[][][] lines = item.getLines();
            drawing:
            for (int j = 0; j < lines.length; j++)
            {
                g.setColor(0xFFFFFF);
                int tx;
                // Lines of items with attributes[1] equal to 14 are indented by a further scaled 6
                // pixels.
                if (item.getAttributes()[1] == 14)
                {
                    tx = x + this.scaleX(6);
                }
                else
                {
                    tx = x;
                }

                for (int k = 0; k < item.getLines()[j].length; k++)
                {
                    // Rows above the view are skipped but still advance ty, which is how the
                    // scroll offset hides earlier lines.
                    if (ty > viewTop)
                    {
                        // For items with attributes[0] of 35 or 39 and line kinds 1, 4, 7, 10 or
                        // 13, or attributes[0] of 27 and kinds 1, 4 or 7, the line is centred
                        // across the screen in textFont. Every other line uses bodyFont, indented
                        // half a line height.
                        if ((item.getAttributes()[0] != 39 && item.getAttributes()[0] != 35
                                || item.getLineKind(j) != 1 && item.getLineKind(j) != 4 && item.getLineKind(j) != 7
                                && item.getLineKind(j) != 13 && item.getLineKind(j) != 10)
                                && (item.getAttributes()[0] != 27
                                || item.getLineKind(j) != 1 && item.getLineKind(j) != 4 && item.getLineKind(j) != 7))
                        {
                            bodyFont.drawText(g, item.getLines()[j][k], tx + bodyFont.getLineHeight() / 2, ty, 20);
                        }
                        else
                        {
                            this.textFont.drawText(g, item.getLines()[j][k],
                                    (this.width - this.textFont.measureText(item.getLines()[j][k])) / 2, ty, 20);
                        }
                    }

                    ty += rowPitch;
                    // see if we're at the end
                    if (ty + rowPitch > viewBottom)
                    {
                        break drawing;
                    }
                }
            }

            g.setClip(0, 0, this.width, this.height);
            if (scrollUpNeeded)
            {
                labelFont.drawText(g, this.scrollUpHint, (x + w) / 2, y, 17);
            }

            if (scrollDownNeeded)
            {
                labelFont.drawText(g, this.scrollDownHint, (x + w) / 2, y + h - lineH, 17);
            }

            if (lineCount > fitRows)
            {
                return h;
            }

            return blockH;
        }

        if (lineCount <= fitRows)
        {
            return blockH;
        }

        return h;
    }

    /**
     * Sizes and draws an icon panel above a title section drawn by drawOptionRow. A non-negative
     * mode grows the header toward the icon-8 limit. A negative mode shrinks the header height
     * from the screen height until drawOptionRow fits. With a Graphics, mode -1 skips the title
     * section, mode -2 draws only that section, and other modes draw both, all returning rowsH.
     * Without a Graphics it returns rowsH, plus the panel height when mode is negative.
     */
    private final int drawItemPanel(Graphics g, BitmapFont item, int detailH, int[] margins, int firstI, int lastI, boolean headerOffset, int mode)
    {
        BitmapFont icons = this.itemFont;
        icons.measureIcon(21, this.metrics);
        int leftH = this.metrics[3];
        int leftW = this.metrics[2];
        icons.measureIcon(0 + this.iconBase, this.metrics);
        int rightH = this.metrics[3];
        int rightW = this.metrics[2];
        int[] arr = new int[4];
        int maxValueW = 0;
        // Widest of icons 0 to 17; it offsets the background icon and, on compact screens,
        // reserves a side column.
        for (int i = 0; i <= 17; i++)
        {
            maxValueW = Math.max(this.itemFont.measureIcon(i, arr)[2], maxValueW);
        }

        int pad = this.scaleY(11);
        int textPad = this.scaleY(5);
        int lineH = this.textFont.getLineHeight();
        int iconH;
        if (mode < 0)
        {
            iconH = rightH;
        }
        else
        {
            iconH = leftH;
        }
        int h = iconH + (pad << 1);
        int extra;
        if (item.getAttributes()[0] != 18 && item.getAttributes()[0] != 19)
        {
            extra = this.scaleY(2);
        }
        else
        {
            // Items with attributes[0] of 18 or 19 also reserve room for a caption and the lines
            // in getLines()[3].
            extra = textPad + lineH * (1 + item.getLines()[3].length);
        }
        int panelH = h + extra;
        if (mode >= 0)
        {
            panelH = Math.max(panelH, rightH);
        }

        int descentY = this.iconSet.measureIcon(8, null)[3];
        int count = lastI - firstI;
        int headerH;
        int rowsH;
        int usedHeaderH;
        if (mode > -1)
        {
            headerH = 0;
            rowsH = 0;
            int pass = 0;
            // grow the header until the rows reach the bottom area, at most twice
            while (true)
            {
                usedHeaderH = headerH;
                headerH = panelH;
                if (pass >= 2)
                {
                    break;
                }
                rowsH = this.drawOptionRow(null, item, headerH, firstI, count, 0, 0, 0, detailH, item.getLines()[0], margins, headerOffset);
                if (rowsH + headerH >= descentY - 8)
                {
                    usedHeaderH = headerH;
                    break;
                }
                panelH = descentY - 8 - rowsH;
                pass++;
            }
        }
        else
        {
            usedHeaderH = this.height;
            // drawOptionRow returns -1 when content overflows by more than 25 pixels, so the trial
            // header height drops by one text line until it fits.
            do
            {
                rowsH = this.drawOptionRow(null, item, usedHeaderH, firstI, count, 0, 0, 0, detailH, item.getLines()[0], margins, headerOffset);
                usedHeaderH -= lineH;
            }
            while (rowsH < 0);
            headerH = panelH;
        }

        if (g != null)
        {
            if (mode != -1)
            {
                this.drawOptionRow(g, item, usedHeaderH, firstI, count, 0, 0, 0, detailH, item.getLines()[0], margins, headerOffset);
                if (mode == -2)
                {
                    return rowsH;
                }
            }

            // draw the background
            int x = this.scaleX(8);
            int gap;
            // Gap between the rows and the background icon: scaled 10 on wide tall screens, 8 on
            // narrower tall screens, and 3 below 240 pixels of height.
            if (this.height >= 240)
            {
                int step;
                if (this.width > 300)
                {
                    step = 10;
                }
                else
                {
                    step = 8;
                }
                gap = this.scaleY(step);
            }
            else
            {
                gap = this.scaleY(3);
            }
            int bgY = rowsH + gap;
            int bgX = x + (maxValueW - rightW) / 2;
            if (mode >= 0)
            {
                // For non-negative modes the background icon is clipped at the list top that
                // drawOptionRow stored in margins[8].
                g.setClip(0, 0, this.width, margins[8]);
            }

            // On screen types 18 and 19 at heights of 756 or more, the background icon is drawn
            // 100 pixels higher.
            if (this.screenType != 18 && this.screenType != 19 || this.height < 756)
            {
                icons.drawIcon(g, 0 + this.iconBase, -1, bgX, bgY);
            }
            else
            {
                icons.drawIcon(g, 0 + this.iconBase, -1, bgX, bgY - 100);
            }

            if (mode >= 0)
            {
                g.setClip(0, 0, this.width, this.height);
            }
            int signalW = 0;
            int signalH = 0;
            // Icons 30 to 49 share one column whose width and height are the largest among them,
            // so any signal icon lines up.
            for (int i = 30; i < 50; i++)
            {
                icons.measureIcon(i, this.metrics);
                signalH = Math.max(signalH, this.metrics[3]);
                signalW = Math.max(signalW, this.metrics[2]);
            }

            int arrowIcon = 51 + this.iconBase;
            icons.measureIcon(51, this.metrics);
            int arrowW = this.metrics[2];
            int screenW = this.width;
            int sideW;
            if (this.height < BitmapFont.compactHeight)
            {
                sideW = maxValueW;
            }
            else
            {
                sideW = 0;
            }
            // Splits the width left after the icons into four equal gaps. The three icons then sit
            // one gap apart, starting one gap in from x plus any side column.
            int spacing = (screenW - sideW - x - leftW - signalW - arrowW) / 4;
            if (this.height >= BitmapFont.compactHeight)
            {
                maxValueW = 0;
            }
            int iconX = maxValueW + x + spacing;
            int iconY;
            if (mode <= -1)
            {
                // Negative modes centre the icon row on the background icon; other modes centre it
                // in the header band below the rows.
                iconY = bgY + (rightH - leftH) / 2;
            }
            else
            {
                iconY = rowsH + (headerH - leftH) / 2;
            }
            icons.drawIcon(g, 21 + GameCanvas.iconId(this.iconBase, 5), -1, iconX, iconY);
            icons.drawIcon(g, arrowIcon, -1, iconX + leftW + (spacing << 1) + signalW, iconY + (leftH - this.metrics[3]) / 2);
            int signalIcon = 30 + this.iconBase;
            icons.measureIcon(signalIcon, this.metrics);
            icons.drawIcon(g, signalIcon, -1, iconX + leftW + spacing + (signalW - this.metrics[2]) / 2,
                    iconY + (leftH - this.metrics[3]) / 2);
            if (item.getAttributes()[0] == 18 || item.getAttributes()[0] == 19)
            {
                // caption and its lines, centered between the panel and the bottom
                int textH = lineH * (1 + item.getLines()[3].length);
                // Centres the caption block between the background icon's bottom and bottomY.
                // Example: bgY 100, rightH 40, bottomY 240 and a 60-pixel block give textY 140.
                int textY = bgY + rightH + (this.bottomY - bgY - rightH - textH) / 2;
                int lineY = textY + lineH;
                int textX = x / 2;
                this.textFont.drawText(g, item.getLines()[4][0], textX, textY, 20);
                int k = 0;
                while (k < item.getLines()[3].length)
                {
                    this.textFont.drawText(g, item.getLines()[3][k], textX, lineY, 20);
                    k++;
                    lineY += lineH;
                }
            }
            return rowsH;
        }

        if (mode > -1)
        {
            headerH = 0;
        }
        return rowsH + headerH;
    }

    /**
     * Lays out a title band, an optional header, a list of count entries from first and an
     * optional description, all within the bounds returned by renderScreen. It writes the title
     * rectangle to layout[4..7], the list top to layout[8] and the description top to layout[9].
     * With a Graphics it also draws these parts, the blinking arrows and a page counter. It
     * returns the header top, or -1 when the content overflows by more than 25 pixels.
     */
    private int drawOptionRow(Graphics g, BitmapFont item, int headerH, int first, int count, int descFirst, int descCount,
            int entriesH, int detailH, char[][] title, int[] layout, boolean headerOffset)
    {
        BitmapFont icons = this.iconSet;
        int[] bounds = renderScreen(g, item, layout, true, false);
        int titleH = (this.defaultStyle.getLineHeight() << 1) - (this.defaultStyle.getLineHeight() >> 2);
        int listH;
        if (count > 0)
        {
            listH = drawEntries(null, 0, 0, bounds[2], item.getLines(), first, first + count, this.counterFont, this.textFont, headerOffset);
        }
        else
        {
            listH = 0;
        }
        // A positive entriesH or detailH overrides the measured list or description height, and
        // that part is then not drawn here.
        if (entriesH > 0)
        {
            listH = entriesH;
        }
        int descH;
        if (descCount != 0)
        {
            descH = descCount * titleH + descCount;
        }
        else
        {
            descH = 0;
        }
        int detailHeight;
        if (detailH > 0)
        {
            detailHeight = detailH;
        }
        else
        {
            detailHeight = descH;
        }
        int listWeight;
        if (descCount == 0)
        {
            listWeight = 10;
        }
        else
        {
            listWeight = 20;
        }
        // the free space is shared out by these weights
        int baseWeight = this.scaleY(10) + this.scaleY(10) + this.scaleY(10) + this.scaleY(10);
        int listShare;
        if (listH == 0)
        {
            listShare = 0;
        }
        else
        {
            listShare = this.scaleY(listWeight);
        }
        int weights = baseWeight + listShare;
        int descShare;
        if (detailHeight == 0)
        {
            descShare = 0;
        }
        else
        {
            descShare = this.scaleY(10);
        }
        int totalWeight = weights + descShare;
        int fixedH = titleH + headerH + 2;
        int sep;
        if (descCount == 0 && count == 0)
        {
            sep = 0;
        }
        else
        {
            sep = 1;
        }
        // Free may be negative down to -25, which squeezes the gaps rather than failing.
        int free = bounds[3] - (fixedH + sep + listH + detailHeight);
        if (free >= -25)
        {
            int titleY = (this.defaultStyle.getLineHeight() << 1) - (this.defaultStyle.getLineHeight() >> 2)
                    + free * this.scaleY(10) / totalWeight;
            int headerTop = titleY + titleH + 1;
            int listY = headerTop + headerH + 1 + free * this.scaleY(10) / totalWeight + 1 + free * this.scaleY(10) / totalWeight;
            int listBottom = listY + listH;
            layout[8] = listY;
            int listGap;
            if (listH != 0)
            {
                listGap = free * this.scaleY(listWeight) / totalWeight;
            }
            else
            {
                listGap = 0;
            }
            int descY = listBottom + listGap;
            // On a 320 by 213 screen of type 20 the description moves up a title line, and the
            // list is not drawn.
            if (this.height == 213 && this.width == 320 && this.screenType == 20)
            {
                descY -= this.defaultStyle.getLineHeight();
            }
            layout[9] = descY;
            int arrowIcon;
            if (this.leftArrowTimer != -21555)
            {
                arrowIcon = 11;
            }
            else
            {
                arrowIcon = 15;
            }
            int arrowW = icons.measureIcon(arrowIcon, null)[2];
            int titleX = bounds[0] + arrowW + this.scaleX(4);
            int titleW = bounds[2] - (arrowW << 1) - 2 * this.scaleX(4);
            layout[4] = bounds[0];
            layout[5] = titleY;
            layout[6] = bounds[2];
            layout[7] = titleH;
            if (g != null)
            {
                // Centres the title lines in the band, adding one pixel per line gap. Example:
                // line height 12 gives a 21-pixel band, and one line starts 4 pixels down.
                int textY = titleY + (titleH - title.length * this.defaultStyle.getLineHeight() + (title.length - 1)) / 2;
                if (this.screenType == 24 || this.screenType == 25 || this.screenType == 26)
                {
                    textY++;
                    if (title.length > 1)
                    {
                        textY++;
                        if (this.width == 240 && this.height < 374)
                        {
                            textY += 3;
                        }
                        else if (this.height == 128)
                        {
                            textY += 2;
                        }
                    }
                }

                if (this.width == 176)
                {
                    drawTextLines(g, this.textFont, title, titleX - 10, textY, titleW + 20, 0, title.length, true, false, -1);
                }
                else
                {
                    drawTextLines(g, this.defaultStyle, title, titleX, textY, titleW, 0, title.length, true, false, -1);
                }

                if (entriesH <= 0 && count > 0 && (this.height != 213 || this.width != 320 || this.screenType != 20))
                {
                    int edge = this.defaultStyle.getLineHeight() >> 2;
                    this.drawBand(g, 0, listY - edge, this.width, listH + (edge << 1));
                    drawEntries(g, bounds[0], listY, bounds[2], item.getLines(), first, first + count, this.textFont, this.textFont, headerOffset);
                }

                if (detailH <= 0 && descCount > 0)
                {
                    int[] margins = new int[6];
                    margins[0] = 0;
                    margins[1] = 0;
                    margins[5] = this.scaleX(25);
                    if (this.width <= 176)
                    {
                        margins[5] = this.scaleX(7);
                    }
                    if (this.width != 128 || this.height != 160)
                    {
                        descY += 2;
                    }
                    drawWrappedText(g, bounds[0], descY + 1, bounds[2], detailHeight, item, descFirst, descFirst + descCount,
                            margins, this.counterFont, this.textFont, false);
                }
            }

            // the blinking left and right arrows beside the title
            if (g != null && this.leftArrowTimer != -21555 && item.getAttributes()[1] != 17)
            {
                int blink;
                // Alternates each frame, nudging both arrows one pixel toward the title to make
                // them blink.
                if (this.frameCount % 2 < 1)
                {
                    blink = 1;
                }
                else
                {
                    blink = 0;
                }
                int left = bounds[0];
                int areaW = bounds[2];
                int arrowY = titleY + titleH / 2;
                if (this.height != 128)
                {
                    if (this.height <= 220 && this.height > 128)
                    {
                        arrowY++;
                        if (this.screenType == 24 || this.screenType == 25 || this.screenType == 26)
                        {
                            arrowY += 2;
                        }
                    }
                }
                else
                {
                    arrowY += 3;
                }
                int[] arrowMetrics = icons.measureIcon(7, null);
                int leftIcon;
                if (this.leftArrowTimer <= 0)
                {
                    leftIcon = 7;
                }
                else
                {
                    leftIcon = 5;
                }
                icons.drawIcon(g, leftIcon, -1, left + (arrowW - arrowMetrics[2]) / 2 + blink, arrowY);
                int rightIcon;
                if (this.rightArrowTimer <= 0)
                {
                    rightIcon = 6;
                }
                else
                {
                    rightIcon = 4;
                }
                icons.drawIcon(g, rightIcon, -1, left + areaW - (arrowW - arrowMetrics[2]) / 2 - blink, arrowY);
            }

            int pageCount;
            int page;
            // Counter source: items with attributes[0] of 24 use achievementIndex, less 3 once it
            // exceeds 3, out of 15. Items with 21 or 22 use pageIndex out of 18, and 18 or 19 use
            // iconBase out of 21. Other items show no counter.
            if (item.getAttributes()[0] != 24)
            {
                if (item.getAttributes()[0] != 21 && item.getAttributes()[0] != 22)
                {
                    if (item.getAttributes()[0] != 18 && item.getAttributes()[0] != 19)
                    {
                        pageCount = -1;
                        page = -1;
                    }
                    else
                    {
                        page = this.iconBase;
                        pageCount = 21;
                    }
                }
                else
                {
                    page = this.pageIndex;
                    pageCount = 18;
                }
            }
            else
            {
                int index = this.achievementIndex;
                int offset;
                if (this.achievementIndex <= 3)
                {
                    offset = 0;
                }
                else
                {
                    offset = 3;
                }
                page = index - offset;
                pageCount = 15;
            }
            if (page != -1)
            {
                // Shown one-based, for example page 0 of 18 reads "1/18", centred in the footer.
                this.counterFont.drawText(g, new StringBuffer().append(page + 1).append("/").append(pageCount).toString().toCharArray(),
                        this.width / 2, this.height - this.getFooterHeight() / 2, 3);
            }
            return headerTop;
        }
        return -1;
    }
}
