package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

/**
 * Draws menu and item pages. The layout methods accept a null Graphics so that a page can be
 * measured before it is drawn.
 */
public final class MenuScreen extends BaseCanvas2 implements Runnable, PlayerListener {
    private int[] cachedBounds;
    private int state;
    private int displayMode;
    private AssetLoader smallFont;
    private AssetLoader titleFont;
    private int pagesAfter;
    private int contentBottom;
    private AssetLoader bodyFont;
    AssetLoader uiSprites;
    int pageIndex;
    // -21555 marks a screen without paging arrows
    int pagesBefore;

    /**
     * Draws the screen background and title bar and stores the content area in bounds.
     */
    protected final int[] drawBackground(Graphics graphics, AssetLoader screenData, int[] bounds, boolean reserveHeader,
            boolean showLogo) {
        if (this.uiSprites != null) {
            int margin = scaleY(8);
            AssetLoader ui = this.uiSprites;
            int headerHeight = 0;
            if (reserveHeader) {
                headerHeight = titleFont.getLineHeight() << 1;
            }
            int topOffset;
            if (showLogo && screenData != null && screenData.getAttributes()[1] == 1) {
                topOffset = Math.max(headerHeight, ui.getFrameRect(8, null)[3]);
            } else {
                topOffset = titleFont.getLineHeight() << 1;
            }
            // Only with the logo: 128-wide screens up to 160 high gain two more title lines of top
            // offset, and heights from 161 to 220 gain one.
            if (screenWidth == 128 && screenHeight <= 160 && showLogo) {
                topOffset += titleFont.getLineHeight() << 1;
            } else if (screenHeight <= 220 && screenHeight > 160 && showLogo) {
                topOffset += titleFont.getLineHeight();
            }
            int bottomHeight = getSoftkeyBarHeight() + 2;
            int titleLineCount;
            if (screenData != null && screenData.getTitleLines() != null) {
                titleLineCount = screenData.getTitleLines().length;
            } else {
                titleLineCount = 1;
            }
            // The title bar is two lines less a quarter line: a 12-pixel font gives 24 - 3 = 21.
            int titleBarHeight = (titleFont.getLineHeight() << 1) - (titleFont.getLineHeight() >> 2);
            int titleWidth = 0;
            if (screenData != null && screenData.getTitleLines() != null) {
                char[][] titleLines = screenData.getTitleLines();
                for (int line = 0; line < titleLines.length; line++) {
                    titleWidth = Math.max(titleWidth, titleFont.getTextWidth(titleLines[line]));
                }
                titleWidth += 2 * scaleX(3);
            }
            int contentTop;
            // A zero offset, possible only when the logo frame has no height and no header is
            // reserved, places content below the margin, title bar and half a line.
            if (topOffset == 0) {
                contentTop = margin + titleBarHeight + (titleFont.getLineHeight() >> 1);
            } else {
                contentTop = topOffset;
            }
            int contentHeight = screenHeight - contentTop - (margin + bottomHeight);
            if (topOffset != 0) {
                contentHeight = screenHeight - topOffset - (margin + bottomHeight);
                contentTop = topOffset;
            }
            int contentWidth = scaleX(234);
            int contentX = (screenWidth - contentWidth) / 2;
            int titleX = (screenWidth - titleWidth) / 2;
            if (graphics != null) {
                if (getDisplayMode() != 4) {
                    graphics.setColor(-11645362);
                    // The top three quarters are solid, with a second colour in the bottom
                    // quarter. A gradient one eighth high blends them from the quarter's edge: on
                    // a 320-pixel screen the band starts at 240 and fades over 40 rows.
                    graphics.fillRect(0, 0, screenWidth, screenHeight - (screenHeight >> 2));
                    graphics.setColor(-5921371);
                    graphics.fillRect(0, screenHeight - (screenHeight >> 2), screenWidth, screenHeight >> 2);
                    BaseCanvas.fillGradient(graphics, 0, screenHeight - (screenHeight >> 2), screenWidth,
                            screenHeight >> 3, -11645362, -5921371, true);
                } else {
                    // striped background
                    int y = 0;
                    graphics.setColor(-11645362);
                    for (; y < screenHeight; y += 2) {
                        graphics.fillRect(0, y, screenWidth, 1);
                    }
                }
                if (showLogo) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    int logoY = titleFont.getLineHeight() << 1;
                    ui.drawFrame(graphics, 8, -1, 1, logoY);
                    ui.drawFrame(graphics, 30, -1, 0,
                            logoY + (ui.getFrameRect(8, null)[3] + (titleFont.getLineHeight() >> 1)));
                }
                if (screenData != null && screenData.getTitleLines() != null) {
                    int underlineHeight = titleFont.getLineHeight() / 6;
                    graphics.setColor(-1710619);
                    graphics.fillRect(0, titleBarHeight, screenWidth, underlineHeight);
                    graphics.setColor(-4849360);
                    // Subtraction binds tighter than the shift, so this is (screenWidth -
                    // titleWidth) / 2, which centres the accent under the title text.
                    graphics.fillRect(screenWidth - titleWidth >> 1, titleBarHeight, titleWidth, underlineHeight);
                    graphics.setColor(-16186363);
                    graphics.fillRect(0, 0, screenWidth, titleBarHeight);
                    graphics.fillRect(0, titleBarHeight + underlineHeight, screenWidth, 1);
                    graphics.setColor(-15000805);
                    graphics.fillRect(0, 0, screenWidth, titleBarHeight / 3);
                    // Starting at bar height minus all line heights puts the last title line flush
                    // with the bar's bottom.
                    drawLines(graphics, titleFont, screenData.getTitleLines(), titleX,
                            titleBarHeight - titleLineCount * titleFont.getLineHeight(), titleWidth, 0,
                            screenData.getTitleLines().length, true, false, 0, true);
                }
                // Softkeys are drawn here only when bounds are requested. The fallback branch
                // always draws them.
                if (bounds != null) {
                    drawSoftkeys(graphics, leftSoftkey, rightSoftkey);
                }
            }
            // A null bounds lets the caller draw without receiving the content rectangle. A null
            // graphics measures only.
            if (bounds != null) {
                AssetLoader.setBounds(bounds, contentX, contentTop, contentWidth, contentHeight);
            }
        } else {
            int margin = scaleX(8);
            int top = titleFont.getLineHeight() << 1;
            if (bounds != null) {
                AssetLoader.setBounds(bounds, margin, top, screenWidth - (margin << 1),
                        screenHeight - getSoftkeyBarHeight() - top - titleFont.getLineHeight());
            }
            if (graphics != null) {
                if (screenData != null && screenData.getTitleLines() != null) {
                    int titleBarHeight = (titleFont.getLineHeight() << 1) - (titleFont.getLineHeight() >> 1);
                    int titleLineCount;
                    if (screenData.getTitleLines() != null) {
                        titleLineCount = screenData.getTitleLines().length;
                    } else {
                        titleLineCount = 1;
                    }
                    int titleWidth = 0;
                    if (screenData.getTitleLines() != null) {
                        char[][] titleLines = screenData.getTitleLines();
                        for (int line = 0; line < titleLines.length; line++) {
                            titleWidth = Math.max(titleWidth, titleFont.getTextWidth(titleLines[line]));
                        }
                        titleWidth += 2 * scaleX(3);
                    }
                    int titleX = (screenWidth - titleWidth) / 2;
                    int underlineHeight = titleFont.getLineHeight() / 6;
                    graphics.setColor(-1710619);
                    graphics.fillRect(0, titleBarHeight, screenWidth, underlineHeight);
                    graphics.setColor(-4849360);
                    graphics.fillRect(screenWidth - titleWidth >> 1, titleBarHeight, titleWidth, underlineHeight);
                    graphics.setColor(-16186363);
                    graphics.fillRect(0, 0, screenWidth, titleBarHeight);
                    graphics.fillRect(0, titleBarHeight + underlineHeight, screenWidth, 1);
                    graphics.setColor(-15000805);
                    graphics.fillRect(0, 0, screenWidth, titleBarHeight / 3);
                    drawLines(graphics, titleFont, screenData.getTitleLines(), titleX,
                            titleBarHeight - titleLineCount * titleFont.getLineHeight(), titleWidth, 0,
                            screenData.getTitleLines().length, true, false, 0, true);
                }
                drawSoftkeys(graphics, leftSoftkey, rightSoftkey);
                return bounds;
            }
        }
        return bounds;
    }

    /**
     * Lays out and draws an item page: description text, picture, icon row and optional extra lines.
     * With a null graphics only the height is measured.
     */
    private final int drawItemDetails(Graphics graphics, AssetLoader item, int fixedListHeight, int[] bounds,
            int firstLine, int endLine, boolean highlight, int mode) {
        AssetLoader spriteSheet = sprites;
        spriteSheet.getFrameRect(21, frameRect);
        int iconHeight = frameRect[3];
        int iconWidth = frameRect[2];
        spriteSheet.getFrameRect(0 + itemIndex, frameRect);
        int pictureHeight = frameRect[3];
        int pictureWidth = frameRect[2];
        int[] rect = new int[4];
        int maxThumbWidth = 0;
        // The widest of frames 0 to 17 sets a fixed picture column, so every item's picture
        // centres at the same x.
        for (int frame = 0; frame <= 17; frame++) {
            maxThumbWidth = Math.max(sprites.getFrameRect(frame, rect)[2], maxThumbWidth);
        }
        int padding = scaleY(11);
        int smallPadding = scaleY(5);
        int lineHeight = bodyFont.getLineHeight();
        int baseHeight;
        if (mode < 0) {
            baseHeight = pictureHeight;
        } else {
            baseHeight = iconHeight;
        }
        int headerHeight = baseHeight + (padding << 1);
        int extraHeight;
        // Items of type 18 or 19 reserve room for a heading plus one line per entry of text block
        // 3. Those lines are drawn below the picture further down.
        if (item.getAttributes()[0] != 18 && item.getAttributes()[0] != 19) {
            extraHeight = scaleY(2);
        } else {
            extraHeight = smallPadding + lineHeight * (1 + item.getTextBlocks()[3].length);
        }
        int reservedHeight = headerHeight + extraHeight;
        if (mode >= 0) {
            reservedHeight = Math.max(reservedHeight, pictureHeight);
        }
        int lineCount = endLine - firstLine;
        int logoHeight = uiSprites.getFrameRect(8, null)[3];
        int textHeight;
        int drawOffset;
        int finalReserved;
        if (mode > -1) {
            textHeight = 0;
            drawOffset = 0;
            int attempt = 0;
            while (true) {
                finalReserved = reservedHeight;
                if (attempt >= 2) {
                    break;
                }
                textHeight = layoutPage(null, item, finalReserved, firstLine, lineCount, 0, 0, 0, fixedListHeight,
                        item.getTextBlocks()[0], bounds, highlight);
                // Content top plus reserved height must reach eight pixels short of the logo
                // frame's height. On a shortfall the reserve grows by the gap and the page is
                // measured again, for at most two passes.
                if (textHeight + finalReserved >= logoHeight - 8) {
                    drawOffset = finalReserved;
                    break;
                }
                drawOffset = finalReserved;
                attempt++;
                reservedHeight = logoHeight - 8 - textHeight;
            }
        } else {
            // shrink until the page fits
            drawOffset = screenHeight;
            // layoutPage returns -1 until the page fits, and freeSpace grows as drawOffset drops,
            // so this ends. drawOffset ends one body line below the value that fit: if 300 fit
            // with 12-pixel lines, it is 288.
            do {
                textHeight = layoutPage(null, item, drawOffset, firstLine, lineCount, 0, 0, 0, fixedListHeight,
                        item.getTextBlocks()[0], bounds, highlight);
                drawOffset -= lineHeight;
            } while (textHeight < 0);
            finalReserved = reservedHeight;
        }
        if (graphics != null) {
            // Mode -1 skips drawing the text page, and mode -2 stops after it, before picture and
            // icons.
            if (mode != -1) {
                layoutPage(graphics, item, drawOffset, firstLine, lineCount, 0, 0, 0, fixedListHeight,
                        item.getTextBlocks()[0], bounds, highlight);
                if (mode == -2) {
                    return textHeight;
                }
            }
            int margin = scaleX(8);
            int gap;
            if (screenHeight >= 240) {
                int units;
                if (screenWidth > 300) {
                    units = 10;
                } else {
                    units = 8;
                }
                gap = scaleY(units);
            } else {
                gap = scaleY(3);
            }
            int pictureY = textHeight + gap;
            int pictureX = margin + (maxThumbWidth - pictureWidth) / 2;
            if (mode >= 0) {
                // Clips the picture to rows above bounds[8], the text top written by layoutPage.
                graphics.setClip(0, 0, screenWidth, bounds[8]);
            }
            // On screens 18 and 19 at 756 pixels or taller the picture is raised by 100 pixels.
            if (screenId != 18 && screenId != 19 || screenHeight < 756) {
                spriteSheet.drawFrame(graphics, 0 + itemIndex, -1, pictureX, pictureY);
            } else {
                spriteSheet.drawFrame(graphics, 0 + itemIndex, -1, pictureX, pictureY - 100);
            }
            if (mode >= 0) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            int maxStatWidth = 0;
            int maxStatHeight = 0;
            for (int frame = 30; frame < 50; frame++) {
                spriteSheet.getFrameRect(frame, frameRect);
                maxStatHeight = Math.max(maxStatHeight, frameRect[3]);
                maxStatWidth = Math.max(maxStatWidth, frameRect[2]);
            }
            int badgeFrame = 51 + itemIndex;
            spriteSheet.getFrameRect(51, frameRect);
            int badgeWidth = frameRect[2];
            int width = screenWidth;
            int thumbSpace;
            if (screenHeight < AssetLoader.tallScreenHeight) {
                thumbSpace = maxThumbWidth;
            } else {
                thumbSpace = 0;
            }
            // The width left after the thumbnail column, margin, icon, widest stat and badge is
            // split into four. For 240 - 60 - 8 - 30 - 40 - 22 the spacing is 20.
            int spacing = (width - thumbSpace - margin - iconWidth - maxStatWidth - badgeWidth) / 4;
            // Tall screens reserve no thumbnail column, so the icon row starts at margin plus
            // spacing.
            if (screenHeight >= AssetLoader.tallScreenHeight) {
                maxThumbWidth = 0;
            }
            int rowX = maxThumbWidth + margin + spacing;
            int rowY;
            if (mode > -1) {
                rowY = textHeight + (finalReserved - iconHeight) / 2;
            } else {
                rowY = pictureY + (pictureHeight - iconHeight) / 2;
            }
            // The icon frame cycles through 21 to 25 by item index modulo 5.
            spriteSheet.drawFrame(graphics, 21 + MathUtil.mod(itemIndex, 5), -1, rowX, rowY);
            spriteSheet.drawFrame(graphics, badgeFrame, -1, rowX + iconWidth + (spacing << 1) + maxStatWidth,
                    rowY + (iconHeight - frameRect[3]) / 2);
            int statFrame = 30 + itemIndex;
            spriteSheet.getFrameRect(statFrame, frameRect);
            spriteSheet.drawFrame(graphics, statFrame, -1,
                    rowX + iconWidth + spacing + (maxStatWidth - frameRect[2]) / 2,
                    rowY + (iconHeight - frameRect[3]) / 2);
            if (item.getAttributes()[0] == 18 || item.getAttributes()[0] == 19) {
                int blockHeight = lineHeight * (1 + item.getTextBlocks()[3].length);
                // Centres that block between the picture bottom and contentBottom.
                int blockTop = pictureY + pictureHeight + (contentBottom - pictureY - pictureHeight - blockHeight) / 2;
                int lineY = blockTop + lineHeight;
                int headingY = blockTop;
                int line = 0;
                int textX = margin / 2;
                bodyFont.drawText(graphics, item.getTextBlocks()[4][0], textX, headingY, 20);
                while (line < item.getTextBlocks()[3].length) {
                    bodyFont.drawText(graphics, item.getTextBlocks()[3][line], textX, lineY, 20);
                    line++;
                    lineY += lineHeight;
                }
            }
            return textHeight;
        }
        // With mode at or above zero the measured result is the content top alone. Negative modes
        // add the reserved height.
        if (mode > -1) {
            finalReserved = 0;
        }
        return textHeight + finalReserved;
    }

    /**
     * Splits the free height between title, text and list and draws them.
     * Returns the top of the content below the title, or -1 when it does not fit.
     */
    private int layoutPage(Graphics graphics, AssetLoader item, int extraHeight, int firstLine, int lineCount,
            int firstItem, int itemCount, int fixedTextHeight, int fixedListHeight, char[][] titleLines, int[] bounds,
            boolean highlight) {
        AssetLoader ui = this.uiSprites;
        // area is the bounds array filled in by drawBackground, so bounds must not be null and
        // needs at least ten slots. Slots 4 to 7 take the title rectangle, 8 the text top and 9
        // the list top.
        int[] area = drawBackground(graphics, item, bounds, true, false);
        int titleBarHeight = (titleFont.getLineHeight() << 1) - (titleFont.getLineHeight() >> 2);
        int measuredTextHeight;
        if (lineCount > 0) {
            measuredTextHeight = drawSectionText(null, 0, 0, area[2], item.getTextBlocks(), firstLine,
                    firstLine + lineCount, smallFont, bodyFont, highlight);
        } else {
            measuredTextHeight = 0;
        }
        int textHeight;
        if (fixedTextHeight > 0) {
            textHeight = fixedTextHeight;
        } else {
            textHeight = measuredTextHeight;
        }
        int computedListHeight;
        if (itemCount != 0) {
            computedListHeight = itemCount * titleBarHeight + itemCount;
        } else {
            computedListHeight = 0;
        }
        int listHeight;
        if (fixedListHeight <= 0) {
            listHeight = computedListHeight;
        } else {
            listHeight = fixedListHeight;
        }
        int textWeight;
        if (itemCount != 0) {
            textWeight = 20;
        } else {
            textWeight = 10;
        }
        int baseWeight = scaleY(10) + scaleY(10) + scaleY(10) + scaleY(10);
        int textShare;
        if (textHeight == 0) {
            textShare = 0;
        } else {
            textShare = scaleY(textWeight);
        }
        int weightWithText = baseWeight + textShare;
        int listShare;
        if (listHeight == 0) {
            listShare = 0;
        } else {
            listShare = scaleY(10);
        }
        int totalWeight = weightWithText + listShare;
        int reservedHeight = titleBarHeight + extraHeight + 2;
        int separator;
        if (itemCount == 0 && lineCount == 0) {
            separator = 0;
        } else {
            separator = 1;
        }
        // The free height is shared by weight. Four gaps weigh scaleY(10) each, text weighs
        // scaleY(20) with a list or scaleY(10) without, and a list weighs scaleY(10). With scaleY
        // as identity, text and list and 35 free pixels: total 70, each 10-weight gap gets 5 and
        // the text gap 10.
        int freeSpace = area[3] - (reservedHeight + separator + textHeight + listHeight);
        // Up to 25 pixels of overflow are tolerated with negative gaps. Beyond that nothing is
        // drawn, bounds[4] to bounds[9] are left unwritten and -1 is returned.
        if (freeSpace >= -25) {
            int titleY = (titleFont.getLineHeight() << 1) - (titleFont.getLineHeight() >> 2)
                    + freeSpace * scaleY(10) / totalWeight;
            int contentY = titleY + titleBarHeight + 1;
            int textY = contentY + extraHeight + 1 + freeSpace * scaleY(10) / totalWeight + 1
                    + freeSpace * scaleY(10) / totalWeight;
            bounds[8] = textY;
            int afterText = textY + textHeight;
            int textGap;
            if (textHeight != 0) {
                textGap = freeSpace * scaleY(textWeight) / totalWeight;
            } else {
                textGap = 0;
            }
            int listY = afterText + textGap;
            // The 320x213 layout of screen 20 pulls the list up a line, and the text highlight
            // further down is skipped for it.
            if (screenHeight == 213 && screenWidth == 320 && screenId == 20) {
                listY -= titleFont.getLineHeight();
            }
            bounds[9] = listY;
            int arrowFrame;
            // The sentinel selects a different frame whose width sets the side inset of the title
            // text.
            if (pagesBefore != -21555) {
                arrowFrame = 11;
            } else {
                arrowFrame = 15;
            }
            int arrowWidth = ui.getFrameRect(arrowFrame, null)[2];
            int titleTextX = area[0] + arrowWidth + scaleX(4);
            int titleTextWidth = area[2] - (arrowWidth << 1) - 2 * scaleX(4);
            bounds[4] = area[0];
            bounds[5] = titleY;
            bounds[6] = area[2];
            bounds[7] = titleBarHeight;
            if (graphics != null) {
                int titleTextY = titleY
                        + (titleBarHeight - titleLines.length * titleFont.getLineHeight() - -(titleLines.length - 1)) / 2;
                if (screenId == 24 || screenId == 25 || screenId == 26) {
                    titleTextY++;
                    if (titleLines.length > 1) {
                        titleTextY++;
                        if (screenWidth == 240 && screenHeight < 374) {
                            titleTextY += 3;
                        } else if (screenHeight == 128) {
                            titleTextY += 2;
                        }
                    }
                }
                // 176-pixel-wide screens draw the title in the body font and widen it by 10 pixels
                // on each side.
                if (screenWidth == 176) {
                    drawWrappedLines(graphics, bodyFont, titleLines, titleTextX - 10, titleTextY, titleTextWidth + 20, 0,
                            titleLines.length, true, false, -1);
                } else {
                    drawWrappedLines(graphics, titleFont, titleLines, titleTextX, titleTextY, titleTextWidth, 0,
                            titleLines.length, true, false, -1);
                }
                if (fixedTextHeight <= 0 && lineCount > 0
                        && (screenHeight != 213 || screenWidth != 320 || screenId != 20)) {
                    int inset = titleFont.getLineHeight() >> 2;
                    drawHighlight(graphics, 0, textY - inset, screenWidth, textHeight + (inset << 1));
                    drawSectionText(graphics, area[0], textY, area[2], item.getTextBlocks(), firstLine,
                            firstLine + lineCount, bodyFont, bodyFont, highlight);
                }
                if (fixedListHeight <= 0 && itemCount > 0) {
                    int[] listStyle = new int[6];
                    listStyle[0] = 0;
                    listStyle[1] = 0;
                    listStyle[5] = scaleX(25);
                    if (screenWidth <= 176) {
                        listStyle[5] = scaleX(7);
                    }
                    // The list drops two pixels on every screen except 128x160.
                    if (screenWidth != 128 || screenHeight != 160) {
                        listY += 2;
                    }
                    drawItemList(graphics, area[0], listY + 1, area[2], listHeight, item, firstItem,
                            firstItem + itemCount, listStyle, smallFont, bodyFont, false);
                }
            }
            if (graphics != null && pagesBefore != -21555 && item.getAttributes()[1] != 17) {
                // arrows wobble by one pixel on alternate ticks
                int wobble;
                if (tickCount % 2 < 1) {
                    wobble = 1;
                } else {
                    wobble = 0;
                }
                int left = area[0];
                int width = area[2];
                int arrowY = titleY + titleBarHeight / 2;
                if (screenHeight != 128) {
                    if (screenHeight <= 220 && screenHeight > 128) {
                        arrowY++;
                        if (screenId == 24 || screenId == 25 || screenId == 26) {
                            arrowY += 2;
                        }
                    }
                } else {
                    arrowY += 3;
                }
                int[] arrowRect = ui.getFrameRect(7, null);
                int leftFrame;
                // Frames 5 and 4 mark a direction with more pages and 7 and 6 an exhausted one.
                // Both arrows are centred using the width of frame 7.
                if (pagesBefore <= 0) {
                    leftFrame = 7;
                } else {
                    leftFrame = 5;
                }
                ui.drawFrame(graphics, leftFrame, -1, left + (arrowWidth - arrowRect[2]) / 2 + wobble, arrowY);
                int rightFrame;
                if (pagesAfter > 0) {
                    rightFrame = 4;
                } else {
                    rightFrame = 6;
                }
                ui.drawFrame(graphics, rightFrame, -1, left + width - (arrowWidth - arrowRect[2]) / 2 - wobble, arrowY);
            }
            int pageTotal;
            int pageNumber;
            // The page counter differs by item type. Type 24 counts pageIndex out of 15, and past
            // 3 it counts three lower. Types 21 and 22 count entryIndex out of 18, types 18 and 19
            // itemIndex out of 21, and other types show none. The number shown is one-based.
            if (item.getAttributes()[0] != 24) {
                if (item.getAttributes()[0] != 21 && item.getAttributes()[0] != 22) {
                    if (item.getAttributes()[0] != 18 && item.getAttributes()[0] != 19) {
                        pageTotal = -1;
                        pageNumber = -1;
                    } else {
                        pageNumber = itemIndex;
                        pageTotal = 21;
                    }
                } else {
                    pageNumber = entryIndex;
                    pageTotal = 18;
                }
            } else {
                int page = this.pageIndex;
                int shift;
                if (this.pageIndex > 3) {
                    shift = 3;
                } else {
                    shift = 0;
                }
                pageNumber = page - shift;
                pageTotal = 15;
            }
            if (pageNumber != -1) {
                smallFont.drawText(graphics,
                        new StringBuffer().append(pageNumber + 1).append("/").append(pageTotal).toString().toCharArray(),
                        screenWidth / 2, screenHeight - getSoftkeyBarHeight() / 2, 3);
            }
            // Callers use this content top as their text height: drawItemDetails places its
            // picture and icon row relative to it.
            return contentY;
        }
        return -1;
    }
}
