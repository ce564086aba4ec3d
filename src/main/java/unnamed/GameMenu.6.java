/*
 * Paints the menu-side screens of the game: a text screen with a centred logo, a title bar, a
 * scrollable body and a softkey footer, and a state-driven loading screen with a progress bar,
 * icon labels and rotating tips. It also holds helpers that lay out wrapped lines, six-cell table
 * rows and framed menu bars. The helpers accept a null Graphics and then only measure, reporting
 * where they stopped so a caller can size a layout before drawing it. Painting shares the
 * inherited frameRect and iconRect scratch arrays, writes footerY with the footer position, and
 * sets scrollInitialized so the scroll range is fixed on the first paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameMenu extends BaseScreen implements Runnable, PlayerListener {
	/**
	 * Static, so the tip position survives a new menu instance; the state-6 paint advances it by
	 * one modulo 22, so -1 becomes 0 and 21 wraps back to 0.
	 */
	private static int tipIndex = -1;
	private int status;
	private BitmapFont labelFont;
	private BitmapFont captionFont;
	private BitmapFont titleFont;
	private Image introImage;
	private char[] scrollUpHint;
	private char[] scrollDownHint;
	/**
	 * Accumulates getElapsed() between tip changes and is reset to zero once it reaches 15000.
	 */
	private int tipTimer;
	private int storedValue;
	private BitmapFont textFont;
	/**
	 * Sheet for the softkey and menu bars: frames 13 and 14 are the repeating bar tiles, 11/12,
	 * 15/16 and 17/18 the end caps, and frames from 20 on the menu item icons.
	 */
	BitmapFont frameSheet;

	/**
	 * Paints a full info screen: background, logo, a title chosen by primary, the primary or
	 * secondary body text, and the softkey footer when showSoftkeys is set.
	 */
	protected final void drawTextScreen(Graphics g, boolean primary) {
		BitmapFont logo = super.logoSprite;

		// The upper three quarters get one fill and the lower quarter another, with a gradient
		// over the first eighth of the lower part; for screenHeight 320 that is 0-240, 240-320 and
		// a blend over 240-280.
		g.setColor(-11645362);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight - (this.screenHeight >> 2));
		g.setColor(-5921371);
		g.fillRect(0, this.screenHeight - (this.screenHeight >> 2), this.screenWidth, this.screenHeight >> 2);
		GameCanvas.fillGradient(g, 0, this.screenHeight - (this.screenHeight >> 2), this.screenWidth, this.screenHeight >> 3,
				-11645362, -5921371, true);
		logo.getFrameRect(0, this.frameRect);
		// Centres frame 0 horizontally, since frameRect[2] is its width, and leaves room above it
		// for one label line and two title lines.
		int logoX = this.screenWidth - this.frameRect[2] >> 1;
		int logoY = labelFont.getHeight() + (titleFont.getHeight() << 1);
		logo.drawFrame(g, 0, -1, logoX, logoY);

		char[][] titleLines;
		if (!primary) {
			if (GameCanvas.getText(65920) == null) titleLines = null;
			else titleLines = splitText(GameCanvas.getText(65920), null, titleFont);
		} else if (GameCanvas.getText(65919) == null) titleLines = null;
		else titleLines = splitText(GameCanvas.getText(65919), null, titleFont);

		// The bar is two title lines less a quarter line: a 16-pixel font gives 32 - 4 = 28, with
		// a 16 / 6 = 2 pixel underline below it.
		int titleBarHeight = (titleFont.getHeight() << 1) - (titleFont.getHeight() >> 2);
		int titleWidth = 0;

		for (int i = 0; i < titleLines.length; ++i) {
			titleWidth = Math.max(titleWidth, titleFont.stringWidth(titleLines[i]));
		}

		// The widest title line plus spacingX(3) on each side sets the width of the underline
		// accent, so the accent follows the title length.
		titleWidth += this.spacingX(3) << 1;
		int titleX = (this.screenWidth - titleWidth) / 2;
		int underlineHeight = titleFont.getHeight() / 6;
		g.setColor(-1710619);
		g.fillRect(0, titleBarHeight, this.screenWidth, underlineHeight);
		g.setColor(-4849360);
		g.fillRect(this.screenWidth - titleWidth >> 1, titleBarHeight, titleWidth, underlineHeight);
		g.setColor(-16186363);
		g.fillRect(0, 0, this.screenWidth, titleBarHeight);
		g.fillRect(0, titleBarHeight + underlineHeight, this.screenWidth, 1);
		g.setColor(-15000805);
		g.fillRect(0, 0, this.screenWidth, titleBarHeight / 3);
		// Starting at titleBarHeight minus the total title height lifts the title block so it ends
		// at or just above the bar's lower edge.
		this.drawTextLines(g, titleFont, titleLines, titleX, titleBarHeight - titleLines.length * titleFont.getHeight(),
				titleWidth, 0, titleLines.length, true, false, 0, true);
		char[] body;
		if (primary) body = GameCanvas.getText(this.primaryTextId());
		else body = GameCanvas.getText(this.secondaryTextId());

		char[][] bodyLines = this.wrapText(body, super.wrapBuffer, 0, 0, 0, textFont, false);
		int lineHeight = textFont.getHeight();
		int arrowWidth = this.measureScrollHint(textFont);
		int arrowHeight = textFont.getHeight();
		int gap = this.spacingY(2);
		int textTop = logoY + this.frameRect[3] + gap;
		// The body box is at most a third of the screen and never runs into the footer space kept
		// for two label lines plus gaps. Example: screenHeight 320, textTop 150, gap 4 and label
		// height 12 reserve (4 + 1 + 12) * 2 = 34, so the cap is 136 and the box starts at
		// min(106, 136) = 106; ten 14-pixel lines (140) raise it to 136 and still need scrolling.
		int textHeight = Math.min(this.screenHeight / 3, this.screenHeight - textTop - ((gap + 1 + labelFont.getHeight()) << 1));
		int fullHeight = bodyLines.length * lineHeight;
		if (fullHeight > textHeight) textHeight = Math.min(fullHeight, this.screenHeight - textTop - ((gap + 1 + labelFont.getHeight()) << 1));

		this.drawPanel(g, 0, textTop - gap, this.screenWidth, textHeight + (gap << 1));
		if (!super.scrollInitialized) {
			// Set up once per screen; the scroll window is the box less two text lines kept for
			// the up and down hints.
			this.initScroll(textHeight - (textFont.getHeight() << 1), bodyLines.length, lineHeight, 0, false);
			super.scrollInitialized = true;
		}

		if (fullHeight > textHeight) {
			int[] area = {0, textTop, this.screenWidth, textHeight};
			int downArrowY = area[1] + area[3] - arrowHeight;
			// With the example box of 136 and 14-pixel lines, (136 - 28) / 14 = 7 lines show at a
			// time.
			int visibleLines = (textHeight - (textFont.getHeight() << 1)) / lineHeight;
			// measuring pass without a Graphics gives the height of the visible lines
			int usedHeight = this.drawLines(null, textFont, bodyLines, area[0], 0, area[2], this.scrollLine(), visibleLines, true, false);
			// The visible lines are centred vertically in the box using the height measured by the
			// pass above.
			int textY = area[1] + (area[3] - usedHeight) / 2;
			this.drawLines(g, textFont, bodyLines, area[0], textY, area[2], this.scrollLine(), visibleLines, true, false);
			int arrowX = BitmapFont.centerX(area) - arrowWidth / 2;
			// Each hint shows only while there is more text in its direction; both sit at the
			// box's centre x, the up hint at the box top and the down hint one line above its
			// bottom.
			if (!this.isScrolledToTop()) textFont.drawChars(g, scrollUpHint, arrowX, textTop, 20);

			if (!this.isScrolledToBottom() && fullHeight > textHeight) textFont.drawChars(g, scrollDownHint, arrowX, downArrowY, 20);
		} else {
			// Text that fits is drawn whole and centred vertically in the box.
			this.drawLines(g, textFont, bodyLines, 0, textTop + (textHeight - fullHeight) / 2, this.screenWidth, 0, bodyLines.length, true, false);
		}

		if (super.showSoftkeys) {
			char[][] keyLines = this.wrapText(GameCanvas.getText(13), null, 0, 0, 0, labelFont, false);
			int keyHeight = keyLines.length * (1 + labelFont.getHeight());
			// footerY is kept on the base screen so other code can read where the footer starts:
			// one label line above the bottom, less the height of the wrapped softkey text.
			super.footerY = this.screenHeight - keyHeight - labelFont.getHeight();
			BitmapFont frames = this.frameSheet;
			if (frames != null) {
				int tileWidth = frames.getFrameRect(13, null)[2];
				// The bar background is centred on the label: frame 15 is the left cap, frame 13
				// tiles repeat across the label width, and frame 16 is the right cap at the
				// label's right edge.
				int offsetY = frames.getFrameRect(13, null)[3] - keyHeight >> 1;
				int capWidth = frames.getFrameRect(15, null)[2];
				int labelWidth = labelFont.substringWidth(keyLines[0], 0, keyLines[0].length);
				int frameY = super.footerY - offsetY;
				int leftX = (this.screenWidth - labelWidth >> 1) - capWidth;
				int x = leftX + capWidth;
				frames.drawFrame(g, 15, -1, leftX, frameY);
				int rightX;
				do {
					frames.drawFrame(g, 13, -1, x, frameY);
					x += tileWidth;
					rightX = this.screenWidth + labelWidth >> 1;
				} while (x < rightX - tileWidth);
				// The repeat stops a tile short, so one more tile placed flush against the right
				// edge covers the gap left before the cap.
				if (x < rightX) {
					frames.drawFrame(g, 13, -1, rightX - tileWidth, frameY);
				}
				frames.drawFrame(g, 16, -1, this.screenWidth + labelWidth >> 1, frameY);
			}
			this.drawLines(g, labelFont, keyLines, 0, super.footerY, this.screenWidth, 0, this.softkeyLineCount(), true, false);
		}

	}

	/**
	 * Paints the screen for the state from peekState(): states 1, 2, 6, 7, 8 and 11 share the
	 * loading layout, 3, 9 and 10 paint only the overlay, 4 paints the game with the overlay on
	 * top, and 5 the game alone; other states paint nothing.
	 */
	public final void paintForState(Graphics g) {
		int state = this.peekState();
		switch (state) {
			case 1:
			case 2:
			case 6:
			case 7:
			case 8:
			case 11: {
				// State 1 is the intro: a plain fill with introImage centred by anchor 3 (HCENTER
				// | VCENTER); the other states reuse the two-part background of the text screen.
				if (state != 1) {
					g.setColor(-11645362);
					g.fillRect(0, 0, this.screenWidth, this.screenHeight - (this.screenHeight >> 2));
					g.setColor(-5921371);
					g.fillRect(0, this.screenHeight - (this.screenHeight >> 2), this.screenWidth, this.screenHeight >> 2);
					GameCanvas.fillGradient(g, 0, this.screenHeight - (this.screenHeight >> 2), this.screenWidth, this.screenHeight >> 3,
							-11645362, -5921371, true);
				} else {
					g.setColor(16777215);

					g.fillRect(0, 0, this.screenWidth, this.screenHeight);
				}

				if (state == 1) {
					g.drawImage(introImage, this.screenWidth / 2, this.screenHeight / 2, 3);
				}

				// Only states 2, 7, 8 and 11 reach drawInfoScreen, and they pass primary as true.
				if (state != 1 && state != 6) {
					boolean primary;
					if (state != 6) {
						primary = true;
					} else {
						primary = false;
					}

					drawInfoScreen(g, null, null, primary, false);
				}

				// Bar height is 4% of the screen minus one, at least 5: screenHeight 320 gives
				// 1280 / 100 - 1 = 11, and its bottom at 89% puts barY at 284 - 11 = 273.
				int barHeight = (this.screenHeight << 2) / 100 - 1;
				if (barHeight < 5) {
					barHeight = 5;
				}

				int barY = this.screenHeight * 89 / 100 - barHeight;
				// The frame spans 15% to 85% of the width with the fill inset two pixels; at width
				// 240 barX is 36, barWidth 167 and the fill width 164.
				int barX = this.screenWidth * 15 / 100;
				int fillX = barX + 1 + 1;
				int fillHeight = barHeight - 1 - 2;
				int barWidth = this.screenWidth * 70 / 100 - 1;
				int fillY = barY + 1 + 1;
				super.footerY = fillY;
				// progress is 12-bit fixed point; -4096 means there is none to show
				int progress = this.computeRatio();
				int fillWidth = barWidth - 1 - 2;
				if (progress != -4096 && !super.showingMessage) {
					if (state != 1) {
						g.setColor(16777215);
					} else {
						g.setColor(16735488);
					}

					g.drawRect(barX, barY, barWidth, barHeight);
					if (state == 1) {
						g.setColor(16735488);
					} else {
						g.setColor(7763574);
					}

					// The 12-bit ratio scales the fill: progress 2048, a half, on a 164-pixel fill
					// draws 164 * 2048 >> 12 = 82 pixels.
					g.fillRect(fillX, fillY, fillWidth * progress >> 12, fillHeight);
					if (state != 1) {
						// States other than the intro label the bar with text 36, placed
						// spacingY(2) above it.
						char[] label = GameCanvas.getText(36);
						g.setColor(0);
						captionFont.drawChars(g, label, this.screenWidth / 2, barY - this.spacingY(2), 33);
					}
				} else if (super.showSoftkeys) {
					char[][] keyLines = this.wrapText(GameCanvas.getText(13), null, 0, 0, 0, labelFont, false);
					int keyHeight = keyLines.length * (1 + labelFont.getHeight());
					super.footerY = this.screenHeight - keyHeight - labelFont.getHeight();
					BitmapFont frames = this.frameSheet;
					if (frames != null) {
						int tileWidth = frames.getFrameRect(13, null)[2];
						int offsetY = frames.getFrameRect(13, null)[3] - keyHeight >> 1;
						int capWidth = frames.getFrameRect(15, null)[2];
						int labelWidth = labelFont.substringWidth(keyLines[0], 0, keyLines[0].length);
						int frameY = super.footerY - offsetY;
						int leftX = (this.screenWidth - labelWidth >> 1) - capWidth;
						int x = leftX + capWidth;
						frames.drawFrame(g, 15, -1, leftX, frameY);
						int rightX;
						do {
							frames.drawFrame(g, 13, -1, x, frameY);
							x += tileWidth;
							rightX = this.screenWidth + labelWidth >> 1;
						} while (x < rightX - capWidth);
						if (x < rightX) {
							frames.drawFrame(g, 13, -1, rightX - tileWidth, frameY);
						}
						frames.drawFrame(g, 16, -1, this.screenWidth + labelWidth >> 1, frameY);
					}
					this.drawLines(g, labelFont, keyLines, 0, super.footerY, this.screenWidth, 0, this.softkeyLineCount(), true, false);
				}

				// A message in state 6 replaces the icons and tips: title bar, wrapped message
				// text and a hint line, then the method returns early.
				if (super.showingMessage && state == 6) {
					int titleBarHeight = (titleFont.getHeight() << 1) - (titleFont.getHeight() >> 2);
					int underlineHeight = titleFont.getHeight() / 6;
					g.setColor(-1710619);
					g.fillRect(0, titleBarHeight, this.screenWidth, underlineHeight);
					g.setColor(-16186363);
					g.fillRect(0, 0, this.screenWidth, titleBarHeight);
					g.fillRect(0, titleBarHeight + underlineHeight, this.screenWidth, 1);
					g.setColor(-15000805);
					g.fillRect(0, 0, this.screenWidth, titleBarHeight / 3);
					BitmapFont font = labelFont;
					// The text ids are offset by textOffsets[textSet], so each text set picks its
					// own message and hint strings.
					char[][] lines = this.wrapText(GameCanvas.getText(65927 + GameCanvas.textOffsets[super.textSet]), null, 0, 0, 0, font, false);
					int textHeight = font.getHeight() * lines.length;
					int footerTop = this.screenHeight - (1 + font.getHeight()) - font.getHeight();
					int usedHeight = textHeight + titleBarHeight + (this.screenHeight - footerTop) + font.getHeight();
					// Height left after title bar, text, footer and one spare line is split in
					// quarters; the text starts one quarter below the bar and the hint one quarter
					// below the text.
					int spacing = (this.screenHeight - usedHeight) / 4;
					if (spacing <= 0) {
						spacing = (this.screenHeight - usedHeight) / 4;
					}

					int textY = titleBarHeight + spacing;
					this.drawLines(g, font, lines, 0, textY, this.screenWidth, 0, lines.length, true, false);
					char[] hint = GameCanvas.getText(65945 + GameCanvas.textOffsets[super.textSet]);
					font.drawChars(g, hint, (this.screenWidth >> 1) - (font.stringWidth(hint) >> 1), textY + (spacing + textHeight), 20);
					return;
				}

				// State 6 without a message shows three icon labels and a rotating tip: icon
				// frames 5 and 7 on the top row and frame 8 centred on the second row.
				if (state == 6) {
					BitmapFont icons = super.iconSprite;
					icons.getFrameRect(9, this.frameRect);
					icons.getFrameRect(5, this.iconRect);
					int iconGap = this.spacingX(3);
					int rowGap = this.spacingY(3);
					int labelWidth = captionFont.stringWidth(GameCanvas.getText(253));
					int captionHeight = captionFont.getHeight();
					int itemWidth = this.iconRect[2] + labelWidth + iconGap;
					// Two items side by side leave three equal gaps: screen 240 and itemWidth 60
					// give leftX (240 - 120) / 3 = 40 and rightX 40 + 60 + 40 = 140.
					int leftX = (this.screenWidth - (itemWidth << 1)) / 3;
					int centerItemWidth = itemWidth;
					int rightX = leftX + this.iconRect[2] + labelWidth + leftX + iconGap;
					// The top row's y is derived from screenWidth, not screenHeight.
					int topY = this.screenWidth / 11;
					int secondY = topY + captionHeight + rowGap;
					int tipTop = secondY + captionHeight;
					int middleY = secondY;
					int middleX = (this.screenWidth - centerItemWidth) / 2;
					icons.drawFrame(g, 5, -1, leftX, topY);
					labelFont.drawChars(g, GameCanvas.getText(255), leftX + this.iconRect[2] + iconGap, topY, 20);
					icons.drawFrame(g, 7, -1, rightX, topY);
					labelFont.drawChars(g, GameCanvas.getText(256), rightX + this.iconRect[2] + iconGap, topY, 20);
					icons.drawFrame(g, 8, -1, middleX, middleY);
					labelFont.drawChars(g, GameCanvas.getText(253), middleX + this.iconRect[2] + iconGap, middleY, 20);
					// cycle through the 22 tips as time passes
					this.tipTimer += this.getElapsed();
					if (this.tipTimer >= 15000) {
						tipIndex = (tipIndex + 1) % 22;
						this.tipTimer = 0;
					}

					char[][] tipLines = this.wrapText(GameCanvas.getText(191 + tipIndex), null, 0, 0, 0, labelFont, false);
					// Centres the tip block between the icon rows and the bar caption, which sits
					// captionFont height plus two above barY.
					int tipY = tipTop + (barY - captionFont.getHeight() - 2 - tipTop - tipLines.length * labelFont.getHeight()) / 2;
					int count = tipLines.length;
					int line = 0;
					BitmapFont font = labelFont;
					int drawn = 0;
					// Each tip line is centred horizontally; the do-while draws the first line
					// before any count check, so tipLines must not be empty.
					do {
						int x = this.screenWidth - font.substringWidth(tipLines[line], 0, tipLines[line].length) >> 1;
						g.setColor(0);
						font.drawChars(g, tipLines[line], x, tipY, 20);
						tipY += font.getHeight();
						drawn++;
					} while (++line < count && drawn < tipLines.length);
				}
				break;
			}
			case 3:
			case 9:
			case 10:
				this.paintOverlay(g);
				break;
			case 4:
				super.drawGame(g);
				this.paintOverlay(g);
				break;
			case 5:
				super.drawGame(g);
				break;
			default:
				break;
		}

	}

	/**
	 * Draws up to maxLines lines from index first and returns the y below the last one; with g
	 * null it only advances y, which callers use to measure. Centred lines are placed within width
	 * from x, others start at x.
	 */
	protected final int drawTextLines(Graphics g, BitmapFont font, char[][] lines, int x, int y, int width, int first, int maxLines,
			boolean centered, boolean fillBackground, int spacing, boolean tight) {
		int line = first;
		int count = lines.length;
		int drawn = 0;
		while (line < lines.length) {
			int lineX;
			if (centered) {
				lineX = x + (width - font.stringWidth(lines[line]) >> 1);
			} else {
				lineX = x;
			}

			if (g != null) {
				g.setColor(0);
				// fillBackground paints a strip behind each non-empty line, two rows tall when
				// another line follows within maxLines so the gap under it is covered.
				if (lines[line].length > 0 && fillBackground) {
					int rows = 1;
					if (line < count - 1 && drawn < maxLines - 1) {
						rows = 2;
					}

					g.fillRect(0, y, this.screenWidth, font.getHeight() * rows);
				}

				font.drawChars(g, lines[line], lineX, y, 20);
			}

			// lines after the first are drawn closer together
			if (tight && line != first) {
				// With a 15-pixel font and spacing 0 the first step is 15 and later steps 15 - 5 =
				// 10.
				y += font.getHeight() + spacing - font.getHeight() / 3;
			} else {
				y += font.getHeight() + spacing;
			}

			line++;
			drawn++;
			// At least one line is drawn whenever first is inside the array, even when maxLines is
			// zero or less.
			if (line >= count || drawn >= maxLines) {
				break;
			}
		}

		return y;
	}

	/**
	 * Lays out rows of six cells each, separated by one-pixel lines, and returns the y under the
	 * last separator; with g null it only counts rows. columns holds positions as percentages of
	 * tableWidth and needs seven entries, since each column also reads the next one's position.
	 */
	private final int drawTable(Graphics g, String[] cells, int x, int y, int highlightRow, int offsetX, int lineY, int tableWidth,
			BitmapFont[] fonts, int[] anchors, short[] columns) {
		// Row height is the tallest font's height, so every row is the same height.
		int rowHeight = 0;
		for (int i = 0; i < fonts.length; i++) {
			rowHeight = Math.max(fonts[i].getHeight(), rowHeight);
		}

		// On a 128 x 160 screen the table starts six pixels higher.
		if (this.screenWidth == 128 && this.screenHeight == 160) {
			lineY -= 6;
		}

		if (g != null) {
			g.setColor(15066597);
			g.drawLine(0, lineY, this.screenWidth, lineY);
		}

		int rowY = lineY + 1;
		int row = 0;
		// each row takes six cells
		while (true) {
			int firstCell = row * 6;
			if (firstCell >= cells.length) {
				return rowY;
			}

			if (g != null) {
				// The highlighted row wins; otherwise the last row, index (cells.length - 1) / 6,
				// gets one fill and row cells.length / 6 - 1 another. With 12 cells both give row
				// 1 and the first fill applies; with 14 cells the last row is 2 and row 1 gets the
				// second fill.
				if (row != highlightRow) {
					if (row != (cells.length - 1) / 6) {
						if (row == cells.length / 6 - 1) {
							g.setColor(39168);
							g.fillRect(0, rowY, this.screenWidth, rowHeight);
						}
					} else {
						g.setColor(-15066598);
						g.fillRect(0, rowY, this.screenWidth, rowHeight);
					}
				} else {
					g.setColor(14814536);
					g.fillRect(0, rowY, this.screenWidth, rowHeight);
				}

				for (int column = 0; column < 6; column++) {
					int cellX = columns[column] * tableWidth / 100;
					int nextX = columns[column + 1] * tableWidth / 100;
					// Anchor bit 8 moves x to the column's right boundary and bit 1 to its centre,
					// else the left boundary is used; tableWidth 200 with columns 10 and 30 gives
					// 20 and 60, centred 40.
					if ((anchors[column] & 8) == 0) {
						if ((anchors[column] & 1) != 0) {
							cellX = (cellX + nextX) / 2;
						}
					} else {
						cellX = nextX;
					}

					if (column == 4) {
						// Column 4 is copied into a char array one longer than the string and
						// drawn by range.
						String s = cells[firstCell + column];
						char[] chars = new char[s.length() + 1];
						for (int k = 0; k < s.length(); k++) {
							chars[k] = s.charAt(k);
						}
						fonts[column].drawChars(g, chars, 0, s.length(), cellX + offsetX, rowY, anchors[column]);
					} else {
						fonts[column].drawString(g, cells[firstCell + column], cellX + offsetX, rowY, anchors[column]);
					}
				}
			}

			// Each row advances rowHeight plus one for its separator.
			rowY += rowHeight;
			if (g != null) {
				g.setColor(15066597);
				g.drawLine(0, rowY, this.screenWidth, rowY);
			}

			rowY++;
			row++;
		}
	}

	/**
	 * Lays out items first to end as framed bars along the right side, marking the selected one,
	 * and returns six values: [0] the y after the last item that fit, [1] the index after it, [2]
	 * and [3] the selected item's top and bottom, [4] 1 when the loop reached the end of the list,
	 * [5] 1 when the selected item was placed.
	 */
	private int[] drawMenuItems(Graphics g, int left, int top, int width, int maxHeight, int first, int end, BitmapFont menu,
			int[] layout, BitmapFont selectedFont, BitmapFont normalFont, int hiddenMask) {
		int[] result = new int[6];
		result[0] = top;
		char[][][] items = menu.getItems();
		int padding = this.spacingY(5);
		// Width starts at a third of width; only a drawing pass widens it to the widest line, so a
		// null-Graphics pass measures with width / 3, though heights do not depend on it.
		int labelWidth = width / 3;
		int y;
		if (g != null) {
			int item;
			// In menu mode 1, getMenuInfo()[1], every item is measured so the bar width stays
			// fixed while scrolling; other modes measure only first to end.
			if (menu.getMenuInfo()[1] != 1) {
				item = first;
			} else {
				item = 0;
			}

			int last;
			if (menu.getMenuInfo()[1] == 1) {
				last = items.length;
			} else {
				last = end;
			}

			for (; item < last; item++) {
				int lineCount = items[item].length;
				for (int k = 0; k < lineCount; k++) {
					labelWidth = Math.max(labelWidth, normalFont.stringWidth(items[item][k]));
				}
			}

			// spacingY(5) padding is added on both sides.
			labelWidth += padding << 1;
			y = top;
		} else {
			y = top;
		}

		for (; first < end; first++) {
			char[][] lines = items[first];
			for (int k = 0; k < lines.length; k++) {
				for (int m = 0; m < lines[k].length; m++) {
					// Item text is converted to upper case in the char arrays from getItems()
					// before each item is drawn or measured.
					lines[k][m] = Character.toUpperCase(lines[k][m]);
				}
			}

			// Items whose bit in hiddenMask is set are skipped and take no space; Java masks the
			// shift, so an index of 32 or more reuses bit first % 32.
			if ((hiddenMask & 1 << first) == 0) {
				int anchor;
				if (layout == null) {
					anchor = 17;
				} else {
					anchor = 24;
				}

				int selected;
				// Mode 3 always marks item 1, mode 4 item 3, and other modes the index in
				// getMenuInfo()[2].
				if (menu.getMenuInfo()[1] != 3) {
					if (menu.getMenuInfo()[1] != 4) {
						if (menu.getMenuInfo()[2] == first) {
							selected = 1;
						} else {
							selected = 0;
						}
					} else if (first != 3) {
						selected = 0;
					} else {
						selected = 1;
					}
				} else if (first != 1) {
					selected = 0;
				} else {
					selected = 1;
				}

				if (selected != 0) {
					result[2] = y;
				}

				// The selected bar is shifted left by an indent: layout[5] with a layout,
				// otherwise spacingX(25), or spacingX(7) on screens 176 pixels wide or less.
				int indentIndex = 25;
				if (this.screenWidth <= 176) {
					indentIndex = 7;
				}

				int indent;
				if (layout != null) {
					indent = layout[5];
				} else {
					indent = this.spacingX(indentIndex);
				}

				BitmapFont frames = this.frameSheet;
				int barLeft = this.screenWidth - labelWidth;
				int shift;
				if (selected == 0) {
					shift = 0;
				} else {
					shift = indent;
				}

				// Frame 13 sets each item's height, and the call stores its rect in frameRect so
				// its width is the tile step below.
				int itemHeight = frames.getFrameRect(13, this.frameRect)[3];
				int barX = barLeft - shift;
				// Menu type 4 uses caps 17/18 with icon frame 20 + icon - 1 drawn over them, icon
				// 0 falling back to 2, frame 21; other menus use caps 11/12. Either cap sits just
				// left of barX.
				if (menu.getMenuInfo()[0] == 4) {
					int capWidth = frames.getFrameRect(17, null)[2];
					if (g != null) {
						int icon = menu.getItemIcon(first);
						if (icon == 0) {
							icon = 2;
						}

						int capFrame;
						if (selected == 0) {
							capFrame = 17;
						} else {
							capFrame = 18;
						}

						frames.drawFrame(g, capFrame, -1, barX - capWidth, y);
						frames.drawFrame(g, 20 + icon - 1, -1, barX - capWidth, y);
					}
				} else {
					int capWidth = frames.getFrameRect(11, null)[2];
					if (g != null) {
						int capFrame;
						if (selected == 0) {
							capFrame = 11;
						} else {
							capFrame = 12;
						}

						frames.drawFrame(g, capFrame, -1, barX - capWidth, y);
					}
				}

				if (g != null) {
					// Tile 13, or 14 when selected, repeats from barX to the right screen edge; at
					// least one is drawn.
					int x = barX;
					int tileWidth = this.frameRect[2];
					do {
						int tile;
						if (selected != 0) {
							tile = 14;
						} else {
							tile = 13;
						}

						frames.drawFrame(g, tile, -1, x, y);
						x += tileWidth;
					} while (x < this.screenWidth);
				}

				int textX;
				// With a layout the text x is labelWidth - padding past barX (anchor 24), moved by
				// half the indent when selected; without one it is (left + width) / 2 with anchor
				// 17.
				if (layout != null) {
					int baseX = barX + padding;
					int extra;
					if (selected != 0) {
						extra = indent / 2;
					} else {
						extra = 0;
					}

					textX = baseX + extra + (labelWidth - padding - padding);
				} else {
					textX = (left + width) / 2;
				}

				// Lines are centred vertically in the bar: itemHeight 30 and one 14-pixel line
				// start the text 8 pixels down.
				int textY = y + (itemHeight - lines.length * normalFont.getHeight() - 0) / 2;
				int lineCount = lines.length;
				for (int k = 0; k < lines.length; k++) {
					if (selected != 0) {
						if (g != null) {
							selectedFont.drawChars(g, lines[k], textX, textY, anchor);
						}

						// layout[4] collects the widest selected line for the caller.
						if (layout != null) {
							int lineWidth = selectedFont.stringWidth(lines[k]);
							layout[4] = Math.max(layout[4], lineWidth);
						}

						textY += selectedFont.getHeight();
					} else {
						if (g != null) {
							normalFont.drawChars(g, lines[k], textX, textY, anchor);
						}

						textY += normalFont.getHeight();
					}
				}

				int nextY = y + itemHeight;
				if (selected != 0) {
					result[3] = nextY;
					// With a layout, layout[2] gets the item top plus layout[0], layout[3] its
					// bottom, and layout[1] extra pixels follow the selected item.
					if (layout != null) {
						layout[2] = y + layout[0];
						layout[3] = nextY;
						nextY += layout[1];
					}
				}

				// An item that would pass top + maxHeight is still drawn but not counted in
				// result, so the caller sees where the visible page ends; a negative maxHeight
				// means no limit.
				if (maxHeight >= 0 && nextY > top + maxHeight) {
					break;
				}

				result[0] = nextY;
				result[1] = first + 1;
				// A one-pixel gap separates items, except after the last one in range.
				if (first + 1 != end) {
					nextY++;
				}

				if (selected != 0) {
					result[5] = 1;
					y = nextY;
				} else {
					y = nextY;
				}
			}
		}

		// Set only when the loop ran through to the end of the item list, not when it stopped on
		// maxHeight short of it.
		if (first == items.length) {
			result[4] = 1;
		}

		return result;
	}

}
