/*
 * Lays out and paints the menu screen frame with a background, an optional logo, a centred title
 * bar and soft keys, and computes the rectangle left for menu content. renderScreen picks one of
 * two layouts depending on whether iconSet is set. It can be called with null graphics to only
 * measure the content rectangle, or with null contentArea to only paint. The font's line height
 * drives most vertical sizes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameMenu extends BaseScreen implements Runnable, PlayerListener
{
    private int menuState;
    private int menuCounter;
    /**
     * Its line height sets the title bar, header and margin heights in both layouts.
     */
    private BitmapFont menuFont;
    private int cursorIndex;
    /**
     * When non-null, selects the framed layout and supplies frames 8 and 30 for the logo; when
     * null, the simpler fallback layout is used.
     */
    BitmapFont iconSet;
    int pendingState;

    // Draws the menu background, header and title bar, and fills contentArea with the content area rectangle.
    protected final int[] renderScreen(Graphics screenGraphics, BitmapFont screenData, int[] contentArea, boolean reserveHeader, boolean showLogo)
    {
        if (iconSet != null) {
            int headerHeight = 0;
            int margin = scaleY(8);
            BitmapFont icons = iconSet;
            if (reserveHeader) {
                headerHeight = menuFont.getLineHeight() << 1;
            }
            int topOffset;
            // The logo frame's height (fourth value of frame 8's rectangle) only counts when the
            // logo is shown and screenData's attribute at index 1 is 1; headerHeight is a lower
            // bound only in that case.
            if (showLogo && screenData != null && screenData.getAttributes()[1] == 1) {
                topOffset = Math.max(headerHeight, icons.getFrameRect(8, null)[3]);
            } else {
                topOffset = menuFont.getLineHeight() << 1;
            }
            // Small screens push the pane down further when the logo is shown: 128 wide and at
            // most 160 high adds two lines, and a height of 161 to 220 adds one.
            if (screenWidth == 128 && screenHeight <= 160 && showLogo) {
                topOffset += menuFont.getLineHeight() << 1;
            } else if (screenHeight <= 220 && screenHeight > 160 && showLogo) {
                topOffset += menuFont.getLineHeight();
            }
            int bottomHeight = getMenuHeight() + 2;
            int titleLineCount;
            if (screenData != null && screenData.getLines() != null) {
                titleLineCount = screenData.getLines().length;
            } else {
                titleLineCount = 1;
            }
            // Bar height is two lines minus a quarter line, e.g. line height 16 gives 32 - 4 = 28.
            int titleBarHeight = (menuFont.getLineHeight() << 1) - (menuFont.getLineHeight() >> 2);
            int titleWidth = 0;
            if (screenData != null && screenData.getLines() != null) {
                char titleLines[][] = screenData.getLines();
                for (int i = 0; i < titleLines.length; i++) {
                    titleWidth = Math.max(titleWidth, menuFont.stringWidth(titleLines[i]));
                }
                // Adds a horizontal padding of scaleX(3) on each side of the widest title line.
                titleWidth += 2 * scaleX(3);
            }
            int paneY;
            // topOffset is only zero if both the header and logo frame heights are zero, or the
            // line height is zero; the pane then starts below the title bar plus half a line.
            if (topOffset == 0) {
                paneY = margin + titleBarHeight + (menuFont.getLineHeight() >> 1);
            } else {
                paneY = topOffset;
            }
            // The pane fills what remains above the bottom margin and the menu height plus 2, e.g.
            // screenHeight 320 and paneY 32 leave 288 minus both.
            int paneHeight = screenHeight - paneY - (margin + bottomHeight);
            if (topOffset != 0) {
                paneHeight = screenHeight - topOffset - (margin + bottomHeight);
                paneY = topOffset;
            }
            int paneWidth = scaleX(234);
            int paneX = (screenWidth - paneWidth) / 2;
            int titleX = (screenWidth - titleWidth) / 2;
            if (screenGraphics != null) {
                if (peekState() != 4) {
                    screenGraphics.setColor(-11645362);
                    // The top three quarters and the bottom quarter get separate fills, and a
                    // gradient covers the first eighth of the screen height from where the bottom
                    // quarter starts. For a height of 320 that is 240, 80 and 40 pixels.
                    screenGraphics.fillRect(0, 0, screenWidth, screenHeight - (screenHeight >> 2));
                    screenGraphics.setColor(-5921371);
                    screenGraphics.fillRect(0, screenHeight - (screenHeight >> 2), screenWidth, screenHeight >> 2);
                    GameCanvas.fillGradient(screenGraphics, 0, screenHeight - (screenHeight >> 2), screenWidth, screenHeight >> 3,
                            -11645362, -5921371, true);
                } else {
                    // Striped background, every second line
                    screenGraphics.setColor(-11645362);
                    for (int y = 0; y < screenHeight; y += 2) {
                        screenGraphics.fillRect(0, y, screenWidth, 1);
                    }
                }
                if (showLogo) {
                    // Resets the clip to the full screen so a clip set earlier cannot cut off the
                    // logo frames.
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    int logoY = menuFont.getLineHeight() << 1;
                    icons.drawFrame(screenGraphics, 8, -1, 1, logoY);
                    // The second frame sits below the first by frame 8's height plus half a line.
                    icons.drawFrame(screenGraphics, 30, -1, 0, logoY + (icons.getFrameRect(8, null)[3] + (menuFont.getLineHeight() >> 1)));
                }
                if (screenData != null && screenData.getLines() != null) {
                    int underlineHeight = menuFont.getLineHeight() / 6;
                    screenGraphics.setColor(-1710619);
                    screenGraphics.fillRect(0, titleBarHeight, screenWidth, underlineHeight);
                    screenGraphics.setColor(-4849360);
                    // Subtraction binds tighter than the shift, so this is (screenWidth -
                    // titleWidth) / 2, centring the accent strip under the title.
                    screenGraphics.fillRect(screenWidth - titleWidth >> 1, titleBarHeight, titleWidth, underlineHeight);
                    screenGraphics.setColor(-16186363);
                    screenGraphics.fillRect(0, 0, screenWidth, titleBarHeight);
                    screenGraphics.fillRect(0, titleBarHeight + underlineHeight, screenWidth, 1);
                    screenGraphics.setColor(-15000805);
                    screenGraphics.fillRect(0, 0, screenWidth, titleBarHeight / 3);
                    // The title's y is the bar height minus all title lines, so the text ends at
                    // the bar's bottom edge. Two lines of height 16 in a 28-pixel bar start at y =
                    // -4.
                    drawTextLines(screenGraphics, menuFont, screenData.getLines(), titleX, titleBarHeight - titleLineCount * menuFont.getLineHeight(), titleWidth, 0, screenData.getLines().length, true, false,
                            0, true);
                }
                if (contentArea != null) {
                    // In this layout soft keys are only painted when a content rectangle was
                    // requested.
                    drawSoftKeys(screenGraphics, softKeyLeft, softKeyRight);
                }
            }
            if (contentArea != null) {
                BitmapFont.setRect(contentArea, paneX, paneY, paneWidth, paneHeight);
                return contentArea;
            }
        } else {
            // The fallback insets the content by the margin on both sides, starts two lines down,
            // and leaves the menu height plus one line at the bottom.
            int margin = scaleX(8);
            int contentTop = menuFont.getLineHeight() << 1;
            if (contentArea != null) {
                BitmapFont.setRect(contentArea, margin, contentTop, screenWidth - (margin << 1), screenHeight - getMenuHeight() - contentTop - menuFont.getLineHeight());
            }
            if (screenGraphics != null) {
                if (screenData != null && screenData.getLines() != null) {
                    // This bar is two lines minus half a line, shorter than the framed layout's
                    // bar.
                    int titleBarHeight = (menuFont.getLineHeight() << 1) - (menuFont.getLineHeight() >> 1);
                    int titleLineCount;
                    if (screenData.getLines() != null) {
                        titleLineCount = screenData.getLines().length;
                    } else {
                        titleLineCount = 1;
                    }
                    int titleWidth = 0;
                    if (screenData.getLines() != null) {
                        char titleLines[][] = screenData.getLines();
                        for (int i = 0; i < titleLines.length; i++) {
                            titleWidth = Math.max(titleWidth, menuFont.stringWidth(titleLines[i]));
                        }
                        titleWidth += 2 * scaleX(3);
                    }
                    int titleX = (screenWidth - titleWidth) / 2;
                    int underlineHeight = menuFont.getLineHeight() / 6;
                    screenGraphics.setColor(-1710619);
                    screenGraphics.fillRect(0, titleBarHeight, screenWidth, underlineHeight);
                    screenGraphics.setColor(-4849360);
                    screenGraphics.fillRect(screenWidth - titleWidth >> 1, titleBarHeight, titleWidth, underlineHeight);
                    screenGraphics.setColor(-16186363);
                    screenGraphics.fillRect(0, 0, screenWidth, titleBarHeight);
                    screenGraphics.fillRect(0, titleBarHeight + underlineHeight, screenWidth, 1);
                    screenGraphics.setColor(-15000805);
                    screenGraphics.fillRect(0, 0, screenWidth, titleBarHeight / 3);
                    drawTextLines(screenGraphics, menuFont, screenData.getLines(), titleX, titleBarHeight - titleLineCount * menuFont.getLineHeight(), titleWidth, 0, screenData.getLines().length, true, false,
                            0, true);
                }
                // Unlike the framed layout, soft keys are drawn whenever graphics are given.
                drawSoftKeys(screenGraphics, softKeyLeft, softKeyRight);
            }
        }
        // Returns the caller's array, filled in place, or null when none was passed.
        return contentArea;
    }

}
