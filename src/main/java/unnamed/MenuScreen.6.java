package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

// Menu and loading screen: draws the soft keys, the menu background and the
// state-dependent screens.
public final class MenuScreen extends BaseCanvas2 implements Runnable, PlayerListener {
    private int[] boundsCache;
    /**
     * Starts at -1 and is shared by all instances.
     */
    private static int lastMessage = -1;
    private int cursor;
    private int stateCode;
    private AssetLoader titleFont;
    private AssetLoader bodyFont;
    private Image introImage;
    private char[] hintText;
    private char[] confirmLabel;
    private char[] softKeyLeft;
    private char[] backLabel;
    private char[] downKeyLabel;
    private char[] altLabel;
    private char[] bannerText;
    private char[] bottomMarker;
    private int tipTimer;
    private AssetLoader activeMenu;
    private AssetLoader baseFont;
    private AssetLoader smallFont;
    AssetLoader iconSet;
    char[][] lineBuffer;

    // Draws the left and right soft-key labels: as an icon from the icon set
    // when the label is one of the known key texts, otherwise as text.
    public final void drawSoftKeys(Graphics label, char[] left, char[] right) {
        int fontHeight = this.baseFont.getHeight();
        int ySoftKey = ((BaseCanvas) this).height - fontHeight;

        // In state 5 the text labels sit one pixel higher.
        if (peekState() == 5) {
            ySoftKey--;
        }

        if (left != null) {
            int soft_Icon_Index = -1;
            // Labels are matched by array identity (==), not by content. A label only gets an icon
            // if it is the very array held in one of these fields; an equal copy is drawn as text.
            if (left == this.hintText || left == this.backLabel || left == this.softKeyLeft) {
                soft_Icon_Index = 0;
            }
            if (left == this.confirmLabel) {
                soft_Icon_Index = 2;
            }
            if (left == this.downKeyLabel) {
                soft_Icon_Index = 1;
            }
            if (left == this.altLabel) {
                soft_Icon_Index = 3;
            }
            if (soft_Icon_Index >= 0 && this.iconSet != null) {
                AssetLoader assets = this.iconSet;
                assets.getFrameBounds(soft_Icon_Index, ((BaseCanvas) this).frameBounds);
                // The icons are drawn at the bottom corners (0 or width, height). Their placement
                // relative to that point comes from the frame itself.
                assets.drawFrame(label, soft_Icon_Index, -1, 0, ((BaseCanvas) this).height);
            } else {
                this.baseFont.stringWidth(left);
                this.baseFont.drawString(label, left, fontHeight / 2, ySoftKey, 17);
            }
        }
        if (right != null) {
            int soft_Icon_Index2 = -1;
            if (right == this.hintText || right == this.backLabel || right == this.softKeyLeft) {
                soft_Icon_Index2 = 0;
            }
            if (right == this.confirmLabel) {
                soft_Icon_Index2 = 2;
            }
            if (right == this.downKeyLabel) {
                soft_Icon_Index2 = 1;
            }
            if (right == this.altLabel) {
                soft_Icon_Index2 = 3;
            }
            if (soft_Icon_Index2 >= 0 && this.iconSet != null) {
                AssetLoader assets2 = this.iconSet;
                assets2.getFrameBounds(soft_Icon_Index2, ((BaseCanvas) this).frameBounds);
                assets2.drawFrame(label, soft_Icon_Index2, -1, ((BaseCanvas) this).width, ((BaseCanvas) this).height);
                return;
            }
            this.baseFont.stringWidth(right);
            this.baseFont.drawString(label, right, ((BaseCanvas) this).width - (fontHeight / 2), ySoftKey, 17);
        }
    }

    // Draws the menu background: the logo, the title banner, the framed body
    // text (with scroll markers when it does not fit) and, when enabled, the
    // key prompt at the bottom.
    protected final void drawMenuBackground(Graphics label, boolean z) {
        AssetLoader tempDrawable = super.logoSprites;
        label.setColor(-11645362);
        // The top three quarters are dark and the rest light, with a gradient over an eighth of
        // the height at the seam. For example, height 320 gives 240 dark rows and a 40-row
        // gradient from row 240. setColor ignores the high byte of these values.
        label.fillRect(0, 0, ((BaseCanvas) this).width, ((BaseCanvas) this).height - (((BaseCanvas) this).height >> 2));
        label.setColor(-5921371);
        label.fillRect(0, ((BaseCanvas) this).height - (((BaseCanvas) this).height >> 2), ((BaseCanvas) this).width, ((BaseCanvas) this).height >> 2);
        BaseCanvas.fillGradient(label, 0, ((BaseCanvas) this).height - (((BaseCanvas) this).height >> 2), ((BaseCanvas) this).width, ((BaseCanvas) this).height >> 3, -11645362, -5921371, true);

        tempDrawable.getFrameBounds(0, ((BaseCanvas) this).frameBounds);

        // Centres the logo. For example, width 240 with a 100-pixel frame gives x = 70.
        int stamp_x = (((BaseCanvas) this).width - ((BaseCanvas) this).frameBounds[2]) >> 1;
        int stamp_y = this.smallFont.getHeight();
        int iconY = stamp_y + (this.bodyFont.getHeight() << 1);
        tempDrawable.drawFrame(label, 0, -1, stamp_x, iconY);

        char[][] formattedText = null;
        if (!z) {
            if (BaseCanvas.getText(65920) != null) {
                char[] line1 = BaseCanvas.getText(65920);
                formattedText = wrapText(line1, null, this.bodyFont);
            }
        } else if (BaseCanvas.getText(65919) != null) {
            char[] line1 = BaseCanvas.getText(65919);
            formattedText = wrapText(line1, null, this.bodyFont);
        }

        // The text selected above must exist, because its wrapped lines are used here without a
        // check.
        int numLines = formattedText.length;
        int h2 = (this.bodyFont.getHeight() << 1);
        int h_quarter = this.bodyFont.getHeight() >> 2;
        // Banner line position. For example, a 16-pixel body font gives 32 - 4 = 28.
        int y = h2 - h_quarter;

        int maxWidth = 0;
        for (int i = 0; i < numLines; i++) {
            maxWidth = Math.max(maxWidth, this.bodyFont.stringWidth(formattedText[i]));
        }

        int boxW = maxWidth + 2 * ((BaseCanvas) this).horizontalGap(3);
        int x = (((BaseCanvas) this).width - boxW) / 2;

        // Starting y for the title lines, so that they end at the banner line. For example, 28 -
        // 16 = 12 for one line.
        int boxHeight = (y - (this.bodyFont.getHeight() * numLines));

        int titleHeight = this.bodyFont.getHeight() / 6;

        label.setColor(-1710619);
        label.fillRect(0, y, ((BaseCanvas) this).width, titleHeight);

        label.setColor(-4849360);
        label.fillRect((((BaseCanvas) this).width - boxW) >> 1, y, boxW, titleHeight);

        // The full-height band is painted before the thinner top band, which then overwrites its
        // upper third.
        label.setColor(-16186363);
        label.fillRect(0, 0, ((BaseCanvas) this).width, y);
        label.fillRect(0, y + titleHeight, ((BaseCanvas) this).width, 1);
        label.setColor(-15000805);
        label.fillRect(0, 0, ((BaseCanvas) this).width, y / 3);

        drawLines(label, this.bodyFont, formattedText, x, boxHeight, boxW, 0, numLines, true, false, 0, true);

        char[] menuItemTitle;
        if (!z) {
            menuItemTitle = BaseCanvas.getText(super.bodyTextId);
        } else {
            menuItemTitle = BaseCanvas.getText(super.altBodyTextId);
        }

        char[][] wrappedMenuItems = formatText(menuItemTitle, this.lineBuffer, 0, 0, 0, this.baseFont, false);

        int lineHeight = this.baseFont.getHeight();
        int markerWidth = measureText(this.baseFont);
        int markerHeight = this.baseFont.getHeight();
        int marginPadding = ((BaseCanvas) this).verticalGap(2);

        // Top of the body area: the logo's top, plus its height, plus one gap.
        int menuAreaHeight = iconY + ((BaseCanvas) this).frameBounds[3] + marginPadding;
        int maxMenuHeight = ((BaseCanvas) this).height / 3;
        int y3 = this.smallFont.getHeight();
        // Reserves room at the bottom for two rows of small font, each with a gap and a pixel. For
        // example, with a gap of 4 and a 12-pixel font, 2 * (4 + 1 + 12) = 34.
        int H_sk_margin = 2 * (marginPadding + 1 + y3);
        int menuTextHeight = ((BaseCanvas) this).height - menuAreaHeight - H_sk_margin;
        // The body area is capped at a third of the screen. Longer text may grow it below, up to
        // everything left above the soft-key reserve.
        int y4 = Math.min(maxMenuHeight, menuTextHeight);

        int totalMenuHeight = wrappedMenuItems.length * lineHeight;

        if (totalMenuHeight > y4) {
            y4 = Math.min(totalMenuHeight, ((BaseCanvas) this).height - menuAreaHeight - H_sk_margin);
        }

        ((BaseCanvas) this).drawPanel(label, 0, menuAreaHeight - marginPadding, ((BaseCanvas) this).width, y4 + (marginPadding << 1));

        // Scrolling is set up only once. A body text with a different line count is not picked up
        // until scrollInitialized is cleared.
        if (!super.scrollInitialized) {
            int lineHeight2 = wrappedMenuItems.length;
            ((BaseCanvas) this).initScroll(y4 - 2 * this.baseFont.getHeight(), lineHeight2, lineHeight, 0, false);
            super.scrollInitialized = true;
        }

        if (totalMenuHeight > y4) {
            int viewportY = menuAreaHeight;
            int viewportH = y4;

            int[] viewportRect = {0, viewportY, ((BaseCanvas) this).width, viewportH};

            int indY = viewportRect[1] + viewportRect[3] - markerHeight;

            // For example, with y4 = 100 and 16-pixel lines, (100 - 32) / 16 = 4 lines per page.
            int linesPerPage = (y4 - 2 * this.baseFont.getHeight()) / lineHeight;

            // The first pass gets no Graphics and only supplies the returned height. That height
            // centres the second, visible pass inside the viewport.
            int textHeight = drawText(null, this.baseFont, wrappedMenuItems, viewportRect[0], 0, viewportRect[2], ((BaseCanvas) this).scrollOffset(), linesPerPage, true, false);
            int textY = viewportRect[1] + (viewportRect[3] - textHeight) / 2;
            drawText(label, this.baseFont, wrappedMenuItems, viewportRect[0], textY, viewportRect[2], ((BaseCanvas) this).scrollOffset(), linesPerPage, true, false);

            int arrowX = AssetLoader.centerX(viewportRect) - (markerWidth / 2);

            // Each marker appears only while there is more text in its direction.
            if (!((BaseCanvas) this).isScrolledToTop()) {
                this.baseFont.drawString(label, this.bannerText, arrowX, viewportY, 20);
            }
            if (!((BaseCanvas) this).isScrolledToBottom()) {
                if (totalMenuHeight > y4) {
                    this.baseFont.drawString(label, this.bottomMarker, arrowX, indY, 20);
                }
            }
        } else {
            // Text that fits is centred vertically. For example, with y4 = 100 and 48 pixels of
            // text, it starts 26 below the area top.
            int y5 = menuAreaHeight + (y4 - totalMenuHeight) / 2;
            drawText(label, this.baseFont, wrappedMenuItems, 0, y5, ((BaseCanvas) this).width, 0, wrappedMenuItems.length, true, false);
        }

        if (super.showPrompt) {
            int promptTextId = 13;
            char[] text_Of_Id_In_Help_Lm = BaseCanvas.getText(promptTextId);
            char[][] helpLines = formatText(text_Of_Id_In_Help_Lm, null, 0, 0, 0, this.smallFont, false);
            int smallFontHeight = this.smallFont.getHeight();
            // Each prompt line takes the font height plus one pixel.
            int helpHeight = helpLines.length * (1 + smallFontHeight);
            // Leaves one small-font line of space under the prompt.
            super.promptY = ((BaseCanvas) this).height - helpHeight - this.smallFont.getHeight();

            AssetLoader assets = this.iconSet;
            if (assets != null) {
                int iconW = assets.getFrameBounds(13, null)[2];
                // Vertical offset that centres the tile on the prompt text. For example, (20 - 12)
                // >> 1 = 4.
                int iconH = (assets.getFrameBounds(13, null)[3] - helpHeight) >> 1;
                int dotW = assets.getFrameBounds(15, null)[2];

                int textWidth = this.smallFont.charsWidth(helpLines[0], 0, helpLines[0].length);
                int y7 = super.promptY - iconH;
                int startX = ((((BaseCanvas) this).width - textWidth) >> 1) - dotW;
                int currX = startX + dotW;

                assets.drawFrame(label, 15, -1, startX, y7);

                int screenMiddle = (((BaseCanvas) this).width + textWidth) >> 1;
                // The do-while always draws at least one middle tile, even when the text is
                // narrower than a tile.
                do {
                    assets.drawFrame(label, 13, -1, currX, y7);
                    currX += iconW;
                } while (currX < screenMiddle - iconW);

                // Fill the remaining gap with a tile aligned to the text's right edge
                if (currX < screenMiddle) {
                    assets.drawFrame(label, 13, -1, screenMiddle - iconW, y7);
                }

                assets.drawFrame(label, 16, -1, (((BaseCanvas) this).width + textWidth) >> 1, y7);
            }
            drawText(label, this.smallFont, helpLines, 0, super.promptY, ((BaseCanvas) this).width, 0, ((BaseCanvas) this).visibleLineCount(), true, false);
        }
    }

    // Paints the screen for the current state: the splash and menu screens with
    // a progress bar or key prompt, the level intro and the controls page with
    // rotating tips; the remaining states paint the scene and/or the overlay.
    public final void paintScreen(Graphics graphics) {
        int state_of_canvas = this.peekState();

        switch (state_of_canvas) {
            case 1:
            case 2:
            case 6:
            case 7:
            case 8:
            case 11:
                if (state_of_canvas != 1) {
                    graphics.setColor(-11645362);
                    graphics.fillRect(0, 0, ((BaseCanvas) this).width, ((BaseCanvas) this).height - (((BaseCanvas) this).height >> 2));
                    graphics.setColor(-5921371);
                    graphics.fillRect(0, ((BaseCanvas) this).height - (((BaseCanvas) this).height >> 2), ((BaseCanvas) this).width, ((BaseCanvas) this).height >> 2);
                    BaseCanvas.fillGradient(graphics, 0, ((BaseCanvas) this).height - (((BaseCanvas) this).height >> 2), ((BaseCanvas) this).width, ((BaseCanvas) this).height >> 3, -11645362, -5921371, true);
                } else {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, ((BaseCanvas) this).width, ((BaseCanvas) this).height);
                }

                if (state_of_canvas == 1) {
                    graphics.drawImage(this.introImage, ((BaseCanvas) this).width / 2, ((BaseCanvas) this).height / 2, 3);
                }

                if (state_of_canvas != 1 && state_of_canvas != 6) {
                    // Always true here, since state 6 is excluded by the condition above.
                    boolean isMainMenu = state_of_canvas != 6;
                    this.drawMenu(graphics, null, null, isMainMenu, false);
                }

                // The bar is 4% of the height minus one, never under 5 pixels. For example, height
                // 320 gives 1280 / 100 - 1 = 11.
                int scaledHeight = ((BaseCanvas) this).height << 2;
                int barHeight = scaledHeight / 100 - 1;
                if (barHeight < 5) {
                    barHeight = 5;
                }

                // The bar spans 15% to 85% of the width, with its bottom at 89% of the height. For
                // example, width 240 gives x = 36 and width 167.
                int barBottom = ((BaseCanvas) this).height * 89 / 100;
                int barY = barBottom - barHeight;
                int barX = ((BaseCanvas) this).width * 15 / 100;
                int barWidth = ((BaseCanvas) this).width * 70 / 100 - 1;
                // The fill is inset two pixels on the left and top and three on the width and
                // height. drawRect covers barWidth + 1 pixels, so this leaves a one-pixel gap
                // inside the outline on every side. With barWidth 167, the fill is 164 wide
                // starting at barX + 2.
                int fillWidth = barWidth - 1 - 2;
                int fillX = barX + 1 + 1;
                int fillHeight = barHeight - 1 - 2;
                int fillY = barY + 1 + 1;
                // promptY tracks the bar fill unless the key prompt below replaces it.
                super.promptY = fillY;
                // Progress in 1/4096 units; -4096 means no progress bar
                int progress = this.computeRatio();
                if (progress != -4096 && !super.loadComplete) {
                    if (state_of_canvas == 1) {
                        graphics.setColor(16735488);
                    } else {
                        graphics.setColor(16777215);
                    }

                    graphics.drawRect(barX, barY, barWidth, barHeight);
                    if (state_of_canvas == 1) {
                        graphics.setColor(16735488);
                    } else {
                        graphics.setColor(7763574);
                    }

                    // The multiply happens before the shift, so progress acts as a fraction of
                    // 4096. For example, 164 * 2048 >> 12 = 82, a half-full bar.
                    graphics.fillRect(fillX, fillY, fillWidth * progress >> 12, fillHeight);
                    if (state_of_canvas != 1) {
                        char[] loadingText = BaseCanvas.getText(36);
                        graphics.setColor(0);
                        // Anchor 33 is HCENTER | BOTTOM, so the text ends verticalGap(2) above the
                        // bar.
                        this.titleFont.drawString(graphics, loadingText, ((BaseCanvas) this).width / 2, barY - ((BaseCanvas) this).verticalGap(2), 33);
                    }
                } else if (super.showPrompt) {
                    char[][] promptLines = formatText(BaseCanvas.getText(13), null, 0, 0, 0, this.smallFont, false);
                    int smallFontHeight = this.smallFont.getHeight();
                    int totalHeight = promptLines.length * (1 + smallFontHeight);
                    super.promptY = ((BaseCanvas) this).height - totalHeight - this.smallFont.getHeight();

                    AssetLoader assets = this.iconSet;
                    if (assets != null) {
                        int iconW = assets.getFrameBounds(13, null)[2];
                        int iconH = (assets.getFrameBounds(13, null)[3] - totalHeight) >> 1;
                        int dotW = assets.getFrameBounds(15, null)[2];

                        int textWidth = this.smallFont.charsWidth(promptLines[0], 0, promptLines[0].length);
                        int y7 = super.promptY - iconH;
                        int startX = ((((BaseCanvas) this).width - textWidth) >> 1) - dotW;
                        int currX = startX + dotW;

                        assets.drawFrame(graphics, 15, -1, startX, y7);

                        int screenMiddle = (((BaseCanvas) this).width + textWidth) >> 1;
                        do {
                            assets.drawFrame(graphics, 13, -1, currX, y7);
                            currX += iconW;
                        } while (currX < screenMiddle - dotW);

                        // Fill the remaining gap with a tile aligned to the text's right edge
                        if (currX < screenMiddle) {
                            assets.drawFrame(graphics, 13, -1, screenMiddle - iconW, y7);
                        }

                        assets.drawFrame(graphics, 16, -1, (((BaseCanvas) this).width + textWidth) >> 1, y7);
                    }
                    drawText(graphics, this.smallFont, promptLines, 0, super.promptY, ((BaseCanvas) this).width, 0, ((BaseCanvas) this).visibleLineCount(), true, false);
                }

                // For every state other than 6, and for state 6 while loading, painting ends at
                // the return below. Only state 6 after loading completes falls through to the
                // level intro screen.
                if (!super.loadComplete || state_of_canvas != 6) {
                    if (state_of_canvas == 6) {
                        AssetLoader assets = super.keyIcons;
                        assets.getFrameBounds(9, ((BaseCanvas) this).frameBounds);
                        assets.getFrameBounds(5, ((BaseCanvas) this).iconBounds);

                        int hGap = ((BaseCanvas) this).horizontalGap(3);
                        int v2 = ((BaseCanvas) this).verticalGap(3);

                        int w4 = this.titleFont.stringWidth(BaseCanvas.getText(253));
                        int h5 = this.titleFont.getHeight();

                        int sw9 = ((BaseCanvas) this).iconBounds[2] + w4 + hGap;
                        // The two top entries share the spare width in three equal gaps. For
                        // example, width 240 and entry width 60 give gaps of 40 and a second
                        // column at 40 + 60 + 40 = 140.
                        int col2_x = (((BaseCanvas) this).width - (sw9 << 1)) / 3;
                        int col1_x = sw9;
                        int col3_x = col2_x + ((BaseCanvas) this).iconBounds[2] + w4 + col2_x + hGap;

                        // The top row is placed from the width, not the height. For example, width
                        // 240 gives y = 21.
                        int y11 = ((BaseCanvas) this).width / 11;
                        // Centres a single icon-and-label entry on the second row.
                        int y12 = (((BaseCanvas) this).width - col1_x) / 2;

                        assets.drawFrame(graphics, 5, -1, col2_x, y11);

                        int firstLabelId = 255;
                        char[] firstLabel = BaseCanvas.getText(firstLabelId);
                        int col4_x = col2_x;
                        int col6_x = ((BaseCanvas) this).iconBounds[2];
                        int w6 = hGap;
                        int y17 = y11;
                        this.smallFont.drawString(graphics, firstLabel, col4_x + col6_x + w6, y17, 20);

                        assets.drawFrame(graphics, 7, -1, col3_x, y11);

                        int secondLabelId = 256;
                        char[] secondLabel = BaseCanvas.getText(secondLabelId);
                        int col6_xp6_x = col3_x + ((BaseCanvas) this).iconBounds[2] + hGap;
                        int x = col6_xp6_x;
                        this.smallFont.drawString(graphics, secondLabel, x, y11, 20);

                        int rowY = y11 + h5 + v2;
                        int tipsTop = rowY + h5;
                        int i12 = rowY;
                        assets.drawFrame(graphics, 8, -1, y12, i12);

                        int col24_x = y12;
                        int y18 = i12;
                        int x_18 = col24_x + ((BaseCanvas) this).iconBounds[2] + hGap;
                        int x_19 = x_18;
                        this.smallFont.drawString(graphics, BaseCanvas.getText(253), x_19, y18, 20);

                        // Advance to the next of the 22 tips once enough time has accumulated
                        this.tipTimer += this.elapsedTime();
                        if (this.tipTimer >= 15000) {
                            // lastMessage is static, so the tip position carries over between
                            // instances and cycles through 22 texts from id 191.
                            lastMessage = (lastMessage + 1) % 22;
                            this.tipTimer = 0;
                        }

                        char[][] tipLines = formatText(BaseCanvas.getText(191 + lastMessage), null, 0, 0, 0, this.smallFont, false);
                        // Centres the tips between the second row and the loading text above the
                        // bar.
                        int tipY = tipsTop + (barY - this.titleFont.getHeight() - 2 - tipsTop - tipLines.length * this.smallFont.getHeight()) / 2;
                        int tipCount = tipLines.length;
                        int tipIndex = 0;

                        do {
                            // Subtraction binds tighter than >>, so this is (width - lineWidth) /
                            // 2, centring each line.
                            int tipX = ((BaseCanvas) this).width - this.smallFont.charsWidth(tipLines[tipIndex], 0, tipLines[tipIndex].length) >> 1;
                            graphics.setColor(0);
                            this.smallFont.drawString(graphics, tipLines[tipIndex], tipX, tipY, 20);
                            tipY += this.smallFont.getHeight();
                            ++tipIndex;
                        } while (tipIndex < tipCount && tipIndex < tipLines.length);
                    }

                    return;
                }

                int bannerY = (this.bodyFont.getHeight() << 1) - (this.bodyFont.getHeight() >> 2);
                int stripHeight = this.bodyFont.getHeight() / 6;
                graphics.setColor(-1710619);
                graphics.fillRect(0, bannerY, ((BaseCanvas) this).width, stripHeight);
                graphics.setColor(-16186363);
                graphics.fillRect(0, 0, ((BaseCanvas) this).width, bannerY);
                graphics.fillRect(0, bannerY + stripHeight, ((BaseCanvas) this).width, 1);
                graphics.setColor(-15000805);
                graphics.fillRect(0, 0, ((BaseCanvas) this).width, bannerY / 3);
                AssetLoader levelFont = this.smallFont;
                // levelIndex must be a valid index into encodedTitles.
                int titleTextId = 65927 + GameScreen.encodedTitles[super.levelIndex];
                char[] titleText = BaseCanvas.getText(titleTextId);
                char[][] titleLines = formatText(titleText, null, 0, 0, 0, levelFont, false);
                int lineHeight = levelFont.getHeight();
                int titleHeight = titleLines.length * lineHeight;
                // Keeps two small-font lines plus a pixel free at the bottom for the prompt.
                int promptTop = ((BaseCanvas) this).height - (1 + levelFont.getHeight()) - levelFont.getHeight();
                int usedHeight = titleHeight + bannerY + (((BaseCanvas) this).height - promptTop);
                int frameIndex = 0 + super.levelIndex;
                this.activeMenu.getFrameBounds(frameIndex, ((BaseCanvas) this).frameBounds);
                int frameWidth = ((BaseCanvas) this).frameBounds[2];
                int contentHeight = usedHeight + ((BaseCanvas) this).frameBounds[3];
                // The leftover height is split into quarters. For example, 320 - 240 gives 20. The
                // result is negative when the content is taller than the screen.
                int gap = (((BaseCanvas) this).height - contentHeight) / 4;
                if (gap <= 0) {
                    gap = (((BaseCanvas) this).height - contentHeight) / 4;
                }

                int titleY = bannerY + gap;
                int pictureY = titleY + (gap + titleHeight);
                this.drawText(graphics, levelFont, titleLines, 0, titleY, ((BaseCanvas) this).width, 0, titleLines.length, true, false);
                if (frameIndex < 0) {
                    int fallbackTextId = 65945 + GameScreen.encodedTitles[super.levelIndex];
                    char[] fallbackText = BaseCanvas.getText(fallbackTextId);
                    int textX = (((BaseCanvas) this).width >> 1) - (levelFont.stringWidth(fallbackText) >> 1);
                    levelFont.drawString(graphics, fallbackText, textX, pictureY, 20);
                } else {
                    // Parsed as (width - frameWidth) >> 1, which centres the picture.
                    int pictureX = ((BaseCanvas) this).width - frameWidth >> 1;
                    this.activeMenu.drawFrame(graphics, frameIndex, -1, pictureX, pictureY);
                }

                return;
            // States 3, 9 and 10 paint only the overlay. State 4 paints the overlay on top of the
            // background, state 5 only the background, and other states paint nothing.
            case 3:
            case 9:
            case 10:
                ((BaseCanvas) this).paintOverlay(graphics);
                return;
            case 4:
                ((BaseCanvas2) this).paintBackground(graphics);
                ((BaseCanvas) this).paintOverlay(graphics);
                return;
            case 5:
                ((BaseCanvas2) this).paintBackground(graphics);
                return;
        }
    }
}
